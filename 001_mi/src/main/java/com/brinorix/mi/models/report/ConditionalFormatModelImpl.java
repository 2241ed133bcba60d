/*
 * Builds the data a conditional-format editor needs for one report field, reading everything from
 * a ReportWrapperBean and the field it looks up at construction. Getters for the current settings
 * read the field's first alert and fall back to defaults (CELL, TRAFFICLIGHTS, VALUE, SIMPLEALERT)
 * when it has none. getCustomValues assembles the option lists keyed by form name. It calls
 * getAlertValueTypeCode, getAlertDisplayType and getAlertFormatCode so that the offered operators,
 * value types and icons follow the stored settings, and it relies on getOperators and
 * makeMatchingFields to filter reference-code lists. Display names come from the TranslationCache
 * obtained for the session, and no method here reassigns the fields set in the constructor.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.custom.format.DatePartFormatter;
import com.brinorix.mi.custom.format.LinkFormatter;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.custom.format.RawFormatter;
import com.brinorix.mi.custom.format.TimeFormatter;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.IconSet;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.process.TextProcess;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.util.Log;

/**
 * Model supplying the data for the conditional format settings of a report field.
 */
public class ConditionalFormatModelImpl implements ConditionalFormatModel {
	/**
	 * The wrapper is dereferenced by almost every method, so it must not be null.
	 */
	ReportWrapperBean rwb = null;
	Integer fieldId = null;
	SessionBean sb = null;
	TranslationCache tc = null;
	/**
	 * Set once in the constructor and null when fieldId is not a key of the wrapper's field map;
	 * most getters check it and fall back to a default value.
	 */
	ReportFieldBean rfb = null;
	
	/** 
	 * @param rwb - Report Wrapper Bean
	 * @param sb - Session Bean
	 * @param fieldId - Report Field ID 
	 */
	public ConditionalFormatModelImpl(ReportWrapperBean rwb, SessionBean sb, Integer fieldId) {
		// The order matters only in that tc and rfb depend on sb and fieldId, which are assigned
		// first.
		this.rwb= rwb;
		this.fieldId = fieldId;
		this.sb = sb;
		tc = TranslationCache.getInstance(sb);
		
		// A missing fieldId leaves rfb null rather than throwing, which the null checks elsewhere
		// rely on.
		rfb = rwb.getFields().get(fieldId);
	}
	
