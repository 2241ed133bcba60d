/*
 * Wraps one XMLA OLAP connection for running MDX and reading cube metadata through olap4j. A
 * constructor either borrows the connection from DBConnectionManager by source id or opens its own
 * from a ReportViewSourceBean, and records which kind it got. disconnect later uses that record to
 * return the connection to the pool or to close it. executeQuery keeps its statement in a shared
 * field that closeCellSet, closeStatement and disconnect close again. finalize only logs a warning
 * and disconnects when an instance was never disconnected.
 */
package com.brinorix.mi.olap;

import com.brinorix.interfaces.ConnectionAction;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.pool.DBConnection;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.XMLAConnection;
import com.brinorix.pool.XMLAInfo;
import com.brinorix.pool.XMLAUtil;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.olap4j.CellSet;
import org.olap4j.OlapDatabaseMetaData;
import org.olap4j.OlapStatement;
import org.olap4j.metadata.Cube;

public class XMLAAction implements ConnectionAction
{
    private final static String cvsRevision = "$Id: XMLAAction.java,v 1.14 2014/11/14 04:27:03 devuser Exp $";

    /**
     * Records how the connection was obtained, since a pooled connection is handed back with its
     * source id while a standalone one is closed directly.
     */
    private static enum ConnectionType
    {
        POOLED,
        STANDALONE
    }

    private final static Logger log = Logger.getLogger(XMLAAction.class.getName());

    /**
     * Null before a constructor succeeds and after disconnect; disconnect and finalize test it to
     * know whether cleanup is still due.
     */
    private XMLAConnection connection = null;
    /**
     * Set only on the pooled path, where freeConnection needs it; a standalone instance leaves it
     * null.
     */
    private Integer sourceId = null;
    private XMLAInfo xmlaInfo = null;
    private ConnectionType connectionType = null;
    private OlapStatement statement = null;

    public XMLAAction(Integer sourceId) throws ActionErrorsException
    {
        this(null, sourceId, null, null);
    }

    public XMLAAction(DBAction action, Integer sourceId) throws ActionErrorsException
    {
        this(action, sourceId, null, null);
    }

