package com.brinorix.mi.util;

import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;
import com.brinorix.util.sql.AbstractExpression;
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
import com.brinorix.util.sql.SqlFragmentException;
import com.brinorix.util.sql.WhereClause;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

// This class parses and validates a Calculated Field expression using the
// CalculatedFieldValidator class and then evaluates the expression, calculating
// the value for a particular row of data.

public class CalculatedFieldParser {

  private static final Logger       logger              = Logger.getLogger(CalculatedFieldParser.class.getName());

  // the calculated field expression to parse and validate
  private String                    expressionText      = null;

  // the callback which will allow us to lookup fields
  private CalculatedFieldCallback   callback            = null;

  // the ID of the connection the calculated field belongs to
  private Integer                   connectionId        = null;

  // the data values, one array per row
  private Object[][]                rowValues           = null;

  /**
   * Range of rowValues that is read: startRow inclusive, endRow exclusive.
   */
  private int                       startRow;
  private int                       endRow;

  // the list of IDs for each value in the row
  private Integer[]                 fieldIds            = null;

  // when true, the rows have already been aggregated: COUNT and COUNTDISTINCT
  // sum the values, and fields that have an aggregation are not read directly
  private boolean                   aggregateRows       = false;

  // passed on to the validator: whether SQL conversion is enabled
  private boolean                   sqlConversionEnabled = true;

  // passed on to the validator: whether concatenation (string + string) is
  // allowed
  private boolean                   concatenationAllowed = true;

  // passed on to the validator: whether incompatible data types are ignored
  private boolean                   ignoreIncompatibleDataTypes = false;

  public CalculatedFieldParser(String expression, CalculatedFieldCallback callback,
                               Integer connectionId, Object[] rowValues, Integer[] fieldIds) {
    this.expressionText = expression;
    this.callback = callback;
    this.connectionId = connectionId;
    // One row becomes the range [0, 1), so column lookups return the value directly.
    this.rowValues = new Object[][] { rowValues };
    this.startRow = 0;
    this.endRow = 1;
    this.fieldIds = fieldIds;
  }

  public CalculatedFieldParser(String expression, CalculatedFieldCallback callback,
                               Integer connectionId, Object[][] rowValues, int startRow, int endRow, Integer[] fieldIds) {
    this.expressionText = expression;
    this.callback = callback;
    this.connectionId = connectionId;
    // The array is not copied; only rows startRow to endRow - 1 are read.
    this.rowValues = rowValues;
    this.startRow = startRow;
    this.endRow = endRow;
    this.fieldIds = fieldIds;
  }

  public CalculatedFieldParser(String expression, CalculatedFieldCallback callback,
      Integer connectionId, Object[][] rowValues, int startRow, int endRow, Integer[] fieldIds,
      boolean aggregate) {

    this(expression, callback, connectionId, rowValues, startRow, endRow, fieldIds);
    this.aggregateRows = aggregate;
  }

  /**
   * Parse and validate the expression. Then evaluate it (using the row values
   * that were passed to the constructor) and return the value.
   */
  public Object parseValue() throws CalculatedFieldException, SqlFragmentException {

    // A new validator and tree are built on every call, so the setters affect only calls made
    // after them.
    CalculatedFieldValidator validator = new CalculatedFieldValidator(expressionText, callback,
        connectionId, sqlConversionEnabled, concatenationAllowed);
    validator.setIgnoreIncompatibleDataTypes(isIgnoreIncompatibleDataTypes());
    Expression expression = validator.validate();

    return evaluateExpression(resolveFieldReferences(expression));
  }

