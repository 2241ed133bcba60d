/*
 * Serializable filter value made of a filter id, the value as text and an omitted flag. The id and
 * value stay null until set.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

public class ReportFilter implements Serializable  {
 	public static final String cvsId = "$Id: ReportFilter.java,v 1.6 2011-09-01 04:48:42 devuser1 Exp $";   

    /**
     * Id of the filter
     */
    private Integer filterId = null;

  /**
   * Data value
   */
  private String dataValue = null;
  /**
   * Whether the filter is omitted
   */
  private Boolean isOmitted = Boolean.FALSE;

  public String getDataValue() {
      return dataValue;
  }

  public void setDataValue(String dataValue) {
      this.dataValue = dataValue;
  }

  public Integer getFilterId() {
    return filterId;
  }

  public void setFilterId(Integer filterId) {
    this.filterId = filterId;
  }

  /**
   * Accepts null, which replaces the FALSE default, so getIsOmitted can then return null.
   */
  public void setIsOmitted(Boolean isOmitted) {
	this.isOmitted = isOmitted;
  }

  public Boolean getIsOmitted() {
    return isOmitted;
  }
	
}
