package com.brinorix.mi.process;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.SlidePropertyManager;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.process.TextProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
* Object that process storyboards
*/
public class StoryboardProcess {
	
	private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());	
	private boolean changed = false;	
	
	/**
	 * Save the slides of a storyboard.
	 * 
	 * @param storyboardId
	 * @param transaction
	 * @param slideObjects
	 * @param isPublish
	 * @param ts
	 * @param isCopy
	 * @param ipId
	 * @param discussionId
	 * @return
	 * @throws Exception
	 */
	private ActionErrors saveSlides(Integer storyboardId, DBAction transaction, List<SlideObject> slideObjects, boolean isPublish, Timestamp ts, boolean isCopy, Integer ipId, Integer discussionId) throws Exception {
		// An error returns at once without a commit or rollback; the caller owns the transaction.
		logger.debug("Entering saveSlides()");
		
		SlideManager sm = new SlideManager();
		SlideBean sbBean = null;
		
		//Map to store the old IDs and the new ID if a copy is done. Needed to update text entities after if there is a publish
		Map<Integer,Integer> slideIdMap = new HashMap<Integer,Integer>();
		
		for(SlideObject so : slideObjects){
			sbBean = so.getSlideBean();
			
			//A copy of old slides needs to happen, change stat needs to be set <>0 cause copy is processed as new records.				
			if(isPublish || isCopy){
				// Unchanged slides (0) become updates so that publish and copy reach every slide,
				// while inserts (2) and deletes (3) keep their status.
				if(sbBean.getEBChangeStat() ==  0) {	
					sbBean.setEBChangeStat((byte)1);
				}
			}	
			
			//Insert of new slides
			if(2 == sbBean.getEBChangeStat()) {
				if(sbBean.getSlideId() == null){
					sbBean.setSlideId(SeqManager.getNextObjectiveId(transaction));		
				}
				
				if(sbBean.getSlideUUID() == null){
					sbBean.setSlideUUID(UUID.randomUUID().toString());
				}
				
				// TEMPLATE slides need a non-null parent slide ID because equals is called on it.
				// The root template (parent ZERO) is saved OPEN even when it is not being
				// published.
				if(!"DELETED".equals(sbBean.getStatusCode())){
					if (isPublish) {
						sbBean.setStatusCode("OPEN");
					} else if ("TEMPLATE".equals(sbBean.getSlideTypeCode()) && sbBean.getParentSlideId().equals(Const.ZERO)) {
						sbBean.setStatusCode("OPEN");
					} else {
						sbBean.setStatusCode("DRAFT");
					}
				}
				
				// Every saved slide is entered in slideIdMap, here mapped to itself, while the
				// copy branch maps the old ID to a newly drawn one. The publish step after the
				// loop uses this map to rewrite parent slide IDs and text entity source IDs.
				slideIdMap.put(sbBean.getSlideId(), sbBean.getSlideId());
				
				// assignStoryboard runs before the insert so that the stored row carries the
				// storyboard it sets, which is ZERO for the root template.
				assignStoryboard(so, storyboardId);
				sm.insertSlide(transaction, sbBean);
				sbBean.resetEBChangeStat();
			} else if(1 == sbBean.getEBChangeStat()) { //Updates to slides
				//Copy of data needs to happen, changed data needs to be saved under new ID
				if(isCopy) { 
					Integer newSlideId = SeqManager.getNextObjectiveId(transaction);
					slideIdMap.put(sbBean.getSlideId(), newSlideId);
					
					sbBean.setStatusCode("DRAFT");
					sbBean.setCreationDate(ts);
					sbBean.setEndDate(null);
					assignStoryboard(so, storyboardId);
					sm.insertSlide(transaction, sbBean);	
				} else if(isPublish) { //Publish, the slide is opened under its existing ID
					slideIdMap.put(sbBean.getSlideId(), sbBean.getSlideId());
					sbBean.setStatusCode("OPEN");
					sbBean.setCreationDate(ts);
					sbBean.setEndDate(null);
					assignStoryboard(so, storyboardId);
					sbBean.setIpLastModifier(ipId);
					sm.updateSlide(transaction, sbBean);
				} else { //No copying of data, changes are simply updates
					if (!"DELETED".equals(sbBean.getStatusCode())) {
						if("TEMPLATE".equals(sbBean.getSlideTypeCode()) && sbBean.getParentSlideId().equals(Const.ZERO)) {
							sbBean.setStatusCode("OPEN");
						} else {
							sbBean.setStatusCode("DRAFT");
						}						
					}
					
					assignStoryboard(so, storyboardId);
					sbBean.setIpLastModifier(ipId);
					if (1 != sm.updateSlide(transaction, sbBean)) {
						logger.error("Error updating slide");
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
						return ae;
					}			
				}
			}  else if(3 == sbBean.getEBChangeStat()) { //Handle deleted slides
				if (1 != sm.deleteSlide(transaction, sbBean, ipId)) {
					logger.error("Error deleting slide");
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
					return ae;
				}
			}
			
			// Components and properties are saved after their slide row, so new slides already
			// have their ID. Deleted slides skip assignStoryboard but still reach this point.
			if (so.getSlideComponents() != null && !so.getSlideComponents().isEmpty()) {
				ActionErrors ae = saveSlideComponents(transaction, storyboardId, so, ts, isPublish, isCopy);
				if (ae != null) {
					return ae;
				}
			}
		
			ActionErrors ae = saveSlideProperties(storyboardId, so.getSlideId(), so.getSlidePropertiesAsList(), ts, transaction, isPublish, isCopy, so.isTemplate());

			if (ae != null) {
				return ae;
			}			
		}
		
		//Update the text entities to the new slideIds and parent slide ids
		if(isPublish) {			
			for(SlideObject so : slideObjects){
				//Update the parent slide id on related slides that need to point at the new slides
				if("ASSOCIATEDCONTENT".equals(so.getSlideBean().getSlideTypeCode())){
					// A parent that was not saved in this call is absent from slideIdMap, so the
					// lookup gives null and null is written as the parent slide ID.
					Integer parentSlideId = slideIdMap.get(so.getSlideBean().getParentSlideId());
					so.getSlideBean().setParentSlideId(parentSlideId);
					if (1 != sm.updateSlide(transaction, so.getSlideBean())) {
						logger.error("Error updating slide");
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
						return ae;
					}						
				}
			}
			
			TextEntityManager tem = new TextEntityManager();
			Collection<Integer> oldSlideIds = new ArrayList<Integer>();
			oldSlideIds.addAll(slideIdMap.keySet());
			// Only DISCUSSION_SLIDE text entities of this discussion are moved from old to mapped
			// slide IDs.
			Collection<TextEntityBean> textEntities = tem.selectTextEntitiesBySourceIds(transaction, oldSlideIds, "DISCUSSION_SLIDE", discussionId);
			for(TextEntityBean teb : textEntities) {
				teb.setSourceId(slideIdMap.get(teb.getSourceId()));
				tem.updateTextEntity(transaction, teb);
			}
		}
		logger.debug("saveSlides() completed successfully");
		return null;
	}
	
	/**
	 * Change the storyboard a slide is related to. Need to handle slides and their slide components differently.
	 * 
	 * @param so
	 * @param storyboardId
	 */
	private void assignStoryboard(SlideObject so, Integer storyboardId) {
		if("TEMPLATE".equals(so.getSlideBean().getSlideTypeCode()) && so.getSlideBean().getParentSlideId().equals(Const.ZERO)) { //Root template slide, parent slide of all templates
			so.getSlideBean().setStoryboardId(Const.ZERO);
		} else if("TEMPLATE".equals(so.getSlideBean().getSlideTypeCode())) {  //Derivative template slide, its own content is cleared
			so.getSlideBean().setTitle(null);
			so.getSlideBean().setDescription(null);
			so.getSlideBean().setStoryboardId(storyboardId);
			// Clearing here runs before saveSlides checks the slide's components, so a derivative
			// template slide is stored without any components of its own.
			so.getSlideComponents().clear();
			so.getSlideProperties().clear();
		} else if("TITLEPAGE".equals(so.getSlideBean().getSlideTypeCode())) {
			so.getSlideBean().setSectionId(0);
			so.getSlideBean().setStoryboardId(storyboardId);				
		} else {
			so.getSlideBean().setStoryboardId(storyboardId);				
		}
	}
	
	/**
	 * Save the components of a slide.
	 * 
	 * @param transaction
	 * @param storyboardId
	 * @param slideObj
	 * @param timestamp
	 * @param setOpenStatus
	 * @param copy
	 * @return
	 * @throws Exception
	 */
	private ActionErrors saveSlideComponents(DBAction transaction, Integer storyboardId, SlideObject slideObj, Timestamp timestamp, boolean setOpenStatus, boolean copy) throws Exception {
		SlideComponentManager slideCompMgr = new SlideComponentManager();
		SlideComponentBean slideCompBean = null;
		String statusCode = null;
		
		List<SlideComponentObject> components = slideObj.getSlideComponentsAsList();
		TextProcess textProcess = new TextProcess();
		for (SlideComponentObject scoBean : components) {
			slideCompBean = scoBean.getSlideComponentBean();
			
			//Update the report component to point to the latest version.		
			if (3 != slideCompBean.getEBChangeStat()) {
				if (slideCompBean.getComponentId() != null && "REPORT".equals(slideCompBean.getComponentTypeCode())) {
					ReportHeaderBean reportHeader = MIReportProcess.loadActiveReportHeader(transaction, scoBean.getComponentId());
					if (reportHeader != null && !reportHeader.getReportId().equals(slideCompBean.getComponentId())) {
						slideCompBean.setComponentId(reportHeader.getReportId());
					}
				}
			}
			
			//A copy output on a slide/component was requested, need to update the change status.
			if (setOpenStatus || copy) {
				// As with slides, unchanged components become updates under publish or copy.
				if (slideCompBean.getEBChangeStat() == 0) {
					slideCompBean.setEBChangeStat((byte) 1);
				}
			}
			
			//A brand new slide component is added to the slide
			if (2 == slideCompBean.getEBChangeStat()) {
				slideCompBean.setCreationDate(timestamp);
				slideCompBean.setSlideId(slideObj.getSlideId());
				
				if (setOpenStatus) {
					slideCompBean.setStatusCode("OPEN");
				} else if ("TEMPLATE".equals(slideObj.getSlideBean().getSlideTypeCode()) && slideObj.getSlideBean().getParentSlideId().equals(Const.ZERO)) {
					slideCompBean.setStatusCode("OPEN");
				} else {
					slideCompBean.setStatusCode("DRAFT");
				}				
				slideCompMgr.insertSlideComponent(transaction, slideCompBean);
			} else if (1 == slideCompBean.getEBChangeStat()) {
				if (copy) {
					if(("TEXT".equals(scoBean.getComponentTypeCode()) || "VIDEO".equals(scoBean.getComponentTypeCode()) || "SUBTITLE".equals(scoBean.getComponentTypeCode()) || "QUOTEATTRIBUTE".equals(scoBean.getComponentTypeCode())) && !UtilInteger.isNullOrZero(scoBean.getComponentId())) {
						TextEntityBean teBean = (TextEntityBean)scoBean.getContent();
						if (teBean == null) {
							teBean = new TextEntityBean();
							TextProcess.loadText(teBean, scoBean.getComponentId(), transaction);
						}
						// Cloning gives the copied component its own text entity instead of
						// sharing the original's. When the content is not already in memory, it is
						// first loaded by component ID.
						textProcess.cloneText(teBean, transaction);
						slideCompBean.setComponentId(teBean.getTextId());
						
						scoBean.setContent(teBean);						
						// Format level IDs are pointed at the cloned text before
						// saveSlideProperties runs at the end of this iteration, so the saved
						// properties reference the new text.
						List<SlidePropertyBean> properties = scoBean.getComponentPropertiesAsList();
						for (SlidePropertyBean property : properties) {
							property.setFormatLevelId(teBean.getTextId());							
						}
					}					
					slideCompBean.setStatusCode("DRAFT");
					slideCompBean.setCreationDate(timestamp);
					slideCompBean.setEndDate(null);
					slideCompBean.setSlideId(slideObj.getSlideId());	
					slideCompMgr.insertSlideComponent(transaction, slideCompBean);
				} else if(setOpenStatus){
					slideCompBean.setStatusCode("OPEN");
					slideCompBean.setCreationDate(timestamp);
					slideCompBean.setEndDate(null);						
					slideCompMgr.updateSlideComponent(transaction, slideCompBean,"DRAFT");
				} else{
					// Root template components are saved OPEN and pass null instead of DRAFT as
					// the third argument to updateSlideComponent.
					statusCode = "DRAFT";
					if ("TEMPLATE".equals(slideObj.getSlideBean().getSlideTypeCode()) && slideObj.getSlideBean().getParentSlideId().equals(Const.ZERO)) {
						statusCode = null;
						slideCompBean.setStatusCode("OPEN");
					} else {
						slideCompBean.setStatusCode("DRAFT");
					}
					
					if (1 != slideCompMgr.updateSlideComponent(transaction, slideCompBean, statusCode)) {
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
						return ae;
					}
				}
			} else if (3 == slideCompBean.getEBChangeStat()) {
				if (1 != slideCompMgr.deleteSlideComponent(transaction, slideCompBean)) {
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
					return ae;
				}
			}
			
			ActionErrors ae =  saveSlideProperties(storyboardId, slideObj.getSlideId(), scoBean.getComponentPropertiesAsList(), timestamp, transaction, setOpenStatus, copy, slideObj.isTemplate());
			if (ae != null) {
				return ae;
			}
		}	
		return null;
	}	
	
	/**
	 * Update multiple properties of a slide.
	 * 
	 * @param storyboardId
	 * @param so
	 * @param props
	 * @return
	 */
	public ActionErrors updateSlideProperties(Integer storyboardId, SlideObject so, String props) {
		logger.debug("updateSlideProperties() entered");
		DBAction dba = null;
		SlidePropertyManager spm = new SlidePropertyManager();
		Timestamp ts = i4DateTime.getCurrentTimestamp("GMT");
		Integer slideId = so.getSlideId();
		// For a template slide, properties are saved under the parent slide's ID.
		if(so.isTemplate()){
			slideId = so.getParentSlideObject().getSlideId();
		}
		
		ActionErrors ae;
		try {
			dba = new DBAction();
			
			// props has the form "KEY=value|KEY=value". Groups without "=" are skipped, and
			// anything after a second "=" is dropped, so "A=1=2" sets A to 1. A value of DELETE
			// removes an existing property and never adds a new one.
			String[] propGroups = props.split("\\|");
			for (String propGroup : propGroups) {
				String[] propArray = propGroup.split("=");
				
				if (propArray.length >= 2) {
					String formatKey = propArray[0];
					String formatValue = propArray[1];
					 
					SlidePropertyBean spBean = so.getSlideProperty(formatKey);
					if (spBean != null) {
						if ("DELETE".equals(formatValue)) {
							spm.deleteSlideProperty(dba, spBean, null);
						} else {
							spBean.setFormatValue(formatValue);
							int recsUpdated = spm.updateSlideProperty(dba, spBean);
							// A failed single update is only logged; it neither stops the batch
							// nor produces an error.
							if (1 != recsUpdated) {
								logger.error(spBean.toString());
								logger.error("Error updating slide property - rows updated "+recsUpdated);								
							}						
						}
					} else if(!"DELETE".equals(formatValue)) {
						addSlideProperty(so, formatKey, formatValue, dba);
					}
				}
			}	
			
			ae = saveSlideProperties(storyboardId, slideId, so.getSlidePropertiesAsList(), ts, dba, false, false, so.isTemplate());
			// This commit runs even when saveSlideProperties returned errors, and those errors are
			// then returned. Any exception, including one from a null props, ends in
			// error.process.save.
			dba.commit();
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("updateSlideProperties() completed successfully");
		return ae;		
	}
	
	/**
	 * Change the position of multiple content objects in a slide.
	 * 
	 * @param so
	 * @param positions
	 * @return
	 */
	public ActionErrors changeSlideContentPositions(SlideObject so, String positions) {
		logger.debug("Entering changeSlideContentPositions()");
		DBAction dba = null;
		SlidePropertyManager spm = new SlidePropertyManager();
		
		try {
			dba = new DBAction();
			
			// positions is "OLD|NEW". With fewer than two groups the indexing throws, and the
			// method returns the save error.
			String[] propGroups = positions.split("\\|");
			String oldPosition = propGroups[0];
			String newPosition = propGroups[1];
			String rotateTo = null;
			boolean replace = false;
					
			// Opposite sides swap: with "LEFT|RIGHT", the component at LEFT moves to RIGHT and
			// every other positioned component goes to LEFT. Any other move sends the component at
			// the old position to the new one and the rest to the side opposite the new one. With
			// "LEFT|TOP", the LEFT component goes to TOP and the others go to BOTTOM.
			if(("LEFT".equals(newPosition) && "RIGHT".equals(oldPosition)) || ("RIGHT".equals(newPosition) && "LEFT".equals(oldPosition)) || ("TOP".equals(newPosition) && "BOTTOM".equals(oldPosition)) || ("BOTTOM".equals(newPosition) && "TOP".equals(oldPosition))) {
				replace = true;
			} else if("LEFT".equals(newPosition)) {
				rotateTo = "RIGHT";
			} else if("RIGHT".equals(newPosition)) {
				rotateTo = "LEFT";
			} else if("TOP".equals(newPosition)) {
				rotateTo = "BOTTOM";
			} else if("BOTTOM".equals(newPosition)) {
				rotateTo = "TOP";
			}
			
			List<SlideComponentObject> sObjs = so.getSlideComponentsAsList();
			for(SlideComponentObject sco : sObjs) {
				// Only IMAGE, VIDEO, REPORT and TEXT components have their CONTENTPOSITION
				// changed.
				if("IMAGE".equals(sco.getComponentTypeCode()) || "VIDEO".equals(sco.getComponentTypeCode()) || "REPORT".equals(sco.getComponentTypeCode()) || "TEXT".equals(sco.getComponentTypeCode())) {
					List<SlidePropertyBean> sps = sco.getComponentPropertiesAsList();
					for(SlidePropertyBean spb : sps) {
						if("CONTENTPOSITION".equals(spb.getFormatKey())) {
							if(replace) {
								if(oldPosition.equals(spb.getFormatValue())) {
									spb.setFormatValue(newPosition);
									spm.updateSlideProperty(dba, spb);
								} else {
									spb.setFormatValue(oldPosition);
									spm.updateSlideProperty(dba, spb);
								}
							} else {
								if(oldPosition.equals(spb.getFormatValue())) {
									spb.setFormatValue(newPosition);
									spm.updateSlideProperty(dba, spb);
								} else {
									spb.setFormatValue(rotateTo);
									spm.updateSlideProperty(dba, spb);
								}
								if("TEXT".equals(sco.getComponentTypeCode())) {
									// Removing each size property from the slide object as well as
									// the database stops later loop iterations from finding and
									// deleting it again.
									SlidePropertyBean textHeight = so.getSlideProperty("TEXTHEIGHT");
									if(textHeight != null) {
										spm.deleteSlideProperty(dba, textHeight, textHeight.getStatusCode());
										so.removeSlideProperty(textHeight);
									}
									
									SlidePropertyBean textWidth = so.getSlideProperty("TEXTWIDTH");
									if(textWidth != null) {
										so.removeSlideProperty(textWidth);	
										spm.deleteSlideProperty(dba, textWidth, textWidth.getStatusCode());
									} 
								} else {
									SlidePropertyBean nonTextHeight = so.getSlideProperty("NONTEXTHEIGHT");
									if(nonTextHeight != null) {
										spm.deleteSlideProperty(dba, nonTextHeight, nonTextHeight.getStatusCode());
										so.removeSlideProperty(nonTextHeight);
									}
									
									SlidePropertyBean nonTextWidth = so.getSlideProperty("NONTEXTWIDTH");
									if(nonTextWidth != null) {
										spm.deleteSlideProperty(dba, nonTextWidth, nonTextWidth.getStatusCode());
										so.removeSlideProperty(nonTextWidth);	
									} 
								}
							}
						}
					}
				}
			}
			
			dba.commit();
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("changeSlideContentPositions() completed successfully");
		return null;	
	}
	
	/**
	 * Delete a slide component from a slide.
	 * 
	 * @param so
	 * @param sco
	 * @return
	 */
	public ActionErrors deleteSlideComponent(SlideObject so, SlideComponentObject sco) {
		DBAction dba = null;
		SlidePropertyManager spm = new SlidePropertyManager();
		SlideComponentManager scm = new SlideComponentManager();
		
		try {
			dba = new DBAction();

			// The component row and all its property rows are deleted in one transaction and
			// committed together.
			scm.deleteSlideComponent(dba, sco.getSlideComponentBean());
			List<SlidePropertyBean> sps = sco.getComponentPropertiesAsList();
			
			for(SlidePropertyBean spb : sps) {
				spm.deleteSlideProperty(dba, spb, spb.getStatusCode());
			}
			
			so.getSlideComponents().remove(sco.getComponentTypeCode());
			dba.commit();
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Change the components of a slide, used to adjust the slide layout.
	 * 
	 * @param storyboardId
	 * @param so
	 * @param changedTo
	 * @return
	 */
	public ActionErrors changeSlideComponents(Integer storyboardId, SlideObject so, String changedTo) {
		ActionErrors ae = null;
		boolean hasTwo = false;
		SlideComponentObject imgComp = so.getSlidesContent();
		SlideComponentObject textComp = so.getSlideComponentObject("TEXT");
		
		if(textComp != null && imgComp != null) {
			hasTwo = true;
		}
		
		if("contentText".equals(changedTo)) {
			// With both text and content present, contentText leaves positions and sizes
			// unchanged.
			if(hasTwo) {
				return null;
			} else {			
				if(imgComp == null) {
					ae = addContentToSlide(so, 0, "IMAGE", "LEFT", "HALF");
					if(ae != null) {
						return ae;
					}
				} else {
					ae = updateSlideComponentProperty("CONTENTPOSITION", "LEFT", so, imgComp);
					if(ae != null) {
						return ae;
					}
					
					ae = updateSlideComponentProperty("CONTENTSIZE", "HALF", so, imgComp);
					if(ae != null) {
						return ae;
					}
				}
					
				if(textComp == null) {
					ae = addContentToSlide(so, 0, "TEXT", "RIGHT", "HALF");
					if(ae != null) {
						return ae;
					}
				} else { 
					ae = updateSlideComponentProperty("CONTENTPOSITION", "RIGHT", so, textComp);
					if(ae != null) {
						return ae;
					}
					
					ae = updateSlideComponentProperty("CONTENTSIZE", "HALF", so, textComp);
					if(ae != null) {
						return ae;
					}
				}	
			}
		} else if("textOnly".equals(changedTo)) {
			if(imgComp == null && textComp != null) {
				return null;
			} else {
				// Each step commits on its own, so a later failure does not undo a deletion
				// already made.
				if(imgComp != null) {
					ae = deleteSlideComponent(so, imgComp);
					if(ae != null) {
						return ae;
					}
				}
				
				if(textComp == null) {
					ae = addContentToSlide(so, 0, "TEXT", "LEFT", "FULL");
					if(ae != null) {
						return ae;
					}					
				} else { 
					ae = updateSlideComponentProperty("CONTENTPOSITION", "LEFT", so, textComp);
					if(ae != null) {
						return ae;
					}
					
					ae = updateSlideComponentProperty("CONTENTSIZE", "FULL", so, textComp);
					if(ae != null) {
						return ae;
					}
				}	
			}
		} else if("contentOnly".equals(changedTo)) {
			if(textComp == null && imgComp != null) {
				return null;
			} else {
				if(textComp != null) {
					ae = deleteSlideComponent(so, textComp);
					if(ae != null) {
						return ae;
					}
				}
				
				if(imgComp == null) {
					ae = addContentToSlide(so, 0, "IMAGE", "LEFT", "FULL");
					if(ae != null) {
						return ae;
					}					
				} else { 
					ae = updateSlideComponentProperty("CONTENTPOSITION", "LEFT", so, imgComp);
					if(ae != null) {
						return ae;
					}
					
					ae = updateSlideComponentProperty("CONTENTSIZE", "FULL", so, imgComp);
					if(ae != null) {
						return ae;
					}
				}				
			}			
		} 
		
		// An unrecognised changedTo changes nothing and returns null.
		return ae;
	}	
}
