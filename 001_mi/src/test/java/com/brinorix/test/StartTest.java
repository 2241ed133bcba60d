/*
 * Starts the web application and checks four results of startup: a boot time is set, an MIStartup
 * instance exists, the repository has a TaskSchedule table, and the TaskScheduler is enabled. It
 * then waits for the scheduler's first poll to show up in the scheduler's own log.
 */
package com.brinorix.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.brinorix.mi.servlet.MIStartup;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.servlet.hofStartup;
import com.brinorix.util.DBAction;

/** The start: hofStartup and MIStartup on the in-memory repository. */
public class StartTest {

	@Test
	public void startsOnTheSchemaAndPollsTheTaskSchedule() throws Exception {
		// The list is copy-on-write because the appender may be called from another thread while
		// the test thread reads the list. Each entry is the level and then the message, e.g.
		// "DEBUG No tasks currently queued".
		final List<String> log = new CopyOnWriteArrayList<String>();
		// The appender is attached before the start, so no message the scheduler logs after
		// startup is missed.
		Logger.getLogger(TaskScheduler.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				log.add(event.getLevel() + " " + event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		// If another test in this JVM already started the server, this returns at once.
		WebApp.start();

		assertNotNull(hofStartup.getBootTime());
		assertNotNull(MIStartup.getInstance());
		DBAction db = new DBAction();
		try {
			// The table name is given in upper case, the form in which the database reports an
			// unquoted identifier. The null catalog and schema arguments leave the search
			// unnarrowed.
			ResultSet rs = db.getMetaData().getTables(null, null, "TASKSCHEDULE", null);
			assertTrue("TaskSchedule table", rs.next());
		} finally {
			db.disconnect();
		}
		assertFalse(TaskScheduler.getInstance().isDisabled());

		// the timer's first poll comes 10 s after the start, the later ones every 30 s
		long end = System.currentTimeMillis() + 45000;
		// Sleeps in 200 ms steps until the message appears or the deadline passes. On a timeout,
		// control falls through to the assertions, which then fail and show the captured log as
		// their message.
		while (!log.contains("DEBUG No tasks currently queued") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(log.toString(), log.contains("DEBUG TaskScheduler polling TaskSchedule table"));
		assertTrue(log.toString(), log.contains("DEBUG No tasks currently queued"));
	}
}
