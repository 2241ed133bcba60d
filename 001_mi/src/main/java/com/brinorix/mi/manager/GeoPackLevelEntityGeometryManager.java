/*
 * Reads, inserts, updates and deletes rows of the GeoPackLevelEntityGeometry table, working
 * through a DBAction the caller supplies. Selects and deletes build SQL text by appending a key
 * value formatted by UtilString.toSQL, then pass it to setStmtString followed by doSelect or
 * doUpdate. Insert and update bind their values on PreparedStatements instead. Every select reads
 * the Polygon column as either a JDBC Blob or a raw byte array, builds a
 * GeoPackLevelEntityGeometryBean from the five columns, and clears the bean's change status.
 * fixPostgresBlob is a static helper that turns hex-character bytes back into plain bytes.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackLevelEntityGeometryBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.log4j.Category;

/**
 * Has no instance fields, so one instance can serve any number of calls; each method depends only
 * on its arguments and local variables.
 */
public class GeoPackLevelEntityGeometryManager {
  private static final String rcsVersionId =
      "$Id: GeoPackLevelEntityGeometryManager.java,v 1.10 2014/08/26 04:01:21 devuser Exp $";
  /**
   * Every instance shares this logger. The select, update and delete methods write the full SQL at
   * debug level and repeat it at error level when they fail; the insert logs only the exception
   * message.
   */
  static Category logger =
      Category.getInstance(GeoPackLevelEntityGeometryManager.class.getName());

  public GeoPackLevelEntityGeometryManager() {}

