package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4RequestRegistry;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess
{
    private static final Logger logger = Logger.getLogger(MIViewProcess.class);

    /**
     * Used to preview a report view.  Stores up to the specified number of records in the form's search results.
     *
     * @param  form = form bean
     * @param  rvb = the view to preview
     * @param  rowLimit = rows to return.
     */
    public static ActionErrors previewView(MIForm form, ReportViewBean rvb, int rowLimit)
    {
        ResultSet rs = null;
        DBAction db = null;
        DBAction vdb = null;
        logger.debug("Entering previewView()");

        try
        {
            db = new DBAction();

            Integer previewSourceId = rvb.getSourceId();
            if (form.getCacheView() != null)
            {
            	previewSourceId = form.getCacheView().getSourceId();	// use cache view for source info.
                rvb = form.getCacheView();
            }
            if ("REPORT".equals(rvb.getViewTypeCode()))
			{
			    vdb = ReportFromReportProcess.createReportBasedDBAction(rvb, rvb.getParentViewId(), form.getIpPerson(),
			    		"PERSON", form.getIpPrimaryOrg(), form.getIpOrg(), null, ReportRunner.RunMode.Layer, null);
			}
			else
			{
				vdb = new DBAction(db, previewSourceId, "Preview View", false);
			}
            String qtd = vdb.getDBInfo().getIdentifierQuoteString();
            String qto;
            String qtc;

            if (qtd.length() == 2)
            {
                qto = qtd.substring(0, 1);
                qtc = qtd.substring(1, 2);
            }
            else
            {
                qto = qtd;
                qtc = qtd;
            }

            ArrayList<ReportFieldTemplateBean> alCols = new ArrayList<>();
            ArrayList<String> availCols;

            ArrayList<Object> results = null;
            if (rvb.getViewTypeCode().equals("PROCEDURE"))
            {
                String sql = MIReportGeneratorProcess.buildProcedureCallSql(null, rvb.getViewId(),
                                            db, vdb, alCols, form);
                logger.debug("Select SQL: " + sql);
                CallableStatement cs = vdb.prepareCall(sql);
                Object[] params = form.getProcedureParameters().values().toArray();
                UtilArray.sortArray(params, new UtilComparator("OrderNumber"));
                int paramIndex = 1;
                if ((vdb.getDbType() == DBType.ORACLE) || (vdb.getDbType() == DBType.NETEZZA) || (vdb.getDbType() == DBType.REDSHIFT) || (vdb.getDbType() == DBType.POSTGRESQL))
                {
                    ArrayList<Map<String, Object>> alPC = getProcedureColumns(db, vdb, rvb);
                    Map<String, Map<String, Object>> mProcedureColumns = new HashMap<>();
                    for (Map<String, Object> map : alPC)
                    {
                        mProcedureColumns.put((String) map.get("COLUMN_NAME"), map);
                    }
                    String value = null;
                    int type = 0;
                    // index of the parameter that returns the result cursor, if any
                    int index = -1;

                    for (int i = 0; i < params.length; i++)
                    {
                        ReportViewRltshpBean parameter = (ReportViewRltshpBean) params[i];
                        Map<String, Object> map = mProcedureColumns.get(parameter.getParentColumnName());
                        type = (Integer) map.get("DATA_TYPE");
                        int myIndex = (Integer) map.get("INDEX");
                        logger.debug("index=" + myIndex + ", type=" + type + ", name=" + map.get("COLUMN_NAME") + ": "  + parameter.getRelationshipTypeCode());

                        if ("RETURN".equals(parameter.getRelationshipTypeCode()))
                        {
	                    	if (vdb.getDbType() == DBType.ORACLE)
                            {
                                if ((type == Types.OTHER) && "REF CURSOR".equals(map.get("TYPE_NAME")))
        						{	// Oracle REF CURSOR out parameter
                                    type = -10;
        							index = myIndex;
    							}
                                logger.debug("calling registerOutParameter(" + myIndex + ", " + type + ")");
                                cs.registerOutParameter(myIndex, type);
                            }
	                    	else if (	(vdb.getDbType() == DBType.POSTGRESQL	|| vdb.getDbType() == DBType.REDSHIFT)
	                    			 && ((Integer) map.get("COLUMN_TYPE")).intValue() == DatabaseMetaData.procedureColumnReturn
	                    			 && type == Types.OTHER)
	                    	{
	                    		index = myIndex;	// fetch return object later with getObject(index)
	                    	}
                        }
                        else if ("PARAMETER_TEXT".equals(parameter.getRelationshipTypeCode()))
                        {
                            value = parameter.getValueOne();
                            if (value == null || value.equalsIgnoreCase("(null)"))
                            {
                            	cs.setNull(myIndex, type);
                            }
                            else
                            {
                            	cs.setString(myIndex, value);
                            }
                        }
                        else if ("PARAMETER_INTEGER".equals(parameter.getRelationshipTypeCode()))
                        {
                            try
                            {
                            	cs.setInt(myIndex, Integer.parseInt(parameter.getValueOne()));
                            }
                            catch (Exception e)
                            {	// might be (null)
                            	cs.setNull(myIndex, type);
                            }
                        }
                        else if ("PARAMETER_NUMERIC".equals(parameter.getRelationshipTypeCode()))
                        {
                            try
                            {
                            	cs.setBigDecimal(myIndex, new BigDecimal(parameter.getValueOne()));
                            }
                            catch (Exception e)
                            {	// might be (null)
                            	cs.setNull(myIndex, type);
                            }
                        }
                        else if ("PARAMETER_DATE".equals(parameter.getRelationshipTypeCode()))
                        {
                            try
                            {
                                java.sql.Date date = UtilString.dateValueOf(parameter.getValueOne());
                                cs.setDate(myIndex, date);
                            }
                            catch (Exception e)
                            {	// might be (null)
                            	cs.setNull(myIndex, Types.DATE);
                            }
                        }
                        else if ("PARAMETER_TIMESTAMP".equals(parameter.getRelationshipTypeCode()))
                        {
                            try
                            {
                                Timestamp timestamp = UtilString.timestampValueOf(parameter.getValueOne());
                                cs.setTimestamp(myIndex, timestamp);
                            }
                            catch (Exception e)
                            {	// might be (null)
                            	cs.setNull(myIndex, Types.TIMESTAMP);
                            }
                        }
                        else if ("PARAMETER_BOOLEAN".equals(parameter.getRelationshipTypeCode()))
                        {
                        	try
                            {
                        		cs.setBoolean(myIndex, new BigDecimal(parameter.getValueOne()).intValue() != 0);	// 0 = false, otherwise true
                            }
                        	catch (Exception e)
                        	{
                        		cs.setBoolean(myIndex, Boolean.parseBoolean(parameter.getValueOne()));	// true only for "true", ignoring case
                        	}
                        }
                    }
                    cs.execute();
                    if (index >= 0)
                    {
                    	rs = (ResultSet) cs.getObject(index);
                    }
                    if (rs == null)
                    {
                    	rs = cs.getResultSet();
                    }
                }
                else
                {
                    for (int i = 0; i < params.length; i++)
                    {
                        ReportViewRltshpBean parameter = (ReportViewRltshpBean) params[i];

                        if (!parameter.getRelationshipTypeCode().equals("RETURN"))
                        {
                            logger.debug("Adding Parameter: " + parameter.getParentColumnName() + " Value: "
                                    + parameter.getValueOne());
                            cs.setString(paramIndex++, parameter.getValueOne());
                        }
                    }
                    if (vdb.getDBInfo().supportsMaxRowLimit())
                    {
                    	cs.setMaxRows(rowLimit+1);
                    }
                    rs = cs.executeQuery();
                    if (rs == null)
                    	rs = cs.getResultSet();
                }

                new HashMap<>();
                ArrayList<Object> alResults = new ArrayList<>();
                ReportFieldTemplateBean rftb = null;
                int colCount = rs.getMetaData().getColumnCount();
                ArrayList<Integer> alSel = new ArrayList<>();
                availCols = new ArrayList<>();
                Object[] oa = ViewCache.getInstance().
                    getReportFieldTemplates(db, rvb.getViewId(),
                                            null, true).values().toArray();
                for (int i = 0; i < oa.length; i++)
                {
                    rftb = (ReportFieldTemplateBean) oa[i];

                    for (int k = 1; k <= colCount; k++)
                    {
                        if (rftb.getColumnName().toUpperCase().equals(rs.getMetaData().getColumnName(k).toUpperCase()))
                        {
                            availCols.add(rftb.getShortDescription());
                            alSel.add(k);
                            break;
                        }
                    }
                }
                alResults.add(availCols);
                logger.debug("Columns Returned: " + alSel.size());
                JDBCMetaData jdbcMd = vdb.getDbType().getMetaData();
                while (rs.next() && alResults.size() <= rowLimit)
                {
                    ArrayList<Object> alRow = new ArrayList<>();
                    for (int i = 0; i < alSel.size(); i++)
                    {
                        if (rs.getMetaData().getColumnType(alSel.get(i).intValue()) == Types.CLOB)
                        {
                            alRow.add(ResultSetUtil.readChars((Clob)rs.getObject(alSel.get(i).intValue())));
                        }
                        else if (rs.getMetaData().getColumnType(alSel.get(i).intValue()) == Types.BLOB)
                        {
                            alRow.add(ResultSetUtil.readBytes((Blob)rs.getObject(alSel.get(i).intValue())));
                        }
                        else
                        {
                            alRow.add(jdbcMd.getObjectFromResultSet(rs, alSel.get(i).intValue()));
                        }
                    }
                    alResults.add(alRow);
                }
                results = alResults;
            }
            else
            {
            	String sql = MIReportGeneratorProcess.buildSelectSql(form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(),
                                            rvb.getViewId(),
                                            db, vdb, true, alCols,
                                            false, rowLimit);

                logger.debug("Select SQL: " + sql);
                logger.debug("Source Database is: " + vdb.getDBInfo().getDisplayName());

                vdb.setStmtString(sql);
                rs = vdb.doSelect(rowLimit);
                results = new ArrayList<>();
                availCols = new ArrayList<>();
                for (int i = 0; i < alCols.size(); i++)
                {
                    availCols.add(alCols.get(i).getShortDescription());
                }
                results.add(availCols);
                int colCount = rs.getMetaData().getColumnCount();
                while (rs.next() && results.size() <= rowLimit)
                {
                    ArrayList<Object> alRow = new ArrayList<>();

                    for (int i = 1; i <= colCount; i++)
                    {
                        if (rs.getMetaData().getColumnType(i) == Types.CLOB)
                        {
                            alRow.add(ResultSetUtil.readChars((Clob) rs.getObject(i)));
                        }
                        else if (rs.getMetaData().getColumnType(i) == Types.BLOB)
                        {
                            alRow.add(ResultSetUtil.readBytes((Blob)rs.getObject(i)));
                        }
                        else
                        {
                        	alRow.add(vdb.getDbType().getMetaData().getObjectFromResultSet(rs, i));
                        }
                    }
                    results.add(alRow);
                }
            }
            form.setSearchResults(results);

            vdb.closeResultSet(rs);
            rs = null;
        }
        catch (Exception e)
        {
            logger.debug("Got Error: " + e);
            e.printStackTrace();
            if (e.getCause() != null)
                form.getResultMap().put("ERROR", e.getCause().getMessage());
            else
                form.getResultMap().put("ERROR", e.getMessage());
            return null;
        }
        finally
        {
            try
            {
                if (rs != null && vdb != null)
                {
                    vdb.closeResultSet(rs);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (vdb != null)
                {
                    vdb.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (db != null)
                {
                    db.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("previewView() completed successfully");
        return null;
    }

    /**
     * Used to preview a DB Table.  If ViewElementWrapperBean is a virtual table, it will preview that instead.  If it
     * is a composite view, it will preview the original view.  Stores up to the specified number of records in the
     * form's search results.
     *
     * @param  form form bean
     * @param  toSourceID The source id associated to the table.
     * @param  vweb The {@link ViewElementWrapperBean}, which contains information about the table, view/composite column etc
     * @param  rowLimit = rows to return.
     * @param  partialWhere a partial where without 'WHERE' in it.
     * @param  detailedErrors if true, the error message includes the database error text.
     */
    public static ActionErrors previewDbTable(MIForm form,
                                              Integer toSourceID,
                                              ViewElementWrapperBean vweb,
                                              int rowLimit,
                                              String partialWhere,
                                              boolean detailedErrors)
    {
        ResultSet rs = null;
        DBAction prevDB = null;
        DBAction db = null;
        logger.debug("Entering previewDbTable()");
        try
        {
            try
            {
                db = new DBAction();

                if (form.getRvb().getViewTypeCode().equals("COMPOSITE"))
                {
                    ReportViewBean rvb = ViewCache.getInstance()
                                                  .getReportView(db, vweb.getReportView()
                                                                         .getOriginalViewId());
                    if (rvb != null && "REPORT".equals(rvb.getViewTypeCode()))
                    {
                    	SessionBean sb = i4RequestRegistry.getInstance().getCurrentSessionBean();
                        prevDB = ReportFromReportProcess.createReportBasedDBAction(rvb, rvb.getParentViewId(), sb.getPrsnBean().getIpPerson(),
                        		"PERSON", sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), "", ReportRunner.RunMode.Layer, sb.getUserLocalTimeZoneCode());
                    }
                }
                if (prevDB == null)
                {
                	prevDB = new DBAction(db, toSourceID, "Preview DB Table", false);
                }
                String qtd = prevDB.getDBInfo().getIdentifierQuoteString();
                String qto;
                String qtc;

                if (qtd.length() == 2)
                {
                    qto = qtd.substring(0, 1);
                    qtc = qtd.substring(1, 2);
                }
                else
                {
                    qto = qtd;
                    qtc = qtd;
                }

                StringBuffer sql = new StringBuffer();
                // column titles of a composite view; null means use the result set's column names
                ArrayList<Object> availCols = null;

                if (vweb.getReportView().getViewTypeCode().equals("VIRTUAL"))
                {
                    sql.append("SELECT * FROM ");
                    sql.append("(");
                    sql.append(loadViewSQL(null, vweb.getReportView()));
                    sql.append(")");
                    sql.append(" VirtualTable");

                    if (partialWhere != null && partialWhere.trim().length() > 0)
                    {
                        sql.append(" WHERE ");
                        sql.append(partialWhere);
                    }
                }
                else
                {
                    if (form.getRvb().getViewTypeCode().equals("COMPOSITE"))
                    {
                        ReportViewManager rvm = new ReportViewManager();
                        ReportViewBean rvb = null;
                        boolean localDB = false;
                        DBAction mdb = null;
                        try
                        {
                            rvb = rvm.selectReportView(db, vweb.getReportView()
                                                               .getOriginalViewId());
                            if (rvb == null)
                            {
                                rvb = vweb.getReportView();
                            }

                            if (rvb.getSourceId().equals(prevDB.getSourceId()))
                            {
                                mdb = prevDB;
                            }
                            else
                            {
                                mdb = new DBAction(db, rvb.getSourceId());
                                localDB = true;
                            }
                            ArrayList<ReportFieldTemplateBean> alCols = new ArrayList<>();
                            sql.append(MIReportGeneratorProcess.buildSelectSql(form.getIpPrimaryOrg(), form.getClientReferenceId(),
                            			form.getIpPerson(), rvb.getViewId(),
                                        db, mdb, true, alCols, true, -1));

                            ReportFieldTemplateBean rftb = null;
                            availCols = new ArrayList<>();
                            for (int i = 0; i < alCols.size(); i++)
                            {
                                availCols.add(alCols.get(i).getColumnName());
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error("Error: " + e);
                            e.printStackTrace();
                            ActionErrors ae = new ActionErrors();
                            ae.add(ActionErrors.GLOBAL_MESSAGE,
                                   new ActionError("error.process.load"));
                            return ae;
                        }
                        finally
                        {
                            try
                            {
                                if (localDB && mdb != null)
                                {
                                    mdb.disconnect();
                                }
                            }
                            catch (Exception e)
                            {
                                logger.error(e);
                            }
                        }
                    }
                    else
                    {
                        ReportViewBean.ViewDefinition vd = vweb.getReportView()
                                                               .parseViewName();
                        Map<String, Object> hm = (Map<String, Object>) form.getAvailableTables()
                                                     .get(vd.ViewName.toUpperCase()
                                                                    .trim());
                        Map<String, Object> hmCol = null;
                        if ((hmCol = (Map<String, Object>) hm.get("COLUMN_INFO")) == null)
                        {
                            loadColumns(form, form.getRvb()
                                               .getSourceId(), vd.ViewName);
                            hm = (Map<String, Object>) form.getAvailableTables()
                                     .get(vd.ViewName.toUpperCase());
                            hmCol = (Map<String, Object>) hm.get("COLUMN_INFO");
                        }

                        ArrayList<String> alCols = getColumnsInOrder(form, hm);
                        Iterator<String> it = alCols.iterator();
                        String colName = null;
                        boolean first = true;

                        sql.append("SELECT ");

                        for (; it.hasNext();)
                        {
                            colName = it.next();

                            if (!first)
                            {
                                sql.append(", ");
                            }
                            else
                            {
                                first = false;
                            }

                            sql.append(qto);
                            sql.append(colName);
                            sql.append(qtc);
                        }

                        sql.append(" FROM ");
                        if (vd.CatalogName != null)
                        {
                        	if (prevDB.getDBInfo().requiresCatalogPrefixForSelect())
                        	{
    	                        sql.append(qto);
    	                        sql.append(vd.CatalogName);
    	                        sql.append(qtc);
    	                        sql.append(".");
                        	}
                        }
                        if (vd.SchemaName != null)
                        {
                            sql.append(qto);
                            sql.append(vd.SchemaName);
                            sql.append(qtc);
                            sql.append(".");
                        }
                        sql.append(qto);
                        sql.append(vd.ViewName);
                        sql.append(qtc);

                        if (partialWhere != null &&
                            partialWhere.trim().length() > 0)
                        {
                            sql.append(" WHERE ");
                            sql.append(partialWhere);
                        }
                        if (prevDB.getDBInfo().supportsLimit() && rowLimit > 0)
                        {
                        	sql.append(" LIMIT " + rowLimit);
                        }
                    }
                }

                logger.debug("Previewing Data with: " + sql.toString());

                prevDB.setStmtString(sql.toString());

                rs = prevDB.doSelect(rowLimit);

                ArrayList<Object> results;
                int colCount;
                int[] colTypes;

                results = new ArrayList<>();
                ResultSetMetaData rsmd = rs.getMetaData();
                colCount = rsmd.getColumnCount();
                colTypes = MIViewProcess.getColumnTypes(rsmd, colCount);
                int i = 1;
                if (availCols == null)
                {
                    availCols = new ArrayList<>();
                    for (; i <= colCount; i++)
                        availCols.add(rsmd.getColumnName(i));
                }
                results.add(availCols);
                JDBCMetaData jdbcMd = prevDB.getDbType().getMetaData();
                while (rs.next() && results.size() <= rowLimit)
                {
                    ArrayList<Object> alRow = new ArrayList<>();

                    for (i = 1; i <= colCount; i++)
                    {
                        if (colTypes[i - 1] == Types.CLOB)
                        {
                            alRow.add(ResultSetUtil.readChars((Clob) rs.getObject(i)));
                        }
                        else if (colTypes[i - 1] == Types.BLOB)
                        {
                            alRow.add(ResultSetUtil.readBytes((Blob)rs.getObject(i)));
                        }
                        else
                        {
                            alRow.add(jdbcMd.getObjectFromResultSet(rs, i));
                        }
                    }
                    results.add(alRow);
                }
                form.setSearchResults(results);

                prevDB.closeResultSet(rs);
            }
            catch (Throwable e)
            {
                logger.debug("Got Error: " + e);
                e.printStackTrace();
                ActionErrors ae = new ActionErrors();
                if (vweb.getReportView().getViewTypeCode().equals("VIRTUAL"))
                {
                    form.getResultMap().put("ERROR",
                                            String.valueOf(e.getCause().getMessage()));

                    if (!detailedErrors)
                    {
                        ae.add(ActionErrors.GLOBAL_MESSAGE, new
                            ActionError("mi.text.sqlinvalid"));
                    }
                    else
                    {
                        ae.add(ActionErrors.GLOBAL_MESSAGE,
                               new ActionError("error.reports.SQL.validate",
                                               UtilString.textToHtml((String) form.
                                   getResultMap().get("ERROR"))));
                    }
                }
                else
                {
                    ae.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.load"));
                }
                return ae;
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE,
                   new ActionError("error.process.load"));
            return ae;
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    prevDB.closeResultSet(rs);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (prevDB != null)
                {
                    prevDB.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (db != null)
                {
                    db.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("previewDbTable() completed successfully");
        return null;
    }

    /**
     * Gets each column's type from the result set metadata.
     * @param rsmd the result set metadata
     * @param colCount the number of columns
     * @return the java.sql.Types value of each column, in column order
     * @throws SQLException
     */
    public static int[] getColumnTypes(ResultSetMetaData rsmd, int colCount) throws SQLException
    {
        int[] a = new int[colCount];

        for (int i = 0; i < colCount; i++)
        {
            a[i] = rsmd.getColumnType(i + 1);
        }

        return a;
    }
}
