package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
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
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.util.CSVColumn;
import com.brinorix.util.SublistIterator;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TreeMap;
import jxl.Sheet;
import com.brinorix.util.Const;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;
import java.util.TreeSet;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.database.jdbc.ColumnarConnection;
import com.brinorix.util.ResultSetUtil;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.i4RequestRegistry;
import java.util.Collection;
import java.util.HashSet;
import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.util.BOFinder;
import com.brinorix.util.IntegerHolder;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.i4DateTime;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.apache.struts.upload.FormFile;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.util.RefCodeList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.ThirdPartyAction;
import com.brinorix.util.UtilComparator;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.pool.DBConnectionManager;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.util.TimeStr;
import javax.servlet.http.HttpServletRequest;
import java.util.Arrays;
import com.brinorix.util.BrowserInfo;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.manager.ReportFieldManager;
import java.util.Comparator;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportFormatManager;
import org.apache.struts.action.ActionMessages;
import com.brinorix.mi.olap.OlapException;
import com.brinorix.mi.olap.XMLAAction;
import java.sql.ParameterMetaData;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.metadata.Member;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.DataType;
import com.brinorix.mi.thirdparty.interfaces.FieldType;
import com.brinorix.util.sql.Predicate;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.util.LanguageInfo;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.custom.format.TextFormatter;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.util.CalculatedFieldValidator;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.data.ViewLevelFilterTemplateCollection;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.util.ProcedureParameter;
import java.sql.SQLWarning;
import com.brinorix.mi.data.ReportFromReportDependencyBean;
import com.brinorix.mi.data.ViewSearchBean;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.util.ViewLevelFilterContext;
import java.util.Calendar;
import com.brinorix.mi.data.ReportFormatBean;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import jxl.BooleanCell;
import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportFilter;
import com.brinorix.process.OrgRefCodeProcess;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import com.brinorix.mi.data.CachedFilterValueBean;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportResult;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.util.ReportFieldTemplateComparator;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.thirdparty.interfaces.FilterMetaData;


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

	
	
	private static final Logger logger = Logger
			.getLogger(com.brinorix.mi.process.MIViewProcess.class);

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

                    columnData = childViewTableInfo.get( columnName );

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

                if( vew.getIncrementalLoadKey().getEBChangeStat() != EntityBean.EBC_UPDATE )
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
                    schedules.get( 0 );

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
								element = uploadDataList2d.get(col).get( iter*batchSize+j);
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
							element = column.get(i);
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
		
	/**
	 * Create table from list of columns 
	 */
	@Deprecated
	public static ActionErrors createCsvTable(ArrayList<CSVColumn> columns, jxl.Sheet sheet, ReportViewBean view, TreeMap<Integer, ArrayList<String>> data, StringHolder dbView) {
		DBAction mainAction = null;
		DBAction destAction = null;
		logger.debug("Entering createCsvTable()");
		
		try {
			mainAction = new DBAction();
			
			StringBuffer CreateViewBuffer = new StringBuffer();
			StringBuffer columnListBuffer = new StringBuffer();
			StringBuffer valuesListBuffer = new StringBuffer();
			
			String csvView = dbView.Value();
			
			ArrayList<String> keyColumns = new ArrayList<String>();
			
			SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			// Reject duplicate column names
			TreeSet<String> columnNames = new TreeSet<String>();
			
			columnListBuffer.append("(");
			valuesListBuffer.append("(");
			
			// Create CSV Table
			destAction = new DBAction(mainAction, view.getSourceId(), "Create Excel Table", true);
			// Create SQL table from spreadsheet
            // Create a mapping for all data types supported
            Map<Integer, Map<String, Object>> typeInfoMap = buildTypeInfoMap(destAction);
			String quote = destAction.getDBInfo().getIdentifierQuoteString();
			boolean quotes = true;
			if (quote.equals(" ")) {
				quotes = false;
			}
			if (quotes) {
				csvView = quote + csvView + quote;
			}
			ReportViewSourceBean sourceBean = ViewCache.getInstance().getSourceBean(mainAction, view.getSourceId());
			if (!UtilString.isNullOrEmpty(sourceBean.getDatabasePath())) {
				if (quotes) {
					csvView = quote + sourceBean.getDatabasePath() + quote + "." + csvView;
				} else {
					csvView = sourceBean.getDatabasePath() + "." + csvView;
				}
			}
			CreateViewBuffer.append("CREATE TABLE ");
			CreateViewBuffer.append(csvView);
			CreateViewBuffer.append(" (");
			
			for (int col = 0; col < columns.size(); col++) {
				String columnName = columns.get(col).getName();
				if (!columnNames.add(columnName)) {
					logger.error("Column name duplicates");
					ActionErrors errors = new ActionErrors();
					ActionError error = new ActionError("error.excel.columnduplicate", columnName);
					errors.add(ActionErrors.GLOBAL_MESSAGE, error);
					return errors;
				}
				String strDataType = columns.get(col).getType();
				String COLUMN_NAME = columnName.replace(" ", "_"); //$NON-NLS-1$
                if (Types.TIMESTAMP == columns.get(col).getTypeCode()) {
                    Map<String, Object> colTypeInfo = typeInfoMap.get(new Integer(Types.TIMESTAMP));
                    if (colTypeInfo == null) {
                        throw new Exception("Type TIMESTAMP unknown for test column on source " + destAction.getSourceId());
                    }
                    strDataType = (String) colTypeInfo.get("LOCAL_DATA_TYPE_NAME");
                    columns.get(col).setType(strDataType);
                }

				if (quotes) {
					COLUMN_NAME = COLUMN_NAME.replace(quote, "");
					strDataType = strDataType.replace(quote, "");
				}
				if (col > 0) {
					CreateViewBuffer.append(", ");
					columnListBuffer.append(", ");
					valuesListBuffer.append(", ");
				}
				if (quotes) {
					CreateViewBuffer.append(quote);
				}
				CreateViewBuffer.append(COLUMN_NAME);
				if (quotes) {
					CreateViewBuffer.append(quote + " ");
				}
				CreateViewBuffer.append(strDataType);
				if (columns.get(col).getFormat() != null) {
					CreateViewBuffer.append(columns.get(col).getFormat());
				}
				if (quotes) {
					columnListBuffer.append(quote);
				}
				columnListBuffer.append(COLUMN_NAME);
				if (quotes) {
					columnListBuffer.append(quote);
				}
				valuesListBuffer.append("?");
				
				//Index all columns marked as key
				if (columns.get(col).getKey()) {
					keyColumns.add(COLUMN_NAME);
				}
			}
			
			CreateViewBuffer.append(")");
			columnListBuffer.append(")");
			valuesListBuffer.append(")");
			
			// Execute SQL statement create CSV table
			destAction.setStmtString(CreateViewBuffer.toString());
			destAction.doUpdate();
			destAction.commit();
			
			// Create indexes on columns marked as key
			for (String COLUMN_NAME:keyColumns) {
				StringBuffer indexStatement = new StringBuffer();
				StringBuffer COLUMN_NAME_NEW = new StringBuffer();
				if (quotes) {
					indexStatement.append(quote);
					COLUMN_NAME_NEW.append(quote);
				}
				indexStatement.append(COLUMN_NAME);
				indexStatement.append("_index");
				COLUMN_NAME_NEW.append(COLUMN_NAME);
				if (quotes) {
					indexStatement.append(quote);
					COLUMN_NAME_NEW.append(quote);
				}
				destAction.setStmtString("CREATE INDEX " + indexStatement.toString() + " ON " + csvView + "(" + COLUMN_NAME_NEW.toString() + ")");
				destAction.doUpdate();
			}
			PreparedStatement exportStatement = destAction.prepareStatement("INSERT INTO " + csvView + " " + columnListBuffer + " VALUES " + valuesListBuffer);

			// Populate CSV table

			if (mainAction.getDBInfo().supportsBatchUpdates()) {

				// import data
				int batchSize = 1000;
				SublistIterator sublist = new SublistIterator(data.get(0), batchSize);

				int batch = 0;
				for (Iterator batchIterator = sublist.iterator(); batchIterator.hasNext();) {
					List batchList = (List) batchIterator.next();
					for (int i=0; i< batchList.size(); i++) {
						for (Integer col : data.keySet()) {
							String value = null;
							if (batch*batchSize+i < data.get(col).size()) {
								value = data.get(col).get(batch*batchSize+i);
							}
							try {
							    if (Types.DECIMAL == columns.get(col).getTypeCode()) {
			                        exportStatement.setBigDecimal(col + 1, new BigDecimal(value));
			                    } else if (Types.BOOLEAN == columns.get(col).getTypeCode()) {
			                        exportStatement.setBoolean(col + 1, Boolean.valueOf(value));
			                    } else if (Types.TIMESTAMP == columns.get(col).getTypeCode()) {
			                        boolean dateSet = false;
			                        java.sql.Timestamp ts = null;
			                        java.util.Date d = null;
			                        try {
			                            d = formatterDateTime.parse(value);
			                            ts = new Timestamp(d.getTime());
			                            dateSet = true;                         
			                        } catch (java.text.ParseException pe) {
			                            // do nothing
			                        }
			                        if (!dateSet) {
			                            try {
			                                d = formatterTime.parse(value);
			                                ts = new Timestamp(d.getTime());
			                                dateSet = true;     
			                            } catch (java.text.ParseException pe) {
			                                // do nothing
			                            }
			                        }  
			                        if (!dateSet) {
			                            try {
			                                d = formatterDate.parse(value);
			                                ts = new Timestamp(d.getTime());
			                                dateSet = true;     
			                            } catch (java.text.ParseException pe) {
			                                // do nothing
			                            }
			                        }                           
			                        exportStatement.setTimestamp(col + 1, ts);
			                    } else {
			                        exportStatement.setObject(col + 1, value);
			                    }
							}  catch (Exception e) {
								exportStatement.setObject(col + 1, null);
							}
						}
						exportStatement.addBatch();
					}
					exportStatement.executeBatch();
					batch++;
				}
				
			} else {
				for (int i=0; i< data.get(0).size(); i++) {
					for (Integer col : data.keySet()) {
						String value = null;
						if (i < data.get(col).size()) {
							value = data.get(col).get(i);
						}
						try {
						    if (Types.DECIMAL == columns.get(col).getTypeCode()) {
		                        exportStatement.setBigDecimal(col + 1, new BigDecimal(value));
		                    } else if (Types.BOOLEAN == columns.get(col).getTypeCode()) {
		                        exportStatement.setBoolean(col + 1, Boolean.valueOf(value));
		                    } else if (Types.TIMESTAMP == columns.get(col).getTypeCode()) {
		                        boolean dateSet = false;
		                        java.sql.Timestamp ts = null;
		                        java.util.Date d = null;
		                        try {
		                            d = formatterDateTime.parse(value);
		                            ts = new Timestamp(d.getTime());
		                            dateSet = true;                         
		                        } catch (java.text.ParseException pe) {
		                            // do nothing
		                        }
		                        if (!dateSet) {
		                            try {
		                                d = formatterTime.parse(value);
		                                ts = new Timestamp(d.getTime());
		                                dateSet = true;     
		                            } catch (java.text.ParseException pe) {
		                                // do nothing
		                            }
		                        }  
		                        if (!dateSet) {
		                            try {
		                                d = formatterDate.parse(value);
		                                ts = new Timestamp(d.getTime());
		                                dateSet = true;     
		                            } catch (java.text.ParseException pe) {
		                                // do nothing
		                            }
		                        }
		                        exportStatement.setTimestamp(col + 1, ts);
		                    } else {
		                        exportStatement.setObject(col + 1, value);
		                    }
						}  catch (Exception e) {
							exportStatement.setObject(col + 1, null);
						}
					}
					try {
						exportStatement.executeUpdate();
					} catch (Exception e) {
						logger.error("Importing spreadsheet, line " + i);
						logger.error("Error: " + e);
						e.printStackTrace();
						ActionErrors errors = new ActionErrors();
						ActionError error = new ActionError("error.process");
						errors.add(ActionErrors.GLOBAL_MESSAGE, error);
						return errors;
					}
					exportStatement.clearParameters();
					if (i%10000 == 0) {
						logger.debug(i + " rows inserted");
					}
					
				}
			}
			destAction.commit();
			return null;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			ActionError error = new ActionError("error.process");
			errors.add(ActionErrors.GLOBAL_MESSAGE, error);
			return errors;
		} finally {
			try {
				if (destAction != null) {	
					destAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			try {
				if (mainAction != null) {	
					mainAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			
		}
	}

    private static String resolveColumnType(Map<String, Object> colTypeInfo, Map<Integer, Map<String, Object>> typeInfoMap, DBAction srcAction, DBAction destAction) throws Exception {
        String colDataType = null;

        // Get type information from dictionary
        DBType srcType = srcAction.getDbType();
        DBType destType = destAction.getDbType();
        Integer dataTypeI = (Integer) colTypeInfo.get("DATA_TYPE");
        String dataTypeName = (String) colTypeInfo.get("DATA_TYPE_NAME");
        if ((srcType == DBType.MYSQL) && (srcType != destType)) {
            // Map unsigned MySQL types to larger data types to avoid loss of
            // data
            if (dataTypeI.intValue() == Types.INTEGER && "INTEGER UNSIGNED".equals(dataTypeName)) {
                dataTypeI = -5;
            } else if (dataTypeI.intValue() == Types.SMALLINT && "SMALLINT UNSIGNED".equals(dataTypeName)) {
                dataTypeI = Types.INTEGER;
            } else if (dataTypeI == Types.TINYINT && "TINYINT UNSIGNED".equals(dataTypeName)) {
                dataTypeI = Types.SMALLINT;
            }
        }
        // Oracle might return a type number with precision and scale set to 0
        if ((srcType == DBType.ORACLE) && (dataTypeI == Types.NUMERIC)) {
            int prec = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            int scale = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            if ((prec <= 0) && (scale <= 0)) {
                dataTypeI = Types.INTEGER;
            }
        }
        //Fix issue with PostgreSql not knowing TEXT types
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT || destType == DBType.NETEZZA) && ("TEXT").equalsIgnoreCase(dataTypeName)) {
            dataTypeI = Types.CLOB;
        }
        int textCharWidth = -1;
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT || destType == DBType.NETEZZA) && destType != srcType && (dataTypeI.intValue() == Types.VARCHAR || dataTypeI.intValue() == Types.LONGVARCHAR)) {
            int charWidth = ((Integer) colTypeInfo.get("CHARWIDTH")).intValue();
            if (charWidth <= 0) {
                charWidth = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            }
            if (charWidth >= 10485760) {
                //Map to TEXT
                if (typeInfoMap.containsKey(new Integer(Types.CLOB))) {
                    dataTypeI = Types.CLOB;
                } else {
                    //No TEXT type, just set width to max for varchar type
                    textCharWidth = 10485760;
                }
            }
        }
        //Fix issue with Oracle not knowing TEXT types
        if (destType == DBType.ORACLE && destType != srcType) {
            if (dataTypeI.intValue() == Types.LONGVARCHAR) {
                dataTypeI = Types.CLOB;
            }
            if (dataTypeI.intValue() == Types.LONGVARCHAR || dataTypeI.intValue() == Types.VARCHAR || dataTypeI.intValue() == Types.CHAR) {
                if ((((Integer) colTypeInfo.get("CHARWIDTH")).intValue()) > 4000) {
                    dataTypeI = Types.CLOB;
                } else {
                    dataTypeI = Types.VARCHAR;
                }
            }
        }
        //Fix issue with SQL Server not knowing TEXT types
        if (destType == DBType.SQL_SERVER && destType != srcType) {
            if (dataTypeI.intValue() == Types.LONGVARCHAR || dataTypeI.intValue() == Types.VARCHAR || dataTypeI.intValue() == Types.CHAR) {
                if ((((Integer) colTypeInfo.get("CHARWIDTH")).intValue()) > 8000) {
                    dataTypeI = Types.CLOB;
                } else {
                    dataTypeI = Types.VARCHAR;
                }
            }
        }
        
        // Resolve against the dictionary of the destination connection

        Map<String, Object> typeInfo = typeInfoMap.get(dataTypeI);
        if (typeInfo != null) {
            colDataType = (String) typeInfo.get("LOCAL_DATA_TYPE_NAME");
        } else {
            throw new Exception("Data type " + dataTypeI + " not found in dest type info");
        }
        // Apply local specifics
        boolean useCharWidth = false;
        boolean useSize = (new Boolean((String) typeInfo.get("PRECISION_REQUIRED"))).booleanValue();
        boolean useScale = (new Boolean((String) typeInfo.get("SCALE_REQUIRED"))).booleanValue();
        useCharWidth = (new Boolean((String) typeInfo.get("CHARWIDTH_REQUIRED"))).booleanValue();
        // Special handling for ORACLE
        if ((destType == DBType.ORACLE) && (dataTypeI.intValue() == Types.INTEGER)) {
            useScale = false;
            useSize = false;
        }
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT) && dataTypeI.intValue() == Types.CLOB) {
            useScale = false;
            useSize = false;
            useCharWidth = false;
        }
        // Retrieve data and check bounds
        int prec = 0;
        int scale = 0;
        if (useSize) {
            prec = (Integer) colTypeInfo.get("PRECISION");
            if (prec > 100) {
                prec = 100;
            }
        }
        if (useScale) {
            Integer scaleInt = (Integer) colTypeInfo.get("SCALE");
            if (scaleInt == null) {
                // No scale found - default to zero
                scaleInt = Const.ZERO;
            }
            scale = scaleInt.intValue();
        }
        if ((destType == DBType.POSTGRESQL || destType == DBType.REDSHIFT) && useSize && useScale && prec <= 0 && scale <= 0) {
            useSize = false;
            useScale = false;
        }
        if (useSize) {
            if (prec < destAction.getDBInfo().getNumericMinimumBounds()) {
                prec = destAction.getDBInfo().getNumericMinimumBounds();
            } else if (prec > destAction.getDBInfo().getNumericMaximumBounds()) {
                prec = destAction.getDBInfo().getNumericMaximumBounds();
            }
        }
        if (useScale) {
            if (scale < 0) {
                scale = 0;
            }
            if (scale > destAction.getDBInfo().getNumericMaximumBounds()) {
                scale = destAction.getDBInfo().getNumericMaximumBounds();
            }
        }

        // Add parameters
        if (useCharWidth) {
            int charWidth = textCharWidth;
            if (charWidth <= 0) {
                charWidth = ((Integer) colTypeInfo.get("CHARWIDTH")).intValue();
            }
            if (charWidth <= 0) {
                charWidth = ((Integer) colTypeInfo.get("PRECISION")).intValue();
            }
            if (charWidth <= 0) {
                charWidth = 100;
            }
            colDataType += "(";
            colDataType += String.valueOf(charWidth);
            colDataType += ")";
        } else if (useSize || useScale) {
            colDataType += "(";
            if (useSize) {
                colDataType += String.valueOf(prec);
                if (useScale) {
                    colDataType += ", ";
                }
            }
            if (useScale) {
                colDataType += String.valueOf(scale);
            }
            colDataType += ")";
        }
        // Sybase ASE columns are declared nullable explicitly
        if (destType == DBType.SYBASE_ASE) {
            colDataType += " null";
        }

        return colDataType;
    }

    private static void processViews(DBAction srcAction, DBAction destAction, ReportViewBean srcView, ReportViewBean destView) throws Exception {
			boolean updateStats = false;
			populateViewTable(srcAction, destAction, srcView, destView, updateStats);
	}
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

    /**
     * Reads the column metadata of the view's virtual table SQL through the source connection and
     * fills the available fields and scales, keyed by column name. Connections passed in are left
     * open, and only those created here are disconnected in finally. It returns null on success.
     * On failure it returns a load error only when reportError is true, otherwise null, so in that
     * mode a failure looks the same as success.
     */
    public static ActionErrors loadVirtualColumns(DBAction action, DBAction sourceAction, ViewElementWrapperBean elementWrapper, boolean reportError)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        int iColumn;
        ResultSet rs = null;
        try
        {
            if (null == action)
            {
                action = new DBAction();
            }
            else
            {
                oActionPassed = true;
            }
            if (null == sourceAction)
            {
                // The source connection is opened from the main action for the view's source id,
                // so the main action must exist first.
                sourceAction = new DBAction(action, elementWrapper.getReportView().getSourceId(), "Load Virtual Columns", false);
            }
            else
            {
                oSourceActionPassed = true;
            }
            DBType oDbType = sourceAction.getDbType();
            // Drops the field list from any earlier load before the columns are read again.
            elementWrapper.setAvailableFields(null);
            rs = selectForMetaData(sourceAction, elementWrapper.getVirtualTableSql());
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            String prefix = null;
            String suffix = null;
            int unknownColumnCount = 0;
            for (iColumn = 1; iColumn <= columnCount; iColumn++)
            {
                // The label is preferred so that SQL aliases become the field names. The physical
                // column name is used only when the driver gives no label.
                String columnName = metaData.getColumnLabel(iColumn);
                if (columnName == null || columnName.length() == 0)
                {
                    columnName = metaData.getColumnName(iColumn);
                }
                int columnType = metaData.getColumnType(iColumn);
                String columnTypeName = metaData.getColumnTypeName(iColumn);
                // map Oracle specific column types onto standard JDBC types
                if (oDbType == DBType.ORACLE)
                {
                    // Oracle DATE carries a time of day, so it is treated as TIMESTAMP to keep the
                    // time part. Oracle NVARCHAR and NVARCHAR2 reported as OTHER are treated as
                    // VARCHAR.
                    switch (columnType)
                    {
                        case java.sql.Types.DATE:
                            columnType = java.sql.Types.TIMESTAMP;
                            break;
                        case java.sql.Types.OTHER:
                            if ("nvarchar".equalsIgnoreCase(columnTypeName) || "nvarchar2".equalsIgnoreCase(columnTypeName))
                            {
                                columnType = java.sql.Types.VARCHAR;
                            }
                            break;
                    }
                }
                String sColumnType = MIReportProcess.getColumnType(columnType, elementWrapper.getReportView().getSourceId(), columnTypeName);
                // Names still empty after the fallback get generated keys numbered among the
                // unnamed columns only. For example, if the third and fifth columns are unnamed
                // they become UnknownName1 and UnknownName2, so neither overwrites the other.
                if (columnName.equals(""))
                {
                    columnName = "UnknownName" + (++unknownColumnCount);
                }
                // A repeated column name replaces the earlier entry in both maps, so the last
                // column with that name wins.
                elementWrapper.getAvailableFields().put(columnName, sColumnType);
                elementWrapper.getFieldScales().put(columnName, new Integer(metaData.getScale(iColumn)));
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            if (reportError)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                return errors;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            // The result set is closed before its connection is disconnected. Each cleanup step
            // has its own try, so one failure does not skip the steps after it.
            try
            {
                if (rs != null && sourceAction != null)
                {
                    sourceAction.closeResultSet(rs);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        return null;
    }

    /**
     * Replaces the contents of the caller's templateMap in place with this view's field templates.
     */
    public static ActionErrors loadViewTemplates(DBAction action, Integer iViewId, Map<Integer, ReportFieldTemplateBean> templateMap)
    {
        boolean oActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        logger.debug("Entering loadViewTemplates()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
            Map<Integer, ReportFieldTemplateBean> templates = manager.selectReportFieldTemplates(action, iViewId, null, false);
            logger.debug("Loaded  Views Field Templates: " + templates.size());
            // The map is cleared only after the select succeeds, so a failed select leaves the
            // caller's map unchanged.
            templateMap.clear();
            templateMap.putAll(templates);
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        finally
        {
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadViewTemplates() completed successfully");
        return null;
    }

    /**
     * The schedule is set to null first, so a view that is not composite, or a composite view with
     * no schedule, ends up with no schedule on the form.
     */
    public static ActionErrors loadViewSchedule(DBAction action, MIForm MIForm)
    {
        boolean oActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        logger.debug("Entering loadViewSchedule()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            MIForm.setSwb(null);
            if ("COMPOSITE".equals(MIForm.getRvb().getViewTypeCode()))
            {
                TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
                ArrayList<TaskScheduleBean> taskSchedules = taskScheduleManager.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", MIForm.getRvb().getViewId());
                if (taskSchedules.size() > 0)
                {
                    // When several schedules exist, only the first one is used.
                    TaskScheduleBean taskSchedule = taskSchedules.get(0);
                    ScheduleWrapperBean schedule = new ScheduleWrapperBean(taskSchedule);
                    MIForm.setSwb(schedule);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        finally
        {
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadViewSchedule() completed successfully");
        return null;
    }

    /**
     * Stores the spreadsheet view on the form and returns null in every path, including a missing
     * view or an exception. Callers have to check getCsvRvb() for null. A sourceAction passed in
     * is left open, and none is created here.
     */
    public static ActionErrors loadSpreadsheetView(DBAction action, DBAction sourceAction, MIForm form, Integer viewId)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering loadView()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            ReportViewBean reportViewBean = ViewCache.getInstance().getSpreadsheetReportView(action, viewId);
            // The view is set before the null check, so a missing view also clears any earlier
            // spreadsheet view on the form.
            form.setCsvRvb(reportViewBean);
            if (reportViewBean == null)
            {
                logger.warn("View not found: " + viewId);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return null;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadView() completed successfully");
        return null;
    }

    /**
     * Fills the form with the view, its cache period, schedule, source, elements, SQL, templates,
     * last modifier name and security. It returns a load error when the view is missing or any
     * step throws.
     */
    public static ActionErrors loadView(DBAction action, DBAction sourceAction, MIForm form, Integer viewId)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering loadView()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            ReportViewSourceManager sourceManager = new ReportViewSourceManager();
            ReportFieldConverterManager converterManager = new ReportFieldConverterManager();
            ReportFieldParameterManager parmManager = new ReportFieldParameterManager();

            ViewCache oCache = ViewCache.getInstance();

            ReportViewBean reportViewBean = oCache.getReportView(action, viewId);
            if (reportViewBean == null)
            {
                logger.warn("View not found: " + viewId);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                return errors;
            }
            form.setRvb(reportViewBean);

            int defaultCacheHours = 0;
            if (reportViewBean.getDefaultCachePeriod() != null)
            {
                // The cache period is stored in seconds and shown in whole hours, and integer
                // division drops the remainder. For example, 5400 seconds shows as 1 hour.
                defaultCacheHours = reportViewBean.getDefaultCachePeriod().intValue() / 3600;
            }
            form.setDefaultCache(new Integer(defaultCacheHours));

            // Resets the schedule fields so values from a previously loaded view do not carry over
            // to this one.
            form.setSwb(null);
            form.setStartTime(null);
            form.setDayOfWeek(null);
            form.setMinutes(0);
            if ("COMPOSITE".equals(reportViewBean.getViewTypeCode()))
            {
                TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
                ArrayList<TaskScheduleBean> taskSchedules = taskScheduleManager.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", viewId);
                if (taskSchedules.size() > 0)
                {
                    TaskScheduleBean taskSchedule = taskSchedules.get(0);
                    ScheduleWrapperBean schedule = new ScheduleWrapperBean(taskSchedule);
                    form.setSwb(schedule);
                }
            }

            form.getSwb().setAdvanced(true);

            ReportViewSourceBean reportViewSource = oCache.getSourceBean(action, reportViewBean.getSourceId());

            form.setRvsb(reportViewSource);

            Map elementMap = null;
            Map templateMap = null;
            String viewSQL = null;

            // Elements, SQL and templates are loaded only for relational sources. For any other
            // source the form gets null for all three.
            if (reportViewSource.isRelationalSource())
            {
                if (oSourceActionPassed == false)
                {
                    sourceAction = new DBAction(action, reportViewBean.getSourceId(), "Load View", false);
                }
                elementMap = oCache.getChildElements(action, sourceAction, viewId);
                // These view types keep their SQL as stored text. Procedure views instead load
                // their parameters and call the procedure.
                if ("DRAGANDDROP".equals(reportViewBean.getViewTypeCode()) || "COMPOSITE".equals(reportViewBean.getViewTypeCode()) || "FREEHANDSQL".equals(reportViewBean.getViewTypeCode()))
                {
                    viewSQL = MIViewProcess.loadViewSQL(action, reportViewBean);
                }
                else if ("PROCEDURE".equals(reportViewBean.getViewTypeCode()))
                {
                    // Empty Objects
                    form.getProcedureColumns().clear();
                    form.getProcedureMeta().clear();
                    form.getProcedureParameters().clear();
                    // Load Input Params
                    form.setProcedureParameters(loadProcedureFilters(action, reportViewBean));
                    callStoredProcedure(action, reportViewBean, form);
                }
                templateMap = oCache.getReportFieldTemplates(action, viewId, null, true);
            }

            form.setViewElements(elementMap);
            form.setViewSQL(viewSQL);
            form.setTemplateMap(templateMap);

            // load last modifier name
            if (reportViewBean.getIpLastModifier() != null && !Const.ZERO.equals(reportViewBean.getIpLastModifier()))
            {
                // nameMap keeps names across loads, so the name is looked up only for an id not
                // yet in it. A null or zero id is skipped, and a null name is not stored, so that
                // id is looked up again on the next load.
                if (!form.getNameMap().containsKey(reportViewBean.getIpLastModifier()))
                {
                    PersonManager manager = new PersonManager();
                    String sName = manager.loadName(action, reportViewBean.getIpLastModifier());
                    if (sName != null)
                    {
                        form.getNameMap().put(reportViewBean.getIpLastModifier(), sName);
                    }
                }
            }

            // Any non-null result from loadViewSecurity is replaced by a generic load error, so
            // its own messages never reach the caller.
            ActionErrors errors = loadViewSecurity(form);
            if (errors != null)
            {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                return errors;
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadView() completed successfully");
        return null;
    }

    /**
     * Maps the view's procedure relationships by parent column name. Two entries with the same
     * name keep whichever the iteration reaches last. Errors are thrown to the caller.
     */
    public static HashMap<String, ReportViewRltshpBean> loadProcedureFilters(DBAction action, ReportViewBean reportViewBean) throws Exception
    {
        ReportViewRltshpManager oRltshpMgr = new ReportViewRltshpManager();
        Map<String, ReportViewRltshpBean> rltshpMap = oRltshpMgr.selectProcedureRltshps(action, reportViewBean.getViewId());

        HashMap<String, ReportViewRltshpBean> procedureParameters = new HashMap<String, ReportViewRltshpBean>();

        Iterator<ReportViewRltshpBean> iter = rltshpMap.values().iterator();
        while (iter.hasNext())
        {
            ReportViewRltshpBean viewRltshpBean = iter.next();
            procedureParameters.put(viewRltshpBean.getParentColumnName(), viewRltshpBean);
        }

        return procedureParameters;
    }

    /**
     * Resolves the view's SQL text in one of three ways. MDX reports take it from the first report
     * header. Views with a null or zero document id use the inline text. All others decode the
     * stored document as UTF-8. Any failure is logged as a warning and returns null, so null means
     * either no SQL or a failed load.
     */
    public static String loadViewSQL(DBAction action, ReportViewBean form)
    {
        boolean oActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        logger.debug("Entering loadViewSQL()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            if ("MDXREPORT".equals(form.getViewTypeCode()))
            {
                ReportHeaderManager headerManager = new ReportHeaderManager();
                ArrayList<Integer> viewIds = new ArrayList<Integer>();
                viewIds.add(form.getViewId());
                Map<Integer, List<ReportHeaderBean>> headerMap = headerManager.selectReportHeaders(action, viewIds);
                List<ReportHeaderBean> headers = headerMap.get(form.getViewId());
                // Only the first header's text is used. A missing header list throws, and the
                // catch turns that into null.
                return (headers.get(0)).getSQLText();
            }
            else if (form.getSQLDocumentId() == null || Const.ZERO.equals(form.getSQLDocumentId()))
            {
                // Text that is only whitespace counts as missing.
                if (form.getSQLText() != null && form.getSQLText().trim().length() > 0)
                {
                    return form.getSQLText();
                }
                else
                {
                    throw new Exception("SQL Document Id is NULL!");
                }
            }
            else
            {
                DocumentCache cache = DocumentCache.getInstance();
                byte[] data = cache.getDocumentData(action, form.getSQLDocumentId());
                if (data == null)
                {
                    throw new Exception("Error loading document data");
                }
                return new String(data, "UTF-8");
            }
        }
        catch (Exception e)
        {
            logger.warn(e);
        }
        finally
        {
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        return null;

    }

    /**
     * Generates sample SQL for the form's view and stores it on the form, without saving or
     * committing anything. Errors from ActionErrorsException are returned unchanged. Other
     * generation failures give error.process, and failures elsewhere give error.process.save.
     */
    public static ActionErrors generateSampleViewSql(DBAction action, DBAction sourceAction, MIForm form, SessionBean sessionBean)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering generateSampleViewSql()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            if (oSourceActionPassed == false)
            {
                sourceAction = new DBAction(action, form.getRvb().getSourceId(), "Generate Sample View SQL", false);
            }
            // Starts empty rather than null, so the form gets a non-null value once generation
            // returns.
            String viewSQL = "";
            try
            {
                viewSQL = MIReportGeneratorProcess.generateSampleSQL(form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(), form.getRvb().getViewId(), action, sourceAction, null, 0);
            }
            catch (ActionErrorsException e)
            {
                return e.getErrors();
            }
            catch (Exception e)
            {
                logger.error("sql generation failed: " + e, e);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                return errors;
            }
            form.setSampleViewSQL(viewSQL);
        }
        catch (ActionErrorsException e)
        {
            return e.getErrors();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("generateSampleViewSql() completed successfully");
        return null;
    }

    public static ActionErrors generateAndSaveViewSQL(DBAction action, DBAction sourceAction, MIForm form, SessionBean sessionBean)
    {
        return generateAndSaveViewSQL(action, sourceAction, form, sessionBean, false);
    }

    /**
     * With preview true, this only generates the SQL and sets it on the form; the cache, the
     * stored SQL and the transaction are untouched. With preview false, it also evicts the cached
     * view, saves the SQL and commits.
     */
    public static ActionErrors generateAndSaveViewSQL(DBAction action, DBAction sourceAction, MIForm form, SessionBean sessionBean, boolean preview)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering generateAndSaveViewSQL()");
        String viewSQL = null;
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            if (oSourceActionPassed == false)
            {
                sourceAction = new DBAction(action, form.getRvb().getSourceId(), "Generate and Save View SQL", false);
            }
            if (preview == false)
            {
                // Eviction happens before generation, so the cached view is dropped even if
                // generation or saving fails later.
                ViewCache.getInstance().removeView(form.getRvb().getViewId());
            }
            // generateViewSQL may throw ActionErrorsException
            try
            {
                viewSQL = MIReportGeneratorProcess.generateViewSQL(form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(), form.getRvb().getViewId(), action, sourceAction, true, null, false, -1);
            }
            catch (ActionErrorsException e)
            {
                return e.getErrors();
            }
            catch (Exception e)
            {
                logger.error("sql generation failed: " + e, e);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                return errors;
            }
            // Null SQL is not saved but is still set on the form.
            if (viewSQL != null && preview == false)
            {
                ActionErrors errors = saveViewSQL(action, form.getRvb(), sessionBean, viewSQL);
                if (errors != null)
                {
                    return errors;
                }
            }

            form.setViewSQL(viewSQL);
            // Commits only a connection opened here; a passed-in action is left for the caller to
            // commit.
            if (preview == false && oActionPassed == false)
            {
                action.commit();
            }
        }
        catch (ActionErrorsException e)
        {
            return e.getErrors();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("generateAndSaveViewSQL() completed successfully");
        return null;
    }

    /**
     * Returns null early in three cases: the session has SKIPSCHEMACHECK, the org parameter
     * CHECKSCHEMAFORUSER is not "TRUE" (ignoring case), or the view is not DRAGANDDROP. Without a
     * session bean it falls back to the current request's session.
     */
    public static ActionErrors listInaccessibleFieldsForView(DBAction action, DBAction sourceAction, Integer viewId, HashSet<Integer> inaccessibleFieldIds, SessionBean sessionBean)
    {
        if (sessionBean == null)
        {
            sessionBean = i4RequestRegistry.getInstance().getCurrentSessionBean();
        }
        if (sessionBean != null && sessionBean.hasFunction("SKIPSCHEMACHECK"))
        {
            return null;
        }
        boolean bUserSchemaCheckEnabled = false;
        try
        {
            OrgCache oCache = OrgCache.getInstance();
            String sParmValue = oCache.getOrgParm(Const.UNO, "CHECKSCHEMAFORUSER");
            if (sParmValue != null && sParmValue.equalsIgnoreCase("TRUE"))
            {
                bUserSchemaCheckEnabled = true;
            }
            // This early return is inside the try. If reading the parameter throws, the method
            // carries on with the check instead of skipping it.
            if (!bUserSchemaCheckEnabled)
            {
                return null;
            }
        }
        catch (Exception e)
        {
            logger.error("Could not load OrgCache!");
            e.printStackTrace();
        }

        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }

        logger.debug("Entering listInaccessibleFieldsForView()");
        ViewCache oViewCache = ViewCache.getInstance();
        ReportViewBean oReportViewBean = oViewCache.getReportView(action, viewId);
        // Only drag-and-drop views have their fields checked.
        if (oReportViewBean.getViewTypeCode().equals("DRAGANDDROP") == false)
        {
            return null;
        }

        Collection<ReportFieldTemplateBean> oReportFieldTemplates = oViewCache.getReportFieldTemplates(action, viewId, null, true, true).values();
        return listInaccessibleFieldsFromList(action, sourceAction, viewId, oReportFieldTemplates, inaccessibleFieldIds);
    }

	private static final String		lockCloning	= "LOCK_CLONING";


	/**
	 * Collects the field templates of a drag and drop report whose columns are no longer accessible in their sub views.
	 * 
	 * @param	action - database connection used for reading the view
	 * @param	secondAction - connection to the view's data source, opened when null
	 * @param	reportDefinition - report whose fields are checked
	 * @param	inaccessibleTemplateIds - receives the ids of the inaccessible field templates
	 * @param	sesBean - session of the current user, taken from the request registry when null
	 * 
	 * @return	null
	 */
	public static ActionErrors listInaccessibleFieldsForReport( DBAction action, DBAction secondAction, ReportDefinitionBean reportDefinition, HashSet<Integer> inaccessibleTemplateIds, SessionBean sesBean )
	{
		String			methodName	= "listInaccessibleFieldsForReport" ;

		// Without a report or its view there is nothing to check.
		if ( reportDefinition == null || reportDefinition.getReportView() == null )
		{
			return null;
		}
		
		if ( sesBean == null )
		{
			i4RequestRegistry requestRegistry	= null ;
			requestRegistry = i4RequestRegistry.getInstance();
			sesBean = requestRegistry.getCurrentSessionBean();
		}
		// With no session found, the check is not skipped. Only a session holding SKIPSCHEMACHECK
		// skips it.
		if ( sesBean != null )
		{
			
			if ( sesBean.hasFunction("SKIPSCHEMACHECK"))
			{
				return null;
			}
		}		
		
		// Check if system check is to be performed
		try
		{
			boolean	doCheck = false;

			// The check runs only when this org parameter equals TRUE, ignoring case. If OrgCache
			// fails, the error is logged and the check still runs.
			String checkInaccessibleSchemaParm	= OrgCache.getInstance().getOrgParm( Const.UNO, "CHECKSCHEMAFORUSER");
			doCheck = "TRUE".equalsIgnoreCase(  checkInaccessibleSchemaParm );

			if ( !doCheck ) 
			{
				return null;
			}		 					
		}
		catch ( Exception exo) 
		{
			logger.error("Could not load OrgCache!");
			exo.printStackTrace();
		}		

		String			warnings	= null ;
		boolean	doActionCommit	= ( action == null ? true : false ),
		doSecondActionCommit	= ( secondAction == null ? true : false );

		logger.debug( "Entering " + methodName + "()" );

		ViewCache vcache = ViewCache.getInstance();
		
		ReportViewBean	templateView = vcache.getReportView( action, reportDefinition.getReportHeader().getViewId());

		// Drag and drop is the only view type whose sub view columns are checked.
		if ( !templateView.getViewTypeCode().equals( "DRAGANDDROP" ) )
		{
			// currently only check for inaccessible columns on drag & drop view.
			return null;
		}
		
		// build list of sub view templates for each field.
		HashMap<Integer, ReportFieldTemplateBean> subViewTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
		
		Iterator<Integer> itFieldsFromReport = reportDefinition.getFields().keySet().iterator();
		while( itFieldsFromReport.hasNext() )
		{
			Integer key = itFieldsFromReport.next();
			ReportFieldTemplateBean fieldTemplateBean = reportDefinition.getTemplateForField(key);
			// Only fields with a sub view id that is neither null nor zero are collected. Keying
			// by field key keeps one entry per field.
			if ( fieldTemplateBean.getSubViewId() != null && !Const.ZERO.equals(fieldTemplateBean.getSubViewId()) )
			{
				ReportFieldTemplateBean reportFieldTemplateBean = reportDefinition.getTemplateForField(key);
				subViewTemplates.put(key, reportFieldTemplateBean);
			}
		}
		
		// continue listing inaccessible fields from the sub view templates
		return listInaccessibleFieldsFromList( action, secondAction, reportDefinition.getReportHeader().getViewId(), subViewTemplates.values(), inaccessibleTemplateIds);
	}

	
	/**
	 * Adds to inaccessibleTemplateIds the ids of templates whose column is missing from their sub
	 * view. It returns null whether or not any are found, and exceptions are only printed.
	 */
	public static ActionErrors listInaccessibleFieldsFromList( DBAction action, DBAction secondAction, Integer reportViewId, Collection<ReportFieldTemplateBean> reportFieldTemplateBeans, HashSet<Integer> inaccessibleTemplateIds )
	{
		String			methodName	= "listInaccessibleFieldsFromList" ;
		String			warnings	= null ;
		boolean	doActionCommit	= ( action == null ? true : false ),
				doSecondActionCommit	= ( secondAction == null ? true : false );
		logger.debug( "Entering " + methodName + "()" );

		ViewCache vcache = ViewCache.getInstance();			
		ReportViewBean	templateView = vcache.getReportView( action, reportViewId );
		
		try 
		{
			// A data source connection is opened on the view's source only when the caller gave
			// none. Only a connection opened here is disconnected in finally.
			if(  doSecondActionCommit )
			{
				secondAction = new DBAction( action, templateView.getSourceId(), "Testing Column Access for view: " + reportViewId, false );
			}
			Map<String, ViewElementWrapperBean> eleMap	= vcache.getChildElements( action, secondAction, reportViewId );
			HashMap <Integer, HashSet> subViewsAnalysed = new HashMap<Integer, HashSet>();	
			
		   Iterator <ReportFieldTemplateBean> it = reportFieldTemplateBeans.iterator();
		   
		   while (it.hasNext())
		   {
			   ReportFieldTemplateBean element = it.next();
			   					   
			   // Each sub view's columns are loaded once per call and cached by sub view id. An
			   // empty set is cached too, so every named plain column in that sub view is reported
			   // inaccessible without querying again.
			   HashSet subViewColumns = subViewsAnalysed.get( element.getSubViewId() );
			   if ( subViewColumns == null )
			   {
				   subViewColumns = loadColumnsForSubView( secondAction, element.getSubViewId(), eleMap, true );
				   subViewsAnalysed.put( element.getSubViewId(), subViewColumns );
				   if ( subViewColumns.isEmpty() ) 
				   {
					   logger.debug( "Sub View: " +  element.getSubViewId() + " has not returned any column definitions");
				   }				   					
			   }
			   
			   // Only plain columns are checked: fields with a reference relationship type or
			   // without a column name are never reported. The name is upper-cased because the sub
			   // view columns were loaded with asUpper set to true.
			   if ( element.getRefRltshpTypeCode() == null && element.getColumnName() != null && !subViewColumns.contains( element.getColumnName().toUpperCase() ))
			   {
				   logger.debug( "Inaccessible Column: " + element.getColumnName() );
				   inaccessibleTemplateIds.add(element.getFieldTemplateId() );
			   }
		  } 
			

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{			
			try
			{
				if ( doSecondActionCommit && secondAction != null )
				{
					secondAction.disconnect();
				}
			}
			catch ( Exception e )
			{
			}
		}			
		return null;
	}

	/**
	 * Builds the set of column names the sub view exposes. It returns an empty set when the sub
	 * view is not in eleMap or its templates cannot be built, because the exception is swallowed.
	 * Callers cannot tell that case from a sub view with no columns.
	 */
	public static HashSet loadColumnsForSubView( DBAction action, Integer subviewId, Map<String, ViewElementWrapperBean> eleMap, boolean asUpper )
	{
		HashSet subViewColumns = new HashSet();
		ViewElementWrapperBean ewb 	= eleMap.get( subviewId.toString());
		
		try 
		{		
			ReportViewBean	subView		= ewb.getReportView();			
			ArrayList<ReportFieldTemplateBean> fields =  buildTableFieldTemplates(action, subView );
			
			Iterator<ReportFieldTemplateBean> itFields = fields.iterator();
			while(itFields.hasNext())
			{
				ReportFieldTemplateBean ft  = itFields.next();
				// Only non-null names are upper-cased. A null column name still goes into the set
				// unchanged.
				if ( asUpper && ft.getColumnName() != null )
				{
					subViewColumns.add( ft.getColumnName().toUpperCase() );
				}
				else
				{
					subViewColumns.add( ft.getColumnName() );
				}				
			}
		} 
		catch (Exception e5) 
		{					
		}

		return subViewColumns;
	}

	/**
	 * Marks fields whose columns no longer exist in their table as DISCONNECTED and drops them
	 * from the element's name map. Composite and report views are not checked.
	 */
	public static ActionErrors validateViewFields( DBAction action, MIForm form )
	{
		ActionErrors errors = null;
		boolean doActionCommit	= ( action == null ? true : false );
		Iterator<ViewElementWrapperBean> itViewElements = form.getViewElements().values().iterator();
		
		if ( "COMPOSITE".equals( form.getRvb().getViewTypeCode()) )
		{
			logger.debug( "View is Composite" );
			return null;
		}
		if ( "REPRT".equals( form.getRvb().getViewTypeCode()) )
		{
			logger.debug( "View is Report" );
			return null;
		}
		
		while (itViewElements.hasNext()) 
		{
			ViewElementWrapperBean viewElement = itViewElements.next();
			
			Map<String, ?> whiteList = null;
						
			if ( "VIRTUAL".equals( viewElement.getReportView().getViewTypeCode()) )
			{
				whiteList = viewElement.getAvailableFields();
			}
			else
			{
				String viewName		= viewElement.getReportView().parseViewName().ViewName;
				// named uppercase 
				Map availTableMap = (Map) form.getAvailableTables().get( viewName.toUpperCase().trim());
				if ( availTableMap != null )
				{
					if (availTableMap.get("COLUMN_INFO")  == null )
					{
						// load columns if not yet loaded
						loadColumns(form, form.getRvb().getSourceId(), viewName.toUpperCase());
						// The map is read again after loadColumns, because the entry may have been
						// replaced rather than filled in place.
						availTableMap = (Map) form.getAvailableTables().get( viewName.toUpperCase().trim());
					}
					Map<String, Boolean> colMap = (Map<String, Boolean>)availTableMap.get("COLUMN_INFO");			
					colMap.keySet().iterator();
					whiteList = colMap;
				}
				else
				{
					// The view is not listed among the available tables, so the whitelist is empty
					// and every field of this element is disconnected.
					whiteList = new HashMap<String, Boolean>();
				}
			}
			
			Map<String, ReportFieldTemplateBean> fieldTemplates = viewElement.getReportFieldTemplateNameMap();
			
			ArrayList<String> deletedList = new ArrayList<String>();
			for (Iterator<ReportFieldTemplateBean> iterator = fieldTemplates.values().iterator(); iterator.hasNext();) 
			{
				ReportFieldTemplateBean fieldTemplateBean = iterator.next();
				// The match is exact on the stored column name, so it is case-sensitive.
				if ( whiteList.containsKey( fieldTemplateBean.getColumnName()) )
				{
					logger.debug( "Column Available: " + fieldTemplateBean.getColumnName() );
				}
				else
				{
					logger.debug( "Column NOT Available: " + fieldTemplateBean.getColumnName() );
					fieldTemplateBean.setStatusCode("DISCONNECTED");
					try 
					{
						// With no caller connection, each disconnected field gets its own
						// connection and commit. Updates committed before a later failure stay
						// committed.
						if ( doActionCommit )
						{
							action = new DBAction();
						}
						ReportFieldTemplateManager reportFieldTemplateManager = new ReportFieldTemplateManager();
						reportFieldTemplateManager.updateReportFieldTemplate( action, fieldTemplateBean);
						deletedList.add( fieldTemplateBean.getColumnName() );
						if ( doActionCommit )
						{
							action.commit();
						}
					}
					catch (Exception e) 
					{
						logger.error( "Error: " + e);
						e.printStackTrace();
						errors = new ActionErrors ();		
						errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
					}
					finally
					{
						try
						{
							if ( doActionCommit && action != null )
							{
								action.disconnect();
							}
						}
						catch (Exception e) 
						{
							logger.error( e);
						}				
					}
					if ( errors != null )
					{
						// Stops at the first failed update. The remaining fields are not
						// processed, and this element's removal list is not applied.
						return errors;
					}
				}
			}
			// Fields are removed only after the loop over the same map's values has finished.
			// Removing inside that loop would throw ConcurrentModificationException.
			Iterator<String> itdeletedList = deletedList.iterator();
			while ( itdeletedList.hasNext() )
			{
				String fieldname = itdeletedList.next(); 
				viewElement.getReportFieldTemplateNameMap().remove(fieldname);
			}
		}
		return null;
	}
	
	/**
	 * Stores an uploaded Excel file as a new document and links its id to the view. Every call
	 * creates a new document, even if one is already linked.
	 */
	public static ActionErrors saveViewXls(DBAction action, ReportViewBean rvb, SessionBean sesBean, FormFile fileIn, String sql)
	{
		ActionErrors errors = null;
		String methodName	= "saveViewXls";
		
		boolean doActionCommit	= ( action == null ? true : false );
		
		logger.debug( "Entering " + methodName + "()" );
		
		try
		{
			if ( doActionCommit )
			{
				action = new DBAction();
			}
			
			// All last-modified values come from this one GMT instant, so date, time and combined
			// stamp agree.
			GregorianCalendar	todaysDate		= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			FileUpload myServiceController = (FileUpload) BOFinder.getInstance().find( FileUpload.class.getName());  
			
			DocumentItemBean documentItemBean = new DocumentItemBean();
			
			documentItemBean.setDocumentTypeCode( "VIEWXLS");
			documentItemBean.setDocumentCode( "XLS");
			documentItemBean.setMediaTypeCode( "VIEWXLS" );
			documentItemBean.setStatusCode( "OPEN");
			documentItemBean.setIpOrg( sesBean.getOrgBean().getIpOrg());
			documentItemBean.setSubjectTypeCode( "VIEW");
			documentItemBean.setSubjectId( rvb.getViewId());
			documentItemBean.setIpCreator( sesBean.getPrsnBean().getIpPerson());
			documentItemBean.setIpLastReviewer( sesBean.getPrsnBean().getIpPerson());
			documentItemBean.setShortDescription( "XLS" );
			documentItemBean.setDescription( "File for Excel view: " + rvb.getViewName());
			documentItemBean.setLocationCode( "INTERNAL");
			documentItemBean.setSubjectAccessCode( "GLOBAL" );

			DocumentRevisionBean revision	= new DocumentRevisionBean();
				
			revision.setRevisionStatusCode( "OPEN" ); 
			revision.setFileName( fileIn.getFileName());
			revision.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
			revision.setModifyTypeCode( "CREATE" );
			revision.setPublishFlag( Boolean.TRUE );
			revision.setFileExtention( "xls" );
			
			myServiceController.uploadDocument( action, documentItemBean, revision, fileIn );		
			// The document id is only known after uploadDocument has inserted the document.
			rvb.setSQLDocumentId( documentItemBean.getDocumentId());			
			ReportViewManager manager = new ReportViewManager();
			
			rvb.setLastModifiedGMTDateTime( i4DateTime.getAsYYMMDDhhmmss( todaysDate ));
			rvb.setLastModifiedDate( i4DateTime.getAsSQLDate( todaysDate ));
			rvb.setLastModifiedTime( i4DateTime.getTimeInSeconds( todaysDate ));
			rvb.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
			
			manager.updateReportView( action, rvb );		
			rvb.resetEBChangeStat();
			// The view is evicted after its row is updated, so cached copies do not keep the old
			// document id.
			ViewCache.getInstance().removeView(rvb.getViewId());	
			if ( doActionCommit )
			{
				action.commit();
			}		
		}
		catch ( ActionErrorsException e_ )
		{
			errors = e_.getErrors();
			return errors;
		}
		
		catch (Exception e) 
		{
			logger.error( "Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors ();		
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
		}
		finally
		{
			try
			{
				if ( doActionCommit && action != null )
				{
					action.disconnect();
				}
			}
			catch (Exception e) 
			{
				logger.error( e);
			}				
		}
		if ( errors != null )
		{
			return errors;
		}
		
		logger.debug( methodName + "() completed successfully" );
		
		return null;
	}	
	
	public static ActionErrors saveViewMDX(DBAction action, ReportViewBean rvb, SessionBean sesBean, String mdx )
	{
		return saveView2(action, rvb, sesBean, mdx, "MDX");
	}
	
	public static ActionErrors saveViewSQL(DBAction action, ReportViewBean rvb, SessionBean sesBean, String sql)
	{
		return saveView2(action, rvb, sesBean, sql, "SQL");
	}
	 	
	/**
	 * Saves SQL or MDX text as a document on the view. A missing document id creates a new
	 * document, and changed text adds a revision. Text that differs only in surrounding whitespace
	 * saves nothing.
	 */
	private static ActionErrors saveView2(DBAction action, ReportViewBean rvb, SessionBean sesBean, String text, String viewtype )
	{
		ActionErrors errors = null;
		String methodName	= "saveViewSQL";
		boolean isSQL =  "SQL".equals( viewtype );
		
		boolean doActionCommit	= ( action == null ? true : false );
		
		logger.debug( "Entering " + methodName + "()" );
		
		try
		{
			if ( doActionCommit )
			{
				action = new DBAction();
			}
			
			boolean newVersion = false;
			boolean viewChanged = false;
			GregorianCalendar	todaysDate		= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			String sqlOld = "";
			FileUpload myServiceController = null;
			
			if (rvb.getSQLDocumentId() == null || Const.ZERO.equals(rvb.getSQLDocumentId()) )
			{
				newVersion = true;
			}
			else
			{
				sqlOld = loadViewSQL( action, rvb);
				// The document id is set but its text cannot be loaded, so a new document is
				// created and its id replaces the old one.
				if (sqlOld == null)
					newVersion = true;
				else if ( !sqlOld.trim().equals( text.trim() ) ) 
					viewChanged = true;
			}			
			
			
			DocumentItemBean documentItem = null;	
			DocumentRevisionBean revisionItem = null;
			DocumentItemBean documentItemBean = null;	
			String filename = "";
			String extension = "";
			String description = "";
			
			
			if ( isSQL)
			{
				// The file name comes from the view name, e.g. view "Sales" gives "Sales.sql" for
				// SQL or "Sales.mdx" for MDX.
				filename = rvb.getViewName() + ".sql";
				extension = "sql";
				description = "SQL for Drag and Drop view: " + rvb.getViewName();
			}
			else
			{
				filename = rvb.getViewName() + ".mdx";
				extension = "mdx";
				description = rvb.getViewName();
			}
			
			myServiceController = (FileUpload) BOFinder.getInstance().find( FileUpload.class.getName());  
			if ( newVersion )
			{
				documentItemBean = new DocumentItemBean();
				
				documentItemBean.setDocumentTypeCode( "VIEW" + viewtype );
				documentItemBean.setDocumentCode( viewtype );
				documentItemBean.setMediaTypeCode( "VIEW"+ viewtype );
				documentItemBean.setStatusCode( "OPEN");
				documentItemBean.setIpOrg( sesBean.getOrgBean().getIpOrg());
				documentItemBean.setSubjectTypeCode( "VIEW");
				documentItemBean.setSubjectId( rvb.getViewId());
				documentItemBean.setIpCreator( sesBean.getPrsnBean().getIpPerson());
				documentItemBean.setIpLastReviewer( sesBean.getPrsnBean().getIpPerson());
				documentItemBean.setShortDescription( viewtype );
				documentItemBean.setDescription( description);
				documentItemBean.setLocationCode( "INTERNAL");
				documentItemBean.setSubjectAccessCode( "GLOBAL" );

				DocumentRevisionBean revision	= new DocumentRevisionBean();
					
				revision.setRevisionStatusCode( "OPEN" ); 
				revision.setFileName( filename );
				revision.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
				revision.setModifyTypeCode( "CREATE" );
				revision.setPublishFlag( Boolean.TRUE );
				revision.setFileExtention( extension );
				
				// The stored text is trimmed, matching the trimmed comparison above.
				VirtualFormFile virtualFile = new VirtualFormFile( text.trim()  );
				virtualFile.setContentType( "text/plain" );
				virtualFile.setFileName( revision.getFileName());
				
				myServiceController.uploadDocument( action, documentItemBean, revision, virtualFile );		
				rvb.setSQLDocumentId( documentItemBean.getDocumentId());			
				
			}
			else if ( viewChanged )
			{
				revisionItem = new DocumentRevisionBean();
					
				revisionItem.setDocumentId( rvb.getSQLDocumentId()); 
				revisionItem.setRevisionStatusCode( "OPEN" ); 
				revisionItem.setFileName( filename );
				revisionItem.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
				revisionItem.setModifyTypeCode( "CREATE" );
				revisionItem.setPublishFlag( Boolean.TRUE );
				revisionItem.setFileExtention( extension );
				
				VirtualFormFile virtualFile = new VirtualFormFile( text.trim()  );
				virtualFile.setContentType( "text/plain" );
				virtualFile.setFileName( revisionItem.getFileName());
				
				myServiceController.uploadDocumentRevision( action, revisionItem, virtualFile, false );						
				
				// mark the view as changed unless it is still to be inserted
				if ( rvb.getEBChangeStat() != EntityBean.EBC_INSERT )
				{
					rvb.setEBChangeStat( EntityBean.EBC_UPDATE );
				}				
			}

			ReportViewManager manager = new ReportViewManager();
			// Only a view marked changed (1) gets new last-modified values and an update here.
			// Other states leave the row as it is.
			switch ( rvb.getEBChangeStat() )
			{
				case EntityBean.EBC_UPDATE:
					rvb.setLastModifiedGMTDateTime( i4DateTime.getAsYYMMDDhhmmss( todaysDate ));
					rvb.setLastModifiedDate( i4DateTime.getAsSQLDate( todaysDate ));
					rvb.setLastModifiedTime( i4DateTime.getTimeInSeconds( todaysDate ));
					rvb.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
					manager.updateReportView( action, rvb );		
					rvb.resetEBChangeStat();
					break;
				default:
					break;
			}
			// The cached view is dropped even when nothing was saved, so the next read reloads it.
			ViewCache.getInstance().removeView(rvb.getViewId());	
			if ( doActionCommit )
			{
				action.commit();
			}			
		}
		catch ( ActionErrorsException e_ )
		{
			errors = e_.getErrors();
			return errors;
		}
		catch (Exception e) 
		{
			logger.error( "Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors ();		
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
		}
		finally
		{
			try
			{
				if ( doActionCommit && action != null )
				{
					action.disconnect();
				}
			}
			catch (Exception e) 
			{
				logger.error( e);
			}				
		}
		if ( errors != null )
		{
			return errors;
		}
		
		logger.debug( methodName + "() completed successfully" );
		return null;
	}	
	
	/**
	 * Reserves the next id from the sequence on its own connection. The id is committed at once,
	 * so it stays used even if the view is never saved.
	 */
	public static ActionErrors retrieveViewID(IntegerHolder viewIdHolder)
	{
		ActionErrors errors = null;
		String methodName	= "retrieveViewID";
		
		DBAction action = null ;
		
		logger.debug( "Entering " + methodName );
		
		try
		{
			action = new DBAction();
			viewIdHolder.set( SeqManager.getNextObjectiveId( action ) );				
			action.commit();
		}
		catch (Exception e) 
		{
			logger.error( "Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors ();		
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.load" ));
		}
		finally
		{
			try
			{
				if ( action != null )
				{
					action.disconnect();
				}
			}
			catch (Exception e) 
			{
				logger.error( e);
			}				
		}
		if ( errors != null )
		{
			return errors;
		}
		logger.debug( methodName + " completed successfully" );
		return null;
	}
	
	
	/**
	 * Validates a view: regenerates its SQL and checks its child elements.
	 * 
	 * @param	action - database connection used for updating database records
	 * @param	secondAction - database connection used for reading multiple records at the same time as modifying
	 * @param	form - this MIForm must be pre-populated with the view to be tested
	 * 
	 * @return	null = no validation errors
	 * 			ActionErrors - errors for UI to display
	 * 
	 * @see		MIForm
	 */
	public static ActionErrors validateView( DBAction action, DBAction secondAction, MIForm form )
	{
		ActionErrors errors			= null ;
		String methodName			= "validateView" ;
		boolean doActionCommit		= ( action == null ? true : false );
		boolean doSecondActionCommit= ( secondAction == null ? true : false );
		logger.debug( "Entering " + methodName + "()" );

		try
		{
			if ( doActionCommit )
			{
				action = new DBAction();
			}

			if ( doSecondActionCommit )
			{
				secondAction = new DBAction( action, form.getRvb().getSourceId(), "Validate View", false );
			}

			ViewCache vcache = ViewCache.getInstance();
			{
				// remove the view from the cache so it is reloaded
				vcache.removeView( form.getRvb().getViewId());
			}

			try
			{
				MIReportGeneratorProcess.generateSQL( form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(), form.getRvb().getViewId(), action, secondAction );
			}
			catch ( ActionErrorsException e_ )
			{
				errors = e_.getErrors();
				return errors ;
			}
			catch ( Exception e_ )
			{
				logger.error( "sql generation failed: " + e_ , e_ );
				errors = new ActionErrors ();		
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process" ));
				return errors ;
			}

			
			// Child elements are read after SQL generation, so the checks run on the regenerated
			// view.
			Map<String, ViewElementWrapperBean> eleMap	= vcache.getChildElements( action, secondAction, form.getRvb().getViewId());
			boolean hasfields	= false;

			ViewElementWrapperBean viewElement = null;	
			Iterator<ViewElementWrapperBean> itViewElements	= eleMap.values().iterator();
			
			ArrayList<String> viewNames = new ArrayList<String>();
			
			while ( itViewElements.hasNext())
			{
				viewElement = itViewElements.next();
				
				if("VIRTUAL".equals( viewElement.getReportView().getViewTypeCode()) )
				{
					String viewSQL = loadViewSQL(action, viewElement.getReportView());
					// A virtual element whose SQL is missing or blank fails validation straight
					// away.
					if (viewSQL == null || viewSQL.trim().length() == 0)
					{
						errors = new ActionErrors ();		
						errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "mi.text.virtualtable.empty" ));
						return errors;
					}
				}
				
				// Element names are compared trimmed and upper-cased, so "Sales " and "SALES"
				// count as duplicates.
				if( viewNames.contains((viewElement.getReportView().getViewDescription().trim().toUpperCase())))
				{
					errors = new ActionErrors ();		
					errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.view.duplicate.viewelement.names" ));
					return errors;
				}
				viewNames.add(viewElement.getReportView().getViewDescription().trim().toUpperCase());
				
				if(viewElement.getReportFieldTemplates().size()>0)
				{
					hasfields = true;
				}
			}

		  	// At least one element must have a field template. An empty element is allowed when
		  	// another has fields.
		  	if(!hasfields)
		  	{
				errors = new ActionErrors ();		
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.reports.view.nofields" ));
				return errors;
		  	}
		  	
		  	// The view builder error state is checked only after all element checks have passed.
		  	if ( form.isViewBuilderErrorState())
		  	{
				errors = new ActionErrors ();		
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.reports.view.errorstate" ));
				return errors;		  		
		  	}
		}
		catch ( ActionErrorsException e_ )
		{
			errors = e_.getErrors();
			return errors ;
		}
		catch ( Exception e ) 
		{
			logger.error( "Error: " + e ,e);

			errors = new ActionErrors ();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
			return errors ;
		}
		finally
		{
			// The second connection is closed before action, which it was opened from.
			try 
			{
				if ( doSecondActionCommit && secondAction != null )
				{
					secondAction.disconnect();
				}
			}
			catch ( Exception e ) 
			{
				logger.error( e );
			}
			
			try 
			{
				if ( doActionCommit && action != null )
				{
					action.disconnect();
				}
			}
			catch ( Exception e ) 
			{
				logger.error( e );
			}					
		}

		logger.debug( methodName + "() completed successfully" );
		return null;
	}

    
	/**
	 * saveViewElements
	 * 
	 * Cycles through viewElements and performs database updates for each of them.  Any deletions,
	 * additions or updates are processed inserted/updated/deleted accordingly.
	 * 
	 * Also, if there are any FieldTemplates that are on this view (and only this view), and 
	 * there are no longer any elements that use them, then they are also removed.
	 */
	public static ActionErrors saveViewElements(MIForm form, SessionBean sessBean) {
		DBAction action = null;
        ActionErrors errors = null;

        logger.debug("Entering saveViewElements");
        
        ReportViewManager rvMgr = new ReportViewManager();
		ReportViewRltshpManager rvrMgr = new ReportViewRltshpManager();
		ReportFieldTemplateManager rftMgr = new ReportFieldTemplateManager();
		ReportFieldParameterManager rfpMgr = new ReportFieldParameterManager();
		// One GMT timestamp is used for every view written in this save.
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		Map viewElements = form.getViewElements();

		// Field templates to process, keyed by their ID.
		Map fieldTemplateMap = new HashMap();
		
		try {
			action = new DBAction();
        
            ViewElementWrapperBean element;
			ReportViewBean view;
			Iterator i;
			ArrayList viewIds;
			
			// Update ReportViewBeans and Incremental Build Keys.  This also prepares for the next step
			// of determining which field templates require cleaning.
			viewIds = new ArrayList();
            for (i = viewElements.values().iterator(); i.hasNext(); ) {
            	element = (ViewElementWrapperBean)i.next();
            	view = element.getReportView();
            	
            	// This happens before the switch, so IDs of deleted views are still included.
            	viewIds.add(view.getViewId());
            	
            	String status = element.getDisplayStatus();
        		if (status == null)
        			status = "CLOSED";
            	// For example, x=10,y=20,open=CLOSED; a null display status is stored as CLOSED.
            	view.setDisplayProperties("x="+element.getXposition() + ",y="+element.getYposition() + ",open="+status);

            	// Change status 1 updates, 2 inserts and 3 deletes; any other value writes nothing
            	// for the view.
            	switch (view.getEBChangeStat()) {
	                case EntityBean.EBC_UPDATE:
	                	view.setIpLastModifier(sessBean.getPrsnBean().getIpPerson());
                		view.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
	            		view.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
	            		view.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
	                	rvMgr.updateReportView(action, view);
	    				rvMgr.updateReportView(action, view);
	    				view.resetEBChangeStat();
	                    break;
	                    
	                case EntityBean.EBC_INSERT:
	                	view.setCreationDate(i4DateTime.getAsSQLDate(now));
	                	view.setIpCreator(sessBean.getPrsnBean().getIpPerson());
	                	view.setIpLastModifier(sessBean.getPrsnBean().getIpPerson());
	                	view.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
	            		view.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
	            		view.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
	                	rvMgr.insertReportView(action, view);
	    				view.resetEBChangeStat();
	
	    				// If we are a composite (but not virtual) view, then we need to add our initial columns
	    				if (form.getRvb().getViewTypeCode().equals("COMPOSITE") && !element.getReportView().getViewTypeCode().equals("VIRTUAL")) {
	    					for (ReportFieldTemplateBean fieldTemplate : element.getReportFieldTemplateNameMap().values()) {
	    						fieldTemplateMap.put(fieldTemplate.getFieldTemplateId(), fieldTemplate);
	    						rftMgr.insertReportFieldTemplate(action, fieldTemplate);
	    					}
	    				}
	                    break;
	                    
	                case EntityBean.EBC_DELETE:
	                	
	                	// We delete this view, then delete all the associated field templates.  Finally,
	                	// we clear all references to the field templates in the element for the next pass.
	    				logger.info("Deleting View "+form.getRvb().getViewId()+" and attached records");
	    				rvMgr.deleteReportView(action, view);
	    	          	// Templates are deleted only for a view with a real ID, both its own and
	    	          	// those held under the base view.
	    	          	if (view.getViewId() != null && !Const.ZERO.equals(view.getViewId())) {
	    	          		 rftMgr.deleteReportFieldTemplates(action, view.getViewId(), null);          		 
	    	          		 
	    	          		 // Also delete the templates held under the base view for this sub view
	    	          		 rftMgr.deleteReportFieldTemplates(action, form.getRvb().getViewId(), view.getViewId());
	    	          	}
	    	          	// Clearing the element's template collections and removing it from the
	    	          	// form's map means the second pass never sees this view.
	    	          	element.getReportFieldTemplates().clear();
	    	          	element.getReportFieldTemplateNameMap().clear();
	    	          	i.remove();
	                	break;
            	}

            	// Go ahead and clean up the incremental key
                if (!"COMPOSITE".equals(form.getRvb().getViewTypeCode()) || !"INCREMENTAL".equals(form.getRvb().getResultBuildCode())) {
                	element.setIncrementalLoadKey(null);
                }

            	if (element.getIncrementalLoadKey() == null) {
                	// With no key, every stored INCREMENTKEY relationship for the view is deleted.
                	for (ReportViewRltshpBean pk : rvrMgr.selectReportViewRltshps(action, view.getViewId(), new String[]{"INCREMENTKEY"})) {
                		rvrMgr.deleteReportViewRltshp(action, pk.getReportViewRltshpId());
                	}
                } else {
                	switch (element.getIncrementalLoadKey().getEBChangeStat()) {
	                	case 1:
	                		rvrMgr.updateReportViewRltshp(action, element.getIncrementalLoadKey());
	                		break;
	                	case 2:
	                		// A new key needs its ID from the sequence before the insert.
	                		element.getIncrementalLoadKey().setReportViewRltshpId(SeqManager.getNextObjectiveId(action));
	                		rvrMgr.insertReportViewRltshp(action, element.getIncrementalLoadKey());
	                		break;
                	}
                	// Resetting keeps the next save from writing the key again.
                	element.getIncrementalLoadKey().resetEBChangeStat();
                }
            }
            
            // We get all the field templates we have on our base table.  We then
            // go through them looking for any dependencies on calculated fields and
            // custom functions.  For these dependencies, we see if the field still exists.
            Map fieldTemplates;
            ReportFieldTemplateBean fieldTemplate;
            fieldTemplates = rftMgr.selectReportFieldTemplates(action, form.getRvb().getViewId(), null, false);
            for (i = fieldTemplates.values().iterator(); i.hasNext(); ) {
            	fieldTemplate = (ReportFieldTemplateBean)i.next();
            	
            	// A template with no definition is set to DRAFT and skips the dependency checks.
            	if (fieldTemplate.getValidationFunctionName() == null) {
            		fieldTemplate.setStatusCode("DRAFT");
            		continue;
            	}
            	
            	if ("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())) {
            		// Tokens look like FIELD[12] or VALUE[a\]b]; an escaped bracket may appear
            		// inside the brackets. For "FIELD[12]OPERATOR[+]FIELD[15]" both 12 and 15 have
            		// to be keys of fieldTemplates.
            		Pattern p = Pattern.compile("(FIELD|VALUE|ARITHMETIC|OPERATOR|BOOLEAN|SET|CASE|AGGREGATE)\\[((?:\\\\\\]|[^\\]])*)\\]");
            		Matcher m = p.matcher(fieldTemplate.getValidationFunctionName());
            		while (m.find()) {
            			if ("FIELD".equals(m.group(1))) {
            				Integer column = null;
            				try {
            					// A FIELD token whose content is not a whole number counts as a
            					// missing column, so the calculated field is deleted.
            					column = Integer.valueOf(m.group(2));
            				} catch (Exception e) {
            					column = null;
            				}
            				if (column == null || !fieldTemplates.containsKey(column)) {
            					// The referenced field no longer exists, so this calculated field is deleted.
            					rftMgr.deleteReportFieldTemplate(action, fieldTemplate);
            					// Stop after one delete so the template is not deleted twice. It
            					// stays in fieldTemplates, so other templates that reference it
            					// still find it in this pass.
            					break;
            				}            						
            			}
            		}
            			
            	} else if ("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode())) {
            		Pattern functionPattern = Pattern.compile("^([^\\[]+)\\[(.*)\\]$");
            		Matcher functionMatcher = functionPattern.matcher(fieldTemplate.getValidationFunctionName());
            		// A definition not of the form NAME[args], or naming no registered function,
            		// is left as it is.
            		if (!functionMatcher.matches())
            			continue;
            		
            		CustomFunctionList functionList = CustomFunctionList.getInstance();
            		CustomFunction function = functionList.getFunction(functionMatcher.group(1));
            		if (function == null)
            			continue;
            		
            		String arguments = functionMatcher.group(2);
            		CustomFunction.Argument argument;
            		for (int x = 0; x < function.getArguments().size(); x++) {
            			argument = function.getArguments().get(x);
            			// Arguments look like {1|COLUMN|34}; escaped braces may appear in the
            			// value. Only the first match for each argument index is checked, and
            			// VALUE or SYSDATE arguments never trigger a delete.
            			Pattern p = Pattern.compile("\\{"+argument.getIndex()+"\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}");
            			Matcher m = p.matcher(arguments);
            			if (m.find() && "COLUMN".equals(m.group(1))) {
            				Integer column = null;
            				try {
            					column = Integer.valueOf(m.group(2));
            				} catch (Exception e) {
            					column = null;
            				}
            				if (column == null || !fieldTemplates.containsKey(column)) {
            					// The referenced column no longer exists, so this custom function is deleted.
            					rftMgr.deleteReportFieldTemplate(action, fieldTemplate);
            					break;
            				}            						
            			}
            		}
            	}
            }
            // Entries with the same ID replace the templates put in while inserting composite
            // views.
            fieldTemplateMap.putAll(rftMgr.selectReportFieldTemplates(action, viewIds));
        
            // Dataload lists for finding automatic report formats
			RefCodeList refCodeList = RefCodeList.getInstance(sessBean);
			CustomFormatterList cfl = CustomFormatterList.getInstance();

			// Field parameters copied from column templates; these are inserted once all
			// elements have been processed.
			List fieldParameters = new ArrayList();
            
			// We cycle through each ViewElement.
            for (i = viewElements.values().iterator();i.hasNext(); ) {
            	element = (ViewElementWrapperBean)i.next();
            	logger.debug("### Saving Fields for: "+element.getReportView().getViewName());
            	
            	// The scale mapping holds scales for fields, taken either from a virtual view
            	// or from the available data of the element's table.
            	Map fieldScales = null;
        		Map columnInfo = null;
        		Map columnTemplates = null;
            	if ("VIRTUAL".equals(element.getReportView().getViewTypeCode())) {
            		fieldScales = element.getFieldScales();
            	} else if (element.getTableName() != null) {
	        	
	            	// We get the field scales for any numeric column from the view element's table.
	            	Map availableData = (Map)form.getAvailableTables().get(element.getTableName().toUpperCase());
            		if (availableData != null) {
	            		fieldScales = (Map)availableData.get("COLUMN_DECIMALS");
	            		
	            		columnInfo = (Map) availableData.get("COLUMN_INFO");
	            		columnTemplates = (Map) availableData.get("COLUMN_TEMPLATES");
            		}
            	}

            	// Place a mark against the field Template map for removable status
            	for (ReportFieldTemplateBean fieldTemplate2 : (Collection<ReportFieldTemplateBean>)fieldTemplateMap.values()) {
            		if (!fieldTemplate2.getViewId().equals(element.getReportView().getViewId()))
            			continue;
            		
            		if (element.getReportFieldTemplateNameMap().get(fieldTemplate2.getColumnName().toUpperCase()) == null) {
            			fieldTemplate2.setEBChangeStat(EntityBean.EBC_DELETE);
            			logger.debug("### Marking for "+fieldTemplate2.getColumnName()+" for Deletion.. ViewId="+fieldTemplate2.getViewId()+", FieldTemplateId="+fieldTemplate2.getFieldTemplateId());
            		} else {
            			fieldTemplate2.setEBChangeStat(EntityBean.EBC_UNCHANGED);
            			logger.debug("### Marking for "+fieldTemplate2.getColumnName()+" for Skipping");

            		}
            	}
            	            	
            	// We next check only for missing columns in our field mappings.  We do this by
            	// getting a list of those inside the database, then do a search for fields
            	// not yet in the mapping.
            	Iterator j = element.getReportFieldTemplateNameMap().values().iterator();
            	Map columnNameMap = new HashMap();
            	boolean columnNameExists;
            	ReportFieldTemplateBean ftb;
            	Map availableFields = rftMgr.selectReportFieldTemplates(action, element.getReportView().getViewId(), null, false); 
            	while (j.hasNext()) {
            		ftb = (ReportFieldTemplateBean)j.next();
            		
            		columnNameExists = false;
            		// This match is on the exact column name, with no upper-casing.
            		for (ReportFieldTemplateBean ftb2 : (Collection<ReportFieldTemplateBean>)availableFields.values()) {
            			if (ftb2.getColumnName().equals(ftb.getColumnName())) {
            				columnNameExists = true;
            				break;
            			}
            		}
            		if (!columnNameExists) {

            			logger.debug("### Creating record for "+ftb.getColumnName()+".");
		            	ftb.setViewId(element.getReportView().getViewId());
		            	ftb.setSubViewId(element.getReportView().getViewId());
		            	
		            	// An empty short description falls back to the column name, and an empty
		            	// long description falls back to the short one.
		            	if (ftb.getShortDescription() == null || ftb.getShortDescription().trim().length()==0)
		            		ftb.setShortDescription(ftb.getColumnName());
		            	if (ftb.getLongDescription() == null || ftb.getLongDescription().trim().length()==0)
		            		ftb.setLongDescription(ftb.getShortDescription());
		            	ftb.setAccessCode("GLOBAL");
		            	ftb.setStatusCode("UNATTACHED");
		            	ftb.setGroupCode("UNATTACHED");
		            	ftb.setDataTypeCode((String)element.getAvailableFields().get(ftb.getColumnName()));
		            	
		            	// Attempt to get the specific data type (and not the native type) from the underlying
		            	// source columnInfo structure.
                		if (ftb.getDataTypeCode() == null && columnInfo != null) {
                			String colSize = (String)columnInfo.get(ftb.getColumnName());
                			if (colSize != null)
            	            	ftb.setDataTypeCode(
            	            			MIReportProcess.getColumnType(
            	            					Integer.parseInt(colSize),
            	            					form.getRvb().getSourceId()));
			            }
		            	
		            	// Existing IDs are kept; only new templates get a sequence ID and a random
		            	// UUID.
		            	if (ftb.getFieldTemplateId() == null) {
		            		ftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
		            		ftb.setFieldUUID(UUID.randomUUID().toString());
		            	}
		            		            	
						// Determine the native type from the NATIVETYPE relationship of the data type,
		            	// passing its value2 to CustomFormatter's "getNativeType" converter.
						ArrayList refCodeList2 = refCodeList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", ftb.getDataTypeCode());
						// Stays 0 when the data type has no NATIVETYPE relationship, which leads
						// to DIMENSION below.
						int nativeType = 0;
						if (refCodeList2.size() > 0)
							nativeType = CustomFormatter.getNativeType(((RefCodeUtilBean)refCodeList2.get(0)).getValue2());
		            		
		            	// Only nativeType 1 gets a decimal count: a missing scale gives 2, and
		            	// anything above 20 is cut to 20, so a scale of 30 is stored as 20.
		            	if (nativeType == 1 && fieldScales != null) {
		            		ftb.setDecimalCount((Integer)fieldScales.get(ftb.getColumnName()));
		            		if (ftb.getDecimalCount() == null)
		            			ftb.setDecimalCount(new Integer(2));
		            		else if (ftb.getDecimalCount().intValue() > 20)
		            			ftb.setDecimalCount(new Integer(20));
		            	}

		            	// Native types 1, 3, 4 and 5 are measures; every other value, including 0,
		            	// is a dimension.
		            	switch (nativeType) {
		            		case 1:
		            		case 3:
		            		case 4:
		            		case 5:
		            			ftb.setFieldTypeCode("MEASURE");
		            			break;
			            	default:
			            		ftb.setFieldTypeCode("DIMENSION");
		            	}
		            	ftb.setConvertedDataType(CustomFormatter.getNativeType(nativeType));
		            	if (ftb.getConvertedDataType() == null)
		            		ftb.setConvertedDataType("UNKNOWN");
		            	
		            	CustomFormatter formx = cfl.getDefaultFormatter(nativeType);
		            	if (formx == null)
		            		ftb.setCustomDataType(null);
		            	else
		            		ftb.setCustomDataType(formx.getClass().getName());
		            	// Status 2 makes the final pass over fieldTemplateMap insert this
		            	// template.
		            	ftb.setEBChangeStat(EntityBean.EBC_INSERT);
		            	fieldTemplateMap.put(ftb.getFieldTemplateId(), ftb);
		            	
		            	// Add to our usable data for later use by the update.
		            	columnNameMap.put(ftb.getFieldTemplateId(), ftb);
            		}
            		
                    // Copy the field parameters of the matching column template to this field.
                    if (columnTemplates != null) {
                    	// Column templates are looked up by exact column name. Their parameters
                    	// are moved to this field's view and template ID and marked 2 for insert.
                    	ReportFieldTemplateBean ftemplate = (ReportFieldTemplateBean)columnTemplates.get(ftb.getColumnName());
                    	if (ftemplate != null) {
                    		List fparms = rfpMgr
                    						.selectReportFieldParameters(action
                    								,ftemplate.getViewId()
                    								, null
                    								, "REPORTFIELDTEMPLATE"
                    								, ftemplate.getFieldTemplateId()
                    								, null);
                    		for (Iterator k=fparms.iterator();k.hasNext(); ) {
                    			ReportFieldParameterBean fp = (ReportFieldParameterBean)k.next();
                				fp.setViewId(ftb.getViewId());
                				fp.setEntityId(ftb.getFieldTemplateId());
                				fp.setEBChangeStat(EntityBean.EBC_INSERT);
                				fieldParameters.add(fp);
                    		}
                    	}
                    }
                	// Delete any field parameters currently tied to this field
                	rfpMgr.deleteReportFieldParameters(action, ftb.getViewId(),null,"REPORTFIELDTEMPLATE",ftb.getFieldTemplateId(),null);

                    
                    
            	}
            	// After this the element holds only the templates created in this pass, keyed by
            	// field template ID.
            	element.setReportFieldTemplates(columnNameMap);
            }

            // Insert the copied field parameters
            for (Iterator k=fieldParameters.iterator();k.hasNext(); ) {
            	ReportFieldParameterBean fp = (ReportFieldParameterBean)k.next();
            	rfpMgr.insertReportFieldParameter(action, fp);
            }
            
            // Continue processing now on the FieldTemplates found above
            Map parentViews = new HashMap();
            for (i = fieldTemplateMap.values().iterator();i.hasNext(); ) {
            	fieldTemplate = (ReportFieldTemplateBean)i.next();
                switch (fieldTemplate.getEBChangeStat()) {
	                case EntityBean.EBC_INSERT:
	                	rftMgr.insertReportFieldTemplate(action, fieldTemplate);
	                	fieldTemplate.resetEBChangeStat();
	                    logger.debug("### Inserting "+fieldTemplate.getColumnName()+".");
	                	break;
	                case EntityBean.EBC_DELETE:
	    				rftMgr.deleteReportFieldTemplate(action, fieldTemplate);
	    				logger.debug("### Deleting "+fieldTemplate.getColumnName()+".");
	    				
	    				// If this column is used by an apportioned field, we also delete its parent
	    				// FieldTemplate record.
	    				ViewElementWrapperBean parentElement = (ViewElementWrapperBean)viewElements.get(fieldTemplate.getViewId().toString());
	    				ReportFieldTemplateBean apportionedFieldTemplate = rftMgr.selectParentReportFieldTemplate(action, fieldTemplate.getFieldTemplateId()); 
	    				if (apportionedFieldTemplate != null) {
	    					rftMgr.deleteReportFieldTemplate(action, apportionedFieldTemplate);
	    					// Used as a set of parent view IDs to check after all deletes.
	    					parentViews.put(parentElement.getReportView().getViewId(), parentElement.getReportView().getViewId());
	    				}
	                	break;
                }
            }

            // For composite views, we clean the FieldTemplates to remove calculated field,
            // custom function and SQL definitions.
            if ("COMPOSITE".equals(form.getRvb().getViewTypeCode())) {
	            for (i = fieldTemplateMap.values().iterator(); i.hasNext(); ) {
	            	fieldTemplate = (ReportFieldTemplateBean)i.next();
	            	
	            	// Definitions are cleared on the bean, but an update is issued only when it
	            	// reports change status 1.
	            	if (
	            			"CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode()) ||
	            			"CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode()) ||
	            			"SQL".equals(fieldTemplate.getRefRltshpTypeCode())
	            	) {
	            		fieldTemplate.setRefRltshpTypeCode(null);
	            		fieldTemplate.setValidationFunctionName(null);
	            		fieldTemplate.setSQLClause(null);
		                switch (fieldTemplate.getEBChangeStat()) {
			                case EntityBean.EBC_UPDATE:
			                	rftMgr.updateReportFieldTemplate(action, fieldTemplate);
			                	fieldTemplate.resetEBChangeStat();
			                	break;
		                }
	            	}
	            }
            }
            
            // Parent views that no longer have any field templates under the base view
            // are reopened.
            ViewElementWrapperBean parentElement;
            for (Iterator k = parentViews.keySet().iterator(); k.hasNext(); ) {
            	Integer parentViewId = (Integer)k.next();
            	
            	// Skip any parent view that still has columns.
            	if (rftMgr.selectReportFieldTemplates(action, form.getRvb().getViewId(), parentViewId, false).size() != 0)
            		continue;
            	
            	// We reopen all such parent views.
            	parentElement = (ViewElementWrapperBean)viewElements.get(parentViewId.toString());
            	parentElement.getReportView().setViewStatusCode("OPEN");
            	rvMgr.updateReportView(action, parentElement.getReportView());
				parentElement.getReportView().resetEBChangeStat();
            }            

	        // The single commit covers every insert, update and delete above; an exception before
	        // it skips the commit.
	        action.commit();
			
		} catch (Exception e) {         		
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
	        errors.add(ActionErrors.GLOBAL_MESSAGE,
	          new ActionError("error.process.load"));
            // The finally block still disconnects before this return.
            return errors;
		} finally {
	        try {
	            // action is null if the DBAction constructor threw.
	            if (action != null) action.disconnect();
	        } catch (Exception e) {
	        	logger.error(e);
	        }
	    }
		
		logger.debug("saveViewElements completed successfully");
		// null means the save succeeded.
		return null;
	}

   public static ActionErrors flipJoin(MIForm form, ReportViewRltshpBean rvrbin)
   {
      DBAction dba = null;

      logger.debug("Entering flipJoin()");
      
      try
      {
         dba = new DBAction();
         ReportViewRltshpManager rvrbman = new ReportViewRltshpManager();

         //Copy current join maps
         TreeMap vJoins = new TreeMap();  //Parent Joins
         TreeMap vJoins2 = new TreeMap(); //Child Joins         
           
         //Flip join in rvrbs
         Integer ehlp = rvrbin.getParentViewId();
         rvrbin.setParentViewId(rvrbin.getChildViewId());
         rvrbin.setChildViewId(ehlp);

         //Reference ViewBeans in wrapper
         ViewElementWrapperBean vew = form.getViewElements().get(rvrbin.getParentViewId().toString());
         ViewElementWrapperBean vew2 = form.getViewElements().get(rvrbin.getChildViewId().toString());

         //Update all rvrbs
         for (int i = 0; i < form.getJoinList().size(); i++) 
         {
            //Update rvrb
            ReportViewRltshpBean rvrb = (ReportViewRltshpBean)form.getJoinList().get(i);

            Integer h = rvrb.getParentViewId();
            String sh = rvrb.getParentColumnName();

            rvrb.setParentViewId(rvrb.getChildViewId());
            rvrb.setParentColumnName(rvrb.getChildColumnName());

            rvrb.setChildViewId(h);
            rvrb.setChildColumnName(sh);
            
            //Update db
            rvrbman.updateReportViewRltshp(dba,rvrb);

            //Store original joins in form and add new joins from other viewbeans
            TreeMap j = vew2.getJoins();
            TreeMap j2 = vew.getJoins();
            
            Iterator iter = j.keySet().iterator();
            
            //For each join, check if it is already in the orig map. If it is not
            //add it to the orig map, otherwise we need to change the key of the 
            //existing rvrb from the other viewbean
            while(iter.hasNext())
            {
               String k1 = (String)iter.next();
               // k2 is the key as it was stored before the swap above, because the child column
               // now holds the former parent column. k3 is the same join keyed in its new
               // direction.
               String k2 = rvrb.getReportViewRltshpId()+"|"+UtilString.URLEncode(rvrb.getChildColumnName())+"|"+rvrb.getColumnOperator()+"|"+UtilString.URLEncode(rvrb.getParentColumnName()); 
               String k3 = rvrb.getReportViewRltshpId()+"|"+UtilString.URLEncode(rvrb.getParentColumnName())+"|"+rvrb.getColumnOperator()+"|"+UtilString.URLEncode(rvrb.getChildColumnName());
               
               // A key that is not this join's old key stays with vew2 unchanged. The flipped join
               // is re-keyed with k3 and moves to vew's map.
               if (!k1.equals(k2))
               {
                  //Join not in orig map, so add it. If it is already existing
                  //in j2 its key is unchanged
                  vJoins2.put(k1,j.get(k1));
               }
               else
               {
                  //Join is already in orig map so change join key
                  vJoins.put(k3,rvrb);
               }
            }
            
            //Add the existing joins to vJoins from vew
            vJoins.putAll(j2);   
         }

         //Now add the remaining joins for vew2 and set the new joins in both viewbeans
         vew2.setJoins(vJoins2);
         vew.setJoins(vJoins);
         form.setSelectedElement(rvrbin.getParentViewId().toString());
         
         //Flip cardinality code
         if("1TON".equals(rvrbin.getCardinalityCode())) rvrbin.setCardinalityCode("NTO1");
         else if ("NTO1".equals(rvrbin.getCardinalityCode())) rvrbin.setCardinalityCode("1TON");
         
         dba.commit();
      }
      catch(Exception ex)
      {
         logger.error("Error: "+ex);
         ex.printStackTrace();

         ActionErrors errors  = new ActionErrors();
         ActionError  error   = new ActionError ("error.process.save");
         errors.add(ActionErrors.GLOBAL_MESSAGE, error);

         return errors;
      }
      finally
      {
         try {if (dba != null) dba.disconnect();} catch (Exception e) {logger.error(e);}
      }
      
      logger.debug("flipJoin() completed succesfully");
      return null;
   }   
   
   public static ActionErrors saveCompositeJoin(MIForm form, SessionBean info)
   {
      logger.debug("Entering saveCompositeJoin");

      // This method returns null on every path and only logs the parent view's column names.
      ReportViewRltshpBean rvrb = form.getRvrb();
      
      //Get out if this is a crosjoin
      if ("CROSSJOIN".equals(rvrb.getRelationshipTypeCode())) return null;
      
      ViewCache.getInstance();
      ViewElementWrapperBean vw1 = form.getViewElements().get(rvrb.getParentViewId().toString());
      ViewElementWrapperBean vw2 = form.getViewElements().get(rvrb.getChildViewId().toString());

      //For debugging
      for (ReportFieldTemplateBean rft : vw1.getReportFieldTemplates().values())
      {
         logger.debug(rft.getColumnName());
      }
      
      logger.debug("Exiting saveCompositeJoin");
      return null;
   }
   
   /**
    * This method does saves the join condition for a single view/viewelement.
    * It also handles crosjoins
    */
   public static ActionErrors saveViewJoins(MIForm form, SessionBean info)
   {
      DBAction dba = null;

      logger.debug("Entering saveViewJoins");
      
      try
      {
         dba = new DBAction();
         ReportViewRltshpManager rvrbman = new ReportViewRltshpManager();
         new GregorianCalendar(TimeZone.getTimeZone("GMT"));

         //Get viewelement
         ViewElementWrapperBean vew = form.getViewElements().get(form.getSelectedElement());

         //Get current joinstring
         ReportViewRltshpBean rvrb  = form.getRvrb();
         // The bounds "id|" + char 0 and "id|" + char 127 select every key with this join id as
         // its prefix, so id 12 covers "12|COL|=|X" but not "123|...". The submap is a live view
         // of the view element's joins, so clear and put change that map, and a put outside the
         // bounds throws.
         Map vJoins = vew.getJoins().subMap(rvrb.getReportViewRltshpId()+"|"+""+(char)0, rvrb.getReportViewRltshpId()+"|"+""+(char)127);
         String sJoinString;
            
         //Set Join data
         ArrayList rvrbs = null;

         //Crosjoin handling
         if ("CROSSJOIN".equals(rvrb.getRelationshipTypeCode()))
         {
            //Dont want date in between crossjoins, so create new array with current crossjoin only
            rvrbs = new ArrayList();
            rvrbs.add(rvrb);
         }
         else
         {
            rvrbs = new ArrayList(form.getJoinList());
         }
         
         //Now delete all joins from the database with join/crossjoin id
         rvrbman.deleteReportViewRltshp(dba,rvrb.getReportViewRltshpId());

         //First clear all conditions
         vJoins.clear();

         //Add new join-data back into database
         for (int i = 0; i < rvrbs.size(); i++) 
         {
             ReportViewRltshpBean rvrb2 = (ReportViewRltshpBean)rvrbs.get(i);
             // The order number is the position in the list, renumbered from 0 on every save.
             rvrb2.setOrderNumber(new Integer(i));

               rvrbman.insertReportViewRltshp(dba,rvrb2);

               rvrb2.resetEBChangeStat();

               //Store conditions to form
               if (rvrb2.getRelationshipTypeCode().equals("CROSSJOIN"))
               {
                  // Crossjoins have no columns, so their key holds the two view ids in place of
                  // the column names.
                  sJoinString = rvrb2.getReportViewRltshpId()+"|"+rvrb2.getParentViewId()+"|"+rvrb2.getColumnOperator()+"|"+rvrb2.getChildViewId();
               }
               else
               {
                  // Non-crossjoin keys take the form id|parent column|operator|child column, with
                  // the column names URL-encoded, matching the key layout flipJoin reads.
                  sJoinString = rvrb2.getReportViewRltshpId()+"|"+UtilString.formatFilename(rvrb2.getParentColumnName(), UtilString.URLEncode(rvrb2.getParentColumnName()))+"|"+rvrb2.getColumnOperator()+"|"+UtilString.formatFilename(rvrb2.getChildColumnName(), UtilString.URLEncode(rvrb2.getChildColumnName()));
               }

               vJoins.put(sJoinString,rvrb2);
         }
         
         dba.commit();
      }
      catch(Exception ex)
      {
         logger.error("Error: "+ex);
         ex.printStackTrace();

         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.save"));

         return errors;
      }
      finally
      {
         try {if (dba != null) dba.disconnect();} catch (Exception e) {logger.error(e);}
      }
      
      logger.debug("saveViewJoins completed successfully");
      return null;
   }
   
   /**
    * This method is validating the reportviewjoins for a specified viewId. It returns
    * a true if one join is wrong, false otherwise.
    */
   public static boolean validateViewJoins(MIForm form, Integer viewId)
   {
      logger.debug("Entering validateViewJoins");
      
      ViewElementWrapperBean vw = form.getViewElements().get(viewId.toString());

      //Traverse wrapper map
      Collection values = form.getViewElements().values();
      ViewElementWrapperBean jwv = null;
      Iterator helpIter = values.iterator();
      
      String compare = null;
      boolean error = false;
      
      while (helpIter.hasNext())
      {
         jwv = (ViewElementWrapperBean)helpIter.next();
         Collection helpValues = jwv.getJoins().values();
            Iterator helpIter2 = helpValues.iterator();
         
         while (helpIter2.hasNext())
         {
            ReportViewRltshpBean rvrb = (ReportViewRltshpBean)helpIter2.next();
            if (rvrb.getChildViewId().equals(viewId))
            {
               compare = rvrb.getChildColumnName();
            }
            else if (rvrb.getParentViewId().equals(viewId))
            {
               compare = rvrb.getParentColumnName();
            }
               
            // The column named on viewId's side must be one of vw's available fields; a null
            // column is not counted as an error.
            if (compare == null || vw.getAvailableFields().containsKey(compare)) continue;
               else error = true;            
         }
      }
         
      logger.debug("validateViewJoins completed successfully");
      
      return error;
   }  

   /**
    * This Methos is verifying the conditions defined for every ViewElement.
    * If a condtion is not okay (field not found) the method returns true, otherwise false.
    */
   public static boolean validateViewConditions(MIForm form, Integer viewId)
   {
      logger.debug("Entering validateViewConditions");
      
      ViewElementWrapperBean vw = form.getViewElements().get(viewId.toString());
      boolean error = false;
      
      //Traverse wrapper conditions
      for (ReportViewRltshpBean rvrb : vw.getFilters())
      {
         // A filter with no parent column is skipped; any other filter whose column is not
         // available marks the view as failing.
         if (rvrb.getParentColumnName() == null || vw.getAvailableFields().containsKey(rvrb.getParentColumnName())) continue;
         
         error = true;
      }
         
      logger.debug("validateViewConditions completed successfully");
      return error;
   }
   
   public static ActionErrors previewViewDataTab(MIForm form, ReportViewBean rvb, int previewCount)
   {
      DBAction dbaCentral = null;
      DBAction dbaRemote = null;
      ResultSet rs = null;
      
      logger.debug("Entering previewView()");
      
      try
      {
         dbaCentral = new DBAction();
         dbaRemote = new DBAction(dbaCentral,rvb.getSourceId(),"Preview View Data",false);

         String q = dbaRemote.getDBInfo().getIdentifierQuoteString();
         String leftQ = q;
         String rightQ = q;
         
         // A two-character quote string holds distinct opening and closing quotes, for example
         // "[]" gives "[" and "]"; a single character is used on both sides.
         if (q.length() == 2)
         {
            leftQ = q.substring(0,1);
            rightQ = q.substring(1,2);
         }

         //Get reportfieldtemplates for that viewbean
         ReportViewBean viewBean = rvb;
         ArrayList fields = new ArrayList();
         ArrayList r = new ArrayList();
         
         if (rvb.getViewTypeCode().equals("PROCEDURE"))
         {
            String selectSql = MIReportGeneratorProcess.generateProcedureSelectSql(null,viewBean.getViewId(),dbaCentral,dbaRemote,fields,form);

            logger.debug("Select SQL: "+selectSql);
            
            CallableStatement cstmt = dbaRemote.prepareCall(selectSql);
            
            //Set the procedure parameters in their order
            Object[] o =  form.getProcedureParameters().values().toArray();
            // Parameters are bound in OrderNumber order, and positions start at 1 and count only
            // non-RETURN parameters, so RETURN entries leave no gap.
            UtilArray.sortArray(o,new UtilComparator("OrderNumber"));
            
            //Set inputparameters
            int inPos = 1;
            for (int i = 0; i < o.length; i++)
            {
               ReportViewRltshpBean rvrb = (ReportViewRltshpBean)o[i];
               //Return parameters are skipped
               if (!rvrb.getRelationshipTypeCode().equals("RETURN"))
               {
                  logger.debug("Adding Parameter: "+rvrb.getParentColumnName()+" Value: "+rvrb.getValueOne());
                  cstmt.setString(inPos++, rvrb.getValueOne());
               }
            }
            
            cstmt.setMaxRows(previewCount);
            rs = cstmt.executeQuery();
            // Some drivers return no result set from executeQuery on a callable statement, so fall
            // back to getResultSet.
            if (rs == null) rs = cstmt.getResultSet();
            
            
            Map keys = new HashMap();
            List keyHeaders = new ArrayList();
            
            ReportFieldTemplateBean current = null;
            
            //Key: upper-case column name Value: field template
            for(int i = 0; i < fields.size(); i++)
            {
               current = (ReportFieldTemplateBean)fields.get(i);
               // Column names are matched case-insensitively, since the name the driver reports
               // may differ in case from the template.
               keys.put(current.getColumnName().toUpperCase(),current);
            }
            
            ResultSetMetaData meta = rs.getMetaData();
            int length = meta.getColumnCount();
            int[] sqlType = getColumnTypes(meta,length);

            //Put the column headers into the target list
            List target = new ArrayList(); 
            
            //Iterate through result record
            while (rs.next() && r.size() <= previewCount)
            {
               List line = new ArrayList();
               
               for (int i = 1; i <= length; i++) 
               {
                  // Result columns with no matching field template are left out of both the header
                  // and the row.
                  current = (ReportFieldTemplateBean)keys.get(meta.getColumnName(i).toUpperCase());
                  if (current != null)
                  { 
                     // The header is collected while reading the first row, so if the procedure
                     // returns no rows the header row is empty.
                     if (r.isEmpty()) target.add(current.getShortDescription());
                  
                     if (sqlType[i-1] == Types.CLOB)
                     {
                        line.add(ResultSetUtil.readChars((Clob)rs.getObject(i)));
                     }
                     else if (sqlType[i-1] == Types.BLOB)
                     {
                        line.add(ResultSetUtil.readBytes((Blob)rs.getObject(i)));
                     }
                     else
                     {
                        line.add(rs.getObject(i));
                     }
                  }
               }
               r.add(line);
            }
            
            // The header goes in at index 0 after the data, giving the same layout as the view
            // branch: header row first, then data rows.
            r.add(0,target);

         }
         else
         {
            String selectSql = MIReportGeneratorProcess.generateViewSelectSql(form.getIpPrimaryOrg(),form.getClientReferenceId(),form.getIpPerson(),form.getRvb().getViewId(),dbaCentral,dbaRemote,fields,previewCount);

            logger.debug("Select SQL: "+selectSql);
            
            dbaRemote.setStmtString(selectSql);
            
            rs = dbaRemote.doSelect(previewCount);
            
            List target2 = new ArrayList(); 
            for (int i = 0; i < fields.size(); i++)
            {
               target2.add(((ReportFieldTemplateBean)fields.get(i)).getShortDescription());   
            } 
            
            // In this branch the header comes from the generated field list, so the header is
            // present even when no rows come back.
            r.add(target2);

            ResultSetMetaData meta = rs.getMetaData();
            int length = meta.getColumnCount();
            int[] sqlType = getColumnTypes(meta,length);
            JDBCMetaData dbType = dbaRemote.getDbType().getMetaData();

            //Iterate through result records
            while (rs.next() && r.size() <= previewCount)
            {
               List line = new ArrayList();
               
               for (int i = 1; i <= length; i++) 
               {
                  if (sqlType[i-1] == Types.CLOB)
                  {
                     line.add(ResultSetUtil.readChars((Clob)rs.getObject(i)));
                  }
                  else if (sqlType[i-1] == Types.BLOB)
                  {
                     line.add(ResultSetUtil.readBytes((Blob)rs.getObject(i)));
                  }
                  else
                  {
                     // Non-LOB values are read through the source database type's metadata rather
                     // than plain getObject.
                     line.add(dbType.getObjectFromResultSet(rs, i));
                  }
               }
               r.add(line);
            }
         }

         form.setSearchResults(r);
            
         dbaRemote.closeResultSet(rs);
         // Cleared after closing so the finally block does not close the same result set twice.
         rs = null;
      }
      catch(ActionErrorsException aee)
      {
         // Errors already packed as ActionErrors are passed to the caller as they are.
         return aee.getErrors();
      }
      catch(Exception e)
      {
         logger.debug("Got Error: "+e);
         e.printStackTrace(); 

         // Any other failure is reported through the result map under ERROR, using the cause's
         // message when one exists, and the method still returns null.
         if (e.getCause() != null)
         {
            form.getResultMap().put("ERROR",e.getCause().getMessage());
         }
         else
         {
            form.getResultMap().put("ERROR",e.getMessage());
         }   
            
         return null;  
      }
      finally
      {
         try {if (rs != null && dbaRemote != null) dbaRemote.closeResultSet(rs);} catch (Exception e) {logger.error(e);}
         try {if (dbaRemote != null) dbaRemote.disconnect();} catch (Exception e) {logger.error(e);}
         try {if (dbaCentral != null) dbaCentral.disconnect();} catch (Exception e) {logger.error(e);}
      }

      logger.debug("previewView() completed successfully");
      return null;
   }

   public static ActionErrors previewViewThirdParty(MIForm form, ReportViewBean rvb, int previewCount)
   {
      DBAction dbaCentral = null;
      ThirdPartyAction tpda = null;
      
      logger.debug("Entering previewViewThirdParty()");
      
      try
      {
         dbaCentral = new DBAction();
         
         //Connect to third party datadapter
         Integer sourceId = rvb.getSourceId(); 
         // A cached view on the form replaces both the source and the view bean used below.
         if(form.getCacheView() != null)
         {
            sourceId = form.getCacheView().getSourceId(); 
            rvb = form.getCacheView();
         }
         tpda =  new ThirdPartyAction(dbaCentral,sourceId,"fetching preview data.",null);
         
         //Get viewbean
         ViewCache vcache = ViewCache.getInstance(); 
         if (vcache.getReportView(dbaCentral, rvb.getViewId()) == null) throw new Exception("View not found: "+rvb.getViewId());

         //Validate mandatory filter
         ArrayList<FilterData> filters = new ArrayList<>();
         for (FilterData fd : form.getThirdPartyDatasetFilters().values())
         {
            if (fd.getFilterMetaData().isMandatory()) filters.add(fd);
         }
         
         // The cause's message acts as a marker, so the catch block reports this as a WARNING
         // rather than an ERROR.
         if (filters.size() > 0) throw new Exception(UtilString.getResourceString("error.view.preview.mandatoryfilter"),new Throwable("MISSING_MANDATORY_FILTER"));
         
         List<String> datasetColumns = new ArrayList();
         ArrayList requestColumns = new ArrayList();
         ArrayList target = new ArrayList();
         
         HashMap columnDefinitions = form.getThirdPartyDatasetColumns();

         for (ReportFieldTemplateBean rftb : vcache.getReportFieldTemplates(dbaCentral,rvb.getViewId(),null,false).values())
         {
            //Filter fields, they are not part of the dataset fields.
            if ("FILTER".equals(rftb.getGroupCode())) continue;
            
            // Only template fields that also appear in the form's dataset column definitions are
            // requested. datasetColumns and requestColumns are filled together, so a header name
            // and its requested column share a position.
            if (!columnDefinitions.containsKey(rftb.getColumnName())) continue;
            
            datasetColumns.add(rftb.getColumnName());
            requestColumns.add(columnDefinitions.get(rftb.getColumnName()));
         }
            
         //The first row holds the column names
         target.add(datasetColumns);
         
         if (requestColumns.size() > 0)
         {
            Object[][] tpFields = tpda.executeDataset(rvb.getViewName(),requestColumns,filters,previewCount); 
            
            if (tpFields != null)
            {
            for (int i = 0; i < tpFields.length && i <= previewCount; i++)
            {
               List line = new ArrayList();
               
               for (int j = 0; j < tpFields[i].length; j++) 
               {
                  line.add(tpFields[i][j]);
               }
               target.add(line);
            }
            } 
         }
         form.setSearchResults(target);
      }
      catch(Exception e)
      {
         if (e.getCause() != null)
         {
            // Only the marker cause is shown as a warning; any other cause's message is shown as
            // an error.
            if ("MISSING_MANDATORY_FILTER".equals(e.getCause().getMessage()))
            {
               form.getResultMap().put("WARNING",e.getMessage());
            }
            else
            {
               logger.debug("Got Error: "+e);
               e.printStackTrace(); 
               form.getResultMap().put("ERROR",e.getCause().getMessage());
            }   
         }
         else
         {
            logger.debug("Got Error: "+e);
            e.printStackTrace(); 
            form.getResultMap().put("ERROR",e.getMessage());
         }
         
         return null;  
      }
      finally
      {
         try {if ( tpda != null) tpda.disconnect();} catch (Exception e) {logger.error(e);}
         try {if (dbaCentral != null) dbaCentral.disconnect();} catch (Exception e) {logger.error(e);}
      }

      logger.debug("previewViewThirdParty() completed successfully");
      return null;
   }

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
                        Map<String, Object> hm = form.getAvailableTables()
                                                     .get(vd.ViewName.toUpperCase()
                                                                    .trim());
                        Map<String, Object> hmCol = null;
                        if ((hmCol = (Map<String, Object>) hm.get("COLUMN_INFO")) == null)
                        {
                            loadColumns(form, form.getRvb()
                                               .getSourceId(), vd.ViewName);
                            hm = form.getAvailableTables()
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


    /**
     * Delete Spread sheet View.
     * @param dba DBAction to use for connection.
     * @param form MIForm to get Display record from.
     * @param sb SessionBean to bet user properties from.
     * @return ActionErrors, or null on success.
     */
    public static ActionErrors deleteCsvTableView(DBAction dba, MIForm form, SessionBean sb) {
        DBAction actionShared = null;
        logger.debug("Entering deleteCsvTableView()");

        try {
            // The connection is disconnected in the finally block whether it came from the caller
            // or was created here. Callers cannot reuse a passed DBAction after this returns.
            if (dba == null) {
                dba = new DBAction();
            }

            ReportViewManager rvm = new ReportViewManager();
            TaskScheduleManager tsm = new TaskScheduleManager();
            ReportHeaderManager rhm = new ReportHeaderManager();

            Iterator<ReportViewBean> iter = form.getResultMap().values().iterator();
            ReportViewBean csvRvb = form.getCsvRvb();
            List<ReportHeaderBean> headerList = null;
            Map<Integer, List<ReportHeaderBean>> headerMap;
            // One GMT calendar stamps every row changed in this call, so all the deletions share
            // the same modification time.
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            Map<String, Object> eventMap = null;
            ViewCache vc = ViewCache.getInstance();
            Collection<ReportViewBean> childViews = null;
            ReportViewSourceBean sourceBean = null;

            //Mark the CSV view as deleted
            eventMap = new HashMap<>();
            // The event map is filled before the status is set to DELETED, so the event records
            // the previous status.
            eventMap.put("name", csvRvb.getViewDescription());
            eventMap.put("access", csvRvb.getAccessCode());
            eventMap.put("status", csvRvb.getViewStatusCode());

            csvRvb.setViewStatusCode("DELETED");
            csvRvb.setIpLastModifier(form.getIpPerson());
            csvRvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
            csvRvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
            csvRvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
            rvm.updateReportView(dba, csvRvb);
            csvRvb.resetEBChangeStat();

            //Create event to log the deletion
            MIReportProcess.createEvent(dba, "REPORTADMIN", "VIEWDELETE", eventMap,
                sb.getPrsnBean().getIpPerson(), csvRvb.getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), csvRvb.getViewId());

            vc.removeView(csvRvb.getViewId());

            //remove the scheduled task if exists
            tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", csvRvb.getViewId(), sb.getOrgBean().getIpOrg());

            //remove cached views for csv-views
            childViews = rvm.selectChildViews(dba, csvRvb.getViewId(), "CACHED");
            // Cached child views are soft-deleted the same way, and their caches and schedules are
            // cleared too.
            for (ReportViewBean cachedView : childViews) {
                cachedView.setViewStatusCode("DELETED");
                cachedView.setIpLastModifier(form.getIpPerson());
                cachedView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                cachedView.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                cachedView.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                rvm.updateReportView(dba, cachedView);
                vc.removeView(cachedView.getViewId());
                tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", cachedView.getViewId(), sb.getOrgBean().getIpOrg());
            }

            //Drop the CSV table.
            sourceBean = vc.getSourceBean(dba, csvRvb.getSourceId());
            // The backing table is dropped only for EXCELREPORT and SPREADSHEET views whose source
            // is not OPENEDGE. A failed drop is only logged and does not stop the deletion.
            if (csvRvb.getViewTypeCode().equals("EXCELREPORT") || csvRvb.getViewTypeCode().equals("SPREADSHEET")) {
                if (!"OPENEDGE".equals(sourceBean.getDatabaseTypeCode())) {
                    ActionErrors ae = MIViewProcess.dropCsvTable2(csvRvb, dba);
                    if (ae != null) {
                        logger.debug("Failed to drop the CSV table");
                    }
                }
            }

            //Delete the related views in the result map
            while (iter.hasNext()) {
                ReportViewBean rvb = iter.next();
                //Cleanup VIEW
                eventMap = new HashMap<>();
                eventMap.put("name", rvb.getViewDescription());
                eventMap.put("access", rvb.getAccessCode());
                eventMap.put("status", rvb.getViewStatusCode());

                rvb.setViewStatusCode("DELETED");
                rvb.setIpLastModifier(form.getIpPerson());
                rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                rvm.updateReportView(dba, rvb);

                //Cleanup Reports
                ArrayList<Integer> viewIds = new ArrayList<>();
                viewIds.add(rvb.getViewId());
                // A null header map or a missing entry for this view means it has no reports to
                // delete.
                headerMap = rhm.selectReportHeaders(dba, viewIds);
                headerList = null;
                if (headerMap != null) {
                    headerList = headerMap.get(rvb.getViewId());
                }
                if (headerList != null) {
                    for (ReportHeaderBean hb : headerList) {
                        MIReportProcess.deleteReport(dba, hb, form.getIpPerson(), form.getIpPrimaryOrg(), form.getIpOrg());
                    }
                }

                //Create event to log the deletion
                MIReportProcess.createEvent(dba, "REPORTADMIN", "VIEWDELETE", eventMap,
                    sb.getPrsnBean().getIpPerson(), rvb.getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rvb.getViewId());

                vc.removeView(rvb.getViewId());

                //remove the scheduled task if exists
                tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", rvb.getViewId(), sb.getOrgBean().getIpOrg());

                //remove cached views for csv-views
                childViews = rvm.selectChildViews(dba, rvb.getViewId(), "CACHED");
                for (ReportViewBean cachedView : childViews) {
                    cachedView.setViewStatusCode("DELETED");
                    cachedView.setIpLastModifier(form.getIpPerson());
                    cachedView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                    cachedView.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                    cachedView.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                    rvm.updateReportView(dba, cachedView);
                    vc.removeView(cachedView.getViewId());
                    tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", cachedView.getViewId(), sb.getOrgBean().getIpOrg());
                }
            }

            // Errors from refreshing access are returned before the commit, so none of the
            // deletions are committed here. The finally block still disconnects.
            ActionErrors ae = MIReportProcess.refreshReportAccess(dba, form, sb);
            if (ae != null) {
                return ae;
            }

            // All status updates, report deletions, events and schedule removals are committed
            // together.
            dba.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return ae;
        } finally {
            try {
                if (dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("deleteCsvTableView() completed successfully");
        return null;
    }

    /**
     * Load view with all the reporting views that use the table
     * @param dba DBAction to use for connection.
     * @param rvb ReportViewBean of the base table.
     * @param form MIForm to set the resulting information into.
     * @return ActionErrors, or null on success.
     */
    public static ActionErrors loadTableViewUsage(DBAction dba, ReportViewBean rvb, MIForm form) {
        DBAction actionShared = null;
        String fullTableName = null;
        logger.debug("Entering loadTableViewUsage()");

        try {
            if (dba == null) {
                dba = new DBAction();
            }

            logger.debug(" Loading Views for table: " + rvb.getViewName());
            ReportViewManager rvm = new ReportViewManager();

            //Get the quote charactor
            String quote = null;
            String quote_start = null;
            String quote_end = null;
            quote = MIReportProcess.getIdentifierQuoteString(dba, rvb.getSourceId());
            quote_start = quote;
            quote_end = quote;
            // A two-character quote string holds different opening and closing characters. For
            // example, "[]" gives "[" and "]". Any other length is used unchanged on both sides.
            if (quote.length() == 2) {
                quote_start = quote.substring(0,1);
                quote_end = quote.substring(1,2);
            }

            Map<String, Object> currTableMap = null;
            // Composite views skip the table lookup, so fullTableName stays null for them.
            if (!"COMPOSITE".equals(rvb.getViewTypeCode())) {
                //Find the table information for the view
                if ("SPREADSHEET".equals(rvb.getViewTypeCode())) {
                    //We are looking for a SpreadSheet view - we need to match the ViewId of the Spreadsheet to the CsvViewID
                    //of the form.getAvailableTables ResultMap
                    for (Map.Entry<String,Map<String, Object>> entry : form.getAvailableTables().entrySet()) {
                        Map<String, Object> item  = entry.getValue();

                        if (rvb.getViewId().equals(item.get("CSV_VIEWID"))) {
                            currTableMap = item;
                            break;
                        }
                    }
                } else {
                    // The available-tables map is looked up by the upper-cased view name. A
                    // spreadsheet is matched instead by its view id against CSV_VIEWID, and the
                    // first match wins. If nothing matches, currTableMap stays null and reading it
                    // throws, ending in the generic load error.
                    currTableMap = form.getAvailableTables().get(rvb.getViewName().toUpperCase());
                }

                //Build the full quoted table name
                String tcat = null;
                // tcat stays null unless the database needs a catalog prefix. The null check when
                // joining the name covers that case.
                if (dba.getDBInfo().requiresCatalogPrefixForSelect()) {
                    tcat = (String)currTableMap.get("TABLE_CAT");
                    if (tcat == null || tcat.trim().length() == 0) {
                        tcat = "";
                    } else {
                        tcat = quote_start + tcat + quote_end;
                    }
                }
                String tschm = (String)currTableMap.get("TABLE_SCHEM");
                if (tschm == null || tschm.trim().length() == 0) {
                    tschm = "";
                } else {
                    tschm = quote_start + tschm + quote_end;
                }
                String tnam = (String)currTableMap.get("TABLE_NAME");
                if (tnam == null || tnam.trim().length() == 0) {
                    tnam = "";
                } else {
                    tnam = quote_start + tnam + quote_end;
                }

                // Without a schema only the table name is used, even if a catalog was found. With
                // quote "[]", schema dbo and table SALES give [dbo].[SALES]. Adding catalog C
                // gives [C].[dbo].[SALES].
                if (tschm == null || tschm.trim().length() == 0) {
                    fullTableName = tnam;
                } else {
                    if (tcat == null || tcat.trim().length() == 0) {
                        fullTableName = tschm + "." + tnam;
                    } else {
                        fullTableName = tcat + "." + tschm + "." +tnam;
                    }
                }
            }

            //Select only the Child Eelments that are directly linked to the base table
            Map<Integer, ReportViewBean> selects =rvm.selectChildElementsByTableName(dba, fullTableName);
            selects = new ConcurrentHashMap<>(selects);

            //Select the parent views associated with the selects
            HashSet<Integer> parentIds = new HashSet<>();
            // The HashSet keeps each parent id once, however many child elements share it.
            for (ReportViewBean rvbs : selects.values()) {
              if (!parentIds.contains(rvbs.getParentViewId())) {
                  parentIds.add(rvbs.getParentViewId());
              }
            }
            Map<Integer, ReportViewBean> parents =rvm.selectReportViewsById(dba, parentIds);
            // The parents are copied into a ConcurrentHashMap because DRAFT entries are removed
            // while iterating its values(). Its weakly consistent iterator allows this, whereas
            // removing from a plain HashMap mid-loop would throw ConcurrentModificationException.
            parents = new ConcurrentHashMap<>(parents);

            //Leave out the parent views that are still DRAFT
            for (ReportViewBean rvbp : parents.values()) {
                // Parents still in DRAFT are left out, so the result holds only non-draft parent
                // views.
                if ("DRAFT".equals(rvbp.getViewStatusCode())) {
                    parents.remove(rvbp.getViewId());
                }
            }

            form.setResultMap(parents);

        } catch (ActionErrorsException e) {
            return e.getErrors();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return ae;
        } finally {
            try {
                if (dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("loadTableViewUsage() completed successfully");
        return null;
    }

    /**
     * Save ReportView
     * @param dba DBAAction to use for connection.
     * @param form MIForm to set the resulting information into.
     * @param sb SessionBean to get user information.
     * @return ActionErrors
     */
    public static ActionErrors saveView(DBAction dba, MIForm form, SessionBean sb) {
        // This defaults to refreshing the cache and keeping the current publish UUID.
        return saveView(dba, form, sb, true, false);
    }

    /**
     * Save ReportView
     * @param dba DBAAction to use for connection.
     * @param form MIForm to set the resulting information into.
     * @param sb SessionBean to get user information.
     * @param refreshCache Refresh cache tree.
     * @param assignPublishUUID boolean If true, assign a new publish UUID.
     * @return ActionErrors
     */
    public static ActionErrors saveView(DBAction dba, MIForm form, SessionBean sb, boolean refreshCache, boolean assignPublishUUID) {
        // This saves the form's own view as the form's user.
        return saveView(dba, form.getRvb(), form, sb, refreshCache, assignPublishUUID, form.getIpPerson());
    }

    /**
     * Save ReportView
     * @param dba DBAAction to use for connection.
     * @param form MIForm to set the resulting information into.
     * @param sb SessionBean to get user information.
     * @param refreshCache Refresh cache tree.
     * @param assignPublishUUID boolean If true, assign a new publish UUID.
     * @param ipPerson Integer of the user that is performing the action.
     * @return ActionErrors
     */
    public static ActionErrors saveView(DBAction dba, ReportViewBean rvb, MIForm form, SessionBean sb, boolean refreshCache, boolean assignPublishUUID, Integer ipPerson) {
        DBAction actionShared = null;

        logger.debug("Entering saveView()");

        // actionShared is set only when the caller passes a connection. In that case this method
        // neither commits nor disconnects, and the caller owns the transaction. When dba is null,
        // a connection is opened here, committed on success and always disconnected.
        if (dba != null) {
            actionShared = dba;
        }

        try {
            // The cache entry is dropped before any database work, so it is gone even if the save
            // later fails.
            ViewCache.getInstance().removeView(rvb.getViewId());

            if (actionShared == null) {
                dba = new DBAction();
            }

            ReportViewManager rvm = new ReportViewManager();
            AccessLevelManager alm = new AccessLevelManager();

            Map<String, Object> eventMap = null;
            String eventCode = null;
            int defaultCachePeriod = 0;

            if (form != null && form.getDefaultCache() != null) {
                // The default cache is given in hours and stored in seconds. For example, 2
                // becomes 7200. A null form or a null default stores 0.
                defaultCachePeriod = form.getDefaultCache().intValue() * 3600;
            }

            rvb.setDefaultCachePeriod(new Integer(defaultCachePeriod));

            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            boolean replaceParent = false;
            ReportViewBean existing = null;
            ReportViewBean existingCached = null;

            //Determine if new or existing view
            if (rvb.getViewId() != null && !Const.ZERO.equals(rvb.getViewId())) {
                existing = rvm.selectReportView(dba, rvb.getViewId());
                ArrayList<ReportViewBean> cacheList = rvm.selectChildViews(dba, rvb.getViewId(), "CACHED");
                if (cacheList.size() > 0) {
                    existingCached = cacheList.get(0);
                }
            }

            // A blank status defaults to DRAFT before the parent and event checks, so those checks
            // never see null.
            if (rvb.getViewStatusCode() == null || rvb.getViewStatusCode().trim().length() == 0) {
                rvb.setViewStatusCode("DRAFT");
            }

            //Test if the parent view needs to be hidden
            if (rvb.getParentViewId() != null && !rvb.getParentViewId().equals(Const.ZERO)) {
                if (rvb.getViewStatusCode().equals("OPEN")) {
                    //if this is an active view, check if we have to hide the parent view
                    ReportViewBean parent = rvm.selectReportView(dba, rvb.getParentViewId());
                    if (parent != null && (("OPEN".equals(parent.getViewStatusCode())) || ("DRAFT".equals(parent.getViewStatusCode())))) {
                        replaceParent = true;
                    }
                }
            }

            //Check if we need to generate a new publish UUID if requested.
            if (assignPublishUUID) {
                rvb.setPublishUUID(UUID.randomUUID().toString());
            }

            //Set the eventCode
            if (rvb.getEBChangeStat() == EntityBean.EBC_INSERT) {
                eventCode = "VIEWCREATE";
            }
            //Set the publish timestamp when the view is first published
            if ("OPEN".equals(rvb.getViewStatusCode()) && rvb.getPublishTimestamp() == null) {
                rvb.setPublishTimestamp(new Timestamp(System.currentTimeMillis()));
                eventCode = "VIEWPUBLISH";
            } else if (existing != null) {
                if ("DRAFT".equals(existing.getViewStatusCode()) && "OPEN".equals(rvb.getViewStatusCode())) {
                    eventCode = "VIEWACTIVATE";
                }

                if ("OPEN".equals(existing.getViewStatusCode()) && "DRAFT".equals(rvb.getViewStatusCode())) {
                    eventCode = "VIEWDEACTIVATE";
                }
            }

            DBType dbType = DBConnectionManager.getInstance().getDbType(dba, rvb.getSourceId());
            switch (rvb.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE: //Update
                    rvb.setIpLastModifier(ipPerson);
                    rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                    rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                    rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                    rvm.updateReportView(dba, rvb);
                    //If the view is declared 'dropped' then drop the CSV table only for excelreports and spreadsheets.
                    if (rvb.getViewStatusCode().equals("DELETED") && (rvb.getViewTypeCode().equals("EXCELREPORT") ||
                        rvb.getViewTypeCode().equals("SPREADSHEET"))) {
                        ActionErrors ae = MIViewProcess.dropCsvTable2(rvb, dba);
                        if (ae != null) {
                            logger.debug("Failed to drop the CSV table");
                        }
                    }
                    break;
                case EntityBean.EBC_INSERT: //Insert
                    // The new id comes from the sequence before the composite name is built from
                    // it. For example, id 1234 gives "YFTT1234", or "yftt1234" on PostgreSQL,
                    // Redshift and Netezza.
                    rvb.setViewId(SeqManager.getNextObjectiveId(dba));
                    rvb.setCreationDate(i4DateTime.getAsSQLDate(cal));
                    rvb.setIpCreator(ipPerson);
                    rvb.setIpLastModifier(ipPerson);
                    rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                    rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                    rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                    if ("COMPOSITE".equals(rvb.getViewTypeCode())) {
                        rvb.setViewName("YFTT" + rvb.getViewId());

                        switch (dbType) {
                            case POSTGRESQL:
                            case REDSHIFT:
                            case NETEZZA:
                                rvb.setViewName(rvb.getViewName().toLowerCase());
                                break;
                            default:

                                break;
                            }
                    }
                    rvm.insertReportView(dba,rvb);
                    break;
                // With no change status the view row is not written, but all later steps still
                // run.
                case EntityBean.EBC_UNCHANGED: //No status change
                default :
            }
            rvb.resetEBChangeStat();

            if ("UNSECURE".equals(rvb.getAccessCode())) {
                alm.deleteAccessLevels(dba, rvb.getViewId(), "REPORTVIEW");
            }

            //manage the data source if it is a cube
            if ("CUBE".equals(rvb.getViewTypeCode())) {
                // CUBE and COMPOSITE views read from the form, so form must be non-null for them.
                MIAdminProcess.saveDataSource(dba, form.getRvsb(), form, sb);
                form.setReloadDashboard(true);
                form.setReloadFavourites(true);
            } else if ("COMPOSITE".equals(rvb.getViewTypeCode())) {
                form.getSwb().consolidate();
                TaskScheduleBean tsb = form.getSwb().getTsb();
                ReportViewSourceBean dataSource = form.getDataSourceList().get(rvb.getSourceId());
                // The schedule takes the timezone of the view's data source, which must be present
                // in the form's data source list.
                tsb.setLocalTimezoneCode(dataSource.getLocalTimezoneCode());
                TaskScheduleManager tsm = new TaskScheduleManager();
                switch(tsb.getEBChangeStat()) {
                    case EntityBean.EBC_INSERT: //Insert
                        tsb.setIpOrg(form.getIpPrimaryOrg());
                        tsb.setScheduleSubjectCode("COMPOSITEVIEW");
                        tsb.setScheduleUnitCode("VIEWID");
                        tsb.setScheduleUnitId(rvb.getViewId());
                        tsb.setScheduleIsOn(Boolean.TRUE);
                        // An existing schedule for this view is updated rather than inserted
                        // twice.
                        if (tsm.selectTaskSchedule(dba, tsb) == null) {
                            tsm.insertTaskSchedule(dba, tsb);
                        } else {
                            tsm.updateTaskSchedule(dba, tsb);
                        }
                        break;
                    case EntityBean.EBC_UPDATE: //Update
                        tsm.updateTaskSchedule(dba, tsb);
                        break;
                }
            }

            // The event is logged after the insert so that it carries the newly assigned view id.
            if (eventCode != null) {
                eventMap = new HashMap<>();
                eventMap.put("name", rvb.getViewDescription());
                eventMap.put("access", rvb.getAccessCode());
                eventMap.put("status", rvb.getViewStatusCode());

                MIReportProcess.createEvent(dba, "REPORTADMIN", eventCode, eventMap,
                    sb.getPrsnBean().getIpPerson(), rvb.getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rvb.getViewId());
            }

            //Based on the access rights, reset all the objects in the cached tree
            if (form != null) {
                ActionErrors ae = MIReportProcess.refreshReportAccess(dba, form, sb);
                if (ae != null) {
                    return ae;
                }
            }

            //Replace the parent view
            if (replaceParent) {
                //Remove the parent view from the cache
                ViewCache.getInstance().removeView(rvb.getParentViewId());

                //Replace the parent
                ActionErrors ae = MIReportProcess.replaceActiveView(dba, rvb.getViewId(), rvb.getParentViewId(), sb, "REPLACED");
                if (ae != null) {
                    return ae;
                }

                //delete ViewLevel and ReportLevel Filters
                ae = deleteCachedFiltersForView(dba, rvb.getParentViewId());
                if (ae != null) {
                    return ae;
                }

                if (form != null) {
                    //Prepare the dashboard for re-loading - reload the Tab list
                    form.setReloadDashboard(true);
                    form.setTabList(null);
                }
            }


            //refresh cache if needed
            if (existingCached != null && refreshCache) {
                // Cached fields are refreshed only if a cached child existed before this save and
                // refreshCache is set.
                updateCacheViewFields(dba, existingCached, rvb.getViewId(), sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson());
            }

            cloneViewLevelFilters(dba, rvb.getViewId());


            // now it has being made ACTIVE ensure none of the filters are keying off an unused template
            if ("OPEN".equals(rvb.getViewStatusCode())) {
                pruneViewAccessFilters(dba, rvb);
            }

            if (actionShared == null) {
                dba.commit();
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return ae;
        } finally {
            try {
                if (actionShared == null && dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveView() completed successfully");
        return null;
    }


    /**
     * Remove any criteria from filters that are not ACTIVELY being used by report fields for that view
     * @param dba A DBAction object with a connection
     * @param rvb The report view
     * @throws Exception on error
     */
    private static void pruneViewAccessFilters(DBAction dba, ReportViewBean rvb) throws Exception {
        ReportViewManager rvm = new ReportViewManager();
        ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
        ReportHeaderManager rhm = new ReportHeaderManager();


        ViewCache vc = ViewCache.getInstance();
        // The view is dropped from the cache before its filter list may be rewritten.
        vc.removeView(dba, rvb.getViewId());

        // first determine all of the access filters on all elements
        List<Integer> viewIds = new ArrayList<>();
        viewIds.add(rvb.getViewId());
        Map<Integer, ReportFieldTemplateBean> rftList = rftm.selectReportFieldTemplatesUsingAccessFilters(dba, viewIds);

        // now make an new HashSet of the access filters in use
        Set<String> accessFiltersInUse = new HashSet<>();
        // These are the access filter codes actually referenced by report field templates of this
        // view.
        for(ReportFieldTemplateBean rftb : rftList.values()) {
            accessFiltersInUse.add(rftb.getAccessFilterCode());
        }

        // now prune the view configured access filters of the un-used ones (if there are any change)
        List<String> viewFilters = MIReportProcess.parseAccessFilterList(rvb.getDefaultFilterCode());

        // retainAll returns true only if something was removed, so the view row is rewritten only
        // on a real change. For example, view filters A,B with only A used by a field leave [A]
        // and trigger an update. If no field uses any filter, every view filter is removed.
        if(viewFilters.retainAll(accessFiltersInUse)) {
            rvb.setDefaultFilterCode(UtilString.formatAccessFilterList(viewFilters));
            rvm.updateReportView(dba, rvb);
        }
    }
	
    /**
     * This method updates the filters for each report header block of the view
     * to ensure consistency between the view-level filters and the report-level filters. 
     * This implies deleting the existing view-level filters and creating them again
     * from the view's filter templates.
     * These changes are propagated to every filter group component, removing the 
     * cached dashboard definitions of the affected groups.
     * 
     * @param action instance of the DBAction class
     * @param viewId view identifier
     * @throws Exception if any error occurs
     */
    private static void cloneViewLevelFilters(DBAction action, Integer viewId) throws Exception {
        ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
        ReportGroupFormatManager reportGroupFormatManager = new ReportGroupFormatManager();
        ReportFilterManager reportFilterManager = new ReportFilterManager();
        
        List<Integer> viewIdList = new ArrayList<Integer>();
        viewIdList.add(viewId);
        // retrieves the report header blocks related to the view 
        Map<Integer, List<ReportHeaderBean>> reportHeaderMap = reportHeaderManager.selectReportHeaders(action, viewIdList);
        List<ReportHeaderBean> reportHeaderList = reportHeaderMap.get(viewId);
        
        if (reportHeaderList == null) {
            // stops if the view has no report blocks
            return;
        }
        
        Map<Integer, ReportFilterBean> viewLevelFilterMap = new HashMap<Integer, ReportFilterBean>();
        Map<Integer, List<ReportFilterBean>> linkFilterMap = new HashMap<Integer, List<ReportFilterBean>>();
        for (Iterator<ReportHeaderBean> reportHeaderIterator = reportHeaderList.iterator(); reportHeaderIterator.hasNext();) {
            ReportHeaderBean reportHeaderOfView = reportHeaderIterator.next();
            
            // retrieves the subquery blocks for each main block
            for (ReportHeaderBean subqueryHeader : reportHeaderManager.selectSubQueries(action, reportHeaderOfView.getReportId())) {
                // Subquery blocks of the same view are skipped, so linkFilterMap only gathers link
                // filters from other views that point at this view's filters.
                if (subqueryHeader.getViewId().equals(viewId)) {
                    continue;
                }
                Map<Integer, ReportFilterBean> filterMap = reportFilterManager.selectFilterMap(action, subqueryHeader.getReportId());
                for (Map.Entry<Integer, ReportFilterBean> entry : filterMap.entrySet()) {
                    // link filters compare filterable fields in different views
                    if ("LINKFILTER".equals(entry.getValue().getColumnOperator())) {
                        // Link filters are grouped by compareFieldId, which holds the filter id
                        // they compare against; the groups are re-pointed once the old view-level
                        // filters get new ids.
                        if (linkFilterMap.get(entry.getValue().getCompareFieldId()) == null) {
                            linkFilterMap.put(entry.getValue().getCompareFieldId(), new ArrayList<ReportFilterBean>());
                        }
                        List<ReportFilterBean> linkFilters = linkFilterMap.get(entry.getValue().getCompareFieldId());
                        linkFilters.add(entry.getValue());
                    }
                }
            }
        }
        
        Map<Integer, ReportFieldTemplateBean> rftMap = ViewCache.getInstance().getReportFieldTemplates(action, viewId, null, false);
        Set<Integer> fieldTemplateIds = new HashSet<Integer>();
        for (ReportFieldTemplateBean reportFieldTemplate : rftMap.values()) {
        	if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(reportFieldTemplate)) {
        		fieldTemplateIds.add(reportFieldTemplate.getFieldTemplateId());
        	}
        }
        // With no view-level filter group templates, the method returns before anything is
        // deleted, so the existing view-level filters stay in place.
        if (fieldTemplateIds.isEmpty()) {
        	return;
        }
        
        // retrieves the template filters for each filterable field
        SublistIterator subList = new SublistIterator(fieldTemplateIds, 20);
        Map<Integer, ReportFilterBean> templateFiltersMap = new HashMap<Integer, ReportFilterBean>();
        for (Iterator<List<Integer>> iterator = subList.iterator(); iterator.hasNext();) {
            List<Integer> batchOfIds = iterator.next();
            templateFiltersMap.putAll(reportFilterManager.selectViewLevelFilterTemplates(action, batchOfIds));
        }
        
        // stores the template filters in a new map using the filter group as key
        Map<Integer, List<ReportFilterBean>> groupViewLevelFilterMap = new HashMap<Integer, List<ReportFilterBean>>();
        for (Map.Entry<Integer, ReportFilterBean> entry : templateFiltersMap.entrySet()) {
            ReportFilterBean templateFilter = entry.getValue();
            // Templates are grouped by their cached filter group id; the lookup further down
            // matches this key against the field template id of each group's filter.
            if (!groupViewLevelFilterMap.containsKey(templateFilter.getViewLevelCachedFilterGroupId())) {
                groupViewLevelFilterMap.put(templateFilter.getViewLevelCachedFilterGroupId(), new ArrayList<ReportFilterBean>());
            }
            List<ReportFilterBean> list = groupViewLevelFilterMap.get(templateFilter.getViewLevelCachedFilterGroupId());
            list.add(templateFilter);
        }
        
        Map<Integer, ReportFilterBean> mappedFilters = new HashMap<Integer, ReportFilterBean>();
        List<ReportFilterBean> linkFilterList = new ArrayList<ReportFilterBean>();
        Map<Integer, List<ReportGroupFormatBean>> filterBasedGroupFormatMap = new HashMap<Integer, List<ReportGroupFormatBean>>();
        for (ReportHeaderBean reportHeaderBean: reportHeaderList) {
            Map<Integer, ReportViewLevelFilterGroupBean> groupMap = new ReportViewLevelFilterGroupDataSource().getGroups(action, reportHeaderBean.getReportId());
            
            List<ReportGroupFormatBean> reportGroupFormatList = reportGroupFormatManager.selectReportGroupFormatsByEntityId(action, reportHeaderBean.getReportId());
            for (ReportGroupFormatBean reportGroupFormatBean : reportGroupFormatList) {
                String componentType = reportGroupFormatBean.getComponentTypeCode();
                if ("FILTER".equals(componentType)) {
                    Integer componentId = reportGroupFormatBean.getComponentId();
                    if (!filterBasedGroupFormatMap.containsKey(componentId)) {
                        filterBasedGroupFormatMap.put(componentId, new ArrayList<ReportGroupFormatBean>());
                    }
                    List<ReportGroupFormatBean> list = filterBasedGroupFormatMap.get(componentId);
                    list.add(reportGroupFormatBean);
                }
            }
            
            // Every report block is fully processed here (old filters deleted, new ones inserted)
            // before any remapping below, because the remapping needs mappedFilters to be
            // complete.
            Map<Integer, ReportFilterBean> oldFilterMap = reportFilterManager.selectFilterMap(action, reportHeaderBean.getReportId());
            for (ReportFilterBean reportFilterInRH : oldFilterMap.values()) {
                if (ReportViewLevelFilterBean.isViewLevelFilter(reportFilterInRH)) {
                    reportFilterManager.deleteReportFilter(action, reportFilterInRH);
                    // The deleted filter is kept by field template id so its replacement can
                    // inherit its UUID; a later block with the same field template overwrites the
                    // entry.
                    viewLevelFilterMap.put(reportFilterInRH.getFieldTemplateId(), reportFilterInRH);
                } else if (reportFilterInRH.getCompareFieldId() != null && !Const.ZERO.equals(reportFilterInRH.getCompareFieldId())) {
                    linkFilterList.add(reportFilterInRH);
                }
            }
            for (ReportViewLevelFilterGroupBean groupBean : groupMap.values()) {
                if (groupViewLevelFilterMap.get(groupBean.getFilterBean().getFieldTemplateId()) != null) {
                    List<ReportFilterBean> viewLevelFilterList = groupViewLevelFilterMap.get(groupBean.getFilterBean().getFieldTemplateId());
                    for (ReportFilterBean templateFilter : viewLevelFilterList) {
                        ReportFilterBean newFilter = templateFilter.duplicate();
                        ReportFilterBean cachedViewLevelFilter = viewLevelFilterMap.get(newFilter.getFieldTemplateId());
                        // The copy gets a fresh id from the sequence because the old filter row
                        // was deleted above.
                        newFilter.setFilterId(SeqManager.getNextObjectiveId(action));
                        newFilter.setReportId(reportHeaderBean.getReportId());
                        if (cachedViewLevelFilter != null) {
                        	// The UUID of the deleted filter is reused so that anything referring
                        	// to the filter by UUID still resolves after the rebuild.
                        	newFilter.setFilterUUID(cachedViewLevelFilter.getFilterUUID());
                            // The old-to-new id mapping drives the later updates of group formats,
                            // link filters and associate fields; e.g. old filter 10 replaced by
                            // new 57 turns every reference to 10 into 57.
                            mappedFilters.put(cachedViewLevelFilter.getFilterId(), newFilter);
                        } else {
                        	logger.warn("View level filter bean not found. Please, check if the view is working properly.");
                        	// Without a matching old filter there is nothing to remap, so the copy
                        	// gets a new random UUID and no entry in mappedFilters.
                        	newFilter.setFilterUUID(UUID.randomUUID().toString());
                        }
                        reportFilterManager.insertReportFilter(action, newFilter);
                        // The change state is reset once the insert has been written.
                        newFilter.resetEBChangeStat();
                    }
                }
            }
        }
        
        // A set is used so each affected group's cached dashboard definition is removed only once,
        // even when several of its formats are remapped.
        Set<Integer> groupsToBeUpdated = new HashSet<Integer>();
        for (Map.Entry<Integer, ReportFilterBean> entry : mappedFilters.entrySet()) {
            ReportFilterBean filter = entry.getValue();
            
            List<ReportGroupFormatBean> relatedFilterFormats = filterBasedGroupFormatMap.get(entry.getKey());
            if (relatedFilterFormats != null) {
                logger.debug("Mapping report view filters from filterId " + entry.getKey() + " to " + filter);
                // Group formats of the filter component are switched in one update from the old
                // filter id to the new one.
                reportGroupFormatManager.updateFilterFormats(action, entry.getKey(), filter.getFilterId());
                
                for (ReportGroupFormatBean reportGroupFormatBean : relatedFilterFormats) {
                    groupsToBeUpdated.add(reportGroupFormatBean.getGroupId());
                }
            }
        }
        // The cached definitions still point at the old filter ids, so they are dropped to be
        // rebuilt.
        for (Integer groupId : groupsToBeUpdated) {
            DashboardDefinitionCache.getInstance().removeDashboardDefinition(groupId);
        }
        
        for (ReportFilterBean linkFilter : linkFilterList) {
            // Only link filters comparing against a replaced filter are updated; all others keep
            // their compareFieldId.
            if (mappedFilters.containsKey(linkFilter.getCompareFieldId())) {
                linkFilter.setCompareFieldId(mappedFilters.get(linkFilter.getCompareFieldId()).getFilterId());
                reportFilterManager.updateReportFilter(action, linkFilter);
                linkFilter.resetEBChangeStat();
            }
        }
        
        ReportAssociateFieldManager reportAssociateFieldManager = new ReportAssociateFieldManager();
        for (Map.Entry<Integer, ReportFilterBean> mappingEntry : mappedFilters.entrySet()) {
            Integer oldFilterColumnId = mappingEntry.getKey();
            Integer newFilterColumnId = mappingEntry.getValue().getFilterId();
            reportAssociateFieldManager.updateReportAssociateFields(action, oldFilterColumnId, newFilterColumnId);
            
            // links between view level filters and report level filters are then copied
            List<ReportFilterBean> linkedFilters = linkFilterMap.get(oldFilterColumnId);
            if (linkedFilters != null) {
                for (Iterator<ReportFilterBean> it = linkedFilters.iterator(); it.hasNext();) {
                    ReportFilterBean linkedFilter = it.next();
                    linkedFilter.setCompareFieldId(newFilterColumnId);
                    reportFilterManager.updateReportFilter(action, linkedFilter);
                }
            }
        }
        
        List<ReportHeaderBean> updatedIntegratedReportHeaders = new ArrayList<ReportHeaderBean>();
        for (ReportHeaderBean reportHeaderBean : reportHeaderList) {
            // Filter sorting and grouping are reapplied to main blocks only; subquery blocks are
            // skipped.
            if (!"SUBQUERY".equals(reportHeaderBean.getRoleCode())) {
                ReportFilterUtils.applyFilterSortingAndGrouping(action, reportHeaderBean.getReportId());
            }
        }
    }

  /**
   * Generate table properties HTML for the selected view element
   */
  public static String generateTablePropertiesHtml(MIForm form, SessionBean sb)
  {
    logger.debug("Entering generateTablePropertiesHtml()");

    String result = null;

    try
    {
      StringBuffer sb2 = new StringBuffer();

      ViewElementWrapperBean vew = form.getViewElements().get(form.getSelectedElement());

      if(vew != null)
      {
        sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

        // Metadata edit settings
        String section1 = "TableMetadata";
        // a state posted to the form's map comes as the request's String[]
        Object postedStatus1 = ((Map) form.getToggleStatus()).get("div" + section1);
        String sectionStatus1 = (postedStatus1 instanceof String[]) ? ((String[]) postedStatus1)[0] : (String) postedStatus1;
        String statusCollector1 = "toggleStatus(div" + section1 + ")";

        sb2.append("  <tr>\n");

        if("OPEN".equals(sectionStatus1))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        sb2.append(section1);
        sb2.append("');\"><img name=\"img");
        sb2.append(section1);
        sb2.append("\" src=\"images/viewbuilder/");
        if("OPEN".equals(sectionStatus1))
        {
          sb2.append("option_open.gif");
        }
        else
        {
          sb2.append("option_closed.gif");
        }
        sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

        if("OPEN".equals(sectionStatus1))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section1 + "\">");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section1 + "\">");
        }
        sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.metadata") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                   "&nbsp;" + UtilString.getResourceString("mi.text.metadata") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
        sb2.append("    </td>\n");
        sb2.append("  </tr>\n");
        sb2.append("</table>\n");
        sb2.append("<div id=\"div" + section1 + "Outer\" style=\"overflow: hidden;\">\n");
        sb2.append("<div id=\"div" + section1 + "\" ");
        if(!"OPEN".equals(sectionStatus1))
        {
          sb2.append("class=\"child\"");
        }
        sb2.append(">\n");
        sb2.append("  <input type=\"hidden\" name=\"" + statusCollector1 + "\" id=\"" + statusCollector1 + "\" value=\"" + UtilString.makeHtmlSafe(sectionStatus1) + "\" />\n");
        sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td>" + UtilString.getResourceString("mi.text.sourcename") + ": </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td class=\"i4bodytitlesm\"><div style=\"width: 190px; word-wrap: break-word; overflow: hidden;\">");

        if(!"VIRTUAL".equals(vew.getReportView().getViewTypeCode()) || "COMPOSITE".equals(form.getRvb().getViewTypeCode()))
        {
          sb2.append(UtilString.xmlEscape(vew.getReportView().getViewName(), false));
        }
        else
        {
          sb2.append(UtilString.getResourceString("mi.text.virtualtable"));
        }

        sb2.append("</div></td>\n");
        sb2.append("    </tr>\n");

        if("VIRTUAL".equals(vew.getReportView().getViewTypeCode()) && vew.getAvailableFields().isEmpty())
        {
          // Virtual table without fields: no editable metadata
        }
        else
        {
          sb2.append("    <tr>\n");
          sb2.append("      <td>" + UtilString.getResourceString("mi.text.displayname") + ":</td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td><input type=\"text\" name=\"viewElements(" + form.getSelectedElement() + ").reportView.viewDescription\" " +
                     "class=\"i4entryfield\" value=\"" + (vew.getReportView().getViewDescription() != null ? UtilString.xmlEscape(vew.getReportView().getViewDescription(), true) : "") + "\" /></td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td>" + UtilString.getResourceString("mi.text.description") + ":</td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td><textarea name=\"viewElements(" + form.getSelectedElement() + ").reportView.businessDescription\" class=\"i4entryfield\" rows=\"5\">" + (vew.getReportView().getBusinessDescription() != null ? UtilString.xmlEscape(vew.getReportView().getBusinessDescription(), false) : "") + "</textarea></td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td><a href=\"javascript:on_submit('viewData');\">" + UtilString.getResourceString("link.text.viewdata") + "</a></td>\n");
          sb2.append("    </tr>\n");

          if("OPTIMISE".equals(form.getRvb().getResultBuildCode()))
          {
            sb2.append("    <tr>\n");
            sb2.append("      <td>\n");
            sb2.append("        <input type=\"hidden\" name=\"viewElements(" + form.getSelectedElement() + ").reportView.resultBuildCode\" value=\"" + (vew.getReportView().getResultBuildCode() != null ? vew.getReportView().getResultBuildCode() : "") + "\" />\n");
            sb2.append("        <input type=\"checkbox\" name=\"optimiseElementChk\" id=\"optimiseElementChk\" onclick=\"document.MIForm.elements['viewElements(" + form.getSelectedElement() + ").reportView.resultBuildCode'].value = this.checked ? 'MANDATE' : '';\"" + ("MANDATE".equals(vew.getReportView().getResultBuildCode()) ? " checked=\"checked\"" : "") + " /> <label for=\"optimiseElementChk\">" + UtilString.getResourceString("mi.text.mandatory") + "</label>\n");
            sb2.append("      </td>\n");
            sb2.append("    </tr>\n");
          }
          sb2.append("    <tr>\n");
          sb2.append("      <td>&nbsp;</td>\n");
          sb2.append("    </tr>\n");
        }
        sb2.append("    <tr>\n");
        sb2.append("      <td align=\"center\">\n");
        sb2.append("        <a href=\"javascript:showtable('div").append(section1).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("  </table>\n");
        sb2.append("</div>\n");
        sb2.append("</div>\n");

        // Fields pane
        sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

        String section2 = "TableColumns";
        Object postedStatus2 = ((Map) form.getToggleStatus()).get("div" + section2);
        String sectionStatus2 = (postedStatus2 instanceof String[]) ? ((String[]) postedStatus2)[0] : (String) postedStatus2;
        String statusCollector2 = "toggleStatus(div" + section2 + ")";

        sb2.append("  <tr>\n");

        if("OPEN".equals(sectionStatus2))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        sb2.append(section2);
        sb2.append("');\"><img name=\"img");
        sb2.append(section2);
        sb2.append("\" src=\"images/viewbuilder/");
        if("OPEN".equals(sectionStatus2))
        {
          sb2.append("option_open.gif");
        }
        else
        {
          sb2.append("option_closed.gif");
        }
        sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

        if("OPEN".equals(sectionStatus2))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section2 + "\">");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section2 + "\">");
        }
        sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.columns") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                   "&nbsp;" + UtilString.getResourceString("mi.text.columns") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
        sb2.append("    </td>\n");
        sb2.append("  </tr>\n");
        sb2.append("</table>\n");
        sb2.append("<div id=\"div" + section2 + "Outer\" style=\"overflow: hidden;\">\n");
        sb2.append("<div id=\"div" + section2 + "\" ");
        if(!"OPEN".equals(sectionStatus2))
        {
          sb2.append("class=\"child\"");
        }
        sb2.append(">\n");
        sb2.append("  <input type=\"hidden\" name=\"" + statusCollector2 + "\" id=\"" + statusCollector2 + "\" value=\"" + UtilString.makeHtmlSafe(sectionStatus2) + "\" />\n");
        sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td>\n");
        sb2.append("        <input type=\"hidden\" name=\"selectedElementSave\" value=\"" + form.getSelectedElement() + "\" />\n");
        sb2.append("        <table class=\"i4viewbuild_options\" cellspacing=\"0\" cellpadding=\"0\">\n");

        ArrayList<String> columnKey = null;
        Map<String, ReportFieldTemplateBean> templateList = null;

        if("VIRTUAL".equals(vew.getReportView().getViewTypeCode()) || "COMPOSITE".equals(form.getRvb().getViewTypeCode()))
        {
          columnKey = new ArrayList<String>(vew.getAvailableFields().keySet());
        }
        else
        {
          String viewTmp = vew.getReportView().parseViewName().ViewName;
          Map tableElements = (Map) form.getAvailableTables().get(viewTmp.toUpperCase().trim());

          if(tableElements != null)
          {
            if(tableElements.get("COLUMN_INFO") == null)
            {
              loadColumns(form, form.getRvb().getSourceId(), viewTmp.toUpperCase());

              // Fetch table elements again
              tableElements = (Map) form.getAvailableTables().get(viewTmp.toUpperCase().trim());
            }
            columnKey = getColumnsInOrder(form, tableElements);
            templateList = (Map<String, ReportFieldTemplateBean>) tableElements.get("COLUMN_TEMPLATES");
          }
        }

        if(columnKey != null && columnKey.size() > 0)
        {
          sb2.append("          <tr>\n");
          sb2.append("            <td></td>\n");
          sb2.append("            <td><a href=\"javascript:selectAllCols();\">" + UtilString.getResourceString("mi.text.selectall") + "</a> " +
                     "&nbsp;&nbsp; <a href=\"javascript:deselectAllCols();\">" + UtilString.getResourceString("mi.text.deselectall") + "</a></td>\n");
          sb2.append("          </tr>\n");
        }

        ReportFieldTemplateBean reportFieldTemplate = null;
        String colourise = null;
        String columnDescription = null;

        if(columnKey != null)
        {
          for(int i = 0; i < columnKey.size(); i++)
          {
            String colName = columnKey.get(i);

            columnDescription = colName;
            if(templateList != null)
            {
              reportFieldTemplate = templateList.get(colName);
              if(reportFieldTemplate != null)
              {
                columnDescription = reportFieldTemplate.getShortDescription();
              }
            }

            sb2.append("          <tr>\n");
            sb2.append("            <td><input type=\"checkbox\" name=\"templateFields\" onchange=\"colourColumn('");
            sb2.append(UtilString.URLEncode(colName));
            sb2.append("');\" value=\"");
            sb2.append(UtilString.URLEncode(colName));
            sb2.append("\" ");

            colourise = null; // Reset

            if(vew.getReportFieldTemplateNameMap().get(colName.toUpperCase()) != null)
            {
              sb2.append("checked=\"checked\" ");
              if(checkViewFieldUsage(form, vew.getReportFieldTemplateNameMap().get(colName.toUpperCase())))
              {
                sb2.append(" style=\"display: none\" ");
                colourise = "1";
              }
            }

            sb2.append("id=\"rftRad" + i + "\" />");

            // If template is in use, display read-only checkbox
            if(colourise != null && !colourise.equals(""))
              sb2.append("<input type=\"checkbox\" checked=\"checked\" disabled=\"disabled\" />");

            sb2.append("</td>\n");
            sb2.append("            <td><label for=\"rftRad" + i + "\" title=\"" + UtilString.makeHtmlSafe(columnDescription) + "\">" + UtilString.truncateText(UtilString.makeHtmlSafe(columnDescription), 20, true) + "</label></td>\n");
            sb2.append("          </tr>\n");
          }
          if(columnKey.size() > 0)
          {
            sb2.append("          <tr>\n");
            sb2.append("            <td></td>\n");
            sb2.append("            <td><a href=\"javascript:selectAllCols();\">" + UtilString.getResourceString("mi.text.selectall") + "</a> " +
                       "&nbsp;&nbsp; <a href=\"javascript:deselectAllCols();\">" + UtilString.getResourceString("mi.text.deselectall") + "</a></td>\n");
            sb2.append("          </tr>\n");
          }
        }

         // Incremental load key
        if("COMPOSITE".equals(form.getRvb().getViewTypeCode()) && "INCREMENTAL".equals(form.getRvb().getResultBuildCode()))
        {
          if(vew.getIncrementalLoadKey() == null)
          {
            form.setIncrementalKeyCol(null);
          }
          else
          {
            form.setIncrementalKeyCol(vew.getIncrementalLoadKey().getParentColumnName());
          }

          sb2.append("          <tr>\n");
          sb2.append("            <td colspan=\"2\">&nbsp;</td>\n");
          sb2.append("          </tr>\n");
          sb2.append("          <tr>\n");
          sb2.append("            <td colspan=\"2\">" + UtilString.getResourceString("mi.text.incremental.load.key") + ":</td>\n");
          sb2.append("          </tr>\n");
          sb2.append("          <tr>\n");
          sb2.append("            <td colspan=\"2\">\n");
          sb2.append("              <select name=\"incrementalKeyCol\" class=\"i4med2box\" style=\"width: 100%;\" onchange=\"refreshPage();\">\n");
          sb2.append("                <option value=\"\">" + UtilString.getResourceString("mi.text.none") + "</option>\n");
          for(String colName : columnKey)
          {
            String dataType = vew.getDataType(colName);
            if(MIReportProcess.isNumeric(dataType) || MIReportProcess.isDate(dataType))
            {
              sb2.append("                <option value=\"" + UtilString.xmlEscape(colName, true) + "\"" +
                         ((colName.equals(form.getIncrementalKeyCol())) ? " selected=\"selected\"" : "") + ">" + UtilString.xmlEscape(colName, false) + "</option>\n");
            }
          }
          sb2.append("              </select>\n");
          sb2.append("            </td>\n");
          sb2.append("          </tr>\n");
          if(vew.getIncrementalLoadKey() != null)
          {
            sb2.append("          <tr>\n");
            sb2.append("            <td colspan=\"2\">");
            if(vew.getIncrementalLoadKey().getValueOne() == null)
            {
              sb2.append("Full reload required");
            }
            else
            {
              sb2.append("Last value loaded: ");
              sb2.append(vew.getIncrementalLoadKey().getValueOne());
            }
            sb2.append("</td>\n");
            sb2.append("          </tr>\n");
          }
        }

        sb2.append("        </table>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td align=\"center\">\n");
        sb2.append("        <a href=\"javascript:showtable('div").append(section2).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("  </table>\n");
        sb2.append("</div>\n");
        sb2.append("</div>\n");

        /*
         * No joins pane for DIAPRISM and COLUMNAR sources
         */
        if(DBConnectionManager.getInstance().getDbType(form.getRvb().getSourceId()) != DBType.DIAPRISM &&
           DBConnectionManager.getInstance().getDbType(form.getRvb().getSourceId()) != DBType.COLUMNAR)
        {
          // Joins pane
          sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

          String section3 = "TableJoins";
          Object postedStatus3 = ((Map) form.getToggleStatus()).get("div" + section3);
          String sectionStatus3 = (postedStatus3 instanceof String[]) ? ((String[]) postedStatus3)[0] : (String) postedStatus3;
          String statusCollector3 = "toggleStatus(div" + section3 + ")";

          sb2.append("  <tr>\n");

          if("OPEN".equals(sectionStatus3))
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
            "<a href=\"javascript:showtable('div");
          }
          else
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
            "<a href=\"javascript:showtable('div");
          }
          sb2.append(section3);
          sb2.append("');\"><img name=\"img");
          sb2.append(section3);
          sb2.append("\" src=\"images/viewbuilder/");
          if("OPEN".equals(sectionStatus3))
          {
            sb2.append("option_open.gif");
          }
          else
          {
            sb2.append("option_closed.gif");
          }
          sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

          if("OPEN".equals(sectionStatus3))
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section3 + "\">");
          }
          else
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section3 + "\">");
          }
          sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.joins") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                     "&nbsp;" + UtilString.getResourceString("mi.text.joins") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
          sb2.append("    </td>\n");
          sb2.append("  </tr>\n");
          sb2.append("</table>\n");
          sb2.append("<div id=\"div" + section3 + "Outer\" style=\"overflow: hidden;\">\n");
          sb2.append("<div id=\"div" + section3 + "\" ");
          if(!"OPEN".equals(sectionStatus3))
          {
            sb2.append("class=\"child\"");
          }
          sb2.append(">\n");

          sb2.append("  <input type=\"hidden\" name=\"" + statusCollector3 + "\" id=\"" + statusCollector3 + "\" value=\"" + UtilString.makeHtmlSafe(sectionStatus3) + "\" />\n");

          sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td>\n");
          sb2.append("        <table class=\"i4bodytext\" width=\"100%\" border=\"0\" cellspacing=\"0\">\n");

          Map<String, String> distinctJoins = new HashMap<String, String>();

          // Work out view connections
          Iterator entries = form.getViewElements().values().iterator();
          String connViewId = null;
          ViewElementWrapperBean connViewElement = null;
          String distinctJoinsKey = null;
          RefCodeList refCodes = RefCodeList.getInstance(sb);

          while(entries.hasNext())
          {
            ViewElementWrapperBean element = (ViewElementWrapperBean) entries.next();

            if(element.getJoins().size() > 0)
            {
              for(ReportViewRltshpBean join : element.getJoins().values())
              {
                connViewId = null;

                if(join.getParentViewId().equals(vew.getReportView().getViewId()))
                {
                  connViewId = join.getChildViewId().toString();
                }
                else if(join.getChildViewId().equals(vew.getReportView().getViewId()))
                {
                  connViewId = join.getParentViewId().toString();
                }

                if(connViewId != null)
                {
                  distinctJoinsKey = join.getReportViewRltshpId() + "|" + join.getParentViewId() + "|" + join.getChildViewId();

                  if(distinctJoins.get(distinctJoinsKey) == null)
                  {
                    distinctJoins.put(distinctJoinsKey, distinctJoinsKey);

                    connViewElement = form.getViewElements().get(connViewId);

                    sb2.append("          <tr>\n");
                    sb2.append("            <td width=\"7%\" height=\"20px\" class=\"i4viewbuild_options\">\n");
                    sb2.append("              <a href=\"javascript:deleteJoin('");

                    sb2.append(join.getReportViewRltshpId());
                    sb2.append("|");
                    sb2.append(join.getParentViewId());

                    sb2.append("');\"><img src=\"images/viewbuilder/icon_delete.png\" border=\"0\" align=\"absbottom\"></a>\n");
                    sb2.append("            </td>\n");
                    sb2.append("            <td width=\"56%\" class=\"i4viewbuild_options\"><div style=\"width: 100px; overflow: hidden; text-overflow: ellipsis;\">\n");
                    sb2.append("              <a href=\"javascript:showProperties(");
                    sb2.append(connViewElement.getReportView().getViewId());
                    sb2.append(");\">");
                    sb2.append(UtilString.makeHtmlSafe(connViewElement.getReportView().getViewDescription()));
                    sb2.append("</a>\n");
                    sb2.append("            </div></td>\n");
                    sb2.append("            <td width=\"30%\" class=\"i4viewbuild_options\">\n");
                    sb2.append(refCodes.getRefCodeDesc("JOINTYPE", join.getRelationshipTypeCode()));
                    sb2.append("            </td>\n");
                    sb2.append("            <td width=\"7%\">\n");
                    sb2.append("              <a href=\"javascript:joinProperties('");
                    sb2.append(distinctJoinsKey);
                    sb2.append("');\"><img src=\"images/viewbuilder/rpt_edit.gif\" border=\"0\" align=\"absbottom\"></a>\n");
                    sb2.append("            </td>\n");
                    sb2.append("          </tr>\n");
                  }
                }
              }
            }
          }
          sb2.append("        </table>\n");
          sb2.append("      </td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td align=\"center\">\n");
          sb2.append("        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
          sb2.append("          <tr>\n");
          sb2.append("            <td width=\"33%\" class=\"i4viewbuild_options\">\n");
          sb2.append("            </td>\n");
          sb2.append("            <td width=\"33%\" align=\"center\">\n");
          sb2.append("              <a href=\"javascript:showtable('div").append(section3).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
          sb2.append("            </td>\n");
          sb2.append("            <td width=\"33%\" align=\"right\" class=\"i4viewbuild_options\">\n");

          sb2.append("              <a href=\"javascript:newJoin(");
          sb2.append(vew.getReportView().getViewId());
          sb2.append(");\"><img src=\"");
          sb2.append("images/viewbuilder/view_new_join.png\" border=\"0\">");
          sb2.append("</a>\n" +
                     "              <a href=\"javascript:newJoin(");
          sb2.append(vew.getReportView().getViewId());
          sb2.append(");\">");
          sb2.append(UtilString.getResourceString("link.text.newjoin"));
          sb2.append("</a>\n");
          sb2.append("            </td>\n");
          sb2.append("          </tr>\n");
          sb2.append("        </table>\n");
          sb2.append("      </td>\n");
          sb2.append("    </tr>\n");
          sb2.append("  </table>\n");
          sb2.append("</div>\n");
          sb2.append("</div>\n");
        }

        // Conditions pane
        sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

        String section4 = "TableConditions";
        Object postedStatus4 = ((Map) form.getToggleStatus()).get("div" + section4);
        String sectionStatus4 = (postedStatus4 instanceof String[]) ? ((String[]) postedStatus4)[0] : (String) postedStatus4;
        String statusCollector4 = "toggleStatus(div" + section4 + ")";

        sb2.append("  <tr>\n");

        if("OPEN".equals(sectionStatus4))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        sb2.append(section4);
        sb2.append("');\"><img name=\"img");
        sb2.append(section4);
        sb2.append("\" src=\"images/viewbuilder/");
        if("OPEN".equals(sectionStatus4))
        {
          sb2.append("option_open.gif");
        }
        else
        {
          sb2.append("option_closed.gif");
        }
        sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

        if("OPEN".equals(sectionStatus4))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section4 + "\">");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section4 + "\">");
        }
        sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.conditions") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                   "&nbsp;" + UtilString.getResourceString("mi.text.conditions") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
        sb2.append("    </td>\n");
        sb2.append("  </tr>\n");
        sb2.append("</table>\n");
        sb2.append("<div id=\"div" + section4 + "Outer\" style=\"overflow: hidden;\">\n");
        sb2.append("<div id=\"div" + section4 + "\" ");
        if(!"OPEN".equals(sectionStatus4))
        {
          sb2.append("class=\"child\"");
        }
        sb2.append(">\n");
        sb2.append("  <input type=\"hidden\" name=\"" + statusCollector4 + "\" id=\"" + statusCollector4 + "\" value=\"" + UtilString.makeHtmlSafe(sectionStatus4) + "\" />\n");
        sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");

        if(vew.getFilters().size() != 0)
        {
          sb2.append("    <tr>\n");
          sb2.append("      <td>\n");

          ReportViewRltshpBean relationship = null;
          String columnName2 = null;

          for(int i = 0; i < vew.getFilters().size(); i++)
          {
            relationship = vew.getFilters().get(i);

            String viewDescription = (String) vew.getAvailableFields().get(relationship.getParentColumnName());

            columnName2 = relationship.getParentColumnName();
            if(templateList != null)
            {
              reportFieldTemplate = templateList.get(columnName2);
              if(reportFieldTemplate != null)
              {
                columnName2 = reportFieldTemplate.getShortDescription();
              }
            }

            sb2.append("<div style=\"width: 180px; overflow: hidden; text-overflow: ellipsis; white-space: nowrap\">");
            sb2.append(UtilString.escapeText(relationship.getDisplayString(columnName2, sb, viewDescription, (i > 0), form.getRvsb().getIpOrg()), "xml"));
            sb2.append("</div>");
            sb2.append("<br />\n");
          }
          sb2.append("      </td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td>&nbsp;</td>\n");
          sb2.append("    </tr>\n");
        }
        sb2.append("    <tr>\n");
        sb2.append("      <td>\n");
        sb2.append("        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
        sb2.append("          <tr>\n");
        sb2.append("            <td width=\"33%\" class=\"i4viewbuild_options\">\n");

        if(vew.getFilters().size() > 0)
        {
          sb2.append("              <a href=\"javascript:clearFilters();\"><img src=\"images/rpt_clear.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.clear") + "\" align=\"absmiddle\" /></a>\n");
          sb2.append("              <a href=\"javascript:clearFilters();\">" + UtilString.getResourceString("mi.text.clear") + "</a>\n");
        }
        sb2.append("            </td>\n");
        sb2.append("            <td width=\"33%\" align=\"center\">\n");
        sb2.append("              <a href=\"javascript:showtable('div").append(section4).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
        sb2.append("            </td>\n");
        sb2.append("            <td width=\"33%\" align=\"right\" class=\"i4viewbuild_options\">\n");
        if(vew.getFilters().size() == 0)
        {
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\"><img src=\"" +
                     "images/rpt_add.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.add") + "\" align=\"absmiddle\" /></a>\n");
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\">" + UtilString.getResourceString("mi.text.add") + "</a>\n");
        }
        else
        {
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\"><img src=\"" +
                     "images/viewbuilder/rpt_edit.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("link.text.edit") + "\" align=\"absmiddle\" /></a>\n");
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\">" + UtilString.getResourceString("link.text.edit") + "</a>\n");
        }
        sb2.append("            </td>\n");
        sb2.append("          </tr>\n");
        sb2.append("        </table>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("  </table>\n");
        sb2.append("</div>\n");
        sb2.append("</div>\n");
      }
      result = sb2.toString();

      logger.debug("generateTablePropertiesHtml() completed successfully");
      return result;
    }
    catch(Exception ex)
    {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      return null;
    }
  }
	
	/**
	 * Returns true when some other template has fmBean as its sub-view field and that template is
	 * still in use. Uses are a geo pack hierarchy, a report, a calculated field or custom function
	 * expression that names it, or a grouped-values field built on it. Returns false when there is
	 * no such template or its reports could not be loaded.
	 */
	public static boolean checkViewFieldUsage(MIForm mif, ReportFieldTemplateBean fmBean) {
		//see if field is the sub-field of another field. 
		ReportFieldTemplateBean subFieldBean = null;
		Iterator<ReportFieldTemplateBean> iter = mif.getTemplateMap().values().iterator();
		while (iter.hasNext()) {
			subFieldBean = iter.next();
			if (subFieldBean.getSubViewFieldTemplateId() != null && 
					subFieldBean.getSubViewFieldTemplateId().equals(fmBean.getFieldTemplateId())) {
				break;
			}
			else {
				// Reset on each miss so that a loop which finds no match leaves null, not the last
				// template visited.
				subFieldBean = null;
			}
		}

		if (subFieldBean != null) {
			try {
				ArrayList gpfhs = GeoPackProcess.getGeoPackFieldHierarchysByField(null, subFieldBean.getFieldUUID());
				if (gpfhs != null && gpfhs.size() > 0) {
					return true;
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			List rptHeaderBeanList = new ArrayList();
			// a null result means the reports using the field were loaded without errors
			if (MIViewProcess.loadViewFieldReports(null, subFieldBean.getFieldTemplateId(), rptHeaderBeanList, mif.getSubQueryMap(), mif.getNameMap()) == null) {
				// The template id is put into both patterns as it stands. With id 42, pattern1
				// finds "{3|COLUMN|42}" in a custom function and pattern2 finds "FIELD[42]" in a
				// calculated field. The closing brace and bracket keep "FIELD[420]" from matching.
				Pattern pattern1 = Pattern.compile("\\{\\d+\\|COLUMN\\|" + subFieldBean.getFieldTemplateId() + "\\}");
				Pattern pattern2 = Pattern.compile("FIELD\\[" + subFieldBean.getFieldTemplateId() + "\\]");
				ReportFieldTemplateBean curFieldTemplate = new ReportFieldTemplateBean();
				ArrayList<ReportFieldTemplateBean> fieldTemplateList1 = new ArrayList<ReportFieldTemplateBean>();
				ArrayList<ReportFieldTemplateBean> fieldTemplateList2 = new ArrayList<ReportFieldTemplateBean>();

				Iterator<ReportFieldTemplateBean> iter2 = mif.getTemplateMap().values().iterator();
				while (iter2.hasNext()) {
					curFieldTemplate = iter2.next();
					// The field never counts as using itself.
					if (!curFieldTemplate.getFieldTemplateId().equals(subFieldBean.getFieldTemplateId())) {
						if ("CALCFIELD".equals(curFieldTemplate.getRefRltshpTypeCode())) {
							//Calculated Field
							if (curFieldTemplate.getValidationFunctionName() != null && pattern2.matcher(curFieldTemplate.getValidationFunctionName()).find()) {
								fieldTemplateList1.add(curFieldTemplate);
							}
						}
						else if ("CUSTOMFUNCTION".equals(curFieldTemplate.getRefRltshpTypeCode())) {
							//Custom Function
							if (curFieldTemplate.getValidationFunctionName() != null && pattern1.matcher(curFieldTemplate.getValidationFunctionName()).find()) {
								fieldTemplateList1.add(curFieldTemplate);
							}
						}
						else if ("GROUPEDVALUES".equals(curFieldTemplate.getRefRltshpTypeCode())) {
							//Grouped Values
							if (subFieldBean.getFieldTemplateId().equals(curFieldTemplate.getAssociatedFieldId())) {
								fieldTemplateList2.add(curFieldTemplate);
							}
						}
					}
				}

				// Any single kind of reference is enough to report the field as in use.
				return (rptHeaderBeanList.size() > 0 || fieldTemplateList1.size() > 0 || fieldTemplateList2.size() > 0);
			} 
		}
		return false;
	}
	
	/**
	 * Builds the panel for renaming the selected view. Returns "" when no element is selected, and
	 * null on any exception.
	 */
	public static String generateRenameTableHtml(MIForm mif, SessionBean sessionBean) {
		String html = null;
		logger.debug("Entering generateRenameTableHtml()");
		try {
			StringBuffer divHtml = new StringBuffer();
			String selectedElementId = null;
			ViewElementWrapperBean elementWrapper = null;
			selectedElementId = mif.getSelectedElement();
			elementWrapper = mif.getViewElements().get(selectedElementId);
			if (elementWrapper != null) {
				// SECTION START
				divHtml.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
				String id;
				String title;
				String img;
				String altTitle;
				
					id = "TableMetadata";
					// The panel's open or closed state is keyed "div" + id. The hidden
					// toggleStatus input below carries it back on submit, as the request's String[].
					Object postedStatus = ((Map) mif.getToggleStatus()).get("div" + id);
					title = (postedStatus instanceof String[]) ? ((String[]) postedStatus)[0] : (String) postedStatus;
					img = "option_open.gif";
					altTitle = "mi.text.metadata";
					divHtml.append("  <tr>\n");
					divHtml.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\"><a href=\"javascript:showtable('div");
					divHtml.append(id);
					divHtml.append("');\"><img name=\"img");
					divHtml.append(id);
					divHtml.append("\" src=\"images/viewbuilder/");
					divHtml.append(img);
					divHtml.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");
					divHtml.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td");
					divHtml.append(id);
					divHtml.append("\">");

					divHtml.append("      <div title=\"");
					divHtml.append(UtilString.getResourceString(altTitle));
					divHtml.append(": ");
					divHtml.append(UtilString.makeHtmlSafe(elementWrapper.getReportView().getViewDescription()));
					divHtml.append("\">");
					divHtml.append("&nbsp;");
					divHtml.append(UtilString.getResourceString(altTitle));
					divHtml.append(": ");
				
					divHtml.append(UtilString.makeHtmlSafe(elementWrapper.getReportView().getViewDescription()));
					divHtml.append("</div>\n");

					divHtml.append("    </td>\n");
					divHtml.append("  </tr>\n");
					divHtml.append("</table>\n");
					divHtml.append("<div id=\"div");
					divHtml.append(id);
					divHtml.append("Outer\" style=\"overflow: hidden;\">\n");
					divHtml.append("<div id=\"div");
					divHtml.append(id);
					divHtml.append("\" ");
					divHtml.append(">\n");
					divHtml.append("  <input type=\"hidden\" name=\"");
					divHtml.append("toggleStatus(div" + id + ")");
					divHtml.append("\" id=\"");
					divHtml.append("toggleStatus(div" + id + ")");
					divHtml.append("\" value=\"");
					divHtml.append(UtilString.makeHtmlSafe(title));
					divHtml.append("\" />\n");

					// rename form body
					divHtml.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td>");
					divHtml.append(UtilString.getResourceString("mi.text.sourcename.old"));
					divHtml.append(": </td>\n");
					divHtml.append("    </tr>\n");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td class=\"i4bodytitlesm\"><div style=\"width: 190px; word-wrap: break-word; overflow: hidden;\">");
					divHtml.append(UtilString.xmlEscape(elementWrapper.getReportView().getViewName(), false));
					divHtml.append("\t  </td>");
					divHtml.append("\t </tr>");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td>");
					divHtml.append(UtilString.getResourceString("mi.text.sourcename.new"));
					divHtml.append(": </td>\n");
					divHtml.append("    </tr>\n");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td class=\"i4bodytitlesm\"><div style=\"width: 190px; word-wrap: break-word; overflow: hidden;\">");
					// The value typed here is sent with the 'setTableName' action.
					divHtml.append("  <input name=\"newTableName\" id=\"newTableName\" />");
					divHtml.append("\t  </td>\n");
					divHtml.append("\t </tr>\n");
					
					divHtml.append("    <tr>\n");
					divHtml.append("      <td align=\"right\" style=\"padding-right:10px;\">\n");
					divHtml.append("  \t\t<a href=\"javascript:on_submit('setTableName');\">");
					divHtml.append(UtilString.getResourceString("mi.text.save"));
					divHtml.append("\t\t</a>");
					divHtml.append("      </td>\n");
					divHtml.append("\t</tr>\n");

					divHtml.append("   </table>\n");					

				divHtml.append("</div>\n");
				divHtml.append("</td>\n");
				divHtml.append("</tr>\n");
				divHtml.append("</table>\n");
				divHtml.append("</div>");
				
				// SECTION END
			}
			html = divHtml.toString();
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		logger.debug("generateRenameTableHtml() completed successfully");
		return html;
	}
	
	/**
	 * Builds the data preview tab from mif's search results. Row 0 holds the column headings and
	 * later rows hold data. Returns "" when there are no rows at all, and null on any exception.
	 */
	public static String generateDataTabHtml(MIForm mif, HttpServletRequest request) {
		StringBuffer html = new StringBuffer();
		ArrayList<ArrayList<Object>> searchResults = null;
		SessionBean sessionBean = (SessionBean)request.getSession().getAttribute("SessionData");	
		logger.debug("Entering generateDataTabHtml()");
		try {
			RefCodeList rcl = RefCodeList.getInstance(sessionBean);
			
			searchResults = (ArrayList<ArrayList<Object>>) mif.getSearchResults();
			if (searchResults.size() == 0) {
				return "";
			}
	
			// Only composite views get a line describing their refresh schedule.
			if ("COMPOSITE".equals(mif.getRvb().getViewTypeCode())) {
				TaskScheduleBean tsb = mif.getSwb().getTsb();
				if ("MINUTES".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.minutes", new String[] {tsb.getFrequencyUnit().toString()}));
				}
				else if ("DAILY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.daily"));
				}
				else if ("WEEKLY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.weekly"));
					html.append(", ");
					html.append(UtilString.getResourceString("mi.text.on"));
					html.append(" ");
					// frequencyUnit runs from 0 for Sunday to 6 for Saturday. Any other value
					// appends no day name.
					switch (tsb.getFrequencyUnit()) {
						case 0: html.append("Sunday"); break;
						case 1: html.append("Monday"); break;
						case 2: html.append("Tuesday"); break;
						case 3: html.append("Wednesday"); break;
						case 4: html.append("Thursday"); break;
						case 5: html.append("Friday"); break;
						case 6: html.append("Saturday"); break;
					}
				}
				else if ("FORTNIGHTLY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.fortnightly"));
					html.append(", ");
					html.append(UtilString.getResourceString("mi.text.on"));
					html.append(" ");
					switch (tsb.getFrequencyUnit()) {
						case 0: html.append("Sunday"); break;
						case 1: html.append("Monday"); break;
						case 2: html.append("Tuesday"); break;
						case 3: html.append("Wednesday"); break;
						case 4: html.append("Thursday"); break;
						case 5: html.append("Friday"); break;
						case 6: html.append("Saturday"); break;
					}
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.inthe"));
					html.append(" ");
					// For fortnightly schedules, frequencyCode picks which week is meant. Its
					// FREQCODE description is shown.
					html.append(rcl.getRefCodeDesc("FREQCODE", tsb.getFrequencyCode()));
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.weekfortnight"));
				}
				else if ("MONTHLY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.monthly"));
					html.append(", ");
					html.append(UtilString.getResourceString("mi.text.onthe"));
					html.append(" ");
					// frequencyUnit is the day of the month inside the resource key. Unit 15 looks
					// up "mi.text.calendar.monthday.15".
					html.append(UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit()));
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.dayofmonth"));
				}
				else if ("ENDOFMONTH".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.endofmonth"));
				}
				else if ("QUARTERLY".equals(tsb.getFrequencyTypeCode())) {
					String[] args = new String[5];
					args[0] = UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit());
					// frequencyCode picks the first month of the quarter, and the other three
					// follow at three-month steps. Any other code leaves args 1 to 4 null.
					if ("ONE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "JANUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "APRIL"); 
						args[3] = rcl.getRefCodeDesc("FREQCODE", "JULY"); 
						args[4] = rcl.getRefCodeDesc("FREQCODE", "OCTOBER"); 
					}
					else if ("TWO".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "FEBRUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "MAY"); 
						args[3] = rcl.getRefCodeDesc("FREQCODE", "AUGUST"); 
						args[4] = rcl.getRefCodeDesc("FREQCODE", "NOVEMBER"); 
					}
					else if ("THREE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "MARCH"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "JUNE"); 
						args[3] = rcl.getRefCodeDesc("FREQCODE", "SEPTEMBER"); 
						args[4] = rcl.getRefCodeDesc("FREQCODE", "DECEMBER"); 
					}
					html.append(UtilString.getResourceString("mi.text.data.refreshed.quarterly", args));
				}
				else if ("BIANNUAL".equals(tsb.getFrequencyTypeCode())) {
					String[] args = new String[3];
					args[0] = UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit());
					// Same scheme for half-years: each pair is six months apart, with ONE through
					// SIX picking the first month.
					if ("ONE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "JANUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "JULY"); 
					}
					else if ("TWO".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "FEBRUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "AUGUST"); 
					}
					else if ("THREE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "MARCH"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "SEPTEMBER"); 
					}
					else if ("FOUR".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "APRIL"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "OCTOBER"); 
					}
					else if ("FIVE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "MAY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "NOVEMBER"); 
					}
					else if ("SIX".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "JUNE"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "DECEMBER"); 
					}
					html.append(UtilString.getResourceString("mi.text.data.refreshed.biannual", args));
				}
				else if ("ANNUAL".equals(tsb.getFrequencyTypeCode())) {
					String[] args = new String[2];
					args[0] = UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit());
					// For annual schedules, frequencyCode is itself the month's FREQCODE value.
					args[1] = rcl.getRefCodeDesc("FREQCODE", tsb.getFrequencyCode());
					html.append(UtilString.getResourceString("mi.text.data.refreshed.annual", args));
				}
				// Minute-based schedules have no fixed run time, so only the other types show one.
				if (!"MINUTES".equals(tsb.getFrequencyTypeCode())) {
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.at"));
					html.append(" "); 
					TimeStr ts = new TimeStr(tsb.getScheduledLocalRunTime());
					html.append(ts.getH()); 
					html.append(":");
					// Pads minutes to two digits, so 9:05 rather than 9:5. Hours are not padded.
					if (ts.getM() < 10) {
						html.append("0");
					}
					html.append(ts.getM()); 
				}
				html.append("<a href=\"javascript:on_submit('refreshComposite');\">Refresh Data</a><br />\n");
				html.append("<br />\n");
			}
			
			// check for an error message as a result of trying to build or preview the query
			if (mif.getResultMap().get("ERROR") != null) {
				html.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4imgbox\">\n");
				html.append("<tr>\n");
				html.append("<td class=\"i4bodytext\" align=\"center\"><b><bean:message key=\"");
				html.append(UtilString.getResourceString("mi.text.errorpreviewingdata"));
				html.append("\"/></b></td>\n");
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append("<td class=\"i4bodytext\" align=\"center\"><bean:message key=\"");
				html.append(UtilString.getResourceString("mi.text.databaseerror"));
				html.append("\"/>:</td>\n");
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append("<td class=\"i4bodytext\" align=\"center\"><b>");
				html.append(UtilString.makeHtmlSafe(String.valueOf(mif.getResultMap().get("ERROR")))); 
				html.append("</b></td>\n");
				html.append("</tr>\n");
				html.append("</table>\n");
				
				// remove the value and append it
				html.append(UtilString.makeHtmlSafe(String.valueOf(mif.getResultMap().remove("ERROR"))));
			}
			else {
				html.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"width: 100%;\">\n");

				// table headings
				html.append("<tr id=\"tableHeadingRow\">\n");
				html.append("<td class=\"i4rptbuild_options\">\n");
				html.append(UtilString.getResourceString("mi.text.rowsbig"));
				html.append(": ");
				html.append("<input type=\"text\" name=\"rowLimit\" class=\"i4shortbox\" value=\"");
				html.append(mif.getRowLimit());
				html.append("\">");
				html.append("&nbsp;\n");
				html.append("<a href=\"javascript:on_submit('refreshData');\">");
				html.append(UtilString.getResourceString("mi.text.refreshdata"));
				html.append("</a>\n");
				html.append("</td>\n");
				html.append("</tr>\n");
				html.append("</table>\n");
				
				
				html.append("<div style=\"width: 100%; overflow: auto;\" id=\"tableContainerDiv\">\n");
				html.append("<table>\n");
				html.append("<tr id=\"dataTableHeaderRow\">\n");
				// The first row gives the column headings.
				ArrayList<Object> curRow = searchResults.get(0);
				for (int x=0; x<curRow.size(); x++) {
					html.append("<td class=\"i4tabletitle\" nowrap>&nbsp;");
					if (curRow.get(x) != null) {
						html.append(UtilString.makeHtmlSafe(curRow.get(x).toString()));
					}
					html.append("&nbsp;</td>\n");
				}
				// With no columns there would be an empty header row, so a message cell is shown
				// instead.
				if (curRow.size() == 0) {
					html.append("<td class=\"i4bodytext\"><b>");
					html.append(UtilString.getResourceString("mi.text.nofieldsattached"));
					html.append("</b></td>\n");
				}
				html.append("</tr>\n");
				
				// table data
				Object data;
				String dataString = null;
				// Data starts at row 1 because row 0 is the header.
				for (int rowNo=1; rowNo<mif.getSearchResults().size(); rowNo++) {
					curRow = (ArrayList<Object>)mif.getSearchResults().get(rowNo);
					
					html.append("<tr>");
					for (int colNo=0; colNo<curRow.size(); colNo++) {
						data = curRow.get(colNo); 
						if (data == null) {
							// A null value is shown as the literal text "null", not as a blank
							// cell.
							dataString = "null";
						}
						else if (data instanceof Clob) {
							// CLOB contents are read out in full so they can be truncated below
							// like any string.
							dataString = ResultSetUtil.readChars((Clob)data);
						}
						else if (data instanceof Blob) {
							dataString = "&lt;Binary Data&gt;";
						}
						else if (data instanceof byte[]) {
							dataString = "&lt;Binary Data&gt;";
						}
						else {
							dataString = curRow.get(colNo).toString();
						}
						// Blank values become a non-breaking space so the cell keeps its height.
						if (dataString.trim().length() == 0) {
							dataString = "&nbsp;";
						}
						else {
							// Truncation happens before escaping, so an entity is never cut in
							// half. A 250-character value shows its first 200 characters escaped,
							// followed by "...".
							if (dataString.length() > 200) {
								dataString = UtilString.makeHtmlSafe(dataString.substring(0, 200)) + "...";
							} else {
								dataString = UtilString.makeHtmlSafe(dataString);
							}
						}
						html.append("<td class=\"i4tabledata\">\n");
						html.append(dataString);
						html.append("</td>\n");
					}
					html.append("</tr>\n");
				}
				
				// only the header row came back: show a "no rows" message
				if(mif.getSearchResults().size() == 1 && curRow.size() > 0) {
					html.append("<tr>\n");
					html.append("<td class=\"i4tabledata\" colspan=\"");
					html.append(curRow.size());
					html.append("\">\n");
					html.append(UtilString.getResourceString("mi.text.norowsfound"));
					html.append(".</td>\n");
					html.append("</tr>\n");
				}
				
				html.append("</table></div>\n");
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		logger.debug("generateDataTabHtml() completed successfully");

		return html.toString();

	}
	// Logging reference
	private static final Logger D = Logger.getLogger(MIViewProcess.class);


	/**
	 * Generate the HTML for the list of fields that are available to add to a view.
	 * 
	 * @param form The *MIForm instance for the view we are dealing with.
	 * @return String containing the HTML for the list of unattached fields.
	 */
	public static String generateUnattachedFieldListForAjax(MIForm form)
	{
		D.debug("Entering generateUnattachedFieldListForAjax");

		// This will store the *Beans by folder name
		TreeMap groups = new TreeMap();

		// This will store the beans in order to be placed in the display
		ArrayList unattachedFields = form.getAvailableFields();

		// Create the return element
		StringBuffer html = new StringBuffer();

		// Free-hand SQL, table or view, procedure and third-party views each produce exactly one
		// group. Any other type, including CUBE, falls through to per-sub-view grouping below.
		if ("FREEHANDSQL".equals(form.getRvb().getViewTypeCode()))
		{
			// If the view is free-hand SQL, all fields go into a single "Columns" group,
			// filtered by the search text if one is given
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				// The search is a case-insensitive substring match on the short description. A
				// search text that is all whitespace counts as no search.
				String searchString = form.getSearchText().trim().toLowerCase();
				ArrayList matchingFields = new ArrayList();
				for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
				{
					ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();
					if (fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						matchingFields.add(fieldBean);
					}
				}
				// The fixed id -1 yields element ids such as "origin-1". The group is added even
				// when no field matches, so an empty folder is still shown.
				groups.put("Columns|-1", matchingFields);
			}
			else
			{
				// The group gets a shallow copy, so later changes to it do not touch the form's
				// available-field list.
				groups.put("Columns|-1", (ArrayList)unattachedFields.clone());
			}
		}

		else if ("TABLE".equals(form.getRvb().getViewTypeCode())
            || "VIEW".equals(form.getRvb().getViewTypeCode()))
		{
			// If the view is a table, all of the fields go into a single group named the same as
            // the table
            groups.put(form.getRvb().getViewName() + "|" + form.getRvb().getViewId(), (ArrayList)unattachedFields.clone());
		}

		else if ("PROCEDURE".equals(form.getRvb().getViewTypeCode()))
		{// If the view is a stored procedure, all fields go into a single group, filtered by the search text if one is given
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				String searchString = form.getSearchText().trim().toLowerCase();
				ArrayList matchingFields = new ArrayList();
				for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
				{
					ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();
					if (fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						matchingFields.add(fieldBean);
					}
				}
				// The procedure and third-party groups both use id -2. Only one of these branches
				// runs per call, so the ids never collide.
				groups.put("Stored Procedure|-2", matchingFields);
			}
			else
			{
				groups.put("Stored Procedure|-2",
					(ArrayList)unattachedFields.clone());
			}
		}
		else if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode()))
		{// If the view is 3rd-party
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				String searchString = form.getSearchText().trim().toLowerCase();
				ArrayList matchingFields = new ArrayList();
				for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
				{
					ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();
					if (fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						matchingFields.add(fieldBean);
					}
				}
				groups.put(UtilString.getResourceString("mi.text.thirdparty") + "|-2", matchingFields);
			}
			else
			{
				// A copy made with the constructor, equivalent to the clone used in the other
				// branches.
				groups.put(UtilString.getResourceString("mi.text.thirdparty") + "|-2",
					new ArrayList(unattachedFields));
			}
		}
		else
		{
			// The view is based on a view or something else so place the fields into groups based
            // on their original source
			// Create the search string if available
			String searchString = null;
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				// Null here means no filtering. Each field is tested against it inside the loop.
				searchString = form.getSearchText().trim().toLowerCase();
			}

			// Go through all of the available fields and insert them into the groupings
			
			for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
			{
				ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();

				// Need to check the subView ID's to determine which view from which the field
                // originates
                
				ReportViewBean subView = null;
				// The view elements map is keyed by the sub-view id as a string. A field whose
				// sub-view has no entry is silently left out of every group.
				ViewElementWrapperBean wrapper = form.getViewElements().get(fieldBean.getSubViewId().toString());

				if (wrapper != null)
				{
					subView = wrapper.getReportView();

					// check if a search filter has been applied
					if (searchString != null &&
						!fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						// text from this field does not match, SKIP it
						continue;
					}

					// A group is created on its first matching field. Unlike the single-group
					// branches, a search that matches nothing in a sub-view leaves no folder for
					// it.
					if (groups.get(subView.getViewDescription() + "|" + subView.getViewId()) == null)
					{
						groups.put(subView.getViewDescription() + "|" + subView.getViewId(),
							new ArrayList());
					}

					((ArrayList)groups.get(subView.getViewDescription() + "|" + subView.getViewId())).add(
						fieldBean);
				}
			}
		}

		// Go through the groups and display them in the return HTML
		for (Iterator iter = groups.keySet().iterator(); iter.hasNext();)
		{
			String origin = (String)iter.next();

			// The split uses lastIndexOf, so a name that itself contains "|" stays whole. For
			// example, "Sales|Region|12" gives originId "12" and originName "Sales|Region".
			int iCut = origin.lastIndexOf("|");
			String originId = origin.substring(iCut + 1, origin.length());
			String originName = origin.substring(0, iCut);
			int iTotalWidth = 0;

			//Master container: keeps track of closed/opened status of all views/groups
			html.append("<div class=\"i4OriginContainer\" style=\"white-space: nowrap;\" id=\"origin").append(
				originId).append("\">\n");
			html.append("    <input type=\"hidden\" id=\"origin").append(originId).append(
				"Status\" name=\"originToggle(").append(originId).append(")\" value=\"");

			// A missing toggle entry counts as closed, so every folder starts collapsed.
			if ((form.getOriginToggle().get(originId) == null) ||
				form.getOriginToggle().get(originId).equals("closed"))
			{
				html.append("closed");
			}
			else
			{
				html.append("open");
			}

			html.append("\">");

			// The folder's contents are rendered now only when its state is exactly "open". Every
			// other folder gets a lazy placeholder that the client fills in later.
			if ((form.getOriginToggle().get(originId) != null) &&
				form.getOriginToggle().get(originId).equals("open"))
			{
				// only generate the markup if it is needed
				// if not, generate lazy loading elements
				html.append(generateUnattachedFieldListForCategory(form, originName));

				// Closes the i4OriginContainer div opened above. The category markup sits inside
				// it.
				html.append("</div>\n");
			}
			else
			{
				// don't make this one visible
				html.append(
					"    <input type=\"hidden\" id=\"origin").append(
					originId).append("Loaded\" name=\"originToggle(").append(
					originId).append(")\" value=\"false\" />");

				html.append("    <div>\n");
				// The full "name|id" key is first made into a JavaScript string and then
				// XML-escaped. The attribute is decoded as markup before the script runs, so this
				// order must hold.
				html.append("        <a href=\"").append(
					UtilString.xmlEscape(
						"javascript:toggleFolderAjax('" + UtilString.convertToJavaScriptString(origin, false) +
						"');", true)).append("\">");
				html.append("<img src=\"images/viewbuilder/");

				// collapsed/expanded div
				if ((form.getOriginToggle().get(originId) == null) ||
					form.getOriginToggle().get(originId).equals("closed"))
				{
					html.append("expand");
				}
				else
				{
					html.append("collaps");
				}

				html.append(".gif\" border=\"0\" id=\"origin").append(
					originId).append("Toggle\"></a>\n");
				html.append("        <img src=\"images/");

				// folder icon
				if ((form.getOriginToggle().get(originId) == null) ||
					form.getOriginToggle().get(originId).equals("closed"))
				{
					html.append("icon_folder_closed");
				}
				else
				{
					html.append("icon_folder_open");
				}

				html.append(".png\" border=\"0\" id=\"origin").append(
					originId).append("Folder\">\n");

				// the title of the folder
				html.append("        ").append(UtilString.makeHtmlSafe(originName)).append("\n");
				html.append("    </div>\n");
				html.append("</div>\n");
			}
		}

		// Add the calculated fields and the free-hand SQL builders, if the view is not a free-hand
        // SQL view

		String viewTypeCode = form.getRvb().getViewTypeCode();

		// The calculated-field folders are left out for these four types. Unlike the checks above,
		// this calls equals on the code itself, so the view type code must not be null here.
		if (!viewTypeCode.equals("FREEHANDSQL")
				&& !viewTypeCode.equals("PROCEDURE")
				&& !viewTypeCode.equals("CUBE")
				&& !viewTypeCode.equals("THIRDPARTY"))
		{
			// The variable is reused for each sub-folder and overwritten further down. The outer
			// folder's state is kept separately below.
			boolean expanded;
			html.append("<div class=\"i4StaticContainer\" id=\"originCalculatedFields\">\n");
			html.append("    <input type=\"hidden\" id=\"originCalculatedFieldsStatus\" name=\"originToggle(originCalculatedFields)\" value=\"");

			if ((form.getOriginToggle().get("originCalculatedFields") == null) ||
				"closed".equals(form.getOriginToggle().get("originCalculatedFields")))
			{
				expanded = false;
				html.append("closed");
			}
			else
			{
				expanded = true;
				html.append("open");
			}

			// Open state of the calculated fields folder, which shows or hides its sub-folders
			boolean calcFieldsExpanded = expanded;

			html.append("\">");
			html.append("    <div>\n");

			html.append("        <a href=\"javascript:toggleFolder('originCalculatedFields');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if (expanded)
			{
				html.append("collaps");
			}
			else
			{
				html.append("expand");
			}

			html.append(".gif\" border=\"0\" id=\"originCalculatedFieldsToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if (expanded)
			{
				html.append("icon_folder_open");
			}
			else
			{
				html.append("icon_folder_closed");
			}

			html.append(".png\" border=\"0\" id=\"originCalculatedFieldsFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.calcfields"));
			html.append(" </div>\n");

			html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");

			// collapsed/expanded
			if (!expanded)
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"originFormulaBuilder\">\n");
			html.append("        <input type=\"hidden\" id=\"originFormulaBuilderStatus\" name=\"originToggle(originFormulaBuilder)\" value=\"");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				expanded = false;
				html.append("closed");
			}
			else
			{
				expanded = true;
				html.append("open");
			}

			html.append("\">");

			html.append("    <div>\n");
			html.append("        <a href=\"javascript:toggleFolder('originFormulaBuilder');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if (expanded)
			{
				html.append("collaps");
			}
			else
			{
				html.append("expand");
			}

			html.append(".gif\" border=\"0\" id=\"originFormulaBuilderToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if (expanded)
			{
				html.append("icon_folder_open");
			}
			else
			{
				html.append("icon_folder_closed");
			}

			html.append(".png\" border=\"0\" id=\"originFormulaBuilderFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.formula.builder"));
			html.append(" </div>\n"); // folder
			
			JDBCInfo jInfo = null;
			boolean supportsBasicCalc = false;
			boolean supportsColGrouping = false;
			
			// Display the metric and dimension fields only if the source supports basic calculations
            
			try
			{
				// The lookup is kept in jInfo for the date hierarchy further down. Any failure
				// leaves basic calculations off.
				jInfo = DBConnectionManager.getInstance().getJDBCInfo(form.getRvb().getSourceId());
				supportsBasicCalc = jInfo.supportsBasicCalculations();
			}
			catch (Exception e)
			{
			    // The source cannot be determined, so the basic calculations are excluded from the list
                
				supportsBasicCalc = false;
			}

			// Are we able to do basic calcs?
			if (supportsBasicCalc == true)
			{
				html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

				// The metric and dimension entries follow the formula builder's own toggle. Their
				// parent container is hidden separately when the calculated fields folder is
				// closed.
				if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
						form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
				{
					html.append("visibility: hidden; display: none;");
				}

				html.append("\" id=\"formulaBuilderMetric\">");
				html.append("            <img align=\"absmiddle\" src=\"images/rpt_metric.png\"> "); // icon
				html.append("<span style=\"vertical-align: middle;\">");
				html.append(UtilString.getResourceString("mi.text.metric"));
				html.append("</span>");
				html.append(" </div>\n");

				html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

				if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
					form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
				{
					html.append("visibility: hidden; display: none;");
				}

				html.append("\" id=\"formulaBuilderDimension\">");
				html.append("            <img align=\"absmiddle\" src=\"images/rpt_dim.png\"> "); // icon
				html.append("<span style=\"vertical-align: middle;\">");
				html.append(UtilString.getResourceString("mi.text.dimension"));
				html.append("</span>");
				html.append(" </div>\n");
			}
			
			// Do we support dimension grouping?
            
			try
			{
				// The connection info is fetched again and overwrites jInfo. If this lookup fails
				// before assigning, jInfo keeps the value from the first lookup.
				jInfo = DBConnectionManager.getInstance().getJDBCInfo(form.getRvb().getSourceId());
				supportsColGrouping = jInfo.supportsColGrouping();
			}
			catch (Exception e)
			{
				supportsColGrouping = false;
			}
			
            if (supportsColGrouping == true)
            {
    			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");
    
    			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
    					form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
    			{
    				html.append("visibility: hidden; display: none;");
    			}
    
    			html.append("\" id=\"formulaBuilderDimensionGroup\">");
    			html.append("            <img align=\"absmiddle\" src=\"images/rpt_dim.png\"> "); // icon
                html.append(UtilString.getResourceString("mi.text.grouped.values"));
    			html.append(" </div>\n");
            }
			
			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"formulaBuilderFilter\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_filter.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.filter"));
			html.append("</span>");
			html.append(" </div>\n");
			
			
			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px;");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\"display: none;\" id=\"formulaBuilderParameter\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_parameter.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.parameter"));
			html.append("</span>");
			html.append(" </div>\n");
			

			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"formulaViewLevelGroupCachedFilters\">");
			html.append("            <img align=\"absmiddle\" src=\"images/view_filtergroup.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.view.filtergroup.shortdesc"));
			html.append("</span>");
			html.append(" </div>\n");

			html.append("</div>"); //formulaBuilder

			
			html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");

			// Expand and contract
			if (calcFieldsExpanded == false)
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"originFreehandSQLBuilder\">\n");
			html.append("        <input type=\"hidden\" id=\"originFreehandSQLBuilderStatus\" name=\"originToggle(originFreehandSQLBuilder)\" value=\"");

			if ((form.getOriginToggle().get("originFreehandSQLBuilder") == null) ||
				form.getOriginToggle().get("originFreehandSQLBuilder").equals("closed"))
			{
				expanded = false;
				html.append("closed");
			}
			else
			{
				expanded = true;
				html.append("open");
			}

			html.append("\">");

			html.append("    <div>\n");
			html.append("        <a href=\"javascript:toggleFolder('originFreehandSQLBuilder');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if (expanded)
			{
				html.append("collaps");
			}
			else
			{
				html.append("expand");
			}

			html.append(".gif\" border=\"0\" id=\"originFreehandSQLBuilderToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if (expanded)
			{
				html.append("icon_folder_open");
			}
			else
			{
				html.append("icon_folder_closed");
			}

			html.append(".png\" border=\"0\" id=\"originFreehandSQLBuilderFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.freehandsql"));
			html.append(" </div>\n");

			// The freehand metric and dimension entries follow the free-hand SQL builder's own
			// toggle.
			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			// collapsed/expanded
			if ((form.getOriginToggle().get("originFreehandSQLBuilder") == null) ||
				form.getOriginToggle().get("originFreehandSQLBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"freehandSQLBuilderMetric\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_metric.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.metric"));
			html.append("</span>");
			html.append(" </div>\n");

			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			// collapsed/expanded
			if ((form.getOriginToggle().get("originFreehandSQLBuilder") == null) ||
				form.getOriginToggle().get("originFreehandSQLBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"freehandSQLBuilderDimension\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_dim.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.dimension"));
			html.append("</span>");
			html.append(" </div>\n");

			html.append("    </div>\n"); // end of FreeHandSQLBuilder

			html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");

			// collapsed/expanded
			if (calcFieldsExpanded == false)
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"originFormulaTemplates\">\n");

			html.append("        <input type=\"hidden\" id=\"originFormulaTemplatesStatus\" name=\"originToggle(originFormulaTemplates)\" value=\"");

			if ((form.getOriginToggle().get("originFormulaTemplates") == null) ||
				form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
			{
				html.append("closed");
			}
			else
			{
				html.append("open");
			}

			html.append("\">");

			// Add the specialized function templates
			html.append("    <div>\n");
			html.append("        <a href=\"javascript:toggleFolder('originFormulaTemplates');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if ((form.getOriginToggle().get("originFormulaTemplates") == null) ||
				form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
			{
				html.append("expand");
			}
			else
			{
				html.append("collaps");
			}

			html.append(".gif\" border=\"0\" id=\"originFormulaTemplatesToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if ((form.getOriginToggle().get("originFormulaTemplates") == null) ||
				form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
			{
				html.append("icon_folder_closed");
			}
			else
			{
				html.append("icon_folder_open");
			}

			html.append(".png\" border=\"0\" id=\"originFormulaTemplatesFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.formula.templates"));
			html.append(" </div>\n"); // folder
			
			try
			{
				// The templates are those registered for the database type of the view's source,
				// sorted by the "Name" property.
				Object[] objFunctions = CustomFunctionList.getInstance().getFunctions(
						DBConnectionManager.getInstance().getDbType(form.getRvb().getSourceId())).values().toArray();
				
				UtilArray.sortArray(objFunctions, new UtilComparator("Name"));
				
				// Any exception in the lookup, the sort or the loop ends the template list. Rows
				// already appended stay in the output, and the enclosing div is still closed
				// below.
				ArrayList listFunctions = new ArrayList(Arrays.asList(objFunctions));
				
				// Go through the function list and add each item into the list
				for (Iterator iter = listFunctions.iterator(); iter.hasNext();)
				{
					CustomFunction element = (CustomFunction) iter.next();
	
					html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");
					
					// collapsed/expanded
					if ((form.getOriginToggle().get("originFormulaTemplates") == null)
							|| form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
					{
						html.append("visibility: hidden; display: none;");
					}
	
					html.append("\" id=\"formulaTemplateField").append(
							element.getName()).append("\">");
					html.append("            <img align=\"absmiddle\" src=\"images/rpt_metric.png\"> "); // icon
					html.append("<span style=\"vertical-align: middle;\">");
					html.append(element.getName());
					html.append("</span>");
					html.append("        </div>"); // i4ContainedChild
	
				} // for each function
			}
			catch (Exception e)
			{
				//ignore
			}

			html.append("    </div>"); // originFormulaTemplates
			
			// The date hierarchy depends on the source connection info. It is skipped when the
			// source was never resolved.
			if (jInfo != null)
			{
				// Add the date hierarchy elements
				JDBCInfo.DateFunction[] supportedDateFunctions = jInfo.getSupportedDateFunctions();
				
				// With no supported date functions, the whole date hierarchy folder is left out
				// rather than shown empty.
				if (supportedDateFunctions != null && supportedDateFunctions.length > 0)
				{
					UtilArray.sortArray(supportedDateFunctions);
					
					// The folder is open only when its toggle is present and not "closed".
					boolean folderOpen = true; // expand/contract folder
					
					if ((form.getOriginToggle().get("originDateHierarchy") == null) ||
						"closed".equals(form.getOriginToggle().get("originDateHierarchy")))
					{
						// collapsed
						folderOpen = false;
					}
					
					html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");
		
					// collapsed/expanded
					if (calcFieldsExpanded == false)
					{
						html.append("visibility: hidden; display: none;");
					}
		
					html.append("\" id=\"originDateHierarchy\">\n");
					html.append("        <input type=\"hidden\" id=\"originDateHierarchyStatus\" name=\"originToggle(originDateHierarchy)\" value=\"");
		
					if (!folderOpen)
					{
						html.append("closed");
					}
					else
					{
						html.append("open");
					}
		
					html.append("\">");
		
					html.append("    <div>\n");
					html.append("        <a href=\"javascript:toggleFolder('originDateHierarchy');\">");
					html.append("<img src=\"images/viewbuilder/");
		
					// collapsed/expanded
					if (!folderOpen)
					{
						html.append("expand");
					}
					else
					{
						html.append("collaps");
					}
		
					html.append(".gif\" border=\"0\" id=\"originDateHierarchyToggle\"></a>\n");
					html.append("        <img src=\"images/");
		
					// folder icon
					if (!folderOpen)
					{
						html.append("icon_folder_closed");
					}
					else
					{
						html.append("icon_folder_open");
					}
		
					html.append(".png\" border=\"0\" id=\"originDateHierarchyFolder\"> ");
					html.append("<span style=\"vertical-align: middle;\">");
					html.append(UtilString.getResourceString("mi.text.date.hierarchy"));
					html.append("</span>");
					html.append(" </div>\n");
		
					// Add the actual date hierarchy elements
					for (int i = 0; i < supportedDateFunctions.length; ++i)
					{
						// One for each
						html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");
		
						// collapsed/expanded
						if (folderOpen == false)
						{
							html.append("visibility: hidden; display: none;");
						}
		
						// The element id uses the function's constant name. The visible label
						// comes from its title resource key.
						html.append("\" id=\"dateHierarchy").append(
								supportedDateFunctions[i].name()).append("\">");
						html.append("            <img align=\"absmiddle\" src=\"images/");
						// Functions with a numeric return type get the metric icon. All others get
						// the dimension icon.
						if (MIReportProcess.isNumeric(supportedDateFunctions[i].getReturnType()))
						{
							html.append("rpt_metric.png");
						}
						else
						{
							html.append("rpt_dim.png");
						}

						html.append("\"> ");
						html.append("<span style=\"vertical-align: middle;\">");
						html.append(UtilString.getResourceString(supportedDateFunctions[i].getTitleKey()));
						html.append("</span>");
						html.append("        </div> <!-- dateHierarchy").append(supportedDateFunctions[i].name()).append(" -->\n");
					}
		
					html.append("    </div> <!-- originDateHierarchy -->\n");
				}
			}

			html.append("</div> <!-- originCalculatedFields -->\n");
		} // end calculated fields

		html.append("</div>");

		return html.toString();
	}

	/**
	 * This will pull back all unattached fields specifically for one Entity in the
	 * available field list.
	 * 
	 * @param form
	 * @param searchCategory - description of the entity whose fields are listed.
	 * @return
	 */
	public static String generateUnattachedFieldListForCategory(MIForm form, String searchCategory) {
		logger.debug("Entering generateUnattachedFieldListForCategory");
		String unattachedList = null;
		// Keys are "description|id", so the TreeMap writes folders in ascending key order and
		// sends all fields of one view to the same list.
		TreeMap theList = new TreeMap();
		ArrayList allFieldList = form.getAvailableFields();
		ViewElementWrapperBean vew = null;
		StringBuffer canvasjs = new StringBuffer();
		Integer totalTables = allFieldList.size();
		Integer level = form.getTablesDisplayed();
		if (level == null)
			level = Const.ZERO;
		// The number of tables displayed is capped at the number of available fields, and the
		// capped value is stored back on the form.
		if (level.intValue() > totalTables.intValue()) {
			level = totalTables;
			form.setTablesDisplayed(level);
		}
		// Freehand SQL, procedure and third-party views show every field in one folder with a
		// fixed id: -1 for columns and -2 for the other two. Search text only filters by short
		// description.
		if ("FREEHANDSQL".equals(form.getRvb().getViewTypeCode())) {
			// freehand SQL editor, just the 1 pane.
			ArrayList allFieldList2 = null;
			ArrayList freeHandSQLList = new ArrayList();
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				String searchText = form.getSearchText().trim().toLowerCase();
				for (Iterator it = allFieldList.iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
						continue;
					}
					freeHandSQLList.add(rft);
				}
				theList.put("Columns|-1", freeHandSQLList);
			} else {
				theList.put("Columns|-1", new ArrayList(allFieldList));
			}
		} else if ("TABLE".equals(form.getRvb().getViewTypeCode()) || "VIEW".equals(form.getRvb().getViewTypeCode())) {
			ArrayList allFieldList2 = new ArrayList(allFieldList);
			theList.put(form.getRvb().getViewName() + "|" + form.getRvb().getViewId(), allFieldList2);
		} else if ("PROCEDURE".equals(form.getRvb().getViewTypeCode())) {
			ArrayList allFieldList2 = null;
			ArrayList procedureList = new ArrayList();
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				String searchText = form.getSearchText().trim().toLowerCase();
				for (Iterator it = allFieldList.iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
						continue;
					}
					procedureList.add(rft);
				}
				theList.put("Stored Procedure|-2", procedureList);
			} else {
				theList.put("Stored Procedure|-2", new ArrayList(allFieldList));
			}
		} else if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode())) {
			ArrayList allFieldList2 = null;
			ArrayList procedureList = new ArrayList();
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				String searchText = form.getSearchText().trim().toLowerCase();
				for (Iterator it = allFieldList.iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
						continue;
					}
					procedureList.add(rft);
				}
				theList.put("Third Party|-2", procedureList);
			} else {
				theList.put("Third Party|-2", new ArrayList(allFieldList));
			}
		} else {
			String searchText = null;
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				searchText = form.getSearchText().trim().toLowerCase();
			}

			for (Iterator fieldIterator = allFieldList.iterator(); fieldIterator.hasNext();) {
				ReportFieldTemplateBean rft = (ReportFieldTemplateBean) fieldIterator.next();
				// A field whose sub-view has no entry in the view elements is dropped from the
				// list.
				ViewElementWrapperBean tempvew = form.getViewElements().get(rft.getSubViewId().toString());
				if (tempvew != null) {
					ReportViewBean viewBean = tempvew.getReportView();
					if (viewBean.getViewDescription().equals(searchCategory)) {
						if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
							continue;
						}
						// Only the last matching wrapper is kept, and it decides the sort order of
						// every folder written below, not just the one its field came from.
						vew = tempvew;// save this pointer.
						if (theList.get(viewBean.getViewDescription() + "|" + viewBean.getViewId()) == null) {
							theList.put(viewBean.getViewDescription() + "|" + viewBean.getViewId(), new ArrayList());
						}
						((ArrayList) theList.get(viewBean.getViewDescription() + "|" + viewBean.getViewId())).add(rft);
					}
				}
			}
		}

		// okay, now we roll through our list with the items in it.
		for (Iterator itList = theList.keySet().iterator(); itList.hasNext();) {
			String key = (String) itList.next();
			// The id is taken after the last "|" because the description part may itself contain
			// "|" while the id never does, e.g. "Sales|Region|42" gives key3 "Sales|Region" and
			// key2 "42".
			int idx = key.lastIndexOf("|");
			String key2 = key.substring(idx+1, key.length());
			String key3 = key.substring(0, idx);
			// Only the folder whose description equals searchCategory is written. The fixed
			// folders count as well, so a freehand SQL list is produced only when searchCategory
			// is "Columns".
			if (!key3.equals(searchCategory))
				continue;
			canvasjs.append("    <input type=\"hidden\" id=\"origin").append(key2).append("Status\" name=\"originToggle(").append(key2).append(")\" value=\"");
			if (form.getOriginToggle().get(key2) != null && !form.getOriginToggle().get(key2).equals("closed")) {
				canvasjs.append("open");
			} else {
				canvasjs.append("closed");
			}
			canvasjs.append("\">");
			canvasjs.append("    <input type=\"hidden\" id=\"origin").append(key2).append("Loaded\" name=\"originToggle(").append(key2).append(")\" value=\"true\" />");
			canvasjs.append("    <div>\n");
			// The key goes into a JavaScript string that sits inside an href attribute, so it is
			// escaped for JavaScript first and then for XML.
			canvasjs.append("        <a href=\"").append(UtilString.xmlEscape("javascript:toggleFolderAjax('" + UtilString.convertToJavaScriptString(key, false) + "');", true)).append("\">");
			canvasjs.append("<img src=\"images/viewbuilder/");
			if (form.getOriginToggle().get(key2) != null && !form.getOriginToggle().get(key2).equals("closed")) {
				canvasjs.append("collaps");
			} else {
				canvasjs.append("expand");
			}
			canvasjs.append(".gif\" border=\"0\" id=\"origin").append(key2).append("Toggle\"></a>\n");
			canvasjs.append("        <img src=\"images/");
			if (form.getOriginToggle().get(key2) != null && !form.getOriginToggle().get(key2).equals("closed")) {
				canvasjs.append("icon_folder_open");
			} else {
				canvasjs.append("icon_folder_closed");
			}
			canvasjs.append(".png\" border=\"0\" id=\"origin").append(key2).append("Folder\">\n        ");
			canvasjs.append(UtilString.makeHtmlSafe(key3)).append("\n    </div>\n");
			ReportFieldTemplateBean[] rfts = new ReportFieldTemplateBean[0];
			rfts = (ReportFieldTemplateBean[]) ((ArrayList) theList.get(key3 + "|" + key2)).toArray(rfts);
			ArrayList columnMatchList = null;

			if (vew != null) {
				// we found it. let's put it in that order.
				if ("VIRTUAL".equals(vew.getReportView().getViewTypeCode()) || "COMPOSITE".equals(form.getRvb().getViewTypeCode()) || "EXCELREPORT".equals(form.getRvb().getViewTypeCode())) {
					columnMatchList = new ArrayList(vew.getAvailableFields().keySet());
				} else {
					ReportViewBean.ViewDefinition vd = vew.getReportView().parseViewName();
					Map tab = (Map) form.getAvailableTables().get(vd.ViewName.trim().toUpperCase());
					// Column info is loaded on first use, and the table map is read again
					// afterwards so the ordering below uses the entry as it stands after
					// loadColumns.
					if (tab.get("COLUMN_INFO") == null) {
						loadColumns(form, form.getRvb().getSourceId(), vd.ViewName.trim().toUpperCase());
						tab = (Map) form.getAvailableTables().get(vd.ViewName.trim().toUpperCase());
					}
					columnMatchList = getColumnsInOrder(form, tab);
				}
				// columnMatchList will have a list of columns in their original order. Thus we can do a direct comparison of indexOf() on them.
				final ArrayList columnOrder = columnMatchList;
				// Fields are ordered by where their column name sits in columnOrder. A name not
				// found there gives -1, so such fields sort ahead of all known columns. Because
				// both indexes lie between -1 and the list size, the subtraction cannot overflow.
				class ColComparator implements java.util.Comparator {
					private ArrayList my_columnOrder = null;

					public ColComparator(ArrayList columnOrder) {
						this.my_columnOrder = columnOrder;
					}

					public int compare(Object o1, Object o2) {
						ReportFieldTemplateBean rft1 = (ReportFieldTemplateBean) o1;
						ReportFieldTemplateBean rft2 = (ReportFieldTemplateBean) o2;
						int idx1 = my_columnOrder.indexOf(rft1.getColumnName());
						int idx2 = my_columnOrder.indexOf(rft2.getColumnName());
						return (idx1 - idx2);
					}
				}

				UtilArray.sortArray(rfts, new ColComparator(columnOrder));
			} else {
				// no matching view element, so sort by description instead.
				UtilArray.sortArray(rfts, new com.brinorix.util.UtilComparator("ShortDescription"));
			}

			for (int j = 0; j < rfts.length; j++) {
				canvasjs.append("    <div class=\"i4ContainedChild\" id=\"").append(UtilString.escapeText(rfts[j].getColumnName(), "xmlattr")).append("|");
				// The sub-view id is appended only when it is set and non-zero. Otherwise the
				// element id ends in a bare "|".
				if (rfts[j].getSubViewId() != null && !Const.ZERO.equals(rfts[j].getSubViewId()))
					canvasjs.append(rfts[j].getSubViewId());
				canvasjs.append("\" i4FilterName=\"").append(UtilString.escapeText(rfts[j].getColumnName(), "xmlattr")).append("\" style=\"overflow: hidden; white-space: nowrap;");
				// A null toggle counts as closed, so fields start hidden unless their folder has
				// been opened.
				if (form.getOriginToggle().get(key2) == null || form.getOriginToggle().get(key2).equals("closed")) {
					canvasjs.append(" visibility: hidden; white-space: nowrap; display: none;");
				}
				canvasjs.append("\" i4fieldtypecode=\"" + rfts[j].getFieldTypeCode() + "\"");
				if (!UtilString.isNullOrEmpty(rfts[j].getRefRltshpTypeCode()))
					canvasjs.append(" i4fieldrefrltshptypecode=\"" + rfts[j].getRefRltshpTypeCode() + "\"");
				canvasjs.append(">\n");
				canvasjs.append("        ").append("<img src=\"").append(UtilString.escapeText(MIViewProcess.getTemplateImage(rfts[j]), "xmlattr")).append("\" alt=\"\" border=\"0\" align=\"absmiddle\" />");
				canvasjs.append(" ");
				boolean has = false;
				// A field is shown in bold when the template map already holds it, either with the
				// same group code and column name or with the same sub-view field template id.
				for (Iterator it = form.getTemplateMap().values().iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (rft != null && rft.getGroupCode() != null && rft.getGroupCode().equals(rfts[j].getGroupCode()) && rft.getColumnName() != null && rft.getColumnName().equals(rfts[j].getColumnName())) {
						has = true;
						break;
					} else if (rft.getSubViewFieldTemplateId() != null && rft.getSubViewFieldTemplateId().equals(rfts[j].getSubViewFieldTemplateId())) {
						has = true;
						break;
					}
				}
				if (has) {
					canvasjs.append("<span style=\"font-weight: bold; vertical-align: middle;\">");
				} else {
					canvasjs.append("<span style=\"vertical-align: middle;\">");
				}
				canvasjs.append(UtilString.makeHtmlSafe(rfts[j].getShortDescription())).append("</span>");
				canvasjs.append("\n    </div>\n");
			}
		}

		unattachedList = canvasjs.toString();
		return unattachedList;
	}

	/**
	 * This will pull back all Attached fields regardless of the Entity in the ReportFieldArray. They are already part of a ReportCategory and will stay there in
	 * final order, only their toggle state will be expanded or collapsed and the generation will come from canvasjs.
	 * 
	 * @param form
	 * @param isNewReport
	 * @param bi
	 * @return
	 */
	public static String generateAttachedFieldListForAjax(MIForm form, boolean isNewReport, com.brinorix.util.BrowserInfo bi) {
		String topList = null;
		StringBuffer canvasjs = new StringBuffer();
		try {
			com.brinorix.util.OrgCache oc = com.brinorix.util.OrgCache.getInstance();
			HashMap categoryMap = new HashMap();
			int catViewLevel = 0;
			RefCodeUtilBean fieldCategoryBean = null;
			ArrayList categoryList = new ArrayList();
			ArrayList usedCats = new ArrayList();
			// For a new report, categories come from the groups its fields use. For an existing
			// report, they come from the relationships of the view's category.
			if (isNewReport) {
				categoryList = new ArrayList();
			} else {
				categoryList = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "VIEWCATEGORY", form.getRvb().getCategoryCode(),
						"FIELDCATEGORY");
			}
			if ("PROCEDURE".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.storedprocedurefilters")));
			}
			if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.thirdparty.filters")));
			}
			boolean hasNamedSets = false;
			for (Iterator it = form.getTemplateMap().values().iterator(); it.hasNext();) {
				ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
				if (rft.getGroupCode() == null) {
					continue;
				}

				if (categoryMap.get(rft.getGroupCode()) == null) {
					categoryMap.put(rft.getGroupCode(), new ArrayList());
				}
				if (isNewReport) {
					// collect the unique categories used by the fields.
					if ("NAMEDSET".equals(rft.getRefRltshpTypeCode())) {
						hasNamedSets = true;
					} else if (!usedCats.contains(rft.getGroupCode())) {
						fieldCategoryBean = oc.getOrgRefCode(form.getIpOrg(), "FIELDCATEGORY", rft.getGroupCode());
						categoryList.add(fieldCategoryBean);
						usedCats.add(rft.getGroupCode());
					}
				}
				((ArrayList) categoryMap.get(rft.getGroupCode())).add(rft);
			}
			if (isNewReport) {
				if (hasNamedSets) {
					categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "NAMEDSETS", UtilString.getResourceString("mi.text.olap.named.sets"), null,
							form.getIpOrg().toString()));
				}
				// New-report categories are sorted by code (Value2), not by display text.
				Collections.sort(categoryList, new UtilComparator("Value2"));
			}
			// all our fields have now been mapped to folders.
			ReportFieldTemplateBean rft = null;
			RefCodeUtilBean category = null;
			String divName = null;
			for (int i = 0; i < categoryList.size(); i++) {
				boolean expand = false;
				category = (RefCodeUtilBean) categoryList.get(i);
				divName = "Div|" + category.getValue2();
				String className = "i4DestinationContainer";
				if ("PROCEDURE".equals(form.getRvb().getViewTypeCode()) && category.getValue2().equals("FILTER"))
					className = "i4StaticContainer";
				// A category is expanded only when its toggle is exactly "open". The status input
				// below, however, reports "open" for any value other than null or "closed".
				expand = form.getCategoryToggle().get(divName) != null && form.getCategoryToggle().get(divName).equals("open");
				canvasjs.append("<div class=\"").append(className).append("\" ").append("id=\"").append(divName).append("\">\n");
				canvasjs.append("<input type=\"hidden\" id=\"").append(divName).append("Status\" name=\"categoryToggle(").append(divName).append(")\" value=\"");
				if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed")) {
					canvasjs.append("open");
				} else {
					canvasjs.append("closed");
				}
				canvasjs.append("\">\n");
				if (expand) {
					// An expanded category is rendered in full here, with its Loaded flag set to
					// true. A collapsed one gets only its header and Loaded=false, so its fields
					// can be fetched later through generateAttachedFieldListForCategory.
					canvasjs.append(MIViewProcess.generateAttachedFieldListForCategory(form, isNewReport, bi, category.getValue2()));
					canvasjs.append("</div>\n");
				} else {
					canvasjs.append("<input type=\"hidden\" id=\"").append(divName).append("Loaded\" name=\"categoryToggle(").append(divName).append(")\" value=\"false\" />");
					ArrayList array = (ArrayList) categoryMap.get(category.getValue2());
					canvasjs.append("<div>");
					// A toggle link appears only when the category has fields. Otherwise a
					// 14-pixel spacer keeps the folder icon aligned.
					if (array != null && array.size() > 0) {
						canvasjs.append("<a href=\"javascript:toggleCategory('").append(divName).append("');\">");
						canvasjs.append("<img src=\"images/viewbuilder/");
						if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed")) {
							canvasjs.append("collaps");
						} else {
							canvasjs.append("expand");
						}
						canvasjs.append(".gif\" border=\"0\" id=\"").append(divName).append("Toggle\"></a>\n");
					} else {
						canvasjs.append("<img src=\"images/spacer.gif\" width=\"14\">");
					}
					canvasjs.append("<img src=\"images/icon_folder");
					if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed")) {
						canvasjs.append("_open");
					} else {
						canvasjs.append("_closed");
					}
					canvasjs.append(".png\" border=\"0\" id=\"").append(divName).append("Folder\">\n");

					canvasjs.append(UtilString.makeHtmlSafe(category.getValue3())).append("\n</div>\n");
					canvasjs.append("</div>\n");
				}
			}
			// Cube views get no edit-categories link.
			if (!"CUBE".equals(form.getRvb().getViewTypeCode())) {
				canvasjs.append("<div class=\"i4bodytext\" id=\"divShowCat\">")
						.append("<img src=\"images/spacer.gif\" width=\"14\"> <a href=\"javascript:editCategories()\"><img src=\"images/icon_folder_calc_closed.png\" border=\"0\"></a>\n")
						.append("<a href=\"javascript:editCategories();\">").append(UtilString.getResourceString("mi.text.editcat")).append("</a></div>");
			}
			topList = canvasjs.toString();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		return topList;
	}

	/**
	 * @param form
	 * @param isNewReport
	 * @param bi
	 * @param expandedCategory - the category whose fields are listed.
	 * @return
	 */
	public static String generateAttachedFieldListForCategory(MIForm form, boolean isNewReport, com.brinorix.util.BrowserInfo bi, String expandedCategory) {
		StringBuffer fieldHTMLList = new StringBuffer();
		try {
			com.brinorix.util.OrgCache oc = com.brinorix.util.OrgCache.getInstance();
			RefCodeUtilBean fieldCategoryBean = null;
			ArrayList categoryList = new ArrayList();
			ArrayList usedCats = new ArrayList();
			ArrayList arrayDisplay = new ArrayList();
			RefCodeUtilBean expandedCategoryRBean = null;
			if (isNewReport) {
				categoryList = new ArrayList();
			} else {
				categoryList = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "VIEWCATEGORY", form.getRvb().getCategoryCode(),
						"FIELDCATEGORY");
			}
			if ("PROCEDURE".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.storedprocedurefilters")));
			}
			if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.thirdparty.filters")));
			}
			boolean hasNamedSets = false;
			for (Iterator it = form.getTemplateMap().values().iterator(); it.hasNext();) {
				ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
				if (rft.getGroupCode() == null) {
					continue;
				}
				// Only fields in the expanded category are collected, so usedCats can hold at most
				// this one code.
				if (rft.getGroupCode().equals(expandedCategory)) {
					if (isNewReport) {
						// collect the unique categories used by the fields.
						if ("NAMEDSET".equals(rft.getRefRltshpTypeCode())) {
							hasNamedSets = true;
						} else if (!usedCats.contains(rft.getGroupCode())) {
							fieldCategoryBean = oc.getOrgRefCode(form.getIpOrg(), "FIELDCATEGORY", rft.getGroupCode());
							categoryList.add(fieldCategoryBean);
							usedCats.add(rft.getGroupCode());
						}
					}
					arrayDisplay.add(rft);
				} else {
					continue; // not looking at this categories stuff now.
				}
			}
			if (isNewReport) {
				if (hasNamedSets) {
					categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "NAMEDSETS", UtilString.getResourceString("mi.text.olap.named.sets"), null, form
							.getIpOrg().toString()));
				}
				Collections.sort(categoryList, new UtilComparator("Value2"));
			}
			if (arrayDisplay != null) {
				// all our fields have now been mapped to folders.
				ReportFieldTemplateBean[] fieldsArray = new ReportFieldTemplateBean[arrayDisplay.size()];
				arrayDisplay.toArray(fieldsArray);
				// Fields are sorted by SortOrder first, and for new reports hierarchies are then
				// arranged on that sorted list.
				UtilArray.sortArray(fieldsArray, new UtilComparator("SortOrder"));
				arrayDisplay = new ArrayList(Arrays.asList(fieldsArray));
				String divName = null;
				// expandedCategory must match the code of an entry in categoryList. If it does
				// not, expandedCategoryRBean stays null, the next line throws, and the method
				// returns null.
				for (RefCodeUtilBean iter : (ArrayList<RefCodeUtilBean>) categoryList) {
					if (iter.getValue2().equals(expandedCategory)) {
						expandedCategoryRBean = iter;
					}
				}
				divName = "Div|" + expandedCategoryRBean.getValue2();
				if (isNewReport) {
					orderHierarchies(arrayDisplay);
				}
				fieldHTMLList.append("<input type=\"hidden\" id=\"").append(divName).append("Status\" name=\"categoryToggle(").append(divName).append(")\" value=\"");
				// This fragment is always written open and loaded, whatever the stored toggle
				// says. Only the folder icon still checks the toggle.
				fieldHTMLList.append("open");
				fieldHTMLList.append("\">\n");
				fieldHTMLList.append("<input type=\"hidden\" id=\"").append(divName).append("Loaded\" name=\"categoryToggle(").append(divName).append(")\" value=\"true\" />");
				fieldHTMLList.append("<div>");
				if (arrayDisplay != null && arrayDisplay.size() > 0) {
					fieldHTMLList.append("<a href=\"javascript:toggleCategory('").append(divName).append("');\">");
					fieldHTMLList.append("<img src=\"images/viewbuilder/");
					fieldHTMLList.append("collaps");
					fieldHTMLList.append(".gif\" border=\"0\" id=\"").append(divName).append("Toggle\"></a>\n");
				} else {
					fieldHTMLList.append("<img src=\"images/spacer.gif\" width=\"14\">");
				}
				fieldHTMLList.append("<img src=\"images/icon_folder");
				if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed") && arrayDisplay.size() != 0) {
					fieldHTMLList.append("_open");
				} else {
					fieldHTMLList.append("_closed");
				}
				fieldHTMLList.append(".png\" border=\"0\" id=\"").append(divName).append("Folder\">\n");
				fieldHTMLList.append(UtilString.makeHtmlSafe(expandedCategoryRBean.getValue3())).append("\n</div>\n");
				// this walks and actually adds the ReportFieldTemplateBeans and their titles and images.
				appendFieldTemplateRows(arrayDisplay, fieldHTMLList, form, false, isNewReport, divName, bi, expandedCategoryRBean, null);
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		return fieldHTMLList.toString();
	}

	private static void appendFieldTemplateRows(Collection<ReportFieldTemplateBean> fieldTemplateList, StringBuffer sb, MIForm miForm, boolean prevHasChild, boolean generalStatic, String isDrop, BrowserInfo bi, RefCodeUtilBean rcub, Integer indent) throws Exception
	{
		for (ReportFieldTemplateBean rftb : fieldTemplateList)
		{
			// A child only counts when its id is non-zero and the child is present in the form's
			// template map.
			boolean current_hasChild = (rftb.getChildFieldTemplateId() != null && !Const.ZERO.equals(rftb.getChildFieldTemplateId()) && miForm.getTemplateMap().containsKey(rftb.getChildFieldTemplateId()));

			String cssDeleteClass = "i4ContainedChild";
			sb.append("    <div class=\"");

			String cssClass;

			// Static rows, and filters on a PROCEDURE view, skip the attachment lookup entirely.
			// Every other row runs isAttached, which opens its own DBAction, so rendering costs
			// one database round per row.
			if (!prevHasChild && !generalStatic && !(rcub.getValue2().equals("FILTER") && "PROCEDURE".equals(miForm.getRvb().getViewTypeCode())))
			{
				if (isAttached(rftb,miForm.getTemplateMap().values()))
				{
					cssDeleteClass = "i4NoDeleteChild";
				}
			}
			else
			{
				cssDeleteClass = "i4StaticChild";
			}
			
			cssClass = cssDeleteClass;

			sb.append(cssClass + "\" id=\"" + rftb.getFieldTemplateId() +"\"");
			sb.append("i4fieldtypecode=\"" + rftb.getFieldTypeCode() + "\"");
			if(!UtilString.isNullOrEmpty(rftb.getRefRltshpTypeCode())){
				sb.append("i4fieldrefrltshptypecode=\"" + rftb.getRefRltshpTypeCode() + "\"");
			}
			String cssStyle = "";
			// The whole category is collapsed when it has no toggle entry or its toggle is
			// "closed".
			if(miForm.getCategoryToggle().get(isDrop)==null || miForm.getCategoryToggle().get(isDrop).equals("closed")){
				cssStyle += "visibility: hidden; display: none; ";
			}
			// Tree rows use a fixed 20px indent. Other rows use the given indent, and no indent is
			// added when it is null.
			if(prevHasChild || current_hasChild){ 
				cssStyle += "text-indent: 20px; ";
			} else {
				if(null != indent){
					cssStyle += "text-indent: "+indent+"px; ";
				}
			}
			// This highlights the column currently being edited.
			if(miForm.getColumnKey()!=null && rftb.getFieldTemplateId().equals(miForm.getRftb().getFieldTemplateId()))
			{
				cssStyle += "background: #f0f0f0; ";
			}
			if(cssStyle.length() > 0){
				sb.append(" style=\"");
				sb.append(cssStyle);
				sb.append("\"");
			}
			sb.append(" ondblclick=\"edit('");
			sb.append(rftb.getFieldTemplateId());
			sb.append("');\">\n      ");
			// This empty spacer keeps rows outside a tree aligned with tree rows.
			if(!prevHasChild && !current_hasChild){
				sb.append("<div width=\"20\"" + "class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
				sb.append("padding-top: 1px;\">");
				sb.append("</div>");
			} else {
				// A row that is both a child and a parent gets the central connector. IE draws the
				// vertical line through a separate background div.
				if(prevHasChild && current_hasChild){
					if(bi.isMSIE()){	// separate background div for IE
						sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; ");
						sb.append("height:10px; padding-bottom: 9px; padding-top: 3px; background: url('images/tree_backgrd.gif') top left repeat-y; width: 1px;overflow:hidden;\">");
						sb.append("<img src=\"images/tree_backgrd.gif\" style=\"width:1px; height:10px;\"/></div>");
						
						sb.append("<div class=\""+ cssClass+ "\" style=\"display: inline; padding-right: 3px; padding-bottom: 3px; padding-top: 3px;\">");						
						sb.append("<img src=\"images/tree_central.gif\" style=\"vertical-align: middle\">");
					} else {
						sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
						sb.append("padding-bottom: 3px; padding-top: 3px; background: url('images/tree_backgrd.gif') top left repeat-y; width: 1px;\">");
						sb.append("<img src=\"images/tree_central.gif\" style=\"vertical-align: middle\">");
					}
				}
				else if (!prevHasChild){
					sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
					sb.append("padding-bottom: 1px;\">");
					sb.append("<img src=\"images/tree_top.gif\" style=\"vertical-align: bottom\">");
				}
				else {
					sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
					sb.append("padding-top: 1px;\">");
					sb.append("<img src=\"images/tree_bottom.gif\" style=\"vertical-align: top\">");
				}
				sb.append("</div>");
			}

			sb.append("<img src=\"");
			sb.append(getTemplateImage(rftb));
			sb.append("\" alt=\"\" border=\"0\" align=\"absmiddle\" /> ");
			sb.append(UtilString.makeHtmlSafe(rftb.getShortDescription()));
			sb.append(" ");
			if ("DRAFT".equals(rftb.getStatusCode()))
			{
				sb.append("<img src=\"images/icon_draft.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.draft"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}

			// This warns when a grouped values field has no associated field.
			if ("GROUPEDVALUES".equals(rftb.getRefRltshpTypeCode()) 
					&& (rftb.getAssociatedFieldId() == null || Const.ZERO.equals(rftb.getAssociatedFieldId()))){
				sb.append("<img src=\"images/icon_warning.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.grouped.values.field.warn.msg"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}
			
			if ("DATEHIERARCHY".equals(rftb.getRefRltshpTypeCode()) 
					&& (rftb.getAssociatedFieldId() == null || Const.ZERO.equals(rftb.getAssociatedFieldId()))){
				sb.append("<img src=\"images/icon_warning.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.date.hierarchy.field.warn.msg"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}

			if ("CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())
					&& !hasAllFunctionArguments(rftb))
			{
				sb.append("<img src=\"images/icon_warning.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.formula.arguments.warn.msg"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}
			
			if(ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)){
				ViewLevelFilterGroupBean viewLevelFilterGroup = ViewLevelFilterGroupBean.createInstance(rftb);
				List<ReportFieldTemplateBean> filterTemplates = new ArrayList<ReportFieldTemplateBean>();
				for(ViewLevelFilterTemplateBean filterTemplate :miForm.getViewEditData().getFilterFieldTemplates().getGroup(viewLevelFilterGroup.getGroupId()) ){
					filterTemplates.add(filterTemplate.getBean());
				}
				Collections.sort(filterTemplates, new Comparator<ReportFieldTemplateBean>() {
					public int compare(ReportFieldTemplateBean o1, ReportFieldTemplateBean o2) {
						return o1.getSortOrder().compareTo(o2.getSortOrder());
					}

				});
				// Filter group members are drawn as a flat list with a 60px indent, ordered by
				// ascending sort order.
				appendFieldTemplateRows(filterTemplates, sb, miForm, false,	generalStatic, isDrop, bi, rcub, 60);
			}
			sb.append("\n    </div>\n");

			// The next row reads this flag as prevHasChild, so the row right after a parent is
			// drawn as its child. The tree images are only correct if each child directly follows
			// its parent, which is the order orderHierarchies produces.
			prevHasChild = current_hasChild;
		}
	}
	
	private static boolean hasAllFunctionArguments(ReportFieldTemplateBean rftb) throws Exception
	{
		//get all function arguments
		Matcher functionMatcher = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(rftb.getValidationFunctionName());
		CustomFunctionList customFunctionList = CustomFunctionList.getInstance();
		// A validation name that does not match the custom function pattern, or names an unknown
		// function, shows the arguments warning.
		if (!functionMatcher.matches())
		{
			return false;
		}
		CustomFunction customFunction = customFunctionList.getFunction(functionMatcher.group(1));
		
		if (customFunction == null)
		{
			return false;
		}
		// Each argument token has the form {index|COLUMN, VALUE or SYSDATE|value}, and the value
		// may contain escaped braces. For example, "{1|COLUMN|42}" supplies argument 1, while
		// "{2|VALUE| }" does not supply argument 2.
		Matcher argMatcher = Pattern.compile("\\{(\\d+)\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}").matcher(functionMatcher.group(2));
		
		Map<Integer,Boolean> argVals = new HashMap<Integer,Boolean>();
		while (argMatcher.find())
		{
			if ("COLUMN".equals(argMatcher.group(2)))
			{
				try
				{
					// A COLUMN argument only counts when its value parses as an integer field id.
					Integer.valueOf(argMatcher.group(3));
					argVals.put(Integer.valueOf(argMatcher.group(1)), Boolean.TRUE);
				}
				catch (Exception ex)
				{
					// argument is not proper field ID
				}
			}
			else if ("VALUE".equals(argMatcher.group(2)))
			{
				if (argMatcher.group(3).trim().length() > 0)
				{
					argVals.put(Integer.valueOf(argMatcher.group(1)), Boolean.TRUE);
				}
			}
			else
			{
				argVals.put(Integer.valueOf(argMatcher.group(1)), Boolean.TRUE);
			}
		}
		// Arguments are numbered from 1, and every index up to the function's argument count must
		// be marked as supplied. For example, a two-argument function needs tokens numbered 1 and
		// 2; extra tokens are ignored.
		for (int ct = 0; ct < customFunction.getArguments().size(); ct++)
		{
			if (!Boolean.TRUE.equals(argVals.get(new Integer(ct+1))))
			{
				return false;
			}
		}
		return true;
	}

	public static boolean isAttached(ReportFieldTemplateBean rftb, Collection<ReportFieldTemplateBean> fieldTemplates)
	{
		return isAttached(rftb, fieldTemplates, false);
	}
	/**
	 * Determines if a Template is attached to a report or a field.
	 * 
	 */
	public static boolean isAttached(ReportFieldTemplateBean rftb, Collection<ReportFieldTemplateBean> fieldTemplates, boolean checkCloning)
	{
		ReportFieldManager rfMgr = new ReportFieldManager();
		ReportFilterManager rfiltMgr = new ReportFilterManager();
		ReportViewRltshpManager rvrMgr = new ReportViewRltshpManager();
		DBAction dba = null;

		boolean isAttached = false;

		try
		{
			dba = new DBAction();

			isAttached = rfMgr.getReportsIds(dba, rftb.getFieldTemplateId()).size() > 0;
			
			// A template cloned from another column counts as attached when that parent column is
			// used in a report. Only numeric parent column names are looked up.
			if(!isAttached && checkCloning){
				ArrayList<ReportViewRltshpBean> cloneRels = rvrMgr.selectReportViewRltshpsByChild(dba, rftb.getViewId(), rftb.getFieldTemplateId().toString(), new String[]{"CLONED"});
				if(cloneRels!=null && !cloneRels.isEmpty()){
					for (ReportViewRltshpBean rvrb : cloneRels){
						String parentColumnId = rvrb.getParentColumnName();
						if(!UtilString.isNullOrEmpty(parentColumnId) && UtilString.isPureNumeric(parentColumnId)){
							isAttached = rfMgr.getReportsIds(dba, Integer.parseInt(parentColumnId)).size() > 0;
							if(isAttached){
								break;
							}
						}
					}
				}
			}
			// The checks run from report fields, through clone parents, filters and geo pack
			// hierarchies, to references from other templates. Each check runs only while nothing
			// has matched yet.
			if (!isAttached)
			{
				// find the reports the filter is attached to
				isAttached = rfiltMgr.getReportIds(dba, rftb.getFieldTemplateId()).size() > 0;
			}
			
			if (!isAttached)
			{
				isAttached = GeoPackProcess.getGeoPackFieldHierarchysByField(dba, rftb.getFieldUUID()).size() > 0;
			}

			if(!isAttached)
			{
				// For field template id 7, these match "{3|COLUMN|7}" in a custom function and
				// "FIELD[7]" in a calculated field.
				Pattern colPatt = Pattern.compile("\\{\\d+\\|COLUMN\\|"+rftb.getFieldTemplateId()+"\\}");
				Pattern fieldPatt = Pattern.compile("FIELD\\["+rftb.getFieldTemplateId()+"\\]");
				for(ReportFieldTemplateBean fieldTemplateBean : fieldTemplates){
					if("CUSTOMFUNCTION".equals(fieldTemplateBean.getRefRltshpTypeCode()) || "CUSTOMFUNCTIONREPORT".equals(fieldTemplateBean.getRefRltshpTypeCode())){
						if(fieldTemplateBean.getValidationFunctionName()!=null && colPatt.matcher(fieldTemplateBean.getValidationFunctionName()).find()){
							isAttached = true;
							break;
						}
					} else if("CALCFIELD".equals(fieldTemplateBean.getRefRltshpTypeCode()) || "CALCFIELDSIMPLE".equals(fieldTemplateBean.getRefRltshpTypeCode())){
						if(fieldTemplateBean.getValidationFunctionName()!=null && fieldPatt.matcher(fieldTemplateBean.getValidationFunctionName()).find()){
							isAttached = true;
							break;
						}
					} else if("GROUPEDVALUES".equals(fieldTemplateBean.getRefRltshpTypeCode()) || "DATEHIERARCHY".equals(fieldTemplateBean.getRefRltshpTypeCode())){
						// A grouped values or date hierarchy template that is built on this field
						// keeps the field attached.
						if(rftb.getFieldTemplateId().equals(fieldTemplateBean.getAssociatedFieldId())){
							isAttached = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an exception, the method returns whatever was found before the failure, which
			// is false if nothing had matched yet.
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally
		{
			// The connection is released on every path, and a failure to disconnect is only
			// logged.
			try
			{
				if (dba != null)
				{
					dba.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		return isAttached;
	}

	/**
	 * Orders the field templates so that the Child Field Template bean comes directly after the Parent Field Template bean.
	 * 
	 * @param list An arraylist of fieldTemplateBeans to be ordered.
	 */
	public static void orderHierarchies(ArrayList<ReportFieldTemplateBean> list)
	{
		HashMap<Integer, ReportFieldTemplateBean> fieldMap = new HashMap<Integer, ReportFieldTemplateBean>();
		ArrayList<ReportFieldTemplateBean> out = new ArrayList<ReportFieldTemplateBean>();

		// Add to the HashMap to create a lookup map to get a ReportFieldTemplateBean
		// based upon the FieldTemplateId
		for (ReportFieldTemplateBean rftb : list)
		{
			fieldMap.put(rftb.getFieldTemplateId(), rftb);
		}

		// This takes the first remaining bean, then follows its child chain, removing each bean
		// from the list so it is not emitted twice. For example, [A (child C), B, C] becomes [A,
		// C, B], and an empty list stays empty.
		while (list.size() > 0)
		{
			ReportFieldTemplateBean rftb = list.get(0);
			out.add(rftb);
			list.remove(rftb);
			if (rftb.getChildFieldTemplateId() != null && rftb.getChildFieldTemplateId().intValue() > 0)
			{
				while (rftb.getChildFieldTemplateId() != null && rftb.getChildFieldTemplateId().intValue() > 0)
				{
					rftb = fieldMap.get(rftb.getChildFieldTemplateId());
					out.add(rftb);
					list.remove(rftb);
				}
			}
		}

		// The caller's list is reordered in place.
		list.addAll(out);
	} 
	
	/**
	 * Generate the html source code for the 'canvas' or main body of the view
	 * builder. This shows all of the different tables available for this view.
	 * 
	 * @param myForm
	 * @param request
	 * @return String containing the HTML to render this section
	 */
	public static String generateCanvasHtml(MIForm myForm, HttpServletRequest request) {

		Map columnTemplateMap = null;
		Iterator colNames = null;
		String tableDisplayStatus = null;
		Map colTypeMap = null;
		String html;

		logger.debug("Entering generateCanvasHtml()");

		try {
			StringBuffer sql = new StringBuffer();
			SessionBean sessionData = (SessionBean) request.getSession().getAttribute("SessionData");
			Iterator elementIterator = myForm.getViewElements().keySet().iterator();
			int zIndex = 0;

			boolean foundVisibleTable = false;
			Iterator it = myForm.getViewElements().keySet().iterator();
			// Keyed by relationship id. A relationship reachable from more than one element is
			// written once, so each "joins<id>" input id stays unique.
			HashMap<Integer,Integer> doneVuewsFilter = new HashMap<Integer,Integer>();
			while (it.hasNext()) {
				ViewElementWrapperBean el = myForm.getViewElements().get(it.next());
				Iterator it2 = el.getJoins().values().iterator();
				while (it2.hasNext()) {
					ReportViewRltshpBean rel = (ReportViewRltshpBean) it2.next();
					if (doneVuewsFilter.get(rel.getReportViewRltshpId()) != null)  {
						continue;
					}
					sql.append("<input type=\"hidden\" id=\"joins");
					sql.append(rel.getReportViewRltshpId());
					sql.append("\" value=\"");
					// Single quotes are backslash-escaped before the xmlattr escaping, e.g.
					// O'Brien becomes O\'Brien.
					sql.append(UtilString.escapeText(MIReportProcess.generateJoinSQLDescription(myForm, rel.getReportViewRltshpId(), true, sessionData).replaceAll("\'", "\\\\'"), "xmlattr"));
					sql.append("\">\n");
					doneVuewsFilter.put(rel.getReportViewRltshpId(), rel.getReportViewRltshpId());
				}
			}
			// Iteration order of getViewElements() sets the stacking order of the element divs.
			while (elementIterator.hasNext()) {

				Object thisKey = elementIterator.next();
				ViewElementWrapperBean el = myForm.getViewElements().get(thisKey);
				ReportViewBean rvb = el.getReportView();
				// elements marked as deleted are not drawn
				if (el.getEBChangeStat() == EntityBean.EBC_DELETE) {
					// Deleted elements still use up a z-index slot, so each drawn element's
					// z-index is 10 plus its position in the map, e.g. the third element gets 12.
					zIndex++;
					continue;
				}
				foundVisibleTable = true;
				// Positions default to zero before they are written into the hidden inputs and the
				// div style.
				if (el.getXposition() == null) el.setXposition(Const.ZERO);
				if (el.getYposition() == null) el.setYposition(Const.ZERO);
				
				colTypeMap = null;
				columnTemplateMap = null;
				// Virtual views, and every element of a composite view, list the element's own
				// fields. Others take columns from the available-tables entry, keyed by the
				// trimmed upper-case table name.
				if ("VIRTUAL".equals(rvb.getViewTypeCode()) || "COMPOSITE".equals(myForm.getRvb().getViewTypeCode())) {
					colNames = el.getAvailableFields().keySet().iterator();
				} else {
					String tableName = rvb.parseViewName().ViewName;
					Map tableEntry = (Map)myForm.getAvailableTables().get(tableName.toUpperCase().trim());
					if (tableEntry != null)
					{
						if (tableEntry.get("COLUMN_INFO") == null) {
							// Columns are loaded lazily, then the entry is read again so it
							// reflects what loadColumns stored.
							loadColumns(myForm, myForm.getRvb().getSourceId(), tableName.toUpperCase());
							tableEntry = (Map)myForm.getAvailableTables().get(tableName.toUpperCase().trim());
						}
						ArrayList<String> fields = MIViewProcess.getColumnsInOrder(myForm, tableEntry);
						// With no ordered column list, the element's fields are used instead and
						// no type tooltips are shown.
						if (fields == null) {
							fields = new ArrayList<String>(el.getAvailableFields().keySet());
						} else {
							colTypeMap = (Map) tableEntry.get("COLUMN_TYPE_INFO");
						}
						columnTemplateMap = (Map) tableEntry.get("COLUMN_TEMPLATES");
						
						colNames = fields.iterator();
					}
				}
				// An element with no columns is drawn in the error style.
				boolean tableNotFound = (colNames == null ||  !colNames.hasNext());
				boolean tableModified = false;
				// A virtual view with no last-modified date is never treated as missing, even with
				// no columns.
				if ("VIRTUAL".equals(rvb.getViewTypeCode()) && rvb.getLastModifiedDate() == null) { 
					tableNotFound = false;
				}
				
				sql.append("<input type=\"hidden\" id=\"conditions");
				sql.append(rvb.getViewId());
				sql.append("\" value=\"");
				ReportViewRltshpBean vrel = null;
				String whereDesc = null;
				int numFilters = 0;
				// The boolean is false for the first filter and true for every later one. The
				// descriptions are separated by <br />.
				for (numFilters = 0; numFilters < el.getFilters().size(); numFilters++) {
					vrel = el.getFilters().get(numFilters);
					whereDesc = vrel.getDisplayString(sessionData,
							(String)el.getAvailableFields().get(vrel.getParentColumnName()), 
							numFilters > 0, myForm.getRvsb().getIpOrg());
					sql.append(UtilString.escapeText(whereDesc.replaceAll("\'", "\\\\'"), "xmlattr"));
					sql.append("<br />");
				}
				sql.append("\">\n");

				// These names bind back to the form's viewElements map, so thisKey must match the
				// map key.
				sql.append("<input type=\"hidden\" name=\"viewElements(");
				sql.append(thisKey);
				sql.append(").xposition\" value=\"");
				sql.append(el.getXposition());
				sql.append("\" />\n");
				sql.append("<input type=\"hidden\" name=\"viewElements(");
				sql.append(thisKey);
				sql.append(").yposition\" value=\"");
				sql.append(el.getYposition());
				sql.append("\" />\n");

				// ----------------------------------------------------------------------------------
				// Create the DIV
				// ----------------------------------------------------------------------------------

				sql.append("<div class=\"elementDiv\" id=\"Element");
				sql.append(rvb.getViewId());
				sql.append("\" style=\"position: absolute; top: ");
				sql.append(el.getYposition());
				sql.append("px; left: ");
				sql.append(el.getXposition());
				sql.append("px; z-index: ");
				sql.append(zIndex + 10);
				sql.append(";\" i4ViewId=\"");
				sql.append(rvb.getViewId());
				sql.append("\">\n");

				// Setup some standard strings so we don't have to redo this all
				// the time
				String hideImage = "rpt_tableprop_left";
				String hideRightImage = "rpt_tableprop_right";
				String headerClassName = "i4rpttable_prop_title";
				String entityClass = "i4viewElement";
				String entityFooterClass = "i4viewElementFooter";

				if (tableNotFound) {
					// Override styles if table is missing

					headerClassName = "i4rpttable_prop_title_error";
					hideImage = "rpt_tableprop_error_left";
					hideRightImage = "rpt_tableprop_error_right";

					entityClass = "i4viewElementError";
					entityFooterClass = "i4viewElementFooterError";
				}
				sql.append("  <table width=\"130\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"position: relative;\">\n");
				sql.append("    <tr>\n");
				sql.append("      <td>\n");
				sql.append("        <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
				sql.append("          <tr>\n");
				// Missing tables swap these images and classes for their error variants.
				sql.append("            <td height=\"17\" width=\"5\"><img style=\"display: block;\" src=\"images/viewbuilder/" + hideImage +".gif\" border=\"0\"></td>\n");
				sql.append("            <td class=\"" + headerClassName + "\" style=\"cursor:default\" nowrap>");
				sql.append(UtilString.makeHtmlSafe(rvb.getViewDescription()));
				sql.append("\t\t\t</td>");
				sql.append("\t\t\t<td class=\"" + headerClassName + "\" align=\"right\">");
				
				tableDisplayStatus= el.getDisplayStatus(); 

				sql.append("<a href=\"javascript:showElementTable('");
				sql.append(thisKey);
				sql.append("');\">");
				if(!tableNotFound ) {
					sql.append("<img src=\"images/viewbuilder/entity_");
					// The icon shows the action the link will take: "open" when the table is
					// currently closed.
					sql.append("CLOSED".equals(tableDisplayStatus) ? "open" : "close" ); 
					sql.append(".gif\" id=\"openCloseTable");
					sql.append(thisKey);
					sql.append("\" onmouseover=\"mouseOverExpand('openCloseTable");
					sql.append(thisKey);
					sql.append("');\" ");
					sql.append(" onmouseout=\"mouseOutExpand('openCloseTable");
					sql.append(thisKey);
					sql.append("');\" border=\"0\"");
					if(!tableNotFound ) sql.append("style=\"padding-left: 4px;\"");
					sql.append(">");
				}
				sql.append("</a>");
				sql.append("</td>\n");
				sql.append("            <td height=\"17\" width=\"5\"><img style=\"display: block;\" src=\"images/viewbuilder/"+hideRightImage+".gif\" border=\"0\"></td>\n");
				sql.append("          </tr>\n");
				sql.append("        </table>\n");
				
				// ----------------------------------------------------------------------------------
				// Open up list of tables. Expand and collapse on last status.
				// ----------------------------------------------------------------------------------
				sql.append("\t\t<div id=\"viewElement");
				sql.append(thisKey);
				sql.append("\" ");
				// Only a found table can start collapsed. A missing table is always shown expanded
				// so its error text is visible.
				if("CLOSED".equals(tableDisplayStatus) && !tableNotFound ) sql.append("class=\"child\"");
				
				sql.append(">");

				sql.append("        <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"" + entityClass + "\">\n");
				sql.append("          <tr>\n");
				sql.append("            <td>\n");
				sql.append("              <input type=\"hidden\" name=\"viewElements(");
				sql.append(thisKey);
				sql.append(").displayStatus\" id=\"viewElements(");
				sql.append(thisKey);
				sql.append(").displayStatus\" value=\"");
				sql.append(tableDisplayStatus);
				sql.append("\" />\n");
				sql.append("              <div id=\"ElementTables");
				sql.append(rvb.getViewId());
				sql.append("\" ");
				if("CLOSED".equals(tableDisplayStatus) && !tableNotFound ) sql.append("class=\"child\" ");
				sql.append(">\n");
				sql.append("                <table border=\"0\" cellspacing=\"1\" cellpadding=\"0\">\n");
				

				
				while (colNames != null && colNames.hasNext()) {
					String column_name = (String) colNames.next();
					sql.append("                  <tr>\n");
					sql.append("                    <td width=\"11\">\n");
					// Primary keys and field-template names are looked up by upper-case column
					// name. COLUMN_TEMPLATES and COLUMN_TYPE_INFO are looked up by the name as
					// returned.
					if (el.getPrimaryKeys().get(column_name.toUpperCase()) != null) {
						sql.append("                      <img src=\"images/rpt_key.gif\" title=\"");
						sql.append(UtilString.getResourceString("mi.text.primary.key"));
						sql.append("\" border=\"0\" align=\"absmiddle\" />\n");
					}

					sql.append("                    </td>\n");
					sql.append("                    <td class=\"i4bodytextsm\">");
					boolean bold = false;
					String templateName = column_name;
					// A column that has a field template is shown in bold.
					if (el.getReportFieldTemplateNameMap().get(column_name.toUpperCase()) != null) bold = true;
					
					if (columnTemplateMap != null) {
						// A template's short description replaces the raw column name as the
						// label.
						ReportFieldTemplateBean templateBean = (ReportFieldTemplateBean) columnTemplateMap.get(column_name);
						if (templateBean != null) templateName = templateBean.getShortDescription();
					}
					
					String colDesc = null;
					if (colTypeMap != null) {
						colDesc = (String) colTypeMap.get(column_name);
					}
					
					if (bold) sql.append("<b>");
					if (colDesc != null) sql.append("<span style=\"cursor:default;\" title=\"" + UtilString.escapeText(colDesc, "xmlattr") + "\">");
					sql.append(UtilString.escapeText(templateName, "xml")+"");
					if (colDesc != null) sql.append("</span>");
					if (bold) sql.append("</b>");
					sql.append("</td>\n");
					sql.append("                  </tr>\n");
				}
				
				// Adds a row for each field template whose column is no longer among the element's
				// fields.
				StringBuffer modifiedFields = buildModifiedFieldRows(el);
				if(modifiedFields.length() > 0){
					sql.append(modifiedFields);
					tableModified = true;
				}
				// This is set for each drawn element, so the value left on the form is the one
				// from the last element drawn.
				myForm.setViewBuilderErrorState(tableModified||tableNotFound);

				if (tableNotFound) {
					if ("VIRTUAL".equals(rvb.getViewTypeCode())) {
						sql.append(UtilString.getResourceString("error.view.table.notfound.virtual"));
					} else {
						sql.append(UtilString.getResourceString("error.view.table.notfound"));
					}
				} else {
					sql.append("\t\t\t\t<tr>\n");
					sql.append("\t\t\t\t\t<td></td>\n");
					sql.append("\t\t\t\t\t<td class=\"i4bodytextsm\"><a href=\"javascript:on_submit('viewDataDirect', ");
					sql.append(thisKey);
					sql.append(");\">\n");
					sql.append(UtilString.getResourceString(request , "link.text.viewdata"));
					sql.append("\t\t\t\t\t</a></td>\n");
					sql.append("\t\t\t\t</tr>\n");
				}
				sql.append("                </table>\n");
				sql.append("              </div>\n");
				sql.append("            </td>\n");
				
				sql.append("          </tr>\n");
				
				sql.append("          <tr>\n");
				sql.append("          </tr>\n");
				sql.append("        </table>\n");
				
				sql.append("</div>");
				// ----------------------------------------------------------------------------------
				// Close off list of tables
				// ----------------------------------------------------------------------------------
				
				
				sql.append("        <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"" + entityFooterClass + "\">\n");
				sql.append("          <tr>\n");
				sql.append("\t\t\t<td width=\"12\">");
				if (el.getFilters() != null && el.getFilters().size() > 0) {
					// The description is JavaScript-escaped because it sits inside a quoted
					// argument of a javascript: URL.
					sql.append("<a href=\"javascript:showConditions('" + rvb.getViewId() + "', '" + escapeJsString(el.getReportView().getViewDescription()) + "');\" ");
					sql.append("onmouseover=\"javascript:hoverOverCondition(event," );
					sql.append(rvb.getViewId());
					sql.append(");\" onmouseout=\"javascript:hoverOut();\"");
					sql.append(">");
					sql.append("<img src=\"images/viewbuilder/filter_applied.gif\" border=\"0\">");
					sql.append("</a>");
				}
				sql.append("</td>");
				sql.append("            <td align=\"left\" nowrap>\n");
				
				// A missing table offers rename instead of properties.
				if (!tableNotFound) {
					sql.append("              <a href=\"javascript:showProperties(");
					sql.append(rvb.getViewId());
					sql.append(");\" class=\"i4bodytextsm\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.edittableproperties"));
					sql.append("\">");
					sql.append(UtilString.getResourceString(request,"mi.text.properties"));
				}
				else {
					sql.append("              <a href=\"javascript:renameTable(");
					sql.append(rvb.getViewId());
					sql.append(");\" class=\"i4bodytextwhite\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.table.rename"));
					sql.append("\">");
					sql.append(UtilString.getResourceString(request,"mi.text.rename"));
				}
				sql.append("</a>\n");
				sql.append("            </td>\n");
				sql.append("            <td align=\"right\" nowrap>\n");
				if ("VIRTUAL".equals(rvb.getViewTypeCode())) {
					sql.append("              <a href=\"javascript:editVirtual(");
					sql.append(rvb.getViewId());
					sql.append(");\"><img src=\"images/viewbuilder/rpt_sql.gif\" border=\"0\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.editvirtualtable"));
					sql.append("\" align=\"absbottom\"></a>\n");
				}
				
				// The new-join link is left out for DIAPRISM and COLUMNAR sources and for missing
				// tables.
				if (DBConnectionManager.getInstance().getDbType(myForm.getRvb().getSourceId()) != DBType.DIAPRISM
					&& DBConnectionManager.getInstance().getDbType(myForm.getRvb().getSourceId()) != DBType.COLUMNAR
					&& !tableNotFound) {
					sql.append("              <a href=\"javascript:newJoin(");
					sql.append(rvb.getViewId());
					sql.append(");\"><img src=\"images/viewbuilder/rpt_jointable.gif\" border=\"0\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.createnewjoin"));
					sql.append("\" align=\"absbottom\"></a>\n");
				}

				sql.append("              <a href=\"javascript:checkFieldUsage(");
				sql.append(rvb.getViewId());
				sql.append(");\"><img src=\"images/viewbuilder/rpt_tableclose.gif\" border=\"0\" title=\"");
				sql.append(UtilString.getResourceString(request,"mi.text.deletetable"));
				sql.append("\" align=\"absbottom\" id=\"removeButton");
				sql.append(thisKey);
				sql.append("\" onMouseOver=\"MM_swapImage(");
				sql.append("'removeButton");
				sql.append(thisKey);
				sql.append("', '', 'images/viewbuilder/rpt_tableclose_over.gif',1);\" onMouseOut=\"MM_swapImgRestore()\"></a>\n");
				sql.append("            </td>\n");
				sql.append("          </tr>\n");
				sql.append("        </table>\n");
				sql.append("      </td>\n");
				sql.append("    </tr>\n");
				sql.append("  </table>\n");
				sql.append("</div>\n");

				zIndex++;
			}
			
			// Shown when there are no elements, or when every element is marked deleted.
			if (!foundVisibleTable) {
				// Let them know the canvas is empty
				sql.append("<table border=\"0\" width=\"100%\" height=\"100%\" style=\"position: absolute\"><tr><td valign=\"middle\" align=\"center\">");
				sql.append("<table border=\"0\" cellpadding=\"2\" class=\"i4bodytext\" style=\"border: 3px outset #aaaaaa\"><tr><td bgcolor=\"#FFFFFF\">");
				sql.append(UtilString.getResourceString(request, "mi.text.emptycanvas"));
				sql.append("</td></tr></table>");
				sql.append("</td></tr></table>");
			}
			html = sql.toString();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		logger.debug("generateCanvasHtml() completed successfully");
		return html;
	}

	/**
	 * Returns an empty buffer when every template column is still present. The caller uses that to
	 * decide whether the element is modified.
	 */
	private static StringBuffer buildModifiedFieldRows(ViewElementWrapperBean el) {
		StringBuffer sql = new StringBuffer();
		Iterator i = el.getReportFieldTemplateNameMap().values().iterator();
		while(i.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) i.next();
			if(isColumnMissing(rftb, el)) {
				String colName = rftb.getColumnName();
				sql.append("                  <tr>\n");
				sql.append("                    <td width=\"11\">\n");
				sql.append("                      <img src=\"images/icon_instructions.gif\" title=\"");
				sql.append(UtilString.getResourceString("mi.text.field.modified"));
				sql.append("\" border=\"0\" align=\"absmiddle\" />\n");
				sql.append("                    </td>\n");
				sql.append("                    <td class=\"i4bodytextsm\">");
				sql.append("                    \t");
				// Every value is passed through escapeJsString because it is placed inside
				// single-quoted JavaScript arguments.
				sql.append("<a class=\"error-link\" href=\"javascript:showFixFieldPopup("+rftb.getFieldTemplateId()+", " + "'"+escapeJsString(rftb.getShortDescription())+"', " + "'"+escapeJsString(colName.toUpperCase())+"', " + "'"+escapeJsString(String.valueOf(rftb.getViewId()))+"');\">");
				// add a highlight for the modified text
				sql.append("\t\t\t\t\t\t\t");
				sql.append("<b><span title=\"" + UtilString.getResourceString("mi.text.field.modified") + "\">"+UtilString.escapeText(colName, "xml") + "</span></b>");
				sql.append("                    \t");
				sql.append("</a>");
				sql.append("\t\t\t\t\t");
				sql.append("</td>\n");
				sql.append("                  </tr>\n");			
			}
		}
		return sql;
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '.' || c == '-') {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}

	/**
	 * Case-insensitive linear scan of the element's field names. If the element has no fields,
	 * every template counts as missing.
	 */
	private static boolean isColumnMissing(ReportFieldTemplateBean rftb, ViewElementWrapperBean el) {
		Iterator i = el.getAvailableFields().keySet().iterator();
		String colName = null;
		while(i.hasNext()) {
			colName = (String)i.next();
			if(colName.equalsIgnoreCase(rftb.getColumnName()))
					return false;
		}
		return true;
	}		
		

	/**
	 * Tests whether the source allows DDL by creating and then dropping a one-column INTEGER
	 * table. Returns false on any failure, including when CREATE succeeds but DROP fails. A
	 * DBAction passed in is left connected. One created here and the source connection are
	 * disconnected in finally.
	 */
	public static boolean checkCreatePermission(DBAction dba, ReportViewSourceBean rvsb) {
		final String lockTestTableName = "ExampleCoTest";

		boolean providedDBAction = dba != null;
		DBAction dba2 = null;
		try {
			if (!providedDBAction)
				dba = new DBAction();

			dba2 = new DBAction(dba, rvsb.getSourceId(), "Check Create Permission", false);
			Map typeMap = buildTypeInfoMap(dba2);
			// The test column's type name comes from the source's own type info for INTEGER.
			// Without it no CREATE statement can be built.
			Map intType = (Map) typeMap.get(new Integer(Types.INTEGER));
			if (intType == null) {
				throw new Exception("Type INTEGER unknown for test column on source " + dba2.getSourceId());
			}
			try {
				boolean autoComm = dba2.getJdbcConnection().getAutoCommit();
				// Autocommit is switched on so the CREATE and DROP take effect one by one. The
				// earlier mode is restored only when both succeed.
				dba2.getJdbcConnection().setAutoCommit(true);
				StringBuffer sql = new StringBuffer(100);
				sql.append("CREATE TABLE ");
				sql.append(lockTestTableName);
				sql.append("(");
				sql.append("TestColumn ");
				sql.append(intType.get("LOCAL_DATA_TYPE_NAME"));
				sql.append(")");

				dba2.setStmtString(sql.toString());
				dba2.doUpdate();

				sql = new StringBuffer(100);
				sql.append("DROP TABLE ");
				sql.append(lockTestTableName);
				dba2.setStmtString(sql.toString());
				dba2.doUpdate();

				dba2.rollback();
				dba2.getJdbcConnection().setAutoCommit(autoComm);
			} catch (Exception e) {
				logger.error("Error occured doing table creation: " + e);
				return false;
			}

		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (dba2 != null) {
					dba2.disconnect();
				}
				if (!providedDBAction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return true;
	}

	/**
	 * Method will generate the necessary records for SQL Report that was just generated.
	 *
	 * @param action    DBAction instance to query report data.
	 * @param sessionBean   SessionBean for current session
	 * @param sql       The SQL query to execute for the report
	 *
	 * @return status message to display to user
	 *
	 */
	public static ActionErrors generateViewForSQLReport(MIForm form,
														DBAction action,
														ReportWrapperBean reportWrapper,
														SessionBean sessionBean,
														String sql) {

		ActionErrors errors = null;
		boolean privateAction = false;
		boolean fieldsChanged = false;

		ReportFieldTemplateManager reportFieldTemplateManager = null;
		ReportFieldManager reportFieldManager = null;
		ReportFilterManager reportFilterManager = null;
		try {

			// A null action means this method owns the connection: it commits only after every
			// step succeeds and disconnects in the finally block. A caller-supplied action is
			// never committed or closed here.
			privateAction = (action == null);

			if(privateAction) {

				action = new DBAction();
			}

			//Get current time.
			GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

			ReportViewBean reportView = reportWrapper.getReportView();
			if(reportView == null) {
				
				// A view created here is a locked, unnamed SQLREPORT view bound to the wrapper's
				// source.
				reportView = new ReportViewBean();
				reportView.setViewName(null);
				reportView.setViewDescription("SQL Report");
				reportView.setViewStatusCode("LOCKED");
				reportView.setSourceId(reportWrapper.getSource().getSourceId());
				reportView.setViewTypeCode("SQLREPORT");
				reportWrapper.setReportView(reportView);
			}
			
			ReportViewManager reportViewManager;
			
			// Change state 1 updates the stored view and 2 inserts a new one. Any other value
			// leaves the view row untouched.
			switch(reportView.getEBChangeStat()) {
			case EntityBean.EBC_UPDATE:
				reportView.setIpLastModifier(reportWrapper.getReportHeader().getIpLastModifier());
				reportView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(today));
				reportView.setLastModifiedDate(i4DateTime.getAsSQLDate(today));
				reportView.setLastModifiedTime(i4DateTime.getTimeInSeconds(today));
				
				//save the view ebean
			    reportViewManager = new ReportViewManager();
			    reportViewManager.updateReportView(action, reportView);
			    reportView.resetEBChangeStat();
				break;

			case EntityBean.EBC_INSERT:
				// creating the view.
				reportView.setViewId(SeqManager.getNextObjectiveId(action));
				reportView.setCreationDate(i4DateTime.getAsSQLDate(today));
				reportView.setIpCreator(reportWrapper.getReportHeader().getIpLastModifier());
				reportView.setIpLastModifier(reportWrapper.getReportHeader().getIpLastModifier());
				reportView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(today));
				reportView.setLastModifiedDate(i4DateTime.getAsSQLDate(today));
				reportView.setLastModifiedTime(i4DateTime.getTimeInSeconds(today));
				reportView.setPublishUUID(UUID.randomUUID().toString());

				//save the view ebean
			    reportViewManager = new ReportViewManager();
			    reportViewManager.insertReportView(action, reportView);
				reportView.resetEBChangeStat();
				// The header must point at the newly inserted view id, or the report stays linked
				// to no view.
				reportWrapper.getReportHeader().setViewId(reportView.getViewId());
				break;
			}
			
			// The view SQL is stored before the metadata query runs, so it is saved even when that
			// query later fails. With a private action it is not committed in that case.
			saveViewSQL(action, reportView, sessionBean, sql);

			// Work with View and ReportFieldTemplateBean
			Map<String, Object> meta = null;

			logger.debug("Retreiving MetaData from SQL Statement");

			// Getting the metadata from the SQL..
			DBAction a = new DBAction(
					action, 		// The source instance we are working from
                    reportWrapper.getSource().getSourceId(), // source id
                    "Generate View for SQL Report", 		// Some informative text
                    false,
                    true,
                    null
			);

			boolean isPrompts = true;

			if(isPrompts == true) {

				// ... we must use the filter values in the query.
				meta = runFilteredQuery(a, sql, form.getFilterInfo(), false);
			}
			else {
				// ...otherwise, we don't need to include the filters.
				meta = getQueryColumnMetadata(a, sql, false);
			}

			// Anything but "OK" is thrown, and the catch below turns it into the generic load
			// error before any field template has been deleted.
			if(!"OK".equals(meta.get("RESULT"))) {

				String errMsg = "Error getting meta data: " + meta.get("ERROR");
				logger.error(errMsg);
				throw new Exception(errMsg);
			}

			a.disconnect();


			// Results of queries returned in Metadata Maps
			ArrayList<Map<String, Object>> columnList = null;

			ReportFieldTemplateBean reportFieldTemplate = null;
			Map<Integer, ReportFieldTemplateBean> reportFieldTemplateMap = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<String, ReportFieldTemplateBean> reportFieldTemplateNameMap = new HashMap<String, ReportFieldTemplateBean>();

			// Create the Field Template records.
			//
			reportFieldTemplateManager = new ReportFieldTemplateManager();

			// Removing all columns from the ReportFieldTemplate list before assembling the updated list again
			//
			logger.info("Deleting ReportFieldTemplates for SQL View " + reportView.getViewId()
					+ " before regeneration.");
			// Every template for the view is dropped and re-created with fresh ids. Fields and
			// filters below survive only if their template id is among the regenerated ones.
			reportFieldTemplateManager.deleteReportFieldTemplates(action, reportView.getViewId(), null);

			// Retreive the metadata
			//

			// Generating columns
			columnList = (ArrayList<Map<String, Object>>) meta.get("COLUMNS");

			Map<String, Object> columnMeta = null;

			for(int ctrColumnList = 0; ctrColumnList < columnList.size(); ++ctrColumnList) {

				columnMeta = columnList.get(ctrColumnList);

				reportFieldTemplate = new ReportFieldTemplateBean();

				// set the basics:
				// field template base key
				reportFieldTemplate.setFieldTemplateId(getNextFieldTemplateId(action));

				// uuid
				reportFieldTemplate.setFieldUUID(UUID.randomUUID().toString());

				// column name
				reportFieldTemplate.setColumnName((String) columnMeta.get("COLUMN_LABEL"));

				// A missing column label falls back to the raw column name. The toUpperCase below
				// assumes one of them is non-null.
				if(reportFieldTemplate.getColumnName() == null) {
					reportFieldTemplate.setColumnName((String) columnMeta.get("COLUMN_NAME"));
				}

				// short description
				reportFieldTemplate.setShortDescription(reportFieldTemplate.getColumnName());

				// long description
				reportFieldTemplate.setLongDescription(reportFieldTemplate.getColumnName());

				// convert data type
				MIReportProcess.getColumnType(((Integer) columnMeta.get("COLUMN_TYPE")).intValue(),
					reportFieldTemplate,
					reportView.getSourceId(),
					null);

				// status
				reportFieldTemplate.setStatusCode("OPEN");

				// group code / column type
				reportFieldTemplate.setGroupCode("FILTER");

				// ref relationship type
				reportFieldTemplate.setRefRltshpTypeCode("SQLFIELD");

				// default value must be set
				reportFieldTemplate.setDisplayPermitted(Boolean.TRUE);
				reportFieldTemplate.setSortPermitted(Boolean.TRUE);
				reportFieldTemplate.setGroupingPermitted(Boolean.TRUE);
				reportFieldTemplate.setCalculationPermitted(Boolean.TRUE);
				reportFieldTemplate.setDrillAnywherePermitted(Boolean.TRUE);
				reportFieldTemplate.setRestrictBySourceFilter(Boolean.TRUE);

				// default access code is global
				reportFieldTemplate.setAccessCode("GLOBAL");

				//View Id
				reportFieldTemplate.setViewId(reportView.getViewId());

				// sort order
				reportFieldTemplate.setSortOrder((Integer) columnMeta.get("COLUMN_INDEX"));

				reportFieldTemplateMap.put(reportFieldTemplate.getFieldTemplateId(),
					reportFieldTemplate);
				// Names are keyed in upper case, so column names reserve filter names regardless
				// of case. For example, a column labelled "filter1" is stored as "FILTER1", and
				// the filter with INDEX 1 must then receive another name from makeUniqueKey.
				reportFieldTemplateNameMap.put(reportFieldTemplate.getColumnName().toUpperCase(),
					reportFieldTemplate);

				reportFieldTemplateManager.insertReportFieldTemplate(
					action,
					reportFieldTemplate);
				reportFieldTemplate.resetEBChangeStat();
			}

			// Are there filters to be added?
			ArrayList<Map<String, Object>> filters = (ArrayList<Map<String, Object>>) meta.get("FILTERS");

			if(filters != null) {
				// If so add them
				//
				for(int ctr = 0; ctr < filters.size(); ++ctr) {

					columnMeta = filters.get(ctr);

					reportFieldTemplate = new ReportFieldTemplateBean();

					reportFieldTemplate.setColumnName(
						makeUniqueKey(reportFieldTemplateNameMap,
							"FILTER" + columnMeta.get("INDEX")));

					// A null from makeUniqueKey means no free name was found. The whole
					// regeneration is aborted rather than inserting a nameless filter.
					if(reportFieldTemplate.getColumnName() == null) {
						// throw exception if the column name is still null
						throw new Exception("Couldn't get unique column name for filter " +
							columnMeta.get("INDEX"));
					}

					// field template base key
					reportFieldTemplate.setFieldTemplateId(getNextFieldTemplateId(action));

					// uuid
					reportFieldTemplate.setFieldUUID(UUID.randomUUID().toString());

					// short description
					reportFieldTemplate.setShortDescription(
					    UtilString.getResourceString("mi.text.filter") + " " + columnMeta.get("INDEX"));

					// long description
					reportFieldTemplate.setLongDescription(reportFieldTemplate.getShortDescription());

					// convert data type
					MIReportProcess.getColumnType(((Integer) columnMeta.get("COLUMN_TYPE")).intValue(),
						reportFieldTemplate,
						reportView.getSourceId(),
						null);

					// status
					reportFieldTemplate.setStatusCode(
					    "OPEN");

					// group code / column type
					reportFieldTemplate.setGroupCode("FILTER");

					// ref relationship type
					reportFieldTemplate.setRefRltshpTypeCode(
					    "SQLFILTER");

					// default value must be set
					reportFieldTemplate.setDisplayPermitted(Boolean.TRUE);
					reportFieldTemplate.setSortPermitted(Boolean.TRUE);
					reportFieldTemplate.setGroupingPermitted(Boolean.TRUE);
					reportFieldTemplate.setCalculationPermitted(Boolean.TRUE);

					// default access code is global
					reportFieldTemplate.setAccessCode("GLOBAL");

					//View Id
					reportFieldTemplate.setViewId(reportView.getViewId());

					// sort order
					reportFieldTemplate.setSortOrder((Integer) columnMeta.get("INDEX"));

					reportFieldTemplateMap.put(reportFieldTemplate.getFieldTemplateId(),
						reportFieldTemplate);
					reportFieldTemplateNameMap.put(reportFieldTemplate.getColumnName().toUpperCase(),
						reportFieldTemplate);

					reportFieldTemplateManager.insertReportFieldTemplate(
					    action,
					    reportFieldTemplate);
					reportFieldTemplate.resetEBChangeStat();
				}
			}

			// Add it to this reportWrapper
			reportWrapper.setReportFieldTemplates(reportFieldTemplateMap);

			reportFieldManager = new ReportFieldManager();
			ReportFormatManager reportFormatManager = new ReportFormatManager();

			reportFilterManager = new ReportFilterManager();

			// We need to remove any report fields which may have existed because those may be attached
			// to the left over fields from the previous query.
			Iterator<Integer> fieldIter = reportWrapper.getFields().keySet().iterator();

			ReportFieldBean reportField = null;

			// Removal goes through the iterator because removing from the fields map while walking
			// its key set would throw ConcurrentModificationException.
			while(fieldIter.hasNext()) {

				reportField = reportWrapper.getFields().get(fieldIter.next());

				if(!reportFieldTemplateMap.containsKey(reportField.getFieldTemplateId())) {
					//Field has become marked for deletion.

					//remove from DB.
					reportFieldManager.deleteReportField(action, reportField.getReportId(), reportField.getFieldId());

					//remove from DB.
					reportFormatManager.deleteReportFormats(action,
							reportField.getReportId(),
							"REPORTFIELD",
							reportField.getFieldId());

					//remove from reportWrapper.
					reportWrapper.removeAnalyticalFunction(reportField.getFieldId());

					//remove from reportWrapper.
					fieldIter.remove();

					/* The fields have changed */
					fieldsChanged = true;
				}
			}
			
			//determine if any sub query association can be broken from the fact that we deleted a field.
			List<ReportAssociateBean> removeSubQueryList = new ArrayList<ReportAssociateBean>();
			
			// Broken sub queries are only collected here and deleted in a second pass, so the sub
			// query list is not changed while it is being walked. A sub query is broken when any
			// of its parent field ids no longer exists.
			for(ReportAssociateBean ob : reportWrapper.getSubQueryList()) {
				
				//determine if this subQuery will be broken
				boolean subQueryBroken = false;
				
				for(ReportAssociateFieldBean subq : ob.getReportAssociateFields()) {
					
					if(!reportWrapper.getFields().containsKey(subq.getParentFieldId())) {
						subQueryBroken = true;
						break;
					}
				}
				
				if(subQueryBroken) {
					
					removeSubQueryList.add(ob);
				}
			}
			
			//remove these sub queries.
			for(ReportAssociateBean ob : removeSubQueryList) {
				
				ReportWrapperBean subQuery = reportWrapper.getRelatedReports().get(ob.getChildReportId());
				
				// The first failing deletion returns at once. The commit at the end is then
				// skipped, although the finally block still disconnects a private action.
				errors = ReportDataProcess.deleteSubQuery(action, reportWrapper, ob, subQuery, form.getIpPerson());
				if(errors != null) {
					return errors;
				}
			}

			//AutoPopulate
			if(reportWrapper.getFields().isEmpty()) {

				//if there are no columns then create default columns.
				logger.debug("AutoPopulating...");

				ReportFieldBean newReportField = null;

				// Field ids restart at 1 and follow HashMap key order, which is not column order.
				// Display order comes from the template sort order instead.
				int cntFieldId = 1;
				for(Iterator fnIter = reportFieldTemplateMap.keySet().iterator(); fnIter.hasNext();) {
					reportFieldTemplate = reportFieldTemplateMap.get(fnIter.next());

					if("SQLFILTER".equals(reportFieldTemplate.getRefRltshpTypeCode())) {
					    // skip filters
					    continue;
					}
					
					// create a new field.
					newReportField = new ReportFieldBean();
					newReportField.setReportId(reportWrapper.getReportId());

					// link this field to the ReportFieldTemplate id.
					newReportField.setFieldTemplateId(reportFieldTemplate.getFieldTemplateId());

					// use the template's short description as the heading.
					newReportField.setColumnHeading(reportFieldTemplate.getShortDescription());

					// create a logical field Id for us to reference later.
					newReportField.setFieldId(new Integer(cntFieldId++));
					newReportField.setSortOrder(reportFieldTemplate.getSortOrder());
					newReportField.setBreakOrder(Const.ZERO);
					newReportField.setOutputLocationCode("COLUMN");
					newReportField.setFieldTypeCode(reportFieldTemplate.getFieldTypeCode());
					newReportField.setClientViewFlag(Boolean.FALSE);
					newReportField.setHideFlag(Boolean.FALSE);
					newReportField.setMaxDrillLevel(Const.ZERO);
					newReportField.setCustomDataType(reportFieldTemplate.getCustomDataType());
					newReportField.setConvertedDataType(reportFieldTemplate.getConvertedDataType());

					// persist the field and reset its change state.
					reportFieldManager.insertReportField(action, newReportField);
					newReportField.resetEBChangeStat();

					// place our field into the collection.
					reportWrapper.getFields().put(newReportField.getFieldId(), newReportField);

					fieldsChanged = true;
				}
			}

			// We need to remove any report filters which may have existed because those may be attached
			// to the left over filters from the previous query, together with their formats.
			Iterator<Integer> filterIter = reportWrapper.getFilters().keySet().iterator();

			ReportFilterBean reportFilter = null;

			/* Map the prompt filters to the appropriate ReportFieldTemplateId */
			Map<Integer,ReportFilterBean> filtersByFieldTemplateId = new HashMap<Integer,ReportFilterBean>();

			// A surviving filter is indexed by template id so the next loop can tell whether a
			// SQLFILTER template already has a filter.
			while(filterIter.hasNext()) {

				reportFilter = (ReportFilterBean) reportWrapper.getFilters().get(filterIter.next());

				if(!reportFieldTemplateMap.containsKey(reportFilter.getFieldTemplateId())) {
					//Filter has become marked for deletion.

					reportFilterManager.deleteReportFilter(action, reportFilter);

					reportFormatManager.deleteReportFormats(action,
							reportFilter.getReportId(),
							"FILTER",
							reportFilter.getFilterId());

					//remove from reportWrapper.
					filterIter.remove();
					
					/* remove this PROMPT or CONSTRAINT */
					reportWrapper.removePromptFilter(reportFilter.getFilterId());
				}
				else {
					/* Add this ReportFilterBean by fieldTemplateId */
					filtersByFieldTemplateId.put(reportFilter.getFieldTemplateId(), reportFilter);
				}
			}
			
			// Loop through the ReportFieldTemplates and make sure there is a
			// corresponding ReportFilterBean for each SQLFILTER refRelationshipType
			for(ReportFieldTemplateBean t : reportWrapper.getReportFieldTemplates().values()) {
				// Only SQLFILTER templates need a filter. Column templates are skipped.
				if(!"SQLFILTER".equals(t.getRefRltshpTypeCode())) {
					continue;
				}
				
				ReportFilterBean filter = filtersByFieldTemplateId.get(t.getFieldTemplateId());
				if(filter != null) {
					
					// Make sure the sortOrder is correct
					filter.setSortOrder(t.getSortOrder());
					continue;
				}
				
				// A missing filter is created as an EQUAL / AND filter and given a new object id.
				filter = new ReportFilterBean();
				filter.setFilterId(SeqManager.getNextObjectiveId(action));
				filter.setFilterUUID(UUID.randomUUID().toString());
				filter.setReportId(reportWrapper.getReportHeader().getReportId());
				filter.setFieldTemplateId(t.getFieldTemplateId());
				filter.setColumnOperator("EQUAL");
				filter.setWhereClauseOperator("AND");
				filter.setFilterAlertCode("FILTER");
				filter.setSortOrder(t.getSortOrder());
				
				reportFilterManager.insertReportFilter(action, filter);
				filter.resetEBChangeStat();
				
				reportWrapper.getFilters().put(filter.getFilterId(), filter);
			}
			
			/*
			 * Clear any SQL text that was previously entered manually
			 */
			if((reportWrapper.getReportHeader().getSQLText() != null) 
					&& (reportWrapper.getReportHeader().getSQLText().trim().length() > 0)) {
				
				reportWrapper.getReportHeader().setSQLText(null);
			}

			// save the state of the ReportHeader
			switch(reportWrapper.getReportHeader().getEBChangeStat()) {

				// Only change state 1 saves the header. Other states are not persisted here.
				case 1: // header changed.
					ReportHeaderProcess.saveReportHeader(action,
							reportWrapper.getReportHeader(),
							sessionBean.getPrsnBean().getIpPerson(),
							true,
							false);
					break;
			}

			ChartManager chartManager = new ChartManager();
			ChartFieldManager chartFieldManager = new ChartFieldManager();

			/* the fields have changed, destroy any existing SQL charts */
			if(fieldsChanged) {
				
				chartManager.deleteAllChartsForReport(action, reportWrapper.getReportId());
				chartFieldManager.deleteAllChartFieldsForReport(action, reportWrapper.getReportId());
				reportWrapper.removeCharts();
			}			
			
			// The commit happens only after every step above has succeeded.
			if(privateAction) {

				action.commit();
			}

		}
		catch (Exception e) {

			// Any failure yields the single message "error.process.load". No rollback is issued
			// here.
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {

			try {

				// Only a connection opened by this method is closed. A failure while closing is
				// logged and not returned.
				if(privateAction && action != null) {
					action.disconnect();
				}
			}
			catch(Exception ignored) {

				logger.error(ignored);
			}
		}

		return errors;
    }
	
	
	/**
     * Method will reload the report view if it does not match the view of the report header,
     * then generate the view for the MDX report.
     * 
     * @param form          MIForm instance
     * @param action        DBAction instance.
     * @param sessionBean   SessionBean
     *
     * @return status message to display to user
     *
     */
    public static ActionErrors generateViewForMDXReport(MIForm form,
                                                        DBAction action,
                                                        ReportWrapperBean reportWrapper,
                                                        SessionBean sessionBean) {
        
        ReportViewBean reportView = reportWrapper.getReportView();
        // A null view is passed on unchanged. A view whose id differs from the header's view id is
        // replaced by the cached view for the header's view id.
        if(null != reportView && !(reportView.getViewId().equals(reportWrapper.getReportHeader().getViewId()))) {
           
            // The cache lookup uses the view id from the form's wrapper header, not from
            // reportWrapper's header.
            reportView = ViewCache.getInstance().getReportView(null, form.getRwb().getReportHeader().getViewId());            
            reportWrapper.setReportView(reportView);
        }
        
        return generateViewForMDXReport(action, sessionBean, reportWrapper);
    }

    /**
     * Rebuilds the view, field templates and fields of an MDX report from its MDX text. Returns
     * null on success, otherwise the errors to show. When actionExtern is null, this method opens,
     * commits and disconnects its own DBAction. Otherwise commit and disconnect are left to the
     * caller. An early error return never commits.
     */
    public static ActionErrors generateViewForMDXReport(DBAction actionExtern, SessionBean sBean, ReportWrapperBean reportWrapperBean) {
        boolean removedFields = false;

        DBAction action = null;

        try {
            if (actionExtern != null) {
                action = actionExtern;
            } else {
                action = new DBAction();
            }

            GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            ReportViewBean reportView = reportWrapperBean.getReportView();
            // With no view yet, a LOCKED MDXREPORT view is inserted and the report header is saved
            // pointing at it.
            if (reportView == null) {
                reportView = new ReportViewBean();

                reportView.setViewName(null);
                reportView.setViewDescription("MDX Report");
                reportView.setViewStatusCode("LOCKED");
                reportView.setSourceId(reportWrapperBean.getSource().getSourceId());

                reportView.setViewTypeCode("MDXREPORT");
                reportView.setEBChangeStat(EntityBean.EBC_INSERT);

                ReportViewManager vm = new ReportViewManager();

                reportView.setViewId(SeqManager.getNextObjectiveId(action));
                reportView.setCreationDate(i4DateTime.getAsSQLDate(gmtCal));
                reportView.setIpCreator(reportWrapperBean.getReportHeader().getIpLastModifier());
                reportView.setIpLastModifier(reportWrapperBean.getReportHeader().getIpLastModifier());
                reportView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gmtCal));
                reportView.setLastModifiedDate(i4DateTime.getAsSQLDate(gmtCal));
                reportView.setLastModifiedTime(i4DateTime.getTimeInSeconds(gmtCal));
                reportView.setPublishUUID(UUID.randomUUID().toString());

                vm.insertReportView(action, reportView);

                reportWrapperBean.getReportHeader().setViewId(reportView.getViewId());
                reportWrapperBean.setReportView(reportView);
                ActionErrors error = ReportHeaderProcess.saveReportHeader(action, reportWrapperBean.getReportHeader(), sBean.getPrsnBean().getIpPerson());
                if (error != null) {
                    return error;
                }
            } else if (!(reportView.getViewId().equals(reportWrapperBean.getReportHeader().getViewId()))) {
                reportView = ViewCache.getInstance().getReportView(null, reportWrapperBean.getReportHeader().getViewId());
                reportWrapperBean.getReportHeader().setViewId(reportView.getViewId());
                reportWrapperBean.setReportView(reportView);
                ActionErrors error = ReportHeaderProcess.saveReportHeader(action, reportWrapperBean.getReportHeader(), sBean.getPrsnBean().getIpPerson());
                if (error != null) {
                    return error;
                }
            }

            ActionErrors errors = saveViewMDX(action, reportView, sBean, reportWrapperBean.getReportHeader().getSQLText());
            if (errors != null) {
                return errors;
            }

            logger.debug("Retreiving MetaData from SQL Statement");
            String sql = reportWrapperBean.getReportHeader().getSQLText();
            boolean columnar = "PIVOT".equals(reportWrapperBean.getReportHeader().getDataOutputCode()) ? true : false;
            Map queryMetaData = null;
            try {
                queryMetaData = buildFieldsFromMdx(action, reportWrapperBean.getSource(), sql, reportView.getViewId(), reportWrapperBean.getReportHeader().getReportId(), columnar);
            } catch (OlapException oe) {
                logger.error(oe, oe);
                ActionErrors errReturn = new ActionErrors();
                errReturn.add("org.apache.struts.action.GLOBAL_MESSAGE",
                               new ActionError("error.internal"));
                return errReturn;
            } catch (ActionErrorsException ae) {
                return ae.getErrors();
            }

            ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
            Map rftMap = new HashMap();
            Map fields = new HashMap();

            Map oldReportFieldTemplates = reportWrapperBean.getReportFieldTemplates();

            logger.info("Deleting ReportFieldTemplates for MDX View " + reportView.getViewId() + " before regeneration.");
            // All templates of the view are dropped before the regenerated ones are inserted, so
            // template ids from an earlier run no longer exist after this point.
            rftm.deleteReportFieldTemplates(action, reportView.getViewId(), null);
            for (ReportFieldTemplateBean rft : (List<ReportFieldTemplateBean>) queryMetaData.get("REPORTFIELDTEMPLATES")) {
                rftMap.put(rft.getFieldTemplateId(), rft);
                rftm.insertReportFieldTemplate(action, rft);

                rft.resetEBChangeStat();
            }

            List<ReportFieldBean> metaFields = (List<ReportFieldBean>) queryMetaData.get("REPORTFIELDS");
            int j = 0;
            // New template ids never equal the old ones, so old fields are matched to the
            // regenerated templates by column name (the member or level unique name). A matching
            // old field is pointed at the new template id, and the new field is marked 1 so it is
            // updated rather than inserted.
            for (ReportFieldBean field : metaFields) {
                ReportFieldTemplateBean item = (ReportFieldTemplateBean) rftMap.get(field.getFieldTemplateId());
                boolean found = false;
                for (ReportFieldBean preRf : reportWrapperBean.getFields().values()) {
                    ReportFieldTemplateBean oldItem = (ReportFieldTemplateBean) oldReportFieldTemplates.get(preRf.getFieldTemplateId());
                    if (oldItem == null) {
                        continue;
                    }
                    if (oldItem.getColumnName().equals(item.getColumnName())) {
                        preRf.setFieldTemplateId(item.getFieldTemplateId());
                        fields.put(field.getFieldId(), field);
                        field.setEBChangeStat(EntityBean.EBC_UPDATE);
                        found = true;
                    }
                }
                // An unmatched new field keeps the change status it was built with.
                if (!found) {
                    fields.put(field.getFieldId(), field);
                }
            }

            // Fields that an appended child report depends on are kept even when no regenerated
            // template matches them.
            for (ReportFieldBean oldField : reportWrapperBean.getFields().values()) {
                if (reportWrapperBean.getAppendChildReportId(oldField.getFieldId()) != null) {
                    fields.put(oldField.getFieldId(), oldField);
                }
            }

            reportWrapperBean.setReportFieldTemplates(rftMap);

            ReportFieldManager rfm = new ReportFieldManager();
            ReportFormatManager rfm2 = new ReportFormatManager();
            ReportFilterManager rfm3 = new ReportFilterManager();

            ChartManager chartManager = new ChartManager();
            ChartFieldManager chartFieldManager = new ChartFieldManager();

            // Now go through the current fields and delete those that the template could not be cloned
            // to.
            for (Iterator it = reportWrapperBean.getFields().values().iterator(); it.hasNext(); ) {
                ReportFieldBean rf = (ReportFieldBean) it.next();

                // If we could not interpret the old field template from which it was created
                // delete this field
                if (!rftMap.containsKey(rf.getFieldTemplateId())) {
                    // Old fields that matched were already pointed at a new template id, so only
                    // unmatched fields reach this branch; they are deleted together with their
                    // formats.
                    rfm.deleteReportField(action, rf.getReportId(), rf.getFieldId());
                    rfm2.deleteReportFormats(action, rf.getReportId(), "REPORTFIELD", rf.getFieldId());

                    it.remove();
                    removedFields = true;
                }
            }
            // This must follow the deletion loop above, which walks the old field map.
            reportWrapperBean.setFields(fields);
            for (ReportFieldBean field : reportWrapperBean.getFields().values()) {
                // Status 2 inserts the field and 1 only updates its template id; any other status
                // writes nothing. Every status is reset afterwards.
                if (2 == field.getEBChangeStat()) {
                    rfm.insertReportField(action, field);
                } else if (1 == field.getEBChangeStat()) {
                    rfm.updateFieldTemplateId(action, field);
                }
                field.resetEBChangeStat();
            }

            // Removing any field drops every chart and chart field of the report, both stored and
            // in memory.
            if (removedFields) {
                chartManager.deleteAllChartsForReport(action, reportWrapperBean.getReportHeader().getReportId());
                chartFieldManager.deleteAllChartFieldsForReport(action, reportWrapperBean.getReportHeader().getReportId());
                reportWrapperBean.removeCharts();
            }

            // Fix any sub-queries that may have become invalid.
            List<ReportAssociateBean> rasRemove = new ArrayList<ReportAssociateBean>();
            for (ReportAssociateBean ra : reportWrapperBean.getSubQueryList()) {
                boolean remove = false;
                for (ReportAssociateFieldBean raf : ra.getReportAssociateFields()) {
                    if (!reportWrapperBean.getFields().containsKey(raf.getParentFieldId())) {
                        remove = true;
                        break;
                    }
                }
                if (remove) {
                    rasRemove.add(ra);
                }
            }

            for (ReportAssociateBean ra : rasRemove) {
                errors = ReportDataProcess.deleteSubQuery(action, reportWrapperBean, ra,
                                                          reportWrapperBean.getRelatedReports().get(ra.getChildReportId()), sBean.getPrsnBean().getIpPerson());
                if (errors != null) {
                    return errors;
                }
            }

            // Commit only when this method created the action; a caller-supplied action stays
            // uncommitted.
            if (actionExtern == null) {
                action.commit();
            }

            return null;
        } catch (Exception x) {
            logger.error("Error: " + x);
            x.printStackTrace();
            ActionErrors errReturn = new ActionErrors();
            errReturn.add("org.apache.struts.action.GLOBAL_MESSAGE",
                           new ActionError("error.process.load"));
            return errReturn;
        } finally {
            try {
                // Only an action created by this method is disconnected.
                if (actionExtern == null && action != null) {
                    action.disconnect();
                }
            } catch (Exception x) {
                logger.error(x);
            }
        }
    }

    /**
     * Runs the MDX and returns two lists under REPORTFIELDTEMPLATES and REPORTFIELDS. Entry k of
     * one list belongs to entry k of the other. Field ids and sort orders both count up from 1
     * across all axes, so they are equal. For example, 2 measures on the first axis and 1
     * dimension slot on the next give ids 1, 2 and 3.
     */
    private static Map<String, Object> buildFieldsFromMdx(DBAction action, ReportViewSourceBean viewSource, String mdx, Integer viewId, Integer reportId, boolean columnarReport) throws OlapException, ActionErrorsException {

        XMLAAction dla = null;
        CellSet cellSet = null;
        HashSet allFieldsSeen = null;
        logger.debug("Entering runMDX()");

        try {
            dla = new XMLAAction(action, viewSource.getSourceId(), "Source connection for getQueryMetaDataMDX");

            logger.debug("Running Report MDX: " + mdx);
            //Actually execute the query
            cellSet = dla.executeQuery(mdx);

            CellSetAxis axis;
            Position pos;

            List<ReportFieldTemplateBean> reportFieldTemplates = new ArrayList<ReportFieldTemplateBean>();
            List<ReportFieldBean> reportFields = new ArrayList<ReportFieldBean>();
            int counter = 1;
            int przRank = 1;
            Member member;
            allFieldsSeen = new HashSet();
            for (Iterator it = cellSet.getAxes().iterator(); it.hasNext(); ) {
                axis = (CellSetAxis) it.next();
                //For each row and column

                if (axis.getPositionCount() == 0) {
                    continue;
                }

                // The member layout of the first position decides what each slot is; later
                // positions are read with the same slot index i.
                pos = axis.getPositions().get(0);
                List<Member> mems = pos.getMembers();
                for (int i = 0; i < mems.size(); i++) {
                    member = mems.get(i);

                    // A failed lookup is swallowed and the member stays UNKNOWN, which then counts
                    // as a metric below.
                    if (member.getMemberType() == Member.Type.UNKNOWN) {
                        // An unknown member may resolve to a member of the cube;
                        // if so, use that member instead.
                        try {
                            Member m = cellSet.getMetaData().getCube().lookupMember(
                                              IdentifierNode.parseIdentifier(member.getUniqueName()).getSegmentList());
                            if (m != null) {
                                member = m;
                            }
                        } catch (Exception x) {
                            // If we can't lookup the member, leave as is.
                        }
                    }

                    boolean isMetric = false;
                    // MEASURE, FORMULA and any member still UNKNOWN after the lookup count as
                    // metrics; every other type is a dimension.
                    switch (member.getMemberType()) {
                    case MEASURE:
                        isMetric = true;
                        break;
                    case FORMULA:
                        isMetric = true;
                        break;
                    case UNKNOWN:
                        isMetric = true;
                        break;
                    }

                    Member posMember;
                    String memberName;
                    if (isMetric) {

                        // Duplicates on a metric slot are found by unique name, per axis and per
                        // member slot. For example, 2 measures crossed with 3 row members give 6
                        // positions on the axis but only 2 fields.
                        HashSet seenMembers = new HashSet();
                        for (int j = 0; j < axis.getPositionCount(); j++) {
                            posMember = axis.getPositions().get(j).getMembers().get(i);

                            memberName = posMember.getUniqueName();
                            if (seenMembers.contains(memberName)) {
                                continue;
                            }

                            seenMembers.add(memberName);
                            logger.debug("Found metric field " + posMember.getUniqueName() + " on axis " +
                                          axis.getAxisOrdinal().axisOrdinal() + ", position " + j +
                                          ", member " + i);

                            // We don't have a field template - auto-generate it
                            ReportFieldTemplateBean rft2 = new ReportFieldTemplateBean();
                            rft2.setColumnName(posMember.getUniqueName());
                            rft2.setGroupCode("FILTER");
                            rft2.setRefRltshpTypeCode("MDXFIELD");

                            rft2.setShortDescription(posMember.getCaption());
                            rft2.setLongDescription(rft2.getShortDescription());
                            rft2.setFieldTypeCode("MEASURE");
                            rft2.setStatusCode("OPEN");

                            rft2.setDisplayPermitted(Boolean.TRUE);
                            rft2.setCalculationPermitted(Boolean.TRUE);
                            rft2.setGroupingPermitted(Boolean.FALSE);
                            rft2.setSortPermitted(Boolean.TRUE);
                            rft2.setDrillAnywherePermitted(Boolean.FALSE);
                            rft2.setRestrictBySourceFilter(Boolean.FALSE);

                            rft2.setAccessCode("GLOBAL");
                            rft2.setCustomDataType("com.brinorix.mi.custom.format.NumericFormatter");
                            rft2.setViewId(viewId);
                            rft2.setConvertedDataType("NUMERIC");
                            rft2.setDataTypeCode("DECIMAL");

                            try {
                                // A failure here becomes an OlapException, which the caller
                                // reports as error.internal.
                                rft2.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
                                rft2.setFieldUUID(UUID.randomUUID().toString());
                            } catch (Exception x) {
                                throw new OlapException("Failed assigning field template id", x);
                            }

                            // Create an initial field for placing on the report.
                            ReportFieldBean rf = new ReportFieldBean();
                            rf.setReportId(reportId);
                            rf.setSortOrder(reportFields.size() + 1);

                            rf.setOutputLocationCode("COLUMN");

                            rf.setFieldTypeCode("MEASURE");
                            rf.setFieldId(counter++);
                            rf.setFieldTemplateId(rft2.getFieldTemplateId());
                            rf.setCustomDataType("com.brinorix.mi.custom.format.NumericFormatter");
                            rf.setConvertedDataType("NUMERIC");
                            reportFieldTemplates.add(rft2);
                            reportFields.add(rf);
                        }
                    } else {

                        // A dimension slot yields one field per level, not per member, so only the
                        // first position's member is used.
                        memberName = member.getLevel().getUniqueName();
                        logger.debug("Found dimension field " + member.getLevel().getUniqueName() + " on axis " +
                                      axis.getAxisOrdinal().axisOrdinal() + ", member " + i);

                        // We don't have a field template - auto-generate it
                        ReportFieldTemplateBean rft2 = new ReportFieldTemplateBean();
                        rft2.setColumnName(member.getLevel().getUniqueName());
                        rft2.setGroupCode("FILTER");
                        rft2.setRefRltshpTypeCode("MDXFIELD");

                        rft2.setShortDescription(member.getLevel().getCaption());
                        rft2.setLongDescription(rft2.getShortDescription());
                        rft2.setFieldTypeCode("DIMENSION");
                        rft2.setStatusCode("OPEN");

                        rft2.setDisplayPermitted(Boolean.TRUE);
                        rft2.setCalculationPermitted(Boolean.FALSE);
                        rft2.setGroupingPermitted(Boolean.FALSE);
                        rft2.setSortPermitted(Boolean.TRUE);

                        rft2.setAccessCode("GLOBAL");
                        rft2.setCustomDataType("com.brinorix.mi.custom.format.TextFormatter");
                        rft2.setViewId(viewId);
                        rft2.setConvertedDataType("TEXT");
                        rft2.setDataTypeCode("VARCHAR");

                        try {
                            rft2.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
                            rft2.setFieldUUID(UUID.randomUUID().toString());
                        } catch (Exception x) {
                            throw new OlapException("Failed assigning field template id", x);
                        }

                        // Create an initial field for placing on the report.
                        ReportFieldBean rf = new ReportFieldBean();
                        rf.setReportId(reportId);
                        rf.setSortOrder(reportFields.size() + 1);
                        rf.setOutputLocationCode("COLUMN");
                        rf.setFieldTypeCode("DIMENSION");
                        rf.setFieldId(counter++);
                        rf.setFieldTemplateId(rft2.getFieldTemplateId());
                        rf.setCustomDataType("com.brinorix.mi.custom.format.TextFormatter");
                        rf.setConvertedDataType("TEXT");

                        reportFieldTemplates.add(rft2);
                        reportFields.add(rf);

                    }

                }
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("REPORTFIELDTEMPLATES", reportFieldTemplates);
            data.put("REPORTFIELDS", reportFields);
            return data;
        } finally {
            try {
                if (dla != null) {
                    dla.disconnect();
                }
            } catch (Exception x) {
                logger.error(x);
            }

        }
    }


    /**
     * Keys in existing are assumed to be upper case. The candidate is returned unchanged if free;
     * otherwise digits 1 to 99 are appended. For example, "Sales" with SALES and SALES1 taken
     * gives "Sales2". Returns null when all 99 are taken.
     */
    private static String makeUniqueKey(Map existing, String candidate) {
        if (!existing.containsKey(candidate.toUpperCase())) {
            return candidate;
        }

        for (int i = 1; i < 100; i++) {
            String key = candidate + i;
            if (!existing.containsKey(key.toUpperCase())) {
                return key;
            }
        }

        return null; // if unable to generate, punt.
    }

    /**
     * Describes the result columns of sql. RESULT is OK with a 1-based COLUMNS list, or ERROR with
     * ERROR and EXCEPTION set. NUMFILTERS is always present.
     */
    static Map getQueryColumnMetadata(DBAction action, String sql, boolean warnNoParam) {

        ResultSet rs = null;
        Map returnMap = new HashMap();
        // Let's set a default of zero no matter what happens.  This will be overridden
        // if the query successfully parses.
        returnMap.put("NUMFILTERS", Const.ZERO);
        try {

            // The connection is switched to read-only before the query runs and is not switched
            // back here.
            if (!action.getJdbcConnection().isReadOnly()) {
                action.getJdbcConnection().setReadOnly(true);
            }

            rs = selectForMetaData(action, sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            ArrayList columns = new ArrayList();
            HashMap column = null;
            String ct = null;
            int i = 0;
            DBType dbType = action.getDbType();

            for (i = 1; i <= rsmd.getColumnCount(); i++) {
                column = new HashMap();
                column.put("COLUMN_NAME", rsmd.getColumnName(i));
                column.put("COLUMN_LABEL", rsmd.getColumnLabel(i));

                ct = rsmd.getColumnTypeName(i);
                int type = rsmd.getColumnType(i);

                if (dbType == DBType.ORACLE) {

                    // On Oracle, report DATE columns as TIMESTAMP and
                    // nvarchar/nvarchar2 columns as VARCHAR.
                    switch (type) {
                    case java.sql.Types.DATE: {
                            type = java.sql.Types.TIMESTAMP;
                            break;
                        }
                    case java.sql.Types.OTHER: {
                            if ("nvarchar".equalsIgnoreCase(ct) ||
                                "nvarchar2".equalsIgnoreCase(ct)) {
                                type = java.sql.Types.VARCHAR;
                            }
                            break;
                        }
                    }

                }

                // The stored type is the value after the Oracle mapping, not the raw driver type.
                column.put("COLUMN_TYPE", new Integer(type));
                column.put("COLUMN_PRECISION", new Integer(rsmd.getPrecision(i)));
                column.put("COLUMN_SCALE", new Integer(rsmd.getScale(i)));
                column.put("COLUMN_INDEX", new Integer(i));
                columns.add(column);

            }

            returnMap.put("COLUMNS", columns);
            returnMap.put("RESULT", "OK");


        } catch (Exception x) {
            returnMap.put("RESULT", "ERROR");
            // The cause's message is preferred because it is usually the driver's own text.
            if (x.getCause() == null) {
                returnMap.put("ERROR", x.getMessage());
            } else {
                returnMap.put("ERROR", x.getCause().getMessage());
            }
            returnMap.put("EXCEPTION", x);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception x) {
                logger.error(x);
            }
        }
        return returnMap;
    }

    /**
     * Builds a FILTERS list with one entry per parameter, numbered from 1 to paramCount. Returns
     * false if any parameter's type cannot be resolved or anything throws. In that case FILTERS is
     * not stored, though FILTERINFOUSED may already be.
     */
    private static boolean fillParameterMetadata(PreparedStatement stmt, Map returnMap, Map parameterMap, int paramCount, DBType dbtype) {
        try {
            ParameterMetaData pmd = null;
            try {
                pmd = stmt.getParameterMetaData();
                // METADATAPARAMETERCOUNT is only recorded; the loop always runs to paramCount.
                returnMap.put("METADATAPARAMETERCOUNT", new Integer(pmd.getParameterCount()));
            } catch (Exception x) {
                // Parameter metadata is optional; the filter types below are used instead.
            }

            HashMap filter = null;
            String ct = null;
            int type = 0;
            int i = 0, j = 0;
            ArrayList filters = new ArrayList();
            for (i = 1; i <= paramCount; i++) {
                filter = new HashMap();
                filter.put("INDEX", new Integer(i));

                type = 0;
                try {
                    if (pmd != null) {
                        type = pmd.getParameterType(i);
                    }
                } catch (Exception x) {
                    // Fall back to the filter type information below.
                }

                // On Sybase IQ the driver's parameter type is discarded, so the filter types are
                // always used.
                if (dbtype == DBType.SYBASE_IQ) {
                    type = 0;
                }
                
                // A type of 0 means no driver type is available. The type then comes from the
                // FILTER|i|TYPE entry of parameterMap, and FILTERINFOUSED is set.
                if (type == 0) {
                    returnMap.put("FILTERINFOUSED", "TRUE");
                    ct = (String) parameterMap.get("FILTER|" + i + "|TYPE");
                    if ("TEXT".equals(ct)) {
                        type = java.sql.Types.VARCHAR;
                    } else if ("NUMERIC".equals(ct)) {
                        type = java.sql.Types.DECIMAL;
                    } else if ("BOOLEAN".equals(ct)) {
                        type = java.sql.Types.BOOLEAN;
                    } else if ("DATE".equals(ct)) {
                        type = java.sql.Types.DATE;
                    } else if ("TIME".equals(ct)) {
                        type = java.sql.Types.TIME;
                    } else if ("TIMESTAMP".equals(ct)) {
                        type = java.sql.Types.TIMESTAMP;
                    } else {
                        // Unknown parameter type.
                        return false;
                    }
                }

                filter.put("COLUMN_TYPE", new Integer(type));
                filters.add(filter);
            }
            returnMap.put("FILTERS", filters);
        } catch (Exception x) {
            return false;
        }
        return true;
    }
	
	
	/**
	 * Loads column metadata of a java.sql.PreparedStatement into the given
	 * Map. If the statement's metadata is unavailable, placeholder values are
	 * bound to its parameters and it is executed to read the metadata of the
	 * result set.
	 * 
	 * @param ps
	 *            java.sql PreparedStatement object
	 * @param map
	 *            Map object that receives the COLUMNS list; its FILTERS entry
	 *            gives the parameter types when the statement is executed
	 * @throws Exception
	 */
	private static void loadColumnMetaData(PreparedStatement ps, Map map)
			throws Exception {

		try {

			// Some drivers cannot describe a statement before it runs. If getMetaData fails, or
			// returns null so that getColumnCount throws, the catch block binds dummy parameters
			// and runs the query instead.
			java.sql.ResultSetMetaData val_rstMetaData = ps.getMetaData();
			java.util.ArrayList columnList = new java.util.ArrayList();
			java.util.Map columnMap = null;
			for (int i = 1; i <= val_rstMetaData.getColumnCount(); i++) {
				columnMap = new java.util.HashMap();
				columnMap.put("COLUMN_NAME", val_rstMetaData.getColumnName(i));
				columnMap.put("COLUMN_LABEL",
						val_rstMetaData.getColumnLabel(i));
				columnMap.put("COLUMN_TYPE", new Integer(val_rstMetaData
						.getColumnType(i)));
				columnMap.put("COLUMN_INDEX", new Integer(i));
				columnList.add(columnMap);
			}
			map.put("COLUMNS", columnList);
		} catch (Exception e) {

			// FILTERS must hold one map per parameter, in placeholder order, each with an Integer
			// COLUMN_TYPE. JDBC parameters are 1-based, so filter i binds to parameter i + 1.
			java.util.ArrayList filters = (java.util.ArrayList) map
					.get("FILTERS");
			for (int i = 0; i < filters.size(); i++) {

				java.util.Map aFilterMap = (java.util.Map) filters.get(i);
				int v_type = ((Integer) aFilterMap.get("COLUMN_TYPE"))
						.intValue();

				try {
					// The dummy values only need to match the parameter type so that the statement
					// executes. For example, numeric types get zero, text types get an empty
					// string and date/time types get the current time. Each continue moves on to
					// the next filter.
					switch (v_type) {

					case java.sql.Types.BOOLEAN:
					case java.sql.Types.BIT:
						ps.setBoolean(i + 1, false);
						continue;

					case java.sql.Types.TINYINT:
					case java.sql.Types.SMALLINT:
					case java.sql.Types.INTEGER:
					case java.sql.Types.BIGINT:
					case java.sql.Types.FLOAT:
					case java.sql.Types.REAL:
					case java.sql.Types.DOUBLE:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
						ps.setBigDecimal(i + 1, Const.BDZERO);
						continue;

					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					case java.sql.Types.CLOB:
					case java.sql.Types.LONGVARCHAR:
						ps.setString(i + 1, "");
						continue;

					case java.sql.Types.DATE:
						ps.setDate(i + 1, new Date(System.currentTimeMillis()));
						continue;

					case java.sql.Types.TIME:
						ps.setTime(i + 1, new Time(System.currentTimeMillis()));
						continue;

					case java.sql.Types.TIMESTAMP:
						ps.setTimestamp(i + 1, new Timestamp(System
								.currentTimeMillis()));
						continue;

					default:
						ps.setNull(i + 1, v_type);
						continue;

					}
				} catch (Exception filterException) {

					// When filter info was used, FILTERINFOREQUIRED is set before rethrowing, so
					// the caller can tell that the failure may come from the filter values and not
					// from the query text.
					if ("TRUE".equals(map.get("FILTERINFOUSED"))) {
						map.put("FILTERINFOREQUIRED", "TRUE");
					}
					throw filterException;

				}
			}

			// Only the result set metadata is read, so one row per fetch is enough.
			ps.setFetchSize(1);

			java.sql.ResultSet val_rstMetaData = null;
			try {
				val_rstMetaData = ps.executeQuery();
			} catch (Exception someQueryException) {
				if ("TRUE".equals(map.get("FILTERINFOUSED"))) {
					map.put("FILTERINFOREQUIRED", "TRUE");
				}
				throw someQueryException;
			}

			ResultSetMetaData _rsmd = null;

			try {
				_rsmd = val_rstMetaData.getMetaData();
				java.util.ArrayList columns = new java.util.ArrayList();
				java.util.Map rs_columnMap = null;
				// Unlike the first path, these column maps carry no COLUMN_INDEX.
				for (int i = 1; i <= _rsmd.getColumnCount(); i++) {
					rs_columnMap = new java.util.HashMap();
					rs_columnMap.put("COLUMN_NAME", _rsmd.getColumnName(i));
					rs_columnMap.put("COLUMN_LABEL", _rsmd.getColumnLabel(i));
					rs_columnMap.put("COLUMN_TYPE", new Integer(_rsmd
							.getColumnType(i)));

					columns.add(rs_columnMap);
				}
				map.put("COLUMNS", columns);

			} finally {

				// A failure on close is only logged, so it never replaces the metadata already put
				// in the map.
				try {
					if (val_rstMetaData != null) {
						val_rstMetaData.close();
					}
				} catch (Exception caughtException) {
					logger.error(caughtException);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Method obtains a Map object containing column metaData of a supplied
	 * query that may contain {?} placeholders and have a set of filter
	 * values
	 * 
	 * @param dba
	 *            database connection used to prepare the query
	 * @param v_query
	 *            the query to be examined
	 * @param aFilters
	 *            filter values for the {?} placeholders
	 * @param fillTypeInfo
	 *            passed on when the query has no placeholders
	 * @return a Map containing metadata info
	 */
	static java.util.Map runFilteredQuery(DBAction dba, String v_query,
			java.util.Map aFilters, boolean fillTypeInfo) {

		// Break out the query first
		String query = v_query;
		// Rewrites each three-character {?} token as a JDBC ? and counts them. For example, "a =
		// {?} and b = {?}" becomes "a = ? and b = ?" with inNumber 2.
		int v_searchFrom = 0;
		int inNumber = 0;

		StringBuffer sb = new StringBuffer();
		while (true) {

			int v_found = query.indexOf("{?}", v_searchFrom);
			if (v_found >= 0) {
				sb.append(query.substring(v_searchFrom, v_found));
				sb.append("?");
				v_searchFrom = v_found + 3;
				inNumber++;
			} else {
				sb.append(query.substring(v_searchFrom));
				break;
			}
		}
		query = sb.toString();

		// With no placeholders the text is unchanged, so the original query goes to the simple
		// metadata path.
		if (inNumber == 0) {
			// Call a simple query
			return getQueryColumnMetadata(dba, v_query, fillTypeInfo);
		}

		Map metaDataMap = new HashMap();
		metaDataMap.put("NUMFILTERS", new Integer(inNumber)); // Expected
																// instances of
																// ?

		ResultSet rst = null;
		PreparedStatement ps = null;

		try {

			ps = dba.prepareStatement(query);
			synchronized (ps) {

				// A false result means the parameters could not be described from the filters. The
				// map is then returned with FILTERINFOREQUIRED and without a RESULT entry.
				if (!fillParameterMetadata(ps, metaDataMap, aFilters, inNumber,
						dba.getDbType())) {

					metaDataMap.put("FILTERINFOREQUIRED", "TRUE");
					return metaDataMap;

				}

				Integer metaParCnt = (Integer) metaDataMap
						.get("METADATAPARAMETERCOUNT");
				// The count check only runs when the driver reported a parameter count.
				if (metaParCnt != null) {
					if (metaParCnt.intValue() != inNumber) {
						throw new Exception("Parameter count mismatch. Found "
								+ metaParCnt + ", expecting " + inNumber);
					}
				}
				loadColumnMetaData(ps, metaDataMap);

			} // end Synchronized block

			metaDataMap.put("RESULT", "OK");
			return metaDataMap;

		} catch (Exception exPrepare) {
			metaDataMap.put("RESULT", "ERROR");
			if (exPrepare.getCause() == null) {
				metaDataMap.put("ERROR", exPrepare.getMessage());
			} else {
				metaDataMap.put("ERROR", exPrepare.getCause().getMessage());
			}
			metaDataMap.put("EXCEPTION", exPrepare);
			return metaDataMap;
		} finally {
			try {
				if (rst != null) {
					rst.close();
				}
			} catch (Exception eClose) {
				logger.error(eClose);
			}

			rst = null;

		}
	}
	
	
	/**
	 * This method is for loading security access groups/members of an
	 * existing ReportView
	 * 
	 * @param aForm
	 *            MIForm that receives the loaded access lists
	 * @param v_viewId
	 *            ViewId (Integer) of the ReportView to load
	 * @return errors, or null on success
	 */
	public static ActionErrors loadViewSecurityList(MIForm aForm,
			Integer v_viewId) {

		// Get a 'security' ReportViewBean & swap with
		// permanent one while we're loading it
		ReportViewBean loadReportViewBean = new ReportViewBean();
		// loadViewSecurity reads the view id from the form's ReportViewBean, so a temporary bean
		// carrying v_viewId is swapped in. The original bean is put back afterwards, whatever the
		// result.
		ReportViewBean oldRvb = aForm.getRvb();
		loadReportViewBean.setViewId(v_viewId);
		aForm.setRvb(loadReportViewBean);
		ActionErrors err = loadViewSecurity(aForm);
		aForm.setRvb(oldRvb);

		return err;

	}
	
	
	
	/**
	 * Loads the access levels of the form's ReportView and of its columns,
	 * and works out the access level of the current user.
	 * 
	 * @param aForm
	 *            MIForm holding the ReportViewBean
	 * @return errors, or null on success
	 */
	public static ActionErrors loadViewSecurity(MIForm aForm) {
		DBAction dba = null;
		logger.debug("Entering loadViewSecurity()");

		try {

			dba = new DBAction();

			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();
			com.brinorix.manager.PersonManager psnMgr = new com.brinorix.manager.PersonManager();

			ActionErrors errs = MIReportProcess.loadGroups(dba, aForm, true);
			if (errs != null) {
				return errs;
			}

			// Groups are keyed by id so that group entries can be given their names further down.
			HashMap groupMap = new HashMap();
			Iterator iter = aForm.getGroupList().iterator();
			while (iter.hasNext()) {
				com.brinorix.ip.data.AccessGroupBean grp = (com.brinorix.ip.data.AccessGroupBean) iter
						.next();
				groupMap.put(grp.getAccessGroupId(), grp);
			}

			// Get RV accessLevelCode list
			java.util.List alBeanList = alMgr.selectAccessLevels(dba, aForm
					.getRvb().getViewId(), "REPORTVIEW");

			// If the RV is new, set the initial record access to the
			// logged on user
			if (alBeanList == null || alBeanList.size() == 0) {
				// An empty list means the view has no stored access yet. The current person gets a
				// DELETE entry that is not yet saved.
				com.brinorix.data.AccessLevelBean alBean = new com.brinorix.data.AccessLevelBean();
				alBean.setAccessGroupId(aForm.getIpPerson());
				alBean.setAccessLevelCode("DELETE");
				alBean.setAccessSubjectCode("PERSON");
				alBeanList.add(alBean);
			}

			aForm.setAccessLevelList(alBeanList);

			/* Get the highest access level for the user! */
			com.brinorix.data.AccessLevelBean highestAL = null;
			com.brinorix.data.AccessLevelBean personAL = null;
			java.util.Map accessCodeMap = new java.util.HashMap();
			// Ranks used to find the highest level: READ < UPDATE < DELETE. Every code compared
			// must be one of these three keys.
			accessCodeMap.put("READ", new Integer(0));
			accessCodeMap.put("UPDATE", new Integer(1));
			accessCodeMap.put("DELETE", new Integer(2));

			int p = 0;
			// Initialise the security access list...
			for (p = 0; p < alBeanList.size(); p++) {

				com.brinorix.data.AccessLevelBean alBean = aForm
						.getAccessLevelList().get(p);
				if ("GROUP".equals(alBean
						.getAccessSubjectCode())) {
					java.util.ArrayList members = new java.util.ArrayList();
					// Expands each GROUP entry into its members. When the current person is a
					// member, a PERSON copy of the entry is made for them.
					errs = com.brinorix.mi.process.MIAdminProcess.loadAdminGroup(
							null, alBean.getAccessGroupId(), aForm
									.getIpPrimaryOrg(), members, 1);
					if (errs != null) {
						return errs;
					}
					java.util.Iterator membersIter = members.iterator();
					while (membersIter.hasNext()) {
						com.brinorix.ip.data.AccessGroupMembersBean member = (com.brinorix.ip.data.AccessGroupMembersBean) membersIter
								.next();
						if (member.getSubjectId().equals(aForm.getIpPerson())) {
							// The entry is duplicated so that the list entry stays a GROUP entry.
							com.brinorix.data.AccessLevelBean tmpBean = alBean
									.duplicate();
							tmpBean.setAccessGroupId(aForm.getIpPerson());
							tmpBean.setAccessSubjectCode("PERSON");
							// Only a strictly higher level replaces the current one, so among
							// equal levels the first group found is kept.
							if (highestAL != null) {
								if (((Integer) accessCodeMap.get(tmpBean
										.getAccessLevelCode())).intValue() > ((Integer) accessCodeMap
										.get(highestAL.getAccessLevelCode()))
										.intValue()) {
									highestAL = tmpBean;
								}
							} else {
								highestAL = tmpBean; // Found User's first
														// group entry
							}
						}
					}
				} else if ("PERSON".equals(alBean.getAccessSubjectCode()) && alBean.getAccessGroupId().equals(aForm.getIpPerson())) {
					personAL = alBean;

				}

			}

			if (highestAL != null && personAL != null) {

				if (((Integer) accessCodeMap.get(highestAL.getAccessLevelCode())).intValue() > ((Integer) accessCodeMap.get(personAL.getAccessLevelCode())).intValue()) {
					aForm.setUserCSVAccessLevelBean(highestAL);
				}
			}

			// Prefer the GROUP access when there is one
			if (highestAL != null) {
				aForm.setUserCSVAccessLevelBean(highestAL);
			} else {
				// Otherwise return the PERSON access
				aForm.setUserCSVAccessLevelBean(personAL);
			}


			java.util.ListIterator iter2;
			com.brinorix.data.AccessLevelBean alBean = null;

			// Fill in the entity names and remove the 'zombie' people from the list
			iter2 = alBeanList.listIterator();
			while (iter2.hasNext()) {
				alBean = (com.brinorix.data.AccessLevelBean) iter2.next();
				if ("PERSON".equals(alBean.getAccessSubjectCode())) {
					if (aForm.getNameMap().containsKey(alBean.getAccessGroupId())) {
						alBean.setEntityDescription(aForm.getName(alBean.getAccessGroupId()));
					}
					else {
						com.brinorix.data.PersonBean psnBean = psnMgr.selectPerson(dba, alBean.getAccessGroupId());

						if (psnBean == null) {
							logger.warn("No matching PersonBean (IpPerson=" + alBean.getAccessGroupId() + "). " + "Skipping this AccessLevelBean...");
							// A PERSON entry whose person no longer exists is dropped from the
							// list held by the form. It is removed through the iterator, so the
							// loop can go on.
							iter2.remove();
							continue;
						}
						alBean.setEntityDescription(psnBean.getFormattedFullName());
						aForm.setName(psnBean.getIpPerson(),psnBean.getFormattedFullName());
					}
				} else if ("GROUP".equals(alBean.getAccessSubjectCode())) {
					com.brinorix.ip.data.AccessGroupBean tmpGroup = (com.brinorix.ip.data.AccessGroupBean) groupMap.get(alBean.getAccessGroupId());
					if (tmpGroup != null) {
						alBean.setEntityDescription(tmpGroup.getShortDescription());
					}
				}

			}
			
			// Sorted by display name, ignoring case. Entries with no name found keep whatever
			// description they already had.
			UtilComparator comparator = new UtilComparator("EntityDescription");
			comparator.setCaseSensitive(false);
			
			UtilArray.sortList(alBeanList,comparator);

			// Now load the column security list!
			java.util.List colBeanList = alMgr.selectAccessLevels(dba, aForm
					.getRvb().getViewId(), "REPORTVIEWCOL");

			// If the RVCol list is new, set the initial record access to the
			// logged on user
			if (colBeanList == null || colBeanList.size() == 0) {
				// As with the view list, an empty column list gets an unsaved DELETE entry for the
				// current person.
				com.brinorix.data.AccessLevelBean alBean2 = new com.brinorix.data.AccessLevelBean();
				alBean2.setAccessGroupId(aForm.getIpPerson());
				alBean2.setAccessLevelCode("DELETE");
				alBean2.setAccessSubjectCode("PERSON");
				colBeanList.add(alBean2);
			}

			aForm.setColAccessList(colBeanList);

			// Fill in the entity names of the column access list
			for (iter2 = colBeanList.listIterator(); iter2.hasNext();) {
				alBean = (com.brinorix.data.AccessLevelBean) iter2.next();
				if ("PERSON".equals(alBean.getAccessSubjectCode())) {
					if (aForm.getNameMap().containsKey(alBean.getAccessGroupId())) {
						alBean.setEntityDescription(aForm.getName(alBean.getAccessGroupId()));
					}
					else {
						com.brinorix.data.PersonBean psnBean = psnMgr.selectPerson(dba, alBean.getAccessGroupId());
						if (psnBean == null) {
							logger.warn("No matching PersonBean (IpPerson=" + alBean.getAccessGroupId() + "). " + "Skipping this AccessLevelBean...");
							iter2.remove();
							continue;
						}
						alBean.setEntityDescription(psnBean.getFormattedFullName());
						aForm.setName(psnBean.getIpPerson(),psnBean.getFormattedFullName());
					}
				} else if ("GROUP".equals(alBean.getAccessSubjectCode())) {
					com.brinorix.ip.data.AccessGroupBean tmpGroup = (com.brinorix.ip.data.AccessGroupBean) groupMap.get(alBean.getAccessGroupId());
					if (tmpGroup != null) {
						alBean.setEntityDescription(tmpGroup.getShortDescription());
					}
				}
			}
			UtilArray.sortList(colBeanList,comparator);
			

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					// The connection is always opened here, so it is always closed here, on both
					// success and error.
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("loadViewSecurity() completed successfully");
		return null;

	}
	

	

	public static ActionErrors saveViewSecurity(ReportViewBean viewBean,
			List<AccessLevelBean> accessList, List<AccessLevelBean> colAccessList, SessionBean psnBean) {

		DBAction dba = null;
		logger.debug("Entering saveViewSecurity()");
			
		try {

			dba = new DBAction();
			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();
			com.brinorix.data.AccessLevelBean alBean;

			for (int p = 0; p < accessList.size(); p++) {
				alBean = accessList.get(p);

				// ACCESSLEVELEDIT views drop their READ entries; views that
				// are not secured by access level drop all entries
				if ("ACCESSLEVELEDIT".equals(viewBean.getAccessCode())) {
					if ("READ".equals(alBean.getAccessLevelCode())) {
						alBean.setEBChangeStat(EntityBean.EBC_DELETE);
					}
				} else {
					if (!"ACCESSLEVEL".equals(viewBean.getAccessCode())) {
						alBean.setEBChangeStat(EntityBean.EBC_DELETE);
					}
				}

				// Change status as handled here: 1 updates, 2 inserts under this view and 3
				// deletes.
				switch (alBean.getEBChangeStat()) {
				case EntityBean.EBC_UPDATE:
					alMgr.updateAccessLevel(dba, alBean);
					break;
				case EntityBean.EBC_INSERT:
					alBean.setEntityTypeCode("REPORTVIEW");
					alBean.setEntityId(viewBean.getViewId());
					alMgr.insertAccessLevel(dba, alBean);
					break;
				case EntityBean.EBC_DELETE:
					// An entry with no entity id, or a zero id, was never stored, so there is
					// nothing to delete.
					if (alBean.getEntityId() == null
							|| com.brinorix.util.Const.ZERO.equals(alBean
									.getEntityId())) {
						continue;
					}
					alMgr.deleteAccessLevel(dba, alBean);
					break;
				}

			}

			// Update the Row column access list
			if (colAccessList != null) {
				// The loop runs backwards so that remove(p) does not shift entries that are still
				// to be visited. Column entries have no update case.
				for (int p = colAccessList.size() - 1; p >= 0; p = p - 1) {
					alBean = colAccessList
							.get(p);
					switch (alBean.getEBChangeStat()) {
					case EntityBean.EBC_INSERT:
						alBean.setEntityTypeCode("REPORTVIEWCOL");
						alBean.setEntityId(viewBean.getViewId());
						alMgr.insertAccessLevel(dba, alBean);
						break;
					case EntityBean.EBC_DELETE:
						if (alBean.getEntityId() != null
								&& !com.brinorix.util.Const.ZERO.equals(alBean
										.getEntityId())) {
							alMgr.deleteAccessLevel(dba, alBean);
						}
						colAccessList.remove(p);
						break;
					}
					alBean.resetEBChangeStat();
				}
			}

			// Changes are committed before the access map is refreshed, so a failed refresh still
			// leaves them saved.
			dba.commit();

			// Reload the access list in the manager!
			ActionErrors errs = MIReportProcess.refreshReportAccess(dba,
					psnBean);
			if (errs != null) {
				return errs;
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("saveViewSecurity() completed successfully");
		return null;

	}

	public static ActionErrors loadReportViewAccess(DBAction aDba,
			SessionBean psnBean) {

		// A caller's DBAction is used as given and is never disconnected here. Only a connection
		// opened by this method is closed.
		boolean isDbAvailable = ((aDba != null) ? true : false);
		DBAction dba = null;
		logger.debug("Entering loadReportViewAccess()");
		try {

			if (!isDbAvailable) {
				dba = new DBAction();
			} else {
				dba = aDba;
			}
			// Get RV accessLevelCode list
			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();

			// Build the access list based on the person!
			java.util.ArrayList alBeanList = alMgr.selectAccessLevels(dba,
					"REPORTVIEW", psnBean.getPrsnBean()
							.getIpPerson());

			// This will remove all the duplicate access levels (highest only is
			// remaining)
			java.util.Map beanMap = new java.util.HashMap();

			AccessLevelBean alBean;
			AccessLevelBean duplBean;
			com.brinorix.mi.manager.ReportViewManager rvMgr = new com.brinorix.mi.manager.ReportViewManager();

			for (int p = 0; p < alBeanList.size(); p++) {
				alBean = (AccessLevelBean) alBeanList.get(p);
				duplBean = (AccessLevelBean) beanMap.get(alBean.getEntityId());

				// Keeps the highest level per view. For example, READ then DELETE keeps DELETE,
				// UPDATE then READ keeps UPDATE, and a stored DELETE is never replaced.
				if (/*
					 * Replace the stored entry when it has READ access, or
					 * UPDATE access while this one is not READ
					 */
				(duplBean != null)
						&& (("READ".equals(duplBean.getAccessLevelCode()))
								|| (("UPDATE".equals(duplBean
										.getAccessLevelCode())) && !("READ"
										.equals(alBean.getAccessLevelCode()))))) {
					duplBean = null;
				}

				if (duplBean == null) {
					beanMap.put(alBean.getEntityId(), alBean);
				}
			}

			/*
			 * Get RV access for this person for the current org or provide a
			 * list for the person search's current org (personSearchIpOrg).
			 */
			ArrayList rvList = rvMgr.selectAllReportViews(dba, psnBean
					.getOrgBean().getIpOrg(),
					psnBean.getPersonSearchIpOrg());

			HashMap rvMap = new HashMap();
			ReportViewBean rvBean;
			AccessLevelBean tmpBean;
			String accessLevel;

			for (Iterator it = rvList.listIterator(); it.hasNext(); /* */) {
				rvBean = (ReportViewBean) it.next();
				// Map values have the form "<access code>|<level>". For example, an unsecured view
				// gives "UNSECURE|DELETE" to everyone.
				if ("UNSECURE".equals(rvBean.getAccessCode())) {
					rvMap.put(rvBean.getViewId(), "UNSECURE|DELETE");
					continue;
				}

				// OK, the access levels require the totals
				if ("ACCESSLEVELEDIT".equals(rvBean.getAccessCode())
						|| "ACCESSLEVEL".equals(rvBean.getAccessCode())) {
					tmpBean = (AccessLevelBean) beanMap.get(rvBean.getViewId());
					accessLevel = null;
					// ACCESSLEVELEDIT views default to READ when the person has no entry.
					// ACCESSLEVEL views without an entry, and views with any other code, are left
					// out of the map.
					if ((tmpBean == null)
							&& "ACCESSLEVELEDIT".equals(rvBean
									.getAccessCode())) {
						accessLevel = "READ";
					} else if (tmpBean != null) {
						accessLevel = tmpBean.getAccessLevelCode();
					}
					if (accessLevel != null) {
						rvMap.put(rvBean.getViewId(), rvBean.getAccessCode()
								+ "|" + accessLevel);
					}
				}
			}

			psnBean.setRVAccessMap(rvMap);

			// Now load the column ids that are accessible at this level
			ArrayList colAccessList = alMgr.selectAccessLevels(dba,
					"REPORTVIEWCOL", psnBean.getPrsnBean()
							.getIpPerson());
			ArrayList newList = new ArrayList();
			// Only the ids of views with column access are kept. The level is ignored, and the
			// same id may appear more than once.
			for (int p = 0; p < colAccessList.size(); p++) {
				alBean = (AccessLevelBean) colAccessList.get(p);
				newList.add(alBean.getEntityId());
			}

			psnBean.setRVColAccessList(newList);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		} finally {
			try {
				if (isDbAvailable == false && dba != null) {
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("loadReportViewAccess() completed successfully");
		return null;

	}

	public static ActionErrors loadReportViewsForExport(DBAction aDba,
			Integer v_orgId, Integer searchIpOrg, ArrayList reportViewBeanList) {

		boolean isDbAvailable = (aDba != null) ? true : false;
		DBAction dba = null;
		logger.debug("Entering loadReportViewsForExport()");
		try {

			if (!isDbAvailable) {
				dba = new DBAction();
			} else {
				dba = aDba;
			}
			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();

			com.brinorix.mi.manager.ReportViewManager rvMgr = new com.brinorix.mi.manager.ReportViewManager();
			java.util.List rvList = rvMgr.selectAllReportViews(dba, v_orgId,
					searchIpOrg);

			// Results are appended to the caller's list, and nothing in it is cleared first.
			reportViewBeanList.addAll(rvList);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		} finally {
			try {
				if (isDbAvailable == false && dba != null) {
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("loadReportViewsForExport() completed successfully");
		return null;

	}

	public static ActionErrors saveCubeMetaData(MIForm aForm) {

		logger.debug("Entering saveCubeMetaData()");

		try {
			com.brinorix.mi.manager.ReportFieldTemplateManager rftMgr = new com.brinorix.mi.manager.ReportFieldTemplateManager();
			// and load up the ReportFieldTemplateBean Maps
			java.util.HashMap templateMap = new java.util.HashMap();
			java.util.HashMap templateNameMap = new java.util.HashMap();

			java.util.Iterator iter;
			logger.debug(" Loading View Fields for: "
					+ aForm.getRvb().getViewId());

			// Collect the template fields of every cube hierarchy
			java.util.ArrayList hierarcies = OLAPProcess.getCubeHierarchies(
					null, aForm.getDataSourceList().get(
							aForm.getRvb().getSourceId()), aForm.getRvb(),
					aForm.getIpPrimaryOrg());

			com.brinorix.mi.data.ReportFieldTemplateBean tempBean;

			iter = hierarcies.iterator();

			while (iter.hasNext()) {
				java.util.Iterator members = ((ArrayList) iter.next())
						.iterator();
				while (members.hasNext()) {
					tempBean = (com.brinorix.mi.data.ReportFieldTemplateBean) members
							.next();
					// Templates are keyed by upper-cased column name so that lookups ignore case.
					// A later hierarchy overwrites an earlier one that has the same column name.
					templateMap.put(tempBean.getColumnName().toUpperCase(),
							tempBean);
					templateNameMap.put(tempBean.getColumnName().toUpperCase(),
							tempBean);
				}
			}
			aForm.setTemplateMap(templateMap);
			aForm.setTemplateNameMap(templateNameMap);

			// Save the view fields from the templates
			saveViewFields(null, aForm);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		}

		logger.debug("saveCubeMetaData() completed successfully");
		return null;

	}

    /**
     * Build field templates for Freehand SQL views.
     */
    @SuppressWarnings("unchecked")
	private static ArrayList buildFreehandSqlFieldTemplates(DBAction action, ReportViewBean dbb, String sql) throws Exception {
		// Every builder and sync method checks the view type first, so all of them can be called
		// for any view. Views of another type get an empty list or no change.
		if (!"FREEHANDSQL".equals(dbb.getViewTypeCode())) {
			return new ArrayList();
		}

		ResultSet rs = null;
        ArrayList validItems = new ArrayList( );
		try {
			// Only the result-set metadata is read; the rows themselves are not used.
			rs = selectForMetaData(action, sql);

			ResultSetMetaData rsmd = rs.getMetaData();
            int colCount = rsmd.getColumnCount();
        	for (int i = 1; i <= colCount; i++) {
        		ReportFieldTemplateBean rftb = new ReportFieldTemplateBean();
                // The column label is preferred so SQL aliases become the field names; the raw
                // column name is used only when the driver returns no label.
                rftb.setColumnName(rsmd.getColumnLabel(i));
                if (rftb.getColumnName() == null) {
                    rftb.setColumnName(rsmd.getColumnName(i));
                }
                rftb.setShortDescription(rftb.getColumnName());
                rftb.setLongDescription(rftb.getColumnName());
                MIReportProcess.getColumnType(rsmd.getColumnType(i), rftb, dbb.getSourceId(), rsmd.getColumnTypeName(i));
        		rftb.setStatusCode("UNATTACHED");
        		rftb.setDisplayPermitted(Boolean.TRUE);
        		rftb.setSortPermitted(Boolean.TRUE);
        		rftb.setGroupingPermitted(Boolean.TRUE);
        		rftb.setCalculationPermitted(Boolean.TRUE);
        		rftb.setDrillAnywherePermitted(Boolean.TRUE);
        		rftb.setRestrictBySourceFilter(Boolean.TRUE);
                rftb.setAccessCode("GLOBAL");
                rftb.setViewId(dbb.getViewId());
                validItems.add(rftb);
        	}
        	return validItems;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            ActionError error = new ActionError("error.process.metadata");
            errors.add(ActionErrors.GLOBAL_MESSAGE, error);
            throw new ActionErrorsException(errors);
		} finally {
			// Closing errors are only logged so they cannot hide the result or the original
			// exception.
			try {if (rs != null) {rs.close();}} catch (Exception e) {logger.error(e);}
		}
	}

    /**
     * Perform a select based on a SQL query to return the metadata of the statement.
     * In DB's that support subselect and a validation filter, the process first calls a reduced query on the inline view of the sql to
     * limit the number of returned rows. If an error is detected, the function attempts the basic query.
     */
	private static ResultSet selectForMetaData(DBAction action, String validationSql) throws Exception {

        ResultSet rs = null;
        boolean subSelectSuccess = false;
        if (action.getDBInfo().supportsSubSelect() && action.getDBInfo().supportsValidationFilter()) {

            StringBuffer alteredSql = new StringBuffer(2000);
            alteredSql.append(" SELECT * FROM ( \n");
            alteredSql.append(validationSql);
            alteredSql.append("\n )");
            // Some databases reject AS before a table alias, so it is added only where the source
            // supports it.
            if (action.getDBInfo().supportsAsInTableAlias()) {
                alteredSql.append(" AS");
            }
            alteredSql.append(" T");
            Predicate validationFilter = action.getDBInfo().getValidationFilter();
            alteredSql.append(" WHERE ");
            alteredSql.append(validationFilter.toSQL(null));
            // LIMIT 1 is appended only when the source has no max-row setting but does understand
            // LIMIT, so the row cap is applied through the SQL text alone.
            if (!action.getDBInfo().supportsMaxRowLimit() && action.getDBInfo().supportsLimit()) {
                alteredSql.append(" LIMIT 1");
            }

            action.setStmtString(alteredSql.toString());

            try {
                logger.debug("Running SQL for MetaData: " + validationSql);
                rs = action.doSelect(1);
                subSelectSuccess = true;
            } catch (Exception e) {
                // Intentionally ignored: fall back to the direct query below if the inline view fails.
            }
        }
        // Reached either when the source lacks subselect or validation-filter support, or when the
        // wrapped query threw. A failure here propagates to the caller.
        if (!subSelectSuccess) {
            action.setStmtString(validationSql);
            logger.debug("Reattempting with SQL: " + validationSql);
            rs = action.doSelect(1);
        }

        return rs;
	}

    /**
     * Create a list of field templates by copying them from SubView bases.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static ArrayList copyDragAndDropFieldTemplates(ReportViewBean dbb, Map allViewElements) throws Exception {

		if (!"DRAGANDDROP".equals(dbb.getViewTypeCode())
                && !"EXCELREPORT".equals(dbb.getViewTypeCode())) {
			return new ArrayList();
		}

		Iterator i = allViewElements.values().iterator();
        ArrayList validItems = new ArrayList();
        ViewCache.getInstance();

		while (i.hasNext()) {
			ViewElementWrapperBean vewb =  (ViewElementWrapperBean) i.next();

			// loop through all Field Templates for this view

            ArrayList viewFields = new ArrayList(vewb.getReportFieldTemplates().values());

			// Iterates over a copy of the template values, not the live map.
			for (Iterator j = viewFields.iterator(); j.hasNext();) {
				ReportFieldTemplateBean masterFieldBean = (ReportFieldTemplateBean) j.next();
				// Disconnected templates are left out of the new view.
				if ("DISCONNECTED".equals(masterFieldBean.getStatusCode())) {
					continue;
				}
				// Copy stays a separate bean; the source template is never modified.
				ReportFieldTemplateBean subViewFieldBean = masterFieldBean.duplicate();

                subViewFieldBean.setEBChangeStat(EntityBean.EBC_INSERT);
                subViewFieldBean.setSubViewId(vewb.getReportView().getViewId());
                // Must run before the field template id is cleared below, since it records the id
                // of the sub-view field this copy came from.
                subViewFieldBean.setSubViewFieldTemplateId(subViewFieldBean.getFieldTemplateId());
                subViewFieldBean.setStatusCode("UNATTACHED");
                subViewFieldBean.setDisplayPermitted(Boolean.TRUE);
                subViewFieldBean.setSortPermitted(Boolean.TRUE);
                subViewFieldBean.setGroupingPermitted(Boolean.TRUE);
                subViewFieldBean.setCalculationPermitted(Boolean.TRUE);
                subViewFieldBean.setDrillAnywherePermitted(Boolean.TRUE);
                subViewFieldBean.setRestrictBySourceFilter(Boolean.TRUE);
                subViewFieldBean.setAccessCode("GLOBAL");
                subViewFieldBean.setViewId(dbb.getViewId());

				if (subViewFieldBean.getDataTypeCode() == null) {
                    logger.warn("DataTypeCode is null for column " + subViewFieldBean.getColumnName() + " FieldTemplateId " + subViewFieldBean.getFieldTemplateId());
                }
                // Date and timestamp fields are always made MEASURE in the copy, whatever type the
                // source template had.
                if ("TIMESTAMP".equals(subViewFieldBean.getDataTypeCode())
                        || "DATE".equals(subViewFieldBean.getDataTypeCode())) {
					subViewFieldBean.setFieldTypeCode("MEASURE");
				}

                // Reset Field template id
                subViewFieldBean.setFieldTemplateId(null);
                subViewFieldBean.setOriginalFieldTemplateId(null);
                validItems.add(subViewFieldBean);
			}
		}
		return validItems;
	}

    /**
     * Create a list of field templates by copying them from SubView bases.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static ArrayList copyCompositeFieldTemplates(ReportViewBean dbb, Map allViewElements, JDBCInfo targetDBInfo) throws Exception {

		if (!"COMPOSITE".equals(dbb.getViewTypeCode())) {
			return new ArrayList();
		}

		Iterator i = allViewElements.values().iterator();

		ReportFieldTemplateBean subViewFieldBean;
		ViewElementWrapperBean vewb;
        ArrayList validItems = new ArrayList();
		while (i.hasNext()) {
			vewb =  (ViewElementWrapperBean) i.next();

			// loop through all Field Templates for this view.
			for (Iterator j = vewb.getReportFieldTemplates().values().iterator(); j.hasNext();) {
				ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean) j.next();

				subViewFieldBean = fieldBean.duplicate();

                subViewFieldBean.setEBChangeStat(EntityBean.EBC_INSERT);
                // Name is built from the sub-view description, the column name and the original
                // template id, so it must be set before the original id is cleared below.
                subViewFieldBean.setColumnName(buildCompositeColumnName(targetDBInfo, vewb.getReportView().getViewDescription(),
                        subViewFieldBean.getColumnName(), subViewFieldBean.getOriginalFieldTemplateId()));
                // Takes the sub-view id from the copy's own view id, so it must run before
                // setViewId overwrites it with the composite view's id.
                subViewFieldBean.setSubViewId(subViewFieldBean.getViewId());
                subViewFieldBean.setSubViewFieldTemplateId(subViewFieldBean.getFieldTemplateId());
                subViewFieldBean.setStatusCode("UNATTACHED");
                subViewFieldBean.setDisplayPermitted(Boolean.TRUE);
                subViewFieldBean.setSortPermitted(Boolean.TRUE);
                subViewFieldBean.setGroupingPermitted(Boolean.TRUE);
                subViewFieldBean.setCalculationPermitted(Boolean.TRUE);
                subViewFieldBean.setDrillAnywherePermitted(Boolean.TRUE);
                subViewFieldBean.setRestrictBySourceFilter(Boolean.TRUE);
                subViewFieldBean.setAccessCode("GLOBAL");
                subViewFieldBean.setViewId(dbb.getViewId());

				// Reset Field template id
                subViewFieldBean.setFieldTemplateId(null);
                subViewFieldBean.setOriginalFieldTemplateId(null);

                validItems.add(subViewFieldBean);
			}
		}
		return validItems;
	}

    /**
     * Generate column templates for a Table View from the set of columns associated with the table/view.
     * Returns a collection of field template beans.
     *
     * @param action db connection
     * @param dbb report view bean
     * @return Field Template beans
     */
    private static ArrayList<ReportFieldTemplateBean> buildTableFieldTemplates(DBAction action, ReportViewBean dbb) throws Exception {

		String quoteString = action.getDBInfo().getIdentifierQuoteString();

		String tableQuoteString = quoteString;
		String colQuoteString = quoteString;
		// A two-character quote string is split so the first character quotes tables and the
		// second quotes columns; otherwise both use the same string.
		if (quoteString.length()==2) {
			tableQuoteString = quoteString.substring(0, 1);
			colQuoteString = quoteString.substring(1, 2);
		}

        ArrayList<ReportFieldTemplateBean> validItems = new ArrayList();
		ReportViewBean.ViewDefinition tvd = dbb.parseViewName();
		// Rows are read by position: index 3 holds the column name, 4 the JDBC type code as an
		// Integer and 5 the type name. A table with no columns gives an empty list.
		Object[][] rs = DBUtil.getColumnsForTable(action, tvd.CatalogName, tvd.SchemaName, tvd.ViewName);

		Integer columnType;
		String typeName;
		ReportFieldTemplateBean rftBean;

		for (int i = 0; i < rs.length; i++) {
			rftBean = new ReportFieldTemplateBean();
			rftBean.setColumnName((String)rs[i][3]);
            rftBean.setShortDescription(rftBean.getColumnName());
            rftBean.setLongDescription(rftBean.getColumnName());
			columnType = (Integer) rs[i][4];
            typeName = (String) rs[i][5];
            MIReportProcess.getColumnType(columnType.intValue(), rftBean, dbb.getSourceId(), typeName);
            rftBean.setStatusCode("UNATTACHED");
            rftBean.setDisplayPermitted(Boolean.TRUE);
            rftBean.setSortPermitted(Boolean.TRUE);
            rftBean.setGroupingPermitted(Boolean.TRUE);
            rftBean.setCalculationPermitted(Boolean.TRUE);
            rftBean.setDrillAnywherePermitted(Boolean.TRUE);
            rftBean.setRestrictBySourceFilter(Boolean.TRUE);
            rftBean.setAccessCode("GLOBAL");
			rftBean.setViewId(dbb.getViewId());
            validItems.add(rftBean);
		}
		return validItems;
	}

    /**
     * Synchronize the set of Filters and columns associated with a third-party View.
     *
     * @param action DBAction
     * @param dbb report view bean
     * @param allFilters collection of filter inputs for the view
     * @param columns collection of column inputs for the view
     * @param allFieldTemplates output
     * @param validFieldTemplates Field Template beans
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void syncThirdPartyFieldTemplates(DBAction action, ReportViewBean dbb, Map<String, FilterData> allFilters, Map<String, ColumnMetaData> columns, Map allFieldTemplates, ArrayList validFieldTemplates) throws Exception {

		if (!"THIRDPARTY".equals(dbb.getViewTypeCode())) {
			return;
        }

		ReportFieldTemplateBean rftBean;

        Map<String, ReportFieldTemplateBean> filterTemplates = new HashMap<String, ReportFieldTemplateBean>();
        Map<String, ReportFieldTemplateBean> optFilterTemplates = new HashMap<String, ReportFieldTemplateBean>();
        Map<String, ReportFieldTemplateBean> columnTemplates = new HashMap<String, ReportFieldTemplateBean>();
		for (FilterData filterData : allFilters.values()) {
			rftBean = new ReportFieldTemplateBean();
			rftBean.setViewId(dbb.getViewId());
			rftBean.setColumnName(filterData.getFilterName());
            rftBean.setShortDescription(filterData.getFilterName());
			rftBean.setStatusCode("OPEN");
			rftBean.setGroupCode("FILTER");
			rftBean.setCalculationPermitted(Boolean.FALSE);
			rftBean.setDisplayPermitted(Boolean.FALSE);
            rftBean.setGroupingPermitted(Boolean.FALSE);
			rftBean.setSortPermitted(Boolean.FALSE);
			rftBean.setDrillAnywherePermitted(Boolean.FALSE);
            rftBean.setRestrictBySourceFilter(Boolean.FALSE);
            rftBean.setAccessCode("GLOBAL");
			rftBean.setRefRltshpTypeCode("PARAMETER");
            if (filterData.getFilterMetaData().getFilterType().equals(DataType.INTEGER)) {
                MIReportProcess.getColumnType(Types.INTEGER, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.NUMERIC)) {
                MIReportProcess.getColumnType(Types.NUMERIC, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.DATE)) {
                MIReportProcess.getColumnType(Types.DATE, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.TIMESTAMP)) {
                MIReportProcess.getColumnType(Types.TIMESTAMP, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.BOOLEAN)) {
                MIReportProcess.getColumnType(Types.BOOLEAN, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.SHORT)) {
                MIReportProcess.getColumnType(Types.SMALLINT, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.BLOB)) {
                MIReportProcess.getColumnType(Types.BLOB, rftBean, dbb.getSourceId(), null);
            } else if (filterData.getFilterMetaData().getFilterType().equals(DataType.ARRAY)) {
                MIReportProcess.getColumnType(Types.ARRAY, rftBean, dbb.getSourceId(), null);
            } else {
                MIReportProcess.getColumnType(Types.VARCHAR, rftBean, dbb.getSourceId(), null);
			}
			rftBean.setFieldTypeCode("FILTER");
			if (filterData.getFilterMetaData().isMandatory()) {
				// Mandatory filters are numbered in arrival order: 0 for the first, 1 for the
				// second, and so on.
				rftBean.setSortOrder(filterTemplates.size());
				// Keys are upper-cased, so matching against stored templates ignores case. Two
				// names that differ only in case collapse to one entry, the later one winning. A
				// null filter name fails here.
				filterTemplates.put(rftBean.getColumnName().toUpperCase(), rftBean);
			} else {
				// Optional filters are kept apart and never inserted by this method; they reach
				// the caller only through validFieldTemplates.
				rftBean.setRefRltshpTypeCode("OPTIONALFILTER");
				optFilterTemplates.put(rftBean.getColumnName().toUpperCase(), rftBean);
			}
		}

		rftBean = null;
        ColumnMetaData column;
		for (Iterator j = columns.values().iterator(); j.hasNext();) {
			column = (ColumnMetaData) j.next();
			rftBean = new ReportFieldTemplateBean();
			rftBean.setColumnName(column.getColumnName());
            rftBean.setShortDescription(rftBean.getColumnName());
            rftBean.setLongDescription(rftBean.getColumnName());
            MIReportProcess.getColumnType(Integer.valueOf(column.getColumnType().getJDBCType()).intValue(), rftBean,
                    dbb.getSourceId(), null);
			// A column with no field type, or one other than DIMENSION or METRIC, keeps whatever
			// field type getColumnType assigned.
			if (column.getFieldType() != null && column.getFieldType() == FieldType.DIMENSION) {
				rftBean.setFieldTypeCode("DIMENSION");
            } else if (column.getFieldType() != null && column.getFieldType() == FieldType.METRIC) {
				rftBean.setFieldTypeCode("MEASURE");
			}
            rftBean.setStatusCode("UNATTACHED");
            rftBean.setDisplayPermitted(Boolean.TRUE);
			rftBean.setSortPermitted(Boolean.TRUE);
			rftBean.setGroupingPermitted(Boolean.TRUE);
			rftBean.setCalculationPermitted(Boolean.TRUE);
            rftBean.setAccessCode("GLOBAL");
			rftBean.setViewId(dbb.getViewId());

			columnTemplates.put(rftBean.getColumnName().toUpperCase(), rftBean);
		}

		ReportFieldTemplateManager rftdao = new ReportFieldTemplateManager();
        Collection<ReportFieldTemplateBean> existingFTs = rftdao.selectReportFieldTemplates(action, dbb.getViewId(), null, false).values();
		for (Iterator j = existingFTs.iterator(); j.hasNext();) {
			rftBean = (ReportFieldTemplateBean) j.next();
			// A stored filter survives if it matches either a mandatory or an optional filter.
			// Removing it from filterTemplates stops the loop below from inserting it a second
			// time.
			if ("FILTER".equals(rftBean.getFieldTypeCode())) {
				if (!(filterTemplates.containsKey(rftBean.getColumnName().toUpperCase()) || optFilterTemplates.containsKey(rftBean.getColumnName().toUpperCase()))) {
					rftdao.deleteReportFieldTemplate(action, rftBean);
				} else {
					// The result map is keyed by field template id, so kept and newly inserted
					// templates share one map.
					allFieldTemplates.put(rftBean.getFieldTemplateId(), rftBean);
					filterTemplates.remove(rftBean.getColumnName().toUpperCase());
				}
			} else if (columnTemplates.containsKey(rftBean.getColumnName().toUpperCase())) {
				allFieldTemplates.put(rftBean.getFieldTemplateId(), rftBean);
			} else {
				rftdao.deleteReportFieldTemplate(action, rftBean);
			}
		}
		// Whatever is left in filterTemplates is a mandatory filter with no stored template, so
		// each one gets a fresh id and UUID and is inserted.
		Collection _tmpCol = filterTemplates.values();
		for (Iterator k = _tmpCol.iterator(); k.hasNext();) {
			rftBean = (ReportFieldTemplateBean) k.next();
			rftBean.setFieldTemplateId(getNextFieldTemplateId(action));
			rftBean.setFieldUUID(UUID.randomUUID().toString());
			rftdao.insertReportFieldTemplate(action, rftBean);
			allFieldTemplates.put(rftBean.getFieldTemplateId(), rftBean);
		}

        validFieldTemplates.addAll(columnTemplates.values());
        validFieldTemplates.addAll(optFilterTemplates.values());
	}

    /**
     * Synchronize the set of Parameters and columns associated with a Procedure View.
     *
     * @param action DBAction
     * @param dbb report view bean
     * @param allRelships collection of view relationships
     * @param allColumns collection of column definitions for the procedure
     * @param allFieldTemplates output
     * @param validFieldTemplates column Field Template beans
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static void syncProcedureFieldTemplates(DBAction action, ReportViewBean dbb, Map allRelships, Map allColumns, Map allFieldTemplates, ArrayList validFieldTemplates) throws Exception {

		if (!"PROCEDURE".equals(dbb.getViewTypeCode())) {
			return;
		}

		ReportViewRltshpBean vrb;
		ReportFieldTemplateBean rftBean;

        Map<String, ReportFieldTemplateBean> filterTemplates = new HashMap<String, ReportFieldTemplateBean>();
        ReportFieldTemplateManager rftdao = new ReportFieldTemplateManager();
        Iterator i = allRelships.values().iterator();
		while (i.hasNext()) {
			vrb =  (ReportViewRltshpBean) i.next();

			// RETURN relationships describe the procedure's result, not an input, so they produce
			// no parameter template.
			if (vrb.getRelationshipTypeCode().equals("RETURN")) {
				continue;
			}

			rftBean = new ReportFieldTemplateBean();
			rftBean.setViewId(dbb.getViewId());
			rftBean.setColumnName(vrb.getParentColumnName());
            rftBean.setShortDescription(vrb.getParentColumnName());
            rftBean.setLongDescription(vrb.getParentColumnName());

			rftBean.setStatusCode("OPEN");
			rftBean.setGroupCode("FILTER");
			rftBean.setCalculationPermitted(Boolean.FALSE);
			rftBean.setDisplayPermitted(Boolean.FALSE);
            rftBean.setGroupingPermitted(Boolean.FALSE);
			rftBean.setSortPermitted(Boolean.FALSE);
			rftBean.setDrillAnywherePermitted(Boolean.FALSE);
            rftBean.setRestrictBySourceFilter(Boolean.FALSE);
            rftBean.setAccessCode("GLOBAL");
			rftBean.setRefRltshpTypeCode("PARAMETER");

			if (vrb.getRelationshipTypeCode().equals("PARAMETER_INTEGER")) {
				MIReportProcess.getColumnType(Types.INTEGER, rftBean, dbb.getSourceId(), null);
			} else if (vrb.getRelationshipTypeCode().equals("PARAMETER_NUMERIC")) {
				MIReportProcess.getColumnType(Types.NUMERIC, rftBean, dbb.getSourceId(), null);
			} else if (vrb.getRelationshipTypeCode().equals("PARAMETER_DATE")) {
			    MIReportProcess.getColumnType(Types.DATE, rftBean, dbb.getSourceId(), null);
			} else if (vrb.getRelationshipTypeCode().equals("PARAMETER_TIMESTAMP")) {
			    MIReportProcess.getColumnType(Types.TIMESTAMP, rftBean, dbb.getSourceId(), null);
			} else if (vrb.getRelationshipTypeCode().equals("PARAMETER_BOOLEAN")) {
			    MIReportProcess.getColumnType(Types.BOOLEAN, rftBean, dbb.getSourceId(), null);
			} else {
				MIReportProcess.getColumnType(Types.VARCHAR, rftBean, dbb.getSourceId(), null);
			}
			rftBean.setFieldTypeCode("FILTER");
			filterTemplates.put(rftBean.getColumnName().toUpperCase(), rftBean);
		}

		rftBean = null;
        Map tmpCol;

        Map<String, ReportFieldTemplateBean> columnTemplates = new HashMap<String, ReportFieldTemplateBean>();
        i = allColumns.values().iterator();
		while (i.hasNext()) {
			// Each column entry is a map holding COLUMN_NAME as a String and COLUMN_TYPE as an
			// Integer; a missing COLUMN_TYPE fails on unboxing.
			tmpCol = (Map) i.next();

			rftBean = new ReportFieldTemplateBean();
			rftBean.setColumnName((String)tmpCol.get("COLUMN_NAME"));
            rftBean.setShortDescription(rftBean.getColumnName());
            rftBean.setLongDescription(rftBean.getColumnName());
            MIReportProcess.getColumnType(((Integer)tmpCol.get("COLUMN_TYPE")).intValue(), rftBean, dbb.getSourceId(),
                    null);
			rftBean.setStatusCode("UNATTACHED");
            rftBean.setDisplayPermitted(Boolean.TRUE);
			rftBean.setSortPermitted(Boolean.TRUE);
			rftBean.setGroupingPermitted(Boolean.TRUE);
			rftBean.setCalculationPermitted(Boolean.TRUE);
            rftBean.setAccessCode("GLOBAL");
			rftBean.setViewId(dbb.getViewId());

			columnTemplates.put(rftBean.getColumnName().toUpperCase(), rftBean);
		}

        Collection<ReportFieldTemplateBean> existingFTs = rftdao.selectReportFieldTemplates(action, dbb.getViewId(), null, false).values();
		i = existingFTs.iterator();
		while (i.hasNext()) {
			rftBean = (ReportFieldTemplateBean)i.next();
			if ("FILTER".equals(rftBean.getFieldTypeCode())) {
				// A matched parameter is taken out of filterTemplates so only parameters without a
				// stored template are inserted below.
				if (filterTemplates.containsKey(rftBean.getColumnName().toUpperCase())) {
					allFieldTemplates.put(rftBean.getFieldTemplateId(), rftBean);
					filterTemplates.remove(rftBean.getColumnName().toUpperCase());
				} else {
					rftdao.deleteReportFieldTemplate(action, rftBean);
				}
			} else {
				if (columnTemplates.containsKey(rftBean.getColumnName().toUpperCase())) {
					allFieldTemplates.put(rftBean.getFieldTemplateId(), rftBean);
				} else {
					rftdao.deleteReportFieldTemplate(action, rftBean);
				}
			}

		}
		// The remaining entries are new parameters; each gets its own id and UUID before insert.
		Collection _tmpCol = (Collection) filterTemplates.values();
		for(i=_tmpCol.iterator(); i.hasNext();) {
			rftBean = (ReportFieldTemplateBean)i.next();
			rftBean.setFieldTemplateId(getNextFieldTemplateId(action));
			rftBean.setFieldUUID(UUID.randomUUID().toString());
			rftdao.insertReportFieldTemplate(action, rftBean);
            rftBean.resetEBChangeStat();
            allFieldTemplates.put(rftBean.getFieldTemplateId(), rftBean);
		}

        validFieldTemplates.addAll(columnTemplates.values());
	}
	private static final String CVS_ID = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";

	/**
	 * Returns an empty map for any view that is not a CUBE. Otherwise it returns every cube
	 * hierarchy level, keyed by field template id. Levels that have no stored template are
	 * inserted as new templates.
	 */
	private static Map buildCubeFieldTemplates(DBAction DBA, ReportViewBean rvb, ReportViewSourceBean rvsb, Integer clientId, Map<String, ReportFieldTemplateBean> viewFields) throws Exception
	{
		if (!"CUBE".equals(rvb.getViewTypeCode()))
		{
			return new HashMap();
		}

		ArrayList<ArrayList<ReportFieldTemplateBean>> rftblistlist = OLAPProcess.getCubeHierarchies(null, rvsb, rvb, clientId);
		Map<Integer, ReportFieldTemplateBean> resultMap = new HashMap();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		
		for(ArrayList<ReportFieldTemplateBean> list : rftblistlist)
		{
			for(int i = 0; i < list.size(); i++)
			{
				ReportFieldTemplateBean rftb = list.get(i);
				// Both keys are upper-cased column names, so matching ignores case. This must stay
				// in step with how loadViewFields builds viewFields.
				ReportFieldTemplateBean viewFieldTemplate = viewFields.get(rftb.getColumnName().toUpperCase());
				
				if(viewFieldTemplate == null)
				{
					// A new level gets a fresh template id and a random UUID before it is
					// inserted, so it has its own identity in the store.
					rftb.setFieldTemplateId(getNextFieldTemplateId(DBA));
					rftb.setFieldUUID(UUID.randomUUID().toString());
					rftm.insertReportFieldTemplate(DBA, rftb);
					rftb.resetEBChangeStat();
				}
				else
				{
					// The status checked here is that of the hierarchy bean from the cube, not of
					// the stored template that replaces it below.
					if("DISCONNECTED".equals(rftb.getStatusCode()))
					{
						rftb.setStatusCode("OPEN");
						rftm.updateReportFieldTemplate(DBA, rftb);
						rftb.resetEBChangeStat();
					}
					// The hierarchy now holds the stored template, so the child links and the
					// result keys use its existing id.
					list.set(i, viewFieldTemplate);
				}
			}
		}

		// This second pass starts only after every level has been resolved, so each next level
		// already has its final id when it is linked.
		for(int i = 0; i < rftblistlist.size(); i++)
		{
			ArrayList<ReportFieldTemplateBean> list = rftblistlist.get(i);
			for(int i1 = 0; i1 < list.size(); i1++)
			{
				ReportFieldTemplateBean rftb = list.get(i1);

				// Each level is linked to the level below it in the same hierarchy. The deepest
				// level gets no child id, and neither does any level of the final hierarchy. With
				// three hierarchies of two levels, only the first level of the first two
				// hierarchies is updated.
				if((i != rftblistlist.size() - 1) && (i1 < list.size() - 1))
				{
					ReportFieldTemplateBean nextrftb = list.get(i1 + 1);

					rftb.setChildFieldTemplateId(nextrftb.getFieldTemplateId());
					rftm.updateReportFieldTemplate(DBA, rftb);
					rftb.resetEBChangeStat();
				}

				resultMap.put(rftb.getFieldTemplateId(), rftb);
			}
		}

		return resultMap;
	}

	/**
	 * Returns null on success, otherwise the errors to show. Everything is committed once at the
	 * end, so an error part way through leaves no commit.
	 */
	public static ActionErrors loadViewFields(MIForm miForm, LanguageInfo languageInfo)
	{
		DBAction DBA = null;
		DBAction sourceDBA = null;
		
		logger.debug("Entering loadViewFields()");

		try
		{
			DBA = new DBAction();

			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			ReportFieldTemplateBean rftb = null;

			OrgCache oc = OrgCache.getInstance();
			
			RefCodeUtilBean rcb = null;
			ArrayList availableFields = new ArrayList();
			Map templateMap = new HashMap();
			Map viewFields = null;
			Map fieldMap = null;
			Set errorGroupCode = null;

			logger.debug(" Loading View Fields for: " + miForm.getRvb().getViewId());
 
			if("CUBE".equals(miForm.getRvb().getViewTypeCode()))
			{
				ReportViewSourceBean rvsb = miForm.getDataSourceList().get(miForm.getRvb().getSourceId());
				errorGroupCode = new HashSet();
				Iterator iter = null;
				ReportFieldTemplateBean rftbTemp = null;

				viewFields = rftm.selectReportFieldTemplates(DBA, miForm.getRvb().getViewId(), null, false);
				Map<String, ReportFieldTemplateBean> viewFieldsOrderByColumnName = new HashMap();

				for(Iterator iter1 = viewFields.values().iterator(); iter1.hasNext(); )
				{
					rftbTemp = (ReportFieldTemplateBean) iter1.next();
					// Keyed by upper-cased column name for buildCubeFieldTemplates.
					viewFieldsOrderByColumnName.put(rftbTemp.getColumnName().toUpperCase(), rftbTemp);
				}
				
				miForm.setTemplateNameMap(viewFieldsOrderByColumnName);
				
				templateMap = buildCubeFieldTemplates(DBA, miForm.getRvb(), rvsb, miForm.getIpPrimaryOrg(), viewFieldsOrderByColumnName);

				// Clears the replacement and error state left by any earlier load before it is
				// rebuilt for this one.
				miForm.setFixOLAPFieldReplacements(null);
				miForm.setFixOLAPFieldCategoryReplacements(null);
				miForm.setFixOLAPCategoryReplacements(null);
				miForm.setErrorFields(null);
				miForm.setOLAPViewBuilderErrorState(false);

				iter = viewFields.values().iterator();
				ReportFieldTemplateBean rftb1 = null;
				while(iter.hasNext())
				{
					rftb1 = (ReportFieldTemplateBean) iter.next();
					if("DISCONNECTED".equals(rftb1.getStatusCode()))
					{
						miForm.setOLAPViewBuilderErrorState(true);
						miForm.getErrorFields().put(rftb1.getColumnName().toUpperCase(), rftb1);
						errorGroupCode.add(rftb1.getGroupCode());
					}
					else
					{
						// A stored field that is missing from the rebuilt cube hierarchy is marked
						// DISCONNECTED and saved, and it puts the builder into its error state.
						if(!templateMap.containsKey(rftb1.getFieldTemplateId()))
						{
							logger.warn("Marking field " + rftb1.getFieldTemplateId() + " - " + rftb1.getColumnName() + " as disconnected");
							rftb1.setStatusCode("DISCONNECTED");
							rftm.updateReportFieldTemplate(DBA, rftb1);
							rftb1.resetEBChangeStat();
							miForm.setOLAPViewBuilderErrorState(true);
							miForm.getErrorFields().put(rftb1.getColumnName().toUpperCase(), rftb1);
							errorGroupCode.add(rftb1.getGroupCode());
						}
					}
				}

				// Replacement candidates are only built when at least one field is disconnected.
				if(miForm.isOLAPViewBuilderErrorState())
				{
					String fieldCategoryDesc = null;
					iter = templateMap.values().iterator();
					while(iter.hasNext())
					{
						rftb = (ReportFieldTemplateBean) iter.next();

						miForm.getFixOLAPFieldReplacements().add(rftb);

						if("NAMEDSET".equals(rftb.getRefRltshpTypeCode()))
						{
							fieldCategoryDesc = UtilString.getResourceString("mi.text.olap.named.sets");
						}
						else
						{
							rcb = oc.getOrgRefCode(miForm.getIpOrg(), "FIELDCATEGORY", rftb.getGroupCode());

							// If the category has no reference code, the raw group code is used as
							// its description.
							if(rcb == null)
							{
								fieldCategoryDesc = rftb.getGroupCode();
							}
							else
							{
								fieldCategoryDesc = rcb.getValue3();
							}
						}

						miForm.getFixOLAPCategoryReplacements().put(rftb.getGroupCode(), fieldCategoryDesc);

						HashMap fieldCategory = new HashMap();
						fieldCategory.put("fieldId", rftb.getFieldTemplateId().toString());
						fieldCategory.put("fieldDesc", rftb.getShortDescription());
						fieldCategory.put("groupCode", rftb.getGroupCode());
						fieldCategory.put("columnName", rftb.getColumnName());
						fieldCategory.put("groupDesc", fieldCategoryDesc);
						miForm.getFixOLAPFieldCategoryReplacements().add(fieldCategory);
					}
				}
			}
			else if("PROCEDURE".equals(miForm.getRvb().getViewTypeCode()))
			{
				syncProcedureFieldTemplates(DBA, miForm.getRvb(), miForm.getProcedureParameters(), miForm.getProcedureColumns(), templateMap, availableFields);
			}
			else if("THIRDPARTY".equals(miForm.getRvb().getViewTypeCode()))
			{
				loadThirdPartyDataSetColumns(DBA, miForm);
				syncThirdPartyFieldTemplates(DBA, miForm.getRvb() , miForm.getThirdPartyDatasetFilters(), miForm.getThirdPartyDatasetColumns(), templateMap, availableFields);
			}
			else if("DRAGANDDROP".equals(miForm.getRvb().getViewTypeCode()))
			{
				// Both filter maps are refilled from the stored templates below, so they are
				// cleared first.
				miForm.getViewEditData().getFilterFieldTemplates().clear();
				miForm.getViewEditData().getWorkingFilterFieldTemplates().clear();

				availableFields = copyDragAndDropFieldTemplates(miForm.getRvb(), miForm.getViewElements());

				ReportFieldTemplateBean rftb1 = null;
				ViewLevelFilterTemplateBean vlftb = null;
				Map fieldMapDDD = new HashMap();
				Iterator iterr = null;

				for(int i = 0; i < availableFields.size(); i++)
				{
					rftb1 = (ReportFieldTemplateBean) availableFields.get(i);
					// Keyed by sub-view field template id, which is what the stored templates are
					// matched on below.
					fieldMapDDD.put(rftb1.getSubViewFieldTemplateId(), rftb1);
				}
	
				viewFields = rftm.selectReportFieldTemplates(DBA, miForm.getRvb().getViewId(), null, false);

				for(iterr = viewFields.values().iterator(); iterr.hasNext(); )
				{
					rftb1 = (ReportFieldTemplateBean) iterr.next();

					vlftb = ViewLevelFilterTemplateBean.createInstance(rftb1);
	
					if(vlftb != null)
					{
						// This is a filter field template as it is a V_L_F_T
						if(Const.ZERO.equals(vlftb.getGroupId()) || !viewFields.containsKey(vlftb.getPrimaryKey()))
						{
							// If the filter field template has no parent or if the parent has gone missing?!
							logger.warn(String.format("WARNING: View level filter template: [FieldTemplateId = %d] has been detected as missing from the view, flagging as DISCONNECTED.", rftb1.getFieldTemplateId()));
							// A filter template whose group id is zero, or whose parent template
							// is missing from the view, is marked disconnected and left out of
							// templateMap.
							rftb1.setStatusCode("DISCONNECTED");
							rftm.updateReportFieldTemplate(DBA, rftb1);
						}
						else
						{
							// Non-null parent
							miForm.getViewEditData().getFilterFieldTemplates().put(vlftb.getGroupId(), vlftb);
							miForm.getViewEditData().getWorkingFilterFieldTemplates().put(vlftb.getGroupId(), vlftb);
							templateMap.put(rftb1.getFieldTemplateId(), rftb1);
						}
					}
					else if(fieldMapDDD.containsKey(rftb1.getSubViewFieldTemplateId()) || "CALCFIELD".equals(rftb1.getRefRltshpTypeCode()) ||  "SQL".equals(rftb1.getRefRltshpTypeCode()) ||  "CUSTOMFUNCTION".equals(rftb1.getRefRltshpTypeCode()) ||  "FIELDPARAMETER".equals(rftb1.getRefRltshpTypeCode()) || "GROUPEDVALUES".equals(rftb1.getRefRltshpTypeCode()) || "DATEHIERARCHY".equals(rftb1.getRefRltshpTypeCode())  || "VIEWLEVELCACHEDFILTERGROUP".equals(rftb1.getRefRltshpTypeCode()))
					{
						// Field is still in the view, or is of a kind that cannot be detected there
						templateMap.put(rftb1.getFieldTemplateId(), rftb1);
					}
					else
					{
						logger.warn(String.format("WARNING: Report Field: [ColumnName = %s, RefRltshpTypeCode = %s, FieldTemplateId = %d] has been detected as missing from the view, flagging as DISCONNECTED.", rftb1.getColumnName(), rftb1.getRefRltshpTypeCode(), rftb1.getFieldTemplateId()));
						rftb1.setStatusCode("DISCONNECTED");
						rftm.updateReportFieldTemplate(DBA, rftb1);
					}
				}

				miForm.getViewEditData().load(DBA, languageInfo, miForm, templateMap);
			}
			else
			{
				if("FREEHANDSQL".equals(miForm.getRvb().getViewTypeCode()))
				{
					sourceDBA = new DBAction(DBA, miForm.getRvb().getSourceId(), "Load View Feilds", false);

					availableFields = buildFreehandSqlFieldTemplates(sourceDBA, miForm.getRvb(), miForm.getViewSQL());

					// Set to null after disconnecting, so the finally block does not disconnect it
					// a second time.
					sourceDBA.disconnect();
					sourceDBA = null;
				}
				else if("EXCELREPORT".equals(miForm.getRvb().getViewTypeCode()))
				{
					availableFields = copyDragAndDropFieldTemplates(miForm.getRvb(), miForm.getViewElements());
				}
				else if("REPORT".equals(miForm.getRvb().getViewTypeCode()))
				{

				}
				else if("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()))
				{
					JDBCInfo jdbcObject = DBConnectionManager.getInstance().getJDBCInfo(DBA, miForm.getRvb().getSourceId());
					availableFields = copyCompositeFieldTemplates(miForm.getRvb(), miForm.getViewElements(), jdbcObject);
				}
				else
				{
					sourceDBA = new DBAction(DBA, miForm.getRvb().getSourceId());

					availableFields = buildTableFieldTemplates(sourceDBA, miForm.getRvb());

					sourceDBA.disconnect();
					sourceDBA = null;
				}

				ReportFieldTemplateBean rftb1 = null;
				Map availableFieldsMap = new HashMap();
				for(int i = 0; i < availableFields.size(); i++)
				{
					rftb1 = (ReportFieldTemplateBean) availableFields.get(i);
					availableFieldsMap.put(rftb1.getColumnName().toUpperCase(), rftb1);
				}

				// REPORT views keep all of their stored templates, and none are ever marked
				// disconnected.
				boolean reportView = (miForm.getRvb() != null) && "REPORT".equals(miForm.getRvb().getViewTypeCode());

				viewFields = rftm.selectReportFieldTemplates(DBA, miForm.getRvb().getViewId(), null, false);
				for(Iterator iter = viewFields.values().iterator(); iter.hasNext();)
				{
					rftb1 = (ReportFieldTemplateBean) iter.next();

					// Could be calculated field, parameter, etc.
					if(availableFieldsMap.containsKey(rftb1.getColumnName().toUpperCase())		// it exists
							|| reportView													// we don't care about its existance
							|| "CALCFIELD".equals(rftb1.getRefRltshpTypeCode())				// we already know
							|| "SQL".equals(rftb1.getRefRltshpTypeCode())						// it cannot
							|| "CUSTOMFUNCTION".equals(rftb1.getRefRltshpTypeCode())			// be detected
							|| "EXCELREPORT".equals(miForm.getRvb().getViewTypeCode())
							)
					{
						templateMap.put(rftb1.getFieldTemplateId(), rftb1);
					}
					else
					{
						// Must have been disconnected from the table
						if(!"REPORT".equals(miForm.getRvb().getViewTypeCode()))
						{
							// Only fields that are no longer found in the source, and are not of a
							// kind that cannot be detected, reach this point.
							rftb1.setStatusCode("DISCONNECTED");
							rftm.updateReportFieldTemplate(DBA, rftb1);
						}
					}
				}

				if("EXCELREPORT".equals(miForm.getRvb().getViewTypeCode()))
				{
					miForm.getViewEditData().load(DBA, languageInfo, miForm, templateMap);	
				}
			}

			miForm.setAvailableFields(availableFields);

			// An empty result leaves whatever template map the form already holds.
			if(templateMap.size() > 0)
			{
				miForm.setTemplateMap(templateMap);
			}

			ReportSourceFilterManager rsfm = new ReportSourceFilterManager();
			
			ArrayList sourceFilterssList = rsfm.selectReportSourceFilters(DBA, miForm.getRvb().getSourceId(), null, null);

			fieldMap = new HashMap();
			ReportSourceFilterBean sourceFilterBean = null;

      for (int i = 0; i < sourceFilterssList.size(); i++) {
        sourceFilterBean = (ReportSourceFilterBean) sourceFilterssList.get(i);
        // Used as a set, so each internal reference type appears once. The list order follows
        // HashMap iteration.
        fieldMap.put(sourceFilterBean.getInternalRefType(), sourceFilterBean.getInternalRefType());
      }

			miForm.setSourceFiltersList(new ArrayList(fieldMap.keySet()));
			
			if("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()))
			{
				// Composite view fields are saved on the same connection before the commit. If
				// errors are returned, the method returns before the commit.
				ActionErrors errors = saveViewFields(DBA, miForm);
				if(errors != null)
				{
					return errors;
				}
			}

			DBA.commit();
		}
		catch(ActionErrorsException aee)
		{
			// These errors are returned as they are, without being logged.
			return aee.getErrors();
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		finally
		{
			// A separate try, so a failure here does not stop the main connection from being
			// disconnected.
			try
			{
				if(sourceDBA != null)
				{
					sourceDBA.disconnect();
				}
			}
			catch(Exception e1)
			{
				logger.error(e1);
			}

			try
			{
				if(DBA != null)
				{
					DBA.disconnect();
				}
			}
			catch(Exception e1)
			{
				logger.error(e1);
			}
		}

		logger.debug("loadViewFields() completed successfully");

		return null;
	}

    /**
     * Validates and saves the view field held in the form. It returns null on success and the
     * collected ActionErrors otherwise. Any exception is reduced to a single "error.process.save"
     * message. When showFormulaDetail is false, formula failures hide the database error and SQL.
     */
    public static ActionErrors saveViewField(MIForm form, final boolean showFormulaDetail) {

        // Created lazily, so a null value at the end of validation means no problems were found.
        ActionErrors errors = null;
        DBAction dbActionMain = null;
        DBAction dbAction = null;

        logger.debug("Entering saveViewField()");

        try {
            final boolean isCube = ("CUBE".equals(form.getRvb().getViewTypeCode()));
            final boolean isProcedure = ("PROCEDURE".equals(form.getRvb().getViewTypeCode()));
            final boolean isThirdParty = ("THIRDPARTY".equals(form.getRvb().getViewTypeCode()));

            final ReportFieldTemplateBean fieldTemplate = form.getRftb();

            // A field without a relationship type code, whether null or blank, is treated as a
            // connection field. Every other field is a connection parameter or a calculated field.
            final boolean isConnectionField = (fieldTemplate.getRefRltshpTypeCode() == null ||
                    fieldTemplate.getRefRltshpTypeCode().trim().length() == 0);

            final boolean isConnectionParameter = ("PARAMETER".equals(fieldTemplate.getFieldTypeCode()) &&
                    "FIELDPARAMETER".equals(fieldTemplate.getRefRltshpTypeCode()));

            if (isConnectionField) {
                if (fieldTemplate.getShortDescription() == null ||
                        fieldTemplate.getShortDescription().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("DEFINITION", new ActionError("error.reports.missing.field", "Business Name"));
                }
                if (fieldTemplate.getGroupCode() == null ||
                        fieldTemplate.getGroupCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("DEFINITION", new ActionError("error.reports.missing.field", "Category"));
                }
                if (fieldTemplate.getFieldTypeCode() == null ||
                        fieldTemplate.getFieldTypeCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("DEFINITION", new ActionError("error.reports.missing.field", "Field Type"));
                }
            }

            if (DateFormatter.class.getName().equals(fieldTemplate.getCustomDataType())) {
                // The format parameter map is keyed by formatter class name plus a suffix, for
                // example the DateFormatter class name followed by "|DATEFORMAT".
                final String dateFormatType = form.getFormatParameterMap().get(fieldTemplate.getCustomDataType() +
                        "|DATEFORMAT");

                if ("CUSTOM".equals(dateFormatType)) {
                    final String dateFormat = form.getFormatParameterMap().get(
                            fieldTemplate.getCustomDataType() + "|CUSTOMFORMAT")
                    ;

                    // The pattern is checked only by constructing a SimpleDateFormat. An invalid
                    // pattern throws IllegalArgumentException, a null pattern throws
                    // NullPointerException, and both are reported as a format error.
                    try {
                        new SimpleDateFormat(dateFormat);
                    } catch (final Exception e) {
                        if (errors == null) {
                            errors = new ActionErrors();
                        }
                        errors.add("FORMAT", new ActionError("error.reports.date.format"));
                    }
                }
            }

            if (isConnectionField) {
                if ((fieldTemplate.getAccessCode() == null
                        || fieldTemplate.getAccessCode().trim().length() == 0)) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("ACCESS", new ActionError("error.reports.missing.field", "Access Code"));
                }
            } else if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(fieldTemplate)) {
                if (form.getFilterGroupSourceFilter() != null) {
                    // The selected source filters are joined with a trailing separator, so
                    // {"A","B"} becomes "A|B|". When none are selected, the filter code is
                    // cleared.
                    final StringBuffer sourceFilter = new StringBuffer(200);
                    final String[] filters = form.getFilterGroupSourceFilter();
                    for (final String filter : filters) {
                        sourceFilter.append(filter);
                        sourceFilter.append("|");
                    }

                    fieldTemplate.setAccessFilterCode(sourceFilter.toString());
                } else {
                    fieldTemplate.setAccessFilterCode(null);
                }
            }

            // The edited template must already be in the template map under its id. If it is
            // missing, the NullPointerException below ends in the generic save error.
            final ReportFieldTemplateBean prevTemplate =
            form.getTemplateMap().get(fieldTemplate.getFieldTemplateId());

            final List defaultAccessFiltersList = MIReportProcess.parseAccessFilterList(form.getRvb().getDefaultFilterCode());

            // Because this warning goes into the error list, it stops the save just as a
            // validation error does. It fires only when the old access filter was one of the
            // view's default filters and the edited template now has a different one.
            if (prevTemplate.getAccessFilterCode() != null &&
                    defaultAccessFiltersList.contains(prevTemplate.getAccessFilterCode()) &&
                    !prevTemplate.getAccessFilterCode().equals(fieldTemplate.getAccessFilterCode())) {
                // Warn that an access filter used as a default filter has been changed
                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add("ACCESS", new ActionError("mi.text.view.field.updateaccessfilter.enabledasdefaultfilter.warning"));
            }

            // Hierarchy handling applies only to typed dimensions in views that are not procedure,
            // third-party or cube views.
            final boolean hierarchyFieldType = (!isProcedure
                    && !isThirdParty
                    && !isCube
                    && "DIMENSION".equals(form.getRftb().getFieldTypeCode())
                    && !"FILTER".equals(form.getRftb().getFieldTypeCode())
                    && form.getRftb().getDataTypeCode() != null
                    && form.getRftb().getDataTypeCode().trim().length() > 0);

            if (hierarchyFieldType) {
                // If the field isn't a dimension, drilling radio is useless
                if (!"DIMENSION".equals(fieldTemplate.getFieldTypeCode())) {
                    form.setDrillRadio(false);
                }
                // If the field doesn't drill down to anything, don't allow drilling down to flag to true.
                if (fieldTemplate.getChildFieldTemplateId() == null ||
                        Const.ZERO.equals(fieldTemplate.getChildFieldTemplateId())) {
                    form.setDrillRadio(false);
                }

                // Any status other than OPEN or DRAFT is forced back to DRAFT when hierarchy
                // settings are saved.
                if (!"OPEN".equals(fieldTemplate.getStatusCode()) &&
                        !"DRAFT".equals(fieldTemplate.getStatusCode())) {
                    fieldTemplate.setStatusCode("DRAFT");
                }

                // The child link is cleared before levels are assigned, so assignHierarchyLevels
                // sees the final drill setting.
                if (!form.isDrillRadio()) {
                    fieldTemplate.setChildFieldTemplateId(null);
                }

                assignHierarchyLevels(form);
            }

            dbActionMain = new DBAction();

            if (!isCube && !isThirdParty) {
                // The source connection is opened only for views that are not cube or third-party
                // views. For those two types dbAction stays null.
                dbAction = new DBAction(dbActionMain, form.getRvb().getSourceId(), "Save View Field", false);
            }

            /******************  Connection Parameter Logic  *********************/

            if (isConnectionParameter) {
                if (fieldTemplate.getShortDescription() != null &&
                        fieldTemplate.getShortDescription().trim().length() != 0) {
                    // If no column name is filled in, generate one from the business name
                    if (fieldTemplate.getColumnName() == null ||
                            fieldTemplate.getColumnName().trim().length() == 0) {
                        // The business name is reduced to word characters, so "Start Date (UTC)"
                        // becomes "StartDateUTC". A name with no word characters falls back to
                        // "Parameter".
                        String columnName = fieldTemplate.getShortDescription();
                        columnName = columnName.replaceAll("\\W", "");
                        if (columnName.trim().length() == 0) {
                            columnName = "Parameter";
                        }

                        // The collision check upper-cases the name, but the numbered candidates
                        // "Name1" to "Name99" are looked up as built. If all 99 are taken, the
                        // exception ends in the generic save error.
                        if (form.getTemplateMap().containsKey(columnName.toUpperCase())) {
                            String baseColName = columnName;
                            columnName = null;
                            // look for a unique numbered name
                            final int maxCount = 100;
                            for (int i = 1; i < maxCount; i++) {
                                final String colName = baseColName + i;
                                if (form.getTemplateMap().containsKey(colName)) {
                                    continue;
                                } else {
                                    columnName = colName;
                                    break;
                                }
                            }
                            if (columnName == null) {
                                throw new Exception("Couldn't generate a field name!");
                            }
                        }

                        fieldTemplate.setColumnName(columnName);
                    }
                } else {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Business Name"));
                }
                if (fieldTemplate.getGroupCode() == null ||
                        fieldTemplate.getGroupCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Category"));
                }
                if (fieldTemplate.getStatusCode() == null ||
                        fieldTemplate.getStatusCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Status"));
                }
                // A parameter that is not in edit mode is reported as having no creation method.
                if (!form.isInEdit()) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Creation Method"));
                }

                // Type and formatter are derived from the converted data type. NUMERIC keeps
                // INTEGER with 0 decimals and otherwise uses DECIMAL with 2. Any other converted
                // type leaves the template as it is.
                final String theDataType = fieldTemplate.getConvertedDataType();
                if ("DATE".equals(theDataType)) {
                    fieldTemplate.setDataTypeCode("DATE");
                    fieldTemplate.setCustomDataType(DateFormatter.class.getName());
                } else if ("NUMERIC".equals(theDataType)) {
                    if ("INTEGER".equals(fieldTemplate.getDataTypeCode())) {
                        fieldTemplate.setFormatCode("INTEGER");
                        fieldTemplate.setDecimalCount(0);
                    } else {
                        fieldTemplate.setFormatCode("DECIMAL");
                        fieldTemplate.setDecimalCount(2);
                    }

                    fieldTemplate.setCustomDataType(NumericFormatter.class.getName());
                } else if ("TEXT".equals(theDataType)) {
                    fieldTemplate.setDataTypeCode("VARCHAR");
                    fieldTemplate.setCustomDataType(TextFormatter.class.getName());
                } else if ("TIMESTAMP".equals(theDataType)) {
                    fieldTemplate.setDataTypeCode("TIMESTAMP");
                    fieldTemplate.setCustomDataType(DateFormatter.class.getName());
                }
            }


            // Calculated field: validate it and make sure it has a column name
            if (!isConnectionField && !isConnectionParameter) {
                if (fieldTemplate.getShortDescription() != null &&
                        fieldTemplate.getShortDescription().trim().length() != 0) {
                    // If no column name is filled in, this is a new CalcField so we need to generate a column name
                    if (fieldTemplate.getColumnName() == null ||
                            fieldTemplate.getColumnName().trim().length() == 0) {
                        // This works like the parameter naming above, but an empty result falls
                        // back to the localised calculated-field label.
                        String columnName = fieldTemplate.getShortDescription();
                        columnName = columnName.replaceAll("\\W", "");
                        if (columnName.trim().length() == 0) {
                            columnName = UtilString.getResourceString("mi.text.calcfield");
                        }

                        // Template map keys are compared in upper case. Candidates get a space and
                        // a number, from "Name 1" to "Name 499", and running out throws, which
                        // ends in the generic save error.
                        if (form.getTemplateMap().containsKey(columnName.toUpperCase())) {
                            // FIELD NAME IS BEING USED! WE NEED TO HAVE A DIFFERENT NAME
                            final String baseColName = columnName;
                            columnName = null;
                            // look for a unique numbered name
                            final int maxCount = 500;
                            for (int i = 1; i < maxCount; i++) {
                                final String colName = baseColName + " " + i;
                                if (form.getTemplateMap().containsKey(colName.toUpperCase())) {
                                    continue;
                                } else {
                                    columnName = colName;
                                    break;
                                }
                            }
                            if (columnName == null) {
                                throw new Exception("Couldn't generate a field name!");
                            }
                        }
                        fieldTemplate.setColumnName(columnName);
                    }
                } else {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("CALCDEFINITION", new ActionError("error.reports.missing.field", "Business Name"));
                }

                if (fieldTemplate.getGroupCode() == null ||
                        fieldTemplate.getGroupCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("CALCDEFINITION", new ActionError("error.reports.missing.field", "Category"));
                }

                if (fieldTemplate.getStatusCode() == null ||
                        fieldTemplate.getStatusCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("CALCDEFINITION", new ActionError("error.reports.missing.field", "Status"));
                }

                // A calculated field must be a measure, dimension, filter or view-level filter
                // group.
                if (!(("MEASURE".equals(fieldTemplate.getFieldTypeCode())) ||
                        ("DIMENSION".equals(fieldTemplate.getFieldTypeCode())) ||
                        ("FILTER".equals(fieldTemplate.getFieldTypeCode())) ||
                        ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(fieldTemplate))) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("INITCALCFIELD", new ActionError("error.reports.missing.field", "Field Type"));
                }

                if (!form.isInEdit()) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("INITCALCFIELD", new ActionError("error.reports.missing.field", "Creation Method"));
                } else {
                    /************ Custom Function ****************/

                    if ("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode())) {
                        // This relies on dbAction, which is only opened for views that are not
                        // cube or third-party views.
                        final ActionErrors customFunctionErrors = validateCustomFunction(fieldTemplate,
                                form.getFnName(),
                                form.getTemplateMap(),
                                form.getArgValues(),
                                dbAction.getSourceId()
                        );

                        if (customFunctionErrors != null) {
                            if (errors == null) {
                                errors = customFunctionErrors;
                            } else {
                                errors.add(customFunctionErrors);
                            }
                        }

                        // A circular reference returns at once, so no later check runs. The
                        // finally block still closes both connections.
                        if (checkForCircularReferences(fieldTemplate, form.getTemplateMap())) {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CALCFIELD", new ActionError("mi.text.calculated.circularreferences"));
                            return errors;
                        }

                    } else if ("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())   ||
                            "SQL".equals(fieldTemplate.getRefRltshpTypeCode())) {
                        /**************  Calc Field  ****************/

                        if (checkForCircularReferences(fieldTemplate, form.getTemplateMap())) {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CALCFIELD", new ActionError("mi.text.calculated.circularreferences"));
                            return errors;
                        }

                        final Map tempFieldTemplateMap = new HashMap();
                        final Iterator fieldTemplateIterator = form.getTemplateMap().values().iterator();
                        ReportFieldTemplateBean par = null;

                        while (fieldTemplateIterator.hasNext()) {
                            final ReportFieldTemplateBean thisFieldTemplate = (ReportFieldTemplateBean)fieldTemplateIterator.next();

                            // Unattached templates are left out of the map passed to the formula
                            // test.
                            if ("UNATTACHED".equals(thisFieldTemplate.getStatusCode())) {
                                continue;
                            }

                            if ("DISCONNECTED".equals(fieldTemplate.getStatusCode())) {
                                continue;
                            }

                            tempFieldTemplateMap.put(thisFieldTemplate.getFieldTemplateId(), thisFieldTemplate);
                        }

                        String theProp;
                        // The formula test runs when the field has no data type yet, when the org
                        // parameter is unset, or when it parses as true, ignoring case. It is
                        // skipped only for a typed field whose parameter holds any other value.
                        theProp = OrgCache.getInstance().getOrgParm(Const.UNO, "VALIDATECALCONSAVE");

                        if (fieldTemplate.getDataTypeCode() == null
                                || theProp == null
                                || Boolean.parseBoolean(theProp)) {
                            final Map results = MIReportProcess.runFormulaTest(dbActionMain,
                                    dbAction,
                                    form.getIpPrimaryOrg(),
                                    form.getClientReferenceId(),
                                    form.getIpPerson(),
                                    form.getRvb().getViewId(),
                                    form.getRftb(),
                                    tempFieldTemplateMap,
                                    false);
                            // A FAILED aggregation gets its own message. Other failures report the
                            // formula error, and both include the ERROR and SQL values from the
                            // results.
                            if ("ERROR".equals(results.get("RESULT"))) {
                                if (errors == null) {
                                    errors = new ActionErrors();
                                }
                                if (!showFormulaDetail) {
                                    errors.add("CALCFIELD", new ActionError("mi.text.sqlinvalid"));
                                } else {
                                    // A FAILED aggregation gets its own message so the user can either
                                    // disable the aggregation or fix the formula
                                    if ("FAILED".equals(results.get("AGGREGATION"))) {
                                        errors.add("CALCFIELD", new ActionError("error.reports.view.field.sql.aggregation",
                                                results.get("ERROR"), results.get("SQL")));
                                    } else {
                                        errors.add("CALCFIELD",
                                                new ActionError("error.reports.view.field.formula",
                                                        results.get("ERROR"), results.get("SQL")));
                                    }
                                }
                            }

                            // Filter fields carry no data type, so all three type values are
                            // cleared whatever the test returned.
                            if ("FILTER".equals(fieldTemplate.getFieldTypeCode())) {
                                fieldTemplate.setDataTypeCode(null);
                                fieldTemplate.setCustomDataType(null);
                                fieldTemplate.setConvertedDataType(null);
                            } else {
                                final String matchingDataType = (String) results.get("DATA_TYPE_NAME");

                                // An UNKNOWN result means the formula type cannot be displayed,
                                // and this blocks the save.
                                if ("UNKNOWN".equals(matchingDataType)) {
                                    if (errors == null) {
                                        errors = new ActionErrors();
                                    }
                                    errors.add("CALCFIELD", new ActionError("error.reports.view.field.nodisplay"));
                                } else {
                                    fieldTemplate.setDataTypeCode(matchingDataType);
                                    // check to see the format is still valid

                                    boolean formatValid = false;
                                    final int nativeType = MIReportProcess.getMatchingNativeType(matchingDataType);

                                    // A native type of 0 means the data type has no match, so no
                                    // formatter can be chosen.
                                    if (nativeType == 0) {
                                        if (errors == null) {
                                            errors = new ActionErrors();
                                        }
                                        errors.add("CALCDEFINITION", new ActionError(
                                                "error.reports.view.field.nodisplay", "Format"));
                                    } else {
                                        final CustomFormatterList cfl = CustomFormatterList.getInstance();
                                        final CustomFormatter currentFormatter = cfl.getCustomFormatter(fieldTemplate.getCustomDataType());
                                        // The current formatter is kept only if it accepts the new
                                        // native type. Otherwise it is replaced with the default
                                        // formatter for that type.
                                        if (currentFormatter != null) {
                                            if (currentFormatter.acceptsNativeType(nativeType)) {
                                                formatValid = true;
                                            }
                                        }

                                        if (!formatValid) {
                                            fieldTemplate.setCustomDataType(cfl.getDefaultFormatter(nativeType).
                                                    getClass().getName());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if ("GROUPEDVALUES".equals(fieldTemplate.getRefRltshpTypeCode())) {
                            // A grouped-values field needs an associated field and at least one
                            // group. A validator exception is reported the same way as an empty
                            // group list.
                            if (fieldTemplate.getAssociatedFieldId() == null ||
                                    Const.ZERO.equals(fieldTemplate.getAssociatedFieldId())) {
                                // Without a field to apply to, no groups can be resolved, so stop the save
                                if (errors == null) {
                                    errors = new ActionErrors();
                                }

                                errors.add("CALCDEFINITION", new ActionError("mi.text.no.field.selected"));
                            } else {
                                // Make sure that groups have been defined
                                try {
                                    if (new CalculatedFieldValidator(fieldTemplate.getValidationFunctionName(), null,
                                            form.getRvb().getSourceId()).validateGroupedColumn().size() == 0) {
                                        if (errors == null) {
                                            errors = new ActionErrors();
                                        }
                                        errors.add("GROUPEDVALUES", new ActionError("mi.text.no.groups.defined"));
                                    }
                                } catch (final Exception e) {
                                    if (errors == null) {
                                        errors = new ActionErrors();
                                    }
                                    errors.add("GROUPEDVALUES", new ActionError("mi.text.no.groups.defined"));
                                }
                            }
                        } else if ("DATEHIERARCHY".equals(fieldTemplate.getRefRltshpTypeCode()) &&
                                (fieldTemplate.getAssociatedFieldId() == null ||
                                        Const.ZERO.equals(fieldTemplate.getAssociatedFieldId()))) {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CALCDEFINITION", new ActionError("mi.text.no.field.selected"));
                        }
                    }
                }
            }

            /******************** Converters  ******************/

            if (!isConnectionParameter && !isCube) {
                final String dataTypeCode = fieldTemplate.getDataTypeCode();
                String nativeType = null;

                final RefCodeList rcl = RefCodeList.getInstance();
                // The base native type is value2 of the first PRIMARY DATATYPE-to-NATIVETYPE
                // relationship for the data type. With no match, the converted data type is
                // cleared below.
                final ArrayList rcul = rcl.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataTypeCode);

                if (rcul.size() > 0) {
                    nativeType = ((RefCodeUtilBean)rcul.get(0)).getValue2();
                }

                if (nativeType != null) {
                    final ConverterList cl = ConverterList.getInstance();
                    Converter converter = null;
                    String returnType = null;
                    boolean converterError = false;

                    // Converters run as a chain in list order. Each one must accept the native
                    // type produced by the one before it, and its return type becomes the input
                    // for the next. The first incompatible converter stops the chain and leaves
                    // the converted data type unchanged.
                    converterLoop:
                    for (int i = 0; i < form.getFieldConverterList().size(); i++) {
                        converter = cl.getConverter(form.getFieldConverterList().get(i).
                                getClassName());
                        if (converter.acceptsNativeType(Converter.getNativeType(nativeType))) {
                            nativeType = Converter.getNativeType(converter.getReturnType());
                        } else {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CONVERTERS", new ActionError("error.reports.converter.incompatible"));
                            converterError = true;
                            break converterLoop;
                        }

                    }

                    // converted data type
                    if (!converterError) {
                        // With an empty converter list, this is the base native type from the
                        // lookup.
                        fieldTemplate.setConvertedDataType(nativeType);
                    }
                } else {
                    fieldTemplate.setConvertedDataType(null);
                }
            }

            // Every check above only collects errors, so no row is written unless all of them
            // pass. The DB connections are still closed in the finally block.
            if (errors != null) {
                return errors;
            }

            /*****  UPDATE DATABASE  *******/

            final ReportViewManager rvm = new ReportViewManager();
            final ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
            final ReportConstraintManager rcm = new ReportConstraintManager();
            final ReportFieldConverterManager rfcm = new ReportFieldConverterManager();
            final ReportFieldParameterManager rfparmm = new ReportFieldParameterManager();

            // A subview id of null or zero means no subview is attached. Only drag-and-drop views
            // lock the subview, which is looked up in the view elements by its id as a string.
            if (!(fieldTemplate.getSubViewId() == null || Const.ZERO.equals(fieldTemplate.getSubViewId()))) {
                // If it's drag and drop we've got a subview connected, so we need to lock the subview.  Lookup the subview in the map.
                if ("DRAGANDDROP".equals(form.getRvb().getViewTypeCode())) {
                    final ViewElementWrapperBean vewb = form.getViewElements().
                            get(fieldTemplate.getSubViewId().toString());
                    vewb.getReportView().setViewStatusCode("LOCKED");
                    rvm.updateReportView(dbActionMain, vewb.getReportView());
                    vewb.getReportView().resetEBChangeStat();
                }
            }

            // A change state of 1 means update and 2 means insert. Any other value writes nothing
            // for the template itself, but the constraints and converters below are still
            // replaced.
            switch (fieldTemplate.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE:
                    // update
                    rftm.updateReportFieldTemplate(dbActionMain, fieldTemplate);
                    break;
                case EntityBean.EBC_INSERT:
                    // insert
                    if (fieldTemplate.getViewId() == null) {
                        // A view id already on the template is kept. Only a missing one is taken
                        // from the form's view.
                        fieldTemplate.setViewId(form.getRvb().getViewId());
                    }

                    // The new id must be assigned before the insert. The constraint rows below use
                    // getFieldTemplateId() as their entity id, so they depend on this step having
                    // run.
                    fieldTemplate.setFieldTemplateId(getNextFieldTemplateId(dbActionMain));
                    fieldTemplate.setFieldUUID(UUID.randomUUID().toString());
                    rftm.insertReportFieldTemplate(dbActionMain, fieldTemplate);
                    break;
                default:
                    break;
            }

            fieldTemplate.resetEBChangeStat();

            final List l = new ArrayList();
            ReportConstraintBean[] cons = null;
            ReportConstraintBean cons2 = null;

            // MANDATE

            if ("GLOBAL".equals(fieldTemplate.getAccessCode())) {
                final String mandateField = form.getConstraintMap().get("MANDATEFIELD");
                if (mandateField != null && mandateField.trim().length() > 0) {
                    cons2 = new ReportConstraintBean();
                    cons2.setViewId(form.getRvb().getViewId());
                    cons2.setConstraintTypeCode("MANDATEFIELD");
                    cons2.setConstraintEntityTypeCode("COLUMN");
                    cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                    cons2.setConstraintRequired(mandateField);
                    l.add(cons2);
                }

                final String mandateFilter = form.getConstraintMap().get("MANDATEFILTER");
                if (mandateFilter != null && mandateFilter.trim().length() > 0) {
                    cons2 = new ReportConstraintBean();
                    cons2.setViewId(form.getRvb().getViewId());
                    cons2.setConstraintTypeCode("MANDATEFILTER");
                    cons2.setConstraintEntityTypeCode("COLUMN");
                    cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                    cons2.setConstraintRequired(mandateFilter);
                    l.add(cons2);
                }
            }

            if ("MEASURE".equals(fieldTemplate.getFieldTypeCode()) && "SEMIADDITIVE".equals(form.getAdditiveRadio())) {
                // AGGREGATION

                final String[] constraintNames = new String[] { "SUM", "AVERAGE", "ADVANCED" };

                for (int i = 0; i < constraintNames.length; i++) {
                    // One AGGREGATION row is written for each of SUM, AVERAGE or ADVANCED whose
                    // map value is exactly "true".
                    if ("true".equals(form.getConstraintMap().get("AGGREGATION|" + constraintNames[i]))) {
                        cons2 = new ReportConstraintBean();
                        cons2.setViewId(form.getRvb().getViewId());
                        cons2.setConstraintTypeCode("AGGREGATION");
                        cons2.setConstraintEntityTypeCode("COLUMN");
                        cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                        cons2.setConstraintRequired(constraintNames[i]);
                        l.add(cons2);
                    }
                }

                // SUM & AVERAGE

                final boolean _isFieldconstraints = new Boolean(form.getConstraintMap()
                        .get("FIELDCONSTRAINTS")).booleanValue();
                if (_isFieldconstraints) {
                    final Iterator it = form.getConstraintMap().keySet().iterator();
                    String fref;
                    String key;

                    while (it.hasNext()) {
                        key = (String)it.next();
                        final String value = form.getConstraintMap().get(key);
                        // A key such as "SUM|42" gives related column id 42 through substring(4),
                        // and "AVERAGE|42" gives 42 through substring(8). A non-numeric suffix
                        // throws NumberFormatException, which is caught below before the commit is
                        // reached.
                        if (key.startsWith("SUM|")) {
                            if (value != null && value.trim().length() != 0) {
                                cons2 = new ReportConstraintBean();
                                cons2.setViewId(form.getRvb().getViewId());
                                cons2.setConstraintTypeCode("SUM");
                                cons2.setConstraintEntityTypeCode("COLUMN");
                                cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                                cons2.setRelatedEntityTypeCode("COLUMN");
                                fref = key.substring(4);
                                cons2.setRelatedEntityId(Integer.valueOf(fref));
                                cons2.setConstraintRequired(value);
                                l.add(cons2);
                            }
                        } else if (key.startsWith("AVERAGE|")) {
                            if (value != null && value.trim().length() != 0) {
                                cons2 = new ReportConstraintBean();
                                cons2.setViewId(form.getRvb().getViewId());
                                cons2.setConstraintTypeCode("AVERAGE");
                                cons2.setConstraintEntityTypeCode("COLUMN");
                                cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                                cons2.setRelatedEntityTypeCode("COLUMN");
                                fref = key.substring(8);
                                cons2.setRelatedEntityId(Integer.valueOf(fref));
                                cons2.setConstraintRequired(value);
                                l.add(cons2);
                            }
                        }
                    }
                }
            }

            // DELETE ALL CONSTRAINTS FOR THE COLUMN As we will replace them all below.

            rcm.deleteReportConstraints(dbActionMain, form.getRvb().getViewId(), fieldTemplate.getFieldTemplateId());

            for (int i = 0; i < l.size(); i++) {
                rcm.insertReportConstraint(dbActionMain, (ReportConstraintBean)l.get(i));
            }

            // The form is refreshed with the constraints of the whole view, not only this column.
            form.setConstraintList(rcm.selectReportConstraints(dbActionMain, form.getRvb().getViewId()));

            // delete and insert the converters

            rfcm.deleteViewFieldConverters(dbActionMain, form.getRvb().getViewId(), fieldTemplate.getFieldTemplateId());
            rfparmm.deleteReportFieldParameters(dbActionMain, form.getRvb().getViewId(), null,
                    "REPORTFIELDTEMPLATE", fieldTemplate.getFieldTemplateId(), null);

            // save the converters
            saveConverters(dbActionMain, fieldTemplate, form.getRvb(), form.getFieldConverterList(), form.getFieldParameterMap());

            // This is the only commit. Every earlier return leaves this method's writes
            // uncommitted.
            dbActionMain.commit();
        } catch (final Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            final ActionErrors newErrors = new ActionErrors();
            newErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

            return newErrors;
        } finally {
            // Each connection is closed in its own try, so a failure closing one still lets the
            // other close.
            try {
                if (dbAction != null) { dbAction.disconnect(); }
            } catch (final Exception e) {
                logger.error(e);
            }
            try {
                if (dbActionMain != null) { dbActionMain.disconnect(); }
            } catch (final Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveViewField() completed successfully");
        return null;
    }
	
	/**
	 * Converters are stored in list order with sequence numbers starting at 1. When pParameters is
	 * null, only the converters are inserted and no parameter rows are written.
	 */
	public static void saveConverters(DBAction pDb, ReportFieldTemplateBean pBean, ReportViewBean pRvb, List<ReportFieldConverterBean> pConverters, Map<String, Object> pParameters) throws Exception
	{
		ReportFieldConverterManager rcm = new ReportFieldConverterManager();
		ReportFieldParameterManager rpm = new ReportFieldParameterManager();
		ReportFieldParameterBean rpb = null;
		ReportFieldParameterBean removeRpb = null;
		// Used to look up the parameter list of each converter class
		ConverterList converters = ConverterList.getInstance();
		UserInputParameters currentCollectionConverter = null;
		List<UserInputParameters.Parameter> currentParameterList = null;
		ReportFieldConverterBean rfcb;
		for (int i = 0; i < pConverters.size(); i++)
		{
			rfcb = pConverters.get(i);
			rfcb.setSequenceNumber(new Integer(i + 1));
			rcm.insertReportFieldConverter(pDb, rfcb);
			if (pParameters != null)
			{
				currentCollectionConverter = converters.getConverter(rfcb.getClassName());
				currentParameterList = currentCollectionConverter.getParameters();
				// Insert the converter's parameters from pParameters
				if (currentParameterList != null)
				{
					// One bean is reused for every parameter of this converter; only the key and
					// value change between inserts.
					rpb = new ReportFieldParameterBean();
					rpb.setViewId(pRvb.getViewId());
					rpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
					rpb.setEntityId(pBean.getFieldTemplateId());
					rpb.setClassName(rfcb.getClassName());
					rpb.setUserVisible(Boolean.TRUE);
					for (UserInputParameters.Parameter currentParameter : currentParameterList)
					{
						rpb.setParameterKey(currentParameter.getUniqueKey());
						// The user supplied value of the current parameter, if present, will be in pParameters
						Object parmValue = pParameters.get(rfcb.getClassName() + "|" + currentParameter.getUniqueKey());
						if (parmValue == null)
							rpb.setParameterValue(null);
						else
							rpb.setParameterValue(parmValue.toString());
						rpm.insertReportFieldParameter(pDb, rpb);
					}
				}
			}
		}
	}

	
	/**
	 * Returns true when pCurrent refers back to itself, directly or through other templates in
	 * pTemplates.
	 */
	public static boolean checkForCircularReferences(ReportFieldTemplateBean pCurrent, Map<Integer, ReportFieldTemplateBean> pTemplates)
	{
		logger.debug("Checking for circular references in: " + pCurrent.getFieldTemplateId());
		return parseCalculation(pCurrent, pCurrent.getFieldTemplateId(), pTemplates, 0);
	}
	
	/**
	 * Follows field references depth-first from pFieldTemplateId. It returns true as soon as any
	 * chain reaches pCurrent's id. Recursion stops at a template missing from pTemplates, at one
	 * with no calculation, or at one whose type is not a calc or custom function.
	 */
	public static boolean parseCalculation(ReportFieldTemplateBean pCurrent, Integer pFieldTemplateId, Map<Integer, ReportFieldTemplateBean> pTemplates, int pRecursionLevel)
	{
		ReportFieldTemplateBean checkField = pTemplates.get(pFieldTemplateId);
		
		// Tricky initial loop:
		// The current template cannot be in the list of pTemplates so by default it will never match on recursion back
		// to itself. So when checking the initial field (recursionLevel == 0) set it to the current, otherwise
		// a check field of 1 -> 2 -> 3 -> 1 will not report.
		if (pRecursionLevel == 0)
			checkField = pCurrent;

		// If the check field is not null, and it is a calc, scan its expression looking for field references
		if ((checkField != null) && (checkField.getValidationFunctionName() != null))
		{
			// Check a simple calc field (like [Total Staff] * 100 / [Total Degrees])
			if (("CALCFIELDSIMPLE".equals(checkField.getRefRltshpTypeCode())) || ("CALCFIELD".equals(checkField.getRefRltshpTypeCode())))
			{
				// Group 1 is the reference type and group 2 its id; only "FIELD" references are
				// followed.
				Matcher m = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(checkField.getValidationFunctionName());
				ArrayList<String[]> matches = new ArrayList<String[]>();
				String[] matchValues = null;
				while (m.find())
				{
					String[] results = {m.group(1), m.group(2)};
					matches.add(results);
				}

				// Now loop through the list of found references and recurse into the templates looking for the "original" field
				Integer templateId = null;
				for (int i = 0; i < matches.size(); i++)
				{
					matchValues = matches.get(i);
					if ("FIELD".equals(matchValues[0]))
					{
						logger.debug("Checking " + pRecursionLevel + " " + i + ": " + matchValues[1] + " Function: " + checkField.getValidationFunctionName() + " Field Name: " + checkField.getShortDescription());
						// A non-numeric id throws NumberFormatException to the caller.
						templateId = Integer.valueOf(matchValues[1]);
						if (templateId.equals(pCurrent.getFieldTemplateId()))
						{
							logger.debug("Circular Reference found at depth " + pRecursionLevel + " in node: " + pFieldTemplateId);
							return true;
						}
						else
						{
							if (parseCalculation(pCurrent, templateId, pTemplates, pRecursionLevel + 1))
								return true;
						}
					}
				}
			}
			// Custom Function
			else if (("CUSTOMFUNCTION".equals(checkField.getRefRltshpTypeCode())) || ("CUSTOMFUNCTIONREPORT".equals(checkField.getRefRltshpTypeCode())))
			{
				CustomFunction cf = null;
				Matcher m = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(checkField.getValidationFunctionName());
				if (m.matches())
				{
					
					// Find the custom function definition corresponding to the name found in the calc
					try
					{
						// A failed lookup is only logged; cf stays null and the template counts as
						// having no circular reference.
						cf = CustomFunctionList.getInstance().getFunction(m.group(1));
					}
					catch (Exception e)
					{
						logger.error("Couldn't find Custom Function: " + m.group(1));
						e.printStackTrace();
					}
					if (cf != null)
					{
						// For each argument/parameter in the function definition, look for its field reference in the calc
						String functionBody = m.group(2);
						CustomFunction.Argument a = null;
						Matcher argMatcher = null;
						for (int i = 0; i < cf.getArguments().size(); i++)
						{
							// Get argument i in the list
							a = cf.getArguments().get(i);
							// Look for its data in the function body by scanning for {index, based on the arguments position in the list
							argMatcher = Pattern.compile("\\{" + a.getIndex() + "\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}").matcher(functionBody);
							if (argMatcher.find())
							{
								// Only column arguments hold a field template id
								if ("COLUMN".equals(argMatcher.group(1)))
								{
									logger.debug("Checking " + pRecursionLevel + " " + i + ": " + argMatcher.group(2) + " Function: " + checkField.getValidationFunctionName());
									// Try converting the string inside the tags to an Integer when checking
									Integer templateId = Integer.valueOf(argMatcher.group(2));
									// If it matches the "field" template id this is a reference back to the original field -> circular reference
									if (templateId.equals(pCurrent.getFieldTemplateId()))
									{
										logger.debug("Circular Reference found at depth " + pRecursionLevel + " in node: " + pFieldTemplateId);
										return true;
									}
									// Keep chasing 
									else if (parseCalculation(pCurrent, templateId, pTemplates, pRecursionLevel + 1))
										return true;
								}
							}
							else
								return false;
						}
					}
					else
						return false;
				}
				else
					return false;
			}
		}
		return false;
	}
	
	/**
	 * Obtains the next available field template id in its own transaction.
	 * 
	 * @return the next field template id, or null if it could not be obtained
	 */
	public static Integer getNextFieldTemplateId()
	{
		return getNextFieldTemplateId(null);
	}
	
	/**
	 * Opens and commits its own DBAction only when pDb is null; a passed-in pDb is left for the
	 * caller to commit and disconnect. Any failure is logged and null is returned.
	 */
	public static Integer getNextFieldTemplateId(DBAction pDb)
	{
		Integer nextFieldTemplateId = null;
		boolean doTransaction = pDb == null;
		try
		{
			if (doTransaction)
				pDb = new DBAction();
			nextFieldTemplateId = SeqManager.getNextObjectiveId(pDb);
			if (doTransaction)
				pDb.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if ((doTransaction) && (pDb != null))
					pDb.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		return nextFieldTemplateId;
	}
	
	public static ActionErrors saveViewFields(DBAction pDb, MIForm pMIForm)
	{
		return saveViewFields(pDb, pMIForm, pMIForm.getTemplateMap());
	}
	
	/**
	 * When pDb is null this method opens, commits and disconnects its own DBAction; otherwise the
	 * caller owns the transaction. Returns null on success, or an "error.process.save" error. On
	 * failure the commit is skipped.
	 */
	public static ActionErrors saveViewFields(DBAction pDb, MIForm pMIForm, Map pTemplateMap)
	{
		ReportFieldTemplateBean currentRFTB = null;
		boolean doTransaction = pDb == null;
		logger.debug("Entering saveViewFields()");
		try
		{
			if (doTransaction)
				pDb = new DBAction();
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			ReportFieldManager rfm = new ReportFieldManager();
			ReportFilterManager rfilm = new ReportFilterManager();
			for (Iterator i = pTemplateMap.values().iterator(); i.hasNext();)
			{
				currentRFTB = (ReportFieldTemplateBean) i.next();
				// Skipped templates keep their change status, because the reset below is never
				// reached for them.
				if(("UNATTACHED".equals(currentRFTB.getStatusCode())) || ("DISCONNECTED".equals(currentRFTB.getStatusCode())))
					continue;
				
				// Status 1 updates and status 2 inserts; any other status writes nothing.
				switch (currentRFTB.getEBChangeStat())
				{
					case EntityBean.EBC_UPDATE:
						// Updated field
						rftm.updateReportFieldTemplate(pDb, currentRFTB);
						break;
					case EntityBean.EBC_INSERT:
						// Assign an id to a new field that doesn't have one yet
						if (currentRFTB.getFieldTemplateId() == null)
						{
							// If the id cannot be obtained this is null, since
							// getNextFieldTemplateId swallows its errors.
							currentRFTB.setFieldTemplateId(getNextFieldTemplateId(pDb));
							currentRFTB.setFieldUUID(UUID.randomUUID().toString());
						}
						// New field
						rftm.insertReportFieldTemplate(pDb, currentRFTB);
						break;
					default:
						break;
				}
				// Resetting after the write keeps a later save from repeating the same insert or
				// update.
				currentRFTB.resetEBChangeStat();
			}
			
			if(pMIForm != null)
			{
				ViewLevelFilterTemplateCollection deleteCollection = null;
				ViewLevelFilterTemplateBean deleteVfltb = null;
			                       
				// The differentiate call must run before the copy below. After the copy both lists
				// hold the same templates, and no removed filter would be deleted.
				deleteCollection = ViewLevelFilterTemplateCollection.differentiate(pMIForm.getViewEditData().getWorkingFilterFieldTemplates(), pMIForm.getViewEditData().getFilterFieldTemplates());
				for (Iterator iter = deleteCollection.flatten().iterator(); iter.hasNext();)
				{
					deleteVfltb = (ViewLevelFilterTemplateBean) iter.next();
					// Remove filter templates that are no longer in the working list
					rftm.deleteReportFieldTemplate(pDb, deleteVfltb.getBean());
				}
				
				// Copy the "working" list into the "real" list before saving
				pMIForm.getViewEditData().getFilterFieldTemplates().copy(pMIForm.getViewEditData().getWorkingFilterFieldTemplates());
				
				// save what is left in the view's filter collection (the defined view filters)
				pMIForm.getViewEditData().save(pDb, pMIForm);
				
				pMIForm.setRftb(null);
			}
			
			if (doTransaction)
				pDb.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errs;
		}
		finally
		{
			try
			{
				if ((doTransaction) && (pDb != null))
					pDb.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		logger.debug("saveViewFields() completed successfully");

		return null;
	}

	/**
	 * Errors are reported with the same "error.process.save" key as saveViewFields.
	 */
	public static ActionErrors loadProcedureColumns(DBAction pDb, MIForm pMIForm)
	{
		boolean doTransaction = pDb == null;
		logger.debug("Entering loadProcedureColumns()");
		DBAction metadataDB = null;
		try
		{
			if (doTransaction)
				pDb = new DBAction();
			// Metadata is read over a separate connection to the view's source. It is disconnected
			// in finally whether or not pDb is owned here.
			metadataDB = new DBAction(pDb, pMIForm.getRvb().getSourceId(), "Load Procedure Columns", false);
			ArrayList<Map<String, Object>> columns = getProcedureColumns(pDb, metadataDB, pMIForm.getRvb());
			pMIForm.setProcedureMeta(columns);
			
			logger.debug("===== Columns Loaded: " + columns.size());
			if(logger.isDebugEnabled())
			{
				Map<String, Object> cField = null;
				for(int i = 0; i < columns.size(); i++)
				{
					cField = columns.get(i);
					logger.debug("Column " + i +": " + cField.get("COLUMN_NAME") + " " + cField.get("TYPE_NAME"));
				}
			}
			
			if (doTransaction)
				pDb.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errs;
		}
		finally
		{
			try
			{
				if (metadataDB != null)
					metadataDB.disconnect();
				if ((doTransaction) && (pDb != null))
					pDb.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		logger.debug("loadProcedureColumns() completed successfully");

		return null;
	}
	
	public static ArrayList<Map<String, Object>> getProcedureColumns(DBAction pDb, DBAction pMetaDataDb, ReportViewBean pRvb) throws Exception
	{
		String idQuoteString = pMetaDataDb.getDBInfo().getIdentifierQuoteString();
		String delimitStart = idQuoteString;
		String delimitEnd = idQuoteString;
		// A two-character quote string is split into distinct start and end delimiters, e.g. "[]"
		// gives "[" and "]".
		if(idQuoteString.length() == 2)
		{
			delimitStart = idQuoteString.substring(0, 1);
			delimitEnd = idQuoteString.substring(1, 2);
		}
		
		ReportViewBean.ViewDefinition viewDef = pRvb.parseViewName();
		
		ResultSet columnMetaData = null;
		Map cFielddbMetaData = new HashMap();

		ArrayList<Map<String, Object>> cleansedFieldList = new ArrayList<Map<String, Object>>();

		// Collect the procedure column metadata from the JDBC source
		logger.debug("Retreiving MetaData from Database Schema for Stored Procedure: " + viewDef.SchemaName + " " + viewDef.ViewName);
		// A null catalog means no catalog filter, and a null column pattern returns every column
		// of the procedure.
		columnMetaData = pMetaDataDb.getMetaData().getProcedureColumns(null, viewDef.SchemaName, viewDef.ViewName, null);
		int index = 1;
		while (columnMetaData.next())
		{
			cFielddbMetaData = new HashMap<String, Object>();
			// INDEX is 1-based, in the order the driver returns the rows.
			cFielddbMetaData.put("INDEX", index);
			// Columns 4 to 10 of the JDBC procedure-column result are COLUMN_NAME, COLUMN_TYPE,
			// DATA_TYPE, TYPE_NAME, PRECISION, LENGTH and SCALE. getInt gives 0 for SQL NULL.
			cFielddbMetaData.put("COLUMN_NAME", columnMetaData.getString(4));
			cFielddbMetaData.put("COLUMN_TYPE", new Integer(columnMetaData.getInt(5)));
			cFielddbMetaData.put("DATA_TYPE", new Integer(columnMetaData.getInt(6)));
			cFielddbMetaData.put("TYPE_NAME", columnMetaData.getString(7));
			cFielddbMetaData.put("PRECISION", new Integer(columnMetaData.getInt(8)));
			cFielddbMetaData.put("LENGTH", new Integer(columnMetaData.getInt(9)));
			cFielddbMetaData.put("SCALE", new Integer(columnMetaData.getInt(10)));

			cleansedFieldList.add(cFielddbMetaData);
			index++;
		}

		logger.debug("getProcedureColumns() completed successfully");

		return cleansedFieldList;
	}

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
				TreeMap queryColumnMap = (TreeMap)(form.getProcedureColumns()).clone();
	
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
    
   /**
    * Stores in the form's result map, for each template, how many distinct reports use it through
    * fields or filters. UNATTACHED and DISCONNECTED templates count 0. Returns null on success or
    * a load error.
    */
   public static ActionErrors preDeleteViewFields(MIForm theForm, Collection<ReportFieldTemplateBean> resultList) {
      DBAction dbAction = null;
      
      logger.debug("Entering preDeleteViewFields()");
      
      try {
         dbAction = new DBAction();
         ReportFieldManager rfm = new ReportFieldManager();
         ReportFilterManager rfim = new ReportFilterManager();
         ReportHeaderManager rhm = new ReportHeaderManager();
         Map<ReportFieldTemplateBean, Integer> resultMap = new HashMap<ReportFieldTemplateBean, Integer>();
         List<Integer> reportIDList = null;
         Iterator<ReportFieldTemplateBean> resultletIter = resultList.iterator();
         
         while (resultletIter.hasNext()) {
            ReportFieldTemplateBean rftb = resultletIter.next();
            reportIDList = new ArrayList<Integer>();
            if (!"UNATTACHED".equals(rftb.getStatusCode()) &&
                !"DISCONNECTED".equals(rftb.getStatusCode())) {
               reportIDList.addAll(rfm.getReportsIds(dbAction, rftb.getFieldTemplateId()));
               reportIDList.addAll(rfim.getReportIds(dbAction, rftb.getFieldTemplateId()));
            }
            // A report that uses the template as both a field and a filter counts once: ids [4, 9,
            // 4] give 2.
            Map<Integer, Object> rptIdMap = new HashMap<Integer, Object>();
            for (int i = 0; i < reportIDList.size(); i++) {
               rptIdMap.put(reportIDList.get(i), reportIDList.get(i));
            }
            resultMap.put(rftb, new Integer(rptIdMap.size()));
         }
         
         theForm.setResultMap(resultMap);
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("preDeleteViewFields() completed successfully");
   
      return null;
   }
   
   /**
    * Deletes the attached templates among the result map keys filled by preDeleteViewFields, with
    * their constraints, the reports that use them and child links to them. Everything shares one
    * DBAction and is committed only after every step succeeds. UNATTACHED and DISCONNECTED
    * templates are skipped. Returns null on success or a save error.
    */
   public static ActionErrors deleteViewFields(MIForm theForm) {
      DBAction dbAction = null;
      
      logger.debug("Entering deleteViewFields()");
      
      try {
         dbAction = new DBAction();
         ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
         ReportFieldManager rfm = new ReportFieldManager();
         ReportFilterManager rfim = new ReportFilterManager();
         ReportViewManager rvm = new ReportViewManager();
         ReportHeaderManager rhm = new ReportHeaderManager();
         ReportConstraintManager rcm = new ReportConstraintManager();
         ReportFieldTemplateBean rftb = null;
         List<Integer> tempList = null;
         Map<Integer, Integer> subViewIdMap = new HashMap<Integer, Integer>();
         Iterator<ReportFieldTemplateBean> attributeIter = null;
         Iterator<Integer> subViewIdIter = null;
         Map<Integer, Object> rptIdMap = new HashMap<Integer, Object>();
         for (ReportFieldTemplateBean resultTemplate : ((Map<ReportFieldTemplateBean, Integer>) theForm.getResultMap()).keySet()) {
            if (!"UNATTACHED".equals(resultTemplate.getStatusCode()) &&
                !"DISCONNECTED".equals(resultTemplate.getStatusCode())) {
               logger.info("Deleting ReportFieldTemplates from Parent View " + theForm.getRvb().getViewId() + ". Field should have been manually deleted to call this function");
               rftm.deleteReportFieldTemplate(dbAction, resultTemplate);
               rcm.deleteReportConstraints(dbAction, theForm.getRvb().getViewId(), resultTemplate.getFieldTemplateId());

               // Other templates stay in the template map, reset to UNATTACHED with no child link
               // or sort order and change status 2. Calculated, SQL and custom-function templates
               // are instead removed from the map by upper-cased column name.
               if (!"CALCFIELD".equals(resultTemplate.getRefRltshpTypeCode()) &&
                   !"SQL".equals(resultTemplate.getRefRltshpTypeCode()) &&
                   !"CUSTOMFUNCTION".equals(resultTemplate.getRefRltshpTypeCode())) {
                  resultTemplate.setStatusCode("UNATTACHED");
                  resultTemplate.setChildFieldTemplateId(null);
                  resultTemplate.setSortOrder(null);
                  resultTemplate.setEBChangeStat(EntityBean.EBC_INSERT);
               } else {
                  theForm.getTemplateMap().remove(resultTemplate.getColumnName().toUpperCase());
               }
               // Sub views are only tracked for drag-and-drop views; each one is checked after the
               // loop for remaining templates.
               if ((resultTemplate.getSubViewId() != null) &&
                   !Const.ZERO.equals(resultTemplate.getSubViewId())&&
                   "DRAGANDDROP".equals(theForm.getRvb().getViewTypeCode())) {
                  subViewIdMap.put(resultTemplate.getSubViewId(), resultTemplate.getSubViewId());
               }

               // Clears every child link that points at the deleted template, so no template in
               // the map keeps its id as a child.
               attributeIter = theForm.getTemplateMap().values().iterator();
               while (attributeIter.hasNext()) {
                  rftb = attributeIter.next();
                  if ((rftb.getChildFieldTemplateId() != null) &&
                          rftb.getChildFieldTemplateId().equals(resultTemplate.getFieldTemplateId())) {
                     rftb.setChildFieldTemplateId(null);
                  }
               }
               
               // Report ids from fields and filters go into one map, so each report header is
               // deleted once even when several deleted templates share it.
               tempList = rfm.getReportsIds(dbAction, resultTemplate.getFieldTemplateId());
               for (int i = 0; i < tempList.size(); i++) {
                  rptIdMap.put(tempList.get(i), tempList.get(i));
               }
               
               tempList = rfim.getReportIds(dbAction, resultTemplate.getFieldTemplateId());
               for (int i = 0; i < tempList.size(); i++) {
                  rptIdMap.put(tempList.get(i), tempList.get(i));
               }
            }
         }
         
         // Headers are deleted once, after the loop, for all collected reports, and the same
         // reports are dropped from the form's cache.
         rhm.deleteReportHeaders(dbAction, rptIdMap.keySet());
         theForm.removeCachedReports(rptIdMap.keySet());

         
         subViewIdIter = subViewIdMap.keySet().iterator();
         Map<Integer, ReportFieldTemplateBean> rftbList = null;
         ReportViewBean rvb = null;
         while (subViewIdIter.hasNext()) {
            Integer id = subViewIdIter.next();
            rftbList = rftm.selectReportFieldTemplates(dbAction, theForm.getRvb().getViewId(), id, false);
            // A sub view left with no templates is set back to OPEN; one with no wrapper in the
            // form's view elements is skipped.
            if (rftbList.size() == 0) {
               ViewElementWrapperBean wrapper = theForm.getViewElements().get(id.toString());
               if (wrapper == null) {
                  continue;
               }
               rvb = wrapper.getReportView();
               rvb.setViewStatusCode("OPEN");
               rvm.updateReportView(dbAction, rvb);
               rvb.resetEBChangeStat();
            }
         }
         
         // Reloaded so the form reflects the constraints deleted above.
         theForm.setConstraintList(rcm.selectReportConstraints(dbAction, theForm.getRvb().getViewId()));
         
         dbAction.commit();
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("deleteViewFields() completed successfully");
   
      return null;
   }
   
   // Numbers each chain of child field templates, starting at 1 from every field that is no other field's child.
   private static void assignHierarchyLevels(MIForm theForm) throws Exception {
      Iterator<ReportFieldTemplateBean> attributeIter = null;
      ReportFieldTemplateBean rftb = null;
      ReportFieldTemplateBean rootRftb = null;
      Map<Integer, ReportFieldTemplateBean> childTemplateIds = new HashMap<Integer, ReportFieldTemplateBean>();
      
      attributeIter = theForm.getTemplateMap().values().iterator();
      while (attributeIter.hasNext()) {
         rftb = attributeIter.next();
         
         // The form's current bean replaces the map entry with the same id, so its child link is
         // the one read.
         if (rftb.getFieldTemplateId().equals(theForm.getRftb().getFieldTemplateId())) {
            rftb = theForm.getRftb();
         }
         
         if ((rftb.getChildFieldTemplateId() != null) &&
             !Const.ZERO.equals(rftb.getChildFieldTemplateId())) {
            childTemplateIds.put(rftb.getChildFieldTemplateId(), rftb);
         } 
      }
      
      for (ReportFieldTemplateBean rootBean : theForm.getTemplateMap().values()) {
         // A field named as another field's child is never a root, so levels always start from the
         // top of a chain.
         if (childTemplateIds.containsKey(rootBean.getFieldTemplateId())) continue;
         
         // Example: chain A to B to C gives A 1, B 2, C 3. A null or zero child id ends the chain,
         // as does a child id missing from the template map.
         int nextHierarchyLevel = 1;
         rootRftb = rootBean;
         while (true) {
            // The form's current bean receives the level in place of the map entry with the same
            // id.
            if (rootRftb.getFieldTemplateId().equals(theForm.getRftb().getFieldTemplateId())) {
               rootRftb = theForm.getRftb();
            }
            rootRftb.setHierarchyLevel(new Integer(nextHierarchyLevel));
            if (rootRftb.getChildFieldTemplateId() == null ||
                Const.ZERO.equals(rootRftb.getChildFieldTemplateId())) {
               break;
            }
            rootRftb = theForm.getTemplateMap().get(rootRftb.getChildFieldTemplateId());
            if (rootRftb == null) {
               break;
            }
            nextHierarchyLevel++;
         }
      }
   }
   
   /**
    * reportView is linked to its parent view by CLONED relationships. Returns the parent's reports
    * under "REPORTS" and subqueries under "SUBQUERIES". "DELETEDFIELDS" holds one row per parent
    * field whose linked field is missing from reportView, with the reports and subqueries that use
    * it.
    */
   public static Map<String,Object> checkViewForActivate(ReportViewBean reportView)
         throws ActionErrorsException {
      Map<String,Object> scheduledActions = new HashMap<String,Object>();
      
      ViewCache cache = ViewCache.getInstance();
      ReportViewBean pendingView = cache.getReportView(null, reportView.getParentViewId());
      
      Map<Integer, ReportViewBean> viewMap = new HashMap<Integer, ReportViewBean>();
      Map<ReportViewBean, List<ReportHeaderBean>> reportMap = new HashMap<ReportViewBean, List<ReportHeaderBean>>();
      Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
      viewMap.put(pendingView.getViewId(), pendingView);
      
      ActionErrors errors = loadViewReports(viewMap, reportMap, subqueryMap);
      if (errors != null)
         throw new ActionErrorsException(errors);
      
      scheduledActions.put("REPORTS", reportMap.get(pendingView));
      scheduledActions.put("SUBQUERIES", subqueryMap);
      
      DBAction dbAction = null;
      try {
         dbAction = new DBAction();
         Map<Integer, ReportFieldTemplateBean> pendingFieldMap = cache.getReportFieldTemplates(dbAction, reportView.getParentViewId(), null, false);
         Map<Integer, ReportFieldTemplateBean> fetchedFieldMap = cache.getReportFieldTemplates(dbAction, reportView.getViewId(), null, false);
         
         List<ReportViewRltshpBean> rltshpList = new ReportViewRltshpManager().selectReportViewRltshps(dbAction, reportView.getParentViewId(), reportView.getViewId(), new String[] { "CLONED" });
         Map<Integer, ReportViewRltshpBean> rltshpMap = new HashMap<Integer, ReportViewRltshpBean>();
         for (ReportViewRltshpBean rltshp : rltshpList) {
            // CLONED relationships hold field template ids as text: the parent column name has the
            // parent's id and the child column name the linked field's id. A non-numeric value
            // ends in a load error.
            rltshpMap.put(Integer.valueOf(rltshp.getParentColumnName()), rltshp);
         }
         
         List<ReportFieldTemplateBean> deletedFields = new ArrayList<ReportFieldTemplateBean>();
         ReportViewRltshpBean rltshp = null;
         for (ReportFieldTemplateBean checkField : pendingFieldMap.values()) {
            rltshp = rltshpMap.get(checkField.getFieldTemplateId());
            // Parent fields with no CLONED relationship are never reported as deleted.
            if (rltshp == null)
               continue;
            if (!fetchedFieldMap.containsKey(Integer.valueOf(rltshp.getChildColumnName()))) {
               deletedFields.add(checkField);
            }
         }
         
         Map<String, Object> fieldRow = null;
         ArrayList<Map<String, Object>> deletedRows = new ArrayList<Map<String, Object>>();
         List<ReportHeaderBean> fieldReports = null;
         Map<ReportHeaderBean, List<ReportHeaderBean>> fieldSubqueryMap = null;
         
         for (ReportFieldTemplateBean deleteField : deletedFields) {
            fieldReports = new ArrayList<ReportHeaderBean>();
            fieldSubqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
            errors = loadViewFieldReports(dbAction, deleteField.getFieldTemplateId(), fieldReports, fieldSubqueryMap, null);
            if (errors != null)
               throw new ActionErrorsException(errors);
            
            fieldRow = new HashMap<String, Object>();
            fieldRow.put("FIELD", deleteField);
            fieldRow.put("REPORTS", fieldReports);
            fieldRow.put("SUBQUERIES", fieldSubqueryMap);
            deletedRows.add(fieldRow);
         }
         scheduledActions.put("DELETEDFIELDS", deletedRows);
      } catch (ActionErrorsException e) {
         throw e;
      } catch (Exception e) {
         logger.error("Error: " + e, e);
         e.printStackTrace();
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
               new ActionError("error.process.load"));
      } finally {
         try {
            if (dbAction != null)
               dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e, e);
         }
      }
      return scheduledActions;
   }
   /**
    * Returns the view's reports and subqueries. When the view has a non-zero parent id that the
    * cache resolves, also returns "ROLLBACKADDEDFIELDS": one row per field of this view that no
    * CLONED relationship links to the parent, with the reports and subqueries that use it.
    */
   public static Map<String,Object> checkViewForEdit(ReportViewBean pendingView)
         throws ActionErrorsException {
      Map<String,Object> scheduledActions = new HashMap<String,Object>();
      
      ViewCache cache = ViewCache.getInstance();
      
      Map<Integer, ReportViewBean> viewMap = new HashMap<Integer, ReportViewBean>();
      Map<ReportViewBean, List<ReportHeaderBean>> reportMap = new HashMap<ReportViewBean, List<ReportHeaderBean>>();
      Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
      viewMap.put(pendingView.getViewId(), pendingView);
      
      ActionErrors errors = loadViewReports(viewMap, reportMap, subqueryMap);
      if (errors != null)
         throw new ActionErrorsException(errors);
      
      scheduledActions.put("REPORTS", reportMap.get(pendingView));
      scheduledActions.put("SUBQUERIES", subqueryMap);
      
      ReportViewBean parentView = null;
      DBAction dbAction = null;
      
      if ((pendingView.getParentViewId() != null) &&
          !Const.ZERO.equals(pendingView.getParentViewId())) {
         parentView = ViewCache.getInstance().getReportView(null, pendingView.getParentViewId());
      }
      
      if (parentView != null) {
         try {
            dbAction = new DBAction();
            Map<Integer, ReportFieldTemplateBean> fetchedFieldMap = cache.getReportFieldTemplates(dbAction, pendingView.getViewId(), null, false);
            
            List<ReportViewRltshpBean> rltshpList = new ReportViewRltshpManager().selectReportViewRltshps(dbAction, parentView.getViewId(), pendingView.getViewId(), new String[] { "CLONED" });
            Map<Integer, ReportViewRltshpBean> rltshpMap = new HashMap<Integer, ReportViewRltshpBean>();
            for (ReportViewRltshpBean rltshp : rltshpList) {
               // Keyed by child column name, this view's field id, where checkViewForActivate keys
               // by the parent's.
               rltshpMap.put(Integer.valueOf(rltshp.getChildColumnName()), rltshp);
            }
            
            List<ReportFieldTemplateBean> addedFields = new ArrayList<ReportFieldTemplateBean>();
            ReportViewRltshpBean rltshp = null;
            for (ReportFieldTemplateBean checkField : fetchedFieldMap.values()) {
               rltshp = rltshpMap.get(checkField.getFieldTemplateId());
               if (rltshp == null) {
                  addedFields.add(checkField);
               }
            }
            
            Map<String, Object> fieldRow = null;
            ArrayList<Map<String, Object>> rolledbackRows = new ArrayList<Map<String, Object>>();
            List<ReportHeaderBean> fieldReports = null;
            Map<ReportHeaderBean, List<ReportHeaderBean>> fieldSubqueryMap = null;
            
            for (ReportFieldTemplateBean newField : addedFields) {
               fieldReports = new ArrayList<ReportHeaderBean>();
               fieldSubqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
               errors = loadViewFieldReports(dbAction, newField.getFieldTemplateId(), fieldReports, fieldSubqueryMap, null);
               if (errors != null)
                  throw new ActionErrorsException(errors);
               
               fieldRow = new HashMap<String, Object>();
               fieldRow.put("FIELD", newField);
               fieldRow.put("REPORTS", fieldReports);
               fieldRow.put("SUBQUERIES", fieldSubqueryMap);
               rolledbackRows.add(fieldRow);
            }
            scheduledActions.put("ROLLBACKADDEDFIELDS", rolledbackRows);
         } catch (ActionErrorsException e) {
            throw e;
         } catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.process.load"));
         } finally {
            try {
               if (dbAction != null)
                  dbAction.disconnect();
            } catch (Exception e) {
               logger.error(e, e);
            }
         }
      }      
      return scheduledActions;
   }
   
   public static ActionErrors loadViewReports(ReportViewBean reportView, Map<ReportViewBean, List<ReportHeaderBean>> viewReportMap, Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryReportMap) {
      Map<Integer, ReportViewBean> viewIdMap = new HashMap<Integer, ReportViewBean>();
      viewIdMap.put(reportView.getViewId(), reportView);
      return loadViewReports(viewIdMap, viewReportMap, subqueryReportMap);
   }
   
   public static ActionErrors loadViewReports(Map<Integer, ReportViewBean> viewIdMap, Map<ReportViewBean, List<ReportHeaderBean>> viewReportMap, Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryReportMap) {
      return loadViewReports(viewIdMap, viewReportMap, subqueryReportMap, null, false);
   }
   
   /**
    * Collects, for each requested view, the reports built on it directly or through chains of
    * report-on-report dependencies, with subquery reports split out by parent report. Both output
    * maps are cleared first, so after an error they may hold partial results. Returns null on
    * success or a load error.
    */
   public static ActionErrors loadViewReports(Map<Integer, ReportViewBean> viewIdMap, Map<ReportViewBean, List<ReportHeaderBean>> viewReportMap, 
         Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryReportMap, 
         Map<Integer, Map<Integer, ReportViewBean>> extraViewMap, boolean includeChartMap) {
      DBAction dbAction = null;
      Map<Integer, ReportFromReportDependencyBean> dependencyMap = null;
      logger.debug("Entering loadViewReports()");

      if (viewReportMap != null) {
         viewReportMap.clear();
      }
      if (subqueryReportMap != null) {
         subqueryReportMap.clear();
      }
      
      try {
         dbAction = new DBAction();
         ReportHeaderManager rhm = new ReportHeaderManager();
         
         Map<Integer, List<ReportHeaderBean>> viewRptsMap = null;        
         viewRptsMap = rhm.selectReportHeaders(dbAction, viewIdMap.keySet());
         
         Set<Integer> processViewIds = new HashSet<Integer>();
         Set<Integer> processedViewIds = new HashSet<Integer>();
         processViewIds.addAll(viewIdMap.keySet());
         
         // dependent view id -> view id it was reached from
         Map<Integer, Integer> allProcessIdMap = new HashMap<Integer, Integer>();
         
         // Breadth-first walk over dependent views. Each round queries the current frontier, marks
         // it processed and queues only views not yet processed, so a dependency cycle still ends.
         while (!processViewIds.isEmpty()) {
            dependencyMap = null;
            if (includeChartMap) {
               dependencyMap = rhm.selectReportsFromReportsDependenciesByView(dbAction, processViewIds);
            } else {
               dependencyMap = rhm.selectReportsFromReportsByView(dbAction, processViewIds);
            }
            
            processedViewIds.addAll(processViewIds);
            processViewIds.clear();
            
            List<ReportHeaderBean> viewRptList = null;
            Map<Integer, ReportHeaderBean> rptMap = null;
            Map<Integer, List<ReportHeaderBean>> parentRptsMap = null;
            Set<Integer> depIds = new HashSet<Integer>();
            Set<Integer> viewIds = new HashSet<Integer>();
            for (ReportFromReportDependencyBean dep : dependencyMap.values()) {
               depIds.add(dep.getReportId());
               viewIds.add(dep.getReportOnReportViewId());
            }
            
            if (!depIds.isEmpty()) {
               rptMap = rhm.selectReportHeadersById(dbAction, depIds);
            }
   
            // With includeChartMap set, a different dependency query is used and the reports of
            // the depending views themselves are not added.
            if (!includeChartMap && !viewIds.isEmpty()) {
               parentRptsMap = rhm.selectReportHeaders(dbAction, viewIds);
            }
            
            for (ReportFromReportDependencyBean dep : dependencyMap.values()) {
               if (!processedViewIds.contains(dep.getReportOnReportViewId())) {
                  allProcessIdMap.put(dep.getReportOnReportViewId(), dep.getViewId());
                  processViewIds.add(dep.getReportOnReportViewId());
                  logger.debug("Will Process: " + dep.getReportOnReportViewId());
               }
               
               // follow the chain back to the originally requested view
               Integer dependViewId = dep.getViewId();
               // Example: requested view 10, view 20 reached from 10, view 30 reached from 20. A
               // dependency found while querying 30 walks 30 to 20 to 10 and is filed under view
               // 10.
               if (!viewIdMap.containsKey(dependViewId)) {
                  while (allProcessIdMap.containsKey(dependViewId)) {
                     dependViewId = allProcessIdMap.get(dependViewId);
                  }
               }
               viewRptList = viewRptsMap.get(dependViewId);
               if (viewRptList == null) {
                  viewRptList = new ArrayList<ReportHeaderBean>();
               }
               if ((parentRptsMap != null) && parentRptsMap.containsKey(dep.getReportOnReportViewId())) {
                  viewRptList.addAll(parentRptsMap.get(dep.getReportOnReportViewId()));
               }
               // rptMap is always assigned when this loop runs, since every dependency puts its
               // report id into depIds.
               if (rptMap.containsKey(dep.getReportId())) {
                  viewRptList.add(rptMap.get(dep.getReportId()));
                  viewRptsMap.put(dependViewId, viewRptList);
               }
            }         
         }
         
         ReportHeaderBean rhb = null;
         List<ReportHeaderBean> headerList = null;
         Map<Integer, ReportHeaderBean> subqueryIdMap = new HashMap<Integer, ReportHeaderBean>();
         
         for (Integer reportViewId : viewIdMap.keySet()) {
            headerList = viewRptsMap.get(reportViewId);
            if (headerList == null) {
               if (viewReportMap != null) {
                  viewReportMap.put(viewIdMap.get(reportViewId), new ArrayList<ReportHeaderBean>());
               }
            } else {
               // Walks backwards so removing at index i does not shift entries not yet visited.
               for (int i = headerList.size() - 1; i >= 0; i--) {
                  rhb = headerList.get(i);
                  // Subquery reports never stay in a view's own list; they can reach the caller
                  // only through subqueryReportMap.
                  if ("SUBQUERY".equals(rhb.getRoleCode())) {
                     subqueryIdMap.put(rhb.getReportId(), rhb);
                     headerList.remove(i);
                  }
               }
               
               if (viewReportMap != null) {
                  viewReportMap.put(viewIdMap.get(reportViewId), headerList);
               }
            }
         }
         
         if ((subqueryReportMap != null) && (subqueryIdMap.size() > 0)) {
            Map<Integer, Object> parentReportIdMap = new HashMap<Integer, Object>();
            for (ReportHeaderBean subreport : subqueryIdMap.values()) {
               parentReportIdMap.put(subreport.getParentReportId(), subreport.getParentReportId());
            }
            Map<Integer, ReportHeaderBean> parentIdMap = rhm.selectReportHeadersById(dbAction, parentReportIdMap.keySet());
            ReportHeaderBean parentRhb = null;
            List<ReportHeaderBean> subList = null;
            
            for (ReportHeaderBean subreport : subqueryIdMap.values()) {
               parentRhb = parentIdMap.get(subreport.getParentReportId());
               // A subquery whose parent report is not found, or that sits in the same view as its
               // parent, is not attributed to the parent.
               if (parentRhb == null) continue;
               if (subreport.getViewId().equals(parentRhb.getViewId())) {
                  continue;
               }
               subList = subqueryReportMap.get(parentRhb);
               if (subList == null) {
                  subList = new ArrayList<ReportHeaderBean>();
                  subqueryReportMap.put(parentRhb, subList);
               }
               subList.add(subreport);
            }
         }         
         
         // Each view reached through dependencies but not requested is filed under the requested
         // view its chain leads back to.
         if (extraViewMap != null) {
            Integer extraViewId = null;
            Map<Integer, ReportViewBean> extraViewIds = null;
            ViewCache cache = ViewCache.getInstance();
            ReportViewBean extraView = null;
            for (Integer parentViewId : processedViewIds) {
               if (viewIdMap.containsKey(parentViewId)) continue;
               extraViewId = parentViewId;
               while (allProcessIdMap.containsKey(extraViewId)) {
                  extraViewId = allProcessIdMap.get(extraViewId);
               }
               extraViewIds = extraViewMap.get(extraViewId);
               if (extraViewIds == null) {
                  extraViewIds = new HashMap<Integer, ReportViewBean>();
               }
               extraView = cache.getReportView(dbAction, parentViewId);
               extraViewIds.put(parentViewId, extraView);
               extraViewMap.put(extraViewId, extraViewIds);
            }
         }
         
         if (viewReportMap != null) {
            Map<Integer, Object> rptReportIdMap = null;
            for (ReportViewBean key : viewReportMap.keySet()) {
               List<ReportHeaderBean> keyList = viewReportMap.get(key);
               rptReportIdMap = new HashMap<Integer, Object>();
               // Keeps one entry per report id, the last occurrence: ids [5, 7, 5] become [7, 5].
               for (int i = keyList.size() - 1; i >= 0; i--) {
                  rhb = keyList.get(i);
                  if (rptReportIdMap.containsKey(rhb.getReportId())) {
                     keyList.remove(i);
                  } else {
                     rptReportIdMap.put(rhb.getReportId(), rhb.getReportId());
                  }
               }
            }
         }         
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("loadViewReports() completed successfully");
   
      return null;
   }
   
   /**
    * A null viewParentMap returns null without querying. Otherwise it is cleared and refilled with
    * the composite child views of the given views. Returns null on success or a load error.
    */
   public static ActionErrors countCompositeViews(Map<Integer, ReportViewBean> viewIdMap, Map<Integer, ArrayList<Integer>> viewParentMap) {
      if (viewParentMap == null) return null;
      DBAction dbAction = null;
      
      logger.debug("Entering countCompositeViews()");

      viewParentMap.clear();      
      
      try {
         dbAction = new DBAction();
         ReportViewManager rvm = new ReportViewManager();
         
         viewParentMap.putAll(rvm.selectCompositeChildViews(dbAction, viewIdMap.keySet()));
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("countCompositeViews() completed successfully");
   
      return null;
   }
	
	/**
	 * Loads "freehand" (SQL) type reports for the selected datasource.
	 * @param commandSQLs a List object of commandSQL type reports
	 * @param sourceId	  datasource id
	 * @param ipOrg		  IpOrg of the person who logged in
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadFreehandReports(ArrayList<ReportHeaderBean> commandSQLs, Integer sourceId, Integer ipOrg)
	{
		// The catch returns its errors early, but the finally block still runs first, so the
		// connection is closed on both paths.
		final String METHOD		= "loadFreehandViewReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String  COMMANDSQL = "SQL";
		DBAction action			= null;	
		ActionErrors errors		= null;
		ReportHeaderManager afMgr	= new ReportHeaderManager();

		logger.debug("Entering " + METHOD);

		//Clear the list
		commandSQLs.clear();
		try
		{
			action = new DBAction();
			
			ReportHeaderBean afb = new ReportHeaderBean();
			afb.setSourceId(sourceId);
			afb.setIpOrg(ipOrg);
			
			// The search is filtered only by datasource and org. The report family is picked out
			// here in memory.
			for (ReportHeaderBean templBean : afMgr.searchReportHeaders(action, afb, null))
			{
				// A header with a null family code throws here, and the whole load then ends with
				// the load error.
				if (templBean.getActionFamilyCode().equals(COMMANDSQL))
				{
					commandSQLs.add(templBean);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			// A failure to disconnect is only logged and never replaces the errors being returned.
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("loadViewReports() completed successfully");
		return (errors);
	}
	
	
	/**
	 * Loads "mdx" type reports for the selected datasource.
	 * @param mdxReports a List object of mdx type reports
	 * @param sourceId	 datasource id
	 * @param ipOrg		 IpOrg of the person who logged in
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadMdxReports(List<ReportHeaderBean> mdxReports, Integer sourceId, Integer ipOrg)
	{
		final String METHOD		= "loadMdxReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String  MDX = "MDX";
		DBAction action			= null;	
		ActionErrors errors		= null;
		ReportHeaderManager afMgr	= new ReportHeaderManager();

		logger.debug("Entering " + METHOD);

		//Clear the list
		mdxReports.clear();
		try
		{
			action = new DBAction();
			
			ReportHeaderBean afb = new ReportHeaderBean();
			afb.setSourceId(sourceId);
			afb.setIpOrg(ipOrg);
			
			for (ReportHeaderBean templBean : afMgr.searchReportHeaders(action, afb, null))
			{
				if (templBean.getActionFamilyCode().equals(MDX))
				{
					mdxReports.add(templBean);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}
			
	
	/**
	 * Loads "freehand" (SQL) and "Excel" type reports for the selected datasource.
	 * @param commandSQLsOrExcels a List object of SQL and Excel type reports
	 * @param sourceId	  datasource id
	 * @param ipOrg		  IpOrg of the person who logged in
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadFreehandAndExcelReports(ArrayList<ReportHeaderBean> commandSQLsOrExcels, Integer sourceId, Integer ipOrg)
	{
		final String METHOD		= "loadFreehandViewReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String  COMMANDSQL = "SQL";
		final String  EXCEL = "EXCEL";
		DBAction action			= null;	
		ActionErrors errors		= null;
		ReportHeaderManager afMgr	= new ReportHeaderManager();

		logger.debug("Entering " + METHOD);

		//Clear the list
		commandSQLsOrExcels.clear();
		try
		{
			action = new DBAction();
			
			ReportHeaderBean afb = new ReportHeaderBean();
			afb.setSourceId(sourceId);
			afb.setIpOrg(ipOrg);
			
			for (ReportHeaderBean templBean : afMgr.searchReportHeaders(action, afb, null))
			{
				// Both the SQL and EXCEL codes are matched by exact, case-sensitive comparison.
				if (templBean.getActionFamilyCode().equals(COMMANDSQL) || templBean.getActionFamilyCode().equals(EXCEL))
				{
					commandSQLsOrExcels.add(templBean);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("loadViewReports() completed successfully");
		return (errors);
	}
	
	/**
	 * This method takes the viewId and fetches the report headers whose
	 * fields or filters use that view.
	 * @param action DBAction object, or <code>null</code> to open a new one.
	 * @param viewId the view that we wish to check against
	 * @param rhbList, List of elements that need to be populated
	 * @param subReportMap, Map of parent reports to their sub query reports, to be populated.
	 * @param commViewPrsnsMap, Map of person ids to formatted names, extended with the
	 * last modifiers of the loaded reports if not <code>null</code>.
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadViewFieldReports(DBAction action, Integer viewId,
			List<ReportHeaderBean> rhbList, Map<ReportHeaderBean, List<ReportHeaderBean>> subReportMap, Map<Integer, String> commViewPrsnsMap)
	{
		final String METHOD		= "loadViewFieldReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String SUB_QUERY	= "SUBQUERY";
		boolean globalAction	= false;
		ActionErrors errors		= null;

		// A caller-supplied action means the caller owns the connection. It is only opened and
		// disconnected here when none was given.
		globalAction	= action != null;
		logger.debug("Entering " + METHOD);

		//Clear the list and map before populating
		if (rhbList == null)
		{
			// A null list is replaced by a local one, so the caller receives no headers. The same
			// holds for a null subReportMap.
			rhbList = new ArrayList<ReportHeaderBean>();
		}
		rhbList.clear();
		
		//Clear the Map, before populating
		if (subReportMap == null)
		{
			subReportMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
		}
		subReportMap.clear();

		try
		{
			if (!globalAction)
			{
				action = new DBAction();
			}
			ReportFieldManager rfMgr		= new ReportFieldManager();
			ReportFilterManager rflMgr		= new ReportFilterManager();
			ReportHeaderManager afMgr		= new ReportHeaderManager();
			PersonManager pmgr				= new PersonManager();
			Map<Integer, Integer> headIds	= new HashMap<Integer, Integer>();

			// we need to populate rhbList with headers related to Fields or Filters
			for (Integer idl : rfMgr.getReportsIds(action, viewId))
			{
				// The map is used as a set, so a report that uses the view in both a field and a
				// filter is looked up once.
				headIds.put(idl, idl);
			}

			for (Integer idl : rflMgr.getReportIds(action, viewId))
			{
				headIds.put(idl, idl);
			}
			
			// Now headers have Ids for both fields and filters, for the same view
			Map<Integer, Integer> personIds	= new HashMap<Integer, Integer>();
			Map<Integer, ReportHeaderBean> headList= afMgr.selectReportHeadersById(action, headIds.keySet());
			
			// Check if we have any subQueries, which needs to be in another list
			ArrayList<ReportHeaderBean> subList	= new ArrayList<ReportHeaderBean>();
			
			for (ReportHeaderBean ahb : headList.values())
			{
				// Sub query reports go in a separate list, the rest in rhbList
				if (SUB_QUERY.equals(ahb.getRoleCode()))
				{
					subList.add(ahb);
				}
				else
				{
					rhbList.add(ahb);
					// Ids already present in commViewPrsnsMap are not looked up again. The map
					// keys also collapse repeated modifiers into one lookup.
					if (commViewPrsnsMap != null && !commViewPrsnsMap.containsKey(ahb.getIpLastModifier()))
					{
						personIds.put(ahb.getIpLastModifier(), ahb.getIpLastModifier());
					}
				}
			}

			// Check if Sub Report List has some elements, populate subReportMap
			if (subList.size() > 0)
			{
				// collect the ids of the parent reports
				Map<Integer, Integer> parIds					= new HashMap<Integer, Integer>();
				for (ReportHeaderBean arb : subList)
				{
					parIds.put(arb.getParentReportId(), arb.getParentReportId());
				}

				// parList holds one bean per id, so sub reports of the same parent share a single
				// key in subReportMap.
				Map<Integer, ReportHeaderBean> parList			= afMgr.selectReportHeadersById(action, parIds.keySet());
				ReportHeaderBean pr								= null;
				List<ReportHeaderBean> temp						= null;

				for (ReportHeaderBean arb : subList)
				{
					pr = parList.get(arb.getParentReportId());
					// If parent is missing or uses the same view then ignore it
					if (pr == null || arb.getViewId().equals(pr.getViewId()))
					{
						continue;
					}
					temp = subReportMap.get(pr);
					//This is the first element that we are adding
					if (temp == null)
					{
						temp = new ArrayList<ReportHeaderBean>();
						subReportMap.put(pr, temp);
					}
					// temp list with appropriate list of sub reports are added to the sub report map
					temp.add(arb);
					if (commViewPrsnsMap != null && !commViewPrsnsMap.containsKey(pr.getIpLastModifier()))
					{
						personIds.put(pr.getIpLastModifier(), pr.getIpLastModifier());
					}
				}
			}
			// This method never commits, because it only reads.
			if (commViewPrsnsMap != null)
			{
				// look the names up in batches of 20 ids
				for (Iterator<?> it = new SublistIterator(personIds.keySet(), 20).iterator(); it.hasNext();)
				{
					// For example, 45 distinct ids give three name lookups of 20, 20 and 5 ids.
					List<Integer> ids = (List<Integer>) it.next();
					commViewPrsnsMap.putAll(pmgr.selectFormattedFullNames(action, ids));
					
				}
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			try
			{
				// Only a connection opened by this method is disconnected. A caller's action stays
				// open for its further work.
				if (!globalAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}

	/**
	 * This method searches the views matching the given criteria.
	 * @param action, DBAction, or <code>null</code> to open a new one
	 * @param criteria, criteria for querying the view table
	 * @return  a populated <code>List</code> of <code>Integer</code>
	 * @throws	<code>ActionErrorsException</code>
	 */
	public static List<Integer> searchViewsFor(DBAction action, String criteria)
		throws	ActionErrorsException
	{
		final String	METHOD		= "searchViewsFor()";
		final String	ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		boolean			globalAction= false;
		List<Integer> subWithSameView; 
		logger.debug("Entering " + METHOD);

		globalAction	= action != null;
		try
		{
			
			if (!globalAction)
			{
				action = new DBAction();
			}

			subWithSameView = new ReportViewManager().searchViewsFor(action, criteria);
			logger.debug("loadViewFieldReports() completed successfully");

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			// The cause is only logged. Callers see just the load error key.
			throw new ActionErrorsException(ERROR, new ActionError("error.process.load"));
		} finally {
			try
			{
				if (!globalAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		return (subWithSameView);
	}
	
	
	/**
	 * This method will create and load the <code>ViewSearchBean</code> list
	 * for the given session.
	 *
	 * @param action	DBAction object, or <code>null</code> to open a new one.
	 * @param sessionBean <code>SessionBean</code> 
	 * @return a populated <code>List</code> of <code>ViewSearchBean</code>
	 * @throws	<code>ActionErrorsException</code> will be thrown
	 * if loading the views fails.
	 */
	public static List<ViewSearchBean> loadViewSearchBeans(DBAction action, SessionBean sessionBean)
		throws	ActionErrorsException
	{
		final String	METHOD		= "loadViewSearchBeans()";
		final String	ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		boolean			globalAction= false;
		List<ViewSearchBean> beanList;


		logger.debug("Entering " + METHOD);

		globalAction	= action != null;
		try
		{
			if (!globalAction)
			{
				action = new DBAction();
			}

			beanList = new ReportViewManager().selectViewSearchBeans(action, sessionBean);

		} catch (Exception e) {
			// The exception is passed to the logger, so its stack trace goes to the log instead of
			// stdout.
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ERROR, new ActionError("error.process.load"));
		} finally {
			try
			{
				if (!globalAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}

		return (beanList);
	}

	/**
	 * This method removes or updates the given field templates of the view
	 * and deletes the given report headers.
	 *
	 * @param form		<code>MIForm</code> object.
	 * @param dataTypeCodes	Map of ReportFieldTemplate ids to data type codes
	 * @param headerIds	List of report header ids, which are deleted after processing the field templates
	 * @param updateOnly	if true the data type of the field templates is set instead of deleting them
	 * @return A populated<code>ActionErrors</code> object or <code>null</code>.
	 * <code>ActionErrors</code> objects are returned only if an exception is thrown.
	 */
	public static ActionErrors removeFieldsAndTables(MIForm form, Map<Integer,String> dataTypeCodes, List<Integer> headerIds, boolean updateOnly)
	{
		final String METHOD = "removeFieldsAndTables()";
		final String ERROR	= "org.apache.struts.action.GLOBAL_MESSAGE";

		logger.debug("Entering " + METHOD);

		ViewElementWrapperBean vbbw	= null;
		DBAction action				= null;
		ActionErrors errors			= null;
		ReportFieldTemplateBean rftb= null;
		ReportViewBean rvbTemp		= null;

		try
		{
			action = new DBAction();

			ReportFieldTemplateManager rftMgr	= new ReportFieldTemplateManager();
			new ReportFieldManager();
			new ReportFilterManager();
			ReportViewManager rvMgr				= new ReportViewManager();
			ReportHeaderManager ahMgr			= new ReportHeaderManager();
			ReportConstraintManager rcMgr		= new ReportConstraintManager();
			List<ReportFieldTemplateBean> fields= new ArrayList<ReportFieldTemplateBean>();

			Map<Integer, Integer> subViews		= new HashMap<Integer, Integer>();
			Map<Integer, Integer> updViews		= new HashMap<Integer, Integer>();

			// We make a list of fields from Map and work on the list
			for (Integer id : dataTypeCodes.keySet())
			{
				// Ids with no stored template are silently dropped and take no further part.
				rftb = rftMgr.selectReportFieldTemplate(action, id);
				if (rftb != null)
				{
					fields.add(rftb);
				}
			}
			// Now we can iterate through the fields list
			for (ReportFieldTemplateBean b : fields)
			{
				vbbw	= form.getViewElements().get(b.getSubViewId().toString());

				// Skip unattached and disconnected fields
				if (!"UNATTACHED".equals(b.getStatusCode()) && 
						!"DISCONNECTED".equals(b.getStatusCode()))
				{
					logger.info("Deleting conflicting ReportFieldTemplates from the View.");
					if (updateOnly)
					{
						rftb = rftMgr.selectReportFieldTemplate(action, b.getFieldTemplateId());
						rftb.setDataTypeCode(dataTypeCodes.get(b.getFieldTemplateId()));
					}
					else
					{
						rftMgr.deleteReportFieldTemplate(action, b);
						// this should handle for immediate search of same field in
						// checkViewFields method after it is deleted
						form.getTemplateMap().remove(b.getFieldTemplateId());
					}
					// this should handle for immediate search of same field in
					// checkViewFields method after it is deleted
					vbbw.getReportFieldTemplateNameMap().remove(b.getColumnName().toUpperCase());

					// The same header ids are added for each processed template. The map keys keep
					// each id only once.
					for (int l = 0; l < headerIds.size(); l++)
					{
						updViews.put(headerIds.get(l), headerIds.get(l));
					}				
				}
			}
			// delete the collected report headers
			ahMgr.deleteReportHeaders(action, updViews.keySet());
			
			// remove all these reports from the internal cache of the form
			form.removeCachedReports(updViews.keySet());
			
			// Reopen sub-views that no longer have any field templates in the view
			for (Integer sid : subViews.keySet())
			{
				if (rftMgr.selectReportFieldTemplates(action, form.getRvb().getViewId(), sid, false).size() == 0)
				{
					vbbw	= form.getViewElements().get(sid.toString());
					if (vbbw != null)
					{
						rvbTemp	= vbbw.getReportView();
						rvbTemp.setViewStatusCode("OPEN");
						rvMgr.updateReportView(action, rvbTemp);
						rvbTemp.resetEBChangeStat();
					}
				}
			}

			//Reload the constraints of the view
			form.setConstraintList(rcMgr.selectReportConstraints(action, form.getRvb().getViewId()));
			// Nothing done through this action is committed unless every step above succeeded.
			action.commit();
		} catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.save"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}

	/**
	 * This method is to check consistency between fields in the DB and 
	 * the fields attached with View
	 * @param form <code>MIForm</code> object
	 * @return <code>ActionErrors</code> object if changed or missing fields were found,
	 * else <code>null</code>; <code>null</code> is also returned on any exception.
	 */
	public static ActionErrors checkViewFields(MIForm form)
	{
		final String METHOD = "checkViewFields()";
		logger.debug("Entering " + METHOD);
		// Any exception in this method is swallowed and reported as null, which looks the same as
		// finding no inconsistency.
		try{
			ActionErrors errors = new ActionErrors();
			Map<String, Map<String, Object>> availableTables = form.getAvailableTables();
			Map<Integer, ReportFieldTemplateBean> templMap = form.getTemplateMap();

			String tableName = "";
			String colName = "";
			String colType = "";
			String sqlType = "";
			int colTypeInt = -1;
			// updChanges and updMissing are keyed by field template id, so each template is
			// reported at most once in each.
			Map<Integer, Map<String, Object>> updChanges = new HashMap<Integer, Map<String,Object>>();
			Map<Integer, ReportFieldTemplateBean> updMissing = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<ReportFieldTemplateBean, Integer> fieldTemplateMarkerList = new HashMap<ReportFieldTemplateBean, Integer>();
			List<String> columnsInOrder;

			// fields could be there in multiple tables and hence scan the entire list of
			// tables 
			for (Integer id2 : templMap.keySet())
			{
				ReportFieldTemplateBean rftb2 = templMap.get(id2);
				String viewName = "";
				// find view name and associated subview name which has these columns
				ViewElementWrapperBean veb = form.getViewElements().get(rftb2.getSubViewId().toString());
				if (null != veb)
				{
					ReportViewBean rvb = veb.getReportView();
					if (null != rvb)
					{
						viewName = rvb.getViewDescription();
					}
				}

				// if the table of the subview is missing, skip this field
				String nextMapName = viewName.toUpperCase().trim();
				// Fields whose subview table is not in the available tables get no marker entry
				// and are left out of both checks.
				Map<String, Object> tblMap2 = form.getAvailableTables().get(nextMapName);
				if (null == tblMap2)
				{
					continue;
				}
				// count of matching columns for this field
				int temp=0;
				for (Iterator<Map<String, Object>> it = availableTables.values().iterator(); it.hasNext();)
				{
					Map<String, Object> tblMap = it.next();
					tableName = (String) tblMap.get("TABLE_NAME");

					Map<?,?> tblMap3 = (Map<?,?>) form.getAvailableTables().get(tableName.toUpperCase().trim());
					// Column info is loaded lazily. The table map is then fetched again, because
					// loadColumns may have stored a new map under the same key.
					if (null == tblMap3.get("COLUMN_INFO"))
					{
						MIViewProcess.loadColumns(form, form.getRvb().getSourceId(), tableName.toUpperCase().trim());
						tblMap3 = (Map<?,?>) form.getAvailableTables().get(tableName.toUpperCase().trim());
					}

					columnsInOrder = getColumnsInOrder(form, tblMap3);

					Map<?,?> nextMap = (Map<?,?>) tblMap.get("COLUMN_INFO");
					Map<?,?> nextMap2 = (Map<?,?>) tblMap.get("COLUMN_TYPE_INFO");
					for (int l = 0; l < columnsInOrder.size(); l++)
					{
						colName = columnsInOrder.get(l);
						sqlType = (String) nextMap.get(colName);
						colType = (String) nextMap2.get(colName);
						// COLUMN_INFO holds SQL type codes as strings. A non-numeric value throws
						// here and makes the whole check return null.
						colTypeInt = Integer.parseInt(sqlType);
						colType = MIReportProcess.getColumnType(colTypeInt, form.getRvb().getSourceId(), colType);

						// Both comparisons are case-sensitive. The column must belong to the table
						// whose name equals the subview's description.
						if (rftb2.getColumnName().equals(colName) && tableName.equals(viewName))
						{
							temp++;
							// exists in the current DB
							// but has it changed it's type ?
							if (form.getViewElements().get(rftb2.getSubViewId().toString()).getReportFieldTemplateNameMap().get(colName.toUpperCase())!= null)
							{
								// types count as unchanged if they map to the same native type
								if (!(rftb2.getDataTypeCode().equals(colType) || 
										MIReportProcess.getMatchingNativeType(colType) == 
										MIReportProcess.getMatchingNativeType(rftb2.getDataTypeCode())))
								{
									Map<String, Object> viewFieldChanges = new HashMap<String, Object>();
									viewFieldChanges.put("rftb", rftb2);
									viewFieldChanges.put("colName", colName);
									viewFieldChanges.put("colType", colType);
									viewFieldChanges.put("tableName", tableName);
									// populate the map of changed fields
									updChanges.put(rftb2.getFieldTemplateId(),viewFieldChanges);
									// Once a change is recorded, further columns of this table are
									// not examined.
									break;
								}
							}
							break;
						}
					}
				}
				fieldTemplateMarkerList.put(rftb2, temp);
			}

			/* fieldtemplates whose marker count is 0 but which are still in the subview name map are missing */
			for (ReportFieldTemplateBean rftb2 : templMap.values())
			{
				for (Iterator<Map<String, Object>> it = availableTables.values().iterator(); it.hasNext();)
				{
					String viewName2 = "";
					ViewElementWrapperBean elVec = form.getViewElements().get(rftb2.getSubViewId().toString());
					if (null != elVec)
					{
						ReportViewBean rvb2 = elVec.getReportView();
						if (null != rvb2)
						{
							viewName2 = rvb2.getViewDescription();
						}
					}
					String tempMapName = viewName2.toUpperCase().trim();
					Map<String, Object> viewNameCheck = form.getAvailableTables().get(tempMapName);
					//ignore this field if associated view itself is missing
					if (null == viewNameCheck)
					{
						// This break mirrors the skip in the first loop, so every field that
						// reaches the marker check has a marker entry. Unboxing a missing entry
						// would throw.
						break;
					}

					Map<String, Object> tblMap = it.next();
					tableName = (String) tblMap.get("TABLE_NAME");
					Map<String, Object> tblMap3 = form.getAvailableTables().get(tableName.toUpperCase().trim());

					ViewElementWrapperBean eVec = form.getViewElements().get(rftb2.getSubViewId().toString());
					// The test does not depend on the current table, so each extra pass through
					// the tables only puts the same entry again.
					if (fieldTemplateMarkerList.get(rftb2) == 0 && 
							eVec.getReportFieldTemplateNameMap().get(rftb2.getColumnName().toUpperCase()) != null)
					{
						updMissing.put(rftb2.getFieldTemplateId(), rftb2);
					}
				}
			}

			// were there any changes ? add error message for view field inconsistency
			if (!updChanges.isEmpty())
			{
				form.setViewFieldChanges(updChanges);
				// Both kinds of inconsistency use the same message key, so the form's change and
				// missing maps tell them apart.
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("mi.text.view.field.inconsistent"));
			}
			if (!updMissing.isEmpty())
			{
				form.setViewFieldMissing(updMissing);
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("mi.text.view.field.inconsistent"));
			}
			if (!errors.isEmpty())
			{
				return(errors);
			}
			// successful method completion
			logger.debug(METHOD + " completed successfully");
			return(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * This method deletes the views held in the result map of the form
	 * and then refreshes the report access.
	 * @param form	<code>MIForm</code> object.
	 * @param sessionBean	<code>SessionBean</code> object.
	 * @return <code>ActionErrors</code> object containing the errors of a failed
	 * view deletion or access refresh, or an error added when an exception is caught;
	 * <code>null</code> on success.
	 */
	public static ActionErrors deleteViews(MIForm form, SessionBean sessionBean)
	{
		final String		METHOD		= "deleteViews()";
		final String		ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		DBAction			action		= null;
		ActionErrors		errors		= null;

		logger.debug("Entering " + METHOD);
		try
		{
			action = new DBAction();
			
			new ReportViewManager();
			new ReportHeaderManager();
			new TaskScheduleManager();			
			// All views are deleted through one shared action and committed together at the end.
			Iterator<ReportViewBean> it			= form.getResultMap().keySet().iterator();
			ReportViewBean rvb			= null;
			List<ReportHeaderBean> rhbList			= null;
			ViewCache.getInstance();

			// delete the selected views one by one
			while (it.hasNext())
			{
				rvb = it.next();

				rhbList = (List<ReportHeaderBean>) form.getResultMap().get(rvb);
				errors = deleteView(action, rvb.getViewId(), sessionBean.getPrsnBean().getIpPerson(),
						sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), rhbList);
				// The first failing view stops the loop before commit, so no deletion from this
				// call is committed.
				if (errors != null)
				{
					return errors;
				}
			}
			
			// refresh the report access after the views are deleted
			errors = MIReportProcess.refreshReportAccess(action, form, sessionBean);
			// A failed access refresh also returns before commit. The deletions stay uncommitted
			// and the connection is still closed in finally.
			if (errors != null)
			{
				return errors;
			}
			action.commit();
			
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.save"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}	

	/**
	 * Delete the specified view; mark the view and all of its child views as 'DELETED'.
	 * @param dbAction Optional; if provided, will be used instead of creating a new connection
	 * @param viewId The id of the view to be deleted;
	 * @param modifierId The current user's id
	 * @param userId The user ID of the current user, for logging purposes
	 * @param eventNote Optional event notes for logging purposes
	 * @param reports Optional; the reports of the view, loaded from the database if null
	 * @return If the process failed, this will be a list of errors that occured during the deletion
	 */
	public static ActionErrors deleteView(DBAction dbAction, Integer viewId, Integer modifierId, Integer userId, String eventNote, List<ReportHeaderBean> reports) {
		
		DBAction _dbAction = null;
		ReportViewBean viewBean = null;

		ReportViewManager vmgr = new ReportViewManager();
		ReportHeaderManager hmgr = new ReportHeaderManager();
		// When the caller supplies a connection, this method neither commits nor disconnects it;
		// the caller owns the transaction.
		boolean externallyManagedConnection = dbAction!=null;
		TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
		
		try {
			
			if (externallyManagedConnection) {
			    _dbAction = dbAction;
			} else {
			    _dbAction = new DBAction();
			}

			// One GMT calendar is used for every timestamp, so the view and all its child views
			// get the same modification time.
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));			

			// mark view as deleted
			ViewCache viewCache = ViewCache.getInstance();
			viewBean = viewCache.getReportView(_dbAction, viewId);
			
			// prepare event notes
			HashMap<String, String> logNote = new HashMap<String, String>();
			// Capture name, access and status before the status is set to DELETED, so the event
			// records the prior state. A view missing from the cache fails here and is reported as
			// a save error.
			logNote.put("name", viewBean.getViewDescription());
			logNote.put("access", viewBean.getAccessCode());
			logNote.put("status", viewBean.getViewStatusCode());
			
			viewBean.setViewStatusCode("DELETED");
			viewBean.setIpLastModifier(modifierId);
			viewBean.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
			viewBean.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
			viewBean.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
			vmgr.updateReportView(_dbAction, viewBean);
			
			// if CSV view, clear from CSV table (if applicable) and physical CSV file
			if (viewBean.getViewTypeCode().equals("EXCELREPORT") || viewBean.getViewTypeCode().equals("SPREADSHEET")) {
				
			    // find if any other views share the same CSV data table
			    List<Integer> views = vmgr.selectCsvViewIdsUsingSameDataSourceTableAsCsvView(_dbAction, viewBean);
				
		        if (views.isEmpty()) {
		            // no other CSV views share the same data table, so we can drop it
	                ActionErrors errors = dropCsvTable2(viewBean, _dbAction);
	                if (errors != null) {
	                    logger.debug("Failed to drop the CSV table");
	                }
		        }		        
		        
		        // The document record is removed whether or not the data table was dropped.
		        CSVViewProcess.deleteCsvViewDocumentRecord(viewBean, _dbAction);
                
			}
			
			// delete all reports belonging to the view
			if (reports==null) {
			    List<Integer> viewIds = new ArrayList<Integer>();
			    viewIds.add(viewId);
				Map<Integer, List<ReportHeaderBean>> viewReports = hmgr.selectReportHeaders(_dbAction, viewIds);
				if (viewReports!=null) {
					reports = viewReports.get(viewId);				
				}
			}
			if (reports!=null) {
				ReportHeaderBean rhb = null;
				Iterator<ReportHeaderBean> h = reports.iterator();
				while (h.hasNext()) {
					rhb = h.next();
					MIReportProcess.deleteReport(_dbAction, rhb, modifierId, Const.UNO, userId);
				}
			}
			
			MIReportProcess.createEvent(_dbAction, 
					"REPORTADMIN", "VIEWDELETE", 
					logNote, 
					modifierId, 
					viewBean.getViewId(), 
					userId, eventNote, viewBean.getViewId());
			
			// Delete cached filters associated to the view
			deleteCachedFilters(_dbAction, viewId);
			
			// remove deleted views from caches
			viewCache.removeView(viewBean.getViewId());
			
			// Delete the composite view schedule if one exists.
			taskScheduleManager.deleteTaskSchedule(_dbAction, "COMPOSITEVIEW", "VIEWID", viewBean.getViewId(), userId);
			
			// mark all child views as deleted!
			List<ReportViewBean> cviews = vmgr.selectChildViews(_dbAction, viewBean.getViewId(), "CACHED");
			ReportViewBean rvb = null;
			Iterator<ReportViewBean> i = cviews.iterator();
			while (i.hasNext()) {
				rvb = i.next();
				rvb.setViewStatusCode("DELETED");
				rvb.setIpLastModifier(modifierId);
				rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
				rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
				rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
				vmgr.updateReportView(_dbAction, rvb);
				viewCache.removeView(rvb.getViewId());
				
				taskScheduleManager.deleteTaskSchedule(_dbAction, "COMPOSITEVIEW", "VIEWID", rvb.getViewId(), userId);
			}
			
			if (!externallyManagedConnection) {
			    _dbAction.commit();
			}
			
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (!externallyManagedConnection && _dbAction!=null) {
				    _dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteViews() completed successfully");
		return null;
	}
	
	/**
	 * Deletes all cached filters associated to a view. Does NOT commit the transaction
	 * @param viewId The view from which the cached filters should be deleted
	 * @param dbAction
	 * @throws Exception
	 */
	private static void deleteCachedFilters(DBAction dbAction, Integer viewId) throws Exception {
		ReportFieldTemplateManager rftmgr = new ReportFieldTemplateManager();
		ReportFilterManager rfmgr = new ReportFilterManager();
		CachedFilterManager cfmgr = new CachedFilterManager();
		CachedFilterValueManager cfvmgr = new CachedFilterValueManager();
		
		// Only view-level filter group templates carry cached filters; all other templates are
		// skipped.
		Map<Integer, ReportFieldTemplateBean> rftmgrMap = rftmgr.selectReportFieldTemplates(dbAction, viewId, null, false);
		for (ReportFieldTemplateBean rftb : rftmgrMap.values()) {
			if (!ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)) {
				continue;
			}
			ViewLevelFilterGroupBean vlfgb = ViewLevelFilterGroupBean.createInstance(rftb);
			// select the filters associated to the filter group field template
			List<Integer> tableIds = new ArrayList<Integer>();
			tableIds.add(vlfgb.getGroupId());
			Map<Integer, ReportFilterBean> filterMap = rfmgr.selectViewLevelFilterTemplates(dbAction, tableIds);
			// for each filter
			for (ReportFilterBean rfb : filterMap.values()) {
				CachedFilterBean cfb = cfmgr.selectCachedFilterByFilterId(dbAction, vlfgb.getGroupId(), rfb.getFilterId());
				if (cfb == null) {
					continue;
				}
				// Values are deleted before the cached filter they belong to.
				cfvmgr.deleteCachedFilterValues(dbAction, cfb.getCachedFilterId());
				cfmgr.deleteCachedFilter(dbAction, cfb);								
			}
		}		
	}
	
	/**
	 * Deletes the CSV table of a view from the destination database.
	 */
	private static ActionErrors dropCsvTable2(ReportViewBean viewBean, DBAction dbAction) {

		DBAction _dbAction = null;
		logger.debug("Entering dropCsvTable()");
        
		try {
			// Separate connection to the view's source database, opened from the caller's
			// connection; it is committed and disconnected here whatever the caller does.
			_dbAction = new DBAction(dbAction, viewBean.getSourceId(), "Drop Csv Table", true);
			String qc = _dbAction.getDBInfo().getIdentifierQuoteString();
			boolean delimitIdentifiers = true;
			
			String tableName = viewBean.getViewName();
			// A view name, when set, is used as the table name exactly, with no quoting or schema
			// prefix. Without one the default name is built from the view id, e.g. view 42 gives
			// excelrpttable_view42.
			if (tableName == null) {	    
		        tableName = "excelrpttable_view" + viewBean.getViewId();
				// A single space as the quote string means the database does not support
				// identifier quoting, following JDBC getIdentifierQuoteString.
				if (qc.equals(" ")) {
					delimitIdentifiers = false;
				}
				
				if (delimitIdentifiers) {
					tableName = qc + tableName + qc;				    
				}
			
			    ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(dbAction, viewBean.getSourceId());
			    // Some databases need the schema in the name, taken from the source's database
			    // path. With quoting and path SALES this gives "SALES"."excelrpttable_view42".
			    if (_dbAction.getDBInfo().requiresSchemaPrefixForTableCreation()) {
			        if (delimitIdentifiers) {
			            tableName = qc + rvsb.getDatabasePath() + qc + "." + tableName;
			        } else {			        
			            tableName = rvsb.getDatabasePath() + "." + tableName;
			        }
			    }
			}
			
			StringBuffer sql = new StringBuffer();
            // IF EXISTS lets the drop succeed when the table is already gone.
            sql.append("DROP TABLE IF EXISTS ");
            sql.append(tableName);
            
            _dbAction.setStmtString(sql.toString());
            _dbAction.doUpdate();
            
		    // changes commited to _dbAction
		    _dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {				
				if (_dbAction != null) {
					_dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("dropCsvTable() completed successfully");
		return null;
	}
	
	/**
	 * Loads all views for a collection of DB sources.
	 * Also load all views that are reports deriving from reports that display data from the original view.
	 * @param sourceBeans A Map indexed by source ID
	 * @param viewSource A Map indexed by source bean, for which an map of view beans is the value (indexed by view ID)
	 */
	public static ActionErrors loadSourceViews(Map<Integer, ReportViewSourceBean> sourceBeans, Map<ReportViewSourceBean, Map<Integer, ReportViewBean>> viewSource) {

		DBAction dbAction = null;		
		logger.debug("Entering loadSourceViews()");

		// The output map is cleared first; on failure it may hold only part of the result.
		viewSource.clear();
		
		try {
			dbAction = new DBAction();
			
			// select views related to these sources
            ReportViewManager rvMgr = new ReportViewManager();
            Map<Integer, Map<Integer, ReportViewBean>> views = rvMgr.selectReportViews(dbAction, sourceBeans.keySet());
            
            // ownerDb maps a view id to its owner: the source id for a top-level view, or the view
            // it derives from for a derived view.
            Set<Integer> processedViewIds = new HashSet<Integer>();
            Map<Integer, Integer> ownerDb = new HashMap<Integer, Integer>();
            
            // transfer to viewSource map
            for (Integer sourceId : sourceBeans.keySet()) {
                Map<Integer, ReportViewBean> vs = views.get(sourceId);
                if (vs == null) {
                    // this source is empty
                    vs = Collections.emptyMap();
                }
                viewSource.put(sourceBeans.get(sourceId), vs);
                
                // keep track of what we processed
                for (ReportViewBean view : vs.values()) {
                    processedViewIds.add(view.getViewId());
                    ownerDb.put(view.getViewId(), view.getSourceId());
                }
            }
            
            // Follow the report-on-report dependencies level by level; each derived view
            // is attached to the source found by walking its owner chain back.
            Set<Integer> newViewIds = new HashSet<Integer>();
            ReportHeaderManager rhMgr = new ReportHeaderManager();
            ViewCache viewCache = ViewCache.getInstance();
            
            // as long as we find new views
            while (!processedViewIds.isEmpty()) {                
                // find every report view relationship depending on newly found views
                Map<Integer, ReportFromReportDependencyBean> depcyViews = rhMgr.selectReportsFromReportsByView(dbAction, processedViewIds);
                
                // Move the current level into the visited set before expanding it, so the views of
                // this level are not queued again.
                newViewIds.addAll(processedViewIds);
                processedViewIds.clear();
                
                for (ReportFromReportDependencyBean rftb : depcyViews.values()) {
                    // get the "from" view bean
                    Integer relatedViewId = rftb.getReportOnReportViewId();
                    ReportViewBean view = viewCache.getReportView(dbAction, relatedViewId);
                    // add it as a newly processed view (if it hasn't been processed before)
                    if (!newViewIds.contains(relatedViewId)) {
                        // Only views not seen before join the next level and get an owner
                        // recorded, so the first dependency found for a view fixes its owner.
                        processedViewIds.add(rftb.getReportOnReportViewId());
                        ownerDb.put(relatedViewId, rftb.getViewId());
                    }
                    
                    // Walk the owner chain until the id is not a key of ownerDb; that id is the
                    // source. For example, with view 20 in source 5 and view 30 derived from view
                    // 20, ownerDb holds {20→5, 30→20}, and 30 resolves via 20 to source 5. An id
                    // that is itself a key of sourceBeans is used as it is.
                    Integer db = relatedViewId;
                    if (!sourceBeans.containsKey(db)) {
                        while (ownerDb.containsKey(db)) {
                            db = ownerDb.get(db);
                        }
                    }
                    // Views reached again through another dependency are put again under the same
                    // id, which replaces the earlier entry.
                    viewSource.get(sourceBeans.get(db)).put(view.getViewId(), view);                    
                }
            }
            
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadSourceViews() completed successfully");
		return null;
	}

    /**
     * Loads the field parameters for the selected field
	 * @param mfm
	 * @return 
	 */
	public static ActionErrors loadFieldParameters(MIForm mfm) {

	    try {
	        String customDataType = mfm.getRftb().getCustomDataType();        
            // load all field parameters of the field 
            List<ReportFieldParameterBean> parameters = loadFieldParameters(null, 
                mfm.getRvb().getViewId(), null, "REPORTFIELDTEMPLATE", 
                mfm.getRftb().getFieldTemplateId(), customDataType);
            
            // convert them to the appropriate format for the web form
            Map<String, String> formatParameterMap = new HashMap<String, String>();
            // Keys take the form type|key, e.g. type T and key k give T|k, the same form
            // createFieldParameters reads back.
            for (ReportFieldParameterBean parameter : parameters) {
                formatParameterMap.put(customDataType + "|" + parameter.getParameterKey(), 
                    parameter.getParameterValue());
            }
            
            mfm.setFormatParameterMap(formatParameterMap);
            return null;
	    } catch (ActionErrorsException e) {
	        // Load failures arrive as ActionErrorsException and are handed back as errors.
	        return e.getErrors();
	    }
	}
	
	/**
	 * Load the field parameters for a single entity, for a specific data type, if applicable.
	 * @param parentDbAction Can be null
	 * @param viewId
	 * @param crossTabId
	 * @param entityTypeCode
	 * @param entityId
	 * @param dataType Can be null, to not filter on data type
	 * @throws ActionErrorsException
	 */
    public static List<ReportFieldParameterBean> loadFieldParameters(DBAction parentDbAction, Integer viewId, Integer crossTabId, 
        String entityTypeCode, Integer entityId, String dataType) throws ActionErrorsException {

        DBAction dbAction = null;      
        
        // A caller-supplied connection is neither committed nor disconnected here. Any failure is
        // rethrown as an ActionErrorsException carrying error.process.load.
        boolean connectionManagedExternally = parentDbAction != null;    
        
        logger.debug("Entering loadFieldParameters()");
        try {            
            if (!connectionManagedExternally) {
                dbAction = new DBAction();
            } else {
                dbAction = parentDbAction;
            }
            ReportFieldParameterManager rfpmgr = new ReportFieldParameterManager();
            return rfpmgr.selectReportFieldParameters(dbAction, viewId, crossTabId, entityTypeCode, entityId, dataType);
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
        } finally {
            try {                
                if (!connectionManagedExternally && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }        
    }
	
	/**
	 * Load the source filters of a filter group source field.
	 * @param mfm
	 * @return ActionErrors
	 */
	public static ActionErrors loadFilterGroupSourceFilters(MIForm mfm) {
		
	    ReportFieldTemplateBean rftb = mfm.getRftb();
	    // Only filter group templates have source filters; other fields return without error and
	    // leave the form as it is.
	    if (!ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)) {
	        return null;
	    }
	    
		logger.debug("Entering loadFilterGroupSourceFilters()");

		
		try {	
		    rftb.getAccessFilterCode();
			List<String> filterIds = MIReportProcess.parseAccessFilterList(rftb.getAccessFilterCode());
			// The form is set only for a non-empty list, so an empty access filter code leaves the
			// previous value in place.
			if (filterIds!=null && filterIds.size()>0) {		
				mfm.setFilterGroupSourceFilter(filterIds.toArray(new String[0]));
			}			
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} 
		logger.debug("loadFilterGroupSourceFilters() completed successfully");
		return null;
	}

    /**
     * Creates list of field parameter beans using the parameter map to get the parameter values
     * @param fieldTemplate
     * @param fieldParameterKeyValueMap
     * @return
     * @throws Exception when getting the {@link CustomFormatter} instance matching the custom data type
     */
    public static List<ReportFieldParameterBean> createFieldParameters(ReportFieldTemplateBean fieldTemplate, Map<String, String> fieldParameterKeyValueMap) throws Exception {
        
        List<ReportFieldParameterBean> parameterList = new ArrayList<ReportFieldParameterBean>();
        
        String customDataType = fieldTemplate.getCustomDataType();      
                
        // get the user-defined formatter
        CustomFormatterList cfl = CustomFormatterList.getInstance();
        CustomFormatter formatter = cfl.getCustomFormatter(customDataType);
        
        // With no formatter, or one declaring no parameters, the result is an empty list.
        if (formatter == null) {
            return parameterList;
        }
        
        List<UserInputParameters.Parameter> formatterParameterList = formatter.getParameters();
        if (formatterParameterList == null) {
            return parameterList;
        }
        
        // for each parameter id, get its corresponding value, if exist
        Iterator<UserInputParameters.Parameter> it = formatterParameterList.iterator();
        ReportFieldParameterBean rfpb = null;        
        UserInputParameters.Parameter parameter = null;
        String parameterValue = null;
        
        while (it.hasNext()) {
            parameter = it.next();
            
            // Only parameters the formatter declares and the map holds a value for are included.
            // Keys not declared by the formatter are ignored.
            parameterValue = fieldParameterKeyValueMap.get(customDataType + "|" + parameter.getUniqueKey());
            if (parameterValue == null) {
                continue;
            }

            // parameter id has a value in the form, add it to the list
            rfpb = new ReportFieldParameterBean();
            rfpb.setViewId(fieldTemplate.getViewId());
            rfpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
            rfpb.setEntityId(fieldTemplate.getFieldTemplateId());

            rfpb.setClassName(customDataType);
            rfpb.setParameterKey(parameter.getUniqueKey());
            rfpb.setParameterValue(parameterValue);
            rfpb.setUserVisible(Boolean.TRUE);
            
            parameterList.add(rfpb);
        }
        
        return parameterList;
    }
    
	/**
	 * Save the parameters of a field; deleting all parameters first
	 * @param fieldTemplate
	 * @param fieldParameterKeyValueMap
	 * @param fieldParameters used when no parameter map is given
	 * @return ActionErrors
	 */
	public static ActionErrors saveFieldParameters(ReportFieldTemplateBean fieldTemplate, Map<String, String> fieldParameterKeyValueMap, Collection<ReportFieldParameterBean> fieldParameters) {
		
		DBAction dbAction = null;
		logger.debug("Entering saveFieldParameters()");
		
		try {	
			dbAction = new DBAction();
			ReportFieldParameterManager rfpmgr = new ReportFieldParameterManager();			
			String customDataType = fieldTemplate.getCustomDataType();
			CustomFormatterList cfl = CustomFormatterList.getInstance();

			// Without a formatter for the data type, nothing is deleted or inserted, but the
			// commit still runs.
			if (cfl.getCustomFormatter(customDataType)!=null) {
			    // delete all existing parameters
                rfpmgr.deleteReportFieldParameters(dbAction, fieldTemplate.getViewId(), null, "REPORTFIELDTEMPLATE", fieldTemplate.getFieldTemplateId(), customDataType);
                // The key/value map wins over the bean collection. When both are null, the
                // existing parameters are deleted and none are added.
                if (fieldParameterKeyValueMap != null) {
                    for (ReportFieldParameterBean rfpb : createFieldParameters(fieldTemplate, fieldParameterKeyValueMap)) {
                        rfpmgr.insertReportFieldParameter(dbAction, rfpb);
                    }
                } else if (fieldParameters != null) {
                    for (ReportFieldParameterBean rfpb : fieldParameters) {
                        rfpmgr.insertReportFieldParameter(dbAction, rfpb);
                    }
                }
			}

			dbAction.commit();
			
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveFieldParameters() completed successfully");
		return null;
	}
	
    /**
     * Insert the given field parameters using a new connection
     * @param fieldParameters
     * @return ActionErrors
     */
    public static ActionErrors saveFieldParameters(Collection<ReportFieldParameterBean> fieldParameters) {
        // A null connection makes the callee open, commit and close its own.
        return saveFieldParameters(null, fieldParameters);
    }

    /**
     * Insert the given field parameters
     * @param extDbAction Optional; if null, a new connection is created and committed
     * @param fieldParameters
     * @return ActionErrors
     */
    public static ActionErrors saveFieldParameters(DBAction extDbAction, Collection<ReportFieldParameterBean> fieldParameters) {
        
        DBAction dbAction = null;
        
        // Only inserts; existing parameters are not deleted first. A caller-supplied connection is
        // not committed. A null collection fails and is returned as a save error.
        boolean isExternallyManaged = extDbAction != null;
        
        logger.debug("Entering saveFieldParameters()");
        
        try {   
            
            if (!isExternallyManaged) {
                dbAction = new DBAction();
            } else {
                dbAction = extDbAction;
            }
            
            ReportFieldParameterManager rfpmgr = new ReportFieldParameterManager();            
        
            for (ReportFieldParameterBean fieldParameter : fieldParameters) {                
                rfpmgr.insertReportFieldParameter(dbAction, fieldParameter);
            }
            
            if (!isExternallyManaged) {
                dbAction.commit();
            }
            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {                
                if (!isExternallyManaged && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("saveFieldParameters() completed successfully");
        return null;
    }
	
	/**
	 * Load the filters of a view
	 * @param vew
	 * @return ActionErrors
	 */
	public static ActionErrors loadViewFilters(ViewElementWrapperBean vew) {

		DBAction dbAction = null;
		MIReportProcess.logger.debug("Entering loadViewFilters()");
		
		try {	
			dbAction = new DBAction();			
			ReportViewRltshpManager rvrmgr = new ReportViewRltshpManager();
			
			// The view's filter list is replaced by what is stored for the view.
			vew.setFilters(rvrmgr.selectReportViewFilters(dbAction, vew.getReportView().getViewId()));			

		} catch (Exception e) {
			MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				MIReportProcess.logger.error(e);
			}
		}
		MIReportProcess.logger.debug("loadViewFilters() completed successfully");
		return null;
	}
	
	/**
	 * Save the added and updated filters of a view
	 * @param vew
	 * @return ActionErrors
	 */
	public static ActionErrors saveViewFilters(ViewElementWrapperBean vew) {

		DBAction dbAction = null;
		MIReportProcess.logger.debug("Entering saveViewFilters()");
		
		try {	
			dbAction = new DBAction();			
			ReportViewRltshpManager rvrmgr = new ReportViewRltshpManager();
			ReportViewRltshpBean rvrb = null;

			// validate brackets
			MIReportProcess.checkFilterBrackets(vew.getFilters());

			// loop through variables
			for (int x=0; x<vew.getFilters().size(); x++) {
				rvrb = vew.getFilters().get(x);
				// Order numbers follow list position. They reach the database only for rows
				// updated or inserted here.
				rvrb.setOrderNumber(new Integer(x));
				// 1 means updated and 2 means added. Any other state, including 3 for deleted rows
				// handled by deleteViewFilters, is left alone.
				switch (rvrb.getEBChangeStat()) {
					case EntityBean.EBC_UPDATE:
						// update report view filter
						rvrmgr.updateReportViewRltshp(dbAction, rvrb);
						break;
					case EntityBean.EBC_INSERT:
						// add report view filter
						rvrb.setParentViewId(vew.getReportView().getViewId());
						// A dynamic filter keeps its relationship type and is forced to the EQUAL
						// operator. Every other added filter becomes a plain FILTER.
						if ("DYNAMICFILTER".equals(rvrb.getRelationshipTypeCode())) {
							// dynamic filter embodied in a classic view filter
							// has to have the 'equal' operator								
							rvrb.setColumnOperator("EQUAL");
						} else {
						    // regular view filter
						    rvrb.setRelationshipTypeCode("FILTER");
						}
						// A new id is taken from the sequence on the same connection before the
						// insert.
						rvrb.setReportViewRltshpId(SeqManager.getNextObjectiveId(dbAction));
						rvrmgr.insertReportViewRltshp(dbAction, rvrb);							
						break;
					default:
						// no change, do nothing
						break;
				}
				// The change state is reset per row before the commit, even for rows that did not
				// change.
				rvrb.resetEBChangeStat();
			}

			dbAction.commit();
			
		} catch (Exception e) {
			MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				MIReportProcess.logger.error(e);
			}
		}
		MIReportProcess.logger.debug("saveViewFilters() completed successfully");
		return null;
	}

	/**
	 * Delete the filters of a view that are marked as deleted
	 * @param vew
	 * @return ActionErrors
	 */
	public static ActionErrors deleteViewFilters(ViewElementWrapperBean vew) {

		DBAction dbAction = null;
		MIReportProcess.logger.debug("Entering deleteViewFilters()");
		
		try {	
			dbAction = new DBAction();			
			ReportViewRltshpManager rvrmgr = new ReportViewRltshpManager();
			
			// loop through variables
			ReportViewRltshpBean rvrb = null;
			for (int x=0; x<vew.getFilters().size(); x++) {
				rvrb = vew.getFilters().get(x);
				switch (rvrb.getEBChangeStat()) {
					// Only rows in state 3 are removed. A row without an id, or with id zero, was
					// never stored and is skipped. Rows stay in the list and keep their change
					// state.
					case EntityBean.EBC_DELETE:
					    // deleted filter
					    if (rvrb.getReportViewRltshpId() != null
					        && !Const.ZERO.equals(rvrb.getReportViewRltshpId())) {
					        rvrmgr.deleteReportViewRltshp(dbAction, rvrb.getReportViewRltshpId());
					    }
						break;
				}
			}

			dbAction.commit();
			
		} catch (Exception e) {
			MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				MIReportProcess.logger.error(e);
			}
		}
		MIReportProcess.logger.debug("deleteViewFilters() completed successfully");
		return null;
	}
	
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
				argument = arguments.get(i);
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
								RefCodeUtilBean bean = list.get(0);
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
				argument = arguments.get(i);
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
			   taskScheduleManager.deleteTaskSchedule(action, "COMPOSITEVIEW", "VIEWID", children.get(0).getViewId(), miForm.getIpPrimaryOrg());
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
	}
	private static final String CLONING_LOCK = "LOCK_CLONING";

	/**
	 * Loads the first CACHED child of the form's view, together with its incremental key column
	 * and schedule, into the form. Returns null on success or a single error.process message.
	 */
	public static ActionErrors loadCacheView(MIForm theForm) {
		DBAction dbAction = null;
		logger.debug("Entering loadCacheView()");
		try {
			dbAction = new DBAction();
			ReportViewManager viewMgr = new ReportViewManager();
			ReportViewRltshpManager viewRltshpMgr = new ReportViewRltshpManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			ArrayList<ReportViewBean> views = viewMgr.selectChildViews(dbAction, theForm.getRvb()
					.getViewId(), "CACHED");
			if (views.size() == 0) {
				theForm.setCacheView(null);
			} else {
				theForm.setCacheView(views.get(0));
				// A blank update code defaults to SCHEDULED. It is written back and the view is
				// evicted from ViewCache so later reads see the new value.
				if (theForm.getCacheView().getResultUpdateCode() == null || theForm.getCacheView().getResultUpdateCode().trim().length() == 0) {
					theForm.getCacheView().setResultUpdateCode("SCHEDULED");
					viewMgr.updateReportView(dbAction, theForm.getCacheView());
					ViewCache.getInstance().removeView(theForm.getCacheView().getViewId());
				}
			}
			// Cleared first so that values from an earlier cache view never remain when the new
			// one has no key or schedule.
			theForm.setCacheViewKey(null);
			theForm.setCacheSchedule(null);
			if (theForm.getCacheView() != null) {
				if ("INCREMENTAL".equals(theForm.getCacheView().getResultBuildCode())) {
					ArrayList<ReportViewRltshpBean> rltshps = viewRltshpMgr.selectReportViewRltshps(dbAction, 
							theForm.getCacheView().getViewId(), new String[] { "INCREMENTKEY" });
					if (rltshps.size() > 0) {
						// Only the first INCREMENTKEY relationship is used.
						theForm.setCacheViewKey(rltshps.get(0).getParentColumnName());
					}
				}
				ArrayList<TaskScheduleBean> tss = tsMgr.selectTaskSchedules(dbAction, "COMPOSITEVIEW", "VIEWID", 
						theForm.getCacheView().getViewId());
				if (tss.size() > 0) {
					theForm.setCacheSchedule(new ScheduleWrapperBean(tss.get(0)));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadCacheView() completed successfully");
		return null;
	}

	/**
	 * Reloads only the schedule of the cache view already held on the form. With no cache view the
	 * schedule stays null.
	 */
	public static ActionErrors loadCacheViewSchedule(MIForm theForm) {
		DBAction dbAction = null;
		logger.debug("Entering loadCacheViewSchedule()");
		try {
			dbAction = new DBAction();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			theForm.setCacheSchedule(null);
			if (theForm.getCacheView() != null) {
				ArrayList<TaskScheduleBean> tss = tsMgr.selectTaskSchedules(dbAction, "COMPOSITEVIEW", "VIEWID", 
						theForm.getCacheView().getViewId());
				if (tss.size() > 0) {
					theForm.setCacheSchedule(new ScheduleWrapperBean(tss.get(0)));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadCacheViewSchedule() completed successfully");
		return null;
	}

	/**
	 * Form entry point. It opens and commits its own connection because no DBAction is passed.
	 */
	public static ActionErrors createCacheView(MIForm theForm) {
		// Requires a schedule on the form: consolidate() is called before the cache view is
		// checked for null.
		theForm.getCacheSchedule().consolidate();
		return createCacheView(null, theForm.getRvb(), theForm.getCacheView(), theForm.getCacheSchedule().getTsb(), theForm.getCacheViewKey(), theForm.getIpOrg(), theForm.getIpPerson());
	}

	/**
	 * Inserts the cache view, its schedule, a locked child element view, an optional incremental
	 * key and paired field templates, then builds the composite table.
	 */
	public static ActionErrors createCacheView(DBAction parentDBAction, ReportViewBean rvb, ReportViewBean cacheView, TaskScheduleBean tsb, String incrementColName,
			Integer ipOrg, Integer ipCreator) {
		DBAction dbAction = null;
		// True when the caller passes in a DBAction. In that case this method works on the
		// caller's connection and never commits or disconnects it, so a failure leaves the caller
		// to decide what happens to the rows inserted so far.
		boolean ownConnection = (parentDBAction != null);
		logger.debug("Entering createCacheView()");
		try {
			if (ownConnection) {
				dbAction = parentDBAction;
			} else {
				dbAction = new DBAction();
			}
			ReportViewManager viewMgr = new ReportViewManager();
			ReportFieldTemplateManager templateMgr = new ReportFieldTemplateManager();
			ReportViewRltshpManager rltshpMgr = new ReportViewRltshpManager();
			ReportViewSourceManager viewSrcMgr = new ReportViewSourceManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			// A null cache view is treated as nothing to create and returns success without
			// writing anything.
			if (cacheView == null) {
				return null;
			}
			// The view name is the fixed prefix plus the new id, for example id 1234 gives
			// YFTT1234.
			cacheView.setViewId(SeqManager.getNextObjectiveId(dbAction));
			cacheView.setViewName("YFTT" + cacheView.getViewId());
			JDBCInfo jdbcInfo = DBConnectionManager.getInstance().getJDBCInfo(dbAction, cacheView.getSourceId());
			// On these source types the name is stored lower-cased, for example yftt1234.
			switch (jdbcInfo.getDbType()){
				case POSTGRESQL:
				case REDSHIFT:
				case NETEZZA:
					cacheView.setViewName(cacheView.getViewName().toLowerCase());
					break;
				default:
					break;
			}
			cacheView.setViewDescription(rvb.getViewDescription());		
			cacheView.setViewStatusCode("OPEN");
			cacheView.setViewTypeCode("CACHED");
			cacheView.setAccessCode("UNSECURE");		
			cacheView.setCategoryCode(rvb.getCategoryCode());
			cacheView.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
			cacheView.setIpCreator(ipCreator);
			cacheView.setIpLastModifier(ipCreator);
			// One GMT instant is used for the last-modified fields of both new views, so their
			// stamps match.
			GregorianCalendar nowGrCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			cacheView.setLastModifiedDate(i4DateTime.getAsSQLDate(nowGrCal));
			cacheView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(nowGrCal));
			cacheView.setLastModifiedTime(i4DateTime.getCalTimeInSeconds(nowGrCal));
			cacheView.setParentViewId(rvb.getViewId());
			viewMgr.insertReportView(dbAction, cacheView);
			cacheView.resetEBChangeStat();
			// A manual schedule has no frequency or run time, so those fields are cleared before
			// the insert.
			if ("MANUAL".equals(cacheView.getResultUpdateCode())) {
				tsb.setFrequencyTypeCode("MANUAL");
				tsb.setFrequencyCode(null);
				tsb.setFrequencyUnit(null);
				tsb.setScheduledLocalRunTime(null);
			}
			// The schedule is keyed by COMPOSITEVIEW, VIEWID and the new view id. These are the
			// keys the load and delete methods use to find it.
			tsb.setIpOrg(ipOrg);
			tsb.setScheduleSubjectCode("COMPOSITEVIEW");
			tsb.setScheduleUnitCode("VIEWID");
			tsb.setScheduleUnitId(cacheView.getViewId());
			tsb.setScheduleIsOn(Boolean.TRUE);
			tsMgr.insertTaskSchedule(dbAction, tsb);
			ReportViewBean cacheElementView = new ReportViewBean();
			cacheElementView.setViewId(SeqManager.getNextObjectiveId(dbAction));
			cacheElementView.setSourceId(rvb.getSourceId());
			cacheElementView.setViewName("YFTT" + cacheElementView.getViewId());
			switch (jdbcInfo.getDbType()){
			case POSTGRESQL:
			case REDSHIFT:
				cacheElementView.setViewName(cacheElementView.getViewName().toLowerCase());
				break;
			default:
				break;
			}			
			cacheElementView.setViewDescription(rvb.getViewDescription());		
			cacheElementView.setViewStatusCode("LOCKED");
			cacheElementView.setViewTypeCode("CHILDELEMENT");
			cacheElementView.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
			cacheElementView.setIpCreator(ipCreator);
			cacheElementView.setIpLastModifier(ipCreator);
			cacheElementView.setLastModifiedDate(i4DateTime.getAsSQLDate(nowGrCal));
			cacheElementView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(nowGrCal));
			cacheElementView.setLastModifiedTime(i4DateTime.getCalTimeInSeconds(nowGrCal));
			cacheElementView.setParentViewId(cacheView.getViewId());
			cacheElementView.setOriginalViewId(rvb.getViewId());
			cacheElementView.setDisplayProperties("x=100,y=100,open=CLOSED");
			viewMgr.insertReportView(dbAction, cacheElementView);
			cacheElementView.resetEBChangeStat();		
			if ("INCREMENTAL".equals(cacheView.getResultBuildCode())) {
				ReportViewRltshpBean rltshp = new ReportViewRltshpBean();
				rltshp.setReportViewRltshpId(SeqManager.getNextObjectiveId(dbAction));
				rltshp.setParentViewId(cacheElementView.getViewId());
				rltshp.setRelationshipTypeCode("INCREMENTKEY");
				rltshp.setParentColumnName(incrementColName);
				rltshpMgr.insertReportViewRltshp(dbAction, rltshp);
			}
			ViewCache vCache = ViewCache.getInstance();
			Map<Integer, ReportFieldTemplateBean> viewTemplates = vCache.getReportFieldTemplates(dbAction, rvb.getViewId(), null, true);
			String badChars = DBConnectionManager.getInstance().getJDBCInfo(cacheView.getSourceId()).getExtraNameCharacters();
			if (badChars == null) {
				badChars = "";
			}
			Integer originalFieldTemplateId = null;
			ReportFieldTemplateBean copyTemplate = null;
			ReportFieldTemplateBean copyTemplateElement = null;
			String colName = null;
			Map<String,String> uniqueColumns = new HashMap<String,String>();
			Integer fieldTemplateId = null;
			for (ReportFieldTemplateBean rftb : viewTemplates.values()) { //copy each open, non-filter, non-parameter field into the element view and the cache view
				if ("OPEN".equals(rftb.getStatusCode()) && 
						!"DISCONNECTED".equals(rftb.getStatusCode()) &&
						!"FILTER".equals(rftb.getFieldTypeCode()) && 
							!"PARAMETER".equals(rftb.getFieldTypeCode())) {							
					colName = buildCompositeColumnName(jdbcInfo, cacheView.getViewDescription(), rftb.getColumnName(), rftb.getFieldTemplateId());
					// Column names are compared upper-cased, so two fields that differ only in
					// case count as a clash. The exception ends the copy before
					// generateCompositeTable runs and before any commit here.
					if (uniqueColumns.containsKey(colName.toUpperCase())) {
						throw new Exception("Column name is not unique: " + colName);
					}
					uniqueColumns.put(colName.toUpperCase(), colName);
					originalFieldTemplateId = rftb.getFieldTemplateId();
					// Each field is copied twice. The element-view copy keeps the original column
					// name and is inserted first, because the cache-view copy must point at its id
					// through SubViewFieldTemplateId. Both copies record the source field in
					// OriginalFieldTemplateId.
					copyTemplateElement = rftb.duplicate();
					fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
					copyTemplateElement.setFieldTemplateId(fieldTemplateId);
					copyTemplateElement.setFieldUUID(UUID.randomUUID().toString());
					copyTemplateElement.setViewId(cacheElementView.getViewId());
					copyTemplateElement.setRefRltshpTypeCode(null);
					copyTemplateElement.setValidationFunctionName(null);
					copyTemplateElement.setSQLClause(null);
					copyTemplateElement.setChildFieldTemplateId(null);
					copyTemplateElement.setSubViewFieldTemplateId(null);
					copyTemplateElement.setOriginalFieldTemplateId(originalFieldTemplateId);
					templateMgr.insertReportFieldTemplate(dbAction, copyTemplateElement);
					// Duplicated from the element copy, so it inherits the values already cleared
					// there; only the id, UUID, column name, view and links are set again.
					copyTemplate = copyTemplateElement.duplicate();
					fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
					copyTemplate.setFieldTemplateId(fieldTemplateId);
					copyTemplate.setFieldUUID(UUID.randomUUID().toString());
					copyTemplate.setColumnName(colName);
					copyTemplate.setViewId(cacheView.getViewId());
					copyTemplate.setRefRltshpTypeCode(null);
					copyTemplate.setValidationFunctionName(null);
					copyTemplate.setSQLClause(null);
					copyTemplate.setSubViewId(cacheElementView.getViewId());
					copyTemplate.setChildFieldTemplateId(null);
					copyTemplate.setSubViewFieldTemplateId(copyTemplateElement.getFieldTemplateId());
					copyTemplate.setOriginalFieldTemplateId(originalFieldTemplateId); 
					templateMgr.insertReportFieldTemplate(dbAction, copyTemplate);
				}
			}
			// If table generation reports errors, they are returned before the commit.
			ActionErrors errors = generateCompositeTable(dbAction, cacheView);
			if (errors != null) {
				return errors;
			}
			if (!ownConnection) {
				dbAction.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!ownConnection && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveCacheView() completed successfully");
		return null;
	}

	/**
	 * Marks the cache view DELETED rather than removing its row, deletes its schedule and clears
	 * the cache fields on the form.
	 */
	public static ActionErrors deleteCacheView(MIForm theForm) {
		DBAction dbAction = null;
		logger.debug("Entering deleteCacheView()");
		try {
			ReportViewBean rvb = theForm.getCacheView();
			if (rvb == null) {
				return null;
			}
			dbAction = new DBAction();	
			ReportViewManager viewMgr = new ReportViewManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			rvb.setViewStatusCode("DELETED");
			rvb.setIpLastModifier(theForm.getIpPerson());
			GregorianCalendar nowGrCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(nowGrCal));
			rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(nowGrCal));
			rvb.setLastModifiedTime(i4DateTime.getCalTimeInSeconds(nowGrCal));	
			viewMgr.updateReportView(dbAction, rvb);
			ViewCache.getInstance().removeView(rvb.getViewId());
			tsMgr.deleteTaskSchedule(dbAction, "COMPOSITEVIEW", "VIEWID", 
					rvb.getViewId(), theForm.getIpPrimaryOrg());
			theForm.setCacheView(null);
			theForm.setCacheViewKey(null);
			theForm.setCacheSchedule(null);
			// The status change is committed before the table drop, so a failed drop is only
			// logged and the method still returns success.
			dbAction.commit();		
			DBAction childAction = null;
			//for in-memory columnar sources, the table is physically dropped
			if (DBConnectionManager.getInstance().getDbType(rvb.getSourceId()) == DBType.COLUMNAR) {
				try {
					childAction = new DBAction(dbAction, rvb.getSourceId(), "Deleting in memory table",false);
					childAction.setStmtString("DROP TABLE " + rvb.getViewName());
					childAction.doUpdate();
					childAction.commit();
				} catch (Exception e) {
					logger.error("Error: " + e);
					e.printStackTrace();
				} finally {
					if (childAction != null) {
						try {
							childAction.disconnect();
						} catch (Exception e2) {
							logger.error("Error: " + e2);
							e2.printStackTrace();				
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteCacheView() completed successfully");
		return null;
	}

	/**
	 * Brings an existing cache view in line with the view identified by elementViewId, or builds a
	 * new cache view when that view is no longer the parent.
	 */
	public static ActionErrors updateCacheViewFields(DBAction parentDBAction, ReportViewBean rvb, Integer elementViewId, Integer ipOrg, Integer ipCreator) {
		DBAction dbAction = null;
		// True when the caller passes in a DBAction. The caller's connection is never disconnected
		// here, but the commit further down runs on it in either case.
		boolean ownConnection = (parentDBAction != null);
		logger.debug("Entering updateCacheViewFields()");
		try {
			if (ownConnection) {
				dbAction = parentDBAction;
			} else {
				dbAction = new DBAction();
			}		
			ReportViewManager viewMgr = new ReportViewManager();
			ReportViewRltshpManager rltshpMgr = new ReportViewRltshpManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			ReportFieldTemplateManager templateMgr = new ReportFieldTemplateManager();
			ViewCache vCache = ViewCache.getInstance();
			// Takes the first child element of the cache view. If there is none, next() throws and
			// the method returns error.process.save; the same happens when the schedule lookup
			// below finds no row.
			ViewElementWrapperBean vewb = vCache.getChildElements(dbAction, null, rvb.getViewId()).values().iterator().next();
			Integer aggViewId = vewb.getReportView().getViewId();
			String parentColumnName = null;
			if (vewb.getIncrementalLoadKey() != null) {
				parentColumnName = vewb.getIncrementalLoadKey().getParentColumnName();
			}
			TaskScheduleBean tsb = tsMgr.selectTaskSchedules(dbAction, "COMPOSITEVIEW", "VIEWID", 
					rvb.getViewId()).get(0);
			JDBCInfo jdbcInfo = DBConnectionManager.getInstance().getJDBCInfo(dbAction, rvb.getSourceId());
			// When the parent is unchanged, the cached fields are brought in line with the
			// selected view: missing fields are added and fields no longer selected are deleted.
			if (rvb.getParentViewId().equals(elementViewId)) {
				Map<Integer, ReportFieldTemplateBean> aggTemplates = vCache.getReportFieldTemplates(dbAction, rvb.getViewId(), null, true);
				Map<Integer, ReportFieldTemplateBean> elementTemplates = vCache.getReportFieldTemplates(dbAction, aggViewId, null, false);
				Map<Integer, ReportFieldTemplateBean> selectedViewTemplates = vCache.getReportFieldTemplates(dbAction, elementViewId, null, true);
				Map<Integer, ReportFieldTemplateBean> origTemplateIDs = new HashMap<Integer, ReportFieldTemplateBean>();
				ReportFieldTemplateBean aTemplate = null;
				// Maps each original field template id to its cache-view template, reached through
				// the element-view copy. A cache template whose element copy is missing from
				// elementTemplates throws here, and the method returns error.process.save.
				for (ReportFieldTemplateBean rftb : aggTemplates.values()) { //start with all of the cache view templates
					aTemplate = elementTemplates.get(rftb.getSubViewFieldTemplateId());
					origTemplateIDs.put(aTemplate.getOriginalFieldTemplateId(), rftb);
				}
				ReportFieldTemplateBean copyTemplateElement = null;
				ReportFieldTemplateBean copyTemplateAgg = null;				
				String colName = null;
				ReportFieldTemplateBean originalAggTemplate;
				Integer originalFieldTemplateId;
				Integer currentFieldTemplateId;
				Integer fieldTemplateId;
				// Starts with every cache-view template. Those still wanted are removed as they
				// are matched, so whatever remains afterwards is deleted along with its
				// element-view copy.
				Map<Integer, ReportFieldTemplateBean> aggTemplatesToDelete = new HashMap<Integer, ReportFieldTemplateBean>(aggTemplates);
				for (ReportFieldTemplateBean rftb : selectedViewTemplates.values()) { //add open, attached, non-filter, non-parameter fields of the selected view that are not yet cached
					if ("OPEN".equals(rftb.getStatusCode()) && 							
							!"UNATTACHED".equals(rftb.getGroupCode()) && 
							!"FILTER".equals(rftb.getFieldTypeCode()) && 
							!"PARAMETER".equals(rftb.getFieldTypeCode())) {
							originalFieldTemplateId = rftb.getFieldTemplateId();
							// Keyed by the selected view's own template id, which matches the
							// OriginalFieldTemplateId stored on the element copies.
							originalAggTemplate = origTemplateIDs.get(rftb.getFieldTemplateId()); //test to see if this is already defined as a template
							if (originalAggTemplate == null) { //if an original template of this type doesn't exist, we need to create one
								copyTemplateElement = rftb.duplicate();
								fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
								copyTemplateElement.setFieldTemplateId(fieldTemplateId);
								copyTemplateElement.setFieldUUID(UUID.randomUUID().toString());
								copyTemplateElement.setViewId(aggViewId); //associate field template with the element view
								copyTemplateElement.setRefRltshpTypeCode( null);
								copyTemplateElement.setValidationFunctionName(null);
								copyTemplateElement.setSQLClause(null);
								copyTemplateElement.setChildFieldTemplateId(null);
								copyTemplateElement.setSubViewFieldTemplateId(null);
								copyTemplateElement.setOriginalFieldTemplateId(originalFieldTemplateId);
								templateMgr.insertReportFieldTemplate(dbAction, copyTemplateElement);
								copyTemplateAgg = rftb.duplicate();
								fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
								copyTemplateAgg.setFieldTemplateId(fieldTemplateId);
								copyTemplateAgg.setFieldUUID(UUID.randomUUID().toString());
								// Built from the original field template id, the same input that
								// createCacheView uses for the same field.
								colName = buildCompositeColumnName(jdbcInfo, rvb.getViewDescription(), copyTemplateAgg.getColumnName(), originalFieldTemplateId);
								copyTemplateAgg.setColumnName(colName);
								copyTemplateAgg.setViewId(rvb.getViewId()); //associate field template with overall composite view
								copyTemplateAgg.setRefRltshpTypeCode( null);
								copyTemplateAgg.setValidationFunctionName(null); 
								copyTemplateAgg.setSQLClause(null);
								copyTemplateAgg.setSubViewId(aggViewId);
								copyTemplateAgg.setChildFieldTemplateId(null);
								copyTemplateAgg.setSubViewFieldTemplateId(copyTemplateElement.getFieldTemplateId());
								copyTemplateAgg.setOriginalFieldTemplateId(originalFieldTemplateId);
								templateMgr.insertReportFieldTemplate(dbAction, copyTemplateAgg);
							} else { 
								aggTemplatesToDelete.remove(originalAggTemplate.getFieldTemplateId()); //keep this one since it already exists
							}
					}
				}
				ReportFieldTemplateBean bTemplate = null;
				for (ReportFieldTemplateBean rftb : aggTemplatesToDelete.values()) {
					logger.info("Deleting ReportFieldTemplates from Parent View " + rvb.getViewId() + "as part of updateCacheViewFields()");
					templateMgr.deleteReportFieldTemplate(dbAction, rftb);
					bTemplate = elementTemplates.get(rftb.getSubViewFieldTemplateId());
					if (bTemplate != null) {
						logger.info("Deleting ReportFieldTemplates from View Element of View " + rvb.getViewId() + "as part of updateCacheViewFields()");
						templateMgr.deleteReportFieldTemplate(dbAction, bTemplate);
					}
				}
				// Both views are evicted so that later reads load the changed templates rather
				// than the cached ones.
				vCache.removeView(rvb.getViewId()); //clear cache
				vCache.removeView(aggViewId); //clear cache
				ActionErrors errors = generateCompositeTable(dbAction, rvb);
				if (errors != null) {
					return errors;
				}
			} else { //parent view has changed, so create a new cache view
				ReportViewBean selectedView = viewMgr.selectReportView(dbAction, elementViewId);																
				ReportViewBean cacheView = new ReportViewBean();
				cacheView.setResultBuildCode(rvb.getResultBuildCode());
				cacheView.setSourceId(rvb.getSourceId());
				ActionErrors errors = MIViewProcess.createCacheView(dbAction, selectedView, cacheView, tsb, parentColumnName, ipOrg, ipCreator);
				if (errors != null) {
					return errors;
				}				
			}
			dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!ownConnection && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("updateCacheViewFields() completed successfully");
		return null;
	}
	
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
						newConverterId = rftCopiedmap.get(new Integer(matcherField.group(2)));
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
						newColumnId = rftCopiedmap.get(new Integer(matcherParameter.group(3)));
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

    public static ActionErrors createReport(MIForm form, SessionBean sessionBean, HttpServletRequest request, String src) {

        ActionErrors errors = new ActionErrors();
        // A null result means the report may be created. Any errors are returned unchanged.
        errors = MIReportProcess.preInitReport(form, sessionBean);
        
        if (errors != null) {
            return errors;
        }

        form.setFormatMap(null);
        form.setParameterWarning(false);
        form.setRelatedReports(null);
        form.setResultMap(null);
        form.setToggleStatus(null);
        form.setUpload(null);
        form.setRwb(new ReportWrapperBean());
        
        // First of all setup a report header
        ReportHeaderBean rheadb = new ReportHeaderBean();
        ReportWrapperBean rwb = form.getRwb();
        rwb.setReportHeader(rheadb);
        // Set report Defaults
        rheadb.setRoleCode("OPERATIONAL");
        rheadb.setActionFamilyCode("JAVA");
        // Find a valid category/subcategory combination
        String clonecat = null;
        String clonesubcat = null;
        OrgCache oc = null;
        ActionError actionError = null;

        String drafts = null;
        try {
            oc = OrgCache.getInstance();
        } catch (Exception exception) {
            actionError = new ActionError("error.proces");
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, actionError);
            return errors;
        }
        
        ArrayList<RefCodeUtilBean> translations = null;
        RefCodeUtilBean tmpbean = null;
        drafts = oc.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE");
        // Draft storage is used only if the user may update its subcategory. Otherwise it is
        // ignored both here and after saving.
        if(drafts != null) {
            String parent = oc.getParent(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", drafts);
            if(!sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", parent, drafts, "UPDATE")) {
                drafts = null;
            }
        }
        // The category already on the form is tried before any other. The draft storage
        // subcategory is skipped here, because the report is only moved there after it has been
        // saved.
        if(form.getCategory() != null && sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", form.getCategory(), "INDEX", "UPDATE")) {
            translations = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", form.getCategory(), "RPTSUBCATEGORY");
            for (int i = 0; i < translations.size(); i++) {
                tmpbean = translations.get(i);
                if (drafts != null && drafts.equalsIgnoreCase(tmpbean.getValue2()))
                      continue;
                if (sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", form.getCategory(), tmpbean.getValue2(), "UPDATE"))
                {
                    clonecat = form.getCategory();
                    clonesubcat = tmpbean.getValue2();
                    break;
                }
            }
        }
        // Fallback: take the first category with INDEX update access that also has at least one
        // updatable subcategory outside draft storage.
        if(clonecat == null || clonesubcat == null) {
            translations = oc.getOrgRefCodes(form.getIpOrg(), "RPTCATEGORY");
            for (int i = 0; i < translations.size(); i++) {
                tmpbean = translations.get(i);
                if (sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", tmpbean.getValue2(), "INDEX", "UPDATE")) {
                    clonecat = tmpbean.getValue2();
                    ArrayList<RefCodeUtilBean> subcategoryList = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", clonecat, "RPTSUBCATEGORY");
                    for (int j = 0; j < subcategoryList.size(); j++) {
                        RefCodeUtilBean subcategory = subcategoryList.get(j);
                        if (drafts != null && drafts.equalsIgnoreCase(subcategory.getValue2()))
                             continue;
                        if (sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", clonecat, subcategory.getValue2(), "UPDATE")) {
                            clonesubcat = subcategory.getValue2();
                            break;
                        }
                    }
                    if(clonesubcat != null)
                        break;
                    // A category with no updatable subcategory outside draft storage is dropped,
                    // so the search moves on to the next category.
                    clonecat = null;
                }
            }
        }
        
        // clonesubcat is only ever left set together with clonecat, so checking clonecat alone
        // covers both.
        if (clonecat == null) {
            errors = new ActionErrors();
            actionError = new ActionError("error.reports.clone.category");
            errors.add(ActionErrors.GLOBAL_MESSAGE, actionError);
            return errors;
        }
        rheadb.setCategoryCode(clonecat);
        rheadb.setSubCategoryCode(clonesubcat);

        boolean isCorporate = sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", "C");
        rheadb.setDataOutputCode("COLUMN");
        rheadb.setRelatedReportsFlag(false);
        rheadb.setReportTemplateCode("REPORTANDCHART");
        rheadb.setMaxRowReturnedCount(Const.ZERO);
        rheadb.setIpOrg(form.getIpOrg());
        if (isCorporate) {
            rheadb.setExternalAccessCode("CORPORATE");
            rheadb.setIpOwner(form.getIpOrg());
        } else {
            rheadb.setExternalAccessCode("PERSONAL");
            rheadb.setIpOwner(form.getIpPerson());
        }
        rheadb.setReportName(UtilString.getResourceString(request, "mi.text.draftreport"));
        rheadb.setUpdateTypeCode("DUPLICATE");
        rheadb.setReportStatusCode("DRAFT");
        rheadb.setRowGrandTotalFlag(false);
        rheadb.setColumnGrandTotalFlag(false);
        rheadb.setDisplayMethodCode("DASHBOARD");
        rheadb.setBroadcastAccessCode("NONE");
        rheadb.setScheduleTypeCode("MANUAL");
        rheadb.setDrillCode("NODRILL");
        rheadb.setAccessCode("LOGIN");
        rheadb.setExternalSecurityCode("USERVALIDATE");
        rheadb.setAdhocEmailEnabled(true);
        rheadb.setSourceId(form.getRvb().getSourceId());
        rheadb.setViewId(form.getRvb().getViewId());
        
        if ("EXCELREPORT".equals(form.getRvb().getViewTypeCode()))
            rheadb.setActionFamilyCode("EXCEL");
        
        form.setCategory(null);

        form.setInEdit(true);
        
        // A null or zero source id skips the availability check. An unavailable source has its id
        // cleared and stops the report from being created.
        if (rheadb.getSourceId() != null && !Const.ZERO.equals(rheadb.getSourceId()) && !DBConnectionManager.isDatasouceAvailable(rheadb.getSourceId())) {
            String dsName = DBConnectionManager.getInstance().getSourceName(rheadb.getSourceId());

            rheadb.setSourceId(null);
            errors = new ActionErrors();

            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.datasource.unavailable.name", dsName));
            return errors;
        }
        
        // src must not be null.
        if (src.equals("TEST")) {
            rheadb.setRoleCode("ADHOC");
            rheadb.setReportName("Ad Hoc Report");
            rheadb.setReportDescription("Ad Hoc Report");
        } else {
            rheadb.setRoleCode("OPERATIONAL");
            rheadb.setReportName("Draft Report");
            rheadb.setReportDescription("Draft Report");
        }
        
        rheadb.setPublishDate(i4DateTime.getCurrentDate(sessionBean.getUserLocalTimeZoneCode()));

        // The header's source id must be a key in the form's data source list, or the next check
        // fails.
        ReportViewSourceBean dataSource = form.getDataSourceList().get(rheadb.getSourceId());
        form.setEmailOption(true);
        if (dataSource.isRelationalSource()) {
            // Only a positive source row limit is copied. Otherwise the header keeps zero.
            if(dataSource.getMaxRowCount() != null && dataSource.getMaxRowCount() > 0) {
                rheadb.setMaxRowReturnedCount(dataSource.getMaxRowCount());
            } else {
                rheadb.setMaxRowReturnedCount(Const.ZERO);
            }
        }
      
        SimpleDateFormat sdf = sessionBean.makeDateFormatter(" h:mm a");
        Date now = new Date(System.currentTimeMillis());
        
        ReportViewBean rvb = form.getRvb();

        // Set Access Filter
        rheadb.setAccessFilterCode(rvb.getDefaultFilterCode());
        // This replaces the description set above. For example, it could read "Sales View, 9:05
        // AM".
        rheadb.setReportDescription(rvb.getViewDescription() + ", " + sdf.format(now));
        form.getRwb().setReportHeader(rheadb);       
        // The header is saved first so the report gets an id. The report is then reloaded into a
        // new wrapper, and all later filters, formats and the event hang off that id.
        ActionErrors saveErrors = ReportHeaderProcess.saveReportHeader(form);
        if(saveErrors != null) {
            return saveErrors;
        }
        ReportWrapperBean reportXml = new ReportWrapperBean();
        errors = MIReportProcess.loadReport(null, rheadb.getReportId(), reportXml);
        if (errors != null) {
            return errors;
        }
        form.setRwb(reportXml);
        // From here on, rheadb is the reloaded header, not the bean that was saved above.
        rheadb = reportXml.getReportHeader();
        
        drafts = oc.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE");
        if(drafts != null) {
            String parent = oc.getParent(form.getIpOrg(), "PRIMARY", "RPTCATEGORY", drafts);
            if(sessionBean.hasKBAccess(form.getIpOrg(), "REPORT", parent, drafts, "UPDATE")) {
                rheadb.setSubCategoryCode(drafts);
                rheadb.setCategoryCode(parent);
            }
        } 
        
        // Default filters are only built for JAVA reports, not EXCEL, and only for procedure or
        // third party views.
        if ("JAVA".equals(rheadb.getActionFamilyCode())) {
            ReportViewBean procView = form.getRvb();
            //Create default filters if it's procedure or third party.
            if (procView.getViewTypeCode().equals("PROCEDURE") || procView.getViewTypeCode().equals("THIRDPARTY")) {
                ArrayList<String> defaultFilters = new ArrayList<String>();
                int sequence = 0;
                
                for (ReportFieldTemplateBean rftb : reportXml.getReportFieldTemplates().values()) {
                    // Only mandatory filters count. Those that already carry an access filter code
                    // contribute that code. Every other one gets an empty EQUAL filter with sort
                    // order 0, 1, 2 and so on.
                    if ("FILTER".equals(rftb.getFieldTypeCode()) && !"OPTIONALFILTER".equals(rftb.getRefRltshpTypeCode())) {
                        if (!UtilString.isNullOrEmpty(rftb.getAccessFilterCode())) {
                            defaultFilters.add(rftb.getAccessFilterCode());
                            continue;
                        }
                        ReportFilterBean filter = new ReportFilterBean();
                        filter.setReportId(reportXml.getReportHeader().getReportId());
                        filter.setFieldTemplateId(rftb.getFieldTemplateId());
                        filter.setFieldId(Const.ZERO);
                        filter.setColumnOperator("EQUAL");
                        filter.setWhereClauseOperator("AND");
                        filter.setBracketsAfter(Const.ZERO);
                        filter.setBracketsBefore(Const.ZERO);
                        filter.setValueDataOne(null);
                        filter.setValueUnitCode(null);
                        filter.setValueDataTwo(null);
                        filter.setSortOrder(new Integer(sequence++));
                        filter.setFilterAlertCode("FILTER");
                        filter.setEditableFlag(false);
                        filter.setBroadcastId(Const.ZERO);
                        // The filter is saved before it is put in the map, because the map key is
                        // read from it after saving.
                        MIReportProcess.saveFilter(null, filter, true);
                        reportXml.getFilters().put(filter.getFilterId(), filter);
                    }
                }
                reportXml.resetPromptFilters();
                String defaultStr = null;
                // The codes are joined with '|', so codes A and B give "A|B". The result stays
                // null when there are none.
                for (String value : defaultFilters) {
                    if (defaultStr == null) {
                        defaultStr = value;
                    } else {
                        defaultStr += "|" + value;
                    }
                }
                rheadb.setAccessFilterCode(defaultStr);
            }
        }
        
        String waitForPrompt = "FALSE";
        // Reports wait for prompts only when the org parameter is exactly "FALSE". A missing
        // parameter means the report runs on load.
        if ("FALSE".equals(oc.getOrgParm(form.getIpOrg(), "AUTORUNREPORTONLOAD"))) {
            waitForPrompt = "TRUE";
        }
        reportXml.setMappedFormat("TITLE||WAITFORPROMPT", waitForPrompt);
        String displayFilterValues = oc.getOrgParm(form.getIpOrg(), "DISPLAYFILTERVALUES");
        reportXml.setMappedFormat("TITLE||FILTERDISPLAY", displayFilterValues);
        ActionErrors formErrors = ReportFormatProcess.saveTitleFormats(reportXml, true);
        if (formErrors != null) {
            return formErrors;
        }

        // Next set up default Table formats
        ReportFormatBean rfb = new ReportFormatBean();
        rfb.setReportId(rheadb.getReportId());
        rfb.setEntityCode("TABLE");
        rfb.setFormatTypeCode("PERPAGE");
        rfb.setFormatValue(new Integer(100));
        reportXml.getReportFormatList().add(rfb);

        form.getFormatMap().put("PERPAGE", rfb.getFormatValue().toString());

        form.setDisplayReportId(rheadb.getReportId());
        
        // saveTableFormat works from the form, so the current wrapper must be set first.
        form.setCurrentRwb(reportXml);
        formErrors = ReportFormatProcess.saveTableFormat(form); 
        if (formErrors != null) {
            return formErrors;
        }
        
        if(reportXml.isDrillDownAllowed(sessionBean)){          
            rheadb.setDrillCode("DRILLDOWN");
        }
        
        Map parameters = new HashMap();
        parameters.put("report", rheadb.getReportId());

        MIReportProcess.createEvent(null, "REPORT", "RPTCREATE", parameters,
                sessionBean.getPrsnBean().getIpPerson(), rheadb.getReportId(), sessionBean
                        .getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rheadb
                        .getReportId());
        form.setDisplayText(false);
        reportXml.setChildFilterWarning(false);
        // This is null at this point, because any earlier error has already returned.
        return formErrors;
    }

    public static ReportViewBean loadReportView(DBAction db, String externalReferenceId) throws ActionErrorsException {
        // A connection is opened and closed here only when the caller passes none. A caller's
        // connection is left open.
        boolean externalDB = (db != null ? true : false);
        try {
            logger.debug("Entering loadReportView()");
            if (!externalDB) {
                db = new DBAction();
            }

            ReportViewManager rvm = new ReportViewManager();
            ArrayList viewList = rvm.selectReportViews(db, externalReferenceId);
            Iterator i = viewList.iterator();
            ReportViewBean rvb = null;
            while (i.hasNext()) {
                rvb = (ReportViewBean) i.next();
                // An OPEN view wins over a DRAFT view whatever their order in the list. The method
                // returns null when there is neither.
                if ("OPEN".equals(rvb.getViewStatusCode())) {
                    return rvb;
                }
            }
            i = viewList.iterator();
            rvb = null;
            while (i.hasNext()) {
                rvb = (ReportViewBean) i.next();
                if ("DRAFT".equals(rvb.getViewStatusCode())) {
                    return rvb;
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionError error = new ActionError("error.process.load");
            // Every failure reaches the caller as an ActionErrorsException with a general load
            // error. The cause is kept.
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, error, e);
        } finally {
            try {
                if (!externalDB) {
                    if (db != null) {
                        db.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
    
    public static CSVColumn getCSVColumn(Cell[] dataCellList, int index, boolean suggestNames, int suggestColumnLimit) {
        CSVColumn column = null;
        String columnType = null;
        int width = 0;
        int scale = 0;
        int integers = 0;
        
        int i = 0;
        
        column = new CSVColumn(index);
        
        DecimalFormat df = new DecimalFormat();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        int limit = suggestColumnLimit > 0 ? suggestColumnLimit : Integer.MAX_VALUE;
        
        df.setGroupingSize(1000);
        
        if (suggestNames && dataCellList.length > 1) {
            if (dataCellList.length > 0) {
                String dataCell = dataCellList[0].getContents();
                
                // Suggested names are cut to their first 30 characters.
                if (dataCellList[0].getContents().length() > 30) {
                    dataCell = dataCell.substring(0, 30);
                }
                
                column.setName(dataCell);
            }
            else {
                column.setName("");
            }
            
            i++;
        }
        else {
            column.setName("");
        }
        
        // The limit counts the header row too. With suggestNames and a limit of 100, only 99 data
        // rows are read. A limit of zero or less reads every row.
        for (; i < dataCellList.length && i < limit; i++) {
            Cell dataCell = dataCellList[i];
            
            // Empty cells still keep their row position with "". They never affect the type, width
            // or scale.
            if (dataCell.getType() == CellType.EMPTY || dataCell.getContents().length() == 0) {
                column.getData().add("");
                continue;
            }
            
            String curType = null;
            
            if (dataCell.getType() == CellType.DATE || dataCell.getType() == CellType.DATE_FORMULA) {                               
                DateCell dateCell = (DateCell) dataCell;
                
                // The formatter is shared across cells. A date cell without its own format keeps
                // the calendar and time zone set by the previous date cell.
                if (dateCell.getDateFormat() != null) {
                    sdf.setCalendar(dateCell.getDateFormat().getCalendar());
                    sdf.setTimeZone(dateCell.getDateFormat().getTimeZone());
                }
                
                column.getData().add(sdf.format(dateCell.getDate()));
                
                curType = "TIMESTAMP";
            }
            else if (dataCell.getType() == CellType.BOOLEAN || dataCell.getType() == CellType.BOOLEAN_FORMULA) {
                column.getData().add(Boolean.toString(((BooleanCell) dataCell).getValue()));
                curType = "BOOLEAN";
            }
            else if (dataCell.getType() == CellType.NUMBER || dataCell.getType() == CellType.NUMBER_FORMULA) {
                column.getData().add(df.format(((NumberCell) dataCell).getValue()));
                curType = "DECIMAL";
            }
            else {
                column.getData().add(dataCell.getContents());
                curType = "VARCHAR";
            }
            
            if (columnType == null) {
                columnType = curType;
            }
            else if(!curType.equals(columnType)) {
                columnType = "VARCHAR";
            }
            
            if (dataCell.getContents() != null) {
                String value = dataCell.getContents();
                
                // Once the column type is DECIMAL, every non-empty cell read so far was a number.
                // Any other type turns it to VARCHAR for good, so this cast to NumberCell holds.
                if ("DECIMAL".equals(columnType)) {
                   value = df.format(((NumberCell) dataCell).getValue());
                }
                
                int tmpWidth = value.length();
                
                if (tmpWidth > width) {
                  width = tmpWidth;
                }
                
                if ("DECIMAL".equals(columnType)) {
                    int numScale = 0;
                    int numIntegers = 0;
                    
                    NumberCell numberCell = (NumberCell) dataCell;
                    
                    if (value.indexOf('.') != -1) {
                        // The scale is counted only when the formatted text contains '.'. For
                        // example, "1234.56" has its '.' at index 4, so scale is 7-4-1 = 2 and the
                        // integer count is 7-2-1 = 4.
                        numScale = (tmpWidth - value.indexOf('.') - 1);
                        numIntegers = tmpWidth - numScale - 1;
                    } else {
                        numIntegers = tmpWidth;
                    }
                    
                    if (numScale > scale) {
                        scale = numScale;
                    }
                    if (numIntegers > integers) {
                        integers = numIntegers;
                    }
                }
            }
        }
        
        // A column with no non-empty cell falls back to VARCHAR of width 1.
        if (columnType == null) {
            columnType = "VARCHAR";
            width = 1;
        }
        
        column.setType(columnType);
        
        if ("DECIMAL".equals(columnType)) {
            column.setTypeCode(Types.DECIMAL);
        } else if ("BOOLEAN".equals(columnType)) {
            column.setTypeCode(Types.BOOLEAN);
        } else if ("TIMESTAMP".equals(columnType)) {
            column.setTypeCode(Types.TIMESTAMP);
        } else if ("VARCHAR".equals(columnType)) {
            column.setTypeCode(Types.VARCHAR);
        }
        
        if ("DECIMAL".equals(columnType)) {
            // Precision and scale are both doubled from the widest values seen. For example,
            // "1234.56" gives 4 integer digits and scale 2, which becomes "(12, 4)".
            column.setFormat("(" + ((integers + scale) * 2) + ", " + (scale * 2) + ")");
            column.setDimension(false);
        } else {
            column.setDimension(true);
            
            if ("VARCHAR".equals(columnType)) {
            	// Text columns get twice the longest value plus 10. For example, a longest value
            	// of 12 characters gives "(34)". An all-empty column (width 1) gives "(12)".
            	int colWidth = (width * 2) + 10;
            	
                column.setFormat("(" + colWidth + ")");
            }
        }
        
        return column;
    }
    
    /**
     * Lists are keyed by column index and appended to, so calling this for several sheets builds
     * up one list per column.
     */
    private static void collectSheetColumns(Sheet sheet, TreeMap<Integer, ArrayList<String>> results, boolean suggestNames) {
        DecimalFormat df = new DecimalFormat();
        
        df.setGroupingSize(1000);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        for (int j = 0; j < sheet.getColumns(); j++) {
            Cell col[] = sheet.getColumn(j);
            
            if (results.get(j) == null) {
                results.put(j, new ArrayList<String>());
            }
            
            for (int x = 0; x < col.length; x++) {
                // Skip the header row when the first row holds column names
                if (suggestNames && x <= 0) {
                    continue;
                }
                
                // Cells of any type not tested below add no entry to the list.
                if (col[x].getType() == CellType.LABEL) {
                    results.get(j).add(col[x].getContents());
                }
                else if (col[x].getType() == CellType.BOOLEAN || col[x].getType() == CellType.BOOLEAN_FORMULA) {
                    results.get(j).add(Boolean.toString(((BooleanCell) col[x]).getValue()));
                }
                else if (col[x].getType() == CellType.NUMBER || col[x].getType() == CellType.NUMBER_FORMULA) {
                    results.get(j).add(df.format(((NumberCell) col[x]).getValue()));
                }
                else if (col[x].getType() == CellType.EMPTY) {
                    results.get(j).add("");
                }
                else if (col[x].getType() == CellType.DATE || col[x].getType() == CellType.DATE_FORMULA) {
                    results.get(j).add(sdf.format(((DateCell) col[x]).getDate()));
                }
            }
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked"})
    public static void checkCsvFormat(InputStream is, int limit) throws ActionErrorsException {
        WritableWorkbook workbook = null;
        
        try {      
            workbook = Workbook.createWorkbook(new ByteArrayOutputStream());
            
            WritableSheet ws = workbook.createSheet("tempsheet", 0);
            
            ActionErrors errors = processCsv(is, new TreeMap<Integer, ArrayList<String>>(), ws, true, limit);
            
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
        } catch (ActionErrorsException p) {
            throw p;
        } catch (Exception e) {
            logger.warn("Error reading file: " + e, e);
            
            ActionError error = new ActionError("error.excel.readingfile");
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, error);
        } finally {
            // A failure to close the workbook is only logged, so it never hides the outcome of the
            // check.
            try {
                if (workbook != null) {
                    workbook.close();
                }  
            } catch (Exception e) {
                logger.error("Error: " + e, e);
            }          
        }
    }

     /** Method which parses the input stream and creates both the sheet and the list */
     public static ActionErrors processCsv(InputStream stream, TreeMap<Integer, ArrayList<String>> list,
                                    WritableSheet ws, boolean namesAsColumn, int rowLimit ) {
          InputStreamReader isr = new InputStreamReader(stream);
          StreamTokenizer st = new StreamTokenizer(isr);
          int col = 0;
          int row = 0;
          int prevCol = 0;
          DecimalFormat df = new DecimalFormat(); // honors locale
          SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          // A grouping size of 1000 means separators are never inserted in practice, so 1234567.0
          // is written as "1234567". The pattern's fraction rounding still applies: with a typical
          // default locale, 1.23456 becomes "1.235".
          df.setGroupingSize(1000);
          // Zero or a negative limit means no limit.
          if (rowLimit <= 0)
               rowLimit = Integer.MAX_VALUE;

          try {
               @SuppressWarnings("unused")
               long start = System.currentTimeMillis();
               boolean dataCol = true;
               StringBuilder label = new StringBuilder();
               boolean done = false;

               // Every character except line feed and carriage return is a word character, so line
               // ends still come back as TT_EOL. Digits keep their numeric flag and arrive as
               // TT_NUMBER.
               st.wordChars('\000', '\011'); // all other chars are treated as
                                             // word chars
               st.wordChars('\013', '\014');
               st.wordChars('\016', '\377');

               st.ordinaryChar(',');
               st.quoteChar('"');

               st.eolIsSignificant(true);

               while (!done) {
                    st.nextToken();
                    switch (st.ttype) {
                    // EOF deliberately falls through into the EOL case so the last field is
                    // flushed and its row is checked like any other line; done is set again at
                    // 115.
                    case StreamTokenizer.TT_EOF:
                         done = true;
                    case StreamTokenizer.TT_EOL:
                         String ls = label.toString();
                         if (list.get(col) == null) {
                              list.put(col, new ArrayList<String>());
                         }
                         // rowLimit caps only the sheet; the list still receives every row.
                         if (row < rowLimit) {
                              ws.addCell(createCell(col, row, ls));
                         }
                         // With namesAsColumn the first line goes to the sheet but not to the
                         // list.
                         if (!namesAsColumn || row > 0) {
                              list.get(col).add(ls);
                         }
                         // The first line fixes the column count that every later line must match,
                         // whether or not it holds names.
                         if (row == 0) {
                              prevCol = col + 1;
                         } else if (col + 1 != prevCol) {
                              // A line whose field count differs from the first line stops parsing
                              // with a 1-based row number. Rows read so far stay in the list and
                              // the sheet.
                              if (st.ttype == StreamTokenizer.TT_EOL || (st.ttype == StreamTokenizer.TT_EOF && col > 0) ) {
                            	   ActionErrors taskErrors = new ActionErrors();
                            	   taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.excel.csvformat",(row+1)));
                                   return taskErrors;
                              } else if (st.ttype == StreamTokenizer.TT_EOF && col == 0) {
                            	  // a last line holding a single field is dropped
                            	  list.get(col).remove(list.get(col).size()-1);
                                  ws.removeRow(row);
                            	  return null;
                              }
                         }
                         if (st.ttype == StreamTokenizer.TT_EOF) {
                              done = true;
                         }
                         row++;
                         label = new StringBuilder();
                         col = 0;
                         break;
                    // Numbers are re-formatted rather than kept as typed, so "007" is stored as
                    // "7".
                    case StreamTokenizer.TT_NUMBER:
                         String numStr = df.format(st.nval);
                         label.append(numStr);
                         break;
                    case StreamTokenizer.TT_WORD:
                         label.append(st.sval);
                         break;
                    // A lone '-' not followed by a digit comes back as an ordinary character, not
                    // a number.
                    case '-':
                         label.append('-');
                         break;
                    // Adjacent tokens within one field are concatenated without any separator.
                    case ',':
                         String valueWithoutCommas = label.toString();
                         if (list.get(col) == null) {
                              list.put(col, new ArrayList<String>());
                         }
                         if (row < rowLimit) {
                              ws.addCell(createCell(col, row, valueWithoutCommas));
                         }
                         if (!namesAsColumn || row > 0) {
                              list.get(col).add(valueWithoutCommas);
                         }
                         col++;
                         label = new StringBuilder();
                         break;
                    // Quoted text is appended without the quotes, and commas inside it do not
                    // split the field.
                    case '"':
                         label.append(st.sval);
                         break;
                    default:
                         break;
                    }
               }
          } catch (Exception e) {
               logger.error("Error: " + e);
               e.printStackTrace();
			ActionErrors taskErrors = new ActionErrors();
			taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.excel.readingfile"));
			return taskErrors;
          }
		// Null means the whole stream parsed without a format error.
		return null;
     }

     private static WritableCell createCell(int col, int row, String valueWithoutCommas) {
          Double n;
          java.util.Date date;

          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
          SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
          SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          // Date and time go first, then date only, then time only, then number, and anything else
          // becomes text. DateFormat.parse reads only a leading match, so "2020/01/02 x" still
          // becomes a date.
          try {
               date = dateTimeFormat.parse(valueWithoutCommas);
               return new DateTime(col, row, date);
          } catch (java.text.ParseException e) {
               try {
                    date = dateFormat.parse(valueWithoutCommas);
                    return new DateTime(col, row, date);
               } catch (java.text.ParseException er) {
                    try {
                         // A time-only value is dated 1 January 1970 in the default time zone.
                         date = timeFormat.parse(valueWithoutCommas);
                         return new DateTime(col, row, date);
                    } catch (java.text.ParseException err) {
                         // not a date or time; try a number below
                    }
               }
          }
          try {
               n = Double.parseDouble(valueWithoutCommas);
               return new jxl.write.Number(col, row, n);
          } catch (NumberFormatException ex) {
               try {
                    // Only quoted fields can still hold commas here, so "1,234" becomes the number
                    // 1234.
                    n = Double.parseDouble(removeChar(valueWithoutCommas,','));
                    return new jxl.write.Number(col, row, n);
               } catch (NumberFormatException exc) {
                    return new Label(col, row, valueWithoutCommas);
               }
          }
     }

     private static String removeChar(String valueWithoutCommas, char c) {
          StringBuilder target = new StringBuilder();
          // Empty input gives an empty string; input without c comes back with the same
          // characters.
          for (int i=0;i<valueWithoutCommas.length();i++){
               if(valueWithoutCommas.charAt(i)!=c){
                    target.append(valueWithoutCommas.charAt(i));
               }
          }
          return target.toString();
     }


     /** Returns the spreadsheet column letters for a zero-based column index */
     public static String getCSVColHeader(int position) {
          String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
          // Valid for 0 to 701: 0 is A, 25 is Z, 26 is AA, 701 is ZZ. From 702 the first letter
          // index goes past Z and charAt throws.
          int first = position % alphabet.length();
          int second = position / alphabet.length();
          if (second == 0) {
               return Character.toString(alphabet.charAt(first));
          } else {
               return Character.toString(alphabet.charAt(second - 1))
                         + Character.toString(alphabet.charAt(first));
          }
     }

     public ReportViewBean loadReportViewBean(Integer viewId) {
    	 ReportViewBean rvb=null;
    	 DBAction dba =null;
    	 ReportViewManager rvm = null;
    	 ActionErrors taskErrors =null;
    	 logger.debug("Entering loadReportViewBean()");
    	 try{ 
    		 dba =new DBAction();
    		 rvm=new ReportViewManager();
    		 rvb = rvm.selectReportView(dba,viewId);
    	 } catch (Exception e) {
    		 logger.error("Error: "+e);
    		 e.printStackTrace();
    		 taskErrors = new ActionErrors();
    		 taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
    		 // Any failure returns null, and the connection is released either way.
    		 return null;
    	 } finally {
    		 try {
    			 dba.disconnect();
    		 } catch (Exception e) {
    			 logger.error(e);
    		 }
    	 }
    	 logger.debug("loadReportViewBean() completed successfully");
    	 return rvb;
     }

     /**
      * Sets up table paging on the form and loads the data sources or tables for the view.
      * @return null normally.
      */
	public static ActionErrors loadViewBuilderTables(MIForm miform, SessionBean sb) {
		DBAction dba=null;
		int numDisplayed =0;
		try{
			numDisplayed =Integer.parseInt(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "VIEWBUILDERTABLESDISPLAYED"));
		} catch (Exception e){}
		// A missing, unparsable, zero or negative org parameter falls back to 50 tables per page.
		if (numDisplayed<=0) numDisplayed=50;
		miform.setTablesDisplayed(numDisplayed);
		miform.setTablesIndex(0);
		// The top bound uses the table list already on the form, before the loads below.
		miform.setTablesTopBound(Math.min(miform.getTablesDisplayed(), miform.getAvailableTables().size()));
		miform.setSearchText(null);
		ActionErrors taskErrors;
		// Composite views load data sources. Other views load the source's tables and then the
		// table and view cache map.
		if ("COMPOSITE".equals(miform.getRvb().getViewTypeCode())){
			taskErrors=MIReportProcess.loadDataSources(miform, sb);
			if (taskErrors !=null) return taskErrors;
		} else {
			taskErrors=MIReportProcess.loadTables(miform, miform.getRvsb().getSourceId());
			if (taskErrors !=null) return taskErrors;
			taskErrors = MIReportProcess.buildCacheMapTablesAndViews(miform,true, false);
			if (taskErrors !=null) return taskErrors;
		}
		return taskErrors;
	}


     /**
	 * Renumbers the sort order of the field templates in each group, skipping the blank and procedure filter keys.
	 */     
	public static void reorderViewFields(Map fields) {
		ArrayList<ArrayList<ReportFieldTemplateBean>> list =null;
		ArrayList<ReportFieldTemplateBean> fieldList=null;
		ReportFieldTemplateBean rftb=null;
		for (Object s: fields.keySet()){ 
			// These two keys are skipped; every other value must be a list of lists of field
			// templates.
			if ("".equals(s)||"YELLOWFIN_PROCEDURE_FILTER".equals(s)) continue;
			list=(ArrayList<ArrayList<ReportFieldTemplateBean>>)fields.get((String)s);
			// Numbering restarts at 0 for each key and runs on across its inner lists: [a,b],[c]
			// gives 0, 1, 2.
			int m=0;
			for (int j=0;j<list.size();j++){
				fieldList=list.get(j);
				for (int k=0;k<fieldList.size();k++){
					rftb=fieldList.get(k);
					rftb.setSortOrder(new Integer(m++));
				}
			}
		}
	}

	public static ActionErrors generateViewForSSRSReport(DBAction dba,
			ReportHeaderBean reportheaderbean, SessionBean sessionBean,
			ArrayList<ReportServicesReportFilter> filters) {

		GregorianCalendar currentDateTime = null;
		ReportViewBean rvb = null;

		try {

			// A missing connection is opened here.
			if (dba == null) {
				dba = new DBAction();
			}

			currentDateTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			ReportViewManager viewManager = new ReportViewManager();
			rvb = viewManager.selectReportView(dba, reportheaderbean.getViewId());
			Integer reportId = reportheaderbean.getReportId();

			ReportViewBean viewBean = null;

			// create a view record if there is none yet
			if (rvb == null) {
				rvb = new ReportViewBean();
				rvb.setViewName(null); 
				rvb.setViewDescription(reportheaderbean.getSQLText());
				rvb.setViewStatusCode("OPEN");
				rvb.setSourceId(reportheaderbean.getSourceId());
				rvb.setViewTypeCode("SSRSREPORT");
			}
			// Case 1 updates the existing row with the modifier and time stamps. Case 2 assigns a
			// new id and inserts. Any other value writes nothing.
			switch(rvb.getEBChangeStat()) {
				case EntityBean.EBC_UPDATE: {
					rvb.setIpLastModifier (reportheaderbean.getIpLastModifier());
					rvb.setLastModifiedGMTDateTime (i4DateTime.getAsYYMMDDhhmmss(currentDateTime));
					rvb.setLastModifiedDate (i4DateTime.getAsSQLDate(currentDateTime));
					rvb.setLastModifiedTime (i4DateTime.getTimeInSeconds(currentDateTime));
					viewManager.updateReportView(dba,rvb);	
					break;
				}
				case EntityBean.EBC_INSERT: {
					rvb.setViewId(SeqManager.getNextObjectiveId(dba));
					rvb.setCreationDate(i4DateTime.getAsSQLDate(currentDateTime));
					rvb.setIpCreator(reportheaderbean.getIpLastModifier());
					rvb.setIpLastModifier (reportheaderbean.getIpLastModifier());
					rvb.setLastModifiedGMTDateTime (i4DateTime.getAsYYMMDDhhmmss(currentDateTime));
					rvb.setLastModifiedDate (i4DateTime.getAsSQLDate(currentDateTime));
					rvb.setLastModifiedTime (i4DateTime.getTimeInSeconds(currentDateTime));
					rvb.setPublishUUID(UUID.randomUUID().toString());
					viewManager.insertReportView(dba, rvb);

					// link the report header to the new view
					reportheaderbean.setViewId(rvb.getViewId());
					break;
				}
				default: {
					break;
				}
			}			
			ReportFieldTemplateBean rftb = null;
            ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
            ReportFilterManager rfm = new ReportFilterManager();
            CachedFilterManager cfm = new CachedFilterManager();
            CachedFilterValueManager cfvm = new CachedFilterValueManager();

            ReportFormatManager rfom = new ReportFormatManager();
    		ReportFieldManager fieldManager = new ReportFieldManager();
    		ReportFieldParameterManager rfpm = new ReportFieldParameterManager();

			HashMap<Integer, ReportFieldTemplateBean> fieldTemplatesByFTId = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<String, ReportFieldTemplateBean> fieldTemplatesByColumnName = new HashMap<String, ReportFieldTemplateBean>();
    		HashMap<String, ReportFilterBean> filterMap = new HashMap<String, ReportFilterBean>();
			String uniqueKey = null;	
			
			OrgCache oc = OrgCache.getInstance();

			//delete all report field templates and filters for this view (and report)
            logger.info("Deleting ReportFieldTemplates for SSRS View " + rvb.getViewId() + " before regeneration.");
			// Templates, filters and fields are deleted before being rebuilt, so regenerating
			// replaces rather than duplicates. Nothing is committed before 540.
			rftm.deleteReportFieldTemplates(dba,  rvb.getViewId(), null);
			rfm.deleteAllReportFilters(dba, reportId);

			// delete all report fields for this report
			fieldManager.deleteReportFields(dba, reportId);

			SeqManager.getNextObjectiveId(dba);

			int fieldOrder = 0;
			if (filters != null) {
			for (ReportServicesReportFilter filter : filters) {
				String prompt = filter.getPrompt();
				if (prompt == null || prompt.length() == 0) {
					prompt = filter.getName();
				}
				rftb = new ReportFieldTemplateBean();

				// pick a column name not yet used by an earlier filter; null if none could be found
				uniqueKey = makeUniqueKey(fieldTemplatesByColumnName, filter.getName().toUpperCase());
				rftb.setColumnName(uniqueKey);
				if (rftb.getColumnName() == null) {
					throw new Exception("Couldn't get unique column name for filter " + filter.getName().toUpperCase());
				}

				rftb.setFieldTemplateId(getNextFieldTemplateId(dba));

				rftb.setFieldUUID(UUID.randomUUID().toString());
				rftb.setShortDescription(prompt);
				rftb.setLongDescription(rftb.getShortDescription());

				MIReportProcess.getColumnType(filter.getTypeCode().intValue(), rftb, rvb.getSourceId(), null);

				rftb.setStatusCode("OPEN");
				rftb.setGroupCode("FILTER");
				rftb.setDisplayPermitted(true);
				rftb.setSortPermitted(true);
				rftb.setGroupingPermitted(true);
				rftb.setCalculationPermitted(true);
				rftb.setAccessCode("GLOBAL");
				rftb.setViewId(rvb.getViewId());
				// Templates and fields are numbered from 1. Filters use fieldOrder + 1, so the
				// first filter gets sort order 2.
				rftb.setSortOrder(++fieldOrder);
				
				if (filter.isOrgRefCachedFilter()) {
					rftb.setCustomDataType(OrgRefCodeFormatter.class.getName());
				}
				
				// keep in map and database...
				fieldTemplatesByFTId.put(rftb.getFieldTemplateId(), rftb);
				fieldTemplatesByColumnName.put(rftb.getColumnName().toUpperCase(), rftb);
				rftm.insertReportFieldTemplate(dba, rftb);
				rftb.resetEBChangeStat();

				// now create a dummy field for report
				ReportFieldBean fieldBean = new ReportFieldBean();
				fieldBean.setReportId(reportId);
				fieldBean.setFieldTemplateId(rftb.getFieldTemplateId());
	    		fieldBean.setFieldId(rftb.getSortOrder());
	    		fieldBean.setSortOrder(rftb.getSortOrder());
	    		fieldBean.setBreakOrder(Const.ZERO);
	    		fieldBean.setFieldTypeCode(rftb.getFieldTypeCode());
	    		fieldBean.setClientViewFlag(Boolean.FALSE);
	    		fieldBean.setHideFlag(Boolean.FALSE);
	    		fieldBean.setMaxDrillLevel(Const.ZERO);
	    		fieldBean.setOutputLocationCode("COLUMN");
	    		fieldBean.setCustomDataType(rftb.getCustomDataType());
	    		fieldBean.setConvertedDataType(rftb.getConvertedDataType());
				fieldManager.insertReportField(dba, fieldBean);

				ReportFilterBean rfb = new ReportFilterBean();
				rfb.setReportId(reportId);
				rfb.setFieldTemplateId(rftb.getFieldTemplateId());
				rfb.setFieldId(fieldBean.getFieldId());
				if (filter.isMultiValue()) {
					rfb.setColumnOperator("INLIST");
				} else {
					rfb.setColumnOperator("EQUAL");
				}
				rfb.setWhereClauseOperator("AND");
				rfb.setBracketsAfter(Const.ZERO);
				rfb.setBracketsBefore(Const.ZERO);
				// With no value, value one stays unset. Only the exact words true and false are
				// lower-cased; other Boolean values are kept as given.
				if (filter.getValue() != null) {
					rfb.setValueDataOne(filter.getValue());					
					// normalise boolean values to lower case
					if ("Boolean".equals(filter.getType())) {
						if (rfb.getValueDataOne().equalsIgnoreCase("true")) {
							rfb.setValueDataOne("true");
						} else if (rfb.getValueDataOne().equalsIgnoreCase("false")) {
							rfb.setValueDataOne("false");
						}
					}
				}
					
				rfb.setValueUnitCode(null);
				rfb.setValueDataTwo(null);
				rfb.setSortOrder(fieldOrder+1);
				rfb.setFilterAlertCode("FILTER");
				rfb.setEditableFlag(Boolean.FALSE);
				rfb.setBroadcastId(Const.ZERO);
				rfb.setViewLevelCachedFilterGroupId(null);
				
				MIReportProcess.saveFilter(dba, rfb, true);
				filterMap.put(rftb.getColumnName(), rfb);
				
				// always add the ALLOWPROMPT format
				rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "ALLOWPROMPT", "FALSE"
						, Integer.valueOf(0), null, "FILTER"));
				
				if (filter.isCachedFilter()) {
					// add orgrefcodecaches here
					if (filter.isOrgRefCachedFilter()) {
						for (String key : filter.getValidValues().keySet()) {
							// before adding, check to see if it's there
							if (oc.getOrgRefCode(sessionBean.getPersonSearchIpOrg(), filter.getName().toUpperCase(), key) == null) {
								OrgRefCodeProcess.createOrgRefCode(dba, sessionBean.getPersonSearchIpOrg(), key, filter.getName().toUpperCase()
									, filter.getValidValues().get(key), filter.getValidValues().get(key));
							}
						}
						
		        		// add the OrgRefCodeFormatter field parameter
						ReportFieldParameterBean rfpb = new ReportFieldParameterBean();
			    		rfpb.setViewId(rvb.getViewId());
			    		rfpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
			    		rfpb.setEntityId(rftb.getFieldTemplateId());
			    		rfpb.setClassName(OrgRefCodeFormatter.class.getName());
			    		rfpb.setUserVisible(true);
			    		rfpb.setParameterKey("REFTYPECODE");
			    		rfpb.setParameterValue(filter.getName().toUpperCase());
			    		// The parameter is inserted only when absent, so regenerating does not
			    		// duplicate it.
			    		if (rfpm.selectReportFieldParameter(dba, rfpb) == null) {
				    		rfpm.insertReportFieldParameter(dba, rfpb);				    			
			    		}
					}
					
					rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "FILTERVALUES", "CACHED"
							, Integer.valueOf(0), null, "FILTER"));
					rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "FILTERPROMPT", "DROPDOWN"
							, Integer.valueOf(0), null, "FILTER"));

					// Omitting is allowed only for cached filters, and it is then also the
					// default.
					if (filter.isAllowOmit()) {
						rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "ALLOWOMIT", "TRUE"
								, Integer.valueOf(0), null, "FILTER"));
						rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "DEFAULTOMIT", "TRUE"
								, Integer.valueOf(0), null, "FILTER"));
					} else {
						rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "ALLOWOMIT", "FALSE"
								, Integer.valueOf(0), null, "FILTER"));						
					}
				}
				if (filter.isDependentFilter()) {
					String[] dependencies = filter.getDependencies();
					for (String dep : dependencies) {
						// Parents are found by upper-cased column name among earlier filters only.
						// A parent listed later, or one whose key was altered to stay unique, gets
						// no PARENTFILTER row.
						ReportFilterBean parentFilter = filterMap.get(dep.toUpperCase());
						// if parent filter is null, couldn't find it for some reason
						if (parentFilter != null) {
							rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "PARENTFILTER", null
									, parentFilter.getFilterId(), null, "FILTER"));
						}
					}
				}
			}
			}
			
			// refresh the ref code cache
	     	oc.refreshCache(dba, OrgCache.CacheType.REFCODE);
				
			dba.commit();
			
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			ActionErrors taskErrors=new ActionErrors();	
			taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return taskErrors;
		} finally{
			// The connection is always disconnected here, including one passed in by the caller.
			try{ if (dba!=null) dba.disconnect(); } catch (Exception e) { logger.error(e); }
		}

		// Null means the view, templates, fields and filters were written and committed.
		return null;
	}
   /**
    * Reloads the cached values of the report's latest cached filter from the SSRS result. Any
    * missing org ref code is created under the session's person search org, with the filter name
    * in upper case and the label used for both descriptions. On an exception it is only logged and
    * the commit is skipped.
    */
   public static void saveNewSSRSCachedValues(ReportServicesReportResult rsResults, Integer fixReportId, SessionBean sessionData)
   {
      DBAction action = null;
      try
      {
         action = new DBAction();
         CachedFilterValueManager manager = new CachedFilterValueManager();
         CachedFilterManager cManager = new CachedFilterManager();
         ArrayList<ReportServicesReportFilter> rsFilters = rsResults.getFilters();
         OrgCache orgCache = OrgCache.getInstance();
         CachedFilterBean newFilter = new CachedFilterBean();
         newFilter.setReportId(fixReportId);
         CachedFilterBean lastCreated = cManager.selectCachedFilter(action, newFilter);
         // Old values of the latest cached filter for this report are removed before any insert.
         // Every filter below then writes into that same cachedFilterId, so a reload replaces the
         // values instead of adding to them.
         manager.deleteCachedFilterValues(action, lastCreated.getCachedFilterId());
         for (ReportServicesReportFilter rsFilter : rsFilters)
         {
            ArrayList<CachedFilterValueBean> values = new ArrayList<>();
            // The sequence restarts for each filter, so keys A, B, C of one filter get 0, 1, 2.
            int i = 0;

            Set<String> validValueKeys = rsFilter.getValidValues() != null ? rsFilter.getValidValues().keySet() : Collections.<String>emptySet();
            Iterator keysItr = validValueKeys.iterator();

            while (keysItr.hasNext())
            {
               String key = (String) keysItr.next();
               if (orgCache.getOrgRefCode(sessionData.getPersonSearchIpOrg(), rsFilter.getName().toUpperCase(), key) == null)
               {
                  OrgRefCodeProcess.createOrgRefCode(action, sessionData.getPersonSearchIpOrg(), key, rsFilter.getName().toUpperCase(), rsFilter.getValidValues().get(key), rsFilter.getValidValues().get(key));
               }
               CachedFilterValueBean cfReplace = new CachedFilterValueBean(lastCreated.getCachedFilterId(), Integer.valueOf(1), Integer.valueOf(i++), null, key);
               values.add(cfReplace);
            }
            // A parameter without values adds no rows (an empty batch is refused by the driver).
            if (!values.isEmpty()) manager.insertCachedFilterValues(action, lastCreated.getCachedFilterId(), values);
         }

         // Refresh runs after all ref codes are created, so later getOrgRefCode lookups see them.
         // It is part of the same action and comes before the commit.
         orgCache.refreshCache(action, OrgCache.CacheType.REFCODE);

         action.commit();
      }
      catch (Exception ex)
      {
         logger.error(ex);
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            if (action != null) action.disconnect();
         }
         catch(Exception ex) { logger.error(ex); }
      }
   }


   public static ActionErrors loadSSRSContent(ReportHeaderBean reportHeader, SessionBean sessionBean)
   {
      return loadSSRSContent(reportHeader, sessionBean, null, false);
   }


   /**
    * Order matters here. The view is generated first, then the cached view is evicted before the
    * header is saved, so the next read rebuilds it, and cached filters are refreshed last. Returns
    * null on success.
    */
   public static ActionErrors loadSSRSContent(ReportHeaderBean reportHeader, SessionBean sessionBean, String reportPath, boolean cacheView)
   {
      ActionErrors errors = null;

      ArrayList<ReportServicesReportFilter> rsFilters = MISSRSProcess.loadSSRSReportFilters(reportHeader, reportPath, cacheView);

      errors = generateViewForSSRSReport(null, reportHeader, sessionBean, rsFilters);
      if(errors != null)
      {
         return errors;
      }
      else
      {
         ViewCache.getInstance().removeView(reportHeader.getViewId());
         errors = ReportHeaderProcess.saveReportHeader(reportHeader, sessionBean.getPrsnBean().getIpPerson());

         if(errors != null)
         {
            return errors;
         }
         else
         {
            try
            {
               CachedFilterProcess cfp = CachedFilterProcess.createForReport(reportHeader.getReportId());
               cfp.refreshCachedFilters();
            }
            catch(ActionErrorsException ex)
            {
               // a failed cached filter refresh does not fail the load
            }
         }
      }
      // Always null at this point.
      return errors;
   }
   

   /**
    * Creates missing org ref codes only for filters that are both cached and org-ref cached. It
    * uses the caller's action and neither commits nor refreshes the ref code cache. Always returns
    * null, and exceptions are only printed.
    */
   public static ActionErrors checkSSRSFieldRefCodes(ReportHeaderBean reportHeader, SessionBean sessionData, DBAction action)
   {
      ActionErrors errors = null;
      ArrayList<ReportServicesReportFilter> rsFilters = MISSRSProcess.loadSSRSReportFilters(reportHeader, "", false);
      try
      {
      OrgCache orgCache = OrgCache.getInstance();
      for (ReportServicesReportFilter rsFilter : rsFilters)
      {
         if(rsFilter.isCachedFilter() && rsFilter.isOrgRefCachedFilter())
         {
            Set<String> validValueKeys = rsFilter.getValidValues() != null ? rsFilter.getValidValues().keySet() : Collections.<String>emptySet();
            Iterator keysItr = validValueKeys.iterator();

            while(keysItr.hasNext())
            {
               String key = (String)keysItr.next();
               if(orgCache.getOrgRefCode(sessionData.getPersonSearchIpOrg(), rsFilter.getName().toUpperCase(), key) == null)
               {
                  OrgRefCodeProcess.createOrgRefCode(action, sessionData.getPersonSearchIpOrg(), key, rsFilter.getName().toUpperCase(), rsFilter.getValidValues().get(key), rsFilter.getValidValues().get(key));
               }
            }
         }
      }
      } catch (Exception e)
      {
            e.printStackTrace();
      }
      return errors;
   }



   /**
    * Renames the field template selected on the form (fixTableId, fixFieldColumnName) to
    * columnName, with both descriptions set to the same value. Sub-report field names are updated
    * in the same transaction.
    */
   public static ActionErrors replaceViewField(String columnName, MIForm theForm)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
      try
      {
         action = new DBAction();
         ViewElementWrapperBean tableElement = theForm.getViewElements().get(theForm.getFixTableId());
         ReportFieldTemplateBean rft = tableElement.getReportFieldTemplateNameMap().get(theForm.getFixFieldColumnName());
         rft.setColumnName(columnName);
         rft.setShortDescription(columnName);
         rft.setLongDescription(columnName);
         manager.updateReportFieldTemplate(action, rft);
         manager.updateSubReportFieldTemplateNames(action, rft);
         // Re-keys the in-memory maps under the new name. The name map is keyed by the upper-cased
         // column name, while the id map is re-put under the unchanged template id.
         tableElement.getReportFieldTemplateNameMap().remove(theForm.getFixFieldColumnName());
         tableElement.getReportFieldTemplates().remove(new Integer(rft.getFieldTemplateId()));
         tableElement.getReportFieldTemplateNameMap().put(rft.getColumnName().toUpperCase(), rft);
         tableElement.getReportFieldTemplates().put(new Integer(rft.getFieldTemplateId()), rft);
         action.commit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }

   /**
    * Copies name and descriptions from template templateId onto the form's fixed field, reopens it
    * with status OPEN, and deletes the source template. If the source is missing, only a warning
    * is logged, nothing is committed and null is returned.
    */
   public static ActionErrors replaceOLAPViewField(Integer templateId, MIForm theForm)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
      try
      {
         action = new DBAction();
         ReportFieldTemplateBean rftFrom = manager.selectReportFieldTemplate(action, templateId);
         ReportFieldTemplateBean rftTo = manager.selectReportFieldTemplate(action, theForm.getFixFieldId());

         if(rftFrom != null)
         {
            // Clears the error entry under the old upper-cased name before the name is
            // overwritten.
            theForm.getErrorFields().remove(rftTo.getColumnName().toUpperCase());

            rftTo.setColumnName(rftFrom.getColumnName());
            rftTo.setShortDescription(rftFrom.getShortDescription());
            rftTo.setLongDescription(rftFrom.getLongDescription());
            rftTo.setStatusCode("OPEN");
            manager.updateReportFieldTemplate(action, rftTo);
            manager.deleteReportFieldTemplate(action, rftFrom);
            action.commit();
         }
         else
         {
            logger.warn("Entry is null for fieldTemplate " + templateId);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }


   /**
    * Deletes the selected field template and the constraints of both it and its parent, all in one
    * commit. A missing table element or template only logs a warning and returns null.
    */
   public static ActionErrors deleteViewField(MIForm theForm, SessionBean sessionData)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportFieldTemplateManager manager = null;
      ReportConstraintManager cManager = new ReportConstraintManager();
      try
      {
         action = new DBAction();
         ViewElementWrapperBean tableElement = theForm.getViewElements().get(theForm.getFixTableId());

         if (null != tableElement)
         {
            ReportFieldTemplateBean rft = tableElement.getReportFieldTemplateNameMap().get(theForm.getFixFieldColumnName());
            if (null != rft)
            {
               manager = new ReportFieldTemplateManager();
               manager.deleteReportFieldTemplate(action, rft);
               // Removed by the template's own upper-cased column name, which is the key the name
               // map uses.
               tableElement.getReportFieldTemplateNameMap().remove(rft.getColumnName().toUpperCase());
               tableElement.getReportFieldTemplates().remove(new Integer(rft.getFieldTemplateId()));
               ReportFieldTemplateBean lrftb = manager.selectParentReportFieldTemplate(action, rft.getFieldTemplateId());
               // Remove any constraints related to the child reportFieldTemplate.
               cManager.deleteReportConstraints(action, rft.getViewId(), rft.getFieldTemplateId());
               // Remove any constraints related to the parent reportFieldTemplate;
               if (lrftb != null)
               {
                  cManager.deleteReportConstraints(action, lrftb.getViewId(), lrftb.getFieldTemplateId());
               }
               action.commit();
            }
            else
            {
               logger.warn("ReportFieldTemplateBean not found.");
            }
         }
         else
         {
            logger.warn("ViewElementWrapperBean not found.");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }


   public static ActionErrors deleteOLAPViewField(MIForm theForm, SessionBean sessionData)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportConstraintManager cManager = new ReportConstraintManager();
      try
      {
         action = new DBAction();
         ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
         ReportFieldTemplateBean rft = manager.selectReportFieldTemplate(action, theForm.getFixFieldId());
         if(rft != null)
         {
            theForm.getErrorFields().remove(rft.getColumnName().toUpperCase());
            manager.deleteReportFieldTemplate(action, rft);
            ReportFieldTemplateBean lrftb = manager.selectParentReportFieldTemplate(action, rft.getFieldTemplateId());

            // Remove any constraints related to the child reportFieldTemplate.
            cManager.deleteReportConstraints(action, rft.getViewId(), rft.getFieldTemplateId());
            // Remove any constraints related to the parent reportFieldTemplate;
            if (lrftb != null)
            {
               cManager.deleteReportConstraints(action, lrftb.getViewId(), lrftb.getFieldTemplateId());
            }
         }
         // Runs even when no template was found, in which case nothing is pending.
         action.commit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }

   public static ActionErrors loadReportFieldTemplatesForViewField(MIForm theForm)
   {
      ActionErrors errors = null;
      DBAction action = null;
      try
      {
         action = new DBAction();
         ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
         ReportFieldTemplateBean flrftb = manager.selectParentReportFieldTemplate(action, theForm.getFixFieldId());

         ArrayList<ReportHeaderBean> reportHeaders = new ArrayList<>();
         Map<Integer, ArrayList<ReportHeaderBean>> resultMap = new HashMap<>();

         // Load the reports that use the parent field, if there is one.
         if (null != flrftb)
         {
            errors = loadViewFieldReports(null, flrftb.getFieldTemplateId(), reportHeaders, theForm.getSubQueryMap(), theForm.getNameMap());
            if (errors != null)
            {
               return errors;
            }
         }

         // The result map always holds exactly one entry, keyed by the fixed field id. Its list
         // stays empty when the field has no parent.
         resultMap.put(theForm.getFixFieldId(), reportHeaders);
         theForm.setResultMap(resultMap);

         ViewElementWrapperBean tableElement = theForm.getViewElements().get(theForm.getFixTableId());
         Map<String, Object> availableFields = tableElement.getAvailableFields();
         // Replacement candidates are available columns not already used by a template, compared
         // in upper case but kept in their own case. For example, available {Amount, Region} with
         // name map {AMOUNT} gives {Region}.
         Set<String> fixFieldReplacements = new HashSet<String>();

         if (availableFields != null && availableFields.size() > 0)
         {
            for (String key : tableElement.getAvailableFields().keySet())
            {
               if (!tableElement.getReportFieldTemplateNameMap().keySet().contains(key.toUpperCase()))
               {
                  fixFieldReplacements.add(key);
               }
            }
         }
         theForm.setFixFieldReplacements(fixFieldReplacements);
      }
      catch (Exception e)
      {
         // Cleared so a failed load leaves no partial result on the form.
         theForm.setResultMap(null);
         logger.error(e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         DBAction.safeDisconnect(action, logger);
      }
      return errors;
   }

   public static ActionErrors populateDragNDropAvailableViewFields(DBAction action, ReportViewBean reportView, ViewElementWrapperBean tableElement)
   {
      // A caller-supplied action is left open. Otherwise a config connection and a connection to
      // the view's source are opened here, and both are closed in finally.
      boolean hasAction = (null != action) ? true : false;

      ResultSet rs = null;
      DBAction ssAction = null;
      try
      {
         if (null == action)
         {
            ssAction = new DBAction();
            action = new DBAction(ssAction, reportView.getSourceId(), "Load View", false);
         }
         ReportViewBean.ViewDefinition vd = reportView.parseViewName();
         String ss = vd.SchemaName;
         String vn = vd.ViewName;
         ArrayList tableInfo = new ArrayList();
         // tableInfo is filled by getTables and its size decides how many columns of the first row
         // are read. Catalog and schema need at least 2, the name needs 3 and the type needs 4.
         // Only the first matching row is used, and BMCACTIONREQUEST sources skip this step
         // entirely.
         Object[][] rsList = DBUtil.getTables(action, null, ss, vn, new String[] {"TABLE", "VIEW"}, tableInfo);

         int tableValues = tableInfo.size();
         if (rsList.length > 0 && action.getDbType() != DBType.BMCACTIONREQUEST)
         {
            if(tableValues >= 2)
            {
               tableElement.setTableCatalog((String) rsList[0][0]);
               tableElement.setTableSchema((String) rsList[0][1]);
            }
            if(tableValues >= 3)
            {
               tableElement.setTableName((String) rsList[0][2]);
            }
            if(tableValues >= 4)
            {
               tableElement.setTableType((String) rsList[0][3]);
            }
         }

         // Falls back to the schema and view name parsed from the view when metadata gave no table
         // name.
         if(tableElement.getTableName() == null)
         {
            tableElement.setTableSchema(ss);
            tableElement.setTableName(vn);
         }

         String tableCatalog = null;
         // The catalog is passed only when the source's database needs a catalog prefix in
         // selects.
         if(action.getDBInfo().requiresCatalogPrefixForSelect())
         {
            tableCatalog = vd.CatalogName;
         }
         Object[][] columnList = DBUtil.getColumnsForTable(action, tableCatalog, tableElement.getTableSchema(), tableElement.getTableName());
         // Cleared so columns from an earlier table do not remain.
         tableElement.getAvailableFields().clear();

         for(int i = 0; i < columnList.length; i++)
         {
            // Column name at index 3 is the key. The int type code at 4 and the type name at 5
            // decide the stored column type.
            tableElement.getAvailableFields().put((String) columnList[i][3], MIReportProcess.getColumnType(((Integer) columnList[i][4]).intValue(), action.getSourceId(), (String) columnList[i][5]));
         }

         // Populate Primary Keys:
         try
         {
         rs = action.getMetaData().getPrimaryKeys(null, tableElement.getTableSchema(), tableElement.getTableName());
         while (rs.next())
         {
            // In JDBC getPrimaryKeys, column 4 is COLUMN_NAME. Keys are stored upper-cased and map
            // to the original name.
            String primaryKey = rs.getString(4);
            tableElement.getPrimaryKeys().put(primaryKey.toUpperCase(), primaryKey);
         }
         }
         catch(SQLException se)
         {
            logger.warn("Unable to retrieve Primary Keys");
         }
      }
      catch (Exception ex)
      {
         logger.debug("Error getting primary keys: " + ex);
         ex.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors;
      }

      finally
      {
         if (rs != null)
            action.closeResultSet(rs);
         DBAction.safeDisconnect(action, hasAction, logger);
         DBAction.safeDisconnect(ssAction, logger);
      }
      return null;
   }

   /**
    * Uses the caller's action without closing it, or else opens and closes its own. Returns null
    * when nothing is found or on any error.
    */
   public static ReportFieldTemplateBean getFieldWithUUID(DBAction action, String keyUUID)
   {
      boolean hasAction = false;
      if (action != null)
      {
         hasAction = true;
      }
      ReportFieldTemplateBean reportFieldTemplate = null;

      try
      {
         if (!hasAction)
         {
            action = new DBAction();
         }
         ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
         reportFieldTemplate = manager.selectReportFieldTemplateUsingViewIdUUID(action, keyUUID, true);

      }
      catch(Exception ex)
      {
         logger.error(ex);
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            if(!hasAction)
            {
               action.disconnect();
            }
         }
         catch (Exception dbe)
         {
            logger.error(dbe);
         }
      }
      return reportFieldTemplate;
   }

   /**
    * Deletes cached filters and their values for templates of type VIEWLEVELCACHEDFILTERGROUP
    * only. It commits only when it opened the action itself, so a caller passing an action must
    * commit.
    */
   public static ActionErrors deleteCachedFiltersForView(DBAction action, Integer viewId)
   {
      boolean hasAction = false;
      if (action != null)
      {
         hasAction = true;
      }
      ActionErrors errors = null;
      try
      {
         if (!hasAction)
            action = new DBAction();

         Map<Integer, ReportFieldTemplateBean> templateMap = ViewCache.getInstance().getReportFieldTemplates(action, viewId, null, false);
         Collection<ReportFieldTemplateBean> templates = templateMap.values();
         ArrayList<Integer> cachedFilterIds = null;
         ArrayList<CachedFilterBean> cachedFilters = null;
         CachedFilterManager manager = new CachedFilterManager();
         CachedFilterValueManager cfvManager = new CachedFilterValueManager();
         for (ReportFieldTemplateBean template : templates)
         {
            if ("VIEWLEVELCACHEDFILTERGROUP".equals(template.getFieldTypeCode()))
            {
               cachedFilterIds = manager.selectCachedFilterIdsForReport(action, template.getFieldTemplateId());
               if (cachedFilterIds != null && cachedFilterIds.size() > 0)
               {
                  for (Integer cfId : cachedFilterIds)
                  {
                     manager.deleteCachedFilters(action, cfId);
                     cfvManager.deleteCachedFilterValues(action, cfId);
                  }
               }
            }
         }
         if (!hasAction)
            action.commit();
      }
      catch(Exception ex)
      {
         logger.error(ex);
         ex.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
      }
      finally
      {
         try
         {
            if (!hasAction)
               action.disconnect();
         }
         catch(Exception ex) {
            logger.error(ex);
         }
      }
      return errors;
   }

   /**
    * Same check without composite views.
    */
   public static boolean isCacheViewPopulated(int reportViewId, DBAction action) throws Exception
   {
      return isCacheViewPopulated(reportViewId, action, false);
   }

   /**
    * Returns true only when every check passes. The view must be found as a cached view, or as a
    * composite when includeComposites is set. A COMPOSITEVIEW schedule must exist for its view id,
    * and the scheduler must be enabled. The first schedule found must be neither running nor
    * queued and must have a non-zero last run time. Finally, a table named exactly like the view
    * must exist in the view's source. Exceptions propagate to the caller.
    */
   public static boolean isCacheViewPopulated(int reportViewId, DBAction action, boolean includeComposites) throws Exception
   {
      boolean hasAction = false;
      if (action != null)
      {
         hasAction = true;
      }

      DBAction dbAction4JDBC = null;
      try {
         ViewCache vc = ViewCache.getInstance();
         if (!hasAction)
            action = new DBAction();
         ReportViewBean rvb = vc.getCachedView(action, reportViewId);
         if (rvb == null) {
            if(includeComposites)
               rvb = vc.getCompositeView(action, reportViewId);
            if(rvb == null)
               return false;
         }

         TaskScheduleManager manager = new TaskScheduleManager();
         ArrayList<TaskScheduleBean> results = manager.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", rvb.getViewId());        

         if(results.size() > 0)
         {
            // Only the first matching schedule is considered.
            TaskScheduleBean tsb = results.get(0);
            TaskScheduler ts = TaskScheduler.getInstance();
            if(!ts.isDisabled())
            {
               // the view only counts as populated once its schedule has run and is idle
               if (ts.isTaskRunning(tsb) || ts.isTaskQueued(tsb) || tsb.getLastRunGMTDateTime() == null || tsb.getLastRunGMTDateTime().compareTo(Const.BDZERO) == 0)
               {
                  return false;
               }
            }
            else
               return false;
         }
         else
            return false;

         // A separate connection to the view's own source is opened for the table lookup. It is
         // closed in finally, while a caller's action stays open.
         dbAction4JDBC = new DBAction(action, rvb.getSourceId(), "ReportSource for ReportView" + rvb.getViewId(), false);
         Object[][] rsTable = DBUtil.getTables(dbAction4JDBC, null, null, null, null, null);

         for(int i = 0; i < rsTable.length; i++)
         {
            // Index 2 holds the table name, and the match against the view name is case-sensitive.
            if(rsTable[i][2] != null && rvb.getViewName().equals(rsTable[i][2]))
               return true;
         }
         return false;
      }
      finally
      {
          try
          {
             if(dbAction4JDBC != null)
                dbAction4JDBC.disconnect();
             if(!hasAction)
                action.disconnect();
          }
          catch(Exception ex)
          {
             logger.error(ex);
          }
      }
   }

	/**
	 * Determine the image shown for a field template
	 * 
	 * @param rftb Field template
	 * @return Image path, or an empty string if none applies
	 */
	public static String getTemplateImage(ReportFieldTemplateBean rftb) {
		// Only these five relationship codes take the calculated branch. Any other code, including
		// null, is treated as a plain field.
		if (!"CALCFIELD".equals(rftb.getRefRltshpTypeCode()) && !"CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())
				&& !"SQL".equals(rftb.getRefRltshpTypeCode()) && !"PARAMETER".equals(rftb.getRefRltshpTypeCode())
				&& !"OPTIONALFILTER".equals(rftb.getRefRltshpTypeCode())) {
			// plain field
			if ("PARAMETER".equals(rftb.getFieldTypeCode())) {
				return "images/rpt_parameter.png";
			}
			if ("DIMENSION".equals(rftb.getFieldTypeCode())) {
				if ("GEOGRAPHY".equals(rftb.getFormatCode())) {
					return "images/rpt_geography.png";
				}
				return "images/rpt_dim.png";
			}
			if ("MEASURE".equals(rftb.getFieldTypeCode())) {
				return "images/rpt_metric.png";
			}
			if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)) {
				return "images/view_filtergroup.png";
			}
		} else {
			// calculated, function, SQL, parameter or optional filter field
			if ("DIMENSION".equals(rftb.getFieldTypeCode())) {
				if ("GEOGRAPHY".equals(rftb.getFormatCode())) {
					return "images/rpt_geography.png";
				}
				return "images/rpt_fn_dim.png";
			}
			if ("MEASURE".equals(rftb.getFieldTypeCode())) {
				return "images/rpt_fn_metric.png";
			}
			if ("FILTER".equals(rftb.getFieldTypeCode())) {
				// A filter backed by a PARAMETER relationship gets the mandatory filter image.
				// Other filters of this branch get the plain filter image.
				if ("PARAMETER".equals(rftb.getRefRltshpTypeCode())) {
					return "images/rpt_filter_mandatory.png";
				}
				return "images/rpt_filter.png";
			}
		}
		// Reached, for example, by a plain FILTER field that is not a view-level filter group
		// template.
		return "";
	}

	/**
	 * List the view fields that can be used in a custom function, grouped by field category
	 * 
	 * @param sourceBean     Data source
	 * @param rvb            View
	 * @param fields         View field templates
	 * @param excludeFieldId Field template to leave out
	 * @param dataType       Required data type
	 * @param sb             User session data
	 * @return Category headers and fields, or null if the caches could not be loaded
	 */
	public static List<CustomValue<Integer>> getFieldsAvailableForCustomFunction(ReportViewSourceBean sourceBean,
			ReportViewBean rvb, List<ReportFieldTemplateBean> fields, Integer excludeFieldId,
			CustomFunction.DataType dataType, SessionBean sb) {
		RefCodeList refCodeList;
		TranslationCache translationCache;
		OrgCache orgCache;
		try {
			refCodeList = RefCodeList.getInstance();
			translationCache = TranslationCache.getInstance(sb);
			orgCache = OrgCache.getInstance();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Null, not an empty list, tells the caller that the caches could not be loaded.
			return null;
		}
		Map categoryMap = new HashMap<>();
		for (ReportFieldTemplateBean rftb : fields) {
			// A null excludeFieldId excludes nothing. Each template must carry an id, since equals
			// is called on it. A null calculation flag counts as not permitted.
			if ("UNATTACHED".equals(rftb.getStatusCode()) || "DISCONNECTED".equals(rftb.getStatusCode())
					|| rftb.getCalculationPermitted() == null || !rftb.getCalculationPermitted()
					|| "FILTER".equals(rftb.getFieldTypeCode()) || "SQL".equals(rftb.getRefRltshpTypeCode())
					|| rftb.getFieldTemplateId().equals(excludeFieldId)) {
				continue;
			}
			String nativeType = null;
			if (rftb.getDataTypeCode() != null) {
				// The first PRIMARY DATATYPE to NATIVETYPE relationship decides the native type,
				// taken from its value2. Without a data type code or a relationship, nativeType
				// stays null.
				List rltshpList = refCodeList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rftb.getDataTypeCode());
				if (rltshpList.size() > 0) {
					nativeType = ((RefCodeUtilBean) rltshpList.get(0)).getValue2();
				}
			}
			// skip fields whose native type does not match the required type
			if (dataType == CustomFunction.DataType.TEXT && !"TEXT".equals(nativeType)
					|| dataType == CustomFunction.DataType.NUMERIC && !"NUMERIC".equals(nativeType)
					|| dataType == CustomFunction.DataType.DATE && !"DATE".equals(nativeType)
					|| dataType == CustomFunction.DataType.TIME && !"TIME".equals(nativeType)
					|| dataType == CustomFunction.DataType.TIMESTAMP && !"TIMESTAMP".equals(nativeType)
					|| dataType == CustomFunction.DataType.DATETIME && !"DATE".equals(nativeType)
							&& !"TIME".equals(nativeType) && !"TIMESTAMP".equals(nativeType)) {
				continue;
			}
			String groupCode = rftb.getGroupCode();
			// Fields with a null or blank group code are never listed.
			if (groupCode != null && groupCode.trim().length() != 0) {
				List categoryFields = (List) categoryMap.get(groupCode);
				if (categoryFields == null) {
					categoryFields = new ArrayList<>();
					categoryMap.put(groupCode, categoryFields);
				}
				categoryFields.add(rftb);
			}
		}
		// Output follows the order of the org's FIELDCATEGORY codes. Value2 is matched to the
		// group code and value3 is the heading. Groups with no matching code are dropped.
		List orgRefCodes = orgCache.getOrgRefCodes(sourceBean.getIpOrg(), "FIELDCATEGORY");
		List result = new ArrayList<>();
		ReportFieldTemplateComparator comparator = new ReportFieldTemplateComparator();
		for (RefCodeUtilBean category : (List<RefCodeUtilBean>) orgRefCodes) {
			List categoryFields = (List) categoryMap.get(category.getValue2());
			if (categoryFields != null && categoryFields.size() != 0) {
				Collections.sort(categoryFields, comparator);
				// The header row has a null id and the true flag, so category "Sales" becomes " -
				// Sales - ".
				result.add(new CustomValue(null, " - " + category.getValue3() + " - ", true));
				for (ReportFieldTemplateBean rftb : (List<ReportFieldTemplateBean>) categoryFields) {
					// Names are looked up per view through the view's publish UUID.
					String viewFieldName = translationCache.getViewFieldName(rvb.getPublishUUID(),
							rftb.getFieldTemplateId(), rftb.getShortDescription());
					result.add(new CustomValue(rftb.getFieldTemplateId(), viewFieldName));
				}
			}
		}
		return result;
	}
	
	/**
	 * Determine whether a db connection user was given permission to create tables
	 * 
	 * @param action Database connection
	 * @return Whether the user has table create permission
	 */
	public static boolean checkCreatePermissionForConnection(DBAction action) {
		boolean result = false;
		try {
			Map<Integer, Map<String, Object>> typeInfoMap = buildTypeInfoMap(action);
			// The probe column uses the local type name reported for Types.INTEGER. Without that
			// entry the method returns false without touching the database.
			Map<String, Object> typeInfo = typeInfoMap.get(new Integer(Types.INTEGER));
			if (typeInfo != null) {
				// With autocommit on, the create and the drop each commit on their own. Any
				// exception is logged and gives false, and the earlier autocommit setting is then
				// not restored.
				boolean defaultAutoCommit = action.getJdbcConnection().getAutoCommit();
				action.getJdbcConnection().setAutoCommit(true);
				
				// =====
				// Create test table and drop it
				// =====
				StringBuffer sql = new StringBuffer(100);
				StringBuffer dropsql = new StringBuffer(100);
				
				sql.append("CREATE TABLE YellowfinTest(TestColumn ");
				sql.append(typeInfo.get("LOCAL_DATA_TYPE_NAME"));
				sql.append(")");
				action.setStmtString(sql.toString());
				// A successful create is the proof of permission. If a table of the probe name
				// already exists, the create fails and the result is false.
				action.doUpdate();
				
				dropsql.append("DROP TABLE YellowfinTest");
				action.setStmtString(dropsql.toString());
				action.doUpdate();
				
				action.rollback();

				action.getJdbcConnection().setAutoCommit(defaultAutoCommit);
				result = true;
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

	/**
	 * Check whether the view is a Freehand SQL view
	 *
	 * @param rvb Report view bean
	 * @return Whether the view is a Freehand SQL view
	 */
	public static boolean isFreehandSqlReportView(ReportViewBean rvb) {
		return "SQLREPORT".equals(rvb.getViewTypeCode());
	}

	/**
	 * Verify whether the user has access to edit the specified view
	 *
	 * @param rvb View
	 * @return Whether the user has access to edit the specified view
	 */
	public static boolean hasEditAccessForView(ReportViewBean rvb) {
		// With no session on the current request, there is no access.
		SessionBean sb = i4RequestRegistry.getInstance().getCurrentSessionBean();
		if (sb == null) {
			return false;
		}
		
		return hasEditAccessForView(rvb, sb);
	}

	/**
	 * Verify whether the user has access to edit the specified view
	 * 
	 * @param rvb View
	 * @param sb  User session data
	 */
	public static boolean hasEditAccessForView(ReportViewBean rvb, SessionBean sb) {
		boolean result = false;
		// Composite views need only the DATAVIEW U right. Other views also need UPDATE access on
		// their source. DATASOURCEADMIN U grants access in both cases. The non-editable flag is
		// checked last and overrides every grant.
		if ("COMPOSITE".equals(rvb.getViewTypeCode())) {// composite view
			if (sb.getCurrRole().isCRUD("DATAVIEW", "U")) {// With U privilege
				result = true;
			}
		} else {
			if (sb.getCurrRole().isCRUD("DATAVIEW", "U")) {// With U privilege
				if (sb.checkSourceAccess(rvb.getSourceId(), "UPDATE")) {// With U on source
					result = true;
				}
			}
		}
		if (sb.getCurrRole().isCRUD("DATASOURCEADMIN", "U")) {// With U privilege
			result = true;
		}
		
		if (!rvb.isEditable()) {// view has been flagged not editable
			result = false;
		}
		return result;
	}
	
	/**
	 * Retrieve the edit clone for the specified data view
	 * 
	 * @param action DB connection
	 * @param rvb    Data view
	 * @return The edit clone for the data view
	 */
	public static ReportViewBean getViewEditClone(DBAction action, ReportViewBean rvb) {
		// With no connection passed, one is opened here and disconnected in finally. A connection
		// passed by the caller is left open. The same pattern is used below.
		boolean selfConnect = action != null;
		ReportViewBean result = null;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			List<ReportViewBean> children = rvm.selectChildViews(action, rvb.getViewId(), rvb.getViewTypeCode());
			// The first DRAFT child is the edit clone. The result is null when there is none or
			// when the lookup fails.
			if (children == null) {// no edit clones of the view
				return null;
			}
			for (ReportViewBean child : children) {
				if ("DRAFT".equals(child.getViewStatusCode())) {
					result = child;
					break;
				}
			}
		} catch (Exception e) { 
			logger.error("Error: " + e, e); 
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error("Error: " + iE, iE);
				}
			}
		}
		
		return result;
	}

	/**
	 * Check whether a view is currently locked for cloning
	 * 
	 * @param action			DB connection
	 * @param viewId			View primary key
	 * @return Whether a cloning lock exists for the view
	 */
	public static boolean isViewLockedForCloning(DBAction action, Integer viewId) {
		boolean selfConnect = action != null;
		boolean result = false;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			// Any child of type LOCK_CLONING counts as a lock. A lookup error counts as unlocked.
			List<ReportViewBean> children = rvm.selectChildViews(action, viewId, LOCK_CLONING);
			if (children == null || children.size() <= 0) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			logger.error(e, e);
			result = false;
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result;
	}

	/**
	 * Lock the published data view for cloning
	 * 
	 * @param action Database connection
	 * @param parent Published data view
	 * @return Lock view
	 */
	public static ReportViewBean lockViewForCloning(DBAction action, ReportViewBean parent, Integer ipPerson) {
		boolean selfConnect = action != null;
		ReportViewBean result = null;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			
			// =====
			// Create a record with the same text values as the specified view,
			// save it as LOCKED
			// =====
			GregorianCalendar lDateTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));// creation and last-modified date-time
			// The lock is a copy of the parent, marked LOCKED and LOCK_CLONING and linked through
			// parentViewId. This is how selectChildViews finds it.
			ReportViewBean child = parent.duplicate();
			child.setViewId(SeqManager.getNextObjectiveId(action));
			child.setViewStatusCode("LOCKED");
			child.setViewTypeCode(LOCK_CLONING);
			
			child.setViewId(SeqManager.getNextObjectiveId(action));
			child.setCreationDate(i4DateTime.getAsSQLDate(lDateTime));
			
			child.setIpCreator(ipPerson);
			child.setIpLastModifier(ipPerson);
			child.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(lDateTime));
			child.setLastModifiedDate(i4DateTime.getAsSQLDate(lDateTime));
			child.setLastModifiedTime(i4DateTime.getTimeInSeconds(lDateTime));
			child.setParentViewId(parent.getViewId());
			rvm.insertReportView(action, child);

			// This commits even on a caller's connection, so the caller's pending work is
			// committed with the lock.
			action.commit();
			
			result = child;
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlock the data view after attempting to edit its structure.
	 * 
	 * @param action Database connection
	 * @param rvb    Lock view
	 * @return Whether the task was successful
	 */
	public static boolean unlockViewForCloning(DBAction action, ReportViewBean rvb) {
		boolean selfConnect = action != null;
		int result = 0;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			
			if (rvb != null) {
				// True only when at least one row is deleted. A null rvb returns false without
				// touching the database.
				result = rvm.deleteReportView(action, rvb);
				if (!selfConnect) action.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result > 0;
	}
	
	/**
	 * Retrieve the view cloning lock if it exists
	 * 
	 * @param action			DB connection
	 * @param viewId			View primary key
	 * @return View cloning lock, if it exists
	 */
	public static ReportViewBean getViewCloningLock(DBAction action, Integer viewId) {
		boolean selfConnect = action != null;
		ReportViewBean result = null;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			List<ReportViewBean> children = rvm.selectChildViews(action, viewId, LOCK_CLONING);
			if (children != null && children.size() > 0) {
				// If several locks exist, only the first one returned is used.
				result = children.get(0);
			}
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result;
	}

	// ======
	// Composite views
	// ======

	/**
	 * Create a simple multi-datatable view
	 * 
	 * @param sourceId  View data source
	 * @param sb        User session data
	 * @return View
	 * @throws Exception
	 */
	public static ReportViewBean createSimpleMultiView(Integer sourceId, SessionBean sb) throws Exception {
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewName("New View");
		rvb.setViewDescription("New View");
		rvb.setBusinessDescription("New View");
		rvb.setSourceId(sourceId);
		rvb.setViewStatusCode("DRAFT");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("DRAGANDDROP");
		rvb.setResultBuildCode("OPTIMISE");
		ensureGeneralCategory(rvb);

		MIForm mif = new MIForm();
		mif.setRvb(rvb);
		mif.setIpPerson(sb.getPrsnBean().getIpPerson());
		// Passing null lets saveView handle the connection. Any returned errors are thrown as
		// ActionErrorsException.
		ActionErrors errors = saveView(null, mif, sb, false, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		return rvb;
	}

	/**
	 * Create a simple composite view
	 * 
	 * @param sourceBean Data source
	 * @param sb         User session data
	 * @return Composite view
	 * @throws Exception
	 */
	public static ReportViewBean createSimpleCompositeView(ReportViewSourceBean sourceBean, SessionBean sb)
			throws Exception {
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewName("New View");
		rvb.setViewDescription("New View");
		rvb.setBusinessDescription("New View");
		rvb.setSourceId(sourceBean.getSourceId());
		rvb.setViewStatusCode("DRAFT");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("COMPOSITE");
		ensureGeneralCategory(rvb);

		// Composite views also get a default schedule in the source's local timezone, the session
		// orgs, and the source registered in the form.
		ScheduleWrapperBean swb = ScheduleWrapperBean.createDefault(sourceBean.getLocalTimezoneCode());
		
		MIForm mif = new MIForm();
		mif.setRvb(rvb);
		mif.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
		mif.setIpOrg(sb.getPersonSearchIpOrg());
		mif.setIpPerson(sb.getPrsnBean().getIpPerson());
		mif.setSwb(swb);
		mif.getDataSourceList().put(sourceBean.getSourceId(), sourceBean);
		ActionErrors errors = saveView(null, mif, sb, false, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		return rvb;
	}
		
	/**
	 * Create a view around the specified data source table
	 *
	 * @param tableName 			 Data source table name
	 * @param viewDescription  View description
	 * @param viewBusiness     View business description
	 * @param sourceId 			   Data source primary key
	 * @param sb               User session data
	 * @throws Exception
	 */
	public static ReportViewBean createSimpleView(String tableName, String viewDescription, String viewBusiness, Integer sourceId,
			SessionBean sb) throws Exception {
		// loadColumns must fill TABLE_SCHEM, TABLE_TYPE, COLUMN_INFO (column to a JDBC type code
		// as text) and COLUMN_TYPE_INFO (column to type name).
		HashMap<String, Object> persData = new HashMap<String, Object>();
		persData.put("TABLE_NAME", tableName);
		MIViewProcess.loadColumns(persData, sourceId, tableName);
		
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewName("New View");
		rvb.setViewDescription(viewDescription);
		rvb.setBusinessDescription(viewBusiness);
		rvb.setSourceId(sourceId);
		// Unlike the other creators, this view starts OPEN, not DRAFT.
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("DRAGANDDROP");
		ensureGeneralCategory(rvb);

		MIForm mif = new MIForm();
		mif.setRvb(rvb);
		mif.setIpPerson(sb.getPrsnBean().getIpPerson());
		// The parent is saved first so that the child element below can point to it through
		// parentViewId.
		ActionErrors errors = MIViewProcess.saveView(null, mif, sb, false, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}

		ViewElementWrapperBean vewb = new ViewElementWrapperBean();
		ReportViewBean rvb2 = new ReportViewBean();
		rvb2.setParentViewId(rvb.getViewId());// parent view
		rvb2.setViewDescription(tableName);
		rvb2.setSourceId(sourceId);
		rvb2.setViewStatusCode("OPEN");// open for development
		rvb2.setViewTypeCode("CHILDELEMENT");// child element type
		
		// This also records the raw schema and table name on the wrapper.
		String btname = buildQuotedTableName(sourceId, (String) persData.get("TABLE_SCHEM"), (String) persData.get("TABLE_NAME"), vewb);

		rvb2.setViewName(btname);

		vewb.setTableType((String) persData.get("TABLE_TYPE"));

		vewb.setReportView(rvb2);				

		IntegerHolder ih = new IntegerHolder(null);
		ActionErrors errors2 = MIViewProcess.retrieveViewID(ih);
		if (errors2 != null) {
			throw new ActionErrorsException(errors2);
		}

		rvb2.setViewId(ih.integerValue());
		
		Map<String, String> columnMap = (HashMap<String, String>) persData.get("COLUMN_INFO");
		Map<String, String> columnMap2 = (HashMap<String, String>) persData.get("COLUMN_TYPE_INFO");

		for (String name : columnMap.keySet()) {
			// A non-numeric type code throws NumberFormatException here.
			int dataType = Integer.parseInt(columnMap.get(name));
			String dataTypeName = columnMap2.get(name);
			vewb.getAvailableFields().put(name, MIReportProcess.getColumnType(dataType, sourceId, dataTypeName));

			ReportFieldTemplateBean rftb = new ReportFieldTemplateBean();
			rftb.setShortDescription(name);
			rftb.setColumnName(name);
			vewb.getReportFieldTemplateNameMap().put(rftb.getColumnName(), rftb);
		}

		MIForm aForm = new MIForm();
		aForm.setRvb(rvb);
		// The element is keyed by the raw table name, not the quoted one.
		aForm.getViewElements().put(tableName, vewb);
		aForm.getAvailableTables().put(tableName.toUpperCase(), persData);//all the columns information
		MIViewProcess.saveViewElements(aForm, sb);

		// =====
		// Create the view fields
		// =====
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer, ReportFieldTemplateBean>();
		// Each template gets a category, OPEN status, a fresh id and a random UUID. The map is
		// keyed by that new id.
		List<ReportFieldTemplateBean> tempList = copyDragAndDropFieldTemplates(aForm.getRvb(), aForm.getViewElements());
		for (ReportFieldTemplateBean rftb : tempList) {
			applyFieldCategory(rftb, rvb);// compulsory field category information
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		
		aForm.setTemplateMap(templateMap);
		MIViewProcess.saveViewFields(null, aForm);
		
		return rvb;
	}
	
	/**
	 * Build the quoted table name and set the schema and table name in the element wrapper
	 * 
	 * @param sourceId
	 * @param tableSchema
	 * @param tableName
	 * @param vewb
	 * @return Quoted table name, qualified by the quoted schema when there is one, or an empty string if there is none
	 */
	private static String buildQuotedTableName(Integer sourceId, String tableSchema, String tableName, ViewElementWrapperBean vewb) {
		String b1;
		String b2;
		String quoteString = MIReportProcess.getIdentifierQuoteString(sourceId);
		b1 = quoteString;
		b2 = quoteString;
		// A two-character quote string is split into an opening and a closing mark, so "[]" quotes
		// a name as [name]. Any other length is used on both sides. An empty string leaves names
		// unquoted.
		if (quoteString.length() == 2) {
			b1 = quoteString.substring(0, 1);
			b2 = quoteString.substring(1, 2);
		}
		
		//=====
		// Build the table name
		//=====
		String s1 = "";
		String s2 = "";
		if (vewb != null) {
			vewb.setTableSchema(tableSchema);
		}
		if (tableSchema != null && tableSchema.trim().length() != 0) {
			s1 = b1 + tableSchema + b2;
		}
		if (vewb != null) {
			vewb.setTableName(tableName);
		}
		// A null or blank table name gives an empty string.
		if (tableName != null && tableName.trim().length() != 0) {
			s2 = b1 + tableName + b2;
		}
		String fullName;
		if (s1.trim().length() != 0) {
			fullName = s1 + "." + s2;
		} else {
			fullName = s2;
		}
		return fullName;
	}
	
	/*
	 * Simple Views
	 */

	/*
	 * Create a simple Freehand SQL view
	 */
	public static ReportViewBean createSimpleFreehandSqlView(String sVName, String viewCode, Integer ipSource, SessionBean sb, String sql) throws Exception
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		// The freehand view is always named "New View". sVName goes into the description and
		// viewCode into the business description.
		rvb.setViewName("New View");
		rvb.setViewDescription(sVName);
		rvb.setBusinessDescription(viewCode);
		rvb.setSourceId(ipSource);
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("FREEHANDSQL");
		ensureGeneralCategory(rvb);
		
		// The SQL is saved against the bean before the form and the view exist. Any reported
		// errors abort creation.
		ActionErrors errors = saveViewSQL(null, rvb, sb, sql);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());
		form.setViewSQL(sql);

		// Save the view
		errors = saveView(null, form, sb, true, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		// Load the fields
		errors = loadViewFields(form, null);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
				
		// Update the fields
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer,ReportFieldTemplateBean>();
		// These are the fields filled in by loadViewFields above.
		Iterator<?> it = form.getAvailableFields().iterator();
		while (it.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			applyFieldCategory(rftb, rvb);
			rftb.setStatusCode("OPEN");
			// Each template gets a fresh id before it is used as the map key. Reading the key
			// earlier would store it under the old id.
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			
			// Keys are the new template ids, so a repeated id would overwrite an earlier template.
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		form.setTemplateMap(templateMap);				
		
		// Save the view fields
		saveViewFields(null, form);				
		
		// Return the view bean
		return rvb;
	}	
	
	/*
	 * Create a simple Stored Procedure View
	 */
	public static ReportViewBean createSimpleStoredProcedureView(String viewName, String businessDescription, Integer ipSource, SessionBean sb, String procedureName) throws Exception
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		// viewName becomes the description. The view name itself is set later from the procedure
		// name.
		rvb.setViewDescription(viewName);
		rvb.setBusinessDescription(businessDescription);
		rvb.setSourceId(ipSource);
		rvb.setViewStatusCode("DRAFT");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("PROCEDURE");
		ensureGeneralCategory(rvb);
		
		// Retrieve the name of the schema/owner
		ArrayList procedureList = new ArrayList();
		MIReportProcess.loadProcedures(null, null, ipSource, procedureList);
		String schemaName = null;
		Iterator<?> it = procedureList.iterator();
		while(it.hasNext())
		{
			Map<?,?> procedure = (Map<?,?>) it.next();
			// If several procedures share the name, the schema of the last match wins. If none
			// match, schemaName stays null.
			if (procedureName.equals(procedure.get("PROCEDURE_NAME")))
			{
				schemaName = (String) procedure.get("PROCEDURE_SCHEM"); 
			}
		}
		// The view name is the procedure name, quoted and qualified by its schema.
		rvb.setViewName(MIViewProcess.buildQuotedTableName(ipSource, schemaName, procedureName, null));

		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());

		// Save the view
		ActionErrors errors = saveView(null, form, sb, false, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
				
		// Populate Metadata fields for the procedure
		DBAction action = null;

		// Create maps for parameters and columns
		HashMap<String,ReportFieldTemplateBean> parameterFields = new HashMap<String,ReportFieldTemplateBean>();
		ArrayList<ReportFieldTemplateBean> columnFields = new ArrayList<ReportFieldTemplateBean>();
		
		try
		{			
			action = new DBAction();
			
			// Query the procedure filters
			form.setProcedureParameters(loadProcedureFilters(action, rvb));

			// Execute the stored procedure and add the columns to the form
			callStoredProcedure(action, rvb, form);
			
			// Synchronise the Procedure Field Templates with the parameters and columns
			syncProcedureFieldTemplates(action, form.getRvb(), form.getProcedureParameters(), form.getProcedureColumns(), parameterFields, columnFields);			
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		}
		finally
		{
			try {
				// A failed disconnect is only logged, so it never replaces the exception already
				// being thrown.
				if (action!=null) action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		// Save the default field templates
		int sortOrder = 0;
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer,ReportFieldTemplateBean>();
		it = columnFields.iterator();
		while (it.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			applyFieldCategory(rftb, rvb);
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			rftb.setSortOrder(sortOrder++);
			
			// Add cached data to map
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		form.setTemplateMap(templateMap);
		
		// Save the view fields
		saveViewFields(null, form);

		// Return the View
		return rvb;
	}

	/*
	 * Create a simple Cube view
	 */
	public static ReportViewBean createSimpleCubeView(String viewName, String businessDescription, Integer ipCubeDatasource, String cubeName, SessionBean sb) throws ActionErrorsException
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		// The cube name is stored as the view name, and viewName becomes the description.
		rvb.setViewName(cubeName);  // Set the name of the cube
		rvb.setViewDescription(viewName);
		rvb.setBusinessDescription(businessDescription);
		rvb.setSourceId(ipCubeDatasource);
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("CUBE");
		rvb.setSourceId(ipCubeDatasource);

		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());

		// Save the view
		ActionErrors errors = saveView(null, form, sb, false, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		// Update the cube metadata
		form.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
		form.setIpOrg(sb.getPersonSearchIpOrg());
		MIReportProcess.loadDataSources(form, sb);
		errors = saveCubeMetaData(form);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}

		// Load the fields
		errors = loadViewFields(form, sb);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		return rvb;
	}	
	
	/*
	 * Create a simple Third Party View
	 */
	public static ReportViewBean createSimpleThirdPartyView(String viewName, String businessDescription, Integer ipThirdPartySource, SessionBean sb, String thirdPartyViewName) throws Exception
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewDescription(viewName);
		rvb.setBusinessDescription(businessDescription);
		rvb.setSourceId(ipThirdPartySource);
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("THIRDPARTY");
		ensureGeneralCategory(rvb);

		// Name the view
		rvb.setViewName(thirdPartyViewName);
		
		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());

		// Save the view
		ActionErrors errors = saveView(null, form, sb, false, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
				
		// Populate Metadata fields for the data set
		DBAction action = null;

		// Create maps for filters and columns
		Map<String,ReportFieldTemplateBean> filterFields = new HashMap<String,ReportFieldTemplateBean>();
		ArrayList<ReportFieldTemplateBean> columnFields = new ArrayList<ReportFieldTemplateBean>();
		
		try
		{			
			action = new DBAction();
			
			// Query the third party data set columns
			loadThirdPartyDataSetColumns(action, form);
								
			// Synchronise the Third Party Field Templates with the filters and columns
			syncThirdPartyFieldTemplates(action, form.getRvb(), form.getThirdPartyDatasetFilters(), form.getThirdPartyDatasetColumns(), filterFields, columnFields);			
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		}
		finally
		{
			try {
				if (action!=null) action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
				

		// Save the default field templates
		int sortOrder = 0;
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer,ReportFieldTemplateBean>();
		Iterator<?> it = columnFields.iterator();
		while (it.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			applyFieldCategory(rftb, rvb);
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			rftb.setSortOrder(sortOrder++);
			
			// Add cached data to map
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
			
		// Save any filterFields
		it = filterFields.values().iterator();
		while (it.hasNext()) {
			// Filter fields skip applyFieldCategory, so they keep their group code. Column fields
			// pass through it and lose any group code other than FILTER.
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			rftb.setSortOrder(sortOrder++);
			
			// Add cached data to map
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		
		// Save the view fields
		form.setTemplateMap(templateMap);
		saveViewFields(null, form);

		// Return the View
		return rvb;
	}	
	
	// Update the fieldBean to the default category
	private static void applyFieldCategory(ReportFieldTemplateBean fieldBean, ReportViewBean rvb) throws Exception {
		ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(null, rvb.getSourceId());
		
		// Only allow Filter category on Third Party Datasources
		if (!"FILTER".equals(fieldBean.getGroupCode()) || !"THIRDPARTY".equals(rvb.getViewTypeCode() )) fieldBean.setGroupCode(null);
		
		// The category update runs after the group code has been settled above.
		CSVViewProcess.updateFieldCategory(fieldBean, rvb, rvsb);
	}
	
	// Ensure the general view category exists and assign the view to it
	private static void ensureGeneralCategory(ReportViewBean rvb) throws Exception {
		final String VIEWCATEGORY_GENERAL = "ViewCategoryGeneral";
		ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(null, rvb.getSourceId());
		// The category code is set before the ref code is checked, so the view keeps it even when
		// creating or updating the ref code fails.
		rvb.setCategoryCode(VIEWCATEGORY_GENERAL);
		DBAction action = null;
		try {
			OrgCache oc = OrgCache.getInstance();
			if (oc.getOrgRefCode(rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL)==null) {
				// A connection is opened only when a write is needed. If the code already exists
				// with the description "General", nothing touches the database.
				if (action==null) action = new DBAction();
				OrgRefCodeProcess.createOrgRefCode(action, rvsb.getIpOrg(), VIEWCATEGORY_GENERAL, "VIEWCATEGORY", "General", "General");
				// The cache is refreshed so later lookups see the new ref code.
				oc.refreshCache(action, OrgCache.CacheType.REFCODE);
			}
			else if (!"General".equals(oc.getOrgRefCodeDesc(rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL))) {
				if (action==null) action = new DBAction();
				OrgRefCodeProcess.updateOrgRefCodeDesc(action, rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL, "EN", "General", "General", false);
				oc.refreshCache(action, OrgCache.CacheType.REFCODE);
			}
			// A commit happens only if one of the two writes above ran.
			if (action!=null) action.commit();
		} catch (Exception e) {
			// Failures are logged and swallowed, so view creation continues without the category
			// being guaranteed.
			logger.error(e,e);
		} finally {
			try {
				if (action!=null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}
	
	 /**
	   * load the data set columns and filters from the third party Source of the
	   * form's view.
	   * 
	   * @param da
	   * @param form
	   * @return
	   */
	  public static ActionErrors loadThirdPartyDataSetColumns(DBAction da, MIForm form) {
	    ThirdPartyAction tpa = null;
	    // A DBAction passed in by the caller is neither committed nor disconnected here. Only one
	    // created here is.
	    boolean useExistingAction = da != null;
	    logger.debug("Entering loadThirdPartyDataSourceColumns()");
	    try {

	      if (!useExistingAction) {
	        da = new DBAction();
	      }

	      // Query the datasource to retrieve column names and types
	      tpa = new ThirdPartyAction(null, form.getRvb().getSourceId(), "Load third party data set columns", null);
	      HashMap<String,ColumnMetaData> columns = MIViewProcess.getThirdPartyDataSourceColumns(da, tpa, form.getRvb());
	      form.setThirdPartyDatasetColumns(columns);
	      HashMap<String,FilterData> filterDataList = MIViewProcess.getThirdPartyDataSourceFilters(da, tpa, form.getRvb());
	      form.setThirdPartyDatasetFilters(filterDataList);
	      // The column and filter listing is built only for debug logging.
	      if (logger.isDebugEnabled()) {
	    	  logger.debug("===== Columns Loaded: " + columns.size());
		      int c=0;
		      for (Iterator<ColumnMetaData> it = columns.values().iterator(); it.hasNext();) {
		        ColumnMetaData colMetaData = it.next();
		        c++;
		        logger.debug("Column " + c + ": " + colMetaData.getColumnName() + " " + colMetaData.getColumnType());
		      }
	      
		      logger.debug("===== Filters Loaded: " + filterDataList.size());
		      c=0;
		      for (Iterator<FilterData> it = filterDataList.values().iterator(); it.hasNext();) {
		        FilterData filterMetaData = it.next();
		        c++;
		        logger.debug("Filter " + c + ": " + filterMetaData.getFilterName() + " " + filterMetaData.getFilterMetaData().getFilterType());
		      }

		  }
	      
	      if (!useExistingAction) {
	        da.commit();
	      }
	    } catch (Exception e) {
	      logger.error("Error: " + e);
	      e.printStackTrace();
	      ActionErrors errors = new ActionErrors();
	      errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
	      return errors;
	    } finally {
	      try {
	        if (tpa != null) {
	        	tpa.disconnect();
	        }
	        if (!useExistingAction && da != null) {
	          da.disconnect();
	        }
	      } catch (Exception e) {
	        logger.error(e);
	      }
	    }
	    logger.debug("loadThirdPartyDataSourceColumns() completed successfully");
	    return null;
	  }
	  
	  public static HashMap<String,ColumnMetaData> getThirdPartyDataSourceColumns(DBAction da, ThirdPartyAction tpa, ReportViewBean rvb) throws Exception {
		    logger.debug("Retreiving columns for Third Party dataset columns: " + rvb.getViewName());
		    
		    HashMap<String,ColumnMetaData> cmdHash = new HashMap<String,ColumnMetaData>();
		    // The double cast turns the untyped list into a typed one without checking its
		    // elements. A wrong element type only fails with ClassCastException when next() is
		    // called.
		    Iterator<ColumnMetaData> cmdIt = ((List<ColumnMetaData>) tpa.getDatasetColumns(rvb.getViewName())).iterator();
		    while (cmdIt.hasNext()) {
		    	ColumnMetaData cmd = cmdIt.next();
		    	// Columns are keyed by name, so a repeated column name keeps only the last entry.
		    	cmdHash.put(cmd.getColumnName(), cmd);
		    }
		    
		    logger.debug("getThirdPartyDataSourceColumns() completed successfully");
		    return cmdHash;
	  }


	public static HashMap<String,FilterData> getThirdPartyDataSourceFilters(DBAction da, ThirdPartyAction tpa, ReportViewBean rvb) throws Exception {
				    logger.debug("Retreiving columns for Third Party dataset columns: " + rvb.getViewName());
				    
				    HashMap<String,FilterData> fdataHash = new HashMap<String,FilterData>();
				    Iterator<FilterMetaData> fdaMetaDataIt = ((List<FilterMetaData>) tpa.getDatasetFilters(rvb.getViewName())).iterator();
				    while (fdaMetaDataIt.hasNext()) {
				    	FilterMetaData fdaMeta = fdaMetaDataIt.next();
				    	FilterData fData = new FilterData(fdaMeta, "");
				    	// Filters are keyed by name, so a repeated filter name keeps only the last
				    	// entry.
				    	fdataHash.put(fdaMeta.getFilterName(), fData);
				    }
				    
				    logger.debug("getThirdPartyDataSourceColumns() completed successfully");
				    return fdataHash;
	}

	/**
	   * open and close a connection to the third party source of the
	   * given view.
	   * 
	   * @param da
	   * @param rvb
	   * @param form
	   * @return
	   */
	  public static ActionErrors callThirdPartyDataSet(DBAction da, ReportViewBean rvb, MIForm form) {
	    ThirdPartyAction tpa = null;
	    // Returns null only if a ThirdPartyAction can be opened for the view's source. The
	    // connection is closed again straight away.
	    boolean useExistingAction = da != null;
	    logger.debug("Entering callThirdPartyDataSet()");
	    try {

	      if (!useExistingAction) {
	        da = new DBAction();
	      }

	      tpa = new ThirdPartyAction(da, rvb.getSourceId(), "Calling Third Party Data Set", null);
	      
	    } catch (Exception e) {
	      logger.error("Error: " + e);
	      e.printStackTrace();
	      ActionErrors errors = new ActionErrors();
	      errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
	      return errors;
	    } finally {
	      try {
	        if (tpa != null) {
	  	        tpa.disconnect();
	  	        }
		        if (!useExistingAction && da != null) {
		          da.disconnect();
		        }   
	      } catch (Exception e) {
	        logger.error(e);
	      }
	    }
	    logger.debug("callStoredProcedure() completed successfully");
	    return null;
	  }

	/**
 * This class provides methods related to Maintaining/using views.
 */


	/** <p> View specific bl </p> */


	/**
 * Process methods for saving, validating and checking report views. Each method that is passed a
 * null DBAction opens, commits and disconnects its own connection. A connection the caller passed
 * in is neither committed nor disconnected.
 */


	/**
 * This class contains the business logic for managing reporting views
 */


	/**
 * Static helpers that build the HTML for the view builder's field list, with each folder's open or
 * closed state read from the form's originToggle map.
 */


	/**
 * Class contains methods to create and edit Reference View information
 *
 */


	/**
 * Loads and saves the access levels of report views and their columns, and reads column metadata
 * for queries that use {?} filter placeholders. Every public method reports failure as
 * ActionErrors and returns null on success.
 */


	/**
 * This class handles view related processing, such as deletion of views,
 * field parameters and view filters.
 */


	/**
 * Static helpers for view building: table and column lookup through database metadata, custom
 * function validation and SQL generation, and view rollback.
 */
// end method rollbackView


	/**
 * Static operations that load, create, update and delete the cached copy of a report view. Each
 * cached copy is made up of a CACHED view, a CHILDELEMENT view under it, their field templates and
 * a COMPOSITEVIEW schedule.
 */


	/**
 * Business processes specific to the management of views.
 */


	/**
 * Static helpers that create views of each type (freehand SQL, stored procedure, cube and third
 * party) and save them with their field templates. Each create method throws ActionErrorsException
 * when a step reports errors.
 */
}
