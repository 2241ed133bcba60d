package com.brinorix.mi.servlet;

import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.pool.DriverEntry;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * Start-up servlet of the application (load-on-startup). Before any request is served it
 * initialises and schedules the task scheduler and the web service session manager, initialises
 * the broadcast task and publishes the registered JDBC drivers in the servlet context. Destroying
 * the servlet stops the timers again.
 * <p>
 * Init parameters: MaxTaskThreads (default {@link TaskScheduler#DEFAULT_MAXIMUM_THREADS}),
 * DisableTaskScheduler, QueryWebservice and QueryWebservicePasswordNotRequired (all false by
 * default).
 */
public class MIStartup extends HttpServlet
{
	private static final long		serialVersionUID		= 1L;
	private static final Logger		log						= Logger.getLogger(MIStartup.class);

	/** The servlet context attribute that holds the registered JDBC drivers. */
	public static final String		JDBC_DRIVERS_ATTRIBUTE	= "com.brinorix.jdbcdrivers";

	/** The task scheduler polls itself at most every 30 seconds; the timer wakes it every 10. */
	private static final long		TASK_SCHEDULER_PERIOD	= 10000;

	private static MIStartup		instance				= null;

	private Timer					taskTimer				= null;
	private Timer					sessionTimer			= null;
	private boolean					queryWebserviceEnabled	= false;
	private boolean					queryWebservicePasswordNotRequired	= false;

	/**
	 * The running start-up servlet, or null before it has been initialised.
	 */
	public static MIStartup getInstance()
	{
		return instance;
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);

		queryWebserviceEnabled = Boolean.parseBoolean(config.getInitParameter("QueryWebservice"));
		queryWebservicePasswordNotRequired = Boolean.parseBoolean(config.getInitParameter("QueryWebservicePasswordNotRequired"));

		try
		{
			int maxThreads = 0;
			if (config.getInitParameter("MaxTaskThreads") != null)
				maxThreads = Integer.parseInt(config.getInitParameter("MaxTaskThreads").trim());
			boolean disabled = Boolean.parseBoolean(config.getInitParameter("DisableTaskScheduler"));

			TaskScheduler scheduler = TaskScheduler.initialise(maxThreads, disabled);
			taskTimer = new Timer("TaskScheduler", true);
			taskTimer.schedule(scheduler, TASK_SCHEDULER_PERIOD, TASK_SCHEDULER_PERIOD);
			log.info("TaskScheduler started (threads " + maxThreads + ", disabled " + disabled + ")");

			WebServicesSessionManager sessionManager = WebServicesSessionManager.initialise();
			long period = sessionManager.getInterval() * 1000L;
			sessionTimer = new Timer("WebServicesSessionManager", true);
			sessionTimer.schedule(sessionManager, period, period);

			ReportBroadcastTask.initialise(getServletContext());

			getServletContext().setAttribute(JDBC_DRIVERS_ATTRIBUTE, loadDrivers());
		}
		catch (Exception e)
		{
			log.error("Start-up failed: " + e, e);
			destroy();
			throw new ServletException(e);
		}

		instance = this;
	}

	/**
	 * The JDBC drivers registered with the driver manager, by class name.
	 */
	private Map<String, DriverEntry> loadDrivers()
	{
		Map<String, DriverEntry> drivers = new TreeMap<String, DriverEntry>();
		Enumeration<Driver> en = DriverManager.getDrivers();
		while (en.hasMoreElements())
		{
			String name = en.nextElement().getClass().getName();
			drivers.put(name, new DriverEntry(name, null));
		}
		return drivers;
	}

	@Override
	public void destroy()
	{
		instance = null;
		if (taskTimer != null)
		{
			taskTimer.cancel();
			taskTimer = null;
		}
		if (sessionTimer != null)
		{
			sessionTimer.cancel();
			sessionTimer = null;
		}
		getServletContext().removeAttribute(JDBC_DRIVERS_ATTRIBUTE);
		super.destroy();
	}

	/**
	 * Whether the query web service may be used.
	 */
	public boolean isQueryWebserviceEnabled()
	{
		return queryWebserviceEnabled;
	}

	/**
	 * Whether the query web service may be called without a password.
	 */
	public boolean isQueryWebservcePasswordNotRequired()
	{
		return queryWebservicePasswordNotRequired;
	}
}
