package gim.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Definition of one hatch pattern from a *.pat file, held as a list of line families that draw()
 * renders one after another.
 */
public class HatchDef implements Serializable {
	private static final Logger log = Logger.getLogger(HatchDef.class
			.getPackage().getName());

	private static final long serialVersionUID = -3831147731612822722L;
	
	/**
	 * Minimalna dlugosc odcinka rysowanego wyrazona w pixelach
	 */
	private final static int minPixelLength = 1;
	
	/**
	 * Minimalna odleglosc miedzy liniami wyrazona w pixelach
	 */
	private final static int minLinePixelDistance = 1;
	
	/**
	 * Number of decimal places kept by round() for every derived vector, so float noise such as
	 * tan(PI) turns into an exact 0.
	 */
	private final static int roundingFactor = 10;
	
	
	/**
	 * One line family. radAngle is passed to getVector as degrees. deltaX is the shift along the
	 * line and deltaY the spacing between neighbouring lines. In parts a positive value is a dash,
	 * a negative value a gap and 0 a dot.
	 */
	public static class HatchElement implements Serializable {
		public double radAngle;
		public double xStart;
		public double yStart;
		public double deltaX;
		public double deltaY;
		
		public HatchElement() {
			
		}
		
		/**
		 * The parts list is copied, so edits to one element's pattern do not reach the other.
		 */
		public HatchElement(HatchElement he) {
			this.radAngle = he.radAngle;
			this.xStart = he.xStart;
			this.yStart = he.yStart;
			this.deltaX = he.deltaX;
			this.deltaY = he.deltaY;
			this.parts = new ArrayList<Double>();
			for (int i = 0; i < he.parts.size(); i++ ) {
				this.parts.add(he.parts.get(i));
			}
		}
		
		public List<Double> parts = new ArrayList<Double>();		
	};
	
	public long id;
	
	private String name;
	
	private String description;
	
	public List<HatchElement> lines = new ArrayList<HatchElement>();
	
	public HatchDef() {
		
	}
	