  // Replaces single-parameter aggregate functions over a "FIELD" identifier
  // (e.g. SUM(SalesNum)) with a "FIELDID" column when the callback finds a
  // matching aggregated field. Recurses into arithmetic and CASE expressions.
  private Expression resolveFieldReferences(Expression exp) {

    if (exp == null)
      return null;

    // The tree is changed in place: a matched function node gets a FIELDID column as its new
    // content, so SUM over a field reads the pre-aggregated value. Function parameters and the
    // WHERE conditions of searched-CASE WHEN clauses are not visited.
    AbstractExpression absExp = exp.getAbstractExpr();

    if (absExp instanceof ArithmeticExpression) {
      ArithmeticExpression arithmeticExp = (ArithmeticExpression) absExp;

      // first resolve field references in the left-hand side operand
      Expression lhs = arithmeticExp.getLhs();
      Expression rhs = arithmeticExp.getRhs();

      arithmeticExp.setLhs(resolveFieldReferences(lhs));

      // next resolve field references in the right-hand side operand
      arithmeticExp.setRhs(resolveFieldReferences(rhs));

    } else if (absExp instanceof ColumnExpression) {

    } else if (absExp instanceof FunctionExpression) {

      FunctionExpression functionExp = (FunctionExpression) absExp;

      // single param functions, where identifier is a FIELD
      if (functionExp.getParams() != null && functionExp.getParams().size() == 1) {

        AbstractExpression paramExp = functionExp.getParams().get(0).getAbstractExpr();
        if (paramExp instanceof ColumnExpression) {
          String id = ((ColumnExpression) paramExp).getColumnIdentifier();
          String[] idParts = id.split("\\|");

          if ("FIELD".equals(idParts[0])) {
            // look up the aggregated field for this function
            Integer fieldId = callback.findAggregatedField(Integer.valueOf(idParts[1]),
                functionExp.getFunctionName());

            // A null from the callback means no aggregated field exists for this function, and the
            // node is left as it is.
            if (fieldId != null) {
              ColumnExpression colExp = new ColumnExpression(null, "FIELDID|" + fieldId);
              exp.setAbstractExpr(colExp);
            }
          }
        }
      }

    } else if (absExp instanceof LiteralExpression) {

    } else if (absExp instanceof SearchedCaseExpression) {

      SearchedCaseExpression sce = (SearchedCaseExpression) absExp;
      List<SearchedWhenClause> whenClauseList = sce.getWhenClauseList();
      if (whenClauseList != null) {
        for (SearchedWhenClause wc : whenClauseList) {
          wc.setExpression(resolveFieldReferences(wc.getExpression()));
        }
      }
      sce.setElseExpression(resolveFieldReferences(sce.getElseExpression()));

    } else if (absExp instanceof SimpleCaseExpression) {

      SimpleCaseExpression sce = (SimpleCaseExpression) absExp;

      // resolve field references in the CASE expression
      sce.setExpression(resolveFieldReferences(sce.getExpression()));

      // resolve field references in the WHEN expressions
      List<SimpleWhenClause> whenClauseList = sce.getWhenClauseList();
      if (whenClauseList != null) {
        for (SimpleWhenClause wc : whenClauseList) {
          wc.setCondition(resolveFieldReferences(wc.getCondition()));
          wc.setResult(resolveFieldReferences(wc.getResult()));
        }
      }

      // resolve field references in the ELSE expression
      sce.setElseExpression(resolveFieldReferences(sce.getElseExpression()));
    }

    return exp;
  }

  private Object evaluateExpression(Expression expression) throws CalculatedFieldException {

    AbstractExpression absExp = expression.getAbstractExpr();

    if (absExp instanceof ArithmeticExpression) {
      return evaluateArithmetic((ArithmeticExpression) absExp);
    }
    else if (absExp instanceof ColumnExpression) {
      return evaluateColumn((ColumnExpression) absExp);
    }
    else if (absExp instanceof FunctionExpression) {
      return evaluateFunction((FunctionExpression) absExp);
    }
    else if (absExp instanceof LiteralExpression) {
      return evaluateLiteral((LiteralExpression) absExp);
    }
    else if (absExp instanceof SearchedCaseExpression) {
      return evaluateSearchedCase((SearchedCaseExpression) absExp);
    }
    else if (absExp instanceof SimpleCaseExpression) {
      return evaluateSimpleCase((SimpleCaseExpression) absExp);
    }

    throw new CalculatedFieldException("Invalid Expression: " + expression.getClass().getName());
  }

  // returns a single value from multiple values
  private Object evaluateFunction(FunctionExpression function) throws CalculatedFieldException {

    // single param functions, where identifier is a FIELD
    if (function.getParams() != null && function.getParams().size() == 1) {
      Expression paramExp = function.getParams().get(0);
      if (paramExp.getAbstractExpr() instanceof ColumnExpression) {
        String id = ((ColumnExpression) paramExp.getAbstractExpr()).getColumnIdentifier();
        String[] idParts = id.split("\\|");

        if ("FIELD".equals(idParts[0])) {
          // look up the aggregated field for this function
          Integer fieldId = callback.findAggregatedField(Integer.valueOf(idParts[1]),
              function.getFunctionName());

          // The aggregated field is passed as a FIELDID parameter, which is not a FIELD, so the
          // recursive call does not look it up again.
          if (fieldId != null) {
            FunctionExpression fe = new FunctionExpression(function.getFunctionName());
            ColumnExpression ce = new ColumnExpression("FIELDID|" + fieldId);
            fe.addParam(ce.convertToExpression());
            return evaluateFunction(fe);
          }
        }
      }

      // build list of values for each row
      ArrayList<Object> values = new ArrayList<>();

      // Each row is evaluated by a single-row parser over rowValues[r], so a column in the
      // parameter returns that row's raw value rather than another total.
      for (int r = startRow; r < endRow; r++) {
        CalculatedFieldParser calc = new CalculatedFieldParser(null, callback, connectionId, rowValues[r], fieldIds);
        // Without this copy, the per-row parser would read FIELD columns that have an aggregation,
        // which the aggregated-rows mode refuses.
        calc.aggregateRows = this.aggregateRows; // copy value
        values.add(calc.evaluateExpression(paramExp));
      }

      if ("SUM".equals(function.getFunctionName())) {
        return sumValues(values);
      }
      else if ("COUNT".equals(function.getFunctionName())) {
        // With aggregated rows, each row already holds a count, so counts are added: rows holding
        // 3 and 4 give 7.
        return (aggregateRows ? sumValues(values) : countValues(values));
      }
      else if ("COUNTDISTINCT".equals(function.getFunctionName())) {
        return (aggregateRows ? sumValues(values) : countDistinctValues(values));
      }
      else if ("AVG".equals(function.getFunctionName())) {
        return averageValues(values);
      }
      else if ("MAX".equals(function.getFunctionName())) {
        return maxValue(values);
      }
      else if ("MIN".equals(function.getFunctionName())) {
        return minValue(values);
      }
      else {
        throw new CalculatedFieldException("Unsupported function: " + function.getFunctionName());
      }
    }

    // Reached for zero or several parameters. The SQL text is only for the message and stays null
    // if toSQL fails.
    String sql = null;
    try {
      sql = function.toSQL(null);
    }
    catch (SqlFragmentException e) {
    }
    throw new CalculatedFieldException("FunctionExpression has unsupported parameters: " + sql);
  }

