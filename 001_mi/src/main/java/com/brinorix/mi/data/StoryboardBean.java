/*
 * Holds the values of one Storyboard row together with a change-state byte that records whether
 * the row is new, changed, unchanged or marked for deletion. A new bean starts in the insert
 * state, and resetEBChangeStat moves it to unchanged. From then on, each setter compares the
 * incoming value with the held one and switches the state to update only on a real difference. The
 * field-by-field constructor and duplicate assign fields directly, so they never move the state,
 * while the copy constructor builds a fresh insert from another bean's content. The two
 * getThumbnailUrl overloads turn ThumbnailImageId into a relative image link, and toString renders
 * the state and column fields as text.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.process.MIImageProcess.ThumbnailSize;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one Storyboard row. EventDateTime is the GMT date and time of the event a
 * list shows it for (for example its last view) and InternalURL the link that opens it; neither
 * is a column.
 * It tracks its own persistence state in StoryboardChangeStat.
 */
public class StoryboardBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(StoryboardBean.class);

	/**
	 * Leaves every column field null except ThemeId, which starts at 0, and leaves the state at
	 * insert.
	 */
	public StoryboardBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public StoryboardBean(
		String StoryboardUUID,
		Integer StoryboardId,
		Integer IpOwner,
		String OwnerTypeCode,
		Timestamp CreationDate,
		Timestamp EndDate,
		String StatusCode,
		String Title,
		String Description,
		Timestamp LastModifiedTimestamp,
		Integer IpAuthor,
		Integer IpLastModifier,
		Integer VersionId,
		String CategoryCode,
		String SubCategoryCode,
		Timestamp TranslationTimestamp,
		String TranslationStatusCode,
		Integer ThumbnailImageId,
		Integer IpOrg,
		Integer ThemeId,
		Integer HitCount,
		String ParentStoryboardUUID,
		Timestamp PublishTimestamp) {

		// Values are stored exactly as given, nulls included, and the Timestamp arguments are
		// shared with the caller rather than cloned as duplicate does.
		this.StoryboardUUID = StoryboardUUID;
		this.StoryboardId = StoryboardId;
		this.IpOwner = IpOwner;
		this.OwnerTypeCode = OwnerTypeCode;
		this.CreationDate = CreationDate;
		this.EndDate = EndDate;
		this.StatusCode = StatusCode;
		this.Title = Title;
		this.Description = Description;
		this.LastModifiedTimestamp = LastModifiedTimestamp;
		this.IpAuthor = IpAuthor;
		this.IpLastModifier = IpLastModifier;
		this.VersionId = VersionId;
		this.CategoryCode = CategoryCode;
		this.SubCategoryCode = SubCategoryCode;
		this.TranslationTimestamp = TranslationTimestamp;
		this.TranslationStatusCode = TranslationStatusCode;
		this.ThumbnailImageId = ThumbnailImageId;
		this.IpOrg = IpOrg;
		this.ThemeId = ThemeId;
		this.HitCount = HitCount;
		this.ParentStoryboardUUID = ParentStoryboardUUID;
		this.PublishTimestamp = PublishTimestamp;
	} // End StoryboardBean

	/**
	 * A new storyboard (to insert, without id, UUID or version) copied from another: its content
	 * and settings, owned and written by a person in an organisation.
	 *
	 * @param HitCount the views the copy starts with
	 */
	public StoryboardBean(StoryboardBean from, Integer ipPerson, Integer IpOrg, int HitCount) {
		// The same person becomes owner, author and last modifier of the copy, and the owner type
		// is fixed to "PERSON" whatever the source had.
		this.IpOwner = ipPerson;
		this.OwnerTypeCode = "PERSON";
		this.Title = from.Title;
		this.Description = from.Description;
		this.IpAuthor = ipPerson;
		this.IpLastModifier = ipPerson;
		this.CategoryCode = from.CategoryCode;
		this.SubCategoryCode = from.SubCategoryCode;
		// The two translation fields have no setters in this class, so this constructor, the
		// field-by-field constructor and duplicate are the only places in this class that set
		// them.
		this.TranslationTimestamp = from.TranslationTimestamp;
		this.TranslationStatusCode = from.TranslationStatusCode;
		this.ThumbnailImageId = from.ThumbnailImageId;
		this.IpOrg = IpOrg;
		// A null ThemeId on the source replaces the default of 0 with null here.
		this.ThemeId = from.ThemeId;
		// The primitive count is boxed, so the copy always has a non-null HitCount, for example 0
		// when the caller passes 0.
		this.HitCount = Integer.valueOf(HitCount);
		// The copy takes the source's parent, not the source itself, so a copy of a storyboard
		// with parent P also points at P, and a copy of a root storyboard has a null parent.
		this.ParentStoryboardUUID = from.ParentStoryboardUUID;
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte StoryboardChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return StoryboardChangeStat; }
	/**
	 * Any byte is accepted; a value outside 0 to 3 is kept as it is and is not labelled by
	 * toString.
	 */
	public void setEBChangeStat(byte changeVal) { StoryboardChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { StoryboardChangeStat = EBC_UNCHANGED; }

	/**
	 * All string fields hold the value unchanged, without trimming, even though blankness is
	 * tested with trim.
	 */
	private String StoryboardUUID = null;

	public String getStoryboardUUID() { return StoryboardUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setStoryboardUUID(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			StoryboardUUID = value;
		} else if ((StoryboardUUID != null || value != null) &&
			(StoryboardUUID != null || value == null || !value.trim().equals("")) &&
			(StoryboardUUID == null || value == null || !value.equals(StoryboardUUID))) {
			// Traces on an unchanged bean: with the field null, "  " fails the second test and is
			// ignored, so the state stays 0; with the field "A", "A" fails the third test and
			// nothing changes; with the field "A", "" passes all three tests, is stored, and the
			// state becomes 1.
			StoryboardUUID = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Integer StoryboardId = null;

	public Integer getStoryboardId() { return StoryboardId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setStoryboardId(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			StoryboardId = value;
		} else if ((StoryboardId != null || value != null) &&
			(StoryboardId == null || value == null || !value.equals(StoryboardId))) {
			// Traces on an unchanged bean: with the field 5, setting 5 fails the equals test and
			// is ignored; setting null passes both tests, so null is stored and the state becomes
			// 1; with the field null, setting null fails the first test.
			StoryboardId = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOwner = null;

	public Integer getIpOwner() { return IpOwner; }
	public void setIpOwner(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			IpOwner = value;
		} else if ((IpOwner != null || value != null) &&
			(IpOwner == null || value == null || !value.equals(IpOwner))) {
			IpOwner = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String OwnerTypeCode = null;

	public String getOwnerTypeCode() { return OwnerTypeCode; }
	public void setOwnerTypeCode(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			OwnerTypeCode = value;
		} else if ((OwnerTypeCode != null || value != null) &&
			(OwnerTypeCode != null || value == null || !value.trim().equals("")) &&
			(OwnerTypeCode == null || value == null || !value.equals(OwnerTypeCode))) {
			OwnerTypeCode = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CreationDate = null;

	public Timestamp getCreationDate() { return CreationDate; }
	/**
	 * The caller's Timestamp object is stored, not cloned, so a later change to that object alters
	 * the bean without moving the state. Timestamp.equals also compares nanoseconds, so two values
	 * with the same milliseconds but different nanos count as a change.
	 */
	public void setCreationDate(Timestamp value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			CreationDate = value;
		} else if ((CreationDate != null || value != null) &&
			(CreationDate == null || value == null || !value.equals(CreationDate))) {
			CreationDate = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp EndDate = null;

	public Timestamp getEndDate() { return EndDate; }
	public void setEndDate(Timestamp value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String Title = null;

	public String getTitle() { return Title; }
	public void setTitle(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			Title = value;
		} else if ((Title != null || value != null) &&
			(Title != null || value == null || !value.trim().equals("")) &&
			(Title == null || value == null || !value.equals(Title))) {
			Title = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String Description = null;

	public String getDescription() { return Description; }
	public void setDescription(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			Description = value;
		} else if ((Description != null || value != null) &&
			(Description != null || value == null || !value.trim().equals("")) &&
			(Description == null || value == null || !value.equals(Description))) {
			Description = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp LastModifiedTimestamp = null;

	public Timestamp getLastModifiedTimestamp() { return LastModifiedTimestamp; }
	public void setLastModifiedTimestamp(Timestamp value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			LastModifiedTimestamp = value;
		} else if ((LastModifiedTimestamp != null || value != null) &&
			(LastModifiedTimestamp == null || value == null || !value.equals(LastModifiedTimestamp))) {
			LastModifiedTimestamp = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpAuthor = null;

	public Integer getIpAuthor() { return IpAuthor; }
	public void setIpAuthor(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			IpAuthor = value;
		} else if ((IpAuthor != null || value != null) &&
			(IpAuthor == null || value == null || !value.equals(IpAuthor))) {
			IpAuthor = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpLastModifier = null;

	public Integer getIpLastModifier() { return IpLastModifier; }
	public void setIpLastModifier(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			IpLastModifier = value;
		} else if ((IpLastModifier != null || value != null) &&
			(IpLastModifier == null || value == null || !value.equals(IpLastModifier))) {
			IpLastModifier = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * VersionId goes through the same tracking as every other column, so setting it on an
	 * unchanged bean to a different number marks the row for update.
	 */
	private Integer VersionId = null;

	public Integer getVersionId() { return VersionId; }
	public void setVersionId(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			VersionId = value;
		} else if ((VersionId != null || value != null) &&
			(VersionId == null || value == null || !value.equals(VersionId))) {
			VersionId = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String CategoryCode = null;

	public String getCategoryCode() { return CategoryCode; }
	public void setCategoryCode(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			CategoryCode = value;
		} else if ((CategoryCode != null || value != null) &&
			(CategoryCode != null || value == null || !value.trim().equals("")) &&
			(CategoryCode == null || value == null || !value.equals(CategoryCode))) {
			CategoryCode = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String SubCategoryCode = null;

	public String getSubCategoryCode() { return SubCategoryCode; }
	public void setSubCategoryCode(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			SubCategoryCode = value;
		} else if ((SubCategoryCode != null || value != null) &&
			(SubCategoryCode != null || value == null || !value.trim().equals("")) &&
			(SubCategoryCode == null || value == null || !value.equals(SubCategoryCode))) {
			SubCategoryCode = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * No setter exists for this field, so a bean whose state has been reset cannot flag a change
	 * to it.
	 */
	private Timestamp TranslationTimestamp = null;

	public Timestamp getTranslationTimestamp() { return TranslationTimestamp; }

	private String TranslationStatusCode = null;

	public String getTranslationStatusCode() { return TranslationStatusCode; }

	private Integer ThumbnailImageId = null;

	public Integer getThumbnailImageId() { return ThumbnailImageId; }
	public void setThumbnailImageId(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			ThumbnailImageId = value;
		} else if ((ThumbnailImageId != null || value != null) &&
			(ThumbnailImageId == null || value == null || !value.equals(ThumbnailImageId))) {
			ThumbnailImageId = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Because of this default, a default-constructed bean reports ThemeId 0 instead of null, and
	 * once its state is reset, setThemeId(0) is ignored while setThemeId(null) counts as an
	 * update.
	 */
	private Integer ThemeId = Integer.valueOf(0);

	public Integer getThemeId() { return ThemeId; }
	public void setThemeId(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			ThemeId = value;
		} else if ((ThemeId != null || value != null) &&
			(ThemeId == null || value == null || !value.equals(ThemeId))) {
			ThemeId = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * HitCount is tracked like any column, so incrementing it through the setter on an unchanged
	 * bean marks the row for update.
	 */
	private Integer HitCount = null;

	public Integer getHitCount() { return HitCount; }
	public void setHitCount(Integer value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			HitCount = value;
		} else if ((HitCount != null || value != null) &&
			(HitCount == null || value == null || !value.equals(HitCount))) {
			HitCount = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private String ParentStoryboardUUID = null;

	public String getParentStoryboardUUID() { return ParentStoryboardUUID; }
	/**
	 * Any non-null value, even whitespace, replaces a non-null parent; only a blank value over a
	 * null parent is ignored when the bean is unchanged.
	 */
	public void setParentStoryboardUUID(String value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			ParentStoryboardUUID = value;
		} else if ((ParentStoryboardUUID != null || value != null) &&
			(ParentStoryboardUUID != null || value == null || !value.trim().equals("")) &&
			(ParentStoryboardUUID == null || value == null || !value.equals(ParentStoryboardUUID))) {
			ParentStoryboardUUID = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp PublishTimestamp = null;

	public Timestamp getPublishTimestamp() { return PublishTimestamp; }
	public void setPublishTimestamp(Timestamp value) {
		if (StoryboardChangeStat != EBC_UNCHANGED) {
			PublishTimestamp = value;
		} else if ((PublishTimestamp != null || value != null) &&
			(PublishTimestamp == null || value == null || !value.equals(PublishTimestamp))) {
			PublishTimestamp = value;
			StoryboardChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private BigDecimal EventDateTime = null;

	public BigDecimal getEventDateTime() { return EventDateTime; }
	public void setEventDateTime(BigDecimal value) { EventDateTime = value; }

	// Not a column: not tracked, not written by the manager.
	private String InternalURL = null;

	public String getInternalURL() { return InternalURL; }
	public void setInternalURL(String value) { InternalURL = value; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public StoryboardBean duplicate() {
		// The copy starts from the default constructor and then has every field assigned directly,
		// so none of the setters' comparisons run and the copy's state is only what is copied
		// below.
		StoryboardBean copy = new StoryboardBean();
		copy.StoryboardUUID = StoryboardUUID;
		copy.StoryboardId = StoryboardId;
		copy.IpOwner = IpOwner;
		copy.OwnerTypeCode = OwnerTypeCode;
		// Each Timestamp is cloned so that changing a date on the copy leaves the original
		// untouched. Strings, Integers and the BigDecimal are immutable, so sharing them is
		// enough.
		copy.CreationDate = CreationDate == null ? null : (Timestamp) CreationDate.clone();
		copy.EndDate = EndDate == null ? null : (Timestamp) EndDate.clone();
		copy.StatusCode = StatusCode;
		copy.Title = Title;
		copy.Description = Description;
		copy.LastModifiedTimestamp = LastModifiedTimestamp == null ? null : (Timestamp) LastModifiedTimestamp.clone();
		copy.IpAuthor = IpAuthor;
		copy.IpLastModifier = IpLastModifier;
		copy.VersionId = VersionId;
		copy.CategoryCode = CategoryCode;
		copy.SubCategoryCode = SubCategoryCode;
		copy.TranslationTimestamp = TranslationTimestamp == null ? null : (Timestamp) TranslationTimestamp.clone();
		copy.TranslationStatusCode = TranslationStatusCode;
		copy.ThumbnailImageId = ThumbnailImageId;
		copy.IpOrg = IpOrg;
		// This overwrites the default of 0 even when the source's ThemeId is null.
		copy.ThemeId = ThemeId;
		copy.HitCount = HitCount;
		copy.ParentStoryboardUUID = ParentStoryboardUUID;
		copy.PublishTimestamp = PublishTimestamp == null ? null : (Timestamp) PublishTimestamp.clone();
		// The non-column values are copied too, so a duplicated list entry keeps its event time
		// and link.
		copy.EventDateTime = EventDateTime;
		copy.InternalURL = InternalURL;
		// Copying the state means an unchanged source yields an unchanged copy, and a delete
		// yields a delete, rather than the insert state the default constructor would leave.
		copy.StoryboardChangeStat = StoryboardChangeStat;
		return copy;
	}

	/**
	 * URL of the thumbnail image of the storyboard in one of the stored thumbnail sizes, or null
	 * when the storyboard has no thumbnail image.
	 */
	public String getThumbnailUrl(ThumbnailSize size) {
		// Without an image id there is no link, and the size is not looked at, so a null size is
		// harmless here.
		if (ThumbnailImageId == null) {
			return null;
		}
		// The size contributes its enum constant name. With id 42, the result is
		// "MIImage.i4?imageId=42&thumbSize=" followed by that name. A null size throws
		// NullPointerException at this point.
		return "MIImage.i4?imageId=" + ThumbnailImageId + "&thumbSize=" + size.name();
	}

	/**
	 * URL of the thumbnail image of the storyboard nearest the given size, or null when the
	 * storyboard has no thumbnail image.
	 */
	public String getThumbnailUrl(int width, int height) {
		if (ThumbnailImageId == null) {
			return null;
		}
		// Width and height go into the link unchecked, so zero or negative numbers pass through.
		// For example, id 42 with 100 by 80 gives "MIImage.i4?imageId=42&thumbw=100&thumbh=80".
		return "MIImage.i4?imageId=" + ThumbnailImageId + "&thumbw=" + width + "&thumbh=" + height;
	}

	@Override
	public String toString() {

		// 1024 is only the starting capacity, and the buffer grows if a long description needs
		// more room.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("Storyboard Bean Contents:\n");

		// A state outside 0 to 3 matches no case, so nothing is appended and the output shows a
		// blank line where the state label would be.
		switch (StoryboardChangeStat) {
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

		// Null fields print as the text "null". EventDateTime and InternalURL are left out of the
		// dump.
		sbuf.append("\nStoryboardUUID: ");
		sbuf.append(StoryboardUUID);
		sbuf.append("\nStoryboardId: ");
		sbuf.append(StoryboardId);
		sbuf.append("\nIpOwner: ");
		sbuf.append(IpOwner);
		sbuf.append("\nOwnerTypeCode: ");
		sbuf.append(OwnerTypeCode);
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
		sbuf.append("\nLastModifiedTimestamp: ");
		sbuf.append(LastModifiedTimestamp);
		sbuf.append("\nIpAuthor: ");
		sbuf.append(IpAuthor);
		sbuf.append("\nIpLastModifier: ");
		sbuf.append(IpLastModifier);
		sbuf.append("\nVersionId: ");
		sbuf.append(VersionId);
		sbuf.append("\nCategoryCode: ");
		sbuf.append(CategoryCode);
		sbuf.append("\nSubCategoryCode: ");
		sbuf.append(SubCategoryCode);
		sbuf.append("\nTranslationTimestamp: ");
		sbuf.append(TranslationTimestamp);
		sbuf.append("\nTranslationStatusCode: ");
		sbuf.append(TranslationStatusCode);
		sbuf.append("\nThumbnailImageId: ");
		sbuf.append(ThumbnailImageId);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nThemeId: ");
		sbuf.append(ThemeId);
		sbuf.append("\nHitCount: ");
		sbuf.append(HitCount);
		sbuf.append("\nParentStoryboardUUID: ");
		sbuf.append(ParentStoryboardUUID);
		sbuf.append("\nPublishTimestamp: ");
		sbuf.append(PublishTimestamp);

		// The text starts with the header line and state label, followed by one "Name: value" line
		// per column field in declaration order.
		return sbuf.toString();
	} // End toString()

}
