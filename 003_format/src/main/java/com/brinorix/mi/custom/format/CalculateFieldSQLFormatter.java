/*
 * Turns calculated-field and custom-function definition strings into SQL text for a report field.
 * render splits the value into [type, value] token pairs with CALC_FIELD_PATTERN and hands them to
 * the recursive parseCalcField, which builds Expression trees. If no token is found, it tries a
 * whole-string CUSTOM_FUNCTION_PATTERN match, and parseCustomFunction substitutes each argument's
 * SQL into the function's SQL template. CASE WHEN conditions go through parseCalcFieldPredicate,
 * which builds WhereClause chains, and findEndOfExpression tells both parsers where one operand
 * ends. FIELD and COLUMN ids are resolved through the shared ViewCache, and fields that are
 * themselves calculated fields or custom functions are parsed recursively, so their SQL is
 * inlined.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBType;
import com.brinorix.util.UtilString;
import com.brinorix.util.YFLogger;
import com.brinorix.util.sql.ArithmeticExpression;
import com.brinorix.util.sql.BasicPredicate;
import com.brinorix.util.sql.BetweenPredicate;
import com.brinorix.util.sql.ColumnExpression;
import com.brinorix.util.sql.Expression;
import com.brinorix.util.sql.FunctionExpression;
import com.brinorix.util.sql.InPredicate;
import com.brinorix.util.sql.LikePredicate;
import com.brinorix.util.sql.LiteralExpression;
import com.brinorix.util.sql.NullPredicate;
import com.brinorix.util.sql.Predicate;
import com.brinorix.util.sql.SearchedCaseExpression;
import com.brinorix.util.sql.SearchedWhenClause;
import com.brinorix.util.sql.SimpleCaseExpression;
import com.brinorix.util.sql.SimpleWhenClause;
import com.brinorix.util.sql.SqlExpression;
import com.brinorix.util.sql.SqlOptions;
import com.brinorix.util.sql.WhereClause;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom formatter that renders Calculated Field and Custom Function definitions as SQL
 * clauses.<br>
 */
public class CalculateFieldSQLFormatter extends CustomFormatter {
  /**
   * The logger is named after MIReportGeneratorProcess rather than this class, so this formatter's
   * messages appear under that category.
   */
  private static final YFLogger log = YFLogger.getLogger(MIReportGeneratorProcess.class.getName());

  /**
   * Fixed dialect used to render SYSDATE arguments and typed literal arguments of custom
   * functions; nothing in this class changes it.
   */
  private final DBType databaseTypeSyntax = DBType.POSTGRESQL;
  /**
   * Shared singleton cache through which every FIELD and COLUMN id is resolved to its template.
   */
  private static ViewCache vc = ViewCache.getInstance();

  @Override
  public String getName() {
    return "Calculated Field Formatter";
  }

  @Override
  public boolean acceptsNativeType(int type) {
    // Only native type 2 is accepted; every other type code returns false.
    if (type == 2) {
      return true;
    }
    return false;
  }

  @Override
  public String render(Object value, int renderType) throws Exception {
    // Stays null when the value matches neither pattern, so such input renders as null.
    String result = null;

    if (value == null)
      return null;

    // Each find adds one [type, value] pair from groups 1 and 2; a value tokenised as FIELD 12,
    // ARITHMETIC +, VALUE 3 yields three pairs.
    ArrayList<String[]> al = new ArrayList<>();
    Matcher m = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher((String) value);
    while (m.find()) {
      String[] s = {m.group(1), m.group(2)};
      al.add(s);
    }
    // Calculated-field syntax takes precedence, and the custom function pattern is only tried when
    // no token at all was found. A parse failure is not rethrown: the text Cannot Parse followed
    // by the original value is returned in place of SQL.
    if (!al.isEmpty()) {
      try {
        Expression c = parseCalcField(al, CalcFieldLevel.BASE_LEVEL);
        result = c.toSQL(new SqlOptions());
      } catch (Exception e) {
        e.printStackTrace();
        result = new StringBuilder().append("Cannot Parse: ").append(value).toString();
      }
      return result;
    }

    // matches() requires the whole string to be a single custom function call, unlike the find()
    // loop above.
    m = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher((String) value);
    if (m.matches()) {
      try {
        // An unknown function name or a missing argument makes parseCustomFunction return null.
        // The toSQL call then throws into the catch, which also yields the Cannot Parse text.
        CustomFunctionExpression c = parseCustomFunction(m, CalcFieldLevel.BASE_LEVEL);
        result = c.toSQL(new SqlOptions());
      } catch (Exception e) {
        e.printStackTrace();
        result = new StringBuilder().append("Cannot Parse: ").append(value).toString();
      }
      return result;
    }

    return result;
  }

  @Override
  public void setupParameters() {}

