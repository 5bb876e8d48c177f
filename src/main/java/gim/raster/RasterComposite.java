/*
 * Composites a source raster onto a destination as a colour key. Each source pixel whose RGB
 * equals the key colour, or whose alpha is zero, lets the destination pixel through unchanged. Any
 * other source pixel replaces the destination pixel whole, alpha included, with no blending. The
 * context reads one row at a time, turns source and destination pixels into four-int ARGB arrays,
 * decides per pixel in mix, and writes the row back. Only int and byte destination transfer types
 * are handled, and for any other type compose writes nothing. Only the overlapping width and
 * height of source and destination are touched.
 */
package gim.raster;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.logging.Logger;

public class RasterComposite implements Composite {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(RasterComposite.class.getPackage().getName());
	
	/**
	 * The key colour is compared on RGB only, with its alpha ignored, and defaults to white.
	 */
	private Color transparentColor; 
	
	public RasterComposite() {
		this(Color.WHITE);		
	}
	
	public RasterComposite(Color transparentColor) {
		this.transparentColor = transparentColor;	
	}
	
	/**
	 * The destination colour model and the hints are not used; the source colour model is kept to
	 * convert source pixels that are not ints.
	 */
	@Override
	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
		return new RasterCompositeContext(this.transparentColor, srcColorModel);
	}
	
	private static class RasterCompositeContext implements CompositeContext {
		private Color transparentColor; 
		private ColorModel srcColorModel;
		
		public RasterCompositeContext(Color transparentColor, ColorModel srcColorModel) {
			this.transparentColor = transparentColor;
			this.srcColorModel = srcColorModel;
		}
		
		@Override
		public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
			int transferType = dstIn.getTransferType();
			if (transferType == DataBuffer.TYPE_INT) {
				this.composeInt(src, dstIn, dstOut);
			} else if (transferType == DataBuffer.TYPE_BYTE) {
				this.composeByte(src, dstIn, dstOut);
			}
		}
		
		@Override
		public void dispose() {
			// Nothing to do
		}
		
		/**
		 * Destination bytes are read as three colour bytes, plus alpha in the fourth byte when a
		 * pixel has more than three elements. They are written back with the same mapping, so a
		 * kept destination pixel returns unchanged. The three row buffers are reused for every
		 * row.
		 */
		private void composeByte(Raster src, Raster dstIn, WritableRaster dstOut) {
			int width = Math.min(src.getWidth(), dstIn.getWidth());
			int height = Math.min(src.getHeight(), dstIn.getHeight());
			
			// Holds one packed ARGB int per source pixel, filled by getSourceRow.
			int[] srcPixelArray = new int[width * src.getNumDataElements()];
			byte[] dstInPixelArray = new byte[width * dstIn.getNumDataElements()];
			byte[] dstOutPixelArray = new byte[width * dstOut.getNumDataElements()];
			int[] srcPixel = new int[4];
			int[] dstInPixel = new int[4];
			int[] dstOutPixel = new int[4];
			
			for (int y = 0; y < height; y++) {
				this.getSourceRow(src, y, width, srcPixelArray);
				dstIn.getDataElements(0, y, width, 1, dstInPixelArray);
				
				for (int x = 0; x < width; x++) {
					srcPixel = RasterCompositeContext.intToARGB(srcPixelArray[x], srcPixel);
					//Byte array element!
					dstInPixel = dstIn.getNumDataElements() > 3
							? RasterCompositeContext.toRGBArray(dstInPixelArray, x * dstIn.getNumDataElements(), dstInPixel)
							: RasterCompositeContext.byteRGBtoIntARGB(dstInPixelArray, x * dstIn.getNumDataElements(), dstInPixel);
					
					dstOutPixel = mix(srcPixel, dstInPixel, dstOutPixel);
					// Three colour bytes per pixel are written, plus alpha as a fourth byte when present.
					dstOutPixelArray[dstOut.getNumDataElements() * x + 0] = RasterCompositeContext.fromRGBArray(dstOutPixel[1]);
					dstOutPixelArray[dstOut.getNumDataElements() * x + 1] = RasterCompositeContext.fromRGBArray(dstOutPixel[2]);
					dstOutPixelArray[dstOut.getNumDataElements() * x + 2] = RasterCompositeContext.fromRGBArray(dstOutPixel[3]);
					if (dstOut.getNumDataElements() > 3) {
						dstOutPixelArray[dstOut.getNumDataElements() * x + 3] = RasterCompositeContext.fromRGBArray(dstOutPixel[0]);
					}
				}
				
				dstOut.setDataElements(0, y, width, 1, dstOutPixelArray);
			}
		}
		
		/**
		 * Used when the destination stores each pixel as one packed int, which is read and written
		 * as ARGB.
		 */
		private void composeInt(Raster src, Raster dstIn, WritableRaster dstOut) {
			int width = Math.min(src.getWidth(), dstIn.getWidth());
			int height = Math.min(src.getHeight(), dstIn.getHeight());
			
			int[] srcPixelArray = new int[width * src.getNumDataElements()];
			int[] dstInPixelArray = new int[width * dstIn.getNumDataElements()];
			int[] dstOutPixelArray = new int[width * dstOut.getNumDataElements()];
			int[] srcPixel = new int[4];
			int[] dstInPixel = new int[4];
			int[] dstOutPixel = new int[4];
			
			for (int y = 0; y < height; y++) {
				this.getSourceRow(src, y, width, srcPixelArray);
				dstIn.getDataElements(0, y, width, 1, dstInPixelArray);
				
				for (int x = 0; x < width; x++) {
					srcPixel = RasterCompositeContext.intToARGB(srcPixelArray[x], srcPixel);
					dstInPixel = RasterCompositeContext.intToARGB(dstInPixelArray[x], dstInPixel);
					
					dstOutPixel = mix(srcPixel, dstInPixel, dstOutPixel);
					dstOutPixelArray[x] = RasterCompositeContext.fromRGBArray(dstOutPixel);
				}
				
				dstOut.setDataElements(0, y, width, 1, dstOutPixelArray);
			}
		}
		
		/**
		 * Reads one source row as packed ARGB ints. A source with int pixels is copied as it is;
		 * any other, such as a byte image, is converted through its colour model.
		 */
		private void getSourceRow(Raster src, int y, int width, int[] srcPixelArray) {
			if (src.getTransferType() == DataBuffer.TYPE_INT) {
				src.getDataElements(0, y, width, 1, srcPixelArray);
			} else {
				for (int x = 0; x < width; x++) {
					srcPixelArray[x] = this.srcColorModel.getRGB(src.getDataElements(x, y, null));
				}
			}
		}
		
		/**
		 * With a white key, source 255,255,255,255 keeps the destination pixel, and so does source
		 * 0,10,20,30 because its alpha is 0, while source 255,10,20,30 replaces it. A null output
		 * array is allocated; otherwise the array is overwritten and returned.
		 */
		private int[] mix(int[] srcPixel, int[] dstInPixel, int[] dstOutPixel) {
			if (dstOutPixel == null) {
				dstOutPixel = new int[4];
			}
			
			if ((srcPixel[1] == this.transparentColor.getRed() && srcPixel[2] == this.transparentColor
					.getGreen() && srcPixel[3] == this.transparentColor.getBlue()) || srcPixel[0] == 0) {
				dstOutPixel[0] = dstInPixel[0];
				dstOutPixel[1] = dstInPixel[1];
				dstOutPixel[2] = dstInPixel[2];
				dstOutPixel[3] = dstInPixel[3];
			}
			else {
				dstOutPixel[0] = srcPixel[0];
				dstOutPixel[1] = srcPixel[1];
				dstOutPixel[2] = srcPixel[2];
				dstOutPixel[3] = srcPixel[3];
			}
			
			return dstOutPixel;
		}
		
		/**
		 * Reads four bytes from the offset as red, green, blue and alpha and stores them alpha
		 * first; masking with 0xFF undoes sign extension.
		 */
		private static int[] toRGBArray(byte[] rgba, int offset, int[] argb) {
			if (argb == null) {
				argb = new int[4];
			}
			
			argb[0] = rgba[offset + 3] & 0xFF;
			argb[1] = rgba[offset + 0] & 0xFF;
			argb[2] = rgba[offset + 1] & 0xFF;
			argb[3] = rgba[offset + 2] & 0xFF;
			
			return argb;
		}
		
		/**
		 * Splits a packed int into alpha, red, green and blue, so 0x80FF0000 gives 128, 255, 0, 0.
		 */
		private static int[] intToARGB(int pixel, int[] argb) {
			if (argb == null) {
				argb = new int[4];
			}
			
			argb[0] = (pixel >> 24) & 0xFF;
			argb[1] = (pixel >> 16) & 0xFF;
			argb[2] = (pixel >> 8) & 0xFF;
			argb[3] = pixel & 0xFF;
			
			return argb;
		}
		
		/**
		 * Inverse of intToARGB; each channel is masked to one byte before shifting.
		 */
		private static int fromRGBArray(int[] argb) {
			return (argb[0] & 0xFF) << 24 | (argb[1] & 0xFF) << 16 | (argb[2] & 0xFF) << 8
					| (argb[3] & 0xFF);
		}
		
		/**
		 * Three-byte pixels carry no alpha, so 255 is filled in.
		 */
		private static int[] byteRGBtoIntARGB(byte[] rgb, int offset, int[] argb) {
			if (argb == null) {
				argb = new int[4];
			}
			
			argb[0] = 255;
			argb[1] = rgb[offset + 0] & 0xFF;
			argb[2] = rgb[offset + 1] & 0xFF;
			argb[3] = rgb[offset + 2] & 0xFF;
			
			return argb;
		}
		
		/**
		 * Keeps the low eight bits, so a channel above 255 would wrap; values from the unpacking
		 * methods are already in range.
		 */
		private static byte fromRGBArray(int argb) {
			return (byte)(argb & 0xFF);
		}
		
	}
	
	
}
