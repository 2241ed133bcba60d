/*
 * Serves the chart builder page's Ajax requests. handleAction branches on the "action" request
 * parameter to save or load report and chart definitions, render chart output, save the report,
 * check report names, and read, apply or reset prompt filter values, answering with JSON, plain
 * text or a redirect. Per-user state lives on the MIForm held in the session under "MIForm": its
 * report wrapper bean (rwb), its report context map and a single background queue listener, which
 * the context and listener overrides read and write directly. getRenderOptions sizes a chart from
 * request parameters and the chart's HEIGHT and WIDTH formats, and getOutputModel turns an
 * execution result into JSON while keeping the multi-chart thumbnail cache in step with the chart
 * image. saveChartDefinition calls applyChartDefinitionModel to merge an edited chart into the
 * stored chart object after core formats are applied and before the chart is saved.
 */
package com.brinorix.mi.web.action;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputListModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputListModelReportImpl;
import com.brinorix.mi.models.filter.PromptListCommunicator;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.models.filter.ReportFilterModel;
import com.brinorix.mi.models.filter.ReportFilterModelFactory;
import com.brinorix.mi.models.filter.ReportFilterModelJSONAdapator;
import com.brinorix.mi.models.filter.ReportFiltersModel;
import com.brinorix.mi.models.filter.ReportFiltersModelImpl;
import com.brinorix.mi.models.filter.ResetFiltersResult;
import com.brinorix.mi.models.report.ChartBuilderOutputModel;
import com.brinorix.mi.models.report.ChartDefinitionModel;
import com.brinorix.mi.models.report.ChartDefinitionModelChartImpl;
import com.brinorix.mi.models.report.ChartDefinitionModelImpl;
import com.brinorix.mi.models.report.ChartFieldModel;
import com.brinorix.mi.models.report.ChartOutputException;
import com.brinorix.mi.models.report.ChartPivotSeriesModel;
import com.brinorix.mi.models.report.ChartPivotSeriesModelImpl;
import com.brinorix.mi.models.report.PackListModel;
import com.brinorix.mi.models.report.ReportDefinitionModel;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.models.report.ReportDefinitionModelReportImpl;
import com.brinorix.mi.models.report.ReportDefinitionPackFieldsModel;
import com.brinorix.mi.models.report.ReportFieldModelFieldImpl;
import com.brinorix.mi.models.report.ReportOutputModelEditChartImpl;
import com.brinorix.mi.models.report.ReportSaveInfoModelImpl;
import com.brinorix.mi.models.report.ReportSaveInfoModelReportImpl;
import com.brinorix.mi.models.report.TrendListModel;
import com.brinorix.mi.models.util.ViewModelUtils;
import com.brinorix.mi.olap.OlapMemberValue;
import com.brinorix.mi.process.CachedFilterProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.MultiChartThumbnailCache;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ChartOutputAdvAnalyticalFuncViewModel;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.options.ChartBuilderHtmlOutputOptions;
import com.brinorix.report.render.options.ChartBuilderRenderOptions;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportSizeInfo;
import com.brinorix.report.result.ReportExecutionResult;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for Chart Builder Ajax requests.
 *
 */
public class MIChartBuilderAjaxAction extends AbstractReportOutputAjaxAction {
    /**
     * Logs each requested action name and the errors raised while applying filter values.
     */
    private static final Logger logger4 = Logger.getLogger(MIChartBuilderAjaxAction.class.getName());


    /**
     * Contexts are kept per report key in the map of the session's MIForm; if the session has no
     * "MIForm" attribute, the cast yields null and the following call throws NullPointerException.
     */
    @Override
    protected ReportContext getContext(HttpSession asession, String reportKey) {
        return ((MIForm) asession.getAttribute("MIForm")).getReportContextMap().get(reportKey);

    }

    /**
     * Stores or replaces the context under the report key, so a later getContext with the same key
     * returns it.
     */
    @Override
    protected void setContext(HttpSession asession, String reportKey, ReportContext actx) {
        ((MIForm) asession.getAttribute("MIForm")).getReportContextMap().put(reportKey, actx);
    }

    /**
     * The form has one listener slot, so reportKey and keyPrefix are ignored and every report in
     * the session shares the same listener.
     */
    @Override
    protected QueueListener getBackgroundListener(HttpSession asession, String reportKey, String keyPrefix) {
        // Returns null when no background job has been registered or the slot was cleared.
        return ((MIForm) asession.getAttribute("MIForm")).getBackgroundListener();
    }

    @Override
    protected void registerBackgroundListener(HttpSession asession, String reportKey, QueueListener listener) {
        ((MIForm) asession.getAttribute("MIForm")).setBackgroundListener(listener);
    }

    @Override
    protected void unregisterBackgroundListener(HttpSession asession, String reportKey, String keyPrefix) {
        ((MIForm) asession.getAttribute("MIForm")).setBackgroundListener(null);
    }

    /**
     * Passes null keys because the listener overrides ignore them; this helper and the two below
     * exist only to shorten calls.
     */
    private QueueListener currentBackgroundListener(HttpSession asession) {
        return getBackgroundListener(asession, null, null);
    }

    private void storeBackgroundListener(HttpSession asession, QueueListener listener) {
        // Replaces any listener already held by the form.
        registerBackgroundListener(asession, null, listener);
    }

    private void clearBackgroundListener(HttpSession asession) {
        // Sets the form's slot back to null.
        unregisterBackgroundListener(asession, null, null);
    }

