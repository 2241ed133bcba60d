package com.brinorix.mi.process;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.SlidePropertyManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessages;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

// Handles saving, archiving and updating storyboards, their filter links and slides.
public class StoryboardProcess {
	private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
	
	  private boolean changed = false;

	  public StoryboardProcess() {

	  }

	  public StoryboardProcess(boolean changed) {

	    this.changed = changed;
	  }
	  
	  /**
		 * Function to determine if a Storyboard has been marked as 
		 * a favourite by a logged in person
		 * @param dbAction
		 * @param sBean
		 * @param sb
		 * @return
		 * @throws ActionErrorsException
		 */
		public static boolean isFavourite(DBAction dbAction, StoryboardBean sBean, SessionBean sb) 
			throws ActionErrorsException
		{
			PersonFavouriteManager pfManager;
			PersonFavouriteBean pfBean;
			boolean isFavourite;
			boolean unNestedTransaction = true;
			
		    if (null == sBean){
		      throw new IllegalArgumentException("sbean cannot be null.");
			}
			
			if (null == sb){
			  throw new IllegalArgumentException("sb cannot be null.");
			}
				
			try {
				
				if(dbAction == null) {
					dbAction = new DBAction();
					unNestedTransaction = false;
				}
				
		        pfManager = new PersonFavouriteManager();
				
				pfBean = new PersonFavouriteBean();
				pfBean.setIpPerson(sb.getPrsnBean().getIpPerson());
				pfBean.setContentTypeCode("STORYBOARD");
				pfBean.setContentId(sBean.getStoryboardId());
				pfBean.setFavouriteTypeCode("FAVOURITE");
				pfBean.setCreateByCode("WEB");
				
				try {
					isFavourite = (null != pfManager.selectPersonFavourite(dbAction, pfBean));
				} catch (Exception e) {
					ActionErrors ae = new ActionErrors();
				    ae.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"));
					throw new ActionErrorsException(e, ae);
				}	
				
		    } finally
		    {
		       try
		       {
		         // Only a connection opened here is closed. This method never commits, since it
		         // only reads.
		         if(unNestedTransaction == false && dbAction != null)
		         {
		           dbAction.disconnect();
		         }
		       } catch (Exception se)
		       {
		         logger.error(se, se);
		       }
		    } 	
		    
			return isFavourite;
		}
		
		/**
		 * Utility function to strip out any accidental unwanted tags for a given
		 * text string
		 * @param textToClean - String
		 * @return cleanedString - String
		 */
		public static String cleanSlideText(String textToClean){
		  if (textToClean == null) {
		    return null;
		  }
		  String cleanedString;

		  Whitelist whitelist = Whitelist.basic();
		  whitelist.addTags("h1", "h2", "h3", "div", "font");
		  whitelist.addAttributes("div", "style");
		  whitelist.addAttributes("font", "color");
		  whitelist.addAttributes("p", "style");
		  whitelist.addAttributes("p", "align");
		  
	      cleanedString = Jsoup.clean(textToClean, whitelist);   	
		  
	      return cleanedString;    
		}
		
