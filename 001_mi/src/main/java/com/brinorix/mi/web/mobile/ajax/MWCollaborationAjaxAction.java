/*
 * Handles mobile AJAX requests for favourites, report subscriptions, comments and scheduler
 * reference lists, choosing the operation from the "action" request parameter. Every branch works
 * on the session's MIForm: helpers first load the report into the form's wrapper bean, then read
 * or replace the favourite list, the subscription broadcast bean and its schedule held there.
 * Replies are short text tokens ("yes", "no", "off", "sub", "deleted"), JSON built from bean
 * getters, or JavaScript. Process errors come back as ActionErrors and are rethrown as
 * ActionErrorsException. Requests whose report id is missing or zero get an empty text reply
 * instead of an error.
 */
package com.brinorix.mi.web.mobile.ajax;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.mobile.ReportSubscription;
import com.brinorix.mi.models.activityStream.ActivityCommentModelImpl;
import com.brinorix.mi.models.comments.ReportCommentModel;
import com.brinorix.mi.models.comments.ReportCommentsModel;
import com.brinorix.mi.models.util.ViewModelUtils;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.util.CommentsObject;
import com.brinorix.mi.web.action.MIReportsAjaxAction;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.service.ReportComment;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.HttpUtils;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.TimeStr;
import com.brinorix.util.UtilString;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.holders.BooleanHolder;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a variety of AJAX functions to do with collaboration
 * (favourites, subscriptions and comments).
 */
public class MWCollaborationAjaxAction extends MWAjaxAction {

   private final static Logger logger = Logger.getLogger(MIReportsAjaxAction.class);

   private static final String versionTag = "$Id: MWCollaborationAjaxAction.java,v 1.23 2013/03/07 05:17:15 devuser Exp $";

