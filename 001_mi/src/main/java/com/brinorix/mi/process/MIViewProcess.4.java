package com.brinorix.mi.process;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.database.jdbc.ColumnarConnection;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.pool.DBUtil;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * This class provides methods related to Maintaining/using views.
 */

public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	private static final String LOCK_CLONING = "LOCK_CLONING";

	/**
	 * Only one view population runs at a time in this JVM, because the method is static
	 * synchronized. The steps run in order: drop any existing table, build the select, resolve the
	 * increment column, then either bulk load into the columnar target or create the table and
	 * insert row by row.
	 */
	private static synchronized void populateViewTable( DBAction rootAction, DBAction targetAction, ReportViewBean vrb, ReportViewBean parentVrb, boolean testRun ) throws Exception {
		DBAction sourceAction = null;
		boolean newSourceAction = false;
		ResultSet rs = null;
		Object [][] tableCheck = null;
		Object [] values = null;
		try {
		ReportViewManager  rvm = new ReportViewManager();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		ReportViewRltshpManager rvrm = new ReportViewRltshpManager();

		boolean isVirtual = "VIRTUAL".equals(vrb.getViewTypeCode());
		ReportViewBean parent = null;
		Map typeInfo = buildTypeInfoMap(targetAction);

		Integer sourceViewId = null;

		if (isVirtual) {
			// WE HAVE IT, NO NEED TO QUERY
			sourceViewId = vrb.getSourceId();
		} else {
			// QUERY THE PARENT VIEW TO GET IT'S SOURCE ID
			parent = rvm.selectReportView(rootAction, vrb.getOriginalViewId());
			sourceViewId = parent.getSourceId();
		}

		// WE HAVE PREEXISTING SOURCE ACTION IF IT IS SAME SOURCE ID
		if (sourceViewId.equals(targetAction.getSourceId())) {
			newSourceAction = false;
			sourceAction = targetAction;
		} else {
			// WE NEED NEW SOURCE ACTION TO PULL DATA FROM THE ORIGINAL VIEW OF DIFFERENT SOURCE
			newSourceAction = true;
			// This connection is owned here and is disconnected in the finally block.
			sourceAction = new DBAction(rootAction, sourceViewId, "Create and Populate Temp Table", true);
		}

		tableCheck = DBUtil.getTables(targetAction, null, null, vrb.getViewName(), new String[]{"TABLE"}, null);
		if (tableCheck.length > 0) {
			// TABLE ALREADY EXISTS, DROP IT
			switch (targetAction.getDbType()) {
				// On Sybase ASE, pending work is committed before the DDL statement runs.
				case SYBASE_ASE:
				targetAction.commit();
				break;
			}
			StringBuffer ps = new StringBuffer();
			ps.append("DROP TABLE ");
			ps.append(vrb.getViewName());
			targetAction.setStmtString(ps.toString());
			targetAction.doUpdate();
		}
		boolean needsSort = false;
		// SETUP SOME INCREMENTAL STUFF FOR VECTOR DBS
		if ((targetAction.getDbType() == DBType.COLUMNAR) && "INCREMENTAL".equals(parentVrb.getResultBuildCode())) {
			if (!testRun) {
				needsSort = true;
			}
		}

		ArrayList columnNames = new ArrayList();
		// columnNames is filled by buildSelectSql in select order. That order sets the increment
		// index, the column types and the insert parameter positions below.
		String selectSQL = MIReportGeneratorProcess.buildSelectSql(vrb.getViewId(), rootAction, targetAction, sourceAction, columnNames, needsSort);

		Map columnFieldTemplates = rftm.selectReportFieldTemplates(rootAction, vrb.getOriginalViewId(), null, false);

		ReportViewRltshpBean incrementRvrb = null;
		int incrementIndex = -1;
		String incrementColumnName = "";
		if ("INCREMENTAL".equals(parentVrb.getResultBuildCode())) {
			// GET THE INCREMENT RELATIONSHIP
			ArrayList incrementRelationships = rvrm.selectReportViewRltshps(rootAction, vrb.getViewId(), new String[]{"INCREMENTKEY"});
			if (incrementRelationships.size() > 0) {
				incrementRvrb = (ReportViewRltshpBean)incrementRelationships.get(0);

				Iterator iter = columnFieldTemplates.values().iterator();
				while(iter.hasNext()) {
					ReportFieldTemplateBean rftb = (ReportFieldTemplateBean)iter.next();
					if (incrementRvrb.getParentColumnName().equalsIgnoreCase(rftb.getColumnName())) {
						// The select aliases columns as parent column plus template id, for
						// example ORDER_DATE with template 42 becomes ORDER_DATE_42. The first
						// matching template wins.
						incrementColumnName = incrementRvrb.getParentColumnName() + "_" + rftb.getFieldTemplateId();
						break;
					}
				}

				for (int i=0; i<columnNames.size(); i++) {
					if (((String)columnNames.get(i)).equalsIgnoreCase(incrementColumnName)) {
						incrementIndex = i;
						break;
					}
				}

				// When the increment column is not in the select, the relationship is dropped so
				// no last value gets written.
				if (incrementIndex < 0) {
					// CAN'T FIND THE COLUMN? MUST BE DELETED...
					incrementRvrb = null;
				}
			}
		}


		Map columnInfo = getViewColumnInfo(rootAction, targetAction, sourceAction, vrb.getViewId());

		if (targetAction.getDbType() == DBType.COLUMNAR) {

			String[] columns =  new String[columnInfo.size()];
			Integer[] types =  new Integer[columnInfo.size()];

			// This path expects a non-virtual view, since parent is loaded only in that case. The
			// first CACHED child of the parent is used as the root.
			ArrayList<ReportViewBean> rootViews = rvm.selectChildViews(rootAction, parent.getViewId(), "CACHED");
			ReportViewBean root = rootViews.get(0);
			Map rftbs = ViewCache.getInstance().getReportFieldTemplates( rootAction, root.getViewId(), null, true );
			Map rftbSubs = new HashMap();
			Iterator sIter = rftbs.values().iterator();
			int col = 0;
			ReportFieldTemplateBean rftb = null;
			while (sIter.hasNext()) {
				rftb = (ReportFieldTemplateBean)sIter.next();
				// Keyed by original template id, so SUB_RFTB_ID from the column info resolves to
				// the root view's template.
				rftbSubs.put(rftb.getOriginalFieldTemplateId(), rftb);
			}

			Charset.forName("US-ASCII").newEncoder();
			// COLUMNAR DATABASES NEED THE META INFO FIRST
			for(int j=0;j < columnNames.size();j++) {
				String cn = (String)columnNames.get(j);
				// columns and types are filled in select order. col advances only for columns that
				// are kept.
				if (incrementRvrb  != null && cn.equalsIgnoreCase(incrementRvrb.getParentColumnName())) {
					continue;
				}
				Map ci = (Map)columnInfo.get(cn.toUpperCase());
				String columnName = (String)ci.get("COLUMN_NAME");
				ReportFieldTemplateBean refTemplate = (ReportFieldTemplateBean)rftbSubs.get((Integer)ci.get("SUB_RFTB_ID"));
				columns[col] = refTemplate.getColumnName();
				types[col] = (Integer)ci.get("DATA_TYPE");
				col++;
			}


			ColumnarConnection cConn = (ColumnarConnection)targetAction.getJdbcConnection();
			long start = System.currentTimeMillis();
			String viewName = testRun ? parentVrb.getViewName() : vrb.getViewName();
			// viewName is the parent's view name on a test run. A non-null result is the largest
			// increment value loaded.
			Object maxIncrement = cConn.bulkLoad( sourceAction.getJdbcConnection(), Integer.MAX_VALUE, "rle", selectSQL, viewName, columns, types, incrementIndex );
			if (maxIncrement != null && incrementRvrb != null) {
				// UPDATE THE INCREMENTAL LAST VALUE
				incrementRvrb.setValueOne(maxIncrement.toString());
				rvrm.updateReportViewRltshp(rootAction, incrementRvrb);
			}
			long end = System.currentTimeMillis();
			logger.debug("Initial Load: " + (end-start) + " ms");
		} else {
			String identifierQuote = targetAction.getDBInfo().getIdentifierQuoteString();
			String identifierQuoteBegin = identifierQuote;
			String identifierQuoteEnd = identifierQuote;
			// A two-character quote string is split into open and close, for example "[]" gives
			// "[" and "]". A single character is used on both sides.
			if (identifierQuote.length() == 2) {
				identifierQuoteBegin = identifierQuote.substring(0,1);
				identifierQuoteEnd = identifierQuote.substring(1);
			}

			StringBuffer sb = new StringBuffer();
			sb.append("CREATE ");
			switch (targetAction.getDbType()) {
				default:
				sb.append("TABLE ");
			}
			sb.append(vrb.getViewName());
			sb.append(" ( ");
			int columnTypes[] = new int[columnNames.size()];
			// GET THE META DATA TYPE
			for(int j=0;j < columnNames.size();j++) {
				String columnName = (String)columnNames.get(j);
				// FIND THE TYPE INFO

logger.debug("Getting Column Info for Column:" + columnName);
				Map ci = (Map)columnInfo.get(columnName.toUpperCase());

				// Every selected column must have metadata, otherwise the table cannot be
				// declared.
				if (ci == null) {
					throw new Exception("No type info for column "
					+ columnName.toUpperCase()
					+ " on view "
					+ vrb.getViewId());
				}
				// java.sql.Types codes; these drive the getter and setter chosen per column below.
				columnTypes[j] = ((Integer)ci.get("DATA_TYPE")).intValue();
				if (j > 0) {
					sb.append(", ");
				}
				sb.append(identifierQuoteBegin);
				sb.append(columnName);
				sb.append(identifierQuoteEnd);
				sb.append(" ");

				// COLUMN TYPE RESOLUTION
				String columnType = resolveColumnType(ci, typeInfo, sourceAction, targetAction);
				sb.append(columnType);
			}
			sb.append(" )");

			StringBuffer sb2 = new StringBuffer();
			sb2.append("INSERT INTO ");
			sb2.append(vrb.getViewName());
			sb2.append(" (");
			for(int j=0;j < columnNames.size();j++) {
				if (j > 0) {
					sb2.append(", ");
				}
				String columnName = (String)columnNames.get(j);
				sb2.append(identifierQuoteBegin);
				sb2.append(columnName);
				sb2.append(identifierQuoteEnd);
			}
			sb2.append(") VALUES (");
			for (int j=0; j<columnNames.size(); j++) {
				if (j > 0) {
					sb2.append(", ");
				}
				sb2.append("?");
			}
			sb2.append(")");

			switch (targetAction.getDbType()) {
				case SYBASE_ASE:
				targetAction.commit();
				break;
			}
			logger.debug("Create table SQL: " + sb.toString());
logger.debug("Select SQL: " + selectSQL.toString());
logger.debug("Insert SQL: " + sb2.toString());

			// CREATE THE TABLE
			targetAction.setStmtString(sb.toString());
			targetAction.doUpdate();

			PreparedStatement ps = sourceAction.prepareStatement(selectSQL.toString());
			// now execute
			rs = ps.executeQuery();
			// now setup the insert
			PreparedStatement insPS = targetAction.prepareStatement(sb2.toString());
			values = new Object[columnNames.size()];
			Object incrementValue = null;
			Object maxIncrement = null;
			int cnt = 0;
			while (rs.next()) {
				insPS.clearParameters();
				// A fresh array per row lets the catch block dump the parameters of the row that
				// failed.
				values = new Object[columnNames.size()];
				for (int col=0; col < columnNames.size(); col++) {
					switch (columnTypes[col]) {
						case -7: // BIT
						case 16: // BOOLEAN
						// getBoolean reads SQL NULL as false, so nulls are written as false.
						values[col] = rs.getBoolean(col+1);
						insPS.setBoolean(col+1, ((Boolean)values[col]).booleanValue());
						break;
						case -6: // TINYINT
						case -5: // BIGINT
						case 2: // NUMERIC
						case 3: // DECIMAL
						case 4: // INTEGER
						case 5: // SMALLINT
						case 6: // FLOAT
						case 7: // REAL
						case 8: // DOUBLE
						// BigDecimal
						if (sourceAction.getDbType() == DBType.SQLITE) {
							// SQLite values go through getDouble. A SQL NULL reads as 0, and new
							// BigDecimal(double) keeps the exact binary value, for example 0.1
							// becomes 0.1000000000000000055511151231257827...
							values[col] = new BigDecimal(rs.getDouble(col+1));
							insPS.setBigDecimal(col+1, (BigDecimal)values[col]);
						} else {
							values[col] = rs.getBigDecimal(col+1);
							insPS.setBigDecimal(col+1, (BigDecimal)values[col]);
						}
						break;
						case -4: // LONGVARBINARY
						case -3: // VARBINARY
						case -2: // BINARY
						values[col] = rs.getBytes(col+1);
						insPS.setBytes(col+1, (byte[])values[col]);
						break;
						case -1: // LONGVARCHAR
						case 1: // CHAR
						case 12: // VARCHAR
						values[col] = rs.getString(col+1);
						insPS.setString(col+1, (String)values[col]);
						break;
						case 91: // DATE
						values[col] = rs.getDate(col+1);
						insPS.setDate(col+1, (Date)values[col]);
						break;
						case 92: // TIME
						values[col] = rs.getTime(col+1);
						insPS.setTime(col+1, (Time)values[col]);
						break;
						case 93: // TIMESTAMP
						values[col] = rs.getTime(col+1);
						insPS.setTimestamp(col+1, rs.getTimestamp(col+1));
						break;
						case 2004: // BLOB
						values[col] = rs.getBlob(col+1);
						insPS.setBlob(col+1, (Blob)values[col]);
						break;
						case 2005: // CLOB
						values[col] = rs.getClob(col+1);
						insPS.setClob(col+1, (Clob)values[col]);
						break;
						default:
						throw new Exception("Unsupported datatype: "
							+ columnTypes[col]
							+ " for index:"
							+ (col+1));
					}

				}

				// This tracks the running maximum of the increment column. Null values are
				// skipped, and an unsupported type logs a warning on every row.
				if (incrementIndex >= 0) {
					incrementValue = null;
					switch (columnTypes[incrementIndex]) {
						case -6:	// TINYINT
						case -5: 	// BIGINT
						case 2: 	// NUMERIC
						case 3: 	// DECIMAL
						case 4: 	// INTEGER
						case 5: 	// SMALLINT
						case 6: 	// FLOAT
						case 7: 	// REAL
						case 8: 	// DOUBLE
						incrementValue = rs.getBigDecimal(incrementIndex+1);
						break;
						case 91: 	// DATE
						incrementValue = rs.getDate(incrementIndex+1);
						break;
						case 92: 	// TIME
						incrementValue = rs.getTime(incrementIndex+1);
						break;
						case 93: 	// TIMESTAMP
						incrementValue = rs.getTimestamp(incrementIndex+1);
						break;
						default:
						logger.warn("Invalid datatype for increment column: " + columnTypes[incrementIndex]);
					}
					if (incrementValue != null) {
						if (maxIncrement == null) {
							maxIncrement = incrementValue;
						} else {
							// All values come from one column and so share one type, which keeps
							// compareTo valid.
							if (((Comparable)incrementValue).compareTo(maxIncrement) > 0) {
								maxIncrement = incrementValue;
							}
						}
					}
				}

				insPS.executeUpdate();
				cnt++;
			}

			// The last value is stored only if at least one non-null increment value was read. An
			// empty source keeps the previous value.
			if (incrementRvrb != null && maxIncrement != null) {
				// UPDATE THE INCREMENTAL LAST VALUE
				incrementRvrb.setValueOne(maxIncrement.toString());
				rvrm.updateReportViewRltshp(rootAction, incrementRvrb);
			}

			// The row count is recorded only on the non-columnar path.
			vrb.setTableSize(new Integer(cnt));
			// UPDATE THE ROW COUNT
			rvm.updateReportView(rootAction, vrb);
		}

		} catch (Exception e2) {
			// The failing row's parameters are logged before the exception is rethrown.
			if (values != null) {
				logger.error("Error Populating Database; Dump of current parameters");
				for (int i=0; i<values.length;i++) {
					logger.error("Parameter "
						+ i
						+ ": "
						+ values[i]
						+ " ");
				}
			}
			// RETHROW
			throw e2;
		} finally {
			try {
				if (rs != null) {
					sourceAction.closeResultSet(rs);
				}
			} catch (Exception e3) {
				logger.error(e3);
			}
			try {
				// Only a connection opened by this method is disconnected.
				if (newSourceAction && sourceAction != null) {
					sourceAction.disconnect();
				}
			} catch (Exception e4) {
				logger.error(e4);
			}
		}
	}

	public static ActionErrors dropCompositeViewTable(
	ReportViewBean vrb) {

		DBAction dropAction = null;

		logger.debug("Entering dropCompositeViewTable()");
		try {

			// A standalone connection with no parent action, so the drop is committed here.
			dropAction = new DBAction( null, vrb.getSourceId(), "Drop Composite Table", false);

			Object[][] tableCheck = DBUtil.getTables(dropAction, null, null, vrb.getViewName(), new String[]{"TABLE"}, null);
			if (tableCheck.length > 0) {
				dropAction.setStmtString("DROP TABLE " + vrb.getViewName());
				dropAction.doUpdate();
				dropAction.commit();
			}


		} catch (Exception ex) {
			logger.error("Error: " + ex);
			ex.printStackTrace();
			// Any failure is reported as error.process.save. A null return means the table was
			// dropped or did not exist.
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dropAction != null) {
					dropAction.disconnect();
				}
			} catch (Exception ex) {
				logger.error(ex);
			}
		}

		logger.debug("dropCompositeViewTable() completed successfully");
		return null;

	}

	/*
	 * get columns from DBUtil and put them in a map for associated tables
	 */
	public static ActionErrors loadColumns(MIForm pf, Integer sourceId, String table) {
		// The table info is looked up by the upper-cased, trimmed table name.
		return loadColumns((Map)pf.getAvailableTables().get(table.toUpperCase().trim()), sourceId, table);
	}

	public static ActionErrors loadColumns(Map<String, Object> ti, Integer sourceId, String table) {
		String tableName = null;
		DBAction rootAction = null;
		DBAction dBAction = null;
		ResultSet rs = null;
		try {

			String catalog = null;
			String schema = (String)ti.get("TABLE_SCHEM");
			tableName = (String)ti.get("TABLE_NAME");
			// Falls back to the caller's name when the metadata row has no TABLE_NAME.
			if (tableName == null) {
				tableName = table;
			}

			rootAction = new DBAction();
			dBAction = new DBAction(rootAction, sourceId, "Load Columns", false);
			// The catalog is passed only when the driver needs a catalog prefix.
			if (dBAction.getDBInfo().requiresCatalogPrefixForSelect()) {
				catalog = (String)ti.get("TABLE_CAT");
			}
			// GET COLUMN META INFO
			Object[][] columnInfo = DBUtil.getColumnsForTable(dBAction, catalog, schema, tableName);

			Map columns = new HashMap();
			Map columnTypes = new HashMap();
			Map orderedColumns = new HashMap();
			Map columnDecimals = new HashMap();

			for (int i=0;i<columnInfo.length;i++) {
				// PUT IN MAPS
				String columnName = columnInfo[i][3].toString();
				columns.put(columnName, columnInfo[i][4].toString());
				columnTypes.put(columnName, columnInfo[i][5].toString());
				// Positions run 0 to n-1 in metadata order.
				orderedColumns.put(new Integer(i), columnName);
				columnDecimals.put(columnName, ResultSetUtil.getInteger(columnInfo[i][8]));
			}

			// NOW DO THE VIRTUAL COLUMNS...
			Map columnTemplateMap = null;

			if ("CSVTABLE".equals(ti.get("TABLE_TYPE"))) {
				ViewCache cache = ViewCache.getInstance();
				Integer csvViewId = (Integer)ti.get("CSV_VIEWID");
				ReportViewBean csv = cache.getReportView(rootAction, csvViewId);
				Map viewElements = cache.getChildElements(rootAction, dBAction, csvViewId);
				// make sure we have an element
				if (viewElements.size() == 0) {
					CSVViewProcess.createSpreadsheetViewChildElement(rootAction, dBAction, csv);
					viewElements = cache.getChildElements(rootAction, dBAction, csvViewId);
				}
				Map rftbs = cache.getReportFieldTemplates(rootAction, csvViewId, null, false);
				Map columnOnlyRftbs = null;
				if (viewElements.size() > 0) {
					columnOnlyRftbs = ((ViewElementWrapperBean)viewElements.values().iterator().next()).getReportFieldTemplates();
				}
				columnTemplateMap = new HashMap();
				ReportFieldTemplateBean rftb = null;

				// Virtual columns are numbered after the physical ones, for example with 5
				// physical columns they start at 5.
				int pad = columnInfo.length;
				Iterator rftbIterator = rftbs.values().iterator();
				while(rftbIterator.hasNext()) {

					rftb = (ReportFieldTemplateBean)rftbIterator.next();
					ReportFieldTemplateBean rftb2 = null;
					if (columnOnlyRftbs != null) {
						rftb2 = (ReportFieldTemplateBean)columnOnlyRftbs.get(rftb.getSubViewFieldTemplateId());
					}
					if (rftb2 != null) {
						// Maps the element's column name to the CSV view template. This map stays
						// null for non-CSV tables.
						columnTemplateMap.put(rftb2.getColumnName(), rftb);
					}
					// only add if part of a relationship
					if (rftb.getRefRltshpTypeCode() != null && rftb.getRefRltshpTypeCode().trim().length() > 0) {
						columns.put(rftb.getColumnName(), String.valueOf(MIReportProcess.getSqlType(rftb.getDataTypeCode())));
						columnTypes.put(rftb.getColumnName(), rftb.getDataTypeCode());
						orderedColumns.put(pad++, rftb.getColumnName());
					}
				}
			}

			// PUT THESE ON THE TABLE INFO MAP
			ti.put("COLUMN_TYPE_INFO",columnTypes);
			ti.put("COLUMN_ORDER",orderedColumns);
			ti.put("COLUMN_INFO",columns);
			ti.put("COLUMN_DECIMALS",columnDecimals);
			ti.put("COLUMN_TEMPLATES", columnTemplateMap);

			// TRY TO GET THE PRIMARY KEY
			try {
				// Primary key lookup is best effort. On failure PRIMARY_KEY is left unset and only
				// a warning is logged. Column 4 of the result is COLUMN_NAME.
				rs = dBAction.getMetaData().getPrimaryKeys(null, schema, tableName);
				ArrayList primaryKeys = new ArrayList();
				while (rs.next()) {
					primaryKeys.add(rs.getString(4));
				}
				ti.put("PRIMARY_KEY",primaryKeys);
			} catch (Exception e) {
				logger.warn("Error getting primary key: " + e.getMessage());
			}

			rootAction.commit();

			return null;

		} catch (ActionErrorsException e) {
		ActionErrors errors = e.getErrors();
		return errors;
		} catch (Exception ex) {
			logger.error("Error: " + ex, ex);
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		return errors;
		} finally {
			// Cleanup closes the result set, then the source connection, then the root, each
			// guarded so one failure does not skip the rest.
			try {
				if (rs != null && dBAction != null) {
					dBAction.closeResultSet(rs);
				}
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
			try {
				if (dBAction != null) {
					dBAction.disconnect();
				}
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
			try {
				if (rootAction != null) {
					rootAction.disconnect();
				}
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
		}
	}
	public static ActionErrors loadVirtualColumns(ViewElementWrapperBean parentWrapper, boolean cachedOnly) {
		return loadVirtualColumns( null, null, parentWrapper, cachedOnly);
	}
}
