/*
 * Builds one shared set of three ordered tables of named date ranges and turns a range code into a
 * start or end Calendar for a given moment. Each entry is a DatePeriod that carries its code, a
 * text key, a unit name and up to two lists of CalendarCommand steps. The single table holds
 * one-sided dates, and the two between tables hold a left list and a right list. Callers get the
 * shared object from getInstance, look entries up by code, and can narrow a table to the codes
 * OrgCache reports as active for a filter id. The tables are filled only by the constructor, and
 * the getAll methods return the live maps, so any change a caller makes to them is seen by every
 * later lookup.
 */
package com.brinorix.mi.util;

import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Only getInstance can create an object, because the constructor is private. As a result every
 * caller reads the same three maps.
 */
public class PredefDateUtil {
   /**
    * One-sided periods keyed by code. LinkedHashMap keeps insertion order, so iteration, the code
    * list sent to OrgCache and the scan in getLeftDate/getRightDate all follow the order of the
    * puts in initPeriods.
    */
   private LinkedHashMap<String, DatePeriod> singlePeriods = new LinkedHashMap();
   /**
    * Two-sided date ranges. Each entry holds a left-hand and a right-hand command list, and either
    * list may be empty but not null, except for CUSTOM_BETWEEN.
    */
   private LinkedHashMap<String, DatePeriod> betweenPeriods = new LinkedHashMap();
   /**
    * Two-sided ranges measured back from the moment passed in. Unlike the other two maps, this one
    * is filled in place by initPeriods rather than being replaced with a new map.
    */
   private LinkedHashMap<String, DatePeriod> betweenTimePeriods = new LinkedHashMap();

