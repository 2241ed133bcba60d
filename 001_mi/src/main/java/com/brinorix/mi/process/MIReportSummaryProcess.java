/*
 * Loads, edits, reorders, deletes and renders the summary panel of a report. The panel has a
 * primary metric, an ordered set of secondary metrics and an ordered set of dimensions, each
 * stored as an entity row with one format row per setting, plus five report-level settings stored
 * as report formats. The in-memory ReportSummary holds the shared state: option maps built from
 * the report's fields, entity maps keyed by sequence, and a current entity that validateEntity
 * replaces and that processEntity, deleteEntity and reorderEntities then act on.
 * loadReportSummary, loadSummaryEntities and deleteEntity join a DBAction passed by the caller, or
 * otherwise open, commit and disconnect their own; saveSettings, saveEntity, reorderEntities and
 * deleteSummary each use a fresh one committed once. Most methods catch failures and return them
 * as ActionErrors, while refreshEntityPreviews and saveRptSummaryPreview throw
 * ActionErrorsException.
 */
package com.brinorix.mi.process;

import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportSummaryEntityBean;
import com.brinorix.mi.data.ReportSummaryFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportSummaryManager;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.reportsummary.ReportSummaryDimension;
import com.brinorix.mi.reportsummary.ReportSummaryEntityInterface;
import com.brinorix.mi.reportsummary.ReportSummaryGenerator;
import com.brinorix.mi.reportsummary.ReportSummaryPrimaryMetric;
import com.brinorix.mi.reportsummary.ReportSummarySecondaryMetric;
import com.brinorix.mi.reportsummary.ReportSummarySetting;
import com.brinorix.mi.reportsummary.ReportSummarySettingValue;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIReportSummaryProcess {

	/**
	 * Messages from this class go to the category named after MIReportProcess, so logging
	 * configuration for that class also governs these.
	 */
	static Category log = Category.getInstance(MIReportProcess.class.getName());

	/**
	 * Entity code for the five report-level settings rows that saveSettings writes and
	 * deleteSummary removes.
	 */
	static String entityCode = "REPORTSUMMARY";

	/**
	 * Type codes for selecting entity rows; processEntity and deleteEntity use the same values as
	 * literal strings, so a change here must be matched there.
	 */
	public static String primaryMetricCode = "PRIMARYMETRIC";
	public static String secondaryMetricCode = "SECONDARYMETRIC";
	public static String dimensionCode = "DIMENSION";
	static String settingsCode = "SETTINGS";

	/**
	 * Rebuilds the field option maps from the report definition and then loads the stored
	 * entities; for a draft report it also deletes any entity whose chosen field is no longer
	 * offered. Returns null on success. When the definition has no fields, the option maps stay
	 * empty, no entities are loaded and null is returned.
	 */
	public static ActionErrors loadReportSummary(DBAction actions, ReportDefinitionBean rdb) {

		ActionErrors errors = null;

		Integer reportId = rdb.getReportHeader().getReportId();

		ReportSummary reportSummary = rdb.getReportSummary();
		ReportWrapperBean rwb = new ReportWrapperBean(rdb);

		// Cleared first so no entity from an earlier load stays selected; the pruning below sets
		// it for each deletion and resets it to null afterwards.
		reportSummary.setCurrentEntity(null);

		// Fresh TreeMaps on each load, so options removed from the report disappear; keys are
		// field-id strings, so they sort as text, for example "10" before "9".
		reportSummary.setMetricFieldOptions(new TreeMap<String, ReportSummarySettingValue>());
		reportSummary.setDimensionFieldOptions(new TreeMap<String, ReportSummarySettingValue>());
		reportSummary.setAllFieldOptions(new TreeMap<String, ReportSummarySettingValue>());
		reportSummary.setDateFieldOptions(new TreeMap<String, ReportSummarySettingValue>());
		ReportFieldTemplateBean rft = null;
		String fieldKey = null;
		String displayName = null;

		boolean isMetric = false;
		ReportSummaryEntityInterface eInterface = null;
		if (rdb.getFields() != null) {
			for (ReportFieldBean field : rdb.getFields().values()) {
				// The field's own template is preferred, with the template registered under its
				// template id as fallback; a field with neither is offered in no map.
				rft = rdb.getTemplateForField(field.getFieldId());

				if (rft == null)
					rft = rdb.getReportFieldTemplates().get(field.getFieldTemplateId());
				if (rft == null)
					continue;

				fieldKey = field.getFieldId().toString();
				displayName = field.getColumnHeading();
				// An empty column heading falls back to the template's short description.
				if (UtilString.isNullOrEmpty(displayName))
					displayName = rft.getShortDescription();
				// Whether an analytical function is attached to the field in the wrapper is passed
				// into the measure test.
				isMetric = field.isFieldMeasure(rwb.getAnalyticalFunction(field.getFieldId()) != null);
				// A metric option needs both the measure flag and a column/row or cross-tab metric
				// role; every other field becomes a dimension option.
				if (isMetric
						&& (MIReportProcess.isColumnOrRowMetric(field, rdb.getReportHeader(), rft) || MIReportProcess.isCrossTabMetric(field, rdb.getReportHeader(), rft))) {
					// This date test uses the template's data type, so a date-typed metric field
					// lands in neither the metric nor the dimension options, though it can still
					// become a date option below.
					if (!MIReportProcess.isDate(rft.getConvertedDataType())) {
						reportSummary.getMetricFieldOptions().put(fieldKey, new ReportSummarySettingValue(displayName, fieldKey));
					}

				}
				else {
					reportSummary.getDimensionFieldOptions().put(fieldKey, new ReportSummarySettingValue(displayName, fieldKey));
				}
				// Date options use the field's own converted type, independently of the
				// metric/dimension split, so one field can appear in two of the maps.
				if (MIReportProcess.isDate(field.getConvertedDataType())) {
					reportSummary.getDateFieldOptions().put(fieldKey, new ReportSummarySettingValue(displayName, fieldKey));
				}
				// Every field that has a template is listed here, whatever its kind.
				reportSummary.getAllFieldOptions().put(fieldKey, new ReportSummarySettingValue(displayName, fieldKey));
			}

			// When the caller supplies a DBAction this method neither commits nor disconnects it;
			// those steps are left to the caller.
			boolean externalActions = actions != null;

			try {

				if (externalActions == false)
					actions = new DBAction();

				// Its errors become this method's result unless the catch below replaces them.
				errors = loadSummaryEntities(actions, reportId, reportSummary);

				// Only drafts are pruned; a non-draft report keeps its entities even if their
				// fields are gone.
				if (rdb.getReportHeader().isDraft()) {
					ReportSummaryDimension rsDimension = null;
					ReportSummarySecondaryMetric rsMetric = null;
					Integer key = null;
					// Keys are copied and walked from the highest sequence down. deleteEntity
					// moves the removed entity to the last sequence and shifts only those above it
					// down by one, so the keys still to visit, all lower, keep their meaning.
					// Example: with keys 0 to 3, deleting 1 maps 1 to 3, 2 to 1 and 3 to 2, after
					// which key 3 holds the deleted entity.
					for (ListIterator<Integer> iter = new ArrayList<Integer>(reportSummary.getDimensions().keySet()).listIterator(reportSummary.getDimensions().size()); iter.hasPrevious();) {
						key = iter.previous();
						eInterface = reportSummary.getDimensions().get(key);
						rsDimension = (ReportSummaryDimension) eInterface;

						// A dimension is dropped when either its dimension field or its metric
						// field is missing from the options.
						if (reportSummary.getDimensionFieldOptions().get(rsDimension.getDimension().getSelectedValue()) == null) {
							reportSummary.setCurrentEntity(eInterface);
							deleteEntity(actions, reportId, reportSummary);
							// After deleteEntity the entity's sequence is the last key, so
							// removing by its current sequence takes out exactly the deleted
							// entry.
							reportSummary.getDimensions().remove(rsDimension.getSequence());
							continue;
						}
						else if (reportSummary.getMetricFieldOptions().get(rsDimension.getMetric().getSelectedValue()) == null) {
							reportSummary.setCurrentEntity(eInterface);
							deleteEntity(actions, reportId, reportSummary);
							reportSummary.getDimensions().remove(rsDimension.getSequence());
							continue;
						}
					}

					for (ListIterator<Integer> iter = new ArrayList<Integer>(reportSummary.getSecondaryMetrics().keySet()).listIterator(reportSummary.getSecondaryMetrics().size()); iter.hasPrevious();) {
						key = iter.previous(); // Returns the sequence number.
						eInterface = reportSummary.getSecondaryMetrics().get(key); // Gets the entity containing the info.
						rsMetric = (ReportSummarySecondaryMetric) eInterface;
						// Secondary metrics are pruned the same way, checking only their metric
						// field.
						if (reportSummary.getMetricFieldOptions().get(rsMetric.getMetric().getSelectedValue()) == null) {
							reportSummary.setCurrentEntity(eInterface);
							deleteEntity(actions, reportId, reportSummary);
							reportSummary.getSecondaryMetrics().remove(rsMetric.getSequence());
						}
					}

					ReportSummaryPrimaryMetric rsPMetric = null;
					// The primary metric is dropped when its metric is gone, or when it names a
					// non-empty target date that is no longer among the date options.
					eInterface = reportSummary.getPrimaryMetric();
					if (eInterface != null) {

						rsPMetric = (ReportSummaryPrimaryMetric) eInterface;

						if (reportSummary.getMetricFieldOptions().get(rsPMetric.getMetric().getSelectedValue()) == null) {
							reportSummary.setCurrentEntity(eInterface);
							deleteEntity(actions, reportId, reportSummary);
							reportSummary.setPrimaryMetric(null);
						}
						else if (rsPMetric.getTargetDate() != null && !UtilString.isNullOrEmpty(rsPMetric.getTargetDate().getSelectedValue())
								&& reportSummary.getDateFieldOptions().get(rsPMetric.getTargetDate().getSelectedValue()) == null) {
							reportSummary.setCurrentEntity(eInterface);
							deleteEntity(actions, reportId, reportSummary);
							reportSummary.setPrimaryMetric(null);
						}
					}

				}
				// Reset so that no just-deleted entity stays current.
				reportSummary.setCurrentEntity(null);
				if (externalActions == false)
					actions.commit();
			}
			catch (Exception e) {
				// Any failure, including one thrown partway through pruning, replaces earlier
				// errors with a single generic load message.
				log.error("Error: " + e);
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			}
			finally {
				try {
					if (actions != null && externalActions == false) {
						actions.disconnect();
					}
				}
				catch (Exception e) {
					log.error("Error: " + e);
				}
			}

		}
		return errors;
	}

	/**
	 * Reads the three entity kinds and the five report-level settings into the summary, replacing
	 * its primary metric, dimensions and secondary metrics. The returned errors come from the
	 * secondary-metric load, which returns null, or from the catch below.
	 */
	public static ActionErrors loadSummaryEntities(DBAction actions, Integer reportId, ReportSummary reportSummary) {
		ActionErrors errors = null;

		boolean externalActions = actions != null;
		try {

			if (externalActions == false)
				actions = new DBAction();

			// The TreeMap orders by sequence, so the primary metric is the entry with the lowest
			// sequence; with no stored primary metric it becomes null.
			Map<Integer, ReportSummaryEntityInterface> metricMap = new TreeMap();
			loadEntities(reportId, actions, primaryMetricCode, metricMap, ReportSummaryPrimaryMetric.class, reportSummary);

			ReportSummaryEntityInterface obj = null;
			Iterator<ReportSummaryEntityInterface> iter = metricMap.values().iterator();
			if (iter.hasNext()) {
				obj = iter.next();
			}
			reportSummary.setPrimaryMetric(obj);

			// Report-level formats are keyed by format type, and the summary's five settings are
			// looked up by their id names. Once any is stored all five must be, because a missing
			// one yields null and its getFormatCode() call throws into the catch below.
			Map<String, ReportFormatBean> rfbMap = new HashMap();
			ReportFormatProcess.loadReportSummaryReportFormats(actions, reportId, rfbMap);
			if (rfbMap.size() > 0) {
				List<ReportSummarySetting> settings = reportSummary.getSettings();
				reportSummary.setSettings(rfbMap.get(settings.get(0).getIdName()).getFormatCode(), rfbMap.get(settings.get(1).getIdName()).getFormatCode(), rfbMap.get(settings.get(2)
						.getIdName()).getFormatCode(), rfbMap.get(settings.get(3).getIdName()).getFormatCode(), rfbMap.get(settings.get(4).getIdName()).getFormatCode());
			}

			TreeMap<Integer, ReportSummaryEntityInterface> tempDimensionMap = new TreeMap();
			loadEntities(reportId, actions, dimensionCode, tempDimensionMap, ReportSummaryDimension.class, reportSummary);
			reportSummary.setDimensions(tempDimensionMap);

			TreeMap<Integer, ReportSummaryEntityInterface> tempMetricMap = new TreeMap();
			errors = loadEntities(reportId, actions, secondaryMetricCode, tempMetricMap, ReportSummarySecondaryMetric.class, reportSummary);
			reportSummary.setSecondaryMetrics(tempMetricMap);

			if (externalActions == false)
				actions.commit();

		}
		catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (actions != null && externalActions == false) {
					actions.disconnect();
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return errors;
	}

	/**
	 * Builds one entityClass object, through its no-argument constructor, per stored row of the
	 * given type code, keyed by sequence number. Rows without any format row are skipped, and rows
	 * sharing a sequence number leave only the last one read. Every selected bean is still
	 * recorded in the summary's entity beans, including skipped ones. Always returns null, and
	 * failures propagate as exceptions.
	 */
	private static <T extends ReportSummaryEntityInterface> ActionErrors loadEntities(Integer reportId, DBAction actions, String typeCode, Map<Integer, ReportSummaryEntityInterface> entityList,
			Class<T> entityClass, ReportSummary reportSummary) throws Exception {
		ActionErrors errors = null;

		Map<Integer, ReportSummaryEntityBean> entityBeans = ReportSummaryManager.selectReportSummaryEntities(actions, reportId, typeCode);
		if (entityBeans != null && entityBeans.size() > 0) {
			T t = null;
			for (ReportSummaryEntityBean bean : entityBeans.values()) {
				Map<String, ReportSummaryFormatBean> formats = ReportSummaryManager.selectReportSummaryFormats(actions, bean.getEntityId());

				if (formats != null && !formats.isEmpty()) {
					bean.setFormats(formats.values());
					t = entityClass.newInstance();
					t.setSettings(formats);
					t.setEntityId(bean.getEntityId());
					t.setSequence(bean.getSequenceNumber());
					entityList.put(bean.getSequenceNumber(), t);
				}
			}
		}

		reportSummary.getEntityBeans().putAll(entityBeans);

		return errors;
	}

	/**
	 * Replaces the five report-level settings in memory from settings[0] to settings[4], writes
	 * one format row per setting under the REPORTSUMMARY entity code, then reloads the wrapper's
	 * report formats in the same transaction before the single commit.
	 */
	public static ActionErrors saveSettings(String[] settings, ReportWrapperBean rwb) {
		ActionErrors errors = null;
		DBAction action = null;

		Integer reportId = rwb.getReportHeader().getReportId();

		ReportSummary reportSummary = rwb.getReportSummary();
		try {
			action = new DBAction();

			// The settings array needs at least five values; memory is updated before any write,
			// so a later failure leaves the in-memory settings changed even though the commit is
			// not reached.
			reportSummary.setSettings(settings[0], settings[1], settings[2], settings[3], settings[4]);

			ReportFormatBean rfb = null;

			List<ReportFormatBean> reportFormatList = new ArrayList();
			String formatType = null;
			String formatCode = null;

			for (ReportSummarySetting setting : reportSummary.getSettings()) {
				formatType = setting.getIdName();
				formatCode = setting.getSelectedValue();

				rfb = new ReportFormatBean();
				rfb.setReportId(reportId);
				rfb.setEntityCode(entityCode);
				rfb.setFormatTypeCode(formatType);
				rfb.setFormatCode(formatCode);

				reportFormatList.add(rfb);
			}

			// Let's update any existing settings.
			errors = ReportFormatProcess.saveReportSummaryFormats(action, reportFormatList, reportId, false);

			// Reloading after the save brings the wrapper's formats in line with the rows just
			// written in this transaction.
			ReportFormatProcess.loadReportFormats(action, rwb);

			action.commit();
		}
		catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return errors;
	}

	/**
	 * Persists one entity and its settings in a transaction of its own. A null entity id marks a
	 * new entity: it receives the next system sequence value, an entity row with the given type
	 * code and sequence, and one format row per setting. Otherwise only the format rows are
	 * updated, so the stored sequence is left as it is. The entityCode parameter hides the static
	 * field of the same name.
	 */
	public static ActionErrors saveEntity(ReportSummaryEntityInterface obj, Integer reportId, String entityCode) {
		ActionErrors errors = null;

		DBAction action = null;
		try {
			action = new DBAction();

			if (obj.getEntityId() == null) {
				obj.setEntityId(SeqManager.getSystemSequence(action));
				ReportSummaryManager.insertReportSummaryEntity(action, new ReportSummaryEntityBean(obj.getEntityId(), reportId, entityCode, obj.getSequence()));

				for (ReportSummarySetting setting : obj.getSettings()) {
					ReportSummaryManager.insertReportSummaryFormat(action, new ReportSummaryFormatBean(obj.getEntityId(), setting.getIdName(), setting.getSelectedValue()));
				}
			}
			else {
				for (ReportSummarySetting setting : obj.getSettings()) {
					ReportSummaryManager.updateReportSummaryFormat(action, new ReportSummaryFormatBean(obj.getEntityId(), setting.getIdName(), setting.getSelectedValue()));
				}
			}

			action.commit();
		}
		catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}

		return errors;
	}

	/**
	 * Stores the current entity, as prepared by validateEntity, into the summary and persists it
	 * through saveEntity. A current entity is required. When its type matches none of the three
	 * kinds, nothing is saved and null is returned.
	 */
	public static ActionErrors processEntity(String[] settings, ReportWrapperBean rwb, boolean nextPage) {

		ActionErrors errors = null;

		Integer reportId = rwb.getReportHeader().getReportId();
		ReportSummary summary = rwb.getReportSummary();
		ReportSummaryEntityInterface obj = summary.getCurrentEntity();
		ReportSummarySecondaryMetric rsMetric = null;
		ReportSummaryDimension rsDimension = null;
		Integer sequence = obj.getSequence();
		boolean sequenced = sequence != null;

		if (obj instanceof ReportSummaryPrimaryMetric) {
			// An existing primary metric takes over the stored primary metric's id, so saveEntity
			// updates its format rows instead of inserting a second entity; this requires a stored
			// primary metric.
			if (sequenced) {
				summary.getCurrentEntity().setEntityId(summary.getPrimaryMetric().getEntityId());
			}
			summary.setPrimaryMetric(summary.getCurrentEntity());
			return saveEntity(summary.getPrimaryMetric(), reportId, "PRIMARYMETRIC");
		}
		else if (obj instanceof ReportSummarySecondaryMetric) {
			rsMetric = (ReportSummarySecondaryMetric) summary.getCurrentEntity();
			// New entries are appended: with sequences 0 to 2 in use, the size 3 becomes the new
			// sequence. This relies on the keys running contiguously from 0, which resequencing
			// keeps.
			if (!sequenced) {
				rsMetric.setSequence(summary.getSecondaryMetrics().size());
			}

			summary.getSecondaryMetrics().put(rsMetric.getSequence(), rsMetric);
			return saveEntity(rsMetric, reportId, "SECONDARYMETRIC");
		}
		else if (obj instanceof ReportSummaryDimension) {
			rsDimension = (ReportSummaryDimension) summary.getCurrentEntity();
			if (!sequenced) {
				rsDimension.setSequence(summary.getDimensions().size());
			}
			summary.getDimensions().put(rsDimension.getSequence(), rsDimension);
			return saveEntity(rsDimension, reportId, "DIMENSION");
		}
		return errors;
	}

	/**
	 * Copies positional form values into an entity of the current entity's kind and returns that
	 * entity's validation message. Entities that already have a sequence are edited in place; new
	 * ones are built fresh, with no id or sequence. The edited or built object becomes the current
	 * entity whatever validate() returns, and null comes back when the kind matches none of the
	 * three.
	 */
	public static String validateEntity(String[] settings, ReportWrapperBean rwb, boolean nextPage) {
		String result = null;
		ReportSummary summary = rwb.getReportSummary();

		ReportSummaryEntityInterface obj = summary.getCurrentEntity();
		ReportSummaryPrimaryMetric rsPrimaryMetric = null;
		ReportSummarySecondaryMetric rsMetric = null;
		ReportSummaryDimension rsDimension = null;
		Integer sequence = obj.getSequence();
		boolean sequenced = sequence != null;

		if (obj instanceof ReportSummaryPrimaryMetric) {
			// Primary metric values arrive in twelve fixed positions, and setSettings takes them
			// in a different order, so the two orders must be kept in step when either changes.
			String descriptionIndicator = settings[0];

			String primaryMetric = settings[1];

			String displayName = settings[2];
			String textIndicator = settings[3];
			String fontSize = settings[4];
			String fontStyle = settings[5];
			String horzAlign = settings[6];
			String vertAlign = settings[7];
			String targetDate = settings[8];
			String targetIndicator = settings[9];
			String targetNo = settings[10];
			String previousDatePeriod = settings[11];
			rsPrimaryMetric = new ReportSummaryPrimaryMetric();

			if (sequenced) {
				// For an existing primary metric the stored primary metric is edited, rather than
				// the current entity.
				rsPrimaryMetric = (ReportSummaryPrimaryMetric) summary.getPrimaryMetric();
			}
			rsPrimaryMetric.setSettings(displayName, textIndicator, fontSize, fontStyle, horzAlign, targetDate, targetNo, previousDatePeriod, vertAlign, targetIndicator, primaryMetric,
					descriptionIndicator);
			summary.setCurrentEntity(rsPrimaryMetric);
			result = summary.getCurrentEntity().validate();
		}
		else if (obj instanceof ReportSummarySecondaryMetric) {
			// Secondary metric values take six positions and are also passed to setSettings in a
			// different order.
			String descriptionIndicator = settings[0];
			String metric = settings[1];
			String secondaryMetric = settings[2];
			String secondaryDisplayName = settings[3];
			String imageIndicator = settings[4];
			String iconIndicator = settings[5];

			rsMetric = new ReportSummarySecondaryMetric();

			if (sequenced) {
				rsMetric = (ReportSummarySecondaryMetric) summary.getCurrentEntity();
			}
			rsMetric.setSettings(secondaryMetric, secondaryDisplayName, imageIndicator, iconIndicator, metric, descriptionIndicator);

			// Sets the entity in the report summary.
			summary.setCurrentEntity(rsMetric);
			result = summary.getCurrentEntity().validate();

		}
		else if (obj instanceof ReportSummaryDimension) {
			String descriptionIndicator = settings[0];
			String dimension = settings[1];

			String metric = settings[2];
			String targetDate = settings[3];
			// The fifth value is optional; a four-element array leaves the six-month indicator
			// null.
			String sixMonthIndicator = settings.length > 4 ? settings[4] : null;

			rsDimension = new ReportSummaryDimension();
			if (sequenced) {
				rsDimension = (ReportSummaryDimension) summary.getCurrentEntity();
			}

			rsDimension.setSettings(dimension, targetDate, sixMonthIndicator, metric, descriptionIndicator);
			summary.setCurrentEntity(rsDimension);
			result = summary.getCurrentEntity().validate();
		}
		return result;
	}

	/**
	 * Deletes the current entity's row by its type code. A secondary metric or dimension is first
	 * moved to the last sequence, shifting the later ones down, and every changed sequence is
	 * written, so the stored sequences stay contiguous. The entity stays in the in-memory map
	 * under the last key for the caller to remove, and the resequencing also resets the current
	 * page and current entity.
	 */
	public static ActionErrors deleteEntity(DBAction actions, Integer reportId, ReportSummary reportSummary) {
		ActionErrors errors = null;

		ReportSummaryEntityInterface obj = reportSummary.getCurrentEntity();
		Integer formatId = obj.getEntityId();

		boolean externalActions = actions != null;
		try {

			if (externalActions == false)
				actions = new DBAction();

			List<ReportSummaryEntityInterface> updateEntities = new ArrayList();

			if (obj instanceof ReportSummarySecondaryMetric) {
				// Passing the map size as the new position moves the entity to the end; for the
				// last entity, such as sequence 2 of 3, no shift is computed.
				resequenceEntities(reportSummary, reportSummary.getSecondaryMetrics().size(), obj.getSequence(), reportSummary.getSecondaryMetrics(), "ReportSummarySecondaryMetric.jsp", updateEntities);
			}
			else if (obj instanceof ReportSummaryDimension) {
				resequenceEntities(reportSummary, reportSummary.getDimensions().size(), obj.getSequence(), reportSummary.getDimensions(), "ReportSummaryDimension.jsp", updateEntities);
			}

			for (ReportSummaryEntityInterface updateEntity : updateEntities) {
				ReportSummaryManager.updateReportSummaryEntitySequence(actions, updateEntity.getEntityId(), updateEntity.getSequence());
			}

			if (obj instanceof ReportSummaryPrimaryMetric) {
				ReportSummaryManager.deleteReportSummaryEntity(actions, reportId, formatId, "PRIMARYMETRIC");
			}
			else if (obj instanceof ReportSummarySecondaryMetric) {
				ReportSummaryManager.deleteReportSummaryEntity(actions, reportId, formatId, "SECONDARYMETRIC");
			}
			else if (obj instanceof ReportSummaryDimension) {
				ReportSummaryManager.deleteReportSummaryEntity(actions, reportId, formatId, "DIMENSION");
			}
			if (externalActions == false)
				actions.commit();
		}
		catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (actions != null && externalActions == false) {
					actions.disconnect();
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return errors;
	}

	/**
	 * Moves the current entity from originalSequence to the slot before sequence within its kind's
	 * map, writes the changed sequences and commits. When the current entity is a primary metric
	 * or of no listed kind, no sequence changes and only an empty commit runs.
	 */
	public static ActionErrors reorderEntities(Integer sequence, Integer originalSequence, ReportSummary reportSummary) {

		ReportSummaryEntityInterface obj = reportSummary.getCurrentEntity();
		List<ReportSummaryEntityInterface> updateEntities = new ArrayList();
		DBAction action = null;
		ActionErrors errors = null;
		try {
			action = new DBAction();

			if (obj instanceof ReportSummarySecondaryMetric) {
				resequenceEntities(reportSummary, sequence, originalSequence, reportSummary.getSecondaryMetrics(), "ReportSummarySecondaryMetric.jsp", updateEntities);
			}
			else if (obj instanceof ReportSummaryDimension) {
				resequenceEntities(reportSummary, sequence, originalSequence, reportSummary.getDimensions(), "ReportSummaryDimension.jsp", updateEntities);
			}

			for (ReportSummaryEntityInterface updateEntity : updateEntities) {
				ReportSummaryManager.updateReportSummaryEntitySequence(action, updateEntity.getEntityId(), updateEntity.getSequence());
			}

			action.commit();
		}
		catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return errors;
	}

	/**
	 * Applies the shift map to both the entities and the map's keys, adds the moved entities to
	 * updateEntities, sets the page to jsp when it is non-blank, and makes one entity current.
	 * Both sequences must be non-null, because computeSequenceShift takes int values.
	 */
	private static void resequenceEntities(ReportSummary reportSummary, Integer newSequence, Integer oldSequence, Map<Integer, ReportSummaryEntityInterface> entityList, String jsp,
			List<ReportSummaryEntityInterface> updateEntities) {

		HashMap<Integer, Integer> shiftMap = computeSequenceShift(oldSequence, newSequence);

		if (shiftMap.size() == 0) {
			if (jsp != null && jsp.trim().length() > 0) {
				reportSummary.setCurrentPage(jsp);
			}

			// With no shift, the entity at the old position becomes current.
			reportSummary.setCurrentEntity(entityList.get(oldSequence));

			return;
		}

		List<ReportSummaryEntityInterface> sublist = new ArrayList();

		Integer originalKey = null;
		Integer value = null;
		ReportSummaryEntityInterface obj = null;
		for (Iterator iter = shiftMap.keySet().iterator(); iter.hasNext();) {
			originalKey = (Integer) iter.next();
			value = shiftMap.get(originalKey);

			// Each entity takes its new sequence before any re-keying, so the loop below can tell
			// moved entities apart by sequence.
			obj = entityList.get(originalKey);
			obj.setSequence(value);

			sublist.add(obj);
		}

		updateEntities.addAll(sublist);

		// The shift is a permutation of its own key range, so moved entities now carry sequences
		// inside that range and are skipped, while unmoved entities fall outside it and are kept.
		for (ReportSummaryEntityInterface entity : entityList.values()) {
			if (!shiftMap.keySet().contains(entity.getSequence())) {
				sublist.add(entity);
			}
		}

		// Re-keying by sequence writes each shifted key with its new occupant; unshifted keys are
		// rewritten unchanged.
		for (ReportSummaryEntityInterface rsei : sublist) {
			entityList.put(rsei.getSequence(), rsei);
		}

		// The entity at newSequence - 1, clamped to 0, becomes current; in an upward move such as
		// 0 to before 3, that is the moved entity now at 2.
		int current = newSequence - 1;

		if (current < 0)
			current = 0;

		if (jsp != null && jsp.trim().length() > 0) {
			reportSummary.setCurrentPage(jsp);
		}
		reportSummary.setCurrentEntity(entityList.get(current));
	}

	/**
	 * Maps each old sequence to its new one when the entity at origSeq is placed before slot
	 * newSeq. Placing it before itself or before its successor changes nothing and gives an empty
	 * map. Upward, origSeq 1 and newSeq 4 give 1 to 3, 2 to 1 and 3 to 2; downward, origSeq 3 and
	 * newSeq 1 give 3 to 1, 1 to 2 and 2 to 3.
	 */
	private static HashMap<Integer, Integer> computeSequenceShift(int origSeq, int newSeq) {
		HashMap<Integer, Integer> shiftMap = new HashMap();

		if (newSeq == origSeq || newSeq == origSeq + 1)
			return shiftMap;

		if (origSeq < newSeq) { // Going up.

			shiftMap.put(origSeq, newSeq - 1);

			for (int i = origSeq + 1; i < newSeq; i++) {
				shiftMap.put(i, i - 1);
			}
		}
		else { // Going down.
			shiftMap.put(origSeq, newSeq);

			for (int i = newSeq + 1; i <= origSeq; i++) {
				shiftMap.put(i - 1, i);
			}
		}
		return shiftMap;
	}

	/**
	 * Removes a report's whole summary in one transaction: the format rows of every entity of any
	 * type, then all its entity rows, then its report-level settings. The entities are selected
	 * before their rows are deleted, and the keys of the selected map are taken as entity ids. The
	 * in-memory summary is left unchanged.
	 */
	public static ActionErrors deleteSummary(ReportWrapperBean rwb) {
		ActionErrors errors = null;
		DBAction action = null;

		Integer reportId = rwb.getReportHeader().getReportId();
		try {
			action = new DBAction();

			Map<Integer, ReportSummaryEntityBean> entityBeanList = ReportSummaryManager.selectReportSummaryEntities(action, reportId, null);
			for (Integer entityId : entityBeanList.keySet()) {
				ReportSummaryManager.deleteReportSummaryFormat(action, entityId);
			}

			ReportSummaryManager.deleteReportSummaryEntity(action, reportId, null, null);

			new ReportFormatManager().deleteReportFormats(action, reportId, entityCode, null);

			action.commit();

		}
		catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return errors;
	}

	/**
	 * Renders the panel into the wrapper's images under reportSummaryPreview plus the report id,
	 * or stores null under that key when the summary is not set up so no outdated panel remains,
	 * then renders each entity's preview. The first entity that fails ends the loop and is thrown
	 * as an ActionErrorsException, leaving later entities unrendered.
	 */
	public static void refreshEntityPreviews(MIForm form, LanguageInfo languageInfo) throws ActionErrorsException {
		ActionErrors errors = null;
		ReportWrapperBean rwb = form.getRwb();
		ReportSummary reportSummary = form.getRwb().getReportSummary();
		if (reportSummary.isSetup()) {
			ReportSummaryGenerator rsg = new ReportSummaryGenerator(reportSummary, rwb, languageInfo, rwb.getReportHeader().getPublishUUID(), form.getIpOrg());

			byte[] image = rsg.drawPanel(reportSummary.isTop());
			BinaryObject binaryObj = new BinaryObject("reportSummaryPreview", image, "image/png");
			String previewKey = "reportSummaryPreview" + rwb.getReportHeader().getReportId();
			form.getRwb().getImages().put(previewKey, binaryObj);
		}
		else {
			String previewKey = "reportSummaryPreview" + rwb.getReportHeader().getReportId();
			form.getRwb().getImages().put(previewKey, null);
		}
		for (ReportSummaryEntityInterface obj : reportSummary.getAllEntities()) {
			errors = refreshEntityPreview(obj, form, languageInfo);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
		}
	}

	/**
	 * Renders the primary metric as a PNG at the double horizontal grid size and saves it as a
	 * report image through the caller's DBAction, which this method does not commit. Returns the
	 * bean's image id after saving, or null when there is no summary or it is not set up. An
	 * ActionErrorsException passes through unchanged; any other failure is logged and wrapped with
	 * the save message.
	 */
	public static Integer saveRptSummaryPreview(DBAction action, ReportWrapperBean rwb, Integer ipOrg, LanguageInfo languageInfo) throws ActionErrorsException {
		try {
			ReportSummary reportSummary = rwb.getReportSummary();
			if (reportSummary == null || !reportSummary.isSetup())
				return null;
			ReportSummaryGenerator rsg = new ReportSummaryGenerator(reportSummary, rwb, languageInfo, rwb.getReportHeader().getPublishUUID(), ipOrg);
			byte[] image = rsg.drawEntity(reportSummary.getPrimaryMetric(), ReportSummary.ReportSummaryPanelSize.DOUBLEHORIZONTALGRID);

			ReportImageItemBean reportImage = new ReportImageItemBean();
			reportImage.setImageName("Report Summary");
			reportImage.setImageDescription(rwb.getReportHeader().getReportName());
			reportImage.setImageTypeCode("REPORTSUMMARY");
			reportImage.setIpOrg(ipOrg);
			reportImage.setImageWidth(ReportSummary.ReportSummaryPanelSize.DOUBLEHORIZONTALGRID.width);
			reportImage.setImageHeight(ReportSummary.ReportSummaryPanelSize.DOUBLEHORIZONTALGRID.height);
			reportImage.setUploadDate(new Timestamp(System.currentTimeMillis()));
			reportImage.setImageMimeType("image/png");
			reportImage.setFilename("simplesummary.png");
			reportImage.setFilenameExtension("png");
			reportImage.setFileSize(image.length);
			// Reports that need source filters tag the image with the SOURCEFILTERS map reference.
			if (rwb.sourceFiltersRequired())
				reportImage.setMapRefCode("SOURCEFILTERS");
			reportImage.setBinaryData(image);

			ActionErrors errors = MIImageProcess.saveImage(action, reportImage, false);
			if (errors != null)
				throw new ActionErrorsException(errors);
			return reportImage.getImageId();
		}
		catch (ActionErrorsException ae) {
			throw ae;
		}
		catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		}
	}

	/**
	 * Builds a new generator for this single entity and turns any failure into a generic save
	 * error without logging it; null means the preview was stored.
	 */
	public static ActionErrors refreshEntityPreview(ReportSummaryEntityInterface obj, MIForm form, LanguageInfo languageInfo) {
		ActionErrors errors = null;
		ReportWrapperBean rwb = form.getRwb();
		ReportSummaryGenerator rsg = new ReportSummaryGenerator(rwb.getReportSummary(), rwb, languageInfo, rwb.getReportHeader().getPublishUUID(), form.getIpOrg());

		try {
			storeEntityPreview(obj, rwb, rsg);
		}
		catch (Exception e) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		}
		return errors;
	}

	/**
	 * Stores the PNG under reportSummaryEntityPreview plus the entity id; entities not yet saved
	 * have no id, so they share the bare key and each one overwrites the last. No panel size is
	 * passed to drawEntity.
	 */
	private static void storeEntityPreview(ReportSummaryEntityInterface obj, ReportWrapperBean rwb, ReportSummaryGenerator rsg) throws Exception {
		String suffix = obj.getEntityId() != null ? obj.getEntityId().toString() : "";
		String previewName = "reportSummaryEntityPreview" + suffix;
		byte[] image = rsg.drawEntity(obj, null);
		final BinaryObject binaryObj = new BinaryObject(previewName, image, "image/png");

		rwb.getImages().put(previewName, binaryObj);
	}

}
