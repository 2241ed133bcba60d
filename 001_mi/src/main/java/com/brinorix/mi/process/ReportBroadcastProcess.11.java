package com.brinorix.mi.process;

import com.brinorix.data.EventBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportBroadcastResultBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportBroadcastResultManager;
import com.brinorix.mi.models.FrequencyScheduleModel;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.EventCache;
import com.brinorix.util.EventFilter;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;

/**
* Process class for ReportBroadcast
*/
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {

    /**
    * Standard category for logging.
    */
    static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

    /**
    * Remove a recipient from a broadcast. FTP broadcasts are left unchanged.
    * @param db the database action.
    * @param broadcastId the broadcast ID.
    * @param recipientTypeCode the recipient type code.
    * @param recipientId the recipient ID.
    * @throws ActionErrorsException if error occurs.
    */
    public static void removeBroadcastRecipient(DBAction db, Integer broadcastId, String recipientTypeCode, Integer recipientId) throws ActionErrorsException
    {
        // A connection passed in belongs to the caller, who commits and disconnects it. When db is
        // null this method opens its own connection, and that connection is the only one it
        // commits or disconnects.
        boolean hasConnection = (db != null);
        try {
            if (!hasConnection){
                db = new DBAction();
            }
            
            ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
            ReportBroadcastRecipientManager reportBroadcastRecipientManager = new ReportBroadcastRecipientManager();
            
            String broadcastType = reportBroadcastManager.selectReportBroadcast(db, broadcastId).getBroadcastTypeCode();
            
            // FTP broadcasts keep their recipients. This return still runs the finally block, so a
            // connection opened here is disconnected without a commit.
            if ("FTP".equals(broadcastType)){
                return;
            }
            
            ReportBroadcastRecipientBean reportBroadcastRecipient = new ReportBroadcastRecipientBean();
            reportBroadcastRecipient.setBroadcastId(broadcastId);
            reportBroadcastRecipient.setRecipientTypeCode(recipientTypeCode);
            reportBroadcastRecipient.setRecipientId(recipientId);
            
            reportBroadcastRecipientManager.deleteReportBroadcastRecipient(db, reportBroadcastRecipient);
            
    
            // Only commit a connection opened here. With a caller's connection, the delete stays
            // uncommitted until the caller commits.
            if (!hasConnection){
                db.commit();
            }
    
            
        } catch (ActionErrorsException ae) {
            // Rethrown unchanged so the caller keeps the original errors. Any other failure
            // becomes a generic save error.
            throw ae;
        } catch (Exception ex) {
            log.error("Error: " + ex, ex);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                new ActionError("error.process.save"), ex);
        } finally {
            try {
                if (!hasConnection && db != null) db.disconnect();
            } catch (Exception ex) {
                log.error("Error: " + ex, ex);
            }
        }
    
    }
    
    /**
     * Copies the schedule onto the task. Each frequency sets only the fields it uses, so fields
     * for other frequencies keep their earlier values.
     */
    public static void applyFrequencyScheduleModel(TaskScheduleBean task, FrequencyScheduleModel schedule, String defaultTimezone)
    {
        String frequency = schedule.getFrequencyType();
        task.setFrequencyTypeCode(frequency);
        
        if ("MINUTES".equals(frequency)){
            task.setFrequencyUnit(schedule.getMinutes());
        }
        
        if ("WEEKLY".equals(frequency) || "FORTNIGHTLY".equals(frequency)){
            String day = schedule.getDayOfWeek();
            // Days map to 0 for Sunday through 6 for Saturday. An unrecognised day leaves the
            // frequency unit as it was.
            if ("SUNDAY".equals(day)){
                task.setFrequencyUnit(0);
            }
            else if ("MONDAY".equals(day)){
                task.setFrequencyUnit(1);
            }
            else if ("TUESDAY".equals(day)){
                task.setFrequencyUnit(2);
            }
            else if ("WEDNESDAY".equals(day)){
                task.setFrequencyUnit(3);
            }
            else if ("THURSDAY".equals(day)){
                task.setFrequencyUnit(4);
            }
            else if ("FRIDAY".equals(day)){
                task.setFrequencyUnit(5);
            }
            else if ("SATURDAY".equals(day)){
                task.setFrequencyUnit(6);
            }
        }
        
        // Fortnightly uses both fields: the unit holds the weekday and the code holds the week.
        if ("FORTNIGHTLY".equals(frequency)){
            task.setFrequencyCode(schedule.getWeek());
        }
        
        if ("MONTHLY".equals(frequency) 
                        || "QUARTERLY".equals(frequency)
                        || "BIANNUAL".equals(frequency)
                        || "ANNUAL".equals(frequency)){
            // Monthly and longer frequencies store the day of month in the unit. The three longer
            // ones also store the month in the code.
            task.setFrequencyUnit(schedule.getDayOfMonth());
        }
        
        if ("QUARTERLY".equals(frequency) 
                        || "BIANNUAL".equals(frequency)
                        || "ANNUAL".equals(frequency)){
            task.setFrequencyCode(schedule.getMonth());
        }
        
        if (schedule.isAdvanced()){
            // run time is stored in seconds from local midnight
            task.setScheduledLocalRunTime((schedule.getRunHour()*60 + schedule.getRunMinute())*60);
            task.setLocalTimezoneCode(schedule.getTimezone());
            
        }
        else {
            // Without an advanced schedule there is no fixed local run time, and the caller's
            // default timezone is used.
            task.setScheduledLocalRunTime(null);
            task.setLocalTimezoneCode(defaultTimezone);
        }            
    }
    
    /**
     * The result depends on the order of units. If no unit matches the org's minimum, the list
     * comes back empty.
     */
    public static java.util.List<RefCodeUtilBean> filterUnits(List<RefCodeUtilBean> units, SessionBean sessionBean) throws Exception
    {
        
        String minunit = OrgCache.getInstance().getOrgParm(sessionBean.getOrgBean().getIpOrg(), "MINBROADCASTUNITS");
        if (UtilString.isNullOrEmpty(minunit)){
            return units;

        }
        else {
            // keep the minimum unit and every unit listed after it
            boolean isValue = false;
            java.util.List<RefCodeUtilBean> filteredRefCodes = new ArrayList<RefCodeUtilBean>();
            for (RefCodeUtilBean refCode: units){
                if (refCode.getValue2().equals(minunit)) isValue = true;
                if (isValue){
                    filteredRefCodes.add(refCode);
                }
            }
            return filteredRefCodes;
        }
       
    }    

    public static String getMinimumBroadcastMinutes(SessionBean sessionBean) throws Exception
    {
        
        String minTime = OrgCache.getInstance().getOrgParm(sessionBean.getPersonSearchIpOrg(), "MINBROADCASTINTERVAL");
        // A missing parameter is returned as an empty string, never null.
        if (minTime == null) return "";
        
        return minTime;
           
    }
    
    public static java.util.List<EventBean> getBroadcastRunEvents(DBAction db, final Integer unitId) throws ActionErrorsException
    {
        // The window starts three months before now, in GMT. The same moment is kept as a
        // YYMMDDhhmmss number for the event cache and as a Timestamp for the result query.
        Calendar since = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        since.add(Calendar.MONTH, -3);
        BigDecimal yymmdd = i4DateTime.getAsYYMMDDhhmmss(since);
        Timestamp time = new Timestamp(since.getTimeInMillis());
        
        
        final Set runUuids = new HashSet();
        boolean hasConnection = (db != null);
        try {
            if (!hasConnection){
                db = new DBAction();
            }

            ReportBroadcastResultManager reportBroadcastResultManager = new ReportBroadcastResultManager();
            java.util.List<ReportBroadcastResultBean> reportBroadcastResultBeans =           
                reportBroadcastResultManager.selectReportBroadcastResults(db, unitId, time, Boolean.TRUE);

            // Several results can share a run UUID. The set keeps each run once.
            for (ReportBroadcastResultBean result: reportBroadcastResultBeans){
                runUuids.add(result.getBroadcastRunUUID());
            }
            
            
        } catch (Exception ex) {
            log.error("Error: " + ex, ex);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                new ActionError("error.process.load"), ex);
        } finally {
            try {
                if (!hasConnection && db != null) db.disconnect();
            } catch (Exception ex) {
                log.error("Error: " + ex, ex);
            }
        }
            
        // Runs only after the results load. The filter keeps broadcast events for this unit whose
        // event data is one of the collected run UUIDs.
        java.util.List<EventBean> events = EventCache.getInstance().getEvents(yymmdd, null, new EventFilter(){

                public boolean accept(EventBean event){
                    return "REPORT".equals(event.getEventTypeCode()) && "RPTBROADCAST".equals(event.getEventCode())
                            && unitId.equals(event.getUnitId()) && runUuids.contains(event.getEventData()) ;
                }
                
            });
        
        
        return events;
    }    
    
    public static java.util.List<ReportBroadcastResultBean> getBroadcastResults(DBAction db, String broadcastRunUuid) throws ActionErrorsException
    {
        
        boolean hasConnection = (db != null);
        try {
            if (!hasConnection){
                db = new DBAction();
            }

           ReportBroadcastResultManager reportBroadcastResultManager = new ReportBroadcastResultManager();
           java.util.List<ReportBroadcastResultBean> results = 
            reportBroadcastResultManager.selectReportBroadcastResults(db, broadcastRunUuid);

           // Returning from inside the try still runs the finally block, which disconnects a
           // connection opened here.
           return results;
            
        } catch (Exception ex) {
            log.error("Error: " + ex, ex);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                new ActionError("error.process.load"), ex);
        } finally {
            try {
                if (!hasConnection && db != null) db.disconnect();
            } catch (Exception ex) {
                log.error("Error: " + ex, ex);
            }
        }
            

    }    
    
    
}
