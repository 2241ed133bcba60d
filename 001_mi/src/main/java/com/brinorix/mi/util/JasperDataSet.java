package com.brinorix.mi.util;

import java.io.Serializable;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * A report filled by the report engine: the filled document and the query it ran.
 */
public class JasperDataSet implements DataSet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final JasperPrint jasperPrint;
	private final String sql;

	public JasperDataSet(JasperPrint jasperPrint, String sql)
	{
		this.jasperPrint = jasperPrint;
		this.sql = sql;
	}

	public JasperPrint getJasperPrint()
	{
		return jasperPrint;
	}

	public String getSql()
	{
		return sql;
	}
}
