package com.brinorix.mi.models;

import com.brinorix.util.UtilString;

import javax.servlet.http.HttpServletRequest;

/**
 * One entry of an inbox item's context menu: the action and its label in the user's language
 * (resource key mi.text.inbox.menu. followed by the action name in lower case).
 */
public class InboxItemContextMenuItem {

	private final InboxItemContextMenuFunction function;
	private final String label;

	/**
	 * @param function the action
	 * @param request the current request, for the user's language
	 */
	public InboxItemContextMenuItem(InboxItemContextMenuFunction function, HttpServletRequest request) {
		this.function = function;
		this.label = UtilString.getResourceString(request, "mi.text.inbox.menu." + function.name().toLowerCase());
	}

	public InboxItemContextMenuFunction getFunction() {
		return function;
	}

	public String getFunctionName() {
		return function.name();
	}

	public String getLabel() {
		return label;
	}
}
