package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.servlet.MIStartup;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.FileUtil;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Process layer class for Storyboards. A Storyboard is a collection of
 * reports, images, text, and other content built on a slide-by-slide basis.
 */
public class StoryboardProcess {
	private static final Logger logger = Logger
			.getLogger(StoryboardProcess.class.getName());

	private boolean changed = false;

	/**
	 * Saves the subtitle text of a slide. A text id of zero saves new text,
	 * an existing text id updates that text, and no text id saves new text
	 * and adds it to the slide as content.
	 * 
	 * @return null of successful else ActionErrors
	 */
	public ActionErrors saveSubtitle(DBAction action, SlideObject slide,
			Integer textId, String text, TextEntityBean textBean,
			Integer ipOrg, Integer ipPerson, String contentType) {
		logger.debug("Entering saveSubtitle()");

		TextProcess textProcess = new TextProcess();
		if (textBean == null) {
			textBean = new TextEntityBean();
		}
		DBAction myAction = null;
		ActionErrors errors = null;
		boolean myTransaction = true;
		try {
			// If no transaction exists create
			// DBAction object
			if (action == null) {
				myAction = new DBAction();
				// Set flag to indicate a new transaction
				myTransaction = false;
			} else {
				myAction = action;
			}

			if (textId != null && Const.ZERO.equals(textId)) {
				errors = saveText(myAction, text, slide.getStoryboardId(),
						slide.getSlideBean().getSlideTypeCode(), textBean,
						ipOrg, ipPerson);
			} else if (textId != null) {
				// update the existing text
				errors = TextProcess.loadText(textBean, textId, myAction);
				if (textBean != null) {
					errors = textProcess.saveText(myAction, textId, text,
							textBean);
				}
			} else {
				// new text, attach it to the slide
				saveText(myAction, text, slide.getStoryboardId(), slide
						.getSlideBean().getSlideTypeCode(), textBean, ipOrg,
						ipPerson);
				errors = addContentToSlide(slide, textBean.getTextId(),
						contentType, null, null);
			}

			if (!myTransaction) {
				myAction.commit();
			}
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();

			// return global error message
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return errors;
		} finally {
			try {
				if (!myTransaction && myAction != null) {
					myAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveSubtitle() completed successfully");
		return errors;
	}

	public ActionErrors addSlideProperty(SlideObject slide, String name,
			String value, DBAction action) {
		return addSlideProperty(slide, name, value, action, "DRAFT");
	}

	/**
	 * Add a new property to a Slide and if the property does not allready exist
	 * then manage an insert of it, if the Property allready exists it will be
	 * updated
	 * 
	 * @param slide
	 *            The Slide to add this Property to
	 * @param name
	 *            The Property Name to assign
	 * @param value
	 *            The value of the Property
	 * @param action
	 *            The DBAction, null for new one
	 * @param statusCode
	 *            The status for this Property
	 * @return null of successful else ActionErrors
	 */
	public ActionErrors addSlideProperty(SlideObject slide, String name,
			String value, DBAction action, String statusCode) {
		logger.debug("Entering addSlideProperty()");

		SlideObject slideObject = slide;
		if (slide.isTemplate()) {
			if (slide.getParentSlideObject() != null) {
				slideObject = slide.getParentSlideObject();
			}
		}

		SlidePropertyBean sPropBean = new SlidePropertyBean(slideObject
				.getStoryboardId(), slideObject.getSlideId(), "SLIDE",
				slideObject.getSlideId(), name, value);

		sPropBean.setStatusCode(statusCode);

		ActionErrors errors = saveProperty(slideObject.getStoryboardId(),
				sPropBean, action, slideObject.isTemplate());

		if (errors == null) {
			sPropBean.setEBChangeStat((byte) 0);
			slideObject.getSlideProperties().put(name, sPropBean);
		}

		logger.debug("addSlideProperty() completed successfully");
		return errors;
	}

	/**
	 * Add a new property to a Section and if the property does not allready
	 * exist then manage an insert of it, if the Property allready exists it
	 * will be updated
	 * 
	 * @param storyboard
	 *            The Storyboard to add this Property to
	 * @param name
	 *            The Property Name to assign
	 * @param value
	 *            The value of the Property
	 * @return null of successful else ActionErrors
	 */
	public ActionErrors addSectionProperty(StoryboardObject storyboard,
			Integer sectionId, String name, String value) {
		logger.debug("Entering addSectionProperty()");

		SlidePropertyBean sPropBean = new SlidePropertyBean(storyboard
				.getStoryboardBean().getVersionId(), Const.ZERO, "SECTION",
				sectionId, name, value);

		ActionErrors errors = saveProperty(storyboard.getStoryboardBean()
				.getVersionId(), sPropBean, null, false);

		if (errors == null) {
			storyboard.getSectionProperties(sectionId).put(name, sPropBean);
		}

		logger.debug("addSectionProperty() completed successfully");
		return errors;
	}

	/**
	 * Add a new property to a content component and if the property does not
	 * allready exist then manage an insert of it, if the Property allready
	 * exists it will be updated
	 * 
	 * @param storyboardId
	 * @param slideId
	 * @param component
	 * @param name
	 *            The Property Name to assign
	 * @param value
	 *            The value of the Property
	 * @return null of successful else ActionErrors
	 */
	public ActionErrors addContentProperty(Integer storyboardId,
			Integer slideId, SlideComponentObject component, String name,
			String value) {
		logger.debug("Entering addContentProperty()");

		SlidePropertyBean sPropBean = new SlidePropertyBean(storyboardId,
				slideId, component.getComponentTypeCode(), component
						.getComponentId(), name, value);

		ActionErrors errors = saveProperty(storyboardId, sPropBean, null, false);

		if (errors == null) {
			component.addComponentProperty(sPropBean);
		}

		logger.debug("addContentProperty() completed successfully");
		return errors;
	}

	/**
	 * Common method to wrap up a property with a list and call
	 * saveSlideProperties()
	 * 
	 * @param storyboardId
	 * @param sPropBean
	 * @param action
	 * @return null of successful else ActionErrors
	 */
	private ActionErrors saveProperty(Integer storyboardId,
			SlidePropertyBean sPropBean, DBAction action, boolean isTemplate) {
		DBAction myAction = null;
		List<SlidePropertyBean> properties = new ArrayList<SlidePropertyBean>();
		Timestamp ts = i4DateTime.getCurrentTimestamp("GMT");
		ActionErrors errors = null;
		boolean myTransaction = false;
		if (action != null) {
			myAction = action;
			myTransaction = true;
		}
		try {
			if (!myTransaction)
				myAction = new DBAction();
			// Wrap up the property in a list
			properties.add(sPropBean);

			boolean isCurrentVersion = false;

			if ("OPEN".equals(sPropBean.getStatusCode())) {
				isCurrentVersion = true;
			}

			// Call method to manage saving
			errors = saveSlideProperties(storyboardId, sPropBean.getSlideId(),
					properties, ts, myAction, isCurrentVersion, false,
					isTemplate);

			if (!myTransaction)
				myAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();

			// return global error message
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return errors;
		} finally {
			try {
				if (myAction != null && !myTransaction)
					myAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return errors;

	}

	/**
	 * Common method to manage saving text sourced to a storyboard
	 * 
	 * @param action
	 * @param text
	 * @param sourceId
	 * @param sourceTypeCode
	 * @param textBean
	 * @return null of successful else ActionErrors
	 */
	public ActionErrors saveText(DBAction action, String text,
			Integer sourceId, String sourceTypeCode, TextEntityBean textBean,
			Integer ipOrg, Integer ipPerson) {
		logger.debug("Entering saveText()");

		TextProcess textProcess = new TextProcess();
		DBAction myAction = null;
		ActionErrors errors = null;
		boolean myTransaction = true;
		try {
			// If no transaction exists create
			// DBAction object
			if (action == null) {

				myAction = new DBAction();
				// Set flag to indicate a new transaction
				myTransaction = false;
			} else {
				myAction = action;
			}

			// Source the text back to the storyboard
			textBean.setSourceId(sourceId);
			textBean.setSourceTypeCode("STORYBOARD");

			// need to set a type
			textBean.setTextTypeCode(sourceTypeCode);
			textBean.setIpOrg(ipOrg);
			textBean.setIpPerson(ipPerson);

			// Null out text ID incase this object
			// has state where it's assigned to
			// the previous state
			textBean.setTextId(null);

			// Saving the text
			errors = textProcess.saveText(text, textBean);

			if (!myTransaction) {
				myAction.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();

			// return global error message
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return errors;

		} finally {
			try {
				if (!myTransaction && myAction != null) {
					myAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveText() completed successfully");
		return errors;
	}

	public ActionErrors createStoryboard(StoryboardObject storyboard,
			SessionBean sessionBean) {
		logger.debug("Entering createStoryboard()");

		DBAction action = null;

		Integer ipPerson = sessionBean.getPrsnBean().getIpPerson();
		Integer orgId = sessionBean.getPersonSearchIpOrg();

		StoryboardBean storyboardBean = new StoryboardBean();
		storyboardBean.setIpAuthor(ipPerson);
		storyboardBean.setIpOrg(orgId);
		storyboardBean.setIpLastModifier(ipPerson);
		storyboardBean.setIpOwner(ipPerson);
		storyboardBean.setOwnerTypeCode("PERSON");
		storyboardBean.setTitle(null);

		storyboard.setStoryboardBean(storyboardBean);
		storyboard.setEditMode(true);
		ActionErrors resultErrors = saveStoryboard(storyboard, false, false,
				null, sessionBean);
		if (resultErrors != null) {
			return resultErrors;
		}

		// make a title page slide
		Integer freeformSectionId = Const.ZERO;
		Integer sectionOrder = 1;
		resultErrors = addSlide(storyboard, freeformSectionId, sectionOrder,
				sectionOrder, "TITLEPAGE", "", "", "", ipPerson, orgId);

		// make an event
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("requestortype", "PERSON");
		eventParams.put("requestor", ipPerson);
		eventParams.put("storyboardid", storyboard.getStoryboardId());
		eventParams.put("storyboardstatus", storyboard.getStoryboardBean()
				.getStatusCode());

		MIReportProcess.createEvent(action, "STORYBOARD", "CREATESTORYBOARD",
				eventParams, ipPerson, storyboard.getStoryboardId(), orgId,
				sessionBean.getRemoteHost(), storyboard.getStoryboardId());

		logger.debug("createStoryboard() completed successfully");
		return resultErrors;
	}

	public ActionErrors putStoryboardIntoDraft(StoryboardObject storyboard,
			SessionBean sessionBean) {
		logger.debug("Entering putStoryboardIntoDraft()");

		DBAction action = null;

		Integer ipPerson = sessionBean.getPrsnBean().getIpPerson();
		Integer orgId = sessionBean.getPersonSearchIpOrg();

		// need full storyboard load
		for (SlideObject slide : storyboard.getSlides()) {
			if (!slide.isSlideLoaded()) {
				ActionErrors loadError = loadSlideContent(slide, null,
						sessionBean);
				if (loadError != null) {
					return loadError;
				}
			}
		}

		storyboard.getStoryboardBean().setIpLastModifier(ipPerson);

		ActionErrors resultErrors = saveStoryboard(storyboard, false, true,
				null, sessionBean);

		if (resultErrors != null) {
			return resultErrors;
		}

		storyboard.setEditMode(true);

		// make an event
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("requestortype", "PERSON");
		eventParams.put("requestor", ipPerson);
		eventParams.put("storyboardid", storyboard.getStoryboardId());
		eventParams.put("storyboardstatus", storyboard.getStoryboardBean()
				.getStatusCode());
		eventParams.put("storyboardname", storyboard.getStoryboardBean()
				.getTitle());

		MIReportProcess.createEvent(action, "STORYBOARD", "EDITSTORYBOARD",
				eventParams, ipPerson, storyboard.getStoryboardId(), orgId,
				sessionBean.getRemoteHost(), storyboard.getStoryboardId());

		logger.debug("putStoryboardIntoDraft() completed successfully");
		return null;
	}

	/**
	 * Generates the HTML for a slide component. This includes instances of
	 * text, images, reports, etc.
	 * 
	 * @param storyboard
	 *            The storyboard context in which the slide resides
	 * @param component
	 *            The Slide component which has the content
	 * @param sessionBean
	 *            The session context in which the content should render
	 * @param printable
	 *            Indicates that the content should be generated in a format
	 *            suitable for printing
	 * @param urlPrefix
	 *            The prefix of the internal report servlet method
	 * @param height
	 *            The height of the output image in pixels
	 * @param width
	 *            The width of the output image in pixels
	 * @return Returns null if successful, ActionErrors if errors occur
	 * @throws ActionErrorsException
	 *             Throws exception if internal processing errors occur during
	 *             content resolution
	 */
	public ActionErrors loadContentHtml(StoryboardObject storyboard,
			SlideComponentObject component, SessionBean sessionBean,
			boolean printable, String urlPrefix, int height, int width,
			SlideObject slide, boolean allowExcelExport, boolean showLinks, boolean showFilters, String instanceId, boolean fitToBox, boolean useCachedImages)
			throws ActionErrorsException {
		logger.debug("Entering loadContentHtml()");

		ActionErrors resultErrors = null;
		if ("REPORT".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {

			// gather up slide and report properties if needed
			Integer slideId = slide.getSlideId();
			if (slide.isTemplate()) {
				slide.getParentSlideObject().getSlideId();
			}
			ReportContext reportContext = (ReportContext) component
					.getContent();
			ReportWrapperBean reportBean = null;
			if (reportContext != null) {
				reportBean = reportContext.getReport();
			}
			String reportTitle = storyboard.getProperty("SHOWREPORTTITLE",
					slideId);
			boolean showTitle = false;
			if (reportTitle != null) {
				if ("YES".equals(reportTitle)) {
					showTitle = true;
				}
			}
			String reportDesc = storyboard.getProperty("SHOWREPORTDESC",
					slideId);
			boolean showDesc = false;
			if (reportDesc != null) {
				if ("YES".equals(reportDesc)) {
					showDesc = true;
				}
			}

			resultErrors = renderReportComponent(slideId, slide,
					component, reportBean, null, printable, urlPrefix,
					sessionBean, height, width, slide.getSlideBean()
							.getSlideOrder(), showLinks, allowExcelExport,
					null, showTitle, showDesc, showFilters, false, instanceId, storyboard, fitToBox, useCachedImages);

			if (resultErrors != null) {
				return resultErrors;
			}
			
			AnnotationProcess.setupAnnotations(reportContext);
			
			try {
				String style = component.getStyleHtml();
				String cssPart = FileUtil.getInlinedCSS(
						new String[] {"/css/widgetcanvas"}, 
						MIStartup.getInstance().getServletContext()).toString();
				component.setStyleHtml(style + " " + cssPart);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if ("TEXT".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {
			TextEntityBean textBean = null;
			String htmlText = null;
			if (UtilInteger.isNullOrZero(component.getComponentId())) {
				htmlText = "";
			} else {
				textBean = (TextEntityBean) component.getContent();
				htmlText = textBean.getText();
			}
			component.setContentHtml(htmlText);
			component.setStyleHtml(generateCss(storyboard, slide, !changed));
		} else if ("VIDEO".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {
			StringBuilder sbVideo = new StringBuilder();
			String sectionId = "slide" + slide.getSlideBean().getSlideOrder()
					+ "Video";
			if ("ASSOCIATEDCONTENT".equals(slide.getSlideBean()
					.getSlideTypeCode())) {
				sectionId = "assocVideo";
			}
			sbVideo
					.append("<div id=\""
							+ sectionId
							+ "\" style=\"display:none; height:100%; width:100%; z-index:99;\">");
			sbVideo.append("</div>");
			sbVideo.append("<div style=\"background-color:white; width:100%; height:100%;\" id=\""
					+ sectionId + "Dummy\">");
			sbVideo.append("</div>");

			// we store the video id here to manage the load/unload
			String slideOrder = slide.getSlideBean().getSlideOrder().toString();
			if ("ASSOCIATEDCONTENT".equals(slide.getSlideBean()
					.getSlideTypeCode())) {
				slideOrder = "associated";

			}
			sbVideo.append("<input type=\"hidden\" id=\"slideVideoId"
					+ slideOrder + "\" value=\""
					+ escapeHtml(((TextEntityBean) component.getContent()).getText())
					+ "\"  />");
			component.setContentHtml(sbVideo.toString());

		} else if ("IMAGE".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {
			StringBuilder sbImage = new StringBuilder();

			if (UtilInteger.isNullOrZero(component.getComponentId())) {
				sbImage
						.append("<table width='100%' height='100%' text-align='center' valign='center'>");
				sbImage
						.append("<tr><td align='center' valign=\"center\"><img src='images/storyboard/big_report.png' class='unselectable'/>");
				sbImage.append("</td></tr></table>");
				if (storyboard.isEditMode()) {
					component.setContentHtml(sbImage.toString());
				}
				return null;
			}
			String imageSectionId = "slide" + slide.getSlideId() + "Image";

			String imageLoadStyle = "style=\"width:100%; height:100%;\"";
			String imageStyle = "";
			String imageDisplaySetting = null;
			SlidePropertyBean imageDisplayBean = component
					.getComponentProperty("IMAGEDISPLAY");
			if (imageDisplayBean != null) {
				imageDisplaySetting = imageDisplayBean.getFormatValue();
			}

			String imageCropX = escapeHtml(storyboard.getProperty("IMAGECROPX", slide
					.getSlideId()));
			String imageCropY = escapeHtml(storyboard.getProperty("IMAGECROPY", slide
					.getSlideId()));

			if ("CROPPED".equals(imageDisplaySetting)) {
				if (imageCropX != null && imageCropY != null) {
					imageStyle = "style=\"position:relative; left: -"
							+ imageCropX + "px; top: -" + imageCropY + "px;\"";
				}
			}

			if ("FITHEIGHT".equals(imageDisplaySetting)) {
				imageStyle = "style=\"height:" + (height + 25)
						+ "px; position:relative; left: -" + imageCropX
						+ "px; top: -" + imageCropY + "px;\"";
			}

			if ("FITVIEW".equals(imageDisplaySetting)) {
				imageStyle = "style=\"height: " + (height + 25)
						+ "px; width:" + (width + 25) + "px; \"";
			}

			if (imageDisplaySetting == null || "".equals(imageDisplaySetting)
					|| "FITWIDTH".equals(imageDisplaySetting)) {
				imageStyle = "style=\"width: " + (width + 25)
						+ "px; position:relative; left: -" + imageCropX
						+ "px; top: -" + imageCropY + "px;\"";
			}

			sbImage.append("<div class=\"block\">");
			sbImage.append("<div class=\"centered\" style=\"");
			sbImage.append("\">");

			sbImage
					.append("<table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\" id=\"");
			sbImage.append(imageSectionId);
			sbImage.append("Holder\">");
			sbImage.append("<img ");
			sbImage.append(imageStyle);
			sbImage.append(" src=\"MIImage.i4?imageId=");
			sbImage.append(component.getComponentId());
			sbImage.append("\" id=\"");
			sbImage.append(imageSectionId);
			sbImage.append("\"");
			if (slide.getSlideBean().getSlideId() > 0) {
				sbImage.append(
						"onload=\"Storyboard.onImageLoad()\"");
			}
			sbImage.append(">");
			sbImage.append("</td></tr></table>");

			sbImage.append("</div></div>");
			component.setContentHtml(sbImage.toString());

		} else if ("BACKGROUNDIMAGETITLE".equals(component
				.getSlideComponentBean().getComponentTypeCode())
				|| "BACKGROUNDIMAGE".equals(component.getSlideComponentBean()
						.getComponentTypeCode())) {
			StringBuilder sbImage = new StringBuilder();
			sbImage.append("MIImage.i4?imageId=" + component.getComponentId());
			component.setContentHtml(sbImage.toString());
		} else if ("SUBTITLE".equals(component.getSlideComponentBean()
				.getComponentTypeCode())
				|| "QUOTEATTRIBUTE".equals(component.getSlideComponentBean()
						.getComponentTypeCode())) {
			TextEntityBean textBean = null;
			String htmlText = null;
			if (UtilInteger.isNullOrZero(component.getSlideComponentBean()
					.getComponentId())) {
				htmlText = "";
			} else {
				textBean = (TextEntityBean) component.getContent();
				htmlText = textBean.getText();
			}
			component.setContentHtml(htmlText);
		}
		logger.debug("loadContentHtml() completed successfully");
		return resultErrors;
	}

	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case ';': sb.append("&#59;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
