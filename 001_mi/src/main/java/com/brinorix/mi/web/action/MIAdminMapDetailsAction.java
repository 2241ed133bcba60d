package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.charting.BoundingBox;
import com.brinorix.mi.charting.WMSLayer;
import com.brinorix.mi.charting.WMSLoader;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportImageMapZoneBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Class implements the edit image function responsible for uploading and
 * editing images and their layers.
 * 
 */
public final class MIAdminMapDetailsAction extends Action
{
	private static final String									versionId												= "$Id: MIAdminMapDetailsAction.java,v 1.26 2014/11/11 01:41:36 fran Exp $";

	static Category																	log															= Category.getInstance(MIAdminMapDetailsAction.class.getName());

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Dispatches on the "action" request parameter. Branches that finish normally set action
		// to a forward name, "list" or "success", and fall through to the shared token renewal at
		// the end. Failure and download branches return early.
		ActionErrors errors = null;
		HttpSession session = request.getSession();

		log.info("MIAdminMapDetailsAction entered");

		// Get the user's login session bean
		SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
		if (sessionData == null)
			sessionData = new SessionBean();

		// Check to see that the user is logged on and authorized to use this function.
		String logonResult = AuthUtil.checkLogonFunction(sessionData, request, "ORGCONFIG");
		if (logonResult != null)
		{
			saveErrors(request, sessionData.getErrors());
			return new ActionForward(logonResult, false);
		}

		// Check the token to make sure page is not being resubmited by the user.
		if (!isTokenValid(request))
		{
			ActionErrors tokenErrors = new ActionErrors();
			tokenErrors.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, tokenErrors);
			// Reset then save issues a fresh token, so the redisplayed input page can be submitted
			// again. Each error return below also calls saveToken for the same reason.
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm miForm = (MIForm) form;

