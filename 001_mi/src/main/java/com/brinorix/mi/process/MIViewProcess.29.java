package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBUtil;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for view building: table and column lookup through database metadata, custom
 * function validation and SQL generation, and view rollback.
 */
public class MIViewProcess {

	private static final String revisionId = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);

	private static final String lockCloningKey = "LOCK_CLONING";
	
	private static final String IMAGE_BASE_PATH = "images/viewbuilder/";
	
	/**
	 * Maps each result-set column name, upper-cased, to its name as the driver reports it, so
	 * callers can match names regardless of case. When two names differ only in case, the later
	 * column wins.
	 */
	static Map<String, String> getResultSetColumnMap(DBAction action, String view) throws Exception {
		ResultSet rs = null;
		try {
			rs = selectForMetaData(action, view);
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			Map<String, String> columns = new HashMap<String, String>();
			String column = null;
			// JDBC column indexes start at 1, hence i + 1.
			for ( int i = 0; i < columnCount; i++ ) {
				column = rsmd.getColumnName(i + 1);
				columns.put(column.toUpperCase(), column);
			}
			
			return columns;
			
		} finally {
			try {
				if ( rs != null )
					action.closeResultSet(rs);
			} catch ( Exception e ) {
				logger.error(e);
			}
		} // end try
	}// end method getResultSetColumnMap
	
	static String findTableName(DBAction action, String catalog, String table) throws Exception {
		// Tries an exact match first. Index 2 of each row is the table name, as the code reads it.
		Object[][] tables = DBUtil.getTables(action, null, catalog, table, new String[]{"TABLE", "VIEW"}, null);
		if ( tables.length > 0 )
			return (String) tables[0][2];
		
		// Some databases are case insensitive, try finding the table regardless of the case
		tables = DBUtil.getTables(action, null, catalog, null, new String[]{"TABLE", "VIEW"}, null);
		
		String tableName = null;
		// Second pass over every table and view, compared ignoring case. The result is the name as
		// the database stores it, or null when nothing matches.
		for ( int i = 0; i < tables.length; i++ ) {
			tableName = (String) tables[i][2];
			if ( table.equalsIgnoreCase(tableName) )
				return tableName;
		}
		
		return null;			
		
	}// end method findTableName
	
	/**
	 * Returns the schema-qualified and quoted name of the first exact match, or null. There is no
	 * case-insensitive fallback here, unlike findTableName.
	 */
	static String getQualifiedTableName(DBAction action, String catalog, String table) throws Exception {
		Object[][] tables = DBUtil.getTables(action, null, catalog, table, new String[]{"TABLE", "VIEW"}, null);
		if ( tables.length > 0 ) {
			
			// Index 1 of the row is the schema. With no schema the bare, unquoted table name is
			// returned.
			if ( UtilString.isNullOrEmpty((String) tables[0][1])) {
				// No schema. Only return the table name.
				return (String) tables[0][2];
			}
			
			// Get the identifier quote string and strip it, if necessary
			String identifierQuoteString = MIReportProcess.getIdentifierQuoteString(action.getSourceId());
			String prefix = identifierQuoteString;
			String suffix = identifierQuoteString;
			// A two-character quote string holds separate opening and closing marks. For example
			// "[]" gives prefix "[" and suffix "]", while a single "\"" is used on both sides.
			if ( identifierQuoteString.length() == 2 ) {
				prefix = identifierQuoteString.substring(0, 1);
				suffix = identifierQuoteString.substring(1, 2);
			}
			
			String schema = (String) tables[0][1];
			if ( schema == null )
				schema = "";
			else
				schema = prefix + schema + suffix;
			
			String external_name = (String) tables[0][2];
			if ( external_name == null )
				external_name = "";
			else
				external_name = prefix + external_name + suffix;
		
			String qualifiedTableName = null;
			// Example with the quote "\"", schema SALES and table ORDERS: "SALES"."ORDERS".
			if ( schema != null && schema.trim().length() != 0 )
				qualifiedTableName = schema + "." + external_name;
			else
				qualifiedTableName = external_name;
			
			return qualifiedTableName;
			
		}
		
		return null;
	}// end method getQualifiedTableName
	
	static Map<String, String> getColumnNameMap(DBAction action, String catalog, String schema, String table) throws Exception {
		ResultSet rs = null;
		try {
			Object[][] columnsFromSchema = DBUtil.getColumnsForTable(action, catalog, schema, table);
			
			Map<String, String> columns = new HashMap<String, String>();
			String column = null;
			for ( int i = 0; i < columnsFromSchema.length; i++ ) {
				// Index 3 of each row is the column name. Keys are upper-cased and values keep the
				// database's case.
				column = columnsFromSchema[i][3].toString();
				columns.put(column.toUpperCase(), column);
			}
			
			return columns;
			
		} finally {
			try {
				if ( rs != null )
					action.closeResultSet(rs);
			} catch ( Exception e ) {
				logger.error(e);
			}
		} // end try
	}// end method getColumnNameMap
	
	
	/**
	 * method determines whether a certain table exists.
	 */	
	 static boolean tableExists2(DBAction action, String schemaName, String tableName)
	 {
		 logger.debug("Entering tableExists()");

	 	//get metaData from database
	 	try	{

			String idQuoteString = action.getDBInfo().getIdentifierQuoteString();	  
			
			String idPrefix = idQuoteString;
			String idPostfix = idQuoteString;
			if ( idQuoteString.length() == 2 ) {
				idPrefix = idQuoteString.substring(0, 1);
				idPostfix = idQuoteString.substring(1, 2);
			}

			// A blank schema is treated like null, which means any schema matches.
			if ( schemaName != null && schemaName.trim().length() == 0 )
				schemaName = null;

			Matcher matcher = null;
			UtilString.regexpEscape(idQuoteString);
			// Strips one pair of the database's identifier quotes from the names, so "\"Sales\""
			// is compared as Sales.
			Pattern p = Pattern.compile(idPrefix + "(.*)" + idPostfix);
	
			// Normalize the schema and table
			if ( schemaName != null ) {
				matcher = p.matcher(schemaName);
				if ( matcher.matches() )
					schemaName = matcher.group(1);
			}
			matcher = p.matcher(tableName);
			if ( matcher.matches() )
				tableName = matcher.group(1);
			
			// Then strips square brackets, so [dbo] becomes dbo.
			p = Pattern.compile("\\[(.*)\\]");
			if ( schemaName != null ) {
				matcher = p.matcher(schemaName);
				if ( matcher.matches() )
					schemaName = matcher.group(1);
			}
			matcher = p.matcher(tableName);
			if ( matcher.matches() )
				tableName = matcher.group(1);
			
			List<String> tableNames = new ArrayList<String>();
			List<String> tableRemarks = new ArrayList<String>();
			
			logger.debug("Retreiving MetaData from Database Schema");			
			// First lookup, filtered by schema and table. Each row is still compared ignoring
			// case.
			Object[][] tables = DBUtil.getTables(action, null, schemaName, tableName, new String[]{"TABLE", "VIEW"}, null);
			
			String tableNameFromSchema = null;
			String schemaFromSchema = null;
			
			for ( int i = 0; i < tables.length; i++ ) {
				schemaFromSchema = (String) tables[i][1];
				tableNameFromSchema = (String) tables[i][2];
				if ( ( schemaName == null || ( schemaFromSchema != null && schemaName.equalsIgnoreCase(schemaFromSchema) ) ) && tableNameFromSchema.equalsIgnoreCase(tableName) )
					return true;
			}
			
			// If no table was found, try again without filtering the lookup by schema or table
			tables = DBUtil.getTables(action, null, null, null, new String[]{"TABLE", "VIEW"}, null);
			
			// The second pass covers every table and view, with the same comparison as above.
			for ( int i = 0; i < tables.length; i++ ) {
				schemaFromSchema = (String) tables[i][1];
				tableNameFromSchema = (String) tables[i][2];
				if ( ( schemaName == null || ( schemaFromSchema != null && schemaName.equalsIgnoreCase(schemaFromSchema) ) ) && tableNameFromSchema.equalsIgnoreCase(tableName) )
					return true;
			}
			
			return false;
			
		} catch (Exception e) {
			// Any failure, metadata errors included, reports the table as missing.
			return false;
		}
	} // end method tableExists
	 
	 
	 /**
	  * This method returns an ActionErrors object.  If it returns null,
	  * then the function does not have any missing arguments.  Otherwise,
	  * the ActionErrors will contain error messages indicating which arguments
	  * are missing.
	  *
	  * Along the way, this method also generates a function name of the form
	  * Name[{index|type|value}...]
	  *
	  * This method populates the sql clause, the function name and the datatype
	  */
	 public static ActionErrors validateCustomFunction(
			 ReportFieldTemplateBean reportFieldTemplateBean,
			 String functionName,
			 Map rftList,
			 Map argumentsList,
			 Integer adaptorId) {
		 
		 ActionErrors errors = null;
		 
		 try {
			 CustomFunction customFunction = null;
			 RefCodeList refCodeList = null;
			 try {
				 customFunction = CustomFunctionList.getInstance().getFunction(functionName);
				 refCodeList = RefCodeList.getInstance();
			 } catch (Exception e) { 
				 e.printStackTrace();
			 }
			
			List<CustomFunction.Argument> arguments = customFunction.getArguments();
			
			//////////////////////////////////////////////////////
			// [VALIDATE ARGUMENTS]
			////////////////////////////////////////////////////// 
			
			// native data type of a column argument; also reused as the SQL type of SYSDATE arguments
			String dataTypeNative = null; 
			
			CustomFunction.Argument argument = null;
			String argumentStr = null;
			int pos = -1;
			// Validation pass. Every argument is checked, so all missing or invalid ones are
			// reported together rather than just the first.
			for (int i=0; i<arguments.size(); i++) {
				argument = (CustomFunction.Argument) arguments.get(i);
				// argumentsList is keyed by the argument's Integer index. Each value has the form
				// TYPE|rest, where TYPE is COLUMN, SYSDATE or VALUE.
				argumentStr = (String) argumentsList.get(new Integer(argument.getIndex()));
				
				// if anything other than if/elseif/else below is the arg, then it is not valid
				if (argumentStr != null) {
					pos = argumentStr.indexOf('|');
					if (pos < 0)
						argumentStr = null;
					
					// REFERRING TO A FIELD FROM THE FIELDTEMPLATE LIST.
					// THIS MEANS ITS A FIELD (EITHER STANDARD OR CALCULATED)
					else if ("COLUMN".equals(argumentStr.substring(0, pos))) {
						// A non-numeric field id throws here. That is caught by the outer catch,
						// which adds the general invalid-formula error instead of a per-argument
						// one.
						int currentFieldId = Integer.parseInt(argumentStr.substring(pos+1));
						ReportFieldTemplateBean currentFieldBean = (ReportFieldTemplateBean) rftList.get(new Integer(currentFieldId));
						if (currentFieldBean == null) {
							argumentStr = null;
						}
						else {
							List<RefCodeUtilBean> list = refCodeList.getRltshpList("PRIMARY", 
									"DATATYPE", 
									"NATIVETYPE", 
									currentFieldBean.getDataTypeCode());
							if (list.size() == 0) {
								// invalid field found
								argumentStr = null;
							}
							else {
								RefCodeUtilBean bean = (RefCodeUtilBean) list.get(0);
								// Kept outside the loop. The SQL pass can reuse the last column's
								// native type when a SYSDATE argument's datatype is not DATE,
								// TIMESTAMP or DATETIME.
								dataTypeNative = bean.getValue2();
								
								switch (argument.getDatatype()) {
									case TEXT:
										if (!"TEXT".equals(dataTypeNative))
											argumentStr = null;
										break;
									case NUMERIC:
										if (!"NUMERIC".equals(dataTypeNative))
											argumentStr = null;
										break;
									case DATE:
										if (!"DATE".equals(dataTypeNative))
											argumentStr = null;
										break;
									case TIME:
										if (!"TIME".equals(dataTypeNative))
											argumentStr = null;
										break;
									case TIMESTAMP:
										if (!"TIMESTAMP".equals(dataTypeNative))
											argumentStr = null;
										break;
									case GEOMETRY:
										if (!"GISGEOMETRY".equals(dataTypeNative))
											argumentStr = null;
										break;
									// A DATETIME argument accepts a DATE, TIME or TIMESTAMP field.
									case DATETIME:
										if (!"DATE".equals(dataTypeNative)
												&& !"TIME".equals(dataTypeNative)
												&& !"TIMESTAMP".equals(dataTypeNative))
												argumentStr = null;
										break;
									default:
										break;
								} // end switch
								
							} // end else (need to validate field list)
						} // end else (field was not found in the calculated fields list)
					}
					
					// REFERRING TO SYSDATE-X
					// only the format of the argument is validated here
					else if ("SYSDATE".equals(argumentStr.substring(0, pos))) {
						// if not format as agreed, then invalidate it
						String[] tempstr = argumentStr.split("\\|", -1);
						
						// 0 = SYSDATE, 1 = +/-, 2 = '#', 3 = DAYS / WEEKS / MONTHS / YEARS
						if (tempstr.length < 4)
							argumentStr = null;
						else {
							// These checks are independent. Any one failing marks the argument
							// invalid.
							if ((!"+".equals(tempstr[1])) && (!"-".equals(tempstr[1])))
								argumentStr = null;
							try {
								Integer.parseInt(tempstr[2].trim());
							} catch (Exception e) {
								argumentStr = null;
							}
							if ( (!"DAYS".equals(tempstr[3])) 
									&& (!"WEEKS".equals(tempstr[3])) 
									&& (!"MONTHS".equals(tempstr[3])) 
									&& (!"YEARS".equals(tempstr[3])) )
								argumentStr = null;
						}
					}
					
					// REFERRING TO A PLAIN VALUE (ENTERED BY USER). STORE VALUE
					else if ("VALUE".equals(argumentStr.substring(0, pos))) {
						// A DATETIME value may be given either as a timestamp or as a plain date.
						if (argument.getDatatype() == CustomFunction.DataType.DATETIME) {
							try {
								UtilString.timestampValueOf(argumentStr.substring(pos+1));
							} catch (Exception e1) {
								try {
									UtilString.dateValueOf(argumentStr.substring(pos+1));
								} catch (Exception e2) {
									argumentStr = null;
								}
							}
						}
						else if (argument.getDatatype() == CustomFunction.DataType.DATE) {
							try {
								UtilString.dateValueOf(argumentStr.substring(pos+1));
							} catch (Exception e1) {
								argumentStr = null;
							}
						}
						else if (argument.getDatatype() == CustomFunction.DataType.TIME) {
							try {
								UtilString.timeValueOf(argumentStr.substring(pos+1));
							} catch (Exception e1) {
								argumentStr = null;
							}
						}
						else if (argument.getDatatype() == CustomFunction.DataType.TIMESTAMP) {
							try {
								UtilString.timestampValueOf(argumentStr.substring(pos+1));
							} catch (Exception e1) {
								argumentStr = null;
							}			
						}
						else if (argument.getDatatype() == CustomFunction.DataType.NUMERIC) {
							try {
								new BigDecimal(argumentStr.substring(pos+1));
							} catch (Exception e1) {
								argumentStr = null;
							}
						}
	
					}
					// otherwise invalid
					else
						argumentStr = null;
				}
				
				// report every missing or invalid argument
				if (argumentStr == null) {
					// Created lazily. A null result therefore means every argument was valid.
					if (errors == null)
						errors = new ActionErrors();
					errors.add("CALCFIELD", new ActionError( "error.reports.missing.field", "Argument: " + argument.getName()));
				}
			} // end for
			
			 // Quotes for column names, split into prefix and suffix the same way as in
			 // getQualifiedTableName.
			 String idQuoteString = MIReportProcess.getIdentifierQuoteString(adaptorId);
			 
			 String idPrefix = idQuoteString;
			 String idPostfix = idQuoteString;
			 if ( idQuoteString.length() == 2 ) {
				 idPrefix = idQuoteString.substring(0, 1);
				 idPostfix = idQuoteString.substring(1, 2);
			 }
			
			//////////////////////////////////////////////////////
			// [CREATE SQL CLAUSE]
			// Arguments are of two different types
			// - Fields
			// - Values (numeric/text/date/time/datetime)
			//
			// So we substitute
			// - for Fields, we substitute with column_name
			// - for Values, we substitute with value
			//////////////////////////////////////////////////////
			
			String sqlClause = customFunction.getSql();
			
			//////////////////////////////////////////////////////
			// [CREATE FUNCTION NAME]
			//////////////////////////////////////////////////////
			
			StringBuffer functionName_tmp = new StringBuffer();
			// Builds the stored name, Name[{index|type|value}...]. For example, function ADD with
			// argument 1 set to field 42 gives ADD[{1|COLUMN|42}].
			functionName_tmp.append(customFunction.getName());
			functionName_tmp.append("[");
			
			String argType = null;
			String argValue = null;
			int currentFieldId = -1;
			ReportFieldTemplateBean currentFieldBean = null;


			// SQL pass. Arguments absent from argumentsList are skipped, which leaves their $n
			// placeholder in the SQL and adds no {…} entry to the name.
			for (int i=0; i<arguments.size(); i++) {
				argument = (CustomFunction.Argument) arguments.get(i);
				argumentStr = (String) argumentsList.get(new Integer(argument.getIndex()));
				
				if (argumentStr != null) {
					pos = argumentStr.indexOf('|');
					argType = argumentStr.substring(0, pos);
					argValue = argumentStr.substring(pos+1);
					
					// substitute fieldid with fieldname
					if ("COLUMN".equals(argType)) {
						// The column replaces the $index placeholder, wrapped in the adaptor's
						// quotes. Quotes are regex-escaped because replaceAll treats $ and \ in
						// the replacement specially.
						currentFieldId = Integer.parseInt(argValue);
						currentFieldBean = (ReportFieldTemplateBean) rftList.get(new Integer(currentFieldId));
						
						// substitute argument name with columnName
						sqlClause = sqlClause.replaceAll("\\$"+argument.getIndex(),
								UtilString.regexpEscape(idPrefix) + currentFieldBean.getColumnName() + UtilString.regexpEscape(idPostfix));
					}
					
					/////////////////////////////////////////////////
					// FORMAT OF THE VALUE AFTER SYSDATE
					// 0 = +/-
					// 1 = #
					// 2 = DAYS / WEEKS / MONTHS / YEARS
					/////////////////////////////////////////////////					
					else if ("SYSDATE".equals(argType)) {
						// argValue no longer has the SYSDATE| prefix, so positions shift down by
						// one compared with the validation pass. The -1 limit keeps trailing empty
						// fields.
						String[] tmparr = argValue.split("\\|", -1);
						Calendar cal = new GregorianCalendar();
						
						int amount = 0;
						try {
							// An unparseable amount falls back to 0, meaning today.
							amount = Integer.parseInt(tmparr[1].trim());
						} catch (Exception e) {
							amount = 0;
						}
						if ("-".equals(tmparr[0]))
							amount = -1 * amount;
						
						int field;
						// Example: -|2|WEEKS moves the date back 14 days. Any unit other than
						// WEEKS, MONTHS or YEARS is treated as days.
						if ("WEEKS".equals(tmparr[2])) {
							field = Calendar.DAY_OF_YEAR;
							amount = amount * 7;
						} else if ("MONTHS".equals(tmparr[2])) {
							field = Calendar.MONTH;
						} else if ("YEARS".equals(tmparr[2])) {
							field = Calendar.YEAR;
						} else
							field = Calendar.DAY_OF_YEAR;
						
						// perform addition
						cal.add(field, amount);
						
						// Chooses the SQL literal type for the computed date. For other datatypes
						// the value left over from the validation pass is used.
						switch (argument.getDatatype()) {
						case DATE: dataTypeNative = "DATE"; break;
						case TIMESTAMP:
						case DATETIME:	dataTypeNative = "TIMESTAMP"; break;
						default: break;
						}

						// substitute argument name with sysdate
						sqlClause = sqlClause.replaceAll("\\$"+argument.getIndex(),
								UtilString.regexpEscape(UtilString.toSQL(dataTypeNative, cal, adaptorId)));						
					} 
					
					/////////////////////////////////////////////////
					// standard value
					/////////////////////////////////////////////////
					else if ("VALUE".equals(argType)) {
						// Converts the user's value into an adaptor-specific SQL literal. It is
						// regex-escaped for the same replacement reason as column names.
						String sql = null;
						switch (argument.getDatatype()) {
							case TEXT:		sql = UtilString.toSQL("VARCHAR", argValue, adaptorId);
							break;
							case NUMERIC:	sql = UtilString.toSQL("NUMERIC", argValue, adaptorId);
							break;
							case DATE:		sql = UtilString.toSQL("DATE", argValue, adaptorId);
							break;
							case TIME:		sql = UtilString.toSQL("TIME", argValue, adaptorId);
							break;
							case DATETIME:
							case TIMESTAMP:	sql = UtilString.toSQL("TIMESTAMP", argValue, adaptorId);
							break;
							default:
							break;
						}
						// substitute argument name with value as in sql format
						sqlClause = sqlClause.replaceAll("\\$"+argument.getIndex(),
								UtilString.regexpEscape(sql));												
					}
					
					// store the parsed argument in the function name
					functionName_tmp.append("{");
					functionName_tmp.append(argument.getIndex());
					functionName_tmp.append("|");
					functionName_tmp.append(argType);
					functionName_tmp.append("|");
					// Braces inside the value are backslash-escaped so they cannot close the {…}
					// entry. For example a{b} is stored as a\{b\}.
					functionName_tmp.append(argValue
												// escape curly braces inside the value
												.replaceAll("\\{", "\\\\\\{")	  
												.replaceAll("\\}", "\\\\\\}"));
					functionName_tmp.append("}");
				} 
			} // end for

			functionName_tmp.append("]");			
			reportFieldTemplateBean.setValidationFunctionName(functionName_tmp.toString());
			reportFieldTemplateBean.setSQLClause(sqlClause);
			
			// Maps the function's return type to the field's data type code. NUMERIC becomes
			// DECIMAL, and DATETIME and TIMESTAMP both become TIMESTAMP.
			switch (customFunction.getReturnType()) {
				case TEXT: reportFieldTemplateBean.setDataTypeCode("VARCHAR"); break;
				case NUMERIC: reportFieldTemplateBean.setDataTypeCode("DECIMAL"); break;
				case DATE: reportFieldTemplateBean.setDataTypeCode("DATE"); break;
				case TIME: reportFieldTemplateBean.setDataTypeCode("TIME"); break;
				case DATETIME:
				case TIMESTAMP: reportFieldTemplateBean.setDataTypeCode("TIMESTAMP"); break;
				default: break;
			}				
			
		} catch (Exception e) {
			// Any unexpected failure, such as an unknown function name, becomes a single
			// invalid-formula error.
			logger.error("Error: "+e,e);
			if ( errors == null )
				errors = new ActionErrors();
			errors.add("CALCFIELD", new ActionError("mi.text.formula.arguments.invalid.msg"));
		}
		
		return errors;
		
	} // end method validateCustomFunction	
    
	/**
	 * Mark the view as rolled back and put its parent view back to Open status.
	 * 
	 * @param nextView
	 * @param sessionBean
	 * @param miForm
	 * @return ActionErrors
	 */
	public static ActionErrors rollbackView(ReportViewBean nextView, SessionBean sessionBean, MIForm miForm) {
	   DBAction action = null;
	   logger.debug("Entering rollbackView()");
	   try {
		   action = new DBAction();
		   
		   ReportViewManager reportViewManager = new ReportViewManager();
		   ViewCache viewCache = ViewCache.getInstance();
		   
		   // One GMT timestamp is shared by both view updates, so their modification times match.
		   GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT")); 
		   
		   // The parent is loaded before anything changes, so a missing parent aborts the rollback
		   // with no updates made.
		   ReportViewBean cachedView = reportViewManager.selectReportView(action, nextView.getParentViewId());
		   if ( cachedView == null )
			   throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		   
		   nextView.setViewStatusCode("ROLLEDBACK");
		   nextView.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
		   nextView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
		   nextView.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
		   nextView.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
		   reportViewManager.updateReportView(action, nextView);
		   
		   // remove it from the cache
		   viewCache.removeView(nextView.getViewId());
		   
		   // delete the task schedule of the first cached child view, if any
		   ArrayList<ReportViewBean> children = reportViewManager.selectChildViews(action, nextView.getViewId(), "CACHED");
		   // Only the task schedule of the first cached child is deleted.
		   if ( children.size() > 0 ) {
			   TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			   taskScheduleManager.deleteTaskSchedule(action, "COMPOSITEVIEW", "VIEWID", ((ReportViewBean) children.get(0)).getViewId(), miForm.getIpPrimaryOrg());
		   }

		   cachedView.setViewStatusCode("OPEN");
		   cachedView.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
		   cachedView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
		   cachedView.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
		   cachedView.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());		   
		   reportViewManager.updateReportView(action, cachedView);
		   
		   // remove it from the cache
		   viewCache.removeView(cachedView.getViewId());
		   
		   // An error from this step or from deleting cached filters returns before the commit
		   // below.
		   ActionErrors errors = MIReportProcess.replaceActiveView(action, cachedView.getViewId(), nextView.getViewId(), sessionBean, "ROLLEDBACK");
		   if ( errors != null )
			   return errors;
		   
		   // delete any cached filters of the rolled back view
		   errors = deleteCachedFiltersForView(action, nextView.getViewId());
		   if ( errors != null )
			   return errors;
		   
		   // refresh the cached filters of the view level filter groups
		   Map<Integer, ReportFieldTemplateBean> reportFieldTemplateMap = viewCache.getReportFieldTemplates(action, nextView.getParentViewId(), null, false);
		   ReportFieldTemplateBean fieldTemplate = null;
		   String message = null;
		   // Only view level filter group templates have their cached filters refreshed, and this
		   // is done against the restored parent view.
		   for ( Iterator<ReportFieldTemplateBean> rftIter = reportFieldTemplateMap.values().iterator(); rftIter.hasNext(); ) {
			   fieldTemplate = rftIter.next();

			   if ( ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(fieldTemplate) ) {
				   message = null;
				   try {
					   CachedFilterProcess cachedFilterProcess = new CachedFilterProcess(ViewLevelFilterContext.createInstanceForViewFilterGroup(action, cachedView.getViewId(), fieldTemplate.getFieldTemplateId()), new ViewLevelCachedFilterContext(cachedView));
					   cachedFilterProcess.refreshCachedFilters();
				   } catch (Exception e) {
					   logger.warn("Error refreshing cached filters: " + e);
					   message = e.toString();
				   }
				   // A refresh failure does not stop the rollback. The error text is recorded for
				   // that filter group, and a null message records success.
				   V4ImportProcess.recordRefreshResult(action, "FILTERGROUPID", fieldTemplate.getFieldTemplateId(), message);
			   }
		   }
		   
		   // Every update above becomes permanent only at this commit.
		   action.commit();
		   
		   miForm.setReloadDashboard(true);
		   
		} catch ( Exception e ) { 
			logger.error("Error: "+e);
   		  	e.printStackTrace();
   		  	ActionErrors errors = new ActionErrors();
			// Any failure is reported to the user as a generic save error, and the connection is
			// still released in the finally block.
			errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save") );
			return errors;
		} finally {
			try {
				if ( action != null )
					action.disconnect();	
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("rollbackView() completed successfully");
		return null;		
	}// end method rollbackView
}
