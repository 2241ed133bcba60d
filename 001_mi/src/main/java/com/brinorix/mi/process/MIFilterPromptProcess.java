package com.brinorix.mi.process;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.olap.OlapMemberValue;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.util.CachedFilter;
import com.brinorix.mi.util.CachedFilterCache;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Helper process for filter prompts. Any function related to filter prompts can
 * be encapsulated and implemented here.
 * 
 */
public class MIFilterPromptProcess {
	
	private static final Logger logger = Logger.getLogger(MIFilterPromptProcess.class.getName());
	
	/**
	 * Generate the filter prompt to show the user via the prompt.jsp page.
	 * @param form
	 * @param sb
	 * @param rfb
	 * @param rftb the field template of the filter
	 * @param filterContext the context the filter is in
	 * @param promptField overrides the prompt field when not blank
	 * @param field handled as "valueDataOne", "valueDataTwo", or "both"
	 * @param fromPage Source from which calling filter prompts, e.g. "filtervalue" or "conditionaldrill"
	 * @return errors that occurred producing filter prompt values (may be null)
	 * @throws ActionErrorsException hold error messages to display
	 */
	public ActionErrors generateFilterPrompt(MIForm form, SessionBean sb, ReportFilterBean rfb,
			ReportFieldTemplateBean rftb, FilterContext filterContext, String promptField,
			String field, String fromPage) throws ActionErrorsException {

		// preconditions
		if (null == form) {
			// All arguments are checked before any form state is touched, so a rejected call
			// leaves the form unchanged.
			throw new IllegalArgumentException("form cannot be null.");
		}

		if (null == sb) {
			throw new IllegalArgumentException("sb cannot be null.");
		}

		if (null == rfb) {
			throw new IllegalArgumentException("rfb cannot be null.");
		}
		if (null == rftb) {
			throw new IllegalArgumentException("rftb cannot be null.");
		}
		if (null == filterContext) {
			throw new IllegalArgumentException("filterContext cannot be null.");
		}

		ActionErrors errors = null;

		// before calling the jsp prepare the prompt filter
		errors = loadFilterPromptValues (
				setPromptFilterState(new ActionErrors(), form, rfb, rftb, promptField, field),
				form, sb,
				false,
				rfb,  //filter bean
				rftb, //field template
				filterContext,
				true);

		// If we got errors while trying to get the filter values,
		// go back to the filter screen and don't show the prompt screen
		if (errors != null){
			throw new ActionErrorsException(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE, errors);
		}

		FilterContext rc = filterContext;
		
		// This must follow the load because the chk entries are indexes into the freshly loaded
		// filter value list. Computed earlier, they would point into the previous list.
		form.setChk (resolveChkForSource (fromPage, rfb, field, form, rc));

		// Reached only when errors is null, because non-null errors were thrown above.
		return errors;
	}
	
	/**
	 * Helper class for parsing prompt parameters.
	 */
	public static class PromptParams {
		final public String cond, source, field;
		final public boolean limit;
		final public Integer filterId, listItem, promptTemplateId, reportId;

		public PromptParams(String params) {
			// The -1 limit keeps trailing empty tokens. Without it "f|c|1|true|||||" would lose
			// its blank tail and fail the nine-token check below.
			String[] items = params.split("\\|", -1);
			
			if (items.length < 9)
				throw new IllegalArgumentException("Parameters string does not contain enough tokens");

			// Parameters are:
			//	 0: field (may not be accurate)
			//	 1: cond
			//	 2: filter id
			//	 3: limit list by search rule
			//	 4: for report id
			//   5: fieldTemplateId
			//   6: dataTypeCategoryCd (may not be accurate)
			//   7: promptTemplateId
			//   8: source
			  
			cond = nullIfLiteralNull (items[1]);
			// True only for "true" in any case; any other text, including blank, gives false.
			limit = new Boolean(items[3]);
			field     = nullIfLiteralNull(items[0]);
			source     = items[8];
			
			//
			// Process optional parameters
			//
			Integer filterIdTmp = null;
			Integer listItemTmp = null;
			Integer promptTemplateIdTmp = null;
			
			// Optional ids that are blank or unparseable stay null rather than failing the whole
			// parse. Token 6 is never read.
			try { filterIdTmp       = Integer.parseInt (items[2]); } catch (Exception e) {}
			try { listItemTmp       = Integer.parseInt (items[5]); } catch (Exception e) {}
			try { promptTemplateIdTmp = Integer.parseInt (items[7]); } catch (Exception e) {}
			
			Integer reportIdTmp = null;
			try { reportIdTmp = Integer.valueOf (items[4]);} catch (Exception e) {}
			filterId = filterIdTmp;
			listItem = listItemTmp;
			promptTemplateId = promptTemplateIdTmp;
			reportId = reportIdTmp;
		}
	}
	
	
	/**
	 * Generate the filter promtp from the parameters passed by the report data output
	 * jsp. Load the filter values into the MIForm from the data source.
	 * 
	 * @param form
	 * @param sb
	 * @param parameters the following pipe-delimited parameter values:
	 *     0: field
	 *     1: cond
	 *     2: filter id
	 *     3: limit list by search rule
	 *     4: for report id
	 *     5: fieldTemplateId [reportFieldTemplateId]
	 *     6: dataTypeCategoryCd
	 *     7: promptTemplateId (prompt-specific template override)
	 *     8: source, e.g. "promptfilterdefault"
	 * @return
	 * @throws ActionErrorsException possible errors
	 */
	public ActionErrors generateFilterPrompt (MIForm form, String parameters, SessionBean sb) throws ActionErrorsException {
		return generateFilterPromptFromParams (form, parameters, sb, false);
	}
	
