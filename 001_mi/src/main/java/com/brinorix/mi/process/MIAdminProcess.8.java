package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.models.SqlSourceFilterModel;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

public class MIAdminProcess {

	/**
	 * Shared logger for every static method here; failures are logged and turned into ActionErrors
	 * rather than thrown to the caller.
	 */
	static private final Logger  logger	= Logger.getLogger(MIAdminProcess.class.getName());
	private Map<Integer, ContentManagementBean> contentManagementBeans = null;
	
	/**
	 * Implements a read only iterator over a ArrayList of RefCodeUtilBeans
	 */
	private static class RefCodeIterator
	implements Iterator
	{
		private ArrayList items = null;
		private int index = 0;
		
		public RefCodeIterator (ArrayList items) { this.items = items; }

		public boolean hasNext () { return index < items.size (); }
		public void remove () { throw new UnsupportedOperationException (); }
		/**
		 * Each call yields the four values of one RefCodeUtilBean as a String[4] and always
		 * advances the index. If the item is not a RefCodeUtilBean, or the index is past the end,
		 * it returns null instead of throwing.
		 */
		public Object next ()
		{
			String literal[] = null;
			
			try {
				RefCodeUtilBean rcb = (RefCodeUtilBean) items.get (index);
				literal = new String[] {
					rcb.getValue1 (),
					rcb.getValue2 (),
					rcb.getValue3 (),
					rcb.getValue4 ()
				};
			} catch (Exception e) {
			}
			index++;
			return literal;
		}
	}
	
	/**
	 * Treats a FormFile as an Iterator over four columns of data
	 */
	public static class CsvFileIterator
	implements Iterator <String []>
	{
		private CSVDecoder decoder = null;
		private String [] current = null;
		
		/**
		 * Reads the first row straight away, so hasNext is correct before next is ever called. A
		 * first row is treated as the header only if it has at least four columns and the first
		 * four match the expected titles, ignoring case and surrounding spaces. Any other first
		 * row is kept as data.
		 */
		public CsvFileIterator (FormFile file)	throws Exception
		{
			decoder = new CSVDecoder (file, false);
			advance ();
			
			if (current != null && current.length >= 4) {
				if ("Identifier Type".equalsIgnoreCase (current[0].trim ()) &&
					"Identifier".equalsIgnoreCase (current[1].trim ()) &&
					"Reference Type".equalsIgnoreCase (current[2].trim ()) &&
					"Reference Id".equalsIgnoreCase (current[3].trim ())) {
					// This is just the header row, skip it.
					advance ();
				}
			}
		}
		
		/**
		 * A zero-length row is skipped and the next one is read in its place. A null row from the
		 * decoder ends the iteration and leaves current null.
		 */
		private void advance ()
		{
			current = (String []) decoder.next ();
			if (current != null && current.length == 0) {
				// If we encounter a blank line, just skip it.
				advance ();
			}
		}
		
		public boolean hasNext () { return current != null; }
		public void remove () { throw new UnsupportedOperationException (); }
		/**
		 * Returns the buffered row and reads ahead one row. Past the end it returns null rather
		 * than throwing.
		 */
		public String[] next ()
		{
			String values[] = current;
			advance ();
			return values;
		}
	}
	
