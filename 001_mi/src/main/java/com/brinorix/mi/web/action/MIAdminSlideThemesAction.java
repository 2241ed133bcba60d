package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.StoryboardThemePropertyBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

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
 *  This Action class handles requests to utilise, view, interact, and create
 *  Storyboard Slide Themes.
 */
public class MIAdminSlideThemesAction extends Action {
//****************************************************************************************
  static Category logger = Category.getInstance(MIAdminSlideThemesAction.class.getName());

//****************************************************************************************
  /**
   * Handles the storyboard slide theme requests.
   * @param mapping  The ActionMapping used by MIFormAction to select this action instance.
   * @param form     The ActionForm for this action (MIForm).
   * @param request  The HTTP Request we are processing.
   * @param response The HTTP Response we are processing.
   * @return         The forward to surface or resolve event.
   */
@SuppressWarnings("unchecked")
public ActionForward execute(ActionMapping mapping,  ActionForm form, HttpServletRequest request, HttpServletResponse response)
   throws IOException, ServletException {

  ActionForward af = null;
  HttpSession session = request.getSession();

  logger.info("MIAdminSlideThemesAction entered");

  // Get the session variable
  SessionBean sb = (SessionBean)session.getAttribute("SessionData");

  // Create the session variable if it doesn't exist
  if (sb == null){
    sb = new SessionBean();
  }

  // check for valid session. redirect to desired page if not.
  String redirect = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");

  // redirect if user does not have correct permissions
  if (redirect != null) {
    saveErrors(request, sb.getErrors());
    // The logon page is forwarded to internally, so it shows the errors.
    return new ActionForward(redirect, false);
  }
  
  // The user needs the THEMES function and at least one of create, update or delete on it.
  // Read-only access is sent back to MIREPORT with an error.
  if (!sb.getCurrRole().hasFunction("THEMES") ||
      !(sb.getCurrRole().isCRUD("THEMES", "C") ||
      sb.getCurrRole().isCRUD("THEMES", "U") ||
      sb.getCurrRole().isCRUD("THEMES", "D"))) {
  		// user does not have permission to create or edit themes
  		ActionErrors ae = new ActionErrors();
      ae.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.theme.noaccess"));
      saveErrors(request, ae);
      saveToken(request);
      return mapping.findForward("MIREPORT");  		
  }
  
  // parse the form and set action requested
  MIForm miForm = (MIForm) form;
  String reqAction = request.getParameter("action");

  if ("addTheme".equals(reqAction)) {
  	Date creationDate = new Date();

  	// Create the theme bean
  	StoryboardThemeBean newTheme = new StoryboardThemeBean();
  	newTheme.setThemeTypeCode("MAIN");
  	newTheme.setIpOrg(miForm.getIpOrg());
  	newTheme.setCreationDate(new Timestamp(creationDate.getTime()));
  	newTheme.setStatusCode("OPEN");
    newTheme.setThemeName("");
    newTheme.setThemeDescription("");
    newTheme.setThumbImageId(-1);
    newTheme.setIpAuthor(miForm.getIpPerson());
    newTheme.setIpLastModifier(miForm.getIpPerson());
    newTheme.setDefaultTheme(false);
    newTheme.setEBChangeStat(EntityBean.EBC_INSERT);

    miForm.setEditingTheme(newTheme);
    // The property and setting maps are cleared so styles from the previously edited theme are not
    // carried into the new one.
    miForm.getThemePropertyMap().clear();
    miForm.getThemeSettingMap().clear();

    // Add stock slides to main theme
    buildThemeStoryboard(miForm, newTheme);
    
    miForm.setDisplayType("CONTENT");
    // Slide id -1 is the title slide built in buildThemeStoryboard. It gets no type there, so its
    // type is set here.
    miForm.getSso().getSlideById(-1).getSlideBean().setSlideTypeCode("CONTENT");
    return mapping.findForward("success");
  } else if ("saveTheme".equals(reqAction)) {
  	MIStoryboardThemeProcess stp = new MIStoryboardThemeProcess();
  	ActionErrors ae = stp.saveTheme(miForm);
  	if (ae != null) {
      saveErrors(request, ae);
      saveToken(request);
      return mapping.findForward("failure");
  	}
  	miForm.setEditingThemeSection(null);
  	return mapping.findForward("success");
  } else if ("cloneTheme".equals(reqAction)) {
  	// Clone the selected theme
  	String themeId = miForm.getSubAction();
  	Integer cloneThemeId = null;
  	try {
  		// A subAction that is not numeric leaves the id null.
  		cloneThemeId = Integer.parseInt(themeId);
  	} catch (NumberFormatException nfe) {
  		// Do nothing
  	}
  	
  	StoryboardThemeBean origTheme = MIStoryboardThemeProcess.loadTheme(null, cloneThemeId);
  	
  	if (cloneThemeId == null) {
      ActionErrors ae = new ActionErrors();
      ae.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process"));
      saveErrors(request, ae);
      saveToken(request);
      return mapping.findForward("failure");
    }
  	
  	// Clone and save this cloned theme
  	MIStoryboardThemeProcess stp = new MIStoryboardThemeProcess();
	  ActionErrors ae = stp.cloneTheme(null, origTheme, sb);
  	Integer newThemeId = origTheme.getThemeId();
	  
  	if (ae != null) {
      saveErrors(request, ae);
      saveToken(request);
      return mapping.findForward("failure");
  	}
  	
  	miForm.setEditingThemeSection(null);
  	
  	// Refresh the list of available themes
  	ArrayList availableThemes = new ArrayList();
  	// The theme list is reloaded before applyThemeById, which only searches the form's available
  	// themes. Without this the new clone could not be found.
  	ae = MIStoryboardThemeProcess.getThemesForOrg(null, miForm.getIpOrg(), availableThemes);
  	if (ae != null) {
      saveErrors(request, ae);
      saveToken(request);
      return mapping.findForward("failure");
  	}
  	miForm.setAvailableThemes(availableThemes);
  	
  	// A null id skips applying a theme and still forwards to success.
  	if (newThemeId != null) {
  		try{
  			this.applyThemeById(miForm, newThemeId);
  		} catch (ActionErrorsException aee) {
  			ae = aee.getErrors();
        saveErrors(request, ae);
        saveToken(request);
        return mapping.findForward("failure");
  		}
  	}
  	
    return mapping.findForward("success");
  } else if ("selectTheme".equals(reqAction)) {
  	// Select the theme
  	String themeId = miForm.getSubAction();
  	Integer selectedThemeId = null;
  	try {
  		selectedThemeId = Integer.parseInt(themeId);
  	} catch (NumberFormatException nfe) {
  		// Do nothing
  	}

  	// Select the appropriate theme and its resources.
  	if (selectedThemeId != null) {
  		try{
  			this.applyThemeById(miForm, selectedThemeId);
  		} catch (ActionErrorsException aee) {
  			ActionErrors ae = aee.getErrors();
        saveErrors(request, ae);
        saveToken(request);
        return mapping.findForward("failure");
  		}
  	}
  	
    return mapping.findForward("success");
  } else if ("close".equals(reqAction)) {
  	session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "STORYBOARD_THEMES");
  	reqAction = "MIAdminConsole";
  } else if (reqAction == null || "".equals(reqAction)) {
  	session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "ORG_REFERENCE_CODES");
  	reqAction = "MIAdminConsole";
  }
    
  // save token to prevent duplicate form submission.
  saveToken(request);

  logger.info("MIAdminSlideThemesAction exiting");

  // Any other action is used directly as the forward name.
  return mapping.findForward(reqAction);
}

