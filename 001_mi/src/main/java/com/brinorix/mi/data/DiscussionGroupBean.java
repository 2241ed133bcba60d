/*
 * Holds one discussion-group row as seventeen nullable column values, with a getter for each and
 * change-tracking setters for fifteen of them. It also keeps a byte state that marks the row as
 * insert, update, delete or unchanged. Either constructor leaves the state at insert, and setters
 * then store values without comparing them. After resetEBChangeStat sets it to unchanged, the
 * first setter call that really alters a value moves it to update. setEBChangeStat can force any
 * state, which later setters keep. toString renders the state and every field, and getThumbnailUrl
 * builds an image link from ThumbnailImageId.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one DiscussionGroup row (a discussion or project workspace).
 * It tracks its own persistence state in DiscussionGroupChangeStat.
 */
public class DiscussionGroupBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(DiscussionGroupBean.class);

	/**
	 * Leaves every field null and the state at insert, so setters called afterwards just store
	 * their values and the bean stays an insert.
	 */
	public DiscussionGroupBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public DiscussionGroupBean(
		Integer GroupId,
		Integer IpOrg,
		String GroupUUID,
		String GroupName,
		String GroupDescription,
		Integer ThumbnailImageId,
		String AccessCode,
		String StatusCode,
		Integer IpCreator,
		Integer IpLastModifier,
		Timestamp CreationTimestamp,
		Timestamp PublishTimestamp,
		Timestamp LastModifiedTimestamp,
		Integer HitCount,
		String DefaultLayoutCode,
		Date DueDate,
		String ProjectStatusCode) {

		this.GroupId = GroupId;
		this.IpOrg = IpOrg;
		this.GroupUUID = GroupUUID;
		this.GroupName = GroupName;
		this.GroupDescription = GroupDescription;
		this.ThumbnailImageId = ThumbnailImageId;
		this.AccessCode = AccessCode;
		this.StatusCode = StatusCode;
		this.IpCreator = IpCreator;
		this.IpLastModifier = IpLastModifier;
		this.CreationTimestamp = CreationTimestamp;
		this.PublishTimestamp = PublishTimestamp;
		this.LastModifiedTimestamp = LastModifiedTimestamp;
		// HitCount and ProjectStatusCode have getters but no setters, so this constructor is the
		// only code in the class that gives them a value; through the default constructor they
		// stay null.
		this.HitCount = HitCount;
		this.DefaultLayoutCode = DefaultLayoutCode;
		this.DueDate = DueDate;
		this.ProjectStatusCode = ProjectStatusCode;
	} // End DiscussionGroupBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte DiscussionGroupChangeStat = EBC_INSERT;

	/**
	 * The EBC_ constants used here, in the setters and in toString are reached unqualified through
	 * the EntityBean interface this class implements.
	 */
	public byte getEBChangeStat() { return DiscussionGroupChangeStat; }
	/**
	 * Stores any byte without checking it, so setting 3 on an unchanged bean makes later setters
	 * keep delete, and a value outside 0 to 3 is kept as given.
	 */
	public void setEBChangeStat(byte changeVal) { DiscussionGroupChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { DiscussionGroupChangeStat = EBC_UNCHANGED; }

	private Integer GroupId = null;

	public Integer getGroupId() { return GroupId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setGroupId(Integer value) {
		// Example after resetEBChangeStat with GroupId 7: setGroupId(7) fails the equals test and
		// leaves state 0, while setGroupId(8) or setGroupId(null) stores the value and moves to 1.
		// A later setGroupId(7) stores 7 through this branch, but the state stays 1, since
		// reverting a value never returns the bean to unchanged.
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			GroupId = value;
		} else if ((GroupId != null || value != null) &&
			(GroupId == null || value == null || !value.equals(GroupId))) {
			GroupId = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private String GroupUUID = null;

	public String getGroupUUID() { return GroupUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setGroupUUID(String value) {
		// Example on an unchanged bean: with GroupUUID null, setGroupUUID("  ") fails the middle
		// test, so nothing is stored and the state stays 0. With GroupUUID "abc", the same call
		// passes all three tests, stores the blank and moves to 1, so blanking over an existing
		// value still counts as a change. A null over a null fails the first test.
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			GroupUUID = value;
		} else if ((GroupUUID != null || value != null) &&
			(GroupUUID != null || value == null || !value.trim().equals("")) &&
			(GroupUUID == null || value == null || !value.equals(GroupUUID))) {
			GroupUUID = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private String GroupName = null;

	public String getGroupName() { return GroupName; }
	public void setGroupName(String value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			GroupName = value;
		} else if ((GroupName != null || value != null) &&
			(GroupName != null || value == null || !value.trim().equals("")) &&
			(GroupName == null || value == null || !value.equals(GroupName))) {
			GroupName = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private String GroupDescription = null;

	public String getGroupDescription() { return GroupDescription; }
	public void setGroupDescription(String value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			GroupDescription = value;
		} else if ((GroupDescription != null || value != null) &&
			(GroupDescription != null || value == null || !value.trim().equals("")) &&
			(GroupDescription == null || value == null || !value.equals(GroupDescription))) {
			GroupDescription = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer ThumbnailImageId = null;

	public Integer getThumbnailImageId() { return ThumbnailImageId; }
	public void setThumbnailImageId(Integer value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			ThumbnailImageId = value;
		} else if ((ThumbnailImageId != null || value != null) &&
			(ThumbnailImageId == null || value == null || !value.equals(ThumbnailImageId))) {
			ThumbnailImageId = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private String AccessCode = null;

	public String getAccessCode() { return AccessCode; }
	public void setAccessCode(String value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			AccessCode = value;
		} else if ((AccessCode != null || value != null) &&
			(AccessCode != null || value == null || !value.trim().equals("")) &&
			(AccessCode == null || value == null || !value.equals(AccessCode))) {
			AccessCode = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpCreator = null;

	public Integer getIpCreator() { return IpCreator; }
	public void setIpCreator(Integer value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			IpCreator = value;
		} else if ((IpCreator != null || value != null) &&
			(IpCreator == null || value == null || !value.equals(IpCreator))) {
			IpCreator = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpLastModifier = null;

	public Integer getIpLastModifier() { return IpLastModifier; }
	public void setIpLastModifier(Integer value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			IpLastModifier = value;
		} else if ((IpLastModifier != null || value != null) &&
			(IpLastModifier == null || value == null || !value.equals(IpLastModifier))) {
			IpLastModifier = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CreationTimestamp = null;

	public Timestamp getCreationTimestamp() { return CreationTimestamp; }
	/**
	 * Timestamp.equals compares nanoseconds as well as milliseconds, so a value that differs only
	 * in its fractional seconds still counts as a change on an unchanged bean.
	 */
	public void setCreationTimestamp(Timestamp value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			CreationTimestamp = value;
		} else if ((CreationTimestamp != null || value != null) &&
			(CreationTimestamp == null || value == null || !value.equals(CreationTimestamp))) {
			CreationTimestamp = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp PublishTimestamp = null;

	public Timestamp getPublishTimestamp() { return PublishTimestamp; }
	public void setPublishTimestamp(Timestamp value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			PublishTimestamp = value;
		} else if ((PublishTimestamp != null || value != null) &&
			(PublishTimestamp == null || value == null || !value.equals(PublishTimestamp))) {
			PublishTimestamp = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp LastModifiedTimestamp = null;

	public Timestamp getLastModifiedTimestamp() { return LastModifiedTimestamp; }
	public void setLastModifiedTimestamp(Timestamp value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			LastModifiedTimestamp = value;
		} else if ((LastModifiedTimestamp != null || value != null) &&
			(LastModifiedTimestamp == null || value == null || !value.equals(LastModifiedTimestamp))) {
			LastModifiedTimestamp = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Having no setter, this value can never be the cause of a move to update.
	 */
	private Integer HitCount = null;

	public Integer getHitCount() { return HitCount; }

	private String DefaultLayoutCode = null;

	public String getDefaultLayoutCode() { return DefaultLayoutCode; }
	public void setDefaultLayoutCode(String value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			DefaultLayoutCode = value;
		} else if ((DefaultLayoutCode != null || value != null) &&
			(DefaultLayoutCode != null || value == null || !value.trim().equals("")) &&
			(DefaultLayoutCode == null || value == null || !value.equals(DefaultLayoutCode))) {
			DefaultLayoutCode = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private Date DueDate = null;

	public Date getDueDate() { return DueDate; }
	/**
	 * java.sql.Date inherits equals from java.util.Date, which compares the full millisecond
	 * value, so two dates for the same day with different time parts count as a change.
	 */
	public void setDueDate(Date value) {
		if (DiscussionGroupChangeStat != EBC_UNCHANGED) {
			DueDate = value;
		} else if ((DueDate != null || value != null) &&
			(DueDate == null || value == null || !value.equals(DueDate))) {
			DueDate = value;
			DiscussionGroupChangeStat = EBC_UPDATE;
		}
	}

	private String ProjectStatusCode = null;

	public String getProjectStatusCode() { return ProjectStatusCode; }


	/**
	 * URL of the default thumbnail of the group's image, or null when the group has no image.
	 */
	public String getThumbnailUrl() {
		// Tested before concatenating, since string concatenation would otherwise write the text
		// null into the link.
		if (ThumbnailImageId == null) {
			return null;
		}
		// Example: ThumbnailImageId 42 gives "MIImage.i4?imageId=42&thumb=true". The link is
		// relative, so it resolves against the page that uses it.
		return "MIImage.i4?imageId=" + ThumbnailImageId + "&thumb=true";
	}

	@Override
	public String toString() {

		// 1024 is only the starting capacity; the buffer grows when long names or descriptions
		// push the text past it.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("DiscussionGroup Bean Contents:\n");

		// There is no default case, so a state outside 0 to 3 adds no text here, and the output
		// shows an empty line between the header and the GroupId line.
		switch (DiscussionGroupChangeStat) {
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

		// Null fields are appended as the text null, so every label always appears, in the same
		// order as the constructor's parameters.
		sbuf.append("\nGroupId: ");
		sbuf.append(GroupId);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nGroupUUID: ");
		sbuf.append(GroupUUID);
		sbuf.append("\nGroupName: ");
		sbuf.append(GroupName);
		sbuf.append("\nGroupDescription: ");
		sbuf.append(GroupDescription);
		sbuf.append("\nThumbnailImageId: ");
		sbuf.append(ThumbnailImageId);
		sbuf.append("\nAccessCode: ");
		sbuf.append(AccessCode);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);
		sbuf.append("\nIpCreator: ");
		sbuf.append(IpCreator);
		sbuf.append("\nIpLastModifier: ");
		sbuf.append(IpLastModifier);
		sbuf.append("\nCreationTimestamp: ");
		sbuf.append(CreationTimestamp);
		sbuf.append("\nPublishTimestamp: ");
		sbuf.append(PublishTimestamp);
		sbuf.append("\nLastModifiedTimestamp: ");
		sbuf.append(LastModifiedTimestamp);
		sbuf.append("\nHitCount: ");
		sbuf.append(HitCount);
		sbuf.append("\nDefaultLayoutCode: ");
		sbuf.append(DefaultLayoutCode);
		sbuf.append("\nDueDate: ");
		sbuf.append(DueDate);
		sbuf.append("\nProjectStatusCode: ");
		sbuf.append(ProjectStatusCode);

		return sbuf.toString();
	} // End toString()

}
