/*
 * Planar vector maths for 2D drawing: a mutable two-component vector whose setTo… methods change
 * it in place and whose get… methods return new objects, plus static routines for segment, circle
 * and cubic-curve intersections, polyline corner trimming and offsetting, and Area outlines around
 * Java2D shapes. The arc routines replace a cubic Bezier by the circle through its start, its end
 * and its point at parameter 0.5 (getArcCenter via findTangentPointOnCurve and findCircleCenter),
 * and most of them treat a curve without such a circle as its straight chord. curveIntersect and
 * getCurveLineIntersect instead solve the exact cubic with getCubicRoots. Candidates are filtered
 * by segment parameters in [0,1] and by getRotationType side tests; in most methods with an
 * isVirtual parameter, true inverts that filter so only the failing points are returned. The Shape
 * routines flatten paths with FLATNESS and union per-segment pieces from getBuffer, getBox and
 * getZone into one Area.
 */
package gim.graph;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Instances are plain mutable pairs: the public fields may be written directly, every setTo…
 * method overwrites this vector, and every get… method leaves it unchanged and returns a new one.
 */
public class VectorExt2D {

    /**
     * Codes returned by getAngleType from the sign of a dot product: positive means ACUTE,
     * negative OBTUSE and exactly zero PERPENDICULAR.
     */
    public static final class Angle {

        public static final int PERPENDICULAR = 0;
        public static final int ACUTE         = 1;
        public static final int OBTUSE        = 2;
    }

    /**
     * Codes returned by getRotationType from the sign of the 2D cross product: positive LEFT,
     * negative RIGHT, zero COLINEAR; with the y axis pointing up, LEFT is a counterclockwise turn.
     */
    public static final class Rotation {

        public static final int COLINEAR = 0;
        public static final int LEFT     = 1;
        public static final int RIGHT    = 2;
    }

    /**
     * Components of the vector; the no-argument constructor leaves both NaN until setValue is
     * called, and a NaN vector reports isZeroLength() false and a NaN length.
     */
    public double vx;
    public double vy;

    /**
     * Flatness passed to Shape.getPathIterator by getBufferArea and getZoneArea: the largest
     * distance the line pieces replacing curves may stray from the curve, in the shape's units;
     * smaller values give more pieces and more Area unions.
     */
    static final float FLATNESS = 0.1f;

    /**
     * Creates an unset vector with NaN components, meant to be filled later with setValue as
     * shiftLine does.
     */
    public VectorExt2D() {
        vx = Double.NaN;
        vy = Double.NaN;
    }

    public void setValue(double vx, double vy) {
        this.vx = vx;
        this.vy = vy;
    }

    /**
     * Stores the displacement from ptFrom to ptTo; e.g. (1,2) to (4,6) gives (3,4).
     */
    public void setValue(Point2D.Double ptFrom, Point2D.Double ptTo) {
        vx = ptTo.x - ptFrom.x;
        vy = ptTo.y - ptFrom.y;
    }

    public VectorExt2D(double vx, double vy) {
        this.vx = vx;
        this.vy = vy;
    }

    /**
     * Copies the two components, so later changes to vIn do not reach this vector.
     */
    public VectorExt2D(VectorExt2D vIn) {
        this.vx = vIn.vx;
        this.vy = vIn.vy;
    }

    public VectorExt2D(Point2D.Double ptFrom, Point2D.Double ptTo) {
        vx = ptTo.x - ptFrom.x;
        vy = ptTo.y - ptFrom.y;
    }

    public VectorExt2D(double ptFromX, double ptFromY, double ptToX, double ptToY) {
        vx = ptToX - ptFromX;
        vy = ptToY - ptFromY;
    }

    /**
     * Exact comparison with zero: a tiny vector such as (1e-300, 0) is not zero length, and
     * setToNormalized would still scale it.
     */
    public boolean isZeroLength() {
        return vx == 0 && vy == 0;
    }

    /**
     * Euclidean norm; (3,4) gives 5.
     */
    public double getLength() {
        return Math.sqrt(vx * vx + vy * vy);
    }