  /**
   * Parses a Calculated Field
   * 
   * @param rftb The Report Field Template Bean that holds the Calculated Field
   * @param level The level that the function is being parsed at
   * @return The resultant Expression
   */
  private Expression parseCalcField(ReportFieldTemplateBean rftb, CalcFieldLevel level) {
    // The definition text is read from the template's validation function name and tokenised with
    // the same pattern render uses.
    Matcher m = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(rftb.getValidationFunctionName());
    ArrayList<String[]> al = new ArrayList<>();
    String[] s = null;
    while (m.find()) {
      s = new String[] {m.group(1), m.group(2)};
      al.add(s);
    }
    // Checked exceptions from the list parser are logged and rethrown unchecked, so a failure deep
    // in a nested field still ends in render's catch.
    try {
      return parseCalcField(al, level);
    } catch (Exception e) {
      log.error(new StringBuilder().append("Error parsing calculated field: ").append(e).toString());
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets a Report Field Template
   * 
   * @param fieldTemplateId The Report Field Template Id
   * @return The Report Field Template Bean
   */
  private ReportFieldTemplateBean getReportFieldTemplate(Integer fieldTemplateId) {
    // Every template lookup in this class goes through here, so FIELD tokens and COLUMN arguments
    // share one resolution path.
    return vc.findReportFieldTemplate(null, fieldTemplateId);
  }

  /**
   * Parses a Calculated Field
   * 
   * @param list The List of parameters to parse
   * @param level The level that the function is being parsed at
   * @return The resultant Expression
   */
  private Expression parseCalcField(List<String[]> list, CalcFieldLevel level) throws Exception {
    // Empty input can arise from an empty bracket pair or an empty THEN section; it is rejected
    // with the localised list-empty message.
    if (list.size() == 0) {
      log.error("List is empty");
      throw new Exception(UtilString.getResourceString("mi.text.list.empty"));
    }

    // One operand (FIELD, FIELDID, VALUE, CASE, SET bracket group or AGGREGATE) is consumed and
    // list is narrowed to what follows. An optional OPERATOR or ARITHMETIC token then joins it to
    // everything after it, parsed recursively. There is no precedence: for FIELD a, ARITHMETIC *,
    // FIELD b, ARITHMETIC +, VALUE 1, the right side of * is the whole b + 1, so the tree is a *
    // (b + 1) unless SET brackets are written.
    String dataType = null;
    String[] s = list.get(0);
    Expression expr = null;
    // The referenced template decides how a field renders. Nested calculated fields and custom
    // functions are parsed and inlined, SQL types insert their stored clause verbatim, other
    // fields become their column name, and parameters become a [PARAMETER] placeholder. The
    // PARAMETER check is reached only after the relationship-type checks.
    if ("FIELD".equals(s[0])) {
      Integer fieldTemplateId = Integer.valueOf(s[1]);
      ReportFieldTemplateBean rftb = getReportFieldTemplate(fieldTemplateId);
      if ("CALCFIELDSIMPLE".equals(rftb.getRefRltshpTypeCode())) {
        expr = parseCalcField(rftb, CalcFieldLevel.SUBSEQUENT_LEVEL);
      } else if ("CALCFIELD".equals(rftb.getRefRltshpTypeCode())) {
        expr = parseCalcField(rftb, CalcFieldLevel.SUBSEQUENT_LEVEL);
      } else if ("CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())) {
        expr = parseCustomFunction(rftb, CalcFieldLevel.SUBSEQUENT_LEVEL).convertToExpression();
      } else if ("CUSTOMFUNCTIONREPORT".equals(rftb.getRefRltshpTypeCode())) {
        expr = parseCustomFunction(rftb, CalcFieldLevel.SUBSEQUENT_LEVEL).convertToExpression();
      } else if ("SQL".equals(rftb.getRefRltshpTypeCode()) || "SQLREPORT".equals(rftb.getRefRltshpTypeCode())) {
        expr = new LiteralExpression(rftb.getSQLClause()).convertToExpression();
      } else if (!"PARAMETER".equals(rftb.getFieldTypeCode())) {
        expr = new ColumnExpression(rftb.getColumnName()).convertToExpression();
      } else {
        expr = new LiteralExpression("[PARAMETER]").convertToExpression();
      }
      // subList returns a view on the caller's list, so narrowing here and at every later subList
      // copies no tokens.
      list = list.subList(1, list.size());

    } else if ("FIELDID".equals(s[0])) {
      // FIELDID is not looked up; id 7 renders as the placeholder [FIELD 7].
      expr = new LiteralExpression(new StringBuilder().append("[FIELD ").append(s[1]).append("]").toString()).convertToExpression();
      list = list.subList(1, list.size());
    } else if ("VALUE".equals(s[0])) {

      // Get the value
      String str = null;
      // A value that BigDecimal accepts is kept unquoted as a number, and anything else becomes a
      // string literal. For example, 12.5 stays 12.5, 'it's' keeps its outer quotes and becomes
      // 'it''s', and abc becomes 'abc'. Only single quotes are doubled, even inside a
      // double-quoted value.
      try {
        BigDecimal bd = new BigDecimal(s[1]);
        str = s[1].trim();
      } catch (Exception e) {
        Pattern strPattern = Pattern.compile("(['\"])(.*)\\1");
        Matcher m = strPattern.matcher(s[1]);
        if (m.matches()) {
          str = new StringBuilder().append(m.group(1)).append(UtilString.parseText(m.group(2), "'", "''")).append(m.group(1)).toString();
        } else {
          str = new StringBuilder().append("'").append(UtilString.parseText(s[1], "'", "''")).append("'").toString();
        }
      }
      expr = new LiteralExpression(str).convertToExpression();
      list = list.subList(1, list.size());

    } else if ("CASE".equals(s[0])) {
      // The opening token must be CASE CASE; the subtokens WHEN, ENDWHEN, THEN, ENDTHEN, ELSE,
      // ENDELSE and END mark the clause boundaries.
      if (!"CASE".equals(s[1])) {
        log.error(new StringBuilder().append("Invalid case value: ").append(s[1]).toString());
        throw new Exception(new StringBuilder().append("Invalid case value: ").append(s[1]).toString());
      }

      // Find the WHEN clause
      int index = -1;
      for (int i = 1; i < list.size(); i++) {
        s = list.get(i);
        if ("CASE".equals(s[0]) && "WHEN".equals(s[1])) {
          index = i;
          break;
        }
      }
      if (index < 0) {
        log.error("Missing when clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.missing.when"));
      }

      // Determine if the case statement is a simple case or a searched case
      SearchedCaseExpression srce = null;
      SimpleCaseExpression smce = null;
      // A WHEN directly after CASE (index 1) means a searched CASE. Otherwise the tokens between
      // them are the subject of a simple CASE: CASE, FIELD 5, WHEN gives index 2 and the subject
      // FIELD 5.
      if (index == 1) {
        srce = new SearchedCaseExpression();
      } else {
        smce = new SimpleCaseExpression();
        smce.setExpression(parseCalcField(list.subList(1, index), CalcFieldLevel.SUBSEQUENT_LEVEL));
      }

      // Now find the case statement
      int endindex = -1;
      SearchedWhenClause srwc = null;
      SimpleWhenClause smwc = null;
      WhereClause wc = null;
      boolean castToChar = false;
      // Each pass consumes either one WHEN ... ENDWHEN, THEN ... ENDTHEN group or one ELSE ...
      // ENDELSE group. Any other CASE subtoken at that position fails with the case error.
      int i = index;
      while (i < list.size()) {
        s = list.get(i);
        if (!"CASE".equals(s[0])) {
          log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
          throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
        }
        if ("WHEN".equals(s[1])) {
          // Create a new When clause
          if (srce != null)
            srwc = new SearchedWhenClause();
          else
            smwc = new SimpleWhenClause();

          // Find the ENDWHEN clause
          int eindex = -1;
          // The first ENDWHEN after the WHEN closes the condition; this search does not count
          // nested CASE levels.
          for (int j = i + 1; j < list.size(); j++) {
            s = list.get(j);
            if ("CASE".equals(s[0]) && "ENDWHEN".equals(s[1])) {
              eindex = j;
              break;
            }
          }
          if (eindex < 0) {
            log.error("Error in case statement");
            throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
          }

          // Parse the when clause
          if (srce != null) {
            wc = parseCalcFieldPredicate(list.subList(i + 1, eindex), CalcFieldLevel.SUBSEQUENT_LEVEL);
            srwc.setWhere(wc);
          } else {
            smwc.setCondition(parseCalcField(list.subList(i + 1, eindex), CalcFieldLevel.SUBSEQUENT_LEVEL));
          }

          // Find the THEN clause
          s = list.get(eindex + 1);
          if (!"CASE".equals(s[0]) || !"THEN".equals(s[1])) {
            log.error("Error in case statement");
            throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
          }
          int sindex = eindex + 2;
          eindex = -1;
          for (int j = sindex; j < list.size(); j++) {
            s = list.get(j);
            if ("CASE".equals(s[0]) && "ENDTHEN".equals(s[1])) {
              eindex = j;
              break;
            }
          }
          if (eindex < 0) {
            log.error("Error in case statement");
            throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
          }

          // Parse the THEN clause
          Expression thenClause = null;
          if (srce != null) {
            thenClause = parseCalcField(list.subList(sindex, eindex), CalcFieldLevel.SUBSEQUENT_LEVEL);
            if (thenClause.getAbstractExpr() instanceof LiteralExpression) {
              String exprString = thenClause.toSQL(null);
              if ((exprString.startsWith("'") || exprString.startsWith("\"")) && (exprString.endsWith("'") || exprString.endsWith("\""))) {
                castToChar = true;
              }
            }
            srwc.setExpression(thenClause);
            srce.addWhenClause(srwc);
          } else {
            smwc.setResult(parseCalcField(list.subList(sindex, eindex), CalcFieldLevel.SUBSEQUENT_LEVEL));
            smce.addWhenClause(smwc);
          }

          // Move onto the next type
          i = eindex + 1;
          // After ENDTHEN, END finishes the CASE, and any other token loops back, where it must be
          // WHEN or ELSE. An ENDTHEN at the very end of the list makes this get throw
          // IndexOutOfBoundsException.
          s = list.get(i);
          if ("CASE".equals(s[0]) && "END".equals(s[1])) {
            endindex = i;
            break;
          } else {
            continue;
          }
        } else if ("ELSE".equals(s[1])) {

          // Find the ENDELSE clause
          int eindex = -1;
          for (int j = i + 1; j < list.size(); j++) {
            s = list.get(j);
            if ("CASE".equals(s[0]) && "ENDELSE".equals(s[1])) {
              eindex = j;
              break;
            }
          }
          if (eindex < 0) {
            log.error("Error in case statement");
            throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
          }

          // Parse the ELSE clause
          if (srce != null)
            srce.setElseExpression(parseCalcField(list.subList(i + 1, eindex), CalcFieldLevel.SUBSEQUENT_LEVEL));
          else
            smce.setElseExpression(parseCalcField(list.subList(i + 1, eindex), CalcFieldLevel.SUBSEQUENT_LEVEL));

          // Move onto the next type
          i = eindex + 1;
          // ELSE must be the last branch, because only END may follow ENDELSE.
          s = list.get(i);
          if ("CASE".equals(s[0]) && "END".equals(s[1])) {
            endindex = i;
            break;
          } else {
            log.error("Error in case statement");
            throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
          }
        } else {
          log.error("Error in case statement");
          throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
        }
      }
      if (endindex < 0) {
        log.error("Error in case statement");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.error.case"));
      }
      
      // Only one of srce and smce was created, chosen by the WHEN position found above.
      if (srce != null) { 
        expr = srce.convertToExpression(); 
      } else {
        expr = smce.convertToExpression();
      }
      // Tokens after END remain, so a CASE can be followed by an operator, as in CASE ... END,
      // ARITHMETIC +, VALUE 1.
      list = list.subList(endindex + 1, list.size());

    } else if ("SET".equals(s[0])) {
      if (!"(".equals(s[1])) {
        log.error(new StringBuilder().append("Invalid set value: ").append(s[1]).toString());
        throw new Exception(new StringBuilder().append("Invalid set value: ").append(s[1]).toString());
      }

      // Find the closing bracket
      int brackets = 0;
      int index = -1;
      for (int i = 1; i < list.size(); i++) {
        s = list.get(i);
        if ("SET".equals(s[0])) {
          if ("(".equals(s[1])) {
            brackets++;
          } else if (")".equals(s[1])) {
            if (brackets > 0) {
              brackets--;
            } else {
              index = i;
              break;
            }
          }
        }
      }
      if (index < 0) {
        log.error("Close bracket not found");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
      }

      // Create the expression
      expr = parseCalcField(list.subList(1, index), CalcFieldLevel.SUBSEQUENT_LEVEL);
      // The inner expression is flagged as bracketed, so the grouping written in the tokens is
      // kept with it.
      expr.setBrackets(true);
      list = list.subList(index + 1, list.size());

    } else if ("AGGREGATE".equals(s[0])) {
      // COUNTDISTINCT is built as a DISTINCT function around the operand and then wrapped in a
      // COUNT function. Every other aggregate name is used as the function name unchanged.
      String fn = s[1];
      boolean countdistinct = "COUNTDISTINCT".equals(fn);
      if (countdistinct) {
        fn = "DISTINCT";
      }
      FunctionExpression fe = new FunctionExpression(fn, false);

      // Check brackets
      if (list.size() < 4) {
        log.error("Invalid aggregate");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.aggregate"));
      }
      s = list.get(1);
      if (!"SET".equals(s[0]) || !"(".equals(s[1])) {
        log.error("Invalid aggregate");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.aggregate"));
      }

      // Find the closing bracket
      int brackets = 0;
      int index = -1;
      // Scanning starts at 2, just after the opening bracket, using the same depth counting as a
      // SET group.
      for (int i = 2; i < list.size(); i++) {
        s = list.get(i);
        if ("SET".equals(s[0])) {
          if ("(".equals(s[1])) {
            brackets++;
          } else if (")".equals(s[1])) {
            if (brackets > 0) {
              brackets--;
            } else {
              index = i;
              break;
            }
          }
        }
      }
      if (index < 0) {
        log.error("Close bracket not found");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
      }

      // Add on the param
      fe.addParam(parseCalcField(list.subList(2, index), CalcFieldLevel.SUBSEQUENT_LEVEL));
      expr = fe.convertToExpression();
      if (countdistinct) {
        fe = new FunctionExpression("COUNT", false);
        fe.addParam(expr);
        expr = fe.convertToExpression();
      }
      list = list.subList(index + 1, list.size());

    } else {
      log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
      throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
    }
    // Whatever remains after the operand must start with an OPERATOR or ARITHMETIC token; anything
    // else, including a second operand, is an error.
    if (list.size() > 0) {
      s = list.get(0);
      if ("OPERATOR".equals(s[0])) {


        Expression rhs = parseCalcField(list.subList(1, list.size()), CalcFieldLevel.SUBSEQUENT_LEVEL);
        // An unrecognised comparison name leaves the operator NONE instead of failing, unlike the
        // arithmetic branch. The comparison is rendered to SQL text at once and wrapped as an
        // SqlExpression, so later steps see opaque SQL rather than a predicate.
        BasicPredicate.Operator op = BasicPredicate.Operator.NONE;
        if ("EQUAL".equals(s[1]))
          op = BasicPredicate.Operator.EQUAL;
        else if ("NOTEQUAL".equals(s[1]))
          op = BasicPredicate.Operator.NOTEQUAL;
        else if ("LESS".equals(s[1]))
          op = BasicPredicate.Operator.LESS;
        else if ("GREATER".equals(s[1]))
          op = BasicPredicate.Operator.GREATER;
        else if ("LESSEQUAL".equals(s[1]))
          op = BasicPredicate.Operator.LESSEQUAL;
        else if ("GREATEREQUAL".equals(s[1]))
          op = BasicPredicate.Operator.GREATEREQUAL;

        // The OPERATOR branch builds the right-hand side first, so anything after the operator is
        // parsed, and any parse error there is thrown, before the comparison replaces expr.
        expr = new SqlExpression(new BasicPredicate(expr, op, rhs).toSQL(null)).convertToExpression();

      } else if ("ARITHMETIC".equals(s[0])) {

        // Everything after the operator is the right operand, so arithmetic chains nest to the
        // right.
        Expression rhs = parseCalcField(list.subList(1, list.size()), CalcFieldLevel.SUBSEQUENT_LEVEL);
        ArithmeticExpression.Operator op = ArithmeticExpression.Operator.NONE;
        if ("+".equals(s[1]))
          op = ArithmeticExpression.Operator.PLUS;
        else if ("-".equals(s[1]))
          op = ArithmeticExpression.Operator.MINUS;
        else if ("*".equals(s[1]))
          op = ArithmeticExpression.Operator.MULTIPLY;
        else if ("/".equals(s[1]))
          op = ArithmeticExpression.Operator.DIVIDE;
        else {
          log.error(new StringBuilder().append("Invalid arithmetic operator: ").append(s[1]).toString());
          throw new Exception(new StringBuilder().append("Invalid arithmetic operator: ").append(s[1]).toString());
        }

        expr = new ArithmeticExpression(expr, op, rhs).convertToExpression();

      } else {
        log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
        throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
      }
    }
    return expr;
  }

  /**
   * Parses a Custom Function
   * 
   * @param rftb The Report Field Template Bean that holds the Custom Function
   * @param level The level that the function is being parsed at
   * @return The resultant Custom Function Expression
   */
  private CustomFunctionExpression parseCustomFunction(ReportFieldTemplateBean rftb, CalcFieldLevel level) throws Exception {
    log.debug("Entering parseCustomFunction()");

    // Initialise the Matcher
    Matcher matcher = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(rftb.getValidationFunctionName());
    // Text that is not exactly one custom function call yields null rather than an exception.
    if (!matcher.matches()) {
      return null;
    }

    return parseCustomFunction(matcher, level);
  }

  /**
   * Parses a Custom Function
   * 
   * @param matcher The matcher for the Custom Function
   * @param level The level that the function is being parsed at
   * @return The resultant Custom Function Expression
   */
  @SuppressWarnings("unchecked")
  private CustomFunctionExpression parseCustomFunction(Matcher matcher, CalcFieldLevel level) throws Exception {
    CustomFunctionExpression cfe = null;
    // Group 1 names the function and group 2 holds its argument text; a name unknown to
    // CustomFunctionList returns null.
    CustomFunction cf = CustomFunctionList.getInstance().getFunction(matcher.group(1));
    if (cf == null) {
      return null;
    }
    // fnText and args are read before the loop because matcher is reassigned there to each
    // argument pattern, after which its groups refer to the argument match.
    String fnText = matcher.group();
    try {
      String args = matcher.group(2);
      String sql = cf.getSql();

      // Get all the Arguments
      Map<String, String> replace = new HashMap();
      CustomFunction.Argument arg = null;
      String str = null;
      String sysd = null;
      String[] sarr = null;
      ReportFieldTemplateBean template = null;
      Expression expr = null;
      Map<Integer, Expression> argValues = new HashMap();
      Integer fieldTemplateId = null;

      // Each declared argument is located in the argument text by a pattern built from its index,
      // and if any one is absent the whole call returns null. Group 1 of that match selects a
      // COLUMN, a SYSDATE or a plain value, and group 2 holds the content.
      for (int i = 0; i < cf.getArguments().size(); i++) {
        arg = cf.getArguments().get(i);
        Pattern pattern = Pattern.compile(String.format(CustomFunction.FunctionArgumentsPattern, new Object[] {Integer.valueOf(arg.getIndex())}));
        matcher = pattern.matcher(args);
        if (!matcher.find()) {
          return null;
        }

        // Check if it is a column
        if ("COLUMN".equals(matcher.group(1))) {
          // Column arguments resolve like FIELD tokens, except that the PARAMETER check comes
          // first and the SQL relationship types are not handled, so such a template falls through
          // to its column name.
          fieldTemplateId = Integer.valueOf(matcher.group(2));
          template = getReportFieldTemplate(fieldTemplateId);
          if ("PARAMETER".equals(template.getFieldTypeCode())) { // If a Parameter
            expr = new LiteralExpression("[PARAMETER]").convertToExpression();
          } else if ("CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode())) {
            expr = parseCalcField(template, CalcFieldLevel.SUBSEQUENT_LEVEL);
          } else if ("CALCFIELD".equals(template.getRefRltshpTypeCode())) {
            expr = parseCalcField(template, CalcFieldLevel.SUBSEQUENT_LEVEL);
          } else if ("CUSTOMFUNCTION".equals(template.getRefRltshpTypeCode())) {
            expr = parseCustomFunction(template, CalcFieldLevel.SUBSEQUENT_LEVEL).convertToExpression();
          } else if ("CUSTOMFUNCTIONREPORT".equals(template.getRefRltshpTypeCode())) {
            expr = parseCustomFunction(template, CalcFieldLevel.SUBSEQUENT_LEVEL).convertToExpression();
          } else {
            expr = new ColumnExpression(template.getColumnName()).convertToExpression();
          }
          // Check if it is a SYSDATE
        } else if ("SYSDATE".equals(matcher.group(1))) {
          // Get the Offset Value
          str = matcher.group(2);
          // The content is split on | with limit -1, so trailing empty pieces are kept. The first
          // two pieces are appended to SYSDATE, and a third piece, when present, is passed
          // separately.
          sarr = str.split("\\|", -1);
          sysd = new StringBuilder().append("SYSDATE").append(sarr[0]).append(sarr[1]).toString();
          // The literal is today's date from the system clock moved by the offset in its unit
          // (days when none is given), rendered in the fixed PostgreSQL syntax.
          expr = new LiteralExpression(UtilString.getSqlDateForDBType(databaseTypeSyntax, null, new java.sql.Date(
              MIReportGeneratorProcess.getCurrentTime(sysd, new java.util.GregorianCalendar(), sarr.length > 2 ? sarr[2] : null).getTimeInMillis()))).convertToExpression();
          // Otherwise a value
        } else {
          str = matcher.group(2);
          // Plain values become a literal for the fixed dialect according to the argument's
          // declared datatype. DATETIME and TIMESTAMP share the TIMESTAMP conversion, and any
          // other datatype gives a null literal.
          switch (arg.getDatatype()) {
            case TEXT:
              str = UtilString.toSQL("VARCHAR", str, databaseTypeSyntax, null);
              break;
            case NUMERIC:
              str = UtilString.toSQL("NUMERIC", str, databaseTypeSyntax, null);
              break;
            case DATE:
              str = UtilString.toSQL("DATE", str, databaseTypeSyntax, null);
              break;
            case TIME:
              str = UtilString.toSQL("TIME", str, databaseTypeSyntax, null);
              break;
            case DATETIME:
            case TIMESTAMP:
              str = UtilString.toSQL("TIMESTAMP", str, databaseTypeSyntax, null);
              break;
            case GEOMETRY:
              str = UtilString.toSQL("GEOMETRY", str, databaseTypeSyntax, null);
              break;
            default:
              str = null;
              break;
          }
          expr = new LiteralExpression(str).convertToExpression();
        }
        // Each argument's Expression is stored by index, and its rendered SQL is recorded as the
        // replacement for that index's $ placeholder; for example, $2 is replaced by the SQL of
        // argument 2. Both key and value pass through regexpEscape before parseText substitutes
        // them.
        argValues.put(arg.getIndex(), expr);
        replace.put(UtilString.regexpEscape(new StringBuilder().append("$").append(arg.getIndex()).toString()),
            UtilString.regexpEscape(expr.toSQL(null)));
      }

      // Set the SQL
      sql = UtilString.parseText(sql, replace);
      // The result carries the function definition, its substituted SQL and the argument
      // expressions together.
      cfe = new CustomFunctionExpression(cf, sql, argValues);
    } finally {
      // cfe is set only after every argument succeeds. This logs every failure, whether an early
      // null return or an exception passing through.
      if (cfe == null) {
        log.error(new StringBuilder().append("Could not parse ").append(fnText).toString());
      }
    }
    return cfe;
  }

  /**
   * Levels that the parsing of a Calculated Field can work to
   */
  enum CalcFieldLevel {
    /**
     * BASE_LEVEL is passed only from render; every nested call passes SUBSEQUENT_LEVEL.
     */
    BASE_LEVEL, SUBSEQUENT_LEVEL;
  }

  /**
   * Custom class used internally solely for the purposes of Custom Functions
   */
  private static class CustomFunctionExpression extends SqlExpression {
    /**
     * Keeps the function definition and the per-index argument expressions alongside the
     * substituted SQL handed to SqlExpression.
     */
    CustomFunction cf = null;
    Map<Integer, Expression> argValues = null;

    CustomFunctionExpression(CustomFunction cf, String sql, Map<Integer, Expression> argValues) {
      super(sql);
      this.cf = cf;
      this.argValues = argValues;
    }
  };

  /**
   * Parses a Predicate within a Calculated Field
   * 
   * @param list The List of Predicate parameters to parse
   * @param level The level that the function is being parsed at
   * @return The resultant Where Clause
   */
  private WhereClause parseCalcFieldPredicate(List<String[]> list, CalcFieldLevel level) throws Exception {
    // A predicate is an operand, an OPERATOR token and whatever that operator needs. It may be
    // followed by BOOLEAN AND or OR and another predicate parsed recursively, and a bracketed
    // predicate may take the place of the first one.
    if (list.size() == 0) {
      log.error("List is empty");
      throw new Exception(UtilString.getResourceString("mi.text.list.empty"));
    }

    String[] s = list.get(0);

    // Test for brackets
    if ("SET".equals(s[0]) && "(".equals(s[1])) {
      // Find the closing bracket
      int index = findEndOfExpression(list, 0);

      // Check if this is something like "(aaa = bbb or ccc = ddd) and eee = ffff"
      boolean parseAsPredicate = true;
      // A bracket group followed by an OPERATOR is an operand, as in (a + b) = c, and falls
      // through to the general path below. Otherwise the group is parsed as a nested predicate.
      if (index < list.size() - 1) {
        String[] next = list.get(index + 1);
        if ("OPERATOR".equals(next[0])) // This is probably a result, not an expression
        {
          parseAsPredicate = false;
        }
      }

      // If we should be able to parse this as a Predicate i.e. an expression that starts *and ends* with a Where clause
      // e.g. "(aaa = bbb or ccc = ddd)"
      if (parseAsPredicate) {
        // The inner tokens exclude both brackets, and the parsed clause is wrapped in a BRACKET
        // WhereClause.
        WhereClause wc = parseCalcFieldPredicate(list.subList(1, index), CalcFieldLevel.SUBSEQUENT_LEVEL);
        wc = new WhereClause(WhereClause.Type.BRACKET, wc);
        if (index == list.size() - 1)
          return wc;
        else if (index < list.size() - 1) {
          // Check we have a boolean
          list = list.subList(index + 1, list.size());
          s = list.get(0);
          // Only BOOLEAN may follow a bracketed predicate. Its AND or OR joins the rest, and any
          // other subtoken leaves the operator NONE.
          if (!"BOOLEAN".equals(s[0])) {
            log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
            throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
          }

          // Parse the right hand side
          WhereClause wc2 = parseCalcFieldPredicate(list.subList(1, list.size()), CalcFieldLevel.SUBSEQUENT_LEVEL);

          // Create the where clause
          WhereClause.Operator op = WhereClause.Operator.NONE;
          if ("AND".equals(s[1]))
            op = WhereClause.Operator.AND;
          else if ("OR".equals(s[1]))
            op = WhereClause.Operator.OR;

          wc.appendWhereClause(wc2, op);
          return wc;
        }
      }
    }

    // Parse the expression
    int index = findEndOfExpression(list, 0);
    // findEndOfExpression spans the operand and any ARITHMETIC chain. For FIELD 1, ARITHMETIC +,
    // VALUE 2, OPERATOR EQUAL, it returns 2, so the left side covers indexes 0 to 2.
    Expression lhs = parseCalcField(list.subList(0, index + 1), CalcFieldLevel.SUBSEQUENT_LEVEL);
    // Move to the operator
    if (index == list.size() - 1) {
      log.error("Invalid clause");
      throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
    }

    // Get the operator
    s = list.get(index + 1);
    if (!"OPERATOR".equals(s[0])) {
      log.error("Invalid clause");
      throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
    }

    // Create the predicate depending on the operator
    Predicate p = null;
    BasicPredicate bp;
    // Uses the same quote detection as the VALUE branch of parseCalcField.
    Pattern strPattern = Pattern.compile("(['\"])(.*)\\1");
    Matcher m = null;
    if ("EQUAL".equals(s[1]) || "NOTEQUAL".equals(s[1]) || "LESS".equals(s[1]) || "GREATER".equals(s[1]) || "LESSEQUAL".equals(s[1])
        || "GREATEREQUAL".equals(s[1])) { // Equality test

      // Get the operator
      bp = new BasicPredicate();
      bp.setSubject(lhs);
      BasicPredicate.Operator op = BasicPredicate.Operator.NONE;
      if ("EQUAL".equals(s[1]))
        op = BasicPredicate.Operator.EQUAL;
      else if ("NOTEQUAL".equals(s[1]))
        op = BasicPredicate.Operator.NOTEQUAL;
      else if ("LESS".equals(s[1]))
        op = BasicPredicate.Operator.LESS;
      else if ("GREATER".equals(s[1]))
        op = BasicPredicate.Operator.GREATER;
      else if ("LESSEQUAL".equals(s[1]))
        op = BasicPredicate.Operator.LESSEQUAL;
      else if ("GREATEREQUAL".equals(s[1]))
        op = BasicPredicate.Operator.GREATEREQUAL;
      bp.setOperator(op);

      // Move on
      if (index + 2 == list.size()) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      // The right side can also be an ARITHMETIC chain, and the tokens after it are left for a
      // following BOOLEAN.
      int sindex = index + 2;
      index = findEndOfExpression(list, sindex);

      // Parse the expression
      bp.setRhsExpression(parseCalcField(list.subList(sindex, index + 1), CalcFieldLevel.SUBSEQUENT_LEVEL));
      p = bp;
      list = list.subList(index + 1, list.size());

    } else if ("LIKE".equals(s[1]) || "NOTLIKE".equals(s[1])) { // Like test

      // Create the LIKE predicate
      LikePredicate lp = new LikePredicate();
      lp.setSubject(lhs);
      lp.setNot("NOTLIKE".equals(s[1]));

      if (index + 2 == list.size()) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      // LIKE takes exactly one VALUE token and always quotes it, so a numeric-looking pattern such
      // as 10 becomes '10'.
      s = list.get(index + 2);
      if (!"VALUE".equals(s[0])) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }

      // Get the value
      m = strPattern.matcher(s[1]);
      String str = null;
      if (m.matches()) {
        str = new StringBuilder().append(m.group(1)).append(UtilString.parseText(m.group(2), "'", "''")).append(m.group(1)).toString();
      } else {
        str = new StringBuilder().append("'").append(UtilString.parseText(s[1], "'", "''")).append("'").toString();
      }
      lp.setValue(str);
      p = lp;
      list = list.subList(index + 3, list.size());

    } else if ("ISNULL".equals(s[1]) || "ISNOTNULL".equals(s[1])) { // Null test

      // Create the NULL predicate
      NullPredicate np = new NullPredicate();
      np.setSubject(lhs);
      np.setNot("ISNOTNULL".equals(s[1]));
      p = np;
      // A null test has no right operand, so only the operator token is consumed.
      list = list.subList(index + 2, list.size());

    } else if ("INLIST".equals(s[1]) || "NOTINLIST".equals(s[1])) { // IN list test

      // Create the IN LIST predicate
      InPredicate ip = new InPredicate();
      ip.setSubject(lhs);
      ip.setNot("NOTINLIST".equals(s[1]));

      // Find out where the list of values ends
      if (index + 2 == list.size()) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      s = list.get(index + 2);
      if (!"SET".equals(s[0]) || !"(".equals(s[1])) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      // The closing SET ) is matched by depth from the opening bracket at index + 2.
      int eindex = findEndOfExpression(list, index + 2);

      // Find the literal values
      LiteralExpression le = null;
      String str = null;
      // Values sit at every second position from index + 3, with comma tokens between them. For
      // SET (, VALUE 1, SET ,, VALUE x, SET ), the literals are 1 and 'x', and an empty pair SET
      // (, SET ) adds no literal. Numeric values stay unquoted, and others are quoted as in the
      // VALUE branch.
      for (int i = index + 3; i < eindex; i = i + 2) {
        s = list.get(i);
        if (!"VALUE".equals(s[0])) {
          log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
          throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
        }

        // Set up the value
        try {
          BigDecimal bd = new BigDecimal(s[1]);
          str = s[1];
        } catch (Exception e) {
          m = strPattern.matcher(s[1]);
          if (m.matches()) {
            str = new StringBuilder().append(m.group(1)).append(UtilString.parseText(m.group(2), "'", "''")).append(m.group(1)).toString();
          } else {
            str = new StringBuilder().append("'").append(UtilString.parseText(s[1], "'", "''")).append("'").toString();
          }
        }

        // Add the literal
        le = new LiteralExpression(str);
        ip.addLiteral(le);

        // Test if we have a comma
        if (i + 1 < eindex) {
          s = list.get(i + 1);
          if (!"SET".equals(s[0]) || !",".equals(s[1])) {
            log.error("Invalid clause");
            throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
          }
        }
      }

      // Finish off
      p = ip;
      list = list.subList(eindex + 1, list.size());
    } else if ("BETWEEN".equals(s[1]) || "NOTBETWEEN".equals(s[1])) { // BETWEEN test

      // Move to the next expression
      if (index + 2 == list.size()) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      // BETWEEN needs an operand, BOOLEAN AND and a second operand, and each operand may be an
      // ARITHMETIC chain such as a + 1.
      BetweenPredicate bp2 = new BetweenPredicate(true);
      bp2.setSubject(lhs);
      bp2.setNot("NOTBETWEEN".equals(s[1]));

      // Parse the first expression
      int sindex = index + 2;
      index = findEndOfExpression(list, sindex);
      bp2.setLhs(parseCalcField(list.subList(sindex, index + 1), CalcFieldLevel.SUBSEQUENT_LEVEL));

      // Get the boolean
      if (index + 1 == list.size()) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      // This AND belongs to BETWEEN and is consumed here, so it is never taken as a predicate
      // joiner by the check after the branches.
      s = list.get(index + 1);
      if (!"BOOLEAN".equals(s[0]) || !"AND".equals(s[1])) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }

      // Move to the next expression
      if (index + 2 == list.size()) {
        log.error("Invalid clause");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.clause"));
      }
      sindex = index + 2;
      index = findEndOfExpression(list, sindex);

      // Parse the expression
      bp2.setRhs(parseCalcField(list.subList(sindex, index + 1), CalcFieldLevel.SUBSEQUENT_LEVEL));
      p = bp2;
      list = list.subList(index + 1, list.size());


    } else {
      log.error(new StringBuilder().append("Invalid operator: ").append(s[1]).toString());
      throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
    }