  // returns a single value that corresponds to the exact field in the exact row
  private Object evaluateColumn(ColumnExpression colExp) throws CalculatedFieldException {

    String identifier = colExp.getColumnIdentifier();

    // Identifiers have the form KIND|number. Only FIELD and FIELDID are resolved; any other kind
    // ends in the not-included exception.
    String[] idParts = identifier.split("\\|");

    Integer id = Integer.valueOf(idParts[1]);

    // determine the field identifier
    Integer fieldIdentifier = null;

    if ("FIELD".equals(idParts[0])) {

      fieldIdentifier = callback.findField(Integer.valueOf(idParts[1])); // id is a fieldId

      // if we are aggregating the rows and this field has a TOTAL, SUM, etc.
      // then this identifier is useless, we need the true column value
      if (this.aggregateRows && callback.getFieldAggregation(fieldIdentifier) != null) {
        // With no identifier, the lookup below is skipped and the not-included exception is
        // thrown.
        fieldIdentifier = null;
      }
    }
    else if ("FIELDID".equals(idParts[0])) {
      fieldIdentifier = id;
    }

    // field identifier must be One of the fields included in report
    int col = -1;
    if (fieldIdentifier != null) {
      col = indexOfField(fieldIdentifier);
    }

    if (col < 0) {
      throw new CalculatedFieldException("Cannot determine field value - field is not included in the report");
    }

    // A one-row range returns the raw value, whatever total type the field has.
    if (endRow - startRow == 1)
      return rowValues[startRow][col];

    // now we have multiple rows, get the total
    // instead of using the report total, we do this on the fly:
    // SUM: add up all of the numbers
    // COUNT: count the non-null values
    // COUNTDISTINCT: count the distinct non-null values
    // AVG: add up all of the numbers, divide by count

    String aggregation = callback.getFieldTotalType(fieldIdentifier);
    // The column is wrapped in a function named by the field's total type and evaluated over the
    // same range; evaluateFunction then reads each row through a single-row parser. A field with
    // no total type has no value over several rows.
    if (aggregation != null) {

      boolean useLowercase = false;
      try {
        // Any failure to reach the JDBC info, including an unknown connection, leaves useLowercase
        // false.
        useLowercase = DBConnectionManager.getInstance().getJDBCInfo(this.connectionId).requiresLowercaseAggregates();
      } catch (Exception e1) {
        // ignore this, use useLowercase as false
        useLowercase = false;
      }

      FunctionExpression fe = new FunctionExpression(aggregation, useLowercase);
      Expression fieldExpr = colExp.convertToExpression();
      fe.addParam(fieldExpr);
      return evaluateExpression(fe.convertToExpression());
    }

    throw new CalculatedFieldException("Cannot determine field value over multiple rows");
  }

  // a node in a linked list that keeps an expression and an operator in a
  // sequence of arithmetic expressions. Ie.
  // Expression: 2+2/5*5-2
  // is parsed as: 2,+,2,/,5,*,5,-,2
  // each node holds an operand and the operator that precedes it
  private class ExpressionNode {
    private ArithmeticExpression.Operator operator = null;
    private Expression      expression = null;
    private ExpressionNode  previous   = null;
    private ExpressionNode  next       = null;
    Object                  value      = null;

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[").append(operator).append(" ");
      sb.append("{").append(expression).append("}");
      if (next != null)
        sb.append(next);
      sb.append("]");
      return sb.toString();
    }

    public Object evaluate() throws CalculatedFieldException {
      Object value = null;

      // A value precomputed from a collapsed * or / group is used instead of evaluating
      // expression.
      if (this.value != null || this.expression == null) {
        value = this.value;
      }
      else {
        value = evaluateExpression(expression);
      }

      return value;
    }
  }

