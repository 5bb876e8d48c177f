package gim.print;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa s³u¿y do przechowywani, obliczania oraz uzyskiwania parametrów równania
 * prostej.
 */
public class LineEquation {
	public enum Type {
		PERPENDICULAR_TO_X, PARALLEL_TO_X, REGULAR
	};

	// def value for begin proto objects
	public boolean isPrototype = true;
	public Type type = Type.REGULAR;

	// prosta y = ax + b
	public double a, b;

	// punkt startowy prostej
	public double xStart, yStart;

	// kãt pod jakim prosta jest po³ozona wzgledem skali
	public double radAngle;

	// wartość zwracana dla prostych równoległych do osi X
	public double value;

	// wartości przesunięcia dla x i y odpowiednio
	public double deltaX, deltaY;

	// clusrers of pixels
	private List<Double> patterns = new ArrayList<Double>();

	/**
	 * Kanonicze równanie. Liczy równanie jako y = ax+b
	 * 
	 * @param radAngle
	 * @param xOriginPoint
	 * @param yOriginPoint
	 */
	public LineEquation(double radAngle, double xOriginPoint, double yOriginPoint) {
		// The slope is the tangent of the angle. For PI/4 through (2, 3), a ≈ 1 and b ≈ 3 - 1*2 =
		// 1.
		this.a = Math.tan(radAngle);
		// b comes from the origin point so that the line passes through (xOriginPoint,
		// yOriginPoint).
		this.b = yOriginPoint - this.a * xOriginPoint;
		this.xStart = xOriginPoint;
		this.yStart = yOriginPoint;
		this.radAngle = radAngle;
		// This constructor leaves type at REGULAR; only calculate() sets the special types.
		this.isPrototype = false;
	}

	public LineEquation() {
	}

	/**
	 * Je¿eli prosta jest dla skali pionowa( równoleg³a do osi X) to zwracana
	 * jest wartosch value
	 * 
	 * @param pointX
	 * @return Wartosc y odpowiadajaca podanemu x
	 */
	public double getYForX(double pointX) {
		// PARALLEL_TO_X lines return the stored value whatever pointX is.
		if (this.type == Type.PARALLEL_TO_X)
			return value;
		if (this.type == Type.PERPENDICULAR_TO_X)
			return Double.MAX_VALUE;
		return this.a * pointX + this.b;
	}

	public double getXForY(double pointY) {
		if (this.type == Type.PERPENDICULAR_TO_X)
			return this.xStart;
		if (this.type == Type.PARALLEL_TO_X)
			return Double.MAX_VALUE;
		return (pointY - this.b) / this.a;
	}

	public void addPattern(double patternThickness) {
		this.patterns.add(patternThickness);
	}

	@Override
	public String toString() {
		return "LineEquation [a=" + this.a + ", b=" + this.b + ", deltaX=" + this.deltaX + ", deltaY=" + this.deltaY + ", patterns="
				+ this.patterns + ", radAngle=" + this.radAngle + ", type=" + this.type + ", value=" + this.value + ", xStart=" + this.xStart
				+ ", yStart=" + this.yStart + "]\n";
	}

	public void calculate() {
		// The comparisons are exact, so an angle only close to 0, PI, PI/2 or 3*PI/2 falls through
		// to the tangent branch.
		if (this.radAngle == Math.PI || this.radAngle == 0)// prosta równoleg³a do
		// osi X
		{
			// Double.MIN_VALUE is the smallest positive double, not zero, so b below stays yStart
			// to within rounding.
			this.a = Double.MIN_VALUE;
			this.type = Type.PARALLEL_TO_X;
		} else if (this.radAngle == (Math.PI / 2) || this.radAngle == (3 * Math.PI / 2)) {
			this.a = Double.MIN_VALUE;
			this.type = Type.PERPENDICULAR_TO_X;
		} else {
			this.a = Math.tan(this.radAngle);
		}

		// b is recomputed from xStart and yStart after a changes, so those must be set before
		// calling calculate().
		this.b = this.yStart - this.a * this.xStart;
	}
}
