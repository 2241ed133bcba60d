/*
 * Adapts a report's stored format settings into string values and option lists for a formatting
 * view. Almost every getter builds a group-prefixed key such as "TABLE||ROWHEIGHT" and reads it
 * through the wrapper's getMappedFormat. Some add fallbacks from fixed strings, organisation
 * parameters or the JVM. The constructor counts measure and break fields and checks for an
 * organisation logo once, and those cached results feed getMeasureCount, getBreakCount and the
 * header/footer token list. getCustomValues and getFontView assemble dropdown choices, and the
 * sort-column getters turn older index-based sort settings into field ids.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.util.FontObject;
import com.brinorix.mi.util.FontUtil;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no format values of its own. Each getter reads the wrapper again, so changes made to rwb
 * after construction show up in later calls, except for the counts and the logo flag computed in
 * the constructor.
 */
public class ReportFormatModelImpl implements ReportFormatModel
{
	private static final Logger log = Logger.getLogger(ReportFormatModelImpl.class.getName());
	
	/**
	 * Source of every format value, field list, header and result set read by this model.
	 */
	private ReportWrapperBean rwb;
	/**
	 * Session used for the primary org, the person-search org in parameter lookups, the
	 * translation cache and the locale for charset display names.
	 */
	private SessionBean sb;
	/**
	 * Set only in the constructor, so fields added to rwb later are not reflected in
	 * getMeasureCount.
	 */
	Integer numMeasures = 0;
	Integer numBreaks = 0;
	Integer primaryOrg = 0;
	/**
	 * Cached once at construction; getCustomValues uses it to decide whether the {LOGO} token is
	 * offered, so a logo added afterwards is not seen by this instance.
	 */
	private boolean orgLogoExists = false;

	/**
	 * Must be given a session whose org bean is set, since the primary org is read before anything
	 * else.
	 */
	public ReportFormatModelImpl(ReportWrapperBean rwb, SessionBean sb)
	{
		this.primaryOrg = sb.getOrgBean().getIpOrg();
		this.rwb = rwb;
		this.sb = sb;
		// Counts by output location code: "MEASURE" increments numMeasures, "BREAK" increments
		// numBreaks, and any other code is ignored. For example, fields coded MEASURE, MEASURE,
		// BREAK and COLUMN give 2 measures and 1 break.
		for (ReportFieldBean rfb : rwb.getFields().values()){
			if ("MEASURE".equals(rfb.getOutputLocationCode())){	
				numMeasures++;
			}
			else if ("BREAK".equals(rfb.getOutputLocationCode())){
				numBreaks++;
			}
		}
		
		// Checked against the session's primary org, not the person-search org that the PDF and
		// CSV fallbacks use.
		orgLogoExists = MIAdminProcess.orgLogoExists(primaryOrg);
	}
	
	@Override
	public Integer getReportId()
	{
		return rwb.getReportId();
	}

// =============================================================================================================================================
//Get report values
// =============================================================================================================================================
	
	private String getDataFormat(String key)
	{
		// The empty initial value is always replaced by whatever getMappedFormat returns, which
		// the callers below treat as possibly null.
		String format = "";
		format = rwb.getMappedFormat("DATA||" + key);
		return format;
	}
	
	private String getTableFormat(String key)
	{
		String format = "";
		format = rwb.getMappedFormat("TABLE||" + key);
		return format;
	}
	
	private String getTitleFormat(String key)
	{
		String format = "";
		format = rwb.getMappedFormat("TITLE||" + key);
		return format;
	}
	
	private String getReportFormat(String key)
	{
		String format = "";
		format = rwb.getMappedFormat("REPORT||" + key);
		return format;
	}
	
	private String getCsvFormat(String key)
	{
		String format = "";
		format = rwb.getMappedFormat("CSV||" + key);
		return format;
	}
	
	private String getPdfFormat(String key)
	{
		String format = "";
		format = rwb.getMappedFormat("PDF||" + key);
		return format;
	}
	
	private String getXlsFormat(String key)
	{
		String format = "";
		format = rwb.getMappedFormat("XLS||" + key);
		return format;
	}
	
	@Override
	public String getDataStyle()
	{
		return getDataFormat("DATASTYLE");
	}

	@Override
	public String getDataFontFamily()
	{
		String value = getDataFormat("DATAFONTFAMILY");
		
		return value;
	}

	@Override
	public String getDataFontSize()
	{
		return getDataFormat("DATAFONTSIZE");
	}

	@Override
	public String getDataFontColour()
	{
		return getDataFormat("DATAFONTCOLOUR");
	}

	@Override
	public String getDataFontWeight()
	{
		return getDataFormat("DATAFONTWEIGHT");
	}

	@Override
	public String getDataFontStyle()
	{
		return getDataFormat("DATAFONTSTYLE");
	}

	@Override
	public String getDataTextDecoration()
	{
		return getDataFormat("DATATEXTDECORATION");
	}

