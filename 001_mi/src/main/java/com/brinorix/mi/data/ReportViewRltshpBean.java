/*
 * Holds one row keyed by a parent view id, a child view id and a relationship type code, and turns
 * its filter fields into either display text or an SQL condition. The setters share one
 * change-status byte. It starts as EBC_INSERT, and setters can only raise it to EBC_UPDATE after
 * resetEBChangeStat has set it to EBC_UNCHANGED. getDisplayString and getFilterSql build their
 * output in the same order: optional clause operator, opening brackets, column, operator, value or
 * values, closing brackets. Both use getListElements for in-list operators and return an empty
 * string when any step throws.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Each instance is serializable and exposes its state only through the getters and setters below.
 * duplicate gives an independent copy that keeps the change status.
 */
public class ReportViewRltshpBean implements Serializable, EntityBean {

   private static final String cvsId = "$Id$";

   // LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportViewRltshpBean.class);

	/**
	 * Leaves every field null and the change status at EBC_INSERT, so setters called afterwards
	 * just store values without flagging an update.
	 */
	public ReportViewRltshpBean() { /* Default Constructor */ }

  	/**
  	 * Assigns the fields directly rather than through the setters, so the change status stays
  	 * EBC_INSERT whatever values are passed. duplicate depends on this and restores the status
  	 * itself.
  	 */
  	public ReportViewRltshpBean(
  		Integer ReportViewRltshpId,
  		Integer ParentViewId,
  		Integer ChildViewId,
  		String RelationshipTypeCode,
  		String ParentColumnName,
  		String ChildColumnName,
  		Integer OrderNumber,
  		String ValueOne,
  		String ValueTwo,
  		String ColumnOperator,
  		String WhereClauseOperator,
  		Integer BracketsBefore,
  		Integer BracketsAfter,
  		String SQLClause,
  		String CardinalityCode
  		) {

  		this.ReportViewRltshpId = ReportViewRltshpId;
  		this.ParentViewId = ParentViewId;
  		this.ChildViewId = ChildViewId;
  		this.RelationshipTypeCode = RelationshipTypeCode;
  		this.ParentColumnName = ParentColumnName;
  		this.ChildColumnName = ChildColumnName;
  		this.OrderNumber = OrderNumber;
  		this.ValueOne = ValueOne;
  		this.ValueTwo = ValueTwo;
  		this.ColumnOperator = ColumnOperator;
  		this.WhereClauseOperator = WhereClauseOperator;
  		this.BracketsBefore = BracketsBefore;
  		this.BracketsAfter = BracketsAfter;
  		this.SQLClause = SQLClause;
  		this.CardinalityCode = CardinalityCode;
 	} // End ReportViewRltshpBean

	/**
	 * Joins the two view ids and the relationship type with a pipe, so ids 5 and 9 with
	 * DYNAMICFILTER give 5|9|DYNAMICFILTER. A null view id makes toString throw a
	 * NullPointerException, while a null type code is appended as the text null.
	 */
	public String getPrimaryKey() {
    			return ParentViewId.toString() + '|' + ChildViewId.toString() + '|' + RelationshipTypeCode;
 	} 

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportViewRltshpChangeStat = EBC_INSERT;
 	/**
 	 * setEBChangeStat stores any byte without checking it. resetEBChangeStat returns the status to
 	 * EBC_UNCHANGED, which is the only state in which the setters below compare old and new values
 	 * and may raise it to EBC_UPDATE.
 	 */
 	@Override
 	public byte getEBChangeStat() { return ReportViewRltshpChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportViewRltshpChangeStat = changeVal; }
	public void resetEBChangeStat() { ReportViewRltshpChangeStat = EBC_UNCHANGED; }

	private Integer ReportViewRltshpId = null;