    /**
     * Cancels the session's queued background job, if any, and returns the listener that was
     * registered, or null when there was none.
     */
    @Override
    protected QueueListener removeQueueItem(HttpSession asession) {
        ExecutionQueue eq = ExecutionQueue.getInstance();
        QueueListener listener = currentBackgroundListener(asession);
        if (listener != null) {
            try {
                // The queue item is found by the UUID the listener carries; an item that is
                // already cancelled raises one of the caught exceptions, which are ignored.
                eq.removeQueueItem(listener.getQueueItemUuid());
            } catch (BackgroundCancellationException | CancellationException e) {
                // already cancelled; the listener is still returned
            } finally {
                // Runs in finally, so the slot is emptied even when removal throws an exception
                // that is not caught here.
                clearBackgroundListener(asession);
            }
        }

        return listener;

    }

    /**
     * The displayed report key is the form rwb's report id as a decimal string, for example report
     * 42 gives "42".
     */
    @Override
    protected String getCurrentDisplayReportKey(HttpSession asession) {
        return ((MIForm) asession.getAttribute("MIForm")).getRwb().getReportId().toString();
    }

    /**
     * Only one report is shown on this page, so switching the displayed key is refused with
     * UnsupportedOperationException.
     */
    @Override
    protected void setCurrentDisplayReportKey(HttpSession asession, String reportKey) {
        throw new UnsupportedOperationException("Chart builder page only supports displaying a single report");
    }

    @Override
    protected Integer getReportIdForReportKey(String reportKey) {
        // Reverses getCurrentDisplayReportKey; a key that is not a decimal integer throws
        // NumberFormatException.
        return Integer.valueOf(reportKey);
    }
    
    /**
     * Chooses the chart size in three tiers: a stored chart format when smaller than the requested
     * size, else the requested size, else the default chart size from ReportSizeInfo.DEFAULT.
     */
    @Override
    protected RenderOptions getRenderOptions(HttpServletRequest req, String reportKey) {
        ReportContext ctx = getContext(req.getSession(), reportKey);
    	// The context must exist for this key, or ctx.getReport() throws NullPointerException.
    	ReportWrapperBean rwb = ctx.getReport();
        /* If this is being called, it is because a chart is being displayed, so the
         * HEIGHT and WIDTH formats are looked up at chart level.
         * The chart id may not be present. */
        Integer chartId = null;
        try {
            // A missing or non-numeric chartId throws NumberFormatException, which is swallowed,
            // leaving chartId null for the format lookups below.
            chartId = Integer.valueOf(req.getParameter("chartId"));
        }
        catch (Exception e) {
            // ok
        }

        // Width and height are read separately, but the stored formats are consulted only when
        // both are present.
        Integer width = UtilInteger.TryParse(req.getParameter("width"));
        Integer height = UtilInteger.TryParse(req.getParameter("height"));

        Integer chartHeight = null;
        Integer chartWidth = null;

        // Worked example: a request of 800 wide by 600 high, with HEIGHT format 400 and WIDTH
        // format 1000, gives height 400 (smaller than 600) and width 800 (1000 is not smaller, so
        // the request wins).
        if (height != null && width != null) {
            ReportFormatBean formatHeight =  rwb.getReportFormat("CHART", null, "HEIGHT", null, chartId);
            // A null or zero format value counts as unset, so it never shrinks the chart.
            if (formatHeight != null && formatHeight.getFormatValue() != null && !formatHeight.getFormatValue().equals(0)) {
                Integer chartHeightTemp = formatHeight.getFormatValue();
                // Only a format value strictly below the requested height is used; an equal value
                // leaves chartHeight null, which then falls back to the requested height anyway.
                if (chartHeightTemp < height) {
                    chartHeight = chartHeightTemp;
                }
            }
            ReportFormatBean formatWidth = rwb.getReportFormat("CHART", null, "WIDTH", null, chartId);
            // Same rule as for height: null or zero means no limit from the format.
            if (formatWidth != null && formatWidth.getFormatValue() != null && !formatWidth.getFormatValue().equals(0)) {
                Integer chartWidthTemp = formatWidth.getFormatValue();
                if (chartWidthTemp < width) {
                    chartWidth = chartWidthTemp;
                }
            }
        }

        // Outcome.
        if (chartHeight == null) {
            // No chart height - used format OR requested
            chartHeight = height;
        }

        // The requested width applies when no smaller format was found, and also when only one of
        // width and height was sent.
        if (chartWidth == null) {
            // No chart width - used format OR requested
            chartWidth = width;
        }

        // Reached only when no height was requested at all, since a requested height is always
        // copied in above.
        if (chartHeight == null) {
            // All of format, requested, default.
            chartHeight = ReportSizeInfo.DEFAULT.getDefaultChartHeight().getPixelValue();
        }

        // Likewise reached only when no width was requested.
        if (chartWidth == null) {
            // All of format, requested, default.
            chartWidth = ReportSizeInfo.DEFAULT.getDefaultChartWidth().getPixelValue();
        }

        // The chart id may still be null here when the request did not name a chart.
        return new ChartBuilderRenderOptions(req.getSession(), chartWidth, chartHeight, chartId);
    }
    
    @Override
    protected HtmlOutputOptions getOutputOptions(HttpServletRequest req, String reportKey) {
        // HTML output options are built from the request and report key alone.
        return new ChartBuilderHtmlOutputOptions(req, reportKey);
    }


