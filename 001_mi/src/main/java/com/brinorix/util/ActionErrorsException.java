package com.brinorix.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Exception that carries Struts ActionErrors from the process and manager layers up to the action,
 * which saves them for display.
 */
public class ActionErrorsException extends Exception {

	private static final long serialVersionUID = 1L;

	private ActionErrors errors;

	/**
	 * @param errors the errors to report
	 */
	public ActionErrorsException(ActionErrors errors) {
		super();
		this.errors = errors != null ? errors : new ActionErrors();
	}

	/**
	 * @param cause the exception that caused the errors
	 * @param errors the errors to report
	 */
	public ActionErrorsException(Exception cause, ActionErrors errors) {
		super(cause);
		this.errors = errors != null ? errors : new ActionErrors();
	}

	/**
	 * @param property the property the error belongs to (e.g. ActionErrors.GLOBAL_MESSAGE)
	 * @param error the error
	 */
	public ActionErrorsException(String property, ActionError error) {
		super();
		this.errors = new ActionErrors();
		this.errors.add(property, error);
	}

	/**
	 * @param property the property the error belongs to
	 * @param error the error
	 * @param cause the exception that caused the error
	 */
	public ActionErrorsException(String property, ActionError error, Exception cause) {
		super(cause);
		this.errors = new ActionErrors();
		this.errors.add(property, error);
	}

	/**
	 * @param property the property the errors belong to
	 * @param errors the errors, all added under the property
	 */
	public ActionErrorsException(String property, ActionErrors errors) {
		super();
		this.errors = new ActionErrors();
		if (errors != null) {
			for (Iterator it = errors.get(); it.hasNext();) {
				this.errors.add(property, (ActionMessage) it.next());
			}
		}
	}

	/**
	 * @param message description of the failure
	 * @param cause the exception that caused the errors
	 * @param errors the errors to report
	 */
	public ActionErrorsException(String message, Exception cause, ActionErrors errors) {
		super(message, cause);
		this.errors = errors != null ? errors : new ActionErrors();
	}

	/**
	 * @return the errors carried by this exception
	 */
	public ActionErrors getErrors() {
		return errors;
	}

	/**
	 * @return the texts of the errors (their messages with their values), in order
	 */
	public ArrayList<String> getErrorText() {
		ArrayList<String> texts = new ArrayList<String>();
		for (Iterator it = errors.get(); it.hasNext();) {
			ActionMessage msg = (ActionMessage) it.next();
			texts.add(msg.isResource() ? UtilString.getResourceString(msg.getKey(), msg.getValues()) : msg.getKey());
		}
		return texts;
	}
}
