package gim.graph;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Klasa służąca do wyznaczania punktów kontrolnych krzywych Béziera dla splajnu.
 */
public class BezierSpline
{

	/// <summary>
	/// Contains static methods to calculate control points to draw Bezier curve.
	/// </summary>

	private final static Logger log = Logger.getLogger(BezierSpline.class.getPackage().getName());

	/**
	 * Współczynnik służący spłaszczeniu wyliczanej krzywej Béziera
	 */
	private static final double BEZIERCURVE_FLATTENING_COEFFICIENT = 2;

	/**
	 * Maksymalna odległość między punktem wierzchołkowym a punktami kontrolnymi krzywej Béziera
	 */
	private static final double BEZIERCURVE_CONTROLPNT_MAXDISTANCE = 2.0 / 3;

	/**
	 * Spłaszczenie istniejącej krzywej Béziera poprzez przesunięcie wierzchołka o współczynnik dzielnika.
	 * 
	 * @param v1 Punkt położenia wierzchotka krzywej.
	 * @param dfCoefficient Współczynnik spłaszczenia krzywej (współczynnik dzielenia).
	 * @param p2 Przesuwany wierzchołek.
	 */
	private static void MoveControlPntToFlattenBezierCurve(Point2D.Double v1, double dfCoefficient, Point2D.Double p2)
	{
		// Example: v1=(0,0), p2=(4,2) and coefficient 2 give p2=(2,1), halfway to the vertex.
		VectorExt2D moveVector = new VectorExt2D(v1, p2);
		moveVector.setToScaled(1.0 / dfCoefficient);
		p2.setLocation(v1.x + moveVector.vx, v1.y + moveVector.vy);
	}

	/**
	 * Przesunięcie wierzchołka krzywej Béziera tak, aby jego odległość nie przekraczała przyjętego maksimum.
	 * 
	 * @param v1 Punkt położenia wierzchotka krzywej (do którego jest przesuwany).
	 * @param v2 Punkt położenia końca odcinka (bazowego).
	 * @param dfCoefficient Maksymalna wysokość krzywej wyznaczona jako współczynnik przemieszczenia w stosunku do odległości między v1 i v2.
	 * @param p2 Przesuwany wierzchołek.
	 */
	private static void NormalizeControlPntRelativeToSegment(Point2D.Double v1, Point2D.Double v2, double dfCoefficient,
			Point2D.Double p2)
	{
		// Example: with coefficient 2/3 and |v1v2|=3 the cap is 2, so a control point 4 away is
		// scaled by 0.5. If v1 equals v2 the cap is 0 and the point collapses onto v1.
		double dfVectLen = dfCoefficient * VectorExt2D.getDistance(v1, v2);
		double dfToCtrlLen = VectorExt2D.getDistance(v1, p2);
		if ((dfVectLen < dfToCtrlLen) && (dfToCtrlLen != 0))
		{
			VectorExt2D moveVector = new VectorExt2D(v1, p2);
			moveVector.setToScaled(dfVectLen / dfToCtrlLen);
			p2.setLocation(v1.x + moveVector.vx, v1.y + moveVector.vy);
		}
	}

