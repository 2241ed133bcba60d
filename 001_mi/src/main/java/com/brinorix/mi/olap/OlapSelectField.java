package com.brinorix.mi.olap;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;

import java.util.ArrayList;
import java.util.List;

/**
	Identifies a field for inclusion in an MDX select clause.
 
 */
public class OlapSelectField {
	private static final String cvsId = "$Id: OlapSelectField.java,v 1.4 2014/07/11 01:05:05 devuser Exp $";

	private ReportFieldBean rfb = null;
	private ReportFieldTemplateBean rftb = null;
	private String calcFieldAlias = null;
	private List<OlapFilter> hierarchyFilters = null;
	
/**
	OlapSelectField constructor.
 
 */
	public OlapSelectField(ReportFieldBean rfb, ReportFieldTemplateBean rftb, List<OlapFilter> hierarchyFilters) {
		this.rfb = rfb;
		this.rftb = rftb;
		// The list is stored as passed in, not copied. Null is allowed here and is replaced by an
		// empty list on the first getHierarchyFilters call.
		this.hierarchyFilters = hierarchyFilters;
	}

/**
	Getter for property rfb.
 
 */
	public ReportFieldBean getRfb() {
		return rfb;
	}

/**
	Setter for property rfb.
 
 */
	public void setRfb(ReportFieldBean rfb) {
		this.rfb = rfb;
	}

/**
	Getter for property rftb.
 
 */
	public ReportFieldTemplateBean getRftb() {
		return rftb;
	}

/**
	Setter for property rftb.
 
 */
	public void setRftb(ReportFieldTemplateBean rftb) {
		this.rftb = rftb;
	}

/**
	Whether the field template is a measure.
 
 */
	public boolean isMeasure() {
		// rftb must be set before this and the other type checks are called. Comparing from the
		// constant means a null code gives false.
		return "MEASURE".equals(rftb.getFieldTypeCode());
	}

/**
	Whether the field template is a simple calculated field.
 
 */
	public boolean isCalculatedField() {
		return "CALCFIELDSIMPLE".equals(rftb.getRefRltshpTypeCode());
	}
	
/**
	Whether the field template is a named set.
 
 */
	public boolean isNamedSet() {
		return "NAMEDSET".equals(rftb.getRefRltshpTypeCode());
	}
	
/**
	Getter for property calcFieldAlias.
 
 */
	public String getCalcFieldAlias() {
		return calcFieldAlias;
	}

/**
	Setter for property calcFieldAlias.
 
 */
	public void setCalcFieldAlias(String calcFieldAlias) {
		this.calcFieldAlias = calcFieldAlias;
	}

/**
	Getter for property hierarchyFilters; creates an empty list if none is set.
 
 */
	public List<OlapFilter> getHierarchyFilters() {
		// The list is created on first access and kept, so callers can add filters to the returned
		// list without a null check, and those additions stay with this object.
		if (hierarchyFilters == null) {
			hierarchyFilters = new ArrayList<OlapFilter>();
		}
		return hierarchyFilters;
	}

/**
	Setter for property hierarchyFilters.
 
 */
	public void setHierarchyFilters(List<OlapFilter> hierarchyFilters) {
		this.hierarchyFilters = hierarchyFilters;
	}

}
