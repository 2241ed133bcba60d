package com.brinorix.mi.models;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Source filter being edited, as held on the user's form: the filter task, its parameters and the
 * values loaded for it. newInstance builds the kind of filter the task's run type names.
 */
public class SourceFilterModelSessionImpl implements SourceFilterModel {
	private static final Logger log = Logger.getLogger(SourceFilterModelSessionImpl.class.getName());

	protected final SessionBean sessionBean;
	protected final MIForm form;

	protected SourceFilterModelSessionImpl(SessionBean sessionBean, MIForm form) {
		this.sessionBean = sessionBean;
		this.form = form;
	}

	/**
	 * @param sessionBean the current session
	 * @param form the form holding the filter being edited
	 * @return the filter model of the kind of the filter task's run type
	 */
	public static SourceFilterModel newInstance(SessionBean sessionBean, MIForm form) {
		String runType = form.getRtb() == null ? null : form.getRtb().getRunType();
		if ("MANUAL".equals(runType)) {
			return new ManualSourceFilterModelSessionImpl(sessionBean, form);
		}
		if ("REPORT".equals(runType)) {
			return new ReportSourceFilterModelSessionImpl(sessionBean, form);
		}
		if ("SCHEDULE".equals(runType)) {
			return new SqlSourceFilterModelSessionImpl(sessionBean, form);
		}
		if ("UPLOAD".equals(runType)) {
			return new Csv(sessionBean, form);
		}
		return new SourceFilterModelSessionImpl(sessionBean, form);
	}

	protected ReportTaskBean task() {
		return form.getRtb();
	}

	@Override
	public Integer getId() {
		return task() == null ? null : task().getTaskId();
	}

	@Override
	public String getFilterName() {
		return task() == null ? null : task().getShortDescription();
	}

	@Override
	public String getLoadType() {
		return task() == null ? null : task().getRunType();
	}

	@Override
	public String getRefreshType() {
		return task() == null ? null : task().getRefreshCode();
	}

	/**
	 * @return the values loaded for the filter, with the name of each person
	 */
	@Override
	public List<SourceFilterRecordModel> getRecords() {
		List<SourceFilterRecordModel> records = new ArrayList<SourceFilterRecordModel>();
		if (form.getExistingFilters() == null) {
			return records;
		}
		for (Object o : form.getExistingFilters()) {
			ReportSourceFilterBean filter = (ReportSourceFilterBean) o;
			String name = form.getNameMap() == null ? null : form.getNameMap().get(filter.getIpPerson());
			records.add(new SourceFilterRecordModelImpl(filter.getIpPerson(), name, filter.getInternalRefType(), filter.getInternalRefId()));
		}
		return records;
	}

	@Override
	public SourceFilterUsageSummaryModel getUsageSummary() {
		if (task() == null || task().getTaskId() == null) {
			return null;
		}
		return MIAdminProcess.computeSourceFilterUsage(null, task());
	}

	/**
	 * @return the filter type codes of the user's organisation with their descriptions
	 */
	protected List<CustomValue<String>> loadFilterCodes() {
		List<CustomValue<String>> codes = new ArrayList<CustomValue<String>>();
		try {
			List<RefCodeUtilBean> refCodes = OrgCache.getInstance().getOrgRefCodes(form.getIpOrg(), "FILTERREFTYPE");
			if (refCodes != null) {
				for (RefCodeUtilBean code : refCodes) {
					codes.add(new CustomValue<String>(code.getValue2(), code.getValue3()));
				}
			}
		} catch (Exception e) {
			log.error("Error loading filter types: " + e, e);
		}
		return codes;
	}

	/**
	 * @return the person or group stored as SUBJECTTYPE|id under the given task parameter, or
	 *         null
	 */
	protected RecipientModel loadRecipient(String parameter) {
		String value = form.getRtbParameters() == null ? null : form.getRtbParameters().get(parameter);
		if (UtilString.isNullOrEmpty(value) || value.indexOf('|') < 0) {
			return null;
		}
		String type = value.substring(0, value.indexOf('|'));
		Integer id = Integer.valueOf(value.substring(value.indexOf('|') + 1).trim());
		String name = null;
		try {
			if ("GROUP".equals(type)) {
				name = MIGroupProcess.loadGroupName(null, id);
			} else {
				name = PersonCache.getFullName(null, id);
			}
		} catch (Exception e) {
			log.warn("Could not load the name of " + value + ": " + e);
		}
		return new RecipientModelImpl(id, type, name);
	}

	/**
	 * Filter loaded from an uploaded CSV file.
	 */
	private static class Csv extends SourceFilterModelSessionImpl implements CsvSourceFilterModel {

		Csv(SessionBean sessionBean, MIForm form) {
			super(sessionBean, form);
		}

		@Override
		public boolean isReminderTaskEnabled() {
			return form.isReminderTaskEnabled();
		}

		@Override
		public FrequencyScheduleModel getReminderTaskFrequencySchedule() {
			return new FrequencyScheduleModel(form.getReminderTaskSchedule());
		}

		@Override
		public RecipientModel getReminderTaskAssignee() {
			return loadRecipient("SOURCEFILTER_REMINDER_TASK_ASSIGNEE");
		}

		@Override
		public String getUploadedFileName() {
			return form.getUpload() == null ? null : form.getUpload().getFileName();
		}
	}
}
