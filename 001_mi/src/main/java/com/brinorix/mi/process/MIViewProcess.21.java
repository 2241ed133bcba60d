package com.brinorix.mi.process;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.DataType;
import com.brinorix.mi.thirdparty.interfaces.FieldType;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBUtil;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.sql.Predicate;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {

    private static final String revisionId = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";
    private static final Logger logger = Logger.getLogger(MIViewProcess.class);

    private static final String lockCloningKey = "LOCK_CLONING";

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

                subViewFieldBean.setEBChangeStat((byte) 2);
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

                subViewFieldBean.setEBChangeStat((byte) 2);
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

}
