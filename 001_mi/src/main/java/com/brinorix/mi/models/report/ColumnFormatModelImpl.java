/*
 * Serves one report column's formatting settings and option lists to a column-format editor,
 * reading everything from a report wrapper held for the session. The constructor caches the
 * column's position, its analytical-function converter, its mapped format parameters and a
 * translation cache. Most getters then read a stored string through getMappedFormat, which builds
 * a per-field key. Others apply rules to the report's output code (pivot or not) and the field's
 * location, formatter and template. getCustomValues gathers the drop-down choices, and its choices
 * match the fallbacks in getSortOrder, getSortValue and getTotalType.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.process.UserInputParametersProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.ReportFieldComparator;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Every getter reads from the wrapper, session and field id given to the constructor, so later
 * changes to the wrapper show through, except for the four values the constructor caches.
 */
public class ColumnFormatModelImpl implements ColumnFormatModel {
	private final static String cvsId = "$Id: ColumnFormatModelImpl.java,v 1.32 2014/10/16 06:27:02 devuser Exp $";
	private static final Logger log = Logger.getLogger(ColumnFormatModelImpl.class.getName());
	private ReportWrapperBean rwb;
	private SessionBean sb;
	/**
	 * May be null; the constructor then skips the column lookup and colNumber stays null.
	 */
	private Integer fieldId;
	private TranslationCache tc;
	/**
	 * Zero-based position of the field in the wrapper's field array; null when fieldId is null or
	 * not found, in which case getSortDirection can never match a sort column.
	 */
	private Integer colNumber;
	/**
	 * Non-null exactly when the wrapper has an analytical function for this field; isHasAnalytic
	 * and isAnalyticPivotControlKey rely on it.
	 */
	ReportFieldConverterBean rfcb = null;
	private Map<String, String> mappedFormatParameter = null;
	
	public ColumnFormatModelImpl(ReportWrapperBean rwb,SessionBean sb,Integer fieldId) {
		this.rwb=rwb;
		this.sb=sb;
		this.fieldId=fieldId;
		if(this.fieldId!=null){
		// Find column number
		ReportFieldBean[] fields = rwb.getFieldArr();
		// Linear scan where the first match wins; for field ids [7, 12, 15] and fieldId 12,
		// colNumber becomes 1.
		for(int i=0;i<fields.length;i++){				
			if(fieldId.equals(fields[i].getFieldId())){
				colNumber=i;;
				break;
			}
		}
		}
		rfcb = rwb.getAnalyticalFunction(fieldId);
		// Computed once here and shared by getMappedFormatParameter and getDisplayViews, so both
		// see the same map.
		mappedFormatParameter = UserInputParametersProcess.getMappedFormatParameters(rwb, rwb.getFields().get(fieldId));
		tc = TranslationCache.getInstance(sb);
	}	
	public Integer getReportId(){
		return rwb.getReportId();
	}
	/**
	 * Same rule as isDrillThroughEnabled and isCodisplayEnabled: the current role needs the
	 * DRILLTHROUGH function and the report's role code must not be ADHOC.
	 */
	public boolean isCodisplay(){
		if(!sb.getCurrRole().hasFunction("DRILLTHROUGH")){
			return false;
		}
		if("ADHOC".equals(rwb.getReportHeader().getRoleCode())){
			return false;
		}
		return true;
	}
	public String getDrillType(){
		return rwb.getReportHeader().getDrillCode();
	}
	public List<String> getSourceFilters(){
		return MIReportProcess.parseAccessFilterList(rwb.getReportHeader().getAccessFilterCode());
	}
	public Integer getSourceId(){
		return rwb.getReportHeader().getSourceId();
	}
	public String getSourceName(){
		return rwb.getSource().getSourceName();
	}
	public Integer getViewId(){
		return rwb.getReportHeader().getViewId();
	}
	public String getViewName(){
		return rwb.getReportView().getViewDescription();
	}
	/**
	 * Builds one new field model per field, in the iteration order of the wrapper's field map.
	 */
	public List<ReportFieldModel> getFields(){
		List<ReportFieldModel> ret = new ArrayList<ReportFieldModel>();
		for(ReportFieldBean rfb:rwb.getFields().values()){
			ret.add(new ReportFieldModelFieldImpl(rwb,rfb.getFieldId(),sb));
		}
		return ret;
	}
	public boolean isDrillThroughEnabled(){
		if(!sb.getCurrRole().hasFunction("DRILLTHROUGH")){
			return false;
		}
		if("ADHOC".equals(rwb.getReportHeader().getRoleCode())){
			return false;
		}
		return true;
	}
	/**
	 * Drill down needs the DRILLTHROUGH function, a report that is neither drag-and-drop SQL nor a
	 * stored procedure, and at least one hierarchy; isDrillAnywhereEnabled drops only the
	 * hierarchy check.
	 */
	public boolean isDrillDownEnabled(){
		if(!sb.getCurrRole().hasFunction("DRILLTHROUGH")){
			return false;
		}
		if(rwb.isDragDropSql()){
			return false;
		}
		if(rwb.isStoredProcedure()){
			return false;
		}
		if(!rwb.hasHierarchies()){
			return false;
		}
		return true;
	}
	public boolean isDrillAnywhereEnabled(){
		if(!sb.getCurrRole().hasFunction("DRILLTHROUGH")){
			return false;
		}
		if(rwb.isDragDropSql()){
			return false;
		}
		if(rwb.isStoredProcedure()){
			return false;
		}
		return true;
	}
	public boolean isCodisplayEnabled(){
		if(!sb.getCurrRole().hasFunction("DRILLTHROUGH")){
			return false;
		}
		if("ADHOC".equals(rwb.getReportHeader().getRoleCode())){
			return false;
		}
		return true;
	}
	public List<ReportFieldModel> getFilters(){
		List<ReportFieldModel> ret = new ArrayList<ReportFieldModel>();
		// The filter map holds plain Objects, so entries that are not ReportFilterBean are skipped
		// rather than cast.
		for(Object o:rwb.getFilters().values()){
			if(o instanceof ReportFilterBean){
				ReportFilterBean rfb = (ReportFilterBean)o;
				ret.add(new ReportFieldModelFilterImpl(rwb,rfb.getFilterId(),sb));
			}
		}
		return ret;
	}