    /**
     * Distance between two points without allocating a vector; (0,0) to (3,4) is 5.
     */
    public static double getDistance(double ptFromX, double ptFromY, double ptToX, double ptToY) {
        double dx = ptToX - ptFromX;
        double dy = ptToY - ptFromY;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double getDistance(Point2D.Double ptFrom, Point2D.Double ptTo) {
        double dx = ptTo.x - ptFrom.x;
        double dy = ptTo.y - ptFrom.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Nearest point of segment ptFrom–ptTo to (ptX, ptY): the projection parameter n is clamped,
     * so n < 0 gives ptFrom and n > 1 gives ptTo. Returns null for a zero-length segment. Example:
     * segment (0,0)–(10,0) and point (4,3) give n = 40/100 = 0.4 and (4,0); point (−2,5) gives n =
     * −0.2 and (0,0).
     */
    public static Point2D.Double getClosestPoint(double ptFromX, double ptFromY, double ptToX, double ptToY, double ptX, double ptY) {
        Point2D.Double closestPoint = null;
        double vx = ptToX - ptFromX;
        double vy = ptToY - ptFromY;
        if (vx != 0 || vy != 0) {
            // n is the dot product of (point − ptFrom) with the segment direction divided by its
            // squared length, i.e. the perpendicular foot as a fraction of the segment; the guard
            // above keeps the divisor nonzero.
            double n = ((ptX - ptFromX) * vx + (ptY - ptFromY) * vy) / (vx * vx + vy * vy);
            if (n < 0) {
                closestPoint = new Point2D.Double(ptFromX, ptFromY);
            } else if (n > 1) {
                closestPoint = new Point2D.Double(ptToX, ptToY);
            } else {
                closestPoint = new Point2D.Double(ptFromX + n * vx, ptFromY + n * vy);
            }
        }
        return closestPoint;
    }

    /**
     * Returns a pair: [0] is the perpendicular foot on the infinite line through ptFrom and ptTo,
     * even outside the segment; [1] is the end the foot lies beyond (ptFrom when n < 0, ptTo when
     * n > 1) or null when the foot is on the segment. The whole result is null for a zero-length
     * segment. Example: segment (0,0)–(10,0), point (12,3) gives n = 1.2 and [(12,0), (10,0)].
     */
    public static Point2D.Double[] getPerpProjection(double ptFromX, double ptFromY, double ptToX, double ptToY, double ptX, double ptY) {
        Point2D.Double[] perpProjection = null;
        double vx = ptToX - ptFromX;
        double vy = ptToY - ptFromY;
        if (vx != 0 || vy != 0) {
            double n = ((ptX - ptFromX) * vx + (ptY - ptFromY) * vy) / (vx * vx + vy * vy);
            perpProjection = new Point2D.Double[]{//
                        new Point2D.Double(ptFromX + n * vx, ptFromY + n * vy),//
                        n < 0 ? //
                                new Point2D.Double(ptFromX, ptFromY) : n > 1 ? //
                                        new Point2D.Double(ptToX, ptToY) : null//
                    };
        }
        return perpProjection;
    }

    /**
     * Centre of the circle through the curve's start, its end and the point
     * findTangentPointOnCurve derives from the four points (the cubic at parameter 0.5). Null when
     * those three points are collinear within findCircleCenter's tolerance, which callers treat as
     * a straight curve. Example: from (0,0), controls (0,2) and (2,2), to (2,0) give the mid point
     * (1, 1.5) and centre (1, 5/12).
     */
    public static Point2D.Double getArcCenter(Point2D.Double arcFrom, Point2D.Double arcTo, Point2D.Double arcCtrl1, Point2D.Double arcCtrl2) {
        Point2D.Double ptCenter = null;
        Point2D.Double[] tangentPoints = findTangentPointOnCurve(new Point2D.Double[]{arcFrom, arcCtrl1, arcCtrl2, arcTo}, 4);
        if (tangentPoints != null && tangentPoints.length > 0) {
            // The first candidate that yields a centre wins; with four input points
            // findTangentPointOnCurve returns a single point, so one attempt is made.
            for (int i = 0; i < tangentPoints.length && ptCenter == null; i++) {
                ptCenter = findCircleCenter(arcFrom, tangentPoints[i], arcTo);
            }
        }
        return ptCenter;
    }

    /**
     * Circle–line intersection through the perpendicular foot from the arc centre onto the
     * infinite line lineFrom–lineTo: when the radius (centre to arcFrom) is at least the foot
     * distance p, both points lie half a chord, sqrt(r² − p²), either side of the foot. Neither
     * the segment ends nor the arc's extent restrict the result; null comes back for a straight
     * curve, a zero-length line or a line missing the circle.
     */
    public static Point2D.Double[] getArcLineIntersectOld(Point2D.Double arcFrom, Point2D.Double arcTo, Point2D.Double arcCtrl1, Point2D.Double arcCtrl2, Point2D.Double lineFrom, Point2D.Double lineTo, boolean isVirtual) {

        Point2D.Double[] intersect = null;

        Point2D.Double ptCenter = getArcCenter(arcFrom, arcTo, arcCtrl1, arcCtrl2);

        if (ptCenter != null) {

            Point2D.Double[] perpProjection = getPerpProjection(lineFrom.x, lineFrom.y, lineTo.x, lineTo.y, ptCenter.x, ptCenter.y);
            if (perpProjection != null && perpProjection.length > 0) {

                Point2D.Double ptPerp = perpProjection[0];
                double radius = getDistance(ptCenter, arcFrom);
                double perp = getDistance(ptCenter, ptPerp);

                if (radius >= perp) {

                    double distance = Math.sqrt(radius * radius - perp * perp);

                    // Unit direction from lineTo towards lineFrom; its orientation only decides
                    // which point comes first. Example: centre (0,0), radius 1, line y = 0.6 gives
                    // foot (0,0.6), half chord 0.8 and points at x = ±0.8.
                    VectorExt2D v = new VectorExt2D(lineTo, lineFrom);
                    v.setToNormalized();
                    intersect = new Point2D.Double[]{//
                        new Point2D.Double(ptPerp.x + distance * v.vx, ptPerp.y + distance * v.vy), //
                        new Point2D.Double(ptPerp.x - distance * v.vx, ptPerp.y - distance * v.vy)//
                    };
                }
            }
        }

        return intersect;
    }

    /**
     * Real roots of t3·x³ + t2·x² + t1·x + t0 = 0 lying in [0,1], by the closed-form cubic
     * solution after dividing by t3 to get x³ + a·x² + b·x + c. Returns null when no root is in
     * range, otherwise the kept roots in the order R1, R2, R3. Example: x³ − 0.125 (t0 = −0.125,
     * t3 = 1) gives q = 0, r = 0.0625, d ≈ 0.0039, s = 0.5, t = 0, so the single root 0.5.
     */
    private static double[] getCubicRoots(double t0, double t1, double t2, double t3) {

        double[] roots = null;
        // A zero leading coefficient is replaced by 1, so the routine then solves x³ + t2·x² +
        // t1·x + t0 with the lower coefficients unchanged rather than dividing by zero.
        if (t3 == 0) {
            t3 = 1;
        }

        double a = t2 / t3;
        double b = t1 / t3;
        double c = t0 / t3;

        double aa = a * a;
        // Depressed-cubic quantities: q and r come from substituting x = y − a/3, d = q³ + r² is
        // the discriminant, and a3 = −a/3 shifts roots of y back to x; d > 0 means one real root,
        // d = 0 repeated real roots, d < 0 three distinct real roots.
        double q = (3 * b - aa) / 9;
        double r = (9 * a * b - 27 * c - 2 * aa * a) / 54;
        double qqq = q * q * q;
        double d = qqq + r * r;
        double a3 = -a / 3;

        if (d >= 0) {
            double a13 = 1 / 3.0;
            double dSqrt = Math.sqrt(d);
            double rPdSqrt = r + dSqrt;
            double rMdSqrt = r - dSqrt;
            // Math.pow returns NaN for a negative base with exponent 1/3, so the cube root is
            // taken of the magnitude and the sign restored; −8 gives −2.
            double s = (rPdSqrt < 0 ? -1 : 1) * Math.pow(Math.abs(rPdSqrt), a13);
            double t = (rMdSqrt < 0 ? -1 : 1) * Math.pow(Math.abs(rMdSqrt), a13);
            double sPt = s + t;
            double R1 = a3 + sPt;
            boolean isR1 = 0 <= R1 && R1 <= 1;

            // √3·(s − t)/2 is the imaginary part of the other two roots; while it is nonzero they
            // are complex and only R1 can be returned. Only when s equals t exactly are they real
            // and equal, giving the double root R2.
            if (Math.abs(Math.sqrt(3.0) * (s - t) / 2.0) != 0) {
                if (isR1) {
                    roots = new double[]{R1};
                }
            } else {
                double R2 = a3 - sPt / 2.0;
                boolean isR2 = 0 <= R2 && R2 <= 1;
                int size = (isR1 ? 1 : 0) + (isR2 ? 1 : 0);

                if (size > 0) {
                    roots = new double[size];
                    if (isR2) {
                        // Filling from the end with --size keeps R1 before R2 whichever of them is
                        // in range.
                        roots[--size] = R2;
                    }
                    if (isR1) {
                        roots[--size] = R1;
                    }
                }
            }
        } else {
            // Three real roots in trigonometric form, each a3 + 2√(−q)·cos((θ + 2πk)/3) with cos θ
            // = r / √(−q³); d < 0 forces q < 0, so both square roots are real.
            double P2MqSqrt = 2.0 * Math.sqrt(-q);
            double th = Math.acos(r / Math.sqrt(-qqq));
            double R1 = a3 + P2MqSqrt * Math.cos(th / 3.0);
            double R2 = a3 + P2MqSqrt * Math.cos((th + 2.0 * Math.PI) / 3.0);
            double R3 = a3 + P2MqSqrt * Math.cos((th + 4.0 * Math.PI) / 3.0);

            boolean isR1 = 0 <= R1 && R1 <= 1;
            boolean isR2 = 0 <= R2 && R2 <= 1;
            boolean isR3 = 0 <= R3 && R3 <= 1;
            int size = (isR1 ? 1 : 0) + (isR2 ? 1 : 0) + (isR3 ? 1 : 0);

            if (size > 0) {
                roots = new double[size];
                // As above, filling from the end keeps the surviving roots in the order R1, R2,
                // R3.
                if (isR3) {
                    roots[--size] = R3;
                }
                if (isR2) {
                    roots[--size] = R2;
                }
                if (isR1) {
                    roots[--size] = R1;
                }
            }
        }

        return roots;
    }

    /**
     * Tests whether the cubic Bezier curveFrom–curveCtrl1–curveCtrl2–curveTo crosses the segment
     * lineFrom–lineTo: some curve parameter u in [0,1] must put the curve point on the line, and
     * that point's line parameter n must also be in [0,1]. Returns false for a zero-length line.
     * The exact cubic is used here, not a circle.
     */
    public static boolean curveIntersect(Point2D.Double curveFrom, Point2D.Double curveTo, Point2D.Double curveCtrl1, Point2D.Double curveCtrl2, Point2D.Double lineFrom, Point2D.Double lineTo) {

        boolean intersects = false;

        double dxLine = lineTo.x - lineFrom.x;
        double dyLine = lineTo.y - lineFrom.y;
        boolean isDx = dxLine != 0;
        boolean isDy = dyLine != 0;

        if (isDx || isDy) {

            double c3;
            double c2;
            double c1;
            double c0;

            double t3;
            double t2;
            double t1;
            double t0;

            double ri1;
            double ri2;
            double ni;

            // The curve in power form is B(u) = curveFrom + 3u·v12 + 3u²·(v23 − v12) + u³·(v14 −
            // 3·v23); these three difference vectors supply every coefficient below.
            VectorExt2D v12 = new VectorExt2D(curveFrom, curveCtrl1);
            VectorExt2D v23 = new VectorExt2D(curveCtrl1, curveCtrl2);
            VectorExt2D v14 = new VectorExt2D(curveFrom, curveTo);

            // c3..c0 express the line parameter n(u) = (B(u) − lineFrom)/extent along one axis, x
            // when the line has an x extent, else y. Example: line (0,0)–(10,0) gives n(u) =
            // Bx(u)/10.
            if (isDx) {

                c3 = (v14.vx - 3 * v23.vx) / dxLine;
                c2 = 3 * (v23.vx - v12.vx) / dxLine;
                c1 = 3 * v12.vx / dxLine;
                c0 = (curveFrom.x - lineFrom.x) / dxLine;

            } else {
                c3 = (v14.vy - 3 * v23.vy) / dyLine;
                c2 = 3 * (v23.vy - v12.vy) / dyLine;
                c1 = 3 * v12.vy / dyLine;
                c0 = (curveFrom.y - lineFrom.y) / dyLine;
            }

            // t3..t0 form the cubic whose roots put B(u) on the line: with both extents nonzero it
            // is n_x(u) − n_y(u), i.e. both axes give the same line parameter; for a horizontal
            // line it is By(u) − lineFrom.y, for a vertical one Bx(u) − lineFrom.x.
            if (isDx && isDy) {

                t3 = c3 - (v14.vy - 3 * v23.vy) / dyLine;
                t2 = c2 - 3 * (v23.vy - v12.vy) / dyLine;
                t1 = c1 - 3 * v12.vy / dyLine;
                t0 = c0 - (curveFrom.y - lineFrom.y) / dyLine;

            } else {

                if (isDx) {
                    t3 = v14.vy - 3 * v23.vy;
                    t2 = 3 * (v23.vy - v12.vy);
                    t1 = 3 * v12.vy;
                    t0 = curveFrom.y - lineFrom.y;
                } else {
                    t3 = v14.vx - 3 * v23.vx;
                    t2 = 3 * (v23.vx - v12.vx);
                    t1 = 3 * v12.vx;
                    t0 = curveFrom.x - lineFrom.x;
                }
            }

            // getCubicRoots already drops roots outside [0,1], so every u here lies on the curve
            // itself; null means the curve never reaches the line.
            double[] roots = getCubicRoots(t0, t1, t2, t3);

            if (roots != null) {

                for (int i = 0; i < roots.length && !intersects; i++) {

                    ri1 = roots[i];
                    ri2 = ri1 * ri1;
                    // n from the c cubic at the root is the position along the line; the loop
                    // stops at the first root with n in [0,1].
                    ni = (ri2 * ri1 * c3) + (ri2 * c2) + (ri1 * c1) + c0;
                    intersects = (0 <= ni) && (ni <= 1);
                }
            }
        }

        return intersects;
    }

    /**
     * Points where the cubic Bezier meets the line through lineFrom and lineTo, set up exactly as
     * in curveIntersect. A curve root is kept when isVirtual XOR (its line parameter n is in
     * [0,1]): false keeps crossings on the segment, true only those on the line's extension.
     * Points are placed at lineFrom + n·(dx, dy); null when nothing is kept or the line has zero
     * length.
     */
    public static Point2D.Double[] getCurveLineIntersect(Point2D.Double curveFrom, Point2D.Double curveTo, Point2D.Double curveCtrl1, Point2D.Double curveCtrl2, Point2D.Double lineFrom, Point2D.Double lineTo, boolean isVirtual) {

        Point2D.Double[] intersect = null;

        double dxLine = lineTo.x - lineFrom.x;
        double dyLine = lineTo.y - lineFrom.y;
        boolean isDx = dxLine != 0;
        boolean isDy = dyLine != 0;

        if (isDx || isDy) {

            double c3, c2, c1, c0;
            double t3, t2, t1, t0;
            double ri1, ri2, ni;

            VectorExt2D v12 = new VectorExt2D(curveFrom, curveCtrl1);
            VectorExt2D v23 = new VectorExt2D(curveCtrl1, curveCtrl2);
            VectorExt2D v14 = new VectorExt2D(curveFrom, curveTo);

            if (isDx) {

                c3 = (v14.vx - 3 * v23.vx) / dxLine;
                c2 = 3 * (v23.vx - v12.vx) / dxLine;
                c1 = 3 * v12.vx / dxLine;
                c0 = (curveFrom.x - lineFrom.x) / dxLine;

            } else {
                c3 = (v14.vy - 3 * v23.vy) / dyLine;
                c2 = 3 * (v23.vy - v12.vy) / dyLine;
                c1 = 3 * v12.vy / dyLine;
                c0 = (curveFrom.y - lineFrom.y) / dyLine;
            }

            if (isDx && isDy) {

                t3 = c3 - (v14.vy - 3 * v23.vy) / dyLine;
                t2 = c2 - 3 * (v23.vy - v12.vy) / dyLine;
                t1 = c1 - 3 * v12.vy / dyLine;
                t0 = c0 - (curveFrom.y - lineFrom.y) / dyLine;

            } else {

                if (isDx) {
                    t3 = v14.vy - 3 * v23.vy;
                    t2 = 3 * (v23.vy - v12.vy);
                    t1 = 3 * v12.vy;
                    t0 = curveFrom.y - lineFrom.y;
                } else {
                    t3 = v14.vx - 3 * v23.vx;
                    t2 = 3 * (v23.vx - v12.vx);
                    t1 = 3 * v12.vx;
                    t0 = curveFrom.x - lineFrom.x;
                }
            }

            double[] roots = getCubicRoots(t0, t1, t2, t3);

            if (roots != null) {

                // A cubic has at most three roots, so three slots suffice; only the first size
                // entries are filled.
                double[] n = new double[]{Double.NaN, Double.NaN, Double.NaN};
                int size = 0;

                for (int i = 0; i < roots.length; i++) {
                    ri1 = roots[i];
                    ri2 = ri1 * ri1;
                    ni = (ri2 * ri1 * c3) + (ri2 * c2) + (ri1 * c1) + c0;
                    if (isVirtual ^ ((0 <= ni) && (ni <= 1))) {
                        n[size++] = ni;
                    }
                }

                if (size > 0) {
                    intersect = new Point2D.Double[size];
                    for (int i = 0; i < intersect.length; i++) {
                        ni = n[i];
                        intersect[i] = new Point2D.Double(lineFrom.x + ni * dxLine, lineFrom.y + ni * dyLine);
                    }
                }
            }
        }

        return intersect;
    }

    /**
     * Intersects the segment with the circle that getArcCenter puts through the curve. Points come
     * from a quadratic in the line parameter n; each is kept when isVirtual XOR (n in [0,1] and
     * the point on the same side of chord arcFrom–arcTo as the curve's mid point). Null when the
     * line misses the circle or has zero length, otherwise a possibly empty array; a straight
     * curve gives a one-element array from getIntersection whose element may be null.
     */
    public static Point2D.Double[] getArcLineIntersect(Point2D.Double arcFrom, Point2D.Double arcTo, Point2D.Double arcCtrl1, Point2D.Double arcCtrl2, Point2D.Double lineFrom, Point2D.Double lineTo, boolean isVirtual) {

        Point2D.Double[] intersect = null;

        Point2D.Double ptCenter = getArcCenter(arcFrom, arcTo, arcCtrl1, arcCtrl2);

        if (ptCenter != null) {

            double radius = getDistance(ptCenter, arcFrom);

            VectorExt2D v = new VectorExt2D(lineFrom, lineTo);
            VectorExt2D z = new VectorExt2D(ptCenter, lineFrom);

            // Substituting lineFrom + n·v into |P − centre|² = r² gives a·n² + 2b·n + (|z|² − r²)
            // = 0 with z = lineFrom − centre, so n = (−b ± √delta)/a. Example: centre (0,0), r =
            // 1, line (−2,0)–(2,0): a = 16, b = −8, delta = 16, n1 = 0.75 → (1,0), n2 = 0.25 →
            // (−1,0).
            double a = v.vx * v.vx + v.vy * v.vy;
            double b = v.vx * z.vx + v.vy * z.vy;

            double delta = (b * b) - a * ((z.vx * z.vx) + (z.vy * z.vy) - radius * radius);

            // delta < 0 means the line misses the circle; a == 0 means a zero-length line, for
            // which n is undefined.
            if (delta >= 0 && a != 0) {
                double sqrt = Math.sqrt(delta);
                double n1 = (sqrt - b) / a;
                double n2 = -(sqrt + b) / a;

                // The curve's mid point fixes which side of the chord the arc occupies;
                // getRotationType(arcFrom, p, arcTo) classifies any point p by side, so circle
                // points on the other side, off the arc, are rejected.
                Point2D.Double arcTangent
                        = findTangentPointOnCurve(new Point2D.Double[]{arcFrom, arcCtrl1, arcCtrl2, arcTo}, 4)[0];
                int arcRotType = getRotationType(arcFrom, arcTangent, arcTo);
                Point2D.Double ptResult1 = new Point2D.Double(lineFrom.x + n1 * v.vx, lineFrom.y + n1 * v.vy);
                Point2D.Double ptResult2 = new Point2D.Double(lineFrom.x + n2 * v.vx, lineFrom.y + n2 * v.vy);

                boolean isN1 = isVirtual ^ (0 <= n1 && n1 <= 1 && (arcRotType == getRotationType(arcFrom, ptResult1, arcTo)));
                boolean isN2 = isVirtual ^ (0 <= n2 && n2 <= 1 && (arcRotType == getRotationType(arcFrom, ptResult2, arcTo)));

                // Sized to the kept points, so the array can be empty but holds no nulls.
                intersect = new Point2D.Double[(isN1 ? 1 : 0) + (isN2 ? 1 : 0)];

                int idx = 0;
                if (isN1) {
                    intersect[idx] = ptResult1;
                    idx++;
                }
                if (isN2) {
                    intersect[idx] = ptResult2;
                }
            }
        } else {
            // No circle through the three curve points: the curve is treated as its chord
            // arcFrom–arcTo and intersected as a straight segment.
            intersect = new Point2D.Double[]{getIntersection(arcFrom, arcTo, lineFrom, lineTo, isVirtual)};
        }

        return intersect;
    }

    /**
     * Intersects two arcs, each replaced by its getArcCenter circle: the points sit at angle α
     * either side of the centre line as seen from arc1's centre, with cos α from the law of
     * cosines. A point is kept when isVirtual XOR (it is on the mid-point side of both chords).
     * Null when the circles do not meet; one straight curve hands its chord to getArcLineIntersect
     * with the other arc, two straight curves go to getIntersection.
     */
    public static Point2D.Double[] getArcsIntersect(Point2D.Double arc1From, Point2D.Double arc1To, Point2D.Double arc1Ctrl1, Point2D.Double arc1Ctrl2, Point2D.Double arc2From, Point2D.Double arc2To, Point2D.Double arc2Ctrl1, Point2D.Double arc2Ctrl2, boolean isVirtual) {

        Point2D.Double[] intersect = null;

        Point2D.Double arc1Center = getArcCenter(arc1From, arc1To, arc1Ctrl1, arc1Ctrl2);
        Point2D.Double arc2Center = getArcCenter(arc2From, arc2To, arc2Ctrl1, arc2Ctrl2);

        if (arc1Center != null && arc2Center != null) {
            double distance = getDistance(arc1Center, arc2Center);
            double arc1Radius = getDistance(arc1From, arc1Center);
            double arc2Radius = getDistance(arc2From, arc2Center);

            // Circles meet only when the centre distance lies between the difference and the sum
            // of the radii; touching circles give two equal points.
            if (distance >= Math.abs(arc1Radius - arc2Radius) && distance <= arc1Radius + arc2Radius) {

                // Example: centres (0,0) and (1,0), both radii 1: cos = (1 + 1 − 1)/2 = 0.5, sin ≈
                // 0.866, v = (1,0), giving (0.5, 0.866) and (0.5, −0.866).
                double cos = (distance * distance + arc1Radius * arc1Radius - arc2Radius * arc2Radius) / (2 * distance * arc1Radius);
                double sin = Math.sqrt(1 - cos * cos);

                // v is the centre-to-centre direction scaled to arc1's radius; the two points
                // below rotate it by +α and −α about arc1's centre.
                double vx = (arc2Center.x - arc1Center.x) * (arc1Radius / distance);
                double vy = (arc2Center.y - arc1Center.y) * (arc1Radius / distance);

                Point2D.Double ptResult1 = new Point2D.Double(vx * cos - vy * sin + arc1Center.x, vx * sin + vy * cos + arc1Center.y);
                Point2D.Double ptResult2 = new Point2D.Double(vx * cos + vy * sin + arc1Center.x, vy * cos - vx * sin + arc1Center.y);

                Point2D.Double arc1Tangent = findTangentPointOnCurve(new Point2D.Double[]{arc1From, arc1Ctrl1, arc1Ctrl2, arc1To}, 4)[0];
                Point2D.Double arc2Tangent = findTangentPointOnCurve(new Point2D.Double[]{arc2From, arc2Ctrl1, arc2Ctrl2, arc2To}, 4)[0];
                int arc1RotType = getRotationType(arc1From, arc1Tangent, arc1To);
                int arc2RotType = getRotationType(arc2From, arc2Tangent, arc2To);

                // A candidate must be on the mid-point side of both chords, i.e. on both arcs
                // rather than only on both circles.
                boolean isResult1Real = arc1RotType == getRotationType(arc1From, ptResult1, arc1To) //
                        && arc2RotType == getRotationType(arc2From, ptResult1, arc2To);
                boolean isResult2Real = arc1RotType == getRotationType(arc1From, ptResult2, arc1To) //
                        && arc2RotType == getRotationType(arc2From, ptResult2, arc2To);

                boolean isN1 = isVirtual ^ isResult1Real;
                boolean isN2 = isVirtual ^ isResult2Real;

                intersect = new Point2D.Double[(isN1 ? 1 : 0) + (isN2 ? 1 : 0)];

                int idx = 0;
                if (isN1) {
                    intersect[idx] = ptResult1;
                    idx++;
                }
                if (isN2) {
                    intersect[idx] = ptResult2;
                }
            }
        } else if (arc1Center != null) {
            intersect = getArcLineIntersect(arc1From, arc1To, arc1Ctrl1, arc1Ctrl2, arc2From, arc2To, isVirtual);
        } else if (arc2Center != null) {
            intersect = getArcLineIntersect(arc2From, arc2To, arc2Ctrl1, arc2Ctrl2, arc1From, arc1To, isVirtual);
        } else {
            intersect = new Point2D.Double[]{getIntersection(arc1From, arc1To, arc2From, arc2To, isVirtual)};
        }

        return intersect;
    }

    /**
     * Scales to unit length in place and returns true; a zero vector is left unchanged and false
     * is returned, so a following setToScaled keeps it zero. Example: (3,4) becomes (0.6,0.8).
     */
    public boolean setToNormalized() {
        double v = Math.sqrt(vx * vx + vy * vy);
        boolean isNonZeroLength = v != 0;
        if (isNonZeroLength) {
            vx /= v;
            vy /= v;
        }
        return isNonZeroLength;
    }

    /**
     * Copying variant: a new unit vector, or null for (0,0), which callers must check before use.
     */
    public static VectorExt2D getNormalized(double vx, double vy) {
        VectorExt2D normalized = null;
        double v = Math.sqrt(vx * vx + vy * vy);
        if (v != 0) {
            normalized = new VectorExt2D(vx / v, vy / v);
        }
        return normalized;
    }

    public VectorExt2D getNormalized() {
        return getNormalized(vx, vy);
    }

    public void setToScaled(double scale) {
        vx *= scale;
        vy *= scale;
    }

    public VectorExt2D getScaled(double scale) {
        return new VectorExt2D(vx * scale, vy * scale);
    }

    /**
     * Rotates by +90°, (x, y) → (−y, x): (1,0) becomes (0,1), the left side when y points up. vx
     * is saved because it is overwritten first.
     */
    public void setToPerpendicular() {
        double vxSaved = vx;
        vx = -vy;
        vy = vxSaved;
    }

    public VectorExt2D getPerpendicular() {
        return new VectorExt2D(-vy, vx);
    }

    /**
     * Rotates by −90°, (x, y) → (y, −x): (1,0) becomes (0,−1), the side opposite to
     * setToPerpendicular.
     */
    public void setToAntiperpendicular() {
        double vxSaved = -vx;
        vx = vy;
        vy = vxSaved;
    }

    public VectorExt2D getAntiperpendicular() {
        return new VectorExt2D(vy, -vx);
    }

    /**
     * Reverses the vector, (x, y) → (−x, −y), the same effect as negate.
     */
    public void setToAntipotent() {
        vx = -vx;
        vy = -vy;
    }

    public VectorExt2D getAntipotent() {
        return new VectorExt2D(-vx, -vy);
    }

    /**
     * Translates the given point in place by this vector; getMovedPoint below leaves its argument
     * untouched and returns a new point.
     */
    public void movePoint(Point2D.Double point) {
        point.setLocation(point.x + vx, point.y + vy);
    }

    public Point2D.Double getMovedPoint(Point2D.Double point) {
        return new Point2D.Double(point.x + vx, point.y + vy);
    }

    /**
     * Dot product, whose sign getAngleType classifies; (1,0)·(1,1) = 1.
     */
    public static double scalarProduct(VectorExt2D v, VectorExt2D w) {
        return v.vx * w.vx + v.vy * w.vy;
    }

    /**
     * z component of the cross product, v.x·w.y − v.y·w.x, positive when w turns left of v;
     * (1,0)×(0,1) = 1.
     */
    public static double vectorProduct(VectorExt2D v, VectorExt2D w) {
        return v.vx * w.vy - v.vy * w.vx;
    }

    /**
     * Maps the sign of a dot product to literals equal to ACUTE (1), OBTUSE (2) and PERPENDICULAR
     * (0); only an exact 0 counts as perpendicular, and NaN also falls through to 0.
     */
    public static int getAngleType(double scalarProduct) {
        int angleType;
        if (scalarProduct > 0) {
            angleType = 1;
        } else if (scalarProduct < 0) {
            angleType = 2;
        } else {
            angleType = 0;
        }
        return angleType;
    }

    /**
     * Maps the sign of a cross product to LEFT (1), RIGHT (2) and COLINEAR (0); NaN also yields
     * COLINEAR.
     */
    public static int getRotationType(double vectorProduct) {
        int rotationType;
        if (vectorProduct > 0) {
            rotationType = 1;
        } else if (vectorProduct < 0) {
            rotationType = 2;
        } else {
            rotationType = 0;
        }
        return rotationType;
    }

    public static int getAngleType(VectorExt2D v, VectorExt2D w) {
        return getAngleType(scalarProduct(v, w));
    }

    public static int getRotationType(VectorExt2D v, VectorExt2D w) {
        return getRotationType(vectorProduct(v, w));
    }

    /**
     * Instance forms classify this vector first, the argument second; (1,0).getRotationType((0,1))
     * is LEFT.
     */
    public int getAngleType(VectorExt2D v) {
        return getAngleType(scalarProduct(this, v));
    }

    public int getRotationType(VectorExt2D v) {
        return getRotationType(vectorProduct(this, v));
    }

    /**
     * Turn direction at pt2 when walking pt1 → pt2 → pt3, from the cross product of (pt2 − pt1)
     * and (pt3 − pt2). Example: (0,0), (1,0), (1,1) gives (1,0)×(0,1) = 1, LEFT. The arc routines
     * use it as a side-of-chord test with the tested point in the middle.
     */
    public static int getRotationType(Point2D.Double pt1, Point2D.Double pt2, Point2D.Double pt3) {
        return getRotationType(new VectorExt2D(pt2.x - pt1.x, pt2.y - pt1.y), new VectorExt2D(pt3.x - pt2.x, pt3.y - pt2.y));
    }

    /**
     * Angle from v to w in degrees within [0, 360): acos of the normalised dot product gives
     * 0..180, and a left turn (positive cross product) is mirrored to 360 minus that. NaN when
     * either vector has zero length. Example: v = (1,0), w = (0,1): acos 0 = 90°, LEFT, so 270;
     * with w = (0,−1) the result is 90.
     */
    public static double getAngle(VectorExt2D v, VectorExt2D w) {
        double angle = Double.NaN;
        double vL = v.getLength();
        if (vL != 0) {
            double wL = w.getLength();
            if (wL != 0) {
                angle = Math.acos(scalarProduct(v, w) / (vL * wL));
                if (getRotationType(v, w) == Rotation.LEFT) {
                    angle = 2 * Math.PI - angle;
                }
                angle /= Math.PI;
                angle *= 180;
            }
        }
        return angle;
    }

    /**
     * Angle at vertex pt2 between the rays towards pt1 and pt3, measured by getAngle(v, w).
     */
    public static double getAngle(Point2D.Double pt1, Point2D.Double pt2, Point2D.Double pt3) {
        return getAngle(new VectorExt2D(pt1.x - pt2.x, pt1.y - pt2.y), new VectorExt2D(pt3.x - pt2.x, pt3.y - pt2.y));
    }

    public double getAngle(VectorExt2D v) {
        return getAngle(this, v);
    }

    /**
     * Direction of v from the positive x axis, counterclockwise with y up, in radians within [0,
     * 2π): atan of |vy/vx| gives the reference angle that the quadrant tests place, vertical
     * vectors avoid the division, and (0,0) gives 0. Example: (−1,1) gives π − π/4 = 3π/4; (1,−1)
     * gives 2π − π/4 = 7π/4.
     */
    public static double getAngleX(VectorExt2D v) {
        double angle;
        if (v.vx != 0) {
            angle = Math.atan(Math.abs(v.vy / v.vx));
            if (v.vx < 0) {
                if (v.vy >= 0) {
                    angle = Math.PI - angle;
                } else {
                    angle += Math.PI;
                }
            } else {
                if (v.vy < 0) {
                    angle = 2 * Math.PI - angle;
                }
            }
        } else {
            if (v.vy > 0) {
                angle = Math.PI / 2;
            } else if (v.vy < 0) {
                angle = 3 * Math.PI / 2;
            } else {
                angle = 0;
            }
        }
        return angle;
    }

    public static double getAngleX(Point2D.Double pt1, Point2D.Double pt2) {
        return getAngleX(new VectorExt2D(pt2.x - pt1.x, pt2.y - pt1.y));
    }

    public double getAngleX() {
        return getAngleX(this);
    }

    /**
     * Trims a polyline corner pt1 → pt2 → pt3: returns the points on the first and second legs at
     * distance h·tan(θ/2) from pt2, θ being the turning angle and h aboveHeight for a left turn or
     * belowHeight for a right one, i.e. where a circle of radius h fitted into the corner touches
     * both legs. Null for a straight or zero-length leg, a zero height, or a touch point beyond a
     * leg's end.
     */
    public static Point2D.Double[] adjustBlock(Point2D.Double pt1, Point2D.Double pt2, Point2D.Double pt3, double aboveHeight, double belowHeight) {
        Point2D.Double[] points = null;
        VectorExt2D v = new VectorExt2D(pt2.x - pt1.x, pt2.y - pt1.y);
        VectorExt2D w = new VectorExt2D(pt3.x - pt2.x, pt3.y - pt2.y);
        double vXw = vectorProduct(v, w);
        double distance = Double.NaN;
        // The offset is signed so that its ratio with the signed cross product vXw below stays
        // positive for both turn directions.
        if (getRotationType(vXw) == Rotation.LEFT) {
            distance = aboveHeight;
        } else if (getRotationType(vXw) == Rotation.RIGHT) {
            distance = -belowHeight;
        }
        if (!Double.isNaN(distance) && (distance != 0)) {
            double vOw = scalarProduct(v, w);
            double vL = v.getLength();
            double wL = w.getLength();
            if (vL != 0 && wL != 0) {
                // With d the signed offset, n = 1 − d(1 − cos θ)/(|v| sin θ) and t = d(1 − cos
                // θ)/(|w| sin θ), written with the dot and cross products. Example: (0,0), (10,0),
                // (10,10), aboveHeight 2: vXw = 100, vOw = 0, n = 0.8 and t = 0.2, giving (8,0)
                // and (10,2).
                double n = distance * (vOw - vL * wL) / (vL * vXw) + 1;
                double t = distance * (vL * wL - vOw) / (wL * vXw);
                if (0 <= n && n <= 1 && 0 <= t && t <= 1) {
                    points = new Point2D.Double[]{new Point2D.Double(pt1.x + n * v.vx, pt1.y + n * v.vy), new Point2D.Double(pt2.x + t * w.vx, pt2.y + t * w.vy)};
                }
            }
        }
        return points;
    }

    /**
     * Like getSegments, cuts each corner with adjustBlock, then moves every output segment by
     * shiftHeight along the antiperpendicular of its own leg, to the right of the walking
     * direction with y up. Needs at least two points; two give the single shifted leg. Example:
     * (0,0), (10,0), (10,10), heights 2, shift 1 gives [(0,−1),(8,−1)] and [(11,2),(11,10)].
     */
    public static java.util.List<Point2D.Double[]> shiftLine(Point2D.Double[] points, double aboveHeight, double belowHeigh, double shiftHeight) {
        java.util.List<Point2D.Double[]> segments = new ArrayList<Point2D.Double[]>();
        VectorExt2D vtMove = new VectorExt2D();
        Point2D.Double ptFrom = points[0];
        Point2D.Double ptMidl = points[1];
        // Offset of the first leg; the end of each loop pass replaces it with the next leg's
        // offset, so every segment added is moved by the leg it lies on.
        vtMove.setValue(ptMidl.x - ptFrom.x, ptMidl.y - ptFrom.y);
        vtMove.setToNormalized();
        vtMove.setToAntiperpendicular();
        vtMove.setToScaled(shiftHeight);

        Point2D.Double ptTill = ptMidl;
        for (int idx = 2; idx < points.length; idx++) {
            ptTill = points[idx];
            Point2D.Double[] ends = adjustBlock(ptFrom, ptMidl, ptTill, aboveHeight, belowHeigh);
            if (ends == null) {
                segments.add(new Point2D.Double[]{vtMove.getMovedPoint(ptFrom), vtMove.getMovedPoint(ptMidl)});
                ptFrom = ptMidl;
            } else {
                segments.add(new Point2D.Double[]{vtMove.getMovedPoint(ptFrom), vtMove.getMovedPoint(ends[0])});
                ptFrom = ends[1];
            }
            vtMove.setValue(ptTill.x - ptMidl.x, ptTill.y - ptMidl.y);
            vtMove.setToNormalized();
            vtMove.setToAntiperpendicular();
            vtMove.setToScaled(shiftHeight);
            ptMidl = ptTill;
        }
        // The last leg runs untrimmed to the final point.
        segments.add(new Point2D.Double[]{vtMove.getMovedPoint(ptFrom), vtMove.getMovedPoint(ptTill)});
        return segments;
    }

    /**
     * Splits a polyline into segments with corners cut by adjustBlock: where a corner can be
     * trimmed one segment stops at the first touch point and the next starts at the second,
     * leaving a gap around the vertex; otherwise the segments meet at the vertex. For two or more
     * points the list has points.length − 1 entries. Example: (0,0), (10,0), (10,10) with heights
     * 2 gives [(0,0),(8,0)] and [(10,2),(10,10)].
     */
    public static java.util.List<Point2D.Double[]> getSegments(Point2D.Double[] points, double aboveHeight, double belowHeight) {

        java.util.List<Point2D.Double[]> segments = null;
        segments = new ArrayList<Point2D.Double[]>();
        Point2D.Double ptFrom = points[0];
        Point2D.Double ptMidl = null;
        // Preset to the last point so that when the loop is skipped the single final segment still
        // ends there; one point gives one zero-length segment and an empty array throws
        // ArrayIndexOutOfBoundsException.
        Point2D.Double ptTill = points[points.length - 1];

        for (int idx = 1; idx < points.length - 1; idx++) {

            ptMidl = points[idx];
            ptTill = points[idx + 1];

            // ptFrom may already be the trimmed start of this leg, so the shortened leg is what
            // adjustBlock measures.
            Point2D.Double[] ends = adjustBlock(ptFrom, ptMidl, ptTill, aboveHeight, belowHeight);

            if (ends == null) {
                segments.add(new Point2D.Double[]{ptFrom, ptMidl});
                ptFrom = ptMidl;
            } else {
                segments.add(new Point2D.Double[]{ptFrom, ends[0]});
                ptFrom = ends[1];
            }
        }

        segments.add(new Point2D.Double[]{ptFrom, ptTill});
        return segments;
    }

    /**
     * Tests whether two segments cross, touching at an end included since parameters 0 and 1 are
     * accepted; parallel and collinear segments give false even when they overlap, because the
     * cross product is then exactly 0.
     */
    public static boolean intersect(
            Point2D.Double line1Pt1, Point2D.Double line1Pt2,
            Point2D.Double line2Pt1, Point2D.Double line2Pt2) {

        boolean intersects = false;

        double vx = line1Pt2.x - line1Pt1.x;
        double vy = line1Pt2.y - line1Pt1.y;
        double wx = line2Pt2.x - line2Pt1.x;
        double wy = line2Pt2.y - line2Pt1.y;
        double wXv = wx * vy - wy * vx;

        if (wXv != 0) {
            double ux = line2Pt1.x - line1Pt1.x;
            double uy = line2Pt1.y - line1Pt1.y;
            double wXu = wx * uy - wy * ux;

            double n = wXu / wXv;
            if (0 <= n && n <= 1) {

                double vXu = vx * uy - vy * ux;
                double t = vXu / wXv;
                intersects = (0 <= t) && (t <= 1);
            }
        }

        return intersects;
    }

    /**
     * Boolean form of getArcLineIntersect without isVirtual: true when either circle–line point
     * lies on the segment and on the arc's side of its chord, n2 being checked only when n1 fails;
     * a straight curve falls back to the segment test against its chord.
     */
    public static boolean intersect(Point2D.Double arcFrom, Point2D.Double arcTo, Point2D.Double arcCtrl1, Point2D.Double arcCtrl2, Point2D.Double lineFrom, Point2D.Double lineTo) {

        boolean intersects = false;

        Point2D.Double ptCenter = getArcCenter(arcFrom, arcTo, arcCtrl1, arcCtrl2);

        if (ptCenter != null) {
            double radius = getDistance(ptCenter, arcFrom);
            VectorExt2D v = new VectorExt2D(lineFrom, lineTo);
            VectorExt2D z = new VectorExt2D(ptCenter, lineFrom);
            double a = v.vx * v.vx + v.vy * v.vy;
            double b = v.vx * z.vx + v.vy * z.vy;
            double delta = (b * b) - a * ((z.vx * z.vx) + (z.vy * z.vy) - radius * radius);

            if (delta >= 0 && a != 0) {

                double sqrt = Math.sqrt(delta);
                double n1 = (sqrt - b) / a;
                double n2 = -(sqrt + b) / a;

                Point2D.Double[] arcTangents = findTangentPointOnCurve(new Point2D.Double[]{arcFrom, arcCtrl1, arcCtrl2, arcTo}, 4);
                if (arcTangents != null && arcTangents.length > 0) {

                    Point2D.Double arcTangent = arcTangents[0];
                    int arcRotType = getRotationType(arcFrom, arcTangent, arcTo);

                    boolean isResult1Real = (0 <= n1) && (n1 <= 1)
                            && (arcRotType == getRotationType(arcFrom, new Point2D.Double(lineFrom.x + n1 * v.vx, lineFrom.y + n1 * v.vy), arcTo));

                    if (isResult1Real) {
                        intersects = true;
                    } else {

                        boolean isResult2Real = (0 <= n2) && (n2 <= 1)
                                && (arcRotType == getRotationType(arcFrom, new Point2D.Double(lineFrom.x + n2 * v.vx, lineFrom.y + n2 * v.vy), arcTo));

                        if (isResult2Real) {
                            intersects = true;
                        }
                    }
                }
            }
        } else {
            intersects = intersect(arcFrom, arcTo, lineFrom, lineTo);
        }

        return intersects;
    }

    /**
     * Boolean form of getArcsIntersect without isVirtual: true when either circle–circle point
     * passes both chord-side tests; one straight curve leads to the arc–line test against its
     * chord, two straight curves to the segment–segment test.
     */
    public static boolean intersect(Point2D.Double arc1From, Point2D.Double arc1To, Point2D.Double arc1Ctrl1, Point2D.Double arc1Ctrl2, Point2D.Double arc2From, Point2D.Double arc2To, Point2D.Double arc2Ctrl1, Point2D.Double arc2Ctrl2) {

        boolean intersects = false;

        Point2D.Double arc1Center = getArcCenter(arc1From, arc1To, arc1Ctrl1, arc1Ctrl2);
        Point2D.Double arc2Center = getArcCenter(arc2From, arc2To, arc2Ctrl1, arc2Ctrl2);

        if (arc1Center != null && arc2Center != null) {
            double distance = getDistance(arc1Center, arc2Center);
            double arc1Radius = getDistance(arc1From, arc1Center);
            double arc2Radius = getDistance(arc2From, arc2Center);

            if (distance >= Math.abs(arc1Radius - arc2Radius) && distance <= arc1Radius + arc2Radius) {

                double cos = (distance * distance + arc1Radius * arc1Radius - arc2Radius * arc2Radius) / (2 * distance * arc1Radius);
                double sin = Math.sqrt(1 - cos * cos);

                double vx = (arc2Center.x - arc1Center.x) * (arc1Radius / distance);
                double vy = (arc2Center.y - arc1Center.y) * (arc1Radius / distance);

                Point2D.Double ptResult1 = new Point2D.Double(vx * cos - vy * sin + arc1Center.x, vx * sin + vy * cos + arc1Center.y);
                Point2D.Double ptResult2 = new Point2D.Double(vx * cos + vy * sin + arc1Center.x, vy * cos - vx * sin + arc1Center.y);

                Point2D.Double[] arc1Tangents = findTangentPointOnCurve(new Point2D.Double[]{arc1From, arc1Ctrl1, arc1Ctrl2, arc1To}, 4);
                Point2D.Double[] arc2Tangents = findTangentPointOnCurve(new Point2D.Double[]{arc2From, arc2Ctrl1, arc2Ctrl2, arc2To}, 4);
                int arc1RotType = getRotationType(arc1From, arc1Tangents[0], arc1To);
                int arc2RotType = getRotationType(arc2From, arc2Tangents[0], arc2To);

                boolean isResult1Real = arc1RotType == getRotationType(arc1From, ptResult1, arc1To) //
                        && arc2RotType == getRotationType(arc2From, ptResult1, arc2To);
                boolean isResult2Real = arc1RotType == getRotationType(arc1From, ptResult2, arc1To) //
                        && arc2RotType == getRotationType(arc2From, ptResult2, arc2To);

                intersects = (isResult1Real || isResult2Real);
            }
        } else if (arc1Center != null) {
            intersects = intersect(arc1From, arc1To, arc1Ctrl1, arc1Ctrl2, arc2From, arc2To);
        } else if (arc2Center != null) {
            intersects = intersect(arc2From, arc2To, arc2Ctrl1, arc2Ctrl2, arc1From, arc1To);
        } else {
            intersects = intersect(arc1From, arc1To, arc2From, arc2To);
        }

        return intersects;
    }

    public static Point2D.Double getIntersection(
            Point2D.Double line1Pt1, Point2D.Double line1Pt2,
            Point2D.Double line2Pt1, Point2D.Double line2Pt2,
            boolean isVirtual) {

        Point2D.Double ptResult = null;

        double vx = line1Pt2.x - line1Pt1.x;
        double vy = line1Pt2.y - line1Pt1.y;
        double wx = line2Pt2.x - line2Pt1.x;
        double wy = line2Pt2.y - line2Pt1.y;
        double wXv = wx * vy - wy * vx;

        // Absolute threshold on w×v = |v||w|·sin(angle): for unit-length segments it rejects
        // angles below about 0.06°, while long segments pass at much smaller angles.
        if (Math.abs(wXv) > 1E-3) {

            double ux = line2Pt1.x - line1Pt1.x;
            double uy = line2Pt1.y - line1Pt1.y;
            double wXu = wx * uy - wy * ux;

            double n = wXu / wXv;
            boolean isN = 0 <= n && n <= 1;

            // Without isVirtual an n outside [0,1] already rules the point out, so t is not
            // computed.
            if (isVirtual || isN) {

                double vXu = vx * uy - vy * ux;
                double t = vXu / wXv;
                boolean isT = (0 <= t) && (t <= 1);

                if (isVirtual ^ (isT && isN)) {
                    ptResult = new Point2D.Double(line2Pt1.x + t * wx, line2Pt1.y + t * wy);
                }
            }
        }

        return ptResult;
    }

    /**
     * Variant of getIntersection with a caller-chosen tolerance used twice, as the minimum |w×v|
     * and as slack on both parameters. Example: precision 0.01 accepts n and t in [−0.01, 1.01],
     * so a crossing just past a segment end still counts.
     */
    public static Point2D.Double getIntersectionWithPrecision(
            Point2D.Double line1Pt1, Point2D.Double line1Pt2,
            Point2D.Double line2Pt1, Point2D.Double line2Pt2, double precision) {

        Point2D.Double ptResult = null;

        double vx = line1Pt2.x - line1Pt1.x;
        double vy = line1Pt2.y - line1Pt1.y;
        double wx = line2Pt2.x - line2Pt1.x;
        double wy = line2Pt2.y - line2Pt1.y;
        double wXv = wx * vy - wy * vx;

        if (Math.abs(wXv) > precision) {

            double ux = line2Pt1.x - line1Pt1.x;
            double uy = line2Pt1.y - line1Pt1.y;
            double wXu = wx * uy - wy * ux;

            double n = wXu / wXv;
            boolean isN = 0 - precision <= n && n <= 1 + precision;

            if (isN) {

                double vXu = vx * uy - vy * ux;
                double t = vXu / wXv;
                boolean isT = (0 - precision) <= t && t <= 1 + precision;

                if (isT) {
                    ptResult = new Point2D.Double(line2Pt1.x + t * wx, line2Pt1.y + t * wy);
                }
            }
        }

        return ptResult;
    }

    /**
     * Snaps pt to the line linePt1–linePt2 within distance: an end point within reach wins,
     * linePt1 first, and that same Point object is returned; otherwise, when the perpendicular
     * distance is within reach, a new point at the foot is returned. Null for a zero-length line
     * or when nothing is close enough.
     */
    public static Point2D.Double pointOnLine(Point2D.Double pt, Point2D.Double linePt1, Point2D.Double linePt2, double distance) {

        Point2D.Double resPt = null;

        double vDx = linePt2.x - linePt1.x;
        double vDy = linePt2.y - linePt1.y;
        double vL = Math.sqrt(vDx * vDx + vDy * vDy);
        if (vL == 0) {
            return resPt;
        }

        // Signed perpendicular distance: the cross product of the line direction with (pt −
        // linePt1) over the line length; the foot is reached by moving pDl along the unit normal
        // (−vDy, vDx)/vL. Example: line (0,0)–(10,0), pt (4,3): pDl = −3 and the foot is (4,0).
        double pDl = (vDy * (pt.x - linePt1.x) - vDx * (pt.y - linePt1.y)) / vL;

        double pDlAbs = Math.abs(pDl);
        double pDx = linePt1.x - pt.x;
        double pDy = linePt1.y - pt.y;
        double p1Dl = Math.sqrt(pDx * pDx + pDy * pDy);
        pDx = linePt2.x - pt.x;
        pDy = linePt2.y - pt.y;
        double p2Dl = Math.sqrt(pDx * pDx + pDy * pDy);

        if (p1Dl <= distance) {
            resPt = linePt1;
        } else if (p2Dl <= distance) {
            resPt = linePt2;
        } else if (pDlAbs <= distance) {
            resPt = new Point2D.Double(pt.x + pDl * (-vDy / vL), pt.y + pDl * (vDx / vL));
        }

        return resPt;
    }

    /**
     * Two points at distance on either side of ptSta, across the direction to ptEnd: [0] on the
     * perpendicular side (left with y up), [1] on the antiperpendicular side. Example: (0,0) →
     * (5,0), distance 2 gives (0,2) and (0,−2); coincident points give two copies of ptSta.
     */
    public static Point2D.Double[] getZone(Point2D.Double ptSta, Point2D.Double ptEnd, double distance) {

        VectorExt2D vNorScaled = new VectorExt2D(ptSta, ptEnd);
        vNorScaled.setToNormalized();
        vNorScaled.setToScaled(distance);

        Point2D.Double retP1 = vNorScaled.getPerpendicular().getMovedPoint(ptSta);
        Point2D.Double retP2 = vNorScaled.getAntiperpendicular().getMovedPoint(ptSta);

        return new Point2D.Double[]{retP1, retP2};
    }

    /**
     * Mitre points at ptMid for a band of half-width distance around ptSta → ptMid → ptEnd: [0] is
     * where the two left offset lines meet, [1] where the two right ones meet (y up). Example:
     * (0,0), (10,0), (10,10), distance 1 gives (9,1) inside the turn and (11,−1) outside it.
     */
    public static Point2D.Double[] getZone(Point2D.Double ptSta, Point2D.Double ptMid, Point2D.Double ptEnd, double distance) {

        VectorExt2D vNorScaled = new VectorExt2D(ptSta, ptMid);
        vNorScaled.setToNormalized();
        vNorScaled.setToScaled(distance);

        // w points from ptEnd back to ptMid, so its antiperpendicular lies on the same side as v's
        // perpendicular and both offset lines pass through the same mitre point.
        VectorExt2D wNorScaled = new VectorExt2D(ptEnd, ptMid);
        wNorScaled.setToNormalized();
        wNorScaled.setToScaled(distance);

        Point2D.Double pt1 = vNorScaled.getPerpendicular().getMovedPoint(ptSta);
        Point2D.Double pt2 = wNorScaled.getAntiperpendicular().getMovedPoint(ptEnd);

        // Solving pt1 + s·v = pt2 + q·w for q gives q = (v×u)/(w×v) with u = pt2 − pt1. In the
        // example u = (9,9), v×u = 9, w×v = 1, so q = 9 and (9,10) + 9·(0,−1) = (9,1).
        double vXu = vectorProduct(vNorScaled, new VectorExt2D(pt1, pt2));
        double wXv = vectorProduct(wNorScaled, vNorScaled);
        double q = vXu / wXv;
        Point2D.Double retP1 = new Point2D.Double(pt2.x + wNorScaled.vx * q, pt2.y + wNorScaled.vy * q);

        // Same construction on the other side; wXv is reused because the directions are unchanged.
        pt1 = vNorScaled.getAntiperpendicular().getMovedPoint(ptSta);
        pt2 = wNorScaled.getPerpendicular().getMovedPoint(ptEnd);

        vXu = vectorProduct(vNorScaled, new VectorExt2D(pt1, pt2));
        q = vXu / wXv;
        Point2D.Double retP2 = new Point2D.Double(pt2.x + wNorScaled.vx * q, pt2.y + wNorScaled.vy * q);

        return new Point2D.Double[]{retP1, retP2};
    }

    /**
     * Closed outline distance wide on each side of the segment, capped at both ends by ArcExt2D
     * shapes through a side point, the point distance beyond that end and the opposite side point;
     * lineTo and closePath add the two long sides. Returned as an Area so callers can union it.
     */
    public static Area getBuffer(Point2D.Double ptSta, Point2D.Double ptEnd, double distance) {
        double correction = 1e-8;

        // Coincident ends would give no direction, so both are pushed 1e-8 apart diagonally; this
        // changes the caller's Point objects.
        if (ptSta.x == ptEnd.x && ptSta.y == ptEnd.y) {
            ptSta.x -= correction;
            ptEnd.x += correction;
            ptSta.y -= correction;
            ptEnd.y += correction;
        }

        Path2D.Double retPath = new Path2D.Double();

        VectorExt2D vNorScaled = new VectorExt2D(ptSta, ptEnd);
        vNorScaled.setToNormalized();
        vNorScaled.setToScaled(distance);

        // Start cap runs from the right side around behind ptSta to the left side; the end cap
        // below mirrors it, so the outline is traced in one direction.
        Point2D.Double pt1 = vNorScaled.getAntiperpendicular().getMovedPoint(ptSta);
        Point2D.Double pt2 = vNorScaled.getAntipotent().getMovedPoint(ptSta);
        Point2D.Double pt3 = vNorScaled.getPerpendicular().getMovedPoint(ptSta);
        retPath.append(new ArcExt2D(pt1, pt2, pt3), true);

        pt1 = vNorScaled.getPerpendicular().getMovedPoint(ptEnd);
        pt2 = vNorScaled.getAntipotent().getMovedPoint(ptEnd);
        pt3 = vNorScaled.getAntiperpendicular().getMovedPoint(ptEnd);
        retPath.lineTo(pt1.x, pt1.y);
        retPath.append(new ArcExt2D(pt1, pt2, pt3), true);

        retPath.closePath();

        return new Area(retPath);
    }

    /**
     * Rectangle of half-width distance around the segment, flush with both ends, as a closed path
     * of four corners. Example: (0,0) → (4,0), distance 1 gives (0,−1), (0,1), (4,1), (4,−1).
     */
    public static Path2D.Double getBox(Point2D.Double ptSta, Point2D.Double ptEnd, double distance) {

        Path2D.Double retPath = new Path2D.Double();

        VectorExt2D vNorScaled = new VectorExt2D(ptSta, ptEnd);
        vNorScaled.setToNormalized();
        vNorScaled.setToScaled(distance);

        Point2D.Double pt1 = vNorScaled.getAntiperpendicular().getMovedPoint(ptSta);
        Point2D.Double pt2 = vNorScaled.getPerpendicular().getMovedPoint(ptSta);
        Point2D.Double pt3 = vNorScaled.getPerpendicular().getMovedPoint(ptEnd);
        Point2D.Double pt4 = vNorScaled.getAntiperpendicular().getMovedPoint(ptEnd);

        retPath.moveTo(pt1.x, pt1.y);
        retPath.lineTo(pt2.x, pt2.y);
        retPath.lineTo(pt3.x, pt3.y);
        retPath.lineTo(pt4.x, pt4.y);
        retPath.closePath();

        return retPath;
    }

    /**
     * Union of getBuffer outlines, one per line piece of the flattened shape, covering the points
     * within distance of its boundary. When subtractIfArea is true and the shape is an Area
     * instance, its interior is removed so only the part of the band outside the shape remains;
     * other Shape types ignore the flag.
     */
    public static Area getBufferArea(Shape shape, double distance, boolean subtractIfArea) {

        Area retArea = new Area();

        PathIterator flatIterator = shape.getPathIterator(null, FLATNESS);
        double[] points = new double[6];
        int type;
        Point2D.Double currPoint = null;
        Point2D.Double firstPoint = null;
        Point2D.Double prevPoint = null;
        Area area;
        while (!flatIterator.isDone()) {

            // A flattened iterator yields no curve segments; a MOVETO starts a new subpath, so
            // prevPoint is cleared to avoid bridging two subpaths.
            type = flatIterator.currentSegment(points);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    currPoint = new Point2D.Double(points[0], points[1]);
                    firstPoint = currPoint;
                    prevPoint = null;
                    break;
                case PathIterator.SEG_LINETO:
                    currPoint = new Point2D.Double(points[0], points[1]);
                    break;
                case PathIterator.SEG_CLOSE:
                    // CLOSE carries no coordinates; the subpath's first point ends it.
                    currPoint = firstPoint;
                    break;
                default:
                    break;
            }

            if (prevPoint != null) {
                area = getBuffer(prevPoint, currPoint, distance);
                retArea.add(area);
            }

            prevPoint = currPoint;

            flatIterator.next();
        }

        if (subtractIfArea && shape instanceof Area) {
            retArea.subtract(new Area(shape));
        }

        return retArea;
    }

    /**
     * Band of total width distance, half on each side, along each subpath of the flattened shape,
     * made of quadrilaterals between consecutive getZone mitre pairs. Interior vertices get mitre
     * joins; a closed subpath also gets one at its start point, an open one ends flat with
     * perpendicular pairs at its first and last points, and a single-segment subpath becomes a
     * getBox rectangle.
     */
    public static Area getZoneArea(Shape shape, double distance) {

        Area retArea = new Area();

        PathIterator flatIterator = shape.getPathIterator(null, FLATNESS);
        double[] points = new double[6];

        int type;
        Point2D.Double currPoint = null;

        Point2D.Double firstPoint = null;
        Point2D.Double secondPoint = null;
        Point2D.Double[] prevPoints = null;
        Point2D.Double[] firstResPoints = null;
        Point2D.Double[] currResPoints = null;
        Point2D.Double[] prevResPoints = null;

        while (!flatIterator.isDone()) {

            type = flatIterator.currentSegment(points);
            switch (type) {

                // A new subpath resets all per-subpath state, so joins never span two subpaths.
                case PathIterator.SEG_MOVETO:
                    currPoint = null;
                    firstPoint = new Point2D.Double(points[0], points[1]);
                    prevPoints = null;
                    secondPoint = null;
                    firstResPoints = null;
                    currResPoints = null;
                    prevResPoints = null;
                    break;

                case PathIterator.SEG_LINETO:
                    currPoint = new Point2D.Double(points[0], points[1]);
                    // The first LINETO only records the second point; a mitre needs three
                    // vertices, so currPoint is cleared to skip the join step.
                    if (secondPoint == null) {
                        secondPoint = currPoint;
                        prevPoints = new Point2D.Double[]{firstPoint, secondPoint};
                        currPoint = null;
                    }
                    break;

                case PathIterator.SEG_CLOSE:
                    currPoint = firstPoint;
                    break;
                default:
                    break;

            }

            if (currPoint != null) {

                // Mitre pair at prevPoints[1], the vertex between the last two segments;
                // prevPoints is a two-vertex window that slides after each join.
                currResPoints = getZone(prevPoints[0], prevPoints[1], currPoint, distance / 2);
                if (prevResPoints != null) {

                    // Quad covering the segment between the previous and the current mitre pair,
                    // corners in the order [0], [1], [1], [0] so the outline does not cross
                    // itself.
                    Path2D.Double zonePath = new Path2D.Double();
                    zonePath.moveTo(prevResPoints[0].x, prevResPoints[0].y);
                    zonePath.lineTo(prevResPoints[1].x, prevResPoints[1].y);
                    zonePath.lineTo(currResPoints[1].x, currResPoints[1].y);
                    zonePath.lineTo(currResPoints[0].x, currResPoints[0].y);
                    zonePath.closePath();

                    retArea.add(new Area(zonePath));
                }
                // The first mitre pair is kept for joining the band at the subpath's start.
                if (firstResPoints == null) {
                    firstResPoints = currResPoints;
                }

                prevPoints[0] = prevPoints[1];
                prevPoints[1] = currPoint;

                prevResPoints = currResPoints;
            }

            flatIterator.next();

            // finish the subpath at its close or at the end of the path
            if (flatIterator.isDone() || type == PathIterator.SEG_CLOSE) {

                // prevResPoints is still null when the subpath has fewer than two segments.
                if (prevResPoints == null) {

                    // A single straight segment has no mitre pair; it gets a plain box.
                    if (secondPoint != null) {
                        retArea.add(new Area(getBox(firstPoint, secondPoint, distance / 2)));
                    }

                } else if (currPoint == firstPoint) {

                    // currPoint equals firstPoint by reference only after a CLOSE, so the subpath
                    // is closed: the mitre at the start point joins the last segment to the first.
                    // For a square A, B, C, D the loop made the joins at B, C and D, this one is
                    // at A, and the two quads cover D–A and A–B.
                    currResPoints = getZone(prevPoints[0], firstPoint, secondPoint, distance / 2);

                    Path2D.Double zonePath = new Path2D.Double();
                    zonePath.moveTo(prevResPoints[0].x, prevResPoints[0].y);
                    zonePath.lineTo(prevResPoints[1].x, prevResPoints[1].y);
                    zonePath.lineTo(currResPoints[1].x, currResPoints[1].y);
                    zonePath.lineTo(currResPoints[0].x, currResPoints[0].y);
                    zonePath.closePath();
                    retArea.add(new Area(zonePath));

                    zonePath = new Path2D.Double();
                    zonePath.moveTo(currResPoints[0].x, currResPoints[0].y);
                    zonePath.lineTo(currResPoints[1].x, currResPoints[1].y);
                    zonePath.lineTo(firstResPoints[1].x, firstResPoints[1].y);
                    zonePath.lineTo(firstResPoints[0].x, firstResPoints[0].y);
                    zonePath.closePath();
                    retArea.add(new Area(zonePath));

                } else {

                    // Open subpath: getZone(last, previous) looks backwards, so the perpendicular
                    // pair at the last point has its sides swapped and this quad takes [0] before
                    // [1].
                    currResPoints = getZone(currPoint, prevPoints[0], distance / 2);

                    Path2D.Double zonePath = new Path2D.Double();
                    zonePath.moveTo(prevResPoints[0].x, prevResPoints[0].y);
                    zonePath.lineTo(prevResPoints[1].x, prevResPoints[1].y);
                    zonePath.lineTo(currResPoints[0].x, currResPoints[0].y);
                    zonePath.lineTo(currResPoints[1].x, currResPoints[1].y);
                    zonePath.closePath();
                    retArea.add(new Area(zonePath));

                    // Flat start: the pair at firstPoint looking towards secondPoint, joined to
                    // the first mitre pair.
                    currResPoints = getZone(firstPoint, secondPoint, distance / 2);

                    zonePath = new Path2D.Double();
                    zonePath.moveTo(currResPoints[0].x, currResPoints[0].y);
                    zonePath.lineTo(currResPoints[1].x, currResPoints[1].y);
                    zonePath.lineTo(firstResPoints[1].x, firstResPoints[1].y);
                    zonePath.lineTo(firstResPoints[0].x, firstResPoints[0].y);
                    zonePath.closePath();
                    retArea.add(new Area(zonePath));
                }
            }
        }

        return retArea;
    }

    /**
     * Closed outline of a band of total width distance around the polyline of the shape's points,
     * with mitre joins and flat ends: the left side (y up) is drawn forward with lineTo, the
     * right-side mitres are stacked in arrPath and drawn back in reverse, then the path is closed.
     * The iterator is not flattened and each segment contributes only its first coordinate pair.
     * With fewer than two points savedPoints[1] is null when the end is built and a
     * NullPointerException follows.
     */
    public static Shape getShift(Shape shape, double distance) {

        Path2D.Double savedPath = new Path2D.Double();

        double[] points = new double[6];
        int type = 0;
        Point2D.Double curPoint;

        double halfDistance = distance / 2;

        PathIterator pathIth = shape.getPathIterator(null);
        ArrayList arrPath = new ArrayList();

        Point2D.Double[] savedPoints = new Point2D.Double[2];
        int ptNum = 0;
        while (!pathIth.isDone()) {
            type = pathIth.currentSegment(points);

            // From the third point on, savedPoints[1] becomes an interior vertex; its two mitre
            // points are computed as in getZone(savedPoints[0], savedPoints[1], curPoint,
            // halfDistance).
            if (ptNum > 1) {

                curPoint = new Point2D.Double(points[0], points[1]);

                VectorExt2D v = new VectorExt2D(savedPoints[0], savedPoints[1]);
                v.setToNormalized();
                v.setToScaled(halfDistance);

                VectorExt2D w = new VectorExt2D(curPoint, savedPoints[1]);
                w.setToNormalized();
                w.setToScaled(halfDistance);

                VectorExt2D vPerp = v.getPerpendicular();
                Point2D.Double staPoint = new Point2D.Double(savedPoints[0].x + vPerp.vx, savedPoints[0].y + vPerp.vy);

                VectorExt2D wAnti = w.getAntiperpendicular();
                Point2D.Double endPoint = new Point2D.Double(curPoint.x + wAnti.vx, curPoint.y + wAnti.vy);

                VectorExt2D u = new VectorExt2D(staPoint, endPoint);

                double vXu = vectorProduct(v, u);
                double wXv = vectorProduct(w, v);
                double q = vXu / wXv;

                Point2D.Double calcP = new Point2D.Double(endPoint.x + w.vx * q, endPoint.y + w.vy * q);
                // The left-side mitre goes straight into the outline.
                savedPath.lineTo(calcP.x, calcP.y);

                VectorExt2D vAnti = v.getAntiperpendicular();
                staPoint = new Point2D.Double(savedPoints[0].x + vAnti.vx, savedPoints[0].y + vAnti.vy);

                VectorExt2D wPerp = w.getPerpendicular();
                endPoint = new Point2D.Double(curPoint.x + wPerp.vx, curPoint.y + wPerp.vy);
                u = new VectorExt2D(staPoint, endPoint);

                vXu = vectorProduct(v, u);
                q = vXu / wXv;

                calcP = new Point2D.Double(endPoint.x + w.vx * q, endPoint.y + w.vy * q);

                // The right-side mitre waits until the end cap has been drawn.
                arrPath.add(calcP);

                savedPoints[0] = savedPoints[1];
                savedPoints[1] = curPoint;
            } else {

                // Second point: the start cap is drawn across the first point from its right side
                // to its left side, which begins the outline.
                if (ptNum == 1) {

                    savedPoints[ptNum] = new Point2D.Double(points[0], points[1]);
                    VectorExt2D v;
                    Point2D.Double curPoint_;
                    VectorExt2D curV;

                    v = new VectorExt2D(savedPoints[0], savedPoints[1]).getNormalized();
                    curPoint_ = savedPoints[0];

                    curV = v.getAntiperpendicular();
                    savedPath.moveTo(curPoint_.x + curV.vx * halfDistance, curPoint_.y + curV.vy * halfDistance);

                    curV = v.getPerpendicular();
                    savedPath.lineTo(curPoint_.x + curV.vx * halfDistance, curPoint_.y + curV.vy * halfDistance);
                } else {
                    savedPoints[ptNum] = new Point2D.Double(points[0], points[1]);
                }
            }
            pathIth.next();
            ptNum++;
        }
        // End cap: vNorm points backwards along the last leg, so its antiperpendicular is the left
        // side and its perpendicular the right side; the outline crosses from left to right at the
        // last point.
        VectorExt2D vNorm = new VectorExt2D(savedPoints[1], savedPoints[0]);
        vNorm.setToNormalized();
        Point2D.Double p = savedPoints[1];

        VectorExt2D vNormAntiScaled = vNorm.getAntiperpendicular();
        vNormAntiScaled.setToScaled(halfDistance);
        savedPath.lineTo(p.x + vNormAntiScaled.vx, p.y + vNormAntiScaled.vy);

        VectorExt2D vNormPerpScaled = vNorm.getPerpendicular();
        vNormPerpScaled.setToScaled(halfDistance);
        savedPath.lineTo(p.x + vNormPerpScaled.vx, p.y + vNormPerpScaled.vy);

        // Taking from the end walks the right-side mitres from the last vertex back to the first,
        // before closePath returns to the start cap.
        while (arrPath.size() > 0) {
            curPoint = (Point2D.Double) arrPath.remove(arrPath.size() - 1);
            savedPath.lineTo(curPoint.x, curPoint.y);
        }
        savedPath.closePath();

        return savedPath;
    }

    /**
     * Repeatedly interpolates between neighbouring points at 1 / (startPointsNum - 2)
     * until fewer points than that remain.
     */
    public static Point2D.Double[] findTangentPointOnCurve(Point2D.Double[] inPoints, int startPointsNum) {
        Point2D.Double[] result = null;

        if (inPoints != null && inPoints.length > 1) {

            int c = startPointsNum - 2;
            double t = 1.0 / c;

            // c never changes while each pass shortens inPoints by one, so passes run until fewer
            // than c points remain. With four points and startPointsNum 4 (c = 2, t = 0.5) this is
            // de Casteljau's construction, 4 → 3 → 2 → 1 points, leaving the cubic at parameter
            // 0.5, e.g. (1, 1.5) for (0,0), (0,2), (2,2), (2,0). Null input or fewer than two
            // points give null.
            while (c <= inPoints.length) {

                result = new Point2D.Double[inPoints.length - 1];

                for (int i = 1; i < inPoints.length; i++) {
                    double dx = (inPoints[i].x - inPoints[i - 1].x);
                    double dy = (inPoints[i].y - inPoints[i - 1].y);
                    result[i - 1] = new Point2D.Double(inPoints[i - 1].x + dx * t, inPoints[i - 1].y + dy * t);
                }

                inPoints = result;
            }
        }
        return result;
    }

    /**
     * Circumcentre of three points, computed after shifting pt1 to the origin and solving the two
     * perpendicular-bisector equations by Cramer's rule; coefMain is the cross product (pt2 −
     * pt1)×(pt3 − pt1), and |coefMain| ≤ 1e-6 (collinear or nearly) gives null. Example: (0,0),
     * (1,1), (2,0): coefMain = −2, coef2 = 2, coef3 = −2, centre (1,0).
     */
    public static Point2D.Double findCircleCenter(Point2D.Double pt1, Point2D.Double pt2, Point2D.Double pt3) {

        Point2D.Double center = null;

        double pt2x = pt2.x - pt1.x;
        double pt2y = pt2.y - pt1.y;
        double pt3x = pt3.x - pt1.x;
        double pt3y = pt3.y - pt1.y;

        double coefMain = pt2y * (pt2x - pt3x) - pt2x * (pt2y - pt3y);
        if (Math.abs(coefMain) > 1E-6) {

            double coef2 = pt2x * pt2x + pt2y * pt2y;
            double coef3 = coef2 - (pt3x * pt3x + pt3y * pt3y);

            double xCenter = (pt2y * coef3 - (pt2y - pt3y) * coef2) / (2 * coefMain);
            double yCenter = (pt2x * coef3 - (pt2x - pt3x) * coef2) / (-2 * coefMain);
            center = new Point2D.Double(xCenter + pt1.x, yCenter + pt1.y);
        }

        return center;
    }

    /**
     * Flips both components in place; distanceBetweenLines combines it with add to form point
     * differences.
     */
    public void negate() {
        vx = -vx;
        vy = -vy;
    }

    public void add(VectorExt2D vIn) {
        vx += vIn.vx;
        vy += vIn.vy;
    }

    public double dot(VectorExt2D vIn) {
        return vx * vIn.vx + vy * vIn.vy;
    }

    /**
     * @return minimum distance between 2 lines
     */
    public static double distanceBetweenLines(Point2D.Double l1_0, Point2D.Double l1_1, Point2D.Double l2_0, Point2D.Double l2_1) {

        // u = l1_1 − l1_0 and v = l2_1 − l2_0 are the line directions, w = l1_0 − l2_0 joins the
        // start points; each difference is a negated copy of one point plus the other.
        VectorExt2D v1_sNegative = new VectorExt2D(l1_0.x, l1_0.y);
        v1_sNegative.negate();

        VectorExt2D u = new VectorExt2D(l1_1.x, l1_1.y);
        u.add(v1_sNegative);

        VectorExt2D v2_sNegative = new VectorExt2D(l2_0.x, l2_0.y);
        v2_sNegative.negate();

        VectorExt2D v = new VectorExt2D(l2_1.x, l2_1.y);
        v.add(v2_sNegative);

        VectorExt2D v2_swNegative = new VectorExt2D(l2_0.x, l2_0.y);
        v2_swNegative.negate();

        VectorExt2D w = new VectorExt2D(l1_0.x, l1_0.y);
        w.add(v2_swNegative);

        // With P(s) = l1_0 + s·u and Q(t) = l2_0 + t·v, minimising |P(s) − Q(t)|² gives sc = (b·e
        // − c·d)/D and tc = (a·e − b·d)/D, D = |u|²|v|² − (u·v)². The parameters are not clamped,
        // so both lines are infinite; non-parallel lines in the plane meet and then yield 0 up to
        // rounding.
        double a = u.dot(u);
        double b = u.dot(v);
        double c = v.dot(v);
        double d = u.dot(w);
        double e = v.dot(w);
        double D = a * c - b * b;
        double sc, tc;

        // compute the line parameters of the two closest points
        if (D < 1e-8) { // the lines are almost parallel
            sc = 0.0;
            tc = (b > c ? d / b : e / c); // use the largest denominator
        } else {
            sc = (b * e - c * d) / D;
            tc = (a * e - b * d) / D;
        }

        // get the difference of the two closest points
        VectorExt2D um = new VectorExt2D(u.vx * sc, u.vy * sc);
        VectorExt2D vmn = new VectorExt2D(v.vx * tc, v.vy * tc);
        vmn.negate();

        // dP = w + sc·u − tc·v = P(sc) − Q(tc), the vector between the two closest points, whose
        // length is returned.
        VectorExt2D dP = new VectorExt2D(w);
        dP.add(um);
        dP.add(vmn);

        return Math.sqrt(dP.dot(dP));   // return the closest distance

    }
}
