package gim.graph;

import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * Extended Arc2D.Double representation that is aware of
 * source arc properties.
 */
public final class ArcExt2D extends Arc2D.Double {
  private static final long serialVersionUID = 6602733428909918671L;
  /**
   * Flag that indicates whether the arc is in valid cartesian coordinate system. 
   */
  boolean isWellFormed;
  
  /**
   * Flag that indicates whether the polygon bounding arc is visible.
   */
  boolean isVisible;
  
  /**
   * Flag that reveals clockwise/counterclockwise direction of the source arc.
   */
  boolean isClockWise;

  /**
   * Flag that reveals whether the source arc has 3rd point itself
   * or it comes from the bisecting arc.
   */
  boolean is3PtsArc;
  
  
/**
 * Building an arc by given 3 points (_p2 is lying on arc
 * between _p1 and _p3)
 * @param _p1 startpoint
 * @param _p2 midpoint
 * @param _p3 endpoint
 * @param checkStatus whether the visibility bits of the points are taken into account
 */
 public ArcExt2D(PointExt2D _p1, PointExt2D _p2, PointExt2D _p3, boolean checkStatus) {

    // Translate points to a beginning of a coordinate system to avoid rounding errors
    PointExt2D p1 = new PointExt2D(0, 0, _p1.s);
    // These are new objects, so shifting ptFrom and ptTill below never changes the caller's
    // points.
    PointExt2D p2 = new PointExt2D(_p2.x - _p1.x, _p2.y - _p1.y, _p2.s);
    PointExt2D p3 = new PointExt2D(_p3.x - _p1.x, _p3.y - _p1.y, _p3.s);

    // Twice the signed triangle area: zero for collinear points, and its sign gives the turning
    // direction.
    double coefMain = (p2.getY() - p1.getY()) * (p2.getX() - p3.getX())
      - (p2.getY() - p3.getY()) * (p2.getX() - p1.getX());
    // check for 3 points on one line case
    if (Math.abs(coefMain) > 0.000001) {
      isWellFormed = true;
      isClockWise = coefMain > 0;
      is3PtsArc = (p2.s & 0x20) == 0;
      // Bit 1 of s marks visibility and bit 0x20 of p2 marks a borrowed third point; without
      // checkStatus every point counts as visible.
      boolean p1Visible = checkStatus? ((p1.s & 1) != 0) : true;
      PointExt2D ptFrom = null;
      PointExt2D ptTill = null;
      if (is3PtsArc) {
        boolean p2Visible = checkStatus? ((p2.s & 1) != 0) : true;
        if (isClockWise) {
          ptFrom = p2Visible ? p3 : p2;
          ptTill = p1Visible ? p1 : p2;
        }
        else {
          ptFrom = p1Visible ? p1 : p2;
          ptTill = p2Visible ? p3 : p2;
        }
      }
      else {
        // e.g. 2pt arc case
        if (p1Visible) {
          if (isClockWise) {
            ptFrom = p2;
            ptTill = p1;
          }
          else {
            ptFrom = p1;
            ptTill = p2;
          }
        }
      }
      // Equal ends mean nothing to draw: both null when a two-point arc starts invisible, both p2
      // when p1 and p2 are invisible; the geometry is then left unset.
      if (ptFrom != ptTill) {
        isVisible = true;
        
        double coef00 = p2.getX() * p2.getX() + p2.getY() * p2.getY();
        double coef12 = coef00 - (p1.getX() * p1.getX() + p1.getY() * p1.getY());
        double coef22 = coef00 - (p3.getX() * p3.getX() + p3.getY() * p3.getY());

        // Circumcentre of the translated points; for example p1 (0,0), p2 (1,1), p3 (2,0) give
        // coefMain -2, centre (1,0) and radius 1.
        double xCenter = ((p2.getY() - p1.getY()) * coef22 - (p2.getY() - p3.getY()) * coef12)
            / (2 * coefMain);
        double yCenter = ((p2.getX() - p1.getX()) * coef22 - (p2.getX() - p3.getX()) * coef12)
            / (-2 * coefMain);
        double radius = Math.sqrt(Math.pow(p1.getY() - yCenter, 2)
            + Math.pow(p1.getX() - xCenter, 2));
        // Translate computed arc to the input point coordinates       
        setArcByCenter(xCenter + _p1.x, yCenter + _p1.y, radius, 0, 0, Arc2D.OPEN);
        // The centre was shifted back above, so the end points must be too before their angles are
        // measured.
        ptFrom.x += _p1.x;
        ptFrom.y += _p1.y;
        ptTill.x += _p1.x;
        ptTill.y += _p1.y;
        // setAngles always sweeps counterclockwise from ptFrom to ptTill; the clockwise case then
        // reverses the direction over the same arc, starting at ptTill.
        setAngles(ptFrom, ptTill);        
        if (isClockWise) {
          setAngleStart(getAngleStart() + getAngleExtent());
          setAngleExtent(-getAngleExtent());
        }
      }
      else {
        isVisible = false;
      }
    }
    else {
      // points lie on one line, arc is not well formed
      isWellFormed = false;
    }
  }  
  
  
  
  /**
   * Untranslated variant: exact zero collinearity test, no visibility or direction handling, and
   * the sweep always runs counterclockwise from p1 to p3, with p2 only fixing the circle; the
   * flags stay false.
   */
  public ArcExt2D(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3) {

    double coefMain = (p2.getY() - p1.getY()) * (p2.getX() - p3.getX())
      - (p2.getY() - p3.getY()) * (p2.getX() - p1.getX());
    // check for 3 points on one line case
    if (coefMain != 0) {
      
      double coef00 = p2.getX() * p2.getX() + p2.getY() * p2.getY();
      double coef12 = coef00 - (p1.getX() * p1.getX() + p1.getY() * p1.getY());
      double coef22 = coef00 - (p3.getX() * p3.getX() + p3.getY() * p3.getY());

      double xCenter = ((p2.getY() - p1.getY()) * coef22 - (p2.getY() - p3.getY()) * coef12)
          / (2 * coefMain);
      double yCenter = ((p2.getX() - p1.getX()) * coef22 - (p2.getX() - p3.getX()) * coef12)
          / (-2 * coefMain);
      double radius = Math.sqrt(Math.pow(p1.getY() - yCenter, 2)
          + Math.pow(p1.getX() - xCenter, 2));

      setArcByCenter(xCenter, yCenter, radius, 0, 0, Arc2D.OPEN);
      setAngles(p1, p3);

    }
  }
}
