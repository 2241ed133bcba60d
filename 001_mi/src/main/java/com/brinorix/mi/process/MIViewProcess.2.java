package com.brinorix.mi.process;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.CSVColumn;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import jxl.Sheet;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	private static final String lockCloningKey = "LOCK_CLONING";

	// --------------------------------------------------------
	public static ActionErrors populateCompositeTable(
			ReportViewBean reportViewBean) {

		ActionErrors errors = null;
		DBAction dbAction = null;
		DBAction targetDbAction = null;

		ResultSet rs = null;

		logger.debug("Entering populateCompositeTable()");

		try {
			dbAction = new DBAction();
			ReportViewManager viewMgr = new ReportViewManager();
			ReportFieldTemplateManager templateMgr = new ReportFieldTemplateManager();

			ArrayList<ReportViewBean> childElements = viewMgr
					.selectChildViews(dbAction, reportViewBean.getViewId(),
							"CHILDELEMENT");
			childElements
					.addAll(viewMgr.selectChildViews(dbAction, reportViewBean
							.getViewId(), "VIRTUAL"));

			targetDbAction = new DBAction(dbAction, reportViewBean.getSourceId(),
					"Populate Composite Table", true);
			String columnName = null;
			String sqlString = null;

			// A columnar target with exactly one child fills the child's table. On a full build it
			// then renames that table over the view table instead of copying rows with INSERT ...
			// SELECT.
			if (childElements.size() == 1
					&& targetDbAction.getDbType() == DBType.COLUMNAR) {
				ReportViewBean childElement = childElements.get(0);
				String fullname = null;
				
				boolean viewTableExists = false;
				boolean viewTableHasData = false;
				
				//determine if View Table currently exists
				ReportViewSourceBean vsBean = ViewCache.getInstance().getSourceBean(dbAction, reportViewBean.getSourceId()); 
				ArrayList<Map<String, Object>> tableresultsArr = new ArrayList<Map<String, Object>>();
				MIReportProcess.loadTables(vsBean, tableresultsArr);
				
				for (Map<String, Object> table : tableresultsArr) {
					String tableName = (String)table.get("TABLE_NAME");
					if (tableName != null && tableName.equals(reportViewBean.getViewName())) {
						viewTableExists = true;
						fullname = tableName;
						break;
					}
				}

				// check whether the existing View Table holds any data
				if (viewTableExists) {
					Map rftMapParent = templateMgr.selectReportFieldTemplates(dbAction, reportViewBean.getViewId(), null, true);
					ArrayList<ReportFieldTemplateBean> rftListParent = new ArrayList<ReportFieldTemplateBean>(rftMapParent.values());

					if (rftListParent != null && rftListParent.size() > 0) {
						columnName = rftListParent.get(0).getColumnName();
					}

					if (columnName != null) {
						sqlString = "SELECT " + columnName + " FROM "
								+ fullname;
						targetDbAction.setStmtString(sqlString);
						
						try {
							rs = targetDbAction.doSelect();
							// Only one row is fetched, and any row at all counts as data. An
							// existing but empty table therefore gets a full build even when
							// INCREMENTAL is set.
							if (rs.next()) {
								viewTableHasData = true;
							}
						} catch (Exception e2) {
							e2.printStackTrace();
							errors = new ActionErrors();
							errors
									.add("org.apache.struts.action.GLOBAL_MESSAGE",
											new ActionError(
													"error.reports.view.composite", e2
															.toString()));
							return errors;
						}

					}
				}
				
				// perform incremental update if View Table exists (with data) and build type incremental set
				boolean isIncremental = (viewTableExists && "INCREMENTAL"
							.equals(reportViewBean.getResultBuildCode()) && viewTableHasData);
				
				populateViewTable(dbAction, targetDbAction, childElement,
						reportViewBean, isIncremental);
				
				// a full build replaces the View Table with the child element's table
				if (!isIncremental) { 
					// Command passed to the columnar target that renames the child table to the
					// view name. Any failure returns before either connection is committed.
					String renameString = "-rename " + childElement.getViewName() + ", "
							+ reportViewBean.getViewName();
					targetDbAction.setStmtString(renameString);
									
					try {
						targetDbAction.doUpdate();
					} catch (Exception e2) {
						e2.printStackTrace();
						errors = new ActionErrors();
						errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
								"error.reports.view.composite", e2.toString()));
						return errors;
					}
				} 
				
				dbAction.commit();
				targetDbAction.commit();
			} else {
				// The first child that fails stops the loop and returns without a commit. The
				// finally block still disconnects both connections.
				int element = 0;
				while (element < childElements.size()) {
					ReportViewBean childElement = childElements.get(element);
					try {
						processViews(dbAction, targetDbAction, childElement,
								reportViewBean);
						element++;
					} catch (Exception e2) {
						e2.printStackTrace();
						errors = new ActionErrors();
						errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
								"error.reports.view.composite", e2.toString()));
						return errors;
					}
				}
	
				// FULL clears the view table before the insert; any other build code appends to
				// the rows already there.
				if ("FULL"
						.equals(reportViewBean.getResultBuildCode())) {
					StringBuffer deleteSQL = new StringBuffer();
					deleteSQL.append("DELETE FROM ");
					deleteSQL.append(reportViewBean.getViewName());
					targetDbAction.setStmtString(deleteSQL.toString());
					targetDbAction.doUpdate();
				}
				
				String quoteString = targetDbAction.getDBInfo()
						.getIdentifierQuoteString();
				String leftQuote = quoteString;
				String rightQuote = quoteString;
				// A two-character quote string is split into an opening and a closing quote, e.g.
				// "[]" gives "[" and "]". Otherwise the same string wraps both sides.
				if (quoteString.length() == 2) {
					leftQuote = quoteString.substring(0, 1);
					rightQuote = quoteString.substring(1);
				}
	
				ArrayList<ReportFieldTemplateBean> rftArr = new ArrayList<ReportFieldTemplateBean>();
	
				String sqlDraft = MIReportGeneratorProcess.generateCompositeViewSQL(
						reportViewBean.getViewId(), dbAction, targetDbAction,
						rftArr);
	
				logger.debug("Generated View SQL: " + sqlDraft);

				Map mapSubRFTbeans = ViewCache.getInstance()
						.getReportFieldTemplates(dbAction,
								reportViewBean.getViewId(), null, false);
				
				// field templates keyed by their Sub View Template Id
				Map revMapRFTBeans = new HashMap();
				
				ReportFieldTemplateBean rftBean = null;
				// A later template with the same sub view template id replaces an earlier one.
				Iterator iterator = mapSubRFTbeans.values().iterator();
				while (iterator.hasNext()) {
					rftBean = (ReportFieldTemplateBean) iterator.next();
					revMapRFTBeans.put(rftBean.getSubViewFieldTemplateId(), rftBean); 
					
				}

				// create insert SQL
				StringBuffer insertSQL = new StringBuffer();
				insertSQL.append("INSERT INTO ");
				insertSQL.append(reportViewBean.getViewName());
				insertSQL.append(" (");
				
				ReportFieldTemplateBean rftAvailBean = null;
				
				// The column list follows rftArr, which generateCompositeViewSQL fills for the
				// SELECT in sqlDraft, so both lists line up by position.
				for (int j = 0; j < rftArr.size(); j++) {
					rftAvailBean = rftArr.get(j);
					
					// check if Sub View Template exists
					if (!revMapRFTBeans.containsKey(
							rftAvailBean.getFieldTemplateId())) {
						logger.debug(
								"ReportFieldTemplate not found: "
										+ rftAvailBean.getFieldTemplateId()
										+ ": "
										+ rftAvailBean.getColumnName());
					}
				
					rftBean = (ReportFieldTemplateBean) revMapRFTBeans.get(
							rftAvailBean.getFieldTemplateId());
			
					if (j > 0) {
						insertSQL.append(", ");
					}
					insertSQL.append(leftQuote);
					insertSQL.append(rftBean.getColumnName());
					insertSQL.append(rightQuote);
				}
				insertSQL.append(" ) ");
				insertSQL.append(sqlDraft);

				logger.debug("Generated Insert SQL:\n" + insertSQL.toString());
	
				targetDbAction.setStmtString(insertSQL.toString());
				
				int rowscreated = -1;
				try {
					rowscreated = targetDbAction.doUpdate();
				} catch (Exception e2) {
					e2.printStackTrace();
					errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.reports.view.composite", e2.toString()));
					return errors;
				}
				// Stores the row count reported by the INSERT as the table size.
				reportViewBean.setTableSize(new Integer(rowscreated));
				viewMgr.updateReportView(dbAction, reportViewBean);

				for (int j = 0; j < childElements.size(); j++) {
					
					// On Sybase ASE, pending work is committed before each DROP TABLE. Other
					// databases run the drops inside the open transaction until the final commit.
					switch (targetDbAction.getDbType()) {
						case SYBASE_ASE:
							targetDbAction.commit();
							break;
						default:
							// do nothing
							break;
					}
					
					
					ReportViewBean childElement = childElements.get(j);
	
					StringBuffer dropSQL = new StringBuffer();
					dropSQL.append("DROP TABLE ");
					dropSQL.append(childElement.getViewName());
					
	
					targetDbAction.setStmtString(dropSQL.toString());
					targetDbAction.doUpdate();
				}
				
				targetDbAction.commit();
				dbAction.commit();
			}

			// remove from the cache
			ViewCache.getInstance().removeView(reportViewBean.getViewId());

		} catch (Exception e) {
			// Failures not caught by the inner handlers report the generic error.process message.
			// Every early return skips the cache removal above.
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errors;
		} finally {
			// Each resource is closed in its own try, so one failure does not leave the other
			// connections open.
			try {
				if (rs != null) {
					targetDbAction.closeResultSet(rs);
				}
			} catch (Exception e) {
				logger.error(e);
			}

			try {
				if (targetDbAction != null) {
					targetDbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}

			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("generateCompositeTable() completed successfully");
		return null;
	}

	// --------------------------------------------------------
	/**
	 * Returns a hash map indexed by column name for every column in the view.
	 * Data in hash map: COLUMN_NAME, SCALE, PRECISION, DATA_TYPE_NAME,
	 * DATA_TYPE, CHARWIDTH, SUB_RFTB_ID.
	 * 
	 * @param dbAction
	 * @param targetDBAction
	 * @param dataDBAction
	 * @param reportViewId
	 * @return column information keyed by upper-case column name
	 **/
	private static Map<String, Map<String, Object>> getViewColumnInfo(
			DBAction dbAction, DBAction targetDBAction, DBAction dataDBAction,
			Integer reportViewId) throws Exception {
		ViewCache viewCache = ViewCache.getInstance();
		boolean isTempDBAction = false;
		ReportViewBean repViewBean = null;
		String sql = null;

		ResultSet rs = null;
		int[] dataTypes = null;
		Map<String, Map<String, Object>> columnMap;

		String[] columnNames = null;
		Integer[] rftIds = null;
		try {
			ReportViewManager viewManager = new ReportViewManager();
			ArrayList<ReportFieldTemplateBean> rftArr = null;

			repViewBean = viewCache.getReportView(dbAction, reportViewId);

			// Get the correct database account - the view source or another
			// source
			if (dataDBAction == null) {
				// With no data connection supplied, the target connection is reused when it points
				// at the view's source. Otherwise a temporary one is opened and closed in the
				// finally block.
				if (targetDBAction.getSourceId().equals(
						repViewBean.getSourceId())) {
					dataDBAction = targetDBAction;
				} else {
					dataDBAction = new DBAction(dbAction, repViewBean.getSourceId(),
							"Get Type Information", false);
					isTempDBAction = true;
				}
			}

			// Get SQL used to build all columns in view

			if ("VIRTUAL".equals(repViewBean
					.getViewTypeCode())) {
				// Virtual views run their stored SQL. The name, id and type arrays stay null, so
				// names come from the result metadata and SUB_RFTB_ID is null.
				sql = loadViewSQL(dbAction, repViewBean);

			} else {
				rftArr = new ArrayList<ReportFieldTemplateBean>();
				sql = MIReportGeneratorProcess.generateViewSQL(
						null,
						null,
						null,
						repViewBean.getOriginalViewId(), dbAction, dataDBAction,
						true, rftArr, false, 1);
				
				// now need to convert rftArr into the array objects
				columnNames = new String[rftArr.size()];
				rftIds = new Integer[rftArr.size()];
				dataTypes = new int[rftArr.size()];
				
				String columnSuffix = null;
				ReportFieldTemplateBean rftBean = null;
				for (int i=0; i<rftArr.size(); i++) {
					rftBean = rftArr.get(i);
					// Column names are the template's column name plus its field template id, e.g.
					// column AMOUNT with template 42 gives AMOUNT_42. Names longer than the
					// target's maximum column name length are shortened.
					columnSuffix = rftBean.getColumnName() + "_" + rftBean.getFieldTemplateId();
					columnNames[i] = columnSuffix;
					
					if (columnSuffix.length() > targetDBAction.getDBInfo().getMaxColumnNameLength()) {
						columnNames[i] = MIReportGeneratorProcess.createTruncatedColumnName(columnSuffix, rftBean, false, targetDBAction.getDBInfo().getMaxColumnNameLength());
					}
					
					try {
					rftIds[i] = rftBean.getFieldTemplateId();
					dataTypes[i] = MIReportProcess.getSqlType(rftBean.getDataTypeCode());
					} catch (Exception e) {
						throw(e);
					}
				}
			}

			logger.debug("Generated sql: " + sql);

			// Execute the sql to determine its column meta-data

			dataDBAction.setStmtString(sql);
			
			rs = dataDBAction.doSelect(1, dataTypes);
			ResultSetMetaData meta = rs.getMetaData();
			int columns = meta.getColumnCount();
			// Populate column map
			columnMap = new HashMap<String, Map<String, Object>>();
			Map<String, Object> column = null;
			String colName;
			// Metadata columns are numbered from 1 while the template arrays start at 0. The
			// generated SQL must select its columns in the same order as rftArr.
			for (int i = 1; i <= columns; i++) {
				if (columnNames == null) {
					colName = meta.getColumnName(i);
				} else {
					colName = columnNames[i - 1];
				}
				
				Integer subRFTID = null;
				
				if (rftIds == null) {
					subRFTID = null;
				} else {
					subRFTID = rftIds[i - 1];
				}
				
				column = new HashMap<String, Object>();
				column.put("COLUMN_NAME", colName);
				
				// a DATE column is only reported as DATE when the first row's value is a java.sql.Date
				if (dataTypes != null && dataTypes[i - 1] == Types.DATE && rs.next()
						&& rs.getObject(i) instanceof Date) {
					column.put("DATA_TYPE", Types.DATE);
					column.put("DATA_TYPE_NAME", "DATE");
				} else {
					column.put("DATA_TYPE_NAME", meta.getColumnTypeName(i));
					column.put("DATA_TYPE", new Integer(meta.getColumnType(i)));
				}
				
				
				try {
					column.put("PRECISION", new Integer(meta.getPrecision(i)));
				} catch (Exception e) {
					logger.warn("Precision Failed for Column: " + colName + "(" + subRFTID + ")" + ", Message: "
							+ e.getMessage());
					// A failed precision falls back to the target's numeric maximum bound. A
					// failed scale or width is simply left out of the map.
					column.put("PRECISION", targetDBAction.getDBInfo().getNumericMaximumBounds());
				}
				try {
					column.put("SCALE", new Integer(meta.getScale(i)));
				} catch (Exception e) {
					logger.warn("Scale Failed: " + e.getMessage());
				}
				
				try {
					column.put("CHARWIDTH", new Integer(meta
							.getColumnDisplaySize(i)));
				} catch (Exception e) {
					logger.warn("Character Width Failed: " + e.getMessage()); 
				}
				column.put("SUB_RFTB_ID", subRFTID);
				// Keys are upper-cased, so names that differ only in case overwrite each other.
				columnMap.put(colName.toUpperCase(), column);
			}

			dataDBAction.closeResultSet(rs);
			// Cleared after closing so the finally block does not close it again.
			rs = null;
		} finally {
			try {
				if (rs != null) {
					dataDBAction.closeResultSet(rs);
				}
			} catch (Exception e) {
				logger.error(e);
			}

			// Free the connection if it is not from the source
			try {
				// Only a connection opened here is disconnected. The target connection and any
				// supplied data connection stay with the caller.
				if (isTempDBAction && dataDBAction != null) {
					dataDBAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}

		}
		return columnMap;
	}

	// --------------------------------------------------------------
	/**
	 * Copies all rows and columns listed from the supplied uploadDataList2d into
	 * the supplied view, first deleting its rows when isAppend is set.
	 * 
	 * @param targetDbAction
	 * @param colArr
	 * @param bookSheet
	 * @param reportViewBean
	 * @param uploadDataList2d
	 * @param isAppend
	 */
	public static ActionErrors recreateCsvTable(
			DBAction targetDbAction, ArrayList<CSVColumn> colArr,
			Sheet bookSheet, ReportViewBean reportViewBean,
			TreeMap<Integer, ArrayList<String>> uploadDataList2d, boolean isAppend) {
		ActionErrors errors = null;
		DBAction dbAction = null;
		// A supplied connection is neither committed nor disconnected here; the caller owns its
		// transaction.
		boolean isConnectionProvided = (targetDbAction != null);

		logger.debug("Entering recreateCsvTable()");
		
		try {

			StringBuffer deleteSQL = new StringBuffer();
			StringBuffer insertSQL = new StringBuffer();
			String viewName = reportViewBean.getViewName();
			
			if (viewName == null) {
				// Default name when the view has none, e.g. view id 7 gives excelrpttable_view7.
				viewName = "excelrpttable_view" + reportViewBean.getViewId();
			}
			
			ArrayList<String> typeArr = new ArrayList<String>();

			SimpleDateFormat sdfOnlyDate = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdfOnlyTime = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdfBoth = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			boolean isQuotingIdentifiers = true;
			
			
		
			dbAction = new DBAction(); // Work database

			insertSQL.append("(");
			if (!isConnectionProvided) {
				targetDbAction = new DBAction(dbAction, reportViewBean
						.getSourceId(), "Recreate Csv Table", false);
				
			}

			Map<Integer, Map<String, Object>> typeInfoMap = buildTypeInfoMap(targetDbAction);

			String identifierQuoteString = targetDbAction.getDBInfo().getIdentifierQuoteString();
			
			// JDBC reports a single space as the quote string when the database does not support
			// quoted identifiers.
			if (identifierQuoteString.equals(" ")) {
				isQuotingIdentifiers = false;
			}

			if (isQuotingIdentifiers) {
				viewName = identifierQuoteString + viewName + identifierQuoteString;
			}
			
			// The schema prefix is the source's database path, quoted like the table name when
			// quoting is on.
			if (targetDbAction.getDBInfo().requiresSchemaPrefixForTableCreation()) {
				ReportViewSourceBean sourceBean = ViewCache.getInstance().getSourceBean(dbAction, reportViewBean.getSourceId());
				if (isQuotingIdentifiers) {
					viewName = identifierQuoteString + sourceBean.getDatabasePath() + identifierQuoteString 
							+ "." + viewName;	
				} else {
					viewName = sourceBean.getDatabasePath() + "." + viewName;
				}
			}
			
			for (int i = 0; i < colArr.size(); i++) {
				String defaultType;

				String colName = colArr.get(i).getName();
				defaultType = colArr.get(i).getType();

				// TIMESTAMP columns take the target's local name for that type. A target without a
				// TIMESTAMP type fails the whole upload.
				if (Types.TIMESTAMP == colArr.get(i).getTypeCode()) {
					Map typeInfo = typeInfoMap.get(new Integer(Types.TIMESTAMP));
					if (typeInfo == null) {
						throw new Exception(
								"Type TIMESTAMP unknown for test column on source " 
										+ targetDbAction.getSourceId());
					}
					defaultType = (String)typeInfo.get("LOCAL_DATA_TYPE_NAME");
					colArr.get(i).setType(defaultType);
				} 

				String altCol = colName.replace(" ", "_");
				if (isQuotingIdentifiers) {
					altCol = altCol.replace(identifierQuoteString, "");
					defaultType = defaultType.replace((identifierQuoteString), "");
				}
				
				if (i > 0) {
					insertSQL.append(", ");
				}
				insertSQL.append("?");
				if (colArr.get(i).getKey())  {
					// Build Key fields list
					typeArr.add(colArr.get(i).getName());
				}
			}
			insertSQL.append(")");

			// delete rows
			if (isAppend) {
				deleteSQL.append("DELETE FROM ");
				deleteSQL.append(viewName);
				targetDbAction.setStmtString(deleteSQL.toString());
				targetDbAction.doUpdate();
			}
			
			// The INSERT names no columns, so colArr must list the columns in the table's own
			// order, with one placeholder each.
			PreparedStatement insertStatement = targetDbAction.prepareStatement("INSERT INTO " + viewName + " VALUES " + insertSQL);	
			
			// batch execution in blocks of 1000 rows
			if (dbAction.getDBInfo().supportsBatchUpdates()) {
				int batchSize = 1000;
				// Rows are counted from column 0. A shorter column gives null for its missing
				// cells, and rows beyond column 0's length are ignored.
				SublistIterator si = new SublistIterator(uploadDataList2d.get(0), batchSize);
				
				int iter = 0;
				for (Iterator iterator = si.iterator(); iterator.hasNext();) {
					List batch = (List) iterator.next();
					for (int j=0; j<batch.size(); j++) {

						// iterate across columns
						for (Integer col : uploadDataList2d.keySet()) { // for each column
							
							String element = null;
							// Absolute row index, e.g. the third block (iter 2) at j 5 is row
							// 2005.
							if (iter*batchSize+j < uploadDataList2d.get(col).size() ) {
								element = (String)uploadDataList2d.get(col).get( iter*batchSize+j);
							}
							
							try  {
								// The map key is the colArr index and, plus one, the parameter
								// index, so keys must be 0-based positions matching colArr.
								if (Types.DECIMAL == colArr.get(col).getTypeCode()) {
									insertStatement.setBigDecimal(col+1, new BigDecimal(element));
								} else if (Types.BOOLEAN == colArr.get(col).getTypeCode()) {
									insertStatement.setBoolean(col+1, Boolean.valueOf(element));
								} else if (Types.TIMESTAMP == colArr.get(col).getTypeCode()) {
									// Formats are tried from most to least specific.
									// DateFormat.parse accepts a leading match and ignores the
									// rest, so trying the date-only format first would accept a
									// date-time value and drop its time. If no format matches, a
									// null timestamp is bound.
									Timestamp timestamp = null;
									boolean parsedSuccessful = false;
									try{
										timestamp = new Timestamp (sdfBoth.parse(element).getTime());
										parsedSuccessful = true;
									} catch (ParseException pe) {
										
									}
									
									if (!parsedSuccessful) {
										try  {
											timestamp = new Timestamp (sdfOnlyTime.parse(element).getTime());
											parsedSuccessful = true;
										} catch (ParseException pe) {
											
										}
									}
									
									if (!parsedSuccessful) {
										try  {
											timestamp = new Timestamp (sdfOnlyDate.parse(element).getTime());
											parsedSuccessful = true;
										} catch (ParseException pe) {
											
										}
										
									}
									
									insertStatement.setTimestamp(col+1, timestamp);
								} else {
									insertStatement.setObject(col+1, element);
								}
							}
							catch (Exception e){
								// Any conversion failure, including a null cell in a DECIMAL
								// column, binds SQL NULL instead of stopping the upload.
								insertStatement.setObject(col+1, null);
							}

						}
						
						insertStatement.addBatch();

					}
					// Each block of up to 1000 rows goes out as one batch. A failed batch throws
					// to the outer handler, and a connection opened here is then disconnected
					// without a commit.
					insertStatement.executeBatch();
					iter++;
				}
			} else {


				// iterate down rows
				int i = 0;
				ArrayList<String> column;
				while (i < uploadDataList2d.get(0).size()) { // for each row

					// iterate across columns
					for (Integer col : uploadDataList2d.keySet()) { // for each column
						
						column = uploadDataList2d.get(col);
						String element = null;
						if (i < column.size() ) {
							element = (String)column.get(i);
						}
						try {
							
							if (Types.DECIMAL == colArr.get(col).getTypeCode()) {
								insertStatement.setBigDecimal(col+1, new BigDecimal(element));
							} else if (Types.BOOLEAN == colArr.get(col).getTypeCode()) {
								insertStatement.setBoolean(col+1, Boolean.valueOf(element));
							} else if (Types.TIMESTAMP == colArr.get(col).getTypeCode()) {
								Timestamp timestamp = null;
								boolean parsedSuccessful = false;
								try{
									timestamp = new Timestamp (sdfBoth.parse(element).getTime());
									parsedSuccessful = true;
								} catch (ParseException pe) {
								}
								
								if (!parsedSuccessful) {
									try  {
										timestamp = new Timestamp (sdfOnlyTime.parse(element).getTime());
										parsedSuccessful = true;
									} catch (ParseException pe) {
									}
								}
								
								if (!parsedSuccessful) {
									try  {
										timestamp = new Timestamp (sdfOnlyDate.parse(element).getTime());
										parsedSuccessful = true;
									} catch (ParseException pe) {
									}
									
								}
								
								insertStatement.setTimestamp(col+1, timestamp);
							} else {
								insertStatement.setObject(col+1, element);
							}
						}
						catch (Exception e){
							insertStatement.setObject(col+1, null);
						}

					}
					try {
						// Rows are sent one at a time. The first failing row is logged by index
						// and stops the upload before the commit below.
						insertStatement.executeUpdate();

					} catch (Exception e) {
						logger.error("Importing spreadsheet, line " + i);			
						logger.error("Error: " + e);
						e.printStackTrace();
						errors = new ActionErrors();
						errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
								"error.process"));
						return errors;
					}

					// Clears this row's values so none carry into the next row.
					insertStatement.clearParameters();
					
					// Logs at row 0 and then every 10000 rows.
					if (i % 10000 == 0) {
						logger.debug(i + " rows inserted");
					}
					
					i++;
				}
			}

			// Only a connection opened here is committed.
			if (!isConnectionProvided) {
				targetDbAction.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errors;
		} finally {
			try {
				if (!isConnectionProvided && targetDbAction != null) {
					targetDbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}

			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}

		}
		return null;
	}
}
