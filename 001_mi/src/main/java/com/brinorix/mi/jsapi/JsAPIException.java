package com.brinorix.mi.jsapi;

import com.brinorix.util.KeyValuePair;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of the JavaScript API: an error code, plus the details (request id, report id, ...)
 * the page needs to tell which of its requests failed.
 */
public class JsAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(JsAPIException.class.getName());

	private JsAPIErrorCode errorCode = null;
	private ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();

	public JsAPIException(JsAPIErrorCode errorCode) {
		super(errorCode == null ? null : errorCode.getDesc());
		this.errorCode = errorCode;
	}

	public JsAPIException(JsAPIErrorCode errorCode, Throwable cause) {
		super(errorCode == null ? null : errorCode.getDesc(), cause);
		this.errorCode = errorCode;
	}

	/**
	 * @param details name/value pairs sent to the page with the error
	 */
	public JsAPIException(JsAPIErrorCode errorCode, ArrayList<KeyValuePair> details) {
		this(errorCode);
		if (details != null) this.details.addAll(details);
	}

	/**
	 * @param reqId the page's request id
	 * @param reportId the report the request was for
	 */
	public JsAPIException(JsAPIErrorCode errorCode, String reqId, Integer reportId) {
		this(errorCode);
		if (reqId != null) details.add(new KeyValuePair("reqId", reqId));
		if (reportId != null) details.add(new KeyValuePair("reportId", reportId));
	}

	public JsAPIErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the error as a JSON object: errorCode, errorDescription and the details
	 * @throws JSONException
	 */
	public JSONObject getInfo() throws JSONException {
		JSONObject obj = new JSONObject();
		JsAPIErrorCode code = errorCode == null ? JsAPIErrorCode.OTHER_ERROR : errorCode;
		obj.put("errorCode", code.name());
		obj.put("errorDescription", code.getDesc());
		for (KeyValuePair kv : details) {
			if (kv.getKey() != null) obj.put(kv.getKey(), kv.getValue() == null ? JSONObject.NULL : kv.getValue());
		}
		return obj;
	}

	/**
	 * @return {@link #getInfo()} as JSON text, for writing into a script
	 */
	public String toJSON() {
		try {
			return getInfo().toString();
		} catch (JSONException e) {
			LOG.error("Error: " + e, e);
			JsAPIErrorCode code = errorCode == null ? JsAPIErrorCode.OTHER_ERROR : errorCode;
			return "{\"errorCode\":" + JSONObject.quote(code.name()) + "}";
		}
	}
}