   /**
    * Fills the three maps with fixed entries. The arguments to each DatePeriod are its code, a
    * text key, a unit name, the left-hand command list and the right-hand command list. Each put
    * uses the same string as both the map key and the code argument. That is why getPeriod, which
    * looks up by key, and getLeftDate/getRightDate, which compare codes, find the same entry.
    */
   private void initPeriods() {
      singlePeriods = new LinkedHashMap();
      // A single period with null for both lists has no steps at all. In contrast, the between
      // tables pass empty lists for a side with no steps.
      singlePeriods.put("PREDEF_TODAY", new DatePeriod("PREDEF_TODAY", "mi.text.calendar.today", "DAY", (List<CalendarCommand>) null, (List<CalendarCommand>) null));
      // Each entry gets its own new list before its steps are added. Otherwise the entries built
      // afterwards would append to a list that an earlier DatePeriod was already given.
      List<CalendarCommand> commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      singlePeriods.put("PREDEF_YESTERDAY", new DatePeriod("PREDEF_YESTERDAY", "mi.text.calendar.yesterday", "DAY", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, 1));
      singlePeriods.put("PREDEF_TOMORROW", new DatePeriod("PREDEF_TOMORROW", "mi.text.calendar.tomorrow", "DAY", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      singlePeriods.put("PREDEF_WEEK_START", new DatePeriod("PREDEF_WEEK_START", "mi.text.calendar.weekstart", "WEEK", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_END, 0));
      singlePeriods.put("PREDEF_WEEK_END", new DatePeriod("PREDEF_WEEK_END", "mi.text.calendar.weekend", "WEEK", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 5));
      singlePeriods.put("PREDEF_MONTH_START", new DatePeriod("PREDEF_MONTH_START", "mi.text.calendar.monthstart", "MONTH", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 5));
      singlePeriods.put("PREDEF_MONTH_END", new DatePeriod("PREDEF_MONTH_END", "mi.text.calendar.monthend", "MONTH", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_START, 0));
      singlePeriods.put("PREDEF_CALENDAR_QTR_START", new DatePeriod("PREDEF_CALENDAR_QTR_START", "mi.text.calendar.calendarquarterstart", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_END, 0));
      singlePeriods.put("PREDEF_CALENDAR_QTR_END", new DatePeriod("PREDEF_CALENDAR_QTR_END", "mi.text.calendar.calendarquarterend", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_START, 6));
      singlePeriods.put("PREDEF_FINANCIAL_QTR_START", new DatePeriod("PREDEF_FINANCIAL_QTR_START", "mi.text.calendar.financialquarterstart", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_END, 6));
      singlePeriods.put("PREDEF_FINANCIAL_QTR_END", new DatePeriod("PREDEF_FINANCIAL_QTR_END", "mi.text.calendar.financialquarterend", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 6));
      singlePeriods.put("PREDEF_CALENDAR_YEAR_START", new DatePeriod("PREDEF_CALENDAR_YEAR_START", "mi.text.calendar.calendaryearstart", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 6));
      singlePeriods.put("PREDEF_CALENDAR_YEAR_END", new DatePeriod("PREDEF_CALENDAR_YEAR_END", "mi.text.calendar.calendaryearend", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_START, 6));
      singlePeriods.put("PREDEF_FINANCIAL_YEAR_START", new DatePeriod("PREDEF_FINANCIAL_YEAR_START", "mi.text.calendar.financialyearstart", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_END, 6));
      singlePeriods.put("PREDEF_FINANCIAL_YEAR_END", new DatePeriod("PREDEF_FINANCIAL_YEAR_END", "mi.text.calendar.financialyearend", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      // From this point on, some single entries carry two steps. Their order is the order of the
      // add calls. For example, PREDEF_PREVIOUS_CALENDAR_YEAR_START adds SET_MIN before
      // ADD_AMOUNT, while PREDEF_PREVIOUS_CALENDAR_YEAR_END adds ADD_AMOUNT before SET_MAX. Keep
      // that order when editing these entries.
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -1));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 5));
      singlePeriods.put("PREDEF_PREVIOUS_MONTH_START", new DatePeriod("PREDEF_PREVIOUS_MONTH_START", "mi.text.previous.month.start", "MONTH", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -1));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 5));
      singlePeriods.put("PREDEF_PREVIOUS_MONTH_END", new DatePeriod("PREDEF_PREVIOUS_MONTH_END", "mi.text.previous.month.end", "MONTH", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_START, 6));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -3));
      singlePeriods.put("PREDEF_PREVIOUS_CALENDAR_QTR_START", new DatePeriod("PREDEF_PREVIOUS_CALENDAR_QTR_START", "mi.text.previous.calendar.quarter.start", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_START, 6));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      singlePeriods.put("PREDEF_PREVIOUS_CALENDAR_QTR_END", new DatePeriod("PREDEF_PREVIOUS_CALENDAR_QTR_END", "mi.text.previous.calendar.quarter.end", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_START, 6));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -3));
      singlePeriods.put("PREDEF_PREVIOUS_FINANCIAL_QTR_START", new DatePeriod("PREDEF_PREVIOUS_FINANCIAL_QTR_START", "mi.text.previous.financial.quarter.start", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_START, 6));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      singlePeriods.put("PREDEF_PREVIOUS_FINANCIAL_QTR_END", new DatePeriod("PREDEF_PREVIOUS_FINANCIAL_QTR_END", "mi.text.previous.financial.quarter.end", "QUARTER", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 6));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      singlePeriods.put("PREDEF_PREVIOUS_CALENDAR_YEAR_START", new DatePeriod("PREDEF_PREVIOUS_CALENDAR_YEAR_START", "mi.text.previous.calendar.year.start", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 6));
      singlePeriods.put("PREDEF_PREVIOUS_CALENDAR_YEAR_END", new DatePeriod("PREDEF_PREVIOUS_CALENDAR_YEAR_END", "mi.text.previous.calendar.year.end", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_START, 6));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      singlePeriods.put("PREDEF_PREVIOUS_FINANCIAL_YEAR_START", new DatePeriod("PREDEF_PREVIOUS_FINANCIAL_YEAR_START", "mi.text.previous.financial.year.start", "YEAR", commands, (List<CalendarCommand>) null));
      commands = new ArrayList();
      commands.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      commands.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_END, 6));
      singlePeriods.put("PREDEF_PREVIOUS_FINANCIAL_YEAR_END", new DatePeriod("PREDEF_PREVIOUS_FINANCIAL_YEAR_END", "mi.text.previous.financial.year.end", "YEAR", commands, (List<CalendarCommand>) null));
      // CUSTOM has no command lists, like PREDEF_TODAY. It is stored last, so it comes last in
      // iteration and in the code list sent to OrgCache.
      singlePeriods.put("CUSTOM", new DatePeriod("CUSTOM", "mi.text.custom", "DAY", (List<CalendarCommand>) null, (List<CalendarCommand>) null));
      // The between map is rebuilt here. Each entry below gets a fresh left-hand list and a fresh
      // right-hand list.
      betweenPeriods = new LinkedHashMap();
      List<CalendarCommand> commandsLeft = new ArrayList();
      List<CalendarCommand> commandsRight = new ArrayList();
      // Both lists are empty, which is a different case from the null lists given to PREDEF_TODAY
      // in the single map.
      betweenPeriods.put("PREDEF_TODAY_BETWEEN", new DatePeriod("PREDEF_TODAY_BETWEEN", "mi.text.calendar.today", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 7, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 7, -1));
      betweenPeriods.put("PREDEF_YESTERDAY_BETWEEN", new DatePeriod("PREDEF_YESTERDAY_BETWEEN", "mi.text.calendar.yesterday", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_END, 0));
      betweenPeriods.put("PREDEF_THIS_WEEK", new DatePeriod("PREDEF_THIS_WEEK", "mi.text.calendar.thisweek", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 5));
      // Only the left side has a step. The right-hand list stays empty, so the range ends with no
      // command applied to that side.
      betweenPeriods.put("PREDEF_THIS_MONTH_TO_DATE", new DatePeriod("PREDEF_THIS_MONTH_TO_DATE", "mi.text.calendar.thismonthtodate", "MONTH", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 5));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 5));
      betweenPeriods.put("PREDEF_THIS_MONTH", new DatePeriod("PREDEF_THIS_MONTH", "mi.text.calendar.thismonth", "MONTH", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_END, 0));
      betweenPeriods.put("PREDEF_THIS_CAL_QUARTER", new DatePeriod("PREDEF_THIS_CAL_QUARTER", "mi.text.calendar.thiscalendarquarter", "QUARTER", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_END, 0));
      betweenPeriods.put("PREDEF_THIS_FIN_QUARTER", new DatePeriod("PREDEF_THIS_FIN_QUARTER", "mi.text.calendar.thisfinancialquarter", "QUARTER", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 6));
      betweenPeriods.put("PREDEF_THIS_CAL_YEAR_TO_DATE", new DatePeriod("PREDEF_THIS_CAL_YEAR_TO_DATE", "mi.text.calendar.calendaryeartodate", "YEAR", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 6));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 6));
      betweenPeriods.put("PREDEF_THIS_CAL_YEAR", new DatePeriod("PREDEF_THIS_CAL_YEAR", "mi.text.calendar.thiscalendaryear", "YEAR", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_END, 0));
      betweenPeriods.put("PREDEF_THIS_FIN_YEAR", new DatePeriod("PREDEF_THIS_FIN_YEAR", "mi.text.calendar.thisfinancialyear", "YEAR", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // Each side takes its own ADD_AMOUNT step and then its own week step. Both lists must be
      // built in full, because the two sides share no list.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -7));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -7));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_END, 0));
      betweenPeriods.put("PREDEF_LAST_WEEK", new DatePeriod("PREDEF_LAST_WEEK", "mi.text.calendar.lastcalweek", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -7));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -7));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_END, 0));
      // This entry adds the same four steps, in the same order, as PREDEF_LAST_WEEK. The two
      // differ only in code and text key.
      betweenPeriods.put("PREDEF_LAST_BUSINESS_WEEK", new DatePeriod("PREDEF_LAST_BUSINESS_WEEK", "mi.text.calendar.lastbusinessweek", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // A single ADD_AMOUNT on the left with an empty right side. The range therefore runs from an
      // offset of the given moment back to that moment.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -6));
      betweenPeriods.put("PREDEF_LAST_7", new DatePeriod("PREDEF_LAST_7", "mi.text.calendar.last7days", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 5));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 5));
      betweenPeriods.put("PREDEF_LAST_FULL_MONTH", new DatePeriod("PREDEF_LAST_FULL_MONTH", "mi.text.calendar.lastmonthtodate", "MONTH", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // For this group of full-week ranges, both sides first apply SET_WEEK_START. The left then
      // adds an amount that differs per entry (-4, -8 or -12), while the right adds a fixed -1. As
      // a result the three entries share the same right-hand steps and differ only in their left
      // offset.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 3, -4));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      betweenPeriods.put("PREDEF_LAST_FULL_4_WEEKS", new DatePeriod("PREDEF_LAST_FULL_4_WEEKS", "mi.text.calendar.lastfourweeks", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 3, -8));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      betweenPeriods.put("PREDEF_LAST_FULL_8_WEEKS", new DatePeriod("PREDEF_LAST_FULL_8_WEEKS", "mi.text.calendar.lasteightweeks", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 3, -12));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      betweenPeriods.put("PREDEF_LAST_FULL_12_WEEKS", new DatePeriod("PREDEF_LAST_FULL_12_WEEKS", "mi.text.calendar.lasttwelveweeks", "WEEK", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // On the left, SET_MIN runs before the -3 ADD_AMOUNT. On the right, ADD_AMOUNT -1 runs
      // before SET_MAX, the same pattern as PREDEF_LAST_FULL_MONTH but with a larger left offset.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 5));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -3));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 5));
      betweenPeriods.put("PREDEF_LAST_3_MONTHS", new DatePeriod("PREDEF_LAST_3_MONTHS", "mi.text.last.3months", "QUARTER", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -3));
      betweenPeriods.put("PREDEF_LAST_3_MONTHS_TO_DATE", new DatePeriod("PREDEF_LAST_3_MONTHS_TO_DATE", "mi.text.calendar.last3monthstodate", "QUARTER", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // SET_QUARTER_START is applied first on both sides, so each side starts from the same
      // anchor. The sides then diverge through ADD_AMOUNT calls with different arguments.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_START, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -3));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_QUARTER_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      betweenPeriods.put("PREDEF_PREVIOUS_CALENDAR_QTR", new DatePeriod("PREDEF_PREVIOUS_CALENDAR_QTR", "mi.text.previous.calendar.quarter", "QUARTER", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_START, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -3));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_QUARTER_START, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -1));
      betweenPeriods.put("PREDEF_PREVIOUS_FINANCIAL_QTR", new DatePeriod("PREDEF_PREVIOUS_FINANCIAL_QTR", "mi.text.previous.financial.quarter", "QUARTER", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 6));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_MAX, 6));
      betweenPeriods.put("PREDEF_LAST_CAL_YEAR", new DatePeriod("PREDEF_LAST_CAL_YEAR", "mi.text.calendar.lastcalendaryear", "YEAR", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -12));
      betweenPeriods.put("PREDEF_LAST_12_MONTHS_TO_DATE", new DatePeriod("PREDEF_LAST_12_MONTHS_TO_DATE", "mi.text.calendar.last12monthstodate", "YEAR", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // Here both sides apply their year step first and then the same ADD_AMOUNT with arguments 1
      // and -1. This differs from PREDEF_PREVIOUS_FINANCIAL_YEAR_END, where the ADD_AMOUNT comes
      // first.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_START, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.SET_FIN_YEAR_END, 0));
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 1, -1));
      betweenPeriods.put("PREDEF_LAST_FIN_YEAR", new DatePeriod("PREDEF_LAST_FIN_YEAR", "mi.text.calendar.lastfinancialyear", "YEAR", commandsLeft, commandsRight));
      // The forward ranges keep the left-hand list empty and put their one step on the right. The
      // values 30, 60 and 90 are the only differences between the three entries.
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, 30));
      betweenPeriods.put("PREDEF_NEXT_THIRTY", new DatePeriod("PREDEF_NEXT_THIRTY", "mi.text.next.thirtydays", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, 60));
      betweenPeriods.put("PREDEF_NEXT_SIXTY", new DatePeriod("PREDEF_NEXT_SIXTY", "mi.text.next.sixtydays", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      commandsRight.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, 90));
      betweenPeriods.put("PREDEF_NEXT_NINETY", new DatePeriod("PREDEF_NEXT_NINETY", "mi.text.next.ninetydays", "DAY", commandsLeft, commandsRight));
      // The two-sided counterpart of CUSTOM passes null for both lists, unlike every other entry
      // in this map.
      betweenPeriods.put("CUSTOM_BETWEEN", new DatePeriod("CUSTOM_BETWEEN", "mi.text.custom", "DAY", (List<CalendarCommand>) null, (List<CalendarCommand>) null));
      // the time periods all share one empty right-hand list
      commandsLeft = new ArrayList();
      commandsRight = new ArrayList();
      // From here on, only the left-hand list is replaced for each entry. Every time period
      // receives the commandsRight object created just above.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 12, -5));
      betweenTimePeriods.put("PREDEF_LAST_5_MINUTES_TIME", new DatePeriod("PREDEF_LAST_5_MINUTES_TIME", "mi.text.last.5minutes", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 12, -10));
      betweenTimePeriods.put("PREDEF_LAST_10_MINUTES_TIME", new DatePeriod("PREDEF_LAST_10_MINUTES_TIME", "mi.text.last.10minutes", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 12, -15));
      betweenTimePeriods.put("PREDEF_LAST_15_MINUTES_TIME", new DatePeriod("PREDEF_LAST_15_MINUTES_TIME", "mi.text.last.15minutes", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 12, -30));
      betweenTimePeriods.put("PREDEF_LAST_30_MINUTES_TIME", new DatePeriod("PREDEF_LAST_30_MINUTES_TIME", "mi.text.last.30minutes", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 10, -1));
      betweenTimePeriods.put("PREDEF_LAST_1_HOUR_TIME", new DatePeriod("PREDEF_LAST_1_HOUR_TIME", "mi.text.last.1hour", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 10, -3));
      betweenTimePeriods.put("PREDEF_LAST_3_HOURS_TIME", new DatePeriod("PREDEF_LAST_3_HOURS_TIME", "mi.text.last.3hours", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 10, -6));
      betweenTimePeriods.put("PREDEF_LAST_6_HOURS_TIME", new DatePeriod("PREDEF_LAST_6_HOURS_TIME", "mi.text.last.6hours", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 10, -8));
      betweenTimePeriods.put("PREDEF_LAST_8_HOURS_TIME", new DatePeriod("PREDEF_LAST_8_HOURS_TIME", "mi.text.last.8hours", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 10, -12));
      betweenTimePeriods.put("PREDEF_LAST_12_HOURS_TIME", new DatePeriod("PREDEF_LAST_12_HOURS_TIME", "mi.text.last.12hours", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 10, -24));
      betweenTimePeriods.put("PREDEF_LAST_24_HOURS_TIME", new DatePeriod("PREDEF_LAST_24_HOURS_TIME", "mi.text.last.24hours", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -3));
      betweenTimePeriods.put("PREDEF_LAST_3_DAYS_TIME", new DatePeriod("PREDEF_LAST_3_DAYS_TIME", "mi.text.last.3daystodatetime", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -7));
      betweenTimePeriods.put("PREDEF_LAST_SEVEN_DAYS_TIME", new DatePeriod("PREDEF_LAST_SEVEN_DAYS_TIME", "mi.text.last.1weektodatetime", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_WEEK_START, 0));
      // Four SET_AMOUNT steps, each with value 0, follow SET_WEEK_START in this left-hand list.
      // Their order is kept as added.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_AMOUNT, 11, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_AMOUNT, 12, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_AMOUNT, 13, 0));
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_AMOUNT, 14, 0));
      betweenTimePeriods.put("PREDEF_THIS_WEEK_TO_DATE_TIME", new DatePeriod("PREDEF_THIS_WEEK_TO_DATE_TIME", "mi.text.this.weektodatetime", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -14));
      betweenTimePeriods.put("PREDEF_LAST_FOURTEEN_DAYS_TIME", new DatePeriod("PREDEF_LAST_FOURTEEN_DAYS_TIME", "mi.text.last.2weekstodatetime", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 6, -21));
      betweenTimePeriods.put("PREDEF_LAST_TWENTY_ONE_DAYS_TIME", new DatePeriod("PREDEF_LAST_TWENTY_ONE_DAYS_TIME", "mi.text.last.3weekstodatetime", "DAY", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.ADD_AMOUNT, 2, -1));
      betweenTimePeriods.put("PREDEF_PAST_MONTH_TO_DATE_TIME", new DatePeriod("PREDEF_PAST_MONTH_TO_DATE_TIME", "mi.text.past.monthtodatetime", "MONTH", commandsLeft, commandsRight));
      commandsLeft = new ArrayList();
      // The last time entry uses SET_MIN with argument 6 on the left. It is the same step as the
      // left side of PREDEF_THIS_CAL_YEAR_TO_DATE, but here it is stored in the time table.
      commandsLeft.add(new CalendarCommand(CalendarCommand.CmdType.SET_MIN, 6));
      betweenTimePeriods.put("PREDEF_THIS_YEAR_TO_DATE_TIME", new DatePeriod("PREDEF_THIS_YEAR_TO_DATE_TIME", "mi.text.this.year.to.datetime", "YEAR", commandsLeft, commandsRight));
   }

   /**
    * Holds the shared object once getInstance has created it. Until then it is null.
    */
   static PredefDateUtil instance = null;

   /**
    * Builds the maps first and then calls refreshPredefStatus. Since initPeriods runs only here,
    * the entries are fixed for the life of the object.
    */
   private PredefDateUtil() {
      initPeriods();
      this.refreshPredefStatus();
   }

   /**
    * Looks up the single, between and time maps in that order and returns the first hit. It
    * returns null when no map has the key, for example for an empty string or an unknown code. A
    * null code gives null here, because LinkedHashMap accepts null keys.
    */
   public DatePeriod getPeriod(String code) {
      DatePeriod period = singlePeriods.get(code);
      if(period != null) {
         return period;
      } else {
         period = betweenPeriods.get(code);
         // A miss in the between map falls through to the time map. A miss there too yields null.
         return period != null? period : betweenTimePeriods.get(code);
      }
   }

   /**
    * Returns the single periods that OrgCache reports as active for filterId, in the order
    * OrgCache returns their codes. Any exception from OrgCache is passed on to the caller.
    */
   public LinkedHashMap<String, DatePeriod> getActiveSinglePeriods(Integer filterId) throws Exception {
      return filterActivePeriods(singlePeriods, filterId);
   }

   /**
    * Same as getActiveSinglePeriods, but narrows the between map.
    */
   public LinkedHashMap<String, DatePeriod> getActiveBetweenPeriods(Integer filterId) throws Exception {
      return filterActivePeriods(betweenPeriods, filterId);
   }

   /**
    * Same filtering applied to the time map. Each of the three getActive methods builds a new map
    * on every call.
    */
   public LinkedHashMap<String, DatePeriod> getActiveBetweenTimePeriods(Integer filterId) throws Exception {
      return filterActivePeriods(betweenTimePeriods, filterId);
   }

   /**
    * Sends every code of the given map to OrgCache and rebuilds a new map from the codes it
    * returns. The input map itself is never changed.
    */
   private LinkedHashMap<String, DatePeriod> filterActivePeriods(LinkedHashMap<String, DatePeriod> periods, Integer filterId) throws Exception {
      // The codes are copied into a new list in the map's insertion order, so OrgCache never
      // receives the map's live key set.
      ArrayList<String> codes = new ArrayList(periods.keySet());
      ArrayList<String> exCodes = OrgCache.getInstance().getActiveFilterPeriods(filterId, codes);
      LinkedHashMap<String, DatePeriod> retval = new LinkedHashMap();
      Iterator it = exCodes.iterator();

      while(it.hasNext()) {
         String code = (String)it.next();
         // Each code OrgCache returns is looked up in the given map. A returned code with no entry
         // in that map is stored with a null value, and a code returned twice keeps its first
         // position.
         retval.put(code, periods.get(code));
      }

      return retval;
   }

   /**
    * Scans the single, between and time maps in that order, comparing dateCode with each period's
    * code, and returns that period's left-hand result for dt and filterId. A null dateCode throws
    * NullPointerException, because the single map is never empty and equals is called on dateCode.
    */
   public Calendar getLeftDate(String dateCode, Calendar dt, Integer filterId) {
      Iterator it = singlePeriods.values().iterator();

      DatePeriod period;
      while(it.hasNext()) {
         period = (DatePeriod)it.next();
         // The first period whose code matches ends the search. Because codes are not repeated
         // across the three maps, the order of search only matters for speed.
         if(dateCode.equals(period.getCode())) {
            return period.getLeft(dt, filterId);
         }
      }

      // Reached only when no single period matched. The scan continues in the between map.
      it = betweenPeriods.values().iterator();

      while(it.hasNext()) {
         period = (DatePeriod)it.next();
         if(dateCode.equals(period.getCode())) {
            return period.getLeft(dt, filterId);
         }
      }

      // The time map is searched last.
      it = betweenTimePeriods.values().iterator();

      while(it.hasNext()) {
         period = (DatePeriod)it.next();
         if(dateCode.equals(period.getCode())) {
            return period.getLeft(dt, filterId);
         }
      }

      // For an unknown code, the caller gets back the same dt object it passed in, with no change
      // made here.
      return dt;
   }

   /**
    * Mirrors getLeftDate but returns each period's right-hand result. It uses the same search
    * order, the same null-code behaviour, and the same return of dt when no code matches.
    */
   public Calendar getRightDate(String dateCode, Calendar dt, Integer filterId) {
      Iterator it = singlePeriods.values().iterator();

      DatePeriod period;
      while(it.hasNext()) {
         period = (DatePeriod)it.next();
         if(dateCode.equals(period.getCode())) {
            return period.getRight(dt, filterId);
         }
      }

      // Reached only after every single period has been compared without a match.
      it = betweenPeriods.values().iterator();

      while(it.hasNext()) {
         period = (DatePeriod)it.next();
         if(dateCode.equals(period.getCode())) {
            return period.getRight(dt, filterId);
         }
      }

      it = betweenTimePeriods.values().iterator();

      while(it.hasNext()) {
         period = (DatePeriod)it.next();
         if(dateCode.equals(period.getCode())) {
            return period.getRight(dt, filterId);
         }
      }

      // Unknown codes return the dt passed in, exactly as in getLeftDate.
      return dt;
   }

   /**
    * Synchronized on the class, so two threads calling this at the same time cannot both see null
    * and build two objects.
    */
   public static synchronized PredefDateUtil getInstance() {
      if(instance == null) {
         instance = new PredefDateUtil();
      }

      return instance;
   }

   public void refreshPredefStatus() {}

   /**
    * Returns the live single map rather than a copy. Adding or removing entries through it changes
    * what getPeriod and getLeftDate/getRightDate find.
    */
   public LinkedHashMap<String, DatePeriod> getAllSinglePeriods() {
      return singlePeriods;
   }

   /**
    * Returns the live between map, with the same effect as getAllSinglePeriods.
    */
   public LinkedHashMap<String, DatePeriod> getAllBetweenPeriods() {
      return betweenPeriods;
   }

   /**
    * Returns the live time map. In this map the right-hand lists are one shared list, so a change
    * made through one entry's right-hand list shows up in all of them.
    */
   public LinkedHashMap<String, DatePeriod> getAllBetweenTimePeriods() {
      return betweenTimePeriods;
   }
}
