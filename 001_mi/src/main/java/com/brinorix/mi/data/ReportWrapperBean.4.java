package com.brinorix.mi.data;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.DatePeriod;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.log4j.Category;

public class ReportWrapperBean implements Serializable {
	static Category log = Category.getInstance(ReportWrapperBean.class.getName());
	
	private Map<Integer,ReportWrapperBean> relatedReports = null;
	
	private ConcurrentHashMap<Object, ReportFilterBean> overrideFilters = null;
	private ConcurrentHashMap<Object, ReportFilterBean> overrideParamFilters = null;
	
	public String getFilterDisplayString(ReportFilterBean filter, String summaryType, LanguageInfo li, boolean pdfOutput) {
		try {
			
			ReportFieldTemplateBean tmplBn = null;
			String fieldLabel=null;

			if (filter.getFieldId() != null) {
				tmplBn = getTemplateForField(filter.getFieldId());
			} else {
				tmplBn = getTemplateForFilter(filter.getFilterId());
			}
			// Plain FILTER templates get no display text unless they act as a parameter or
			// optional filter.
			if ("FILTER".equals(tmplBn.getFieldTypeCode()) && 
				!"PARAMETER".equals(tmplBn.getRefRltshpTypeCode()) &&
				!"OPTIONALFILTER".equals(tmplBn.getRefRltshpTypeCode())) {
				return "";
			}

			if (isDragDropSql() && filter.isAccessFilter()) {
				for (RefCodeUtilBean afBean: getAccessFilters(Const.UNO)) {
					if (filter.getValueDataTwo().equals(afBean.getValue2())) {
						return UtilString.getResourceString("mi.text.access.filter.name", 
										new Object[] {afBean.getValue3()});
					}
				}
			}

			// These operators carry no value to show.
			if ("ISNULL".equals(filter.getColumnOperator()) ||
				"ISNOTNULL".equals(filter.getColumnOperator()) ||
				"ISEMPTYSTRING".equals(filter.getColumnOperator()) ||
				"ISNOTEMPTYSTRING".equals(filter.getColumnOperator()) || 
				"MINIMUMDATE".equals(filter.getColumnOperator()) ||
				"MAXIMUMDATE".equals(filter.getColumnOperator())) {
				
				return "";
				
			} else if ("COMPARECOLUMN".equals(summaryType) ||
					"EQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"NOTEQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"LESSCOLUMN".equals(filter.getColumnOperator()) ||
					"GREATERCOLUMN".equals(filter.getColumnOperator()) ||
					"LESSEQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"GREATEREQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"CONTAINSGEOMETRY".equals(filter.getColumnOperator()) ||
					"TOUCHESGEOMETRY".equals(filter.getColumnOperator()) ||
					"WITHINGEOMETRY".equals(filter.getColumnOperator()) ||
					"OVERLAPSGEOMETRY".equals(filter.getColumnOperator()) ||
					"CROSSESGEOMETRY".equals(filter.getColumnOperator()) ||
					"INTERSECTSGEOMETRY".equals(filter.getColumnOperator())) {

				// Column and geometry comparisons show the other field's name instead of a value.
				fieldLabel = getFieldDisplayName(filter.getCompareFieldId(), li);
				return fieldLabel;
				
			} else if ("ALERT".equals(filter.getFilterAlertCode()) ||
					"SIMPLEALERT".equals(filter.getFilterAlertCode())) {
				// alert filters always show their values, never the prompt marker
			} else if (filter.isUserPrompt(tmplBn, this)) {
				return "[" + UtilString.getResourceString("mi.text.userprompt") + "]";
			}
			
			boolean betweenCond = ("BETWEEN".equals(filter.getColumnOperator()) ||
									"NOTBETWEEN".equals(filter.getColumnOperator())); 
			boolean inlistCond = ("INLIST".equals(filter.getColumnOperator()) ||
					"NOTINLIST".equals(filter.getColumnOperator()));
				
			StringBuffer filterText= new StringBuffer();

			boolean hasPredef=false;
			ReportFieldBean rptFldBn = null;
			if (filter.getFieldId() != null && !Const.ZERO.equals(filter.getFieldId())) {
				rptFldBn = getFields().get(filter.getFieldId());
			}
			
			if ("PERCENTOFTOTAL".equals(summaryType) || 
				"PERCENTOFMAX".equals(summaryType) || 
				"PERCENTOFCOLUMN".equals(summaryType)) {

				try {
					BigDecimal bd1 = new BigDecimal(filter.getValueDataOne());
					// Percent values keep up to two decimals, rounded half up: "12.345" shows as
					// "12.35%", "5" as "5%". A value that does not parse stops the text at what
					// was built so far.
					if (bd1.scale() > 2) {
						bd1 = bd1.setScale(2, RoundingMode.HALF_UP);
					}
					filterText.append(bd1.toString()).append("%");
					
					if (betweenCond) {
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.and"));
						filterText.append(" ");					
						BigDecimal bd2 = new BigDecimal(filter.getValueDataTwo());
						if (bd2.scale() > 2) {
							bd2 = bd2.setScale(2, RoundingMode.HALF_UP);
						}
						filterText.append(bd2.toString()).append("%");
					}
					
					if ("PERCENTOFTOTAL".equals(summaryType)) {
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.of.total"));
					} else if ("PERCENTOFMAX".equals(summaryType)) {
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.of.max"));
					} else if ("PERCENTOFCOLUMN".equals(summaryType)) {
						fieldLabel = getFieldDisplayName(filter.getCompareFieldId(), li);
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.of.fieldname", 
								new Object[] {fieldLabel}));
					}
				} catch (Exception ex) {
					
				}
				return filterText.toString();
			}
			
