/*
 * Holds one text-entity row in a mutable bean that tracks, with the same EBC_ statuses as
 * TaskScheduleBean, whether the row must be inserted, updated or left alone on save. The status
 * starts at EBC_INSERT, and resetEBChangeStat moves it to EBC_UNCHANGED after loading. From then
 * on, each tracked setter marks EBC_UPDATE on the first value that differs from the stored one.
 * Text is the exception: its setter stores without tracking and toString leaves it out. duplicate
 * copies every field and the status, cloning the mutable date and timestamp fields.
 */
package com.brinorix.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * One row of TextEntity: a piece of text (a comment, discussion post, task, annotation, description,
 * ...; see TextTypeCode) attached to a source item (SourceTypeCode, SourceId). Text holds the full
 * text, which is stored in TextData; TruncatedText is the short form kept in the row itself.
 */
public class TextEntityBean implements Serializable, EntityBean {

	/**
	 * Fixed value; adding fields without changing it keeps older serialized instances readable,
	 * with the new fields left null after reading.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike TaskScheduleBean's id this one has a setter, so giving a loaded bean a different
	 * TextId marks it EBC_UPDATE like any other field.
	 */
	private Integer TextId;
	private Integer ParentTextId;
	private Integer IpOrg;
	private Integer IpPerson;
	private String TextTypeCode;
	private String SourceTypeCode;
	private Integer SourceId;
	private String StatusCode;
	private String AccessCode;
	private String SubjectLine;
	/**
	 * Nothing in this class derives it from Text: setText leaves it untouched and setTruncatedText
	 * does not look at Text, so keeping the two consistent is up to whoever sets them.
	 */
	private String TruncatedText;
	private String TextCodexCode;
	private String StepCode;
	private String DecisionType;
	private Date DecisionDueDate;
	private String CommenterRoleCode;
	private String ChannelCode;
	private String AnnotationKey;
	private String RelatedContentTypeCode;
	private Integer RelatedContentId;
	private String RelatedURL;
	private String RelatedURLTitle;
	private String RelatedURLThumbnailURL;
	private Integer RelatedURLThumbnailWidth;
	private Integer RelatedURLThumbnailHeight;
	/**
	 * The LastUpdate and LastActivity fields each have their own setter and none is derived from
	 * another here, so updating one leaves the others as they were.
	 */
	private BigDecimal LastUpdateGMTDateTime;
	private Date LastUpdateDate;
	private Integer LastUpdateTime;
	private Timestamp LastUpdateTimestamp;
	private BigDecimal LastActivityGMTDateTime;
	private Timestamp LastActivityTimestamp;
	private String Text;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte TextEntityChangeStat = EBC_INSERT;

