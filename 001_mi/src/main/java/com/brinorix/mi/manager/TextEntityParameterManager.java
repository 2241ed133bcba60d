package com.brinorix.mi.manager;

import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.data.TextEntityParameterBean.Property;
import com.brinorix.mi.data.TextEntityParameterBean.Type;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provides methods for CRUD operations on the TextEntityParameter table
 */
public class TextEntityParameterManager {
  private static final Logger logger = Logger.getLogger(TextEntityParameterManager.class.getName());

  /**
   * Selects all properties for a text entity passed in by textId
   * 
   * @param action - db action object for database calls
   * @param textId - Unique ID for text entity
   * @return Map<TextEntityParameterBean.Property, TextEntityParameterBean> keyed by property - will return empty Map
   *         if no results found
   * @throws Exception
   */
  public Map<TextEntityParameterBean.Property, TextEntityParameterBean> selectTextEntityProperties(DBAction action,
      Integer textId) throws Exception {
    // Delegates with a null type, which leaves the Type filter out of the SQL.
    return selectTextEntityProperties(action, textId, null);
  }

  /**
   * Selects (optionally) properties for a text entity of a certain type passed in by textId
   * 
   * @param action - db action object for database calls
   * @param textId - Unique ID for text entity
   * @param type - Object type used to specify which property to select - if null then all properties will be selected
   * @return Map<TextEntityParameterBean.Property, TextEntityParameterBean> keyed by property - will return empty Map
   *         if no results found
   * @throws Exception
   */
  public Map<TextEntityParameterBean.Property, TextEntityParameterBean> selectTextEntityProperties(DBAction action,
      Integer textId, TextEntityParameterBean.Type type) throws Exception {
    // Delegates with a null property, which leaves the Property filter out of the SQL.
    return selectTextEntityProperties(action, textId, type, null);
  }

  /**
   * Selects a single property for a text entity by type
   * 
   * @param action - db action object for database calls
   * @param textId - Unique ID for text entity
   * @param type - Object type used to specify which property to select - if null then all properties will be selected
   * @param property - Specific property to select - if null then all properties will be selected
   * @return Map<TextEntityParameterBean.Property, TextEntityParameterBean> keyed by property - will return empty Map
   *         if no results found
   * @throws Exception
   */
  public Map<TextEntityParameterBean.Property, TextEntityParameterBean> selectTextEntityProperties(DBAction action,
      Integer textId, TextEntityParameterBean.Type type, TextEntityParameterBean.Property property) throws Exception {
    // Declared outside the try so the catch block can log whatever SQL had been built when the
    // failure happened.
    StringBuffer sqlStmt = new StringBuffer(1024);
    ResultSet results = null;

    logger.debug("Entering method selectTextEntityProperties()");

    try {

      // Generate SQL
      sqlStmt.append("SELECT TextId, Type, Property, Value\n");
      sqlStmt.append("FROM TextEntityParameter\n");
      sqlStmt.append("WHERE TextId = ");
      sqlStmt.append(UtilString.toSQL(textId));
      // AND clauses
      if (type != null) {
        // Filters are only appended when non-null, so each null argument widens the match rather
        // than matching null columns.
        sqlStmt.append("\nAND Type = ");
        sqlStmt.append(UtilString.toSQL(type.toString()));
      }
      if (property != null) {
        sqlStmt.append("\nAND Property = ");
        sqlStmt.append(UtilString.toSQL(property.toString()));
      }

      logger.debug("TextEntityParameter SELECT SQL: \n" + sqlStmt.toString() + "\n");

      // Obtain resultset
      action.setStmtString(sqlStmt.toString());
      results = action.doSelect();
      // The map is created empty before the loop, so a query with no rows returns an empty map
      // rather than null.
      Map<Property, TextEntityParameterBean> rstnMap = new HashMap<Property, TextEntityParameterBean>();
      TextEntityParameterBean bean = null;

      // Loop over all results
      while (results.next()) {
        // valueOf throws if the stored Type or Property text is not an exact enum constant name.
        // One such row aborts the whole select; the error is logged and rethrown, and no partial
        // map is returned.
        bean =
            new TextEntityParameterBean(ResultSetUtil.getInteger(results.getObject(1)),
                Type.valueOf(results.getString(2)), Property.valueOf(results.getString(3)), results.getString(4));
        bean.resetEBChangeStat();
        // Keyed by property only. When type is null, two rows with the same property under
        // different types collide, and the row read last replaces the other. Which row that is
        // depends on result order.
        rstnMap.put(bean.getProperty(), bean);
      }

      logger.debug("Results Returned: " + rstnMap.size());
      logger.debug("Method selectTextEntityProperties() completed successfully");
      return rstnMap;

    } catch (Exception e) {
      logger.error("Errors occured obtaining TextEntityPropertyBeans: " + e.getMessage());
      logger.error("SQL Stmt: \n" + sqlStmt.toString());
      // The original exception is rethrown after logging, so callers see the underlying failure
      // and not a wrapped one.
      throw e;
    } finally {
      // Runs on success and on failure alike. results is still null if doSelect threw before
      // returning.
      action.closeResultSet(results);
    }
  }

