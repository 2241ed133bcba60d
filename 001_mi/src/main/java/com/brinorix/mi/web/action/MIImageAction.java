/*
 * Streams a report image, or one of its thumbnails chosen by request parameters, through the
 * PDFoutput forward. When nothing can be sent it forwards to a placeholder or to a caller-given
 * path. The image comes from the ImageCache singleton by id, and a thumbnail is picked by named
 * size, by resize strategy with dimensions, by dimensions alone, or as the default one. A missing
 * thumbnail triggers MIImageProcess.generateMissingThumbnails before a second lookup. MAP images
 * are replaced by their first LAYER image, and the chosen bean is wrapped in an inline PDFBean
 * carrying its MIME type.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIImageProcess.ThumbnailResizeStrategy;
import com.brinorix.mi.process.MIImageProcess.ThumbnailSize;
import com.brinorix.mi.util.ImageCache;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This is action to access and display report image objects.
 * @struts.action
 */
public final class MIImageAction extends Action {
	
	private static final String rcsId = "$Id: MIImageAction.java,v 1.8 2014/04/17 01:23:39 asmith Exp $";
	private static final Logger log = Logger.getLogger(MIImageAction.class.getName());
	/**
	 * Forward path used when no image can be served and no acceptable defaultImage parameter is
	 * given.
	 */
	private static final String unavailableThumbPath = "/images/thumb_unavailable120.png";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	log.debug("MIImageAction entered");

		// Both "imageId" and "ImageId" are accepted; any parse failure, including a missing
		// parameter, leaves imageId null so the other spelling is tried.
		Integer imageId = null;
		try {
			imageId = Integer.valueOf(request.getParameter("imageId"));
		}
		catch (Exception e) {
			;
		}
		if (imageId == null) {
			try {
				imageId = Integer.valueOf(request.getParameter("ImageId"));
			}
			catch (Exception e) {
				;
			}
		}
		
		// An id equal to Const.ZERO is handled like a missing one.
		if (imageId == null || Const.ZERO.equals(imageId)) {
			log.warn("imageId not specified");
			return defaultForward(request);
		}
		
		ImageCache cache = ImageCache.getInstance();
		// The binary data of beans from the cache is checked before use and fetched again through
		// this cache when it is null.
		ReportImageItemBean imageToDisplay = cache.getImage(null, imageId);
		if (imageToDisplay == null) {
			log.warn("Image " + imageId + " not found");
			return defaultForward(request);
		}

		// could be thumbSize or thumbResize plus thumbw and thumbh
		ThumbnailSize thumbSize = null;
		ThumbnailResizeStrategy thumbResize = null;
		// -1 marks a dimension as not given; size matching runs only when width and height are
		// both positive.
		int thumbWidth = -1;
		int thumbHeight = -1;
		
		// An unparsable value is only logged and leaves that option unset, so a bad thumbSize
		// falls through to the other thumbnail options.
		String param = request.getParameter("thumbSize");
		if (param != null) {
			try {
				thumbSize = ThumbnailSize.valueOf(param);
			}
			catch (Exception ex) {
				log.warn("Invalid thumbSize: " + param);
			}
		}

		param = request.getParameter("thumbResize");
		if (param != null) {
			try {
				thumbResize = ThumbnailResizeStrategy.valueOf(param);
			}
			catch (Exception ex) {
				log.warn("Invalid thumbResize: " + param);
			}
		}

		param = request.getParameter("thumbw");
		if (param != null) {
			try {
				thumbWidth = Integer.parseInt(param);
			}
			catch (Exception ex) {
				log.warn("Invalid thumbw: " + param);
			}
		}

		param = request.getParameter("thumbh");
		if (param != null) {
			try {
				thumbHeight = Integer.parseInt(param);
			}
			catch (Exception ex) {
				log.warn("Invalid thumbh: " + param);
			}
		}
		