	/**
	 * Generate the filter prompt from the parameters passed by the report data output
	 * jsp. Load the filter values into the MIForm from the data source.
	 * 
	 * @param form
	 * @param sb
	 * @param parameters the following pipe-delimited parameter values:
	 *     0: field
	 *     1: cond
	 *     2: filter id
	 *     3: limit list by search rule
	 *     4: for report id
	 *     5: fieldTemplateId [reportFieldTemplateId]
	 *     6: dataTypeCategoryCd
	 *     7: promptTemplateId   (prompt template ID if different than filter template ID)
	 *     8: source, e.g. "promptfilterdefault"
	 * @param loadOnly do not generate the prompt; only load values
	 * @return
	 * @throws ActionErrorsException possible errors
	 */
	private ActionErrors generateFilterPromptFromParams(MIForm form, String parameters, SessionBean sb, boolean loadOnly) throws ActionErrorsException {
		ActionErrors errors = null;
		PromptParams params = new PromptParams(parameters);		

		// Find the report for the filter
		// We assume that the report with the id is the report or one of its children
		Integer reportId = params.reportId != null ? params.reportId : form.getDisplayReportId();
		
		// Use prompt template override to set the default formats
		form.setPromptTemplateId(params.promptTemplateId);
		
		// With loadOnly the form's filter is not replaced, so values load for whatever filter the
		// form already holds.
		if (!loadOnly)
			errors = prepareFilterPrompt (errors, form, reportId, params.filterId, params.field, params.listItem, params.cond, params.source);
		
		if (errors == null)
			errors = loadFilterPromptValues (errors, params.limit, form, sb, params.source, true, params.filterId, params.listItem);

		// If we got errors while trying to get the filter values,
		// go back to the filter screen and don't show the prompt screen
		if (errors != null){
			throw new ActionErrorsException(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE, errors);
		}
		
		// Selections are resolved only after the values load, because they are stored as positions
		// in that list.
		if (!loadOnly) {
			ReportWrapperBean current = form.getRwb();
			ReportFilterBean filter = null;
			
			// "filtervalue" takes the report's own filter by id; every other source uses the
			// filter placed on the form during preparation.
			if ("filtervalue".equals(params.source))
				filter = current.getFilterBean(params.filterId);
			else
				filter = form.getFilter();
	
			// For "both", the first field's selections go to chk and the second field's go to
			// reportChk, each resolved through its own context.
			if ("both".equals(params.field)) {
				FilterContext context = new ReportLevelFilterContext(current);
	
				// Save selections for first field
				String[] chk = resolveChkForSource (params.source, filter, "valueDataOne", form, context);
	
				context = new ReportLevelFilterContext(current);
				
				// Save selections for second field
				form.setReportChk (resolveChkForSource (params.source, filter, "valueDataTwo", form, context));
				form.setChk (chk);
			}
			else {
				// This could create some confusion, since the source filter might be
				// saved in the prompt filter of a related report.  If the filter does
				// have a valueDataTwo value, that will be incorrectly assumed to be
				// from the currently displayed report.
				FilterContext context = new ReportLevelFilterContext(current);
				
				// Save selections
				form.setChk (resolveChkForSource (params.source, filter, params.field, form, context));
			}
		}
		
		return errors;
	}

	/**
	 * Load filter values for the prompt without opening the prompt.
	 * @param form
	 * @param parameters
	 * @param sb
	 * @return
	 * @throws ActionErrorsException
	 */
	public ActionErrors loadFilterPromptValues (MIForm form, String parameters, SessionBean sb) throws ActionErrorsException {
		return generateFilterPromptFromParams (form, parameters, sb, true);
	}
	
	/**
	 * Convert "null" to actual null.
	 * @param text
	 * @return null if text is null or has 
	 * the value 'null' otherwise simply the value of text
	 */
	private static String nullIfLiteralNull(final String text) {
		if (null == text) {
			return null;
		} else if (text.equalsIgnoreCase("null")) {
			return null;
		} else {
			return text;
		}
	}

	/**
	 * Load the prompt filter values and reformat filter. Fill the MIForm arrays with
	 * filter values and selected checkboxes.
	 * 
	 * 
	 * @param limit
	 * @param form
	 * @param sb
	 * @param fromPage
	 * @param forceLoad force values to be loaded instead of cached
	 * @return
	 */
	public ActionErrors loadFilterPromptValues (ActionErrors errors,
			boolean limit, MIForm form, SessionBean sb, String fromPage, boolean forceLoad,
			Integer filterId, Integer drillConditionalItem) {

		// If we are generating the prompt for the filter default then this is a static context, special
		// case: don't use a filter for existing prompt selections
		if (limit && "promptfilterdefault".equals(fromPage)) {
			// Load the filter values from the source table
			limit = false;
		}

		ReportWrapperBean rwb = null;
		ReportWrapperBean formRwb = form.getRwb();

		// For prompts on children, link with children
		if (formRwb.getReportHeader().getReportId().equals(form.getDisplayReportId())) {
			rwb = formRwb;
		} else {
			ReportWrapperBean currentRwb = form.getCurrentRwb();
			if (currentRwb != null && currentRwb.getReportHeader().getReportId().equals(form.getDisplayReportId()))
				rwb = currentRwb;
			else {
				rwb = form.getRwb().getRelatedReports().get(form.getDisplayReportId());
				if (rwb != null && !rwb.getReportHeader().getReportId().equals(form.getDisplayReportId()))
					rwb = null;
			}
		}

		
		ReportFilterBean filterBean = form.getFilter();
		
		// If we have a filter ID to identify the filter, use that to change
		// the filter bean. We still need the filter template bean. Typically
		// that is from the source report, which is the same one we link to
		// (when the report is a filter source report or is a child).
		if (filterId != null && filterId.intValue() > 0) {
			if ( (null == filterBean) || (null == filterBean.getFilterId()) || (!filterBean.getFilterId().equals(filterId)) ) {
				filterBean = getFilterForSource (rwb, filterId, fromPage);
			}
		}

		// If a filter bean was not passed in and no filter ID specified, return null!
		if (null == filterBean) {
			// Without a filter nothing loads and null is returned, the same value as success with
			// no errors.
			logger.warn("Failed to find filter.");
			return null;
		}

		ReportFieldTemplateBean rftb = null;
		
		// The template comes from the filter first, with the prompt template id as the fallback. A
		// zero id counts as no id in both cases.
		if (filterBean.getFilterId() != null && !Const.ZERO.equals(filterBean.getFilterId()))
			rftb = rwb.getTemplateForFilter (filterBean.getFilterId());
		if (rftb == null && form.getPromptTemplateId() != null && !Const.ZERO.equals(form.getPromptTemplateId()))
			rftb = rwb.findFieldTemplateById(form.getPromptTemplateId());
		
		FilterContext filterContext = null;
		
		// A conditional drill loads values in the context of the appended child report when that
		// child differs and is found. Otherwise the report's own context is used.
		if ("conditionaldrill".equals(fromPage)) {
			// Use context for the conditional drill down, if available
			Integer reportId = rwb.getAppendChildReportId(drillConditionalItem);
			if (!rwb.getReportId().equals(reportId)) {
				ReportWrapperBean otherRwb = rwb.getRelatedReports().get(reportId);
				if (otherRwb != null){
					filterContext = new ReportLevelFilterContext(otherRwb);
				}
			}
		}
		
		if (filterContext == null)
			filterContext = new ReportLevelFilterContext(rwb);
		
		return loadFilterPromptValues(
				errors,
				form,
				sb,
				limit,
				filterBean,
				rftb, //reportFieldTemplateBean
				filterContext,
				forceLoad);
	}

