package com.zaldetra.bhd.smartreporting;

import com.brinorix.mi.web.service.AdministrationServiceRequest;
import com.brinorix.mi.web.service.AdministrationServiceResponse;
import com.brinorix.mi.web.service.AdministrationServiceSoapBindingStub;
import com.brinorix.mi.web.service.ReportRow;
import com.zaldetra.bhd.cli.CLIParamenters;
import com.zaldetra.bhd.smartreporting.dto.Report;
import com.zaldetra.bhd.smartreporting.dto.ReportField;
import com.zaldetra.bhd.smartreporting.services.YFServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads report metadata from the server's repository through the metadata query function
 * (METADATASQLQUERY) of the administration web service. The service takes the query as text only,
 * so the one value each query holds, a report or view id, is an int written into it.
 */
public class SRDao extends YFServiceStub {

	private static final Logger LOGGER = LogManager.getLogger(SRDao.class);

	/**
	 * One row per field of each chart of the report, in chart order: report id, chart field id,
	 * chart id, chart type, chart order, column heading, data type, output location, field type,
	 * aggregation (null for none), axis location, short description, column name.
	 */
	private static final String CHART_DATA_SQL = "SELECT c.ReportId, cf.ChartFieldId, c.ChartId, c.ChartType, c.ChartOrder, rf.ColumnHeading,"
			+ " rft.DataTypeCode, rf.OutputLocationCode, rf.FieldTypeCode, rf.GroupFunctionCode, cf.Location, rft.ShortDescription, rft.ColumnName"
			+ " FROM Chart c, ChartField cf, ReportField rf, ReportFieldTemplate rft"
			+ " WHERE c.ReportId = %d AND cf.ReportId = c.ReportId AND cf.ChartId = c.ChartId"
			+ " AND rf.ReportId = cf.ReportId AND rf.FieldId = cf.FieldId AND rft.FieldTemplateId = rf.FieldTemplateId"
			+ " ORDER BY c.ChartOrder, c.ChartId, cf.Location, cf.LocationOrder";

	private static final String REPORT_SQL = "SELECT ReportName, ViewId FROM ReportHeader WHERE ReportId = %d";

	private static final String REPORT_FIELDS_SQL = "SELECT rf.FieldId, rf.FieldTemplateId, rf.ColumnHeading, rf.GroupFunctionCode, rft.ColumnName,"
			+ " rft.ShortDescription, rft.RefRltshpTypeCode, rft.ValidationFunctionName"
			+ " FROM ReportField rf, ReportFieldTemplate rft"
			+ " WHERE rf.ReportId = %d AND rft.FieldTemplateId = rf.FieldTemplateId ORDER BY rf.FieldId";

	private static final String VIEW_FIELDS_SQL = "SELECT FieldTemplateId, ColumnName, ShortDescription FROM ReportFieldTemplate WHERE ViewId = %d";

	public SRDao() {
	}

	/**
	 * @return the chart rows of the report (see CHART_DATA_SQL); none when it has no chart.
	 */
	public ReportRow[] getChartData(int reportId) throws Exception {
		return query(String.format(CHART_DATA_SQL, reportId));
	}

	/**
	 * Reads the report's name and fields, the names each field of its view can take in the SQL and
	 * the display name of each of its columns.
	 */
	public Report getReport(int reportId) throws Exception {
		ReportRow[] header = query(String.format(REPORT_SQL, reportId));
		if (header.length == 0) {
			throw new Exception("Report " + reportId + " not found");
		}
		Report report = new Report();
		report.setReportId(reportId);
		report.setReportName(header[0].getDataValue()[0]);
		String viewId = header[0].getDataValue()[1];

		for (ReportRow row : query(String.format(REPORT_FIELDS_SQL, reportId))) {
			String[] col = row.getDataValue();
			ReportField field = new ReportField();
			field.setFieldId(toInteger(col[0]));
			field.setFieldTemplateId(toInteger(col[1]));
			field.setColDispName(col[2] != null ? col[2] : col[5]);
			field.setColumnName(col[4]);
			// Calculated fields keep their formula; plain fields have none.
			if ("CALCFIELD".equals(col[6]) || "CALCFIELDSIMPLE".equals(col[6])) {
				field.setCalFieldFormula(col[7]);
			}
			// A plain field is compared with the aggregate of a column ("" for none); a calculated
			// field with none keeps null, so it takes no column that starts with another field's
			// aggregate.
			field.setAggregationFunction(col[3] == null && field.getCalFieldFormula() == null ? "" : col[3]);
			report.getReportField().add(field);
			if (field.getColumnName() != null) {
				report.getColumnMap().put(field.getColumnName().toLowerCase(), field.getColDispName());
			}
		}

		if (viewId != null) {
			for (ReportRow row : query(String.format(VIEW_FIELDS_SQL, toInteger(viewId)))) {
				String[] col = row.getDataValue();
				List<String> names = new ArrayList<>();
				if (col[1] != null) {
					names.add(col[1]);
				}
				if (col[2] != null && !names.contains(col[2])) {
					names.add(col[2]);
				}
				report.getRefFieldNames().put(toInteger(col[0]), names);
			}
		}
		LOGGER.info("Report metadata read: " + report);
		return report;
	}

	/**
	 * Runs one metadata query as the administration user given on the command line.
	 */
	private ReportRow[] query(String sql) throws Exception {
		AdministrationServiceSoapBindingStub stub = getAdministrationServiceStub();
		AdministrationServiceRequest request = new AdministrationServiceRequest();
		request.setLoginId(CLIParamenters.getAdminUser());
		request.setPassword(CLIParamenters.getAdminPwd());
		request.setOrgId(Integer.valueOf(DEFAULT_ORG_ID));
		request.setFunction(API_METADATASQLQUERY);
		request.setQuery(sql);
		if (CLIParamenters.getQueryPassword() != null) {
			request.setParameters(new String[] { CLIParamenters.getQueryPassword() });
		}
		LOGGER.debug("Metadata query: " + sql);
		AdministrationServiceResponse response = stub.remoteAdministrationCall(request);
		if (response == null || !(SUCCESS_STATUS_CODE.equals(response.getStatusCode())
				|| (response.getErrorCode() != null && response.getErrorCode().intValue() == ERROR_CODE_NO_ERROR))) {
			throw new Exception("Metadata query failed [Error code : " + (response != null ? response.getErrorCode() : null) + "]");
		}
		return response.getQueryResults() != null ? response.getQueryResults() : new ReportRow[0];
	}

	private static Integer toInteger(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		// Numeric columns may come back as decimals, e.g. "12.0".
		if (v.indexOf('.') > 0) {
			v = v.substring(0, v.indexOf('.'));
		}
		return Integer.valueOf(v);
	}
}
