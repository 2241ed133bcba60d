package com.brinorix.manager;

import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * Hands out the ids of new repository rows. Each counter (OBJECTIVE for most entities, DOCUMENT for
 * stored documents and their revisions, TEXT for text entities and SYSTEM for organisations, groups
 * and other system objects) is a row of the SequenceControl table. A number is taken by incrementing
 * the row in the caller's transaction, so the row stays locked until that transaction ends and two
 * transactions never receive the same number. A counter without a row starts at FIRST_VALUE.
 */
public class SeqManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(SeqManager.class.getName());

	/** first number of a counter that has no row yet */
	public static final int FIRST_VALUE = 1000;

	private SeqManager() {
	}

	/**
	 * @return the next id for a report, view, image or other objective entity
	 */
	public static Integer getNextObjectiveId(DBAction action) throws Exception {
		return next(action, "OBJECTIVE");
	}

	/**
	 * @return the next id for a stored document or document revision
	 */
	public static Integer getNextDocumentId(DBAction action) throws Exception {
		return next(action, "DOCUMENT");
	}

	/**
	 * @return the next id for a text entity
	 */
	public static Integer getNextTextId(DBAction action) throws Exception {
		return next(action, "TEXT");
	}

	/**
	 * @return the next id for an organisation, user group or other system object
	 */
	public static Integer getSystemSequence(DBAction action) throws Exception {
		return next(action, "SYSTEM");
	}

	/**
	 * Takes the next number of a counter. Without a DBAction the number is taken in a transaction
	 * of its own, which is committed at once.
	 */
	private static Integer next(DBAction action, String sequenceName) throws Exception {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			Integer value = increment(dba, sequenceName);
			if (own) {
				dba.commit();
			}
			return value;
		} finally {
			if (own) {
				try {
					dba.disconnect();
				} catch (Exception e) {
					logger.error("Unable to disconnect: " + e);
				}
			}
		}
	}

	private static Integer increment(DBAction action, String sequenceName) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement("UPDATE SequenceControl SET NextValue = NextValue + 1 WHERE SequenceName = ?");
			StatementUtil.bind(ps, sequenceName);
			int rows = ps.executeUpdate();
			StatementUtil.close(null, ps);
			ps = null;
			if (rows == 0) {
				// first use of the counter: FIRST_VALUE is handed out, the row keeps the next one
				ps = action.prepareStatement("INSERT INTO SequenceControl (SequenceName, NextValue) VALUES (?, ?)");
				StatementUtil.bind(ps, sequenceName, Integer.valueOf(FIRST_VALUE + 1));
				ps.executeUpdate();
				if (logger.isDebugEnabled()) logger.debug("Sequence " + sequenceName + " started at " + FIRST_VALUE);
				return Integer.valueOf(FIRST_VALUE);
			}
			ps = action.prepareStatement("SELECT NextValue FROM SequenceControl WHERE SequenceName = ?");
			StatementUtil.bind(ps, sequenceName);
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("Sequence " + sequenceName + " vanished while it was being incremented");
			}
			// the row now holds the incremented value, which is the number handed out
			return Integer.valueOf(rs.getInt(1) - 1);
		} catch (Exception e) {
			logger.error("Errors occured obtaining the next value of sequence " + sequenceName + ": " + e.getMessage());
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}
}
