/*
 * Rewrites the select list of a report's SQL so that each column carries an alias, and records
 * which alias stands for which report field label. normalizeQueryWithCalFieldNames is the entry
 * point: it builds a fresh parser for each call, loads the report's fields and its
 * field-id-to-column-name map, splits the select list into columns, and passes each column to
 * addAliasForColumn. That method matches a column against report fields through the validate
 * methods, which read FIELD and VALUE tokens out of calculated-field formulas. When the SQL
 * already carries a C-numbered alias, it also calls compareCalcFieldAndReportFieldFunction.
 * Matched columns get CF aliases recorded in aliasMappings, unmatched ones get FN aliases, and the
 * finished map is stored back on the report.
 */
package com.zaldetra.bhd.dashboards;

import com.zaldetra.bhd.Constants;
import com.zaldetra.bhd.smartreporting.DateValidate;
import com.zaldetra.bhd.smartreporting.SRDao;
import com.zaldetra.bhd.smartreporting.dto.Report;
import com.zaldetra.bhd.smartreporting.dto.ReportField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalculatedFieldsParser {

    /**
     * Maps a numeric field id, as written inside FIELD[...] in a formula, to the column names that
     * may stand for it in the SQL; it is filled from the report's reference field names.
     */
    private Map<Integer, List<String>> calcFieldColNameMap = new HashMap<>();
    /**
     * Report fields searched for a match. As a HashSet its iteration order is not defined, so when
     * more than one field fits a column, the one used depends on that order.
     */
    private Set<ReportField> calcFields = new HashSet<>();
    /**
     * Log output from this class goes under SRDao's logger name.
     */
    private static Logger LOGGER = LogManager.getLogger(SRDao.class);
    /**
     * Maps each alias written into the SQL to the label it stands for; it must be set before
     * addAliasForColumn runs, because that method puts into it.
     */
    private Map<String, String> aliasMappings;
    /**
     * Shared numbering for CF and FN aliases. It is incremented before each new alias, so numbers
     * start at 1 and are unique across all columns of one call.
     */
    int counter = 0;

    /**
     * Collects the text inside each FIELD[...] token and then each COLUMN|...} token, in order.
     * Example: "SUM(FIELD[12]+FIELD[7])" gives ["12", "7"]. The COLUMN scan resumes where the
     * FIELD scan stopped, so COLUMN tokens placed before the last FIELD token are not collected. A
     * token with no closing bracket makes substring throw.
     */
    private ArrayList<String> getFieldsFromCalFields(String calField) {
        int startInd = 0;
        ArrayList<String> flds = new ArrayList<>();
        LOGGER.debug("Get Fields from CalField");
        while ((calField.indexOf("FIELD[", startInd)) >= 0) {
            startInd = calField.indexOf("FIELD[", startInd);
            String fieldId = calField.substring((calField.indexOf("FIELD[", startInd)) + 6, calField.indexOf(']', (calField.indexOf("FIELD[", startInd) + 6)));
            LOGGER.debug(fieldId);
            flds.add(fieldId);
            // Stepping past "FIELD[" keeps the next indexOf from finding the same token again.
            startInd = startInd + 6;
        }

        while ((calField.indexOf("COLUMN|", startInd)) >= 0) {
            startInd = calField.indexOf("COLUMN|", startInd);
            String fieldId = calField.substring((calField.indexOf("COLUMN|", startInd)) + 7, calField.indexOf('}', (calField.indexOf("COLUMN|", startInd) + 7)));
            LOGGER.debug(fieldId);
            flds.add(fieldId);
            startInd = startInd + 7;
        }

        return flds;
    }

    /**
     * Same scan as getFieldsFromCalFields, for VALUE[...] and VALUE|...} tokens. Values that
     * DateValidate.isValidDate accepts have their hyphens turned into slashes before they are
     * added.
     */
    private ArrayList<String> getValueFromCalFields(String calField) {
        int startInd = 0;
        ArrayList<String> vals = new ArrayList<>();
        LOGGER.debug("Get Values from CalField");
        while ((calField.indexOf("VALUE[", startInd)) >= 0) {
            startInd = calField.indexOf("VALUE[", startInd);
            String fieldId = calField.substring((calField.indexOf("VALUE[", startInd)) + 6, calField.indexOf(']', (calField.indexOf("VALUE[", startInd) + 6)));
            LOGGER.debug(fieldId);
            if (DateValidate.isValidDate(fieldId)) {
                fieldId = fieldId.replace("-", "/");
            }
            startInd = startInd + 6;
            vals.add(fieldId);
        }

        // Resumes after the last VALUE[ token, so VALUE| tokens before it are skipped, as in
        // getFieldsFromCalFields.
        while ((calField.indexOf("VALUE|", startInd)) >= 0) {
            startInd = calField.indexOf("VALUE|", startInd);
            String fieldId = calField.substring((calField.indexOf("VALUE|", startInd)) + 6, calField.indexOf('}', (calField.indexOf("VALUE|", startInd) + 6)));
            LOGGER.debug(fieldId);
            if (DateValidate.isValidDate(fieldId)) {
                fieldId = fieldId.replace("-", "/");
            }
            startInd = startInd + 6;
            vals.add(fieldId);
        }

        return vals;
    }

    /**
     * Splits the select list into column expressions at top-level commas. The list is taken from
     * index 6 up to the first "FROM ", so the SQL must start with a six-letter keyword such as
     * SELECT, and a missing "FROM " makes substring throw. A leading DISTINCT is dropped from the
     * result.
     */
    private ArrayList<String> getColumnsFromSQL(String reportSQL) {
        ArrayList<String> cols = new ArrayList<>();
        String columns = reportSQL.substring(6, reportSQL.indexOf("FROM "));
        columns = columns.trim();

        if (columns.startsWith("DISTINCT")) {
            columns = columns.substring(8);
        }

        // A list with no comma is a single column.
        if (!columns.contains(",")) {
            cols.add(columns);
            return cols;
        }
        String col = null;
        // Each pass cuts the first column off the front of columns; whatever is left once no comma
        // remains becomes the last column.
        do {
            col = columns.substring(0, columns.indexOf(','));
            // For a CASE expression the cut moves past its END. If any C-number alias appears
            // anywhere in the remaining list, the cut is at the first comma after END; otherwise
            // it is at the first comma after "END,". With no "END," or an out-of-range index, the
            // whole rest is taken. The result still starts with CASE, so it also flows into the
            // bracket count below, which sets the final cut.
            if (col.trim().startsWith("CASE")) {

                try {
                    Pattern aliasPattern = Pattern.compile("[C][0-9]+");
                    Matcher matcher = aliasPattern.matcher(columns);
                    if (matcher.find()) {
                        col = columns.substring(0, columns.indexOf(',', columns.indexOf("END")));
                    } else {
                        col = columns.substring(0, columns.indexOf(',', columns.indexOf("END,")));
                        if (columns.indexOf("END,") == -1) {
                            col = columns;
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    col = columns;
                }
            }
            
            // The same handling for a parenthesised CASE, keyed on "END)" and "END),".
            if (col.trim().startsWith("(CASE")) {

                try {
                    Pattern aliasPattern = Pattern.compile("[C][0-9]+");
                    Matcher matcher = aliasPattern.matcher(columns);
                    if (matcher.find()) {
                        col = columns.substring(0, columns.indexOf(',', columns.indexOf("END)")));
                    } else {
                        col = columns.substring(0, columns.indexOf(',', columns.indexOf("END),")));
                        if (columns.indexOf("END),") == -1) {
                            col = columns;
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    col = columns;
                }
            } else {
                // Any other column, including one produced by the CASE branch above, is cut at the
                // first comma after its closing brackets. The code counts the '(' in the piece,
                // then steps that many ')' through the list. Example: in "SUM(a), b" the piece
                // "SUM(a)" has one '(', the first ')' is at 5 and the next comma at 6, so the
                // column is "SUM(a)" and " b" remains.
                int bracketCnt = 0;
                int bracketEndLoc = 0;
                for (int i = 0; i < col.length(); i++) {

                    if (col.charAt(i) == '(') {
                        bracketCnt++;
                    }
                }
                if (bracketCnt > 0) {
                    for (int i = 0; i < bracketCnt; i++) {
                        bracketEndLoc = columns.indexOf(')', bracketEndLoc + 1);
                    }
                }

                // No comma after the brackets means this column runs to the end; breaking lets the
                // add after the loop record it.
                if (columns.indexOf(',', bracketEndLoc + 1) <= 0) {
                    col = columns;
                    break;
                } else {
                    col = columns.substring(0, columns.indexOf(',', bracketEndLoc + 1));
                }
            }

            LOGGER.debug("Column :" + col);

            // Drops the column and its comma from the front. If nothing was cut, columns still
            // equals col and the loop ends, so the add after the loop records the column only
            // once.
            if (columns.length() > col.length()) {
                columns = columns.substring(col.length() + 1);
            }

            if (columns.equals(col)) {
                break;
            } else {
                cols.add(col);
            }

        } while (columns.contains(","));

        cols.add(columns);
        LOGGER.debug("Columns:: " + columns);

        return cols;
    }

    /**
     * Returns column with an alias appended and, when it matches a report field, records that
     * alias's label in aliasMappings. A column already aliased with a C-number has that alias
     * removed and remembered, while any other existing " AS " returns the column unchanged.
     * Arithmetic calculated fields are tried first, then plain fields by name and aggregate, then
     * other calculated fields; the first match wins. A column that matches nothing gets an FN
     * alias and no mapping.
     */
    private String addAliasForColumn(String column, Map<String, String> columnMap) {
        String queryAlias = null;
        boolean queryAliasFound = false;
        // Backtick-quoted names are removed only for this check, so " AS " or brackets inside a
        // quoted name do not count.
        String tmpcolumn = column.replaceAll("`.*?`", "");
        if (tmpcolumn.contains(" AS ") && tmpcolumn.contains("(") && tmpcolumn.contains(")")) {
            Pattern aliasPattern = Pattern.compile("[C][0-9]+");
            Matcher matcher = aliasPattern.matcher(column);
            queryAliasFound = matcher.find();
            if (queryAliasFound) {
                queryAlias = matcher.group();
                LOGGER.info("Alias found: " + queryAlias);
            }
            // Every " AS Cn" alias is removed, even though only the first one found is kept.
            column = column.replaceAll("\\s+AS\\s+[C][0-9]+", "");
            LOGGER.info("Column after removing the alias: " + column);
        }
        // Any alias still present is not a C-number one, and it is kept as written.
        if (column.contains(" AS ")) {
            return column;
        }
        Iterator<ReportField> iterArith = calcFields.iterator();
        while (iterArith.hasNext()) {
            ReportField rf = iterArith.next();
            // A match needs all four checks: the formula's values and fields occur in order, the
            // CASE shapes agree, and the aggregate is consistent.
            if (rf.getCalFieldFormula() != null && rf.getCalFieldFormula().contains("ARITHMETIC")) {
                String alias = rf.getColDispName();
                String calField = rf.getCalFieldFormula();
                if (validateCalValuesInColStr(column, calField) && validateFieldInColStr(column, calField) && validateCaseInColumn(column, calField)
                        && validateAggregationFun(column, rf.getAggregationFunction())) {
                    counter++;
                    // With an aggregate, the label takes it as a suffix; for example, display name
                    // Cost with SUM gives "Cost_SUM".
                    if (rf.getAggregationFunction() != null && !rf.getAggregationFunction().equals("")) {
                        alias = rf.getColDispName() + "_" + rf.getAggregationFunction();
                    }
                    aliasMappings.put("CF" + counter, alias);
                    return column + " AS " + "CF" + counter;
                }
            }

        }
        Iterator<ReportField> iter = calcFields.iterator();
        String alias = null;
        String colAggregateFunction = null;
        while (iter.hasNext()) {
            ReportField rf = iter.next();
            alias = rf.getColDispName();
            // A plain field matches when its display name appears in the column and its aggregate,
            // ignoring case, equals the column's leading text before indexOf(96), with '(' removed
            // and trimmed.
            if (rf.getCalFieldFormula() == null && column.contains(alias)) {
                try {
                    // If indexOf finds no such character it returns -1 and substring throws, so
                    // the catch treats the column as having no aggregate.
                    colAggregateFunction = column.substring(0, column.indexOf(96)).replace("(", "").trim();
                } catch (Exception e) {
                    colAggregateFunction = "";
                }
                if (rf.getAggregationFunction() != null && rf.getAggregationFunction().equalsIgnoreCase(colAggregateFunction)) {
                    // The label uses the report's column-map entry for the lower-cased column name
                    // when there is one, else the display name, wrapped in the aggregate, as in
                    // "SUM(Cost)".
                    alias = columnMap.get(rf.getColumnName().toLowerCase()) != null ? columnMap.get(rf.getColumnName().toLowerCase()) : rf.getColDispName();
                    counter++;
                    aliasMappings.put("CF" + counter, rf.getAggregationFunction() + "(" + alias + ")");
                    return column + " AS " + "CF" + counter;
                }
            } else if (rf.getCalFieldFormula() != null) {
                String calField = rf.getCalFieldFormula();
                if (validateCalValuesInColStr(column, calField) && validateFieldInColStr(column, calField) && validateCaseInColumn(column, calField)
                        && validateAggregationFun(column, rf.getAggregationFunction())) {
                    // When the SQL carried its own C-number alias, that alias is reused, but only
                    // if the column's function also matches the formula's.
                    if (queryAliasFound) {
                        if (compareCalcFieldAndReportFieldFunction(column, calField)) {
                            if (rf.getAggregationFunction() != null && !rf.getAggregationFunction().equals("")) {
                                alias = rf.getColDispName() + "_" + rf.getAggregationFunction();
                            }
                            aliasMappings.put(queryAlias, alias);
                            LOGGER.info("Added alias: " + queryAlias + " with column name: " + alias);
                            return column + " AS " + queryAlias;
                        }
                    } else if (!calField.contains("ARJDBC")) {
                        counter++;
                        if (rf.getAggregationFunction() != null && !rf.getAggregationFunction().equals("")) {
                            alias = rf.getColDispName() + "_" + rf.getAggregationFunction();
                        }
                        aliasMappings.put("CF" + counter, alias);
                        return column + " AS " + "CF" + counter;
                    }
                }
            }
        }
        // An unmatched column still gets a unique alias, but no entry in aliasMappings.
        return column + " AS " + "FN" + (++counter);
    }

    /**
     * A new parser per call keeps counter and aliasMappings from carrying over between reports.
     * Returns the comma-joined aliased columns without the leading keyword or the FROM part, and
     * stores the alias map on the report.
     */
    public static String normalizeQueryWithCalFieldNames(Report rpt, String sql) throws Exception {
        String selectClause = "";
        CalculatedFieldsParser cfp = new CalculatedFieldsParser();
        cfp.calcFields.addAll(rpt.getReportField());
        cfp.calcFieldColNameMap.putAll(rpt.getRefFieldNames());
        cfp.aliasMappings = new HashMap<>();

        // ARJDBC_FNS must be filled before the validate and compare methods read it.
        Constants.populateARJDBCFuncs();

        ArrayList<String> cols = cfp.getColumnsFromSQL(sql);
        for (String col : cols) {
            if (!selectClause.isEmpty()) {
                selectClause = selectClause + ",";
            }
            selectClause = selectClause + cfp.addAliasForColumn(col, rpt.getColumnMap());
        }
        rpt.setCalColumnMappings(cfp.aliasMappings);
        return selectClause;
    }

    /**
     * Method to validate if te column String has all the values used in the
     * Calculated fields.
     *
     * @param column String representing the column name from the SQL query.
     * @param formula String representing the calculated field.
     *
     * @return boolean specifying if all the values in the formula written for
     * calculated fields is present in the column name.
     */
    boolean validateCalValuesInColStr(String column, String formula) {
        // Values must appear in formula order: after each hit, colStr is cut to start at it, so
        // the next value is searched from there. Example: values ["A", "B"] against "x B A" find A
        // at 4, leave "A", then miss B and give false. A formula with no values matches any
        // column.
        boolean matching = true;
        ArrayList<String> vals = getValueFromCalFields(formula);
        LOGGER.debug("\nCalc:" + formula + "\nValues : " + vals);
        String colStr = column;
        for (String val : vals) {
            if (!(colStr.contains(val))) {
                matching = false;
                break;
            } else {
                colStr = colStr.substring(colStr.indexOf(val));
                LOGGER.debug("Value Found: " + val);
            }
        }
        return matching;
    }

    /**
     * Method to validate if te column String has all the fields used in the
     * Calculated fields.
     *
     * @param column String representing the column name from the SQL query.
     * @param formula String representing the calculated field.
     *
     * @return boolean specifying if all the fields in the formula written for
     * calculated fields is present in the column name.
     */
    boolean validateFieldInColStr(String column, String formula) {
        // Field ids are looked up in calcFieldColNameMap, and Integer.parseInt throws on an id
        // that is not a number. A field passes if any of its names is in the remaining column
        // text, or if the column contains the literal `Data Visualization Definition`.`Name`.
        boolean matching = true;
        String matchedFieldName = "";
        ArrayList<String> vals = getFieldsFromCalFields(formula);
        LOGGER.debug("\nCalc:" + formula + "\nFields : " + vals);
        String colStr = column;

        for (String val : vals) {
            LOGGER.debug("Value: " + val);
            List<String> fieldName = calcFieldColNameMap.get(Integer.parseInt(val));
            if (fieldName == null) {
                LOGGER.debug(val + ": Value not found.");
            }
            if (!(fieldName != null && matchColNameAndFieldName(fieldName, colStr)) && !(colStr.contains("`Data Visualization Definition`.`Name`"))) {

                matching = false;
                break;
            } else {
                // The last listed name found becomes the cut point, so later fields are searched
                // from it. When only the literal made the field pass, the previous cut point, or
                // "" at first, is reused, and since colStr already starts there nothing is cut.
                if (fieldName != null && matchColNameAndFieldName(fieldName, colStr)) {
                    for (String name : fieldName) {
                        if (colStr.contains(name)) {
                            matchedFieldName = name;
                        }
                    }
                }
                colStr = colStr.substring(colStr.indexOf(matchedFieldName));
                LOGGER.debug("Value Found: " + val);

            }
        }
        return matching;
    }

 boolean matchColNameAndFieldName(List<String> fieldName, String colStr) {

        // True if any listed name occurs in colStr; an empty list gives false.
        boolean matching = false;
        for (String name : fieldName) {
            if (colStr.contains(name)) {
                matching = true;
                
            }
        }

        return matching;
    }
    /**
     * Method to validate if column String has a case statement and if the
     * calculated field has a case statement too. If the column starts with
     * 'CASE', there is a match only when the calculated field also starts with
     * 'CASE' or uses an ARJDBC function; otherwise there is always a match.
     *
     * @param column String representing the column from the SQL query.
     * @param formula String representing the calculated field.
     *
     * @return boolean specifying if there is a match.
     */
    boolean validateCaseInColumn(String column, String formula) {
        // The function name is the text before the first '[' (the whole formula if there is
        // none), with whitespace removed and lower-cased.
        String formulaFunction = StringUtils.substringBefore(formula, "[").replaceAll("\\s+", "").toLowerCase();
        // Example: a column starting "CASE WHEN" against a formula "IF(FIELD[3]...)" matches only
        // if "if(field" is an ARJDBC_FNS key.
        if (column.trim().startsWith("CASE")) {
            if (formula.trim().startsWith("CASE")) {
                return true;
            } else {
                if (Constants.ARJDBC_FNS.containsKey(formulaFunction)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Method to validate the aggregation of the column String. If the
     * calculated field has an Aggregate Function, the column must start with
     * it; otherwise the column must not start with any Aggregate Function used
     * by the report fields.
     *
     * @param column String representing the column from the SQL query.
     * @param aggregationFunc Aggregate Function of the calculated field.
     *
     * @return boolean specifying if there is a match.
     */
    boolean validateAggregationFun(String column, String aggregationFunc) {

        if (aggregationFunc != null && !aggregationFunc.equals("")) {
            // The column is upper-cased but aggregationFunc is not, so only an upper-case
            // aggregate can match. An empty aggregate counts as none.
            if (column.trim().toUpperCase().startsWith(aggregationFunc)) {
                return true;
            }
            return false;
        } else {
            // Without an aggregate of its own, the field rejects any column that begins with some
            // report field's aggregate, so an aggregated column is not given to an unaggregated
            // field.
            Iterator<ReportField> iterr = calcFields.iterator();
            while (iterr.hasNext()) {
                ReportField rf = iterr.next();
                if (rf.getAggregationFunction() != null && !rf.getAggregationFunction().equals("")) {
                    if (column.trim().toUpperCase().startsWith(rf.getAggregationFunction())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Splits on commas with any following whitespace and strips single quotes; for example, "'%Y',
     * x" gives ["%Y", "x"].
     */
    private static ArrayList<String> getColFormulaParams(String queryFormulaParams) {
        ArrayList<String> colFormulaParams = new ArrayList<>();
        String queryParams[] = queryFormulaParams.split(",\\s*");
        for (String queryParam : queryParams) {
            colFormulaParams.add(queryParam.replace("'", ""));
        }
        LOGGER.info("Found calculated field parameters from the sub-query: " + colFormulaParams.toString());
        return colFormulaParams;
    }

    /**
     * Decides whether the SQL column uses the formula's function. noOfParams counts VALUE, COLUMN
     * and FIELD substrings anywhere in the formula. The column's function is the lower-cased text
     * before its first '(', and its parameters are the text between its last '(' and its first
     * ')'; CASE columns get the single parameter "null". The formula's function is the text before
     * the first comma for ARJDBC formulas, else before the first '[', lower-cased with whitespace
     * removed.
     */
    private static boolean compareCalcFieldAndReportFieldFunction(String column, String calField) {
        boolean isMatching = false;
        String colFormulaFunction = null, calFieldFormulaFunction = null;
        ArrayList<String> colFormulaParams = new ArrayList<>();
        int noOfParams = StringUtils.countMatches(calField, "VALUE") + StringUtils.countMatches(calField, "COLUMN") + StringUtils.countMatches(calField, "FIELD");
        LOGGER.info("Number of parameters found: " + noOfParams);
        if (!column.stripLeading().startsWith("CASE") && !column.stripLeading().startsWith("(CASE")) {
            colFormulaFunction = column.substring(0, column.indexOf('(')).toLowerCase().strip();
            colFormulaParams = getColFormulaParams(column.substring(column.lastIndexOf('(') + 1, column.indexOf(')')));
        } else if (column.stripLeading().startsWith("CASE")) {
            colFormulaFunction = "CASE";
            colFormulaParams.add("null");
        } else if (column.stripLeading().startsWith("(CASE")) {
            colFormulaFunction = "(CASE";
            colFormulaParams.add("null");
        }
        if (calField.contains("ARJDBC")) {
            calFieldFormulaFunction = calField.substring(0, calField.indexOf(',')).replaceAll("\\s+", "").toLowerCase();
        } else {
            calFieldFormulaFunction = StringUtils.substringBefore(calField, "[").replaceAll("\\s+", "").toLowerCase();
        }
        LOGGER.info("SQL Column Function: " + colFormulaFunction + ", Calculated Field Formula Function: " + calFieldFormulaFunction);
        // The checks run in order: exact name, then prefix with equal parameter count for
        // non-ARJDBC functions, then prefix with the first parameter inside the formula's
        // function, then ARJDBC token matching. Example: column "YEAR(`T`.`D`)" gives "year" with
        // one parameter, and formula "YEAR(FIELD[5])" gives "year(field" with one, so the second
        // check matches.
        if (calFieldFormulaFunction.equalsIgnoreCase(colFormulaFunction)) {
            isMatching = true;
        } else if (calFieldFormulaFunction.startsWith(colFormulaFunction) && (noOfParams == colFormulaParams.size()) && !Constants.ARJDBC_FNS.containsKey(calFieldFormulaFunction)) {
            // Because this else-if branch was taken, a WEEK column gets no chance at the later
            // checks either.
            if (!colFormulaFunction.equalsIgnoreCase("WEEK")) {
                //this condition has been added so that we don't make a week(date field)= week(...) a match
                isMatching = true;
            }
        } else if (calFieldFormulaFunction.startsWith(colFormulaFunction) && calFieldFormulaFunction.contains(colFormulaParams.get(0))) {
            isMatching = true;
        } else if (Constants.ARJDBC_FNS.containsKey(calFieldFormulaFunction)) {
            // Every SQL token listed for the function must occur in the column, and one miss gives
            // false; an empty token list leaves false.
            String[] sqlTokens = Constants.ARJDBC_FNS.get(calFieldFormulaFunction);
            for (String sqlToken : sqlTokens) {
                //iterating through the sql format of a particular ARJDBC function from the ARJDBC functions list in Constants.java
                if (column.contains(sqlToken)) {
                    isMatching = true;
                } else {
                    isMatching = false;
                    break;
                }
            }
            // A MONTHNAME formula never matches a SUBSTR column, even when all its tokens occur.
            if (calFieldFormulaFunction.equalsIgnoreCase("monthname") && colFormulaFunction.equalsIgnoreCase("substr")) {
                isMatching = false;
            }
            return isMatching;
        }
        return isMatching;
    }

}
