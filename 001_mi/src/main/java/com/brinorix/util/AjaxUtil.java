package com.brinorix.util;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AJAX answers built from Struts errors.
 */
public class AjaxUtil {

	private AjaxUtil() {
	}

	private static JSONArray messages(HttpServletRequest request, ActionErrors errors) {
		JSONArray arr = new JSONArray();
		if (errors == null) return arr;
		for (Iterator it = errors.get(); it.hasNext();) {
			ActionMessage msg = (ActionMessage) it.next();
			String text = request != null ? UtilString.getResourceString(request, msg.getKey(), msg.getValues())
					: UtilString.getResourceString(msg.getKey(), msg.getValues());
			arr.put(text);
		}
		return arr;
	}

	/**
	 * {"result":"failure","errors":[message, ...]}
	 */
	public static AjaxResult constructErrorJSON(ActionErrors errors) {
		JSONObject json = new JSONObject();
		json.put("result", "failure");
		json.put("errors", messages(null, errors));
		return AjaxResult.createJSONResult(json);
	}

	/**
	 * &lt;errors&gt;&lt;error&gt;message&lt;/error&gt;...&lt;/errors&gt;
	 */
	public static AjaxResult constructErrorXML(ActionErrors errors) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors>\n");
		JSONArray arr = messages(null, errors);
		for (int i = 0; i < arr.length(); i++) {
			sb.append("  <error>").append(UtilString.xmlEscape(arr.getString(i), false)).append("</error>\n");
		}
		sb.append("</errors>\n");
		return AjaxResult.createResult(sb.toString(), "text/xml");
	}

	/**
	 * {"redirect": context path + forward path, "errors":[message, ...]}: tells the page to go to
	 * another address (e.g. the logon page).
	 */
	public static AjaxResult constructRedirectJSON(HttpServletRequest request, String forwardPath, ActionErrors errors) {
		JSONObject json = new JSONObject();
		String path = forwardPath == null ? "" : forwardPath;
		if (request != null && path.startsWith("/")) path = request.getContextPath() + path;
		json.put("redirect", path);
		json.put("errors", messages(request, errors));
		return AjaxResult.createJSONResult(json);
	}
}