		/**
		 * Function to save or publish a Storyboard, its associated property and slide details
		 * This also calls the functions to archive that Storyboard, its Slides etc. so that an
		 * audit trail is maintained
		 * @param ao - StoryboardObject
		 * @param doPublish - boolean
		 * @param createVersion - boolean
		 * @param dba - DBAction
		 * @param sb - SessionBean
		 * @return null|errors - ActionErrors
		 */
		public ActionErrors saveStoryboard(StoryboardObject ao, boolean doPublish, boolean createVersion,
										   DBAction dba, SessionBean sb){
			logger.debug("Entering saveStoryboard()");

			StoryboardManager sbm = new StoryboardManager();
			String eventCode = null;
			// Early returns below skip the commit at the end of the try. The finally block still
			// disconnects.
			boolean unNestedTransaction = true;			
			Timestamp ts = i4DateTime.getCurrentTimestamp("GMT");
			ActionErrors ae;

			try {
			  Integer ipPerson = sb.getPrsnBean().getIpPerson();
			  Integer ipOrg = sb.getOrgBean().getIpOrg();
			  Integer ipOrgSearch = sb.getPersonSearchIpOrg();				

			  if(dba == null) {
				  dba = new DBAction();
				  unNestedTransaction = false;
			  }
				
			  StoryboardBean sBean = ao.getStoryboardBean();
			  sBean.setIpLastModifier(ipPerson);
			  sBean.setLastModifiedTimestamp(ts);
				
			  /*
			   * Copy any existing records into the archive tables if publishing
			   */
			  if(doPublish) {
				  ae = deleteArchives(dba, ao);  
				  if(ae != null){
					  return ae;
				  }
				  ae = archiveStoryboard(dba, sBean.getStoryboardId(), ipPerson, ipOrgSearch);
				  if(ae != null){
					  return ae;
				  }
			  }

			  // change status: 2 = insert, 1 = update, 3 = delete
			  if(2 == sBean.getEBChangeStat()) {
				// The storyboard id and the version id both come from the same sequence. A version
				// id of 0 counts as unset, just like null.
				if(null == sBean.getStoryboardId()){
					sBean.setStoryboardId(SeqManager.getNextObjectiveId(dba));
				}
				if(sBean.getStoryboardUUID() == null){
				  sBean.setStoryboardUUID(UUID.randomUUID().toString());
				}
				
				sBean.setIpAuthor(ipPerson);
				if(sBean.getVersionId() == null 
					|| sBean.getVersionId().equals(0)){
					sBean.setVersionId(SeqManager.getNextObjectiveId(dba));
				}
				sBean.setCreationDate(ts);
				
				if(doPublish) {
					sBean.setStatusCode("OPEN");
					
					// A null publish timestamp marks the first publish and raises
					// STORYBOARDPUBLISH. Republishing keeps the old timestamp and raises
					// STORYBOARDACTIVATE.
					if(sBean.getPublishTimestamp() == null) {
						sBean.setPublishTimestamp(new Timestamp(System.currentTimeMillis()));
						eventCode = "STORYBOARDPUBLISH";
					} else {
						eventCode = "STORYBOARDACTIVATE";
					}
				} else {
					sBean.setStatusCode("DRAFT");
				}
				
				sbm.insertStoryboard(dba, sBean);
				sBean.resetEBChangeStat();
				 
			  } else if (1 == sBean.getEBChangeStat()) {
				 // A new version gets a fresh version id and is inserted as a DRAFT row. The
				 // existing row is left untouched, and no event is raised.
				 if(createVersion) {
					sBean.setVersionId(SeqManager.getNextObjectiveId(dba));
					sBean.setStatusCode("DRAFT");
					sBean.setLastModifiedTimestamp(ts);
					sBean.setEndDate(null);
					sbm.insertStoryboard(dba, sBean);					
				 } else if(doPublish){
					sBean.setStatusCode("OPEN");
					sBean.setLastModifiedTimestamp(ts);
					sBean.setEndDate(null);
					if(sBean.getPublishTimestamp() == null) {
						sBean.setPublishTimestamp(new Timestamp(System.currentTimeMillis()));
						eventCode = "STORYBOARDPUBLISH";
					} else {
						eventCode = "STORYBOARDACTIVATE";
					}				
					
					sbm.updateStoryboard(dba, sBean);
				 } else {
						sBean.setStatusCode("DRAFT");					
						// A draft update must touch exactly one row. Any other count returns a
						// save error.
						if(1 != sbm.updateStoryboard(dba, sBean)){
							logger.error("Error updating storyboard");
							ActionErrors errors = new ActionErrors();
							errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
							return errors;
						}	
				 }
			  } else if (3 == sBean.getEBChangeStat()){
				  sBean.setStatusCode("DELETE");
				  if(1 != sbm.deleteStoryboard(dba, sBean)){
					  logger.error("Error deleting storyboard");
					  ActionErrors errors = new ActionErrors();
					  errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
					  return errors;
				  }
			  }
			  
			  // Slides, properties and filter links are keyed by sBean's version id. That is why
			  // they are saved after the insert or update, since the createVersion branch may have
			  // just replaced that id.
			  ae = saveSlides2(sBean.getVersionId(), dba, ao.getSlides(), doPublish, ts, createVersion, ipPerson, ipOrgSearch);
			  if(ae != null){
				return ae;
			  }	
			  
			    
			  ae = saveSlideProperties(sBean.getVersionId(), Const.ZERO, ao.getSectionPropertiesAsList(), ts, dba, doPublish, createVersion, false);
			  if(ae != null){
			  	return ae;
			  }
			  

			  ae = savePrivateAccessList(null, ao.getPrivateAccessList(), ao);
			  if(ae != null){
			  	return ae;
			  }			  
			  
			  // Any status other than DRAFT, including DELETE, stores the filter links as OPEN.
			  ae = saveFilterLinks(ao, dba, "DRAFT".equals(sBean.getStatusCode()));
			  if(ae != null){
			  	return ae;
			  }		

			  // An event is written only on publish. Drafts, new versions and deletes record none.
			  if(eventCode != null) {
					List<KeyValuePair> additionalInformation = new ArrayList<KeyValuePair>();
					additionalInformation.add(new KeyValuePair("title",sBean.getTitle()));

					EventManager.createEvent(dba,
							"STORYBOARD", 
							eventCode, 
							additionalInformation, 
							ipPerson, 
							sBean.getStoryboardId(), 
							ipOrg, 
							sb.getRemoteHost(), 
							sBean.getStoryboardId());					
			    }	
			    
				if(unNestedTransaction == false){
					dba.commit();
				}
					
			} catch (Exception e) {
	    	    logger.error("Error: " + e, e);					
				ActionErrors errors = new ActionErrors();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
				return errors;
		    } finally
		    {
		       try
		       {
		         if(unNestedTransaction == false)
		         {
		        	 if(dba != null) { dba.disconnect(); }
		         }
		       } catch (Exception se)
		       {
		         logger.error(se, se);
		       }			
			}
			
			logger.debug("saveStoryboard() completed successfully");
			return null;
		}
		
