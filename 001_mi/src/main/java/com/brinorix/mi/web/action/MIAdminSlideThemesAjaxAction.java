/*
 * Handles the AJAX requests of a slide theme editor, choosing a branch by the "action" request
 * parameter. The refresh and setDisplay branches reconfigure the preview slide with id -1 in the
 * form's storyboard object through applyDisplayType, then redirect to the JSP for the display
 * type. The refresh branch can also save the theme, and it reapplies the theme through
 * applySettings. The createSection, openTheme and updateSidebar branches prepare the form's
 * editing theme section and redirect to the side menu, while deleteTheme refuses to remove the
 * last available theme. applyThemeProperties copies the form's theme property map onto a slide and
 * its components.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class MIAdminSlideThemesAjaxAction extends AjaxAction {
	
	private static final Logger logger = Logger.getLogger(MIAdminSlideThemesAjaxAction.class);
	
	@Override
	protected boolean checkLogon() {
		return true; // check login
	}
	
	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}
	
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Results
		String content = null;
		// Default type for the final createResult, which is reached only by deleteTheme and by
		// actions matching no branch.
		String mimeType = "text/xml";
		
		logger.info("MIAdminSlideThemesAjaxAction entered");
		
		// Objects
		@SuppressWarnings("unused")
		SlideObject slide=null;
		
		// Session Variables
		SessionBean sess = (SessionBean) request.getSession().getAttribute("SessionData");

		// Parameter
		MIForm miForm = (MIForm) form;
		String action = request.getParameter("action");
		
		logger.debug("==> Requested action: "+action);
		
		if (action.equals("refresh")) {
			
			// The colour arrives in "subAction"; the value "GENERAL" makes applyDisplayType leave
			// the slide type and settings untouched.
			String colour = request.getParameter("subAction");			
			String subAction = request.getParameter("subSubAction");
			
			String displayType = miForm.getDisplayType();
			Integer sectionId = 0;
			
			// The parameter has the form "sectionId|displayType". For example "12|TITLE" gives
			// section 12 and type TITLE, while "12" alone keeps the form's display type. A
			// non-numeric first part throws NumberFormatException.
			if (subAction != null && !subAction.equals("") && !"undefined".equals(subAction)) {
				String[] split = subAction.split("\\|");
				if (split.length>1) {
					displayType = split[1];
				}
				sectionId = Integer.parseInt(split[0]);
			}
			
			applyDisplayType(miForm, sectionId, colour, displayType);
			
			// The save comes before applySettings, and any returned errors abort the request as an
			// ActionErrorsException before the preview is refreshed.
			if (miForm.isThemeAutomaticSave()) {
				// Save
				MIStoryboardThemeProcess themeProcess = new MIStoryboardThemeProcess();
				
				ActionErrors errors = themeProcess.saveTheme(miForm);
				if(errors!=null){
					throw new ActionErrorsException(errors);
				}
			}
			
			// This runs even for the "GENERAL" colour, where applyDisplayType skipped
			// applySettings.
			applySettings(miForm);
			
			// Redirect
			
			if ("TITLE".equals(displayType)
					||"SECTIONTITLE".equals(displayType)
					||"IMAGE".equals(displayType)) {
				return AjaxResult.createRedirect("/includes/storyboard/TitleSlide.jsp?slideId=-1", false);
			} else if ("SECTION".equals(displayType)) {
				mimeType = "text/plain";
				return AjaxResult.createRedirect("/includes/storyboard/ContentSlide.jsp?slideId=-1", false);
			} else if ("TABLECONTENTS".equals(displayType)) {
				return AjaxResult.createRedirect("/includes/storyboard/TableContents.jsp?slideId=-1", false);
			}
			else {
				return AjaxResult.createRedirect("/includes/storyboard/ContentSlide.jsp?slideId=-1", false);
			}			
			
		} else if (action.equals("setDisplay")) {
			
			String subAction = request.getParameter("subSubAction");
			
			String displayType = miForm.getDisplayType();
			Integer sectionId = 0;
			
			if (subAction != null && !subAction.equals("") && !"undefined".equals(subAction)) {
				String[] split = subAction.split("\\|");
				if (split.length>1) {
					displayType = split[1];
				}
				sectionId = Integer.parseInt(split[0]);
			}
			
			// An empty colour never equals "GENERAL", so here the slide type is always set and
			// applySettings always runs inside applyDisplayType.
			applyDisplayType(miForm, sectionId, "" , displayType);
			
			// Redirect
			
			if ("TITLE".equals(displayType)||"SECTIONTITLE".equals(displayType)||"IMAGE".equals(displayType)) {
				return AjaxResult.createRedirect("/includes/storyboard/TitleSlide.jsp?slideId=-1", false);
			} else if ("TABLECONTENTS".equals(displayType)) {
				return AjaxResult.createRedirect("/includes/storyboard/TableContents.jsp?slideId=-1", false);
			}
			else {
				return AjaxResult.createRedirect("/includes/storyboard/ContentSlide.jsp?slideId=-1", false);
			}			
			
		}
		else if (action.equals("createSection")) {
						
			// The new section is only marked for insert and held on the form as the editing
			// section; nothing is stored here.
			StoryboardThemeBean newSection = new StoryboardThemeBean();
			
			Date curDate = new Date();			
			newSection.setThemeTypeCode("THEME");
			newSection.setIpOrg(miForm.getIpOrg());
			newSection.setCreationDate(new java.sql.Timestamp(curDate.getTime()));
			newSection.setStatusCode("OPEN");
			newSection.setThemeName("");
			newSection.setThemeDescription("");
			newSection.setThumbImageId(-1);
			newSection.setIpAuthor(miForm.getIpPerson());
			newSection.setIpLastModifier(miForm.getIpPerson());
			newSection.setDefaultTheme(false);	
			newSection.setEBChangeStat(EntityBean.EBC_INSERT);
			
			// The section property map is cleared so the new section starts without the properties
			// of the section edited before.
			miForm.getThemeSectionPropertyMap().clear();
			miForm.setEditingThemeSection(newSection);
			
			return AjaxResult.createRedirect("/includes/StoryboardThemeSideMenu.jsp", false);
			
		} else if (action.equals("openTheme")) {																
			
			String colour = miForm.getSubAction();
			miForm.getThemeSectionPropertyMap().clear();

			// The form's subAction is the key into the editing theme's colour map. The map was
			// cleared first so loadSubThemeIntoMap fills it only with this section's properties.
			miForm.setEditingThemeSection(miForm.getEditingTheme().getColourToThemeMap().get(colour));
			MIStoryboardThemeProcess.loadSubThemeIntoMap(miForm);			
			
			return AjaxResult.createRedirect("/includes/StoryboardThemeSideMenu.jsp", false);
			
		} else if (action.equals("updateSidebar")) {
			
			return AjaxResult.createRedirect("/includes/StoryboardThemeSideMenu.jsp", false);
			
		} else if (action.equals("deleteTheme")) {
			
			// With fewer than two available themes the delete is rejected, so at least one theme
			// always remains.
			if (miForm.getAvailableThemes().size()<2) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.theme.delete.last.theme"));
				throw new ActionErrorsException(errors);
			}			
			
			String colour = request.getParameter("subAction");
			// The colour parameter must be an integer; otherwise parsing throws before anything is
			// deleted.
			MIStoryboardThemeProcess.deleteTheme(miForm, Integer.parseInt(colour));			
			
			// An empty content string produces an empty text/xml response.
			content = "";
		}	
		
		return AjaxResult.createResult(content, mimeType);
	}
	
	/**
	 * Applies the theme properties to the preview slide and regenerates the CSS of its text component.
	 */
	public void applySettings(MIForm miForm) {
		// Modify slide
		SlideObject sldObj = miForm.getSso().getSlideById(-1);
		StoryboardProcess sbp = new StoryboardProcess();
			
			
		applyThemeProperties(sldObj, miForm);
		// An associated content slide is shown with its parent, which applyDisplayType links as
		// slide -3, so the parent is themed too.
		if ("ASSOCIATEDCONTENT".equals(sldObj.getSlideBean().getSlideTypeCode())) {
			applyThemeProperties(miForm.getSso().getSlideById(sldObj.getSlideBean().getParentSlideId()), miForm);
			
		}
		
		// The CSS is generated after the properties are applied, so it reflects the theme just
		// copied.
		SlideComponentObject sco = sldObj.getSlideComponentObject("TEXT");
		if (sco!=null) {
			sco.setStyleHtml(sbp.generateCss(miForm.getSso(), sldObj, true));	
		}
		
		
		
	}
	
	
	/**
	 * Copies the theme property map onto the slide and its components.
	 * Keys have the form property|componentType|slideType, where "*" matches any.
	 */
	private void applyThemeProperties(SlideObject slide, MIForm miForm) {
		
		// Only slide-level properties are cleared here; component properties are added to without
		// clearing.
		slide.getSlideProperties().clear();
		String slideType = slide.getSlideBean().getSlideTypeCode();
		
		for (String propertyKey : miForm.getThemePropertyMap().keySet()) {
			// Each key needs at least three parts, or the index access below throws.
			String[] splitList = propertyKey.split("\\|");
			String value = miForm.getThemePropertyMap().get(propertyKey);
			
			// Blank or whitespace-only values are skipped, so they add no property.
			if (value!=null && value.trim().length()!=0) {
									
				SlidePropertyBean spb = new SlidePropertyBean(null, -1, null, null, splitList[0], value);
				
				// For example "font|*|*" goes on every slide, "font|*|TITLEPAGE" only on a
				// TITLEPAGE slide, "font|TEXT|*" on the TEXT component of any slide, and
				// "font|TEXT|CONTENT" on the TEXT component of a CONTENT slide.
				if ("*".equals(splitList[1]) && "*".equals(splitList[2])) {
					slide.addSlideProperty(spb);
				} else if ("*".equals(splitList[1])) {
					if (slideType.equals(splitList[2])) {
						slide.addSlideProperty(spb);
					}
				} else if ("*".equals(splitList[2])) {
					
					for (SlideComponentObject sco : slide.getSlideComponentsAsList()) {
						if (sco.getComponentTypeCode().equals(splitList[1])) {							
							sco.addComponentProperty(spb);
							// Only the first component whose type matches receives the property.
							break;
						}
					}
					
				} else if (slideType.equals(splitList[2])) {
					
					for (SlideComponentObject sco : slide.getSlideComponentsAsList()) {
						if (sco.getComponentTypeCode().equals(splitList[1])) {
							sco.addComponentProperty(spb);
							break;
						}
					}
				}
			}				
		}			
	}
	
	/**
	 * Resets the preview slide's section and parent link on every call, so a parent set by an
	 * earlier ASSOCIATEDCONTENT choice does not remain. The slide type is then set from the
	 * display type unless the colour is "GENERAL".
	 */
	private void applyDisplayType(MIForm miForm, Integer sectionId, String colour , String displayType) {
		
		SlideObject sldObj = miForm.getSso().getSlideById(-1);	
		sldObj.getSlideBean().setSectionId(sectionId);
		miForm.getSso().getSlideById(-1).getSlideBean().setSectionId(sectionId);
		sldObj.setParentSlideObject(null);
		sldObj.getSlideBean().setParentSlideId(null);
		
		
		if (!"GENERAL".equals(colour)) {
			
			if ("TITLE".equals(displayType)) {
				sldObj.getSlideBean().setSlideTypeCode("TITLEPAGE");
			} else if ("QUOTE".equals(displayType)) {
				sldObj.getSlideBean().setSlideTypeCode("QUOTE");
			} else if ("SECTIONTITLE".equals(displayType)) {
				sldObj.getSlideBean().setSlideTypeCode("SECTIONTITLE");
			} else if ("IMAGE".equals(displayType)) {
				sldObj.getSlideBean().setSlideTypeCode("IMAGE");
			} else if ("ASSOCIATEDCONTENT".equals(displayType)) {
				sldObj.getSlideBean().setSlideTypeCode("ASSOCIATEDCONTENT");
				// Associated content previews use slide -3 as their parent, both by id and as the
				// linked object.
				sldObj.getSlideBean().setParentSlideId(-3);
				sldObj.setParentSlideObject(miForm.getSso().getSlideById(-3));
			} else if ("TABLECONTENTS".equals(displayType)) {
				sldObj.getSlideBean().setSlideTypeCode("TABLECONTENTS");            					
			} else if ("SECTION".equals(displayType)) {
				// SECTION and any unrecognised display type both produce a CONTENT slide.
				sldObj.getSlideBean().setSlideTypeCode("CONTENT");            					
			} else {
				sldObj.getSlideBean().setSlideTypeCode("CONTENT");
			}
			applySettings(miForm);
		}
	}
	
}
