package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.TimeStr;
import com.brinorix.util.UtilString;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	
	/**
	 * Returns true when some other template has fmBean as its sub-view field and that template is
	 * still in use. Uses are a geo pack hierarchy, a report, a calculated field or custom function
	 * expression that names it, or a grouped-values field built on it. Returns false when there is
	 * no such template or its reports could not be loaded.
	 */
	public static boolean checkViewFieldUsage(MIForm mif, ReportFieldTemplateBean fmBean) {
		//see if field is the sub-field of another field. 
		ReportFieldTemplateBean subFieldBean = null;
		Iterator<ReportFieldTemplateBean> iter = mif.getTemplateMap().values().iterator();
		while (iter.hasNext()) {
			subFieldBean = iter.next();
			if (subFieldBean.getSubViewFieldTemplateId() != null && 
					subFieldBean.getSubViewFieldTemplateId().equals(fmBean.getFieldTemplateId())) {
				break;
			}
			else {
				// Reset on each miss so that a loop which finds no match leaves null, not the last
				// template visited.
				subFieldBean = null;
			}
		}

		if (subFieldBean != null) {
			try {
				ArrayList gpfhs = GeoPackProcess.getGeoPackFieldHierarchysByField(null, subFieldBean.getFieldUUID());
				if (gpfhs != null && gpfhs.size() > 0) {
					return true;
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			List rptHeaderBeanList = new ArrayList();
			// a null result means the reports using the field were loaded without errors
			if (MIViewProcess.loadViewFieldReports(null, subFieldBean.getFieldTemplateId(), rptHeaderBeanList, mif.getSubQueryMap(), mif.getNameMap()) == null) {
				// The template id is put into both patterns as it stands. With id 42, pattern1
				// finds "{3|COLUMN|42}" in a custom function and pattern2 finds "FIELD[42]" in a
				// calculated field. The closing brace and bracket keep "FIELD[420]" from matching.
				Pattern pattern1 = Pattern.compile("\\{\\d+\\|COLUMN\\|" + subFieldBean.getFieldTemplateId() + "\\}");
				Pattern pattern2 = Pattern.compile("FIELD\\[" + subFieldBean.getFieldTemplateId() + "\\]");
				ReportFieldTemplateBean curFieldTemplate = new ReportFieldTemplateBean();
				ArrayList<ReportFieldTemplateBean> fieldTemplateList1 = new ArrayList<ReportFieldTemplateBean>();
				ArrayList<ReportFieldTemplateBean> fieldTemplateList2 = new ArrayList<ReportFieldTemplateBean>();

				Iterator<ReportFieldTemplateBean> iter2 = mif.getTemplateMap().values().iterator();
				while (iter2.hasNext()) {
					curFieldTemplate = iter2.next();
					// The field never counts as using itself.
					if (!curFieldTemplate.getFieldTemplateId().equals(subFieldBean.getFieldTemplateId())) {
						if ("CALCFIELD".equals(curFieldTemplate.getRefRltshpTypeCode())) {
							//Calculated Field
							if (curFieldTemplate.getValidationFunctionName() != null && pattern2.matcher(curFieldTemplate.getValidationFunctionName()).find()) {
								fieldTemplateList1.add(curFieldTemplate);
							}
						}
						else if ("CUSTOMFUNCTION".equals(curFieldTemplate.getRefRltshpTypeCode())) {
							//Custom Function
							if (curFieldTemplate.getValidationFunctionName() != null && pattern1.matcher(curFieldTemplate.getValidationFunctionName()).find()) {
								fieldTemplateList1.add(curFieldTemplate);
							}
						}
						else if ("GROUPEDVALUES".equals(curFieldTemplate.getRefRltshpTypeCode())) {
							//Grouped Values
							if (subFieldBean.getFieldTemplateId().equals(curFieldTemplate.getAssociatedFieldId())) {
								fieldTemplateList2.add(curFieldTemplate);
							}
						}
					}
				}

				// Any single kind of reference is enough to report the field as in use.
				return (rptHeaderBeanList.size() > 0 || fieldTemplateList1.size() > 0 || fieldTemplateList2.size() > 0);
			} 
		}
		return false;
	}
	
	/**
	 * Builds the panel for renaming the selected view. Returns "" when no element is selected, and
	 * null on any exception.
	 */
	public static String generateRenameTableHtml(MIForm mif, SessionBean sessionBean) {
		String html = null;
		logger.debug("Entering generateRenameTableHtml()");
		try {
			StringBuffer divHtml = new StringBuffer();
			Integer selectedElementId = null;
			ViewElementWrapperBean elementWrapper = null;
			selectedElementId = mif.getSelectedElement();
			elementWrapper = (ViewElementWrapperBean)mif.getViewElements().get(selectedElementId);
			if (elementWrapper != null) {
				// SECTION START
				divHtml.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
				String id;
				String title;
				String img;
				String altTitle;
				
					id = "TableMetadata";
					// The panel's open or closed state is keyed "div" + id. The hidden
					// toggleStatus input below carries it back on submit.
					title = (String)mif.getToggleStatus().get("div" + id);
					img = "option_open.gif";
					altTitle = "mi.text.metadata";
					divHtml.append("  <tr>\n");
					divHtml.append("    <td class=\"i4viewbuild_options_title_open\" width=\"21\"><a href=\"javascript:showtable('div");
					divHtml.append(id);
					divHtml.append("');\"><img name=\"img");
					divHtml.append(id);
					divHtml.append("\" src=\"images/viewbuilder/");
					divHtml.append(img);
					divHtml.append("\" border=\"0\" align=\"absmiddle\" /></a></td>\n");
					divHtml.append("    <td class=\"i4viewbuild_options_title_open\" id=\"td");
					divHtml.append(id);
					divHtml.append("\">");

					divHtml.append("      <div title=\"");
					divHtml.append(UtilString.getResourceString(altTitle));
					divHtml.append(": ");
					divHtml.append(UtilString.makeHtmlSafe(elementWrapper.getReportView().getViewDescription()));
					divHtml.append("\">");
					divHtml.append("&nbsp;");
					divHtml.append(UtilString.getResourceString(altTitle));
					divHtml.append(": ");
				
					divHtml.append(UtilString.makeHtmlSafe(elementWrapper.getReportView().getViewDescription()));
					divHtml.append("</div>\n");

					divHtml.append("    </td>\n");
					divHtml.append("  </tr>\n");
					divHtml.append("</table>\n");
					divHtml.append("<div id=\"div");
					divHtml.append(id);
					divHtml.append("Outer\" style=\"overflow: hidden;\">\n");
					divHtml.append("<div id=\"div");
					divHtml.append(id);
					divHtml.append("\" ");
					divHtml.append(">\n");
					divHtml.append("  <input type=\"hidden\" name=\"");
					divHtml.append("toggleStatus(div" + id + ")");
					divHtml.append("\" id=\"");
					divHtml.append("toggleStatus(div" + id + ")");
					divHtml.append("\" value=\"");
					divHtml.append(title);
					divHtml.append("\" />\n");

					// rename form body
					divHtml.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4viewbuild_options\">\n");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td>");
					divHtml.append(UtilString.getResourceString("mi.text.sourcename.old"));
					divHtml.append(": </td>\n");
					divHtml.append("    </tr>\n");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td class=\"i4bodytitlesm\"><div style=\"width: 190px; word-wrap: break-word; overflow: hidden;\">");
					divHtml.append(UtilString.xmlEscape(elementWrapper.getReportView().getViewName(), false));
					divHtml.append("\t  </td>");
					divHtml.append("\t </tr>");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td>");
					divHtml.append(UtilString.getResourceString("mi.text.sourcename.new"));
					divHtml.append(": </td>\n");
					divHtml.append("    </tr>\n");
					divHtml.append("    <tr>\n");
					divHtml.append("      <td class=\"i4bodytitlesm\"><div style=\"width: 190px; word-wrap: break-word; overflow: hidden;\">");
					// The value typed here is sent with the 'setTableName' action.
					divHtml.append("  <input name=\"newTableName\" id=\"newTableName\" />");
					divHtml.append("\t  </td>\n");
					divHtml.append("\t </tr>\n");
					
					divHtml.append("    <tr>\n");
					divHtml.append("      <td align=\"right\" style=\"padding-right:10px;\">\n");
					divHtml.append("  \t\t<a href=\"javascript:on_submit('setTableName');\">");
					divHtml.append(UtilString.getResourceString("mi.text.save"));
					divHtml.append("\t\t</a>");
					divHtml.append("      </td>\n");
					divHtml.append("\t</tr>\n");

					divHtml.append("   </table>\n");					

				divHtml.append("</div>\n");
				divHtml.append("</td>\n");
				divHtml.append("</tr>\n");
				divHtml.append("</table>\n");
				divHtml.append("</div>");
				
				// SECTION END
			}
			html = divHtml.toString();
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		logger.debug("generateRenameTableHtml() completed successfully");
		return html;
	}
	
	/**
	 * Builds the data preview tab from mif's search results. Row 0 holds the column headings and
	 * later rows hold data. Returns "" when there are no rows at all, and null on any exception.
	 */
	public static String generateDataTabHtml(MIForm mif, HttpServletRequest request) {
		StringBuffer html = new StringBuffer();
		ArrayList<ArrayList<Object>> searchResults = null;
		SessionBean sessionBean = (SessionBean)request.getSession().getAttribute("SessionData");	
		logger.debug("Entering generateDataTabHtml()");
		try {
			RefCodeList rcl = RefCodeList.getInstance(sessionBean);
			
			searchResults = mif.getSearchResults();
			if (searchResults.size() == 0) {
				return "";
			}
	
			// Only composite views get a line describing their refresh schedule.
			if ("COMPOSITE".equals(mif.getRvb().getViewTypeCode())) {
				TaskScheduleBean tsb = mif.getSwb().getTsb();
				if ("MINUTES".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.minutes", new String[] {tsb.getFrequencyUnit().toString()}));
				}
				else if ("DAILY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.daily"));
				}
				else if ("WEEKLY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.weekly"));
					html.append(", ");
					html.append(UtilString.getResourceString("mi.text.on"));
					html.append(" ");
					// frequencyUnit runs from 0 for Sunday to 6 for Saturday. Any other value
					// appends no day name.
					switch (tsb.getFrequencyUnit()) {
						case 0: html.append("Sunday"); break;
						case 1: html.append("Monday"); break;
						case 2: html.append("Tuesday"); break;
						case 3: html.append("Wednesday"); break;
						case 4: html.append("Thursday"); break;
						case 5: html.append("Friday"); break;
						case 6: html.append("Saturday"); break;
					}
				}
				else if ("FORTNIGHTLY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.fortnightly"));
					html.append(", ");
					html.append(UtilString.getResourceString("mi.text.on"));
					html.append(" ");
					switch (tsb.getFrequencyUnit()) {
						case 0: html.append("Sunday"); break;
						case 1: html.append("Monday"); break;
						case 2: html.append("Tuesday"); break;
						case 3: html.append("Wednesday"); break;
						case 4: html.append("Thursday"); break;
						case 5: html.append("Friday"); break;
						case 6: html.append("Saturday"); break;
					}
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.inthe"));
					html.append(" ");
					// For fortnightly schedules, frequencyCode picks which week is meant. Its
					// FREQCODE description is shown.
					html.append(rcl.getRefCodeDesc("FREQCODE", tsb.getFrequencyCode()));
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.weekfortnight"));
				}
				else if ("MONTHLY".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.monthly"));
					html.append(", ");
					html.append(UtilString.getResourceString("mi.text.onthe"));
					html.append(" ");
					// frequencyUnit is the day of the month inside the resource key. Unit 15 looks
					// up "mi.text.calendar.monthday.15".
					html.append(UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit()));
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.dayofmonth"));
				}
				else if ("ENDOFMONTH".equals(tsb.getFrequencyTypeCode())) {
					html.append(UtilString.getResourceString("mi.text.data.refreshed.endofmonth"));
				}
				else if ("QUARTERLY".equals(tsb.getFrequencyTypeCode())) {
					String[] args = new String[5];
					args[0] = UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit());
					// frequencyCode picks the first month of the quarter, and the other three
					// follow at three-month steps. Any other code leaves args 1 to 4 null.
					if ("ONE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "JANUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "APRIL"); 
						args[3] = rcl.getRefCodeDesc("FREQCODE", "JULY"); 
						args[4] = rcl.getRefCodeDesc("FREQCODE", "OCTOBER"); 
					}
					else if ("TWO".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "FEBRUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "MAY"); 
						args[3] = rcl.getRefCodeDesc("FREQCODE", "AUGUST"); 
						args[4] = rcl.getRefCodeDesc("FREQCODE", "NOVEMBER"); 
					}
					else if ("THREE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "MARCH"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "JUNE"); 
						args[3] = rcl.getRefCodeDesc("FREQCODE", "SEPTEMBER"); 
						args[4] = rcl.getRefCodeDesc("FREQCODE", "DECEMBER"); 
					}
					html.append(UtilString.getResourceString("mi.text.data.refreshed.quarterly", args));
				}
				else if ("BIANNUAL".equals(tsb.getFrequencyTypeCode())) {
					String[] args = new String[3];
					args[0] = UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit());
					// Same scheme for half-years: each pair is six months apart, with ONE through
					// SIX picking the first month.
					if ("ONE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "JANUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "JULY"); 
					}
					else if ("TWO".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "FEBRUARY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "AUGUST"); 
					}
					else if ("THREE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "MARCH"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "SEPTEMBER"); 
					}
					else if ("FOUR".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "APRIL"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "OCTOBER"); 
					}
					else if ("FIVE".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "MAY"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "NOVEMBER"); 
					}
					else if ("SIX".equals(tsb.getFrequencyCode())) {
						args[1] = rcl.getRefCodeDesc("FREQCODE", "JUNE"); 
						args[2] = rcl.getRefCodeDesc("FREQCODE", "DECEMBER"); 
					}
					html.append(UtilString.getResourceString("mi.text.data.refreshed.biannual", args));
				}
				else if ("ANNUAL".equals(tsb.getFrequencyTypeCode())) {
					String[] args = new String[2];
					args[0] = UtilString.getResourceString("mi.text.calendar.monthday." + tsb.getFrequencyUnit());
					// For annual schedules, frequencyCode is itself the month's FREQCODE value.
					args[1] = rcl.getRefCodeDesc("FREQCODE", tsb.getFrequencyCode());
					html.append(UtilString.getResourceString("mi.text.data.refreshed.annual", args));
				}
				// Minute-based schedules have no fixed run time, so only the other types show one.
				if (!"MINUTES".equals(tsb.getFrequencyTypeCode())) {
					html.append(" ");
					html.append(UtilString.getResourceString("mi.text.at"));
					html.append(" "); 
					TimeStr ts = new TimeStr(tsb.getScheduledLocalRunTime());
					html.append(ts.getH()); 
					html.append(":");
					// Pads minutes to two digits, so 9:05 rather than 9:5. Hours are not padded.
					if (ts.getM() < 10) {
						html.append("0");
					}
					html.append(ts.getM()); 
				}
				html.append("<a href=\"javascript:on_submit('refreshComposite');\">Refresh Data</a><br />\n");
				html.append("<br />\n");
			}
			
			// check for an error message as a result of trying to build or preview the query
			if (mif.getResultMap().get("ERROR") != null) {
				html.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"i4imgbox\">\n");
				html.append("<tr>\n");
				html.append("<td class=\"i4bodytext\" align=\"center\"><b><bean:message key=\"");
				html.append(UtilString.getResourceString("mi.text.errorpreviewingdata"));
				html.append("\"/></b></td>\n");
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append("<td class=\"i4bodytext\" align=\"center\"><bean:message key=\"");
				html.append(UtilString.getResourceString("mi.text.databaseerror"));
				html.append("\"/>:</td>\n");
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append("<td class=\"i4bodytext\" align=\"center\"><b>");
				html.append(UtilString.makeHtmlSafe(String.valueOf(mif.getResultMap().get("ERROR")))); 
				html.append("</b></td>\n");
				html.append("</tr>\n");
				html.append("</table>\n");
				
				// remove the value and append it
				html.append(UtilString.makeHtmlSafe(String.valueOf(mif.getResultMap().remove("ERROR"))));
			}
			else {
				html.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"width: 100%;\">\n");

				// table headings
				html.append("<tr id=\"tableHeadingRow\">\n");
				html.append("<td class=\"i4rptbuild_options\">\n");
				html.append(UtilString.getResourceString("mi.text.rowsbig"));
				html.append(": ");
				html.append("<input type=\"text\" name=\"rowLimit\" class=\"i4shortbox\" value=\"");
				html.append(mif.getRowLimit());
				html.append("\">");
				html.append("&nbsp;\n");
				html.append("<a href=\"javascript:on_submit('refreshData');\">");
				html.append(UtilString.getResourceString("mi.text.refreshdata"));
				html.append("</a>\n");
				html.append("</td>\n");
				html.append("</tr>\n");
				html.append("</table>\n");
				
				
				html.append("<div style=\"width: 100%; overflow: auto;\" id=\"tableContainerDiv\">\n");
				html.append("<table>\n");
				html.append("<tr id=\"dataTableHeaderRow\">\n");
				// The first row gives the column headings.
				ArrayList<Object> curRow = (ArrayList<Object>)searchResults.get(0);
				for (int x=0; x<curRow.size(); x++) {
					html.append("<td class=\"i4tabletitle\" nowrap>&nbsp;");
					if (curRow.get(x) != null) {
						html.append(UtilString.makeHtmlSafe(curRow.get(x).toString()));
					}
					html.append("&nbsp;</td>\n");
				}
				// With no columns there would be an empty header row, so a message cell is shown
				// instead.
				if (curRow.size() == 0) {
					html.append("<td class=\"i4bodytext\"><b>");
					html.append(UtilString.getResourceString("mi.text.nofieldsattached"));
					html.append("</b></td>\n");
				}
				html.append("</tr>\n");
				
				// table data
				Object data;
				String dataString = null;
				// Data starts at row 1 because row 0 is the header.
				for (int rowNo=1; rowNo<mif.getSearchResults().size(); rowNo++) {
					curRow = (ArrayList<Object>)mif.getSearchResults().get(rowNo);
					
					html.append("<tr>");
					for (int colNo=0; colNo<curRow.size(); colNo++) {
						data = curRow.get(colNo); 
						if (data == null) {
							// A null value is shown as the literal text "null", not as a blank
							// cell.
							dataString = "null";
						}
						else if (data instanceof Clob) {
							// CLOB contents are read out in full so they can be truncated below
							// like any string.
							dataString = ResultSetUtil.readChars((Clob)data);
						}
						else if (data instanceof Blob) {
							dataString = "&lt;Binary Data&gt;";
						}
						else if (data instanceof byte[]) {
							dataString = "&lt;Binary Data&gt;";
						}
						else {
							dataString = curRow.get(colNo).toString();
						}
						// Blank values become a non-breaking space so the cell keeps its height.
						if (dataString.trim().length() == 0) {
							dataString = "&nbsp;";
						}
						else {
							// Truncation happens before escaping, so an entity is never cut in
							// half. A 250-character value shows its first 200 characters escaped,
							// followed by "...".
							if (dataString.length() > 200) {
								dataString = UtilString.makeHtmlSafe(dataString.substring(0, 200)) + "...";
							} else {
								dataString = UtilString.makeHtmlSafe(dataString);
							}
						}
						html.append("<td class=\"i4tabledata\">\n");
						html.append(dataString);
						html.append("</td>\n");
					}
					html.append("</tr>\n");
				}
				
				// only the header row came back: show a "no rows" message
				if(mif.getSearchResults().size() == 1 && curRow.size() > 0) {
					html.append("<tr>\n");
					html.append("<td class=\"i4tabledata\" colspan=\"");
					html.append(curRow.size());
					html.append("\">\n");
					html.append(UtilString.getResourceString("mi.text.norowsfound"));
					html.append(".</td>\n");
					html.append("</tr>\n");
				}
				
				html.append("</table></div>\n");
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		logger.debug("generateDataTabHtml() completed successfully");

		return html.toString();

	}

}