   /**
    * Reads the SessionBean stored under "SessionData" and casts the form to MIForm, then runs the
    * branch whose name matches the action parameter. An action that matches no branch returns
    * null.
    */
   protected AjaxResult runAction(ActionMapping mapping, ActionForm af, HttpServletRequest request, HttpServletResponse response) throws Exception {
      String method = null;
      MIForm mif = null;
      SessionBean sb = (SessionBean) request.getSession().getAttribute("SessionData");
      mif = (MIForm) af;
      method = request.getParameter("action");
      logger.debug("==> Requested action: " + method);

      if (method.equals("ToggleFavourite")) {
         /** 
          * Toggle the favourite status for a given report. Then return the new status to the user.
          */
         Integer reportId = null;
         AjaxResult ajaxResult = null;
         
         // A missing or non-numeric reportId makes valueOf throw, and the exception is swallowed.
         // That leaves reportId null, which the next check turns into an empty text reply.
         try {
            reportId = Integer.valueOf(request.getParameter("reportId"));
         } catch (Exception e) {}
         if (reportId == null || Const.ZERO.equals(reportId)) {
            logger.info("reportId not specified");
            return AjaxResult.createResult("", "text/plain");
         }
         
         // Used as an out parameter. It starts false and loadFavouriteStatus only sets it to true
         // when the report is in the favourite list.
         BooleanHolder favFlag = new BooleanHolder();
         ActionErrors errors = loadFavouriteStatus(mif, sb, reportId, favFlag);
         if (errors != null) {
            throw new ActionErrorsException(errors);
         }
         
         // Toggles the favourite. A report that is not yet a favourite is added and the reply is
         // "yes"; otherwise it is deleted and the reply is "no". Both paths set the form's
         // reload-favourites flag after a successful change.
         if (!favFlag.value) {
            errors = MIReportProcess.addFavourite(reportId, mif.getIpPerson(), mif.getFavouriteList(), sb);
            if (errors != null) {
               throw new ActionErrorsException(errors);
            }
            mif.setReloadFavourites(true);
            ajaxResult = AjaxResult.createResult("yes", "text/plain");
         } else {
            errors = MIReportProcess.deleteFavourite(reportId, sb);
            if (errors != null) {
               throw new ActionErrorsException(errors);
            }
            mif.setReloadFavourites(true);
            ajaxResult = AjaxResult.createResult("no", "text/plain");
         }
         return ajaxResult;

      } else if (method.equals("CheckFavouriteAndSubscription")) {
         /**
          * Check the favourite and subscription states for the report.
          */
         Integer reportId = null;
         try {
            reportId = Integer.valueOf(request.getParameter("reportId"));
         } catch (Exception e) {}
         if (reportId == null || Const.ZERO.equals(reportId)) {
            logger.info("reportId not specified");
            return AjaxResult.createResult("", "text/plain");
         }

         // Subscription state is computed first, which loads the report and subscription into the
         // form; favourite state then loads the report again. Example reply: "off|yes" for a
         // favourite report whose subscriptions are unavailable.
         String subState = getSubscriptionState(mif, sb, reportId);
         String favState = getFavouriteState(mif, sb, reportId);

         return AjaxResult.createResult(subState + "|" + favState, "text/plain");

      } else if (method.equals("GetSubscription")) {
         /**
          * Get the existing broadcast for the specified report.
          */
         return getSubscription(request);

      } else if (method.equals("SaveSubscription")) {
         /**
          * Set the broadcast for a given report.
          */
         ActionErrors errors = null;
         Integer reportId = null;
         
         try {
            reportId = Integer.valueOf(request.getParameter("reportId"));
         } catch (Exception e) {}
         if (reportId == null || Const.ZERO.equals(reportId)) {
            logger.info("reportId not specified");
            return AjaxResult.createResult("", "text/plain");
         }

         // All schedule and message fields come from further request parameters read inside
         // saveSubscription. "sub" is returned only when both the save and the follow-up setup
         // succeed.
         errors = saveSubscription(mif, sb, reportId, request);
         if (errors != null) {
            throw new ActionErrorsException(errors);
         }
         
         return AjaxResult.createResult("sub", "text/plain");

      } else if (method.equals("DeleteSubscription")) {
         /**
          * Remove the broadcast for a given report.
          */
         ActionErrors errors = null;
         Integer reportId = null;
         try {
            reportId = Integer.valueOf(request.getParameter("reportId"));
         } catch (Exception e) {}
         if (reportId == null || Const.ZERO.equals(reportId)) {
            logger.info("reportId not specified");
            return AjaxResult.createResult("", "text/plain");
         }

         errors = deleteSubscription(mif, sb, reportId);
         if (errors != null) {
            throw new ActionErrorsException(errors);
         }

         return AjaxResult.createResult("deleted", "text/plain");

      } else if (method.equals("AddComment")) {
         /**
          * Save a comment.
          */
         Integer reportId = null;
         Integer parentId = null;
         ActionErrors errors = null;
         
         // Both ids are parsed in one try block. If reportId fails, parentId is never parsed. If
         // only parentId is missing or non-numeric, reportId is kept and parentId stays null.
         // Example: reportId=12 with no parentId saves a top-level comment.
         try {
            reportId = Integer.valueOf(request.getParameter("reportId"));
            parentId = Integer.valueOf(request.getParameter("parentId"));
         } catch (Exception e) {}
         if (reportId == null || Const.ZERO.equals(reportId)) {
            logger.info("reportId not specified");
            return AjaxResult.createResult("", "text/plain");
         }

         String commentParam = request.getParameter("comment");
         ReportComment comment = new ReportComment();
         comment.setReportId(reportId);
         comment.setAuthorId(sb.getPrsnBean().getIpPerson());
         comment.setComment(commentParam);
         comment.setParentCommentId(parentId);

         ActivityCommentModelImpl acmi = new ActivityCommentModelImpl(comment);
         // A null or zero parentId marks a new top-level comment on the report; any other value is
         // treated as the id of the comment being answered.
         if (parentId == null || Const.ZERO.equals(parentId)) {
            // Add comment to an entry in the activity stream.
            ActivityStreamProcess.saveCommentReport(null, acmi, sb, mif, mif.getRwb(), sb.getPersonSearchIpOrg());
         } else {
            // Add a response to an existing comment.
            ActivityStreamProcess.saveCommentResponseReport(acmi, sb, mif);
         }

         if (errors != null) {
            throw new ActionErrorsException(errors);
         }

         // After saving, the whole comment list is rebuilt from the form and session. It is
         // serialised through org.json's bean constructor, which turns the model's public getters
         // into JSON keys.
         ReportCommentsModel model = new ReportCommentsModel(mif, sb, mif.getRwb());
         // return to client
         JSONObject jobs = new JSONObject(model);
         String data = jobs.toString();
         return AjaxResult.createResult(data, "text/x-json");

      } else if ("DeleteComment".equals(method)) {
         /**
          * Mark a comment for deletion.
          */
         Integer commentId = null;
         ActionErrors errors = null;
         
         try {
            commentId = Integer.valueOf(request.getParameter("commentId"));
         } catch (Exception e) {}

         // DeleteComment and DeleteResponse make the identical call with the same arguments; only
         // the action name differs.
         ActivityStreamProcess.markReplyCommentDeleted(null, commentId, sb);

         ReportCommentsModel model = new ReportCommentsModel(mif, sb, mif.getRwb());
         
         // return to client
         JSONObject jobs = new JSONObject(model);
         String data = jobs.toString();
         return AjaxResult.createResult(data, "text/x-json");

      } else if ("DeleteResponse".equals(method)) {
         /**
          * Mark a response for deletion.
          */
         Integer commentId = null;
         ActionErrors errors = null;
         
         try {
            commentId = Integer.valueOf(request.getParameter("commentId"));
         } catch (Exception e) {}

         ActivityStreamProcess.markReplyCommentDeleted(null, commentId, sb);

         ReportCommentsModel model = new ReportCommentsModel(mif, sb, mif.getRwb());
         
         // return to client
         JSONObject jobs = new JSONObject(model);
         String data = jobs.toString();
         return AjaxResult.createResult(data, "text/x-json");

      } else if ("InvokeCommentViewMethod".equals(method)) {
         // Lets the client call a named method on a single comment's view model and get the
         // updated model back as JSON.
         return invokeCommentViewMethod(request);

      } else if (method.equals("AddResponse")) {
          /**
           * Save a comment.
           */
          Integer reportId = null;
          Integer parentId = null;
          ActionErrors errors = null;
          
          try {
             reportId = Integer.valueOf(request.getParameter("reportId"));
             parentId = Integer.valueOf(request.getParameter("parentId"));
          } catch (Exception e) {}
          if (reportId == null || Const.ZERO.equals(reportId)) {
             logger.info("reportId not specified");
             return AjaxResult.createResult("", "text/plain");
          }

          String commentParam = request.getParameter("comment");
          ReportComment comment = new ReportComment();
          comment.setReportId(reportId);
          comment.setAuthorId(sb.getPrsnBean().getIpPerson());
          comment.setComment(commentParam);
          comment.setParentCommentId(parentId);

          ActivityCommentModelImpl acmi = new ActivityCommentModelImpl(comment);
          if (parentId == null || Const.ZERO.equals(parentId)) {
             // Add comment to an entry in the activity stream.
             ActivityStreamProcess.saveCommentReport(null, acmi, sb, mif, mif.getRwb(), sb.getPersonSearchIpOrg());
          } else {
             // Add a response to an existing comment.
             ActivityStreamProcess.saveCommentResponseReport(acmi, sb, mif);
          }

          if (errors != null) {
             throw new ActionErrorsException(errors);
          }

          ReportCommentsModel model = new ReportCommentsModel(mif, sb, mif.getRwb());
          // return to client
          JSONObject jobs = new JSONObject(model);
          String data = jobs.toString();
          return AjaxResult.createResult(data, "text/x-json");
       } else if (method.equals("GetScheduleRefCodes")) {
        // The timezone and frequency select lists for the scheduler.
        StringBuilder script = new StringBuilder();
        // Builds two JavaScript arrays, one for timezones and one for frequencies, from reference
        // codes. Each carries a localised placeholder label framed by " - - ", and the arrays are
        // joined by newlines into a text/javascript reply.
        RefCodeList refCodeList = RefCodeList.getInstance(sb);
        String tz = refCodeList.getJavaScriptChildArray("MINORTZ_", "PRIMARY", "TIMEZONEREGION", "TIMEZONE", " - - " + UtilString.getResourceString("mi.text.selecttimezone", "js") + " - - " );
        String sd = refCodeList.getJavaScriptChildArray("FREQCODE_", "FREQUENCY", "FREQUENCY", "FREQCODE", " - - " + UtilString.getResourceString("mi.text.select", "js") + " - - " );
        script.append(tz).append("\n");
        script.append(sd).append("\n");
        return AjaxResult.createResult(script.toString(), "text/javascript");
      }
      return null;
      
   }
   
