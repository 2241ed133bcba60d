/*
 * Persists timeline subscription changes through one DBAction transaction per call and reports the
 * outcome as Struts ActionErrors, where null means success. deleteSubscription acts only on report
 * subscriptions and hands the unsubscribe to ReportBroadcastProcess. saveSubscription writes the
 * form's broadcast bean and task schedule bean, each only when that bean is flagged for update.
 * Both methods commit at the end of the try block, always disconnect in finally, and turn any
 * exception into a single generic "error.process.save" message after logging it.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.timeline.content.SubscriptionContentItem;
import com.brinorix.mi.timeline.content.report.ReportSubscriptionItem;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class SubscriptionSaveProcess
{
    private static final String           VERSION_ID    = "$Id: SubscriptionSaveProcess.java,v 1.2 2013/03/01 00:03:38 devuser Exp $";
    private static final Logger           LOG           = Logger.getLogger( SubscriptionSaveProcess.class.getName() );

    public static ActionErrors deleteSubscription( TimelineForm form, SubscriptionContentItem item )
    {
        ActionErrors myErrors = null;
        DBAction myDB = null;
        LOG.debug( "Entering deleteSubscription()" );

        try
        {
            myDB = new DBAction();
            // Any other kind of item skips the database work, is still committed and returns null,
            // so the caller sees success.
            if( item instanceof ReportSubscriptionItem )
            {
                ReportSubscriptionItem reportItem = (ReportSubscriptionItem) item;
                // Unsubscribe
                myErrors = ReportBroadcastProcess.unsubscribe( myDB, form.getIpPerson(), form.getIpOrg(), reportItem.getRbb() );
                // Returning here skips the commit below, but the finally block still disconnects.
                if( myErrors != null )
                    return myErrors;
            }
            myDB.commit();
        }
        catch( Exception e )
        {
            LOG.error( "Error: " + e, e );
            // Every exception, including one from the DBAction constructor, ends up as the same
            // global message, so the cause is only visible in the log.
            myErrors = new ActionErrors();
            myErrors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.process.save" ) );
            return myErrors;
        }
        finally
        {
            try
            {
                // myDB is still null if the constructor threw, so the null check keeps finally
                // from failing a second time.
                if( myDB != null )
                    myDB.disconnect();
            }
            catch( Exception e )
            {
                // A failed disconnect is only logged and does not change the value the method
                // returns.
                LOG.error( e, e );
            }
        }
        LOG.debug( "deleteSubscription() completed successfully" );
        return null;
    }

    public static ActionErrors saveSubscription( TimelineForm form )
    {
        ActionErrors myErrors = null;
        DBAction myDB = null;
        LOG.debug( "Entering saveSubscription()" );

        try
        {
            myDB = new DBAction();

            ReportBroadcastBean rbb = form.getSubRbb();
            ScheduleWrapperBean scheduleWrapper = form.getSubSchedule();
            // consolidate runs before getTsb, so the schedule bean is read after consolidation.
            scheduleWrapper.consolidate(); 
            TaskScheduleBean tsb = scheduleWrapper.getTsb();
            ReportBroadcastManager rbm = new ReportBroadcastManager();
            TaskScheduleManager tsm = new TaskScheduleManager();
            
            // One GMT calendar feeds all three modification stamps below, so the date-time, date
            // and seconds values describe the same instant.
            GregorianCalendar now = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );

            // Only the EBC_UPDATE state triggers a write; a bean in any other change state is left
            // unsaved by this method.
            if( rbb.getEBChangeStat() == EntityBean.EBC_UPDATE )
            {
                rbb.setIpLastModifier( form.getIpPerson() );
                rbb.setLastModifiedGMTDateTime( i4DateTime.getAsYYMMDDhhmmss( now ) );
                rbb.setLastModifiedDate( i4DateTime.getAsSQLDate( now ) );
                rbb.setLastModifiedTime( i4DateTime.getTimeInSeconds( now ) );
                
                rbm.updateReportBroadcast( myDB, rbb );
            }
            
            if( tsb.getEBChangeStat() == EntityBean.EBC_UPDATE )
            {
                // Both updates use the same myDB, so the single commit below covers them together.
                tsm.updateTaskSchedule( myDB, tsb );
            }

            myDB.commit();
        }
        catch( Exception e )
        {
            LOG.error( "Error: " + e, e );
            myErrors = new ActionErrors();
            myErrors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.process.save" ) );
            return myErrors;
        }
        finally
        {
            try
            {
                if( myDB != null )
                    myDB.disconnect();
            }
            catch( Exception e )
            {
                LOG.error( e, e );
            }
        }
        LOG.debug( "saveSubscription() completed successfully" );
        return null;
    }
}
