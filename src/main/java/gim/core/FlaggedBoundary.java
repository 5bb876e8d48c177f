package gim.core;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Boundary with a side mask marking where cached content may be unreliable. Bits combine with OR.
 */
public class FlaggedBoundary extends Boundary
{
    public static byte flag0 = 0;			// no state

    public static byte flagN = 1;			// Cache cannot be trusted at the cell's north boundary
    public static byte flagE = 2;			// Cache cannot be trusted at the cell's east boundary
    public static byte flagS = 4;			// Cache cannot be trusted at the cell's south boundary
    public static byte flagW = 8;			// Cache cannot be trusted at the cell's west boundary

    public byte flag;

    public FlaggedBoundary()
    {
    	super();
	flag = flag0;
    }

    public FlaggedBoundary(double xMin, double yMin, double xMax, double yMax, byte flag)
    {
        super(xMin, yMin, xMax, yMax);
	this.flag = flag;
    }

    public FlaggedBoundary(double xMin, double yMin, double xMax, double yMax)
    {
        this(xMin, yMin, xMax, yMax, flag0);
    }

    public FlaggedBoundary(Rectangle2D rect2D)
    {
        super(rect2D);
	flag = flag0;
    }

    public FlaggedBoundary(Shape shape)
    {
        super(shape.getBounds2D());
	flag = flag0;
    }

    /**
     * Adds p percent of each extent on every side and keeps the flag. p = 10 on 0..100 gives
     * -10..110. A negative p shrinks the boundary.
     */
    public FlaggedBoundary getResizedByPercent(int p)
    {
        double pc = p / 100D;
        double dx = (xMax-xMin)*pc;
        double dy = (yMax-yMin)*pc;
	return new FlaggedBoundary(xMin - dx, yMin - dy, xMax + dx, yMax + dy, flag);
    }

