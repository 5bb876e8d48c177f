package gim.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;

/**
 * Flattening PathIterator that skips points closer than the stroke pattern length.
 */
public class StrokePathIterator implements PathIterator {
  private PathIterator    pathIterator;
  private AffineTransform affineTransform;
  private double          patternLength;
  private double          currentCoords[];
  private int             currentSegment;
  // All-state flags for skipping pathIterator
  private boolean         isDone;
  private boolean         isLastPoint;
  
  /**
   * A float literal, so the stored value is the float nearest 1e-5, widened to double.
   */
  public static final double FLATNESS = 0.00001f;  
  public StrokePathIterator(PathIterator pathIterator,
      AffineTransform affineTransform, double patternLength) {
    // Flattening turns curves into SEG_LINETO runs, so only SEG_MOVETO, SEG_LINETO and SEG_CLOSE
    // come out.
    this.pathIterator = new FlatteningPathIterator(pathIterator, FLATNESS);
    // The factor equals 1 + FLATNESS, so a point exceeding patternLength by less than this
    // relative margin counts as within it.
    this.patternLength = 1.0000099999997474 * patternLength;
    this.affineTransform = affineTransform;
    this.currentCoords = null;
    this.currentSegment = Integer.MIN_VALUE;

    // An empty input path makes this iterator done at once.
    this.isDone = pathIterator.isDone();
    this.isLastPoint = pathIterator.isDone();
  }

  public int currentSegment(float[] coords) {
    if (currentCoords == null) {
      // initialize current point
      currentCoords = new double[6];
      currentSegment = pathIterator.currentSegment(currentCoords);
    }
    // amount of points to copy
    int numPts = 1;
    switch (currentSegment) {
      case SEG_LINETO :
        numPts = 1;
        break;
      case SEG_QUADTO :
        numPts = 2;
        break;
      case SEG_CUBICTO :
        numPts = 3;
        break;
      case SEG_CLOSE :
        break;
    }
    if (currentSegment != SEG_CLOSE) {
      // apply affine transform
      if (affineTransform != null) {
        affineTransform.transform(currentCoords, 0, coords, 0, numPts);
      } else {
        coords[0] = (float) currentCoords[0];
        coords[1] = (float) currentCoords[1];
        coords[2] = (float) currentCoords[2];
        coords[3] = (float) currentCoords[3];
        coords[4] = (float) currentCoords[4];
        coords[5] = (float) currentCoords[5];
      }
    }
    return currentSegment;
  }

  public int currentSegment(double[] coords) {
    if (currentCoords == null) {
      // initialize current point
      currentCoords = new double[6];
      currentSegment = pathIterator.currentSegment(currentCoords);
    }
    // amount of points to copy
    int numPts = 1;
    switch (currentSegment) {
      case SEG_LINETO :
        numPts = 1;
        break;
      case SEG_QUADTO :
        numPts = 2;
        break;
      case SEG_CUBICTO :
        numPts = 3;
        break;
      case SEG_CLOSE :
        break;
    }
    if (currentSegment != SEG_CLOSE) {
      // apply affine transform
      if (this.affineTransform != null) {
        this.affineTransform.transform(currentCoords, 0, coords, 0, numPts);
      } else {
        System.arraycopy(currentCoords, 0, coords, 0, numPts * 2);
      }
    }
    return currentSegment;
  }

  public int getWindingRule() {
    return pathIterator.getWindingRule();
  }

  public boolean isDone() {
    return this.isDone;
  }

  public void next() {
    //skip points until we need to re-draw something
    
    this.isDone = isLastPoint;
   // currentCoords must already be filled, so currentSegment has to be called before next().
   double oldX = currentCoords[0];
   double oldY = currentCoords[1];
   boolean isGeneralized = false;
    boolean isFirstIteration = true;
    while (!isLastPoint && !isGeneralized) {
      pathIterator.next();
      if (!pathIterator.isDone()) {
        currentSegment = pathIterator.currentSegment(currentCoords);
        double dX = currentCoords[0] - oldX;
        double dY = currentCoords[1] - oldY;
        double dL = Math.sqrt(dX * dX + dY * dY);
        // Line-to points within patternLength in straight-line distance of the last emitted point
        // are skipped. A farther point directly after it is kept as is; after skipped points it is
        // pulled back to the largest whole multiple of patternLength: with patternLength 2 and a
        // point 5 away, dV is 4/5 and it lands 4 away.
        if (currentSegment == SEG_MOVETO || currentSegment == SEG_CLOSE) {
          isGeneralized = true;
        } else if (dL > patternLength) {
          if (!isFirstIteration) {
            double dV = (patternLength * Math.floor(dL / patternLength)) / dL;          
            currentCoords[0] = oldX + dX * dV;
            currentCoords[1] = oldY + dY * dV;
            currentSegment = SEG_LINETO;           
          }
          isGeneralized = true;  
        }
        else {
          isFirstIteration = false;
        }      
      }
      else {
        isLastPoint = true;
      }
    }    
  }  
}
