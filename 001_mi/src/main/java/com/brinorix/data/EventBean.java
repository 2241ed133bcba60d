package com.brinorix.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of Event: something that happened (EventTypeCode, EventCode) to an item (ReferenceId,
 * ContentId, UnitId), done by a party (IpSource), at a time (GMTDateTime as yyyyMMddhhmmss in GMT, and
 * the local EventDate). EventData holds further values as key=value pairs separated by commas.
 */
public class EventBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer EventId;
	private String EventTypeCode;
	private String EventCode;
	private Integer IpSource;
	private Integer ReferenceId;
	private Integer ContentId;
	private Integer UnitId;
	private String SessionId;
	private String EventData;
	private BigDecimal GMTDateTime;
	private Timestamp GMTTimestamp;
	private Date EventDate;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte EventChangeStat = EBC_INSERT;

	public EventBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return EventChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.EventChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.EventChangeStat = EBC_UNCHANGED;
	}

	public Integer getEventId() {
		return EventId;
	}

	public void setEventId(Integer EventId) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.EventId = EventId;
		} else if ((this.EventId == null) ? (EventId != null) : !this.EventId.equals(EventId)) {
			this.EventId = EventId;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public String getEventTypeCode() {
		return EventTypeCode;
	}

	public void setEventTypeCode(String EventTypeCode) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.EventTypeCode = EventTypeCode;
		} else if ((this.EventTypeCode == null) ? (EventTypeCode != null) : !this.EventTypeCode.equals(EventTypeCode)) {
			this.EventTypeCode = EventTypeCode;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public String getEventCode() {
		return EventCode;
	}

	public void setEventCode(String EventCode) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.EventCode = EventCode;
		} else if ((this.EventCode == null) ? (EventCode != null) : !this.EventCode.equals(EventCode)) {
			this.EventCode = EventCode;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpSource() {
		return IpSource;
	}

	public void setIpSource(Integer IpSource) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.IpSource = IpSource;
		} else if ((this.IpSource == null) ? (IpSource != null) : !this.IpSource.equals(IpSource)) {
			this.IpSource = IpSource;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public Integer getReferenceId() {
		return ReferenceId;
	}

	public void setReferenceId(Integer ReferenceId) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.ReferenceId = ReferenceId;
		} else if ((this.ReferenceId == null) ? (ReferenceId != null) : !this.ReferenceId.equals(ReferenceId)) {
			this.ReferenceId = ReferenceId;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public Integer getContentId() {
		return ContentId;
	}

	public void setContentId(Integer ContentId) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.ContentId = ContentId;
		} else if ((this.ContentId == null) ? (ContentId != null) : !this.ContentId.equals(ContentId)) {
			this.ContentId = ContentId;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public Integer getUnitId() {
		return UnitId;
	}

	public void setUnitId(Integer UnitId) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.UnitId = UnitId;
		} else if ((this.UnitId == null) ? (UnitId != null) : !this.UnitId.equals(UnitId)) {
			this.UnitId = UnitId;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String SessionId) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.SessionId = SessionId;
		} else if ((this.SessionId == null) ? (SessionId != null) : !this.SessionId.equals(SessionId)) {
			this.SessionId = SessionId;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public String getEventData() {
		return EventData;
	}

	public void setEventData(String EventData) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.EventData = EventData;
		} else if ((this.EventData == null) ? (EventData != null) : !this.EventData.equals(EventData)) {
			this.EventData = EventData;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getGMTDateTime() {
		return GMTDateTime;
	}

	public void setGMTDateTime(BigDecimal GMTDateTime) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.GMTDateTime = GMTDateTime;
		} else if ((this.GMTDateTime == null) ? (GMTDateTime != null) : !this.GMTDateTime.equals(GMTDateTime)) {
			this.GMTDateTime = GMTDateTime;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public Timestamp getGMTTimestamp() {
		return GMTTimestamp;
	}

	public void setGMTTimestamp(Timestamp GMTTimestamp) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.GMTTimestamp = GMTTimestamp;
		} else if ((this.GMTTimestamp == null) ? (GMTTimestamp != null) : !this.GMTTimestamp.equals(GMTTimestamp)) {
			this.GMTTimestamp = GMTTimestamp;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	public Date getEventDate() {
		return EventDate;
	}

	public void setEventDate(Date EventDate) {
		if (this.EventChangeStat != EBC_UNCHANGED) {
			this.EventDate = EventDate;
		} else if ((this.EventDate == null) ? (EventDate != null) : !this.EventDate.equals(EventDate)) {
			this.EventDate = EventDate;
			this.EventChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * @param key the name of a value held in EventData
	 * @return the value, or null when EventData holds no such key
	 */
	public String getEventDataValue(String key) {
		if (EventData == null || key == null) {
			return null;
		}
		return decodeEventData(EventData).get(key);
	}

	/**
	 * Encodes values for EventData the way the code writes it by hand: key=value pairs separated
	 * by commas, e.g. "Group=12,User=jo". Null keys and values are left out.
	 */
	public static String encodeEventData(Map<String, ?> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, ?> e : values.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey());
			sb.append('=');
			sb.append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Reads EventData text of key=value pairs separated by commas. A pair without an equals sign
	 * is skipped.
	 */
	public static Map<String, String> decodeEventData(String data) {
		Map<String, String> values = new HashMap<String, String>();
		if (data == null) {
			return values;
		}
		for (String pair : data.split(",")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
		}
		return values;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("EventBean[");
		s.append("EventId=").append(EventId);
		s.append(", EventTypeCode=").append(EventTypeCode);
		s.append(", EventCode=").append(EventCode);
		s.append(", IpSource=").append(IpSource);
		s.append(", ReferenceId=").append(ReferenceId);
		s.append(", ContentId=").append(ContentId);
		s.append(", UnitId=").append(UnitId);
		s.append(", SessionId=").append(SessionId);
		s.append(", EventData=").append(EventData);
		s.append(", GMTDateTime=").append(GMTDateTime);
		s.append(", GMTTimestamp=").append(GMTTimestamp);
		s.append(", EventDate=").append(EventDate);
		s.append(", changeStat=").append(EventChangeStat);
		s.append("]");
		return s.toString();
	}
}
