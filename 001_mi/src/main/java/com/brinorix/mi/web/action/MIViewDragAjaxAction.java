/*
 * Handles the Ajax calls from the report view designer canvas, with the MIForm as the state
 * carried between calls: view elements keyed by view id strings, available tables keyed by
 * upper-case name, toggle states, the selected element and table paging values. Every call first
 * merges the posted column selection and incremental load key into one element, then saves the
 * elements and the view. Only after both saves succeed does it dispatch on the "action" parameter.
 * Branches return XML (column lists, join lists, canvas and right-pane HTML escaped into XML),
 * plain text, or redirects to table list and wizard pages.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.IntegerHolder;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.jgroups.util.UUID;

/**
 * Struts Ajax action for the view designer; every call runs the sync and saves in runAction before
 * its own branch.
 */
public final class MIViewDragAjaxAction extends AjaxAction {

	private static final Logger logger = Logger.getLogger(MIViewDragAjaxAction.class);
	
	/**
	 * Returning true means the base AjaxAction's logon check applies to every call of this action.
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}
	
	/**
	 * Function code handed to the base class together with the logon check.
	 */
	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	/**
	 * Runs in three stages: sync the element named by selectedElementSave from the posted fields,
	 * save elements and view (any ActionErrors are thrown as ActionErrorsException, which stops
	 * the call), then pick a branch by action. The result is an XML or text result, a redirect, or
	 * null when the action matches no branch.
	 */
	@Override protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
	   									 HttpServletRequest request, HttpServletResponse response) throws Exception 
	{

    	// Session data is needed by the saves, the ref code lookup and the right-pane HTML
    	// builders.
    	SessionBean sd = (SessionBean) request.getSession().getAttribute("SessionData");
    	String oXMLString = null;
    	// Stays text/html for refreshSession and checkTableFieldUsage; each branch that builds XML
    	// switches it to text/xml.
    	String responseType = "text/html";
    	MIForm miForm = (MIForm) form;
		
    	String action = request.getParameter("action");
    	logger.debug("==> Requested action: " + action);
    	
    	// Key of the element whose column selection is posted with this call, matching the keys of
    	// getViewElements().
    	String selectedElementSave = request.getParameter("selectedElementSave");
    	String templateFields = request.getParameter("templateFields");
    	// A missing or empty templateFields parameter forces the form value to null, so the else
    	// branch below empties the element's selected columns instead of keeping a stale list.
    	if (templateFields==null || templateFields.equals(""))
    		miForm.setTemplateFields(null);

    	// With no matching element (for example a null key) the whole sync block is skipped, but
    	// both saves below still run.
    	ViewElementWrapperBean veWrapperBean = miForm.getViewElements().get(selectedElementSave);
    	if (veWrapperBean != null) {
    		Map<String, Object> availableColumns = null;
    		if (veWrapperBean.getTableName()!=null)	{
    			// Table entries are maps of metadata (TABLE_TYPE, COLUMN_TEMPLATES and so on)
    			// stored under upper-case table names.
    			availableColumns = miForm.getAvailableTables().get(veWrapperBean.getTableName().toUpperCase());
    		}
    		// Empty fallback so the metadata lookups below work for elements without a table
    		// entry.
    		if (availableColumns == null)
    			availableColumns = new HashMap<String, Object>();
    		Map<String, ReportFieldTemplateBean> availableTemplates = new HashMap<String, ReportFieldTemplateBean>();
    		// Existing column templates of the table are copied into a separate map, which the
    		// loop below only reads.
    		Map<String, ReportFieldTemplateBean> exAvailableTemplates = (Map<String, ReportFieldTemplateBean>) availableColumns.get("COLUMN_TEMPLATES");
    		if (exAvailableTemplates != null)
    			availableTemplates.putAll(exAvailableTemplates);
    		
        	// Rebuilt from the posted columns only and later replaces the element's map, so any
        	// column not posted this time drops out of the selection.
        	HashMap<String, ReportFieldTemplateBean> selectedTemplates = new HashMap<String, ReportFieldTemplateBean>();
        	
        	ReportFieldTemplateBean rftb = null;
    		ReportFieldTemplateBean atb = null;
    		ReportFieldTemplateBean dsrftb = null;
    		
    		ViewCache vCache = ViewCache.getInstance();
    		Map<String, ReportFieldTemplateBean> dsFieldTemplates = null;
    		if (miForm.getTemplateFields()!=null) {
	    		// One template is resolved for each posted column; later sources of a template
	    		// override earlier ones.
	    		for ( int i = 0; i < miForm.getTemplateFields().length; i++ ) {
	    			rftb = new ReportFieldTemplateBean();
	    			// Column names arrive URL-encoded and are decoded before every lookup.
	    			rftb.setColumnName(UtilString.URLDecode(miForm.getTemplateFields()[i]));
	
		        	// For CSV tables the new template takes its short and long descriptions from
		        	// the table's template of the same name; the lookup is case-sensitive.
		        	if ("CSVTABLE".equals((String)availableColumns.get("TABLE_TYPE"))) {
		        		atb = availableTemplates.get(rftb.getColumnName());
		        		if (atb != null)	{
		        			rftb.setShortDescription(atb.getShortDescription());
		        			rftb.setLongDescription(atb.getLongDescription());
		        		}
		        	}
		        	// A child element of a composite view takes its column from the original
		        	// view's cached templates: when the column exists there, a duplicate of that
		        	// template marked EBC_INSERT replaces the bare one.
		        	if ("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()) &&
		        		"CHILDELEMENT".equals(veWrapperBean.getReportView().getViewTypeCode())) {
		        		// The map of the original view's templates is rebuilt for each posted
		        		// column, keyed by upper-case column name.
		        		dsFieldTemplates = new HashMap<String, ReportFieldTemplateBean>();
		        		for (ReportFieldTemplateBean dsTemplate : vCache.getReportFieldTemplates(null, veWrapperBean.getReportView().getOriginalViewId(), null, true).values())
		        			dsFieldTemplates.put(dsTemplate.getColumnName().toUpperCase(), dsTemplate);
		        		if (dsFieldTemplates.containsKey(rftb.getColumnName().toUpperCase())) {
		        			dsrftb = dsFieldTemplates.get(rftb.getColumnName().toUpperCase());
		        			rftb = dsrftb.duplicate();
		        			rftb.setEBChangeStat(EntityBean.EBC_INSERT);
		        		}
		        	}
		        	
	    			// A template the element already holds wins over the new or duplicated one, so
	    			// settings on columns that were already selected are kept. Example: posted
	    			// "Amount" with "AMOUNT" in the map keeps the existing bean.
	    			if (veWrapperBean.getReportFieldTemplateNameMap().containsKey(rftb.getColumnName().toUpperCase())) {
	    				rftb = veWrapperBean.getReportFieldTemplateNameMap().get(rftb.getColumnName().toUpperCase());
	    			}
	    			// Names differing only in case collapse to one entry; the last one posted
	    			// wins.
	    			selectedTemplates.put(rftb.getColumnName().toUpperCase(), rftb);
	    		}
	        	veWrapperBean.setReportFieldTemplateNameMap(selectedTemplates);
    		} else {
    			// No columns posted: the element's existing map is emptied in place.
    			veWrapperBean.getReportFieldTemplateNameMap().clear();
    		}

    		// update incremental load key (if it exists)
    		if ("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()) &&
    			"INCREMENTAL".equals(miForm.getRvb().getResultBuildCode()))
    		{
	    		// A non-blank key column creates or updates the relationship; a blank one removes
	    		// it.
	    		if (miForm.getIncrementalKeyCol() != null && miForm.getIncrementalKeyCol().trim().length() != 0) {
		    		// update incremental key relationship
	    			if(veWrapperBean.getIncrementalLoadKey()==null){
	    				// New INCREMENTKEY relationship with the element's own view as parent, the
	    				// chosen column as parent column and order number zero.
	    				ReportViewRltshpBean relationship = new ReportViewRltshpBean();
	    				relationship.setParentViewId(veWrapperBean.getReportView().getViewId());
	    				relationship.setParentColumnName(miForm.getIncrementalKeyCol());
	    				relationship.setRelationshipTypeCode("INCREMENTKEY");
	    				relationship.setOrderNumber(Const.ZERO);
	    				
	    				veWrapperBean.setIncrementalLoadKey(relationship);
	    			}	else if (!miForm.getIncrementalKeyCol().equals(veWrapperBean.getIncrementalLoadKey().getParentColumnName())){
	    				veWrapperBean.getIncrementalLoadKey().setParentColumnName(miForm.getIncrementalKeyCol());
	    				veWrapperBean.getIncrementalLoadKey().setValueOne(null);
	    			}
	    		} else {
	    			veWrapperBean.setIncrementalLoadKey(null);
	    		}
    		}
    	}

		// The saves run for every action, before the branch, so each canvas call persists pending
		// edits first.
		ActionErrors lErrors = MIViewProcess.saveViewElements(miForm, sd);
		if(lErrors != null)
			throw new ActionErrorsException(lErrors);

		// Save View Changes
		lErrors = MIViewProcess.saveView(null, miForm, sd);
		if(lErrors != null)
			throw new ActionErrorsException(lErrors);

		// Returns the column list of one table as XML and flips that table's folder between open
		// and closed.
		if(action.equals("loadCols")) {
    		// Return a list of columns of the table as XML
    		String subAction = request.getParameter("subAction"); // Contains ViewTableName
    		// Toggle key uses the raw, undecoded subAction. An OPEN value becomes CLOSED; any
    		// other or missing value becomes OPEN.
    		String status = "folderDiv" + subAction;

    		if("OPEN".equals(miForm.getToggleStatus().get(status)))
    		{
    			status = "CLOSED";
    		} else {
    			status = "OPEN";
    		}

    		miForm.getToggleStatus().put("folderDiv" + subAction, status);
    		
    		// The decoded name is used for the table lookup and the column load.
    		String name = UtilString.URLDecode(subAction);
    		logger.debug("Name: " + name);
    		
    		@SuppressWarnings("unchecked")
    		Map<String, Object> table = miForm.getAvailableTables().get(name.toUpperCase());
    		// A missing COLUMN_INFO means the columns have not been read yet, so loadColumns is
    		// called for this source and table name.
    		if(table.get("COLUMN_INFO") == null)
    		{
    			ActionErrors errors = MIViewProcess.loadColumns(miForm, miForm.getRvb().getSourceId(), name);
    			if(errors != null)
    			{
    				throw new ActionErrorsException(errors);
    			}
    		}

    		// Reference codes turn data type codes into the descriptions sent to the page.
    		RefCodeList codes = RefCodeList.getInstance(sd);

    		String type = (String) table.get("TABLE_TYPE");
    		String tbl = (String) table.get("TABLE_NAME");
    		// Column metadata maps keyed by column name: COLUMN_INFO holds numeric type codes as
    		// strings, COLUMN_TYPE_INFO the data source's type names, COLUMN_TEMPLATES optional
    		// templates.
    		Map<String, String> columnTypeInfo = (Map<String, String>) table.get("COLUMN_TYPE_INFO");
    		@SuppressWarnings("unchecked")
    		Map<String, Object> columnInfo = (Map<String, Object>)table.get("COLUMN_ORDER");
    		Map<String, Object> colInfo = (Map<String, Object>)table.get("COLUMN_INFO");
    		Map<String, Object> colTemplates = (Map<String, Object>)table.get("COLUMN_TEMPLATES");

    		// Check Primary Key List
    		ArrayList<String> primaryKeys = (ArrayList<String>)table.get("PRIMARY_KEY");

    		// Keyed by upper-case name so the primary key test per column ignores case. Example:
    		// "Id" in PRIMARY_KEY marks column "ID" true.
    		Map<String, String> primaryKeyCols = new HashMap<String, String>();
    		if(primaryKeys != null) {
    			for(String key : primaryKeys) {
    				primaryKeyCols.put(key.toUpperCase(), key);
			    }
    		}

    		// Output shape: cols root with one col per column holding name, type, primaryKey and
    		// an optional desc.
    		StringBuffer responseText = new StringBuffer();
    		responseText.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		responseText.append("<cols>\n");
			Iterator<? extends Object> nGrandIter = colInfo.keySet().iterator();
			ReportFieldTemplateBean selColumn = null;

			String csvColumn = null;
			String indx = null;
			// Column order comes from getColumnsInOrder, not from the map's key order.
			for (String columnName :MIViewProcess.getColumnsInOrder(miForm, table)) {
				responseText.append("  <col>\n");
				responseText.append("    <name>");
				responseText.append(UtilString.xmlEscape(columnName, false));
				responseText.append("</name>\n");
				responseText.append("    <type>");
				// The type code string must parse as an integer; getColumnType maps it, with the
				// source id and actual type name, to a code that is then looked up under DATATYPE.
				String typeCode = (String) colInfo.get(columnName);
				String actualTypeCode = columnTypeInfo.get(columnName);
				responseText.append(UtilString.xmlEscape(codes.getRefCodeDesc("DATATYPE", MIReportProcess.
						getColumnType(Integer.parseInt(typeCode), miForm.getRvb().getSourceId(), actualTypeCode)), false));
				responseText.append("</type>\n");
				responseText.append("    <primaryKey>");
				responseText.append(primaryKeyCols.containsKey(columnName.toUpperCase()));
				responseText.append("</primaryKey>\n");
                // desc is only written when a template exists for the exact column name.
                if(colTemplates != null)
                {
                    selColumn = (ReportFieldTemplateBean)colTemplates.get(columnName);
                    if(selColumn != null)
                    {
	                    responseText.append("    <desc>");
		                 responseText.append(UtilString.xmlEscape(selColumn.getShortDescription(), false));
	    				responseText.append("</desc>\n");
                    }

                }
				responseText.append("  </col>\n");
            }
			// CSV tables get one extra col typed EDITTABLE, named by the number parsed from
			// TABLE_NAME starting at index 15. Example: a name whose text from index 15 is "7"
			// gives name 7.
			if(type.equals("CSVTABLE")) {
				Integer csvFileNo = Integer.parseInt(tbl.substring(15));

				responseText.append("  <col>\n");
				responseText.append("    <name>");
				responseText.append(csvFileNo.intValue());
				responseText.append("</name>\n");
				responseText.append("    <type>");
				responseText.append("EDITTABLE");
				responseText.append("</type>\n");
				responseText.append("    <primaryKey>");
				responseText.append(false);
				responseText.append("</primaryKey>\n");
				responseText.append("  </col>\n");
            }
    		responseText.append("</cols>\n");

    		oXMLString = responseText.toString();
    		responseType="text/xml";
    	}
    	else if (action.equals("insertElement"))
    	{
    		// subAction holds name|x|y|type. Example: "SALES|120|40|TABLE" gives separators at 5,
    		// 9 and 12, so name "SALES", x 120, y 40 and type "TABLE".
    		String subAction = request.getParameter("subAction"); // Contains ViewTableName|Xpos|Ypos|TableType
    		logger.debug("Inserting New Element: " + subAction);
    		// Decodes the String
    		int viewTableNamePos = subAction.indexOf('|');
    		int xPositionPos = subAction.indexOf('|', viewTableNamePos +1);
    		int yPositionPos = subAction.indexOf('|', xPositionPos +1);
    		String viewTableName = null;
    		String tableType;

    		// Composite views receive the name as sent; other views receive it URL-encoded and
    		// decode it here.
    		if ("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()))
    			viewTableName = subAction.substring(0, viewTableNamePos);
    		else
    			viewTableName = UtilString.URLDecode(subAction.substring(0, viewTableNamePos));
    		tableType = subAction.substring(yPositionPos +1);

    		logger.debug("==> Requested table: " + viewTableName + " type: " + tableType);

    		int xPos = 0;
    		int yPos = 0;

    		// A missing or non-numeric coordinate leaves 0, and negatives are clamped to 0 below,
    		// so the element never sits left of or above the canvas origin.
    		try
    		{
    			xPos = Integer.parseInt(subAction.substring(viewTableNamePos +1,xPositionPos));
    		}
    		catch (Exception e)
    		{}

    		try
    		{
    			yPos = Integer.parseInt(subAction.substring(xPositionPos +1, yPositionPos));
    		}
    		catch (Exception e)
    		{}

    		if (xPos < 0) xPos = 0;
    		if (yPos < 0) yPos = 0;

    		// Get the identifier quote characters of the data source
    		String IdentifierQuote = MIReportProcess.getIdentifierQuoteString(miForm.getRvb().getSourceId());
    		String IdentifierQuoteStart = IdentifierQuote;
    		String IdentifierQuoteEnd = IdentifierQuote;
    		if(IdentifierQuote.length() == 2)
    		{
    			IdentifierQuoteStart = IdentifierQuote.substring(0, 1);
    			IdentifierQuoteEnd = IdentifierQuote.substring(1, 2);
    		}
    		
    		ViewElementWrapperBean veContainerBean = new ViewElementWrapperBean();
    		ReportViewBean newTableView = new ReportViewBean();

    		@SuppressWarnings("unchecked")
    		Map<String, Object> dbInfo = null;

    		String dbTableType = null;

    		// Database metadata is read only for non-composite, non-virtual elements; otherwise
    		// dbInfo and dbTableType stay null, so the CSV branch below is never taken for them.
    		if ((false == "COMPOSITE".equals(miForm.getRvb().getViewTypeCode())) && false == tableType.equals("VIRTUAL"))
    		{
    			dbInfo = miForm.getAvailableTables().get(viewTableName.toUpperCase());

    			String TableName = null;
    			String TableSchema = null;
    			String TableCatalog = null;
    			String TableReference = null;
    			String TableNameReference = null;

    			// Get Catalog Information
    			if(MIReportProcess.shouldSaveCatalogForView(null, miForm.getRvb().getSourceId()))
    			{
    				TableCatalog = (String) dbInfo.get("TABLE_CAT");
    				veContainerBean.setTableCatalog(TableCatalog);

    				if(TableCatalog == null || TableCatalog.trim().length() == 0)
    				{
    					TableCatalog = "";
    				} else
    				{
    					TableCatalog = IdentifierQuoteStart + TableCatalog + IdentifierQuoteEnd;
    				}
    			}

    			// Get Schema Information
    			TableSchema = (String)dbInfo.get("TABLE_SCHEM");
    			// The element keeps the raw schema, catalog and table values; the quoted forms are
    			// used only to build the view name.
    			veContainerBean.setTableSchema(TableSchema);

    			if(TableSchema == null || TableSchema.trim().length() == 0)
    			{
    				TableSchema = "";
    			} else
    			{
    				TableSchema = IdentifierQuoteStart + TableSchema + IdentifierQuoteEnd;
    			}

    			// Get Table Information
    			TableReference = (String) dbInfo.get("TABLE_NAME");
    			veContainerBean.setTableName(TableReference);

    			if(TableReference == null || TableReference.trim().length() == 0)
    			{
    				TableNameReference = "";
    			} else
    			{
    				TableNameReference = IdentifierQuoteStart + TableReference + IdentifierQuoteEnd;
    			}

    			// Qualified name assembly. Example with quote " and catalog C, schema S, table T:
    			// "C"."S"."T"; without catalog "S"."T"; without schema just "T".
    			if(TableSchema != null && TableSchema.trim().length() != 0) {
    				if(TableCatalog != null && TableCatalog.trim().length() != 0)
    					TableName = TableCatalog + "." + TableSchema + "." + TableNameReference;
    				else // No Catalog
    					TableName = TableSchema + "." + TableNameReference;
    			} else { // No Schema
    				TableName = TableNameReference;
    			}
    			newTableView.setViewName(TableName);
    			dbTableType = (String) dbInfo.get("TABLE_TYPE");
    			veContainerBean.setTableType(dbTableType);
    		}
    		newTableView.setParentViewId(miForm.getRvb().getViewId());

    		// CSV tables copy the view and business descriptions of the cached CSV view; if that
    		// view is not cached, neither is set.
    		if("CSVTABLE".equals(dbTableType)) {
    			// Get the View Description from the cached CSV view
    			Integer csvViewId = (Integer)dbInfo.get("CSV_VIEWID");
    			ViewCache vCache = ViewCache.getInstance();
    			ReportViewBean csvView = vCache.getReportView(null, csvViewId);
    			if (csvView != null) {
    				newTableView.setViewDescription(csvView.getViewDescription());
    				newTableView.setBusinessDescription(csvView.getBusinessDescription());
    			}
    		}
    		else {
    			newTableView.setViewDescription(viewTableName);
    		}
    		newTableView.setSourceId(miForm.getRvb().getSourceId());
    		newTableView.setViewStatusCode("OPEN");

    		// Virtual elements get a localized description from the resource bundle; every other
    		// element becomes a CHILDELEMENT view.
    		if(tableType.equals("VIRTUAL")) // is a virtual view
    		{
    			newTableView.setViewTypeCode("VIRTUAL");
    			newTableView.setViewDescription(UtilString.getResourceString(request, "mi.text.virtualtable"));
    		}  else
    		{
    			newTableView.setViewTypeCode("CHILDELEMENT");
    		}
    		
    		// Descriptions are made unique among the current elements before a virtual element
    		// copies its description into its table name.
    		MIReportProcess.ensureUniqueViewDesc(null, newTableView, miForm.getViewElements().values());

    		if("VIRTUAL".equals(tableType)) {
    			veContainerBean.setTableName(newTableView.getViewDescription());
    		}
    		
    		veContainerBean.setReportView(newTableView);
    		veContainerBean.setXposition(new Integer(xPos));
    		veContainerBean.setYposition(new Integer(yPos));

    		// Generates New ID
    		IntegerHolder tableId = new IntegerHolder(null);
    		lErrors = MIViewProcess.retrieveViewID(tableId);
    		if(lErrors != null)
    		{
    			throw new ActionErrorsException(lErrors);
    		}

			newTableView.setViewId(tableId.integerValue());
    		logger.debug("New ViewId returned: " + tableId.toString());

    		// Handle FieldTemplates
    		if(miForm.getRvb().getViewTypeCode().equals("COMPOSITE"))
    		{
    			newTableView.setViewName("YFTT" + newTableView.getViewId());
    			DBType dbt = DBConnectionManager.getInstance().getDbType(miForm.getRvb().getSourceId());
    		      switch (dbt) {
    		      case POSTGRESQL:
    		      case REDSHIFT:
    		      case NETEZZA:
    		    	  newTableView.setViewName(newTableView.getViewName().toLowerCase());
    		    	  break;
    		      case SQL_SERVER:
    		    	  newTableView.setViewName("#" + newTableView.getViewName());
    		      }
    			
    			// Handle Dragged Element Here
    			if(!tableType.equals("VIRTUAL"))
    			{
    				// Dragged Element is a dragged view
    				Integer newViewId = new Integer(viewTableName.substring(4));
    				
    				newTableView.setOriginalViewId(newViewId);
    				ViewCache vCache = ViewCache.getInstance();
    				ReportViewBean copyFromView = vCache.getReportView(null, newViewId);
    				// When the copied view is not cached, its database type is taken to equal the
    				// composite's, so no template is dropped for a type mismatch.
    				DBType dsdbt = copyFromView != null ? DBConnectionManager.getInstance().getDbType(copyFromView.getSourceId()) : dbt;
    				
    				Map<Integer, ReportFieldTemplateBean> availableTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
    				TreeMap<String, String> availableColumns = new TreeMap<String, String>();
    				HashMap<String, ReportFieldTemplateBean> selectedTemplates = new HashMap<String, ReportFieldTemplateBean>();

    				// Templates come keyed by field template id; the returned errors are only
    				// checked after the filtering below.
    				lErrors = MIViewProcess.loadViewTemplates(null, newViewId, availableTemplates);
    				if (dbt != dsdbt) {
    					logger.debug("Original View datasource does not match the Composite View datasource..");
    				}
    				// Ids are collected first and removed after the loop so the map is not changed
    				// while its key set is iterated. Parameters and filters are always dropped;
    				// across database types, CUSTOMFUNCTION, SQLFILTER, SQL and DATEHIERARCHY
    				// templates are dropped too.
    				ArrayList<Integer> remList1 = new ArrayList<Integer>();
    				ArrayList<Integer> remList2 = new ArrayList<Integer>();
    				ArrayList<Integer> remList3 = new ArrayList<Integer>();
					for (Integer id : availableTemplates.keySet()) {
    					ReportFieldTemplateBean vftb = availableTemplates.get(id);
    					// remove Parameters from list for import...
    					if ("PARAMETER".equals(vftb.getFieldTypeCode()))
       						remList1.add(id);
    					if ("FILTER".equals(vftb.getFieldTypeCode()))
       						remList2.add(id);
    					if (dbt != dsdbt) {
	    					if ("CUSTOMFUNCTION".equals(vftb.getRefRltshpTypeCode())) {
	    						remList3.add(id);
	    					}
	    					if ("SQLFILTER".equals(vftb.getRefRltshpTypeCode())) {
	   							remList3.add(id);
		    				}
	    					if ("SQL".equals(vftb.getRefRltshpTypeCode())) {
								remList3.add(id);
		    				}
	    					if ("DATEHIERARCHY".equals(vftb.getRefRltshpTypeCode())) {
								remList3.add(id);
    						}
	    				}
    				}
    				for(Integer id : remList1)
    					availableTemplates.remove(id);
    				for(Integer id : remList2)
    					availableTemplates.remove(id);
    				for(Integer id : remList3)
    					availableTemplates.remove(id);

    				if(lErrors != null)
    				{
    					throw new ActionErrorsException(lErrors);
    				}

    				// Each kept template is moved to the new view: the new view id, the old id
    				// kept as original id, a new field template id, a fresh UUID and no sub-view
    				// id. Each is also selected by upper-case column name.
    				for(ReportFieldTemplateBean template : availableTemplates.values())
    				{
    					// availableColumns is a TreeMap, so the element's available fields are
    					// sorted by column name.
    					availableColumns.put(template.getColumnName(), template.getDataTypeCode());
    					template.setViewId(tableId.integerValue());
    					template.setOriginalFieldTemplateId(template.getFieldTemplateId());
    					template.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId());
    					template.setFieldUUID(UUID.randomUUID().toString());
    					template.setSubViewFieldTemplateId(null);

    					// populate selected columns
    					selectedTemplates.put(template.getColumnName().toUpperCase(), template);
    				}

    				veContainerBean.setAvailableFields(availableColumns);
    				veContainerBean.setReportFieldTemplates(availableTemplates);
    				veContainerBean.setReportFieldTemplateNameMap(selectedTemplates);

    				// The copied view's description and source id override the values set earlier
    				// on the new view.
    				if(copyFromView != null)
    				{
    					veContainerBean.getReportView().setViewDescription(copyFromView.getViewDescription());
    					veContainerBean.getReportView().setSourceId(copyFromView.getSourceId());
    				}
    			}
    		} else if(!tableType.equals("VIRTUAL")) // is a database table
    		{
    			// Database table: the columns are loaded if needed, and the table entry is read
    			// again after loadColumns.
    			Map<String, Object> table = miForm.getAvailableTables().get(viewTableName.toUpperCase());

    			@SuppressWarnings("unchecked")
    			Map<String, Object> columnInfo = (Map<String, Object>) table.get("COLUMN_INFO");
    			if(columnInfo == null)
    			{
    				ActionErrors errors = MIViewProcess.loadColumns(miForm, miForm.getRvb().getSourceId(), viewTableName);
    				if(errors != null)
    				{
    					throw new ActionErrorsException(errors);
    				}

    				table = miForm.getAvailableTables().get(viewTableName.toUpperCase());
    				columnInfo = (Map<String, Object>) table.get("COLUMN_INFO");
    			}
    			Map<String, String> columnTypeInfo = (Map<String, String>) table.get("COLUMN_TYPE_INFO");
    			String columnTypeCode;
    			String actualTypeCode;
    			// Each column is stored in the element's available fields as the code returned by
    			// getColumnType for its numeric type.
    			for (String name : columnInfo.keySet()) {
    				columnTypeCode = ((String)columnInfo.get(name));
    				actualTypeCode = columnTypeInfo.get(name);
    				veContainerBean.getAvailableFields().put(name, MIReportProcess.getColumnType(Integer.parseInt(columnTypeCode), miForm.getRvb().getSourceId(), actualTypeCode));
    			}
    			// A plain table element uses its own new view id as the original view id.
    			veContainerBean.getReportView().setOriginalViewId(veContainerBean.getReportView().getViewId());

    			// A failed primary key lookup is only logged; the element is still added, with no
    			// primary keys.
    			try {
        			// Search for primary keys
    				ArrayList<String> primaryKeys = MIViewProcess.getPrimaryKeyColumns(veContainerBean.getReportView().getSourceId(),
    																				   veContainerBean.getTableSchema(),
    																				   veContainerBean.getTableName());
    				for(String key : primaryKeys)
    				{
    					veContainerBean.getPrimaryKeys().put(key.toUpperCase(), key);
    				}
    			} catch(ActionErrorsException e) {
    				logger.warn("Unable to get primary keys: " + e.getCause());
    			}
    		}

    		// Stores the element under its View ID and sets it to Closed
    		miForm.getViewElements().put(tableId.value().toString(), veContainerBean);
    		veContainerBean.setDisplayStatus("CLOSED");

    		// Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
        	tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
    		tableHtml.append("<viewid>");
    		tableHtml.append(tableId.intValue());
    		tableHtml.append("</viewid>\n");
    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	} else if(action.equals("showProperties")) {
    		// Selects the element named by subAction and closes the report properties section
    		// before redrawing both panes.
    		miForm.setSelectedElement(request.getParameter("subAction"));
    		miForm.getToggleStatus().put("divReportProperties", "CLOSED");

    		// Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	} else if(action.equals("renameTable")) {
    		// Same as showProperties, but the right pane shows the rename form for the selected
    		// element.
    		miForm.setSelectedElement(request.getParameter("subAction"));
    		miForm.getToggleStatus().put("divReportProperties", "CLOSED");

    		// Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateRenameTableHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	} else if(action.equals("clearFilters")) {
			// Works on the currently selected element, not on a subAction value.
			ViewElementWrapperBean veTempContainer = miForm.getViewElements().get(miForm.getSelectedElement());
			ReportViewRltshpBean rvrb = null;

			// Each filter is marked EBC_DELETE before deleteViewFilters runs; the list is dropped
			// from the element only after that call returns no errors.
			for(int idx1 = 0; idx1 < veTempContainer.getFilters().size(); idx1++)
			{
				rvrb = veTempContainer.getFilters().get(idx1);
				rvrb.setEBChangeStat(EntityBean.EBC_DELETE);
			}

			lErrors = MIViewProcess.deleteViewFilters(veTempContainer);
			if(lErrors != null)
			{
				throw new ActionErrorsException(lErrors);
			}
			veTempContainer.setFilters(null);

    		// Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	} else if(action.equals("removeElement")) {
    		String subAction = request.getParameter("subAction"); // Contains ViewID

    		// subAction is the element key, that is the view id as a string.
    		ViewElementWrapperBean veTempContainer = miForm.getViewElements().get(subAction);

			// Remove new elements, mark existing ones for deletion
    		if(veTempContainer.getEBChangeStat() == EntityBean.EBC_INSERT) {
    			miForm.getViewElements().remove(subAction);
    		} else {
    			veTempContainer.setEBChangeStat(EntityBean.EBC_DELETE);
    		}

    		// remove joins to the removed element from all elements
    		HashMap<Integer, Integer> remJoins = new HashMap<Integer, Integer>();
    		// Every join whose parent or child view is the removed element's view is deleted from
    		// every element; Iterator.remove avoids a ConcurrentModificationException.
    		for(ViewElementWrapperBean veTmpCntr : miForm.getViewElements().values()) {
    			Iterator<ReportViewRltshpBean> iter = veTmpCntr.getJoins().values().iterator();
    			ReportViewRltshpBean check = null;
    			while(iter.hasNext()) {
    				check = iter.next();
    				if (check.getParentViewId().equals(veTempContainer.getReportView().getViewId()) ||
    					check.getChildViewId().equals(veTempContainer.getReportView().getViewId())) {
        				// remove join entry
    					iter.remove();
    				}
    			}
    		}

    		// Clears the selection when the removed element was the selected one.
    		if(subAction.equals(miForm.getSelectedElement()))
    		{
    			miForm.setSelectedElement(null);
    		}

    		// Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	}
    	else if (action.equals("refreshJoins"))	{
    		//Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<joins>\n");

    		Iterator<ViewElementWrapperBean> iter  = miForm.getViewElements().values().iterator();
    		ViewElementWrapperBean eb = null;
    		Iterator<ReportViewRltshpBean> iter2 = null;
    		ReportViewRltshpBean rvrb = null;
    		// Records each relationship id already written; put returns the earlier value for an
    		// id seen before, so a join held by two elements is listed once.
    		Map<Integer, Integer> ht = new HashMap<Integer, Integer>();

    		// build the join list so duplicates aren't sent.
    		while (iter.hasNext()) {
    			eb = iter.next();
    			// Elements marked for deletion contribute no joins.
    			if (eb.getEBChangeStat()==EntityBean.EBC_DELETE)
    				continue;
    			iter2=eb.getJoins().values().iterator();
    			while (iter2.hasNext()) {
    				rvrb = iter2.next();
    				if (ht.put(rvrb.getReportViewRltshpId(), rvrb.getReportViewRltshpId())!=null)
    					continue;
    				// Each join is sent as id|parent|child|type. Example: "15|3|7|INNER" with the
    				// codes as stored.
    				tableHtml.append("<join>");
    				tableHtml.append(rvrb.getReportViewRltshpId());
    				tableHtml.append("|");
    				tableHtml.append(rvrb.getParentViewId());
    				tableHtml.append("|");
    				tableHtml.append(rvrb.getChildViewId());
    				tableHtml.append("|");
    				tableHtml.append(rvrb.getRelationshipTypeCode());
    				tableHtml.append("</join>\n");
    			}
    		}

    		tableHtml.append("</joins>\n");

    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	}else if (action.equals("deleteJoin")) {

    		// subAction holds JoinId|ElementId. Example: "15|42" gives join 15 on element 42; a
    		// non-numeric part throws NumberFormatException.
    		String subAction = request.getParameter("subAction"); // Contains JoinId|ElementId

    		int viewTableNamePos = subAction.indexOf('|');

    		Integer join =  Integer.valueOf(subAction.substring(0, viewTableNamePos));
    		Integer element = Integer.valueOf(subAction.substring(viewTableNamePos +1));
    		ViewElementWrapperBean ve = miForm.getViewElements().get(element.toString());
    		// An unknown element is only logged; the join list and panes are still returned.
    		if (ve==null){
    			logger.debug("View not found");
    		}
    		else {
    			logger.debug("Removing: "+join+" from "+element+" element");
    			// Selection, join list and relationship id on the form are set up before
    			// saveViewJoins, which receives only the form and session.
    			miForm.setSelectedElement(element.toString());
    			miForm.setJoinList(null);
    			miForm.setRvrb(null);
    			miForm.getRvrb().setReportViewRltshpId(join);

    			lErrors = MIViewProcess.saveViewJoins(miForm, sd);
    			if(lErrors != null)
    				throw new ActionErrorsException(lErrors);
    		}
    		//Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<joins>\n");

    		Iterator<ViewElementWrapperBean> iter  = miForm.getViewElements().values().iterator();
    		ViewElementWrapperBean eb = null;
    		Iterator<ReportViewRltshpBean> iter2 = null;
    		ReportViewRltshpBean rvrb = null;
	    		// Unlike refreshJoins, this list is not deduplicated by relationship id.
	    		while (iter.hasNext()) {
	    			eb = iter.next();
	    			if (eb.getEBChangeStat()==EntityBean.EBC_DELETE)
	    				continue;
	    			iter2=eb.getJoins().values().iterator();
	    			while (iter2.hasNext()) {
	    				rvrb = iter2.next();
	    				tableHtml.append("<join>");
	    				tableHtml.append(rvrb.getReportViewRltshpId());
	    				tableHtml.append("|");
	    				tableHtml.append(rvrb.getParentViewId());
	    				tableHtml.append("|");
	    				tableHtml.append(rvrb.getChildViewId());
	        			tableHtml.append("|");
	        			tableHtml.append(rvrb.getRelationshipTypeCode());
	        			tableHtml.append("</join>\n");
	    			}
    		}
    		tableHtml.append("</joins>\n");

    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");

    		tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	}else if(action.equals("refreshSession")) {
    		// Post session refresh action...
    		oXMLString = "";
    	}
    	else if(action.equals("refreshPage"))	{
    		//Create XML Structure here
    		StringBuffer tableHtml = new StringBuffer();
    		tableHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    		tableHtml.append("<info>\n");
    		tableHtml.append("<canvas>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateCanvasHtml(miForm, request), false));
        	tableHtml.append("</canvas>\n");
        	tableHtml.append("<rightnav>");
    		tableHtml.append(UtilString.xmlEscape(MIViewProcess.generateTablePropertiesHtml(miForm, sd), false));
        	tableHtml.append("</rightnav>\n");
            tableHtml.append("</info>\n");
    		oXMLString = tableHtml.toString();
    		responseType="text/xml";
    	}
    	else if(action.equals("refreshWizard"))	{
    		// Return to MIProcessViewWizard
    		return AjaxResult.createRedirect("/includes/MIProcessViewWizard.jsp?page=2&prefix=b", false);
    	}
    	else if(action.equals("updateTablesPage")) {
    		// Shown count is the current bound minus the start. Example: index 20 and top bound 40
    		// show 20 tables.
    		int tablesIndex = miForm.getTablesIndex();
    		int tablesDisplayed = miForm.getTablesTopBound() - tablesIndex;
    		miForm.setTablesDisplayed(tablesDisplayed);
    		logger.debug("displaying " + tablesDisplayed + " starting at " + (tablesIndex + 1));
			// redirect to the table list
			String url = "/includes/MIViewTblList.jsp";
			try {
				// subAction may carry a width for the table list; a missing or non-numeric value
				// leaves the URL without it.
				int layer = Integer.parseInt(request.getParameter("subAction"));
				url += "?width="+layer;
			} catch(Exception e) {
				// no valid width given
			}
			return AjaxResult.createRedirect(url, false);
    	}
    	else if(action.equals("setFilter"))	{
			// redirect to the table list
    		String url = "/includes/MIViewTblList.jsp";
    		try  {
    			int layer = Integer.parseInt(request.getParameter("subAction"));
    			url += "?width="+layer;
    		} catch(Exception e) {
    			// no valid width given
    		}
			return AjaxResult.createRedirect(url, false);
    	}
	else if(action.equals("tablesNextPage") || action.equals("tablesPreviousPage") || action.equals("tablesLastPage") || action.equals("tablesFirstPage") || action.equals("filterTables"))	{
    	  	int tablesIndex = miForm.getTablesIndex();
	    	int tablesCount = miForm.getAvailableTables().size();
	    	int topBound = miForm.getTablesTopBound();
	    	int tablesDisplayed = miForm.getTablesDisplayed();
	    	if (action.equals("tablesFirstPage"))  {
	    		tablesIndex = 0;
	    		topBound = Math.min(tablesCount, tablesDisplayed);
	    	}else if (action.equals("tablesPreviousPage")){
	    		tablesIndex = Math.max(0, tablesIndex - tablesDisplayed);
	    		topBound = Math.min(tablesCount, tablesIndex + tablesDisplayed);
	    	} else if (action.equals("tablesNextPage")){
	    		// Example with 45 tables, 20 per page, index 20: next gives index 40 and bound 45;
	    		// previous from 40 gives 20 and bound 40.
	    		tablesIndex = Math.min(tablesIndex + tablesDisplayed, tablesCount - 1);
	    		topBound = Math.min(tablesCount, tablesIndex + tablesDisplayed);
	    	} else if (action.equals("tablesLastPage")){
	    		// Last page starts at the remainder: 45 tables by 20 start at 40; 40 tables start
	    		// at 20. tablesDisplayed must be non-zero here.
	    		int diff = tablesCount % tablesDisplayed;
	    		if (diff == 0)
	    			tablesIndex = tablesCount - tablesDisplayed;
	    		else
	    			tablesIndex = tablesCount - diff;
	    		topBound = tablesCount;
	    	}
			miForm.setTablesIndex(tablesIndex);
			miForm.setTablesTopBound(topBound);
			miForm.setTablesDisplayed(tablesDisplayed);
			if (action.equals("filterTables"))
				miForm.setFilterViewTables(true);
			else
				miForm.setFilterViewTables(false);

			// redirect to the table list
    		String url = "/includes/MIViewTblList.jsp";
    		try
    		{
    			int layer = Integer.parseInt(request.getParameter("subAction"));
    			url += "?width="+layer;
    		} catch(Exception e)
    		{
    			// no valid width given
    		}
    		return AjaxResult.createRedirect(url, false);
    	}
    	else if(action.equals("checkTableFieldUsage")) {
    		// Answers "used" if any selected column template of the element is used per
    		// checkViewFieldUsage, otherwise "unused"; the loop checks every template.
    		String subAction = request.getParameter("subAction"); // Contains Table Key
    		ViewElementWrapperBean tempContainerBean = miForm.getViewElements().get(subAction);
    		oXMLString="unused";
    		for (ReportFieldTemplateBean fieldTemplateBean : tempContainerBean.getReportFieldTemplateNameMap().values()) {
    			if (MIViewProcess.checkViewFieldUsage(miForm, fieldTemplateBean))
    				oXMLString="used";
    		}
    	}

		// No branch set output (an unknown action, for example), so null is returned instead of a
		// result.
		if (oXMLString == null) return null;
		return AjaxResult.createResult(oXMLString, responseType);
	}

}