   /**
    * Returns "yes" if the report is in the user's favourite list, otherwise "no". Load errors are
    * thrown rather than returned.
    */
   private String getFavouriteState(MIForm mif, SessionBean sb, Integer reportId) throws ActionErrorsException {
      ActionErrors errors = null;
      BooleanHolder favFlag = new BooleanHolder();
      errors = loadFavouriteStatus(mif, sb, reportId, favFlag);
      if (errors != null) {
         throw new ActionErrorsException(errors);
      }
      if (favFlag.value) {
         return "yes";
      }
      return "no";
   }
   
   /**
    * Returns "off" when the report cannot be subscribed to, "yes" when the user already has a
    * subscription, and "no" otherwise. Requires prepareSubscription to succeed first, since that
    * loads the report and subscription into the form.
    */
   private String getSubscriptionState(MIForm mif, SessionBean sb, Integer reportId) throws ActionErrorsException {
      ActionErrors errors = null;
      errors = prepareSubscription(mif, sb, reportId);
      if (errors != null) {
         throw new ActionErrorsException(errors);
      }

      boolean isSourceSupportBackgroundJobs = false;
      // Background-job support needs a source on the loaded report that DBConnectionManager
      // reports as capable; isPermitted(2) on that source then decides. With no source the flag
      // stays false.
      if (mif.getRwb().getSource() != null && DBConnectionManager.getInstance().doesSourceSupportBackgroundJobs(mif.getRwb().getSource().getSourceId())) {
         isSourceSupportBackgroundJobs = mif.getRwb().getSource().isPermitted(2);
      }

      // All three conditions must hold: background jobs allowed, the current role has the
      // BROADCAST function, and the report's broadcast access code is SUBSCRIBEONLY,
      // BROADCASTSUBSCRIBE or BROADCASTONLY. Any other code, including null, gives "off".
      boolean isSubscribable = isSourceSupportBackgroundJobs
            && sb.getCurrRole().hasFunction("BROADCAST")
            && ("SUBSCRIBEONLY".equals(mif.getRwb().getReportHeader().getBroadcastAccessCode())
                  || "BROADCASTSUBSCRIBE".equals(mif.getRwb().getReportHeader().getBroadcastAccessCode())
                  || "BROADCASTONLY".equals(mif.getRwb().getReportHeader().getBroadcastAccessCode()));

      if (!isSubscribable) {
         // Subscriptions not enabled.
         return "off";
      }
      
      // A broadcast id on the form's subscription bean means setupSubscription found an existing
      // subscription for this user.
      if (mif.getSubRbb().getBroadcastId() != null) {
         return "yes";
      }
      return "no";
   }
   
