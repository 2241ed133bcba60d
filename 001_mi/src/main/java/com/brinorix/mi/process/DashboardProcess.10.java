package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.charting.BrushingFilterArgument;
import com.brinorix.mi.data.DashboardLinkedReportResultFilterSet;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import java.util.ArrayList;
import java.util.Iterator;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Methods and bizrules for analytic and dashboard functionality
 */
public class DashboardProcess {

    private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

    /**
     * This method preloads the access map with "self" if no security is set.
     */
    public static void setUserAccessOnLoad(MIForm form) {

        DashboardTabForm tabForm = form.getCurrentTab();

        // Runs only while the tab has no access entries. Once the entry below is added, later
        // loads skip this block.
        if (tabForm.getAccessMap().size() == 0 && "ORGANISATION".equals(tabForm.getRgb().getOwnerTypeCode())) {

            // This is form's report group, not the tab's. Its access code is ACCESSLEVEL only
            // while the save runs and is left UNSECURE afterwards.
            ReportGroupBean existingRgb = form.getRgb();
            existingRgb.setAccessCode("ACCESSLEVEL");

            AccessLevelBean accessLevelBean = new AccessLevelBean();
            // The current person gets DELETE access. Change state 2 is the value the format commit
            // switch in this class treats as an insert.
            accessLevelBean.setAccessGroupId(form.getIpPerson());
            accessLevelBean.setAccessLevelCode("DELETE");
            accessLevelBean.setAccessSubjectCode("PERSON");
            accessLevelBean.setEBChangeStat((byte) 2);

            tabForm.addToAccessMap(accessLevelBean);

            saveDashboardTabAccess(tabForm, form.getNameMap());

            existingRgb.setAccessCode("UNSECURE");
        }
    }

    public static ActionErrors runReportDashboard(DashboardTabForm form, ReportWrapperBean rwb, SessionBean sb) {

        return runReportDashboard(form, rwb, sb, null);

    }

    /**
     * Logic to determine whether report can be executed for the dashboard.
     */
    public static boolean checkReportForDash(DashboardTabForm form, ReportWrapperBean rwb) {

        ReportLevelFilterContext rlfc;
        boolean onlineAllowDate = false;
        boolean isAnalytic = "ANALYTIC".equals(form.getRgb().getGroupTypeCode());
        ArrayList<ReportFilterBean> rfArray;
        ReportFieldTemplateBean rftb = null;
        ArrayList<ReportFormatBean> rfbArray;

        // Reset first so an error left from an earlier check cannot fail this one. The return
        // value is derived only from this field.
        rwb.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
        rfArray = rwb.getPromptFilters();
        rftb = null;

        // Jasper and BIRT reports skip the prompt check, so they always pass.
        if (rwb.isJasper() || rwb.isBirt()) {
            //Jasper and BIRT reports, don't care about user prompts
        } else {

            //Context for filter
            rlfc = new ReportLevelFilterContext(rwb);

            //Check for user prompt filters, and report error if prompts missing
            for (ReportFilterBean rfb1 : rfArray) {

                rftb = rwb.getTemplateForFilter(rfb1.getFilterId());

                //Does report have allow date options?
                onlineAllowDate = false;
                // A DATE filter whose first ALLOWDATE format is "TRUE" is exempt from the prompt
                // check. Only the first format is looked at.
                if ("DATE".equals(rftb.getConvertedDataType())) {

                    rfbArray = rwb.getFormatsForFilter(rfb1.getFilterId(), "ALLOWDATE", null);
                    if (rfbArray.size() > 0 && "TRUE".equals((rfbArray.get(0)).getFormatCode())) {
                        onlineAllowDate = true;
                    }
                }

                if (!onlineAllowDate) {

                    if (rfb1.isUserPrompt(rftb, rlfc)) {//not allowdate
                        // An incomplete prompt that may be omitted is marked ignore on the filter
                        // bean itself, so the later run sees it. Otherwise the first incomplete
                        // prompt sets the error and ends the loop, and later filters are neither
                        // checked nor marked.
                        if (rfb1.isPromptIncomplete(rftb, rlfc)) {

                            //Don't need this prompt?
                            if (rwb.isAllowOmit(rfb1.getFilterId())) { //Hit allow omit?

                                //If so, fake an "ignore" filter
                                rfb1.setIgnore(true); //Ignore filter
                                continue;
                            }

                            //Set run error
                            if(isAnalytic) {
                                rwb.setRunError(ReportWrapperBean.RunError.RUN_ANALYTICDASHFILTERS);
                            } else {
                                rwb.setRunError(ReportWrapperBean.RunError.RUN_DASHBOARDUP);
                            }

                            break;
                        }
                    }
                }

            } //end of for
        }

        boolean valid = false;
        if(rwb.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR) {
            valid = true;
        }

        return valid;
    }

