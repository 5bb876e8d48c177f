/*
 * Strokes a path by repeating a pattern of shapes along each straight piece, spacing whole copies
 * evenly, and when connectToEndsOfSegment is set, filling the leftover ends with boxes from
 * LineParsed.getBox4Pattern. createStrokedShape flattens the outline, walks it segment by segment
 * and appends translated, rotated copies of every pattern shape to a single Path2D result.
 */
package gim.graph;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.List;

public class ShapeStroke implements Stroke {

	public enum Strategy {
		WRAP,
		CENTER
	};

    private Shape[] shapes;

    /**
     * Length of one pattern repetition measured along the line.
     */
    private double totalWidth;
    
    private boolean connectToEndsOfSegment;
    private double lineWidth;
    
    private double onePixelWidth;

    public ShapeStroke(List<Shape> shapes, double totalWidth, double lineWidth,
    		boolean connectToEndsOfLine, double onePixelWidth) {
       this.shapes = shapes.toArray(new Shape[shapes.size()]);
       this.totalWidth = totalWidth;
       this.lineWidth = lineWidth;
       this.connectToEndsOfSegment = connectToEndsOfLine;
       this.onePixelWidth = onePixelWidth;
    }

    
    
    @Override
    public Shape createStrokedShape(Shape shape) {
       Path2D.Double result = new Path2D.Double();
       
       // Flattening with flatness 1 turns curves into straight segments, so only move, line and
       // close segments reach the switch.
       PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), 1);
       double points[] = new double[6];
       double firstX = 0, firstY = 0;
       double lastX = 0, lastY = 0;
       double thisX = 0, thisY = 0;
       int type = 0;
       int shapeCount = shapes.length;

       while (!it.isDone()) {
          type = it.currentSegment(points);
          switch (type) {
          case PathIterator.SEG_MOVETO:
             firstX = lastX = points[0];
             firstY = lastY = points[1];
             break;
          case PathIterator.SEG_CLOSE:
             // closing segment is drawn as a line back to the subpath start
             points[0] = firstX;
             points[1] = firstY;
          case PathIterator.SEG_LINETO: {
             thisX = points[0];
             thisY = points[1];
             
             double deltaX = thisX - lastX;
             double deltaY = thisY - lastY;
             
             double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
             double angleRad = Math.atan2(deltaY, deltaX);
             
             
             AffineTransform tr = new AffineTransform();
             // Whole repetitions that fit, with the remainder split equally between both ends;
             // e.g. distance 10 and totalWidth 3 give 3 copies, offset 0.5, copies starting at
             // 0.5, 3.5 and 6.5. When distance is below totalWidth no copy is placed and the two
             // caps each cover half the segment.
             int elementsCount = (int) (distance / totalWidth);
             double lineStartOffset = (distance - elementsCount * totalWidth) / 2;
             double xOffset = deltaX * lineStartOffset / distance;
             double startX = lastX + xOffset;
             // deltaX and deltaY shrink to the span between the two offsets, so each step in the
             // loop is that span divided by the count.
             deltaX = deltaX - 2 * xOffset;
             double yOffset = deltaY * lineStartOffset / distance;
             double startY = lastY + yOffset;
             deltaY = deltaY - 2 * yOffset;
             
             if (connectToEndsOfSegment && lineStartOffset > 0) {
               Shape cap = LineParsed.getBox4Pattern(new Point2D.Double(lastX, lastY),
                     new Point2D.Double(startX, startY), lineWidth, onePixelWidth);
               result.append(cap, false);
             }
             
             for (int i = 0; i < elementsCount; i++) {
                for (int shIdx = 0; shIdx < shapeCount; shIdx++) {
                   // Every shape is placed at the same start point and turned to the segment
                   // direction, so together the array forms one repetition.
                   tr.setToTranslation(startX, startY);
                   tr.rotate(angleRad);
                   result.append(tr.createTransformedShape(shapes[shIdx]), false);
                }
                
                startX += deltaX / elementsCount;
                startY += deltaY / elementsCount;
             }
             
             // After the loop startX/startY sit at the end of the last copy, so this cap covers
             // the remaining stretch to the segment end.
             if (connectToEndsOfSegment && lineStartOffset > 0) {
               Shape cap = LineParsed.getBox4Pattern(new Point2D.Double(startX, startY),
                     new Point2D.Double(thisX, thisY), lineWidth, onePixelWidth);
               result.append(cap, false);
             }

             // The next segment is measured from where this one ended.
             lastX = thisX;
             lastY = thisY;
          }
             break;
          }

          it.next();
       }

       return result;
    }

}