		/**
		 * Function to delete any archived data before a storyboard publish is attempted
		 * @param dba - DBAction
		 * @param ao - StoryboardObject
		 * @return null or ActionErrors
		 */
		public ActionErrors deleteArchives(DBAction dba, StoryboardObject ao) {
			// Deletes the archive rows for the version id being saved, plus archived components
			// for every slide in ao. Returns null when all deletes succeed.
			boolean unNestedTransaction = true;			
			StoryboardManager sbm = new StoryboardManager();
			SlideManager sm = new SlideManager();
			SlidePropertyManager spm = new SlidePropertyManager();
			SlideComponentManager scm = new SlideComponentManager();
			ActionErrors errors = null;			
			
			try {				
				if(dba == null) {
					dba = new DBAction();
					unNestedTransaction = false;
				}
			
				sbm.deleteArchiveStoryboards(dba, ao.getStoryboardBean().getVersionId());
				sm.deleteArchiveSlides(dba, ao.getStoryboardBean().getVersionId());
				spm.deleteArchiveSlideProperties(dba, ao.getStoryboardBean().getVersionId());

				// Archived components are keyed by slide id rather than version id, so each slide
				// is cleared separately.
				for(SlideObject so : ao.getSlides()) {
					scm.deleteArchiveSlideComponents(dba, so.getSlideId());
				}
			} catch (Exception e) {
	    	    logger.error("Error: " + e, e);					
				errors = new ActionErrors();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
				return errors;
		    } finally
		    {
		       try
		       {
		         if(unNestedTransaction == false)
		         {
		        	 if(dba != null) { dba.disconnect(); }
		         }
		       } catch (Exception se)
		       {
		         logger.error(se, se);
		       }			
			}
			
			
			return errors;
		}
		
		/**
		 * Function to archive a Storyboard, its SlideComponents, SlideProperties and Slides that are
		 * to be publshed
		 * @param dba - DBAction
		 * @param storyboardId - Integer
		 * @param ipPerson - Integer
		 * @param ipOrgSearch - Integer
		 * @return null|errors - ActionErrors
		 */
		public ActionErrors archiveStoryboard(DBAction dba, Integer storyboardId, Integer ipPerson, Integer ipOrgSearch) {
			logger.debug("Entering archiveStoryboard()");
			boolean unNestedTransaction = true;			
			Timestamp now = i4DateTime.getCurrentTimestamp("GMT");
			ActionErrors errors = null;	
			
			StoryboardManager sbm = new StoryboardManager();
			SlideManager sm = new SlideManager();
			SlidePropertyManager spm = new SlidePropertyManager();
			SlideComponentManager scm = new SlideComponentManager();
			try {
				if(dba == null) {
					dba = new DBAction();
					unNestedTransaction = false;
				}

				// Only the latest OPEN version of the storyboard within ipOrgSearch is archived.
				// If none exists, as on a first publish, there is nothing to copy and the result
				// is success.
				StoryboardBean sBean = sbm.selectStoryboardLatestInternal(dba, storyboardId, ipOrgSearch, "OPEN");
				if(sBean==null){
					return null;
				}
				
				// A row count other than 1 is only logged. Archiving of slides, properties and
				// components still goes ahead.
				if(1 != sbm.archiveStoryboard(dba, sBean.getVersionId(), now, ipPerson, ipOrgSearch)){
					logger.error(sBean.toString());
					logger.error("Error archiving storyboard");
				}
				
				sm.archiveSlideBeans(dba, sBean.getVersionId(), now);
				spm.archiveSlideProperty(dba, sBean.getVersionId(), now, ipPerson);
				// Components are found through the slides of the archived version, so this call
				// runs after the slide archive step.
				scm.archiveSlideComponents(dba, now, ipPerson, sm.selectSlides(dba, sBean.getVersionId()));
				
				if(unNestedTransaction == false){
					dba.commit();
				}								
			} catch (Exception e) {
	    	    logger.error("Error: " + e, e);					
				errors = new ActionErrors();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
				return errors;
		    } finally
		    {
		       try
		       {
		         if(unNestedTransaction == false)
		         {
		        	 if(dba != null) { dba.disconnect(); }
		         }
		       } catch (Exception se)
		       {
		         logger.error(se, se);
		       }			
			}		
			
			logger.debug("archiveStoryboard() completed successfully");
			return errors;
		}
		
