/*
 * Serves a cached thumbnail for the multi-chart named by the chartId parameter. The image bytes
 * and MIME type from MultiChartThumbnailCache go into the ImageData and ContentType request
 * attributes for the success forward. When there is no usable id or no cached entry, it forwards
 * to a blank chart image instead.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.util.MultiChartThumbnailCache;
import com.brinorix.util.UtilInteger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MultiChartThumbnailAction extends Action {

	private static Logger log=Logger.getLogger(MultiChartThumbnailAction.class.getName());
	
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, 
    		HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
        
		log.info("MultiChartThumbnailAction entered");
		
        int width=UtilInteger.TryParse(request.getParameter("w"),0);
        int height=UtilInteger.TryParse(request.getParameter("h"),0);
        // A missing or non-numeric chartId becomes 0 through TryParse, which skips the cache
        // lookup entirely.
        int multiChartId=UtilInteger.TryParse(request.getParameter("chartId"),0);
        
        ReportImageItemBean tnail=null;
        if(multiChartId!=0) {
        	tnail=MultiChartThumbnailCache.instance().getThumbnail(multiChartId);
        }
        
        if(tnail==null) {
        	String nopic="/images/chart_edit_blank.png";
        	response.setContentType("image/png");
        	// The blank image path is used as a direct forward, not a redirect, with the PNG
        	// content type set on the response first.
        	return new ActionForward(nopic,false);
        } else {
        	request.setAttribute("ImageData",tnail.getBinaryData());
        	request.setAttribute("ContentType",tnail.getImageMimeType());
        } 
        
        return mapping.findForward("success");

    }
	
}
