/*
 * Carries the source rectangle, destination rectangle, colours, rotation and orientation for a
 * raster draw, and declares three native entry points that take a handle or this parameter object.
 */
package gim.raster;

public class RasterDrawParam{
	
	public long handent;
	
	public int iColor;
	
	public int iTransparentColor;
	
	public int iSrcX;
	public int iSrcY;
	/**
	 * The constructor stores its iSrcWidth argument here and its iDestWidth argument in
	 * iDestWidht.
	 */
	public int iSrcWidht;
	public int iSrcHeight;
	
	public int iDestX;
	public int iDestY;
	public int iDestWidht;
	public int iDestHeight;
	
	public double dfRotateAngle;
	
	public int iOrientation;
	
	public RasterDrawParam(long handent, int iColor, int iTransparentColor, int iSrcX, 
			int iSrcY, int iSrcWidth, int iSrcHeight, 
			int iDestX, int iDestY, int iDestWidth, int iDestHeight, 
			double dfRotateAngle, int iOrientation)
	{
		this.handent = handent;
		
		this.iColor = iColor;
		this.iTransparentColor = iTransparentColor;
		
		this.iSrcX = iSrcX;
		this.iSrcY = iSrcY;
		this.iSrcWidht = iSrcWidth;
		this.iSrcHeight = iSrcHeight;
		
		this.iDestX = iDestX;
		this.iDestY = iDestY;
		this.iDestWidht = iDestWidth;
		this.iDestHeight = iDestHeight;
		
		this.dfRotateAngle = dfRotateAngle;
		
		this.iOrientation = iOrientation;
	}
	
	/**
	 * These native methods have no Java body, and calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native static int draw(int filehandle, int fragmono555, int unsignedbyte24, byte[] byteArray, RasterDrawParam drawParams);
	
	public native static void delete(long handent);
	
	public native static void insertRaster(long handent, String filepath);
}
