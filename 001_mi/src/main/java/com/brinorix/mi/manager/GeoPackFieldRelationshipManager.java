/*
 * Reads and writes rows of the GeoPackFieldRelationship table through a caller-supplied DBAction,
 * mapping each row to a GeoPackFieldRelationshipBean built from six string columns. Every method
 * follows the same path: it builds the SQL text in a StringBuffer, passes each value through
 * UtilString.toSQL, logs the text at debug level, hands it to dbAct.setStmtString, and then calls
 * doSelect, doInsert or doUpdate on that same DBAction. The statement is stored on the shared
 * DBAction before it runs, so setting it must come before executing it. Failures are logged
 * together with the SQL built so far and rethrown unchanged. The class keeps no per-instance
 * state.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackFieldRelationshipBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class GeoPackFieldRelationshipManager {
    private static final String revisionId = "$Id: GeoPackFieldRelationshipManager.java,v 1.5 2014/04/15 23:05:55 devuser Exp $";
    /**
     * One log4j Category is shared by all instances and named after this class, so its level can
     * be configured under that class name.
     */
    static Category log = Category.getInstance(
        GeoPackFieldRelationshipManager.class.getName());

    /**
     * Looks up one row by the relationship UUID read from the given bean; no other getter of the
     * argument is used. Returns a new bean built from the first matching row, or null when no row
     * matches, and ignores any further matches. A null argument throws NullPointerException inside
     * the try, so it is logged and rethrown the same way as a SQL error.
     */
    public GeoPackFieldRelationshipBean selectGeoPackFieldRelationship(
        DBAction dbAct, GeoPackFieldRelationshipBean geoPackFieldRelationship)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        ResultSet rsGeoPackFieldRelationship = null;
        GeoPackFieldRelationshipBean myGeoPackFieldRelationship = null;

        log.debug("Entering method selectGeoPackFieldRelationship()");

        try {
            sbSQL.append(
                "SELECT GeoPackFieldRelationshipUUID, PackUUID, FieldUUID, PackLevelUUID,\n");
            sbSQL.append("   HierarchyLinkageType, AliasUUID\n");
            sbSQL.append("FROM GeoPackFieldRelationship\n");
            // The key goes into the statement as whatever text UtilString.toSQL returns, so the
            // WHERE clause depends entirely on that rendering.
            sbSQL.append("WHERE GeoPackFieldRelationshipUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getGeoPackFieldRelationshipUUID()));

            // The guard skips building the multi-line message when debug is off. The entry and
            // exit messages are concatenations of literals only, so they need no guard.
            if (log.isDebugEnabled()) {
                log.debug("GeoPackFieldRelationship SELECT SQL: " + "\n" +
                    sbSQL.toString() + "\n");
            }

            dbAct.setStmtString(sbSQL.toString());

            rsGeoPackFieldRelationship = dbAct.doSelect();

            // This is an if, not a while, so only the first row is mapped. The constructor
            // arguments follow the SELECT column order; for example, column 2 (PackUUID) becomes
            // the second argument. Reordering the SELECT list without reordering these arguments
            // would silently swap fields.
            if (rsGeoPackFieldRelationship.next()) {
                myGeoPackFieldRelationship = new GeoPackFieldRelationshipBean(rsGeoPackFieldRelationship.getString(
                            1),
                        rsGeoPackFieldRelationship.getString(2),
                        rsGeoPackFieldRelationship.getString(3),
                        rsGeoPackFieldRelationship.getString(4),
                        rsGeoPackFieldRelationship.getString(5),
                        rsGeoPackFieldRelationship.getString(6));

                // Reset the bean's change status
                myGeoPackFieldRelationship.resetEBChangeStat();
            }

            log.debug("Method selectGeoPackFieldRelationship() " +
                "completed successfully");

            return myGeoPackFieldRelationship;
        } catch (Exception e) {
            // sbSQL holds only what was appended before the failure. An exception thrown while the
            // statement is being built therefore logs a partial or empty SQL text.
            log.error("Errors occured obtaining " +
                "GeoPackFieldRelationshipBean: " + e.getMessage());
            log.error("SQL Stmt: " + "\n" + sbSQL.toString());

            throw e;
        } finally {
            // Runs on both success and failure. If setStmtString or doSelect throws, the result
            // set is still null, and null is what gets passed to closeResultSet.
            dbAct.closeResultSet(rsGeoPackFieldRelationship);
        }
    }

    /**
     * Uses the same mapping as selectGeoPackFieldRelationship but filters on FieldUUID, returning
     * the first row for that field or null. The query has no ORDER BY, so when several rows share
     * the field, the database decides which one comes first.
     */
    public GeoPackFieldRelationshipBean selectGeoPackFieldRelationshipByField(
        DBAction dbAct, String fieldUUID)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        ResultSet rsGeoPackFieldRelationship = null;
        GeoPackFieldRelationshipBean myGeoPackFieldRelationship = null;

        log.debug("Entering method selectGeoPackFieldRelationship()");

        try {
            sbSQL.append(
                "SELECT GeoPackFieldRelationshipUUID, PackUUID, FieldUUID, PackLevelUUID,\n");
            sbSQL.append("   HierarchyLinkageType, AliasUUID\n");
            sbSQL.append("FROM GeoPackFieldRelationship\n");
            sbSQL.append("WHERE FieldUUID = ")
                 .append(UtilString.toSQL(fieldUUID));

            if (log.isDebugEnabled()) {
                log.debug("GeoPackFieldRelationship SELECT SQL: " + "\n" +
                    sbSQL.toString() + "\n");
            }

            dbAct.setStmtString(sbSQL.toString());

            rsGeoPackFieldRelationship = dbAct.doSelect();

            if (rsGeoPackFieldRelationship.next()) {
                myGeoPackFieldRelationship = new GeoPackFieldRelationshipBean(rsGeoPackFieldRelationship.getString(
                            1),
                        rsGeoPackFieldRelationship.getString(2),
                        rsGeoPackFieldRelationship.getString(3),
                        rsGeoPackFieldRelationship.getString(4),
                        rsGeoPackFieldRelationship.getString(5),
                        rsGeoPackFieldRelationship.getString(6));

                // Reset the bean's change status
                myGeoPackFieldRelationship.resetEBChangeStat();
            }

            log.debug("Method selectGeoPackFieldRelationship() " +
                "completed successfully");

            return myGeoPackFieldRelationship;
        } catch (Exception e) {
            log.error("Errors occured obtaining " +
                "GeoPackFieldRelationshipBean: " + e.getMessage());
            log.error("SQL Stmt: " + "\n" + sbSQL.toString());

            throw e;
        } finally {
            dbAct.closeResultSet(rsGeoPackFieldRelationship);
        }
    }

    /**
     * Applies the same WHERE GeoPackFieldRelationshipUUID filter as the single-row select, but
     * collects every matching row into a raw ArrayList of beans. The list is created only after
     * doSelect returns. An empty list therefore means the query ran and matched nothing, while a
     * failure throws instead of returning.
     */
    public ArrayList selectGeoPackFieldRelationships(DBAction dbAct,
        GeoPackFieldRelationshipBean geoPackFieldRelationship)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        ResultSet rsGeoPackFieldRelationships = null;
        GeoPackFieldRelationshipBean myGeoPackFieldRelationship = null;
        ArrayList geoPackFieldRelationships = null;

        log.debug("Entering method selectGeoPackFieldRelationships()");

        try {
            sbSQL.append(
                "SELECT GeoPackFieldRelationshipUUID, PackUUID, FieldUUID, PackLevelUUID,\n");
            sbSQL.append("   HierarchyLinkageType, AliasUUID\n");
            sbSQL.append("FROM GeoPackFieldRelationship\n");
            sbSQL.append("WHERE GeoPackFieldRelationshipUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getGeoPackFieldRelationshipUUID()));

            if (log.isDebugEnabled()) {
                log.debug("GeoPackFieldRelationship SELECT SQL: " + "\n" +
                    sbSQL.toString() + "\n");
            }

            dbAct.setStmtString(sbSQL.toString());

            rsGeoPackFieldRelationships = dbAct.doSelect();

            geoPackFieldRelationships = new ArrayList();

            // Each bean has its change status reset before it is added to the list. Every element
            // is thus in the same state as a bean returned by the single-row select.
            while (rsGeoPackFieldRelationships.next()) {
                myGeoPackFieldRelationship = new GeoPackFieldRelationshipBean(rsGeoPackFieldRelationships.getString(
                            1),
                        rsGeoPackFieldRelationships.getString(2),
                        rsGeoPackFieldRelationships.getString(3),
                        rsGeoPackFieldRelationships.getString(4),
                        rsGeoPackFieldRelationships.getString(5),
                        rsGeoPackFieldRelationships.getString(6));

                // Reset the bean's change status
                myGeoPackFieldRelationship.resetEBChangeStat();

                geoPackFieldRelationships.add(myGeoPackFieldRelationship);
            }

            log.debug("Method selectGeoPackFieldRelationships() " +
                "completed successfully");
            log.debug(geoPackFieldRelationships.size() + " rows returned");

            return geoPackFieldRelationships;
        } catch (Exception e) {
            log.error("Errors occured obtaining " +
                "GeoPackFieldRelationshipBeans: " + e.getMessage());
            log.error("SQL Stmt: " + "\n" + sbSQL.toString());

            throw e;
        } finally {
            dbAct.closeResultSet(rsGeoPackFieldRelationships);
        }
    }

    /**
     * Writes one new row from all six bean values and returns nothing. Handling of a duplicate key
     * is left to the database and DBAction.doInsert; any exception they raise is logged and
     * rethrown.
     */
    public void insertGeoPackFieldRelationship(DBAction dbAct,
        GeoPackFieldRelationshipBean geoPackFieldRelationship)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);

        log.debug("Entering method insertGeoPackFieldRelationship()");

        try {
            sbSQL.append("INSERT INTO GeoPackFieldRelationship (");
            sbSQL.append(
                "   GeoPackFieldRelationshipUUID, PackUUID, FieldUUID, PackLevelUUID,\n");
            sbSQL.append(
                "   HierarchyLinkageType, AliasUUID ) VALUES (\n");

            // Values are appended in the same order as the column list above. Some getter names
            // differ from the column names: getPackId fills PackUUID, getPackLevelId fills
            // PackLevelUUID, and getAliasId fills AliasUUID.
            sbSQL.append(UtilString.toSQL(geoPackFieldRelationship.getGeoPackFieldRelationshipUUID()));
            sbSQL.append(",")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getPackId()));
            sbSQL.append(",")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getFieldUUID()));
            sbSQL.append(",")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getPackLevelId()));
            sbSQL.append(",")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getHierarchyLinkageType()));
            sbSQL.append(",")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getAliasId()));

            sbSQL.append(")");

            if (log.isDebugEnabled()) {
                log.debug("GeoPackFieldRelationship INSERT SQL: " + "\n" +
                    sbSQL.toString() + "\n");
            }

            dbAct.setStmtString(sbSQL.toString());

            dbAct.doInsert();

            log.debug("Method insertGeoPackFieldRelationship() " +
                "completed successfully");

            return;
        } catch (Exception e) {
            log.error("Errors occured inserting into " +
                "GeoPackFieldRelationship: " + e.getMessage());
            log.error("SQL Stmt: " + "\n" + sbSQL.toString());

            throw e;
        }
    }

    /**
     * Overwrites all five non-key columns of the row whose relationship UUID matches the bean,
     * whether or not those values changed. Returns the count reported by doUpdate, which the
     * method also logs as rows updated.
     */
    public int updateGeoPackFieldRelationship(DBAction dbAct,
        GeoPackFieldRelationshipBean geoPackFieldRelationship)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int rowCount = 0;

        log.debug("Entering method updateGeoPackFieldRelationship()");

        try {
            sbSQL.append("UPDATE GeoPackFieldRelationship \n");
            sbSQL.append("SET PackUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getPackId()));
            sbSQL.append(", FieldUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getFieldUUID()));
            sbSQL.append(", PackLevelUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getPackLevelId()));
            sbSQL.append(", HierarchyLinkageType = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getHierarchyLinkageType()));
            sbSQL.append(", AliasUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getAliasId()));
            sbSQL.append("\n");
            // The key in the WHERE clause is read from the same bean and is never in the SET list.
            // This method therefore cannot change a row's GeoPackFieldRelationshipUUID.
            sbSQL.append("WHERE GeoPackFieldRelationshipUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getGeoPackFieldRelationshipUUID()));

            if (log.isDebugEnabled()) {
                log.debug("GeoPackFieldRelationship UPDATE SQL: " + "\n" +
                    sbSQL.toString() + "\n");
            }

            dbAct.setStmtString(sbSQL.toString());

            rowCount = dbAct.doUpdate();

            log.debug("Method updateGeoPackFieldRelationship() " +
                "completed successfully");
            log.debug(rowCount + " rows updated");

            return rowCount;
        } catch (Exception e) {
            log.error(
                "Errors occured updating GeoPackFieldRelationship: " +
                e.getMessage());
            log.error("SQL Stmt: " + "\n" + sbSQL.toString());

            throw e;
        }
    }

    /**
     * Deletes by relationship UUID only and ignores the bean's other fields. It runs through
     * doUpdate, since DBAction is used here without a separate delete call, and returns the count
     * that doUpdate reports.
     */
    public int deleteGeoPackFieldRelationship(DBAction dbAct,
        GeoPackFieldRelationshipBean geoPackFieldRelationship)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int rowCount = 0;

        log.debug("Entering method deleteGeoPackFieldRelationship()");

        try {
            sbSQL.append("DELETE FROM GeoPackFieldRelationship\n");
            sbSQL.append("WHERE GeoPackFieldRelationshipUUID = ")
                 .append(UtilString.toSQL(geoPackFieldRelationship.getGeoPackFieldRelationshipUUID()));

            if (log.isDebugEnabled()) {
                log.debug("GeoPackFieldRelationship DELETE SQL: " + "\n" +
                    sbSQL.toString() + "\n");
            }

            dbAct.setStmtString(sbSQL.toString());

            // The WHERE clause is the only filter, so the count depends on how many rows share
            // that UUID.
            rowCount = dbAct.doUpdate();

            log.debug("Method deleteGeoPackFieldRelationship() " +
                "completed successfully");
            log.debug(rowCount + " rows deleted");

            return rowCount;
        } catch (Exception e) {
            log.error(
                "Errors occured deleting from GeoPackFieldRelationship: " +
                e.getMessage());
            log.error("SQL Stmt: " + "\n" + sbSQL.toString());

            throw e;
        }
    }
    /**
     * Lists every relationship whose PackUUID equals packUUID and returns a typed list; an empty
     * list means no rows exist for that pack. Unlike the other list method, the filter value is
     * passed in as a plain string rather than read from a bean.
     */
    public ArrayList<GeoPackFieldRelationshipBean>   selectGeoPackFieldRelationshipsByPack(DBAction dbAct, String packUUID)
    throws Exception {
		StringBuffer sbSQL = new StringBuffer(1024);
		ResultSet rsGeoPackFieldRelationships = null;
		GeoPackFieldRelationshipBean myGeoPackFieldRelationship = null;
		ArrayList<GeoPackFieldRelationshipBean> geoPackFieldRelationships = null;
		
		log.debug("Entering method selectGeoPackFieldRelationships()");
		
		try {
			sbSQL.append(
			"SELECT GeoPackFieldRelationshipUUID, PackUUID, FieldUUID, PackLevelUUID,\n");
			sbSQL.append("   HierarchyLinkageType, AliasUUID\n");
			sbSQL.append("FROM GeoPackFieldRelationship\n");
			sbSQL.append("WHERE PackUUID = ")
			.append(UtilString.toSQL(packUUID));
			
			if (log.isDebugEnabled()) {
			log.debug("GeoPackFieldRelationship SELECT SQL: " + "\n" +
			     sbSQL.toString() + "\n");
			}
			
			dbAct.setStmtString(sbSQL.toString());
			
			rsGeoPackFieldRelationships = dbAct.doSelect();
			
			geoPackFieldRelationships = new ArrayList<GeoPackFieldRelationshipBean>();
			
			while (rsGeoPackFieldRelationships.next()) {
				myGeoPackFieldRelationship = new GeoPackFieldRelationshipBean(rsGeoPackFieldRelationships.getString(
					     1),
					     rsGeoPackFieldRelationships.getString(2),
					     rsGeoPackFieldRelationships.getString(3),
					     rsGeoPackFieldRelationships.getString(4),
					     rsGeoPackFieldRelationships.getString(5),
					     rsGeoPackFieldRelationships.getString(6));
					
					// Reset the bean's change status
					myGeoPackFieldRelationship.resetEBChangeStat();
					
					geoPackFieldRelationships.add(myGeoPackFieldRelationship);
				}
				
				log.debug("Method selectGeoPackFieldRelationships() " +
					"completed successfully");
				log.debug(geoPackFieldRelationships.size() + " rows returned");
				
				return geoPackFieldRelationships;
			} catch (Exception e) {
				log.error("Errors occured obtaining " +
					"GeoPackFieldRelationshipBeans: " + e.getMessage());
				log.error("SQL Stmt: " + "\n" + sbSQL.toString());
				
				throw e;
			} finally {
				// Closes the result set on every exit path, including when the loop throws partway
				// through. In that case the beans already built are discarded along with the list,
				// because only a normal finish returns it.
				dbAct.closeResultSet(rsGeoPackFieldRelationships);
			}
	}
}
