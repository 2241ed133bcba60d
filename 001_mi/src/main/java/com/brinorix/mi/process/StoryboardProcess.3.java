package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.SlidePropertyManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads and saves storyboards, slides, slide components and slide properties. Each public method
 * opens its own DBAction, commits it and disconnects it, unless it is given a connection to use.
 * Failures are returned as Struts ActionErrors rather than thrown.
 */
public class StoryboardProcess {

	private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
	private boolean changed = false;
	
	/**
	 * Removes all slide properties from a slide and deletes them from the database
	 * 
	 * @param db optional, a new connection is used when null
	 * @param slideObject the slide
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors removeAllPropertiesForSlide(DBAction db, SlideObject slideObject) {
		// The caller keeps ownership of a connection it passes in. This method commits and
		// disconnects only a connection it opened itself.
		ActionErrors errors = null;
		boolean connectionAlreadyExists = false;
		if(db != null) {
			connectionAlreadyExists = true;
		}
		SlidePropertyManager sPropMgr = new SlidePropertyManager();
		try {
			if(!connectionAlreadyExists) {
				db = new DBAction();
			}
			for(SlidePropertyBean slideProperty : slideObject.getSlidePropertiesAsList()) {
				slideObject.removeSlideProperty(slideProperty);
				// null is passed as the status code here, not the property's status.
				sPropMgr.deleteSlideProperty(db, slideProperty, null);
			}
			if(!connectionAlreadyExists) {
				db.commit();
			}
		}
		catch (Exception ex) {
			logger.error("Error: " + ex);
			ex.printStackTrace();
			errors = new ActionErrors();				
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				// A connection supplied by the caller is left open for the caller to commit or
				// disconnect.
				if(!connectionAlreadyExists && db != null) {
					db.disconnect();
				}
			}
			catch(Exception ex2) {
				logger.error(ex2);
			}
		}
		return errors;
	}
	
	/**
	 * Saves the slide properties according to their change status
	 * (2 = insert, 1 = update, 3 = delete)
	 * 
	 * @param storyboardId the storyboard id
	 * @param slideId the slide id
	 * @param slideProperties the properties to save
	 * @param creationDate the creation date for new rows
	 * @param db the connection to use
	 * @param publish true to save the properties as 'OPEN'
	 * @param copyToNewSlide true to insert every property again as a 'DRAFT' of the given slide
	 * @param keepOpen true to keep updated properties 'OPEN'
	 * @return always null
	 */
	private ActionErrors saveSlideProperties(Integer storyboardId, Integer slideId, List<SlidePropertyBean> slideProperties, Timestamp creationDate, DBAction db, boolean publish, boolean copyToNewSlide, boolean keepOpen) throws Exception {
		// The change status selects the action: 2 inserts, 1 updates, or with copyToNewSlide
		// inserts again, 3 deletes. Any other value is skipped. Failed updates and deletes are
		// only logged. Exceptions from the managers propagate to the caller, which owns db and its
		// commit.
		SlidePropertyManager sPropMgr = new SlidePropertyManager();
		
		for(SlidePropertyBean slideProperty : slideProperties) {
			// Unchanged properties are saved again when publishing or copying
			if((publish || copyToNewSlide) && slideProperty.getEBChangeStat() == 0) {
				slideProperty.setEBChangeStat((byte) 1);
			}
			
			if(2 == slideProperty.getEBChangeStat()) {
				slideProperty.setCreationDate(creationDate);
				// New rows are DRAFT only when neither publish nor keepOpen is set. copyToNewSlide
				// has no effect on a status-2 property, so it is inserted without being moved to
				// slideId.
				if(!publish && !keepOpen) {
					slideProperty.setStatusCode("DRAFT");
				}
				else {
					slideProperty.setStatusCode("OPEN");
				}
				sPropMgr.insertSlideProperty(db, slideProperty);
			}
			else if(1 == slideProperty.getEBChangeStat()) {
				// copyToNewSlide is checked before publish, so a copy is always inserted as DRAFT
				// even when publish is also true.
				if(copyToNewSlide) {
					// SLIDE-level properties keep the slide id in formatLevelId as well, so it is
					// moved to the target slide along with slideId.
					if("SLIDE".equals(slideProperty.getFormatLevelType())) {
						slideProperty.setFormatLevelId(slideId);
					}
					slideProperty.setSlideId(slideId);
					slideProperty.setStoryboardId(storyboardId);
					slideProperty.setStatusCode("DRAFT");
					slideProperty.setCreationDate(creationDate);
					slideProperty.setEndDate(null);
					sPropMgr.insertSlideProperty(db, slideProperty);
				}
				else if(publish) {
					slideProperty.setStatusCode("OPEN");
					slideProperty.setCreationDate(creationDate);
					slideProperty.setEndDate(null);
					sPropMgr.updateSlideProperty(db, slideProperty);
				}
				else {
					if(keepOpen) {
						slideProperty.setStatusCode("OPEN");
					}
					else {
						slideProperty.setStatusCode("DRAFT");
					}
					if("SLIDE".equals(slideProperty.getFormatLevelType())) {
						slideProperty.setFormatLevelId(slideId);
					}
					int rowsUpdated = sPropMgr.updateSlideProperty(db, slideProperty);
					// A row count other than 1 is logged, and the loop still continues with the
					// next property.
					if(rowsUpdated != 1) {
						logger.error(slideProperty.toString());
						logger.error("Error updating slide property - rows updated " + rowsUpdated);
					}
				}
			}
			else if(3 == slideProperty.getEBChangeStat()) {
				// The delete is given the property's own status code, unlike
				// removeAllPropertiesForSlide, which passes null.
				int rowsDeleted = sPropMgr.deleteSlideProperty(db, slideProperty, slideProperty.getStatusCode());
				if(rowsDeleted != 1) {
					logger.error(slideProperty.toString());
					logger.error("Error deleting slide property - rows updated " + rowsDeleted);
				}
			}
		}
		// No path returns errors here.
		return null;
	}
	