  /**
   * Selects properties for any number of text entities using optional Type and Property.
   * 
   * @param action - db action object for database calls
   * @param type - Object type used to specify which property to select - if null then all properties will be selected
   * @param property - Specific property to select - if null then all properties will be selected
   * @return Map<Integer,Map> Key = textId, Map = Same as above
   * @throws Exception
   */
  public Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> selectTextEntityProperties(
      DBAction action, TextEntityParameterBean.Type type, TextEntityParameterBean.Property property) throws Exception {
    StringBuffer sqlStmt = new StringBuffer(1024);
    ResultSet results = null;

    logger.debug("Entering method selectTextEntityProperties()");

    try {

      // Generate SQL
      sqlStmt.append("SELECT TextId, Type, Property, Value\n");
      sqlStmt.append("FROM TextEntityParameter\n");

      // The first clause added must open with WHERE and every later one with AND. If both type and
      // property are null, no WHERE is written and every row in the table is returned.
      String conjuction = "WHERE";

      // AND clauses
      if (type != null) {
        sqlStmt.append(conjuction).append(" Type = ");
        sqlStmt.append(UtilString.toSQL(type.toString()));
        conjuction = "\nAND";
      }
      if (property != null) {
        sqlStmt.append(conjuction).append(" Property = ");
        sqlStmt.append(UtilString.toSQL(property.toString()));
        conjuction = "\nAND";
      }

      logger.debug("TextEntityParameter SELECT SQL: \n" + sqlStmt.toString() + "\n");

      // Obtain resultset
      action.setStmtString(sqlStmt.toString());
      results = action.doSelect();
      Map<Integer, Map<Property, TextEntityParameterBean>> rstnMap =
          new HashMap<Integer, Map<Property, TextEntityParameterBean>>();
      TextEntityParameterBean bean = null;

      // Loop over all results
      while (results.next()) {
        bean =
            new TextEntityParameterBean(ResultSetUtil.getInteger(results.getObject(1)),
                Type.valueOf(results.getString(2)), Property.valueOf(results.getString(3)), results.getString(4));
        bean.resetEBChangeStat();

        // Add the bean to the correct Map, creating it if needed
        if (rstnMap.get(bean.getTextId()) == null) {
          rstnMap.put(bean.getTextId(), new HashMap<Property, TextEntityParameterBean>());
        }
        // Within one textId the same key collision applies as in the single-entity select: a later
        // row with the same property replaces an earlier one.
        rstnMap.get(bean.getTextId()).put(bean.getProperty(), bean);
      }

      logger.debug("Results Returned: " + rstnMap.size());
      logger.debug("Method selectTextEntities() completed successfully");
      return rstnMap;

    } catch (Exception e) {
      logger.error("Errors occured obtaining TextEntityPropertyBeans: " + e.getMessage());
      logger.error("SQL Stmt: \n" + sqlStmt.toString());
      throw e;
    } finally {
      action.closeResultSet(results);
    }
  }

  /**
   * Inserts a text entity property into the database
   * 
   * @param action - db action object for database calls
   * @param bean - bean holding the text ID, type, property and value to insert
   */
  public void insertTextEntityParameter(DBAction action, TextEntityParameterBean bean) throws Exception {
    // Unpacks the bean's fields into the explicit-argument insert, so both overloads build the
    // same statement.
    insertTextEntityParameter(action, bean.getTextId(), bean.getType(), bean.getProperty(), bean.getValue());
  }

