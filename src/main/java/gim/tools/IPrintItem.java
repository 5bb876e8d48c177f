package gim.tools;

import gim.core.Boundary;
import gim.graph.InsertAngle;
import gim.graph.InsertPoint;

import java.awt.geom.Point2D;

/**
 * This provides information basics of print item for search of print items.
 */
public interface IPrintItem
{
	/**
	 * Returns PDF x-offset of variable text
	 * @return x-offset
	 */
	public double getOffsetX();

	/**
	 * Returns PDF y-offset of variable text
	 * @return y-offset
	 */
	public double getOffsetY();

	/**
	 * Returns boundary of element related to text rotate angle
	 * @return boundary
	 */
	public Boundary getBoundary();

	/**
	 * Sets vector which moves text out of original position
	 * @param moveVector - vector
	 */
	public void setMoveVector(Point2D.Double moveVector);

	/**
	 * Returns true if item intersects given boundary
	 * 
	 * @param boundary - boundary to test
	 * @return true if intersecting
	 */
	public boolean intersects(Boundary boundary);

	/**
	 * Returns variable text for given media dependend element. Shall be unique
	 * @return name of attribute
	 */
	public String getName();

	/**
	 * Returns insert point of PDF variable text
	 * @return insert point
	 */
	public InsertPoint getInsertPoint();

	/**
	 * Returns line width of PDF line in user units (pt).
	 * Please note that the conversion PDF units pt is 1 pt = 1/72 inch
	 * @return line width
	 */
	public double getLineWidth();

	/**
	 * Returns scale of item
	 * @return scale
	 */
	public double getScale();

	/**
	 * Returns insert angle of item in degree
	 * @return insert angle of item in degree
	 */
	public InsertAngle getInsertAngleOfItem();

	/**
	 * Sets boundary of element related to text rotate angle
	 * @param boundary - shall cover given elements
	 */
	public void setBoundary(Boundary boundary);

	/**
	 * Returns print hierarchy, value shall be in interval <0, 1)
	 * @return value of hierarchy
	 */
	public double getPrintHierarchy();

}