  private ExpressionNode buildOperandNode(Expression expression) {
    ExpressionNode operand = null;

    // arithmetic expressions without brackets are flattened into the chain;
    // anything else (including bracketed arithmetic, ie. "(2+3)") is a single operand
    if (expression.getAbstractExpr() instanceof ArithmeticExpression && !expression.isBrackets())
    {
      // build next level of chain
      operand = buildArithmeticNode((ArithmeticExpression) expression.getAbstractExpr());
    }
    else {
      // record
      operand = new ExpressionNode();
      operand.expression = expression;
    }

    return operand;
  }

  // returns an expression node with all the operands and operators assembled in
  // a chain
  private ExpressionNode buildArithmeticNode(ArithmeticExpression arith) {

    // Flattening makes the result independent of how an unbracketed tree nests: 2-1 nested under
    // 8- without brackets still becomes 8,-2,-1 and gives 5. Each side yields at least one node,
    // so every chain built here has two or more nodes.
    ExpressionNode operand1 = buildOperandNode(arith.getLhs());
    ExpressionNode operand2 = buildOperandNode(arith.getRhs());

    // Only the first node of the rhs chain takes this operator; its later nodes keep their own.
    operand2.operator = arith.getOperator();
    operand1.next = operand2;
    operand2.previous = operand1;

    return operand1;
  }

  // evaluates all of the * and / operators - creates a new node chain without
  // any of these groups - evaluates the chain - returns the value
  private Object reducePrecedence(ExpressionNode node) throws CalculatedFieldException {

    // Each run of * and / is collapsed into one value node before + and - are applied left to
    // right. For example, the chain 2,+3,*4,-1: at *4 the group starts at the +3 node; at -1 the
    // group 3*4 becomes a value node holding 12 that keeps the + operator. That leaves 2,+12,-1,
    // which gives 13.
    ExpressionNode newRoot = node;

    // Remember the first expression node that starts a BODMAS group
    ExpressionNode newGroupNode = null;

    // For each expression node in the whole group
    ExpressionNode n = newRoot;
    for (; n != null; n = n.next) {

      // If the operator indicates that a new BODMAS group has started then remember it
      if (n.operator == ArithmeticExpression.Operator.MULTIPLY || n.operator == ArithmeticExpression.Operator.DIVIDE) {
        // A group starts at the operand before the first * or /. The own operator of that first
        // node (+, - or none) is carried over to the value node.
        if (newGroupNode == null) {
          newGroupNode = n.previous;
        }
      }
      // Otherwise, if the operator indicates that a new BODMAS group has finished then evaluate it
      else if (n.operator == ArithmeticExpression.Operator.PLUS || n.operator == ArithmeticExpression.Operator.MINUS) {
        if (newGroupNode != null) {

          // Disconnect this node and remove the rest of the nodes in the group
          n.previous.next = null;

          // Create a value node containing the evaluated BODMAS group
          ExpressionNode valNode = new ExpressionNode();
          valNode.operator = newGroupNode.operator;
          valNode.value = evaluateOperatorChain(newGroupNode);
          valNode.previous = newGroupNode.previous;

          // Connect it back to the start of the overall running group
          if (valNode.previous == null) {
            newRoot = valNode;
          }
          else {
            valNode.previous.next = valNode;
          }

          // Reconnect it forwards to the rest of this overall running group
          valNode.next = n;
          n.previous = valNode;

          // Reset the record of which BODMAS group is being evaluated
          newGroupNode = null;
        }
      }
    }

    // If a BODMAS group was evaluated then everything to the right of the start-node must also be included in the group
    if (newGroupNode != null) {

      // Create a value node containing the evaluated BODMAS group
      ExpressionNode valNode = new ExpressionNode();
      valNode.operator = newGroupNode.operator;
      valNode.value = evaluateOperatorChain(newGroupNode);
      valNode.previous = newGroupNode.previous;

      // Connect it back to the start of the overall running group
      if (valNode.previous == null) {
        newRoot = valNode;
      }
      else {
        valNode.previous.next = valNode;
      }
    }
    // The chain collapses to one value node only when it was all * and /. For example, 2*3*4
    // becomes a single node holding 24.
    if (newRoot.next == null) {
      return newRoot.value;
    }
    return evaluateOperatorChain(newRoot);
  }

  // goes through each expression and evaluates them
  // applies the operators to each value
  private Object evaluateOperatorChain(ExpressionNode node) throws CalculatedFieldException {

    // The first node's operator is ignored. Every later node applies its operator to the running
    // value, left to right, so 8,-2,-1 gives 5.
    Object value = node.evaluate(); // first node always represents left

    for (ExpressionNode n = node.next; n != null;) {

      Object rv = n.evaluate(); // rhs
      value = applyOperator(value, n.operator, rv);

      n = n.next;
    }

    return value;
  }

  private Object evaluateArithmetic(ArithmeticExpression arithmeticExp) throws CalculatedFieldException {

    ExpressionNode node = buildArithmeticNode(arithmeticExp);

    return reducePrecedence(node);
  }