	/**
	 * Korekcja wyliczonej pozycji wierzchołków kontrolnych.
	 * 
	 * @param vertArr Wierzchołki krzywej
	 * @param frstControlPnts Pierwsze wierzchołki kontrolne krzywej Béziera.
	 * @param bIsClosedCurve Czy obliczana krzywa Béziera jest zamknięta.
	 */
	private static void FixControlPoints(Point2D[] vertArr, Point2D[] frstControlPnts, boolean bIsClosedCurve)
	{
		int iStartIdx = 0, iSize = vertArr.length;

		if (!bIsClosedCurve)
		{
			iStartIdx++;
			iSize--;
		}

		for (int i = iStartIdx; i < iSize; i++)
		{
			int j = (i == vertArr.length - 1) ? 0 : i + 1;
			int k = (i == 0) ? vertArr.length - 1 : i - 1;

			VectorExt2D prevVect = new VectorExt2D(vertArr[k].getX(), vertArr[k].getY(), vertArr[i].getX(), vertArr[i].getY());
			VectorExt2D nextVect = new VectorExt2D(vertArr[i].getX(), vertArr[i].getY(), vertArr[j].getX(), vertArr[j].getY());
			VectorExt2D L = new VectorExt2D(vertArr[i].getX(), vertArr[i].getY(), frstControlPnts[i].getX(),
					frstControlPnts[i].getY());

			// The control point is reflected only when the incoming and outgoing edges share the
			// sign of both x and y, and the control vector points against both. Any zero component
			// leaves the point as it is.
			if ((((prevVect.vx > 0.0) && (nextVect.vx > 0.0) && (L.vx < 0.0)) || ((prevVect.vx < 0.0) && (nextVect.vx < 0.0) && (L.vx > 0.0)))
					&& ((prevVect.vy > 0.0) && (nextVect.vy > 0.0) && (L.vy < 0.0) || ((prevVect.vy < 0.0) && (nextVect.vy < 0.0) && (L.vy > 0.0))))
			{
				VectorExt2D unitPrevVect = new VectorExt2D(vertArr[i].getX(), vertArr[i].getY(), vertArr[k].getX(), vertArr[k].getY());
				if (unitPrevVect.setToNormalized())
				{
					VectorExt2D unitNextVect = new VectorExt2D(nextVect.vx, nextVect.vy);
					if (unitNextVect.setToNormalized())
					{
						// unitPrevVect points back to k and unitNextVect points forward to j, so
						// their sum lies along the angle bisector at vertex i. The reflection
						// happens only when all three normalizations return true.
						VectorExt2D N = new VectorExt2D(unitPrevVect.vx + unitNextVect.vx, unitPrevVect.vy + unitNextVect.vy);
						if (N.setToNormalized())
						{
							// This reflects L across the unit bisector N, giving 2(N·L)N − L. For
							// example, N=(1,0) and L=(−1,−1) give c=−2 and a new offset of (−1,1).
							double c = 2 * (N.vx * L.vx + N.vy * L.vy);
							frstControlPnts[i].setLocation(vertArr[i].getX() - L.vx + N.vx * c,
									vertArr[i].getY() - L.vy + N.vy * c);
						}
					}
				}
			}
		}
	}

