package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.BinaryClassGroupMemberBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.ReportSourceFilterModel;
import com.brinorix.mi.models.SqlSourceFilterModel;
import com.brinorix.mi.util.AccessFilterValidationInfo;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.BinaryGeoPackExportBean;
import com.brinorix.mi.xml.v4.CategoryExportBeanV4;
import com.brinorix.mi.xml.v4.DashboardExportBeanV4;
import com.brinorix.mi.xml.v4.ImageExportBeanV4;
import com.brinorix.mi.xml.v4.ImportUtilV4;
import com.brinorix.mi.xml.v4.ReportExportBeanV4;
import com.brinorix.mi.xml.v4.SourceExportBeanV4;
import com.brinorix.mi.xml.v4.StoryboardExportBeanV4;
import com.brinorix.mi.xml.v4.SubCategoryExportBeanV4;
import com.brinorix.mi.xml.v4.ThemeExportBeanV4;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Base64;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.VirtualFormFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

/**
 * MI Admin functions and content management
 * functions 
 */
public class MIAdminProcess {
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
    private Map<Integer, ReportHeaderBean> reportHeaders = null;
    private Map<Integer, StoryboardBean> storyboards = null;
    private Map<Integer, ContentManagementBean> contentManagementBeans = null;

    /**
     * Uploads the file of a binary class group member as a document and
     * stores the new document ID on the member.
     * 
     * @param db
     * @param member
     * @param file
     * @param sessionBean
     * @return true if the upload succeeded
     */
    private static boolean uploadBinaryMemberDocument(DBAction db, BinaryClassGroupMemberBean member, FormFile file, SessionBean sessionBean) {
        // Validate the request parameters specified by the user
        if (db == null) {
            return false;
        }
        if (member == null) {
            return false;
        }

        if (file == null) {
            return false;
        }
        if (sessionBean == null) {
            return false;
        }

        DocumentItemBean documentItem = new DocumentItemBean();
        documentItem.setDocumentTypeCode("BINARYCLASS");
        documentItem.setDocumentCode("BINARYCLASSMEMBER");
        documentItem.setMediaTypeCode("BINARY");
        documentItem.setStatusCode("OPEN");
        documentItem.setIpOrg(sessionBean.getOrgBean().getIpOrg());
        documentItem.setSubjectTypeCode("BINARYCLASS");
        documentItem.setSubjectId(member.getBinaryMemberId());
        documentItem.setIpCreator(sessionBean.getPrsnBean().getIpPerson());
        documentItem.setIpLastReviewer(sessionBean.getPrsnBean().getIpPerson());
        documentItem.setShortDescription(member.getFileName());
        documentItem.setDescription(null);
        documentItem.setLocationCode("INTERNAL");
        documentItem.setSubjectAccessCode("GLOBAL");
        documentItem.setDocumentKey(null);

        DocumentRevisionBean documentRevision = new DocumentRevisionBean();
        documentRevision.setRevisionStatusCode("OPEN");
        documentRevision.setFileName(member.getFileName());
        documentRevision.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
        documentRevision.setModifyTypeCode("CREATE");
        documentRevision.setPublishFlag(true);
        // The file extension is always "jar", whatever the member's file name is.
        documentRevision.setFileExtention("jar");
        
        try {
            // Any exception from lookup, upload or caching is printed and reported as false, never
            // rethrown.
            FileUpload fu = ((FileUpload) com.brinorix.util.BOFinder.getInstance().find(FileUpload.class));            
            fu.uploadDocument(db, documentItem, documentRevision, file);
            // The cache entry is added only after a successful upload, so it holds the new ID.
            DocumentCache.getInstance().insertIntoCache(documentItem, documentRevision);
            // The document ID is read only after uploadDocument, because the upload assigns it. If
            // the upload fails, the member keeps its previous document ID.
            member.setDocumentId(documentItem.getDocumentId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a document with its revisions and data, and removes it from the cache.
     * 
     * @param dbAction
     * @param documentId
     */
    private static boolean deleteDocument(DBAction dbAction, Integer documentId) {
        DocumentItemManager documentItemManager;
        DocumentRevisionManager documentRevisionManager;
        DocumentDataManager documentDataManager;

        // Validate the request parameters specified by the user
        if (dbAction == null) {
            return false;
        }
        if (documentId == null) {
            return false;
        }        
        documentItemManager = new DocumentItemManager();
        documentRevisionManager = new DocumentRevisionManager();
        documentDataManager = new DocumentDataManager();

        try {
            // Data and revisions are deleted before the item they belong to. Nothing is committed
            // here; the caller's DBAction controls that.
            documentDataManager.deleteDocumentDatas(dbAction, documentId);
            documentRevisionManager.deleteDocumentRevisions(dbAction, documentId);
            documentItemManager.deleteDocumentItem(dbAction, documentId);
            // The cache entry is removed only after all three deletions succeed. On failure the
            // cache still holds the document.
            DocumentCache.getInstance().removeDocument(documentId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();            
            return false;
        }
    }

    /**
     * Import the binary group member data.
     * <code>sourceId</code> is the source that imported views and reports are linked to.
     */
    public static ActionErrors importBinaryGroupMemberContent(MIForm miForm, SessionBean sessionBean, Integer documentId,
            Integer sourceId, String custFolderSuffix) {
        Object importedObj = null;
        ActionErrors errors = null;
        // Populate the DB Action 
        DBAction db = null;
        logger.debug("Entering importBinaryGroupMemberContent()");
        try {            
            db = new DBAction();
            
            // The document's content is stored as Base64 text, so it is decoded back into the raw
            // bytes of the import file. A documentId that does not load ends in the generic error
            // below.
            DocumentItemDisplayBean docDetBean = (DocumentItemDisplayBean)com.brinorix.content.process.DocDetailsProcess.loadDocument(db, documentId, true); 
                
            byte[] bytes = Base64.decode(docDetBean.getDocumentBase64Data().toString());               
            
            // The decoded bytes are wrapped as a form file so the same parser used for uploaded
            // import files can read them.
            VirtualFormFile importFile = new VirtualFormFile(bytes, docDetBean.getDocumentTypeCode(), docDetBean.getFileName());
                    
            // The organisation and person are set on the form before the import file is parsed and
            // the items are imported.
            miForm.setIpPrimaryOrg(sessionBean.getOrgBean().getIpOrg());
            miForm.setIpOrg(sessionBean.getPersonSearchIpOrg());
            miForm.setIpPerson(sessionBean.getPrsnBean().getIpPerson());

            ImportUtil importUtil = null;

            try {
                // Parse the import file
                importUtil = MIReportExportImportProcess.parseImportFile(importFile);
                miForm.setImportUtil(importUtil);

                if (importUtil instanceof ImportUtilV4) {
                    ((ImportUtilV4)importUtil).initialiseImport(sessionBean);
                }
            } catch (ActionErrorsException aex) {
                // A parse failure returns early with the generic error. The finally block still
                // runs, so the connection is disconnected.
                logger.error("Error: " + aex);
                aex.printStackTrace();
                errors = new ActionErrors();
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process") );
                return errors;
            }

            SourceExportBeanV4 sourceExport = null;
            CategoryExportBeanV4 categoryExport = null;
            SubCategoryExportBeanV4 subCategoryExport = null;
            ViewExportBeanV4 viewExport = null;
            ReportExportBeanV4 reportExport = null;
            ThemeExportBeanV4 themeExport = null;
            StoryboardExportBeanV4 storyboardExport = null;
            DashboardExportBeanV4 dashboardExport = null;
            ImageExportBeanV4 imageExport = null;
            BinaryGeoPackExportBean geoPackExport = null;
            // Loop through each import object and prepare it for import
            for (int i = 0; i < importUtil.getImportObjects().size(); i++) {
                importedObj = importUtil.getImportObject(i);

                if (importedObj instanceof SourceExportBeanV4) {
                	SourceExportBeanV4 srcBean = (SourceExportBeanV4)importedObj;
                	// Sources are never imported
                	importUtil.setOption(i, "SKIP", "true");

                } else if (importedObj instanceof ViewExportBeanV4) {
                    viewExport = (ViewExportBeanV4) importedObj;
                    viewExport.setSourceId(sourceId);
                    // Views and reports are rebound to the given source. For sourceId 12 the
                    // option value is "SOURCE12". A null sourceId throws here and ends in the
                    // generic error.
                    importUtil.setOption(i, "SOURCE", "SOURCE" + sourceId.toString());

                } else if (importedObj instanceof CategoryExportBeanV4) {
                    categoryExport = (CategoryExportBeanV4) importedObj;
                    String categoryName = categoryExport.getShortDescription();
                    // The suffix is added only when the name does not already contain it, so a
                    // repeated import does not append it twice. For "Sales" with suffix "X" the
                    // result is "Sales - X". A null suffix throws here.
                    if (!categoryName.contains(custFolderSuffix)) {
                    	categoryExport.setShortDescription(categoryName + " - " + custFolderSuffix);
                    }
                } else if (importedObj instanceof SubCategoryExportBeanV4) {
                    subCategoryExport = (SubCategoryExportBeanV4) importedObj;
                } else if (importedObj instanceof ReportExportBeanV4) {
                    reportExport = (ReportExportBeanV4) importedObj;
                    reportExport.setSourceId(sourceId);
                    importUtil.setOption(i, "SOURCE", "SOURCE" + sourceId.toString());

                } else if (importedObj instanceof ThemeExportBeanV4) {
                    themeExport = (ThemeExportBeanV4) importedObj;
                } else if (importedObj instanceof StoryboardExportBeanV4) {
                	storyboardExport = (StoryboardExportBeanV4) importedObj;
                } else if (importedObj instanceof DashboardExportBeanV4) {
                    dashboardExport = (DashboardExportBeanV4) importedObj;
                } else if (importedObj instanceof ImageExportBeanV4) {
                    imageExport = (ImageExportBeanV4) importedObj;
                } else if (importedObj instanceof BinaryGeoPackExportBean) {
                    geoPackExport = (BinaryGeoPackExportBean) importedObj;
                }
            }
            errors = MIReportExportImportProcess.importAdminItems(db, miForm, sessionBean, sessionBean.getPreferredLanguageLocale());
            if (errors != null) {
                // Any errors from importAdminItems are replaced by the generic error in the catch
                // below, and the commit is skipped.
                throw new Exception();
            }
            // The commit happens only after every admin item imported without errors. The import
            // state on the form is cleared only after that.
            db.commit();
            miForm.setImportUtil(null);
            miForm.setImpCat(null);
            miForm.setImpSubCat(null);
            
            miForm.setReloadDashboard(true);
        }  catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process") );
            return errors;
        } finally {            
            try {                
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("importBinaryGroupMemberContent() completed successfully.");
        // On success errors is still null here.
        return errors;
    }

    /**
     * @return always true
     */
    private static boolean isAlwaysAllowed() {
        return true;
    }
    
    /**
     * @return always true
     */
    private static boolean isAlwaysPermitted() {
        return true;
    }

    /**
     * @return always true
     */
    private static boolean isAlwaysEnabled() {
        return true;
    }

    /**
     * Check if a category or sub category is used
     * @param categoryId
     * @return
     */
    public static JSONObject canDelteContentFolder(DBAction db, Integer categoryId, String categoryCode, String subCategoryCode) {
        boolean unNested = false;
        if(db != null) {
            unNested = true;
        }
        boolean canDelete = true;
        JSONObject jsonObject = new JSONObject();        
        try {
            // unNested is true when the caller passed a connection. Only a connection opened here
            // is disconnected in finally.
            if(unNested == false) {
                db = new DBAction();
            }                        
            StringBuilder message = new StringBuilder();                
            
            // "INDEX" as a sub category means the whole category, so it is counted with no sub
            // category.
            if("INDEX".equals(subCategoryCode)) {                
                subCategoryCode = null;
            }
            
            ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
            // Each non-zero count sets canDelete to false and adds one HTML line to the message.
            // For example, 3 reports and 1 storyboard give two lines.
            int countReportInCategory = reportHeaderManager.countReportsInCategory(db, categoryId, categoryCode, subCategoryCode);
            if(countReportInCategory > 0) {
                canDelete = false;     
                message.append(" - ");
                message.append(UtilString.getResourceString("mi.text.timeline.multi.reports",
                        new Object[] {countReportInCategory}));
                message.append("<br />");                        
            }         
            
            StoryboardManager storyboardManager = new StoryboardManager();                    
            int countStoryboardInCategory = storyboardManager.countStoryboardInCategory(db, categoryId, categoryCode, subCategoryCode);
            if(countStoryboardInCategory > 0) {
                canDelete = false;     
                message.append(" - ");
                message.append(UtilString.getResourceString("mi.text.timeline.multi.storyboards",
                        new Object[] {countStoryboardInCategory}));
                message.append("<br />");
            }  
            
            ReportGroupManager groupManager = new ReportGroupManager();
            // Report groups are counted by category and sub category codes only; categoryId is not
            // used.
            int countReportGroupsInCategory= groupManager.countReportGroupsInCategory(db, categoryCode, subCategoryCode);
            
          
            if(countReportGroupsInCategory > 0) {
                canDelete = false;     
                message.append(" - ");
                message.append(UtilString.getResourceString("mi.text.timeline.multi.dashboards",
                        new Object[] {countReportGroupsInCategory}));
                message.append("<br />");
            }  
            
            if(canDelete == false) {                
                jsonObject.put("message", message.toString());
            }            
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e, e);
        } finally {            
            if(unNested == false && db != null) {
                try {
                    db.disconnect();
                } catch (Exception ex) {
                    logger.error(ex, ex);
                }                
            }
        }
        // "delete" is always in the result. "message" is added only when delete is false. An
        // exception is logged, and delete keeps the value reached before it.
        jsonObject.put("delete", canDelete);
        return jsonObject;
    }
    
    /**
     * Returns the headers of non-draft reports with access filter loading
     * enabled that the logged user may access.
     * 
     * @return
     */
    public static List<ReportHeaderBean> getReportsWithAccessFilterLoadEnabledForLoggedUser(DBAction dba, SessionBean loggedUser) 
            throws ActionErrorsException, Exception {
        // A caller-supplied connection is left open. Only one opened here is disconnected.
        // Exceptions are not caught and reach the caller.
        boolean unNested = (dba != null);
        try {
            if (!unNested) {
                dba = new DBAction();
            }
            ReportFormatManager reportFormatManager = new ReportFormatManager();
            // This format bean is a filter: reports whose ACCESS_FILTER_LOAD_ENABLED format is
            // "true".
            ReportFormatBean rfb = new ReportFormatBean();
            rfb.setEntityCode("REPORT");
            rfb.setEntityId(0);
            rfb.setFormatTypeCode("ACCESS_FILTER_LOAD_ENABLED");
            rfb.setFormatCode("true");

            Set<Integer> rptIds = reportFormatManager.selectReportIdsByFormat(dba, rfb);

            ReportHeaderManager reportHeaderMgr = new ReportHeaderManager();
            // The checker is built for the same ID set that is iterated below.
            UserReportAccessCheckProcess userAccessChecker = new UserReportAccessCheckProcess(dba, rptIds, null, loggedUser);
            ReportDefinitionCache reportCache = ReportDefinitionCache.getInstance();

            List<ReportHeaderBean> rhbList = new ArrayList<ReportHeaderBean>();

            for (Integer rptId : rptIds) {
                // Reports the user cannot access are skipped before any definition is loaded.
                if (userAccessChecker.checkReportAccess(dba, rptId)) {
                    ReportDefinitionBean rdb = reportCache.getReportDefinition(dba, rptId);
                    // Reports with no cached definition or with DRAFT status are left out. List
                    // order follows the set's iteration order.
                    if (rdb != null && !"DRAFT".equals(rdb.getReportHeader().getReportStatusCode())) {
                        rhbList.add(rdb.getReportHeader());
                    }
                }
            }
            return rhbList;
        } finally {
            if (!unNested && dba != null) {
                dba.disconnect();
            }
        }
    }

    /**
     * Validates an access filter load from a report source filter.
     * 
     * @return the validation info, or null on failure
     */
    public static AccessFilterValidationInfo validateReportForAccessFilterLoad(DBAction db, SessionBean loggedUser,
            Integer reportId, ReportSourceFilterModel selectedFilter) {
        // A connection is opened only when none is given. Any failure is logged and turned into a
        // null result.
        boolean unNested = (db != null);
        try {
            if (!unNested) {
                db = new DBAction();
            }
            // Returning inside try still runs finally, so an owned connection is disconnected
            // before the result is used.
            return AccessFilterValidationInfo.validate(db, loggedUser, reportId, selectedFilter);
        } catch (ActionErrorsException e) {
            logger.error(e, e);
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!unNested && db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }
        }
        return null;
    }

    /**
     * Validates an access filter load from an SQL source filter.
     * 
     * @return the validation info, or null on failure
     */
    public static AccessFilterValidationInfo validateSqlForAccessFilterLoad(DBAction db, SessionBean loggedUser,
            Integer reportId, SqlSourceFilterModel selectedFilter, Map<String, String> selectedVariables) {
        boolean unNested = (db != null);
        try {
            if (!unNested) {
                db = new DBAction();
            }
            // Same contract as the report filter variant: null on any failure, and a caller's
            // connection is left open.
            return AccessFilterValidationInfo.validate(db, loggedUser, reportId, selectedFilter, selectedVariables);
        } catch (ActionErrorsException e) {
            logger.error(e, e);
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!unNested && db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }
        }
        return null;
    }

    /**
     * Validates an access filter load from an uploaded CSV file.
     * 
     * @return the validation info, or null on failure
     */
    public static AccessFilterValidationInfo validateCsvForAccessFilterLoad(DBAction db, SessionBean loggedUser,
            Integer reportId, FormFile file) {
        boolean unNested = (db != null);
        try {
            if (!unNested) {
                db = new DBAction();
            }
            // Same contract as the report filter variant: null on any failure, and a caller's
            // connection is left open.
            return AccessFilterValidationInfo.validate(db, loggedUser, reportId, file);
        } catch (ActionErrorsException e) {
            logger.error(e, e);
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!unNested && db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }
        }
        return null;
    }
}
