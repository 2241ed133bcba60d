/*
 * Builds maps of CSS properties, from property name to value, for each part of an exported report:
 * header areas, column headers, section values, data cells, totals, crosstab headers, title,
 * description, alerts, the table, and header and footer text. The style methods build each map in
 * layers, and a later put overwrites an earlier one, so the order of the layers sets precedence.
 * The usual order is FormatTables filter defaults, then organisation parameters from OrgCache for
 * orgId, then the report's stored formats read through formatValue or formatValueOrDefault from
 * formatsByKey. The per-column methods turn a column index, or a table cell's field id, into a
 * field id through fieldIds so that field-specific formats can apply. The static methods turn a
 * finished map into a CSS rule block; the PDF variant first swaps font-family lists for fonts from
 * a supplied set and folds bold and italic into the family name.
 */
package com.brinorix.mi.export;

import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.ReportFormatFilter;
import com.brinorix.report.component.ReportTableComponent;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Holds one report's stored formats and its field order, both set in the constructor and never
 * reassigned, so the public style methods only read instance state and can be called in any order.
 */
public class StyleUtil {
	private final static String versionId = "$Id: StyleUtil.java,v 1.47 2014/11/12 03:28:01 devuser Exp $";
	/**
	 * Receives the errors logged when a stored or organisation value cannot be parsed as an
	 * integer, and when OrgCache cannot be obtained in the methods that give up on that failure.
	 */
	private final static Logger logger = Logger.getLogger(StyleUtil.class);
	
	//fall back to the filter's default value when no format is stored
	private final static boolean DEFAULT_FORMATTING = true;
	/**
	 * Passed as useDefault when a missing stored format must give null instead of the filter
	 * default, so a value already put by an earlier layer (filter default or organisation
	 * parameter) stays in the map.
	 */
	private final static boolean NO_DEFAULTS = false;
	
	/**
	 * Supplies the field map and the field templates that decide right-alignment for measure and
	 * count columns in data and total cells.
	 */
	private ReportWrapperBean reportBean = null;
	/**
	 * Stored formats keyed by their report key in SECTION|ID|NAME form; when two beans share a
	 * key, the later one in list order replaces the earlier one.
	 */
	private Map<String, ReportFormatBean> formatsByKey = null;
	/**
	 * Field ids in column order, so column index i maps to fieldIds[i]; stays null when the report
	 * has no field array.
	 */
	private Integer[] fieldIds = null;
	private Integer reportId = null;
	/**
	 * Organisation whose parameters OrgCache.getOrgParm returns; in most methods these parameters
	 * sit between the filter defaults and the report's stored formats.
	 */
	private Integer orgId = null;
	
	public StyleUtil(ReportWrapperBean reportBean, Integer reportId, Integer orgId) {
		this.reportBean = reportBean;
		this.reportId = reportId;
		this.orgId = orgId;
		
		formatsByKey = new HashMap<String, ReportFormatBean>();
		// getReportFormatList must return a list, because a null list makes this loop throw
		// NullPointerException before any lookup can run.
		for(ReportFormatBean bean : reportBean.getReportFormatList()) {
			formatsByKey.put(bean.getReportKey(), bean);
		}
		
		ReportFieldBean[] arr = reportBean.getFieldArr();
		// Without a field array fieldIds stays null, fieldIdAt then returns null for every index,
		// and all field-specific styling is skipped.
		if(arr != null) {
			fieldIds = new Integer[arr.length];
			for (int i = 0; i < arr.length; i++) {
				fieldIds[i] = arr[i].getFieldId();
			}
		}
	}
	
	/**
	 * Returns null when there is no field array or when the index is out of range, such as the -1
	 * that indexOfField returns for a cell whose field is not a column; callers treat null as "no
	 * field formats".
	 */
	private Integer fieldIdAt(int index) {
		if (fieldIds == null) {
			return null;
		}
		if (index < 0 || index >= fieldIds.length) {
			return null;
		}
		return fieldIds[index];
	}
	
	/**
	 * lookup a format value using the format key (SECTION|ID|WHATEVER)
	 */
	private String formatValue(String key) {
		// Same as formatValueOrDefault with defaults allowed: with no stored format, a matching
		// filter's default value is returned instead.
		return formatValueOrDefault(key, true);
	}
	
	/**
	 * Normalises the key, splits it into section, id and name, and finds the filter for the
	 * section and name. It then uses the filter's getUsingField to choose which column of the
	 * stored bean to return. For example, "REPORTFIELD|42|TEXTALIGN" uses the filter for
	 * REPORTFIELD and TEXTALIGN, and the bean stored under that reconstructed key.
	 */
	private String formatValueOrDefault(String key, boolean useDefault) {
		if (key == null)
			return null;
		
		String formatKey = ReportFormatBean.reconstructReportKey(key);
		// The -1 limit keeps empty parts, so "DATA||TITLESTYLE" splits into "DATA", "" and
		// "TITLESTYLE", and parts[2] is the name; a reconstructed key with fewer than three parts
		// would make parts[2] throw ArrayIndexOutOfBoundsException.
		String[] parts = formatKey.split("\\|", -1);
		ReportFormatFilter filter = FormatTables.findFilter(parts[0], parts[2]);
		ReportFormatBean formatBean = formatsByKey.get(formatKey);
		// With no stored format, the filter default is returned only when defaults are allowed and
		// a filter exists; otherwise the result is null, which callers read as "not set".
		if (formatBean == null) {
			if (filter != null && useDefault) {
				return filter.getDefaultValue();
			} else {
				return null;
			}
		}
		// A stored format that has no filter is read as its format code.
		if (filter == null) {
			return formatBean.getFormatCode();
		}
		// 1 selects the format code, 2 the format value as text (an empty string when it is null),
		// and 3 the description.
		switch(filter.getUsingField()) {
			case 1:
				return formatBean.getFormatCode();
			case 2:
				return formatBean.getFormatValue() == null ? "" : formatBean.getFormatValue().toString();
			case 3:
				return formatBean.getDescription();
		}
		// Any getUsingField value other than 1, 2 or 3 falls through to the format code.
		return formatBean.getFormatCode();
	}
	
