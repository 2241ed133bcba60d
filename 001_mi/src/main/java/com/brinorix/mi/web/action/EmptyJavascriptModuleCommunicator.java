package com.brinorix.mi.web.action;

import com.brinorix.util.AjaxResult;

/**
 * A communicator for a request that could not be read: it answers with an empty result.
 */
public class EmptyJavascriptModuleCommunicator implements JavascriptModuleCommunicator {

	public AjaxResult reply() {
		return AjaxResult.emptyResult();
	}
}
