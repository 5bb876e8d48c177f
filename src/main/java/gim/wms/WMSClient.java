/*
 * Fetches map images from a WMS server and adapts to size limits the server enforces. getMapImage
 * shrinks the requested size to the limits stored in the source's definition and requests the
 * image. If a request fails quickly, getMapImage calls getMaxSize, which binary-searches the
 * largest square size the server still returns. That size is stored as the new width and height
 * limit, and the loop retries. Failed reads are logged together with the server's response body. A
 * static flag shared by every client marks an ongoing request, and a per-instance cancel flag
 * skips the request entirely.
 */
package gim.wms;

import gim.raster.SourceWMS;
import org.apache.commons.io.IOUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class WMSClient {
	
	private static final Logger log = Logger.getLogger(WMSClient.class.getPackage().getName());
	
	public static final int CONNECTION_TIMEOUT = 20000;
	public static final int MIN_IMAGE_SIZE = 100;
	
	private boolean wasRequestCanceled = false;
	private URL baseURL;
	
	private static boolean isWorking = false;
	
	public WMSClient(URL baseURL) {
		this.baseURL = baseURL;
	}
	
	/**
	 * Requests a square image of the given size and reports whether one was decoded. It retries,
	 * up to four attempts, only while each failed attempt took more than 15 s.
	 */
	private boolean isSizeOK(SourceWMS wms, WMSBoundingBox boundingBox, int size) throws Exception {
		URL getMapURL = wms.getMapURL(baseURL, boundingBox, size, size, 0);
    	
		URLConnection con = getMapURL.openConnection();
    	con.setConnectTimeout(CONNECTION_TIMEOUT);
    	con.setReadTimeout(CONNECTION_TIMEOUT);
		con.setRequestProperty("User-Agent", "JOSM");
		
		BufferedImage image = null;
		
		int trials = 0;
		
		long beforeTimestamp = 0, afterTimestamp = 0;
		
		// retry only when the request failed after a long wait (timeout)
		do {
			beforeTimestamp = new Date().getTime();
			image = getImage(wms, con, getMapURL);
			afterTimestamp = new Date().getTime();
			
			trials++;
		} while (image == null && trials < 4 && (afterTimestamp-beforeTimestamp > 15000));
		
		return image != null;
	}
	
	/**
	 * Binary search for the largest image size the server still returns,
	 * probing a small box around the center of the given bounding box.
	 */
	public int getMaxSize(SourceWMS wms, WMSBoundingBox boundingBox, int maxSize) throws Exception {
		// posValue is the largest size known to work, where 0 means none yet. negValue is the size
		// assumed to fail. The search stops once they are adjacent, so 0 means even size 1 failed.
		int posValue = 0, negValue = maxSize;
		
		double centerX = (boundingBox.getMinX() + boundingBox.getMaxX()) / 2.0, centerY = (boundingBox.getMinY() + boundingBox.getMaxY()) / 2.0;
		// Probes a box two units wide in the SRS's units, so only the pixel size varies between
		// probes.
		WMSBoundingBox probeBox = new WMSBoundingBox(boundingBox.getSRS(), centerX - 1, centerY - 1, centerX + 1, centerY + 1);
		
		while (Math.abs(posValue - negValue) > 1) {
			// Integer division already truncates the midpoint. For maxSize 1000 the first probe is
			// 500; if it works, the next is 750.
			int testValue = Math.round((posValue + negValue) / 2);
			if (isSizeOK(wms, probeBox, testValue))
				posValue = testValue;
			else
				negValue = testValue;
		}
		
		return posValue;
	}
	
	public Image getMapImage(String mimeformat, WMSBoundingBox boundingBox, SourceWMS wms, int requestedWidth, int requestedHeight, int DPI) throws Exception {
		
		// Writes the static field, so this flag is shared by all WMSClient instances.
		this.isWorking = true;
		
		BufferedImage image = null;
		if (!this.wasRequestCanceled) {
			boolean doNotRepeat = false;
			
			// Locking on the source serializes its requests and its updates to the shared WMSDef
			// limits.
			synchronized(wms) {
				while (image == null && (!doNotRepeat)) {
					int currentWidth = requestedWidth, currentHeight = requestedHeight;
					
					// A limit of 0 means that axis is unlimited. For example, 2000x1000 with
					// limits 1000x1000 gives ratio min(0.5, 1.0) = 0.5 and a 1000x500 request.
					if (((wms.getWMSDef().maxWidth != 0) && (requestedWidth > wms.getWMSDef().maxWidth))
							|| ((wms.getWMSDef().maxHeight != 0) && (requestedHeight > wms.getWMSDef().maxHeight))) {
						double ratio = Math.min(wms.getWMSDef().maxWidth / (requestedWidth + 0.0), wms.getWMSDef().maxHeight / (requestedHeight + 0.0));
						currentWidth = (int)(currentWidth * ratio);
						currentHeight = (int)(currentHeight * ratio);
					}
					URL getMapURL = wms.getMapURL(baseURL, boundingBox, currentWidth, currentHeight, DPI);
			    	
					URLConnection con = getMapURL.openConnection();
					con.setConnectTimeout(CONNECTION_TIMEOUT);
			    	con.setReadTimeout(CONNECTION_TIMEOUT);
					con.setRequestProperty("User-Agent", "JOSM");
					
					
					long beforeTimestamp = new Date().getTime();
					image = getImage(wms, con, getMapURL);
					long afterTimestamp = new Date().getTime();
					
					if (image == null) {
						// A slow failure is treated as a timeout, so the method gives up instead
						// of probing sizes.
						if (afterTimestamp-beforeTimestamp > 15000) {
							doNotRepeat = true;
							continue;
						}
						
						// A fast failure is taken as a size rejection. The limit found here is
						// stored and applied on the next loop pass.
						int size = getMaxSize(wms, boundingBox, Math.max(currentWidth, currentHeight));
						
						if (size == 0) {
							doNotRepeat = true;
							continue;
						}
						wms.getWMSDef().maxWidth = size;
						wms.getWMSDef().maxHeight = size;
					}
				}
			}
		}
		
		this.isWorking = false;
		
		return image;
	}
	
	/**
	 * Reads the response body as UTF-8 and logs it with the URL. Read and close failures are
	 * logged as well.
	 */
	private void logError(URLConnection con) {
		InputStream in = null;
		try {
			in = con.getInputStream();
			if (in != null)
				log.log(Level.WARNING, "URL: " + con.getURL() + "\n\r" + IOUtils.toString(in, "UTF-8"));
		} catch (Exception e) {
			log.log(Level.WARNING, "B\u0142ad: " + con.getURL(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.log(Level.WARNING, "B\u0142ad: " + con.getURL(), e);
				}
			}
		}
	}
	
	private BufferedImage getImage(SourceWMS wms, URLConnection con, URL getMapURL) throws Exception {
		BufferedImage image = null;
		boolean doLogError = false;
		
		InputStream in = null;
		try {
			in = con.getInputStream();
			if (in != null)
				image = ImageIO.read(in);
		} catch (Exception e) {
			doLogError = true;
			log.log(Level.WARNING, "Timeout dla: " + wms.getName(), e);
		} finally {
			if (in != null)
				in.close();
		}
		
		// Opens a second connection to the same URL to log the server's reply. The cast requires
		// an HTTP URL and throws otherwise.
		if (doLogError || (image == null)) {
			HttpURLConnection connection = (HttpURLConnection)(getMapURL.openConnection());
			logError(connection);
		}
		
		return image;
	}
	
	public boolean wasRequestCanceled() {
		return this.wasRequestCanceled;
	}
	
	public void setWasRequestCanceled(boolean wasRequestCanceled) {
		this.wasRequestCanceled = wasRequestCanceled;
	}
	
	/**
	 * Despite being an instance method, this sets the static flag shared by all clients.
	 */
	public void setIsWorking(boolean isWorking) {
		WMSClient.isWorking = isWorking;
	}
	
	public static boolean isWorking() {
		return WMSClient.isWorking;
	}
}
