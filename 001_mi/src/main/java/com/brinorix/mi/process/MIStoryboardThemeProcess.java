/*
 * Saves, clones, loads, replaces and soft-deletes storyboard themes and their section sub-themes,
 * moving data between MIForm's string-keyed maps and trees of StoryboardThemeBean. Form map keys
 * take the form "formatKey|contentType|slideType". loadThemeIntoMaps fills those maps, and
 * saveTheme(MIForm) turns them back into property beans and persists the tree through the
 * recursive saveTheme(DBAction,...). Most database methods share one pattern: a null DBAction
 * makes the method open, commit and disconnect its own connection, while a passed-in action leaves
 * commit and disconnect to the caller. Loading a theme also fills its colourToThemeMap, keyed by
 * each section's SECTIONCOLOUR value, which the save path keeps in step.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.StoryboardThemePropertyBean;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.StoryboardThemeManager;
import com.brinorix.mi.manager.StoryboardThemePropertyManager;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.ThemeExportBeanV4;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIStoryboardThemeProcess {
	
	private static final Logger logger = Logger.getLogger(MIStoryboardThemeProcess.class.getName());

	/**
	 * Stamps the modifier and time, then decides from the form's section colour field whether the
	 * editing section belongs in the theme's sub-theme list. A section whose colour was blanked is
	 * dropped from the list and the colour map and passed on as deleted, so it is marked DELETED
	 * instead of being saved again.
	 */
	public ActionErrors saveTheme(MIForm form) {
		Date startDate = new Date();		
		ArrayList<StoryboardThemeBean> deltedSubs = new ArrayList<StoryboardThemeBean>();

		form.getEditingTheme().setIpLastModifier(form.getIpPerson());
		form.getEditingTheme().setLastModifiedDate(new Timestamp(startDate.getTime()));
		//keep track of the colors for the sections
		if (form.getEditingThemeSection() != null) {
			//Get the color from the form
			String color = form.getThemeSectionPropertyMap().get("SECTIONCOLOUR|*|SECTION");
			// A non-blank colour keeps the section attached so the recursive save writes it; the
			// contains check stops the same bean being added twice.
			if (color != null && color.trim().length() > 0) {
				if (!form.getEditingTheme().getThemeBeans().contains(
						form.getEditingThemeSection())) {
					form.getEditingTheme().getThemeBeans().add(
							form.getEditingThemeSection());
				}
			} else {
				// A blank colour only matters for a section that is already attached; a new
				// section with no colour is simply never added.
				if (form.getEditingTheme().getThemeBeans().contains(
						form.getEditingThemeSection())) {
					//We need to remove this theme and delete it.
					//First remove the color mapping
					//Need to get the color from the section properties
					String editingColor = null;
					// The section's properties still hold the colour from before this save,
					// because applyFormToEditingTheme has not run yet, so this finds the stale key
					// to remove from the map.
					for (StoryboardThemePropertyBean propertyBean: form.getEditingThemeSection().getProperties()) {
						if (propertyBean.getFormatKey().equals("SECTIONCOLOUR")) {
							editingColor = propertyBean.getFormatValue();
							break;
						}
					}
					if (editingColor != null) {
						form.getEditingTheme().getColourToThemeMap().remove(editingColor);
					}
					form.getEditingTheme().getThemeBeans().remove(form.getEditingThemeSection());
					// Handed to saveTheme as deletedSubs, which updates it with status DELETED
					// rather than removing the row.
					deltedSubs.add(form.getEditingThemeSection());
				}
			}
		}
		//Now we need to add if this is new..
		// No action is taken if this is already registered, or if there isn't a color
		registerSectionColour(form);
		// Must run after registerSectionColour, which reads the section's old SECTIONCOLOUR
		// property; this call clears and rebuilds those properties from the form, so running it
		// first would leave the old colour key in the map.
		applyFormToEditingTheme(form);
		// A null action makes the save open, commit and disconnect its own connection.
		return saveTheme(null,form.getEditingTheme(),deltedSubs);
	}

	/**
	 * Copies a theme by exporting it through the V4 export format, appending a localized copy
	 * marker to the name, and importing it back. On success only the passed bean's id changes, now
	 * pointing at the new copy, and null is returned.
	 */
	public ActionErrors cloneTheme(DBAction action, StoryboardThemeBean theme, SessionBean sessionInfo) {
		logger.debug("Cloning Theme");
		boolean commitAtEndOfProcess;

		// With a caller-supplied connection the caller owns commit and disconnect; this method
		// only uses it.
		if (action!=null)
			commitAtEndOfProcess=false;
		else
			commitAtEndOfProcess=true;
	
		try {
			// Get database connection if needed
			if (commitAtEndOfProcess)
				action = new DBAction();
			//Create an instance of the v4-exported theme
			ThemeExportBeanV4 themeExportBean = V4ExportProcess.exportTheme(action, theme.getThemeId(), sessionInfo);
			//Since it is a different theme, change the name to show this is a copy
			themeExportBean.setThemeName(themeExportBean.getThemeName() + " (" + UtilString.getResourceString("mi.text.copy") + ")");
			//Import the theme back in
			Integer newThemeId = V4ImportProcess.importTheme(action, themeExportBean, sessionInfo, true);
			//Point the passed theme at the new copy
			theme.setThemeId(newThemeId);
			// Commits only a connection this method opened itself.
			if (commitAtEndOfProcess) { 
				action.commit(); 
			} 	
		} catch (ActionErrorsException ae) {
			// Errors carried by ActionErrorsException are returned unchanged; any other exception
			// is logged and reported as error.process.load.
			return ae.getErrors();
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.load"));
			return saveErrors;			
		} finally {
			try {
				// Only an owned connection is closed; a failure while disconnecting is logged and
				// swallowed so it cannot replace the method's result.
				if (commitAtEndOfProcess) {
					if (action!=null)
						action.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}
		

		return null;
	}
	
	/**
	 * Loads the org's themes plus the Const.UNO themes, then each theme's properties and sections,
	 * and appends them to the caller's list. The list gets nothing if any step fails.
	 */
	public static ActionErrors getThemesForOrg(DBAction action, Integer ipOrg, List<StoryboardThemeBean> themebeans) {
		DBAction Adb = null;
		boolean commitAtEndOfProcess;
		ActionErrors errors;

		if (action!=null)	commitAtEndOfProcess=false;
		else			commitAtEndOfProcess=true;

		StoryboardThemeManager themeMgr = new StoryboardThemeManager(); 
		StoryboardThemePropertyManager tpropertyMgr = new StoryboardThemePropertyManager();
		try {
			// Get database connection if needed
			if (commitAtEndOfProcess) { Adb = new DBAction(); } else { Adb = action; }
			//Get the list of themes for this organization, including globals
			List<StoryboardThemeBean> themes = themeMgr.selectThemes(Adb, ipOrg);
			// When the org is Const.UNO itself the second query is skipped, so those themes are
			// not listed twice.
			if (!ipOrg.equals(Const.UNO)) {
				themes.addAll(themeMgr.selectThemes(Adb, Const.UNO));
			}
			//find properties for each theme
 			for (StoryboardThemeBean themeBean: themes) {	
				themeBean.setProperties(tpropertyMgr.loadPropertiesForTheme(Adb, themeBean.getThemeId()));
				
				// Passing Adb makes getSectionsForTheme reuse this connection without committing
				// or disconnecting it; the first section failure ends the whole load.
				errors = getSectionsForTheme(Adb, themeBean);
				if (errors != null) {
					return errors;
				}
			}
			// Themes are appended only after every theme loaded, so a failure leaves the caller's
			// list as it was.
			themebeans.addAll(themes);
			if (commitAtEndOfProcess) {  Adb.commit();  }
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.load"));
			return saveErrors;			
		} finally {
			try {
				if (commitAtEndOfProcess) {
					if (Adb!=null) 
						Adb.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}
		
		
		return null;
	}



	/**
	 * Returns the theme with its properties, sections and colour map filled, or null on any
	 * failure; errors are only logged, never returned.
	 */
	public static StoryboardThemeBean loadTheme(DBAction action,  Integer themeId) {
		DBAction Adb = null;
		boolean commitAtEndOfProcess;

		if (action!=null)	commitAtEndOfProcess=false;
		else			commitAtEndOfProcess=true;

		StoryboardThemeManager themeMgr = new StoryboardThemeManager(); 
		StoryboardThemePropertyManager tpropertyMgr = new StoryboardThemePropertyManager();
		try {
			// Get database connection if needed
			if (commitAtEndOfProcess) { Adb = new DBAction(); } else { Adb = action; }
			StoryboardThemeBean themeBean = themeMgr.selectTheme(Adb, themeId);
			themeBean.setProperties(tpropertyMgr.loadPropertiesForTheme(Adb, themeBean.getThemeId()));
			
			
		
			// A section load failure returns null; with an owned connection the finally block
			// disconnects without committing.
			if (getSectionsForTheme(Adb, themeBean) != null) {
				return null;
			}
			if (commitAtEndOfProcess) { Adb.commit(); }
			return themeBean;			
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			e.printStackTrace();			
			return null;
		} finally {
			try {
				if (commitAtEndOfProcess) {
					if (Adb!=null) 
						Adb.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}
		

	}
	
	/**
	 * Returns null with no database access for a null parent. Otherwise each section's properties
	 * are loaded, and the section is filed in the parent's colourToThemeMap under its first
	 * SECTIONCOLOUR value. Existing map entries are not cleared, and two sections with the same
	 * colour leave the later one mapped.
	 */
	public static ActionErrors getSectionsForTheme(DBAction action, StoryboardThemeBean parentTheme) {
		DBAction Adb = null;
		boolean commitAtEndOfProcess;

		if (action!=null)	commitAtEndOfProcess=false;
		else			commitAtEndOfProcess=true;

		StoryboardThemeManager themeMgr = new StoryboardThemeManager(); 
		StoryboardThemePropertyManager tpropertyMgr = new StoryboardThemePropertyManager();
		if (parentTheme == null) {
			return null;
		}
		try {
			// Get database connection if needed
			if (commitAtEndOfProcess) { Adb = new DBAction(); } else { Adb = action; }
			ArrayList<StoryboardThemeBean> subThemes = themeMgr.selectSectionsForTheme(Adb, parentTheme);
			for (StoryboardThemeBean theme: subThemes) {
				ArrayList<StoryboardThemePropertyBean> subProperties = tpropertyMgr.loadPropertiesForTheme(Adb, theme.getThemeId());
				theme.setProperties(subProperties);
				for (StoryboardThemePropertyBean property: subProperties) {
					// Comparing from the literal side keeps a property with a null format key from
					// throwing.
					if ("SECTIONCOLOUR".equals(property.getFormatKey())) {
						parentTheme.getColourToThemeMap().put(property.getFormatValue(), theme);
						break;
					}
				}
			}
			// Replaces the parent's whole sub-theme list with the freshly loaded sections.
			parentTheme.setThemeBeans(subThemes);
			if (commitAtEndOfProcess) { Adb.commit(); }			
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.load"));
			return saveErrors;			
		} finally {
			try {
				if (commitAtEndOfProcess) {
					if (Adb!=null) 
						Adb.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}
		

		return null;
	}

 	
	/**
	 * Inserts the theme as a new row and saves its sections, rewrites its properties, and maps old
	 * section ids to new ones by position. It then moves the slides of every storyboard of the org
	 * that uses the old theme onto the new sections, switches those storyboards to the new theme,
	 * and marks the old theme deleted.
	 */
	public ActionErrors replaceTheme(DBAction action,  Integer oldThemeId, StoryboardThemeBean theme, SessionBean sessionInfo) {
		DBAction Adb = null;
		boolean commitAtEndOfProcess;
		ActionErrors errors = null;

		if (action!=null)	commitAtEndOfProcess=false;
		else			commitAtEndOfProcess=true;
	
		StoryboardThemeManager themeMgr = new StoryboardThemeManager();
		StoryboardThemePropertyManager propertyMgr = new StoryboardThemePropertyManager();
		try {
			// Get database connection if needed
			if (commitAtEndOfProcess) 	Adb = new DBAction(); 
			else 						Adb = action; 
			// Inserts regardless of the bean's change status, unlike saveTheme, which chooses
			// between insert and update.
			themeMgr.insertTheme(Adb, theme);
			for(StoryboardThemeBean editingTheme: theme.getThemeBeans()) {
				editingTheme.setParentThemeId(theme.getThemeId());
				// Each section is saved on the shared connection with the new theme as parent; the
				// first error is returned at once.
				errors = saveTheme(Adb, editingTheme, null);
				if (errors != null) {
					return errors;
				}
			}
			// Delete then insert replaces the theme's whole property set, so properties removed
			// from the bean disappear from the database.
			propertyMgr.deletePropertiesForTheme(Adb, theme.getThemeId());
			propertyMgr.insertThemeProperties(Adb, theme.getProperties());
			ArrayList<StoryboardThemeBean> newThemeSectionList = themeMgr.selectSectionsForTheme(Adb, theme);
			ArrayList<StoryboardThemeBean> oldThemeSectionList = themeMgr.selectSectionsForThemeId(Adb, oldThemeId);
			HashMap<Integer, Integer> oldSectionIdToNewSectionId = new HashMap<Integer, Integer>();
			//We are assuming that we are using the same number of sections.
			for (int i = 0; i < oldThemeSectionList.size(); i ++) {
				int newSectionIndex = i;
				if (newSectionIndex >= newThemeSectionList.size()) {
					newSectionIndex = newThemeSectionList.size() -1;
				} 
				int oldSectionIndex = i;
				if (oldSectionIndex >= oldThemeSectionList.size())  {
					oldSectionIndex = oldThemeSectionList.size() -1;
				}
				oldSectionIdToNewSectionId.put(oldThemeSectionList.get(oldSectionIndex).getThemeId(), newThemeSectionList.get(newSectionIndex).getThemeId());
			}
			//We need to go through the storyboards that are associated with this theme
			//Load the storyboard
			StoryboardProcess process = new StoryboardProcess();
			StoryboardManager storyboardMgr = new StoryboardManager();
			SlideManager sbsMgr = new SlideManager();
			List<StoryboardBean> storyboards = storyboardMgr.selectStoryboards(Adb, theme.getIpOrg());
			for (StoryboardBean storyboardBean: storyboards) {
				if (storyboardBean.getThemeId().equals(oldThemeId)) {
					StoryboardObject storyboard = new StoryboardObject();
					process.loadStoryboardOpenUUID(storyboardBean.getStoryboardUUID(), storyboard,  sessionInfo, theme.getIpOrg());
					//Now we need to go through the slides and map the section ids  
					for (SlideObject slide: storyboard.getSlides()) {
						// Slides with section id 0 keep it; every other slide gets the mapped new
						// section id and is updated.
						if (slide.getSectionId().intValue() != 0) {
							SlideBean slideBean = slide.getSlideBean();
							slideBean.setSectionId(oldSectionIdToNewSectionId.get(slideBean.getSectionId()));
							sbsMgr.updateSlide(Adb, slideBean);
						}
					}

					storyboard.setStoryboardBean(storyboardBean);
					storyboard.setSbtb(theme);
					process.changeTheme(storyboard, theme);
				}
				
			}
			
			// The old theme is only flagged deleted, after all its storyboards have been moved.
			themeMgr.setThemeDeleted(Adb, oldThemeId);
			// Clears the change status that saveTheme compares with EBC_INSERT to choose between
			// insert and update.
			theme.resetEBChangeStat();
			if (commitAtEndOfProcess) Adb.commit();
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.save"));
			return saveErrors;			
		} finally {
			try {
				if (commitAtEndOfProcess) {
					if (Adb!=null) 
						Adb.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}

		

		
		return errors;
	}

	/**
	 * Inserts a bean marked EBC_INSERT, otherwise updates it, and recurses into each section,
	 * which recurses into its own sections with no deleted list. It then marks deletedSubs DELETED
	 * and replaces the theme's properties. The first error from any level is returned and stops
	 * the rest.
	 */
	public ActionErrors saveTheme(DBAction action,  StoryboardThemeBean theme, ArrayList<StoryboardThemeBean> deletedSubs) {
		DBAction Adb = null;
		boolean commitAtEndOfProcess;
		ActionErrors errors = null;

		if (action!=null)	commitAtEndOfProcess=false;
		else			commitAtEndOfProcess=true;
	
		StoryboardThemeManager themeMgr = new StoryboardThemeManager();
		StoryboardThemePropertyManager propertyMgr = new StoryboardThemePropertyManager();
		try {
			// Get database connection if needed
			if (commitAtEndOfProcess) 	Adb = new DBAction(); 
			else 						Adb = action; 
			// change status 2 marks a new theme
			if (theme.getEBChangeStat()==EntityBean.EBC_INSERT) {
				//if it doesn't have an id, it needs to be given one.
				if (theme.getThemeId() == null) {
					// The id must exist before the insert and before the section loop, which
					// copies it into each section's parent id; the properties get it too so their
					// later insert links to this theme.
					theme.setThemeId(SeqManager.getNextObjectiveId(Adb));
					//Since this is a new theme, we need to update all of the properties
					for(StoryboardThemePropertyBean property: theme.getProperties()) {
						property.setThemeId(theme.getThemeId());
					}
				}
				themeMgr.insertTheme(Adb, theme);
			} else {
				themeMgr.updateTheme(Adb, theme);
			}
			for(StoryboardThemeBean editingTheme: theme.getThemeBeans()) {
				// Set on every save, so sections added to an existing theme are also linked to it.
				editingTheme.setParentThemeId(theme.getThemeId());
				errors = saveTheme(Adb, editingTheme, null);
				if (errors != null) {
					return errors;
				}
			}
			// Deleted sections are updated with a status, not removed, and this happens after the
			// live sections are saved.
			if (deletedSubs != null) {
				for(StoryboardThemeBean editingTheme: deletedSubs) {
					editingTheme.setStatusCode("DELETED");
					themeMgr.updateTheme(Adb, editingTheme);
				}				
			}
			//after all subtheme section are save
			synchronized(theme) {
				propertyMgr.deletePropertiesForTheme(Adb, theme.getThemeId());
				propertyMgr.insertThemeProperties(Adb, theme.getProperties());				
			}
			// Resets the change status, so a later save of this bean takes the update branch.
			theme.resetEBChangeStat();
			if (commitAtEndOfProcess) Adb.commit();
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.save"));
			return saveErrors;			
		} finally {
			try {
				if (commitAtEndOfProcess) {
					if (Adb!=null) 
						Adb.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}

		

		
		return errors;
	}	
 
	/**
	 * Clears the theme property and setting maps and refills them from the editing theme. A null
	 * thumbnail becomes "" and blank property values are skipped. The section map is not cleared,
	 * so entries are only overwritten key by key. For example, key SECTIONCOLOUR with content type
	 * "*" and slide type SECTION becomes "SECTIONCOLOUR|*|SECTION", the key saveTheme reads.
	 */
	public static void loadThemeIntoMaps(MIForm f) {
		f.getThemePropertyMap().clear();
		f.getThemeSettingMap().clear();
		StoryboardThemeBean sbtb = f.getEditingTheme();
		f.getThemeSettingMap().put("TITLE|*|*", sbtb.getThemeName());
		f.getThemeSettingMap().put("DESCRIPTION|*|*", sbtb.getThemeDescription());
		f.getThemeSettingMap().put("THUMBNAIL|*|*", sbtb.getThumbImageId() == null ? "": sbtb.getThumbImageId().toString());
		for(StoryboardThemePropertyBean sbtpb: f.getEditingTheme().getProperties()) { 
			if (sbtpb.getFormatValue() != null && sbtpb.getFormatValue().trim().length() != 0) { 
				f.getThemePropertyMap().put( sbtpb.getFormatKey() + "|" +sbtpb.getContentType()+"|" +sbtpb.getSlideType(), sbtpb.getFormatValue());
			}
		}
		if ( f.getEditingThemeSection() != null) {
			for(StoryboardThemePropertyBean sbtpb: f.getEditingThemeSection().getProperties()) { 
				if (sbtpb.getFormatValue() != null && sbtpb.getFormatValue().trim().length() != 0) { 
					f.getThemeSectionPropertyMap().put( sbtpb.getFormatKey() + "|" +sbtpb.getContentType()+"|" +sbtpb.getSlideType(), sbtpb.getFormatValue());
				}
			}			
		}
	}
	
	//Used to add section properties to the form
	public static void loadSubThemeIntoMap(MIForm f) {
		// Adds the section's non-blank properties to the section map without clearing it, so keys
		// absent from this section keep any earlier values.
		if (f.getEditingThemeSection() != null) { 
			for(StoryboardThemePropertyBean sbtpb: f.getEditingThemeSection().getProperties()) { 
				if (sbtpb.getFormatValue() != null && sbtpb.getFormatValue().trim().length() != 0) { 
					f.getThemeSectionPropertyMap().put( sbtpb.getFormatKey() + "|" +sbtpb.getContentType()+"|" +sbtpb.getSlideType(), sbtpb.getFormatValue());
				}
			}
		}
	}	
	
	/**
	 * Rebuilds the theme and section property lists from the form maps, the reverse of
	 * loadThemeIntoMaps. Each key must split into at least three parts, and a blank value drops
	 * that property, because the lists are cleared first.
	 */
	private void applyFormToEditingTheme(MIForm f) {
		StoryboardThemeBean sbtb = f.getEditingTheme();
		String title = f.getThemeSettingMap().get("TITLE|*|*");
		String description = f.getThemeSettingMap().get("DESCRIPTION|*|*");
		sbtb.setThemeName(title);
		sbtb.setThemeDescription(description);
		try {
			// parseInt throws for null, "" or non-numeric text, so an empty thumbnail field keeps
			// the current id.
			sbtb.setThumbImageId(Integer.parseInt(f.getThemeSettingMap().get("THUMBNAIL|*|*")));
		} catch (NumberFormatException nfe) {
			//No valid thumbnail id, leave the current one unchanged
		}
		sbtb.getProperties().clear();
		for (String key : f.getThemePropertyMap().keySet()) {
			// split takes a regular expression, where a bare "|" would match the empty string, so
			// the bar is escaped.
			String[] keyArray = key.split("\\|");
			String value = f.getThemePropertyMap().get(key);
			if (value != null && value.trim().length() != 0) { 
				sbtb.getProperties().add(new StoryboardThemePropertyBean(
						sbtb.getThemeId(),
						keyArray[0],
						keyArray[1],
						keyArray[2],
						f.getThemePropertyMap().get(key)));				
			}
		}
		if (f.getEditingThemeSection() != null) {
			f.getEditingThemeSection().getProperties().clear();
			for (String key : f.getThemeSectionPropertyMap().keySet()) {
				String[] keyArray = key.split("\\|");
				String value = f.getThemeSectionPropertyMap().get(key);
				if (value != null && value.trim().length() != 0) { 
				f.getEditingThemeSection().getProperties().add(new StoryboardThemePropertyBean(
						f.getEditingThemeSection().getThemeId(),
						keyArray[0],
						keyArray[1],
						keyArray[2],
						f.getThemeSectionPropertyMap().get(key)));
				}
			}
		}
	}
	
	/**
	 * Acts only when the form colour is non-blank and not already a key in the map. It removes the
	 * section's previous colour key, read from its properties before applyFormToEditingTheme
	 * rewrites them, and maps the new colour to the section. A colour already mapped to any
	 * section changes nothing here.
	 */
	private void registerSectionColour(MIForm f) {
		//get the section color from the form
		String formColour = f.getThemeSectionPropertyMap().get("SECTIONCOLOUR|*|SECTION");
		//Need to get the colour out of the editingthemesection
		if (formColour != null && formColour.trim().length() > 0 && !f.getEditingTheme().getColourToThemeMap().containsKey(formColour)) {
			//---> then remove the section's previous colour, then add the theme
			for (StoryboardThemePropertyBean propertyBean: f.getEditingThemeSection().getProperties()) {
				if (propertyBean.getFormatKey().equals("SECTIONCOLOUR")) {
					f.getEditingTheme().getColourToThemeMap().remove(propertyBean.getFormatValue());
					break;
				}
			}
			f.getEditingTheme().getColourToThemeMap().put(formColour, f.getEditingThemeSection());
		}
	}

	/**	Marks a theme as deleted.  It doesn't actually delete it from the database.
	 */
	public static ActionErrors deleteTheme(MIForm f, Integer themeId) {
		// The id must match a theme in the form's available list; if several match the loop keeps
		// the last, and with none it returns error.process.save without touching the database.
		DBAction action = null;
		StoryboardThemeManager stMgr = new StoryboardThemeManager();
		StoryboardThemeBean sbtb = null;
		for(StoryboardThemeBean legalTheme: f.getAvailableThemes()) {
			if (legalTheme.getThemeId().equals(themeId)) {
				sbtb = legalTheme;
			} 
		}
		if (sbtb == null) {
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.save"));
			return saveErrors;
		}
		f.getAvailableThemes().remove(sbtb);
		sbtb.setStatusCode("DELETED");
		Date endDate = new Date();
		// The soft delete records both the DELETED status and the current time as the end date.
		sbtb.setEndDate(new Timestamp(endDate.getTime()));
		try {
			// Always uses its own connection, committed here and closed in the finally block.
			action = new DBAction();
			stMgr.updateTheme(action, sbtb);
			action.commit();
		} catch (Exception e) {
			logger.error("Error: "+e, e);
			ActionErrors saveErrors = new ActionErrors();
			saveErrors.add(ActionErrors.GLOBAL_MESSAGE,  new ActionError("error.process.save"));
			return saveErrors;			
		} finally {
			try {
				if (action!=null) 
					action.disconnect();
			} catch (Exception e) {
				logger.error("Error: "+e,e);
			}
		}
		return null;
	}	

}