   /**
    * Parses the "json" request parameter and hands it to ViewModelUtils.invokeMethod together with
    * the loaded comment model. The model, as changed by that call, is then serialised back to the
    * client.
    */
   private AjaxResult invokeCommentViewMethod(HttpServletRequest request) throws Exception {
      ReportCommentModel reviewModel = loadCommentModel(request);
      String json = HttpUtils.getParameter(request, "json", null);
      JSONObject js = new JSONObject(json);
      ViewModelUtils.invokeMethod(js, reviewModel);
      JSONObject jobs = new JSONObject(reviewModel);
      return AjaxResult.createResult(jobs.toString(), "text/x-json");
   }

   /**
    * Loads the comment named by the commentId parameter and wraps the first comment in the result.
    * The text entity parameters for that comment, looked up by the same commentId, are passed to
    * the model.
    */
   private ReportCommentModel loadCommentModel(HttpServletRequest request) throws ActionErrorsException, Exception {
      SessionBean sb = (SessionBean) request.getSession().getAttribute("SessionData");
      MIForm mif = HttpUtils.getForm(request);
      Integer commentId = HttpUtils.tryParseInteger(request, "commentId");
      CommentsObject commentsObject = ActivityStreamProcess.loadComment(sb, commentId, null, true);
      return new ReportCommentModel(mif, sb, mif.getRwb(), commentsObject.getComments().get(0), false, (Map) commentsObject.getTextEntityParameters().get(commentId));
   }