	/**
	 * return the common properties for the header/blank area to the top/left of data
	 */
	public Map<String, String> getOuterColHeaderStyles() {
		// Maps organisation parameter names to the CSS property each one sets; only the non-custom
		// branch below reads these parameters.
		Map<String, String> cssLookup = new HashMap<String, String>();
		// Parameters whose values get "px" appended when they lack it; here all five entries are
		// sizes.
		Set<String> unmappedKeys = new TreeSet<String>();
		cssLookup.put("REPORTSTYLEHEADERPADDINGLEFT", "padding-left");
		cssLookup.put("REPORTSTYLEHEADERPADDINGRIGHT", "padding-right");
		cssLookup.put("REPORTSTYLEHEADERPADDINGTOP", "padding-top");
		cssLookup.put("REPORTSTYLEHEADERPADDINGBOTTOM", "padding-bottom");
		cssLookup.put("REPORTSTYLEHEADERHEIGHT", "height");
		
		unmappedKeys.add("REPORTSTYLEHEADERPADDINGLEFT");
		unmappedKeys.add("REPORTSTYLEHEADERPADDINGRIGHT");
		unmappedKeys.add("REPORTSTYLEHEADERPADDINGTOP");
		unmappedKeys.add("REPORTSTYLEHEADERPADDINGBOTTOM");
		unmappedKeys.add("REPORTSTYLEHEADERHEIGHT");
		
		Map<String, String> ret = new HashMap<String, String>();
		//re-use the keys for title styles
		String titleStyle = formatValue("DATA||TITLESTYLE");
		// In the CUSTOM branch, values come from stored formats with the filter default as
		// fallback, and organisation parameters are not read at all.
		if(UtilString.isNullOrEmpty(titleStyle) == false && "CUSTOM".equals(titleStyle)) {
			String value = formatValueOrDefault("TABLE||HEADERPADDINGLEFT", DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(value) == false) {
				// Values are stored as bare numbers and get a unit here, so "4" becomes "4px".
				ret.put("padding-left", value+"px");
			}
			value = formatValueOrDefault("TABLE||HEADERPADDINGRIGHT", DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("padding-right", value+"px");
			}
			value = formatValueOrDefault("TABLE||HEADERPADDINGTOP", DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("padding-top", value+"px");
			}
			value = formatValueOrDefault("TABLE||HEADERPADDINGBOTTOM", DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("padding-bottom", value+"px");
			}
			// Height is parsed so that only a positive integer is used. "25" gives "25px"; "abc"
			// is logged, leaves height at 0, and puts nothing.
			value = formatValueOrDefault("TABLE||HEADERHEIGHT",DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(value) == false) {
				int height = 0;
				try {
					height = Integer.parseInt(value);
				} catch (Exception e) {
					logger.error("Unable to parse to integer TABLE||HEADERHEIGHT: " + value);
				}
				if (height > 0) {
					ret.put("height", height+"px");
				}
			}
		} else {
			// Non-custom branch: start from the filter defaults with "px" appended, then let
			// organisation parameters overwrite them.
			ReportFormatFilter filter = FormatTables.findFilter("TABLE", "HEADERPADDINGLEFT");
			if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
				ret.put("padding-left", filter.getDefaultValue()+"px");
			}
			filter = FormatTables.findFilter("TABLE", "HEADERPADDINGRIGHT");
			if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
				ret.put("padding-right", filter.getDefaultValue()+"px");
			}
			filter = FormatTables.findFilter("TABLE", "HEADERPADDINGTOP");
			if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
				ret.put("padding-top", filter.getDefaultValue()+"px");
			}
			filter = FormatTables.findFilter("TABLE", "HEADERPADDINGBOTTOM");
			if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
				ret.put("padding-bottom", filter.getDefaultValue()+"px");
			}
			filter = FormatTables.findFilter("TABLE",  "HEADERHEIGHT");
			if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
				ret.put("height", filter.getDefaultValue()+"px");
			}
			String value = null;
			OrgCache orgCache;
			// If OrgCache cannot be obtained, the method returns null and not the defaults
			// gathered so far, so callers must be ready for a null map.
			try {
				orgCache = OrgCache.getInstance();
			} catch (Exception e) {
				logger.error("Error: " + e, e);
				return null;
			}
			// Organisation values overwrite the filter defaults. A value without "px" gets it
			// appended, so "10" becomes "10px", while "10px" is kept as it is.
			for(String key : cssLookup.keySet()) {
				value = orgCache.getOrgParm(orgId, key);
				if(UtilString.isNullOrEmpty(value) == false) {
					if (unmappedKeys.contains(key)) {
						if (value.indexOf("px") == -1) {
							value = value + "px";
						}
					}
					ret.put(cssLookup.get(key), value);
				}
			}
			
		}

		return ret;
	}
	
	/**
	 * return the properties for a particular header
	 */
	public Map<String, String> getColHeaderStyles(ReportTableComponent.TableCell headerRef) {
		// Organisation parameters for column headers and the CSS property each one sets; only font
		// size is treated as a size that needs a "px" suffix.
		Map<String, String> cssLookup = new HashMap<String, String>();
		Set<String> unmappedKeys = new TreeSet<String>();
		cssLookup.put("REPORTSTYLEHEADERTEXTALIGN", "text-align");
		cssLookup.put("REPORTSTYLEHEADERBACKGROUND", "background");
		cssLookup.put("REPORTSTYLEHEADERFONTCOLOR", "color");
		cssLookup.put("REPORTSTYLEHEADERFONTSIZE", "font-size");
		cssLookup.put("REPORTSTYLEHEADERFONTWEIGHT", "font-weight");
		cssLookup.put("REPORTSTYLEHEADERFONTSTYLE", "font-style");
		cssLookup.put("REPORTSTYLEHEADERFONTDECORATION", "text-decoration");
		cssLookup.put("REPORTSTYLEHEADERFONTFAMILY", "font-family");
		
		unmappedKeys.add("REPORTSTYLEHEADERFONTSIZE");
		
		// First layer: the DATA title filter defaults, put into the map as they are, with no unit
		// added.
		Map<String, String> ret = new HashMap<String, String>();
		ReportFormatFilter filter = FormatTables.findFilter("DATA", "TITLEFONTFAMILY");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-family", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLEFONTSIZE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-size", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLEFONTCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("color", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLEFONTWEIGHT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-weight", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLEFONTSTYLE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-style", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLEFONTWHITESPACE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("white-space", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLEBACKGROUNDCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("background", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLETEXTALIGN");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-align", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "TITLETEXTDECORATION");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-decoration", filter.getDefaultValue());
		}
		
		// Second layer: organisation values overwrite the defaults. Any exception, including one
		// from OrgCache.getInstance, is swallowed; the defaults and any organisation values put
		// before it remain.
		String value = null;
		OrgCache orgCache;
		try {
			orgCache = OrgCache.getInstance();
			for(String key : cssLookup.keySet()) {
				value = orgCache.getOrgParm(orgId, key);
				if(UtilString.isNullOrEmpty(value) == false) {
					if (unmappedKeys.contains(key) && value.indexOf("px") == -1) {
						value = value + "px";
					}
					ret.put(cssLookup.get(key), value);
				}
			}
		} catch (Exception e) {
			//no worries
		}
		// Third layer: with a CUSTOM title style, stored formats replace every font, colour,
		// background and alignment property. A missing value is written as an empty string, which
		// blanks out a default or organisation value put earlier.
		String titleStyle = formatValue("DATA||TITLESTYLE");
		if(UtilString.isNullOrEmpty(titleStyle) == false && "CUSTOM".equals(titleStyle)) {
			// formatValue allows defaults just like the DEFAULT_FORMATTING calls below, so each
			// property here falls back to its filter default before it becomes an empty string.
			String fontFamily = formatValue("DATA||TITLEFONTFAMILY");
			if(fontFamily == null) {
				fontFamily = "";
			}
			ret.put("font-family", fontFamily);
			// Font size is the only property here that is skipped when empty, and it gets "px"
			// only when bare, so "12" becomes "12px" and "12px" stays as it is.
			String fontSize = formatValueOrDefault("DATA||TITLEFONTSIZE", DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(fontSize) == false) {
				if (fontSize.indexOf("px") == -1) {
					ret.put("font-size", fontSize+"px");
				} else {
					ret.put("font-size", fontSize);
				}
			}
			String fontColour = formatValueOrDefault("DATA||TITLEFONTCOLOUR", DEFAULT_FORMATTING);
			if(fontColour == null) {
				fontColour = "";
			}
			ret.put("color", fontColour);
			String fontWeight = formatValueOrDefault("DATA||TITLEFONTWEIGHT", DEFAULT_FORMATTING);
			if(fontWeight == null) {
				fontWeight = "";
			}
			ret.put("font-weight", fontWeight);
			String fontStyle = formatValueOrDefault("DATA||TITLEFONTSTYLE", DEFAULT_FORMATTING);
			if(fontStyle == null) {
				fontStyle = "";
			}
			ret.put("font-style", fontStyle);
			String whiteSpace = formatValueOrDefault("DATA||TITLEFONTWHITESPACE", DEFAULT_FORMATTING);
			if(whiteSpace == null) {
				whiteSpace = "";
			}
			ret.put("white-space", whiteSpace);
			String background = formatValueOrDefault("DATA||TITLEBACKGROUNDCOLOUR", DEFAULT_FORMATTING);
			if(background == null) {
				background = "";
			}
			ret.put("background", background);
			String textAlign = formatValueOrDefault("DATA||TITLETEXTALIGN", DEFAULT_FORMATTING);
			if(textAlign == null) {
				textAlign = "";
			}
			ret.put("text-align", textAlign);
			String textDecoration = formatValueOrDefault("DATA||TITLETEXTDECORATION", DEFAULT_FORMATTING);
			if(textDecoration == null) {
				textDecoration = "";
			}
			ret.put("text-decoration", textDecoration);
		}

		// Last layer: the cell type can force the alignment, overriding every earlier layer. Cell
		// types not listed keep the alignment from before, and a null headerRef, as passed from
		// getBreakValueStyles, skips this step entirely.
		if (headerRef != null) {
			switch (headerRef.getType()) {
				case ROW_TOTALHEADER:
				case CROSSTAB_ROWTOTALHEADER:
				case DEVELOPMENTHEADER:
				case DEVELOPMENTFOOTER:
					ret.put("text-align", "center");
					break;
				case SECTIONTOTALTITLE:
				case CROSSTAB_COLTOTALHEADER:
					ret.put("text-align", "right");
					break;
				// Section values start left-aligned, then take the field's own TEXTALIGN format,
				// or that filter's default, when it is non-empty.
				case SECTIONVALUE:
					ret.put("text-align", "left");
					Integer fieldId = headerRef.getFieldId();
					if (fieldId != null) {
						value = formatValue("REPORTFIELD|"+fieldId+"|TEXTALIGN");
						if(UtilString.isNullOrEmpty(value) == false) {
							ret.put("text-align", value);
						}
					}
					break;
			}
		}

		return ret;
	}

	public Map<String, String> getBreakValueStyles(ReportTableComponent.TableCell cellRef) {
		// Resolves the cell's column from its field id; a field that is not a column gives -1,
		// fieldIdAt then returns null, and the method falls back to the default style.
		return getBreakValueStyles(indexOfField(cellRef));
	}

	public Map<String, String> getBreakValueStyles(int colIndex) {
		Map<String, String> ret = new HashMap<String, String>();
		// The field's BREAKSTYLE format chooses between CUSTOM, TABLETITLE and a fallback; with no
		// field id, bvStyle stays null and the fallback applies.
		Integer fieldId = fieldIdAt(colIndex);
		String value = null;
		String bvStyle = null;
		if (fieldId != null) {
			value = formatValue("REPORTFIELD|"+fieldId+"|BREAKSTYLE");
			if(UtilString.isNullOrEmpty(value) == false) {
				bvStyle = value;
			}
		}
		
		// bvStyle can only be CUSTOM when a field id was found, so fieldId is non-null in this
		// branch. Every property comes from the field's DATA formats, a missing one becomes an
		// empty string, and font size is used as stored with no unit added.
		if("CUSTOM".equals(bvStyle)) {
			String fontFamily = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTFAMILY");
			if(fontFamily == null) {
				fontFamily = "";
			}
			ret.put("font-family", fontFamily);
			String fontSize = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTSIZE");
			if(fontSize == null) {
				fontSize = "";
			}
			ret.put("font-size", fontSize);
			String fontColour = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTCOLOUR");
			if(fontColour == null) {
				fontColour = "";
			}
			ret.put("color", fontColour);
			String fontWeight = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTWEIGHT");
			if(fontWeight == null) {
				fontWeight = "";
			}
			ret.put("font-weight", fontWeight);
			String fontStyle = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTSTYLE");
			if(fontStyle == null) {
				fontStyle = "";
			}
			ret.put("font-style", fontStyle);
			String background = formatValue("REPORTFIELD|"+fieldId+"|BACKGROUNDCOLOUR");
			if(background == null) {
				background = "";
			}
			ret.put("background", background);
			String textAlign = formatValue("REPORTFIELD|"+fieldId+"|TEXTALIGN");
			if(textAlign == null) {
				textAlign = "";
			}
			ret.put("text-align", textAlign);
			String textDecoration = formatValue("REPORTFIELD|"+fieldId+"|DATATEXTDECORATION");
			if(textDecoration == null) {
				textDecoration = "";
			}
			ret.put("text-decoration", textDecoration);
		} else if("TABLETITLE".equals(bvStyle)) {
			//re-use the title table/titles for this option
			ret.putAll(getColHeaderStyles(null));
			// The header call supplies fonts, colours, background and alignment, while this call
			// supplies padding and height; the two sets of keys do not overlap, so neither
			// overwrites the other.
			ret.putAll(getOuterColHeaderStyles());
		} else {
			// Fallback: a fixed font, size and colour, which any section-title organisation
			// parameters then overwrite.
			ret.put("font-family", "Arial");
			ret.put("font-size", "16px");
			ret.put("color", "#3076A5");
			Map<String, String> cssLookup = new HashMap<String, String>();
			cssLookup.put("REPORTSTYLESECTIONTITLETEXTALIGN", "text-align");
			cssLookup.put("REPORTSTYLESECTIONTITLEBACKGROUND", "background");
			cssLookup.put("REPORTSTYLESECTIONTITLEFONTCOLOR", "color");
			cssLookup.put("REPORTSTYLESECTIONTITLEFONTSIZE", "font-size");
			cssLookup.put("REPORTSTYLESECTIONTITLEFONTWEIGHT", "font-weight");
			cssLookup.put("REPORTSTYLESECTIONTITLEFONTSTYLE", "font-style");
			cssLookup.put("REPORTSTYLESECTIONTITLEFONTDECORATION", "text-decoration");
			cssLookup.put("REPORTSTYLESECTIONTITLEFONTFAMILY", "font-family");

			try {
				OrgCache orgCache = OrgCache.getInstance();
				for(String key : cssLookup.keySet()) {
					value = orgCache.getOrgParm(orgId, key);
					// Only a null check applies here, so an empty organisation value still
					// overwrites, and font-size always gets "px" appended, so "14" becomes "14px".
					if(value != null) {
						String key2 = cssLookup.get(key);
						if("font-size".equals(key2)) {
							value += "px";
						}
						ret.put(key2, value);
					}
				}
			} catch (Exception e) {
				//no worries
			}
		}
		
		return ret;
	}

	/**
	 * Linear scan that returns the first column whose field id equals the cell's, so duplicate
	 * field ids resolve to the lowest index, and -1 is returned when none matches; unlike
	 * fieldIdAt, it needs fieldIds to be non-null.
	 */
	private int indexOfField(ReportTableComponent.TableCell cellRef) {
		for (int i = 0; i < fieldIds.length; i++) {
			if (fieldIds[i].equals(cellRef.getFieldId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * return the properties for a particular data cell
	 */
	public Map<String, String> getDataStyles(ReportTableComponent.TableCell cellRef, boolean alternateRowColour) {
		// Resolves the column from the cell's field id and delegates; an unmatched cell gets only
		// the field-independent layers.
		return getDataStyles(indexOfField(cellRef), alternateRowColour);
	}

	public Map<String, String> getDataStyles(int colIndex, boolean alternateRowColour) {
		// Organisation parameters for data cells and the CSS property each one sets; a background
		// entry joins below only for alternate rows.
		Map<String, String> cssLookup = new HashMap<String, String>();
		cssLookup.put("REPORTSTYLEDATATEXTALIGN", "text-align");
		cssLookup.put("REPORTSTYLEDATAFONTCOLOR", "color");
		cssLookup.put("REPORTSTYLEDATAFONTSIZE", "font-size");
		cssLookup.put("REPORTSTYLEDATAFONTWEIGHT", "font-weight");
		cssLookup.put("REPORTSTYLEDATAFONTSTYLE", "font-style");
		cssLookup.put("REPORTSTYLEDATAFONTDECORATION", "text-decoration");
		cssLookup.put("REPORTSTYLEDATAFONTFAMILY", "font-family");
		cssLookup.put("REPORTSTYLEDATAPADDINGLEFT", "padding-left");
		cssLookup.put("REPORTSTYLEDATAPADDINGRIGHT", "padding-right");
		cssLookup.put("REPORTSTYLEDATAPADDINGTOP", "padding-top");
		cssLookup.put("REPORTSTYLEDATAPADDINGBOTTOM", "padding-bottom");
		cssLookup.put("REPORTSTYLEDATAHEIGHT", "height");
		
		// Size parameters get "px" only after the value parses as an integer, so "5" becomes
		// "5px"; a non-numeric value is logged and kept exactly as given.
		Set<String> unmappedKeys = new HashSet<String>();
		unmappedKeys.add("REPORTSTYLEDATAFONTSIZE");
		unmappedKeys.add("REPORTSTYLEDATAPADDINGLEFT");
		unmappedKeys.add("REPORTSTYLEDATAPADDINGRIGHT");
		unmappedKeys.add("REPORTSTYLEDATAPADDINGTOP");
		unmappedKeys.add("REPORTSTYLEDATAPADDINGBOTTOM");
		unmappedKeys.add("REPORTSTYLEDATAHEIGHT");
		
		String value = null;
		OrgCache orgCache = null;
		// Failure to get OrgCache returns null instead of a partial map, and getTotalStyles
		// receives that result as its starting map.
		try {
			orgCache = OrgCache.getInstance();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		}
		
		// The organisation background parameter is read only when alternate colouring is requested
		// for this row and the organisation shading mode is exactly ALTERNATE.
		if (alternateRowColour) {
			value = orgCache.getOrgParm(orgId, "REPORTSTYLEDATASHADING");
			if ("ALTERNATE".equals(value)) {
				cssLookup.put("REPORTSTYLEDATABACKGROUND", "background");
			}
		}

		//used for border defaults if data only defaults specified
		String borderColour = null;
		// Border colour and width start from the REPORTFIELD filter defaults. They are used for
		// the default borders below and again for the per-field borders unless the field stores
		// its own; the width stays 0 when the default is absent or does not parse.
		int borderWidth = 0;
		ReportFormatFilter filter = FormatTables.findFilter("REPORTFIELD", "BORDERCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			borderColour = filter.getDefaultValue();
		}
		filter = FormatTables.findFilter("REPORTFIELD", "BORDERWIDTH");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			try {
				borderWidth = Integer.parseInt(filter.getDefaultValue());
			} catch (Exception e) {
				logger.error("Unable to parse to integer REPORTFIELD BORDERWIDTH: " + filter.getDefaultValue());
			}
		}
		
		// The layers are applied in this order, each overwriting what came before: filter
		// defaults, organisation parameters, DATA formats, the report's cell padding, per-field
		// formats, the alternate-row background, and row height.
		Map<String, String> ret = new HashMap<String, String>();
		filter = FormatTables.findFilter("DATA", "DATAFONTFAMILY");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-family", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("DATA", "DATAFONTSIZE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-size", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "RIGHTBORDER");
		// A filter default of exactly "true" gives colour, then width, then style: with colour C
		// and width 1 the value is C followed by "1px solid". Any other default, or no filter,
		// sets that side to "0px".
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false && "true".equals(filter.getDefaultValue())) {
			ret.put("border-right", borderColour+" "+borderWidth+"px solid");
		} else {
			ret.put("border-right", "0px");
		}
		filter = FormatTables.findFilter("REPORTFIELD", "LEFTBORDER");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false && "true".equals(filter.getDefaultValue())) {
			ret.put("border-left", borderColour+" "+borderWidth+"px solid");
		} else {
			ret.put("border-left", "0px");
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOPBORDER");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false && "true".equals(filter.getDefaultValue())) {
			ret.put("border-top", borderColour+" "+borderWidth+"px solid");
		} else {
			ret.put("border-top", "0px");
		}
		filter = FormatTables.findFilter("REPORTFIELD", "BOTTOMBORDER");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false && "true".equals(filter.getDefaultValue())) {
			ret.put("border-bottom", borderColour+" "+borderWidth+"px solid");
		} else {
			ret.put("border-bottom", "0px");
		}
		//padding defaults
		filter = FormatTables.findFilter("DATA", "CELLPADDINGLEFT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			// A bare filter default gets a unit added, so "3" becomes "3px".
			ret.put("padding-left", filter.getDefaultValue()+"px");
		}
		filter = FormatTables.findFilter("DATA", "CELLPADDINGRIGHT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("padding-right", filter.getDefaultValue()+"px");
		}
		filter = FormatTables.findFilter("DATA", "CELLPADDINGTOP");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("padding-top", filter.getDefaultValue()+"px");
		}
		filter = FormatTables.findFilter("DATA", "CELLPADDINGBOTTOM");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("padding-bottom", filter.getDefaultValue()+"px");
		}
		
		// Organisation values overwrite the filter defaults only for the keys they supply; an
		// empty or null value leaves the default in place.
		for(String key : cssLookup.keySet()) {
			value = orgCache.getOrgParm(orgId, key);
			if(UtilString.isNullOrEmpty(value) == false) {
				if (unmappedKeys.contains(key)) {
					if (value.contains("px") == false) {
						try {
							value = Integer.parseInt(value) + "px";
						} catch (Exception e) {
							logger.error("Unable to parse to integer " + key + ": " + value);
						}
					}
				}
				ret.put(cssLookup.get(key), value);
			}
		}

		// With a CUSTOM data style, the DATA formats replace every font property and white-space,
		// and a missing value becomes an empty string.
		value = formatValue("DATA||DATASTYLE");
		if(UtilString.isNullOrEmpty(value) == false && "CUSTOM".equals(value)) {
			String fontFamily = formatValue("DATA||DATAFONTFAMILY");
			if(fontFamily == null) {
				fontFamily = "";
			}
			ret.put("font-family", fontFamily);
			// Font size is taken exactly as stored here, with no "px" added, unlike the
			// organisation layer above.
			String fontSize = formatValue("DATA||DATAFONTSIZE");
			if(fontSize == null) {
				fontSize = "";
			}
			ret.put("font-size", fontSize);
			String fontColour = formatValue("DATA||DATAFONTCOLOUR");
			if(fontColour == null) {
				fontColour = "";
			}
			ret.put("color", fontColour);
			String fontWeight = formatValue("DATA||DATAFONTWEIGHT");
			if(fontWeight == null) {
				fontWeight = "";
			}
			ret.put("font-weight", fontWeight);
			String fontStyle = formatValue("DATA||DATAFONTSTYLE");
			if(fontStyle == null) {
				fontStyle = "";
			}
			ret.put("font-style", fontStyle);
			String fontTextDecoration = formatValue("DATA||DATATEXTDECORATION");
			if(fontTextDecoration == null) {
				fontTextDecoration = "";
			}
			ret.put("text-decoration", fontTextDecoration);
			String fontWhiteSpace = formatValue("DATA||DATAFONTWHITESPACE");
			if(fontWhiteSpace == null) {
				fontWhiteSpace = "";
			}
			ret.put("white-space", fontWhiteSpace);
		}
		
		// Report-level padding replaces earlier padding only when a value is actually stored,
		// because NO_DEFAULTS keeps filter and organisation padding when the report sets none.
		value = formatValueOrDefault("DATA||CELLPADDINGLEFT", NO_DEFAULTS);
		if(UtilString.isNullOrEmpty(value) == false) {
			ret.put("padding-left", value+"px");
		}
		value = formatValueOrDefault("DATA||CELLPADDINGRIGHT", NO_DEFAULTS);
		if(UtilString.isNullOrEmpty(value) == false) {
			ret.put("padding-right", value+"px");
		}
		value = formatValueOrDefault("DATA||CELLPADDINGTOP", NO_DEFAULTS);
		if(UtilString.isNullOrEmpty(value) == false) {
			ret.put("padding-top", value+"px");
		}
		value = formatValueOrDefault("DATA||CELLPADDINGBOTTOM", NO_DEFAULTS);
		if(UtilString.isNullOrEmpty(value) == false) {
			ret.put("padding-bottom", value+"px");
		}

		// Field-specific layers run only when the column index maps to a field id.
		Integer fieldId = fieldIdAt(colIndex);
		if (fieldId != null) {
			String textAlign = null;
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|TEXTALIGN", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				textAlign = value;
			}
			// With no stored alignment, a column whose template is a MEASURE, or whose group
			// function is COUNT or COUNTDISTINCT, is right-aligned; any other column keeps the
			// alignment from the earlier layers.
			if(textAlign == null) {
				// The field map is keyed by field id; a field missing from the map gets no numeric
				// alignment.
				ReportFieldBean fieldBean = reportBean.getFields().get(fieldId);
				if(fieldBean != null) {
					ReportFieldTemplateBean templateBean = reportBean.getTemplateForField(fieldId);
					if((templateBean != null && "MEASURE".equals(templateBean.getFieldTypeCode()))
							|| "COUNT".equals(fieldBean.getGroupFunctionCode())
							|| "COUNTDISTINCT".equals(fieldBean.getGroupFunctionCode())) {
						textAlign = "right";
					}
				}
			}
			if(textAlign != null) {
				ret.put("text-align", textAlign);
			}
			
			// A field's CUSTOM data font replaces the font properties, with missing values written
			// as empty strings; background and white-space are handled separately below and only
			// when stored.
			String fontMode = formatValue("REPORTFIELD|"+fieldId+"|DATAFONT");
			if(UtilString.isNullOrEmpty(fontMode) == false && "CUSTOM".equals(fontMode)) {
				String fontFamily = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTFAMILY");
				if(fontFamily == null) {
					fontFamily = "";
				}
				ret.put("font-family", fontFamily);
				String fontSize = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTSIZE");
				if(fontSize == null) {
					fontSize = "";
				}
				ret.put("font-size", fontSize);
				String fontColour = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTCOLOUR");
				if(fontColour == null) {
					fontColour = "";
				}
				ret.put("color", fontColour);
				String fontWeight = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTWEIGHT");
				if(fontWeight == null) {
					fontWeight = "";
				}
				ret.put("font-weight", fontWeight);
				String fontStyle = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTSTYLE");
				if(fontStyle == null) {
					fontStyle = "";
				}
				ret.put("font-style", fontStyle);
				String fontTextDecoration = formatValue("REPORTFIELD|"+fieldId+"|DATATEXTDECORATION");
				if(fontTextDecoration == null) {
					fontTextDecoration = "";
				}
				ret.put("text-decoration", fontTextDecoration);
			}
			
			//nb: no defaults
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|BACKGROUNDCOLOUR", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("background", value);
			}
			//nb: no defaults
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|DATAFONTWHITESPACE", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("white-space", value);
			}
			//nb: only the bottom border falls back to a default value
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|BORDERCOLOUR", NO_DEFAULTS);
			// A stored field border colour or width replaces the filter default for all the
			// per-field border sides that follow; a width that does not parse is logged and the
			// earlier width kept.
			if(UtilString.isNullOrEmpty(value) == false) {
				borderColour = value;
			}
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|BORDERWIDTH", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				try {
					borderWidth = Integer.parseInt(value);
				} catch (Exception e) {
					logger.error("Unable to parse to integer REPORTFIELD|"+fieldId+"|BORDERWIDTH: " + value);
				}
			}
			// new Boolean(value) is true only for "true" in any letter case, so any other
			// non-empty value sets the side to "0". Per-field borders put width first, then style,
			// then colour: width 2 and colour C give "2px solid C".
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|LEFTBORDER", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-left", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-left", "0");
				}
			}
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|RIGHTBORDER", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-right", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-right", "0");
				}
			}
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|TOPBORDER", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-top", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-top", "0");
				}
			}
			// Because defaults are allowed here, a BOTTOMBORDER filter default replaces the bottom
			// border of every mapped column even when the field stores nothing.
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|BOTTOMBORDER", DEFAULT_FORMATTING);
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-bottom", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-bottom", "0");
				}
			}
		}

		// Background for an alternate row, applied in order: the TABLE ALTROWCOLOUR filter
		// default, then the organisation alternate colour, then the report's row shading. SAME
		// removes any background, including a per-field one put above; ALTERNATE applies the
		// stored alternate colour when one exists.
		if (alternateRowColour) {
			filter = FormatTables.findFilter("TABLE", "ALTROWCOLOUR");
			if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
				ret.put("background", filter.getDefaultValue());
			}
			
			value = orgCache.getOrgParm(orgId, "REPORTSTYLEDATAALTROWCOLOR");
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("background", value == null ? null : value.toString());
			}
			value = formatValueOrDefault("TABLE||ROWSHADING", NO_DEFAULTS);
			if (UtilString.isNullOrEmpty(value) == false) {
				if ("SAME".equals(value)) {
					ret.remove("background");
				} else if ("ALTERNATE".equals(value)) {
					value = formatValueOrDefault("TABLE||ALTROWCOLOUR", NO_DEFAULTS);
					if(UtilString.isNullOrEmpty(value) == false) {
						ret.put("background", value);
					}
				}
			}
		}

		// A stored row height applies to every data cell, whether or not it maps to a field: "20"
		// gives "20px".
		value = formatValueOrDefault("TABLE||ROWHEIGHT", NO_DEFAULTS);
		if(UtilString.isNullOrEmpty(value) == false) {
			ret.put("height", value+"px");
		}
		

		return ret;
	}
	
	/**
	 * return the properties for a particular total cell
	 */
	public Map<String, String> getTotalStyles(ReportTableComponent.TableCell totalCellRef) {
		// Resolves the column from the cell's field id and delegates.
		return getTotalStyles(indexOfField(totalCellRef));
	}

	public Map<String, String> getTotalStyles(int colIndex) {
		//start off using data properties
		Map<String, String> ret = getDataStyles(colIndex, false);
		
		// Starts from the data styles without alternate shading, then lets the REPORTFIELD total
		// filter defaults overwrite background, fonts and decoration.
		ReportFormatFilter filter = FormatTables.findFilter("REPORTFIELD", "TOTALBACKGROUNDCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("background", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOTALFONTFAMILY");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-family", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOTALFONTSIZE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-size", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOTALFONTCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("color", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOTALFONTWEIGHT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-weight", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOTALFONTSTYLE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-style", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "TOTALTEXTDECORATION");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-decoration", filter.getDefaultValue());
		}
		
		// Alignment is kept in a local and written once at the end. From lowest to highest
		// precedence: the TEXTALIGN filter default, the TOTALTEXTALIGN filter default, the
		// right-alignment for measures and counts, the field's stored TEXTALIGN, and the CUSTOM
		// total style.
		Integer fieldId = fieldIdAt(colIndex);
		if (fieldId != null) {
			String textAlign = null;
			ReportFormatFilter alignFilter = FormatTables.findFilter("REPORTFIELD", "TEXTALIGN");
			if(alignFilter != null && UtilString.isNullOrEmpty(alignFilter.getDefaultValue()) == false) {
				textAlign = alignFilter.getDefaultValue();
			}
			alignFilter = FormatTables.findFilter("REPORTFIELD", "TOTALTEXTALIGN");
			if(alignFilter != null && UtilString.isNullOrEmpty(alignFilter.getDefaultValue()) == false) {
				textAlign = alignFilter.getDefaultValue();
			}
			// Measure and count columns right-align, which overrides both filter defaults but not
			// a stored alignment read next.
			ReportFieldBean fieldBean = reportBean.getFields().get(fieldId);
			if(fieldBean != null) {
				ReportFieldTemplateBean templateBean = reportBean.getTemplateForField(fieldBean.getFieldId());
				if((templateBean != null && "MEASURE".equals(templateBean.getFieldTypeCode()))
				|| "COUNT".equals(fieldBean.getGroupFunctionCode())
				|| "COUNTDISTINCT".equals(fieldBean.getGroupFunctionCode())) {
					textAlign = "right";
				}
			}
			String value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|TEXTALIGN", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				textAlign = value;
			}
			// A CUSTOM total style replaces fonts, colour, background and decoration, and its
			// TOTALTEXTALIGN becomes the alignment; any missing value is written as an empty
			// string.
			value = formatValue("REPORTFIELD|"+fieldId+"|TOTALSTYLE");
			if(UtilString.isNullOrEmpty(value) == false && "CUSTOM".equals(value)) {
				String fontFamily = formatValue("REPORTFIELD|"+fieldId+"|TOTALFONTFAMILY");
				if(fontFamily == null) {
					fontFamily = "";
				}
				ret.put("font-family", fontFamily);
				String fontSize = formatValue("REPORTFIELD|"+fieldId+"|TOTALFONTSIZE");
				if(fontSize == null) {
					fontSize = "";
				}
				ret.put("font-size", fontSize);
				String fontColour = formatValue("REPORTFIELD|"+fieldId+"|TOTALFONTCOLOUR");
				if(fontColour == null) {
					fontColour = "";
				}
				ret.put("color", fontColour);
				String fontWeight = formatValue("REPORTFIELD|"+fieldId+"|TOTALFONTWEIGHT");
				if(fontWeight == null) {
					fontWeight = "";
				}
				ret.put("font-weight", fontWeight);
				String fontStyle = formatValue("REPORTFIELD|"+fieldId+"|TOTALFONTSTYLE");
				if(fontStyle == null) {
					fontStyle = "";
				}
				ret.put("font-style", fontStyle);
				String background = formatValue("REPORTFIELD|"+fieldId+"|TOTALBACKGROUNDCOLOUR");
				if(background == null) {
					background = "";
				}
				ret.put("background", background);
				String textAlignValue = formatValue("REPORTFIELD|"+fieldId+"|TOTALTEXTALIGN");
				if(textAlignValue == null) {
					textAlignValue = "";
				}
				textAlign = textAlignValue;
				String textDecoration = formatValue("REPORTFIELD|"+fieldId+"|TOTALTEXTDECORATION");
				if(textDecoration == null) {
					textDecoration = "";
				}
				ret.put("text-decoration", textDecoration);
			}
			// textAlign is null only when no filter default, numeric rule or stored format
			// supplied one, and then the alignment from the data styles stays.
			if(textAlign != null) {
				ret.put("text-align", textAlign);
			}
		}
		
		return ret;
	}

	/**
	 * return the properties for a section total
	 *
	 */
	public Map<String, String> getSectionTotalStyles() {
		// Fixed values that do not depend on organisation parameters or report formats.
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("font-family", "Arial, Sans-Serif");
		ret.put("font-size", "11px");
		ret.put("font-weight", "bold");
		return ret;
	}

	/**
	 * return the properties for a crosstab header
	 */
	public Map<String, String> getPivotHeaderStyles(ReportTableComponent.TableCell pivotHeaderRef, boolean isRowHeader) {
		// Resolves the column from the cell's field id and delegates.
		return getPivotHeaderStyles(indexOfField(pivotHeaderRef), isRowHeader);
	}

	public Map<String, String> getPivotHeaderStyles(int colIndex, boolean isRowHeader) {
		Map<String, String> ret = new HashMap<String, String>();
		
		// First layer: the REPORTFIELD data filter defaults, put into the map as they are.
		ReportFormatFilter filter = FormatTables.findFilter("REPORTFIELD", "DATAFONTFAMILY");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-family", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "DATAFONTSIZE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-size", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "DATAFONTCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("color", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "DATAFONTWEIGHT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-weight", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "DATAFONTSTYLE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-style", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "DATATEXTDECORATION");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-decoration", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "BACKGROUNDCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("background", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("REPORTFIELD", "DATAFONTWHITESPACE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("white-space", filter.getDefaultValue());
		}
		
		// These fixed values overwrite any background and alignment default just set, so those two
		// defaults never reach the result through this step.
		ret.put("background", "#eeeeee");
		ret.put("text-align", "center");

		// A column header, as opposed to a row header, starts with no side borders and only a grey
		// bottom rule.
		if (isRowHeader == false) {
			ret.put("border-left", "0px");
			ret.put("border-right", "0px");
			ret.put("border-top", "0px");
			ret.put("border-bottom", "1px solid #999999");
		}
		String borderColour = null;
		// Width starts at 1 here, whereas getDataStyles starts at 0, so a stored side flag without
		// a stored width draws 1px lines.
		int borderWidth = 1;
		
		Integer fieldId = fieldIdAt(colIndex);
		if (fieldId != null) {
			String textAlign = null;
			String value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|TEXTALIGN", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				textAlign = value;
			}
			// With no stored alignment the header stays centred.
			if(textAlign == null) {
				textAlign = "center";
			}
			ret.put("text-align", textAlign);
			
			String fontMode = formatValue("REPORTFIELD|"+fieldId+"|DATAFONT");
			if(UtilString.isNullOrEmpty(fontMode) == false && "CUSTOM".equals(fontMode)) {
				String fontFamily = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTFAMILY");
				if(fontFamily == null) {
					fontFamily = "";
				}
				ret.put("font-family", fontFamily);
				String fontSize = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTSIZE");
				if(fontSize == null) {
					fontSize = "";
				}
				ret.put("font-size", fontSize);
				String fontColour = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTCOLOUR");
				if(fontColour == null) {
					fontColour = "";
				}
				ret.put("color", fontColour);
				String fontWeight = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTWEIGHT");
				if(fontWeight == null) {
					fontWeight = "";
				}
				ret.put("font-weight", fontWeight);
				String fontStyle = formatValue("REPORTFIELD|"+fieldId+"|DATAFONTSTYLE");
				if(fontStyle == null) {
					fontStyle = "";
				}
				ret.put("font-style", fontStyle);
				String textDecoration = formatValue("REPORTFIELD|"+fieldId+"|DATATEXTDECORATION");
				if(textDecoration == null) {
					textDecoration = "";
				}
				ret.put("text-decoration", textDecoration);
			}
			
			//nb: no default values
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|BACKGROUNDCOLOUR", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("background", value);
			}
			//nb: no default white space value
			value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|DATAFONTWHITESPACE", NO_DEFAULTS);
			if(UtilString.isNullOrEmpty(value) == false) {
				ret.put("white-space", value);
			}
			
			// Per-field borders apply only to column headers, and only the left, right and bottom
			// sides can be overridden; the top stays "0px".
			if (isRowHeader == false) {
				filter = FormatTables.findFilter("REPORTFIELD", "BORDERCOLOUR");
				if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
					borderColour = filter.getDefaultValue();
				}
				value = formatValueOrDefault("REPORTFIELD|"+fieldId+"|BORDERCOLOUR", NO_DEFAULTS);
				if(UtilString.isNullOrEmpty(value) == false) {
					borderColour = value;
				}
				// Width and side flags use formatValue, so their filter defaults apply here,
				// whereas getDataStyles reads only stored values for these keys.
				value = formatValue("REPORTFIELD|"+fieldId+"|BORDERWIDTH");
				if(UtilString.isNullOrEmpty(value) == false) {
					try {
						borderWidth = Integer.parseInt(value);
					} catch (Exception e) {
						logger.error("Unable to parse to integer REPORTFIELD|"+fieldId+"|BORDERWIDTH: " + value);
					}
				}
				value = formatValue("REPORTFIELD|"+fieldId+"|LEFTBORDER");
				if(UtilString.isNullOrEmpty(value) == false) {
					if(new Boolean(value)) {
						ret.put("border-left", borderWidth+"px solid "+borderColour);
					} else {
						ret.put("border-left", "0");
					}
				}
				value = formatValue("REPORTFIELD|"+fieldId+"|RIGHTBORDER");
				if(UtilString.isNullOrEmpty(value) == false) {
					if(new Boolean(value)) {
						ret.put("border-right", borderWidth+"px solid "+borderColour);
					} else {
						ret.put("border-right", "0");
					}
				}
				value = formatValue("REPORTFIELD|"+fieldId+"|BOTTOMBORDER");
				if(UtilString.isNullOrEmpty(value) == false) {
					if(new Boolean(value)) {
						ret.put("border-bottom", borderWidth+"px solid "+borderColour);
					} else {
						ret.put("border-bottom", "0");
					}
				}
			}
		}
		
		// Row height also uses formatValue, so a filter default height applies even when the
		// report stores none.
		String value = formatValue("TABLE||ROWHEIGHT");
		if(UtilString.isNullOrEmpty(value) == false) {
			ret.put("height", value+"px");
		}
		
		return ret;
	}

	/**
	 * return the properties for the title table
	 */
	public Map<String, String> getRptTitleTableStyles() {
		// Organisation parameters for the title table; only border width gets "px", and only when
		// the value does not already end with it.
		Map<String, String> cssLookup = new HashMap<String, String>();
		cssLookup.put("REPORTTITLEBORDERSTYLE", "border-style");
		cssLookup.put("REPORTTITLEBORDERWIDTH", "border-width");
		cssLookup.put("REPORTTITLEBORDERCOLOUR", "border-color");
		cssLookup.put("REPORTTITLEBACKGROUNDCOLOUR", "background");
		
		Map<String, String> ret = new HashMap<String, String>();
		// A fixed gap below the title table; nothing later in this method sets margin-bottom.
		ret.put("margin-bottom", "20px");
		
		String value = null;
		try {
			OrgCache orgCache = OrgCache.getInstance();
			for(String key : cssLookup.keySet()) {
				value = orgCache.getOrgParm(orgId, key);
				// Only a null check applies, so an empty organisation value still overwrites a
				// key.
				if(value != null) {
					if("REPORTTITLEBORDERWIDTH".equals(key)) {
						if(!value.endsWith("px")) {
							value += "px";
						}
					}
					ret.put(cssLookup.get(key), value);
				}
			}
		} catch (Exception e) {
			//no worries
		}
		
		// A CUSTOM title style replaces all four properties, with missing values written as empty
		// strings; border width is stored bare and always gets "px" appended.
		String titleStyle = formatValue("TITLE||TITLESTYLE");
		if(UtilString.isNullOrEmpty(titleStyle) == false && "CUSTOM".equals(titleStyle)) {
			value = formatValue("TITLE||BACKGROUNDCOLOUR");
			if(value == null) {
				value = "";
			}
			ret.put("background", value);
			value = formatValue("TITLE||BORDERSTYLE");
			if(value == null) {
				value = "";
			}
			ret.put("border-style", value);
			value = formatValue("TITLE||BORDERCOLOUR");
			if(value == null) {
				value = "";
			}
			ret.put("border-color", value);
			value = formatValue("TITLE||BORDERWIDTH");
			if(value == null) {
				value = "";
			}
			ret.put("border-width", value+"px");
		}

		return ret;
	}

	/**
	 * return the properties for a report title
	 */
	public Map<String, String> getRptTitleStyles() {
		// Organisation parameters for the report title and the CSS property each one sets; only
		// font size gets a "px" suffix when it lacks one.
		Map<String, String> cssLookup = new HashMap<String, String>();
		Set<String> unmappedKeys = new TreeSet<String>();
		cssLookup.put("REPORTTITLETEXTALIGN", "text-align");
		cssLookup.put("REPORTTITLEBACKGROUND", "background");
		cssLookup.put("REPORTTITLEFONTCOLOR", "color");
		cssLookup.put("REPORTTITLEFONTSIZE", "font-size");
		cssLookup.put("REPORTTITLEFONTWEIGHT", "font-weight");
		cssLookup.put("REPORTTITLEFONTSTYLE", "font-style");
		cssLookup.put("REPORTTITLEFONTDECORATION", "text-decoration");
		cssLookup.put("REPORTTITLEFONTFAMILY", "font-family");
		
		unmappedKeys.add("REPORTTITLEFONTSIZE");

		// First layer: the TITLE section filter defaults, put into the map as they are.
		Map<String, String> ret = new HashMap<String, String>();
		ReportFormatFilter filter = FormatTables.findFilter("TITLE", "TITLEFONTWEIGHT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-weight", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "TITLEFONTSIZE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-size", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "TITLEFONTCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("color", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "TITLEFONTFAMILY");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-family", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "TITLEFONTSTYLE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-style", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "TITLETEXTALIGN");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-align", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "TITLETEXTDECORATION");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-decoration", filter.getDefaultValue());
		}
		
		String value = null;
		
		// Second layer: organisation values overwrite the defaults, and any exception is
		// swallowed, keeping whatever was put before it.
		try {
			OrgCache orgCache = OrgCache.getInstance();
			for(String key : cssLookup.keySet()) {
				value = orgCache.getOrgParm(orgId, key);
				if(value != null) {
					if (unmappedKeys.contains(key) && value.indexOf("px") == -1) {
						value = value + "px";
					}
					ret.put(cssLookup.get(key), value);
				}
			}
		} catch (Exception e) {
			//no worries
		}
		
		String titleStyle = formatValue("TITLE||TITLESTYLE");
		if(UtilString.isNullOrEmpty(titleStyle) == false && "CUSTOM".equals(titleStyle)) {
			String titleDisplay = formatValue("TITLE||TITLEDISPLAY");
			// Stored title formats apply only when the title style is CUSTOM and TITLEDISPLAY is
			// exactly "TRUE", a case-sensitive match; font size is used as stored, with no unit
			// added.
			if(UtilString.isNullOrEmpty(titleDisplay) == false && "TRUE".equals(titleDisplay)) {
				String fontFamily = formatValue("TITLE||TITLEFONTFAMILY");
				if(fontFamily == null) {
					fontFamily = "";
				}
				ret.put("font-family", fontFamily);
				String fontSize = formatValue("TITLE||TITLEFONTSIZE");
				if(fontSize == null) {
					fontSize = "";
				}
				ret.put("font-size", fontSize);
				String fontColour = formatValue("TITLE||TITLEFONTCOLOUR");
				if(fontColour == null) {
					fontColour = "";
				}
				ret.put("color", fontColour);
				String fontWeight = formatValue("TITLE||TITLEFONTWEIGHT");
				if(fontWeight == null) {
					fontWeight = "";
				}
				ret.put("font-weight", fontWeight);
				String fontStyle = formatValue("TITLE||TITLEFONTSTYLE");
				if(fontStyle == null) {
					fontStyle = "";
				}
				ret.put("font-style", fontStyle);
				String textAlign = formatValue("TITLE||TITLETEXTALIGN");
				if(textAlign == null) {
					textAlign = "";
				}
				ret.put("text-align", textAlign);
				String textDecoration = formatValue("TITLE||TITLETEXTDECORATION");
				if(textDecoration == null) {
					textDecoration = "";
				}
				ret.put("text-decoration", textDecoration);
			}
		}

		return ret;
	}

	/**
	 * return the properties for a report description
	 */
	public Map<String, String> getRptDescStyles() {
		// Organisation parameters for the report description; only font size gets a "px" suffix.
		Map<String, String> cssLookup = new HashMap<String, String>();
		Set<String> unmappedKeys = new TreeSet<String>();
		cssLookup.put("REPORTDESCTEXTALIGN", "text-align");
		cssLookup.put("REPORTDESCBACKGROUND", "background");
		cssLookup.put("REPORTDESCFONTCOLOR", "color");
		cssLookup.put("REPORTDESCFONTSIZE", "font-size");
		cssLookup.put("REPORTDESCFONTWEIGHT", "font-weight");
		cssLookup.put("REPORTDESCFONTSTYLE", "font-style");
		cssLookup.put("REPORTDESCFONTDECORATION", "text-decoration");
		cssLookup.put("REPORTDESCFONTFAMILY", "font-family");
		
		unmappedKeys.add("REPORTDESCFONTSIZE");

		Map<String, String> ret = new HashMap<String, String>();
		// Description defaults come from TITLE section filters whose names start with DESC.
		ReportFormatFilter filter = FormatTables.findFilter("TITLE", "DESCFONTSIZE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-size", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "DESCFONTCOLOUR");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("color", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "DESCFONTFAMILY");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-family", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "DESCFONTWEIGHT");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-weight", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "DESCFONTSTYLE");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("font-style", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "DESCTEXTALIGN");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-align", filter.getDefaultValue());
		}
		filter = FormatTables.findFilter("TITLE", "DESCTEXTDECORATION");
		if(filter != null && UtilString.isNullOrEmpty(filter.getDefaultValue()) == false) {
			ret.put("text-decoration", filter.getDefaultValue());
		}
		
		String value = null;
		// Second layer: organisation values overwrite the defaults, and any failure leaves what
		// was already put.
		try {
			OrgCache orgCache = OrgCache.getInstance();
			for(String key : cssLookup.keySet()) {
				value = orgCache.getOrgParm(orgId, key);
				if(value != null) {
					if (unmappedKeys.contains(key) && value.indexOf("px") == -1) {
						value = value + "px";
					}
					ret.put(cssLookup.get(key), value);
				}
			}
		} catch (Exception e) {
			//no worries
		}
		
		String titleStyle = formatValue("TITLE||TITLESTYLE");
		if(UtilString.isNullOrEmpty(titleStyle) == false && "CUSTOM".equals(titleStyle)) {
			String descDisplay = formatValue("TITLE||DESCDISPLAY");
			// Description formats apply only under a CUSTOM title style with DESCDISPLAY exactly
			// "TRUE"; a missing value is written as an empty string.
			if(UtilString.isNullOrEmpty(descDisplay) == false && "TRUE".equals(descDisplay)) {
				String fontFamily = formatValue("TITLE||DESCFONTFAMILY");
				if(fontFamily == null) {
					fontFamily = "";
				}
				ret.put("font-family", fontFamily);
				String fontSize = formatValue("TITLE||DESCFONTSIZE");
				if(fontSize == null) {
					fontSize = "";
				}
				ret.put("font-size", fontSize);
				String fontColour = formatValue("TITLE||DESCFONTCOLOUR");
				if(fontColour == null) {
					fontColour = "";
				}
				ret.put("color", fontColour);
				String fontWeight = formatValue("TITLE||DESCFONTWEIGHT");
				if(fontWeight == null) {
					fontWeight = "";
				}
				ret.put("font-weight", fontWeight);
				String fontStyle = formatValue("TITLE||DESCFONTSTYLE");
				if(fontStyle == null) {
					fontStyle = "";
				}
				ret.put("font-style", fontStyle);
				String textAlign = formatValue("TITLE||DESCTEXTALIGN");
				if(textAlign == null) {
					textAlign = "";
				}
				ret.put("text-align", textAlign);
				String textDecoration = formatValue("TITLE||DESCTEXTDECORATION");
				if(textDecoration == null) {
					textDecoration = "";
				}
				ret.put("text-decoration", textDecoration);
			}
		}

		return ret;
	}

	/**
	 * return the properties for an alert
	 * @param alertRef The meta data binding an alert and a cell
	 */
	public Map<String, String> getAlertStyles(ReportAlertBean alertRef) {
		Map<String, String> ret = new HashMap<String, String>();
		// Only the ALERT and SIMPLEALERT types style the cell; other types, a blank colour code,
		// or a display type other than TEXT or CELL give an empty map.
		if ("ALERT".equals(alertRef.getAlertType()) ||
			"SIMPLEALERT".equals(alertRef.getAlertType())) {
			if (alertRef.getColourCode() == null || alertRef.getColourCode().trim().length() == 0) {
				return ret;
			}
			if ("TEXT".equals(alertRef.getDisplayType())) {
				ret.put("color", alertRef.getColourCode());
			} else if ("CELL".equals(alertRef.getDisplayType())) {
				// CELL display paints the background with the alert colour and sets the text
				// colour to the value UtilColour.getContrastColour derives from that colour.
				ret.put("background", alertRef.getColourCode());
				ret.put("color", UtilColour.getContrastColour(alertRef.getColourCode()));
			}
		}
		return ret;
	}

	/**
	 * return the default properties of the table
	 */
	public Map<String, String> getReportTableStyles(boolean paginate) {
		Map<String, String> ret = new HashMap<String, String>();
		// These are base values: border-spacing is replaced below when any spacing is set, and the
		// paginate property is added only when paginate is true.
		ret.put("border-spacing", "1px");
		ret.put("empty-cells", "show");
		ret.put("margin-bottom", "20px");
		if (paginate) {
			ret.put("-fs-table-paginate", "paginate");
		}
		String borderColour = null;
		String value = null;
		int borderWidth = 1;
		
		value = formatValue("TABLE||BORDERCOLOUR");
		if(UtilString.isNullOrEmpty(value) == false) {
			borderColour = value;
		}
		value = formatValue("TABLE||BORDERWIDTH");
		if(UtilString.isNullOrEmpty(value) == false) {
			try {
				borderWidth = Integer.parseInt(value);
			} catch (Exception e) {
				logger.error("Unable to parse to integer TABLE||BORDERWIDTH: " + value);
			}
		}
		// Table borders are written only when a border colour is stored and the width is positive;
		// the width is 1 unless a stored value parses.
		if(borderColour != null && borderWidth > 0) {
			value = formatValue("TABLE||LEFTBORDER");
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-left", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-left", "0");
				}
			}
			value = formatValue("TABLE||RIGHTBORDER");
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-right", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-right", "0");
				}
			}
			value = formatValue("TABLE||TOPBORDER");
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-top", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-top", "0");
				}
			}
			value = formatValue("TABLE||BOTTOMBORDER");
			if(UtilString.isNullOrEmpty(value) == false) {
				if(new Boolean(value)) {
					ret.put("border-bottom", borderWidth+"px solid "+borderColour);
				} else {
					ret.put("border-bottom", "0");
				}
			}
		}

		OrgCache orgCache = null;
		// -1 means "not set". Organisation parameters may set these values, and report formats
		// read afterwards override them.
		int horizontal = -1;
		int vertical = -1;
		try {
			orgCache = OrgCache.getInstance();
			
			value = orgCache.getOrgParm(orgId, "REPORTSTYLEDATAHORIZONTALSPACING");
			if (UtilString.isNullOrEmpty(value) == false) {
				try {
					horizontal = Integer.parseInt(value);
				} catch (Exception e) {
					logger.error("Unable to parse to integer REPORTSTYLEDATAHORIZONTALSPACING: " + value);
				}
			}
	
			value = orgCache.getOrgParm(orgId, "REPORTSTYLEDATAVERTICALSPACING");
			if (UtilString.isNullOrEmpty(value) == false) {
				try {
					vertical = Integer.parseInt(value);
				} catch (Exception e) {
					logger.error("Unable to parse to integer REPORTSTYLEDATAVERTICALSPACING: " + value);
				}
			}
		} catch (Exception e) {
			//no worries
		}
		
		value = formatValue("TABLE||HORIZONTALCELLSPACING");
		if(UtilString.isNullOrEmpty(value) == false) {
			try {
				horizontal = Integer.parseInt(value);
			} catch (Exception e) {
				logger.error("Unable to parse to integer TABLE||HORIZONTALCELLSPACING: " + value);
			}
		}

		value = formatValue("TABLE||VERTICALCELLSPACING");
		if(UtilString.isNullOrEmpty(value) == false) {
			try {
				vertical = Integer.parseInt(value);
			} catch (Exception e) {
				logger.error("Unable to parse to integer TABLE||VERTICALCELLSPACING: " + value);
			}
		}
		// If either spacing is set, the other defaults to 1, so horizontal 3 with vertical unset
		// gives "3px 1px"; if both stay -1, the base "1px" remains.
		if (horizontal >= 0 || vertical >= 0) {
			if (horizontal < 0) {
				horizontal = 1;
			}
			if (vertical < 0) {
				vertical = 1;
			}
			ret.put("border-spacing", horizontal + "px " + vertical + "px");
		}

		return ret;
	}

	/**
	 * return the properties of the report header
	 */
	public Map<String, String> getReportHeaderStyles() {
		Map<String, String> cssLookup = new HashMap<String, String>();
		cssLookup.put("REPORTSTYLEHEADERFOOTERFONTCOLOR", "color");
		cssLookup.put("REPORTSTYLEHEADERFOOTERFONTSIZE", "font-size");
		cssLookup.put("REPORTSTYLEHEADERFOOTERFONTWEIGHT", "font-weight");
		cssLookup.put("REPORTSTYLEHEADERFOOTERFONTSTYLE", "font-style");
		cssLookup.put("REPORTSTYLEHEADERFOOTERFONTDECORATION", "text-decoration");
		cssLookup.put("REPORTSTYLEHEADERFOOTERFONTFAMILY", "font-family");
		
		Set<String> unmappedKeys = new TreeSet<String>();
		unmappedKeys.add("REPORTSTYLEHEADERFOOTERFONTSIZE");
		
		Map<String, String> ret = new HashMap<String, String>();
		// Fixed defaults that organisation parameters may overwrite; the footer uses this same
		// map.
		ret.put("font-size", "12px");
		ret.put("color", "#000000");
		ret.put("font-family", "Arial, Helvetica, sans-serif");
		
		String value = null;
		try {
			OrgCache orgCache = OrgCache.getInstance();
			for(String key : cssLookup.keySet()) {
				value = orgCache.getOrgParm(orgId, key);
				// Only a null check applies, and font-size gets "px" when it lacks it, so "11"
				// becomes "11px".
				if(value != null) {
					if (unmappedKeys.contains(key) && value.indexOf("px") == -1) {
						value = value + "px";
					}
					ret.put(cssLookup.get(key), value);
				}
			}
		} catch (Exception e) {
			//no worries
		}
		
		return ret;
	}

	/**
	 * return the properties of the report footer
	 */
	public Map<String, String> getReportFooterStyles() {
		//start with common properties as default
		return getReportHeaderStyles();
	}

	/**
	 * return css for a set of properties
	 * 
	 * @param cssStr
	 *            the CSS selector
	 * @param cssMap
	 *            a set of key/value properties
	 * @return the converted string, e.g. #rownaget_15_21 { line-height: 18px; }
	 */
	public static String styleMapToCSS(String cssStr, Map<String, String> cssMap) {
		// Plain serialisation, with no PDF font handling.
		return styleMapToCSS(cssStr,  cssMap, false, null);
	}

	/**
	 * return css for a set of properties
	 * logic to deal with non-standard font formatting where font family is "foo"
	 * and you have to supply italics/bold flag 
	 * @param cssStr
	 *            the CSS selector
	 * @param cssMap
	 *            a set of key/value properties
	 * @return the converted string, e.g. #rownaget_15_21 { line-height: 18px; }
	 */
	public static String styleMapToCSS(String cssStr, Map<String, String> cssMap, boolean isPDF, Set<String> availablePDFFonts) {
		// The PDF path runs only when the flag is set and a font set is given; with a null set,
		// even a PDF export takes the plain path.
		if (isPDF && availablePDFFonts != null) {
			return styleMapToCSSPDF(cssStr, cssMap, availablePDFFonts);
		}
		StringBuffer sBuff = new StringBuffer();
		// An empty map yields an empty string rather than a rule with no declarations.
		if (cssMap.size() > 0) {
			// With selector "#c1" and a map holding color red, the output is "#c1 {", then "
			// color: red;", then "}", each on its own line.
			sBuff.append(cssStr).append(" {\n");
			sBuff.append(serialiseStyleMap(cssMap, true));
			sBuff.append("}\n");
		}
		return sBuff.toString();
	}
	
	public static String serialiseStyleMap(Map<String, String> cssMap, boolean multiline) {
		StringBuilder sBuilder = new StringBuilder();
		// Multiline mode indents each declaration by three spaces and ends it with a newline.
		// Single-line mode separates declarations with one space, giving for example "color: red;
		// font-size: 12px;". Declarations follow the map's iteration order, which a HashMap does
		// not fix.
		boolean first = true;
		for(String key : cssMap.keySet()) {
			if (multiline) {
				sBuilder.append("   ");
			} else {
				if (first == false) {
					sBuilder.append(" ");
				}
			}
			sBuilder.append(key).append(": ").append(cssMap.get(key)).append(";");
			if (multiline) {
				sBuilder.append("\n");
			}
			first = false;
		}
		return sBuilder.toString();
	}

	
	public static String styleMapToCSSPDF(String cssStr, Map<String, String> fullCSSStyleMap, Set<String> availablePDFFonts) {
		// Changes font-family, font-weight and font-style in the map passed in, so the caller's
		// map is altered, then writes the rule in the same layout as the multiline serialisation.
		StringBuffer sBuff = new StringBuffer();
			
		// The lower-case key is read first, with the upper-case key as the fallback.
		String value = fullCSSStyleMap.get("font-family");
		if (value == null) {
			value = fullCSSStyleMap.get("FONT-FAMILY");
		}
		String orig;
		String substitution;
		if (value != null) {
			orig = value;
			value = null;
			// The substitute for generic font lists is Arial if the set holds it, otherwise
			// Verdana, otherwise Helvetica.
			String alwaysSubstituteFont = null;
			//substitute generic font lists with a font available to the PDF renderer
			if (availablePDFFonts.contains("Arial")) {
				alwaysSubstituteFont = "Arial";
			} else if (availablePDFFonts.contains("Verdana")) {
				alwaysSubstituteFont = "Verdana";
			} else {
				//assume Helvetica always exists
				alwaysSubstituteFont = "Helvetica";
			}
			// replaceAll treats each pattern as a regular expression, but these hold only literal
			// characters, so each is an exact, case-sensitive substring replacement: "Arial,
			// Sans-Serif" becomes "Arial" when Arial is available.
			substitution = orig.replaceAll("arial, sans-serif", alwaysSubstituteFont);
			substitution = substitution.replaceAll("Arial, Sans-Serif", alwaysSubstituteFont);
			substitution = substitution.replaceAll("Arial, Helvetica, sans-serif", alwaysSubstituteFont);
			substitution = substitution.replaceAll("Arial, Helvetica, Geneva, sans-serif", alwaysSubstituteFont);
			
			if (availablePDFFonts.contains("Geneva")) {
				substitution = substitution.replaceAll("geneva, sans-serif", "Geneva");
				substitution = substitution.replaceAll("Geneva, Arial, Helvetica, san-serif", "Geneva");
			} else {
				substitution = substitution.replaceAll("geneva, sans-serif", alwaysSubstituteFont);
				substitution = substitution.replaceAll("Geneva, Arial, Helvetica, san-serif", alwaysSubstituteFont);
			}
			
			// Verdana lists switch to Verdana when it is available, otherwise to the substitute
			// chosen above.
			if (availablePDFFonts.contains("Verdana")) {
				alwaysSubstituteFont = "Verdana";
			}
			substitution = substitution.replaceAll("verdana, sans-serif", alwaysSubstituteFont);
			
			//courier should always exist
			substitution = substitution.replaceAll("courier, monospace", "Courier New");
			//times new roman should always exist
			substitution = substitution.replaceAll("times new roman, serif", "Times New Roman");
			value = substitution;
		}
		//cope with styles being specified in different cases
		String darkFontWeight = fullCSSStyleMap.get("font-weight");
		if (darkFontWeight == null) {
			 darkFontWeight = fullCSSStyleMap.get("FONT-WEIGHT");
		}
		// The weight can come from either key case and is compared case-insensitively, but the
		// family must match a set entry exactly, and only the lower-case font-weight entry is
		// removed.
		if (value != null && darkFontWeight != null && "bold".equalsIgnoreCase(darkFontWeight) && availablePDFFonts.contains(value + " Bold")) {
			//only if font EXACTLY matches family plus bold
			//e.g. will generate Arial Bold as font-family and remove font-weight as well
			value += " Bold";
			fullCSSStyleMap.remove("font-weight");
		} else {
			if (darkFontWeight != null && "bold".equalsIgnoreCase(darkFontWeight) && fullCSSStyleMap.get("color") != null) {
				//no bold variant of the font: drop the weight when a colour is set
				fullCSSStyleMap.remove("font-weight");
			}
		}
		String darkFontStyle = fullCSSStyleMap.get("font-style");
		// Italic is read only from the lower-case key and compared case-insensitively, and it is
		// appended after any " Bold", so "Arial Bold Italic" must be in the set for both to fold.
		if (value != null && darkFontStyle != null && "ITALIC".equalsIgnoreCase(darkFontStyle) && availablePDFFonts.contains(value + " Italic")) {
			//e.g. will generate Arial Italic as font-family and remove font-style as well
			value += " Italic";
			fullCSSStyleMap.remove("font-style");
		}
		// The substituted family is always written back under the lower-case key, so a map that
		// held only FONT-FAMILY ends up with both keys in the output.
		if (value != null) {
			fullCSSStyleMap.put("font-family", value);
		}
		
		if (fullCSSStyleMap.size() > 0) {
			sBuff.append(cssStr).append(" {\n");
			for(String key : fullCSSStyleMap.keySet()) {
				sBuff.append("   ");
				sBuff.append(key).append(": ").append(fullCSSStyleMap.get(key)).append(";\n");
			}
			sBuff.append("}\n");
		}
		return sBuff.toString();
	}

}
