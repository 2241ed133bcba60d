/*
 * Serializable chart record holding a report index, content type, filename and chart data, all
 * Strings that start null. The data is text rather than bytes, so any binary content has to be
 * encoded as a string before it is set.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

public class ReportChart implements Serializable  {
  public static final String cvsId = "$Id: ReportChart.java,v 1.4 2008-07-18 00:57:40 devuser1 Exp $";

  /**
   * Holds the index of the report in the current set.
   */
  private String ReportIndex = null;

  private String ContentType = null;

  private String Data = null;

  private String Filename = null;

  public String getContentType() {
      return ContentType;
  }
  public void setContentType(String contentType) {
      ContentType = contentType;
  }
  public String getReportIndex() {
      return ReportIndex;
  }
  public void setReportIndex(String reportIndex) {
      ReportIndex = reportIndex;
  }
  public String getData() {
      return Data;
  }
  public void setData(String data) {
      Data = data;
  }
  public String getFilename() {
    return Filename;
  }
  public void setFilename(String filename) {
    Filename = filename;
  }
}
