package com.brinorix.mi.process;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.SystemUtil;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.charting.ChartSummaryGenerator;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.util.BroadcastResultType;
import com.brinorix.mi.util.EmailBroadcastResult;
import com.brinorix.mi.util.ReportBroadcastThread;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.pool.context.adapter.BroadcastContext;
import com.brinorix.process.TextProcess;
import com.brinorix.report.result.AggregationTotalCalculator;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.report.result.SimpleValueMatcher;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.i4RequestRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletContext;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessages;

public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {
	static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

	/**
	 * Polled by the wait loops in emailReportWithAccess3. They block while it is at or above the
	 * processor count, and then until it reaches zero.
	 */
	private int activeThreads = 0;

    /**
     * One term of the bracketed filter expression. depth counts opening brackets before the term,
     * closeBrackets counts those after it, and matched holds the term's own result before
     * combining.
     */
    static class FilterCondition {
        String clauseOperator = null;
        int depth = 0;
        boolean matched = false;
        int closeBrackets = 0;
    }

	/**
	 * Decides whether a broadcast should go out under its delivery rule. Rule types other than ANY
	 * and AGGREGATE always deliver, as does a rule with no broadcast filters. An empty result then
	 * never delivers. AGGREGATE evaluates the filter expression once against aggregated values,
	 * and ANY evaluates it per row, delivering on the first matching row.
	 */
	private static boolean checkDeliveryRules(DBAction action, ReportWrapperBean reportWrapperBean, ReportBroadcastBean rbb) throws Exception {
		if (!"ANY".equals(rbb.getDeliveryRuleTypeCode()) && 
			!"AGGREGATE".equals(rbb.getDeliveryRuleTypeCode())) {
			return true;
		}

		log.debug("Checking delivery rules for report " + reportWrapperBean.getReportHeader().getReportId() + ", broadcast " + rbb.getBroadcastId());

		ReportFilterManager rfm = new ReportFilterManager();
        ArrayList<ReportFilterBean> fltrs = rfm.selectBroadcastFilters(action, reportWrapperBean.getReportHeader().getReportId(), rbb.getBroadcastId());

		if (fltrs.size() == 0) {
			return true;
		}

		ReportResultSet resultSet = reportWrapperBean.getResultSet();
		ReportFieldBean[] fields = new ReportFieldBean[resultSet.getFieldIds().length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = reportWrapperBean.getFields().get(resultSet.getFieldIds()[i]);
		}
		ReportDataValue[][] data = resultSet.getSection(-1).getData();

		if (data.length == 0) {
			return false;
		}

		// if the date field exists in the query, take only the rows with the most recent date
		int dateColumn = resultSet.getColumnForField(rbb.getDateFieldId());
		if (dateColumn >= 0) {
			// Every column is totalled with MAX. Calculated totals are not supported, and reaching
			// one throws.
			AggregationTotalCalculator calculator = new AggregationTotalCalculator() {
				@Override
				public AggregationType getAggregationType(int columnIndex) {
					return AggregationTotalCalculator.AggregationType.MAX;
				}	

				@Override
				public Object calculateCalculatedTotal(Object[][] values, int columnIndex)  {
					throw(new UnsupportedOperationException());
				}					
			};					
			
			ReportDataValue maxValue = (ReportDataValue)calculator.calculateTotal(data, dateColumn);
			if (maxValue == null || maxValue.getRawValue() == null) {
				return false;
			}
			
			// Keeps only rows whose date equals the maximum. Rows dated 1, 3, 3 leave the two rows
			// dated 3.
			data = (ReportDataValue[][])ResultUtil.filterData(data, dateColumn, maxValue, new SimpleValueMatcher());
			if (data.length == 0) {
				return false;
			}
		}

		if ("AGGREGATE".equals(rbb.getDeliveryRuleTypeCode())) {
			Map<String,Object> aggValues = new HashMap<String,Object>();

			for (int i = 0; i < fltrs.size(); i++) {
                ReportFilterBean rfBean = fltrs.get(i);
                ReportFieldBean rf = reportWrapperBean.getFields().get(rfBean.getFieldId());
				
                // Field id and group description together form the key, so the same field
                // aggregated two ways is computed twice, while repeated pairs reuse the first
                // result, e.g. "12|SUM".
                String key = rfBean.getFieldId() + "|" + rfBean.getGroupDescription();
				
				if (!aggValues.containsKey(key)) {
					aggValues.put(key, computeAggregate(data, resultSet.getColumnForField(rfBean.getFieldId()), 
						rf.getConvertedDataType(), rfBean.getGroupDescription()));
				}
			}

            // simplify the logic in in-between steps. Ultimately, every filter combination could be either MATCHED or NOTMATCHED
            ArrayList<FilterCondition> simplifiedFilters = new ArrayList<FilterCondition>();
            for (int i = 0; i < fltrs.size(); i++) {
                ReportFilterBean rf = fltrs.get(i);
				resultSet.getColumnForField(rf.getFieldId());
                FilterCondition condition = new FilterCondition();
                condition.clauseOperator = rf.getWhereClauseOperator();
                condition.depth = rf.getBracketsBefore() == null ? 0 : rf.getBracketsBefore();
                ReportFieldBean ffBean = reportWrapperBean.getFields().get(rf.getFieldId());
                condition.matched = matchesFilter(rf, ffBean, aggValues.get(rf.getFieldId() + "|" + rf.getGroupDescription()));
                condition.closeBrackets = rf.getBracketsAfter() == null ? 0 : rf.getBracketsAfter();
                simplifiedFilters.add(condition);
            }

            // Each pass collapses the innermost group. The scan stops at the first term with
            // closing brackets, and startBracket holds the last opening bracket seen before it.
            // collapseTerms must remove at least one bracket per pass, otherwise this loop never
            // ends.
            while (true) {
                // locate a bracketed group to collapse
                int startBracket = -1;
                int endBracket = -1;
                for (int i = 0; i < simplifiedFilters.size(); i++) {
                    FilterCondition condition = simplifiedFilters.get(i);
                    if (condition.depth > 0) {
                        startBracket = i;
                    }
                    if (condition.closeBrackets > 0) {
                        endBracket = i;
                    }
                    if (startBracket >= 0 && endBracket >= 0) {
                        break;
                    }
                }

                if (startBracket >= 0 && endBracket >= 0) {
                    simplifiedFilters = collapseTerms(simplifiedFilters, startBracket, endBracket);
                } else {
                    // all brackets have been resolved
                    break;
                }
            }

            // there should now be only one term
            ArrayList<FilterCondition> finalFilter = collapseTerms(simplifiedFilters, 0, simplifiedFilters.size() - 1);
            if (finalFilter.size() > 1) {
                throw(new Exception("logic error: couldn't simplify filter conditions"));
            } else {
                return (finalFilter.get(0).matched);
            }
        }

		if ("ANY".equals(rbb.getDeliveryRuleTypeCode())) {

			// The expression is rebuilt for every row, so each row is tested on its own values.
			for (int r = 0; r < data.length; r++) {
                // simplify the logic in in-between steps. Ultimately, every filter combination could be either MATCHED or NOTMATCHED
                ArrayList<FilterCondition> simplifiedFilters = new ArrayList<FilterCondition>();

                for (int i = 0; i < fltrs.size(); i++) {
                    ReportFilterBean rf = fltrs.get(i);
					int dataColIndex = resultSet.getColumnForField(rf.getFieldId());

                    FilterCondition condition = new FilterCondition();
                    condition.clauseOperator = rf.getWhereClauseOperator();
                    condition.depth = rf.getBracketsBefore() == null ? 0 : rf.getBracketsBefore();
					ReportFieldBean ffBean = reportWrapperBean.getFields().get(rf.getFieldId());
					condition.matched = matchesFilter(rf, ffBean, data[r][dataColIndex]);
                    condition.closeBrackets = rf.getBracketsAfter() == null ? 0 : rf.getBracketsAfter();
                    simplifiedFilters.add(condition);

                }


                while (true) {
                    // locate a bracketed group to collapse
                    int startBracket = -1;
                    int endBracket = -1;
                    for (int i = 0; i < simplifiedFilters.size(); i++) {
                        FilterCondition condition = simplifiedFilters.get(i);
                        if (condition.depth > 0) {
                            startBracket = i;
                        }
                        if (condition.closeBrackets > 0) {
                            endBracket = i;
                        }
                        if (startBracket >= 0 && endBracket >= 0) {
                            break;
                        }
                    }

                    if (startBracket >= 0 && endBracket >= 0) {
                        simplifiedFilters = collapseTerms(simplifiedFilters, startBracket, endBracket);
                    } else {
                        // all brackets have been resolved
                        break;
                    }
                }

                // there should now be only one term
                ArrayList<FilterCondition> finalFilter = collapseTerms(simplifiedFilters, 0, simplifiedFilters.size() - 1);
                if (finalFilter.size() > 1) {
                    throw(new Exception("logic error: couldn't simplify filter conditions"));
                } else {
                    if (finalFilter.get(0).matched) {
                        // the whole thing matched, our job is done
                        return(true);
                    }
                }
            }

			// no matches anywhere
			return false;
		}

		return false;
	}

    /**
     * Same as the four-argument form, with non-person recipients rejected when a source filter
     * exists.
     */
    public static ActionErrors checkReportAccess(ReportWrapperBean rwb, 
        ArrayList<PersonSearchBean> lst, Map<PersonSearchBean,String> returnMap) {

        return checkReportAccess(rwb, lst, returnMap, false);
    }


	/**
	 * Fills returnMap with NOACCESS, SOURCEFILTER or OK for each person, clearing it first.
	 * Returns null on success, or a generic error.process on any exception, in which case
	 * returnMap may be partly filled. With a source filter on the report or any subreport,
	 * non-PERSON recipients get SOURCEFILTER unless recipientOKwithNonPersonSourceFilter is set.
	 */
	public static ActionErrors checkReportAccess(ReportWrapperBean rwb, 
        List<PersonSearchBean> lst, Map<PersonSearchBean,String> returnMap,
        boolean recipientOKwithNonPersonSourceFilter) {

		DBAction action = null;

		log.debug("Entering checkReportAccess()");

		try {
			action = new DBAction();

			returnMap.clear();

			boolean hasSourceFilter = false;

			// first see if the root report has an access filter
			if (rwb.getReportHeader().getAccessFilterCode() != null &&
				rwb.getReportHeader().getAccessFilterCode().trim().length() > 0) {

				hasSourceFilter = true;
			}

			// see if any of the subreports have an access filter. 
			// The recipient may receive the report but not the 
			// subreports.
			ReportWrapperBean subReport = null;

			for (ReportAssociateBean rab : rwb.getSubQueryList()) {
				// Every child report id must be present in getRelatedReports, otherwise the lookup
				// fails and the whole check returns an error.
				subReport = rwb.getRelatedReports().get(rab.getChildReportId());
				if (subReport.getReportHeader().getAccessFilterCode() != null && 
					subReport.getReportHeader().getAccessFilterCode().trim().length() > 0) {

					hasSourceFilter = true;
					break;
				}
			}

			for (PersonSearchBean person : lst) {
				if (!hasReportAccess(action, person, rwb)) {
					returnMap.put(person, "NOACCESS");
				} else if (hasSourceFilter && !"PERSON".equals(person.getSubjectType()) 
                    && !recipientOKwithNonPersonSourceFilter) {
					// having a source filter means only person recipients
					// may receive the broadcast
					returnMap.put(person, "SOURCEFILTER");
				} else {
					returnMap.put(person, "OK");
				}
			}
		} catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();

			ActionErrors err = new ActionErrors();
			err.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"));
			return err;
		}  finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				log.error(e);
			} 
		}

		log.debug("checkReportAccess() completed successfully");

		return null;
	}

	/**
	 * Same as emailReportWithAccess3 without drill-down state in the fresh-report URL.
	 */
	private BroadcastProcessResult emailReport(DBAction action, ReportWrapperBean rwb,
		ReportBroadcastBean rbb, Collection<PersonSearchBean> lst, 
		boolean sendURL, String localeCode, PersonSearchBean fromPerson,
		ServletContext servletContext, String subjectTag, boolean includeSummaryAndChart, boolean stopOnFailure,
		Integer sourceIpPerson, String pageReportState, Integer contextIpOrg) throws ActionErrorsException  {

		return emailReportWithAccess3(action, rwb, rbb, lst, sendURL, localeCode, fromPerson, 
			servletContext, subjectTag, includeSummaryAndChart, stopOnFailure, sourceIpPerson,  pageReportState, contextIpOrg, false);
	}

	/**
	 * If action is passed in, the caller owns the transaction and the connection: nothing here
	 * commits or disconnects it. Otherwise one is created, committed twice and disconnected in
	 * finally. A report whose status is not OPEN returns an unsuccessful result without sending
	 * anything.
	 */
	private BroadcastProcessResult emailReportWithAccess3(DBAction action, ReportWrapperBean rwb,
		ReportBroadcastBean rbb, Collection<PersonSearchBean> lst, 
		boolean sendURL, String localeCode, PersonSearchBean fromPerson,
		ServletContext servletContext, String subjectTag, boolean includeSummaryAndChart, boolean stopOnFailure,
		Integer sourceIpPerson, String pageReportState, Integer contextIpOrg, boolean includeDrilldown) throws ActionErrorsException  {

		boolean externalAction = (action != null);

		log.debug("Entering emailReportWithAccess()");

		ActionErrors errors = null;

		try {
			if (!externalAction) {
				action = new DBAction();
			}

			if (!"OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {
				return new BroadcastProcessResult(false);
			}

			// eliminate duplicate email addresses
			Map<String,PersonSearchBean> uniqueRecipientMap = new HashMap<String,PersonSearchBean>();
			PersonSearchBean psb = null;
			for (PersonSearchBean person : lst) {
				psb = uniqueRecipientMap.get(person.getEmailAddress());

				if (psb != null && "PERSON".equals(person.getSubjectType())) {
					// prefer person objects over other recipients with the same address
					psb = null;
				} 

				if (psb == null) {
					uniqueRecipientMap.put(person.getEmailAddress(), person);
				}
			}	

			Collection<PersonSearchBean> uniqueRecipientList = uniqueRecipientMap.values();
			
			boolean hasSourceFilter = false;

			// first see if the root report has an access filter
			if (rwb.getReportHeader().getAccessFilterCode() != null &&
				rwb.getReportHeader().getAccessFilterCode().trim().length() > 0) {

				hasSourceFilter = true;
			}

			// see if any of the subreports have an access filter. 
			// The recipient may receive the report but not the 
			// subreports.
			ReportWrapperBean subReport = null;
			for (ReportAssociateBean rab : rwb.getSubQueryList()) {
				subReport = rwb.getRelatedReports().get(rab.getChildReportId());
				if (subReport.getReportHeader().getAccessFilterCode() != null && 
					subReport.getReportHeader().getAccessFilterCode().trim().length() > 0) {

					hasSourceFilter = true;
					break;
				}
			}

			ReportInstanceBean storedInstance = null;

			// A LIST broadcast with a data filter id other than Const.ZERO takes its bookmark from
			// that id, overriding pageReportState.
			if ("LIST".equals(rbb.getRecipientSourceCode()) &&
				rbb.getDataFilterId() != null && !Const.ZERO.equals(rbb.getDataFilterId())) {
	
				// a list broadcast carries its own data filter bookmark
				storedInstance = BookmarkProcess.loadBookmarkById(action, rbb.getDataFilterId());
			}

			// if the bookmark is already set then the above process overrides whatever is coming in. otherwise
			// see if we were passed a bookmark to override the incoming report object
			if (storedInstance == null && pageReportState != null) {
				if (pageReportState.startsWith("BOOKMARK|") || 
					pageReportState.startsWith("SNAPSHOT|")) {

					Integer bmReportInstanceId = null;
					try {
						// Both prefixes are nine characters long, so one substring serves either,
						// e.g. "SNAPSHOT|42" gives 42. A non-numeric suffix leaves the id null,
						// and the report is then reloaded from scratch further down.
						bmReportInstanceId = Integer.valueOf(pageReportState.substring("BOOKMARK|".length()));
					} catch (Exception e) {
						// ignore
					}

					if (bmReportInstanceId != null) {
						ReportInstanceBean bmbean = BookmarkProcess.loadBookmarkById(action, bmReportInstanceId);
						// A bookmark belonging to another report is ignored.
						if (bmbean != null && bmbean.getReportId().equals(rwb.getReportHeader().getReportId())) {
							storedInstance = bmbean;
						}
					}
				}
			}

			Integer myIpOrg = Const.UNO;
			String externalRunURL = null;

			if (storedInstance != null) {
				// copy the instance into the rwb
				if ("SNAPSHOT".equals(storedInstance.getReportStatusCode())) {
					// show the snapshot exactly
					rwb.setNextRunInstance(storedInstance.getReportInstanceId());
				} else {
					// if the stored instance is a bookmark then recall the report and add the prompt filters / exclusions, etc.
					Map<Integer,ReportWrapperBean> relatedMap = rwb.getRelatedReports();

					Integer reportId = rwb.getReportHeader().getReportId();
					// rwb now refers to a freshly loaded report with the bookmark applied. The
					// related reports are carried over from the incoming object, which is itself
					// left unchanged.
					rwb = new ReportWrapperBean(rwb.getContextIpOrg());
					
					errors = MIReportProcess.loadReport(null, reportId, rwb);
					if (errors != null) {
						throw(new ActionErrorsException(errors));
					}

					errors = BookmarkProcess.setupReportForBookmark(null, rwb, storedInstance.getReportInstanceId());
					
					if (errors != null) {
						throw(new ActionErrorsException(errors));
					}

					rwb.setRelatedReports(relatedMap);
				}

				externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, false, storedInstance);
			} else if ("CURRENT".equals(pageReportState)) {
				// use the current report state as-is
				boolean drilldown = "DRILLDOWN".equals(rwb.getReportHeader().getDrillCode()) &&
					rwb.getDrillDownMap().size() > 0;
				boolean drillAnywhere = "DRILLANYWHERE".equals(rwb.getReportHeader().getDrillCode()) &&
						rwb.getDrillAnywhereObject() != null;

				// A bookmark is only created for LINK broadcasts of a report that can actually
				// drill. Otherwise the URL carries the current state directly.
				if (!(drilldown || drillAnywhere) || !"LINK".equals(rbb.getBroadcastCode())) {
					externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, true, null);
				} else {
					// if can drill then create a bookmark so that the user can 
					// drill down

					// use the fromPerson if it is a person, otherwise the currently
					// logged on user, otherwise sysadmin

					Integer ownerId = null;

					// fromPerson must not be null here.
					if ("PERSON".equals(fromPerson.getSubjectType())) {
						ownerId = fromPerson.getIpPerson();
					}

					if (ownerId == null) {
						i4RequestRegistry reg = i4RequestRegistry.getInstance();
					
						com.brinorix.data.SessionBean sb = reg.getCurrentSessionBean();
						if (sb != null && sb.isLoggedOn() && sb.getPrsnBean() != null) {
							ownerId = sb.getPrsnBean().getIpPerson();
						}
					}

					if (ownerId == null) {
						ownerId = ((SystemUtil)BOFinder.getInstance().find(SystemUtil.class)).getSysAdminId(action);
					}

					ReportInstanceBean newStoredInstance = BookmarkProcess.createBookmark(action, rwb, rwb.getReportHeader().getReportName(), null, 
						true, null, contextIpOrg, ownerId, "DISTRIBUTEBOOKMARK", true);

					externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, false, newStoredInstance);
				}
			} else {
				// else crack the report wide open and let them start from scratch
				// on the report page linked in the broadcast
				Map<Integer,ReportWrapperBean> relatedMap = rwb.getRelatedReports();

				Integer reportId = rwb.getReportHeader().getReportId();

				// Prompts are captured before the reload wipes them, and restored only when
				// includeDrilldown is set.
				Map<Integer, ReportFilterBean> prompts = new HashMap<Integer, ReportFilterBean>();

				if (includeDrilldown) {
					for (ReportFilterBean fltr : rwb.getPromptFilters()) {
						prompts.put(fltr.getFilterId(), fltr);
					}
				}
				
				rwb = new ReportWrapperBean(rwb.getContextIpOrg());

				errors = MIReportProcess.loadReport(null, reportId, rwb);
				if (errors != null) {
					throw(new ActionErrorsException(errors));
				}
				rwb.resetPromptFilters();
				rwb.setDrillDownMap(null);
				rwb.resetDrillAnywhereObject();
				rwb.setRelatedReports(relatedMap);

				for (ReportFilterBean fltr : prompts.values()) {
					rwb.setPromptFilter(fltr);
				}

				externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, includeDrilldown, null);
			}

			// Commits work done so far, such as a bookmark created above, before the per-recipient
			// processing that links to it.
			if (!externalAction) {
				action.commit();
			}

			List<BroadcastResult> results = new ArrayList<BroadcastResult>();
			Map<PersonSearchBean,Email> emails = new HashMap<PersonSearchBean,Email>();

			boolean success = true;

			LinkedList<Thread> runnables = new LinkedList<Thread>();

			Map<PersonSearchBean, ReportWrapperBean> reportList = new HashMap<PersonSearchBean, ReportWrapperBean>();

			BroadcastContext bc = new BroadcastContext();
			bc.setRhb(rwb.getReportHeader());
			bc.setRbb(rbb);

			for (PersonSearchBean recipient : uniqueRecipientList) {
				if (!hasReportAccess(action, recipient, rwb)) {
					results.add(new EmailBroadcastResult(BroadcastResultType.USER_NO_ACCESS, recipient));
					success = false;
				} else if (!recipient.isActiveOrEmailEnabled()) {
					results.add(new EmailBroadcastResult(BroadcastResultType.INACTIVE_USER, recipient));
					success = false;
				} else {
					// Each recipient gets a separately loaded report, so per-recipient access
					// filtering does not affect the others. The shared prompt, drill and snapshot
					// state is then copied in.
					ReportWrapperBean userRwb = MIReportProcess.loadReport(action, rwb.getReportHeader().getReportId());
					// keep the context ipOrg
					userRwb.setContextIpOrg(rwb.getContextIpOrg());

					if (errors != null) {
						throw(new ActionErrorsException(errors));
					}

					userRwb = loadRelatedReports(userRwb, action);

					reportList.put(recipient, userRwb);

					for (ReportFilterBean fltr : rwb.getPromptFilters()) {
						userRwb.setPromptFilter(fltr);
					}

					for (ReportFilterBean fltr : rwb.getParamPromptFilters()) {
						userRwb.setParamPromptFilter(fltr);
					}

					userRwb.setDrillDownMap(rwb.getDrillDownMap());
					userRwb.copyDrillAnywhereObject(rwb);

					userRwb.setSnapshots(rwb.getSnapshots());
					userRwb.setNextRunInstance(rwb.getNextRunInstance());					

					ReportBroadcastThread rbt = new ReportBroadcastThread(this, rbb, recipient, userRwb, hasSourceFilter, results, emails,
						 contextIpOrg, fromPerson, includeSummaryAndChart, localeCode, subjectTag, servletContext, sendURL,  externalRunURL, bc);
					runnables.add(rbt);
				}
			}

			// prepare the email for each recipient
			int threadLimit = Runtime.getRuntime().availableProcessors();
			// run() executes each broadcast thread's work on the current thread, one recipient
			// after another. The inner loop then polls every 100 ms while activeThreads is at or
			// above the processor count.
			for (Thread t : runnables) {
				t.run();
				while (activeThreads >= threadLimit) {
					Thread.sleep(100);
				}
			}

			// wait until no broadcast threads are active
			while (activeThreads > 0) {
				Thread.sleep(100);
			}
			
			// Any failure recorded while preparing emails also makes the overall result
			// unsuccessful.
			if (success) {
				for (BroadcastResult result : results) {
					if (!result.isSuccess()) {
						success = false;
						break;
					}
				}
			}

			// With stopOnFailure, one preparation failure means no email is sent at all.
			if (stopOnFailure && !success) {
				return new BroadcastProcessResult(false, results);
			}

			Integer textId = null;

			Email email = null;

			// Only recipients whose email was prepared are sent to. Those rejected above have a
			// result but no email.
			for (PersonSearchBean recipient : emails.keySet()) {
				ReportWrapperBean userRwb = reportList.get(recipient);

				email = emails.get(recipient);
			
				BroadcastResult result = sendReportBroadcastEmail(email, action, rwb, recipient, fromPerson, rbb, sourceIpPerson);
				if (!result.isSuccess()) {
					success = false;
				}
				
				results.add(result);

				if (stopOnFailure && !success) {
					break;
				}

				// Events are recorded only when stopOnFailure is off and this send succeeded.
				if (!stopOnFailure && result.isSuccess()) {
						
					// The email text is stored once per call and shared by all events. If saving
					// fails, textId stays null and the save is tried again for the next recipient.
					if (textId == null) {
						TextProcess tp = new TextProcess();

						TextEntityBean teb = new TextEntityBean();
						teb.setSourceId(rbb.getBroadcastId());
						teb.setSourceTypeCode("RPTBROADCAST");
						teb.setIpOrg(myIpOrg);
						teb.setTextTypeCode("EMAIL");
						teb.setSubjectLine(rbb.getSubjectLine());
						// the stored subject line is limited to 256 characters
						if (teb.getSubjectLine().length() > 256) {
							teb.setSubjectLine(teb.getSubjectLine().substring(0, 256));
						}
						teb.setAccessCode("OPEN");

						String bodyText = rbb.getBodyText();
						if (bodyText == null) {
							bodyText = "";
						}

						ActionErrors storeErrors = tp.saveText(action, null, bodyText, teb);
						if (storeErrors == null) {
							textId = teb.getTextId();
						}
					}

					List<KeyValuePair> lstKVP = new ArrayList<KeyValuePair>();
					lstKVP.add(new KeyValuePair("reportId", rwb.getReportHeader().getReportId()));
					lstKVP.add(new KeyValuePair("reportName", rwb.getReportHeader().getReportName()));
					lstKVP.add(new KeyValuePair("broadcastId", rbb.getBroadcastId()));
					lstKVP.add(new KeyValuePair("subject", rbb.getSubjectLine()));
					lstKVP.add(new KeyValuePair("recipientType", recipient.getSubjectType()));
					// EMAIL recipients are identified by address, and all others by ipPerson.
					if ("EMAIL".equals(recipient.getSubjectType())) {
						lstKVP.add(new KeyValuePair("emailAddress", recipient.getEmailAddress()));
					} else {
						lstKVP.add(new KeyValuePair("ipPerson", recipient.getIpPerson()));
					}

					// The summary and chart images are optional. Failures are swallowed so the
					// event is still created.
					try {
						Integer summaryId = MIReportSummaryProcess.saveRptSummaryPreview(action, userRwb, contextIpOrg, null);
						if (summaryId != null) {
							lstKVP.add(new KeyValuePair("ReportSummaryImageId", summaryId));
						}
					} catch (Exception e) {
						// no-op: simply don't add the image
					}

					try {
						Integer chartId = ChartSummaryGenerator.saveSimpleChart(action, userRwb, contextIpOrg);

						if (chartId != null) {
							lstKVP.add(new KeyValuePair("ReportSimpleChartImageId", chartId));
						}	
					} catch (Exception e) {
						// no-op: simply don't add the image
					}

					EventManager.createEvent(action, "REPORT", "RPTBROADCASTSENT", lstKVP, recipient.getIpPerson(), textId, rbb.getBroadcastId(), null, rwb.getReportHeader().getReportId());
				}
			}

			if (!externalAction) {
				action.commit();
			}

			log.debug("emailReportWithAccess() completed successfully");

			return new BroadcastProcessResult(success, results);

		} catch (ActionErrorsException e) {
			throw(e);
        } catch (Exception e) {
           ActionErrorsException aee = null;
            
            log.error("Error sending report: " + e, e);

            aee = new ActionErrorsException(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"));

            throw(aee);
        } finally {
            try {
                // Only a connection created in this method is closed.
                if (!externalAction && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            } 
        }
	}
}