	public Integer getActiveRowLimit(){
		return rwb.getReportHeader().getMaxRowReturnedCount();
	}
	public Integer getEditRowLimit(){
		// Always null for this model.
		return null;  
	}
	
	/**
	 * Reads the report-level REMOVEDISTINCT format; parseBoolean yields true only for "true" in
	 * any case, so a missing format or any other code gives false.
	 */
	public boolean isShowDuplicateRecords(){
		boolean ret = false;
		ReportFormatBean rfb = rwb.getReportFormat("REPORT", null, "REMOVEDISTINCT");
		if (rfb != null)
			ret = Boolean.parseBoolean(rfb.getFormatCode());
		return ret;
	}
	
	/**
	 * Resolves the translated heading from the report and view publish ids plus the field's
	 * template; null when the field is not in the map.
	 */
	public String getMenuFieldHeading(){
		ReportFieldBean fb = rwb.getFields().get(fieldId);
		ReportFieldTemplateBean ftb = rwb.getTemplateForField(fieldId);
		String ret = null;
		if(fb!=null){
			ret = tc.getReportFieldName(rwb.getReportHeader().getPublishUUID(), fb, ftb, rwb.getReportView().getPublishUUID());
		}
		return ret;
	}
	/**
	 * Returns the field's custom data type, which other methods compare with formatter class
	 * names; null when the field is not in the map.
	 */
	public String getMenuFieldFormatter(){
		ReportFieldBean fb = rwb.getFields().get(fieldId);
		String ret = null;
		if(fb!=null){
			ret = fb.getCustomDataType();
		}
		return ret;
	}
	
	public Map<String, String> getMappedFormatParameter(){
		return mappedFormatParameter;
	}
	
	/**
	 * Per-field format key; for fieldId 42 and name TEXTALIGN the lookup is
	 * "REPORTFIELD|42|TEXTALIGN", and a format that was never stored comes back null (getTotalType
	 * depends on that).
	 */
	private String getMappedFormat(String name){
		return rwb.getMappedFormat("REPORTFIELD|"+fieldId+"|"+name);
	}
	
  	/**
  	 * Hide column
  	 * @return
  	 */
  	public String getDisplayColumn(){
  		return getMappedFormat("DISPLAYCOLUMN");
  	}
  	