  /**
   * Inserts a text entity property into the database
   * 
   * @param action - db action object for database calls
   * @param textId - Unique ID for text entity
   * @param type - type of the text entity
   * @param property - property to insert
   * @param value - value of the property
   */
  public void insertTextEntityParameter(DBAction action, Integer textId, TextEntityParameterBean.Type type,
      TextEntityParameterBean.Property property, String value) throws Exception {
    StringBuffer sqlStmt = new StringBuffer(1024);

    logger.debug("Entering method insertTextEntity()");

    try {
      // Create SQL
      sqlStmt.append("INSERT INTO  TextEntityParameter (");
      sqlStmt.append("   TextId, Type, Property, Value) VALUES (");
      sqlStmt.append(UtilString.toSQL(textId)).append(",");
      // type, property and value are read before any SQL runs. A null type or property throws
      // here, and the catch logs only the SQL built up to this point.
      sqlStmt.append(UtilString.toSQL(type.toString())).append(",");
      sqlStmt.append(UtilString.toSQL(property.toString())).append(",");
      sqlStmt.append(UtilString.toSQL(value)).append(")");

      logger.debug("TextEntityParameter INSERT SQL: \n" + sqlStmt.toString() + "\n");

      // Execute
      action.setStmtString(sqlStmt.toString());
      action.doInsert();
      logger.debug("Method insertTextEntityParameter() completed successfully");

    } catch (Exception e) {
      logger.error("Errors occured inserting into TextEntityParameter: " + e.getMessage());
      logger.error("SQL Stmt: \n" + sqlStmt.toString());
      throw e;
    }
  }

  /**
   * Updates property of an existing text entity
   * 
   * @param action - db action object for database calls
   * @param textId - Unique ID for text entity
   * @param type - type of the text entity
   * @param property - property to update
   * @param value - new value of the property
   * @throws Exception
   * @return number of records updated
   */
  public int updateTextEntityParameter(DBAction action, Integer textId, TextEntityParameterBean.Type type,
      TextEntityParameterBean.Property property, String value) throws Exception {
    StringBuffer sqlStmt = new StringBuffer(1024);
    int updatedRecords;

    logger.debug("Entering method updateTextEntityParameter()");

    try {
      // Create SQL
      sqlStmt.append("UPDATE TextEntityParameter ");
      sqlStmt.append("SET Value = ").append(UtilString.toSQL(value));
      // where clauses
      sqlStmt.append(" WHERE TextId = ").append(UtilString.toSQL(textId));
      sqlStmt.append(" AND Type = ").append(UtilString.toSQL(type.toString()));
      sqlStmt.append(" AND Property = ").append(UtilString.toSQL(property.toString()));

      logger.debug("updateTextEntityParameter UPDATE SQL: \n" + sqlStmt.toString() + "\n");

      // Execute
      action.setStmtString(sqlStmt.toString());
      // Returns 0 when no row matches textId, type and property. No row is inserted in that case,
      // so callers must insert separately.
      updatedRecords = action.doUpdate();
      logger.debug("Method updateTextEntityParameter() completed successfully");
      return updatedRecords;

    } catch (Exception e) {
      logger.error("Errors occured updating TextEntityParameter: " + e.getMessage());
      logger.error("SQL Stmt: \n" + sqlStmt.toString());
      throw e;
    }
  }


