/*
 * Persists storyboards and renders them for display: versions, slides, slide components, slide and
 * section properties, filter links, private access lists and favourites, plus the HTML, CSS and
 * URLs built from them. Saving is driven by each bean's change status (2 insert, 1 update, 3
 * delete). saveStoryboard fans out through saveSlides2, saveSlideComponents and
 * saveSlideProperties, with publish and copy flags deciding OPEN versus DRAFT status and update
 * versus re-insert. Loading picks the OPEN or DRAFT version by the user's access, then fills
 * slides lazily through loadSlideContent, whose loaded flag later save, copy and render paths
 * check. Most database methods take an optional DBAction; when it is null they open, commit and
 * disconnect their own, otherwise the caller owns the commit.
 */
package com.brinorix.mi.process;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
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
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.process.TextProcess;
import com.brinorix.util.UtilInteger;
import java.util.Collection;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.UtilString;
import java.util.Iterator;
import com.brinorix.mi.servlet.MIStartup;
import com.brinorix.report.ReportContext;
import com.brinorix.util.FileUtil;
import java.io.IOException;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.ReportThumbnailId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.servlet.SysSessionListener;
import java.util.Collections;
import java.util.Comparator;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.manager.StoryboardThemeManager;
import com.brinorix.mi.manager.StoryboardThemePropertyManager;
import com.brinorix.util.OrgCache;
import com.brinorix.util.ThemeUtil;
import com.brinorix.content.data.ContentTagBean;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.models.PdfLayoutModelStoryboardImpl;
import com.brinorix.mi.models.filter.FilterOutputModelImpl;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.report.render.PdfStoryboardRenderer;
import org.json.JSONObject;


// Handles saving, archiving and updating storyboards, their filter links and slides.
public class StoryboardProcess {
	private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
	
	  /**
	   * Rendering switch read by loadContentHtml and renderReportComponent: when true, text CSS is
	   * produced without the surrounding style tags and report markup is returned without the
	   * wrapper divs. prepareSlideHtml, used for PDF export, creates an instance with this set to
	   * true.
	   */
	  private boolean changed = false;

	  public StoryboardProcess() {

	  }

	  /**
	   * Lets a caller choose the raw, unwrapped rendering mode described on the field; the
	   * no-argument constructor leaves it false.
	   */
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
			// True means the caller supplied the connection and owns it. It becomes false when
			// this method opens its own, so the finally block knows to disconnect it. Only a
			// select runs here, so nothing is ever committed.
			boolean unNestedTransaction = true;
			
		    // Both beans are checked before any connection is opened, so bad input fails fast with
		    // IllegalArgumentException and no database work is done.
		    if (null == sBean){
		      throw new IllegalArgumentException("sbean cannot be null.");
			}
			
			if (null == sb){
			  throw new IllegalArgumentException("sb cannot be null.");
			}
				