		// now determine if a thumbnail has been requested
		if (thumbSize != null) {
			ReportImageItemBean thumb = imageToDisplay.getThumbnail(thumbSize);
			if (thumb == null) {
				log.info("Requesting regeneration of thumbnails for image " + imageToDisplay.getImageId());
				// A bean without binary data is refetched from the cache before regeneration is
				// requested.
				if (imageToDisplay.getBinaryData() == null) {
					imageToDisplay = cache.getImage(null, imageToDisplay.getImageId());
				}
				// A non-null return means errors occurred; they are only logged and the second
				// lookup still runs.
				if (MIImageProcess.generateMissingThumbnails(imageToDisplay, true) != null) {
					log.warn("Errors occurred generating thumbnails") ;
				}
				thumb = imageToDisplay.getThumbnail(thumbSize);
			}
			if (thumb == null) {
				log.warn("Thumbnail unavailable: " + thumbSize) ;
				// fallback to default thumbnail
				thumb = imageToDisplay.getThumbnail();
			}
			// If even the default thumbnail is missing, the full image is served.
			if (thumb != null) {
				imageToDisplay = thumb;
			}
		}
		else {
			if (thumbResize != null) {
				// try to match dimensions against thumbnail of that dimension
				ReportImageItemBean thumb = null;
				// Records that regeneration already ran for the exact-size attempt, so the
				// largest-thumbnail fallback does not request it a second time.
				boolean alreadyGenerated = false;
				if (thumbWidth > 0 && thumbHeight > 0) {
					// try to match dimensions only
					thumb = findThumbnail(imageToDisplay,thumbResize, thumbWidth, thumbHeight);
					if (thumb == null) {
						log.info("Requesting regeneration of thumbnails for image " + imageToDisplay.getImageId());
						if (imageToDisplay.getBinaryData() == null) {
							imageToDisplay = cache.getImage(null, imageToDisplay.getImageId());
						}
						if (MIImageProcess.generateMissingThumbnails(imageToDisplay, true) != null) {
							log.warn("Errors occurred generating thumbnails") ;
						}
						alreadyGenerated = true;
						thumb = findThumbnail(imageToDisplay,thumbResize, thumbWidth, thumbHeight);
					}
				}
				// Without both dimensions, or with no exact match, the largest thumbnail using the
				// requested strategy is used instead.
				if (thumb == null) {
					thumb = findLargestThumbnail(imageToDisplay,thumbResize);
				}
				if (thumb == null && !alreadyGenerated) {
					log.info("Requesting regeneration of thumbnails for image " + imageToDisplay.getImageId());
					if (imageToDisplay.getBinaryData() == null) {
						imageToDisplay = cache.getImage(null, imageToDisplay.getImageId());
					}
					if (MIImageProcess.generateMissingThumbnails(imageToDisplay, true) != null) {
						log.warn("Errors occurred generating thumbnails") ;
					}
					thumb = findLargestThumbnail(imageToDisplay,thumbResize);
				}
				if (thumb == null) {
					log.warn("Thumbnail unavailable: " + thumbResize) ;
					// fallback to default thumbnail
					thumb = imageToDisplay.getThumbnail();
				}
				if (thumb != null) {
					imageToDisplay = thumb;
				}
			}
			else if (thumbWidth > 0 && thumbHeight > 0) {
				// try to match dimensions only
				ReportImageItemBean thumb = findThumbnailBySize(imageToDisplay,thumbWidth, thumbHeight);
				if (thumb == null) {
					log.info("Requesting regeneration of thumbnails for image " + imageToDisplay.getImageId());
					if (imageToDisplay.getBinaryData() == null) {
						imageToDisplay = cache.getImage(null, imageToDisplay.getImageId());
					}
					if (MIImageProcess.generateMissingThumbnails(imageToDisplay, true) != null) {
						log.warn("Errors occurred generating thumbnails") ;
					}
					thumb = findThumbnailBySize(imageToDisplay,thumbWidth, thumbHeight);
				}
				if (thumb == null) {
					log.warn("Thumbnail unavailable: " + thumbWidth + "x" + thumbHeight) ;
					// fallback to default thumbnail
					thumb = imageToDisplay.getThumbnail();
				}
				if (thumb != null) {
					imageToDisplay = thumb;
				}
			}
			else {
				// With no sizing parameter at all, thumb=true picks the default thumbnail; this
				// path never requests regeneration.
				String thumb = request.getParameter("thumb");
				if (thumb != null && Boolean.parseBoolean(thumb)) {
					ReportImageItemBean thumbImg = imageToDisplay.getThumbnail();
					if (thumbImg == null) {
						log.warn("Thumbnail unavailable") ;
					}
					else {
						imageToDisplay = thumbImg;
					}
				}
			}
		}
		
		// for MAP objects display the first layer image
		if("MAP".equals(imageToDisplay.getImageTypeCode())) {
			// Only the first LAYER entry in list order is shown; a MAP without one stays as it is.
			for(ReportImageItemBean imgLayer : imageToDisplay.getImageLayers()) {
				if("LAYER".equals(imgLayer.getImageTypeCode())) {
					// found first layer, assign as image
					imageToDisplay = imgLayer;
					break;
				}
			}
		}
		
