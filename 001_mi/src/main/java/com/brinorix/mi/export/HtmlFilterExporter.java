/*
 * Renders the HTML form controls for one report filter prompt and returns the markup as strings. A
 * public export call first looks up the report filter bean and field template for the prompt and
 * stores them, with the filter, its context and the session, in instance fields. It then writes a
 * div of hidden meta inputs and switches on the filter's display style to choose one private
 * renderer: dropdown, text, numeric, slider, dial, date, time, timestamp, checkbox or popup. The
 * renderers share fieldName for element names, calendarIdFor for calendar ids, and the class,
 * style and handler fields that callers set beforehand. Every export call overwrites the
 * per-filter fields, so an instance serves one filter at a time, and setters must run before the
 * export they should affect.
 */
package com.brinorix.mi.export;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.FilterPromptOptionIcon;
import com.brinorix.mi.util.ParamDialTag;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.PromptFilterDate;
import com.brinorix.mi.util.ReportFilterDisplayStyle;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.util.DBAction;
import com.brinorix.util.DateStr;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds its rendering options as mutable fields with getters and setters. Most options left null
 * or false are simply not written into the markup, so an instance with no options set still
 * renders plain inputs.
 */
public class HtmlFilterExporter {
  // logger
  private static final Logger logger = Logger.getLogger(HtmlFilterExporter.class.getName());
  
  // parameters for htmlFilter
  private FilterContext filterContext = null;
  /**
   * Session of the current export. Its org, person and client reference ids feed the option and
   * min/max lookups, its person id resolves SYSDATE values, and its date format orders the legacy
   * date fields.
   */
  private SessionBean session = null;
  /**
   * Prompt filter being rendered. Its value1 and value2 hold the current entries, which each
   * renderer parses into selections, checked boxes or prefilled inputs.
   */
  private PromptFilter filter = null;
  /**
   * Report filter bean that matches the prompt's id. Every export path returns null when it cannot
   * be found, so the renderers can rely on it, and fieldName reads its filter id.
   */
  private ReportFilterBean reportFilter = null;
  /**
   * Field template found by the param or the plain lookup. The slider reads its data type code,
   * and DataFormatter uses it to format labels.
   */
  private ReportFieldTemplateBean fieldTemplate = null;
  /**
   * Copied from filter.isList() on each export. It turns dropdowns into multi-selects, suppresses
   * their omit option and makes popupList select every stored element.
   */
  private boolean listMode = false;
  /**
   * Copied from filter.isBetween() on each export. When true, the renderers emit a second control
   * whose name carries the "b" sub-name.
   */
  private boolean betweenMode = false;
  
  // override attributes
  private String selectClassName = null;
  private String selectStyle = null;
  private String textClassName = null;
  private String textStyle = null;
  /**
   * Style for the text inputs in list rows and the CSV input. When set it wins over textStyle in
   * the text and numeric list renderers.
   */
  private String textListStyle = null;
  private String timeHClassName = null;
  private String timeMClassName = null;
  private String timeAMPMClassName = null;
  private String timestampClassName = null;
  private String timestampStyle = null;
  private String dateYClassName = null;
  private String dateMClassName = null;
  private String dateDClassName = null;
  private String sliderTextClassName = null;
  private String dialTextClassName = null;
  /**
   * When true, dateInputs hands off to sysdateDateInputs, which also writes the current-date
   * fields for the date picker.
   */
  private boolean dateSysdateOption = false;
  private String currDateLabelKey = null;
  /**
   * Requests VALUE/MIN/MAX radios beside a numeric input. They are drawn only when the context
   * allows min/max for the filter, the display is NUMERIC and the FILTERPROMPT format code is
   * NUMERIC_SLIDER.
   */
  private boolean minMaxValueRadios = false;
  /**
   * Passed to the option lookups together with minMaxValueOptionIfEmpty, and it shapes which
   * options those lookups return.
   */
  private boolean minMaxValueOption = false;
  private boolean minMaxValueOptionIfEmpty = false;
  /**
   * Class put on each td of radio rows and list rows. When null, the cells get no class attribute.
   */
  private String tableCellClassName = null;
  /**
   * Text placed before the filter id in every name that fieldName builds, including the names of
   * the hidden meta inputs.
   */
  private String elementPrefix = null;
  private String elementSuffix = null;
  /**
   * When false, fieldName leaves the filter id out, so names depend on the prefix and suffix
   * alone.
   */
  private boolean elementNameIncludeFilterId = true;
  private String selectOnChange = null;
  private String checkboxOnClick = null;
  private String textOnChange = null;
  private String textOnKeypress = null;
  private String textOnKeyup = null;
  private String radioOnClick = null;
  private String timeOnChange = null;
  private String timeOnKeypress = null;
  private String timestampOnChange = null;
  private String timestampOnKeypress = null;
  private String dateOnChange = null;
  private String dateOnKeypress = null;
  /**
   * Script expression written without escaping as the onUpdate entry of the legacy date
   * Calendar.setup block.
   */
  private String dateCalOnUpdate = null;
  private String betweenLabelKey = null;
  /**
   * Markup placed between the first and second control in between mode, written as given. When
   * null, the betweenLabelKey label and a line break are used instead.
   */
  private String betweenHtml = null;
  /**
   * Href of the "all" link under multi-select dropdowns and checkbox lists. If selectNoneLink is
   * also null, no link row is written.
   */
  private String selectAllLink = null;
  private String selectNoneLink = null;
  /**
   * Script function that the add-item link calls with the filter id. It is used only when
   * listAddLink is null.
   */
  private String listAddFunctionName = null;
  private String listDeleteFunctionName = null;
  /**
   * Set only through setCsvEntryParams. The collapsed CSV summary of long list filters needs this
   * name.
   */
  private String csvClearFunctionName = null;
  private String csvApplyFunctionName = null;
  private String csvInputId = null;
  /**
   * Rows shown by a multi-select dropdown. Any positive value overrides the LISTLEN format; zero
   * or less leaves that format in charge.
   */
  private int multiSelectListSize = 0;
  /**
   * Href of the prompt-for-values icon beside the first control. promptLinkVal2 serves the second
   * control in between mode.
   */
  private String promptLinkVal1 = null;
  private String promptLinkVal2 = null;
  /**
   * Script function that the date-range day links call with the filter id, the day and the
   * operator code. When null, the days are printed without links.
   */
  private String dateRangeSetFunction = null;
  private boolean dateElementInfo = false;
  /**
   * Both calendar flags also need calendarImgURL before any calendar image or setup script is
   * written.
   */
  private boolean dateCalendars = true;
  private boolean timestampCalendars = true;
  /**
   * Calendar id template with {which} and {index} placeholders, and optionally {filterId}.
   * getCalendarId builds it on first use, and calendarIdFor fills it for each control.
   */
  private String calendarId = null;
  private String calendarPrefix = null;
  private String calendarImgURL = null;

  /**
   * Number of selected labels that the popup list shows before it summarises the rest. 0 shows
   * only a count; a negative value shows every label.
   */
  private int listValueDisplaySize = 5;
  
  /**
   * Adds a preselected empty "Select" option at the top of dropdowns that do not offer the omit
   * option.
   */
  private boolean addSelectFirst = false;
  
  /**
   * timestampInputs uses it to test whether a value already holds hh:mm:ss before appending
   * midnight.
   */
  private final Pattern timePattern = Pattern.compile("\\d\\d:\\d\\d:\\d\\d"); // precompiled pattern
  
  /**
   * Passed to the option lookup for dropdowns. dropdownSelect overwrites it from the
   * FILTERSORTDIRECTION format whenever that format exists, so the setter matters only when the
   * format is absent.
   */
  private boolean sortDropdownDesc = false;
  
  // written to the isDefaultFilterEntry hidden input
  private boolean defaultEntry = false;
  
  /**
   * Switches date and timestamp controls from hidden inputs driven by picker scripts back to
   * visible text fields with optional calendar buttons.
   */
  private boolean legacyDateFilters = false;
  
  /**
   * Label of the empty-valued option that lets a dropdown leave the filter unset. It is built from
   * the mi.text.omit resource when the instance is created.
   */
  private String omitOptionText = " - - " + UtilString.getResourceString("mi.text.omit") + " - - ";
  
  /**
   * Link target of the popup list's "Select ..." link. When it is null or blank, popupList renders
   * a normal dropdown instead.
   */
  private String listPopupURL = null;
  
  // add list items
  // if listAddLink defined use that, otherwise listAddFunctionName
  private String listAddLink = null; // link
  
  // delete list items
  // if listDeleteLink defined use that, otherwise listDeleteFunctionName
  private String listDeleteLink = null;
  
  // export the filter form
  public String exportFilter(ReportWrapperBean reportWrapperBean, SessionBean session, PromptFilter filter) throws Exception {
    // Wraps the report in a ReportLevelFilterContext so that the call runs through the
    // context-based export.
    return exportFilter(new ReportLevelFilterContext(reportWrapperBean), session, filter);
  }
  /**
   * Overload taking a filter id. It wraps the report in a report-level context, then resolves the
   * prompt filter through that context.
   */
  public String exportFilter(ReportWrapperBean reportWrapperBean, SessionBean session, Integer filterId) throws Exception {
    return exportFilter(new ReportLevelFilterContext(reportWrapperBean), session, filterId);
  }
  public String exportFilter(FilterContext filterContext, SessionBean session, Integer filterId) throws Exception {
    // Looks up the prompt filter for the id with the session. A null result makes the final
    // overload return null.
    return exportFilter(filterContext, session, filterContext.getPromptFilter(filterId, session));
  }
  /**
   * Runs the same setup as exportFilter but returns only the hidden meta div, without any visible
   * control. Returns null when the filter is null or when no report filter matches its id.
   */
  public String exportHiddenFields(ReportWrapperBean reportWrapperBean, SessionBean session, PromptFilter filter) throws Exception {
    FilterContext filterContext = new ReportLevelFilterContext(reportWrapperBean);
    
// ==== check input params ====
    if (filter == null) {
      return null;
    }
    // The fields are set before the lookups because fieldName and the other helpers read them.
    // Each call overwrites whatever the previous filter left.
    this.filter = filter;
    this.filterContext = filterContext;
    this.session = session;
    // Parameter prompts use the param lookups and other prompts use the plain ones. Either way,
    // reportFilter and fieldTemplate come from the same context.
    if (filter.isParameter()) {
      this.reportFilter = filterContext.getParamPromptFilter(filter.getFilterId());
      this.fieldTemplate = filterContext.getTemplateForParamFilter(filter.getFilterId());
    } else {
      this.reportFilter = filterContext.getPromptFilter(filter.getFilterId());
      this.fieldTemplate = filterContext.getTemplateForFilter(filter.getFilterId());
    }
    // Without a report filter, fieldName has no filter id to build names from, so nothing is
    // rendered.
    if (reportFilter == null) {
      return null;
    }
    
    // Cached for hiddenParamsDiv and its helpers, as in exportFilter.
    this.listMode = filter.isList();
    this.betweenMode = filter.isBetween();
    
// ==== finally add in hidden params ====
    return hiddenParamsDiv();
  }
    
  /*
   * export the filter form
   */
  public String exportFilter(FilterContext filterContext, SessionBean session, PromptFilter filter) throws Exception {
    
// ==== check input params ====    
    if (filter == null) {
      return null;
    }
    // Stores the per-call state in fields. Every renderer below reads these fields rather than
    // taking parameters, which is why the instance handles one filter at a time.
    this.filter = filter;
    this.filterContext = filterContext;
    this.session = session;
    // Parameter prompts take the param lookups and other prompts take the plain ones; both fill
    // reportFilter and fieldTemplate from this context.
    if (filter.isParameter()) {
      this.reportFilter = filterContext.getParamPromptFilter(filter.getFilterId());
      this.fieldTemplate = filterContext.getTemplateForParamFilter(filter.getFilterId());
    } else {
      this.reportFilter = filterContext.getPromptFilter(filter.getFilterId());
      this.fieldTemplate = filterContext.getTemplateForFilter(filter.getFilterId());
    }
    // Returns null when the filter id has no report filter, matching the result for a null filter.
    if (reportFilter == null) {
      return null;
    }
    
    // Cached for the renderers: listMode drives the multi-select and omit handling, and
    // betweenMode adds the second control.
    this.listMode = filter.isList();
    this.betweenMode = filter.isBetween();
    
// ==== export filter form ====
    String hiddenParamsDiv = hiddenParamsDiv();
    
    // Chooses one renderer by display style and always prepends the hidden meta div. A style with
    // no case reaches the final return null.
    switch (filter.getDisplay()) {
      // All dropdown-backed styles share dropdownSelect. That method adds the predefined-date
      // handling itself when the style is PREDEF_DATE_DROPDOWN.
      case CACHED_DROPDOWN:
      case ACCESS_FILTER_DROPDOWN:
      case ORGREFCODE_DROPDOWN:
      case PREDEF_DATE_DROPDOWN:
      case CACHED_QUERY_DROPDOWN:
        return hiddenParamsDiv + dropdownSelect();
      case TEXT:
        // List mode turns a text filter into editable rows; otherwise it gets one input, or two in
        // between mode.
        if (this.filter.isList()) {
          return hiddenParamsDiv + textListRows();
        } else {
          return hiddenParamsDiv + textInputs();
        }
      case NUMERIC:
        if (this.filter.isList()) {
          return hiddenParamsDiv + numericListRows();
        } else {
          return hiddenParamsDiv + numericInputs();
        }
      case NUMERIC_SLIDER:
        return hiddenParamsDiv + numericSliderInput();
      case NUMERIC_RANGE:
        return hiddenParamsDiv + numericRangeSelect();
      case DATE:
        if (this.filter.isList()) {
          return hiddenParamsDiv + dateListInputs();
        } else {
          return hiddenParamsDiv + dateInputs();
        }
      case DATERANGE:
        return hiddenParamsDiv + dateRangeLinks();
      case BOOLEAN:
        return hiddenParamsDiv + booleanRadios();
      case TIME:
        if (this.filter.isList()) {
          return hiddenParamsDiv + textListRows(); // time lists use text rows
        } else {
          return hiddenParamsDiv + timeInputs();
        }
      case TIMESTAMP:
        // Timestamp lists go to the picker-based list. In legacy mode that method falls back to
        // visible text rows.
        if (filter.isList()) {
          return hiddenParamsDiv + timestampListInputs();
        } else {
          return hiddenParamsDiv + timestampInputs();
        }
      case DIAL:
        return hiddenParamsDiv + dialInput();
      case CHECKBOX_LIST:
        return hiddenParamsDiv + checkboxList();
      // popupList falls back to dropdownSelect itself when no popup URL is configured.
      case POPUP_LIST:
        return hiddenParamsDiv + popupList(); 
      default:
    } 
    // Reached for display styles that have no case in the switch.
    return null;
  }  
 
  /**
   * Wraps the report in a report-level context and delegates.
   */
  public String exportFilterMinMaxOptions(ReportWrapperBean reportWrapperBean, SessionBean session, PromptFilter filter, boolean addOmit) {
    return exportFilterMinMaxOptions(new ReportLevelFilterContext(reportWrapperBean), session, filter, addOmit);
  }
  
  /**
   * Renders only the hidden meta div and a table of omit/min/max radios. Returns null for a null
   * filter or a missing report filter, and an empty string when the context says the filter cannot
   * use min/max, so callers can tell the cases apart.
   */
  public String exportFilterMinMaxOptions(FilterContext filterContext, SessionBean session, PromptFilter filter, boolean addOmit) {
    
// ==== check input params ====    
    if (filter == null) {
      return null;
    }
    // filter is stored before the min/max check because the check needs its id. The other fields
    // are set only once the check passes.
    this.filter = filter;
    if (!filterContext.filterCanUseMinMaxOption(filter.getFilterId())) {
      return "";
    }    
    this.filterContext = filterContext;
    this.session = session;
    if (filter.isParameter()) {
      this.reportFilter = filterContext.getParamPromptFilter(filter.getFilterId());
      this.fieldTemplate = filterContext.getTemplateForParamFilter(filter.getFilterId());
    } else {
      this.reportFilter = filterContext.getPromptFilter(filter.getFilterId());
      this.fieldTemplate = filterContext.getTemplateForFilter(filter.getFilterId());
    }
    if (reportFilter == null) {
      return null;
    }
    
    this.listMode = filter.isList();
    this.betweenMode = filter.isBetween();
    
// ==== export filter form ====  
    StringBuilder out = new StringBuilder();
    // The hidden meta inputs come first so that the filter's state is posted together with the
    // radios.
    out.append(hiddenParamsDiv());
    out.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\n");
    out.append(minMaxRadioRows(addOmit));
    out.append("</table>\n");
    return out.toString(); 
  }
  
  /*
   * radio rows for the omit / min / max value options
   */
  private String minMaxRadioRows(boolean addOmit) {
    // Every radio shares the name from fieldName(null, "-minmaxrad"), so only one can be checked.
    // The ids add -omit, -minmax, -min or -max, and each label's for attribute points at its
    // radio.
    StringBuilder out = new StringBuilder();
      
    // build the output
    if (addOmit) {
        // The omit radio posts an empty value and starts checked when value1 is null or blank, so
        // an unset filter shows as omitted.
        out.append("  <tr>\n");
        out.append("    <td");
        if (tableCellClassName != null) {
            out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
        }
        out.append(">\n");
        out.append("      <input type=\"radio\"");
        String elementName = fieldName(null, "-minmaxrad");
        out.append(" name=\"").append(UtilString.xmlEscape(elementName, true)).append("\"");
        out.append(" value=\"\"");
        if (filter.getValue1() == null || filter.getValue1().trim().length() == 0) {
            out.append(" checked=\"checked\"");
        }
        out.append(" id=\"");
        out.append(UtilString.xmlEscape(elementName + "-omit", true));
        out.append("\" />\n");
        out.append("    </td>\n");
        out.append("    <td");
        if (tableCellClassName != null) {
            out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
        }
        out.append(">\n");
        out.append("      <label for=\"");
        out.append(UtilString.xmlEscape(elementName + "-omit", true));
        out.append("\">");
        out.append(UtilString.getResourceString("mi.text.omit"));
        out.append("</label>");
        out.append("    </td>\n");
        out.append("  </tr>\n");
    }    
      
    // Between filters get a single MINMAX radio that covers both bounds. Single-value filters get
    // separate MIN and MAX radios in the else branch.
    if (filter.isBetween()) {
      out.append("  <tr>\n");
      out.append("    <td");
      if (tableCellClassName != null) {
        out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
      }
      out.append(">\n");
      out.append("      <input type=\"radio\"");
      String elementName = fieldName(null, "-minmaxrad");
      out.append(" name=\"").append(UtilString.xmlEscape(elementName, true)).append("\"");
      out.append(" value=\"MINMAX\"");
      // This radio is shown checked when value1 equals MIN.
      if ("MIN".equals(filter.getValue1())) {
        out.append(" checked=\"checked\"");
      }
      out.append(" id=\"");
      out.append(UtilString.xmlEscape(elementName + "-minmax", true));
      out.append("\" />\n");
      out.append("    </td>\n");
      out.append("    <td");
      if (tableCellClassName != null) {
        out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
      }
      out.append(">\n");
      out.append("      <label for=\"");
      out.append(UtilString.xmlEscape(elementName + "-minmax", true));
      out.append("\">");
      out.append(UtilString.getResourceString("mi.text.min.max.values"));
      out.append("</label>");
      out.append("    </td>\n");
      out.append("  </tr>\n");
    } else {
      // MIN is checked when value1 is MIN, and MAX is checked when it is MAX. Any other value
      // leaves both unchecked.
      out.append("  <tr>\n");
      out.append("    <td");
      if (tableCellClassName != null) {
        out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
      }
      out.append(">\n");
      out.append("      <input type=\"radio\"");
      String elementName = fieldName(null, "-minmaxrad");
      out.append(" name=\"").append(UtilString.xmlEscape(elementName, true)).append("\"");
      out.append(" value=\"MIN\"");
      if ("MIN".equals(filter.getValue1())) {
        out.append(" checked=\"checked\"");
      }
      out.append(" id=\"");
      out.append(UtilString.xmlEscape(elementName + "-min", true));
      out.append("\" />\n");
      out.append("    </td>\n");
      out.append("    <td");
      if (tableCellClassName != null) {
        out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
      }
      out.append(">\n");
      out.append("      <label for=\"");
      out.append(UtilString.xmlEscape(elementName + "-min", true));
      out.append("\">");
      out.append(UtilString.getResourceString("mi.text.minimum.value"));
      out.append("</label>\n");
      out.append("    </td>\n");
      out.append("  </tr>\n");
      out.append("  <tr>\n");
      out.append("    <td");
      if (tableCellClassName != null) {
        out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
      }
      out.append(">\n");
      out.append("      <input type=\"radio\"");
      elementName = fieldName(null, "-minmaxrad");
      out.append(" name=\"").append(UtilString.xmlEscape(elementName, true)).append("\"");
      out.append(" value=\"MAX\"");
      if ("MAX".equals(filter.getValue1())) {
        out.append(" checked=\"checked\"");
      }
      out.append(" id=\"");
      out.append(UtilString.xmlEscape(elementName + "-max", true));
      out.append("\" />\n");
      out.append("    </td>\n");
      out.append("    <td");
      if (tableCellClassName != null) {
        out.append(" class=\"").append(UtilString.xmlEscape(tableCellClassName, true)).append("\"");
      }
      out.append(">\n");
      out.append("      <label for=\"");
      out.append(UtilString.xmlEscape(elementName + "-max", true));
      out.append("\">");
      out.append(UtilString.getResourceString("mi.text.maximum.value"));
      out.append("</label>\n");
      out.append("    </td>\n");
      out.append("  </tr>\n");
    }
    return out.toString();
  }
  
