package com.brinorix.mi.manager;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Runs SQL against ReportHeader through a DBAction that the caller supplies. The class holds no
 * state other than the shared logger. Values are written into the SQL text through
 * UtilString.toSQL rather than bound as parameters. The raw-type suppression covers the untyped
 * ArrayList results.
 */
@SuppressWarnings(value = { "rawtypes", "unchecked" })
public class ReportHeaderManager
{
    static Category logger = Category.getInstance(ReportHeaderManager.class.getName());

    /**
     * Finds all the Broadcast reports - that is, all the open reports with a field that uses the EmailFormatter class.
     *
     * @param dbAction DBAction that we use to interact with the database.
     * @param ipOrg The organisation we want to search in.
     * @param otherIpOrg The other organisation we want to search in.
     * @param subStringSearch Optional text that the report name or description must contain.
     * @return An ArrayList of the Report IDs for the reports that match.
     * @throws Exception May be thrown.
     */
    public ArrayList<Integer> findBroadcastReports(DBAction dbAction, Integer ipOrg, Integer otherIpOrg, String subStringSearch)
    throws Exception
    {
        // Connection handling belongs to the caller's DBAction. This method sets the statement,
        // runs it and closes only its own result set.
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        logger.debug("Entering method findBroadcastReports()");

        try
        {
            // The join yields one row per email-formatted field. DISTINCT keeps each report once
            // even when several of its fields use the formatter.
            sqlStmt.append("SELECT DISTINCT a.ReportId\n");
            sqlStmt.append("FROM ReportHeader a\n");
            sqlStmt.append("INNER JOIN ReportField b ON (a.ReportId = b.ReportId)\n");
            sqlStmt.append("WHERE (a.IpOrg = ");
            sqlStmt.append(UtilString.toSQL( ipOrg ));
            // ipOrg must not be null because equals is called on it. When both orgs are the same,
            // the second OR is left out rather than repeating the condition.
            if (!ipOrg.equals(otherIpOrg))
            {
                sqlStmt.append(" OR a.IpOrg = ");
                sqlStmt.append(UtilString.toSQL( otherIpOrg ));
            }
            sqlStmt.append(")\n");

            sqlStmt.append("AND a.ReportStatusCode = 'OPEN'\n");
            // Subquery reports are excluded, since they are used inside other reports rather than
            // run on their own.
            sqlStmt.append("AND a.RoleCode != 'SUBQUERY'\n");
            sqlStmt.append("AND b.CustomDataType = 'com.brinorix.mi.custom.format.EmailFormatter'\n");

            if (subStringSearch != null)
            {
                // toUpper gives the database's upper-case function name, or null when there is
                // none. Without one, LIKE compares the text as given, and case handling is left to
                // the database. The pattern wraps the text in % on both sides, so any % or _
                // inside the text also acts as a LIKE wildcard.
                String upperFn = dbAction.getDBInfo().toUpper();
                String upperSubstring = "%" + subStringSearch + "%";

                if (upperFn == null)
                {
                    sqlStmt.append("AND (a.ReportName LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append("OR a.ReportDescription LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append(")");
                }
                else
                {
                    // The column goes through the database upper function and the pattern through
                    // toUpperCase, so both sides are compared in upper case. For example, "sales"
                    // becomes '%SALES%' and matches "Q1 Sales Summary".
                    sqlStmt.append("AND (").append(upperFn).append("(a.ReportName) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append("OR ").append(upperFn).append("(a.ReportDescription) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append(")");
                }
            }

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            ArrayList resultSet = new ArrayList();
            while ( rs.next() )
            {
                resultSet.add( ResultSetUtil.getInteger( rs.getObject( 1 )) );
            }

            logger.debug("Method findBroadcastReports() completed successfully");
            return resultSet;
        }

        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            // The original exception is rethrown after the failing statement is logged, so callers
            // see the real cause.
            throw e;
        }
        finally
        {
            // The result set is closed whether the query succeeded or failed.
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Updates the translation Timestamp and Status on the report headers with the given publish UUID.
     *
     * @param dbAction DBAction that we use to interact with the database.
     * @param publishUUID The UUID of the Publish file header record we want to update.
     * @param timestamp The current timestamp
     * @param status The translation status code
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int updateTranslationTimestampStatus(DBAction dbAction, String publishUUID, Timestamp timestamp, String status)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateTranslationTimestamp()");
        try
        {
            sqlStmt.append("UPDATE ReportHeader\n");
            sqlStmt.append(" SET TranslationTimestamp = ");
            sqlStmt.append(UtilString.toSQL( timestamp ));
            sqlStmt.append(", TranslationStatusCode = ");
            sqlStmt.append(UtilString.toSQL( status ));
            // Every header sharing this publish UUID gets the same timestamp and status. The
            // return value tells the caller how many matched, and it is 0 when none did.
            sqlStmt.append(" WHERE PublishUUID = ");
            sqlStmt.append(UtilString.toSQL( publishUUID ));

            logger.debug("ReportHeader UPDATESQL: \n" + sqlStmt.toString() + "\n");

            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method updateTranslationTimestamp() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured updating from ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Method to access a count of the number of open reports in the database
     * It counts any report with a ReportStatus of OPEN, regardless of org.
     *
     * @param dbAction The DBAction that we use to access the database.
     * @return The number of Open reports in the database
     * @throws Exception
     */
    public int countActiveReportHeaders(DBAction dbAction)
    throws Exception
    {
        logger.debug("Entering method countActiveReportHeaders()");

        StringBuffer sqlStmt = new StringBuffer( 1024 );
        // Starts at 0, so 0 is returned if the count query yields no row.
        Integer count = 0;
        ResultSet rs = null;

        try
        {
            // Counts open reports across all orgs and every role code, including subquery and ad
            // hoc reports.
            sqlStmt.append("SELECT COUNT(*)\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE ReportStatusCode = 'OPEN'\n");

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            if ( rs.next() )
            {
                count = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeader Count: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }

        logger.debug("Method countActiveReportHeaders() completed successfully");
        return count;
    }

    /**
     * Counts the open and draft operational and KPI reports of an org in a category
     * (and subcategory, when one is given).
     *
     * @param dbAction The DBAction that we use to access the database.
     * @param ipOrg The organisation to count reports in.
     * @param categoryCode The category code.
     * @param subCategoryCode The optional subcategory code.
     * @return The number of matching reports
     * @throws Exception
     */
    public int countReportsInCategory(DBAction dbAction, Integer ipOrg, String categoryCode, String subCategoryCode)
    throws Exception
    {
        logger.debug("Entering method countReportsInCategory()");

        StringBuffer sqlStmt = new StringBuffer( 1024 );
        Integer count = 0;
        ResultSet rs = null;

        try
        {
            sqlStmt.append("SELECT COUNT(ReportId)\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE CategoryCode = ");
            sqlStmt.append(UtilString.toSQL(categoryCode));
            // The subcategory condition is added only for a non-null, non-empty code. Otherwise
            // reports in every subcategory of the category are counted.
            if (!UtilString.isNullOrEmpty(subCategoryCode))
            {
                sqlStmt.append("AND SubCategoryCode = ");
                sqlStmt.append(UtilString.toSQL(subCategoryCode));
            }
            sqlStmt.append(" AND IpOrg = "); sqlStmt.append(UtilString.toSQL( ipOrg ));
            sqlStmt.append(" AND ReportStatusCode IN ('OPEN', 'DRAFT')");
            sqlStmt.append(" AND RoleCode IN ('OPERATIONAL', 'KPI') ");

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            if ( rs.next() )
            {
                count = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeader Count: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }

        logger.debug("Method countReportsInCategory() completed successfully");
        return count;
    }

    /**
     * Selects reports containing restricted columns that are also associated with the given ipViews
     * @param action The DBAction that we use to access the database.
     * @param ipViews The view IDs to search.
     * @return The IDs of the matching reports
     * @throws Exception
     */
    public Collection<Integer> selectReportsWithRestrictedCols(DBAction action, Collection<Integer> ipViews)
    throws Exception
    {
        logger.debug("Entering method selectReportsWithRestrictedCols()");

        HashSet<Integer> resultSet = new HashSet<Integer>();

        // A null or empty view list returns an empty set without querying. This also keeps the
        // statement from ending in an empty IN () list, which SQL rejects.
        if (ipViews != null && !ipViews.isEmpty())
        {
            StringBuilder sqlStmt = new StringBuilder( 1024 );
            ResultSet rs = null;

            try
            {
                sqlStmt.append("SELECT h.ReportId\n");
                // One row comes back per restricted field, so a report can appear several times.
                // The HashSet collapses the duplicates, since the SQL has no DISTINCT.
                sqlStmt.append("FROM ReportHeader h, ReportField f, ReportFieldTemplate t, ReportView v\n");
                sqlStmt.append("WHERE h.ViewId = v.ViewId\n");
                sqlStmt.append("AND f.ReportId = h.ReportId\n");
                sqlStmt.append("AND f.FieldTemplateId = t.FieldTemplateId\n");
                sqlStmt.append("AND t.AccessCode = 'RESTRICTED'\n");
                sqlStmt.append("AND v.ViewId IN (\n");

                // A separator goes before every entry except the first, so three views give two
                // commas.
                boolean first = true;
                for (Integer ipView : ipViews)
                {
                    if (!first)
                        sqlStmt.append(", ");
                    sqlStmt.append(UtilString.toSQL(ipView));
                    first = false;
                }
                sqlStmt.append(")");
                // Views that are deleted, replaced or rolled back are ignored, even when their IDs
                // were passed in.
                sqlStmt.append("AND v.ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");

                logger.debug("ReportView SELECT SQL: \n" + sqlStmt.toString() + "\n");
                action.setStmtString(sqlStmt.toString());
                rs = action.doSelect();

                while (rs.next())
                    resultSet.add(ResultSetUtil.getInteger(rs.getObject(1)));

                logger.debug("Method selectReportsWithRestrictedCols() completed successfully");
                return resultSet;
            }

            catch ( Exception e )
            {
                logger.error("Errors occured obtaining reports: " + e.getMessage());
                logger.error("SQL Stmt: \n" + sqlStmt.toString());
                throw e;
            }

            finally
            {
                action.closeResultSet( rs );
            }
        }
        return resultSet;
    }

    // Returns the IDs of non-deleted personal reports that a person can reach. These are reports
    // the person owns that have no access rows, reports granted to the person directly, and
    // reports granted to any group the person belongs to according to AccessGroupFlat. With
    // requiresEdit, only EDIT grants count. A null or 0 ipPerson returns an empty set without
    // querying.
    public Set<Integer> selectPrivateReportAccess(DBAction action, Integer ipPerson, boolean requiresEdit)
    throws Exception
    {
        logger.debug("Entering method selectPrivateReportAccess()");

        HashSet<Integer> resultSet = new HashSet<Integer>();

        if (ipPerson != null && ipPerson != 0)
        {
            StringBuilder sqlStmt = new StringBuilder( 1024 );
            ResultSet rs = null;

            try
            {
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND h.IpOwner = ").append(UtilString.toSQL( ipPerson )).append("\n");
                // First branch: the owner's own personal reports that have no PRIVATEREPORT access
                // rows at all. Once any access row exists for a report, even its owner gets it
                // only through the two grant branches below. requiresEdit does not apply to this
                // branch, so an owned report with no grants is returned either way.
                sqlStmt.append("AND NOT EXISTS (\n");
                sqlStmt.append("   SELECT l.*\n");
                sqlStmt.append("   FROM AccessLevel l\n");
                sqlStmt.append("   WHERE l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("   AND l.EntityId = h.ReportId\n");
                sqlStmt.append(")\n");
                // UNION removes IDs that several branches produce, and the HashSet would collapse
                // any that remained.
                sqlStmt.append("UNION\n");
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, AccessLevel l\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("AND l.EntityId = h.ReportId\n");
                // With requiresEdit, only EDIT-level grants count. Without it, a grant at any
                // level qualifies.
                if (requiresEdit)
                    sqlStmt.append("AND l.AccessLevelCode = 'EDIT'\n");
                sqlStmt.append("AND l.AccessSubjectCode = 'PERSON'\n");
                sqlStmt.append("AND l.AccessGroupId = ").append(UtilString.toSQL( ipPerson )).append("\n");
                sqlStmt.append("UNION\n");
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, AccessLevel l, AccessGroupFlat f\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("AND l.EntityId = h.ReportId\n");
                if (requiresEdit)
                    sqlStmt.append("AND l.AccessLevelCode = 'EDIT'\n");
                sqlStmt.append("AND l.AccessSubjectCode = 'GROUP'\n");
                // AccessGroupFlat maps groups to their member persons, so a grant to a group
                // reaches every person listed under it there.
                sqlStmt.append("AND l.AccessGroupId = f.AccessGroupId\n");
                sqlStmt.append("AND f.IpPerson = ").append(UtilString.toSQL( ipPerson )).append("\n");

                logger.debug("ReportView SELECT SQL: \n" + sqlStmt.toString() + "\n");
                action.setStmtString(sqlStmt.toString());
                rs = action.doSelect();

                while (rs.next())
                {
                    resultSet.add(ResultSetUtil.getInteger(rs.getObject(1)));
                }

                logger.debug("Method selectPrivateReportAccess() completed successfully");
                return resultSet;
            }

            catch ( Exception e )
            {
                logger.error("Errors occured obtaining reports: " + e.getMessage());
                logger.error("SQL Stmt: \n" + sqlStmt.toString());
                throw e;
            }

            finally
            {
                action.closeResultSet( rs );
            }
        }
        return resultSet;
    }

    // Returns personal, non-deleted reports granted directly to one access group, at any access
    // level. Group membership is not expanded here. A null or 0 id returns an empty set without
    // querying.
    public Set<Integer> selectGroupPrivateReportAccess(DBAction action, Integer accessGroupId)
    throws Exception
    {
        logger.debug("Entering method selectGroupPrivateReportAccess()");

        HashSet<Integer> resultSet = new HashSet<Integer>();

        if (accessGroupId != null && accessGroupId != 0)
        {
            StringBuilder sqlStmt = new StringBuilder( 1024 );
            ResultSet rs = null;

            try
            {
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, AccessLevel l\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("AND l.EntityId = h.ReportId\n");
                sqlStmt.append("AND l.AccessSubjectCode = 'GROUP'\n");
                sqlStmt.append("AND l.AccessGroupId = ").append(UtilString.toSQL( accessGroupId )).append("\n");

                logger.debug("ReportView SELECT SQL: \n" + sqlStmt.toString() + "\n");
                action.setStmtString(sqlStmt.toString());
                rs = action.doSelect();

                while (rs.next())
                {
                    resultSet.add(ResultSetUtil.getInteger(rs.getObject(1)));
                }

                logger.debug("Method selectGroupPrivateReportAccess() completed successfully");
                return resultSet;
            }

            catch ( Exception e )
            {
                logger.error("Errors occured obtaining reports: " + e.getMessage());
                logger.error("SQL Stmt: \n" + sqlStmt.toString());
                throw e;
            }

            finally
            {
                action.closeResultSet( rs );
            }
        }
        return resultSet;
    }

    /**
     * Method used to update all the reports in a category and subcategory to a new category.
     *
     * @param dbAction The DBAction to use for database access.
     * @param oldCategory The old category code
     * @param newCategory The new category code to use on any linked reports.
     * @param subCategory The subcategory code of the reports to update.
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int updateReportCategories(DBAction dbAction, String oldCategory, String newCategory, String subCategory)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateReportCategories()");

        // A null old or new category updates nothing and returns 0. Only rows matching both the
        // old category and the given subcategory are moved.
        if (oldCategory == null || newCategory == null)
        {
            return 0;
        }

        try
        {
            sqlStmt.append("UPDATE ReportHeader \n");
            sqlStmt.append("SET CategoryCode = ");
            sqlStmt.append(UtilString.toSQL( newCategory ));
            sqlStmt.append("\nWHERE CategoryCode = ");
            sqlStmt.append(UtilString.toSQL( oldCategory ));
            sqlStmt.append("\nAND SubCategoryCode = ");
            sqlStmt.append(UtilString.toSQL( subCategory ));

            // The isDebugEnabled check avoids building the logged SQL string when debug logging is
            // off.
            if (logger.isDebugEnabled()) logger.debug("ReportHeader UPDATE SQL: \n" + sqlStmt.toString() + "\n");

            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method updateReportCategories() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured updating ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Method used to archive reports from the database. Simply a soft delete, updating the status of the reports.
     *
     * @param dbAction The DBAction to use for database access.
     * @param ipReport The ID of the report to be archived.
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int archiveReportHeader(DBAction dbAction, Integer ipReport)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method deleteReportHeaders()");

        // A null id updates nothing and returns 0. This is a status change, so the row and its
        // fields stay in the table.
        if (ipReport == null)
            return 0;
        try
        {
            sqlStmt.append("UPDATE ReportHeader\n");
            sqlStmt.append("SET ReportStatusCode = 'ARCHIVED'\n");
            sqlStmt.append("WHERE ReportId = " +  UtilString.toSQL( ipReport ));
            sqlStmt.append("\n");

            logger.debug("ReportHeader ARCHIVE SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method archiveReportHeader() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured deleting from ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Finds all the "Source Filter" reports - that is, all the open reports with only 4 fields.
     * No subquery reports.
     *
     * @param dbAction DBAction that we use to interact with the database.
     * @param ipOrg The organisation we want to search in.
     * @param otherIpOrg The other organisation we want to search in.
     * @param subStringSearch Optional text that the report name or description must contain.
     * @return An ArrayList of the Report IDs for the reports that match.
     * @throws Exception May be thrown.
     */
    public ArrayList<Integer> findSourceFilterReports(DBAction dbAction, Integer ipOrg, Integer otherIpOrg, String subStringSearch)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        logger.debug("Entering method findSourceFilterReports()");

        try
        {
            sqlStmt.append("SELECT DISTINCT T0.ReportId\n");
            sqlStmt.append("FROM ReportHeader T0\n");
            sqlStmt.append("INNER JOIN (\n");
            // Only reports with exactly four ReportField rows survive this inner join. A report
            // with no fields never appears, and neither does one with three or five.
            sqlStmt.append("    SELECT ReportId FROM ReportField GROUP BY ReportId HAVING COUNT(*) = 4\n");
            sqlStmt.append(") T1 ON T0.ReportId = T1.ReportId\n");
            sqlStmt.append("WHERE (T0.IpOrg = ");
            sqlStmt.append(UtilString.toSQL( ipOrg ));
            if (!ipOrg.equals(otherIpOrg))
            {
                sqlStmt.append(" OR T0.IpOrg = ");
                sqlStmt.append(UtilString.toSQL( otherIpOrg ));
            }
            sqlStmt.append(")\n");
            sqlStmt.append("    AND T0.ReportStatusCode = 'OPEN'\n");
            sqlStmt.append("    AND T0.RoleCode != 'SUBQUERY'\n");

            if (subStringSearch != null)
            {
                // Same name and description matching as in findBroadcastReports, applied to the T0
                // alias.
                String upperFn = dbAction.getDBInfo().toUpper();
                String upperSubstring = "%" + subStringSearch + "%";

                if (upperFn == null)
                {
                    sqlStmt.append("AND (T0.ReportName LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append("OR T0.ReportDescription LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append(")");
                }
                else
                {
                    sqlStmt.append("AND (").append(upperFn).append("(T0.ReportName) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append("OR ").append(upperFn).append("(T0.ReportDescription) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append(")");
                }
            }


            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            // Report IDs are returned in the order the database produced them. Nothing is sorted
            // here.
            ArrayList resultSet = new ArrayList();
            while ( rs.next() )
            {
                resultSet.add( ResultSetUtil.getInteger( rs.getObject( 1 )) );
            }

            logger.debug("Method findSourceFilterReports() completed successfully");
            return resultSet;
        }

        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Returns a list of ReportIds using Access Filters. May be restricted to reports associated
     * with particular ViewIds (note that the DB search sql is restricted only when there are ViewIds,
     * otherwise all reports using Access Filters will be returned).
     *
     * @param dbAction DBAction used to perform the database call.
     * @param viewIds The ViewIds used to restrict to reports on the given views.
     * @return List of ReportIds using Access Filters.
     * @throws Exception
     */
    public List<Integer> selectReportIdsUsingAccessFiltersForViewIds(DBAction dbAction, Collection<Integer> viewIds)
    throws Exception
    {
        logger.debug("Entering method selectReportIdsUsingAccessFiltersForViewIds()");

        List<Integer> resultSet = new ArrayList<Integer>();
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        List<String> viewIdParams = new ArrayList<String>();
        // A null collection is handled like an empty one. In both cases no ViewId condition is
        // added and every open or draft report with an access filter is returned. This is the
        // opposite of selectReportsWithRestrictedCols, where an empty view list returns nothing.
        if ( viewIds != null )
        {
            for ( Integer viewId : viewIds )
            {
                viewIdParams.add(UtilString.toSQL(viewId));
            }
        }
        try
        {
            sqlStmt.append("SELECT ReportId\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE\n");
            // Both open and draft reports are included, unlike the broadcast and source-filter
            // searches, which take open reports only.
            sqlStmt.append("   ReportStatusCode IN ('OPEN', 'DRAFT')\n");
            // Oracle stores an empty string as NULL, so a comparison with '' is never true there
            // and would drop every row. The extra empty-string test is therefore added only for
            // other databases. On Oracle, IS NOT NULL already excludes empty codes.
            if (dbAction.getDbType() != DBType.ORACLE)
                sqlStmt.append("   AND AccessFilterCode IS NOT NULL AND AccessFilterCode != ''\n");
            else
                sqlStmt.append("   AND AccessFilterCode IS NOT NULL\n");
            if (!viewIdParams.isEmpty()) {
            	sqlStmt.append("   AND ViewId IN (").append(UtilString.join(viewIdParams, ", ")).append(")\n");
            }
            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString(sqlStmt.toString());
            rs = dbAction.doSelect();
            while (rs.next())
            {
                resultSet.add(ResultSetUtil.getInteger(rs.getObject( 1 )));
            }

            logger.debug("Method selectReportIdsUsingAccessFiltersForViewIds() completed successfully");
            return resultSet;
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeaderBean ReportIds: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Method used to update a list of reports to a new category and subcategory.
     *
     * @param dbAction The DBAction to use for database access.
     * @param reportIds the IDs of the reports to be changed
     * @param category The code of the new category
     * @param subCategory The code of the new subcategory
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int updateReportCategoriesById(DBAction dbAction, List<Integer> reportIds, String category, String subCategory)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateReportCategoriesById()");

        // Both codes must be non-null. Otherwise nothing is updated and 0 is returned, since both
        // columns are always set together.
        if (category == null || subCategory == null)
            return 0;

        // A null or empty list returns 0 before any SQL is built. An empty IN list would not be
        // valid SQL.
        if (reportIds == null || reportIds.size() == 0)
            return 0;

        try
        {
            sqlStmt.append("UPDATE ReportHeader \n");
            sqlStmt.append("SET CategoryCode = ");
            sqlStmt.append(UtilString.toSQL( category ));
            sqlStmt.append(", SubCategoryCode = ");
            sqlStmt.append(UtilString.toSQL( subCategory ));
            sqlStmt.append("\nWHERE ReportId IN (");
            boolean firstEntry = true;
            for (Integer reportId : reportIds)
            {
                if (!firstEntry)
                    sqlStmt.append(",");
                else
                    firstEntry = false;
                sqlStmt.append(UtilString.toSQL( reportId ));
            }
            sqlStmt.append(")");

            if (logger.isDebugEnabled()) logger.debug("ReportHeader UPDATE SQL: \n" + sqlStmt.toString() + "\n");

            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method updateReportCategoriesById() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured updating ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Finds the ID of the first non-adhoc report of an org with the given name (case-insensitive where the
     * database has an upper function), optionally restricted to the given status codes and excluding the
     * given report IDs.
     *
     * @param dbAction The DBAction that we use to access the database.
     * @param ipOrg The organisation to search in.
     * @param name The report name.
     * @param ignoreReportIds Report IDs to exclude.
     * @param statusCodes Report status codes to restrict to.
     * @return The ID of the first matching report, or null
     * @throws Exception
     */
    public Integer findFirstReportIdByName(DBAction dbAction, Integer ipOrg, String name,
                                           List<Integer> ignoreReportIds,  String[] statusCodes)
    throws Exception
    {
        logger.debug("Entering method findFirstReportIdByName()");

        StringBuilder sqlStmt = new StringBuilder( 1024 );
        ResultSet rs = null;

        try
        {
            sqlStmt.append("SELECT ReportId\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE\n");
            sqlStmt.append("   RoleCode != 'ADHOC'\n");
            sqlStmt.append("   AND IpOrg = ").append(UtilString.toSQL(ipOrg)).append("\n");
            // A null or empty statusCodes array adds no status condition, so reports of any status
            // can match. A null or empty ignoreReportIds list likewise excludes nothing.
            if (statusCodes != null && statusCodes.length > 0)
            {
                sqlStmt.append("   AND ReportStatusCode IN (");
                for (int j = 0; j < statusCodes.length; j++)
                {
                    if (j > 0)
                        sqlStmt.append(", ");
                    sqlStmt.append(UtilString.toSQL(statusCodes[j]));
                }
                sqlStmt.append(")\n");
            }

            // When an upper function exists, name must not be null because toUpperCase is called
            // on it. The match is then case-insensitive, so "Revenue" and "REVENUE" find the same
            // report.
            String upperFn = dbAction.getDBInfo().toUpper();
            if (upperFn == null)
                sqlStmt.append("   AND ReportName = ").append(UtilString.toSQL( name )).append("\n");
            else
                sqlStmt.append("   AND ").append(upperFn).append("(ReportName) = ")
                    .append(UtilString.toSQL( name.toUpperCase() )).append("\n");

            if (ignoreReportIds != null && !ignoreReportIds.isEmpty())
            {
                sqlStmt.append("   AND ReportId NOT IN (");
                for (int i = 0; i < ignoreReportIds.size(); i++)
                {
                    if (i > 0)
                        sqlStmt.append(", ");
                    sqlStmt.append(UtilString.toSQL(ignoreReportIds.get(i)));
                }
                sqlStmt.append(")\n");
            }

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            Integer reportId = null;
            // The statement has no ORDER BY, so which matching row comes back first is up to the
            // database. Null is returned when nothing matches.
            if ( rs.next() )
            {
                reportId = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }

            logger.debug("Method findFirstReportIdByName() completed successfully");
            return reportId;
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeader records: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }
}