		// making sure binary data is sent
		if (imageToDisplay.getBinaryData() == null) {
			// Thumbnail and layer beans are checked as well, and the chosen bean is refetched by
			// its own id when its data is null.
			imageToDisplay = cache.getImage(null, imageToDisplay.getImageId());
		}
		byte[] stream = imageToDisplay.getBinaryData();
		// Null or empty data ends in the fallback forward rather than an empty response.
		if(stream==null || stream.length==0) {
			return defaultForward(request);
		}
		String imageFilename = imageToDisplay.getFilename();
		if (imageFilename == null) {
			// give our own simple name
			imageFilename = "image.png";
		}
		PDFBean bean = new PDFBean(imageFilename, stream);
        bean.setContentType(imageToDisplay.getImageMimeType());
        // Inline rather than attachment; the PDFoutput forward receives the bean through the
        // PDFBean request attribute.
        bean.setAttachment(false);
       	request.setAttribute("PDFBean", bean);
        return mapping.findForward("PDFoutput");
	}
	/**
	 * A caller-given defaultImage is kept only if it starts with "/" and isRestrictedPath returns
	 * false; otherwise, or when it is empty, the placeholder is used. The forward is not a
	 * redirect.
	 */
	private ActionForward defaultForward(HttpServletRequest request) {
		// check for default image
		String defaultImage = request.getParameter("defaultImage");
		if (defaultImage != null && !defaultImage.startsWith("/")) {
			// only absolute paths allowed
			defaultImage = null;
		}
		if (defaultImage != null && isRestrictedPath(defaultImage)) {
			// no general WEB-INF access
			defaultImage = null;
		}
		return new ActionForward(UtilString.isNullOrEmpty(defaultImage) ? unavailableThumbPath : defaultImage, false);
	}
	/**
	 * Reduces the path part before any query string to its segments and reports whether the first
	 * segment is WEB-INF or META-INF.
	 */
	private static boolean isRestrictedPath(String path) {
		int queryStart = path.indexOf('?');
		String pathPart = queryStart >= 0 ? path.substring(0, queryStart) : path;
		// Backslashes and percent signs make the path restricted outright, because no decoding or
		// alternate separator handling follows.
		if (pathPart.indexOf('\\') >= 0 || pathPart.indexOf('%') >= 0) {
			return true;
		}
		Deque<String> segments = new ArrayDeque<String>();
		for (String segment : pathPart.split("/")) {
			// Path parameters after ';' are dropped, so /WEB-INF;x=1/a still yields the segment
			// WEB-INF.
			int paramStart = segment.indexOf(';');
			if (paramStart >= 0) {
				segment = segment.substring(0, paramStart);
			}
			if (segment.length() == 0 || ".".equals(segment)) {
				continue;
			}
			// ".." removes the previous segment; a ".." with nothing to remove, as in /../a, makes
			// the path restricted.
			if ("..".equals(segment)) {
				if (segments.isEmpty()) {
					return true;
				}
				segments.removeLast();
				continue;
			}
			segments.addLast(segment);
		}
		// Only the first remaining segment is compared, case-insensitively: /images/../web-inf/x
		// reduces to web-inf, x and is restricted, while /images/WEB-INF/x is not.
		String first = segments.peekFirst();
		return first != null && ("WEB-INF".equalsIgnoreCase(first) || "META-INF".equalsIgnoreCase(first));
	}
	/**
	 * Iterates the thumbnail map and returns the first entry whose key matches the strategy, width
	 * and height exactly, or null when none does.
	 */
	private ReportImageItemBean findThumbnail(ReportImageItemBean imageToDisplay, ThumbnailResizeStrategy thumbResize,
			int thumbWidth, int thumbHeight) {
		
		for (Entry<ThumbnailSize, ReportImageItemBean> thumbEntry : imageToDisplay.getThumbnails().entrySet()) {
			if (thumbEntry.getKey().resizeStrategy() != thumbResize) {
				// ignore this thumb
				continue;
			}
			if (thumbEntry.getKey().width() == thumbWidth && thumbEntry.getKey().height() == thumbHeight) {
				// found our match
				return imageToDisplay.getThumbnails().get(thumbEntry.getKey());
			}
		}
		// no thumb - fall back to no-thumb
		return null;
	}
	/**
	 * Like findThumbnail but ignores the resize strategy, so when several strategies share the
	 * requested size the first in map iteration order is returned.
	 */
	private ReportImageItemBean findThumbnailBySize(ReportImageItemBean imageToDisplay,
			int thumbWidth, int thumbHeight) {
		
		for (Entry<ThumbnailSize, ReportImageItemBean> thumbEntry : imageToDisplay.getThumbnails().entrySet()) {
			if (thumbEntry.getKey().width() == thumbWidth && thumbEntry.getKey().height() == thumbHeight) {
				// found our match
				return imageToDisplay.getThumbnails().get(thumbEntry.getKey());
			}
		}
		// no thumb - fall back to no-thumb
		return null;
	}
	/**
	 * Size is measured as height plus width: for matching keys 120x90 (210) and 300x200 (500), the
	 * 300x200 thumbnail wins. Ties keep the earlier entry because the test is strictly greater.
	 * Null comes back when no key uses the strategy.
	 */
	private ReportImageItemBean findLargestThumbnail(ReportImageItemBean imageToDisplay, 
			ThumbnailResizeStrategy thumbResize) {
		
		//find the largest image with given resize
		int sizeValue = 0;
		ReportImageItemBean thumbnail = null;
		for (Entry<ThumbnailSize, ReportImageItemBean> thumbEntry : imageToDisplay.getThumbnails().entrySet()) {
			if (thumbEntry.getKey().resizeStrategy() != thumbResize) {
				// ignore this thumb
				continue;
			}
			if (thumbEntry.getKey().height() +  thumbEntry.getKey().width() > sizeValue) {
				sizeValue = thumbEntry.getKey().height() +  thumbEntry.getKey().width();
				thumbnail = imageToDisplay.getThumbnails().get(thumbEntry.getKey());
			}
		}
		return thumbnail;
	}
}