  private Object applyOperator(Object lv, ArithmeticExpression.Operator operator, Object rv) throws CalculatedFieldException {

    // any null value means the whole result is meaningless
    if (lv == null || rv == null) {
      return null;
    }

    // convert the left and right values to BigDecimal objects
    BigDecimal lvBD = null;
    BigDecimal rvBD = null;

    if (lv instanceof BigDecimal) {
      lvBD = (BigDecimal) lv;
    }
    else {
      // Values that are not BigDecimal go through toString, so a Double 0.1 becomes exactly 0.1. A
      // non-numeric string makes the BigDecimal constructor throw NumberFormatException.
      lvBD = new BigDecimal(lv.toString());
    }

    if (rv instanceof BigDecimal) {
      rvBD = (BigDecimal) rv;
    }
    else {
      rvBD = new BigDecimal(rv.toString());
    }

    switch (operator) {
      case PLUS:
        return lvBD.add(rvBD);

      case MINUS:
        return lvBD.subtract(rvBD);

      case MULTIPLY:
        return lvBD.multiply(rvBD);

      case DIVIDE:
        // Division keeps 50 decimal places with HALF_UP, so 1/3 is 0.333... to 50 places. A zero
        // divisor makes BigDecimal.divide throw ArithmeticException.
        return lvBD.divide(rvBD, 50, RoundingMode.HALF_UP);
    }

    throw new CalculatedFieldException("Invalid operator");
  }

  private Object evaluateLiteral(LiteralExpression literal) throws CalculatedFieldException {

    // if we can return a number of any kind, return a number
    try {
      // Whole numbers in int range become Integer. "3000000000" or "2.5" fall through to Double,
      // and Double.valueOf also accepts forms such as "1e3".
      return Integer.parseInt(literal.getStrLiteral());
    }
    catch (NumberFormatException e) {
      // must be char or decimal
    }

    try {
      return Double.valueOf(literal.getStrLiteral());
    }
    catch (Exception e) {
      // must be a string

      // if it is quoted, here we evaluate it to get `this string`
      Pattern p = Pattern.compile("([\'\"])(.*)\\1");
      // The same quote must open and close: 'abc' gives abc, but 'abc" is returned unchanged with
      // its quotes.
      Matcher m = p.matcher(literal.getStrLiteral());
      if (m.matches()) {
        return m.group(2);
      }

      // just a string
      return literal.getStrLiteral();
    }
  }

  private Object evaluateSearchedCase(SearchedCaseExpression caseExp) throws CalculatedFieldException {

    ArrayList<SearchedWhenClause> whenClauses = (ArrayList<SearchedWhenClause>) caseExp.getWhenClauseList();

    // The first WHEN whose condition holds wins; with no match and no ELSE the result is null.
    for (SearchedWhenClause wc : whenClauses) {

      if (evaluateWhereClause(wc.getWhere())) {
        return evaluateExpression(wc.getExpression());
      }
    }

    if (caseExp.getElseExpression() != null) {
      return evaluateExpression(caseExp.getElseExpression());
    }

    return null;
  }

  private Object evaluateSimpleCase(SimpleCaseExpression caseExp) throws CalculatedFieldException {

    // the value in CASE x
    Object caseValue = evaluateExpression(caseExp.getExpression());

    // the value in WHEN x THEN value
    Object whenValue = null;

    // go through each WHEN clause, looking for a match
    ArrayList<SimpleWhenClause> whenClauses = (ArrayList<SimpleWhenClause>) caseExp.getWhenClauseList();

    for (SimpleWhenClause wc : whenClauses) {
      // WHEN values are evaluated in order only until the first match, and compareValues is used,
      // so a String "1" matches the number 1.
      whenValue = evaluateExpression(wc.getCondition());

      if (compareValues(caseValue, whenValue) == 0) {
        // return corresponding THEN value
        return evaluateExpression(wc.getResult());
      }
    }

    // when no matching value, check for an ELSE clause
    if (caseExp.getElseExpression() != null) {
      return evaluateExpression(caseExp.getElseExpression());
    }

    return null;
  }

  // there must be at least one predicate in the WhereClause
  private boolean evaluateWhereClause(WhereClause where) throws CalculatedFieldException {

    boolean value;

    // evaluate the current where clause
    switch (where.getType()) {
      case BRACKET:
        value = evaluateWhereClause(where.getWhere());
        break;
      case NOT:
        value = !evaluateWhereClause(where.getWhere());
        break;
      case PREDICATE:
        value = evaluatePredicate(where.getPredicate());
        break;
      default:
        throw new CalculatedFieldException("Invalid WhereClause type");
    }

    // if there are no additional where clause, return immediate result
    if (where.getNextWhere() == null)
      return value;

    // if there are additional where clauses, we combine the result depending on
    // the operator
    if (where.getOperator() == WhereClause.Operator.AND) {
      // AND binds before OR, as in SQL, so A AND B OR C is evaluated as (A AND B) OR C. A false
      // value decides only its own AND group: evaluation goes on after the next OR, if any.
      if (value)
        return evaluateWhereClause(where.getNextWhere());
      WhereClause last = where;
      while (last.getNextWhere() != null && last.getOperator() == WhereClause.Operator.AND)
        last = last.getNextWhere();
      return last.getNextWhere() != null && evaluateWhereClause(last.getNextWhere());
    }
    else if (where.getOperator() == WhereClause.Operator.OR) {
      if (value)
        return true;
      return evaluateWhereClause(where.getNextWhere());
    }

    throw new CalculatedFieldException("Invalid WhereClause Operator");
  }