   /**
    * Fills a broadcast bean and a task schedule from request parameters and stores both on the
    * form. It then saves and re-reads the subscription. Returns null on success or the first
    * ActionErrors met.
    */
   private static ActionErrors saveSubscription(MIForm mif, SessionBean sb,
         Integer reportId, HttpServletRequest request) {
      String subjectLine = HttpUtils.getParameter(request, "subjectLine", "");
      String bodyText = HttpUtils.getParameter(request, "bodyText", "");
      String broadcastCode = HttpUtils.getParameter(request, "broadcastCode", "");
      String frequencyTypeCode = HttpUtils.getParameter(request, "frequencyTypeCode", "");
      String frequencyCode = HttpUtils.getParameter(request, "frequencyCode", "");
      Integer frequencyUnit = HttpUtils.tryParseInteger(request, "frequencyUnit");
      String dayOfWeek = HttpUtils.getParameter(request, "dayOfWeek", "");
      Integer minutes = HttpUtils.tryParseInteger(request, "minutes");
      boolean advanced = HttpUtils.getParameter(request, "advanced", "").equals("true");
      String region = HttpUtils.getParameter(request, "region", "");
      String localTimezoneCode = HttpUtils.getParameter(request, "localTimezoneCode", "");
      Integer startTimeH = HttpUtils.tryParseInteger(request, "startTimeH");
      Integer startTimeM = HttpUtils.tryParseInteger(request, "startTimeM");
      boolean updating = HttpUtils.getParameter(request, "updating", "").equals("true");

      ReportBroadcastBean rbb = new ReportBroadcastBean();
      TaskScheduleBean tsb = new TaskScheduleBean();
      // When updating is "true", the form's existing broadcast bean and schedule are edited in
      // place; otherwise fresh beans are used.
      if (updating) {
         rbb = mif.getSubRbb();
         tsb = mif.getSubSchedule().getTsb();
      }

      // Prepare data for subscribe.
      rbb.setSubjectLine(subjectLine);
      rbb.setBodyText(bodyText);
      rbb.setBroadcastTypeCode("EMAIL");
      rbb.setBroadcastCode(broadcastCode);
      rbb.setDeliveryRuleTypeCode("NO");
      rbb.setFileName(mif.getRwb().getReportHeader().getReportName());
      rbb.setReportId(reportId);
      rbb.setRequestTypeCode("SUBSCRIBE"); // This is a subscribe request.
      rbb.setRecipientSourceCode("LIST");
      mif.setSubOngoing(true);

      // DAILY and ENDOFMONTH clear both frequency code and unit; WEEKLY, MONTHLY and MINUTES clear
      // only the code. The code is set again from the request further down in every case.
      if ("DAILY".equals(frequencyTypeCode) || "ENDOFMONTH".equals(frequencyTypeCode)) {
         tsb.setFrequencyCode(null);
         tsb.setFrequencyUnit(null);
      } else if ("WEEKLY".equals(frequencyTypeCode) || "MONTHLY".equals(frequencyTypeCode) || "MINUTES".equals(frequencyTypeCode)) {
         tsb.setFrequencyCode(null);
      }
      
      // Weekly and fortnightly schedules store the weekday as the unit, Sunday 0 through Saturday
      // 6; for example WEEKLY with WEDNESDAY gives 3. An unrecognised day leaves the unit as it
      // was: unset on a new bean, the previous value on an update.
      if ("WEEKLY".equals(frequencyTypeCode) || "FORTNIGHTLY".equals(frequencyTypeCode)) {
         if ("SUNDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(0));
         } else if ("MONDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(1));
         } else if ("TUESDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(2));
         } else if ("WEDNESDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(3));
         } else if ("THURSDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(4));
         } else if ("FRIDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(5));
         } else if ("SATURDAY".equals(dayOfWeek)) {
            tsb.setFrequencyUnit(Integer.valueOf(6));
         }
      } else if ("MINUTES".equals(frequencyTypeCode)) {
         // A MINUTES schedule needs a numeric minutes parameter. The value goes both into the unit
         // and into the form's schedule.
         tsb.setFrequencyUnit(Integer.valueOf(minutes.intValue()));
         mif.getSubSchedule().setMinutes(Integer.valueOf(minutes.intValue()));
      } else {
         // All other frequency types take the unit straight from frequencyUnit. For example, DAILY
         // with frequencyUnit=1 is cleared above and then set to 1 here.
         tsb.setFrequencyUnit(frequencyUnit);
      }
      
      tsb.setFrequencyTypeCode(frequencyTypeCode);
      tsb.setFrequencyCode(frequencyCode);
      tsb.setScheduleSubjectCode("BROADCAST");
      tsb.setScheduleUnitCode("BROADCASTID");
      tsb.setScheduleIsOn(true);
      tsb.setIpOrg(mif.getIpOrg());
      mif.getSubSchedule().setDayOfWeek(dayOfWeek);
      
      // Only advanced schedules keep a region, start time and local timezone; otherwise all three
      // are cleared so stale values from an earlier edit do not survive.
      if (advanced) {
         mif.getSubSchedule().setAdvanced(advanced);
         mif.getSubSchedule().setRegion(region);
         TimeStr timeStr = new TimeStr();
         timeStr.setH(startTimeH);
         timeStr.setM(startTimeM);
         mif.getSubSchedule().setStartTime(timeStr);
         tsb.setLocalTimezoneCode(localTimezoneCode);
      } else {
         mif.getSubSchedule().setAdvanced(false);
         mif.getSubSchedule().setRegion(null);
         mif.getSubSchedule().setStartTime(null);
         tsb.setLocalTimezoneCode(null);
      }
      
      // The process calls below receive the form, so the new beans must be stored on it before
      // saving.
      mif.setSubRbb(rbb);
      mif.getSubSchedule().setTsb(tsb);
      ActionErrors errors = null;

      /** 
       * If the displayed report is not the one held in mif.getRwb(),
       * use mif.getCurrentRwb() for the subscription instead.
       */
      ReportWrapperBean rwb = mif.getRwb();
      if (!mif.getDisplayReportId().equals(rwb.getReportHeader().getReportId())) {
         rwb = mif.getCurrentRwb();
      }
      // Prompted reports take a data filter from bcFilterValues. "CURRENT" creates a broadcast
      // bookmark of the current values and uses its instance id. "BOOKMARK|57" uses id 57, the
      // text after the 9-character prefix. Anything else, or a report without prompts, sets no
      // filter.
      if (rwb.hasPromptFilters()) {
         String bcFilterValues = request.getParameter("bcFilterValues");
         if ("CURRENT".equals(bcFilterValues)) {
            ReportInstanceBean bookmark = null;
            try {
               bookmark = BookmarkProcess.createBookmark(null, rwb, "Broadcast Bookmark", "Broadcast Bookmark - " + rwb.getReportHeader().getReportName(), true, null, mif.getIpOrg(), mif.getIpPerson(), "BROADCASTBOOKMARK", false);
            } catch (ActionErrorsException e) {
               // A failed bookmark returns its errors before anything is saved, although the form
               // already holds the new beans.
               errors = e.getErrors();
               return errors;
            }
            rbb.setDataFilterId(bookmark.getReportInstanceId());
         } else if (bcFilterValues != null && bcFilterValues.startsWith("BOOKMARK|")) {
            rbb.setDataFilterId(Integer.valueOf(bcFilterValues.substring(9)));
         } else {
            rbb.setDataFilterId(null);
         }
      } else {
         rbb.setDataFilterId(null);
      }

      // Saves first, then reruns setupSubscription so the form reflects the stored subscription.
      errors = ReportBroadcastProcess.saveSubscriptionNew(mif, rwb);
      if (errors != null) {
         return errors;
      }
      errors = ReportBroadcastProcess.setupSubscription(mif, sb, rwb);
      if (errors != null) {
         return errors;
      }
      return errors;
   }