  	/**
  	 * Show empty values
  	 * @return
  	 */
  	public String getDisplayEmptyValues(){
  		return getMappedFormat("DISPLAYEMPTYVALUES");
  	}
  	/**
  	 * Sort order (lookup data only, index or alphabetic)
  	 * @return
  	 */
  	public String getSortOrder(){
  		String ret;
  		String dataOutputCode = rwb.getReportHeader().getDataOutputCode();
  		// Pivot reports keep sort order per field; other reports share one report-wide value under
  		// a key with an empty field segment, unless the field uses OrgRefCodeFormatter, which has
  		// its own per-field value.
  		if("PIVOT".equals(dataOutputCode)){//sort order is from the field
  			ret = getMappedFormat("SORTORDER");
  		} else{
  			ReportFieldBean rfb = rwb.getFields().get(fieldId);
  			ret = rwb.getMappedFormat("REPORTFIELD||SORTORDER");//this doesn't include fieldId;
  			if(OrgRefCodeFormatter.class.getName().equals(rfb.getCustomDataType())){
  				ret = getMappedFormat("SORTORDER");
  			}
  		}
  		return ret;
  	}
  	/**
  	 * Sort value (for custom formatted or date fields)
  	 * @return
  	 */
  	public String getSortValue(){
  		ReportFieldBean rfb = rwb.getFields().get(fieldId);
  		// Same condition under which getCustomValues offers a sortValue list; other fields get an
  		// empty string, not null.
  		if(rfb!=null && (!CustomFormatterList.isDefaultFormatter(rfb.getCustomDataType()) ||
  				DateFormatter.class.getName().equals(rfb.getCustomDataType()))){
  			return(getMappedFormat("SORTVALUE"));
  		} else{
  			return "";
  		}
  	}
  	/**
  	 * Sort direction (Ascending, Descending)
  	 * @return
  	 */
  	public String getSortDirection(){
  		String ret;
  		String itemSort = null;
  		String dataOutputCode = rwb.getReportHeader().getDataOutputCode();
  		if("PIVOT".equals(dataOutputCode)){//sort direction is from the field
  			ret = getMappedFormat("SORTDIRECTION");
  		} else{				
  			// Outside pivots the report stores a single sort column; SORTCOLBYFIELD holds a field
  			// id and, when present, takes precedence after findColumn turns it into a column
  			// number.
  			itemSort = rwb.getMappedFormat("REPORT||SORTCOL");	//number
  			String itemSortByField = rwb.getMappedFormat("REPORT||SORTCOLBYFIELD");
  			
  			if(!UtilString.isNullOrEmpty(itemSort) && UtilString.isNullOrEmpty(itemSortByField)){
  					itemSort = itemSort;
  			}else if(!UtilString.isNullOrEmpty(itemSortByField)){//number for sort by field
  					itemSort = String.valueOf(rwb.findColumn(UtilInteger.TryParse(itemSortByField)));
  			}
  			// Default for every column except the sorted one.
  			ret = "NONE";
  			// Compares as strings; with item sort "3" and colNumber 3 this column returns the
  			// report's SORTDIRECTION, and any other column returns NONE.
  			if(!UtilString.isNullOrEmpty(itemSort) && colNumber!=null && itemSort.equals(colNumber.toString())){
  				ret = rwb.getMappedFormat("REPORT||SORTDIRECTION");	
  			} 			
  		}
  		return ret;
  	}
  	/**
  	 * Content Font Attributes
  	 * Font
  	 * @return
  	 */
  	public String getDataFont(){
  		return getMappedFormat("DATAFONT");
  	}
  	/**
  	 * Family
  	 * @return
  	 */
  	public String getDataFontFamily(){
  		return getMappedFormat("DATAFONTFAMILY");
  	}
  	/**
  	 * Size
  	 * @return
  	 */
  	public String getDataFontSize(){
  		return getMappedFormat("DATAFONTSIZE");
  	}
  	/**
  	 * Colour
  	 * @return
  	 */
  	public String getDataFontColour(){
  		return getMappedFormat("DATAFONTCOLOUR");
  	}
  	/**
  	 * Weight (Bold, Normal)
  	 * @return
  	 */
  	public String getDataFontWeight(){
  		return getMappedFormat("DATAFONTWEIGHT");
  	}
  	/**
  	 * Style (Italic, Normal)
  	 * @return
  	 */
  	public String getDataFontStyle(){
  		return getMappedFormat("DATAFONTSTYLE");
  	}
  	/**
  	 * Decoration (Underlined, None)
  	 * @return
  	 */
  	public String getDataTextDecoration(){
  		return getMappedFormat("DATATEXTDECORATION");
  	}
  	/**
  	 * Align ( Left, Center, Right)
  	 * @return
  	 */
  	public String getTextAlign(){
  		return getMappedFormat("TEXTALIGN");
  	}
  	/**
  	 * Colours
  	 * Background
  	 * @return
  	 */
  	public String getBackgroundColour(){
  		return getMappedFormat("BACKGROUNDCOLOUR");
  	}
  	/**
  	 * Maximum displayed length
  	 * @return
  	 */
  	public String getMaxLength(){
  		return getMappedFormat("MAXLENGTH");
  	}
  	/**
  	 * Borders
  	 * Left
  	 * Right
  	 * Top
  	 * Bottom
  	 * Border Colour
  	 * Border Width
  	 */
  	public String getLeftBorder(){
  		return getMappedFormat("LEFTBORDER");
  	}
  	public String getRightBorder(){
  		return getMappedFormat("RIGHTBORDER");
  	}
  	public String getTopBorder(){
  		return getMappedFormat("TOPBORDER");
  	}
  	public String getBottomBorder(){
  		return getMappedFormat("BOTTOMBORDER");
  	}
  	public String getBorderColour(){
  		return getMappedFormat("BORDERCOLOUR");
  	}
  	public String getBorderWidth(){
  		return getMappedFormat("BORDERWIDTH");
  	}
  	/**
  	 * White space handling
  	 * @return
  	 */
  	public String getDataFontWhiteSpace(){
  		return getMappedFormat("DATAFONTWHITESPACE");
  	}