	/**
	 * Saves the filter task, its text or report link, its schedule, its parameters and its
	 * reminder in one DBAction. Nothing is committed unless every step succeeds. Any exception
	 * becomes error.process.save, and the connection is always closed.
	 */
	public static ActionErrors saveSourceFilter (MIForm mif)
	{
		DBAction action = null;
		
		logger.debug ("Entering saveSourceFilter()");

        try {
            action = new DBAction ();
            TextProcess textProc = new TextProcess  ();
            ReportTaskManager rtm = new ReportTaskManager ();
            TaskScheduleManager tsm = new TaskScheduleManager ();
            ReportTaskBean rtb = mif.getRtb ();
            TextEntityBean teb = null;
            
            TaskScheduleBean tsb = null;
            
            Date now = new Date (System.currentTimeMillis ());
            
            // For SCHEDULE filters, save the filter SQL as a text entity.
            if ("SCHEDULE".equals (rtb.getRunType ())) {
            	Map<Integer, TextEntityBean> tebMap = mif.getTextMap ();

            	// If the task already has a text entity, update it in place.
            	if (rtb.getTextId () != null && !Const.ZERO.equals (rtb.getTextId ())) {
            		TextEntityBean tsteb = (TextEntityBean) mif.getTextMap ().get (rtb.getTextId ());
            		tsteb.setIpPerson (mif.getIpPerson ());
            		tsteb.setSubjectLine (rtb.getShortDescription ());
            		ActionErrors ae = textProc.saveText (action, rtb.getTextId (), mif.getFilterSql (), tsteb);
            		if (ae != null) {
            			return ae;
            		}
            	} else {
	            	teb = new TextEntityBean ();
	                teb.setSourceTypeCode ("REPORTSOURCEFILTER");
	                teb.setSourceId (rtb.getTaskId ());
	                teb.setIpPerson (mif.getIpPerson ());
	                teb.setIpOrg (mif.getIpOrg ());
	                teb.setTextTypeCode ("SOURCEFILTERSQL");
	                teb.setSubjectLine (rtb.getShortDescription ());
	                
	                // Passing a null id creates a new text entity. Its id is read back from teb
	                // and stored on the task, so the task row written below points at it.
	                ActionErrors ae = textProc.saveText (action, null, mif.getFilterSql (), teb);
	        		if (ae != null) { return ae; }
	        		
	        		tebMap.put (teb.getTextId (), teb);
	        		rtb.setTextId (teb.getTextId ());
            	}
            } else if ("REPORT".equals (rtb.getRunType ())) {
            	// For REPORT filters the task's text id holds the report id, and only a non-zero
            	// report id replaces it.
            	if (mif.getReportId () != null && !Const.ZERO.equals (mif.getReportId ())) {
            		rtb.setTextId (mif.getReportId ());
            	}
            }

            // Change status 1 updates an existing task and 2 inserts a new one. Any other value
            // writes nothing to the task row.
            switch (rtb.getEBChangeStat ()) {
            case 1:
                rtm.updateReportTask (action, rtb);
                break;
            case 2:
            	// A new task gets its id here. The schedule and parameter steps below key on this
            	// id, so they must run after this switch.
            	rtb.setTaskId (SeqManager.getNextObjectiveId (action));
            	rtb.setTaskType ("SOURCEFILTER");
            	rtb.setSubjectTypeCode ("REPORTVIEWSOURCE");
            	rtb.setSubjectId (mif.getRvsb ().getSourceId ());
            	rtb.setRequestorId (mif.getIpPerson ());
            	rtb.setStartDate (now);
            	rtb.setEndDate (Const.HIGH_DATE);
            	rtb.setStatusCode ("OPEN");
            	
                rtm.insertReportTask (action, rtb);
                
                mif.getSourceFilters ().add (rtb);
                break;
            }
            // Reset so that a second save of the same bean updates the row instead of inserting it
            // again.
            rtb.resetEBChangeStat ();
            
            if ("REPORT".equals (rtb.getRunType ()) || 
            	"SCHEDULE".equals (rtb.getRunType ())) {
	            // If we're configured for automatic updates
	            tsb = mif.getTsb ();
	        	if (mif.isAutoUpdateEnabled ()) {
		            switch (tsb.getEBChangeStat ()) {
		            case 1:
		            	tsm.updateTaskSchedule (action, tsb);
		            	break;
		            case 2:
		            	tsb.setIpOrg (mif.getIpOrg ());
		            	tsb.setScheduleSubjectCode ("SOURCEFILTER");
		            	tsb.setScheduleUnitCode ("REPORTTASKID");
		            	tsb.setScheduleUnitId (rtb.getTaskId ());
		            	tsb.setScheduleIsOn (Boolean.TRUE);
		            	tsm.insertTaskSchedule (action, tsb);
		            	break;
		            }
		            tsb.resetEBChangeStat ();
		            // The schedule map is keyed by task id, the same key loadSourceFilterState
		            // uses.
		            mif.getScheduleMap ().put (rtb.getTaskId (), tsb);
	        	} else {
	        		// A change status of 2 marks an unsaved schedule; any other
		        	// schedule is deleted.
		        	if (tsb.getEBChangeStat () != 2) {
		        		tsm.deleteTaskSchedule (action, tsb);
		        		mif.getScheduleMap ().remove (rtb.getTaskId ());
		        	}
	        	}
            }
            // Runs for every run type, after the task id is final.
            saveTaskParameters (action, rtb, mif.getRtbParameters ());
            
            // Handle the source filter refresh reminder
            saveReminderTaskSchedule (action, mif);
            // The only commit point; all earlier writes share this transaction.
            action.commit ();

        } catch (Exception e) {
            logger.error ("Error: " + e);
            e.printStackTrace ();
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.save"));
            return ae;
        } finally {
            try {
                if (action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }

        logger.debug ("saveSourceFilter() completed successfully");
        return null;
	}
	
	/**
	 * Replaces the task's parameter set: all stored rows are deleted, then one row is inserted per
	 * map entry. An empty map leaves the task with no parameters. One bean is reused for every
	 * insert, with only the key and value changing.
	 */
	private static void saveTaskParameters (DBAction action, ReportTaskBean rtb, Map<String, String> params)
	throws Exception
	{
		ReportTaskParameterManager rtpm = new ReportTaskParameterManager ();
		// First, wipe all of the existing named parameters
		rtpm.deleteReportTaskParametersForTask (action, rtb.getTaskId ());
		
		// Now save all of the new parameters
		ReportTaskParameterBean rtpb = new ReportTaskParameterBean ();
		rtpb.setTaskId (rtb.getTaskId ());
		
		for (Map.Entry <String, String> entry : params.entrySet ()) {
			rtpb.setParameterKey (entry.getKey ());
			rtpb.setParameterValue (entry.getValue ());
			rtpm.insertReportTaskParameter (action, rtpb);
		}
	}
	
	/**
	 * Internal routine to handle the task schedule for reminder iterations for
	 * managing source filter views.
	 * 
	 * @throws Exception
	 */
	private static void saveReminderTaskSchedule (DBAction action, MIForm mif)
	throws Exception
	{
		TaskScheduleManager tsm = new TaskScheduleManager ();
        ReportTaskBean rtb = mif.getRtb ();
        
        TaskScheduleBean tsb = mif.getReminderTaskSchedule ();
        if (mif.isReminderTaskEnabled ()) {
        	switch (tsb.getEBChangeStat ()) {
        	case 1 : tsm.updateTaskSchedule (action, tsb);
        			 break;
        	case 2 : tsb.setIpOrg (mif.getIpOrg ());
	            	 tsb.setScheduleSubjectCode ("SOURCEFILTER_UPDATE_REMINDER");
	            	 tsb.setScheduleUnitCode ("REPORTTASKID");
	            	 tsb.setScheduleUnitId (rtb.getTaskId ());
	            	 tsb.setScheduleIsOn (Boolean.TRUE);
	            	 tsm.insertTaskSchedule (action, tsb);
	            	 break;
        	}
        	tsb.resetEBChangeStat ();
        } else {
        	tsm.deleteTaskSchedule (action, tsb);
        }
	}
	
	/**
	 * Runs the filter SQL against the view's source and stores the outcome in the form's result
	 * map. Query errors are returned in that map, not as ActionErrors.
	 */
	@SuppressWarnings("unchecked")
    public static ActionErrors testFilterQuery (MIForm mif)
    {
	    DBAction action = null;
	    ResultSet rs = null;
	    
	    logger.debug ("Entering testFilterQuery()");
	    
	    try {
	        String query = mif.getFilterSql ();
	        
	        // If the task is a refresh on user request do key-substitutions
	        if ("USERREFRESH".equals (mif.getRtb ().getPriorityCode ())) {
	            // Each ?USERID?, ?EMAIL? or ?YFPERSONID? is replaced with a SQL literal built from
	            // the form's filter parameter of the same name. USERID and EMAIL are built as
	            // VARCHAR and YFPERSONID as INTEGER. For example, "a ?USERID? b" becomes "a " +
	            // literal + " b". The index is the end of the last match, so the text between
	            // matches is copied unchanged.
	            Pattern pattern = Pattern.compile ("\\?(USERID|EMAIL|YFPERSONID)\\?");
	            Matcher m = pattern.matcher (query);
	            StringBuffer sql = new StringBuffer ();
	            String key = null;
	            
	            int index = 0;
	            while (m.find ()) {
	                sql.append (query.substring (index, m.start ()));
	                
	                key = m.group (1);
	                String value = (String) mif.getFilterParameters ().get (key);
	                if ("USERID".equals (key) ||
	                    "EMAIL".equals (key)) {
	                    sql.append (UtilString.toSQL ("VARCHAR", value, mif.getRvsb ().getSourceId ()));
	                } else if ("YFPERSONID".equals (key)) {
	                    sql.append (UtilString.toSQL ("INTEGER", value, mif.getRvsb ().getSourceId ()));
	                }
	                
	                index = m.end ();
	            }
	            sql.append (query.substring (index));
	            
	            query = sql.toString ();
	        }

            // The connection is opened on the view's own source, not the default one.
            action = new DBAction (null, mif.getRvsb ().getSourceId (), "Testing Source Filter SQL", false, true, null);
            
            action.setStmtString (query);
            Map<String, Object> results = new HashMap<String, Object> ();
            try {
                rs = action.doSelect (20);
                ResultSetMetaData md = rs.getMetaData ();
                int numCols = md.getColumnCount ();
                ArrayList row = new ArrayList ();
                
                for (int i = 1; i <= numCols; i++) {
                    row.add (md.getColumnName (i));
                }
                
                // The first row holds the column names, and each later row holds one record's
                // values in column order.
                ArrayList rows = new ArrayList ();
                rows.add (row);
                
                while (rs.next ()) {
                    row = new ArrayList ();
                    for (int i = 1; i <= numCols; i += 1) {
                        row.add (rs.getObject (i));
                    }
                    rows.add (row);
                }

                results.put ("RESULTS", rows);
                results.put ("SQL", query);
            } catch (Exception e) {
                // The cause's message is preferred because it usually holds the database's own
                // error text. On error, RESULTS and SQL are not set.
                if (e.getCause () == null) {
                    results.put ("ERROR", e.getMessage ());
                } else {
                    results.put ("ERROR", e.getCause ().getMessage ());
                }
            }

            mif.setResultMap (results);
            
	    } catch (Exception e) {
	        logger.error ("Error: " + e);
	        e.printStackTrace ();
	        ActionErrors ae = new ActionErrors ();
	        ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
	        return ae;
	    } finally {
	        try {
	            if (action != null) action.disconnect ();
	        } catch (Exception e) {
	            logger.error (e);
	        }
	    }
	    
	    logger.debug ("testFilterQuery() completed successfully");
	    return null;
    }
	
    /**
     * Same test as above, but driven by the model. Substitution runs only when refresh on user
     * creation is enabled, and the query runs on the model's source.
     */
    @SuppressWarnings ("unchecked")
    public static ActionErrors testFilterQuery (MIForm form, SqlSourceFilterModel model, Map <String, Object> results)
    {
        String query = null;
        DBAction action = null;
        ResultSet rs = null;
        
        logger.debug ("Entering testFilterQuery()");
        
        try {
            query = model.getSqlQuery ();
            Integer filterSource = model.getSqlQuerySource ();
            
            // If the filter refreshes on user creation do key-substitutions
            if (model.isRefreshOnUserCreationEnabled ()) {
                Pattern pattern = Pattern.compile ("\\?(USERID|EMAIL|YFPERSONID)\\?");
                Matcher m = pattern.matcher (query);
                StringBuffer sql = new StringBuffer ();
                String key = null;
                
                int index = 0;
                while (m.find ()) {
                    sql.append (query.substring (index, m.start ()));
                    
                    key = m.group (1);
                    String value = (String) form.getFilterParameters ().get (key);
                    if ("USERID".equals (key) ||
                        "EMAIL".equals (key)) {
                        sql.append (UtilString.toSQL ("VARCHAR", value, filterSource));
                    } else if ("YFPERSONID".equals (key)) {
                        sql.append (UtilString.toSQL ("INTEGER", value, filterSource));
                    }
                    
                    index = m.end ();
                }
                sql.append (query.substring (index));
                
                query = sql.toString ();
            }

            action = new DBAction (null, filterSource, "Testing Source Filter SQL", false);
            
            action.setStmtString (query);
            // The caller owns this map. It is cleared so that keys left from an earlier test, such
            // as ERROR, cannot survive a successful run.
            results.clear ();
            
            try {
                rs = action.doSelect (20);
                ResultSetMetaData md = rs.getMetaData ();
                int numCols = md.getColumnCount ();
                ArrayList row = new ArrayList ();
                
                for (int i = 1; i <= numCols; i++) {
                    row.add (md.getColumnName (i));
                }
                
                ArrayList rows = new ArrayList ();
                rows.add (row);
                
                while (rs.next ()) {
                    row = new ArrayList ();
                    for (int i = 1; i <= numCols; i += 1) {
                        row.add (rs.getObject (i));
                    }
                    rows.add (row);
                }

                results.put ("RESULTS", rows);
                results.put ("SQL", query);
            } catch (Exception e) {
                if (e.getCause () == null) {
                    results.put ("ERROR", e.getMessage ());
                } else {
                    results.put ("ERROR", e.getCause ().getMessage ());
                }
            }
        } catch (Exception e) {
            
            logger.error ("Error: " + e);
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
            return ae;
        } finally {
            try {
                if (action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }
        
        logger.debug ("testFilterQuery() completed successfully");
        return null;
    }
	
	public static ActionErrors loadSourceFilters (MIForm mif)
	{
	    return loadSourceFilterState (null, mif.getRvsb (), mif.getSourceFilters (), mif.getTextMap (), mif.getScheduleMap ());
	}
	
	/**
	 * Refills the given collections in place so the caller's form objects see the new state. A
	 * null collection is replaced by a local one whose contents are then lost. When a DBAction is
	 * passed in, it is reused and left open; otherwise one is opened here and closed.
	 */
	private static ActionErrors loadSourceFilterState (DBAction action, ReportViewSourceBean rvsb,
	        List <ReportTaskBean> sourceFilters,
			Map <Integer, TextEntityBean> textMap,
			Map <Integer, TaskScheduleBean> scheduleMap)
	{
		boolean connected = action != null?true:false;
		
		logger.debug ("Entering loadSourceFilters()");

        try {
            if (!connected) {
                action = new DBAction ();
            }
            TextProcess textProc = new TextProcess  ();
            ReportTaskManager rtm = new ReportTaskManager ();
            TaskScheduleManager tsm = new TaskScheduleManager ();
            
            if (sourceFilters == null) sourceFilters = new ArrayList <ReportTaskBean> ();
            else sourceFilters.clear ();
            
            if (textMap == null) textMap = new HashMap <Integer, TextEntityBean> ();
            else textMap.clear ();
            
            if (scheduleMap == null) scheduleMap = new HashMap <Integer, TaskScheduleBean> ();
            else scheduleMap.clear ();
            
            sourceFilters.addAll (rtm.selectReportTasks (action,
            		"SOURCEFILTER",
            		"REPORTVIEWSOURCE",
            		rvsb.getSourceId ()));
            
            List <TaskScheduleBean> tsbs = null;
            int i;
            ArrayList<Integer> filterScheduleTextIds = new ArrayList<Integer> ();
            
            for (i = sourceFilters.size () - 1; i >= 0; i--) {
                ReportTaskBean rtb = sourceFilters.get(i);                
            	boolean isSchedule = "SCHEDULE".equals (rtb.getRunType ()); 
            	boolean isReport = "REPORT".equals (rtb.getRunType ());
            	if (isSchedule || isReport) {
	            	// Only SQL schedules have filter text to load
            		if (isSchedule) {
            			// Only SCHEDULE filters keep filter SQL as text. REPORT filters store a
            			// report id in the same field, so those ids must not be loaded as text.
            			filterScheduleTextIds.add (rtb.getTextId ());
            		}
        			tsbs = tsm.selectTaskSchedules (action,
        						"SOURCEFILTER",
        						"REPORTTASKID",
        						rtb.getTaskId ());
	            } else if ("MANUAL".equals (rtb.getRunType ()) ||
	            		"UPLOAD".equals (rtb.getRunType ())) {
            		tsbs = tsm.selectTaskSchedules (action,
            				"SOURCEFILTER_UPDATE_REMINDER",
            				"REPORTTASKID",
            				rtb.getTaskId ());
            	}

            	// Only the first schedule found for a task is kept.
            	if (tsbs != null && tsbs.size () != 0) {
            		scheduleMap.put (rtb.getTaskId (), tsbs.get (0));
            	}
            }
            
            // All schedule texts are loaded in one call after the loop.
            ActionErrors ae = textProc.loadText (action, filterScheduleTextIds, textMap);
        	if (ae != null) { return ae; }
        	
        } catch (Exception e) {
            logger.error ("Error: " + e);
            e.printStackTrace ();
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
            return ae;
        } finally {
            try {
                if (!connected && action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }

        logger.debug ("loadSourceFilters() completed successfully");
        return null;
	}
	
    public static ActionErrors loadExistingFilters (Integer userId, Integer orgId, ArrayList existingFilterList, Map memberMap) {

      DBAction action = null;
    
      logger.debug ("Entering loadExistingFilters()");
 
      try {
        action = new DBAction ();
        ReportSourceFilterManager fm   = new ReportSourceFilterManager ();
        
        // The list is cleared before the select, so it is left empty if the select fails.
        existingFilterList.clear ();
        existingFilterList.addAll (fm.selectPersonFilters (action, userId, orgId, memberMap));

      } catch (Exception e) {
        logger.error ("Error: " + e);
        e.printStackTrace ();
        ActionErrors ae = new ActionErrors ();
        ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
        return ae;
      } finally {
        try {
          if (action != null) action.disconnect ();
        } catch (Exception e) {
          logger.error (e);
        }
      }
      
      logger.debug ("loadExistingFilters() completed successfully");
      return null;
    }
	
    /**
     * Rebuilds the access filters for the form's task and commits once at the end. An
     * ActionErrorsException returns its own errors as they are, without logging.
     */
    public static ActionErrors refreshAccessFilters (MIForm mif)
    {
        DBAction action = null;
        
        logger.debug ("Entering refreshAccessFilters()");
        
        try {
            action = new DBAction ();
            ReportTaskBean rtb = mif.getRtb ();
            
            if ("SCHEDULE".equals (rtb.getRunType ())) {
            	// SCHEDULE filters name their source view in this parameter. If it is missing or
            	// not a number, parsing throws and the result is error.process.save. If the view
            	// is not found, nothing is refreshed and the call still succeeds.
            	Integer viewId = Integer.parseInt ((String) mif.getRtbParameters ().get ("SOURCEFILTER_SQL_SOURCEID"));
            	ReportViewSourceBean rvsb = ViewCache.getInstance ().getSourceBean (action, viewId);
            	if (rvsb != null) {
            		refreshSqlAccessFilter (mif.getRtb (), null, rvsb.getIpOrg (), rvsb);
            	}
            } else {
	            // If refreshcode is OVERWRITE, delete all previous source filters for this view.
	            if ("OVERWRITE".equals (rtb.getRefreshCode ())) {
	                // Old filters are deleted in the same transaction as the new ones are
	                // inserted, so both are committed together.
	                ActionErrors ae = deleteTaskSourceFilters (action, rtb);
	                if (ae != null) {
	                    return ae;
	                }
	            }
	            
	            Iterator iter = null;
	            
	            if ("MANUAL".equals (rtb.getRunType ())) {
	                iter = new RefCodeIterator (mif.getManualFilterList ());
	            } else if ("UPLOAD".equals (rtb.getRunType ())) {
	                iter = new CsvFileIterator (mif.getUpload ());
	            } else if ("REPORT".equals (rtb.getRunType ())) {
	                iter = openSourceFilterIterator (action, rtb);
	            }
	            
	            // Any other run type leaves iter null and processes nothing, but still commits.
	            if (iter != null)
	               processSourceFilters (action, mif.getRtb (), iter, true, null);
            }
            
            action.commit ();

        } catch (ActionErrorsException e) {
            return e.getErrors ();
        } catch (Exception e) {
            logger.error ("Error: " + e);
            e.printStackTrace ();
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.save"));
            return ae;
        } finally {
            try {
                if (action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }
        
        logger.debug ("refreshAccessFilters() completed successfully");
        return null;
    }
    
    
    /**
     * True when the party has at least one current class.
     */
    private static boolean hasCurrentIpClass (DBAction action, Integer ipId)
    throws Exception
    {
        IpClassManager icm = new IpClassManager ();
        IpClassBean icb = new IpClassBean ();
		icb.setIpId (ipId);
		
		List <IpClassBean> icbs = icm.selectCurrentIpClasss (action, icb);
		
		return icbs.size () > 0;
    }
}