   /**
    * Refreshes the subscription on the form's report and replies {"reportId": ...}. The
    * "reportSubscription" object is added only when the bean's change status is "UNCHANGED". A
    * JSON failure is logged at debug level and reported as the generic error.process message.
    */
   private AjaxResult getSubscription(HttpServletRequest request) throws ActionErrorsException {
      SessionBean sb = (SessionBean) request.getSession().getAttribute("SessionData");
      Integer reportId = HttpUtils.getRequestedReportId(request);
      MIForm mif = HttpUtils.getForm(request);
      ActionErrors errors = null;
      ReportBroadcastBean bean = null;

      errors = ReportBroadcastProcess.setupSubscription(mif, sb, mif.getRwb());
      if (errors != null) {
         throw new ActionErrorsException(errors);
      }
      if ("UNCHANGED".equals(mif.getSubRbb().getEBChangeStat())) {
         bean = mif.getSubRbb();
      }
      try {
         JSONObject response = new JSONObject();
         response.put("reportId", reportId);
         if (bean != null) {
            ReportSubscription reportSubscription = new ReportSubscription(bean);
            JSONObject subscription = reportSubscription.toJSON();
            response.put("reportSubscription", subscription);
         }
         return AjaxResult.createResult(response.toString(), "text/x-json");
      } catch (JSONException e) {
         logger.debug(e.getMessage());
         ActionErrors errors1 = new ActionErrors();
         errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
         throw new ActionErrorsException(errors1);
      }
   }
   
