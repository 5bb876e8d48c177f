package gim.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * Generalizing PathIterator for a path element.
 */
public class GeneralizingPathIterator implements PathIterator {
  private PathIterator     pathIterator;
  private AffineTransform  affineTransform;
  private double           minMeterDistance;
  private double           currentCoords[];
  private int              currentSegment;

  public GeneralizingPathIterator(PathIterator pathIterator,
      AffineTransform affineTransform, double minMeterDistance) {
    this.pathIterator = pathIterator;
    this.affineTransform = affineTransform;
    this.minMeterDistance = minMeterDistance;
    this.currentCoords = null;
    // currentCoords stays null until the first currentSegment call reads the first segment, and
    // next() depends on that read having happened.
    this.currentSegment = Integer.MIN_VALUE;
  }

  public int currentSegment(float[] coords) {
    if (currentCoords == null) {
      // initialize current point
      currentCoords = new double[6];
      currentSegment = pathIterator.currentSegment(currentCoords);
    }
    // amount of points to copy
    int numPts = 1;
    // SEG_MOVETO takes the default of one point.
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
        // Without a transform all six values are copied, so coords needs length 6 whatever the
        // segment type.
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
        // Here only numPts * 2 values are written; SEG_CLOSE leaves coords untouched.
        System.arraycopy(currentCoords, 0, coords, 0, numPts * 2);
      }
    }
    return currentSegment;
  }

  public int getWindingRule() {
    return pathIterator.getWindingRule();
  }

  public boolean isDone() {
    return pathIterator.isDone();
  }

  public void next() {
    double previousCoordX = currentCoords[0];
    double previousCoordY = currentCoords[1];
    //skip points until we need to re-draw something 
    boolean isGeneralized = false;
    // Distance is checked per axis against the last emitted point, in untransformed units. With
    // minMeterDistance 1 and the last point at (0,0), a LINETO to (0.5, 0.9) is dropped and one to
    // (1.2, 0) is kept; any other segment type is always kept.
    pathIterator.next();
    while (!pathIterator.isDone() && !isGeneralized) {
      currentSegment = pathIterator.currentSegment(currentCoords);
      // only SEG_LINETO points are skippable
      if (currentSegment == SEG_LINETO) {
        // we leave this point if exceeds certain distance by X or Y
        if (Math.abs(currentCoords[0] - previousCoordX) > minMeterDistance
            || Math.abs(currentCoords[1] - previousCoordY) > minMeterDistance) {
          isGeneralized = true;
        } else
          pathIterator.next();
      }
      else {
        isGeneralized = true;
      }
    }
  }
}