  	/**
  	 * Builds the option lists for the editor's drop-downs, keyed by the editor field each list
  	 * feeds; sortValue is the only key that can be absent.
  	 */
  	public Map<String, ArrayList<CustomValue>> getCustomValues(){
  		ReportFieldBean rfb = rwb.getFields().get(fieldId);
  		Map<String, ArrayList<CustomValue>> custVals = new HashMap<String, ArrayList<CustomValue>>();
  		ArrayList<CustomValue> formatters = new ArrayList<CustomValue>();
  		// Supplies the font list, reference code types and date formats; it is created anew on
  		// each call for this report, session and field.
  		ReportFormatSaveProcess rfsp = new ReportFormatSaveProcess(rwb, sb, fieldId);
  		//Formatters
  		CustomValue cv = null;
  		if(rfb!=null){
  			// Formatters are chosen by the field's native data type; any exception leaves the
  			// formatter list empty rather than failing the whole map.
  			try{
  				int nativeDataType = CustomFormatter.getNativeType(rfb.getConvertedDataType());
  				List<CustomFormatter> cfList = CustomFormatterList.getInstance().getCustomFormatters(nativeDataType);
  				for(CustomFormatter cf : cfList){
  					cv = new CustomValue(cf.getClass().getName(),cf.getName());	
  					formatters.add(cv);
  				}
  			} catch(Exception e){
  				
  			}
  		}
  		custVals.put("menuFieldFormatter", formatters);
  		//Font
  		ArrayList<CustomValue> fontFamilies = rfsp.getFontList();
  		custVals.put("dataFontFamily", fontFamilies);
  		// The same list object backs both the data and total font family choices.
  		custVals.put("totalFontFamily", fontFamilies);
  		
  		//Sort Order
  		ArrayList<CustomValue> sortOrder = new ArrayList<CustomValue>();
  		String dataOutputCode = rwb.getReportHeader().getDataOutputCode();
  		// Pivot fields sort by index (OrgRefCodeFormatter) or raw value, always plus formatted
  		// value; outside pivots only OrgRefCodeFormatter fields get choices (index or alphabetic),
  		// and all other fields get an empty list.
  		if(rfb!=null && "PIVOT".equals(dataOutputCode)){
  			if(OrgRefCodeFormatter.class.getName().equals(rfb.getCustomDataType())){
  				sortOrder.add(new CustomValue("INDEX", UtilString.getResourceString("mi.text.sortindex")));
  			} else{
  				sortOrder.add(new CustomValue("DATAVALUE", UtilString.getResourceString("mi.text.value")));
  			}
  			sortOrder.add(new CustomValue("FORMATVALUE", UtilString.getResourceString("mi.text.formatted.value")));
  			
  			if(rwb.allowsPivotFieldMeasureSort(rfb.getFieldId())){
	  			ArrayList<ReportFieldBean> rfbList = new ArrayList<ReportFieldBean>();
	  			for(ReportFieldBean fb:rwb.getFields().values()){
	  				if("MEASURE".equals(fb.getOutputLocationCode())||"ROWMEASURE".equals(fb.getOutputLocationCode())){
	  					rfbList.add(fb);
	  				}
	  			}
	          	//order by field position measures
	        	Collections.sort(rfbList,new ReportFieldComparator());
	        	String displayName;
	        	for(ReportFieldBean fb1:rfbList){
	        		displayName = TranslationCache.getInstance(sb).getReportFieldName(rwb.getReportHeader().getPublishUUID(), fb1, rwb.getTemplateForField(fb1.getFieldId()), rwb.getReportView().getPublishUUID());
	        		// The suffix depends on this field's location, not the measure's: when this
	        		// field sits on ROW, every measure label gets the row-total text appended
	        		// after a space.
	        		if("ROW".equalsIgnoreCase(getOutputLocationCode())){
	        			displayName = displayName + " " + UtilString.getResourceString("mi.text.rowtotal");
	        		}else if("COLUMN".equalsIgnoreCase(getOutputLocationCode())){
	        			displayName = displayName + " " + UtilString.getResourceString("mi.text.columtotal");
	        		}
	        		// Option key is "MEASURE" followed by the measure's field id, for example
	        		// MEASURE17.
	        		sortOrder.add(new CustomValue("MEASURE"+fb1.getFieldId(),displayName));
	        	}
  			}
  		} else if(rfb!=null && OrgRefCodeFormatter.class.getName().equals(rfb.getCustomDataType())){
  			sortOrder.add(new CustomValue("INDEX", UtilString.getResourceString("mi.text.sortindex")));
  			sortOrder.add(new CustomValue("ALPHABETIC",UtilString.getResourceString("mi.text.alphabetic")));
  		}
  		custVals.put("sortOrder", sortOrder);
  		//Sort Value
  		if(rfb!=null && (!CustomFormatterList.isDefaultFormatter(rfb.getCustomDataType()) ||
  				DateFormatter.class.getName().equals(rfb.getCustomDataType()))){
  				ArrayList<CustomValue> sortValue = new ArrayList<CustomValue>();
  				sortValue.add(new CustomValue("DATAVALUE",UtilString.getResourceString("mi.text.value")));
  				sortValue.add(new CustomValue("FORMATVALUE",UtilString.getResourceString("mi.text.formatted.value")));
  				custVals.put("sortValue", sortValue);
  		}
  		//refCodeType
  		custVals.put("refTypeCode", rfsp.getRefCodes());
  		//date format
  		custVals.put("dateFormat", rfsp.getDateFormats());
  		//totalType
  		ArrayList<CustomValue> totalType = new ArrayList<CustomValue>();
  		// Pivots offer no empty option, which matches getTotalType never returning null or blank
  		// for pivot fields.
  		if(!isPivot()){
  			totalType.add(new CustomValue("",UtilString.getResourceString("mi.text.none")));
  		}

  		// SUM and AVG are offered only for NUMERIC fields, while COUNT and COUNTDISTINCT are
  		// offered for any field, or when the field is missing.
  		if(rfb!=null && "NUMERIC".equals(rfb.getConvertedDataType())){
  			totalType.add(new CustomValue("SUM",UtilString.getResourceString("mi.text.sum")));
  			totalType.add(new CustomValue("AVG",UtilString.getResourceString("mi.text.average")));
  		}
  		totalType.add(new CustomValue("COUNT",UtilString.getResourceString("mi.text.count")));
  		totalType.add(new CustomValue("COUNTDISTINCT",UtilString.getResourceString("mi.text.countdistinct")));
  		ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
  		// A calculated total is offered only for non-OLAP reports whose template is a calculated
  		// field of either kind.
  		if(!rwb.isOlapSource() && rftb!=null && ("CALCFIELDSIMPLE".equals(rftb.getRefRltshpTypeCode()) ||
  				                     "CALCFIELD".equals(rftb.getRefRltshpTypeCode()))){
  			totalType.add(new CustomValue("CALC", UtilString.getResourceString("mi.text.calculated.total")));
  		}
  		custVals.put("totalType", totalType);
  		return custVals;
  	}