	/**
	 *
	 * @param errors
	 * @param form
	 * @param sb
	 * @param limit
	 * @param filterBean
	 * @param fieldTemplateBean
	 * @param filterContext
	 * @param forceLoad when true override CACHED values and load from database
	 * ignoring any other format overrides
	 * @return
	 */
	public ActionErrors loadFilterPromptValues(ActionErrors errors,
			MIForm form, SessionBean sb, boolean limit, ReportFilterBean filterBean,
			ReportFieldTemplateBean fieldTemplateBean,
			FilterContext filterContext,
			boolean forceLoad){

		// Get filter format
		ReportFormatBean filterFormat =
				filterContext.getFormatForFilter(filterBean.getFilterId(), "FILTERPROMPT");
		// Without a FILTERPROMPT format the values format stays null, and values load through the
		// database branch below.
		String filterPromptFormatCode = (null == filterFormat) ? null : filterFormat.getFormatCode();
		String filterValuesFormatCode = null;

		// We only care about the values when displaying a drop-down
		if ("DROPDOWN".equals(filterPromptFormatCode)) {
			filterFormat = filterContext.getFormatForFilter(filterBean.getFilterId(), "FILTERVALUES");

			if (filterFormat != null)
				filterValuesFormatCode = filterFormat.getFormatCode ();
		}

		// If the values are cached and from a static source then just use the
		// existing values in the form
		if ("CACHED".equals(filterValuesFormatCode) && !forceLoad) {
			try {
				CachedFilter cachedFilter = CachedFilterCache.getInstance().getCachedFilter(
						null, filterBean, form.getIpPerson(), form.getClientReferenceId(),
						filterContext);

				// If the filter is no longer in the cache then clear the values
				if (cachedFilter == null) {
					form.setFilterValueList(null);
				}
				else {
					form.setFilterValueList(cachedFilter.getCachedFilterValues(filterContext, form.getIpPrimaryOrg(),
							form.getIpPerson(), form.getClientReferenceId(), sb));
				}
			}
			catch (ActionErrorsException err) {
				return err.getErrors ();
			}
		} else if ("ACCESSFILTER".equals(filterValuesFormatCode) && !forceLoad) {
			// Create list using only values from the filter value list
			ArrayList sourceFilters =
					form.getSourceFilterValues (fieldTemplateBean.getAccessFilterCode());
			ArrayList values = new ArrayList();

			if (sourceFilters != null)
			for (Iterator it = sourceFilters.iterator(); it.hasNext();) {
				ReportSourceFilterBean sourceFilterBean = (ReportSourceFilterBean) it.next ();
				values.add(sourceFilterBean.getInternalRefId());
			}

			form.setFilterValueList(values);
		}
		else {
			// A positive prompt template id switches loading to that template, restricted by the
			// access filters of every template the context's access filter list names.
			if (form.getPromptTemplateId() != null && form.getPromptTemplateId().intValue() > 0) {
				Map allTemplates = filterContext.getReportFieldTemplates();
				ReportFieldTemplateBean promptTemplate = (ReportFieldTemplateBean) allTemplates.get(form.getPromptTemplateId());
				
				// Use prompt template to load values:
				// Find the access filters used by matching fields
				try {
					boolean failed = false;
					Map templateFilters = new HashMap();
					// A set is used so each template's access filter code is a single membership
					// test.
					Set filterIds = new HashSet(MIReportProcess.parseAccessFilterList(filterContext.getAccessFilterCode()));
					for (Iterator it = allTemplates.values().iterator(); it.hasNext();) {
						ReportFieldTemplateBean template = (ReportFieldTemplateBean) it.next();
						
						if (template.getAccessFilterCode() != null && filterIds.contains(template.getAccessFilterCode())) {
							ArrayList mergedSourceFilters = new ArrayList();
							ArrayList sourceFilters =
									form.getSourceFilterValues (template.getAccessFilterCode());
							
							if (sourceFilters != null) {
								for (Iterator ait = sourceFilters.iterator(); ait.hasNext();) {
									ReportSourceFilterBean sourceFilterBean = (ReportSourceFilterBean) ait.next ();
									
									// Only source filters for the context's own data source are
									// kept.
									if (sourceFilterBean.getSourceId().equals(filterContext.getSourceId()))
										mergedSourceFilters.add(sourceFilterBean);
								}
							}
							// Abort if there is no filter!
							if (mergedSourceFilters.isEmpty()) {
								failed = true;
								break;
							}
							
							templateFilters.put(template, mergedSourceFilters);
						}
					}
					
					// Create an unmodifiable copy of the templateFilters map
					templateFilters = Collections.unmodifiableMap(templateFilters);
					
					ArrayList values = null;
					// If an access filter is not satisfied then no values are loaded
					if (!failed) {						
						values = MIReportProcess.loadDistinctValuesObj(null,
								form.getIpPerson(),
								filterContext.getSource().getSourceId(),
								form.getIpPrimaryOrg(),
								form.getIpOrg(),
								promptTemplate,
								false,
								templateFilters);
					}
					
					form.setFilterValueList(values);
				}
				catch (ActionErrorsException err) {
					return err.getErrors();
				}
			}
			else {
				// Values are loaded into the form's existing list object, which is passed in.
				errors =
						MIReportProcess.loadFilterValues(filterBean.getFilterId(),
								form.getFilterValueList(),
								filterContext,
								sb.getPrsnBean().getIpPerson(),
								sb.getOrgBean().getIpOrg(),
								sb.getPersonSearchIpOrg(),
								limit,
								form.getDataSourceList());
			}

			if (errors !=  null)
				return (errors);
		}

		// Remove null and blank string values
		ArrayList filterValues = form.getFilterValueList();

		// Walking backwards keeps the indexes of entries not yet visited stable as entries are
		// removed. Non-string values are never removed, only null and blank strings.
		if (filterValues != null)
		for (int i = filterValues.size() - 1; i >= 0; i--) {
			Object value = filterValues.get(i);

			if (value == null)
				filterValues.remove(i);
			else if (value instanceof String && UtilString.isNullOrEmpty(value.toString()))
				filterValues.remove(i);
		}

		return errors;
	}

