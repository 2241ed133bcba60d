/*
 * Inserts marker rows into ReferenceCode with the type DBACTIONTEST. It then counts those rows
 * through a separate repository query to see whether the work was kept. One test runs the work
 * through connectAndExecute, once without errors and once with them. The other test runs the work
 * on a bare DBAction and disconnects without committing.
 */
package com.brinorix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.junit.Test;

import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/**
 * Transactions on the repository: DBAction.connectAndExecute commits the work that returns no
 * errors and rolls back the work that returns errors or fails; a disconnect rolls back what was
 * not committed.
 */
public class DBActionTest {

	/**
	 * Builds work that inserts one row with the given code. It returns an empty ActionErrors, or
	 * one holding error.process when fail is true. The insert always runs first, so in the failing
	 * case the returned errors alone must undo it.
	 */
	private static DBAction.DBActionExecute insert(final String code, final boolean fail) {
		return new DBAction.DBActionExecute() {
			public ActionErrors execute(DBAction action) throws Exception {
				PreparedStatement ps = action.prepareStatement("INSERT INTO ReferenceCode (RefTypeCode, RefCode) VALUES ('DBACTIONTEST', ?)");
				ps.setString(1, code);
				ps.executeUpdate();
				ActionErrors errors = new ActionErrors();
				if (fail)
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.process"));
				return errors;
			}
		};
	}

	private static Object count(String code) throws Exception {
		// The code is pasted into the SQL text as a quoted literal.
		return SourceView.repository("SELECT COUNT(*) FROM ReferenceCode WHERE RefTypeCode = 'DBACTIONTEST' AND RefCode = '" + code + "'");
	}

	@Test
	public void workWithoutErrorsIsCommittedAndWorkWithErrorsRolledBack() throws Exception {
		WebApp.start();
		// KEPT is counted 1 after an empty result, and ERRORS is counted 0 after a non-empty one.
		assertTrue(DBAction.connectAndExecute(insert("KEPT", false)).isEmpty());
		assertEquals(1L, ((Number) count("KEPT")).longValue());
		assertFalse(DBAction.connectAndExecute(insert("ERRORS", true)).isEmpty());
		assertEquals(0L, ((Number) count("ERRORS")).longValue());
	}

	@Test
	public void disconnectRollsBackWhatWasNotCommitted() throws Exception {
		WebApp.start();
		DBAction action = new DBAction();
		// The work runs directly, outside connectAndExecute, so nothing commits it before the
		// disconnect.
		insert("UNCOMMITTED", false).execute(action);
		action.disconnect();
		assertEquals(0L, ((Number) count("UNCOMMITTED")).longValue());
	}
}
