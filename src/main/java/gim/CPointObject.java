/*
 * Mutable pair of double coordinates; the no-argument constructor leaves both at zero.
 */
package gim;

public class CPointObject
{
  public double x;
  public double y;

  public CPointObject()
  { }


  public CPointObject(double x, double y)
  {
    this.x = x;
    this.y = y;
  }
}
