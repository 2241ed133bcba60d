package com.brinorix.mi.process;

import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.models.LoadCSVModel;
import com.brinorix.mi.process.CSVParseProcess.CSVParseOptions;
import com.brinorix.mi.util.CsvReportFieldTemplateComparator;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.MIForm.CSVUpdateType;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

/**
 * Views over uploaded CSV data. A CSV view (view type EXCELREPORT when it is imported for a report,
 * SPREADSHEET when it is imported for a view) holds the data of one CSV file in a table of its
 * data source. The view has one child element (a CHILDELEMENT view named after the table) whose
 * field templates are the columns of the table (the sub templates); the field templates of the
 * CSV view point at them through their sub view field template id. Besides the columns of the
 * file the table holds the conversion columns: date, timestamp and numeric copies of a column
 * of the file, whose template names the column they are converted from as its associated field.
 */
public class CSVViewProcess {

	private static final Logger log = Logger.getLogger(CSVViewProcess.class.getName());

	/** Default table name of a CSV view is this prefix followed by the view id. */
	private static final String TABLE_NAME_PREFIX = "excelrpttable_view";

	/** The view category a view is filed in when none is given. */
	private static final String VIEWCATEGORY_GENERAL = "ViewCategoryGeneral";

	/** Rows inserted per batch. */
	private static final int BATCH_SIZE = 1000;

	// ------------------------------------------------------------------ conversion fields

	/**
	 * @return true when the field is a date conversion of a CSV column
	 */
	public static boolean isDateConversionField(ReportFieldTemplateBean field) {
		return field != null && "DATEFIELD".equals(field.getRefRltshpTypeCode());
	}

	/**
	 * @return true when the field is a timestamp conversion of a CSV column
	 */
	public static boolean isTimestampConversionField(ReportFieldTemplateBean field) {
		return field != null && "TIMESTAMPFIELD".equals(field.getRefRltshpTypeCode());
	}

	/**
	 * @return true when the field is a numeric conversion of a CSV column
	 */
	public static boolean isNumericConversionField(ReportFieldTemplateBean field) {
		return field != null && "CONVERTEDNUMERICFIELD".equals(field.getRefRltshpTypeCode());
	}

	/**
	 * @return true when the field is a date, timestamp or numeric conversion of a CSV column
	 */
	public static boolean isConversionField(ReportFieldTemplateBean field) {
		return isDateConversionField(field) || isTimestampConversionField(field) || isNumericConversionField(field);
	}

	/**
	 * Makes a field inserted into a CSV view a duplicate of the column it was copied from; it
	 * keeps its sub view field template, so it reads the same column.
	 */
	public static void convertToDuplicatedField(ReportFieldTemplateBean field) {
		field.setRefRltshpTypeCode("DUPLICATEDFIELD");
	}

	/**
	 * Whether a field of a CSV view is a column of its table: a plain column of the file or a
	 * conversion column.
	 */
	private static boolean isColumnField(ReportFieldTemplateBean field) {
		return field.getRefRltshpTypeCode() == null || field.getRefRltshpTypeCode().trim().length() == 0
				|| isConversionField(field);
	}

	/**
	 * Rebuilds the values of the conversion columns of the loaded CSV data
	 * ({@link MIForm#getCsvData()}): each row gets, at the position of each conversion sub
	 * template, the value of its associated column converted to a date, a timestamp or a number.
	 * A value that does not convert gives null. The header row (query sequence 1) is left alone.
	 * For a new import the size of a numeric conversion column (its table is yet to be created) is
	 * worked out from the converted values as the parsing does for decimal columns.
	 */
	public static void recreateConversionData(MIForm form) throws ActionErrorsException {
		List<ReportFieldTemplateBean> subTemplates = form.getCsvSubTemplates();
		List<Object[]> data = form.getCsvData();
		ReportViewBean rvb = form.getCsvRvb();
		int firstRow = (rvb != null && Integer.valueOf(1).equals(rvb.getQuerySequence())) ? 1 : 0;
		int colCount = subTemplates.size();

		// position of each column by field template id
		Map<Integer, Integer> columnIndex = new HashMap<Integer, Integer>();
		for (int i = 0; i < colCount; i++) {
			columnIndex.put(subTemplates.get(i).getFieldTemplateId(), i);
		}

		try {
			for (int c = 0; c < colCount; c++) {
				ReportFieldTemplateBean conversion = subTemplates.get(c);
				if (!isConversionField(conversion)) {
					continue;
				}
				Integer source = columnIndex.get(conversion.getAssociatedFieldId());
				if (source == null) {
					log.warn("No source column found for conversion field " + conversion.getFieldTemplateId());
				}
				int maxPrecision = 0;
				int maxScale = 0;
				for (int r = 0; r < data.size(); r++) {
					Object[] row = data.get(r);
					if (row.length < colCount) {
						row = Arrays.copyOf(row, colCount);
						data.set(r, row);
					}
					if (r < firstRow) {
						continue;
					}
					Object value = null;
					if (source != null && source.intValue() < row.length) {
						value = convertValue(row[source.intValue()], conversion, form.getCsvParseOptions());
					}
					row[c] = value;
					if (value instanceof BigDecimal) {
						BigDecimal bd = (BigDecimal) value;
						int scale = bd.scale();
						if (scale < 0) {
							bd = bd.setScale(0);
							scale = 0;
						}
						maxScale = Math.max(maxScale, scale);
						maxPrecision = Math.max(maxPrecision, bd.precision() - scale);
					}
				}
				if (isNumericConversionField(conversion) && form.getCsvUpdateType() == CSVUpdateType.NEW
						&& maxPrecision + maxScale > 0) {
					conversion.setValidationFunctionName(decimalSize(maxPrecision, maxScale, form.getCsvParseOptions()));
				}
			}
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		}
	}