    /**
     * Borrows a pooled connection and accepts it only if it is an XMLAConnection; dbSource and
     * context may be null and go to the manager unchanged. Any failure other than an
     * ActionErrorsException is logged and rethrown as an ActionErrorsException carrying the global
     * error.database.connect message.
     */
    public XMLAAction(DBAction action, Integer sourceId, String dbSource, ConnectionContext context) throws ActionErrorsException
    {
        log.debug("Establishing database connection for sourceId " + sourceId);
        try {
            DBConnectionManager mgr = DBConnectionManager.getInstance();
            DBConnection con = mgr.getConnection(action, sourceId, dbSource, false, context);
            // A connection of another kind goes back to the pool before the throw, so a rejected
            // source does not keep a pooled connection.
            if (con instanceof XMLAConnection)
            {
                connection = (XMLAConnection) con;
                this.sourceId = sourceId;

                try
                {
                    xmlaInfo = mgr.getXMLAInfo(sourceId);
                }
                catch (Exception e)
                {
                    // The field is cleared and the connection freed before rethrowing, so
                    // finalize, which can still run on this half-built object, cannot free it a
                    // second time.
                    connection = null;
                    try
                    {
                        mgr.freeConnection(sourceId, con);
                    }
                    catch (Exception e2)
                    {
                        log.error("Error occured when freeing connection: " + e2, e2);
                    }
                    throw e;
                }

                connectionType = ConnectionType.POOLED;
            }
            else
            {
                mgr.freeConnection(sourceId, con);
                throw new Exception("Source " + sourceId + " is not an XMLA source");
            }
        } catch (ActionErrorsException aee) {
            // Passed through unchanged so the manager's own messages reach the caller instead of
            // the generic connect error.
            throw aee;
        } catch (Exception e) {
            log.error("Error occurred when connecting to the database: " + e, e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.connect"));
            throw new ActionErrorsException("XMLAAction constructor exception", e, ae);
        }
    }

    public XMLAAction(DBAction action, Integer sourceId, String dbSource) throws ActionErrorsException
    {
        this(action, sourceId, dbSource, null);
    }

    /**
     * Opens a connection owned by this instance alone, from the bean's URL, user, decrypted
     * password, driver and database path, then reads its XMLA info from that connection. If
     * opening or reading fails, the connection is closed and cleared, and the error gets the same
     * error.database.connect wrapping as in the pooled constructor.
     */
    public XMLAAction(ReportViewSourceBean source) throws ActionErrorsException
    {
        log.debug("Establishing standalone XMLA connection");
        try
        {
            connection = new XMLAConnection(source.getDatabaseURL(), source.getUserName(), DBConnectionManager.decryptPassword(source.getPassword()),        source.getConnectionDriver(), source.getDatabasePath());
            try
            {
                connection.authenticateAndOpenConnection(null);
                xmlaInfo = XMLAUtil.getXMLAInfo(connection);
            }
            catch (Exception e)
            {
                try
                {
                    connection.closeConnection();
                }
                catch (Exception e2)
                {
                    log.error("Error occurred closing connection: " + e2, e2);
                }
                connection = null;
                throw e;
            }
            connectionType = ConnectionType.STANDALONE;
        }
        catch (ActionErrorsException aee)
        {
            throw aee;
        }
        catch (Exception e)
        {
            log.error("Error occurred when connecting to the database: " + e, e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.connect"));
            throw new ActionErrorsException("XMLAAction constructor exception", e, ae);
        }
    }

    /**
     * Closes the statement first and only logs an error there, so the connection is still
     * released; then it frees or closes the connection according to connectionType. Clearing the
     * field at the end makes a second call, or a later finalize, leave the connection alone.
     */
    @Override
    public synchronized void disconnect() throws OlapException
    {
        try
        {
            closeStatement();
        }
        catch (Exception e)
        {
            log.error("Error occurred closing statement: " + e, e);
            e.printStackTrace();
        }

        if (connectionType == ConnectionType.POOLED)
        {
            try
            {
                if (connection != null)
                {
                    DBConnectionManager mgr = DBConnectionManager.getInstance();
                    mgr.freeConnection(sourceId, connection);
                }
            }
            catch (Exception e)
            {
                log.error("Error occured when freeing connection: " + e, e);
                e.printStackTrace();
            }
        }
        else if (connectionType == ConnectionType.STANDALONE)
        {
            try
            {
                if (connection != null)
                {
                    connection.closeConnection();
                }
            }
            catch (Exception e)
            {
                log.error("Error occurred closing connection: " + e, e);
                e.printStackTrace();
            }
        }

        connection = null;
    }

    public OlapDatabaseMetaData getMetaData() throws OlapException
    {
        try {
            return connection.getOlapConnection().getMetaData();
        } catch (Exception e) {
            throw new OlapException("Error getting Olap MetaData", e);
        }
    }

    /**
     * Looks up the cube by name in the schema from getOlapSchema; any failure along the way is
     * wrapped in OlapException.
     */
    public Cube getCube(String cubeName) throws OlapException
    {
        try
        {
            Cube cube = connection.getOlapConnection().getOlapSchema().getCubes().get(cubeName);
            return cube;
        } catch (Exception e) {
            throw new OlapException(e);
        }
    }


    /**
     * Lists cube names in the catalog from xmlaInfo, taken from column 3 of the olap4j cube
     * metadata. Rows are filtered as the inline comment says unless the CHILDCUBES org parameter
     * for Const.UNO is exactly "TRUE". If reading that parameter throws, the filter stays on.
     */
    public ArrayList<String> getCubeNames() throws OlapException
    {
        try {
            boolean bChildren = false;
            try {
                OrgCache cache = OrgCache.getInstance();
                String childCubes = cache.getOrgParm(Const.UNO, "CHILDCUBES");
                if ("TRUE".equals(childCubes)) {
                    bChildren = true;
                }
            } catch (Exception e) {
            }
            // The null schema and cube-name patterns leave those unrestricted, so every cube of
            // the catalog comes back.
            ResultSet rs = connection.getOlapConnection().getMetaData().getCubes(xmlaInfo.getCatalog(), null, null);
            try {
            ArrayList<String> cubeNames = new ArrayList<String>();
            while (rs.next()) {
                if (!bChildren) {
                    // cubes with a value in column 17 are skipped unless child cubes are enabled
                    String v1 = rs.getString(17);
                    if ((v1 != null) && (v1.trim().length() > 0)) {
                        continue;
                    }
                }
                cubeNames.add(rs.getString(3));
            }
            return cubeNames;
            } finally {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn("Error occured closing ResultSet: " + e, e);
                }
            }
        } catch (Exception e) {
            throw new OlapException(e);
        }
    }

    public XMLAInfo getXMLAInfo()
    {
        return xmlaInfo;
    }

    /**
     * Closes the given CellSet and then the statement field, logging each failure as a warning so
     * the second close still runs when the first fails.
     */
    public synchronized void closeCellSet(CellSet cs)
    {
        try
        {
            if (cs != null)
            {
                cs.close();
                cs = null;
            }
        }
        catch (Exception e)
        {
            log.warn("Error occured closing CellSet: " + e, e);
        }
        try {
            closeStatement();
        }
        catch (Exception e)
        {
            log.warn("Error occured closing statement: " + e, e);
        }
    }

    /**
     * Creates an OLAP Statement object from the connection object.
     * The Statement object is used to execute MDX queries, and to
     * obtain CellSet objects in response.
     *
     * @throws Exception
     */
    private synchronized void createStatement2() throws Exception {
        try {
            // Overwrites the statement field with a fresh statement; a failure is logged and
            // rewrapped, and executeQuery wraps it again as OlapException.
            statement = connection.getOlapConnection().createStatement();
        } catch (Exception e) {
            log.error("Error occured creating OLAP Statement: " + e, e);
            throw new Exception("XMLAAction.createStatement() exception", e);
        }
    }

    /**
     * Executes an MDX query and returns a CellSet object.
     *
     * The returned CellSet should be closed using closeCellSet()
     * when no longer needed.
     *
     * @param mdxQuery
     * @return CellSet Object
     * @throws OlapException
     */
    public synchronized CellSet executeQuery(String mdxQuery) throws OlapException
    {
        CellSet cs = null;
        try
        {
            // Each query gets a new statement in the shared field, where closeCellSet or
            // disconnect later close it.
            createStatement2();
            cs = statement.executeOlapQuery(mdxQuery);
        }
        catch (Exception e)
        {
            log.error("Error executing query: " + e, e);
            e.printStackTrace();
            if (cs != null)
            {
                try
                {
                    cs.close();
                    cs = null;
                }
                catch (Exception e2)
                {
                    log.warn("Error closing CellSet after MDX failure: " + e2, e2);
                }
            }
            // On failure the statement is closed so no used statement stays in the field, and the
            // MDX text is logged only at debug level.
            try
            {
                closeStatement();
            }
            catch (Exception e2)
            {
                log.warn("Error closing statement after MDX failure: " + e2, e2);
            }

            if (log.isDebugEnabled())
            {
                log.debug("MDX: \n" + mdxQuery + "\n");
            }

            throw new OlapException("Error executing query", e);
        }
        return cs;
    }

    /**
     * Validates an MDX query by preparing it on the connection.
     *
     * @param mdxQuery
     * @throws OlapException
     */
    public synchronized void validateStatement(String mdxQuery) throws OlapException, MDXStatementException
    {
        try
        {
            // The statement is prepared but never executed, then closed at once; only a failure to
            // prepare is reported, while a failure to close is just logged.
            org.olap4j.PreparedOlapStatement ps = connection.getOlapConnection().prepareOlapStatement(mdxQuery);
            try
            {
                ps.close();
            }
            catch (java.sql.SQLException e)
            {
                log.warn("Error occured closing prepared statement: " + e, e);
            }
        }
        catch (org.olap4j.OlapException oe)
        {
            log.error("Error executing prepared statement: " + oe, oe);
            throw new OlapException("Error executing query", oe);
        }
    }


    /**
     * Closes the statement object, which will in turn
     * close any CellSet objects obtained from this Statement.
     */
    private synchronized void closeStatement() throws OlapException
    {
        // The field is cleared even when close fails, and the error is thrown only afterwards, so
        // a later call or disconnect does not try the same statement again.
        Exception ex = null;
        if (statement != null)
        {
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                ex = e;
            }
            statement = null;
        }
        if (ex != null)
        {
            throw new OlapException("Error closing statement: " + ex, ex);
        }
    }

    /**
     * Runs only when the connection is still set, logging its id before disconnect frees or closes
     * it by type.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (connection != null)
        {
            log.warn("XMLAAction was not disconnected! Calling disconnect() from finalize(). Connection id = " + connection.getId());
            disconnect();
        }
    }
}
