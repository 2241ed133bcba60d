package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.ThemeUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class StoryboardProcess {
	private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
	private boolean changed = false;

	public String getExternalRunURL(String storyboardUUID, Integer primaryOrg, Integer clientOrg) {
		OrgCache cache = null;
		try {
			cache = OrgCache.getInstance();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Null, not an empty string, signals that the org cache could not be reached.
			return null;
		}
		String externalURL = cache.getOrgParm(primaryOrg, "EXTERNALURL");
		if (externalURL == null) {
			externalURL = "";
		}
		externalURL = externalURL.trim();
		// The internal path always starts with "/", so a trailing slash here is dropped to avoid
		// "//RunStoryboard.i4". With no EXTERNALURL set, the result is just the relative internal
		// path.
		if (externalURL.length() > 0 && externalURL.endsWith("/")) {
			externalURL = externalURL.substring(0, externalURL.length() -1);
		}
		externalURL += getInternalURL(storyboardUUID, clientOrg);
		return externalURL;
	}

	public String getInternalURL(String storyboardUUID, Integer clientOrg) {
		return getInternalURL(storyboardUUID, clientOrg, false);		
	}

	public String getInternalURL(String storyboardUUID, Integer clientOrg, boolean edit) {
		return getInternalURL(storyboardUUID, clientOrg, edit, null);		
	}
	
	public String getInternalURL(String storyboardUUID, Integer clientOrg, boolean edit, String slideNo) {
		return getInternalURL(storyboardUUID, clientOrg, edit, false, slideNo);
	}

	public String getInternalURL(String storyboardUUID, Integer clientOrg, boolean edit, boolean open, String slideNo) {
		logger.debug("Entering getInternalURL()");
		StringBuilder url = new StringBuilder();
		url.append("/RunStoryboard.i4?storyboardUUID=").append(storyboardUUID);
		// primaryOrg is always Const.UNO; clientOrg is added only for an org other than UNO.
		if (clientOrg == null || clientOrg.equals(Const.UNO)) {
			url.append("&primaryOrg=").append(Const.UNO);
		}
		else {
			url.append("&primaryOrg=").append(Const.UNO);
			url.append("&clientOrg=").append(clientOrg);
		}
		if (edit) {
			url.append("&edit=true");
		}	
		if (open) {
			url.append("&open=true");
		}
		if (slideNo != null) {
			url.append("&slideNo=").append(slideNo);
		}
		MIAdminProcess.appendOrgUrlParameters(url, clientOrg);
		logger.debug("getInternalURL() completed successfully");
		return url.toString();
	}

	public String getInternalURLFromId(Integer id, SessionBean sb, boolean edit) {
		logger.debug("Entering getInternalURL()");
		DBAction action = null;
		try {
			action = new DBAction();
			SlideManager sm = new SlideManager();
			SlideBean slide = null;
			StoryboardBean sb2 = null;
			String slideNumber = null;
			// The id is tried first as a slide id, which also yields the slide number for the URL.
			slide = sm.selectSlide(action, id, false);
			if (slide != null) {
				sb2 = loadStoryboardBean(action, null, slide.getStoryboardId(), null, null, edit);
				slideNumber = slide.getSlideOrder().toString();
			}
			else {
				// With no slide found, the id is tried in the storyboard-id slot and then in the
				// slot that getInternalURL(Integer, ...) uses.
				sb2 = loadStoryboardBean(action, null, id, null, null, edit);
				if (sb2 == null) {
					sb2 = loadStoryboardBean(action, null, null, id, null, edit);
				}
			}
			// The edit flag only affects loading; the URL is always built without edit or open.
			return getInternalURL(sb2.getStoryboardUUID(), sb2.getIpOrg(), false, false, slideNumber);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
		}
		finally {
			try {
				if (action != null) action.disconnect();
			} catch (Exception e) {logger.error(e);}
		}
		logger.debug("getInternalURL() completed successfully");
		// An empty string is returned on any failure, including when nothing matches the id.
		return "";
	}

	public String getInternalURL(Integer id, SessionBean sb, boolean edit) throws Exception {
		logger.debug("Entering getInternalURL()");
		DBAction action = null;
		try {
			action = new DBAction();
			StoryboardBean sbb = loadStoryboardBean(action, null, null, id, null, edit);
			return getInternalURL(sbb.getStoryboardUUID(), sbb.getIpOrg());
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
		}
		finally {
			try {
				if (action != null) action.disconnect();
			} catch (Exception e) {logger.error(e);}
		}
		logger.debug("getInternalURL() completed successfully");
		return "";
	}

	
	public String getInternalURL(Integer id, SessionBean sb) throws Exception {
		return getInternalURL(id, sb, false);
	}
	
	
	public ActionErrors reorderAssociatedSlides(Integer search_org_id, StoryboardObject so, Integer orgId, Integer userId) {
		logger.debug("Entering reorderAssociatedSlides()");
		//get the slides to re-order
		List<SlideObject> sl = so.getAssociatedContentSlides(search_org_id);
		//sort the slides
		Collections.sort(sl, new Comparator<SlideObject>() {
			public int compare(SlideObject s1, SlideObject s2) {
				return s1.getSlideBean().getSlideOrder().compareTo(s2.getSlideBean().getSlideOrder());
			}
		});	
		//reorder them
		int order = 1;
		for (SlideObject so2: sl) {
			so2.getSlideBean().setSlideOrder(order);
			order++;
		}
		// now persist
		ActionErrors err = null;
		DBAction action = null;
		Timestamp now = i4DateTime.getCurrentTimestamp("GMT");
		try {
			action = new DBAction();
			// All slides of the storyboard are saved, not only the renumbered subset.
			err = saveSlides2(so.getStoryboardBean().getVersionId(), action, so.getSlides(), false, now, false, orgId, userId);
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			err = new ActionErrors();
			err.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return err;
		}
		finally {
			try {
				if (action != null) action.disconnect();
			} catch (Exception e) {logger.error(e);}
		}
		logger.debug("reorderAssociatedSlides() completed successfully");
		// Null means success; otherwise the errors returned by saveSlides2.
		return err;
	}

	
	private ActionErrors doDeleteStoryboard(StoryboardBean sb, Integer userId) {
		logger.debug("Entering deleteStoryboard()");
		ActionErrors err = null;
		DBAction action = null;
		StoryboardManager smng = new StoryboardManager();
		try {
			action = new DBAction();
			smng.deleteStoryboard(action, sb);
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			err = new ActionErrors();
			err.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return err;
		}
		finally {
			try {
				if (action != null) action.disconnect();
			} catch (Exception e) {logger.error(e);}
		}
		logger.debug("deleteStoryboard() completed successfully");
		return err;
	}
	
	
	public ActionErrors deleteStoryboard(StoryboardBean sb, SessionBean sb2) {
		ActionErrors err;
		err = doDeleteStoryboard(sb, sb2.getPrsnBean().getIpPerson());
		// Null is returned on success and the delete errors otherwise.
		if (err != null) {
			return err;
		}
		err = null;
		return err;
	}	

	
	public static List<StoryboardBean> getStoryboardListForUser(DBAction action, SessionBean sb) throws ActionErrorsException {
		List<StoryboardBean> smList = null;
		logger.debug("Entering getStoryboardListForUser()");
		StoryboardManager sm = null;
		// An action passed in belongs to the caller and is left open; only one created here is
		// disconnected in finally.
		boolean reuse = true;
		if (action == null) {
			reuse = false;
		}
		try {
			if (reuse == false) {
				action = new DBAction();
			}
			sm = new StoryboardManager();
			AccessLevelManager alm = new AccessLevelManager();
			Map <Integer, Integer>smCurrent = new HashMap <Integer, Integer> ();
			Map <Integer, Integer>smUpdate = new HashMap <Integer, Integer> ();
			// Both maps are used as sets of storyboard ids: smCurrent holds every private
			// storyboard this person has any access row for, smUpdate only those with UPDATE or
			// DELETE.
			List<AccessLevelBean> alList = alm.selectPrivateStoryboardAccess(action, sb.getPrsnBean().getIpPerson());
			for (AccessLevelBean al: alList) {
				smCurrent.put(al.getEntityId(), al.getEntityId());
				if ("UPDATE".equals(al.getAccessLevelCode()) || "DELETE".equals(al.getAccessLevelCode())) {
					smUpdate.put(al.getEntityId(), al.getEntityId());
				}
			}			
			smList = sm.selectStoryboards(action, sb.getOrgBean().getIpOrg());
			//also add all the storyboards associated to the personsearch org
			if (!sb.getOrgBean().getIpOrg().equals(sb.getPersonSearchIpOrg())) {
				smList.addAll(sm.selectStoryboards(action, sb.getPersonSearchIpOrg()));
			}
			StoryboardBean smb = null;
			//remove unwanted storyboards
			for (int i=smList.size()-1; i >= 0; i--) {
				smb = smList.get(i);
				//check if they have access to the kb code
				boolean accessible = sb.hasKBAccess(sb.getPersonSearchIpOrg(), "REPORT", smb.getCategoryCode(), smb.getSubCategoryCode(), "READ");
				if (!accessible) {
					smList.remove(i);
				}
				//now check private report owners
				else if ("PERSON".equals(smb.getOwnerTypeCode()) && 
						!sb.getPrsnBean().getIpPerson().equals(smb.getIpOwner()) &&
						!smCurrent.containsKey(smb.getStoryboardId()) &&
						!sb.hasFunction("STORYBOARDADMIN")) {
					smList.remove(i);
				}
				else if ("DRAFT".equals(smb.getStatusCode()) &&
						!sb.getPrsnBean().getIpPerson().equals(smb.getIpAuthor()) &&
						!smUpdate.containsKey(smb.getStoryboardId())){
					smList.remove(i);
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (reuse == false && action != null) action.disconnect();
			} catch (Exception e) {logger.error(e);}
		}
		return smList;
	}	

	
	public static Map<Integer,AccessLevelBean> getUserAccessList(DBAction action, Integer pipOrg) {
		Map<Integer,AccessLevelBean> map = new HashMap<Integer,AccessLevelBean>();
		AccessLevelManager mng = new AccessLevelManager();
		boolean reuse = true;
		try {
			if (action == null) {
				action = new DBAction();
				reuse = false;
			}
			List <AccessLevelBean> l = mng.selectAccessLevels(action, pipOrg, "PRIVATESTORYBOARD");
			for (AccessLevelBean al: l) {
				// Keyed by access group id, so a later row for the same group replaces an earlier
				// one.
				map.put(al.getAccessGroupId(), al);
			}
		} 
		catch (Exception e) {
			// Errors are only logged; the caller gets whatever was collected, possibly an empty
			// map.
			logger.error("Error: " + e, e);
		}
		finally {
			try {
				if (action != null && reuse == false) action.disconnect();
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			} 
		}
		return map;
	}	
	

	
	public static ActionErrors updateHitCount(StoryboardBean sb) {
		DBAction dba = null;
		logger.debug("Entering updateHitCount()");
		try {
			dba = new DBAction();
			StoryboardManager smng = new StoryboardManager();
			int hc = sb.getHitCount() == null ? 0 : sb.getHitCount().intValue();
			// The change status is read before the hit count is bumped and put back afterwards, so
			// counting a view does not leave the bean flagged as edited. A null count starts at 0,
			// so the first view stores 1.
			byte changeStatus = sb.getEBChangeStat();
			sb.setHitCount(hc+1);
			smng.updateHitCount(dba, sb.getVersionId(), sb.getHitCount());
			sb.setEBChangeStat(changeStatus);
			dba.commit();
		}
		catch (Exception e) { 
			logger.error("Error: " + e, e);
			ActionErrors aa = new ActionErrors();
			aa.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));	
			return aa;
		}
		finally {
			try {
				if (dba != null) dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("updateHitCount() completed successfully");
		return null;
	}		

	
	public ActionErrors selectRelatedStoryboards(StoryboardObject sbo, SessionBean sb) {
		DBAction dba = null;
		logger.debug("Entering selectRelatedStoryboards()");
		try {
			dba = new DBAction();
			StoryboardManager smng = new StoryboardManager();
			String parentSB = sbo.getStoryboardBean().getParentStoryboardUUID();
			// A storyboard without a parent is the root of its family, so its own UUID is used to
			// find the related ones.
			if (parentSB == null) {
				parentSB = sbo.getStoryboardBean().getStoryboardUUID();
			}
			List<StoryboardBean> slist = smng.selectRelatedStoryboards(dba, parentSB);
			for (StoryboardBean s: slist) {
				// URLs are set before the items list is built from these beans.
				s.setInternalURL(getInternalURL(s.getStoryboardUUID(), s.getIpOrg()));
			}
			sbo.setRelatedStoryboards(ContentProcess.loadStoryboardItemsList(dba, sb, slist, null));
			dba.commit();
		}
		catch (Exception e) { 
			logger.error("Error: " + e, e);
			ActionErrors aa = new ActionErrors();
			aa.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));	
			return aa;
		}
		finally {
			try {
				if (dba != null) dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("selectRelatedStoryboards() completed successfully");
		return null;
	}	
	
	
	
	public ActionErrors changeTheme(StoryboardObject sbo, StoryboardThemeBean p) {
		logger.debug("Entering changeTheme()");
		DBAction dba = null;
		ActionErrors aa = null;
		SlideManager slm = new SlideManager();
		StoryboardManager sbm = new StoryboardManager();
		try {
			dba = new DBAction();
			aa = MIStoryboardThemeProcess.getSectionsForTheme(dba, p);
			loadThemeProperties(p);

			//now save
			SlideObject so = null;
			// Only a storyboard that had no theme yet gets its first slide moved into a section;
			// section id 0 is used when the new theme has colours.
			if (sbo.getSbtb() == null) {
				//set the first slide section
				so = sbo.getSlide(1);
				if (!p.getColoursAsList().isEmpty()) {
					//just set the section to be the first available
					p.getSectionTheme((String) p.getColoursAsList().get(0));
					so.getSlideBean().setSectionId(0);
				}
				slm.updateSlide(dba, so.getSlideBean());
			}
			sbo.getStoryboardBean().setThemeId(p.getThemeId());
			sbo.setSbtb(p);
			sbm.updateStoryboard(dba, sbo.getStoryboardBean());
			dba.commit();
		}
		catch (Exception e) { 
			logger.error("Error: " + e, e);
			ActionErrors err = new ActionErrors();
			err.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));	
			return err;
		}
		finally {
			try {
				if (dba != null) dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("changeTheme() Completed successfully");
		// Errors from loading the theme sections are returned even when the save itself succeeded.
		return aa;
	}


	


	public ActionErrors changeThemeSection(StoryboardObject sbo, Integer slideNo, String theme) {
		DBAction dba = null;
		ActionErrors err = null;
		SlideManager slm = new SlideManager();
		SlideObject so = null;
		// The section id is resolved before any connection is opened.
		Integer sectionId = sbo.getSbtb().getSectionTheme(theme).getThemeId();
		try {
			dba = new DBAction();
			// Slides are numbered from 1, so the bound runs through the last slide. The run stops
			// at the next SECTIONTITLE slide; the starting slide is updated even when it is a
			// section title itself.
			for (int i=slideNo; i<sbo.getStoryboardLength()+1; i++) {
				so = sbo.getSlide(i);
				if (i != slideNo && "SECTIONTITLE".equals(so.getSlideBean().getSlideTypeCode())) {
					break;
				}
				so.getSlideBean().setSectionId(sectionId);
				slm.updateSlide(dba, so.getSlideBean());
			}	
			dba.commit();
		}
		catch (Exception e) { 
			logger.error("Error: " + e, e);
			ActionErrors aa = new ActionErrors();
			aa.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));	
			return aa;
		}
		finally {
			try {
				if (dba != null) dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return err;
	}

	
	public String generateCss(StoryboardObject sbo, SlideObject so, boolean addMarkers) {
		StringBuilder sb = new StringBuilder();
		
		// With addMarkers the rules are wrapped in a style element; without it the caller gets
		// bare CSS.
		if (addMarkers) {
			sb.append("<style type=\"text/css\">\n");
		}		
		

		// Font, size and weight are read storyboard-wide (null slide id), while the colour lookup
		// passes the slide id.
		String specialFontType = ThemeUtil.getTextFont(sbo.getProperty("H1FONTFONT", null));
		String specialFontSize = ThemeUtil.getTextSize(sbo.getProperty("H1FONTSIZE", null));
		String specialFontWeight = ThemeUtil.getTextWeight(sbo.getProperty("H1FONTWEIGHT", null));
		String specialFontColour = ThemeUtil.getTextColour(sbo.getProperty("H1FONTCOLOUR", so.getSlideId()));
		String h1Bold = sbo.getProperty("H1FONTSTYLEBOLD", null);
		String h1Italic = sbo.getProperty("H1FONTSTYLEITALIC", null);
		String h1Underline = sbo.getProperty("H1FONTSTYLEUNDERLINE", null);
		
		//add this to the css
		sb.append("\t.specialFonts"+so.getSectionId()+" h1{");
		sb.append(specialFontType).append(" ");
		sb.append(specialFontSize).append(" "); 
		sb.append(specialFontColour).append(" ");
		// Only the exact value "TRUE" turns on bold, and it takes precedence over any configured
		// weight; without either, weight is forced to normal.
		if (h1Bold != null && "TRUE".equals(h1Bold)) {
			sb.append("font-weight: bold;");
		}
		else if (!UtilString.isNullOrEmpty(specialFontWeight)) {
			sb.append(specialFontWeight).append(" "); 
		}
		else {
			sb.append("font-weight: normal;");
		}
		// Italic and underline are always written out, so unset values reset any inherited style.
		if (h1Italic != null && "TRUE".equals(h1Italic)) {
			sb.append("font-style:italic;");
		}
		else {
			sb.append("font-style:normal;");
		}
		if (h1Underline != null && "TRUE".equals(h1Underline)) {
			sb.append("text-decoration: underline;");
		}
		else {
			sb.append("text-decoration: none;");
		}
		sb.append("\t}\n");	
		
		specialFontType = ThemeUtil.getTextFont(sbo.getProperty("H2FONTFONT", null));
		specialFontSize = ThemeUtil.getTextSize(sbo.getProperty("H2FONTSIZE", null));
		specialFontWeight = ThemeUtil.getTextWeight(sbo.getProperty("H2FONTWEIGHT", null));
		specialFontColour = ThemeUtil.getTextColour(sbo.getProperty("H2FONTCOLOUR", so.getSlideId()));
		String h2Bold = sbo.getProperty("H2FONTSTYLEBOLD", null);
		String h2Italic = sbo.getProperty("H2FONTSTYLEITALIC", null);
		String h2Underline = sbo.getProperty("H2FONTSTYLEUNDERLINE", null);
		
		//add this to the css
		sb.append("\t.specialFonts"+so.getSectionId()+" h2{");
		sb.append(specialFontType);
		sb.append(specialFontSize);
		sb.append(specialFontColour);
		if (h2Bold != null && "TRUE".equals(h2Bold)) {
			sb.append("font-weight: bold;");
		}
		else if (!UtilString.isNullOrEmpty(specialFontWeight)) {
			sb.append(specialFontWeight);
		}
		else {
			sb.append("font-weight: normal;");
		}
		if (h2Italic != null && "TRUE".equals(h2Italic)) {
			sb.append("font-style:italic;");
		}
		else {
			sb.append("font-style:normal;");
		}
		if (h2Underline != null && "TRUE".equals(h2Underline)) {
			sb.append("text-decoration: underline;");
		}
		else {
			sb.append("text-decoration: none;");
		}
		sb.append("\t}\n");		
		
		specialFontType = ThemeUtil.getTextFont(sbo.getProperty("H3FONTFONT", null));
		specialFontSize = ThemeUtil.getTextSize(sbo.getProperty("H3FONTSIZE", null));
		specialFontWeight = ThemeUtil.getTextWeight(sbo.getProperty("H3FONTWEIGHT", null));
		specialFontColour = ThemeUtil.getTextColour(sbo.getProperty("H3FONTCOLOUR", so.getSlideId()));
		String h3Bold = sbo.getProperty("H3FONTSTYLEBOLD", null);
		String h3Italic = sbo.getProperty("H3FONTSTYLEITALIC", null);
		String h3Underline = sbo.getProperty("H3FONTSTYLEUNDERLINE", null);
		
		//add this to the css
		sb.append("\t.specialFonts"+so.getSectionId()+" h3{");
		sb.append(specialFontType);
		sb.append(specialFontSize);
		sb.append(specialFontColour);
		if (h3Bold != null && "TRUE".equals(h3Bold)) {
			sb.append("font-weight: bold;");
		}
		else if (!UtilString.isNullOrEmpty(specialFontWeight)) {
			sb.append(specialFontWeight);
		}
		else {
			sb.append("font-weight: normal;");
		}
		if (h3Italic != null && "TRUE".equals(h3Italic)) {
			sb.append("font-style:italic;");
		}
		else {
			sb.append("font-style:normal;");
		}
		if (h3Underline != null && "TRUE".equals(h3Underline)) {
			sb.append("text-decoration: underline;");
		}
		else {
			sb.append("text-decoration: none;");
		}
		sb.append("\t}\n");		
		

		
		//add the paragraph colour
		String specialFontColourP = sbo.getProperty("TEXTCOLOUR", so.getSlideId());
		
		// The paragraph colour rule is written only when TEXTCOLOUR has a value.
		if (specialFontColourP != null) {
			sb.append(".specialFonts"+so.getSectionId()+" {");
			sb.append(" color: " + specialFontColourP); 
			sb.append("}\n");
		}
		
		
		if (addMarkers) {
			sb.append("</style>\n");
		}
		return sb.toString();	
	}
	
	
	
}
