package com.brinorix.mi.web.action;

import com.brinorix.util.AjaxResult;

/**
 * Answers a request that a script module of the page (e.g. a prompt list) sends to the server.
 */
public interface JavascriptModuleCommunicator {

	/**
	 * @return the answer to send back to the module
	 */
	public AjaxResult reply();
}
