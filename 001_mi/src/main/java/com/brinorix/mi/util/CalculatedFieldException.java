package com.brinorix.mi.util;

/**
 * A calculated field expression that cannot be read or worked out.
 */
public class CalculatedFieldException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CalculatedFieldException(String message)
	{
		super(message);
	}
}
