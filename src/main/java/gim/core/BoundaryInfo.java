/*
 * Pairs a FlaggedBoundary with the wall-clock time at which this holder was constructed.
 */
package gim.core;

public class BoundaryInfo {
  public FlaggedBoundary boundary;

  /**
   * Milliseconds since the epoch, read from System.currentTimeMillis when the constructor runs.
   */
  public long creationTime;

  public BoundaryInfo(final FlaggedBoundary boundary) {
    this.boundary = boundary;
    this.creationTime = System.currentTimeMillis();
  }
}
