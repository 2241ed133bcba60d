package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.WMSLayer;
import com.brinorix.mi.charting.WMSLoader;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class loads the details of the currently selected map or WMS layer
 * into the form for editing.
 */

public final class MIPreAdminMapDetailsAction extends Action {
	private static final String revisionTag = "$Id: MIPreAdminMapDetailsAction.java,v 1.14 2011/09/01 00:23:19 jdoe Exp $";
	static Category logger = Category.getInstance(MIPreAdminMapDetailsAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return
	 * an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been
	 * completed.
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String action = null;
		
		HttpSession session = request.getSession(); 
		logger.info("MIPreAdminMapDetailsAction entered");
		SessionBean sbs = (SessionBean)session.getAttribute("SessionData");
		if (sbs == null) sbs = new SessionBean();
		String forwardName = AuthUtil.checkLogonFunction(sbs, request, "MIREPORT");
		if (forwardName != null) {
			this.saveErrors(request, sbs.getErrors());
			return new ActionForward(forwardName, false);
		}

		MIForm mif = (MIForm)form;
		action = "success";
		logger.debug("==> Requested action: " + action);
		
		// Clear selections and scroll position and reset the selected layer
		mif.setChk(null);
		mif.setSelectedLayer(new ReportImageItemBean());
		mif.setRefscrolly(0);
		
		mif.setFormatMap(null);
		ReportImageItemBean sm = mif.getSelectedMap();
		if (sm.getImageTypeCode() != null && sm.getImageTypeCode().equals("WMSLAYER")) {
			// Set up the wms server details from the currently selected map
			mif.setWmsServer(sm.getFilename());
			mif.setWmsVersion(sm.getFilenameExtension());
			mif.setWmsLayers(WMSLoader.readCapabilities(sm.getFilename(), sm.getFilenameExtension()));
			if (mif.getWmsLayers() != null && mif.getWmsLayers().size() > 0) {
				// Try and get selected layers from the flattened parent layer hierarchy
				String s = sm.getMapRefTypeCode();
				HashMap hm = WMSLoader.flattenLayerHierarchyByName((WMSLayer)mif.getWmsLayers().get(0));
				ArrayList ml = new ArrayList();
				String[] codes = s.split(",");
				WMSLayer wl;
				for (int i = 0; i < codes.length; i++) {
					wl = (WMSLayer)hm.get(codes[i]);
					if (wl != null) ml.add(wl.getName());
				}
				String[] as = new String[ml.size()];
				ml.toArray(as);
				mif.setWmsLayerSel(as);
				mif.setWmsLayerCount(as.length);
				// Save the srs
				mif.setWmsSRS(sm.getGeoProjectionCode());
			}
		} else {
			// Create the colour map info based on the current reference list - only for inbuilt
			if (sm.getImageTypeCode() != null && sm.getImageTypeCode().equals("MAP") && mif.getSelectedMap().getImageLayers().size() != 0) {
				mif.setSelectedLayer(mif.getSelectedMap().getImageLayers().get(0));
				if (mif.getSelectedLayer().getMapZoneRefTypeCode() != null) {
					mif.setFormatMap((java.util.Map) MIImageProcess.generateRefCodeColorMap(sbs.getPersonSearchIpOrg(), mif.getSelectedLayer().getMapZoneRefTypeCode(), mif.getSelectedLayer().getImageZones()));
				}
				mif.setSelectedLayer(mif.getSelectedMap().getImageLayers().get(0));
				mif.getSelectedLayer().setEBChangeStat(EntityBean.EBC_UPDATE);
				mif.getSelectedLayer().setImageDescription(mif.getSelectedMap().getImageDescription());
				mif.getSelectedLayer().setImageName(mif.getSelectedMap().getImageName());
			}
			// Clear down wms server info in form
			mif.setWmsServer(null);
			mif.setWmsVersion(null);
			mif.setWmsLayers(null);
			mif.setWmsLayerSel(null);
			mif.setWmsSRS(null);
		}
		mif.setPage(0);
		mif.setPageSize(10);
		mif.setSortCode("CODE");

		saveToken(request);
		
		logger.info("MIPreAdminMapDetailsAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