  	/**
  	 * Math
  	 * Columns
  	 * @return
  	 */
  	public ArrayList<CustomValue<Integer>> getReportFields(){
  		// Lists fields located on COLUMN, each with its id, translated name and sort order, in the
  		// field map's key order.
  		ArrayList<CustomValue<Integer>> ret = new ArrayList<CustomValue<Integer>>();
  		for(Integer fieldid: rwb.getFields().keySet()) {
  			ReportFieldBean fb = rwb.getFields().get(fieldid);
  			if("COLUMN".equals(fb.getOutputLocationCode())) {
  				ReportFieldTemplateBean rftb = rwb.getTemplateForField(fb.getFieldId());
  				String reportPublishUUID = rwb.getReportHeader().getPublishUUID();
  				String viewPublishUUID = rwb.getReportView().getPublishUUID();
  				String displayName = tc.getReportFieldName(reportPublishUUID, fb, rftb, viewPublishUUID);
  				ret.add(new CustomValue<Integer>(fieldid,displayName,fb.getSortOrder()));
  			}
  		}
  		return ret;
  	}
  	/**
  	 * Rows
  	 */
  	public ArrayList<CustomValue<Integer>> getReportRows(){
  		// Same as getReportFields but for fields located on ROW.
  		ArrayList<CustomValue<Integer>> ret = new ArrayList<CustomValue<Integer>>();
  		for(Integer fieldid: rwb.getFields().keySet()){
  			ReportFieldBean fb = rwb.getFields().get(fieldid);
  			if("ROW".equals(fb.getOutputLocationCode())){
  				ReportFieldTemplateBean rftb = rwb.getTemplateForField(fb.getFieldId());
  				String reportPublishUUID = rwb.getReportHeader().getPublishUUID();
  				String viewPublishUUID = rwb.getReportView().getPublishUUID();
  				String displayName = tc.getReportFieldName(reportPublishUUID, fb, rftb, viewPublishUUID);
  				ret.add(new CustomValue<Integer>(fieldid,displayName,fb.getSortOrder()));
  			}
  		}
  		return ret;
  	}
  	/**
  	 * Same pattern for fields located as MEASURE or ROWMEASURE, the fields that getCustomValues
  	 * also offers as measure sort options.
  	 */
  	public ArrayList<CustomValue<Integer>> getReportMeasures(){
  		ArrayList<CustomValue<Integer>> ret = new ArrayList<CustomValue<Integer>>();
  		for(Integer fieldid: rwb.getFields().keySet()){
  			ReportFieldBean fb = rwb.getFields().get(fieldid);
  			if("MEASURE".equals(fb.getOutputLocationCode()) ||
  					"ROWMEASURE".equals(fb.getOutputLocationCode())){
  				ReportFieldTemplateBean rftb = rwb.getTemplateForField(fb.getFieldId());
  				String reportPublishUUID = rwb.getReportHeader().getPublishUUID();
  				String viewPublishUUID = rwb.getReportView().getPublishUUID();
  				String displayName = tc.getReportFieldName(reportPublishUUID, fb, rftb, viewPublishUUID);
  				ret.add(new CustomValue<Integer>(fieldid,displayName,fb.getSortOrder()));
  			}
  		}
  		return ret;  		
  	}
  	
