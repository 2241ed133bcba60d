package com.brinorix.mi.process;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONArray;
import org.json.JSONObject;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonConfigurationBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.manager.TextDataManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.AdvAnalyticalFuncParameterFilterImp;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportInstanceFilterBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportTextLayoutBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean.DateAnnotation;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ChartAnalyticFieldManager;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportAlertManager;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportTextLayoutManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.PdfLayoutModel;
import com.brinorix.mi.models.PdfLayoutModelReportImpl;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputModel;
import com.brinorix.mi.models.filter.FilterOutputModelImpl;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.process.CopyReportProcess.CopyMode;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.BirtDataSet;
import com.brinorix.mi.util.JasperDataSet;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSet;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.render.PdfDocumentWriter;
import com.brinorix.report.render.options.PdfRenderOptions;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.StringHolder;
import com.brinorix.util.ThirdPartyAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.sql.SQLGenerationResult;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleTextReportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.WriterExporterOutput;

/**
 * The report process: loading, saving, copying and deleting reports and their parts, the
 * prompts and values of their filters, favourites and private access, the data types of
 * columns, the data sources and views behind reports, and the plain-text output of reports.
 */
public class MIReportProcess {

	/** The log of the report process; the view and map processes write to it too. */
	public static final Logger logger = Logger.getLogger(MIReportProcess.class);

	// ------------------------------------------------------------------------------------------
	// Data types

	private static final Set<String> INTEGER_TYPES = new HashSet<String>(Arrays.asList(
			"INTEGER", "INT", "SMALLINT", "TINYINT", "BIGINT", "INT2", "INT4", "INT8", "SERIAL", "BIGSERIAL", "MEDIUMINT", "LONG"));

	private static final Set<String> NUMERIC_TYPES = new HashSet<String>(Arrays.asList(
			"NUMERIC", "DECIMAL", "NUMBER", "FLOAT", "REAL", "DOUBLE", "DOUBLE PRECISION", "MONEY", "SMALLMONEY",
			"FLOAT4", "FLOAT8", "CURRENCY", "BIT"));

	private static final Set<String> DATE_TYPES = new HashSet<String>(Arrays.asList(
			"DATE", "TIMESTAMP", "TIME", "DATETIME", "SMALLDATETIME", "DATETIME2", "DATETIMEOFFSET",
			"TIMESTAMP_WITH_TIMEZONE", "TIME_WITH_TIMEZONE", "TIMESTAMPTZ", "TIMETZ"));

	private static final Set<String> TIMESTAMP_TYPES = new HashSet<String>(Arrays.asList(
			"TIMESTAMP", "DATETIME", "SMALLDATETIME", "DATETIME2", "DATETIMEOFFSET", "TIMESTAMP_WITH_TIMEZONE", "TIMESTAMPTZ"));

	private static final Set<String> TEXT_TYPES = new HashSet<String>(Arrays.asList(
			"TEXT", "CHAR", "VARCHAR", "LONGVARCHAR", "NCHAR", "NVARCHAR", "LONGNVARCHAR", "VARCHAR2", "NVARCHAR2",
			"STRING", "CHARACTER", "CHARACTER VARYING", "NTEXT", "BPCHAR", "UUID"));

	private static final Set<String> BINARY_TYPES = new HashSet<String>(Arrays.asList(
			"BINARY", "VARBINARY", "LONGVARBINARY", "BLOB", "IMAGE", "BYTEA", "RAW", "LONG RAW"));

	private static final Set<String> CLOB_TYPES = new HashSet<String>(Arrays.asList("CLOB", "NCLOB"));

	private static final Set<String> GEOMETRY_TYPES = new HashSet<String>(Arrays.asList("GEOMETRY", "GEOGRAPHY", "SDO_GEOMETRY", "ST_GEOMETRY"));

	private static String upper(String code) {
		return (code == null) ? null : code.trim().toUpperCase(Locale.ENGLISH);
	}

	/** Whether a data type (a data type code or a native type) holds dates or times. */
	public static boolean isDate(String dataType) {
		String code = upper(dataType);
		return code != null && DATE_TYPES.contains(code);
	}

	/** Whether a data type holds date-times (a date with a time of day). */
	public static boolean isTimestamp(String dataType) {
		String code = upper(dataType);
		return code != null && TIMESTAMP_TYPES.contains(code);
	}

	/** Whether a data type holds numbers (whole or not). */
	public static boolean isNumeric(String dataType) {
		String code = upper(dataType);
		return code != null && (NUMERIC_TYPES.contains(code) || INTEGER_TYPES.contains(code));
	}

	/** Whether a data type holds whole numbers. */
	public static boolean isInteger(String dataType) {
		String code = upper(dataType);
		return code != null && INTEGER_TYPES.contains(code);
	}

	/** Whether a data type holds text (not a large text object). */
	public static boolean isText(String dataType) {
		String code = upper(dataType);
		return code != null && TEXT_TYPES.contains(code);
	}

	/** Whether a data type holds binary data. */
	public static boolean isBinary(String dataType) {
		String code = upper(dataType);
		return code != null && BINARY_TYPES.contains(code);
	}

	/** Whether a data type is a large text object. */
	public static boolean isClob(String dataType) {
		String code = upper(dataType);
		return code != null && CLOB_TYPES.contains(code);
	}

	/** Whether a data type holds shapes. */
	public static boolean isGeometry(String dataType) {
		String code = upper(dataType);
		return code != null && GEOMETRY_TYPES.contains(code);
	}

	/** Whether a field's format shows it as a date or time. */
	public static boolean isDateFormatted(String formatCode) {
		String code = upper(formatCode);
		return code != null && (DATE_TYPES.contains(code) || code.endsWith("DATE") || code.endsWith("TIME"));
	}

	/**
	 * The JDBC type (java.sql.Types) that values of a data type are read with.
	 */
	public static int getSqlType(String dataTypeCode) {
		String code = upper(dataTypeCode);
		if (code == null) return Types.VARCHAR;
		try {
			return JDBCType.valueOf(code.replace(' ', '_')).getVendorTypeNumber().intValue();
		} catch (IllegalArgumentException e) {
			// not a JDBC type name: classify it
		}
		if (isInteger(code)) return Types.INTEGER;
		if (isNumeric(code)) return Types.NUMERIC;
		if (isTimestamp(code)) return Types.TIMESTAMP;
		if ("TIME".equals(code) || "TIMETZ".equals(code)) return Types.TIME;
		if (isDate(code)) return Types.DATE;
		if (isBinary(code)) return Types.BLOB;
		if (isClob(code)) return Types.CLOB;
		if (isGeometry(code)) return Types.OTHER;
		return Types.VARCHAR;
	}

	/**
	 * The data type code of a column of a source, from its JDBC type.
	 */
	public static String getColumnType(int sqlType, Integer sourceId) {
		return getColumnType(sqlType, sourceId, null);
	}

	/**
	 * The data type code of a column of a source, from its JDBC type and the database's own name
	 * of the type (used where the JDBC type says nothing, e.g. OTHER, or for shapes).
	 */
	public static String getColumnType(int sqlType, Integer sourceId, String typeName) {
		String name = upper(typeName);
		if (name != null && isGeometry(name)) return "GEOMETRY";
		switch (sqlType) {
			case Types.OTHER:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
				if (name != null && name.length() > 0) {
					if (isClob(name)) return "CLOB";
					if (isBinary(name)) return "BLOB";
					if (isTimestamp(name)) return "TIMESTAMP";
					if (isDate(name)) return "DATE";
					if (isInteger(name)) return "INTEGER";
					if (isNumeric(name)) return "NUMERIC";
					return "VARCHAR";
				}
				return "VARCHAR";
			case Types.DATE:
				// a source's DATE columns that carry a time of day are read as date-times
				if (sourceId != null && isDateWithTime(sourceId)) return "TIMESTAMP";
				return "DATE";
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return "TIMESTAMP";
			case Types.TIME_WITH_TIMEZONE:
				return "TIME";
			case Types.NCLOB:
				return "CLOB";
			default:
				try {
					return JDBCType.valueOf(sqlType).getName();
				} catch (IllegalArgumentException e) {
					return (name != null && name.length() > 0) ? name : "VARCHAR";
				}
		}
	}