		String action = request.getParameter("action");
		if (log.isDebugEnabled()) log.debug("==> Requested action: " + action);
		if ("save".equals(action))
		{
			// Save the image and layer information back to the database.
			//
			// If the image type is MAP, the selected layer is attached to the
			// map and saved with it.
			if ("MAP".equals(miForm.getSelectedMap().getImageTypeCode()))
			{
				ReportImageItemBean selectedMap = miForm.getSelectedMap();
				ReportImageItemBean selectedLayer = miForm.getSelectedLayer();
				
				// This is read before saveImage runs, so the event decision does not depend on
				// what the save does to the change status.
				boolean newImage = selectedMap.getEBChangeStat()==EntityBean.EBC_INSERT;

				// If we have a code based index then copy the current colour
				// selections into the selected layer before saving it.
				if ("CODE".equals(miForm.getSortCode()))
					MIImageProcess.applyRefCodeMapChanges((java.util.Map) miForm.getFormatMap(), selectedLayer.getImageZones());

				// Copy width and height from the layer if none specified on the
				// image.
				if ((selectedMap.getImageHeight() == null && selectedMap.getImageWidth()==null) || (selectedMap.getImageHeight() == 0 && selectedMap.getImageWidth()==0))
				{
					selectedMap.setImageHeight(selectedLayer.getImageHeight());
					selectedMap.setImageWidth(selectedLayer.getImageWidth());
				}

				// If they changed the image name, copy it to the layer.
				selectedLayer.setImageName(selectedMap.getImageName());
				// If they changed the image desc, copy it to the layer.
				selectedLayer.setImageDescription(selectedMap.getImageDescription());
				// If the ipOrg was changed, copy to the layer.
				selectedLayer.setIpOrg(selectedMap.getIpOrg());
				
				// The map's layer list is replaced, not appended to, so the map is saved with
				// exactly this one layer.
				ArrayList<ReportImageItemBean> layers = new ArrayList<ReportImageItemBean>();
				layers.add(selectedLayer);
				selectedMap.setImageLayers(layers);

				// Save the image/layer to the database.
				errors = MIImageProcess.saveImage(null, selectedMap, true);
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				log.debug("Image Id set to: " + selectedMap.getImageId());

				// Generate an event if adding a new image
				if(newImage)
				{
					List<KeyValuePair> eventData = new ArrayList<KeyValuePair>();
					eventData.add(new KeyValuePair("imagename", selectedMap.getImageName()));
					eventData.add(new KeyValuePair("type", selectedMap.getImageTypeCode()));
					eventData.add(new KeyValuePair("width", selectedMap.getImageWidth()));
					eventData.add(new KeyValuePair("height", selectedMap.getImageHeight()));
					eventData.add(new KeyValuePair("mimetype", 	 selectedMap.getImageMimeType()));
					EventManager.createEvent(null, "IMAGE", "IMAGEUPLOADED", eventData, 
																		sessionData.getPrsnBean().getIpPerson(), selectedMap.getImageId(),
																		sessionData.getOrgBean().getIpOrg(), sessionData.getRemoteHost(), selectedMap.getImageId());
				}
				
				// Scroll the page back to the top after saving record.
				miForm.setSelectedLayer(new ReportImageItemBean());
				// Clearing the layer, drill flag, checkbox selections and selected map returns the
				// page to its list state with nothing selected.
				miForm.setZoneDrill("NO");
				miForm.setChk(null);
				miForm.setSelectedMap(null);
				miForm.setRefscrolly(0);
			}
			// If the image type is IMAGE or BACKGROUND, then no layers are
			// processed.
			else if ("IMAGE".equals(miForm.getSelectedMap().getImageTypeCode()) || "BACKGROUND".equals(miForm.getSelectedMap().getImageTypeCode()))
			{
				boolean newImage = miForm.getSelectedMap().getEBChangeStat()==EntityBean.EBC_INSERT;
				// Save the image to the database.
				errors = MIImageProcess.saveImage(null, miForm.getSelectedMap(), true);
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}

				// Generate an event if adding a new image
				if(newImage)
				{
					List<KeyValuePair> eventData = new ArrayList<KeyValuePair>();
					eventData.add(new KeyValuePair("imagename", miForm.getSelectedMap().getImageName()));
					eventData.add(new KeyValuePair("type", miForm.getSelectedMap().getImageTypeCode()));
					eventData.add(new KeyValuePair("width", miForm.getSelectedMap().getImageWidth()));
					eventData.add(new KeyValuePair("height", miForm.getSelectedMap().getImageHeight()));
					eventData.add(new KeyValuePair("mimetype", 	 miForm.getSelectedMap().getImageMimeType()));
					EventManager.createEvent(null, "IMAGE", "IMAGEUPLOADED", eventData, 
																		sessionData.getPrsnBean().getIpPerson(), miForm.getSelectedMap().getImageId(),
																		sessionData.getOrgBean().getIpOrg(), sessionData.getRemoteHost(), miForm.getSelectedMap().getImageId());
				}
				
				// Now set the saved image record to null and scroll the page
				// back to the top.
				miForm.setSelectedMap(null);
				miForm.setRefscrolly(0);
			}
			else if("WMSLAYER".equals(miForm.getSelectedMap().getImageTypeCode()))
			{
				ReportImageItemBean selectedMap = miForm.getSelectedMap();
				selectedMap.setFilename(miForm.getWmsServer());
				selectedMap.setFilenameExtension(miForm.getWmsVersion());
				
				if(miForm.getWmsLayers()!=null)
				{
					// The first loaded capabilities layer is the root. Layers are flattened into a
					// map keyed by the numeric ids the page posts back as strings.
					HashMap<Integer, WMSLayer> layers = WMSLoader.flattenLayerHierarchyById((WMSLayer) miForm.getWmsLayers().get(0));

					WMSLayer selectedLayer = null;
					String layerTitle = "";
					String wmsSRS = miForm.getWmsSRS();
					String wmsLayers = "";
					// An id that matches no layer leaves selectedLayer null. The geometry copy
					// below is then skipped and only the server and version are saved.
					if(miForm.getWmsLayerSel()!=null && miForm.getWmsParent().trim().length()>0)
					{
						int id = Integer.parseInt(miForm.getWmsParent());
						selectedLayer = layers.get(id);
					}
					
					if(miForm.getWmsLayerSel()!=null && miForm.getWmsLayerCount()>0)
					{
						for(String layer : miForm.getWmsLayerSel())
						{
							// This builds a comma-separated list of layer names, e.g. ids "3","7"
							// give "name3,name7". An id that fails to parse or match adds no name,
							// and its exception is swallowed.
							if(wmsLayers.length()>0) wmsLayers += ",";
							try { wmsLayers += layers.get(Integer.parseInt(layer)).getName(); } catch(Exception ignored) { }
						}
					}
					
					if(selectedLayer!=null && wmsSRS!=null)
					{
						selectedMap.setImageHeight(selectedLayer.getFixedHeight());
						selectedMap.setImageWidth(selectedLayer.getFixedWidth());
						// The selected SRS keys the layer's bounding boxes. Top-left takes
						// minY/minX and bottom-right takes maxY/maxX.
						selectedMap.setGeoTopLeftLatitude(selectedLayer.getBoundingBoxes().get(wmsSRS).getMinY());
						selectedMap.setGeoTopLeftLongtitude(selectedLayer.getBoundingBoxes().get(wmsSRS).getMinX());
						selectedMap.setGeoBottomRightLatitude(selectedLayer.getBoundingBoxes().get(wmsSRS).getMaxY());
						selectedMap.setGeoBottomRightLongtitude(selectedLayer.getBoundingBoxes().get(wmsSRS).getMaxX());
						selectedMap.setImageMimeType(selectedLayer.getImgType());
						selectedMap.setGeoProjectionCode(wmsSRS);
						selectedMap.setLayerOrder(selectedLayer.getNoSubSets());
						// The comma-separated WMS layer names are stored in the map reference type
						// code field.
						selectedMap.setMapRefTypeCode(wmsLayers);
						
						try
						{
							// Thumbnails are generated before the save below. If generation fails,
							// the failure page is returned and nothing is saved.
							MIImageProcess.generateWMSThumbnails(selectedMap, true);
						}
						catch (ActionErrorsException e)
						{
							saveErrors(request, e.getErrors());
							saveToken(request);
							return mapping.findForward("failure");
						}
					}
				}
				
				// A status of 0 is raised to 1 before saving. Any other value, including the 2
				// that the other branches treat as a new image, is kept.
				if(selectedMap.getEBChangeStat()==EntityBean.EBC_UNCHANGED) selectedMap.setEBChangeStat(EntityBean.EBC_UPDATE);
				
				// Save the image to the database.
				errors = MIImageProcess.saveImage(null, selectedMap, true);
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
			}

