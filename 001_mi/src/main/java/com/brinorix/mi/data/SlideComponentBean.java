package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one SlideComponent row: content placed on a storyboard slide.
 * It tracks its own persistence state in SlideComponentChangeStat.
 */
public class SlideComponentBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(SlideComponentBean.class);

	public SlideComponentBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public SlideComponentBean(
		Integer SlideId,
		String ComponentTypeCode,
		Integer ComponentId,
		Timestamp CreationDate,
		Timestamp EndDate,
		String StatusCode) {

		this.SlideId = SlideId;
		this.ComponentTypeCode = ComponentTypeCode;
		this.ComponentId = ComponentId;
		this.CreationDate = CreationDate;
		this.EndDate = EndDate;
		this.StatusCode = StatusCode;
	} // End SlideComponentBean

	/**
	 * A new component (to insert) of a slide.
	 */
	public SlideComponentBean(Integer SlideId, String ComponentTypeCode, Integer ComponentId) {
		this.SlideId = SlideId;
		this.ComponentTypeCode = ComponentTypeCode;
		this.ComponentId = ComponentId;
	}

	/**
	 * A new component (to insert) of a slide, copied from a component of another slide.
	 */
	public SlideComponentBean(Integer SlideId, SlideComponentBean from) {
		this.SlideId = SlideId;
		this.ComponentTypeCode = from.ComponentTypeCode;
		this.ComponentId = from.ComponentId;
		this.StatusCode = from.StatusCode;
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte SlideComponentChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return SlideComponentChangeStat; }
	public void setEBChangeStat(byte changeVal) { SlideComponentChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { SlideComponentChangeStat = EBC_UNCHANGED; }

	private Integer SlideId = null;

	public Integer getSlideId() { return SlideId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setSlideId(Integer value) {
		if (SlideComponentChangeStat != EBC_UNCHANGED) {
			SlideId = value;
		} else if ((SlideId != null || value != null) &&
			(SlideId == null || value == null || !value.equals(SlideId))) {
			SlideId = value;
			SlideComponentChangeStat = EBC_UPDATE;
		}
	}

	private String ComponentTypeCode = null;

	public String getComponentTypeCode() { return ComponentTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setComponentTypeCode(String value) {
		if (SlideComponentChangeStat != EBC_UNCHANGED) {
			ComponentTypeCode = value;
		} else if ((ComponentTypeCode != null || value != null) &&
			(ComponentTypeCode != null || value == null || !value.trim().equals("")) &&
			(ComponentTypeCode == null || value == null || !value.equals(ComponentTypeCode))) {
			ComponentTypeCode = value;
			SlideComponentChangeStat = EBC_UPDATE;
		}
	}

	private Integer ComponentId = null;

	public Integer getComponentId() { return ComponentId; }
	public void setComponentId(Integer value) {
		if (SlideComponentChangeStat != EBC_UNCHANGED) {
			ComponentId = value;
		} else if ((ComponentId != null || value != null) &&
			(ComponentId == null || value == null || !value.equals(ComponentId))) {
			ComponentId = value;
			SlideComponentChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CreationDate = null;

	public Timestamp getCreationDate() { return CreationDate; }
	public void setCreationDate(Timestamp value) {
		if (SlideComponentChangeStat != EBC_UNCHANGED) {
			CreationDate = value;
		} else if ((CreationDate != null || value != null) &&
			(CreationDate == null || value == null || !value.equals(CreationDate))) {
			CreationDate = value;
			SlideComponentChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp EndDate = null;

	public Timestamp getEndDate() { return EndDate; }
	public void setEndDate(Timestamp value) {
		if (SlideComponentChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			SlideComponentChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (SlideComponentChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			SlideComponentChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("SlideComponent Bean Contents:\n");

		switch (SlideComponentChangeStat) {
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

		sbuf.append("\nSlideId: ");
		sbuf.append(SlideId);
		sbuf.append("\nComponentTypeCode: ");
		sbuf.append(ComponentTypeCode);
		sbuf.append("\nComponentId: ");
		sbuf.append(ComponentId);
		sbuf.append("\nCreationDate: ");
		sbuf.append(CreationDate);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);

		return sbuf.toString();
	} // End toString()

}
