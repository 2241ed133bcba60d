/*
 * Reads and writes ReportGroup rows through a DBAction supplied by the caller, building each SQL
 * statement as plain text in which UtilString.toSQL renders every value. Each method follows the
 * same steps: append the statement, hand it to db with setStmtString, then run doSelect, doInsert
 * or doUpdate. The methods that return beans read one shared 27-column list, map each row by
 * position into a ReportGroupBean and call resetEBChangeStat on it. Other queries rank people's or
 * groups' access levels, list dashboard run events with names and count open and draft groups in a
 * category. Failures are logged with the statement text and rethrown.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Has no instance fields, so each call depends only on its arguments and the DBAction it is given.
 * The class never creates or closes a DBAction; connection and transaction handling belong to the
 * caller.
 */
public class ReportGroupManager {
	private final static	String	REVISION_ID	= "$Id: ReportGroupManager.java,v 1.20 2014/11/06 04:03:19 devuser Exp $";
	/**
	 * Shared by all methods: debug level traces entry, the full SQL text and row counts, and error
	 * level records the exception message plus the statement built so far before the exception is
	 * rethrown.
	 */
	private static final Category LOGGER = Category.getInstance(ReportGroupManager.class.getName());

    /**
     * Loads one group by GroupId and returns it as a bean, or null when no row matches. Only the
     * first row is read, so if the id somehow matched several rows the rest would be ignored.
     */
    public ReportGroupBean selectReportGroup(DBAction db, Integer reportGroupId) throws Exception {

        // A null db is rejected up front so the failure is an IllegalArgumentException with a
        // plain message rather than a NullPointerException raised later from the finally block.
        if (null == db)
            throw new IllegalArgumentException("db cannot be null");

        // The buffer is declared outside the try so the catch block can still log the statement,
        // even if it was only partly built when the failure happened.
        StringBuffer stmt = new StringBuffer(1024);
        // Starts as null so the finally block can pass it to closeResultSet whether or not
        // doSelect was ever reached.
        ResultSet rs = null;

        LOGGER.debug("Entering method selectReportGroup()");

        try {
            // This column list is repeated in every bean query of the class, and its order must
            // match the positional reads below; adding or moving a column means changing every
            // copy together with the ReportGroupBean constructor call.
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled \n");
            stmt.append("FROM ReportGroup\n");
            // The id is written straight into the SQL text by UtilString.toSQL rather than bound
            // as a parameter, so the final statement that runs is exactly what gets logged.
            stmt.append("WHERE GroupId = ").append(UtilString.toSQL(reportGroupId));

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            // The statement must be set on db before doSelect runs, because doSelect takes no SQL
            // argument and works from the string set here.
            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ReportGroupBean reportGroup = null;

            // An if rather than a loop: at most one row becomes a bean, and reportGroup stays null
            // when the query returns nothing.
            if (rs.next()) {
                // Arguments follow the select list by position. Numeric columns go through
                // ResultSetUtil: GroupId, IpOwner, IpLastModifier, ParentGroupId, HitCount and
                // IpCreator as Integer, LastModifiedGMTDateTime as BigDecimal and
                // AdhocEmailEnabled as Boolean. StartDate and EndDate are read as SQL dates,
                // TranslationTimestamp and PublishTimestamp as timestamps, and the rest as
                // strings. For example column 14 is LastModifiedGMTDateTime and column 16 is
                // ParentGroupId.
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                // Called on each bean straight after it is built from a row, before any caller
                // sees it; every row-to-bean mapping in this class does the same, so a new query
                // should keep this call.
                reportGroup.resetEBChangeStat();
            }

            LOGGER.debug("Method selectReportGroup() completed successfully");

            return reportGroup;
        }
        catch(Exception ex) {
            // The message and the statement are logged on separate error lines so the SQL stays
            // readable in the log.
            LOGGER.error("Errors occured obtaining ReportGroupBean: "
                            + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            // The same exception object is rethrown, so callers see the original type and stack
            // trace; nothing is wrapped or swallowed.
            throw ex;
        }
        finally {
            // Runs on success and on failure alike, so the result set is always handed back to db;
            // the return value was already taken from it before this point.
            db.closeResultSet(rs);
        }
    }

    /**
     * @param db
     * @param groupIds The list of group ids
     * @return
     * @throws Exception
     */
    public Map<Integer, ReportGroupBean> selectReportGroups(DBAction db, Collection<Integer> groupIds) throws Exception {

        // Checked before the empty-collection shortcut, so a null db fails even when there is
        // nothing to look up.
        if (null == db)
            throw new IllegalArgumentException("db cannot be null");

        // A HashMap keyed by GroupId, so callers look groups up by id; it keeps no order, and ids
        // with no matching row are simply absent.
        Map<Integer, ReportGroupBean> reportGroups = new HashMap<>();
        // A null or empty collection returns the empty map without touching the database, which
        // also avoids building an IN list with no real ids.
        if (groupIds == null || groupIds.isEmpty()) {
        	return reportGroups;
        }

        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectReportGroup()");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled\n");
            // The list is seeded with -1 so each id can be prefixed with a comma without tracking
            // the first element; for ids 5 and 9 the clause reads IN (-1 ,5,9).
            stmt.append("FROM ReportGroup\n")
            	.append("WHERE GroupId IN (-1 ");
            // Ids are written in the collection's iteration order; a repeated id just appears
            // twice in the IN list and still selects the row once.
            for (Integer groupId : groupIds) {
            	stmt.append(",").append(UtilString.toSQL(groupId));
            }
            stmt.append(")");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ReportGroupBean reportGroup = null;

            // A loop here, unlike the single-id lookup, because each matching id yields its own
            // row.
            while (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
                // Keyed by the id read back from the row, not the id the caller passed; if two
                // rows carried the same GroupId the later one would replace the earlier.
                reportGroups.put(reportGroup.getGroupId(), reportGroup);

            }

            LOGGER.debug("Method selectReportGroup() completed successfully");

            return reportGroups;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBean: "
                            + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Select the most recent draft version of the ReportGroup denoted by the given <code>publishUuid</code>. In most
     * cases there will only ever be a single draft version of the ReportGroup in existence, so the ORDER BY clause
     * will have no effect. However, multiple drafts are possible, and to be practical in such cases, we choose the
     * one with the latest LastModifiedGMTDateTime (reflecting the user's last edits).
     *
     * @param db
     * @param publishUuid
     * @return The most recent draft version of the ReportGroup identified by <code>publishUuid</code>
     * @throws Exception
     */
    public ReportGroupBean selectDraftReportGroup(DBAction db, String publishUuid) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectDraftReportGroup()");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled \n");
            stmt.append("FROM ReportGroup\n");
            // PublishUUID ties together the versions of one group, so this filter together with
            // the DRAFT status narrows the rows down to that group's drafts.
            stmt.append("WHERE PublishUUID = ").append(UtilString.toSQL(publishUuid)).append("\n");
            stmt.append("AND StatusCode = 'DRAFT'\n");
            // With two drafts at the same LastModifiedGMTDateTime the database picks which comes
            // first, as no second sort key is given.
            stmt.append("ORDER BY LastModifiedGMTDateTime DESC\n");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            // Unlike the other selects this passes an argument to doSelect; only the first row is
            // read from the result either way.
            rs = db.doSelect(1);

            ReportGroupBean reportGroup = null;

            // Null is returned when the group has no draft, which callers can tell apart from an
            // error, as errors are thrown.
            if (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
            }

            LOGGER.debug("Method selectDraftReportGroup() completed successfully");

            return reportGroup;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBean: "
                            + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Select the active version of the ReportGroup denoted by the given <code>publishUuid</code>. If several
     * open versions exist, the first row returned is used.
     *
     * @param db
     * @param publishUuid
     * @return An open version of the ReportGroup identified by <code>publishUuid</code>
     * @throws Exception
     */
    public ReportGroupBean selectActiveReportGroup(DBAction db, String publishUuid) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectActiveReportGroup()");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled\n");
            stmt.append("FROM ReportGroup\n");
            // Same PublishUUID lookup as the draft query, but limited to rows whose StatusCode is
            // OPEN.
            stmt.append("WHERE PublishUUID = ").append(UtilString.toSQL(publishUuid)).append("\n");
            // No ORDER BY follows, so when several OPEN rows share the PublishUUID the one
            // returned is whichever the database yields first.
            stmt.append("AND StatusCode = 'OPEN'\n");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ReportGroupBean reportGroup = null;