			hasPredef = filter.isPredefDate(tmplBn, this);
			if (rptFldBn != null && OrgRefCodeFormatter.class.getName().equals(rptFldBn.getCustomDataType())) {
				if (!UtilString.isNullOrEmpty(filter.getValueDataOne())) {
					filterText.append(filter.getValueDataOne());
				}
			} else if (hasPredef && (filter.getGroupDescription() == null ||  
					filter.getGroupDescription().trim().length() == 0)) {
				if(filter.canUseBetweenDatePredef()){
					// Between periods are looked up first, then between-time periods; an unknown
					// key adds nothing.
					DatePeriod dp = (DatePeriod) PredefDateUtil.getInstance().getAllBetweenPeriods().get(filter.getValueDataOne());
					if(dp != null){
						filterText.append(dp.getName());
					} else{
						DatePeriod dptm = (DatePeriod) PredefDateUtil.getInstance().getAllBetweenTimePeriods().get(filter.getValueDataOne());
						if(dptm != null){
							filterText.append(dptm.getName());
						} 
					}
				} else if(filter.canUseSingleDatePredef()){
					DatePeriod dp = (DatePeriod) PredefDateUtil.getInstance().getAllSinglePeriods().get(filter.getValueDataOne());
					if(dp != null){
						filterText.append(dp.getName());
					}
				}
			}
			else {
				String valData1;
				valData1 = DataFormatter.formatStringValue(filter.getValueDataOne(), this,
							2, tmplBn, rptFldBn, filter, null, inlistCond, pdfOutput);
				// Falls back to the raw value when formatting yields null or empty text.
				if (UtilString.isNullOrEmpty(valData1)) {
					valData1 = filter.getValueDataOne();
				}
				filterText.append(valData1);
			}
			
			// A predefined period name already covers the whole range, so the second value is
			// shown only for a non-predefined between.
			if (betweenCond && !hasPredef) {
				String valData2;
				filterText.append(" ");
				filterText.append(UtilString.getResourceString("mi.text.and"));
				filterText.append(" ");
				valData2 = DataFormatter.formatStringValue(filter.getValueDataTwo(), this,
						2, tmplBn, rptFldBn, filter, null, inlistCond, pdfOutput);
				filterText.append(valData2);
			}
				
