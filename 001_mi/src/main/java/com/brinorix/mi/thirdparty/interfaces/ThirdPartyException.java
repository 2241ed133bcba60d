package com.brinorix.mi.thirdparty.interfaces;

/**
 * A failure of a third-party data source.
 */
public class ThirdPartyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ThirdPartyException(String message)
	{
		super(message);
	}

	public ThirdPartyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