    /* Ajax return methods (overrideable) */
    @Override
    protected JSONObject getOutputModel(HttpServletRequest request, ReportExecutionResult result, String reportKey, HtmlOutputOptions outputOptions) throws Exception {
        // Render options and the component are taken from the execution result when present,
        // otherwise recomputed from the request and created fresh from the context.
        ReportContext ctx = result.getReportContext();
        RenderOptions renderOptions = result.getRenderOptions();
        if (renderOptions == null) {
            renderOptions = getRenderOptions(request, reportKey);
        }
        ReportComponent component = result.getReportComponent();
        if (component == null) {
            component = ReportComponent.create(ctx, renderOptions);
        }
        // The edit-chart output model combines the context, component and both option sets, and is
        // serialised below.
        ReportOutputModelEditChartImpl model = new ReportOutputModelEditChartImpl(ctx, component, renderOptions, outputOptions);

        // Thumbnails are only touched when a specific chart was rendered; a null chart id leaves
        // the cache as it is.
        if (renderOptions != null && renderOptions.getChartId() != null) {
            if (ctx.getReport().getChartImageData(renderOptions.getChartId()) != null) {
                // A chart with image data refreshes its cached thumbnail with the bytes, the MIME
                // type and the organisation from the report header.
                MultiChartThumbnailCache.instance().updateThumbnail(
                        renderOptions.getChartId(),
                        ctx.getReport().getChartImageData(renderOptions.getChartId()),
                        ctx.getReport().getChartImageMimeType(renderOptions.getChartId().intValue()),
                        ctx.getReport().getReportHeader().getIpOrg()
                );
            }
            else {
                // A chart without image data has its thumbnail deleted, so the cache never keeps
                // an image for a chart that now renders none.
                MultiChartThumbnailCache.instance().deleteThumbnail(renderOptions.getChartId());
            }
        }

        // org.json's bean constructor builds the object from the model's public getters; the
        // report key is added so the client can match the response to its report.
        JSONObject json = new JSONObject(model);
        json.put("key", reportKey);

        return json;
    }

    @Override
    protected ReportDefinitionModel loadReportDefinition(String reportKey, HttpServletRequest request) throws ActionErrorsException {
        // The report comes from the currently displayed context, not from reportKey, which is not
        // used here.
        HttpSession asession = request.getSession();
        ReportWrapperBean rwb = getCurrentDisplayReportContext(asession).getReport();
        // currentChartId is optional; when absent the general report definition model is returned.
        String chartIdString = request.getParameter("currentChartId");

        SessionBean sessd = (SessionBean)asession.getAttribute("SessionData");

        ReportDefinitionModelReportImpl model;
        /* Provide custom model for geographical pack */
        if (chartIdString != null && rwb.isGeoPackLayer(UtilInteger.TryParse(chartIdString))) {
            // A chart id that names a geographical pack layer gets the pack fields model, built
            // for that layer's UUID.
            model = new ReportDefinitionPackFieldsModel(rwb, sessd, rwb.getUUIDForPackLayer(UtilInteger.TryParse(chartIdString)));
        }
        else {
            // Any other chart id, or none, gets the standard definition model for the whole
            // report.
            model = new ReportDefinitionModelReportImpl(rwb, sessd);
        }
        return model;
    }

    @Override
    protected String setupDrillPopup(HttpServletRequest request, ReportContext ctx, String reportKey, JSONObject parameters) throws Exception {
        // Drill-through popups are refused on this page with UnsupportedOperationException.
        throw new UnsupportedOperationException("Drill-through not supported");
    }