	/**
	 * Wyznaczenie wierzchołków kontrolnych dla splajnu snącego z zastosowaniem krzywej Béziera.
	 * 
	 * @param knots Wierzchołki splajnu.
	 * @param firstControlPointsHolder Reprezentacja wskaźnika referencji do obiektu (pierwsze punkty kontrolne).
	 * @param secondControlPointsHolder Reprezentacja wskaźnika referencji do obiektu (drugie punkty kontrolne).
	 */
	private static void getOpenCurveControlPoints(Point2D[] knots,
			Holder<Point2D[]> firstControlPointsHolder, Holder<Point2D[]> secondControlPointsHolder)
	{
		double xValue, yValue;
		int i;

		if (knots.length < 2)
		{
			throw new IllegalArgumentException("Muszą być co najmniej dwa wierzchołki");
		}

		firstControlPointsHolder.value = new Point2D[knots.length - 1];
		secondControlPointsHolder.value = new Point2D[knots.length - 1];

		// Trywialna implementacja dla dwoch wierzcholkow.
		if (knots.length == 2)
		{
			// Example: K0=(0,0) and K1=(3,0) give a first point of (1,0) and a second of (2,0),
			// splitting the straight segment in thirds.
			xValue = (2 * knots[0].getX() + knots[1].getX()) / 3;
			yValue = (2 * knots[0].getY() + knots[1].getY()) / 3;
			firstControlPointsHolder.value[0] = new Point2D.Double(xValue, yValue);
			xValue = 2 * firstControlPointsHolder.value[0].getX() - knots[0].getX();
			yValue = 2 * firstControlPointsHolder.value[0].getY() - knots[0].getY();

			secondControlPointsHolder.value[0] = new Point2D.Double(xValue, yValue);
			return;
		}

		// Obliczanie pierwszego wierzcholka kontrolnego wymaga rozwiazania ukladu
		// jednorodnych rownan liniowych.
		// W celu rozwiazania tego ukladu, zostanie uzyta metoda Thomasa.
		// | 2 1 | | P_0 | | K_0 + 2K_1 |
		// | 1 4 1 | | P_1 | | 4K_1 + 2K_2 |
		// | 1 4 1 | | P_2 | | 4K_2 + 2K_3 |
		// | . . . | | . | = | . . . |
		// | . . . | | . | | . . . |
		// now reduce to
		// | 1 2 | | P_0 | | K_0 + 2K_1 |
		// | 3.5 1 | | P_1 | | 4K_1 + 2K_2 |
		// | -3/7 1 | | . | = | . . |
		// | . 1 4 1 | | . | =| . . |
		// | -n/(n-1) 1 | | . | | . . |
		// | -n/(n-1) 1 | | P_n-2 | | 4K_n-2 + 2K_n-1 |
		// | -(n+1)/n 2 | | P_n-1 | | (8K_n-1 + K_n)/2 |
		// First part.
		int n = knots.length - 1;		
		double[] rhs = new double[n];
		for (i = 1; i < n - 1; ++i)
		{
			rhs[i] = 4 * knots[i].getX() + 2 * knots[i + 1].getX();

		}
		// The first row is 2P0+P1=K0+2K1 and the last row is the halved one. With n=2 the interior
		// loop above does not run.
		rhs[0] = knots[0].getX() + 2 * knots[1].getX();
		
		rhs[n - 1] = (8 * knots[n - 1].getX() + knots[n].getX()) / 2;
		// Solve for first part.
		double[] x = new double[n];
		getFirstControlPoints(rhs, x);
		// rhs is reused for y, so x must be solved before it is overwritten.
		for (i = 1; i < n - 1; ++i)
		{
			rhs[i] = 4 * knots[i].getY() + 2 * knots[i + 1].getY();

		}
		rhs[0] = knots[0].getY() + 2 * knots[1].getY();
		
		rhs[n - 1] = (8 * knots[n - 1].getY() + knots[n].getY()) / 2;
		// Solve for first part.
		double[] y = new double[n];
		getFirstControlPoints(rhs, y);

		// The first segment's first control point is placed on knots[0], so x[0] and y[0] are not
		// used for it.
		firstControlPointsHolder.value[0] = new Point2D.Double(knots[0].getX(), knots[0].getY());
		for (i = 1; i < n; ++i)
		{
			firstControlPointsHolder.value[i] = new Point2D.Double(x[i], y[i]);
			// Knots must be Point2D.Double instances or these casts throw ClassCastException. The
			// helpers change only the control point, in place.
			MoveControlPntToFlattenBezierCurve((Point2D.Double) knots[i], BEZIERCURVE_FLATTENING_COEFFICIENT,
					(Point2D.Double) firstControlPointsHolder.value[i]);
			NormalizeControlPntRelativeToSegment((Point2D.Double) knots[i], (Point2D.Double) knots[i + 1],
					BEZIERCURVE_CONTROLPNT_MAXDISTANCE, (Point2D.Double) firstControlPointsHolder.value[i]);
		}
		// With false, only inner knots 1..length−2 are checked, which matches the length−1 entries
		// of the first control point array.
		FixControlPoints(knots, firstControlPointsHolder.value, false);

		// Generate second control points set. (vertex <-> control points)
		for (i = 0; i < n; ++i)
		{
			if (i < n - 1)
			{
				// This uses the raw solution x, y rather than the flattened first points, so the
				// second point mirrors the next unadjusted first point through the shared knot.
				secondControlPointsHolder.value[i] = new Point2D.Double(2 * knots[i + 1].getX() - x[i + 1],
						2 * knots[i + 1].getY() - y[i + 1]);

			}
			else
			{
				// The last second point is the midpoint of the last knot and the last raw first
				// point. It is then capped at 2/3 of the last segment, measured from the last
				// knot.
				secondControlPointsHolder.value[i] = new Point2D.Double((knots[n].getX() + x[n - 1]) / 2,
						(knots[n].getY() + y[n - 1]) / 2);
				NormalizeControlPntRelativeToSegment((Point2D.Double) knots[i + 1], (Point2D.Double) knots[i],
						BEZIERCURVE_CONTROLPNT_MAXDISTANCE, (Point2D.Double) secondControlPointsHolder.value[i]);
			}
		}

	}

