package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.SlidePropertyManager;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.ReportThumbnailId;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Storyboard slide operations. Each method returns null on success, or ActionErrors holding
 * "error.process.save" on failure. Methods that accept a DBAction work within the caller's
 * connection when one is given.
 */
public class StoryboardProcess {
	private static final Logger logger			= Logger.getLogger(StoryboardProcess.class.getName());
	
	private boolean changed = false;

	/**
	 * Deletes a slide and all associated properties and slide components.  It also removes the
	 * slide from the StoryboardObject if requested.
	 * 
	 * @param slide The slide that is being removed
	 * @param updateBean If the slide is to be removed from the storyboard object as well
	 * @param userId The user deleting the slide
	 * 
	 * @return ActionErrors with any failures
	 */
	public ActionErrors deleteSlide(DBAction db, StoryboardObject storyboard, SlideObject slide, boolean updateBean, Integer userId) {
		logger.debug("Entering deleteSlide()");
		boolean transactional = true;
		ActionErrors errors = null;
		SlideManager slideManager = new SlideManager();
		SlideComponentManager componentManager = new SlideComponentManager();
		SlidePropertyManager propertyManager = new SlidePropertyManager();
		
		// Option to keep storyboard bean in sync
		if (updateBean) {
			// The bean is changed before any database work, so the slide stays out of the
			// storyboard object even if the delete below fails.
			storyboard.removeSlide(slide);
		}
		
		// Open and manage our own connection when none was passed in
		try {
			if (db == null) {
				transactional = false;
				db = new DBAction();
			}

			// Only the slide row is deleted for a template slide; its components and properties
			// are left in the database.
			slideManager.deleteSlide(db, slide.getSlideBean(), userId);
			if (!slide.isTemplate()) {
				for (SlideComponentObject sco : slide.getSlideComponentsAsList()) {
					componentManager.deleteSlideComponent(db, sco.getSlideComponentBean());
					for (SlidePropertyBean spb : sco.getComponentPropertiesAsList()) {
						propertyManager.deleteSlideProperty(db, spb, spb.getStatusCode());
					}
				}
			} 
			
			if (!slide.isTemplate()) {
				for (SlidePropertyBean spb : slide.getSlidePropertiesAsList()) {
					propertyManager.deleteSlideProperty(db, spb, spb.getStatusCode());
				}
			}

			if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())) {
				for (SlideObject sub : storyboard.getAssociatedContentSlides(slide.getSlideId())) {
					// Sub-slides are deleted on the same connection, so they are part of the
					// caller's transaction and never commit on their own. The updateBean choice
					// also passes down to them.
					deleteSlide(db, storyboard, sub, updateBean, userId);
				}
			}
			