	/** Whether the DATE type of a source holds a time of day too (as Oracle's does). */
	private static boolean isDateWithTime(Integer sourceId) {
		try {
			JDBCInfo info = DBConnectionManager.getInstance().getJDBCInfo(sourceId);
			return info != null && info.getDbType() == com.brinorix.pool.DBType.ORACLE;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sets a field template's data type code from a column's JDBC type, with its native type
	 * (converted data type), field type and default display format.
	 */
	public static void getColumnType(int sqlType, ReportFieldTemplateBean template, Integer sourceId, String typeName) {
		template.setDataTypeCode(getColumnType(sqlType, sourceId, typeName));
		initialiseColumnType(template);
	}

	/**
	 * Sets the native type (converted data type), field type (measure or dimension) and default
	 * display format of a field template from its data type code.
	 */
	public static void initialiseColumnType(ReportFieldTemplateBean template) {
		String nativeTypeString = getMatchingNativeTypeString(template.getDataTypeCode());
		int nativeType = CustomFormatter.getNativeType(nativeTypeString);
		template.setConvertedDataType(nativeType == 0 ? "UNKNOWN" : CustomFormatter.getNativeType(nativeType));
		if ("NUMERIC".equals(template.getConvertedDataType())) {
			template.setFieldTypeCode("MEASURE");
		} else {
			template.setFieldTypeCode("DIMENSION");
		}
		CustomFormatter formatter = CustomFormatterList.getInstance().getDefaultFormatter(nativeType);
		template.setCustomDataType(formatter == null ? null : formatter.getClass().getName());
	}

	/**
	 * The native type name (NUMERIC, TEXT, DATE ...) of a data type code: the NATIVETYPE
	 * relationship of the data type, else the type's class.
	 */
	public static String getMatchingNativeTypeString(String dataTypeCode) {
		if (dataTypeCode == null) return null;
		ArrayList<RefCodeUtilBean> natives = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataTypeCode);
		if (natives != null && natives.size() > 0 && natives.get(0).getValue2() != null) {
			return natives.get(0).getValue2();
		}
		if (isNumeric(dataTypeCode)) return "NUMERIC";
		if (isTimestamp(dataTypeCode)) return "TIMESTAMP";
		if ("TIME".equals(upper(dataTypeCode))) return "TIME";
		if (isDate(dataTypeCode)) return "DATE";
		if ("BOOLEAN".equals(upper(dataTypeCode))) return "BOOLEAN";
		if (isBinary(dataTypeCode)) return "BINARY";
		if (isGeometry(dataTypeCode)) return "GEOMETRY";
		return "TEXT";
	}

	/**
	 * The native type number of a data type code (0 where the data type has none).
	 */
	public static int getMatchingNativeType(String dataTypeCode) {
		if (dataTypeCode == null) return 0;
		return CustomFormatter.getNativeType(getMatchingNativeTypeString(dataTypeCode));
	}

	/**
	 * The quote characters of identifiers of a source ("" where it has none). Two characters
	 * hold the opening and the closing quote.
	 */
	public static String getIdentifierQuoteString(Integer sourceId) {
		return getIdentifierQuoteString(null, sourceId);
	}

	/**
	 * The quote characters of identifiers of a source ("" where it has none).
	 */
	public static String getIdentifierQuoteString(DBAction action, Integer sourceId) {
		try {
			JDBCInfo info = DBConnectionManager.getInstance().getJDBCInfo(sourceId);
			if (info != null && info.getIdentifierQuoteString() != null) {
				return info.getIdentifierQuoteString().trim();
			}
		} catch (Exception e) {
			logger.warn("No identifier quote of source " + sourceId + ": " + e);
		}
		return "";
	}

	/**
	 * A new id from the repository's sequence.
	 */
	public static Integer getNextSequenceId() {
		DBAction action = null;
		try {
			action = new DBAction();
			Integer id = SeqManager.getNextObjectiveId(action);
			action.commit();
			return id;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new IllegalStateException("No id could be taken from the sequence: " + e, e);
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * A repository date-time (GMT, yyyyMMddHHmmss) as the user sees it: in the user's time zone
	 * and date format, with the time of day.
	 */
	public static String getDateTimeString(SessionBean session, BigDecimal gmtDateTime) {
		if (gmtDateTime == null) return "";
		Calendar gmt = i4DateTime.getAsCalendar(gmtDateTime, "GMT");
		SimpleDateFormat format = session.makeDateFormatter(" HH:mm");
		String zone = session.getUserLocalTimeZoneCode();
		if (zone != null && zone.trim().length() > 0) {
			format.setTimeZone(TimeZone.getTimeZone(zone.trim()));
		}
		return format.format(gmt.getTime());
	}

	/**
	 * The codes of an access filter list: the codes are separated by commas (or |), blanks are
	 * left out.
	 */
	public static List<String> parseAccessFilterList(String accessFilterCode) {
		List<String> codes = new ArrayList<String>();
		if (accessFilterCode == null) return codes;
		for (String code : accessFilterCode.split("[,|]")) {
			if (code.trim().length() > 0 && !codes.contains(code.trim())) {
				codes.add(code.trim());
			}
		}
		return codes;
	}

	/**
	 * Balances the brackets of a list of filters: brackets opened before a filter and closed
	 * after one must match, so any excess of closing brackets is dropped where it occurs and the
	 * brackets left open are closed after the last filter.
	 */
	public static void checkFilterBrackets(ArrayList filters) {
		if (filters == null || filters.isEmpty()) return;
		int open = 0;
		Object last = null;
		for (Object o : filters) {
			if (!(o instanceof ReportFilterBean) && !(o instanceof ReportViewRltshpBean)) continue;
			int before = brackets(o, false);
			int after = brackets(o, true);
			open += before;
			if (after > open) {
				after = open;
			}
			open -= after;
			setBrackets(o, before, after);
			last = o;
		}
		if (open > 0 && last != null) {
			setBrackets(last, brackets(last, false), brackets(last, true) + open);
		}
	}

	/** The brackets before or after a filter of a report or of a view element; none below 0. */
	private static int brackets(Object filter, boolean after) {
		Integer count;
		if (filter instanceof ReportFilterBean)
			count = after ? ((ReportFilterBean) filter).getBracketsAfter() : ((ReportFilterBean) filter).getBracketsBefore();
		else
			count = after ? ((ReportViewRltshpBean) filter).getBracketsAfter() : ((ReportViewRltshpBean) filter).getBracketsBefore();
		return (count == null || count.intValue() < 0) ? 0 : count.intValue();
	}

	private static void setBrackets(Object filter, int before, int after) {
		if (filter instanceof ReportFilterBean) {
			((ReportFilterBean) filter).setBracketsBefore(Integer.valueOf(before));
			((ReportFilterBean) filter).setBracketsAfter(Integer.valueOf(after));
		} else {
			((ReportViewRltshpBean) filter).setBracketsBefore(Integer.valueOf(before));
			((ReportViewRltshpBean) filter).setBracketsAfter(Integer.valueOf(after));
		}
	}

	/** The token pattern of a simple calculation with a field template reference. */
	private static final Pattern FIELD_TOKEN = Pattern.compile("FIELD\\[(\\d+)\\]");

	/**
	 * A simple calculation's formula with its field template ids (FIELD[id]) replaced by new
	 * ones (old id to new id); ids not in the map stay.
	 */
	public static String remapSimpleCalculation(String formula, Map<Integer, Integer> remapped) {
		if (formula == null || remapped == null || remapped.isEmpty()) return formula;
		Matcher m = FIELD_TOKEN.matcher(formula);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Integer newId = remapped.get(Integer.valueOf(m.group(1)));
			m.appendReplacement(out, newId == null ? Matcher.quoteReplacement(m.group()) : "FIELD[" + newId + "]");
		}
		m.appendTail(out);
		return out.toString();
	}

	/** A column argument of a custom function, {index|COLUMN|id}. */
	private static final Pattern COLUMN_ARGUMENT = Pattern.compile("\\{(\\d+)\\|COLUMN\\|(\\d+)\\}");

	/**
	 * A custom function's definition with the field template ids of its column arguments
	 * ({index|COLUMN|id}) replaced by new ones.
	 */
	public static String remapCustomFunction(String definition, Map<Integer, Integer> remapped) {
		if (definition == null || remapped == null || remapped.isEmpty()) return definition;
		Matcher m = COLUMN_ARGUMENT.matcher(definition);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Integer newId = remapped.get(Integer.valueOf(m.group(2)));
			m.appendReplacement(out, newId == null ? Matcher.quoteReplacement(m.group())
					: Matcher.quoteReplacement("{" + m.group(1) + "|COLUMN|" + newId + "}"));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Whether a calculated field template aggregates: a field token (FIELD or FIELDID) inside an
	 * AGGREGATE block of its formula, or a custom function that declares aggregates.
	 */
	public static boolean calculatedFieldContainsAggregations(ReportFieldTemplateBean template) {
		if (template == null || template.getValidationFunctionName() == null) return false;
		String type = template.getRefRltshpTypeCode();
		if ("CALCFIELD".equals(type) || "CALCFIELDSIMPLE".equals(type)) {
			Matcher matcher = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(template.getValidationFunctionName());
			boolean aggregateBlock = false;
			int level = 0;
			while (matcher.find()) {
				String token = matcher.group(1);
				String value = matcher.group(2).replace("\\]", "]").replace("\\\\", "\\");
				if (aggregateBlock) {
					if ("SET".equals(token)) {
						if ("(".equals(value)) level++;
						else if (")".equals(value)) level--;
						if (level == 0) aggregateBlock = false;
					} else if ("FIELD".equals(token) || "FIELDID".equals(token)) {
						return true;
					}
				} else if ("AGGREGATE".equals(token)) {
					aggregateBlock = true;
					level = 0;
				}
			}
		} else if ("CUSTOMFUNCTION".equals(type) || "CUSTOMFUNCTIONREPORT".equals(type)) {
			Matcher matcher = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(template.getValidationFunctionName());
			if (matcher.matches()) {
				try {
					CustomFunction function = CustomFunctionList.getInstance().getFunction(matcher.group(1));
					return function != null && function.getAggregateList().size() > 0;
				} catch (Exception e) {
					logger.error("Error: " + e, e);
				}
			}
		}
		return false;
	}

	/**
	 * Whether a field aggregates: a group function of its own, or a template that aggregates.
	 */
	public static boolean fieldContainsAggregation(ReportFieldBean field, ReportFieldTemplateBean template) {
		if (field != null && field.getGroupFunctionCode() != null && field.getGroupFunctionCode().trim().length() > 0) {
			return true;
		}
		return calculatedFieldContainsAggregations(template);
	}

	/**
	 * Whether a filter works on aggregated values: a filter on a group function, or on a
	 * template that aggregates.
	 */
	public static boolean filterContainsAggregation(ReportFilterBean filter, ReportFieldTemplateBean template) {
		if (filter != null && filter.hasAggregation()) {
			return true;
		}
		return calculatedFieldContainsAggregations(template);
	}

	/**
	 * A number format for a field from its numeric format settings (decimal places, prefix,
	 * suffix, thousand separator), with the given separators.
	 */
	public static DecimalFormat generateDecimalFormatForField(ReportWrapperBean report, Integer fieldId, DecimalFormatSymbols symbols) {
		DecimalFormat format = (symbols == null) ? new DecimalFormat() : new DecimalFormat("#,##0.###", symbols);
		ReportFieldBean field = report.getFields().get(fieldId);
		String formatter = (field == null || field.getCustomDataType() == null) ? "com.brinorix.mi.custom.format.NumericFormatter"
				: field.getCustomDataType();
		Map<String, ReportFieldParameterBean> parameters = report.getMergedFieldParameters(fieldId, formatter);
		if (parameters == null) return format;
		ReportFieldParameterBean p = parameters.get("DECIMALPLACES");
		if (p != null && p.getParameterValue() != null) {
			try {
				int places = Integer.parseInt(p.getParameterValue().trim());
				format.setMinimumFractionDigits(places);
				format.setMaximumFractionDigits(places);
			} catch (NumberFormatException e) {
				// keep the default places
			}
		}
		p = parameters.get("PREFIX");
		if (p != null && p.getParameterValue() != null) {
			format.setPositivePrefix(p.getParameterValue());
			format.setNegativePrefix(p.getParameterValue() + "-");
		}
		p = parameters.get("SUFFIX");
		if (p != null && p.getParameterValue() != null) {
			format.setPositiveSuffix(p.getParameterValue());
			format.setNegativeSuffix(p.getParameterValue());
		}
		p = parameters.get("THOUSANDSEPARATOR");
		if (p != null && p.getParameterValue() != null) {
			format.setGroupingUsed(!"false".equals(p.getParameterValue()));
		}
		return format;
	}

	// ------------------------------------------------------------------------------------------
	// Events

	/**
	 * Writes an event (see EventManager.createEvent); a failure is logged, not passed on.
	 *
	 * @param remoteHost the session (client address) the event happened in
	 */
	public static void createEvent(DBAction action, String eventTypeCode, String eventCode, Map details, Integer ipSource, Integer referenceId,
			Integer unitId, String remoteHost, Integer contentId) {
		try {
			EventManager.createEvent(action, eventTypeCode, eventCode, details, ipSource, referenceId, unitId, remoteHost, contentId);
		} catch (Exception e) {
			logger.error("Event " + eventTypeCode + "/" + eventCode + " could not be written: " + e, e);
		}
	}

	/**
	 * Writes an event that belongs to no session.
	 */
	public static void createEvent(DBAction action, String eventTypeCode, String eventCode, Map details, Integer ipSource, Integer referenceId,
			Integer unitId, Integer contentId) {
		createEvent(action, eventTypeCode, eventCode, details, ipSource, referenceId, unitId, null, contentId);
	}

	// ------------------------------------------------------------------------------------------
	// Loading reports

	private static ActionErrors loadError(Exception e) {
		if (e instanceof ActionErrorsException) {
			return ((ActionErrorsException) e).getErrors();
		}
		logger.error("Error: " + e, e);
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		return errors;
	}

	private static boolean isSet(Integer id) {
		return id != null && !Const.ZERO.equals(id);
	}

	/**
	 * Reads the definition of a report from the repository into a report bean: its header, view,
	 * source, field templates (the view's and the report's own), fields with their alerts,
	 * filters, formats, associations, text, converters, field parameters, charts, view level
	 * filter groups, constraints and category.
	 *
	 * @return null, or the errors when the report cannot be read
	 */
	public static ActionErrors loadReport(DBAction action, Integer reportId, ReportWrapperBean rwb) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load report " + reportId);
			readDefinition(dba, reportId, rwb);
			return null;
		} catch (Exception e) {
			return loadError(e);
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	private static void readDefinition(DBAction dba, Integer reportId, ReportWrapperBean rwb) throws Exception {
		ReportHeaderBean header = new ReportHeaderManager().selectReportHeader(dba, reportId);
		if (header == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noreport"));
		}
		ReportDefinitionBean definition = new ReportDefinitionBean();
		definition.setReportHeader(header);

		Integer viewId = header.getViewId();
		ReportViewBean view = isSet(viewId) ? ViewCache.getInstance().getReportView(dba, viewId) : null;
		definition.setReportView(view);
		Integer sourceId = isSet(header.getSourceId()) ? header.getSourceId() : (view == null ? null : view.getSourceId());
		if (isSet(sourceId)) {
			definition.setSource(DBConnectionManager.getInstance().getReportViewSourceBean(dba, sourceId));
		}

		// templates: copies of the view's, then the report's own
		Map<Integer, ReportFieldTemplateBean> templates = new HashMap<Integer, ReportFieldTemplateBean>();
		if (isSet(viewId)) {
			Map<Integer, ReportFieldTemplateBean> viewTemplates = ViewCache.getInstance().getReportFieldTemplates(dba, viewId, null, false);
			if (viewTemplates != null) {
				for (ReportFieldTemplateBean template : viewTemplates.values()) {
					templates.put(template.getFieldTemplateId(), template.duplicate());
				}
			}
			templates.putAll(new ReportFieldTemplateManager().selectReportFieldTemplates(dba, reportId, viewId));
		}
		definition.setReportFieldTemplates(templates);

		Map<Integer, ReportFieldBean> fields = new ReportFieldManager().selectReportFieldsMap(dba, reportId);
		definition.setFields(fields);
		HashMap<Integer, ReportAlertBean> alerts = new ReportAlertManager().selectAlertsForReports(dba, reportId, null);
		if (alerts != null) {
			loadAlertFilters(dba, reportId, alerts.values());
			List<ReportAlertBean> sorted = new ArrayList<ReportAlertBean>(alerts.values());
			Collections.sort(sorted, new Comparator<ReportAlertBean>() {
				public int compare(ReportAlertBean a, ReportAlertBean b) {
					int x = a.getSortOrder() == null ? 0 : a.getSortOrder().intValue();
					int y = b.getSortOrder() == null ? 0 : b.getSortOrder().intValue();
					return x - y;
				}
			});
			for (ReportAlertBean alert : sorted) {
				ReportFieldBean field = fields.get(alert.getFieldId());
				if (field == null) continue;
				if (field.getAlerts() == null) field.setAlerts(new ArrayList<ReportAlertBean>());
				field.getAlerts().add(alert);
			}
		}

		ReportFilterManager filterManager = new ReportFilterManager();
		definition.setFilters(filterManager.selectFilterMap(dba, reportId));
		definition.setParamFilters(filterManager.selectParamFilterMap(dba, reportId));
		definition.setGroupFilters(filterManager.selectGroupFilterMap(dba, reportId, null));
		definition.setSubFilters(filterManager.selectSubQueryFilters(dba, reportId));
		definition.setReportFormatList(new ReportFormatManager().selectReportFormats(dba, reportId));

		ReportAssociateManager associateManager = new ReportAssociateManager();
		ArrayList<ReportAssociateBean> associates = associateManager.selectReportAssociates(dba, reportId);
		HashMap<Integer, ArrayList<ReportAssociateFieldBean>> associateFields = new ReportAssociateFieldManager().selectReportAssociateFields(dba, reportId);
		for (ReportAssociateBean associate : associates) {
			List<ReportAssociateFieldBean> list = associateFields.get(associate.getAssociationId());
			associate.setReportAssociateFields(list == null ? new ArrayList<ReportAssociateFieldBean>() : list);
		}
		definition.setRabList(associates);
		definition.setParentList(associateManager.selectParentReportAssociates(dba, reportId));

		definition.setReportTextList(new ReportTextLayoutManager().selectReportTextLayouts(dba, reportId));
		if (isSet(viewId)) {
			definition.setConverters(new ReportFieldConverterManager().selectReportFieldConverters(dba, viewId, reportId));
			definition.setReportFieldParameters(new ReportFieldParameterManager().selectReportFieldParameters(dba, viewId, reportId));
		}

		ChartFieldManager chartFieldManager = new ChartFieldManager();
		ChartAnalyticFieldManager trendManager = new ChartAnalyticFieldManager();
		for (ChartBean chart : new ChartManager().selectChartsForReport(dba, reportId)) {
			ChartObject chartObject = new ChartObject(chart);
			for (ChartFieldBean chartField : chartFieldManager.selectChartFieldsForChart(dba, chart.getChartId())) {
				chartObject.addChartField(chartField);
				if (chartField.getChartAnalyticFieldUUID() != null) {
					ChartAnalyticFieldBean criteria = new ChartAnalyticFieldBean();
					criteria.setChartAnalyticFieldUUID(chartField.getChartAnalyticFieldUUID());
					ChartAnalyticFieldBean trend = trendManager.selectChartAnalyticField(dba, criteria);
					if (trend != null) chartObject.addChartTrend(trend);
				}
			}
			definition.getChartObjects().put(chart.getChartId(), chartObject);
		}

		definition.setViewLevelFilterGroups(new ReportViewLevelFilterGroupDataSource().getGroups(dba, reportId));
		loadViewLevelFilterGroupFormats(dba, definition);
		if (isSet(viewId)) {
			definition.setConstraints(loadConstraints(dba, viewId));
		}
		definition.setCmb(loadContentManagement(dba, "REPORT", header.getIpOrg(), header.getCategoryCode(), header.getSubCategoryCode(), null));
		ArrayList<com.brinorix.data.TaskScheduleBean> schedules = new com.brinorix.manager.TaskScheduleManager().selectTaskSchedules(dba, "MIREPORT", "REPORTID",
				reportId);
		if (!schedules.isEmpty()) {
			definition.setRefresh(new com.brinorix.data.ScheduleWrapperBean(schedules.get(0)));
		}

		rwb.setReportDefinition(definition);
		rwb.setReportTextList(definition.getReportTextList());
	}

	/**
	 * The report bean of a report (a copy of its cached definition).
	 *
	 * @return the report, or null when it cannot be read
	 */
	public static ReportWrapperBean loadReport(DBAction action, Integer reportId) throws ActionErrorsException {
		return loadReport(action, reportId, (Integer) null);
	}

	/**
	 * The report bean of a report (a copy of its cached definition) as seen by a client
	 * organisation.
	 *
	 * @return the report, or null when it cannot be read
	 */
	public static ReportWrapperBean loadReport(DBAction action, Integer reportId, Integer clientOrg) {
		ReportWrapperBean rwb = new ReportWrapperBean(clientOrg);
		if (loadReport(action, reportId, rwb, false, clientOrg) != null) {
			return null;
		}
		return rwb;
	}

	/**
	 * Loads a report (a copy of its cached definition) into a report bean as seen by a client
	 * organisation.
	 */
	public static ActionErrors loadReport(DBAction action, Integer reportId, ReportWrapperBean rwb, Integer clientOrg) {
		return loadReport(action, reportId, rwb, false, clientOrg);
	}

	/**
	 * Loads a report (a copy of its cached definition) into a report bean as seen by a client
	 * organisation.
	 *
	 * @param reload whether the definition is read again from the repository
	 */
	public static ActionErrors loadReport(DBAction action, Integer reportId, ReportWrapperBean rwb, boolean reload, Integer clientOrg) {
		ReportDefinitionCache cache = ReportDefinitionCache.getInstance();
		if (reload) {
			cache.removeReportDefinition(reportId);
		}
		ReportDefinitionBean definition = cache.getReportDefinition(action, reportId);
		if (definition == null) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noreport"));
			return errors;
		}
		rwb.setReportDefinition(definition);
		rwb.setReportTextList(definition.getReportTextList());
		rwb.setContextIpOrg(clientOrg);
		return null;
	}

	/**
	 * Reads the report whose header is on the form's report bean afresh from the repository (to
	 * edit it), as seen by the user's client organisation.
	 */
	public static ActionErrors loadReport(MIForm form, SessionBean session) {
		ReportWrapperBean rwb = form.getRwb();
		if (rwb == null || rwb.getReportHeader() == null || rwb.getReportHeader().getReportId() == null) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noreport"));
			return errors;
		}
		ActionErrors errors = loadReport(null, rwb.getReportHeader().getReportId(), rwb);
		if (errors != null) return errors;
		rwb.setContextIpOrg(session.getPersonSearchIpOrg());
		form.setRwb(rwb);
		return null;
	}

	/**
	 * The header of a report.
	 *
	 * @return the header, or null when there is no such report
	 */
	public static ReportHeaderBean loadReportHeader(DBAction action, Integer reportId) {
		if (reportId == null) return null;
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load report header " + reportId);
			return new ReportHeaderManager().selectReportHeader(dba, reportId);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The header of the draft copy of a published report.
	 *
	 * @return the draft's header, or null when the report has no draft
	 */
	public static ReportHeaderBean loadCloneReportHeader(DBAction action, Integer reportId) {
		if (reportId == null) return null;
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load draft of report " + reportId);
			return new ReportHeaderManager().selectCloneReportHeader(dba, reportId);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Reads the filters of a report definition again: its filters, parameter filters, group
	 * filters and sub query filters.
	 */
	public static ActionErrors loadFilters(DBAction action, ReportDefinitionBean definition) {
		Integer reportId = definition.getReportHeader().getReportId();
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load filters of report " + reportId);
			ReportFilterManager filterManager = new ReportFilterManager();
			definition.setFilters(filterManager.selectFilterMap(dba, reportId));
			definition.setParamFilters(filterManager.selectParamFilterMap(dba, reportId));
			definition.setGroupFilters(filterManager.selectGroupFilterMap(dba, reportId, null));
			definition.setSubFilters(filterManager.selectSubQueryFilters(dba, reportId));
			return null;
		} catch (Exception e) {
			return loadError(e);
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Adds the formats of the report's view level filter groups to the formats of a report
	 * definition (those not among them yet).
	 */
	public static void loadViewLevelFilterGroupFormats(DBAction action, ReportDefinitionBean definition) throws Exception {
		List<ReportFormatBean> formats = new ReportFormatManager().selectViewLevelFilterGroupsFormatsForReport(action,
				definition.getReportHeader().getReportId());
		if (definition.getReportFormatList() == null) {
			definition.setReportFormatList(new ArrayList<ReportFormatBean>());
		}
		for (ReportFormatBean format : formats) {
			boolean present = false;
			for (ReportFormatBean existing : definition.getReportFormatList()) {
				if (format.getPrimaryKey() != null && format.getPrimaryKey().equals(existing.getPrimaryKey())) {
					present = true;
					break;
				}
			}
			if (!present) definition.getReportFormatList().add(format);
		}
	}

	/**
	 * Sets the filters (logic) of each of a report's alerts.
	 */
	public static void loadAlertFilters(DBAction action, Integer reportId, Collection<ReportAlertBean> alerts) throws Exception {
		if (alerts == null || alerts.isEmpty()) return;
		List<Integer> alertIds = new ArrayList<Integer>();
		for (ReportAlertBean alert : alerts) {
			alertIds.add(alert.getAlertId());
		}
		Map<Integer, ArrayList<ReportFilterBean>> filters = new ReportFilterManager().selectFiltersForAlertList(action, reportId, alertIds, "ALERT");
		for (ReportAlertBean alert : alerts) {
			ArrayList<ReportFilterBean> list = filters.get(alert.getAlertId());
			alert.setLogicFilters(list == null ? new ArrayList<ReportFilterBean>() : list);
		}
	}

	/**
	 * The constraints (row limits, restricted fields) of a view.
	 */
	public static List<ReportConstraintBean> loadConstraints(DBAction action, Integer viewId) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load constraints of view " + viewId);
			return new ReportConstraintManager().selectReportConstraints(dba, viewId);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return new ArrayList<ReportConstraintBean>();
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the category (content management) record of a report from its organisation,
	 * category and subcategory.
	 */
	public static ActionErrors loadContentManagement(ReportWrapperBean rwb) {
		ReportHeaderBean header = rwb.getReportHeader();
		try {
			rwb.setCmb(ContentManagementCache.getInstance().getContentManagement(null, header.getIpOrg(), "REPORT", header.getCategoryCode(),
					header.getSubCategoryCode()));
			return null;
		} catch (Exception e) {
			return loadError(e);
		}
	}

	/**
	 * A category (content management) record: that of the client organisation where it has one,
	 * else that of the organisation.
	 *
	 * @param contentEntityCode the kind of content (REPORT where null)
	 * @param contentTypeCode the category
	 * @param contentCode the subcategory (INDEX for the category itself)
	 * @return the record, or null when there is none
	 */
	public static ContentManagementBean loadContentManagement(DBAction action, String contentEntityCode, Integer ipOrg, String contentTypeCode,
			String contentCode, Integer clientOrg) {
		String entity = (contentEntityCode == null) ? "REPORT" : contentEntityCode;
		try {
			ContentManagementCache cache = ContentManagementCache.getInstance();
			ContentManagementBean cmb = null;
			if (clientOrg != null && !clientOrg.equals(ipOrg)) {
				cmb = cache.getContentManagement(action, clientOrg, entity, contentTypeCode, contentCode);
			}
			if (cmb == null) {
				cmb = cache.getContentManagement(action, ipOrg, entity, contentTypeCode, contentCode);
			}
			return cmb;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Favourites

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}

	private static ActionErrors failed(Exception e, String key) {
		if (e instanceof ActionErrorsException) {
			return ((ActionErrorsException) e).getErrors();
		}
		logger.error("Error: " + e, e);
		return errors(key);
	}

	/**
	 * Adds a report to a person's favourites (and to the list of favourite reports when given).
	 */
	public static ActionErrors addFavourite(Integer reportId, Integer ipPerson, List<ReportHeaderBean> favourites, SessionBean session) {
		return addFavourite(reportId, ipPerson, favourites, session, "REPORT", "MANUAL");
	}

	/**
	 * Adds an item (report, storyboard ...) to a person's favourites; an item already there stays
	 * as it is.
	 *
	 * @param createByCode how the favourite came about (MANUAL ...)
	 */
	public static ActionErrors addFavourite(Integer contentId, Integer ipPerson, List<ReportHeaderBean> favourites, SessionBean session,
			String contentTypeCode, String createByCode) {
		DBAction dba = null;
		try {
			dba = new DBAction("Add favourite");
			PersonFavouriteManager manager = new PersonFavouriteManager();
			PersonFavouriteBean favourite = new PersonFavouriteBean();
			favourite.setIpPerson(ipPerson);
			favourite.setContentTypeCode(contentTypeCode);
			favourite.setContentId(contentId);
			favourite.setFavouriteTypeCode("FAVOURITE");
			if (manager.selectPersonFavourite(dba, favourite) == null) {
				favourite.setCreateByCode(createByCode);
				favourite.setCreatorId(session == null ? ipPerson : session.getPrsnBean().getIpPerson());
				favourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
				favourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				manager.insertPersonFavourite(dba, favourite);
				dba.commit();
				if (favourites != null && "REPORT".equals(contentTypeCode)) {
					ReportHeaderBean header = new ReportHeaderManager().selectReportHeader(dba, contentId);
					if (header != null) favourites.add(header);
				}
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Removes a report from the user's favourites.
	 */
	public static ActionErrors deleteFavourite(Integer reportId, SessionBean session) {
		DBAction dba = null;
		try {
			dba = new DBAction("Delete favourite");
			new PersonFavouriteManager().deletePersonFavourite(dba, session.getPrsnBean().getIpPerson(), "REPORT", reportId, "FAVOURITE");
			dba.commit();
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.delete");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Removes the reports ticked on the form (report ids) from the person's favourites, and from
	 * the form's list of favourite reports.
	 */
	public static ActionErrors deleteFavourites(MIForm form) {
		String[] ids = form.getReportChk();
		if (ids == null || ids.length == 0) return null;
		DBAction dba = null;
		try {
			dba = new DBAction("Delete favourites");
			PersonFavouriteManager manager = new PersonFavouriteManager();
			Set<Integer> removed = new HashSet<Integer>();
			for (String id : ids) {
				Integer reportId = Integer.valueOf(id.trim());
				manager.deletePersonFavourite(dba, form.getIpPerson(), "REPORT", reportId, "FAVOURITE");
				removed.add(reportId);
			}
			dba.commit();
			if (form.getFavouriteList() != null) {
				List<ReportHeaderBean> remaining = new ArrayList<ReportHeaderBean>();
				for (ReportHeaderBean header : form.getFavouriteList()) {
					if (!removed.contains(header.getReportId())) remaining.add(header);
				}
				form.setFavouriteList(remaining);
			}
			form.setReportChk(null);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.delete");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's list of favourite reports: the person's favourite reports of the
	 * organisation (and of the primary organisation) that the user can read.
	 */
	public static ActionErrors loadFavourites(MIForm form, SessionBean session) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load favourites");
			PersonFavouriteManager manager = new PersonFavouriteManager();
			List<PersonFavouriteBean> favourites = new ArrayList<PersonFavouriteBean>(manager.selectFavouriteReports(dba, form.getIpPerson(), form.getIpOrg()));
			if (form.getIpPrimaryOrg() != null && !form.getIpPrimaryOrg().equals(form.getIpOrg())) {
				favourites.addAll(manager.selectFavouriteReports(dba, form.getIpPerson(), form.getIpPrimaryOrg()));
			}
			List<Integer> ids = new ArrayList<Integer>();
			for (PersonFavouriteBean favourite : favourites) {
				if ("FAVOURITE".equals(favourite.getFavouriteTypeCode()) && !ids.contains(favourite.getContentId())) {
					ids.add(favourite.getContentId());
				}
			}
			Map<Integer, ReportHeaderBean> headers = new ReportHeaderManager().selectReportHeadersById(dba, ids);
			List<ReportHeaderBean> list = new ArrayList<ReportHeaderBean>();
			for (Integer id : ids) {
				ReportHeaderBean header = headers.get(id);
				if (header != null && "OPEN".equals(header.getReportStatusCode()) && header.userHasReadAccess(session)) {
					list.add(header);
				}
			}
			form.setFavouriteList(list);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The stored favourite row matching a favourite (person, item, type, comment, instance).
	 *
	 * @return the row, or null when there is none
	 */
	public static PersonFavouriteBean loadPersonFavourite(DBAction action, PersonFavouriteBean criteria) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load favourite");
			PersonFavouriteBean match = new PersonFavouriteBean();
			match.setIpPerson(criteria.getIpPerson());
			match.setContentTypeCode(criteria.getContentTypeCode());
			match.setContentId(criteria.getContentId());
			match.setFavouriteTypeCode(criteria.getFavouriteTypeCode());
			match.setTextEntityId(criteria.getTextEntityId());
			match.setInstanceId(criteria.getInstanceId());
			return new PersonFavouriteManager().selectPersonFavourite(dba, match);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * A person's favourite row of a kind of item (e.g. the profile image).
	 *
	 * @return the row, or null when there is none
	 */
	public static PersonFavouriteBean loadPersonFavourite(DBAction action, Integer ipPerson, String contentTypeCode, String favouriteTypeCode) {
		PersonFavouriteBean criteria = new PersonFavouriteBean();
		criteria.setIpPerson(ipPerson);
		criteria.setContentTypeCode(contentTypeCode);
		criteria.setFavouriteTypeCode(favouriteTypeCode);
		return loadPersonFavourite(action, criteria);
	}

	/**
	 * A person's favourite row of an item.
	 *
	 * @return the row, or null when there is none
	 */
	public static PersonFavouriteBean loadPersonFavourite(DBAction action, Integer ipPerson, String contentTypeCode, String favouriteTypeCode,
			Integer contentId) {
		PersonFavouriteBean criteria = new PersonFavouriteBean();
		criteria.setIpPerson(ipPerson);
		criteria.setContentTypeCode(contentTypeCode);
		criteria.setFavouriteTypeCode(favouriteTypeCode);
		criteria.setContentId(contentId);
		return loadPersonFavourite(action, criteria);
	}

	/**
	 * Fills a list with the favourite rows of an item (of one person where given).
	 */
	public static ActionErrors loadPersonFavourites(String contentTypeCode, Integer contentId, String favouriteTypeCode, Integer ipPerson,
			List<PersonFavouriteBean> favourites) {
		return loadPersonFavourites(contentTypeCode, contentId, favouriteTypeCode, null, ipPerson, favourites, null);
	}

	/**
	 * Fills a list with the favourite rows of an item of one status (of one person where given).
	 */
	public static ActionErrors loadPersonFavourites(String contentTypeCode, Integer contentId, String favouriteTypeCode, String portletStatusCode,
			Integer ipPerson, List<PersonFavouriteBean> favourites) {
		return loadPersonFavourites(contentTypeCode, contentId, favouriteTypeCode, portletStatusCode, ipPerson, favourites, null);
	}

	/**
	 * Fills a list with the favourite rows of an item and comment (of one person where given).
	 */
	public static ActionErrors loadPersonFavourites(String contentTypeCode, Integer contentId, String favouriteTypeCode, Integer ipPerson,
			List<PersonFavouriteBean> favourites, Integer textEntityId) {
		return loadPersonFavourites(contentTypeCode, contentId, favouriteTypeCode, null, ipPerson, favourites, textEntityId);
	}

	private static ActionErrors loadPersonFavourites(String contentTypeCode, Integer contentId, String favouriteTypeCode, String portletStatusCode,
			Integer ipPerson, List<PersonFavouriteBean> favourites, Integer textEntityId) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load favourites");
			favourites.addAll(new PersonFavouriteManager().selectPersonFavourites(dba, contentTypeCode, contentId, favouriteTypeCode, portletStatusCode,
					ipPerson, textEntityId));
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Stores a favourite row: a new row, or the changes to the stored row.
	 */
	public static ActionErrors savePersonFavourite(DBAction action, PersonFavouriteBean favourite, SessionBean session) {
		return savePersonFavourite(action, favourite, session, loadPersonFavourite(action, favourite) != null);
	}

	/**
	 * Stores a favourite row.
	 *
	 * @param update true to write the changes to the stored row, false to insert a new row
	 */
	public static ActionErrors savePersonFavourite(DBAction action, PersonFavouriteBean favourite, SessionBean session, boolean update) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Save favourite");
			PersonFavouriteManager manager = new PersonFavouriteManager();
			if (update) {
				manager.updatePersonFavourite(dba, favourite);
			} else {
				if (favourite.getCreatorId() == null && session != null) {
					favourite.setCreatorId(session.getPrsnBean().getIpPerson());
				}
				if (favourite.getStartDate() == null) {
					favourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
				}
				if (favourite.getStartTimestamp() == null) {
					favourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				}
				manager.insertPersonFavourite(dba, favourite);
			}
			if (action == null) dba.commit();
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's list of the favourite rows of a report (who holds it as a favourite,
	 * subscribes to it ...).
	 *
	 * @param ownOnly true for the rows of the given person only
	 */
	public static ActionErrors loadReportFavourites(DBAction action, MIForm form, Integer reportId, Integer ipPerson, boolean ownOnly) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load report favourites");
			List<PersonFavouriteBean> list = new PersonFavouriteManager().selectContentFavourites(dba, reportId, "REPORT");
			if (ownOnly) {
				List<PersonFavouriteBean> own = new ArrayList<PersonFavouriteBean>();
				for (PersonFavouriteBean favourite : list) {
					if (ipPerson != null && ipPerson.equals(favourite.getIpPerson())) own.add(favourite);
				}
				list = own;
			}
			form.setContentFavouriteList(list);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's list of the reports the user ran lately (that the user can still read).
	 */
	public static ActionErrors loadRecentReports(MIForm form, SessionBean session, int count) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load recent reports");
			ArrayList<ReportHeaderBean> recent = new ArrayList<ReportHeaderBean>();
			for (ReportHeaderBean header : new ReportHeaderManager().selectRecentReports(dba, session.getPrsnBean().getIpPerson(), count)) {
				if (header.userHasReadAccess(session)) recent.add(header);
			}
			form.setRecentReports(recent);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's list of storyboards to those the user opened lately.
	 */
	public static ActionErrors loadRecentStoryboards(MIForm form, SessionBean session, int count) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load recent storyboards");
			List<StoryboardBean> recent = new StoryboardManager().selectRecentStoryboards(dba, session.getPrsnBean().getIpPerson(), count);
			form.setStoryboards(new ArrayList<StoryboardBean>(recent));
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Report lists

	/**
	 * The published and draft reports the user can read: those of the organisation the user
	 * works in (and of the primary organisation).
	 */
	public static ArrayList<ReportHeaderBean> loadReports(DBAction action, SessionBean session) throws Exception {
		return readReports(action, session, null);
	}

	private static ArrayList<ReportHeaderBean> readReports(DBAction action, SessionBean session, Set<Integer> reportIds) throws Exception {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load reports");
			ReportHeaderManager manager = new ReportHeaderManager();
			Map<Integer, ReportHeaderBean> headers = new LinkedHashMap<Integer, ReportHeaderBean>();
			List<Integer> orgs = new ArrayList<Integer>();
			orgs.add(session.getPersonSearchIpOrg());
			if (!session.getOrgBean().getIpOrg().equals(session.getPersonSearchIpOrg())) orgs.add(session.getOrgBean().getIpOrg());
			for (Integer ipOrg : orgs) {
				for (ReportHeaderBean header : manager.selectReportHeaders(dba, ipOrg, null, new String[] { "OPEN", "DRAFT" }, false, reportIds)) {
					if (header.userHasReadAccess(session)) headers.put(header.getReportId(), header);
				}
			}
			return new ArrayList<ReportHeaderBean>(headers.values());
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's list of the published and draft reports the user can read.
	 */
	public static ActionErrors loadReports(MIForm form, SessionBean session) {
		return loadReports(form, session, null);
	}

	/**
	 * Sets the form's list of those of the given reports that are published or drafts and that
	 * the user can read.
	 */
	public static ActionErrors loadReports(MIForm form, SessionBean session, Set<Integer> reportIds) {
		try {
			form.setReportList(readReports(null, session, reportIds));
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		}
	}

	/**
	 * Sets the form's list of the published and draft reports the user can read that have
	 * comments.
	 */
	public static ActionErrors loadReportsWithComments(MIForm form, SessionBean session) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load reports with comments");
			List<ReportHeaderBean> reports = readReports(dba, session, null);
			List<Integer> ids = new ArrayList<Integer>();
			for (ReportHeaderBean header : reports) ids.add(header.getReportId());
			Map<Integer, Integer> counts = new com.brinorix.manager.TextEntityManager().countReportComments(dba, ids, session.getPersonSearchIpOrg());
			List<ReportHeaderBean> commented = new ArrayList<ReportHeaderBean>();
			for (ReportHeaderBean header : reports) {
				Integer count = counts.get(header.getReportId());
				if (count != null && count.intValue() > 0) commented.add(header);
			}
			form.setReportList(commented);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's search results to the published corporate reports of the form's
	 * organisation.
	 */
	public static ActionErrors loadCorporateReports(MIForm form) {
		return loadCorporateReports(form, form.getIpOrg());
	}

	/**
	 * Sets the form's search results to the published corporate reports of an organisation.
	 */
	public static ActionErrors loadCorporateReports(MIForm form, Integer ipOrg) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load corporate reports");
			List<ReportHeaderBean> corporate = new ArrayList<ReportHeaderBean>();
			for (ReportHeaderBean header : new ReportHeaderManager().selectReportHeaders(dba, ipOrg, null, new String[] { "OPEN" }, false, null)) {
				if ("CORPORATE".equals(header.getExternalAccessCode())) corporate.add(header);
			}
			form.setSearchResults(corporate);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Private reports and groups

	/**
	 * Whether a person may read a private report: the person's own report without grants, or a
	 * report granted to the person or to a group of the person.
	 */
	public static boolean doesUserHavePrivateReportAccess(Integer reportId, Integer ipPerson, SessionBean session) {
		return doesUserHavePrivateReportAccess(null, reportId, ipPerson, session, null);
	}

	/**
	 * Whether a person may read a private report.
	 *
	 * @param known the private reports already looked up, by person (filled as people are looked
	 *            up); may be null
	 */
	public static boolean doesUserHavePrivateReportAccess(DBAction action, Integer reportId, Integer ipPerson, SessionBean session, HashMap known) {
		if (reportId == null || ipPerson == null) return false;
		Set<Integer> reports = (known == null) ? null : (Set<Integer>) known.get(ipPerson);
		if (reports == null) {
			DBAction dba = action;
			try {
				if (dba == null) dba = new DBAction("Private report access");
				reports = new ReportHeaderManager().selectPrivateReportAccess(dba, ipPerson, false);
			} catch (Exception e) {
				logger.error("Error: " + e, e);
				return false;
			} finally {
				if (action == null) DBAction.safeDisconnect(dba, logger);
			}
			if (known != null) known.put(ipPerson, reports);
		}
		return reports.contains(reportId);
	}

	/**
	 * Whether a person may change a private report (the owner's report without grants, or one
	 * granted with edit access).
	 */
	public static boolean doesUserHavePrivateReportEditAccess(DBAction action, Integer reportId, Integer ipPerson) throws ActionErrorsException {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Private report edit access");
			return new ReportHeaderManager().selectPrivateReportAccess(dba, ipPerson, true).contains(reportId);
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The people who may read a private report: the people it is granted to, the members of
	 * the groups it is granted to, and its owner.
	 *
	 * @param editors filled (where given) with the people who may change it
	 */
	public static List<PersonSearchBean> getPrivateReportAccessList(DBAction action, ReportHeaderBean header, List editors, SessionBean session) {
		Map<Integer, PersonSearchBean> people = new LinkedHashMap<Integer, PersonSearchBean>();
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Private report access list");
			Map<Integer, String> levels = new HashMap<Integer, String>();
			for (AccessLevelBean level : new AccessLevelManager().selectAccessLevels(dba, header.getReportId(), "PRIVATEREPORT")) {
				if ("GROUP".equals(level.getAccessSubjectCode())) {
					for (AccessGroupFlatBean member : new AccessGroupFlatManager().selectAccessGroupPeople(dba, level.getAccessGroupId(), true, true)) {
						mergeLevel(levels, member.getIpPerson(), level.getAccessLevelCode());
					}
				} else {
					mergeLevel(levels, level.getAccessGroupId(), level.getAccessLevelCode());
				}
			}
			if (header.getIpOwner() != null) mergeLevel(levels, header.getIpOwner(), "EDIT");
			for (Map.Entry<Integer, String> entry : levels.entrySet()) {
				PersonSearchBean person = new PersonSearchBean();
				person.setIpPerson(entry.getKey());
				person.setSubjectType("PERSON");
				person.setAccessLevel(entry.getValue());
				people.put(entry.getKey(), person);
				if (editors != null && "EDIT".equals(entry.getValue()) && !editors.contains(entry.getKey())) {
					editors.add(entry.getKey());
				}
			}
			List<PersonSearchBean> list = new ArrayList<PersonSearchBean>(people.values());
			new PersonManager().loadNames(dba, list);
			return list;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return new ArrayList<PersonSearchBean>(people.values());
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	private static void mergeLevel(Map<Integer, String> levels, Integer ipPerson, String level) {
		if (ipPerson == null) return;
		if (!"EDIT".equals(levels.get(ipPerson))) levels.put(ipPerson, level == null ? "READ" : level);
	}

	/**
	 * Whether a person (or a group) may read a report: for a private report, a grant to the
	 * person or group; for another report, the person's access to its category and view.
	 *
	 * @param edit whether change access is needed
	 */
	public static boolean checkUserAccess(DBAction action, ReportWrapperBean report, PersonSearchBean subject, boolean edit, SessionBean session) {
		ReportHeaderBean header = report.getReportHeader();
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Check report access");
			if ("PERSONAL".equals(header.getExternalAccessCode())) {
				if ("GROUP".equals(subject.getSubjectType())) {
					return new ReportHeaderManager().selectGroupPrivateReportAccess(dba, subject.getIpPerson()).contains(header.getReportId());
				}
				return new ReportHeaderManager().selectPrivateReportAccess(dba, subject.getIpPerson(), edit).contains(header.getReportId());
			}
			if (report.getCmb() == null) return true;
			List<AccessLevelBean> grants;
			if ("GROUP".equals(subject.getSubjectType())) {
				grants = new AccessLevelManager().selectAccessLevelsByGroups(dba, "CONTENT", subject.getIpPerson());
			} else {
				grants = new AccessLevelManager().selectAccessLevels(dba, "CONTENT", subject.getIpPerson());
			}
			for (AccessLevelBean grant : grants) {
				if (report.getCmb().getContentManagementId().equals(grant.getEntityId())
						&& (!edit || "UPDATE".equals(grant.getAccessLevelCode()) || "DELETE".equals(grant.getAccessLevelCode()))) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return false;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The private access of a report as the report information page lists it.
	 */
	public static List<AccessLevelModel> loadAccessList(ReportWrapperBean report) throws ActionErrorsException {
		return AccessLevelProcess.loadReportAccessList(null, report);
	}

	/**
	 * Fills a list with the groups a person belongs to (directly or through other groups).
	 */
	public static ActionErrors loadAccessGroupFlat(DBAction action, Integer ipPerson, List<AccessGroupFlatBean> groups) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load groups of person");
			AccessGroupFlatManager manager = new AccessGroupFlatManager();
			for (Integer accessGroupId : manager.selectAccessGroupGroups(dba, ipPerson).keySet()) {
				AccessGroupFlatBean criteria = new AccessGroupFlatBean();
				criteria.setAccessGroupId(accessGroupId);
				criteria.setIpPerson(ipPerson);
				AccessGroupFlatBean flat = manager.selectAccessGroupFlat(dba, criteria);
				groups.add(flat == null ? criteria : flat);
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Fills a list with the ids of the groups a person belongs to.
	 */
	public static ActionErrors loadUserGroups(DBAction action, Integer ipPerson, List<Integer> groupIds) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load groups of person");
			for (Integer accessGroupId : new AccessGroupFlatManager().selectAccessGroupGroups(dba, ipPerson).keySet()) {
				if (!groupIds.contains(accessGroupId)) groupIds.add(accessGroupId);
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The people that access levels name: the people named, and the members of the groups named.
	 */
	public static ArrayList<PersonBean> loadAccessLevelPersons(DBAction action, List<AccessLevelBean> levels) throws ActionErrorsException {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load people of access levels");
			Set<Integer> ids = new HashSet<Integer>();
			for (AccessLevelBean level : levels) {
				if ("GROUP".equals(level.getAccessSubjectCode())) {
					for (AccessGroupFlatBean member : new AccessGroupFlatManager().selectAccessGroupPeople(dba, level.getAccessGroupId())) {
						ids.add(member.getIpPerson());
					}
				} else if (level.getAccessGroupId() != null) {
					ids.add(level.getAccessGroupId());
				}
			}
			return new ArrayList<PersonBean>(new PersonManager().selectPersons(dba, ids).values());
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The e-mail address of a person.
	 *
	 * @return the address, or null when the person has none
	 */
	public static String loadEmailAddress(DBAction action, Integer ipPerson) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load e-mail address");
			for (IpContactBean contact : new IpContactManager().selectIpContactsByContactType(dba, ipPerson, "EMAIL")) {
				if (contact.getEmailAddress() != null && contact.getEmailAddress().trim().length() > 0) {
					return contact.getEmailAddress().trim();
				}
			}
			return null;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The e-mail address of a person, read through a plain JDBC connection (java.sql.Connection)
	 * where one is given, else through a repository action of its own.
	 *
	 * @return the address (null inside when the person has none)
	 */
	public static StringHolder loadEmailAddress(Object connection, Integer ipPerson) {
		if (!(connection instanceof Connection)) {
			return new StringHolder(loadEmailAddress((DBAction) null, ipPerson));
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ((Connection) connection).prepareStatement("SELECT EmailAddress FROM IpContact WHERE IpId = ? AND ContactTypeCode = ? ORDER BY PreferredContact DESC, ContactCode");
			ps.setInt(1, ipPerson.intValue());
			ps.setString(2, "EMAIL");
			rs = ps.executeQuery();
			while (rs.next()) {
				String value = rs.getString(1);
				if (value != null && value.trim().length() > 0) return new StringHolder(value.trim());
			}
			return new StringHolder();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return new StringHolder();
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			} catch (Exception e) {
				logger.debug(e);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Copying, deleting and approving reports

	/**
	 * Copies the report named by the form's copy report id; the form's copy report id is then
	 * that of the copy.
	 *
	 * @param draftForEdit true for the draft copy of a published report that the user edits
	 *            (linked to the published report), false for a copy of its own
	 */
	public static ActionErrors cloneReport(MIForm form, SessionBean session, boolean draftForEdit) {
		DBAction dba = null;
		try {
			dba = new DBAction("Copy report " + form.getCopyReportId());
			ReportWrapperBean source = new ReportWrapperBean();
			ActionErrors errors = loadReport(dba, form.getCopyReportId(), source);
			if (errors != null) return errors;
			CopyReportProcess copy = new CopyReportProcess(dba, source, session, draftForEdit ? CopyMode.CLONE_ON_EDIT : CopyMode.COPY);
			Integer copyId = copy.copyReport();
			dba.commit();
			createEvent(null, "REPORT", draftForEdit ? "RPTDRAFT" : "RPTCOPY", Collections.singletonMap("source", form.getCopyReportId()),
					session.getPrsnBean().getIpPerson(), copyId, session.getOrgBean().getIpOrg(), session.getRemoteHost(), copyId);
			form.setCopyReportId(copyId);
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.reports.copy");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Deletes a report (marks it deleted), with its draft copy, and drops it from the favourites
	 * of everybody.
	 */
	public static ActionErrors deleteReport(DBAction action, ReportHeaderBean header, Integer ipPerson, Integer ipPrimaryOrg, Integer ipOrg) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Delete report " + header.getReportId());
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(header.getReportId());
			if ("OPEN".equals(header.getReportStatusCode())) {
				ReportHeaderBean draft = new ReportHeaderManager().selectCloneReportHeader(dba, header.getReportId());
				if (draft != null) ids.add(draft.getReportId());
			}
			new ReportHeaderManager().deleteReportHeaders(dba, ids);
			PersonFavouriteManager favourites = new PersonFavouriteManager();
			for (Integer id : ids) {
				favourites.deletePersonFavourites(dba, "REPORT", id);
			}
			if (action == null) dba.commit();
			for (Integer id : ids) {
				ReportDefinitionCache.getInstance().removeReportDefinition(id);
			}
			Map<String, Object> details = new HashMap<String, Object>();
			details.put("report", header.getReportId());
			details.put("name", header.getReportName());
			createEvent(action == null ? null : dba, "REPORT", "RPTDELETE", details, ipPerson, header.getReportId(), ipOrg == null ? ipPrimaryOrg : ipOrg,
					null, header.getReportId());
			return null;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			return failed(e, "error.process.delete");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Deletes a report by its id.
	 */
	public static ActionErrors deleteReport(Integer reportId, Integer ipPerson, Integer ipPrimaryOrg, Integer ipOrg) {
		ReportHeaderBean header = loadReportHeader(null, reportId);
		if (header == null) return errors("error.reports.noreport");
		return deleteReport(null, header, ipPerson, ipPrimaryOrg, ipOrg);
	}

	/**
	 * Deletes reports (by id).
	 */
	public static ActionErrors deleteReports(DBAction action, Map<Integer, ReportHeaderBean> reports, Integer ipPerson, Integer ipPrimaryOrg, Integer ipOrg) {
		for (ReportHeaderBean header : reports.values()) {
			ActionErrors errors = deleteReport(action, header, ipPerson, ipPrimaryOrg, ipOrg);
			if (errors != null) return errors;
		}
		return null;
	}

	/**
	 * Deletes reports: those given, else those ticked on the form (report ids).
	 */
	public static ActionErrors deleteReports(MIForm form, List<ReportHeaderBean> reports) {
		List<ReportHeaderBean> list = reports;
		if (list == null) {
			list = new ArrayList<ReportHeaderBean>();
			if (form.getReportChk() != null) {
				for (String id : form.getReportChk()) {
					ReportHeaderBean header = loadReportHeader(null, Integer.valueOf(id.trim()));
					if (header != null) list.add(header);
				}
			}
		}
		for (ReportHeaderBean header : list) {
			ActionErrors errors = deleteReport(null, header, form.getIpPerson(), form.getIpPrimaryOrg(), form.getIpOrg());
			if (errors != null) return errors;
		}
		form.setReportChk(null);
		return null;
	}

	/**
	 * Deletes an association of reports (drill, co-display, sub query ...) with its fields.
	 */
	public static ActionErrors deleteReportAssociation(DBAction action, Integer associationId) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Delete report association " + associationId);
			new ReportAssociateFieldManager().deleteReportAssociateFields(dba, associationId);
			new ReportAssociateManager().deleteReportAssociate(dba, associationId);
			if (action == null) dba.commit();
			return null;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			return failed(e, "error.process.delete");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Deletes a data source: its views (with their reports, except those to keep) and then the
	 * source itself (marked deleted), and closes its connection pool.
	 *
	 * @param source the source (read when null)
	 * @param accessCode the access of the source as the caller knows it (recorded on the event)
	 * @param eventNote a note for the events of the deleted views
	 * @param keepReports reports not to delete with the views
	 */
	public static ActionErrors deleteSource(DBAction action, Integer sourceId, ReportViewSourceBean source, Integer ipPerson, Integer ipOrg,
			String accessCode, String eventNote, Set<Integer> keepReports) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Delete source " + sourceId);
			ReportViewSourceBean bean = (source == null) ? new ReportViewSourceManager().selectReportViewSource(dba, sourceId) : source;
			if (bean == null) return errors("error.process.delete");
			List<Integer> viewIds = new ArrayList<Integer>();
			for (ReportViewBean view : new ReportViewManager().selectReportViews(dba, sourceId)) {
				viewIds.add(view.getViewId());
			}
			Map<Integer, List<ReportHeaderBean>> reportsByView = new ReportHeaderManager().selectReportHeaders(dba, viewIds);
			for (Integer viewId : viewIds) {
				List<ReportHeaderBean> reports = new ArrayList<ReportHeaderBean>();
				if (reportsByView.get(viewId) != null) {
					for (ReportHeaderBean header : reportsByView.get(viewId)) {
						if (keepReports == null || !keepReports.contains(header.getReportId())) reports.add(header);
					}
				}
				ActionErrors errors = MIViewProcess.deleteView(dba, viewId, ipPerson, ipPerson, eventNote, reports);
				if (errors != null) {
					if (action == null) rollback(dba);
					return errors;
				}
			}
			bean.setAccessCode("DELETED");
			new ReportViewSourceManager().updateReportViewSource(dba, bean);
			if (action == null) dba.commit();
			DBConnectionManager.getInstance().closePool(sourceId);
			ReportDefinitionCache.getInstance().removeReportDefinitionBySource(null, sourceId);
			Map<String, Object> details = new HashMap<String, Object>();
			details.put("source", sourceId);
			details.put("access", accessCode);
			createEvent(null, "REPORTADMIN", "SOURCEDELETE", details, ipPerson, sourceId, ipOrg, null, sourceId);
			return null;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			return failed(e, "error.process.delete");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Deletes the data sources ticked on the form (source ids).
	 */
	public static ActionErrors deleteSources(MIForm form, SessionBean session) {
		if (form.getReportChk() == null) return null;
		for (String id : form.getReportChk()) {
			Integer sourceId = Integer.valueOf(id.trim());
			ReportViewSourceBean source = form.getDataSourceList() == null ? null : form.getDataSourceList().get(sourceId);
			ActionErrors errors = deleteSource(null, sourceId, source, session.getPrsnBean().getIpPerson(), session.getOrgBean().getIpOrg(),
					source == null ? null : source.getAccessCode(), null, null);
			if (errors != null) return errors;
			if (form.getDataSourceList() != null) form.getDataSourceList().remove(sourceId);
		}
		form.setReportChk(null);
		form.setResultMap(null);
		return null;
	}

	/**
	 * The id of the published version of a view.
	 *
	 * @return the id, or null when none is published
	 */
	public static Integer getActiveViewId(DBAction action, String publishUUID) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Active view");
			return new ReportViewManager().selectActiveViewId(dba, publishUUID);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Moves a report onto another version of its view: its fields and filters take the
	 * templates of the new version with the same field UUID, and its header the new view.
	 */
	public static ActionErrors updateReportToNewView(DBAction action, ReportWrapperBean report, Integer newViewId, Integer oldViewId, SessionBean session) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Move report to view " + newViewId);
			Map<String, ReportFieldTemplateBean> byUUID = new HashMap<String, ReportFieldTemplateBean>();
			Map<Integer, ReportFieldTemplateBean> newTemplates = ViewCache.getInstance().getReportFieldTemplates(dba, newViewId, null, false);
			if (newTemplates != null) {
				for (ReportFieldTemplateBean template : newTemplates.values()) {
					if (template.getFieldUUID() != null) byUUID.put(template.getFieldUUID(), template);
				}
			}
			Integer reportId = report.getReportId();
			ReportFieldManager fieldManager = new ReportFieldManager();
			ReportFilterManager filterManager = new ReportFilterManager();
			for (ReportFieldTemplateBean old : report.getReportFieldTemplates().values()) {
				if (!oldViewId.equals(old.getViewId()) || old.getFieldUUID() == null) continue;
				ReportFieldTemplateBean replacement = byUUID.get(old.getFieldUUID());
				if (replacement == null) continue;
				for (ReportFieldBean field : report.getFields().values()) {
					if (old.getFieldTemplateId().equals(field.getFieldTemplateId())) {
						field.setFieldTemplateId(replacement.getFieldTemplateId());
						fieldManager.updateFieldTemplateId(dba, field);
					}
				}
				filterManager.updateFieldTemplateIds(dba, reportId, old.getFieldTemplateId(), replacement.getFieldTemplateId());
			}
			List<ReportHeaderBean> headers = new ArrayList<ReportHeaderBean>();
			headers.add(report.getReportHeader());
			new ReportHeaderManager().updateReportHeaderViewIds(dba, headers, newViewId);
			report.getReportHeader().setViewId(newViewId);
			if (action == null) dba.commit();
			ReportDefinitionCache.getInstance().removeReportDefinition(reportId);
			return null;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Makes one version of a view the published one in place of another: the reports, converters,
	 * field parameters and views based on the old version move to the new one, the new version is
	 * opened and the old one takes the given status.
	 *
	 * @param statusCode the status of the old version (REPLACED, ROLLEDBACK)
	 */
	public static ActionErrors replaceActiveView(DBAction action, Integer newViewId, Integer oldViewId, SessionBean session, String statusCode) {
		try {
			ReportHeaderManager headerManager = new ReportHeaderManager();
			List<Integer> viewIds = new ArrayList<Integer>();
			viewIds.add(oldViewId);
			Map<Integer, List<ReportHeaderBean>> reports = headerManager.selectReportHeaders(action, viewIds);
			headerManager.updateViewIds(action, oldViewId, newViewId);
			new ReportFieldConverterManager().updateReportFieldConverters(action, oldViewId, newViewId);
			new ReportFieldParameterManager().updateReportFieldParameters(action, oldViewId, newViewId);
			new ReportViewManager().updateReportFromReportView(action, oldViewId, newViewId);
			ReportViewManager viewManager = new ReportViewManager();
			ReportViewBean oldView = viewManager.selectReportView(action, oldViewId);
			if (oldView != null) {
				oldView.setViewStatusCode(statusCode);
				viewManager.updateReportView(action, oldView);
			}
			ReportViewBean newView = viewManager.selectReportView(action, newViewId);
			if (newView != null && !"OPEN".equals(newView.getViewStatusCode())) {
				newView.setViewStatusCode("OPEN");
				viewManager.updateReportView(action, newView);
			}
			ViewCache.getInstance().removeView(oldViewId);
			ViewCache.getInstance().removeView(newViewId);
			if (reports.get(oldViewId) != null) {
				for (ReportHeaderBean header : reports.get(oldViewId)) {
					ReportDefinitionCache.getInstance().removeReportDefinition(header.getReportId());
				}
			}
			Map<String, Object> details = new HashMap<String, Object>();
			details.put("view", oldViewId);
			details.put("replacement", newViewId);
			createEvent(action, "REPORTADMIN", "VIEW" + statusCode, details, session.getPrsnBean().getIpPerson(), newViewId, session.getOrgBean().getIpOrg(),
					session.getRemoteHost(), newViewId);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		}
	}

	/**
	 * Makes a report take the place of the published report it is a draft of: the published
	 * report's favourites, associations and links move to the draft.
	 */
	public static ActionErrors replaceActiveReport(DBAction action, Integer activeReportId, Integer draftReportId, Integer ipPerson) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Replace report " + activeReportId);
			new PersonFavouriteManager().updatePersonFavourites(dba, "REPORT", activeReportId, draftReportId, true);
			new ReportAssociateManager().updateReportAssociates(dba, activeReportId, draftReportId);
			new ReportAssociateManager().updateDashboardReportAssociates(dba, activeReportId, draftReportId);
			new ReportAssociateManager().updateBroadcastReportAssociates(dba, activeReportId, draftReportId);
			if (action == null) dba.commit();
			ReportDefinitionCache.getInstance().removeReportDefinition(activeReportId);
			ReportDefinitionCache.getInstance().removeReportDefinition(draftReportId);
			Map<String, Object> details = new HashMap<String, Object>();
			details.put("report", activeReportId);
			createEvent(null, "REPORT", "RPTREPLACE", details, ipPerson, draftReportId, null, draftReportId);
			return null;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The id of the first report of an organisation with the given name (published or draft),
	 * other than the reports to ignore.
	 *
	 * @return the id, or null when there is none
	 */
	public static Integer findExistingReportIdByName(DBAction action, Integer ipOrg, String name, List ignoreReportIds) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Find report by name");
			return new ReportHeaderManager().findFirstReportIdByName(dba, ipOrg, name, (List<Integer>) ignoreReportIds,
					new String[] { "OPEN", "DRAFT", "PENDING" });
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The id of a published report named by its name, or by its web service (execution object)
	 * name or publish UUID.
	 *
	 * @param byName true to look for the report name
	 * @return the id, or null when there is none
	 */
	public static Integer loadReportId(DBAction action, Integer ipOrg, Integer clientOrg, String name, boolean byName) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Find report");
			ReportHeaderManager manager = new ReportHeaderManager();
			if (byName) {
				Integer id = manager.findFirstReportIdByName(dba, clientOrg, name, null, new String[] { "OPEN" });
				if (id == null && !clientOrg.equals(ipOrg)) {
					id = manager.findFirstReportIdByName(dba, ipOrg, name, null, new String[] { "OPEN" });
				}
				return id;
			}
			ReportHeaderBean header = manager.selectReportHeader(dba, clientOrg, ipOrg, name, true);
			return (header == null) ? null : header.getReportId();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The header of the published version of a report (the one with its publish UUID).
	 *
	 * @return the header, or null when the report has no published version
	 */
	public static ReportHeaderBean loadActiveReportHeader(DBAction action, Integer reportId) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load active report");
			ReportHeaderManager manager = new ReportHeaderManager();
			ReportHeaderBean header = manager.selectReportHeader(dba, reportId);
			if (header == null || header.getPublishUUID() == null) return header;
			return manager.selectActiveReportHeader(dba, header.getPublishUUID());
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Makes a new report an ad hoc report when the user may not save reports (no update access
	 * to any report category).
	 */
	public static void checkAndSetAdHoc(ReportHeaderBean header, SessionBean session) {
		Map<String, String> codes = new HashMap<String, String>();
		boolean canSave = session.getCurrRole().isCRUD("MIREPORT", "CU") && categoryForNew(session, session.getPersonSearchIpOrg(), codes);
		if (!canSave) {
			header.setRoleCode("ADHOC");
		} else if (header.getCategoryCode() == null || header.getSubCategoryCode() == null) {
			header.setCategoryCode(codes.get("CATEGORY"));
			header.setSubCategoryCode(codes.get("SUBCATEGORY"));
		}
	}

	/**
	 * The category and subcategory new content goes to: the organisation's draft storage
	 * subcategory when the user may update it, else the first subcategory the user may update.
	 *
	 * @param codes filled with CATEGORY and SUBCATEGORY
	 * @return null, or the errors when the user may add to no category
	 */
	public static ActionErrors getCategorySubCategoryForNew(MIForm form, SessionBean session, Map codes) {
		Integer ipOrg = (form != null && form.getIpOrg() != null) ? form.getIpOrg() : session.getPersonSearchIpOrg();
		Map<String, String> found = new HashMap<String, String>();
		if (!categoryForNew(session, ipOrg, found)) {
			return errors("mi.text.nocategory");
		}
		codes.putAll(found);
		return null;
	}

	private static boolean categoryForNew(SessionBean session, Integer ipOrg, Map<String, String> codes) {
		OrgCache orgCache = OrgCache.getInstance();
		String subCategory = orgCache.getOrgParm(ipOrg, "DRAFTSTORAGE");
		if (subCategory != null && subCategory.trim().length() > 0) {
			String category = orgCache.getParent(ipOrg, "PRIMARY", "RPTCATEGORY", "RPTSUBCATEGORY", subCategory);
			if (category != null && session.hasKBAccess(ipOrg, "REPORT", category, subCategory, "UPDATE")) {
				codes.put("CATEGORY", category);
				codes.put("SUBCATEGORY", subCategory);
				return true;
			}
		}
		for (RefCodeUtilBean category : orgCache.getAccessList(session, ipOrg, "REPORT", true, "UPDATE")) {
			for (RefCodeUtilBean sub : orgCache.getOrgRltshpList(ipOrg, "PRIMARY", "RPTCATEGORY", category.getValue2(), "RPTSUBCATEGORY")) {
				if (session.hasKBAccess(ipOrg, "REPORT", category.getValue2(), sub.getValue2(), "UPDATE")) {
					codes.put("CATEGORY", category.getValue2());
					codes.put("SUBCATEGORY", sub.getValue2());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The person who approves a report: the expert of its category, or for a group of experts
	 * the first of the group other than the author.
	 */
	private static Integer approverFor(DBAction action, ReportWrapperBean report, Integer author) throws Exception {
		ContentManagementBean cmb = report.getCmb();
		if (cmb == null) {
			ReportHeaderBean header = report.getReportHeader();
			cmb = loadContentManagement(action, "REPORT", header.getIpOrg(), header.getCategoryCode(), header.getSubCategoryCode(), null);
		}
		if (cmb == null || cmb.getExpertId() == null) return null;
		if ("GROUP".equals(cmb.getExpertTypeCode())) {
			for (AccessGroupFlatBean member : new AccessGroupFlatManager().selectAccessGroupPeople(action, cmb.getExpertId(), true, true)) {
				if (!member.getIpPerson().equals(author)) return member.getIpPerson();
			}
			return null;
		}
		return cmb.getExpertId();
	}

	/**
	 * Asks for the approval of a report saved as pending: a task for its approver.
	 */
	public static ActionErrors markReportForApproval(ReportWrapperBean report, SessionBean session) {
		DBAction dba = null;
		try {
			dba = new DBAction("Request approval of report " + report.getReportId());
			Integer approver = approverFor(dba, report, session.getPrsnBean().getIpPerson());
			if (approver == null) return errors("mi.text.noapprover");
			ActivityStreamProcess.createApprovalTask(dba, report, approver, session);
			dba.commit();
			createEvent(null, "REPORT", "RPTAPPROVALREQUEST", Collections.singletonMap("approver", approver), session.getPrsnBean().getIpPerson(),
					report.getReportId(), session.getOrgBean().getIpOrg(), session.getRemoteHost(), report.getReportId());
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Gives the approval of a pending report to another person (the given one, else the
	 * approver of its category).
	 */
	public static ActionErrors reassignReportForApproval(DBAction action, Integer reportId, SessionBean session, Integer ipPerson) {
		try {
			ReportWrapperBean report = new ReportWrapperBean();
			ActionErrors errors = loadReport(action, reportId, report);
			if (errors != null) return errors;
			if (!"PENDING".equals(report.getReportHeader().getReportStatusCode())) return null;
			Integer approver = (ipPerson != null) ? ipPerson : approverFor(action, report, report.getReportHeader().getIpLastModifier());
			if (approver == null) return errors("mi.text.noapprover");
			TextEntityBean task = ActivityStreamProcess.findApprovalTask(action, report, session);
			if (task == null) {
				ActivityStreamProcess.createApprovalTask(action, report, approver, session);
			} else {
				ActivityStreamProcess.updateTaskStatusAndAssigned(task.getTextId(), session, TaskModel.TaskStatus.REVIEW, approver, action);
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		}
	}

	/**
	 * Whether the user approves reports of the category of a pending report (its expert, or a
	 * member of its group of experts).
	 */
	public static boolean userHasApprovalAccess(ReportHeaderBean header, SessionBean session) {
		if (!"PENDING".equals(header.getReportStatusCode())) return false;
		ContentManagementBean cmb = loadContentManagement(null, "REPORT", header.getIpOrg(), header.getCategoryCode(), header.getSubCategoryCode(), null);
		if (cmb == null || cmb.getExpertId() == null) return false;
		Integer ipPerson = session.getPrsnBean().getIpPerson();
		if ("GROUP".equals(cmb.getExpertTypeCode())) {
			List<Integer> groups = new ArrayList<Integer>();
			loadUserGroups(null, ipPerson, groups);
			return groups.contains(cmb.getExpertId());
		}
		return cmb.getExpertId().equals(ipPerson);
	}

	/**
	 * Approves a pending report: it is published (in place of the report it is a draft of) and
	 * its approval task is approved.
	 *
	 * @return the approval task as it now is, or null when the report had none
	 */
	public static TaskModel approveReport(DBAction action, ReportWrapperBean report, SessionBean session) throws ActionErrorsException {
		ReportHeaderBean header = report.getReportHeader();
		if (!userHasApprovalAccess(header, session)) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.approve"));
		}
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Approve report " + report.getReportId());
			header.setReportStatusCode("OPEN");
			header.setIpApprover(session.getPrsnBean().getIpPerson());
			header.setApprovalGMTDateTime(i4DateTime.getCurrentDateTime());
			new ReportHeaderManager().updateReportHeader(dba, header);
			Integer parentId = header.getParentReportId();
			if (isSet(parentId)) {
				ReportHeaderBean parent = new ReportHeaderManager().selectReportHeader(dba, parentId);
				if (parent != null && "OPEN".equals(parent.getReportStatusCode())) {
					ActionErrors errors = replaceActiveReport(dba, parentId, report.getReportId(), session.getPrsnBean().getIpPerson());
					if (errors != null) throw new ActionErrorsException(errors);
					List<Integer> ids = new ArrayList<Integer>();
					ids.add(parentId);
					new ReportHeaderManager().deleteReportHeaders(dba, ids);
				}
			}
			TaskModel task = null;
			TextEntityBean approval = ActivityStreamProcess.findApprovalTask(dba, report, session);
			if (approval != null) {
				task = ActivityStreamProcess.updateTaskStatusAndAssigned(approval.getTextId(), session, TaskModel.TaskStatus.APPROVED, null, dba);
			}
			if (action == null) dba.commit();
			ReportDefinitionCache.getInstance().removeReportDefinition(report.getReportId());
			createEvent(null, "REPORT", "RPTAPPROVE", Collections.singletonMap("report", report.getReportId()), session.getPrsnBean().getIpPerson(),
					report.getReportId(), session.getOrgBean().getIpOrg(), session.getRemoteHost(), report.getReportId());
			return task;
		} catch (ActionErrorsException e) {
			if (action == null) rollback(dba);
			throw e;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			throw new ActionErrorsException(failed(e, "error.process.save"));
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Rejects a pending report: it goes back to draft.
	 *
	 * @param rejectTask whether its approval task is rejected too
	 */
	public static void rejectReport(ReportWrapperBean report, SessionBean session, boolean rejectTask) throws ActionErrorsException {
		DBAction dba = null;
		try {
			dba = new DBAction("Reject report " + report.getReportId());
			report.getReportHeader().setReportStatusCode("DRAFT");
			new ReportHeaderManager().updateReportHeader(dba, report.getReportHeader());
			if (rejectTask) {
				TextEntityBean approval = ActivityStreamProcess.findApprovalTask(dba, report, session);
				if (approval != null) {
					ActivityStreamProcess.updateTaskStatusAndAssigned(approval.getTextId(), session, TaskModel.TaskStatus.REJECTED, null, dba);
				}
			}
			dba.commit();
			ReportDefinitionCache.getInstance().removeReportDefinition(report.getReportId());
			createEvent(null, "REPORT", "RPTREJECT", Collections.singletonMap("report", report.getReportId()), session.getPrsnBean().getIpPerson(),
					report.getReportId(), session.getOrgBean().getIpOrg(), session.getRemoteHost(), report.getReportId());
		} catch (Exception e) {
			rollback(dba);
			throw new ActionErrorsException(failed(e, "error.process.save"));
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Closes the approval task of a report taken back to draft.
	 */
	public static ActionErrors removeApprovalRecords(ReportWrapperBean report, SessionBean session, DBAction action) {
		try {
			TextEntityBean approval = ActivityStreamProcess.findApprovalTask(action, report, session);
			if (approval != null) {
				ActivityStreamProcess.updateTaskStatusAndAssigned(approval.getTextId(), session, TaskModel.TaskStatus.CLOSED, null, action);
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		}
	}

	/**
	 * Marks the report as read in the person's inbox (the unread items of it).
	 */
	public static void markReportAsRead(DBAction action, Integer reportId, Integer ipPerson) throws Exception {
		PersonFavouriteManager manager = new PersonFavouriteManager();
		for (PersonFavouriteBean favourite : manager.selectPersonFavourites(action, "REPORT", reportId, null, "UNREAD", ipPerson)) {
			favourite.setPortletStatusCode("READ");
			favourite.setLastAccessDate(i4DateTime.getCurrentDate("GMT"));
			manager.updatePersonFavourite(action, favourite);
		}
	}

	/**
	 * Takes a snapshot of a report for a storyboard: the report is run and its result kept.
	 *
	 * @param slideId the slide the report is shown on
	 * @return the id of the snapshot, or null when none could be taken
	 */
	public static Integer createSnapShot(DBAction action, Integer reportId, SessionBean session, Integer slideId) {
		try {
			ReportWrapperBean report = loadReport(action, reportId, session.getPersonSearchIpOrg());
			if (report == null) return null;
			ActionErrors errors = MIReportGeneratorProcess.runReport(report, session, RunMode.Report);
			if (errors != null) return null;
			ReportInstanceBean snapshot = BookmarkProcess.createSnapshot(action, report, report.getReportHeader().getReportName(),
					"Slide " + slideId, true, null, session.getPersonSearchIpOrg(), session.getPrsnBean().getIpPerson(), null);
			return (snapshot == null) ? null : snapshot.getReportInstanceId();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		}
	}

	/** Undoes the work of a connection of this process; a failure is only logged. */
	private static void rollback(DBAction action) {
		if (action == null) return;
		try {
			action.rollback();
		} catch (Exception e) {
			logger.warn("Rollback failed: " + e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Prompts of filters

	private static String formatCode(FilterContext context, Integer filterId, String formatType) {
		ReportFormatBean format = context.getFormatForFilter(filterId, formatType);
		return (format == null) ? null : format.getFormatCode();
	}

	/**
	 * The prompt of a filter of a report.
	 */
	public static PromptFilter getPromptFilter(ReportWrapperBean report, Integer filterId, LanguageInfo language) {
		return getPromptFilter(new ReportLevelFilterContext(report), filterId, language);
	}

	/**
	 * The prompt of a filter: how it is shown (from its prompt and values settings and its data
	 * type), its operator, values, description and the settings of its prompt.
	 *
	 * @return the prompt, or null when the context has no such filter
	 */
	public static PromptFilter getPromptFilter(FilterContext context, Integer filterId, LanguageInfo language) {
		ReportFilterBean filter = context.getPromptFilter(filterId);
		if (filter == null) filter = context.getFilter(filterId);
		if (filter == null) return null;
		boolean parameter = "PARAMETERFILTER".equals(filter.getFilterAlertCode());
		ReportFieldTemplateBean template = parameter ? context.getTemplateForParamFilter(filterId) : context.getTemplateForFilter(filterId);
		return buildPrompt(context, filter, template, parameter, language);
	}

	/**
	 * The prompt of a parameter (parameter filter) of a report.
	 */
	public static PromptFilter getPromptParameter(ReportWrapperBean report, Integer filterId, LanguageInfo language) {
		ReportFilterBean filter = report.getParamFilterBean(filterId);
		if (filter == null) return null;
		return buildPrompt(new ReportLevelFilterContext(report), filter, report.getTemplateForParamFilter(filterId), true, language);
	}

	private static PromptFilter buildPrompt(FilterContext context, ReportFilterBean filter, ReportFieldTemplateBean template, boolean parameter,
			LanguageInfo language) {
		Integer filterId = filter.getFilterId();
		PromptFilter pf = new PromptFilter();
		pf.setFilterId(filterId);
		pf.setFilterUUID(filter.getFilterUUID());
		pf.setParameter(parameter);
		pf.setDescription(context.getFilterDescription(filterId, language));
		String operator = filter.getColumnOperator();
		pf.setOperator(operator);
		pf.setDecoratedOperator(operator == null ? null : UtilString.getResourceString(language == null ? null : language.getPreferredLanguageLocale(), "mi.text.operator."
				+ operator.toLowerCase()));
		pf.setBetween("BETWEEN".equals(operator) || "NOTBETWEEN".equals(operator));
		pf.setList("INLIST".equals(operator) || "NOTINLIST".equals(operator));
		pf.setValue1(filter.getValueDataOne());
		pf.setValue2(filter.getValueDataTwo());
		pf.setDefaultValue1(filter.getValueDataOne());
		pf.setDefaultValue2(filter.getValueDataTwo());
		pf.setValueUnitCode(filter.getValueUnitCode());
		pf.setOmitted(filter.isIgnore());
		pf.setCanOmit(context.isAllowOmit(filterId));
		pf.setAllowCSVEntry("TRUE".equals(formatCode(context, filterId, "ALLOWCSVENTRY")));
		String parent = formatCode(context, filterId, "PARENTFILTER");
		if (parent != null && parent.trim().matches("\\d+")) pf.setParentFilterId(Integer.valueOf(parent.trim()));
		pf.setParentAccessFilterCode(formatCode(context, filterId, "PARENTACCESSFILTER"));
		String nativeType = "TEXT";
		if (template != null) {
			pf.setColumnName(template.getColumnName());
			nativeType = (template.getConvertedDataType() == null) ? getMatchingNativeTypeString(template.getDataTypeCode()) : template.getConvertedDataType();
			pf.setFormatter(template.getCustomDataType());
			if (template.getDecimalCount() != null) pf.setNumberOfDecimals(template.getDecimalCount().intValue());
		}
		if ("COUNT".equals(filter.getGroupDescription()) || "COUNTDISTINCT".equals(filter.getGroupDescription())) nativeType = "NUMERIC";
		pf.setNativeType(nativeType);
		pf.setDisplaysOperator(!"ACCESSFILTER".equals(operator));

		String values = formatCode(context, filterId, "FILTERVALUES");
		String prompt = formatCode(context, filterId, "FILTERPROMPT");
		boolean dateType = "DATE".equals(nativeType) || "TIMESTAMP".equals(nativeType) || "TIME".equals(nativeType);
		pf.setDatePreset(dateType && ("PREDEF".equals(values) || (filter.getValueDataOne() != null && filter.getValueDataOne().startsWith("SYSDATE"))));
		pf.setDateRange(dateType && pf.isBetween());
		if (template != null && template.getAccessFilterCode() != null && Boolean.TRUE.equals(template.getRestrictBySourceFilter())) {
			pf.setDisplay(PromptFilter.Display.ACCESS_FILTER_DROPDOWN);
			pf.setListValueType(PromptFilter.ListValues.ACCESS_FILTER);
		} else if ("PREDEF".equals(values)) {
			pf.setDisplay(PromptFilter.Display.PREDEF_DATE_DROPDOWN);
			pf.setListValueType(PromptFilter.ListValues.PREDEF_DATE);
		} else if ("REFCODE".equals(values) || (template != null && template.getRefTypeCode() != null && "REFCODE".equals(prompt))) {
			pf.setDisplay(PromptFilter.Display.ORGREFCODE_DROPDOWN);
			pf.setListValueType(PromptFilter.ListValues.ORGREFCODE);
		} else if ("CACHED".equals(values)) {
			pf.setDisplay(PromptFilter.Display.CACHED_DROPDOWN);
			pf.setListValueType(PromptFilter.ListValues.CACHED);
		} else if ("QUERY".equals(values) || "QUERY_ONDEMAND".equals(values)) {
			pf.setDisplay(PromptFilter.Display.CACHED_QUERY_DROPDOWN);
			pf.setListValueType(PromptFilter.ListValues.CACHED_QUERY);
		} else if ("DROPDOWN".equals(prompt)) {
			pf.setDisplay(PromptFilter.Display.CACHED_DROPDOWN);
			pf.setListValueType(PromptFilter.ListValues.CACHED);
		} else if ("NUMERIC_SLIDER".equals(prompt)) {
			pf.setDisplay(PromptFilter.Display.NUMERIC_SLIDER);
		} else if ("NUMERIC_RANGE".equals(prompt)) {
			pf.setDisplay(PromptFilter.Display.NUMERIC_RANGE);
		} else if ("DIAL".equals(prompt)) {
			pf.setDisplay(PromptFilter.Display.DIAL);
		} else if ("CHECKBOX".equals(prompt)) {
			pf.setDisplay(PromptFilter.Display.CHECKBOX_LIST);
		} else if ("POPUP".equals(prompt)) {
			pf.setDisplay(PromptFilter.Display.POPUP_LIST);
		} else if ("DATE".equals(nativeType)) {
			pf.setDisplay(pf.isBetween() ? PromptFilter.Display.DATERANGE : PromptFilter.Display.DATE);
		} else if ("TIMESTAMP".equals(nativeType)) {
			pf.setDisplay(PromptFilter.Display.TIMESTAMP);
		} else if ("TIME".equals(nativeType)) {
			pf.setDisplay(PromptFilter.Display.TIME);
		} else if ("BOOLEAN".equals(nativeType)) {
			pf.setDisplay(PromptFilter.Display.BOOLEAN);
		} else if ("NUMERIC".equals(nativeType)) {
			pf.setDisplay(PromptFilter.Display.NUMERIC);
		} else {
			pf.setDisplay(PromptFilter.Display.TEXT);
		}
		if (pf.getDisplay() == PromptFilter.Display.NUMERIC_SLIDER || pf.getDisplay() == PromptFilter.Display.NUMERIC_RANGE
				|| pf.getDisplay() == PromptFilter.Display.DIAL) {
			setValueBounds(context, pf);
		}
		return pf;
	}

	/** Sets the lowest and highest value a numeric prompt offers: those of the filter's data. */
	private static void setValueBounds(FilterContext context, PromptFilter pf) {
		try {
			List<Object[]> rows = ReportFilterProcess.loadFilterValues(null, context, null, pf.getFilterId(), false, false, context.getIpOrg(),
					context.getContextIpOrg(), null);
			BigDecimal min = null;
			BigDecimal max = null;
			for (Object[] row : rows) {
				if (row == null || row.length == 0 || row[0] == null) continue;
				BigDecimal value = new BigDecimal(row[0].toString());
				if (min == null || value.compareTo(min) < 0) min = value;
				if (max == null || value.compareTo(max) > 0) max = value;
			}
			pf.setMinimumValue(min);
			pf.setMaximumValue(max);
		} catch (Exception e) {
			logger.warn("No value range for filter " + pf.getFilterId() + ": " + e);
		}
	}

	/**
	 * The prompts of the prompted filters of a report, in their order.
	 */
	public static ArrayList<PromptFilter> getPromptFilters(ReportWrapperBean report, LanguageInfo language) {
		ArrayList<PromptFilter> prompts = new ArrayList<PromptFilter>();
		FilterContext context = new ReportLevelFilterContext(report);
		for (ReportFilterBean filter : report.getPromptFilters()) {
			if ("PARAMETERFILTER".equals(filter.getFilterAlertCode())) continue;
			PromptFilter pf = buildPrompt(context, filter, report.getTemplateForFilter(filter.getFilterId()), false, language);
			if (pf != null) prompts.add(pf);
		}
		return prompts;
	}

	/**
	 * The prompts of the parameters (parameter filters) of a report, in their order.
	 */
	public static ArrayList<PromptFilter> getPromptParameters(ReportWrapperBean report, LanguageInfo language) {
		ArrayList<PromptFilter> prompts = new ArrayList<PromptFilter>();
		List<ReportFilterBean> parameters = new ArrayList<ReportFilterBean>(report.getParamFilters().values());
		Collections.sort(parameters, new Comparator<ReportFilterBean>() {
			public int compare(ReportFilterBean a, ReportFilterBean b) {
				int x = a.getSortOrder() == null ? 0 : a.getSortOrder().intValue();
				int y = b.getSortOrder() == null ? 0 : b.getSortOrder().intValue();
				return x - y;
			}
		});
		for (ReportFilterBean filter : parameters) {
			PromptFilter pf = getPromptParameter(report, filter.getFilterId(), language);
			if (pf != null) prompts.add(pf);
		}
		return prompts;
	}

	// ------------------------------------------------------------------------------------------
	// Options of prompts

	/**
	 * The values a list prompt offers, as value (key) and text pairs.
	 */
	public static ArrayList getPromptFilterOptions(ReportWrapperBean report, PromptFilter pf, SessionBean session, boolean minMax,
			boolean minMaxIfEmpty) throws ActionErrorsException {
		return getPromptFilterOptions(new ReportLevelFilterContext(report), pf, session, minMax, minMaxIfEmpty, false);
	}

	public static ArrayList getPromptFilterOptions(FilterContext context, PromptFilter pf, SessionBean session, boolean minMax, boolean minMaxIfEmpty)
			throws ActionErrorsException {
		return getPromptFilterOptions(context, pf, session, minMax, minMaxIfEmpty, false);
	}

	public static ArrayList getPromptFilterOptions(FilterContext context, PromptFilter pf, SessionBean session, boolean minMax, boolean minMaxIfEmpty,
			boolean sortDescending) throws ActionErrorsException {
		return getPromptFilterOptions(context, pf, session.getOrgBean().getIpOrg(), session.getPrsnBean().getIpPerson(), session.getClientReferenceId(),
				minMax, minMaxIfEmpty, sortDescending);
	}

	public static ArrayList getPromptFilterOptions(ReportWrapperBean report, PromptFilter pf, Integer ipOrg, Integer ipPerson, String clientReference,
			boolean minMax, boolean minMaxIfEmpty) throws ActionErrorsException {
		return getPromptFilterOptions(new ReportLevelFilterContext(report), pf, ipOrg, ipPerson, clientReference, minMax, minMaxIfEmpty, false);
	}

	public static ArrayList getPromptFilterOptions(ReportWrapperBean report, PromptFilter pf, Integer ipOrg, Integer ipPerson, String clientReference,
			boolean minMax, boolean minMaxIfEmpty, boolean sortDescending) throws ActionErrorsException {
		return getPromptFilterOptions(new ReportLevelFilterContext(report), pf, ipOrg, ipPerson, clientReference, minMax, minMaxIfEmpty, sortDescending);
	}

	public static ArrayList getPromptFilterOptions(FilterContext context, PromptFilter pf, Integer ipOrg, Integer ipPerson, String clientReference,
			boolean minMax, boolean minMaxIfEmpty) throws ActionErrorsException {
		return getPromptFilterOptions(context, pf, ipOrg, ipPerson, clientReference, minMax, minMaxIfEmpty, false);
	}

	/**
	 * The values a list prompt offers (value and text), read from the filter's data as the user
	 * (and client organisation) sees it; with the MIN and MAX choices first where asked (or where
	 * asked for when there are no values).
	 *
	 * @param sortDescending whether the values come highest first
	 */
	public static ArrayList getPromptFilterOptions(FilterContext context, PromptFilter pf, Integer ipOrg, Integer ipPerson, String clientReference,
			boolean minMax, boolean minMaxIfEmpty, boolean sortDescending) throws ActionErrorsException {
		ArrayList<KeyValuePair<String>> options = new ArrayList<KeyValuePair<String>>();
		Integer clientOrg = context.getContextIpOrg();
		if (clientReference != null && clientReference.length() > 0) {
			Integer referenced = getIpOrgForClientReferenceId(null, ipOrg, clientReference);
			if (referenced != null) clientOrg = referenced;
		}
		List<Object[]> rows = ReportFilterProcess.loadFilterValues(null, context, ipPerson, pf.getFilterId(), true, true, ipOrg,
				clientOrg == null ? ipOrg : clientOrg, null);
		Set<String> seen = new HashSet<String>();
		for (Object[] row : rows) {
			if (row == null || row.length == 0 || row[0] == null) continue;
			String key = row[0].toString();
			if (!seen.add(key)) continue;
			String text = (row.length > 1 && row[1] != null) ? row[1].toString() : key;
			options.add(new KeyValuePair<String>(key, text));
		}
		if (sortDescending) Collections.reverse(options);
		if (minMax || (minMaxIfEmpty && options.isEmpty())) {
			options.add(0, new KeyValuePair<String>("MAX", UtilString.getResourceString("mi.text.maximum")));
			options.add(0, new KeyValuePair<String>("MIN", UtilString.getResourceString("mi.text.minimum")));
		}
		return options;
	}

	/**
	 * The choices a list prompt offers the user (value, text).
	 */
	public static List<UserSelectionOption> getPromptFilterUserOptions(ReportWrapperBean report, PromptFilter pf, SessionBean session, boolean minMax,
			boolean minMaxIfEmpty) throws ActionErrorsException {
		return getPromptFilterUserOptions(report, pf, session, minMax, minMaxIfEmpty, false);
	}

	public static List<UserSelectionOption> getPromptFilterUserOptions(ReportWrapperBean report, PromptFilter pf, SessionBean session, boolean minMax,
			boolean minMaxIfEmpty, boolean sortDescending) throws ActionErrorsException {
		return userOptions(getPromptFilterOptions(new ReportLevelFilterContext(report), pf, session, minMax, minMaxIfEmpty, sortDescending));
	}

	/**
	 * The choices a list prompt offers the user (value, text).
	 *
	 * @param refresh whether the filter's values are read afresh (they always are here)
	 */
	public static List<UserSelectionOption> getPromptFilterUserOptions(FilterContext context, PromptFilter pf, Integer ipOrg, Integer ipPerson,
			String clientReference, boolean refresh, boolean minMax, boolean minMaxIfEmpty, boolean sortDescending) throws ActionErrorsException {
		return userOptions(getPromptFilterOptions(context, pf, ipOrg, ipPerson, clientReference, minMax, minMaxIfEmpty, sortDescending));
	}

	private static List<UserSelectionOption> userOptions(List<KeyValuePair<String>> options) {
		List<UserSelectionOption> choices = new ArrayList<UserSelectionOption>();
		for (KeyValuePair<String> option : options) {
			choices.add(new UserSelectionOption(option.getKey(), option.getValue(), option.getKey()));
		}
		return choices;
	}

	// ------------------------------------------------------------------------------------------
	// Filters from the output models

	/**
	 * Sets the values (and operators) of a report's filters from the filters panel.
	 */
	public static void applyReportFiltersFromModel(ReportWrapperBean report, FilterOutputListModel model) {
		if (model == null || model.getFilterModels() == null) return;
		for (FilterOutputModel filterModel : model.getFilterModels()) {
			applyValues(report, filterModel);
		}
	}

	private static ReportFilterBean filterOf(ReportWrapperBean report, Integer filterId) {
		ReportFilterBean filter = report.getFilterBean(filterId);
		return (filter == null) ? report.getParamFilterBean(filterId) : filter;
	}

	private static void applyValues(ReportWrapperBean report, FilterOutputModel model) {
		ReportFilterBean filter = filterOf(report, model.getFilterId());
		if (filter == null) return;
		if (model.getOperator() != null && model.getOperator().length() > 0) filter.setColumnOperator(model.getOperator());
		String value1 = model.getValueOne();
		if (model.isList() && model.getValueList() != null) {
			value1 = ReportFilterProcess.convertFilterListElements(model.getValueList());
		}
		try {
			ReportFilterProcess.setPromptValueData(filter, report, value1, model.getValueTwo(), filter.getValueUnitCode());
		} catch (Exception e) {
			logger.error("Filter " + model.getFilterId() + " values not taken: " + e, e);
		}
	}

	/**
	 * Changes a filter of a draft report from its edited model: removes it, or takes its
	 * operator, values, prompt settings and parent.
	 *
	 * @return whether the filter's list of values must be read again (the filter was there before
	 *         and its values or parent changed)
	 */
	public static boolean applyFilterFromOutputModel(ReportWrapperBean report, FilterOutputModel model, SessionBean session) {
		ReportFilterBean filter = filterOf(report, model.getFilterId());
		if (filter == null) return false;
		if (model.isDelete()) {
			try {
				report.removePromptFilter(filter.getFilterId());
			} catch (Exception e) {
				logger.error("Filter " + model.getFilterId() + " not removed: " + e, e);
			}
			return false;
		}
		String oldValues = formatCode(report.getFilterContext(), filter.getFilterId(), "FILTERVALUES");
		String oldParent = formatCode(report.getFilterContext(), filter.getFilterId(), "PARENTFILTER");
		applyValues(report, model);
		if (model.getFilterValues() != null) report.setMappedFormat("FILTER|" + filter.getFilterId() + "|FILTERVALUES", model.getFilterValues());
		if (model.getFilterPrompt() != null) report.setMappedFormat("FILTER|" + filter.getFilterId() + "|FILTERPROMPT", model.getFilterPrompt());
		String parent = model.getParentFilterId() == null ? null : model.getParentFilterId().toString();
		report.setMappedFormat("FILTER|" + filter.getFilterId() + "|PARENTFILTER", parent);
		boolean changed = !equal(oldValues, model.getFilterValues()) || !equal(oldParent, parent);
		return changed && oldValues != null;
	}

	private static boolean equal(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * Sets the order of the filters of a draft report from the filters panel (their order in
	 * the list).
	 */
	public static void applyFilterListSortFromModel(DBAction action, ReportWrapperBean report, FilterOutputListModel model, SessionBean session) {
		if (model == null || model.getFilterModels() == null) return;
		int order = 1;
		for (FilterOutputModel filterModel : model.getFilterModels()) {
			ReportFilterBean filter = filterOf(report, filterModel.getFilterId());
			if (filter != null) filter.setSortOrder(Integer.valueOf(order++));
		}
	}

	/**
	 * The models of the given filters of a report as they are now (after their parents changed).
	 *
	 * @return {"filterModels": [...]}
	 */
	public static JSONObject getUpdatedFilterModels(ReportWrapperBean report, List<Integer> filterIds, SessionBean session) {
		JSONObject json = new JSONObject();
		List<FilterOutputModelImpl> models = new ArrayList<FilterOutputModelImpl>();
		if (filterIds != null) {
			for (Integer filterId : filterIds) {
				ReportFilterBean filter = filterOf(report, filterId);
				if (filter != null) models.add(new FilterOutputModelImpl(filter, report, session));
			}
		}
		json.put("filterModels", models);
		return json;
	}

	/**
	 * Whether a filter depends on another: the other filter is its parent, or (when asked) the
	 * parent of one of its parents.
	 *
	 * @param recursive whether parents of parents count
	 */
	public static boolean isFilterDependentOn(ReportWrapperBean report, ReportFilterBean filter, ReportFilterBean other, boolean recursive) {
		Set<Integer> visited = new HashSet<Integer>();
		Integer current = filter.getFilterId();
		while (current != null && visited.add(current)) {
			String parent = formatCode(report.getFilterContext(), current, "PARENTFILTER");
			if (parent == null || !parent.trim().matches("\\d+")) return false;
			Integer parentId = Integer.valueOf(parent.trim());
			if (parentId.equals(other.getFilterId())) return true;
			if (!recursive) return false;
			current = parentId;
		}
		return false;
	}

	/**
	 * Reads the stored (cached) values of a report's cached filters again.
	 */
	public static ActionErrors refreshReportCachedFilters(ReportWrapperBean report) {
		try {
			for (ReportFilterBean filter : report.getPromptFilters()) {
				String values = formatCode(report.getFilterContext(), filter.getFilterId(), "FILTERVALUES");
				if ("CACHED".equals(values)) {
					ReportFilterProcess.refreshCachedFilter(null, report, report.getReportHeader().getIpOrg(), report.getContextIpOrg(), null, filter, null);
				}
			}
			ReportDefinitionCache.getInstance().removeReportDefinition(report.getReportId());
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		}
	}

	/**
	 * Reads the stored values of the cached filters of the view level filter groups of a
	 * report's view again.
	 */
	public static ActionErrors refreshViewCachedFilters(ReportWrapperBean report) {
		try {
			if (report.getViewLevelFilterGroups() != null) {
				for (Integer groupFilterId : report.getViewLevelFilterGroups().keySet()) {
					com.brinorix.mi.util.CachedFilterCache.getInstance().removeCacheFiltersForViewFilterGroup(groupFilterId, true);
				}
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		}
	}

	// ------------------------------------------------------------------------------------------
	// Access (source) filters and client organisations

	/**
	 * The access filter entries of a person on a source for one access filter code (all the
	 * person's entries when neither source nor code is given).
	 */
	public static ArrayList<ReportSourceFilterBean> getSourceFilters(DBAction action, Integer sourceId, Integer ipPerson, String accessFilterCode)
			throws ActionErrorsException {
		if (action == null) return getSourceFilters(sourceId, ipPerson, accessFilterCode);
		try {
			if (sourceId == null && accessFilterCode == null) {
				return new ReportSourceFilterManager().selectReportSourceFilters(action, ipPerson);
			}
			return new ReportSourceFilterManager().selectReportSourceFilters(action, sourceId, ipPerson, accessFilterCode);
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		}
	}

	/**
	 * The access filter entries of a person on a source for one access filter code, read
	 * through a connection of its own.
	 */
	public static ArrayList<ReportSourceFilterBean> getSourceFilters(Integer sourceId, Integer ipPerson, String accessFilterCode) throws ActionErrorsException {
		DBAction dba = null;
		try {
			dba = new DBAction("Access filters");
			return getSourceFilters(dba, sourceId, ipPerson, accessFilterCode);
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The access filter entries of the person running a report for the report's access filter
	 * codes: on the client organisation's source (when child source filters are inherited)
	 * else on the report's source.
	 *
	 * @return the entries, or null when the report has no source
	 */
	public static ArrayList<ReportSourceFilterBean> getSourceFiltersForReport(DBAction action, ReportWrapperBean report, ArrayList accessFilterCodes,
			Integer ipOrg, Integer clientOrg, ReportHeaderBean header, Integer ipPerson) throws Exception {
		ReportViewSourceBean source = report.getSource();
		if (source == null) return null;
		Integer sourceId = source.getSourceId();
		if (clientOrg != null && !clientOrg.equals(ipOrg)
				&& (source.getInheritChildSourceFilters() || "TRUE".equalsIgnoreCase(OrgCache.getInstance().getOrgParm(Const.UNO, "INHERITCHILDSOURCEFILTERS")))) {
			ReportViewSourceBean client = getClientSource(clientOrg, sourceId);
			if (client != null) sourceId = client.getSourceId();
		}
		ArrayList<ReportSourceFilterBean> filters = new ArrayList<ReportSourceFilterBean>();
		for (Object code : accessFilterCodes) {
			filters.addAll(getSourceFilters(action, sourceId, ipPerson, (String) code));
		}
		return filters;
	}

	/**
	 * A filter query with its tokens filled in: ?CODE? for each access filter code becomes the
	 * quoted list of the person's entries of that code, ?CLIENTREFID? the client reference.
	 */
	public static String insertQueryTokens(String sql, String accessFilterCode, List sourceFilters, String clientReference) {
		if (sql == null) return null;
		String result = sql;
		for (String code : parseAccessFilterList(accessFilterCode)) {
			StringBuilder values = new StringBuilder();
			for (Object o : sourceFilters) {
				ReportSourceFilterBean filter = (ReportSourceFilterBean) o;
				if (!code.equals(filter.getInternalRefType())) continue;
				if (values.length() > 0) values.append(", ");
				values.append(quoteLiteral(filter.getInternalRefId()));
			}
			result = result.replace("?" + code + "?", values.length() == 0 ? "NULL" : values.toString());
		}
		return result.replace("?CLIENTREFID?", clientReference == null ? "NULL" : quoteLiteral(clientReference));
	}

	private static String quoteLiteral(String value) {
		return (value == null) ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	/**
	 * The reference (id) an organisation knows a client organisation by.
	 *
	 * @return the reference, or null when the client has none
	 */
	public static String getClientReferenceId(Integer ipOrg, Integer clientOrg) throws ActionErrorsException {
		if (clientOrg == null) return null;
		DBAction dba = null;
		try {
			dba = new DBAction("Client reference");
			IpRltshpBean criteria = new IpRltshpBean();
			criteria.setIpParent(ipOrg);
			criteria.setIpChild(clientOrg);
			criteria.setRltshpTypeCode("CUSTOMER");
			IpRltshpBean relation = new IpRltshpManager().selectCurrentIpRltshp(dba, criteria);
			return (relation == null) ? null : relation.getInternalReferenceId();
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The client organisation an organisation knows by a reference.
	 *
	 * @return the client organisation, or null when there is none
	 */
	public static Integer getIpOrgForClientReferenceId(DBAction action, Integer ipOrg, String clientReference) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Client of reference");
			IpRltshpBean criteria = new IpRltshpBean();
			criteria.setIpParent(ipOrg);
			criteria.setRltshpTypeCode("CUSTOMER");
			criteria.setInternalReferenceId(clientReference);
			IpRltshpBean relation = new IpRltshpManager().selectCurrentIpRltshp(dba, criteria);
			return (relation == null) ? null : relation.getIpChild();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's client reference: the reference of its organisation at its primary
	 * organisation.
	 */
	public static ActionErrors loadClientReferenceId(MIForm form) {
		try {
			form.setClientReferenceId(form.getIpOrg() == null || form.getIpOrg().equals(form.getIpPrimaryOrg()) ? null
					: getClientReferenceId(form.getIpPrimaryOrg(), form.getIpOrg()));
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		}
	}

	/**
	 * The source a client organisation has in place of a source.
	 *
	 * @return the client's source, or null when it uses the source itself
	 */
	public static ReportViewSourceBean getClientSource(Integer clientOrg, Integer sourceId) throws ActionErrorsException {
		return MIReportGeneratorProcess.getClientSource(clientOrg, sourceId, null);
	}

	/**
	 * The source a client (by its reference) has in place of a source.
	 *
	 * @return the client's source, or null when it uses the source itself
	 */
	public static ReportViewSourceBean getClientSource(String clientReference, Integer sourceId) throws ActionErrorsException {
		if (clientReference == null || sourceId == null) return null;
		DBAction dba = null;
		try {
			dba = new DBAction("Client source");
			return new ReportViewSourceManager().clientSourceForClientOrg(dba, sourceId, clientReference);
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * The cached (materialised) copy of a view.
	 *
	 * @return the copy, or null when the view is not cached
	 */
	public static ReportViewBean getCachedViewForView(Integer viewId, DBAction action) {
		if (viewId == null) return null;
		try {
			return ViewCache.getInstance().getCachedView(action, viewId);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Sub queries and associations

	private static Integer sourceOf(ReportWrapperBean report) {
		if (report.getSource() != null) return report.getSource().getSourceId();
		return report.getReportHeader().getSourceId();
	}

	/**
	 * Whether a sub query is merged with its report after both ran (in memory), rather than in
	 * the report's SQL: appended columns, another source, or a report that has no SQL of its own
	 * (OLAP, third party, stored procedure, web service).
	 */
	public static boolean isAdvancedSubquery(DBAction action, ReportWrapperBean report, ReportAssociateBean subQuery) {
		String placement = subQuery.getPlacementCode();
		if (placement == null || placement.startsWith("APPEND")) return true;
		ReportWrapperBean child = report.getRelatedReports().get(subQuery.getChildReportId());
		if (child == null) return false;
		Integer parentSource = sourceOf(report);
		if (parentSource == null || !parentSource.equals(sourceOf(child))) return true;
		return report.isOlapSource() || child.isOlapSource() || report.isThirdParty() || child.isThirdParty() || report.isStoredProcedure()
				|| child.isStoredProcedure() || report.isSSRS() || child.isSSRS();
	}

	/**
	 * Whether the SQL of any sub query merged after running differs from the SQL it last ran.
	 */
	public static boolean hasAdvancedSubQuerySqlChangedForReport(ReportWrapperBean report, SessionBean session) {
		for (ReportAssociateBean subQuery : report.getAdvancedSubQueryList()) {
			ReportWrapperBean child = report.getRelatedReports().get(subQuery.getChildReportId());
			if (child == null) continue;
			String sql = MIReportGeneratorProcess.checkSql(child, session, RunMode.EditReportDummyData);
			if (sql == null || !sql.equals(child.getLastSQLQuery())) return true;
		}
		return false;
	}

	/**
	 * The number of associations (drill, co-display ...) of a report that use a field.
	 */
	public static int getAssociations(Integer reportId, Integer fieldId) {
		DBAction dba = null;
		try {
			dba = new DBAction("Associations of field");
			List<Integer> associations = new ReportAssociateManager().selectAssociationsByField(dba, reportId).get(fieldId);
			return (associations == null) ? 0 : associations.size();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return 0;
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Fills a list (emptied first) with the associations of a report, with their fields.
	 */
	public static ActionErrors loadReportAssociates(Integer reportId, ArrayList<ReportAssociateBean> associates) {
		DBAction dba = null;
		try {
			dba = new DBAction("Associations of report");
			ArrayList<ReportAssociateBean> list = new ReportAssociateManager().selectReportAssociates(dba, reportId);
			Map<Integer, ArrayList<ReportAssociateFieldBean>> fields = new ReportAssociateFieldManager().selectReportAssociateFields(dba, reportId);
			for (ReportAssociateBean associate : list) {
				ArrayList<ReportAssociateFieldBean> associateFields = fields.get(associate.getAssociationId());
				associate.setReportAssociateFields(associateFields == null ? new ArrayList<ReportAssociateFieldBean>() : associateFields);
			}
			associates.clear();
			associates.addAll(list);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Fills a list with the headers of the sub query reports of a report.
	 */
	public static ActionErrors loadSubQueryReportHeaders(Integer reportId, ArrayList<ReportHeaderBean> headers) {
		DBAction dba = null;
		try {
			dba = new DBAction("Sub queries of report");
			headers.addAll(new ReportHeaderManager().selectSubQueries(dba, reportId));
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the prompt filters of a report to the values the person last ran it with (the
	 * person's latest run that kept its filter values).
	 *
	 * @return whether such values were found and set
	 */
	public static boolean loadInstanceFilters(ReportWrapperBean report, Integer ipPerson) throws ActionErrorsException {
		if (ipPerson == null || report.getPromptFilters().isEmpty()) return false;
		DBAction dba = null;
		try {
			dba = new DBAction("Last filters of report");
			ArrayList<ReportInstanceBean> instances = new ReportInstanceManager().selectReportInstances(dba, report.getReportId(), ipPerson, "PERSON",
					null, false, 1);
			for (ReportInstanceBean instance : instances) {
				Map<Integer, ReportInstanceFilterBean> filters = BookmarkProcess.loadReportInstanceFilters(dba, instance.getReportInstanceId());
				if (filters == null || filters.isEmpty()) continue;
				ActionErrors errors = BookmarkProcess.setupReportForBookmark(dba, report, instance.getReportInstanceId());
				if (errors != null) throw new ActionErrorsException(errors);
				return true;
			}
			return false;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the marker text of a report: the organisation's marker of public (corporate) or of
	 * private reports.
	 */
	public static void loadReportMarker(ReportWrapperBean report, DBAction action) {
		String code = "PERSONAL".equals(report.getReportHeader().getExternalAccessCode()) ? "PRIVATEREPORTMARKER" : "PUBLICREPORTMARKER";
		String textId = OrgCache.getInstance().getOrgParm(report.getReportHeader().getIpOrg(), code);
		if (textId == null || !textId.trim().matches("\\d+") || Integer.valueOf(textId.trim()).intValue() == 0) {
			report.setReportMarker(null);
			return;
		}
		try {
			TextEntityBean text = TextProcess.loadText(action, Integer.valueOf(textId.trim()));
			report.setReportMarker(text == null ? null : text.getText());
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			report.setReportMarker(null);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Operators

	private static final String[] OLAP_OPERATORS = { "EQUAL", "NOTEQUAL", "INLIST", "NOTINLIST", "BETWEEN", "NOTBETWEEN", "GREATER", "GREATEREQUAL",
			"LESS", "LESSEQUAL" };

	private static ArrayList<RefCodeUtilBean> nativeOperators(ReportFieldTemplateBean template) {
		String nativeType = (template.getConvertedDataType() != null) ? template.getConvertedDataType() : getMatchingNativeTypeString(template.getDataTypeCode());
		ArrayList<RefCodeUtilBean> operators = new ArrayList<RefCodeUtilBean>();
		for (RefCodeUtilBean operator : RefCodeList.getInstance().getRltshpList("PRIMARY", "NATIVETYPE", "OPERATOR", nativeType)) {
			if (operator.getValue2() != null && !operator.getValue2().endsWith("COLUMN")) operators.add(operator);
		}
		return operators;
	}

	/**
	 * The operators a filter on a field of an OLAP cube offers (those MDX can apply).
	 */
	public static ArrayList<RefCodeUtilBean> getOlapOperators(ReportFieldTemplateBean template) {
		ArrayList<RefCodeUtilBean> operators = new ArrayList<RefCodeUtilBean>();
		for (RefCodeUtilBean operator : nativeOperators(template)) {
			for (String olap : OLAP_OPERATORS) {
				if (olap.equals(operator.getValue2())) operators.add(operator);
			}
		}
		return operators;
	}

	/**
	 * The operators a filter on a field of a third-party data set offers: none where the data
	 * set takes no filter on the column, else those of the field's type.
	 */
	public static ArrayList<RefCodeUtilBean> getThirdPartyFilterOperators(ReportWrapperBean report, ReportFieldTemplateBean template) {
		if (!isThirdPartyFilterValueEnabled(report.getSource().getSourceId(), report.getReportView().getViewName(), template.getColumnName())) {
			return new ArrayList<RefCodeUtilBean>();
		}
		return nativeOperators(template);
	}

	/**
	 * Whether the columns of a third-party data set can be filtered on.
	 */
	public static boolean isThirdPartyFilterValueEnabled(Integer sourceId, String datasetName, String columnName) {
		ThirdPartyAction source = null;
		try {
			source = new ThirdPartyAction(null, sourceId, "Filter check of " + datasetName + "." + columnName, null);
			return source.allowsColumnsAsFilters(datasetName);
		} catch (Exception e) {
			logger.warn("Third-party filter check failed: " + e);
			return false;
		} finally {
			if (source != null) {
				try {
					source.disconnect();
				} catch (Exception e) {
					logger.debug(e);
				}
			}
		}
	}

	/**
	 * The operators (code to text) a filter offers: those of its native type, without the
	 * comparisons with other columns; text comparisons only for text, null checks not for
	 * aggregates.
	 */
	public static Map<String, String> getOperatorsMap(Integer sourceId, ReportFieldTemplateBean template, ReportFilterBean filter, RefCodeList refCodes,
			String nativeType) {
		Map<String, String> operators = new LinkedHashMap<String, String>();
		boolean aggregate = filter != null && filter.hasAggregation();
		for (RefCodeUtilBean operator : refCodes.getRltshpList("PRIMARY", "NATIVETYPE", "OPERATOR", nativeType)) {
			String code = operator.getValue2();
			if (code == null || code.endsWith("COLUMN")) continue;
			if (aggregate && (code.startsWith("ISNULL") || code.startsWith("ISNOTNULL"))) continue;
			if (!"TEXT".equals(nativeType) && (code.contains("LIKE") || code.contains("CONTAINS") || code.contains("STARTS") || code.contains("ENDS"))) continue;
			operators.put(code, operator.getValue3());
		}
		return operators;
	}

	// ------------------------------------------------------------------------------------------
	// Fields

	/**
	 * Whether a field is a metric of a table report: a column (or row) of a report that is not a
	 * cross tab.
	 */
	public static boolean isColumnOrRowMetric(ReportFieldBean field, ReportHeaderBean header, ReportFieldTemplateBean template) {
		if ("PIVOT".equals(header.getDataOutputCode())) return false;
		String location = field.getOutputLocationCode();
		return location == null || "COLUMN".equals(location) || "ROW".equals(location);
	}

	/**
	 * Whether a field is a metric (measure) of a cross tab report.
	 */
	public static boolean isCrossTabMetric(ReportFieldBean field, ReportHeaderBean header, ReportFieldTemplateBean template) {
		if (!"PIVOT".equals(header.getDataOutputCode())) return false;
		String location = field.getOutputLocationCode();
		return "MEASURE".equals(location) || "ROWMEASURE".equals(location);
	}

	/**
	 * The calculated fields of a report (its own templates) whose formula uses a field (its
	 * field id or its template).
	 */
	public static List<ReportFieldTemplateBean> getCalculatedFieldDependants(ReportWrapperBean report, ReportFieldBean field) {
		List<ReportFieldTemplateBean> dependants = new ArrayList<ReportFieldTemplateBean>();
		String byTemplate = "FIELD[" + field.getFieldTemplateId() + "]";
		String byField = "FIELDID[" + field.getFieldId() + "]";
		String byColumn = "|COLUMN|" + field.getFieldTemplateId() + "}";
		for (ReportFieldTemplateBean template : report.getReportFieldTemplates().values()) {
			if (template.getAssociatedReportId() == null || Const.ZERO.equals(template.getAssociatedReportId())) continue;
			if (template.getFieldTemplateId().equals(field.getFieldTemplateId())) continue;
			String formula = template.getValidationFunctionName();
			if (formula == null) continue;
			String type = template.getRefRltshpTypeCode();
			if (("CALCFIELD".equals(type) || "CALCFIELDSIMPLE".equals(type)) && (formula.contains(byTemplate) || formula.contains(byField))) {
				dependants.add(template);
			} else if ("CUSTOMFUNCTIONREPORT".equals(type) && formula.contains(byColumn)) {
				dependants.add(template);
			}
		}
		return dependants;
	}

	/**
	 * The fields of a report whose advanced (analytical) function takes a field as a parameter.
	 */
	public static List<ReportFieldBean> getAdvancedFunctionDependents(ReportWrapperBean report, ReportFieldBean field) {
		List<ReportFieldBean> dependants = new ArrayList<ReportFieldBean>();
		String id = String.valueOf(field.getFieldId());
		for (ReportFieldBean other : report.getFields().values()) {
			if (other.getFieldId().equals(field.getFieldId())) continue;
			ReportFieldConverterBean function = report.getAnalyticalFunction(other.getFieldId());
			if (function == null) continue;
			for (ReportFieldParameterBean parameter : report.getReportFieldParameters(function).values()) {
				if (id.equals(parameter.getParameterValue())) {
					dependants.add(other);
					break;
				}
			}
		}
		return dependants;
	}

	// ------------------------------------------------------------------------------------------
	// Related reports, drilling and report commands

	/**
	 * Loads the reports associated with a report (sub queries, co-display, tabbed reports and,
	 * where asked, drill targets) into its related reports, as the user's client organisation sees
	 * them; sub queries of sub queries too.
	 *
	 * @param reload whether reports already loaded are loaded again
	 */
	public static ActionErrors loadRelatedReports(DBAction action, ReportWrapperBean report, SessionBean session, boolean reload) {
		return loadRelatedReports(action, report, session, reload, false);
	}

	/**
	 * @param includeDrill whether the reports drilled through to are loaded too
	 */
	public static ActionErrors loadRelatedReports(DBAction action, ReportWrapperBean report, SessionBean session, boolean reload, boolean includeDrill) {
		Set<Integer> done = new HashSet<Integer>();
		done.add(report.getReportId());
		return loadRelated(action, report, session, reload, includeDrill, done);
	}

	private static ActionErrors loadRelated(DBAction action, ReportWrapperBean report, SessionBean session, boolean reload, boolean includeDrill,
			Set<Integer> done) {
		for (ReportAssociateBean associate : report.getRabList()) {
			String type = associate.getRltshpTypeCode();
			boolean drill = "DRILL".equals(type) || "CONDITIONALDRILL".equals(type) || "DIRECT".equals(type) || "CONDITIONALDIRECT".equals(type)
					|| "DIRECTLINK".equals(type);
			if (drill && !includeDrill) continue;
			Integer childId = associate.getChildReportId();
			if (childId == null || report.getReportId().equals(childId)) continue;
			ReportWrapperBean child = report.getRelatedReports().get(childId);
			if (child == null || reload) {
				child = loadReport(action, childId, session.getPersonSearchIpOrg());
				if (child == null) {
					return errors("error.reports.noreport");
				}
				child.setParent(report);
				report.getRelatedReports().put(childId, child);
			}
			if ("SUBQUERY".equals(type) && done.add(childId)) {
				ActionErrors errors = loadRelated(action, child, session, reload, false, done);
				if (errors != null) return errors;
			}
		}
		return null;
	}

	/**
	 * Runs a report command: DRILL|from|to|DRILL|field=value|fieldV2=value|fieldVALUEUNITCODE=unit
	 * (drill through to a related report with the values of the linked fields), TAB|from|to (show a
	 * tabbed report), PAGE|report|row (show the page from a row on), SORT|report|field|direction
	 * (sort by a field).
	 *
	 * @param reports the reports the command may apply to, by id
	 * @return the id of the report to show next
	 */
	public static Integer doReportCommand(SessionBean session, String command, Map<Integer, ReportWrapperBean> reports) throws ActionErrorsException {
		if (command == null || command.length() == 0) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
		}
		String[] parts = command.split("\\|");
		try {
			String type = parts[0];
			ReportWrapperBean report = reports.get(Integer.valueOf(parts[1]));
			if (report == null) {
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noreport"));
			}
			if ("DRILL".equals(type)) {
				Integer targetId = Integer.valueOf(parts[2]);
				ReportWrapperBean target = report.getRelatedReports().get(targetId);
				if (target == null) {
					target = loadReport(null, targetId, session.getPersonSearchIpOrg());
					if (target == null) throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noreport"));
					report.getRelatedReports().put(targetId, target);
				}
				Map<String, String> values = new HashMap<String, String>();
				for (int i = 4; i < parts.length; i++) {
					int eq = parts[i].indexOf('=');
					if (eq > 0) values.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
				}
				setupReportForDrillThrough(report, target, values, session);
				target.setParent(report);
				target.setResultSet(null);
				reports.put(targetId, target);
				return targetId;
			} else if ("TAB".equals(type)) {
				Integer targetId = Integer.valueOf(parts[2]);
				ReportWrapperBean target = report.getRelatedReports().get(targetId);
				if (target != null) setChildTabbedFilters(report, target);
				return targetId;
			} else if ("PAGE".equals(type)) {
				report.setReportDisplayOffset(Integer.parseInt(parts[2]));
				return report.getReportId();
			} else if ("SORT".equals(type)) {
				// SORT|report|index of the column (the report's fields in their order)|0 ascending, 1 descending
				List<ReportFieldBean> columns = new ArrayList<ReportFieldBean>(report.getFields().values());
				Collections.sort(columns, new Comparator<ReportFieldBean>() {
					public int compare(ReportFieldBean a, ReportFieldBean b) {
						return (a.getSortOrder() == null ? 0 : a.getSortOrder().intValue()) - (b.getSortOrder() == null ? 0 : b.getSortOrder().intValue());
					}
				});
				report.setOverrideSortFieldId(columns.get(Integer.parseInt(parts[2].trim())).getFieldId());
				report.setOverrideSortDirection(parts.length > 3 && "1".equals(parts[3].trim()) ? "DESC" : "ASC");
				report.setResultSet(null);
				return report.getReportId();
			}
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.reports.run"));
		}
	}

	/**
	 * Prepares a report drilled through to from another: the filters it links to take the values
	 * of the linked fields of the row drilled from.
	 *
	 * @param values field id to the first value, field id + "V2" to the second, field id +
	 *            "VALUEUNITCODE" to the unit of the value
	 */
	public static void setupReportForDrillThrough(ReportWrapperBean parent, ReportWrapperBean child, Map<String, String> values, LanguageInfo language) {
		for (ReportAssociateBean associate : parent.getRabList()) {
			if (!child.getReportId().equals(associate.getChildReportId()) || associate.getReportAssociateFields() == null) continue;
			for (ReportAssociateFieldBean link : associate.getReportAssociateFields()) {
				if (link.getParentFieldId() == null || link.getChildFilterId() == null) continue;
				String key = link.getParentFieldId().toString();
				if (!values.containsKey(key)) continue;
				ReportFilterBean filter = filterOf(child, link.getChildFilterId());
				if (filter == null) continue;
				try {
					String unit = values.get(key + "VALUEUNITCODE");
					ReportFilterProcess.setPromptValueData(filter, child, values.get(key), values.get(key + "V2"), unit == null ? filter.getValueUnitCode() : unit);
					filter.setIgnore(values.get(key) == null || values.get(key).length() == 0);
				} catch (Exception e) {
					logger.error("Drill value for filter " + filter.getFilterId() + " not taken: " + e, e);
				}
			}
		}
		child.setLastRunBookmarkId(null);
	}

	/**
	 * Prepares a report drilled through to from the report of a context, with the drill values
	 * as the link sends them: [{"f": field, "v1": value, "v2": value, "vu": unit}].
	 */
	public static void setupReportForDrillThrough(ReportContext context, ReportWrapperBean child, JSONArray drillValues) {
		Map<String, String> values = new HashMap<String, String>();
		if (drillValues != null) {
			for (int i = 0; i < drillValues.length(); i++) {
				JSONObject entry = drillValues.getJSONObject(i);
				String field = String.valueOf(entry.getInt("f"));
				values.put(field, entry.optString("v1", null));
				values.put(field + "V2", entry.optString("v2", null));
				values.put(field + "VALUEUNITCODE", entry.optString("vu", null));
			}
		}
		setupReportForDrillThrough(context.getReport(), child, values, context.getLanguageInfo());
	}

	/**
	 * Gives the filters of a tabbed report that are linked to filters of its parent the parent's
	 * values.
	 */
	public static void setChildTabbedFilters(ReportWrapperBean parent, ReportWrapperBean child) {
		for (ReportAssociateBean associate : parent.getRabList()) {
			if (!child.getReportId().equals(associate.getChildReportId()) || associate.getReportAssociateFields() == null) continue;
			for (ReportAssociateFieldBean link : associate.getReportAssociateFields()) {
				ReportFilterBean childFilter = (link.getChildFilterId() == null) ? null : filterOf(child, link.getChildFilterId());
				ReportFilterBean parentFilter = (link.getParentFieldId() == null) ? null : filterOf(parent, link.getParentFieldId());
				if (childFilter == null || parentFilter == null) continue;
				childFilter.setColumnOperator(parentFilter.getColumnOperator());
				childFilter.setValueDataOne(parentFilter.getValueDataOne());
				childFilter.setValueDataTwo(parentFilter.getValueDataTwo());
				childFilter.setValueUnitCode(parentFilter.getValueUnitCode());
				childFilter.setIgnore(parentFilter.isIgnore());
			}
		}
	}

	/**
	 * The fields a field of a report can be drilled anywhere to: the dimensions of its view by
	 * folder (template id:description), other than the field drilled from and those already
	 * filtered on.
	 *
	 * @param drillField the template id of the field drilled from
	 * @param existingFilter template ids already filtered on (comma separated)
	 */
	public static Map<String, List<String>> generateDrillAnywhereData(MIForm form, ReportWrapperBean report, Integer reportFieldId, String drillField,
			SessionBean session, DBAction action, String existingFilter) {
		Map<String, List<String>> categories = new TreeMap<String, List<String>>();
		Set<String> excluded = new HashSet<String>();
		if (drillField != null) excluded.add(drillField.trim());
		if (existingFilter != null) {
			for (String id : existingFilter.split(",")) excluded.add(id.trim());
		}
		ReportFieldBean field = report.getFields().get(reportFieldId);
		if (field != null) excluded.add(String.valueOf(field.getFieldTemplateId()));
		for (ReportFieldTemplateBean template : report.getReportFieldTemplates().values()) {
			if (!"DIMENSION".equals(template.getFieldTypeCode()) || !"OPEN".equals(template.getStatusCode())) continue;
			if (excluded.contains(String.valueOf(template.getFieldTemplateId()))) continue;
			if (report.getReportView() != null && !session.hasRVAccess(report.getReportView().getViewId(), "READ")) continue;
			String category = (template.getGroupCode() == null) ? "" : template.getGroupCode();
			List<String> list = categories.get(category);
			if (list == null) {
				list = new ArrayList<String>();
				categories.put(category, list);
			}
			list.add(template.getFieldTemplateId() + ":" + template.getShortDescription());
		}
		return categories;
	}

	// ------------------------------------------------------------------------------------------
	// Maps and charts

	private static void pan(HashMap<Integer, Double> origins, HashMap<Integer, Integer> zoomLevels, String extent, int direction) {
		Integer id = Integer.valueOf(0);
		Integer zoom = zoomLevels.get(id);
		if (zoom == null || zoom.intValue() < 1) zoom = Integer.valueOf(1);
		double size = Double.parseDouble(extent);
		double step = size / 4.0 / Math.pow(2.0, zoom.intValue() - 1);
		Double origin = origins.get(id);
		double moved = (origin == null ? 0.0 : origin.doubleValue()) + direction * step;
		origins.put(id, Double.valueOf(Math.max(0.0, moved)));
	}

	/**
	 * Moves the view of a report's map left or right by a quarter of its width (at its zoom).
	 *
	 * @param width the width of the map
	 * @param mode left or right
	 */
	public static void moveLeftOrRight(ReportWrapperBean report, String width, String mode) {
		pan(report.getZoomX(), report.getZoomLevel(), width, "left".equals(mode) ? -1 : 1);
	}

	/**
	 * Moves the view of a report's map up or down by a quarter of its height (at its zoom).
	 *
	 * @param height the height of the map
	 * @param mode up or down
	 */
	public static void moveUpOrDown(ReportWrapperBean report, String height, String mode) {
		pan(report.getZoomY(), report.getZoomLevel(), height, "up".equals(mode) ? -1 : 1);
	}

	/**
	 * Places the chart of a report beside its table: on a side (TOP, RIGHT, BOTTOM, LEFT),
	 * aligned to another (its CHARTALIGN format).
	 */
	public static ActionErrors updateChartPosition(ReportWrapperBean report, String position, String relativeTo, SessionBean session) {
		if (position == null) return errors("error.process.save");
		report.getReportHeader().setChartPlacementCode(position);
		report.setMappedFormat("REPORT|" + report.getReportId() + "|CHARTALIGN", relativeTo);
		ReportDefinitionCache.getInstance().removeReportDefinition(report.getReportId());
		return null;
	}

	/**
	 * Shows or hides a metric (series) of a chart of a report; the last metric shown stays.
	 *
	 * @return whether the metric was toggled
	 */
	public static boolean toggleChartMetric(Integer chartId, ReportWrapperBean report, String metric) {
		List<String> shown = new ArrayList<String>(report.getChartShowSeriesList(chartId));
		if (shown.contains(metric)) {
			if (shown.size() == 1) return false;
			shown.remove(metric);
		} else {
			shown.add(metric);
		}
		report.setChartShowSeriesList(chartId, shown);
		report.setShowMetricsSet(true);
		return true;
	}

	/**
	 * Shows a metric of a chart of a report: the only metric shown (when asked), else toggled.
	 *
	 * @param only whether the metric is then the only one shown
	 */
	public static boolean toggleChartMetric(Integer chartId, ReportWrapperBean report, String metric, boolean only) {
		if (!only) return toggleChartMetric(chartId, report, metric);
		List<String> shown = new ArrayList<String>();
		shown.add(metric);
		report.setChartShowSeriesList(chartId, shown);
		report.setShowMetricsSet(true);
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Annotations and distribution

	/**
	 * Sets the annotations (of the report, its fields and its cells) of a report: the
	 * annotation texts of the report in the user's organisation, by their key.
	 */
	public static ActionErrors loadAnnotations(DBAction action, ReportWrapperBean report, SessionBean session) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Annotations of report");
			Map<Integer, TextEntityBean> texts = new LinkedHashMap<Integer, TextEntityBean>();
			for (TextEntityBean text : new TextEntityManager().selectTextEntities(dba, report.getReportId(), "REPORT", session.getPersonSearchIpOrg(), "TEXT")) {
				if ("ANNOTATION".equals(text.getCommenterRoleCode()) && text.getAnnotationKey() != null && !"DELETED".equals(text.getStatusCode())) {
					texts.put(text.getTextId(), text);
				}
			}
			new TextDataManager().loadTextDatas(dba, texts);
			Map<String, TextEntityBean> annotations = new HashMap<String, TextEntityBean>();
			for (TextEntityBean text : texts.values()) {
				annotations.put(text.getAnnotationKey(), text);
			}
			report.setAnnotations(annotations);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	private static Map<String, String> keyValues(String key) {
		Map<String, String> values = new HashMap<String, String>();
		if (key == null) return values;
		for (String part : key.split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0) values.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
		return values;
	}

	private static java.util.Date keyDate(String value) {
		if (value == null || value.length() == 0) return null;
		try {
			return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
		} catch (Exception e) {
			return null;
		}
	}

	private static ArrayList<Integer> keyIds(String value) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (value == null) return ids;
		for (String id : value.split("\\.")) {
			if (id.trim().matches("\\d+")) ids.add(Integer.valueOf(id.trim()));
		}
		return ids;
	}

	/**
	 * Sets the date annotations of a report (and its charts): its date annotation texts, whose key
	 * holds their dates (start, end: yyyy-MM-dd), date type, visibility, level, colour, tag, filter
	 * and the users and groups (ids separated by dots) they are shown to; then which of them the
	 * user sees.
	 */
	public static ActionErrors loadDateAnnotations(DBAction action, ReportWrapperBean report, SessionBean session) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Date annotations of report");
			Map<Integer, TextEntityBean> texts = new LinkedHashMap<Integer, TextEntityBean>();
			for (TextEntityBean text : new TextEntityManager().selectTextEntities(dba, report.getReportId(), "REPORT", session.getPersonSearchIpOrg(), "DATEANNOTATION")) {
				if (!"DELETED".equals(text.getStatusCode())) texts.put(text.getTextId(), text);
			}
			new TextDataManager().loadTextDatas(dba, texts);
			HashMap<Integer, DateAnnotation> annotations = new HashMap<Integer, DateAnnotation>();
			for (TextEntityBean text : texts.values()) {
				Map<String, String> key = keyValues(text.getAnnotationKey());
				DateAnnotation annotation = new DateAnnotation(text.getTextId().intValue(), text.getText(), key.get("datetype"), keyDate(key.get("start")),
						keyDate(key.get("end")), text, key.get("visibility"), key.get("level"), key.get("colour"), key.get("tag"),
						!report.getReportId().equals(text.getSourceId()), key.get("filter"), key.get("filterval"), key.get("filterdisplay"),
						keyIds(key.get("users")), keyIds(key.get("groups")), null);
				annotations.put(text.getTextId(), annotation);
			}
			report.setDateAnnotations(annotations);
			setupDateAnnotationVisibility(null, session.getPersonSearchIpOrg(), report, session);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets which date annotations of a report the user sees: public ones, the user's own, those
	 * shown to the user or to a group of the user; of those, only the ones whose tag and level
	 * are shown (where the form says which tags and level are).
	 */
	public static void setupDateAnnotationVisibility(MIForm form, Integer ipOrg, ReportWrapperBean report, SessionBean session) {
		if (report.getDateAnnotations() == null) return;
		Integer ipPerson = session.getPrsnBean().getIpPerson();
		List<Integer> groups = new ArrayList<Integer>();
		loadUserGroups(null, ipPerson, groups);
		String key = String.valueOf(report.getReportId());
		Map<String, String> tags = (form == null || form.getAnnoTagDisplay() == null) ? null : form.getAnnoTagDisplay().get(key);
		String level = (form == null || form.getAnnoLevelDisplay() == null) ? null : form.getAnnoLevelDisplay().get(key);
		for (DateAnnotation annotation : report.getDateAnnotations().values()) {
			boolean visible = "PUBLIC".equals(annotation.getVisibility()) || annotation.getTeb() == null || ipPerson.equals(annotation.getTeb().getIpPerson());
			if (!visible && annotation.getVisToUsers() != null) visible = annotation.getVisToUsers().contains(ipPerson);
			if (!visible && annotation.getVisToGroups() != null) {
				for (Integer group : annotation.getVisToGroups()) {
					if (groups.contains(group)) visible = true;
				}
			}
			if (visible && tags != null && annotation.getTag() != null && !"true".equals(tags.get(annotation.getTag()))) visible = false;
			if (visible && level != null && !"ALL".equals(level) && annotation.getLevel() != null && !level.equals(annotation.getLevel())) visible = false;
			annotation.setVisible(visible);
		}
	}

	/**
	 * Adds an annotation tag (upper case letters and digits) to an organisation's tags.
	 *
	 * @return false when the organisation has the tag already
	 */
	public static boolean saveAnnoTag(Integer ipOrg, String tag) {
		if (tag == null) return false;
		String code = tag.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
		if (code.length() == 0 || OrgCache.getInstance().getOrgRefCode(ipOrg, "TAG", code) != null) return false;
		DBAction dba = null;
		try {
			dba = new DBAction("Save annotation tag");
			OrgReferenceCodeBean bean = new OrgReferenceCodeBean();
			bean.setIpOrg(ipOrg);
			bean.setRefTypeCode("TAG");
			bean.setRefCode(code);
			bean.setRefVersion("1");
			bean.setScreenSortOrder(Integer.valueOf(OrgCache.getInstance().getOrgRefCodes(ipOrg, "TAG").size() + 1));
			new OrgReferenceCodeManager().insertOrgReferenceCode(dba, bean);
			dba.commit();
			OrgCache.getInstance().refreshRefCodeCaches();
			return true;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return false;
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sends a report to people's inboxes (the members of groups among them), with a message;
	 * as a snapshot of its result where asked.
	 *
	 * @param inbox whether it goes to the inbox
	 * @param viewType SNAPSHOT for a snapshot of the result, else the report itself
	 */
	public static ActionErrors distributeReport(ReportWrapperBean report, SessionBean session, Collection<PersonSearchBean> recipients, boolean inbox,
			String message, String viewType) {
		DBAction dba = null;
		try {
			dba = new DBAction("Distribute report " + report.getReportId());
			Set<Integer> people = new HashSet<Integer>();
			for (PersonSearchBean recipient : recipients) {
				if ("GROUP".equals(recipient.getSubjectType())) {
					for (AccessGroupFlatBean member : new AccessGroupFlatManager().selectAccessGroupPeople(dba, recipient.getIpPerson(), true, true)) {
						people.add(member.getIpPerson());
					}
				} else if (recipient.getIpPerson() != null) {
					people.add(recipient.getIpPerson());
				}
			}
			Integer instanceId = null;
			if ("SNAPSHOT".equals(viewType)) {
				ReportInstanceBean snapshot = BookmarkProcess.createSnapshot(dba, report, report.getReportHeader().getReportName(), message, true, null,
						session.getPersonSearchIpOrg(), session.getPrsnBean().getIpPerson(), null);
				if (snapshot != null) instanceId = snapshot.getReportInstanceId();
			}
			Integer textId = null;
			if (message != null && message.trim().length() > 0) {
				TextEntityBean text = new TextEntityBean();
				text.setSourceId(report.getReportId());
				text.setSourceTypeCode("REPORT");
				text.setIpOrg(session.getPersonSearchIpOrg());
				text.setIpPerson(session.getPrsnBean().getIpPerson());
				text.setStatusCode("OPEN");
				text.setTextTypeCode("INBOX");
				text.setAccessCode("GLOBAL");
				ActionErrors errors = new TextProcess().saveText(dba, null, message, text);
				if (errors != null) throw new ActionErrorsException(errors);
				textId = text.getTextId();
			}
			PersonFavouriteManager manager = new PersonFavouriteManager();
			for (Integer ipPerson : people) {
				PersonFavouriteBean favourite = new PersonFavouriteBean();
				favourite.setIpPerson(ipPerson);
				favourite.setContentTypeCode("REPORT");
				favourite.setContentId(report.getReportId());
				favourite.setFavouriteTypeCode(inbox ? "INBOX" : "FAVOURITE");
				favourite.setPortletStatusCode("UNREAD");
				favourite.setCreateByCode("DISTRIBUTE");
				favourite.setCreatorId(session.getPrsnBean().getIpPerson());
				favourite.setInstanceId(instanceId);
				favourite.setTextEntityId(textId);
				favourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
				favourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				manager.insertPersonFavourite(dba, favourite);
			}
			dba.commit();
			Map<String, Object> details = new HashMap<String, Object>();
			details.put("report", report.getReportId());
			details.put("recipients", people.size());
			createEvent(null, "REPORT", "RPTDISTRIBUTE", details, session.getPrsnBean().getIpPerson(), report.getReportId(), session.getOrgBean().getIpOrg(),
					session.getRemoteHost(), report.getReportId());
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Saving parts of reports

	/**
	 * Applies the changes to alerts of a report: deleted alerts (change status 3) leave their
	 * fields, new alerts get ids; with a connection the alerts and their filters are stored too
	 * (inserted, updated or deleted by their change status).
	 */
	public static ActionErrors saveAlerts(DBAction action, ReportWrapperBean report, ArrayList alerts) {
		try {
			ReportAlertManager alertManager = new ReportAlertManager();
			ReportFilterManager filterManager = new ReportFilterManager();
			Integer reportId = report.getReportId();
			for (Object o : new ArrayList<Object>(alerts)) {
				ReportAlertBean alert = (ReportAlertBean) o;
				byte change = alert.getEBChangeStat();
				if (change == EntityBean.EBC_DELETE) {
					ReportFieldBean field = report.getFields().get(alert.getFieldId());
					if (field != null) field.getAlerts().remove(alert);
					alerts.remove(alert);
					if (action != null && alert.getAlertId() != null) {
						filterManager.deleteAlerts(action, reportId, alert.getAlertId());
						alertManager.deleteReportAlert(action, alert.getAlertId());
					}
					continue;
				}
				if (alert.getAlertId() == null) {
					alert.setAlertId(action == null ? getNextSequenceId() : SeqManager.getNextObjectiveId(action));
				}
				alert.setReportId(reportId);
				// The alert is the field's: it takes the place of the field's alert of the same id.
				ReportFieldBean alertField = report.getFields().get(alert.getFieldId());
				if (alertField != null) {
					for (int i = alertField.getAlerts().size() - 1; i >= 0; i--) {
						if (alert.getAlertId().equals(alertField.getAlerts().get(i).getAlertId())) alertField.getAlerts().remove(i);
					}
					alertField.getAlerts().add(alert);
				}
				if (alert.getLogicFilters() != null) {
					for (ReportFilterBean filter : alert.getLogicFilters()) {
						filter.setAlertId(alert.getAlertId());
						filter.setReportId(reportId);
						if (filter.getFilterAlertCode() == null) filter.setFilterAlertCode("ALERT");
						if (filter.getFilterId() == null) {
							filter.setFilterId(action == null ? getNextSequenceId() : SeqManager.getNextObjectiveId(action));
						}
						if (filter.getFilterUUID() == null) filter.setFilterUUID(UUID.randomUUID().toString());
					}
				}
				if (action != null) {
					if (change == EntityBean.EBC_INSERT) {
						alertManager.insertReportAlert(action, alert);
					} else if (change == EntityBean.EBC_UPDATE) {
						alertManager.updateReportAlert(action, alert);
					}
					filterManager.deleteAlerts(action, reportId, alert.getAlertId());
					if (alert.getLogicFilters() != null) {
						for (ReportFilterBean filter : alert.getLogicFilters()) {
							filterManager.insertReportFilter(action, filter);
							filter.resetEBChangeStat();
						}
					}
					alert.resetEBChangeStat();
				}
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		}
	}

	/**
	 * Sets how the simple (colour) alerts of a field show: display type, format, value type
	 * and the field their values are compared with.
	 */
	public static ActionErrors saveSimpleAlerts(ReportWrapperBean report, ArrayList<ReportAlertBean> alerts, Integer fieldId, String displayType,
			String formatCode, String valueTypeCode, Integer compareFieldId) {
		for (ReportAlertBean alert : alerts) {
			if (alert.getEBChangeStat() == EntityBean.EBC_DELETE || !fieldId.equals(alert.getFieldId())) continue;
			alert.setDisplayType(displayType);
			alert.setFormatCode(formatCode);
			alert.setValueTypeCode(valueTypeCode);
			if (alert.getLogicFilters() != null) {
				for (ReportFilterBean filter : alert.getLogicFilters()) {
					filter.setCompareFieldId(compareFieldId);
				}
			}
		}
		return saveAlerts(null, report, alerts);
	}

	/**
	 * Stores a filter: a new filter (with a new id and UUID where it has none), or the changes
	 * to a stored one.
	 */
	public static ActionErrors saveFilter(DBAction action, ReportFilterBean filter, boolean isNew) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Save filter");
			ReportFilterManager manager = new ReportFilterManager();
			if (isNew) {
				if (filter.getFilterId() == null) filter.setFilterId(SeqManager.getNextObjectiveId(dba));
				if (filter.getFilterUUID() == null) filter.setFilterUUID(UUID.randomUUID().toString());
				manager.insertReportFilter(dba, filter);
			} else {
				manager.updateReportFilter(dba, filter);
			}
			filter.resetEBChangeStat();
			if (action == null) dba.commit();
			return null;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Stores an entity (report) of a dashboard by its change status: inserted, updated or
	 * deleted.
	 */
	public static ActionErrors saveGroupEntity(DBAction action, ReportGroupEntityBean entity, SessionBean session) {
		try {
			ReportGroupEntityManager manager = new ReportGroupEntityManager();
			switch (entity.getEBChangeStat()) {
				case EntityBean.EBC_UPDATE:
					manager.updateReportGroupEntity(action, entity);
					break;
				case EntityBean.EBC_INSERT:
					manager.insertReportGroupEntity(action, entity);
					break;
				case EntityBean.EBC_DELETE:
					manager.deleteReportGroupEntity(action, entity);
					break;
				default:
					break;
			}
			entity.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		}
	}

	/**
	 * Stores the order (and settings) of the fields of a report.
	 */
	public static ActionErrors saveReportFields(ReportWrapperBean report) {
		if (!"DRAFT".equals(report.getReportHeader().getReportStatusCode()) && !"OPEN".equals(report.getReportHeader().getReportStatusCode())) {
			return null;
		}
		DBAction dba = null;
		try {
			dba = new DBAction("Save fields of report " + report.getReportId());
			ReportFieldManager manager = new ReportFieldManager();
			for (ReportFieldBean field : report.getFields().values()) {
				manager.updateReportField(dba, field);
				field.resetEBChangeStat();
			}
			dba.commit();
			ReportDefinitionCache.getInstance().removeReportDefinition(report.getReportId());
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Stores the refresh schedule of a report (a MIREPORT task on its REPORTID); a report run by
	 * hand has none.
	 */
	public static ActionErrors saveTaskSchedule(DBAction action, ReportWrapperBean report) {
		try {
			ReportHeaderBean header = report.getReportHeader();
			TaskScheduleManager manager = new TaskScheduleManager();
			ArrayList<TaskScheduleBean> existing = manager.selectTaskSchedules(action, "MIREPORT", "REPORTID", header.getReportId());
			TaskScheduleBean schedule = report.getRefresh().getTsb();
			if ("MANUAL".equals(header.getScheduleTypeCode()) || schedule == null) {
				if (!existing.isEmpty()) manager.deleteTaskSchedule(action, "MIREPORT", "REPORTID", header.getReportId(), header.getIpOrg());
				return null;
			}
			report.getRefresh().consolidate();
			schedule.setScheduleSubjectCode("MIREPORT");
			schedule.setScheduleUnitCode("REPORTID");
			schedule.setScheduleUnitId(header.getReportId());
			schedule.setIpOrg(header.getIpOrg());
			if (existing.isEmpty()) {
				manager.insertTaskSchedule(action, schedule);
			} else {
				manager.updateTaskSchedule(action, schedule);
			}
			schedule.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.save");
		}
	}

	/**
	 * Saves a copy of a report (as it is now, filter values included) under a new name,
	 * description and category: public (corporate) or private to the given people and groups,
	 * with the given tags.
	 *
	 * @return the id of the copy
	 */
	public static Integer saveReportAs(DBAction action, ReportWrapperBean report, String name, String description, String category,
			String subCategory, boolean isPublic, ArrayList<PersonSearchBean> people, Set<String> tags, SessionBean session) throws ActionErrorsException {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Save report as " + name);
			Integer copyId = new CopyReportProcess(dba, report, session, CopyMode.COPY).copyReport();
			ReportHeaderManager headerManager = new ReportHeaderManager();
			ReportHeaderBean header = headerManager.selectReportHeader(dba, copyId);
			header.setReportName(name);
			header.setReportDescription(description);
			header.setCategoryCode(category);
			header.setSubCategoryCode(subCategory);
			header.setReportStatusCode("OPEN");
			header.setIpOwner(session.getPrsnBean().getIpPerson());
			header.setIpLastModifier(session.getPrsnBean().getIpPerson());
			header.setExternalAccessCode(isPublic ? "CORPORATE" : "PERSONAL");
			headerManager.updateReportHeader(dba, header);
			if (!isPublic && people != null) {
				AccessLevelManager levels = new AccessLevelManager();
				for (PersonSearchBean person : people) {
					AccessLevelBean level = new AccessLevelBean();
					level.setEntityTypeCode("PRIVATEREPORT");
					level.setEntityId(copyId);
					level.setAccessSubjectCode("GROUP".equals(person.getSubjectType()) ? "GROUP" : "PERSON");
					level.setAccessGroupId(person.getIpPerson());
					level.setAccessLevelCode(person.getAccessLevel() == null ? "READ" : person.getAccessLevel());
					levels.insertAccessLevel(dba, level);
				}
			}
			if (tags != null) {
				for (String tag : tags) {
					ContentTagBean bean = new ContentTagBean();
					bean.setIpOrg(session.getPersonSearchIpOrg());
					bean.setEntityTypeCode("REPORT");
					bean.setEntityId(copyId);
					bean.setTagCode(tag);
					ContentTagManager.insertContentTag(dba, bean);
				}
			}
			if (action == null) dba.commit();
			createEvent(null, "REPORT", "RPTSAVEAS", java.util.Collections.singletonMap("source", report.getReportId()),
					session.getPrsnBean().getIpPerson(), copyId, session.getOrgBean().getIpOrg(), session.getRemoteHost(), copyId);
			return copyId;
		} catch (ActionErrorsException e) {
			if (action == null) rollback(dba);
			throw e;
		} catch (Exception e) {
			if (action == null) rollback(dba);
			throw new ActionErrorsException(failed(e, "error.process.save"));
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// New reports

	/**
	 * Checks that the user may create a report: the role's create right on reports and a
	 * category the user may add to.
	 */
	public static ActionErrors preInitReport(MIForm form, SessionBean session) {
		if (!session.getCurrRole().isCRUD("MIREPORT", "C")) {
			return errors("error.reports.noaccess.create");
		}
		Map<String, String> codes = new HashMap<String, String>();
		if (!categoryForNew(session, form.getIpOrg() == null ? session.getPersonSearchIpOrg() : form.getIpOrg(), codes)) {
			return errors("error.reports.clone.category");
		}
		return null;
	}

	/**
	 * Puts a new draft report on the form (the report the user starts to build): a header with
	 * the defaults of new reports in a category the user may add to, owned by the user (or the
	 * organisation, for a user who creates corporate reports); and the user's default view.
	 */
	public static void setupNewRwbForInit(MIForm form, SessionBean session, HttpServletRequest request) throws ActionErrorsException {
		ActionErrors errors = preInitReport(form, session);
		if (errors != null) throw new ActionErrorsException(errors);
		Integer ipOrg = (form.getIpOrg() == null) ? session.getPersonSearchIpOrg() : form.getIpOrg();
		Map<String, String> codes = new HashMap<String, String>();
		categoryForNew(session, ipOrg, codes);
		ReportWrapperBean report = new ReportWrapperBean(session.getPersonSearchIpOrg());
		ReportHeaderBean header = new ReportHeaderBean();
		header.setIpOrg(ipOrg);
		header.setCategoryCode(codes.get("CATEGORY"));
		header.setSubCategoryCode(codes.get("SUBCATEGORY"));
		header.setRoleCode("OPERATIONAL");
		header.setActionFamilyCode("JAVA");
		header.setDataOutputCode("COLUMN");
		header.setRelatedReportsFlag(false);
		header.setReportTemplateCode("REPORTANDCHART");
		header.setMaxRowReturnedCount(Const.ZERO);
		if (session.getCurrRole().isCRUD("REPORTCORPORATE", "C")) {
			header.setExternalAccessCode("CORPORATE");
			header.setIpOwner(ipOrg);
		} else {
			header.setExternalAccessCode("PERSONAL");
			header.setIpOwner(session.getPrsnBean().getIpPerson());
		}
		header.setIpCreator(session.getPrsnBean().getIpPerson());
		header.setIpLastModifier(session.getPrsnBean().getIpPerson());
		header.setReportName(request == null ? UtilString.getResourceString("mi.text.draftreport") : UtilString.getResourceString(request, "mi.text.draftreport"));
		header.setUpdateTypeCode("DUPLICATE");
		header.setReportStatusCode("DRAFT");
		header.setRowGrandTotalFlag(false);
		header.setColumnGrandTotalFlag(false);
		header.setDisplayMethodCode("DASHBOARD");
		header.setBroadcastAccessCode("NONE");
		header.setScheduleTypeCode("MANUAL");
		report.setReportHeader(header);
		form.setRwb(report);
		String defaultView = (session.getUserConfigMap() == null) ? null : session.getUserConfigMap().get("DEFAULTVIEW");
		if (defaultView != null && defaultView.trim().matches("\\d+")) {
			form.setDefaultViewId(Integer.valueOf(defaultView.trim()));
		}
	}

	/**
	 * Sets up the new report on the form for its kind and data: an ad hoc report or not, its
	 * kind (JAVA for a report on a view, SQL, MDX ...), its view (with the view's fields) and
	 * source.
	 *
	 * @param defaultViewId the user's default view (kept on the form)
	 * @param fileComment the comment of an uploaded file the report is built on (its description)
	 * @throws Exception "mi.text.datasource.unavailable.name" when the source cannot be reached
	 */
	public static void setupRwbForNewReport(MIForm form, SessionBean session, boolean adhoc, String reportType, Integer viewId, Integer sourceId,
			Integer defaultViewId, String fileComment) throws Exception {
		ReportWrapperBean report = form.getRwb();
		if (report == null || report.getReportHeader() == null) {
			setupNewRwbForInit(form, session, null);
			report = form.getRwb();
		}
		ReportHeaderBean header = report.getReportHeader();
		header.setActionFamilyCode(reportType == null ? "JAVA" : reportType);
		header.setRoleCode(adhoc ? "ADHOC" : "OPERATIONAL");
		if (defaultViewId != null) form.setDefaultViewId(defaultViewId);
		if (fileComment != null) header.setReportDescription(fileComment);
		Integer source = sourceId;
		if (isSet(viewId)) {
			ReportViewBean view = ViewCache.getInstance().getReportView(null, viewId);
			if (view == null) throw new ActionErrorsException(errors("error.reports.noview"));
			header.setViewId(viewId);
			report.setReportView(view);
			source = view.getSourceId();
			Map<Integer, ReportFieldTemplateBean> templates = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<Integer, ReportFieldTemplateBean> viewTemplates = ViewCache.getInstance().getReportFieldTemplates(null, viewId, null, true);
			if (viewTemplates != null) {
				for (ReportFieldTemplateBean template : viewTemplates.values()) {
					templates.put(template.getFieldTemplateId(), template.duplicate());
				}
			}
			report.setReportFieldTemplates(templates);
		}
		if (isSet(source)) {
			header.setSourceId(source);
			if (!DBConnectionManager.isDatasouceAvailable(source)) {
				throw new Exception("mi.text.datasource.unavailable.name");
			}
			DBAction dba = null;
			try {
				dba = new DBAction("Source of new report");
				report.setSource(DBConnectionManager.getInstance().getReportViewSourceBean(dba, source));
				if (isSet(viewId)) {
					// the converters and parameters of the view's fields, as a stored report loads them
					report.setConverters(new ReportFieldConverterManager().selectReportFieldConverters(dba, viewId, null));
					report.setReportFieldParameters(new ReportFieldParameterManager().selectReportFieldParameters(dba, viewId, null));
				}
			} finally {
				DBAction.safeDisconnect(dba, logger);
			}
		}
		if (!adhoc) checkAndSetAdHoc(header, session);
		if (header.getReportId() == null) {
			// The draft is stored now: the edit steps that follow find it under its id.
			ActionErrors saved = ReportHeaderProcess.saveReportHeader(form);
			if (saved != null) throw new ActionErrorsException(saved);
		}
	}

	/**
	 * Stores the user's default view (for new reports).
	 */
	public static ActionErrors updateDefaultView(MIForm form, SessionBean session) {
		DBAction dba = null;
		try {
			dba = new DBAction("Default view");
			PersonConfigurationManager manager = new PersonConfigurationManager();
			PersonConfigurationBean criteria = new PersonConfigurationBean();
			criteria.setIpPerson(session.getPrsnBean().getIpPerson());
			criteria.setConfigTypeCode("USERCONFIG");
			criteria.setConfigCode("DEFAULTVIEW");
			PersonConfigurationBean existing = manager.selectPersonConfiguration(dba, criteria);
			String value = (form.getDefaultViewId() == null) ? null : form.getDefaultViewId().toString();
			if (existing == null) {
				criteria.setConfigData(value);
				manager.insertPersonConfiguration(dba, criteria);
			} else {
				existing.setConfigData(value);
				manager.updatePersonConfiguration(dba, existing);
			}
			dba.commit();
			if (session.getUserConfigMap() != null) session.getUserConfigMap().put("DEFAULTVIEW", value);
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Lists for the forms

	/**
	 * Sets the form's list of the open user groups of its organisation.
	 */
	public static ActionErrors loadGroups(DBAction action, MIForm form) {
		return loadGroups(action, form, null, true);
	}

	public static ActionErrors loadGroups(DBAction action, MIForm form, boolean openOnly) {
		return loadGroups(action, form, null, openOnly);
	}

	/**
	 * Sets the form's list of the user groups of its organisation (of one type where given).
	 *
	 * @param openOnly whether only open groups are listed
	 */
	public static ActionErrors loadGroups(DBAction action, MIForm form, String groupTypeCode, boolean openOnly) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load groups");
			form.setGroups(new AccessGroupManager().selectAccessGroups(dba, form.getIpOrg(), groupTypeCode, null, openOnly ? "OPEN" : null));
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's views: the open views of its organisation (and primary organisation) the
	 * user can read.
	 */
	public static ActionErrors loadViews(DBAction action, MIForm form, SessionBean session) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Load views");
			Map<Integer, ReportViewBean> views = new LinkedHashMap<Integer, ReportViewBean>();
			for (ReportViewBean view : new ReportViewManager().selectAllReportViews(dba, form.getIpPrimaryOrg(), form.getIpOrg())) {
				if ("OPEN".equals(view.getViewStatusCode()) && session.hasRVAccess(view.getViewId(), "READ")) {
					views.put(view.getViewId(), view);
				}
			}
			form.setViewMap(views);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's view categories: "organisation|category" to the category's description,
	 * for the organisations of the form's sources (and the form's organisations).
	 *
	 * @param withOrganisation whether the descriptions name the organisation too
	 */
	public static ActionErrors loadViewCatDescs(MIForm form, boolean withOrganisation) {
		try {
			OrgCache orgCache = OrgCache.getInstance();
			List<Integer> orgs = new ArrayList<Integer>();
			if (form.getIpPrimaryOrg() != null) orgs.add(form.getIpPrimaryOrg());
			if (form.getIpOrg() != null && !orgs.contains(form.getIpOrg())) orgs.add(form.getIpOrg());
			if (form.getDataSourceList() != null) {
				for (ReportViewSourceBean source : form.getDataSourceList().values()) {
					if (source.getIpOrg() != null && !orgs.contains(source.getIpOrg())) orgs.add(source.getIpOrg());
				}
			}
			Map<String, String> descriptions = new TreeMap<String, String>();
			for (Integer ipOrg : orgs) {
				for (RefCodeUtilBean category : orgCache.getOrgRefCodes(ipOrg, "VIEWCATEGORY")) {
					String text = category.getValue3();
					if (withOrganisation) text = orgCache.getOrgName(ipOrg) + " - " + text;
					descriptions.put(ipOrg + "|" + category.getValue2(), text);
				}
			}
			form.setViewCatDescs(descriptions);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		}
	}

	/**
	 * Sets the form's data sources: those of its organisations that are not deleted and that
	 * the user has access to; and the form's list of views: the views (of any status) of those
	 * sources.
	 */
	public static ActionErrors loadDataSources(MIForm form, SessionBean session) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load data sources");
			Map<Integer, ReportViewSourceBean> sources = new LinkedHashMap<Integer, ReportViewSourceBean>();
			for (ReportViewSourceBean source : new ReportViewSourceManager().selectAllReportViewSources(dba, form.getIpPrimaryOrg(), form.getIpOrg()).values()) {
				if ("DELETED".equals(source.getAccessCode())) continue;
				if (session.checkSourceAccess(source.getSourceId(), "READ")) sources.put(source.getSourceId(), source);
			}
			form.setDataSourceList(sources);
			List<ReportViewBean> views = new ArrayList<ReportViewBean>();
			for (ReportViewBean view : new ReportViewManager().selectAllReportViews(dba, form.getIpPrimaryOrg(), form.getIpOrg())) {
				if (sources.containsKey(view.getSourceId())) views.add(view);
			}
			form.setReportViewList(views);
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Loads again what the user may read and change (categories, views, sources).
	 */
	public static ActionErrors refreshReportAccess(DBAction action, SessionBean session) {
		return LogonProcess.refreshUserAccess(action, session);
	}

	/**
	 * Loads again what the user may read and change; the form's lists of reports and favourites
	 * are read again when next shown.
	 */
	public static ActionErrors refreshReportAccess(DBAction action, MIForm form, SessionBean session) {
		ActionErrors errors = refreshReportAccess(action, session);
		if (errors != null) return errors;
		if (form != null) {
			form.setReloadReports(true);
			form.setReloadFavourites(true);
		}
		return null;
	}

	/**
	 * The reports (of an organisation) that can fill access filters: those that find the
	 * search text.
	 */
	public static List<ReportHeaderBean> searchForSourceFilterReports(DBAction action, Integer ipOrg, Integer otherIpOrg, String searchText) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Access filter reports");
			ReportHeaderManager manager = new ReportHeaderManager();
			List<Integer> ids = manager.findSourceFilterReports(dba, ipOrg, otherIpOrg, searchText);
			return new ArrayList<ReportHeaderBean>(manager.selectReportHeadersById(dba, ids).values());
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return new ArrayList<ReportHeaderBean>();
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Whether views of a source keep the catalog of their tables (the database needs it to
	 * select from them).
	 */
	public static boolean shouldSaveCatalogForView(DBAction action, Integer sourceId) {
		try {
			JDBCInfo info = DBConnectionManager.getInstance().getJDBCInfo(sourceId);
			return info != null && info.requiresCatalogPrefixForSelect();
		} catch (Exception e) {
			logger.warn("No catalog setting of source " + sourceId + ": " + e);
			return false;
		}
	}

	/**
	 * Makes the description of a new element of a view unique among the view's elements: a
	 * number is added, " (2)", " (3)" ...
	 */
	public static void ensureUniqueViewDesc(DBAction action, ReportViewBean view, Collection elements) {
		String base = view.getViewDescription();
		if (base == null) return;
		String description = base;
		int number = 1;
		while (descriptionTaken(view, elements, description)) {
			number++;
			description = base + " (" + number + ")";
		}
		view.setViewDescription(description);
	}

	private static boolean descriptionTaken(ReportViewBean view, Collection elements, String description) {
		for (Object o : elements) {
			ReportViewBean other = ((ViewElementWrapperBean) o).getReportView();
			if (other != null && other != view && description.equalsIgnoreCase(other.getViewDescription())) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Output of reports

	/** Makes sure the report of a context has a result: runs it when it has none. */
	private static boolean ensureResult(ReportContext context) {
		if (context.getReport().getResultSet() != null) return true;
		if (MIReportGeneratorProcess.runReport(context, null, false) != null) return false;
		return context.getReport().getResultSet() != null;
	}

	/**
	 * The shown columns of a report's result and its rows (formatted values), heading row first.
	 */
	private static List<String[]> resultRows(ReportContext context) {
		List<String[]> rows = new ArrayList<String[]>();
		if (!ensureResult(context)) return rows;
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		Integer[] fieldIds = resultSet.getFieldIds();
		List<Integer> columns = new ArrayList<Integer>();
		for (int c = 0; c < fieldIds.length; c++) {
			ReportFieldBean field = report.getFields().get(fieldIds[c]);
			if (field == null || Boolean.TRUE.equals(field.getHideFlag())) continue;
			try {
				if (!report.isFieldDisplay(field)) continue;
			} catch (Exception e) {
				// a field without a template is shown
			}
			columns.add(Integer.valueOf(c));
		}
		String[] heading = new String[columns.size()];
		for (int i = 0; i < heading.length; i++) {
			heading[i] = resultSet.getColumnLabels()[columns.get(i).intValue()];
		}
		rows.add(heading);
		ReportDataValue[][] data = resultSet.getSection(-1).getData();
		for (ReportDataValue[] values : data) {
			String[] row = new String[columns.size()];
			for (int i = 0; i < row.length; i++) {
				ReportDataValue value = values[columns.get(i).intValue()];
				row[i] = (value == null || value.getFormattedValue() == null) ? "" : value.getFormattedValue();
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A Jasper or BIRT report exported by its own engine (run first when it has no run yet): for
	 * Jasper "pdf", "csv", "txt", "xlsx" or "docx"; for BIRT the format of one of its emitters.
	 *
	 * @return the file; null for any other report or when it cannot be made
	 */
	public static byte[] exportDesignReport(ReportContext context, String format) {
		ReportWrapperBean report = context.getReport();
		String family = report.getReportHeader().getActionFamilyCode();
		if (!"JASPER".equals(family) && !"BIRT".equals(family)) return null;
		try {
			if (report.getDataSet() == null) MIReportGeneratorProcess.runReport(context, null, false);
			if (report.getDataSet() instanceof BirtDataSet) return MIBIRTProcess.exportBirt(report, format);
			if (!(report.getDataSet() instanceof JasperDataSet)) return null;
			SimpleExporterInput input = new SimpleExporterInput(((JasperDataSet) report.getDataSet()).getJasperPrint());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if ("csv".equals(format) || "txt".equals(format)) {
				JRAbstractExporter<?, ?, WriterExporterOutput, ?> exporter = "csv".equals(format) ? new JRCsvExporter() : new JRTextExporter();
				if (exporter instanceof JRTextExporter) {
					SimpleTextReportConfiguration text = new SimpleTextReportConfiguration();
					text.setCharWidth(Float.valueOf(7f));
					text.setCharHeight(Float.valueOf(14f));
					((JRTextExporter) exporter).setConfiguration(text);
				}
				exporter.setExporterInput(input);
				exporter.setExporterOutput(new SimpleWriterExporterOutput(out, "UTF-8"));
				exporter.exportReport();
			} else {
				JRAbstractExporter<?, ?, OutputStreamExporterOutput, ?> exporter = "pdf".equals(format) ? new JRPdfExporter()
						: "xlsx".equals(format) ? new JRXlsxExporter() : new JRDocxExporter();
				exporter.setExporterInput(input);
				exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter.exportReport();
			}
			return out.toByteArray();
		} catch (Exception e) {
			logger.error("Export of report " + report.getReportId() + " to " + format + " not made: " + e, e);
			return null;
		}
	}

	/**
	 * The result of a report as comma separated values (UTF-8): a heading line, then a line per
	 * row; values with commas, quotes or line breaks are quoted.
	 */
	public static byte[] renderCsv(ReportContext context) {
		byte[] design = exportDesignReport(context, "csv");
		if (design != null) return design;
		StringBuilder csv = new StringBuilder();
		for (String[] row : resultRows(context)) {
			for (int i = 0; i < row.length; i++) {
				if (i > 0) csv.append(',');
				String value = row[i];
				if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
					csv.append('"').append(value.replace("\"", "\"\"")).append('"');
				} else {
					csv.append(value);
				}
			}
			csv.append("\r\n");
		}
		return csv.toString().getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * The result of a report as tab separated text (UTF-8); tabs and line breaks in values become
	 * spaces.
	 */
	public static byte[] renderText(ReportContext context) {
		byte[] design = exportDesignReport(context, "txt");
		if (design != null) return design;
		StringBuilder text = new StringBuilder();
		for (String[] row : resultRows(context)) {
			for (int i = 0; i < row.length; i++) {
				if (i > 0) text.append('\t');
				text.append(row[i].replaceAll("[\t\r\n]", " "));
			}
			text.append("\r\n");
		}
		return text.toString().getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * A report as a PDF document in the page size and orientation of a layout: its name,
	 * description and filters (for a report on its own), its charts and table; and the reports
	 * shown with it (tabbed), where the layout says so.
	 *
	 * @param dashboard whether the report is part of a dashboard (no heading of its own)
	 * @param immediate whether a report without a result is run first
	 * @return the document, or null when it cannot be made
	 */
	public byte[] exportPdf(ReportContext context, PdfLayoutModel layout, boolean dashboard, boolean immediate) {
		try {
			byte[] design = exportDesignReport(context, "pdf");
			if (design != null) return design;
			if (immediate && !ensureResult(context)) return null;
			if (context.getReport().getResultSet() == null) return null;
			Rectangle page = PageSize.getRectangle(layout.getPageSize() == null ? "A4" : layout.getPageSize());
			if ("LANDSCAPE".equalsIgnoreCase(layout.getOrientation())) page = page.rotate();
			Document document = new Document(page, 36, 36, 36, 36);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfWriter.getInstance(document, out);
			document.open();
			PdfDocumentWriter writer = new PdfDocumentWriter(document);
			writer.writeReport(context, new PdfRenderOptions(), !dashboard);
			if (layout.isExportTabbedCodisplay()) {
				ReportWrapperBean report = context.getReport();
				for (ReportAssociateBean associate : report.getRabList()) {
					if (!"TABBED".equals(associate.getRltshpTypeCode()) && !"CODISPLAY".equals(associate.getRltshpTypeCode())) continue;
					ReportWrapperBean related = report.getRelatedReports().get(associate.getChildReportId());
					if (related == null) continue;
					ReportContext relatedContext = new ReportContextNonSessionImpl(context, related, RunMode.CoDisplay);
					if (!ensureResult(relatedContext)) continue;
					document.newPage();
					writer.writeReport(relatedContext, new PdfRenderOptions(), true);
				}
			}
			document.close();
			return out.toByteArray();
		} catch (Exception e) {
			logger.error("PDF of report " + context.getReport().getReportId() + " not made: " + e, e);
			return null;
		}
	}

	/**
	 * A report as a PDF document for a broadcast (run when it has no result yet).
	 */
	public byte[] exportPdfBroadcast(ReportContext context, DBAction action) {
		return exportPdf(context, new PdfLayoutModelReportImpl(context, null, true), false, true);
	}

	// ------------------------------------------------------------------------------------------
	// Data sources: tables, procedures, data sets, cubes, reports

	private static final String[] TABLE_TYPES = { "TABLE", "VIEW", "SYNONYM", "ALIAS" };

	/**
	 * Fills a list with the tables (and views) of a source: maps of TABLE_CAT, TABLE_SCHEM,
	 * TABLE_NAME, TABLE_TYPE and REMARKS.
	 */
	public static ActionErrors loadTables(ReportViewSourceBean source, List tables) {
		DBAction dba = null;
		try {
			dba = new DBAction(source);
			readTables(dba.getMetaData(), tables);
			return null;
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	private static void readTables(DatabaseMetaData metaData, List tables) throws Exception {
		ResultSet rs = metaData.getTables(null, null, "%", TABLE_TYPES);
		try {
			while (rs.next()) {
				Map<String, String> table = new HashMap<String, String>();
				table.put("TABLE_CAT", rs.getString("TABLE_CAT"));
				table.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
				table.put("TABLE_NAME", rs.getString("TABLE_NAME"));
				table.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
				table.put("REMARKS", rs.getString("REMARKS"));
				tables.add(table);
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Sets the form's search results to the tables (and views) of a source.
	 */
	public static ActionErrors loadTables(MIForm form, Integer sourceId) {
		DBAction dba = null;
		try {
			dba = new DBAction(null, sourceId, "Tables of source " + sourceId, true);
			ArrayList tables = new ArrayList();
			readTables(dba.getMetaData(), tables);
			form.setSearchResults(tables);
			return null;
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Sets the form's available tables (by upper case name) from its search results: the tables,
	 * the views, or both.
	 */
	public static ActionErrors buildCacheMapTablesAndViews(MIForm form, boolean tables, boolean views) {
		Map<String, Map<String, Object>> available = new TreeMap<String, Map<String, Object>>();
		if (form.getSearchResults() != null) {
			for (Object o : form.getSearchResults()) {
				Map table = (Map) o;
				String name = (String) table.get("TABLE_NAME");
				if (name == null) continue;
				boolean isView = "VIEW".equals(table.get("TABLE_TYPE"));
				if ((isView && views) || (!isView && tables)) {
					available.put(name.toUpperCase().trim(), new HashMap<String, Object>(table));
				}
			}
		}
		form.setAvailableTables(available);
		return null;
	}

	/**
	 * Fills a list with the stored procedures of a source: maps of PROCEDURE_CAT,
	 * PROCEDURE_SCHEM, PROCEDURE_NAME, PROCEDURE_TYPE and REMARKS.
	 *
	 * @param sourceAction a connection to the source, or null for one of its own
	 */
	public static ActionErrors loadProcedures(DBAction action, DBAction sourceAction, Integer sourceId, List procedures) {
		DBAction dba = sourceAction;
		try {
			if (dba == null) dba = new DBAction(action, sourceId, "Procedures of source " + sourceId, true);
			ResultSet rs = dba.getMetaData().getProcedures(null, null, "%");
			try {
				while (rs.next()) {
					Map<String, Object> procedure = new HashMap<String, Object>();
					procedure.put("PROCEDURE_CAT", rs.getString("PROCEDURE_CAT"));
					procedure.put("PROCEDURE_SCHEM", rs.getString("PROCEDURE_SCHEM"));
					procedure.put("PROCEDURE_NAME", rs.getString("PROCEDURE_NAME"));
					procedure.put("PROCEDURE_TYPE", Integer.valueOf(rs.getShort("PROCEDURE_TYPE")));
					procedure.put("REMARKS", rs.getString("REMARKS"));
					procedures.add(procedure);
				}
			} finally {
				rs.close();
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		} finally {
			if (sourceAction == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Fills a list with the data sets a third-party source offers.
	 */
	public static ActionErrors loadThirdPartyDataSets(ReportViewSourceBean source, List dataSets) {
		ThirdPartyAction connection = null;
		try {
			connection = new ThirdPartyAction(source);
			List<AbstractDataSet> offered = connection.getDataSets();
			if (offered != null) dataSets.addAll(offered);
			return null;
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					logger.debug(e);
				}
			}
		}
	}

	/**
	 * Fills a list with the cubes of an OLAP (XMLA) source: maps of TABLE_NAME (the cube) and
	 * CUBE_NAME.
	 *
	 * @param reconnect whether the source's connections are opened afresh first
	 */
	public static ActionErrors loadCubes(List cubes, ReportViewSourceBean source, boolean reconnect) {
		XMLAAction connection = null;
		try {
			if (reconnect && source.getSourceId() != null) DBConnectionManager.getInstance().closePool(source.getSourceId());
			connection = new XMLAAction(source);
			for (String cube : connection.getCubeNames()) {
				Map<String, String> entry = new HashMap<String, String>();
				entry.put("TABLE_NAME", cube);
				entry.put("CUBE_NAME", cube);
				cubes.add(entry);
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					logger.debug(e);
				}
			}
		}
	}

	/**
	 * Sets the form's search results to the cubes of an OLAP source.
	 */
	public static ActionErrors loadCubes(MIForm form, ReportViewSourceBean source) {
		return loadCubes(form, source, false);
	}

	public static ActionErrors loadCubes(MIForm form, ReportViewSourceBean source, boolean reconnect) {
		ArrayList cubes = new ArrayList();
		ActionErrors errors = loadCubes(cubes, source, reconnect);
		if (errors == null) form.setSearchResults(cubes);
		return errors;
	}

	/**
	 * Fills a list with the reports of a reporting services source: maps of TABLE_NAME (the
	 * report's path) and REPORT_NAME.
	 */
	public static ActionErrors loadSSRSReports(List reports, ReportViewSourceBean source) {
		try {
			reports.addAll(MISSRSProcess.listReports(source));
			return null;
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		}
	}

	/**
	 * Sets the form's search results to the reports of a reporting services source.
	 */
	public static ActionErrors loadSSRSReports(MIForm form, ReportViewSourceBean source) {
		ArrayList reports = new ArrayList();
		ActionErrors errors = loadSSRSReports(reports, source);
		if (errors == null) form.setSearchResults(reports);
		return errors;
	}

	// ------------------------------------------------------------------------------------------
	// Checking SQL, MDX and formulas

	/**
	 * Tries SQL on a source (fetching at most one row) and sets the form's result map: RESULT
	 * (OK or ERROR) with the ERROR text, COLUMNS (maps of COLUMN_NAME, DATA_TYPE, DATA_TYPE_NAME)
	 * where asked, the first ROW where asked, and FILTERINFOREQUIRED (TRUE) where asked and a
	 * filter of the SQL has no data type yet.
	 *
	 * @return null, or the errors when the SQL could not be tried at all
	 */
	public static ActionErrors validateSQL(Integer sourceId, MIForm form, String sql, boolean fetchRow, boolean checkFilterTypes, boolean describeColumns) {
		Map<String, Object> result = new HashMap<String, Object>();
		form.setResultMap(result);
		if (sql == null || sql.trim().length() == 0) {
			result.put("RESULT", "ERROR");
			result.put("ERROR", UtilString.getResourceString("mi.text.sqlinvalid"));
			return null;
		}
		DBAction dba = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			dba = new DBAction(null, sourceId, "Check SQL", true);
		} catch (Exception e) {
			return failed(e, "error.database.connect");
		}
		try {
			if (checkFilterTypes) {
				// An SQL report's query: its {?} parameters are its filters, typed by the driver or
				// by the form's filter information.
				result.putAll(MIViewProcess.runFilteredQuery(dba, sql, form.getFilterInfo(), false));
			} else {
				ps = dba.prepareStatement(sql);
				ps.setMaxRows(1);
				rs = ps.executeQuery();
				ResultSetMetaData metaData = rs.getMetaData();
				if (describeColumns) {
					List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						Map<String, Object> column = new HashMap<String, Object>();
						column.put("COLUMN_NAME", metaData.getColumnLabel(i));
						column.put("DATA_TYPE", Integer.valueOf(metaData.getColumnType(i)));
						column.put("DATA_TYPE_NAME", metaData.getColumnTypeName(i));
						columns.add(column);
					}
					result.put("COLUMNS", columns);
				}
				if (fetchRow && rs.next()) {
					Object[] row = new Object[metaData.getColumnCount()];
					for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
					result.put("ROW", row);
				}
				result.put("RESULT", "OK");
			}
		} catch (Exception e) {
			result.put("RESULT", "ERROR");
			result.put("ERROR", e.getMessage() == null ? e.toString() : e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			} catch (Exception e) {
				logger.debug(e);
			}
			DBAction.safeDisconnect(dba, logger);
		}
		if (checkFilterTypes && form.getRwb() != null) {
			for (ReportFieldTemplateBean template : form.getRwb().getReportFieldTemplates().values()) {
				if ("SQLFILTER".equals(template.getRefRltshpTypeCode()) && template.getDataTypeCode() == null) {
					result.put("FILTERINFOREQUIRED", "TRUE");
				}
			}
		}
		return null;
	}

	/**
	 * Checks the form's MDX on an OLAP source and sets the form's result map: RESULT (OK or
	 * ERROR) with the ERROR text.
	 *
	 * @return null, or the errors when the MDX could not be checked at all
	 */
	public static ActionErrors validateMDX(MIForm form, Integer sourceId) {
		Map<String, Object> result = new HashMap<String, Object>();
		form.setResultMap(result);
		XMLAAction connection = null;
		try {
			connection = new XMLAAction(sourceId);
		} catch (ActionErrorsException e) {
			return e.getErrors();
		}
		try {
			connection.validateStatement(form.getSql());
			result.put("RESULT", "OK");
		} catch (Exception e) {
			result.put("RESULT", "ERROR");
			result.put("ERROR", e.getMessage() == null ? e.toString() : e.getMessage());
		} finally {
			try {
				connection.disconnect();
			} catch (Exception e) {
				logger.debug(e);
			}
		}
		return null;
	}

	/**
	 * Tries the formula of a calculated field on its view (without rows): RESULT (OK or ERROR)
	 * with ERROR and SQL, the DATA_TYPE (java.sql.Types) and DATA_TYPE_NAME of its value; and, for
	 * a measure with a default group function when asked, whether that aggregation works
	 * (AGGREGATION: FAILED when not).
	 *
	 * @param templates the view's templates being edited (the view's own when null)
	 * @param checkAggregation whether the default aggregation is tried too
	 */
	public static Map<String, Object> runFormulaTest(DBAction action, DBAction sourceAction, Integer ipOrg, String clientReference, Integer ipPerson,
			Integer viewId, ReportFieldTemplateBean template, Map templates, boolean checkAggregation) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		ReportViewBean view = ViewCache.getInstance().getReportView(action, viewId);
		if (view == null) {
			result.put("RESULT", "ERROR");
			result.put("ERROR", "View " + viewId);
			return result;
		}
		String sql = MIReportGeneratorProcess.formulaTestSql(action, sourceAction, view, template, null);
		result.put("SQL", sql);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = sourceAction.prepareStatement(sql);
			rs = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			result.put("DATA_TYPE", Integer.valueOf(metaData.getColumnType(1)));
			result.put("DATA_TYPE_NAME", metaData.getColumnTypeName(1));
			result.put("RESULT", "OK");
		} catch (Exception e) {
			result.put("RESULT", "ERROR");
			result.put("ERROR", e.getMessage() == null ? e.toString() : e.getMessage());
			return result;
		} finally {
			closeQuietly(rs, ps);
		}
		String groupFunction = template.getDefaultGroupFunctionCode();
		if (checkAggregation && "MEASURE".equals(template.getFieldTypeCode()) && groupFunction != null && groupFunction.trim().length() > 0) {
			String aggregated = MIReportGeneratorProcess.formulaTestSql(action, sourceAction, view, template, groupFunction);
			try {
				ps = sourceAction.prepareStatement(aggregated);
				rs = ps.executeQuery();
				result.put("AGGREGATION", "OK");
			} catch (Exception e) {
				result.put("RESULT", "ERROR");
				result.put("AGGREGATION", "FAILED");
				result.put("SQL", aggregated);
				result.put("ERROR", e.getMessage() == null ? e.toString() : e.getMessage());
			} finally {
				closeQuietly(rs, ps);
			}
		}
		return result;
	}

	private static void closeQuietly(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	/**
	 * Tries the formula of the field being edited on the form's view and sets its data type
	 * from the result.
	 *
	 * @return null, or the errors of the formula
	 */
	public static ActionErrors testFormula(MIForm form) {
		DBAction dba = null;
		DBAction source = null;
		try {
			dba = new DBAction("Check formula");
			source = new DBAction(dba, form.getRvb().getSourceId(), "Check formula", true);
			Map<String, Object> result = runFormulaTest(dba, source, form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(),
					form.getRvb().getViewId(), form.getRftb(), form.getTemplateMap(), true);
			form.setResultMap(result);
			if ("ERROR".equals(result.get("RESULT"))) {
				ActionErrors errors = new ActionErrors();
				errors.add("CALCFIELD", new ActionError("error.reports.view.field.formula", result.get("ERROR"), result.get("SQL")));
				return errors;
			}
			getColumnType(((Integer) result.get("DATA_TYPE")).intValue(), form.getRftb(), form.getRvb().getSourceId(), (String) result.get("DATA_TYPE_NAME"));
			return null;
		} catch (Exception e) {
			return failed(e, "error.process");
		} finally {
			DBAction.safeDisconnect(source, logger);
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Advanced (analytical) functions

	/**
	 * What the checks of analytical functions need to know of the fields they are set on.
	 */
	public static interface AnalyticsTestContext {

		/** The value set for a parameter of the function on a field. */
		public String getParameterValue(Integer fieldId, AnalyticalFunction function, String parameterKey);

		/** The field a function is set on. */
		public ReportFieldBean getTargetField(Integer fieldId);

		/** The function set on a field. */
		public AnalyticalFunction getAnalyticFunction(Integer fieldId);
	}

	/**
	 * Checks the analytical functions of fields: the field takes the function's type and every
	 * required parameter has a value (or a default).
	 *
	 * @return null, or the errors found
	 */
	public static ActionErrors testAnalytics(Set fieldIds, AnalyticsTestContext context) {
		ActionErrors errors = null;
		for (Object o : fieldIds) {
			Integer fieldId = (Integer) o;
			AnalyticalFunction function = context.getAnalyticFunction(fieldId);
			if (function == null) continue;
			ReportFieldBean field = context.getTargetField(fieldId);
			if (field == null) {
				if (errors == null) errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.analytic.field", fieldId));
				continue;
			}
			if (field.getConvertedDataType() != null && !function.acceptsNativeType(UserInputParameters.getNativeType(field.getConvertedDataType()))) {
				if (errors == null) errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.analytic.type", function.getName(), field.getColumnHeading()));
			}
			for (UserInputParameters.Parameter parameter : function.getParameters()) {
				String key = parameter.getUniqueKey();
				if (!function.isParameterRequired(key)) continue;
				String value = context.getParameterValue(fieldId, function, key);
				if ((value == null || value.trim().length() == 0) && parameter.getDefaultValue() == null) {
					if (errors == null) errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.analytic.parameter", function.getName(), parameter.getDisplayName()));
				}
			}
		}
		return errors;
	}

	/**
	 * Checks the analytical functions of all fields of a report.
	 */
	public static ActionErrors testAnalytics(final ReportWrapperBean report) {
		Set<Integer> fieldIds = new LinkedHashSet<Integer>();
		for (ReportFieldBean field : report.getFields().values()) {
			if (report.getAnalyticalFunction(field.getFieldId()) != null) fieldIds.add(field.getFieldId());
		}
		return testAnalytics(fieldIds, new AnalyticsTestContext() {
			public String getParameterValue(Integer fieldId, AnalyticalFunction function, String parameterKey) {
				ReportFieldParameterBean parameter = report.getReportFieldParameters(report.getAnalyticalFunction(fieldId)).get(parameterKey);
				return (parameter == null) ? null : parameter.getParameterValue();
			}

			public ReportFieldBean getTargetField(Integer fieldId) {
				return report.getFields().get(fieldId);
			}

			public AnalyticalFunction getAnalyticFunction(Integer fieldId) {
				ReportFieldConverterBean converter = report.getAnalyticalFunction(fieldId);
				return (converter == null) ? null : AnalyticalFunctionList.getInstance().getAnalyticalFunction(converter.getClassName());
			}
		});
	}

	/**
	 * Stores the filters that prompt the user for parameters of analytical functions.
	 */
	public static ActionErrors addAdvFunctionUserPromptedParametersData(ReportWrapperBean report, Collection<AdvAnalyticalFuncParameterFilter> parameters,
			DBAction action) {
		for (AdvAnalyticalFuncParameterFilter parameter : parameters) {
			ReportFilterBean filter = parameter.getFilter();
			if (filter == null) continue;
			filter.setReportId(report.getReportId());
			ActionErrors errors = saveFilter(action, filter, true);
			if (errors != null) return errors;
		}
		return null;
	}

	/**
	 * Deletes the filters that prompted the user for parameters of analytical functions.
	 */
	public static ActionErrors removeAdvFunctionUserPromptedParametersData(ReportWrapperBean report, Collection<AdvAnalyticalFuncParameterFilter> parameters,
			DBAction action) {
		try {
			ReportFilterManager manager = new ReportFilterManager();
			for (AdvAnalyticalFuncParameterFilter parameter : parameters) {
				if (parameter.getFilter() != null && parameter.getFilter().getFilterId() != null) {
					manager.deleteReportFilter(action, parameter.getFilter());
				}
			}
			return null;
		} catch (Exception e) {
			return failed(e, "error.process.delete");
		}
	}

	// ------------------------------------------------------------------------------------------
	// Values of fields

	/**
	 * The distinct values of a field of a view (from its source, or from a third-party data
	 * set), restricted to the rows whose access filtered fields hold the given entries.
	 *
	 * @param thirdParty whether the source is a third-party data source
	 * @param restrictions field template to the access filter entries its column must match
	 */
	public static ArrayList loadDistinctValuesObj(DBAction action, Integer ipPerson, Integer sourceId, Integer ipOrg, Integer clientOrg,
			ReportFieldTemplateBean template, Boolean thirdParty, Map restrictions) throws ActionErrorsException {
		ArrayList values = new ArrayList();
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Values of field " + template.getFieldTemplateId());
			ReportViewSourceBean client = (clientOrg == null || clientOrg.equals(ipOrg)) ? null : getClientSource(clientOrg, sourceId);
			Integer useSource = (client == null) ? sourceId : client.getSourceId();
			if (Boolean.TRUE.equals(thirdParty)) {
				ReportViewBean view = ViewCache.getInstance().getViewForFieldTemplate(dba, template.getFieldTemplateId());
				ThirdPartyAction source = new ThirdPartyAction(dba, useSource, "Values of " + template.getColumnName(), null);
				try {
					ArrayList<Object> columns = new ArrayList<Object>();
					columns.add(template.getColumnName());
					Object[][] rows = source.executeDataset(view.getViewName(), columns, new ArrayList<FilterData>(), 0);
					Set<Object> seen = new LinkedHashSet<Object>();
					for (Object[] row : rows) {
						if (row != null && row.length > 0 && row[0] != null) seen.add(row[0]);
					}
					values.addAll(seen);
				} finally {
					source.disconnect();
				}
				return values;
			}
			DBAction query = new DBAction(dba, useSource, "Values of " + template.getColumnName(), true);
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				SQLGenerationResult sql = MIReportGeneratorProcess.generateRestrictedValuesSQL(dba, query, template,
						(Map<ReportFieldTemplateBean, List<ReportSourceFilterBean>>) restrictions);
				ps = query.prepareStatement(sql.getSql());
				rs = ps.executeQuery();
				while (rs.next()) {
					Object value = rs.getObject(1);
					if (value != null) values.add(value);
				}
			} finally {
				closeQuietly(rs, ps);
				DBAction.safeDisconnect(query, logger);
			}
			return values;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionErrorsException(failed(e, "error.process.load"));
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Fills a list with the distinct values (as text) of a field of a view.
	 */
	public static ActionErrors loadDistinctValuesStr(Integer sourceId, ArrayList<String> values, Integer ipOrg, Integer clientOrg, Integer ipPerson,
			ReportFieldTemplateBean template) {
		try {
			for (Object value : loadDistinctValuesObj(null, ipPerson, sourceId, ipOrg, clientOrg, template, Boolean.FALSE, null)) {
				values.add(value.toString());
			}
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		}
	}

	/**
	 * Fills a list with the values of a filter as its prompt offers them (value, text).
	 *
	 * @param limit true to limit the values by the other filters of the context
	 */
	public static ActionErrors loadFilterValues(Integer filterId, ArrayList values, FilterContext context, Integer ipPerson, Integer ipOrg, Integer clientOrg,
			boolean limit, Map<Integer, ReportViewSourceBean> sources) {
		try {
			List<Object[]> rows = ReportFilterProcess.loadFilterValues(null, context, ipPerson, filterId, limit, true, ipOrg, clientOrg, sources);
			values.addAll(rows);
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		}
	}

	/**
	 * Sets the form's search results to the reference codes a field's values make: each
	 * distinct value of the field, with the description and order of its code where the field's
	 * reference type has it already.
	 */
	public static ActionErrors loadDistinctValuesRef(DBAction action, MIForm form, ReportFieldTemplateBean template) {
		return loadDistinctValuesRef(action, form, template, false);
	}

	/**
	 * @param includeUnused whether the codes of the reference type no value uses are listed too
	 */
	public static ActionErrors loadDistinctValuesRef(DBAction action, MIForm form, ReportFieldTemplateBean template, boolean includeUnused) {
		try {
			Integer ipOrg = form.getIpOrg();
			String refType = (template.getRefTypeCode() == null) ? template.getColumnName() : template.getRefTypeCode();
			Integer sourceId = (form.getRvb() != null && form.getRvb().getSourceId() != null) ? form.getRvb().getSourceId()
					: ViewCache.getInstance().getViewForFieldTemplate(action, template.getFieldTemplateId()).getSourceId();
			ArrayList values = loadDistinctValuesObj(action, form.getIpPerson(), sourceId, form.getIpPrimaryOrg(), ipOrg, template, Boolean.FALSE, null);
			Map<String, ReferenceCodeDescBean> codes = new java.util.LinkedHashMap<String, ReferenceCodeDescBean>();
			int order = 1;
			for (Object value : values) {
				String code = value.toString();
				RefCodeUtilBean existing = OrgCache.getInstance().getOrgRefCode(ipOrg, refType, code);
				ReferenceCodeDescBean bean = new ReferenceCodeDescBean();
				bean.setIpOrg(ipOrg);
				bean.setLanguageCode("EN");
				bean.setRefTypeCode(refType);
				bean.setRefCode(code);
				bean.setShortDescription(existing == null ? code : existing.getValue3());
				bean.setScreenSortOrder(Integer.valueOf(existing == null ? order : existing.getSortOrder()));
				codes.put(code, bean);
				order++;
			}
			if (includeUnused) {
				for (RefCodeUtilBean existing : OrgCache.getInstance().getOrgRefCodes(ipOrg, refType)) {
					if (codes.containsKey(existing.getValue2())) continue;
					ReferenceCodeDescBean bean = new ReferenceCodeDescBean();
					bean.setIpOrg(ipOrg);
				bean.setLanguageCode("EN");
					bean.setRefTypeCode(refType);
					bean.setRefCode(existing.getValue2());
					bean.setShortDescription(existing.getValue3());
					bean.setScreenSortOrder(Integer.valueOf(existing.getSortOrder()));
					codes.put(existing.getValue2(), bean);
				}
			}
			form.setSearchResults(new ArrayList<ReferenceCodeDescBean>(codes.values()));
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			return failed(e, "error.process.load");
		}
	}

	// ------------------------------------------------------------------------------------------
	// Reference codes of fields

	private static String refTypeCode(String text) {
		return (text == null) ? null : text.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
	}

	private static void refreshRefCodes(DBAction action) {
		OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
	}

	/**
	 * Stores the reference codes listed on the form (the field's values and the codes added) and
	 * the code being entered, under the reference type of the form's field.
	 */
	public static ActionErrors createRefCode(MIForm form) {
		ReferenceCodeDescBean code = form.getRcdb();
		boolean entered = code != null && code.getRefCode() != null && code.getRefCode().trim().length() > 0;
		String type = form.getRftb().getRefTypeCode();
		if (type == null || (!entered && form.getSearchResults() == null)) return errors("error.process.save");
		DBAction dba = null;
		try {
			dba = new DBAction("Create reference code");
			storeListedCodes(dba, form, type);
			if (entered && OrgCache.getInstance().getOrgRefCode(form.getIpOrg(), type, code.getRefCode().trim()) == null) {
				OrgRefCodeProcess.createOrgRefCode(dba, form.getIpOrg(), code.getRefCode().trim(), type, code.getShortDescription(), code.getLongDescription(),
						null, null, code.getScreenSortOrder());
			}
			dba.commit();
			refreshRefCodes(dba);
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/** Stores the codes listed on the form under a reference type (new codes, or new texts). */
	private static void storeListedCodes(DBAction dba, MIForm form, String type) throws Exception {
		if (form.getSearchResults() == null) return;
		int order = 1;
		for (Object o : form.getSearchResults()) {
			ReferenceCodeDescBean code = (ReferenceCodeDescBean) o;
			String description = (code.getShortDescription() == null) ? code.getRefCode() : code.getShortDescription();
			if (OrgCache.getInstance().getOrgRefCode(form.getIpOrg(), type, code.getRefCode()) == null) {
				OrgRefCodeProcess.createOrgRefCode(dba, form.getIpOrg(), code.getRefCode(), type, description, description, null, null,
						code.getScreenSortOrder() == null ? Integer.valueOf(order) : code.getScreenSortOrder());
			} else {
				ActionErrors errors = OrgRefCodeProcess.updateOrgRefCodeDesc(dba, form.getIpOrg(), type, code.getRefCode(), "EN", description, description, true);
				if (errors != null) throw new ActionErrorsException(errors);
			}
			order++;
		}
	}

	/**
	 * Makes a reference type of the codes listed on the form (the values of a field, with their
	 * texts), named by the form's reference description; the form's relationship value is then
	 * the type.
	 */
	public static ActionErrors createDynamicRefCode(MIForm form) {
		String type = refTypeCode(form.getRefShortDesc());
		if (type == null || type.length() == 0) return errors("error.process.save");
		DBAction dba = null;
		try {
			dba = new DBAction("Create reference type " + type);
			storeListedCodes(dba, form, type);
			dba.commit();
			refreshRefCodes(dba);
			form.getRvrb().setValueOne(type);
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Stores the codes listed on the form under the reference type being edited.
	 */
	public static ActionErrors updateDynamicRefCode(MIForm form) {
		RefCodeUtilBean editing = form.getEditingReferenceType();
		if (editing == null) return createDynamicRefCode(form);
		String type = editing.getValue2();
		DBAction dba = null;
		try {
			dba = new DBAction("Update reference type " + type);
			storeListedCodes(dba, form, type);
			dba.commit();
			refreshRefCodes(dba);
			form.getRvrb().setValueOne(type);
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Deletes the codes of reference types of the user's organisation.
	 *
	 * @param types the reference types (RefCodeUtilBean, the type as its code)
	 */
	public static ActionErrors deleteDynamicRefCodes(SessionBean session, ArrayList types) {
		DBAction dba = null;
		try {
			dba = new DBAction("Delete reference types");
			Integer ipOrg = session.getPersonSearchIpOrg();
			for (Object o : types) {
				if (o == null) continue;
				String type = (o instanceof RefCodeUtilBean) ? ((RefCodeUtilBean) o).getValue2() : o.toString();
				for (RefCodeUtilBean code : OrgCache.getInstance().getOrgRefCodes(ipOrg, type)) {
					OrgRefCodeProcess.deleteOrgRefCode(dba, ipOrg, type, code.getValue2());
				}
			}
			dba.commit();
			refreshRefCodes(dba);
			return null;
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.delete");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Adds the values of the form's field that its reference type has no code for yet (each
	 * value its own text).
	 */
	public static ActionErrors syncronizeRefCodes(MIForm form) {
		ReportFieldTemplateBean template = form.getRftb();
		String type = template.getRefTypeCode();
		if (type == null) return errors("error.process.save");
		DBAction dba = null;
		try {
			dba = new DBAction("Synchronise reference codes " + type);
			ArrayList values = loadDistinctValuesObj(dba, form.getIpPerson(), form.getRvb().getSourceId(), form.getIpPrimaryOrg(), form.getIpOrg(), template,
					Boolean.FALSE, null);
			int order = OrgCache.getInstance().getOrgRefCodes(form.getIpOrg(), type).size() + 1;
			for (Object value : values) {
				String code = value.toString();
				if (OrgCache.getInstance().getOrgRefCode(form.getIpOrg(), type, code) != null) continue;
				OrgRefCodeProcess.createOrgRefCode(dba, form.getIpOrg(), code, type, code, code, null, null, Integer.valueOf(order++));
			}
			dba.commit();
			refreshRefCodes(dba);
			return null;
		} catch (ActionErrorsException e) {
			rollback(dba);
			return e.getErrors();
		} catch (Exception e) {
			rollback(dba);
			return failed(e, "error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Documentation of views

	private static ReportViewBean elementView(Collection elements, Integer viewId) {
		for (Object o : elements) {
			ReportViewBean view = ((ViewElementWrapperBean) o).getReportView();
			if (view != null && view.getViewId() != null && view.getViewId().equals(viewId)) return view;
		}
		return null;
	}

	private static String elementName(ReportViewBean view) {
		if (view == null) return "?";
		return (view.getViewDescription() != null && view.getViewDescription().length() > 0) ? view.getViewDescription() : view.getViewName();
	}

	/**
	 * The description of a join of the view being edited: the tables and columns it joins, e.g.
	 * "Orders.CustomerId = Customers.Id", and (where asked) the kind of join.
	 */
	public static String generateJoinSQLDescription(MIForm form, Integer relationshipId, boolean withType, SessionBean session) {
		Collection elements = form.getViewElements().values();
		for (Object o : elements) {
			for (ReportViewRltshpBean join : ((ViewElementWrapperBean) o).getJoins().values()) {
				if (!relationshipId.equals(join.getReportViewRltshpId())) continue;
				String parent = elementName(elementView(elements, join.getParentViewId()));
				String child = elementName(elementView(elements, join.getChildViewId()));
				StringBuilder text = new StringBuilder();
				text.append(parent).append('.').append(join.getParentColumnName());
				text.append(' ').append(joinOperator(join.getColumnOperator())).append(' ');
				text.append(child).append('.').append(join.getChildColumnName());
				if (withType && join.getRelationshipTypeCode() != null) {
					text.append(" (").append(UtilString.getResourceString(session.getPreferredLanguageLocale(),
							"mi.text.join." + join.getRelationshipTypeCode().toLowerCase())).append(')');
				}
				return text.toString();
			}
		}
		return "";
	}

	private static String joinOperator(String operator) {
		if ("NOTEQUAL".equals(operator)) return "<>";
		if ("GREATER".equals(operator)) return ">";
		if ("GREATEREQUAL".equals(operator)) return ">=";
		if ("LESS".equals(operator)) return "<";
		if ("LESSEQUAL".equals(operator)) return "<=";
		return "=";
	}

	/** The rows of the documentation of a view: heading, then one row per field. */
	private static List<String[]> documentedFields(MIForm form) {
		List<String[]> rows = new ArrayList<String[]>();
		Map<Integer, ReportFieldTemplateBean> templates = form.getTemplateMap();
		if (templates == null || templates.isEmpty()) {
			templates = ViewCache.getInstance().getReportFieldTemplates(null, form.getRvb().getViewId(), null, false);
		}
		if (templates == null) return rows;
		for (ReportFieldTemplateBean template : templates.values()) {
			if ("DISCONNECTED".equals(template.getStatusCode())) continue;
			rows.add(new String[] { value(template.getShortDescription()), value(template.getColumnName()), value(template.getLongDescription()),
					value(template.getDataTypeCode()), value(template.getFieldTypeCode()), value(template.getGroupCode()) });
		}
		return rows;
	}

	private static String value(String text) {
		return (text == null) ? "" : text;
	}

	private static List<String> documentedJoins(MIForm form, SessionBean session) {
		List<String> joins = new ArrayList<String>();
		if (form.getViewElements() == null) return joins;
		for (Object o : form.getViewElements().values()) {
			for (ReportViewRltshpBean join : ((ViewElementWrapperBean) o).getJoins().values()) {
				String text = generateJoinSQLDescription(form, join.getReportViewRltshpId(), true, session);
				if (!joins.contains(text)) joins.add(text);
			}
		}
		return joins;
	}

	private static String sourceName(MIForm form) {
		ReportViewSourceBean source = form.getRvsb();
		if (source == null || source.getSourceId() == null) {
			try {
				source = ViewCache.getInstance().getSourceBean(null, form.getRvb().getViewId());
			} catch (Exception e) {
				source = null;
			}
		}
		return (source == null) ? "" : value(source.getSourceName());
	}

	/**
	 * The documentation of the view on the form as a PDF document: its name, source and
	 * description, the tables it joins and how, and its fields.
	 */
	public static PDFBean generateViewDocumentation(MIForm form, SessionBean session) {
		ReportViewBean view = form.getRvb();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Document document = new Document(PageSize.A4.rotate(), 36, 36, 36, 36);
			PdfWriter.getInstance(document, out);
			document.open();
			Font title = FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD);
			Font heading = FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD);
			Font text = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL);
			document.add(new Paragraph(elementName(view), title));
			document.add(new Paragraph(sourceName(form), text));
			if (view.getBusinessDescription() != null) document.add(new Paragraph(view.getBusinessDescription(), text));
			List<String> joins = documentedJoins(form, session);
			if (!joins.isEmpty()) {
				document.add(new Paragraph(UtilString.getResourceString(session.getPreferredLanguageLocale(), "mi.text.joins"), heading));
				for (String join : joins) document.add(new Paragraph(join, text));
			}
			document.add(new Paragraph(UtilString.getResourceString(session.getPreferredLanguageLocale(), "mi.text.fields"), heading));
			PdfPTable table = new PdfPTable(6);
			table.setWidthPercentage(100);
			String[] headings = { "mi.text.name", "mi.text.column", "mi.text.description", "mi.text.datatype", "mi.text.fieldtype", "mi.text.category" };
			for (String key : headings) table.addCell(new Paragraph(UtilString.getResourceString(session.getPreferredLanguageLocale(), key), heading));
			for (String[] row : documentedFields(form)) {
				for (String cell : row) table.addCell(new Paragraph(cell, text));
			}
			document.add(table);
			document.close();
		} catch (Exception e) {
			logger.error("View documentation not made: " + e, e);
		}
		return new PDFBean(elementName(view) + ".pdf", out.toByteArray());
	}

	/**
	 * The documentation of the view on the form as an HTML page.
	 */
	public static String generateViewDocumentationHTML(MIForm form, SessionBean session) {
		ReportViewBean view = form.getRvb();
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
		html.append("<h1>").append(UtilString.escapeText(elementName(view), "html")).append("</h1>");
		html.append("<p>").append(UtilString.escapeText(sourceName(form), "html")).append("</p>");
		if (view.getBusinessDescription() != null) html.append("<p>").append(UtilString.escapeText(view.getBusinessDescription(), "html")).append("</p>");
		List<String> joins = documentedJoins(form, session);
		if (!joins.isEmpty()) {
			html.append("<h2>").append(UtilString.getResourceString(session.getPreferredLanguageLocale(), "mi.text.joins")).append("</h2><ul>");
			for (String join : joins) html.append("<li>").append(UtilString.escapeText(join, "html")).append("</li>");
			html.append("</ul>");
		}
		html.append("<h2>").append(UtilString.getResourceString(session.getPreferredLanguageLocale(), "mi.text.fields")).append("</h2>");
		html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"><tr>");
		String[] headings = { "mi.text.name", "mi.text.column", "mi.text.description", "mi.text.datatype", "mi.text.fieldtype", "mi.text.category" };
		for (String key : headings) html.append("<th>").append(UtilString.getResourceString(session.getPreferredLanguageLocale(), key)).append("</th>");
		html.append("</tr>");
		for (String[] row : documentedFields(form)) {
			html.append("<tr>");
			for (String cell : row) html.append("<td>").append(UtilString.escapeText(cell, "html")).append("</td>");
			html.append("</tr>");
		}
		html.append("</table></body></html>");
		return html.toString();
	}

}
