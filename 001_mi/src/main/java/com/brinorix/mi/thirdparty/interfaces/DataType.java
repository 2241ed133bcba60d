package com.brinorix.mi.thirdparty.interfaces;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The data type of a column or filter of a third-party data set, with its JDBC type.
 */
public enum DataType
{
	STRING(Types.VARCHAR),
	INTEGER(Types.INTEGER),
	SHORT(Types.SMALLINT),
	NUMERIC(Types.NUMERIC),
	DATE(Types.DATE),
	TIMESTAMP(Types.TIMESTAMP),
	BOOLEAN(Types.BOOLEAN),
	BLOB(Types.BLOB),
	ARRAY(Types.ARRAY);

	private final int jdbcType;

	private DataType(int jdbcType)
	{
		this.jdbcType = jdbcType;
	}

	/**
	 * @return the java.sql.Types code of the type
	 */
	public int getJDBCType()
	{
		return jdbcType;
	}

	/**
	 * @return the name of the JDBC type (VARCHAR, INTEGER ...)
	 */
	public String getTypeName()
	{
		return JDBCType.valueOf(jdbcType).getName();
	}
}