	private String[] resolveSelectedValues(MIForm form, ReportFilterBean filterBean,
			FilterContext filterContext, String field){
		String[] chk = null;

		// Check if the filter format is present, also check if the format is at a level
		// that we can show the user. If it is not accessible to the user then we won't
		// show it, so we don't have to burden the user.
		ReportFormatBean valueListFormat =
				filterContext.getFormatForFilter (filterBean.getFilterId(), "USERPROMPT");

		// Selections are restored only when a USERPROMPT format exists and its code parses as
		// false. Missing, null or "true" leaves chk null. Any text other than "true" counts as
		// false.
		if (valueListFormat != null && valueListFormat.getFormatCode() != null
				&& !Boolean.parseBoolean(valueListFormat.getFormatCode())) {
			// Only show the value in the list if the user has not modified the list
			String text = null;
			String[] values = null;

			if ("valueDataOne".equals (field))
				// Set the first checkbox
				text = filterBean.getValueDataOne();
			// We only use the second checkbox when the operator has two values
			else if ("valueDataTwo".equals (field))
				text = filterBean.getValueDataTwo();
			else if ("both".equals (field)) {
				// Set both check boxes
				values = new String[] {filterBean.getValueDataOne()};
				// For "both", each field is matched as a single value without list splitting, and
				// the second field's indexes go straight to reportChk.
				chk = toFilterValueIndexes(values, form);
				values = new String[] {filterBean.getValueDataTwo()};
				form.setReportChk (toFilterValueIndexes(values, form));
			}
			
			// Handle check boxes for one of the fields
			if (text != null){
				// List operators store values pipe-joined, so "A|B|C" is matched as three values.
				if ("INLIST".equals (filterBean.getColumnOperator()) ||
						"NOTINLIST".equals (filterBean.getColumnOperator()))
					values = text.split("\\|");
				else
					values = new String[] {text};
				
				// Save the checkbox values for selection marking
				chk = toFilterValueIndexes(values, form);
			}
		}

		// chk is written even when null, which clears any earlier selection.
		form.setChk (chk);
		
		return chk;
	}

	/**
	 * 
	 * @param parentRwb go from most parent report; don't check alternate reports
	 * @param filterId
	 * @param fromPage
	 * @return
	 */
	public static ReportFilterBean getFilterForSource (ReportWrapperBean parentRwb,
			Integer filterId, String fromPage){
		// An unrecognised fromPage returns null. "promptfilterdefault" looks in the report that
		// owns the filter, not necessarily parentRwb itself.
		ReportFilterBean filterBean = null;

		// This method is used for getting a filter, so the filter id are
		// search from the top down. parent report first.
		if ("promptfilterdefault".equals(fromPage))
			filterBean = (ReportFilterBean) parentRwb.getReportForFilter (filterId).getFilters().get(filterId);
		else if ("promptfiltervalue".equals(fromPage))
			filterBean = parentRwb.getPromptFilter(filterId);
		else if ("filtervalue".equals(fromPage))
			filterBean = parentRwb.getFilterBean(filterId);
		else if ("conditionaldrill".equals(fromPage)) {
			filterBean = parentRwb.getPromptFilter(filterId);
			
			// Fall back to the report's own filters
			if (filterBean == null)
				filterBean = parentRwb.getFilterBean(filterId);
		}
		
		return filterBean;
	}
	
