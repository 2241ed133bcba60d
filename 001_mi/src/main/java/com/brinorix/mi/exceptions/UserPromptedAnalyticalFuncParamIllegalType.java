package com.brinorix.mi.exceptions;

/**
 * Thrown when a user prompted parameter of an advanced analytical function is set up with a data
 * type that a prompt filter cannot hold.
 */
public class UserPromptedAnalyticalFuncParamIllegalType extends Exception {

	private static final long serialVersionUID = 1L;

	public UserPromptedAnalyticalFuncParamIllegalType(String message) {
		super(message);
	}
}
