package com.brinorix.mi.process;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.ProcedureParameter;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess
{
	
	static private final Logger logger = Logger.getLogger(MIViewProcess.class);

	/**
	 * Binds the form's procedure parameters, runs the view's stored procedure and merges the
	 * result columns into the form's procedure columns. Returns null on success and errors on any
	 * failure.
	 */
	public static ActionErrors callStoredProcedure(DBAction actionOld, ReportViewBean rvb, MIForm form)
	{
		DBAction proc_action = null;
		// Decides ownership: a connection passed in by the caller is used but never closed here.
		boolean isJoinedAction = actionOld != null;
		
		logger.debug("Entering callStoredProcedure()");
		
		try
		{
			//using existing connection or create a new otherwise
			if(!isJoinedAction)
			{
				actionOld = new DBAction();
			}
			
			proc_action = new DBAction(actionOld, rvb.getSourceId(), "Calling Stored Procedure", false);
					
			String idqs = proc_action.getDBInfo().getIdentifierQuoteString();
			String idql = idqs;
			String idqr = idqs;
			// A two-character quote string is split into left and right quotes, so "[]" gives "["
			// and "]". A single character such as a double quote serves both sides.
			if (idqs.length() == 2)
			{
				idql = idqs.substring(0, 1);
				idqr = idqs.substring(1, 2);
			}
			
			String cpsql = MIReportGeneratorProcess.generateProcedureCallSql(null, rvb.getViewId(),  actionOld, proc_action, null, form);
			
			logger.debug("Calling Procedure: " + cpsql);
			CallableStatement cs = proc_action.prepareCall(cpsql);
			
			Iterator it = null;

			// Keyed by bind position, so parameters are bound in ascending index order whatever
			// order the form holds them in. A second entry with the same index replaces the first.
			TreeMap procparams = new TreeMap();

			it = form.getProcedureParameters().values().iterator();
			
			ResultSet rs = null;
			
			if(proc_action.getDbType() == DBType.ORACLE ||
			   proc_action.getDbType() == DBType.SQL_SERVER ||
			   proc_action.getDbType() == DBType.MYSQL ||
			   proc_action.getDbType() == DBType.NETEZZA ||
			   proc_action.getDbType() == DBType.REDSHIFT ||
			   proc_action.getDbType() == DBType.POSTGRESQL )
			{
				//need to retreive the correct return type, schemas, etc..
				ArrayList procCols = MIViewProcess.getProcedureColumns(actionOld, proc_action, rvb);
				
				// Metadata rows are looked up by parameter name. If two rows share a name, the
				// later one wins.
				Map paramRefMap = new HashMap();
				
				for(Iterator colsIter = procCols.iterator(); colsIter.hasNext(); )
				{
					Map colRow = (Map)colsIter.next();
					
					paramRefMap.put((String)colRow.get("COLUMN_NAME"), colRow);
				}
				
				Map colRow = null;
				Integer index = null;
				int baseIndex = -1;
				String colName = null;
				
				while (it.hasNext())
				{
					ReportViewRltshpBean rrb = (ReportViewRltshpBean) it.next();

					colRow = (Map)paramRefMap.get(rrb.getParentColumnName());
					
					// Form parameters with no matching procedure column are skipped and never
					// bound.
					if(colRow == null)
						continue;
					
					index = (Integer)colRow.get("INDEX");
					// DATA_TYPE must be present. A missing value throws here, outside the inner
					// try, and ends in the generic save error.
					int jdbcType = ((Integer)colRow.get("DATA_TYPE")).intValue();
					
					logger.debug(index + ": " + colRow.get("COLUMN_NAME") +
							", " + jdbcType + ", " + colRow.get("TYPE_NAME"));
					
					if(proc_action.getDbType() == DBType.SQL_SERVER)
					{
						// For SQL Server the metadata position is one above the bind position used
						// here, so INDEX 3 binds placeholder 2. Both the out-parameter
						// registration and procparams use the shifted value.
						index = index - 1;
					}
					
					if("RETURN".equals(rrb.getRelationshipTypeCode()))
					{
						if(proc_action.getDbType() == DBType.ORACLE)
						{
							if(jdbcType == Types.OTHER &&
									"REF CURSOR".equals(colRow.get("TYPE_NAME")))
							{
								//Oracle's cursor type code
								jdbcType = -10;
								// Remembers where the cursor comes back, so that after execute the
								// rows are read with getObject(baseIndex) instead of getResultSet.
								baseIndex = index;
							}
							
							cs.registerOutParameter(index,jdbcType);
						}
						else if(proc_action.getDbType() == DBType.POSTGRESQL ||
								proc_action.getDbType() == DBType.REDSHIFT)
						{
							//for PostGres, REF Cursors are treated as CursorResultSets
							if(((Integer)colRow.get("COLUMN_TYPE")).intValue() ==
								DatabaseMetaData.procedureColumnReturn &&
									jdbcType == Types.OTHER)
							{
								// Only a RETURN-type column of type OTHER counts as a cursor here.
								// No out parameter is registered, because the rows come from
								// executeQuery below.
								baseIndex = index;
							}
						}
						else if(proc_action.getDbType() == DBType.SQL_SERVER)
						{
							//MS SQL Server returns with a simple SELECT Statement
						}
					}
					else if("PARAMETER_TEXT".equals(rrb.getRelationshipTypeCode()))
					{
						// Both a null value and the text "(null)", in any case, bind SQL NULL.
						if (rrb.getValueOne() != null && !rrb.getValueOne().equalsIgnoreCase("(null)"))
						{
							procparams.put(index, new ProcedureParameter(index, rrb.getValueOne(),  "TEXT", jdbcType));
						}
						else
						{
							procparams.put(index, new ProcedureParameter(index, (Object) null,  "TEXT", jdbcType));
						}
					}
					else if("PARAMETER_INTEGER".equals(rrb.getRelationshipTypeCode()))
					{
						// A missing or unparsable value binds NULL instead of failing the call.
						// The numeric, date and timestamp branches below follow the same rule.
						try
						{
							procparams.put(index, new ProcedureParameter(index, Integer.parseInt(rrb.getValueOne()), "INTEGER", jdbcType));
						}
						catch (Exception e)
						{
							procparams.put(index, new ProcedureParameter(index, (Object) null,  "INTEGER", jdbcType));
						}
					}
					else if("PARAMETER_NUMERIC".equals(rrb.getRelationshipTypeCode()))
					{
						try
						{
							procparams.put(index, new ProcedureParameter(index, new BigDecimal(rrb.getValueOne()), "NUMERIC", jdbcType));
						}
						catch (Exception e)
						{
							procparams.put(index, new ProcedureParameter(index, (Object) null,  "NUMERIC", jdbcType));
						}
					}
					else if("PARAMETER_DATE".equals(rrb.getRelationshipTypeCode()))
					{
						try
						{
							procparams.put(index, new ProcedureParameter(index, UtilString.dateValueOf(rrb.getValueOne()), "DATE", jdbcType));
						}
						catch (Exception e)
						{
							procparams.put(index, new ProcedureParameter(index, (Object) null,  "DATE", jdbcType));
						}
					}
					else if("PARAMETER_TIMESTAMP".equals(rrb.getRelationshipTypeCode()))
					{
						try
						{
							procparams.put(index, new ProcedureParameter(index, UtilString.timestampValueOf(rrb.getValueOne()), "TIMESTAMP", jdbcType));
						}
						catch (Exception e)
						{
							procparams.put(index, new ProcedureParameter(index, (Object) null,  "TIMESTAMP", jdbcType));
						}
					}
					else if("PARAMETER_BOOLEAN".equals(rrb.getRelationshipTypeCode()))
					{
						// A numeric value is true when its integer part is non-zero, so "2" is
						// true and "0" is false. Anything else falls back to parseBoolean: "TRUE"
						// is true, while other text or null is false. A boolean parameter is
						// therefore never NULL.
						try
						{
							BigDecimal b = new BigDecimal(rrb.getValueOne());
							procparams.put(index, new ProcedureParameter(index, b.intValue() != 0, "BOOLEAN", jdbcType));
						}
						catch (Exception e)
						{
							procparams.put(index, new ProcedureParameter(index, Boolean.parseBoolean(rrb.getValueOne()), "BOOLEAN", jdbcType));
						}
					}
				} //while iterator
				
				try
				{
					// PostgreSQL and Redshift run the same call SQL as a plain prepared query and
					// read its rows directly. The CallableStatement cs is never executed on this
					// path, so parameters are bound to ps instead.
					if(proc_action.getDbType() == DBType.POSTGRESQL ||
							proc_action.getDbType() == DBType.REDSHIFT)
					{						
						PreparedStatement ps = proc_action.prepareStatement(cpsql);
						
						for (Iterator i = procparams.values().iterator(); i.hasNext();)
						{
							ProcedureParameter pp = (ProcedureParameter)i.next();

							if ("TEXT".equals(pp.typeCode))
							{
								if (pp.value == null)
									ps.setNull(pp.index, pp.type);
								else
									ps.setString(pp.index,     (String)pp.value);
							}
							if ("INTEGER".equals(pp.typeCode))
							{
								if (pp.value == null)
									ps.setNull(pp.index, pp.type);
								else
									ps.setInt(pp.index,     ((Integer)pp.value).intValue());
							}
							if ("NUMERIC".equals(pp.typeCode))
							{
								if (pp.value == null)
									ps.setNull(pp.index, pp.type);
								else
									ps.setBigDecimal(pp.index, (BigDecimal)pp.value);
							}
							if ("DATE".equals(pp.typeCode))
							{
								if (pp.value == null)
									ps.setNull(pp.index, pp.type);
								else
									ps.setDate(pp.index, (Date)pp.value);
							}
							if ("TIMESTAMP".equals(pp.typeCode))
							{
								if (pp.value == null)
									ps.setNull(pp.index, pp.type);
								else
									ps.setTimestamp(pp.index, (Timestamp)pp.value);
							}
							if ("BOOLEAN".equals(pp.typeCode))
							{
								if (pp.value == null)
									ps.setNull(pp.index, pp.type);
								else
									ps.setBoolean(pp.index, (Boolean)pp.value);
							}
						}
						
						rs = ps.executeQuery();
					}
					else //MS SQL Server, Oracle, MySQL, Netezza
					{
						for (Iterator i = procparams.values().iterator(); i.hasNext();)
						{
							ProcedureParameter pp = (ProcedureParameter)i.next();
	
							if ("TEXT".equals(pp.typeCode))
							{
								if (pp.value == null)
									cs.setNull(pp.index, pp.type);
								else
									cs.setString(pp.index,     (String)pp.value);
							}
							if ("INTEGER".equals(pp.typeCode))
							{
								if (pp.value == null)
									cs.setNull(pp.index, pp.type);
								else
									cs.setInt(pp.index,     ((Integer)pp.value).intValue());
							}
							if ("NUMERIC".equals(pp.typeCode))
							{
								if (pp.value == null)
									cs.setNull(pp.index, pp.type);
								else
									cs.setBigDecimal(pp.index, (BigDecimal)pp.value);
							}
							if ("DATE".equals(pp.typeCode))
							{
								if (pp.value == null)
									cs.setNull(pp.index, pp.type);
								else
									cs.setDate(pp.index, (Date)pp.value);
							}
							if ("TIMESTAMP".equals(pp.typeCode))
							{
								if (pp.value == null)
									cs.setNull(pp.index, pp.type);
								else
									cs.setTimestamp(pp.index, (Timestamp)pp.value);
							}
							if ("BOOLEAN".equals(pp.typeCode))
							{
								if (pp.value == null)
									cs.setNull(pp.index, pp.type);
								else
									cs.setBoolean(pp.index, ((Boolean)pp.value).booleanValue());
							}
						}
						
						// SQL Server hands back rows straight from executeQuery. Other databases
						// execute first, then take rows from the cursor out parameter if one was
						// found, and otherwise from getResultSet.
						if(proc_action.getDbType() == DBType.SQL_SERVER)
						{
							rs = cs.executeQuery();
						}
						else
						{
							cs.execute();
						}
						
						if(rs == null && baseIndex >= 0)
						{
							rs = (ResultSet)cs.getObject(baseIndex);
						}
						
						if (rs == null)
							rs = cs.getResultSet();
					}
				}
				catch (Exception e)
				{
					logger.error(e, e);
					String emsg = e.getLocalizedMessage();
					if (emsg == null) emsg = e.toString();
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.storedproc", emsg));
					// Driver warnings are added to the errors on a best-effort basis. A failure
					// while reading them is ignored so that the original error still comes back.
					try
					{
						SQLWarning wrning = null;
						for (wrning = cs.getWarnings(); wrning != null; wrning = wrning.getNextWarning())
						{
							String wmsg = wrning.getLocalizedMessage();
							if (wmsg == null) wmsg = wrning.toString();
							errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.storedproc.warn", wmsg));
						}
						
					}
					catch (Exception f)
					{}
					return errors;
				}
			}
			else
			{
				int index = 1;
	
				// This path binds by parameter name, not position. A RETURN entry registers a REF
				// out parameter only for databases outside the listed set.
				while (it.hasNext())
				{
					ReportViewRltshpBean rrb = (ReportViewRltshpBean) it.next();
	
					if("RETURN".equals(rrb.getRelationshipTypeCode())) 
					{
						if(proc_action.getDbType() != DBType.SQL_SERVER && proc_action.getDbType() != DBType.COMPOSITE
								&& proc_action.getDbType() != DBType.SYBASE_IQ 
								&& proc_action.getDbType() != DBType.MYSQL
								&& proc_action.getDbType() != DBType.SYBASE_ASE
								&& proc_action.getDbType() != DBType.SYBASE_ASA)
						{
							logger.debug("Registering Output Parameter..");
							cs.registerOutParameter(rrb.getParentColumnName(), Types.REF);
						}
						else
						{
							//usually for sql server have to run stored procedure as a SELECT statement.
						}
					}
					else
					{
						logger.debug("Adding Parameter: " + rrb.getParentColumnName() + " Value: " + rrb.getValueOne());
						index++;
						
						if("PARAMETER_TEXT".equals(rrb.getRelationshipTypeCode())) {
	
							// Only the text "(null)" binds NULL explicitly. Any other value,
							// including null, goes through setString.
							if (rrb.getValueOne() != null && rrb.getValueOne().equalsIgnoreCase("(null)"))
								cs.setNull(rrb.getParentColumnName(), Types.VARCHAR);
							else
								cs.setString(rrb.getParentColumnName(), rrb.getValueOne());
						}
						else if("PARAMETER_INTEGER".equals(rrb.getRelationshipTypeCode())) {
	
							try
							{
								Integer intVal = new Integer(rrb.getValueOne());
								cs.setInt(rrb.getParentColumnName(), intVal.intValue());
							}
							catch (Exception e)
							{
								cs.setNull(rrb.getParentColumnName(), Types.INTEGER);
							}
						}
						else if("PARAMETER_NUMERIC".equals(rrb.getRelationshipTypeCode())) {
	
							try
							{
								BigDecimal decVal = new BigDecimal(rrb.getValueOne());
								cs.setBigDecimal(rrb.getParentColumnName(), decVal);
							}
							catch (Exception e)
							{
								cs.setNull(rrb.getParentColumnName(), Types.NUMERIC);
							}
						}
						else if("PARAMETER_DATE".equals(rrb.getRelationshipTypeCode())) {
	
							try
							{
								java.sql.Date d = UtilString.dateValueOf(rrb.getValueOne());
								cs.setDate(rrb.getParentColumnName(), d);
							}
							catch (Exception e)
							{
								cs.setNull(rrb.getParentColumnName(), Types.DATE );
							}
						}
						else if("PARAMETER_TIMESTAMP".equals(rrb.getRelationshipTypeCode())) {
	
							try
							{
								java.sql.Timestamp ts = UtilString.timestampValueOf(rrb.getValueOne());
								cs.setTimestamp(rrb.getParentColumnName(), ts);
							}
							catch (Exception e)
							{
								cs.setNull(rrb.getParentColumnName(), Types.TIMESTAMP);
							}
						}
						else if("PARAMETER_BOOLEAN".equals(rrb.getRelationshipTypeCode())) {
	
							try
							{
								BigDecimal b = new BigDecimal(rrb.getValueOne());
								cs.setBoolean(rrb.getParentColumnName(), b.intValue() != 0);
							}
							catch (Exception e)
							{
								// Non-numeric values fall back to parseBoolean, so text other than
								// "true" in any case binds false.
								cs.setBoolean(rrb.getParentColumnName(), Boolean.parseBoolean(rrb.getValueOne()));
							}
						}
					}
				}

				try
				{
					rs = cs.executeQuery();
					
					if(rs == null)
					{
						rs = cs.getResultSet();
					}
				}
				catch (Exception e)
				{
					logger.error("Error running stored procedure: " + e, e);
					String emsg = e.getLocalizedMessage();
					if (emsg == null) emsg = e.toString();
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.storedproc", emsg));
					try
					{
						SQLWarning wrning = null;
						for (wrning = cs.getWarnings(); wrning != null; wrning = wrning.getNextWarning())
						{
							logger.warn("Warnings: " + wrning);
							String wmsg = wrning.getLocalizedMessage();
							if (wmsg == null) wmsg = wrning.toString();
							errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.storedproc.warn", wmsg));
						}
						
					}
					catch (Exception f)
					{}
					return errors;
				}
			}
			
			if (rs != null)
			{
				int num = rs.getMetaData().getColumnCount();
				// Requires the form's procedure columns to be a TreeMap. The clone is shallow, so
				// column maps already in it are updated in place and stay shared with the previous
				// map.
				TreeMap queryColumnMap = (TreeMap)((TreeMap)form.getProcedureColumns()).clone();
	
				logger.debug("columns: " + num);
				
				for (int i = 1; i <= num; i++)
				{
					// The label is preferred so aliased columns keep their alias, and the name is
					// only used when the label is empty. INDEX is the 1-based result position.
					String cname = rs.getMetaData().getColumnLabel(i);
					if (UtilString.isNullOrEmpty(cname))
					{
						cname = rs.getMetaData().getColumnName(i);
					}
					HashMap col = (HashMap)queryColumnMap.get(cname);
					if (col == null) col = new HashMap();
					col.put("COLUMN_NAME",  cname);
					col.put("COLUMN_TYPE", new Integer(rs.getMetaData().getColumnType(i)));
					col.put("SQL_TYPE", MIReportProcess.getColumnType(rs.getMetaData().getColumnType(i), form.getRvb().getSourceId(), rs.getMetaData().getColumnTypeName(i)));
					col.put("INDEX", new Integer(i));
					queryColumnMap.put(cname, col);
				}
				form.setProcedureColumns(queryColumnMap);
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			// proc_action is always created in this method, so it is always disconnected.
			// actionOld is closed only when it was opened here.
			try
			{
				//dispose connection only if you created it
				if(proc_action != null)
				{
					proc_action.disconnect();
				}
				if(!isJoinedAction && actionOld != null)
				{
					actionOld.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		logger.debug("callStoredProcedure() completed successfully");
		
		return null;
	}
	
	/**
	 * Replaces every relationship row of the view with the form's parameters: delete all, then
	 * insert each one. The commit happens only when this method opened the action itself; a caller
	 * that passes one in owns the commit and the close.
	 */
	public static ActionErrors saveProcedureParameters(final DBAction actionOld, final MIForm form)
	{
		DBAction action = null;
		boolean isJoinedAction = actionOld != null;
		
		logger.debug("Entering saveProcedureParameters()");
		
		try
		{
			//using existing connection or create a new otherwise
			if(!isJoinedAction)
			{
				action = new DBAction();
			}
			else
			{
				action = actionOld;
			}
			
			ReportViewRltshpManager rrm = new ReportViewRltshpManager();
			rrm.deleteReportViewRltshpByParentView(action, form.getRvb().getViewId());

			for (Iterator it = form.getProcedureParameters().values().iterator(); it.hasNext();)
			{
				ReportViewRltshpBean atbl = (ReportViewRltshpBean)it.next();

				rrm.insertReportViewRltshp(action, atbl);
			}	
			
			//update transaction if one didn't exist
			if(!isJoinedAction)
			{
				action.commit();
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				//dispose connection only if you created it
				if(!isJoinedAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		logger.debug("saveProcedureParameters() completed successfully");
		
		return null;
	}
	
	/**
	 * Stores the third-party dataset filters as parameter rows of the view, replacing any existing
	 * rows. Each row gets an empty value, the EQUAL operator and an order number starting at 0 in
	 * iteration order. Commit and close rules match saveProcedureParameters.
	 */
	public static ActionErrors saveThirdPartyFilters(final DBAction actionOld, final MIForm form)
	{
		DBAction action = null;
		boolean isJoinedAction = actionOld != null;
		
		logger.debug("Entering saveThirdPartyFilters()");
		
		try
		{
			//using existing connection or create a new otherwise
			if(!isJoinedAction)
			{
				action = new DBAction();
			}
			else
			{
				action = actionOld;
			}
			
			//for third-party dataset filters have to convert them to ReportViewRltshp objects
			ReportViewRltshpManager rrm = new ReportViewRltshpManager();
			rrm.deleteReportViewRltshpByParentView(action, form.getRvb().getViewId());

			String column = null;
			Integer columnType = null;
			String columnTypeName = null;
			String operator = "";
			String value = "";
			
			int currOrderNumber = 0;
			
			for (Iterator it = form.getThirdPartyDatasetFilters().values().iterator(); it.hasNext();)
			{
				FilterData atbl = (FilterData)it.next();

				column = atbl.getFilterName();
				columnType = atbl.getFilterMetaData().getFilterType().getJDBCType();
				columnTypeName = atbl.getFilterMetaData().getFilterType().getTypeName();
				operator = "";
				value = "";
					
				String pfx = null;
				
				ReportViewRltshpBean rrb = new ReportViewRltshpBean();
				rrb.setReportViewRltshpId(form.getRvb().getViewId());
				rrb.setParentViewId(form.getRvb().getViewId());
				rrb.setColumnOperator("EQUAL");
				rrb.setParentColumnName(column);
				rrb.setValueOne(value);
				rrb.setOrderNumber(currOrderNumber++);
				
				
				try
				{
					String tcode = MIReportProcess.getColumnType(columnType.intValue(), form.getRvb().getSourceId(), columnTypeName);
					
					// Checks run in this order and the first match wins, so reordering them
					// changes which code a type gets.
					if(MIReportProcess.isInteger(tcode))
					{
						rrb.setRelationshipTypeCode("PARAMETER_INTEGER");
					}
					else if(MIReportProcess.isNumeric(tcode))
					{
						rrb.setRelationshipTypeCode("PARAMETER_NUMERIC");
					}
					else if(MIReportProcess.isTimestamp(tcode))
					{
						rrb.setRelationshipTypeCode("PARAMETER_TIMESTAMP");
					}
					else if(MIReportProcess.isDate(tcode))
					{
						rrb.setRelationshipTypeCode("PARAMETER_DATE");
					}
					else if("BOOLEAN".equals(tcode) || "BIT".equals(tcode) )
					{
						rrb.setRelationshipTypeCode("PARAMETER_BOOLEAN");
					}
					else
					{
						rrb.setRelationshipTypeCode("PARAMETER_TEXT");
					}
					
					logger.debug("Column Type: " + columnType.intValue());
				}
				catch (Exception e)
				{
					logger.debug("Defaulting...");
					
					rrb.setRelationshipTypeCode("PARAMETER_TEXT");
				}
				
				rrm.insertReportViewRltshp(action, rrb);
			}
			
			//update transaction if one didn't exist
			if(!isJoinedAction)
			{
				action.commit();
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				//dispose connection only if you created it
				if(!isJoinedAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		logger.debug("saveThirdPartyFilters() completed successfully");
		
		return null;
	}
}