	@Override
	public String getDataFontWhiteSpace()
	{
		return getDataFormat("DATAFONTWHITESPACE");
	}

	@Override
	public String getRowShading()
	{
		return getTableFormat("ROWSHADING");
	}

	@Override
	public String getAltRowColour()
	{
		return getTableFormat("ALTROWCOLOUR");
	}

	/**
	 * Collapses any stored value that UtilString.getColour recognises into the literal "CUSTOM".
	 * Any other stored value, including null, is returned unchanged.
	 */
	@Override
	public String getRowHighlight()
	{
		String value = getTableFormat("ROWHIGHLIGHT");
		if (UtilString.getColour(value) != null){
			value = "CUSTOM";
		}
		
		return value;
	}

	/**
	 * Returns the raw stored colour only when getRowHighlight reported "CUSTOM", and null
	 * otherwise. Both calls read the same "TABLE||ROWHIGHLIGHT" key.
	 */
	@Override
	public String getRowHighlightColour()
	{
		String colour = null;
		String rowHighlight = getRowHighlight();
		if ("CUSTOM".equals(rowHighlight)){
			// The key is re-read here because getRowHighlight has already replaced the colour with
			// "CUSTOM".
			colour = getTableFormat("ROWHIGHLIGHT");
		}
		
		return colour;
	}

	@Override
	public String getMeasureLocation()
	{
		return getTableFormat("MEASURELOCATION");
	}
	
	@Override
	public String getCrossTabColumns()
	{
		return getTableFormat("CROSSTABCOLUMNS");
	}
	
// =============================================================================
// Header Style
// =============================================================================

	@Override
	public String getHeaderStyle()
	{
		return getDataFormat("TITLESTYLE");
	}

	@Override
	public String getHeaderFontFamily()
	{
		return getDataFormat("TITLEFONTFAMILY");
	}

	@Override
	public String getHeaderFontSize()
	{
		return getDataFormat("TITLEFONTSIZE");
	}

	@Override
	public String getHeaderFontColour()
	{
		return getDataFormat("TITLEFONTCOLOUR");
	}

	@Override
	public String getHeaderFontWeight()
	{
		return getDataFormat("TITLEFONTWEIGHT");
	}

	@Override
	public String getHeaderFontStyle()
	{
		return getDataFormat("TITLEFONTSTYLE");
	}

	@Override
	public String getHeaderTextDecoration()
	{
		// The stored key is "TITLEFONTDECORATION", unlike the data and title getters, which use a
		// "...TEXTDECORATION" suffix.
		return getDataFormat("TITLEFONTDECORATION");
	}

	@Override
	public String getHeaderTextAlign()
	{
		return getDataFormat("TITLETEXTALIGN");
	}

	@Override
	public String getHeaderFontWhiteSpace()
	{
		return getDataFormat("TITLEFONTWHITESPACE");
	}

	@Override
	public String getHeaderBackgroundColour()
	{
		return getDataFormat("TITLEBACKGROUNDCOLOUR");
	}

	/**
	 * Header and row heights, header padding and cell spacing come from the TABLE group, while the
	 * cell padding getters below read the DATA group.
	 */
	@Override
	public String getHeaderHeight()
	{
		return getTableFormat("HEADERHEIGHT");
	}

	@Override
	public String getRowHeight()
	{
		return getTableFormat("ROWHEIGHT");
	}

	@Override
	public String getHeaderPaddingLeft()
	{
		return getTableFormat("HEADERPADDINGLEFT");
	}

	@Override
	public String getHeaderPaddingRight()
	{
		return getTableFormat("HEADERPADDINGRIGHT");
	}

	@Override
	public String getHeaderPaddingTop()
	{
		return getTableFormat("HEADERPADDINGTOP");
	}

	@Override
	public String getHeaderPaddingBottom()
	{
		return getTableFormat("HEADERPADDINGBOTTOM");
	}

	@Override
	public String getCellPaddingLeft()
	{
		return getDataFormat("CELLPADDINGLEFT");
	}

	@Override
	public String getCellPaddingRight()
	{
		return getDataFormat("CELLPADDINGRIGHT");
	}

	@Override
	public String getCellPaddingTop()
	{
		return getDataFormat("CELLPADDINGTOP");
	}

	@Override
	public String getCellPaddingBottom()
	{
		return getDataFormat("CELLPADDINGBOTTOM");
	}

	@Override
	public String getHorizontalCellSpacing()
	{
		return getTableFormat("HORIZONTALCELLSPACING");
	}

	@Override
	public String getVerticalCellSpacing()
	{
		return getTableFormat("VERTICALCELLSPACING");
	}

	@Override
	public String getPerPage()
	{
		return getTableFormat("PERPAGE");
	}
	
// =============================================================================
// Table Style
// =============================================================================
	
	@Override
	public String getLeftBorder()
	{
		return getTableFormat("LEFTBORDER");
	}

	@Override
	public String getRightBorder()
	{
		return getTableFormat("RIGHTBORDER");
	}