	public HatchDef(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Konstruktor przetwarza linie z nazwa i opisem ze standardowego pliku *.pat
	 * @param lineToParse
	 */
	public HatchDef(String lineToParse) {
		// Parses a header such as "*NAME,Some text": the leading character is dropped, and the
		// text after the first comma becomes the description. Without a comma the whole rest is
		// the name and the description stays null. The line must hold at least one character.
		int nameEndIndex = 0;
		int firstCommaIndex = lineToParse.indexOf(',');
		if (firstCommaIndex == -1) {
			nameEndIndex = lineToParse.length();
		} else {
			nameEndIndex = firstCommaIndex;
		}
		this.setName(lineToParse.substring(1, nameEndIndex));
		if (firstCommaIndex != -1) {
			this.setDescription(lineToParse.substring(lineToParse.indexOf(',') + 1, lineToParse.length()));
		}
	}
	
	/**
	 * Each HatchElement is copied, so the copy can be normalized or edited without changing the
	 * source definition.
	 */
	public HatchDef(HatchDef originalHatch) {
		this.id = originalHatch.id;
		this.name = originalHatch.name;
		this.description = originalHatch.description;
		this.lines = new ArrayList<HatchElement>();
		for (int i = 0; i < originalHatch.lines.size(); i++) {
			HatchElement he = originalHatch.lines.get(i);
			this.lines.add(new HatchElement(he));
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Tokens are angle, x, y, dx, dy, then any number of pattern lengths. Missing tokens leave
	 * their fields at 0, and a non-numeric token throws NumberFormatException. Returns this, so
	 * calls can be chained.
	 */
	public HatchDef parseNextLine(String lineText) {
		StringTokenizer tokenizer = new StringTokenizer(lineText, ",");
		String token;
		int counter = 0;
		HatchElement line = new HatchElement();
		while (tokenizer.hasMoreTokens()) 	{
			token = tokenizer.nextToken();
			if (counter == 0) {
				line.radAngle = this.stringToDouble(token);
			} else if (counter == 1) {
				line.xStart = this.stringToDouble(token);
			} else if (counter == 2) {
				line.yStart = this.stringToDouble(token); 
			} else if (counter == 3) {
				line.deltaX = this.stringToDouble(token);
			} else if (counter == 4) {
				line.deltaY = this.stringToDouble(token);
			} else {
				line.parts.add(this.stringToDouble(token));
			}
			counter++;
        }
		
		// Jesli pierwszy element jest ujemny to przyjmujemy, ze podana wspolrzedna startu
		// jest przesunieta o wartosc bezwzgledna pierwszego elementu
		if (line.parts != null && line.parts.size() > 0) {
			this.normalizeLine(line);	
		}
		
		lines.add(line);
		return this;
	}
	
	/**
	 * Normalizuje linie w pliku *.pat, tzn. przenosi ujemna pierwsza czesc na koniec
	 * i odpowiednio koryguje wspolrzedne startu.
	 */
	public void normalizeLine(HatchElement line) {
		// Example: angle 0, start (0,0), parts [-0.5, 1] becomes parts [1, -0.5] with start (0.5,
		// 0), so the pattern still begins with a dash. parts must not be empty.
		double item = line.parts.get(0);
		if (item < 0) {
			line.parts.remove(0);
			line.parts.add(item);
			VectorExt2D unitVector = this.getVector(line.radAngle, 1);
			VectorExt2D corrVector = new VectorExt2D(
					round(unitVector.vx * item, roundingFactor),
					round(unitVector.vy * item, roundingFactor));
			line.xStart -= corrVector.vx;
			line.yStart -= corrVector.vy;
		}
	} 
	
	private double stringToDouble(String value) {
		Double d = new Double(value);
		return d;
	}
	
	/**
	 * Inicjalizuje tablice z parametrami paternu. Uwzglednia skale i wielkosc
	 * metra pixela.
	 * 
	 * @param pattern
	 * @param scale
	 * @param meterPixelSize
	 * @return
	 */
	private float[] getPattern(List<Double> pattern, double scale, double meterPixelSize) {
		// Returns null for fewer than two entries, which draw() treats as a solid line. Values are
		// in scaled map units and are turned into pixels by the caller.
		float[] resultPattern = null;
		if (pattern != null && pattern.size() > 1) {
			resultPattern = new float[pattern.size()];
			float item;
			for (int idx = 0; idx < pattern.size(); idx++) {
				item = pattern.get(idx).floatValue();
				if (item != 0) {
					resultPattern[idx] = (float)(Math.abs(item) * scale);
				} else {
					// Jesli patern zawiera "kropke" (element o dlugosci 0) to rysujemy ja
					// jako odcinek o dlugosci metra pixela, skracajac sasiednie elementy.
					resultPattern[idx] = (float)meterPixelSize;
					
					// a) element pierwszy - skracamy nastepny element o wielkosc kropki
					if (idx == 0) {
						if (pattern.size() > 1) {
							if (Math.abs(pattern.get(1)) * scale > meterPixelSize) {
								resultPattern[1] = (float)(Math.abs(pattern.get(1)) * scale - meterPixelSize);
								// Skips the neighbour that was just shortened, so the next pass
								// does not overwrite it with its plain scaled length.
								idx++;
								
							} else {
								resultPattern[idx] = 0;
							}
						}

					// b) element ostatni - skracamy poprzedni element o wielkosc kropki
					} else if (idx == pattern.size() - 1) {
						if (resultPattern[(pattern.size() - 2)] > (float)meterPixelSize) {
							resultPattern[(pattern.size() - 2)] -= (float)meterPixelSize;
						} else {
							resultPattern[idx] = 0;
						}
					// c) element srodkowy - skracamy oba sasiednie elementy o polowe kropki
					} else {
						float halfDotSize = (float)(meterPixelSize / 2.0);
						if (resultPattern[(idx - 1)] > halfDotSize && Math.abs(pattern.get(idx + 1).floatValue()) * scale > halfDotSize) {
							resultPattern[(idx - 1)] -= halfDotSize;
							resultPattern[(idx + 1)] = (float)(Math.abs(pattern.get(idx + 1).floatValue()) * scale) - halfDotSize;  
							idx++;
						} else {
							resultPattern[idx] = 0;
						}
					}
				}
			}
		}
		return resultPattern;
	}
	
	
	
	/**
	 * Zwraca dlugosc paternu
	 * 
	 * @param inputPattern
	 * @return
	 */
	private double getPatternLength(float[] inputPattern) {
		// NaN, not 0, marks "no pattern", and draw() checks for it to pick a solid stroke.
		double totalLength = Double.NaN;
		if (inputPattern != null) {
			totalLength = 0;
			for (int idx = 0; idx < inputPattern.length; idx++) {
				totalLength += inputPattern[idx];
			}
		}
		return totalLength;
	}
	
	/**
	 * Zwraca przesuniecie paternu
	 * 
	 * @param patternLength
	 * @param phase - przesuniecie wyliczane jest z czesci ulamkowej tej wartosci;
	 * jesli jest dodatnia to przesuwa w prawo a jesli ujemna to w lewo. 
	 * @return
	 */
	private double getPatternPhase(double patternLength, double phase) {
		// Only the fractional part counts. With patternLength 10, phase 2.3 gives 3 and -0.2 gives
		// 8.
		boolean isPhaseNegative = (phase < 0);
		phase = Math.abs(phase);
		phase -= Math.floor(phase);
		// Jezeli mamy negatywne przesuniecie to odejmujemy od 1 aby pociagnac w lewo (zamiast w prawo)
		// Np. bedzie -0.2 -> 0.8
		if (isPhaseNegative) {
			phase = 1.0 - phase;
		}
		return patternLength * phase; 
	}
	
	/**
	 * Sparametrowane (kat, dlugosc) wyznaczenie wektora. 
	 *  
	 * @param angle
	 * @param length
	 * @return
	 */
	private VectorExt2D getVector(double angle, double length) {
		// The angle is in degrees. A NaN length falls back to 1, so a solid line still gets a unit
		// paint vector.
		length = Double.isNaN(length) ? 1 : length;
		if (angle > 360) {
			angle = angle % 360;
		}
		if (angle < 0) {
			angle += 360;
		}
		double vx, vy;
		// szczegolny przypadek bez tangensa (90 lub 270)
		if (angle == 90) {
		    vx = 0;
		    vy = length;
		} else if (angle == 270) {
		    vx = 0;
		    vy = -length;
		} else {
		    // tan loses the quadrant, so the sign of vx is set from the angle range and vy follows
		    // from it. For angle 45 and length 1 the result is (0.7071067812, 0.7071067812).
		    double tangens = Math.tan(Math.PI * (angle/180));
		    vx = (length * (90 < angle && angle < 270 ? -1 : 1))/
		            Math.sqrt(1 + tangens * tangens); 
		    vy = tangens * vx;
		}
		
		return new VectorExt2D(round(vx, roundingFactor), round(vy, roundingFactor));
	}
	
	/**
	 * Wyznaczenie wektora przesuniecia rodziny linii.
	 * 
	 * @param angle
	 * @param dx
	 * @param dy
	 * @return
	 */
	private VectorExt2D getFamilyVector(double angle, double dx, double dy) {
		// Rotates (dx, dy) by the angle: dx runs along the line and dy across it. For angle 90 and
		// (0, 1) the result is (-1, 0).
		VectorExt2D unitVector = this.getVector(angle, 1);
		return new VectorExt2D(
				round(unitVector.vx * dx - unitVector.vy * dy, roundingFactor), 
				round(unitVector.vy * dx + unitVector.vx * dy, roundingFactor));
	}
	
	/**
	 * Wyznacza numer linii, dla ktorej podany punkt zostanie przeciety przez prosta - nie zawsze
	 * bedzie on wypadal dokladnie na prostej, tylko pomiedzy dwoma kolejnymi. 
	 * 
	 * @param ptFamily - wspolrzedne przykladowego pierwszego punktu
	 * @param vtFamily - kierunek przesuniecia prostych opisanych przez uklad 
	 * 		{ptFamily, vtFamily, paternFamily}
	 * @param ptSegment - badany punkt
	 * @param vtPaint
	 * @return
	 */
	private Long getPhaseLineNumber(Point2D.Double ptFamily, VectorExt2D vtFamily, 
			Point2D.Double ptSegment, VectorExt2D vtPaint) {
		// Solves ptSegment = ptFamily + t*vtFamily + s*vtPaint for t. Returns null when vtPaint is
		// zero or parallel to vtFamily, because lines cannot then be numbered.
		Long lineNumber = null;
		double wXv = vtPaint.vx * vtFamily.vy - vtPaint.vy * vtFamily.vx;
		if (wXv != 0) {
			double ux = ptSegment.x - ptFamily.x;
			double uy = ptSegment.y - ptFamily.y;
			double wXu = vtPaint.vx * uy - vtPaint.vy * ux;
			double t = wXu / wXv;
			// Truncates toward zero, so the point lies between line t and the next one away from
			// line 0.
			lineNumber = new Long((long)(t > 0 ? Math.floor(t) : Math.ceil(t)));
		}
		return lineNumber;
	}
	
	/**
	 * Funkcja zwraca wspolczynnik przeciecia linii rodziny {vtPaint} przechodzacej przez punkt {phasePt} 
	 * z odcinkiem reprezentowanym przez przekazane punkty
	 * 
	 * @param phasePt - Punkt przez ktory przechodzi linia numer 0
	 * @param vtPaint - Wektor kierunkowy rodziny
	 * @param segmentPtFrom - Punkt poczatkowy segmentu
	 * @param segmentPtTill - Punkt koncowy segmentu
	 * @return
	 */
	private Double getCrossPhase(Point2D.Double phasePt, VectorExt2D vtPaint, 
			Point2D.Double segmentPtFrom, Point2D.Double segmentPtTill) {
		
		// Returns t, the position of the crossing along vtPaint from phasePt in pattern lengths.
		// Returns null when the segment is parallel to the line or is missed.
		Double crossPhase = null;
		
		// a) liczymy czy jest przeciecie
		double wx = segmentPtTill.x - segmentPtFrom.x;
		double wy = segmentPtTill.y - segmentPtFrom.y;
		double wXv = wx * vtPaint.vy - wy * vtPaint.vx;
		
		if (wXv != 0) {
			// Wyliczenie wspolczynnika n
			double ux = segmentPtFrom.x - phasePt.x;
			double uy = segmentPtFrom.y - phasePt.y;
			double vXu = vtPaint.vx * uy - vtPaint.vy * ux;
			double n = vXu / wXv;
			// Przeciecie wewnatrz odcinka albo na jego koncu, zaleznie od kierunku obrotu
			if ((0 < n && n < 1) || 
					(n == 0 && VectorExt2D.getRotationType(wXv) == 1) || 
							(n == 1 && VectorExt2D.getRotationType(wXv) == 2) ) {
				// A hit exactly at an end is kept only at n == 0 for one rotation type and only at
				// n == 1 for the other. A line through a shared vertex is then not counted twice
				// by two segments turning the same way.
				double wXu = wx * uy - wy * ux;
				double t = wXu / wXv;
				crossPhase = new Double(t);
			}
		}
		return crossPhase;
	}
		
	/**
	 * Zaokraglenie wartosci
	 * 
	 * @param value
	 * @param places
	 * @return
	 */
	private double round(double value, int places) {
	    // With 10 places the factor is 1e10, so |value| must stay below about 9.2e8, or Math.round
	    // clamps to Long.MAX_VALUE.
	    long factor = (long) Math.pow(10, places);
	    value = value * factor;
	    long tmp = Math.round(value);
	    return (double) tmp / factor;
	}
	
	/**
	 * Zwraca liste pierscieni.
	 * Kazdy jest sukcesywna lista punktow, ostatni wiazany jest z pierwszym.
	 * Krzywe sa aproksymowane odcinkami z dokladnoscia 0.001.
	 * 
	 * @param shape
	 * @return
	 */
	public List<List<Point2D.Double>> getRings(Shape shape) {
		
		// The flattening iterator yields only MOVETO, LINETO and CLOSE. CLOSE repeats the first
		// point, so the closing edge is a normal segment. Every subpath must start with MOVETO.
		List<List<Point2D.Double>> rings = new ArrayList<List<Point2D.Double>>();
		List<Point2D.Double> points = null;
		Point2D.Double ptFirst = null;
		
		PathIterator pathIterator = shape.getPathIterator(null, 0.001);
		double[] currentCoords = new double[6];
		int currentSegment;
		while (!pathIterator.isDone()) {
			currentSegment = pathIterator.currentSegment(currentCoords);
			switch (currentSegment) {
			case PathIterator.SEG_MOVETO:
				ptFirst = new Point2D.Double(currentCoords[0], currentCoords[1]);
				points = new ArrayList<Point2D.Double>();
				points.add(ptFirst);
				rings.add(points);
				break;
			case PathIterator.SEG_LINETO:
				points.add(new Point2D.Double(currentCoords[0], currentCoords[1]));
				break;
			case PathIterator.SEG_CLOSE:
				points.add(ptFirst);
				break;
			}
			pathIterator.next();
		}
		return rings;
	}
	
	/**
	 * Zwraca punkt paternowo znormalizowany dla przekazanego punktu, tak aby
	 * linie i wzorzec byly zawsze rozmieszczone w ten sam sposob. 
	 * 
	 * @param ptFamily
	 * @param vtFamily
	 * @param ptCandidate
	 * @param vtPaint
	 * @param patternLength
	 * @return
	 */
	public Point2D.Double getNormalPoint(Point2D.Double ptFamily, 
			VectorExt2D vtFamily, Point2D.Double ptCandidate, 
			VectorExt2D vtPaint, double patternLength) {
		
		Point2D.Double ptNormal = null;
		double wXv = vtPaint.vx * vtFamily.vy - vtPaint.vy * vtFamily.vx;
		if (wXv != 0) {
			
			double ux = ptCandidate.x - ptFamily.x;
			double uy = ptCandidate.y - ptFamily.y;
			double wXu = vtPaint.vx * uy - vtPaint.vy * ux;
			double t = wXu / wXv;
			// Moves the candidate back to line floor(t) and then along vtPaint by the fractional
			// pattern phase. Points in equivalent pattern positions therefore map to the same
			// origin. Returns null when vtPaint is parallel to vtFamily.
			long lineNumber = (long)Math.floor(t);
			
			// Przejscie na wspolrzedne punktu paternowo znormalizowanego
			ptNormal = new Point2D.Double((lineNumber - t) * vtFamily.vx + ptCandidate.x, 
					(lineNumber - t) * vtFamily.vy + ptCandidate.y);
			
			// Odleglosc pomiedzy punktem startowym
			// a punktem paternowo normalizowanym.
			double dx = ptFamily.x + lineNumber * vtFamily.vx - ptNormal.x;
			double dy = ptFamily.y + lineNumber * vtFamily.vy - ptNormal.y;
			double phase = Math.sqrt(dx * dx + dy * dy) / (!Double.isNaN(patternLength) ? patternLength : 1);
			phase = (phase - Math.floor(phase));
			ptNormal.x += (dx * vtPaint.vx + dy * vtPaint.vy > 0 ? 1 : -1) * phase * vtPaint.vx;
			ptNormal.y += (dx * vtPaint.vx + dy * vtPaint.vy > 0 ? 1 : -1) * phase * vtPaint.vy;
		}
		return ptNormal;
	}	
	
	/**
	 * Rysuje kreskowanie ksztaltu. 
	 * 
	 * @param g2D
	 * @param shapeObject
	 * @param shapeBoundary
	 * @param mapBoundary
	 * @param color
	 * @param angle
	 * @param scale
	 * @param lineWidth
	 * @param meterPixelSize
	 * @param ptNormal - Punkt paternowo normalizujacy, do ktorego sa 
	 * 		normalizowane linie (moze byc wyznaczony w funkcji getNormalPoint()). 
	 * @param doNormalize	--- Czy wyznaczyc punkt normalizujacy
	 */
	public void draw(Graphics2D g2D, Shape shapeObject, gim.core.Boundary shapeBoundary, 
			gim.core.Boundary mapBoundary,
			Color color, double angle, double scale, 
			float lineWidth, double meterPixelSize, Point2D.Double ptNormal,
			boolean doNormalize) {
		Shape shape = null;
		gim.core.Boundary boundary = null;					
		
		// Przechowanie transformacji przed zmiana na identycznosciowa
		AffineTransform savedAT = g2D.getTransform();
		Shape clipShape = g2D.getClip();
		
		// Geometry is built in map units and transformed by savedAT only at draw time. Under the
		// identity transform, stroke widths and dashes are in pixels, which is why they are
		// divided by meterPixelSize.
		g2D.setTransform(new AffineTransform());
		if (this.lines != null) {
			
			List<List<Point2D.Double>> rings = null;
			g2D.setColor(color);
			AffineTransform rotateTransform = AffineTransform.getRotateInstance(angle);
			// The rotation transform above needs radians, while getVector needs degrees.
			angle *= (180/Math.PI);
			HatchElement hatchElement;
			for (int lineHatch = 0; lineHatch < this.lines.size(); lineHatch++) {
				// wyliczenie tablicy float[] wzorca danej linii
				hatchElement = this.lines.get(lineHatch);
				float[] pattern = this.getPattern(hatchElement.parts, scale, 
						lineWidth != 0 ? lineWidth : meterPixelSize);
				double patternLength = this.getPatternLength(pattern);
				
				
				
				if (pattern != null) {
					// Turns scaled pattern lengths into pixels to match the identity transform.
					for (int idxPattern = 0; idxPattern < pattern.length; idxPattern++) {
						// Liczymy w pikselach
						pattern[idxPattern] /= meterPixelSize;
					}
				}
				
				// Do decyzji na pozniej czy aby rysowac wzorzec
				boolean isPatternPaint = !Double.isNaN(patternLength) && patternLength / meterPixelSize > 1;
				isPatternPaint = true;
				VectorExt2D vtPaint = this.getVector(hatchElement.radAngle + angle, 
						patternLength);	
				VectorExt2D vtFamily = this.getFamilyVector(hatchElement.radAngle + angle,  
						hatchElement.deltaX * scale, hatchElement.deltaY * scale);
				
				Point2D.Double ptFamily = new Point2D.Double(hatchElement.xStart * scale,
						hatchElement.yStart * scale);
				
				rotateTransform.transform(ptFamily, ptFamily);
				
				// Przygotowanie obszaru i pierscieni jeden raz, przy pierwszej linii
				if (lineHatch == 0) {
					if (!mapBoundary.contains(shapeBoundary)) {
						java.awt.geom.Area viewArea = new java.awt.geom.Area(mapBoundary.getPath2D());
						viewArea.intersect(new java.awt.geom.Area(shapeObject));
						shape = viewArea;
						boundary = new gim.core.Boundary(shape.getBounds2D());
					} else {
						shape = shapeObject;
						boundary = shapeBoundary.clone();
					}
					// Intersects with the caller's clip, so nothing is painted outside the shape
					// or the view.
					g2D.clip(savedAT.createTransformedShape(shape));
					
					if (doNormalize) {
						ptNormal = this.getNormalPoint(ptFamily, 
							vtFamily, ptNormal, vtPaint, patternLength);
					}
					
					// All line geometry is computed relative to ptNormal, and ptNormal is added
					// back when each path is built.
					boundary.xMin -= ptNormal.x;
					boundary.xMax -= ptNormal.x;
					boundary.yMin -= ptNormal.y;
					boundary.yMax -= ptNormal.y;
					AffineTransform normalizeTransform = AffineTransform.getTranslateInstance(-ptNormal.x, -ptNormal.y);
					shape = normalizeTransform.createTransformedShape(shape);
					// The box is grown by half the line width, so strokes at the edge still reach
					// the clip border.
					boundary =  boundary.getResizedBy(lineWidth / 2);		
					// The rings trace the bounding box, not the shape: lines run across the box
					// and the clip trims them to the shape.
					rings = this.getRings(boundary.getPath2D());
				}
				
				
				Point2D.Double ptFrom;
		    	Point2D.Double ptTill = null;
		    	// Picks the two box corners that lie at the extreme line numbers for this
		    	// direction.
		    	if (vtPaint.vx * vtPaint.vy <= 0) {
			    	ptFrom = new Point2D.Double(boundary.xMin, boundary.yMin);
			    	ptTill = new Point2D.Double(boundary.xMax, boundary.yMax);
		    	} else {
			    	ptFrom = new Point2D.Double(boundary.xMin, boundary.yMax);
			    	ptTill = new Point2D.Double(boundary.xMax, boundary.yMin);
		    	}
				Long lineFrom = this.getPhaseLineNumber(ptFamily, vtFamily, ptFrom, vtPaint);
			 	Long lineTill = this.getPhaseLineNumber(ptFamily, vtFamily, ptTill, vtPaint);
			 	
			 	if (lineFrom != null && lineTill != null) {
					 	// vtFamily may point either way, so the range is ordered before looping.
					 	if (lineFrom > lineTill) {
					 		long lineTemp = lineFrom;
					 		lineFrom = lineTill;
					 		lineTill = lineTemp;
					 	}
					 	
					 	// Co ile linii rysujemy, aby linie nie byly gestsze niz co piksel
					 	int stepIdx = (int)Math.ceil(1.0 * Math.abs(meterPixelSize) / 
					 			(hatchElement.deltaY != 0 ? Math.abs(hatchElement.deltaY * scale) : 1));
						
					 	Point2D.Double ptPhase;
					 	Double crossPhase;
					 	// Example: meterPixelSize 0.5, deltaY 0.1 and scale 1 give stepIdx 5, so
					 	// every fifth line is drawn.
					 	for (long lineIdx = lineFrom; lineIdx <= lineTill; lineIdx += stepIdx) {
							// Punkt, przez ktory przechodzi linia o danym numerze
							ptPhase = new Point2D.Double(ptFamily.x + vtFamily.vx * lineIdx, 
									ptFamily.y + vtFamily.vy * lineIdx);
							
							List<Double> lineCrossPhases = new ArrayList<Double>();
							for (int idxRing = 0; idxRing < rings.size(); idxRing++) {
								List<Point2D.Double> points = rings.get(idxRing);
								for (int idxPoint = 1; idxPoint < points.size(); idxPoint++) {
									// Dla kazdego odcinka pierscienia liczymy czy wystepuje
									// przeciecie z dana linia i jesli tak to dodajemy
									// wspolczynnik okreslajacy jego pozycje na linii 
									crossPhase = this.getCrossPhase(ptPhase, vtPaint, 
											points.get(idxPoint - 1), points.get(idxPoint));
									if (crossPhase != null) {
										lineCrossPhases.add(crossPhase);
									}
								}
							}
							// After sorting, consecutive pairs are entry and exit points of the
							// box. An unpaired last value is not drawn.
							Collections.sort(lineCrossPhases);
							for (int idxCross = 1; idxCross < lineCrossPhases.size(); idxCross += 2) {
								
								Double phaseFrom = lineCrossPhases.get(idxCross - 1);
								Double phaseTill = lineCrossPhases.get(idxCross);
								
								Path2D.Double path = new Path2D.Double();
								path.moveTo(ptNormal.x + ptPhase.x + vtPaint.vx * phaseFrom, ptNormal.y + ptPhase.y + vtPaint.vy * phaseFrom);
								path.lineTo(ptNormal.x + ptPhase.x + vtPaint.vx * phaseTill, ptNormal.y + ptPhase.y + vtPaint.vy * phaseTill);
								
								DefaultStroke stroke = null;
								if (isPatternPaint && !Double.isNaN(patternLength)) {
									// The phase is taken from phaseFrom, so dashes stay aligned
									// along the line no matter where it enters the box.
									float strokePhase = (float)this.getPatternPhase(patternLength, phaseFrom);
									stroke = new DefaultStroke((float)(lineWidth / meterPixelSize), pattern, 
											(float)(strokePhase / meterPixelSize));
								} else {
									stroke = new DefaultStroke((float)(lineWidth / meterPixelSize));
								}
								g2D.setStroke(stroke);
								g2D.draw(savedAT.createTransformedShape(path));
							}
					 	}
				}
			}
		}
		// Restores the caller's transform and clip, which were replaced for this drawing.
		g2D.setTransform(savedAT);
		g2D.setClip(clipShape);
	}

	@Override
	public String toString() {
		return "HatchDef [description=" + description + ", lines=" + lines
				+ ", name=" + name + "]\n";
	}
	
	
	
	
}