		/**
		 * Function to save all filter links inserted into the storyboard when editing 
		 * @param ao - StoryboardObject
		 * @param dba - DBAction
		 * @param isDraft - boolean
		 * @return null or ActionErrors
		 */
		public ActionErrors saveFilterLinks(StoryboardObject ao, DBAction dba, boolean isDraft) {
			logger.debug("Entering saveFilterLinks()");
			SlidePropertyManager spm = new SlidePropertyManager();

			boolean unNestedTransaction = true;
			ActionErrors errors = null;
			
			try {				
				if(dba == null) {
					dba = new DBAction();
					unNestedTransaction = false;
				}
				// Every existing link is removed first, so a parent left out of the map loses its
				// links.
				spm.deleteFilterLinkPropertiesForStoryboard(dba, ao.getStoryboardBean().getVersionId());
				for(Integer templateFilterCompId : ao.getParentToChildFilterLink().keySet()) {
					SlidePropertyBean spb;
					// The map value must be an ArrayList. Any other list type throws here, and the
					// call ends in the generic save error.
					ArrayList<Integer> childFilterCompIds = (ArrayList<Integer>) ao.getParentToChildFilterLink().get(templateFilterCompId);
					if(childFilterCompIds != null) {
						if(childFilterCompIds.size() > 0) {
							for(Integer childFilterCompId : childFilterCompIds) {
								spb = new SlidePropertyBean(
									ao.getStoryboardBean().getVersionId(), 
									Integer.valueOf(0),
									"LINKEDFILTER",
									templateFilterCompId,
									"",
									childFilterCompId.toString());
								if(isDraft) {
									spb.setStatusCode("DRAFT");
								} else {
									spb.setStatusCode("OPEN");
								}
								spm.insertSlideProperty(dba, spb);
							}
						} else {
							spb = new SlidePropertyBean(
									ao.getStoryboardBean().getVersionId(), 
									Integer.valueOf(0),
									"LINKEDFILTER",
									templateFilterCompId,
									"",
									"-1");
							if(isDraft) {
								spb.setStatusCode("DRAFT");
							} else {
								spb.setStatusCode("OPEN");
							}							
							spm.insertSlideProperty(dba, spb);
						}
					}
				}
				
				if(unNestedTransaction == false){
					dba.commit();
				}
				
			} catch (Exception e) {
	    	    logger.error("Error: " + e, e);					
				errors = new ActionErrors();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
				return errors;
		    } finally
		    {
		       try
		       {
		         if(unNestedTransaction == false)
		         {
		        	 if(dba != null) { dba.disconnect(); }
		         }
		       } catch (Exception se)
		       {
		         logger.error(se, se);
		       }			
			}
			logger.debug("saveFilterLinks() completed successfully");
			return errors;
		}		
		
		
		/**
	     * Function to update a story board meta-data
	     * @param sessionBean - SessionBean
	     * @param sBean  - StoryboardBean
	     * @param tagsToUpdate - Map
	     * @param isPublic  - boolean
	     * @return errors - ActionErrors
	     */
	    public static ActionErrors updateStoryboardMetadata(SessionBean sessionBean, StoryboardBean sBean, Map<String, RefCodeUtilBean> tagsToUpdate,  boolean isPublic){
	      
	      DBAction dba = null;
	      ActionErrors errors = null;
	      logger.debug("Entering updateStoryboardMetadata()");
		      
	      try {
	        dba = new DBAction();
	        StoryboardManager sbm = new StoryboardManager();
	        if(sBean.getEBChangeStat() == 1) {
	          sBean.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
		      sBean.setLastModifiedTimestamp(new Timestamp(System.currentTimeMillis()));		     
	          sbm.updateStoryboard(dba, sBean);
	          sBean.resetEBChangeStat();	          
	        }

	        if(isPublic) {
	          List<String> personSearchTags = new ArrayList<String>();
	          List<String> orgTags = new ArrayList<String>();
	          if(tagsToUpdate == null) {tagsToUpdate = new HashMap<String, RefCodeUtilBean>();}
	          for(RefCodeUtilBean rcuBean : tagsToUpdate.values()) {
	            // value5 must hold a numeric org id. Otherwise the parse throws and the call
	            // returns the generic save error.
	            Integer ipOrg = Integer.valueOf(rcuBean.getValue5());
	            // Each tag goes to the person-search org or the session org. Tags for any other
	            // org are dropped.
	            if( (ipOrg).equals(sessionBean.getPersonSearchIpOrg())) {
	              personSearchTags.add(rcuBean.getValue2());
	            } else if((ipOrg).equals(sessionBean.getOrgBean().getIpOrg())) {
	              orgTags.add(rcuBean.getValue2());
	            }
	          }

	          errors = ContentTagProcess.updateTags(dba, sessionBean.getPersonSearchIpOrg(), "STORYBOARD", sBean.getStoryboardId(),
	              personSearchTags.toArray(new String[0]));

	          // Returning here skips the commit, and the storyboard update above is not committed
	          // by this method.
	          if(errors!= null) {
	            return errors;
	          } else if (!sessionBean.getPersonSearchIpOrg().equals(sessionBean.getOrgBean().getIpOrg())) {
	            errors = ContentTagProcess.updateTags(dba, sessionBean.getOrgBean().getIpOrg(), "STORYBOARD", sBean.getStoryboardId(),
	                orgTags.toArray(new String[0]));
	            if(errors!= null) {
	              return errors;
	            }
	          }
	        }
	        
	        dba.commit();
	      } catch (Exception e) {
	  	    logger.error("Error: " + e, e);	  	    
	        errors = new ActionErrors();
	        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
	        return errors;
	      } finally {
	        try {
	          if(dba != null) {
	            dba.disconnect();
	          }
	        } catch(Exception e) {
	          logger.error(e);
	        }
	      }
	      logger.debug("updateStoryboardMetadata() completed successfully");
	      return null;
	    }	
			
