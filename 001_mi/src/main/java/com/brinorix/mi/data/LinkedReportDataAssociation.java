package com.brinorix.mi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A linked report on a dashboard: the child report whose data the source report filters, and
 * the field links between them.
 */
public class LinkedReportDataAssociation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer childReportId;
	private List<LinkedReportDataFieldAssociation> fieldAssociations;

	public LinkedReportDataAssociation() {
	}

	public LinkedReportDataAssociation(Integer childReportId, List<LinkedReportDataFieldAssociation> fieldAssociations) {
		this.childReportId = childReportId;
		this.fieldAssociations = fieldAssociations;
	}

	public Integer getChildReportId() {
		return childReportId;
	}

	public List<LinkedReportDataFieldAssociation> getFieldAssociations() {
		return fieldAssociations;
	}

	/**
	 * The link a stored dashboard association (with its fields loaded) describes.
	 */
	public LinkedReportDataAssociation(ReportAssociateBean association) {
		this.childReportId = association.getChildReportId();
		this.fieldAssociations = new ArrayList<LinkedReportDataFieldAssociation>();
		if (association.getReportAssociateFields() != null) {
			for (ReportAssociateFieldBean field : association.getReportAssociateFields()) {
				this.fieldAssociations.add(new LinkedReportDataFieldAssociation(field));
			}
		}
	}

}
