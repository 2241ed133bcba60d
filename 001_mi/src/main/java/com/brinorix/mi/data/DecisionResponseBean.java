/*
 * Holds one decision response's column values together with a change state that a persistence
 * manager reads to decide whether to insert, update or delete the row. A new bean starts in the
 * insert state, and its setters then just store values. Once resetEBChangeStat marks the bean
 * unchanged, each setter compares the new value with the current one and moves the state to update
 * only on a real difference. A bean is therefore filled, reset, and only then edited, so that
 * edits are detected. toString dumps the state and every column for logging.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one DecisionResponse row: a person's response to a decision or task on
 * a content entity.
 * It tracks its own persistence state in DecisionResponseChangeStat.
 */
public class DecisionResponseBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(DecisionResponseBean.class);

	/**
	 * Leaves every field null and the state at insert, so setters called next store values without
	 * any comparison.
	 */
	public DecisionResponseBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public DecisionResponseBean(
		Integer EntityId,
		String EntityTypeCode,
		String ResponseType,
		String ResponseCode,
		Integer ResponseNbr,
		Integer IpResponder,
		String StatusCode,
		Timestamp ResponseDate,
		String ResponseText) {

		this.EntityId = EntityId;
		this.EntityTypeCode = EntityTypeCode;
		this.ResponseType = ResponseType;
		this.ResponseCode = ResponseCode;
		this.ResponseNbr = ResponseNbr;
		this.IpResponder = IpResponder;
		this.StatusCode = StatusCode;
		this.ResponseDate = ResponseDate;
		this.ResponseText = ResponseText;
	} // End DecisionResponseBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte DecisionResponseChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return DecisionResponseChangeStat; }
	public void setEBChangeStat(byte changeVal) { DecisionResponseChangeStat = changeVal; }
	/**
	 * Moving to unchanged is what arms the change detection in every setter; until this is called,
	 * setters never touch the state.
	 */
	public void resetEBChangeStat() { DecisionResponseChangeStat = EBC_UNCHANGED; }

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	/**
	 * Example on an unchanged bean holding 5: setting 5 does nothing, setting 7 stores 7 and marks
	 * update, and setting null stores null and marks update. Null over null does nothing.
	 */
	public void setEntityId(Integer value) {
		// In the insert, update or delete state the value is stored but the state is kept, so a
		// bean marked for delete stays a delete even if a field is changed afterwards.
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private String EntityTypeCode = null;

	public String getEntityTypeCode() { return EntityTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setEntityTypeCode(String value) {
		// Example on an unchanged bean: null field and value "  " is ignored; null field and "X"
		// stores and marks update; field "A" and value "" stores "" and marks update, because the
		// blank rule applies only over null.
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			EntityTypeCode = value;
		} else if ((EntityTypeCode != null || value != null) &&
			(EntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(EntityTypeCode == null || value == null || !value.equals(EntityTypeCode))) {
			EntityTypeCode = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private String ResponseType = null;

	public String getResponseType() { return ResponseType; }
	public void setResponseType(String value) {
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			ResponseType = value;
		} else if ((ResponseType != null || value != null) &&
			(ResponseType != null || value == null || !value.trim().equals("")) &&
			(ResponseType == null || value == null || !value.equals(ResponseType))) {
			ResponseType = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private String ResponseCode = null;

	public String getResponseCode() { return ResponseCode; }
	public void setResponseCode(String value) {
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			ResponseCode = value;
		} else if ((ResponseCode != null || value != null) &&
			(ResponseCode != null || value == null || !value.trim().equals("")) &&
			(ResponseCode == null || value == null || !value.equals(ResponseCode))) {
			ResponseCode = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private Integer ResponseNbr = null;

	public Integer getResponseNbr() { return ResponseNbr; }
	/**
	 * Integer values are compared with equals, so an equal number in another Integer instance is
	 * not a change.
	 */
	public void setResponseNbr(Integer value) {
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			ResponseNbr = value;
		} else if ((ResponseNbr != null || value != null) &&
			(ResponseNbr == null || value == null || !value.equals(ResponseNbr))) {
			ResponseNbr = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpResponder = null;

	public Integer getIpResponder() { return IpResponder; }
	public void setIpResponder(Integer value) {
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			IpResponder = value;
		} else if ((IpResponder != null || value != null) &&
			(IpResponder == null || value == null || !value.equals(IpResponder))) {
			IpResponder = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		// The comparison is exact, with no trimming or case folding, so "A " over "A" counts as a
		// change and is stored untrimmed.
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp ResponseDate = null;

	public Timestamp getResponseDate() { return ResponseDate; }
	/**
	 * Timestamp equality includes the nanosecond part, so two timestamps with the same
	 * milliseconds but different nanoseconds count as a change.
	 */
	public void setResponseDate(Timestamp value) {
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			ResponseDate = value;
		} else if ((ResponseDate != null || value != null) &&
			(ResponseDate == null || value == null || !value.equals(ResponseDate))) {
			ResponseDate = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	private String ResponseText = null;

	public String getResponseText() { return ResponseText; }
	public void setResponseText(String value) {
		if (DecisionResponseChangeStat != EBC_UNCHANGED) {
			ResponseText = value;
		} else if ((ResponseText != null || value != null) &&
			(ResponseText != null || value == null || !value.trim().equals("")) &&
			(ResponseText == null || value == null || !value.equals(ResponseText))) {
			ResponseText = value;
			DecisionResponseChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private String ResponderFullName = null;

	public void setResponderFullName(String value) { ResponderFullName = value; }


	@Override
	public String toString() {

		// The 1024 is only an initial capacity; the buffer grows if the text is longer.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("DecisionResponse Bean Contents:\n");

		// A state outside the four known values appends no state line, and the output goes
		// straight on to the EntityId line.
		switch (DecisionResponseChangeStat) {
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

		sbuf.append("\nEntityId: ");
		// Null fields are appended as the text "null", so empty and unset values can be told apart
		// in the dump.
		sbuf.append(EntityId);
		sbuf.append("\nEntityTypeCode: ");
		sbuf.append(EntityTypeCode);
		sbuf.append("\nResponseType: ");
		sbuf.append(ResponseType);
		sbuf.append("\nResponseCode: ");
		sbuf.append(ResponseCode);
		sbuf.append("\nResponseNbr: ");
		sbuf.append(ResponseNbr);
		sbuf.append("\nIpResponder: ");
		sbuf.append(IpResponder);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);
		sbuf.append("\nResponseDate: ");
		sbuf.append(ResponseDate);
		sbuf.append("\nResponseText: ");
		sbuf.append(ResponseText);

		return sbuf.toString();
	} // End toString()

}
