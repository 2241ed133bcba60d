/*
 * Reads and writes rows of the ReportViewSource table. Each row becomes a ReportViewSourceBean,
 * and each bean becomes INSERT or UPDATE text. Every method appends literal SQL fragments and
 * UtilString.toSQL renderings of its arguments to a StringBuffer. It hands the finished text to
 * the caller's DBAction with setStmtString and then runs doSelect, doInsert or doUpdate on it.
 * Lookups return the first matching row, an ArrayList, or a HashMap keyed by SourceId, and several
 * of them skip rows whose AccessCode is DELETED or whose ConnectionMethodCode is JDBC-LOAD. On
 * failure each method logs the SQL built so far, masking the password value for insert and update,
 * and rethrows the exception unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * The class has no instance fields; the only state is the DBAction passed into each call and the
 * static logger. The only cleanup call the methods make on that DBAction is closeResultSet.
 */
public class ReportViewSourceManager
{
    private static final String rcsRevision = "$Id: ReportViewSourceManager.java,v 1.26 2013/09/02 02:38:31 devuser Exp $";
    
    /**
     * One log4j Category for the whole class. Debug level receives each statement text and the row
     * counts; error level receives the message and the SQL of any failed call.
     */
    static Category                         logger          = Category
                                                                    .getInstance( ReportViewSourceManager.class
                                                                                                              .getName() );

    /**
     * Nothing to initialise, because every method works only from its arguments.
     */
    public ReportViewSourceManager()
    {
    }

    /**
     * Returns the SQL text with the password value between start and end
     * replaced, so that it can be written to the log.
     */
    private static String maskPassword( StringBuffer sqlBuf, int start, int end )
    {
        // Both markers start at -1 and are set only when the password is written. If a failure
        // comes before that, start is -1 and the text comes back as is, with no password in it
        // yet. If toSQL of the password itself throws, start is set but end is still -1, which is
        // below start, and again no password text has reached the buffer.
        if( start < 0 || end < start )
        {
            return sqlBuf.toString();
        }
        // The mask is applied to a copy, so the buffer later passed to setStmtString still carries
        // the real value. Example: start 20 and end 28 cover an 8-character rendered password.
        // Those 8 characters become the 10-character mask, so the logged line grows by 2 and does
        // not show the real length.
        return new StringBuffer( sqlBuf ).replace( start, end, "'********'" ).toString();
    }