  /*
   * makes a hidden input string
   */
  private String hiddenInput(String elementName, String value) {
    // A null value and the literal text "null" both become an empty value, so a missing filter
    // value never posts the word null. The name and the value are both escaped for an attribute.
    if (value == null || value.equals("null")) {
      value = "";
    }
    return "<input type=\"hidden\" name=\"" + UtilString.xmlEscape(elementName, true) + "\" value=\"" + UtilString.xmlEscape(value, true) + "\" />\n";
  }  

  /**
   * Writes a div of hidden inputs whose names end in "|" extensions such as |value1, |operator and
   * |displayStyle, carrying the filter's state and settings with the form. With no prefix or
   * suffix and filter id 42, the names read 42|value1 and so on, and the div id is 42|meta.
   */
  private String hiddenParamsDiv() {
    StringBuilder metaSb = new StringBuilder();
    
    String metaSbElementName = fieldName(null, "|meta");
    metaSb.append("<div id=\"").append(UtilString.xmlEscape(metaSbElementName, true)).append("\" >\n");
    
    try {
      String temp;
      // Values are URL-encoded as UTF-8 before escaping, so "a b&c" becomes a+b%26c. A null value
      // passes through unchanged, and hiddenInput turns it into an empty string.
      temp = filter.getValue1() == null ? filter.getValue1() : URLEncoder.encode(filter.getValue1(), "UTF-8");
      metaSb.append(hiddenInput(fieldName(null, "|value1"), temp)).append("\n");
      
      temp = filter.getValue2() == null ? filter.getValue2() : URLEncoder.encode(filter.getValue2(), "UTF-8");
      metaSb.append(hiddenInput(fieldName(null, "|value2"), temp)).append("\n");
    } catch (UnsupportedEncodingException uee) {
      // no need to add any hidden value
    }

    metaSb.append(hiddenInput(fieldName(null, "|unitCode"), this.filter.getValueUnitCode())).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|nativeType"), this.filter.getNativeType())).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|operator"), this.filter.getOperator())).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|description"), this.filter.getDescription())).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|dateRange"), Boolean.toString(this.filter.isDateRange()))).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|datePreset"), Boolean.toString(this.filter.isDatePreset()))).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|formatter"), this.filter.getFormatter())).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|displayStyle"), this.filter.getDisplay().toString())).append("\n");
    // mandatory is the inverse of canOmit, so a filter that cannot be omitted posts true.
    metaSb.append(hiddenInput(fieldName(null, "|mandatory"), Boolean.toString(!this.filter.canOmit()))).append("\n");
    // disabled is always written as false by this method.
    metaSb.append(hiddenInput(fieldName(null, "|disabled"), Boolean.toString(false))).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|parentFilter"), this.filter.getParentFilterId() == null ? "" : this.filter.getParentFilterId().toString())).append("\n");
    // getCalendarId also stores the calendar template in the calendarId field on first use.
    metaSb.append(hiddenInput(fieldName(null, "|calendarIdFmt"), getCalendarId())).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|hasDependencies"), String.valueOf(this.filter.hasDependencies()))).append("\n");
    // reportId holds the filter group id that the context returns for this filter.
    metaSb.append(hiddenInput(fieldName(null, "|reportId"), String.valueOf(this.filterContext.getFilterGroupId(this.filter.getFilterId())))).append("\n");
    metaSb.append(hiddenInput(fieldName(null, "|isDefaultFilterEntry"), String.valueOf(this.defaultEntry))).append("\n");

        // Add hidden fields for any set format parameters, e.g. decimal places
        if (this.filter.getDisplay() == PromptFilter.Display.NUMERIC_SLIDER 
              || this.filter.getDisplay() == PromptFilter.Display.NUMERIC) {
           
           // Parameter prompts derive their decimal places from their min, max and default values;
           // see decimalPlaces.
           if (this.filter.isParameter()) {
              // Decimal Places
              int decimalPlaces = decimalPlaces();
              metaSb.append(hiddenInput(fieldName(null, "|fmt|DECIMALPLACES"), String.valueOf(decimalPlaces))).append("\n");
           }
           else {
              // Integer only dimension/measure field
              if ("COUNT".equals(reportFilter.getGroupDescription()) || "COUNTDISTINCT".equals(reportFilter.getGroupDescription())) {
                 // Counts are whole numbers, so zero decimals are posted whatever the field format
                 // says.
                 metaSb.append(hiddenInput(fieldName(null, "|fmt|DECIMALPLACES"), "0")).append("\n");
              }
               // Look for a format unless an analytical function parameter prompt.
              else if (filterContext.isAnalyticalFuncParameterPrompt(reportFilter.getFilterId())){
                  // Analytical function parameter prompts also get zero decimals instead of a
                  // field format.
                  metaSb.append(hiddenInput(fieldName(null, "|fmt|DECIMALPLACES"), "0")).append("\n");
              }
              else
              {
                 // Custom formats
                 if (this.filter.isNumericFormatter()) {
                    // Get format parameters
                    FilterContext contextForFilter = this.filterContext.getContextForFilter(this.filter.getFilterId());
                    // Every field parameter of the template's custom data type is posted as |fmt|
                    // plus its key. For example, a DECIMALPLACES parameter of 2 gives an input
                    // named 42|fmt|DECIMALPLACES with value 2.
                    ReportFieldTemplateBean reportFieldTemplate = this.filterContext.getTemplateForFilter(this.filter.getFilterId());
                    Map<String, ReportFieldParameterBean> paramMap = this.filterContext.getFieldParameters(contextForFilter.getViewId(),
                          "REPORTFIELDTEMPLATE", reportFieldTemplate.getFieldTemplateId(), reportFieldTemplate.getCustomDataType());
                    // Create hidden inputs with the parameters
                    for (String key : paramMap.keySet()) {
                       metaSb.append(hiddenInput(fieldName(null, "|fmt|" + key), paramMap.get(key).getParameterValue())).append("\n");
                    }
                 }
              }
           }
        }  
    // Closes the meta div that the export methods write before every control.
    metaSb.append("</div>\n");
    return metaSb.toString();
  }
  
  /*
   * number of decimal places to use for numeric prompts
   */
  private int decimalPlaces() {
     
     // For parameters, the largest scale among min, max and default wins. Example: min 1.5 has
     // scale 1, max 10.25 has scale 2 and default "3" has scale 0, so the result is 2. The start
     // value of -1 survives only when none is set, and it is then clamped to 0.
     if (this.filter.isParameter()) {
        int decimalPlaces = -1;
        if (this.filter.getMinimumValue() != null) {
           decimalPlaces = Math.max(decimalPlaces, this.filter.getMinimumValue().scale());
        }
        if (this.filter.getMaximumValue() != null) {
           decimalPlaces = Math.max(decimalPlaces, this.filter.getMaximumValue().scale());
        }
        if (this.filter.getDefaultValue1() != null) {
           // A default that is not a valid BigDecimal is ignored instead of failing the render.
           try {
              decimalPlaces = Math.max(decimalPlaces, (new BigDecimal(this.filter.getDefaultValue1())).scale());
           } catch (Exception ignored) {}
        }
        // Just in case
        if (decimalPlaces < 0) {
           decimalPlaces = 0;
        }
        return decimalPlaces;
     }
     
     // Integer only dimension/measure field
     if ("COUNT".equals(reportFilter.getGroupDescription()) || "COUNTDISTINCT".equals(reportFilter.getGroupDescription())) {
        // Same zero-decimal rule as in hiddenParamsDiv for COUNT and COUNTDISTINCT.
        return 0;
     }
     else if (filterContext.isAnalyticalFuncParameterPrompt(reportFilter.getFilterId())){
         return 0;
     }

     
     // Custom formats
     if (this.filter.isNumericFormatter()) {
        // Get format parameters
        FilterContext contextForFilter = this.filterContext.getContextForFilter(this.filter.getFilterId());
        ReportFieldTemplateBean reportFieldTemplate = this.filterContext.getTemplateForFilter(this.filter.getFilterId());
        Map<String, ReportFieldParameterBean> paramMap = this.filterContext.getFieldParameters(contextForFilter.getViewId(),
              "REPORTFIELDTEMPLATE", reportFieldTemplate.getFieldTemplateId(), reportFieldTemplate.getCustomDataType());
        // Only the DECIMALPLACES parameter is read. If it is missing or is not an integer, the
        // method falls through and returns 0.
        ReportFieldParameterBean paramBean = paramMap.get("DECIMALPLACES");
        if (paramBean != null) {
           try {
              return Integer.parseInt(paramBean.getParameterValue());
           } catch (Exception e) {}
        }
     }
     
     // Fields with no numeric formatter get zero decimals.
     return 0;
  }
  
  /*
   * makes suffix and prefix of field names
   */
  private String fieldName(String subName, String fieldExtension) {
    // Joins, in this order, elementPrefix, the filter id (unless elementNameIncludeFilterId is
    // false), subName, elementSuffix and fieldExtension, skipping the null parts. Example: prefix
    // "f", id 42, subName "b", suffix "_x" and extension "-y" give f42b_x-y. With every option
    // unset, fieldName(null, null) is just 42. Every control and hidden input is named here, so
    // changing the order changes what the form posts.
    String fieldName = "";
    
    if (this.elementPrefix != null) {
      fieldName = this.elementPrefix;
    }
    
    if (this.elementNameIncludeFilterId) {
      // reportFilter must be set before any name is built, and every export method sets it first.
      fieldName += this.reportFilter.getFilterId();
    }
    
    if (subName != null) {
      fieldName += subName;
    }
    
    if (this.elementSuffix != null) {
      fieldName += this.elementSuffix;
    }
    
    if (fieldExtension != null) { 
      fieldName += fieldExtension;
    }
    
    return fieldName;
  }
  
  /**
   * Fills the calendar id template for one control. The betweenMode parameter shadows the field:
   * the field decides whether {which} is used at all, and the parameter picks "b" for the second
   * control or "a" for the first. With template cal42{which}-{index}, a between filter's second
   * control at index 3 gets cal42b-3, while a single filter with index -1 gets cal42-.
   */
  private String calendarIdFor(boolean betweenMode, int index) throws Exception {
    // Builds and stores the template on first use, then reuses it.
    this.calendarId = getCalendarId();
    
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put(UtilString.regexpEscape("{filterId}"), this.reportFilter.getFilterId().toString());
    if (index >= 0) {
      paramMap.put(UtilString.regexpEscape("{index}"), String.valueOf(index));
    } else {
      paramMap.put(UtilString.regexpEscape("{index}"), "");
    }
    if (this.betweenMode) {
      paramMap.put(UtilString.regexpEscape("{which}"), (betweenMode ? "b" : "a"));
    } else {
      paramMap.put(UtilString.regexpEscape("{which}"), "");
    }
    
    return UtilString.parseText(this.calendarId, paramMap);
  }
  
  /**
   * Writes one select whose options come from getPromptFilterOptions. The current value is
   * preselected only when value1 parses as an Integer whose text equals an option key. value1 "3"
   * selects key "3", but "3.5" fails the parse, so nothing is selected.
   */
  private String numericRangeSelect() throws Exception {
    
    StringBuffer buf = new StringBuffer();
    // set up parameters
    String elementName1 = fieldName(null, null);

    ArrayList<KeyValuePair> oList = MIReportProcess.getPromptFilterOptions(this.filterContext, this.filter, this.session, this.minMaxValueOption, this.minMaxValueOptionIfEmpty);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(this.filter.getNumberOfDecimals());
    nf.setMinimumFractionDigits(this.filter.getNumberOfDecimals());    
      
    buf.append("<select name=\"" + elementName1 + "\" class=\""); 
    buf.append(this.selectClassName);
    buf.append("\" style=\"");
    buf.append(this.selectStyle);
    buf.append("\">");
    
    // The omit option has a null value, which selectOption writes as an empty value attribute.
    if (this.filterContext.isAllowOmit(this.reportFilter.getFilterId())) {
      buf.append(selectOption(null, this.omitOptionText, false));
    }
    
    Integer i = null;
    try {
      i = Integer.parseInt(this.filter.getValue1());
    } catch (Exception e) {}
    
    // check for Select first
    if (this.addSelectFirst && !this.filterContext.isAllowOmit(this.reportFilter.getFilterId())) {
      // The "Select" placeholder appears only when omission is not allowed, so the dropdown never
      // shows both empty choices.
      buf.append(selectOption("", "- - " + UtilString.getResourceString("mi.text.select") + " - - ", true));
    }
    
    // write options
    for (KeyValuePair kvp : oList) {
      buf.append("  <option value=\"").append(UtilString.xmlEscape(kvp.getKey(), true)).append("\"");
      // The value is compared in its re-printed form, so leading zeros drop out: "03" parses to 3
      // and matches key "3".
      if (i != null && i.toString().equals(kvp.getKey())) {
        buf.append(" selected=\"selected\"");
      }
      buf.append(">").append(UtilString.xmlEscape((String) kvp.getValue(), false)).append("</option>\n");
    }
    
    // finalize select input
    buf.append("</select>");
    
    // return the stringbuffer
    return buf.toString();
  }

  /**
   * A hidden input carries value1 under the filter's base name. ParamDialTag then renders the dial
   * and is given that same name for both of its name arguments.
   */
  private String dialInput() throws Exception {
    String value1 = null;
    
    // set up parameters
    String elementName1 = fieldName(null, null);
    
    StringBuilder out = new StringBuilder();
    out.append("<input type=\"hidden\" name=\"");
    out.append(UtilString.xmlEscape(elementName1, true));
    out.append("\" value=\"");
    if (this.filter.getValue1() != null ) {
      value1 = this.filter.getValue1();
      out.append(UtilString.xmlEscape(value1, true));
    }
    out.append("\" />\n");

    out.append(ParamDialTag.printDialHtml(this.filterContext, this.filter, elementName1, elementName1, this.dialTextClassName));
    
    return out.toString();
  }
  
  /**
   * Builds a container div carrying yfMin, yfMax, yfDataType and yfColour attributes. Inside it go
   * a table with limit labels and value spans, one or two slider divs and hidden inputs for the
   * values. The filter's minimum and maximum must both be non-null, because doubleValue is called
   * on them first.
   */
  private String numericSliderInput() throws Exception {
    StringBuffer buf = new StringBuffer();

    // set up parameters
    String elementName1 = fieldName(null, null);

    double CurrentVal1 = this.filter.getMinimumValue().doubleValue();
    double CurrentVal2 = this.filter.getMaximumValue().doubleValue();
    
    // value1 and value2 override the starting positions, and text that does not parse keeps the
    // min or max. Example: min 0, max 100 and value1 "25" give 25.0 for the first slider and 100.0
    // for the second.
    if (this.filter.getValue1() != null) {
      try {
        CurrentVal1 = Double.parseDouble(this.filter.getValue1());
      } catch (NumberFormatException nfe) {}
    }
    if (this.filter.getValue2() != null) {
      try {
        CurrentVal2 = Double.parseDouble(this.filter.getValue2());
      } catch (NumberFormatException nfe) {}
    }
    
    // create slider containing div
    buf.append("<div class=\"sliderContainer\" id=\"");
    buf.append(elementName1);
    buf.append("|sliderContainer\" yfMin=\"");
    buf.append(this.filter.getMinimumValue());
    buf.append("\" yfMax=\"");
    buf.append(this.filter.getMaximumValue());
    buf.append("\" yfDataType=\"");
    if (this.fieldTemplate.getDataTypeCode() != null) {
      buf.append(this.fieldTemplate.getDataTypeCode());
    }
    buf.append("\" yfColour=\"");
    String colour = this.filter.getColour();
    // An unset colour defaults to BLUE. The bar class below maps BLACK and GREY and treats every
    // other colour as blue.
    if (colour == null) {
      colour = "BLUE";
    }
    buf.append(colour);
    buf.append("\">\n");
    
    buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"padding: 0px 5px 5px 5px;\">\n");
    
    buf.append("  <tr>\n");
    buf.append("    <td>");
    buf.append("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" style=\"padding-bottom: 5px;\">");
    buf.append("        <tr>");
    buf.append("          <td width=\"20%\" align=\"left\">");

    // min limit string
    DataFormatter df = new DataFormatter(this.filterContext, this.fieldTemplate, this.reportFilter, null);
    // In between mode the left cell holds a value span for the first slider instead of the
    // formatted minimum, so both ends show live values.
    if (this.betweenMode) {
      buf.append("<span id=\"");
      buf.append(elementName1);
      buf.append("|valueSpan\"></span>");
    } else {
      // The formatted minimum labels the left end of a single slider, and the formatted maximum
      // labels the right end further down.
      buf.append(df.formatValue(this.filter.getMinimumValue(), 1));
    }
    buf.append("          </td>");

    //between option is on middle has value display, else if above max val display
    if (this.betweenMode) {
      buf.append("          </td>");
      buf.append("          <td width=\"20%\" align=\"right\">");
      buf.append("<span id=\"");
      buf.append(elementName1);
      buf.append("b|valueSpan\"></span>");
      buf.append("         </td>");
      buf.append("        </tr>");
      buf.append("      </table>");
      buf.append("    </td>");
    } else {
      buf.append("          <td width=\"60%\" align=\"center\">");
      buf.append("<span style=\"text-align:center;\" id=\"");
      buf.append(elementName1);
      buf.append("|valueSpan\"></span>");
      buf.append("          </td>");
      buf.append("          <td width=\"20%\" align=\"right\">");
      buf.append(df.formatValue(this.filter.getMaximumValue(), 1));
      buf.append("         </td>");
      buf.append("        </tr>");
      buf.append("      </table>");
      buf.append("    </td>");
    }
    buf.append("  </tr>\n");
    
    buf.append("  <tr>\n");
    buf.append("    <td");
    if (this.sliderTextClassName != null) {
      buf.append(" class=\"");
      buf.append(this.sliderTextClassName);
      buf.append("\"");
    }
    buf.append(">\n");

    buf.append("      <div id=\"");
    buf.append(elementName1);
    buf.append("|sliderDiv\" class=\"paramslider\"");
    buf.append(" yfProperty=\"");
    buf.append(elementName1 + "|value1\"");
    buf.append(" yfValue=\"");
    buf.append(CurrentVal1);
    buf.append("\">\n");
    buf.append("<div class='paramsliderV paramsliderVLeft'></div>\n");
    buf.append("<div class='paramsliderV paramsliderVRight'></div>\n");
    buf.append("<div id=\"");
    buf.append(elementName1);
    buf.append("|sliderBarDiv\" class=\"parambar ");

    // colour as per CSS
    if ("BLACK".equals(colour)) {
      buf.append("parambarblack");
    } else if ("GREY".equals(colour)) {
      buf.append("parambargrey");
    } else {
      buf.append("parambarblue");
    }
    buf.append("\"> </div>\n");
    buf.append("      </div>\n");
    
    // add conditional slider 2 here
    String elementName2 = null;
    // The second slider takes the "b" sub-name, but its yfProperty still points at the first name
    // with |value2 appended.
    if (this.betweenMode) {
      buf.append("      <div id=\"");
      elementName2 = fieldName("b", null);
      buf.append(elementName2);
      buf.append("|sliderDiv\" style=\"height:0px;\" class=\"paramslider\"");
      buf.append("\" yfProperty=\"");
      buf.append(elementName1 + "|value2\"");
      buf.append(" yfValue=\"");
      buf.append(CurrentVal2);
      buf.append("\">\n");
    
      buf.append("      <div id=\"");
      buf.append(elementName2);
      buf.append("|sliderBarDiv\" style=\"margin-top:-2px;\"class=\"parambar ");
      
      // colour as per CSS
      if ("BLACK".equals(colour)) {
        buf.append("parambarblack");
      } else if ("GREY".equals(colour)) {
        buf.append("parambargrey");
      } else {
        buf.append("parambarblue");
      }
      buf.append("\"> </div>\n");
      buf.append("      </div>\n");
    }
    
    buf.append("    </td>\n");
    buf.append("  </tr>\n");
    
    buf.append("</table>\n");
    
    // close slider containing div
    buf.append("</div> <!-- ");
    buf.append(elementName1);
    buf.append("|sliderContainer -->\n");
    
    // hidden backing input for the slider value
    buf.append("<input type=\"hidden\" name=\"" + elementName1 + "\" id=\"" + elementName1 + "\"></input>");
    
    // add in hidden field for "between" slider
    if (this.betweenMode) {
      // The second hidden input uses elementName2, which is assigned only inside the between
      // branch above.
      buf.append("<input type=\"hidden\" name=\"" + elementName2 + "\" id=\"" + elementName2 + "\"></input>");
    }

    return buf.toString();
  }
  
  /**
   * Custom-date part of a predefined-date dropdown: a div holding either timestamp pickers or date
   * selectors, hidden unless display is true. Its id is the base name plus "custom".
   */
  private String customDateInputs(boolean display) throws Exception {
    
    StringBuffer buf = new StringBuffer();
    
    buf.append("<div " + (display ? "" : "style=\"display:none;visibility:hidden\"") + "id=\"" + fieldName(null,"custom") + "\">");
    
    String elementName1Y = fieldName(null, "-y");
    String elementName1M = fieldName(null, "-m");
    String elementName1D = fieldName(null, "-d");
    
    String value1 = null;
    
    // value1 is prefilled only when the div is shown and value1 holds a real value, not CUSTOM and
    // not an empty string.
    if (display == true && this.filter.getValue1() != null && !this.filter.getValue1().equals("CUSTOM") && this.filter.getValue1().length() > 0) {
      value1 = this.filter.getValue1();
    }
    
    // Native types other than DATE, when no date formatter is set, are treated as timestamps and
    // get hidden timestamp inputs.
    if (!"DATE".equals(this.filter.getNativeType()) && !this.filter.isDateFormatter()) {
      // timestamp inputs
      String customValue1 = this.filter.getValue1();
      // Values starting with PREDEF are cleared rather than placed in the picker.
      if (customValue1 != null && customValue1.startsWith("PREDEF")) {
        customValue1 = null;
      }
      buf.append(hiddenTimestampInput("-custom", customValue1, false, -1));

      if (this.filter.isBetween()) {
        String value2 = this.filter.getValue2();
        if (value2 != null && value2.startsWith("PREDEF")) {
          value2 = null;
        }
        buf.append(hiddenTimestampInput("b-custom", value2, true, -1));
      }
    } else {
      // The date fields use the -y, -m and -d names and the calendar id of the first control, with
      // no index.
      buf.append(dateSelector(elementName1Y, elementName1M, elementName1D, value1, calendarIdFor(false, -1), this.dateOnChange, this.dateOnKeypress, "a"));
      
      if (this.filter.isBetween()) {
        buf.append("</br>");
        
        // set up parameters
        String elementName2Y = fieldName("b", "-y");
        String elementName2M = fieldName("b", "-m");
        String elementName2D = fieldName("b", "-d");

        // The second selector gets value2 only when value1 was prefilled; otherwise it also starts
        // empty.
        if (value1 != null) {
          value1 = this.filter.getValue2();
        }
        buf.append(dateSelector(elementName2Y, elementName2M, elementName2D, value1, calendarIdFor(true, -1), this.dateOnChange, this.dateOnKeypress, "b"));
      }
    }
       
    buf.append("</div>\n");
    return buf.toString();
  }
  
  /**
   * Main renderer for dropdown-style filters. It can write an optional min/max radio wrapper, the
   * select with omit or "Select" options, a second select in between mode, all/none links for
   * lists, and the custom date inputs for predefined-date dropdowns. Options are selected by
   * matching their keys against a set built from value1, or from every stored element in list
   * mode.
   */
  private String dropdownSelect() throws Exception {
    String value1 = null, value2 = null;
    boolean isCustomDate = false;
    // 1 marks a predefined-date dropdown. It enables the predefChange handler, the disabled
    // separator before CUSTOM options and the custom date inputs.
    int customDisplay = (this.filter.getDisplay() == PromptFilter.Display.PREDEF_DATE_DROPDOWN ? 1 : 0);
    
    value1 = this.filter.getValue1();
    value2 = this.filter.getValue2();
    
    // flag a valid custom date so the custom option is selected
    if (customDisplay == 1 && value1 != null && !value1.startsWith("PREDEF")) {
      // A value not starting with PREDEF that parses as a date (for a DATE native type or a date
      // formatter) or as a timestamp marks a custom date, so the CUSTOM option is selected and its
      // inputs are shown. If parsing fails, isCustomDate stays false.
      try {
        if ("DATE".equals(this.filter.getNativeType()) || this.filter.isDateFormatter()) {
          UtilString.dateValueOf(value1);
        } else {
          UtilString.timestampValueOf(value1);
        }
        isCustomDate = true;
      } catch (Exception ignored) {}
    }
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    
    StringBuilder buf = new StringBuilder();
    // Same gate as in numericInputs: the option must be on, min/max must be allowed for the
    // filter, the display must be NUMERIC and the FILTERPROMPT format code must be NUMERIC_SLIDER.
    boolean useMinMaxRadios = this.minMaxValueRadios && this.filterContext.filterCanUseMinMaxOption(this.filter.getFilterId());
    if (useMinMaxRadios) {
      if (this.filter.getDisplay() != PromptFilter.Display.NUMERIC) {
        useMinMaxRadios = false;
      } else {
        ReportFormatBean fmt = this.filterContext.getFormatForFilter(this.filter.getFilterId(), "FILTERPROMPT");
        if (!"NUMERIC_SLIDER".equals(fmt == null ? null : fmt.getFormatCode())) {
          useMinMaxRadios = false;
        }
      }
    }
    
    // Opens a table whose first row holds the VALUE radio beside the select. The MIN/MAX rows are
    // appended after the select through minMaxRadioRows.
    if (useMinMaxRadios) {
      buf.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\n");
      
      buf.append("  <tr>\n");
      buf.append("    <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"").append(UtilString.xmlEscape(this.tableCellClassName, true)).append("\"");
      }
      buf.append(">\n");
      buf.append("<input type=\"radio\"");
      String elementName = fieldName(null, "-minmaxrad");
      buf.append(" name=\"").append(UtilString.xmlEscape(elementName, true)).append("\"");
      buf.append(" value=\"VALUE\"");
      // VALUE starts checked unless value1 is MIN or MAX.
      if (!"MIN".equals(this.filter.getValue1()) && !"MAX".equals(this.filter.getValue1())) {
        buf.append(" checked=\"checked\"");
      }
      buf.append(" />\n");
      buf.append("    </td>\n");
      buf.append("    <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"").append(UtilString.xmlEscape(this.tableCellClassName, true)).append("\"");
      }
      buf.append(">\n");
    }
    
    buf.append("<select ");
    if (this.selectClassName != null) {
      buf.append("class=\"");
      buf.append(UtilString.xmlEscape(this.selectClassName, true));
      buf.append("\" ");
    }
    if (this.selectStyle != null) {
      buf.append("style=\"");
      buf.append(UtilString.xmlEscape(this.selectStyle, true));
      buf.append("\" ");
    }
    // The handlers are joined so that both the predefined-date change and the radio switch run.
    // The whole string is escaped as one attribute value.
    String onchange = ""; 
    if (customDisplay == 1) {
      // use the reports namespace handler when it is available
      onchange += "if (typeof yellowfin === 'undefined' ||  typeof yellowfin.reports === 'undefined') predefChange(this); else yellowfin.reports.predefChange(this);";
    }
    
    // Choosing an option switches the min/max radio back to VALUE.
    if (useMinMaxRadios) {
      onchange += "setRadioButtonValue(document.MIForm.elements['" + fieldName(null, "-minmaxrad") + "'], 'VALUE');";
    }
    
    if (onchange.length() > 0) {
      buf.append("onchange=\"").append(UtilString.xmlEscape(onchange, true)).append("\" ");
    }
    buf.append("name=\"");
    buf.append(UtilString.xmlEscape(fieldName(null, null), true));
    
    buf.append("\" ");
    // List mode makes a multi-select whose visible rows come from the LISTLEN format. Format code
    // "10" gives size 10. A missing format or a non-number leaves 5, and "0" is reset to 5. A
    // multiSelectListSize of 8 then overrides the result to 8.
    if (this.listMode) {
      int size = 5; // default to 5 elements
      ReportFormatBean formatBean = this.filterContext.getFormatForFilter(this.reportFilter.getFilterId(), "LISTLEN");
      try {
        size = Integer.parseInt(formatBean.getFormatCode());
      } catch (Exception e) {}
      if (size < 1) {
        size = 5; // default to 5 elements
      }
      if (this.multiSelectListSize > 0) {
        size = this.multiSelectListSize;
      }
      buf.append("multiple=\"multiple\" size=\"");
      buf.append(size);
      buf.append("\" ");
    }
    if (this.selectOnChange != null) {
      buf.append("onchange=\"");
      buf.append(UtilString.xmlEscape(this.selectOnChange, true));
      buf.append("\" ");
    }
    buf.append(">\n");
    
    
    // Omit is suppressed in list mode, so a multi-select never offers the empty omit option.
    boolean allowOmit = this.filterContext.isAllowOmit(this.reportFilter.getFilterId());
    if (this.listMode) {
      allowOmit = false;
    }
    
    // check for Select first option
    if (this.addSelectFirst && !allowOmit) {
      buf.append(selectOption("", "- - " + UtilString.getResourceString("mi.text.select") + " - - ", true));
    }
    
    if (allowOmit) {
      buf.append(selectOption("", this.omitOptionText, false));
    }
    
    // When present, the FILTERSORTDIRECTION format overwrites the sortDropdownDesc field for this
    // call and for later ones.
    ReportFormatBean formatBean = this.filterContext.getReportFormat("FILTER", this.filter.getFilterId(), "FILTERSORTDIRECTION");
    if (formatBean != null) {
      this.sortDropdownDesc = "DESCENDING".equals(formatBean.getFormatCode());
    }
    ArrayList<KeyValuePair> oList = MIReportProcess.getPromptFilterOptions(this.filterContext, this.filter, this.session, this.minMaxValueOption, this.minMaxValueOptionIfEmpty, this.sortDropdownDesc);

    Map<String, String> valueSet = new HashMap<String, String>();
    // In list mode, every element that getFilterListElements returns for value1 is marked for
    // selection.
    if (this.listMode) {
      for (String s : ReportFilterProcess.getFilterListElements(this.filter.getValue1())) {
        valueSet.put(s, s);
      }
    } else {
      // convert MIN/MAX to value if for this filter
      if (this.filterContext.filterCanUseMinMaxOption(this.filter.getFilterId()) && ("MIN".equals(value1) || "MAX".equals(value1))) {
        // If the options contain a literal MIN or MAX key, that option is selected as is.
        // Otherwise the symbolic value is resolved to the actual minimum or maximum through
        // getMinMaxFilterValue, so that the matching option gets selected. The search runs from
        // the end of the list.
        boolean exact = false;
        if (oList != null) {
          KeyValuePair kvp = null;
          for (int i = oList.size()-1; i >= 0; i--) {
            kvp = oList.get(i);
            if (value1.equals(kvp.getKey())) {
              exact = true;
              break;
            }
          }
        }
        if (!exact) {
          value1 = ReportFilterProcess.getMinMaxFilterValue(this.filterContext, this.filter.getFilterId(), value1, this.session.getOrgBean().getIpOrg(),
              this.session.getPrsnBean().getIpPerson(), this.session.getClientReferenceId());
        }
      }
      // An unset value1 is stored as "", which selects any option whose key is empty.
      valueSet.put(value1, value1);
    }

    // build the select options
    if (oList != null) {
      for (KeyValuePair kvp : oList) {
        // Custom Date shouldn't be selected on initial display, only once custom is chosen
        if (customDisplay == 1 && kvp.getKey().startsWith("CUSTOM")) {
          // CUSTOM options are preceded by a disabled separator. They are selected when a custom
          // date was detected above, or when their key is in the value set.
          buf.append("<option disabled=\"disabled\" > - - - - - - </option>");
          if (isCustomDate) {
            buf.append(selectOption(kvp.getKey(), (String) kvp.getValue(), true));
          } else {
            buf.append(selectOption(kvp.getKey(), (String) kvp.getValue(), (valueSet.get(kvp.getKey()) != null)));
          }
        } else {
          buf.append(selectOption(kvp.getKey(), (String) kvp.getValue(), (valueSet.get(kvp.getKey()) != null)));
        }
        buf.append("\n");
      }
    }
    
    buf.append("</select>\n");

    // Predefined-date dropdowns never get the second select, even for between filters.
    boolean isBetweenMode = this.betweenMode;
    if (this.filter.getDisplay() == PromptFilter.Display.PREDEF_DATE_DROPDOWN) {
      isBetweenMode = false;
    }
    // The second select takes the "b" name, follows the same omit and "Select" rules and lists the
    // same options, with its own selection taken from value2.
    if (isBetweenMode) {
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
      
      buf.append("<select ");
      if (this.selectClassName != null) {
        buf.append("class=\"");
        buf.append(UtilString.xmlEscape(this.selectClassName, true));
        buf.append("\" ");
      }
      if (this.selectStyle != null) {
        buf.append("style=\"");
        buf.append(UtilString.xmlEscape(this.selectStyle, true));
        buf.append("\" ");
      }
      buf.append("name=\"");
      buf.append(UtilString.xmlEscape(fieldName("b", null), true));

      buf.append("\" ");
      if (this.selectOnChange != null) {
        buf.append("onchange=\"");
        buf.append(UtilString.xmlEscape(this.selectOnChange, true));
        buf.append("\" ");
      }
      buf.append(">\n");
      
      // check for Select first option
      if (this.addSelectFirst && !allowOmit) {
        buf.append(selectOption("", "- - " + UtilString.getResourceString("mi.text.select") + " - - ", true));
      }
      
      if (allowOmit) {
        buf.append(selectOption("", this.omitOptionText, false));
      }
      
      Map<String,String> valueSet2 = new HashMap<String, String>();
      
      // convert MIN/MAX to value if for this filter
      if (this.filterContext.filterCanUseMinMaxOption(this.filter.getFilterId()) && ("MIN".equals(value2) || "MAX".equals(value2))) {
        // Same MIN/MAX resolution as for the first select, applied to value2.
        boolean exact = false;
        if (oList != null) {
          KeyValuePair kvp = null;
          for (int i = oList.size()-1; i >= 0; i--) {
            kvp = oList.get(i);
            if (value2.equals(kvp.getKey())) {
              exact = true;
              break;
            }
          }
        }
        if (!exact) {
          value2 = ReportFilterProcess.getMinMaxFilterValue(this.filterContext, this.filter.getFilterId(), value2, this.session.getOrgBean().getIpOrg(),
              this.session.getPrsnBean().getIpPerson(), this.session.getClientReferenceId());
        }
      }
      valueSet2.put(value2, value2);

      // build the select options
      if (oList != null) {
        for (KeyValuePair kvp : oList) {
          buf.append(selectOption(kvp.getKey(), (String) kvp.getValue(), (valueSet2.get(kvp.getKey()) != null)));
          buf.append("\n");
        }
      }
      
      buf.append("</select>\n");
    }

    // The all/none links appear only under multi-selects. The " | " separator is written only when
    // both links are set.
    if (this.listMode && (this.selectAllLink != null || this.selectNoneLink != null)) {
      buf.append("<br /><br />\n");
      buf.append(resourceLabel("mi.text.select"));
      buf.append(":\n");
      if (this.selectAllLink != null) {
        buf.append("<a href=\"");
        buf.append(UtilString.xmlEscape(this.selectAllLink, true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.all"));
        buf.append("</a>");
        if (this.selectNoneLink != null) {
          buf.append(" | ");
        }
      }
      if (this.selectNoneLink != null) {
        buf.append("<a href=\"");
        buf.append(UtilString.xmlEscape(this.selectNoneLink, true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.none"));
        buf.append("</a>\n");
      }
    }

    // add in custom date selection options
    if (customDisplay == 1) { 
      // The custom inputs are visible when a custom date was detected or when value1 is CUSTOM.
      buf.append(customDateInputs(isCustomDate || "CUSTOM".equals(this.filter.getValue1())));
    }
    
    // Closes the VALUE row opened above and appends the MIN/MAX radio rows, without the omit
    // radio.
    if (useMinMaxRadios) {
      buf.append("    </td>\n");
      buf.append("  </tr>\n");
      buf.append(minMaxRadioRows(false));
      buf.append("</table>\n");
    }
    
    // return the stringbuffer
    return buf.toString();
  }
  
  /**
   * Writes one checkbox per option from getPromptFilterUserOptions. All boxes share the base name,
   * so the browser posts every checked value, and each box gets the id base-index for its label.
   * Options found among value1's list elements start checked.
   */
  private String checkboxList() throws Exception {
    String value1 = null;
    if (this.filter.getValue1() != null) {
      value1 = this.filter.getValue1();
    } else {
      value1 = "";
    }
    
    // set up parameters
    String elementName1 = fieldName(null, null);
    
    // create checkbox list
    boolean sort = false;
    // A DESCENDING FILTERSORTDIRECTION format sorts the options in descending order. This method
    // uses a local flag and leaves sortDropdownDesc untouched.
    ReportFormatBean fmt = this.filterContext.getReportFormat("FILTER", this.filter.getFilterId(), "FILTERSORTDIRECTION");
    if (fmt != null) {
      sort = "DESCENDING".equals(fmt.getFormatCode());
    }
    List<UserSelectionOption> oList = MIReportProcess.getPromptFilterUserOptions(this.filterContext, this.filter, this.session.getOrgBean().getIpOrg(),
        this.session.getPrsnBean().getIpPerson(), this.session.getClientReferenceId(), false, this.minMaxValueOption, this.minMaxValueOptionIfEmpty, sort);
    Map<String,String> valueSet = new HashMap<String, String>();
    for (String s : ReportFilterProcess.getFilterListElements(this.filter.getValue1())) {
      valueSet.put(s, s);
    }
    int index = 0;
    UserSelectionOption uso = null;
    
    ReportFilterDisplayStyle displayStyle = this.filterContext.getFilterDisplayStyle(this.reportFilter.getFilterId());
    FilterPromptOptionIcon refCodeColorIcon = null;
    /*
     * determine if we should show the colors in the list options
     */
    boolean showColor = (ReportFilterUtils.isRefCodeColorFilter(this.filterContext, this.reportFilter) && ReportFilterDisplayStyle.COLOURANDTEXT.equals(displayStyle));
    
    
    StringBuilder buf = new StringBuilder();   
    
    // Example: options A, B and C, with value1 listing only B, give ids 42-0, 42-1 and 42-2, and
    // only 42-1 is checked.
    if (oList != null) {
      for (index = 0; index < oList.size(); index++) {
        uso = oList.get(index);
        buf.append(checkboxInput(elementName1, uso.getValue(), elementName1 + "-" + index, valueSet.containsKey(uso.getValue()))); 
        buf.append(" <label for=\"");
        buf.append(UtilString.xmlEscape(elementName1 + "-" + index, true));
        buf.append("\" class='promptListCheckbox'>");
        /*
         * if showing color ref code make table with color and label
         */
        refCodeColorIcon = showColor ? ReportFilterUtils.getFilterPromptOptionIcon(this.filterContext, this.reportFilter, uso.getLabel(), displayStyle) : null;
        // A colour swatch table wraps the label only when colour display is on and an icon exists
        // for this label.
        if (null != refCodeColorIcon) {
          buf.append("<table>\n");
          buf.append("<tr>\n");
          buf.append("<td class='refCode'>\n");
          buf.append("<div style='background-color:");
          buf.append(refCodeColorIcon.getColorHex());
          buf.append(";'/>\n");
          buf.append("</td>\n");
          buf.append("<td>");
        }
        buf.append("<div class='label'>\n");
        // The label text is escaped as element content, not as an attribute.
        buf.append(UtilString.xmlEscape(uso.getLabel(), false));
        buf.append("</div>\n");
        
        /*
         * if showing color ref code close color table
         */
        if (null != refCodeColorIcon) {
          buf.append("</td>\n");
          buf.append("</tr>\n");
          buf.append("</table>\n");
        }
        
        buf.append("</label><br />\n");
      }
    }    

    // add list select all / none links
    if (this.selectAllLink != null || this.selectNoneLink != null) {
      // Unlike the dropdown, the checkbox list shows these links whenever either link is set, with
      // no list-mode check.
      buf.append("<br />");
      buf.append(resourceLabel("mi.text.select"));
      buf.append(":\n");
      if (this.selectAllLink != null) {
        buf.append("<a href=\"");
        buf.append(UtilString.xmlEscape(this.selectAllLink, true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.all"));
        buf.append("</a>");
        if (this.selectNoneLink != null) {
          buf.append(" | ");
        }
      }
      if (this.selectNoneLink != null) {
        buf.append("<a href=\"");
        buf.append(UtilString.xmlEscape(this.selectNoneLink, true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.none"));
        buf.append("</a>\n");
      }
    }
    
    return buf.toString();
  }

  /**
   * Shows the current selection as text and adds a "Select ..." link to listPopupURL. The value
   * itself is carried by a hidden input under the base name.
   */
  private String popupList() throws Exception {
    // validate URL
    if (this.listPopupURL == null || this.listPopupURL.trim().length() == 0) {
      // Without a popup URL, the filter renders as an ordinary dropdown.
      return dropdownSelect();
    }
    
    StringBuilder buf = new StringBuilder();
    
    // set up parameters
    String elementName1 = fieldName(null, null);
    buf.append("<input type=\"hidden\" name=\"");
    buf.append(UtilString.xmlEscape(elementName1, true));
    buf.append("\" value=\"");
    if (this.filter.getValue1() != null ) {
      buf.append(UtilString.xmlEscape(this.filter.getValue1(), true));
    }
    buf.append("\" />\n");

    // create display for popup
    List<KeyValuePair> oList = MIReportProcess.getPromptFilterOptions(this.filterContext, this.filter, this.session, this.minMaxValueOption, this.minMaxValueOptionIfEmpty);
    int count = 0;
    // Options are indexed by key, so only values that still exist as options count as selected.
    Map<String,KeyValuePair> options = new HashMap<String, KeyValuePair>();
    if (oList != null) {
      for (KeyValuePair kvp : oList) {
        options.put(kvp.getKey(), kvp);
      }
    }
    Map<String,String> valueSet = new HashMap<String, String>();
    if (this.listMode) {
      for (String s : ReportFilterProcess.getFilterListElements(this.filter.getValue1())) {
        if (options.containsKey(s)) {
          valueSet.put(s, s);
        }
      }
    } else if (this.filter.getValue1() != null && this.filter.getValue1().trim().length() > 0 && options.containsKey(this.filter.getValue1())) {
      valueSet.put(this.filter.getValue1(), this.filter.getValue1());
    }
    
    buf.append("<div style=\"margin-left: 5px;\">\n");
    // Labels follow option order, not selection order. With listValueDisplaySize 5 and 7 selected
    // values, five labels are joined by commas, followed by the additional-values text with 2.
    // Size 0 writes only the n-values count, and a negative size lists every label.
    if (valueSet.size() > 0) {
      if (this.listValueDisplaySize != 0) { // 0 is disabled
        for (KeyValuePair kvp : oList) {
          if (!valueSet.containsKey(kvp.getKey())) {
            continue;
          }
          if (count > 0) {
            buf.append(", ");
          }
          buf.append(UtilString.xmlEscape((String) kvp.getValue(), false));
          count++;
          if (this.listValueDisplaySize >= 0 && count >= this.listValueDisplaySize) {
            break;
          }
        }
      } else {
        buf.append(resourceText("mi.text.filter.n.values", new Object[]{valueSet.size()}, false));
      }
      if (this.listValueDisplaySize != 0 && count < valueSet.size()) {
        buf.append(", ");
        buf.append(resourceText("mi.text.filter.additional.values", new Object[]{valueSet.size()-count}, false));
      }
      
      buf.append("<br />\n");
    }
      
    // finally add popup select link
    buf.append("<a href=\"");
    // The URL is trimmed and escaped before it is written as the href.
    buf.append(UtilString.xmlEscape(this.listPopupURL.trim(), true));
    buf.append("\">");
    buf.append(resourceLabel("mi.text.select"));
    buf.append(" ...");
    buf.append("</a>\n");
    buf.append("</div>\n");
    
    return buf.toString();
  }

  /**
   * Timestamp list filters. Legacy mode writes visible text rows; otherwise this writes an empty
   * div and a createDateInList call with the |value1 input name and the current list.
   */
  private String timestampListInputs() throws Exception {
     if(this.legacyDateFilters){
        return textListInputs();
     }
     
    StringBuffer buf = new StringBuffer();
    String elementName1 = fieldName(null, null)+"|value1";
    String divName = filter.getFilterId()+"InList";//to help with getting around widget ids not being unique in list mode.
    // value1 is converted for a JavaScript string before it is placed between single quotes in the
    // script call.
    String listValue = filter.getValue1() == null ? null : UtilString.convertToJavaScriptString(filter.getValue1(), false);
    buf.append("<div id=\"");
    buf.append(divName);
    buf.append("\" />");
    buf.append("<script>");
    buf.append("createDateInList({");
    buf.append("inputName:'"+elementName1+"',");
    buf.append("form:document.MIForm,");
    buf.append("viewType:'TimestampInputView',");
    buf.append("value:'"+listValue+"',");
    buf.append("divSelector:'#"+divName+"'");
    buf.append("});");
    buf.append("</script>");
    return buf.toString();
  }

  /**
   * Legacy timestamp list rows: at least three rows, each with an optional delete link and a
   * timestamp-styled text input from textInput, followed by an add-item row.
   */
  private String textListInputs() throws Exception {
    StringBuffer buf = new StringBuffer();
    
    buf.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
    buf.append("  <tbody>\n");
    
    List<String> currentList = ReportFilterProcess.getFilterListElements(this.filter.getValue1());
    int additionalRows = 3;
    // There are always at least three rows, so empty slots are available; five stored values give
    // five rows.
    int rowCount = currentList.size() < additionalRows ? additionalRows : currentList.size();
    
    for (int index = 0; index < rowCount; index++) {
      buf.append("    <tr>\n");
      buf.append("      <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
        buf.append("\"");
      }
      buf.append(">\n");
      
      String link = null;
      if (this.listDeleteLink != null) {
        // listDeleteLink takes priority over listDeleteFunctionName, and its {index} placeholder
        // is replaced by the row number.
        link = UtilString.parseText(this.listDeleteLink, UtilString.regexpEscape("{index}"), String.valueOf(index));
      } else if (this.listDeleteFunctionName != null) {
        link = "javascript:" + this.listDeleteFunctionName + "(" + this.reportFilter.getFilterId() + ", " + index + ");";
      }
      if (link != null) {
        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape(link, true));
        buf.append("\"><img src=\"images/Icon_delete.gif\" border=\"0\" alt=\"\" /></a>\n");
      }
      
      // Rows past the end of the stored list start empty. The -index name part gives names such as
      // 42-0 and 42-1.
      buf.append(textInput("-" + index, index < currentList.size() ? currentList.get(index) : "", false, index));
      buf.append("      </td>\n");
      buf.append("    </tr>\n");
    }
    
    // add filter prompt link as a new row
    String promptLink = filterPromptLink(true);
    String link = null;
    if (this.listAddLink != null) {
      link = this.listAddLink;
    } else if (this.listAddFunctionName != null) {
      link = "javascript:" + this.listAddFunctionName + "(" + this.reportFilter.getFilterId() + ");";
    }
    // The add row is written only when there is an add link or a prompt link to put in it.
    if (link != null || promptLink.length() > 0) {
      buf.append("    <tr>\n");
      buf.append("      <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
        buf.append("\"");
      }
      buf.append(">\n");
      if (link != null) {
        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape(link, true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.additem"));
        buf.append("</a>\n");
      }
      if (promptLink.length() > 0) {
        buf.append(promptLink);
      }
      buf.append("      </td>\n");
      buf.append("    </tr>\n");      
    }  

    buf.append("  </tbody>\n");
    buf.append("</table>\n");
    return buf.toString();
  }
  
  /**
   * Date-list counterpart of timestampListInputs, using the DateInputView view type. Legacy mode
   * uses dateListRows instead.
   */
  private String dateListInputs() throws Exception {
     if(this.legacyDateFilters){
        return dateListRows();
     }
     
     StringBuffer buf = new StringBuffer();
     String elementName1 = fieldName(null, null)+"|value1";
     // The div id is the filter id plus "InList" and does not depend on the prefix or suffix.
     String divName = filter.getFilterId()+"InList";
     String listValue = filter.getValue1() == null ? null : UtilString.convertToJavaScriptString(filter.getValue1(), false);
     buf.append("<div id=\"");
     buf.append(divName);
     buf.append("\" />");
     buf.append("<script>");
     buf.append("createDateInList({");
     buf.append("inputName:'"+elementName1+"',");
     buf.append("form:document.MIForm,");
     buf.append("viewType:'DateInputView',");
     buf.append("value:'"+listValue+"',");
     buf.append("divSelector:'#"+divName+"'");
     buf.append("});");
     buf.append("</script>");
     return buf.toString();
  }
  
  /**
   * Legacy date list: at least three rows, each with day, month and year text fields named
   * -index-d, -index-m and -index-y, and a calendar id that carries the row index.
   */
  private String dateListRows() throws Exception {
    StringBuffer buf = new StringBuffer();
    
    DateStr date = null;
    
    buf.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
    buf.append("  <tbody>\n");
    
    List<String> currentList = ReportFilterProcess.getFilterListElements(this.filter.getValue1());
    int additionalRows = 3;
    int rowCount = currentList.size() < additionalRows ? additionalRows : currentList.size();
      
    for (int index = 0; index < rowCount; index++) {
      buf.append("    <tr>\n");
      buf.append("      <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
        buf.append("\"");
      }
      buf.append(">\n");
      
      // add in delete link
      String link = null;
      if (this.listDeleteLink != null) {
        link = UtilString.parseText(this.listDeleteLink, UtilString.regexpEscape("{index}"), String.valueOf(index));
      } else if (this.listDeleteFunctionName != null) {
        link = "javascript:" + this.listDeleteFunctionName + "(" + this.reportFilter.getFilterId() + ", " + index + ");";
      }
      if (link != null) {
        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape(link, true));
        buf.append("\"><img src=\"images/Icon_delete.gif\" border=\"0\" alt=\"\" /></a>\n");
      }
      
      if (index < currentList.size()) {
        // Stored elements are parsed into DateStr. Spare rows get a new DateStr, and its missing
        // date renders as empty fields.
        date = DateStr.parseDate(currentList.get(index)); 
      } else {
        date = new DateStr();
      }
      
      // add in date selector
      // set up parameters
      String elementName1Dfmt = fieldName(null, "-" + index + "-d");
      String elementName1Mfmt = fieldName(null, "-" + index + "-m");
      // calendarIdFor(false, index) gives each row's calendar button its own id, tied to that
      // row's fields.
      buf.append(dateTextFields(fieldName(null, "-" + index + "-y"), elementName1Mfmt, elementName1Dfmt, date.getDate() == null ? "" : date.getDate().toString(), calendarIdFor(false, index), this.dateOnChange, this.dateOnKeypress));
      buf.append("      </td>\n");
      buf.append("    </tr>\n");
    }
    // add filter prompt link as a new row
    String promptLink = filterPromptLink(true);
    String link = null;
    if (this.listAddLink != null) {
      link = this.listAddLink;
    } else if (this.listAddFunctionName != null) {
      link = "javascript:" + this.listAddFunctionName + "(" + this.reportFilter.getFilterId() + ");";
    }
    if (link != null || promptLink.length() > 0) {
      buf.append("    <tr>\n");
      buf.append("      <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
        buf.append("\"");
      }
      buf.append(">\n");
      if (link != null) {
        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape(link, true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.additem"));
        buf.append("</a>\n");
      }
      if (promptLink.length() > 0) {
        buf.append(promptLink);
      }
      buf.append("      </td>\n");
      buf.append("    </tr>\n");      
    }  

    buf.append("  </tbody>\n");
    buf.append("</table>\n");
    return buf.toString();
  }
  
  /**
   * Editable rows for text and time list filters, with CSV support. When CSV entry is allowed and
   * the script names are set, long lists collapse into a summary row with a clear link, and a CSV
   * input row lets the whole list be entered at once.
   */
  private String textListRows() throws Exception {
    StringBuffer buf = new StringBuffer();
    int index = 0;
    
    buf.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
    buf.append("  <tbody>\n");
    
    List<String> currentList = ReportFilterProcess.getFilterListElements(this.filter.getValue1());
    int additionalRows = 3;
    int rowCount = currentList.size() < additionalRows ? additionalRows : currentList.size();
    // CSV entry is a per-filter setting. The script function names it needs come from
    // setCsvEntryParams.
    boolean allowCSVEntry = this.filter.getAllowCSVEntry();
    // Lists with more than this many elements, so nine or more, start collapsed.
    int showAsCSVListThreshold = 8;
    
    /*
     * If CSV Entry enabled, and more than 8 list items, start by hiding the list and
     * showing a summary of the list.  Otherwise, show list.
     */
    boolean csvMode = allowCSVEntry && 
                      currentList.size() > showAsCSVListThreshold &&
                      null != this.csvClearFunctionName;

    /*
     * If CSV mode, then show summary row.  Else, don't show summary row.
     */
    StringBuffer summarySB = null;
    // The summary quotes each value and stops once its text passes 32 characters. Example: alpha,
    // beta, gamma and delta give 'alpha', 'beta', 'gamma', 'delta', which is 33 characters after
    // four values; with ten stored values, " and 6 more" is added.
    if (csvMode) {
        summarySB = new StringBuffer();
        
        int i = 0;
        for (String csvValue : currentList) {
            i++;
            
            if (summarySB.length() > 0) {
                summarySB.append(", ");
            }
            
            summarySB.append("'");
            summarySB.append(UtilString.xmlEscape(csvValue, false));
            summarySB.append("'");
            
            if (summarySB.length() > 32) {
                break;
            }
        }
        
        if (i < currentList.size()) {
            summarySB.append(" and ");
            summarySB.append((currentList.size() - i) + " more");
        }
    }
    
    /*
     * If CSV mode, summary row.
     */
    if (null != summarySB) {
        buf.append("    <tr>\n");
        
        buf.append("      <td");
        if (this.tableCellClassName != null) {
          buf.append(" class=\"");
          buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
          buf.append("\"");
        }
        buf.append(">\n");

        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape("javascript:" + this.csvClearFunctionName+ "(" + this.reportFilter.getFilterId() + ");", true));
        buf.append("\"><img src=\"images/Icon_delete.gif\" border=\"0\" alt=\"\" /></a>\n");
        // Each value in the summary was already escaped as it was added.
        buf.append(summarySB);
        
        buf.append("      </td>\n");
        buf.append("    </tr>\n");
    }

    // Iterate through all list elements and show text fields
    for (index = 0; index < rowCount; index++) {
      // In CSV mode the rows are still written but hidden, so their inputs stay in the form.
      if (!csvMode) {
          buf.append("    <tr>\n");
      } else {
          buf.append("    <tr style='display:none;'>\n");
      }
      
      buf.append("      <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
        buf.append("\"");
      }
      buf.append(">\n");
      
      String link = null;
      if (this.listDeleteLink != null) {
        link = UtilString.parseText(this.listDeleteLink, UtilString.regexpEscape("{index}"), String.valueOf(index));
      } else if (this.listDeleteFunctionName != null) {
        link = "javascript:" + this.listDeleteFunctionName + "(" + this.reportFilter.getFilterId() + ", " + index + ");";
      }
      if (link != null) {
        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape(link, true));
        buf.append("\"><img src=\"images/Icon_delete.gif\" border=\"0\" alt=\"\" /></a>\n");
      }
      
      String inputName = null;
      // Each row is named with the -index extension, for example 42-0 for the first.
      inputName = fieldName(null, "-" + index);
      buf.append("<input type=\"text\" name=\"");
      buf.append(UtilString.xmlEscape(inputName, true));
      buf.append("\" id=\"");
      buf.append(UtilString.xmlEscape(inputName, true));
      buf.append("\"");
      if (this.textClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.textClassName, true));
        buf.append("\"");
      }
      // textListStyle takes priority over textStyle for list rows.
      if (this.textListStyle != null) {
        buf.append(" style=\"");
        buf.append(UtilString.xmlEscape(this.textListStyle, true));
        buf.append("\"");
      } else if (this.textStyle != null) {
        buf.append(" style=\"");
        buf.append(UtilString.xmlEscape(this.textStyle, true));
        buf.append("\"");
      }
      if (this.textOnChange != null) {
        buf.append(" onchange=\"");
        buf.append(UtilString.xmlEscape(this.textOnChange, true));
        buf.append("\"");
      }
      buf.append(" value=\"");
      if (index < currentList.size() && currentList.get(index) != null) {
        buf.append(UtilString.xmlEscape(currentList.get(index), true));
      }
      buf.append("\"");
      if (this.textOnKeypress != null) {
        buf.append(" onkeypress=\"");
        buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
        buf.append("\"");
      }
      if (this.textOnKeyup != null) {
        buf.append(" onkeyup=\"");
        buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
        buf.append("\"");
      }
      buf.append(" />\n");
      
      buf.append("      </td>\n");
      buf.append("    </tr>\n");
    }
    
    // add filter prompt link as a new row if not in CSV mode
    if (!csvMode) {
        // The add-item row is skipped while the list is collapsed.
        String promptLink = filterPromptLink(true);
        String link = null;
        if (this.listAddLink != null) {
          link = this.listAddLink;
        } else if (this.listAddFunctionName != null) {
          link = "javascript:" + this.listAddFunctionName + "(" + this.reportFilter.getFilterId() + ");";
        }
        if (link != null || promptLink.length() > 0) {
          buf.append("    <tr>\n");
          buf.append("      <td");
          if (this.tableCellClassName != null) {
            buf.append(" class=\"");
            buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
            buf.append("\"");
          }
          buf.append(">\n");
          if (link != null) {
            buf.append("        <a href=\"");
            buf.append(UtilString.xmlEscape(link, true));
            buf.append("\">");
            buf.append(resourceLabel("mi.text.additem"));
            buf.append("</a>\n");
          }
          if (promptLink.length() > 0) {
            buf.append(promptLink);
          }
          buf.append("      </td>\n");
          buf.append("    </tr>\n");      
        }  
    }         
    
    /*
     * If enabled, add the CSV entry row: a text input holding the list as comma separated
     * values and a link calling the apply function with the filter id and the input id.
     */
    if(allowCSVEntry && 
                  null != this.csvApplyFunctionName &&
                  null != this.csvInputId) {
        buf.append("    <tr>\n");
        buf.append("      <td");
        if (this.tableCellClassName != null) {
          buf.append(" class=\"");
          buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
          buf.append("\"");
        }
        buf.append(">\n");
        
        // The input name joins csvInputId and the filter id, for example csvEntryInput-main-42,
        // and that name is passed to the apply function.
        String inputName = "csvEntryInput-" + this.csvInputId + "-" + this.filter.getFilterId();
        
        /*
         * Create CSV format string of list elements.
         */
        StringBuffer csvSB = new StringBuffer();
        String separator = ",";
        // Blank values are skipped, and any value containing a comma is wrapped in double quotes.
        // Example: a, b,c and an empty value give a,"b,c".
        for (String csvValue : currentList) {
            // Skip empty values.
            if(csvValue.trim().length() > 0) {

                if (csvSB.length() > 0) {
                    csvSB.append(",");
                }
            
                boolean hasComma = csvValue.contains(separator) ? true : false;

                if(hasComma) {
                    csvSB.append("\"");
                }

                csvSB.append(csvValue);

                if(hasComma) {
                    csvSB.append("\"");
                }
            }
        }
        
        buf.append("<input type=\"text\" name=\"");
        buf.append(UtilString.xmlEscape(inputName, true));
        buf.append("\" id=\"");
        buf.append(UtilString.xmlEscape(inputName, true));
        buf.append("\"");
        if (this.textClassName != null) {
          buf.append(" class=\"");
          buf.append(UtilString.xmlEscape(this.textClassName, true));
          buf.append("\"");
        }
        if (this.textListStyle != null) {
          buf.append(" style=\"");
          buf.append(UtilString.xmlEscape(this.textListStyle, true));
          buf.append("\"");
        } else if (this.textStyle != null) {
          buf.append(" style=\"");
          buf.append(UtilString.xmlEscape(this.textStyle, true));
          buf.append("\"");
        }
        if (this.textOnChange != null) {
          buf.append(" onchange=\"");
          buf.append(UtilString.xmlEscape(this.textOnChange, true));
          buf.append("\"");
        }
        buf.append(" value=\"" + UtilString.xmlEscape(csvSB.toString(), true) + "\"");
        if (this.textOnKeypress != null) {
          buf.append(" onkeypress=\"");
          buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
          buf.append("\"");
        }
        if (this.textOnKeyup != null) {
          buf.append(" onkeyup=\"");
          buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
          buf.append("\"");
        }
        buf.append(" />\n");
                
        /*
         * Add a link to call the csvApplyFunctionName with the filterId and inputId.
         */
        buf.append("        <a href=\"");
        buf.append(UtilString.xmlEscape("javascript:" + this.csvApplyFunctionName + "(" + this.reportFilter.getFilterId() + ",'" + inputName + "');", true));
        buf.append("\">");
        buf.append(resourceLabel("mi.text.filter.csventry"));
        buf.append("</a>\n");
        buf.append("      </td>\n");
        buf.append("    </tr>\n");      
    }

    buf.append("  </tbody>\n");
    buf.append("</table>\n");
    return buf.toString();
  }
  
  /**
   * Numeric twin of textListRows, with the same rows, summary and CSV entry, except that stored
   * values are shown through formatRawNumberToDisplay.
   */
  private String numericListRows() throws Exception {

     StringBuffer buf = new StringBuffer();
     int index = 0;

     buf.append("<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
     buf.append("  <tbody>\n");

     List<String> currentList = ReportFilterProcess.getFilterListElements(this.filter.getValue1());
     int additionalRows = 3;
     int rowCount = currentList.size() < additionalRows ? additionalRows : currentList.size();
     
     // Does format allow thousand separators and if so, do we need to strip them out of display.
     FilterContext contextForFilter = this.filterContext.getContextForFilter(this.filter.getFilterId());
     // The THOUSANDSEPARATOR field parameter decides whether row values show digit grouping. A
     // missing template or parameter allows grouping; otherwise the parameter text must parse as
     // true.
     ReportFieldTemplateBean reportFieldTemplate = this.filterContext.getTemplateForFilter(this.filter.getFilterId());
     Map<String, ReportFieldParameterBean> paramMap = null;
     if (reportFieldTemplate != null) {
        paramMap = this.filterContext.getFieldParameters(contextForFilter.getViewId(),
              "REPORTFIELDTEMPLATE", reportFieldTemplate.getFieldTemplateId(), reportFieldTemplate.getCustomDataType());
     }
     ReportFieldParameterBean param = paramMap != null ? paramMap.get("THOUSANDSEPARATOR") : null;
     boolean allowThousands = (param == null || Boolean.parseBoolean(param.getParameterValue()));
     boolean allowCSVEntry = this.filter.getAllowCSVEntry();
     int showAsCSVListThreshold = 8;
     
     /*
      * If CSV Entry enabled, and more than 8 list items, start by hiding the list and
      * showing a summary of the list.  Otherwise, show list.
      */
     boolean csvMode = allowCSVEntry && 
                       currentList.size() > showAsCSVListThreshold &&
                       null != this.csvClearFunctionName;

     /*
      * If CSV mode, then show summary row.  Else, don't show summary row.
      */
     StringBuffer summarySB = null;
     if (csvMode) {
         summarySB = new StringBuffer();

         int i = 0;
         for (String csvValue : currentList) {
             i++;

             if (summarySB.length() > 0) {
                 summarySB.append(", ");
             }

             summarySB.append("'");
             summarySB.append(UtilString.xmlEscape(csvValue, false));
             summarySB.append("'");

             if (summarySB.length() > 32) {
                 break;
             }
         }

         if (i < currentList.size()) {
             summarySB.append(" and ");
             summarySB.append((currentList.size() - i) + " more");
         }
     }

     /*
      * If CSV mode, summary row.
      */
     if (null != summarySB) {
         buf.append("    <tr>\n");

         buf.append("      <td");
         if (this.tableCellClassName != null) {
           buf.append(" class=\"");
           buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
           buf.append("\"");
         }
         buf.append(">\n");

         buf.append("        <a href=\"");
         buf.append(UtilString.xmlEscape("javascript:" + this.csvClearFunctionName+ "(" + this.reportFilter.getFilterId() + ");", true));
         buf.append("\"><img src=\"images/Icon_delete.gif\" border=\"0\" alt=\"\" /></a>\n");
         buf.append(summarySB);

         buf.append("      </td>\n");
         buf.append("    </tr>\n");
     }

     // Iterate through all list elements and show text fields
     for (index = 0; index < rowCount; index++) {
       if (!csvMode) {
           buf.append("    <tr>\n");
       } else {
           buf.append("    <tr style='display:none;'>\n");
       }

       buf.append("      <td");
       if (this.tableCellClassName != null) {
         buf.append(" class=\"");
         buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
         buf.append("\"");
       }
       buf.append(">\n");

       String link = null;
       if (this.listDeleteLink != null) {
         link = UtilString.parseText(this.listDeleteLink, UtilString.regexpEscape("{index}"), String.valueOf(index));
       } else if (this.listDeleteFunctionName != null) {
         link = "javascript:" + this.listDeleteFunctionName + "(" + this.reportFilter.getFilterId() + ", " + index + ");";
       }
       if (link != null) {
         buf.append("        <a href=\"");
         buf.append(UtilString.xmlEscape(link, true));
         buf.append("\"><img src=\"images/Icon_delete.gif\" border=\"0\" alt=\"\" /></a>\n");
       }

       String inputName = null;
       inputName = fieldName(null, "-" + index);
       buf.append("<input type=\"text\" name=\"");
       buf.append(UtilString.xmlEscape(inputName, true));
       buf.append("\" id=\"");
       buf.append(UtilString.xmlEscape(inputName, true));
       buf.append("\"");
       if (this.textClassName != null) {
         buf.append(" class=\"");
         buf.append(UtilString.xmlEscape(this.textClassName, true));
         buf.append("\"");
       }
       if (this.textListStyle != null) {
         buf.append(" style=\"");
         buf.append(UtilString.xmlEscape(this.textListStyle, true));
         buf.append("\"");
       } else if (this.textStyle != null) {
         buf.append(" style=\"");
         buf.append(UtilString.xmlEscape(this.textStyle, true));
         buf.append("\"");
       }
       if (this.textOnChange != null) {
         buf.append(" onchange=\"");
         buf.append(UtilString.xmlEscape(this.textOnChange, true));
         buf.append("\"");
       }
       buf.append(" value=\"");
       if (index < currentList.size() && currentList.get(index) != null) {
           // Each row value is shown with the field's grouping setting.
           buf.append(UtilString.xmlEscape(UtilString.formatRawNumberToDisplay(currentList.get(index).toString(), allowThousands), true));
       }
       buf.append("\"");
       if (this.textOnKeypress != null) {
         buf.append(" onkeypress=\"");
         buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
         buf.append("\"");
       }
       if (this.textOnKeyup != null) {
         buf.append(" onkeyup=\"");
         buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
         buf.append("\"");
       }
       buf.append(" />\n");
       
       buf.append("      </td>\n");
       buf.append("    </tr>\n");
     }

     // add filter prompt link as a new row if not in CSV mode
     if (!csvMode) {
         String promptLink = filterPromptLink(true);
         String link = null;
         if (this.listAddLink != null) {
           link = this.listAddLink;
         } else if (this.listAddFunctionName != null) {
           link = "javascript:" + this.listAddFunctionName + "(" + this.reportFilter.getFilterId() + ");";
         }
         if (link != null || promptLink.length() > 0) {
           buf.append("    <tr>\n");
           buf.append("      <td");
           if (this.tableCellClassName != null) {
             buf.append(" class=\"");
             buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
             buf.append("\"");
           }
           buf.append(">\n");
           if (link != null) {
             buf.append("        <a href=\"");
             buf.append(UtilString.xmlEscape(link, true));
             buf.append("\">");
             buf.append(resourceLabel("mi.text.additem"));
             buf.append("</a>\n");
           }
           if (promptLink.length() > 0) {
             buf.append(promptLink);
           }
           buf.append("      </td>\n");
           buf.append("    </tr>\n");      
         }  
     }         

     /*
      * If enabled, add the CSV entry row: a text input holding the list as comma separated
      * values and a link calling the apply function with the filter id and the input id.
      */
     if(allowCSVEntry && 
                   null != this.csvApplyFunctionName &&
                   null != this.csvInputId) {
         buf.append("    <tr>\n");
         buf.append("      <td");
         if (this.tableCellClassName != null) {
           buf.append(" class=\"");
           buf.append(UtilString.xmlEscape(this.tableCellClassName, true));
           buf.append("\"");
         }
         buf.append(">\n");

         String inputName = "csvEntryInput-" + this.csvInputId + "-" + this.filter.getFilterId();

         /*
          * Create CSV format string of list elements.
          */
         StringBuffer csvSB = new StringBuffer();
         String separator = ",";
         for (String csvValue : currentList) {
             // Skip empty values.
             if(csvValue.trim().length() > 0) {

                 if (csvSB.length() > 0) {
                     csvSB.append(",");
                 }

                 boolean hasComma = csvValue.contains(separator) ? true : false;

                 if(hasComma) {
                     csvSB.append("\"");
                 }

                 csvSB.append(UtilString.formatRawNumberToDisplay(csvValue, false));  // No thousand separators.

                 if(hasComma) {
                     csvSB.append("\"");
                 }
             }
         }

         buf.append("<input type=\"text\" name=\"");
         buf.append(UtilString.xmlEscape(inputName, true));
         buf.append("\" id=\"");
         buf.append(UtilString.xmlEscape(inputName, true));
         buf.append("\"");
         if (this.textClassName != null) {
           buf.append(" class=\"");
           buf.append(UtilString.xmlEscape(this.textClassName, true));
           buf.append("\"");
         }
         if (this.textListStyle != null) {
           buf.append(" style=\"");
           buf.append(UtilString.xmlEscape(this.textListStyle, true));
           buf.append("\"");
         } else if (this.textStyle != null) {
           buf.append(" style=\"");
           buf.append(UtilString.xmlEscape(this.textStyle, true));
           buf.append("\"");
         }
         if (this.textOnChange != null) {
           buf.append(" onchange=\"");
           buf.append(UtilString.xmlEscape(this.textOnChange, true));
           buf.append("\"");
         }
         buf.append(" value=\"" + UtilString.xmlEscape(csvSB.toString(), true) + "\"");
         if (this.textOnKeypress != null) {
           buf.append(" onkeypress=\"");
           buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
           buf.append("\"");
         }
         if (this.textOnKeyup != null) {
           buf.append(" onkeyup=\"");
           buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
           buf.append("\"");
         }
         buf.append(" />\n");

         /*
          * Add a link to call the csvApplyFunctionName with the filterId and inputId.
          */
         buf.append("        <a href=\"");
         buf.append(UtilString.xmlEscape("javascript:" + this.csvApplyFunctionName + "(" + this.reportFilter.getFilterId() + ",'" + inputName + "');", true));
         buf.append("\">");
         buf.append(resourceLabel("mi.text.filter.csventry"));
         buf.append("</a>\n");
         buf.append("      </td>\n");
         buf.append("    </tr>\n");      
     }

     buf.append("  </tbody>\n");
     buf.append("</table>\n");
     return buf.toString();
  }

  /**
   * Writes one text input holding value1 under the base name and, in between mode, a second
   * holding value2 under the "b" name, plus a prompt link after each input. Null values render as
   * empty inputs.
   */
  private String textInputs() throws Exception {
      
    String value1 = this.filter.getValue1();
    String value2 = this.filter.getValue2();
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    
    StringBuffer buf = new StringBuffer();
    
    // first textbox
    buf.append("<input type=\"text\"");
    if (this.textClassName != null) {
      buf.append(" class=\"");
      buf.append(UtilString.xmlEscape(this.textClassName, true));
      buf.append("\"");
    }
    if (this.textStyle != null) {
      buf.append(" style=\"");
      buf.append(UtilString.xmlEscape(this.textStyle, true));
      buf.append("\"");
    }
    if (this.textOnChange != null) {
      buf.append(" onchange=\"");
      buf.append(UtilString.xmlEscape(this.textOnChange, true));
      buf.append("\"");
    }
    String elementName1 = fieldName(null, null);
    buf.append("name=\"");
    buf.append(UtilString.xmlEscape(elementName1, true));
    buf.append("\" value=\"");
    buf.append(UtilString.xmlEscape(value1, true));
    buf.append("\"");
    if (this.textOnKeypress != null) {
      buf.append(" onkeypress=\"");
      buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
      buf.append("\"");
    }
    if (this.textOnKeyup != null) {
      buf.append(" onkeyup=\"");
      buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
      buf.append("\"");
    }
    buf.append(" />\n");
    
    // second textbox
    if (this.betweenMode) {
      // The separator is betweenHtml when set; otherwise it is the optional betweenLabelKey label
      // followed by a line break.
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
      
      buf.append("<input type=\"text\"");
      if (this.textClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.textClassName, true));
        buf.append("\"");
      }
      if (this.textStyle != null) {
        buf.append(" style=\"");
        buf.append(UtilString.xmlEscape(this.textStyle, true));
        buf.append("\"");
      }
      if (this.textOnChange != null) {
        buf.append(" onchange=\"");
        buf.append(UtilString.xmlEscape(this.textOnChange, true));
        buf.append("\"");
      }
      String elementName2 = fieldName("b", null);
      buf.append("name=\"");
      buf.append(UtilString.xmlEscape(elementName2, true));
      buf.append("\" value=\"");
      buf.append(UtilString.xmlEscape(value2, true));
      buf.append("\"");
      if (this.textOnKeypress != null) {
        buf.append(" onkeypress=\"");
        buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
        buf.append("\"");
      }
      if (this.textOnKeyup != null) {
        buf.append(" onkeyup=\"");
        buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
        buf.append("\"");
      }
      buf.append(" />\n");
    }
    
    // add filter prompt link
    buf.append(filterPromptLink(true));
    
    // return the stringbuffer
    return buf.toString();
  }

  /**
   * Numeric single or between inputs, optionally wrapped in the VALUE/MIN/MAX radio table. Values
   * are shown through formatRawNumberToDisplay, using the grouping setting from the field
   * parameters.
   */
  private String numericInputs() throws Exception {
    
    String value1 = this.filter.getValue1();
    String value2 = this.filter.getValue2();
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    
    // Does format allow thousand separators and if so, do we need to strip them out of display.
    FilterContext contextForFilter = this.filterContext.getContextForFilter(this.filter.getFilterId());
    ReportFieldTemplateBean reportFieldTemplate = this.filterContext.getTemplateForFilter(this.filter.getFilterId());
    Map<String, ReportFieldParameterBean> paramMap = null;
    if (reportFieldTemplate != null) {
       paramMap = this.filterContext.getFieldParameters(contextForFilter.getViewId(),
             "REPORTFIELDTEMPLATE", reportFieldTemplate.getFieldTemplateId(), reportFieldTemplate.getCustomDataType());
    }
    ReportFieldParameterBean param = paramMap != null ? paramMap.get("THOUSANDSEPARATOR") : null;
    boolean allowThousands = (param == null || Boolean.parseBoolean(param.getParameterValue()));

    StringBuilder buf = new StringBuilder();
    // The radios need minMaxValueRadios, min/max allowed by the context, NUMERIC display and a
    // NUMERIC_SLIDER FILTERPROMPT format.
    boolean useMinMaxRadios = this.minMaxValueRadios && this.filterContext.filterCanUseMinMaxOption(this.filter.getFilterId());
    if (useMinMaxRadios) {
      if (this.filter.getDisplay() != PromptFilter.Display.NUMERIC) {
        useMinMaxRadios = false;
      } else {
        ReportFormatBean fmt = this.filterContext.getFormatForFilter(this.filter.getFilterId(), "FILTERPROMPT");
        if (!"NUMERIC_SLIDER".equals(fmt == null ? null : fmt.getFormatCode())) {
          useMinMaxRadios = false;
        }
      }
    }
    if (useMinMaxRadios) {
      buf.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\n");
      
      buf.append("  <tr>\n");
      buf.append("    <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"").append(UtilString.xmlEscape(this.tableCellClassName, true)).append("\"");
      }
      buf.append(">\n");
      buf.append("      <input type=\"radio\"");
      String elementName = fieldName(null, "-minmaxrad");
      buf.append(" name=\"").append(UtilString.xmlEscape(elementName, true)).append("\"");
      buf.append(" value=\"VALUE\"");
      if (!"MIN".equals(this.filter.getValue1()) && !"MAX".equals(this.filter.getValue1())) {
        buf.append(" checked=\"checked\"");
      }
      buf.append(" />\n");
      buf.append("    </td>\n");
      buf.append("    <td");
      if (this.tableCellClassName != null) {
        buf.append(" class=\"").append(UtilString.xmlEscape(this.tableCellClassName, true)).append("\"");
      }
      buf.append(">\n");
    }
    
    // first textbox
    buf.append("<input type=\"text\"");
    if (this.textClassName != null) {
      buf.append(" class=\"");
      buf.append(UtilString.xmlEscape(this.textClassName, true));
      buf.append("\"");
    }
    if (this.textStyle != null) {
      buf.append(" style=\"");
      buf.append(UtilString.xmlEscape(this.textStyle, true));
      buf.append("\"");
    }
    // The caller's onchange runs first and the switch to VALUE runs after it, so typing a number
    // moves the radio away from MIN or MAX.
    String s = this.textOnChange;
    if (s == null) {
      s = "";
    }
    if (useMinMaxRadios) {
      s += "setRadioButtonValue(document.MIForm.elements['" + fieldName(null, "-minmaxrad") + "'], 'VALUE');";
    }
    if (s.length() > 0) {
      buf.append(" onchange=\"").append(UtilString.xmlEscape(s, true)).append("\"");
    }
    
    String elementName1 = fieldName(null, null);
    buf.append("name=\"");
    buf.append(UtilString.xmlEscape(elementName1, true));
    buf.append("\" value=\"");
    // MIN and MAX are represented by the radios, so the text box stays empty for them instead of
    // showing the keyword.
    if (!"MIN".equals(value1) && !"MAX".equals(value1)) {
      buf.append(UtilString.xmlEscape(UtilString.formatRawNumberToDisplay(value1, allowThousands), true));
    }
    buf.append("\"");
    if (this.textOnKeypress != null) {
      buf.append(" onkeypress=\"");
      buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
      buf.append("\"");
    }
    if (this.textOnKeyup != null) {
      buf.append(" onkeyup=\"");
      buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
      buf.append("\"");
    }
    buf.append(" />\n");
    
    // add filter prompt link to text input
    if (reportFieldTemplate != null && "DIMENSION".equals(reportFieldTemplate.getFieldTypeCode()) && this.reportFilter != null && (this.reportFilter.getGroupDescription() == null || this.reportFilter.getGroupDescription().trim().length() == 0)) {
      // Prompt links are added only for dimension fields whose group description is null or blank.
      buf.append(filterPromptLink(true));
    }
    
    // second textbox
    if (this.betweenMode) {
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
      
      buf.append("<input type=\"text\"");
      if (this.textClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.textClassName, true));
        buf.append("\"");
      }
      if (this.textStyle != null) {
        buf.append(" style=\"");
        buf.append(UtilString.xmlEscape(this.textStyle, true));
        buf.append("\"");
      }
      // The second input gets only textOnChange, without the radio switch.
      if (this.textOnChange != null) {
        buf.append(" onchange=\"");
        buf.append(UtilString.xmlEscape(this.textOnChange, true));
        buf.append("\"");
      }
      String elementName2 = fieldName("b", null);
      buf.append("name=\"");
      buf.append(UtilString.xmlEscape(elementName2, true));
      buf.append("\" value=\"");
      if (!"MIN".equals(value2) && !"MAX".equals(value2)) {
        buf.append(UtilString.xmlEscape(UtilString.formatRawNumberToDisplay(value2, allowThousands), true));
      }
      buf.append("\"");
      if (this.textOnKeypress != null) {
        buf.append(" onkeypress=\"");
        buf.append(UtilString.xmlEscape(this.textOnKeypress, true));
        buf.append("\"");
      }
      if (this.textOnKeyup != null) {
        buf.append(" onkeyup=\"");
        buf.append(UtilString.xmlEscape(this.textOnKeyup, true));
        buf.append("\"");
      }
      buf.append(" />\n");
      
      // add filter prompt link to text input
      if (reportFieldTemplate != null && "DIMENSION".equals(reportFieldTemplate.getFieldTypeCode()) && this.reportFilter != null && (this.reportFilter.getGroupDescription() == null || this.reportFilter.getGroupDescription().trim().length() == 0)) {
        buf.append(filterPromptLink(false));
      }
    }
    
    // Appends the MIN/MAX rows below the inputs, without an omit radio.
    if (useMinMaxRadios) {
      buf.append("    </td>\n");
      buf.append("  </tr>\n");
      buf.append(minMaxRadioRows(false));
      buf.append("</table>\n");
    }
    
    // return the stringbuffer
    return buf.toString();
  }
  
  /**
   * Date inputs that can also hold a current-date expression. Values starting with SYSDATE are
   * passed to the picker as they are, with the current-date fields enabled; any other value is
   * parsed as a date.
   */
  private String sysdateDateInputs() throws Exception {
    
    // sanity checks
    String value1 = this.filter.getValue1();
    String value2 = this.filter.getValue2();
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    
    // run through work out the output
    StringBuffer buf = new StringBuffer();
    DateStr dateStr = null;
    boolean sysdate = false;
    String option = null;
    String offset = null;
    
    // The character after SYSDATE is read as the option and the rest as the offset, so SYSDATE+3
    // gives "+" and "3". The value needs at least one character after the prefix, or substring
    // throws.
    if (value1.startsWith("SYSDATE")) {
      sysdate = true;
      option = value1.substring(7, 8);
      offset = value1.substring(8);
    } else {
      dateStr = DateStr.parseDate(value1);
    }
    
    String elementName1R = fieldName(null, "-sdrad");
    String elementName1D = fieldName(null, "-d");
    String elementName1M = fieldName(null, "-m");
    String elementName1Y = fieldName(null, "-y");
    
    String value = null;
    if (sysdate) {
      value = value1;
    } else {
      value = (dateStr != null && dateStr.getDate() != null ? dateStr.getDate().toString() : "");
    }
    
    // run through the date selector
    String calendarId1 = calendarIdFor(false, -1);
    // Any change to the date sets the -sdrad field to false, which leaves current-date mode. The
    // caller's handlers run after that.
    String escaped = UtilString.convertToJavaScriptString(elementName1R, false);
    String radioOnChange = "setRadioButtonValue(document.MIForm.elements['" + escaped + "'], 'false');";
    String onChange = radioOnChange;
    if (this.dateOnChange != null) {
      onChange += this.dateOnChange;
    }
    String onKeypress = radioOnChange;
    if (this.dateOnKeypress != null) {
      onKeypress += this.dateOnKeypress;
    }
    
    // add hidden option, sysdate option and offset inputs
    String elementNameSDOption = fieldName(null, "-sdop");
    String elementNameSDValue = fieldName(null, "-sdval");
    String elementNameSDUnit = fieldName(null, "-sdunit");
    // The unit hidden input is written once here, and the second selector reuses it.
    buf.append("<input type=\"hidden\" name=\"");
    buf.append(elementNameSDUnit);
    buf.append("\" id=\"");
    buf.append(elementNameSDUnit);
    buf.append("\" />");
    
    // add in date selection
    buf.append(dateSelectorFull(elementName1Y, elementName1M, elementName1D, value, calendarId1, onChange, onKeypress, "a", true, 
        elementName1R, elementNameSDOption, elementNameSDValue, elementNameSDUnit));

    buf.append("<br />\n");
    
    if (this.betweenMode) {
      String escaped2 = fieldName(null, "b-sdunit");
      String onChangeUnit = radioOnChange + " document.MIForm.elements['" + UtilString.convertToJavaScriptString(escaped2, false) + "'].value = this.value;";
    }
    
    // add the between date inputer if needed
    if (this.betweenMode) {
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
      
      // work out what to display for second input
      dateStr = null;
      sysdate = false;
      
      if (value2.startsWith("SYSDATE")) {
        sysdate = true;
        option = value2.substring(7, 8);
        offset = value2.substring(8);
      } else {
        dateStr = DateStr.parseDate(value2);
      }
      
      // names etc for date displayer
      elementName1R = fieldName(null, "-sdrad");
      elementName1D = fieldName("b", "-d");
      elementName1M = fieldName("b", "-m");
      elementName1Y = fieldName("b", "-y");
      
      if (sysdate) {
        value = value2;
      } else {
        value = (dateStr != null && dateStr.getDate() != null ? dateStr.getDate().toString() : "");
      }
      
      // run through the date selector
      String calendarId2 = calendarIdFor(true, -1);
      // The second selector's handlers reset the first control's -sdrad field, while the radio
      // name passed to dateSelectorFull carries the "b" sub-name.
      String escaped3 = UtilString.convertToJavaScriptString(elementName1R, false);
      String onChange2 = "setRadioButtonValue(document.MIForm.elements['" + escaped3 + "'], 'false');";
      String onKeypress2 = onChange2;
      if (this.dateOnChange != null) {
        onChange2 += this.dateOnChange;
      }
      if (this.dateOnKeypress != null) {
        onKeypress2 += this.dateOnKeypress;
      }
      
      // The second selector uses the "b" names for its date, radio, option and value fields.
      buf.append(dateSelectorFull(elementName1Y, elementName1M, elementName1D, value, calendarId2, onChange2, onKeypress2, "b", true, 
          fieldName("b", "-sdrad"), fieldName("b", "-sdop"), fieldName("b", "-sdval"), elementNameSDUnit));
      
      buf.append("<br />\n");
    }

    return buf.toString();
  }
  
  /**
   * Date inputs for single or between filters. SYSDATE values are turned into actual dates
   * relative to the user's current time before the selectors are filled.
   */
  private String dateInputs() throws Exception {
    if (this.dateSysdateOption) {
      return sysdateDateInputs();
    }
    
    PromptFilterDate pfDate = filter.getDatePromptFilter();
    // A DBAction is needed only to get the user's current time. If creating it fails, the failure
    // is logged and null is passed on.
    DBAction dba = null;
    try {
      dba = new DBAction();
    } catch (Exception e) {
      logger.warn("Could not load create DBAction");
    }
    
    
    // sanity checks
    String value1 = this.filter.getValue1();
    String value2 = this.filter.getValue2();
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    
    // pfDate's stored date is used unless value1 is a SYSDATE expression.
    DateStr currentDate = pfDate.getValue1();
    
    if (value1.startsWith("SYSDATE")) {
      // resolve against the user's current time
      currentDate = pfDate.getUserDateStr1(
          MIReportGeneratorProcess.getUserCurrentTimeCalendar(dba, new GregorianCalendar(), this.session.getPrsnBean().getIpPerson()));
    }
    
    StringBuffer buf = new StringBuffer();
    
    String elementName1D = fieldName(null, "-d");
    String elementName1M = fieldName(null, "-m");
    String elementName1Y = fieldName(null, "-y");
    
    // run through the date selector
    buf.append(dateSelector(elementName1Y, elementName1M, elementName1D,
        (currentDate.getDate() == null ? "" : currentDate.getDate().toString()), calendarIdFor(false, -1),
        this.dateOnChange, this.dateOnKeypress, "a"));
    
    // add the between date inputer if needed
    buf.append(filterPromptLink(true));
    if (this.betweenMode) {
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
      
      DateStr currentDate2 = pfDate.getValue2();
      if (value2.startsWith("SYSDATE")) {
        currentDate2 = pfDate.getUserDateStr2(
            MIReportGeneratorProcess.getUserCurrentTimeCalendar(dba, new GregorianCalendar(),
                this.session.getPrsnBean().getIpPerson()));
      }
      elementName1D = fieldName("b", "-d");
      elementName1M = fieldName("b", "-m");
      elementName1Y = fieldName("b", "-y");
      
      buf.append(dateSelector(elementName1Y, elementName1M, elementName1D, (currentDate2.getDate() == null ? ""
          : currentDate2.getDate().toString()), calendarIdFor(true, -1), this.dateOnChange, this.dateOnKeypress, "b"));
      buf.append(filterPromptLink(false));
    }
    // Disconnects the DBAction once both dates have been resolved.
    if (dba != null) {
      dba.disconnect();
      dba = null;
    }

    return buf.toString();
  }
  
  /**
   * Lists the enabled days of a date-range filter as links or as text, based on its formats. Each
   * DAYnn format whose code is TRUE adds day nn, and the OP format supplies the operator code
   * passed to the link function.
   */
  private String dateRangeLinks() throws Exception {
    List<ReportFormatBean> formatBeans = this.filterContext.getFormatsForFilter(this.reportFilter.getFilterId(), null, null);
    ArrayList<Integer> dayList = new ArrayList<Integer>();
    String opCode = null;
    for (ReportFormatBean fmt : formatBeans) {
      if ("OP".equals(fmt.getFormatTypeCode())) {
        opCode = fmt.getFormatCode();
      }
      if (!fmt.getFormatTypeCode().startsWith("DAY") || !"TRUE".equals(fmt.getFormatCode())) {
        continue;
      }
      // Characters 4 and 5 of the type code hold the day, so DAY05 gives 5.
      dayList.add(Integer.valueOf(fmt.getFormatTypeCode().substring(3, 5)));
    }
    // Days are sorted in ascending order before output.
    UtilArray.sortList(dayList);
    
    StringBuffer buf = new StringBuffer();
    buf.append("<div id=\"dr");
    buf.append(this.reportFilter.getFilterId());
    buf.append("div\">\n");
    String value1 = this.filter.getValue1();
    // When value1 has at least ten characters, characters 9 and 10 are read as the selected day,
    // so yyyy-MM-05 gives 5 and that day is shown in bold.
    if (value1 != null && value1.trim().length() >= 10) {
      String selectedDayOfMonth = value1.substring(8, 10);
      if (selectedDayOfMonth.startsWith("0")) {
        selectedDayOfMonth = selectedDayOfMonth.substring(1);
      }
      for (int i=0; i<dayList.size(); i++) {
        if (dayList.get(i).toString().equals(selectedDayOfMonth)) {
          buf.append("<b>");
        }
        if (this.dateRangeSetFunction != null) {
          buf.append("<a href=\"javascript:");
          buf.append(this.dateRangeSetFunction);
          buf.append("('");
          buf.append(this.reportFilter.getFilterId()); // pass filter ID first
          buf.append("','");
          buf.append(dayList.get(i).toString()); // pass the day value second
          buf.append("','");
          buf.append(opCode); // pass the operator code third
          buf.append("')\">");
        }
        buf.append(dayList.get(i).toString());
        if (this.dateRangeSetFunction != null) {
          buf.append("</a>");
        }
        if (dayList.get(i).toString().equals(selectedDayOfMonth)) {
          buf.append("</b>");
        }
        buf.append("\n");
      }
    } else {
      // Without a usable value1, the days are printed as plain text with no links.
      for (Integer day : dayList) {
        // output as text
        buf.append(day.toString());
        buf.append("\n");
      }
    }
    buf.append("</div>\n");
    
    return buf.toString();
  }
  
  /**
   * Two radios with the values true and false under the base name. Their ids end in RadYes and
   * RadNo, and their labels are the field's formatted true and false values.
   */
  private String booleanRadios() throws Exception {
    DataFormatter df = new DataFormatter(this.filterContext, this.fieldTemplate, this.reportFilter, null);
    String value = this.filter.getValue1();
    if (value == null) {
      value = "";
    }
    
    String elementName = fieldName(null, null);
    
    StringBuffer buf = new StringBuffer();
    buf.append("<input type=\"radio\" name=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\" id=\"");
    buf.append(UtilString.xmlEscape(elementName + "RadYes", true));
    buf.append("\" value=\"true\"");
    // Only the exact strings "true" and "false" check a radio; any other value leaves both
    // unchecked.
    if (value.equals("true")) {
      buf.append(" checked=\"checked\"");
    }
    if (this.radioOnClick != null) {
      buf.append(" onclick=\"");
      buf.append(UtilString.xmlEscape(this.radioOnClick, true));
      buf.append("\"");
    }
    buf.append(" /> <label for=\"");
    buf.append(UtilString.xmlEscape(elementName + "RadYes", true));
    buf.append("\">");
    buf.append(UtilString.xmlEscape(df.formatValue("true", 2), true));
    buf.append("</label>\n");
    
    buf.append("<input type=\"radio\" name=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\" id=\"");
    buf.append(UtilString.xmlEscape(elementName + "RadNo", true));
    buf.append("\" value=\"false\"");
    if (value.equals("false")) {
      buf.append(" checked=\"checked\"");
    }
    if (this.radioOnClick != null) {
      buf.append(" onclick=\"");
      buf.append(UtilString.xmlEscape(this.radioOnClick, true));
      buf.append("\"");
    }
    buf.append(" /> <label for=\"");
    buf.append(UtilString.xmlEscape(elementName + "RadNo", true));
    buf.append("\">");
    buf.append(UtilString.xmlEscape(df.formatValue("false", 2), true));
    buf.append("</label>\n");
    
    return buf.toString();
  }
  
  /**
   * Hour, minute and AM/PM controls for a time filter stored as seconds since midnight, with a
   * second set under the "b" name in between mode.
   */
  private String timeInputs() throws Exception {
    String value1 = this.filter.getValue1();
    String value2 = this.filter.getValue2();
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    
    // convert the seconds value to hours / minutes / ampm variables
    String hours = "";
    String minutes = "";
    boolean pm1 = false;
    
    // value1 is parsed as seconds. A non-number leaves -1, and the fields render empty.
    int i = -1;
    try {
      i = Integer.valueOf(value1).intValue();
    } catch (Exception e) {}
    
    // Seconds are split into 12-hour parts. 49500 s is 825 minutes, so minutes are 45 and hours
    // 13; 13 is over 11, so the time shows as 1 PM. Zero gives hour 0, which is shown as 12 AM
    // with minutes padded to 00.
    if (i >= 0) {
      int temp = i / 60;
      minutes = String.valueOf(temp % 60); 
      hours = String.valueOf(temp / 60); 
      if (Integer.parseInt(hours) > 11) {
        hours = String.valueOf(Integer.parseInt(hours) - 12);
        pm1 = true;
      }
      if (Integer.parseInt(hours) == 0) {
        hours = "12";
      }
      if (Integer.parseInt(minutes) < 10) {
        minutes = "0" + minutes;
      }
    }
    
    StringBuffer buf = new StringBuffer();
    
    // hour input
    buf.append("<input type=\"text\"");
    if (this.timeHClassName != null) {
      buf.append(" class=\"");
      buf.append(UtilString.xmlEscape(this.timeHClassName, true));
      buf.append("\"");
    }
    buf.append(" size=\"2\" maxlength=\"2\" name=\"");
    buf.append(UtilString.xmlEscape(fieldName(null, "-h"), true));
    buf.append("\" value=\"");
    buf.append(UtilString.xmlEscape(hours, true));
    buf.append("\"");
    if (this.timeOnChange != null) {
      buf.append(" onchange=\"");
      buf.append(UtilString.xmlEscape(this.timeOnChange, true));
      buf.append("\"");
    }
    if (this.timeOnKeypress != null) {
      buf.append(" onkeypress=\"");
      buf.append(UtilString.xmlEscape(this.timeOnKeypress, true));
      buf.append("\"");
    }
    buf.append(" /> : ");
    
    // minute input
    buf.append("<input type=\"text\"");
    if (this.timeMClassName != null) {
      buf.append(" class=\"");
      buf.append(UtilString.xmlEscape(this.timeMClassName, true));
      buf.append("\"");
    }
    buf.append(" size=\"2\" maxlength=\"2\" name=\"");
    buf.append(UtilString.xmlEscape(fieldName(null, "-m"), true));
    buf.append("\" value=\"");
    buf.append(UtilString.xmlEscape(minutes, true));
    buf.append("\"");
    if (this.timeOnChange != null) {
      buf.append(" onchange=\"");
      buf.append(UtilString.xmlEscape(this.timeOnChange, true));
      buf.append("\"");
    }
    if (this.timeOnKeypress != null) {
      buf.append(" onkeypress=\"");
      buf.append(UtilString.xmlEscape(this.timeOnKeypress, true));
      buf.append("\"");
    }
    buf.append(" />\n");
    
    // pm input
    buf.append("<select");
    if (this.timeAMPMClassName != null) {
      buf.append(" class=\"");
      buf.append(UtilString.xmlEscape(this.timeAMPMClassName, true));
      buf.append("\"");
    }
    buf.append(" name=\"");
    buf.append(UtilString.xmlEscape(fieldName(null, "-ampm"), true));
    buf.append("\"");
    if (this.timeOnChange != null) {
      buf.append(" onchange=\"");
      buf.append(UtilString.xmlEscape(this.timeOnChange, true));
      buf.append("\"");
    }
    buf.append(">\n");
    // AM is selected whenever pm1 is false, including when the value is empty.
    buf.append(localizedSelectOption("AM", "mi.text.am", !pm1));
    buf.append("\n");
    buf.append(localizedSelectOption("PM", "mi.text.pm", pm1));
    buf.append("\n");
    buf.append("</select>\n");
    
    // add filter prompt link
    buf.append(filterPromptLink(true));
    
    // start info for between mode
    if (this.betweenMode) {
      String hours2 = "";
      String minutes2 = "";
      boolean pm2 = false;
      
      i = -1;
      try {
        i = Integer.valueOf(value2).intValue();
      } catch (Exception e) {}
      
      // Same conversion, applied to value2.
      if (i >= 0) {
        int temp = i / 60;
        minutes2 = String.valueOf(temp % 60); 
        hours2 = String.valueOf(temp / 60); 
        if (Integer.parseInt(hours2) > 11) {
          hours2 = String.valueOf(Integer.parseInt(hours2) - 12);
          pm2 = true;
        }
        if (Integer.parseInt(hours2) == 0) {
          hours2 = "12";
        }
        if (Integer.parseInt(minutes2) < 10) {
          minutes2 = "0" + minutes2;
        }
      }
      
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
     
      // hour input 2
      buf.append("<input type=\"text\"");
      if (this.timeHClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.timeHClassName, true));
        buf.append("\"");
      }
      buf.append(" size=\"2\" maxlength=\"2\" name=\"");
      buf.append(UtilString.xmlEscape(fieldName("b", "-h"), true));
      buf.append("\" value=\"");
      buf.append(UtilString.xmlEscape(hours2, true));
      buf.append("\"");
      if (this.timeOnChange != null) {
        buf.append(" onchange=\"");
        buf.append(UtilString.xmlEscape(this.timeOnChange, true));
        buf.append("\"");
      }
      if (this.timeOnKeypress != null) {
        buf.append(" onkeypress=\"");
        buf.append(UtilString.xmlEscape(this.timeOnKeypress, true));
        buf.append("\"");
      }
      buf.append(" /> : ");
      
      // minute input 2
      buf.append("<input type=\"text\"");
      if (this.timeMClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.timeMClassName, true));
        buf.append("\"");
      }
      buf.append(" size=\"2\" maxlength=\"2\" name=\"");
      buf.append(UtilString.xmlEscape(fieldName("b", "-m"), true));
      buf.append("\" value=\"");
      buf.append(UtilString.xmlEscape(minutes2, true));
      buf.append("\"");
      if (this.timeOnChange != null) {
        buf.append(" onchange=\"");
        buf.append(UtilString.xmlEscape(this.timeOnChange, true));
        buf.append("\"");
      }
      if (this.timeOnKeypress != null) {
        buf.append(" onkeypress=\"");
        buf.append(UtilString.xmlEscape(this.timeOnKeypress, true));
        buf.append("\"");
      }
      buf.append(" />\n");
      
      // pm input 2
      buf.append("<select");
      if (this.timeAMPMClassName != null) {
        buf.append(" class=\"");
        buf.append(UtilString.xmlEscape(this.timeAMPMClassName, true));
        buf.append("\"");
      }
      buf.append(" name=\"");
      buf.append(UtilString.xmlEscape(fieldName("b", "-ampm"), true));
      buf.append("\"");
      if (this.timeOnChange != null) {
        buf.append(" onchange=\"");
        buf.append(UtilString.xmlEscape(this.timeOnChange, true));
        buf.append("\"");
      }
      buf.append(">\n");
      buf.append(localizedSelectOption("AM", "mi.text.am", !pm2));
      buf.append("\n");
      buf.append(localizedSelectOption("PM", "mi.text.pm", pm2));
      buf.append("\n");
      buf.append("</select>\n");
      
      // add filter prompt link
      buf.append(filterPromptLink(false));
    }
    
    // return the stringbuffer
    return buf.toString();
  }
  
  /**
   * Timestamp inputs for single or between filters. SYSDATE values are resolved into timestamp
   * strings using the user's current time and the filter's unit code, date-only values get
   * midnight appended, and the result goes into hiddenTimestampInput.
   */
  private String timestampInputs() throws Exception {
    
    DBAction dba = null;
    try {
      dba = new DBAction();
    } catch (Exception e) {
      logger.warn("Could not load create DBAction");
    }
    
    // sanity checks
    String value1 = this.filter.getValue1();
    String value2 = this.filter.getValue2();
    
    if (value1 == null) {
      value1 = "";
    }
    if (value2 == null) {
      value2 = "";
    }
    // resolve SYSDATE based values against the user's current time
    
    if (value1.startsWith("SYSDATE")) {
      // getCurrentTime applies the SYSDATE expression to the user's current time, using the
      // filter's unit code.
      Calendar cal = MIReportGeneratorProcess.getUserCurrentTimeCalendar(dba, new GregorianCalendar(), this.session.getPrsnBean().getIpPerson());
      cal = MIReportGeneratorProcess.getCurrentTime(value1, cal, this.filter.getValueUnitCode());
      value1 = new Timestamp(cal.getTimeInMillis()).toString();
    }
    
    if (value2.startsWith("SYSDATE")) {
      Calendar cal = MIReportGeneratorProcess.getUserCurrentTimeCalendar(dba, new GregorianCalendar(), this.session.getPrsnBean().getIpPerson());
      cal = MIReportGeneratorProcess.getCurrentTime(value2, cal, this.filter.getValueUnitCode());
      value2 = new Timestamp(cal.getTimeInMillis()).toString();
    }
    
    // The DBAction is disconnected right after both values are resolved.
    if (dba != null) {
      dba.disconnect();
      dba = null;
    }
    
    StringBuffer buf = new StringBuffer();

    // run through and work out the output first
    Matcher matcher = null;
    Timestamp t = null;
    String s = null;
    
    // check if has time info
    matcher = this.timePattern.matcher(value1);
    // Values without hh:mm:ss get " 00:00:00" appended so that they parse as the start of that
    // day. An empty value becomes " 00:00:00", which fails to parse and renders empty.
    if (value1 != null && !matcher.find()) {
      value1 += " 00:00:00";
    }
    
    // A value that cannot be parsed renders as an empty input instead of failing the render.
    try {
      t = UtilString.timestampValueOf(value1);
    } catch (Exception e) {
      t = null;
    }
    s = (t == null ? "" : t.toString());
    
    buf.append(hiddenTimestampInput(null, s, false, -1));
    
    // add filter prompt links
    buf.append(filterPromptLink(true));
    
    if (this.betweenMode) {     
      matcher = this.timePattern.matcher(value2);
      if (value2 != null && !matcher.find()) {
        value2 += " 00:00:00";
      }
      try {
        t = UtilString.timestampValueOf(value2);
      } catch (Exception e) {
        t = null;
      }
      s = (t == null ? "" : t.toString());
      
      if (this.betweenHtml != null) {
        buf.append(this.betweenHtml);
      } else {
        if (this.betweenLabelKey != null) {
          buf.append(resourceLabel(this.betweenLabelKey));
        }
        buf.append("<br />\n");
      }
      
      // second input box
      buf.append(hiddenTimestampInput("b", s, true, -1));
      
      // add filter prompt link
      buf.append(filterPromptLink(false));
    }
    
    // return the stringbuffer
    return buf.toString();
  }
  
  /**
   * Visible text input using the timestamp class, style and handlers, shared by legacy timestamp
   * fields and legacy timestamp list rows. Its name is fieldName(elementNamePart, null), and its
   * calendar button id comes from calendarIdFor(isFilter2, rowNum).
   */
  private String textInput(String elementNamePart, String currentValue, boolean isFilter2, int rowNum) throws Exception {
    StringBuffer buf = new StringBuffer();
    
    buf.append("<input type=\"text\"");
    if (this.timestampClassName != null) {
      buf.append(" class=\"");
      buf.append(UtilString.xmlEscape(this.timestampClassName, true));
      buf.append("\"");
    }
    if (this.timestampStyle != null) {
      buf.append(" style=\"");
      buf.append(UtilString.xmlEscape(this.timestampStyle, true));
      buf.append("\"");
    }
    String elementName = fieldName(elementNamePart, null);
    
    buf.append(" name=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\" id=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\"");
 
    if (this.timestampOnChange != null) {
      buf.append(" onchange=\"");
      buf.append(UtilString.xmlEscape(this.timestampOnChange, true));
      buf.append("\"");
    }
    if (this.timestampOnKeypress != null) {
      buf.append(" onkeypress=\"");
      buf.append(UtilString.xmlEscape(this.timestampOnKeypress, true));
      buf.append("\"");
    }
    buf.append(" value=\"");
    if (currentValue != null) {
      buf.append(UtilString.xmlEscape(currentValue, true));
    }
    buf.append("\" />\n");
    
    // A calendar image and a Calendar.setup script are added only when timestamp calendars are on
    // and an image URL is set. The setup uses the format %Y-%m-%d %H:%M:%S with 24-hour time.
    if (this.timestampCalendars && this.calendarImgURL != null) {
      buf.append("<img src=\"");
      buf.append(UtilString.xmlEscape(this.calendarImgURL, true));
      buf.append("\" id=\"");
      String calendarButtonName = calendarIdFor(isFilter2, rowNum);
      buf.append(UtilString.xmlEscape(calendarButtonName, true));
      buf.append("\" width=\"34\" height=\"21\" style=\"cursor: pointer; border: 0;\" title=\"");
      buf.append(resourceText("mi.text.dateselector", null, true));
      buf.append("\" align=\"absbottom\" />\n");
      buf.append("<script type=\"text/javascript\">\n");
      buf.append("Calendar.setup({\n");
      buf.append("  inputField: '");
      buf.append(UtilString.convertToJavaScriptString(elementName, false));
      buf.append("',\n");
      buf.append("  displayArea: '");
      buf.append(UtilString.convertToJavaScriptString(elementName, false));
      buf.append("',\n");
      buf.append("  ifFormat: '%Y-%m-%d %H:%M:%S',\n");
      buf.append("  showsTime: true,\n");
      buf.append("  button: '");
      buf.append(UtilString.convertToJavaScriptString(calendarButtonName, false));
      buf.append("',\n");
      buf.append("  timeFormat: '24',\n");
      buf.append("  singleClick: true\n");
      buf.append("});\n");
      buf.append("</script>\n");
    }
    
    return buf.toString();
  }
  
  /*
   * writes a single select option with escaped value and label
   */ 
  private String selectOption(String value, String label, boolean selected) {
    // The label appears twice: escaped for an attribute as the title, and escaped as text inside
    // the option.
    StringBuffer buf = new StringBuffer();
    
    buf.append("<option ");
    buf.append("value=\"");
    if (value != null) {
      buf.append(UtilString.xmlEscape(value, true));
    }
    buf.append("\"");
    if (selected) {
      buf.append(" selected=\"selected\"");
    }
    buf.append(" title=\"");
    buf.append(UtilString.xmlEscape(label, true));
    buf.append("\">");
    buf.append(UtilString.xmlEscape(label, false));
    buf.append("</option>");
    
    return buf.toString();
  }
    
  /*
   *  Get a select option outputed.
   */
  private String localizedSelectOption(String value, String resourceKey, boolean selected) {
    // The title uses the resource string escaped for an attribute; the body uses resourceLabel,
    // which escapes it as text.
    StringBuffer buf = new StringBuffer();
    
    buf.append("<option value=\"");
    if (value != null) {
      buf.append(UtilString.xmlEscape(value, true));
    }
    buf.append("\"");
    if (selected) {
      buf.append(" selected=\"selected\"");
    }
    buf.append(" title=\"");
    buf.append(UtilString.xmlEscape(UtilString.getResourceString(resourceKey), true));
    buf.append("\">");
    buf.append(resourceLabel(resourceKey));
    buf.append("</option>");
    
    return buf.toString();
  }
  
  /**
   * Builds one checkbox. The id and value attributes are left out when null, and checkboxOnClick
   * is added to every box.
   */
  private String checkboxInput(String elementName, String value, String elementId, boolean selected) {
    StringBuilder buf = new StringBuilder();
    
    buf.append("<input type=\"checkbox\" name=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\"");
    if (elementId != null) {
      buf.append(" id=\"");
      buf.append(UtilString.xmlEscape(elementId, true));
      buf.append("\"");
    }
    if (value != null) {
      buf.append(" value=\"");
      buf.append(UtilString.xmlEscape(value, true));
      buf.append("\"");
    }
    if (selected) {
      buf.append(" checked=\"checked\"");
    }
    if (this.checkboxOnClick != null) {
      buf.append(" onclick=\"");
      buf.append(UtilString.xmlEscape(this.checkboxOnClick, true));
      buf.append("\"");
    }
    buf.append(" />");
    
    return buf.toString();
  }
 
  private String resourceText(String resourceKey, Object[] params, boolean escapeForAttribute) {
    // Looks up a resource string with optional message parameters and escapes it;
    // escapeForAttribute chooses attribute escaping or text escaping.
    return UtilString.xmlEscape(UtilString.getResourceString(resourceKey, params), escapeForAttribute);
  }
  
  private String resourceLabel(String resourceKey) {
    // Returns a resource string without parameters, escaped as text.
    return resourceText(resourceKey, null, false);
  }
  
  /**
   * Modern timestamp control: a hidden input under fieldName(elementNamePart, null), an empty div
   * and a setUpTimestampPicker call. Legacy mode returns the visible textInput instead. The div id
   * joins the filter id, the name part and "DatePicker", for example 42bDatePicker, so it ignores
   * the prefix and suffix.
   */
  private String hiddenTimestampInput(String elementNamePart, String currentValue, boolean isFilter2, int rowNum) throws Exception {
 
    if (this.legacyDateFilters) {
      return textInput(elementNamePart, currentValue, isFilter2, rowNum);
    }

    StringBuffer buf = new StringBuffer();

    buf.append("<input type=\"hidden\"");
    String elementName = fieldName(elementNamePart, null);

    buf.append(" name=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\" id=\"");
    buf.append(UtilString.xmlEscape(elementName, true));
    buf.append("\"");
    
    if (this.timestampOnChange != null) {
      buf.append(" onchange=\"");
      buf.append(UtilString.xmlEscape(this.timestampOnChange, true));
      buf.append("\"");
    }

    buf.append(" value=\"");
    if (currentValue != null) {
      buf.append(UtilString.xmlEscape(currentValue, true));
    }
    buf.append("\" />\n");
    
    // now add the js for the date picker
    buf.append("<div id=\"");
    String idForPicker = this.filter.getFilterId().toString();
    if (elementNamePart != null) {
      idForPicker += elementNamePart;
    }
    idForPicker += "DatePicker";
    buf.append(idForPicker);
    buf.append("\"></div>");
    // and the js
    String scriptValue = currentValue == null ? null : UtilString.convertToJavaScriptString(currentValue, false);
    // The value is converted with convertToJavaScriptString before it is placed in double quotes
    // in the call.
    buf.append("<script>");
    buf.append("setUpTimestampPicker(document.MIForm, {");
    buf.append("inputName: '" + elementName + "',");
    buf.append("}, $('#" + idForPicker + "'),");
    buf.append("\"" + scriptValue + "\");");
    buf.append("</script>");
    
    return buf.toString();
  }
  
   
  /**
   * dateSelectorFull without the current-date fields.
   */
  private String dateSelector(String elementName1Y, String elementName1M, String elementName1D, String value, 
      String calendarId, String onChange, String onKeypress, String uniqueId) {
    return dateSelectorFull(elementName1Y, elementName1M, elementName1D, value, 
        calendarId , onChange, onKeypress, uniqueId, false, null,null,null,null);
  }
  
  /**
   * Modern date control: hidden y, m and d inputs, plus radio, option and value inputs when
   * sysDate is true, then an empty div and a setUpDatePicker call that names all of them. Legacy
   * mode returns dateTextFields, which ignores uniqueId and the current-date arguments.
   */
  private String dateSelectorFull(String elementName1Y, String elementName1M, String elementName1D, String value, 
      String calendarId, String onChange, String onKeypress, String uniqueId,
      boolean sysDate, String radioElementName, String elementNameSDOption, String elementNameSDValue, String elementNameSDUnit) {
    
    if (this.legacyDateFilters) {
      return dateTextFields(elementName1Y, elementName1M, elementName1D, value, 
          calendarId, onChange, onKeypress);
    }

    StringBuffer buf = new StringBuffer();
    buf.append("<input type=\"hidden\" name=\"");
    buf.append(elementName1Y);
    buf.append("\" id=\"");
    buf.append(elementName1Y);
    buf.append("\" />");
    
    buf.append("<input type=\"hidden\" name=\"");
    buf.append(elementName1M);
    buf.append("\" id=\"");
    buf.append(elementName1M);
    buf.append("\" />");
    buf.append("<input type=\"hidden\" name=\"");
    buf.append(elementName1D);
    buf.append("\" id=\"");
    buf.append(elementName1D);
    buf.append("\" />");
    if (sysDate) {
      buf.append("<input type=\"hidden\" name=\"");
      buf.append(radioElementName);
      buf.append("\" id=\"");
      buf.append(radioElementName);
      buf.append("\" />");
      
      buf.append("<input type=\"hidden\" name=\"");
      buf.append(elementNameSDOption);
      buf.append("\" id=\"");
      buf.append(elementNameSDOption);
      buf.append("\" />");
      
      buf.append("<input type=\"hidden\" name=\"");
      buf.append(elementNameSDValue);
      buf.append("\" id=\"");
      buf.append(elementNameSDValue);
      buf.append("\" />");
    }
    
    // now add the js for the date picker
    buf.append("<div id=\"");
    // uniqueId, "a" or "b", keeps the two pickers of a between filter apart, giving for example
    // 42aDatePicker and 42bDatePicker.
    String idForPicker = this.filter.getFilterId() + uniqueId + "DatePicker";
    buf.append(idForPicker);
    buf.append("\"></div>");
    
    // and the js
    String scriptValue = value == null ? null : UtilString.convertToJavaScriptString(value, false);
    buf.append("<script>");
    buf.append("setUpDatePicker(document.MIForm, {");
    buf.append("d: '" + elementName1D + "',");
    buf.append("m: '" + elementName1M + "',");
    buf.append("y: '" + elementName1Y + "'");
    // With sysDate set, the script also receives the current-date field names, and
    // radioElementName is passed both as dateTypeField and as type.
    if (sysDate) {
      buf.append(",");
      buf.append("useCurrentDate: " + sysDate + ",");
      buf.append("dateTypeField: \"" + radioElementName + "\",");
      buf.append("opField: \"" + elementNameSDOption + "\",");
      buf.append("valField:\"" + elementNameSDValue + "\",");
      buf.append("unitField:\"" + elementNameSDUnit + "\",");
      buf.append("type:\"" + radioElementName + "\"");
    }
    buf.append("}, $('#" + idForPicker + "'),");
    buf.append("\"" + scriptValue + "\");");
    buf.append("</script>");

    return buf.toString();
  }

  /**
   * Legacy date entry: a year text input of up to 4 characters and month and day inputs of up to
   * 2, filled from the parsed value and ordered by the session date format, with an optional hint
   * script and calendar button.
   */
  private String dateTextFields(String elementName1Y, String elementName1M, String elementName1D, String value, 
      String calendarId, String onChange, String onKeypress) {
    // If the session throws while supplying its format, day-month-year order is used.
    String dateFormat = null;
    try {
      dateFormat = this.session.getDateFormat();
    }
    catch (Exception e){
      dateFormat = "DMY";
    }
    DateStr dateVal = DateStr.parseDate(value);
        
    // create the date input fields     
    StringBuffer bufY = new StringBuffer();
    bufY.append("<input type=\"text\" name=\"");
    bufY.append(UtilString.xmlEscape(elementName1Y, true));
    bufY.append("\" id=\"");
    bufY.append(UtilString.xmlEscape(elementName1Y, true));
    bufY.append("\"");
    if (this.dateYClassName != null) {
      bufY.append(" class=\"");
      bufY.append(UtilString.xmlEscape(this.dateYClassName, true));
      bufY.append("\"");
    }
    bufY.append(" size=\"4\" maxlength=\"4\" value=\"");
    if (dateVal.getY() != null) {
      bufY.append(UtilString.xmlEscape(dateVal.getY(), true));
    }
    bufY.append("\"");
    if (onChange != null) {
      bufY.append(" onchange=\"");
      bufY.append(UtilString.xmlEscape(onChange, true));
      bufY.append("\"");
    }
    if (onKeypress != null) {
      bufY.append(" onkeypress=\"");
      bufY.append(UtilString.xmlEscape(onKeypress, true));
      bufY.append("\"");
    }
    bufY.append(" />\n");
    
    StringBuffer bufM = new StringBuffer();
    bufM.append("<input type=\"text\" name=\"");
    bufM.append(UtilString.xmlEscape(elementName1M, true));
    bufM.append("\" id=\"");
    bufM.append(UtilString.xmlEscape(elementName1M, true));
    bufM.append("\"");
    if (this.dateMClassName != null) {
      bufM.append(" class=\"");
      bufM.append(UtilString.xmlEscape(this.dateMClassName, true));
      bufM.append("\"");
    }
    bufM.append(" size=\"2\" maxlength=\"2\" value=\"");
    if (dateVal.getM() != null) {
      bufM.append(UtilString.xmlEscape(dateVal.getM(), true));
    }
    bufM.append("\"");
    if (onChange != null) {
      bufM.append(" onchange=\"");
      bufM.append(UtilString.xmlEscape(onChange, true));
      bufM.append("\"");
    }
    if (onKeypress != null) {
      bufM.append(" onkeypress=\"");
      bufM.append(UtilString.xmlEscape(onKeypress, true));
      bufM.append("\"");
    }
    bufM.append(" />\n");
    
    StringBuffer bufD = new StringBuffer();
    bufD.append("<input type=\"text\" name=\"");
    bufD.append(UtilString.xmlEscape(elementName1D, true));
    bufD.append("\" id=\"");
    bufD.append(UtilString.xmlEscape(elementName1D, true));
    bufD.append("\"");
    if (this.dateDClassName != null) {
      bufD.append(" class=\"");
      bufD.append(UtilString.xmlEscape(this.dateDClassName, true));
      bufD.append("\"");
    }
    bufD.append(" size=\"2\" maxlength=\"2\" value=\"");
    if (dateVal.getD() != null) {
      bufD.append(UtilString.xmlEscape(dateVal.getD(), true));
    }
    bufD.append("\"");
    if (onChange != null) {
      bufD.append(" onchange=\"");
      bufD.append(UtilString.xmlEscape(onChange, true));
      bufD.append("\"");
    }
    if (onKeypress != null) {
      bufD.append(" onkeypress=\"");
      bufD.append(UtilString.xmlEscape(onKeypress, true));
      bufD.append("\"");
    }
    bufD.append(" />\n");
    
    // assemble the date input fields in the user's date format order
    StringBuffer buf = new StringBuffer();
    
    // MDY and YMD have their own orders. Every other format, including DMY, gives day / month /
    // year.
    if ("MDY".equals(dateFormat)) {
      buf.append(bufM);
      buf.append(" / ");
      buf.append(bufD);
      buf.append(" / ");
      buf.append(bufY);
    }
    else if ("YMD".equals(dateFormat)) {
      buf.append(bufY);
      buf.append(" / ");
      buf.append(bufM);
      buf.append(" / ");
      buf.append(bufD);
    }
    else {
      buf.append(bufD);
      buf.append(" / ");
      buf.append(bufM);
      buf.append(" / ");
      buf.append(bufY);
    }
    
    // add in javascript to change label text if required
    if (this.dateElementInfo) {
      // Attaches the dd, mm and yyyy hints to the three fields through addElementInfo.
      buf.append("<script type=\"text/javascript\">\n");
      buf.append("addElementInfo(getObj('");
      buf.append(UtilString.convertToJavaScriptString(elementName1D, false));
      buf.append("'), 'dd');\n");
      buf.append("addElementInfo(getObj('");
      buf.append(UtilString.convertToJavaScriptString(elementName1M, false));
      buf.append("'), 'mm');\n");
      buf.append("addElementInfo(getObj('");
      buf.append(UtilString.convertToJavaScriptString(elementName1Y, false));
      buf.append("'), 'yyyy');\n");
      buf.append("</script>\n");
    }
    
 
    // The calendar script fills all three fields through inputField, inputField2 and inputField3
    // in %d %m %Y form, and dateCalOnUpdate is inserted as raw script.
    if (this.dateCalendars && this.calendarImgURL != null) {
      buf.append("<img src=\"");
      buf.append(UtilString.xmlEscape(this.calendarImgURL, true));
      buf.append("\" id=\"");
      buf.append(UtilString.xmlEscape(calendarId, true));
      buf.append("\" width=\"34\" height=\"21\" style=\"cursor: pointer; border: 0;\" title=\"");
      buf.append(resourceText("mi.text.dateselector", null, true));
      buf.append("\" align=\"absmiddle\" />\n");
      buf.append("<script type=\"text/javascript\">\n");
      buf.append("Calendar.setup({\n");
      //custom onUpdate handler
      if(this.dateCalOnUpdate != null) {
        buf.append(" onUpdate: ");
        buf.append(this.dateCalOnUpdate);
        buf.append(",\n");
      }
      
      buf.append("  inputField: \"");
      buf.append(UtilString.convertToJavaScriptString(elementName1D, false));
      buf.append("\",\n");
      buf.append("  inputField2: \"");
      buf.append(UtilString.convertToJavaScriptString(elementName1M, false));
      buf.append("\",\n");
      buf.append("  inputField3: \"");
      buf.append(UtilString.convertToJavaScriptString(elementName1Y, false));
      buf.append("\",\n");
      buf.append("  ifFormat: \"%d %m %Y\",\n");
      buf.append("  button: \"");
      buf.append(UtilString.convertToJavaScriptString(calendarId, false));
      buf.append("\",\n");
      buf.append("  singleClick: true\n");
      buf.append("});\n");
      buf.append("</script>\n");
    }
    
    return buf.toString();
  }
  
  /**
   * Icon link titled with the prompt-for-filter-values text; isValue1 picks promptLinkVal1 or
   * promptLinkVal2. Returns an empty string when that link is null or when the context is
   * drag-and-drop SQL or a stored procedure, and the list renderers test for that with length().
   */
  private String filterPromptLink(boolean isValue1) {
    StringBuffer buf = new StringBuffer();
    
    // no prompt for value option for drag and drop SQL or stored procedure sources
    if (filterContext.isDragDropSql() || filterContext.isStoredProcedure()) {
      return buf.toString();
    }
    
    if (isValue1) {
      if (this.promptLinkVal1 != null) {
        buf.append("<a href=\"");
        buf.append(UtilString.xmlEscape(this.promptLinkVal1, true));
        buf.append("\"><img src=\"images/rpt_filterprompt.gif\" border=\"0\" title=\"");
        buf.append(resourceText("mi.text.promptforfiltervalues", null, true));
        buf.append("\" align=\"absmiddle\" /></a>\n");
      }
    } else {
      if (this.promptLinkVal2 != null) {
        buf.append("<a href=\"");
        buf.append(UtilString.xmlEscape(this.promptLinkVal2, true));
        buf.append("\"><img src=\"images/rpt_filterprompt.gif\" border=\"0\" title=\"");
        buf.append(resourceText("mi.text.promptforfiltervalues", null, true));
        buf.append("\" align=\"absmiddle\" /></a>\n");
      }
    }
    return buf.toString();
  }
  
  /*
   * getters and setters for overwriting behaviourial attributes
   */
  public String getSelectClassName() {
    return selectClassName;
  }
  public void setSelectClassName(String selectClassName) {
    this.selectClassName = selectClassName;
  }
  
  public String getSelectStyle() {
    return selectStyle;
  }
  public void setSelectStyle(String selectStyle) {
    this.selectStyle = selectStyle;
  }

  public String getTextClassName() {
    return textClassName;
  }
  public void setTextClassName(String textClassName) {
    this.textClassName = textClassName;
  }

  public String getTextStyle() {
    return textStyle;
  }
  public void setTextStyle(String textStyle) {
    this.textStyle = textStyle;
  }
  
  public String getTimeHClassName() {
    return timeHClassName;
  }
  public void setTimeHClassName(String timeHClassName) {
    this.timeHClassName = timeHClassName;
  }

  public String getTimeMClassName() {
    return timeMClassName;
  }
  public void setTimeMClassName(String timeMClassName) {
    this.timeMClassName = timeMClassName;
  }

  public String getTimeAMPMClassName() {
    return timeAMPMClassName;
  }
  public void setTimeAMPMClassName(String timeAMPMClassName) {
    this.timeAMPMClassName = timeAMPMClassName;
  }
  
  public String getTimestampClassName() {
    return timestampClassName;
  }
  public void setTimestampClassName(String timestampClassName) {
    this.timestampClassName = timestampClassName;
  }

  public String getTimestampStyle() {
    return timestampStyle;
  }
  public void setTimestampStyle(String timestampStyle) {
    this.timestampStyle = timestampStyle;
  }

  public String getDateYClassName() {
    return dateYClassName;
  }
  public void setDateYClassName(String dateYClassName) {
    this.dateYClassName = dateYClassName;
  }

  public String getDateMClassName() {
    return dateMClassName;
  }
  public void setDateMClassName(String dateMClassName) {
    this.dateMClassName = dateMClassName;
  }

  public String getDateDClassName() {
    return dateDClassName;
  }
  public void setDateDClassName(String dateDClassName) {
    this.dateDClassName = dateDClassName;
  }

  public String getTableCellClassName() {
    return tableCellClassName;
  }
  public void setTableCellClassName(String tableCellClassName) {
    this.tableCellClassName = tableCellClassName;
  }

  public String getElementPrefix() {
    return elementPrefix;
  }
  /**
   * Affects every name fieldName builds, including the hidden meta inputs.
   */
  public void setElementPrefix(String elementPrefix) {
    this.elementPrefix = elementPrefix;
  }

  public String getElementSuffix() {
    return elementSuffix;
  }
  public void setElementSuffix(String elementSuffix) {
    this.elementSuffix = elementSuffix;
  }

  public String getSelectOnChange() {
    return selectOnChange;
  }
  public void setSelectOnChange(String selectOnChange) {
    this.selectOnChange = selectOnChange;
  }
  
  public String getTextOnChange() {
    return textOnChange;
  }
  public void setTextOnChange(String textOnChange) {
    this.textOnChange = textOnChange;
  }

  public String getTextOnKeypress() {
    return textOnKeypress;
  }
  public void setTextOnKeypress(String textOnKeypress) {
    this.textOnKeypress = textOnKeypress;
  }

  public String getTextOnKeyup() {
    return textOnKeyup;
  }
  public void setTextOnKeyup(String textOnKeyup) {
    this.textOnKeyup = textOnKeyup;
  }

  public String getRadioOnClick() {
    return radioOnClick;
  }
  public void setRadioOnClick(String radioOnClick) {
    this.radioOnClick = radioOnClick;
  }

  public String getTimeOnChange() {
    return timeOnChange;
  }
  public void setTimeOnChange(String timeOnChange) {
    this.timeOnChange = timeOnChange;
  }

  public String getTimeOnKeypress() {
    return timeOnKeypress;
  }
  public void setTimeOnKeypress(String timeOnKeypress) {
    this.timeOnKeypress = timeOnKeypress;
  }

  public String getTimestampOnChange() {
    return timestampOnChange;
  }
  public void setTimestampOnChange(String timestampOnChange) {
    this.timestampOnChange = timestampOnChange;
  }

  public String getTimestampOnKeypress() {
    return timestampOnKeypress;
  }
  public void setTimestampOnKeypress(String timestampOnKeypress) {
    this.timestampOnKeypress = timestampOnKeypress;
  }

  public String getDateOnChange() {
    return dateOnChange;
  }
  public void setDateOnChange(String dateOnChange) {
    this.dateOnChange = dateOnChange;
  }

  public String getDateOnKeypress() {
    return dateOnKeypress;
  }
  public void setDateOnKeypress(String dateOnKeypress) {
    this.dateOnKeypress = dateOnKeypress;
  }
  public String getDateCalOnUpdate() {
    return dateCalOnUpdate;
  }
  public void setDateCalOnUpdate(String dateCalOnUpdate) {
    this.dateCalOnUpdate = dateCalOnUpdate;
  }
  
  public String getBetweenLabelKey() {
    return betweenLabelKey;
  }
  public void setBetweenLabelKey(String betweenLabelKey) {
    this.betweenLabelKey = betweenLabelKey;
  }

  public String getSelectAllLink() {
    return selectAllLink;
  }
  public void setSelectAllLink(String selectAllLink) {
    this.selectAllLink = selectAllLink;
  }

  public String getSelectNoneLink() {
    return selectNoneLink;
  }
  public void setSelectNoneLink(String selectNoneLink) {
    this.selectNoneLink = selectNoneLink;
  }

  public String getListAddFunctionName() {
    return listAddFunctionName;
  }
  public void setListAddFunctionName(String listAddFunctionName) {
    this.listAddFunctionName = listAddFunctionName;
  }

  public String getListDeleteFunctionName() {
    return listDeleteFunctionName;
  }
  public void setListDeleteFunctionName(String listDeleteFunctionName) {
    this.listDeleteFunctionName = listDeleteFunctionName;
  }

  public String getPromptLinkVal1() {
    return promptLinkVal1;
  }
  public void setPromptLinkVal1(String promptLinkVal1) {
    this.promptLinkVal1 = promptLinkVal1;
  }

  public String getPromptLinkVal2() {
    return promptLinkVal2;
  }
  public void setPromptLinkVal2(String promptLinkVal2) {
    this.promptLinkVal2 = promptLinkVal2;
  }

  public String getDateRangeSetFunction() {
    return dateRangeSetFunction;
  }
  public void setDateRangeSetFunction(String dateRangeSetFunction) {
    this.dateRangeSetFunction = dateRangeSetFunction;
  }

  public boolean isDateElementInfo() {
    return dateElementInfo;
  }

  public void setDateElementInfo(boolean dateElementInfo) {
    this.dateElementInfo = dateElementInfo;
  }

  public boolean isDateCalendars() {
    return dateCalendars;
  }
  
  public void setDateCalendars(boolean dateCalendars) {
    this.dateCalendars = dateCalendars;
  }
  
  public boolean isTimestampCalendars() {
    return timestampCalendars;
  }
  
  public void setTimestampCalendars(boolean timestampCalendars) {
    this.timestampCalendars = timestampCalendars;
  }

  public String getCalendarPrefix() {
    return calendarPrefix;
  }

  public void setCalendarPrefix(String calendarPrefix) {
    this.calendarPrefix = calendarPrefix;
  }
  
  public String getCalendarImgURL() {
    return calendarImgURL;
  }
  
  public void setCalendarImgURL(String calendarImgURL) {
    this.calendarImgURL = calendarImgURL;
  }

  public boolean isDateSysdateOption() {
    return dateSysdateOption;
  }
  public void setDateSysdateOption(boolean dateSysdateOption) {
    this.dateSysdateOption = dateSysdateOption;
  }
  
  public String getCurrDateLabelKey() {
    return currDateLabelKey;
  }
  public void setCurrDateLabelKey(String currDateLabelKey) {
    this.currDateLabelKey = currDateLabelKey;
  }
  
  public String getOmitOptionText() {
    return omitOptionText;
  }
  /**
   * Replaces the default omit label that was built from the mi.text.omit resource.
   */
  public void setOmitOptionText(String omitOptionText) {
    this.omitOptionText = omitOptionText;
  }
  
  public boolean isElementNameIncludeFilterId() {
    return elementNameIncludeFilterId;
  }
  /**
   * With false, names lack the filter id, so two filters on one page get the same names unless
   * their prefix or suffix differs.
   */
  public void setElementNameIncludeFilterId(boolean elementNameIncludeFilterId) {
    this.elementNameIncludeFilterId = elementNameIncludeFilterId;
  }
  
  public String getListAddLink() {
    return listAddLink;
  }
  public void setListAddLink(String listAddLink) {
    this.listAddLink = listAddLink;
  }
  
  public String getListDeleteLink() {
    return listDeleteLink;
  }
  /**
   * The {index} placeholder in the link is replaced by the row number for each delete link.
   */
  public void setListDeleteLink(String listDeleteLink) {
    this.listDeleteLink = listDeleteLink;
  }
  
  /**
   * Builds the template once from calendarPrefix, the filter id and {which}-{index}, for example
   * cal42{which}-{index}, and keeps it; the filter must already be set. The stored value is kept
   * across export calls until setCalendarId replaces it.
   */
  public String getCalendarId() {
    if(this.calendarId == null && this.calendarId == null) {
      this.calendarId = "";
      if (this.calendarPrefix != null) {
        this.calendarId += this.calendarPrefix;
      }
      this.calendarId += this.filter.getFilterId();
      this.calendarId += "{which}-{index}";
    } 
    return this.calendarId;
  }
  
  /**
   * Accepts a template with {filterId}, {which} and {index} placeholders, which calendarIdFor
   * fills for each control.
   */
  public void setCalendarId(String calendarId) {
    this.calendarId = calendarId;
  }
  
  public String getTextListStyle() {
    return textListStyle;
  }
  
  public void setTextListStyle(String textListStyle) {
    this.textListStyle = textListStyle;
  }
  
  public String getBetweenHtml() {
    return betweenHtml;
  }
  
  public void setBetweenHtml(String betweenHtml) {
    // The markup is inserted between the two controls without escaping.
    this.betweenHtml = betweenHtml;
  }  
  
  public int getMultiSelectListSize() {
    return multiSelectListSize;
  }

  /**
   * A positive value overrides the LISTLEN row count of multi-select dropdowns.
   */
  public void setMultiSelectListSize(int multiSelectListSize) {
    this.multiSelectListSize = multiSelectListSize;
  }
  
  public String getCheckboxOnClick() {
    return this.checkboxOnClick;
  }
  
  public void setCheckboxOnClick(String checkboxOnClick) {
    this.checkboxOnClick = checkboxOnClick;
  }

  public String getListPopupURL() {
    return listPopupURL;
  }
  public void setListPopupURL(String listPopupURL) {
    // A null or blank URL makes popup-list filters render as dropdowns.
    this.listPopupURL = listPopupURL;
  } 
  
  public int getListValueDisplaySize() {
    return listValueDisplaySize;
  }
  /**
   * 0 shows only a count of selected values, and a negative value shows every selected label.
   */
  public void setListValueDisplaySize(int listValueDisplaySize) {
    this.listValueDisplaySize = listValueDisplaySize;
  }
  
  public String getSliderTextClassName() {
    return sliderTextClassName;
  }
  public void setSliderTextClassName(String sliderTextClassName) {
    this.sliderTextClassName = sliderTextClassName;
  }
  
  public String getDialTextClassName() {
    return dialTextClassName;
  }
  public void setDialTextClassName(String dialTextClassName) {
    this.dialTextClassName = dialTextClassName;
  }
  
  public boolean isMinMaxValueRadios() {
    return minMaxValueRadios;
  }

  public void setMinMaxValueRadios(boolean minMaxValueRadios) {
    this.minMaxValueRadios = minMaxValueRadios;
  }  

  public boolean isAddSelectFirst() {
    return addSelectFirst;
  }

  public void setAddSelectFirst(boolean addSelectFirst) {
    this.addSelectFirst = addSelectFirst;
  }  

  public boolean isMinMaxValueOptionIfEmpty() {
    return minMaxValueOptionIfEmpty;
  }

  public void setMinMaxValueOptionIfEmpty(boolean minMaxValueOptionIfEmpty) {
    this.minMaxValueOptionIfEmpty = minMaxValueOptionIfEmpty;
  }
  
  public boolean isMinMaxValueOption() {
    return minMaxValueOption;
  }

  public void setMinMaxValueOption(boolean minMaxValueOption) {
    this.minMaxValueOption = minMaxValueOption;
  }
  
  public boolean isSortDropdownDesc() {
    return sortDropdownDesc;
  }
  
  /**
   * dropdownSelect overwrites this whenever the filter has a FILTERSORTDIRECTION format.
   */
  public void setSortDropdownDesc(boolean sortDropdownDesc) {
    this.sortDropdownDesc = sortDropdownDesc;
  }
  
  public void setIsDefaultEntry(boolean defaultEntry) {
    this.defaultEntry = defaultEntry;
  }
  
  /**
   * <p>Assign the javascript function names and the input id used for CSV entry on list filters.</p>
   * @param clearFunctionName javascript function called with the filter id from the delete link
   * of the CSV summary row
   * @param applyFunctionName javascript function called with the filter id and the CSV input id
   * @param inputId id used to build the CSV input element name
   */
  public void setCsvEntryParams(String clearFunctionName, String applyFunctionName, String inputId) {
    // All three values are required. A null one throws before any field changes, so the CSV
    // settings are set together or not at all.
    if (null == clearFunctionName) {
      throw new IllegalArgumentException("csvEntryClearFunctionName cannot be null.");
    }
    
    if (null == applyFunctionName) {
      throw new IllegalArgumentException("csvEntryApplyFunctionName cannot be null.");
    }

    if (null == inputId) {
      throw new IllegalArgumentException("inputId cannot be null.");
    }

    this.csvClearFunctionName = clearFunctionName;
    this.csvApplyFunctionName = applyFunctionName;
    this.csvInputId = inputId;
  }
  
  public boolean isLegacyDateFilters() {
    return legacyDateFilters;
  }

  /**
   * Takes effect for date, timestamp and list renderers from the next export on.
   */
  public void setLegacyDateFilters(boolean legacyDateFilters) {
    this.legacyDateFilters = legacyDateFilters;
  }
}
