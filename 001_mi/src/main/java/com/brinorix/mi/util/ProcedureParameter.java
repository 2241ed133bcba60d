package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * A parameter of a stored procedure call: its position, its value, how the value is set (TEXT,
 * INTEGER, NUMERIC, DATE, TIMESTAMP) and its java.sql.Types code (for a null value).
 */
public class ProcedureParameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Integer index;
	public Object value;
	public String typeCode;
	public int type;

	public ProcedureParameter(Integer index, Object value, String typeCode, int type)
	{
		this.index = index;
		this.value = value;
		this.typeCode = typeCode;
		this.type = type;
	}
}