    /**
     * Run report on dashboard given available data
     */
    public static ActionErrors runReportDashboard(DashboardTabForm form, ReportWrapperBean rwb, SessionBean sb, QueueListener ql) {
        ActionErrors errors;

        logger.debug("Entering runReportDashboard()");

        try {

            // A failed check returns null, not errors. Callers must read rwb.getRunError() to tell
            // a skipped run from a completed one.
            if( checkReportForDash(form, rwb) ) {

                rwb.setReportResultDataSetFilters(new DashboardLinkedReportResultFilterSet(form));

                if (ql == null) {
                    errors = MIReportGeneratorProcess.runReport(rwb, sb, ReportRunner.RunMode.Dashboard, null, false);
                } else {
                    errors = MIReportGeneratorProcess.runReport(rwb, sb, ReportRunner.RunMode.Dashboard, ql, false);
                }

                // The dataset is cleared on any failure, so the report holds no data after a
                // failed run.
                if (errors != null) {
                    rwb.setDataSet(null);
                    return errors;
                }
            }

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
            rwb.setDataSet(null);
            return errors;
        }

        logger.debug("runReportDashboard() completed successfully");
        return null;

    }

    /**
     * Removes the report's entity, associations, sync links and format rows through one DBAction
     * that is committed only at the end. An early return or an exception skips the commit, while
     * session lists are changed as each step runs. Entity-list regeneration and cache eviction
     * happen only when the whole removal succeeds.
     */
    public static ActionErrors removeReportFromDashboard(DashboardTabForm form, Integer reportId, SessionBean sb) {
        ReportGroupEntityBean rgeb = null;
        ReportAssociateBean rab_ss = null;
        ReportAssociateBean rab_sscld = null;
        ReportWrapperBean rwb;
        ArrayList<ReportAssociateBean> associatesToDelete;
        DBAction db = null;
        ActionErrors errors2;
        ReportAssociateManager ram = new ReportAssociateManager();
        ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
        ReportGroupFormatManager rgfm = null;

        int reportEntityListIndex = -1;
        logger.debug("Entering removeReportFromDashboard()");

        try { //try1

            db = new DBAction();
            rgfm = new ReportGroupFormatManager();

            //Find entity to delete
            for (int i = 0; i < form.getEntityList().size(); ++i) {
                rgeb = (ReportGroupEntityBean) form.getEntityList().get(i);
                if (reportId.equals(form.getReportIdForEntity(rgeb))) {
                    reportEntityListIndex = i;
                    break;
                }
                // Cleared on each miss, so after the loop a non-null rgeb always means a match. An
                // empty list also leaves it null.
                rgeb = null;
            }

            //Do nothing -- entity doesn't exist
            if (rgeb == null) {
                return null;
            }

            //Flag for delete
            rgeb.setEBChangeStat((byte) 3);

            //Save entity
            errors2 = MIReportProcess.saveGroupEntity(db, rgeb, sb);
            if (errors2 != null) {
                return errors2;
            }

            //Load report
            rwb = form.getReport(reportId);

            //ROLLBACK NOTE: Changes back to Personal Dashboard only...
            if ("PERSONAL".equals(rwb.getReportHeader().getExternalAccessCode())
                    && "PERSONALDASHBOARD".equals(rwb.getReportHeader().getDisplayMethodCode())) {

                //Change display method code to "dashboard"
                rwb.getReportHeader().setDisplayMethodCode("DASHBOARD");
                // Reverts a personal dashboard report to plain DASHBOARD display once it leaves
                // the dashboard.
                errors2 = ReportHeaderProcess.saveReportHeader(db, rwb.getReportHeader(), sb.getPrsnBean().getIpPerson(), false, false);
                if (errors2 != null) {
                    return errors2;
                }
            }

            //If analytic, delete the associations this report is part of
            if ("ANALYTIC".equals(form.getRgb().getGroupTypeCode())) {

                //Find any related associations to delete
                associatesToDelete = new ArrayList<ReportAssociateBean>();
                // Matches are collected and removed from the session list after the loop. Removing
                // inside the for-each would throw ConcurrentModificationException.
                for (ReportAssociateBean rabTemp : form.getAssociateList()) {
                    if (rabTemp.getParentReportId().equals(reportId) || rabTemp.getChildReportId().equals(reportId)) {
                        ram.deleteReportAssociate(db, rabTemp.getAssociationId());
                        rafm.deleteReportAssociateFields(db, rabTemp.getAssociationId());
                        associatesToDelete.add(rabTemp);
                    }
                }

                //Remove the associates from user's session List
                form.getAssociateList().removeAll(associatesToDelete);
            }

            //Delete any synchronized selection (if any)
            rab_ss = null;
            rab_sscld = null;
            if (form.getSsAssocList() != null) {
                for (ReportAssociateBean rabFind : form.getSsAssocList()) {
                    // The search stops at the first hit of either kind: a LINKEDSERIESSEL MASTER
                    // row whose parent is this report, or any row whose child is this report. If a
                    // child match comes earlier in the list, the master branch below is not taken.
                    if (rabFind.getRltshpTypeCode().equals("LINKEDSERIESSEL") && rabFind.getPlacementCode().equals("MASTER")) {
                        if (rabFind.getParentReportId().equals(reportId)) {
                            rab_ss = rabFind;
                            break;
                        }
                    }

                    if (rabFind.getChildReportId().equals(reportId)) {
                        rab_sscld = rabFind;
                        break;
                    }
                }
            }

            // Removing the master removes the whole synchronized selection, so every sync
            // associate is deleted and the list is emptied. A child only loses its own link.
            if (rab_ss != null) {

                //Delete ALL sync associates
                for (ReportAssociateBean rabTemp : form.getSsAssocList()) {
                    ram.deleteReportAssociate(db, rabTemp.getAssociationId());
                    rafm.deleteReportAssociateFields(db, rabTemp.getAssociationId());
                }

                form.getSsAssocList().clear();

            } else if (rab_sscld != null) { //If the eliminated rep is the child, just rm one link

                //Delete sync association
                ram.deleteReportAssociate(db, rab_sscld.getAssociationId());
                rafm.deleteReportAssociateFields(db, rab_sscld.getAssociationId());
                form.getSsAssocList().remove(rab_sscld);
            }

            //Remove entity from the list
            form.getEntityList().remove(reportEntityListIndex);

            //Remove from report context mapping
            form.removeReportContext(reportId);

            //Delete any dashboard display formats (displaydrill info)
            ReportGroupFormatBean rgfb;
            // Walks backwards so remove(i) does not skip the element that shifts into i.
            for (int i = form.getFormatList().size() - 1; i >= 0; --i) {
                rgfb = (ReportGroupFormatBean) form.getFormatList().get(i);
                if ("REPORT".equals(rgfb.getEntityTypeCode())) {
                    if (reportId.equals(rgfb.getEntityId())) {
                        rgfm.deleteReportGroupFormat(db, rgfb);
                        form.getFormatList().remove(i);
                    }
                }
            }

            db.commit();

        } catch (Exception e) {

            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;

        } finally {

            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        //Regenerate entity list
        if (form.getDuo() != null) {
            form.getDuo().generateEntityList(form);
        }

        // Evicted only after a successful removal, so the next load rebuilds the definition
        // without this report.
        DashboardDefinitionCache.getInstance().removeDashboardDefinition(form.getRgb().getGroupId());

        logger.debug("removeReportFromDashboard() completed successfully");

        return null;
    }

    /**
     * Deletes nothing: it appends to rabOut and rafOut the associations and fields a caller should
     * remove, and does not clear them first. If the group has no sync master, both lists are left
     * as they are and null is returned. On failure the lists may hold part of the result.
     */
    public static ActionErrors removeSSLinks(int rgbId, int rwb_id, ArrayList<ReportAssociateBean> rabOut, ArrayList<ReportAssociateFieldBean> rafOut) {
        ArrayList<ReportAssociateBean> rabs_ss;
        ArrayList<ReportAssociateFieldBean> rabs_af;
        ReportAssociateBean rab = null;
        DBAction db = null;
        ReportAssociateManager ram = new ReportAssociateManager();
        ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();

        logger.debug( "Entering clearSsLinks()" );

        try { //try1

            db = new DBAction();

            rab = loadSSLinkMaster( rgbId, db );
            // When rwb_id is the master, the whole synchronized selection goes: the master plus
            // every LINKEDSERIESSEL REPORTLINK associate.
            if( rab != null && rab.getParentReportId().equals( rwb_id ) ) { //rwb_id is the master

                rabOut.add( rab );

                rabs_ss = ram.selectSSDashboardAssociates( db, rgbId );
                //Process associate array
                ArrayList<Integer> assocIds = new ArrayList<Integer>();
                // Field rows are gathered for every associate returned here, including those not
                // added to rabOut.
                for( ReportAssociateBean rabb : rabs_ss ) {

                    if( "LINKEDSERIESSEL".equals( rabb.getRltshpTypeCode() ) ) {
                        if( "REPORTLINK".equals( rabb.getPlacementCode() ) ) {
                            assocIds.add( rabb.getAssociationId() );

                            rabOut.add( rabb ); //Master and child links
                        }
                    }

                    //Bulk load ssassociate fields for this associate bean
                    for( ReportAssociateFieldBean rabAF : rafm.selectFieldsByAssociation( db, rabb.getAssociationId() ) ) {
                        rafOut.add( rabAF );
                    }
                }

            } else if( rab != null ) { //rwb_id is a slave,

                // As a child, only its own link to the master and that link's fields are returned,
                // and only when both were found.
                ReportAssociateBean rabTmp = loadSSLink( rgbId, rwb_id, rab.getParentReportId(), db );
                rabs_af = loadSSLinks( rgbId, rwb_id, rab.getParentReportId(), db );
                if( rabTmp != null && rabs_af != null ) {

                    rabOut.add( rabTmp ); //Single link
                    for( ReportAssociateFieldBean rabAF : rabs_af ) {
                        rafOut.add( rabAF ); //Only wipe the one link
                    }
                }
            }

        } catch( Exception e ) {
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError( "error.process.save" ) );
            return errors;

        } finally {
            try {
                if( db != null ) {
                    db.disconnect();
                }
            } catch( Exception e ) {
                logger.error( e );
            }
        }

        logger.debug( "clearSsLinks() completed successfully" );

        return null;

    }