  private boolean evaluatePredicate(Predicate pred) throws CalculatedFieldException {

    if (pred instanceof BasicPredicate) {
      BasicPredicate basic = (BasicPredicate) pred;

      Object lv = evaluateExpression(basic.getSubject());
      Object rv = evaluateExpression(basic.getRhsExpression());

      switch (basic.getOperator()) {
        case EQUAL:
          return (compareValues(lv, rv) == 0);
        case NOTEQUAL:
          return (compareValues(lv, rv) != 0);
        case LESS:
          return (compareValues(lv, rv) < 0);
        case LESSEQUAL:
          return (compareValues(lv, rv) <= 0);
        case GREATER:
          return (compareValues(lv, rv) > 0);
        case GREATEREQUAL:
          return (compareValues(lv, rv) >= 0);
        default:
          throw new CalculatedFieldException("Invalid BasicPredicate Operator");
      }
    }
    else if (pred instanceof BetweenPredicate) {
      BetweenPredicate between = (BetweenPredicate) pred;

      // evaluate subject
      Object lv = evaluateExpression(between.getSubject());

      // evaluate the range values
      Object lower = evaluateExpression(between.getLhs());
      Object upper = evaluateExpression(between.getRhs());

      // swap lower & upper in case they are inconsistent
      if (compareValues(lower, upper) > 0) {
        Object temp = lower;
        lower = upper;
        upper = temp;
      }

      boolean result = false;

      // is lv within range?
      if (lv == null) {
        // A null subject is never in range, so NOT BETWEEN on a null subject is true.
        result = false;
      }
      else {
        result = ((compareValues(lv, lower) >= 0) && (compareValues(lv, upper) <= 0));
      }

      // if predicate was BETWEEN we return result
      if (!between.isNot()) {
        return result;
      }

      // if predicate was NOT BETWEEN we return opposing result
      return !result;
    }
    else if (pred instanceof NullPredicate) {
      NullPredicate nullp = (NullPredicate) pred;

      boolean result = false;

      if (evaluateExpression(nullp.getSubject()) == null) {
        result = true;
      }

      // IS NULL returns 'result'
      if (!nullp.isNot()) {
        return result;
      }

      // IS NOT NULL returns reverse of 'result'
      return !result;
    }
    else if (pred instanceof LikePredicate) {
      LikePredicate like = (LikePredicate) pred;

      boolean result = false;

      Object compare = evaluateExpression(like.getSubject());
      if (compare == null) {
        result = false;
        // if subject is NULL then the result of LIKE is always false, and the
        // result of NOT LIKE is true
      }
      else {
        // matches() needs the whole text to match, so "ab" is LIKE "a%" but not LIKE "b%".
        // Non-string subjects are matched on their toString text.
        Pattern p = Pattern.compile(likeToRegex(like.getValue()));
        result = p.matcher(compare.toString()).matches();
      }

      // if we were only looking for: LIKE blah
      if (!like.isNot()) {
        return result;
      }

      // if we were only looking for: NOT LIKE blah
      return !result;
    }
    else if (pred instanceof InPredicate) {
      InPredicate in = (InPredicate) pred;

      boolean result = false;

      Object left = evaluateExpression(in.getSubject());

      // A null subject matches nothing, so NOT IN on a null subject is true. List items after the
      // first match are not evaluated.
      if (left != null) {
        Object right = null;

        // search the list for a match
        for (Object exp : in.getExprList()) {

          right = evaluateExpression((Expression) exp);

          if (compareValues(left, right) == 0) {
            result = true;
            break;
          }
        }
      }

      if (in.isNot()) {
        result = !result;
      }

      return result;
    }

    throw new CalculatedFieldException("Invalid predicate: " + pred.getClass().getName());
  }

  // returns a positive number when lv > rv
  // returns a negative number when lv < rv
  // returns 0 when lv = rv

