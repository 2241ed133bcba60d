/*
 * Holds one task row's fourteen column values together with a change state that tells how the row
 * should be persisted. A new bean starts in insert state. After resetEBChangeStat sets it to
 * unchanged, each setter compares the new value with the stored one and raises the state to update
 * only on a real change. In any other state the setters simply assign, so an insert or delete
 * keeps its kind. duplicate makes an independent copy carrying the same state, and toString lists
 * the state and all values for logging.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Date;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportTask row: a maintenance task on a subject, such as a source
 * filter task of a data source (TaskType SOURCEFILTER, subject REPORTVIEWSOURCE). RunType says how
 * it runs (REPORT, SCHEDULE, ...) and TextId points at its text or report.
 * It tracks its own persistence state in ReportTaskChangeStat.
 */
public class ReportTaskBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportTaskBean.class);

	/**
	 * Every field starts null and the state starts at insert, so the setters called to fill this
	 * bean store their values without marking an update.
	 */
	public ReportTaskBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportTaskBean(
		Integer TaskId,
		String TaskType,
		String RunType,
		String RefreshCode,
		String SubjectTypeCode,
		Integer SubjectId,
		Integer TextId,
		Integer RequestorId,
		Date StartDate,
		Date EndDate,
		String StatusCode,
		String PriorityCode,
		String ShortDescription,
		Integer AllocateToId) {

		this.TaskId = TaskId;
		this.TaskType = TaskType;
		this.RunType = RunType;
		this.RefreshCode = RefreshCode;
		this.SubjectTypeCode = SubjectTypeCode;
		this.SubjectId = SubjectId;
		this.TextId = TextId;
		this.RequestorId = RequestorId;
		this.StartDate = StartDate;
		this.EndDate = EndDate;
		this.StatusCode = StatusCode;
		this.PriorityCode = PriorityCode;
		this.ShortDescription = ShortDescription;
		this.AllocateToId = AllocateToId;
	} // End ReportTaskBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportTaskChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportTaskChangeStat; }
	/**
	 * Any byte is accepted here without checking it against the four states listed above.
	 */
	public void setEBChangeStat(byte changeVal) { ReportTaskChangeStat = changeVal; }
	/**
	 * Marks the bean as matching its stored row; only after this call do the setters compare
	 * values and raise the state to update.
	 */
	public void resetEBChangeStat() { ReportTaskChangeStat = EBC_UNCHANGED; }

	private Integer TaskId = null;

	public Integer getTaskId() { return TaskId; }
	public void setTaskId(Integer value) {
		// Outside unchanged state the value is taken without comparing, so setting fields on an
		// insert or delete never turns it into an update.
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			TaskId = value;
		} else if ((TaskId != null || value != null) &&
			(TaskId == null || value == null || !value.equals(TaskId))) {
			// Reached only when exactly one side is null or the two differ by equals. Stored 5
			// with new 7, or stored null with new 7, both give update; stored 5 with new 5, or
			// null with null, leave everything as it was.
			TaskId = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String TaskType = null;

	public String getTaskType() { return TaskType; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setTaskType(String value) {
		// Worked cases on an unchanged bean: stored null with new "  " is skipped by the blank
		// rule; stored "A" with new " " is stored and gives update, since the blank rule only
		// guards a null field; stored "A" with new null also gives update.
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			TaskType = value;
		} else if ((TaskType != null || value != null) &&
			(TaskType != null || value == null || !value.trim().equals("")) &&
			(TaskType == null || value == null || !value.equals(TaskType))) {
			TaskType = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String RunType = null;

	public String getRunType() { return RunType; }
	/**
	 * The same blank rule holds for each String field of this bean: TaskType, RunType,
	 * RefreshCode, SubjectTypeCode, StatusCode, PriorityCode and ShortDescription.
	 */
	public void setRunType(String value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			RunType = value;
		} else if ((RunType != null || value != null) &&
			(RunType != null || value == null || !value.trim().equals("")) &&
			(RunType == null || value == null || !value.equals(RunType))) {
			RunType = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String RefreshCode = null;

	public String getRefreshCode() { return RefreshCode; }
	public void setRefreshCode(String value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			RefreshCode = value;
		} else if ((RefreshCode != null || value != null) &&
			(RefreshCode != null || value == null || !value.trim().equals("")) &&
			(RefreshCode == null || value == null || !value.equals(RefreshCode))) {
			RefreshCode = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String SubjectTypeCode = null;

	public String getSubjectTypeCode() { return SubjectTypeCode; }
	public void setSubjectTypeCode(String value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			SubjectTypeCode = value;
		} else if ((SubjectTypeCode != null || value != null) &&
			(SubjectTypeCode != null || value == null || !value.trim().equals("")) &&
			(SubjectTypeCode == null || value == null || !value.equals(SubjectTypeCode))) {
			SubjectTypeCode = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private Integer SubjectId = null;

	public Integer getSubjectId() { return SubjectId; }
	/**
	 * Integer.equals compares values, so two separate Integer objects both holding 1000 count as
	 * equal and do not mark an update.
	 */
	public void setSubjectId(Integer value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			SubjectId = value;
		} else if ((SubjectId != null || value != null) &&
			(SubjectId == null || value == null || !value.equals(SubjectId))) {
			SubjectId = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private Integer TextId = null;

	public Integer getTextId() { return TextId; }
	public void setTextId(Integer value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			TextId = value;
		} else if ((TextId != null || value != null) &&
			(TextId == null || value == null || !value.equals(TextId))) {
			TextId = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private Integer RequestorId = null;

	public Integer getRequestorId() { return RequestorId; }
	public void setRequestorId(Integer value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			RequestorId = value;
		} else if ((RequestorId != null || value != null) &&
			(RequestorId == null || value == null || !value.equals(RequestorId))) {
			RequestorId = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private Date StartDate = null;

	public Date getStartDate() { return StartDate; }
	/**
	 * java.sql.Date equality compares the full millisecond value, so two dates on the same day
	 * with different times count as a change.
	 */
	public void setStartDate(Date value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			StartDate = value;
		} else if ((StartDate != null || value != null) &&
			(StartDate == null || value == null || !value.equals(StartDate))) {
			StartDate = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private Date EndDate = null;

	public Date getEndDate() { return EndDate; }
	public void setEndDate(Date value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String PriorityCode = null;

	public String getPriorityCode() { return PriorityCode; }
	public void setPriorityCode(String value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			PriorityCode = value;
		} else if ((PriorityCode != null || value != null) &&
			(PriorityCode != null || value == null || !value.trim().equals("")) &&
			(PriorityCode == null || value == null || !value.equals(PriorityCode))) {
			PriorityCode = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private String ShortDescription = null;

	public String getShortDescription() { return ShortDescription; }
	public void setShortDescription(String value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			ShortDescription = value;
		} else if ((ShortDescription != null || value != null) &&
			(ShortDescription != null || value == null || !value.trim().equals("")) &&
			(ShortDescription == null || value == null || !value.equals(ShortDescription))) {
			ShortDescription = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	private Integer AllocateToId = null;

	public Integer getAllocateToId() { return AllocateToId; }
	public void setAllocateToId(Integer value) {
		if (ReportTaskChangeStat != EBC_UNCHANGED) {
			AllocateToId = value;
		} else if ((AllocateToId != null || value != null) &&
			(AllocateToId == null || value == null || !value.equals(AllocateToId))) {
			AllocateToId = value;
			ReportTaskChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportTaskBean duplicate() {
		// The no-argument constructor gives a blank bean in insert state; its fields are then
		// assigned directly, bypassing the setters' change tracking.
		ReportTaskBean copy = new ReportTaskBean();
		copy.TaskId = TaskId;
		copy.TaskType = TaskType;
		copy.RunType = RunType;
		copy.RefreshCode = RefreshCode;
		copy.SubjectTypeCode = SubjectTypeCode;
		copy.SubjectId = SubjectId;
		copy.TextId = TextId;
		copy.RequestorId = RequestorId;
		// java.sql.Date is mutable, so each date is cloned; changing a date on the copy then
		// leaves the original untouched, and a null date stays null.
		copy.StartDate = StartDate == null ? null : (Date) StartDate.clone();
		copy.EndDate = EndDate == null ? null : (Date) EndDate.clone();
		copy.StatusCode = StatusCode;
		copy.PriorityCode = PriorityCode;
		copy.ShortDescription = ShortDescription;
		copy.AllocateToId = AllocateToId;
		// The state is copied last, over the insert default, so a duplicate of an unchanged or
		// deleted bean keeps that state.
		copy.ReportTaskChangeStat = ReportTaskChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportTask Bean Contents:\n");

		// Translates the state byte into a label; with no default branch, an unknown value adds
		// nothing before the field lines.
		switch (ReportTaskChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nTaskId: ");
		// Each field follows on its own line, in constructor order, after a label that starts with
		// a newline.
		sbuf.append(TaskId);
		sbuf.append("\nTaskType: ");
		sbuf.append(TaskType);
		sbuf.append("\nRunType: ");
		sbuf.append(RunType);
		sbuf.append("\nRefreshCode: ");
		sbuf.append(RefreshCode);
		sbuf.append("\nSubjectTypeCode: ");
		sbuf.append(SubjectTypeCode);
		sbuf.append("\nSubjectId: ");
		sbuf.append(SubjectId);
		sbuf.append("\nTextId: ");
		sbuf.append(TextId);
		sbuf.append("\nRequestorId: ");
		sbuf.append(RequestorId);
		sbuf.append("\nStartDate: ");
		// StringBuffer.append(Object) writes "null" for a null field and uses Date.toString
		// otherwise, which gives yyyy-mm-dd for java.sql.Date.
		sbuf.append(StartDate);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);
		sbuf.append("\nPriorityCode: ");
		sbuf.append(PriorityCode);
		sbuf.append("\nShortDescription: ");
		sbuf.append(ShortDescription);
		sbuf.append("\nAllocateToId: ");
		sbuf.append(AllocateToId);

		return sbuf.toString();
	} // End toString()

}