	/**
	 * Helper function for generateFilterPrompt, does error checking and validation
	 * and checks for required objects.
	 *
	 * @param form
	 * @param reportId the report the filter belongs to (or one of its children)
	 * @param filterId
	 * @param field indicates which filter field is the target of the prompt
	 * @param drillConditionalItem
	 * @param cond
	 * @param fromPage
	 * @return
	 */
	private ActionErrors prepareFilterPrompt(ActionErrors errors,
	MIForm form, Integer reportId, Integer filterId,
	String field, Integer drillConditionalItem, String cond, String fromPage) {

		logger.info ("preGenerateFilterPrompt entered");

		//We make the same error checks in many ways, so lets make ourselves a little shortcut method
		class ErrorFactory {
			public ActionErrors createError() {
				ActionErrors newActionErrors = new ActionErrors();
				newActionErrors.add(
						org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE ,
						new ActionError("error.process"));
				return newActionErrors;
			}
		}

		// Check validity of report id, or see if it is a child
		ReportWrapperBean rwb = getTargetReport (form, reportId);
		
		if (rwb == null) {
			logger.error ("Couldn't find report with id: " + reportId);
			return new ErrorFactory().createError();
		}
		
		// A filter id and a known prompt field are required
		if (filterId == null || Const.ZERO.equals(filterId) ||
				! ("valueDataOne".equals(field) ||
						"valueDataTwo".equals(field) ||
						"both".equals(field))) {
			//we need to report the error
			return new ErrorFactory().createError();
		}

		// cond is passed in the promptField position, so a non-blank cond replaces field as the
		// form's prompt field.
		return setPromptFilterState (errors, form,
				getFilterForSource (rwb, filterId, fromPage),
				form.getRwb().getTemplateForField(drillConditionalItem),
				cond, field);
	}
	
	/**
	 * The lookup order and the header id check on related reports match loadFilterPromptValues.
	 * This returns null when no report matches.
	 */
	public static ReportWrapperBean getTargetReport (MIForm form, Integer reportId) {
		ReportWrapperBean rwb = null;
		ReportWrapperBean formRwb = form.getRwb();
		
		// For prompts on children, link with children
		if (formRwb.getReportHeader().getReportId().equals(reportId)) {
			rwb = formRwb;
		}
		else {
			ReportWrapperBean currentRwb = form.getCurrentRwb();
			if (currentRwb != null && currentRwb.getReportHeader().getReportId().equals(reportId))
				rwb = currentRwb;
			else {
				rwb = form.getRwb().getRelatedReports().get(reportId);
				if (rwb != null && !rwb.getReportHeader().getReportId().equals(reportId))
					rwb = null;
			}
		}
		return rwb;
	}
	
	/**
	 * Always returns null; the errors passed in are not carried forward.
	 */
	private ActionErrors setPromptFilterState(ActionErrors errors, MIForm form, ReportFilterBean filterBean,
		ReportFieldTemplateBean fieldTemplateBean, String promptField, String field) {
		
		//set up the form!
		form.setFilter(filterBean);
		
		// -1 when there is no filter
		form.setPromptFilterId(null != filterBean? filterBean.getFilterId().intValue() : -1);
		form.setPromptField(field);
		
		if (fieldTemplateBean == null) {
			form.setPromptTemplateId(null);
		}
		else {
			form.setPromptTemplateId(fieldTemplateBean.getFieldTemplateId());
		}
		
		// A non-blank override is applied after field, so it wins.
		if (promptField != null && promptField.trim().length() > 0) {
			form.setPromptField(promptField);
		}
		
		//Clear out the chk values that we have before
		//we reload the, ...
		form.setChk(null);
		form.setReportChk(null);
		
		//set the initial sort values, these happen to look like this
		form.setSortCode("ASC");

		logger.info ("preGenerateFilterPrompt exiting");
		
		return null;
	}
	
	/**
	 * Return the currently selected values given the passed in DataFormatter and marked check boxes.
	 * 
	 * @param df the formatter to format values with
	 * @return an ArrayList containing the selected values
	 */
	public List<String> getListOfSelected(MIForm form, DataFormatter df, String[] chk) {
	
		// Formats with data format id 4, the same id generateFilterPromptResult uses for single
		// values.
		return getListOfSelected(form, df, 4, chk);
	}// end of getListOfSelected
	
	
	public List<String> getListOfSelected (MIForm form, DataFormatter df, int dataFormatId, String[] chk) {
		ArrayList<String> selectedList = new ArrayList<String> ();

		// The check is on the form's chk, not the chk argument. With no form chk the result is
		// empty whatever array is passed.
		if (form.getChk() == null)
			return selectedList;

		List values = Arrays.asList(chk);
		ArrayList values2 = form.getFilterValueList();

		for (Iterator iter = values.iterator(); iter.hasNext();) {
			// Each entry is an index string into the filter value list. Non-numeric or
			// out-of-range entries are logged and skipped.
			try {
				// adding the String value but makeing sure there isn't a number
				// or another property to the File Item
				selectedList.add (df.formatValue(
						values2.get(Integer.valueOf((String) iter.next ()).intValue()), dataFormatId));
			} catch (Exception e) {
				logger.info ("Unable to convert filter position to an integer");
			}
		}

		return selectedList;
	}// end of getListOfSelected
		
	
	/*
	 * convert the values to the positions in the list
	 */
	private String[] toFilterValueIndexes (String[] value, MIForm form) {
		
		// pre-conditions
		if (value == null) {
			// A null input gives a one-element array holding null, not an empty array.
			return new String[1];
		}
		
		ArrayList filterValueList = form.getFilterValueList ();
		ArrayList newCheckItems = new ArrayList();
		
		// Indexes come out in list order, each at most once, and values absent from the list are
		// dropped. For list [A,B,C] and values ["C"," A"] the result is ["0","2"].
		for(int index = 0; index< filterValueList.size(); index++) {
			for (int index2= 0 ; index2 < value.length; index2++) {
				// Only the input value is trimmed before it is compared with the list item's
				// toString.
				if (null != value[index2] && value[index2].trim().equals(filterValueList.get(index).toString())) {
					newCheckItems.add(Integer.toString(index));
					break;
					
				}// end of if (null != value[index2] && value[index2].trim().equals(filterValueList.get(index).toString()))
				
			}// end for	
			
		}// end for
		
		String[] results = new String[newCheckItems.size()];
		
		newCheckItems.toArray (results);

		return results;
	}// end of toFilterValueIndexes

	
	public void generateFilterPromptResult (MIForm form) throws ActionErrorsException {
		ReportWrapperBean rwb = null;
		ReportWrapperBean formRwb = form.getRwb();
		
		if (formRwb.getReportHeader().getReportId().equals(form.getDisplayReportId())) {
			rwb = formRwb;
		} else {
			ReportWrapperBean currentRwb = form.getCurrentRwb();
			
			if (currentRwb != null && currentRwb.getReportHeader().getReportId().equals(form.getDisplayReportId())) {
				rwb = currentRwb;
			}
			else {
				rwb = form.getRwb().getRelatedReports().get(form.getDisplayReportId());
				
				if (rwb != null && !rwb.getReportHeader().getReportId().equals(form.getDisplayReportId())) {
					rwb = null;
				}
			}
		}
		
		ReportFilterBean filterBean = form.getFilter();
		ReportFieldTemplateBean rftb = null;
		
		if (filterBean.getFilterId() != null && !Const.ZERO.equals(filterBean.getFilterId())) {
			rftb = rwb.getTemplateForFilter(filterBean.getFilterId());
		}
		if (rftb == null && form.getPromptTemplateId() != null && !Const.ZERO.equals(form.getPromptTemplateId())) {
			rftb = rwb.getReportFieldTemplates().get(form.getPromptTemplateId());
		}
		
		FilterContext filterContext = new ReportLevelFilterContext(rwb);
		generateFilterPromptResult (form, filterContext, filterBean, rftb);
	}
	
