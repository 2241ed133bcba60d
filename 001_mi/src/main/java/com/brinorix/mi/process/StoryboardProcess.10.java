package com.brinorix.mi.process;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.PdfLayoutModelStoryboardImpl;
import com.brinorix.mi.models.filter.FilterOutputModelImpl;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.PdfStoryboardRenderer;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONObject;

/**
 * Storyboard process methods
 */
public class StoryboardProcess {

    private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
    
    private boolean changed = false;
    
    // create share storyboard item 
    public ActionErrors addDistributeStoryboardInbox(StoryboardObject storyboardObject, SessionBean sessionBean, Collection<PersonSearchBean> recipientList, String subject) {
        logger.debug("Entering addDistributeStoryboardInbox()");
        
        DBAction dbAction = null;
        ActionErrors errors = null;
        try{
            dbAction = new DBAction();
            
            // save comment text
            TextEntityBean textEntity = new TextEntityBean();
            textEntity.setSourceId(storyboardObject.getStoryboardId());
            textEntity.setSourceTypeCode("STORYBOARD");
            textEntity.setIpOrg(sessionBean.getPersonSearchIpOrg());
            textEntity.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
            textEntity.setStatusCode("OPEN");
            textEntity.setTextTypeCode("INBOX");
            textEntity.setAccessCode("GLOBAL");
            // The subject text is saved first because its id is what every recipient's favourite
            // and event refers to. A save error aborts before any recipient is processed.
            errors = (new TextProcess()).saveText(dbAction, null, subject, textEntity);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }

            // Every recipient's favourite goes through this shared connection, so
            // savePersonFavourite does not commit. Nothing is committed until the single commit
            // below. An empty recipient list still saves the subject text.
            for (PersonSearchBean recipient : recipientList) {
	            // save person favourite (Inbox)
	            PersonFavouriteBean personFavouriteBean = new PersonFavouriteBean();
	            personFavouriteBean.setContentTypeCode("STORYBOARD");
	            personFavouriteBean.setContentId(storyboardObject.getStoryboardId());
	            personFavouriteBean.setFavouriteTypeCode("INBOX");
	            personFavouriteBean.setPortletStatusCode("UNREAD");
	            personFavouriteBean.setCreateByCode("DISTRIBUTE");
	            personFavouriteBean.setStartDate(i4DateTime.getCurrentDate("GMT"));
	            personFavouriteBean.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
	            personFavouriteBean.setIpPerson(recipient.getIpPerson());
	            personFavouriteBean.setCreatorId(sessionBean.getPrsnBean().getIpPerson());
	            personFavouriteBean.setTextEntityId(textEntity.getTextId());
	            savePersonFavourite(dbAction,personFavouriteBean);
	            
	            //Create an Event for the User already saved as above
	            List<KeyValuePair> data = new ArrayList<KeyValuePair>();
	            data.add(new KeyValuePair("fullname",sessionBean.getPrsnBean().getFormattedFullName()));
	            data.add(new KeyValuePair("userId",sessionBean.getUserid()));
	            data.add(new KeyValuePair("recipient",recipient.getIpPerson()));
	            data.add(new KeyValuePair("storyboardId",storyboardObject.getStoryboardId()));
	            EventManager.createEvent(null, "REPORTADMIN", "DISTRIBUTESTORYBOARD", data, sessionBean.getPrsnBean().getIpPerson(), textEntity.getTextId(), recipient.getIpPerson(), sessionBean.getRemoteHost(), storyboardObject.getStoryboardId());
	        }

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
        // Null on success, since errors is still null once the text save has passed.
        return errors;
    }
    
