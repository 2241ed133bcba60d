/*
 * Renders a PNG preview of the chosen WMS map layers for a popup, after a popup-style logon check
 * for MIREPORT. The form's first WMS layer is flattened into a map from id to layer. The
 * parentLayer parameter and each comma-separated id in layerSel are looked up in that map. The
 * chosen layer names, the parent layer and the server, version and srs parameters go to
 * WMSLoader.loadImagePreview. The resulting PNG bytes go into the "ImageData" request attribute
 * for the success forward to send.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.WMSLayer;
import com.brinorix.mi.charting.WMSLoader;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MIWmsPreviewAction extends Action 
{
	private static final Logger log=Logger.getLogger(MIWmsPreviewAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HttpSession session=request.getSession();
        log.info("MIWmsPreviewAction entered");        
        SessionBean sessionData=(SessionBean)session.getAttribute("SessionData");
        
        if (sessionData==null) { sessionData=new SessionBean(); }
        // The popup variant of the logon check is used because this action answers a request made
        // from a popup.
        String loginForward = AuthUtil.checkLogonFunctionPopup(sessionData,request,"MIREPORT");
        if (loginForward!=null) {
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(loginForward, false);
        }

        MIForm miform = (MIForm) form;
        String layerSel = request.getParameter("layerSel");        
        String server = request.getParameter("server");
        String version = request.getParameter("version");
        String srs = request.getParameter("srs");
        String parentName = request.getParameter("parentLayer");
         
        String layersName = "";        
        byte[] imageData=null;
        WMSLayer parentLayer = null;

        try {
        	HashMap<Integer, WMSLayer> all= WMSLoader.flattenLayerHierarchyById((WMSLayer) miform.getWmsLayers().get(0));
        	// parentLayer must parse as an integer. A parse failure, or a missing layerSel below,
        	// lands in the catch block and leaves imageData null.
        	parentLayer = all.get(Integer.parseInt(parentName));
        	
        	// build the comma separated list of selected layer names
        	String[] parts=layerSel.split(",");
        	for(String s:parts) {
        		if (layersName.length()>0) { layersName+=","; }
	        	// Each id must parse and be present in the map, or the null layer throws and the
	        	// catch runs. For example, layerSel "3,7" naming layers "roads" and "rivers" gives
	        	// "roads,rivers".
	        	int k=Integer.parseInt(s);
	        	WMSLayer l=all.get(k);
	        	layersName+=l.getName();
        	}
        	
        	BufferedImage image = WMSLoader.loadImagePreview(layersName, parentLayer, server, version, srs);
        	
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();	
	        ImageIO.write(image, "png", baos);
	        baos.flush();
	        imageData = baos.toByteArray();
	        baos.close();
        } catch(Exception e){ // on exception, a "null" image is sent back to display
        	log.error(e,e);
        }
        
        // The attribute is set even when it is null, so the forwarded page always finds an
        // ImageData entry after a failure too.
        request.setAttribute("ImageData",imageData);
        // The content type is set only when the image was produced.
        if (imageData!=null) {
        	request.setAttribute("ContentType","image/PNG");
        }        
                
        log.info ("MIWmsPreviewAction exiting");
        return (mapping.findForward("success"));
	}

}