			return filterText.toString();
		} catch (Exception ex) {
			log.error(ex);
			ex.printStackTrace();
			return "";
		}
	}
	
	public String getFilterDisplayHtml(LanguageInfo li) throws Exception {
		return getFilterDisplayHtml(li, getReportFilterList());
	}

	public String getFilterDisplayHtml(LanguageInfo li,
			List<ReportFilterBean> reportFilterList) throws Exception {

		if (reportFilterList == null) {
			return null;
		}
		
		// Copies the list so removing deleted filters leaves the caller's list unchanged. Returns
		// null when no list is given or every filter is marked deleted.
		List<ReportFilterBean> filterList = new ArrayList<ReportFilterBean>(reportFilterList);
		// drop filters marked as deleted
		for (int i = filterList.size() - 1; i >=0; i--) {
			if (((ReportFilterBean) filterList.get(i)).getEBChangeStat() == 3) {
				filterList.remove(i);
			}
		}
		
		if (filterList.size() == 0) {
			return null;
		}
		
		RefCodeList rcl = RefCodeList.getInstance(li);
		StringBuilder sb = new StringBuilder();
		
		TranslationCache lang = TranslationCache.getInstance(li);
		Locale loc = li.getPreferredLanguageLocale();
		if (li.isMultiLanguage()) {
			loc = li.getPreferredLanguageLocale();
		}
		
		ReportWrapperBean reportWrapper;
		Map<Integer, ReportFieldTemplateBean> htmlFieldTemplates=null;
		ReportFieldTemplateBean htmlFieldTemplateBn;
		String tempStr=null;
		Stack<Integer> bkSkStack = new Stack<Integer>();
		Stack<Integer> indentSkStack = new Stack<Integer>();
		int indentStat;
		int globalIdx = 0;
		
		for (int i = 0; i < filterList.size(); i++) {
			ReportFilterBean fltBn = filterList.get(i);
			// A filter on a field from an appended child report is resolved against that subquery
			// report's templates.
			Integer c_relReptId = getAppendChildReportId(fltBn.getFieldId());
			if (c_relReptId == null) {
				reportWrapper = this;
			} else {
				reportWrapper = getSubQueryReports().get(c_relReptId);
			}
			htmlFieldTemplates = reportWrapper.getReportFieldTemplates();
			
			int startBracket = 0;
			int endBracket = 0;
			if (fltBn.getBracketsBefore() != null) {
				startBracket = fltBn.getBracketsBefore().intValue();
			}
			if (fltBn.getBracketsAfter() != null) {
				endBracket = fltBn.getBracketsAfter().intValue();
			}
			
			sb.append("<div class=\"rptFilterLogicText\">\n");
			// The where-clause operator goes before every filter except the first.
			if (i != 0) {
				sb.append(fltBn.getWhereClauseOperator()).append("\n");
			}

			// Each "(" closes the current text div and pushes a shared index so the matching ")"
			// below carries the same bracketIdx. The first bracket of a filter opens two indent
			// divs (recorded as 2), later ones open one (recorded as 1).
			for (int j = 0; j < startBracket; j++) {
				sb.append("<span class=\"rptFilterLogicBracket\" type=\"open\" bracketIdx=\"");
				sb.append(globalIdx).append("\">(</span>");
				sb.append("</div>");
				sb.append("\n");
				bkSkStack.push(globalIdx);
				globalIdx++;
				if (j == 0) {
					sb.append("<div class=\"rptFilterLogicIndent\">\n");
					sb.append("<div class=\"rptFilterLogicIndent\">\n");
					indentStat = 2;
					indentSkStack.push(indentStat);
				} else {
					sb.append("<div class=\"rptFilterLogicIndent\">\n");
					indentStat = 1;
					indentSkStack.push(indentStat);
				}
				sb.append("<div class=\"rptFilterLogicText\">\n");
			}

			htmlFieldTemplateBn = htmlFieldTemplates.get(fltBn.getFieldTemplateId());
			// Plain FILTER templates show only the field name, with no operator or value.
			if ("FILTER".equals(htmlFieldTemplateBn.getFieldTypeCode()) && 
					!"PARAMETER".equals(htmlFieldTemplateBn.getRefRltshpTypeCode()) &&
					!"OPTIONALFILTER".equals(htmlFieldTemplateBn.getRefRltshpTypeCode())) {
				sb.append("<span class=\"rptFilterLogicIdentifier\">")
				.append(UtilString.escapeText(lang.getViewFieldName(getReportView().getPublishUUID(), 
						htmlFieldTemplateBn.getFieldTemplateId(), htmlFieldTemplateBn.getShortDescription()), "xml"))
						.append("</span>");
				sb.append("\n");
				
			} else {
				sb.append("<span class=\"rptFilterLogicIdentifier\">");
				boolean hasAggregFunc = false;
				if (fltBn.getGroupDescription() != null &&
						fltBn.getGroupDescription().trim().length() > 0) {
					sb.append(UtilString.escapeText(rcl.getRefCodeDesc("GROUPFUNCTION", fltBn.getGroupDescription()), "xml"));
					sb.append("(");
					hasAggregFunc = true;
				}
				sb.append(UtilString.escapeText(lang.getViewFieldName(getReportView().getPublishUUID(), 
						htmlFieldTemplateBn.getFieldTemplateId(), htmlFieldTemplateBn.getShortDescription()), "xml"));
				if (hasAggregFunc) {
					sb.append(")");
				}
				sb.append("</span>");
				sb.append("\n");
				sb.append(UtilString.escapeText(rcl.getRefCodeDesc("OPERATOR", fltBn.getColumnOperator()), "xml")).append("\n");
			
				// A link filter shows the compared field's name instead of a value; a null name is
				// left out.
				if ("LINKFILTER".equals(fltBn.getColumnOperator())) {
					tempStr = getFilterDisplayName(fltBn.getCompareFieldId(), li);
					if (tempStr != null) {
						sb.append("<span class=\"rptFilterLogicIdentifier\">")
						.append(UtilString.escapeText(tempStr, "xml"))
						.append("</span>");
						sb.append("\n");
					}
				} else {
					sb.append("<span class=\"rptFilterLogicIdentifier\">")
					.append(UtilString.escapeText(fltBn.getDisplayString(this, null, loc), "xml"))
					.append("</span>");
					sb.append("\n");
				}
			}
			sb.append("</div>").append("\n");
			
			// Pops in LIFO order, so the last opened bracket closes first. Closing brackets must
			// not outnumber those already opened, or pop throws EmptyStackException. A recorded
			// indent of 2 needs the extra closing div after the ")".
			for (int j = 0; j < endBracket; j++) {
				sb.append("</div>").append("\n");
				int bkSk = bkSkStack.pop().intValue();
				sb.append("<div class=\"rptFilterLogicText\">");
				sb.append("<span class=\"rptFilterLogicBracket\" type=\"close\" bracketIdx=\"");
				sb.append(bkSk).append("\">)</span>");
				sb.append("</div>");
				sb.append("\n");
				
				indentStat = indentSkStack.pop().intValue();
				if (indentStat == 2) {
					sb.append("</div>").append("\n");
				}
				
			}
		}
		
		
		return sb.toString();
	}
	
	public boolean hasFilters() {
		if (getFilters() != null && getFilters().size() > 0) {
			return true;
		}

		if (getParamFilters() != null && getParamFilters().size() > 0) {
			return true;
		}

		ReportWrapperBean rw;
		// Looks through subquery reports recursively, so a filter anywhere below makes the report
		// count as filtered.
		for (ReportAssociateBean acb : getSubQueryList()) {
			rw = (ReportWrapperBean)relatedReports.get(acb.getChildReportId());
			if (rw.hasFilters()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAdvFunctionParameterFilters() {
		// True as soon as any prompted-parameter collection, here or in a subquery report, is
		// non-empty.
		for (AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection o : getAdvFuncUserPromptedParams()) {
            if (o.size() > 0) return true;
        }
		
		for (ReportWrapperBean rptWrp : getSubQueryReports().values()) {
			if (rptWrp.hasAdvFunctionParameterFilters()) {
				return true;
			}
		}
		return false;
	}

	public void resetPromptFilter(Integer filterId) {
		if (getFilters() == null) {
			return;
		}
		if ("JASPER".equals(getReportHeader().getActionFamilyCode())) {
			// For Jasper and BIRT the filter map holds the engine's parameter objects, so a new
			// filter bean is built from them. The description falls back to the parameter name.
			JRParameter  param = (JRParameter) getFilters().get(filterId);
			if (param == null) {
				return;
			}
			ReportFilterBean bn = new ReportFilterBean();
			bn.setReportId(getReportId());
			bn.setFilterId(filterId);
			if (param.getDescription() == null || param.getDescription().trim().length() == 0) {
				bn.setFilterAltDescription(param.getName());
			} else {
				bn.setFilterAltDescription(param.getDescription());
			}
			// Value classes not listed leave the converted data type unset.
			if (String.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("TEXT");
			} else if (BigDecimal.class.equals(param.getValueClass()) || Float.class.equals(param.getValueClass()) || Double.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("NUMERIC");
			} else if (Boolean.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("BOOLEAN");
			} else if (Integer.class.equals(param.getValueClass()) || Long.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("NUMERIC");
			} else if (Date.class.equals(param.getValueClass()) || java.util.Date.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("DATE");
			} else if (Time.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("TIME");
			} else if (Timestamp.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("TIMESTAMP");
			}
			
			// The filter id doubles as the sort order, so prompts follow id order.
			bn.setSortOrder(filterId);
			setPromptFilter(bn);
		} else if ("BIRT".equals(getReportHeader().getActionFamilyCode())) {
			BirtReportParameter param = (BirtReportParameter) getFilters().get(filterId);
			if (param == null) {
				return;
			}
			ReportFilterBean bn = new ReportFilterBean();
			bn.setReportId(getReportId());
			bn.setFilterId(filterId);
			
			if (param.getDisplayName() == null || param.getDisplayName().trim().length() == 0) {
				bn.setFilterAltDescription(param.getName());
			} else {
				bn.setFilterAltDescription(param.getDisplayName());
			}
			// BIRT prompts always use EQUAL, and INTEGER keeps its own type here while Jasper maps
			// Integer and Long to NUMERIC.
			bn.setColumnOperator("EQUAL");
			switch (param.getDataType()) {
			case BOOLEAN:
				bn.setConvertedDataType("BOOLEAN");
				break;
			case TEXT:
				bn.setConvertedDataType("TEXT");
				break;
			case DATE:
				bn.setConvertedDataType("DATE");
				break;
			case INTEGER:
				bn.setConvertedDataType("INTEGER");
				break;
			case DECIMAL:
				bn.setConvertedDataType("NUMERIC");
				break;
			default:
				break;
			}
			
			bn.setSortOrder(filterId);
			setPromptFilter(bn);
		} else {
			// Looks in regular filters, then parameter filters, then advanced-function prompted
			// parameters; filters that are not user prompts are left alone.
			ReportFilterBean bn = getFilterBean(filterId);
			if (bn == null) {
				bn = getParamFilterBean(filterId);
			}
            if (bn == null) {
                bn = (ReportFilterBean) getAdvFuncUserPromptedParams().getAllFilters().get(filterId);
            }
			if (bn == null) {
				return;
			}
			if (!bn.isUserPrompt(this)) {
				return;
			}
			// Works on a copy, so the override does not change the stored filter definition.
			bn = bn.duplicate();
			
			if (bn.isParameter()) {
				ReportFormatBean rfb = null;
				ReportFieldTemplateBean tbn = getTemplateForParamFilter(bn.getFilterId());

				// A DEFVALUE format takes precedence over the template's SQL clause as the
				// default.
				rfb = getFormatForParamFilter(bn.getFilterId(), "DEFVALUE");
				String sqlDateStr=null;
				
				if (rfb == null) {
					sqlDateStr = tbn.getSQLClause();
				} else {
					sqlDateStr= rfb.getFormatCode();
				}
				
				// resolve defaults of the form SYSDATE+n / SYSDATE-n to a concrete date
				if(sqlDateStr != null){
					// The whole string must match, so "SYSDATE-7" becomes today minus seven days,
					// while "SYSDATE" alone or text around the expression is kept verbatim. More
					// digits than an int holds make parseInt throw NumberFormatException.
					Pattern pt = Pattern.compile("SYSDATE(\\+|\\-)(\\d+)");
					Matcher m = pt.matcher(sqlDateStr);
					if(m.matches()){
						Calendar cal = new GregorianCalendar();
						int op = Integer.parseInt(m.group(2));
						if("-".equals(m.group(1))){
							op = -op;
						}
						cal.add(Calendar.DAY_OF_YEAR,op);
						
						// TIMESTAMP parameters get the yyyy-mm-dd hh:mm:ss.fffffffff form of
						// Timestamp.toString; all others get the yyyy-mm-dd form of java.sql.Date.
						if("TIMESTAMP".equals(tbn.getDataTypeCode())){
							sqlDateStr = new Timestamp(cal.getTimeInMillis()).toString();
						} else {
							sqlDateStr = new Date(cal.getTimeInMillis()).toString();
						}
					}
				}
				
				bn.setValueDataOne(sqlDateStr);
				// A null or blank default marks the parameter as ignored.
				if(sqlDateStr == null){
					bn.setIgnore(true);
				}else if(sqlDateStr.trim().length() == 0){
					bn.setIgnore(true);
				}
				setParamPromptFilter(bn);
			} else {
				// A prompt without a default value is marked as ignored.
				if (bn.getValueDataOne() == null || bn.getValueDataOne().trim().length() == 0) {
					bn.setIgnore(true);
				}
				setPromptFilter(bn);
			}
		}
	}
	
	public void resetPromptFilters() {
		// Override maps are replaced with empty ones before any prompt filter is reset. Only
		// direct subquery reports are cleared, and missing ones are skipped.
		overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
		overrideParamFilters = new ConcurrentHashMap<Object, ReportFilterBean>();

		ReportWrapperBean rw;
		for (ReportAssociateBean acb : getSubQueryList()) {
			rw = (ReportWrapperBean)relatedReports.get(acb.getChildReportId());
			if (rw != null) {
				rw.overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
				rw.overrideParamFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
			}
		}

		if ("JASPER".equals(getReportHeader().getActionFamilyCode()) ||
				"BIRT".equals(getReportHeader().getActionFamilyCode())) {
			if (getFilters() == null) {
				return;
			}
			// For Jasper and BIRT every entry is a prompt parameter, so all are reset.
			for (Integer i : (Set<Integer>) getFilters().keySet()) {
				resetPromptFilter(i);
			}
		} else {
			for (ReportFilterBean bn : (ArrayList<ReportFilterBean>) getAllFilters()) {
				if (bn.isUserPrompt(this)) {
					resetPromptFilter(bn.getFilterId());
				}
			}
			
			for (ReportFilterBean bn : getAllParamFilters()) {
				if (bn.isUserPrompt(this)) {
					resetPromptFilter(bn.getFilterId());
				}
			}
		}
	}
	
	public ReportViewLevelFilterGroupBean getViewLevelGroupForFilter(Integer filterId) {
		for (ReportViewLevelFilterGroupBean vlv : getViewLevelFilterGroups().values()) {
			// Matches the filter id against the group id; returns null when no group matches.
			if (filterId.equals(vlv.getViewLevelGroupId())) {
				return vlv;
			}
		}
		return null;
	}
	
}