    public static ActionErrors savePersonFavourite(DBAction dbAction, PersonFavouriteBean personFavourite) {
        logger.debug("Entering savePersonFavourite()");
        // When the caller passes a connection, the caller owns it. This method then neither
        // commits nor disconnects, so the change joins the caller's transaction. With null, it
        // opens, commits and closes its own connection.
        boolean closeConn = true;
        try {
            if (dbAction != null) closeConn = false;
            else dbAction = new DBAction();
            PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
            
            // change status: 1 = update, 2 = insert, 3 = delete
            switch(personFavourite.getEBChangeStat()) {
                case 2 :
                    personFavouriteManager.insertPersonFavourite(dbAction, personFavourite);
                    break;
                case 1 :
                    personFavouriteManager.updatePersonFavourite(dbAction, personFavourite);
                    break;
                case 3 :
                    personFavouriteManager.deletePersonFavourite(dbAction, personFavourite);
            }
            // Reached only after the manager call succeeds, so a failed call leaves the change
            // status as it was.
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
    	// Stays 0 for the slides that come before the first opener when no slide exists at
    	// position 2.
    	Integer sectionId = 0;
    	try {
    		dbAction = new DBAction();
    		SlideManager sm = new SlideManager();
    		
    		// Walks slide positions 2 through getStoryboardLength() inclusive, so position 1 is
    		// never touched. Position 2 and every SECTIONTITLE slide open a section and keep their
    		// own section id. Every other slide takes the id of the nearest opener before it.
    		// Example: 2 has section 5, so 3 and 4 become 5; 5 is a SECTIONTITLE with 9, so 6
    		// becomes 9. Missing positions are skipped and do not end the current section.
    		for (int i = 2; i < storyboard.getStoryboardLength() + 1; i++) {
    			slide = storyboard.getSlide(i);
    			if (slide != null) {
    				if ("SECTIONTITLE".equals(slide.getSlideBean().getSlideTypeCode()) || i == 2) {
    					sectionId = slide.getSectionId();
    				} else {
    					slide.getSlideBean().setSectionId(sectionId);
    					sm.updateSlide(dbAction, slide.getSlideBean());
    				}
    			}
    		}
    		
    		// All section updates commit together, and any failure returns the save error before
    		// this commit.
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
    		
    		// Takes the section of the slide directly before this one, so a slide at order 3 joins
    		// the section of the slide at order 2. A slide must exist at order minus one.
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
    		templateSlide = storyboard.getTemplate(slideTemplateId);
    		// The template is marked DELETED rather than deleted.
    		templateSlide.getSlideBean().setStatusCode("DELETED");
    		manager.updateSlide(dbAction, templateSlide.getSlideBean());
    		// The in-memory template is removed only after the status update succeeds.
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
            // Roles selected for Const.UNO are added to the person's own roles, so either set can
            // grant access.
            roles.addAll(smrm.selectStaffMemberRoles(dbAction,Const.UNO,orgId,Const.UNO));
           
            // select security
            for (StaffMemberRoleBean role : roles) {
                AccessClassListBean acl = new AccessClassListBean();
                acl.setIpOrg(role.getIpEmployer());
                acl.setRoleCode(role.getRoleCode());
                role.setFunctions(acm.selectAccessClassLists(dbAction,acl));

                // Once one role grants access, the remaining roles are still loaded but no longer
                // checked. With crudCode null, the function only has to be present. Otherwise the
                // role must allow that CRUD code on it.
                if (crudCode == null && !accessAllowed)
                    accessAllowed = role.hasFunction(roleFunction);
                else if (!accessAllowed && crudCode != null)
                    accessAllowed = role.isCRUD(roleFunction, crudCode);
            }
        } catch (Exception e) {
            // On failure the result so far is returned. That is false unless a role had already
            // matched.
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
        ArrayList<ContentTagBean> tags = ContentTagProcess.selectTags(null, ipOrg, "STORYBOARD", ipStoryboard);
        // Parent org tags are read only when the parent differs, so the same tags are not read
        // twice. They come after the org's own tags, so when both share a getValue2() key the
        // parent's entry replaces the org's. ipOrg must not be null.
        if (!ipOrg.equals(ipParentOrg))
            tags.addAll(ContentTagProcess.selectTags(null, ipParentOrg, "STORYBOARD", ipStoryboard));
        
        OrgCache orgCache = OrgCache.getInstance();
        RefCodeUtilBean orgRefCode = null;
                
        for (ContentTagBean tag : tags) {
            orgRefCode = orgCache.getOrgRefCode(tag.getIpOrg(),"TAG",tag.getTagCode());
            // Tags with no org ref code are left out.
            if (orgRefCode != null)
                storyboardTags.put(orgRefCode.getValue2(),orgRefCode);
        }
            
        return storyboardTags;
    }
    
    public byte[] exportPdf(boolean cover, String content, SessionBean sessionBean, StoryboardObject storyboardObject, boolean hasGlobalFilters) throws Exception {
       
        // prepare all slides for rendering
        for (SlideObject slide : storyboardObject.getSlides()) {
            // Every slide is prepared before rendering starts. The first slide error aborts the
            // export by throwing.
            ActionErrors errors = prepareSlideHtml(slide,sessionBean,false,null,true, storyboardObject, hasGlobalFilters);
            
            if (errors != null)
                throw new ActionErrorsException(errors);
        }

        PdfLayoutModelStoryboardImpl layout = new PdfLayoutModelStoryboardImpl(sessionBean, content);
        PdfStoryboardRenderer renderer = new PdfStoryboardRenderer(layout, storyboardObject, sessionBean, cover);
        return renderer.renderStoryboard();
    }
    
    private ActionErrors prepareSlideHtml(SlideObject slide, SessionBean sessionBean, boolean edit, String id, boolean report, StoryboardObject storyboardObject, boolean filterUseFind) throws ActionErrorsException {
        StoryboardProcess slideProcess = new StoryboardProcess(true);
        ActionErrors errors = null;
        if (!slide.isSlideLoaded()) {
            errors = slideProcess.loadSlideContent(slide, null, sessionBean);
            if (errors != null) return errors;
        }
        
        // Template slides are rendered from their parent slide object.
        if (slide.isTemplate())
            slide = slide.getParentSlideObject();
        
        SlideComponentObject scObject;
        
        for (Iterator<SlideComponentObject> it = slide.getSlideComponentsAsList().iterator(); it.hasNext();) {
            scObject = it.next();
            int heightEdit = 0;
            int widthEdit = 0;
            // Only these slide types get a computed height and width; all other types pass 0 for
            // both.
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
                       
                    // Map charts render as "REPORT" unless the REPORTDATATYPE property says CHART.
                    // That property must exist for map reports.
                    if ("GMAP".equals(chartType) || "GISMAP".equals(chartType)) {
                        SlidePropertyBean dataType = (SlidePropertyBean)scObject.getComponentProperties().get("REPORTDATATYPE");
                        if (!"CHART".equals(dataType.getFormatValue())) 
                            defaultType = "REPORT";
                    }
                }
            }

            // Stops at the first component that fails and returns its errors.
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

            quoteSCO = slide.getSlideComponentObject("QUOTEATTRIBUTE");
            if (quoteSCO != null)
                quoteComponentId = quoteSCO.getComponentId();
            // True when the existing QUOTEATTRIBUTE component's id equals Const.ZERO. A missing
            // component gives null here, which makes this false. It is captured before
            // saveSubtitle runs.
            boolean test = Const.ZERO.equals(quoteComponentId);
            ActionErrors errors = saveSubtitle(dbAction, slide, quoteComponentId, subtitle, text, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson(), "QUOTEATTRIBUTE");
            if (errors != null) return errors;
            
            // Looked up again after saveSubtitle, so the steps below act on the slide's current
            // component object. When the slide has no such component, only the subtitle text is
            // saved.
            quoteSCO = slide.getSlideComponentObject("QUOTEATTRIBUTE");
            if (quoteSCO != null) {
                // A component whose id was Const.ZERO is not updated in place. It is deleted, then
                // written back as a fresh DRAFT insert that carries the new text id.
                if (test) {
                    scm.deleteSlideComponent(dbAction, quoteSCO.getSlideComponentBean());
                    quoteComponentId = null;
                    quoteSCO.getSlideComponentBean().setStatusCode("DRAFT");
                }
                quoteSCO.getSlideComponentBean().setComponentId(text.getTextId());
                quoteSCO.setContent(text);
                quoteSCO.setContentHtml(text.getText());
    
                // Null means either that no component id existed before or that the Const.ZERO
                // component was just deleted; both cases insert. Any other id is updated with
                // status DRAFT.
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
            List<StoryboardBean> storyboardBeans = sManager.selectStoryboards(dbAction, orgId);   
            List<StoryboardThemeBean> themes = loadThemes(orgId);
            Map<Integer, Integer> themeCount = new HashMap<Integer, Integer>();
            JSONObject json = new JSONObject();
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
                        // A theme that fails to match a storyboard gets the zero-count text here.
                        // The loop below overwrites those keys for themes that did match. If the
                        // org has no storyboards, the inner loop never runs and the JSON is empty.
                        // Theme ids must not be null.
                        json.put(theme.getThemeId().toString(), UtilString.getResourceString("mi.text.import.item.theme.ask", new String[]{"0"}));
                    }
                }    
            }
            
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
        // A failure is only logged, and the caller gets null instead of JSON.
        return null;
        
    }
    
    public static List<RefCodeUtilBean> getCategories(SessionBean sessionBean, Integer orgId) throws Exception {
        OrgCache orgCache = OrgCache.getInstance();
        TranslationCache tCache = TranslationCache.getInstance(sessionBean);
        
        // get categories
        ArrayList<RefCodeUtilBean> categoryRefCodes = orgCache.getCategoryAccess(sessionBean, orgId, "REPORT", new ArrayList<>(orgCache.getAccessList(sessionBean, orgId, "REPORT", true, "READ")), "READ", true);
        List<RefCodeUtilBean> categories = new ArrayList<RefCodeUtilBean>();
                
        for (RefCodeUtilBean category: categoryRefCodes) {
            // setValue3 is applied to the clone, not to the bean the cache returned. getValue5
            // must hold a whole number, or a NumberFormatException reaches the caller.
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
        
        // Copied into a new list so that removing entries does not change the list returned by the
        // cache.
        ArrayList<RefCodeUtilBean> subCategoryRefCodes = new ArrayList<RefCodeUtilBean>(orgCache.getOrgRltshpList(orgId, "PRIMARY", "RPTCATEGORY", sBean.getCategoryCode(), "RPTSUBCATEGORY"));
        RefCodeUtilBean subCategory = null;
        // Runs from the end, so removing an entry does not shift the ones still to be checked.
        // Only subcategories the session may UPDATE remain.
        for (int i = subCategoryRefCodes.size()-1; i >= 0; i--) {
            subCategory = subCategoryRefCodes.get(i);
            if (!sessionBean.hasKBAccess(orgId, "REPORT", sBean.getCategoryCode() , subCategory.getValue2(), "UPDATE"))
                subCategoryRefCodes.remove(i);
        }
        
        List<RefCodeUtilBean> subCategories = new ArrayList<RefCodeUtilBean>();
        for (RefCodeUtilBean subCategoryCode: subCategoryRefCodes) {
            // As in getCategories, the translation is set on a clone, and getValue5 must parse as
            // an int.
            subCategoryCode = subCategoryCode.clone();
            Integer ipStatix = Integer.parseInt(subCategoryCode.getValue5());
            subCategoryCode.setValue3(tCache.getReportSubCategoryCode(subCategoryCode.getValue2(), ipStatix, subCategoryCode.getValue3()));
            subCategories.add(subCategoryCode);
        }
        
        return subCategories;
    }
    
    public static boolean slideRequiresFilters(SlideObject sObject) {
            boolean hasFilters = false;
        if (sObject.isReportSlide()) {
            // Every report slide is assumed to have a REPORT component.
            SlideComponentObject sco = sObject.getSlideComponentObject("REPORT");
            ReportContext gscc = (ReportContext) sco.getContent();
            ReportWrapperBean rb = gscc == null ? null : gscc.getReport();
             
            Boolean isSnapshotReport = false;
            SlidePropertyBean sp = sco.getComponentProperty("REPORTTYPE");
            if (sp != null)
                isSnapshotReport = "SNAPSHOT".equals(sp.getFormatValue());
            
            // Report slides need filters only when the report is loaded and is not a snapshot.
            // Title pages always need them, and all other slides never do.
            if (rb != null &&!isSnapshotReport)
                hasFilters = sObject.isHasFilters();
        } else if ("TITLEPAGE".equals(sObject.getSlideBean().getSlideTypeCode())) {
            hasFilters = true;
        }
        
        return hasFilters;
    }
    
    public static JSONObject getUpdatedFilterModels(StoryboardObject sObject, SessionBean sessionBean, List<Integer> filterIds, Integer slideId) {
        SlideObject sObject2 = sObject.getSlide(slideId);
        if (sObject2.isReportSlide()) {
            ReportWrapperBean rBean = sObject.getReportWrapperBean(sObject2.getContentId(), sObject2.getSlideId());
            return MIReportProcess.getUpdatedFilterModels(rBean, filterIds, sessionBean);
        } else {
            // collect filter models from the first report holding each filter
            JSONObject json = new JSONObject();
            List<FilterOutputModelImpl> filterModels = new ArrayList<FilterOutputModelImpl>();
            // The output follows the order of filterIds, and an id found in no report is left out.
            // Within each report, normal filters are checked before parameter filters.
            for (Integer filterId : filterIds) {
                for (ReportWrapperBean rBean : sObject.getReports()) {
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
   
} // end class
