/*
 * Extends java.awt.geom.Area so that an area-shaped geometry can be built from a flat array of
 * status-tagged points, written to a byte stream and read back. pointsToRings splits the point
 * array into closed rings, ringsToTree nests them by containment, and nodeToArea adds rings at
 * even depth and subtracts those at odd depth from this Area. writeData stores the rings
 * breadth-first, one nesting level after another, as float offsets from the area's minimum corner.
 * readData and bytesToPoints read that layout, and readData also returns the rings as AreaPart
 * records that createSplineGeometry can redraw with Bezier curves. The remaining methods test how
 * another Shape crosses or lies inside this area by walking both path iterators segment by
 * segment.
 */
package gim.graph;

import gim.core.Boundary;
import gim.stream.BaseInputStream;
import gim.stream.BaseOutputStream;
import gim.stream.PackedInputStream;
import gim.stream.PackedOutputStream;
import gim.stream.UnpackedInputStream;
import gim.stream.UnpackedOutputStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

// The AreaExt2D extends Java Area class with "geometry -> byte array -> geometry (again)" 
// conversion methods.
//
// The geometry of an area-based geoObject is represented by a set of points with a status value each.
// If a geoObject consists of several rings, each ring begins and ends by the same vertex.
// Rings are nested into a tree: rings of even depth are added, rings of odd depth are subtracted.
// A point with the arc flag starts an arc built from it and the two following points.
//

public class AreaExt2D extends Area {

    private static final Logger log = Logger.getLogger(AreaExt2D.class.getPackage().getName());

    public AreaExt2D() {
        super();
    }

    // Constructor AreaExt2D
    // that creates an AreaExt2D instance from a set of points.
    //
    // Input:		pts       - Input array of PointExt2D-s 
    //
    // Output:      none returns    
    //
    public AreaExt2D(PointExt2D[] pts) {
        super();
        // When the points form one ring, pointsToRings adds it to this Area itself and returns
        // null, so nothing more is needed. With several rings it returns one AreaNode per ring,
        // each holding its own Area and index range. With two points or fewer it returns null and
        // the area stays empty.
        ArrayList<AreaNode> rings = pointsToRings(pts); // AL of rings
        if (rings != null) {
            // rings can be nested, so build the tree of rings
            ArrayList tree = ringsToTree(rings);
            int i = 0;
            if (tree != null) {
                while (i < tree.size()) {
                    // ringsToTree has emptied rings while nesting them. Each root of the returned
                    // tree is an outer boundary and is added; nodeToArea then subtracts its
                    // children, adds their children, and so on down the tree.
                    nodeToArea((AreaNode) tree.get(i++), true);
                }
            }
        }
    }

    // Constructor AreaExt2D
    // that creates an AreaExt2D instance using previously stored (in bytes array) area.
    //
    // Input:		inBytes  - Input bytes array 
    //              isPacked - Indicates whether compression of data is on 
    //
    // Output:      none returns    
    //
    public AreaExt2D(byte[] inBytes, boolean isPacked) {
        super();
        try {
            BaseInputStream areaIn;
            // The Boundary only collects the bounds stored in the stream, but it is a local here,
            // and the AreaPart list readData returns is dropped as well; only the geometry
            // readData adds to this Area is kept.
            Boundary boundary = new Boundary();

            // The flag has to match the one the bytes were written with, since pointsToStream
            // picks the output stream class from the same flag.
            if (isPacked) {
                areaIn = new PackedInputStream(inBytes);
            } else {
                areaIn = new UnpackedInputStream(inBytes);
            }
            readData(areaIn, boundary);
            areaIn.close();
        } catch (IOException ioe) {
            // A read error is only printed; the area keeps whatever rings readData added before
            // the failure.
            System.out.println(ioe);
        }
    }

    // Constructor AreaExt2D
    // that creates an AreaExt2D instance using Shape instance.
    //
    // Input:		shape - Shape instance 
    //
    // Output:      none returns    
    //
    public AreaExt2D(Shape shape) {
        // An Area argument is first passed through createTransformedArea with the identity
        // transform, which yields a new Area with the same geometry, so this instance is built
        // from that copy rather than from the caller's object. Any other Shape goes straight to
        // the Area constructor.
        super(shape instanceof Area ? ((Area) shape).createTransformedArea(new AffineTransform()) : shape);
    }