	private static void getFirstControlPoints(double[] rhs, double[] x)
	{
		if (x.length != rhs.length)
		{
			throw new IllegalArgumentException("Długość wektora wynikowego, musi być równa długości wektora wejściowego");
		}

		double[] tmp = new double[rhs.length];
		double b = 2.0;

		x[0] = rhs[0] / b;

		for (int i = 1; i < rhs.length; i++)
		// Decomposition and forward substitution.
		{
			tmp[i] = 1 / b;
			// Interior rows have diagonal 4 and the last row 3.5, which is the row
			// 2P_{n-2}+7P_{n-1}=8K_{n-1}+K_n halved. tmp keeps the superdiagonal factors for back
			// substitution.
			b = (i < rhs.length - 1 ? 4.0 : 3.5) - tmp[i];
			x[i] = (rhs[i] - x[i - 1]) / b;
		}
		for (int i = 1; i < rhs.length; i++)
		{
			x[rhs.length - i - 1] -= tmp[rhs.length - i] * x[rhs.length - i]; // Backsubstitution.
		}
	}

	/**
	 * Metoda algebry liniowej ukldów równań 3-diagonalnych wykorzystująca algorytm Thomasa. Wywodzi się z metody eliminacji
	 * Gaussa uproszczonej dla macierzy trójdiagonalnej lub wstęgowej (macierz StillMatrix).
	 * 
	 * @param a Pierwszy wektor elementów macierzy trójdiagonalnej.
	 * @param b Drugi wektor elementów macierzy trójdiagonalnej.
	 * @param c Trzeci wektor elementów macierzy trójdiagonalnej.
	 * @param rhs Wektor elementów pierwotnej macierzy.
	 * @return Wektor elementów macierzy wynikowej.
	 */
	private static double[] tridiagonal(double[] a, double[] b, double[] c, double[] rhs)
	{
		int n = rhs.length;
		double[] result = new double[n];

		if (a.length != n || b.length != n || c.length != n)
		{
			throw new IllegalArgumentException("Wielkość tablic wejściowych a,b,c i rhs muszą być równe");

		}

		// On a zero pivot a warning is logged and the partly filled result, zeros past the failing
		// row, is returned instead of throwing.
		if (b[0] == 0)
		{
			log.warning("Singular matrix. If this happens then you should rewrite your equations as a set of order N - 1, with u2 trivially eliminated.");
			return result;
		}

		double[] gam = new double[n];
		double bet = b[0];

		result[0] = rhs[0] / bet;

		for (int j = 1; j < n; j++)
		{
			// a[0] and c[n−1] are never read.
			gam[j] = c[j - 1] / bet;

			bet = b[j] - a[j] * gam[j];
			if (bet == 0)
			{
				log.warning("Singular matrix.");
				return result;
			}
			result[j] = (rhs[j] - a[j] * result[j - 1]) / bet;
		}

		for (int j = 1; j < n; j++)
		{
			result[n - j - 1] -= gam[n - j] * result[n - j];
		}
		return result;
	}

