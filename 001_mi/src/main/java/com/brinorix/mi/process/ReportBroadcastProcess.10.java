package com.brinorix.mi.process;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.ReportBroadcastEditModel;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONObject;

/**
 * Process for functions for ReportBroadcastBean-related data.
 */
public class ReportBroadcastProcess
	implements ReportBroadcastThreadCallback {

// logging

/**
 * Reference to the logging category for this class, for use
 * by direct calls to logging methods.
 */
	static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

//-----------------------------------------------------------------------------

/**
 * Save the given broadcast of a report from the Report Broadcast Edit model.
 * The given report bean is used to get the appropriate source (timezone)
 * for the functions involved; the given session is used for current user
 * information.
 * In the event of errors, an exception is thrown; if an active database
 * transaction is passed in, it is not committed.
 *
 * @param action      the current database connection, or null
 * @param reportBean  the model for the report, and its broadcast list
 * @param bean        the model bean for the broadcast
 * @param model       the Report Broadcast Edit model
 * @param session     the current session bean
 *
 * @throws ActionErrorsException for action errors
 */

	public static void saveBroadcast(DBAction action, ReportWrapperBean reportBean,
		BroadcastWrapperBean bean, ReportBroadcastEditModel model,
		SessionBean session)
		throws ActionErrorsException {

		// local variables
		boolean useAction;
		ReportBroadcastBean baseBean;
		ReportBroadcastBean broadcast;
		ReportBroadcastRecipientBean recipient;
		ReportBroadcastRecipientBean entered;
		ReportBroadcastRecipientManager recipientManager;

		ReportAssociateBean association;
		List<ReportBroadcastRecipientBean> enterItemList;
		Map<String,ReportBroadcastRecipientBean> currentItems;
		ReportBroadcastManager manager;
		List<RecipientModel> recipientModels;
		String eventName;

		// null check action
		if (action != null)
			useAction = true;
		else
			useAction = false;

		try {

			// create DB action if necessary, make manager
			if (!useAction)
				action = new DBAction();

			manager = new ReportBroadcastManager();
			recipientManager = new ReportBroadcastRecipientManager();
			ReportAssociateManager associateManager = new ReportAssociateManager();
			ReportAssociateFieldManager assocFieldMngr = new ReportAssociateFieldManager();
			TaskScheduleManager schedManager = new TaskScheduleManager();
			ReportFilterManager rptFltrMngr = new ReportFilterManager();

			// get the current date/time
			Calendar cal = new GregorianCalendar();
			// Both the GMT date and the GMT clock time come from the same calendar, so the start
			// date, start timestamp and last-modified fields agree whatever the server's zone is.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			java.sql.Date today = i4DateTime.getAsSQLDate(cal);

			// if the broadcast is new, assign its initial values
			baseBean = bean.getRbb();
			broadcast = baseBean;
			// A null id marks a new broadcast. Only then are the id, the initial dates and the
			// request type set, so an existing broadcast keeps its SUBSCRIBE or BROADCAST type on
			// later saves.
			if (broadcast.getBroadcastId() == null) {
				// Broadcast ids and the association ids below both come from this one sequence
				// call.
				Integer theID = SeqManager.getNextObjectiveId(action);
				broadcast.setBroadcastId(theID);
				broadcast.setStartDate(today);
				broadcast.setEndDate(Const.HIGH_DATE);
				broadcast.setStartTimestamp(new java.sql.Timestamp(cal.getTimeInMillis()));
				broadcast.setRequestTypeCode(model.isSubscription() ? "SUBSCRIBE" : "BROADCAST");
			}

			broadcast.setReportId(reportBean.getReportId());
			broadcast.setBroadcastTypeCode(model.getBroadcastTypeCode());
			// Each delivery type clears the fields used by the others, so switching type leaves no
			// stale server login or message text behind.
			if ("EMAIL".equals(broadcast.getBroadcastTypeCode())) {
				broadcast.setSubjectLine(model.getBroadcastSubjectLine());
				broadcast.setBodyText(model.getBodyText());
				broadcast.setServerAddress(null);
				broadcast.setServerDirectory(null);
				broadcast.setUserName(null);
				broadcast.setPassword(null);
				broadcast.setFileName(null);
				broadcast.setPriorityCode(null);
			} else if ("TASK".equals(broadcast.getBroadcastTypeCode())) {
				broadcast.setSubjectLine(model.getBroadcastSubjectLine());
				broadcast.setBodyText(model.getBodyText());
				broadcast.setPriorityCode(model.getTaskPriorityCode());
				broadcast.setServerAddress(null);
				broadcast.setServerDirectory(null);
				broadcast.setUserName(null);
				broadcast.setPassword(null);
				broadcast.setFileName(null);
			} else if ("FTP".equals(broadcast.getBroadcastTypeCode())) {
				broadcast.setServerAddress(model.getServerHost());
				broadcast.setServerDirectory(model.getServerDirectory());
				broadcast.setUserName(model.getUsername());
				broadcast.setPassword(model.getPassword());
				broadcast.setFileName(model.getFilename());
				// For FTP the subject line stores the append-date flag as "YES" or "NO", not a
				// subject.
				broadcast.setSubjectLine((model.isFilenameAppendDate() ? "YES" : "NO"));
				broadcast.setBodyText(null);
				broadcast.setPriorityCode(null);
			}
			broadcast.setBroadcastCode(model.getFormat());
			broadcast.setIpLastModifier(session.getPrsnBean().getIpPerson());
			broadcast.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
			broadcast.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
			broadcast.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));

			// With a report as recipient source, the first recipient's id becomes the data filter
			// id, and that id is the child report of the association below. An empty list clears
			// it.
			if ("EMAIL".equals(broadcast.getBroadcastTypeCode()) && model.isAdvancedReportSource()) {
				broadcast.setRecipientSourceCode("REPORT");
				broadcast.setFilterSourceCode("REPORT");

				List<RecipientModel> reportRecipientsTemp = model.getRecipients();
				if (reportRecipientsTemp.isEmpty()) {
					broadcast.setDataFilterId(null);
				} else {
					RecipientModel recModel = reportRecipientsTemp.get(0);
					broadcast.setDataFilterId(recModel.getRecipientId());
				}
			} else {
				broadcast.setRecipientSourceCode("LIST");
				broadcast.setFilterSourceCode(null);

				if (reportBean.hasPromptFilters()) {
					String filterValueOption = model.getFilterValueOption();
					// "CURRENT" creates a fresh bookmark of the report's current prompt state on
					// every save.
					if ("CURRENT".equals(filterValueOption)) {
						broadcast.setDataFilterId(BookmarkProcess.createBookmark(action,
							reportBean,
						  "Broadcast Bookmark", "Broadcast Bookmark - "+reportBean.getReportHeader().getReportName(),
							true, null, session.getPersonSearchIpOrg(), session.getPrsnBean().getIpPerson(), "BROADCASTBOOKMARK", false).getReportInstanceId());
					} else if (filterValueOption != null && filterValueOption.startsWith("BOOKMARK|")) {
						// "BOOKMARK|" is 9 characters, so "BOOKMARK|42" yields 42. A non-numeric
						// remainder throws, and the general catch reports it as a save error.
						broadcast.setDataFilterId(Integer.valueOf(filterValueOption.substring(9)));
					} else {
						broadcast.setDataFilterId(null);
					}
				} else {
					broadcast.setDataFilterId(null);
				}
			}

			// delivery rules
			List<ReportFilterBean> rdFilters = new ArrayList<ReportFilterBean>();

			// The rule type stays "NO" unless delivery rules are on and at least one rule filter
			// was supplied. The date field is set whenever the rules are date based, even with no
			// filters.
			String rdRuleType = "NO";
			Integer dateFieldId = null;
			if (model.isDeliveryRules()) {
				List<ReportFilterBean> rdFiltersTemp = bean.getDeliveryRuleFilters();
				if (rdFiltersTemp != null && !rdFiltersTemp.isEmpty()) {
					rdFilters.addAll(rdFiltersTemp);
					rdRuleType = model.getDeliveryRuleTypeCode();
				}

				if (model.isDeliveryRuleDateBased()) {
					dateFieldId = model.getDeliveryRuleDateField();
				}
			}
			broadcast.setDeliveryRuleTypeCode(rdRuleType);
			broadcast.setDateFieldId(dateFieldId);
				
			boolean limitPeriod = model.isSchedulePeriodLimited();
			java.sql.Date start = null;
			java.sql.Date end = null;
			if (limitPeriod) {
				start = model.getScheduleStartDate();
				end = model.getScheduleEndDate();
				// A limited period needs both dates. If either is missing, the broadcast falls
				// back to an open-ended schedule.
				if (start == null || end == null) {
					limitPeriod = false;
				}
			}
			if (limitPeriod) {
				broadcast.setStartDate(start);
				broadcast.setEndDate(end);
			} else {
				// A start date in the future, for example one left from an earlier limited period,
				// is pulled back to today. An earlier start date is kept.
				if (broadcast.getStartDate().after(today))
					broadcast.setStartDate(today);
				broadcast.setEndDate(Const.HIGH_DATE);
			}
				
			Integer failureNotificationGroupId = null;
			if (model.isFailureNotification()) {
				failureNotificationGroupId = model.getFailureNotificationGroupId();
				// A group id of zero means no group was chosen and is treated like null.
				if (Const.ZERO.equals(failureNotificationGroupId))
					failureNotificationGroupId = null;
			}
			if (failureNotificationGroupId == null) {
				broadcast.setStatusNotificationCode("NO");
				broadcast.setIpStatusNotify(null);
			} else {
				broadcast.setStatusNotificationCode("YES");
				broadcast.setIpStatusNotify(failureNotificationGroupId);
			}

			// insert or update?
			eventName = null;
			// A change state of 2 is saved with an insert and 1 with an update; any other value
			// writes nothing. The state is reset after each write so the same bean is not written
			// twice. An unchanged broadcast still goes on to the recipient, schedule and filter
			// steps.
			switch (broadcast.getEBChangeStat()) {
				case 2:
					manager.insertReportBroadcast(action, broadcast);
					broadcast.resetEBChangeStat();
					eventName = "RPTBROADCASTCREATE";
					break;
				case 1:
					manager.updateReportBroadcast(action, broadcast);
					broadcast.resetEBChangeStat();
					eventName = "RPTBROADCASTEDIT";
					break;
			}

			// build the list of recipients to save
			enterItemList = new ArrayList<ReportBroadcastRecipientBean>();
			if ("EMAIL".equals(broadcast.getBroadcastTypeCode())) {
				if (model.isSubscription()) {
					recipient = new ReportBroadcastRecipientBean();
					recipient.setBroadcastId(broadcast.getBroadcastId());
					recipient.setRecipientTypeCode("PERSON");
					recipient.setRecipientId(session.getPrsnBean().getIpPerson());
					recipient.setSubscriptionCode("OPTIONAL");
					enterItemList.add(recipient);
				} else {
					if (model.isAdvancedReportSource()) {
						// the recipient report is held as a ReportAssociate bean tied to the broadcast
						association = associateManager.selectReportAssociateForBroadcast(action, broadcast.getBroadcastId(), broadcast.getReportId());
						// Clearing the recipient report removes the association and its field
						// mappings.
						if (broadcast.getDataFilterId() == null) {
							if (association != null) {
								associateManager.deleteReportAssociate(action, association.getAssociationId());
								assocFieldMngr.deleteReportAssociateFields(action, association.getAssociationId());
								if (eventName == null)
									eventName = "RPTBROADCASTEDIT";
							}
						} else {
							// add the recipient for later comparison first
							recipient = new ReportBroadcastRecipientBean();
							recipient.setBroadcastId(broadcast.getBroadcastId());
							recipient.setRecipientTypeCode("REPORTFILTER");
							recipient.setRecipientId(broadcast.getDataFilterId());
							recipient.setSubscriptionCode("OPTIONAL");
							enterItemList.add(recipient);

							// do we need to insert an association?
							if (association == null) {
								association = new ReportAssociateBean();
								Integer nextId = SeqManager.getNextObjectiveId(action);
								association.setAssociationId(nextId);
								association.setBroadcastId(broadcast.getBroadcastId());
								association.setParentReportId(broadcast.getReportId());
								association.setRltshpTypeCode("BROADCAST");
							}
							// ensure it goes to the right place
							association.setChildReportId(broadcast.getDataFilterId());
							switch (association.getEBChangeStat()) {
								case 2:
									associateManager.insertReportAssociate(action, association);
									association.resetEBChangeStat();
									break;
								case 1:
									associateManager.updateReportAssociate(action, association);
									association.resetEBChangeStat();
									break;
							}

							// rebuild the association fields from the report filters;
							// filters without a selection are skipped
							assocFieldMngr.deleteReportAssociateFields(action, association.getAssociationId());
							ReportAssociateFieldBean assocField;
							List<JSONObject> filtersList  = model.getReportFilters();
							for (JSONObject fltrVal : filtersList) {
								Integer fltr = fltrVal.getInt("filterId");
								Integer value = null;
								try {
									value = fltrVal.getInt("selection");
								} catch (Exception ex) {
									continue;
								}
								assocField = new ReportAssociateFieldBean();
								assocField.setAssociationId(association.getAssociationId());
								assocField.setParentFieldId(fltr);
								assocField.setChildFilterId(value);
								assocField.setSQLWhereClause("FIELD");
								assocFieldMngr.insertReportAssociateField(action, assocField);
								assocField.resetEBChangeStat();
							}

							if (eventName == null)
								eventName = "RPTBROADCASTEDIT";
						}
					} else {
						// remove any report source association tied to the broadcast
						association = associateManager.selectReportAssociateForBroadcast(action, broadcast.getBroadcastId(), broadcast.getReportId());
						if (association != null) {
							associateManager.deleteReportAssociate(action, association.getAssociationId());
							assocFieldMngr.deleteReportAssociateFields(action, association.getAssociationId());
							if (eventName == null)
								eventName = "RPTBROADCASTEDIT";
						}

						// Only here is the recipient list read without a null check; the task
						// subscriber list below may be null.
						Iterator<RecipientModel> it = model.getRecipients().iterator();
						RecipientModel recipientModel;
						while (it.hasNext()) {
							recipientModel = it.next();
							recipient = new ReportBroadcastRecipientBean();
							recipient.setBroadcastId(broadcast.getBroadcastId());
							recipient.setRecipientTypeCode(recipientModel.getSubjectType());
							if ("EMAIL".equals(recipient.getRecipientTypeCode()))
								recipient.setEmailAddress(recipientModel.getEmailAddress());
							else
								recipient.setRecipientId(recipientModel.getRecipientId());
							enterItemList.add(recipient);
						}
					}
				}
			} else if ("TASK".equals(broadcast.getBroadcastTypeCode())) {
				// Task recipients are told apart by subscription code: REQUESTOR, ASSIGNEE and
				// NOTIFY for subscribers.
				RecipientModel recipientModel = model.getTaskRequestor();
				if (recipientModel != null) {
					recipient = new ReportBroadcastRecipientBean();
					recipient.setBroadcastId(broadcast.getBroadcastId());
					recipient.setRecipientTypeCode(recipientModel.getSubjectType());
					recipient.setRecipientId(recipientModel.getRecipientId());
					recipient.setSubscriptionCode("REQUESTOR");
					enterItemList.add(recipient);
				}
				recipientModel = model.getTaskAssignee();
				if (recipientModel != null) {
					recipient = new ReportBroadcastRecipientBean();
					recipient.setBroadcastId(broadcast.getBroadcastId());
					recipient.setRecipientTypeCode(recipientModel.getSubjectType());
					recipient.setRecipientId(recipientModel.getRecipientId());
					recipient.setSubscriptionCode("ASSIGNEE");
					enterItemList.add(recipient);
				}
				recipientModels = model.getTaskSubscribers();
				if (recipientModels != null) {
					Iterator<RecipientModel> it = recipientModels.iterator();
					RecipientModel recipientModel2;
					while (it.hasNext()) {
						recipientModel2 = it.next();
						recipient = new ReportBroadcastRecipientBean();
						recipient.setBroadcastId(broadcast.getBroadcastId());
						recipient.setRecipientTypeCode(recipientModel2.getSubjectType());
						recipient.setRecipientId(recipientModel2.getRecipientId());
						recipient.setSubscriptionCode("NOTIFY");
						enterItemList.add(recipient);
					}
				}
			}

			// current recipients list to compare
			List<ReportBroadcastRecipientBean> recipients = recipientManager.selectReportBroadcastRecipients(action, broadcast.getBroadcastId());
			// Existing recipients are keyed as type|id|subscription, or type|address|subscription
			// for EMAIL, so a person with id 15 on OPTIONAL gives "PERSON|15|OPTIONAL". A null
			// subscription code leaves a trailing "|" ("PERSON|15|").
			currentItems = new HashMap<String,ReportBroadcastRecipientBean>();
			Iterator<ReportBroadcastRecipientBean> it = recipients.iterator();
			String key;
			while (it.hasNext()) {
				recipient = it.next();
				if ("EMAIL".equals(recipient.getRecipientTypeCode()))
					key = recipient.getRecipientTypeCode()+"|"+recipient.getEmailAddress();
				else
					key = recipient.getRecipientTypeCode()+"|"+recipient.getRecipientId();
				key += "|";
				if (recipient.getSubscriptionCode() != null)
					key += recipient.getSubscriptionCode();
				currentItems.put(key, recipient);
			}

			// Keys here must be built exactly as above. Otherwise no entered recipient would
			// match, and each save would insert every recipient and delete all the old ones. A
			// match is only removed from the map, so unchanged recipients are not rewritten.
			it = enterItemList.iterator();
			while (it.hasNext()) {
				entered = it.next();
				if ("EMAIL".equals(entered.getRecipientTypeCode()))
					key = entered.getRecipientTypeCode()+"|"+entered.getEmailAddress();
				else
					key = entered.getRecipientTypeCode()+"|"+entered.getRecipientId();
				key += "|";
				if (entered.getSubscriptionCode() != null)
					key += entered.getSubscriptionCode();
				if (currentItems.containsKey(key)) {
					currentItems.remove(key);
				} else {
					recipientManager.insertReportBroadcastRecipient(action, entered);
					entered.resetEBChangeStat();
					if (eventName == null)
						eventName = "RPTBROADCASTEDIT";
				}
			}

			// anything not found in the initial must be deleted
			Collection<ReportBroadcastRecipientBean> deleted = currentItems.values();
			// Whatever is left in the map was not entered this time and is deleted. EMAIL
			// recipients carry an address instead of an id, so they go through their own delete
			// call.
			it = deleted.iterator();
			while (it.hasNext()) {
				recipient = it.next();
				if ("EMAIL".equals(recipient.getRecipientTypeCode()))
					recipientManager.deleteReportBroadcastRecipientEmailType(action, recipient);
				else
					recipientManager.deleteReportBroadcastRecipient(action, recipient);

				if (eventName == null)
					eventName = "RPTBROADCASTEDIT";
			}

			// see if we have a schedule for the broadcast
			String schedSubjectCode = "BROADCAST";
			String schedUnitCode = "BROADCASTID";
			List<TaskScheduleBean> schedules = schedManager.selectTaskSchedules(action, schedSubjectCode, schedUnitCode, broadcast.getBroadcastId());
			TaskScheduleBean thisSchedule = null;
			// With no schedule a new switched-on one is built. If several exist, only the first is
			// used.
			if (schedules.isEmpty()) {
				thisSchedule = new TaskScheduleBean();
				thisSchedule.setIpOrg(session.getPersonSearchIpOrg());
				thisSchedule.setScheduleSubjectCode(schedSubjectCode);
				thisSchedule.setScheduleUnitCode(schedUnitCode);
				thisSchedule.setScheduleUnitId(broadcast.getBroadcastId());
				thisSchedule.setScheduleIsOn(true);
			} else {
				thisSchedule = schedules.get(0);
			}
			// Frequency settings are read in the report source's local timezone.
			applyFrequencyScheduleModel(thisSchedule, model.getSchedule(), reportBean.getSource().getLocalTimezoneCode());

			switch (thisSchedule.getEBChangeStat()) {
				case 2:
					schedManager.insertTaskSchedule(action, thisSchedule);
					thisSchedule.resetEBChangeStat();
					if (eventName == null)
						eventName = "RPTBROADCASTEDIT";
					break;
				case 1:
					schedManager.updateTaskSchedule(action, thisSchedule);
					thisSchedule.resetEBChangeStat();
					if (eventName == null)
						eventName = "RPTBROADCASTEDIT";
					break;
			}

			List<ReportFilterBean> oldFilters = new ArrayList<ReportFilterBean>();
			// Any load errors abort the save before commit, so a connection opened here is
			// disconnected without committing.
			ActionErrors processErrors = loadBroadcastFilters(action, broadcast, oldFilters);
			if (processErrors != null) {
				throw new ActionErrorsException(processErrors);
			}

			// Old filters are keyed by id. Any id still in the map after the rule filters are
			// processed is deleted below.
			Map<Integer, ReportFilterBean> fltrs = new HashMap<Integer, ReportFilterBean>();
			Iterator<ReportFilterBean> filtersIter = oldFilters.iterator();
			ReportFilterBean filterBean;
			while (filtersIter.hasNext()) {
				filterBean = filtersIter.next();
				fltrs.put(filterBean.getFilterId(), filterBean);
			}

			filtersIter = rdFilters.iterator();
			while (filtersIter.hasNext()) {
				filterBean = filtersIter.next();

				// Each rule filter is stamped with this report and broadcast before saving, so
				// filters on a new broadcast get its fresh id.
				filterBean.setReportId(reportBean.getReportId());
				filterBean.setBroadcastId(broadcast.getBroadcastId());
				switch (filterBean.getEBChangeStat()) {
					case 2:
						rptFltrMngr.insertReportFilter(action, filterBean);
						filterBean.resetEBChangeStat();
						if (eventName == null)
							eventName = "RPTBROADCASTEDIT";
						break;
					case 1:
						rptFltrMngr.updateReportFilter(action, filterBean);
						filterBean.resetEBChangeStat();
						if (eventName == null)
							eventName = "RPTBROADCASTEDIT";
						break;
				}

				// used
				fltrs.remove(filterBean.getFilterId());
			}

			// these are unused
			for (ReportFilterBean unusedFilter : fltrs.values()) {
				rptFltrMngr.deleteReportFilter(action, unusedFilter);
				if (eventName == null)
					eventName = "RPTBROADCASTEDIT";
			}

			// update the lists in the report bean
			reportBean.setBroadcastList(
				manager.selectReportBroadcastsByReportId(
					action, reportBean.getReportId(), "BROADCAST", session.getPersonSearchIpOrg() ) );
			reportBean.setSubscriptionMap(
				manager.selectReportBroadcastSubscriptions(action, reportBean.getReportId()));

			// new event
			if (eventName != null) {
				// event parameters
				Map<String,Object> eventParams = new HashMap<String,Object>();
				eventParams.put("report", broadcast.getReportId());
				eventParams.put("broadcastId", broadcast.getBroadcastId());

				// create this event
				MIReportProcess.createEvent(
					action, "REPORT", eventName, eventParams, session.getPrsnBean().getIpPerson(),
					broadcast.getReportId(), broadcast.getBroadcastId(), broadcast.getReportId() );
			}

			// commit transaction if necessary
			if (!useAction)
				action.commit();

		} catch (ActionErrorsException e) {
			// Action errors pass through unchanged. Any other exception is logged and replaced by
			// the generic save error.
			throw e;
		} catch (Exception e) {
			log.error("Error: "+e, e);
			throw new ActionErrorsException(
				"org.apache.struts.action.GLOBAL_MESSAGE",
				new ActionError("error.process.save"), e);
		} finally {
			// disconnect action if necessary
			try {
				// Only a connection opened here is disconnected. A failure on disconnect is
				// logged, not thrown, so it cannot hide an earlier exception.
				if (!useAction && action != null)
					action.disconnect();
			} catch (Exception e) {
				log.error("Error: "+e, e);
			}
		}

	} // end of saveBroadcast() general model-based save method

