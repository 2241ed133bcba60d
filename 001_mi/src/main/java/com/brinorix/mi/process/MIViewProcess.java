package com.brinorix.mi.process;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.pool.DBUtil;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Process class which deals with elements relating to the MI Report View. 
 * This includes the processing of the mapping of data to specific reports. 
 */
public class MIViewProcess
{

    /**
     *  CVS revision ID and date.
     */
    private static final String revisionId = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 builder Exp $";

    /**
     * Instance of the log4j Log
     */
    private static final Logger logger          = Logger.getLogger( MIViewProcess.class );

    private static final String lockCloningKey = "LOCK_CLONING";

    private static final String IMAGE_BASE_PATH = "images/viewbuilder/";

    /**
     * Matched against the COLUMNORDERING organisation parameter in getColumnsInOrder.
     */
    public static final int ORDER_DATABASE = 1;

    public static final int ORDER_ALPHA = 2;
    
    /**
     * Load the usage of a reference code across the system.
     * 
     * @param theForm MIForm The form to which the details should be placed.
     * @param refcode The reference code name to load the usage for.
     * @return An ActionErrors object detailing any errors which have
     *         occurred, otherwise null.
     */
    public static ActionErrors loadRefCodeUsage( MIForm theForm, String refcode )
        throws Exception
    {
        // Returns null on success, or an ActionErrors holding error.process.load on any failure.
        // The exception is logged, not rethrown.
        ActionErrors errors     = null;
        DBAction     dba        = null;
    
        logger.debug( "Entering loadRefCodeUsage()" );
    
        try
        {
            dba = new DBAction();
    
            theForm.setRefCodeUsage(
                new ReportFieldParameterManager().selectRefCodeUsageDetails(
                    dba,
                    theForm.getIpOrg(), refcode ) );
        }
        catch( Exception e )
        {
            logger.error( "Error: " + e );
    
            e.printStackTrace();
    
            errors = new ActionErrors();
    
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError( "error.process.load" ) );

            return errors;
        }
        finally
        {
            // The connection is closed on both paths. A failure while closing is only logged.
            try
            {
                if( dba != null )
                {
                    dba.disconnect();
                    dba = null;
                }
            }
            catch( Exception e )
            {
                logger.error( e );
            }
        }
    
        logger.debug( "loadRefCodeUsage() completed successfully" );
    