//******************************************************************************
/**
 * Used to select the requested theme by id.
 * 
 * @param miForm      The MIForm object used by MIFormAction to interact with the request
 * 											and session.
 * @param themeId			The theme id of the theme to be applied.
 * @throws 						ActionErrorsException Thrown if an error occurs processing
 * 											the image data.
 */
private void applyThemeById(MIForm miForm, Integer themeId) throws ActionErrorsException {
	// Cycle through the available themes and find the selected one
	for (StoryboardThemeBean theme : miForm.getAvailableThemes()) {
		// If no theme has this id, the editing theme stays as it was, and the image loading below
		// uses it.
		if (theme.getThemeId().equals(themeId)) {
			// Found the theme, displayed to preview screen
			miForm.setEditingTheme(theme);
			this.buildThemeStoryboard(miForm, theme);
			
			// Load the maps on the form object with the theme's styles and resources
			MIStoryboardThemeProcess.loadThemeIntoMaps(miForm);
			break;
		}		
	}
	
	// Map items are cleared first, so a failure below leaves no images from the previous theme.
	miForm.setMapItems(null);
	ArrayList imageSelectIds = new ArrayList();
	ArrayList themes = new ArrayList();
	StoryboardThemeBean mainTheme = miForm.getEditingTheme();
	if (mainTheme.getThumbImageId() != null) {
		imageSelectIds.add(mainTheme.getThumbImageId());
	}
	themes.add(mainTheme);
	// Images come from the main theme and from every theme in its getThemeBeans list.
	themes.addAll(mainTheme.getThemeBeans());
	for (Iterator it = themes.iterator(); it.hasNext(); ) {
		StoryboardThemeBean tb = (StoryboardThemeBean)it.next();
		for (StoryboardThemePropertyBean formatStyleBean : tb.getProperties()) {
  		// Only background and quote background image properties hold image ids. A value that is
  		// not a number is logged and skipped.
  		if (("BACKGROUNDIMAGE".equals(formatStyleBean.getFormatKey()) ||
   				"QUOTEBACKGROUNDIMAGE".equals(formatStyleBean.getFormatKey())) &&
   				formatStyleBean.getFormatValue() != null) {
  			try {
  				imageSelectIds.add(new Integer(formatStyleBean.getFormatValue()));
  			} catch (Exception e) {
  				// The value is not an image id
  				e.printStackTrace();
  			}
  			
  		}
  	}
	}
	
	// Load the images for display and selection
	Map imagesMap = MIImageProcess.loadImages(null, imageSelectIds, false, false, false);
	// The loaded images become the map items used for display and selection.
	miForm.setMapItems(new ArrayList(imagesMap.values()));
	
	// Set the display slide type to the correct default for themes
	miForm.setDisplayType("CONTENT");
	// Slide -1 is the title slide from buildThemeStoryboard, which applyThemeById has just
	// rebuilt.
	miForm.getSso().getSlideById(-1).getSlideBean().setSlideTypeCode("CONTENT");
}

