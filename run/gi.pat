;; Hatch patterns of the run folder (cp1250)
*ANSI31,Ukosne linie 45 stopni
45, 0,0, 0,3.175
*NET,Siatka pozioma i pionowa
0, 0,0, 0,3.175
90, 0,0, 0,3.175
*DASH,Linie przerywane
0, 0,0, 3.175,3.175, -1.5,3