	/**
	 * Leaves all fields null and the status EBC_INSERT; setters called before resetEBChangeStat
	 * therefore store without comparing.
	 */
	public TextEntityBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return TextEntityChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// No range check: any byte is kept, and anything other than EBC_UNCHANGED makes every
		// tracked setter assign without comparing, so EBC_DELETE survives later edits.
		this.TextEntityChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		// Must follow the loading of all fields; a setter called afterwards with a value differing
		// from the current one marks EBC_UPDATE even when the value came from the same row.
		this.TextEntityChangeStat = EBC_UNCHANGED;
	}

	public Integer getTextId() {
		return TextId;
	}

	public void setTextId(Integer TextId) {
		// Outside EBC_UNCHANGED, for example on a new bean being filled, the id is stored and the
		// status stays EBC_INSERT.
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.TextId = TextId;
		} else if ((this.TextId == null) ? (TextId != null) : !this.TextId.equals(TextId)) {
			// Reached only on a real difference: null to null is equal, null against a value is a
			// change, otherwise Integer.equals decides, so a loaded TextId 42 set to 42 again
			// stays EBC_UNCHANGED.
			this.TextId = TextId;
			// Only the first differing value changes the status; all later setter calls take the
			// first branch.
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getParentTextId() {
		return ParentTextId;
	}

	public void setParentTextId(Integer ParentTextId) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.ParentTextId = ParentTextId;
		} else if ((this.ParentTextId == null) ? (ParentTextId != null) : !this.ParentTextId.equals(ParentTextId)) {
			// Clearing a set parent to null on a loaded bean is a change, since null and non-null
			// never compare equal here.
			this.ParentTextId = ParentTextId;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpPerson() {
		return IpPerson;
	}

	public void setIpPerson(Integer IpPerson) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.IpPerson = IpPerson;
		} else if ((this.IpPerson == null) ? (IpPerson != null) : !this.IpPerson.equals(IpPerson)) {
			this.IpPerson = IpPerson;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getTextTypeCode() {
		return TextTypeCode;
	}

	public void setTextTypeCode(String TextTypeCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.TextTypeCode = TextTypeCode;
		} else if ((this.TextTypeCode == null) ? (TextTypeCode != null) : !this.TextTypeCode.equals(TextTypeCode)) {
			this.TextTypeCode = TextTypeCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getSourceTypeCode() {
		return SourceTypeCode;
	}

	public void setSourceTypeCode(String SourceTypeCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.SourceTypeCode = SourceTypeCode;
		} else if ((this.SourceTypeCode == null) ? (SourceTypeCode != null) : !this.SourceTypeCode.equals(SourceTypeCode)) {
			this.SourceTypeCode = SourceTypeCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getSourceId() {
		return SourceId;
	}

	public void setSourceId(Integer SourceId) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.SourceId = SourceId;
		} else if ((this.SourceId == null) ? (SourceId != null) : !this.SourceId.equals(SourceId)) {
			// SourceTypeCode and SourceId are compared separately; changing both on a loaded bean
			// still yields the single status EBC_UPDATE, since the second setter finds the status
			// already moved.
			this.SourceId = SourceId;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(String StatusCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.StatusCode = StatusCode;
		} else if ((this.StatusCode == null) ? (StatusCode != null) : !this.StatusCode.equals(StatusCode)) {
			// Exact, case-sensitive String comparison: a code differing only in letter case is
			// stored and marks the bean EBC_UPDATE.
			this.StatusCode = StatusCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessCode() {
		return AccessCode;
	}

	public void setAccessCode(String AccessCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.AccessCode = AccessCode;
		} else if ((this.AccessCode == null) ? (AccessCode != null) : !this.AccessCode.equals(AccessCode)) {
			this.AccessCode = AccessCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getSubjectLine() {
		return SubjectLine;
	}

	public void setSubjectLine(String SubjectLine) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.SubjectLine = SubjectLine;
		} else if ((this.SubjectLine == null) ? (SubjectLine != null) : !this.SubjectLine.equals(SubjectLine)) {
			this.SubjectLine = SubjectLine;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getTruncatedText() {
		return TruncatedText;
	}

	public void setTruncatedText(String TruncatedText) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.TruncatedText = TruncatedText;
		} else if ((this.TruncatedText == null) ? (TruncatedText != null) : !this.TruncatedText.equals(TruncatedText)) {
			this.TruncatedText = TruncatedText;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getTextCodexCode() {
		return TextCodexCode;
	}

	public void setTextCodexCode(String TextCodexCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.TextCodexCode = TextCodexCode;
		} else if ((this.TextCodexCode == null) ? (TextCodexCode != null) : !this.TextCodexCode.equals(TextCodexCode)) {
			this.TextCodexCode = TextCodexCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getStepCode() {
		return StepCode;
	}

	public void setStepCode(String StepCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.StepCode = StepCode;
		} else if ((this.StepCode == null) ? (StepCode != null) : !this.StepCode.equals(StepCode)) {
			this.StepCode = StepCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getDecisionType() {
		return DecisionType;
	}

	public void setDecisionType(String DecisionType) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.DecisionType = DecisionType;
		} else if ((this.DecisionType == null) ? (DecisionType != null) : !this.DecisionType.equals(DecisionType)) {
			this.DecisionType = DecisionType;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Date getDecisionDueDate() {
		return DecisionDueDate;
	}

	/**
	 * Keeps the caller's Date object, not a copy; mutating that object later changes this field
	 * without going through the comparison below.
	 */
	public void setDecisionDueDate(Date DecisionDueDate) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.DecisionDueDate = DecisionDueDate;
		} else if ((this.DecisionDueDate == null) ? (DecisionDueDate != null) : !this.DecisionDueDate.equals(DecisionDueDate)) {
			// Equality is by milliseconds, as java.sql.Date inherits equals from java.util.Date,
			// so the same calendar day with a different time part counts as a change.
			this.DecisionDueDate = DecisionDueDate;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getCommenterRoleCode() {
		return CommenterRoleCode;
	}

	public void setCommenterRoleCode(String CommenterRoleCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.CommenterRoleCode = CommenterRoleCode;
		} else if ((this.CommenterRoleCode == null) ? (CommenterRoleCode != null) : !this.CommenterRoleCode.equals(CommenterRoleCode)) {
			this.CommenterRoleCode = CommenterRoleCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getChannelCode() {
		return ChannelCode;
	}

	public void setChannelCode(String ChannelCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.ChannelCode = ChannelCode;
		} else if ((this.ChannelCode == null) ? (ChannelCode != null) : !this.ChannelCode.equals(ChannelCode)) {
			this.ChannelCode = ChannelCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getAnnotationKey() {
		return AnnotationKey;
	}

	public void setAnnotationKey(String AnnotationKey) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.AnnotationKey = AnnotationKey;
		} else if ((this.AnnotationKey == null) ? (AnnotationKey != null) : !this.AnnotationKey.equals(AnnotationKey)) {
			this.AnnotationKey = AnnotationKey;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getRelatedContentTypeCode() {
		return RelatedContentTypeCode;
	}

	public void setRelatedContentTypeCode(String RelatedContentTypeCode) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedContentTypeCode = RelatedContentTypeCode;
		} else if ((this.RelatedContentTypeCode == null) ? (RelatedContentTypeCode != null) : !this.RelatedContentTypeCode.equals(RelatedContentTypeCode)) {
			this.RelatedContentTypeCode = RelatedContentTypeCode;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getRelatedContentId() {
		return RelatedContentId;
	}

	public void setRelatedContentId(Integer RelatedContentId) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedContentId = RelatedContentId;
		} else if ((this.RelatedContentId == null) ? (RelatedContentId != null) : !this.RelatedContentId.equals(RelatedContentId)) {
			this.RelatedContentId = RelatedContentId;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getRelatedURL() {
		return RelatedURL;
	}

	public void setRelatedURL(String RelatedURL) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedURL = RelatedURL;
		} else if ((this.RelatedURL == null) ? (RelatedURL != null) : !this.RelatedURL.equals(RelatedURL)) {
			// Plain text comparison: a URL that differs only by a trailing slash or letter case is
			// treated as new and marks EBC_UPDATE.
			this.RelatedURL = RelatedURL;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getRelatedURLTitle() {
		return RelatedURLTitle;
	}

	public void setRelatedURLTitle(String RelatedURLTitle) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedURLTitle = RelatedURLTitle;
		} else if ((this.RelatedURLTitle == null) ? (RelatedURLTitle != null) : !this.RelatedURLTitle.equals(RelatedURLTitle)) {
			this.RelatedURLTitle = RelatedURLTitle;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getRelatedURLThumbnailURL() {
		return RelatedURLThumbnailURL;
	}

	public void setRelatedURLThumbnailURL(String RelatedURLThumbnailURL) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedURLThumbnailURL = RelatedURLThumbnailURL;
		} else if ((this.RelatedURLThumbnailURL == null) ? (RelatedURLThumbnailURL != null) : !this.RelatedURLThumbnailURL.equals(RelatedURLThumbnailURL)) {
			this.RelatedURLThumbnailURL = RelatedURLThumbnailURL;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getRelatedURLThumbnailWidth() {
		return RelatedURLThumbnailWidth;
	}

	public void setRelatedURLThumbnailWidth(Integer RelatedURLThumbnailWidth) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedURLThumbnailWidth = RelatedURLThumbnailWidth;
		} else if ((this.RelatedURLThumbnailWidth == null) ? (RelatedURLThumbnailWidth != null) : !this.RelatedURLThumbnailWidth.equals(RelatedURLThumbnailWidth)) {
			// Integer.equals compares values, so setting 300 on a loaded bean holding 300 is no
			// change even when the two Integer objects are distinct.
			this.RelatedURLThumbnailWidth = RelatedURLThumbnailWidth;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getRelatedURLThumbnailHeight() {
		return RelatedURLThumbnailHeight;
	}

	public void setRelatedURLThumbnailHeight(Integer RelatedURLThumbnailHeight) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.RelatedURLThumbnailHeight = RelatedURLThumbnailHeight;
		} else if ((this.RelatedURLThumbnailHeight == null) ? (RelatedURLThumbnailHeight != null) : !this.RelatedURLThumbnailHeight.equals(RelatedURLThumbnailHeight)) {
			this.RelatedURLThumbnailHeight = RelatedURLThumbnailHeight;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getLastUpdateGMTDateTime() {
		return LastUpdateGMTDateTime;
	}

	public void setLastUpdateGMTDateTime(BigDecimal LastUpdateGMTDateTime) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.LastUpdateGMTDateTime = LastUpdateGMTDateTime;
		} else if ((this.LastUpdateGMTDateTime == null) ? (LastUpdateGMTDateTime != null) : !this.LastUpdateGMTDateTime.equals(LastUpdateGMTDateTime)) {
			// BigDecimal.equals counts scale, so 2.0 replacing 2.00 marks EBC_UPDATE although
			// compareTo finds them equal.
			this.LastUpdateGMTDateTime = LastUpdateGMTDateTime;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Date getLastUpdateDate() {
		return LastUpdateDate;
	}

	public void setLastUpdateDate(Date LastUpdateDate) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.LastUpdateDate = LastUpdateDate;
		} else if ((this.LastUpdateDate == null) ? (LastUpdateDate != null) : !this.LastUpdateDate.equals(LastUpdateDate)) {
			this.LastUpdateDate = LastUpdateDate;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Integer getLastUpdateTime() {
		return LastUpdateTime;
	}

	public void setLastUpdateTime(Integer LastUpdateTime) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.LastUpdateTime = LastUpdateTime;
		} else if ((this.LastUpdateTime == null) ? (LastUpdateTime != null) : !this.LastUpdateTime.equals(LastUpdateTime)) {
			this.LastUpdateTime = LastUpdateTime;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Timestamp getLastUpdateTimestamp() {
		return LastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(Timestamp LastUpdateTimestamp) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.LastUpdateTimestamp = LastUpdateTimestamp;
		} else if ((this.LastUpdateTimestamp == null) ? (LastUpdateTimestamp != null) : !this.LastUpdateTimestamp.equals(LastUpdateTimestamp)) {
			// Timestamp.equals(Object) is true only for another Timestamp with the same
			// milliseconds and nanoseconds, so values differing only in nanoseconds count as a
			// change.
			this.LastUpdateTimestamp = LastUpdateTimestamp;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getLastActivityGMTDateTime() {
		return LastActivityGMTDateTime;
	}

	public void setLastActivityGMTDateTime(BigDecimal LastActivityGMTDateTime) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.LastActivityGMTDateTime = LastActivityGMTDateTime;
		} else if ((this.LastActivityGMTDateTime == null) ? (LastActivityGMTDateTime != null) : !this.LastActivityGMTDateTime.equals(LastActivityGMTDateTime)) {
			this.LastActivityGMTDateTime = LastActivityGMTDateTime;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public Timestamp getLastActivityTimestamp() {
		return LastActivityTimestamp;
	}

	/**
	 * Stores the caller's Timestamp itself; duplicate is the only place in this class that makes
	 * independent copies of it.
	 */
	public void setLastActivityTimestamp(Timestamp LastActivityTimestamp) {
		if (this.TextEntityChangeStat != EBC_UNCHANGED) {
			this.LastActivityTimestamp = LastActivityTimestamp;
		} else if ((this.LastActivityTimestamp == null) ? (LastActivityTimestamp != null) : !this.LastActivityTimestamp.equals(LastActivityTimestamp)) {
			this.LastActivityTimestamp = LastActivityTimestamp;
			this.TextEntityChangeStat = EBC_UPDATE;
		}
	}

	public String getText() {
		return Text;
	}

	public void setText(String Text) {
		// Unlike the other setters this assignment ignores the change status, so a loaded bean
		// whose only edit is a new Text still reports EBC_UNCHANGED from getEBChangeStat.
		this.Text = Text;
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public TextEntityBean duplicate() {
		// Fields are assigned directly, bypassing the setters, so copying cannot move either
		// bean's status.
		TextEntityBean copy = new TextEntityBean();
		copy.TextId = this.TextId;
		copy.ParentTextId = this.ParentTextId;
		copy.IpOrg = this.IpOrg;
		copy.IpPerson = this.IpPerson;
		copy.TextTypeCode = this.TextTypeCode;
		copy.SourceTypeCode = this.SourceTypeCode;
		copy.SourceId = this.SourceId;
		copy.StatusCode = this.StatusCode;
		copy.AccessCode = this.AccessCode;
		copy.SubjectLine = this.SubjectLine;
		copy.TruncatedText = this.TruncatedText;
		copy.TextCodexCode = this.TextCodexCode;
		copy.StepCode = this.StepCode;
		copy.DecisionType = this.DecisionType;
		// Dates and timestamps are mutable, so each is cloned and null stays null; the remaining
		// fields are immutable values and are shared.
		copy.DecisionDueDate = (this.DecisionDueDate == null) ? null : (Date) this.DecisionDueDate.clone();
		copy.CommenterRoleCode = this.CommenterRoleCode;
		copy.ChannelCode = this.ChannelCode;
		copy.AnnotationKey = this.AnnotationKey;
		copy.RelatedContentTypeCode = this.RelatedContentTypeCode;
		copy.RelatedContentId = this.RelatedContentId;
		copy.RelatedURL = this.RelatedURL;
		copy.RelatedURLTitle = this.RelatedURLTitle;
		copy.RelatedURLThumbnailURL = this.RelatedURLThumbnailURL;
		copy.RelatedURLThumbnailWidth = this.RelatedURLThumbnailWidth;
		copy.RelatedURLThumbnailHeight = this.RelatedURLThumbnailHeight;
		copy.LastUpdateGMTDateTime = this.LastUpdateGMTDateTime;
		copy.LastUpdateDate = (this.LastUpdateDate == null) ? null : (Date) this.LastUpdateDate.clone();
		copy.LastUpdateTime = this.LastUpdateTime;
		// Cloning copies the whole object, so the nanosecond part is kept along with the
		// milliseconds and the result is still a Timestamp.
		copy.LastUpdateTimestamp = (this.LastUpdateTimestamp == null) ? null : (Timestamp) this.LastUpdateTimestamp.clone();
		copy.LastActivityGMTDateTime = this.LastActivityGMTDateTime;
		copy.LastActivityTimestamp = (this.LastActivityTimestamp == null) ? null : (Timestamp) this.LastActivityTimestamp.clone();
		// Text is copied even though toString omits it and setText does not track it.
		copy.Text = this.Text;
		// Replaces the constructor's EBC_INSERT, so a copy keeps the source's status; copying a
		// loaded, untouched bean yields EBC_UNCHANGED.
		copy.TextEntityChangeStat = this.TextEntityChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		// 256 is only the starting capacity; with 31 fields appended the buffer usually grows, and
		// null fields print as null.
		StringBuffer s = new StringBuffer(256);
		s.append("TextEntityBean[");
		s.append("TextId=").append(TextId);
		s.append(", ParentTextId=").append(ParentTextId);
		s.append(", IpOrg=").append(IpOrg);
		s.append(", IpPerson=").append(IpPerson);
		s.append(", TextTypeCode=").append(TextTypeCode);
		s.append(", SourceTypeCode=").append(SourceTypeCode);
		s.append(", SourceId=").append(SourceId);
		s.append(", StatusCode=").append(StatusCode);
		s.append(", AccessCode=").append(AccessCode);
		s.append(", SubjectLine=").append(SubjectLine);
		s.append(", TruncatedText=").append(TruncatedText);
		s.append(", TextCodexCode=").append(TextCodexCode);
		s.append(", StepCode=").append(StepCode);
		s.append(", DecisionType=").append(DecisionType);
		s.append(", DecisionDueDate=").append(DecisionDueDate);
		s.append(", CommenterRoleCode=").append(CommenterRoleCode);
		s.append(", ChannelCode=").append(ChannelCode);
		s.append(", AnnotationKey=").append(AnnotationKey);
		s.append(", RelatedContentTypeCode=").append(RelatedContentTypeCode);
		s.append(", RelatedContentId=").append(RelatedContentId);
		s.append(", RelatedURL=").append(RelatedURL);
		s.append(", RelatedURLTitle=").append(RelatedURLTitle);
		s.append(", RelatedURLThumbnailURL=").append(RelatedURLThumbnailURL);
		s.append(", RelatedURLThumbnailWidth=").append(RelatedURLThumbnailWidth);
		s.append(", RelatedURLThumbnailHeight=").append(RelatedURLThumbnailHeight);
		s.append(", LastUpdateGMTDateTime=").append(LastUpdateGMTDateTime);
		s.append(", LastUpdateDate=").append(LastUpdateDate);
		s.append(", LastUpdateTime=").append(LastUpdateTime);
		s.append(", LastUpdateTimestamp=").append(LastUpdateTimestamp);
		s.append(", LastActivityGMTDateTime=").append(LastActivityGMTDateTime);
		s.append(", LastActivityTimestamp=").append(LastActivityTimestamp);
		// Text is not appended, so the full text never appears here; TruncatedText is the only
		// body text printed, and the status prints as a number.
		s.append(", changeStat=").append(TextEntityChangeStat);
		s.append("]");
		return s.toString();
	}
}