        return null;
    }

    /**
     * Build a map of the types retrieved from the connected database.
     * 
     * @param action DBAction The DBAction associated with the task.
     * @return Map A map of type information keyed by the data type key.
     * @throws Exception
     */
    static Map<Integer, Map<String, Object>> buildTypeInfoMap( DBAction action )
        throws Exception
    {
        ResultSet rs = null;

        try
        {
            rs = action.getMetaData().getTypeInfo();

            DBType dbType = action.getDbType();

            Map<Integer, Map<String, Object>> typeInfo =
                new HashMap<Integer, Map<String, Object>>();

            // Used to hold the current row data.
            Map<String, Object> info = null;

            int dataType;

            boolean precisionRequired;

            boolean scaleRequired;

            boolean charWidthRequired;

            String typeName;

            while( rs.next() )
            {
                typeName = rs.getString( 1 );

                dataType = rs.getInt( 2 );

                // A fresh map per row, since stored maps may later be shared under several keys
                // and edited in place.
                info = new HashMap<String, Object>();

                info.put( "LOCAL_DATA_TYPE_NAME", typeName );

                info.put( "DATA_TYPE", new Integer( dataType ) );

                precisionRequired = false;

                scaleRequired = false;

                charWidthRequired = false;

                // Flag the data types which have other requirements.
                switch( dataType )
                {
                    // Falls through on purpose: DECIMAL and NUMERIC get both scale and precision,
                    // VARBINARY gets precision only. A break after the scale line would drop
                    // precision for decimals.
                    case Types.DECIMAL:

                    case Types.NUMERIC:

                        scaleRequired = true;

                    case Types.VARBINARY:

                        precisionRequired = true;

                        break;

                    case Types.CHAR:

                    case Types.VARCHAR:

                        charWidthRequired = true;

                        break;

                    default:
                    {
                        /* Continue */
                    }
                }

                // Sybase ASE SYSNAME and LONGSYSNAME keep their character type but are not given a
                // width.
                if( dbType == DBType.SYBASE_ASE
                    && ( "SYSNAME".equalsIgnoreCase( typeName ) ||
                    "LONGSYSNAME".equalsIgnoreCase( typeName ) )  )
                {
                    charWidthRequired = false;
                }

                info.put(
                    "PRECISION_REQUIRED",
                    String.valueOf( precisionRequired ) );

                info.put(
                    "SCALE_REQUIRED",
                    String.valueOf( scaleRequired ) );

                info.put(
                    "CHARWIDTH_REQUIRED",
                    String.valueOf( charWidthRequired ) );

                // Only hold one entry per data type, as this is how we select
                // the target data type for each source one.
                if( !typeInfo.containsKey( new Integer( dataType ) ) )
                {
                    typeInfo.put( new Integer( dataType ), info );
                    // The first row reported for each JDBC type wins. This continue skips the
                    // per-database overrides below, so they only act on later rows for a type
                    // already held.
                    continue;
                }

                // For these databases, the name of the data type is of some
                // importance.  Override the default behaviour for some
                // specific types.
                if( dbType == DBType.POSTGRESQL
                    || dbType == DBType.REDSHIFT
                    || dbType == DBType.NETEZZA )
                {
                    // A later matching row replaces the held entry, so among several rows named
                    // VARCHAR or TIMESTAMP for one type, the last one reported is kept.
                    if( typeName.equalsIgnoreCase( "VARCHAR" ) || typeName.equalsIgnoreCase( "TIMESTAMP" ) )
                    {
                        typeInfo.put( new Integer( dataType ), info );
                    }

                    if( typeName.equalsIgnoreCase( "TEXT" ) )
                    {
                        // TEXT is re-keyed to 2005 (Types.CLOB), replacing any CLOB entry already
                        // held, and needs no width. Because of the continue above, this runs only
                        // when an earlier row had the same reported type as TEXT.
                        dataType = 2005;

                        info.put(
                            "CHARWIDTH_REQUIRED",
                            "false" );

                        info.put(
                            "DATA_TYPE", new Integer( dataType ) );

                        typeInfo.put( new Integer( dataType ), info );
                    }
                }
                else if( dbType == DBType.HSQLDB || dbType == DBType.SPECTRUM )
                {
                    if( typeName.equalsIgnoreCase( "VARCHAR_IGNORECASE" ) )
                    {
                        typeInfo.put( new Integer( dataType ), info );
                    }
                }
                else if( dbType == DBType.SQL_SERVER )
                {
                    if( typeName.equalsIgnoreCase( "NVARCHAR" ) ||
                        typeName.equalsIgnoreCase( "NTEXT" ) )
                    {
                        typeInfo.put( new Integer( dataType ), info );
                    }
                }
                else if( dbType == DBType.SYBASE_ASE )
                {
                    if( typeName.equalsIgnoreCase( "NVARCHAR" ) ||
                        typeName.equalsIgnoreCase( "NCHAR" ) )
                    {
                        typeInfo.put( new Integer( dataType ), info );
                    }
                }
                else if( dbType == DBType.ORACLE )
                {
                    if( typeName.equalsIgnoreCase( "LONG" ) )
                    {
                        // Oracle LONG is re-keyed to CLOB the same way as TEXT above, and only
                        // under the same condition.
                        dataType = 2005;

                        info.put(
                            "CHARWIDTH_REQUIRED",
                            "false" );

                        info.put(
                            "DATA_TYPE", new Integer( dataType ) );

                        typeInfo.put( new Integer( dataType ), info );
                    }
                }
            }

            // Ensure sqltypes are present for one or more of the most common
            // source DBs.
            switch( dbType )
            {
                case ORACLE:

                    if( !typeInfo.containsKey( -2 ) )
                    {
                        typeInfo.put( -2, typeInfo.get( -3 ) );
                    }

                    if( !typeInfo.containsKey( 3 ) )
                    {
                        typeInfo.put( 3, typeInfo.get( 2 ) );
                    }

                    if( !typeInfo.containsKey( 8 ) )
                    {
                        typeInfo.put( 8, typeInfo.get( 6 ) );
                    }

                    if( !typeInfo.containsKey( 16 ) )
                    {
                        typeInfo.put( 16, typeInfo.get( -7 ) );
                    }

                    break;

                case HSQLDB:

                    if( !typeInfo.containsKey( -7 ) )
                    {
                        typeInfo.put( -7, typeInfo.get( 16 ) );
                    }

                    break;

                case SQL_SERVER:

                    if( !typeInfo.containsKey( 6 ) )
                    {
                        typeInfo.put( 6, typeInfo.get( 8 ) );
                    }

                    if( !typeInfo.containsKey( 16 ) )
                    {
                        typeInfo.put( 16, typeInfo.get( -7 ) );
                    }

                    if( !typeInfo.containsKey( 91 ) )
                    {
                        typeInfo.put( 91, typeInfo.get( 93 ) );
                    }

                    if( !typeInfo.containsKey( -4 ) )
                    {
                        typeInfo.put( -4, typeInfo.get( 2004 ) );
                    }

                    break;

                case PROGRESS:

                    if( !typeInfo.containsKey( -5 ) )
                    {
                        typeInfo.put( -5, typeInfo.get( 4 ) );
                    }

                    if( !typeInfo.containsKey( -1 ) )
                    {
                        typeInfo.put( -1, typeInfo.get( 12 ) );
                    }

                    if( !typeInfo.containsKey( 2 ) )
                    {
                        typeInfo.put( 2, typeInfo.get( 3 ) );
                    }

                    if( !typeInfo.containsKey( 7 ) )
                    {
                        typeInfo.put( 7, typeInfo.get( 8 ) );
                    }

                    if( !typeInfo.containsKey( 16 ) )
                    {
                        typeInfo.put( 16, typeInfo.get( -7 ) );
                    }

                    break;

                case OPENEDGE:

                    if( !typeInfo.containsKey( -5 ) )
                    {
                        typeInfo.put( -5, typeInfo.get( 4 ) );
                    }

                    if( !typeInfo.containsKey( 3 ) )
                    {
                        typeInfo.put( 2, typeInfo.get( 2 ) );
                    }

                    if( !typeInfo.containsKey( 7 ) )
                    {
                        typeInfo.put( 7, typeInfo.get( 6 ) );
                    }

                    if( !typeInfo.containsKey( 16 ) )
                    {
                        typeInfo.put( 16, typeInfo.get( -7 ) );
                    }

                    break;

                case POSTGRESQL:
                case REDSHIFT:
                    if( !typeInfo.containsKey( -6 ) )
                    {
                        typeInfo.put( -6, typeInfo.get( 5 ) );
                    }

                    if( !typeInfo.containsKey( -3 ) )
                    {
                        typeInfo.put( -3, typeInfo.get( -2 ) );
                    }

                    if( !typeInfo.containsKey( -4 ) )
                    {
                        typeInfo.put( -4, typeInfo.get( -2 ) );
                    }

                    if( !typeInfo.containsKey( -1 ) )
                    {
                        typeInfo.put( -1, typeInfo.get( 12 ) );
                    }

                    if( !typeInfo.containsKey( 3 ) )
                    {
                        typeInfo.put( 3, typeInfo.get( 2 ) );
                    }

                    if( !typeInfo.containsKey( 6 ) )
                    {
                        typeInfo.put( 6, typeInfo.get( 8 ) );
                    }

                    if( !typeInfo.containsKey( 16 ) )
                    {
                        typeInfo.put( 16, typeInfo.get( -7 ) );
                    }

                    break;

                default:
                    // Other DB types are left as reported.
            }

            // General fallbacks for every database. Order matters: NUMERIC is filled first because
            // DECIMAL, DOUBLE, FLOAT and REAL then copy from it. Moving a block above the one that
            // fills its source leaves that key empty.
            if( !typeInfo.containsKey( 2 ) )
            {
                if( typeInfo.containsKey( 3 ) )
                {
                    typeInfo.put( 2, typeInfo.get( 3 ) );
                }
                else if( typeInfo.containsKey( 8 ) )
                {
                    typeInfo.put( 2, typeInfo.get( 8 ) );
                }
                else if( typeInfo.containsKey( 6 ) )
                {
                    typeInfo.put( 2, typeInfo.get( 6 ) );
                }
                else if( typeInfo.containsKey( 7 ) )
                {
                    typeInfo.put( 2, typeInfo.get( 7 ) );
                }
            }

            if( !typeInfo.containsKey( 3 ) && typeInfo.containsKey( 2 ) )
            {
                typeInfo.put( 3, typeInfo.get( 2 ) );
            }

            if( !typeInfo.containsKey( 8 ) && typeInfo.containsKey( 2 ) )
            {
                typeInfo.put( 8, typeInfo.get( 2 ) );
            }

            if( !typeInfo.containsKey( 6 ) && typeInfo.containsKey( 2 ) )
            {
                typeInfo.put( 6, typeInfo.get( 2 ) );
            }

            if( !typeInfo.containsKey( 7 ) && typeInfo.containsKey( 2 ) )
            {
                typeInfo.put( 7, typeInfo.get( 2 ) );
            }

            // INTEGER comes from BIGINT, SMALLINT or NUMERIC. Only after that may BIGINT, SMALLINT
            // and TINYINT (-6) copy from INTEGER.
            if( !typeInfo.containsKey( 4 ) )
            {
                if( typeInfo.containsKey( -5 ) )
                {
                    typeInfo.put( 4, typeInfo.get( -5 ) );
                }
                else if( typeInfo.containsKey( 5 ) )
                {
                    typeInfo.put( 4, typeInfo.get( 5 ) );
                }
                else if( typeInfo.containsKey( 2 ) )
                {
                    typeInfo.put( 4, typeInfo.get( 2 ) );
                }
            }

            if( !typeInfo.containsKey( -5 ) && typeInfo.containsKey( 4 ) )
            {
                typeInfo.put( -5, typeInfo.get( 4 ) );
            }

            if( !typeInfo.containsKey( 5 ) && typeInfo.containsKey( 4 ) )
            {
                typeInfo.put( 5, typeInfo.get( 4 ) );
            }

            if( !typeInfo.containsKey( -6 ) && typeInfo.containsKey( 4 ) )
            {
                typeInfo.put( -6, typeInfo.get( 4 ) );
            }

            // BOOLEAN falls back to BIT, else INTEGER, and BIT then copies BOOLEAN. On a database
            // with neither, both end up with the INTEGER entry.
            if( !typeInfo.containsKey( 16 ) )
            {
                if( typeInfo.containsKey( -7 ) )
                {
                    typeInfo.put( 16, typeInfo.get( -7 ) );
                }
                else if( typeInfo.containsKey( 4 ) )
                {
                    typeInfo.put( 16, typeInfo.get( 4 ) );
                }
            }

            if( !typeInfo.containsKey( -7 ) && typeInfo.containsKey( 16 ) )
            {
                typeInfo.put( -7, typeInfo.get( 16 ) );
            }

            // DATE (91) and TIMESTAMP (93) stand in for each other, whichever one is present.
            if( !typeInfo.containsKey( 91 ) && typeInfo.containsKey( 93 ) )
            {
                typeInfo.put( 91, typeInfo.get( 93 ) );
            }

            if( !typeInfo.containsKey( 93 ) && typeInfo.containsKey( 91 ) )
            {
                typeInfo.put( 93, typeInfo.get( 91 ) );
            }

            // VARCHAR is taken from LONGVARCHAR (-1), CHAR (1) or CLOB (2005), in that order.
            // LONGVARCHAR then prefers CLOB over VARCHAR, and CHAR takes whatever VARCHAR holds.
            if( !typeInfo.containsKey( 12 ) ) 
            {
                if( typeInfo.containsKey( -1 ) )
                {
                    typeInfo.put( 12, typeInfo.get( -1 ) );

                }
                else if( typeInfo.containsKey( 1 ) )
                {
                    typeInfo.put( 12, typeInfo.get( 1 ) );

                }
                else if( typeInfo.containsKey( 2005 ) )
                {
                    typeInfo.put( 12, typeInfo.get( 2005 ) );

                }
            }

            if( !typeInfo.containsKey( -1 ) )
            { 
                if( typeInfo.containsKey( 2005 ) )
                {
                    typeInfo.put( -1, typeInfo.get( 2005 ) );
                } 
                else if( typeInfo.containsKey( 12 ) )
                {
                    typeInfo.put( -1, typeInfo.get( 12 ) );
                }
            }

            if( !typeInfo.containsKey( 1 ) && typeInfo.containsKey( 12 ) )
            {
                typeInfo.put( 1, typeInfo.get( 12 ) );
            }

            // The finally block still runs after this return. A failure closing the result set is
            // only logged and does not replace the returned map.
            return typeInfo;
        }
        finally
        {
            try
            {
                if( rs != null )
                {
                    action.closeResultSet( rs );
                    rs = null;
                }
            }
            catch( Exception e )
            {
                logger.error( e );
            }
        }
    }

    /**
     * Determine the order in which the columns in the provided map should be 
     * placed.
     * 
     * @param  theForm MIForm The active MIForm object.
     * @param  column Map The map for which to build a list of ordered columns.
     * @return ArrayList<String> An ordered list of columns.
     */
    public static ArrayList<String> getColumnsInOrder( MIForm theForm, Map column )
    {
        int columnOrdering = MIViewProcess.ORDER_DATABASE;
         
        // Determine the type of ordering to apply to the column collection.
        try
        {
            // A missing or non-numeric COLUMNORDERING parameter makes parseInt throw, and database
            // order is used. Any other number is passed through, and the overload below then
            // returns an empty list.
            columnOrdering =
                Integer.parseInt(
                    OrgCache.getInstance().getOrgParm(
                        theForm.getIpOrg(),
                        "COLUMNORDERING" ) );
        }
        catch( Exception e )
        {
            // Do nothing... presume values are in database order.
            columnOrdering = MIViewProcess.ORDER_DATABASE;
        }

        return getColumnsInOrder( column, columnOrdering );
    }

    /**
     * Determine the order in which the columns in the provided map should be 
     * placed using the supplied ordering mechanism.
     * 
     * @param  table Map The map for which to build a list of ordered columns.
     * @param  columnOrdering int The type of ordering to use as defined in this 
     * class (ORDER_DATABASE and ORDER_ALPHA).
     * 
     * @return ArrayList<String> An ordered list of columns.
     */
    public static ArrayList<String> getColumnsInOrder( Map<String, Object> table, int columnOrdering )
    {
        ArrayList<String> columnNames = new ArrayList<String>();

        if( columnOrdering == MIViewProcess.ORDER_DATABASE )
        {
            Map<Integer, String> orderedColumnNames =
                (Map<Integer, String>)table.get( "COLUMN_ORDER" );

            // Keys are copied and sorted so the result follows column positions, not the stored
            // map's iteration order. Example: keys {3, 1, 2} give the names at positions 1, 2, 3.
            // A table map without COLUMN_ORDER fails here with a NullPointerException.
            List<Integer> columnOrderNoKeys =
                new ArrayList<Integer>( orderedColumnNames.keySet() );

            Collections.sort( columnOrderNoKeys );

            // Now for each value in the sorted list, return a mapped value
            // from the ordered names.
            for( Integer indexNo : columnOrderNoKeys )
            {
                columnNames.add( orderedColumnNames.get( indexNo ) );
            }
        }
        else if( columnOrdering == MIViewProcess.ORDER_ALPHA )
        {
            // Retrieve the known column names and sort them.
            columnNames.addAll(
                ( (Map)table.get( "COLUMN_INFO" ) ).keySet() );

            UtilArray.caseInsensitiveSort( columnNames );
        }

        return columnNames;
    }

    /**
     * Replicate column name truncation and ID attachment to select the correct
     * source column.
     *
     * @param jdbcInfo JDBCInfo Connection information.
     * @param viewDescription Description of the view.
     * @param columnName Name of the column.
     * @param originalColumnId Associated original column ID (if any).
     * 
     * @return String Column source name.
     */
    private static String buildCompositeColumnName(
        JDBCInfo jdbcInfo, 
        String viewDescription,
        String columnName, 
        Integer originalColumnId )
    {
        // Keep only letters, underscores and single spaces in the view description.
        viewDescription = viewDescription.replaceAll( "[^a-zA-Z_ ]", "" ).replaceAll( "\\s+", " " );

        // Example: "Sales 2014 (EU)" becomes "Sales EU" after the two replacements above. A
        // description with no letters or underscores ends up empty and is replaced by "vd".
        if( viewDescription.length() == 0 )
        {
            viewDescription = "vd";
        }

        switch( jdbcInfo.getDbType() )
        {
            // A column name with any non-ASCII character becomes "col". Both parts then keep only
            // letters, lose leading and trailing spaces and underscores, and join words with
            // underscores. Example: "Sales EU" and "Net Amount 2" give "Sales_EU" and
            // "Net_Amount".
            case COLUMNAR:                
                 if( !Charset.forName( "US-ASCII" ).newEncoder().canEncode( columnName ) )
                 {
                     columnName = "col";
                 }
                 // Strip leading and trailing spaces and underscores, and replace spaces with underscores.
                 viewDescription = viewDescription.replaceAll( "^[ _]+", "" ).replaceAll( "[ _]+$", "" ).replace( ' ', '_' );
                 columnName = columnName.replaceAll( "[^a-zA-Z_ ]", "" ).replaceAll( "\\s+", " " ).replaceAll( "^[ _]+", "" )
                     .replaceAll( "[ _]+$", "" ).replace( ' ', '_' );
                 break;
             // Other databases keep the spaces; generateCompositeTable wraps the name in
             // identifier quotes.
             default:
                 break;
        }

        // Example: "Sales EU", "Amount" and id 42 give "Sales EU_Amount_42". A null id is appended
        // as the text "null".
        String startSegment = viewDescription + "_" + columnName;
        String endSegment = "_" + originalColumnId;
        String compositeColumnName = startSegment + endSegment;

        // A maximum of zero or less means no limit is applied.
        if( jdbcInfo.getMaxColumnNameLength() > 0 )
        {
            if( compositeColumnName.length() > jdbcInfo.getMaxColumnNameLength() )
            {
                // Breaches length, so cut the start segment short to keep
                // the end segment.
                int replacementPoint = jdbcInfo.getMaxColumnNameLength() - endSegment.length();

                // Example: limit 10 with end segment "_42" cuts the start to 7 characters, giving
                // "Sales E_42". If the end segment alone reaches the limit, the name is returned
                // over length.
                if( replacementPoint > 0 )
                {
                    compositeColumnName = startSegment.substring( 0, replacementPoint ) + endSegment;
                }
            }
        }

        return compositeColumnName;
    }

    /**
     * Generate a composite table based on the supplied view.
     * @param dba Allows for static connection information to be re-used from
     * other tasks required on a controller.
     * @param view The composite view for which to build the table.
     * @return ActionErrors which lists any errors which occurred processing
     * the method.
     */
    public static ActionErrors generateCompositeTable(
        DBAction dba,
        ReportViewBean view )
    {
        ActionErrors errors = null;
        // A caller-supplied DBAction stays owned by the caller: it is neither committed nor
        // disconnected here. The relationship and schedule updates below are then committed only
        // when the caller commits.
        boolean dbaProvided =
            ( dba != null ) ? true : false;

        // Connection to the source of the composite view.
        DBAction compositeDba = null;

        logger.debug( "Entering generateCompositeTable()" );

        DBAction gcDBA = null;

        try
        {
            if( !dbaProvided )
            {
                dba = new DBAction();
            }

            ViewCache viewCache =
                ViewCache.getInstance();

            ReportViewManager rvDBA =
                new ReportViewManager();

            ReportViewRltshpManager rvrDBA =
                new ReportViewRltshpManager();

            TaskScheduleManager scheduleManager =
                new TaskScheduleManager();

            // Connection to the composite view's own source, where the table is dropped and
            // created. Type info is read from it so column types match that database.
            compositeDba =
                new DBAction( dba, view.getSourceId(), "Generate Composite Table", true );

            // First we need to set up the type data and related information
            // from the reference source.
            Map<Integer, Map<String, Object>> typeInfo =
                buildTypeInfoMap( compositeDba );

            // Check whether the table already exists.
            boolean customView =
                ( DBUtil.getTables(
                    compositeDba,
                    null,
                    null,
                    view.getViewName(),
                    new String[] { "TABLE" },
                    null ).length > 0 ) ? true : false;

            // An existing table of the same name is dropped with its rows, then rebuilt empty
            // below.
            if( customView )
            {
                // Drop the existing table.
                StringBuffer dropCmd = new StringBuffer();

                dropCmd.append( "DROP TABLE " );

                dropCmd.append( view.getViewName() );

                compositeDba.setStmtString( dropCmd.toString() );

                compositeDba.doUpdate();
            }

            // Quote any identifiers.
            String identifierQuoteString =
                compositeDba.getDBInfo().getIdentifierQuoteString();

            String leftQuote = identifierQuoteString;

            String rightQuote = identifierQuoteString;

            // A two-character quote string is taken as an opening and closing pair, e.g. "[]".
            // Anything else is used on both sides.
            if( identifierQuoteString.length() == 2 )
            {
                leftQuote = identifierQuoteString.substring( 0, 1 );
                rightQuote = identifierQuoteString.substring( 1 );
            }

            // Select all sub-elements as defined for the template.
            ArrayList<ReportViewBean> reportViewChildren =
                rvDBA.selectChildViews( dba, view.getViewId(), "CHILDELEMENT" );

            // Child elements come before virtual elements, and columns are written in that order.
            reportViewChildren.addAll(
                rvDBA.selectChildViews( dba, view.getViewId(), "VIRTUAL" ) );

            StringBuffer createCommand = new StringBuffer();

            createCommand.append( "CREATE TABLE " );

            createCommand.append( view.getViewName() );

            createCommand.append( " ( " );

            Map<String, Map<String, Object>>
                childViewTableInfo = null;

            Map<String, Object>
                columnData = null;

            ReportViewBean childView = null;

            int
                counter = 0;

            for( int i = 0; i < reportViewChildren.size(); i++ )
            {
                childView =
                    reportViewChildren.get( i );

                childViewTableInfo =
                    getViewColumnInfo( dba, compositeDba, null, childView.getViewId() );

                // Get the mappings between original field template id and source field templates
                viewCache.getReportFieldTemplates( dba, view.getViewId(), childView.getViewId(), false );

                // We need to include all field templates.
                Map columns = viewCache.getReportFieldTemplates( dba, childView.getViewId(), null, false );

                // One connection per child view, to that child's source, used when resolving
                // column types. It is closed after each child, and again in finally if a failure
                // interrupts the loop.
                gcDBA =
                    new DBAction( dba, childView.getSourceId() );

                Iterator iter = columns.values().iterator();

                while( iter.hasNext() )
                {
                    ReportFieldTemplateBean rft = (ReportFieldTemplateBean)iter.next();

                    if( "CALCFIELD".equals( rft.getRefRltshpTypeCode() ) ||
                        "CALCFIELDSIMPLE".equals( rft.getRefRltshpTypeCode() ) ||
                        "CUSTOMFUNCTION".equals( rft.getRefRltshpTypeCode() ) ||
                        "SQL".equals( rft.getRefRltshpTypeCode() ) ||
                        "FILTER".equals( rft.getFieldTypeCode() ) ||
                        "VIEWLEVELCACHEDFILTERGROUP".equals( rft.getFieldTypeCode() ) )
                    {
                        // Skip calculated, SQL and filter fields.
                        continue;
                    }

                    String columnName = rft.getColumnName();
                    // Key into the child view's column info: the upper-cased, trimmed name plus
                    // the original field template id, e.g. " amount " and 42 give "AMOUNT_42". The
                    // column written to the new table is named by buildCompositeColumnName
                    // instead.
                    columnName = columnName.toUpperCase().trim() + "_" + rft.getOriginalFieldTemplateId();

                    // Truncate the column name if it breaches the maximum length.
                    if( columnName.length() > compositeDba.getDBInfo().getMaxColumnNameLength() )
                    {
                        logger.debug( "Column " + columnName + " breaches column length. (" + columnName.length() + " breaches " + compositeDba.getDBInfo().getMaxColumnNameLength() + ")" );

                        columnName = MIReportGeneratorProcess.createTruncatedColumnName( columnName, rft, true, compositeDba.getDBInfo().getMaxColumnNameLength() ).toUpperCase();
                    }

                    columnData = (Map<String, Object>)childViewTableInfo.get( columnName );

                    if( columnData == null )
                    {
                        // Aborts the whole build. The old table has already been dropped by this
                        // point.
                        throw new Exception( "No type info for column " + columnName + " on view " + childView.getViewId() );
                    }

                    // counter counts only columns actually written, so skipped fields never leave
                    // a stray comma.
                    if( counter > 0 )
                    {
                        createCommand.append( ", " );
                    }

                    counter++;

                    createCommand.append( leftQuote );

                    String compositeColumnName =
                        buildCompositeColumnName(
                            compositeDba.getDBInfo(),
                            childView.getViewDescription(),
                            rft.getColumnName(),
                            rft.getOriginalFieldTemplateId() );

                    logger.debug( "Composite Column: " + compositeColumnName );
                    createCommand.append( compositeColumnName );

                    createCommand.append( rightQuote );

                    createCommand.append( " " );

                    String type = resolveColumnType( columnData, typeInfo, gcDBA, compositeDba );

                    createCommand.append( type );
                }

                if( gcDBA != null )
                {
                    gcDBA.disconnect();
                }
            }

            createCommand.append( " )" );

            // Commit any pending transactions on Sybase ASE.
            if( compositeDba.getDbType() == DBType.SYBASE_ASE )
            {
                compositeDba.commit();
            }

            logger.debug( "Generated sql:\n" + createCommand.toString() );

            compositeDba.setStmtString( createCommand.toString() );

            compositeDba.doUpdate();

            // Committed right after the CREATE, so the table exists before the cache and
            // relationship updates below.
            compositeDba.commit();

            Map<?, ViewElementWrapperBean> viewElements =
                viewCache.getChildElements( dba, compositeDba, view.getViewId() );

            for( ViewElementWrapperBean vew : viewElements.values() )
            {
                if( vew.getIncrementalLoadKey() == null )
                {
                    continue;
                }

                // The new table starts empty, so each stored incremental load value is cleared.
                // Only keys whose change status reads 1 afterwards are written back.
                vew.getIncrementalLoadKey().setValueOne( null );

                if( vew.getIncrementalLoadKey().getEBChangeStat() != 1 )
                {
                    continue;
                }

                rvrDBA.updateReportViewRltshp( 
                    dba, vew.getIncrementalLoadKey() );
            }

            // Remove the view from the cache.
            viewCache.removeView( view.getViewId() );

            // Clear the last run details of the composite view's schedule.
            ArrayList<TaskScheduleBean> schedules =
                scheduleManager.selectTaskSchedules(
                    dba,
                    "COMPOSITEVIEW",
                    "VIEWID",
                    view.getViewId() );

            // Only the first matching schedule is reset.
            if( schedules.size() > 0 )
            {
                TaskScheduleBean tsb =
                    (TaskScheduleBean)schedules.get( 0 );

                tsb.setLastRunGMTDateTime( null );

                tsb.setLastRunDate( null );

                tsb.setLastRunTime( null );

                tsb.setLastRunStatus( null );

                tsb.setLastRunErrorDesc( null );

                tsb.setLastRunUUID( null );

                scheduleManager.updateTaskSchedule( 
                    dba, tsb );
            }

            // Only a connection created here is committed. A caller's connection is left for the
            // caller to commit.
            if( !dbaProvided )
            {
                dba.commit();
            }

        }
        catch( ActionErrorsException e )
        {
            // An ActionErrorsException carries its own errors, which are returned unchanged. Any
            // other failure maps to the generic error.process message.
            errors = e.getErrors();

            return errors;
        }
        catch( Exception e )
        {
            logger.error( "Error: " + e );

            e.printStackTrace();

            errors = new ActionErrors();

            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError( "error.process" ) );

            return errors;
        }
        finally
        {
            // Each close has its own try, so one failing disconnect does not stop the others.
            try
            {
                if( compositeDba != null )
                {
                    compositeDba.disconnect();
                    compositeDba = null;
                }
            }
            catch( Exception e )
            {
                logger.error( e );
            }

            try
            {
                if( gcDBA != null )
                {
                    gcDBA.disconnect();
                    gcDBA = null;
                }
            }
            catch( Exception e )
            {
                logger.error( e );
            }

            try
            {
                if( !dbaProvided && dba != null )
                {
                    dba.disconnect();
                    dba = null;
                }
            }
            catch( Exception e )
            {
                logger.error( e );
            }
        }

        logger.debug( "generateCompositeTable() completed successfully" );

        return null;
    }

}