   /**
    * Loads the report into the form, unsubscribes the form's person and organisation, then reruns
    * setupSubscription so the form no longer holds the removed subscription. Stops at the first
    * error.
    */
   private static ActionErrors deleteSubscription(MIForm mif, SessionBean sb, Integer reportId) {
      ActionErrors errors = MIReportProcess.loadReport(null, reportId, mif.getRwb());
      if (errors != null) {
         return errors;
      }
      errors = ReportBroadcastProcess.unsubscribe(mif.getIpPerson(), mif.getIpOrg(), mif.getRwb());
      if (errors != null) {
         return errors;
      }
      errors = ReportBroadcastProcess.setupSubscription(mif, sb, mif.getRwb());
      if (errors != null) {
         return errors;
      }
      return errors;
   }

   /**
    * Loads the report into the form's wrapper and sets up its subscription state, which the
    * subscription checks above read.
    */
   private static ActionErrors prepareSubscription(MIForm mif, SessionBean sb, Integer reportId) {
      ActionErrors errors = MIReportProcess.loadReport(null, reportId, mif.getRwb());
      if (errors != null) {
         return errors;
      }
      errors = ReportBroadcastProcess.setupSubscription(mif, sb, mif.getRwb());
      if (errors != null) {
         return errors;
      }
      return errors;
   }
   
   /**
    * Loads the report and the user's favourites into the form, then scans the whole list for a
    * matching report id. The flag is only ever set to true, so callers pass a fresh holder.
    */
   private static ActionErrors loadFavouriteStatus(MIForm mif, SessionBean sb, Integer reportId, BooleanHolder favFlag) {
      // Check whether the report is already in the favourite list.
      ActionErrors errors = MIReportProcess.loadReport(null, reportId, mif.getRwb());
      if (errors != null) {
         return errors;
      }
      errors = MIReportProcess.loadFavourites(mif, sb);
      if (errors != null) {
         return errors;
      }
      
      for(ReportHeaderBean bean: mif.getFavouriteList()) {
         if(bean.getReportId().equals(reportId)) {
            favFlag.value = true;  // is a favourite.
         }
      }
      return errors;
   }

}