    public static FlaggedBoundary getMaxBoundary()
    {
        return new FlaggedBoundary(-Double.MAX_VALUE, -Double.MAX_VALUE,
    			                   Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public boolean isMaxBoundary() {
        // True only for extents at least as large as getMaxBoundary.
        return xMin <= -Double.MAX_VALUE && yMin <= -Double.MAX_VALUE && xMax >= Double.MAX_VALUE && yMax >= Double.MAX_VALUE;
    }

    public FlaggedBoundary[] computeDiff(FlaggedBoundary oldBdry) {
        return computeDifference(this, oldBdry);
    }    

    public static FlaggedBoundary[] computeDifference(FlaggedBoundary newBdry, FlaggedBoundary oldBdry)
    {
        FlaggedBoundary[] retDiff = null;

    	// A null newBdry returns null. With no old boundary or no overlap, the newBdry instance
    	// itself is returned. With an overlap, the strips of newBdry outside oldBdry are returned
    	// in N, E, S, W order. If there are none, the result is null, not an empty array.
    	if (newBdry != null)
    	{
            if (oldBdry == null)
    	        retDiff = new FlaggedBoundary[]{newBdry};			// no old boundary, the whole new one is returned
            else
            if (intersects(newBdry, oldBdry))
            {
               // apply the flagged bitmap algorithm, and determine which rectangles were scrolled into place because the old boundary cannot be relied upon
                boolean N = newBdry.yMin < oldBdry.yMin;
                // N tests yMin, E tests xMin, S tests yMax and W tests xMax.
                boolean E = newBdry.xMin < oldBdry.xMin;
                boolean S = newBdry.yMax > oldBdry.yMax;
                boolean W = newBdry.xMax > oldBdry.xMax;

                boolean isOldFlagN = (oldBdry.flag & flagN) != 0;
                boolean isOldFlagE = (oldBdry.flag & flagE) != 0;
                boolean isOldFlagS = (oldBdry.flag & flagS) != 0;
                boolean isOldFlagW = (oldBdry.flag & flagW) != 0;

                FlaggedBoundary nRect = null;
                FlaggedBoundary eRect = null;
                FlaggedBoundary sRect = null;
                FlaggedBoundary wRect = null;

                // Each corner goes to exactly one strip, so the strips never overlap. W covers the
                // yMin-xMax corner, S covers the yMax-xMax corner, E covers the yMax-xMin corner,
                // and N covers the yMin-xMin corner.
                int rectNo = 0;

                if (N)
                {
                    byte flag = (byte)(newBdry.flag & (flagS | flagW));							// North rectangle never exposes areas to the south or west
                    double r;
                    if (!isOldFlagS) flag |= flagN;

                    if (W)
                    {
                        r = oldBdry.xMax;
                        if(isOldFlagE) flag |= flagE;
                    }
                    else
                    {
                        r = newBdry.xMax;
                        // Inherit East-side cache untrustworthiness from new request
                        flag |= (byte)(newBdry.flag & flagE);
                    }

                    if (newBdry.xMin < r)					// Skip this rectangle if zero width
                    {
                        nRect = new FlaggedBoundary(newBdry.xMin, newBdry.yMin, r, oldBdry.yMin, flag); rectNo++;
                    }
                }

                if (W)
                {
                    byte flag = (byte)(newBdry.flag & (flagS | flagE));							// West rectangle never exposes areas to the east or south
                    double t;
                    if (!isOldFlagE) flag |= flagW;

                    if (S)
                    {
                        t = oldBdry.yMax;
                        if(isOldFlagN) flag |= flagN;
                    }
                    else
                    {
                        t = newBdry.yMax;
                        // Inherit North-side cache untrustworthiness from new request
                        flag |= (byte)(newBdry.flag & flagN);
                    }

                    if (newBdry.yMin < t)					// Skip this rectangle if zero height
                    {
                        // With old 0..10 in both axes and new x 2..12, this strip is the only
                        // result: x 10..12, y 0..10.
                        wRect = new FlaggedBoundary(oldBdry.xMax, newBdry.yMin, newBdry.xMax, t, flag); rectNo++;
                    }
                }

                if (S)
                {
                    byte flag = (byte)(newBdry.flag & (flagN | flagE));							// South rectangle never exposes areas to the north or east
                    double l;
                    if(!isOldFlagN) flag |= flagS;
                    if (E)
                    {
                        l = oldBdry.xMin;
                        if(isOldFlagW) flag |= flagW;
                    }
                    else
                    {
                        l = newBdry.xMin;
                        // Inherit West-side cache untrustworthiness from new request
                        flag |= (byte)(newBdry.flag & flagW);
                    }

                    if (newBdry.xMax > l)					// Skip this rectangle if zero width
                    {
                        sRect = new FlaggedBoundary(l, oldBdry.yMax, newBdry.xMax, newBdry.yMax, flag); rectNo++;
                    }
                }

                if (E)
                {
                    byte flag = (byte)(newBdry.flag & (flagN | flagW));							// East rectangle never exposes areas to the north or west
                    double b;
                    if(!isOldFlagW) flag |= flagE;

                    if (N)
                    {
                        b = oldBdry.yMin;
                        if(isOldFlagS)  flag |= flagS;
                    }
                    else
                    {
                        b = newBdry.yMin;
                        // Inherit South-side cache untrustworthiness from new request
                        flag |= (byte)(newBdry.flag & flagS);
                    }

                    if (newBdry.yMax > b)					// Skip this rectangle if zero height
                    {
                        eRect = new FlaggedBoundary(newBdry.xMin, b, oldBdry.xMin, newBdry.yMax, flag); rectNo++;
                    }
                }

                if(rectNo > 0)
                {
                	retDiff = new FlaggedBoundary[rectNo]; rectNo = 0;				// collect the rectangles found into the return value

                	if(nRect == null) {} else	retDiff[rectNo++] = nRect;			// Add North rectangle, if it exists and has non-zero width
                	if(eRect == null) {} else	retDiff[rectNo++] = eRect;			// Add East  rectangle, if it exists and has non-zero height
                	if(sRect == null) {} else	retDiff[rectNo++] = sRect;			// Add South rectangle, if it exists and has non-zero width
                	if(wRect == null) {} else	retDiff[rectNo++] = wRect;			// Add West  rectangle, if it exists and has non-zero height
                }
            }
            else retDiff = new FlaggedBoundary[]{newBdry};		
    	}
    	
        return retDiff;
    }
    
    /**
     * Merges rhsBdry into lhsBdry in place when both share the full length of an edge and have the
     * same flags on the sides along that edge. Returns true on merge. The edges must match
     * exactly, as doubles.
     */
    public static boolean computeUnion(FlaggedBoundary lhsBdry, FlaggedBoundary rhsBdry)
    {
        boolean retUnion = false;

        // If the current dirty rectangle has an identical width and horizontal position as the new rectangle, extend the dirty rectangle
        if (lhsBdry != null && rhsBdry != null)
        {
            if (lhsBdry.xMin == rhsBdry.xMin && lhsBdry.xMax == rhsBdry.xMax && (lhsBdry.flag & (flagW | flagE)) == (rhsBdry.flag & (flagW | flagE)))
            {
                if (lhsBdry.yMax == rhsBdry.yMin) {
                		lhsBdry.yMax = rhsBdry.yMax; lhsBdry.flag = (byte)((lhsBdry.flag & (flagN | flagW | flagE)) | (rhsBdry.flag & flagS)); retUnion = true;
                } else
                if (lhsBdry.yMin == rhsBdry.yMax) {
                    	lhsBdry.yMin = rhsBdry.yMin; lhsBdry.flag = (byte)((lhsBdry.flag & (flagS | flagW | flagE)) | (rhsBdry.flag & flagN)); retUnion = true;
                }
            }
            else
            if (lhsBdry.yMin == rhsBdry.yMin && lhsBdry.yMax == rhsBdry.yMax  && (lhsBdry.flag & (flagN | flagS)) == (rhsBdry.flag & (flagN | flagS)))
            {
                if (lhsBdry.xMax == rhsBdry.xMin) {
                    	lhsBdry.xMax = rhsBdry.xMax; lhsBdry.flag = (byte)((lhsBdry.flag & (flagN | flagS | flagE)) | (rhsBdry.flag & flagW)); retUnion = true;
                } else
                if (lhsBdry.xMin == rhsBdry.xMax) {
                    	lhsBdry.xMin = rhsBdry.xMin; lhsBdry.flag = (byte)((lhsBdry.flag & (flagN | flagS | flagW)) | (rhsBdry.flag & flagE)); retUnion = true;
                }
            }
        }
        
        return retUnion;
    }
	
    @Override
    public boolean equals(Object anyBdry)
    {
 		// Equal boundaries with different flags are not equal.
 		return super.equals(anyBdry) && anyBdry instanceof FlaggedBoundary && this.flag == (((FlaggedBoundary)anyBdry).flag);
    }
}