    /**
     * Fetches the row whose SourceId equals sourceId, or returns null when none matches. Unlike
     * the name lookup, this one does not test AccessCode, so a row marked DELETED is still
     * returned.
     */
    public ReportViewSourceBean selectReportViewSource( DBAction dbAction,
                                                        Integer sourceId )
            throws Exception
    {
        // Declared outside the try so the catch block can log whatever text had been built when
        // the failure happened.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        // Kept outside the try so the finally block can pass it to closeResultSet. It stays null
        // if doSelect throws.
        ResultSet rs = null;

        logger.debug( "Entering method selectReportViewSource()" );

        try
        {
            // The 32 columns named here are read back by position in the constructor call below.
            // Adding, removing or reordering a column means changing that call in the same way, in
            // every method of this class that repeats the list.
            sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
            // Password is column 8 of the list and is read into the bean as a plain string.
            sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
            sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
            sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
            sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
            sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
            sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
            sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode, \n" );
            // InheritChildSourceFilters is column 32, the last one read and one of the two read as
            // a boolean.
            sqlBuf.append( "   InheritChildSourceFilters \n" );
            sqlBuf.append( "FROM ReportViewSource\n" );
            // The id is written into the statement text through UtilString.toSQL, not bound as a
            // parameter; a null sourceId goes to toSQL like any other value.
            sqlBuf.append( "WHERE SourceId = " ).append( UtilString
                    .toSQL( sourceId ) );

            // The select text holds only column names and the id, so it can be logged as it is;
            // the password appears only in the result, never in this text.
            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            // setStmtString has to come before doSelect, because the DBAction runs the statement
            // text it was given last.
            dbAction.setStmtString( sqlBuf.toString() );

            rs = dbAction.doSelect();

            ReportViewSourceBean tmpBean = null;

            // An if and not a while, so only the first row becomes a bean; with no row the method
            // returns null.
            if( rs.next() )
            {
                // Arguments follow the select list by position. Columns 1, 12-15, 21 and 27-30 go
                // through ResultSetUtil.getInteger, and 22 and 32 through
                // ResultSetUtil.getBoolean. The other 20 columns, Port among them, are read with
                // getString.
                tmpBean = new ReportViewSourceBean( ResultSetUtil
                        .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                        .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                        rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                        rs.getString( 9 ), rs.getString( 10 ), rs
                                .getString( 11 ), ResultSetUtil
                                .getInteger( rs.getObject( 12 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                .getString( 16 ), rs.getString( 17 ), rs
                                .getString( 18 ), rs.getString( 19 ), rs
                                .getString( 20 ), ResultSetUtil
                                .getInteger( rs.getObject( 21 ) ),
                        ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                .getString( 23 ), rs.getString( 24 ), rs
                                .getString( 25 ), rs.getString( 26 ),
                        ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                .getString( 31 ),
                        ResultSetUtil.getBoolean( rs.getObject( 32 ) ));

                // Called on each freshly built bean before it leaves the method, as every reader
                // in this class does.
                tmpBean.resetEBChangeStat();
            }

            logger.debug( "Method selectReportViewSource() completed successfully" );

            return tmpBean;
        }
        catch( Exception e )
        {
            // The message is logged first and then the same exception object is rethrown, so
            // callers get the original type and stack trace.
            logger.error( "Errors occured obtaining ReportViewSourceBean: "
                    + e.getMessage() );
            // sqlBuf holds what had been appended when the error happened, which may be the whole
            // statement or only the start of it.
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
        finally
        {
            // Runs after success and after failure alike; if doSelect threw, rs is still null
            // here.
            dbAction.closeResultSet( rs );
        }
    }
    
    
    /**
     * Looks up the JDBC-LOAD row tied to a production source, skipping rows marked DELETED. It
     * returns null when there is none and the first row when there are several;
     * deleteSecondaryReportViewSource removes the same kind of row.
     */
    public ReportViewSourceBean selectReportViewSecondarySource( DBAction dbAction,
            Integer productionSourceId )
            throws Exception
        {
            // Same buffer and result-set setup as the id lookup, so the catch and finally blocks
            // can reach both.
            StringBuffer sqlBuf = new StringBuffer( 1024 );
            ResultSet rs = null;

            logger.debug( "Entering method selectReportViewSecondarySource()" );

            try
            {
                sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
                sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
                sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
                sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
                sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
                sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
                sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
                sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode,\n" );
                sqlBuf.append( "   InheritChildSourceFilters \n" );
                sqlBuf.append( "FROM ReportViewSource\n" );
                // The parentheses group the method test and the production-id test, and the
                // AccessCode test follows outside them. With productionSourceId 42 the clause
                // reads WHERE (ConnectionMethodCode = 'JDBC-LOAD' AND ProductionSourceId =
                // followed by toSQL's rendering of 42, then ) AND AccessCode != 'DELETED'.
                sqlBuf.append( "WHERE (ConnectionMethodCode = 'JDBC-LOAD' AND ProductionSourceId = " ).append( UtilString
                        .toSQL( productionSourceId ) ).append( " ) AND AccessCode != 'DELETED' " ) ;

                logger.debug( "ReportViewSource SELECT SQL: \n"
                        + sqlBuf.toString() + "\n" );

                // The text goes to the DBAction first and is run on the next call; the two calls
                // must stay in this order.
                dbAction.setStmtString( sqlBuf.toString() );

                rs = dbAction.doSelect();

                ReportViewSourceBean tmpBean = null;

                // Only the first qualifying row is turned into a bean. The query has no ORDER BY,
                // so if several JDBC-LOAD rows share the production id, the database decides which
                // one that is.
                if( rs.next() )
                {
                    tmpBean = new ReportViewSourceBean( ResultSetUtil
                            .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                            .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                            rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                            rs.getString( 9 ), rs.getString( 10 ), rs
                                    .getString( 11 ), ResultSetUtil
                                    .getInteger( rs.getObject( 12 ) ),
                            ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                            ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                            ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                    .getString( 16 ), rs.getString( 17 ), rs
                                    .getString( 18 ), rs.getString( 19 ), rs
                                    .getString( 20 ), ResultSetUtil
                                    .getInteger( rs.getObject( 21 ) ),
                            ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                    .getString( 23 ), rs.getString( 24 ), rs
                                    .getString( 25 ), rs.getString( 26 ),
                            ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                            ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                            ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                            ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                    .getString( 31 ),
                            ResultSetUtil.getBoolean( rs.getObject( 32 ) ));

                    // Same reset on the new bean as in every other reader here.
                    tmpBean.resetEBChangeStat();
                }

                logger.debug( "Method selectReportViewSecondarySource() completed successfully" );

                return tmpBean;
            }
            catch( Exception e )
            {
                logger.error( "Errors occured obtaining ReportViewSourceBean: "
                        + e.getMessage() );
                logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
                // The exception is rethrown after logging, so a failure here is never turned into
                // a null result.
                throw e;
            }
            finally
            {
                // Closes the result set whether the lookup succeeded or not.
                dbAction.closeResultSet( rs );
            }
        }
    
    
    
    /**
     * Name lookup that defaults to a substring match; it just forwards to the three-argument form
     * with exactName false.
     */
    public ReportViewSourceBean selectReportViewSource( DBAction dbAction,
                                                        String sourceName )
            throws Exception
    {
        return selectReportViewSource( dbAction, sourceName, false );
    }

    /**
     * Returns the first row not marked DELETED whose SourceName equals the given text when
     * exactName is true, or contains it when exactName is false. Returns null when no row
     * qualifies.
     */
    public ReportViewSourceBean selectReportViewSource( DBAction dbAction,
                                                        String sourceName,
                                                        boolean exactName )
            throws Exception
    {
        // Built up piece by piece, so the catch block can show how far the text got.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method selectReportViewSource()" );

        try
        {
            sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
            sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
            sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
            sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
            sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
            sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
            sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
            sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode,\n" );
            sqlBuf.append( "   InheritChildSourceFilters \n" );
            sqlBuf.append( "FROM ReportViewSource\n" );

            // exactName chooses an equality test; otherwise the name is wrapped in % so it can
            // match anywhere. Example: Sales with exactName false matches both SalesEast and
            // EastSales, while with true it matches only Sales.
            if( exactName )
            {
                sqlBuf.append( "WHERE SourceName = " ).append( UtilString
                        .toSQL( sourceName ) );
            }
            else
            {
                // The % signs are added before toSQL, so a null sourceName becomes the text %null%
                // and matches names that contain null. Any % or _ inside sourceName also keeps its
                // LIKE meaning.
                sqlBuf.append( "WHERE SourceName LIKE " ).append( UtilString
                        .toSQL( "%" + sourceName + "%" ) );
            }

            // Appended after both branches, so neither the exact nor the partial lookup returns a
            // row marked DELETED.
            sqlBuf.append( "\nAND AccessCode != 'DELETED'\n" );

            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            // The statement text is handed over only after the WHERE clause is complete, so both
            // branches run the same way.
            dbAction.setStmtString( sqlBuf.toString() );

            rs = dbAction.doSelect();

            ReportViewSourceBean tmpBean = null;

            // A LIKE match can qualify several rows, and with no ORDER BY the database decides
            // which one comes first and so which bean is returned.
            if( rs.next() )
            {
                tmpBean = new ReportViewSourceBean( ResultSetUtil
                        .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                        .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                        rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                        rs.getString( 9 ), rs.getString( 10 ), rs
                                .getString( 11 ), ResultSetUtil
                                .getInteger( rs.getObject( 12 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                .getString( 16 ), rs.getString( 17 ), rs
                                .getString( 18 ), rs.getString( 19 ), rs
                                .getString( 20 ), ResultSetUtil
                                .getInteger( rs.getObject( 21 ) ),
                        ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                .getString( 23 ), rs.getString( 24 ), rs
                                .getString( 25 ), rs.getString( 26 ),
                        ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                .getString( 31 ),
                        ResultSetUtil.getBoolean( rs.getObject( 32 ) ));
                // Reset before the bean is returned, as in the other readers.
                tmpBean.resetEBChangeStat();
            }

            logger.debug( "Method selectReportViewSource() completed successfully" );

            // Null here means no live row matched the name.
            return tmpBean;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBean: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }
    
    /**
     * Loads one organisation's sources that are not marked DELETED. It passes null as the second
     * org, so only ipOrg is tested; the result is the HashMap from selectAllReportViewSources seen
     * as a Map.
     */
    public Map<Integer, ReportViewSourceBean> selectAllClientSources( DBAction dbAction, Integer ipOrg )
    throws Exception
    {
        return selectAllReportViewSources( dbAction, ipOrg, null );
    }

    /**
     * Returns the sources not marked DELETED that belong to ipOrg, plus those of ipOrg2 when it is
     * a distinct, usable value, keyed by SourceId.
     */
    public HashMap<Integer, ReportViewSourceBean> selectAllReportViewSources( DBAction dbAction, Integer ipOrg, Integer ipOrg2 )
            throws Exception
    {
        // Declared before the try so a failure can still log the text built so far.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method selectAllReportViewSources()" );

        try
        {
            sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
            sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
            sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
            sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
            sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
            sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
            sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
            sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode,\n" );
            sqlBuf.append( "   InheritChildSourceFilters \n" );
            sqlBuf.append( "FROM ReportViewSource\n" );
            // The opening parenthesis is closed only after the optional second org, so an OR stays
            // inside it and the AccessCode test applies to both orgs.
            sqlBuf.append( "WHERE (IpOrg = " ).append( UtilString.toSQL( ipOrg ) );
            // ipOrg2 is added only when it is non-null, not equal to Const.ZERO and not equal to
            // ipOrg. Example: (5, 5) gives a single IpOrg test, and (5, 7) gives IpOrg = 5 OR
            // IpOrg = 7. Once ipOrg2 passes the first two tests, ipOrg.equals is called, so ipOrg
            // must be non-null then.
            if ( ipOrg2 != null && !Const.ZERO.equals( ipOrg2 ) && !ipOrg.equals( ipOrg2 ) )
            {
                sqlBuf.append( "\nOR IpOrg = " ).append( UtilString.toSQL( ipOrg2 ) );
            }
            sqlBuf.append( ")\n" );
            sqlBuf.append( "AND AccessCode != 'DELETED'\n" );
            // The rows come back sorted by name, but they are stored in a HashMap below, and its
            // iteration order does not follow insertion order.
            sqlBuf.append( "ORDER BY SourceName\n" );

            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            // setStmtString precedes doSelect, as in every query here.
            dbAction.setStmtString( sqlBuf.toString() );

            rs = dbAction.doSelect();

            // Keyed by SourceId, so if two rows carried the same id the later one would replace
            // the earlier. The map is empty, not null, when nothing matches.
            HashMap<Integer, ReportViewSourceBean> sources = new HashMap<Integer, ReportViewSourceBean>();

            ReportViewSourceBean tmpBean = null;

            // Unlike the single-row lookups, this loop keeps every row returned.
            while( rs.next() )
            {
                tmpBean = new ReportViewSourceBean( ResultSetUtil
                        .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                        .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                        rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                        rs.getString( 9 ), rs.getString( 10 ), rs
                                .getString( 11 ), ResultSetUtil
                                .getInteger( rs.getObject( 12 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                .getString( 16 ), rs.getString( 17 ), rs
                                .getString( 18 ), rs.getString( 19 ), rs
                                .getString( 20 ), ResultSetUtil
                                .getInteger( rs.getObject( 21 ) ),
                        ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                .getString( 23 ), rs.getString( 24 ), rs
                                .getString( 25 ), rs.getString( 26 ),
                        ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                .getString( 31 ),
                        ResultSetUtil.getBoolean( rs.getObject( 32 ) ));
                // Reset before the bean goes into the map.
                tmpBean.resetEBChangeStat();
                // The key is taken from the finished bean, not read again from the ResultSet.
                sources.put( tmpBean.getSourceId(), tmpBean );
            }

            logger.debug( "Method selectAllReportViewSources() completed successfully" );
            // The map size, which equals the number of rows read unless some SourceId repeated.
            logger.debug( sources.size() + " rows returned" );

            return sources;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            // Rethrown after both error lines are logged, so callers never receive a partial map.
            throw e;
        }
        finally
        {
            // Runs after success and after failure; rs is null here if doSelect threw.
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Shorthand for every source tied to a production source, except those marked DELETED or using
     * JDBC-LOAD, with no method filter.
     */
    public ArrayList<ReportViewSourceBean> selectClientSources( DBAction dbAction,
                                                  Integer productionSourceId )
            throws Exception
    {
        return selectClientSources( dbAction, productionSourceId, null, false );
    }
    
    /**
     * Builds its filter from ProductionSourceId plus up to two optional parts. The result keeps
     * the database's row order in an ArrayList.
     */
    public ArrayList<ReportViewSourceBean> selectClientSources( DBAction dbAction,
                                                  Integer productionSourceId,
                                                  String connectionMethodCode,
                                                  boolean includeJdbcLoad )
            throws Exception
    {
        // Kept outside the try so the catch block can log the partial or full text.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method selectClientSources()" );

        try
        {
            sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
            sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
            sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
            sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
            sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
            sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
            sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
            sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode,\n" );
            sqlBuf.append( "   InheritChildSourceFilters \n" );
            sqlBuf.append( "FROM ReportViewSource\n" );
            // The base filter; the optional conditions below are ANDed onto it.
            sqlBuf.append( "WHERE ProductionSourceId = " ).append( UtilString
                    .toSQL( productionSourceId ) );
            // A null connectionMethodCode means no method filter is added.
            if( connectionMethodCode != null )
            {
                sqlBuf.append( "\nAND  ConnectionMethodCode = " ).append( UtilString
                        .toSQL( connectionMethodCode ) );
            }
            // With includeJdbcLoad false, JDBC-LOAD rows are excluded. Passing 'JDBC-LOAD' as
            // connectionMethodCode with includeJdbcLoad false adds an equality and an inequality
            // on the same column, so no row can match and the list comes back empty.
            if( !includeJdbcLoad )
            { 
                sqlBuf.append( " AND ConnectionMethodCode <> 'JDBC-LOAD'" );
            }
            // Always appended last, so rows marked DELETED are left out whatever the other
            // arguments are.
            sqlBuf.append( "\nAND AccessCode != 'DELETED'" );

            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            // Runs the statement set just before; the DBAction executes the most recent text.
            rs = dbAction.doSelect();

            // Empty, never null, when no row matches.
            ArrayList<ReportViewSourceBean> sources = new ArrayList<ReportViewSourceBean>();

            ReportViewSourceBean tmpBean = null;

            // Every returned row is kept, in the order the database sends them.
            while( rs.next() )
            {
                tmpBean = new ReportViewSourceBean( ResultSetUtil
                        .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                        .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                        rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                        rs.getString( 9 ), rs.getString( 10 ), rs
                                .getString( 11 ), ResultSetUtil
                                .getInteger( rs.getObject( 12 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                .getString( 16 ), rs.getString( 17 ), rs
                                .getString( 18 ), rs.getString( 19 ), rs
                                .getString( 20 ), ResultSetUtil
                                .getInteger( rs.getObject( 21 ) ),
                        ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                .getString( 23 ), rs.getString( 24 ), rs
                                .getString( 25 ), rs.getString( 26 ),
                        ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                .getString( 31 ),
                        ResultSetUtil.getBoolean( rs.getObject( 32 ) ));
                // Reset before the bean is added to the list.
                tmpBean.resetEBChangeStat();
                sources.add( tmpBean );
            }

            logger.debug( "Method selectClientSources() completed successfully" );
            logger.debug( sources.size() + " rows returned" );

            return sources;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            // The original exception is rethrown after logging.
            throw e;
        }
        finally
        {
            // Closes the result set on every path out of the try.
            dbAction.closeResultSet( rs );
        }
    }
    
    /**
     * Finds a source owned by an organisation that is the child in a CUSTOMER relationship
     * carrying internalReferenceId and ending after today. The source must also be tied to
     * prodSourceId and not use JDBC-LOAD. Returns null when nothing qualifies.
     */
    public ReportViewSourceBean clientSourceForClientOrg( DBAction dbAction,
                                                Integer prodSourceId, String internalReferenceId )
        throws Exception
    {
        // Buffer kept outside the try for error logging, as in the other methods.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method clientSourceForClientOrg()" );

        try
        {
            // Every column is prefixed with a because two tables are joined; the bean is built
            // only from ReportViewSource's columns, in the same 32-column order as elsewhere.
            sqlBuf.append( "SELECT a.SourceId, a.SourceName, a.SourceDescription, a.Host,\n" );
            sqlBuf.append( "   a.Port, a.DatabasePath, a.UserName, a.Password, a.ConnectionMethodCode,\n" );
            sqlBuf.append( "   a.ConnectionDriver, a.DatabaseURL, a.MinConnections, a.MaxConnections,\n" );
            sqlBuf.append( "   a.ConnectionRefreshTime, a.ConnectionTimeOut, a.JDBCLogFile,\n" );
            sqlBuf.append( "   a.LoggingLevelCode, a.AccessCode, a.DatabaseTypeCode, a.PlatFormTypeCode,\n" );
            sqlBuf.append( "   a.ProductionSourceId, a.SourceLogIndicator, a.InternalReferenceId,\n" );
            sqlBuf.append( "   a.AuthenticateTypeCode, a.CloseSessionCode, a.ConnectionTypeCode,\n" );
            sqlBuf.append( "   a.MaxRowCount, a.MaxQueryTime, a.IpOrg, a.SchedulesPermitted, a.LocalTimezoneCode, " );
            sqlBuf.append( "   a.InheritChildSourceFilters \n" );
            // The join pairs a source's owning org (IpOrg) with the child side of an IpRltshp row.
            // The relationship, not the source, carries the internal reference id used to pick it.
            sqlBuf.append( " FROM ReportViewSource a INNER JOIN IpRltshp b ON (a.iporg = b.ipchild) " );
            sqlBuf.append( " WHERE b.internalreferenceId = " ).append( UtilString
                    .toSQL( internalReferenceId ) );
            // The relationship must end strictly after the date from the JVM's clock, rendered
            // through toSQL. A relationship whose EndDate equals that value does not qualify.
            sqlBuf.append( " AND b.enddate >  " ).append( UtilString
                    .toSQL( new Date(System.currentTimeMillis()) ) );
            sqlBuf.append( " AND b.rltshptypecode = 'CUSTOMER' \n" );
            // Rows with ProductionSourceId 0 or NULL are excluded outright. So passing
            // prodSourceId 0 returns null even though the equality below would otherwise match
            // such rows.
            sqlBuf.append( " AND a.ProductionSourceId <> 0 AND a.ProductionSourceId IS NOT NULL \n" );
            sqlBuf.append( " AND a.ProductionSourceId = " ).append( UtilString
                    .toSQL( prodSourceId ) ) ;
            sqlBuf.append( " AND a.ConnectionMethodCode <> 'JDBC-LOAD'" );

            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            // Set before doSelect, as the DBAction runs the last text it was given.
            dbAction.setStmtString( sqlBuf.toString() );

            rs = dbAction.doSelect();

            ReportViewSourceBean tmpBean = null;

            // Only the first joined row is used. If the org has several matching sources or
            // relationships, the query does not fix which one comes first.
            if ( rs.next() )
            {
                tmpBean = new ReportViewSourceBean ( ResultSetUtil
                        .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                        .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                        rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                        rs.getString( 9 ), rs.getString( 10 ), rs
                                .getString( 11 ), ResultSetUtil
                                .getInteger( rs.getObject( 12 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                .getString( 16 ), rs.getString( 17 ), rs
                                .getString( 18 ), rs.getString( 19 ), rs
                                .getString( 20 ), ResultSetUtil
                                .getInteger( rs.getObject( 21 ) ),
                        ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                .getString( 23 ), rs.getString( 24 ), rs
                                .getString( 25 ), rs.getString( 26 ),
                        ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                .getString( 31 ),
                        ResultSetUtil.getBoolean( rs.getObject( 32 ) ));
                tmpBean.resetEBChangeStat();
            }

            logger.debug( "Method clientSourceForClientOrg() completed successfully" );

            // Null means no current customer relationship led to a matching source.
            return tmpBean;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Lists an organisation's sources that are not yet tied to a production source and do not use
     * JDBC-LOAD. AccessCode is not tested, so rows marked DELETED are included.
     */
    public ArrayList<ReportViewSourceBean> selectAvailableClientSources( DBAction dbAction,
                                                           Integer ipOrg )
            throws Exception
    {
        // Declared before the try so the catch block can log it.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method selectAvailableClientSources()" );

        try
        {
            sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
            sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
            sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
            sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
            sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
            sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
            sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
            sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode,\n" );
            sqlBuf.append( "   InheritChildSourceFilters \n" );
            sqlBuf.append( "FROM ReportViewSource\n" );
            // The owning organisation is the first filter.
            sqlBuf.append( "WHERE IpOrg = " ).append( UtilString.toSQL( ipOrg ) );
            // Both NULL and 0 count as no production source. The parentheses keep the OR from
            // escaping the IpOrg test, which would otherwise pull in unlinked rows of every
            // organisation.
            sqlBuf.append( "\nAND (ProductionSourceId IS NULL OR ProductionSourceId = 0)\n" );
            sqlBuf.append( " AND ConnectionMethodCode <> 'JDBC-LOAD'" );

            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            // The statement set just above is the one run here.
            rs = dbAction.doSelect();

            ArrayList<ReportViewSourceBean> sources = new ArrayList<ReportViewSourceBean>();

            ReportViewSourceBean tmpBean = null;

            // Every row becomes a bean; the list keeps the database's order.
            while( rs.next() )
            {
                tmpBean = new ReportViewSourceBean( ResultSetUtil
                        .getInteger( rs.getObject( 1 ) ), rs.getString( 2 ), rs
                        .getString( 3 ), rs.getString( 4 ), rs.getString( 5 ),
                        rs.getString( 6 ), rs.getString( 7 ), rs.getString( 8 ),
                        rs.getString( 9 ), rs.getString( 10 ), rs
                                .getString( 11 ), ResultSetUtil
                                .getInteger( rs.getObject( 12 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 13 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 14 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 15 ) ), rs
                                .getString( 16 ), rs.getString( 17 ), rs
                                .getString( 18 ), rs.getString( 19 ), rs
                                .getString( 20 ), ResultSetUtil
                                .getInteger( rs.getObject( 21 ) ),
                        ResultSetUtil.getBoolean( rs.getObject( 22 ) ), rs
                                .getString( 23 ), rs.getString( 24 ), rs
                                .getString( 25 ), rs.getString( 26 ),
                        ResultSetUtil.getInteger( rs.getObject( 27 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 28 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 29 ) ),
                        ResultSetUtil.getInteger( rs.getObject( 30 ) ), rs
                                .getString( 31 ),
                        ResultSetUtil.getBoolean( rs.getObject( 32 ) ));
                tmpBean.resetEBChangeStat();
                sources.add( tmpBean );
            }

            logger.debug( "Method selectAvailableClientSources() completed successfully" );
            logger.debug( sources.size() + " rows returned" );

            // Empty, not null, when the organisation has no unlinked sources.
            return sources;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }
    
    /**
     * Lists every source tied to the given production source except JDBC-LOAD ones. AccessCode is
     * not tested, so rows of any access code are included.
     */
    public ArrayList<ReportViewSourceBean> selectAvailableClientSourcesForSource( DBAction dbAction,
            Integer productionSourceId )
    throws Exception
    {
    // Kept outside the try so the catch block can log the text.
    StringBuffer sqlBuf = new StringBuffer( 1024 );
    ResultSet rs = null;

    logger.debug( "Entering method selectAvailableClientSourcesForSource()" );

    try
    {
        sqlBuf.append( "SELECT SourceId, SourceName, SourceDescription, Host,\n" );
        sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
        sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
        sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
        sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
        sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
        sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
        sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted, LocalTimezoneCode,\n" );
        sqlBuf.append( "   InheritChildSourceFilters \n" );
        sqlBuf.append( "FROM ReportViewSource\n" );
        // The only filters are this id and the method exclusion that follows.
        sqlBuf.append( "WHERE ProductionSourceId = " ).append( UtilString
                .toSQL( productionSourceId ) );
        sqlBuf.append( " AND ConnectionMethodCode <> 'JDBC-LOAD'" );

        logger.debug( "ReportViewSource SELECT SQL: \n"
                + sqlBuf.toString() + "\n" );

        dbAction.setStmtString( sqlBuf.toString() );

        rs = dbAction.doSelect();

        ArrayList<ReportViewSourceBean> sources = new ArrayList<ReportViewSourceBean>();

        ReportViewSourceBean tmpBean = null;

        // All qualifying rows are kept in database order.
        while( rs.next() )
        {
            // The same positional mapping as the other readers, written one argument per line.
            tmpBean = new ReportViewSourceBean(	
            		ResultSetUtil.getInteger( rs.getObject( 1 ) ),
            		rs.getString( 2 ), 
            		rs.getString( 3 ),
            		rs.getString( 4 ), 
            		rs.getString( 5 ),
            		rs.getString( 6 ), 
            		rs.getString( 7 ), 
            		rs.getString( 8 ),
                    rs.getString( 9 ), 
                    rs.getString( 10 ), 
                    rs.getString( 11 ),
                    ResultSetUtil.getInteger(rs.getObject(12)),
                    ResultSetUtil.getInteger(rs.getObject(13)),
                    ResultSetUtil.getInteger(rs.getObject(14)),
                    ResultSetUtil.getInteger(rs.getObject(15)),
                    rs.getString( 16 ), 
                    rs.getString( 17 ), 
                    rs.getString( 18 ), 
                    rs.getString( 19 ), 
                    rs.getString( 20 ), 
                    ResultSetUtil.getInteger(rs.getObject(21)),
                    ResultSetUtil.getBoolean(rs.getObject(22)),
                    rs.getString( 23 ), 
                    rs.getString( 24 ), 
                    rs.getString( 25 ), 
                    rs.getString( 26 ),
                    ResultSetUtil.getInteger(rs.getObject(27)),
                    ResultSetUtil.getInteger(rs.getObject(28)),
                    ResultSetUtil.getInteger(rs.getObject(29)),
                    ResultSetUtil.getInteger(rs.getObject(30)),
                    rs.getString( 31 ),
                    ResultSetUtil.getBoolean(rs.getObject(32)) );
            
            tmpBean.resetEBChangeStat();
            sources.add( tmpBean );
        }

        logger.debug( "Method selectAvailableClientSourcesForSource() completed successfully" );
        logger.debug( sources.size() + " rows returned" );

        // An empty list when the production source has no linked non-JDBC-LOAD sources.
        return sources;
    }
    catch( Exception e )
    {
        logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                + e.getMessage() );
        logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
        throw e;
    }
    finally
    {
        dbAction.closeResultSet( rs );
    }
}

    /**
     * Counts sources across all organisations that are not marked DELETED and do not use
     * JDBC-LOAD.
     */
    public Integer countSources( DBAction dbAction ) throws Exception
    {
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method countSources()" );

        try
        {
            // COUNT(SourceId) counts only rows whose SourceId is not NULL.
            sqlBuf.append( "SELECT COUNT(SourceId)\n" );
            sqlBuf.append( "FROM ReportViewSource\n" );
            sqlBuf.append( "WHERE AccessCode != 'DELETED'\n" );
            sqlBuf.append( "and ConnectionMethodCode != 'JDBC-LOAD'\n" );


            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            rs = dbAction.doSelect();

            // An aggregate without GROUP BY returns one row, so this is normally set to a number,
            // 0 when nothing qualifies. It stays null only if no row comes back at all.
            Integer count = null;

            if( rs.next() )
            {
                // The count is read through ResultSetUtil.getInteger like every other integer
                // column here.
                count = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }

            logger.debug( "Method countSources() completed successfully" );

            return count;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
        finally
        {
            // Closes the result set after success or failure.
            dbAction.closeResultSet( rs );

        }
    }
    
    /**
     * Maps each IpOrg to its number of sources that are not DELETED, not JDBC-LOAD and not of
     * DatabaseTypeCode METADATADB.
     */
    public Map<Integer, Integer> countSourcesByIpOrg( DBAction dbAction ) throws Exception
    {
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        ResultSet rs = null;

        logger.debug( "Entering method countSourcesByIpOrgInDescendingOrder()" );

        try
        {
            // The alias SourcesCount is not used below; the count is read by position as column 2.
            sqlBuf.append( "SELECT IpOrg, COUNT(SourceId) AS SourcesCount\n" );
            sqlBuf.append( "FROM ReportViewSource\n" );
            sqlBuf.append( "WHERE AccessCode != 'DELETED'\n" );
            sqlBuf.append( "   AND ConnectionMethodCode != 'JDBC-LOAD'\n" );
            // The METADATADB exclusion applies here only; countSources does not test it, so the
            // two counts can differ.
            sqlBuf.append( "   AND DatabaseTypeCode != 'METADATADB'\n" );
            // GROUP BY gives one row per IpOrg, so each key is put once. Organisations with no
            // qualifying source get no entry rather than a 0.
            sqlBuf.append( "GROUP BY IpOrg\n" );


            logger.debug( "ReportViewSource SELECT SQL: \n"
                    + sqlBuf.toString() + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            rs = dbAction.doSelect();

            // A HashMap, so the organisations come back in no sorted order, neither by org nor by
            // count.
            Map<Integer, Integer> sourcesByIpOrg = new HashMap<Integer, Integer>();
            
            while( rs.next() )
            {
                // Column 1 is the org and column 2 the count, both converted with
                // ResultSetUtil.getInteger.
                sourcesByIpOrg.put( ResultSetUtil.getInteger( rs.getObject( 1 ) ), 
                        ResultSetUtil.getInteger( rs.getObject( 2 ) ) );
            }
            logger.debug( "Method countSourcesByIpOrgInDescendingOrder() completed successfully" );

            return sourcesByIpOrg;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured obtaining ReportViewSourceBeans: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
        finally
        {
            // Runs on every exit from the try.
            dbAction.closeResultSet( rs );

        }
    }

    /**
     * Writes the bean as a new row. SourceId is taken from the bean, so the caller must supply it;
     * nothing here generates one.
     */
    public void insertReportViewSource( DBAction dbAction,
                                        ReportViewSourceBean rs )
            throws Exception
    {
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        // -1 marks that the password has not been written yet; maskPassword then leaves the text
        // untouched.
        int passwordStart = -1;
        int passwordEnd = -1;

        logger.debug( "Entering method insertReportViewSource()" );

        try
        {
            // The column list and the VALUES list must stay in the same order. There are 32
            // entries in each, and every value but the last is followed by a comma.
            sqlBuf.append( "INSERT INTO ReportViewSource (" );
            sqlBuf.append( "   SourceId, SourceName, SourceDescription, Host,\n" );
            sqlBuf.append( "   Port, DatabasePath, UserName, Password, ConnectionMethodCode,\n" );
            sqlBuf.append( "   ConnectionDriver, DatabaseURL, MinConnections, MaxConnections,\n" );
            sqlBuf.append( "   ConnectionRefreshTime, ConnectionTimeOut, JDBCLogFile,\n" );
            sqlBuf.append( "   LoggingLevelCode, AccessCode, DatabaseTypeCode, PlatFormTypeCode,\n" );
            sqlBuf.append( "   ProductionSourceId, SourceLogIndicator, InternalReferenceId,\n" );
            sqlBuf.append( "   AuthenticateTypeCode, CloseSessionCode, ConnectionTypeCode,\n" );
            sqlBuf.append( "   MaxRowCount, MaxQueryTime, IpOrg, SchedulesPermitted,\n" );
            sqlBuf.append( "   LocalTimezoneCode, InheritChildSourceFilters) VALUES (\n" );

            // Each value is rendered by UtilString.toSQL and appended in the same position as its
            // column name above.
            sqlBuf.append( UtilString.toSQL( rs.getSourceId() ) ).append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getSourceName() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getSourceDescription() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getHost() ) ).append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getPort() ) ).append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getDatabasePath() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getUserName() ) ).append( "," );
            // The password's rendered text is bracketed by these two offsets. The comma is
            // appended after passwordEnd, so it stays outside the masked range and the logged list
            // keeps its shape.
            passwordStart = sqlBuf.length();
            sqlBuf.append( UtilString.toSQL( rs.getPassword() ) );
            passwordEnd = sqlBuf.length();
            sqlBuf.append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getConnectionMethodCode() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getConnectionDriver() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getDatabaseURL() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getMinConnections() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getMaxConnections() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getConnectionRefreshTime() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getConnectionTimeOut() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getJDBCLogFile() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getLoggingLevelCode() ) )
                    .append( "," );
            // AccessCode is written from the bean as given. The readers' DELETED filters depend on
            // this column, so a bean inserted with DELETED is invisible to them.
            sqlBuf.append( UtilString.toSQL( rs.getAccessCode() ) ).append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getDatabaseTypeCode() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getPlatformTypeCode() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getProductionSourceId() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getSourceLogIndicator() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getInternalReferenceId() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getAuthenticateTypeCode() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getCloseSessionCode() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getConnectionTypeCode() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getMaxRowCount() ) )
                    .append( "," );
            sqlBuf.append( UtilString.toSQL( rs.getMaxQueryTime() ) )
            .append( "," );
            
            sqlBuf.append( UtilString.toSQL( rs.getIpOrg() ) )
            .append( "," );
            
            sqlBuf.append( UtilString.toSQL( rs.getSchedulesPermitted() ) )
                    .append( "," );
            
            sqlBuf.append( UtilString.toSQL( rs.getLocalTimezoneCode() ) )
                    .append( "," );
            
            // The last value closes the VALUES parenthesis instead of adding a comma.
            sqlBuf.append( UtilString.toSQL( rs.getInheritChildSourceFilters() ) )
            .append( ")" );
            

            // The debug line gets the masked copy, while the statement set on the next line uses
            // the real buffer.
            logger.debug( "ReportViewSource INSERT SQL: \n"
                    + maskPassword( sqlBuf, passwordStart, passwordEnd ) + "\n" );

            // The unmasked text is what actually runs.
            dbAction.setStmtString( sqlBuf.toString() );

            // The result of doInsert is not read; success means returning without an exception.
            dbAction.doInsert();

            logger.debug( "Method insertReportViewSource() completed successfully" );
        }
        catch( Exception e )
        {
            logger
                    .error( "Errors occured inserting into ReportViewSource: "
                            + e.getMessage() );
            // Masked here too. If the failure came before the password was appended, the markers
            // are still -1 and the text is logged as it stands.
            logger.error( "SQL Stmt: \n" + maskPassword( sqlBuf, passwordStart, passwordEnd ) );
            throw e;
        }
    }

    /**
     * Rewrites every column except SourceId from the bean, on the row whose SourceId matches.
     * Returns the count doUpdate reports, which is 0 when no row has that id.
     */
    public int updateReportViewSource( DBAction dbAction,
                                       ReportViewSourceBean rs )
            throws Exception
    {
        // Built outside the try so the masked text can be logged on failure.
        StringBuffer sqlBuf = new StringBuffer( 1024 );
        int passwordStart = -1;
        int passwordEnd = -1;

        logger.debug( "Entering method updateReportViewSource()" );

        try
        {
            // No column is skipped: unset fields on the bean are written as well, so the bean
            // should hold the full current row.
            sqlBuf.append( "UPDATE ReportViewSource \n" );
            sqlBuf.append( "SET SourceName = " ).append( UtilString
                    .toSQL( rs.getSourceName() ) );
            sqlBuf.append( ", SourceDescription = " ).append( UtilString
                    .toSQL( rs.getSourceDescription() ) );
            sqlBuf.append( ", Host = " ).append( UtilString
                    .toSQL( rs.getHost() ) );
            sqlBuf.append( ", Port = " ).append( UtilString
                    .toSQL( rs.getPort() ) );
            sqlBuf.append( ", DatabasePath = " ).append( UtilString
                    .toSQL( rs.getDatabasePath() ) );
            sqlBuf.append( ", UserName = " ).append( UtilString
                    .toSQL( rs.getUserName() ) );
            // The start marker is taken after the equals sign, so only the value is masked and
            // Password = stays readable in the log. Example: if sqlBuf is 150 characters long here
            // and the rendered password is 12, the markers become 150 and 162.
            sqlBuf.append( ", Password = " );
            passwordStart = sqlBuf.length();
            sqlBuf.append( UtilString
                    .toSQL( rs.getPassword() ) );
            passwordEnd = sqlBuf.length();
            sqlBuf.append( ", ConnectionMethodCode = " ).append( UtilString
                    .toSQL( rs.getConnectionMethodCode() ) );
            sqlBuf.append( ", ConnectionDriver = " ).append( UtilString
                    .toSQL( rs.getConnectionDriver() ) );
            sqlBuf.append( ", DatabaseURL = " ).append( UtilString
                    .toSQL( rs.getDatabaseURL() ) );
            sqlBuf.append( ", MinConnections = " ).append( UtilString
                    .toSQL( rs.getMinConnections() ) );
            sqlBuf.append( ", MaxConnections = " ).append( UtilString
                    .toSQL( rs.getMaxConnections() ) );
            sqlBuf.append( ", ConnectionRefreshTime = " ).append( UtilString
                    .toSQL( rs.getConnectionRefreshTime() ) );
            sqlBuf.append( ", ConnectionTimeOut = " ).append( UtilString
                    .toSQL( rs.getConnectionTimeOut() ) );
            sqlBuf.append( ", JDBCLogFile = " ).append( UtilString
                    .toSQL( rs.getJDBCLogFile() ) );
            sqlBuf.append( ", LoggingLevelCode = " ).append( UtilString
                    .toSQL( rs.getLoggingLevelCode() ) );
            // Setting AccessCode to DELETED through this update hides the row from the readers
            // that filter on it, while the row stays in the table.
            sqlBuf.append( ", AccessCode = " ).append( UtilString
                    .toSQL( rs.getAccessCode() ) );
            sqlBuf.append( ", DatabaseTypeCode = " ).append( UtilString
                    .toSQL( rs.getDatabaseTypeCode() ) );
            sqlBuf.append( ", PlatFormTypeCode = " ).append( UtilString
                    .toSQL( rs.getPlatformTypeCode() ) );
            sqlBuf.append( ", ProductionSourceId = " ).append( UtilString
                    .toSQL( rs.getProductionSourceId() ) );
            sqlBuf.append( ", SourceLogIndicator = " ).append( UtilString
                    .toSQL( rs.getSourceLogIndicator() ) );
            sqlBuf.append( ", InternalReferenceId = " ).append( UtilString
                    .toSQL( rs.getInternalReferenceId() ) );
            sqlBuf.append( ", AuthenticateTypeCode = " ).append( UtilString
                    .toSQL( rs.getAuthenticateTypeCode() ) );
            sqlBuf.append( ", CloseSessionCode = " ).append( UtilString
                    .toSQL( rs.getCloseSessionCode() ) );
            sqlBuf.append( ", ConnectionTypeCode = " ).append( UtilString
                    .toSQL( rs.getConnectionTypeCode() ) );
            sqlBuf.append( ", MaxRowCount = " ).append( UtilString
                    .toSQL( rs.getMaxRowCount() ) );   
            sqlBuf.append( ", MaxQueryTime = " ).append( UtilString
                    .toSQL( rs.getMaxQueryTime() ) );   
            sqlBuf.append( ", IpOrg = " ).append( UtilString
                    .toSQL( rs.getIpOrg() ) );   
            sqlBuf.append( ", SchedulesPermitted = " ).append( UtilString
                    .toSQL( rs.getSchedulesPermitted() ) );  
            sqlBuf.append( ", LocalTimezoneCode = " ).append( UtilString
                    .toSQL( rs.getLocalTimezoneCode() ) );   
            sqlBuf.append( ", InheritChildSourceFilters = " ).append( UtilString
                    .toSQL( rs.getInheritChildSourceFilters() ) );  
            
            sqlBuf.append( "\n" );
            // Only SourceId selects the row, and it is the one column the SET list leaves
            // unchanged.
            sqlBuf.append( "WHERE SourceId = " ).append( UtilString
                    .toSQL( rs.getSourceId() ) );

            logger.debug( "ReportViewSource UPDATE SQL: \n"
                    + maskPassword( sqlBuf, passwordStart, passwordEnd ) + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            int rows = dbAction.doUpdate();

            logger.debug( "Method updateReportViewSource() completed successfully" );
            logger.debug( rows + " rows updated" );

            // doUpdate's count is passed straight back to the caller.
            return rows;
        }
        catch( Exception e )
        {
            logger
                    .error( "Errors occured updating ReportViewSource: "
                            + e.getMessage() );
            // Same masking on the error path; the markers cover the value only if it was already
            // appended.
            logger.error( "SQL Stmt: \n" + maskPassword( sqlBuf, passwordStart, passwordEnd ) );
            throw e;
        }
    }

    /**
     * Removes every JDBC-LOAD row tied to the given production source, whatever its AccessCode,
     * and returns the number deleted. This is the delete that matches
     * selectReportViewSecondarySource.
     */
    public int deleteSecondaryReportViewSource( DBAction dbAction,
    		Integer productionSourceId )
    throws Exception
    {
        StringBuffer sqlBuf = new StringBuffer( 1024 );

        // These trace lines use the same method name as deleteReportViewSource, so the log alone
        // does not tell the two deletes apart.
        logger.debug( "Entering method deleteReportViewSource()" );

        try
        {
            sqlBuf.append( "DELETE FROM ReportViewSource\n" );
            // The JDBC-LOAD test leaves the production source's other client sources in place.
            sqlBuf.append( "WHERE ProductionSourceId = " ).append( UtilString
                    .toSQL( productionSourceId ) )
                    .append( " AND ConnectionMethodCode = 'JDBC-LOAD' " );

            logger.debug( "ReportViewSource DELETE SQL: \n"
                    + sqlBuf.toString() + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            // The DELETE runs through doUpdate, the same call used for UPDATE; the count returned
            // is of deleted rows.
            int rows = dbAction.doUpdate();

            logger.debug( "Method deleteReportViewSource() completed successfully" );
            logger.debug( rows + " rows deleted" );

            return rows;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured deleting from ReportViewSource: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            // Rethrown after logging; nothing here rolls back or retries.
            throw e;
        }
    }
    
    /**
     * Removes the row with the bean's SourceId from the table, and getSourceId is the only bean
     * value read. This is an actual DELETE, unlike setting AccessCode to DELETED, which the
     * readers filter on.
     */
    public int deleteReportViewSource( DBAction dbAction,
                                       ReportViewSourceBean rs )
            throws Exception
    {
        StringBuffer sqlBuf = new StringBuffer( 1024 );

        logger.debug( "Entering method deleteReportViewSource()" );

        try
        {
            sqlBuf.append( "DELETE FROM ReportViewSource\n" );
            // Only SourceId is tested, so exactly the rows with that id are removed. A missing id
            // deletes nothing and the method returns 0.
            sqlBuf.append( "WHERE SourceId = " ).append( UtilString
                    .toSQL( rs.getSourceId() ) );

            logger.debug( "ReportViewSource DELETE SQL: \n"
                    + sqlBuf.toString() + "\n" );

            dbAction.setStmtString( sqlBuf.toString() );

            // The DELETE runs through doUpdate, and its row count is returned as is.
            int rows = dbAction.doUpdate();

            logger.debug( "Method deleteReportViewSource() completed successfully" );
            logger.debug( rows + " rows deleted" );

            return rows;
        }
        catch( Exception e )
        {
            logger.error( "Errors occured deleting from ReportViewSource: "
                    + e.getMessage() );
            logger.error( "SQL Stmt: \n" + sqlBuf.toString() );
            throw e;
        }
    }
}
