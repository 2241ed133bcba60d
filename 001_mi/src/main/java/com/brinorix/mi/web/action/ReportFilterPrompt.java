package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportLevelFilterPromptViewModel;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "promptValues" request of the filter value prompt. A GET answers with the prompt's values
 * as JSON (optionally only those whose text contains the parameter searchText, in pages of
 * pageSize values from startIndex). A POST sends the selections: parameters chk (and reportChk when
 * both values of a filter are picked), positions in the form's filter value list, as the prompt's
 * check boxes do; with persist=false they are taken over but not applied to the filter (the dialog
 * was left without confirming).
 */
public class ReportFilterPrompt
{
    private static final Logger logger = Logger.getLogger(ReportFilterPrompt.class);

    private final HttpServletRequest request;
    private final MIForm form;
    private final SessionBean sessionBean;

    /**
     * @param request the prompt's request
     * @param form the user's form, holding the filter and its loaded values
     * @param sessionBean the session
     */
    public ReportFilterPrompt(HttpServletRequest request, MIForm form, SessionBean sessionBean)
    {
        this.request = request;
        this.form = form;
        this.sessionBean = sessionBean;
    }

    /**
     * Answers the request for the form's filter, a filter of the report shown.
     * @param saveFilterFormat true to save the filter's format (user prompt or not) with the
     *            selections, as when the report's filters are edited
     * @return the values (GET), or an empty text once the selections are applied
     * @throws Exception
     */
    public AjaxResult reportPromptValuesAction(boolean saveFilterFormat) throws Exception
    {
        boolean valuesOnly = "GET".equals(request.getMethod());
        return reportPromptValuesAction(saveFilterFormat, valuesOnly,
                valuesOnly ? ReportLevelFilterPromptViewModel.createInstance(form, sessionBean) : null);
    }

    /**
     * @param saveFilterFormat true to save the filter's format with the selections
     * @param valuesOnly true to answer with the values of the view model only
     * @param viewModel the prompt's values (used when valuesOnly)
     * @return the values, or an empty text once the selections are applied
     * @throws Exception
     */
    public AjaxResult reportPromptValuesAction(boolean saveFilterFormat, boolean valuesOnly,
            ReportLevelFilterPromptViewModel viewModel) throws Exception
    {
        if (valuesOnly)
        {
            return getPrompts(viewModel);
        }
        applyModelState();
        if (!shouldPersistSelections())
        {
            return AjaxResult.emptyResult();
        }
        new MIFilterPromptProcess().generateFilterPromptResult(form);
        if (saveFilterFormat)
        {
            saveFilterFormat();
        }
        return AjaxResult.createResult("", "text/plain");
    }

    /**
     * Saves the format of the filter edited, with USERPROMPT true when it has no first value
     * (the user will be prompted), and puts the filter back into the report.
     */
    private void saveFilterFormat() throws Exception
    {
        ReportWrapperBean rwb = form.getEditRwb();
        ReportFilterBean filter = form.getFilter();
        HashMap<String, String> formatMap = ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null,
                sessionBean);
        form.setFormatMap(formatMap);
        if (filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0)
        {
            form.getFormatMap().put("USERPROMPT", "true");
        }
        else
        {
            form.getFormatMap().put("USERPROMPT", "false");
        }
        ActionErrors errors = ReportFormatProcess.saveFilterFormat(form, rwb, filter.getFilterId(), true);
        if (errors != null)
        {
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
        }
        rwb.getFilters().put(filter.getFilterId(), filter);
    }

    /**
     * @param viewModel the prompt's values
     * @return them as JSON: the filter, operator, how many values match and the page of values
     */
    public AjaxResult getPrompts(ReportLevelFilterPromptViewModel viewModel)
    {
        String search = request.getParameter("searchText");
        search = search == null || search.trim().length() == 0 ? null : search.trim().toLowerCase();
        int startIndex = parse(request.getParameter("startIndex"), 0);
        int pageSize = parse(request.getParameter("pageSize"), -1);

        List<ReportLevelFilterPromptViewModel.PromptValue> matches = new ArrayList<ReportLevelFilterPromptViewModel.PromptValue>();
        for (ReportLevelFilterPromptViewModel.PromptValue value : viewModel.getValues())
        {
            if (search == null || (value.getLabel() != null && value.getLabel().toLowerCase().contains(search)))
            {
                matches.add(value);
            }
        }
        JSONArray values = new JSONArray();
        int end = pageSize < 0 ? matches.size() : Math.min(matches.size(), startIndex + pageSize);
        for (int i = Math.max(0, startIndex); i < end; i++)
        {
            ReportLevelFilterPromptViewModel.PromptValue value = matches.get(i);
            JSONObject v = new JSONObject();
            v.put("index", value.getIndex());
            v.put("value", value.getValue() == null ? JSONObject.NULL : value.getValue());
            v.put("label", value.getLabel());
            v.put("selected", value.isSelected());
            v.put("selectedTwo", value.isSelectedTwo());
            values.put(v);
        }
        JSONObject result = new JSONObject();
        result.put("filterId", viewModel.getFilterId() == null ? JSONObject.NULL : viewModel.getFilterId());
        result.put("operator", viewModel.getOperator() == null ? JSONObject.NULL : viewModel.getOperator());
        result.put("promptField", viewModel.getPromptField() == null ? JSONObject.NULL : viewModel.getPromptField());
        result.put("multipleSelection", viewModel.isMultipleSelection());
        result.put("twoValues", viewModel.isTwoValues());
        result.put("total", matches.size());
        result.put("values", values);
        return AjaxResult.createJSONResult(result);
    }

    /**
     * Takes the selections of the request onto the form: chk, and reportChk when both values of
     * a filter are picked; none sent means none selected.
     */
    public void applyModelState()
    {
        form.setChk(request.getParameterValues("chk"));
        if ("both".equals(form.getPromptField()))
        {
            form.setReportChk(request.getParameterValues("reportChk"));
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Prompt selections applied for filter prompt, persist=" + shouldPersistSelections());
        }
    }

    /**
     * @return false when the request says the selections are not to be applied (persist=false)
     */
    public boolean shouldPersistSelections()
    {
        return !"false".equalsIgnoreCase(request.getParameter("persist"));
    }

    private static int parse(String value, int defaultValue)
    {
        try
        {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