            // Returns null when the group has no OPEN version, for example one that exists only as
            // a draft.
            if (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
            }

            LOGGER.debug("Method selectActiveReportGroup() completed successfully");

            return reportGroup;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBean: "
                            + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Returns the groups whose ParentGroupId equals the given id, optionally only those whose
     * EndDate is still after today in GMT. The list is empty, never null, when no child matches.
     */
    public ArrayList<ReportGroupBean> selectChildReportGroups(DBAction db, Integer parentGroupId, boolean currentOnly)
                    throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;
        // Taken once, before the query is built, from i4DateTime in the GMT zone, so the date
        // comparison does not follow the server's local zone.
        java.sql.Date now = i4DateTime.getCurrentDate("GMT");

        LOGGER.debug("Entering method selectChildReportGroups()");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled\n");
            stmt.append("FROM ReportGroup\n");
            // Only direct children are returned; grandchildren need another call with each child's
            // GroupId.
            stmt.append("WHERE ParentGroupId = ").append(UtilString.toSQL(parentGroupId));

            if (currentOnly) {
                // Strictly greater than: a group whose EndDate is today counts as ended. Under SQL
                // comparison rules a row with a NULL EndDate also fails this test and is left out.
                stmt.append("\nAND EndDate > ").append(UtilString.toSQL(now));
            }

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ArrayList<ReportGroupBean> children = new ArrayList<>();
            ReportGroupBean reportGroup = null;

            // No ORDER BY is appended, so the children come back in whatever order the database
            // yields.
            while (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
                children.add(reportGroup);
            }

            LOGGER.debug("Method selectChildReportGroups() completed successfully");
            // Logged after the list is complete, so the count matches what the caller receives.
            LOGGER.debug(children.size() + " rows returned");