  	// Pivot fields without a stored total type fall back to the group function,
  	// CALC for simple calculated fields, or SUM
  	public String getTotalType(){
  		// A stored TOTALTYPE always wins; outside pivots the stored value is returned as is,
  		// possibly null.
  		String ret = getMappedFormat("TOTALTYPE");
  		ReportFieldBean fb = rwb.getFields().get(fieldId);
  		String dataOutputCode = rwb.getReportHeader().getDataOutputCode();
  		if("PIVOT".equals(dataOutputCode) && ret==null){
  			ret = fb.getGroupFunctionCode();
  			// For normal SQL reports a COUNT or COUNTDISTINCT group function totals as SUM; stored
  			// procedures and drag-and-drop SQL keep the count type.
  			if(("COUNT".equals(ret) || "COUNTDISTINCT".equals(ret)) && 
  					!rwb.isStoredProcedure() && !rwb.isDragDropSql()){
  				ret = "SUM";
  			}
  			// Appended subqueries force this check even when a group function is set, so on a
  			// non-OLAP report a simple calculated field with SUM becomes CALC.
  			if((ret==null||ret.trim().length()==0 || rwb.hasAppendSubQueries()) && !rwb.isOlapSource()){
  				ReportFieldTemplateBean rftb = rwb.getTemplateForField(fb.getFieldId());
  				if("CALCFIELDSIMPLE".equals(rftb.getRefRltshpTypeCode())){
  					ret = "CALC";
  				}
  			}
  			// Final fallback; for example a plain field with no group function and no calculated
  			// template totals as SUM.
  			if(ret==null||ret.trim().length()==0 ){
  				ret = "SUM";
  			}
  		}
  		return ret;
  	}
  	/**
  	 * Sub Total Places Value
  	 * @return
  	 */
  	public String getLabelSummaries(){
  		return getMappedFormat("LABELSUMMARIES");
  	}
  	public String getSubTotal(){
  		return getMappedFormat("SUBTOTAL");
  	}
  	 /**
  	 * Total Font Attributes
  	 * Font
  	 * @return
  	 */
  	public String getTotalStyle(){
  		return getMappedFormat("TOTALSTYLE");
  	}
  	/**
  	 * Family
  	 * @return
  	 */
  	public String getTotalFontFamily(){
  		return getMappedFormat("TOTALFONTFAMILY");
  	}
  	/**
  	 * Size
  	 * @return
  	 */
  	public String getTotalFontSize(){
  		return getMappedFormat("TOTALFONTSIZE");
  	}
  	/**
  	 * Colour
  	 * @return
  	 */
  	public String getTotalFontColour(){
  		return getMappedFormat("TOTALFONTCOLOUR");
  	}
  	/**
  	 * Weight (Bold, Normal)
  	 * @return
  	 */
  	public String getTotalFontWeight(){
  		return getMappedFormat("TOTALFONTWEIGHT");
  	}
  	/**
  	 * Style (Italic, Normal)
  	 * @return
  	 */
  	public String getTotalFontStyle(){
  		return getMappedFormat("TOTALFONTSTYLE");
  	}
  	/**
  	 * Decoration (Underlined, None)
  	 * @return
  	 */
  	public String getTotalTextDecoration(){
  		return getMappedFormat("TOTALTEXTDECORATION");
  	}
  	/**
  	 * Align ( Left, Center, Right)
  	 * @return
  	 */
  	public String getTotalTextAlign(){
  		return getMappedFormat("TOTALTEXTALIGN");
  	}
  	/**
  	 * Colours
  	 * Background
  	 * @return
  	 */
  	public String getTotalBackgroundColour(){
  		return getMappedFormat("TOTALBACKGROUNDCOLOUR");
  	}
  	public boolean isPivot(){
  		return "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
  	}
  	