	@Override
	public String getTopBorder()
	{
		return getTableFormat("TOPBORDER");
	}

	@Override
	public String getBottomBorder()
	{
		return getTableFormat("BOTTOMBORDER");
	}

	@Override
	public String getBorderColour()
	{
		return getTableFormat("BORDERCOLOUR");
	}
	
	@Override
	public String getBorderWidth()
	{
		return getTableFormat("BORDERWIDTH");
	}

// =============================================================================
// Title Style
// =============================================================================
	@Override
	public String getTitleStyle()
	{
		return getTitleFormat("TITLESTYLE");
	}
	@Override
	public String getTitleDisplay()
	{
		return getTitleFormat("TITLEDISPLAY");
	}

	@Override
	public String getTitleFontFamily()
	{
		return getTitleFormat("TITLEFONTFAMILY");
	}

	@Override
	public String getTitleFontSize()
	{
		return getTitleFormat("TITLEFONTSIZE");
	}

	@Override
	public String getTitleFontColour()
	{
		return getTitleFormat("TITLEFONTCOLOUR");
	}

	@Override
	public String getTitleFontWeight()
	{
		return getTitleFormat("TITLEFONTWEIGHT");
	}

	@Override
	public String getTitleFontStyle()
	{
		return getTitleFormat("TITLEFONTSTYLE");
	}

	@Override
	public String getTitleTextDecoration()
	{
		return getTitleFormat("TITLETEXTDECORATION");
	}

	@Override
	public String getTitleTextAlign()
	{
		return getTitleFormat("TITLETEXTALIGN");
	}

	@Override
	public String getDescDisplay()
	{
		return getTitleFormat("DESCDISPLAY");
	}

	@Override
	public String getDescFontFamily()
	{
		return getTitleFormat("DESCFONTFAMILY");
	}

	@Override
	public String getDescFontSize()
	{
		return getTitleFormat("DESCFONTSIZE");
	}

	@Override
	public String getDescFontColour()
	{
		return getTitleFormat("DESCFONTCOLOUR");
	}

	@Override
	public String getDescFontWeight()
	{
		return getTitleFormat("DESCFONTWEIGHT");
	}

	@Override
	public String getDescFontStyle()
	{
		return getTitleFormat("DESCFONTSTYLE");
	}

	@Override
	public String getDescTextDecoration()
	{
		return getTitleFormat("DESCTEXTDECORATION");
	}

	@Override
	public String getDescTextAlign()
	{
		return getTitleFormat("DESCTEXTALIGN");
	}

	@Override
	public String getBorderStyle()
	{
		return getTitleFormat("BORDERSTYLE");
	}
	
	/**
	 * Reads "TITLE||BORDERWIDTH", distinct from getBorderWidth, which reads the same suffix from
	 * the TABLE group.
	 */
	@Override
	public String getTitleBorderWidth()
	{
		return getTitleFormat("BORDERWIDTH");
	}
	
	@Override
	public String getTitleBorderColour()
	{
		return getTitleFormat("BORDERCOLOUR");
	}

	@Override
	public String getTitleBackgroundColour()
	{
		return getTitleFormat("BACKGROUNDCOLOUR");
	}
	
	
// =============================================================================
// Report Style
// =============================================================================
	
	@Override
	public String getSortCol1ByField()
	{
		String sortCol = "";
		String sortField = getReportFormat("SORTCOL");  // existing value, if any
		String sortColByField = getReportFormat("SORTCOLBYFIELD");  // new value, if any

		// The old index value is consulted only while no field-id value exists, so once a field-id
		// value is stored it always wins, even if the old key is still present.
		if ((sortField != null) && (sortColByField == null)){  // translate from old style to new
			sortCol = translateOldColSortFormatToFieldId(sortField);
		}
		else if (sortColByField != null){  // new value
			sortCol = sortColByField;
		}
	
		return sortCol;
	}
	
	@Override
	public String getSortCol2ByField()
	{
		String sortCol = "";
		String sortField = getReportFormat("SORTCOL2");  // existing value, if any
		String sortColByField = getReportFormat("SORTCOL2BYFIELD");  // new value, if any

		if ((sortField != null) && (sortColByField == null)){  // translate from old style to new
			sortCol = translateOldColSortFormatToFieldId(sortField);
		}
		else if (sortColByField != null){  // new value
			sortCol = sortColByField;	
		}
	
		return sortCol;
	}
	
	@Override
	public String getSortCol3ByField()
	{
		
		String sortCol = "";
		String sortField = getReportFormat("SORTCOL3");  // existing value, if any
		String sortColByField = getReportFormat("SORTCOL3BYFIELD");  // new value, if any

		if ((sortField != null) && (sortColByField == null)){  // translate from old style to new
			sortCol = translateOldColSortFormatToFieldId(sortField);
		}
		else if (sortColByField != null){  // new value
			sortCol = sortColByField;
		}
	
		return sortCol;	
	}
	
