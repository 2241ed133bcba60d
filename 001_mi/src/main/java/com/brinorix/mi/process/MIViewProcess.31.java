package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBUtil;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilComparator;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {
	private static final String revisionId = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	private static final String LOCK_CLONING = "LOCK_CLONING";
	
	/**
	 * Once a column has been added to a base table it must be added to all
	 * views. This is done by adding a row to the REPORTFIELDTEMPLATE table
	 * with an access code of GLOBAL, it is not attached to any category and
	 * has the data type and lengths specified in the table descriptor.
	 * 
	 * @param sourceId	The source context
	 * @param tableName	The table to add the column to
	 * @param columnName The column name to add
	 * @param fieldGroupCode The field group to try to force the field to be in
	 * 
	 * @throws Exception
	 */
	public static void addColumnToViews(Integer sourceId, String tableName, String columnName, String fieldGroupCode)
	throws Exception
	{
		DBAction action = null;
		DBAction sourceAction = null;      	
		
		logger.debug("Entering addColumnToViews()");
		
		try{
			action = new DBAction();
			
			ViewCache viewCache = ViewCache.getInstance();
			OrgCache orgCache = OrgCache.getInstance();
			ReportFieldTemplateManager rftManager = new ReportFieldTemplateManager();
			
			ReportViewSourceBean reportViewSourceBean = viewCache.getSourceBean(action, sourceId);
			if (reportViewSourceBean == null)
				throw new Exception("Source record not found: " + sourceId);
			
			// Connect to the source database
			sourceAction = new DBAction(action, sourceId, "Adding Column to View", false);
			// The identifier quote characters come from the source database
			String quoteSrt = sourceAction.getDBInfo().getIdentifierQuoteString();
			String textQuoteSrt = null;
			String yearQuoteSrt = null;
			// A two-character quote string holds separate opening and closing characters, e.g.
			// "[]" gives "[" before the name and "]" after it; any other length is used on both
			// sides.
			if (quoteSrt.length()==2) {
				textQuoteSrt = quoteSrt.substring(0,1);
				yearQuoteSrt = quoteSrt.substring(1);
			}
			else {
				yearQuoteSrt = quoteSrt;
				textQuoteSrt = quoteSrt;
			}
			// Find the table
			String lSchema = reportViewSourceBean.getDatabasePath();
			// A blank schema is treated as null, so the table lookup is not limited to an empty
			// schema name.
			if (lSchema != null && lSchema.trim().length() == 0)
				lSchema = null;
			Object[][] tables = DBUtil.getTables(sourceAction, null, lSchema, tableName, new String[] {"TABLE", "VIEW"}, null);
			// If nothing is found in the configured schema, the lookup is retried across all
			// schemas, and the first table returned is used.
			if (tables.length == 0 && lSchema != null) {
				tables = DBUtil.getTables(sourceAction, null, null, tableName, new String[] {"TABLE", "VIEW"}, null);
			}

			if (tables.length == 0)
				throw new Exception("Table not found in source database: " + tableName);

			String separator = null;
			// Element 1 of the table row, when present, is prepended with a dot; otherwise only
			// the bare quoted name in element 2 is used.
			if(tables[0][1] != null)
				separator = ".";

			// The qualified name must be quoted exactly as views store it, because
			// selectChildViewElements looks views up by this string.
			String reportTableName = textQuoteSrt + tables[0][2] + yearQuoteSrt;
			if(tables[0][1] != null)
				reportTableName = textQuoteSrt + tables[0][1] + yearQuoteSrt + separator + reportTableName;
			
			// Find the column
			
			Object[][] columnList = DBUtil.getColumnsForTable(sourceAction, null, (String)tables[0][1], (String)tables[0][2]);
            ReportFieldTemplateBean rftForColumnBean = null;
            String columnLabel = null;
            String columnTypeDescription = null;
            for (Object[] objects : columnList) {
                // The match ignores case and the first match wins, but the stored column name
                // keeps the case reported by the database.
                if (columnName.equalsIgnoreCase((String)objects[3])) {
                	logger.info("Found column " + objects[3] + " on table " + reportTableName);
                	columnLabel = columnName;
                	ReportFieldTemplateBean a_rft = rftForColumnBean = new ReportFieldTemplateBean();
                	a_rft.setColumnName((String)objects[3]);
                	a_rft.setShortDescription(columnLabel);
                	a_rft.setLongDescription(a_rft.getColumnName());
                	// Elements 4 and 5 must be an Integer size and a String type description, or
                	// the casts throw.
                	Object columnSize = (Integer)objects[4];
                	columnTypeDescription = (String)objects[5];
                	MIReportProcess.getColumnType(((Integer)columnSize).intValue(), a_rft, sourceId, columnTypeDescription);
                	a_rft.setStatusCode("UNATTACHED");
                	a_rft.setDisplayPermitted(Boolean.TRUE);
                	a_rft.setSortPermitted(Boolean.TRUE);
                	a_rft.setGroupingPermitted(Boolean.TRUE);
                	a_rft.setCalculationPermitted(Boolean.TRUE);
                	a_rft.setDrillAnywherePermitted(Boolean.TRUE);
                	a_rft.setRestrictBySourceFilter(Boolean.TRUE);
                	a_rft.setAccessCode("GLOBAL");
                	break;
                }
            }
            if (rftForColumnBean == null)
				throw new Exception("Column " + columnName + " not found in table " + reportTableName + " on source database");
            
            // Find the views based this table anywhere on the source
            ReportViewManager elementManager = new ReportViewManager();
            ArrayList<ReportViewBean> viewList = elementManager.selectChildViewElements(action, sourceId, reportTableName);


            ReportFieldTemplateBean rftBean = null;
        	Map<Integer, Integer> changedViewIds = new HashMap<Integer, Integer>();
            for (ReportViewBean viewBean : viewList) {
            	Integer viewId = viewBean.getViewId();
                // Insert the column into all necessary views
            	Map rftAllViewMap = viewCache.getReportFieldTemplates(action, viewId, null, false);
            	ReportFieldTemplateBean rftReportViewBean = null;
                for (Object element : rftAllViewMap.values()) {
                    rftReportViewBean = (ReportFieldTemplateBean)element;
                    if (rftReportViewBean.getColumnName().equalsIgnoreCase(columnName))
                    	break;
                    rftReportViewBean = null;
                }
                if (rftReportViewBean == null) {
                	rftReportViewBean = rftForColumnBean.duplicate();
                	rftReportViewBean.setFieldTemplateId(getNextFieldTemplateId(action));
                	String uuid = UUID.randomUUID().toString();
                	rftReportViewBean.setFieldUUID(uuid);
                	rftReportViewBean.setViewId(viewId);
                	rftManager.insertReportFieldTemplate(action, rftReportViewBean);
                	changedViewIds.put(viewBean.getViewId(), viewBean.getViewId());
                } else {
                	logger.info("Column " + columnName + " already exists on CHILDELEMENT table " + viewBean.getViewName() + " (" + viewBean.getViewId() + ")");
                }
                // Find the column data type
                String columnConvertedDataType = rftForColumnBean.getConvertedDataType();
                // The child view still gets the column, but a field whose converted type is
                // UNKNOWN is not exposed in the parent view. The check depends only on the column,
                // so it gives the same result for every view.
                if ("UNKNOWN".equals(columnConvertedDataType)) {
                	logger.info("Column " + columnName + " data type can not be displayed: " + rftForColumnBean.getDataTypeCode());
                    continue;
                }
                // Find the report view fields in the parent
                Map rftAllReportViewMap = viewCache.getReportFieldTemplates(action, viewBean.getParentViewId(), viewId, false);
                rftBean = null;
                for (Object element : rftAllReportViewMap.values()) {
                    rftBean = (ReportFieldTemplateBean) element;
                    if (rftBean.getColumnName().equalsIgnoreCase(columnName))
                        break;
                    rftBean = null;
                }
                if (rftBean == null) {
                	// Insert a row into the view that contains the child view element
                	rftBean = rftForColumnBean.duplicate();
                	rftBean.setFieldTemplateId(getNextFieldTemplateId(action));
                    rftBean.setViewId(viewBean.getParentViewId());
                    rftBean.setSubViewId(viewId);
                    // This links the parent field to the child field, whether that child field was
                    // just inserted or already existed.
                    rftBean.setSubViewFieldTemplateId(rftReportViewBean.getFieldTemplateId());
                    rftBean.setStatusCode("OPEN");
                    rftBean.setGroupCode(
                    		resolveFieldGroupCode(action, reportViewSourceBean.getIpOrg(), viewBean.getParentViewId(), fieldGroupCode));
                    // The sort order is computed after the group code is set because it is counted
                    // within that group.
                    rftBean.setSortOrder(
                    		getNextSortOrder(action, viewBean.getParentViewId(), rftBean.getGroupCode()));
                    rftManager.insertReportFieldTemplate(action, rftBean);
                    changedViewIds.put(viewBean.getParentViewId(), viewBean.getParentViewId());
                }
            }
            // Remove the changed views from the cache
            for (Integer viewId : changedViewIds.keySet()) {
            	viewCache.removeView(viewId);
			}
            // An exception skips the commit. The connections are still closed in the finally
            // block.
            action.commit();
		} finally {
			// A failure while closing the source connection is only logged, so the main connection
			// is still closed.
			try{
				if (sourceAction != null)
					sourceAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
			try{
				if (action != null)
					action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("addColumnToViews() completed successfully");
		return;
	}
	
	private static String resolveFieldGroupCode(DBAction action, Integer ipOrg, Integer viewId, String originalGroup)
	throws Exception {
		// get the field categories
		ArrayList<RefCodeUtilBean> fieldCategoryCodeList = OrgCache.getInstance().getOrgRltshpList(
				ipOrg, 
				"PRIMARY",
				"VIEWCATEGORY", 
				ViewCache.getInstance().getReportView(action, viewId).getCategoryCode(), 
				"FIELDCATEGORY");
		// A label match (value3) takes priority over a code match (value2). A blank or null group
		// falls through to the first category.
		if (originalGroup != null && originalGroup.trim().length() > 0) {
			// first try to match on label
			for (RefCodeUtilBean refCode : fieldCategoryCodeList) {
				if (refCode.getValue3().equalsIgnoreCase(originalGroup)) {
					return refCode.getValue2();
				}
			}
			// then try to match on code
			for (RefCodeUtilBean refCode : fieldCategoryCodeList) {
				if (refCode.getValue2().equalsIgnoreCase(originalGroup)) {
					return refCode.getValue2();
				}
			}
		}
		// return the first group
		return fieldCategoryCodeList.get(0).getValue2();
	}
	
	private static Integer getNextSortOrder(DBAction action, Integer viewId, String groupCode)
	throws Exception {
		ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
		Map fields = manager.selectReportFieldTemplates(action, viewId, null, false);
		// The result is one past the highest sort order in the group, or 0 for an empty group;
		// e.g. orders 0 and 3 give 4. Null sort orders are ignored.
		int maxSortOrder = -1;
		for (Object object : fields.values()) {
			ReportFieldTemplateBean field = (ReportFieldTemplateBean)object;
			if (groupCode.equals(field.getGroupCode()) && 
					field.getSortOrder() != null && 
					field.getSortOrder() > maxSortOrder) {
				maxSortOrder = field.getSortOrder();
			}
		}
		return new Integer(maxSortOrder + 1);
	}
	
	static void remapValidationFunctionFields(ReportFieldTemplateBean rftBean, Map<Integer, Integer> rftCopiedmap) throws Exception {
		// check for field IDs in VALIDATIONFUNCTIONNAME
		String validationFunctionName = rftBean.getValidationFunctionName();
		// Only FIELD references are remapped, e.g. with {12→40}, "FIELD[12]" becomes "FIELD[40]".
		// An id that is not in the map or is not numeric leaves "FIELD[]". Other reference types
		// are copied unchanged.
		if (validationFunctionName != null) {
			// make sure all field references from the source view are valid in the target view
			Matcher matcherField = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(validationFunctionName);
			StringBuffer buffer = new StringBuffer();
			int currentPosition = 0;
			Integer newConverterId = null;
			while (matcherField.find()) {
				buffer.append(validationFunctionName.substring(currentPosition, matcherField.start()));
				buffer.append(matcherField.group(1));
				buffer.append("[");
				if ("FIELD".equals(matcherField.group(1))) {
					try {
						newConverterId = (Integer)rftCopiedmap.get(new Integer(matcherField.group(2)));
					} catch (Exception e) {
						newConverterId = null;
					}
					if (newConverterId != null) {
						buffer.append(newConverterId);
					}
				} else { 
					buffer.append(matcherField.group(2));
				}
				buffer.append("]");
				currentPosition = matcherField.end();
			}
			// Text after the last reference is kept; text between references was copied in the
			// loop.
			if (currentPosition < validationFunctionName.length())
				buffer.append(validationFunctionName.substring(currentPosition));
			// replace the validation function name
			rftBean.setValidationFunctionName(
					buffer.toString());
		}	
	}
	
	static void remapCustomFunctionColumns(ReportFieldTemplateBean rftBean, Map<Integer, Integer> rftCopiedmap) throws Exception {
		// The validation function name must be non-null, since Pattern.matcher rejects null. Only
		// a whole-string custom function match is rewritten.
		Matcher matcherCustomFunction = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(
				rftBean.getValidationFunctionName());
		if (matcherCustomFunction.matches()) {
			// found a custom function, extract the column ids
			StringBuffer customBuffer = new StringBuffer();
			customBuffer.append(matcherCustomFunction.group(1));
			customBuffer.append("[");
			// Parameters have the form {n|TYPE|value}, and the value may contain escaped braces \{
			// and \}. Text in the argument list outside these parameters is not carried into the
			// rebuilt string.
			Matcher matcherParameter = 
				Pattern.compile("\\{(\\d+)\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}")
			.matcher(matcherCustomFunction.group(2));
			Integer newColumnId = null;

			while (matcherParameter.find()) {
				customBuffer.append("{");
				customBuffer.append(matcherParameter.group(1));
				customBuffer.append("|");
				customBuffer.append(matcherParameter.group(2)); // column/value/sysdate
				customBuffer.append("|");
				// COLUMN values are remapped through the copied-field map; an unmapped or
				// non-numeric id leaves the value empty, e.g. "{1|COLUMN|}".
				if ("COLUMN".equals(matcherParameter.group(2))) {
					try {
						newColumnId = (Integer)rftCopiedmap.get(new Integer(matcherParameter.group(3)));
						if (newColumnId != null)
							customBuffer.append(newColumnId.toString());
					} catch (Exception e) {
					}
				} else { 
					customBuffer.append(matcherParameter.group(3));
				}
				customBuffer.append("}");
			}
			customBuffer.append("]");
			rftBean.setValidationFunctionName(customBuffer.toString());
		}
	}
	
	/**
	 * Get primary key columns for a specified table.
	 *  
	 * @param sourceId	The source database id
	 * @param pk_owner	The table owner
	 * @param tableName	The table to get primary key columns for
	 * 
	 * @return List of primary key columns for the table
	 * 
	 * @throws ActionErrorsException
	 */
	public static ArrayList<String> getPrimaryKeyColumns(Integer sourceId, String pk_owner, String tableName)
	throws ActionErrorsException
	{
		DBAction sourceAction = null;      	
		ResultSet pkColumns = null;
		
		try{
			sourceAction = new DBAction(null, sourceId, "Get Primary Keys", false);
			
			// Gets all the Primary-key columns in the table
			pkColumns = sourceAction.getMetaData().getPrimaryKeys(null, pk_owner, tableName);
			
			// Load the list
			ArrayList<String> primaryKeyColumns = new ArrayList<String>();
			while (pkColumns.next()) {
				// Column 4 of JDBC getPrimaryKeys is COLUMN_NAME. A table with no primary key
				// gives an empty list.
				primaryKeyColumns.add(pkColumns.getString(4));
			}
			
			return primaryKeyColumns;
		} catch (Exception e) {
			logger.error("Error getting primary keys: " + e, e);
			e.printStackTrace();
			// Every failure, including a failed connection, is reported as the generic load error.
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process.load"), e);
		} finally {
			try{
				if (pkColumns != null)
					pkColumns.close();
			} catch (Exception e) {
				logger.error(e, e);
			}
			try{
				if (sourceAction != null)
					sourceAction.disconnect();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}		
	}
	
	/**
	 * Load the field converters for a view field
	 * 
	 * @param form
	 * @return ActionErrors or null
	 */
	public static ActionErrors loadViewFieldConverters(MIForm form)
	{
		DBAction action = null;
		ActionErrors errors = null;
		
		logger.debug("Entering loadViewFieldConverters()");
		
		try{
			action = new DBAction();
			
			ReportFieldConverterManager rfcManager = new ReportFieldConverterManager();
			ReportFieldParameterManager rfpManager = new ReportFieldParameterManager();
			
			// Load the converters for a field
			form.setFieldConverterList(rfcManager.selectReportFieldConverters(action, form.getRvb().getViewId(), null, 
					"REPORTFIELDTEMPLATE", form.getRftb().getFieldTemplateId(), "CONVERTER"));
			// Converters are shown in SequenceNumber order, not in the order they were selected.
			Collections.sort(form.getFieldConverterList(), new UtilComparator("SequenceNumber"));
			
			// Load the parameters for a field converter - this is saved in a Map with the className
			// of the converter and the parameter key as a prefix to the key
			ArrayList<ReportFieldParameterBean> rfpList = rfpManager.selectReportFieldParameters(action, form.getRvb().getViewId(), 
					null, "REPORTFIELDTEMPLATE", form.getRftb().getFieldTemplateId(), null);
			Map paramMap = new HashMap();
			for (ReportFieldParameterBean rfpb : rfpList) {
				// Keys take the form "className|parameterKey", so converters with the same
				// parameter key stay apart. A duplicate key keeps the last value read.
				paramMap.put(rfpb.getClassName()+"|"+rfpb.getParameterKey(), rfpb.getParameterValue());
			}
			form.setFieldParameterMap(paramMap);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try{
				if (action != null)
					action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}		
		// Null means success; callers receive errors only when loading failed.
		if (errors != null && errors.size() > 0)
			return errors;
		logger.debug("loadViewFieldConverters() completed successfully");
		return null;
	}
}
