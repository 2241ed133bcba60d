package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MIViewProcess
{
  private static final Logger logger = Logger.getLogger(MIViewProcess.class);

  /**
   * Generate table properties HTML for the selected view element
   */
  public static String generateTablePropertiesHtml(MIForm form, SessionBean sb)
  {
    logger.debug("Entering generateTablePropertiesHtml()");

    String result = null;

    try
    {
      StringBuffer sb2 = new StringBuffer();

      ViewElementWrapperBean vew = (ViewElementWrapperBean) form.getViewElements().get(form.getSelectedElement());

      if(vew != null)
      {
        sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

        // Metadata edit settings
        String section1 = "TableMetadata";
        String sectionStatus1 = (String) form.getToggleStatus().get("div" + section1);
        String statusCollector1 = "toggleStatus(div" + section1 + ")";

        sb2.append("  <tr>\n");

        if("OPEN".equals(sectionStatus1))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        sb2.append(section1);
        sb2.append("');\"><img name=\"img");
        sb2.append(section1);
        sb2.append("\" src=\"images/viewbuilder/");
        if("OPEN".equals(sectionStatus1))
        {
          sb2.append("option_open.gif");
        }
        else
        {
          sb2.append("option_closed.gif");
        }
        sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

        if("OPEN".equals(sectionStatus1))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section1 + "\">");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section1 + "\">");
        }
        sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.metadata") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                   "&nbsp;" + UtilString.getResourceString("mi.text.metadata") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
        sb2.append("    </td>\n");
        sb2.append("  </tr>\n");
        sb2.append("</table>\n");
        sb2.append("<div id=\"div" + section1 + "Outer\" style=\"overflow: hidden;\">\n");
        sb2.append("<div id=\"div" + section1 + "\" ");
        if(!"OPEN".equals(sectionStatus1))
        {
          sb2.append("class=\"child\"");
        }
        sb2.append(">\n");
        sb2.append("  <input type=\"hidden\" name=\"" + statusCollector1 + "\" id=\"" + statusCollector1 + "\" value=\"" + sectionStatus1 + "\" />\n");
        sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td>" + UtilString.getResourceString("mi.text.sourcename") + ": </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td class=\"i4bodytitlesm\"><div style=\"width: 190px; word-wrap: break-word; overflow: hidden;\">");

        if(!"VIRTUAL".equals(vew.getReportView().getViewTypeCode()) || "COMPOSITE".equals(form.getRvb().getViewTypeCode()))
        {
          sb2.append(UtilString.xmlEscape(vew.getReportView().getViewName(), false));
        }
        else
        {
          sb2.append(UtilString.getResourceString("mi.text.virtualtable"));
        }

        sb2.append("</div></td>\n");
        sb2.append("    </tr>\n");

        if("VIRTUAL".equals(vew.getReportView().getViewTypeCode()) && vew.getAvailableFields().isEmpty())
        {
          // Virtual table without fields: no editable metadata
        }
        else
        {
          sb2.append("    <tr>\n");
          sb2.append("      <td>" + UtilString.getResourceString("mi.text.displayname") + ":</td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td><input type=\"text\" name=\"viewElements(" + form.getSelectedElement() + ").reportView.viewDescription\" " +
                     "class=\"i4entryfield\" value=\"" + (vew.getReportView().getViewDescription() != null ? UtilString.xmlEscape(vew.getReportView().getViewDescription(), true) : "") + "\" /></td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td>" + UtilString.getResourceString("mi.text.description") + ":</td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td><textarea name=\"viewElements(" + form.getSelectedElement() + ").reportView.businessDescription\" class=\"i4entryfield\" rows=\"5\">" + (vew.getReportView().getBusinessDescription() != null ? UtilString.xmlEscape(vew.getReportView().getBusinessDescription(), false) : "") + "</textarea></td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td><a href=\"javascript:on_submit('viewData');\">" + UtilString.getResourceString("link.text.viewdata") + "</a></td>\n");
          sb2.append("    </tr>\n");

          if("OPTIMISE".equals(form.getRvb().getResultBuildCode()))
          {
            sb2.append("    <tr>\n");
            sb2.append("      <td>\n");
            sb2.append("        <input type=\"hidden\" name=\"viewElements(" + form.getSelectedElement() + ").reportView.resultBuildCode\" value=\"" + (vew.getReportView().getResultBuildCode() != null ? vew.getReportView().getResultBuildCode() : "") + "\" />\n");
            sb2.append("        <input type=\"checkbox\" name=\"optimiseElementChk\" id=\"optimiseElementChk\" onclick=\"document.MIForm.elements['viewElements(" + form.getSelectedElement() + ").reportView.resultBuildCode'].value = this.checked ? 'MANDATE' : '';\"" + ("MANDATE".equals(vew.getReportView().getResultBuildCode()) ? " checked=\"checked\"" : "") + " /> <label for=\"optimiseElementChk\">" + UtilString.getResourceString("mi.text.mandatory") + "</label>\n");
            sb2.append("      </td>\n");
            sb2.append("    </tr>\n");
          }
          sb2.append("    <tr>\n");
          sb2.append("      <td>&nbsp;</td>\n");
          sb2.append("    </tr>\n");
        }
        sb2.append("    <tr>\n");
        sb2.append("      <td align=\"center\">\n");
        sb2.append("        <a href=\"javascript:showtable('div").append(section1).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("  </table>\n");
        sb2.append("</div>\n");
        sb2.append("</div>\n");

        // Fields pane
        sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

        String section2 = "TableColumns";
        String sectionStatus2 = (String) form.getToggleStatus().get("div" + section2);
        String statusCollector2 = "toggleStatus(div" + section2 + ")";

        sb2.append("  <tr>\n");

        if("OPEN".equals(sectionStatus2))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        sb2.append(section2);
        sb2.append("');\"><img name=\"img");
        sb2.append(section2);
        sb2.append("\" src=\"images/viewbuilder/");
        if("OPEN".equals(sectionStatus2))
        {
          sb2.append("option_open.gif");
        }
        else
        {
          sb2.append("option_closed.gif");
        }
        sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

        if("OPEN".equals(sectionStatus2))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section2 + "\">");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section2 + "\">");
        }
        sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.columns") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                   "&nbsp;" + UtilString.getResourceString("mi.text.columns") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
        sb2.append("    </td>\n");
        sb2.append("  </tr>\n");
        sb2.append("</table>\n");
        sb2.append("<div id=\"div" + section2 + "Outer\" style=\"overflow: hidden;\">\n");
        sb2.append("<div id=\"div" + section2 + "\" ");
        if(!"OPEN".equals(sectionStatus2))
        {
          sb2.append("class=\"child\"");
        }
        sb2.append(">\n");
        sb2.append("  <input type=\"hidden\" name=\"" + statusCollector2 + "\" id=\"" + statusCollector2 + "\" value=\"" + sectionStatus2 + "\" />\n");
        sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td>\n");
        sb2.append("        <input type=\"hidden\" name=\"selectedElementSave\" value=\"" + form.getSelectedElement() + "\" />\n");
        sb2.append("        <table class=\"i4viewbuild_options\" cellspacing=\"0\" cellpadding=\"0\">\n");

        ArrayList<String> columnKey = null;
        Map<String, ReportFieldTemplateBean> templateList = null;

        if("VIRTUAL".equals(vew.getReportView().getViewTypeCode()) || "COMPOSITE".equals(form.getRvb().getViewTypeCode()))
        {
          columnKey = new ArrayList<String>(vew.getAvailableFields().keySet());
        }
        else
        {
          String viewTmp = vew.getReportView().parseViewName().ViewName;
          Map tableElements = (Map) form.getAvailableTables().get(viewTmp.toUpperCase().trim());

          if(tableElements != null)
          {
            if(tableElements.get("COLUMN_INFO") == null)
            {
              loadColumns(form, form.getRvb().getSourceId(), viewTmp.toUpperCase());

              // Fetch table elements again
              tableElements = (Map) form.getAvailableTables().get(viewTmp.toUpperCase().trim());
            }
            columnKey = getColumnsInOrder(form, tableElements);
            templateList = (Map<String, ReportFieldTemplateBean>) tableElements.get("COLUMN_TEMPLATES");
          }
        }

        if(columnKey != null && columnKey.size() > 0)
        {
          sb2.append("          <tr>\n");
          sb2.append("            <td></td>\n");
          sb2.append("            <td><a href=\"javascript:selectAllCols();\">" + UtilString.getResourceString("mi.text.selectall") + "</a> " +
                     "&nbsp;&nbsp; <a href=\"javascript:deselectAllCols();\">" + UtilString.getResourceString("mi.text.deselectall") + "</a></td>\n");
          sb2.append("          </tr>\n");
        }

        ReportFieldTemplateBean reportFieldTemplate = null;
        String colourise = null;
        String columnDescription = null;

        if(columnKey != null)
        {
          for(int i = 0; i < columnKey.size(); i++)
          {
            String colName = columnKey.get(i);

            columnDescription = colName;
            if(templateList != null)
            {
              reportFieldTemplate = templateList.get(colName);
              if(reportFieldTemplate != null)
              {
                columnDescription = reportFieldTemplate.getShortDescription();
              }
            }

            sb2.append("          <tr>\n");
            sb2.append("            <td><input type=\"checkbox\" name=\"templateFields\" onchange=\"colourColumn('");
            sb2.append(UtilString.URLEncode(colName));
            sb2.append("');\" value=\"");
            sb2.append(UtilString.URLEncode(colName));
            sb2.append("\" ");

            colourise = null; // Reset

            if(vew.getReportFieldTemplateNameMap().get(colName.toUpperCase()) != null)
            {
              sb2.append("checked=\"checked\" ");
              if(checkViewFieldUsage(form, (ReportFieldTemplateBean) vew.getReportFieldTemplateNameMap().get(colName.toUpperCase())))
              {
                sb2.append(" style=\"display: none\" ");
                colourise = "1";
              }
            }

            sb2.append("id=\"rftRad" + i + "\" />");

            // If template is in use, display read-only checkbox
            if(colourise != null && !colourise.equals(""))
              sb2.append("<input type=\"checkbox\" checked=\"checked\" disabled=\"disabled\" />");

            sb2.append("</td>\n");
            sb2.append("            <td><label for=\"rftRad" + i + "\" title=\"" + UtilString.makeHtmlSafe(columnDescription) + "\">" + UtilString.truncateText(UtilString.makeHtmlSafe(columnDescription), 20, true) + "</label></td>\n");
            sb2.append("          </tr>\n");
          }
          if(columnKey.size() > 0)
          {
            sb2.append("          <tr>\n");
            sb2.append("            <td></td>\n");
            sb2.append("            <td><a href=\"javascript:selectAllCols();\">" + UtilString.getResourceString("mi.text.selectall") + "</a> " +
                       "&nbsp;&nbsp; <a href=\"javascript:deselectAllCols();\">" + UtilString.getResourceString("mi.text.deselectall") + "</a></td>\n");
            sb2.append("          </tr>\n");
          }
        }

         // Incremental load key
        if("COMPOSITE".equals(form.getRvb().getViewTypeCode()) && "INCREMENTAL".equals(form.getRvb().getResultBuildCode()))
        {
          if(vew.getIncrementalLoadKey() == null)
          {
            form.setIncrementalKeyCol(null);
          }
          else
          {
            form.setIncrementalKeyCol(vew.getIncrementalLoadKey().getParentColumnName());
          }

          sb2.append("          <tr>\n");
          sb2.append("            <td colspan=\"2\">&nbsp;</td>\n");
          sb2.append("          </tr>\n");
          sb2.append("          <tr>\n");
          sb2.append("            <td colspan=\"2\">" + UtilString.getResourceString("mi.text.incremental.load.key") + ":</td>\n");
          sb2.append("          </tr>\n");
          sb2.append("          <tr>\n");
          sb2.append("            <td colspan=\"2\">\n");
          sb2.append("              <select name=\"incrementalKeyCol\" class=\"i4med2box\" style=\"width: 100%;\" onchange=\"refreshPage();\">\n");
          sb2.append("                <option value=\"\">" + UtilString.getResourceString("mi.text.none") + "</option>\n");
          for(String colName : columnKey)
          {
            String dataType = vew.getDataType(colName);
            if(MIReportProcess.isNumeric(dataType) || MIReportProcess.isDate(dataType))
            {
              sb2.append("                <option value=\"" + UtilString.xmlEscape(colName, true) + "\"" +
                         ((colName.equals(form.getIncrementalKeyCol())) ? " selected=\"selected\"" : "") + ">" + UtilString.xmlEscape(colName, false) + "</option>\n");
            }
          }
          sb2.append("              </select>\n");
          sb2.append("            </td>\n");
          sb2.append("          </tr>\n");
          if(vew.getIncrementalLoadKey() != null)
          {
            sb2.append("          <tr>\n");
            sb2.append("            <td colspan=\"2\">");
            if(vew.getIncrementalLoadKey().getValueOne() == null)
            {
              sb2.append("Full reload required");
            }
            else
            {
              sb2.append("Last value loaded: ");
              sb2.append(vew.getIncrementalLoadKey().getValueOne());
            }
            sb2.append("</td>\n");
            sb2.append("          </tr>\n");
          }
        }

        sb2.append("        </table>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("    <tr>\n");
        sb2.append("      <td align=\"center\">\n");
        sb2.append("        <a href=\"javascript:showtable('div").append(section2).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("  </table>\n");
        sb2.append("</div>\n");
        sb2.append("</div>\n");

        /*
         * No joins pane for DIAPRISM and COLUMNAR sources
         */
        if(DBConnectionManager.getInstance().getDbType(form.getRvb().getSourceId()) != DBType.DIAPRISM &&
           DBConnectionManager.getInstance().getDbType(form.getRvb().getSourceId()) != DBType.COLUMNAR)
        {
          // Joins pane
          sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

          String section3 = "TableJoins";
          String sectionStatus3 = (String) form.getToggleStatus().get("div" + section3);
          String statusCollector3 = "toggleStatus(div" + section3 + ")";

          sb2.append("  <tr>\n");

          if("OPEN".equals(sectionStatus3))
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
            "<a href=\"javascript:showtable('div");
          }
          else
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
            "<a href=\"javascript:showtable('div");
          }
          sb2.append(section3);
          sb2.append("');\"><img name=\"img");
          sb2.append(section3);
          sb2.append("\" src=\"images/viewbuilder/");
          if("OPEN".equals(sectionStatus3))
          {
            sb2.append("option_open.gif");
          }
          else
          {
            sb2.append("option_closed.gif");
          }
          sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

          if("OPEN".equals(sectionStatus3))
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section3 + "\">");
          }
          else
          {
            sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section3 + "\">");
          }
          sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.joins") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                     "&nbsp;" + UtilString.getResourceString("mi.text.joins") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
          sb2.append("    </td>\n");
          sb2.append("  </tr>\n");
          sb2.append("</table>\n");
          sb2.append("<div id=\"div" + section3 + "Outer\" style=\"overflow: hidden;\">\n");
          sb2.append("<div id=\"div" + section3 + "\" ");
          if(!"OPEN".equals(sectionStatus3))
          {
            sb2.append("class=\"child\"");
          }
          sb2.append(">\n");

          sb2.append("  <input type=\"hidden\" name=\"" + statusCollector3 + "\" id=\"" + statusCollector3 + "\" value=\"" + sectionStatus3 + "\" />\n");

          sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td>\n");
          sb2.append("        <table class=\"i4bodytext\" width=\"100%\" border=\"0\" cellspacing=\"0\">\n");

          Map<String, String> distinctJoins = new HashMap<String, String>();

          // Work out view connections
          Iterator entries = form.getViewElements().values().iterator();
          String connViewId = null;
          ViewElementWrapperBean connViewElement = null;
          String distinctJoinsKey = null;
          RefCodeList refCodes = RefCodeList.getInstance(sb);

          while(entries.hasNext())
          {
            ViewElementWrapperBean element = (ViewElementWrapperBean) entries.next();

            if(element.getJoins().size() > 0)
            {
              for(ReportViewRltshpBean join : element.getJoins().values())
              {
                connViewId = null;

                if(join.getParentViewId().equals(vew.getReportView().getViewId()))
                {
                  connViewId = join.getChildViewId().toString();
                }
                else if(join.getChildViewId().equals(vew.getReportView().getViewId()))
                {
                  connViewId = join.getParentViewId().toString();
                }

                if(connViewId != null)
                {
                  distinctJoinsKey = join.getReportViewRltshpId() + "|" + join.getParentViewId() + "|" + join.getChildViewId();

                  if(distinctJoins.get(distinctJoinsKey) == null)
                  {
                    distinctJoins.put(distinctJoinsKey, distinctJoinsKey);

                    connViewElement = (ViewElementWrapperBean) form.getViewElements().get(connViewId);

                    sb2.append("          <tr>\n");
                    sb2.append("            <td width=\"7%\" height=\"20px\" class=\"i4viewbuild_options\">\n");
                    sb2.append("              <a href=\"javascript:deleteJoin('");

                    sb2.append(join.getReportViewRltshpId());
                    sb2.append("|");
                    sb2.append(join.getParentViewId());

                    sb2.append("');\"><img src=\"images/viewbuilder/icon_delete.png\" border=\"0\" align=\"absbottom\"></a>\n");
                    sb2.append("            </td>\n");
                    sb2.append("            <td width=\"56%\" class=\"i4viewbuild_options\"><div style=\"width: 100px; overflow: hidden; text-overflow: ellipsis;\">\n");
                    sb2.append("              <a href=\"javascript:showProperties(");
                    sb2.append(connViewElement.getReportView().getViewId());
                    sb2.append(");\">");
                    sb2.append(UtilString.makeHtmlSafe(connViewElement.getReportView().getViewDescription()));
                    sb2.append("</a>\n");
                    sb2.append("            </div></td>\n");
                    sb2.append("            <td width=\"30%\" class=\"i4viewbuild_options\">\n");
                    sb2.append(refCodes.getRefCodeDesc("JOINTYPE", join.getRelationshipTypeCode()));
                    sb2.append("            </td>\n");
                    sb2.append("            <td width=\"7%\">\n");
                    sb2.append("              <a href=\"javascript:joinProperties('");
                    sb2.append(distinctJoinsKey);
                    sb2.append("');\"><img src=\"images/viewbuilder/rpt_edit.gif\" border=\"0\" align=\"absbottom\"></a>\n");
                    sb2.append("            </td>\n");
                    sb2.append("          </tr>\n");
                  }
                }
              }
            }
          }
          sb2.append("        </table>\n");
          sb2.append("      </td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td align=\"center\">\n");
          sb2.append("        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
          sb2.append("          <tr>\n");
          sb2.append("            <td width=\"33%\" class=\"i4viewbuild_options\">\n");
          sb2.append("            </td>\n");
          sb2.append("            <td width=\"33%\" align=\"center\">\n");
          sb2.append("              <a href=\"javascript:showtable('div").append(section3).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
          sb2.append("            </td>\n");
          sb2.append("            <td width=\"33%\" align=\"right\" class=\"i4viewbuild_options\">\n");

          sb2.append("              <a href=\"javascript:newJoin(");
          sb2.append(vew.getReportView().getViewId());
          sb2.append(");\"><img src=\"");
          sb2.append("images/viewbuilder/view_new_join.png\" border=\"0\">");
          sb2.append("</a>\n" +
                     "              <a href=\"javascript:newJoin(");
          sb2.append(vew.getReportView().getViewId());
          sb2.append(");\">");
          sb2.append(UtilString.getResourceString("link.text.newjoin"));
          sb2.append("</a>\n");
          sb2.append("            </td>\n");
          sb2.append("          </tr>\n");
          sb2.append("        </table>\n");
          sb2.append("      </td>\n");
          sb2.append("    </tr>\n");
          sb2.append("  </table>\n");
          sb2.append("</div>\n");
          sb2.append("</div>\n");
        }

        // Conditions pane
        sb2.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

        String section4 = "TableConditions";
        String sectionStatus4 = (String) form.getToggleStatus().get("div" + section4);
        String statusCollector4 = "toggleStatus(div" + section4 + ")";

        sb2.append("  <tr>\n");

        if("OPEN".equals(sectionStatus4))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" width=\"21\">" +
          "<a href=\"javascript:showtable('div");
        }
        sb2.append(section4);
        sb2.append("');\"><img name=\"img");
        sb2.append(section4);
        sb2.append("\" src=\"images/viewbuilder/");
        if("OPEN".equals(sectionStatus4))
        {
          sb2.append("option_open.gif");
        }
        else
        {
          sb2.append("option_closed.gif");
        }
        sb2.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");

        if("OPEN".equals(sectionStatus4))
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td" + section4 + "\">");
        }
        else
        {
          sb2.append("    <td class=\"i4viewbuild_options_title_closed\" id=\"td" + section4 + "\">");
        }
        sb2.append("      <div title=\"" + UtilString.getResourceString("mi.text.conditions") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "\">" +
                   "&nbsp;" + UtilString.getResourceString("mi.text.conditions") + ": " + UtilString.makeHtmlSafe(vew.getReportView().getViewDescription()) + "</div>\n");
        sb2.append("    </td>\n");
        sb2.append("  </tr>\n");
        sb2.append("</table>\n");
        sb2.append("<div id=\"div" + section4 + "Outer\" style=\"overflow: hidden;\">\n");
        sb2.append("<div id=\"div" + section4 + "\" ");
        if(!"OPEN".equals(sectionStatus4))
        {
          sb2.append("class=\"child\"");
        }
        sb2.append(">\n");
        sb2.append("  <input type=\"hidden\" name=\"" + statusCollector4 + "\" id=\"" + statusCollector4 + "\" value=\"" + sectionStatus4 + "\" />\n");
        sb2.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");

        if(vew.getFilters().size() != 0)
        {
          sb2.append("    <tr>\n");
          sb2.append("      <td>\n");

          ReportViewRltshpBean relationship = null;
          String columnName2 = null;

          for(int i = 0; i < vew.getFilters().size(); i++)
          {
            relationship = (ReportViewRltshpBean) vew.getFilters().get(i);

            String viewDescription = (String) vew.getAvailableFields().get(relationship.getParentColumnName());

            columnName2 = relationship.getParentColumnName();
            if(templateList != null)
            {
              reportFieldTemplate = templateList.get(columnName2);
              if(reportFieldTemplate != null)
              {
                columnName2 = reportFieldTemplate.getShortDescription();
              }
            }

            sb2.append("<div style=\"width: 180px; overflow: hidden; text-overflow: ellipsis; white-space: nowrap\">");
            sb2.append(UtilString.escapeText(relationship.getDisplayString(columnName2, sb, viewDescription, (i > 0), form.getRvsb().getIpOrg()), "xml"));
            sb2.append("</div>");
            sb2.append("<br />\n");
          }
          sb2.append("      </td>\n");
          sb2.append("    </tr>\n");
          sb2.append("    <tr>\n");
          sb2.append("      <td>&nbsp;</td>\n");
          sb2.append("    </tr>\n");
        }
        sb2.append("    <tr>\n");
        sb2.append("      <td>\n");
        sb2.append("        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
        sb2.append("          <tr>\n");
        sb2.append("            <td width=\"33%\" class=\"i4viewbuild_options\">\n");

        if(vew.getFilters().size() > 0)
        {
          sb2.append("              <a href=\"javascript:clearFilters();\"><img src=\"images/rpt_clear.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.clear") + "\" align=\"absmiddle\" /></a>\n");
          sb2.append("              <a href=\"javascript:clearFilters();\">" + UtilString.getResourceString("mi.text.clear") + "</a>\n");
        }
        sb2.append("            </td>\n");
        sb2.append("            <td width=\"33%\" align=\"center\">\n");
        sb2.append("              <a href=\"javascript:showtable('div").append(section4).append("');\"><img src=\"images/rpt_option_close.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.close") + "\" /></a>\n");
        sb2.append("            </td>\n");
        sb2.append("            <td width=\"33%\" align=\"right\" class=\"i4viewbuild_options\">\n");
        if(vew.getFilters().size() == 0)
        {
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\"><img src=\"" +
                     "images/rpt_add.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("mi.text.add") + "\" align=\"absmiddle\" /></a>\n");
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\">" + UtilString.getResourceString("mi.text.add") + "</a>\n");
        }
        else
        {
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\"><img src=\"" +
                     "images/viewbuilder/rpt_edit.gif\" border=\"0\" alt=\"" + UtilString.getResourceString("link.text.edit") + "\" align=\"absmiddle\" /></a>\n");
          sb2.append("              <a href=\"javascript:editConditions('" +
                      UtilString.convertToJavaScriptString(vew.getReportView().getViewDescription(),false) + "');\">" + UtilString.getResourceString("link.text.edit") + "</a>\n");
        }
        sb2.append("            </td>\n");
        sb2.append("          </tr>\n");
        sb2.append("        </table>\n");
        sb2.append("      </td>\n");
        sb2.append("    </tr>\n");
        sb2.append("  </table>\n");
        sb2.append("</div>\n");
        sb2.append("</div>\n");
      }
      result = sb2.toString();

      logger.debug("generateTablePropertiesHtml() completed successfully");
      return result;
    }
    catch(Exception ex)
    {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      return null;
    }
  }
}