            return children;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBean: "
                            + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Lists the groups held by one owner, identified by owner type plus owner id, optionally
     * narrowed by status and to groups not yet ended, sorted by ShortDescription.
     */
    public ArrayList<ReportGroupBean> selectReportGroups(DBAction db, String ownerType, Integer owner, String statusCode,
        boolean currentOnly) throws Exception {

        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectReportGroups()");
        // The current date is taken in GMT before the try, as in the child query, and only used
        // when currentOnly is set.
        java.sql.Date now = i4DateTime.getCurrentDate("GMT");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled\n");
            stmt.append("FROM ReportGroup\n");
            // Owner type and owner id are always part of the filter, unlike status and date, which
            // are optional.
            stmt.append("WHERE OwnerTypeCode = ").append(UtilString.toSQL(ownerType)).append("\n");
            stmt.append("AND IpOwner = ").append(UtilString.toSQL(owner));

            // A null statusCode leaves out the status filter, so groups of every status are
            // returned for that owner.
            if (statusCode != null) {
                stmt.append("\nAND StatusCode = ").append(UtilString.toSQL(statusCode));
            }
            if (currentOnly) {
                // Same strict test as in the child query: an EndDate of today or NULL does not
                // pass.
                stmt.append("\nAND EndDate > ").append(UtilString.toSQL(now));
            }

            // Sorting by ShortDescription gives a list ordered by description text, with ties left
            // in database order.
            stmt.append("\nORDER BY ShortDescription");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ArrayList<ReportGroupBean> reportGroupList = new ArrayList<>();
            ReportGroupBean reportGroup = null;

            while (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
                reportGroupList.add(reportGroup);
            }

            LOGGER.debug("Method selectReportGroups() completed successfully");
            LOGGER.debug(reportGroupList.size() + " rows returned");

            return reportGroupList;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBeans: "
                            + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Builds a filter from whichever criteria fields are non-null; criteria must not be null,
     * since its getters are called before any query runs. GroupId, the dates, descriptions and
     * other fields not tested below have no effect on the search.
     */
    public ArrayList<ReportGroupBean> selectReportGroups(DBAction db, ReportGroupBean criteria, boolean currentOnly) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectReportGroups()");
        java.sql.Date now = i4DateTime.getCurrentDate("GMT");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled\n");
            stmt.append("FROM ReportGroup\n");

            // Holds the keyword for the next condition: the first condition appended gets WHERE
            // and each later one gets a newline and AND. With only GroupTypeCode and StatusCode
            // set the filter reads WHERE GroupTypeCode = … then AND StatusCode = ….
            String whereOrAnd = "WHERE";
            // Each check below follows the same three steps: test for null, append the condition
            // with the current keyword, then switch the keyword to AND.
            if (criteria.getGroupTypeCode() != null) {
                stmt.append(whereOrAnd).append(" GroupTypeCode = ").append(UtilString.toSQL(criteria.getGroupTypeCode()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getIpOwner() != null) {
                stmt.append(whereOrAnd).append(" IpOwner = ").append(UtilString.toSQL(criteria.getIpOwner()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getOwnerTypeCode() != null) {
                stmt.append(whereOrAnd).append(" OwnerTypeCode = ").append(UtilString.toSQL(criteria.getOwnerTypeCode()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getAccessCode() != null) {
                stmt.append(whereOrAnd).append(" AccessCode = ").append(UtilString.toSQL(criteria.getAccessCode()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getStatusCode() != null) {
                stmt.append(whereOrAnd).append(" StatusCode = ").append(UtilString.toSQL(criteria.getStatusCode()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getCategoryCode() != null) {
                stmt.append(whereOrAnd).append(" CategoryCode = ").append(UtilString.toSQL(criteria.getCategoryCode()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getSubCategoryCode() != null) {
                stmt.append(whereOrAnd).append(" SubCategoryCode = ").append(UtilString.toSQL(criteria.getSubCategoryCode()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getPublishUUID() != null) {
                stmt.append(whereOrAnd).append(" PublishUUID = ").append(UtilString.toSQL(criteria.getPublishUUID()));
                whereOrAnd = "\nAND";
            }
            // AdhocEmailEnabled is tested with isAdhocEmailEnabled() against null, so a Boolean
            // value of false still adds a condition and matches groups with the flag off.
            if (criteria.isAdhocEmailEnabled() != null) {
                stmt.append(whereOrAnd).append(" AdhocEmailEnabled = ").append(UtilString.toSQL(criteria.isAdhocEmailEnabled()));
                whereOrAnd = "\nAND";
            }
            if (criteria.getBroadcastSecurityCode() != null) {
                stmt.append(whereOrAnd).append(" BroadcastSecurityCode = ").append(UtilString.toSQL(criteria.getBroadcastSecurityCode()));
                whereOrAnd = "\nAND";
            }

            // The date filter uses the same keyword, so with every criteria field null it becomes
            // the only condition, starting with WHERE.
            if (currentOnly) {
                stmt.append(whereOrAnd).append(" EndDate > ").append(UtilString.toSQL(now));
            }

            // If no criteria field is set and currentOnly is false, no WHERE clause is written and
            // every ReportGroup row is returned in ShortDescription order.
            stmt.append("\nORDER BY ShortDescription");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ArrayList<ReportGroupBean> reportGroupList = new ArrayList<>();
            ReportGroupBean reportGroup = null;

            while (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
                reportGroupList.add(reportGroup);
            }

            LOGGER.debug("Method selectReportGroups() completed successfully");
            LOGGER.debug(reportGroupList.size() + " rows returned");

            return reportGroupList;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBeans: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());
            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Writes every column of the bean, GroupId included, as one new row; nothing here assigns an
     * id, so the caller must set GroupId before the call. Returns nothing; a failed insert
     * surfaces as the rethrown exception.
     */
    public void insertReportGroup(DBAction db, ReportGroupBean reportGroup) throws Exception {

		// Descriptions over 255 characters are cut to their first 255 before the statement is
		// built. The cut is written back into the caller's bean, so the bean matches what is
		// stored.
		if (reportGroup.getShortDescription() != null
				&& reportGroup.getShortDescription().length() > 255) {
			reportGroup.setShortDescription(reportGroup
					.getShortDescription().substring(0, 255));
		}
        StringBuffer stmt = new StringBuffer(1024);

        LOGGER.debug("Entering method insertReportGroup()");

        try {
            // The column list and the VALUES entries that follow must stay in the same order,
            // since values are matched to columns by position alone.
            stmt.append("INSERT INTO ReportGroup (");
            stmt.append("   GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled) VALUES (\n");

          // GroupId
          stmt.append(UtilString.toSQL(reportGroup.getGroupId())).append(",");

          // GroupTypeCode
          stmt.append(UtilString.toSQL(reportGroup.getGroupTypeCode())).append(",");

          // IpOwner
          stmt.append(UtilString.toSQL(reportGroup.getIpOwner())).append(",");

          // OwnerTypeCode
          stmt.append(UtilString.toSQL(reportGroup.getOwnerTypeCode())).append(",");

          // AccessCode
          stmt.append(UtilString.toSQL(reportGroup.getAccessCode())).append(",");

          // StartDate
          stmt.append(UtilString.toSQL(reportGroup.getStartDate())).append(",");

          // EndDate
          stmt.append(UtilString.toSQL(reportGroup.getEndDate())).append(",");

          // StatusCode
          stmt.append(UtilString.toSQL(reportGroup.getStatusCode())).append(",");

          // ShortDescription
          stmt.append(UtilString.toSQL(reportGroup.getShortDescription())).append(",");

          // LongDescription
          stmt.append(UtilString.toSQL(reportGroup.getLongDescription())).append(",");

          // LanguageCode
          stmt.append(UtilString.toSQL(reportGroup.getLanguageCode())).append(",");

          // StyleCode
          stmt.append(UtilString.toSQL(reportGroup.getStyleCode())).append(",");

          // Audience
          stmt.append(UtilString.toSQL(reportGroup.getAudience())).append(",");

          // LastModifiedGMTDateTime
          stmt.append(UtilString.toSQL(reportGroup.getLastModifiedGMTDateTime())).append(",");

          // IpLastModifier
          stmt.append(UtilString.toSQL(reportGroup.getIpLastModifier())).append(",");

          // ParentGroupId
          stmt.append(UtilString.toSQL(reportGroup.getParentGroupId())).append(",");

          // EditSessionId
          stmt.append(UtilString.toSQL(reportGroup.getEditSessionId())).append(",");

          // CategoryCode
          stmt.append(UtilString.toSQL(reportGroup.getCategoryCode())).append(",");

          // SubCategoryCode
          stmt.append(UtilString.toSQL(reportGroup.getSubCategoryCode())).append(",");

          // PublishUUID
          stmt.append(UtilString.toSQL(reportGroup.getPublishUUID())).append(",");

          // TranslationTimestamp
          stmt.append(UtilString.toSQL(reportGroup.getTranslationTimestamp())).append(",");

          // TranslationStatusCode
          stmt.append(UtilString.toSQL(reportGroup.getTranslationStatusCode())).append(",");

          // HitCount
          stmt.append(UtilString.toSQL(reportGroup.getHitCount())).append(",");

          // PublishTimestamp
          stmt.append(UtilString.toSQL(reportGroup.getPublishTimestamp())).append(",");

          // IpCreator
          stmt.append(UtilString.toSQL(reportGroup.getIpCreator())).append(",");

          // BroadcastSecurityCode
          stmt.append(UtilString.toSQL(reportGroup.getBroadcastSecurityCode())).append(",");

          // AdhocEmailEnabled
          stmt.append(UtilString.toSQL(reportGroup.isAdhocEmailEnabled())).append(")");

          // The check skips building the long concatenated string when debug logging is off; the
          // statement itself is still kept for the error log.
          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("ReportGroup INSERT SQL: \n" + stmt.toString() + "\n");
          }

          db.setStmtString(stmt.toString());
          // No result set is opened, so unlike the selects this method has no finally block.
          db.doInsert();
          LOGGER.debug("Method insertReportGroup() completed successfully");
        }
        catch(Exception ex)
        {
          LOGGER.error("Errors occured inserting into ReportGroup: "
                       + ex.getMessage());
          LOGGER.error("SQL Stmt: \n" + stmt.toString());
          throw ex;
        }
      }

    /**
     * Overwrites every column except GroupId with the bean's values, so a field left null in the
     * bean is written as whatever toSQL gives for null. Callers changing a few fields usually load
     * the full bean first, for example with selectReportGroup. Returns the number of rows changed,
     * 0 when no row has that GroupId.
     */
    public int updateReportGroup(DBAction db, ReportGroupBean reportGroup) throws Exception {

		// Uses the same 255-character cut as the insert, applied to the caller's bean before the
		// statement is built, so an update cannot store a longer description than an insert.
		if (reportGroup.getShortDescription() != null
				&& reportGroup.getShortDescription().length() > 255) {
			reportGroup.setShortDescription(reportGroup
					.getShortDescription().substring(0, 255));
		}
        StringBuffer stmt = new StringBuffer(1024);
        LOGGER.debug("Entering method updateReportGroup()");
        try
        {
          stmt.append("UPDATE ReportGroup \n"); 
          // Each append writes a value and then the comma and name of the next column, so adding a
          // column means splitting the chain at the right place to keep name and value paired.
          stmt.append("SET GroupTypeCode = "); 
          stmt.append(UtilString.toSQL(reportGroup.getGroupTypeCode())).append(", IpOwner = "); 
          stmt.append(UtilString.toSQL(reportGroup.getIpOwner())).append(", OwnerTypeCode = "); 
          stmt.append(UtilString.toSQL(reportGroup.getOwnerTypeCode())).append(", AccessCode = "); 
          stmt.append(UtilString.toSQL(reportGroup.getAccessCode())).append(", StartDate = "); 
          stmt.append(UtilString.toSQL(reportGroup.getStartDate())).append(", EndDate = "); 
          stmt.append(UtilString.toSQL(reportGroup.getEndDate())).append(", StatusCode = "); 
          stmt.append(UtilString.toSQL(reportGroup.getStatusCode())).append(", ShortDescription = "); 
          stmt.append(UtilString.toSQL(reportGroup.getShortDescription())).append(", LongDescription = "); 
          stmt.append(UtilString.toSQL(reportGroup.getLongDescription())).append(", LanguageCode = "); 
          stmt.append(UtilString.toSQL(reportGroup.getLanguageCode())).append(", StyleCode = "); 
          stmt.append(UtilString.toSQL(reportGroup.getStyleCode())).append(", Audience = "); 
          stmt.append(UtilString.toSQL(reportGroup.getAudience())).append(", LastModifiedGMTDateTime = "); 
          stmt.append(UtilString.toSQL(reportGroup.getLastModifiedGMTDateTime())).append(", IpLastModifier = "); 
          stmt.append(UtilString.toSQL(reportGroup.getIpLastModifier())).append(", ParentGroupId = "); 
          stmt.append(UtilString.toSQL(reportGroup.getParentGroupId())).append(", EditSessionId = "); 
          stmt.append(UtilString.toSQL(reportGroup.getEditSessionId())).append(", CategoryCode = ");
          stmt.append(UtilString.toSQL(reportGroup.getCategoryCode())).append(", SubCategoryCode = ");
          stmt.append(UtilString.toSQL(reportGroup.getSubCategoryCode())).append(", PublishUUID = ");
          stmt.append(UtilString.toSQL(reportGroup.getPublishUUID())).append(", TranslationTimestamp = ");
          stmt.append(UtilString.toSQL(reportGroup.getTranslationTimestamp())).append(", TranslationStatusCode = ");
          stmt.append(UtilString.toSQL(reportGroup.getTranslationStatusCode())).append(", HitCount = ");
          stmt.append(UtilString.toSQL(reportGroup.getHitCount())).append(", PublishTimestamp = ");
          stmt.append(UtilString.toSQL(reportGroup.getPublishTimestamp())).append(", IpCreator = ");
          stmt.append(UtilString.toSQL(reportGroup.getIpCreator()));
          stmt.append(", BroadcastSecurityCode = ");
          stmt.append(UtilString.toSQL(reportGroup.getBroadcastSecurityCode()));
          stmt.append(", AdhocEmailEnabled = ");
          stmt.append(UtilString.toSQL(reportGroup.isAdhocEmailEnabled()));
          stmt.append("\n");
          // GroupId is used only as the key here and is never changed by an update.
          stmt.append("WHERE GroupId = ").append(UtilString.toSQL(reportGroup.getGroupId()));
          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("ReportGroup UPDATE SQL: \n" + stmt.toString() + 
                           "\n");
          }
          db.setStmtString(stmt.toString());
          // The count from doUpdate is returned as is, letting callers tell a missing row (0) from
          // a successful change (1).
          int rowsUpdated = db.doUpdate();
          LOGGER.debug("Method updateReportGroup() completed successfully");
          LOGGER.debug(rowsUpdated + " rows updated");
          return rowsUpdated;
        }
        catch(Exception ex)
        {
          LOGGER.error("Errors occured updating ReportGroup: " + 
                       ex.getMessage());
          LOGGER.error("SQL Stmt: \n" + stmt.toString());
          throw ex;
        }
      }

    /**
     * Only the bean's GroupId is read; the statement touches ReportGroup alone, and whatever
     * happens to related rows such as child groups or access levels is left to the caller or the
     * database schema. Returns the count from doUpdate, which is used for deletes as well.
     */
    public int deleteReportGroup(DBAction db, ReportGroupBean reportGroup) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);

        LOGGER.debug("Entering method deleteReportGroup()");

        try
        {
          // One statement, keyed only by GroupId, so at most the rows with that id are removed.
          stmt.append("DELETE FROM ReportGroup\n").append("WHERE GroupId = ").append(UtilString.toSQL(reportGroup.getGroupId()));


          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("ReportGroup DELETE SQL: \n" + stmt.toString() + "\n");
          }

          db.setStmtString(stmt.toString());

          int rowsUpdated = db.doUpdate();
          LOGGER.debug("Method deleteReportGroup() completed successfully");
          LOGGER.debug(rowsUpdated + " rows deleted");
          return rowsUpdated;
        }
        catch(Exception ex)
        {
          LOGGER.error("Errors occured deleting from ReportGroup: " + 
                       ex.getMessage());
          LOGGER.error("SQL Stmt: \n" + stmt.toString());
          throw ex;
        }
      }
    /**
     * Retrieve a maximum access level for every individual user that has explicit access to the
     * specified ReportGroup
     * @param db
     * @param groupId
     * @return
     */
    public Map<Integer, String> selectAccessLevelPeople(DBAction db, Integer groupId) throws Exception {
    	// Passes false, so the map is keyed by person id, with group grants expanded to each
    	// member through AccessGroupFlat.
    	return selectAccessLevelPeople(db, groupId, false);
    }

    /**
     * Retrieve a maximum access level for every individual user that has explicit access to the
     * specified ReportGroup
     * @param db
     * @param reportId
     * @param includeGroups If true, return the access levels of access groups instead of those
     * 	of individual people
     * @return
     */
    public Map<Integer, String> selectAccessLevelPeople(DBAction db, Integer reportId,
    		boolean includeGroups) throws Exception {

        // Returns id to highest access level; with includeGroups true the ids are access group
        // ids, otherwise person ids. An id absent from the map has no grant with a known level.
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectAccessLevelPeople()");

        try {
            stmt.append("SELECT al.AccessGroupId, al.AccessLevelCode\n");
            stmt.append("FROM AccessLevel al\n");
            stmt.append("WHERE al.EntityTypeCode = 'REPORTGROUP'\n");
            stmt.append("AND al.EntityId = ").append(UtilString.toSQL(reportId));
            // The group variant reads grants given to groups and returns them unexpanded.
            if (includeGroups) {
            	stmt.append("\nAND al.AccessSubjectCode = 'GROUP'\n");
            }
            else {
                // For PERSON grants the person's id is read from al.AccessGroupId, the same column
                // that holds the group id for GROUP grants.
                stmt.append("\nAND al.AccessSubjectCode = 'PERSON'\n");
                // UNION joins the direct grants with the group grants expanded to members and
                // drops exact duplicate id and level pairs, so a person given READ both directly
                // and through a group yields one row.
                stmt.append("UNION\n");
                // Every member of a group granted access inherits the group's level, through the
                // AccessGroupFlat rows that share the grant's AccessGroupId.
                stmt.append("SELECT agf.IpPerson, al.AccessLevelCode\n");
                stmt.append("FROM AccessLevel al, AccessGroupFlat agf\n");
                stmt.append("WHERE al.EntityTypeCode = 'REPORTGROUP'\n");
                stmt.append("AND al.EntityId = ").append(UtilString.toSQL(reportId));
                stmt.append("\nAND al.AccessSubjectCode = 'GROUP'\n");
                stmt.append("AND al.AccessGroupId = agf.AccessGroupId\n");
            }

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            Map<Integer, String> people = new HashMap<>();
            Integer userId = null;
            String accessLevelCode = null;
            // The ranks are recomputed on every row; declaring them outside the loop changes
            // nothing.
            int newCode= 0, oldCode = 0;

            while (rs.next()) {
            	userId = ResultSetUtil.getInteger(rs.getObject(1));
            	accessLevelCode = rs.getString(2);

            	// Levels rank DELETE 3, UPDATE 2, READ 1, with anything else 0. A row with an
            	// unknown code ranks 0 and is never stored, because a new id also starts at 0 and
            	// the test below needs a strict gain.
            	if("DELETE".equals(accessLevelCode)) {
            		newCode = 3;
            	} else if("UPDATE".equals(accessLevelCode)) {
            		newCode = 2;
            	} else if("READ".equals(accessLevelCode)) {
            		newCode = 1;
            	} else {
            		newCode = 0;
            	}

            	// Looks up the level already kept for this id; null maps to rank 0, the same as an
            	// unknown code.
            	String existingCode = people.get(userId);
            	if("DELETE".equals(existingCode)) {
            		oldCode = 3;
            	} else if("UPDATE".equals(existingCode)) {
            		oldCode = 2;
            	} else if("READ".equals(existingCode)) {
            		oldCode = 1;
            	} else {
            		oldCode = 0;
            	}
                // Only a strictly higher rank replaces the stored level. For person 42 with rows
                // READ then UPDATE: READ (1 > 0) is stored, then UPDATE (2 > 1) replaces it; a
                // later READ (1 > 2 fails) leaves UPDATE, so row order never changes the result.
                if (newCode > oldCode) {
                    people.put(userId, accessLevelCode);
                }
            }

            LOGGER.debug("Method selectAccessLevelPeople() completed successfully");

            return people;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBeans: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Update TranslationTimeStamp and TranslationStatusCode values based on PublishUUID.
     *
     * @param db
     * @param publishUuid
     * @param translationTimestamp
     * @param translationStatusCode
     * @return
     * @throws Exception
     */
    public int updateTranslationTimestampStatus(DBAction db, String publishUuid,
    		Timestamp translationTimestamp, String translationStatusCode) throws Exception {

        // Matches on PublishUUID rather than GroupId, so every row sharing that id, draft and open
        // versions alike, gets the same timestamp and status. Returns how many rows changed.
        StringBuffer stmt = new StringBuffer(1024);
        LOGGER.debug("Entering method updateTranslationTimestamp()");

        try {
            stmt.append("UPDATE ReportGroup\n");
            stmt.append(" SET TranslationTimestamp = ").append(UtilString.toSQL(translationTimestamp));
            stmt.append(", TranslationStatusCode = ").append(UtilString.toSQL(translationStatusCode));
            // With no row for the PublishUUID nothing changes and 0 is returned rather than an
            // error.
            stmt.append(" WHERE PublishUUID = ").append(UtilString.toSQL(publishUuid));
            LOGGER.debug("ReportGroup UPDATESQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());

            int rowsUpdated = db.doUpdate();
            LOGGER.debug("Method updateTranslationTimestamp() completed successfully");
            LOGGER.debug(rowsUpdated + " rows updated");

            return rowsUpdated;
        }
        catch (Exception ex) {
            LOGGER.error("Errors occured updating from ReportGroup: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
    }

    /**
     * Lists dashboard run events for one report since lastDate by people tied to the given site,
     * as maps with keys IPSOURCE, GMTDATETIME and FULLNAME. lastDate is a BigDecimal because it is
     * compared with GMTDateTime, which is read back as a BigDecimal too.
     */
    public List<Map<String, Object>> selectRecentDashboardRuns(DBAction db, Integer reportId,
    		BigDecimal lastDate, Integer ipSite) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;
        // Unlike the GMT dates in the group queries, this date comes from the JVM clock in the
        // default time zone and only checks whether the site relationship has ended.
        java.sql.Date now = new java.sql.Date(System.currentTimeMillis());

        LOGGER.debug("Entering method selectRecentDashboardRuns()");

        try {
            stmt.append("SELECT e.IpSource, e.GMTDateTime, p.FirstName, p.MiddleInitial, p.LastName\n");
            stmt.append("FROM Event e, Person p, IpRltshp ip\n");
            stmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
            stmt.append("AND e.EventCode = 'DASHBOARD'\n");
            // The lower bound is inclusive, so an event stamped exactly at lastDate is returned.
            stmt.append("AND e.GMTDateTime >= ").append(UtilString.toSQL(lastDate)).append("\n");
            stmt.append("AND e.ContentId = ").append(UtilString.toSQL(reportId)).append("\n");
            // Events with no source person, or a source of 0, are dropped before the join to
            // Person.
            stmt.append("AND e.IpSource IS NOT NULL\n");
            stmt.append("AND e.IpSource != 0\n");
            stmt.append("AND e.IpSource = p.IpPerson\n");
            // The join through IpRltshp keeps only people whose relationship has the given site as
            // parent; a person with several such open relationships to the site appears once per
            // relationship for each event.
            stmt.append("AND ip.IpChild = p.IpPerson\n");
            stmt.append("AND ip.IpParent = ").append(UtilString.toSQL(ipSite)).append("\n");
            // A NULL EndDate is accepted explicitly, so open-ended relationships count as current
            // as well as those ending after today.
            stmt.append("AND (ip.EndDate IS NULL OR ip.EndDate > ").append(UtilString.toSQL(now)).append(")\n");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            List<Map<String, Object>> dts = new ArrayList<>();
            Map<String, Object> row = null;
            // One map per event row with no ORDER BY, so runs come back in database order and a
            // person appears once per run.
            while (rs.next()) {
                row = new HashMap<>();
                row.put("IPSOURCE", ResultSetUtil.getInteger(rs.getObject(1)));
                row.put("GMTDATETIME", ResultSetUtil.getBigDecimal(rs.getObject(2)));
                // First name, middle initial and last name are joined into a single value by
                // UtilString.formatFullName; the separate parts are not put in the map.
                row.put("FULLNAME", UtilString.formatFullName(rs.getString(3), rs.getString(4), rs.getString(5)));
                dts.add(row);
            }

            LOGGER.debug("Method selectRecentDashboardRuns() completed successfully");
            LOGGER.debug(dts.size() + " results returned");

            return dts;
        }
        catch (Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBeans: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Writes hitCount as given rather than adding to the stored value, so the caller works out the
     * new total. Returns the number of rows changed, 0 for an unknown GroupId.
     */
    public int updateHitCount(DBAction db, Integer groupId, Integer hitCount) throws Exception {

        StringBuffer stmt = new StringBuffer(1024);
        LOGGER.debug("Entering method updateHitCount()");
        try {
            stmt.append("UPDATE ReportGroup\n");
            // A null hitCount is written as whatever toSQL produces for null.
            stmt.append("SET HitCount = ").append(UtilString.toSQL(hitCount));
            stmt.append("\nWHERE GroupId = ").append(UtilString.toSQL(groupId));
            LOGGER.debug("ReportGroup UPDATE SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());

            int rowsUpdated = db.doUpdate();
            LOGGER.debug("Method updateHitCount() completed successfully");
            LOGGER.debug(rowsUpdated + " rows updated");

            return rowsUpdated;
        }
        catch (Exception ex) {
            LOGGER.error("Errors occured updating from ReportGroup: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
    }

    /**
     * Returns every group with the given status, whatever its owner or dates, sorted by
     * ShortDescription; the list is empty when none match.
     */
    public ArrayList<ReportGroupBean> selectReportGroups(DBAction db, String statusCode) throws Exception {

        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rs = null;

        LOGGER.debug("Entering method selectReportGroups()");

        try {
            stmt.append("SELECT GroupId, GroupTypeCode, IpOwner, OwnerTypeCode,\n");
            stmt.append("   AccessCode, StartDate, EndDate, StatusCode, ShortDescription,\n");
            stmt.append("   LongDescription, LanguageCode, StyleCode, Audience, LastModifiedGMTDateTime,\n");
            stmt.append("   IpLastModifier, ParentGroupId, EditSessionId, CategoryCode, SubCategoryCode,\n");
            stmt.append("   PublishUUID, TranslationTimestamp, TranslationStatusCode, HitCount,\n");
            stmt.append("   PublishTimestamp, IpCreator, BroadcastSecurityCode, AdhocEmailEnabled\n");
            stmt.append("FROM ReportGroup\n");
            // Unlike the owner query, the status here is always applied.
            stmt.append("WHERE StatusCode = ").append(UtilString.toSQL(statusCode));
            stmt.append("\nORDER BY ShortDescription");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            ArrayList<ReportGroupBean> reportGroupList = new ArrayList<>();
            ReportGroupBean reportGroup = null;

            while (rs.next()) {
                reportGroup = new ReportGroupBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                      rs.getString(2),
                                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                                      rs.getString(4),
                                                      rs.getString(5),
                                                      rs.getDate(6),
                                                      rs.getDate(7),
                                                      rs.getString(8),
                                                      rs.getString(9),
                                                      rs.getString(10),
                                                      rs.getString(11),
                                                      rs.getString(12),
                                                      rs.getString(13),
                                                      ResultSetUtil.getBigDecimal(rs.getObject(14)),
                                                      ResultSetUtil.getInteger(rs.getObject(15)),
                                                      ResultSetUtil.getInteger(rs.getObject(16)),
                                                      rs.getString(17),
                                                      rs.getString(18),
                                                      rs.getString(19),
                                                      rs.getString(20),
                                                      rs.getTimestamp(21),
                                                      rs.getString(22),
                                                      ResultSetUtil.getInteger(rs.getObject(23)),
                                                      rs.getTimestamp(24),
                                                      ResultSetUtil.getInteger(rs.getObject(25)),
                                                      rs.getString(26),
                                                      ResultSetUtil.getBoolean(rs.getObject(27)));
                reportGroup.resetEBChangeStat();
                reportGroupList.add(reportGroup);
            }

            LOGGER.debug("Method selectReportGroups() completed successfully");
            LOGGER.debug(reportGroupList.size() + " rows returned");

            return reportGroupList;
        }
        catch(Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroupBeans: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Renames a category only for groups in the given subcategory; groups with the old category
     * code in any other subcategory keep it. The subcategory code is left unchanged. Returns the
     * number of rows changed.
     */
    public int updateReportGroupCategory(DBAction db, String oldGroupCategoryCode, String newGroupCategoryCode, String groupSubCategoryCode) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        LOGGER.debug("Entering method updateReportGroupCategory()");
        try
        {
          stmt.append("UPDATE ReportGroup \n");
          stmt.append("SET CategoryCode = ");
          stmt.append(UtilString.toSQL(newGroupCategoryCode)).append("\n");
          stmt.append("WHERE CategoryCode = ").append(UtilString.toSQL(oldGroupCategoryCode));
          // Both codes must match, so a group is moved only when it has the old category and this
          // subcategory together.
          stmt.append("\nAND SubCategoryCode = ").append(UtilString.toSQL(groupSubCategoryCode));

          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("ReportGroup UPDATE SQL: \n" + stmt.toString() + "\n");
          }
          db.setStmtString(stmt.toString());
          int rowsUpdated = db.doUpdate();
          LOGGER.debug("Method updateReportGroupCategory() completed successfully");
          LOGGER.debug(rowsUpdated + " rows updated");
          return rowsUpdated;
        }
        catch(Exception ex)
        {
          LOGGER.error("Errors occured updating ReportGroup: " +
                       ex.getMessage());
          LOGGER.error("SQL Stmt: \n" + stmt.toString());
          throw ex;
        }
      }


    /**
     * Moves the listed groups to a new category and subcategory in one statement. Returns the
     * number of rows changed.
     */
    public int updateReportGroupCategoriesById(DBAction db, List<Integer> groupIds, String newCategoryCode,
    		String newSubCategoryCode) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        LOGGER.debug("Entering method updateReportGroupCategoriesById()");

        // Any null argument or an empty id list returns 0 without building or running SQL, so a
        // partial category change is never written.
        if (newCategoryCode == null || newSubCategoryCode == null || groupIds == null || groupIds.size() == 0) {
        	return 0;
        }

        try
        {
          stmt.append("UPDATE ReportGroup \n");
          stmt.append("SET CategoryCode = ");
          stmt.append(UtilString.toSQL(newCategoryCode));
          stmt.append(", SubCategoryCode = ");
          stmt.append(UtilString.toSQL(newSubCategoryCode)).append("\n");
          stmt.append("WHERE GroupId IN (");
          // A first flag keeps the comma off the first id, so ids 3 and 7 give IN (3,7); the list
          // is never empty here because of the check above.
          boolean first = true;
          for (Integer groupId : groupIds) {
              if (!first) {
                  stmt.append(",");
              }
              stmt.append(UtilString.toSQL(groupId));
              first = false;
          }
          stmt.append(")");

          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("ReportGroup UPDATE SQL: \n" + stmt.toString() + "\n");
          }
          db.setStmtString(stmt.toString());
          int rowsUpdated = db.doUpdate();

          LOGGER.debug("Method updateReportGroupCategoriesById() completed successfully");
          LOGGER.debug(rowsUpdated + " rows updated");
          return rowsUpdated;
        }
        catch(Exception ex)
        {
          LOGGER.error("Errors occured updating ReportGroup: " +
                       ex.getMessage());
          LOGGER.error("SQL Stmt: \n" + stmt.toString());
          throw ex;
        }
    }

    /**
     * Counts the number of open and draft reports in a category and subcategory.
     * @param db
     * @param catCode
     * @param subCatCode
     * @return
     * @throws Exception
     */
    public int countReportGroupsInCategory(DBAction db, String catCode, String subCatCode) throws Exception {
        LOGGER.debug("Entering method countReportGroupsInCategory()");

        StringBuffer stmt = new StringBuffer(1024);
        // Starts at 0 so the method returns 0 if the count query yields no row.
        Integer count = 0;
        ResultSet rs = null;

        try {
            stmt.append("SELECT COUNT(GroupId)\n");
            stmt.append("FROM ReportGroup\n");
            stmt.append("WHERE CategoryCode = ").append(UtilString.toSQL(catCode));
            // A null or empty subCatCode drops the subcategory filter, so groups are counted
            // across every subcategory of the category.
            if (!UtilString.isNullOrEmpty(subCatCode)) {
                stmt.append(" AND SubCategoryCode = ").append(UtilString.toSQL(subCatCode));
            }
            // Only OPEN and DRAFT groups are counted; groups with any other status do not add to
            // the total.
            stmt.append(" AND StatusCode IN ('OPEN', 'DRAFT')");

            LOGGER.debug("ReportGroup SELECT SQL: \n" + stmt.toString() + "\n");

            db.setStmtString(stmt.toString());
            rs = db.doSelect();

            // COUNT returns a single row, so only the first row is read and its value is converted
            // through ResultSetUtil.getInteger.
            if (rs.next()) {
                count = ResultSetUtil.getInteger(rs.getObject(1));
            }

        }
        catch (Exception ex) {
            LOGGER.error("Errors occured obtaining ReportGroup Count: " + ex.getMessage());
            LOGGER.error("SQL Stmt: \n" + stmt.toString());

            throw ex;
        }
        finally {
            db.closeResultSet(rs);
        }

        // Logged after the finally block, so it appears only when the count was read without an
        // exception.
        LOGGER.debug("Method countReportGroupsInCategory() completed successfully");

        return count;
    }

}