	public Integer getReportViewRltshpId() { return ReportViewRltshpId; }
	public void setReportViewRltshpId(Integer value) {
		// While the status is anything but EBC_UNCHANGED, the value is stored and the status is
		// left as it is. Otherwise the value is stored and the status becomes EBC_UPDATE only when
		// old and new differ: null to null and equal Integers are ignored, while null to 7, 7 to
		// null or 7 to 8 all flag an update.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ReportViewRltshpId = value;
 		 } else if ((ReportViewRltshpId != null || value != null) &&
 			(ReportViewRltshpId == null || value == null || !value.equals(ReportViewRltshpId))) {
 			ReportViewRltshpId = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentViewId = null;

	public Integer getParentViewId() { return ParentViewId; }
	public void setParentViewId(Integer value) {
		// Same change rule as the id setter; this value is also part of getPrimaryKey, so changing
		// it changes the key.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ParentViewId = value;
 		 } else if ((ParentViewId != null || value != null) &&
 			(ParentViewId == null || value == null || !value.equals(ParentViewId))) {
 			ParentViewId = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChildViewId = null;

	public Integer getChildViewId() { return ChildViewId; }
	public void setChildViewId(Integer value) {
		// Same Integer change rule, and also part of getPrimaryKey.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ChildViewId = value;
 		 } else if ((ChildViewId != null || value != null) &&
 			(ChildViewId == null || value == null || !value.equals(ChildViewId))) {
 			ChildViewId = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String RelationshipTypeCode = null;

	public String getRelationshipTypeCode() { return RelationshipTypeCode; }
	public void setRelationshipTypeCode(String value) {
		// String setters add one more test to the change rule. When the field is null, a new value
		// that is empty or only whitespace is neither stored nor counted as a change, so null to "
		// " leaves the bean unchanged, while "A" to "" stores the empty string and flags
		// EBC_UPDATE. The comparison is exact and case-sensitive.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			RelationshipTypeCode = value;
 		 } else if ((RelationshipTypeCode != null || value != null) &&
 			(RelationshipTypeCode != null || value == null || !value.trim().equals("")) &&
 			(RelationshipTypeCode == null || value == null || !value.equals(RelationshipTypeCode))) {
 			RelationshipTypeCode = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String ParentColumnName = null;

	public String getParentColumnName() { return ParentColumnName; }
	public void setParentColumnName(String value) {
		// ParentColumnName is the column that getFilterSql quotes, and the one getDisplayString
		// shows when no table label is passed.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ParentColumnName = value;
 		 } else if ((ParentColumnName != null || value != null) &&
 			(ParentColumnName != null || value == null || !value.trim().equals("")) &&
 			(ParentColumnName == null || value == null || !value.equals(ParentColumnName))) {
 			ParentColumnName = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String ChildColumnName = null;

	public String getChildColumnName() { return ChildColumnName; }
	public void setChildColumnName(String value) {
		// Same string change rule; neither the display builder nor the SQL builder reads this
		// value.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ChildColumnName = value;
 		 } else if ((ChildColumnName != null || value != null) &&
 			(ChildColumnName != null || value == null || !value.trim().equals("")) &&
 			(ChildColumnName == null || value == null || !value.equals(ChildColumnName))) {
 			ChildColumnName = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private Integer OrderNumber = null;

	public Integer getOrderNumber() { return OrderNumber; }
	public void setOrderNumber(Integer value) {
		// Same Integer change rule; the order value is not used by the builders below.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			OrderNumber = value;
 		 } else if ((OrderNumber != null || value != null) &&
 			(OrderNumber == null || value == null || !value.equals(OrderNumber))) {
 			OrderNumber = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String ValueOne = null;

	public String getValueOne() { return ValueOne; }
	public void setValueOne(String value) {
		// ValueOne carries the single comparison value, the first BETWEEN bound, the encoded list
		// for INLIST and NOTINLIST, or the code looked up for a dynamic filter's display text.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ValueOne = value;
 		 } else if ((ValueOne != null || value != null) &&
 			(ValueOne != null || value == null || !value.trim().equals("")) &&
 			(ValueOne == null || value == null || !value.equals(ValueOne))) {
 			ValueOne = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String ValueTwo = null;

	public String getValueTwo() { return ValueTwo; }
	public void setValueTwo(String value) {
		// ValueTwo is the second BETWEEN bound, and for a dynamic filter it is the value
		// getFilterSql writes into the SQL.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ValueTwo = value;
 		 } else if ((ValueTwo != null || value != null) &&
 			(ValueTwo != null || value == null || !value.trim().equals("")) &&
 			(ValueTwo == null || value == null || !value.equals(ValueTwo))) {
 			ValueTwo = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String ColumnOperator = null;

	public String getColumnOperator() { return ColumnOperator; }
	public void setColumnOperator(String value) {
		// ColumnOperator selects the operator branch in both builders. It must be set before
		// setListElements, which does nothing for other operators.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			ColumnOperator = value;
 		 } else if ((ColumnOperator != null || value != null) &&
 			(ColumnOperator != null || value == null || !value.trim().equals("")) &&
 			(ColumnOperator == null || value == null || !value.equals(ColumnOperator))) {
 			ColumnOperator = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String WhereClauseOperator = null;

	public String getWhereClauseOperator() { return WhereClauseOperator; }
	public void setWhereClauseOperator(String value) {
		// WhereClauseOperator is only read by getDisplayString, which lower-cases it; getFilterSql
		// takes its clause operator as a parameter instead.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			WhereClauseOperator = value;
 		 } else if ((WhereClauseOperator != null || value != null) &&
 			(WhereClauseOperator != null || value == null || !value.trim().equals("")) &&
 			(WhereClauseOperator == null || value == null || !value.equals(WhereClauseOperator))) {
 			WhereClauseOperator = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private Integer BracketsBefore = null;

	public Integer getBracketsBefore() { return BracketsBefore; }
	public void setBracketsBefore(Integer value) {
		// BracketsBefore and BracketsAfter are counts of parentheses, and a null, zero or negative
		// count adds none.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			BracketsBefore = value;
 		 } else if ((BracketsBefore != null || value != null) &&
 			(BracketsBefore == null || value == null || !value.equals(BracketsBefore))) {
 			BracketsBefore = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private Integer BracketsAfter = null;

	public Integer getBracketsAfter() { return BracketsAfter; }
	public void setBracketsAfter(Integer value) {
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			BracketsAfter = value;
 		 } else if ((BracketsAfter != null || value != null) &&
 			(BracketsAfter == null || value == null || !value.equals(BracketsAfter))) {
 			BracketsAfter = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String SQLClause = null;

	public String getSQLClause() { return SQLClause; }
	public void setSQLClause(String value) {
		// SQLClause is stored, copied and printed, but not read by the builders here.
		if (ReportViewRltshpChangeStat != EBC_UNCHANGED) {
 			SQLClause = value;
 		 } else if ((SQLClause != null || value != null) &&
 			(SQLClause != null || value == null || !value.trim().equals("")) &&
 			(SQLClause == null || value == null || !value.equals(SQLClause))) {
 			SQLClause = value;
       		ReportViewRltshpChangeStat = EBC_UPDATE;
		}
	}

	private String CardinalityCode = null;

	public String getCardinalityCode() { return CardinalityCode; }
	public void setCardinalityCode(String value) {
		// Written differently from the other string setters, and it goes through getEBChangeStat
		// and setEBChangeStat rather than the field. The outcome is the same: null to a blank
		// value is ignored, and any other real difference flags EBC_UPDATE.
		if (getEBChangeStat() != EBC_UNCHANGED) 
			CardinalityCode = value;
		else if ((CardinalityCode == null && value != null && value.trim().length() > 0) ||
				(CardinalityCode != null && value == null) ||
				(CardinalityCode != null && value != null && !CardinalityCode.equals(value))) {
			CardinalityCode = value;
			setEBChangeStat(EBC_UPDATE);
		} // End Column Conditional   
	}

			public ReportViewRltshpBean duplicate () {

	// Each non-null field is copied into a new wrapper object, so the copy shares no field
	// references with this bean.
	ReportViewRltshpBean cited = new ReportViewRltshpBean(
		ReportViewRltshpId == null ? null : new Integer(ReportViewRltshpId.intValue()),
		ParentViewId == null ? null : new Integer(ParentViewId.intValue()),
		ChildViewId == null ? null : new Integer(ChildViewId.intValue()),
		RelationshipTypeCode == null ? null : new String(RelationshipTypeCode),
		ParentColumnName == null ? null : new String(ParentColumnName),
		ChildColumnName == null ? null : new String(ChildColumnName),
		OrderNumber == null ? null : new Integer(OrderNumber.intValue()),
		ValueOne == null ? null : new String(ValueOne),
		ValueTwo == null ? null : new String(ValueTwo),
		ColumnOperator == null ? null : new String(ColumnOperator),
		WhereClauseOperator == null ? null : new String(WhereClauseOperator),
		BracketsBefore == null ? null : new Integer(BracketsBefore.intValue()),
		BracketsAfter == null ? null : new Integer(BracketsAfter.intValue()),
		SQLClause == null ? null : new String(SQLClause),
		CardinalityCode == null ? null : new String(CardinalityCode));
	// Needed because the constructor leaves the copy at EBC_INSERT; without this, an unchanged
	// bean would come back marked as an insert.
	cited.setEBChangeStat (ReportViewRltshpChangeStat);

	return (cited);
   }



   @Override
   public String toString() {

		StringBuffer sbuf = new StringBuffer (1024);

		sbuf.append ("ReportViewRltshp Bean Contents:\n");

		// A status outside the four known values adds no label, and the field lines follow
		// directly after the header.
		switch (ReportViewRltshpChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nReportViewRltshpId: ");
		sbuf.append(ReportViewRltshpId);
		sbuf.append("\nParentViewId: ");
		sbuf.append(ParentViewId);
		sbuf.append("\nChildViewId: ");
		sbuf.append(ChildViewId);
		sbuf.append("\nRelationshipTypeCode: ");
		sbuf.append(RelationshipTypeCode);
		sbuf.append("\nParentColumnName: ");
		sbuf.append(ParentColumnName);
		sbuf.append("\nChildColumnName: ");
		sbuf.append(ChildColumnName);
		sbuf.append("\nOrderNumber: ");
		sbuf.append(OrderNumber);
		sbuf.append("\nValueOne: ");
		sbuf.append(ValueOne);
		sbuf.append("\nValueTwo: ");
		sbuf.append(ValueTwo);
		sbuf.append("\nColumnOperator: ");
		sbuf.append(ColumnOperator);
		sbuf.append("\nWhereClauseOperator: ");
		sbuf.append(WhereClauseOperator);
		sbuf.append("\nBracketsBefore: ");
		sbuf.append(BracketsBefore);
		sbuf.append("\nBracketsAfter: ");
		sbuf.append(BracketsAfter);
		sbuf.append("\nSQLClause: ");
		sbuf.append(SQLClause);
		sbuf.append("\nCardinalityCode: ");
		sbuf.append(CardinalityCode);

		return sbuf.toString();

	} // End toString()

	/**
	*	Returns the display string for a value of the given data type
	*/
	private static String display(SessionBean sessBean, String value, String dataType) {
		// Maps a JDBC type name to text for the user. Integer and decimal types are shown exactly
		// as stored, and an unknown type gives an empty string.
		if ("BIGINT".equals(dataType) || "INTEGER".equals(dataType) || "SMALLINT".equals(dataType) || "TINYINT".equals(dataType)) {
			return value;
		} else if ("BIT".equals(dataType) || "BOOLEAN".equals(dataType)) {
			// Boolean.valueOf yields true only for "true" in any letter case, so "1" or "Y" show
			// as No.
			return (Boolean.valueOf(value).booleanValue() ? "Yes" : "No");
		} else if ("CHAR".equals(dataType) || "LONGVARCHAR".equals(dataType) || "VARCHAR".equals(dataType)) {
			return "'" + value + "'";
		} else if ("DATE".equals(dataType)) {
			// A relative date is stored as SYSDATE, a sign and a day count. For SYSDATE+3 this
			// takes "+" at index 7 and "3" from index 8, giving the current-date text, then + 3,
			// then the plural day word because 3 is not 1. A value with nothing after SYSDATE
			// throws here.
			if (value.startsWith("SYSDATE")) {
				return UtilString.getResourceString("mi.text.currentdate") + " " + value.substring(7, 8) +
						" " + value.substring(8) + " " + UtilString.getPeriod("DAYS", Integer.parseInt(value.substring(8)) == 1);
			} else {
				// Absolute dates are parsed by UtilString and formatted with the session's date
				// formatter.
				java.sql.Date dateValue = UtilString.dateValueOf(value);
				SimpleDateFormat formatter = sessBean.makeDateFormatter();
				return formatter.format(dateValue);
			}
		} else if ("DECIMAL".equals(dataType) || "DOUBLE".equals(dataType) || "FLOAT".equals(dataType)
				|| "NUMERIC".equals(dataType) || "REAL".equals(dataType)) {
			return value;
		} else if ("TIME".equals(dataType)) {
			java.sql.Time timeValue = UtilString.timeValueOf(value);
			// Times always use a fixed 24-hour pattern rather than a session setting.
			SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss");
			return formatter.format(timeValue);
		} else if ("TIMESTAMP".equals(dataType)) {
			// Same SYSDATE handling as the DATE branch.
			if (value.startsWith("SYSDATE")) {
				return UtilString.getResourceString("mi.text.currentdate") + " " + value.substring(7, 8) +
						" " + value.substring(8) + " " + UtilString.getPeriod("DAYS", Integer.parseInt(value.substring(8)) == 1);
			} else {
				java.sql.Timestamp timestampValue = UtilString.timestampValueOf(value);
				// Passes explicit day, month, year, time and separator parts to the session
				// formatter, so the time of day is shown as well.
				SimpleDateFormat formatter = sessBean.makeDateFormatter("d", "MM", "yyyy", " H:mm:ss", "/");
				return formatter.format(timestampValue);
			}
		} else {
			return "";
		}
	} // End display(SessionBean, String, String)

	public String getDisplayString(SessionBean sessBean, String dataType, boolean includeClauseOperator,
			Integer connectionId) {
		// Passes a null table, which the full overload replaces with ParentColumnName.
		return getDisplayString(null, sessBean, dataType, includeClauseOperator, connectionId);
	}

	public String getDisplayString(String table, SessionBean sessBean, String dataType, boolean includeClauseOperator,
			Integer connectionId) {
		// Builds text in the same order as getFilterSql but with reference-code descriptions
		// instead of SQL. For example, clause operator AND, one bracket on each side, column
		// AMOUNT, BETWEEN and INTEGER values 10 and 20 give: and ( AMOUNT <BETWEEN description> 10
		// and 20 ).
		StringBuffer sbuf = new StringBuffer();
		try {
			RefCodeList refCodeList = RefCodeList.getInstance(sessBean);
			OrgCache orgCache = OrgCache.getInstance();
			if (includeClauseOperator) {
				// When the flag is set, a null WhereClauseOperator throws here, and the catch
				// below then returns an empty string for the whole filter.
				sbuf.append(WhereClauseOperator.toLowerCase());
				sbuf.append(" ");
			}
			if (BracketsBefore != null) {
				for (int i = 0; i < BracketsBefore.intValue(); i++) {
					sbuf.append("( ");
				}
			}
			if (table == null)
				table = ParentColumnName;
			sbuf.append(table);
			sbuf.append(" ");
			// A dynamic filter shows no operator or value, only the organisation's description of
			// the ValueOne code for this connection.
			if ("DYNAMICFILTER".equals(RelationshipTypeCode)) {
				sbuf.append(UtilString.getResourceString("mi.text.dynamic"));
				sbuf.append(" (");
				sbuf.append(orgCache.getOrgRefCodeDesc(connectionId, "DYNAMICFILTER", ValueOne));
				sbuf.append(")");
			} else {
				sbuf.append(refCodeList.getRefCodeDesc("OPERATOR", ColumnOperator));
				ArrayList list = null;
				if ("INLIST".equals(ColumnOperator) || "NOTINLIST".equals(ColumnOperator)) {
					// for inlist and notinlist operator, parse list into values
					sbuf.append(" (");
					// getListElements is non-null here because the operator is one of the two list
					// operators it accepts.
					list = getListElements();
					for (int i = 0; i < list.size(); i++) {
						if (i > 0)
							sbuf.append(", ");
						sbuf.append(display(sessBean, (String) list.get(i), dataType));
					}
					sbuf.append(")");
				} else if ("ISNULL".equals(ColumnOperator) || "ISNOTNULL".equals(ColumnOperator)
						|| "ISEMPTYSTRING".equals(ColumnOperator) || "ISNOTEMPTYSTRING".equals(ColumnOperator)) {
					// these operators take no value
				} else {
					// use value as entered by user
					sbuf.append(" ");
					sbuf.append(display(sessBean, ValueOne, dataType));
					// Only the BETWEEN operators show ValueTwo; other value operators ignore it.
					if ("BETWEEN".equals(ColumnOperator) || "NOTBETWEEN".equals(ColumnOperator)) {
						sbuf.append(" and ");
						sbuf.append(display(sessBean, ValueTwo, dataType));
					}
				}
			}
			if (BracketsAfter != null) {
				for (int i = 0; i < BracketsAfter.intValue(); i++) {
					sbuf.append(" )");
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unparsable day count, is logged, and the whole description
			// collapses to an empty string rather than a partial one.
			log.warn(e);
			return "";
		}
		return sbuf.toString();
	} // End getDisplayString(String, SessionBean, String, boolean, Integer)

	/**
	*	Returns the SQL condition for this filter
	*/
	public String getFilterSql(String dataType, String table, String clauseOperator, Integer connectionId) {
		// Produces the fragment as clauseOperator, opening brackets, optional table prefix, quoted
		// ParentColumnName, operator, value, closing brackets. With clauseOperator AND, table T,
		// quote " and EQUAL on INTEGER 5 for column AMOUNT, it yields AND T."AMOUNT" = followed by
		// what UtilString.toSQL renders for 5.
		StringBuffer sbuf = new StringBuffer();
		
		try {
			String quote = MIReportProcess.getIdentifierQuoteString(connectionId);
			String oq = quote;
			String cq = quote;
			// A two-character quote string such as [] is split into an opening and a closing mark;
			// a quote string of any other length is used on both sides.
			if (quote.length() == 2) {
				oq = quote.substring(0,1);
				cq = quote.substring(1,2);
			}
			
			boolean dynamicFilter = "DYNAMICFILTER".equals(RelationshipTypeCode);
			
			// Looked up before any text is built, because NOTEQUAL and the SYSDATE branches need
			// the database type and its date syntax.
			JDBCInfo jdbcInfo = DBConnectionManager.getInstance().getJDBCInfo(connectionId);
			
			if (clauseOperator != null) {
				sbuf.append(clauseOperator);
				sbuf.append(" ");
			}
			if (BracketsBefore != null) {
				for (int i = 0; i < BracketsBefore.intValue(); i++) {
					sbuf.append("( ");
				}
			}
			if (table != null) {
				sbuf.append(table);
				sbuf.append(".");
			}
			sbuf.append(oq);
			sbuf.append(ParentColumnName);
			sbuf.append(cq);

			// Only operators with a fixed SQL form are mapped here, and the LIKE family gets its
			// keyword in the value step below. An unlisted code adds no operator text, while the
			// final else still appends ValueOne.
			if ("BETWEEN".equals(ColumnOperator)) {
				sbuf.append(" BETWEEN ");
			} else if ("EQUAL".equals(ColumnOperator)) {
				sbuf.append(" = ");
			} else if ("GREATER".equals(ColumnOperator)) {
				sbuf.append(" > ");
			} else if ("GREATEREQUAL".equals(ColumnOperator)) {
				sbuf.append(" >= ");
			} else if ("INLIST".equals(ColumnOperator)) {
				sbuf.append(" IN ");
			} else if ("ISNOTNULL".equals(ColumnOperator)) {
				sbuf.append(" IS NOT NULL");
			} else if ("ISEMPTYSTRING".equals(ColumnOperator)) {
				// The empty-string operators compare against an empty VARCHAR literal rendered by
				// UtilString.toSQL for this connection.
				sbuf.append(" = ");
				sbuf.append(UtilString.toSQL("VARCHAR", "", connectionId));
			} else if ("ISNOTEMPTYSTRING".equals(ColumnOperator)) {
				sbuf.append(" != ");
				sbuf.append(UtilString.toSQL("VARCHAR", "", connectionId));
			} else if ("ISNULL".equals(ColumnOperator)) {
				sbuf.append(" IS NULL");
			} else if ("LESS".equals(ColumnOperator)) {
				sbuf.append(" < ");
			} else if ("LESSEQUAL".equals(ColumnOperator)) {
				sbuf.append(" <= ");
			} else if ("NOTBETWEEN".equals(ColumnOperator)) {
				sbuf.append(" NOT BETWEEN ");
			} else if ("NOTEQUAL".equals(ColumnOperator)) {
				if (jdbcInfo.getDbType() == DBType.ACCESS) {
					sbuf.append(" <> "); // Access uses <> instead of !=
				} else {
					sbuf.append(" != ");
				}
			} else if ("NOTINLIST".equals(ColumnOperator)) {
				sbuf.append(" NOT IN ");
			}
			// A dynamic filter uses ValueTwo as the compared value, after whichever operator
			// ColumnOperator chose above.
			if (dynamicFilter) {
				sbuf.append(UtilString.toSQL(dataType, ValueTwo, connectionId));
			} else if ("INLIST".equals(ColumnOperator) || "NOTINLIST".equals(ColumnOperator)) {
				sbuf.append("(");
				ArrayList list = getListElements();
				for (int i = 0; i < list.size(); i++) {
					if (i > 0)
						sbuf.append(", ");
					// Each list element is rendered separately by UtilString.toSQL, giving one
					// literal per element inside the parentheses.
					sbuf.append(UtilString.toSQL(dataType, (String) list.get(i), connectionId));
				}
				sbuf.append(")");
			} else if ("CONTAINS".equals(ColumnOperator) || "LIKE".equals(ColumnOperator)
					|| "STARTSWITH".equals(ColumnOperator) || "ENDSWITH".equals(ColumnOperator)) {
				// Wildcards are added before rendering: CONTAINS on x becomes LIKE with %x%,
				// STARTSWITH with x% and ENDSWITH with %x. LIKE passes ValueOne unchanged, so any
				// wildcards it already holds stay.
				sbuf.append(" LIKE ");
				if ("CONTAINS".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, "%" + ValueOne + '%', connectionId));
				} else if ("LIKE".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, ValueOne, connectionId));
				} else if ("STARTSWITH".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, ValueOne + '%', connectionId));
				} else if ("ENDSWITH".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, '%' + ValueOne, connectionId));
				}
			} else if ("NOTCONTAINS".equals(ColumnOperator) || "NOTLIKE".equals(ColumnOperator)
					|| "NOTSTARTSWITH".equals(ColumnOperator) || "NOTENDSWITH".equals(ColumnOperator)) {
				// Same wildcard placement as the LIKE group, under NOT LIKE.
				sbuf.append(" NOT LIKE ");
				if ("NOTCONTAINS".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, '%' + ValueOne + '%', connectionId));
				} else if ("NOTLIKE".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, ValueOne, connectionId));
				} else if ("NOTSTARTSWITH".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, ValueOne + '%', connectionId));
				} else if ("NOTENDSWITH".equals(ColumnOperator)) {
					sbuf.append(UtilString.toSQL(dataType, '%' + ValueOne, connectionId));
				}			
			} else if ("ISNULL".equals(ColumnOperator) || "ISNOTNULL".equals(ColumnOperator)
					|| "ISEMPTYSTRING".equals(ColumnOperator) || "ISNOTEMPTYSTRING".equals(ColumnOperator)) {
				// these operators take no value
			} else { // use value as entered by user
				// Only DATE and TIMESTAMP values starting with SYSDATE bypass toSQL. For SYSDATE-7
				// the sign at index 7 is not +, so getSysdateString is called with false and 7,
				// the day count taken from index 8 onward.
				if ( (!("DATE".equals(dataType) || "TIMESTAMP".equals(dataType))) ||
							ValueOne == null || !ValueOne.startsWith("SYSDATE")) {
					sbuf.append(UtilString.toSQL(dataType, ValueOne, connectionId));
				} else {
					sbuf.append(jdbcInfo.getSysdateString("+".equals(ValueOne.substring(7, 8)),
							Integer.parseInt(ValueOne.substring(8)), dataType, null));
				}
				// The second bound goes through the same SYSDATE test on its own, so one bound can
				// be relative and the other a fixed date.
				if ("BETWEEN".equals(ColumnOperator) || "NOTBETWEEN".equals(ColumnOperator)) {
					sbuf.append(" AND ");
					if ( (!("DATE".equals(dataType) || "TIMESTAMP".equals(dataType))) ||
							 ValueTwo == null || !ValueTwo.startsWith("SYSDATE")) {
						sbuf.append(UtilString.toSQL(dataType, ValueTwo, connectionId));
					} else {
						sbuf.append(jdbcInfo.getSysdateString("+".equals(ValueTwo.substring(7, 8)),
								Integer.parseInt(ValueTwo.substring(8)), dataType, null));
					}
				}
			}
			if (BracketsAfter != null) {
				for (int i = 0; i < BracketsAfter.intValue(); i++) {
					sbuf.append(" )");
				}
			}
		} catch (Exception e) {
			// As in getDisplayString, any exception yields an empty string, so callers get no
			// condition rather than a partial fragment.
			log.warn(e);
			return "";
		}
		return sbuf.toString();
	} // End getFilterSql(String, String, String, Integer)

	/**
	*	Parses the stored list value into separate list elements
	*	for the INLIST and NOTINLIST operators
	*/
	public ArrayList<String> getListElements() {
		// Returns null for every operator other than INLIST and NOTINLIST; the builders above only
		// call it inside those branches.
		if ((!"INLIST".equals(ColumnOperator)) && (!"NOTINLIST".equals(ColumnOperator))) {
			return null;
		}
		// Parsing of the stored ValueOne text into elements is handed to ReportFilterProcess.
		return ReportFilterProcess.getFilterListElements(ValueOne);
	} // End getListElements()

	/**
	*	Stores the list elements into the bean as a single string
	*	for the INLIST and NOTINLIST operators
	*/
	public void setListElements(ArrayList<String> list) {
		// Ignored unless ColumnOperator already holds a list operator, so set the operator first.
		if ((!"INLIST".equals(ColumnOperator)) && (!"NOTINLIST".equals(ColumnOperator))) {
			return;
		}
		// Goes through setValueOne, so the usual change tracking and the blank-over-null rule
		// apply to the encoded list.
		setValueOne(ReportFilterProcess.convertFilterListElements(list));
	} // End setListElements(ArrayList)

}