		/**
		 * Function to update a single slide. This is only done when user
		 * is using the inline WYSIWYG editing to update text on a slide
		 * @param sb - SlideObject
		 * @param ipPerson - Integer
		 * @param searchCode - Integer
		 * @param componentCode - String, the new slide title
		 * @param content - String, the new subtitle text
		 * @return ActionErrors errors - Error message(s) if any
		 */    
		public ActionErrors updateSlide(SlideObject sb, Integer ipPerson, Integer searchCode, String componentCode, String content) {
			logger.debug("Entering updateSlide()");

			DBAction dba = null;
			ActionErrors errors = null;
			Timestamp now = i4DateTime.getCurrentTimestamp("GMT");
			
			// Edits to a template slide are applied to its parent slide instead.
			if(sb.isTemplate()) {
				sb = sb.getParentSlideObject();
			}

			try {
				dba = new DBAction();
				
				SlideComponentObject sco = sb.getSlideComponentObject("SUBTITLE");
				// The subtitle is saved only when the slide has a SUBTITLE component and new
				// content is given. The title is set in every case, even when componentCode is
				// null.
				if(sco != null && content != null) {
					TextEntityBean teb = new TextEntityBean();
					errors = saveSubtitle(dba, sb, sco.getComponentId(), content, teb, searchCode, ipPerson);
					if(errors != null) {
						return errors;
					}	
					
					// teb is read back after saveSubtitle, so the component points at the saved
					// text id and holds its content.
					sco.getSlideComponentBean().setComponentId(teb.getTextId());
					sco.setContent(teb);
					sco.setContentHtml(teb.getText());
				}
				sb.getSlideBean().setTitle(componentCode);

				List<SlideObject> slides = new ArrayList<SlideObject>();
				slides.add(sb);

				// The slide is saved as an unpublished, same-version change within this method's
				// own transaction.
				errors = saveSlides2(sb.getStoryboardId(), dba, slides, false, now, false, ipPerson, searchCode);
				if(errors != null){
					return errors;
				}

				dba.commit();
			}catch(Exception e){
				logger.error("Error: " + e);
				e.printStackTrace();				
				errors = new ActionErrors();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
				return errors;				
			} finally {
				try {
					if(dba != null){dba.disconnect();}
				}catch(Exception se){
					logger.error(se);
				}
			}
			logger.debug("updateSlide() completed successfully");
			return errors;
		}
}
