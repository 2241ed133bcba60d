/*
 * Resolves an avatar request to a forward, based on the "id" parameter. The literal id "GROUP"
 * forwards to the group icon. An id whose cached avatar image id is nonzero forwards to the
 * image-serving URL, carrying any thumbnail parameters along. Every other case redirects to a
 * static placeholder image, chosen by the defaultAvatar flag, a named thumbnail size, or the
 * thumbw and thumbh pixel sizes.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.util.Const;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AvatarImageAction extends Action {
	// Logging
	private static final String revisionTag = "$Id: AvatarImageAction.java,v 1.10 2014/01/09 03:45:35 devuser Exp $";
	static Category logger = Category.getInstance(AvatarImageAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String strAppUserId = request.getParameter("id");
		
		// The text "null" is treated as a missing id, so such a request ends in the placeholder
		// branch.
		if (strAppUserId != null && strAppUserId.equals("null")) {
			strAppUserId = null;
		}
		
		if ("GROUP".equals(strAppUserId)) {
			return new ActionForward("/images/entity_group.png");
		}
		
		Integer imageId = null;
		if (strAppUserId != null && strAppUserId.trim().length() > 0) {
			// A non-numeric id makes Integer.valueOf throw, and any failure of the cache lookup
			// also throws; both are caught below, leaving imageId null.
			try {
				Integer appUserId = Integer.valueOf(strAppUserId);
				imageId = AvatarCache.getInstance().getAvatarImageId(appUserId);
			} catch (Exception e) {
				logger.warn(e, e);	// just continue on like no avatar id exists
			}
		}
		
		// A cached image id of zero counts as no avatar, just like null.
		if (imageId != null && !Const.ZERO.equals(imageId)) {
			// Only the thumbnail parameters present in the request are appended, each URL-encoded;
			// e.g. imageId 42 with thumbw=50 gives "/MIImage.i4?imageId=42&thumbw=50".
			String imageLink = "/MIImage.i4?imageId=" + imageId;
			
			String thumbSize = request.getParameter("thumbSize");
			if (thumbSize != null) {
				imageLink = imageLink + "&thumbSize=" + URLEncoder.encode(thumbSize, "UTF-8");
			}
			
			String thumbResize = request.getParameter("thumbResize");
			if (thumbResize != null) {
				imageLink = imageLink + "&thumbResize=" + URLEncoder.encode(thumbResize, "UTF-8");
			}
			
			String thumbWidth = request.getParameter("thumbw");
			if (thumbWidth != null) {
				imageLink = imageLink + "&thumbw=" + URLEncoder.encode(thumbWidth, "UTF-8");
			}
			
			String thumbHeight = request.getParameter("thumbh");
			if (thumbHeight != null) {
				imageLink = imageLink + "&thumbh=" + URLEncoder.encode(thumbHeight, "UTF-8");
			}
			
			return new ActionForward(imageLink);
		} else {
			String showWhenNoUser = request.getParameter("defaultAvatar");
			
			MIImageProcess.ThumbnailSize ts = null;
			
			// valueOf throws on a missing or unknown size name; the exception is swallowed,
			// leaving ts null.
			try {
				String thumbSize = request.getParameter("thumbSize");
				ts = MIImageProcess.ThumbnailSize.valueOf(thumbSize);
			} catch (Exception e) {}
			
			// A named size picks the placeholder only when defaultAvatar is absent; any
			// defaultAvatar value skips this path.
			if (ts != null && showWhenNoUser == null) {
				return new ActionForward(getPlaceholderImage(ts), true);
			} else {
				// Only the exact value NOAVATAR selects this image; other defaultAvatar values
				// fall through to the pixel sizes.
				if (showWhenNoUser != null && "NOAVATAR".equals(showWhenNoUser)) {
					return new ActionForward("/images/noavatar.png", true);
				}
				
				int thumbWidth = 0;
				int thumbHeight = 0;
				
				// A missing or non-numeric thumbw or thumbh leaves that side at 0, which forces
				// the 250 placeholder below.
				try {
					thumbWidth = Integer.parseInt(request.getParameter("thumbw"));
				} catch (Exception e) {}
				
				try {
					thumbHeight = Integer.parseInt(request.getParameter("thumbh"));
				} catch (Exception e) {}
				
				if (thumbWidth > 0 && thumbHeight > 0) {
					return new ActionForward(getPlaceholderImage(thumbWidth, thumbHeight), true);
				} else {
					return new ActionForward("/images/fishie250.png", true);
				}
			}
		}
	}
	
	private String getPlaceholderImage(MIImageProcess.ThumbnailSize ts) {
		return getPlaceholderImage(ts.width(), ts.height());
	}
	
	/**
	 * Only exact 50x50 and 150x150 have their own images; anything else, e.g. 50x150, gets the 250
	 * version.
	 */
	private String getPlaceholderImage(int thumbWidth, int thumbHeight) {
		if (thumbWidth == 50 && thumbHeight == 50) {
			return "/images/fishie.png";
		} else if (thumbWidth == 150 && thumbHeight == 150) {
			return "/images/fishie150.png";
		} else {
			return "/images/fishie250.png";
		}
	}
}
