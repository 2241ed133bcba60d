package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.LanguageInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * What an inbox item needs of the current request: the session, the user's form, the request and
 * the user's language.
 */
public interface SessionToken {

	public SessionBean getSessionBean();

	public MIForm getForm();

	public HttpServletRequest getRequest();

	public LanguageInfo getLanguageInfo();
}
