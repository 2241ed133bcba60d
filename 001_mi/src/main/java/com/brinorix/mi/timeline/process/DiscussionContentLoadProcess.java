package com.brinorix.mi.timeline.process;

import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/** 
 * Helper class to load the discussion content items.
 */
public class DiscussionContentLoadProcess {

    /** cvs revision tag */
    private static final String revisionTag = "$Id: DiscussionContentLoadProcess.java,v 1.2 2013/05/10 01:06:43 devuser Exp $";

    /** activate logging */
    private static final Logger logger = Logger.getLogger ( DiscussionContentLoadProcess.class.getName() );

    /**
     * Load the related content items for this discussion group.
     * @param form             TimelineForm object
     * @return                 ActionErrors with processing errors or null
     */
    public static ActionErrors loadContentItems ( TimelineForm form ) {

        // Create a store connection object.
        DBAction dba = null;

        // Ready for processing.
        logger.debug ( "Entering loadContentItems()" );

        // Each related item appears once in the list, in the order first met: threads in the
        // discussion map's value order, and the root comment before its replies. A repeat is
        // detected by content id alone.
        try {

            // Create a new database connection object.
            dba = new DBAction();

            // Declare the report content item.
            ReportItem              ri = null;
            DashboardItem           dbi = null;
            StoryboardItem          si = null;

            // Create the list of content items.
            List<ContentItem> contentList = new ArrayList<ContentItem>();

            // Create the map to avoid duplicates.
            Map contentMap = new HashMap();

            // Iterate through the discussion threads.
            for ( CommentThreadItem cti : form.getDiscussionThreadMap().values() ) {

                // Declare the comment list.
                List<CommentItem>  ccl = new ArrayList<CommentItem>();

                // The current comments for this thread.
                ccl.add(cti.getRootComment());
                // The root comment is added before the replies, so content attached to the root
                // comes ahead of content attached to replies.
                ccl.addAll(cti.getReplyList());

                // Iterate through the current comments.
                for ( CommentItem cci : ccl ) {

                    // Skip comments with no related item.
                    if ( cci.getRelatedContentObject() == null ) {
                        continue;
                    }

                    // Declare the current item.
                    ContentItem ci = null;

                    // Check for the report type.
                    if ( "REPORT".equals(cci.getTeb().getRelatedContentTypeCode()) ) {

                        // The cast relies on the type code matching the class of the related
                        // object. A mismatch throws ClassCastException, and the method then
                        // returns the generic load error. Type codes other than these three leave
                        // ci null, and the comment is skipped.
                        ri = new ReportItem();
                        ri.setRhb((ReportHeaderBean)cci.getRelatedContentObject());
                        ci = ri;

                    }  else if ( "DASHBOARD".equals(cci.getTeb().getRelatedContentTypeCode()) ) {

                        dbi = new DashboardItem();
                        dbi.setRgb((ReportGroupBean)cci.getRelatedContentObject());
                        ci = dbi;

                    } else if ( "STORYBOARD".equals(cci.getTeb().getRelatedContentTypeCode()) ) {

                        si = new StoryboardItem();
                        si.setSb((StoryboardBean)cci.getRelatedContentObject());
                        ci = si;

                    }

                    // Check for a hit on the map.
                    if ( ci != null && contentMap.put(ci.getContentId(), ci.getContentId()) == null ) {

                        // Not in the map so add to list.
                        contentList.add(ci);
                    }
                }
            }

            // Save the content list.
            form.setDiscussionContentList(contentList);

        } catch ( Exception e ) {

            // Write the error message to the log file.
            logger.error ("Error: " + e, e);

            // Return the action errors.
            ActionErrors errors = new ActionErrors();
            // On any failure the form's content list is not replaced, so it keeps whatever it held
            // before.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;

        }  finally {
            // Disconnect runs on both success and failure. A failed disconnect is only logged and
            // does not change the return value.
            try {
                // Close the database connection.
                if (dba != null) dba.disconnect();
            } catch (Exception e) {
                // Write the error message to the log file.
                logger.error(e,e);
            }
        }

        // Ready to exit.
        logger.debug ( "loadContentItems() completed successfully" );

        // Everything was okay.
        return null;
    }
}