//-----------------------------------------------------------------------------

	/**
	 * Add a recipient to the given broadcast, if not already existing and
	 * not a server-based (FTP) broadcast.  In the event of errors, action
	 * errors are thrown.
	 *
	 * @param action             the current database connection, or null
	 * @param broadcastId        the identifier of the broadcast
	 * @param subjectType        the type of recipient
	 * @param subjectId          the specific identifier of the recipient
	 * @param subscriptionCode   the subscription state of the recipient
	 *
	 * @throws ActionErrorsException for action errors
	 */

	public static void addBroadcastRecipient( DBAction action,
		Integer broadcastId, String subjectType, Integer subjectId,
		String subscriptionCode )
		throws ActionErrorsException {

		// local variables
		boolean useAction;
		ReportBroadcastBean broadcast;
		ReportBroadcastRecipientBean recipient;
		ReportBroadcastRecipientManager recipientManager;
		ReportBroadcastManager broadcastManager;

		// null check action
		if (action != null)
			useAction = true;
		else
			useAction = false;

		try {

			// create DB action if necessary, make manager
			if (!useAction)
				action = new DBAction();

			recipientManager = new ReportBroadcastRecipientManager();
			broadcastManager = new ReportBroadcastManager();

			// get the broadcast bean
			broadcast = broadcastManager.selectReportBroadcast(action,
				broadcastId);
			// FTP broadcasts take no recipients. The early return writes nothing, and finally
			// still disconnects a connection opened here.
			if ("FTP".equals(broadcast.getBroadcastTypeCode()))
				return;

			// make sure the recipient is not already on the list
			List<ReportBroadcastRecipientBean> recipients =
				recipientManager.selectReportBroadcastRecipients(action,
				broadcastId);
			Iterator<ReportBroadcastRecipientBean> it = recipients.iterator();
			while (it.hasNext()) {
				recipient = it.next();
				// Existing recipients are matched on type and id only, not on subscription code,
				// so a different code for the same recipient is not added. A null subjectType or
				// subjectId throws and is reported as a save error.
				if (subjectType.equals(recipient.getRecipientTypeCode())
					&&
					subjectId.equals(recipient.getRecipientId())) {
					return; // not added
				}
			}

			// insert the record
			recipient = new ReportBroadcastRecipientBean();
			recipient.setBroadcastId(broadcastId);
			recipient.setRecipientTypeCode(subjectType);
			recipient.setRecipientId(subjectId);
			recipient.setSubscriptionCode(subscriptionCode);

			recipientManager.insertReportBroadcastRecipient(action, recipient);

			// commit transaction if necessary
			if (!useAction)
				action.commit();

		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: "+e, e);
			throw new ActionErrorsException(
				"org.apache.struts.action.GLOBAL_MESSAGE",
				new ActionError("error.process.save"), e);
		} finally {
			// disconnect action if necessary
			try {
				if (!useAction && action != null)
					action.disconnect();
			} catch (Exception e) {
				log.error("Error: "+e, e);
			}
		}
	} // end of addBroadcastRecipient() method

} // end of ReportBroadcastProcess class