    //  Method convert
    //  that shifts the path coordinates by common reference values along X and Y axis.
    //
    //  Input:      path - input path with relative coordinates
    //              xMin - uniform common reference value along X-axis
    //              yMin - uniform common reference value along Y-axis
    //
    //  Output:     new Path2D.Double     
    //
    public Path2D.Double convert(Path2D.Float path, double xMin, double yMin) {
        // Builds a double-precision copy of a path whose coordinates are offsets, adding the
        // reference corner to every coordinate pair of every segment. The addition is done in
        // double arithmetic, so large absolute coordinates keep precision that the float path
        // could not hold. Example: offset (1.5, 2) with xMin 1000 and yMin 500 becomes (1001.5,
        // 502).
        Path2D.Double retPath = new Path2D.Double();
        PathIterator pi = path.getPathIterator(null);
        // Six slots cover the largest segment, a cubic with three coordinate pairs; SEG_CLOSE
        // fills none.
        float[] coords = new float[6];
        while (!pi.isDone()) {
            switch (pi.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO:
                retPath.moveTo(xMin + coords[0],yMin + coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                retPath.lineTo(xMin + coords[0],yMin + coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                retPath.quadTo(xMin +coords[0],yMin + coords[1],xMin +coords[2],yMin +coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                retPath.curveTo(xMin +coords[0],yMin +coords[1],xMin +coords[2],yMin +coords[3],xMin +coords[4],yMin +coords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                retPath.closePath();
                break;
            }
            pi.next();
        }
        return retPath;
    }


    //  Method convert2
    //  that shifts the path coordinates by common reference values along X and Y axis
    //  and splits the path into separate segments.
    //
    //  Input:      path - input path with relative coordinates
    //              xMin - uniform common reference value along X-axis
    //              yMin - uniform common reference value along Y-axis
    //
    //  Output:     new Path2D.Double     
    //
    public Path2D.Double convert2(Path2D.Float path, double xMin, double yMin) {
        // Turns a path into standalone segments, each beginning with its own moveTo, with
        // coordinates shifted by the reference corner as in convert. Straight edges, including the
        // edge that closes each ring, are drawn from the endpoint that is smaller by x and then by
        // y to the larger one, so the same edge gives the same segment whichever way a ring ran
        // over it. Curve segments keep their direction.
        Path2D.Double retPath = new Path2D.Double();
        double prevX = 0,prevY = 0,currX,currY,initX = 0,initY = 0;
        // initialized marks that the current ring's start point has been recorded; it is cleared
        // at each SEG_CLOSE so the next moveTo starts a new ring.
        boolean initialized = false;
        PathIterator pi = path.getPathIterator(null);
        float[] coords = new float[6];
        while (!pi.isDone()) {
            switch (pi.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO:
                prevX = xMin + coords[0];
                prevY = yMin + coords[1];
                if (!initialized) {
                    initialized = true;
                    initX = prevX;
                    initY = prevY;
                }
                break;
            case PathIterator.SEG_LINETO:
                currX = xMin + coords[0];
                currY = yMin + coords[1];
                // Example: previous (5,2) and current (3,7): 5 < 3 fails and the x values differ,
                // so the segment is drawn from (3,7) to (5,2).
                if (prevX < currX || (prevX == currX && prevY < currY)) {   // if current point is "greater"
                    retPath.moveTo(prevX,prevY);                      // each segment is drawn from the "lesser"
                    retPath.lineTo(currX,currY);                      // point to the "greater" one
                } else {
                    retPath.moveTo(currX,currY);
                    retPath.lineTo(prevX,prevY);
                }
                prevX = currX;
                prevY = currY;
                break;
            case PathIterator.SEG_QUADTO:
                // A curve segment starts at the previous end point, and its last coordinate pair
                // becomes the new previous point.
                retPath.moveTo(prevX,prevY);
                retPath.quadTo(xMin + coords[0],yMin + coords[1],xMin + coords[2],yMin + coords[3]);
                prevX = xMin + coords[2];
                prevY = yMin + coords[3];
                break;
            case PathIterator.SEG_CUBICTO:
                retPath.moveTo(prevX,prevY);
                retPath.curveTo(xMin + coords[0],yMin + coords[1],xMin + coords[2],yMin + coords[3],xMin + coords[4],yMin + coords[5]);
                prevX = xMin + coords[4];
                prevY = yMin + coords[5];
                break;
            case PathIterator.SEG_CLOSE:
                retPath.closePath();
                // SEG_CLOSE carries no coordinates, so the closing edge is rebuilt from the last
                // point back to the ring's recorded start and ordered by the same rule as straight
                // edges.
                if (prevX < initX || (prevX == initX && prevY < initY)) {
                    retPath.moveTo(prevX,prevY);
                    retPath.lineTo(initX,initY);
                } else {
                    retPath.moveTo(initX,initY);
                    retPath.lineTo(prevX,prevY);
                }
                initialized = false;
                break;
            }
            pi.next();
        }
        return retPath;
    }

    /**
     * One ring as read by readData. add tells whether the ring was added (even level) or
     * subtracted (odd level), points are offsets from base, and base is the stream's minimum
     * corner. createSplineGeometry redraws the area from a list of these.
     */
    public class AreaPart {
        private boolean add;
        private PointExt2D[] points;
        private Point2D base;
        public AreaPart(boolean add, PointExt2D[] points,Point2D base) {
            this.add = add;
            this.points = points;
            this.base = base;
        }
        public boolean isAdd() {
            return add;
        }
        public PointExt2D[] getPoints() {
            return points;
        }
        public Point2D getBase() {
            return base;
        }
    }
    // Method readData
    // that reconstructs the geometry of Area from a array of bytes.
    //
    // Input:		areaIn      - Tool for reading data from a array of bytes
    //              boundary    - Area boundary bounds  
    //
    // Output:      list of the read area parts    
    //
    public List<AreaPart> readData(BaseInputStream areaIn,Boundary boundary) throws IOException {
        // Reads the layout writeData produces. It starts with four doubles (minX, minY, maxX,
        // maxY). Each nesting level follows as an unsigned byte ring count, then each ring as an
        // int vertex count and that many (float x, float y, byte status) triples. A zero count
        // ends the data. Each ring is drawn with straight edges and arcs, added to or subtracted
        // from this Area by level, and recorded as an AreaPart. Returns null only when areaIn is
        // null; stream errors propagate.
        List<AreaPart> result = null;
        try {
            if (areaIn != null) {
                result = new ArrayList();

                double xMin    = areaIn.readDouble();
                double yMin    = areaIn.readDouble();
                // Arguments are evaluated left to right, so the third value read is maxX and the
                // fourth maxY.
                boundary.aggregate(xMin,yMin,areaIn.readDouble(),areaIn.readDouble());
                boolean plus = true;
                int levelSize = areaIn.readUnsignedByte();
                while (levelSize > 0) {
                    for (int levelIdx = 0;levelIdx < levelSize;levelIdx++) {
                        int vertexSize = areaIn.readInt();
                        // A ring count of zero reads no points and adds nothing.
                        if (vertexSize > 0) {
                            List<PointExt2D> ring = new ArrayList<>();
                            for (int vertexIdx = 0;vertexIdx < vertexSize;vertexIdx++)
                                ring.add(new PointExt2D(areaIn.readFloat(),areaIn.readFloat(),areaIn.readByte()));
                            // The ring is closed with a copy of its first point carrying status 1;
                            // createSimpleArea ends the path with closePath when it reaches this
                            // last entry.
                            ring.add(new PointExt2D(ring.get(0).x,ring.get(0).y,(byte) 1));
                            PointExt2D[] pts = ring.toArray(new PointExt2D[ring.size()]);
                            // Points stay as offsets here; createSimpleArea adds xMin and yMin
                            // only when converting the finished path.
                            Area area = createSimpleArea(pts,xMin,yMin,false);
                            if (plus)
                                add(area);
                            else
                                subtract(area);

                            result.add(new AreaPart(plus,pts,new Point2D.Double(xMin,yMin)));
                        }
                    }
                    levelSize = areaIn.readUnsignedByte();
                    // Parity flips per level: rings of level 0 are added, level 1 subtracted,
                    // level 2 added again. This matches the even/odd depth rule because writeData
                    // emits whole levels in order.
                    plus = !plus;
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        }
        return result;
    }

    /**
     * Draws one ring from offset points and returns it as an absolute Area. Without spline, points
     * between the first and last are joined by lines, and the last entry, the closing copy, closes
     * the path. With spline, every point after the first is reached by a cubic curve whose two
     * control points come from BezierSpline. Arcs flagged on a point are appended in both modes,
     * then convert shifts the path by xMin and yMin.
     */
    private Area createSimpleArea(PointExt2D[] pts,double xMin,double yMin,boolean spline) {
        Path2D.Float gp;
        Holder<Point2D[]> firstControlPoints = null;
        Holder<Point2D[]> secondControlPoints = null;
        if (spline) {
            firstControlPoints = new Holder<>();
            secondControlPoints = new Holder<>();
            // The control point arrays are indexed by segment, so the segment ending at vertexIdx
            // uses entry vertexIdx-1.
            BezierSpline.getCurveControlPoints(pts,true,firstControlPoints,secondControlPoints);
        }

        gp = new Path2D.Float();
        gp.moveTo(pts[0].x,pts[0].y);
        for (int vertexIdx = 0;vertexIdx < pts.length;vertexIdx++) {
            if (vertexIdx > 0) {
                if (!spline) {
                    if (vertexIdx < pts.length-1)
                        gp.lineTo(pts[vertexIdx].x,pts[vertexIdx].y);
                    else
                        gp.closePath();
                } else {
                    Point2D firstControlPoint = firstControlPoints.value[vertexIdx-1];
                    Point2D secondControlPoint = secondControlPoints.value[vertexIdx-1];
                    gp.curveTo(
                                    firstControlPoint.getX(),firstControlPoint.getY(),
                                    secondControlPoint.getX(),secondControlPoint.getY(),
                                    pts[vertexIdx].x,pts[vertexIdx].y);
                }
            }
            // Bit 0x20 of the status starts an arc through this point and the next two. The bound
            // keeps both following points inside the array, so the flag on either of the last two
            // points is ignored.
            if ((pts[vertexIdx].s & 0x20) != 0 && vertexIdx < pts.length-2) { // В геометрии площади дуга всегда заданна тремя точками, и поэтому занимает три слота
                ArcExt2D arc = new ArcExt2D(pts[vertexIdx],pts[vertexIdx+1],pts[vertexIdx+2],false);
                if (arc.isWellFormed) {
                    if (arc.isVisible) {
                        // connect=true joins the arc to the path's current point. An invisible arc
                        // adds no outline, but its is3PtsArc flag still moves the index.
                        gp.append(arc,true);
                    }
                    if (arc.is3PtsArc) {
                        // Skipping the middle point here means the loop's own increment lands on
                        // the arc's third point, which the next pass joins like any vertex.
                        vertexIdx++;
                    }
                }
            }
        }
        Area area = new Area(convert(gp,xMin,yMin));
        return area;
    }

    /**
     * Rebuilds the geometry from parts returned by readData, with every ring smoothed into Bezier
     * curves, applying each part's add or subtract flag in list order. With removeAllGeometry the
     * current geometry is cleared first; otherwise the smoothed rings are combined with what is
     * already there.
     */
    public void createSplineGeometry(List<AreaPart> data,boolean removeAllGeometry) {
        if (removeAllGeometry)
            reset();
        for (int index = 0;index < data.size();index++) {
            AreaPart areaPart = data.get(index);
            Area area = createSimpleArea(areaPart.getPoints(),areaPart.getBase().getX(),areaPart.getBase().getY(),true);
            if (areaPart.isAdd())
                add(area);
            else
                subtract(area);
        }
    }

    /**
     * Reads the same layout as readData, printing each level size, ring size and point, and adds
     * the rings to this Area without returning parts. Unlike readData it overwrites the boundary
     * fields directly and adds the offsets while reading. The path is therefore built in absolute
     * coordinates and needs no convert.
     */
    public void readDataDebug(BaseInputStream areaIn,Boundary boundary) {
        try {
            if (areaIn != null) {
                System.out.print("~ Area ~~~~~~~~~~~~~~~~~~~~~~~");
                boundary.xMin = areaIn.readDouble();
                boundary.yMin = areaIn.readDouble();
                boundary.xMax = areaIn.readDouble();
                boundary.yMax = areaIn.readDouble();
                boolean plus = true;
                int levelSize = areaIn.readUnsignedByte();
                while (levelSize > 0) {
                    System.out.print("Level size="+levelSize);
                    for (int levelIdx = 0;levelIdx < levelSize;levelIdx++) {
                        int vertexSize = areaIn.readInt();
                        if (vertexSize > 0) {
                            List<PointExt2D> ring = new ArrayList<>();
                            System.out.print("Ring size="+vertexSize);
                            for (int vertexIdx = 0;vertexIdx < vertexSize;vertexIdx++) {
                                PointExt2D pt = new PointExt2D(areaIn.readFloat()+boundary.xMin,areaIn.readFloat()+boundary.yMin,areaIn.readByte());
                                ring.add(pt);
                                System.out.print("id="+vertexIdx+" " + pt.toString());
                            }
                            ring.add(ring.get(0));
                            PointExt2D[] pts = ring.toArray(new PointExt2D[ring.size()]);
                            Path2D.Double gp;
                            gp = new Path2D.Double();
                            gp.moveTo(pts[0].x,pts[0].y);
                            int vertexSizeM2 = vertexSize-2;
                            for (int vertexIdx = 0;vertexIdx < vertexSize;vertexIdx++) {
                                if (vertexIdx > 0)
                                    gp.lineTo(pts[vertexIdx].x,pts[vertexIdx].y);
                                if ((pts[vertexIdx].s & 0x20) != 0 && vertexIdx < vertexSizeM2) { // В геометрии площади дуга всегда заданна тремя точками, и поэтому занимает три слота
                                    ArcExt2D arc = new ArcExt2D(pts[vertexIdx],pts[vertexIdx+1],pts[vertexIdx+2],false);
                                    if (arc.isWellFormed) {
                                        gp.append(arc,true);
                                        if (arc.is3PtsArc) {
                                            vertexIdx++;
                                        }
                                    }
                                }
                            }
                            // The vertex loop stops before the appended closing copy, so the ring
                            // is closed here with a line back to its first point.
                            gp.lineTo(pts[0].x,pts[0].y);
                            Area area = new Area(gp);
                            if (plus)
                                add(area);
                            else
                                subtract(area);
                        }
                    }
                    levelSize = areaIn.readUnsignedByte();
                    plus = !plus;
                }
            }
        } catch (IOException ioe) {
            // Any read error, including data that ends before the zero level count, stops the dump
            // and prints the end marker; rings added up to that point stay in the area.
            System.out.print("~ Area [end]~~~~~~~~~~~~~~~~~~~~~~~");
        }
    }

    // Method pointsToStream
    // that stores the geometry of Area in a stream.
    //
    // Input:		pts      - an incoming array of points 
    //              isPacked - indicates whether compression of data is on 
    //
    // Output:      BaseOutputSteam instance    
    //
    public BaseOutputStream pointsToStream(PointExt2D[] pts,boolean isPacked) {
        // Besides filling the returned stream, writeData adds the rings to this Area. A write
        // error is only printed, and the stream is still returned with whatever was written before
        // it.
        BaseOutputStream areaOut = null;
        try {
            if (isPacked) {
                areaOut = new PackedOutputStream();
            } else {
                areaOut = new UnpackedOutputStream();
            }
            writeData(pts,areaOut);
            areaOut.close();
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
        return areaOut;
    }

    // Method getBoundary
    // that obtains Area boundaries as a Rectangle2D instance.
    //
    // Input:		pts - an incoming array of points 
    //
    // Output:      Rectangle2D instance    
    //
    private Rectangle2D getBoundary(PointExt2D[] pts) {
        // When this Area already holds geometry, its bounds are used; otherwise the box is
        // computed from the raw points. Example: points (1,4), (3,2) and (2,6) give x from 1 to 3
        // and y from 2 to 6, a rectangle at (1,2) of width 2 and height 4.
        Rectangle2D result = null;
        double minX    = Double.MAX_VALUE;
        double minY    = Double.MAX_VALUE;
        double maxX    = -Double.MAX_VALUE;
        double maxY    = -Double.MAX_VALUE;
        if (!isEmpty()) {
            result = this.getBounds2D();
        } else {
            for (int index = 0;index < pts.length;index++) {
                minX = Math.min(minX, pts[index].x);
                minY = Math.min(minY, pts[index].y);
                maxX = Math.max(maxX, pts[index].x);
                maxY = Math.max(maxY, pts[index].y);
            }
            result = new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);
        }
        return result;
    }

    // Method writeData
    // that stores the geometry of Area into a array of bytes.
    //
    // Input:		pts - an incoming array of points 
    //              areaOut - Tool for writing data into a array of bytes
    //
    // Output:      none returns    
    //
    public void writeData(PointExt2D[] pts,BaseOutputStream areaOut) {
        // Stores pts in the layout readData expects. As a side effect it adds the rings to this
        // Area, whose bounds then set the stream's reference corner. Several rings are nested by
        // ringsToTree and written level by level. A single ring, or an array too short to form
        // rings, is written as one level with one ring. A null array writes nothing, and a write
        // error is only printed.
        try {
            if (pts != null) {
                // pointsToRings must run first: for a single ring it adds that ring to this Area
                // and returns null, which the getBoundary call in the else branch relies on.
                ArrayList rings = pointsToRings(pts);
                if (rings != null) {
                    // rings can be nested, so build the tree of rings
                    ArrayList tree = ringsToTree(rings);
                    if (tree != null) {
                        if (tree.size() > 0) {
                            int i = 0;
                            int levelSize = tree.size();
                            while (i < levelSize) {
                                // The whole tree is applied to this Area before the bounds are
                                // taken, so the stored corner is the box of the combined geometry.
                                nodeToArea((AreaNode) tree.get(i++), true);
                            }
                            Rectangle2D bounds = this.getBounds2D();
                            // setBoundary takes minX, maxX, minY, maxY in that order, while the
                            // header is written as minX, minY, maxX, maxY.
                            areaOut.setBoundary(bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY());
                            areaOut.writeDouble(areaOut.minX);
                            areaOut.writeDouble(areaOut.minY);
                            areaOut.writeDouble(areaOut.maxX);
                            areaOut.writeDouble(areaOut.maxY);
                            // levelNodes holds one nesting level at a time, starting with the
                            // roots. Each pass writes its rings and then gathers all their
                            // children, in parent order, as the next level, so the output is
                            // breadth-first.
                            AreaNode[] levelNodes = new AreaNode[levelSize];
                            tree.toArray(levelNodes);
                            while (levelSize>0) {
                                // The ring count goes out as one byte and is read back as
                                // unsigned, 0 to 255, with zero reserved to end the data.
                                areaOut.writeByte(levelSize);
                                int newLevelSize = 0;
                                for (int idx = 0;idx < levelSize;idx++) {
                                    AreaNode areaNode = levelNodes[idx];
                                    // idxFrom and idxTill are inclusive and exclude the ring's
                                    // closing point. For example, idxFrom 0 and idxTill 2 give a
                                    // count of 3; the reader appends the closing copy itself.
                                    areaOut.writeInt(areaNode.idxTill - areaNode.idxFrom + 1);
                                    for (int vertexIdx = areaNode.idxFrom;vertexIdx <= areaNode.idxTill;vertexIdx++) {
                                        PointExt2D pt = pts[vertexIdx];
                                        // Coordinates are stored as float offsets from the minimum
                                        // corner; for example, x = 1000.25 with minX = 1000 is
                                        // written as 0.25.
                                        areaOut.writeFloat((float) (pt.x-areaOut.minX));
                                        areaOut.writeFloat((float) (pt.y-areaOut.minY));
                                        areaOut.writeByte(pt.s);
                                    }
                                    if (areaNode.children != null) {
                                        newLevelSize += areaNode.children.size();
                                    }
                                }
                                if (newLevelSize > 0) {
                                    AreaNode[] newLevelNodes = new AreaNode[newLevelSize];
                                    int newLevelIdx = 0;
                                    for (int levelIdx = 0;levelIdx < levelSize;levelIdx++) {
                                        AreaNode areaNode = levelNodes[levelIdx];
                                        if (areaNode.children != null) {
                                            for (int childIdx = 0;childIdx < areaNode.children.size();childIdx++) {
                                                newLevelNodes[newLevelIdx++] = (AreaNode) areaNode.children.get(childIdx);
                                            }
                                        }
                                    }
                                    levelNodes = newLevelNodes;
                                }
                                levelSize = newLevelSize;
                            }
                        }
                        // The zero count ends the level list; readData and bytesToPoints stop
                        // reading there.
                        areaOut.writeByte(0);
                    }
                } else {
                    // If only single ring, there is no need for building tree,
                    // the points are written as one level with one ring.
                    Rectangle2D bounds = getBoundary(pts);
                    // pointsToRings has already added the lone ring to this Area, so getBoundary
                    // takes that Area's bounds. It falls back to the points themselves only when
                    // fewer than three points were given and nothing was added. The corner is set
                    // field by field here instead of through setBoundary.
                    areaOut.minX = bounds.getMinX();
                    areaOut.maxX = bounds.getMaxX();
                    areaOut.minY = bounds.getMinY();
                    areaOut.maxY = bounds.getMaxY();
                    areaOut.writeDouble(areaOut.minX);
                    areaOut.writeDouble(areaOut.minY);
                    areaOut.writeDouble(areaOut.maxX);
                    areaOut.writeDouble(areaOut.maxY);
                    int levelSize = 1;
                    areaOut.writeByte(levelSize);
                    // The final point is left out as the ring's closing copy; readData appends a
                    // copy of the first point in its place.
                    areaOut.writeInt(pts.length-1);
                    for (int vertexIdx = 0;vertexIdx < pts.length-1;vertexIdx++) {
                        PointExt2D pt = pts[vertexIdx];
                        areaOut.writeFloat((float) (pt.x-areaOut.minX));
                        areaOut.writeFloat((float) (pt.y-areaOut.minY));
                        areaOut.writeByte(pt.s);
                    }
                    areaOut.writeByte(0);
                }
            }
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
    }	

    // Method bytesToPoints
    // that extracts points representing Area from a array of bytes.
    //
    // Input:		inBytes  - Input bytes array 
    //              isPacked - Indicates whether compression of data is on 
    //
    // Output:      array of points or null if there are none    
    //
    public PointExt2D[] bytesToPoints(byte[] inBytes,boolean isPacked) {
        // Flattens all rings into one list of absolute points, in the form pointsToRings reads:
        // each ring is followed by a copy of its first point, with bit 0 of the status cleared.
        // Nesting levels are not kept, so the tree is rebuilt from the geometry. Returns null when
        // no point was read or reading fails.
        ArrayList<PointExt2D> resultPoints = null;
        try {
            BaseInputStream areaIn;
            if (isPacked) {
                areaIn = new PackedInputStream(inBytes);
            } else {
                areaIn = new UnpackedInputStream(inBytes);
            }
            if (areaIn != null) {
                resultPoints = new ArrayList();
                // xCoor, yCoor and status keep each ring's first point so the closing copy can be
                // appended after the ring.
                double xCoor = 0;
                double yCoor = 0; 
                byte   status= 0;

                double xMin    = areaIn.readDouble();
                double yMin    = areaIn.readDouble();
                // The maximum corner is read only to move past it.
                areaIn.readDouble();
                areaIn.readDouble();
                int levelSize = areaIn.readUnsignedByte();
                while (levelSize > 0) {
                    for (int levelIdx = 0;levelIdx < levelSize;levelIdx++) {
                        int vertexSize = areaIn.readInt();
                        if (vertexSize > 0) {
                            for (int vertexIdx = 0;vertexIdx < vertexSize;vertexIdx++) {
                                if (vertexIdx != 0)
                                    resultPoints.add(new PointExt2D(areaIn.readFloat() + xMin,areaIn.readFloat() + yMin,areaIn.readByte()));
                                else {
                                    xCoor  = areaIn.readFloat() + xMin;
                                    yCoor  = areaIn.readFloat() + yMin;
                                    status = areaIn.readByte();
                                    resultPoints.add(new PointExt2D(xCoor,yCoor,status));
                                }
                            }
                            // close the ring with a copy of its first point
                            resultPoints.add(new PointExt2D(xCoor,yCoor,(byte) (status & ~1)));
                        }
                    }
                    levelSize = areaIn.readUnsignedByte();
                }
                areaIn.close();
            }
        } catch (IOException ioe) {
            System.out.println(ioe);
            resultPoints = null;
        }
        // An empty result, as with a stream whose first level count is zero, is returned as null
        // rather than as an empty array.
        PointExt2D[] result = resultPoints != null && resultPoints.size() > 0 ? resultPoints.toArray(new PointExt2D[resultPoints.size()]) : null;
        return result;
    }

    /**
     * One ring while rings are being nested. area is its filled outline, and idxFrom and idxTill
     * give the inclusive range of its points in the source array, without the closing point.
     * children lists the rings directly inside it and is null until the first one is found.
     */
    private class AreaNode {

        Area area;
        int idxFrom;
        int idxTill;
        ArrayList children;

        public AreaNode(Area clipArea,int idxFrom,int idxTill) {
            this.area    = clipArea;
            this.idxFrom = idxFrom;
            this.idxTill = idxTill;
            children       = null;
        }
    }

    /**
     * Applies a node and its subtree with alternating sign. Example: an outer square is added, a
     * hole inside it subtracted, and an island inside the hole added again, since each level of
     * recursion flips plus.
     */
    private void nodeToArea(AreaNode areaNode,boolean plus) {
        if (plus)
            this.add(areaNode.area);
        else
            this.subtract(areaNode.area);
        if (areaNode.children != null) {
            for (int idx = 0;idx < areaNode.children.size();idx++) {
                nodeToArea((AreaNode) areaNode.children.get(idx),!plus);
            }
        }
    }

    /**
     * Inserts anyNode into the list of sibling nodes nodesTree. If an overlapping sibling contains
     * it, it descends into that sibling's children and stops. If it contains a sibling, that
     * sibling is moved under anyNode. Otherwise it stays at this level and is appended at the end.
     */
    private void processNode(ArrayList nodesTree,AreaNode anyNode) {
        int j           = 0;
        boolean isContained = false;
        while (j < nodesTree.size() && !isContained) {
            AreaNode jthNode = (AreaNode) nodesTree.get(j);
            if (this.intersects(anyNode.area, jthNode.area)) {
                // subtracts(jth, any) is true when any minus jth is empty, that is, when any lies
                // wholly inside jth; for example, a square spanning 2..4 inside a square spanning
                // 0..10.
                if (this.subtracts(jthNode.area,anyNode.area)) {
                    if (jthNode.children == null)
                        jthNode.children = new ArrayList();
                    processNode(jthNode.children,anyNode);
                    isContained = true;
                    continue;
                } else if (this.subtracts(anyNode.area,jthNode.area)) {
                    if (anyNode.children == null)
                        anyNode.children = new ArrayList();
                    // The removed sibling is reinserted into anyNode's children through
                    // processNode so it nests correctly among them. j is not advanced because the
                    // removal moves the next sibling into slot j.
                    processNode(anyNode.children,(AreaNode) nodesTree.remove(j));
                    continue;
                }
            }
            // Siblings that overlap only partly, or not at all, leave anyNode at this level.
            j++;
        }
        if (!isContained) {
            nodesTree.add(anyNode);
        }
    }

    /**
     * Builds the nesting forest by taking rings from the front of the list one at a time, so the
     * passed list is emptied; returns null for a null or empty list. A ring inserted after a ring
     * it contains pulls that ring under itself in processNode.
     */
    private ArrayList ringsToTree(ArrayList rings) {
        ArrayList nodesTree = null;
        if (rings != null && rings.size() > 0) {
            nodesTree = new ArrayList();
            while (rings.size() > 0) {
                processNode(nodesTree, (AreaNode) rings.remove(0)); 
            }
        }
        return nodesTree;
    }

    /**
     * Splits the point array into closed rings. A ring starts at a sentry point and ends at the
     * next point with exactly the same coordinates, or at the array's last point; each ring
     * becomes a closed Path2D wrapped in an Area. Example: A,B,C,A,D,E,F,D yields nodes for
     * indices 0..2 and 4..6. If the first ring ends at the last index, it is added directly to
     * this Area and null is returned; fewer than three points also give null.
     */
    private ArrayList<AreaNode> pointsToRings(PointExt2D[] pts) {
        ArrayList<AreaNode> rings = null;
        if (pts.length > 2) {
            Path2D.Double gp = null;
            PointExt2D ptSentry  = null;
            PointExt2D ptCurrent = null;
            int idxFirst  = -1;

            for (int idx = 0;idx < pts.length;idx++) {
                ptCurrent = pts[idx];
                if (ptSentry == null) {
                    ptSentry = ptCurrent;
                    gp      = new Path2D.Double();
                    gp.moveTo(ptSentry.x, ptSentry.y);
                    idxFirst = idx;
                } else {
                    // Closure is detected by exact coordinate equality with the ring's first
                    // point; a point merely close to it continues the ring.
                    boolean isLastVertex = ptCurrent.x == ptSentry.x && ptCurrent.y == ptSentry.y;
                    if (idx == pts.length-1 && !isLastVertex) {
                        gp.lineTo(ptCurrent.x,ptCurrent.y);
                        isLastVertex = true;
                    }

                    if (isLastVertex) { // close ring
                        gp.closePath();
                        Area area = new Area(gp);
                        if (rings == null) {
                            // Only a first ring that ends on the last point reaches this branch,
                            // so a lone ring does not go into the list.
                            if (idx == pts.length-1) { // single ring
                                this.add(area);
                            } else {
                                rings = new ArrayList<>();
                                // idx-1 leaves the closing point out of the stored range, which
                                // writeData relies on when counting vertices.
                                rings.add(new AreaNode(area, idxFirst, idx-1));
                            }
                        } else {
                            rings.add(new AreaNode(area, idxFirst, idx-1));
                        }
                        ptSentry = null;
                    } else // continue ring
                        gp.lineTo(ptCurrent.x, ptCurrent.y);
                }
                // Arcs are handled as in createSimpleArea: a well-formed arc is appended to the
                // current ring's path, and a three-point arc skips its middle point.
                if ((ptCurrent.s & 0x20) != 0 && idx < pts.length-2) { // В геометрии площади дуга всегда заданна тремя точками, и поэтому занимает три слота
                    ArcExt2D arc = new ArcExt2D(ptCurrent,pts[idx+1],pts[idx+2],false);
                    if (arc.isWellFormed) {
                        gp.append(arc,true);
                        if (arc.is3PtsArc) {
                            idx++;
                        }
                    }
                }
            }
        }
        return rings;
    }

    /**
     * Tests whether curve crosses this area or has a segment end point inside it. For every
     * non-moveto segment of this area's path, the whole curve path is walked and each curve
     * segment is compared with the area segment; the first hit ends both loops. Segments are taken
     * unflattened: cubic segments go through the curve tests, while quadratic segments are tested
     * as the straight chord between their end points.
     */
    public boolean crosses(Shape curve) {
        double[] areaPoints    = new double[6];
        double[] curvePoints   = new double[6];
        Point2D.Double areaFirstPoint  = new Point2D.Double(Double.NaN,Double.NaN);
        Point2D.Double areaFromPoint   = new Point2D.Double(Double.NaN,Double.NaN);
        Point2D.Double areaTillPoint   = new Point2D.Double(Double.NaN,Double.NaN);
        Point2D.Double curveFirstPoint = new Point2D.Double(Double.NaN,Double.NaN);
        Point2D.Double curveFromPoint  = new Point2D.Double(Double.NaN,Double.NaN);
        Point2D.Double curveTillPoint  = new Point2D.Double(Double.NaN,Double.NaN);
        boolean crosses        = false;

        PathIterator areaFlatIterator = this.getPathIterator(null);
        while (!areaFlatIterator.isDone() && !crosses) {
            final int areaPointType = areaFlatIterator.currentSegment(areaPoints);
            // SEG_CLOSE returns no coordinates, so its end point is replaced below by the ring
            // start recorded at the last moveto; quad and cubic segments end at their last
            // coordinate pair.
            areaTillPoint.x = areaPoints[0];
            areaTillPoint.y = areaPoints[1];
            // Запомнить начальную точку контура
            if (areaPointType==PathIterator.SEG_MOVETO) {
                areaFirstPoint.x = areaTillPoint.x;
                areaFirstPoint.y = areaTillPoint.y;
            } else {
                if (areaPointType==PathIterator.SEG_CLOSE) {// Если дошли до конца области - проверить с начальной точкой area
                    areaTillPoint.x = areaFirstPoint.x;
                    areaTillPoint.y = areaFirstPoint.y;
                } else if (areaPointType==PathIterator.SEG_QUADTO) {
                    areaTillPoint.x = areaPoints[2];
                    areaTillPoint.y = areaPoints[3];
                } else if (areaPointType==PathIterator.SEG_CUBICTO) {
                    areaTillPoint.x = areaPoints[4];
                    areaTillPoint.y = areaPoints[5];
                }

                // The curve iterator is created afresh for each area segment, so every area
                // segment is checked against the full curve.
                PathIterator curveFlatIterator = curve.getPathIterator(null);
                while (!curveFlatIterator.isDone() && !crosses) {
                    final int curvePointType = curveFlatIterator.currentSegment(curvePoints);
                    curveTillPoint.x = curvePoints[0];
                    curveTillPoint.y = curvePoints[1];
                    if (curvePointType==PathIterator.SEG_MOVETO) {
                        curveFirstPoint.x = curveTillPoint.x;
                        curveFirstPoint.y = curveTillPoint.y;
                    } else {
                        if (curvePointType==PathIterator.SEG_CLOSE) {
                            curveTillPoint.x = curveFirstPoint.x;
                            curveTillPoint.y = curveFirstPoint.y;
                        } else if (curvePointType==PathIterator.SEG_QUADTO) {
                            curveTillPoint.x = curvePoints[2];
                            curveTillPoint.y = curvePoints[3];
                        } else if (curvePointType==PathIterator.SEG_CUBICTO) {
                            curveTillPoint.x = curvePoints[4];
                            curveTillPoint.y = curvePoints[5];
                        }
                        // The from points start as NaN, so no test runs until both paths have
                        // supplied a previous point.
                        if (!Double.isNaN(curveFromPoint.x) && !Double.isNaN(areaFromPoint.x)) {// fromPoint "exist"
                            if (curvePointType==PathIterator.SEG_CUBICTO) {
                                if (areaPointType==PathIterator.SEG_CUBICTO) {
                                    crosses = VectorExt2D.intersect(curveFromPoint,curveTillPoint,
                                                    new Point2D.Double(curvePoints[0],curvePoints[1]),
                                                    new Point2D.Double(curvePoints[2],curvePoints[3]),
                                                    areaFromPoint,areaTillPoint,
                                                    new Point2D.Double(areaPoints[0],areaPoints[1]),
                                                    new Point2D.Double(areaPoints[2],areaPoints[3]))
                                                    || this.contains(curveFromPoint) || this.contains(curveTillPoint);
                                } else {
                                    crosses = VectorExt2D.curveIntersect(curveFromPoint,curveTillPoint,
                                                    new Point2D.Double(curvePoints[0],curvePoints[1]),
                                                    new Point2D.Double(curvePoints[2],curvePoints[3]),
                                                    areaFromPoint,areaTillPoint)
                                                    || this.contains(curveFromPoint) || this.contains(curveTillPoint);												
                                }
                            } else if (areaPointType==PathIterator.SEG_CUBICTO) {
                                crosses = VectorExt2D.curveIntersect(areaFromPoint,areaTillPoint,
                                                new Point2D.Double(areaPoints[0],areaPoints[1]),
                                                new Point2D.Double(areaPoints[2],areaPoints[3]),
                                                curveFromPoint,curveTillPoint)
                                                || this.contains(curveFromPoint) || this.contains(curveTillPoint);
                            } else {
                                crosses = VectorExt2D.intersect(areaFromPoint,areaTillPoint,curveFromPoint,curveTillPoint) || this.contains(curveFromPoint) || this.contains(curveTillPoint);
                            }
                        }
                    }
                    // Сохранить предыдущую точку кривой
                    curveFromPoint.x = curveTillPoint.x;
                    curveFromPoint.y = curveTillPoint.y;
                    curveFlatIterator.next();
                }
            }
            // Сохранить предыдущую точку области
            areaFromPoint.x = areaTillPoint.x;
            areaFromPoint.y = areaTillPoint.y;
            areaFlatIterator.next();
        }

        return crosses;
    }

    /**
     * Returns the first segment of the flattened curve that intersects an edge of the flattened
     * area, or null if none does. Both paths are flattened with flatness 0.1, so only moveto,
     * lineto and close segments appear. Only lineto segments are compared on either side, and
     * area1Point and curve1Point carry each path's previous point.
     */
    public Line2D.Double getCrossingLine(Shape curve) {
        final float FLATNESS = 0.1f;
        double[] areaPoints    = new double[6];
        double[] curvePoints   = new double[6];
        Point2D.Double area1Point   = new Point2D.Double();
        Point2D.Double area2Point   = new Point2D.Double();
        Point2D.Double curve1Point  = new Point2D.Double();
        Point2D.Double curve2Point  = new Point2D.Double();
        PathIterator curveFlatIterator;
        Line2D.Double crossingLine = null;

        PathIterator areaFlatIterator = this.getPathIterator(null, FLATNESS);
        while (!areaFlatIterator.isDone() && crossingLine == null) {
            final int areaPointType = areaFlatIterator.currentSegment(areaPoints);
            area2Point.x = areaPoints[0];
            area2Point.y = areaPoints[1];
            if (areaPointType==PathIterator.SEG_LINETO) {
                curveFlatIterator = curve.getPathIterator(null, FLATNESS);
                while (!curveFlatIterator.isDone() && crossingLine == null) {
                    final int curvePointType = curveFlatIterator.currentSegment(curvePoints);
                    curve2Point.x = curvePoints[0];
                    curve2Point.y = curvePoints[1];
                    if (curvePointType==PathIterator.SEG_LINETO) {
                        if (VectorExt2D.intersect(area1Point,area2Point,curve1Point,curve2Point)) {
                            crossingLine = new Line2D.Double(curve1Point,curve2Point);
                        }
                    }
                    // Сохранить предыдущую точку кривой
                    curve1Point.x = curve2Point.x;
                    curve1Point.y = curve2Point.y;
                    curveFlatIterator.next();
                }
            }
            // Сохранить предыдущую точку области
            area1Point.x = area2Point.x;
            area1Point.y = area2Point.y;
            areaFlatIterator.next();
        }
        return crossingLine;
    }

    /**
     * Collects every segment of the flattened curve that intersects an edge of the flattened area
     * or has an end point inside this area. Unlike getCrossingLine, closing edges count on both
     * sides and are rebuilt from the recorded subpath start. The curve is walked once per area
     * edge and a match is added on each pass, so a segment inside the area appears once per area
     * edge. An empty list means no segment qualified.
     */
    public List<Line2D.Double> containsOrIntersectsLines(Shape curve) {
        final float FLATNESS = 0.1f;
        double[] areaPoints    = new double[6];
        double[] curvePoints   = new double[6];
        Point2D.Double area1Point   = new Point2D.Double();
        Point2D.Double area2Point   = new Point2D.Double();
        Point2D.Double curve1Point  = new Point2D.Double();
        Point2D.Double curve2Point  = new Point2D.Double();
        Point2D.Double areaFirstPoint  = new Point2D.Double();
        Point2D.Double curveFirstPoint = new Point2D.Double();
        PathIterator curveFlatIterator = null;
        List<Line2D.Double> crossingLines = new ArrayList();

        PathIterator areaFlatIterator = this.getPathIterator(null, FLATNESS);
        while (!areaFlatIterator.isDone()) {
            final int areaPointType = areaFlatIterator.currentSegment(areaPoints);
            // Посчитать начальную точку
            if (areaPointType==PathIterator.SEG_MOVETO) {
                // A moveto starts a new subpath: its point is both the start used by a later close
                // and the previous point for the next edge.
                areaFirstPoint.x = areaPoints[0];
                areaFirstPoint.y = areaPoints[1];
                area1Point.x = areaPoints[0];
                area1Point.y = areaPoints[1];
            }
            if (areaPointType==PathIterator.SEG_LINETO) {
                area2Point.x = areaPoints[0];
                area2Point.y = areaPoints[1];
            } else if (areaPointType==PathIterator.SEG_CLOSE) {// Если дошли до конца области - проверить с начальной точкой area
                area2Point.x = areaFirstPoint.x;
                area2Point.y = areaFirstPoint.y;
            }
            if (areaPointType==PathIterator.SEG_LINETO || areaPointType==PathIterator.SEG_CLOSE) {
                curveFlatIterator = curve.getPathIterator(null, FLATNESS);
                while (!curveFlatIterator.isDone()) {
                    final int curvePointType = curveFlatIterator.currentSegment(curvePoints);
                    // Сохранить начальную точку 
                    if (curvePointType==PathIterator.SEG_MOVETO) {
                        curveFirstPoint.x = curvePoints[0];
                        curveFirstPoint.y = curvePoints[1];
                        curve1Point.x = curvePoints[0];
                        curve1Point.y = curvePoints[1];
                    }
                    if (curvePointType==PathIterator.SEG_LINETO) {
                        curve2Point.x = curvePoints[0];
                        curve2Point.y = curvePoints[1];
                    } else if (curvePointType==PathIterator.SEG_CLOSE) {
                        curve2Point.x = curveFirstPoint.x;
                        curve2Point.y = curveFirstPoint.y;
                    }
                    if (curvePointType==PathIterator.SEG_LINETO || curvePointType==PathIterator.SEG_CLOSE) {
                        if (VectorExt2D.intersect(area1Point,area2Point,curve1Point,curve2Point)
                                        || this.contains(curve1Point) || this.contains(curve2Point)) {
                            crossingLines.add(new Line2D.Double(curve1Point,curve2Point));
                        }
                        // Сохранить предыдущую точку кривой
                        curve1Point.x = curve2Point.x;
                        curve1Point.y = curve2Point.y;
                    }
                    curveFlatIterator.next();
                }
                // Сохранить предыдущую точку области
                area1Point.x = area2Point.x;
                area1Point.y = area2Point.y;
            }
            areaFlatIterator.next();
        }	
        return crossingLines;
    }

    /**
     * Intersects a copy, since Area.intersect changes the area it is called on; a null argument
     * gives false.
     */
    public boolean intersects(Area anyArea) {
        boolean intersects = false;
        if (anyArea != null) {
            Area checkArea = new Area(anyArea);
            checkArea.intersect(this);
            intersects = !checkArea.isEmpty();
        }
        return intersects;
    }

    /**
     * True when lhs and rhs share a region that encloses area; the test runs on a copy of rhs, so
     * neither argument changes.
     */
    public boolean intersects(Area lhs,Area rhs) {
        Area checkArea = new Area(rhs);
        checkArea.intersect(lhs);
        return !checkArea.isEmpty();
    }

    /**
     * True when rhs lies wholly inside lhs, because rhs minus lhs leaves nothing. Example: lhs a
     * square spanning 0..10 and rhs a square spanning 2..4 give true; swapped, they give false.
     */
    public boolean subtracts(Area lhs,Area rhs) {
        Area checkArea = new Area(rhs);
        checkArea.subtract(lhs);
        return checkArea.isEmpty();
    }
    /**
     * Maps a PathIterator segment type to its constant name for Print; unknown values give
     * SEG_UNKNOWN.
     */
    private String segmentName(int segment) {
        String result = "";
        switch (segment) {
        case PathIterator.SEG_MOVETO:
            result = "SEG_MOVETO";
            break;
        case PathIterator.SEG_LINETO:
            result = "SEG_LINETO";
            break;
        case PathIterator.SEG_QUADTO:
            result = "SEG_QUADTO";
            break;
        case PathIterator.SEG_CUBICTO:
            result = "SEG_CUBICTO";
            break;
        case PathIterator.SEG_CLOSE:
            result = "SEG_CLOSE";
            break;
        default:
            result = "SEG_UNKNOWN";
        }
        return result;
    }

    /**
     * Prints each segment of this area's path with its first coordinate pair, plus the second and
     * third pairs for cubic segments. coordsPath is zeroed before each segment because close and
     * shorter segments leave slots unwritten.
     */
    public void Print() {
        double[] coordsPath = new double[6];
        PathIterator pathIterator = getPathIterator(null);
        int vIdx = 0;
        while (!pathIterator.isDone()) {
            for (int idx = 0;idx < 6;idx++)
                coordsPath[idx] = 0d;
            int seg = pathIterator.currentSegment(coordsPath);
            System.out.println("~~~Vertex<"+vIdx+">~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            System.out.println("[1 pair] X= "+coordsPath[0]+" Y="+coordsPath[1]+" S="+segmentName(seg));
            if (seg == PathIterator.SEG_CUBICTO) {
                System.out.println("[2 pair] X= "+coordsPath[2]+" Y="+coordsPath[3]+" S="+segmentName(seg));
                System.out.println("[3 pair] X= "+coordsPath[4]+" Y="+coordsPath[5]+" S="+segmentName(seg));
            }
            vIdx++;
            pathIterator.next();
        }
        System.out.println("~~~Vertices end~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }
}
