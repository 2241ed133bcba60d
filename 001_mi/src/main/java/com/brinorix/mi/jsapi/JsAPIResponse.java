package com.brinorix.mi.jsapi;

import com.brinorix.util.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

/**
 * What a JavaScript API request answers: content of a content type (text is sent as UTF-8), or an
 * HTTP status with its text; plus headers and cookies.
 */
public class JsAPIResponse {

	private static final Logger LOG = Logger.getLogger(JsAPIResponse.class.getName());

	private byte[] content = null;
	private String contentType = null;
	private int errorCode = 0;
	private String errorText = null;
	private ArrayList<KeyValuePair> headers = new ArrayList<KeyValuePair>();
	private ArrayList<Cookie> cookies = new ArrayList<Cookie>();

	/**
	 * @param content text content, sent as UTF-8
	 * @param contentType its content type
	 */
	public JsAPIResponse(String content, String contentType) {
		this.contentType = contentType;
		if (content != null) {
			try {
				this.content = content.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOG.error("Error: " + e, e);
				this.content = content.getBytes();
			}
		}
	}

	/**
	 * @param content binary content
	 * @param contentType its content type
	 */
	public JsAPIResponse(byte[] content, String contentType) {
		this.content = content;
		this.contentType = contentType;
	}

	/**
	 * @param errorCode the HTTP status to send
	 * @param errorText its text
	 */
	public JsAPIResponse(int errorCode, String errorText) {
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the HTTP status to send, 0 for none
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public void addHeader(String name, String value) {
		headers.add(new KeyValuePair(name, value));
	}

	public ArrayList<KeyValuePair> getHeaders() {
		return headers;
	}

	public void addCookie(Cookie cookie) {
		if (cookie != null) cookies.add(cookie);
	}

	public ArrayList<Cookie> getCookies() {
		return cookies;
	}
}