			// After a successful save of any type, the list forward is shown.
			action = "list";
		}
		else if ("cancel".equals(action))
		{
			miForm.setSelectedMap(null);
			miForm.setRefscrolly(0);
			action = "list";
		}
		else if ("changeMode".equals(action))
		{
			if ("COLOR".equals(miForm.getSortCode()))
			{
				// Apply all of the colours entered by the user to the layer.
				MIImageProcess.applyRefCodeMapChanges((java.util.Map) miForm.getFormatMap(), miForm.getSelectedLayer().getImageZones());
			}

			else
			{
				// Re-generate the process map using the current layer.
				miForm.setFormatMap((java.util.Map) MIImageProcess.generateRefCodeColorMap(sessionData.getPersonSearchIpOrg(), miForm.getSelectedLayer().getMapZoneRefTypeCode(), miForm.getSelectedLayer().getImageZones()));
			}

			// The paged list changes with the mode, so paging restarts at the first page.
			miForm.setPageStart(0);
			action = "success";
		}
		else if ("reload".equals(action))
		{
			// Reload the display.
			action = "success";
		}
		else if ("selectType".equals(action))
		{
			if ("MAP".equals(miForm.getSelectedMap().getImageTypeCode()))
			{
				// Reset the image layer.
				miForm.setSelectedLayer(new ReportImageItemBean());
			}
			action = "success";
		}
		else if ("uploadimage".equals(action))
		{
			// Process the upload image request.
			errors = MIImageProcess.ParseImage(miForm.getUpload(), miForm.getSelectedMap());
			if (errors != null)
			{
				saveErrors(request, errors);
				saveToken(request);
				return mapping.getInputForward();
			}

			// Generate the thumbnails for preview and use on summary report.
			try
			{
				MIImageProcess.generateThumbnails(miForm.getSelectedMap(), true);
			}
			catch (ActionErrorsException ex)
			{
				saveErrors(request, ex.getErrors());
				saveToken(request);
				return mapping.getInputForward();
			}

			action = "success";
		}
		else if ("uploadlayer".equals(action))
		{
			// Process the upload image request.
			errors = MIImageProcess.ParseImage(miForm.getUpload(), miForm.getSelectedLayer());
			if (errors != null)
			{
				saveErrors(request, errors);
				saveToken(request);
				return mapping.getInputForward();
			}

			// Generate the thumbnails for preview and use on summary report.
			try
			{
				MIImageProcess.generateThumbnails(miForm.getSelectedLayer(), true);
			}
			catch (ActionErrorsException e)
			{
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.getInputForward();
			}

			// Determine if the layer was uploaded at the correct size.
			miForm.getSelectedLayer().setWrongSize(false);
			if (miForm.getSelectedMap().getImageHeight() != null && miForm.getSelectedMap().getImageWidth() != null && miForm.getSelectedMap().getImageHeight() != 0 && miForm.getSelectedMap().getImageWidth() != 0)
			{
				if (miForm.getSelectedLayer().getImageHeight().intValue() != miForm.getSelectedMap().getImageHeight().intValue() || miForm.getSelectedLayer().getImageWidth().intValue() != miForm.getSelectedMap().getImageWidth().intValue())
				{
					miForm.getSelectedLayer().setWrongSize(true);
				}
			}

			action = "success";
		}
		else if ("selectMapRefType".equals(action))
		{
			action = "success";
		}
		else if ("selectLayerCode".equals(action))
		{
			action = "success";
		}
		else if ("selectLayerType".equals(action))
		{
			// Get the image colours and map them only if they don't exist.
			// Once done we can then override them.
			if (miForm.getSelectedLayer().getImageZones().size() == 0)
			{
				// Zones are built from the image colours only when the layer has none yet.
				// Existing zones, and any overrides made on them, are kept.
				ArrayList<Color> imageColours = new ArrayList<Color>();
				errors = MIImageProcess.getImageColours(miForm.getSelectedLayer(), imageColours);

				if (errors != null)
				{
					saveErrors(request, errors);
					return mapping.getInputForward();
				}
				else
				{
					int cnt = 0;
					for (Color colour : imageColours)
					{
						ReportImageMapZoneBean colourMap = new ReportImageMapZoneBean();
						// Zone ids run from 0 in colour order and are also the map keys as
						// strings. For example, three colours give keys "0", "1" and "2".
						colourMap.setZoneId(cnt++);
						colourMap.setZoneColourCode(UtilString.getHTMLColour(colour));
						colourMap.setZoneRefTypeCode(miForm.getSelectedLayer().getMapZoneRefTypeCode());
						colourMap.setZoneType("RASTER");
						miForm.getSelectedLayer().getImageZones().put(colourMap.getZoneId().toString(), colourMap);
					}
				}
				miForm.getSelectedLayer().setImageZonesLoaded(true);
			}

			action = "success";
		}
		else if ("editlayer".equals(action) || "loadLayer".equals(action))
		{
			String index = null;
			// editlayer needs exactly one checked layer, while loadLayer takes the index from
			// subAction. With no index, the current selected layer stays selected but is still
			// marked below.
			if ("editlayer".equals(action) && miForm.getChk().length == 1)
				index = miForm.getChk()[0];
			else if ("loadLayer".equals(action) && miForm.getSubAction() != null)
				index = miForm.getSubAction();

			if (index != null)
			{
				// Get the selected layer and initialise the index data as
				// appropriate.
				miForm.setSelectedLayer(miForm.getSelectedMap().getImageLayers().get(Integer.parseInt(index)));
				if (miForm.getSelectedLayer().getMapZoneRefTypeCode() != null)
				{
					miForm.setFormatMap((java.util.Map) MIImageProcess.generateRefCodeColorMap(sessionData.getPersonSearchIpOrg(), miForm.getSelectedLayer().getMapZoneRefTypeCode(), miForm.getSelectedLayer().getImageZones()));
				}
			}

			miForm.getSelectedLayer().setEBChangeStat(EntityBean.EBC_UPDATE);
			miForm.setRefscrolly(0);
			action = "success";
		}
		else if ("previouspage".equals(action))
		{
			miForm.setPageStart(miForm.getPageStart() - miForm.getPageSize());
			if (miForm.getPageStart() < 0)
				miForm.setPageStart(0);
			action = "success";
		}
		else if ("firstpage".equals(action))
		{
			miForm.setPageStart(0);
			action = "success";
		}
		else if ("lastpage".equals(action))
		{
			// The page count depends on the sort code: reference codes for CODE, image zones for
			// COLOR, and 0 otherwise.
			int count = 0;
			if ("CODE".equals(miForm.getSortCode()))
			{
				try
				{
					count = OrgCache.getInstance().getOrgRefCodes(sessionData.getPersonSearchIpOrg(), miForm.getSelectedLayer().getMapZoneRefTypeCode()).size();
				}
				catch (Exception ex)
				{
					count = 0;
				}
			}
			else if ("COLOR".equals(miForm.getSortCode()))
			{
				count = miForm.getSelectedLayer().getImageZones().size();
			}
			// This finds the start of the last partial page. With page size 10: count 25 gives 20,
			// count 30 gives 30 and then steps back to 20, and count 0 goes to -10 and is clamped
			// to 0.
			int lastStart = count - (count % miForm.getPageSize());
			if (lastStart >= count)
				lastStart = lastStart - miForm.getPageSize();
			if (lastStart < 0)
				lastStart = 0;
			miForm.setPageStart(lastStart);

			action = "success";
		}
		else if ("nextpage".equals(action))
		{
			// No upper bound is applied here; only a negative start is clamped.
			miForm.setPageStart(miForm.getPageStart() + miForm.getPageSize());
			if (miForm.getPageStart() < 0)
				miForm.setPageStart(0);
			action = "success";
		}
		else if ("cancellayer".equals(action))
		{
			// Cancel the layer edit action and reset.
			miForm.setSelectedLayer(new ReportImageItemBean());
			miForm.setZoneDrill("NO");
			miForm.setChk(null);
			miForm.setRefscrolly(0);
			action = "success";
		}
		else if ("downloadLayer".equals(action))
		{
			// Only the first checked layer is downloaded.
			if (miForm.getChk()[0] != null)
			{
				// Get the selected layer to be downloaded.
				ReportImageItemBean layer = miForm.getSelectedMap().getImageLayers().get(Integer.parseInt(miForm.getChk()[0]));

				// Generate the binary output class.
				PDFBean pdf = new PDFBean(layer.getFilename(), layer.getBinaryData());
				pdf.setContentType(layer.getImageMimeType());
				// Marked as an attachment so the browser saves the file rather than displaying it.
				pdf.setAttachment(true);
				request.setAttribute("PDFBean", pdf);

				// This returns before saveToken, so the form's token is not renewed by a download.
				return mapping.findForward("PDFoutput");
			}
			action = "success";
		}
		else if ("downloadImage".equals(action))
		{
			ReportImageItemBean image = miForm.getSelectedMap();

			// Generate the binary output class.
			PDFBean pdf = new PDFBean(image.getFilename(), image.getBinaryData());
			pdf.setContentType(image.getImageMimeType());
			pdf.setAttachment(true);
			request.setAttribute("PDFBean", pdf);

			return mapping.findForward("PDFoutput");
		}
		else if ("addlayer".equals(action) || "updatelayer".equals(action))
		{
			if ("CODE".equals(miForm.getSortCode()))
			{
				// Apply all of the colours entered by the user to the layer.
				MIImageProcess.applyRefCodeMapChanges((java.util.Map) miForm.getFormatMap(), miForm.getSelectedLayer().getImageZones());
			}

			// Copy the width and height from the layer if none specified on
			// the image.
			if ((miForm.getSelectedMap().getImageHeight() == null  && miForm.getSelectedMap().getImageWidth()==null)
          || (miForm.getSelectedMap().getImageHeight() == 0 && miForm.getSelectedMap().getImageWidth()==0))
			{
				miForm.getSelectedMap().setImageHeight(miForm.getSelectedLayer().getImageHeight());
				miForm.getSelectedMap().setImageWidth(miForm.getSelectedLayer().getImageWidth());
			}

			// Save the image and layer to the database.
			errors = MIImageProcess.saveImage(null, miForm.getSelectedMap(), true);
			if (errors != null)
			{
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			log.debug("Image Id set to: " + miForm.getSelectedMap().getImageId());

			// Set the parent image id for saving.
			miForm.getSelectedLayer().setParentImageId(miForm.getSelectedMap().getImageId());

			errors = MIImageProcess.saveImage(null, miForm.getSelectedLayer(), true);
			if (errors != null)
			{
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// If adding, add the layer to the image's layer list.
			if ("addlayer".equals(action))
				miForm.getSelectedMap().getImageLayers().add(miForm.getSelectedLayer());

			// Now set the saved layer record to null and scroll the page back to the top.
			miForm.setSelectedLayer(new ReportImageItemBean());
			miForm.setZoneDrill("NO");
			miForm.setChk(null); // Clear all selections ..
			miForm.setRefscrolly(0); // scroll page back to top.

			action = "success";
		}
		else if ("deletelayer".equals(action))
		{
			// Delete all selected layers and remove them from the image's
			// layer list, last index first.
			if (miForm.getChk().length > 0)
			{
				// Removing from the highest checked index down keeps lower positions valid while
				// the list shrinks, provided the selections are in ascending order.
				for (int cnt = miForm.getChk().length - 1; cnt >= 0; cnt--)
				{
					String index = miForm.getChk()[cnt];
					MIImageProcess.DeleteImage(null, miForm.getSelectedMap().getImageLayers().get(Integer.parseInt(index)));
					// parseInt yields an int, so List.remove(int) removes by position, not by
					// value.
					miForm.getSelectedMap().getImageLayers().remove(Integer.parseInt(index));
				}
			}

			// Now set the saved layer record to null and scroll the page back
			// to the top.
			miForm.setSelectedLayer(new ReportImageItemBean());
			miForm.setZoneDrill("NO");
			miForm.setRefscrolly(0);

			action = "success";
		}
		else if ("loadWMSLayers".equals(action))
		{
			// The save branch for WMSLAYER treats the first element of this result as the root
			// layer.
			miForm.setWmsLayers(WMSLoader.readCapabilities(miForm.getWmsServer(), miForm.getWmsVersion()));
			action = "success";
		}

		// Save a new transaction token.
		saveToken(request);

		log.info("MIAdminMapAction exiting with action: " + action);

		// Pass the page offset back to the page.
		request.setAttribute("YPOS", request.getParameter("pageYPos"));

		// The action must name a forward in the mapping, such as "list" or "success". Any other
		// unmatched action value is passed through as is.
		return mapping.findForward(action);
	}
}