	/**
	 * Metoda algebry liniowej rozwiązywania układów równań cyklicznych (cycliclic StillMatrix).
	 * 
	 * @param a Pierwszy wektor elementów macierzy trójdiagonalnej.
	 * @param b Drugi wektor elementów macierzy trójdiagonalnej.
	 * @param c Trzeci wektor elementów macierzy trójdiagonalnej.
	 * @param alpha Wyraz macierzy po przeciwnej stronie diagonali w stosunku do drugiej kolumny.
	 * @param beta Wyraz macierzy po przeciwnej stronie diagonali w stosunku do przedostatniej kolumny.
	 * @param rhs Wektor elementów pierwotnej macierzy.
	 * @return Wektor elementów macierzy wynikowej.
	 */
	private static double[] cyclic(double[] a, double[] b, double[] c, double alpha, double beta, double[] rhs)
	{
		int n = rhs.length;
		double[] result = new double[n];

		if (a.length != n || b.length != n || c.length != n)
		{
			throw new IllegalArgumentException("Wektory a, b,c oraz rhs muszą mieć ten sam rozmiar");
		}
		if (n <= 2)
		{
			throw new IllegalArgumentException("Za krótki cykl. Musi mieć rozmiar większy od 2");
		}

		// Sherman–Morrison: with alpha=beta=1 and b=4, gamma=−4, bb[0]=8 and bb[n−1]=4.25. The two
		// tridiagonal solves are then combined through fact.
		double gamma = -b[0];
		double[] bb = new double[n];
		bb[0] = b[0] - gamma;
		bb[n - 1] = b[n - 1] - alpha * beta / gamma;
		for (int i = 1; i < n - 1; i++)
		{
			bb[i] = b[i];
		}

		double[] solution = tridiagonal(a, bb, c, rhs);
		for (int k = 0; k < n; k++)
		{
			result[k] = solution[k];
		}

		double[] u = new double[n];
		u[0] = gamma;
		u[n - 1] = alpha;
		for (int i = 1; i < n - 1; i++)
		{
			u[i] = 0;
		}
		solution = tridiagonal(a, bb, c, u);

		double[] z = new double[n];
		for (int k = 0; k < n; k++)
		{
			z[k] = solution[k];
		}

		double fact = (result[0] + beta * result[n - 1] / gamma) / (1.0 + z[0] + beta * z[n - 1] / gamma);
		for (int i = 0; i < n; i++)
		{
			result[i] -= fact * z[i];
		}
		return result;
	}

	/**
	 * Wyznaczenie wierzchołków splajnu dla krzywej Béziera (zamkniętej).
	 * 
	 * @param knots Wierzchołki splajnu.
	 * @param firstControlPointsHolder Reprezentacja wskaźnika referencji do obiektu (pierwsze punkty kontrolne).
	 * @param secondControlPointsHolder Reprezentacja wskaźnika referencji do obiektu (drugie punkty kontrolne).
	 */
	private static void getClosedCurveControlPoints(Point2D[] knots,
			Holder<Point2D[]> firstControlPointsHolder, Holder<Point2D[]> secondControlPointsHolder)
	{
		int i;
		int n = knots.length;

		if (n <= 2)
		{
			throw new IllegalArgumentException("Wymagane co najmniej trzy wierzchołki dla elementu typu Splajn");
		}

		firstControlPointsHolder.value = new Point2D[n];
		secondControlPointsHolder.value = new Point2D[n];

		// Calculate first Bezier control points
		// Right hand side vector
		double[] a = new double[n];
		double[] b = new double[n];
		double[] c = new double[n];
		for (i = 0; i < n; i++)
		{
			a[i] = 1;
			b[i] = 4;
			c[i] = 1;
		}

		// Set right hand side X values
		double[] rhs = new double[n];
		for (i = 0; i < n; ++i)
		{
			int j = (i == n - 1) ? 0 : i + 1;
			// Row i of the cyclic system is P_{i−1}+4P_i+P_{i+1}=4K_i+2K_{i+1}, with indices
			// wrapping around.
			rhs[i] = 4 * knots[i].getX() + 2 * knots[j].getX();
		}
		double[] x = cyclic(a, b, c, 1, 1, rhs);

		// Set right hand side Y values
		for (i = 0; i < n; ++i)
		{
			int j = (i == n - 1) ? 0 : i + 1;
			rhs[i] = 4 * knots[i].getY() + 2 * knots[j].getY();
		}
		double[] y = cyclic(a, b, c, 1, 1, rhs);

		for (i = 0; i < n; i++)
		{
			firstControlPointsHolder.value[i] = new Point2D.Double(x[i], y[i]);
			MoveControlPntToFlattenBezierCurve((Point2D.Double) knots[i], BEZIERCURVE_FLATTENING_COEFFICIENT,
					(Point2D.Double) firstControlPointsHolder.value[i]);
			int j = (i == n - 1) ? 0 : i + 1; // Indeks następnego elementu
			NormalizeControlPntRelativeToSegment((Point2D.Double) knots[i], (Point2D.Double) knots[j],
					BEZIERCURVE_CONTROLPNT_MAXDISTANCE, (Point2D.Double) firstControlPointsHolder.value[i]);
		}

		// Calculate second Bezier control points
		for (i = 0; i < n; i++)
		{
			// This mirrors the raw x[i], y[i] through knot i, then caps it at 2/3 of the edge to
			// the previous knot.
			secondControlPointsHolder.value[i] = new Point2D.Double(2 * knots[i].getX() - x[i], 2 * knots[i].getY() - y[i]);
			int k = (i == 0) ? n - 1 : i - 1; // Indeks poprzedniego elementu
			NormalizeControlPntRelativeToSegment((Point2D.Double) knots[i], (Point2D.Double) knots[k],
					BEZIERCURVE_CONTROLPNT_MAXDISTANCE, (Point2D.Double) secondControlPointsHolder.value[i]);
		}

	}

