package com.brinorix.mi.process;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	
	/**
	 * Unused in the code shown.
	 */
	private static final String lockCloningKey = "LOCK_CLONING"; 
	
	/**
	 * Generate the html source code for the 'canvas' or main body of the view
	 * builder. This shows all of the different tables available for this view.
	 * 
	 * @param myForm
	 * @param request
	 * @return String containing the HTML to render this section
	 */
	public static String generateCanvasHtml(MIForm myForm, HttpServletRequest request) {

		Map columnTemplateMap = null;
		Iterator colNames = null;
		String tableDisplayStatus = null;
		Map colTypeMap = null;
		String html;

		logger.debug("Entering generateCanvasHtml()");

		try {
			StringBuffer sql = new StringBuffer();
			SessionBean sessionData = (SessionBean) request.getSession().getAttribute("SessionData");
			Iterator elementIterator = myForm.getViewElements().keySet().iterator();
			int zIndex = 0;

			boolean foundVisibleTable = false;
			Iterator it = myForm.getViewElements().keySet().iterator();
			// Keyed by relationship id. A relationship reachable from more than one element is
			// written once, so each "joins<id>" input id stays unique.
			HashMap<Integer,Integer> doneVuewsFilter = new HashMap<Integer,Integer>();
			while (it.hasNext()) {
				ViewElementWrapperBean el = (ViewElementWrapperBean) myForm.getViewElements().get(it.next());
				Iterator it2 = el.getJoins().values().iterator();
				while (it2.hasNext()) {
					ReportViewRltshpBean rel = (ReportViewRltshpBean) it2.next();
					if (doneVuewsFilter.get(rel.getReportViewRltshpId()) != null)  {
						continue;
					}
					sql.append("<input type=\"hidden\" id=\"joins");
					sql.append(rel.getReportViewRltshpId());
					sql.append("\" value=\"");
					// Single quotes are backslash-escaped before the xmlattr escaping, e.g.
					// O'Brien becomes O\'Brien.
					sql.append(UtilString.escapeText(MIReportProcess.generateJoinSQLDescription(myForm, rel.getReportViewRltshpId(), true, sessionData).replaceAll("\'", "\\\\'"), "xmlattr"));
					sql.append("\">\n");
					doneVuewsFilter.put(rel.getReportViewRltshpId(), rel.getReportViewRltshpId());
				}
			}
			// Iteration order of getViewElements() sets the stacking order of the element divs.
			while (elementIterator.hasNext()) {

				Object thisKey = elementIterator.next();
				ViewElementWrapperBean el = (ViewElementWrapperBean)myForm.getViewElements().get(thisKey);
				ReportViewBean rvb = el.getReportView();
				// elements marked as deleted are not drawn
				if (el.getEBChangeStat() == 3) {
					// Deleted elements still use up a z-index slot, so each drawn element's
					// z-index is 10 plus its position in the map, e.g. the third element gets 12.
					zIndex++;
					continue;
				}
				foundVisibleTable = true;
				// Positions default to zero before they are written into the hidden inputs and the
				// div style.
				if (el.getXposition() == null) el.setXposition(Const.ZERO);
				if (el.getYposition() == null) el.setYposition(Const.ZERO);
				
				colTypeMap = null;
				columnTemplateMap = null;
				// Virtual views, and every element of a composite view, list the element's own
				// fields. Others take columns from the available-tables entry, keyed by the
				// trimmed upper-case table name.
				if ("VIRTUAL".equals(rvb.getViewTypeCode()) || "COMPOSITE".equals(myForm.getRvb().getViewTypeCode())) {
					colNames = el.getAvailableFields().keySet().iterator();
				} else {
					String tableName = rvb.parseViewName().ViewName;
					Map tableEntry = (Map)myForm.getAvailableTables().get(tableName.toUpperCase().trim());
					if (tableEntry != null)
					{
						if (tableEntry.get("COLUMN_INFO") == null) {
							// Columns are loaded lazily, then the entry is read again so it
							// reflects what loadColumns stored.
							loadColumns(myForm, myForm.getRvb().getSourceId(), tableName.toUpperCase());
							tableEntry = (Map)myForm.getAvailableTables().get(tableName.toUpperCase().trim());
						}
						ArrayList<String> fields = MIViewProcess.getColumnsInOrder(myForm, tableEntry);
						// With no ordered column list, the element's fields are used instead and
						// no type tooltips are shown.
						if (fields == null) {
							fields = new ArrayList<String>(el.getAvailableFields().keySet());
						} else {
							colTypeMap = (Map) tableEntry.get("COLUMN_TYPE_INFO");
						}
						columnTemplateMap = (Map) tableEntry.get("COLUMN_TEMPLATES");
						
						colNames = fields.iterator();
					}
				}
				// An element with no columns is drawn in the error style.
				boolean tableNotFound = (colNames == null ||  !colNames.hasNext());
				boolean tableModified = false;
				// A virtual view with no last-modified date is never treated as missing, even with
				// no columns.
				if ("VIRTUAL".equals(rvb.getViewTypeCode()) && rvb.getLastModifiedDate() == null) { 
					tableNotFound = false;
				}
				
				sql.append("<input type=\"hidden\" id=\"conditions");
				sql.append(rvb.getViewId());
				sql.append("\" value=\"");
				ReportViewRltshpBean vrel = null;
				String whereDesc = null;
				int numFilters = 0;
				// The boolean is false for the first filter and true for every later one. The
				// descriptions are separated by <br />.
				for (numFilters = 0; numFilters < el.getFilters().size(); numFilters++) {
					vrel = (ReportViewRltshpBean)el.getFilters().get(numFilters);
					whereDesc = vrel.getDisplayString(sessionData,
							(String)el.getAvailableFields().get(vrel.getParentColumnName()), 
							numFilters > 0, myForm.getRvsb().getIpOrg());
					sql.append(UtilString.escapeText(whereDesc.replaceAll("\'", "\\\\'"), "xmlattr"));
					sql.append("<br />");
				}
				sql.append("\">\n");

				// These names bind back to the form's viewElements map, so thisKey must match the
				// map key.
				sql.append("<input type=\"hidden\" name=\"viewElements(");
				sql.append(thisKey);
				sql.append(").xposition\" value=\"");
				sql.append(el.getXposition());
				sql.append("\" />\n");
				sql.append("<input type=\"hidden\" name=\"viewElements(");
				sql.append(thisKey);
				sql.append(").yposition\" value=\"");
				sql.append(el.getYposition());
				sql.append("\" />\n");

				// ----------------------------------------------------------------------------------
				// Create the DIV
				// ----------------------------------------------------------------------------------

				sql.append("<div class=\"elementDiv\" id=\"Element");
				sql.append(rvb.getViewId());
				sql.append("\" style=\"position: absolute; top: ");
				sql.append(el.getYposition());
				sql.append("px; left: ");
				sql.append(el.getXposition());
				sql.append("px; z-index: ");
				sql.append(zIndex + 10);
				sql.append(";\" i4ViewId=\"");
				sql.append(rvb.getViewId());
				sql.append("\">\n");

				// Setup some standard strings so we don't have to redo this all
				// the time
				String hideImage = "rpt_tableprop_left";
				String hideRightImage = "rpt_tableprop_right";
				String headerClassName = "i4rpttable_prop_title";
				String entityClass = "i4viewElement";
				String entityFooterClass = "i4viewElementFooter";

				if (tableNotFound) {
					// Override styles if table is missing

					headerClassName = "i4rpttable_prop_title_error";
					hideImage = "rpt_tableprop_error_left";
					hideRightImage = "rpt_tableprop_error_right";

					entityClass = "i4viewElementError";
					entityFooterClass = "i4viewElementFooterError";
				}
				sql.append("  <table width=\"130\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"position: relative;\">\n");
				sql.append("    <tr>\n");
				sql.append("      <td>\n");
				sql.append("        <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
				sql.append("          <tr>\n");
				// Missing tables swap these images and classes for their error variants.
				sql.append("            <td height=\"17\" width=\"5\"><img style=\"display: block;\" src=\"images/viewbuilder/" + hideImage +".gif\" border=\"0\"></td>\n");
				sql.append("            <td class=\"" + headerClassName + "\" style=\"cursor:default\" nowrap>");
				sql.append(UtilString.makeHtmlSafe(rvb.getViewDescription()));
				sql.append("\t\t\t</td>");
				sql.append("\t\t\t<td class=\"" + headerClassName + "\" align=\"right\">");
				
				tableDisplayStatus= el.getDisplayStatus(); 

				sql.append("<a href=\"javascript:showElementTable('");
				sql.append(thisKey);
				sql.append("');\">");
				if(!tableNotFound ) {
					sql.append("<img src=\"images/viewbuilder/entity_");
					// The icon shows the action the link will take: "open" when the table is
					// currently closed.
					sql.append("CLOSED".equals(tableDisplayStatus) ? "open" : "close" ); 
					sql.append(".gif\" id=\"openCloseTable");
					sql.append(thisKey);
					sql.append("\" onmouseover=\"mouseOverExpand('openCloseTable");
					sql.append(thisKey);
					sql.append("');\" ");
					sql.append(" onmouseout=\"mouseOutExpand('openCloseTable");
					sql.append(thisKey);
					sql.append("');\" border=\"0\"");
					if(!tableNotFound ) sql.append("style=\"padding-left: 4px;\"");
					sql.append(">");
				}
				sql.append("</a>");
				sql.append("</td>\n");
				sql.append("            <td height=\"17\" width=\"5\"><img style=\"display: block;\" src=\"images/viewbuilder/"+hideRightImage+".gif\" border=\"0\"></td>\n");
				sql.append("          </tr>\n");
				sql.append("        </table>\n");
				
				// ----------------------------------------------------------------------------------
				// Open up list of tables. Expand and collapse on last status.
				// ----------------------------------------------------------------------------------
				sql.append("\t\t<div id=\"viewElement");
				sql.append(thisKey);
				sql.append("\" ");
				// Only a found table can start collapsed. A missing table is always shown expanded
				// so its error text is visible.
				if("CLOSED".equals(tableDisplayStatus) && !tableNotFound ) sql.append("class=\"child\"");
				
				sql.append(">");

				sql.append("        <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"" + entityClass + "\">\n");
				sql.append("          <tr>\n");
				sql.append("            <td>\n");
				sql.append("              <input type=\"hidden\" name=\"viewElements(");
				sql.append(thisKey);
				sql.append(").displayStatus\" id=\"viewElements(");
				sql.append(thisKey);
				sql.append(").displayStatus\" value=\"");
				sql.append(tableDisplayStatus);
				sql.append("\" />\n");
				sql.append("              <div id=\"ElementTables");
				sql.append(rvb.getViewId());
				sql.append("\" ");
				if("CLOSED".equals(tableDisplayStatus) && !tableNotFound ) sql.append("class=\"child\" ");
				sql.append(">\n");
				sql.append("                <table border=\"0\" cellspacing=\"1\" cellpadding=\"0\">\n");
				

				
				while (colNames != null && colNames.hasNext()) {
					String column_name = (String) colNames.next();
					sql.append("                  <tr>\n");
					sql.append("                    <td width=\"11\">\n");
					// Primary keys and field-template names are looked up by upper-case column
					// name. COLUMN_TEMPLATES and COLUMN_TYPE_INFO are looked up by the name as
					// returned.
					if (el.getPrimaryKeys().get(column_name.toUpperCase()) != null) {
						sql.append("                      <img src=\"images/rpt_key.gif\" title=\"");
						sql.append(UtilString.getResourceString("mi.text.primary.key"));
						sql.append("\" border=\"0\" align=\"absmiddle\" />\n");
					}

					sql.append("                    </td>\n");
					sql.append("                    <td class=\"i4bodytextsm\">");
					boolean bold = false;
					String templateName = column_name;
					// A column that has a field template is shown in bold.
					if (el.getReportFieldTemplateNameMap().get(column_name.toUpperCase()) != null) bold = true;
					
					if (columnTemplateMap != null) {
						// A template's short description replaces the raw column name as the
						// label.
						ReportFieldTemplateBean templateBean = (ReportFieldTemplateBean) columnTemplateMap.get(column_name);
						if (templateBean != null) templateName = templateBean.getShortDescription();
					}
					
					String colDesc = null;
					if (colTypeMap != null) {
						colDesc = (String) colTypeMap.get(column_name);
					}
					
					if (bold) sql.append("<b>");
					if (colDesc != null) sql.append("<span style=\"cursor:default;\" title=\"" + UtilString.escapeText(colDesc, "xmlattr") + "\">");
					sql.append(UtilString.escapeText(templateName, "xml")+"");
					if (colDesc != null) sql.append("</span>");
					if (bold) sql.append("</b>");
					sql.append("</td>\n");
					sql.append("                  </tr>\n");
				}
				
				// Adds a row for each field template whose column is no longer among the element's
				// fields.
				StringBuffer modifiedFields = buildModifiedFieldRows(el);
				if(modifiedFields.length() > 0){
					sql.append(modifiedFields);
					tableModified = true;
				}
				// This is set for each drawn element, so the value left on the form is the one
				// from the last element drawn.
				myForm.setViewBuilderErrorState(tableModified||tableNotFound);

				if (tableNotFound) {
					if ("VIRTUAL".equals(rvb.getViewTypeCode())) {
						sql.append(UtilString.getResourceString("error.view.table.notfound.virtual"));
					} else {
						sql.append(UtilString.getResourceString("error.view.table.notfound"));
					}
				} else {
					sql.append("\t\t\t\t<tr>\n");
					sql.append("\t\t\t\t\t<td></td>\n");
					sql.append("\t\t\t\t\t<td class=\"i4bodytextsm\"><a href=\"javascript:on_submit('viewDataDirect', ");
					sql.append(thisKey);
					sql.append(");\">\n");
					sql.append(UtilString.getResourceString(request , "link.text.viewdata"));
					sql.append("\t\t\t\t\t</a></td>\n");
					sql.append("\t\t\t\t</tr>\n");
				}
				sql.append("                </table>\n");
				sql.append("              </div>\n");
				sql.append("            </td>\n");
				
				sql.append("          </tr>\n");
				
				sql.append("          <tr>\n");
				sql.append("          </tr>\n");
				sql.append("        </table>\n");
				
				sql.append("</div>");
				// ----------------------------------------------------------------------------------
				// Close off list of tables
				// ----------------------------------------------------------------------------------
				
				
				sql.append("        <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"" + entityFooterClass + "\">\n");
				sql.append("          <tr>\n");
				sql.append("\t\t\t<td width=\"12\">");
				if (el.getFilters() != null && el.getFilters().size() > 0) {
					// The description is JavaScript-escaped because it sits inside a quoted
					// argument of a javascript: URL.
					sql.append("<a href=\"javascript:showConditions('" + rvb.getViewId() + "', '" + escapeJsString(el.getReportView().getViewDescription()) + "');\" ");
					sql.append("onmouseover=\"javascript:hoverOverCondition(event," );
					sql.append(rvb.getViewId());
					sql.append(");\" onmouseout=\"javascript:hoverOut();\"");
					sql.append(">");
					sql.append("<img src=\"images/viewbuilder/filter_applied.gif\" border=\"0\">");
					sql.append("</a>");
				}
				sql.append("</td>");
				sql.append("            <td align=\"left\" nowrap>\n");
				
				// A missing table offers rename instead of properties.
				if (!tableNotFound) {
					sql.append("              <a href=\"javascript:showProperties(");
					sql.append(rvb.getViewId());
					sql.append(");\" class=\"i4bodytextsm\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.edittableproperties"));
					sql.append("\">");
					sql.append(UtilString.getResourceString(request,"mi.text.properties"));
				}
				else {
					sql.append("              <a href=\"javascript:renameTable(");
					sql.append(rvb.getViewId());
					sql.append(");\" class=\"i4bodytextwhite\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.table.rename"));
					sql.append("\">");
					sql.append(UtilString.getResourceString(request,"mi.text.rename"));
				}
				sql.append("</a>\n");
				sql.append("            </td>\n");
				sql.append("            <td align=\"right\" nowrap>\n");
				if ("VIRTUAL".equals(rvb.getViewTypeCode())) {
					sql.append("              <a href=\"javascript:editVirtual(");
					sql.append(rvb.getViewId());
					sql.append(");\"><img src=\"images/viewbuilder/rpt_sql.gif\" border=\"0\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.editvirtualtable"));
					sql.append("\" align=\"absbottom\"></a>\n");
				}
				
				// The new-join link is left out for DIAPRISM and COLUMNAR sources and for missing
				// tables.
				if (DBConnectionManager.getInstance().getDbType(myForm.getRvb().getSourceId()) != DBType.DIAPRISM
					&& DBConnectionManager.getInstance().getDbType(myForm.getRvb().getSourceId()) != DBType.COLUMNAR
					&& !tableNotFound) {
					sql.append("              <a href=\"javascript:newJoin(");
					sql.append(rvb.getViewId());
					sql.append(");\"><img src=\"images/viewbuilder/rpt_jointable.gif\" border=\"0\" title=\"");
					sql.append(UtilString.getResourceString(request,"mi.text.createnewjoin"));
					sql.append("\" align=\"absbottom\"></a>\n");
				}

				sql.append("              <a href=\"javascript:checkFieldUsage(");
				sql.append(rvb.getViewId());
				sql.append(");\"><img src=\"images/viewbuilder/rpt_tableclose.gif\" border=\"0\" title=\"");
				sql.append(UtilString.getResourceString(request,"mi.text.deletetable"));
				sql.append("\" align=\"absbottom\" id=\"removeButton");
				sql.append(thisKey);
				sql.append("\" onMouseOver=\"MM_swapImage(");
				sql.append("'removeButton");
				sql.append(thisKey);
				sql.append("', '', 'images/viewbuilder/rpt_tableclose_over.gif',1);\" onMouseOut=\"MM_swapImgRestore()\"></a>\n");
				sql.append("            </td>\n");
				sql.append("          </tr>\n");
				sql.append("        </table>\n");
				sql.append("      </td>\n");
				sql.append("    </tr>\n");
				sql.append("  </table>\n");
				sql.append("</div>\n");

				zIndex++;
			}
			
			// Shown when there are no elements, or when every element is marked deleted.
			if (!foundVisibleTable) {
				// Let them know the canvas is empty
				sql.append("<table border=\"0\" width=\"100%\" height=\"100%\" style=\"position: absolute\"><tr><td valign=\"middle\" align=\"center\">");
				sql.append("<table border=\"0\" cellpadding=\"2\" class=\"i4bodytext\" style=\"border: 3px outset #aaaaaa\"><tr><td bgcolor=\"#FFFFFF\">");
				sql.append(UtilString.getResourceString(request, "mi.text.emptycanvas"));
				sql.append("</td></tr></table>");
				sql.append("</td></tr></table>");
			}
			html = sql.toString();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		logger.debug("generateCanvasHtml() completed successfully");
		return html;
	}

	/**
	 * Returns an empty buffer when every template column is still present. The caller uses that to
	 * decide whether the element is modified.
	 */
	private static StringBuffer buildModifiedFieldRows(ViewElementWrapperBean el) {
		StringBuffer sql = new StringBuffer();
		Iterator i = el.getReportFieldTemplateNameMap().values().iterator();
		while(i.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) i.next();
			if(isColumnMissing(rftb, el)) {
				String colName = rftb.getColumnName();
				sql.append("                  <tr>\n");
				sql.append("                    <td width=\"11\">\n");
				sql.append("                      <img src=\"images/icon_instructions.gif\" title=\"");
				sql.append(UtilString.getResourceString("mi.text.field.modified"));
				sql.append("\" border=\"0\" align=\"absmiddle\" />\n");
				sql.append("                    </td>\n");
				sql.append("                    <td class=\"i4bodytextsm\">");
				sql.append("                    \t");
				// Every value is passed through escapeJsString because it is placed inside
				// single-quoted JavaScript arguments.
				sql.append("<a class=\"error-link\" href=\"javascript:showFixFieldPopup("+rftb.getFieldTemplateId()+", " + "'"+escapeJsString(rftb.getShortDescription())+"', " + "'"+escapeJsString(colName.toUpperCase())+"', " + "'"+escapeJsString(String.valueOf(rftb.getViewId()))+"');\">");
				// add a highlight for the modified text
				sql.append("\t\t\t\t\t\t\t");
				sql.append("<b><span title=\"" + UtilString.getResourceString("mi.text.field.modified") + "\">"+UtilString.escapeText(colName, "xml") + "</span></b>");
				sql.append("                    \t");
				sql.append("</a>");
				sql.append("\t\t\t\t\t");
				sql.append("</td>\n");
				sql.append("                  </tr>\n");			
			}
		}
		return sql;
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '.' || c == '-') {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}

	/**
	 * Case-insensitive linear scan of the element's field names. If the element has no fields,
	 * every template counts as missing.
	 */
	private static boolean isColumnMissing(ReportFieldTemplateBean rftb, ViewElementWrapperBean el) {
		Iterator i = el.getAvailableFields().keySet().iterator();
		String colName = null;
		while(i.hasNext()) {
			colName = (String)i.next();
			if(colName.equalsIgnoreCase(rftb.getColumnName()))
					return false;
		}
		return true;
	}		
		

	/**
	 * Tests whether the source allows DDL by creating and then dropping a one-column INTEGER
	 * table. Returns false on any failure, including when CREATE succeeds but DROP fails. A
	 * DBAction passed in is left connected. One created here is disconnected in finally.
	 */
	public static boolean checkCreatePermission(DBAction dba, ReportViewSourceBean rvsb) {
		final String lockTestTableName = "ExampleCoTest";

		boolean providedDBAction = dba != null;
		try {
			if (!providedDBAction)
				dba = new DBAction();

			DBAction dba2 = new DBAction(dba, rvsb.getSourceId(), "Check Create Permission", false);
			Map typeMap = buildTypeInfoMap(dba2);
			// The test column's type name comes from the source's own type info for INTEGER.
			// Without it no CREATE statement can be built.
			Map intType = (Map) typeMap.get(new Integer(Types.INTEGER));
			if (intType == null) {
				throw new Exception("Type INTEGER unknown for test column on source " + dba2.getSourceId());
			}
			try {
				boolean autoComm = dba2.getJdbcConnection().getAutoCommit();
				// Autocommit is switched on so the CREATE and DROP take effect one by one. The
				// earlier mode is restored only when both succeed.
				dba2.getJdbcConnection().setAutoCommit(true);
				StringBuffer sql = new StringBuffer(100);
				sql.append("CREATE TABLE ");
				sql.append(lockTestTableName);
				sql.append("(");
				sql.append("TestColumn ");
				sql.append(intType.get("LOCAL_DATA_TYPE_NAME"));
				sql.append(")");

				dba2.setStmtString(sql.toString());
				dba2.doUpdate();

				sql = new StringBuffer(100);
				sql.append("DROP TABLE ");
				sql.append(lockTestTableName);
				dba2.setStmtString(sql.toString());
				dba2.doUpdate();

				dba2.rollback();
				dba2.getJdbcConnection().setAutoCommit(autoComm);
			} catch (Exception e) {
				logger.error("Error occured doing table creation: " + e);
				return false;
			}

		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (!providedDBAction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return true;
	}
	
}