    // Move to the next expression
    WhereClause wc = new WhereClause(p);
    if (list.size() > 0) {
      // Move to the next boolean
      s = list.get(0);

      // Check for boolean
      if (!"BOOLEAN".equals(s[0])) {
        log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
        throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
      }

      // Get the where clause
      WhereClause wc2 = parseCalcFieldPredicate(list.subList(1, list.size()), CalcFieldLevel.SUBSEQUENT_LEVEL);

      // Create the where clause
      WhereClause.Operator op = WhereClause.Operator.NONE;
      if ("AND".equals(s[1]))
        op = WhereClause.Operator.AND;
      else if ("OR".equals(s[1]))
        op = WhereClause.Operator.OR;
      wc.appendWhereClause(wc2, op);
    }

    return wc;
  }

  /**
   * Finds the end of an expression in a Calculated Field
   * 
   * @param list The List of parameters to parse
   * @param offset The point in the list to start finding at
   * @return The index of the last point in the expression
   */
  private int findEndOfExpression(List<String[]> list, int offset) throws Exception {
    // Returns the index of the last token of the operand that starts at offset, extended over any
    // ARITHMETIC chain; an OPERATOR token is never included. An offset at or past the end throws
    // the list-empty exception.
    if (list.size() - offset <= 0) {
      log.error("List is empty");
      throw new Exception(UtilString.getResourceString("mi.text.list.empty"));
    }
    String[] s = list.get(offset);
    int eindex = -1;
    // Single-token operands end where they start.
    if ("FIELD".equals(s[0]) || "FIELDID".equals(s[0]) || "VALUE".equals(s[0])) {
      eindex = offset;
    } else if ("SET".equals(s[0])) {
      if (!"(".equals(s[1])) {
        log.error(new StringBuilder().append("Invalid set value: ").append(s[1]).toString());
        throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
      }

      // Find the closing bracket
      int index = -1;
      int brackets = 0;
      for (int i = offset + 1; i < list.size(); i++) {
        s = list.get(i);
        if ("SET".equals(s[0])) {
          if ("(".equals(s[1])) {
            brackets++;
          } else if (")".equals(s[1])) {
            if (brackets > 0) {
              brackets--;
            } else {
              index = i;
              break;
            }
          }
        }
      }
      if (index < 0) {
        log.error("Close bracket not found");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
      }
      eindex = index;

    } else if ("CASE".equals(s[0])) { // Find the end of the case statement

      // Find the matching END
      int index = -1;
      // Each nested CASE CASE raises casecount, so every END pairs with its own CASE. For CASE
      // CASE, CASE CASE, CASE END, CASE END from offset 0, the inner END lowers the count to 0 and
      // the match is index 3.
      int casecount = 0;
      for (int i = offset + 1; i < list.size(); i++) {
        s = list.get(i);
        if ("CASE".equals(s[0])) {
          if ("CASE".equals(s[1])) {
            casecount++;
          } else if ("END".equals(s[1])) {
            if (casecount > 0) {
              casecount--;
            } else {
              index = i;
              break;
            }
          }
        }
      }
      if (index < 0) {
        log.error("Case end not found");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.case.end"));
      }

      eindex = index;

    } else if ("AGGREGATE".equals(s[0])) {

      // Check brackets
      if (list.size() - offset < 4) {
        log.error("Invalid aggregate expression");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.aggregate.expr"));
      }
      s = list.get(offset + 1);
      if (!"SET".equals(s[0]) || !"(".equals(s[1])) {
        log.error("Invalid aggregate expression");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.invalid.aggregate.expr"));
      }

      // Find the closing bracket
      int index = -1;
      int brackets = 0;
      for (int i = offset + 2; i < list.size(); i++) {
        s = list.get(i);
        if ("SET".equals(s[0])) {
          if ("(".equals(s[1])) {
            brackets++;
          } else if (")".equals(s[1])) {
            if (brackets > 0) {
              brackets--;
            } else {
              index = i;
              break;
            }
          }
        }
      }
      if (index < 0) {
        log.error("Close bracket not found");
        throw new Exception(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
      }
      eindex = index;

    } else {
      log.error(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
      throw new Exception(new StringBuilder().append("Invalid type: ").append(s[0]).toString());
    }

    // An ARITHMETIC token after the operand continues it, and the search restarts two positions on
    // at the next operand. For FIELD, ARITHMETIC, VALUE, OPERATOR from 0, the result goes 0, then
    // 2, and stops before OPERATOR. If ARITHMETIC is the last token, the restart offset equals the
    // size and the list-empty exception is thrown.
    if (eindex + 1 == list.size()) {
      return eindex;
    } else {
      s = list.get(eindex + 1);
      if ("ARITHMETIC".equals(s[0])) {
        return findEndOfExpression(list, eindex + 2);
      } else {
        return eindex;
      }
    }
  }
}