	/**
	 * Size of a decimal column as the parsing works it out: integer digits and scale doubled,
	 * capped at the maximum precision and scale.
	 */
	private static String decimalSize(int integerDigits, int scale, CSVParseOptions options) {
		int precision = (integerDigits + scale) * 2;
		int newScale = scale * 2;
		CSVParseOptions limits = options != null ? options : new CSVParseOptions();
		if (precision > limits.getMaxDecimalPrecision().intValue()) {
			precision = limits.getMaxDecimalPrecision().intValue();
		}
		if (newScale > limits.getMaxDecimalScale().intValue()) {
			newScale = limits.getMaxDecimalScale().intValue();
		}
		return "(" + precision + ", " + newScale + ")";
	}

	/**
	 * Converts a value of a CSV column for a conversion field, with the rules the parsing uses
	 * for cells: numbers with the decimal separator read as '.', ISO dates (also with '/'),
	 * ISO timestamps or a date at midnight. Empty text and values that do not convert give null.
	 */
	private static Object convertValue(Object value, ReportFieldTemplateBean conversion, CSVParseOptions options) {
		if (value == null) {
			return null;
		}
		try {
			if (isNumericConversionField(conversion)) {
				if (value instanceof BigDecimal) {
					return value;
				}
				if (value instanceof Number) {
					return new BigDecimal(value.toString());
				}
				String text = value.toString();
				if (text.length() == 0) {
					return null;
				}
				if (options != null) {
					text = text.replace(options.getDecimalSeparator(), '.');
				}
				return new BigDecimal(text);

			} else if (isTimestampConversionField(conversion)) {
				if (value instanceof Timestamp) {
					return value;
				}
				if (value instanceof java.util.Date) {
					return new Timestamp(((java.util.Date) value).getTime());
				}
				String text = value.toString();
				if (text.length() == 0) {
					return null;
				}
				try {
					return Timestamp.valueOf(text);
				} catch (Exception e) {
					Date date = parseDate(text);
					return date == null ? null : new Timestamp(date.getTime());
				}

			} else if (isDateConversionField(conversion)) {
				if (value instanceof Date) {
					return value;
				}
				if (value instanceof java.util.Date) {
					return new Date(((java.util.Date) value).getTime());
				}
				String text = value.toString();
				if (text.length() == 0) {
					return null;
				}
				return parseDate(text);
			}
		} catch (Exception e) {
			log.debug("Value not converted: " + value);
		}
		return null;
	}

	/**
	 * @return the ISO date (year first, '-' or '/' between the parts), or null
	 */
	private static Date parseDate(String text) {
		try {
			return Date.valueOf(text);
		} catch (Exception e) {
			try {
				return Date.valueOf(text.replace("/", "-"));
			} catch (Exception e2) {
				return null;
			}
		}
	}

	// ------------------------------------------------------------------ field templates

	/**
	 * The title of a column that has none: the spreadsheet column letters of its position.
	 */
	public static String getGenericColumnTitle(int index) {
		return MIViewProcess.getCSVColHeader(index);
	}

	/**
	 * Sets whether drill anywhere is permitted on a field from what it is (a dimension that is
	 * neither a shape, binary, nor a grouped or calculated value).
	 */
	public static void updateFieldPermissions(ReportFieldTemplateBean field) {
		field.setDrillAnywherePermitted(Boolean.valueOf(field.getFieldTypeCode() != null
				&& field.isAllowDrillAnywhereIgnorePermittedFlag()));
	}

	/**
	 * Files a field without a category under the first field category of the view's category.
	 * A field that has a category keeps it; a view category without field categories leaves the
	 * field as it is.
	 */
	public static void updateFieldCategory(ReportFieldTemplateBean field, ReportViewBean rvb, ReportViewSourceBean rvsb)
			throws Exception {
		if (field.getGroupCode() != null && field.getGroupCode().trim().length() > 0) {
			return;
		}
		if (rvsb == null) {
			rvsb = ViewCache.getInstance().getSourceBean(null, rvb.getSourceId());
		}
		List<RefCodeUtilBean> fieldCategories = OrgCache.getInstance().getOrgRltshpList(rvsb.getIpOrg(), "PRIMARY",
				"VIEWCATEGORY", rvb.getCategoryCode(), "FIELDCATEGORY");
		if (fieldCategories != null && fieldCategories.size() > 0) {
			field.setGroupCode(fieldCategories.get(0).getValue2());
		}
	}

	// ------------------------------------------------------------------ upload settings

	/**
	 * Sets the form's CSV upload settings to their defaults: comma separated values with '.' as
	 * the decimal separator, read in the character set of the organisation's CSVCHARSET
	 * parameter (the platform default when it has none).
	 */
	public static void loadCsvUploadSettings(SessionBean sb, MIForm form) {
		form.setCsvFieldSeparator(",");
		form.setCsvDecimalSeparator('.');
		String charset = null;
		try {
			charset = OrgCache.getInstance().getOrgParm(sb.getPersonSearchIpOrg(), "CSVCHARSET");
		} catch (Exception e) {
			log.error("Error: " + e, e);
		}
		if (UtilString.isNullOrEmpty(charset)) {
			charset = Charset.defaultCharset().name();
		}
		form.setCsvFileCharset(charset);
	}

	/**
	 * Takes the settings chosen for an upload onto the form: the field separator.
	 */
	public static void applyCsvUploadSettings(MIForm form, LoadCSVModel model) {
		if (model.getDelimiter() != null && model.getDelimiter().length() > 0) {
			form.setCsvFieldSeparator(model.getDelimiter());
		}
	}

