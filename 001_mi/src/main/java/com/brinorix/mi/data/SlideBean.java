/*
 * Holds one storyboard slide row and records whether it must be inserted, updated or deleted when
 * persisted. Every bean starts in the insert state. Once reset to unchanged, each setter compares
 * the new value with the old and moves the state to update only on a real change; in any other
 * state setters just assign. The constructors fill fields directly, so each new bean is an insert,
 * and duplicate keeps the source's state while the copy constructor does not. toString renders the
 * state and every field for logging.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one Slide row of a storyboard.
 * It tracks its own persistence state in SlideChangeStat.
 */
public class SlideBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(SlideBean.class);

	/**
	 * Leaves every field null and the state at insert; values given afterwards through the setters
	 * keep it at insert, since setters only track changes on an unchanged bean.
	 */
	public SlideBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public SlideBean(
		String SlideUUID,
		Integer SlideId,
		Integer StoryboardId,
		Integer ParentSlideId,
		Integer SectionId,
		Integer SlideOrder,
		String SlideTypeCode,
		Timestamp CreationDate,
		Timestamp EndDate,
		String StatusCode,
		String Title,
		String Description,
		Integer IpAuthor,
		Integer IpLastModifier) {

		// Several arguments share a type, such as SlideId, StoryboardId and ParentSlideId, so
		// passing them in the wrong order compiles but stores the values in the wrong fields.
		this.SlideUUID = SlideUUID;
		this.SlideId = SlideId;
		this.StoryboardId = StoryboardId;
		this.ParentSlideId = ParentSlideId;
		this.SectionId = SectionId;
		this.SlideOrder = SlideOrder;
		this.SlideTypeCode = SlideTypeCode;
		this.CreationDate = CreationDate;
		this.EndDate = EndDate;
		this.StatusCode = StatusCode;
		this.Title = Title;
		this.Description = Description;
		this.IpAuthor = IpAuthor;
		this.IpLastModifier = IpLastModifier;
	} // End SlideBean

	/**
	 * A new slide (to insert) of a storyboard version.
	 *
	 * @param Title the off-slide header
	 * @param Description the off-slide footer
	 */
	public SlideBean(Integer StoryboardId, Integer ParentSlideId, Integer SectionId, Integer SlideOrder, String SlideTypeCode,
			String Title, String Description, Integer IpAuthor, Integer IpLastModifier) {
		// SlideUUID, SlideId, CreationDate, EndDate and StatusCode stay null here, left for the
		// insert or for later setter calls.
		this.StoryboardId = StoryboardId;
		this.ParentSlideId = ParentSlideId;
		this.SectionId = SectionId;
		this.SlideOrder = SlideOrder;
		this.SlideTypeCode = SlideTypeCode;
		this.Title = Title;
		this.Description = Description;
		this.IpAuthor = IpAuthor;
		this.IpLastModifier = IpLastModifier;
	}

	/**
	 * A new slide (to insert, without id or UUID) copied from another, written by a user.
	 */
	public SlideBean(SlideBean from, Integer ipPerson) {
		// Reads the source's fields directly, so a null source throws NullPointerException;
		// SlideUUID, SlideId, CreationDate and EndDate are not carried over and stay null for the
		// new row, while StatusCode is.
		this.StoryboardId = from.StoryboardId;
		this.ParentSlideId = from.ParentSlideId;
		this.SectionId = from.SectionId;
		this.SlideOrder = from.SlideOrder;
		this.SlideTypeCode = from.SlideTypeCode;
		this.StatusCode = from.StatusCode;
		this.Title = from.Title;
		this.Description = from.Description;
		// Author and last modifier both become the copying user, whoever wrote or last changed the
		// source slide.
		this.IpAuthor = ipPerson;
		this.IpLastModifier = ipPerson;
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte SlideChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return SlideChangeStat; }
	/**
	 * Stores any byte without a check; a value outside the four EBC_ states gets no state line
	 * from toString, and setters treat it like insert, assigning without tracking.
	 */
	public void setEBChangeStat(byte changeVal) { SlideChangeStat = changeVal; }
	/**
	 * Switching to unchanged is what turns on change tracking: from then on a setter call with a
	 * different value moves the state to update.
	 */
	public void resetEBChangeStat() { SlideChangeStat = EBC_UNCHANGED; }

	private String SlideUUID = null;

	public String getSlideUUID() { return SlideUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setSlideUUID(String value) {
		// In insert, update or delete state the value is stored as given and the state kept, so a
		// bean marked for delete is not turned into an update by a later set.
		if (SlideChangeStat != EBC_UNCHANGED) {
			SlideUUID = value;
		} else if ((SlideUUID != null || value != null) &&
			(SlideUUID != null || value == null || !value.trim().equals("")) &&
			(SlideUUID == null || value == null || !value.equals(SlideUUID))) {
			// Reached only on an unchanged bean with a real change: with SlideUUID null,
			// setSlideUUID("  ") fails the middle test and does nothing, setSlideUUID("a") stores
			// it and marks update, setting "a" again fails the last test, and setting null over
			// "a" clears it and marks update.
			SlideUUID = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer SlideId = null;

	public Integer getSlideId() { return SlideId; }
	/**
	 * Non-string setters share this rule: on an unchanged bean, null over null or an equal value
	 * is ignored. With SlideId 5, setSlideId(5) changes nothing, setSlideId(7) stores 7 and marks
	 * update, and setSlideId(null) clears it and marks update.
	 */
	public void setSlideId(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			SlideId = value;
		} else if ((SlideId != null || value != null) &&
			(SlideId == null || value == null || !value.equals(SlideId))) {
			SlideId = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer StoryboardId = null;

	public Integer getStoryboardId() { return StoryboardId; }
	public void setStoryboardId(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			StoryboardId = value;
		} else if ((StoryboardId != null || value != null) &&
			(StoryboardId == null || value == null || !value.equals(StoryboardId))) {
			StoryboardId = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentSlideId = null;

	public Integer getParentSlideId() { return ParentSlideId; }
	public void setParentSlideId(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			ParentSlideId = value;
		} else if ((ParentSlideId != null || value != null) &&
			(ParentSlideId == null || value == null || !value.equals(ParentSlideId))) {
			ParentSlideId = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer SectionId = null;

	public Integer getSectionId() { return SectionId; }
	public void setSectionId(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			SectionId = value;
		} else if ((SectionId != null || value != null) &&
			(SectionId == null || value == null || !value.equals(SectionId))) {
			SectionId = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer SlideOrder = null;

	public Integer getSlideOrder() { return SlideOrder; }
	public void setSlideOrder(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			SlideOrder = value;
		} else if ((SlideOrder != null || value != null) &&
			(SlideOrder == null || value == null || !value.equals(SlideOrder))) {
			SlideOrder = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private String SlideTypeCode = null;

	public String getSlideTypeCode() { return SlideTypeCode; }
	public void setSlideTypeCode(String value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			SlideTypeCode = value;
		} else if ((SlideTypeCode != null || value != null) &&
			(SlideTypeCode != null || value == null || !value.trim().equals("")) &&
			(SlideTypeCode == null || value == null || !value.equals(SlideTypeCode))) {
			SlideTypeCode = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CreationDate = null;

	public Timestamp getCreationDate() { return CreationDate; }
	/**
	 * The comparison resolves to Timestamp.equals(Timestamp), which also compares nanoseconds, so
	 * a date differing only in its fractional seconds still counts as a change.
	 */
	public void setCreationDate(Timestamp value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			CreationDate = value;
		} else if ((CreationDate != null || value != null) &&
			(CreationDate == null || value == null || !value.equals(CreationDate))) {
			CreationDate = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp EndDate = null;

	public Timestamp getEndDate() { return EndDate; }
	public void setEndDate(Timestamp value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private String Title = null;

	public String getTitle() { return Title; }
	/**
	 * A whitespace-only title is taken when it replaces a non-null title, since the blank test
	 * applies only over a null field; trim serves that test alone, so the value is stored
	 * untrimmed.
	 */
	public void setTitle(String value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			Title = value;
		} else if ((Title != null || value != null) &&
			(Title != null || value == null || !value.trim().equals("")) &&
			(Title == null || value == null || !value.equals(Title))) {
			Title = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private String Description = null;

	public String getDescription() { return Description; }
	public void setDescription(String value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			Description = value;
		} else if ((Description != null || value != null) &&
			(Description != null || value == null || !value.trim().equals("")) &&
			(Description == null || value == null || !value.equals(Description))) {
			Description = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpAuthor = null;

	public Integer getIpAuthor() { return IpAuthor; }
	public void setIpAuthor(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			IpAuthor = value;
		} else if ((IpAuthor != null || value != null) &&
			(IpAuthor == null || value == null || !value.equals(IpAuthor))) {
			IpAuthor = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpLastModifier = null;

	public Integer getIpLastModifier() { return IpLastModifier; }
	public void setIpLastModifier(Integer value) {
		if (SlideChangeStat != EBC_UNCHANGED) {
			IpLastModifier = value;
		} else if ((IpLastModifier != null || value != null) &&
			(IpLastModifier == null || value == null || !value.equals(IpLastModifier))) {
			IpLastModifier = value;
			SlideChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public SlideBean duplicate() {
		SlideBean copy = new SlideBean();
		copy.SlideUUID = SlideUUID;
		copy.SlideId = SlideId;
		copy.StoryboardId = StoryboardId;
		copy.ParentSlideId = ParentSlideId;
		copy.SectionId = SectionId;
		copy.SlideOrder = SlideOrder;
		copy.SlideTypeCode = SlideTypeCode;
		copy.CreationDate = CreationDate == null ? null : (Timestamp) CreationDate.clone();
		copy.EndDate = EndDate == null ? null : (Timestamp) EndDate.clone();
		copy.StatusCode = StatusCode;
		copy.Title = Title;
		copy.Description = Description;
		copy.IpAuthor = IpAuthor;
		copy.IpLastModifier = IpLastModifier;
		// The state is copied by direct field access, replacing the copy's insert default, so a
		// bean loaded and reset to unchanged duplicates as unchanged rather than as a new insert.
		copy.SlideChangeStat = SlideChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("Slide Bean Contents:\n");

		// Only the four EBC_ states print a line; any other byte appends nothing, which leaves an
		// empty line between the header and the first field.
		switch (SlideChangeStat) {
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

		// StringBuffer.append(Object) writes a null field as the text null, so unset values appear
		// in the output instead of being skipped.
		sbuf.append("\nSlideUUID: ");
		sbuf.append(SlideUUID);
		sbuf.append("\nSlideId: ");
		sbuf.append(SlideId);
		sbuf.append("\nStoryboardId: ");
		sbuf.append(StoryboardId);
		sbuf.append("\nParentSlideId: ");
		sbuf.append(ParentSlideId);
		sbuf.append("\nSectionId: ");
		sbuf.append(SectionId);
		sbuf.append("\nSlideOrder: ");
		sbuf.append(SlideOrder);
		sbuf.append("\nSlideTypeCode: ");
		sbuf.append(SlideTypeCode);
		sbuf.append("\nCreationDate: ");
		sbuf.append(CreationDate);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);
		sbuf.append("\nTitle: ");
		sbuf.append(Title);
		sbuf.append("\nDescription: ");
		sbuf.append(Description);
		sbuf.append("\nIpAuthor: ");
		sbuf.append(IpAuthor);
		sbuf.append("\nIpLastModifier: ");
		sbuf.append(IpLastModifier);

		return sbuf.toString();
	} // End toString()

}
