package com.brinorix.mi.mobile;

import com.brinorix.mi.data.ReportBroadcastBean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's subscription to a report, as the mobile web site shows it: the e-mail broadcast of the
 * report to the user, with its subject, text and format, and the bookmark whose filter values it
 * runs with. The names are those the mobile page posts back when it saves the subscription.
 */
public class ReportSubscription implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ReportBroadcastBean broadcast;

	/**
	 * @param broadcast the broadcast of the subscription
	 */
	public ReportSubscription(ReportBroadcastBean broadcast) {
		this.broadcast = broadcast;
	}

	/**
	 * @return broadcastId, reportId, subjectLine, bodyText, broadcastCode (the format sent),
	 *         broadcastTypeCode and bcFilterValues ("BOOKMARK|id" when it runs with a bookmark's
	 *         filter values)
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("broadcastId", value(broadcast.getBroadcastId()));
		obj.put("reportId", value(broadcast.getReportId()));
		obj.put("subjectLine", value(broadcast.getSubjectLine()));
		obj.put("bodyText", value(broadcast.getBodyText()));
		obj.put("broadcastCode", value(broadcast.getBroadcastCode()));
		obj.put("broadcastTypeCode", value(broadcast.getBroadcastTypeCode()));
		obj.put("bcFilterValues", broadcast.getDataFilterId() == null ? JSONObject.NULL
				: "BOOKMARK|" + broadcast.getDataFilterId());
		return obj;
	}

	private static Object value(Object o) {
		return o == null ? JSONObject.NULL : o;
	}
}