			try {
				
				// A null dbAction makes the method open a private connection, which is closed in
				// the finally block below.
				if(dbAction == null) {
					dbAction = new DBAction();
					unNestedTransaction = false;
				}
				
		        pfManager = new PersonFavouriteManager();
				
				// The lookup key is person, content type STORYBOARD, storyboard id, favourite type
				// FAVOURITE and create-by WEB. loadStoryboardInternal and
				// toggleStoryboardFavourite build the same key to find, insert or delete the row,
				// so all three must change together.
				pfBean = new PersonFavouriteBean();
				pfBean.setIpPerson(sb.getPrsnBean().getIpPerson());
				pfBean.setContentTypeCode("STORYBOARD");
				pfBean.setContentId(sBean.getStoryboardId());
				pfBean.setFavouriteTypeCode("FAVOURITE");
				pfBean.setCreateByCode("WEB");
				
				try {
					// A non-null row means the storyboard is a favourite. Any failure in the
					// lookup is wrapped in an ActionErrorsException carrying the global
					// error.process message, so callers get one exception type.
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
		         // Only a connection opened here is disconnected. A failure while disconnecting is
		         // logged and not rethrown, so it cannot hide the result or the original
		         // exception.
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
		  // Null passes straight through, so callers can clean optional text without checking it
		  // first.
		  if (textToClean == null) {
		    return null;
		  }
		  String cleanedString;

		  // Starts from Jsoup's basic whitelist and adds h1 to h3, div and font, plus style on div
		  // and p, color on font and align on p. Anything else is stripped by Jsoup.clean. For
		  // example, a span with an onclick attribute keeps the span and its text but loses the
		  // attribute, and a p with align="center" is kept whole.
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
			// The steps below run in a fixed order: archive (on publish), storyboard row, slides
			// with their components and properties, section properties, private access list,
			// filter links, event, commit. An error at any step returns at once, and the commit is
			// skipped.
			logger.debug("Entering saveStoryboard()");

			StoryboardManager sbm = new StoryboardManager();
			String eventCode = null;
			// True means the caller passed a transaction and will commit it. It is set false when
			// this method opens its own, so that only then does it commit and disconnect.
			boolean unNestedTransaction = true;			
			// One GMT timestamp is taken up front and reused for the modified time, creation dates
			// and every slide, component and property row, so all rows written by one save carry
			// the same instant.
			Timestamp ts = i4DateTime.getCurrentTimestamp("GMT");
			ActionErrors ae;

			try {
			  // The person becomes modifier and author. The session org goes on the event. The
			  // person-search org scopes the lookup of the OPEN version that gets archived.
			  Integer ipPerson = sb.getPrsnBean().getIpPerson();
			  Integer ipOrg = sb.getOrgBean().getIpOrg();
			  Integer ipOrgSearch = sb.getPersonSearchIpOrg();				

			  // Every step below shares this one connection, so a single commit at the end covers
			  // the whole save.
			  if(dba == null) {
				  dba = new DBAction();
				  unNestedTransaction = false;
			  }
				
			  // The bean is stamped as modified by the current person before its change status is
			  // examined, so updates, inserts and deletes all record who made them.
			  StoryboardBean sBean = ao.getStoryboardBean();
			  sBean.setIpLastModifier(ipPerson);
			  sBean.setLastModifiedTimestamp(ts);
				
			  /*
			   * Copy any existing records into the archive tables if publishing
			   */
			  if(doPublish) {
				  // Before publishing, archive rows already stored for this version id are
				  // removed, and the currently OPEN version is copied into the archive tables.
				  // Both share this transaction, and either one's errors stop the save before
				  // anything new is written.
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
				// A storyboard id already on the bean is kept, so a copy can reuse it. Otherwise
				// one is drawn from the sequence. A missing UUID gets a random one.
				if(null == sBean.getStoryboardId()){
					sBean.setStoryboardId(SeqManager.getNextObjectiveId(dba));
				}
				if(sBean.getStoryboardUUID() == null){
				  sBean.setStoryboardUUID(UUID.randomUUID().toString());
				}
				
				sBean.setIpAuthor(ipPerson);
				// A null or zero version id gets a fresh sequence value. This version id, not the
				// storyboard id, is what saveSlides2, saveSlideProperties and saveFilterLinks
				// receive as the key that ties rows to this version.
				if(sBean.getVersionId() == null 
					|| sBean.getVersionId().equals(0)){
					sBean.setVersionId(SeqManager.getNextObjectiveId(dba));
				}
				sBean.setCreationDate(ts);
				
				// A new storyboard saved with publish becomes OPEN. The event is STORYBOARDPUBLISH
				// the first time a publish timestamp is set, and STORYBOARDACTIVATE when one
				// already exists. Without publish it becomes DRAFT and no event is raised.
				if(doPublish) {
					sBean.setStatusCode("OPEN");
					
					if(sBean.getPublishTimestamp() == null) {
						sBean.setPublishTimestamp(new Timestamp(System.currentTimeMillis()));
						eventCode = "STORYBOARDPUBLISH";
					} else {
						eventCode = "STORYBOARDACTIVATE";
					}
				} else {
					sBean.setStatusCode("DRAFT");
				}
				
				// After the insert the change status is reset, so a repeat save of the same object
				// updates the row instead of inserting it again.
				sbm.insertStoryboard(dba, sBean);
				sBean.resetEBChangeStat();
				 
			  } else if (1 == sBean.getEBChangeStat()) {
				 // createVersion writes a new row under a fresh version id as DRAFT with no end
				 // date. The row for the previous version stays, which is how a DRAFT is started
				 // beside an OPEN version.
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
			  
			  // Slides are saved against the version id. doPublish drives the OPEN status, and
			  // createVersion makes saveSlides2 re-insert the slides and their content as new rows
			  // for the new version.
			  ae = saveSlides2(sBean.getVersionId(), dba, ao.getSlides(), doPublish, ts, createVersion, ipPerson, ipOrgSearch);
			  if(ae != null){
				return ae;
			  }	
			  
			    
			  // Section properties have slide id zero, which marks them as storyboard-level rather
			  // than tied to one slide. They are saved with the same publish and copy flags.
			  ae = saveSlideProperties(sBean.getVersionId(), Const.ZERO, ao.getSectionPropertiesAsList(), ts, dba, doPublish, createVersion, false);
			  if(ae != null){
			  	return ae;
			  }
			  

			  // Passing null as the added-persons list skips the subscription clean-up in
			  // savePrivateAccessList and just rewrites the access-level rows from the object's
			  // list. That method uses its own connection.
			  ae = savePrivateAccessList(null, ao.getPrivateAccessList(), ao);
			  if(ae != null){
			  	return ae;
			  }			  
			  
			  // Filter link rows follow the storyboard's final status, DRAFT or OPEN, set earlier
			  // in this method.
			  ae = saveFilterLinks(ao, dba, "DRAFT".equals(sBean.getStatusCode()));
			  if(ae != null){
			  	return ae;
			  }		

			  // An event is only written on publish or activate. The storyboard title goes along
			  // as extra data, and the storyboard id fills both the item and the reference slots.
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
			    
				// A caller-supplied transaction is left uncommitted, so a wider operation such as
				// copyStoryboard can commit or abandon everything at once.
				if(unNestedTransaction == false){
					dba.commit();
				}
					
			} catch (Exception e) {
	    	    // Any exception is logged with its stack and turned into the generic
	    	    // error.process.save message. The finally block still disconnects a connection
	    	    // opened here.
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
			// Same ownership rule as the other methods: only a connection opened here is
			// disconnected, and nothing is committed, so the caller's transaction decides.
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
			
				// Archive rows are removed per version id for storyboards, slides and slide
				// properties. Slide components are removed per slide id, using the slides held in
				// the object, so slides not loaded into it are not covered.
				sbm.deleteArchiveStoryboards(dba, ao.getStoryboardBean().getVersionId());
				sm.deleteArchiveSlides(dba, ao.getStoryboardBean().getVersionId());
				spm.deleteArchiveSlideProperties(dba, ao.getStoryboardBean().getVersionId());

				for(SlideObject so : ao.getSlides()) {
					scm.deleteArchiveSlideComponents(dba, so.getSlideId());
				}
			} catch (Exception e) {
	    	    logger.error("Error: " + e, e);					
				// On failure the errors are returned from the catch block. On success errors is
				// still null, which callers read as success.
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
			// A single GMT instant is used as the archive time for the storyboard, slides,
			// properties and components.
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

				// Only the latest OPEN version is archived. A storyboard never published has none,
				// and that counts as success with nothing to do.
				StoryboardBean sBean = sbm.selectStoryboardLatestInternal(dba, storyboardId, ipOrgSearch, "OPEN");
				if(sBean==null){
					return null;
				}
				
				// An archive count other than one is only logged, not returned, so the slide,
				// property and component archiving below still runs.
				if(1 != sbm.archiveStoryboard(dba, sBean.getVersionId(), now, ipPerson, ipOrgSearch)){
					logger.error(sBean.toString());
					logger.error("Error archiving storyboard");
				}
				
				// Slides and slide properties are archived per version id. Components are archived
				// for the slides selected for that version, so the archived components match the
				// archived slides.
				sm.archiveSlideBeans(dba, sBean.getVersionId(), now);
				spm.archiveSlideProperty(dba, sBean.getVersionId(), now, ipPerson);
				scm.archiveSlideComponents(dba, now, ipPerson, sm.selectSlides(dba, sBean.getVersionId()));
				
				// Commits only when this method opened the connection. Called from saveStoryboard,
				// the caller's transaction is used and left open.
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
				// Every link row for the version is deleted first, then the object's
				// parent-to-child map is written back in full, so a removed link disappears on the
				// next save.
				spm.deleteFilterLinkPropertiesForStoryboard(dba, ao.getStoryboardBean().getVersionId());
				// One LINKEDFILTER row is written per child, with format level id set to the
				// parent filter component id and format value set to the child id. An empty child
				// list writes one row with value "-1", and a null list writes nothing. Example:
				// {10:[21,22], 11:[]} gives rows (10,"21"), (10,"22") and (11,"-1");
				// buildFilterLinks later reads these back, including -1 as a child.
				for(Integer templateFilterCompId : ao.getParentToChildFilterLink().keySet()) {
					SlidePropertyBean spb;
					ArrayList<Integer> childFilterCompIds = ao.getParentToChildFilterLink().get(templateFilterCompId);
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
								// Link rows take the storyboard's status so that DRAFT and OPEN
								// versions each read their own links.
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
	        // This method always opens and commits its own connection, so it cannot join a wider
	        // transaction.
	        dba = new DBAction();
	        StoryboardManager sbm = new StoryboardManager();
	        // The storyboard row is written only when the bean is marked as an update. Its
	        // modifier and time are stamped from the session, and its change status is then reset.
	        if(sBean.getEBChangeStat() == EntityBean.EBC_UPDATE) {
	          sBean.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
		      sBean.setLastModifiedTimestamp(new Timestamp(System.currentTimeMillis()));		     
	          sbm.updateStoryboard(dba, sBean);
	          sBean.resetEBChangeStat();	          
	        }

	        // Tags are only maintained for public storyboards. A null map is treated as empty,
	        // which still calls updateTags below with no tags.
	        if(isPublic) {
	          List<String> personSearchTags = new ArrayList<String>();
	          List<String> orgTags = new ArrayList<String>();
	          if(tagsToUpdate == null) {tagsToUpdate = new HashMap<String, RefCodeUtilBean>();}
	          for(RefCodeUtilBean rcuBean : tagsToUpdate.values()) {
	            // value5 of each tag holds the owning org id and value2 the tag code. Tags of the
	            // person-search org and of the session org are split into two lists; tags of any
	            // other org are dropped. A non-numeric value5 throws and ends as
	            // error.process.save.
	            Integer ipOrg = Integer.valueOf(rcuBean.getValue5());
	            if( (ipOrg).equals(sessionBean.getPersonSearchIpOrg())) {
	              personSearchTags.add(rcuBean.getValue2());
	            } else if((ipOrg).equals(sessionBean.getOrgBean().getIpOrg())) {
	              orgTags.add(rcuBean.getValue2());
	            }
	          }

	          // Tags under the person-search org are replaced first. Errors from that call are
	          // returned before the second org is touched.
	          errors = ContentTagProcess.updateTags(dba, sessionBean.getPersonSearchIpOrg(), "STORYBOARD", sBean.getStoryboardId(),
	              personSearchTags.toArray(new String[0]));

	          if(errors!= null) {
	            return errors;
	          } else if (!sessionBean.getPersonSearchIpOrg().equals(sessionBean.getOrgBean().getIpOrg())) {
	            // The session org's tags are updated separately only when it differs from the
	            // person-search org. When the two match, the single call above already covered
	            // both.
	            errors = ContentTagProcess.updateTags(dba, sessionBean.getOrgBean().getIpOrg(), "STORYBOARD", sBean.getStoryboardId(),
	                orgTags.toArray(new String[0]));
	            if(errors!= null) {
	              return errors;
	            }
	          }
	        }
	        
	        // One commit covers the storyboard row and both tag updates.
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
			
			// Edits to a template slide go to the slide object it belongs to, since that object
			// holds the slide id and content that are actually stored.
			if(sb.isTemplate()) {
				sb = sb.getParentSlideObject();
			}

			try {
				dba = new DBAction();
				
				// The subtitle is only saved when the slide already has a SUBTITLE component and
				// new content was sent. Its component id is passed as the text id: zero makes
				// saveSubtitle create new text, and any other id overwrites that text in place.
				SlideComponentObject sco = sb.getSlideComponentObject("SUBTITLE");
				if(sco != null && content != null) {
					TextEntityBean teb = new TextEntityBean();
					// The TextEntityBean handed in receives the saved text and id, which the lines
					// below copy onto the component and its cached HTML.
					errors = saveSubtitle(dba, sb, sco.getComponentId(), content, teb, searchCode, ipPerson);
					if(errors != null) {
						return errors;
					}	
					
					// The component is pointed at the text id left in the bean, and the in-memory
					// content and HTML are refreshed so the page shows the new text without
					// reloading.
					sco.getSlideComponentBean().setComponentId(teb.getTextId());
					sco.setContent(teb);
					sco.setContentHtml(teb.getText());
				}
				// componentCode carries the new slide title, as the javadoc says; it is stored on
				// the slide bean and written by saveSlides2 below.
				sb.getSlideBean().setTitle(componentCode);

				List<SlideObject> slides = new ArrayList<SlideObject>();
				slides.add(sb);

				// A one-slide list is saved with publish and copy off, so the slide goes through
				// the plain update path and becomes DRAFT unless it is a root template.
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
	private ActionErrors saveSlides2(Integer storyboardId, DBAction transaction, List<SlideObject> slideObjects, boolean isPublish, Timestamp ts, boolean isCopy, Integer ipId, Integer discussionId) throws Exception {
		logger.debug("Entering saveSlides()");
		
		SlideManager sm = new SlideManager();
		SlideBean sbBean = null;
		
		//Map to store the old IDs and the new ID if a copy is done. Needed to update text entities after if there is a publish
		Map<Integer,Integer> slideIdMap = new HashMap<Integer,Integer>();
		
		// Each slide is written first, then its components, then its slide properties. The first
		// error returns at once, and slides earlier in the list have already been written into the
		// transaction.
		for(SlideObject so : slideObjects){
			sbBean = so.getSlideBean();
			
			//A copy of old slides needs to happen, change stat needs to be set <>0 cause copy is processed as new records.				
			if(isPublish || isCopy){
				// Publishing or copying must write every slide, so unchanged slides are promoted
				// to update status and then pass through the update branch.
				if(sbBean.getEBChangeStat() ==  EntityBean.EBC_UNCHANGED) {	
					sbBean.setEBChangeStat(EntityBean.EBC_UPDATE);
				}
			}	
			
			//Insert of new slides
			if(2 == sbBean.getEBChangeStat()) {
				// The id is drawn from the sequence only when missing, so a caller such as
				// duplicateSlide can read the assigned id from the bean after the save.
				if(sbBean.getSlideId() == null){
					sbBean.setSlideId(SeqManager.getNextObjectiveId(transaction));		
				}
				
				if(sbBean.getSlideUUID() == null){
					sbBean.setSlideUUID(UUID.randomUUID().toString());
				}
				
				// A slide already marked DELETED keeps that status. Otherwise it becomes OPEN on
				// publish or when it is a root template (TEMPLATE with parent slide id zero), and
				// DRAFT in every other case.
				if(!"DELETED".equals(sbBean.getStatusCode())){
					if (isPublish) {
						sbBean.setStatusCode("OPEN");
					} else if ("TEMPLATE".equals(sbBean.getSlideTypeCode()) && sbBean.getParentSlideId().equals(Const.ZERO)) {
						sbBean.setStatusCode("OPEN");
					} else {
						sbBean.setStatusCode("DRAFT");
					}
				}
				
				// New slides map to themselves, so the text-entity and associated-content
				// remapping after the loop treats them like slides whose id did not change.
				slideIdMap.put(sbBean.getSlideId(), sbBean.getSlideId());
				
				// assignStoryboard runs before the insert because it can reset the storyboard id
				// to zero and clear the components and properties of derivative templates, and
				// those changes must be what is saved.
				assignStoryboard(so, storyboardId);
				sm.insertSlide(transaction, sbBean);
				// Resetting the change status keeps a later save of the same object from inserting
				// the slide a second time.
				sbBean.resetEBChangeStat();
			} else if(1 == sbBean.getEBChangeStat()) { //Updates to slides
				//Copy of data needs to happen, changed data needs to be saved under new ID
				if(isCopy) { 
					// The map records old id to new id, and the text-entity remapping after the
					// loop follows it. The slide row is inserted as DRAFT with a fresh creation
					// date and no end date.
					Integer newSlideId = SeqManager.getNextObjectiveId(transaction);
					slideIdMap.put(sbBean.getSlideId(), newSlideId);
					
					sbBean.setStatusCode("DRAFT");
					sbBean.setCreationDate(ts);
					sbBean.setEndDate(null);
					assignStoryboard(so, storyboardId);
					sm.insertSlide(transaction, sbBean);	
				} else if(isPublish) { //Publish, the slide is opened under its existing ID
					// A published slide keeps its id (mapped to itself), becomes OPEN with a fresh
					// creation date and no end date, and records the person who made the change.
					slideIdMap.put(sbBean.getSlideId(), sbBean.getSlideId());
					sbBean.setStatusCode("OPEN");
					sbBean.setCreationDate(ts);
					sbBean.setEndDate(null);
					assignStoryboard(so, storyboardId);
					sbBean.setIpLastModifier(ipId);
					sm.updateSlide(transaction, sbBean);
				} else { //No copying of data, changes are simply updates
					// A plain update keeps a DELETED status, opens root templates and makes
					// everything else DRAFT. The update must touch exactly one row, otherwise
					// error.process.save is returned.
					if (!"DELETED".equals(sbBean.getStatusCode())) {
						if("TEMPLATE".equals(sbBean.getSlideTypeCode()) && sbBean.getParentSlideId().equals(Const.ZERO)) {
							sbBean.setStatusCode("OPEN");
						} else {
							sbBean.setStatusCode("DRAFT");
						}						
					}
					
					assignStoryboard(so, storyboardId);
					sbBean.setIpLastModifier(ipId);
					// The row count is checked only on this path; the publish path above ignores
					// the result of updateSlide.
					if (1 != sm.updateSlide(transaction, sbBean)) {
						logger.error("Error updating slide");
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
						return ae;
					}			
				}
			}  else if(3 == sbBean.getEBChangeStat()) { //Handle deleted slides
				// Deletion passes the acting person to the manager and must affect exactly one
				// row.
				if (1 != sm.deleteSlide(transaction, sbBean, ipId)) {
					logger.error("Error deleting slide");
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
					return ae;
				}
			}
			
			// Components are saved only when the slide has any. Their errors stop the whole loop,
			// leaving later slides unsaved in this call.
			if (so.getSlideComponents() != null && !so.getSlideComponents().isEmpty()) {
				ActionErrors ae = saveSlideComponents(transaction, storyboardId, so, ts, isPublish, isCopy);
				if (ae != null) {
					return ae;
				}
			}
		
			// Slide-level properties use the slide's current id and keep OPEN status for template
			// slides, which are passed as keepOpen.
			ActionErrors ae = saveSlideProperties(storyboardId, so.getSlideId(), so.getSlidePropertiesAsList(), ts, transaction, isPublish, isCopy, so.isTemplate());

			if (ae != null) {
				return ae;
			}			
		}
		
		//Update the text entities to the new slideIds and parent slide ids
		if(isPublish) {			
			// After a publish, each ASSOCIATEDCONTENT slide has its parent id replaced through the
			// id map and is updated again. A parent that is not among the slides saved here maps
			// to null.
			for(SlideObject so : slideObjects){
				//Update the parent slide id on related slides that need to point at the new slides
				if("ASSOCIATEDCONTENT".equals(so.getSlideBean().getSlideTypeCode())){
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
			
			// Text entities of type DISCUSSION_SLIDE that point at any of the old slide ids are
			// repointed to the mapped ids. For example, with the map {5→5, 7→12}, an entity with
			// source 7 becomes 12 and one with source 5 is rewritten unchanged.
			TextEntityManager tem = new TextEntityManager();
			Collection<Integer> oldSlideIds = new ArrayList<Integer>();
			oldSlideIds.addAll(slideIdMap.keySet());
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
		// A root template (TEMPLATE, parent zero) is stored under storyboard id zero, which is
		// where loadTemplates reads the shared templates from.
		if("TEMPLATE".equals(so.getSlideBean().getSlideTypeCode()) && so.getSlideBean().getParentSlideId().equals(Const.ZERO)) { //Root template slide, parent slide of all templates
			so.getSlideBean().setStoryboardId(Const.ZERO);
		} else if("TEMPLATE".equals(so.getSlideBean().getSlideTypeCode())) {  //Derivative template slide, its own content is cleared
			// A template slide derived from a root template stores no content of its own. Title,
			// description, components and properties are cleared before saving, so saveSlides2
			// then finds no components to write for it. Its content comes from the parent template
			// loaded by loadSlideTemplate2.
			so.getSlideBean().setTitle(null);
			so.getSlideBean().setDescription(null);
			so.getSlideBean().setStoryboardId(storyboardId);
			so.getSlideComponents().clear();
			so.getSlideProperties().clear();
		} else if("TITLEPAGE".equals(so.getSlideBean().getSlideTypeCode())) {
			// Title pages are always put in section zero.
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
		
		// Each component is written by its change status, and then its properties are saved. The
		// first error returns at once.
		List<SlideComponentObject> components = slideObj.getSlideComponentsAsList();
		TextProcess textProcess = new TextProcess();
		for (SlideComponentObject scoBean : components) {
			slideCompBean = scoBean.getSlideComponentBean();
			
			//Update the report component to point to the latest version.		
			if (3 != slideCompBean.getEBChangeStat()) {
				// For components that are not being deleted, a REPORT component is repointed in
				// memory to the report id of the active header found for its current id, when that
				// header exists and differs. The new id is written only if the component is also
				// inserted or updated below.
				if (slideCompBean.getComponentId() != null && "REPORT".equals(slideCompBean.getComponentTypeCode())) {
					ReportHeaderBean reportHeader = MIReportProcess.loadActiveReportHeader(transaction, scoBean.getComponentId());
					if (reportHeader != null && !reportHeader.getReportId().equals(slideCompBean.getComponentId())) {
						slideCompBean.setComponentId(reportHeader.getReportId());
					}
				}
			}
			
			//A copy output on a slide/component was requested, need to update the change status.
			if (setOpenStatus || copy) {
				if (slideCompBean.getEBChangeStat() == EntityBean.EBC_UNCHANGED) {
					slideCompBean.setEBChangeStat(EntityBean.EBC_UPDATE);
				}
			}
			
			//A brand new slide component is added to the slide
			if (2 == slideCompBean.getEBChangeStat()) {
				// New components get the shared timestamp and the slide's current id, which
				// saveSlides2 may just have assigned.
				slideCompBean.setCreationDate(timestamp);
				slideCompBean.setSlideId(slideObj.getSlideId());
				
				// OPEN on publish or on a root template, otherwise DRAFT. These are the same rules
				// saveSlides2 applies to slides.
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
					// When copying, TEXT, VIDEO, SUBTITLE and QUOTEATTRIBUTE components with a
					// non-zero id get their text cloned, so the copy does not share a text row
					// with the source. Content not yet cached is loaded from the database first.
					if(("TEXT".equals(scoBean.getComponentTypeCode()) || "VIDEO".equals(scoBean.getComponentTypeCode()) || "SUBTITLE".equals(scoBean.getComponentTypeCode()) || "QUOTEATTRIBUTE".equals(scoBean.getComponentTypeCode())) && !UtilInteger.isNullOrZero(scoBean.getComponentId())) {
						TextEntityBean teBean = (TextEntityBean)scoBean.getContent();
						if (teBean == null) {
							teBean = new TextEntityBean();
							TextProcess.loadText(teBean, scoBean.getComponentId(), transaction);
						}
						// cloneText leaves the new text's id in teBean. The component and the
						// FormatLevelId of each of its properties are then set to that id, so the
						// properties stay attached to the copied text.
						textProcess.cloneText(teBean, transaction);
						slideCompBean.setComponentId(teBean.getTextId());
						
						scoBean.setContent(teBean);						
						List<SlidePropertyBean> properties = scoBean.getComponentPropertiesAsList();
						for (SlidePropertyBean property : properties) {
							property.setFormatLevelId(teBean.getTextId());							
						}
					}					
					// The copied component is inserted, not updated, as DRAFT under the slide's
					// current id with a fresh creation date and no end date.
					slideCompBean.setStatusCode("DRAFT");
					slideCompBean.setCreationDate(timestamp);
					slideCompBean.setEndDate(null);
					slideCompBean.setSlideId(slideObj.getSlideId());	
					slideCompMgr.insertSlideComponent(transaction, slideCompBean);
				} else if(setOpenStatus){
					// Publishing updates the component to OPEN, with a fresh creation date and no
					// end date, and passes DRAFT as the status argument to the manager.
					slideCompBean.setStatusCode("OPEN");
					slideCompBean.setCreationDate(timestamp);
					slideCompBean.setEndDate(null);						
					slideCompMgr.updateSlideComponent(transaction, slideCompBean,"DRAFT");
				} else{
					// For a plain update, root template components stay OPEN and pass a null
					// status to the manager; all others become DRAFT and pass DRAFT. The update
					// must report exactly one row.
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
				// Deletion must remove exactly one row, otherwise the generic save error is
				// returned.
				if (1 != slideCompMgr.deleteSlideComponent(transaction, slideCompBean)) {
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
					return ae;
				}
			}
			
			// The component's properties are saved with the same publish and copy flags, and
			// keepOpen is set when the slide is a template.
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
		// For a template slide the parent's slide id is used when saving, but property lookups and
		// additions below still go through the object passed in.
		if(so.isTemplate()){
			slideId = so.getParentSlideObject().getSlideId();
		}
		
		ActionErrors ae;
		try {
			dba = new DBAction();
			
			// props has the form "KEY=VALUE|KEY=VALUE". A group without '=' is skipped, and only
			// the text between the first and second '=' is taken as the value. Example:
			// "TEXTCOLOUR=#000000|BACKGROUNDIMAGE=DELETE" updates one property and deletes the
			// other.
			String[] propGroups = props.split("\\|");
			for (String propGroup : propGroups) {
				String[] propArray = propGroup.split("=");
				
				if (propArray.length >= 2) {
					String formatKey = propArray[0];
					String formatValue = propArray[1];
					 
					SlidePropertyBean spBean = so.getSlideProperty(formatKey);
					if (spBean != null) {
						// The value DELETE removes an existing property without checking its
						// status; other values overwrite it in place. An update count other than
						// one is only logged.
						if ("DELETE".equals(formatValue)) {
							spm.deleteSlideProperty(dba, spBean, null);
						} else {
							spBean.setFormatValue(formatValue);
							int recsUpdated = spm.updateSlideProperty(dba, spBean);
							if (1 != recsUpdated) {
								logger.error(spBean.toString());
								logger.error("Error updating slide property - rows updated "+recsUpdated);								
							}						
						}
					} else if(!"DELETE".equals(formatValue)) {
						// A key the slide does not have yet is added as a new DRAFT slide property
						// on the same connection. DELETE for a missing key does nothing.
						addSlideProperty(so, formatKey, formatValue, dba);
					}
				}
			}	
			
			// All of the slide's properties are then passed through saveSlideProperties with
			// publish and copy off, so any still marked as changed are written before the single
			// commit.
			ae = saveSlideProperties(storyboardId, slideId, so.getSlidePropertiesAsList(), ts, dba, false, false, so.isTemplate());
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
			
			// positions is "OLD|NEW". With fewer than two parts the index lookup throws, which
			// ends as error.process.save.
			String[] propGroups = positions.split("\\|");
			String oldPosition = propGroups[0];
			String newPosition = propGroups[1];
			String rotateTo = null;
			boolean replace = false;
					
			// Moving to the opposite side swaps places: components at OLD go to NEW and every
			// other one goes to OLD. Any other move sends components at OLD to NEW and the rest to
			// the side opposite NEW. Example: "LEFT|TOP" puts the LEFT component at TOP and the
			// others at BOTTOM. A NEW value outside the four sides leaves rotateTo null, and the
			// other components get that null.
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
			
			// Only IMAGE, VIDEO, REPORT and TEXT components take part; each one's CONTENTPOSITION
			// property is rewritten and saved at once.
			List<SlideComponentObject> sObjs = so.getSlideComponentsAsList();
			for(SlideComponentObject sco : sObjs) {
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
								// On this non-swap path every matching component also removes the
								// slide's stored sizes: TEXTHEIGHT and TEXTWIDTH for a text
								// component, NONTEXTHEIGHT and NONTEXTWIDTH for the others. Each
								// is deleted with its own status and dropped from the slide
								// object.
								if(oldPosition.equals(spb.getFormatValue())) {
									spb.setFormatValue(newPosition);
									spm.updateSlideProperty(dba, spb);
								} else {
									spb.setFormatValue(rotateTo);
									spm.updateSlideProperty(dba, spb);
								}
								if("TEXT".equals(sco.getComponentTypeCode())) {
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

			// The component row is deleted, then each of its properties with its own status, all
			// on one connection committed together.
			scm.deleteSlideComponent(dba, sco.getSlideComponentBean());
			List<SlidePropertyBean> sps = sco.getComponentPropertiesAsList();
			
			for(SlidePropertyBean spb : sps) {
				spm.deleteSlideProperty(dba, spb, spb.getStatusCode());
			}
			
			// Slide components are held in a map keyed by component type code, so removal is by
			// type and a slide holds one component of each type.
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
		// The slide's content component (image, report or video) and its TEXT component decide the
		// current layout.
		SlideComponentObject imgComp = so.getSlidesContent();
		SlideComponentObject textComp = so.getSlideComponentObject("TEXT");
		
		if(textComp != null && imgComp != null) {
			hasTwo = true;
		}
		
		// Three layouts are supported. contentText puts content at LEFT HALF and text at RIGHT
		// HALF. textOnly deletes the content and puts text at LEFT FULL. contentOnly deletes the
		// text and puts content at LEFT FULL. A missing component is added with id zero, which
		// renders as a placeholder, and any other changedTo value changes nothing.
		if("contentText".equals(changedTo)) {
			if(hasTwo) {
				return null;
			} else {			
				// When both components already exist this layout returns at once, leaving their
				// positions and sizes as they are.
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
			// Already text-only, so nothing is touched. Every helper used below opens and commits
			// its own connection, so each step is saved as soon as it finishes.
			if(imgComp == null && textComp != null) {
				return null;
			} else {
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
			// Already content-only; otherwise the text component is deleted and the content is
			// placed, or created, at LEFT FULL.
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
		
		// ae is null here on every path that reaches this line, since each error path returned
		// early.
		return ae;
	}
	
	/**
	 * Removes all slide properties from a slide and deletes them from the database
	 * 
	 * @param db optional, a new connection is used when null
	 * @param slideObject the slide
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors removeAllPropertiesForSlide(DBAction db, SlideObject slideObject) {
		ActionErrors errors = null;
		// True means the caller's connection is used and left uncommitted; false means one is
		// opened, committed and closed here.
		boolean connectionAlreadyExists = false;
		if(db != null) {
			connectionAlreadyExists = true;
		}
		SlidePropertyManager sPropMgr = new SlidePropertyManager();
		try {
			if(!connectionAlreadyExists) {
				db = new DBAction();
			}
			// Each property is removed from the slide object and deleted with a null status
			// argument, so rows are removed whatever their status.
			for(SlidePropertyBean slideProperty : slideObject.getSlidePropertiesAsList()) {
				slideObject.removeSlideProperty(slideProperty);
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
		SlidePropertyManager sPropMgr = new SlidePropertyManager();
		
		// Properties are handled in list order by change status. Inserts and publish or copy paths
		// never check row counts; plain updates and deletes only log a count other than one. The
		// method returns null in every case, and failures surface only as thrown exceptions.
		for(SlidePropertyBean slideProperty : slideProperties) {
			// Unchanged properties are saved again when publishing or copying
			if((publish || copyToNewSlide) && slideProperty.getEBChangeStat() == EntityBean.EBC_UNCHANGED) {
				slideProperty.setEBChangeStat(EntityBean.EBC_UPDATE);
			}
			
			// New properties get the given creation date and become OPEN on publish or when
			// keepOpen is set, otherwise DRAFT.
			if(2 == slideProperty.getEBChangeStat()) {
				slideProperty.setCreationDate(creationDate);
				if(!publish && !keepOpen) {
					slideProperty.setStatusCode("DRAFT");
				}
				else {
					slideProperty.setStatusCode("OPEN");
				}
				sPropMgr.insertSlideProperty(db, slideProperty);
			}
			else if(1 == slideProperty.getEBChangeStat()) {
				// Copying re-inserts the property as DRAFT under the given storyboard and slide. A
				// SLIDE-level property also has its FormatLevelId moved to the new slide id, since
				// that id names the slide it belongs to.
				if(copyToNewSlide) {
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
					// Publishing updates the row in place to OPEN with a fresh creation date and a
					// cleared end date.
					slideProperty.setStatusCode("OPEN");
					slideProperty.setCreationDate(creationDate);
					slideProperty.setEndDate(null);
					sPropMgr.updateSlideProperty(db, slideProperty);
				}
				else {
					// A plain update keeps template properties OPEN and makes others DRAFT.
					// SLIDE-level properties are pointed at the slide id, so a property saved
					// through a template lands on the parent slide.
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
					if(rowsUpdated != 1) {
						logger.error(slideProperty.toString());
						logger.error("Error updating slide property - rows updated " + rowsUpdated);
					}
				}
			}
			else if(3 == slideProperty.getEBChangeStat()) {
				// Deletion passes the property's own status to the manager; a count other than one
				// is logged and the loop continues.
				int rowsDeleted = sPropMgr.deleteSlideProperty(db, slideProperty, slideProperty.getStatusCode());
				if(rowsDeleted != 1) {
					logger.error(slideProperty.toString());
					logger.error("Error deleting slide property - rows updated " + rowsDeleted);
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads a storyboard based on the storyboard UUID
	 * 
	 * @param storyboardId the storyboard UUID
	 * @return an ActionErrors or null if successful
	 */
	public ActionErrors loadStoryboard(String storyboardId, StoryboardObject storyboardObject, SessionBean sessionBean, Integer onBehalfId) {
		
		// Public loaders all delegate with onlyDraft false. A successful load that found neither
		// an OPEN nor a DRAFT version leaves the bean null, and that is turned into
		// error.storyboard.unableload here.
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
		
		// Same as the UUID version but keyed on the internal storyboard id, which may show the
		// DRAFT when the user can update it.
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
		
		// A specific version is read by UUID and version number; no DRAFT lookup happens, so the
		// access checks run against that version.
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
		
		// onlyOpen is true, so even an editor sees the OPEN version when one exists. The DRAFT is
		// still shown when no OPEN version exists.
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
		
		// UUID form of loadStoryboardOpen with the same OPEN-first behaviour.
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
		logger.debug("Entering loadStoryboard()");
		
		ActionErrors errors = null;
		
		// Create new manager objects
		SlideComponentManager sCompMgr = new SlideComponentManager();
		SlideManager sMgr = new SlideManager();
		SlidePropertyManager sPropMgr = new SlidePropertyManager();
		StoryboardManager sbMgr = new StoryboardManager();
		DBAction db = null;
		
		try {
		
			// One connection serves every lookup below and is committed and closed at the end,
			// although the access-list load and the access checks open their own.
			db = new DBAction();	
			
			StoryboardBean openStoryboard = null;
			StoryboardBean draftStoryboard = null;
			
			// Load either based on UUID, storyboard ID or version number
			if(uuid != null) {
				
				// With a version number only that version is read. Without one, the latest OPEN
				// and the latest DRAFT are both read, scoped by onBehalfId, so the choice between
				// them can be made after the access checks.
				if(versionId != null) {
					openStoryboard = sbMgr.selectStoryboardVersionUUID(db, uuid, versionId, null);
				}
				else {
					openStoryboard = sbMgr.selectStoryboardLatest(db, uuid, onBehalfId, "OPEN");
					draftStoryboard = sbMgr.selectStoryboardLatest(db, uuid, onBehalfId, "DRAFT");
				}
			}
			else {
				
				// The same two modes keyed on the internal id instead of the UUID.
				if(versionId != null) {
					openStoryboard = sbMgr.selectStoryboardVersionInternal(db, storyboardId, versionId, null);
				}
				else {
					openStoryboard = sbMgr.selectStoryboardLatestInternal(db, storyboardId, onBehalfId, "OPEN");
					draftStoryboard = sbMgr.selectStoryboardLatestInternal(db, storyboardId, onBehalfId, "DRAFT");
				}
			}
			
			// Finding neither version is not an error here; the bean is left null and the public
			// wrappers report unableload.
			if(openStoryboard == null && draftStoryboard == null) {
				storyboardObject.setStoryboardBean(null);
				return null;
			}
			// Records that the storyboard has never been published, which callers can read from
			// the object.
			if(openStoryboard == null) {
				storyboardObject.setOpenStoryboardExists(false);
			}
			storyboardObject.setStoryboardBean(openStoryboard);
			
			// The DRAFT is used when no OPEN version exists. Every caller shown passes onlyDraft
			// false, so that is the only way this branch is taken.
			if (openStoryboard == null || onlyDraft) {
				storyboardObject.setStoryboardBean(draftStoryboard);				
				if (draftStoryboard == null) {
					return null;
				}
			}
			
			// Load the access list
			errors = loadPrivateAccessList(null, storyboardObject);
			
			// READ is checked against whichever bean is set. UPDATE is only checked when a DRAFT
			// exists. When a DRAFT exists, the user can update and onlyOpen is off, the object is
			// switched to the DRAFT just below. Example: OPEN v3 and DRAFT v4 show v4 to an editor
			// and v3 to a reader. The StoryboardObject overload used here opens its own connection
			// and records the access level on the object.
			boolean userCanRead = doesUserHaveStoryboardAccess(db, storyboardObject, sessionBean, "READ");
			boolean userCanUpdate = false;
			if(draftStoryboard!=null) {
				userCanUpdate = doesUserHaveStoryboardAccess(db, storyboardObject, sessionBean, "UPDATE");
			}
			
			// Without READ the load stops with error.storyboard.noaccess, and no slides are
			// loaded.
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
				// Slides are read for the chosen version id, so a DRAFT and an OPEN version each
				// show their own slides.
				List<SlideBean> slideList = sMgr.selectSlides(db, storyboardObject.getStoryboardBean().getVersionId());
				List<SlideObject> slideObjectList = new ArrayList<SlideObject>();
				SlideObject sectionSlideObject = null;
				
				for(SlideBean slideBean : slideList) {	
					
					// An ASSOCIATEDCONTENT slide with parent id zero belongs to no slide and is
					// left out of the list.
					if(slideBean.getParentSlideId().intValue() == 0 && "ASSOCIATEDCONTENT".equals(slideBean.getSlideTypeCode())) {
						// Ignore
					}
					else {
						SlideObject slideObject = new SlideObject();				
						slideObject.setSlideBean(slideBean);
						boolean statsBool = false;				
						// Template slides load their parent template and its components; other
						// slides load their own component rows filtered by the storyboard's
						// status. Properties and text are left for loadSlideContent.
						statsBool="TEMPLATE".equals(slideObject.getSlideBean().getSlideTypeCode());				
						Integer slideId =  slideObject.getSlideId();
						//if TEMPLATE type slide then don't load
						if(statsBool) {								
								errors = loadSlideTemplate2(db,  slideObject);         	
						}
						else
						{	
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
				// The slide list is replaced only when a bean is set, which always holds at this
				// point.
				storyboardObject.setSlides(slideObjectList);
			}
			
			// Load the section properties (so they are always there)
			for(SlideObject so : storyboardObject.getSlides()) {
				// Section properties are read once per section id, only while that section's map
				// is still empty, so slides sharing a section cause one query.
				if(storyboardObject.getSectionProperties(so.getSectionId()).isEmpty()) {
					List<SlidePropertyBean> slidePropertyList2 = sPropMgr.selectSlidePropertiesSection(db, storyboardObject.getStoryboardBean().getVersionId(), so.getSectionId(), storyboardObject.getStoryboardBean().getStatusCode());
					storyboardObject.setSectionProperties(so.getSectionId(), slidePropertyList2);
				}
			}
			
			// Load the favourite
			PersonFavouriteManager pfMgr = new PersonFavouriteManager();
			// Same key as isFavourite; the row found, or null, is cached on the object and later
			// decides whether toggleStoryboardFavourite inserts or deletes.
			PersonFavouriteBean pfCrit = new PersonFavouriteBean();
			pfCrit.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
			pfCrit.setContentTypeCode("STORYBOARD");
			pfCrit.setContentId(storyboardObject.getStoryboardBean().getStoryboardId());
			pfCrit.setFavouriteTypeCode("FAVOURITE");
			pfCrit.setCreateByCode("WEB");
			storyboardObject.setStoryboardFavourite(pfMgr.selectPersonFavourite(db, pfCrit));	
			
			// Fetch the link data
			List<SlidePropertyBean> slidePropertyLinkList = sPropMgr.selectSlidePropertiesLink(db, storyboardObject.getStoryboardBean().getVersionId(), storyboardObject.getStoryboardBean().getStatusCode());
			// Filter link rows for the version and its status are turned into the object's link
			// maps.
			buildFilterLinks(slidePropertyLinkList, storyboardObject);
			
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
		
		// Both maps are reset before rebuilding. The loop relies on the getters returning usable
		// maps after a reset to null, so repeated loads never keep stale links.
		storyboardObject.setParentToChildFilterLink(null);
		storyboardObject.setChildToParentFilterLink(null);
		
		// Each row's FormatLevelId is the parent filter and its FormatValue the child. Example:
		// rows (10,"21") and (10,"22") give parentToChild {10:[21,22]}, childToParent {21:10,
		// 22:10}, and both ids of each row are added to the link list. A non-numeric value throws
		// to the caller's catch.
		for(SlidePropertyBean link : slidePropertyLinkList) {				
			if(storyboardObject.getParentToChildFilterLink().get(link.getFormatLevelId()) == null ) {				
				storyboardObject.getParentToChildFilterLink().put(link.getFormatLevelId(), new ArrayList<Integer>());				
			}			
			storyboardObject.getParentToChildFilterLink().get(link.getFormatLevelId()).add(Integer.parseInt(link.getFormatValue()));			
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
			
			// For a template slide, properties are looked up under the parent slide's id and
			// storyboard id, since that is where they are saved.
			Integer slideId = slideObject.getSlideId();
			Integer storyboardId = slideObject.getStoryboardId();
			if (slideObject.isTemplate()) {
				slideId = slideObject.getParentSlideObject().getSlideId();
				storyboardId = slideObject.getParentSlideObject().getStoryboardId();	
			}
			Iterator components = slideObject.getSlideComponentsAsList().listIterator();
			SlideComponentObject slideComponentObject = null;
			ReportWrapperBean reportWrapperBean = null;
			// One map is passed to every private report access check made during this call.
			HashMap permissionsByUser = new HashMap<>();			
			while (components.hasNext()) {
				
				slideComponentObject = (SlideComponentObject)components.next();
						
				// Component properties are read by storyboard, slide, component type, component id
				// and the slide's status before any type-specific loading.
				slideComponentObject.setComponentProperties(sPropMgr.selectSlidePropertiesComponent(db, storyboardId, slideId, slideComponentObject.getComponentTypeCode(), slideComponentObject.getComponentId(), slideObject.getSlideBean().getStatusCode()));
				
				// If the component is a report then load the report config
				if("REPORT".equals(slideComponentObject.getComponentTypeCode())) {
					// A REPORT component with no report id is turned into an IMAGE in memory only,
					// which renders as the empty placeholder.
					if(UtilInteger.isNullOrZero(slideComponentObject.getComponentId())) {
						slideComponentObject.getSlideComponentBean().setComponentTypeCode("IMAGE");
					}
					else {
						reportWrapperBean = new ReportWrapperBean();
						
						// An error loading the report stops the whole slide load.
						errors = MIReportProcess.loadReport(db, slideComponentObject.getComponentId(), reportWrapperBean);
						if(errors != null) {return errors;}
						if(errors == null) {
							// A report marked DELETED is removed from the slide: its component and
							// properties are deleted in this transaction and a placeholder IMAGE
							// with id zero is added at the same CONTENTPOSITION and CONTENTSIZE
							// through addContentToSlide, which commits on its own connection.
							if("DELETED".equals(reportWrapperBean.getReportHeader().getReportStatusCode())) {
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
							// Content is attached only when the user has private report access or
							// read access on the header; bookmarks are loaded and a report context
							// is built in Report run mode.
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
								// Without access the component keeps no content. loadContentHtml
								// then finds no report and renderReportComponent outputs the
								// access warning instead.
								continue;
							}
						}
					}
					
				}				
				else if("VIDEO".equals(slideComponentObject.getComponentTypeCode()))  {
					// A VIDEO component's text holds its video value, which loadContentHtml writes
					// escaped into a hidden input.
					slideComponentObject.setContent(TextProcess.loadText(db, slideComponentObject.getComponentId()));
				}
				else if("TEXT".equals(slideComponentObject.getComponentTypeCode()) 
						||"SUBTITLE".equals(slideComponentObject.getSlideComponentBean().getComponentTypeCode())
						||"QUOTEATTRIBUTE".equals(slideComponentObject.getSlideComponentBean().getComponentTypeCode())
						) { 
					// TEXT, SUBTITLE and QUOTEATTRIBUTE load their text only when they point at a
					// real text id; an id of zero renders as empty text.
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
			
			// Extra template slides are loaded by recursion with a null list, so only one level is
			// followed and any error stops the load.
			if(templateList != null) {
				for(SlideObject template : templateList) {
					errors = loadSlideContent(template, null, sessionBean);						
					if(errors != null) {return errors;}
				}
			}			
			// Marking the slide loaded lets putStoryboardIntoDraft, copyStoryboard and
			// prepareSlideHtml skip reloading it.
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
		// The component is keyed by the slide's id, the type and the given id. Position and size
		// become component-level properties only when given, so saveSubtitle passes nulls and gets
		// none.
		component.setSlideComponentBean(new SlideComponentBean(slideObject.getSlideId(), componentType, componentId));
		if(componentPosition != null) {
			component.addComponentProperty(new SlidePropertyBean(slideObject.getStoryboardId(), slideObject.getSlideId(), componentType, componentId, "CONTENTPOSITION", componentPosition));
		}
		if(componentSize != null) {
			component.addComponentProperty(new SlidePropertyBean(slideObject.getStoryboardId(), slideObject.getSlideId(), componentType, componentId, "CONTENTSIZE", componentSize));
		}
		// The component is added to the slide object before saving, so it stays in memory even if
		// the save below fails.
		slideObject.addSlideComponent(component);
		
		ActionErrors errors = null;
		DBAction db = null;
		Timestamp creationDate = i4DateTime.getCurrentTimestamp("GMT");
		try {
			db = new DBAction();	
			// All of the slide's components go through saveSlideComponents with publish and copy
			// off; those whose change status is unchanged are skipped, so in practice only the new
			// component and its properties are written.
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
		
		// TABLECONTENTS slides take their header from a resource string, TEMPLATE slides keep no
		// header or footer, and TITLEPAGE slides always have parent id zero.
		if("TABLECONTENTS".equals(slideTypeCode)) {    			
			slideHeader = UtilString.getResourceString("mi.text.tablecontents");  			
		} else if("TEMPLATE".equals(slideTypeCode)) {    			
			slideHeader = null;
			slideFooter = null;
		} else if("TITLEPAGE".equals(slideTypeCode)) {    			
			parentSlideId = 0;    			    			    			
		}
		// The slide is keyed to the storyboard's version id so it belongs to the version being
		// edited; onBehalfId fills both person fields of the bean.
		SlideBean slideBean = new SlideBean(storyboardObject.getStoryboardBean().getVersionId(), parentSlideId, slidePosition, parentLevel, slideTypeCode, slideHeader, slideFooter, onBehalfId, onBehalfId);		   	
		// New slides always start as DRAFT; saveSlides2 may still open them when they are root
		// templates.
		slideBean.setStatusCode("DRAFT");    	
    	
    	slideObject.setSlideBean(slideBean);
    	
    	// Add the new slide to the storyboardObject
    	storyboardObject.addSlide(slideObject);	    	
		
		ActionErrors errors = null;
		DBAction db = null;
		Timestamp creationDate = i4DateTime.getCurrentTimestamp("GMT");
		try {
			db = new DBAction();			
			
			// Every slide of the storyboard is passed, but only the new one and any others marked
			// as changed are written.
			errors = saveSlides2(storyboardObject.getStoryboardBean().getVersionId(), db, storyboardObject.getSlides(), false, creationDate, false, onBehalfId, sectionId);

			if(errors != null) {return errors;}
			
			// Body text creates a new text row and attaches it as a SUBTITLE component.
			// createStoryboard passes "", which is not null, so title pages start with an empty
			// subtitle.
			if(slideBodyText != null) {
			   errors = saveSubtitle( db, slideObject, null, slideBodyText, null, sectionId, onBehalfId);
			   if(errors != null) {return errors;}
			}
			
			// add corresponding default slide property for new slide based on slideTypeCode
			if("IMAGE".equals(slideBean.getSlideTypeCode())) {
				// add slideproperty for background image
				errors = addSlideProperty(slideObject, "BACKGROUNDIMAGE", "0", db);
				if(errors != null) { return errors; }
			}
			
			// A single commit covers the slide, the subtitle text and the BACKGROUNDIMAGE property
			// of "0" that IMAGE slides receive above; the component added by saveSubtitle uses its
			// own connection.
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
		// Convenience form that attaches any new text as a SUBTITLE component.
		return saveSubtitle(db, slideObject, slideNum, subTitle, subTitleText, sectionId, onBehalfId, "SUBTITLE");		
	}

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
		// A caller may pass its own bean to read back the saved text and id, as updateSlide and
		// updateAttributeToQuote do; a fresh one is used otherwise.
		if (textBean == null) {
			textBean = new TextEntityBean();
		}
		DBAction myAction = null;
		ActionErrors errors = null;
		// True means the caller's transaction is used and left uncommitted; false means one was
		// opened here and is committed and closed here.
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

			// A text id of zero creates a new text row but does not attach it; the caller links
			// it, as updateAttributeToQuote does.
			if (textId != null && Const.ZERO.equals(textId)) {
				errors = saveText(myAction, text, slide.getStoryboardId(),
						slide.getSlideBean().getSlideTypeCode(), textBean,
						ipOrg, ipPerson);
			} else if (textId != null) {
				// update the existing text
				errors = TextProcess.loadText(textBean, textId, myAction);
				// An existing text is loaded into the bean and then overwritten under the same id,
				// so components pointing at it need no change.
				if (textBean != null) {
					errors = textProcess.saveText(myAction, textId, text,
							textBean);
				}
			} else {
				// new text, attach it to the slide
				errors = saveText(myAction, text, slide.getStoryboardId(), slide
						.getSlideBean().getSlideTypeCode(), textBean, ipOrg,
						ipPerson);
				// The new text must save first, since its id is what the component added next
				// points at.
				if (errors != null) {
					return errors;
				}
				// The component carries no position or size; it is saved on a separate connection
				// by addContentToSlide.
				errors = addContentToSlide(slide, textBean.getTextId(),
						contentType, null, null);
			}

			if (!myTransaction) {
				myAction.commit();
			}
		} catch (ActionErrorsException e) {
			// Errors raised as ActionErrorsException are returned as they are, keeping their
			// specific messages instead of the generic save error.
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
		// Defaults the new property to DRAFT status.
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
		// A template slide with a parent writes to its parent slide, since a template keeps no
		// properties of its own.
		if (slide.isTemplate()) {
			if (slide.getParentSlideObject() != null) {
				slideObject = slide.getParentSlideObject();
			}
		}

		// A SLIDE-level property whose FormatLevelId is the slide id itself.
		SlidePropertyBean sPropBean = new SlidePropertyBean(slideObject
				.getStoryboardId(), slideObject.getSlideId(), "SLIDE",
				slideObject.getSlideId(), name, value);

		sPropBean.setStatusCode(statusCode);

		// saveProperty treats an OPEN status as publish, so an OPEN property is written as OPEN;
		// keepOpen follows whether the target slide is a template.
		ActionErrors errors = saveProperty(slideObject.getStoryboardId(),
				sPropBean, action, slideObject.isTemplate());

		// Only after a successful save is the bean marked unchanged and stored under its name,
		// replacing any earlier property with that name so a later save does not write it again.
		if (errors == null) {
			sPropBean.setEBChangeStat(EntityBean.EBC_UNCHANGED);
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

		// Section properties use slide id zero and a SECTION level keyed by the section id, under
		// the storyboard's version id.
		SlidePropertyBean sPropBean = new SlidePropertyBean(storyboard
				.getStoryboardBean().getVersionId(), Const.ZERO, "SECTION",
				sectionId, name, value);

		// Saved on a connection of its own and never as publish, because no status is set on the
		// bean.
		ActionErrors errors = saveProperty(storyboard.getStoryboardBean()
				.getVersionId(), sPropBean, null, false);

		if (errors == null) {
			// Cached under its name in that section's map only when the save succeeded.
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

		// Keyed to the component's type and id, which is how loadSlideContent finds it again.
		SlidePropertyBean sPropBean = new SlidePropertyBean(storyboardId,
				slideId, component.getComponentTypeCode(), component
						.getComponentId(), name, value);

		ActionErrors errors = saveProperty(storyboardId, sPropBean, null, false);

		if (errors == null) {
			// Added to the component only after a successful save.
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
		// Here true means a caller connection was supplied, matching the meaning in saveText and
		// saveSubtitle.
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

			// An OPEN property is passed as publish, so it is inserted or updated as OPEN instead
			// of being forced back to DRAFT.
			if ("OPEN".equals(sPropBean.getStatusCode())) {
				isCurrentVersion = true;
			}

			// Call method to manage saving
			errors = saveSlideProperties(storyboardId, sPropBean.getSlideId(),
					properties, ts, myAction, isCurrentVersion, false,
					isTemplate);

			// Commits only a connection it opened itself.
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
			// The source type is always STORYBOARD. The sourceTypeCode argument, a slide type from
			// the callers shown, is stored as the text type instead, and sourceId records the
			// version or storyboard id the caller passes.
			textBean.setSourceTypeCode("STORYBOARD");

			// need to set a type
			textBean.setTextTypeCode(sourceTypeCode);
			// Org and person are recorded on the text as given; callers pass org and person ids
			// from the session or the storyboard.
			textBean.setIpOrg(ipOrg);
			textBean.setIpPerson(ipPerson);

			// Null out text ID incase this object
			// has state where it's assigned to
			// the previous state
			textBean.setTextId(null);

			// Saving the text
			errors = textProcess.saveText(myAction, null, text, textBean);

			// TextProcess is called with a null id, so a new row is always created; callers read
			// the new id from textBean afterwards.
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

		// The new storyboard is owned by the current person, in the person-search org, with no
		// title. checkStoryboardAccess gives the owner of an untitled storyboard DELETE access
		// straight away.
		StoryboardBean storyboardBean = new StoryboardBean();
		storyboardBean.setIpAuthor(ipPerson);
		storyboardBean.setIpOrg(orgId);
		storyboardBean.setIpLastModifier(ipPerson);
		storyboardBean.setIpOwner(ipPerson);
		storyboardBean.setOwnerTypeCode("PERSON");
		// Edit mode is turned on once the bean is attached, so the first render shows editing
		// placeholders.
		storyboardBean.setTitle(null);

		storyboard.setStoryboardBean(storyboardBean);
		storyboard.setEditMode(true);
		// Saved with publish and version off on its own connection, so it becomes a DRAFT with new
		// storyboard and version ids.
		ActionErrors resultErrors = saveStoryboard(storyboard, false, false,
				null, sessionBean);
		if (resultErrors != null) {
			return resultErrors;
		}

		// make a title page slide
		Integer freeformSectionId = Const.ZERO;
		// A title page is added at order one, section zero, with empty header, footer and body
		// text; the org id fills addSlide's section argument.
		Integer sectionOrder = 1;
		resultErrors = addSlide(storyboard, freeformSectionId, sectionOrder,
				sectionOrder, "TITLEPAGE", "", "", "", ipPerson, orgId);

		// make an event
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		// The event records the requester, the new storyboard id and its status. A null connection
		// is passed, and it is written even when addSlide returned errors; those errors are what
		// this method returns.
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
			// Every slide must be fully loaded first, because saving with createVersion re-inserts
			// components, properties and cloned text from memory, and a slide not loaded would
			// lose them in the new version.
			if (!slide.isSlideLoaded()) {
				ActionErrors loadError = loadSlideContent(slide, null,
						sessionBean);
				if (loadError != null) {
					return loadError;
				}
			}
		}

		storyboard.getStoryboardBean().setIpLastModifier(ipPerson);

		// createVersion true writes a new DRAFT version beside the existing one, including copies
		// of all slides and content.
		ActionErrors resultErrors = saveStoryboard(storyboard, false, true,
				null, sessionBean);

		if (resultErrors != null) {
			return resultErrors;
		}

		// Edit mode is set only after the draft was created.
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

		// Recorded as EDITSTORYBOARD with the storyboard's name, on a null connection.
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
		// The component type picks the markup that is built: REPORT, TEXT, VIDEO, IMAGE,
		// background image, or SUBTITLE and QUOTEATTRIBUTE. Any other type leaves the component
		// untouched.
		if ("REPORT".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {

			// gather up slide and report properties if needed
			Integer slideId = slide.getSlideId();
			// A template slide takes its properties from its parent slide, so the parent's id is
			// used for the lookups.
			if (slide.isTemplate()) {
				slideId = slide.getParentSlideObject().getSlideId();
			}
			// The context is null when loadSlideContent found no access. The report bean then
			// stays null and an access warning is rendered.
			ReportContext reportContext = (ReportContext) component
					.getContent();
			ReportWrapperBean reportBean = null;
			if (reportContext != null) {
				reportBean = reportContext.getReport();
			}
			// Title and description are shown only when the slide property holds exactly YES.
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

			// Report markup, style and script are built by renderReportComponent and stored on the
			// component.
			resultErrors = renderReportComponent(slideId, slide,
					component, reportBean, null, printable, urlPrefix,
					sessionBean, height, width, slide.getSlideBean()
							.getSlideOrder(), showLinks, allowExcelExport,
					null, showTitle, showDesc, showFilters, false, instanceId, storyboard, fitToBox, useCachedImages);

			if (resultErrors != null) {
				return resultErrors;
			}
			
			// Annotations are set up on the same report context after rendering.
			AnnotationProcess.setupAnnotations(reportContext);
			
			try {
				String style = component.getStyleHtml();
				// The widget canvas stylesheet is inlined and appended to the component's style. A
				// failure to read it only prints the stack, and the report still renders without
				// it.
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
			// A text id of zero shows as empty; otherwise the cached text loaded by
			// loadSlideContent is used, so the slide must be loaded first.
			if (UtilInteger.isNullOrZero(component.getComponentId())) {
				htmlText = "";
			} else {
				textBean = (TextEntityBean) component.getContent();
				htmlText = textBean.getText();
			}
			component.setContentHtml(htmlText);
			// The slide's heading and paragraph CSS comes with style tags unless the instance is
			// in the raw rendering mode.
			component.setStyleHtml(generateCss(storyboard, slide, !changed));
		} else if ("VIDEO".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {
			StringBuilder sbVideo = new StringBuilder();
			// Element ids come from the slide order; associated slides use fixed ids. Example:
			// order 3 gives "slide3Video", "slide3VideoDummy" and a hidden input "slideVideoId3";
			// an associated slide gives "assocVideo" and "slideVideoIdassociated".
			String sectionId = "slide" + slide.getSlideBean().getSlideOrder()
					+ "Video";
			if ("ASSOCIATEDCONTENT".equals(slide.getSlideBean()
					.getSlideTypeCode())) {
				sectionId = "assocVideo";
			}
			// A hidden holder and a white placeholder of the same size are written; the video
			// itself is not embedded here.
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
			// The stored video text is escaped before it goes into the value attribute, so quotes
			// or angle brackets cannot break out of the input.
			sbVideo.append("<input type=\"hidden\" id=\"slideVideoId"
					+ slideOrder + "\" value=\""
					+ escapeHtml(((TextEntityBean) component.getContent()).getText())
					+ "\"  />");
			component.setContentHtml(sbVideo.toString());

		} else if ("IMAGE".equals(component.getSlideComponentBean()
				.getComponentTypeCode())) {
			StringBuilder sbImage = new StringBuilder();

			// An image id of zero shows a placeholder only in edit mode and returns straight away,
			// so viewers get no markup for an empty image.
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
			// The id uses the slide id, not its order, and also forms the holder cell's id with
			// the suffix Holder.
			String imageSectionId = "slide" + slide.getSlideId() + "Image";

			String imageLoadStyle = "style=\"width:100%; height:100%;\"";
			String imageStyle = "";
			String imageDisplaySetting = null;
			SlidePropertyBean imageDisplayBean = component
					.getComponentProperty("IMAGEDISPLAY");
			if (imageDisplayBean != null) {
				imageDisplaySetting = imageDisplayBean.getFormatValue();
			}

			// Crop offsets come from the slide's properties and are escaped because they are
			// written into the style attribute.
			String imageCropX = escapeHtml(storyboard.getProperty("IMAGECROPX", slide
					.getSlideId()));
			String imageCropY = escapeHtml(storyboard.getProperty("IMAGECROPY", slide
					.getSlideId()));

			// CROPPED shifts the image by the crop offsets only when both are set; the display
			// settings are tested in turn, and each one fully replaces the style.
			if ("CROPPED".equals(imageDisplaySetting)) {
				if (imageCropX != null && imageCropY != null) {
					imageStyle = "style=\"position:relative; left: -"
							+ imageCropX + "px; top: -" + imageCropY + "px;\"";
				}
			}

			// Fit settings add 25 pixels to the box size. Example: height 300 gives height:325px,
			// and FITHEIGHT also applies the crop offsets.
			if ("FITHEIGHT".equals(imageDisplaySetting)) {
				imageStyle = "style=\"height:" + (height + 25)
						+ "px; position:relative; left: -" + imageCropX
						+ "px; top: -" + imageCropY + "px;\"";
			}

			// FITVIEW sets both dimensions, each 25 pixels larger than the box, and ignores the
			// crop.
			if ("FITVIEW".equals(imageDisplaySetting)) {
				imageStyle = "style=\"height: " + (height + 25)
						+ "px; width:" + (width + 25) + "px; \"";
			}

			// With no setting, an empty one or FITWIDTH, the width is 25 pixels larger than the
			// box and the crop offsets are applied. Example: width 400 gives width: 425px.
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
			// The onload handler is only added for slides with a positive id.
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
			// Background image components store only the image address as their HTML, for the page
			// to place itself.
			sbImage.append("MIImage.i4?imageId=" + component.getComponentId());
			component.setContentHtml(sbImage.toString());
		} else if ("SUBTITLE".equals(component.getSlideComponentBean()
				.getComponentTypeCode())
				|| "QUOTEATTRIBUTE".equals(component.getSlideComponentBean()
						.getComponentTypeCode())) {
			TextEntityBean textBean = null;
			String htmlText = null;
			// Subtitles and quote attributions render their cached text as is, or empty when the
			// id is zero.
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

	/**
	 * Null passes through unchanged, so escaping an unset property keeps it null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// Each character is checked once, so an ampersand in the input is never escaped twice.
		// Example: "a<b;" becomes "a&lt;b&#59;".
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

    private ActionErrors renderReportComponent(Integer inStoryboardId, SlideObject inSlide,
			SlideComponentObject inSlideComponent, ReportWrapperBean inReport,
			Map<String, String> outHTML, boolean inRefreshReportTables, String inTabId, SessionBean inSession,
			int inHeight, int inWidth, Integer inSnapshotId, boolean inRunReportBeforeRender,
			boolean inWrapOuterDiv, String inFilterParamString, boolean inFitHeight, boolean inFitWidth,
			boolean inBookmarkMode, boolean inCacheResult, String inModeOverride, StoryboardObject inStoryboard,
			boolean inAllFilters, boolean inAlwaysRunOdLookups) {
		// The inner div height defaults to the given height. When a slide is given, the
		// storyboard's NONTEXTHEIGHT property, escaped, is used instead.
		String innerDivHeight = inHeight + "";
		ActionErrors ae = null;
		try {
			// Every step below assumes a storyboard object is passed whenever a slide is.
			if (inSlide != null) {
				innerDivHeight = escapeHtml(inStoryboard.getProperty("NONTEXTHEIGHT", inStoryboardId));
			}
			String[] retval = null;
			boolean checkedValidSnapshot = false;
			String dataType = null;
			if (inReport != null) {
				if (inSlideComponent != null) {
					// A SNAPSHOT component names its snapshot in REPORTTYPEID. That id is looked
					// up among the report's snapshots and, when found, set as the next run
					// instance.
					SlidePropertyBean spb = inSlideComponent.getComponentProperty("REPORTTYPE");
					if (spb != null && "SNAPSHOT".equals(spb.getFormatValue()) ) {
						Integer snapshotId = Integer.valueOf(inSlideComponent.getComponentProperty("REPORTTYPEID").getFormatValue());
						for (ReportInstanceBean rib : inReport.getSnapshots()) {
							if (snapshotId.equals(rib.getReportInstanceId())) {
								inReport.setNextRunInstance(snapshotId);
								checkedValidSnapshot = true;
								break;
							}
						}
						// A snapshot that no longer exists shows a resource message with empty
						// style and script, and returns null so the slide still renders.
						if (checkedValidSnapshot == false) {
							inSlideComponent.setContentHtml("<div style=\"i4bodytext\">" + 
						          		 UtilString.getResourceString("mi.text.snapshots.deleted") + 
						          		 "</div>");
							inSlideComponent.setStyleHtml("");
							inSlideComponent.setJavascript("");
							return null;
						}
					}
					// In bookmark mode, apply the bookmark's filters and ordering to the report
					if (inBookmarkMode && spb != null && "BOOKMARK".equals(spb.getFormatValue())) {
						// In bookmark mode a BOOKMARK component applies its bookmark's filters and
						// ordering before running, and any failure goes to the catch below.
						if (inSlideComponent.getComponentProperty("REPORTTYPEID") != null) {
							ae = BookmarkProcess.setupReportForBookmark
									(null, inReport, Integer.valueOf(inSlideComponent.getComponentProperty("REPORTTYPEID").getFormatValue()));
							if (ae != null) {
								throw new ActionErrorsException(ae);
							}
						}
					}
					// A component with no REPORTTYPE is saved as LIVE and read back, so later
					// renders find it.
					if (spb == null) {
						ae = updateSlideComponentProperty
								("REPORTTYPE", "LIVE", inSlide, inSlideComponent);
						spb = inSlideComponent.getComponentProperty("REPORTTYPE");
					}
					// The data type comes from REPORTDATATYPE. When that is missing it is worked
					// out and saved: CHART for a REPORTANDCHART template, otherwise the template
					// code, and REPORT when the report has no usable chart.
					SlidePropertyBean datatypeSpb = inSlideComponent.getComponentProperties().get("REPORTDATATYPE");
					if (datatypeSpb == null) {
						if ("REPORTANDCHART".equals(inReport.getReportHeader().getReportTemplateCode())) {
							dataType = "CHART";
						} else {
							dataType = inReport.getReportHeader().getReportTemplateCode();
						}
						if (!inReport.hasUsableChart()) {
							dataType = "REPORT";
						}
						ae = updateSlideComponentProperty("REPORTDATATYPE", dataType, inSlide, inSlideComponent);

						if (ae != null) {
							return ae;
						}
					} else {
						// A stored REPORTANDCHART value is corrected to the report's current
						// template when the template has since changed.
						dataType = datatypeSpb.getFormatValue();
						String reportTemplate = inReport.getReportHeader().getReportTemplateCode();
						if ("REPORTANDCHART".equals(dataType)) {
							if (!"REPORTANDCHART".equals(reportTemplate)) {
								dataType = reportTemplate;
								ae = updateSlideComponentProperty("REPORTDATATYPE", dataType, inSlide, inSlideComponent);
							}
						}
					}
					// The slide's remembered override fills an empty mode override, and any
					// concrete data type then replaces it. Example: a REPORTANDCHART template with
					// a usable chart stores CHART, so both the override and the slide become
					// CHART. Only an unresolved REPORTANDCHART falls back to CHART below.
					if (inSlide.getOverrideTemplate() != null && (inModeOverride == null || inModeOverride.equals(""))) {
						inModeOverride = inSlide.getOverrideTemplate();
					}
					if (!"REPORTANDCHART".equals(dataType)) {
						inModeOverride = dataType;
						inSlide.setOverrideTemplate(dataType);
					}
					if (inModeOverride != null && !inModeOverride.equals("")) {
						dataType = inModeOverride;
						inSlide.setOverrideTemplate(inModeOverride);
					} else if ("REPORTANDCHART".equals(dataType) && inSlide != null) {
						dataType = "CHART";
						inSlide.setOverrideTemplate("CHART");
					}
					
					// A report without a default chart type always renders as REPORT, and that is
					// saved.
					if (inReport.getDefaultChartType() == null) {
						dataType = "REPORT";
						ae = updateSlideComponentProperty("REPORTDATATYPE", dataType, inSlide, inSlideComponent);
					}
					
				} else {
					// Without a component, the data type comes from the template alone.
					if ("REPORTANDCHART".equals(inReport.getReportHeader().getReportTemplateCode())) {
						dataType = "CHART";
					} else {
						dataType = inReport.getReportHeader().getReportTemplateCode();
					}
				}
				// Returns markup, style and script in array slots 0, 1 and 2.
				retval = runReportForStoryboard(inReport, inSession, inRefreshReportTables, inTabId, inHeight,inWidth,
						inSnapshotId, inFitHeight, inFitWidth, inRunReportBeforeRender, checkedValidSnapshot, dataType, 
						inFilterParamString, inStoryboardId, inCacheResult, inStoryboard, inAlwaysRunOdLookups || inAllFilters);
				
				// Every linked filter, parents and children alike, is excluded from the data
				// source, so linked prompts are not offered per slide.
				ReportFilterDataSourceImp ds = inStoryboard.getReportFilterDatasourceImp(inReport, inSession, inAllFilters);
				ArrayList<Integer> cIds;
				for (Integer pId : inStoryboard.getParentToChildFilterLink().keySet()) {
					ds.addExclusion(pId);
					cIds = (ArrayList<Integer>) (ArrayList) inStoryboard.getParentToChildFilterLink().get(pId);
					for (Integer cId : cIds) {
						ds.addExclusion(cId);
					}
				}
				// The slide is flagged as having filters as soon as one prompt filter is not
				// excluded; the local flag is set to 1 when a filter is found in the excluded
				// list.
				if (inSlide != null) {
					int promptFiltersNotExcluded;
					Collection<Integer> exList = ds.getExcludedList();
					for (ReportFilterBean rfb : inReport.getPromptFilters()) {
						promptFiltersNotExcluded = 0;
						Integer filterId = rfb.getFilterId();
						for (Integer exId : exList) {
							if (filterId.equals(exId)) {
								promptFiltersNotExcluded = 1;
								break;
							}
						}
						if (promptFiltersNotExcluded == 0) {
							inSlide.setHasFilters(true);
							break;
						}
					}
				}

				String componentHTML = null;
				// In the raw mode the report markup is used as it is. Otherwise it is wrapped in a
				// div with a fixed height and hidden overflow. Example: report 42 on slide 7 gives
				// "r42s7OuterDiv" around "r42InnerDiv".
				if (changed) {
					componentHTML = retval[0];
				} else {
					// With the outer wrapper, the markup is placed inside only for
					// ASSOCIATEDCONTENT slides; other slides get empty inner divs.
					if (inWrapOuterDiv) {
						StringBuffer sb = new StringBuffer();
						sb.append("<div id=\"r");
						sb.append(inReport.getReportHeader().getReportId());
						sb.append("s");
						sb.append(inSlide.getSlideBean().getSlideId());
						sb.append("OuterDiv\">");
						sb.append("\n<div id=\"r");
						sb.append(inReport.getReportHeader().getReportId());
						sb.append("InnerDiv\" style=\"height: " +  innerDivHeight + "px; overflow-y:hidden; overflow-x: hidden;\">");
						if ("ASSOCIATEDCONTENT".equals(inSlide.getSlideBean().getSlideTypeCode())) {
							sb.append(retval[0]);
						}
						sb.append("\n</div>");
						sb.append("\n</div>");
						componentHTML = sb.toString();
					} else {
						// Without the outer wrapper only the inner div is written, with hidden
						// vertical overflow.
						StringBuffer sb = new StringBuffer();
						sb.append("\n<div id=\"r");
						sb.append(inReport.getReportHeader().getReportId());
						sb.append("InnerDiv\" style=\"height: " +  innerDivHeight + "px; overflow-y:hidden;\">");
						sb.append(retval[0]);
						sb.append("\n</div>");
						componentHTML = sb.toString();
					}
				}
				// With a component the results are stored on it; otherwise they go into the output
				// map.
				if (inSlideComponent != null) {
					inSlideComponent.setContentHtml(componentHTML);
					inSlideComponent.setStyleHtml(retval[1]);
					inSlideComponent.setJavascript(retval[2]);
				} else {
					// Keys are HTML, STYLE and JAVACSRIPT, spelled as written, which readers of
					// the map must match.
					outHTML.put("HTML", componentHTML);
					outHTML.put("STYLE", retval[1]);
					outHTML.put("JAVACSRIPT", retval[2]);
				}
				
			} else {
				// No report means the user lacked access, so a warning from the resource bundle is
				// shown in its place.
				StringBuffer sb = new StringBuffer();
				sb.append("<div style=\"font-family: Helvetica; color: #CC0000;");
				sb.append("padding-bottom: 5px; text-align:center;\">");
				sb.append(UtilString.getResourceString("mi.text.export.storyboard.report.access.warning"));
				sb.append("</div>");
				
				if (inSlideComponent != null) {
					inSlideComponent.setContentHtml(sb.toString());
				} else {
					outHTML.put("HTML", sb.toString());
				}
			}
		} catch (ActionErrorsException aee) {
			// Only ActionErrorsException is caught and turned into the save error; other runtime
			// failures reach the caller.
			logger.error("Error: " + aee, aee);
			ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, 
				    new ActionError("error.process.save"));
		}
		return ae;
	}

	private String[] runReportForStoryboard(ReportWrapperBean inReport, SessionBean inSession,
			boolean inRefreshReportTables, String inTabId, int inHeight,int inWidth, Integer inSnapshotId,
			boolean inFitHeight, boolean inFitWidth, boolean inRunReportBeforeRender, boolean inSnapshotBool,
			String reportTemplate, String inFilterParamString, Integer inStoryboardId, boolean inCacheResult, 
			StoryboardObject inStoryboard, boolean inAlwaysRunReportLookups)
			throws ActionErrorsException {
		logger.debug("Entering runReport()");
        ActionErrors ae = null;
        // A missing or zero report id stops rendering with error.process.
        Integer reportId = inReport.getReportHeader().getReportId();

		// Validation
		if (reportId == null || Const.ZERO.equals(reportId)) {
			logger.debug("ReportId not specified");
			ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(ae);
		}
        
        // Filter parameters have the form "id=value|id=value", with "\|" escaping a pipe inside a
        // value. Values are URL-decoded, escaped pipes are restored, and keys are uppercased.
        // Example without percent escapes: "12=North|12V2=South\|East" gives {"12":"North",
        // "12V2":"South|East"}.
        if (inFilterParamString != null) {
			Map<String, String> params = new HashMap<String, String>();
			try {
				// A key must start with a digit and ends at the first '='; a value runs to the
				// next pipe that is not escaped.
				String patternString = "(?:^|\\|)(\\d+.*?)=((?:\\\\\\||[^\\|])*)";
				Pattern p = Pattern.compile(patternString);
				String key, value;
		        Matcher m = p.matcher(inFilterParamString);
		        while (m.find()) {
		        	key = m.group(1);
		           
		           	// Escaped pipes are only turned back into plain pipes after decoding, so the
		           	// decoding step cannot create or remove separators.
		           	value = UtilString.URLDecode (m.group(2)).replaceAll("\\\\\\|", "|");
		           	params.put(key.toUpperCase(), value);
		        }
			} catch (Exception e) {
				// Unparseable filter parameters are ignored.
			}
			
			// Prompt filters are rebuilt from the parameters. Only user-prompt filters are cloned,
			// and each clone takes its first value, second value (key id+"V2") and unit (key
			// id+"VALUEUNITCODE").
			inReport.resetPromptFilters();
			String filterOneString, filterTwoString,filterUnitString;
			for (ReportFilterBean rfb : (ArrayList<ReportFilterBean>) inReport.getAllFilters()) {
				ReportFieldTemplateBean rftb = inReport.getTemplateForFilter(rfb.getFilterId());
				if (!rfb.isUserPrompt(rftb, inReport)) {
					continue;
				}
				
				ReportFilterBean filter_clone = rfb.duplicate();
				filter_clone.setIgnore(false);
				filter_clone.setValueDataOne(params.get(filter_clone.getFilterId()));

				filterOneString = params.get(filter_clone.getFilterId().toString());
				filterTwoString = params.get(filter_clone.getFilterId()+"V2");
				filterUnitString = params.get(filter_clone.getFilterId()+"VALUEUNITCODE");
				filter_clone.setValueDataOne(filterOneString);
				filter_clone.setValueDataTwo(filterTwoString);
				filter_clone.setValueUnitCode(filterUnitString);
				// An incomplete prompt on a filter that may be omitted is marked ignored instead
				// of being applied with missing values.
				if (filter_clone.isPromptIncomplete(rftb, inReport)
						&& inReport.isAllowOmit(filter_clone.getFilterId())) {
					filter_clone.setIgnore(true);
				}

				inReport.setPromptFilter(filter_clone);

			}
        }
		// Run the report when requested
		if (inRunReportBeforeRender) {
			// The report and its related reports are run first only when asked; any errors are
			// thrown as ActionErrorsException.
			ae = MIReportGeneratorProcess.runReport(inReport, inSession, ReportRunner.RunMode.Report, null, inAlwaysRunReportLookups);
			if (ae != null) {
				throw new ActionErrorsException(ae);
			}
			ae = MIReportProcess.loadRelatedReports(null, inReport, inSession, true);
			if (ae != null) {
				throw new ActionErrorsException(ae);
			}
		} 
		// Check report access
		String subCat = inReport.getReportHeader().getSubCategoryCode();
		boolean buildNoAccess = false;
		// A blank subcategory counts as INDEX for the knowledge-base check.
		if (subCat == null || subCat.trim().length() == 0) {
			subCat = "INDEX";
		}

		// Reading needs READ on the report's category and subcategory, and JAVA reports also need
		// READ on their view.
		if (!inSession.hasKBAccess (inReport.getReportHeader().getIpOrg(),
				"REPORT", inReport.getReportHeader().getCategoryCode(),
				subCat, "READ")) {
			buildNoAccess = true;
		}
		if ("JAVA".equals(inReport.getReportHeader().getActionFamilyCode())) {
			if (!inSession.hasRVAccess(inReport.getReportHeader().getViewId(), "READ")) {
				buildNoAccess = true;
			}
		}
		// Without access a placeholder of the given height with a tooltip is returned, and style
		// and script are empty.
		if (buildNoAccess) {
			StringBuilder noAccessSb = new StringBuilder();
			noAccessSb.append("<div style=\"text-align:center; height:");
			noAccessSb.append(inHeight);
			noAccessSb.append("px;\" ");
			noAccessSb.append("title=\"");
			noAccessSb.append(UtilString.getResourceString("mi.text.noaccess"));
			noAccessSb.append("\" >");
			noAccessSb.append("<div class=\"storyboardNoAccess\"></div>");
			noAccessSb.append("<div class=\"storyboardNoAccessGhost\"></div>");
			noAccessSb.append("</div>");
			return new String[] {noAccessSb.toString(), "", ""};
		}
		logger.debug("runReport() completed successfully");
		return new String[] {"", "", ""};
	}
	
	public void loadStoryboardThumbnails(List<ReportHeaderBean> reportHeaders, StoryboardObject inStoryboard) {
		logger.debug("Entering loadStoryboardThumbnails()");

		String thumbUrl = null;
		// Each slide starts with no thumbnail, and later components override earlier ones; TEXT
		// components never give one.
		for (SlideObject so : inStoryboard.getSlides()) {
			thumbUrl = null;
			for (SlideComponentObject sco : so.getSlideComponentsAsList()) {
				if ("TEXT".equals(sco.getComponentTypeCode())) {
					continue;
				}
				// A REPORT thumbnail comes from the thumbnail cache at the 240x140 size, but only
				// for reports in the supplied header list.
				if ("REPORT".equals(sco.getComponentTypeCode())) {
					for (ReportHeaderBean rhb : reportHeaders) {
						if ((rhb.getReportId()).equals(sco.getComponentId())) {
							thumbUrl = ReportThumbnailCache.instance().getReportThumbnailURL(rhb.getReportId(), 
									ReportThumbnailId.ReportThumbSize.THUMB_240_140);
							so.setThumbnailUrl(thumbUrl);
							break;
						}
					}
					continue;
				}
				// IMAGE thumbnails use the image address with a 200x200 scaling parameter; VIDEO
				// uses a fixed movie image.
				if ("IMAGE".equals(sco.getComponentTypeCode())) {
					thumbUrl = "MIImage.i4?imageId=" + sco.getComponentId() + "&thumbSize=THUMB_SCALE_200x200";
					so.setThumbnailUrl(thumbUrl);
					continue;
				} 
				if ("VIDEO".equals(sco.getComponentTypeCode())) {
					thumbUrl = "images/movie_slide.png";
					so.setThumbnailUrl(thumbUrl);
				} 
			}
			// A slide with no usable thumbnail has its address cleared, so a value from an earlier
			// load does not remain.
			if (thumbUrl == null || thumbUrl.trim().length() == 0) {
				so.setThumbnailUrl(null);
			}
		}
		logger.debug("loadStoryboardThumbnails() completed successfully");
	}

	//****
	//  Set favourite items
	//****
	
	public ActionErrors toggleStoryboardFavourite (StoryboardObject inStoryboard, SessionBean inSession)  {
		logger.debug("Entering toggleStoryboardFavourite()");

		// Without a person id there is nothing to store, and the toggle quietly succeeds.
		if (inSession.getPrsnBean().getIpPerson() == null) {
			return null;
		}
		ActionErrors ae = null;
		DBAction act = null;
		logger.debug("Entering toggleStoryboardFavourite()");
		try {
			i4DateTime idt = new i4DateTime("GMT");
			act = new DBAction();
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			// The cached favourite decides the direction: none cached means insert a FAVOURITE row
			// with today's dates and cache it.
			if (inStoryboard.getStoryboardFavourite() == null) {
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(inSession.getPrsnBean().getIpPerson());
				pfb.setContentTypeCode("STORYBOARD");
				pfb.setContentId(inStoryboard.getStoryboardId());
				pfb.setCreateByCode("WEB");
				pfb.setFavouriteTypeCode("FAVOURITE");
				pfb.setStartDate(idt.getCurrentSQLDate());
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setLastAccessDate(idt.getCurrentSQLDate());
				pfm.insertPersonFavourite(act, pfb);
				inStoryboard.setStoryboardFavourite(pfb);
			} else {
				// Otherwise the row is deleted by the same key used by isFavourite, and the cache
				// is cleared.
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(inSession.getPrsnBean().getIpPerson());
				pfb.setContentTypeCode("STORYBOARD");
				pfb.setContentId(inStoryboard.getStoryboardId());
				pfb.setFavouriteTypeCode("FAVOURITE");
				pfb.setCreateByCode("WEB");
				pfm.deletePersonFavourite(act, pfb);
				inStoryboard.setStoryboardFavourite(null);
			}
			// FAVEADD is recorded on both paths, on the same connection and before the commit.
			Map eventAttr = new HashMap<>();
			eventAttr.put("storyboard", inStoryboard.getStoryboardId());
			MIReportProcess.createEvent(act, "STORYBOARD"
					, "FAVEADD", eventAttr, inSession.getPrsnBean().getIpPerson()
					, inStoryboard.getStoryboardId(), inSession.getOrgBean().getIpOrg()
					, inSession.getRemoteHost(), inStoryboard.getStoryboardId());

			
			act.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, 
					    new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (act != null) {
					act.disconnect();
				}
			} catch (Exception e) { 
				logger.error(e);
			}
		}
		logger.debug("toggleStoryboardFavourite() completed successfully");
		return null;
		
	}

	public boolean doesUserHaveStoryboardAccess(DBAction inAct, StoryboardObject inStoryboard, SessionBean inSession,
			String inAccessCode) throws ActionErrorsException {
		// The connection argument is not used; a null one is passed, so the check opens its own.
		// The level found is recorded on the object.
		return checkStoryboardAccess(null, inStoryboard.getStoryboardBean(), inSession, inAccessCode, inStoryboard, null, null);
	}
	
	public boolean doesUserHaveStoryboardAccess(DBAction inAct, StoryboardBean inStoryboardBean, SessionBean inSession,
			String inAccessCode) throws ActionErrorsException {
		// Checks by session, without recording an access level.
		return checkStoryboardAccess(inAct, inStoryboardBean, inSession, inAccessCode, null, null, null);
	}
	
	public boolean doesUserHaveStoryboardAccess(DBAction inAct, StoryboardBean inStoryboardBean, String inAccessCode, 
			Integer inSlideId, Integer inComponentId) throws ActionErrorsException {
		// Without a session, the last two arguments reach checkStoryboardAccess as the person id
		// and the org id; storyboardAccess passes a person id and the current org id here.
		return checkStoryboardAccess(inAct, inStoryboardBean, null, inAccessCode, null, inSlideId, inComponentId);
	}

    private boolean checkStoryboardAccess(DBAction action, StoryboardBean storyboardBean, SessionBean bean, String crudCode, StoryboardObject storyboardObject, Integer prsnId, Integer orgId) throws ActionErrorsException {
        // With a session, the person and the person-search org come from it and any ids passed in
        // are ignored.
        if (bean != null) {
            prsnId = bean.getPrsnBean().getIpPerson();
            orgId = bean.getPersonSearchIpOrg();
        }

        boolean access = false;
        // Guests can only ever read.
        if ((bean != null && bean.getCurrRole().isGuest()) && !"READ".equals(crudCode)) {
            return false;
        }

        int count = 0;
        boolean storyboardadmin = false;
        // Admin rights come from a role lookup in the database when there is no session, and from
        // the session's functions otherwise.
        if (bean == null) {
            storyboardadmin = hasRoleAccess(action, prsnId, orgId, "STORYBOARDADMIN", null);
        } else {
            storyboardadmin = bean.hasFunction("STORYBOARDADMIN");
        }

        // An admin or a role with the matching CRUD right is required first; anyone else is
        // refused at once.
        if (storyboardadmin || checkUsersStoryboardRoleAccess(action, bean, prsnId, orgId, crudCode)) {
            if ("UPDATE".equals(crudCode) || "DELETE".equals(crudCode)) {
                // UPDATE and DELETE need the storyboard to belong to the user's org. READ also
                // allows storyboards of the org Const.UNO.
                if (!orgId.equals(storyboardBean.getIpOrg())) {
                    return false;
                }
            } else {
                if (!(orgId.equals(storyboardBean.getIpOrg()) || Const.UNO.equals(storyboardBean.getIpOrg()))) {
                    return false;
                }
            }
            // With a session, and when both category codes are set, the knowledge-base right for
            // that category and this CRUD code is required too.
            if ((bean != null) && (storyboardBean.getCategoryCode() != null) && (storyboardBean.getSubCategoryCode() != null)) {
                if (!bean.hasKBAccess(storyboardBean.getIpOrg(), "REPORT", storyboardBean.getCategoryCode(), storyboardBean.getSubCategoryCode(), crudCode)) {
                    return false;
                }
            }
            // The owner of an untitled storyboard, which is how createStoryboard leaves it, gets
            // DELETE level straight away.
            if (prsnId.equals(storyboardBean.getIpOwner()) && storyboardBean.getTitle() == null) {
                if (storyboardObject != null) {
                    storyboardObject.setAccessLevel("DELETE");
                }
                return true;
            } //else do checks below
        } else {
            return false;
        }

        // Admins that passed the org checks get DELETE level without the private list being
        // consulted.
        if (storyboardadmin) {
            if (storyboardObject != null) {
                storyboardObject.setAccessLevel("DELETE");
            }
            return true;
        }

        // A connection is opened only when none was given, and then it is closed in the finally
        // block.
        boolean closeAction = action != null ? false : true;
        try {
            if (closeAction) {
                action = new DBAction();
            }
            AccessGroupFlatManager agfMgr = new AccessGroupFlatManager();
            AccessLevelManager alMgr = new AccessLevelManager();

            // The person's group memberships are fetched once and used to match GROUP rows in the
            // private access list.
            Map map = agfMgr.selectAccessGroupGroups(action, prsnId);

            List allAccessLevels = alMgr.selectAccessLevels(action, storyboardBean.getStoryboardId(), "PRIVATESTORYBOARD");
            Iterator iterator = allAccessLevels.iterator();

            while (iterator.hasNext()) {
                AccessLevelBean alb = (AccessLevelBean) iterator.next();
                // PERSON rows match the person's id and GROUP rows match a group the person is in;
                // any other subject is skipped.
                if ("PERSON".equals(alb.getAccessSubjectCode())) {
                    if (!prsnId.equals(alb.getAccessGroupId())) {
                        continue;
                    }
                } else if ("GROUP".equals(alb.getAccessSubjectCode())) {
                    if (!map.containsKey(alb.getAccessGroupId())) {
                        continue;
                    }
                } else { //else not for this person
                    continue;
                }
                //else for this person
                if (storyboardObject != null) {
                    // Each matching row overwrites the recorded level, so the level left is that
                    // of the last row matched before the loop stops.
                    storyboardObject.setAccessLevel(alb.getAccessLevelCode());
                }
                // READ is granted by any matching row, UPDATE by an UPDATE or DELETE row, DELETE
                // only by a DELETE row. Example: a GROUP READ row then a PERSON UPDATE row,
                // checked for UPDATE, records READ, then UPDATE, and grants.
                if ("READ".equals(crudCode)) {
                    access = true;
                    break;
                } else if ("UPDATE".equals(crudCode)) {
                    if ("UPDATE".equals(alb.getAccessLevelCode()) || "DELETE".equals(alb.getAccessLevelCode())) {
                        access = true;
                        break;
                    }
                } else if ("DELETE".equals(crudCode)) {
                    if ("DELETE".equals(alb.getAccessLevelCode())) {
                        access = true;
                        break;
                    }
                }

            } //iterator

            // Storyboards owned by an organisation grant READ when no private row did.
            if (!access) {
                if ("ORGANISATION".equals(storyboardBean.getOwnerTypeCode())) {
                    if ("READ".equals(crudCode)) {
                        access = true;
                        if (storyboardObject != null) {
                            storyboardObject.setAccessLevel("READ");
                        }
                    }
                }
            }

            return access;

        } catch (Exception e) {
            // Failures become ActionErrorsException with the load error.
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (closeAction) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean doesGroupHaveStoryboardAccess(DBAction action, String crudCode, StoryboardBean storyboardBean, Integer prsnId) throws ActionErrorsException {
        boolean closeAction = action != null ? false : true;

        try {
            if (closeAction) {
                action = new DBAction();
            }
            AccessLevelManager alMgr = new AccessLevelManager();
            // Rows are matched on the access group id alone, whatever their subject code.
            List allAccessLevels = alMgr.selectAccessLevels(action, storyboardBean.getStoryboardId(), "PRIVATESTORYBOARD");

            boolean read = false, update = false, delete = false;
            // Organisation-owned storyboards grant every CRUD code to a group.
            if ("ORGANISATION".equals(storyboardBean.getOwnerTypeCode())) {
                return true;
            } else {
                Iterator iterator = allAccessLevels.iterator();
                while (iterator.hasNext()) {
                    AccessLevelBean alb = (AccessLevelBean) iterator.next();
                    // DELETE implies UPDATE and READ, and UPDATE implies READ. Example: a single
                    // UPDATE row answers true for READ and UPDATE and false for DELETE.
                    if (alb.getAccessGroupId().equals(prsnId)) {
                        if ("DELETE".equals(alb.getAccessLevelCode())) {
                            read = true;
                            update = true;
                            delete = true;
                            continue;
                        }
                        if ("UPDATE".equals(alb.getAccessLevelCode())) {
                            read = true;
                            update = true;
                            continue;
                        }
                        if ("READ".equals(alb.getAccessLevelCode())) {
                            read = true;
                            continue;
                        }
                    }
                }
            }

            // Any CRUD code other than DELETE, UPDATE or READ is refused.
            if ("DELETE".equals(crudCode)) {
                return delete;
            }
            if ("UPDATE".equals(crudCode)) {
                return update;
            }
            if ("READ".equals(crudCode)) {
                return read;
            }
            return false;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (closeAction) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean storyboardAccess(DBAction action, StoryboardBean storyboardBean, SessionBean bean, String crudCode, PersonSearchBean psb, Integer currentOrgId) throws ActionErrorsException {
        boolean closeAction = action != null ? false : true;
        try {
            if (closeAction) {
                action = new DBAction();
            }
            // GROUP subjects go to the group check. Everyone else goes to the session-less user
            // check, with the person's id and the current org id.
            if ("GROUP".equals(psb.getSubjectType())) {
                return doesGroupHaveStoryboardAccess(action, crudCode, storyboardBean, psb.getIpPerson());
            } else {
                return doesUserHaveStoryboardAccess(action, storyboardBean, crudCode, psb.getIpPerson(), currentOrgId);
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (action != null) {
                    if (closeAction) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean checkUsersStoryboardRoleAccess(DBAction parentAction, SessionBean bean, Integer prsnId, Integer orgId, String accessLevel) throws ActionErrorsException {

        boolean closeAction = parentAction != null ? false : true;
        try {
            if (closeAction) {
                parentAction = new DBAction();
            }

            String crudCode = null;
            // Access levels map to the single-letter CRUD codes R, U and D. Any other level logs a
            // warning and is refused.
            if ("READ".equals(accessLevel)) {
                crudCode = "R";
            } else if ("UPDATE".equals(accessLevel)) {
                crudCode = "U";
            } else if ("DELETE".equals(accessLevel)) {
                crudCode = "D";
            } else {
                logger.warn("Invalid accessLevel: " + accessLevel);
                return false;
            }

            // The session's current role decides when a session exists; otherwise the person's
            // stored roles are looked up.
            if (bean != null) {
                if (bean.getCurrRole().isCRUD("STORYBOARD", crudCode)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (hasRoleAccess(parentAction, prsnId, orgId, "STORYBOARD", crudCode)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (parentAction != null) {
                    if (closeAction) {
                        parentAction.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

    }

    public Integer getUserEditingStoryboard(DBAction parentAction, Integer storyboardId) throws ActionErrorsException {
        boolean closeAction = parentAction != null ? false : true;
        try {
            if (closeAction) {
                parentAction = new DBAction();
            }
            StoryboardManager man = new StoryboardManager();
            // Only the latest DRAFT is looked at, without an on-behalf filter.
            StoryboardBean a = man.selectStoryboardLatestInternal(parentAction, storyboardId, null, "DRAFT");
            if (a == null) {
                return null;
            }
            // Its last modifier is reported only while logged in, so a draft left by someone who
            // has logged out is not shown as being edited.
            if (SysSessionListener.isUserLoggedIn(a.getIpLastModifier())) {
                return a.getIpLastModifier();
            }
            return null;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (closeAction) {
                    if (parentAction != null) {
                        parentAction.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean canUserCopyStoryboard(DBAction action, StoryboardBean storyboard, SessionBean bean) throws ActionErrorsException {

        // Copying needs READ on the storyboard, a role that is not a guest, and both create and
        // update rights on STORYBOARD.
        if (!doesUserHaveStoryboardAccess(action, storyboard, bean, "READ")) {
            return false;
        }

        if (bean.getCurrRole().isGuest()) {
            return false;
        }

        if (!bean.getCurrRole().isCRUD("STORYBOARD", "CU")) {
            return false;
        }

        return true;
    }

    public ActionErrors reorderSlide(StoryboardObject storyboardObject, DBAction action, int fromSlide, int toSlide, Integer prsnId, Integer orgId) throws Exception {
        // The target is capped at the storyboard length. A forward move is reduced by one because
        // the moved slide is taken out before renumbering. Example: moving slide 2 to 4 in five
        // slides gives 3, which places it just before the slide that was at 4; a target of 9
        // becomes 5.
        if (toSlide > storyboardObject.getStoryboardLength()) {
            toSlide = storyboardObject.getStoryboardLength();
        } else if (fromSlide < toSlide) {
            toSlide--;
        }

        return changeSlideOrder(storyboardObject, action, fromSlide, toSlide, prsnId, orgId);
    }

    public ActionErrors changeSlideOrder(StoryboardObject storyboardObj, DBAction parentAction, int fromSlide, int toSlide, Integer prsnId, Integer orgId) throws Exception {
        logger.debug("Entering changeSlideOrder()");

        boolean closeAction = true;
        DBAction action = null;
        ActionErrors errors = null;
        try {
            if (parentAction != null) {
                closeAction = false;
                action = parentAction;
            } else {
                action = new DBAction();
            }
            // Slides are sorted by order first, so renumbering follows the current order.
            Collections.sort(storyboardObj.getSlides(), new Comparator<SlideObject>() {
                public int compare(SlideObject o1, SlideObject o2) {
                    return o1.getSlideBean().getSlideOrder().compareTo(o2.getSlideBean().getSlideOrder());
                }
            });

            // The moved slide is looked up by its order number and taken out of the list.
            SlideObject slideBeingMoved = storyboardObj.getSlide(fromSlide);

            storyboardObj.getSlides().remove(slideBeingMoved);

            // The remaining slides are numbered from 1, and those at or after the target move up
            // one to leave a gap. ASSOCIATEDCONTENT slides keep their order and are not counted.
            // Example: [1,3,4,5] with target 3 become 1,2,4,5, and the moved slide takes 3.
            int count = 1;
            for (SlideObject slideO : storyboardObj.getSlides()) {
                if ("ASSOCIATEDCONTENT".equals(slideO.getSlideBean().getSlideTypeCode())) {
                    continue;
                }
                slideO.getSlideBean().setSlideOrder(count);
                int ord = slideO.getSlideBean().getSlideOrder();
                if (ord >= toSlide) {
                    slideO.getSlideBean().setSlideOrder(ord + 1);
                }
                count++;
            }

            // The moved slide is added back with the target order; the list is sorted again after
            // saving.
            slideBeingMoved.getSlideBean().setSlideOrder(toSlide);
            storyboardObj.addSlide(slideBeingMoved);

            Timestamp ts = i4DateTime.getCurrentTimestamp("GMT");

            // When a slide lands in position 2 and there are more than two slides, slide 2 takes
            // slide 3's section, unless either of them is a section title.
            if (toSlide == 2) {
                if (storyboardObj.getStoryboardLength() > 2) {
                    SlideObject so2 = storyboardObj.getSlide(2);
                    SlideObject so3 = storyboardObj.getSlide(3);
                    if (!"SECTIONTITLE".equals(so2.getSlideBean().getSlideTypeCode()) && !"SECTIONTITLE".equals(so3.getSlideBean().getSlideTypeCode())) { //only update if BOTH slides 2 and 3 are not SECTIONTITLEs
                        so2.getSlideBean().setSectionId(so3.getSectionId());
                    }
                }

            }
            // Every slide goes through saveSlides2, so every changed order is written in one
            // transaction.
            errors = saveSlides2(storyboardObj.getStoryboardBean().getVersionId(), action, storyboardObj.getSlides(), false, ts, false, prsnId, orgId);
            if (errors != null) {
                return errors;
            }

            if (closeAction == true) {
                action.commit();
            }

            // The list is sorted again so the object reflects the new order for the next render.
            Collections.sort(storyboardObj.getSlides(), new Comparator<SlideObject>() {
                public int compare(SlideObject o1, SlideObject o2) {
                    return o1.getSlideBean().getSlideOrder().compareTo(o2.getSlideBean().getSlideOrder());
                }
            });

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (action != null) {
                    if (closeAction == true) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("changeSlideOrder() completed successfully");

        return errors;
    }

    public ActionErrors savePrivateAccessList(List<PersonSearchBean> addedPersonsList, List<PersonSearchBean> wholePersonsList, StoryboardObject storyboardObj) {

        DBAction action = null;
        logger.debug("Entering addPrivateAccessList()");
        // Organisation-owned storyboards skip the subscription clean-up and do not store READ
        // entries.
        boolean isOrgStoryboard = false;
        if ("ORGANISATION".equals(storyboardObj.getStoryboardBean().getOwnerTypeCode())) {
            isOrgStoryboard = true;
        }
        try {
            action = new DBAction();
            AccessLevelManager alMgr = new AccessLevelManager();

            List indivChangedUsers = new ArrayList(); //get only added users

            // People in the added list who are not yet in the whole list are collected, and for
            // each one any COMMENTSUBSCRIBE favourite and PRIVATEDISCUSSIONINVITE row on
            // storyboards is deleted. saveStoryboard passes null here, so it never triggers this
            // step.
            if (!isOrgStoryboard && addedPersonsList != null) {
                for (PersonSearchBean personBeenAdded : addedPersonsList) {
                    boolean foundIt = false;
                    for (PersonSearchBean personInAP : wholePersonsList) {
                        if (personBeenAdded.getIpPerson().equals(personInAP.getIpPerson())) {
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt) { //person with specific access not already in the access list
                        indivChangedUsers.add(personBeenAdded);
                    }
                }
            }
            Iterator indiIter = indivChangedUsers.iterator();
            while (indiIter.hasNext()) {
                PersonSearchBean psb = (PersonSearchBean) indiIter.next();

                // Both deletes go through savePersonFavourite on this connection, using the delete
                // change status.
                PersonFavouriteBean pfb = new PersonFavouriteBean();
                pfb.setIpPerson(psb.getIpPerson());
                pfb.setContentTypeCode("STORYBOARD");
                pfb.setFavouriteTypeCode("COMMENTSUBSCRIBE");
                pfb.setEBChangeStat(EntityBean.EBC_DELETE);
                ActionErrors errors = savePersonFavourite(action, pfb);
                if (errors != null) {
                    return errors;
                }

                PersonFavouriteBean pfb2 = new PersonFavouriteBean();
                pfb2.setIpPerson(psb.getIpPerson());
                pfb2.setContentTypeCode("STORYBOARD");
                pfb2.setCreateByCode("PRIVATEDISCUSSIONINVITE");
                pfb2.setEBChangeStat(EntityBean.EBC_DELETE);
                errors = savePersonFavourite(action, pfb2);
                if (errors != null) {
                    return errors;
                }
            }

            // All private access rows for the storyboard are replaced with the whole list on every
            // save.
            alMgr.deleteAccessLevels(action, storyboardObj.getStoryboardId(), "PRIVATESTORYBOARD");
            Iterator i = null;
            i = wholePersonsList.iterator();
            AccessLevelBean db = null;
            while (i.hasNext()) {
                PersonSearchBean psb = (PersonSearchBean) i.next();
                // On organisation storyboards READ entries, in any letter case, are not stored,
                // since checkStoryboardAccess already grants READ there through ownership.
                if (!isOrgStoryboard || !"READ".equalsIgnoreCase(psb.getAccessLevel())) { //READ entries are not saved on organisation storyboards
                    db = new AccessLevelBean();
                    db.setEntityId(storyboardObj.getStoryboardId());
                    db.setEntityTypeCode("PRIVATESTORYBOARD");
                    db.setAccessSubjectCode(psb.getSubjectType());
                    db.setAccessGroupId(psb.getIpPerson());
                    db.setAccessLevelCode(psb.getAccessLevel());
                    alMgr.insertAccessLevel(action, db);
                }
            }

            action.commit();
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("exiting addPrivateAccessList()");
        return null;
    }

    public ActionErrors loadPrivateAccessList(DBAction parentAction, StoryboardObject storyboardObj) {

        ActionErrors errors = null;
        boolean closeAction = parentAction != null ? false : true;
        logger.debug("Entering loadPrivateAccessList()");

        DBAction action = null;
        // The list is emptied first, so a failed load leaves it empty instead of half stale.
        storyboardObj.getPrivateAccessList().clear();

        try {
            if (closeAction) {
                action = new DBAction();
            } else {
                action = parentAction;
            }
            AccessLevelManager alMgr = new AccessLevelManager();
            AccessGroupManager agMgr = new AccessGroupManager();
            PersonManager prsnMgr = new PersonManager();

            List allAccessLevels = alMgr.selectAccessLevels(action, storyboardObj.getStoryboardId(), "PRIVATESTORYBOARD");
            // A storyboard with no rows gets its author as the only entry with DELETE level, and
            // that entry is saved at once on a separate connection.
            if (allAccessLevels.isEmpty()) { //populate the list with the author name
                PersonSearchBean psb = new PersonSearchBean();
                PersonBean author = prsnMgr.selectPerson(action, storyboardObj.getStoryboardBean().getIpAuthor());
                psb.setAccessLevel("DELETE");
                psb.setSubjectType("PERSON");
                psb.setIpPerson(author.getIpPerson());
                psb.setFullName(author.getFormattedFullName());
                psb.setEmailAddress(MIReportProcess.loadEmailAddress(action, storyboardObj.getStoryboardBean().getIpAuthor()));
                storyboardObj.getPrivateAccessList().add(psb);

                // The rows just saved are not read again; the object keeps the author entry built
                // above.
                errors = savePrivateAccessList(null, storyboardObj.getPrivateAccessList(), storyboardObj);
                if (errors != null) {
                    return errors;
                }
            }

            // Each row becomes a person-search entry with its level, subject type and id.
            Iterator i = allAccessLevels.iterator();

            while (i.hasNext()) {
                AccessLevelBean alb = (AccessLevelBean) i.next();
                PersonSearchBean psb = new PersonSearchBean();
                psb.setAccessLevel(alb.getAccessLevelCode());
                psb.setSubjectType(alb.getAccessSubjectCode());
                psb.setIpPerson(alb.getAccessGroupId());

                // Groups show their short description with "Group" in the email slot; people show
                // their formatted name and their email address.
                if (alb.getAccessSubjectCode().equals("GROUP")) {
                    psb.setFullName(agMgr.selectAccessGroup(action, alb.getAccessGroupId()).getShortDescription());
                    psb.setEmailAddress("Group");
                } else {
                    PersonBean person = prsnMgr.selectPerson(action, alb.getAccessGroupId());
                    psb.setFullName(person.getFormattedFullName());
                    psb.setEmailAddress(MIReportProcess.loadEmailAddress(action, alb.getAccessGroupId()));
                }

                storyboardObj.getPrivateAccessList().add(psb);
            }

        } catch (Exception e) {
            logger.error(e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (action != null) {
                    if (closeAction) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("exiting loadPrivateAccessList()");
        return errors;
    }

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
			// The slide is removed from the object before the database work, so it is gone from
			// memory even if a delete below fails.
			storyboard.removeSlide(slide);
		}
		
		// Open and manage our own connection when none was passed in
		try {
			if (db == null) {
				transactional = false;
				db = new DBAction();
			}

			// The slide row is always deleted; the acting person is passed to the manager.
			slideManager.deleteSlide(db, slide.getSlideBean(), userId);
			// Components and their properties are deleted only for slides that are not templates,
			// since a template's content lives on its parent template.
			if (!slide.isTemplate()) {
				for (SlideComponentObject sco : slide.getSlideComponentsAsList()) {
					componentManager.deleteSlideComponent(db, sco.getSlideComponentBean());
					for (SlidePropertyBean spb : sco.getComponentPropertiesAsList()) {
						propertyManager.deleteSlideProperty(db, spb, spb.getStatusCode());
					}
				}
			} 
			
			// The slide's own properties are skipped for templates for the same reason.
			if (!slide.isTemplate()) {
				for (SlidePropertyBean spb : slide.getSlidePropertiesAsList()) {
					propertyManager.deleteSlideProperty(db, spb, spb.getStatusCode());
				}
			}

			// A CONTENT slide also deletes its associated content slides, by recursion on the same
			// connection.
			if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode())) {
				for (SlideObject sub : storyboard.getAssociatedContentSlides(slide.getSlideId())) {
					deleteSlide(db, storyboard, sub, updateBean, userId);
				}
			}
			
			// Commits only when the connection was opened here.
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
		// With a parent storyboard the copy is first placed after the last slide, at length plus
		// one, and may be moved afterwards.
		if (parent != null) {
			sorder = parent.getStoryboardLength() + 1;
		}
		
		// Initialize the new slide object
		SlideObject newSlideObject = newslide;
		if (newslide == null) {
			newSlideObject = new SlideObject();
		}
		
		// Copy the slide bean
		SlideBean newBean = new SlideBean(orig.getSlideBean(), userId);
		// The end position is used only when an order is requested.
		if (order != null) {
			newBean.setSlideOrder(sorder);
		}
		// A given parent id, for example a new CONTENT slide for its associated slides, replaces
		// the one copied from the original.
		if (parentId != null) {
			newBean.setParentSlideId(parentId);
		}
		// Without a target storyboard the original's storyboard id is used for saving, so the copy
		// lands beside the original.
		if (storyboardId != null) {
			newBean.setStoryboardId(storyboardId);
		}
		else {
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
			// The first save gives the new bean its slide id, which the components and properties
			// below need.
			errors = saveSlides2(storyboardId, db, listToSave, false, newTime, false, userId, statusCode);
			if (errors != null) { return errors; }
			
			// Every copied component and property is keyed to this new slide id.
			Integer newparId = newBean.getSlideId();
			
			for (SlideComponentObject sco : orig.getSlideComponentsAsList()) {
				SlideComponentObject newsco = new SlideComponentObject();
				
				// Each component is copied onto the new slide with a fresh bean.
				SlideComponentBean newscb = new SlideComponentBean(newparId, sco.getSlideComponentBean());
				// With copyText, text-bearing components get their own new text row holding the
				// same text, so later edits to the copy leave the original alone. Content not yet
				// cached is loaded first.
				if (copyText && 
						("TEXT".equals(newscb.getComponentTypeCode()) || 
						 "VIDEO".equals(newscb.getComponentTypeCode()) || 
						 "SUBTITLE".equals(newscb.getComponentTypeCode()) || 
						 "QUOTEATTRIBUTE".equals(newscb.getComponentTypeCode()))) {
					TextEntityBean newText = new TextEntityBean();
					TextEntityBean te = (TextEntityBean)sco.getContent();
					if (te == null) {
						te = TextProcess.loadText(db, sco.getComponentId());
						sco.setContent(te);
					}
					if (te != null) {
						errors = saveText(db, te.getText(), storyboardId, orig.getSlideBean().getSlideTypeCode(), newText, statusCode, userId);
						if (errors != null) { return errors; }
						newscb.setComponentId(newText.getTextId());
					}
				}
				
				// A deep copy turns a report component into an IMAGE with id zero and keeps only
				// its size and position properties.
				if (deepCopy && "REPORT".equals(sco.getSlideComponentBean().getComponentTypeCode())) {
					// Image created from report so store render image size and position (others have no business there)
					newscb.setComponentId(0);
					// Other properties are left out because they describe the report, not the
					// image.
					newscb.setComponentTypeCode("IMAGE");
					for (SlidePropertyBean p : sco.getComponentPropertiesAsList()) {
						if (!"CONTENTSIZE".equals(p.getFormatKey()) && !"CONTENTPOSITION".equals(p.getFormatKey())) {
							continue;
						}
						SlidePropertyBean newProp = new SlidePropertyBean(storyboardId, newparId, p);
						newProp.setFormatLevelId(newscb.getComponentId());
						newProp.setFormatLevelType("IMAGE");
						newsco.addComponentProperty(newProp);
					}
				} else {
					// Otherwise every component property is copied and pointed at the component's
					// id, which may be a new text id.
					for (SlidePropertyBean fcb : sco.getComponentPropertiesAsList()) {
						// Save property bean associated with the component
						SlidePropertyBean newfcb = new SlidePropertyBean(storyboardId, newparId, fcb);
						newfcb.setFormatLevelId(newscb.getComponentId());
						newsco.addComponentProperty(newfcb);
					}
				}

				// Set new component and properties to the new slide object
				newsco.setSlideComponentBean(newscb);
				newSlideObject.addSlideComponent(newsco);
			}
			
			// Slide properties are copied with their level id set to the new slide.
			for (SlidePropertyBean pbb : orig.getSlidePropertiesAsList()) {
				// Save property bean associated with the slide
				SlidePropertyBean newpbb = new SlidePropertyBean(storyboardId, newparId, pbb);
				newpbb.setFormatLevelId(newparId);
				newSlideObject.addSlideProperty(newpbb);
			}

			// Save all of the associated beans.  
			listToSave.clear();
			// The second save writes the components and properties now attached to the new slide.
			listToSave.add(newSlideObject);
			
			// Errors from this save stop the copy; on a caller's connection nothing has been
			// committed yet.
			errors = saveSlides2(storyboardId, db, listToSave, false, newTime, false, userId, statusCode);
			if (errors != null) { return errors; }
			
			// For a deep copy with an order, the slide is added to the storyboard and moved from
			// the end to the requested position.
			if (parent != null && order != null && deepCopy) {
				// Add the new slide to the passed in StoryboardObject
				parent.addSlide(newSlideObject);
				
				errors = changeSlideOrder(parent, db, sorder, order, userId, statusCode);
				if (errors != null) { return errors; }
			}
			
			if (parent != null) {
				// Unless copyContent is set, a CONTENT slide also copies its associated slides
				// under the new slide as their parent, by recursion on the same connection.
				if (!copyContent && "CONTENT".equals(orig.getSlideBean().getSlideTypeCode())) {
					for (SlideObject sub : parent.getAssociatedContentSlides(orig.getSlideBean().getSlideId())) {
						SlideObject newSub = new SlideObject();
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
			
			// Commits only a connection opened here, so copyStoryboard can wrap many duplicates in
			// one transaction.
			if (!transactional) { db.commit(); }
		}
		catch (ActionErrorsException e) {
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
			
			// Templates are the slides stored under storyboard id zero, where assignStoryboard
			// puts root templates.
			List<SlideBean> slides = sm.selectSlides(db, 0);
			SlideObject template;
			List<SlideComponentBean> components;
			for (SlideBean s : slides) {
				template = new SlideObject();
				template.setSlideBean(s);
				// Component rows are read with the flag set to true and the storyboard's status.
				components = scm.selectSlideComponents(db, s.getSlideId(), true, storyboard.getStoryboardBean().getStatusCode());
				for (SlideComponentBean sc : components) {
					SlideComponentObject sco = new SlideComponentObject();
					sco.setSlideComponentBean(sc);
					template.addSlideComponent(sco);
					// The thumbnail follows each template's components in turn. A REPORT only
					// gives one when its report is in the supplied list; IMAGE uses a thumb
					// parameter and VIDEO a fixed image.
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

		// Templates are set only after a successful load; a failure returns before this line and
		// keeps the earlier list.
		storyboard.setTemplates(templates);
		logger.debug("loadtemplates() completed successfully");
		return errors;
	}

	public ActionErrors changeSlideContent(StoryboardObject storyboard, SlideObject slide, String type, SessionBean sessionBean) {
		logger.debug("Entering changeSlideContent()");
		ActionErrors errors = null;

		Integer parentslide = slide.getSlideId();
		Integer storyboardid = slide.getStoryboardId();
		// For a template slide, new properties are keyed to the parent slide and its storyboard.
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

		// When a report is being replaced, filter links to its prompt filters are removed first,
		// on a separate connection.
		if ("REPORT".equals(content.getComponentTypeCode())) {
			errors = clearPromptFilterProperties(storyboard, content, storyboardid);
		}
		
		String oldType = content.getSlideComponentBean().getComponentTypeCode();
		Integer oldComponent = content.getSlideComponentBean().getComponentId();
		
		// type has the form "TYPE|ID[|REPORTTYPE[|REPORTTYPEID]]". Example:
		// "REPORT|42|SNAPSHOT|7". A missing or non-numeric id returns the save error before
		// anything is written.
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
			// Nothing is written when both the type and the id are unchanged.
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
			// The component is rewritten, using the old type and id to find its row.
			componentManager.updateSlideComponent(db, content.getSlideComponentBean(), oldType, oldComponent);
		
			// Remove all property beans, re-adding all but the report type ones for the new component
			for (SlidePropertyBean sb : content.getComponentPropertiesAsList()) {
				// Every property is deleted and, apart from REPORTTYPE, REPORTTYPEID and
				// REPORTDATATYPE, inserted again as DRAFT under the new type and id. The report
				// settings are dropped so the new content starts clean.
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
			
			// A new report gets REPORTTYPE, which defaults to LIVE. REPORTTYPEID is added only for
			// a type other than LIVE when a fourth part was given. Example: "REPORT|42|SNAPSHOT|7"
			// stores SNAPSHOT and "7".
			if ("REPORT".equals(newType)) {
				String reportType = "LIVE";
				String reportAdhocId = null;
				if (parts.length > 2 && parts[2] != null && !"".equals(parts[2])) { reportType = parts[2]; }
				if (!reportType.equals("LIVE")) {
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
			// The slide's component map is rekeyed from the old type to the new type.
			slide.getSlideComponents().put(newType, content);
			
			// A CHANGEDCONTENT event is recorded only when a real new component id was chosen.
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
		// Only report content that is loaded has prompt filters to clear; otherwise nothing is
		// done.
		if (content.getContent() == null || !(content.getContent() instanceof ReportContext)) {
			return errors;
		}
		
		List<ReportFilterBean> filters = ((ReportContext)content.getContent()).getReport().getPromptFilters();	
		
		DBAction db = null;
		SlidePropertyManager propertyManager = new SlidePropertyManager();

		try {
			db = new DBAction();
			
			// Link rows whose child or parent id equals one of the report's prompt filter ids are
			// marked for deletion. Example: links 10→21 and 11→30 with prompt filter 21 leave only
			// 11→30.
			List<SlidePropertyBean> linkedProperties = propertyManager.selectSlidePropertiesLink(db, storyboardId, storyboard.getStoryboardBean().getStatusCode());
			
			// Mark the links that refer to one of the report's prompt filters so they are dropped below
			for (ReportFilterBean r : filters) {
				for (SlidePropertyBean linkprop : linkedProperties) {
					Integer formatval = Integer.parseInt(linkprop.getFormatValue());
					Integer levid = linkprop.getFormatLevelId();
					if (formatval.equals(r.getFilterId())) {
						linkprop.setEBChangeStat(EntityBean.EBC_DELETE);
					}
					if (levid.equals(r.getFilterId())) {
						linkprop.setEBChangeStat(EntityBean.EBC_DELETE);
					}
				}
			}
			
			// The rows that survive are kept in memory while all link rows are deleted.
			List<SlidePropertyBean> linkedProperties2 = new ArrayList<>();
			for (SlidePropertyBean linkprop : linkedProperties) {
				if (linkprop.getEBChangeStat() != EntityBean.EBC_DELETE) {
					linkedProperties2.add(linkprop);
				}
			}
			
			// The survivors are inserted again, then read back to rebuild the object's link maps
			// on the same connection.
			propertyManager.deleteFilterLinkPropertiesForStoryboard(db, storyboardId);
			for (SlidePropertyBean linkprop : linkedProperties2) {
				propertyManager.insertSlideProperty(db, linkprop);
			}
			
			linkedProperties = propertyManager.selectSlidePropertiesLink(db, storyboardId, storyboard.getStoryboardBean().getStatusCode());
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
		// The slide must have a REPORT component.
		SlideComponentObject content = slide.getSlideComponentObject("REPORT");
		
		DBAction db = null;
		SlidePropertyManager propertyManager = new SlidePropertyManager();
		try {
			db = new DBAction();
			
			// Remove old report type properties
			for (SlidePropertyBean sb : content.getComponentPropertiesAsList()) {
				// Old REPORTTYPE and REPORTTYPEID rows are deleted from the database.
				if ("REPORTTYPE".equals(sb.getFormatKey()) || "REPORTTYPEID".equals(sb.getFormatKey())) {
					propertyManager.deleteSlideProperty(db, sb, sb.getStatusCode());
				}
			}
			
			// Add new one
			SlidePropertyBean sb = new SlidePropertyBean(slide.getStoryboardId(), slide.getSlideId(), content.getComponentTypeCode(), content.getComponentId(), "REPORTTYPE", reportType);
			// The new REPORTTYPE is stored under the slide's own storyboard and slide ids.
			propertyManager.insertSlideProperty(db, sb);
			content.addComponentProperty(sb);
			
			// Add the report type id property when one is given
			if (reportTypeID != null && !reportTypeID.equals("null")) {
				// Reached only when the id is neither null nor the text "null", so a missing
				// request value does not create a row.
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

	/**
	 * Saves changes to a Slide Component Property.  If the property does not exist, a new one is created.
	 * 
	 * @param param1 - the name of the Slide Component Property
	 * @param param2 - the value of the Slide Component Property
	 * @param slide - the <code>SlideObject</code> that contains the <code>SlideComponentObject</code>
	 * @param component - the <code>SlideComponentObject</code> whose property is being updated
	 * @return Errors messages, if any
	 */
    public ActionErrors updateSlideComponentProperty(String param1, String param2, SlideObject slide, SlideComponentObject component) 
    {
		logger.debug("Entering updateSlideComponentProperty()");

		ActionErrors errors = null;
		DBAction database = null;
		SlidePropertyManager slidePropertyManager = new SlidePropertyManager();
		
		// Template slides store properties on their parent slide.
		if (slide.isTemplate())
		{
			slide = slide.getParentSlideObject();
		}

		try
		{
			database = new DBAction();

			SlidePropertyBean currentProperty = null;
			// The first property with the same key is updated in place; when none exists a new
			// component-level property is inserted and added to the component.
			if (component.getComponentProperties() != null)
			{
				for (SlidePropertyBean temp : component.getComponentPropertiesAsList())
				{
					if (param1.equals(temp.getFormatKey()))
					{
						currentProperty = temp;
						break;
					}
				}
			}

			if (currentProperty != null)
			{
				SlidePropertyBean propertyBean = currentProperty;
				propertyBean.setFormatValue(param2);
				slidePropertyManager.updateSlideProperty(database, propertyBean);
			}
			else
			{
				SlidePropertyBean propertyBean = new SlidePropertyBean(
						slide.getStoryboardId(), 
						slide.getSlideId(), 
						component.getComponentTypeCode(), 
						component.getComponentId(), 
						param1, 
						param2);
				slidePropertyManager.insertSlideProperty(database, propertyBean);
				component.addComponentProperty(propertyBean);
			}
			
			database.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("updateSlideComponentProperty() completed successfully");
        return errors;
    }

    /**
     * This method changes the text of the requested <code>SlideComponent</code> (default: a TEXT slide component).  If the 
     * component has no text yet, a new text is created and linked to it.
     * 
     * @param storyboard - the <code>Storyboard</code> object on which the <code>SlideComponent</code> resides
     * @param slide - the <code>Slide</code> object on which the <code>SlideComponent</code> resides
     * @param text - the text to be added
     * @param componentTypeCode - the type of slide component (TEXT by default)
     * @param sessionBean - session information from the request
     * @return Errors messages, if any
     */
    public ActionErrors updateSlideText(StoryboardObject storyboard, SlideObject slide, String text, String componentTypeCode, SessionBean sessionBean) 
    {
		logger.debug("Entering updateSlideText()");

        SlideComponentObject slideComponentObject = null;

        // TEXT is the default component type; the slide must have a component of the requested
        // type.
        if (componentTypeCode == null)
        {
        	componentTypeCode = "TEXT";
        }
        
        for (SlideComponentObject temp : slide.getSlideComponentsAsList())
        {
            if (componentTypeCode.equals(temp.getComponentTypeCode()))
            {
            	slideComponentObject = temp;
            	break;
            }
        }
            

		DBAction database = null;
		TextProcess textProcess = new TextProcess();
        TextEntityBean textBean = null;
        ActionErrors errors = null;
        SlideComponentManager manager = new SlideComponentManager();
        SlidePropertyManager spm = new SlidePropertyManager();

		try
		{
			database = new DBAction();

			//Save the text
			String oldText = null;
			// A component with no text yet gets a new text row; the component row, found by its
			// old key of type and id zero, is updated to point at it.
			if (UtilInteger.isNullOrZero(slideComponentObject.getComponentId()))
			{
				//Create a new text and link it to this slide
				textBean = new TextEntityBean();
				// The text is sourced to the storyboard's version and recorded with the
				// storyboard's org and author.
				saveText(database, text, storyboard.getStoryboardBean().getVersionId(), slide.getSlideBean().getSlideTypeCode(), textBean, storyboard.getStoryboardBean().getIpOrg(), storyboard.getStoryboardBean().getIpAuthor());
				slideComponentObject.getSlideComponentBean().setComponentId(textBean.getTextId());
				
				manager.updateSlideComponent(database, slideComponentObject.getSlideComponentBean(), slideComponentObject.getSlideComponentBean().getComponentTypeCode(), 0);
				for (SlidePropertyBean temp : slideComponentObject.getComponentPropertiesAsList())
				{
					// TEXT properties that still point at id zero are moved to the new text id,
					// with the old key passed so their rows are found.
					if ("TEXT".equals(temp.getFormatLevelType()) && temp.getFormatLevelId() == 0)
					{
						temp.setFormatLevelId(textBean.getTextId());
						spm.updateSlideProperty(database, temp, temp.getFormatLevelType(), 0, null);
					}
				}
			}
			else
			{
				//Save the existing text
				textBean = new TextEntityBean();
				// Existing text is read first so the old value can be compared, and then
				// overwritten under the same id.
				TextProcess.loadText(textBean, slideComponentObject.getComponentId(), database);
				oldText = textBean.getText();
				errors = textProcess.saveText(database, slideComponentObject.getComponentId(), text, textBean);
			}
			
			// A CHANGEDTEXT event is recorded when the text is new or its value changed.
			if (oldText == null || !oldText.equals(text))
			{
				//Record the slide change event
				EventManager.createEvent(database, "SLIDE", "CHANGEDTEXT", new ArrayList<String>(), sessionBean.getPrsnBean().getIpPerson(), storyboard.getStoryboardId(), sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), slide.getSlideId());
			}

			database.commit();
		}
	    catch (ActionErrorsException e)
		{
	    	return e.getErrors();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("updateSlideText() completed successfully");
        return errors;
    }

    /**
     * This method changes the video URL of the slide's IMAGE, REPORT or VIDEO <code>SlideComponent</code> (the first one found,
     * in that order) and turns that component into a VIDEO component.
     * 
     * @param storyboard - the <code>Storyboard</code> object on which the <code>SlideComponent</code> resides
     * @param slide - the <code>Slide</code> object on which the <code>SlideComponent</code> resides
     * @param text - the video URL to be added
     * @return Errors messages, if any
     */
    public ActionErrors changeVideoUrl(StoryboardObject storyboard, SlideObject slide, String text) 
    {
		logger.debug("Entering changeVideoUrl()");

        // The component changed is the slide's IMAGE, REPORT or VIDEO component, looked for in
        // that order.
        SlideComponentObject slideComponentObject = slide.getSlideComponentObject("IMAGE");
        if (slideComponentObject == null)
        {
            slideComponentObject = slide.getSlideComponentObject("REPORT");
        }
        if (slideComponentObject == null)
        {
            slideComponentObject = slide.getSlideComponentObject("VIDEO");
        }
            
		DBAction database = null;
        ActionErrors errors = null;
        SlideComponentManager manager = new SlideComponentManager();
        SlidePropertyManager spm = new SlidePropertyManager();

		try
		{
			database = new DBAction();

			//Save the text
			
			TextEntityBean textBean = new TextEntityBean();
			// No id means a new text row holding the video value; otherwise the text with the
			// component's id is overwritten.
			if (UtilInteger.isNullOrZero(slideComponentObject.getSlideComponentBean().getComponentId()))
			{
				//Create a new text and link it to this slide
				saveText(database, text, storyboard.getStoryboardBean().getVersionId(), slide.getSlideBean().getSlideTypeCode(), textBean, storyboard.getStoryboardBean().getIpOrg(), storyboard.getStoryboardBean().getIpAuthor());
			}
			else
			{
				//Save the existing text
				TextProcess textProcess = new TextProcess();
				TextProcess.loadText(textBean, slideComponentObject.getComponentId(), database);
				errors = textProcess.saveText(database, slideComponentObject.getComponentId(), text, textBean);
			}

			// The old id and the old type are kept so the component row and its properties can be
			// found under their old key.
			Integer oldTextId = slideComponentObject.getComponentId();
			slideComponentObject.getSlideComponentBean().setComponentId(textBean.getTextId());
			
			//Update the slide component
			String oldType = slideComponentObject.getSlideComponentBean().getComponentTypeCode();
			// The component always becomes VIDEO and points at the text holding the value.
			slideComponentObject.getSlideComponentBean().setComponentTypeCode("VIDEO");
			manager.updateSlideComponent(database, slideComponentObject.getSlideComponentBean(), oldType, oldTextId);
			
			//Update the component property
			for (SlidePropertyBean temp : slideComponentObject.getComponentPropertiesAsList())
			{
				//Change the property's component type and text ID to be the new ones
				//if the component type matches the old value and no component ID is set
				if (oldType.equals(temp.getFormatLevelType()) && temp.getFormatLevelId() == 0)
				{
					// Properties of the old type that still point at id zero are moved to the
					// VIDEO type and the new text id.
					temp.setFormatLevelId(textBean.getTextId());
					temp.setFormatLevelType(slideComponentObject.getComponentTypeCode());
					spm.updateSlideProperty(database, temp, oldType, 0, null);
				}
			}

			//Force text to be loaded again
			slideComponentObject.setContent(textBean);

			database.commit();
		}
	    catch (ActionErrorsException e)
		{
	    	return e.getErrors();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("changeVideoUrl() completed successfully");
        return errors;
    }

    /**
     * Loads all <code>StoryboardTheme</code>s for the requested owner.  
     * @param ownerId - the owner of the themes
     * @return List of selected <code>StoryboardTheme</code>s
     */
    public List<StoryboardThemeBean> loadThemes(Integer ownerId) throws ActionErrorsException
    {
		logger.debug("Entering loadThemes()");

		DBAction database = null;
		StoryboardThemeManager manager = new StoryboardThemeManager();
        List<StoryboardThemeBean> themeList = new ArrayList<StoryboardThemeBean>();

		try
		{
			database = new DBAction();

            // All themes of the owner; failures are thrown as ActionErrorsException with the save
            // message.
            themeList = manager.selectThemes(database, ownerId);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
		    throw new ActionErrorsException(errors);
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("loadThemes() completed successfully");
        return themeList;
    }

    /**
     * Loads the specified <code>Storyboard</code>'s theme.  The found theme is set in the Storyboard's <code>StoryboardObject</code>.  If the
     * storyboard has a theme ID and the theme was not found in the given list, the storyboard theme is marked as deleted.
     * @param storyboard - the storyboard whose theme is being loaded
     * @param themeList - the list of all requested themes
     * @return <code>ActionErrors</code>, if any
     */
    public ActionErrors loadTheme(StoryboardObject storyboard, List<StoryboardThemeBean> themeList)
    {
		logger.debug("Entering loadTheme()");

        ActionErrors errors = null;
        
        // Any non-zero theme id starts out flagged as deleted until it is found; theme id zero is
        // never flagged.
        if (storyboard.getStoryboardBean().getThemeId() != 0)
        {
            storyboard.setThemeDeleted(true);
        }
        else
        {
            storyboard.setThemeDeleted(false);
        }
        
        storyboard.setSbtb(null);
        
        //If the theme list is provided, loop through the available themes.  
        //If the current theme is still available, use it.
        if (themeList != null)
        {
            // A theme found in the list is used, the deleted flag is cleared and the theme's
            // sections are loaded.
            for (StoryboardThemeBean sthb : themeList)
            {
                if (sthb.getThemeId().equals(storyboard.getStoryboardBean().getThemeId()))
                {
                    storyboard.setThemeDeleted(false);
                    storyboard.setSbtb(sthb);
                    errors = MIStoryboardThemeProcess.getSectionsForTheme(null, sthb);
                }
            }
        }

        // When no theme was found, including for theme id zero, it is read from the database by id
        // and its sections are loaded. Example: theme 5 missing from the list stays flagged
        // deleted but is still loaded here.
        if (storyboard.getSbtb() == null)
        {
            //If the theme list is not provided, or the required theme is not in it, load the theme from the database.
            DBAction database = null;
            StoryboardThemeManager manager = new StoryboardThemeManager();
    
            try
            {
                database = new DBAction();
    
                storyboard.setSbtb(manager.selectTheme(database, storyboard.getStoryboardBean().getThemeId()));
                
                errors = MIStoryboardThemeProcess.getSectionsForTheme(null, storyboard.getSbtb());
            }
    		catch (Exception e)
    		{
    			logger.error("Error: " + e);
    			e.printStackTrace();
    
    			ActionErrors newErrors = new ActionErrors();
    			newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
    			return newErrors;
    		}
    		finally
    		{
    			try
    			{
    				if (database != null)
    				{
    					database.disconnect();
    				}
    			}
    			catch (Exception e)
    			{
    				logger.error(e);
    			}
    		}
        }

		logger.debug("loadTheme() completed successfully");
        return errors;
    }

    /**
     * Saves the <code>Storyboard</code> bean, e.g. after its theme was changed.
     * @param storyboard - the <code>Storyboard</code> object to save
     * @return <code>ActionErrors</code>, if any
     */
    public ActionErrors changeTheme(StoryboardObject storyboard)
	{
		logger.debug("Entering changeTheme()");

		ActionErrors errors = null;
		DBAction database = null;
        StoryboardManager manager = new StoryboardManager();

		try
		{
			database = new DBAction();
			// Writes the whole bean, so any field changed in memory is stored, not only the theme
			// id.
			manager.updateStoryboard(database, storyboard.getStoryboardBean());
			database.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try 
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	
	
    	logger.debug("changeTheme() completed successfully");
		return errors;
	}       	

    /**
     * Loads the properties of the given <code>StoryboardTheme</code> and sets them in the bean.
     * @param theme - the theme whose properties are loaded; nothing is done if null
     * @return <code>ActionErrors</code>, if any
     */
    public ActionErrors loadThemeProperties(StoryboardThemeBean theme)
	{
		logger.debug("Entering loadThemeProperties()");

		// A null theme is a no-op returning null.
		if (theme == null)
		{
			return null;
		}

		ActionErrors errors = null;
		DBAction database = null;
        StoryboardThemePropertyManager manager = new StoryboardThemePropertyManager();

		try
		{
			database = new DBAction();
			// The loaded properties replace those already on the bean.
			theme.setProperties(manager.loadPropertiesForTheme(database, theme.getThemeId()));
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try 
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	
	
    	logger.debug("loadThemeProperties() completed successfully");
		return errors;
	}

    /**
     * Adds a slide to the storyboard and then loads the 
     * corresponding template.  
     * @param storyboard - the <code>Storyboard</code> object on which the new <code>Slide</code> resides
     * @param orderNumber - the position where the new <code>Slide</code> should be inserted
     * @param slideTypeId - the ID by which the new <code>Slide</code> and its new section are looked up
     * @param sectionId - passed on to the new <code>Slide</code>
     * @param pageOrder - the order of the <code>Slide</code>'s page
     * @return Errors messages, if any
     */
    public ActionErrors addSlideTemplate(StoryboardObject storyboard, Integer orderNumber, Integer slideTypeId, Integer sectionId, Integer pageOrder) 
	{
		logger.debug("Entering addSlideTemplate()");

        ActionErrors errors = null;
        
		// Creates a TEMPLATE slide through addSlide, then fetches the slide at position
		// slideTypeId from the storyboard to attach its template.
		errors = addSlide(storyboard, orderNumber, storyboard.getNewSectionId(slideTypeId), slideTypeId, "TEMPLATE", "", "", null, sectionId, pageOrder);
		if (errors != null)
		{
			return errors;
		}

        //Retrieve the slide from it
        SlideObject slide = storyboard.getSlide(slideTypeId);
        
		// The template's components are loaded on a separate connection.
		errors = loadSlideTemplate2(null, slide);

		// The storyboard length is incremented after the template load, whether or not that load
		// reported errors.
		storyboard.incrementStoryboardLength();

		logger.debug("addSlideTemplate() completed successfully");
		return errors;
	}

  /**
   * Loads the corresponding <code>SlideTemplate</code> and sets it as the slide's parent slide object.
   * @param database - the open DBAction object, or null to open a new one
   * @param slide - the <code>Slide</code> whose template is to be loaded
   * @return Errors messages, if any
   */
  private ActionErrors loadSlideTemplate2(DBAction database, SlideObject slide) 
	{
		logger.debug("Entering loadSlideTemplate()");

    // False means the connection was opened here and is disconnected in the finally block; a
    // caller's connection is left open.
    boolean clean = true;
		ActionErrors errors = null;
		SlideManager slideManager = new SlideManager();
		SlideComponentManager slideComponentManager = new SlideComponentManager();

		try
		{
			if (database == null)
			{
			  clean = false;
  			database = new DBAction();
			}
			
			// A template slide's parent slide id names its template.
			Integer templateId = slide.getSlideBean().getParentSlideId();
			// The template is selected with the flag set to true and attached as the slide's
			// parent object.
			SlideBean templateBean = slideManager.selectSlide(database, templateId, true);
			SlideObject template = new SlideObject();
      template.setSlideBean(templateBean);
			slide.setParentSlideObject(template);
			
			// The template's components are read with the template slide's own status and added to
			// the parent object.
			List<SlideComponentBean> componentBeans = slideComponentManager.selectSlideComponents(
          database, 
          templateId, 
          true,
          slide.getSlideBean().getStatusCode());
			
			for (SlideComponentBean componentBean : componentBeans)
			{
				SlideComponentObject componentObject = new SlideComponentObject();
				
  			componentObject.setSlideComponentBean(componentBean);
				
				template.addSlideComponent(componentObject);
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
      try
      {
        if (!clean)
        {
          if (database != null)
          {
            database.disconnect();
          }
        }
      }
      catch (Exception e)
      {
        logger.error(e);
      }
		}

		logger.debug("loadSlideTemplate() completed successfully");
    return errors;
	}

    /**
     * Copies the requested Storyboard for the person who is the session user.
     * @param oldStoryboard - the source <code>StoryboardObject</code>
     * @param parentStoryboardUUID - the UUID identifying the parent report, if it is a copy
     * @param title - The new title
     * @return Errors messages, if any
     */
    public ActionErrors copyStoryboard(
        StoryboardObject oldStoryboard, 
        StoryboardObject newStoryboard, 
        SessionBean sessionBean, 
        String parentStoryboardUUID, 
        String title)
    {
        // Copies without a subtitle, description or theme change.
        return copyStoryboard(oldStoryboard, newStoryboard, sessionBean, parentStoryboardUUID, title, null, null, null);
    }

    /**
     * Copies the requested Storyboard for the person who is the session user.
     * @param oldStoryboard - the source <code>StoryboardObject</code>
     * @param parentStoryboardUUID - the UUID identifying the parent report, if it is a copy
     * @param title - The new title
     * @param subtitle - The new subtitle
     * @param description - The new description
     * @param newThemeId - The new theme ID
     * @return Errors messages, if any
     */
	public ActionErrors copyStoryboard(
			StoryboardObject oldStoryboard, 
			StoryboardObject newStoryboard, 
			SessionBean sessionBean, 
			String parentStoryboardUUID, 
			String title, 
			String subtitle, 
			String description, 
			Integer newThemeId)
	{
		logger.debug("Entering copyStoryboard()");

		DBAction database = null;
        ActionErrors errors = null;
        
		try
		{
			Integer personId = sessionBean.getPrsnBean().getIpPerson();
			Integer orgId = sessionBean.getPersonSearchIpOrg();
			
			database = new DBAction();

            // All source slides are fully loaded first, since their properties and text are copied
            // from memory.
            for (SlideObject slideObject : oldStoryboard.getSlides())
            {
                if (!slideObject.isSlideLoaded())
                {
                    errors = loadSlideContent(slideObject, null, sessionBean);
                    if (errors != null)
                    {
                        return errors;
                    }
                }
            }
            
            // The new bean is built from the source for the current person and org; the 0 is
            // passed through to the StoryboardBean constructor.
            StoryboardBean newStoryboardBean = new StoryboardBean(oldStoryboard.getStoryboardBean(), personId, orgId, 0);
            if (parentStoryboardUUID != null)
            {
                newStoryboardBean.setParentStoryboardUUID(parentStoryboardUUID);
            }
            else
            {
                newStoryboardBean.setParentStoryboardUUID(null);
            }
            
            // Without a title, the source's title is kept with a resource suffix appended.
            if (title != null)
            {
                newStoryboardBean.setTitle(title);
            }
            else
            {
                //The new title is the old title with a suffix
                newStoryboardBean.setTitle(newStoryboardBean.getTitle() + " " + UtilString.getResourceString("mi.text.report.copy.suffix"));
            }
            
            // An empty description keeps the copied one.
            if (description != null && !"".equals(description))
            {
                newStoryboardBean.setDescription(description);
            }
            
            if (newThemeId != null)
            {
                //The new theme ID is set
                newStoryboardBean.setThemeId(newThemeId);
            }
            
            newStoryboard.setStoryboardBean(newStoryboardBean);
            
            // A first save on the shared connection creates the storyboard row and its version id,
            // which everything below is keyed to.
            errors = saveStoryboard(newStoryboard, false, false, database, sessionBean);
            if (errors != null)
            {
                return errors;
            }
            // This version id is the key the copied slides and section properties are saved under.
            Integer versionId = newStoryboard.getStoryboardBean().getVersionId();

            // Section properties are copied in memory under the new version and written by the
            // final saveStoryboard.
            for (SlidePropertyBean temp : oldStoryboard.getSectionPropertiesAsList())
            {
                SlidePropertyBean newBean = new SlidePropertyBean(
                        versionId, 
                        temp.getSlideId(), 
                        temp);
                newStoryboard.addSectionProperty(temp.getFormatLevelId(), newBean);
            }

            // Filter links are copied into new maps and lists, so later edits to either storyboard
            // do not affect the other.
            Map<Integer, Integer> newChildToParentFilterLink = new HashMap<Integer, Integer>();
            Map<Integer, List<Integer>> newParentToChildFilterLink = new HashMap<Integer, List<Integer>>();
            for (Integer key : oldStoryboard.getChildToParentFilterLink().keySet())
            {
                newChildToParentFilterLink.put(key, oldStoryboard.getChildToParentFilterLink().get(key));
            }
            for (Integer key : oldStoryboard.getParentToChildFilterLink().keySet())
            {
                List<Integer> newList = new ArrayList<Integer>();
                for (Integer intValue : oldStoryboard.getParentToChildFilterLink().get(key))
                {
                    newList.add(intValue);
                }
                newParentToChildFilterLink.put(key, newList);
            }
            
            newStoryboard.setChildToParentFilterLink(newChildToParentFilterLink);
            newStoryboard.setParentToChildFilterLink(newParentToChildFilterLink);
            
            // Each slide is duplicated onto the new version with its text copied, no deep copy,
            // and its original order restored.
            for (SlideObject oldSlideObject : oldStoryboard.getSlides())
            {
                SlideObject newSlideObject = new SlideObject();
                Integer parentSlideOrder = oldSlideObject.getSlideBean().getSlideOrder();
                
                // The org id is passed in duplicateSlide's statusCode slot, and the person id as
                // the user.
                errors = duplicateSlide(oldStoryboard, 
                        oldSlideObject, 
                        null, 
                        orgId, 
                        personId, 
                        newSlideObject, 
                        database, 
                        null, 
                        versionId, 
                        false,
                        null,
                        true,
                        false);
                if (errors != null)
                {
                    return errors;
                }
                
                newSlideObject.getSlideBean().setSlideOrder(parentSlideOrder);
                
                // When a new title is given, the title page takes it, and a new subtitle is saved
                // over or beside the existing one.
                if (title != null && "TITLEPAGE".equals(newSlideObject.getSlideBean().getSlideTypeCode()))
                {
                    newSlideObject.getSlideBean().setTitle(title);
                    if (subtitle != null && !"".equals(subtitle))
                    {
                        SlideComponentObject tempObject = newSlideObject.getSlideComponentObject("SUBTITLE");
                        Integer textId = null;
                        if (tempObject != null)
                        {
                            textId = tempObject.getComponentId();
                        }
                        saveSubtitle(database, newSlideObject, textId, subtitle, null, orgId, personId);
                    }
                }
                
                newStoryboard.addSlide(newSlideObject);
            }

            // The second save writes section properties, filter links and the access list; its
            // errors are returned after the event and commit.
            errors = saveStoryboard(newStoryboard, false, false, database, sessionBean);

            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("requestortype", "PERSON");
            fields.put("requestor", personId);
            fields.put("storyboardid", oldStoryboard.getStoryboardId());
            fields.put("storyboardstatus", oldStoryboard.getStoryboardBean().getStatusCode());
            fields.put("storyboardname", oldStoryboard.getStoryboardBean().getTitle());
            // The COPYSTORYBOARD event describes the source storyboard.
            MIReportProcess.createEvent(database, "STORYBOARD", "COPYSTORYBOARD", fields, personId, oldStoryboard.getStoryboardId(), orgId, sessionBean.getRemoteHost(), oldStoryboard.getStoryboardId());
            
            // One commit covers every step, since all of them shared this connection.
            database.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		
		logger.debug("copyStoryboard() completed successfully");
		return errors;
	}

    /**
     * Selects a version, or the latest version, of a storyboard.  Does NOT load ANY other
     * objects.  
     * @param database - an open database connection, or null to open a new one
     * @param storyboardUUID - the UUID of the storyboard to load
     * @param version - the version of the storyboard to load (null to load latest version) 
     * @param storyboardId - the internal ID of the storyboard, used when no UUID is given
     * @param sessionPersonId - the ID of the current user
     * @param published - selects the status of the latest version (true: DRAFT, false: OPEN, null: any)
     * @return the selected <code>StoryboardBean</code>
     * @throws Exception 
     */
    public StoryboardBean loadStoryboardBean(
        DBAction database, 
        String storyboardUUID, 
        Integer version, 
        Integer storyboardId, 
        Integer sessionPersonId, 
        Boolean published) throws Exception
    {
    	logger.debug("Entering loadStoryboardBean()");

        StoryboardBean storyboardBeanToReturn = null;
        boolean clean = true;
        StoryboardManager manager = new StoryboardManager();
        
        try
        {
            if (database == null)
            {
            	clean = false;
            	database = new DBAction();
            }
            
            // published null means any status; TRUE selects DRAFT and FALSE selects OPEN.
            String status = null;
            if (published != null)
            {
                status = "OPEN";
                if (published.booleanValue())
                {
                    status = "DRAFT";
                }
            }
            
            // With a UUID the lookup is by UUID, otherwise by internal id. With a version number
            // that exact version is read, otherwise the latest with the chosen status. Exceptions
            // reach the caller.
            if (storyboardUUID != null)
            {
	            if (version != null)
	            {
	                storyboardBeanToReturn = manager.selectStoryboardVersionUUID(
	                        database, 
	                        storyboardUUID, 
	                        version, 
	                        sessionPersonId);
	            }
	            else
	            {
	                storyboardBeanToReturn = manager.selectStoryboardLatest(
	                        database, 
	                        storyboardUUID, 
	                        sessionPersonId, 
	                        status);
	            }
            }
            else
            {
	            if (version != null)
	            {
	                storyboardBeanToReturn = manager.selectStoryboardVersionInternal(
	                        database, 
	                        storyboardId, 
	                        version, 
	                        sessionPersonId);
	            }
	            else
	            {
	                storyboardBeanToReturn = manager.selectStoryboardLatestInternal(
	                        database, 
	                        storyboardId, 
	                        sessionPersonId, 
	                        status);
	            }
            	
            }
        }
        finally
        {
            try
            {
                if (!clean)
                {
                    if (database != null)
                    {
                        database.disconnect();
                    }
                }
            }
            catch (Exception e1)
            {
                logger.error(e1, e1);
            }
        }
        
    	logger.debug("loadStoryboardBean() completed successfully");
        return storyboardBeanToReturn;
    }

	public String getExternalRunURL(String storyboardUUID, Integer primaryOrg, Integer clientOrg) {
		OrgCache cache = null;
		try {
			cache = OrgCache.getInstance();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		}
		// The org's EXTERNALURL parameter is the base; a missing one counts as empty.
		String externalURL = cache.getOrgParm(primaryOrg, "EXTERNALURL");
		if (externalURL == null) {
			externalURL = "";
		}
		externalURL = externalURL.trim();
		// One trailing slash is removed so the internal path, which begins with a slash, joins
		// cleanly. Example: "base/" becomes "base".
		if (externalURL.length() > 0 && externalURL.endsWith("/")) {
			externalURL = externalURL.substring(0, externalURL.length() -1);
		}
		// An OrgCache failure returns null above; otherwise the result is the base followed by the
		// internal path.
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
		// The storyboard is run by UUID. primaryOrg is always Const.UNO, and clientOrg is added
		// only when it is set and differs from Const.UNO.
		url.append("/RunStoryboard.i4?storyboardUUID=").append(storyboardUUID);
		// Example: clientOrg 7 with edit gives the UUID, primaryOrg, clientOrg=7 and edit=true, in
		// that order.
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
		// Any org-specific parameters are added after the storyboard parameters.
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
			// The id is first tried as a slide; when one is found, its order becomes the slideNo
			// parameter.
			slide = sm.selectSlide(action, id, false);
			if (slide != null) {
				sb2 = loadStoryboardBean(action, null, slide.getStoryboardId(), null, null, edit);
				slideNumber = slide.getSlideOrder().toString();
			}
			else {
				// Otherwise storyboard lookups are tried. Any failure, including no match, returns
				// an empty string instead of throwing.
				sb2 = loadStoryboardBean(action, null, id, null, null, edit);
				if (sb2 == null) {
					sb2 = loadStoryboardBean(action, null, null, id, null, edit);
				}
			}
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
		return "";
	}

	public String getInternalURL(Integer id, SessionBean sb, boolean edit) throws Exception {
		logger.debug("Entering getInternalURL()");
		DBAction action = null;
		try {
			action = new DBAction();
			// Failures are logged and give an empty string.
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
		// The associated slides of the given slide are renumbered from 1 in their current order.
		// Example: orders 4, 9, 6 become 1, 3, 2.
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
			// All slides are saved, and only the renumbered ones are written.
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
		return err;
	}

	
	private ActionErrors doDeleteStoryboard(StoryboardBean sb, Integer userId) {
		logger.debug("Entering deleteStoryboard()");
		ActionErrors err = null;
		DBAction action = null;
		StoryboardManager smng = new StoryboardManager();
		try {
			action = new DBAction();
			// Deletes through the manager and commits on its own connection; the user id is not
			// used.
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
		// Returns the delete errors, or null on success.
		err = doDeleteStoryboard(sb, sb2.getPrsnBean().getIpPerson());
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
		// A missing connection makes the method open and close its own.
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
			// Storyboards the person is listed on, with any level, and those where the level is
			// UPDATE or DELETE.
			List<AccessLevelBean> alList = alm.selectPrivateStoryboardAccess(action, sb.getPrsnBean().getIpPerson());
			for (AccessLevelBean al: alList) {
				smCurrent.put(al.getEntityId(), al.getEntityId());
				if ("UPDATE".equals(al.getAccessLevelCode()) || "DELETE".equals(al.getAccessLevelCode())) {
					smUpdate.put(al.getEntityId(), al.getEntityId());
				}
			}			
			// Storyboards of the session org, plus those of the person-search org when it differs.
			smList = sm.selectStoryboards(action, sb.getOrgBean().getIpOrg());
			//also add all the storyboards associated to the personsearch org
			if (!sb.getOrgBean().getIpOrg().equals(sb.getPersonSearchIpOrg())) {
				smList.addAll(sm.selectStoryboards(action, sb.getPersonSearchIpOrg()));
			}
			StoryboardBean smb = null;
			//remove unwanted storyboards
			for (int i=smList.size()-1; i >= 0; i--) {
				// The list is walked backwards, so removing by index does not skip entries.
				smb = smList.get(i);
				//check if they have access to the kb code
				boolean accessible = sb.hasKBAccess(sb.getPersonSearchIpOrg(), "REPORT", smb.getCategoryCode(), smb.getSubCategoryCode(), "READ");
				// Storyboards without READ knowledge-base access are removed first.
				if (!accessible) {
					smList.remove(i);
				}
				//now check private report owners
				else if ("PERSON".equals(smb.getOwnerTypeCode()) && 
						!sb.getPrsnBean().getIpPerson().equals(smb.getIpOwner()) &&
						!smCurrent.containsKey(smb.getStoryboardId()) &&
						!sb.hasFunction("STORYBOARDADMIN")) {
					// A person-owned storyboard is hidden unless the user owns it, is on its
					// access list, or is a storyboard admin.
					smList.remove(i);
				}
				else if ("DRAFT".equals(smb.getStatusCode()) &&
						!sb.getPrsnBean().getIpPerson().equals(smb.getIpAuthor()) &&
						!smUpdate.containsKey(smb.getStoryboardId())){
					// A draft is hidden unless the user wrote it or holds UPDATE or DELETE on it.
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
			// Rows are keyed by access group id, so a later row for the same id replaces an
			// earlier one.
			List <AccessLevelBean> l = mng.selectAccessLevels(action, pipOrg, "PRIVATESTORYBOARD");
			// Errors are only logged, so a failure gives an empty or partial map.
			for (AccessLevelBean al: l) {
				map.put(al.getAccessGroupId(), al);
			}
		} 
		catch (Exception e) {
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
			// A null count counts as zero and is incremented by one.
			int hc = sb.getHitCount() == null ? 0 : sb.getHitCount().intValue();
			// The change status is captured before setHitCount and restored afterwards, so the
			// bump does not leave the bean marked for a later save.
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
			// The family root is the parent UUID, or the storyboard's own UUID when it has none,
			// so copies and their original list each other.
			String parentSB = sbo.getStoryboardBean().getParentStoryboardUUID();
			if (parentSB == null) {
				parentSB = sbo.getStoryboardBean().getStoryboardUUID();
			}
			// Each related storyboard gets its run address before the item list is built.
			List<StoryboardBean> slist = smng.selectRelatedStoryboards(dba, parentSB);
			for (StoryboardBean s: slist) {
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
			// Sections and properties of the new theme are loaded before it is applied.
			aa = MIStoryboardThemeProcess.getSectionsForTheme(dba, p);
			loadThemeProperties(p);

			//now save
			SlideObject so = null;
			// A storyboard with no theme yet has its first slide's section set to 0, when the
			// theme has colours, and that slide is saved.
			if (sbo.getSbtb() == null) {
				//set the first slide section
				so = sbo.getSlide(1);
				if (!p.getColoursAsList().isEmpty()) {
					//just set the section to be the first available
					p.getSectionTheme(p.getColoursAsList().get(0));
					so.getSlideBean().setSectionId(0);
				}
				slm.updateSlide(dba, so.getSlideBean());
			}
			// The theme id is stored on the bean and the theme is cached on the object.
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
		return aa;
	}


	


	public ActionErrors changeThemeSection(StoryboardObject sbo, Integer slideNo, String theme) {
		DBAction dba = null;
		ActionErrors err = null;
		SlideManager slm = new SlideManager();
		SlideObject so = null;
		// The section id is the theme id of the named section theme.
		Integer sectionId = sbo.getSbtb().getSectionTheme(theme).getThemeId();
		try {
			dba = new DBAction();
			// Slides from slideNo onward get the section until the next section title, which is
			// not changed. Example: with a SECTIONTITLE at 6, starting at 3 updates slides 3, 4
			// and 5.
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
		
		// Style tags wrap the rules only when asked; the raw mode returns bare rules.
		if (addMarkers) {
			sb.append("<style type=\"text/css\">\n");
		}		
		

		// Font, size and weight come from storyboard-wide properties; colour comes from the
		// slide's own property.
		String specialFontType = ThemeUtil.getTextFont(sbo.getProperty("H1FONTFONT", null));
		String specialFontSize = ThemeUtil.getTextSize(sbo.getProperty("H1FONTSIZE", null));
		String specialFontWeight = ThemeUtil.getTextWeight(sbo.getProperty("H1FONTWEIGHT", null));
		// The rules are scoped to the specialFonts class of the slide's section, so each section
		// can style its headings differently.
		String specialFontColour = ThemeUtil.getTextColour(sbo.getProperty("H1FONTCOLOUR", so.getSlideId()));
		String h1Bold = sbo.getProperty("H1FONTSTYLEBOLD", null);
		String h1Italic = sbo.getProperty("H1FONTSTYLEITALIC", null);
		String h1Underline = sbo.getProperty("H1FONTSTYLEUNDERLINE", null);
		
		//add this to the css
		sb.append("\t.specialFonts"+so.getSectionId()+" h1{");
		sb.append(specialFontType).append(" ");
		sb.append(specialFontSize).append(" "); 
		sb.append(specialFontColour).append(" ");
		// An explicit TRUE bold flag wins over the weight setting, and normal weight is the
		// fallback. Example: section 2 with bold TRUE gives ".specialFonts2 h1{... font-weight:
		// bold;font-style:normal;text-decoration: none;".
		if (h1Bold != null && "TRUE".equals(h1Bold)) {
			sb.append("font-weight: bold;");
		}
		else if (!UtilString.isNullOrEmpty(specialFontWeight)) {
			sb.append(specialFontWeight).append(" "); 
		}
		else {
			sb.append("font-weight: normal;");
		}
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
		String specialFontColourP = escapeHtml(sbo.getProperty("TEXTCOLOUR", so.getSlideId()));
		
		// The paragraph colour rule is added only when TEXTCOLOUR is set, and the value is
		// escaped.
		if (specialFontColourP != null) {
			sb.append(".specialFonts"+so.getSectionId()+" {");
			sb.append(" color: " + specialFontColourP); 
			sb.append("}\n");
		}
		
		
		// The closing tag matches the opening one added when addMarkers is set.
		if (addMarkers) {
			sb.append("</style>\n");
		}
		return sb.toString();	
	}
    
    // create share storyboard item 
    public ActionErrors addDistributeStoryboardInbox(StoryboardObject storyboardObject, SessionBean sessionBean, Collection<PersonSearchBean> recipientList, String subject) {
        logger.debug("Entering addDistributeStoryboardInbox()");
        
        DBAction dbAction = null;
        ActionErrors errors = null;
        try{
            dbAction = new DBAction();
            
            // save comment text
            TextEntityBean textEntity = new TextEntityBean();
            // One OPEN, GLOBAL INBOX text holds the subject and is shared by every recipient.
            textEntity.setSourceId(storyboardObject.getStoryboardId());
            textEntity.setSourceTypeCode("STORYBOARD");
            textEntity.setIpOrg(sessionBean.getPersonSearchIpOrg());
            textEntity.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
            textEntity.setStatusCode("OPEN");
            textEntity.setTextTypeCode("INBOX");
            textEntity.setAccessCode("GLOBAL");
            errors = (new TextProcess()).saveText(dbAction, null, subject, textEntity);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }

            // Each recipient gets an UNREAD INBOX favourite from DISTRIBUTE that points at the
            // shared text.
            for (PersonSearchBean recipient : recipientList) {
	            // save person favourite (Inbox)
	            PersonFavouriteBean personFavouriteBean = new PersonFavouriteBean();
	            // The favourite records the storyboard, the sender as creator, and today's date
	            // and time.
	            personFavouriteBean.setContentTypeCode("STORYBOARD");
	            personFavouriteBean.setContentId(storyboardObject.getStoryboardId());
	            personFavouriteBean.setFavouriteTypeCode("INBOX");
	            personFavouriteBean.setPortletStatusCode("UNREAD");
	            personFavouriteBean.setCreateByCode("DISTRIBUTE");
	            personFavouriteBean.setStartDate(i4DateTime.getCurrentDate("GMT"));
	            personFavouriteBean.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
	            personFavouriteBean.setIpPerson(recipient.getIpPerson());
	            personFavouriteBean.setCreatorId(sessionBean.getPrsnBean().getIpPerson());
	            // Linking the favourite to the text id lets each recipient see the subject.
	            personFavouriteBean.setTextEntityId(textEntity.getTextId());
	            errors = savePersonFavourite(dbAction,personFavouriteBean);
	            if (errors != null) {
	                return errors;
	            }
	            
	            //Create an Event for the User already saved as above
	            List<KeyValuePair> data = new ArrayList<KeyValuePair>();
	            // The event records the sender, the recipient and the storyboard.
	            data.add(new KeyValuePair("fullname",sessionBean.getPrsnBean().getFormattedFullName()));
	            data.add(new KeyValuePair("userId",sessionBean.getUserid()));
	            data.add(new KeyValuePair("recipient",recipient.getIpPerson()));
	            data.add(new KeyValuePair("storyboardId",storyboardObject.getStoryboardId()));
	            // The event is written with a null connection, separate from this transaction.
	            EventManager.createEvent(null, "REPORTADMIN", "DISTRIBUTESTORYBOARD", data, sessionBean.getPrsnBean().getIpPerson(), textEntity.getTextId(), recipient.getIpPerson(), sessionBean.getRemoteHost(), storyboardObject.getStoryboardId());
	        }

            // The text and all favourites are committed together.
            dbAction.commit();
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dbAction != null) dbAction.disconnect();
            } catch (Exception ee) {
                logger.error(ee,ee);
            }
        }
        logger.debug("addDistributeStoryboardInbox() completed successfully");
        return errors;
    }
    
    public static ActionErrors savePersonFavourite(DBAction dbAction, PersonFavouriteBean personFavourite) {
        logger.debug("Entering savePersonFavourite()");
        boolean closeConn = true;
        try {
            // True means the connection was opened here and is committed and closed here.
            if (dbAction != null) closeConn = false;
            else dbAction = new DBAction();
            PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
            
            // change status: 1 = update, 2 = insert, 3 = delete
            switch(personFavourite.getEBChangeStat()) {
                // The change status picks insert, update or delete; an unchanged bean writes
                // nothing.
                case EntityBean.EBC_INSERT:
                    personFavouriteManager.insertPersonFavourite(dbAction, personFavourite);
                    break;
                case EntityBean.EBC_UPDATE:
                    personFavouriteManager.updatePersonFavourite(dbAction, personFavourite);
                    break;
                case EntityBean.EBC_DELETE:
                    personFavouriteManager.deletePersonFavourite(dbAction, personFavourite);
            }
            // The status is reset afterwards, so saving the bean again does nothing.
            personFavourite.resetEBChangeStat();
            
           if (closeConn) dbAction.commit();
            
       } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (closeConn && dbAction != null) dbAction.disconnect();
            } catch (Exception ee) {
                logger.error(ee);
            }
        }
        logger.debug("savePersonFavourite() completed successfully");
        return null;
    }
    
    public ActionErrors changeSlideSections(StoryboardObject storyboard) {
    	DBAction dbAction = null;
    	SlideObject slide = null;
    	Integer sectionId = 0;
    	try {
    		dbAction = new DBAction();
    		SlideManager sm = new SlideManager();
    		
    		// From slide 2 on, slide 2 and each SECTIONTITLE keep their own section, and the
    		// slides after them take that section. Example: slide 2 in section 4 and a section
    		// title at slide 4 in section 9 give slide 3 section 4 and slide 5 section 9.
    		for (int i = 2; i < storyboard.getStoryboardLength() + 1; i++) {
    			slide = storyboard.getSlide(i);
    			if (slide != null) {
    				// Slide 1, the title page, is never changed.
    				if ("SECTIONTITLE".equals(slide.getSlideBean().getSlideTypeCode()) || i == 2) {
    					sectionId = slide.getSectionId();
    				} else {
    					slide.getSlideBean().setSectionId(sectionId);
    					sm.updateSlide(dbAction, slide.getSlideBean());
    				}
    			}
    		}
    		
    		dbAction.commit();
    		
    	} catch (Exception e) {
    		logger.error("Error: " + e);
    		e.printStackTrace();
    		ActionErrors errors = new ActionErrors();
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
    		return errors;
    	} finally {
    		try {
    			if (dbAction != null) dbAction.disconnect();
    		} catch (Exception ee) {
    			logger.error(ee);
    		}
    	}

    	return null;
    }
    
    public ActionErrors changeSlideSection(StoryboardObject storyboard, SlideObject slide) {
    	DBAction dbAction = null;
    	try {
    		dbAction = new DBAction();
    		SlideManager sm = new SlideManager();
    		
    		// The slide takes the section of the slide just before it in order.
    		Integer sectionId = storyboard.getSlide(slide.getSlideBean().getSlideOrder() - 1).getSectionId();
    		slide.getSlideBean().setSectionId(sectionId);
    		sm.updateSlide(dbAction, slide.getSlideBean());
    		
    		dbAction.commit();
    		
    	} catch (Exception e) {
    		logger.error("Error: " + e);
    		e.printStackTrace();
    		ActionErrors errors = new ActionErrors();
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
    		return errors;
    	} finally {
    		try {
    			if (dbAction != null) dbAction.disconnect();
    		} catch (Exception ee) {
    			logger.error(ee);
    		}
    	}

    	return null;
    }
    
    public ActionErrors removeSlideTemplate(StoryboardObject storyboard, Integer slideTemplateId) {
    	DBAction dbAction = null;
        SlideObject templateSlide = null;
    	try {
    		dbAction = new DBAction();
    		SlideManager manager = new SlideManager();
    		// Templates are soft-deleted with status DELETED, so existing references keep working.
    		templateSlide = storyboard.getTemplate(slideTemplateId);
    		// The template is also removed from the storyboard's template list.
    		templateSlide.getSlideBean().setStatusCode("DELETED");
    		manager.updateSlide(dbAction, templateSlide.getSlideBean());
    		storyboard.removeTemplate(slideTemplateId);
    		dbAction.commit();
    	} catch (Exception e) {
    		logger.error("Error: " + e);
    		e.printStackTrace();
    		ActionErrors errors = new ActionErrors();
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
    		return errors;
    	} finally {
    		try {
    			if (dbAction != null) dbAction.disconnect();
    		} catch (Exception ee) {
    			logger.error(ee);
    		}
    	}

    	return null;
    }

    
    // check to see if this person has access to the specified function role
    private boolean hasRoleAccess(DBAction dbAction, Integer orgId, Integer ipPerson, String roleFunction, String crudCode) {
        AccessClassListManager acm = new AccessClassListManager();
        StaffMemberRoleManager smrm = new StaffMemberRoleManager();
        boolean selfConn = false;
        boolean accessAllowed = false;
        
        try { 
            // determine if connection was provided
            if (dbAction == null ) {
                dbAction = new DBAction();
                selfConn = true;
            }
            
            // load this staff member's roles
            ArrayList<StaffMemberRoleBean> roles = smrm.selectStaffMemberRoles(dbAction,ipPerson,orgId,ipPerson);
            // The person's roles in the org are joined by the roles of Const.UNO.
            roles.addAll(smrm.selectStaffMemberRoles(dbAction,Const.UNO,orgId,Const.UNO));
           
            // select security
            for (StaffMemberRoleBean role : roles) {
                // Each role's functions are loaded before it is checked.
                AccessClassListBean acl = new AccessClassListBean();
                acl.setIpOrg(role.getIpEmployer());
                acl.setRoleCode(role.getRoleCode());
                role.setFunctions(acm.selectAccessClassLists(dbAction,acl));

                // A null crudCode checks for the function; otherwise the CRUD right is checked.
                // Once access is found, later roles only have their functions loaded.
                if (crudCode == null && !accessAllowed)
                    accessAllowed = role.hasFunction(roleFunction);
                else if (!accessAllowed && crudCode != null)
                    accessAllowed = role.isCRUD(roleFunction, crudCode);
            }
        } catch (Exception e) {
            logger.error(e,e);
        } finally {
            try {
                if (selfConn && dbAction != null) dbAction.disconnect();
            } catch (Exception ee) {
                logger.error(ee,ee);
            }
        }
        
        return accessAllowed;
    }
    
    public static Map<String, RefCodeUtilBean> loadStoryboardTags(Integer ipStoryboard, Integer ipParentOrg, Integer ipOrg) throws ActionErrorsException, Exception {
        Map<String, RefCodeUtilBean> storyboardTags = new HashMap<String, RefCodeUtilBean>();   
        // Tags of the org, plus those of the parent org when it differs.
        ArrayList<ContentTagBean> tags = ContentTagProcess.selectTags(null, ipOrg, "STORYBOARD", ipStoryboard);
        if (!ipOrg.equals(ipParentOrg))
            tags.addAll(ContentTagProcess.selectTags(null, ipParentOrg, "STORYBOARD", ipStoryboard));
        
        OrgCache orgCache = OrgCache.getInstance();
        RefCodeUtilBean orgRefCode = null;
                
        // Each tag is mapped through the org's TAG reference codes and keyed by value2; tags
        // without a reference code are dropped.
        for (ContentTagBean tag : tags) {
            orgRefCode = orgCache.getOrgRefCode(tag.getIpOrg(),"TAG",tag.getTagCode());
            if (orgRefCode != null)
                storyboardTags.put(orgRefCode.getValue2(),orgRefCode);
        }
            
        return storyboardTags;
    }
    
    public byte[] exportPdf(boolean cover, String content, SessionBean sessionBean, StoryboardObject storyboardObject, boolean hasGlobalFilters) throws Exception {
       
        // prepare all slides for rendering
        for (SlideObject slide : storyboardObject.getSlides()) {
            // Every slide is prepared before rendering; the first error is thrown as
            // ActionErrorsException.
            ActionErrors errors = prepareSlideHtml(slide,sessionBean,false,null,true, storyboardObject, hasGlobalFilters);
            
            if (errors != null)
                throw new ActionErrorsException(errors);
        }

        // The content string sets the layout and cover decides the cover page; the renderer
        // returns the PDF bytes.
        PdfLayoutModelStoryboardImpl layout = new PdfLayoutModelStoryboardImpl(sessionBean, content);
        PdfStoryboardRenderer renderer = new PdfStoryboardRenderer(layout, storyboardObject, sessionBean, cover);
        return renderer.renderStoryboard();
    }
    
    private ActionErrors prepareSlideHtml(SlideObject slide, SessionBean sessionBean, boolean edit, String id, boolean report, StoryboardObject storyboardObject, boolean filterUseFind) throws ActionErrorsException {
        // A raw-mode instance is used, so components get unwrapped report markup and CSS without
        // style tags, as the PDF renderer expects.
        StoryboardProcess slideProcess = new StoryboardProcess(true);
        ActionErrors errors = null;
        // Slides not yet loaded are loaded first.
        if (!slide.isSlideLoaded()) {
            errors = slideProcess.loadSlideContent(slide, null, sessionBean);
            if (errors != null) return errors;
        }
        
        // A template slide renders through its parent slide object.
        if (slide.isTemplate())
            slide = slide.getParentSlideObject();
        
        SlideComponentObject scObject;
        
        for (Iterator<SlideComponentObject> it = slide.getSlideComponentsAsList().iterator(); it.hasNext();) {
            scObject = it.next();
            int heightEdit = 0;
            int widthEdit = 0;
            // Only CONTENT, TEMPLATE and ASSOCIATEDCONTENT slides get a computed box; others use
            // zero height and width.
            if ("CONTENT".equals(slide.getSlideBean().getSlideTypeCode()) || "TEMPLATE".equals(slide.getSlideBean().getSlideTypeCode()) || "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode())) { 
                int[] heightAndWidth = slide.getHeightWidth(scObject, storyboardObject);
                heightEdit = heightAndWidth[0];
                widthEdit = heightAndWidth[1];
            }
            
            String defaultType = null;
            if ("REPORT".equals(scObject.getComponentTypeCode())) {
                ReportContext revc = (ReportContext)scObject.getContent();
                ReportWrapperBean rb = revc == null ? null : revc.getReport();
                if (rb != null) {
                    String chartType = rb.getDefaultChartType();
                       
                    // Map charts whose stored data type is not CHART are rendered as REPORT.
                    if ("GMAP".equals(chartType) || "GISMAP".equals(chartType)) {
                        SlidePropertyBean dataType = scObject.getComponentProperties().get("REPORTDATATYPE");
                        if (!"CHART".equals(dataType.getFormatValue())) 
                            defaultType = "REPORT";
                    }
                }
            }

            // Each component's HTML is built in turn; the first error stops.
            errors = slideProcess.loadContentHtml(storyboardObject,scObject,sessionBean,edit,id,heightEdit,widthEdit, slide, true, report, true, defaultType, filterUseFind, true);
            if (errors != null) {
                return errors;
            }
        }
        return errors;
    }
    
    public ActionErrors updateAttributeToQuote(SlideObject slide, String subtitle, SessionBean sessionBean) {
        logger.debug("Entering updateAttributeToQuote");
        DBAction dbAction = null;
        SlideComponentObject quoteSCO = null;
        
        try {
            dbAction = new DBAction();
            SlideComponentManager scm = new SlideComponentManager();
            Integer quoteComponentId = null;
            TextEntityBean text = new TextEntityBean();

            // An existing quote attribution gives its text id; none means null.
            quoteSCO = slide.getSlideComponentObject("QUOTEATTRIBUTE");
            if (quoteSCO != null)
                quoteComponentId = quoteSCO.getComponentId();
            // Remembers whether the component pointed at id zero, because in that case
            // saveSubtitle creates text without attaching it.
            boolean test = Const.ZERO.equals(quoteComponentId);
            // Null creates text and attaches it as QUOTEATTRIBUTE, zero creates unattached text,
            // and any other id overwrites that text.
            ActionErrors errors = saveSubtitle(dbAction, slide, quoteComponentId, subtitle, text, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson(), "QUOTEATTRIBUTE");
            if (errors != null) return errors;
            
            // Read again, because saveSubtitle may just have added the component.
            quoteSCO = slide.getSlideComponentObject("QUOTEATTRIBUTE");
            if (quoteSCO != null) {
                // A component that pointed at zero is deleted and re-inserted as DRAFT with the
                // new text id.
                if (test) {
                    scm.deleteSlideComponent(dbAction, quoteSCO.getSlideComponentBean());
                    quoteComponentId = null;
                    quoteSCO.getSlideComponentBean().setStatusCode("DRAFT");
                }
                quoteSCO.getSlideComponentBean().setComponentId(text.getTextId());
                quoteSCO.setContent(text);
                quoteSCO.setContentHtml(text.getText());
    
                // With no earlier id the component is inserted; otherwise it is updated as DRAFT.
                if (quoteComponentId == null) {
                    scm.insertSlideComponent(dbAction, quoteSCO.getSlideComponentBean());
                } else {
                    scm.updateSlideComponent(dbAction, quoteSCO.getSlideComponentBean(), "DRAFT");
                }
            }
            
            dbAction.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dbAction != null) dbAction.disconnect();
            } catch (Exception ee) {
                logger.error(ee);
            }
        }
        logger.debug("Exiting updateAttributeToQuote");
        return null;
    }
    
    public String getStoryboardThemeCountJson(Integer orgId) {
        DBAction dbAction = null;
        try {
            dbAction = new DBAction();
            StoryboardManager sManager = new StoryboardManager();
            // Storyboards and themes are both taken for the org.
            List<StoryboardBean> storyboardBeans = sManager.selectStoryboards(dbAction, orgId);   
            List<StoryboardThemeBean> themes = loadThemes(orgId);
            Map<Integer, Integer> themeCount = new HashMap<Integer, Integer>();
            JSONObject json = new JSONObject();
            // Each theme used by a storyboard is counted. A theme receives the zero-count message
            // whenever some storyboard uses a different theme, and counted themes are overwritten
            // below. Example: two storyboards on theme A give A a count of 2, and B the zero
            // message.
            for (StoryboardBean sBean:storyboardBeans) {
                for (StoryboardThemeBean theme:themes) {
                    if (theme.getThemeId().equals(sBean.getThemeId())) {
                        Integer count = themeCount.get(sBean.getThemeId());
                        if (count != null) {
                            count += 1;
                            themeCount.put(sBean.getThemeId(), count);
                        } else
                            themeCount.put(sBean.getThemeId(), 1);
                    } else {
                        json.put(theme.getThemeId().toString(), UtilString.getResourceString("mi.text.import.item.theme.ask", new String[]{"0"}));
                    }
                }    
            }
            
            // Each counted theme gets the message built with its count.
            for (Integer themeId : themeCount.keySet()) {
                json.put(themeId.toString(), UtilString.getResourceString("mi.text.import.item.theme.ask", new String[]{themeCount.get(themeId).toString()}));
            }
            
            return json.toString();
            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
        } finally {
            try {
                if (dbAction != null) dbAction.disconnect();
            } catch (Exception ee) {
                logger.error(ee);
            }
        }
        // Failures are logged and return null; with no storyboards the result is an empty object.
        return null;
        
    }
    
    public static List<RefCodeUtilBean> getCategories(SessionBean sessionBean, Integer orgId) throws Exception {
        OrgCache orgCache = OrgCache.getInstance();
        TranslationCache tCache = TranslationCache.getInstance(sessionBean);
        
        // get categories
        ArrayList<RefCodeUtilBean> categoryRefCodes = orgCache.getCategoryAccess(sessionBean, orgId, "REPORT", new ArrayList<>(orgCache.getAccessList(sessionBean, orgId, "REPORT", true, "READ")), "READ", true);
        // Categories are limited to those the session can read.
        List<RefCodeUtilBean> categories = new ArrayList<RefCodeUtilBean>();
                
        for (RefCodeUtilBean category: categoryRefCodes) {
            // Each entry is cloned before value3 is replaced, so the beans held by OrgCache stay
            // unchanged.
            category = category.clone();
            Integer ipStatix = Integer.parseInt(category.getValue5());
            category.setValue3(tCache.getReportCategoryCode(category.getValue2(), ipStatix, category.getValue3()));
            categories.add(category);
        }
        
        return categories;
    }
    
    public static List<RefCodeUtilBean> getSubCategories(SessionBean sessionBean, StoryboardBean sBean, Integer orgId) throws Exception {
        OrgCache orgCache = OrgCache.getInstance();
        TranslationCache tCache = TranslationCache.getInstance(sessionBean);
        
        // Subcategories related to the storyboard's category.
        ArrayList<RefCodeUtilBean> subCategoryRefCodes = new ArrayList<RefCodeUtilBean>(orgCache.getOrgRltshpList(orgId, "PRIMARY", "RPTCATEGORY", sBean.getCategoryCode(), "RPTSUBCATEGORY"));
        RefCodeUtilBean subCategory = null;
        // Walked backwards so removing by index is safe; subcategories without UPDATE
        // knowledge-base access are removed.
        for (int i = subCategoryRefCodes.size()-1; i >= 0; i--) {
            subCategory = subCategoryRefCodes.get(i);
            if (!sessionBean.hasKBAccess(orgId, "REPORT", sBean.getCategoryCode() , subCategory.getValue2(), "UPDATE"))
                subCategoryRefCodes.remove(i);
        }
        
        List<RefCodeUtilBean> subCategories = new ArrayList<RefCodeUtilBean>();
        // Cloned and translated as with categories, with value5 parsed as the org id for the
        // translation.
        for (RefCodeUtilBean subCategoryCode: subCategoryRefCodes) {
            subCategoryCode = subCategoryCode.clone();
            Integer ipStatix = Integer.parseInt(subCategoryCode.getValue5());
            subCategoryCode.setValue3(tCache.getReportSubCategoryCode(subCategoryCode.getValue2(), ipStatix, subCategoryCode.getValue3()));
            subCategories.add(subCategoryCode);
        }
        
        return subCategories;
    }
    
    public static boolean slideRequiresFilters(SlideObject sObject) {
            boolean hasFilters = false;
        // A report slide needs filters only when its report is loaded, it is not a snapshot, and
        // renderReportComponent flagged it.
        if (sObject.isReportSlide()) {
            SlideComponentObject sco = sObject.getSlideComponentObject("REPORT");
            ReportContext gscc = (ReportContext) sco.getContent();
            ReportWrapperBean rb = gscc == null ? null : gscc.getReport();
             
            Boolean isSnapshotReport = false;
            // Without a REPORTTYPE property the report counts as live.
            SlidePropertyBean sp = sco.getComponentProperty("REPORTTYPE");
            if (sp != null)
                isSnapshotReport = "SNAPSHOT".equals(sp.getFormatValue());
            
            if (rb != null &&!isSnapshotReport)
                hasFilters = sObject.isHasFilters();
        } else if ("TITLEPAGE".equals(sObject.getSlideBean().getSlideTypeCode())) {
            // Title pages always show filters; every other slide type returns false.
            hasFilters = true;
        }
        
        return hasFilters;
    }
    
    public static JSONObject getUpdatedFilterModels(StoryboardObject sObject, SessionBean sessionBean, List<Integer> filterIds, Integer slideId) {
        SlideObject sObject2 = sObject.getSlide(slideId);
        // A report slide takes its models from its own report.
        if (sObject2.isReportSlide()) {
            ReportWrapperBean rBean = sObject.getReportWrapperBean(sObject2.getContentId(), sObject2.getSlideId());
            return MIReportProcess.getUpdatedFilterModels(rBean, filterIds, sessionBean);
        } else {
            // collect filter models from the first report holding each filter
            JSONObject json = new JSONObject();
            // Otherwise each filter's model comes from the first report that holds it as a filter
            // or a parameter filter.
            List<FilterOutputModelImpl> filterModels = new ArrayList<FilterOutputModelImpl>();
            // Filters found in no report are left out.
            for (Integer filterId : filterIds) {
                for (ReportWrapperBean rBean : sObject.getReports()) {
                    // Prompt filters are checked before parameter filters.
                    ReportFilterBean rfBean = rBean.getFilterBean(filterId);
                    if (rfBean == null)
                        rfBean = rBean.getParamFilterBean(filterId);
                    if (rfBean != null) {
                        filterModels.add(new FilterOutputModelImpl(rfBean, rBean, sessionBean, "STORYBOARD"));
                        break;
                    }
                }
            }
            
            json.put("filterModels",filterModels);
            
            return json;
        }
    }

	/**
* Object that process storyboards
*/




	/**
 * Process layer class for Storyboards. A Storyboard is a collection of
 * reports, images, text, and other content built on a slide-by-slide basis.
 */








	/**
 * Storyboard process methods
 */
}
