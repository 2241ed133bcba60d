package com.brinorix.util;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * The answer of an AJAX action: content to write (text, JSON, ...), a path to forward or
 * redirect to (e.g. a JSP fragment under /includes), a Struts forward name, or nothing.
 */
public class AjaxResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Kinds of result. */
	public enum Type {
		/** content with a content type */
		CONTENT,
		/** a path the request is forwarded to (or redirected to) */
		REDIRECT,
		/** a forward of the action mapping, by name */
		FORWARD,
		/** nothing is written */
		EMPTY
	}

	private Type type;
	private String content;
	private String contentType;
	private String path;
	private boolean sendRedirect;

	private AjaxResult(Type type) {
		this.type = type;
	}

	/**
	 * Content of a content type, written as it is.
	 */
	public static AjaxResult createResult(String content, String contentType) {
		AjaxResult r = new AjaxResult(Type.CONTENT);
		r.content = content == null ? "" : content;
		r.contentType = contentType;
		return r;
	}

	/**
	 * A JSON text.
	 */
	public static AjaxResult createJSONResult(String json) {
		return createResult(json, "application/json");
	}

	public static AjaxResult createJSONResult(JSONObject json) {
		return createResult(json == null ? "{}" : json.toString(), "application/json");
	}

	public static AjaxResult createJSONResult(JSONArray json) {
		return createResult(json == null ? "[]" : json.toString(), "application/json");
	}

	/**
	 * A model object, serialised as JSON from its fields.
	 */
	public static AjaxResult createJSONResult(Object model) {
		if (model instanceof String) return createJSONResult((String) model);
		if (model instanceof JSONObject) return createJSONResult((JSONObject) model);
		if (model instanceof JSONArray) return createJSONResult((JSONArray) model);
		return createResult(new Gson().toJson(model), "application/json");
	}

	/**
	 * The request goes on to a path of the application (e.g. a JSP fragment that renders the
	 * answer).
	 *
	 * @param path the path, relative to the application
	 * @param sendRedirect true to answer with an HTTP redirect to the path, false to forward to
	 *            it
	 */
	public static AjaxResult createRedirect(String path, boolean sendRedirect) {
		AjaxResult r = new AjaxResult(Type.REDIRECT);
		r.path = path;
		r.sendRedirect = sendRedirect;
		return r;
	}

	/**
	 * The request goes on to a forward of the action's mapping.
	 */
	public static AjaxResult createForward(String forwardName) {
		AjaxResult r = new AjaxResult(Type.FORWARD);
		r.path = forwardName;
		return r;
	}

	/**
	 * Nothing is written back.
	 */
	public static AjaxResult emptyResult() {
		return new AjaxResult(Type.EMPTY);
	}

	public Type getType() {
		return type;
	}

	/** The content of a CONTENT result. */
	public String getContent() {
		return content;
	}

	/** The content type of a CONTENT result. */
	public String getContentType() {
		return contentType;
	}

	/** The path of a REDIRECT result, or the forward name of a FORWARD result. */
	public String getPath() {
		return path;
	}

	/** Whether a REDIRECT result is an HTTP redirect (else a forward). */
	public boolean isSendRedirect() {
		return sendRedirect;
	}
}