  	/**
  	 * Suppress Duplicates
  	 * @return
  	 */
  	public String getSuppressDups(){
  		return getMappedFormat("SUPPRESSDUPS");
  	}
  	

  	
  	/**
  	 * True only when the report template is REPORT or REPORTANDCHART, the field exists and is not
  	 * a BREAK field, its DISPLAYCOLUMN format is not exactly FALSE, and the pivot rules below
  	 * allow it.
  	 */
  	public boolean isShowSummaryList(){
  		ReportHeaderBean rhb = rwb.getReportHeader();
  		boolean showSummariesAllowed = 
  			("REPORT".equals(rhb.getReportTemplateCode()) || "REPORTANDCHART".equals(rhb.getReportTemplateCode()));
  		ReportFieldBean fb = rwb.getFields().get(fieldId);
  		boolean showSummaries = true;
  		String ret = getDisplayColumn();
  		String dataOutputCode = rwb.getReportHeader().getDataOutputCode();
  		if(fb!=null&&"PIVOT".equals(dataOutputCode)){
  			if("ROW".equals(fb.getOutputLocationCode())){
  				//if displayed on grand total rows
  				showSummaries = rhb.getColumnGrandTotalFlag()!=null && rhb.getColumnGrandTotalFlag()!=false;
  			} else if("MEASURE".equals(fb.getOutputLocationCode()) ||
  					"ROWMEASURE".equals(fb.getOutputLocationCode())){			
  				//if measure or on the row totals
  				showSummaries = true;
  			}else {
  				//other pivot fields have no summaries
  				showSummaries = false;
  			}
  		}
  		// A missing DISPLAYCOLUMN format counts as displayed; only the exact string FALSE hides
  		// the column.
  		boolean columnDisplayed = !"FALSE".equals(ret);			
  		if((fb!=null && (showSummariesAllowed&&!"BREAK".equals(fb.getOutputLocationCode())&&
  				showSummaries&&columnDisplayed))){
  			return true;
  		} else{
  			return false;
  		}
  	}
	/**
	 * Unlike isRow and isColumn, this checks the field's own location rather than the report's
	 * output code.
	 */
	public boolean isBreak(){
		ReportFieldBean fb = rwb.getFields().get(fieldId);
		if(fb!=null){
			return "BREAK".equals(fb.getOutputLocationCode());
		} else{
			return false;
		}
	}
	/**
	 * Tests the report's data output code, not this field's location.
	 */
	public boolean isRow(){
		return "ROW".equals(rwb.getReportHeader().getDataOutputCode());
	}
	public boolean isColumn(){
		return "COLUMN".equals(rwb.getReportHeader().getDataOutputCode());
	}
	
	public String getColumnWidth(){
		return getMappedFormat("COLUMNWIDTH");
	}
	
  	/**
  	 * Report Field Analytical Function
  	 */
	public String getAnalyticalSummary() {
		return getMappedFormat("ANALYTICALSUMMARY");  		
	}
  	public boolean isHasAnalytic(){  		
  		return rfcb!=null;
  	}
  	/**
  	 * True when the converter's class name resolves to a registered analytical function that
  	 * defines a pivot control key; false when there is no converter or no such function.
  	 */
  	public boolean isAnalyticPivotControlKey(){  		
  		boolean b = false;
  		if(rfcb!=null){
  			AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(rfcb.getClassName());
  			if(af!=null){
  				b = af.getPivotControlKey()!=null;			
  			}
  		}
  		return b;
  	}
  	
  	/**
  	 * Field Total Position (start or end rows)
  	 * @return
  	 */
  	public String getFieldTotal(){
  		// Lowercases the stored position, so END becomes end; null stays null.
  		String ret = getMappedFormat("FIELDTOTAL");
  		return ret!=null ? ret.toLowerCase() : null;
  	}
  	