	/**
	 * Loads a storyboard based on the storyboard UUID
	 * 
	 * @param storyboardId the storyboard UUID
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadStoryboard(String storyboardId, StoryboardObject storyboardObject, SessionBean sessionBean, Integer onBehalfId) {
		
		ActionErrors errors = loadStoryboardInternal(storyboardId, null, null, storyboardObject, sessionBean, false, false, onBehalfId);
		
		if(errors == null && storyboardObject.getStoryboardBean() == null) {
			logger.warn("Unable to load StoryboardBean");
			errors = new ActionErrors();	
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));	
		}
		
		return errors;
	}
	
	/**
	 * Loads a storyboard based on the storyboard id
	 * 
	 * @param storyboardId the storyboard id
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadStoryboard(Integer storyboardId, StoryboardObject storyboardObject, SessionBean sessionBean, Integer onBehalfId) {
		
		ActionErrors errors = loadStoryboardInternal(null, storyboardId, null, storyboardObject, sessionBean, false, false, onBehalfId);
		
		if(errors == null && storyboardObject.getStoryboardBean() == null) {
			logger.warn("Unable to load StoryboardBean");
			errors = new ActionErrors();	
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));	
		}
		
		return errors;
	}
	
	/**
	 * Load a version of a storyboard based on the storyboard UUID and version number
	 * 
	 * @param uuid the storyboard UUID to load
	 * @param versionId the version number
	 * @param storyboardObject the StoryboardObject to return the data in
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadStoryboardVersion(String uuid, Integer versionId, StoryboardObject storyboardObject, SessionBean sessionBean, Integer onBehalfId) {
		
		ActionErrors errors = loadStoryboardInternal(uuid, null, versionId, storyboardObject, sessionBean, false, false, onBehalfId);
		
		if(errors == null && storyboardObject.getStoryboardBean() == null) {
			logger.warn("Unable to load StoryboardBean");
			errors = new ActionErrors();	
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));	
		}
		
		return errors;
	}
	
	/**
	 * Loads a storyboard version based on the storyboard id
	 * The 'OPEN' version is not replaced by a draft
	 * 
	 * @param storyboardId the storyboard id
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadStoryboardOpen(Integer storyboardId, StoryboardObject storyboardObject, SessionBean sessionBean, Integer onBehalfId) {
		
		ActionErrors errors = loadStoryboardInternal(null, storyboardId, null, storyboardObject, sessionBean, false, true, onBehalfId);
		
		if(errors == null && storyboardObject.getStoryboardBean() == null) {
			logger.warn("Unable to load StoryboardBean");
			errors = new ActionErrors();	
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));	
		}
		
		return errors;
	}
	
	/**
	 * Loads a storyboard version based on the storyboard UUID
	 * The 'OPEN' version is not replaced by a draft
	 * 
	 * @param storyboardUUID the storyboard UUID
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadStoryboardOpenUUID(String storyboardUUID, StoryboardObject storyboardObject, SessionBean sessionBean, Integer onBehalfId) {
		
		ActionErrors errors = loadStoryboardInternal(storyboardUUID, null, null, storyboardObject, sessionBean, false, true, onBehalfId);
		
		if(errors == null && storyboardObject.getStoryboardBean() == null) {
			logger.warn("Unable to load StoryboardBean");
			errors = new ActionErrors();	
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));	
		}
		
		return errors;
	}
	
	/**
	 * Private load method to load a storyboard based on several parameters 
	 * 
	 * @param uuid the storyboard UUID
	 * @param storyboardId the storyboard id
	 * @param versionId the version number
	 * @param storyboardObject the StoryboardObject to return the data in
	 * @param onlyDraft true to always use the draft version
	 * @param onlyOpen true to not switch to the draft version when the user can update it
	 * @return an ActionErrors or null if successful
	 */
	private ActionErrors loadStoryboardInternal(String uuid, Integer storyboardId, Integer versionId, StoryboardObject storyboardObject, SessionBean sessionBean, boolean onlyDraft, boolean onlyOpen, Integer onBehalfId) {
		// This method returns null errors with a null StoryboardBean when no matching version
		// exists. The public wrappers turn that case into error.storyboard.unableload.
		logger.debug("Entering loadStoryboard()");
		
		ActionErrors errors = null;
		
		// Create new manager objects
		SlideComponentManager sCompMgr = new SlideComponentManager();
		SlideManager sMgr = new SlideManager();
		SlidePropertyManager sPropMgr = new SlidePropertyManager();
		StoryboardManager sbMgr = new StoryboardManager();
		DBAction db = null;
		
		try {
		
			db = new DBAction();	
			
			StoryboardBean openStoryboard = null;
			StoryboardBean draftStoryboard = null;
			
			// Load either based on UUID, storyboard ID or version number
			if(uuid != null) {
				
				// A version lookup loads only that one version as "open". draftStoryboard stays
				// null, so the draft switch and the UPDATE check below are skipped.
				if(versionId != null) {
					openStoryboard = sbMgr.selectStoryboardVersionUUID(db, uuid, versionId, null);
				}
				else {
					openStoryboard = sbMgr.selectStoryboardLatest(db, uuid, onBehalfId, "OPEN");
					draftStoryboard = sbMgr.selectStoryboardLatest(db, uuid, onBehalfId, "DRAFT");
				}
			}
			else {
				
				if(versionId != null) {
					openStoryboard = sbMgr.selectStoryboardVersionInternal(db, storyboardId, versionId, null);
				}
				else {
					openStoryboard = sbMgr.selectStoryboardLatestInternal(db, storyboardId, onBehalfId, "OPEN");
					draftStoryboard = sbMgr.selectStoryboardLatestInternal(db, storyboardId, onBehalfId, "DRAFT");
				}
			}
			
			// Neither version was found. This is not an error here; the wrappers report it.
			if(openStoryboard == null && draftStoryboard == null) {
				storyboardObject.setStoryboardBean(null);
				return null;
			}
			if(openStoryboard == null) {
				// The flag is only ever cleared here, never set to true.
				storyboardObject.setOpenStoryboardExists(false);
			}
			storyboardObject.setStoryboardBean(openStoryboard);
			
			// With onlyDraft, or with no open version, the draft becomes the bean. If no draft
			// exists either, the method returns null with a null bean.
			if (openStoryboard == null || onlyDraft) {
				storyboardObject.setStoryboardBean(draftStoryboard);				
				if (draftStoryboard == null) {
					return null;
				}
			}
			
			// Load the access list
			errors = loadPrivateAccessList(null, storyboardObject);
			
			// READ access is checked against the bean set so far. That is the open version
			// whenever one exists, even if the draft is shown later.
			boolean userCanRead = doesUserHaveStoryboardAccess(db, storyboardObject, sessionBean, "READ");
			boolean userCanUpdate = false;
			if(draftStoryboard!=null) {
				// UPDATE is only checked when there is a draft to switch to.
				userCanUpdate = doesUserHaveStoryboardAccess(db, storyboardObject, sessionBean, "UPDATE");
			}
			
			if(!userCanRead) {
				logger.info("User does not have access to this storyboard");
				
				errors = new ActionErrors();				
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.noaccess"));
				return errors;
			}
			// if user can update show draft otherwise show open
			if(draftStoryboard!=null&&userCanUpdate&&!onlyOpen){
				// Update the storyboard bean in structure object (to handle drafts)
				storyboardObject.setStoryboardBean(draftStoryboard);
			}
			
			// Load all the slides
			if(storyboardObject.getStoryboardBean() != null) {
				List<SlideBean> slideList = sMgr.selectSlides(db, storyboardObject.getStoryboardBean().getVersionId());
				List<SlideObject> slideObjectList = new ArrayList<SlideObject>();
				SlideObject sectionSlideObject = null;
				
				for(SlideBean slideBean : slideList) {	
					
					// Top-level ASSOCIATEDCONTENT slides are left out of the slide list.
					// getParentSlideId() must not be null here.
					if(slideBean.getParentSlideId().intValue() == 0 && "ASSOCIATEDCONTENT".equals(slideBean.getSlideTypeCode())) {
						// Ignore
					}
					else {
						SlideObject slideObject = new SlideObject();				
						slideObject.setSlideBean(slideBean);
						boolean statsBool = false;				
						statsBool="TEMPLATE".equals(slideObject.getSlideBean().getSlideTypeCode());				
						Integer slideId =  slideObject.getSlideId();
						//if TEMPLATE type slide then don't load
						if(statsBool) {								
								// TEMPLATE slides are loaded through loadSlideTemplate2 instead of
								// reading their components.
								errors = loadSlideTemplate2(db,  slideObject);         	
						}
						else
						{	
							// Components are read with the status code of the chosen version, so a
							// draft view gets draft components.
							List<SlideComponentBean> slideComponentList = sCompMgr.selectSlideComponents(db, slideId, false , storyboardObject.getStoryboardBean().getStatusCode());
							SlideComponentObject resultObject = null;
							for(SlideComponentBean slideComponentBean : slideComponentList) {
								resultObject = new SlideComponentObject();
								resultObject.setSlideComponentBean(slideComponentBean);
								slideObject.addSlideComponent(resultObject);
							}					
						}
						slideObjectList.add(slideObject);						
					}				
				}
				storyboardObject.setSlides(slideObjectList);
			}
			
			// Load the section properties (so they are always there)
			for(SlideObject so : storyboardObject.getSlides()) {
				// Section properties are fetched once per section id, only while that section has
				// none loaded.
				if(storyboardObject.getSectionProperties(so.getSectionId()).isEmpty()) {
					List<SlidePropertyBean> slidePropertyList2 = sPropMgr.selectSlidePropertiesSection(db, storyboardObject.getStoryboardBean().getVersionId(), so.getSectionId(), storyboardObject.getStoryboardBean().getStatusCode());
					storyboardObject.setSectionProperties(so.getSectionId(), slidePropertyList2);
				}
			}
			
			// Load the favourite
			PersonFavouriteManager pfMgr = new PersonFavouriteManager();
			PersonFavouriteBean pfCrit = new PersonFavouriteBean();
			// The session must have a person bean; the favourite lookup is for that person.
			pfCrit.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
			pfCrit.setContentTypeCode("STORYBOARD");
			pfCrit.setContentId(storyboardObject.getStoryboardBean().getStoryboardId());
			pfCrit.setFavouriteTypeCode("FAVOURITE");
			pfCrit.setCreateByCode("WEB");
			storyboardObject.setStoryboardFavourite(pfMgr.selectPersonFavourite(db, pfCrit));	
			
			// Fetch the link data
			List<SlidePropertyBean> slidePropertyLinkList = sPropMgr.selectSlidePropertiesLink(db, storyboardObject.getStoryboardBean().getVersionId(), storyboardObject.getStoryboardBean().getStatusCode());
			buildFilterLinks(slidePropertyLinkList, storyboardObject);
			
			// The connection is committed even though this method only reads.
			db.commit();
			
		}	
		catch(Exception ex) {
			// Any exception gives error.process.load. The storyboardObject may already hold part
			// of the loaded data.
			logger.error("Error: " + ex, ex);
			errors = new ActionErrors();				
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));			
			return errors;
		}
		finally {
			try {
				if(db != null) {
					db.disconnect();
				}
			}
			catch(Exception ex2) {
				logger.error(ex2, ex2);
			}
		}	
		
		logger.debug("loadstoryboard() completed successfully");
		return errors;
	}
	
	/**
	 * Builds the parent/child filter link data into maps within the Filter Object.
	 * 
	 * @param slidePropertyLinkList
	 * @param storyboardObject
	 */
	private void buildFilterLinks(List<SlidePropertyBean> slidePropertyLinkList, StoryboardObject storyboardObject) {
		
		// Both maps are reset, so links from an earlier load do not remain.
		storyboardObject.setParentToChildFilterLink(null);
		storyboardObject.setChildToParentFilterLink(null);
		
		for(SlidePropertyBean link : slidePropertyLinkList) {				
			if(storyboardObject.getParentToChildFilterLink().get(link.getFormatLevelId()) == null ) {				
				storyboardObject.getParentToChildFilterLink().put(link.getFormatLevelId(), new ArrayList<Integer>());				
			}			
			// formatValue must parse as an integer. A NumberFormatException reaches the caller's
			// catch as a load error. Example: formatLevelId 10 with formatValue "12" gives parent
			// 10 -> [12] and child 12 -> 10, and adds 12 and 10 to the filter link list.
			storyboardObject.getParentToChildFilterLink().get(link.getFormatLevelId()).add(Integer.parseInt(link.getFormatValue()));			
			// A child keeps only one parent; a later link for the same child replaces the earlier
			// one.
			storyboardObject.getChildToParentFilterLink().put(Integer.parseInt(link.getFormatValue()), link.getFormatLevelId());			
			storyboardObject.getFilterLinkList().add(Integer.parseInt(link.getFormatValue()));			
			storyboardObject.getFilterLinkList().add(link.getFormatLevelId());
		}
	}	

	/**
	 * Load the content of a slide (e.g. text/report) into the SlideObject.
	 * The slides in templateList are loaded as well.
	 * 
	 * @param slideObject the SlideObject
	 * @param templateList an extra list of template SlideObjects to load
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadSlideContent(SlideObject slideObject, List<SlideObject> templateList, SessionBean sessionBean) {
		logger.debug("Entering loadSlideContent()");

		ActionErrors errors = null;
		DBAction db = null;
		
		try {
			db = new DBAction();
			
			// Create new manager objects
			SlidePropertyManager sPropMgr = new SlidePropertyManager();			
			SlideComponentManager scMgr = new SlideComponentManager();
			
			Integer slideId = slideObject.getSlideId();
			Integer storyboardId = slideObject.getStoryboardId();
			// Template slides read their properties under the parent slide's id and storyboard id.
			if (slideObject.isTemplate()) {
				slideId = slideObject.getParentSlideObject().getSlideId();
				storyboardId = slideObject.getParentSlideObject().getStoryboardId();	
			}
			Iterator components = slideObject.getSlideComponentsAsList().listIterator();
			SlideComponentObject slideComponentObject = null;
			ReportWrapperBean reportWrapperBean = null;
			HashMap permissionsByUser = new HashMap<>();			
			while (components.hasNext()) {
				
				slideComponentObject = (SlideComponentObject)components.next();
						
				// Component properties are loaded first because the deleted-report path below
				// needs CONTENTPOSITION and CONTENTSIZE.
				slideComponentObject.setComponentProperties(sPropMgr.selectSlidePropertiesComponent(db, storyboardId, slideId, slideComponentObject.getComponentTypeCode(), slideComponentObject.getComponentId(), slideObject.getSlideBean().getStatusCode()));
				
				// If the component is a report then load the report config
				if("REPORT".equals(slideComponentObject.getComponentTypeCode())) {
					// A report component with no report id becomes an IMAGE component in memory
					// only; nothing is written for it here.
					if(UtilInteger.isNullOrZero(slideComponentObject.getComponentId())) {
						slideComponentObject.getSlideComponentBean().setComponentTypeCode("IMAGE");
					}
					else {
						reportWrapperBean = new ReportWrapperBean();
						
						errors = MIReportProcess.loadReport(db, slideComponentObject.getComponentId(), reportWrapperBean);
						if(errors == null) {
							if("DELETED".equals(reportWrapperBean.getReportHeader().getReportStatusCode())) {
								// The component of a deleted report is removed with all its
								// properties and replaced by an IMAGE component with id 0 at the
								// same position and size. addContentToSlide saves that on its own
								// connection and commits it separately.
								scMgr.deleteSlideComponent(db, slideComponentObject.getSlideComponentBean());
								// report has been deleted convert slide to an image
								SlidePropertyBean sImagePos = slideComponentObject.getComponentProperty("CONTENTPOSITION");
								SlidePropertyBean sImageSize = slideComponentObject.getComponentProperty("CONTENTSIZE");						
								for (SlidePropertyBean  spTemp :slideComponentObject.getComponentPropertiesAsList()) {
									sPropMgr.deleteSlideProperty(db, spTemp, spTemp.getStatusCode());
								}
								slideObject.getSlideComponents().remove(slideComponentObject.getComponentTypeCode());
								addContentToSlide(slideObject, 0, "IMAGE", sImagePos.getFormatValue(), sImageSize.getFormatValue());
								continue;
							}							
							// permissionsByUser is shared by all report components of this slide.
							boolean userReportPrivateAccess = MIReportProcess.doesUserHavePrivateReportAccess(db, reportWrapperBean.getReportHeader().getReportId(), sessionBean.getPrsnBean().getIpPerson(), sessionBean, permissionsByUser);
							if(userReportPrivateAccess || reportWrapperBean.getReportHeader().userHasReadAccess(sessionBean)) {
								
								errors = BookmarkProcess.loadReportBookmarks(null, reportWrapperBean, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());			
								if(errors != null) {return errors;}	
								
								slideComponentObject.setContent(new ReportContextSessionImpl(reportWrapperBean, 
						               sessionBean.getRemoteHost(),
						               ReportRunner.RunMode.Report,
						               sessionBean));
							}
							else {
								// Without access the report content is left unset, and the
								// component stays on the slide.
								continue;
							}
						}
					}
					
				}				
				else if("VIDEO".equals(slideComponentObject.getComponentTypeCode()))  {
					slideComponentObject.setContent(TextProcess.loadText(db, slideComponentObject.getComponentId()));
				}
				else if("TEXT".equals(slideComponentObject.getComponentTypeCode()) 
						||"SUBTITLE".equals(slideComponentObject.getSlideComponentBean().getComponentTypeCode())
						||"QUOTEATTRIBUTE".equals(slideComponentObject.getSlideComponentBean().getComponentTypeCode())
						) { 
					// A null or zero text id leaves the component without content.
					if(!UtilInteger.isNullOrZero(slideComponentObject.getComponentId())) {
						TextEntityBean text = new TextEntityBean();						
						errors = TextProcess.loadText(text, slideComponentObject.getComponentId(), db);							
						if(errors != null) {return errors;}					
						slideComponentObject.setContent(text);
					}
				}
			}
			
			// Load the slide properties
			slideObject.setSlideProperties(sPropMgr.selectSlidePropertiesSlide(db, storyboardId, slideId, slideObject.getSlideBean().getStatusCode()));
			
			if(templateList != null) {
				for(SlideObject template : templateList) {
					// Templates are loaded with a null template list, so the recursion goes only
					// one level. Each call uses its own connection, and the first error stops the
					// rest.
					errors = loadSlideContent(template, null, sessionBean);						
					if(errors != null) {return errors;}
				}
			}			
			// The slide is marked loaded only after its templates loaded without errors.
			slideObject.setSlideLoaded(true);
			db.commit();
		}
		catch(Exception ex) {
			logger.error("Error: " + ex, ex);
			errors = new ActionErrors();				
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));			
			return errors;
		}
		finally {
			try {
				if(db != null) {
					db.disconnect();
				}
			}
			catch(Exception ex2) {
				logger.error(ex2, ex2);
			}
		}
		logger.debug("loadSlideContent() completed successfully");
		return null;
	}
	
	/**
	 * Adds content to the specified slide.
	 * 
	 * @param slideObject the slide to add the content to
	 * @param componentId the ComponentId of the content
	 * @param componentType the type of the component (e.g. TEXT)
	 * @param componentPosition the position of the component on the slide
	 * @param componentSize the size of the component on the slide
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors addContentToSlide(SlideObject slideObject, Integer componentId, String componentType, String componentPosition, String componentSize) {
		logger.debug("Entering addContentToSlide()");
		
		// create a component and add it to the slide
		SlideComponentObject component = new SlideComponentObject();
		// The component is added to the in-memory slide before saving, and it stays there if the
		// save fails.
		component.setSlideComponentBean(new SlideComponentBean(slideObject.getSlideId(), componentType, componentId));
		if(componentPosition != null) {
			component.addComponentProperty(new SlidePropertyBean(slideObject.getStoryboardId(), slideObject.getSlideId(), componentType, componentId, "CONTENTPOSITION", componentPosition));
		}
		if(componentSize != null) {
			component.addComponentProperty(new SlidePropertyBean(slideObject.getStoryboardId(), slideObject.getSlideId(), componentType, componentId, "CONTENTSIZE", componentSize));
		}
		slideObject.addSlideComponent(component);
		
		ActionErrors errors = null;
		DBAction db = null;
		// New rows get the current GMT time as their creation date.
		Timestamp creationDate = i4DateTime.getCurrentTimestamp("GMT");
		try {
			db = new DBAction();	
			errors = saveSlideComponents(db, slideObject.getStoryboardId(), slideObject, creationDate, false, false);
			if(errors != null) {return errors;}		
			db.commit();
		}
		catch (Exception ex) {
			logger.error("Error: " + ex);
			ex.printStackTrace();
			errors = new ActionErrors();				
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if(db != null) {
					db.disconnect();
				}
			}
			catch(Exception ex2) {
				logger.error(ex2);
			}
		}
		logger.debug("addContentToSlide() completed successfully");
		return errors;		
	}

	/**
	 * Add a slide to the storyboard
	 * 
	 * @param storyboardObject the storyboardobject to add the slide to
	 * @param parentSlideId the parent slide
	 * @param slidePosition the position for the slide
	 * @param parentLevel the level
	 * @param slideTypeCode the SlideTypeCode
	 * @param slideHeader the off-slide header
	 * @param slideFooter the off-slide footer
	 * @param slideBodyText the subtitle text to add to the slide
	 * @param onBehalfId the onBehalfId
	 * @param sectionId the sectionID
	 * 
	 * @return an ActionErrors or null is successful
	 */
	public ActionErrors addSlide(StoryboardObject storyboardObject, Integer parentSlideId, Integer slidePosition, Integer parentLevel, String slideTypeCode, String slideHeader, String slideFooter, String slideBodyText, Integer onBehalfId, Integer sectionId) {
		logger.debug("Entering addSlide()");
		SlideObject slideObject = new SlideObject();
		
		// Table of contents slides always get the resource header. Template slides get no header
		// or footer. Title pages are forced to the top level with parent 0.
		if("TABLECONTENTS".equals(slideTypeCode)) {    			
			slideHeader = UtilString.getResourceString("mi.text.tablecontents");  			
		} else if("TEMPLATE".equals(slideTypeCode)) {    			
			slideHeader = null;
			slideFooter = null;
		} else if("TITLEPAGE".equals(slideTypeCode)) {    			
			parentSlideId = 0;    			    			    			
		}
		// onBehalfId is passed for both of the last two SlideBean arguments.
		SlideBean slideBean = new SlideBean(storyboardObject.getStoryboardBean().getVersionId(), parentSlideId, slidePosition, parentLevel, slideTypeCode, slideHeader, slideFooter, onBehalfId, onBehalfId);		   	
		// New slides always start as DRAFT.
		slideBean.setStatusCode("DRAFT");    	
    	
    	slideObject.setSlideBean(slideBean);
    	
    	// Add the new slide to the storyboardObject
    	storyboardObject.addSlide(slideObject);	    	
		
		ActionErrors errors = null;
		DBAction db = null;
		Timestamp creationDate = i4DateTime.getCurrentTimestamp("GMT");
		try {
			db = new DBAction();			
			
			// saveSlides2 is given every slide of the storyboard, not only the new one.
			errors = saveSlides2(storyboardObject.getStoryboardBean().getVersionId(), db, storyboardObject.getSlides(), false, creationDate, false, onBehalfId, sectionId);

			if(errors != null) {return errors;}
			
			if(slideBodyText != null) {
			   // The subtitle is written on the same connection and committed together with the
			   // slide.
			   errors = saveSubtitle( db, slideObject, null, slideBodyText, null, sectionId, onBehalfId);
			   if(errors != null) {return errors;}
			}
			
			// add corresponding default slide property for new slide based on slideTypeCode
			if("IMAGE".equals(slideBean.getSlideTypeCode())) {
				// add slideproperty for background image
				errors = addSlideProperty(slideObject, "BACKGROUNDIMAGE", "0", db);
				if(errors != null) { return errors; }
			}
			
			db.commit();
		}
		catch(Exception ex) {
			logger.error("Error: " + ex);
			ex.printStackTrace();
			errors = new ActionErrors();				
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if(db != null) {
					db.disconnect();
				}
			}
			catch(Exception ex2) {
				logger.error(ex2);
			}
		}	
		logger.debug("addSlide() completed successfully");
		return errors;		
	}
	
	/**
	 * Add a subtitle to a slide
	 * 
	 * @param db
	 * @param slideObject
	 * @param slideNum
	 * @param subTitle
	 * @param subTitleText
	 * @param sectionId
	 * @param onBehalfId
	 * @return an ActionErrors or null is successful
	 */
	public ActionErrors saveSubtitle(DBAction db, SlideObject slideObject, Integer slideNum, String subTitle, TextEntityBean subTitleText, Integer sectionId, Integer onBehalfId) {		
		// SUBTITLE is the component type used when none is given.
		return saveSubtitle(db, slideObject, slideNum, subTitle, subTitleText, sectionId, onBehalfId, "SUBTITLE");		
	}

}
