package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * The values a value of a chart is compared with by a conditional format (e.g. the value of
 * another field on the same row, or a lower and an upper bound).
 */
public class ComparativeConditionalValueData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object val1;
	private final Object val2;

	/**
	 * @param val1 the first value compared with, may be null
	 * @param val2 the second value compared with (for a range), may be null
	 */
	public ComparativeConditionalValueData(Object val1, Object val2)
	{
		this.val1 = val1;
		this.val2 = val2;
	}

	public Object getVal1()
	{
		return val1;
	}

	public Object getVal2()
	{
		return val2;
	}
}
