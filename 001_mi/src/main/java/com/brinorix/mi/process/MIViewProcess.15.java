package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	private static final String lockCloningKey = "LOCK_CLONING";

	/**
	 * This will pull back all unattached fields specifically for one Entity in the
	 * available field list.
	 * 
	 * @param form
	 * @param searchCategory - description of the entity whose fields are listed.
	 * @return
	 */
	public static String generateUnattachedFieldListForCategory(MIForm form, String searchCategory) {
		logger.debug("Entering generateUnattachedFieldListForCategory");
		String unattachedList = null;
		// Keys are "description|id", so the TreeMap writes folders in ascending key order and
		// sends all fields of one view to the same list.
		TreeMap theList = new TreeMap();
		ArrayList allFieldList = form.getAvailableFields();
		ViewElementWrapperBean vew = null;
		StringBuffer canvasjs = new StringBuffer();
		Integer totalTables = allFieldList.size();
		Integer level = form.getTablesDisplayed();
		if (level == null)
			level = Const.ZERO;
		// The number of tables displayed is capped at the number of available fields, and the
		// capped value is stored back on the form.
		if (level.intValue() > totalTables.intValue()) {
			level = totalTables;
			form.setTablesDisplayed(level);
		}
		// Freehand SQL, procedure and third-party views show every field in one folder with a
		// fixed id: -1 for columns and -2 for the other two. Search text only filters by short
		// description.
		if ("FREEHANDSQL".equals(form.getRvb().getViewTypeCode())) {
			// freehand SQL editor, just the 1 pane.
			ArrayList allFieldList2 = null;
			ArrayList freeHandSQLList = new ArrayList();
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				String searchText = form.getSearchText().trim().toLowerCase();
				for (Iterator it = allFieldList.iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
						continue;
					}
					freeHandSQLList.add(rft);
				}
				theList.put("Columns|-1", freeHandSQLList);
			} else {
				theList.put("Columns|-1", new ArrayList(allFieldList));
			}
		} else if ("TABLE".equals(form.getRvb().getViewTypeCode()) || "VIEW".equals(form.getRvb().getViewTypeCode())) {
			ArrayList allFieldList2 = new ArrayList(allFieldList);
			theList.put(form.getRvb().getViewName() + "|" + form.getRvb().getViewId(), allFieldList2);
		} else if ("PROCEDURE".equals(form.getRvb().getViewTypeCode())) {
			ArrayList allFieldList2 = null;
			ArrayList procedureList = new ArrayList();
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				String searchText = form.getSearchText().trim().toLowerCase();
				for (Iterator it = allFieldList.iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
						continue;
					}
					procedureList.add(rft);
				}
				theList.put("Stored Procedure|-2", procedureList);
			} else {
				theList.put("Stored Procedure|-2", new ArrayList(allFieldList));
			}
		} else if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode())) {
			ArrayList allFieldList2 = null;
			ArrayList procedureList = new ArrayList();
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				String searchText = form.getSearchText().trim().toLowerCase();
				for (Iterator it = allFieldList.iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
						continue;
					}
					procedureList.add(rft);
				}
				theList.put("Third Party|-2", procedureList);
			} else {
				theList.put("Third Party|-2", new ArrayList(allFieldList));
			}
		} else {
			String searchText = null;
			if (form.getSearchText() != null && form.getSearchText().trim().length() > 0) {
				searchText = form.getSearchText().trim().toLowerCase();
			}

			for (Iterator fieldIterator = allFieldList.iterator(); fieldIterator.hasNext();) {
				ReportFieldTemplateBean rft = (ReportFieldTemplateBean) fieldIterator.next();
				// A field whose sub-view has no entry in the view elements is dropped from the
				// list.
				ViewElementWrapperBean tempvew = (ViewElementWrapperBean) form.getViewElements().get(rft.getSubViewId().toString());
				if (tempvew != null) {
					ReportViewBean viewBean = (ReportViewBean) tempvew.getReportView();
					if (viewBean.getViewDescription().equals(searchCategory)) {
						if (searchText != null && !rft.getShortDescription().toLowerCase().contains(searchText)) {
							continue;
						}
						// Only the last matching wrapper is kept, and it decides the sort order of
						// every folder written below, not just the one its field came from.
						vew = tempvew;// save this pointer.
						if (theList.get(viewBean.getViewDescription() + "|" + viewBean.getViewId()) == null) {
							theList.put(viewBean.getViewDescription() + "|" + viewBean.getViewId(), new ArrayList());
						}
						((ArrayList) theList.get(viewBean.getViewDescription() + "|" + viewBean.getViewId())).add(rft);
					}
				}
			}
		}

		// okay, now we roll through our list with the items in it.
		for (Iterator itList = theList.keySet().iterator(); itList.hasNext();) {
			String key = (String) itList.next();
			// The id is taken after the last "|" because the description part may itself contain
			// "|" while the id never does, e.g. "Sales|Region|42" gives key3 "Sales|Region" and
			// key2 "42".
			int idx = key.lastIndexOf("|");
			String key2 = key.substring(idx+1, key.length());
			String key3 = key.substring(0, idx);
			// Only the folder whose description equals searchCategory is written. The fixed
			// folders count as well, so a freehand SQL list is produced only when searchCategory
			// is "Columns".
			if (!key3.equals(searchCategory))
				continue;
			canvasjs.append("    <input type=\"hidden\" id=\"origin").append(key2).append("Status\" name=\"originToggle(").append(key2).append(")\" value=\"");
			if (form.getOriginToggle().get(key2) != null && !form.getOriginToggle().get(key2).equals("closed")) {
				canvasjs.append("open");
			} else {
				canvasjs.append("closed");
			}
			canvasjs.append("\">");
			canvasjs.append("    <input type=\"hidden\" id=\"origin").append(key2).append("Loaded\" name=\"originToggle(").append(key2).append(")\" value=\"true\" />");
			canvasjs.append("    <div>\n");
			// The key goes into a JavaScript string that sits inside an href attribute, so it is
			// escaped for JavaScript first and then for XML.
			canvasjs.append("        <a href=\"").append(UtilString.xmlEscape("javascript:toggleFolderAjax('" + UtilString.convertToJavaScriptString(key, false) + "');", true)).append("\">");
			canvasjs.append("<img src=\"images/viewbuilder/");
			if (form.getOriginToggle().get(key2) != null && !form.getOriginToggle().get(key2).equals("closed")) {
				canvasjs.append("collaps");
			} else {
				canvasjs.append("expand");
			}
			canvasjs.append(".gif\" border=\"0\" id=\"origin").append(key2).append("Toggle\"></a>\n");
			canvasjs.append("        <img src=\"images/");
			if (form.getOriginToggle().get(key2) != null && !form.getOriginToggle().get(key2).equals("closed")) {
				canvasjs.append("icon_folder_open");
			} else {
				canvasjs.append("icon_folder_closed");
			}
			canvasjs.append(".png\" border=\"0\" id=\"origin").append(key2).append("Folder\">\n        ");
			canvasjs.append(UtilString.makeHtmlSafe(key3)).append("\n    </div>\n");
			ReportFieldTemplateBean[] rfts = new ReportFieldTemplateBean[0];
			rfts = (ReportFieldTemplateBean[]) ((ArrayList) theList.get(key3 + "|" + key2)).toArray(rfts);
			ArrayList columnMatchList = null;

			if (vew != null) {
				// we found it. let's put it in that order.
				if ("VIRTUAL".equals(vew.getReportView().getViewTypeCode()) || "COMPOSITE".equals(form.getRvb().getViewTypeCode()) || "EXCELREPORT".equals(form.getRvb().getViewTypeCode())) {
					columnMatchList = new ArrayList(vew.getAvailableFields().keySet());
				} else {
					ReportViewBean.ViewDefinition vd = vew.getReportView().parseViewName();
					Map tab = (Map) form.getAvailableTables().get(vd.ViewName.trim().toUpperCase());
					// Column info is loaded on first use, and the table map is read again
					// afterwards so the ordering below uses the entry as it stands after
					// loadColumns.
					if (tab.get("COLUMN_INFO") == null) {
						loadColumns(form, form.getRvb().getSourceId(), vd.ViewName.trim().toUpperCase());
						tab = (Map) form.getAvailableTables().get(vd.ViewName.trim().toUpperCase());
					}
					columnMatchList = getColumnsInOrder(form, tab);
				}
				// columnMatchList will have a list of columns in their original order. Thus we can do a direct comparison of indexOf() on them.
				final ArrayList columnOrder = columnMatchList;
				// Fields are ordered by where their column name sits in columnOrder. A name not
				// found there gives -1, so such fields sort ahead of all known columns. Because
				// both indexes lie between -1 and the list size, the subtraction cannot overflow.
				class ColComparator implements java.util.Comparator {
					private ArrayList my_columnOrder = null;

					public ColComparator(ArrayList columnOrder) {
						this.my_columnOrder = columnOrder;
					}

					public int compare(Object o1, Object o2) {
						ReportFieldTemplateBean rft1 = (ReportFieldTemplateBean) o1;
						ReportFieldTemplateBean rft2 = (ReportFieldTemplateBean) o2;
						int idx1 = my_columnOrder.indexOf(rft1.getColumnName());
						int idx2 = my_columnOrder.indexOf(rft2.getColumnName());
						return (idx1 - idx2);
					}
				}

				UtilArray.sortArray(rfts, new ColComparator(columnOrder));
			} else {
				// no matching view element, so sort by description instead.
				UtilArray.sortArray(rfts, new com.brinorix.util.UtilComparator("ShortDescription"));
			}

			for (int j = 0; j < rfts.length; j++) {
				canvasjs.append("    <div class=\"i4ContainedChild\" id=\"").append(UtilString.escapeText(rfts[j].getColumnName(), "xmlattr")).append("|");
				// The sub-view id is appended only when it is set and non-zero. Otherwise the
				// element id ends in a bare "|".
				if (rfts[j].getSubViewId() != null && !Const.ZERO.equals(rfts[j].getSubViewId()))
					canvasjs.append(rfts[j].getSubViewId());
				canvasjs.append("\" i4FilterName=\"").append(UtilString.escapeText(rfts[j].getColumnName(), "xmlattr")).append("\" style=\"overflow: hidden; white-space: nowrap;");
				// A null toggle counts as closed, so fields start hidden unless their folder has
				// been opened.
				if (form.getOriginToggle().get(key2) == null || form.getOriginToggle().get(key2).equals("closed")) {
					canvasjs.append(" visibility: hidden; white-space: nowrap; display: none;");
				}
				canvasjs.append("\" i4fieldtypecode=\"" + rfts[j].getFieldTypeCode() + "\"");
				if (!UtilString.isNullOrEmpty(rfts[j].getRefRltshpTypeCode()))
					canvasjs.append(" i4fieldrefrltshptypecode=\"" + rfts[j].getRefRltshpTypeCode() + "\"");
				canvasjs.append(">\n");
				canvasjs.append("        ").append("<img src=\"").append(UtilString.escapeText(MIViewProcess.getTemplateImage(rfts[j]), "xmlattr")).append("\" alt=\"\" border=\"0\" align=\"absmiddle\" />");
				canvasjs.append(" ");
				boolean has = false;
				// A field is shown in bold when the template map already holds it, either with the
				// same group code and column name or with the same sub-view field template id.
				for (Iterator it = form.getTemplateMap().values().iterator(); it.hasNext();) {
					ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
					if (rft != null && rft.getGroupCode() != null && rft.getGroupCode().equals(rfts[j].getGroupCode()) && rft.getColumnName() != null && rft.getColumnName().equals(rfts[j].getColumnName())) {
						has = true;
						break;
					} else if (rft.getSubViewFieldTemplateId() != null && rft.getSubViewFieldTemplateId().equals(rfts[j].getSubViewFieldTemplateId())) {
						has = true;
						break;
					}
				}
				if (has) {
					canvasjs.append("<span style=\"font-weight: bold; vertical-align: middle;\">");
				} else {
					canvasjs.append("<span style=\"vertical-align: middle;\">");
				}
				canvasjs.append(UtilString.makeHtmlSafe(rfts[j].getShortDescription())).append("</span>");
				canvasjs.append("\n    </div>\n");
			}
		}

		unattachedList = canvasjs.toString();
		return unattachedList;
	}

	/**
	 * This will pull back all Attached fields regardless of the Entity in the ReportFieldArray. They are already part of a ReportCategory and will stay there in
	 * final order, only their toggle state will be expanded or collapsed and the generation will come from canvasjs.
	 * 
	 * @param form
	 * @param isNewReport
	 * @param bi
	 * @return
	 */
	public static String generateAttachedFieldListForAjax(MIForm form, boolean isNewReport, com.brinorix.util.BrowserInfo bi) {
		String topList = null;
		StringBuffer canvasjs = new StringBuffer();
		try {
			com.brinorix.util.OrgCache oc = com.brinorix.util.OrgCache.getInstance();
			HashMap categoryMap = new HashMap();
			int catViewLevel = 0;
			RefCodeUtilBean fieldCategoryBean = null;
			ArrayList categoryList = new ArrayList();
			ArrayList usedCats = new ArrayList();
			// For a new report, categories come from the groups its fields use. For an existing
			// report, they come from the relationships of the view's category.
			if (isNewReport) {
				categoryList = new ArrayList();
			} else {
				categoryList = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "VIEWCATEGORY", form.getRvb().getCategoryCode(),
						"FIELDCATEGORY");
			}
			if ("PROCEDURE".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.storedprocedurefilters")));
			}
			if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.thirdparty.filters")));
			}
			boolean hasNamedSets = false;
			for (Iterator it = form.getTemplateMap().values().iterator(); it.hasNext();) {
				ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
				if (rft.getGroupCode() == null) {
					continue;
				}

				if (categoryMap.get(rft.getGroupCode()) == null) {
					categoryMap.put(rft.getGroupCode(), new ArrayList());
				}
				if (isNewReport) {
					// collect the unique categories used by the fields.
					if ("NAMEDSET".equals(rft.getRefRltshpTypeCode())) {
						hasNamedSets = true;
					} else if (!usedCats.contains(rft.getGroupCode())) {
						fieldCategoryBean = oc.getOrgRefCode(form.getIpOrg(), "FIELDCATEGORY", rft.getGroupCode());
						categoryList.add(fieldCategoryBean);
						usedCats.add(rft.getGroupCode());
					}
				}
				((ArrayList) categoryMap.get(rft.getGroupCode())).add(rft);
			}
			if (isNewReport) {
				if (hasNamedSets) {
					categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "NAMEDSETS", UtilString.getResourceString("mi.text.olap.named.sets"), null,
							form.getIpOrg().toString()));
				}
				// New-report categories are sorted by code (Value2), not by display text.
				Collections.sort(categoryList, new UtilComparator("Value2"));
			}
			// all our fields have now been mapped to folders.
			ReportFieldTemplateBean rft = null;
			RefCodeUtilBean category = null;
			String divName = null;
			for (int i = 0; i < categoryList.size(); i++) {
				boolean expand = false;
				category = (RefCodeUtilBean) categoryList.get(i);
				divName = "Div|" + category.getValue2();
				String className = "i4DestinationContainer";
				if ("PROCEDURE".equals(form.getRvb().getViewTypeCode()) && category.getValue2().equals("FILTER"))
					className = "i4StaticContainer";
				// A category is expanded only when its toggle is exactly "open". The status input
				// below, however, reports "open" for any value other than null or "closed".
				expand = form.getCategoryToggle().get(divName) != null && form.getCategoryToggle().get(divName).equals("open");
				canvasjs.append("<div class=\"").append(className).append("\" ").append("id=\"").append(divName).append("\">\n");
				canvasjs.append("<input type=\"hidden\" id=\"").append(divName).append("Status\" name=\"categoryToggle(").append(divName).append(")\" value=\"");
				if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed")) {
					canvasjs.append("open");
				} else {
					canvasjs.append("closed");
				}
				canvasjs.append("\">\n");
				if (expand) {
					// An expanded category is rendered in full here, with its Loaded flag set to
					// true. A collapsed one gets only its header and Loaded=false, so its fields
					// can be fetched later through generateAttachedFieldListForCategory.
					canvasjs.append(MIViewProcess.generateAttachedFieldListForCategory(form, isNewReport, bi, category.getValue2()));
					canvasjs.append("</div>\n");
				} else {
					canvasjs.append("<input type=\"hidden\" id=\"").append(divName).append("Loaded\" name=\"categoryToggle(").append(divName).append(")\" value=\"false\" />");
					ArrayList array = (ArrayList) categoryMap.get(category.getValue2());
					canvasjs.append("<div>");
					// A toggle link appears only when the category has fields. Otherwise a
					// 14-pixel spacer keeps the folder icon aligned.
					if (array != null && array.size() > 0) {
						canvasjs.append("<a href=\"javascript:toggleCategory('").append(divName).append("');\">");
						canvasjs.append("<img src=\"images/viewbuilder/");
						if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed")) {
							canvasjs.append("collaps");
						} else {
							canvasjs.append("expand");
						}
						canvasjs.append(".gif\" border=\"0\" id=\"").append(divName).append("Toggle\"></a>\n");
					} else {
						canvasjs.append("<img src=\"images/spacer.gif\" width=\"14\">");
					}
					canvasjs.append("<img src=\"images/icon_folder");
					if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed")) {
						canvasjs.append("_open");
					} else {
						canvasjs.append("_closed");
					}
					canvasjs.append(".png\" border=\"0\" id=\"").append(divName).append("Folder\">\n");

					canvasjs.append(UtilString.makeHtmlSafe(category.getValue3())).append("\n</div>\n");
					canvasjs.append("</div>\n");
				}
			}
			// Cube views get no edit-categories link.
			if (!"CUBE".equals(form.getRvb().getViewTypeCode())) {
				canvasjs.append("<div class=\"i4bodytext\" id=\"divShowCat\">")
						.append("<img src=\"images/spacer.gif\" width=\"14\"> <a href=\"javascript:editCategories()\"><img src=\"images/icon_folder_calc_closed.png\" border=\"0\"></a>\n")
						.append("<a href=\"javascript:editCategories();\">").append(UtilString.getResourceString("mi.text.editcat")).append("</a></div>");
			}
			topList = canvasjs.toString();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		return topList;
	}

	/**
	 * @param form
	 * @param isNewReport
	 * @param bi
	 * @param expandedCategory - the category whose fields are listed.
	 * @return
	 */
	public static String generateAttachedFieldListForCategory(MIForm form, boolean isNewReport, com.brinorix.util.BrowserInfo bi, String expandedCategory) {
		StringBuffer fieldHTMLList = new StringBuffer();
		try {
			com.brinorix.util.OrgCache oc = com.brinorix.util.OrgCache.getInstance();
			RefCodeUtilBean fieldCategoryBean = null;
			ArrayList categoryList = new ArrayList();
			ArrayList usedCats = new ArrayList();
			ArrayList arrayDisplay = new ArrayList();
			RefCodeUtilBean expandedCategoryRBean = null;
			if (isNewReport) {
				categoryList = new ArrayList();
			} else {
				categoryList = oc.getOrgRltshpList(form.getIpOrg(), "PRIMARY", "VIEWCATEGORY", form.getRvb().getCategoryCode(),
						"FIELDCATEGORY");
			}
			if ("PROCEDURE".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.storedprocedurefilters")));
			}
			if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode())) {
				categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "FILTER", UtilString.getResourceString("mi.text.thirdparty.filters")));
			}
			boolean hasNamedSets = false;
			for (Iterator it = form.getTemplateMap().values().iterator(); it.hasNext();) {
				ReportFieldTemplateBean rft = (ReportFieldTemplateBean) it.next();
				if (rft.getGroupCode() == null) {
					continue;
				}
				// Only fields in the expanded category are collected, so usedCats can hold at most
				// this one code.
				if (rft.getGroupCode().equals(expandedCategory)) {
					if (isNewReport) {
						// collect the unique categories used by the fields.
						if ("NAMEDSET".equals(rft.getRefRltshpTypeCode())) {
							hasNamedSets = true;
						} else if (!usedCats.contains(rft.getGroupCode())) {
							fieldCategoryBean = oc.getOrgRefCode(form.getIpOrg(), "FIELDCATEGORY", rft.getGroupCode());
							categoryList.add(fieldCategoryBean);
							usedCats.add(rft.getGroupCode());
						}
					}
					arrayDisplay.add(rft);
				} else {
					continue; // not looking at this categories stuff now.
				}
			}
			if (isNewReport) {
				if (hasNamedSets) {
					categoryList.add(new RefCodeUtilBean("FIELDCATEGORY", "NAMEDSETS", UtilString.getResourceString("mi.text.olap.named.sets"), null, form
							.getIpOrg().toString()));
				}
				Collections.sort(categoryList, new UtilComparator("Value2"));
			}
			if (arrayDisplay != null) {
				// all our fields have now been mapped to folders.
				ReportFieldTemplateBean[] fieldsArray = new ReportFieldTemplateBean[arrayDisplay.size()];
				arrayDisplay.toArray(fieldsArray);
				// Fields are sorted by SortOrder first, and for new reports hierarchies are then
				// arranged on that sorted list.
				UtilArray.sortArray(fieldsArray, new UtilComparator("SortOrder"));
				arrayDisplay = new ArrayList(Arrays.asList(fieldsArray));
				String divName = null;
				// expandedCategory must match the code of an entry in categoryList. If it does
				// not, expandedCategoryRBean stays null, the next line throws, and the method
				// returns null.
				for (RefCodeUtilBean iter : (ArrayList<RefCodeUtilBean>) categoryList) {
					if (iter.getValue2().equals(expandedCategory)) {
						expandedCategoryRBean = iter;
					}
				}
				divName = "Div|" + expandedCategoryRBean.getValue2();
				if (isNewReport) {
					orderHierarchies(arrayDisplay);
				}
				fieldHTMLList.append("<input type=\"hidden\" id=\"").append(divName).append("Status\" name=\"categoryToggle(").append(divName).append(")\" value=\"");
				// This fragment is always written open and loaded, whatever the stored toggle
				// says. Only the folder icon still checks the toggle.
				fieldHTMLList.append("open");
				fieldHTMLList.append("\">\n");
				fieldHTMLList.append("<input type=\"hidden\" id=\"").append(divName).append("Loaded\" name=\"categoryToggle(").append(divName).append(")\" value=\"true\" />");
				fieldHTMLList.append("<div>");
				if (arrayDisplay != null && arrayDisplay.size() > 0) {
					fieldHTMLList.append("<a href=\"javascript:toggleCategory('").append(divName).append("');\">");
					fieldHTMLList.append("<img src=\"images/viewbuilder/");
					fieldHTMLList.append("collaps");
					fieldHTMLList.append(".gif\" border=\"0\" id=\"").append(divName).append("Toggle\"></a>\n");
				} else {
					fieldHTMLList.append("<img src=\"images/spacer.gif\" width=\"14\">");
				}
				fieldHTMLList.append("<img src=\"images/icon_folder");
				if (form.getCategoryToggle().get(divName) != null && !form.getCategoryToggle().get(divName).equals("closed") && arrayDisplay.size() != 0) {
					fieldHTMLList.append("_open");
				} else {
					fieldHTMLList.append("_closed");
				}
				fieldHTMLList.append(".png\" border=\"0\" id=\"").append(divName).append("Folder\">\n");
				fieldHTMLList.append(UtilString.makeHtmlSafe(expandedCategoryRBean.getValue3())).append("\n</div>\n");
				// this walks and actually adds the ReportFieldTemplateBeans and their titles and images.
				appendFieldTemplateRows(arrayDisplay, fieldHTMLList, form, false, isNewReport, divName, bi, expandedCategoryRBean, null);
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		return fieldHTMLList.toString();
	}

}
