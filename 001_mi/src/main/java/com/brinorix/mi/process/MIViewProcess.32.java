package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.CSVColumn;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import jxl.BooleanCell;
import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {

    private static final Logger logger = Logger.getLogger(MIViewProcess.class);
    private static final String LOCK_CLONING = "LOCK_CLONING";

    public static ActionErrors createReport(MIForm form, SessionBean sessionBean, HttpServletRequest request, String src) {

        ActionErrors errors = new ActionErrors();
        // A null result means the report may be created. Any errors are returned unchanged.
        errors = MIReportProcess.preInitReport(form, sessionBean);
        
        if (errors != null) {
            return errors;
        }

        form.setFormatMap(null);
        form.setParameterWarning(false);
        form.setRelatedReports(null);
        form.setResultMap(null);
        form.setToggleStatus(null);
        form.setUpload(null);
        form.setRwb(null);
        
        // First of all setup a report header
        ReportHeaderBean rheadb = new ReportHeaderBean();
        ReportWrapperBean rwb = form.getRwb();
        rwb.setReportHeader(rheadb);
        // Set report Defaults
        rheadb.setRoleCode("OPERATIONAL");
        rheadb.setActionFamilyCode("JAVA");
        // Find a valid category/subcategory combination
        String clonecat = null;
        String clonesubcat = null;
        OrgCache oc = null;
        ActionError actionError = null;

        String drafts = null;
        try {
            oc = OrgCache.getInstance();
        } catch (Exception exception) {
            actionError = new ActionError("error.proces");
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, actionError);
            return errors;
        }
        
        ArrayList<RefCodeUtilBean> translations = null;
        RefCodeUtilBean tmpbean = null;
        drafts = oc.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE");
        // Draft storage is used only if the user may update its subcategory. Otherwise it is
        // ignored both here and after saving.
        if(drafts != null) {
            String parent = oc.getParent(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", drafts);
            if(!sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", parent, drafts, "UPDATE")) {
                drafts = null;
            }
        }
        // The category already on the form is tried before any other. The draft storage
        // subcategory is skipped here, because the report is only moved there after it has been
        // saved.
        if(form.getCategory() != null && sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", form.getCategory(), "INDEX", "UPDATE")) {
            translations = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", form.getCategory(), "RPTSUBCATEGORY");
            for (int i = 0; i < translations.size(); i++) {
                tmpbean = translations.get(i);
                if (drafts != null && drafts.equalsIgnoreCase(tmpbean.getValue2()))
                      continue;
                if (sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", form.getCategory(), tmpbean.getValue2(), "UPDATE"))
                {
                    clonecat = form.getCategory();
                    clonesubcat = tmpbean.getValue2();
                    break;
                }
            }
        }
        // Fallback: take the first category with INDEX update access that also has at least one
        // updatable subcategory outside draft storage.
        if(clonecat == null || clonesubcat == null) {
            translations = oc.getOrgRefCodes(form.getIpOrg(), "RPTCATEGORY");
            for (int i = 0; i < translations.size(); i++) {
                tmpbean = translations.get(i);
                if (sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", tmpbean.getValue2(), "INDEX", "UPDATE")) {
                    clonecat = tmpbean.getValue2();
                    ArrayList<RefCodeUtilBean> subcategoryList = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", clonecat, "RPTSUBCATEGORY");
                    for (int j = 0; j < subcategoryList.size(); j++) {
                        RefCodeUtilBean subcategory = subcategoryList.get(j);
                        if (drafts != null && drafts.equalsIgnoreCase(subcategory.getValue2()))
                             continue;
                        if (sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", clonecat, subcategory.getValue2(), "UPDATE")) {
                            clonesubcat = subcategory.getValue2();
                            break;
                        }
                    }
                    if(clonesubcat != null)
                        break;
                    // A category with no updatable subcategory outside draft storage is dropped,
                    // so the search moves on to the next category.
                    clonecat = null;
                }
            }
        }
        
        // clonesubcat is only ever left set together with clonecat, so checking clonecat alone
        // covers both.
        if (clonecat == null) {
            errors = new ActionErrors();
            actionError = new ActionError("error.reports.clone.category");
            errors.add(ActionErrors.GLOBAL_MESSAGE, actionError);
            return errors;
        }
        rheadb.setCategoryCode(clonecat);
        rheadb.setSubCategoryCode(clonesubcat);

        boolean isCorporate = sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", "C");
        rheadb.setDataOutputCode("COLUMN");
        rheadb.setRelatedReportsFlag(false);
        rheadb.setReportTemplateCode("REPORTANDCHART");
        rheadb.setMaxRowReturnedCount(Const.ZERO);
        rheadb.setIpOrg(form.getIpOrg());
        if (isCorporate) {
            rheadb.setExternalAccessCode("CORPORATE");
            rheadb.setIpOwner(form.getIpOrg());
        } else {
            rheadb.setExternalAccessCode("PERSONAL");
            rheadb.setIpOwner(form.getIpPerson());
        }
        rheadb.setReportName(UtilString.getResourceString(request, "mi.text.draftreport"));
        rheadb.setUpdateTypeCode("DUPLICATE");
        rheadb.setReportStatusCode("DRAFT");
        rheadb.setRowGrandTotalFlag(false);
        rheadb.setColumnGrandTotalFlag(false);
        rheadb.setDisplayMethodCode("DASHBOARD");
        rheadb.setBroadcastAccessCode("NONE");
        rheadb.setScheduleTypeCode("MANUAL");
        rheadb.setDrillCode("NODRILL");
        rheadb.setAccessCode("LOGIN");
        rheadb.setExternalSecurityCode("USERVALIDATE");
        rheadb.setAdhocEmailEnabled(true);
        rheadb.setSourceId(form.getRvb().getSourceId());
        rheadb.setViewId(form.getRvb().getViewId());
        
        if ("EXCELREPORT".equals(form.getRvb().getViewTypeCode()))
            rheadb.setActionFamilyCode("EXCEL");
        
        form.setCategory(null);

        form.setInEdit(true);
        
        // A null or zero source id skips the availability check. An unavailable source has its id
        // cleared and stops the report from being created.
        if (rheadb.getSourceId() != null && !Const.ZERO.equals(rheadb.getSourceId()) && !DBConnectionManager.isDatasouceAvailable(rheadb.getSourceId())) {
            String dsName = DBConnectionManager.getInstance().getSourceName(rheadb.getSourceId());

            rheadb.setSourceId(null);
            errors = new ActionErrors();

            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.datasource.unavailable.name", dsName));
            return errors;
        }
        
        // src must not be null.
        if (src.equals("TEST")) {
            rheadb.setRoleCode("ADHOC");
            rheadb.setReportName("Ad Hoc Report");
            rheadb.setReportDescription("Ad Hoc Report");
        } else {
            rheadb.setRoleCode("OPERATIONAL");
            rheadb.setReportName("Draft Report");
            rheadb.setReportDescription("Draft Report");
        }
        
        rheadb.setPublishDate(i4DateTime.getCurrentDate(sessionBean.getUserLocalTimeZoneCode()));

        // The header's source id must be a key in the form's data source list, or the next check
        // fails.
        ReportViewSourceBean dataSource = (ReportViewSourceBean) form.getDataSourceList().get(rheadb.getSourceId());
        form.setEmailOption(true);
        if (dataSource.isRelationalSource()) {
            // Only a positive source row limit is copied. Otherwise the header keeps zero.
            if(dataSource.getMaxRowCount() != null && dataSource.getMaxRowCount() > 0) {
                rheadb.setMaxRowReturnedCount(dataSource.getMaxRowCount());
            } else {
                rheadb.setMaxRowReturnedCount(Const.ZERO);
            }
        }
      
        SimpleDateFormat sdf = sessionBean.makeDateFormatter(" h:mm a");
        Date now = new Date(System.currentTimeMillis());
        
        ReportViewBean rvb = form.getRvb();

        // Set Access Filter
        rheadb.setAccessFilterCode(rvb.getDefaultFilterCode());
        // This replaces the description set above. For example, it could read "Sales View, 9:05
        // AM".
        rheadb.setReportDescription(rvb.getViewDescription() + ", " + sdf.format(now));
        form.getRwb().setReportHeader(rheadb);       
        // The header is saved first so the report gets an id. The report is then reloaded into a
        // new wrapper, and all later filters, formats and the event hang off that id.
        ActionErrors saveErrors = ReportHeaderProcess.saveReportHeader(form);
        if(saveErrors != null) {
            return saveErrors;
        }
        ReportWrapperBean reportXml = new ReportWrapperBean();
        errors = MIReportProcess.loadReport(null, rheadb.getReportId(), reportXml);
        if (errors != null) {
            return errors;
        }
        form.setRwb(reportXml);
        // From here on, rheadb is the reloaded header, not the bean that was saved above.
        rheadb = reportXml.getReportHeader();
        
        drafts = oc.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE");
        if(drafts != null) {
            String parent = oc.getParent(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", drafts);
            if(sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", parent, drafts, "UPDATE")) {
                rheadb.setSubCategoryCode(drafts);
                rheadb.setCategoryCode(parent);
            }
        } 
        
        // Default filters are only built for JAVA reports, not EXCEL, and only for procedure or
        // third party views.
        if ("JAVA".equals(rheadb.getActionFamilyCode())) {
            ReportViewBean procView = form.getRvb();
            //Create default filters if it's procedure or third party.
            if (procView.getViewTypeCode().equals("PROCEDURE") || procView.getViewTypeCode().equals("THIRDPARTY")) {
                ArrayList<String> defaultFilters = new ArrayList<String>();
                int sequence = 0;
                
                for (ReportFieldTemplateBean rftb : reportXml.getReportFieldTemplates().values()) {
                    // Only mandatory filters count. Those that already carry an access filter code
                    // contribute that code. Every other one gets an empty EQUAL filter with sort
                    // order 0, 1, 2 and so on.
                    if ("FILTER".equals(rftb.getFieldTypeCode()) && !"OPTIONALFILTER".equals(rftb.getRefRltshpTypeCode())) {
                        if (!UtilString.isNullOrEmpty(rftb.getAccessFilterCode())) {
                            defaultFilters.add(rftb.getAccessFilterCode());
                            continue;
                        }
                        ReportFilterBean filter = new ReportFilterBean();
                        filter.setReportId(reportXml.getReportHeader().getReportId());
                        filter.setFieldTemplateId(rftb.getFieldTemplateId());
                        filter.setFieldId(Const.ZERO);
                        filter.setColumnOperator("EQUAL");
                        filter.setWhereClauseOperator("AND");
                        filter.setBracketsAfter(Const.ZERO);
                        filter.setBracketsBefore(Const.ZERO);
                        filter.setValueDataOne(null);
                        filter.setValueUnitCode(null);
                        filter.setValueDataTwo(null);
                        filter.setSortOrder(new Integer(sequence++));
                        filter.setFilterAlertCode("FILTER");
                        filter.setEditableFlag(false);
                        filter.setBroadcastId(Const.ZERO);
                        // The filter is saved before it is put in the map, because the map key is
                        // read from it after saving.
                        MIReportProcess.saveFilter(null, filter, true);
                        reportXml.getFilters().put(filter.getFilterId(), filter);
                    }
                }
                reportXml.resetPromptFilters();
                String defaultStr = null;
                // The codes are joined with '|', so codes A and B give "A|B". The result stays
                // null when there are none.
                for (String value : defaultFilters) {
                    if (defaultStr == null) {
                        defaultStr = value;
                    } else {
                        defaultStr += "|" + value;
                    }
                }
                rheadb.setAccessFilterCode(defaultStr);
            }
        }
        
        String waitForPrompt = "FALSE";
        // Reports wait for prompts only when the org parameter is exactly "FALSE". A missing
        // parameter means the report runs on load.
        if ("FALSE".equals(oc.getOrgParm(form.getIpOrg(), "AUTORUNREPORTONLOAD"))) {
            waitForPrompt = "TRUE";
        }
        reportXml.setMappedFormat("TITLE||WAITFORPROMPT", waitForPrompt);
        String displayFilterValues = oc.getOrgParm(form.getIpOrg(), "DISPLAYFILTERVALUES");
        reportXml.setMappedFormat("TITLE||FILTERDISPLAY", displayFilterValues);
        ActionErrors formErrors = ReportFormatProcess.saveTitleFormats(reportXml, true);
        if (formErrors != null) {
            return formErrors;
        }

        // Next set up default Table formats
        ReportFormatBean rfb = new ReportFormatBean();
        rfb.setReportId(rheadb.getReportId());
        rfb.setEntityCode("TABLE");
        rfb.setFormatTypeCode("PERPAGE");
        rfb.setFormatValue(new Integer(100));
        reportXml.getReportFormatList().add(rfb);

        form.getFormatMap().put("PERPAGE", rfb.getFormatValue().toString());

        form.setDisplayReportId(rheadb.getReportId());
        
        // saveTableFormat works from the form, so the current wrapper must be set first.
        form.setCurrentRwb(reportXml);
        formErrors = ReportFormatProcess.saveTableFormat(form); 
        if (formErrors != null) {
            return formErrors;
        }
        
        if(reportXml.isDrillDownAllowed(sessionBean)){          
            rheadb.setDrillCode("DRILLDOWN");
        }
        
        Map parameters = new HashMap();
        parameters.put("report", rheadb.getReportId());

        MIReportProcess.createEvent(null, "REPORT", "RPTCREATE", parameters,
                sessionBean.getPrsnBean().getIpPerson(), rheadb.getReportId(), sessionBean
                        .getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rheadb
                        .getReportId());
        form.setDisplayText(false);
        reportXml.setChildFilterWarning(false);
        // This is null at this point, because any earlier error has already returned.
        return formErrors;
    }

    public static ReportViewBean loadReportView(DBAction db, String externalReferenceId) throws ActionErrorsException {
        // A connection is opened and closed here only when the caller passes none. A caller's
        // connection is left open.
        boolean externalDB = (db != null ? true : false);
        try {
            logger.debug("Entering loadReportView()");
            if (!externalDB) {
                db = new DBAction();
            }

            ReportViewManager rvm = new ReportViewManager();
            ArrayList viewList = rvm.selectReportViews(db, externalReferenceId);
            Iterator i = viewList.iterator();
            ReportViewBean rvb = null;
            while (i.hasNext()) {
                rvb = (ReportViewBean) i.next();
                // An OPEN view wins over a DRAFT view whatever their order in the list. The method
                // returns null when there is neither.
                if ("OPEN".equals(rvb.getViewStatusCode())) {
                    return rvb;
                }
            }
            i = viewList.iterator();
            rvb = null;
            while (i.hasNext()) {
                rvb = (ReportViewBean) i.next();
                if ("DRAFT".equals(rvb.getViewStatusCode())) {
                    return rvb;
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionError error = new ActionError("error.process.load");
            // Every failure reaches the caller as an ActionErrorsException with a general load
            // error. The cause is kept.
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, error, e);
        } finally {
            try {
                if (!externalDB) {
                    if (db != null) {
                        db.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
    
    public static CSVColumn getCSVColumn(Cell[] dataCellList, int index, boolean suggestNames, int suggestColumnLimit) {
        CSVColumn column = null;
        String columnType = null;
        int width = 0;
        int scale = 0;
        int integers = 0;
        
        int i = 0;
        
        column = new CSVColumn(index);
        
        DecimalFormat df = new DecimalFormat();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        int limit = suggestColumnLimit > 0 ? suggestColumnLimit : Integer.MAX_VALUE;
        
        df.setGroupingSize(1000);
        
        if (suggestNames && dataCellList.length > 1) {
            if (dataCellList.length > 0) {
                String dataCell = dataCellList[0].getContents();
                
                // Suggested names are cut to their first 30 characters.
                if (dataCellList[0].getContents().length() > 30) {
                    dataCell = dataCell.substring(0, 30);
                }
                
                column.setName(dataCell);
            }
            else {
                column.setName("");
            }
            
            i++;
        }
        else {
            column.setName("");
        }
        
        // The limit counts the header row too. With suggestNames and a limit of 100, only 99 data
        // rows are read. A limit of zero or less reads every row.
        for (; i < dataCellList.length && i < limit; i++) {
            Cell dataCell = dataCellList[i];
            
            // Empty cells still keep their row position with "". They never affect the type, width
            // or scale.
            if (dataCell.getType() == CellType.EMPTY || dataCell.getContents().length() == 0) {
                column.getData().add("");
                continue;
            }
            
            String curType = null;
            
            if (dataCell.getType() == CellType.DATE || dataCell.getType() == CellType.DATE_FORMULA) {                               
                DateCell dateCell = (DateCell) dataCell;
                
                // The formatter is shared across cells. A date cell without its own format keeps
                // the calendar and time zone set by the previous date cell.
                if (dateCell.getDateFormat() != null) {
                    sdf.setCalendar(dateCell.getDateFormat().getCalendar());
                    sdf.setTimeZone(dateCell.getDateFormat().getTimeZone());
                }
                
                column.getData().add(sdf.format(dateCell.getDate()));
                
                curType = "TIMESTAMP";
            }
            else if (dataCell.getType() == CellType.BOOLEAN || dataCell.getType() == CellType.BOOLEAN_FORMULA) {
                column.getData().add(Boolean.toString(((BooleanCell) dataCell).getValue()));
                curType = "BOOLEAN";
            }
            else if (dataCell.getType() == CellType.NUMBER || dataCell.getType() == CellType.NUMBER_FORMULA) {
                column.getData().add(df.format(((NumberCell) dataCell).getValue()));
                curType = "DECIMAL";
            }
            else {
                column.getData().add(dataCell.getContents());
                curType = "VARCHAR";
            }
            
            if (columnType == null) {
                columnType = curType;
            }
            else if(!curType.equals(columnType)) {
                columnType = "VARCHAR";
            }
            
            if (dataCell.getContents() != null) {
                String value = dataCell.getContents();
                
                // Once the column type is DECIMAL, every non-empty cell read so far was a number.
                // Any other type turns it to VARCHAR for good, so this cast to NumberCell holds.
                if ("DECIMAL".equals(columnType)) {
                   value = df.format(((NumberCell) dataCell).getValue());
                }
                
                int tmpWidth = value.length();
                
                if (tmpWidth > width) {
                  width = tmpWidth;
                }
                
                if ("DECIMAL".equals(columnType)) {
                    int numScale = 0;
                    int numIntegers = 0;
                    
                    NumberCell numberCell = (NumberCell) dataCell;
                    
                    if (value.indexOf('.') != -1) {
                        // The scale is counted only when the formatted text contains '.'. For
                        // example, "1234.56" has its '.' at index 4, so scale is 7-4-1 = 2 and the
                        // integer count is 7-2-1 = 4.
                        numScale = (tmpWidth - value.indexOf('.') - 1);
                        numIntegers = tmpWidth - numScale - 1;
                    } else {
                        numIntegers = tmpWidth;
                    }
                    
                    if (numScale > scale) {
                        scale = numScale;
                    }
                    if (numIntegers > integers) {
                        integers = numIntegers;
                    }
                }
            }
        }
        
        // A column with no non-empty cell falls back to VARCHAR of width 1.
        if (columnType == null) {
            columnType = "VARCHAR";
            width = 1;
        }
        
        column.setType(columnType);
        
        if ("DECIMAL".equals(columnType)) {
            column.setTypeCode(Types.DECIMAL);
        } else if ("BOOLEAN".equals(columnType)) {
            column.setTypeCode(Types.BOOLEAN);
        } else if ("TIMESTAMP".equals(columnType)) {
            column.setTypeCode(Types.TIMESTAMP);
        } else if ("VARCHAR".equals(columnType)) {
            column.setTypeCode(Types.VARCHAR);
        }
        
        if ("DECIMAL".equals(columnType)) {
            // Precision and scale are both doubled from the widest values seen. For example,
            // "1234.56" gives 4 integer digits and scale 2, which becomes "(12, 4)".
            column.setFormat("(" + ((integers + scale) * 2) + ", " + (scale * 2) + ")");
            column.setDimension(false);
        } else {
            column.setDimension(true);
            
            if ("VARCHAR".equals(columnType)) {
            	// Text columns get twice the longest value plus 10. For example, a longest value
            	// of 12 characters gives "(34)". An all-empty column (width 1) gives "(12)".
            	int colWidth = (width * 2) + 10;
            	
                column.setFormat("(" + colWidth + ")");
            }
        }
        
        return column;
    }
    
    /**
     * Lists are keyed by column index and appended to, so calling this for several sheets builds
     * up one list per column.
     */
    private static void collectSheetColumns(Sheet sheet, TreeMap<Integer, ArrayList<String>> results, boolean suggestNames) {
        DecimalFormat df = new DecimalFormat();
        
        df.setGroupingSize(1000);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        for (int j = 0; j < sheet.getColumns(); j++) {
            Cell col[] = sheet.getColumn(j);
            
            if (results.get(j) == null) {
                results.put(j, new ArrayList<String>());
            }
            
            for (int x = 0; x < col.length; x++) {
                // Skip the header row when the first row holds column names
                if (suggestNames && x <= 0) {
                    continue;
                }
                
                // Cells of any type not tested below add no entry to the list.
                if (col[x].getType() == CellType.LABEL) {
                    results.get(j).add(col[x].getContents());
                }
                else if (col[x].getType() == CellType.BOOLEAN || col[x].getType() == CellType.BOOLEAN_FORMULA) {
                    results.get(j).add(Boolean.toString(((BooleanCell) col[x]).getValue()));
                }
                else if (col[x].getType() == CellType.NUMBER || col[x].getType() == CellType.NUMBER_FORMULA) {
                    results.get(j).add(df.format(((NumberCell) col[x]).getValue()));
                }
                else if (col[x].getType() == CellType.EMPTY) {
                    results.get(j).add("");
                }
                else if (col[x].getType() == CellType.DATE || col[x].getType() == CellType.DATE_FORMULA) {
                    results.get(j).add(sdf.format(((DateCell) col[x]).getDate()));
                }
            }
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked"})
    public static void checkCsvFormat(InputStream is, int limit) throws ActionErrorsException {
        WritableWorkbook workbook = null;
        
        try {      
            workbook = Workbook.createWorkbook(new ByteArrayOutputStream());
            
            WritableSheet ws = workbook.createSheet("tempsheet", 0);
            
            ActionErrors errors = processCsv(is, new TreeMap<Integer, ArrayList<String>>(), ws, true, limit);
            
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
        } catch (ActionErrorsException p) {
            throw p;
        } catch (Exception e) {
            logger.warn("Error reading file: " + e, e);
            
            ActionError error = new ActionError("error.excel.readingfile");
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, error);
        } finally {
            // A failure to close the workbook is only logged, so it never hides the outcome of the
            // check.
            try {
                if (workbook != null) {
                    workbook.close();
                }  
            } catch (Exception e) {
                logger.error("Error: " + e, e);
            }          
        }
    }
    
}
