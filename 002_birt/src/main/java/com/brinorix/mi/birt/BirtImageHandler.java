/*
 * Collects the images BIRT meets while rendering HTML into a map supplied by the caller and
 * returns a link for each one. Every image callback, with either context type, goes to doImage.
 * doImage numbers the image, fills in a missing MIME type from the file extension, and takes the
 * bytes from the image or by reading its ID as a URL. It then stores them under a BIRT-prefixed
 * key and builds the link from imageURL and that key. exportReportHtml creates a new handler for
 * each call, so the counter starts again for each export.
 */
package com.brinorix.mi.birt;

import com.brinorix.mi.util.BinaryObject;
import com.brinorix.util.UtilString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.eclipse.birt.report.engine.api.CachedImage;
import org.eclipse.birt.report.engine.api.IHTMLImageHandler;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.script.IReportContext;

class BirtImageHandler implements IHTMLImageHandler {
	private Integer reportId = null;
	private Map<String, BinaryObject> images = null;
	/**
	 * Counts doImage calls for this handler, so keys run BIRT1, BIRT2 and so on; a failed read
	 * still uses up a number.
	 */
	private int imageId = 0;
	private String imageURL = null;
	
	public BirtImageHandler(Integer reportId, Map<String, BinaryObject> imgMap, String imageURL) {
		this.images = imgMap; // This is where images will be written to
		this.imageURL = imageURL;
		this.reportId = reportId;
		
		// When no URL is given, a default path that carries the report id is used.
		if(this.imageURL == null) {
			this.imageURL = "MIReportImage.i4?reportId=" + this.reportId + "&img="; // Forwarded to the image servlet with the proper reportId
		}
	}

	public String onDesignImage(IImage image, Object context) {
		return doImage(image);
	}

	public String onDesignImage(IImage image, IReportContext context) {
		return doImage(image);
	}

	public String onCustomImage(IImage image, Object context) {
		return doImage(image);
	}
	
	public String onCustomImage(IImage image, IReportContext context) {
		return doImage(image);
	}
	
	public String onFileImage(IImage image, Object context) {
		return doImage(image);
	}

	public String onFileImage(IImage image, IReportContext context) {
		return doImage(image);
	}

	public String onDocImage(IImage image, Object context) {
		return doImage(image);
	}

	public String onDocImage(IImage image, IReportContext context) {
		return doImage(image);
	}

	public String onURLImage(IImage image, Object context) {
		return doImage(image);
	}

	public String onURLImage(IImage image, IReportContext context) {
		return doImage(image);
	}
	
	/**
	 * Each successful call adds one map entry. A missing MIME type is guessed from the ID's
	 * extension, ignoring case, so logo.PNG gives image/png; other extensions leave the type
	 * unset.
	 */
	public String doImage(IImage image) {
		imageId++; // Simply increment the value for unique image IDs
		String contentType = image.getMimeType();
		byte[] data = null;
		
		if (contentType == null || contentType.trim().length() == 0) {
			// Try to guess with the ID, it contains a file name
			String fn = image.getID();
			
			if (fn != null) {
				fn = fn.toLowerCase();
				
				// Only jpg, png, gif and bmp are recognised
				if (fn.endsWith(".jpg") || fn.endsWith(".jpeg")) {
					contentType = "image/jpeg";
				}else if (fn.endsWith(".png")) {
					contentType = "image/png";
				}else if (fn.endsWith(".gif")) {
					contentType = "image/gif";
				}else if (fn.endsWith(".bmp")) {
					contentType = "image/bmp";
				}
			}
		}
		
		String key = "BIRT" + imageId;
		
		data = image.getImageData();
		
		// If the image has no data, its ID is read as a URL; when that fails, no entry is stored
		// and null is returned instead of a link.
		if (data == null) {// Pull it right off the URL if it isn't available
			try {
				data = readAllData(image.getID());
			}catch(Exception e) {
				return null;
			}
		}
		
		BinaryObject bo = new BinaryObject(key, data, contentType);
		images.put(key, bo);
		
		return UtilString.safeLinkReplace(imageURL, key);
	}

	/**
	 * No caching is done: both cache methods return null.
	 */
	public CachedImage getCachedImage(String id, int type, IReportContext context) {
		return null;
	}

	public CachedImage addCachedImage(String id, int type, IImage image, IReportContext context) {
		return null;
	}
	
	/**
	 * Reads the whole content of the URL into memory and closes the stream even when a read fails.
	 */
	private byte[] readAllData(String url) throws IOException {
		URL inURL = new URL(url);
		InputStream is = inURL.openStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[32500];
		int n = 0;
		
		try {
			while((n = is.read(buf)) >= 0) {
				baos.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
		
		return baos.toByteArray();
	}
}