	/**
	 * Checks an uploaded CSV file: it must have a name and content, must not be an Excel workbook,
	 * and its rows (as many as the examine depth) must read with the form's separator and
	 * character set.
	 *
	 * @return "result" success with the file's name, size and content type, or failure with the
	 *         message of the error
	 */
	public static JSONObject uploadCSVFile(SessionBean sb, MIForm form, HttpServletRequest request, FormFile upload)
			throws Exception {
		JSONObject result = new JSONObject();
		ActionErrors errors = null;

		if (upload == null || upload.getFileName() == null || upload.getFileName().trim().length() <= 0
				|| upload.getFileSize() <= 0) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.excel.readingfile"));
		} else if (upload.getFileName().toLowerCase().endsWith(".xls") || upload.getFileName().toLowerCase().endsWith(".xlsx")) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.excel.xlsformat"));
		} else {
			try {
				CSVParseProcess.checkStreamFormat(upload.getInputStream(), form.getExamineDepth(),
						getFieldSeparator(form.getCsvFieldSeparator()), form.getCsvFileCharset());
			} catch (ActionErrorsException e) {
				errors = e.getErrors();
			}
		}

		if (errors == null) {
			result.put("result", "success");
			result.put("fileName", upload.getFileName());
			result.put("fileSize", upload.getFileSize());
			result.put("contentType", upload.getContentType());
		} else {
			StringBuffer message = new StringBuffer();
			for (Iterator it = errors.get(); it.hasNext();) {
				ActionMessage error = (ActionMessage) it.next();
				if (message.length() > 0) {
					message.append(" ");
				}
				message.append(UtilString.getResourceString(request, error.getKey(), error.getValues()));
			}
			result.put("result", "failure");
			result.put("message", message.toString());
		}
		return result;
	}

	/**
	 * @return the first character of the separator setting, a comma when it is empty
	 */
	private static char getFieldSeparator(String fieldSeparatorStr) {
		if (fieldSeparatorStr == null || fieldSeparatorStr.length() < 1) {
			return ',';
		}
		return fieldSeparatorStr.charAt(0);
	}

	/**
	 * @return the connection details of a data source, or null when they cannot be had
	 */
	public static JDBCInfo getJdbcInfoForDataSource(Integer sourceId) {
		if (sourceId == null) {
			return null;
		}
		try {
			return DBConnectionManager.getInstance().getJDBCInfo(sourceId);
		} catch (Exception e) {
			log.warn("No connection details of source " + sourceId + ": " + e);
			return null;
		}
	}

	// ------------------------------------------------------------------ the view

	/**
	 * Creates the CSV view for the file parsed onto the form: a DRAFT view (unsecured, first row
	 * of the data is its header) over the table named after the view, with a field template for
	 * every column and the child element that holds the columns of the table. The view, its
	 * field templates and sub templates are put on the form (csvRvb, csvTemplates,
	 * csvSubTemplates). The table itself is created when the import is finished.
	 *
	 * @param categoryCode the view category; null files the view in the general category
	 * @param viewTypeCode EXCELREPORT or SPREADSHEET
	 * @param title the view's description; null takes the name of the uploaded file
	 * @param description the view's business description
	 */
	public static void createCSVReportView(MIForm form, Integer sourceId, String categoryCode, String viewTypeCode,
			SessionBean sb, String title, String description) throws ActionErrorsException {
		DBAction action = null;
		DBAction sourceAction = null;

		log.debug("Entering createCSVReportView()");
		try {
			ReportViewBean rvb = new ReportViewBean();
			rvb.setSourceId(sourceId);
			rvb.setViewTypeCode(viewTypeCode);
			rvb.setViewStatusCode("DRAFT");
			rvb.setAccessCode("UNSECURE");
			if (title == null && form.getUpload() != null) {
				title = form.getUpload().getFileName();
			}
			rvb.setViewDescription(title);
			rvb.setBusinessDescription(description);
			rvb.setQuerySequence(1);
			if (categoryCode != null && categoryCode.trim().length() > 0) {
				rvb.setCategoryCode(categoryCode);
			} else {
				assignGeneralCategory(rvb);
			}

			action = new DBAction();
			ActionErrors errors = saveCsvView(action, rvb, sb, true);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}

			// the view is named after its table
			sourceAction = new DBAction(action, sourceId, "Create Csv View", true);
			rvb.setViewName(buildTableName(action, sourceAction, rvb));
			new ReportViewManager().updateReportView(action, rvb);
			rvb.resetEBChangeStat();

			// a field template for every column
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(action, sourceId);
			List<ReportFieldTemplateBean> fields = form.getCsvTemplates();
			for (ReportFieldTemplateBean field : fields) {
				field.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
				field.setFieldUUID(UUID.randomUUID().toString());
				field.setViewId(rvb.getViewId());
				updateFieldCategory(field, rvb, rvsb);
				rftm.insertReportFieldTemplate(action, field);
				field.resetEBChangeStat();
			}

			// and the child element with the columns of the table
			List<ReportFieldTemplateBean> columns = createChildElement(action, rvb, rvb.getViewName(), fields, sb
					.getPrsnBean().getIpPerson());

			action.commit();
			ViewCache.getInstance().removeView(rvb.getViewId());

			Collections.sort(columns, new CsvReportFieldTemplateComparator());
			form.setCsvRvb(rvb);
			form.setCsvSubTemplates(columns);
			form.setCsvTemplates(fields);
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			DBAction.safeDisconnect(sourceAction, log);
			DBAction.safeDisconnect(action, log);
		}
		log.debug("createCSVReportView() completed successfully");
	}

	/**
	 * Files a view in the general view category, creating the category (described "General")
	 * for the organisation of the view's source when it has none.
	 */
	private static void assignGeneralCategory(ReportViewBean rvb) throws Exception {
		ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(null, rvb.getSourceId());
		rvb.setCategoryCode(VIEWCATEGORY_GENERAL);
		DBAction action = null;
		try {
			OrgCache oc = OrgCache.getInstance();
			if (oc.getOrgRefCode(rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL) == null) {
				action = new DBAction();
				OrgRefCodeProcess.createOrgRefCode(action, rvsb.getIpOrg(), VIEWCATEGORY_GENERAL, "VIEWCATEGORY", "General",
						"General");
				oc.refreshCache(action, OrgCache.CacheType.REFCODE);
				action.commit();
			}
		} catch (Exception e) {
			log.error(e, e);
		} finally {
			DBAction.safeDisconnect(action, log);
		}
	}

	/**
	 * The name of the table of a CSV view: "excelrpttable_view" and the view id, in the
	 * database's identifier quotes, after the source's database path (where it has one) where the
	 * database needs the schema to create a table.
	 */
	private static String buildTableName(DBAction action, DBAction sourceAction, ReportViewBean rvb) throws Exception {
		String qc = sourceAction.getDBInfo().getIdentifierQuoteString();
		boolean delimitIdentifiers = !" ".equals(qc);
		String tableName = TABLE_NAME_PREFIX + rvb.getViewId();
		if (delimitIdentifiers) {
			tableName = qc + tableName + qc;
		}
		if (sourceAction.getDBInfo().requiresSchemaPrefixForTableCreation()) {
			ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(action, rvb.getSourceId());
			if (UtilString.isNullOrEmpty(rvsb.getDatabasePath())) {
				// no database path: the table goes into the connection's own schema
				return tableName;
			}
			if (delimitIdentifiers) {
				tableName = qc + rvsb.getDatabasePath() + qc + "." + tableName;
			} else {
				tableName = rvsb.getDatabasePath() + "." + tableName;
			}
		}
		return tableName;
	}

	/**
	 * @return the table name of a CSV view: its view name, or the default name
	 */
	private static String getTableName(DBAction action, DBAction sourceAction, ReportViewBean rvb) throws Exception {
		if (rvb.getViewName() != null) {
			return rvb.getViewName();
		}
		return buildTableName(action, sourceAction, rvb);
	}

	/**
	 * Creates the child element of a CSV view that has none: a CHILDELEMENT view named after the
	 * view's table, with a column template for every column field of the view (the plain columns
	 * and the conversion columns), which the view's fields are then pointed at. A connection
	 * passed in is neither committed nor disconnected.
	 */
	public static void createSpreadsheetViewChildElement(DBAction action, DBAction sourceAction, ReportViewBean rvb)
			throws Exception {
		boolean actionGiven = (action != null);
		boolean sourceActionGiven = (sourceAction != null);

		log.debug("Entering createSpreadsheetViewChildElement()");
		try {
			if (!actionGiven) {
				action = new DBAction();
			}
			String tableName = rvb.getViewName();
			if (tableName == null) {
				if (!sourceActionGiven) {
					sourceAction = new DBAction(action, rvb.getSourceId(), "Create Csv View Element", false);
				}
				tableName = buildTableName(action, sourceAction, rvb);
			}

			Map<Integer, ReportFieldTemplateBean> fieldMap = new ReportFieldTemplateManager().selectReportFieldTemplates(
					action, rvb.getViewId(), null, false);
			List<ReportFieldTemplateBean> fields = new ArrayList<ReportFieldTemplateBean>(fieldMap.values());
			Collections.sort(fields, new CsvReportFieldTemplateComparator());

			createChildElement(action, rvb, tableName, fields, rvb.getIpLastModifier());

			if (!actionGiven) {
				action.commit();
			}
			ViewCache.getInstance().removeView(rvb.getViewId());
		} finally {
			if (!sourceActionGiven) {
				DBAction.safeDisconnect(sourceAction, log);
			}
			if (!actionGiven) {
				DBAction.safeDisconnect(action, log);
			}
		}
		log.debug("createSpreadsheetViewChildElement() completed successfully");
	}

	/**
	 * Inserts the child element of a CSV view and a column template for every column field of
	 * the view, and points those fields at their column (the fields are updated). Conversion
	 * columns name the column they are converted from as their associated field.
	 *
	 * @return the column templates
	 */
	private static List<ReportFieldTemplateBean> createChildElement(DBAction action, ReportViewBean rvb, String tableName,
			List<ReportFieldTemplateBean> fields, Integer ipPerson) throws Exception {
		ReportViewManager rvm = new ReportViewManager();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		ReportViewBean element = new ReportViewBean();
		element.setViewId(SeqManager.getNextObjectiveId(action));
		element.setParentViewId(rvb.getViewId());
		element.setViewName(tableName);
		element.setViewDescription(rvb.getViewDescription());
		element.setSourceId(rvb.getSourceId());
		element.setViewStatusCode("OPEN");
		element.setViewTypeCode("CHILDELEMENT");
		element.setCreationDate(i4DateTime.getAsSQLDate(now));
		element.setIpCreator(ipPerson);
		element.setIpLastModifier(ipPerson);
		element.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		element.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
		element.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
		rvm.insertReportView(action, element);
		element.resetEBChangeStat();

		List<ReportFieldTemplateBean> columns = new ArrayList<ReportFieldTemplateBean>();
		Map<Integer, Integer> columnIds = new HashMap<Integer, Integer>();
		for (ReportFieldTemplateBean field : fields) {
			if (!isColumnField(field)) {
				continue;
			}
			ReportFieldTemplateBean column = field.duplicate();
			column.setEBChangeStat(EntityBean.EBC_INSERT);
			column.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
			column.setFieldUUID(UUID.randomUUID().toString());
			column.setViewId(element.getViewId());
			column.setSubViewId(element.getViewId());
			column.setSubViewFieldTemplateId(null);
			column.setStatusCode("UNATTACHED");
			column.setGroupCode("UNATTACHED");
			columns.add(column);
			columnIds.put(field.getFieldTemplateId(), column.getFieldTemplateId());

			field.setSubViewId(element.getViewId());
			field.setSubViewFieldTemplateId(column.getFieldTemplateId());
		}

		for (ReportFieldTemplateBean column : columns) {
			// a conversion column is converted from the column of its associated field
			if (isConversionField(column) && columnIds.containsKey(column.getAssociatedFieldId())) {
				column.setAssociatedFieldId(columnIds.get(column.getAssociatedFieldId()));
			}
			rftm.insertReportFieldTemplate(action, column);
			column.resetEBChangeStat();
		}
		for (ReportFieldTemplateBean field : fields) {
			if (field.getEBChangeStat() == EntityBean.EBC_UPDATE) {
				rftm.updateReportFieldTemplate(action, field);
				field.resetEBChangeStat();
			}
		}
		return columns;
	}

	/**
	 * Saves the CSV view of the form (when changed) with its field templates and column templates
	 * (change status 1 updates, 2 inserts, 3 deletes). For a new import the columns of the table are first named
	 * after the titles chosen for them (spaces become '_', identifier quotes are dropped); two
	 * columns of one name are refused.
	 */
	public static void updateCSVReportView(MIForm form, SessionBean sb) throws ActionErrorsException {
		ReportViewBean rvb = form.getCsvRvb();
		DBAction action = null;

		log.debug("Entering updateCSVReportView()");
		try {
			if (form.getCsvUpdateType() == CSVUpdateType.NEW) {
				nameColumnsAfterTitles(form);
			}

			action = new DBAction();
			if (rvb.getEBChangeStat() != EntityBean.EBC_UNCHANGED) {
				ActionErrors errors = saveCsvView(action, rvb, sb, false);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}

			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(action, rvb.getSourceId());

			Integer elementId = null;
			for (ReportFieldTemplateBean column : form.getCsvSubTemplates()) {
				if (column.getViewId() != null) {
					elementId = column.getViewId();
					break;
				}
			}
			if (elementId == null) {
				List<ReportViewBean> elements = new ReportViewManager().selectChildViews(action, rvb.getViewId(), "CHILDELEMENT");
				if (elements.size() > 0) {
					elementId = elements.get(0).getViewId();
				}
			}

			for (ReportFieldTemplateBean column : form.getCsvSubTemplates()) {
				if (column.getViewId() == null) {
					column.setViewId(elementId);
					column.setSubViewId(elementId);
				}
				saveFieldTemplate(action, rftm, column);
			}
			for (ReportFieldTemplateBean field : form.getCsvTemplates()) {
				if (field.getViewId() == null) {
					field.setViewId(rvb.getViewId());
				}
				updateFieldCategory(field, rvb, rvsb);
				saveFieldTemplate(action, rftm, field);
			}

			action.commit();
			ViewCache.getInstance().removeView(rvb.getViewId());
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			DBAction.safeDisconnect(action, log);
		}
		log.debug("updateCSVReportView() completed successfully");
	}

	/**
	 * Writes a field template by its change status: 1 update, 2 insert (with a new id where it has
	 * none), 3 delete.
	 */
	private static void saveFieldTemplate(DBAction action, ReportFieldTemplateManager rftm, ReportFieldTemplateBean field)
			throws Exception {
		switch (field.getEBChangeStat()) {
			case EntityBean.EBC_UPDATE:
				rftm.updateReportFieldTemplate(action, field);
				break;
			case EntityBean.EBC_INSERT:
				if (field.getFieldTemplateId() == null) {
					field.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
					field.setFieldUUID(UUID.randomUUID().toString());
				}
				rftm.insertReportFieldTemplate(action, field);
				break;
			case EntityBean.EBC_DELETE:
				rftm.deleteReportFieldTemplate(action, field);
				break;
			default:
				return;
		}
		field.resetEBChangeStat();
	}

	/**
	 * Names each column of the table after the title of the view field that shows it (its column
	 * template's title, the column letters where there is none), and gives the fields reading the
	 * column the same name.
	 */
	private static void nameColumnsAfterTitles(MIForm form) throws ActionErrorsException {
		String quote = MIReportProcess.getIdentifierQuoteString(form.getCsvRvb().getSourceId());
		TreeSet<String> columnNames = new TreeSet<String>();
		List<ReportFieldTemplateBean> columns = form.getCsvSubTemplates();

		for (int i = 0; i < columns.size(); i++) {
			ReportFieldTemplateBean column = columns.get(i);
			if (!isColumnField(column)) {
				continue;
			}
			String title = null;
			for (ReportFieldTemplateBean field : form.getCsvTemplates()) {
				if (column.getFieldTemplateId() != null && column.getFieldTemplateId().equals(field.getSubViewFieldTemplateId())
						&& isColumnField(field)) {
					title = field.getShortDescription();
					break;
				}
			}
			if (title == null || title.length() == 0) {
				title = column.getShortDescription();
			}
			if (title == null || title.length() == 0) {
				title = getGenericColumnTitle(i);
			}
			String columnName = title.replace(" ", "_");
			for (int q = 0; q < quote.length(); q++) {
				columnName = columnName.replace(String.valueOf(quote.charAt(q)), "");
			}
			if (!columnNames.add(columnName)) {
				log.error("Column name duplicates: " + columnName);
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.excel.columnduplicate",
						columnName));
			}
			column.setColumnName(columnName);
			for (ReportFieldTemplateBean field : form.getCsvTemplates()) {
				if (column.getFieldTemplateId() != null && column.getFieldTemplateId().equals(field.getSubViewFieldTemplateId())
						&& (isColumnField(field) || "DUPLICATEDFIELD".equals(field.getRefRltshpTypeCode()))) {
					field.setColumnName(columnName);
				}
			}
		}
	}

	/**
	 * Activates a CSV view (status OPEN).
	 *
	 * @return errors, or null on success
	 */
	public static ActionErrors activateCSVView(ReportViewBean rvb, SessionBean sb) {
		rvb.setViewStatusCode("OPEN");
		return saveCsvView(null, rvb, sb, false);
	}

	/**
	 * Saves a CSV view as its user, keeping its cache period, through a form of its own (so
	 * nothing of the user's form is taken for the view).
	 */
	private static ActionErrors saveCsvView(DBAction action, ReportViewBean rvb, SessionBean sb, boolean assignPublishUUID) {
		MIForm viewForm = new MIForm();
		viewForm.setRvb(rvb);
		viewForm.setIpPerson(sb.getPrsnBean().getIpPerson());
		if (rvb.getDefaultCachePeriod() != null) {
			viewForm.setDefaultCache(new Integer(rvb.getDefaultCachePeriod().intValue() / 3600));
		}
		return MIViewProcess.saveView(action, rvb, viewForm, sb, true, assignPublishUUID, sb.getPrsnBean().getIpPerson());
	}

	/**
	 * Loads the access levels of the form's CSV view (see
	 * {@link MIViewProcess#loadViewSecurityList(MIForm, Integer)}).
	 *
	 * @return errors, or null on success
	 */
	public static ActionErrors loadViewSecurity(MIForm form) {
		return MIViewProcess.loadViewSecurityList(form, form.getCsvRvb().getViewId());
	}

	/**
	 * Removes the document of a CSV view (its data, revisions and item). The connection is
	 * neither committed nor disconnected.
	 */
	public static void deleteCsvViewDocumentRecord(ReportViewBean viewBean, DBAction action) throws Exception {
		Integer documentId = viewBean.getSQLDocumentId();
		if (documentId == null || Const.ZERO.equals(documentId)) {
			return;
		}
		new DocumentDataManager().deleteDocumentDatas(action, documentId);
		new DocumentRevisionManager().deleteDocumentRevisions(action, documentId);
		new DocumentItemManager().deleteDocumentItem(action, documentId);
		DocumentCache.getInstance().removeDocument(documentId);
	}

	// ------------------------------------------------------------------ the table

	/**
	 * The CSV view, its columns in table order (the plain columns by position, then the
	 * conversion columns) and the table name.
	 */
	private static class CsvTable {
		ReportViewBean view;
		List<ReportFieldTemplateBean> plainColumns = new ArrayList<ReportFieldTemplateBean>();
		List<ReportFieldTemplateBean> columns = new ArrayList<ReportFieldTemplateBean>();
		String tableName;
		String quote;
	}

	private static CsvTable loadCsvTable(DBAction action, DBAction sourceAction, Integer viewId) throws Exception {
		CsvTable table = new CsvTable();
		ReportViewManager rvm = new ReportViewManager();
		table.view = rvm.selectReportView(action, viewId);
		if (table.view == null) {
			throw new Exception("View not found: " + viewId);
		}
		List<ReportViewBean> elements = rvm.selectChildViews(action, viewId, "CHILDELEMENT");
		if (elements.size() == 0) {
			throw new Exception("No child element for CSV view " + viewId);
		}
		Map<Integer, ReportFieldTemplateBean> columnMap = new ReportFieldTemplateManager().selectReportFieldTemplates(action,
				elements.get(0).getViewId(), null, false);
		List<ReportFieldTemplateBean> conversions = new ArrayList<ReportFieldTemplateBean>();
		for (ReportFieldTemplateBean column : columnMap.values()) {
			if (isConversionField(column)) {
				conversions.add(column);
			} else {
				table.plainColumns.add(column);
			}
		}
		CsvReportFieldTemplateComparator comparator = new CsvReportFieldTemplateComparator();
		Collections.sort(table.plainColumns, comparator);
		Collections.sort(conversions, comparator);
		table.columns.addAll(table.plainColumns);
		table.columns.addAll(conversions);

		table.tableName = getTableName(action, sourceAction, table.view);
		table.quote = sourceAction.getDBInfo().getIdentifierQuoteString();
		if (" ".equals(table.quote)) {
			table.quote = "";
		}
		return table;
	}

	/**
	 * Creates the table of a CSV view in its data source, with a column for every column template
	 * of the view: its name, its data type and, for text and decimal columns, the size worked out
	 * from the data. Timestamp columns take the database's own name of the type.
	 */
	public static void createCSVTableForView(Integer viewId) throws ActionErrorsException {
		DBAction action = null;
		DBAction sourceAction = null;

		log.debug("Entering createCSVTableForView()");
		try {
			action = new DBAction();
			ReportViewBean view = new ReportViewManager().selectReportView(action, viewId);
			if (view == null) {
				throw new Exception("View not found: " + viewId);
			}
			sourceAction = new DBAction(action, view.getSourceId(), "Create Csv Table", true);
			CsvTable table = loadCsvTable(action, sourceAction, viewId);

			Map<Integer, Map<String, Object>> typeInfoMap = null;
			TreeSet<String> columnNames = new TreeSet<String>();
			StringBuffer sql = new StringBuffer();
			sql.append("CREATE TABLE ").append(table.tableName).append(" (");
			for (int i = 0; i < table.columns.size(); i++) {
				ReportFieldTemplateBean column = table.columns.get(i);
				if (!columnNames.add(column.getColumnName())) {
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.excel.columnduplicate",
							column.getColumnName()));
				}
				String dataType = column.getDataTypeCode();
				if ("TIMESTAMP".equals(dataType)) {
					if (typeInfoMap == null) {
						typeInfoMap = MIViewProcess.buildTypeInfoMap(sourceAction);
					}
					Map<String, Object> typeInfo = typeInfoMap.get(new Integer(Types.TIMESTAMP));
					if (typeInfo == null) {
						throw new Exception("Type TIMESTAMP unknown for test column on source " + sourceAction.getSourceId());
					}
					dataType = (String) typeInfo.get("LOCAL_DATA_TYPE_NAME");
				}
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(table.quote).append(column.getColumnName()).append(table.quote).append(" ").append(dataType);
				if (("VARCHAR".equals(column.getDataTypeCode()) || "DECIMAL".equals(column.getDataTypeCode()))
						&& column.getValidationFunctionName() != null) {
					sql.append(column.getValidationFunctionName());
				}
			}
			sql.append(")");

			log.debug("Create CSV table SQL: " + sql);
			sourceAction.setStmtString(sql.toString());
			sourceAction.doUpdate();
			sourceAction.commit();
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		} finally {
			DBAction.safeDisconnect(sourceAction, log);
			DBAction.safeDisconnect(action, log);
		}
		log.debug("createCSVTableForView() completed successfully");
	}

	/**
	 * Drops the table of a CSV view.
	 */
	public static void dropCSVTableForView(Integer viewId) throws ActionErrorsException {
		DBAction action = null;
		DBAction sourceAction = null;

		log.debug("Entering dropCSVTableForView()");
		try {
			action = new DBAction();
			ReportViewBean view = new ReportViewManager().selectReportView(action, viewId);
			if (view == null) {
				throw new Exception("View not found: " + viewId);
			}
			sourceAction = new DBAction(action, view.getSourceId(), "Drop Csv Table", true);
			sourceAction.setStmtString("DROP TABLE IF EXISTS " + getTableName(action, sourceAction, view));
			sourceAction.doUpdate();
			sourceAction.commit();
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		} finally {
			DBAction.safeDisconnect(sourceAction, log);
			DBAction.safeDisconnect(action, log);
		}
		log.debug("dropCSVTableForView() completed successfully");
	}

	/**
	 * Fills the table of a CSV view from the raw CSV data: every row after the header (when the
	 * view's first row is its header) is read with the separator and character set given,
	 * converted to the types of the columns, and inserted; the conversion columns get the
	 * converted values of their columns. A value that does not suit its column is stored as null.
	 *
	 * @param overwrite true to delete the rows of the table first
	 */
	public static void populateCSVTable(Integer viewId, byte[] rawData, boolean overwrite, char fieldSeparator,
			String csvFileCharset, CSVParseOptions csvParseOptions) throws ActionErrorsException {
		DBAction action = null;
		DBAction sourceAction = null;

		log.debug("Entering populateCSVTable()");
		try {
			action = new DBAction();
			ReportViewBean view = new ReportViewManager().selectReportView(action, viewId);
			if (view == null) {
				throw new Exception("View not found: " + viewId);
			}
			sourceAction = new DBAction(action, view.getSourceId(), "Populate Csv Table", true);
			CsvTable table = loadCsvTable(action, sourceAction, viewId);
			boolean hasHeader = Integer.valueOf(1).equals(table.view.getQuerySequence());

			List<Object[]> rows = CSVParseProcess.reprocessRawData(rawData, table.plainColumns, hasHeader, fieldSeparator,
					csvFileCharset, csvParseOptions);

			// position of each column of the file by field template id
			Map<Integer, Integer> columnIndex = new HashMap<Integer, Integer>();
			for (int i = 0; i < table.plainColumns.size(); i++) {
				columnIndex.put(table.plainColumns.get(i).getFieldTemplateId(), i);
			}

			if (overwrite) {
				sourceAction.setStmtString("DELETE FROM " + table.tableName);
				sourceAction.doUpdate();
			}

			StringBuffer columnList = new StringBuffer();
			StringBuffer valueList = new StringBuffer();
			for (int i = 0; i < table.columns.size(); i++) {
				if (i > 0) {
					columnList.append(", ");
					valueList.append(", ");
				}
				columnList.append(table.quote).append(table.columns.get(i).getColumnName()).append(table.quote);
				valueList.append("?");
			}
			PreparedStatement insert = sourceAction.prepareStatement("INSERT INTO " + table.tableName + " (" + columnList
					+ ") VALUES (" + valueList + ")");
			boolean batch = sourceAction.getDBInfo().supportsBatchUpdates();

			int count = 0;
			for (int r = hasHeader ? 1 : 0; r < rows.size(); r++) {
				Object[] row = rows.get(r);
				for (int c = 0; c < table.columns.size(); c++) {
					ReportFieldTemplateBean column = table.columns.get(c);
					Object value = null;
					if (isConversionField(column)) {
						Integer source = columnIndex.get(column.getAssociatedFieldId());
						if (source != null && source.intValue() < row.length) {
							value = convertValue(row[source.intValue()], column, csvParseOptions);
						}
					} else if (c < row.length) {
						value = row[c];
					}
					bindValue(insert, c + 1, value, column.getDataTypeCode());
				}
				if (batch) {
					insert.addBatch();
					if (++count % BATCH_SIZE == 0) {
						insert.executeBatch();
					}
				} else {
					insert.executeUpdate();
					insert.clearParameters();
					count++;
				}
			}
			if (batch && count % BATCH_SIZE != 0) {
				insert.executeBatch();
			}
			sourceAction.commit();
			log.debug(count + " rows inserted into " + table.tableName);
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		} finally {
			DBAction.safeDisconnect(sourceAction, log);
			DBAction.safeDisconnect(action, log);
		}
		log.debug("populateCSVTable() completed successfully");
	}

	/**
	 * Binds a value for a column of the given data type; a value of another kind binds null.
	 */
	private static void bindValue(PreparedStatement statement, int index, Object value, String dataTypeCode)
			throws SQLException {
		if (value != null) {
			if ("DECIMAL".equals(dataTypeCode)) {
				if (value instanceof Number) {
					statement.setBigDecimal(index, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value
							.toString()));
					return;
				}
			} else if ("BOOLEAN".equals(dataTypeCode)) {
				if (value instanceof Boolean) {
					statement.setBoolean(index, ((Boolean) value).booleanValue());
					return;
				}
			} else if ("TIMESTAMP".equals(dataTypeCode)) {
				if (value instanceof java.util.Date) {
					statement.setTimestamp(index, value instanceof Timestamp ? (Timestamp) value : new Timestamp(
							((java.util.Date) value).getTime()));
					return;
				}
			} else if ("DATE".equals(dataTypeCode)) {
				if (value instanceof java.util.Date) {
					statement.setDate(index, new Date(((java.util.Date) value).getTime()));
					return;
				}
			} else if ("TIME".equals(dataTypeCode)) {
				if (value instanceof Time) {
					statement.setTime(index, (Time) value);
					return;
				}
			} else {
				statement.setString(index, value.toString());
				return;
			}
		}
		statement.setNull(index, MIReportProcess.getSqlType(dataTypeCode));
	}

	// ------------------------------------------------------------------ existing data

	/**
	 * Loads the field templates of the form's CSV view: its fields (csvTemplates) and the columns
	 * of its table (csvSubTemplates, the plain columns by position, then the conversion columns),
	 * creating the child element when the view has none, and the parse options of its source.
	 */
	public static void loadExistingCSVView(MIForm form) throws ActionErrorsException {
		ReportViewBean rvb = form.getCsvRvb();
		if (rvb == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		try {
			ViewCache viewCache = ViewCache.getInstance();
			Map<String, ViewElementWrapperBean> elements = viewCache.getChildElements(null, null, rvb.getViewId());
			if (elements == null || elements.size() == 0) {
				createSpreadsheetViewChildElement(null, null, rvb);
				elements = viewCache.getChildElements(null, null, rvb.getViewId());
			}
			if (elements == null || elements.size() != 1) {
				throw new Exception("Expected 1 child element, found " + (elements == null ? 0 : elements.size()));
			}
			ViewElementWrapperBean element = elements.values().iterator().next();

			CsvReportFieldTemplateComparator comparator = new CsvReportFieldTemplateComparator();
			List<ReportFieldTemplateBean> columns = new ArrayList<ReportFieldTemplateBean>();
			List<ReportFieldTemplateBean> conversions = new ArrayList<ReportFieldTemplateBean>();
			for (ReportFieldTemplateBean column : element.getReportFieldTemplates().values()) {
				if (isConversionField(column)) {
					conversions.add(column.duplicate());
				} else {
					columns.add(column.duplicate());
				}
			}
			Collections.sort(columns, comparator);
			Collections.sort(conversions, comparator);
			columns.addAll(conversions);
			form.setCsvSubTemplates(columns);

			List<ReportFieldTemplateBean> fields = new ArrayList<ReportFieldTemplateBean>();
			for (ReportFieldTemplateBean field : viewCache.getReportFieldTemplates(null, rvb.getViewId(), null, false).values()) {
				fields.add(field.duplicate());
			}
			Collections.sort(fields, comparator);
			form.setCsvTemplates(fields);

			CSVParseProcess.loadCsvParseOptions(form, rvb.getSourceId(), CSVParseOptions.ImportType
					.getImportTypeFromViewTypeCode(rvb.getViewTypeCode()));
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		}
	}

	/**
	 * Loads the first rows of the table of the form's CSV view into the form's CSV data, a value
	 * for each column template in the order of csvSubTemplates. When the view's first row is its
	 * header, the data starts with a row of the column titles.
	 *
	 * @param rows the number of rows to load
	 */
	public static void loadExistingCSVData(MIForm form, int rows) throws ActionErrorsException {
		ReportViewBean rvb = form.getCsvRvb();
		List<ReportFieldTemplateBean> columns = form.getCsvSubTemplates();
		DBAction action = null;
		DBAction sourceAction = null;
		ResultSet rs = null;

		log.debug("Entering loadExistingCSVData()");
		try {
			action = new DBAction();
			sourceAction = new DBAction(action, rvb.getSourceId(), "Load Csv Data", true);
			String quote = sourceAction.getDBInfo().getIdentifierQuoteString();
			if (" ".equals(quote)) {
				quote = "";
			}

			List<Object[]> data = new ArrayList<Object[]>();
			if (Integer.valueOf(1).equals(rvb.getQuerySequence())) {
				Object[] header = new Object[columns.size()];
				for (int c = 0; c < columns.size(); c++) {
					header[c] = columns.get(c).getShortDescription();
				}
				data.add(header);
			}

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			for (int c = 0; c < columns.size(); c++) {
				if (c > 0) {
					sql.append(", ");
				}
				sql.append(quote).append(columns.get(c).getColumnName()).append(quote);
			}
			sql.append(" FROM ").append(getTableName(action, sourceAction, rvb));

			sourceAction.setStmtString(sql.toString());
			rs = sourceAction.doSelect(rows);
			while (rs.next()) {
				Object[] row = new Object[columns.size()];
				for (int c = 0; c < columns.size(); c++) {
					row[c] = rs.getObject(c + 1);
				}
				data.add(row);
			}
			form.setCsvData(data);
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (rs != null && sourceAction != null) {
				sourceAction.closeResultSet(rs);
			}
			DBAction.safeDisconnect(sourceAction, log);
			DBAction.safeDisconnect(action, log);
		}
		log.debug("loadExistingCSVData() completed successfully");
	}
}
