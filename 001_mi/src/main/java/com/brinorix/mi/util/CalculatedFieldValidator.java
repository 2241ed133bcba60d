/*
 * Turns a calculated-field formula into a tree of SQL expression objects and checks it while doing
 * so. The constructor splits the formula with a shared pattern into [kind, value] token pairs.
 * Every parse method then works on a half-open range [start, end) of that list and returns either
 * a node or the index where its construct ended, so the caller can continue after it. Expressions,
 * CASE blocks, WHEN conditions and predicates call one another recursively, and resolveDataType
 * asks the callback for field types so arithmetic and CASE results can be type-checked.
 * validateGroupedColumn reads the same tokens separately as a flat CASE into plain maps.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.util.CalculatedFieldCallback.DataType;
import com.brinorix.pool.DBConnectionManager;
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
import com.brinorix.util.sql.WhereClause.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Each instance holds the tokens of one formula, and the parse methods only read that list.
 * validate and getDataType can therefore be called repeatedly, and each call builds a fresh tree.
 */
public class CalculatedFieldValidator
{
   /**
    * Token pairs in formula order. Element 0 is the kind tested below (CASE, SET, FIELD, FIELDID,
    * VALUE, AGGREGATE, ARITHMETIC, OPERATOR or BOOLEAN) and element 1 is its text, such as WHEN,
    * (, + or an id.
    */
   private List<String[]>				  tokens                      = null;
   /**
    * Source of data types for FIELD and FIELDID tokens, looked up by the integer id carried in the
    * token value.
    */
   private CalculatedFieldCallback	  callback                    = null;
   /**
    * Forwarded to the connection manager to decide on lowercase aggregate names, and to
    * UtilString.toSQL when text literals are quoted.
    */
   private Integer					        connectionId                = null;

   /* Whether to quote text values */
   private boolean					     quoteLiterals               = true;
   /* Whether to allow non-numeric arithmetic */
   private boolean					     allowNonNumericArithmetic   = true;
   /* Whether to allow incompatible types to be combined */
   private boolean					     ignoreIncompatibleDataTypes = false;

   /**
    * Each rejection is logged here at error level before the CalculatedFieldException carrying the
    * localized message is thrown.
    */
   private static final Logger		  logger                      = Logger.getLogger(CalculatedFieldValidator.class.getName());

   /**
    * Each match of the shared pattern contributes one pair, and text between matches is not kept,
    * so the list holds only what the pattern recognises. The two flags are fixed here, while
    * ignoreIncompatibleDataTypes keeps its false default until its setter is called.
    */
   public CalculatedFieldValidator(String formula, CalculatedFieldCallback callback, Integer connectionId, boolean quoteLiterals, boolean allowNonNumericArithmetic)
   {
      Matcher m = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(formula);
      tokens = new ArrayList<String[]>();
      while (m.find())
      {
         // Group 1 becomes the kind and group 2 the value, which is the [0] and [1] layout every
         // other method indexes.
         tokens.add(new String[] { m.group(1), m.group(2) });
      }
      this.callback = callback;
      this.connectionId = connectionId;
      this.quoteLiterals = quoteLiterals;
      this.allowNonNumericArithmetic = allowNonNumericArithmetic;
   }

   /**
    * Shorter form that quotes text literals and allows arithmetic on non-numeric left operands.
    */
   public CalculatedFieldValidator(String formula, CalculatedFieldCallback callback, Integer connectionId)
   {
      this(formula, callback, connectionId, true, true);
   }

   /**
    * Validates the entire expression
    * 
    * @throws CalculatedFieldException
    */
   public Expression validate() throws CalculatedFieldException, SqlFragmentException
   {
      // The whole token list must form exactly one expression, because parseExpression rejects any
      // leftover token that is not arithmetic. An empty list fails in checkBounds with the
      // empty-list message.
      Expression caseExpr = parseExpression(0, tokens.size());
      // The built tree then gets its own check from Expression.validate, which can throw
      // SqlFragmentException on top of the parser's CalculatedFieldException.
      caseExpr.validate();
      return caseExpr;
   }

