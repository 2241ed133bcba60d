/*
 * A persistable row bean that tracks its own change status so a caller can tell whether it must be
 * inserted, updated or left alone. The status starts as EBC_INSERT, and in that state, or any
 * state other than EBC_UNCHANGED, setters just store values. Once resetEBChangeStat has run,
 * usually after loading, a setter that receives a different value (compared with a null-aware
 * equals) switches the status to EBC_UPDATE. For that reason values must be loaded before the
 * reset, or the freshly loaded row would look edited. duplicate and setAttachedContent write
 * fields directly, so neither of them changes the status.
 */
package com.brinorix.ip.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * One row of PersonFavourite: an item (ContentTypeCode, ContentId) a person keeps, as a favourite,
 * dashboard tab, subscription, inbox entry and so on (FavouriteTypeCode). AttachedContent is not
 * stored; it holds the loaded item (a comment, a broadcast, a report id) for display.
 */
public class PersonFavouriteBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpPerson;
	private String ContentTypeCode;
	private Integer ContentId;
	private String FavouriteTypeCode;
	private Integer SequenceNumber;
	private String CreateByCode;
	private Integer CreatorId;
	private Integer InstanceId;
	private Integer TextEntityId;
	private String PortletStatusCode;
	private String WidthCode;
	private Date StartDate;
	private Timestamp StartTimestamp;
	private Date LastAccessDate;
	/**
	 * This field is not transient, so serializing the bean also serializes this object, which must
	 * then be Serializable itself.
	 */
	private Object AttachedContent;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte PersonFavouriteChangeStat = EBC_INSERT;

	/**
	 * A new bean starts as EBC_INSERT, so filling it through the setters leaves it marked for
	 * insert rather than update.
	 */
	public PersonFavouriteBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return PersonFavouriteChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.PersonFavouriteChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.PersonFavouriteChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpPerson() {
		return IpPerson;
	}

	/**
	 * The same pattern is used by every stored setter: it stores unconditionally unless the status
	 * is EBC_UNCHANGED, and then stores and marks EBC_UPDATE only on a real change. For example,
	 * after a reset on a bean holding 5, setIpPerson(5) keeps EBC_UNCHANGED, while
	 * setIpPerson(null) marks EBC_UPDATE.
	 */
	public void setIpPerson(Integer IpPerson) {
		// A forced status such as EBC_DELETE is never overwritten here, because only EBC_UNCHANGED
		// can be turned into EBC_UPDATE.
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.IpPerson = IpPerson;
		} else if ((this.IpPerson == null) ? (IpPerson != null) : !this.IpPerson.equals(IpPerson)) {
			this.IpPerson = IpPerson;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public String getContentTypeCode() {
		return ContentTypeCode;
	}

	public void setContentTypeCode(String ContentTypeCode) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.ContentTypeCode = ContentTypeCode;
		} else if ((this.ContentTypeCode == null) ? (ContentTypeCode != null) : !this.ContentTypeCode.equals(ContentTypeCode)) {
			this.ContentTypeCode = ContentTypeCode;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Integer getContentId() {
		return ContentId;
	}

	public void setContentId(Integer ContentId) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.ContentId = ContentId;
		} else if ((this.ContentId == null) ? (ContentId != null) : !this.ContentId.equals(ContentId)) {
			this.ContentId = ContentId;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public String getFavouriteTypeCode() {
		return FavouriteTypeCode;
	}

	public void setFavouriteTypeCode(String FavouriteTypeCode) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.FavouriteTypeCode = FavouriteTypeCode;
		} else if ((this.FavouriteTypeCode == null) ? (FavouriteTypeCode != null) : !this.FavouriteTypeCode.equals(FavouriteTypeCode)) {
			this.FavouriteTypeCode = FavouriteTypeCode;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Integer getSequenceNumber() {
		return SequenceNumber;
	}

	public void setSequenceNumber(Integer SequenceNumber) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.SequenceNumber = SequenceNumber;
		} else if ((this.SequenceNumber == null) ? (SequenceNumber != null) : !this.SequenceNumber.equals(SequenceNumber)) {
			this.SequenceNumber = SequenceNumber;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public String getCreateByCode() {
		return CreateByCode;
	}

	public void setCreateByCode(String CreateByCode) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.CreateByCode = CreateByCode;
		} else if ((this.CreateByCode == null) ? (CreateByCode != null) : !this.CreateByCode.equals(CreateByCode)) {
			this.CreateByCode = CreateByCode;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Integer getCreatorId() {
		return CreatorId;
	}

	public void setCreatorId(Integer CreatorId) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.CreatorId = CreatorId;
		} else if ((this.CreatorId == null) ? (CreatorId != null) : !this.CreatorId.equals(CreatorId)) {
			this.CreatorId = CreatorId;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Integer getInstanceId() {
		return InstanceId;
	}

	public void setInstanceId(Integer InstanceId) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.InstanceId = InstanceId;
		} else if ((this.InstanceId == null) ? (InstanceId != null) : !this.InstanceId.equals(InstanceId)) {
			this.InstanceId = InstanceId;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Integer getTextEntityId() {
		return TextEntityId;
	}

	public void setTextEntityId(Integer TextEntityId) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.TextEntityId = TextEntityId;
		} else if ((this.TextEntityId == null) ? (TextEntityId != null) : !this.TextEntityId.equals(TextEntityId)) {
			this.TextEntityId = TextEntityId;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public String getPortletStatusCode() {
		return PortletStatusCode;
	}

	public void setPortletStatusCode(String PortletStatusCode) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.PortletStatusCode = PortletStatusCode;
		} else if ((this.PortletStatusCode == null) ? (PortletStatusCode != null) : !this.PortletStatusCode.equals(PortletStatusCode)) {
			this.PortletStatusCode = PortletStatusCode;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public String getWidthCode() {
		return WidthCode;
	}

	public void setWidthCode(String WidthCode) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.WidthCode = WidthCode;
		} else if ((this.WidthCode == null) ? (WidthCode != null) : !this.WidthCode.equals(WidthCode)) {
			this.WidthCode = WidthCode;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Date getStartDate() {
		return StartDate;
	}

	/**
	 * java.sql.Date equality compares the full millisecond value, so two dates on the same day
	 * with a different time part count as a change.
	 */
	public void setStartDate(Date StartDate) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.StartDate = StartDate;
		} else if ((this.StartDate == null) ? (StartDate != null) : !this.StartDate.equals(StartDate)) {
			this.StartDate = StartDate;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Timestamp getStartTimestamp() {
		return StartTimestamp;
	}

	/**
	 * Timestamp equality also compares nanoseconds, so values that agree to the millisecond but
	 * differ in nanos still mark the bean EBC_UPDATE.
	 */
	public void setStartTimestamp(Timestamp StartTimestamp) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.StartTimestamp = StartTimestamp;
		} else if ((this.StartTimestamp == null) ? (StartTimestamp != null) : !this.StartTimestamp.equals(StartTimestamp)) {
			this.StartTimestamp = StartTimestamp;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Date getLastAccessDate() {
		return LastAccessDate;
	}

	public void setLastAccessDate(Date LastAccessDate) {
		if (this.PersonFavouriteChangeStat != EBC_UNCHANGED) {
			this.LastAccessDate = LastAccessDate;
		} else if ((this.LastAccessDate == null) ? (LastAccessDate != null) : !this.LastAccessDate.equals(LastAccessDate)) {
			this.LastAccessDate = LastAccessDate;
			this.PersonFavouriteChangeStat = EBC_UPDATE;
		}
	}

	public Object getAttachedContent() {
		return AttachedContent;
	}

	/**
	 * Attaches the loaded item for display. It is not stored, so the change status stays as it is.
	 */
	public void setAttachedContent(Object AttachedContent) {
		// No comparison is made, so setting the same or a different object has the same effect.
		this.AttachedContent = AttachedContent;
	}

	/**
	 * @return the key a favourite is found under: content type, content id and favourite type,
	 *         e.g. "REPORT|12|FAVOURITE"
	 */
	public String getAlternateKey() {
		// String concatenation renders nulls as the text null, so a bean with no ContentId gives
		// "REPORT|null|FAVOURITE".
		return ContentTypeCode + "|" + ContentId + "|" + FavouriteTypeCode;
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public PersonFavouriteBean duplicate() {
		// The new bean starts as EBC_INSERT, but that status is replaced by the source's status at
		// the end of the copy.
		PersonFavouriteBean copy = new PersonFavouriteBean();
		// Fields are assigned directly rather than through setters, so the copy's status is not
		// changed part way through.
		copy.IpPerson = this.IpPerson;
		copy.ContentTypeCode = this.ContentTypeCode;
		copy.ContentId = this.ContentId;
		copy.FavouriteTypeCode = this.FavouriteTypeCode;
		copy.SequenceNumber = this.SequenceNumber;
		copy.CreateByCode = this.CreateByCode;
		copy.CreatorId = this.CreatorId;
		copy.InstanceId = this.InstanceId;
		copy.TextEntityId = this.TextEntityId;
		copy.PortletStatusCode = this.PortletStatusCode;
		copy.WidthCode = this.WidthCode;
		// The date objects are cloned because they are mutable, so calling setTime on the copy's
		// date leaves the original untouched. Integers and strings are immutable and are shared as
		// they are.
		copy.StartDate = (this.StartDate == null) ? null : (Date) this.StartDate.clone();
		copy.StartTimestamp = (this.StartTimestamp == null) ? null : (Timestamp) this.StartTimestamp.clone();
		copy.LastAccessDate = (this.LastAccessDate == null) ? null : (Date) this.LastAccessDate.clone();
		// Only the reference is copied, so both beans point to the same attached object.
		copy.AttachedContent = this.AttachedContent;
		// Copying the status last keeps an unchanged source unchanged in the copy. Callers who
		// want a fresh row call setEBChangeStat(EBC_INSERT) afterwards.
		copy.PersonFavouriteChangeStat = this.PersonFavouriteChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		// 256 is only the starting capacity, and the buffer grows if the text is longer.
		StringBuffer s = new StringBuffer(256);
		s.append("PersonFavouriteBean[");
		s.append("IpPerson=").append(IpPerson);
		s.append(", ContentTypeCode=").append(ContentTypeCode);
		s.append(", ContentId=").append(ContentId);
		s.append(", FavouriteTypeCode=").append(FavouriteTypeCode);
		s.append(", SequenceNumber=").append(SequenceNumber);
		s.append(", CreateByCode=").append(CreateByCode);
		s.append(", CreatorId=").append(CreatorId);
		s.append(", InstanceId=").append(InstanceId);
		s.append(", TextEntityId=").append(TextEntityId);
		s.append(", PortletStatusCode=").append(PortletStatusCode);
		s.append(", WidthCode=").append(WidthCode);
		s.append(", StartDate=").append(StartDate);
		s.append(", StartTimestamp=").append(StartTimestamp);
		s.append(", LastAccessDate=").append(LastAccessDate);
		// The status is printed as its byte value, and AttachedContent is left out of the text.
		s.append(", changeStat=").append(PersonFavouriteChangeStat);
		s.append("]");
		return s.toString();
	}
}