  /**
   * Looks up geometry by PackLevelEntityUUID rather than by its own UUID. Only the first row read
   * becomes the result and any further rows are ignored; returns null when nothing matches.
   */
  public GeoPackLevelEntityGeometryBean selectGeometryByEntityId(DBAction dba, String packLevelEntityUuid) throws Exception {

    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    ResultSet rs = null; // resultset
    logger.debug("Entering method selectGeometryByEntityId()");

    try {

      // The column order here must match the positional getString and getObject indexes 1 to 5
      // used when the row is read below.
      sb.append("SELECT GeoPackLevelGeometryUUID, PackLevelEntityUUID, Polygon, centroid, PackLevelUUID\n");
      sb.append("FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE PackLevelEntityUUID = ");
      // The key is written into the SQL text as a literal, not bound as a parameter, so the logged
      // statement is exactly what runs.
      sb.append(UtilString.toSQL(packLevelEntityUuid));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry SELECT SQL: \n"
              + sb.toString() + "\n");
      }
      // DBAction keeps the statement string, so setStmtString has to be called before doSelect.
      dba.setStmtString(sb.toString());
      rs = dba.doSelect();
      GeoPackLevelEntityGeometryBean bean = null;
      if (rs.next()) {
        byte[] bytes = null;
        // Column 3 is Polygon. The code accepts either a Blob, read fully through
        // ResultSetUtil.readBytes, or a byte array. A null value leaves bytes null, and any other
        // type throws ClassCastException, which the catch block logs and rethrows.
        Object obj = rs.getObject(3);
        if (obj instanceof Blob) {
          Blob blob = (Blob) obj;
          bytes = ResultSetUtil.readBytes(blob);
        }
        else {
          bytes = (byte[])obj;
        }
        bean = new GeoPackLevelEntityGeometryBean(
            rs.getString(1),  //GeoPackLevelGeometryUUID
            rs.getString(2),  //PackLevelEntityUUID
            bytes,  //Polygon
            rs.getString(4),  //centroid
            rs.getString(5)); //PackLevelUUID
        // Clears the bean's change status right after the bean is filled from the row, so the
        // loaded values count as unchanged.
        bean.resetEBChangeStat();
      }
      logger.debug("Method selectGeometryByEntityId() "
          + "completed successfully");
      return bean;
    }
    catch (Exception sqle) {
      logger.error("Errors occured obtaining GeoPackLevelEntityGeometryBean: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      // The original exception is rethrown after logging, so callers still see the failure; sb
      // holds as much SQL as had been built when it occurred.
      throw sqle;
    }
    finally {
      // Runs on both success and failure; rs is still null if the failure came before doSelect
      // returned.
      dba.closeResultSet(rs);
    }
  }

  /**
   * Execute a SQL SELECT statement to obtain
   * GeoPackLevelEntityGeometry given a
   * GeoPackLevelGeometryUUID.
   *
   * @param dba A DBAction object.
   * @param bean A GeoPackLevelEntityGeometryBean.
   * @return GeoPackLevelEntityGeometryBean A GeoPackLevelEntityGeometryBean.
   * @throw Exception
   */
  public GeoPackLevelEntityGeometryBean selectGeoPackLevelEntityGeometry(
      DBAction dba, GeoPackLevelEntityGeometryBean bean)
      throws Exception {

    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    ResultSet rs = null; // resultset
    logger.debug("Entering method selectGeoPackLevelEntityGeometry()");

    try {

      sb.append("SELECT GeoPackLevelGeometryUUID, PackLevelEntityUUID, Polygon, centroid, PackLevelUUID\n");
      sb.append("FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE GeoPackLevelGeometryUUID = ");
      sb.append(UtilString.toSQL(bean.getGeoPackLevelGeometryUUID()));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry SELECT SQL: \n"
              + sb.toString() + "\n");
      }
      dba.setStmtString(sb.toString());
      rs = dba.doSelect();
      // Stays null when the key matches no row, and that null is what the method returns.
      GeoPackLevelEntityGeometryBean returnBean = null;
      if (rs.next()) {
        byte[] bytes = null;
        Object obj = rs.getObject(3);
        if (obj instanceof Blob) {
          Blob blob = (Blob) obj;
          bytes = ResultSetUtil.readBytes(blob);
        }
        else {
          bytes = (byte[])obj;
        }
        returnBean = new GeoPackLevelEntityGeometryBean(
            rs.getString(1),  //GeoPackLevelGeometryUUID
            rs.getString(2),  //PackLevelEntityUUID
            bytes,  //Polygon
            rs.getString(4),  //centroid
            rs.getString(5)); //PackLevelUUID
        returnBean.resetEBChangeStat();
      }
      logger.debug("Method selectGeoPackLevelEntityGeometry() "
          + "completed successfully");
      return returnBean;
    }
    catch (Exception sqle) {
      logger.error("Errors occured obtaining GeoPackLevelEntityGeometryBean: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
    finally {
      dba.closeResultSet(rs);
    }
  }

  /**
   * Execute a SQL SELECT statement to obtain a
   * GeoPackLevelEntityGeometry array list given a
   * GeoPackLevelGeometryUUID.
   *
   * @param dba A DBAction object.
   * @param bean A GeoPackLevelEntityGeometryBean.
   * @return ArrayList An array of GeoPackLevelEntityGeometryBean.
   * @throw Exception
   */
  public ArrayList selectGeoPackLevelEntityGeometrys(DBAction dba,
      GeoPackLevelEntityGeometryBean bean) throws Exception {

    // Runs the same query as selectGeoPackLevelEntityGeometry, keyed on GeoPackLevelGeometryUUID,
    // but collects every matching row instead of only the first.
    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    ResultSet rs = null; // resultset
    logger.debug("Entering method selectGeoPackLevelEntityGeometrys()");

    try {

      sb.append("SELECT GeoPackLevelGeometryUUID, PackLevelEntityUUID, Polygon, centroid, PackLevelUUID\n");
      sb.append("FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE GeoPackLevelGeometryUUID = ");
      sb.append(UtilString.toSQL(bean.getGeoPackLevelGeometryUUID()));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry SELECT SQL: \n"
              + sb.toString() + "\n");
      }
      dba.setStmtString(sb.toString());
      rs = dba.doSelect();

      // A raw ArrayList of beans in result-set order; it is empty, never null, when no row
      // matches.
      ArrayList aryResult = new ArrayList();
      GeoPackLevelEntityGeometryBean gpleBean = null;
      while (rs.next()) {
        byte[] bytes = null;
        Object obj = rs.getObject(3);
        if (obj instanceof Blob) {
          Blob blob = (Blob) obj;
          bytes = ResultSetUtil.readBytes(blob);
        }
        else {
          bytes = (byte[])obj;
        }
        gpleBean = new GeoPackLevelEntityGeometryBean(
            rs.getString(1),  //GeoPackLevelGeometryUUID
            rs.getString(2),  //PackLevelEntityUUID
            bytes,  //Polygon
            rs.getString(4),  //centroid
            rs.getString(5)); //PackLevelUUID
        gpleBean.resetEBChangeStat();
        // Each row gets its own bean, so every list element is a separate object.
        aryResult.add(gpleBean);
      }
      logger.debug("Method selectGeoPackLevelEntityGeometrys() "
          + "completed successfully");
      logger.debug(aryResult.size() + " rows returned");
      return aryResult;
    }
    catch (Exception sqle) {
      logger.error("Errors occured obtaining GeoPackLevelEntityGeometryBeans: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
    finally {
      dba.closeResultSet(rs);
    }
  }

  /**
   * Prepare a SQL INSERT statement for GeoPackLevelEntityGeometry.
   *
   * @param dba A DBAction object.
   * @return PreparedStatement
   * @throw Exception
   */
  public PreparedStatement prepareInsertStatement(DBAction dba)
      throws Exception {
    String sql;

    // The five placeholders are in the same order as the parameter indexes set in
    // setInsertParameters.
    sql = 
        "INSERT INTO GeoPackLevelEntityGeometry "
      + "(GeoPackLevelGeometryUUID, PackLevelEntityUUID, Polygon, "
      + "centroid, PackLevelUUID) "
      + "VALUES (?, ?, ?, ?, ?)";

    // The returned statement is open and belongs to the caller, who must close it. Keeping
    // preparation apart from setInsertParameters lets one statement be reused for several beans.
    return dba.prepareStatement(sql);
  }

  /**
   * Set parameters on a specified PreparedStatement object for the
   * insertion of a GeoPackLevelEntityGeometryBean object.
   *
   * @param pStmt A PreparedStatement object.
   * @param bean A GeoPackLevelEntityGeometryBean.
   * @throw Exception
   */
  public void setInsertParameters(PreparedStatement pStmt,
      GeoPackLevelEntityGeometryBean bean) throws Exception {

    // Clearing first stops values from a bean used earlier on the same statement from carrying
    // over.
    pStmt.clearParameters();
    pStmt.setString(1, bean.getGeoPackLevelGeometryUUID());
    pStmt.setString(2, bean.getPackLevelEntityUUID());
    // The polygon bytes are bound with setObject, whereas the update binds them wrapped in a
    // SerialBlob.
    pStmt.setObject(3, bean.getPolygon());
    pStmt.setString(4, bean.getCentroid());
    pStmt.setString(5, bean.getPackLevelUUID());
  }

  /**
   * Execute a SQL INSERT statement to insert a GeoPackLevelEntityGeometryBean.
   *
   * @param dba A DBAction object.
   * @param bean A GeoPackLevelEntityGeometryBean.
   * @throw Exception
   */
  public void insertGeoPackLevelEntityGeometry(DBAction dba,
      GeoPackLevelEntityGeometryBean bean) throws Exception {

    logger.debug("Entering method insertGeoPackLevelEntityGeometry()");
    PreparedStatement pStmt = null;

    try {
      // prepare the INSERT statement
      pStmt = prepareInsertStatement(dba);

      // set columns
      setInsertParameters(pStmt, bean);

      // do the insert
      pStmt.executeUpdate();
      // Prepare, bind and execute happen in that order inside the try so that the finally block
      // can close whatever statement was created.
      logger.debug("Method insertGeoPackLevelEntityGeometry() "
          + "completed successfully");
    }
    catch (Exception sqle) {
      logger.error("Errors occured inserting into GeoPackLevelEntityGeometry: "
          + sqle.getMessage());
      throw sqle;
    }
    finally {
      // pStmt is null when prepareInsertStatement itself threw, so there is nothing to close.
      if (pStmt != null) {
        pStmt.close();
      }
    }
  }

  /**
   * Update a GeoPackLevelEntityGeometryBean.
   *
   * @param dba A DBAction object.
   * @param bean A GeoPackLevelEntityGeometryBean.
   * @return int The number of rows being updated as a result of this operation.
   * @throw Exception
   */
  public int updateGeoPackLevelEntityGeometry(DBAction dba,
      GeoPackLevelEntityGeometryBean bean) throws Exception {

    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    logger.debug("Entering method updateGeoPackLevelEntityGeometry()");
    PreparedStatement pStmt = null;

    try {

      sb.append("UPDATE GeoPackLevelEntityGeometry \n");
      // Parameters 1 to 4 are the SET columns in this order, and parameter 5 is the
      // GeoPackLevelGeometryUUID key of the WHERE clause.
      sb.append("SET PackLevelEntityUUID = ?");
      sb.append(", Polygon = ?");
      sb.append(", centroid = ?");
      sb.append(", PackLevelUUID = ?");
      sb.append("\n");
      sb.append("WHERE GeoPackLevelGeometryUUID = ?");
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry UPDATE SQL: \n"
              + sb.toString() + "\n");
      }

      pStmt = dba.prepareStatement(sb.toString());
      // SerialBlob copies the polygon array and requires it to be non-null.
      SerialBlob blob = new SerialBlob(bean.getPolygon());

      pStmt.setString(1, bean.getPackLevelEntityUUID());
      pStmt.setBlob(2, blob);
      pStmt.setString(3, bean.getCentroid());
      pStmt.setString(4, bean.getPackLevelUUID());
      pStmt.setString(5, bean.getGeoPackLevelGeometryUUID());
      // executeUpdate returns 0 rather than throwing when no row has the key, so callers must
      // check rc to detect a missing row.
      int rc = pStmt.executeUpdate();
      logger.debug("Method updateGeoPackLevelEntityGeometry() "
          + "completed successfully");
      logger.debug(rc + " rows updated");
      return rc;
    }
    catch (Exception sqle) {
      logger.error(
          "Errors occured updating GeoPackLevelEntityGeometry: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
    finally {
      if (pStmt != null) {
        pStmt.close();
      }
    }
  }

  /**
   * Delete a GeoPackLevelEntityGeometryBean.
   *
   * @param dba A DBAction object.
   * @param bean A GeoPackLevelEntityGeometryBean.
   * @return int The number of rows being deleted as a result of this operation.
   * @throw Exception
   */
  public int deleteGeoPackLevelEntityGeometry(DBAction dba,
      GeoPackLevelEntityGeometryBean bean) throws Exception {

    // Removes at most the rows whose GeoPackLevelGeometryUUID equals the bean's value; no other
    // bean field is used.
    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    logger.debug("Entering method deleteGeoPackLevelEntityGeometry()");

    try {

      sb.append("DELETE FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE GeoPackLevelGeometryUUID = ");
      sb.append(UtilString.toSQL(bean.getGeoPackLevelGeometryUUID()));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry DELETE SQL: \n"
              + sb.toString() + "\n");
      }

      dba.setStmtString(sb.toString());
      // doUpdate returns the number of rows affected, which is 0 when nothing matched.
      int rc = dba.doUpdate();
      logger.debug("Method deleteGeoPackLevelEntityGeometry() "
          + "completed successfully");
      logger.debug(rc + " rows deleted");
      return rc;
    }
    catch (Exception sqle) {
      logger.error(
          "Errors occured deleting from GeoPackLevelEntityGeometry: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
  }
  /**
   * Removes every geometry row that belongs to one PackLevelEntityUUID and returns how many were
   * deleted.
   */
  public int deleteAllGeoPackLevelEntityGeometryByPackLevelEntity(DBAction dba,
      String  packLevelEntityUuid) throws Exception {

    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    logger.debug("Entering method deleteGeoPackLevelEntityGeometry()");

    try {

      sb.append("DELETE FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE PackLevelEntityUUID = ");
      sb.append(UtilString.toSQL(packLevelEntityUuid));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry DELETE SQL: \n"
              + sb.toString() + "\n");
      }

      dba.setStmtString(sb.toString());
      int rc = dba.doUpdate();
      logger.debug("Method deleteGeoPackLevelEntityGeometry() "
          + "completed successfully");
      logger.debug(rc + " rows deleted");
      return rc;
    }
    catch (Exception sqle) {
      logger.error(
          "Errors occured deleting from GeoPackLevelEntityGeometry: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
  }

  /**
   * Removes every geometry row for one PackLevelUUID, across all of its entities, and returns how
   * many were deleted.
   */
  public int deleteAllGeoPackLevelEntityGeometryByPackLevelUUID(DBAction dba,
      String  packLevelUUID) throws Exception {

    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    logger.debug("Entering method deleteAllGeoPackLevelEntityGeometryByPackLevelUUID()");

    try {

      sb.append("DELETE FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE PackLevelUUID = ");
      sb.append(UtilString.toSQL(packLevelUUID));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry DELETE SQL: \n"
              + sb.toString() + "\n");
      }

      dba.setStmtString(sb.toString());
      int rc = dba.doUpdate();
      logger.debug("Method deleteAllGeoPackLevelEntityGeometryByPackLevelUUID() "
          + "completed successfully");
      logger.debug(rc + " rows deleted");
      return rc;
    }
    catch (Exception sqle) {
      logger.error(
          "Errors occured deleting from GeoPackLevelEntityGeometry: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
  }

  /**
   * Loads all geometry for one PackLevelUUID into a HashMap keyed by PackLevelEntityUUID. The map
   * is empty when nothing matches, and its iteration order is not the row order.
   */
  public Map<String, GeoPackLevelEntityGeometryBean> selectAllGeometryForLevel(DBAction dba, String packLevelUuid) throws Exception {

    StringBuffer sb = new StringBuffer(1024); // SQL String buffer
    ResultSet rs = null; // resultset
    // The map is created before the try block, so it exists even when the query returns no rows.
    Map<String, GeoPackLevelEntityGeometryBean> aryResult = new HashMap();
    logger.debug("Entering method selectGeometryByEntityId()");

    try {

      sb.append("SELECT GeoPackLevelGeometryUUID, PackLevelEntityUUID, Polygon, centroid, PackLevelUUID\n");
      sb.append("FROM GeoPackLevelEntityGeometry\n");
      sb.append("WHERE PackLevelUUID = ");
      sb.append(UtilString.toSQL(packLevelUuid));
      if (logger.isDebugEnabled()) {
          logger.debug("GeoPackLevelEntityGeometry SELECT SQL: \n"
              + sb.toString() + "\n");
      }
      dba.setStmtString(sb.toString());
      rs = dba.doSelect();
      GeoPackLevelEntityGeometryBean bean = null;
      while (rs.next()) {
        byte[] bytes = null;
        Object obj = rs.getObject(3);
        if (obj instanceof Blob) {
          Blob blob = (Blob) obj;
          bytes = ResultSetUtil.readBytes(blob);
        }
        else {
          bytes = (byte[])obj;
        }
        bean = new GeoPackLevelEntityGeometryBean(
            rs.getString(1),  //GeoPackLevelGeometryUUID
            rs.getString(2),  //PackLevelEntityUUID
            bytes,  //Polygon
            rs.getString(4),  //centroid
            rs.getString(5)); //PackLevelUUID
        bean.resetEBChangeStat();
        
        // put replaces any earlier entry with the same key. For example, if two rows share entity
        // E1, only the bean from the later row is kept for E1.
        aryResult.put(bean.getPackLevelEntityUUID(), bean);
      }
      logger.debug("Method selectGeometryByEntityId() "
          + "completed successfully");
      return aryResult;
    }
    catch (Exception sqle) {
      logger.error("Errors occured obtaining GeoPackLevelEntityGeometryBean: "
          + sqle.getMessage());
      logger.error("SQL Stmt: \n" + sb.toString());
      throw sqle;
    }
    finally {
      dba.closeResultSet(rs);
    }
  }
  
  
  /**
   * Postgres Blob bytes hold hex characters; this converts each pair of
   * hex characters back into the byte it encodes.
   * @param input the hex character bytes
   * @return the decoded bytes
   */
  public static byte[] fixPostgresBlob(byte[] input) {
    
    // Leaves room for one byte per character pair plus one extra slot. For example, an input of
    // length 5 gives 5/2+1 = 3 bytes.
    int returnLen = (input.length/2)+1;
    
    byte[] ret = new byte[returnLen];
    // Holds the current pair: odd input indexes are stored in slot 0 and even indexes in slot 1.
    byte[] oddPairs = new byte[2];
    
    for (int i=0;i<input.length;i++) {    
      // A zero byte at index 0 is copied as zero into ret[0] and is not treated as part of any
      // pair.
      if (i==0 && input[i]==0) {
        ret[0]=0;
      } else {
        // (i+1)%2 is 0 for odd i and 1 for even i, which places each byte in the pair slot
        // described above.
        oddPairs[(i+1)%2]=input[i]; //store into the current pair

        //a pair is complete at each even index
        if (((i+1)%2)>0) {

          //convert each hex character to its digit value
          int partA = Character.digit((char)oddPairs[0], 16);
          // Character.digit returns 0 to 15 for a hex character and -1 for anything else.
          int partB = Character.digit((char)oddPairs[1], 16);

          //shift part a to the left 4 bits and merge parts a and b
          //cast back into byte
          byte joinedByte = (byte) ((partA << 4) + partB);
          // The pair ending at even index i fills slot i/2. For example, input {0,'a','b','1','f'}
          // produces ret[1]=0xAB at i=2 and ret[2]=0x1F at i=4, so the result is {0,0xAB,0x1F}.
          ret[i/2] = joinedByte;        
        }
      }
    }
    // Slots that no completed pair reaches keep their initial value of zero.
    return ret;
    
  }

}
