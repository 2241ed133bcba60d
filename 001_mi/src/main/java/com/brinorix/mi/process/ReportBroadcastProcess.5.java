package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastResultBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportBroadcastResultManager;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.EmailBroadcastResult;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.process.TextProcess;
import com.brinorix.report.result.DeliveryRulesTotalCalculator;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.servlet.ServletContext;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Sends reports and storyboards by email on demand, records the outcome for each recipient, and
 * evaluates report access rules and filter conditions.
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {
	static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

	/**
	 * 	Email a report in an adhoc context, that is not as part of a broadcast
	 * 	@param inDB the DBAction to use, or null to create and disconnect one here
	 * 	@param rwb the report to email
	 * 	@param rbb the broadcast details holding the subject line and body text
	 * 	@param vlPerson the people that will be receiving the report
	 *  @param personalReport is this report a personal report?
	 *  @param footer to place in the PDF Report
	 *  @param resultsOnly whether this is results displayed only
	 * 	@return the result of the email operation
	 * 	@throws ActionErrorsException thrown if there is an error accessing the system
	 */
	public BroadcastProcessResult emailReportAdhoc(DBAction inDB, ReportWrapperBean rwb, 
			ReportBroadcastBean rbb, List<PersonSearchBean> vlPerson, boolean personalReport, 
			String contextPath, PersonSearchBean psb, ServletContext ctx, String footer, boolean resultsOnly, 
			String commandType, Integer sendScheduledReportID) throws ActionErrorsException {
		
		//create DB connection
		DBAction inpDB = inDB;
		BroadcastProcessResult bprResult = null;
		
		try{
			//if there is no DB, create the DB
			boolean newDBFlag = false;
			if(inDB == null){
				inpDB = new DBAction();
				newDBFlag = true;
			}
			
			ActionErrors errors = null;

			TextProcess txPro = new TextProcess();				
			//Get the TextEntityBean of the email message body
			TextEntityBean textEntity = new TextEntityBean();
			textEntity.setSubjectLine(rbb.getSubjectLine());
			textEntity.setSourceTypeCode("REPORT");
			textEntity.setSourceId(rwb.getReportHeader().getReportId());
			textEntity.setIpPerson(psb.getIpPerson());
			textEntity.setTextTypeCode("EMAIL");
			
			// The body text is saved first so that its generated text id can be passed to
			// emailReport. If saving reports errors, nothing is sent.
			errors = txPro.saveText(inpDB, null, rbb.getBodyText(), textEntity);
			if(errors != null){
				throw new ActionErrorsException(errors);
			}

			bprResult = emailReport(inpDB, rwb, rbb, vlPerson,
					personalReport, contextPath, psb, ctx, footer, resultsOnly, true,
					textEntity.getTextId(), commandType, sendScheduledReportID);
			
			/**
			 * Save the results off
			 */
			String broadcastRunUUID = UUID.randomUUID().toString();
			// One run UUID and one timestamp are shared by every result row and by the event
			// below, tying them all to this single send.
			Timestamp broastTS = new Timestamp(System.currentTimeMillis());
			
			//log the success information
			List vlReportBroadcastResultBean = new ArrayList();
			if((bprResult.getResults() != null) && (!bprResult.getResults().isEmpty())) {
				for(BroadcastResult broadresult : bprResult.getResults()) {
					ReportBroadcastResultBean rbrb = new ReportBroadcastResultBean();
					// An adhoc send belongs to no scheduled broadcast, so the broadcast id stays
					// null.
					rbrb.setBroadcastId(null);
					rbrb.setBroadcastRunUUID(broadcastRunUUID);
					rbrb.setBroadcastTimestamp(broastTS);
					rbrb.setBroadcastSuccess(broadresult.isSuccess());
					rbrb.setResultCode(broadresult.getResult().name());
					rbrb.setDescription(broadresult.getDisplayMessage());
					rbrb.setReportId(rwb.getReportId());
					// Each per-recipient result is expected to be an EmailBroadcastResult. Any
					// other type throws here and is reported through the catch block.
					PersonSearchBean sendingTo = ((EmailBroadcastResult)broadresult).getPsb();
					rbrb.setRecipientTypeCode(sendingTo.getSubjectType());
					rbrb.setRecipientId(sendingTo.getIpPerson());
					rbrb.setEmailAddress(sendingTo.getEmailAddress());
					
					vlReportBroadcastResultBean.add(rbrb);
				}
			} else {
				// With no per-recipient results, a single summary row records the overall outcome
				// and carries no recipient details.
				ReportBroadcastResultBean rbrb = new ReportBroadcastResultBean();
				rbrb.setBroadcastId(null);
				rbrb.setBroadcastRunUUID(broadcastRunUUID);
				rbrb.setBroadcastTimestamp(broastTS);
				rbrb.setBroadcastSuccess(bprResult.isSuccess());
				rbrb.setDescription(bprResult.getDescription());
				vlReportBroadcastResultBean.add(rbrb);
			}

			//write the results
			ReportBroadcastResultManager rbrMan = new ReportBroadcastResultManager();
			for(Iterator<ReportBroadcastResultBean> iter = vlReportBroadcastResultBean.iterator(); iter.hasNext();){
				ReportBroadcastResultBean curRBR = iter.next();
				rbrMan.insertReportBroadcastResult(inpDB, curRBR);
			}
			
			//Create an Event to source the Broadcast
			EventManager.createEvent(inpDB, "REPORT", "REPORTEMAILED", 
					broadcastRunUUID, psb.getIpPerson(), rwb.getReportId(), null, null, rwb.getReportId());
			
			//commit the data to the db
			if(newDBFlag){
				// Only a connection created here is committed. A caller-supplied one is left for
				// the caller to commit or roll back.
				inpDB.commit();
			}

			return bprResult;
			
			
		}catch (Exception e){
			log.error("Error: " + e);
			e.printStackTrace();
			// Whatever the cause, the caller receives one generic error.process.load message; the
			// original exception only reaches the log.
			ActionErrors err = new ActionErrors();
			err.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			if(err != null) throw new ActionErrorsException(err);
		} finally {
			try {
				//disconnect only if we created the DB Action
				if(inDB == null && inpDB != null) {
					// The connection is disconnected only when this method created it, and this
					// happens even after a failure.
					inpDB.disconnect();
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		return bprResult;
	}

	/**
	 * 	Emailing a dashboard is not supported; this always returns null.
	 * 	@return null
	 * 	@throws ActionErrorsException declared for callers
	 */
	public static BroadcastProcessResult emailDashboard(DBAction inDB, ReportWrapperBean dashboardWrapper, 
			ReportBroadcastBean reportBroadcast, ArrayList<PersonSearchBean> personList, 
			boolean personalDashboard, String contextPath, PersonSearchBean person, ServletContext servletContext, 
			String footer, boolean displayResultsOnly, String commandType, Integer sendScheduledReportID) 
	throws ActionErrorsException {
		return null;
	}

	/**
	 * Email a Storyboard via an adhoc context
	 * 
	 * @param inpDB the DBAction to use
	 * @param storyboard the storyboard to email
	 * @param reportBroadcast the broadcast details holding the subject line and body text
	 * @param personList the people that will be receiving the storyboard
	 * @param context
	 * @param person the person sending the storyboard
	 * @param servletContext
	 * @param footer
	 * @param displayResultsOnly
	 * @param sendStoryboardID
	 * @return the result of the email operation
	 * @throws ActionErrorsException if the email text could not be saved
	 */
	public static BroadcastProcessResult emailStoryboardAdhoc(DBAction inpDB, StoryboardObject storyboard, 
			ReportBroadcastBean reportBroadcast, List<PersonSearchBean> personList, String context, 
			PersonSearchBean person, ServletContext servletContext, String footer, 
			boolean displayResultsOnly, Integer sendStoryboardID) 
	throws ActionErrorsException {
		
		ActionErrors errors = null;

		TextProcess txPro = new TextProcess();				
		//Get the TextEntityBean of the email message body
		TextEntityBean textEntity = new TextEntityBean();
		textEntity.setSubjectLine(reportBroadcast.getSubjectLine());
		textEntity.setSourceTypeCode("STORYBOARD");
		textEntity.setSourceId(storyboard.getStoryboardId());
		textEntity.setIpPerson(person.getIpPerson());
		textEntity.setTextTypeCode("EMAIL");
		
		// The caller owns inpDB; this method neither commits nor disconnects it. If saving the
		// text reports errors, nothing is sent.
		errors = txPro.saveText(inpDB, null, reportBroadcast.getBodyText(), textEntity);
		if(errors != null){
			throw new ActionErrorsException(errors);
		}

		BroadcastProcessResult bpr = emailReportWithAccess2(storyboard, reportBroadcast, personList, context, person,
				servletContext, footer, true, textEntity.getTextId(), sendStoryboardID, inpDB);
		
		return bpr;
	}
    
	/** Checks to see if the provided person has access to this report according to the report header access rules.
	 * @param person the PersonSearchBean to check
	 * @param report the ReportWrapperBean to check
	 * @return true if we have access, false otherwise, using the person provided specifically.
	 */
	private static boolean hasReportAccess(DBAction inpDB, PersonSearchBean person, ReportWrapperBean report) throws Exception {
		// A null report is never accessible.
		if(report == null){
			return false;
		}
		
		// Any security code other than the four handled here falls through to the final branch and
		// refuses access.
		if("NOACCESS".equals(report.getReportHeader().getExternalSecurityCode())){
			//no one has access
			return false;
		}else if ("UNSECURE".equals(report.getReportHeader().getExternalSecurityCode())){
			//everyone has access
			return true;
		}else if("USERLOGIN".equals(report.getReportHeader().getExternalSecurityCode())){
			//make sure person is a PersonSearchBean
			return ("PERSON".equals(person.getSubjectType()));
		}else if("USERVALIDATE".equals(report.getReportHeader().getExternalSecurityCode())){
			//for a user to have access to this, they need to have a personal report access, so check to see if report access level is personal, then make sure personal access is there
			if(!"PERSON".equals(person.getSubjectType())){
				return false;
			}
			
			// For a personal report the person must also hold private report access before the
			// content and view checks run.
			if("PERSONAL".equals(report.getReportHeader().getExternalAccessCode())){
				//personal report, check to make sure this user has personal access
				if(!MIReportProcess.doesUserHavePrivateReportAccess(report.getReportId(), person.getIpPerson(), null)){
					return false;
				}
			}
			
			//we have access to the report, now do we have access to the underlying views?
			AccessLevelManager alMan = new AccessLevelManager();
			AccessGroupFlatManager afMan = new AccessGroupFlatManager();
			List vlAccessLevels;//people normalized
			// Group members are fetched once per group and reused by both the content check and
			// the view check within this call.
			Map mAccessGroupPeople = new HashMap(); // access group id , list<accessgroupflatbean>
			List vlAccessGroupedPeople; //this variable is reused
			Iterator ours;
			AccessLevelBean curAL;
			boolean goodResourceAccess = false;
			boolean reportViewAccess = false;
			
			//check the resource
			if(report.getCmb() != null){
				if("UNSECURE".equals(report.getCmb().getLoginAccessCode())){
					//content is unsecure
					goodResourceAccess = true;
				}else if("LOGIN".equals(report.getCmb().getLoginAccessCode())){
					//only login is needed
					goodResourceAccess = true;
				}else if("ACCESSLEVEL".equals(report.getCmb().getLoginAccessCode())){
					//need to check for Non View access to Access Levels for this Content Area 
					try {
						vlAccessLevels = ContentManagementCache.getInstance().getContentManagementObject(inpDB, report.getCmb().getContentManagementId()).getAccessLevelList();
					} catch (Exception e) {
						// If a content area's access list cannot be loaded, it is treated as
						// having no access levels. This denies resource access rather than failing
						// the whole check.
						vlAccessLevels = new ArrayList();
						log.error("Unable to load access list for content management bean: " + report.getCmb().getContentManagementId());
					}
					
					ours = (vlAccessLevels != null) ? vlAccessLevels.iterator() : new ArrayList().iterator();
					//iterate over the access levels
					secRGListTop:
					while(ours.hasNext()){
						curAL = (AccessLevelBean)ours.next();
						//check each access level to see if user ID matches, either directly or through a group
						if("PERSON".equals(curAL.getAccessSubjectCode())){
							//subject is a person, check to see if this person is the person on the report
							if(curAL.getAccessGroupId().equals(person.getIpPerson())){
								//we are good since we are the person
								goodResourceAccess = true;
								// The labelled break leaves both loops on the first match.
								break secRGListTop;
							}
						}else if("GROUP".equals(curAL.getAccessSubjectCode())){
							//subject is a group, determine if this person is in the group

							vlAccessGroupedPeople = (List)mAccessGroupPeople.get(curAL.getAccessGroupId());
							if(vlAccessGroupedPeople == null){
								vlAccessGroupedPeople = afMan.selectAccessGroupPeople(inpDB, curAL.getAccessGroupId());
								mAccessGroupPeople.put(curAL.getAccessGroupId(), vlAccessGroupedPeople);
							}
							Iterator secRGListInner = vlAccessGroupedPeople.iterator(); //Security Role Group List
							
							while(secRGListInner.hasNext()){
								AccessGroupFlatBean curAG = (AccessGroupFlatBean)secRGListInner.next();
								if(curAG.getIpPerson().equals(person.getIpPerson())){
									//we are in this group, so we have access to the content
									goodResourceAccess = true;
									break secRGListTop;
								}
							}
						}
					}
				}
			}
			
			//check the content view - exactly the same thing
			ReportViewBean curReportView = report.getReportView();
			//no report view: access to the view is granted
			if(curReportView == null){
				reportViewAccess = true;
			}else{
				if("SQLREPORT".equals(curReportView.getViewTypeCode())){
				reportViewAccess = true;
				}else if(curReportView != null && "UNSECURE".equals(curReportView.getAccessCode())){
					reportViewAccess = true;
				}else if(curReportView != null && "ACCESSLEVELEDIT".equals(curReportView.getAccessCode())){
					reportViewAccess = true;
				}else if(curReportView != null && "ACCESSLEVEL".equals(curReportView.getAccessCode())){
					//check for report view access
					vlAccessLevels = alMan.selectAccessLevels(inpDB, curReportView.getViewId(), "REPORTVIEW");
					ours = vlAccessLevels.iterator();
					//iterate over the access levels
					secListTop:
					while(ours.hasNext()){
						curAL = (AccessLevelBean)ours.next();
						//check each access level to see if user ID matches, either directly or through a group
						if("PERSON".equals(curAL.getAccessSubjectCode())){
							//subject is a person, check to see if this person is the person on the report
							if(curAL.getAccessGroupId().equals(person.getIpPerson())){
								//we are good since we are the person
								reportViewAccess = true;
								break secListTop;
							}
						}else if("GROUP".equals(curAL.getAccessSubjectCode())){
							//subject is a group, determine if this person is in the group
							vlAccessGroupedPeople = (List)mAccessGroupPeople.get(curAL.getAccessGroupId());
							if(vlAccessGroupedPeople == null){
								vlAccessGroupedPeople = afMan.selectAccessGroupPeople(inpDB, curAL.getAccessGroupId());
								mAccessGroupPeople.put(curAL.getAccessGroupId(), vlAccessGroupedPeople);
							}
							for(int i=0; i<vlAccessGroupedPeople.size(); i++){
								AccessGroupFlatBean curAG = (AccessGroupFlatBean)vlAccessGroupedPeople.get(i);
								if(curAG.getIpPerson().equals(person.getIpPerson())){
									//we are in this group, so we have access to the content
									reportViewAccess = true;
									break secListTop;
								}
							}
						}
					}
				}
			}
			//see if they can access the content and the view
			if(goodResourceAccess && reportViewAccess){
				return true;
			}else{
				return false;
			}
		}else{
			//don't know what type this is, don't allow access
			return false;
		}
	}
	
	/** Returns the result of the compare operation of the two objects based on the data type passed in
	 * 
	 * @param dataObject1 the data value to compare (i.e. database value)
	 * @param dataObject2 the other data value (i.e. value return from the user)
	 * @param nativeDataType one of the native data type strings
	 * @return the result of compareTo(x) where dataObject1 is the object that started the compare operation and dataObject2 is x.
	 * @throws Exception if there is a general error or the date is NOT one of the supported types.
	 */
	private static int compareValues(Object dataObject1, String dataObject2, String nativeDataType, String filterValueUnit) throws Exception {
		if("NUMERIC".equals(nativeDataType)){
			// BigDecimal.compareTo ignores scale, so a stored 2.50 equals a filter value of "2.5".
			// A filter value that is not a number makes the constructor throw
			// NumberFormatException.
			BigDecimal bd1 = new BigDecimal(dataObject1.toString());
			BigDecimal bd2 = new BigDecimal(dataObject2);
			return bd1.compareTo(bd2);
		}else if("TEXT".equals(nativeDataType)){
			String x = dataObject1.toString();
			// Text compares ignoring case, so "abc" equals "ABC".
			return x.compareToIgnoreCase(dataObject2);
		}else if("DATE".equals(nativeDataType)){
			java.util.Date x1 = (java.util.Date)dataObject1;
			java.util.Date x2;
			
			x2 = null;
			// A value starting with SYSDATE is resolved against the current time using the
			// filter's unit, while anything else is parsed as a literal. TIME and TIMESTAMP below
			// follow the same rule.
			if(dataObject2 != null && dataObject2.startsWith("SYSDATE")){
				Calendar cal = MIReportGeneratorProcess.getCurrentTime(dataObject2, new GregorianCalendar(),filterValueUnit);
				x2 = new java.sql.Date(cal.getTimeInMillis());
			}else{
				x2=UtilString.dateValueOf(dataObject2);
			}
			
			return x1.compareTo(x2);
		} else if("TIME".equals(nativeDataType)){
			java.sql.Time x1 = (java.sql.Time)dataObject1;
			java.sql.Time x2;
			
			x2 = null;
			if(dataObject2 != null && dataObject2.startsWith("SYSDATE")){
				Calendar cal = MIReportGeneratorProcess.getCurrentTime(dataObject2, new GregorianCalendar(),filterValueUnit);
				x2 = new java.sql.Time(cal.getTimeInMillis());
			}else{
				x2=UtilString.timeValueOf(dataObject2);
			}
			
			return x1.compareTo(x2);
		} else if("TIMESTAMP".equals(nativeDataType)){
			java.sql.Timestamp x1 = (java.sql.Timestamp)dataObject1;
			java.sql.Timestamp x2;
			
			x2 = null;
			if(dataObject2 != null && dataObject2.startsWith("SYSDATE")){
				Calendar cal = MIReportGeneratorProcess.getCurrentTime(dataObject2, new GregorianCalendar(),filterValueUnit);
				x2 = new java.sql.Timestamp(cal.getTimeInMillis());
			}else{
				x2=UtilString.timestampValueOf(dataObject2);
			}
			
			return x1.compareTo(x2);
		}else if("BOOLEAN".equals(nativeDataType)){
			Boolean x1 = (Boolean)dataObject1;
			Boolean x2 = Boolean.valueOf(dataObject2);
			// Booleans only ever compare as 0 (equal) or -1 (different), never 1. A GREATER filter
			// therefore never matches a boolean, while LESS matches any mismatch.
			if(x1.booleanValue() == x2.booleanValue()){
				return 0;
			}else{
				return -1;
			}
		} else {
			// An unrecognised type throws rather than treating the values as unequal.
			throw new Exception("Unsupported native type: " + nativeDataType);
		}
	}

	/** 
	 * This method will determine if the given input matches the filter values passed in
	 * @param filter the ReportFilterBean to check
	 * @param databaseField the ReportFieldBean that is being tested
	 * @param dataObj the object to check up against the filter
	 * @return true if the filter matches, false otherwise
	 * @throws Exception if there is a general error
	 */
	private static boolean matchesFilter(ReportFilterBean filter, ReportFieldBean databaseField, Object dataObj) throws Exception{
		//see if we need to pull out the raw data value
		Object dataObject;
		if(dataObj instanceof ReportDataValue) {
			ReportDataValue rdv = ((ReportDataValue)dataObj);
			dataObject = rdv.getRawValue();
		} else {
			dataObject = dataObj;
		}
		String nativeDataType = databaseField.getConvertedDataType();
		// Counted aggregates are numbers whatever the field's own type, so their filters always
		// compare numerically.
		if("COUNT".equals(filter.getGroupDescription()) || 
				"COUNTDISTINCT".equals(filter.getGroupDescription())){
			nativeDataType = "NUMERIC";
		}

		if("BETWEEN".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//strictly between the two values
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) > 0) 
					&& (compareValues(dataObject, filter.getValueDataTwo(), nativeDataType, filter.getValueUnitCode()) < 0);
		}else if("CONTAINS".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			// Contains, starts-with and ends-with matching is case-insensitive and uses the
			// value's string form, even for non-text types.
			return (dataObject.toString().toUpperCase().indexOf(filter.getValueDataOne().toUpperCase()) >= 0);
		}else if("NOTCONTAINS".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (dataObject.toString().toUpperCase().indexOf(filter.getValueDataOne().toUpperCase()) < 0);
		}else if("ENDSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (dataObject.toString().toUpperCase().endsWith(filter.getValueDataOne().toUpperCase()));
		}else if("NOTENDSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (!dataObject.toString().toUpperCase().endsWith(filter.getValueDataOne().toUpperCase()));
		}else if("EQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) == 0);
		}else if("GREATER".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) > 0);
		}else if("GREATEREQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) >= 0);
		}else if("INLIST".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//compare against every item in the list
			ArrayList opList = filter.getListElements();
			
			for(int i=0; i<opList.size(); i++){
				if((compareValues(dataObject, (String)opList.get(i), nativeDataType, filter.getValueUnitCode()) == 0)){
					return true;
				}
			}
			return false;
		}else if("ISNOTNULL".equals(filter.getColumnOperator())){
			return (dataObject != null);
		}else if("ISNOTEMPTYSTRING".equals(filter.getColumnOperator())){
			// A null value counts as not being an empty string and passes, while a non-string
			// value never passes. This operator and ISNULL are the only ones that can match a
			// null.
			if(dataObject == null){
				return true;
			}
			if(dataObject instanceof String){
				return (!((String)dataObject).equals(""));
			}else{
				return false;
			}
		}else if("ISEMPTYSTRING".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			if(dataObject instanceof String){
				return ((String)dataObject).equals("");
			}else{
				return false;
			}
		}else if("ISNULL".equals(filter.getColumnOperator())){
			return (dataObject == null);
		}else if("LESS".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) < 0);
		}else if("LESSEQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) <= 0);
		}else if("NOTBETWEEN".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//outside the two values, or on one of them
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) <= 0) 
					|| (compareValues(dataObject, filter.getValueDataTwo(), nativeDataType, filter.getValueUnitCode()) >= 0);
		}else if("NOTEQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) != 0);
		}else if("NOTINLIST".equals(filter.getColumnOperator())){
			// A null value is excluded even by negative operators such as NOTINLIST, NOTEQUAL and
			// NOTCONTAINS.
			if(dataObject == null){
				return false;
			}
			//compare against every item in the list
			ArrayList opList = filter.getListElements();
			
			for(int i=0; i<opList.size(); i++){
				if((compareValues(dataObject, (String)opList.get(i), nativeDataType, filter.getValueUnitCode()) == 0)){
					return false; //one found, so don't include
				}
			}
			return true;
		}else if("STARTSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (dataObject.toString().toUpperCase().startsWith(filter.getValueDataOne().toUpperCase()));
		}else if("NOTSTARTSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (!dataObject.toString().toUpperCase().startsWith(filter.getValueDataOne().toUpperCase()));
		}
		// An unrecognised operator never matches.
		return false;
	}

	/** Used internally to collapse the matched list into a smaller subset of terms based on the depth of the expression / statement.
	 * 
	 * @param filterConditions an ArrayList of FilterCondition objects that will be collapsed
	 * @param startPos the first condition to collapse
	 * @param endPos the last condition to collapse
	 * @return the list on which the collapse operation has been performed
	 */
	private static ArrayList<FilterCondition> collapseTerms(ArrayList<FilterCondition> filterConditions, int startPos, int endPos){
		//perform the collapse operation
		boolean curCurMatched = filterConditions.get(startPos).matched;
		
		//go through each object in filter conditions
		for(int i = startPos+1; i<=endPos; i++){
			FilterCondition fc = filterConditions.get(i);
			if("AND".equals(fc.clauseOperator)){
				curCurMatched = curCurMatched && fc.matched;
			}else if("OR".equals(fc.clauseOperator)){
				curCurMatched = curCurMatched || fc.matched;
			}
		}
		
		//get back current list
		ArrayList fcOut = new ArrayList();
		// A new list is built. The condition at startPos is reused, stripped of its depth and
		// brackets, and stands for the whole range. Collapsing positions 1 to 3 of five conditions
		// leaves three: the first, the merged one and the last.
		fcOut.addAll(filterConditions.subList(0, startPos));
		
		FilterCondition fct = filterConditions.get(startPos);
		fct.depth = 0;
		fct.matched = curCurMatched;
		fct.closeBrackets = 0;
		fcOut.add(fct);
		
		
		fcOut.addAll(filterConditions.subList(endPos+1, filterConditions.size()));
		
		return fcOut;
	}

	/** Performs the passed in aggregate function on the entire dataset
	 * 
	 * @param displayData the data to aggregate
	 * @param fieldCol the column to aggregate
	 * @param convertedDataType the data type of the column
	 * @param aggregateFun the aggregate function, SUM if not recognised
	 * @return the aggregate, or null if there is no data or the function does not suit the data type
	 */
	private static Object computeAggregate(ReportDataValue[][] displayData,	int fieldCol, String convertedDataType, String aggregateFun) {
		//determine if we can do the function provided based on data type
		if(displayData == null || displayData.length == 0){
			// No rows gives null rather than zero, even for COUNT.
			return null;
		}
		
		if(("COUNT".equals(aggregateFun)) 
				|| ("COUNTDISTINCT".equals(aggregateFun))){
			//can perform for all types
		}else if (("MIN".equals(aggregateFun)) || ("MAX".equals(aggregateFun))){
			//can perform if it is a number or a date
			if("NUMERIC".equals(convertedDataType)){
				//can perform
			}else if (MIReportProcess.isDate(convertedDataType)) {
				//date
			}else{
				return null;
			}
		}else if(("AVG".equals(aggregateFun))){
			//can perform for a number
			if("NUMERIC".equals(convertedDataType)){
				//can perform
			}else{
				return null;
			}
		}else {
			//SUM
			aggregateFun = "SUM";
			//only numbers can be summed
			if("NUMERIC".equals(convertedDataType)){
				//good
			}else{
				return null;
			}
		}
		
		//if here, can perform
		DeliveryRulesTotalCalculator calculator = new DeliveryRulesTotalCalculator(aggregateFun);
		
		return ResultUtil.calculateTotal(displayData, null, fieldCol, calculator, null);
	}
	
	
	/**
	 * Inner class to represent a single statement in a where clause. It contains the necessary information to determine where the depth of this clause is.
	 *
	 */
	static class FilterCondition{
		String clauseOperator = null;
		int depth = 0;
		boolean matched = false;
		int closeBrackets = 0;
	}


}