	/**
	 * Called when the user has selected the prompt item.
	 * 
	 * Sets the filterBean values from the selected check boxes, which hold
	 * index values into the form's filter value list.
	 *
	 * @param form holds the selected check boxes and the filter value list
	 * @param filterContext the context to format values with
	 * @param filterBean the filter to set the values on
	 * @param fieldTemplateBean the field template of the filter
	 */
	public void generateFilterPromptResult (MIForm form, FilterContext filterContext,
			ReportFilterBean filterBean, ReportFieldTemplateBean fieldTemplateBean) throws ActionErrorsException {
		boolean isValue = false;
		boolean isList = false;
		String value = null;
		String value2 = null;
		String[] chk = form.getChk ();
		String[] chk2 = null;
		
		if ("both".equals(form.getPromptField())) {
			chk2 = form.getReportChk ();
		}
		
		DataFormatter df = new DataFormatter (filterContext, fieldTemplateBean,
			filterBean, null);
		
		// Check for list operator on source filter bean
		if ("INLIST".equals (filterBean.getColumnOperator()) ||
				"NOTINLIST".equals(filterBean.getColumnOperator())) {
		
			// If a user chose a value from a normal LIST
			MIFilterPromptProcess fpp = new MIFilterPromptProcess ();
			
			// Save the selected values in this drill
			ArrayList selected =
				new ArrayList(fpp.getListOfSelected (form, df, chk));
			filterBean.setListElements(selected);
			
			// Mark this filter bean as having been a list
			isList = (selected.size() > 0);
		} 
		else {
			// Not a list; get values from chk arrays
			if (chk != null && chk.length > 0) {
				int index = Integer.parseInt(chk[0]);
				value = df.formatValue (form.getFilterValueList ().get(index), 4);
			}
			
			isValue = (value != null && value.trim().length() > 0);
			
			if ("valueDataOne".equals(form.getPromptField())) {
				// We only want to copy value data one
				filterBean.setValueDataOne (value);
			}
			else if ("valueDataTwo".equals (form.getPromptField())) {
				// We only want to copy value data two; move the value to the second slot
				// Note that this should not happen for the source filter list since we store
				// values for both fields in value data one and two.
				filterBean.setValueDataTwo (value);
			}
			else if ("both".equals (form.getPromptField())) {
				// This should only happen when looking at filter values on the source filter
				
				filterBean.setValueDataOne (value);
				
				if (chk2 != null && chk2.length > 0) {
					int index = Integer.parseInt (chk2[0]);
					value2 = df.formatValue (form.getFilterValueList ().get (index),
							4);
				}
				
				filterBean.setValueDataTwo (value2);
				
				boolean isValue2 = (value2 != null && value2.trim().length() > 0);
				
				// At least one or the other value must exist in order to set this flag to true!
				isValue = isValue || isValue2;

				// Make sure that for date entries value1 < value2 to avoid misunderstandings
				if (MIReportProcess.isDate(fieldTemplateBean.getDataTypeCode())) {
					Date date1 = null;
					Date date2 = null;
					
					try {
						date1 = UtilString.dateValueOf(filterBean.getValueDataOne());
					}
					catch (Exception e) {
						try {
							date1 = UtilString.timestampValueOf(filterBean.getValueDataOne());
						}
						catch (Exception e2) {
							try {
								date1 = UtilString.timeValueOf(filterBean.getValueDataOne());
							}
							catch (Exception e3) {
								// Assume not a valid date
							}
						}
					}
					
					try {
						date2 = UtilString.dateValueOf (filterBean.getValueDataTwo());
					}
					catch (Exception e) {
						try {
							date2 = UtilString.timestampValueOf(filterBean.getValueDataTwo());
						}
						catch (Exception e2) {
							try {
								date2 = UtilString.timeValueOf(filterBean.getValueDataTwo());
							}
							catch (Exception e3) {
								// Assume not a valid date
							}
						}
					}
							
					if (date1 != null && date2 != null){
						if (date2.before (date1)) {
							// After a swap the values hold the Date objects' toString text, not
							// the original input text.
							filterBean.setValueDataOne(date2.toString());
							filterBean.setValueDataTwo(date1.toString());
						}
					}
				}
			}
		}
	}
	