   /**
    * Assumes that the formula represents a complete CASE Field. Returns an
    * ArrayList of Maps representing each case clause in the format: The key
    * LABEL with a String value VALUE for the label name The key OPERATOR with a
    * String value for the active predicate operator:
    * EQUAL|NOTEQUAL|LESS|GREATER|LESSEQUAL|GREATEREQUAL|BETWEEN|NOTBETWEEN The
    * keys VALUE, VALUE1, VALUE2 of type String for the various values of each
    * operator The key VALUES of type ArrayList containing the set of values for
    * the IN/NOT IN operator
    * 
    * @throws CalculatedFieldException
    */
   public ArrayList<Map<String, Object>> validateGroupedColumn() throws CalculatedFieldException
   {
      // counter is fixed at 1, so this only rejects lists with fewer than two tokens. A lone
      // opening CASE has no room for an END.
      int counter = 1;
      int size = tokens.size();
      if (counter >= size)
      {
         logger.error("Invalid case clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }
      // Token 0 must be the pair [CASE, CASE] that opens the block, and the loop below starts
      // right after it.
      String[] nextToken = tokens.get(0);
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
      }
      if (!"CASE".equals(nextToken[1]))
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }

      // endCaseIndex stays -1 unless an END keyword is reached; the check after the loop turns
      // that into an error.
      int endCaseIndex = -1;
      int i = 1;
      ArrayList<Map<String, Object>> caseClauseList = new ArrayList<Map<String, Object>>();
      Map<String, Object> caseClause = null;
      // Each pass consumes one whole clause. WHEN through its ENDTHEN becomes a map, ELSE through
      // its ENDELSE is stepped over, and END stops the scan.
      while (i < size)
      {
         nextToken = tokens.get(i);
         // Every token at a clause boundary must have the CASE kind; a field or value there means
         // the previous clause ended early.
         if (!"CASE".equals(nextToken[0]))
         {
            logger.error("Not a CASE type: " + nextToken[0]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
         }
         // The token is the WHEN keyword
         else if ("WHEN".equals(nextToken[1]))
         {
            int endIndex = -1;
            // The clause ends at the first [CASE, ENDTHEN] pair after the WHEN, found by a plain
            // scan with no depth count.
            for (int r = i + 1; r < size; ++r)
            {
               nextToken = tokens.get(r);
               if ("CASE".equals(nextToken[0]) && "ENDTHEN".equals(nextToken[1]))
               {
                  endIndex = r;
                  break;
               }
            }
            if (endIndex < 0)
            {
               logger.error("ENDTHEN not found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.endthen.not.found"));
            }
            else
            {
               // buildWhenClause receives the WHEN index and the ENDTHEN index and checks the
               // exact layout between them.
               caseClause = buildWhenClause(i, endIndex);
               caseClauseList.add(caseClause);
            }
            // Resume on the token after ENDTHEN, which must be another WHEN, ELSE or END.
            i = endIndex + 1;
         }
         // Omit ELSE
         else if ("ELSE".equals(nextToken[1]))
         {
            int endIndex = -1;
            // The ELSE body is located only to step over it. Its contents are not checked and add
            // nothing to the result list.
            for (int r = i + 1; r < size; ++r)
            {
               nextToken = tokens.get(r);
               if ("CASE".equals(nextToken[0]) && "ENDELSE".equals(nextToken[1]))
               {
                  endIndex = r;
                  break;
               }
            }
            if (endIndex < 0)
            {
               logger.error("ENDELSE not found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.endelse.not.found"));
            }
            else
            {
               i = endIndex + 1;
            }
         }
         else if ("END".equals(nextToken[1]))
         {
            // Breaking here leaves i on END, so the check below can tell whether END was the final
            // token.
            endCaseIndex = i;
            break;
         }
         else
         {
            logger.error("Invalid CASE value: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
         }
      }

      if (endCaseIndex < 0)
      {
         logger.error("END not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.end.not.found"));
      }
      // This must be the last element
      else if (endCaseIndex != size - 1)
      {
         // END must be the final token: with six tokens it must sit at index 5, and any token
         // after it rejects the formula.
         logger.error("Invalid case clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }
      // The list is empty when the block holds only ELSE and END, or only END. Otherwise the maps
      // appear in the order of their WHEN clauses.
      return caseClauseList;
   }

   /**
    * Checks one grouped WHEN clause against a fixed token layout and reads it into a map. Counted
    * from the WHEN at startIndex, +1 is not read, +2 must be an OPERATOR, and the operator's
    * values follow up to ENDWHEN. ENDWHEN+1 must be THEN, ENDWHEN+2 a VALUE label and endIndex the
    * ENDTHEN. For EQUAL: WHEN(0) x(1) OPERATOR(2) VALUE(3) ENDWHEN(4) THEN(5) VALUE(6) ENDTHEN(7).
    */
   private Map<String, Object> buildWhenClause(int startIndex, int endIndex) throws CalculatedFieldException
   {
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      Map<String, Object> caseClause = new HashMap<String, Object>();
      // The token is the CASE keyword
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
      }
      else if (!"WHEN".equals(nextToken[1]))
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }
      int r = -1;
      int endWhenIndex = -1;
      // endWhenIndex is the first ENDWHEN before endIndex. A missing one, or one with no room for
      // THEN after it, is rejected below.
      for (r = startIndex + 1; r < endIndex; ++r)
      {
         nextToken = tokens.get(r);
         if ("CASE".equals(nextToken[0]) && "ENDWHEN".equals(nextToken[1]))
         {
            endWhenIndex = r;
            break;
         }
      }
      if (endWhenIndex < 0)
      {
         logger.error("CASE ENDWHEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.endwhen.not.found"));
      }
      else if (endWhenIndex + 1 >= endIndex)
      {
         logger.error("Invalid CASE clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }
      // The next token must be THEN
      nextToken = tokens.get(endWhenIndex + 1);
      // Empty branch: the THEN pair only has to be present; the label position below is counted
      // from ENDWHEN, not from THEN.
      if ("CASE".equals(nextToken[0]) && "THEN".equals(nextToken[1]))
      {
      }
      // Missing THEN keyword
      else
      {
         logger.error("Invalid CASE clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }

      // Parse the predicate operator and the values
      if (startIndex + 2 >= endWhenIndex)
      {
         // The operator at startIndex+2 must come before ENDWHEN, so at least two tokens must
         // separate WHEN from ENDWHEN.
         logger.error("Invalid CASE WHEN clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.when"));
      }

      nextToken = tokens.get(startIndex + 2);
      if ("OPERATOR".equals(nextToken[0]))
      {
         // The operator text is stored before the checks below accept it. An unknown name still
         // ends in an exception, so no map holding it is returned.
         caseClause.put("OPERATOR", nextToken[1]);
         if ("INLIST".equals(nextToken[1]) || "NOTINLIST".equals(nextToken[1]))
         {
            if (startIndex + 3 >= endWhenIndex)
            {
               logger.error("Invalid IN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
            }
            nextToken = tokens.get(startIndex + 3);
            // The value list must open with a SET ( token directly after the operator.
            if ("SET".equals(nextToken[0]) && "(".equals(nextToken[1]))
            {
               int s = startIndex + 4;
               if (s >= endWhenIndex)
               {
                  logger.error("Invalid IN predicate");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
               }
               // The values run from s up to the matching ), and that ) must sit directly before
               // ENDWHEN, so nothing may follow the list inside the WHEN part.
               int closingBracketIndex = findClosingBracket(startIndex + 4, endWhenIndex);
               if (closingBracketIndex + 1 == endWhenIndex)
               {
                  ArrayList<String> values = new ArrayList<String>();
                  // Values must alternate with SET , separators. For ( a , b ) with s at a: p=s
                  // reads a, and p=s+1 finds the comma and steps to b, giving [a, b]. Two values
                  // in a row, a leading comma or a trailing comma all fail.
                  for (int p = s; p < closingBracketIndex; ++p)
                  {
                     nextToken = tokens.get(p);
                     if (p > s)
                     {
                        if ("SET".equals(nextToken[0]) && ",".equals(nextToken[1]))
                        {
                           // The pre-increment skips the comma so the value after it is read in
                           // this same pass; the loop's own ++p then moves past that value.
                           if (++p >= closingBracketIndex)
                           {
                              logger.error("Invalid IN predicate");
                              throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
                           }
                           else
                           {
                              nextToken = tokens.get(p);
                           }
                        }
                        else
                        {
                           logger.error("Invalid IN predicate");
                           throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
                        }
                     }
                     if ("VALUE".equals(nextToken[0]))
                     {
                        values.add(nextToken[1]);
                     }
                     else
                     {
                        logger.error("Invalid IN predicate");
                        throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
                     }
                  }
                  caseClause.put("VALUES", values);
               }
               else
               {
                  logger.error("Invalid IN predicate");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
               }
            }
            else
            {
               logger.error("Invalid IN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
            }
         }
         else if ("BETWEEN".equals(nextToken[1]) || "NOTBETWEEN".equals(nextToken[1]))
         {
            // Must be 6 tokens from start of WHEN clause
            if (startIndex + 6 != endWhenIndex)
            {
               // Exact layout: +3 VALUE, +4 BOOLEAN AND, +5 VALUE, +6 ENDWHEN. For a WHEN at 10,
               // the ENDWHEN must be at 16.
               logger.error("Invalid BETWEEN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
            }
            else
            {
               nextToken = tokens.get(startIndex + 3);
               if ("VALUE".equals(nextToken[0]))
               {
                  caseClause.put("VALUE1", nextToken[1]);
               }
               else
               {
                  logger.error("Invalid BETWEEN predicate");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
               }
               nextToken = tokens.get(startIndex + 4);
               if (!"BOOLEAN".equals(nextToken[0]) || !"AND".equals(nextToken[1]))
               {
                  logger.error("Invalid BETWEEN predicate");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
               }
               nextToken = tokens.get(startIndex + 5);
               if ("VALUE".equals(nextToken[0]))
               {
                  caseClause.put("VALUE2", nextToken[1]);
               }
               else
               {
                  logger.error("Invalid BETWEEN predicate");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
               }
            }
         }
         else if ("EQUAL".equals(nextToken[1]) || "NOTEQUAL".equals(nextToken[1]) || "LESS".equals(nextToken[1]) || "GREATER".equals(nextToken[1]) || "LESSEQUAL".equals(nextToken[1])
               || "GREATEREQUAL".equals(nextToken[1]))
         {
            // Only +3 is read, as the compared VALUE. For a WHEN at 10 that is index 13.
            if (startIndex + 3 >= endWhenIndex)
            {
               logger.error("Invalid basic predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.basic.predicate"));
            }
            nextToken = tokens.get(startIndex + 3);
            if ("VALUE".equals(nextToken[0]))
            {
               caseClause.put("VALUE", nextToken[1]);
            }
            else
            {
               logger.error("Invalid basic predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.basic.predicate"));
            }
         }
         // Invalid operator
         else
         {
            logger.error("Invalid predicate operator");
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.predicate.operator"));
         }
      }
      // Invalid predicate
      else
      {
         logger.error("Invalid CASE WHEN clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.when"));
      }

      // Must be 3 tokens from end of WHEN clause: CASE THEN label

      if (endIndex - 3 == endWhenIndex)
      {
         // With ENDWHEN at 14, the ENDTHEN must be at 17, THEN at 15 and the label VALUE at 16.
         // Any extra token in between is rejected.
         nextToken = tokens.get(endWhenIndex + 2);
         if ("VALUE".equals(nextToken[0]))
            caseClause.put("LABEL", nextToken[1]);
         else
         {
            logger.error("Invalid CASE THEN clause");
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.then"));
         }
      }
      else
      {
         logger.error("Invalid CASE THEN clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.then"));
      }
      return caseClause;
   }

   /**
    * Parses and validates the full formula on every call, then derives the type from the root of
    * the new tree.
    */
   public DataType getDataType() throws CalculatedFieldException, SqlFragmentException
   {
      return resolveDataType(validate());
   }

   /**
    * Walks down the tree to one representative leaf and returns its type, without checking the
    * other branches. Arithmetic takes its left operand, MAX and MIN their first parameter, and a
    * CASE its first WHEN result. Any other node ends in the exception at the bottom, including a
    * column kind other than FIELD or FIELDID and a function outside the listed names.
    */
   private DataType resolveDataType(Expression exp) throws CalculatedFieldException
   {
      AbstractExpression ae = exp.getAbstractExpr();
      if (ae instanceof ArithmeticExpression)
      {
         ArithmeticExpression ee = (ArithmeticExpression) ae;
         // For FIELD|7 + 'x', only FIELD|7 is consulted, so the whole sum takes field 7's type.
         return resolveDataType(ee.getLhs());
      }
      else if (ae instanceof ColumnExpression)
      {
         ColumnExpression ce = (ColumnExpression) ae;
         // The identifier is the kind and the id joined by | in parseExpression, so FIELDID|42
         // splits into FIELDID and 42. A non-numeric id makes Integer.valueOf throw
         // NumberFormatException.
         String[] tokens = ce.getColumnIdentifier().split("\\|");
         Integer id = Integer.valueOf(tokens[1]);
         if ("FIELD".equals(tokens[0]))
         {
            // FIELD ids go to getFieldTemplateDataType and FIELDID ids go to getFieldDataType.
            return this.callback.getFieldTemplateDataType(id);
         }
         else if ("FIELDID".equals(tokens[0]))
         {
            return this.callback.getFieldDataType(id);
         }
      }
      else if (ae instanceof FunctionExpression)
      {
         FunctionExpression fe = (FunctionExpression) ae;
         // Function names are matched ignoring case. get(0) relies on parseExpression having added
         // one parameter to every aggregate it builds.
         if ("MAX".equalsIgnoreCase(fe.getFunctionName()) || "MIN".equalsIgnoreCase(fe.getFunctionName()))// Return
            // the
            // data
            // type
            // of
            // the
            // parameter
            // field
            return resolveDataType(fe.getParams().get(0));
         else if ("COUNT".equalsIgnoreCase(fe.getFunctionName()) || "COUNTDISTINCT".equalsIgnoreCase(fe.getFunctionName()) || "AVG".equalsIgnoreCase(fe.getFunctionName())
               || "SUM".equalsIgnoreCase(fe.getFunctionName()))
            return DataType.NUMERIC;
      }
      else if (ae instanceof LiteralExpression)
      {
         LiteralExpression le = (LiteralExpression) ae;
         try
         {
            // A literal whose text Double.valueOf accepts, such as 42 or 3.5, is NUMERIC; any
            // other text, including quoted text, is TEXT.
            Double.valueOf(le.getStrLiteral());
            return DataType.NUMERIC;
         }
         catch (Exception ex)
         {
            return DataType.TEXT;
         }
      }
      else if (ae instanceof SearchedCaseExpression)
      {
         SearchedCaseExpression sce = (SearchedCaseExpression) ae;
         // Only the first WHEN's result decides, since buildSearchedCaseExpression has already
         // required all WHEN results to agree.
         return resolveDataType(sce.getWhenClauseList().get(0).getExpression());
      }
      else if (ae instanceof SimpleCaseExpression)
      {
         SimpleCaseExpression sce = (SimpleCaseExpression) ae;
         // The simple CASE form takes its first WHEN's result type; its clauses are not compared
         // with each other when it is built.
         return resolveDataType(sce.getWhenClauseList().get(0).getResult());
      }
      logger.error("Invalid Expression: " + exp.getClass().getName());
      throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.expression", new Object[] { exp.getClass().getName() }));
   }

   /**
    * Parses the expression formed by the tokens from the start index
    * (inclusive) up to the end index (exclusive)
    * 
    * @param startIndex
    *           The start index
    * @param endIndex
    *           The end index
    * @throws CalculatedFieldException
    */
   private Expression parseExpression(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Reads one operand at startIndex: a bracketed group, field, literal, aggregate or CASE. If
      // tokens remain before endIndex, the next one must be an ARITHMETIC operator whose right
      // side is the whole rest of the range. The tree therefore nests to the right: for a * b + c,
      // the right operand of * is the parsed b + c.
      checkBounds(startIndex, endIndex);
      int i = startIndex;
      int finalIndex = -1;
      Expression expr = null;
      String[] nextToken = tokens.get(i);

      // The token is a SET and must be an opening bracket
      if ("SET".equals(nextToken[0]))
      {
         if ("(".equals(nextToken[1]))
         {
            // The search starts inside the bracket, so it returns the matching ). The operand
            // spans only the tokens between, and setBrackets keeps the group's parentheses on the
            // node.
            int cIdx = findClosingBracket(i + 1, endIndex);
            if (cIdx < 0)
            {
               logger.error("Close bracket not found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
            }
            expr = parseExpression(i + 1, cIdx);
            expr.setBrackets(true);
            i = cIdx + 1;
         }
         else
         {
            logger.error("Invalid SET value: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.setvalue", new Object[] { nextToken[1] }));
         }
      }
      // The token is a FIELD reference
      else if ("FIELD".equals(nextToken[0]) || "FIELDID".equals(nextToken[0]))
      {
         // The identifier keeps the kind so resolveDataType can later choose between the two
         // callback lookups; FIELD with value 7 becomes FIELD|7.
         expr = new ColumnExpression(nextToken[0] + "|" + nextToken[1]).convertToExpression();
         i += 1;
      }
      // The token is a value
      else if ("VALUE".equals(nextToken[0]))
      {
         // Numbers stay bare, while text loses one pair of outer quotes and may be re-quoted for
         // SQL by toLiteralExpression.
         expr = toLiteralExpression(nextToken[1]).convertToExpression();
         i += 1;
      }
      // The token is a aggregate function
      else if ("AGGREGATE".equals(nextToken[0]))
      {
         // At least one token must follow the aggregate name. The token at i+1 is taken as the
         // opening bracket, and the search for its match starts at i+2.
         if (i + 1 < endIndex)
         {
            int closingBracketIndex = findClosingBracket(i + 2, endIndex);
            if (closingBracketIndex >= 0)
            {
               boolean isLower = false;
               try
               {
                  // Any failure while reading the connection's JDBC settings is swallowed, which
                  // leaves isLower false.
                  isLower = DBConnectionManager.getInstance().getJDBCInfo(this.connectionId).requiresLowercaseAggregates();
               }
               catch (Exception jdbcex)
               {
               }
               FunctionExpression functionExpr = new FunctionExpression(nextToken[1], isLower);
               // The bracket contents become the single parameter, parsed as a full expression, so
               // SUM(a + b) gets one arithmetic parameter.
               functionExpr.addParam(parseExpression(i + 2, closingBracketIndex));
               expr = functionExpr.convertToExpression();
               i = closingBracketIndex + 1;
            }
            else
            {
               logger.error("Close bracket not found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
            }
         }
         else
         {
            logger.error("Open bracket not found");
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.open.bracket.not.found"));
         }
      }
      // The token is CASE
      else if ("CASE".equals(nextToken[0]))
      {
         // The CASE builder returns the node and its END index. Parsing resumes after END, where
         // an arithmetic operator may still follow.
         Object[] results = buildCaseExpression(i, endIndex);
         expr = (Expression) results[0];
         i = ((Integer) results[1]).intValue() + 1;
      }
      else
      {
         logger.error("Invalid type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.text", new Object[] { nextToken[0] }));
      }
      // Marks the end of this expression
      finalIndex = i;
      // Any token left after the operand must start an arithmetic continuation. Anything else,
      // such as a second value, fails the whole range.
      if (i < endIndex)
      {
         // The token is an arithmetic operator
         nextToken = tokens.get(i);
         if ("ARITHMETIC".equals(nextToken[0]))
         {
            // This code is allowed if either the LHS data type is NUMERIC or
            // non-numeric arithmetic
            // is to be permitted by the caller
            DataType dType = resolveDataType(expr);
            // Only the left operand's type is checked here. When the right side itself continues
            // with an operator, the recursive call checks that side's own left operand.
            if (dType == DataType.NUMERIC || allowNonNumericArithmetic)
            {
               ArithmeticExpression.Operator opp = null;
               if ("+".equals(nextToken[1]))
               {
                  opp = ArithmeticExpression.Operator.PLUS;
               }
               else if ("-".equals(nextToken[1]))
               {
                  opp = ArithmeticExpression.Operator.MINUS;
               }
               else if ("*".equals(nextToken[1]))
               {
                  opp = ArithmeticExpression.Operator.MULTIPLY;
               }
               else if ("/".equals(nextToken[1]))
               {
                  opp = ArithmeticExpression.Operator.DIVIDE;
               }
               else
               {
                  logger.error("Invalid arithmetic operator: " + nextToken[1]);
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.arithmetic", new Object[] { nextToken[1] }));
               }
               // An operator in the last position of the range has no right operand; a + at index
               // 4 in [0, 5) is rejected.
               if (i + 1 >= endIndex)
               {
                  logger.error("Invalid arithmetic clause");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.arithmetric.clause"));
               }
               else
               {
                  expr = new ArithmeticExpression(expr, opp, parseExpression(i + 1, endIndex)).convertToExpression();
               }
            }
            else
            {
               logger.error("Invalid data type: " + dType.name() + ". Only numeric expressions can be used in arithmetic expressions");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.data.type", new Object[] { dType.name() }));
            }
         }
         else
         {
            logger.error("Invalid type: " + nextToken[0]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.text", new Object[] { nextToken[0] }));
         }
      }
      return expr;
   }

   /**
    * 
    * @param startIndex
    * @param endIndex
    * @return An array containing the expression and the end index
    * @throws CalculatedFieldException
    */
   private Object[] buildCaseExpression(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Dispatches on the token after CASE: [CASE, WHEN] there means the searched form with
      // conditions, and anything else is read as the operand of the simple form.
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      // The token must be CASE
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not.none"));
      }
      else if (!"CASE".equals(nextToken[1]))
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }
      if (startIndex + 1 >= endIndex)
      {
         logger.error("Invalid CASE clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }
      else
      {
         nextToken = tokens.get(startIndex + 1);
         // It is a searched case expression
         if ("CASE".equals(nextToken[0]) && "WHEN".equals(nextToken[1]))
         {
            // Both builders return an array of the node and the index of its END token.
            return buildSearchedCaseExpression(startIndex, endIndex);
         }
         // Assume that it is a simple case expression
         else
         {
            return buildSimpleCaseExpression(startIndex, endIndex);
         }
      }
   }

   /**
    * 
    * @param startIndex
    * @param endIndex
    * @return An array containing the expression and the end index
    * @throws CalculatedFieldException
    */
   private Object[] buildSearchedCaseExpression(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Loops over the WHEN, ELSE and END keywords after the opening CASE, and each step moves i
      // past the clause just read. WHEN results must all resolve to one data type, and any
      // difference throws. The ELSE result is compared with the same type, but a mismatch is
      // tolerated when ignoreIncompatibleDataTypes is set.
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      // The token must be CASE
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
      }
      else if (!"CASE".equals(nextToken[1]))
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }
      if (startIndex + 1 >= endIndex)
      {
         logger.error("Invalid CASE clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }
      SearchedCaseExpression scexp = new SearchedCaseExpression();
      int r = -1;
      int endCaseIndex = -1;
      int caseEndIndex = -1;
      Object[] results = null;
      Expression end = null;
      boolean hasEnd = false;
      // dType holds the type of the first result read, and each later result is compared with it.
      DataType dType = null;

      int i = startIndex + 1;
      while (i < endIndex)
      {
         nextToken = tokens.get(i);
         if (!"CASE".equals(nextToken[0]))
         {
            logger.error("Not a CASE type: " + nextToken[0]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
         }
         // The token is the WHEN keyword
         else if ("WHEN".equals(nextToken[1]))
         {
            if (!hasEnd)
            {
               // Returns the clause and the index of its ENDTHEN, where i resumes.
               results = buildSearchedWhenClause(i, endIndex);
               SearchedWhenClause whenClause = (SearchedWhenClause) results[0];
               DataType wType = resolveDataType(whenClause.getExpression());
               if (dType == null)
               {
                  dType = wType;
               }
               /*
                * All result expressions must be of the same data type
                */
               else if (dType != wType)
               {
                  logger.error("Incompatible data types in combination");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.incompatible.types"));
               }
               scexp.addWhenClause(whenClause);
               i = ((Integer) results[1]).intValue() + 1;
            }
            else
            {
               logger.error("WHEN clause found after ELSE expression");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.when.after.else"));
            }
         }
         // The token is the ELSE keyword
         else if ("ELSE".equals(nextToken[1]))
         {
            if (!hasEnd)
            {
               endCaseIndex = -1;
               // The first ENDELSE after the ELSE closes its body. If none exists, endCaseIndex
               // stays -1 and checkBounds in parseExpression rejects the range from i+1 to -1.
               for (r = i + 1; r < endIndex; ++r)
               {
                  nextToken = tokens.get(r);
                  if ("CASE".equals(nextToken[0]) && "ENDELSE".equals(nextToken[1]))
                  {
                     endCaseIndex = r;
                     break;
                  }
               }
               end = parseExpression(i + 1, endCaseIndex);
               DataType eType = resolveDataType(end);
               if (dType == null)
               {
                  dType = eType;
               }
               /*
                * All result expressions must be of the same data type
                */
               else if (dType != eType && !isIgnoreIncompatibleDataTypes())
               {
                  logger.error("Incompatible data types in combination");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.incompatible.types"));
               }
               scexp.setElseExpression(end);
               // hasEnd turns any later WHEN or second ELSE into an error, so ELSE can only be the
               // last clause before END.
               hasEnd = true;
               i = endCaseIndex + 1;
            }
            else
            {
               logger.error("Multiple ELSE clauses found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.multiple.else"));
            }
         }
         // Must be END
         else if ("END".equals(nextToken[1]))
         {
            // END stops the loop; reaching endIndex without it leaves caseEndIndex at -1.
            caseEndIndex = i;
            break;
         }
         else
         {
            logger.error("Invalid CASE value: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
         }
      }
      if (caseEndIndex < 0)
      {
         logger.error("CASE END not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.end"));

      }
      // Returning END's index lets parseExpression continue with the token after it.
      return new Object[] { scexp.convertToExpression(), new Integer(caseEndIndex) };
   }

   /**
    * 
    * @param startIndex
    * @param endIndex
    * @return An array containing the When Clause and the end index (ENDTHEN's
    *         index) belonging to this WHEN clause
    * @throws CalculatedFieldException
    */
   private Object[] buildSearchedWhenClause(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Expected layout from startIndex: CASE WHEN, condition tokens, CASE ENDWHEN, CASE THEN,
      // result tokens, CASE ENDTHEN. For example, WHEN(3) FIELD(4) OPERATOR(5) VALUE(6) ENDWHEN(7)
      // THEN(8) VALUE(9) ENDTHEN(10) gives a condition over 4..6 and a result at 9.
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      // The token must be CASE
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
      }
      else if (!"WHEN".equals(nextToken[1]))
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }
      int r = -1;
      int endWhenIndex = -1;
      int endThenIndex = -1;
      for (r = startIndex + 1; r < endIndex; ++r)
      {
         nextToken = tokens.get(r);
         if ("CASE".equals(nextToken[0]) && "ENDWHEN".equals(nextToken[1]))
         {
            endWhenIndex = r;
            break;
         }
      }
      if (endWhenIndex < 0)
      {
         logger.error("CASE ENDWHEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.endwhen.not.found"));
      }
      else if (endWhenIndex + 1 >= endIndex)
      {
         logger.error("Invalid CASE clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }
      // The next token must be THEN
      nextToken = tokens.get(endWhenIndex + 1);
      if ("CASE".equals(nextToken[0]) && "THEN".equals(nextToken[1]))
      {
         // The ENDTHEN search starts again from startIndex+1 rather than after THEN, and the first
         // ENDTHEN found ends the result.
         for (r = startIndex + 1; r < endIndex; ++r)
         {
            nextToken = tokens.get(r);
            if ("CASE".equals(nextToken[0]) && "ENDTHEN".equals(nextToken[1]))
            {
               endThenIndex = r;
               break;
            }
         }
         if (endThenIndex < 0)
         {
            logger.error("CASE ENDTHEN not found");
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.endthen.not"));
         }
      }
      // Missing THEN keyword
      else
      {
         logger.error("Invalid CASE clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.clause"));
      }

      SearchedWhenClause whenClause = new SearchedWhenClause();
      /*
       * WHERE clause that evaluates to True or False. The full WHERE clause
       * may be enclosed in a bracketed block
       */
      WhereClause wClause = buildWhereClause(startIndex + 1, endWhenIndex);
      whenClause.setWhere(wClause);
      // The result lies strictly between THEN (endWhenIndex+1) and ENDTHEN; an empty result makes
      // checkBounds throw.
      Expression exp = parseExpression(endWhenIndex + 2, endThenIndex);
      whenClause.setExpression(exp);
      // The ENDTHEN index lets the CASE loop resume on the next keyword.
      return new Object[] { whenClause, new Integer(endThenIndex) };
   }

   /**
    * Method used to build the WHERE clause
    * 
    * @param startIndex
    * @param endIndex
    * @throws CalculatedFieldException
    */
   private WhereClause buildWhereClause(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Builds a condition chain: one bracketed group or predicate, then optionally AND or OR and
      // the rest of the range parsed recursively. a AND b OR c is built as a, with the clause b OR
      // c appended under AND.
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      WhereClause wClause = null;
      int finalIndex = -1;
      // The token is a SET and must be an opening bracket
      if ("SET".equals(nextToken[0]))
      {
         if ("(".equals(nextToken[1]))
         {
            // If the group's ) is the last token of the range, the whole range is one bracketed
            // condition: ( x EQUAL 1 ) over [5, 10) has ) at 9, so 6..8 becomes a BRACKET clause.
            // Otherwise parseCondition decides what the bracket opens.
            int rbIndex = findClosingBracket(startIndex + 1, endIndex);
            /*
             * Since we have a closing bracket and it is also the last item
             * within the expression index
             */
            if (rbIndex == endIndex - 1)
            {
               wClause = new WhereClause(Type.BRACKET, buildWhereClause(startIndex + 1, rbIndex));
               finalIndex = rbIndex + 1;
            }
            else
            {
               Object[] results = parseCondition(startIndex, endIndex);
               wClause = (WhereClause) results[0];
               // parseCondition returns the index of the condition's last token, so +1 points at a
               // possible boolean operator.
               finalIndex = ((Integer) results[1]).intValue() + 1;
            }
         }
         else
         {
            logger.error("Invalid SET value: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.setvalue", new Object[] { nextToken[1] }));
         }
      }
      else
      {
         Object[] results = parseCondition(startIndex, endIndex);
         wClause = (WhereClause) results[0];
         finalIndex = ((Integer) results[1]).intValue() + 1;
      }

      if (finalIndex < endIndex)
      {
         // The token is a boolean operator
         nextToken = tokens.get(finalIndex);
         // Only a BOOLEAN token joins more conditions, and its text must be AND or OR.
         if ("BOOLEAN".equals(nextToken[0]))
         {
            WhereClause.Operator opp = null;
            if ("AND".equals(nextToken[1]))
            {
               opp = WhereClause.Operator.AND;
            }
            else if ("OR".equals(nextToken[1]))
            {
               opp = WhereClause.Operator.OR;
            }
            else
            {
               logger.error("Invalid BOOLEAN value: " + nextToken[1]);
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.boolean.val", new Object[] { nextToken[1] }));
            }
            // An AND or OR in the last position leaves nothing to append and is rejected.
            if (finalIndex + 1 >= endIndex)
            {
               logger.error("Invalid Where clause");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.where.clause"));
            }
            else
            {
               wClause.appendWhereClause(buildWhereClause(finalIndex + 1, endIndex), opp);
            }
         }
      }
      return wClause;
   }

   /**
    * Method builds a predicate:
    * <ul>
    * <li>The parentheses are ignored unless they are the first item in a
    * predicate, and they are, by implication, part of the predicate</li>
    * </ul>
    * 
    * @param startIndex
    * @param endIndex
    * @return An array containing the WHERE clause and its end index
    * @throws CalculatedFieldException
    */
   private Object[] parseCondition(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Reads one predicate: a left expression, an OPERATOR token and that operator's operands,
      // and returns the clause with the index of its last token. A leading ( opens either a block
      // of conditions or a bracketed expression. The token right after the matching bracketed
      // expression decides which.
      checkBounds(startIndex, endIndex);
      Expression expr = null;
      String[] nextToken = tokens.get(startIndex);
      /* Get the end index of the expression at the start of this condition */
      int endExprIndex = findExpressionEnd(startIndex, endIndex);

      /*
       * This may be a complex predicate in which entire block is enclosed on
       * opening and closing brackets
       */
      if ("SET".equals(nextToken[0]) && "(".equals(nextToken[1]))
      {
         boolean buildBlockClause = true;
         // A following OPERATOR means the bracket is a left operand, as in ( a + b ) GREATER 5;
         // otherwise it is a block of conditions. This lookahead is bounded by the token list
         // size.
         if (endExprIndex < this.tokens.size() - 1)
         {
            nextToken = this.tokens.get(endExprIndex + 1);
            if ("OPERATOR".equals(nextToken[0]))
            {
               buildBlockClause = false;
            }
         }
         if (buildBlockClause)
         {
            // The inner call parses the first condition inside the bracket, from after ( up to the
            // closing ) at endExprIndex.
            Object[] bResult = parseCondition(startIndex + 1, endExprIndex);
            WhereClause wClause = (WhereClause) bResult[0];
            // Create inner WhereClause for the internal logic
            WhereClause iwClause = new WhereClause(Type.BRACKET, wClause);
            int itemIndex = ((Integer) bResult[1]).intValue();
            // The block is the entire expression so return it
            if (itemIndex + 1 == endExprIndex)
            {
               // For ( x EQUAL 1 ) with ( at 2, the ) is at 6 and the inner condition ends at 5;
               // since 5 + 1 == 6, the block is returned.
               return new Object[] { iwClause, new Integer(endExprIndex) };
            }
            // There must be more to this WHERE clause
            else if (itemIndex + 1 < endExprIndex - 1)
            {
               // Inside the group, the first condition may be followed by AND or OR and the rest
               // of the group's conditions. The group's closing bracket index is returned either way.
               nextToken = tokens.get(itemIndex + 1);
               // The token after the first inner condition must be BOOLEAN, and the rest up to )
               // is parsed as its own chain.
               if ("BOOLEAN".equals(nextToken[0]))
               {
                  WhereClause eClause = buildWhereClause(itemIndex + 2, endExprIndex);
                  // NONE is the fallback for a BOOLEAN token other than AND or OR.
                  WhereClause.Operator opp = WhereClause.Operator.NONE;
                  if ("AND".equals(nextToken[1]))
                  {
                     opp = WhereClause.Operator.AND;
                  }
                  else if ("OR".equals(nextToken[1]))
                  {
                     opp = WhereClause.Operator.OR;
                  }
                  iwClause.appendWhereClause(eClause, opp);
               }
               else
               {
                  logger.error("Invalid type: " + nextToken[0]);
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.text", nextToken[0]));
               }
               return new Object[] { iwClause, new Integer(endExprIndex) };
            }
         }
      }

      // Reached when the range is not a condition block handled above. The left operand spans
      // startIndex to endExprIndex inclusive.
      expr = parseExpression(startIndex, endExprIndex + 1);
      // An expression alone is not a predicate; an operator token must follow it inside the range.
      if (endExprIndex + 1 >= endIndex)
      {
         logger.error("Invalid predicate");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.predicate"));
      }
      nextToken = tokens.get(endExprIndex + 1);
      // The token is a predicate operator
      Predicate predicate = null;
      if ("OPERATOR".equals(nextToken[0]))
      {
         if ("EQUAL".equals(nextToken[1]) || "NOTEQUAL".equals(nextToken[1]) || "LESS".equals(nextToken[1]) || "GREATER".equals(nextToken[1]) || "LESSEQUAL".equals(nextToken[1])
               || "GREATEREQUAL".equals(nextToken[1]))
         {
            BasicPredicate.Operator opp = null;
            if ("EQUAL".equals(nextToken[1]))
            {
               opp = BasicPredicate.Operator.EQUAL;
            }
            else if ("NOTEQUAL".equals(nextToken[1]))
            {
               opp = BasicPredicate.Operator.NOTEQUAL;
            }
            else if ("LESS".equals(nextToken[1]))
            {
               opp = BasicPredicate.Operator.LESS;
            }
            else if ("GREATER".equals(nextToken[1]))
            {
               opp = BasicPredicate.Operator.GREATER;
            }
            else if ("LESSEQUAL".equals(nextToken[1]))
            {
               opp = BasicPredicate.Operator.LESSEQUAL;
            }
            else if ("GREATEREQUAL".equals(nextToken[1]))
            {
               opp = BasicPredicate.Operator.GREATEREQUAL;
            }

            // A right operand must follow the operator. Its extent is found the same way, so it
            // may be arithmetic, bracketed, an aggregate or a CASE.
            if (endExprIndex + 2 >= endIndex)
            {
               logger.error("Invalid basic predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.basic.predicate"));
            }
            int s = endExprIndex + 2;
            endExprIndex = findExpressionEnd(s, endIndex);
            if (endExprIndex < 0)
            {
               logger.error("Invalid basic predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.basic.predicate"));
            }
            predicate = new BasicPredicate(expr, opp, parseExpression(s, endExprIndex + 1));
         }
         else if ("ISNULL".equals(nextToken[1]) || "ISNOTNULL".equals(nextToken[1]))
         {
            // Null tests take no operand, so the operator token is this predicate's last token.
            // The flag is true for ISNOTNULL.
            predicate = new NullPredicate(expr, "ISNOTNULL".equals(nextToken[1]));
            endExprIndex = endExprIndex + 1;
         }
         else if ("INLIST".equals(nextToken[1]) || "NOTINLIST".equals(nextToken[1]))
         {
            InPredicate inPred = new InPredicate(expr, "NOTINLIST".equals(nextToken[1]));
            predicate = inPred;
            // There must be room for ( value ) after the operator. With the operand ending at 4
            // and the operator at 5, ( is at 6, the first value at 7 and ) at 8, so endIndex must
            // be at least 9.
            if (endExprIndex + 4 >= endIndex)
            {
               logger.error("Invalid IN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
            }
            nextToken = tokens.get(endExprIndex + 2);
            if ("SET".equals(nextToken[0]) && "(".equals(nextToken[1]))
            {
               int s = endExprIndex + 3;
               int closingBracketIndex = findClosingBracket(s, endIndex);
               if (closingBracketIndex >= 0)
               {
                  // Same alternation rule as in buildWhenClause: VALUE tokens separated by SET ,
                  // tokens, each turned into a literal by toLiteralExpression.
                  for (int p = s; p < closingBracketIndex; ++p)
                  {
                     nextToken = tokens.get(p);
                     if (p > s)
                     {
                        if ("SET".equals(nextToken[0]) && ",".equals(nextToken[1]))
                        {
                           if (++p >= closingBracketIndex)
                           {
                              logger.error("Invalid IN predicate");
                              throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
                           }
                           else
                           {
                              nextToken = tokens.get(p);
                           }
                        }
                        else
                        {
                           logger.error("Invalid IN predicate");
                           throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
                        }
                     }
                     if ("VALUE".equals(nextToken[0]))
                     {
                        inPred.addLiteral(toLiteralExpression(nextToken[1]));
                     }
                     else
                     {
                        logger.error("Invalid IN predicate");
                        throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
                     }
                  }
                  // The closing ) is the last token of this predicate.
                  endExprIndex = closingBracketIndex;
               }
               else
               {
                  logger.error("Invalid IN predicate");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
               }
            }
            else
            {
               logger.error("Invalid IN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.in.predicate"));
            }
         }
         else if ("BETWEEN".equals(nextToken[1]) || "NOTBETWEEN".equals(nextToken[1]))
         {
            // Both bounds are expressions sized with findExpressionEnd and separated by a BOOLEAN
            // AND token. That AND belongs to BETWEEN and does not join conditions.
            boolean negated = "NOTBETWEEN".equals(nextToken[1]);
            int s = endExprIndex + 2;
            if (s >= endIndex)
            {
               logger.error("Invalid BETWEEN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
            }
            endExprIndex = findExpressionEnd(s, endIndex);
            if (endExprIndex < 0)
            {
               logger.error("Invalid BETWEEN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
            }
            Expression lhs = parseExpression(s, endExprIndex + 1);
            if (endExprIndex + 2 >= endIndex)
            {
               logger.error("Invalid BETWEEN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
            }
            nextToken = tokens.get(endExprIndex + 1);
            if (!"BOOLEAN".equals(nextToken[0]) || !"AND".equals(nextToken[1]))
            {
               logger.error("Invalid BETWEEN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
            }
            s = endExprIndex + 2;
            endExprIndex = findExpressionEnd(s, endIndex);
            if (endExprIndex < 0)
            {
               logger.error("Invalid BETWEEN predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.between.predicate"));
            }
            predicate = new BetweenPredicate(expr, negated, lhs, parseExpression(s, endExprIndex + 1));
         }
         else if ("LIKE".equals(nextToken[1]) || "NOTLIKE".equals(nextToken[1]))
         {
            boolean negated = "NOTLIKE".equals(nextToken[1]);
            if (endExprIndex + 2 >= endIndex)
            {
               logger.error("Invalid LIKE predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.like.predicate"));
            }
            nextToken = tokens.get(endExprIndex + 2);
            if ("VALUE".equals(nextToken[0]))
            {
               // The LIKE pattern is the raw VALUE text; unlike other literals, it does not pass
               // through toLiteralExpression.
               predicate = new LikePredicate(expr, negated, nextToken[1]);
               endExprIndex = endExprIndex + 2;
            }
            else
            {
               logger.error("Invalid LIKE predicate");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.like.predicate"));
            }
         }
         else
         {
            logger.error("Invalid operator: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.operator", new Object[] { nextToken[1] }));
         }
      }
      else
      {
         logger.error("Invalid predicate: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.predicate.val", new Object[] { nextToken[0] }));
      }
      // The index returned is the last token consumed by the predicate, so callers add 1 to find a
      // following AND or OR.
      return new Object[] { new WhereClause(predicate), new Integer(endExprIndex) };
   }

   /**
    * 
    * @param startIndex
    * @param endIndex
    * @return An array containing the expression and the end index
    * @throws CalculatedFieldException
    */
   private Object[] buildSimpleCaseExpression(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Reads CASE, the tested operand, then the WHEN, ELSE and END clauses. Unlike the searched
      // form, no data types are compared here.
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      // The token must be CASE
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
      }
      else if (!"CASE".equals(nextToken[1]))
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }
      if (startIndex + 1 >= endIndex)
      {
         logger.error("Invalid case expression");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.expression"));
      }

      /*
       * Create a SimpleCaseExpression, that expression consists of the test
       * expression and a list of when clauses
       */
      SimpleCaseExpression scexp = new SimpleCaseExpression();
      int r = -1;
      int endCaseIndex = -1;
      Expression whenExpr = null;
      Expression end = null;
      boolean hasEnd = false;
      // Parse the case expression.
      r = findExpressionEnd(startIndex + 1, endIndex);
      // The operand must be one expression ending before the first WHEN, and r is the index of its
      // last token.
      if (r < 0)
      {
         logger.error("Invalid case expression");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.expression"));
      }
      else
      {
         // Create the expression for the CASE
         whenExpr = parseExpression(startIndex + 1, r + 1);
         scexp.setExpression(whenExpr);
      }

      DataType dType = null;
      Object[] results = null;
      // The clause loop starts on the token just after the operand.
      int i = r + 1;
      while (i < endIndex)
      {
         nextToken = tokens.get(i);
         if (!"CASE".equals(nextToken[0]))
         {
            logger.error("Not a CASE type: " + nextToken[0]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
         }
         // The token is the WHEN keyword
         else if ("WHEN".equals(nextToken[1]))
         {
            if (!hasEnd)
            {
               // Each WHEN clause returns its ENDTHEN index, and the loop resumes after it.
               results = buildSimpleWhenClause(i, endIndex);
               SimpleWhenClause sw = (SimpleWhenClause) results[0];
               scexp.addWhenClause(sw);
               i = ((Integer) results[1]).intValue() + 1;
            }
            // WHEN must not follow ELSE
            else
            {
               logger.error("WHEN clause found after ELSE expression");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.when.after.else"));
            }
         }
         // The token is the ELSE keyword
         else if ("ELSE".equals(nextToken[1]))
         {
            if (!hasEnd)
            {
               r = -1;
               // As in the searched form, a missing ENDELSE leaves r at -1 and parseExpression
               // rejects the range.
               for (int x = i + 1; x < endIndex; ++x)
               {
                  nextToken = tokens.get(x);
                  if ("CASE".equals(nextToken[0]) && "ENDELSE".equals(nextToken[1]))
                  {
                     r = x;
                     break;
                  }
               }
               scexp.setElseExpression(parseExpression(i + 1, r));
               hasEnd = true;
               i = r + 1;
            }
            // Only one ELSE is allowed
            else
            {
               logger.error("Multiple ELSE clauses found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.multiple.else"));
            }
         }
         // Must be END
         else if ("END".equals(nextToken[1]))
         {
            endCaseIndex = i;
            break;
         }
         else
         {
            logger.error("Invalid CASE value: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
         }
      }
      if (endCaseIndex < 0)
      {
         logger.error("CASE END not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.end"));

      }
      // END's index is returned so the caller can continue after it.
      return new Object[] { scexp.convertToExpression(), new Integer(endCaseIndex) };
   }

   /**
    * Build when clause for simple case expressions
    * 
    * @param startIndex
    * @param endIndex
    * @return An array containing the When clause and the end index of the WHEN
    *         clause
    * @throws CalculatedFieldException
    */
   private Object[] buildSimpleWhenClause(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Checks the fixed sequence WHEN, compared expression, ENDWHEN, THEN, result expression,
      // ENDTHEN. Both expressions are sized with findExpressionEnd, and each keyword must sit
      // directly after them. For WHEN(8) VALUE(9) ENDWHEN(10) THEN(11) VALUE(12) ENDTHEN(13), the
      // result is the clause and 13.
      checkBounds(startIndex, endIndex);
      String[] nextToken = tokens.get(startIndex);
      if (!"CASE".equals(nextToken[0]))
      {
         logger.error("Not a CASE type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case.not", new Object[] { nextToken[0] }));
      }
      else if (!"WHEN".equals(nextToken[1]))// The token is not the WHEN keyword
      {
         logger.error("Invalid CASE value: " + nextToken[1]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.case", new Object[] { nextToken[1] }));
      }
      int r = findExpressionEnd(startIndex + 1, endIndex);
      Expression whenExpr = null;
      if (r < 0)
      {
         logger.error("Invalid when clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.when"));
      }
      else
      {
         whenExpr = parseExpression(startIndex + 1, r + 1);
      }
      if (r + 1 >= endIndex)
      {
         logger.error("CASE ENDWHEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.endwhen.not.found"));
      }

      nextToken = tokens.get(r + 1);
      if ("CASE".equals(nextToken[0]) && "ENDWHEN".equals(nextToken[1]))
      {
      }
      else
      {
         logger.error("CASE ENDWHEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.endwhen.not.found"));
      }
      // Steps over ENDWHEN to the position where THEN must be.
      r = r + 2;
      if (r >= endIndex)
      {
         logger.error("CASE THEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.then.not"));
      }
      nextToken = tokens.get(r);
      if ("CASE".equals(nextToken[0]) && "THEN".equals(nextToken[1]))
      {

      }
      else
      {
         logger.error("Invalid then clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.then.clause"));
      }
      int startThenIndex = r;
      r = findExpressionEnd(startThenIndex + 1, endIndex);
      Expression thenExpr = null;
      if (r < 0)
      {
         logger.error("Invalid then clause");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.then.clause"));
      }
      else
      {
         thenExpr = parseExpression(startThenIndex + 1, r + 1);
      }
      if (r + 1 >= endIndex)
      {
         logger.error("CASE ENDTHEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.endthen.not"));
      }

      nextToken = tokens.get(r + 1);
      if ("CASE".equals(nextToken[0]) && "ENDTHEN".equals(nextToken[1]))
      {
      }
      else
      {
         logger.error("CASE ENDTHEN not found");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.endthen.not"));
      }
      SimpleWhenClause s = new SimpleWhenClause(whenExpr, thenExpr);
      // r + 1 is autoboxed to an Integer, which matches the cast done by the caller.
      return new Object[] { s, r + 1 };
   }

   /**
    * Find the closing bracket from the opening bracket. Assumes that the
    * startIndex is the index for the first item inside the bracket block
    * 
    * @param startIndex
    * @param endIndex
    * @return The index of the closing bracket, or -1 if not found
    */
   private int findClosingBracket(int startIndex, int endIndex)
   {
      // For ( a ( b ) c ) with the search starting at a: the inner ( raises the counter to 1, the
      // first ) lowers it to 0, and the last ) is returned because the counter is 0. Only SET
      // tokens are counted, so brackets inside VALUE text have no effect.
      String[] nextToken = null;
      // Counter to keep track of the number of embedded brackets
      int counter = 0;
      for (int i = startIndex; i < endIndex; ++i)
      {
         nextToken = tokens.get(i);
         if ("SET".equals(nextToken[0]))
         {
            if ("(".equals(nextToken[1]))
            {
               ++counter;
            }
            else if (")".equals(nextToken[1]))
            {
               if (counter <= 0)
               {
                  return i;
               }
               else
               {
                  --counter;
               }
            }
         }
      }
      return -1;
   }

   /**
    * Searches for the END keyword of a CASE statement
    * 
    * @param startIndex
    * @param endIndex
    * @return The index of the END keyword, or -1 if not found
    */
   private int findCaseEnd(int startIndex, int endIndex)
   {
      // Each [CASE, CASE] opens a nested level and each [CASE, END] closes one. With the search
      // starting after the outer CASE, the END found at depth 0 belongs to it.
      String[] nextToken = null;
      // Counter to keep track of the number of embedded case expressions
      int counter = 0;
      for (int i = startIndex; i < endIndex; ++i)
      {
         nextToken = tokens.get(i);
         if ("CASE".equals(nextToken[0]))
         {
            if ("CASE".equals(nextToken[1]))
            {
               ++counter;
            }
            else if ("END".equals(nextToken[1]))
            {
               if (counter <= 0)
               {
                  return i;
               }
               else
               {
                  --counter;
               }
            }
         }
      }
      return -1;
   }

   /**
    * Method checks that the start always precedes the end
    * 
    * @param startIndex
    * @param endIndex
    * @throws CalculatedFieldException
    */
   private void checkBounds(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Ranges are half-open: start must lie in [0, size) and end in (start, size]. For a list of
      // 5, [2, 5) passes, while [5, 5) and [0, 6) are rejected.
      if (tokens == null || tokens.size() == 0)
      {
         logger.error("List is empty");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.list.empty"));
      }
      if (startIndex >= endIndex)
      {
         logger.error("start >= end");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.bounds.start.greater.end"));
      }
      if (startIndex < 0)
      {
         logger.error("start < 0");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.bounds.start.less.zero"));
      }
      if (startIndex >= tokens.size())
      {
         logger.error("start >= size");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.bounds.start.greater.size"));
      }
      if (endIndex < 0)
      {
         logger.error("end < 0");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.bounds.end.less.zero"));
      }
      if (endIndex > tokens.size())
      {
         logger.error("end > size");
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.bounds.end.greater.size"));
      }
   }

   private int findExpressionEnd(int startIndex, int endIndex) throws CalculatedFieldException
   {
      // Returns the index of the last token of the expression starting at startIndex without
      // building it, following ARITHMETIC links. For FIELD(0) +(1) VALUE(2) OPERATOR(3): FIELD
      // ends at 0, token 1 is arithmetic so the search recurses at 2, VALUE ends at 2, and token 3
      // stops the search, giving 2.
      checkBounds(startIndex, endIndex);
      int finalIndex = -1;
      String[] nextToken = tokens.get(startIndex);

      if ("FIELD".equals(nextToken[0]) || "FIELDID".equals(nextToken[0]))
      {
         finalIndex = startIndex;
      }
      else if ("VALUE".equals(nextToken[0]))
      {
         finalIndex = startIndex;
      }
      else if ("SET".equals(nextToken[0]))
      {
         if ("(".equals(nextToken[1]))
         {
            int cIdx = findClosingBracket(startIndex + 1, endIndex);
            if (cIdx < 0)
            {
               logger.error("Close bracket not found");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
            }
            else
            {
               finalIndex = cIdx;
            }
         }
         else
         {
            logger.error("Invalid SET value: " + nextToken[1]);
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.setvalue", new Object[] { nextToken[1] }));
         }
      }
      // Check for a CASE within the expression taking note of whether nested
      // CASES exist
      else if ("CASE".equals(nextToken[0]))
      {
         // The matching END is found with nesting counted, so an inner CASE does not end the outer
         // one.
         int caseEndIndex = findCaseEnd(startIndex + 1, endIndex);
         if (caseEndIndex < 0)
         {
            logger.error("CASE END not found");
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.case.end"));
         }
         else
         {
            finalIndex = caseEndIndex;
         }
      }
      // Aggregate function token
      else if ("AGGREGATE".equals(nextToken[0]))
      {
         // Name, (, argument and ) make four tokens at the least, so an AGGREGATE at 3 needs an
         // endIndex of at least 7.
         if (endIndex - startIndex >= 4)
         {
            nextToken = tokens.get(startIndex + 1);
            if ("SET".equals(nextToken[0]) && "(".equals(nextToken[1]))
            {
               int rbIndex = findClosingBracket(startIndex + 2, endIndex);
               if (rbIndex >= 0)
               {
                  finalIndex = rbIndex;
               }
               else
               {
                  logger.error("Close bracket not found");
                  throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.close.bracket"));
               }
            }
            else
            {
               logger.error("Invalid aggregate expression");
               throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.aggregate.expr"));
            }
         }
         else
         {
            logger.error("Invalid aggregate expression");
            throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.aggregate.expr"));
         }

      }
      else
      {
         logger.error("Invalid type: " + nextToken[0]);
         throw new CalculatedFieldException(UtilString.getResourceString("mi.text.calcfield.invalid.text", new Object[] { nextToken[0] }));
      }
      // An arithmetic operator continues the expression. A trailing one makes checkBounds in the
      // recursive call reject the empty range.
      if (finalIndex + 1 < endIndex)
      {
         // The next item must be an arithmetic expression for the expression to
         // continue
         nextToken = tokens.get(finalIndex + 1);
         if ("ARITHMETIC".equals(nextToken[0]))
         {
            return findExpressionEnd(finalIndex + 2, endIndex);
         }
         else
         {
            return finalIndex;
         }
      }
      // This would be the end of the tokens
      else
      {
         return finalIndex;
      }
   }

   private LiteralExpression toLiteralExpression(String str) throws CalculatedFieldException
   {
      // Numeric text is kept bare after trimming, so 12.5 surrounded by spaces becomes 12.5.
      try
      {
         Double.valueOf(str.trim());
         str = str.trim();
      }
      catch (Exception ex)
      {
         // Text wrapped in a matching pair of single or double quotes loses that outer pair:
         // 'North' gives North. Missing or mismatched quotes leave the text unchanged.
         Pattern p = Pattern.compile("(['\"])(.*)\\1");
         Matcher m = p.matcher(str);
         if (m.matches())
         {
            str = m.group(2);
         }
         // With quoteLiterals set, the text is formatted as a VARCHAR for this connection by
         // UtilString.toSQL; otherwise it is used as it stands.
         if (this.quoteLiterals)
         {
            str = UtilString.toSQL("VARCHAR", str, connectionId);
         }
      }
      return new LiteralExpression(str);
   }

   /**
    * Read only by buildSearchedCaseExpression, when it compares the ELSE result's type.
    */
   public boolean isIgnoreIncompatibleDataTypes()
   {
      return ignoreIncompatibleDataTypes;
   }

   /**
    * Has to be set before validate or getDataType is called to change how they parse.
    */
   public void setIgnoreIncompatibleDataTypes(boolean ignoreIncompatibleDataTypes)
   {
      this.ignoreIncompatibleDataTypes = ignoreIncompatibleDataTypes;
   }
}
