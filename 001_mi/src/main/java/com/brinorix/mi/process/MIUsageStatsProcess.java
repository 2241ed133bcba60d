/*
 * Computes usage figures for management reporting: the licensed user total, counts of logins and
 * of dashboard and report reads, per-day series, and the people who ran a given report, dashboard
 * or storyboard. Most figures start from EventCache events since a GMT instant 30 days back,
 * selected by type code, event code and content ids, and are then reduced to a count, a set of
 * distinct ids or per-day buckets. Methods that need database lookups open a DBAction, use report
 * group or header managers to choose the ids, and disconnect it in finally. Failures are logged
 * and yield 0 or null. generateSparklineString sums a daily series into bars for display.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EventBean;
import com.brinorix.data.PersonBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.EventCache;
import com.brinorix.util.EventFilter;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.StandardEventFilter;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIUsageStatsProcess
{
	private final static Logger logger = Logger.getLogger(MIUsageStatsProcess.class.getName());
	
	/**
	 * Returns the sum of the licence's consumer and writer counts. Any exception, including a null
	 * count, is logged and the method returns 0.
	 */
	public static int loadUserCount()
	{
		logger.debug("Entering loadUserCount()");
		
		int userCount = 0;
		
		Object manager = null;
		
		try
		{
			LicenceControl lic = LicenceControl.getInstance();
			userCount = lic.getConsumers().intValue() + lic.getWriters().intValue();
			
		}
		catch(Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
	
		logger.debug("loadUserCount() completed successfully");
		
		return userCount;
	}
	
	/**
	 * Counts every USERACCESS/LOGIN event from 30 days ago onward. Each matching event adds one,
	 * so a user who logs in twice counts twice. The end bound is passed as null.
	 */
	public static int loadUniqueLoginCount()
	{
		// The window starts at the current instant in GMT minus 30 days, so it keeps the time of
		// day and does not start at midnight.
		Calendar fromcal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		fromcal.add(Calendar.DAY_OF_YEAR, -30);
		
		BigDecimal fromDt = i4DateTime.getAsYYMMDDhhmmss(fromcal);
		
		EventCache ec = EventCache.getInstance();
		
		List<EventBean> events = ec.getEvents(fromDt, null, new StandardEventFilter("USERACCESS", "LOGIN", null, null, null));
		
		return events.size();
	}
	
	/**
	 * Builds a per-day series of USERACCESS/LOGIN event counts, oldest day first, covering the
	 * same 30-day window as loadUniqueLoginCount.
	 */
	public static Collection<Integer> loadUniqueLoginCountByDate()
	{
		logger.debug("Entering loadUniqueLoginCount()");

		Calendar fromcal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		fromcal.add(Calendar.DAY_OF_YEAR, -30);
		
		BigDecimal fromDt = i4DateTime.getAsYYMMDDhhmmss(fromcal);
		
		EventCache ec = EventCache.getInstance();
		
		List<EventBean> events = ec.getEvents(fromDt, null, new StandardEventFilter("USERACCESS", "LOGIN", null, null, null));
		
		// Keys are the string form of each event's date. A day's bucket is found below only if
		// that string equals the yyyy-MM-dd text of the GMT day.
		Map<String, Integer> counts = new HashMap<String, Integer>();
		
		for(EventBean event : events)
		{
			Integer c = counts.get(event.getEventDate().toString());
			
			if(c == null)
				c = Const.ZERO;
			
			counts.put(event.getEventDate().toString(), new Integer(c.intValue() + 1));
		}

		List<Integer> result = new ArrayList<Integer>();
		
		// Taken after the events are fetched, so the loop below runs from the window start up to
		// this later instant.
		Calendar tocal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat callDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// The formatter must use GMT like the calendars. Otherwise days near midnight would format
		// to a neighbouring date and miss their bucket.
		callDateFormat.setTimeZone(tocal.getTimeZone());
		
		// fromcal steps one day at a time from now-30d. If fromcal was taken at 10:00:00.000 and
		// tocal at 10:00:00.050, the steps at now-30d through now-1d all pass, and so does the
		// step at exactly 10:00:00.000 today. That gives 31 entries. If both were taken in the
		// same millisecond, there are 30. Days with no bucket add 0.
		while(fromcal.before(tocal))
		{
			Integer count = counts.get(callDateFormat.format(fromcal.getTime()));
			if(count == null)
				count = Const.ZERO;
			
			result.add(count);
			
			fromcal.add(Calendar.DAY_OF_YEAR, 1);
		}

		
		return result;
	}

	/**
	 * Counts the distinct OPEN report groups that received at least one REPORT/DASHBOARD event in
	 * the last 30 days. The result stays 0 if any step throws.
	 */
	public static int loadUniqueDashboardReadCount()
	{
		logger.debug("Entering loadUniqueDashboardReadCount()");
		
		int count = 0;
    	
    	DBAction action = null;
    	
    	Object manager = null;
    	
    	try
    	{
    		action = new DBAction();

    		ReportGroupManager rgm = new ReportGroupManager();
    		
    		// Only groups in the OPEN state count. Reads of other groups are dropped at the
    		// containment check below.
    		ArrayList<ReportGroupBean> rgs = rgm.selectReportGroups(action, "OPEN");

    		HashSet<Integer> groupIds = new HashSet<Integer>();
    		
    		for(ReportGroupBean rg : rgs)
    			groupIds.add(rg.getGroupId());
    		
    		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    		
    		Calendar thirtydaysago = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    		
    		// Calendar.add on DAY_OF_MONTH carries into earlier months, so this is the same 30-day
    		// step back as DAY_OF_YEAR.
    		thirtydaysago.add(Calendar.DAY_OF_MONTH, -30);
    		
    		EventCache ec = EventCache.getInstance();

			StandardEventFilter filter = new StandardEventFilter("REPORT", "DASHBOARD", null, null, null);

    		List<EventBean> events = ec.getEvents(i4DateTime.getAsYYMMDDhhmmss(thirtydaysago), i4DateTime.getAsYYMMDDhhmmss(now), filter);

    		HashSet<Integer> dashIds = new HashSet<Integer>();
    		
    		for(EventBean event : events)
    		{
    			// The dashboard id comes from the event's "dashboardid" data entry. A missing or
    			// non-numeric value throws, and the catch then leaves count at 0.
    			Integer gid = Integer.valueOf(event.getEventDataValue("dashboardid"));
    			
    			if(groupIds.contains(gid))
    				dashIds.add(gid);
    		}
    		
			// Duplicates collapse in the set. Ten reads of group 7 and one of group 9 give 2.
			count = dashIds.size();
    		
    	}catch(Exception e)
    	{
	    	logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    	}
    	finally
    	{
    		// The connection is closed whether or not the lookup failed. A failing disconnect is
    		// only logged, so it does not replace the result.
    		try
    		{
	    		if(action != null)
	    			action.disconnect();
    		}
    		catch(Exception e)
    		{
    			logger.error(e, e);
    		}
    	}
		
		logger.debug("loadUniqueDashboardReadCount() completed successfully");

		return count;
	}

	/**
	 * Per-day read counts for one dashboard, in the same day layout as loadUniqueLoginCountByDate.
	 * dashboardId must be non-null, because the filter calls equals on it.
	 */
	public static Collection<Integer> loadUniqueDashboardReadCountByDate(final Integer dashboardId)
	{
		logger.debug("Entering loadUniqueDashboardReadCountByDate()");

		Calendar fromcal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		fromcal.add(Calendar.DAY_OF_YEAR, -30);
		
		BigDecimal fromDt = i4DateTime.getAsYYMMDDhhmmss(fromcal);
		
		EventCache ec = EventCache.getInstance();
		
		// The inline filter matches on the event's reference id, whereas the count methods filter
		// by content id through StandardEventFilter.
		List<EventBean> events = ec.getEvents(fromDt, null, new EventFilter(){

			@Override
			public boolean accept(EventBean event)
			{
				return "REPORT".equals(event.getEventTypeCode()) 
						&& "DASHBOARD".equals(event.getEventCode())
						&& dashboardId.equals(event.getReferenceId());
			}
		});

		Map<String, Integer> counts = new HashMap<String, Integer>();
		
		for(EventBean event : events)
		{
			Integer c = counts.get(event.getEventDate().toString());
			
			if(c == null)
				c = Const.ZERO;
			
			counts.put(event.getEventDate().toString(), new Integer(c.intValue() + 1));
		}

		List<Integer> result = new ArrayList<Integer>();
		
		Calendar tocal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat callDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		callDateFormat.setTimeZone(tocal.getTimeZone());
		
		// Same day walk as above: oldest day first, one entry per day, and missing days read as 0.
		while(fromcal.before(tocal))
		{
			Integer count = counts.get(callDateFormat.format(fromcal.getTime()));
			if(count == null)
				count = Const.ZERO;
			
			result.add(count);
			
			fromcal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		logger.debug("loadUniqueDashboardReadCountByDate() completed successfully");
		
		return result;
	}

	/**
	 * For one dashboard, maps each reading source id to its own per-day series of read counts. All
	 * lists have the same length and day order.
	 */
	public static Map<Integer, List<Integer>> loadUniqueDashboardReadForUsers(final Integer dashboardId)
	{
		logger.debug("Entering loadUniqueDashboardReadCountByDate()");

		Calendar fromcal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		fromcal.add(Calendar.DAY_OF_YEAR, -30);
		
		BigDecimal fromDt = i4DateTime.getAsYYMMDDhhmmss(fromcal);
		
		EventCache ec = EventCache.getInstance();
		
		List<EventBean> events = ec.getEvents(fromDt, null, new EventFilter(){

			@Override
			public boolean accept(EventBean event)
			{
				return "REPORT".equals(event.getEventTypeCode()) 
						&& "DASHBOARD".equals(event.getEventCode())
						&& dashboardId.equals(event.getReferenceId());
			}
		});

		// Outer key is the event's source id. The inner map holds counts keyed by the event date
		// string, as in the single-series methods.
		Map<Integer, Map<String, Integer>> counts = new HashMap<Integer, Map<String, Integer>>();
		
		for(EventBean event : events)
		{
			Map<String, Integer> datecounts = counts.get(event.getIpSource()); 
			
			if(datecounts == null)
			{
				datecounts = new HashMap<String, Integer>();
				counts.put(event.getIpSource(), datecounts);
			}
			
			Integer c = datecounts.get(event.getEventDate().toString());
			
			if(c == null)
				c = Const.ZERO;
			
			datecounts.put(event.getEventDate().toString(), c.intValue() + 1);
		}

		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();
		
		Calendar tocal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat callDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		callDateFormat.setTimeZone(tocal.getTimeZone());
		
		while(fromcal.before(tocal))
		{
			String dt = callDateFormat.format(fromcal.getTime());
			
			// On each day, every source seen at least once gets an entry, 0 if it had no read that
			// day. This keeps each list aligned with the day index. A source with reads only on
			// day 3 gets [0,0,1,0,...].
			for(Integer userId : counts.keySet())
			{
				List<Integer> usercounts = result.get(userId);
				
				if(usercounts == null)
				{
					usercounts = new ArrayList<Integer>();
					result.put(userId, usercounts);
				}
			
				// If no event matched, the outer map is empty and the method returns an empty map.
				Integer count = counts.get(userId).get(dt);
				
				if(count == null)
					count = Const.ZERO;
				
				usercounts.add(count);
			}
			
			fromcal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		logger.debug("loadUniqueDashboardReadCountByDate() completed successfully");
		
		return result;
	}


	/**
	 * Counts OPEN report groups, skipping those whose group type code is SUBTAB. A failure leaves
	 * the count at 0.
	 */
	public static int loadActiveDashboardCount()
	{
		logger.debug("Entering loadActiveDashboardCount()");
		
		int count = 0;
		
		DBAction action = null;
		
		Object manager = null;
		
		try
		{
			action = new DBAction();
			
			ReportGroupManager rgm = new ReportGroupManager();
			
			ArrayList<ReportGroupBean> rgs = rgm.selectReportGroups(action, "OPEN");
			
			for(ReportGroupBean rg : rgs)
			{
				if("SUBTAB".equals(rg.getGroupTypeCode()))
					continue;
				
				count++;
			}
		}
		catch(Exception e)
		{
			logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if(action != null)
					action.disconnect();
			}catch(Exception e)
			{
				logger.error(e, e);
			}
		}
	
		logger.debug("loadActiveDashboardCount() completed successfully");
		
		return count;
	}
	
	/**
	 * Counts the distinct content ids among REPORT/RPTRUN events in the last 30 days. The events
	 * are restricted to the report ids returned by selectReportIds.
	 */
	public static int loadUniqueReportReadCount()
	{
		logger.debug("Entering loadUniqueReportReadCount()");

		int count = 0;
    	
    	DBAction action = null;
    	
    	Object manager = null;
    	
    	try
    	{
    		action = new DBAction();

    		ReportHeaderManager rhm = new ReportHeaderManager();
    		ArrayList<Integer> reportids = rhm.selectReportIds(action);

    		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    		
    		Calendar thirtydaysago = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    		
    		thirtydaysago.add(Calendar.DAY_OF_YEAR, -30);
    		
    		EventCache ec = EventCache.getInstance();

			// The report id list goes in the content-id slot of the filter, and the distinct set
			// below is built from getContentId.
			StandardEventFilter filter = new StandardEventFilter("REPORT", "RPTRUN", null, reportids, null);

    		List<EventBean> events = ec.getEvents(i4DateTime.getAsYYMMDDhhmmss(thirtydaysago), i4DateTime.getAsYYMMDDhhmmss(now), filter);

    		Set<Integer> contentIds = new HashSet<Integer>();
    		
    		for(EventBean event : events)
    			contentIds.add(event.getContentId());
    		
			count = contentIds.size();
    		
    	}catch(Exception e)
    	{
	    	logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    	}
    	finally
    	{
    		try
    		{
	    		if(action != null)
	    			action.disconnect();
    		}
    		catch(Exception e)
    		{
    			logger.error(e, e);
    		}
    	}
		
		logger.debug("loadUniqueReportReadCount() completed successfully");

		return count;
	}

	/**
	 * Delegates the count to ReportHeaderManager and manages only the connection. It returns 0 on
	 * any failure.
	 */
	public static int loadActiveReportCount()
	{
		logger.debug("Entering loadActiveReportCount()");

		int count = 0;
    	
    	DBAction action = null;
    	
    	Object manager = null;
    	
    	try
    	{
    		action = new DBAction();

    		ReportHeaderManager rhm = new ReportHeaderManager();

    		count = rhm.countActiveReportHeaders(action);
    		
    	}catch(Exception e)
    	{
	    	logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    	}
    	finally
    	{
    		try
    		{
	    		if(action != null)
	    			action.disconnect();
    		}
    		catch(Exception e)
    		{
    			logger.error(e, e);
    		}
    	}
		
		logger.debug("loadActiveReportCount() completed successfully");

		return count;
	}
	
	/**
	 * Shared daily series builder. It selects events by type, event code and content ids from 30
	 * days ago, buckets them by event date string, and walks the GMT days as in the public by-date
	 * methods.
	 */
	private static Collection<Integer> countEventsByDate(String eventType, String contentType, List<Integer> contentIds)
	{
		Calendar fromcal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		fromcal.add(Calendar.DAY_OF_YEAR, -30);
		
		EventCache ec = EventCache.getInstance();
		
		StandardEventFilter filter = new StandardEventFilter(eventType, contentType, null, contentIds, null);

		// Only the start bound is given here. The end is null, as in the other by-date series.
		List<EventBean> events = ec.getEvents(i4DateTime.getAsYYMMDDhhmmss(fromcal), null, filter);

		Map<String, Integer> counts = new HashMap<String, Integer>();
		
		for(EventBean event : events)
		{
			Integer c = counts.get(event.getEventDate().toString());
			
			if(c == null)
				c = Const.ZERO;
			
			counts.put(event.getEventDate().toString(), c.intValue() + 1);
		}

		List<Integer> result = new ArrayList<Integer>();
		
		Calendar tocal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat callDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		callDateFormat.setTimeZone(tocal.getTimeZone());
		
		// The result has 30 or 31 entries, depending on whether tocal is later than fromcal by at
		// least a millisecond.
		while(fromcal.before(tocal))
		{
			Integer count = counts.get(callDateFormat.format(fromcal.getTime()));
			if(count == null)
				count = Const.ZERO;
			
			result.add(count);
			
			fromcal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return result;
		
	}
	
	/**
	 * Daily run counts summed over every report header that shares the given report's org and
	 * publish UUID. This pools runs across all of those report ids. Returns null if any lookup
	 * throws.
	 */
	public static Collection<Integer> loadReportRunCount(ReportHeaderBean r)
	{
		DBAction action = null;
		
		try
		{
			action = new DBAction();
			
			ReportHeaderManager m = new ReportHeaderManager();
			// r must be non-null. Its org and publish UUID choose the sibling headers.
			List<ReportHeaderBean> reports = m.selectReportHeaders(action, r.getIpOrg(), r.getPublishUUID());
				
			List<Integer> reportIds = new ArrayList<Integer>();
			
			for(ReportHeaderBean thisR : reports)
				reportIds.add(thisR.getReportId());
	
			// The return value is computed before finally runs, so the connection is closed only
			// after the id lookup. countEventsByDate itself reads only the event cache.
			return countEventsByDate("REPORT", "RPTRUN", reportIds);
		}
		catch(Exception e)
		{
			logger.error(e, e);
		}
		finally
		{
			if(action != null)
			{
				try
				{
					action.disconnect();
				}catch(Exception e)
				{
					logger.error(e, e);
				}
			}
		}

		return null;
	}

	/**
	 * Daily dashboard run counts pooled over all report groups with the same publish UUID as b.
	 * Returns null on failure.
	 */
	public static Collection<Integer> loadDashboardRunCount(ReportGroupBean b)
	{
		DBAction action = null;
		
		try
		{
			action = new DBAction();

			ReportGroupManager m = new ReportGroupManager();

			// A blank bean with only the publish UUID set serves as the query template for
			// selectReportGroups.
			ReportGroupBean filter = new ReportGroupBean();
			filter.setPublishUUID(b.getPublishUUID());
			
			List<ReportGroupBean> groups = m.selectReportGroups(action, filter, false);
				
			List<Integer> groupIds = new ArrayList<Integer>();
			
			for(ReportGroupBean thisR : groups)
				groupIds.add(thisR.getGroupId());
	
			return countEventsByDate("REPORT", "DASHBOARD", groupIds);
		}
		catch(Exception e)
		{
			logger.error(e, e);
		}
		finally
		{
			if(action != null)
			{
				try
				{
					action.disconnect();
				}catch(Exception e)
				{
					logger.error(e, e);
				}
			}
		}

		return null;
	}
	
	/**
	 * Daily STORYBOARD/RUNSTORYBOARD counts for the single storyboard id of r. Returns null on
	 * failure.
	 */
	public static Collection<Integer> loadStoryboardRunCount(StoryboardBean r)
	{
		DBAction action = null;
		
		try
		{
			action = new DBAction();
			
			List<Integer> storyboardIds = new ArrayList<Integer>();
			// The storyboard is passed as a one-element content id list, so countEventsByDate
			// filters by that id.
			storyboardIds.add(r.getStoryboardId());
			
			return countEventsByDate("STORYBOARD", "RUNSTORYBOARD", storyboardIds);
		}
		catch(Exception e)
		{
			logger.error(e, e);
		}
		finally
		{
			if(action != null)
			{
				try
				{
					action.disconnect();
				}catch(Exception e)
				{
					logger.error(e, e);
				}
			}
		}

		return null;
	}

	/**
	 * Resolves the distinct source ids of matching events in the last 30 days to people, through
	 * PersonManager. The caller owns the DBAction and must disconnect it. Exceptions propagate to
	 * the caller.
	 */
	private static List<PersonBean> loadRecentRunPersons(DBAction action, String eventType, String contentType, List<Integer> contentIds) throws Exception
	{
		logger.debug("Entering loadRecentContentRunUsers()");
		
		PersonManager m = new PersonManager();
		
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		Calendar thirtydaysago = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		thirtydaysago.add(Calendar.DAY_OF_YEAR, -30);
		
		EventCache ec = EventCache.getInstance();

		StandardEventFilter filter = new StandardEventFilter(eventType, contentType, null, contentIds, null);

		List<EventBean> events = ec.getEvents(i4DateTime.getAsYYMMDDhhmmss(thirtydaysago), i4DateTime.getAsYYMMDDhhmmss(now), filter);

		Set<Integer> userIds = new HashSet<Integer>();
		
		// A set, so a person who ran the content many times is looked up once.
		for(EventBean event : events)
			userIds.add(event.getIpSource());
		
		Map<Integer, PersonBean> persons = m.selectPersons(action, userIds);

		logger.debug("loadRecentContentRunUsers() completed successfully");
		
		// The list order follows the map's values and is not tied to run times. No matching events
		// gives whatever selectPersons returns for an empty id set.
		return new ArrayList<PersonBean>(persons.values());
	}
	
	/**
	 * People who ran any report header sharing r's org and publish UUID in the last 30 days.
	 * Returns null if anything throws.
	 */
	public static List<PersonBean> loadRecentReportRunUsers(ReportHeaderBean r)
	{
		logger.debug("Entering loadRecentReportRunUsers()");

		DBAction action = null;
    	
    	Object manager = null;
    	
    	try
    	{
    		action = new DBAction();

			ReportHeaderManager m = new ReportHeaderManager();
			List<ReportHeaderBean> reports = m.selectReportHeaders(action, r.getIpOrg(), r.getPublishUUID());
				
			List<Integer> reportIds = new ArrayList<Integer>();
			
			for(ReportHeaderBean thisR : reports)
				reportIds.add(thisR.getReportId());
	
			// The DBAction opened here is passed down and closed in this method's finally, after
			// the person lookup has finished.
			return loadRecentRunPersons(action, "REPORT", "RPTRUN", reportIds);
    		
    	}catch(Exception e)
    	{
	    	logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    	}
    	finally
    	{
    		try
    		{
	    		if(action != null)
	    			action.disconnect();
    		}
    		catch(Exception e)
    		{
    			logger.error(e, e);
    		}
    	}
		return null;

	}
	
	/**
	 * People who ran the given storyboard in the last 30 days, looked up by its single id. Returns
	 * null on failure.
	 */
	public static List<PersonBean> loadRecentStoryboardRunUsers(StoryboardBean sb)
	{
		logger.debug("Entering loadRecentStoryboardRunUsers()");

		DBAction action = null;
    	
    	Object manager = null;
    	
    	try
    	{
    		action = new DBAction();

    		List<Integer> storyboardIds = new ArrayList<Integer>();
    		storyboardIds.add(sb.getStoryboardId());
    		
			return loadRecentRunPersons(action, "STORYBOARD", "RUNSTORYBOARD", storyboardIds);
    		
		}catch(Exception e)
    	{
	    	logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    	}
    	finally
    	{
    		try
    		{
	    		if(action != null)
	    			action.disconnect();
    		}
    		catch(Exception e)
    		{
    			logger.error(e, e);
    		}
    	}
		return null;

	}
	
	/**
	 * People who read any dashboard sharing b's publish UUID in the last 30 days. It uses the same
	 * group id selection as loadDashboardRunCount and returns null on failure.
	 */
	public static List<PersonBean> loadRecentDashboardRunUsers(ReportGroupBean b)
	{
		logger.debug("Entering loadRecentDashboardRunUsers()");

		DBAction action = null;
    	
    	Object manager = null;
    	
    	try
    	{
    		action = new DBAction();

			ReportGroupManager m = new ReportGroupManager();

			ReportGroupBean filter = new ReportGroupBean();
			filter.setPublishUUID(b.getPublishUUID());
			
			List<ReportGroupBean> groups = m.selectReportGroups(action, filter, false);
				
			List<Integer> groupIds = new ArrayList<Integer>();
			
			for(ReportGroupBean thisR : groups)
				groupIds.add(thisR.getGroupId());
			
			return loadRecentRunPersons(action, "REPORT", "DASHBOARD", groupIds);
    		
    	}catch(Exception e)
    	{
	    	logger.error("Error: " + e, e);
	    	ActionErrors errors = new ActionErrors();
	    	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    	}
    	finally
    	{
    		try
    		{
	    		if(action != null)
	    			action.disconnect();
    		}
    		catch(Exception e)
    		{
    			logger.error(e, e);
    		}
    	}
		return null;

	}

	
	/**
	 * Groups consecutive values into bars of sparkBarSize and sums each group, then joins the sums
	 * with commas. For [1,2,3,4,5] and size 2, the groups are 1+2, 3+4 and 5, giving "3,7,5".
	 */
	public static String generateSparklineString(Collection<Integer> data, int sparkBarSize)
	{
		// A size of zero or less is treated as 1, so each value becomes its own bar. This also
		// keeps the inner loop from ending with nothing consumed.
		if(sparkBarSize < 1)
			sparkBarSize = 1;
				
		List<Integer> sbList = new ArrayList<Integer>();
		
		Iterator<Integer> it = data.iterator();
		
		while(it.hasNext())
		{
			Integer thisSparkBarSize = 0;
			
			// The last bar may hold fewer values when the data length is not a multiple of the
			// size. It is still emitted as a partial sum.
			for(int i = 0; i < sparkBarSize && it.hasNext(); i++)
			{
				Integer val = it.next();
				thisSparkBarSize += val.intValue();
			}
			
			sbList.add(thisSparkBarSize);
		}
		
		// Empty data leaves sbList empty before the join.
		return UtilString.join(sbList, ",");
	}
}
