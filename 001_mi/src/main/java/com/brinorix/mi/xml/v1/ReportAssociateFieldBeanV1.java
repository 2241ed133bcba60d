/*
 * Serializable holder for one link of a report association, with the association's id, the parent
 * field id, the child filter id and an SQL where-clause string, each null unless set.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A field linking an associated report to its parent in a version 1 export file.
 */
public class ReportAssociateFieldBeanV1 implements Serializable {

	private Integer associationId = null;
	private Integer childFilterId = null;
	private Integer parentFieldId = null;
	/**
	 * The where-clause is held as a plain string, and nothing in this class parses or checks it.
	 */
	private String SQLWhereClause = null;

	public Integer getAssociationId() {
		return associationId;
	}

	public void setAssociationId(Integer associationId) {
		this.associationId = associationId;
	}

	public Integer getChildFilterId() {
		return childFilterId;
	}

	public void setChildFilterId(Integer childFilterId) {
		this.childFilterId = childFilterId;
	}

	public Integer getParentFieldId() {
		return parentFieldId;
	}

	public void setParentFieldId(Integer parentFieldId) {
		this.parentFieldId = parentFieldId;
	}

	public String getSQLWhereClause() {
		return SQLWhereClause;
	}

	public void setSQLWhereClause(String sQLWhereClause) {
		this.SQLWhereClause = sQLWhereClause;
	}

}