	/**
	 * @return the Report Id
	 */
	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}
	
	/**
	 * @return A list of Conditional Format Objects
	 */
	@Override
	public ArrayList<ConditionalFormatObject> getAlertList(){
		// Only alerts of type SIMPLEALERT become objects; advanced alerts are served by
		// getAdvancedList instead.
		ArrayList<ConditionalFormatObject> objs = new ArrayList<ConditionalFormatObject>();
		
		ConditionalFormatObject co = null;
		
		if(rfb != null) {
			for(ReportAlertBean bean : rfb.getAlerts()) {
				
				if(!"SIMPLEALERT".equals(bean.getAlertType())) {
					continue;
				}
				
				// Rule, values, unit and list elements come from the first logic filter only; an
				// alert with no filters is still added, carrying just its style code and id.
				co = new ConditionalFormatObject();
				co.setStyleCode(bean.getColourCode());
				
				if(bean.getLogicFilters()!= null && bean.getLogicFilters().size() > 0) {
					co.setRuleCode(bean.getLogicFilters().get(0).getColumnOperator());
					co.setValueOne(bean.getLogicFilters().get(0).getValueDataOne());
					co.setValueTwo(bean.getLogicFilters().get(0).getValueDataTwo());
					co.setValueUnitCode(bean.getLogicFilters().get(0).getValueUnitCode());
					co.setListElements(bean.getLogicFilters().get(0).getListElements());
				}
				
				co.setConditionalId(bean.getAlertId());
				boolean compare = "COMPARECOLUMN".equals(bean.getValueTypeCode());
				// For example, an alert whose value type is PERCENTOFMAX gets percent true and
				// compare false, COMPARECOLUMN gives the reverse, and VALUE leaves both false.
				co.setPercent("PERCENTOFCOLUMN".equals(bean.getValueTypeCode()) || "PERCENTOFTOTAL".equals(bean.getValueTypeCode()) || "PERCENTOFMAX".equals(bean.getValueTypeCode()));
				co.setCompare(compare);
				objs.add(co);
			}
		}
		
		return objs;
	}
	
	/**
	 * @return the Alert Display Type
	 */
	@Override
	public String getAlertDisplayType() {
		// Reads the first alert whatever its type; a field with no alerts reports CELL.
		if(rfb != null && rfb.getAlerts() != null && rfb.getAlerts().size() > 0) {
			return rfb.getAlerts().get(0).getDisplayType();
		}
		return "CELL";
	}

	/**
	 * @return the Alert Format Code
	 */
	@Override
	public String getAlertFormatCode() {
		if(rfb != null && rfb.getAlerts() != null && rfb.getAlerts().size() > 0) {
			String formatCode = rfb.getAlerts().get(0).getFormatCode();
			// A stored null or empty code is treated the same as having no alert, so the editor
			// always has an icon set to show.
			if(UtilString.isNullOrEmpty(formatCode)) {
				formatCode = "TRAFFICLIGHTS";
			}
			
			return formatCode;
		}
		return "TRAFFICLIGHTS";
	}


	/**
	 * @return the Value Type Code
	 */
	@Override
	public String getAlertValueTypeCode() {
		if(rfb != null && rfb.getAlerts() != null && rfb.getAlerts().size() > 0) {
			return rfb.getAlerts().get(0).getValueTypeCode();
		}
		return "VALUE";
	}
	
	/**
	 * @return the Compare Field ID
	 */
	@Override
	public Integer getAlertCompareFieldId() {
		// Assumes the first alert has at least one logic filter whenever an alert exists.
		if(rfb != null && rfb.getAlerts() != null && rfb.getAlerts().size() > 0) {
			return rfb.getAlerts().get(0).getLogicFilters().get(0).getCompareFieldId();
		}
		return null;
	}
	
	
	/**
	 * @return the Conditional Format title
	 */
	@Override
	public String getAlertTitle() {
		Integer textId = 0;
		// The mapped format may hold a numeric text id or literal text. "12" loads text 12;
		// "Sales" fails to parse and is returned as is; null or empty fails to parse, leaves
		// textId at 0 and yields ""; "0" also yields "".
		String title = rwb.getMappedFormat("TITLE||ALERTTITLE");
		
		try {
			textId = Integer.parseInt(title);
		}catch(Exception e) {
			if(!UtilString.isNullOrEmpty(title)) {
				return title;
			}
		}
		
		if(textId != 0) {
			TextEntityBean teb = new TextEntityBean();
			TextProcess.loadText(teb, textId);
			return teb.getText();
		}
		
		return "";
	}
	
	/**
	 * @return the Conditional Format description
	 */
	@Override
	public String getAlertDesc() {
		Integer textId = 0;
		// Same id-or-literal rule as getAlertTitle, read from the ALERTDESC mapping.
		String title = rwb.getMappedFormat("TITLE||ALERTDESC");
		try {
			textId = Integer.parseInt(title);
		}catch(Exception e) {
			if(!UtilString.isNullOrEmpty(title)) {
				return title;
			}
		}
		
		if(textId != 0) {
			TextEntityBean teb = new TextEntityBean();
			TextProcess.loadText(teb, textId);
			return teb.getText();
		}
		
		return "";
	}
	
	/**
	 * @return the Conditional Format display setting
	 */
	@Override
	public String getAlertDisplay() {
		// Returned exactly as stored in the mapping, with no text lookup.
		return rwb.getMappedFormat("TITLE||ALERTDISPLAY");
	}
	
	/**
	 * @return the Custom Value for Conditional Format section name 
	 */
	public ArrayList<CustomValue<String>> getGeneral() {
		ArrayList<CustomValue<String>> list = new ArrayList<CustomValue<String>>();
		// A single entry with key "0" that carries the localized section title.
		list.add(new CustomValue<String>("0", UtilString.getResourceString("mi.text.conditional.format.general.title")));
		return list;
	}
	
	/**
	 * @return the Custom Value for each Report Field
	 */
	public ArrayList<CustomValue<Integer>> getReportFields() {
		ArrayList<CustomValue<Integer>> list = new ArrayList<CustomValue<Integer>>();
		
		// Only COLUMN fields are listed, and each entry carries the field's sort order as a third
		// value; the list follows the key-set order of the field map. The local rfb hides the
		// field of the same name.
		for(Integer key : rwb.getFields().keySet()) {
			ReportFieldBean rfb = rwb.getFields().get(key);
			
			if(!"COLUMN".equals(rfb.getOutputLocationCode())) {
				continue;
			}
			
			ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb.getFieldId());
			String uuid = rwb.getReportHeader().getPublishUUID();
			// The second name argument is the report view's publish UUID, matching the other calls
			// to getReportFieldName in this class.
			String lang = rwb.getReportView().getPublishUUID();
			String fieldName = tc.getReportFieldName(uuid, rfb, rftb, lang);
			list.add(new CustomValue<Integer>(key, fieldName, rfb.getSortOrder()));
		}
		
		return list;
	}
	
	/**
	 * @return the Custom Value for each Report Row
	 */
	public ArrayList<CustomValue<Integer>> getReportRows() {
		ArrayList<CustomValue<Integer>> list = new ArrayList<CustomValue<Integer>>();
		
		for(Integer key : rwb.getFields().keySet()) {
			ReportFieldBean rfb = rwb.getFields().get(key);
			
			// Same construction as getReportFields, but for ROW fields and without a sort order.
			if(!"ROW".equals(rfb.getOutputLocationCode())) {
				continue;
			}
			
			ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb.getFieldId());
			String uuid = rwb.getReportHeader().getPublishUUID();
			String lang = rwb.getReportView().getPublishUUID();
			String fieldName = tc.getReportFieldName(uuid, rfb, rftb, lang);
			list.add(new CustomValue<Integer>(key, fieldName));
		}
		
		return list;
	}
	
	/**
	 * @return the Custom Value for each Report Measure
	 */
	public ArrayList<CustomValue<Integer>> getReportMeasures() {
		ArrayList<CustomValue<Integer>> list = new ArrayList<CustomValue<Integer>>();
		
		for(Integer key : rwb.getFields().keySet()) {
			ReportFieldBean rfb = rwb.getFields().get(key);
			
			// Both MEASURE and ROWMEASURE fields count as measures.
			if(!"MEASURE".equals(rfb.getOutputLocationCode()) && !"ROWMEASURE".equals(rfb.getOutputLocationCode())) {
				continue;
			}
			
			ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb.getFieldId());
			String uuid = rwb.getReportHeader().getPublishUUID();
			String lang = rwb.getReportView().getPublishUUID();
			String fieldName = tc.getReportFieldName(uuid, rfb, rftb, lang);
			list.add(new CustomValue<Integer>(key, fieldName));
		}
		
		return list;
	}
	
	/**
	 * @return a Map containing various CustomValue lists
	 */
	public Map<String,ArrayList<CustomValue>> getCustomValues() {
		
		// Looks the field up again, hiding the instance field; it gives the same bean unless the
		// wrapper's map has changed since construction.
		ReportFieldBean rfb = rwb.getFields().get(fieldId);
		Map<String,ArrayList<CustomValue>> map = new HashMap<String,ArrayList<CustomValue>>();
		ArrayList<CustomValue> list = new ArrayList<CustomValue>();
		
		boolean isPivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
		
		ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
		// The effective type starts as the converted data type and is overridden by the custom
		// formatter class: Date gives DATE, Time gives TIME, and Raw, DatePart and Link give TEXT.
		String dataType = null;
		
		if(rfb != null) {
			dataType = rfb.getConvertedDataType();
			
			String cFormatter = rfb.getCustomDataType();
			
	        if (DateFormatter.class.getName().equals(cFormatter)) {
	            dataType = "DATE";
	        } else if (TimeFormatter.class.getName().equals(cFormatter)) {
	            dataType = "TIME";
	        } else if (RawFormatter.class.getName().equals(cFormatter)) {
	            dataType = "TEXT";
	        } else if (DatePartFormatter.class.getName().equals(cFormatter)) {
	            dataType = "TEXT";
	        } else if (LinkFormatter.class.getName().equals(cFormatter)) {
	            dataType = "TEXT";
	        }
	        
	        // Applied after the formatter check, so a COUNT over a date field ends up NUMERIC.
	        if (("COUNT".equals(rfb.getGroupFunctionCode()))
	                || ("COUNTDISTINCT".equals(rfb.getGroupFunctionCode()))) {
	            dataType = "NUMERIC";
	        }
		
		}
		
		
		// Operators depend on the stored value type. If the lookup throws, the error is logged and
		// ruleCode maps to an empty list.
		try {
			for(RefCodeUtilBean rcub : getOperators(rftb, isPivot, getAlertValueTypeCode(), dataType, sb)) {
				list.add(new CustomValue(rcub.getValue2(), rcub.getValue3()));
			}
		}catch(Exception e) {
			Log.error(e);
		}
		map.put("ruleCode", list);
		
		// On failure the error is logged and the alertCompareFieldId key is left out of the map
		// entirely.
		try {
			map.put("alertCompareFieldId", makeMatchingFields());
		}catch(Exception e) {
			Log.error(e);
		}
		
		ArrayList<CustomValue> alertFormatCode = new ArrayList<CustomValue>();
		for(IconSet is : FormatTables.getIconSets()) {
			
			// A literal description takes precedence, and the resource key is used only when it is
			// null or empty.
			String description = null;
			if(!UtilString.isNullOrEmpty(is.getDescription())){
				description = is.getDescription();
			}else {
				description = UtilString.getResourceString(is.getDescriptionKey());
			}
			
			alertFormatCode.add(new CustomValue<String>(is.getIconSetCode(), description));
		}
		map.put("alertFormatCode", alertFormatCode);
		
		// Style choices are offered only when the stored display type is ICON, using the icons of
		// the stored format code's set. Here the description key wins over the literal
		// description, the reverse of the icon-set list above.
		if("ICON".equals(getAlertDisplayType())) {
			ArrayList<CustomValue> styleCode = new ArrayList<CustomValue>();
			IconSet iconSet = FormatTables.getIconSet(getAlertFormatCode());
			for(String icon : iconSet.getIcons()) {
				String description = null;
				if(iconSet.getIconDescriptionKey(icon) == null) {
					description = iconSet.getIconDescription(icon);
				}else{
					description = UtilString.getResourceString(iconSet.getIconDescriptionKey(icon));
				}
				styleCode.add(new CustomValue<String>(icon, description));
			}
			map.put("styleCode", styleCode);
		}
		
		// Every field except BREAK fields is offered, including the field being edited; ids are
		// sent as strings.
		ArrayList<CustomValue> advancedList = new ArrayList<CustomValue>();
		for(Iterator it = rwb.getFields().values().iterator(); it.hasNext();) {
			ReportFieldBean thisRfb = (ReportFieldBean) it.next();
			if ("BREAK".equals(thisRfb.getOutputLocationCode())) {
				continue;
			}
			ReportFieldTemplateBean thisRftb = rwb.getTemplateForField(thisRfb.getFieldId());
			
			String fieldDisplay = tc.getReportFieldName(rwb.getReportHeader().getPublishUUID()
					, thisRfb
					, thisRftb
					, rwb.getReportView().getPublishUUID());
		
			advancedList.add(new CustomValue(thisRfb.getFieldId().toString(), fieldDisplay));
		}
		map.put("advancedList", advancedList);
		
		
		ArrayList<CustomValue> alertDisplayType = new ArrayList<CustomValue>();
        // Bars are offered only for a numeric effective type in non-pivot output; CELL, ICON and
        // TEXT are always offered.
        if ("NUMERIC".equals(dataType) && !isPivot) {
        	alertDisplayType.add(new CustomValue<String>("BAR", UtilString.getResourceString("mi.text.bar")));
        }
        alertDisplayType.add(new CustomValue<String>("CELL", UtilString.getResourceString("mi.text.cell")));
        alertDisplayType.add(new CustomValue<String>("ICON", UtilString.getResourceString("mi.text.icon")));
        alertDisplayType.add(new CustomValue<String>("TEXT", UtilString.getResourceString("mi.text.text")));
        map.put("alertDisplayType", alertDisplayType);
        
		
        ArrayList<CustomValue> alertValueTypeCode = new ArrayList<CustomValue>();
        // Counts NUMERIC fields across getFieldArr, including this one, so comparison and
        // percent-of-column types appear only when at least two are present.
        Integer numericCount = 0;
        
        for(ReportFieldBean iRFB : rwb.getFieldArr()) {
        	if("NUMERIC".equals(iRFB.getConvertedDataType())) {
        		numericCount++;
        	}
        }
        
        // With no field the list stays empty. For example, display CELL with two numeric fields
        // gives VALUE, COMPARECOLUMN, PERCENTOFCOLUMN, PERCENTOFTOTAL and PERCENTOFMAX, while one
        // numeric field gives VALUE, PERCENTOFTOTAL and PERCENTOFMAX. BAR drops VALUE and
        // COMPARECOLUMN.
        if(rfb != null) {
        	if(!"BAR".equals(getAlertDisplayType())) {
        		alertValueTypeCode.add(new CustomValue<String>("VALUE", UtilString.getResourceString("mi.text.value")));
        		if(numericCount > 1)
            		alertValueTypeCode.add(new CustomValue<String>("COMPARECOLUMN", UtilString.getResourceString("mi.text.compare.column")));	
        	}
        	if(numericCount > 1)
        		alertValueTypeCode.add(new CustomValue<String>("PERCENTOFCOLUMN", UtilString.getResourceString("mi.text.percentage.column")));
        	
    		alertValueTypeCode.add(new CustomValue<String>("PERCENTOFTOTAL", UtilString.getResourceString("mi.text.percentage.total")));
    		alertValueTypeCode.add(new CustomValue<String>("PERCENTOFMAX", UtilString.getResourceString("mi.text.percentage.max")));
        }
        map.put("alertValueTypeCode", alertValueTypeCode);
        
		return map; 
	}
	
	/**
	 * @param rftb - Report Field Template Bean
	 * @param isPivot - true if Output Type is Pivot
	 * @param valueTypeCode - the alert value type code (e.g. COMPARECOLUMN, PERCENTOFTOTAL,..)
	 * @param nativeType - the report field native type 
	 * @param sb - Session Bean
	 * @return a List of RefCodeUtilBeans
	 * @throws Exception
	 */
	private ArrayList<RefCodeUtilBean> getOperators(ReportFieldTemplateBean rftb, boolean isPivot, String valueTypeCode, String nativeType, LanguageInfo sb) throws Exception {
		// Fetches the operators related to the native type. Value2 is the operator code and value3
		// is its label, as getCustomValues uses them.
		ArrayList<RefCodeUtilBean> rlist = RefCodeList.getInstance(sb).getRltshpList("PRIMARY", "NATIVETYPE", "OPERATOR", nativeType);
		
		RefCodeUtilBean rcf = null;
		
		// Walks backwards so that remove(i) shifts only entries that have already been visited.
		for(int i = rlist.size() -1; i >= 0; i--) {
			rcf = rlist.get(i);
			//always exclude these...
			if("EQUALCOLUMN".equals(rcf.getValue2())
					|| "NOTEQUALCOLUMN".equals(rcf.getValue2())
					|| "LESSCOLUMN".equals(rcf.getValue2())
					|| "GREATERCOLUMN".equals(rcf.getValue2())
					|| "LESSEQUALCOLUMN".equals(rcf.getValue2())
					|| "GREATEREQUALCOLUMN".equals(rcf.getValue2())
					|| "MINIMUMDATE".equals(rcf.getValue2())
					|| "MAXIMUMDATE".equals(rcf.getValue2())
					|| "LIKE".equals(rcf.getValue2())
					|| "NOTLIKE".equals(rcf.getValue2())
					|| "LINKFILTER".equals(rcf.getValue2())) {
				rlist.remove(i);
			}
			
			
			// Comparing against another column drops the range operators. Any comparison or
			// percent value type also drops list and null tests, since those operators need
			// literal values.
			if(("COMPARECOLUMN".equals(valueTypeCode)) 
					&& (("BETWEEN".equals(rcf.getValue2())) || 
							("NOTBETWEEN".equals(rcf.getValue2())))) {
				rlist.remove(i);
			}else if((("COMPARECOLUMN".equals(valueTypeCode)) || ("PERCENTOFCOLUMN".equals(valueTypeCode)))
										|| ("PERCENTOFMAX".equals(valueTypeCode) || "PERCENTOFTOTAL".equals(valueTypeCode))) {
				if(("INLIST".equals(rcf.getValue2())) 
						|| ("NOTINLIST".equals(rcf.getValue2())) 
						|| ("ISNULL".equals(rcf.getValue2())) 
						|| ("ISNOTNULL".equals(rcf.getValue2()))) {
					rlist.remove(i);
				}
			}
		}
		
		return rlist;
		
	}
	
	/**
	 * @return A list of Custom Values representing the Matching Fields
	 * @throws Exception
	 */
	private ArrayList<CustomValue> makeMatchingFields() throws Exception {
		ArrayList<CustomValue> list = new ArrayList<CustomValue>();
		
		// The list always starts with a "0" placeholder, so an unmapped type returns just that
		// entry.
		list.add(new CustomValue("0", " - - " + UtilString.getResourceString("mi.text.select") + " - -"));
		
		ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
		String nativeType = null;
		ArrayList<RefCodeUtilBean> rlist = null;
		RefCodeList rcl = RefCodeList.getInstance(sb);
		
		// Requires both the template and rfb to be non-null; any exception thrown here is caught
		// and logged by getCustomValues.
		String dataType = rftb.getDataTypeCode();
        if ((rfb.getGeoPackAliasUUID() != null) || (rfb.getGeoPackDemographicUUID() != null)) {
            dataType = rfb.getConvertedDataType();
        }
		
		//get the native type for the rftb
		rlist = rcl.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataType);
		
		if(rlist.size() == 0) {
			return list;
		}
		
		nativeType = rlist.get(0).getValue2();
		
        // Count results compare as numbers whatever the underlying column type.
        if (("COUNT".equals(rfb.getGroupFunctionCode()))
                || ("COUNTDISTINCT".equals(rfb.getGroupFunctionCode()))) {
            nativeType = "NUMERIC";
        }
		
		String ruuid = null;
		String luuid = null;
		String fieldDisplay = null;
		// Candidates are every other field whose native type, worked out the same way, equals this
		// one. For example, a SUM over a numeric field matches a COUNT over a text field because
		// both become NUMERIC. Fields with no native-type mapping are skipped.
		for(ReportFieldBean rfb1 : rwb.getFields().values()) {
			
			if(fieldId.equals(rfb1.getFieldId())) {
				continue;
			}
			
			ReportFieldTemplateBean rftb1 = rwb.getTemplateForField(rfb1.getFieldId());
			String nativeType1 = null;
			
			if ((rfb1.getGeoPackAliasUUID() != null) || (rfb1.getGeoPackDemographicUUID() != null)) {
                nativeType1 = rfb1.getConvertedDataType();
            } else {
				rlist = rcl.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rftb1.getDataTypeCode());
				
				if(rlist.size() == 0) {
					continue;
				}
				
				nativeType1 = rlist.get(0).getValue2();
            } 
			
	        if (("COUNT".equals(rfb1.getGroupFunctionCode()))
	                || ("COUNTDISTINCT".equals(rfb1.getGroupFunctionCode()))) {
	            nativeType1 = "NUMERIC";
	        }
			
			if(!nativeType1.equals(nativeType)) {
				continue;
			}
			
			ruuid = rwb.getReportHeader().getPublishUUID();
			luuid = rwb.getReportView().getPublishUUID();
			fieldDisplay = tc.getReportFieldName(ruuid, rfb1, rftb1, luuid);
			
			list.add(new CustomValue(rfb1.getFieldId().toString(), fieldDisplay));		
		}
		
		return list;
	}

	/**
	 * @return true if field is numeric
	 */
	@Override
	public boolean isNumeric() {
		// Uses only the converted data type; formatters and group functions are not considered.
		if(rfb != null) {
			return "NUMERIC".equals(rfb.getConvertedDataType());
		}
		return false;
	}
	
	/**
	 * @return the alert type
	 */
	@Override
	public String getAlertType(){
		// Type of the first alert only, defaulting to SIMPLEALERT when the field has none.
		if(rfb != null && rfb.getAlerts() != null && rfb.getAlerts().size() > 0) {
			return rfb.getAlerts().get(0).getAlertType();
		}
		return "SIMPLEALERT";
	}

	/**
	 * @return a List of AdvConditionalFormatModels representing Advanced Conditional Formats
	 */
	public ArrayList<AdvConditionalFormatModel> getAdvancedList(){
		ArrayList<AdvConditionalFormatModel> advaList = new ArrayList<AdvConditionalFormatModel>();
		
		// Alerts are put into SortOrder order before filtering, so the models come back in display
		// order.
		ArrayList<ReportAlertBean> alertList = rwb.getAlertsForField(fieldId);
		Collections.sort(alertList, new UtilComparator("SortOrder"));
		for(ReportAlertBean ralb : alertList) {
			// skip non-advanced alerts and alerts with change status 3
			if(!"ALERT".equals(ralb.getAlertType()) || ralb.getEBChangeStat() == EntityBean.EBC_DELETE) {
				continue;
			}
			
			// Keeps only alerts belonging to this field, in case the wrapper's list contains
			// others.
			if(ralb.getFieldId().equals(fieldId))
			advaList.add(new AdvConditionalFormatModelImpl(ralb, rwb, sb));
		}
		
		return advaList;
	}
	
	/**
	 * @return always true
	 */
	@Override
	public boolean isSave() {
		// Unconditional, so the editor's save action is always available.
		return true;
	}
	
	/**
	 * @return True if output type is Pivot
	 */
	@Override
	public boolean isPivot() {
		return "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
	}
	
	/**
	 * @return the menu field title
	 */
	@Override
	public String getMenuFieldHeading() {
		
		// Uses a fresh lookup instead of the cached rfb and returns null when the field is absent.
		ReportFieldBean rfb = rwb.getFields().get(fieldId);
		
		if(rfb != null) {
			ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
			return tc.getReportFieldName(rwb.getReportHeader().getPublishUUID()
					, rfb
					, rftb
					, rwb.getReportView().getPublishUUID());
		}
		return null;
	}
	
	/**
	 * @return the report field's native type
	 */
	@Override
	public String getNativeType(){
		// Same formatter mapping as getCustomValues, with OrgRefCodeFormatter also giving TEXT;
		// group functions such as COUNT do not change the result here.
		if(rfb != null) {
		
			String converted = rfb.getConvertedDataType();
			String formatter = rfb.getCustomDataType();
			
			if (DateFormatter.class.getName().equals(formatter)) {
			    converted = "DATE";
			} else if (TimeFormatter.class.getName().equals(formatter)) {
			    converted = "TIME";
			} else if (RawFormatter.class.getName().equals(formatter)) {
			    converted = "TEXT";
			} else if (DatePartFormatter.class.getName().equals(formatter)) {
			    converted = "TEXT";
			} else if (LinkFormatter.class.getName().equals(formatter)) {
			    converted = "TEXT";
			}else if (OrgRefCodeFormatter.class.getName().equals(formatter)) {
			    converted = "TEXT";
			}
			
			return converted;
		}
		
		return null;
	}
	
	/**
	 * @return true if field is a KPI metric field
	 */
	@Override
	public boolean isKpiField(){
		// Only reports with the KPI role can have a metric field.
		if(!"KPI".equals(rwb.getReportHeader().getRoleCode())) {
			return false;
		}
		
		String metricField = rwb.getMappedFormat("KPI||METRICFIELD");
		
		if(UtilString.isNullOrEmpty(metricField)) {
			return false;
		}
		
		// Throws NumberFormatException when rfb is set and the mapped value is not an integer.
		// With no rfb the field is not a KPI metric field.
		if(rfb != null && Integer.valueOf(Integer.parseInt(metricField)).equals(rfb.getFieldId())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return error message
	 */
	public String getErrorMessage() {
		
		// An empty string means there is no error. The geometry check comes first, so a geometry
		// column in a pivot reports the geometry message.
		if(rfb == null) {
			return "";
		}
		
		if(MIReportProcess.isGeometry(rfb.getConvertedDataType())) {
			return UtilString.getResourceString("mi.text.conditional.format.geometry.error");
		}
		
		// In pivot output, column fields cannot carry conditional formats.
		if(isPivot()) {
			if("COLUMN".equals(rfb.getOutputLocationCode())) {
				return UtilString.getResourceString("mi.text.conditional.format.column.error");
			}
		}
		
		return "";
	}
	
	/**
	 * Defaults to true. Field-level parameters are tried first, and template-level parameters are
	 * used when the field's map is null, empty or lacks THOUSANDSEPARATOR. The value goes through
	 * Boolean.parseBoolean, so anything other than "true" in any case turns the separator off.
	 */
	@SuppressWarnings("rawtypes")
	public boolean isThousandSeparatorOn(){
		Map rftParams = null;
		boolean thouSepOn = true;
		
        if (rfb != null) {
            ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb.getFieldId());

            rftParams = rwb.getReportFieldParameters(rftb.getViewId(), rwb.getReportId(),
            		"REPORTFIELD", rfb.getFieldId(), rfb
                            .getCustomDataType());
            
            if ((rftParams == null) || (rftParams.isEmpty()) || (rftParams.get("THOUSANDSEPARATOR") == null)) {
            	rftParams = rwb.getReportFieldParameters(rftb.getViewId(), null, "REPORTFIELDTEMPLATE", rftb
                        .getFieldTemplateId(), rftb.getCustomDataType());
            }
        }

        if (rftParams != null) {
            ReportFieldParameterBean param = (ReportFieldParameterBean) rftParams.get("THOUSANDSEPARATOR");
            
            if (param != null) {
            	thouSepOn = Boolean.parseBoolean(param.getParameterValue());           	    
            }
        }

		return thouSepOn;
	}
	
	/**
	 * @return true if advanced conditional formats are allowed for this field
	 */
	@Override
	public boolean isAllowAdvanced() {
		
		// A KPI metric field never allows advanced formats. In pivot output only measure fields
		// allow them, and a missing field does not; any other case allows them.
		if(isKpiField()) {
			return false;
		}
		
		if("PIVOT".equals(rwb.getReportHeader().getDataOutputCode())) {
			if(rfb == null) {
				return false;
			}
			
			if(!"MEASURE".equals(rfb.getOutputLocationCode()) && !"ROWMEASURE".equals(rfb.getOutputLocationCode())) {
				return false;
			}
		}
		
		return true;
	}

}