    @Override
    protected AjaxResult handleAction(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Returns null when no branch answers: an unknown action, or createAdvAnalyticalFunction
        // when the field or its template cannot be found.
        HttpSession asession = request.getSession();
        SessionBean sessd = (SessionBean) asession.getAttribute("SessionData");
        MIForm mform = (MIForm) actionform;
        String action = request.getParameter("action");
        logger4.info("Requested action: " + action);

        // Brings the stored charts into line with the submitted report definition: reorders
        // existing charts, deletes ones the client dropped, and resets the template when none
        // remain.
        if ("saveReportDefinition".equals(action)) {
            ReportWrapperBean rwb = mform.getRwb();
            ReportDefinitionModel def = ReportDefinitionModelImpl.fromJSON(request.getParameter("json"));

            // The newChart sub-action only creates a chart and returns its definition; the rest of
            // the submitted definition is not applied.
            if ("newChart".equals(request.getParameter("subAction"))) {
                String filterId = request.getParameter("type");
                String unitId = request.getParameter("id");
                // The new chart's number is the current chart count plus one, for example 3 charts
                // give 4; the "type" and "id" parameters are passed through as the filter and unit
                // ids.
                ChartObject chObj =
                        ReportChartProcess.createNewChartForReport(
                            null,
                            rwb,
                            rwb.getReportDefinition().getChartObjects().size() + 1,
                            filterId,
                            unitId
                        );
                ChartDefinitionModelChartImpl model = new ChartDefinitionModelChartImpl(chObj, rwb, sessd);
                return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
            }

            // Ids are gathered first and deleted after the loop, so the chart map is not changed
            // while its key set is being iterated.
            ArrayList<Integer> chartsToRemove = new ArrayList<>();
            for (Integer chartId : rwb.getReportDefinition().getChartObjects().keySet()) {
                boolean found = false;
                for (ChartDefinitionModel checkChart : def.getCharts()) {
                    // Matching is by chart id; submitted charts with ids not in the report are
                    // ignored by this loop.
                    if (!checkChart.getChartId().equals(chartId)) {
                        continue;
                    }
                    else {
                        ChartObject chOb = rwb.getChart(chartId);
                        // A chart is written only when its order changed, so unchanged charts
                        // cause no update.
                        if (!chOb.getChart().getChartOrder().equals(checkChart.getChartOrder())) {
                            chOb.getChart().setChartOrder(checkChart.getChartOrder());
                            ReportChartProcess.updateChart(null, chOb);
                        }
                        found = true;
                        break;
                    }
                }

                // A stored chart absent from the submitted list is scheduled for deletion.
                if (!found) {
                    chartsToRemove.add(chartId);
                }
            }

            /* Clean up any charts that no longer exist */
            for (Integer chartToRemove : chartsToRemove) {
                // The null first argument is passed as given for every chart deleted.
                ReportChartProcess.deleteChartFromReport(null, rwb, chartToRemove);
            }

            /* Reset the report template if no charts exist */
            if (rwb.getReportDefinition().getChartObjects().size() == 0 && "CHART".equals(rwb.getReportHeader().getReportTemplateCode())) {
                // With no charts left, a CHART-only report falls back to REPORTANDCHART and the
                // header is persisted under the current person's id.
                rwb.getReportHeader().setReportTemplateCode("REPORTANDCHART");
                ReportHeaderProcess.saveReportHeader(
                        rwb.getReportHeader(),
                        sessd.getPrsnBean().getIpPerson()
                );
            }

            // The auto-refresh flag is kept on the rwb, and the response is a fresh definition
            // built after all changes.
            rwb.setChartsAutoRefreshing(def.isAutoRefreshingCharts());
            ReportDefinitionModelReportImpl model = new ReportDefinitionModelReportImpl(rwb, sessd);
            return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }
        else if ("loadChartDefinition".equals(action)) {
            ReportWrapperBean rwb = mform.getRwb();
            // A missing or unreadable chartId falls back to the report's default chart id.
            ChartObject chObj =
                    rwb.getChart(
                            UtilInteger.TryParse(
                                    request.getParameter("chartId"),
                                    rwb.getDefaultChartId()
                            )
                    );
            ChartDefinitionModelChartImpl model = new ChartDefinitionModelChartImpl(chObj, rwb, sessd);
            return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }
        else if ("loadChartOutput".equals(action)) {
            ReportWrapperBean rwb = mform.getRwb();
            // Same default chart fallback as loadChartDefinition.
            Integer chartId =
                    UtilInteger.TryParse(
                            request.getParameter("chartId"),
                            rwb.getDefaultChartId()
                    );

            // Only the literal "true" reruns the report in edit mode before the output is built;
            // any errors abort the request as an ActionErrorsException.
            if ("true".equals(request.getParameter("refreshReport"))) {
                ActionErrors errors = MIReportGeneratorProcess.runReport(
                        rwb,
                        sessd,
                        ReportRunner.RunMode.EditReport
                );
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }
            }

            return AjaxResult.createResult(buildChartOutputJson(rwb, sessd, chartId), "application/json");
        }
        else if ("saveChartDefinition".equals(action)) {
            // Order matters: brushing is cleared, core formats are applied, the model is merged
            // into the chart, the chart is saved and its formats sanitised, and only then is the
            // response model built.
            String json = request.getParameter("json");
            ReportWrapperBean rwb = mform.getRwb();
            ChartDefinitionModel model = ChartDefinitionModelImpl.fromJSON(json);
            Integer chartId = model.getChartId();
            ChartUtil.clearAllBrushing(rwb);

            // Core formats are applied before the model is merged, so applyChartDefinitionModel
            // works against the updated formats.
            new ReportFormatSaveProcess(rwb, sessd).applyCoreChartFormats(model, chartId);
            applyChartDefinitionModel(model, rwb.getChart(chartId), rwb, sessd);

            ReportChartProcess.saveChart(null, rwb.getChart(chartId),rwb);
            ReportChartProcess.sanitiseFormats(rwb, chartId);
            ChartDefinitionModelChartImpl outModel = new ChartDefinitionModelChartImpl(rwb.getChart(chartId), rwb, sessd);
            // Field problems are set up on the rebuilt model so the client sees issues with the
            // saved field arrangement.
            outModel.setupFieldProblems();
            return AjaxResult.createResult(new JSONObject(outModel).toString(), "application/json");
        }
        //Process Advanced Analytical Function request to establish the prepare the MI Pre-Advanced Analytical Function page
        else if ("createAdvAnalyticalFunction".equals(action) ) {
            // Prepares the advanced analytical function page for the field named by fieldId, then
            // redirects to it.
            ReportWrapperBean aReportWrapperbean = mform.getRwb();
            String searchId = "";
            // Without a readable fieldId nothing is prepared and the method falls through to
            // return null.
            Integer lReportFieldId =  UtilInteger.TryParse(request.getParameter("fieldId"));
            if (null != lReportFieldId) {
                ReportFieldBean lReportFieldBean = aReportWrapperbean.getFields().get(lReportFieldId);
                ReportFieldTemplateBean fieldTemplate = null != lReportFieldBean ? aReportWrapperbean.getTemplateForField(lReportFieldBean.getFieldId()) : null;
                // Both the report field and its template must exist; otherwise no redirect is
                // returned.
                boolean createOK = null != lReportFieldBean && null != fieldTemplate;
                if(createOK){
                    //when the field has no analytical function yet, a duplicate field is created to hold it
                    if(null == aReportWrapperbean.getAnalyticalFunction(lReportFieldBean.getFieldId())){
                        // The copy is built from the chosen field, registered with the same
                        // template under its own template id, and the form is flagged so later
                        // steps know the analytic field is new.
                        lReportFieldBean = ReportDefinitionProcess.createNewField(aReportWrapperbean, new ReportFieldModelFieldImpl(aReportWrapperbean,lReportFieldId,sessd));
                        aReportWrapperbean.addReportFieldTemplate(lReportFieldBean.getFieldTemplateId(), fieldTemplate);
                        mform.setNewFieldAnalytic(true);
                    }
                    //setup MI form field and field template properties;
                    mform.setRfb(lReportFieldBean);
                    // The field, template, report and view model are left on the form for the
                    // redirected page, and the report is marked to reload on save.
                    mform.setRftb(fieldTemplate);
                    mform.setEditRwb(aReportWrapperbean);
                    mform.setReloadReportOnSave(true);
                    mform.setAdvAnalyticalFunctionViewModel(
                            new ChartOutputAdvAnalyticalFuncViewModel(mform,sessd,aReportWrapperbean, lReportFieldBean, fieldTemplate));

                    // The redirect is returned as the Ajax result rather than issued by the
                    // server.
                    return AjaxResult.createRedirect("/MIPreAdvanced.i4", false);
                }
            }
        }
        else if ("getAdvancedAnalyticFunctionPageJS".equals(action) ) {
            // Serves the page script by redirect, without touching report state.
            return AjaxResult.createRedirect("/includes/AdvAnalyticalFunctionJS.jsp", false);
        }
        else if ("loadReportSaveInfo".equals(action)) {
            // Returns the current save details of the form's report as JSON.
            ReportSaveInfoModelReportImpl reportSaveInfoModel = new ReportSaveInfoModelReportImpl(mform.getRwb(), sessd);
            return AjaxResult.createResult(new JSONObject(reportSaveInfoModel).toString(), "application/json");
        }
        else if ("saveReport".equals(action)) {
            // status selects the save action, saveJson carries the save details, and saveType
            // "saveAs" saves as a new report; any errors are thrown by throwErrors before a
            // response is built.
            String submitAction = request.getParameter("status");
            ActionErrors errors = ReportSaveProcess.saveReport(
                    mform,
                    sessd,
                    submitAction,
                    null,
                    ReportSaveInfoModelImpl.fromJSON(request.getParameter("saveJson")),
                    "saveAs".equals(request.getParameter("saveType"))
            );

            throwErrors(errors);

            String resultJson = "";
            // Only activate and requestApproval tell the client to run the report next; every
            // other status returns an empty body.
            if ("activate".equals(submitAction) || "requestApproval".equals(submitAction)) {
                JSONObject resultReturn = new JSONObject();
                resultReturn.put("submitAction", "runreport");
                resultJson = resultReturn.toString();
            }

            return AjaxResult.createResult(resultJson, "application/json");
        }
        else if ("loadFiltersModel".equals(action)) {
            // Prompt filters are ensured on the report before the filter list model reads them.
            mform.getRwb().ensurePromptFilters();

            FilterOutputListModelReportImpl filtersModel = new FilterOutputListModelReportImpl(mform.getRwb(), sessd);
            return AjaxResult.createResult(new JSONObject(filtersModel).toString(), "application/json");
        }
        else if ("applyFilters".equals(action)) {
            // The applied filter values are parsed from the json parameter and written onto the
            // form's rwb; the client only needs a success flag back.
            FilterOutputListModel applyModel = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
            MIReportProcess.applyReportFiltersFromModel(mform.getRwb(), applyModel);

            /* Response only cares about success. */
            JSONObject responseObj = new JSONObject();
            responseObj.put("status", "success");
            return AjaxResult.createResult(responseObj.toString(), "application/json");
        }
        else if ("updateCache".equals(action)) {

            // Applies the submitted filter values, then returns refreshed models for the dependent
            // filters named in childFilters.
            ReportWrapperBean rwb = mform.getRwb();

            MIReportProcess.applyReportFiltersFromModel(
                    rwb,
                    FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"))
            );



            String jsonFilterIds = request.getParameter("childFilters");
            // childFilters is a JSON array of integers read with Gson, for example "[4,7]" becomes
            // the list 4, 7.
            ArrayList<Integer> filterIds = new Gson().fromJson(jsonFilterIds, new TypeToken<ArrayList<Integer>>(){}.getType());

            // Rebuilt after the new values are applied, so dependent filters reflect the parent
            // choices just sent.
            JSONObject updatedJson = MIReportProcess.getUpdatedFilterModels(
                    rwb,
                    filterIds,
                    sessd
            );

            return AjaxResult.createResult(updatedJson.toString(), "application/json");
        }
        else if ("refreshFilterViewModel".equals(action)) {
            // filterId is required; a missing or non-numeric value throws NumberFormatException.
            Integer filterId = Integer.valueOf(request.getParameter("filterId"));

            // The factory builds the model for one filter from a data source over the form,
            // session and rwb.
            ReportFilterModel model = ReportFilterModelFactory.createFilterModelInstance(
                    new ReportFilterDataSourceImp(
                            mform,
                            sessd,
                            mform.getRwb()
                    ),
                    filterId
            );
            return AjaxResult.createJSONResult(model);
        }
        else if ("applyFilterValues".equals(action)) {
            // Builds the full filters model, applies the submitted values, and returns the model
            // in its new state.
            ReportFiltersModel filters = new ReportFiltersModel(
                    new ReportFilterDataSourceImp(
                            mform,
                            sessd,
                            mform.getRwb()
                    )
            );
            // The run error is cleared first, so an earlier failed run does not stay flagged after
            // new values are applied.
            mform.getRwb().setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
            String filterValuesJson = request.getParameter("filterValues");
            try {
                // filterValues must be a JSON array; parse failures and application failures are
                // logged and rethrown with separate messages, with the narrower JSONException
                // caught first.
                ReportFilterModelJSONAdapator.applyValues(filters, new JSONArray(filterValuesJson));
            }
            catch (JSONException e) {
                throw logErrorWithException(logger4, "Error forming JSON filters object: " + e.getMessage(), e);
            }
            catch (Exception e) {
                throw logErrorWithException(logger4, "Error applying filter values: " + e.getMessage(), e);
            }

            return AjaxResult.createResult(new JSONObject(filters).toString(), "application/json");
        }
        else if ("invokeFilterViewMethod".equals(action)) {
            // The json parameter describes a method call on the filter's view model; the model is
            // returned after the call so the client sees its updated state.
            Integer filterId = Integer.valueOf(request.getParameter("filterId"));
            String filterMethod = request.getParameter("json");

            ReportFilterModel model = ReportFilterModelFactory.createFilterModelInstance(
                    new ReportFilterDataSourceImp(
                            mform,
                            sessd,
                            mform.getRwb()
                    ),
                    filterId
            );

            // invoke method
            JSONObject parameters = new JSONObject(filterMethod);
            // The call mutates the model built above, which is the object serialised in the
            // response.
            ViewModelUtils.invokeMethod(parameters, model);

            return AjaxResult.createJSONResult(model);
        }
        else if ("resetFilterValues".equals(action)) {
            // Clears the run error and resets the prompt filters before building the model, so the
            // response reflects the reset values.
            mform.getRwb().setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
            mform.getRwb().resetPromptFilters();

            ReportFiltersModelImpl model = new ReportFiltersModelImpl(
                    new ReportFilterDataSourceImp(
                            mform,
                            sessd,
                            mform.getRwb()
                    ),
                    mform.getRwb()
            );

            return AjaxResult.createJSONResult(new ResetFiltersResult(model));
        }
        else if ("getPromptListOptionsInfo".equals(action)) {
            // The communicator reads its own parameters from the request and builds the reply
            // itself.
            return new PromptListCommunicator(
                    request,
                    new ReportFilterDataSourceImp(
                            mform,
                            sessd,
                            mform.getRwb()
                    )
            ).reply();
        }
        else if ("loadPivotValues".equals(action)) {
            // Returns the pivot values still available for new series of the chart, falling back
            // to the default chart id.
            ReportWrapperBean rwb = mform.getRwb();
            return AjaxResult.createJSONResult(
                    buildPivotSeriesModel(
                            rwb,
                            UtilInteger.TryParse(
                                    request.getParameter("chartId"),
                                    rwb.getDefaultChartId()
                            )
                    )
            );
        }
        else if ("loadPackList".equals(action)) {
            // The pack list is built without any report or session data.
            return AjaxResult.createJSONResult(new PackListModel());
        }
        else if ("loadTrendList".equals(action)) {
            // Unlike the other chart actions, no default chart id is used here, so the request
            // must name a chart.
            String cId = request.getParameter("chartId");
            ReportWrapperBean rwb = mform.getRwb();
            return AjaxResult.createJSONResult(new TrendListModel(rwb, UtilInteger.TryParse(cId).intValue()));
        }
        else if ("refreshCachedFilters".equals(action)) {

            // Use the currently edited RWB when the displayed report is not the one in the form.
            ReportWrapperBean rwb = mform.getRwb();
            // When the displayed report differs from the form's rwb, the form's current rwb is
            // refreshed instead.
            if (!mform.getDisplayReportId().equals(rwb.getReportHeader().getReportId())) {
                rwb = mform.getCurrentRwb();
            }
            try {
                // A refresh failure does not abort the request: its errors and a token are saved
                // on the request and the filters model is still returned.
                new CachedFilterProcess(rwb).refreshCachedFilters();
            }
            catch (ActionErrorsException e) {
                saveErrors(request, e.getErrors());
                saveToken(request);
            }


            // Built from the same rwb that was refreshed, so the returned filters match the
            // refreshed cache.
            ReportFiltersModelImpl filtersModel = new ReportFiltersModelImpl(
                    new ReportFilterDataSourceImp(
                            mform,
                            sessd,
                            rwb
                    ),
                    rwb
            );
            return AjaxResult.createJSONResult(new ResetFiltersResult(filtersModel));
        }
        else if ("checkReportName".equals(action)) {

            // Answers "exists" when another report in the person's search organisation already has
            // the trimmed name, or an empty string otherwise; a null or empty name is never taken.
            ReportContext ctx = getCurrentDisplayReportContext(asession);
            String name = request.getParameter("reportName");
            boolean nameTaken = false;
            if (!UtilString.isNullOrEmpty(name)) {
                // Trimming means " Sales " and "Sales" are checked as the same name.
                name = name.trim();

                List<Integer> reportsToIgnoreList = new ArrayList<>();
                ReportWrapperBean rwb = ctx.getReport();
                // The report itself is ignored, so keeping the current name never counts as a
                // clash.
                reportsToIgnoreList.add(rwb.getReportId());

                Integer parentReportId = rwb.getReportHeader().getParentReportId();

                // A parent report id is also ignored, but only when it is set and not zero.
                if (parentReportId != null && !Const.ZERO.equals(parentReportId)) {
                    reportsToIgnoreList.add(parentReportId);
                }

                if (MIReportProcess.findExistingReportIdByName(
                        null,
                        sessd.getPersonSearchIpOrg(),
                        name,
                        reportsToIgnoreList
                ) != null) {
                    nameTaken = true;
                }
            }

            return AjaxResult.createResult(nameTaken ? "exists" : "", "text/plain");
        }