  /**
   * Deletes text properties from database
   * 
   * @param action - db action object for database calls
   * @param textId - Unique ID for text entity
   * @param type - If null then all properties for text ID will be deleted
   * @param property - If null then all properties by type will be deleted
   * @return number of records deleted
   * @throws Exception
   */
  public int deleteTextEntityParameters(DBAction action, Integer textId, TextEntityParameterBean.Type type,
      TextEntityParameterBean.Property property) throws Exception {

    StringBuffer sqlStmt = new StringBuffer(1024);
    int deletedRecords;

    logger.debug("Entering method deleteTextEntityById()");

    try {
      // Create SQL
      sqlStmt.append("DELETE FROM TextEntityParameter\n");
      sqlStmt.append("WHERE TextId = ").append(UtilString.toSQL(textId));

      // AND clauses
      if (type != null) {
        sqlStmt.append(" AND Type = ");
        sqlStmt.append(UtilString.toSQL(type.toString()));
      }
      if (property != null) {
        sqlStmt.append(" AND Property = ");
        sqlStmt.append(UtilString.toSQL(property.toString()));
      }

      logger.debug("TextEntityParameter DELETE SQL: \n" + sqlStmt.toString() + "\n");

      // Execute
      action.setStmtString(sqlStmt.toString());
      // DELETE runs through doUpdate so the affected row count can be returned. The count is 0
      // when nothing matched.
      deletedRecords = action.doUpdate();
      logger.debug("Method deleteTextEntityParameters() completed successfully");
      return deletedRecords;

    } catch (Exception e) {
      logger.error("Errors occured deleting from TextEntityParameter: " + e.getMessage());
      logger.error("SQL Stmt: \n" + sqlStmt.toString());
      throw e;
    }
  }

  /**
   * Selects properties for a given type of text entity in a Collection of textIds
   * 
   * @param action - db action object for database calls
   * @param type - Object type used to specify which property to select - if null then all properties will be selected
   * @param textIds - Collection of textIds to select properties for
   * @return Map<Integer,Map> Key = textId, Map = Same as above
   * @throws Exception
   */
  public Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> selectTextEntityPropertiesForTextIds(
      DBAction action, TextEntityParameterBean.Type type, Set<Integer> textIds) throws Exception {
    if (textIds != null && textIds.isEmpty()) {
      return new HashMap<Integer, Map<Property, TextEntityParameterBean>>();
    }
    StringBuffer sqlStmt = new StringBuffer(1024);
    ResultSet results = null;

    logger.debug("Entering method selectTextEntityProperties()");

    try {

      // Generate SQL
      sqlStmt.append("SELECT TextId, Type, Property, Value\n");
      sqlStmt.append("FROM TextEntityParameter\n");

      String conjuction = "WHERE";

      // AND clauses
      if (type != null) {
        sqlStmt.append(conjuction).append(" Type = ");
        sqlStmt.append(UtilString.toSQL(type.toString()));
        conjuction = "\nAND";
      }

      // TextId Clause
      if (textIds != null && !textIds.isEmpty()) {
        // Ids are joined with ", " between entries, so n ids give n-1 separators. The list grows
        // with the set, because nothing splits it into batches.
        sqlStmt.append(conjuction).append(" TextId IN (");
        boolean first = true;
        for (Integer textId : textIds) {
          if (first == false) {
            sqlStmt.append(", ");
          }
          sqlStmt.append(UtilString.toSQL(textId));
          first = false;
        }
        sqlStmt.append(")");
        conjuction = "\nAND";
      }

      logger.debug("TextEntityParameter SELECT SQL: \n" + sqlStmt.toString() + "\n");

      // Obtain resultset
      action.setStmtString(sqlStmt.toString());
      results = action.doSelect();
      Map<Integer, Map<Property, TextEntityParameterBean>> rstnMap =
          new HashMap<Integer, Map<Property, TextEntityParameterBean>>();
      TextEntityParameterBean bean = null;

      // Loop over all results
      while (results.next()) {
        bean =
            new TextEntityParameterBean(ResultSetUtil.getInteger(results.getObject(1)),
                Type.valueOf(results.getString(2)), Property.valueOf(results.getString(3)), results.getString(4));
        bean.resetEBChangeStat();

        // Add the bean to the correct Map, creating it if needed
        if (rstnMap.get(bean.getTextId()) == null) {
          rstnMap.put(bean.getTextId(), new HashMap<Property, TextEntityParameterBean>());
        }
        rstnMap.get(bean.getTextId()).put(bean.getProperty(), bean);
      }

      logger.debug("Results Returned: " + rstnMap.size());
      logger.debug("Method selectTextEntities() completed successfully");
      return rstnMap;

    } catch (Exception e) {
      logger.error("Errors occured obtaining TextEntityPropertyBeans: " + e.getMessage());
      logger.error("SQL Stmt: \n" + sqlStmt.toString());
      throw e;
    } finally {
      // Closes the result set whatever happens, including when doSelect threw and results was
      // never assigned.
      action.closeResultSet(results);
    }
  }
}