			// A connection passed in by the caller belongs to the caller, who must commit and
			// disconnect it. Only a connection opened here is committed and closed here.
			if (!transactional) { db.commit(); }
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!transactional) {
					if (db != null) {
						db.disconnect();
					}
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteSlide() completed successfully");
		return errors;
	}

	/**
	 * This method creates a copy of a slide that is the same as the original except for having a different order
	 * and a different ID.  All slide components are copied to the new slide, their text only if requested.
	 * 
	 * @param parent The StoryboardObject that is associated with the slide.  It may be null if an order is not needed
	 * @param orig The slide that is being copied
	 * @param order Not null if an order is requested (the slide is placed after the last one)
	 * @param statusCode The status of the new objects
	 * @param userId The user that created the slide
	 * @param newslide The slide object to create
	 * @param parentId The parent slide
	 * @param copyText Whether to copy the text of text, video, subtitle and quote components
	 * @return ActionErrors describing any errors
	 */
	public ActionErrors duplicateSlide(StoryboardObject parent, SlideObject orig, Integer order, Integer statusCode, Integer userId, SlideObject newslide, DBAction db, Integer parentId, Integer storyboardId, boolean copyContent, String title, boolean copyText, boolean deepCopy) {
		logger.debug("Entering duplicateSlide()");
		boolean transactional = true;
		ActionErrors errors = null;
		
		// Change the slide order if requested
		Integer sorder = 0;
		if (parent != null) {
			// Places the copy after the last slide. For example, a storyboard of 5 slides gives 6.
			// This is only applied when order is not null.
			sorder = parent.getStoryboardLength() + 1;
		}
		
		// Initialize the new slide object
		SlideObject newSlideObject = newslide;
		if (newslide == null) {
			newSlideObject = new SlideObject();
		}
		
		// Copy the slide bean
		SlideBean newBean = new SlideBean(orig.getSlideBean(), userId);
		if (order != null) {
			newBean.setSlideOrder(sorder);
		}
		if (parentId != null) {
			newBean.setParentSlideId(parentId);
		}
		if (storyboardId != null) {
			newBean.setStoryboardId(storyboardId);
		}
		else {
			// With no storyboard given, the copy's text and properties are saved under the
			// original slide's storyboard.
			storyboardId = orig.getStoryboardId();
		}
		if (title != null) {
			newBean.setTitle(title);
		}
		newSlideObject.setSlideBean(newBean);
		
		Timestamp newTime = i4DateTime.getCurrentTimestamp("GMT");
		
		try {
			if (db == null) {
				transactional = false;
				db = new DBAction();
			}
			
			List<SlideObject> listToSave = new ArrayList<SlideObject>();
			listToSave.add(newSlideObject);
			// The first save writes only the bare slide, with no components. The new slide's ID is
			// read from the bean after this save and used as the parent of every copied component
			// and property.
			errors = saveSlides2(storyboardId, db, listToSave, false, newTime, false, userId, statusCode);
			if (errors != null) { return errors; }
			
			Integer newparId = newBean.getSlideId();
			
			for (SlideComponentObject sco : orig.getSlideComponentsAsList()) {
				SlideComponentObject newsco = new SlideComponentObject();
				
				SlideComponentBean newscb = new SlideComponentBean(newparId, sco.getSlideComponentBean());
				if (copyText && 
						("TEXT".equals(newscb.getComponentTypeCode()) || 
						 "VIDEO".equals(newscb.getComponentTypeCode()) || 
						 "SUBTITLE".equals(newscb.getComponentTypeCode()) || 
						 "QUOTEATTRIBUTE".equals(newscb.getComponentTypeCode()))) {
					TextEntityBean newText = new TextEntityBean();
					TextEntityBean te = (TextEntityBean)sco.getContent();
					if (te == null) {
						errors = TextProcess.loadText(te, sco.getComponentId(), db);
						if (errors != null) { return errors; }
						sco.setContent(te);
					}
					if (te != null) {
						// The text is saved as a new text entity, so the copy does not share text
						// with the original. The component then points at the new text ID.
						errors = saveText(db, te.getText(), storyboardId, orig.getSlideBean().getSlideTypeCode(), newText, statusCode, userId);
						if (errors != null) { return errors; }
						newscb.setComponentId(newText.getTextId());
					}
				}
				
				if (deepCopy && "REPORT".equals(sco.getSlideComponentBean().getComponentTypeCode())) {
					// Image created from report so store render image size and position (others have no business there)
					newscb.setComponentId(0);
					newscb.setComponentTypeCode("IMAGE");
					for (SlidePropertyBean p : sco.getComponentPropertiesAsList()) {
						// Only the size and position of the rendered report carry over. Every
						// other report property is dropped.
						if (!"CONTENTSIZE".equals(p.getFormatKey()) && !"CONTENTPOSITION".equals(p.getFormatKey())) {
							continue;
						}
						SlidePropertyBean newProp = new SlidePropertyBean(storyboardId, newparId, p);
						newProp.setFormatLevelId(newscb.getComponentId());
						newProp.setFormatLevelType("IMAGE");
						newsco.addComponentProperty(newProp);
					}
				} else {
					for (SlidePropertyBean fcb : sco.getComponentPropertiesAsList()) {
						// Save property bean associated with the component
						SlidePropertyBean newfcb = new SlidePropertyBean(storyboardId, newparId, fcb);
						// Points each property at the new component ID. This may be the new text
						// ID set above rather than the original component's ID.
						newfcb.setFormatLevelId(newscb.getComponentId());
						newsco.addComponentProperty(newfcb);
					}
				}

				// Set new component and properties to the new slide object
				newsco.setSlideComponentBean(newscb);
				newSlideObject.addSlideComponent(newsco);
			}
			
			for (SlidePropertyBean pbb : orig.getSlidePropertiesAsList()) {
				// Save property bean associated with the slide
				SlidePropertyBean newpbb = new SlidePropertyBean(storyboardId, newparId, pbb);
				newpbb.setFormatLevelId(newparId);
				newSlideObject.addSlideProperty(newpbb);
			}

			// Save all of the associated beans.  
			listToSave.clear();
			listToSave.add(newSlideObject);
			
			// The second save writes the copied components and the slide properties.
			errors = saveSlides2(storyboardId, db, listToSave, false, newTime, false, userId, statusCode);
			if (errors != null) { return errors; }
			
			if (parent != null && order != null && deepCopy) {
				// Add the new slide to the passed in StoryboardObject
				parent.addSlide(newSlideObject);
				
				// Moves the copy from the end position to the requested order. This only happens
				// when a parent, an order and deepCopy are all given.
				errors = changeSlideOrder(parent, db, sorder, order, userId, statusCode);
				if (errors != null) { return errors; }
			}
			
			if (parent != null) {
				if (!copyContent && "CONTENT".equals(orig.getSlideBean().getSlideTypeCode())) {
					for (SlideObject sub : parent.getAssociatedContentSlides(orig.getSlideBean().getSlideId())) {
						SlideObject newSub = new SlideObject();
						// Sub-slides are copied with no order, so they are not reordered, and with
						// the new slide as their parent. They are only added to the storyboard
						// object on a deep copy.
						errors = duplicateSlide(parent, sub, null, statusCode, userId, newSub, db, newSlideObject.getSlideId(), storyboardId, false, null, copyText, deepCopy);
						if (errors != null) { return errors; }
						if (deepCopy) {
							parent.addSlide(newSub);
						}
					}
				}
			}
			
			listToSave.add(newSlideObject);
			errors = saveSlides2(storyboardId, db, listToSave, false, newTime, false, userId, statusCode);
			if (errors != null) { return errors; }
			
			if (!transactional) { db.commit(); }
		}
		catch (ActionErrorsException e) {
			// Errors carried by the exception are returned unchanged instead of the generic save
			// error.
			return e.getErrors();
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!transactional) {
					if (db != null) {
						db.disconnect();
					}
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("duplicateSlide() completed successfully");
		return errors;
	}

	/**
	 * Loads the template slides with their components and thumbnails into the storyboard.
	 */
	public ActionErrors loadTemplates(StoryboardObject storyboard, List<ReportHeaderBean> templateReports) {
		logger.debug("loadtemplates() entered");
		List<SlideObject> templates = new ArrayList<>();
		ActionErrors errors = null;
		SlideManager sm = new SlideManager();
		SlideComponentManager scm = new SlideComponentManager();
		DBAction db = null;
		try {
			db = new DBAction();
			
			// Each template slide gets the thumbnail of its last report, image or video component.
			// A report thumbnail is only set when the report is among templateReports.
			List<SlideBean> slides = sm.selectSlides(db, 0);
			SlideObject template;
			List<SlideComponentBean> components;
			for (SlideBean s : slides) {
				template = new SlideObject();
				template.setSlideBean(s);
				components = scm.selectSlideComponents(db, s.getSlideId(), true, storyboard.getStoryboardBean().getStatusCode());
				for (SlideComponentBean sc : components) {
					SlideComponentObject sco = new SlideComponentObject();
					sco.setSlideComponentBean(sc);
					template.addSlideComponent(sco);
					if ("REPORT".equals(sco.getComponentTypeCode())) {
						for (ReportHeaderBean r : templateReports) {
							if (r.getReportId().equals(sco.getComponentId())) { 
								template.setThumbnailUrl(ReportThumbnailCache.instance().getReportThumbnailURL(r.getReportId(), ReportThumbnailId.ReportThumbSize.THUMB_240_140)); 
								break; 
							}
						}
					} else if ("IMAGE".equals(sco.getComponentTypeCode())) {
						template.setThumbnailUrl("MIImage.i4?imageId=" + sco.getComponentId() + "&thumb=true");
					} else if ("VIDEO".equals(sco.getComponentTypeCode())) {
						template.setThumbnailUrl("images/movie_slide.png");
					}
				}
				templates.add(template);
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (db != null) {
					db.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		// Templates are only replaced on success; after an error the storyboard keeps its previous
		// templates.
		storyboard.setTemplates(templates);
		logger.debug("loadtemplates() completed successfully");
		return errors;
	}

	public ActionErrors changeSlideContent(StoryboardObject storyboard, SlideObject slide, String type, SessionBean sessionBean) {
		logger.debug("Entering changeSlideContent()");
		ActionErrors errors = null;

		Integer parentslide = slide.getSlideId();
		Integer storyboardid = slide.getStoryboardId();
		// A template slide stores its properties against its parent slide and that slide's
		// storyboard.
		if (slide.isTemplate()) {
			parentslide = slide.getParentSlideObject().getSlideId();
			storyboardid = slide.getParentSlideObject().getStoryboardId();
		}
		
		SlideComponentObject content = null;
			
		// The first image, report or video component holds the slide's content
		for (SlideComponentObject component : slide.getSlideComponentsAsList()) {
			if ("IMAGE".equals(component.getComponentTypeCode()) || 
				"REPORT".equals(component.getComponentTypeCode()) ||
				"VIDEO".equals(component.getComponentTypeCode())) {
				content = component;
				break;
			}
		}

		if ("REPORT".equals(content.getComponentTypeCode())) {
			// Filter links are cleared on a separate connection and committed before the content
			// change below. These errors are returned unless a later step fails.
			errors = clearPromptFilterProperties(storyboard, content, storyboardid);
		}
		
		String oldType = content.getSlideComponentBean().getComponentTypeCode();
		Integer oldComponent = content.getSlideComponentBean().getComponentId();
		
		// The type has the form "type|id", optionally followed by a report type and then an ad hoc
		// ID. For example, "REPORT|42" gives type REPORT, component 42 and report type LIVE. If
		// the ID is missing or not numeric, a save error is returned before any database work.
		String[] parts = type.split("\\|");
		String newType = parts[0];
		Integer newComponentId = null;
		
		try {
			newComponentId = Integer.parseInt(parts[1]);
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors2 = new ActionErrors();
			errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors2;
		}
		
		// Nothing is updated when neither the component nor its type changed.
		if ((newComponentId == null) || (newComponentId.equals(oldComponent) && (newType.equals(oldType)))) {
			logger.debug("changeSlideContent() completed successfully");
			return errors;
		}
		
		DBAction db = null;
		SlideComponentManager componentManager = new SlideComponentManager();
		SlidePropertyManager propertyManager = new SlidePropertyManager();
		
		try {
			db = new DBAction();
			
			// Update the slide component
			content.getSlideComponentBean().setComponentTypeCode(newType);
			content.getSlideComponentBean().setComponentId(newComponentId);
			componentManager.updateSlideComponent(db, content.getSlideComponentBean(), oldType, oldComponent);
		
			// Remove all property beans, re-adding all but the report type ones for the new component
			for (SlidePropertyBean sb : content.getComponentPropertiesAsList()) {
				// Every property is deleted and then re-inserted as DRAFT, with no end date,
				// against the new component. Report type properties are dropped here and only
				// re-created below when the new type is REPORT.
				propertyManager.deleteSlideProperty(db, sb, sb.getStatusCode());
				content.removeComponentProperty(sb);
				
				if ("REPORTTYPE".equals(sb.getFormatKey()) || "REPORTTYPEID".equals(sb.getFormatKey()) || "REPORTDATATYPE".equals(sb.getFormatKey())) {
					// skip
				} else {
					sb.setFormatLevelId(newComponentId);
					sb.setFormatLevelType(newType);
					sb.setStatusCode("DRAFT");
					sb.setEndDate(null);
					propertyManager.insertSlideProperty(db, sb);
					content.addComponentProperty(sb);
				}
			}
			
			if ("REPORT".equals(newType)) {
				String reportType = "LIVE";
				String reportAdhocId = null;
				if (parts.length > 2 && parts[2] != null && !"".equals(parts[2])) { reportType = parts[2]; }
				if (!reportType.equals("LIVE")) {
					// An ad hoc ID is only read for report types other than LIVE.
					if (parts.length > 3 && parts[3] != null && !"".equals(parts[3])) { reportAdhocId = parts[3]; }
				}
				SlidePropertyBean newProperty;
				newProperty = new SlidePropertyBean(storyboardid, parentslide, newType, newComponentId, "REPORTTYPE", reportType);
				propertyManager.insertSlideProperty(db, newProperty);
				content.addComponentProperty(newProperty);
				
				if (reportAdhocId != null) {
					newProperty = new SlidePropertyBean(storyboardid, parentslide, newType, newComponentId, "REPORTTYPEID", reportAdhocId);
					propertyManager.insertSlideProperty(db, newProperty);
					content.addComponentProperty(newProperty);
				}
			}
			
			// Update the slide component in the slide object
			slide.getSlideComponents().remove(oldType);
			slide.getSlideComponents().put(newType, content);
			
			// An event is only logged when the component ID actually changes to a non-zero value.
			// A change of type alone logs nothing.
			if (newComponentId != null && !Const.ZERO.equals(newComponentId) && !newComponentId.equals(oldComponent)) {
				EventManager.createEvent(db, "SLIDE", "CHANGEDCONTENT", new ArrayList<>(), sessionBean.getPrsnBean().getIpPerson(), storyboard.getStoryboardId(), sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), slide.getSlideId());
			}
		
			db.commit();
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (db != null) {
					db.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("changeSlideContent() completed successfully");
		return errors;
	}

	private ActionErrors clearPromptFilterProperties(StoryboardObject storyboard, SlideComponentObject content, Integer storyboardId) {
		ActionErrors errors = null;
		// Links can only be cleared when the report has been loaded into the component. Otherwise
		// this returns null and nothing is changed.
		if (content.getContent() == null || !(content.getContent() instanceof ReportContext)) {
			return errors;
		}
		
		List<ReportFilterBean> filters = ((ReportContext)content.getContent()).getReport().getPromptFilters();	
		
		DBAction db = null;
		SlidePropertyManager propertyManager = new SlidePropertyManager();

		try {
			db = new DBAction();
			
			List<SlidePropertyBean> linkedProperties = propertyManager.selectSlidePropertiesLink(db, storyboardId, storyboard.getStoryboardBean().getStatusCode());
			
			// Mark the links that refer to one of the report's prompt filters so they are dropped below
			for (ReportFilterBean r : filters) {
				for (SlidePropertyBean linkprop : linkedProperties) {
					// Every link property value must be numeric. Any other value throws, which
					// returns a save error with nothing committed.
					Integer formatval = Integer.parseInt(linkprop.getFormatValue());
					Integer levid = linkprop.getFormatLevelId();
					if (formatval.equals(r.getFilterId())) {
						// Marks a link whose value or level ID matches one of the report's prompt
						// filter IDs. Marked links are left out when the links are re-inserted.
						linkprop.setEBChangeStat((byte) 3);
					}
					if (levid.equals(r.getFilterId())) {
						linkprop.setEBChangeStat((byte) 3);
					}
				}
			}
			
			List<SlidePropertyBean> linkedProperties2 = new ArrayList<>();
			for (SlidePropertyBean linkprop : linkedProperties) {
				if (linkprop.getEBChangeStat() != 3) {
					linkedProperties2.add(linkprop);
				}
			}
			
			// All of the storyboard's filter links are deleted, and only the unmarked ones are
			// written back.
			propertyManager.deleteFilterLinkPropertiesForStoryboard(db, storyboardId);
			for (SlidePropertyBean linkprop : linkedProperties2) {
				propertyManager.insertSlideProperty(db, linkprop);
			}
			
			linkedProperties = propertyManager.selectSlidePropertiesLink(db, storyboardId, storyboard.getStoryboardBean().getStatusCode());
			// The links are reloaded after the rewrite, so the storyboard object is built from
			// what was stored.
			buildFilterLinks(linkedProperties, storyboard);
			db.commit();
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (db != null) {
					db.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		return errors;
	}

	/**
	 * Replaces the report type properties of the slide's report component.
	 */
	public ActionErrors setReportType(String reportType, String reportTypeID, SlideObject slide) {
		logger.debug("Entering setReportType()");
		ActionErrors errors = null;
		// The slide must hold a REPORT component.
		SlideComponentObject content = slide.getSlideComponentObject("REPORT");
		
		DBAction db = null;
		SlidePropertyManager propertyManager = new SlidePropertyManager();
		try {
			db = new DBAction();
			
			// Remove old report type properties
			for (SlidePropertyBean sb : content.getComponentPropertiesAsList()) {
				if ("REPORTTYPE".equals(sb.getFormatKey()) || "REPORTTYPEID".equals(sb.getFormatKey())) {
					propertyManager.deleteSlideProperty(db, sb, sb.getStatusCode());
				}
			}
			
			// Add new one
			SlidePropertyBean sb = new SlidePropertyBean(slide.getStoryboardId(), slide.getSlideId(), content.getComponentTypeCode(), content.getComponentId(), "REPORTTYPE", reportType);
			propertyManager.insertSlideProperty(db, sb);
			content.addComponentProperty(sb);
			
			// Add the report type id property when one is given
			if (reportTypeID != null && !reportTypeID.equals("null")) {
				sb = new SlidePropertyBean(slide.getStoryboardId(), slide.getSlideId(), content.getComponentTypeCode(), content.getComponentId(), "REPORTTYPEID", reportTypeID);
				propertyManager.insertSlideProperty(db, sb);
				content.addComponentProperty(sb);
			}
			
			db.commit();
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (db != null) {
					db.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("setReportType() completed successfully");
		return errors;
	}
}