	@Override
	public String getSortCol4ByField()
	{
		
		String sortCol = "";
		String sortField = getReportFormat("SORTCOL4");  // existing value, if any
		String sortColByField = getReportFormat("SORTCOL4BYFIELD");  // new value, if any

		if ((sortField != null) && (sortColByField == null)){  // translate from old style to new
			sortCol = translateOldColSortFormatToFieldId(sortField);
		}
		else if (sortColByField != null){  // new value
			sortCol = sortColByField;	
		}
	
		return sortCol;	
	}
	
	@Override
	public String getSortCol5ByField()
	{
		
		String sortCol = "";
		String sortField = getReportFormat("SORTCOL5");  // existing value, if any
		String sortColByField = getReportFormat("SORTCOL5BYFIELD");  // new value, if any

		if ((sortField != null) && (sortColByField == null)){  // translate from old style to new
			sortCol = translateOldColSortFormatToFieldId(sortField);
		}
		else if (sortColByField != null){  // new value
			sortCol = sortColByField;
		}
	
		return sortCol;	
	}
	
	/**
	 * The first direction key has no numeric suffix, matching the first sort column's keys.
	 */
	@Override
	public String getSortDirection1()
	{
		return getReportFormat("SORTDIRECTION");
	}	

	@Override
	public String getSortDirection2()
	{
		return	getReportFormat("SORTDIRECTION2");
	}

	@Override
	public String getSortDirection3()
	{
		return	getReportFormat("SORTDIRECTION3");
	}

	@Override
	public String getSortDirection4()
	{
		return	getReportFormat("SORTDIRECTION4");
	}
	
	@Override
	public String getSortDirection5()
	{
		return	getReportFormat("SORTDIRECTION5");
	}
	
	@Override
	public String getAllowChangeSort()
	{
		return getReportFormat("ALLOWCHANGESORT");
	}

// =============================================================================================================================================
//Custom Values
// =============================================================================================================================================

	@Override
	public Map<String,ArrayList<CustomValue>> getCustomValues()
	{
		Map<String,ArrayList<CustomValue>> panelValues = new HashMap<String, ArrayList<CustomValue>>();
		// A new save-process instance is created on each call only to obtain the font list.
		ArrayList<CustomValue> al = new ReportFormatSaveProcess(rwb,sb).getFontList();
		panelValues.put("dataFontFamily", al);
		panelValues.put("titleFontFamily", al);
		panelValues.put("headerFontFamily", al);
		panelValues.put("descFontFamily", al);
		ArrayList<CustomValue> sortCols = new ArrayList<CustomValue>();
		// The empty key stands for no sort column and is placed before the field entries, prior to
		// the sort below.
		sortCols.add(new CustomValue("", UtilString.getResourceString("mi.text.none")));
		// Report fields are preferred as the source of sort choices; the result-set columns are
		// used only when the wrapper has no field array.
		ReportFieldBean rfb[] = rwb.getFieldArr();
		if (rfb != null)
		{
			TranslationCache tc = TranslationCache.getInstance(sb);
			for (int i = 0; i < rfb.length; i++)
			{
				// Skips null slots and break fields, so only non-break fields can be offered as
				// sort columns.
				if ((rfb!=null && rfb[i]==null) || "BREAK".equals(rfb[i].getOutputLocationCode())) {continue;}  // do not include break fields
				ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb[i].getFieldId());
				// Fields whose template does not permit sorting are left out of the list entirely.
				if (!rftb.getSortPermitted()) {continue;}  // do not include field if sorting not permitted
				// The display name comes from the translation cache, keyed by the header and view
				// publish UUIDs together with the field and its template.
				String fieldName = tc.getReportFieldName(rwb.getReportHeader().getPublishUUID(), rfb[i], rftb, rwb.getReportView().getPublishUUID());
				sortCols.add(new CustomValue(String.valueOf(rfb[i].getFieldId()), fieldName));
			}
		}
		else
		{
			ResultSetDataSet rs = rwb.getResultSetDataSet();
			if (rs != null)
			{
				String[] columns = rs.getColumnLabels();
				Integer[] fieldIds = rs.getFieldIds();
				for (int a = 0; a < columns.length; a++)
				{
					// When the result set reports fewer field ids than column labels, the extra
					// columns get id -1. For example, with 3 labels and 2 ids, the third column is
					// offered as "-1".
					Integer fieldId = -1; 
					if (a < fieldIds.length)
						fieldId = fieldIds[a];
					sortCols.add(new CustomValue(String.valueOf(fieldId), columns[a]));
				}
			}
		}
		// sort columns
		
		UtilComparator uc = new UtilComparator("Value");
		uc.setCaseSensitive(false);
		UtilArray.sortList(sortCols, uc);
		