//******************************************************************************
/**
 * Creates a running storyboard model using example content for the slide theme
 * 
 * @param miForm      The MIForm object used by MIFormAction to interact with the request
 * 											and session.
 * @param stb         The theme the example storyboard is built for.
 */
private void buildThemeStoryboard(MIForm miForm, StoryboardThemeBean stb) {
	// Create a simulated storyboard
  StoryboardObject sso = new StoryboardObject();

  // Create the SlideBeans.
  SlideObject titleSO = new SlideObject();
  // The example slides use ids -1, -2 and -3 with orders 0 to 2, all in section 1. Callers look up
  // -1.
  SlideObject sectionSO = new SlideObject();
  SlideObject contentSO = new SlideObject();

  titleSO.getSlideBean().setSlideOrder(0);
  titleSO.getSlideBean().setSlideId(-1);
  titleSO.getSlideBean().setTitle(UtilString.getResourceString("mi.text.storyboard.theme.title"));
  titleSO.getSlideBean().setSectionId(1);

  sectionSO.getSlideBean().setSlideOrder(1);
  sectionSO.getSlideBean().setSlideId(-2);
  sectionSO.getSlideBean().setSlideTypeCode("SECTIONTITLE");
  sectionSO.getSlideBean().setTitle(UtilString.getResourceString("mi.text.storyboard.theme.title"));
  sectionSO.getSlideBean().setSectionId(1);

  contentSO.getSlideBean().setSlideOrder(2);
  contentSO.getSlideBean().setSlideId(-3);
  contentSO.getSlideBean().setSlideTypeCode("CONTENT");
  contentSO.getSlideBean().setTitle(UtilString.getResourceString("mi.text.storyboard.theme.title"));
  contentSO.getSlideBean().setSectionId(1);

  // Build the simulated slide components to display on the example theme slide(s)
  SlideComponentObject sco;
  SlideComponentBean scb;
  
  // title subtitle component
  sco = new SlideComponentObject();
  scb = new SlideComponentBean();
  // Components are tied to the title slide through slide id -1.
  scb.setSlideId(-1);
	scb.setComponentTypeCode("SUBTITLE");
  sco.setContentHtml(UtilString.getResourceString("mi.text.storyboard.theme.subtitle"));
  sco.setSlideComponentBean(scb);
	titleSO.addSlideComponent(sco);
  
  // title quote component
  sco = new SlideComponentObject();
  scb = new SlideComponentBean();
  scb.setSlideId(-1);
	scb.setComponentTypeCode("QUOTEATTRIBUTE");
  sco.setContentHtml(UtilString.getResourceString("mi.text.attribute"));
  sco.setSlideComponentBean(scb);
	titleSO.addSlideComponent(sco);

  // title text component
  sco = new SlideComponentObject();
  scb = new SlideComponentBean();
  scb.setSlideId(-1);
	scb.setComponentTypeCode("TEXT");
  sco.setSlideComponentBean(scb);
  StringBuilder sb = new StringBuilder();
  sb.append("<div>"); 
  sb.append(UtilString.getResourceString("mi.text.storyboard.theme.text")); 
  sb.append("</div>");
  sb.append("<h1>"); 
  sb.append(UtilString.getResourceString("mi.text.storyboard.theme.text.h1")); 
  sb.append("</h1>");
  sb.append("<h2>"); 
  sb.append(UtilString.getResourceString("mi.text.storyboard.theme.text.h2")); 
  sb.append("</h2>");
  sb.append("<h3>"); 
  sb.append(UtilString.getResourceString("mi.text.storyboard.theme.text.h3")); 
  sb.append("</h3>");
  sco.setContentHtml(sb.toString());
  // Add component properties
  SlidePropertyBean spb = new SlidePropertyBean (null, -1, null, null, "CONTENTPOSITION", "LEFT");
  sco.addComponentProperty(spb);
  spb = new SlidePropertyBean (null, -1, null, null, "CONTENTSIZE", "HALF");
  sco.addComponentProperty(spb);
	titleSO.addSlideComponent(sco);

  // title image component
  sco = new SlideComponentObject();
  scb = new SlideComponentBean();
  scb.setSlideId(-1);
	scb.setComponentTypeCode("IMAGE");
	scb.setComponentId(0);
  sco.setSlideComponentBean(scb);
  sco.setContentHtml("<img src=\"images/storyboard/big_report.png\"\\>");
  // Add component properties
  spb = new SlidePropertyBean (null, -1, null, null, "CONTENTPOSITION", "RIGHT");
  sco.addComponentProperty(spb);
  spb = new SlidePropertyBean (null, -1, null, null, "CONTENTSIZE", "HALF");
  sco.addComponentProperty(spb);
	titleSO.addSlideComponent(sco);

  sso.setSbtb(stb);
  sso.addSlide(titleSO);
  sso.addSlide(sectionSO);
  // The storyboard length is incremented after the section and content slides only, not after the
  // title slide.
  sso.incrementStoryboardLength();
  sso.addSlide(contentSO);
  sso.incrementStoryboardLength();

  miForm.setSso(sso);
}
// END OF CLASS ***********************************************************************
}