  private int compareValues(Object lv, Object rv) {

    // if the same object, return equal
    if (lv == null && rv == null)
      return 0;

    // null is always lower than objects that aren't null
    if (lv == null)
      return -1;
    // Because two nulls compare equal, a null CASE value matches a null WHEN value, and EQUAL on
    // two nulls is true.
    if (rv == null)
      return 1;

    // booleans first, then strings, then numbers, anything else is compared
    // as Comparable
    if (lv instanceof Boolean) {
      // A Boolean lv against a non-Boolean rv is never equal; true then ranks above rv and false
      // below it.
      Boolean lvBoolean = (Boolean) lv;

      if (lvBoolean.equals(rv)) {
        return 0;
      }
      else if (lvBoolean) {
        return 1;
      }
      else {
        return -1;
      }
    }
    else if (lv instanceof String || rv instanceof String) {
      // If either side is a String, both are compared as text. So the number 10 against "9"
      // compares "10" with "9" and ranks lower.
      String lvString = null;
      String rvString = null;

      if (lv instanceof String) {
        lvString = (String) lv;
      }
      else {
        lvString = lv.toString();
      }

      if (rv instanceof String) {
        rvString = (String) rv;
      }
      else {
        rvString = rv.toString();
      }

      // case-sensitive string comparison
      return lvString.compareTo(rvString);

    }
    else if ((lv instanceof Number) && (rv instanceof Number)) {

      // Numbers of the same class use their natural order. Mixed classes go through BigDecimal, so
      // Integer 2 and Double 2.0 compare equal.
      if (lv.getClass().equals(rv.getClass())) {
        // comparable to know if one number is less than, or greater than
        // another
        return ((Comparable) lv).compareTo(rv);
      }

      // convert the left and right values to BigDecimal objects
      BigDecimal lvBD = null;
      BigDecimal rvBD = null;

      if (lv instanceof BigDecimal) {
        lvBD = (BigDecimal) lv;
      }
      else {
        lvBD = new BigDecimal(lv.toString());
      }

      if (rv instanceof BigDecimal) {
        rvBD = (BigDecimal) rv;
      }
      else {
        rvBD = new BigDecimal(rv.toString());
      }

      return lvBD.compareTo(rvBD);
    }
    else {
      // Anything else must be Comparable with rv's type, otherwise the cast or compareTo throws
      // ClassCastException.
      Object lvObject = lv;
      Object rvObject = rv;

      return ((Comparable) lvObject).compareTo(rvObject);
    }
  }

  // turns the % wildcards of a LIKE pattern into a java regex, escaping the rest
  private String likeToRegex(String like) throws CalculatedFieldException {

    if (like == null)
      return null;

    int pos = -1;
    String regex = "";
    for (int i = 0; i < like.length(); i++) {

      // Only % is a wildcard here; all other text, including _, goes through
      // UtilString.regexpEscape. A run of % produces a single .*, so "a%%b" gives the escaped "a",
      // then .*, then the escaped "b".
      if (like.charAt(i) == '%') {

        // everything before this % is accumulated
        if (pos >= 0) {
          regex += UtilString.regexpEscape(like.substring(pos, i));
        }

        // A % at position 0 has no text before it but still needs .*. A % straight after another %
        // adds nothing.
        if (pos >= 0 || i == 0) {
          regex += ".*";
        }

        pos = -1;
      }
      else {
        if (pos < 0)
          pos = i;
      }
    }

    // accumulate everything up until end of string
    if (pos >= 0) {
      regex += UtilString.regexpEscape(like.substring(pos));
    }

    return regex;
  }

  private int indexOfField(Integer fieldId) {

    // An id equal to Const.ZERO is never looked up. The first matching position wins, and null
    // entries in fieldIds are skipped.
    if (fieldId == null || Const.ZERO.equals(fieldId)) {
      return -1;
    }

    if (fieldIds == null) {
      return -1;
    }

    for (int i = 0; i < fieldIds.length; i++) {
      if (fieldIds[i] == null)
        continue;
      if (fieldIds[i].equals(fieldId)) {
        return i;
      }
    }

    return -1;
  }

  private Object sumValues(ArrayList<Object> values) throws CalculatedFieldException {
    // Nulls are skipped, and an empty or all-null list gives Const.BDZERO, not null. Any other
    // non-number throws.
    BigDecimal total = Const.BDZERO;

    for (Object v : values) {

      if (v == null) {
        continue;
      }

      if (v instanceof Number) {
        if (v instanceof BigDecimal) {
          total = total.add((BigDecimal) v);
        }
        else {
          BigDecimal cvtValue = new BigDecimal(v.toString());
          total = total.add(cvtValue);
        }
      }
      else {
        // if not a number, it isn't valid for this
        throw new CalculatedFieldException("Non-numeric value in SUM");
      }
    }

    return total;
  }

  private Object countValues(ArrayList<Object> values) throws CalculatedFieldException {
    // Counts non-null values as an Integer, 0 for an empty list.
    int total = 0;

    for (Object v : values) {

      if (v == null) {
        continue;
      }

      total++;
    }

    return total;
  }

  private Object countDistinctValues(ArrayList<Object> values) throws CalculatedFieldException {

    Map<Object, Object> results = new HashMap<Object, Object>();

    for (Object v : values) {

      if (v == null) {
        continue;
      }

      // HashMap keys use equals, so Integer 1 and Long 1 count as two values, as do BigDecimal 1.0
      // and 1.00.
      results.put(v, v);
    }

    return results.size();
  }