    public static ActionErrors saveAnalyticDrillFormats(MIForm form) {
        DBAction db = null;
        ReportFilterBean rfb;
        ReportFormatBean rfb_chart;
        ReportGroupFormatBean rgfb;
        ReportGroupFormatManager rgfm;
        ReportAssociateManager ram = new ReportAssociateManager();
        ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
        ArrayList<ReportGroupFormatBean> changeList = new ArrayList<ReportGroupFormatBean>();
        ArrayList<Integer> removeFilterList = new ArrayList<Integer>();

        logger.debug("Entering saveAnalyticDrillFormats()");

        try { //try1

            db = new DBAction();
            rgfm = new ReportGroupFormatManager();
            DashboardTabForm dtf = form.getCurrentTab();
            // All formats saved here belong to the parent report of the association held on form.
            ReportWrapperBean rwb = dtf.getReport(form.getRab().getParentReportId());
            String childCheck;
            boolean hasChild;

            //NOTE: Only data that is filled in the map will save to page
            //Otherwise, list contains what the user has previously set
            String dataPageValue;
            ReportGroupFormatBean rgfb_dd_drill;
            ReportFieldTemplateBean rft;
            ReportFieldBean rfb_dd;

            //Save drill fields
            if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode())) {

                for (Iterator iterFld = rwb.getFields().values().iterator(); iterFld.hasNext();) {

                    rfb_dd = (ReportFieldBean) iterFld.next();
                    rft = rwb.getTemplateForField(rfb_dd.getFieldId());

                    // Only fields whose template names a child template, not null and not zero,
                    // can drill. Other fields get no DASHDISPLAYDRILL format.
                    hasChild = (rft.getChildFieldTemplateId() != null && !Const.ZERO.equals(rft.getChildFieldTemplateId()));
                    if (!hasChild) {
                        continue;
                    }

                    //Get the value
                    dataPageValue = ((String) form.getDashDrillMap().get("PROMPT|DRILL|" + rfb_dd.getFieldId()));
                    boolean isDrill = Boolean.parseBoolean(dataPageValue);

                    rgfb_dd_drill = dtf.getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                            "REPORTFIELD", rfb_dd.getFieldId(), "DASHDISPLAYDRILL");

                    // Four cases. With no stored format and no value, the field is skipped. With
                    // no stored format and a value, one is created. A stored format with no value
                    // is flagged 3 for delete. A stored format with a value takes the new value.
                    if (rgfb_dd_drill == null) {

                        if (dataPageValue == null) { //not mapped and null
                            continue;
                        } else { //New
                            rgfb_dd_drill = new ReportGroupFormatBean();
                            rgfb_dd_drill.setGroupId(dtf.getRgb().getGroupId());
                            rgfb_dd_drill.setEntityTypeCode("REPORT");
                            rgfb_dd_drill.setEntityId(rwb.getReportHeader().getReportId());
                            rgfb_dd_drill.setComponentTypeCode("REPORTFIELD");
                            rgfb_dd_drill.setComponentId(rfb_dd.getFieldId());
                            rgfb_dd_drill.setFormatKey("DASHDISPLAYDRILL");
                        }

                    } else { //find it somewhere

                        if (dataPageValue == null) { //Delete
                            rgfb_dd_drill.setEBChangeStat((byte) 3);
                        }
                    }

                    if (dataPageValue != null) {
                        rgfb_dd_drill.setFormatValue(dataPageValue);
                    }

                    //Add it to the list
                    changeList.add(rgfb_dd_drill);

                }

            }//end Save for drill fields

            //Save chart formats
            boolean useSlider = false;

            rfb_chart = rwb.getReportFormat("CHART", null, "SHOWDATESLIDER", null, rwb.getDefaultChartId());
            // The slider applies only when the default chart is a time-series chart and its
            // SHOWDATESLIDER format is "YES". Otherwise slider associations are left untouched.
            if (rwb.hasTimeSeriesChart(rwb.getDefaultChartId()) && rfb_chart != null) {
                useSlider = "YES".equals(rfb_chart.getFormatCode());
            }

            //Remove slider associations if the slider is not shown
            if (useSlider) {
                dataPageValue = ((String) form.getDashDrillMap().get("PROMPT|FILTER|SLIDER"));
                // Boolean.valueOf(null) is false, so a missing PROMPT|FILTER|SLIDER entry counts
                // as hiding the slider and deletes this report's SLIDERFILTER associations.
                boolean showSlider = Boolean.valueOf(dataPageValue);

                ReportAssociateBean rabb;
                Integer assocId;

                //Delete association
                ArrayList<ReportAssociateBean> removeChartList = new ArrayList<ReportAssociateBean>();

                if (!showSlider) {
                    for (int i = 0; i < dtf.getAssociateList().size(); ++i) {

                        rabb = (ReportAssociateBean) dtf.getAssociateList().get(i);

                        if (rabb.getParentReportId().equals(rwb.getReportHeader().getReportId())
                                && "SLIDERFILTER".equals(rabb.getPlacementCode())) {

                            removeChartList.add(rabb);
                            assocId = rabb.getAssociationId();
                            ram.deleteReportAssociate(db, assocId);
                            rafm.deleteReportAssociateFields(db, assocId);
                        }
                    }

                    // Matches are collected and removed after the loop, since removing inside the
                    // index loop would shift later elements past i.
                    dtf.getAssociateList().removeAll(removeChartList);

                }

            } //end Save for chart formats

            //Save for brushing
            boolean useBrushing = false;

            for (BrushingFilterArgument bfa : ReportChartProcess.getLinkBrushFields(rwb).getArgs()) {
                dataPageValue = (String) form.getDashDrillMap().get("PROMPT|BRUSHING|" + bfa.getField().getFieldId().toString() + "|LINKTO");
            }   //for each linkbrushingargument

            //Save for filter formats
            for (Iterator<ReportFilterBean> it = rwb.getPromptFilters().iterator(); it.hasNext();) {

                rfb = it.next();
                dataPageValue = (String) form.getDashDrillMap().get("PROMPT|FILTER|" + rfb.getFilterId());

                rgfb = dtf.getFormatBean("REPORT", rwb.getReportHeader().getReportId(), "FILTER", rfb.getFilterId(), "DASHDISPLAYFILTER");

                useBrushing = false;
                if (rgfb == null) {

                    if (dataPageValue != null) { //New
                        rgfb = new ReportGroupFormatBean();
                        rgfb.setGroupId(dtf.getRgb().getGroupId());
                        rgfb.setEntityTypeCode("REPORT");
                        rgfb.setEntityId(rwb.getReportHeader().getReportId());
                        rgfb.setComponentTypeCode("FILTER");
                        rgfb.setComponentId(rfb.getFilterId());
                        rgfb.setFormatKey("DASHDISPLAYFILTER");
                        rgfb.setFormatValue(dataPageValue);

                        changeList.add(rgfb);
                        useBrushing = (new Boolean(dataPageValue)).booleanValue();
                    }

                } else { //find it somewhere

                    if (dataPageValue == null) { //Delete
                        rgfb.setEBChangeStat((byte) 3);
                    } else {
                        rgfb.setFormatValue(dataPageValue);
                        useBrushing = (new Boolean(dataPageValue)).booleanValue();
                    }

                    changeList.add(rgfb);
                }

                //Remove filters that are not displayed
                if (useBrushing) {
                    // Only a value that parses as true, ignoring case, keeps the filter. A missing
                    // key, a deleted format or any other text sends its id to removeFilterList,
                    // where its associations and child map entries are dropped.
                    continue;
                }
                removeFilterList.add(rfb.getFilterId());
            }

            //Add for parameters
            ReportFilterBean prfb;
            for (Iterator<ReportFilterBean> it2 = rwb.getParamPromptFilters().iterator(); it2.hasNext();) {

                prfb = it2.next();
                dataPageValue = (String) form.getDashDrillMap().get("PROMPT|PARAMETER|" + prfb.getFilterId());

                rgfb = dtf.getFormatBean("REPORT", rwb.getReportHeader().getReportId(), "PARAMETER", prfb.getFilterId(), "DASHDISPLAYPARAMETER");

                useBrushing = false;
                if (rgfb == null) {

                    if (dataPageValue == null) { //not mapped and null
                        continue;
                    } else { //New
                        rgfb = new ReportGroupFormatBean();
                        rgfb.setGroupId(dtf.getRgb().getGroupId());
                        rgfb.setEntityTypeCode("REPORT");
                        rgfb.setEntityId(rwb.getReportHeader().getReportId());
                        rgfb.setComponentTypeCode("PARAMETER");
                        rgfb.setComponentId(prfb.getFilterId());
                        rgfb.setFormatKey("DASHDISPLAYPARAMETER");
                        rgfb.setFormatValue(dataPageValue);

                        changeList.add(rgfb);
                        useBrushing = new Boolean(dataPageValue).booleanValue();
                    }

                } else { //find it somewhere

                    if (dataPageValue == null) { //Delete
                        rgfb.setEBChangeStat((byte) 3);
                    } else {
                        rgfb.setFormatValue(dataPageValue);
                        useBrushing = (new Boolean(dataPageValue)).booleanValue();
                    }

                    changeList.add(rgfb);
                }

                if (Boolean.parseBoolean(dataPageValue)) {
                    continue;
                }
            }

            ///COMMIT TRANSACTIONS/////////////////
            //Commit all changes to dashboard group
            for (Iterator<ReportGroupFormatBean> itfmt = changeList.iterator(); itfmt.hasNext();) {

                rgfb = itfmt.next();

                //Save
                switch (rgfb.getEBChangeStat()) {

                    // 1 is written as delete then insert, so an existing row is replaced rather
                    // than duplicated. 3 only deletes and 2 only inserts. Beans with any other
                    // change state are in the list but write nothing.
                    case 1:
                        rgfm.deleteReportGroupFormat(db, rgfb);
                        rgfm.insertReportGroupFormat(db, rgfb);
                        break;
                    case 3:
                        rgfm.deleteReportGroupFormat(db, rgfb);
                        break;
                    case 2:
                        rgfm.insertReportGroupFormat(db, rgfb);
                        break;
                }
            }

            //Remove associations and child map entries for filters that are not displayed
            Integer frId;
            ReportAssociateBean rab;
            for (Iterator<Integer> itr = removeFilterList.iterator(); itr.hasNext();) {

                frId = itr.next();

                //Find childs
                for (int i = dtf.getAssociateList().size() - 1; i >= 0; --i) {

                    // && binds tighter than ||, so the check below skips unless the parent is this
                    // report and the placement is FILTER or SLIDERFILTER. For example, a matching
                    // parent with placement REPORTLINK gives false || (true && true), so it is
                    // skipped. The list is walked backwards so remove(i) does not skip the element
                    // that shifts into i.
                    rab = (ReportAssociateBean) dtf.getAssociateList().get(i);

                    //Only do FILTER type entities
                    if (!rab.getParentReportId().equals(rwb.getReportHeader().getReportId())
                            || !"FILTER".equals(rab.getPlacementCode())
                            && !"SLIDERFILTER".equals(rab.getPlacementCode())) {
                        continue;
                    }

                    //Associations with fields are only removed if they are children of the removed filter
                    if (rab.getReportAssociateFields().size() > 0) {
                        // Only the first field's parent id is compared. Associations with no
                        // fields are not matched against any filter id, so they are deleted on the
                        // first removed filter.
                        ReportAssociateFieldBean rafb = (ReportAssociateFieldBean) rab.getReportAssociateFields().get(0);
                        if (!rafb.getParentFieldId().equals(frId)) {
                            continue;
                        }
                    }

                    //Hard delete association
                    ram.deleteReportAssociate(db, rab.getAssociationId());
                    rafm.deleteReportAssociateFields(db, rab.getAssociationId());
                    dtf.getAssociateList().remove(i);

                } //end find childs

                //Remove any child map entries that might exist for this filter
                childCheck = "FILTER|" + frId;
                for (Iterator r = form.getDashChildDrillMap().keySet().iterator(); r.hasNext();) {

                    dataPageValue = (String) r.next();
                    // Requiring "|" after the id keeps filter 1 from matching filter 12.
                    // "FILTER|1" and "FILTER|1|x" are removed, "FILTER|12" is kept. Removing
                    // through the iterator avoids a ConcurrentModificationException on the key
                    // set.
                    if (dataPageValue.equals(childCheck) || dataPageValue.startsWith(childCheck + "|")) {
                        r.remove();
                    }

                }

            }
            // Reloaded through the same DBAction as the writes above and before commit, so the
            // tab's list reflects this call's inserts and deletes.
            dtf.setFormatList(rgfm.selectReportGroupFormats(db, dtf.getRgb().getGroupId()));

            db.commit();

        } catch (Exception e) {

            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;

        } finally {

            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveAnalyticDrillFormats() completed successfully");

        return null;
    }

    /**
     * True when the person has a REPORTDASHBOARD favourite on this report group. A load failure
     * throws ActionErrorsException instead of returning false.
     */
    public static boolean userHasDashTab(Integer personId, Integer groupId)
            throws ActionErrorsException {

        DBAction db = null;
        boolean hasfavourite = false;

        logger.debug("Entering userHasDashTab()");

        try {

            db = new DBAction();
            PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();

            PersonFavouriteBean existingPersonFavouriteBean =  new PersonFavouriteBean();
            existingPersonFavouriteBean.setIpPerson(personId);
            existingPersonFavouriteBean.setContentTypeCode("REPORTGROUP");
            existingPersonFavouriteBean.setContentId(groupId);
            existingPersonFavouriteBean.setFavouriteTypeCode("REPORTDASHBOARD");

            PersonFavouriteBean personFavouriteBean = personFavouriteManager.selectPersonFavourite(db, existingPersonFavouriteBean);
            if (null != personFavouriteBean) {
                hasfavourite = true;
            }

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.process.load"));

        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return hasfavourite;
    }

}
