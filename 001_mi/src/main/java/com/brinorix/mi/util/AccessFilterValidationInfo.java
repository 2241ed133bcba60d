package com.brinorix.mi.util;

import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.ReportSourceFilterModel;
import com.brinorix.mi.models.SqlSourceFilterModel;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * The result of checking, before an access filter is loaded, the rows its source gives (a
 * report, an SQL query or an uploaded CSV file). Each row must have four columns: the identifier
 * type (the person id code, EMAIL, USERID or "USER ID"), the identifier of the person, the reference type
 * (a FILTERREFTYPE code of the data source's organisation) and the reference id. Nothing is
 * written; the checks follow the ones the load itself makes.
 * <p>
 * The info is sent to the page as JSON built from its getters.
 */
public class AccessFilterValidationInfo
{
	private static final Logger logger = Logger.getLogger(AccessFilterValidationInfo.class);

	/** The number of columns each row must have. */
	public static final int REQUIRED_COLUMNS = 4;
	/** Rows beyond this number are counted but not checked against people and codes. */
	public static final int MAX_ROWS_CHECKED = 1000;
	/** Row errors beyond this number are counted but not listed. */
	public static final int MAX_ERRORS_LISTED = 20;
	/** The number of rows sent back as a sample. */
	public static final int SAMPLE_ROWS = 10;

	private static final String[] CSV_HEADER = { "Identifier Type", "Identifier", "Reference Type", "Reference Id" };

	private String message = null;
	private int columnCount = 0;
	private int rowCount = 0;
	private int checkedRowCount = 0;
	private int validRowCount = 0;
	private int errorCount = 0;
	private final List<String> errors = new ArrayList<String>();
	private final Set<String> unknownReferenceTypes = new LinkedHashSet<String>();
	private final List<List<String>> sampleRows = new ArrayList<List<String>>();

	private AccessFilterValidationInfo()
	{
	}

	/**
	 * Checks the rows of the report the filter is loaded from. The report is run in the
	 * background for the user.
	 *
	 * @param sourceId the data source the filter belongs to
	 */
	public static AccessFilterValidationInfo validate(DBAction db, SessionBean loggedUser, Integer sourceId, ReportSourceFilterModel filter)
		throws Exception
	{
		AccessFilterValidationInfo info = new AccessFilterValidationInfo();
		Integer reportId = filter == null ? null : filter.getReportId();
		if (reportId == null)
		{
			info.message = "No report was chosen.";
			return info;
		}
		ReportWrapperBean report = MIReportProcess.loadReport(db, reportId);
		if (report == null)
		{
			info.message = "The report could not be loaded.";
			return info;
		}
		info.columnCount = report.getFieldArr() == null ? 0 : report.getFieldArr().length;
		if (info.columnCount != REQUIRED_COLUMNS)
		{
			info.message = "The report must have exactly " + REQUIRED_COLUMNS + " fields, but it has " + info.columnCount + ".";
			return info;
		}
		ActionErrors runErrors = MIReportGeneratorProcess.runReport(report, loggedUser, ReportRunner.RunMode.Background);
		if (runErrors != null && !runErrors.isEmpty())
		{
			info.message = "The report could not be run.";
			return info;
		}
		if (report.getResultSet() == null || report.getResultSet().getSection(-1) == null)
		{
			info.message = "The report gave no result.";
			return info;
		}
		info.checkRows(db, loggedUser, sourceId, new MIAdminProcess.ReportResultSetIterator(report));
		return info;
	}

	/**
	 * Checks the rows of the SQL query the filter is loaded from, run against the filter's query
	 * source.
	 *
	 * @param sourceId the data source the filter belongs to
	 * @param variables the values of the query's tokens (user id, email, person id, with or
	 *        without the surrounding question marks), used in place of a real user's
	 */
	public static AccessFilterValidationInfo validate(DBAction db, SessionBean loggedUser, Integer sourceId, SqlSourceFilterModel filter,
		Map<String, ?> variables) throws Exception
	{
		AccessFilterValidationInfo info = new AccessFilterValidationInfo();
		String sql = filter == null ? null : filter.getSqlQuery();
		if (UtilString.isNullOrEmpty(sql))
		{
			info.message = "No query was given.";
			return info;
		}
		Integer querySourceId = filter.getSqlQuerySource() != null ? filter.getSqlQuerySource() : sourceId;
		sql = substitute(sql, variables, querySourceId);
		if (sql.contains("?USERID?") || sql.contains("?EMAIL?") || sql.contains("?YFPERSONID?"))
		{
			info.message = "The query uses a token that has no value.";
			return info;
		}

		DBAction sourceAction = null;
		ResultSet rs = null;
		try
		{
			sourceAction = new DBAction(db, querySourceId, "Access Filter Validation", true);
			sourceAction.setStmtString(sql);
			rs = sourceAction.doSelect();
			ResultSetMetaData metaData = rs.getMetaData();
			info.columnCount = metaData.getColumnCount();
			if (info.columnCount != REQUIRED_COLUMNS)
			{
				info.message = "The query must return exactly " + REQUIRED_COLUMNS + " columns, but it returns " + info.columnCount + ".";
				return info;
			}
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next())
			{
				String[] row = new String[info.columnCount];
				for (int i = 0; i < info.columnCount; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
			info.checkRows(db, loggedUser, sourceId, rows.iterator());
		}
		catch (java.sql.SQLException e)
		{
			logger.debug("Access filter query failed: " + e.getMessage());
			info.message = "The query failed: " + e.getMessage();
		}
		finally
		{
			if (rs != null && sourceAction != null)
				sourceAction.closeResultSet(rs);
			if (sourceAction != null)
				sourceAction.disconnect();
		}
		return info;
	}

	/**
	 * Checks the rows of an uploaded CSV file. A first row holding the column titles
	 * ("Identifier Type", "Identifier", "Reference Type", "Reference Id") is skipped, as are
	 * blank lines.
	 *
	 * @param sourceId the data source the filter belongs to
	 */
	public static AccessFilterValidationInfo validate(DBAction db, SessionBean loggedUser, Integer sourceId, FormFile file) throws Exception
	{
		AccessFilterValidationInfo info = new AccessFilterValidationInfo();
		if (file == null || UtilString.isNullOrEmpty(file.getFileName()) || file.getFileSize() <= 0)
		{
			info.message = "No file was uploaded.";
			return info;
		}
		CSVDecoder decoder = new CSVDecoder(file, false);
		List<String[]> rows = new ArrayList<String[]>();
		boolean first = true;
		while (decoder.hasNext())
		{
			String[] row = (String[]) decoder.next();
			if (row == null)
				break;
			if (row.length == 0 || (row.length == 1 && UtilString.isNullOrEmpty(row[0])))
				continue;
			if (first && isHeader(row))
			{
				first = false;
				continue;
			}
			first = false;
			info.columnCount = Math.max(info.columnCount, row.length);
			rows.add(row);
		}
		info.checkRows(db, loggedUser, sourceId, rows.iterator());
		return info;
	}

	private static boolean isHeader(String[] row)
	{
		if (row.length < CSV_HEADER.length)
			return false;
		for (int i = 0; i < CSV_HEADER.length; i++)
			if (row[i] == null || !CSV_HEADER[i].equalsIgnoreCase(row[i].trim()))
				return false;
		return true;
	}

	/**
	 * Puts the token values into the query; a key may be given with or without the surrounding
	 * question marks. The person id is written as a number, the others as text.
	 */
	private static String substitute(String sql, Map<String, ?> variables, Integer sourceId)
	{
		if (variables == null)
			return sql;
		for (Map.Entry<String, ?> entry : variables.entrySet())
		{
			if (entry.getKey() == null || entry.getValue() == null)
				continue;
			String name = entry.getKey().trim();
			if (name.startsWith("?"))
				name = name.substring(1);
			if (name.endsWith("?"))
				name = name.substring(0, name.length() - 1);
			String type = "YFPERSONID".equalsIgnoreCase(name) ? "INTEGER" : "VARCHAR";
			String value = UtilString.toSQL(type, entry.getValue().toString(), sourceId);
			sql = sql.replace("?" + name.toUpperCase() + "?", value);
		}
		return sql;
	}

	/**
	 * Counts the rows and checks the first {@link #MAX_ROWS_CHECKED} of them.
	 */
	private void checkRows(DBAction db, SessionBean loggedUser, Integer sourceId, Iterator<String[]> rows) throws Exception
	{
		Locale locale = loggedUser == null ? null : loggedUser.getPreferredLanguageLocale();

		Map<String, RefCodeUtilBean> refTypes = new HashMap<String, RefCodeUtilBean>();
		ReportViewSourceBean source = sourceId == null ? null : ViewCache.getInstance().getSourceBean(db, sourceId);
		if (source != null)
		{
			List<RefCodeUtilBean> codes = OrgCache.getInstance().getOrgRefCodes(source.getIpOrg(), "FILTERREFTYPE");
			if (codes != null)
				for (RefCodeUtilBean code : codes)
				{
					if (code.getValue2() != null)
						refTypes.put(code.getValue2().toUpperCase(), code);
					if (code.getValue3() != null)
						refTypes.put(code.getValue3().toUpperCase(), code);
				}
		}

		PersonManager personManager = new PersonManager();
		IpContactManager contactManager = new IpContactManager();
		IpClassManager ipClassManager = new IpClassManager();
		Map<String, Boolean> knownIdentifiers = new HashMap<String, Boolean>();

		while (rows.hasNext())
		{
			String[] row = rows.next();
			if (row == null)
				continue;
			rowCount++;
			if (sampleRows.size() < SAMPLE_ROWS)
			{
				List<String> sample = new ArrayList<String>();
				for (String value : row)
					sample.add(value == null ? "" : value);
				sampleRows.add(sample);
			}
			if (rowCount > MAX_ROWS_CHECKED)
				continue;
			checkedRowCount++;
			String problem = checkRow(db, row, refTypes, personManager, contactManager, ipClassManager, knownIdentifiers);
			if (problem == null)
				validRowCount++;
			else
			{
				errorCount++;
				if (errors.size() < MAX_ERRORS_LISTED)
					errors.add(locale == null
						? UtilString.getResourceString("error.reports.source.filter.format", new String[] { String.valueOf(rowCount), problem })
						: UtilString.getResourceString(locale, "error.reports.source.filter.format", new String[] { String.valueOf(rowCount), problem }));
			}
		}
		if (rowCount == 0 && message == null)
			message = "The source gave no rows.";
	}

	/**
	 * @return what is wrong with the row, or null when it would be loaded
	 */
	private String checkRow(DBAction db, String[] row, Map<String, RefCodeUtilBean> refTypes, PersonManager personManager,
		IpContactManager contactManager, IpClassManager ipClassManager, Map<String, Boolean> knownIdentifiers) throws Exception
	{
		if (row.length < REQUIRED_COLUMNS)
			return "row has only " + row.length + " fields.";
		if (UtilString.isNullOrEmpty(row[0]))
			return "missing Identifier Type.";
		if (UtilString.isNullOrEmpty(row[1]))
			return "missing Identifier.";
		if (UtilString.isNullOrEmpty(row[2]))
			return "missing Reference Type.";
		if (UtilString.isNullOrEmpty(row[3]))
			return "missing Reference Id.";

		String type = row[0].trim().toUpperCase();
		String identifier = row[1].trim();
		String key = type + "|" + identifier.toUpperCase();
		Boolean known = knownIdentifiers.get(key);
		if (known == null)
		{
			if ("YFPERSONID".equals(type))
			{
				Integer ipPerson = null;
				try
				{
					ipPerson = Integer.valueOf(identifier);
				}
				catch (NumberFormatException e)
				{
					return "identifier is not a number.";
				}
				PersonBean person = personManager.selectPerson(db, ipPerson);
				known = Boolean.valueOf(person != null && hasCurrentIpClass(db, ipClassManager, person.getIpPerson()));
			}
			else if ("EMAIL".equals(type))
			{
				Integer ipPerson = contactManager.findPersonByEmail(db, identifier);
				boolean found = ipPerson != null && hasCurrentIpClass(db, ipClassManager, ipPerson);
				if (!found)
					found = ipClassManager.findIpClass(db, identifier, true) != null;
				known = Boolean.valueOf(found);
			}
			else if ("USERID".equals(type) || "USER ID".equals(type))
				known = Boolean.valueOf(ipClassManager.findIpClass(db, identifier, true) != null);
			else
				return "invalid Identifier Type.";
			knownIdentifiers.put(key, known);
		}
		if (!known.booleanValue())
		{
			if ("EMAIL".equals(type))
				return "couldn't find matching email address.";
			if ("YFPERSONID".equals(type))
				return "couldn't find matching person.";
			return "couldn't find matching User Id.";
		}

		if (!refTypes.containsKey(row[2].trim().toUpperCase()))
		{
			unknownReferenceTypes.add(row[2].trim());
			return "invalid Reference Type.";
		}
		return null;
	}

	private static boolean hasCurrentIpClass(DBAction db, IpClassManager ipClassManager, Integer ipId) throws Exception
	{
		IpClassBean criteria = new IpClassBean();
		criteria.setIpId(ipId);
		List<IpClassBean> current = ipClassManager.selectCurrentIpClasss(db, criteria);
		return current != null && !current.isEmpty();
	}

	/**
	 * @return whether the source can be loaded: it gave rows of the right shape and every row
	 *         checked would be loaded
	 */
	public boolean isValid()
	{
		return message == null && errorCount == 0 && rowCount > 0;
	}

	/**
	 * @return what stopped the rows being checked (the source failed or has the wrong shape), or
	 *         null
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @return the number of columns the source gives
	 */
	public int getColumnCount()
	{
		return columnCount;
	}

	/**
	 * @return the number of rows the source gives
	 */
	public int getRowCount()
	{
		return rowCount;
	}

	/**
	 * @return the number of rows checked (at most {@link #MAX_ROWS_CHECKED})
	 */
	public int getCheckedRowCount()
	{
		return checkedRowCount;
	}

	/**
	 * @return the number of rows checked that would be loaded
	 */
	public int getValidRowCount()
	{
		return validRowCount;
	}

	/**
	 * @return the number of rows checked that would be skipped
	 */
	public int getErrorCount()
	{
		return errorCount;
	}

	/**
	 * @return the first row errors, as messages naming the row number
	 */
	public List<String> getErrors()
	{
		return Collections.unmodifiableList(errors);
	}

	/**
	 * @return the reference types the rows use that the organisation does not have
	 */
	public List<String> getUnknownReferenceTypes()
	{
		return new ArrayList<String>(unknownReferenceTypes);
	}

	/**
	 * @return the first rows of the source, each as its list of values
	 */
	public List<List<String>> getSampleRows()
	{
		return Collections.unmodifiableList(sampleRows);
	}
}