		// The same list instance is reused for all five sort selectors.
		panelValues.put("sortCol1ByField", sortCols);
		panelValues.put("sortCol2ByField", sortCols);
		panelValues.put("sortCol3ByField", sortCols);
		panelValues.put("sortCol4ByField", sortCols);
		panelValues.put("sortCol5ByField", sortCols);

		// Tokens offered for page header and footer text. Each stored key is a brace token paired
		// with a localised label, and the logo tokens are appended only when available.
		ArrayList<CustomValue> headerFooter = new ArrayList<CustomValue>();
		headerFooter.add(new CustomValue("{DATE}", UtilString.getResourceString("mi.text.date")));
		headerFooter.add(new CustomValue("{PAGENO}", UtilString.getResourceString("mi.text.page.number")));
		headerFooter.add(new CustomValue("{DESCRIPTION}", UtilString.getResourceString("mi.text.description")));
		headerFooter.add(new CustomValue("{TITLE}", UtilString.getResourceString("mi.text.title")));
		headerFooter.add(new CustomValue("{TIME}", UtilString.getResourceString("mi.text.time")));
		headerFooter.add(new CustomValue("{SPACE}", UtilString.getResourceString("mi.text.space")));
		headerFooter.add(new CustomValue("{NEWLINE}", UtilString.getResourceString("mi.text.newline")));
		headerFooter.add(new CustomValue("{}", UtilString.getResourceString("mi.text.text")));
		try {
			// Uses the logo flag cached by the constructor.
			if (orgLogoExists){
			    headerFooter.add(new CustomValue("{LOGO}", UtilString.getResourceString("mi.text.company.logo")));
		    }
			// The client-logo token depends only on this org parameter being non-null for org 1,
			// not on the session's org.
			if (OrgCache.getInstance().getOrgParm(1, "CLIENTORGLOGOURL") != null){
				headerFooter.add(new CustomValue("{CLIENTLOGO}", UtilString.getResourceString("mi.text.client.org.logo")));
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		// Only the left header and left footer keys receive the token list, and both share the
		// same instance.
		panelValues.put("leftHeader", headerFooter);
		panelValues.put("leftFooter", headerFooter);
		
		// Builds the character-set choices as a short common group followed by every charset the
		// JVM offers. For example, if all seven common names resolve, the list holds 1 label, 7
		// charsets, 1 label, then the full set, so the common ones appear twice.
		ArrayList<CustomValue> charSets = new ArrayList<CustomValue>();
		for (String shortName : new String[] {"US-ASCII", "UTF-8", "ISO-8859-1", "Windows-1252", "MacRoman", "Shift_JIS", "GB18030"})
		{
			try
			{
				// Names the running JVM cannot resolve throw, and the empty catch simply leaves
				// them out of the common group.
				Charset cs = Charset.forName(shortName);
				charSets.add(new CustomValue(cs.name(), cs.displayName(sb.getPreferredLanguageLocale())));
			}
			catch(Exception ex){}				
		}
		// The group labels are added only when at least one common charset resolved. The first
		// label goes in at index 0, ahead of the common entries.
		if (!charSets.isEmpty())
		{
			charSets.add(0, new CustomValue("", UtilString.getResourceString("mi.text.common.character.sets"), true));
			charSets.add(new CustomValue("", UtilString.getResourceString("mi.text.all.character.sets"), true));
		}
		// Charset.availableCharsets returns a sorted map, so the full group is listed in
		// canonical-name order with names localised to the session's preferred locale.
		for (Charset cs : Charset.availableCharsets().values())
		{
			charSets.add(new CustomValue(cs.name(), cs.displayName(sb.getPreferredLanguageLocale())));
		}
		panelValues.put("csvCharset", charSets);

		return panelValues;
	}
	
// =============================================================================================================================================
//View Init
// =============================================================================================================================================
	public ArrayList<OptionViewInitModel> getFontView()
	{
		ArrayList<OptionViewInitModel> viewList = new ArrayList<>();
		ArrayList<CustomValue> values = new ArrayList<>();
		Map<String, List<FontObject>> fontDisplayMap = FontUtil.getInstance().getFontDisplayMap();
		List<String> keys = new ArrayList<>(fontDisplayMap.keySet());
		
		// Sorts with natural String order, which is case-sensitive.
		Collections.sort(keys);
	
		values.add(new CustomValue("", UtilString.getResourceString("mi.text.none")));
		values.add(new CustomValue("DEFAULT", UtilString.getResourceString("mi.text.default")));
		for (String family : keys)
		{
			// The family name is added with the same true flag that getCustomValues uses for its
			// group labels, ahead of that family's fonts.
			values.add(new CustomValue(family, family, true));
			List<FontObject> fontObjectList = fontDisplayMap.get(family);
			for (FontObject fontObject : fontObjectList)
			{
				values.add(new CustomValue(fontObject.getFontDisplayName(), fontObject.getFontDisplayName()));
			}
		}
		
		// The label comes from the "mi.text.use.cjk.font" resource, and "Noto Sans Arabic" is
		// passed to the view model as a fixed argument.
		viewList.add(new OptionViewInitModel(UtilString.getResourceString("mi.text.use.cjk.font"), "", "DROPDOWN", "Noto Sans Arabic", values, null, false));
		
		return viewList;
	}

// =============================================================================================================================================
//Title Formatting
// =============================================================================================================================================

	@Override
	public String getLeftHeader()
	{
		ArrayList<String> headerFooter = rwb.getReportHeader().getPageHeaderStrings();
		String leftHeader = null;
		if (headerFooter.size() > 0){
			leftHeader = headerFooter.get(0);
		}
		if (leftHeader == null){
			leftHeader = "";
		}
		
		// Converts the stored header text into the form used by the JS side via the shared
		// UtilString helper.
		leftHeader = UtilString.convertHdrFooterStringToJSFormat(leftHeader);
		
		return leftHeader;
	}

	@Override
	public String getCentreHeader()
	{
		ArrayList<String> headerFooter = rwb.getReportHeader().getPageHeaderStrings();
		String centreHeader = null;
		if (headerFooter.size() > 1){
			centreHeader = headerFooter.get(1);
		}
		if (centreHeader == null){
			centreHeader = "";
		}
		
		centreHeader = UtilString.convertHdrFooterStringToJSFormat(centreHeader);
		
		return centreHeader;
	}

	@Override
	public String getRightHeader()
	{
		ArrayList<String> headerFooter = rwb.getReportHeader().getPageHeaderStrings();
		String rightHeader = null;
		if (headerFooter.size() > 2){
			rightHeader = headerFooter.get(2);
		}
		if (rightHeader == null){
			rightHeader = "";
		}
		
		rightHeader = UtilString.convertHdrFooterStringToJSFormat(rightHeader);
		
		return rightHeader;
	}

	/**
	 * The footer getters mirror the header getters, using positions 0, 1 and 2 of the page footer
	 * strings.
	 */
	@Override
	public String getLeftFooter()
	{
		ArrayList<String> headerFooter = rwb.getReportHeader().getPageFooterStrings();
		String leftFooter = null;
		if (headerFooter.size() > 0){
			leftFooter = headerFooter.get(0);
		}
		if (leftFooter == null){
			leftFooter = "";
		}
		
		leftFooter = UtilString.convertHdrFooterStringToJSFormat(leftFooter);
		
		return leftFooter;
	}

	@Override
	public String getCentreFooter()
	{
		ArrayList<String> headerFooter = rwb.getReportHeader().getPageFooterStrings();
		String centreFooter = null;
		if (headerFooter.size() > 1){
			centreFooter = headerFooter.get(1);
		}
		if (centreFooter == null){
			centreFooter = "";
		}
		
		centreFooter = UtilString.convertHdrFooterStringToJSFormat(centreFooter);
		
		return centreFooter;
	}

	@Override
	public String getRightFooter()
	{
		ArrayList<String> headerFooter = rwb.getReportHeader().getPageFooterStrings();
		String rightFooter = null;
		if (headerFooter.size() > 2){
			rightFooter = headerFooter.get(2);
		}
		if (rightFooter == null){
			rightFooter = "";
		}
		
		rightFooter = UtilString.convertHdrFooterStringToJSFormat(rightFooter);
		
		return rightFooter;
	}
	
	@Override
	public String getCustomHdrFtr()
	{
		return getReportFormat("CUSTOMHDRFTR");
	}
	
// =============================================================================================================================================
//CSV
// =============================================================================================================================================

	@Override
	public String getCsvEscapeQuotes()
	{
		String value = getCsvFormat("ESCAPEQUOTES");
		if (value == null || value.length() == 0){
			value = "true";
		}
		
		return value;
	}

	@Override
	public String getCsvQuoteCommas()
	{
		String value = getCsvFormat("QUOTECOMMAS");
		if (value == null || value.length() == 0){
			value = "true";
		}
		
		return value;
	}

	@Override
	public String getCsvIncludeHeadings()
	{
		String value = getCsvFormat("INCLUDEHEADINGS");
		if (value == null || value.length() == 0){
			value = "true";
		}
		
		return value;
	}

	/**
	 * Resolves the charset in three steps: the report's own setting, then the CSVCHARSET parameter
	 * of the session's person-search org, then the JVM default charset. A failing parameter lookup
	 * is logged and falls through to the JVM default.
	 */
	@Override
	public String getCsvCharset()
	{
		String value = getCsvFormat("CHARSET");
		if (UtilString.isNullOrEmpty(value))
		{
			try{value = OrgCache.getInstance().getOrgParm(sb.getPersonSearchIpOrg(), "CSVCHARSET");}
			catch(Exception e){log.error("Error: " + e, e);}
			
		}
		if (UtilString.isNullOrEmpty(value))
		{
			value = Charset.defaultCharset().name();
		}
		return value;
	}

// =============================================================================================================================================
//PDF
// =============================================================================================================================================

	@Override
	public String getPdfPageSize()
	{
		String value = getPdfFormat("PAGESIZE");
		if (value == null){
			try {
				value = OrgCache.getInstance().getOrgParm(sb.getPersonSearchIpOrg(), "PDFDEFAULTPAGESIZE");
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return value;
	}

	@Override
	public String getPdfOrientation()
	{
		String value = getPdfFormat("ORIENTATION");
		if (value == null){
			try {
				value = OrgCache.getInstance().getOrgParm(sb.getPersonSearchIpOrg(), "PDFDEFAULTPAGEORIENTATION");
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Only null triggers the "true" default here. Unlike the CSV flags, an empty stored value is
	 * returned unchanged.
	 */
	@Override
	public String getPdfUseDefaults()
	{
		String value = getPdfFormat("USEDEFAULTS");
		if (value == null){
			value = "true";
		}
		
		return value;
	}

	/**
	 * Returns "0" when no content width is stored.
	 */
	@Override
	public String getPdfContentWidth()
	{
		String value = getPdfFormat("CONTENTWIDTH");
		if (value == null){
			value = "0";
		}
		
		return value;
	}

	@Override
	public String getPdfScaleToFit()
	{
		String value = getPdfFormat("SCALETOFIT");
		if (value == null){
			value = "false";
		}
		
		return value;
	}

	@Override
	public String getPdfFitWidth()
	{
		return getPdfFormat("FITWIDTH");
	}

	@Override
	public String getPdfPageBreakSection()
	{
		return getPdfFormat("PAGEBREAKSECTION");
	}

	@Override
	public String getPdfPageBreakCodisplays()
	{
		return getPdfFormat("PAGEBREAKCODISPLAYS");
	}

	/**
	 * Reports "true" only when a non-empty password is obtained after decryption. A password that
	 * fails to decrypt becomes null in getPdfSecurePassword, so it reports "false".
	 */
	@Override
	public String getPdfIsSecured()
	{
		String password = getPdfSecurePassword();
		boolean isSecured = false;
		if (password != null && !"".equals(password)){
			isSecured = true;
		}
		
		return Boolean.toString(isSecured);
			
	}

	/**
	 * Returns the decrypted password, or null when none is stored or decryption throws any
	 * exception.
	 */
	@Override
	public String getPdfSecurePassword()
	{
		String password = getPdfFormat("SECUREPASSWORD");
		if (password != null){
			try {
				password = MIAdminProcess.decryptPDFPassword(password);
			}
			catch (Exception e){
				password = null;
			}
		}
		
		return password;
	}

	@Override
	public String getPdfExportTabbedCodisplays()
	{
		return getPdfFormat("TABBEDCODISPLAY");
	}

	/**
	 * Returns "true" when either maximum dimension parses to a positive integer. Null, empty or
	 * non-numeric values count as 0, since Integer.parseInt throws NumberFormatException for all
	 * of them. For example, MAXWIDTH "0" with MAXHEIGHT "300" gives "true", while "abc" with null
	 * gives "false".
	 */
	@Override
	public String getPdfCustomMaxImageSizes()
	{
		String pdfMaxWidth = getPdfMaxWidth();
		String pdfMaxHeight = getPdfMaxHeight();
		Integer pdfMaxWidthVal = 0;
		Integer pdfMaxHeightVal = 0;
		try {
			pdfMaxWidthVal = Integer.parseInt(pdfMaxWidth);
		}
		catch (NumberFormatException e){	
		}
		try {
			pdfMaxHeightVal = Integer.parseInt(pdfMaxHeight);
		}
		catch (NumberFormatException e){
		}
		
		boolean hasCustomSize = false;
		if (pdfMaxWidthVal > 0 || pdfMaxHeightVal > 0){
			hasCustomSize = true;
		}
		
		return Boolean.toString(hasCustomSize);
	}

	@Override
	public String getPdfMaxWidth()
	{
		return getPdfFormat("MAXWIDTH");
	}

	@Override
	public String getPdfMaxHeight()
	{
		return getPdfFormat("MAXHEIGHT");
	}

	/**
	 * Same rule as getPdfCustomMaxImageSizes, applied to the header and footer sizes. Negative
	 * numbers also count as no custom size.
	 */
	@Override
	public String getPdfCustomHeaderFooterSizes()
	{
		String pdfHeaderSize = getPdfHeaderSize();
		String pdfFooterSize = getPdfFooterSize();
		Integer pdfHeaderSizeVal = 0;
		Integer pdfFooterSizeVal = 0;
		try {
			pdfHeaderSizeVal = Integer.parseInt(pdfHeaderSize);
		}
		catch (NumberFormatException e){	
		}
		try {
			pdfFooterSizeVal = Integer.parseInt(pdfFooterSize);
		}
		catch (NumberFormatException e){
		}
		
		boolean hasCustomSize = false;
		if (pdfHeaderSizeVal > 0 || pdfFooterSizeVal > 0){
			hasCustomSize = true;
		}
		
		return Boolean.toString(hasCustomSize);
	}

	@Override
	public String getPdfHeaderSize()
	{
		return getPdfFormat("HEADERSIZE");
	}

	@Override
	public String getPdfFooterSize()
	{
		return getPdfFormat("FOOTERSIZE");
	}

	/**
	 * Same positive-integer rule, applied to the left and right sizes of the stored "LEFTSIZE" and
	 * "RIGHTSIZE" keys.
	 */
	@Override
	public String getPdfCustomCodisplaySizes()
	{
		String pdfCodisplayLeftSize = getPdfCodisplayLeftSize();
		String pdfCodisplayRightSize = getPdfCodisplayRightSize();
		Integer pdfCodisplayLeftSizeVal = 0;
		Integer pdfCodisplayRightSizeVal = 0;
		try {
			pdfCodisplayLeftSizeVal = Integer.parseInt(pdfCodisplayLeftSize);
		}
		catch (NumberFormatException e){	
		}
		try {
			pdfCodisplayRightSizeVal = Integer.parseInt(pdfCodisplayRightSize);
		}
		catch (NumberFormatException e){
		}
		
		boolean hasCustomSize = false;
		if (pdfCodisplayLeftSizeVal > 0 || pdfCodisplayRightSizeVal > 0){
			hasCustomSize = true;
		}
		
		return Boolean.toString(hasCustomSize);
	}

	@Override
	public String getPdfCodisplayLeftSize()
	{
		return getPdfFormat("LEFTSIZE");
	}

	@Override
	public String getPdfCodisplayRightSize()
	{
		return getPdfFormat("RIGHTSIZE");
	}

	@Override
	public String getPdfCjkFont()
	{
		return getPdfFormat("CJKFONT");
	}

// =============================================================================================================================================
//XLS
// =============================================================================================================================================

	@Override
	public String getXlsKeepFormatting()
	{
		String value = getXlsFormat("KEEPFORMATTING");
		if (value == null || value.length() == 0){
			value = "true";
		}
		
		return value;
	}
	
// =============================================================================================================================================
//Dashboard
// =============================================================================================================================================
	@Override
	public String getHeaderLock()
		{
		return getTableFormat("DASHFIXEDHEADER");
		}
	@Override	
	public String getColumnLock()
	{
		return getTableFormat("DASHFIXEDCOL");
	}
	
// =============================================================================================================================================
//Check field types
// =============================================================================================================================================

	public String getDataOutputCode()
	{
		return rwb.getReportHeader().getDataOutputCode();
	}

	/**
	 * Drag-and-drop SQL reports are excluded here and counted by isJava instead, so a report with
	 * the "SQL" family code and the drag-drop flag reports isSql false and isJava true.
	 */
	public boolean isSql()	
	{
		return "SQL".equals(rwb.getReportHeader().getActionFamilyCode()) && !rwb.isDragDropSql();
	}

	public boolean isJava()
	{
		return "JAVA".equals(rwb.getReportHeader().getActionFamilyCode()) || rwb.isDragDropSql();
	}

	public boolean isOlap()
	{
		return rwb.isOlapSource();
	}

	
	/**
	 * Looks for break fields only for reports that isJava accepts, and stops at the first one. Any
	 * other report answers false, even when getBreakCount, which counts regardless of report type,
	 * is above zero.
	 */
	public boolean isBreak()
	{
		boolean breaks = false;
		if (isJava()){
			for (ReportFieldBean field : rwb.getFields().values()){
				if ("BREAK".equals(field.getOutputLocationCode())){
					breaks = true;
					break;
				}
			}
		}
		
		return breaks;
	}

	public boolean isPivot() 
	{
		return "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
	}

	/**
	 * True only when the action family code is "EXCEL".
	 */
	public Boolean isCsv()
	{
		Boolean isCsv = false;
		if ("EXCEL".equals(rwb.getReportHeader().getActionFamilyCode())){
			isCsv = true;
		}
		
		return isCsv;
	}

	public Integer getMeasureCount()
	{
		return numMeasures;
	}

	public Integer getBreakCount()
	{
		return numBreaks;
	}

// =============================================================================================================================================
//Translate columns
// =============================================================================================================================================

	// converts old style of col index in sort col field to new style of using fieldId
        private  String translateOldColSortFormatToFieldId(String sortField)
        {
                // Treats the stored value as a zero-based index into the field array. A null
                // array, a null parse result or an index outside 0 to length-1 yields "". For
                // example, "1" with three fields returns the second field's id, while "5" returns
                // "".
                ReportFieldBean[] fieldsArr = rwb.getFieldArr();
                Integer sortColIndex = UtilInteger.TryParse(sortField);
                if (fieldsArr == null || sortColIndex == null || sortColIndex < 0 || sortColIndex >= fieldsArr.length)
                {
                        return "";
                }
                return Integer.toString(fieldsArr[sortColIndex].getFieldId());

         }
	
}
