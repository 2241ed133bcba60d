package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
    private Map<Integer, ContentManagementBean> contentBeans = null;

    /**
     * Expects rows in the form:
     * 0: Person Id Type,
     * 1: Person Id,
     * 2: Reference Type,
     * 3: Reference
     *
     * Column 0 may be 'YFPERSONID', 'userid', 'user id' or 'email'; any other value is an
     * invalid identifier type.
     *
     * Column 0: Identifier Type
     * Column 1: Person Identifier
     * Column 2: Reference Type
     * Column 3: Reference Identifier
     *
     */
    public static void processSourceFilters(DBAction dba, ReportTaskBean task, Iterator it, boolean includeErrorRows,ArrayList<PersonSearchBean> pSearches) throws Exception {
        logger.debug("Entering processSourceFilters()");

        OrgCache oCache = OrgCache.getInstance();

        ReportViewSourceManager viewSourceMgr = new ReportViewSourceManager();
        ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
        PersonManager personMgr = new PersonManager();
        IpContactManager contactMgr = new IpContactManager();
        IpClassManager ipClassMgr = new IpClassManager();

        ReportViewSourceBean source = ViewCache.getInstance().getSourceBean(dba,task.getSubjectId());

        boolean isOlapSource = "XMLAOLAP".equals(source.getConnectionMethodCode()) || "MONDRIANOLAP".equals(source.getConnectionMethodCode()) || "MSOLAP".equals(source.getConnectionMethodCode());

        //get all of the filters for the source
        long startTime = 0, selectCost = 0, insertCost = 0;
        startTime = System.currentTimeMillis();
        ArrayList filters = sourceFilterMgr.selectReportSourceFilters(dba,task.getSubjectId(),null,null);
        selectCost = System.currentTimeMillis()-startTime;

        Map mFilters = new HashMap();
        RefCodeUtilBean refCode = null;
        for (int i=0;i<filters.size();i++) {
            ReportSourceFilterBean filter = (ReportSourceFilterBean)filters.get(i);
            // Existing filters are keyed as person|TYPE|ID in upper case so file rows match them
            // case-insensitively. For example, person 42, type "dept" and id "Sales" give
            // "42|DEPT|SALES". Rows at 270 and 281 must build the key the same way.
            mFilters.put(filter.getIpPerson()+"|"+filter.getInternalRefType().toUpperCase()+"|"+filter.getInternalRefId().toUpperCase(),filter);
        }

        //fetch ref code values so we can verify which keys are valid
        Map allRefCodes2 = new HashMap();
        Map allRefCodes3 = new HashMap();
        ArrayList orgRefCodes = null;
        orgRefCodes = oCache.getOrgRefCodes(source.getIpOrg(),"FILTERREFTYPE");
        refCode = null;
        for (int i=0;i<orgRefCodes.size();i++) {
            refCode = (RefCodeUtilBean)orgRefCodes.get(i);
            //uppercase for case-insensitive comparison
            allRefCodes2.put(refCode.getValue2().toUpperCase(),refCode);
            // Both maps point at the same bean. When two codes share an upper-cased value, the
            // later one in the list replaces the earlier.
            allRefCodes3.put(refCode.getValue3().toUpperCase(),refCode);
        }

        PersonBean person = null;
        IpClassBean ipClass = null;

        //cache personids we look up so if there are a ton of filter rows we don't end up hitting db
        //to look up everyone
        HashSet pids = new HashSet();
        HashMap emails = new HashMap();
        HashMap userids = new HashMap();
        if(pSearches!=null){
        	for(PersonSearchBean p: pSearches){
        		try{
       				// pids is filled first. If a person has no email, the exception skips their
       				// email and username entries, but their id still counts as preloaded.
       				pids.add(p.getIpPerson());
       				emails.put(p.getEmailAddress().toUpperCase(), p.getIpPerson());
        			userids.put(p.getUsername().toUpperCase(), p.getIpPerson());
        		}catch(Exception e){
        			//ignored, the person is looked up again below if needed
        		}
        	}
        }

        String[] fields;
        ReportSourceFilterBean filter = null;

        String sql = null;
        PreparedStatement ps = null;

        // SourceId and ReportTaskId are fixed for the whole run, so they are written into the SQL
        // once. Only person, reference type and reference id vary, which lets one prepared
        // statement serve every row.
        sql = "INSERT INTO ReportSourceFilter ("+
              "   SourceId, IpPerson, InternalRefType, ReportTaskId,\n"+
              "   InternalRefId ) VALUES (\n"+
              UtilString.toSQL(task.getSubjectId())+", ?, ?,"+UtilString.toSQL(task.getTaskId())+", ?)";

        startTime = System.currentTimeMillis();

        Integer pi;
        int ct = 0;
        // With includeErrorRows false, the first bad row throws ActionErrorsException and stops
        // the load. Rows already written on dba stay pending for the caller. With it true, bad
        // rows are skipped.
        while (it.hasNext()) {
            fields = (String[])it.next();
            // ct counts every row read, including skipped ones. It serves as the 1-based row
            // number in errors and as the "Inserts" figure in the log.
            ct++;

            pi=null;

            if (fields.length < 4) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"row has only "+fields.length+" fields."));
                continue;
            }

            // Rows with a blank person id or reference are skipped silently, even when
            // includeErrorRows is false.
            if (fields[1] == null || fields[1].trim().length() == 0) continue;
            if (fields[3] == null || fields[3].trim().length() == 0) continue;

            filter = new ReportSourceFilterBean();
            filter.setSourceId(task.getSubjectId());
            filter.setReportTaskId(task.getTaskId());

            if (fields[0] == null) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"missing Identifier Type."));
                else continue;
            } else {
                person = null;
                if ("YFPERSONID".equalsIgnoreCase(fields[0])) {
                	// A non-numeric or padded id such as " 42" throws NumberFormatException here.
                	// That exception is not turned into a row error, so it ends the load whatever
                	// includeErrorRows says.
                	pi = new Integer(fields[1]);
                	if(pi!=null && pids.contains(pi)){
                		//already known, nothing to look up
                	}else{//not among the preloaded people
                		pi= null;
                	}
                    // People not preloaded are read from the database. They count only if they
                    // have a current ip class. Found ids join pids so later rows for them skip the
                    // lookup.
                    if(pi==null && (person=personMgr.selectPerson(dba,Integer.valueOf(fields[1])))!=null){
        				if (person != null && !hasCurrentIpClass(dba, person.getIpPerson())) person = null;
        				if(person!=null){
        					pids.add(person.getIpPerson());
                    		pi = person.getIpPerson();	
                    	}else{
                    		pi=null;
                    	}
        			}
                	if(pi!=null){
            			filter.setIpPerson(pi);
            		}else{
            			if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
            					new ActionError("error.reports.source.filter.format",String.valueOf(ct),"couldn't find matching person."));
                    else continue;
            			
            		}
                } else if ("EMAIL".equalsIgnoreCase(fields[0])) {
                	// The email cache is keyed in upper case. It also holds ip class matches from
                	// below, so a repeated address never repeats either lookup.
                	pi = (Integer)emails.get(fields[1].toUpperCase());//try the fast way.
                	if(pi==null && (pi =contactMgr.findPersonByEmail(dba,fields[1]))!=null){//look for email
        				if (pi != null && !hasCurrentIpClass(dba,  pi)) pi=null;
        				if(pi!=null){	
        					emails.put(fields[1].toUpperCase(),pi);
        				}
        			}
                	//check ip_class for non-people entities if the first pass for a person found nothing
                    if(pi==null && (ipClass = ipClassMgr.findIpClass(dba,fields[1],true))!=null){
        				if(pi==null && ipClass!=null){
        					pi = ipClass.getIpId();
        					emails.put(fields[1].toUpperCase(),pi);
        				}
        			}
                    if(pi!=null){
            			filter.setIpPerson(pi);
            		}else{
            			if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                            new ActionError("error.reports.source.filter.format",String.valueOf(ct),"couldn't find matching email address."));
                        else continue;
            		}
                }else if("USERID".equalsIgnoreCase(fields[0]) || "USER ID".equalsIgnoreCase(fields[0])){
                	// User ids resolve only from the preloaded searches or from an ip class. There
                	// is no person lookup by username.
                	pi = (Integer)userids.get(fields[1].toUpperCase());
                	//check ip_class for non-people entities if the first pass for a person found nothing
                    if(pi==null && (ipClass = ipClassMgr.findIpClass(dba,fields[1],true))!=null){
        				if(pi==null && ipClass!=null){
        					pi = ipClass.getIpId();
        					userids.put(fields[1].toUpperCase(),pi);
        				}
        			}
                    if(pi!=null){
            			filter.setIpPerson(pi);
            		}else{
            			if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                            new ActionError("error.reports.source.filter.format",String.valueOf(ct),"couldn't find matching User Id."));
                        else continue;
            		}
                } else {
                    if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                        new ActionError("error.reports.source.filter.format",String.valueOf(ct),"invalid Identifier Type."));
                    else continue;
                }
            }

            if (fields[2] == null || fields[2].trim().length() == 0) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"missing Reference Type."));
                else continue;                
            } else {
                //reverse lookup the value 2 for this
                refCode = (RefCodeUtilBean)allRefCodes2.get(fields[2].toUpperCase());
                //try value 3
                if (refCode == null) refCode = (RefCodeUtilBean)allRefCodes3.get(fields[2].toUpperCase());

                if (refCode == null) {
                    if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                            new ActionError("error.reports.source.filter.format",String.valueOf(ct),"invalid Reference Type."));
                    else continue;                    
                } else {
                    // The stored type is always value2, even when the row matched on value3. This
                    // keeps keys consistent with filters already saved.
                    filter.setInternalRefType(refCode.getValue2());
                    filter.setInternalRefId(fields[3]);
                } //end ref type validation
            } //end ref check

            if (filter.getInternalRefId() == null || filter.getInternalRefId().trim().length() == 0) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"missing Reference Id."));
                else continue;
            }

            //prepare insert if not done
            if (ps == null) {
                // The statement is prepared on the first valid row only, so a file with no valid
                // rows never prepares it.
                ps = dba.prepareStatement(sql);
            }
            ps.clearParameters();

            ps.setInt(1,filter.getIpPerson());
            ps.setString(2,filter.getInternalRefType());
            ps.setString(3,filter.getInternalRefId());

            // A combination already stored for this source is updated rather than inserted again.
            ReportSourceFilterBean current = (ReportSourceFilterBean)mFilters.get(
                        filter.getIpPerson()+"|"+filter.getInternalRefType().toUpperCase()+"|"+filter.getInternalRefId().toUpperCase());
            //if this combination doesn't exist, insert it
            if (current == null) {
                ps.executeUpdate();
            } else {
                //same ids, update just in case the value changed
                sourceFilterMgr.updateReportSourceFilter(dba,filter);
            }

            //seed cache so we don't have duplicates in file
            mFilters.put(filter.getIpPerson()+"|"+filter.getInternalRefType().toUpperCase()+"|"+filter.getInternalRefId().toUpperCase(),filter);
        }

        insertCost = System.currentTimeMillis()-startTime;

        logger.debug("Source Filter Task: "+task.getTaskId()+" Source Id: "+task.getSubjectId()+
                " Existing Select: "+selectCost+"ms"+
                " Inserts: "+ct+" Insertion Time: "+insertCost+"ms ");

        logger.debug("processSourceFilters() completed successfully");
    }
		public static ActionErrors deleteSourceFilters(DBAction dba, ArrayList<ReportTaskBean> tasks){
        // A connection is opened, committed and disconnected only when the caller passes none. A
        // caller-supplied dba is left for the caller to commit.
        int newDba = dba==null?1:0;
        ActionErrors errors = null;

        try {
            if (newDba==1) dba = new DBAction();
            ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
            ReportTaskManager taskMgr = new ReportTaskManager();
            ReportTaskBean task = null;
            // All tasks in one call share the same end date.
            java.sql.Date endDate = new java.sql.Date(System.currentTimeMillis());
            for (int i=0;i<tasks.size();i++) {
                task = tasks.get(i);
                sourceFilterMgr.deleteReportSourceFilters(dba, task.getSubjectId(), task.getTaskId());
                // Tasks are kept and marked DELETED with an end date. Only their filter rows are
                // removed.
                task.setEndDate(endDate);
                task.setStatusCode("DELETED");
                taskMgr.updateReportTask(dba, task);
            }
            if (newDba==1) dba.commit();

        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dba!=null && newDba==1) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
		return null;
	}
	public static ActionErrors deleteSourceFilters(SessionBean sb, MIForm frm) {
		Map<Integer, TaskScheduleBean> scheduleMap =frm.getScheduleMap();
		String tasks[] = frm.getChk();
		List<ReportTaskBean> tasksForDeletion =new ArrayList<ReportTaskBean>();
        int idx;
        for (String t : tasks) {
                // Each checked value is an index into the form's source filter list. A non-numeric
                // value throws here, before anything is deleted.
                idx = Integer.parseInt(t);
                tasksForDeletion.add((ReportTaskBean)frm.getSourceFilters().get(idx));
        }
		// With a null dba, a new connection is opened and committed for this delete.
		return deleteSourceFiltersAndTasks(null, sb, tasksForDeletion, scheduleMap);
	}
	
	public static ActionErrors deleteSourceFilters(DBAction dba, SessionBean sb, ReportViewSourceBean reportSource) {
		
		ArrayList<ReportTaskBean> tasks = new ArrayList<ReportTaskBean>();
		Map<Integer, TaskScheduleBean> scheduleMap = new HashMap<Integer, TaskScheduleBean>();
		ActionErrors errs = loadSourceFilterState(dba, reportSource, tasks, null, scheduleMap);
		// A load error stops the delete before anything is removed.
		if(errs!=null) return errs;//dip out if any errors
		return deleteSourceFiltersAndTasks(dba, sb, tasks, scheduleMap);
	}

	private static ActionErrors deleteSourceFiltersAndTasks(DBAction dba, SessionBean sb, Collection<ReportTaskBean> tasks, Map<Integer, TaskScheduleBean> scheduleMap) {
		TaskScheduleBean schedule = null;
		int newDba = dba==null?1:0;

        logger.debug("Entering deleteSourceFilters()");

		try {
            if (newDba==1) dba = new DBAction();
            ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
            ReportTaskManager taskMgr = new ReportTaskManager();
            TaskScheduleManager scheduleMgr = new TaskScheduleManager();
            java.sql.Date endDate = new java.sql.Date(System.currentTimeMillis());
            List<Integer> removedSchedules = new ArrayList<Integer>();
            for (ReportTaskBean task : tasks) {
                sourceFilterMgr.deleteReportSourceFilters(dba, task.getSubjectId(), task.getTaskId());
                task.setEndDate(endDate);
                task.setStatusCode("DELETED");
                taskMgr.updateReportTask(dba, task);
                // Schedules are keyed by task id. A task without one simply has no schedule to
                // delete.
                schedule = scheduleMap.get(task.getTaskId());
                if (schedule != null) {
                    scheduleMgr.deleteTaskSchedule(dba, schedule);
                    removedSchedules.add(task.getTaskId());
                }
                // Activity stream entries are marked on the same connection, so they commit or
                // fail together with the task changes.
                ActivityStreamProcess.markAllTasksDeletedForContent(dba, ActivityCommentModel.SourceTypeCode.SYSTEM,
                        task.getTaskId(), sb, null, true);
            }
            if (newDba==1) dba.commit();

            //only drop the schedules from the map once the deletion has been committed
            for (Integer taskId : removedSchedules) {
                scheduleMap.remove(taskId);
            }
        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (newDba==1 && dba!=null) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("deleteSourceFilters() completed successfully");
		return null;
	}

	/**
	 * Only the filter rows are deleted. The task row itself is not updated.
	 */
	public static ActionErrors deleteTaskSourceFilters(DBAction dba, ReportTaskBean task) {
		int newDba = dba==null?1:0;

        logger.debug("Entering deleteSourceFilters()");

		try {
            if (newDba==1) dba = new DBAction();
            ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
            ReportTaskManager taskMgr = new ReportTaskManager();
            java.sql.Date endDate = new java.sql.Date(System.currentTimeMillis());
            sourceFilterMgr.deleteReportSourceFilters(dba, task.getSubjectId(), task.getTaskId());
            if (newDba==1) dba.commit();
        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (newDba==1 && dba!=null) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("deleteSourceFilters() completed successfully");
		return null;
	}

	public static ActionErrors saveDataSourceDetails(ReportViewSourceBean source) {
		DBAction dba = null;

        logger.debug("Enerting saveDataSourceDetails()");

		try {
            dba = new DBAction();
            ReportViewSourceManager viewSourceMgr = new ReportViewSourceManager();
            AccessLevelManager accessMgr = new AccessLevelManager();
            String eventCode = null;
            // 1 updates the source and 2 inserts a new one. Any other value writes nothing, but
            // the flag is still reset and the connection committed.
            switch (source.getEBChangeStat()) {
                case 1:
                    viewSourceMgr.updateReportViewSource(dba, source);
                    //connection details may have changed, drop the pooled connections
                    DBConnectionManager.getInstance().closePool(source.getSourceId());
                    eventCode = "SOURCEEDIT";
                    break;
                case 2:
                    // The new id comes from the sequence on the same connection, before the insert
                    // that uses it.
                    source.setSourceId(SeqManager.getNextObjectiveId(dba));
                    viewSourceMgr.insertReportViewSource(dba, source);
                    eventCode = "SOURCECREATE";
                    break;
                default:
                    break;
            }
            // The flag is reset so a repeated save of this bean neither updates nor inserts again.
            source.resetEBChangeStat();
            dba.commit();
        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dba!=null) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("saveDataSourceDetails() completed successfully");
		return null;
	}
}
