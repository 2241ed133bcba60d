package com.brinorix.pool.context.interfaces;

import com.brinorix.mi.data.ReportHeaderBean;

/**
 * What a connection is taken for when no user session is behind it: the report being run in the
 * background. Connections lent out carry their context.
 */
public interface ConnectionContext {

	/** The report the connection is used for, or null. */
	public ReportHeaderBean getRhb();
}
