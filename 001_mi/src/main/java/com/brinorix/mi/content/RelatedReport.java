package com.brinorix.mi.content;

import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportHeaderBean;

import java.io.Serializable;

/**
 * A report related to a listed report (another version, or content linked to it): the association
 * and the related report's header.
 */
public class RelatedReport
		implements Serializable
{
	private ReportAssociateBean associate = null;
	private ReportHeaderBean reportHeader = null;

	public RelatedReport( ReportAssociateBean associate, ReportHeaderBean reportHeader )
	{
		this.associate = associate;
		this.reportHeader = reportHeader;
	}

	public ReportHeaderBean getRhb()
	{
		return reportHeader;
	}
}