        return null;
    }

    public void applyChartDefinitionModel(ChartDefinitionModel model,
                                          ChartObject chObj,
                                          ReportWrapperBean rwb,
                                          SessionBean sessd) {

        // The time-series field is captured before any change so it can be compared with the one
        // present afterwards.
        ChartFieldBean oldTimeSField = ChartUtil.getTimeSeriesField(
                rwb, chObj.getChart().getChartId()
        );

        // Moving from AUTO to a concrete type, or back to AUTO, first maps the chart's fields for
        // the new type; a change between two concrete types needs no mapping.
        if ("AUTO".equals(chObj.getChart().getChartType()) && !"AUTO".equals(model.getChartType())) {

            ReportChartProcess.mapFromAutoChart(chObj, model, rwb);
        }
        else if (!"AUTO".equals(chObj.getChart().getChartType()) && "AUTO".equals(model.getChartType())) {
            ReportChartProcess.mapToAutoChart(chObj, model, rwb);

        }

        // The type and order are set after the mapping, which reads the chart's previous type.
        chObj.getChart().setChartType(model.getChartType());
        chObj.getChart().setChartOrder(model.getChartOrder());

        // Rig up a list of bits to remove
        ArrayList<ChartFieldBean> bitsToRemove = new ArrayList<>();
        // A stored chart field whose id is absent from the model is scheduled for removal; model
        // fields with a null id are new and never match.
        for (ChartFieldBean chFl : chObj.getAllChartFieldsIdMap().values()) {
            boolean found = false;
            for (ChartFieldModel cfOfSum : model.getChartFields()) {
                // Model ids are strings and are parsed for comparison, for example "17" matches
                // chart field id 17.
                if (cfOfSum.getId() != null && Integer.valueOf(cfOfSum.getId()).equals(chFl.getChartFieldId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                bitsToRemove.add(chFl);
            }
        }

        // Brushing selections are cleared only when fields are actually removed, since those
        // selections may refer to them.
        if (bitsToRemove.size() > 0) {
            // Only clear brushing if bits being deleted
            rwb.getBrushableDomainSelection().clear();
            rwb.getBrushableRangeSelection().clear();

            // When removal leaves no usable chart, a CHART-only report falls back to
            // REPORTANDCHART and the header is saved.
            if (!rwb.hasUsableChart() && "CHART".equals(rwb.getReportHeader().getReportTemplateCode())) {
                // Report no longer has a usable chart
                rwb.getReportHeader().setReportTemplateCode("REPORTANDCHART");
                ReportHeaderProcess.saveReportHeader(
                        rwb.getReportHeader(),
                        sessd.getPrsnBean().getIpPerson()
                );
            }
        }

        for (ChartFieldBean cfb : bitsToRemove) {
            chObj.removeChartField(cfb);
            // Removing a trellis colour field, or a colour code field on a treemap, also deletes
            // the chart's COLOURTYPE format.
            if ("TRELLISCOLOUR".equals(cfb.getLocation()) || ("COLOURCODE".equals(cfb.getLocation()) && "TREEMAP".equals(model.getChartType()))) {
                ReportFormatBean formatToDelete = rwb.getReportFormat(
                        "CHART",
                        null,
                        "COLOURTYPE",
                        null,
                        chObj.getChart().getChartId()
                );
                if (formatToDelete != null) {
                    rwb.getReportFormatList().remove(formatToDelete);
                }

            }
        }

        for (ChartFieldModel cfModel : model.getChartFields()) {
            // A null id marks a new field; an existing one is updated in place below.
            if (cfModel.getId() == null) {
                // New field
                String uuidKey = null;
                Integer fieldId = cfModel.getFieldId();
                // A new trend field first creates a chart analytic field, and the chart field then
                // points at that analytic UUID instead of a report field id.
                if (cfModel.getTrendType() != null) {
                    // New trend
                    uuidKey = rwb.addChartAnalyticField(
                            cfModel.getFieldId(),
                            model.getChartId(),
                            ChartTrendType.valueOf(cfModel.getTrendType())
                    );
                    fieldId = null;
                }

                // The chart id comes from the model, so the model's id must match the chart object
                // passed in.
                rwb.addChartField(
                        fieldId,
                        model.getChartId(),
                        cfModel.getLocation(),
                        cfModel.getSortOrder(),
                        cfModel.getGeoPackDemographicUUID(),
                        cfModel.getGeoPackAliasUUID(),
                        uuidKey
                );
            }
            else {
                // Must exist
                ChartFieldBean chartField = chObj.getChartFieldById(Integer.parseInt(cfModel.getId()));
                // The chart object is told about the move while the bean still holds the old
                // location, which is passed alongside the new one; only then is the bean's
                // location updated.
                chObj.changeFieldLocation(
                        chartField,
                        chartField.getLocation(),
                        cfModel.getLocation()
                );

                chartField.setLocation(cfModel.getLocation());
                chartField.setLocationOrder(cfModel.getSortOrder());

                // For a field backed by an analytic field, the model's trend sub-type is copied
                // onto it.
                if (chObj.getAnalyticField(chartField.getChartAnalyticFieldUUID()) != null) {
                    chObj.getAnalyticField(chartField.getChartAnalyticFieldUUID())
                            .setTrendType(cfModel.getTrendSubType());
                }
            }
        }

        // Line and stepped charts get a time series created for them.
        if ("LINE".equals(model.getChartType()) || "STEPPED".equals(model.getChartType())) {
            ReportChartProcess.createTimeSeries(rwb, model.getChartId());
        }

        ChartFieldBean newTimeSField = ChartUtil.getTimeSeriesField(
                rwb, chObj.getChart().getChartId()
        );

        // True when exactly one of the old and new time-series fields is null, or both exist with
        // different ids, for example old 12 and new 15; both null skips the reset.
        if (
                (newTimeSField != null || oldTimeSField != null) &&
                        (
                                (newTimeSField == null && oldTimeSField != null) ||
                                        (newTimeSField != null && oldTimeSField == null) ||
                                        !newTimeSField.getChartFieldId().equals(oldTimeSField.getChartFieldId())
                        )
                ) {
            // Time series field, after modelData applied, is not the same.
            ReportFormatBean tsFormat = rwb.getReportFormat("CHART", null, "TIMEGRANULARITY", null, chObj.getChart().getChartId());
            // Only an existing granularity format is reset to the chart's default and saved; none
            // is created.
            if (tsFormat != null) {
                tsFormat.setFormatCode(ChartUtil.getDefaultGranularity(rwb, chObj.getChart().getChartId()));
                ReportFormatProcess.saveReportFormat(null, rwb, tsFormat, false);
            }
        }

        // Fields are sanitised with a flag for pivot data output, then function fields are moved
        // to the end.
        ReportChartProcess.sanitizeChartFields(chObj, "PIVOT".equals(rwb.getReportHeader().getDataOutputCode()));
        ReportChartProcess.moveFunctionFieldsToBottom(rwb, chObj);
    }

    private String buildChartOutputJson(ReportWrapperBean rwb, SessionBean sessd, Integer chartId)
            throws JSONException, ChartOutputException {
        // The output model for the chart is rendered to a JSON string; the session argument is not
        // used.
        return new ChartBuilderOutputModel(rwb, chartId).toJSON().toString();
    }

    /**
     * Returns the distinct formatted values of the pivot column, sorted case-insensitively, minus
     * values already given a PIVOTFORMAT series on this chart.
     */
    private ChartPivotSeriesModel buildPivotSeriesModel(ReportWrapperBean rwb, Integer chartId) {
        Integer pivotFieldId = null;
        // The field array's order is the column order of the data rows, which is why the index
        // found below can be used on them.
        ReportFieldBean[] cols = rwb.getFieldArr();

        int colIndex = -1;

        TreeMap<String, String> values = new TreeMap<>();

        // The pivot field is the report field behind the COLUMN chart field; with none, no values
        // are collected.
        ChartFieldBean columnField = rwb.getChartField(null, "COLUMN");
        if (columnField != null) {
            pivotFieldId = columnField.getFieldId();
        }

        // A null pivot field id matches no column, so colIndex stays -1 and only the series loop
        // below runs.
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].getFieldId().equals(pivotFieldId)) {
                colIndex = i;
                break;
            }
        }

        if (colIndex != -1) {
            ReportFieldBean rfb = rwb.getFields().get(pivotFieldId);
            ReportFieldTemplateBean rftb = rwb.getTemplateForField(pivotFieldId);

            // Lookup all pivot field column value list
            ArrayList<Object> pivotFieldValueList = new ArrayList<>();

            // OLAP data holds several flat data sets, each read at the same column index; other
            // reports read one result set.
            if (rwb.getDataSet() instanceof OlapDataSet) {

                for (Object[][] resultSetData : ((OlapDataSet) rwb.getDataSet()).getResult().getFlatDataSets()) {
                    for (int i = 0; i < resultSetData.length; i++) {
                        pivotFieldValueList.add(resultSetData[i][colIndex]);
                    }
                }
            }
            else {
                Object[][] resultSetData = rwb.getResultSetDataSet().getData();
                for (Object[] obj : resultSetData) {
                    pivotFieldValueList.add(obj[colIndex]);
                }
            }

            for (Object value : pivotFieldValueList) {
                // OLAP member values are shown by their caption, not the member object.
                if (value instanceof OlapMemberValue) {
                    value = ((OlapMemberValue) value).getCaption();
                }
                // Each value is formatted with the field's template and settings, so the series
                // names match what the chart displays.
                String stringValue = DataFormatter.formatValue(value, rwb, 2, rftb, rfb, false, null);
                // Keys are upper-cased, so values differing only in case collapse into one entry;
                // for example "north" then "North" leaves key "NORTH" with value "North".
                values.put(stringValue.toUpperCase(), stringValue);
            }
        }

        // Series formats are walked from 1 upward until one is missing; each description removes
        // its value case-insensitively, for example "East" removes key "EAST".
        ReportFormatBean rfb = rwb.getReportFormatForChartSeries("PIVOTFORMAT", chartId, 1);
        for (int iCounter = 1; rfb != null; iCounter++) {
            if (rfb.getDescription() != null) {
                values.remove(rfb.getDescription().toUpperCase());
            }
            rfb = rwb.getReportFormatForChartSeries("PIVOTFORMAT", chartId, iCounter + 1);
        }

        // The array follows TreeMap key order, so series come back sorted by their upper-cased
        // text.
        String[] series = new String[values.size()];
        values.values().toArray(series);

        return new ChartPivotSeriesModelImpl(series);
    }

    /**
     * Both overrides return constants, so the logon answer and its function code are the same for
     * every request and action handled here.
     */
    protected boolean checkLogon() {
        return true;
    }

    protected String checkLogonFunction() {
        return "MIREPORT";
    }
}
