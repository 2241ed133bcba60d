package com.brinorix.pool;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import com.brinorix.util.DBAction;

/**
 * The catalogue of the database of an action (schemas, tables, columns) as arrays of rows, each
 * row holding the columns of the JDBC meta data result in its order.
 */
public class DBUtil {

	private DBUtil() {
	}

	private static Object[][] rows(ResultSet rs, List<String> columnNames) throws Exception {
		try {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			if (columnNames != null) {
				for (int i = 1; i <= n; i++) {
					columnNames.add(md.getColumnLabel(i));
				}
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 1; i <= n; i++) {
					Object v = rs.getObject(i);
					// numeric codes (data type, size, ...) are handed out as Integer
					if (v instanceof Number && !(v instanceof Integer) && ((Number) v).doubleValue() == ((Number) v).intValue()) {
						v = Integer.valueOf(((Number) v).intValue());
					}
					row[i - 1] = v;
				}
				rows.add(row);
			}
			return rows.toArray(new Object[rows.size()][]);
		} finally {
			rs.close();
		}
	}

	/**
	 * The schemas: [TABLE_SCHEM, TABLE_CATALOG].
	 */
	public static Object[][] getSchemas(DBAction action) throws Exception {
		return rows(action.getMetaData().getSchemas(), null);
	}

	/**
	 * The tables: [TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS, ...].
	 *
	 * @param catalog the catalog (null: any)
	 * @param schemaPattern the schema (null: any)
	 * @param tableNamePattern the table name (null: any)
	 * @param types the table types (null: all)
	 * @param columnNames receives the names of the columns of a row (may be null)
	 */
	public static Object[][] getTables(DBAction action, String catalog, String schemaPattern, String tableNamePattern,
			String[] types, List columnNames) throws Exception {
		DatabaseMetaData md = action.getMetaData();
		return rows(md.getTables(catalog, schemaPattern, tableNamePattern, types), columnNames);
	}

	/**
	 * The columns of a table: [TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE,
	 * TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, ...].
	 */
	public static Object[][] getColumnsForTable(DBAction action, String catalog, String schema, String table) throws Exception {
		return rows(action.getMetaData().getColumns(catalog, schema, table, null), null);
	}
}