	/**
	 * This will reverse the listed filter values and reverse the selected values
	 * this was written to work with the sortable boolean like"category.family_group_cd"
	 */
	public void reverseList(MIForm form){
		ReportFilterBean filterBean = form.getFilter ();
		
		ReportWrapperBean rwb = form.getRwb();
		ReportFieldTemplateBean fieldTemplateBean = null;
		
		if (filterBean.getFilterId() != null && !Const.ZERO.equals(filterBean.getFilterId())) {
			fieldTemplateBean = rwb.getTemplateForFilter(filterBean.getFilterId());
		}
		if (fieldTemplateBean == null && form.getPromptTemplateId() != null && !Const.ZERO.equals(form.getPromptTemplateId())) {
			fieldTemplateBean = rwb.getReportFieldTemplates().get(form.getPromptTemplateId());
		}
		
		FilterContext filterContext = new ReportLevelFilterContext(rwb);
		reverseList(form, filterContext, filterBean, fieldTemplateBean);
	}
	
	public void reverseList(MIForm form, FilterContext filterContext,
		ReportFilterBean filterBean, ReportFieldTemplateBean fieldTemplateBean) {

		DataFormatter df = new DataFormatter (filterContext, fieldTemplateBean,
				filterBean, null);

		// Save the selected items
		List checkedItems = getListOfSelected (form, df, form.getChk());
		List checkedItems2 = null;
		
		// A second selection is kept only for BETWEEN and NOTBETWEEN, the operators that use two
		// values.
		if (form.getReportChk () != null &&
				( "BETWEEN".equals (filterBean.getColumnOperator()) || "NOTBETWEEN".equals(filterBean.getColumnOperator()))) {
			checkedItems2 = getListOfSelected (form, df, form.getReportChk ());
		}
		
		//make sure they are sorted!
		if ("ASC".equals(form.getSortCode())) {
			// If the list is currently sorted ascending reverse it
			// and set the flag to sort descending.
			form.setSortCode("DESC");
		} else {
			// Set the list to sort ascending (and sort as the list is
			// currently displayed, ascending).
			form.setSortCode("ASC");
		}
		
		// The list is reversed in place whatever the sort code held. Only the flag toggles.
		Collections.reverse(form.getFilterValueList());
		
		String[] chk1 = new String[checkedItems.size ()];
		chk1 = (String[]) checkedItems.toArray (chk1);
		
		// Values are mapped back to indexes in the reversed list. For [A,B,C] with chk ["0"], the
		// list becomes [C,B,A] and chk becomes ["2"]. This matches only when the formatted value
		// equals the item's toString.
		String[] chk = toFilterValueIndexes (chk1, form);
		if (checkedItems2 != null) {
			String[] chk2 = new String[checkedItems2.size ()];
			chk2 = (String[]) checkedItems2.toArray (chk2);
			form.setReportChk (toFilterValueIndexes (chk2, form));
		}
		
		//this needs to re-set up the filter
		form.setChk(chk);
	}
	
	/**
	 * 
	 * @param fromPage
	 * @param filterBean
	 * @param field
	 * @return the selected indexes, may be null
	 */
	private String[] resolveChkForSource (String fromPage, ReportFilterBean filterBean, String field, MIForm form, FilterContext filterContext){
		String[] chk = null;
		String[] ids = null;
		
		// "filtervalue" also writes chk onto the form inside resolveSelectedValues.
		if ("filtervalue".equals(fromPage)) {
			chk = resolveSelectedValues (form, filterBean, filterContext, field);
		}
		else if ("conditionaldrill".equals(fromPage)) {
			// form.getRab() must be non-null for a conditional drill.
			ReportAssociateBean rab = form.getRab();
			ReportAssociateFieldBean drill = null;
			
			if (rab.getReportAssociateFields() != null && rab.getReportAssociateFields().size() > 0) {
				for (Iterator it = rab.getReportAssociateFields().iterator(); it.hasNext();) {
					ReportAssociateFieldBean item = (ReportAssociateFieldBean) it.next();
					
					// The first associate field with hierarchy level -1 holds the drill. Its SQL
					// where clause carries the selected values, comma separated.
					if (item.getHierarchyLevel() != null && item.getHierarchyLevel().intValue() == -1) {
						// Found the drill bean
						drill = item;
						break;
					}
				}
			}
			
			if (drill != null) {
				ids = drill.getSQLWhereClause().split(",");
				chk = toFilterValueIndexes(ids, form);
			}
		}
		else {
			// Other sources use only valueDataOne or valueDataTwo. For "both" this returns null.
			String valueData = null;
			
			if ("valueDataOne".equals (field))
				// Set the first checkbox
				valueData = filterBean.getValueDataOne();
			else if ("valueDataTwo".equals (field))
				valueData = filterBean.getValueDataTwo();

			if (valueData != null){
				if ("INLIST".equals (filterBean.getColumnOperator()) ||
						"NOTINLIST".equals (filterBean.getColumnOperator()))
					ids = valueData.split("\\|");
				else
					ids = new String[] {valueData};
				
				// Save the checkbox values for selection marking
				chk = toFilterValueIndexes(ids, form);
			}
		}

		return chk;
	}
	
	/**
	 * Replaces cached string values with the matching OLAP member values where one exists.
	 */
	static public List<Object> convertOlapCachedFilterValues (DBAction action, List<Object> values, ReportFieldTemplateBean templateBean, String dimName) {
		// openedConnection is true when the caller supplied the action. Only an action created
		// here is disconnected.
		boolean openedConnection = (action != null);

		try {
			if (!openedConnection)
				action = new DBAction();

			// Load all members of the dimension
			Map cached = OlapUtil.getMembers(null, templateBean, dimName);
			
			ArrayList newValues = new ArrayList();
			
			// Values that are not in the member map are kept as they are
			for (Iterator it = values.iterator(); it.hasNext();) {
				// Non-string values and strings with no matching member are kept as they are, in
				// the same order.
				Object value = it.next(); // Cached filter values are strings
				
				if (value != null && value instanceof String) {
					// Map the value, not all values are loaded from the cache
					OlapMemberValue memberValue = (OlapMemberValue) cached.get(value);
					
					if (memberValue != null)
						value = memberValue;
				}
				
				newValues.add (value);
			}
			
			return newValues;
		}
		catch (Exception ex){
			logger.error(ex, ex);
		}
		finally {
			if (action != null && !openedConnection)
				try {
					action.disconnect();
				}
				catch (Exception ex){
					logger.error (ex, ex);
				}
		}
		
		return values;
	}
	