	/**
	 * Wyznaczenie wierzchołków dla krzywych Béziera w splajnie wyliczanym z krzywej Béziera.
	 * 
	 * @param knots Wierzchołki splajnu.
	 * @param closedCurve Czy krzywa jest zamknięta.
	 * @param firstControlPointsHolder Reprezentacja wskaźnika referencji do obiektu (pierwsze punkty kontrolne).
	 * @param secondControlPointsHolder Reprezentacja wskaźnika referencji do obiektu (drugie punkty kontrolne).
	 */
	public static void getCurveControlPoints(Point2D[] knots, boolean closedCurve,
			Holder<Point2D[]> firstControlPointsHolder, Holder<Point2D[]> secondControlPointsHolder)
	{
		// Point2D.equals compares coordinates, so a repeated closing knot makes the curve closed
		// even when closedCurve is false. The duplicate is dropped before solving, so such input
		// needs at least four knots. An empty array fails here.
		boolean firstEqualsLast = knots[0].equals(knots[knots.length - 1]);

		if (closedCurve || firstEqualsLast)
		{
			Point2D[] knotsTmp = null;

			if (firstEqualsLast)
			{
				knotsTmp = Arrays.copyOf(knots, knots.length - 1);
			}
			else
			{
				knotsTmp = knots;
			}

			getClosedCurveControlPoints(knotsTmp, firstControlPointsHolder, secondControlPointsHolder);

			// Zmiana kolejności P1 i P2, aby były zgodne z algorytmem.
			if (secondControlPointsHolder.value != null && secondControlPointsHolder.value.length > 0)
			{
				// getClosedCurveControlPoints stores at index i the second point built around knot
				// i, which ends segment i−1. Rotating the array left by one puts it at the same
				// index as the first point of its segment.
				Point2D p0 = secondControlPointsHolder.value[0];
				for (int index = 1; index < secondControlPointsHolder.value.length; index++)
				{
					secondControlPointsHolder.value[index - 1] = secondControlPointsHolder.value[index];
				}
				secondControlPointsHolder.value[secondControlPointsHolder.value.length - 1] = p0;
			}
		}
		else
		{
			getOpenCurveControlPoints(knots, firstControlPointsHolder, secondControlPointsHolder);
		}

	}
}