  private Object maxValue(ArrayList<Object> values) throws CalculatedFieldException {

    Object maximum = null;
    BigDecimal maxBD = null;
    BigDecimal valueBD = null;
    Date maxDate = null;
    Date valueDate = null;

    for (Object v : values) {

      if (v == null) {
        continue;
      }

      // The first non-null value fixes the kind. Numbers are compared as BigDecimal but the
      // original object is returned, and dates are compared by time. A tie keeps the earlier
      // value. A lone value of another type is returned as it is, since type checks only start at
      // the second value.
      if (maximum == null) {
        maximum = v;
        continue;
      }

      // test

      if (v instanceof Number) {
        if (maximum instanceof Number) {

          if (v instanceof BigDecimal) {
            valueBD = (BigDecimal) v;
          }
          else {
            valueBD = new BigDecimal(v.toString());
          }

          if (maximum instanceof BigDecimal) {
            maxBD = (BigDecimal) maximum;
          }
          else {
            maxBD = new BigDecimal(maximum.toString());
          }

          if (valueBD.compareTo(maxBD) > 0) {
            maximum = v;
          }

        }
        else {
          throw new CalculatedFieldException("Different types in MAX");
        }
      }
      else if (v instanceof Date) {
        if (maximum instanceof Date) {
          // maxDate holds the candidate v here, so v replaces the maximum only when it is later.
          maxDate = (Date) v;
          valueDate = (Date) maximum;

          if (maxDate.after(valueDate)) {
            maximum = v;
          }
        }
        else {
          throw new CalculatedFieldException("Different types in MAX");
        }
      }
      else {
        throw new CalculatedFieldException("Invalid type in MAX");
      }
    }

    return maximum;
  }

  private Object minValue(ArrayList<Object> values) throws CalculatedFieldException {

    Object minimum = null;
    BigDecimal minBD = null;
    BigDecimal valueBD = null;
    Date minDate = null;
    Date valueDate = null;

    for (Object v : values) {

      if (v == null) {
        continue;
      }

      // Same rules as maxValue: the first non-null value sets the kind, ties keep the earlier
      // value, and the original object is returned.
      if (minimum == null) {
        minimum = v;
        continue;
      }

      // test

      if (v instanceof Number) {
        if (minimum instanceof Number) {

          if (v instanceof BigDecimal) {
            valueBD = (BigDecimal) v;
          }
          else {
            valueBD = new BigDecimal(v.toString());
          }

          if (minimum instanceof BigDecimal) {
            minBD = (BigDecimal) minimum;
          }
          else {
            minBD = new BigDecimal(minimum.toString());
          }

          if (valueBD.compareTo(minBD) < 0) {
            minimum = v;
          }

        }
        else {
          throw new CalculatedFieldException("Different types in MIN");
        }
      }
      else if (v instanceof Date) {
        if (minimum instanceof Date) {
          minDate = (Date) v;
          valueDate = (Date) minimum;

          if (minDate.before(valueDate)) {
            minimum = v;
          }
        }
        else {
          throw new CalculatedFieldException("Different types in MIN");
        }
      }
      else {
        throw new CalculatedFieldException("Invalid type in MIN");
      }
    }

    return minimum;
  }

  private Object averageValues(ArrayList<Object> values) throws CalculatedFieldException {
    BigDecimal total = Const.BDZERO;
    int count = 0;

    for (Object v : values) {

      if (v == null) {
        continue;
      }

      // count the non-null values
      count++;

      if (v instanceof Number) {
        if (v instanceof BigDecimal) {
          total = total.add((BigDecimal) v);
        }
        else {
          BigDecimal cvtValue = new BigDecimal(v.toString());
          total = total.add(cvtValue);
        }
      }
      else {
        // if not a number, it isn't valid for this
        throw new CalculatedFieldException("Non-numeric value in AVG");
      }
    }

    if (count == 0) {
      return null;
    }

    // Nulls are neither added nor counted, so 1, 2 and null give 3/2 = 1.5 at 50 decimal places.
    // With no non-null values the result is null.
    return total.divide(new BigDecimal(count), 50, RoundingMode.HALF_UP);
  }
  
  public void setSqlConversionEnabled(boolean sqlConversionEnabled) {
    this.sqlConversionEnabled = sqlConversionEnabled;
  }
  
  public void setConcatenationAllowed(boolean concatenationAllowed) {
    this.concatenationAllowed = concatenationAllowed;
  }

  public boolean isIgnoreIncompatibleDataTypes() {
    return ignoreIncompatibleDataTypes;
  }

  public void setIgnoreIncompatibleDataTypes(boolean ignoreIncompatibleDataTypes) {
    this.ignoreIncompatibleDataTypes = ignoreIncompatibleDataTypes;
  }
}