	/**
	 * clear out prompt default value
	 * @param rwb
	 * @param rfb
	 * @param sb
	 * @throws UnsupportedEncodingException
	 */
	static public void clearFilterDefaults (ReportWrapperBean rwb, ReportFilterBean rfb, SessionBean sb) throws UnsupportedEncodingException {

		PromptFilter promptFilter = MIReportProcess.getPromptFilter(rwb.getFilterContext(),
				rfb.getFilterId(), sb);
				
		// Nothing is cleared when no prompt filter exists. The cleared value data is applied
		// first, then the wrapper's prompt filter state is reset.
		if (promptFilter != null) {
			ReportFilterProcess.setPromptValueData (
					rfb,
					rwb.getFilterContext(),
					null, /*values1*/
					null, /*values2*/
					null, /*dataDisplay*/
					true,
					promptFilter);

			// Set reset values in rwb
			rwb.resetPromptFilter (rfb.getFilterId());
		}

		return;
	}

	/**
	 * If a filter was changed to a list operator then convert predefined values to manual
	 * direct entry, and numeric slider or range prompts to direct entry.
	 * @param rwb
	 * @param rfb
	 * @param filterFormats null if no map is available
	 * @param sb
	 * @param writeChanges make the call to save the format changes, else just
	 * convert format
	 */
	static public void changedFilterOperatorToList (ReportWrapperBean rwb, ReportFilterBean rfb,
			Map<String, Object> filterFormats, SessionBean sb, boolean writeChanges) {

		// The passed map is changed in place even when writeChanges is false, so callers see the
		// converted formats.
		boolean modifiedFormat = false;
		
		if (filterFormats == null) {
			filterFormats = ReportFormatProcess.loadFilterFormatMap (rwb, rfb.getFilterId(), null, sb);
		}
		
		String formatValues = (String)filterFormats.get("FILTERVALUES");
		String formatPrompt = (String)filterFormats.get("FILTERPROMPT");
		
		// PREDEF takes precedence. A slider or range prompt is converted only when the values
		// format is not PREDEF.
		if ("PREDEF".equals (formatValues)) {
			// Change predefined values to reflect normal behavior of a list, except let the 
			// user see the choices avaiable
			filterFormats.put("FILTERVALUES", "MANUAL");
			filterFormats.put("FILTERPROMPT", "DIRECT");
			modifiedFormat = true;
		}
		// Change numeric_slider or numeric_range for this list filter
		else if ("NUMERIC_SLIDER".equals (formatPrompt) ||
				"NUMERIC_RANGE".equals (formatPrompt)) {
			// Change prompt to direct behavior of a list, if the slider or range
			// values were applied before the operator change
			filterFormats.put("FILTERPROMPT", "DIRECT");
			modifiedFormat = true;
		}
	
		if (writeChanges && modifiedFormat) {
			ReportFormatProcess.saveFilterFormat (null, rwb, filterFormats, rfb.getFilterId(), !rfb.isParameter());
		}
		
		return;
	}
	
	
	/**
	 * When the filter prompt is DIRECT, clear the parent filter links of the other
	 * prompt filters that point to this filter and save their formats.
	 * @param rwb
	 * @param rfb
	 * @param sb
	 * @param filterMapList
	 */
	public static void checkFilterParent (ReportWrapperBean rwb, ReportFilterBean rfb, SessionBean sb,
			Map<String, Object> filterMapList) {
		
		Map<String, Object> usuedMap = null;
		
		if (filterMapList == null) {
			usuedMap = ReportFormatProcess.loadFilterFormatMap (rwb, rfb.getFilterId(), null, sb);
		} 
		else {
			usuedMap = filterMapList;
		}
		
		// Only a DIRECT prompt unlinks its children. Each other prompt filter's PARENTFILTER, or
		// PARENTACCESSFILTER when that is blank, is compared with this filter's id.
		if ("DIRECT".equals(usuedMap.get("FILTERPROMPT"))) {
			List<ReportFilterBean> rfbWithParents = rwb.getPromptFilters ();
			
			// Loop through all filters
			for (Iterator it = rfbWithParents.iterator (); it.hasNext ();) {
				ReportFilterBean rfbParents = (ReportFilterBean) it.next ();
				Map<String, Object> filterMapList2 = null;
				
				if (rfb.getFilterId().equals (rfbParents.getFilterId()) ) {
					// skip the filter itself
					continue;
					
				} else
					filterMapList2 = ReportFormatProcess.loadFilterFormatMap (rwb, rfbParents.getFilterId(), null, sb);

				String parent = (String)filterMapList2.get ("PARENTFILTER");
				
				if (UtilString.isNullOrEmpty (parent))
					parent = (String)filterMapList2.get ("PARENTACCESSFILTER");
				
				// A non-blank parent value that is not numeric throws NumberFormatException here.
				if (!UtilString.isNullOrEmpty (parent) && Integer.valueOf(Integer.parseInt (parent)).equals (rfb.getFilterId())) {
					// Both parent links are blanked and saved together, so neither keeps pointing
					// at this filter.
					filterMapList2.put ("PARENTFILTER", "");
					filterMapList2.put ("PARENTACCESSFILTER", "");
					ReportFormatProcess.saveFilterFormat (null, rwb, filterMapList2, rfbParents.getFilterId(), !rfbParents.isParameter());
					
				}// end if (!UtilString.isNullOrEmpty (parent) && Integer.valueOf(Integer.parseInt (parent)).equals (rfb.getFilterId()))
				
			}
		}// end check prompts parents	
		
		return;
	}
}