  	public String getOutputLocationCode(){
  		ReportFieldBean fb = rwb.getFields().get(fieldId);
  		if(fb!=null){
  			return fb.getOutputLocationCode();
  		} else{
  			return null;
  		}
  	}
  	/**
  	 * A field appended from a child report takes the OLAP flag of that child report; other fields
  	 * use the main report's flag.
  	 */
  	public boolean isOlap(){
  		Integer reportId = rwb.getAppendChildReportId(fieldId);
  		if(reportId==null){
  			return rwb.isOlapSource();
  		} else{
  			return rwb.getRelatedReports().get(reportId).isOlapSource();
  		}
  	}
  	public String getNullsAsZeros(){
    	// Always a non-null string: "true" only when the stored NULLZERO value is "true" in any
    	// case, otherwise "false", including when it is missing.
    	return String.valueOf(Boolean.parseBoolean(getMappedFormat("NULLZERO")));
    }
  	public String getAggregationType(){
  		ReportFieldBean fb = rwb.getFields().get(fieldId);
  		String ret=null;
  		if(fb!=null){
  			ret = fb.getGroupFunctionCode();
  		}
  		return ret;
  	}  	
  	/**
  	 * Null when the field is missing; otherwise the view list built from the field's formatter and
  	 * the parameters cached in the constructor.
  	 */
  	public ArrayList<OptionViewInitModel> getDisplayViews(){
  		ArrayList<OptionViewInitModel> result = null;  	
  		ReportFieldBean rfb = rwb.getFields().get(fieldId);
  		if(rfb!=null) {
  			result = UserInputParametersProcess.buildViewListFromInputParameters(
  				rfb.getCustomDataType(), mappedFormatParameter);
  		}
  		
  		return result;
  	}
  	public boolean isReturnsHtml(){
  		ReportFieldBean rfb = rwb.getFields().get(fieldId);
  		// Uses the formatter registered for the field's custom data type; with no formatter found
  		// the column is treated as plain text.
  		CustomFormatter cf = UserInputParametersProcess.getCustomFormatter(rfb.getCustomDataType());
  		if(cf!=null){
  			return cf.returnsHtml();
  		}
  		return false;
  	}
  	/**
  	 * Fields without a template are never sortable.
  	 */
  	public boolean isSortPermitted(){
  		ReportFieldTemplateBean ftb = rwb.getTemplateForField(fieldId);
  		if(ftb!=null){
  			return ftb.getSortPermitted();
  		} else{
  			return false;
  		}
  	}
  	/**
  	 * True for either custom-function template type, whether plain or report.
  	 */
  	public boolean isCustomFunction(){
  		ReportFieldTemplateBean ftb = rwb.getTemplateForField(fieldId);
  		return "CUSTOMFUNCTION".equals(ftb.getRefRltshpTypeCode()) ||
  			   "CUSTOMFUNCTIONREPORT".equals(ftb.getRefRltshpTypeCode()) 	;
  	}
  	
  	public boolean getCustomFunctionHasAggregation(){
  		ReportFieldBean rfb = rwb.getFields().get(fieldId);
  		ReportFieldTemplateBean ftb = rwb.getTemplateForField(fieldId);
  		return MIReportProcess.fieldContainsAggregation(rfb, ftb);
  	}
  	
  	/**
  	 * Builds CSS properties from the organisation parameters of the session's search organisation,
  	 * adding a key only for parameters that are set; returns null, not an empty map, when the org
  	 * cache cannot be obtained.
  	 */
  	public Map<String, String> getDefaultDataStyles() {
		HashMap<String,String> styleMap = new HashMap<String, String>();
		OrgCache oc = null;
		try{
			oc = OrgCache.getInstance();
		} catch(Exception e){
			log.warn("Error: " + e, e);
			return null;
		}
		String fontFam = oc.getOrgParm(sb.getPersonSearchIpOrg(), 
        		"REPORTSTYLEDATAFONTFAMILY");
        if(fontFam != null) {
            styleMap.put("font-family", fontFam);
	    }
		String fontSize = oc.getOrgParm(sb.getPersonSearchIpOrg(), 
			"REPORTSTYLEDATAFONTSIZE");
		if(fontSize!=null){
			//if it's a number
			try{
				Integer.parseInt(fontSize);
				fontSize = fontSize + "px";
			}catch(Exception e){
					
			}
			styleMap.put("font-size", fontSize);
		}
		String fontCol = oc.getOrgParm(sb.getPersonSearchIpOrg(), 
		"REPORTSTYLEDATAFONTCOLOR");
	    if(fontCol!=null){
	    	styleMap.put("color", fontCol);				    	
	    }
	    String fontWeight = oc.getOrgParm(sb.getPersonSearchIpOrg(), 
			"REPORTSTYLEDATAFONTWEIGHT");
	    if(fontWeight!=null){
	    	styleMap.put("font-weight", fontWeight);				    	
	    }
	    String fontStyle = oc.getOrgParm(sb.getPersonSearchIpOrg(), 
			"REPORTSTYLEDATAFONTSTYLE");
	    if(fontStyle!=null){
	    	styleMap.put("font-style", fontStyle);				    	
	    }
		String textDecoration = oc.getOrgParm(sb.getPersonSearchIpOrg(), 
			"REPORTSTYLEDATAFONTDECORATION");
	    if(textDecoration!=null){
	    	styleMap.put("text-decoration", textDecoration);				    	
	    }
		
		return styleMap;
		
	}
  	
  	/**
  	 * True for both calculated template types, CALCFIELD and CALCFIELDSIMPLE; getTotalType falls
  	 * back to CALC only for CALCFIELDSIMPLE.
  	 */
  	public boolean isSimpleCalculatedField(){
  		ReportFieldTemplateBean ftb = rwb.getTemplateForField(fieldId);
  		return "CALCFIELD".equals(ftb.getRefRltshpTypeCode()) ||
		   "CALCFIELDSIMPLE".equals(ftb.getRefRltshpTypeCode()) 	;
  	}
  	
  	/**
  	 * Delegates to the report process to check the field's template for aggregations.
  	 */
  	public boolean getCalculatedFieldHasAggregation(){
  		ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
  		return MIReportProcess.calculatedFieldContainsAggregations(rftb);
  	}
  	

}
