/*
 * Struts action that applies ad-hoc changes to a report's column formats and alerts, branching on
 * the "action" request parameter and keeping its working state on the MIForm. Selecting a column
 * loads that column's format maps. Filter actions add, reorder, indent, edit or delete the logic
 * filters of the alert being edited. Alert actions add, update, delete or reset entries of the
 * form's alert list. The MIREPORT authority check runs first, and most branches end at the
 * "alerts" forward. Adding, updating or deleting an alert turns an OPEN report into DRAFT, drops
 * its cached definition and saves the whole alert list through MIReportProcess.saveAlerts.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for ad-hoc report changes
 */
public final class MIReportFormatAction extends Action
{
	private static final String VERSION_ID = "$Id: MIReportFormatAction.java,v 1.33 2012/04/11 06:18:08 jdoe Exp $";

	/**
	 * One logger is shared by every instance of the action.
	 */
	static Category LOG = Category.getInstance ( MIReportFormatAction.class.getName() );

	/**
	 * Controller for ad-hoc report changes
	 */
	public ActionForward execute (
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
	) throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		LOG.info("MIReportFormatAction entered");
		
		// The session bean is stored under "SessionData"; an empty bean stands in when it is
		// missing, so the authority check always has a bean to inspect.
		SessionBean sd = (SessionBean)session.getAttribute("SessionData");
		if(sd == null)
			sd = new SessionBean();

		// Check Authority
		String denyAccessForward = AuthUtil.checkLogonFunction(sd, request, "MIREPORT");
		// A non-null result means access is denied. The errors collected on the session bean are
		// saved and the request is forwarded to the returned path.
		if (denyAccessForward != null)
		{
			saveErrors(request, sd.getErrors());
			return new ActionForward(denyAccessForward, false);
		}

		// Default forward for every branch that does not return early, including an action value
		// that matches no branch.
		String forward = "alerts";
		MIForm aForm = (MIForm)form;
		// The action value is compared with equals without a null check, so each request to this
		// mapping must carry it.
		String action = request.getParameter("action");
		String subAction = request.getParameter("subAction");
		LOG.debug("==> Requested action: " + action);
		
		aForm.getDisplayReportId();
		ReportWrapperBean rwb = aForm.getRwb();
		ArrayList alertList = null;

		if(action.equals("selectColumn")) {
			Integer fieldId = null;
			try {
				// A missing or non-numeric selection is swallowed here and leaves fieldId null.
				fieldId = Integer.valueOf(aForm.getSelectedMeasure());
			}
			catch(Exception e) {
				
			}
			
			// A null or zero field id saves a COLUMNS error, but processing goes on to
			// populateFieldFormatMap with that id.
			if(fieldId == null || Const.ZERO.equals(fieldId)) {
				ActionErrors errors = new ActionErrors();
				errors.add("COLUMNS", new ActionError("error.noselection"));
				saveErrors(request, errors);	
			}
			aForm.setFormatFieldId(fieldId);	
			// Resets the previous column's format maps so none of their entries are passed to
			// populateFieldFormatMap.
			aForm.setFormatMap(null);	
			aForm.setFormatParameterMap(null);	
			
			// A non-null error set from the format process ends the request at the "failure"
			// forward.
			ActionErrors errors = ReportFormatProcess.populateFieldFormatMap(aForm.getFormatMap(), aForm.getFormatParameterMap(), rwb, fieldId, sd);
			if(errors != null) {
				saveErrors(request, errors);
				return (mapping.findForward("failure"));
			}
		}				
		else if(action.equals("cancelColumn")) {
			aForm.setFormatFieldId(null);
			aForm.setFormatMap(null);
			aForm.setSelectedMeasure(null);
		}
		else if(action.equals("setValue")) {
			// subAction holds "key|value" and is split at the first '|', so "fontSize|12" gives
			// key "fontSize" and value "12". Without a '|', indexOf returns -1 and substring
			// throws.
			int ix = subAction.indexOf('|');
			String key = subAction.substring(0,ix);
			String value = subAction.substring(ix+1);
			aForm.getFormatMap().put(key,  value);		
		}

		else if (action.equals("alertFilterAdd")) {
			
			ReportFilterBean b = aForm.getFilter();
			rwb.getFields().get(b.getFieldId()).getConvertedDataType();
			
			// The alert's own filter list is appended to in place, so the new filter's sort order
			// equals the old list size.
			alertList = aForm.getAlert().getLogicFilters();
			
			// Link the filter to the report and the current alert
			b.setSortOrder(alertList.size());
			b.setReportId(rwb.getReportHeader().getReportId());
			b.setAlertId(aForm.getAlert().getAlertId());
			b.setFilterAlertCode("ALERT");
			b.setWhereClauseOperator("AND");
			b.setFieldTemplateId(rwb.getFields().get(aForm.getFilter().getFieldId()).getFieldTemplateId());
			alertList.add(b);
			// A fresh working bean keeps the added filter from being changed by the next form
			// submit.
			aForm.setFilter(new ReportFilterBean());
		}
		else if(action.equals("refreshAlertFilter")) {
			// DO NOTHING
		} 
		else if (action.equals("alertFilterDown")) {
			
			// Only the first checked index is used as the filter to move.
			String[] chk = aForm.getReportChk();
			if (chk == null || chk.length == 0) {
				LOG.warn("No filter selected");
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, errors);
				// An empty selection returns to "success" with a new token instead of to "alerts".
				saveToken(request);
				return (mapping.findForward("success"));
			}
		
			int selectedFilterId = Integer.valueOf(chk[0]);	
			alertList = aForm.getAlert().getLogicFilters();
			
			// The last filter cannot move down: with 3 filters, index 2 fails 2 < 2 and nothing
			// changes.
			if(selectedFilterId >= 0 && selectedFilterId < alertList.size() - 1) {
				
				ReportFilterBean filter = null;
				ReportFilterBean filterDown= (ReportFilterBean)alertList.get(selectedFilterId+1);
				ReportFilterBean filterUp = (ReportFilterBean)alertList.get(selectedFilterId);				
				
				// Bracket counts are swapped before the move, so brackets stay at their list
				// positions while the filter itself changes place.
				Integer x = filterUp.getBracketsBefore();
				filterUp.setBracketsBefore(filterDown.getBracketsBefore());
				filterDown.setBracketsBefore(x);

				x = filterUp.getBracketsAfter();
				filterUp.setBracketsAfter(filterDown.getBracketsAfter());
				filterDown.setBracketsAfter(x);
				
				// Removing and then inserting at index + 1 swaps the pair: [A,B,C] with index 0
				// becomes [B,C] and then [B,A,C].
				alertList.remove(selectedFilterId);
				alertList.add(selectedFilterId + 1, filterUp);

				// Sort orders are renumbered 0..n-1 so they match the new positions.
				for(int i = 0; i < alertList.size(); i++) {
					ReportFilterBean b = (ReportFilterBean)alertList.get(i);
					b.setSortOrder(new Integer(i));
				}
				// The selection follows the moved filter, so a repeated request moves the same
				// filter again.
				chk[0] = String.valueOf(selectedFilterId + 1);				
			}
			aForm.getAlert().setLogicFilters(alertList);
			// The bracket check runs even when no move happened.
			MIReportProcess.checkFilterBrackets(aForm.getAlert().getLogicFilters());
		} 
		else if (action.equals("alertFilterUp")) {
		
			String[] chk = aForm.getReportChk();
			if (chk == null || chk.length == 0) {
				LOG.warn("No filter selected");
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}
		
			int selectedFilterId = Integer.valueOf(chk[0]);	
		
			// Index 0 is already first and cannot move up.
			if(selectedFilterId > 0) {
		
				ReportFilterBean filter = null;
				
				alertList = aForm.getAlert().getLogicFilters();
			
				if(selectedFilterId - 1 < alertList.size() && selectedFilterId - 1 >= 0) {
				
					ReportFilterBean filterDown= (ReportFilterBean)alertList.get(selectedFilterId-1);
					ReportFilterBean filterUp = (ReportFilterBean)alertList.get(selectedFilterId);
					
					Integer x = filterUp.getBracketsBefore();
					filterUp.setBracketsBefore(filterDown.getBracketsBefore());
					filterDown.setBracketsBefore(x);
	
					x = filterUp.getBracketsAfter();
					filterUp.setBracketsAfter(filterDown.getBracketsAfter());
					filterDown.setBracketsAfter(x);
					
					// [A,B,C] with index 2 becomes [A,B] and then [A,C,B]; the renumbering that
					// follows matches sort orders to positions.
					alertList.remove(selectedFilterId);
					alertList.add(selectedFilterId - 1, filterUp);
					for(int i = 0; i < alertList.size(); i++) {
						ReportFilterBean b = (ReportFilterBean)alertList.get(i);
						b.setSortOrder(new Integer(i));
					}
					aForm.getAlert().setLogicFilters(alertList);
					chk[0] = String.valueOf(selectedFilterId - 1);
				}
			}
			MIReportProcess.checkFilterBrackets(aForm.getAlert().getLogicFilters());
		}
		else if(action.equals("alertFilterDelete")) {
			if (aForm.getReportChk() != null && aForm.getReportChk().length != 0) {
				
				// The index here counts positions in the full list, including filters already
				// marked deleted.
				int selectedFilterId = Integer.parseInt(aForm.getReportChk()[0]);
				
				if(selectedFilterId < aForm.getAlert().getLogicFilters().size() && selectedFilterId >= 0) {
					
					// unsaved filters (state 2) are dropped, others are marked deleted (state 3)
					ReportFilterBean b = aForm.getAlert().getLogicFilters().get(selectedFilterId);
					if(b.getEBChangeStat() == EntityBean.EBC_INSERT)
						aForm.getAlert().getLogicFilters().remove(selectedFilterId);
					else
						b.setEBChangeStat(EntityBean.EBC_DELETE);
				}
			}
		}
		else if(action.equals("alertFilterEdit")) {
			if (aForm.getReportChk() != null && aForm.getReportChk().length != 0) {
				
				// Editing mode stays set until alertFilterUpdate clears it.
				aForm.setEditingFilter(true);

				int selectedFilterId = Integer.parseInt(aForm.getReportChk()[0]);	
				
				// A copy without deleted-marked filters is used, so the index counts only visible
				// filters: in [A(deleted), B, C], index 0 selects B.
				ArrayList al = new ArrayList(aForm.getAlert().getLogicFilters());
				Iterator it = al.iterator();
				ReportFilterBean b = new ReportFilterBean();
				
				while(it.hasNext()) {
					b = (ReportFilterBean)it.next();
					if(b.getEBChangeStat() == EntityBean.EBC_DELETE)
						it.remove();	
				}
				
				ReportFilterBean r = (ReportFilterBean)al.get(selectedFilterId);
				// The edited filter is kept as a duplicate. The original is then removed or marked
				// deleted, and alertFilterUpdate later appends the edited version at the end of
				// the list.
				aForm.setEditFilter(r.duplicate());
				
				// This bounds check uses the full list, while the filter itself came from the
				// filtered copy.
				if(selectedFilterId < aForm.getAlert().getLogicFilters().size() && selectedFilterId >= 0) {
					
					// A new unsaved filter is removed by object identity rather than by index,
					// because the index refers to the filtered copy.
					if(r.getEBChangeStat() == EntityBean.EBC_INSERT)
						aForm.getAlert().getLogicFilters().remove(r);
					else
						r.setEBChangeStat(EntityBean.EBC_DELETE);
				}
				// The duplicate's field, operator and values are copied into the working filter so
				// the form shows them; the second value is copied only when it is set.
				aForm.getFilter().setFieldId(aForm.getEditFilter().getFieldId());
				aForm.getFilter().setColumnOperator(aForm.getEditFilter().getColumnOperator());
				aForm.getFilter().setValueDataOne(aForm.getEditFilter().getValueDataOne());
				if(aForm.getEditFilter().getValueDataTwo() != null)
					aForm.getFilter().setValueDataTwo(aForm.getEditFilter().getValueDataTwo());
				}
		}
		else if(action.equals("alertFilterUpdate")) {
			
			// An updated filter is linked like a new one and appended at the end with the next
			// sort order, so editing moves a filter to the end of the list.
			ReportFilterBean b = aForm.getFilter();
			alertList = aForm.getAlert().getLogicFilters();
			
			// Link the filter to the report and the current alert
			b.setSortOrder(alertList.size());
			b.setReportId(rwb.getReportHeader().getReportId());
			b.setAlertId(aForm.getAlert().getAlertId());
			b.setFilterAlertCode("ALERT");
			b.setWhereClauseOperator("AND");
			b.setFieldTemplateId(rwb.getFields().get(aForm.getFilter().getFieldId()).getFieldTemplateId());
			alertList.add(b);
			
			aForm.setEditingFilter(false);
			aForm.setFilter(new ReportFilterBean());
		}
		else if (action.equals("preAddAlert") ) {
			
			// Starts an empty alert for the current report and the form's alert field.
			ReportAlertBean r = new ReportAlertBean();
			r.setReportId(rwb.getReportHeader().getReportId());
			r.setFieldId(aForm.getAlertFieldId());
			aForm.setAlert(r);
			aForm.setFilter(new ReportFilterBean());
			// Edit index -1 marks the alert as new, not as an entry of the alert list.
			aForm.setEdit(-1);

		} 		
		else if (action.startsWith("right|") ) {
			// The text after the 6-character "right|" prefix is the filter index, so "right|2"
			// moves filter 2.
			moveFilterRight ( Integer.valueOf( action.substring(6) ), aForm.getAlert().getLogicFilters() );
		} 		
		else if (action.startsWith("left|") ) {
			// The prefix "left|" has 5 characters, so "left|3" gives index 3.
			moveFilterLeft ( Integer.valueOf( action.substring(5) ), aForm.getAlert().getLogicFilters() );
		} 		
		else if(action.equals("editAlert")) {
		
			// edit/delete alert selected?
			int ix = 0;
			String[] chk = null;
			// An index given in subAction takes precedence and clears the checkboxes; otherwise
			// the first checked alert is used.
			if (!"".equals(subAction)) {
				ix = Integer.parseInt(subAction);
				aForm.setChk(null);
			} else {
				chk = aForm.getChk();
				if (chk != null && chk.length > 0)
					ix = Integer.parseInt(chk[0]);
			}
			
			// The selection error is raised only when there is no subAction index and nothing is
			// checked.
			if (("".equals(subAction) && ( chk == null || chk.length == 0))) {
				// @label no alerts selected for edit / delete
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, errors);
				return (mapping.findForward("alerts"));
			}

			aForm.setEditingFilter(false);	
			
			ReportAlertBean r = (ReportAlertBean)aForm.getAlertList().get(ix);
			// The form edits a duplicate, so changes reach the list only when updateAlert puts it
			// back at the stored edit index.
			r = r.duplicate();
			aForm.setAlert(r);
			aForm.setFilter(new ReportFilterBean());
			aForm.setEdit(ix);
		} 
		else if (action.equals("deleteAlert")) {

			// If status = OPEN, set status to DRAFT and delete cached definition
			if(rwb.getReportHeader().getReportStatusCode().equals("OPEN")) {
				rwb.getReportHeader().setReportStatusCode("DRAFT");
				ReportDefinitionCache.getInstance().removeReportDefinition(rwb.getReportHeader().getReportId());
				aForm.setInEdit(true);
			}

			// edit/delete alert selected?
			String[] chk = aForm.getChk();
			// Only the first checked index is validated here; every checked alert is marked below.
			int ix = 0;
			int tst = 0;
			if ( chk == null || chk.length == 0) {
				// @label no Alerts selected for deletion
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, errors);
				return (mapping.findForward("alerts"));
			} 
			else {
				ix = Integer.parseInt(chk[0]);
			} 			
			
			ReportAlertBean r = (ReportAlertBean)aForm.getAlertList().get(ix);			

			// Checked alerts are only marked for deletion, not removed, so saveAlerts receives
			// them with delete status.
			for(int i = 0; i < chk.length; i++)
			{
				tst = Integer.parseInt(chk[i]);
				ReportAlertBean x = (ReportAlertBean)aForm.getAlertList().get(tst);
				x.setEBChangeStat(EntityBean.EBC_DELETE);
			}
			
			aForm.setChk(null);
			aForm.setAlert(null);
			aForm.getAlert().setFieldId(aForm.getAlertFieldId());
			aForm.setEdit(-1);
			aForm.setFilter(null);		

			// Save updated report alert list
			ActionErrors errors = MIReportProcess.saveAlerts(null, rwb, aForm.getAlertList());
			// A non-null error set from saving ends the request at the "failure" forward.
			if(errors != null) {
				saveErrors(request, errors);
				return (mapping.findForward("failure"));
			}

		} 
		else if (action.equals("clearAlert")) {
			
			// Resets the alert editing state without saving anything.
			aForm.setChk(null);
			aForm.setEdit(-1);
			aForm.setFilter(null);		
			aForm.setAlert(null);
            aForm.getAlert().setFieldId(aForm.getAlertFieldId());

		} 
		else if (action.equals("refreshAlerts")) {
			// do nothing
		}
		else if (action.equals("addAlert") || action.equals("updateAlert")) {

			// A new alert is appended, while an update replaces the entry at the edit index that
			// editAlert stored.
			ReportAlertBean r = aForm.getAlert();
			r.setAlertType("ALERT");
			
			if (action.equals("addAlert"))
				aForm.getAlertList().add(r);
			else
				aForm.getAlertList().set(aForm.getEdit(), r);

			aForm.setChk(null);
			aForm.setEdit(-1);
			aForm.setFilter(null);		
			aForm.setAlert(null);
            aForm.getAlert().setFieldId(aForm.getAlertFieldId());

			// If status = OPEN, set status to DRAFT and delete cached definition
			if(rwb.getReportHeader().getReportStatusCode().equals("OPEN")) {
				rwb.getReportHeader().setReportStatusCode("DRAFT");
				ReportDefinitionCache.getInstance().removeReportDefinition(rwb.getReportHeader().getReportId());
				aForm.setInEdit(true);
			}

			// Save updated report alert list
			ActionErrors errors = MIReportProcess.saveAlerts(null, rwb, aForm.getAlertList());
			if(errors != null) {
				saveErrors(request, errors);
				return (mapping.findForward("failure"));
			}
		} 

		else if (action.equals("closeAlerts")) {
			// Only this branch uses the action value itself as the forward name and marks the
			// close with a request attribute.
			request.setAttribute ( "closeAction", "success" );
			LOG.info("MIReportFormatAction exiting with action: " + action);
			return (mapping.findForward(action));
		}
		else if (action.equals("newAlert") ) {

			// Unlike preAddAlert, this branch clears the working filter and leaves the edit index
			// unchanged.
			ReportAlertBean r = new ReportAlertBean();
			r.setReportId(rwb.getReportHeader().getReportId());
			r.setFieldId(aForm.getAlertFieldId());
			aForm.setAlert(r);
			aForm.setFilter(null);
		} 
		else if (action.equals("changeformat") ) {
			// nothing to do
		}
		else if (action.equals("addListItem")) {
			// Appends one empty value to the filter's list, creating the list when none exists.
			ReportFilterBean filter = aForm.getFilter();
			ArrayList values = (ArrayList)filter.getListElements();
			if(values == null)
				values = new ArrayList();
			values.add("");
			filter.setListElements(values);
		}
		else if (action.equals("deleteListItem")) {
			// An unparsable index stays at -1, and an index outside the list removes nothing.
			int x = -1;
			try {
				x = Integer.parseInt(request.getParameter("subAction"));
			}
			catch(Exception e) {		
			}
			ReportFilterBean filter = aForm.getFilter();
			ArrayList values = (ArrayList)filter.getListElements();
			if(values == null)
				values = new ArrayList();
			if(x >= 0 && x < values.size())
				values.remove(x);
			filter.setListElements(values);
		}

		LOG.info("MIReportFormatAction exiting with action: " + forward);
		return (mapping.findForward(forward));
	}
	
	/**
	 * Nests the filter at selectedFilterId one level deeper together with the filter before it.
	 * For A(0,0) and B(0,0), index 1 gives A one opening bracket and B one closing bracket, so the
	 * result reads (A B).
	 */
	public void moveFilterRight (
			int selectedFilterId
		,	ArrayList lstFilters ) {
		MIReportProcess.checkFilterBrackets(lstFilters);
		// The first filter has no predecessor to group with, and an index past the end is ignored.
		if (selectedFilterId <= 0 || selectedFilterId >= lstFilters.size())
			return;
		// When the previous filter closes brackets, it closes one fewer; otherwise it opens one
		// more.
		ReportFilterBean filterBefore = (ReportFilterBean)lstFilters.get(selectedFilterId-1);
		int tstBefore = filterBefore.getBracketsBefore();
		int x = filterBefore.getBracketsAfter();
		if ( x > 0 )
			filterBefore.setBracketsAfter( new Integer(x-1) );
		else
			filterBefore.setBracketsBefore( new Integer(tstBefore+1) );
		// When this filter opens brackets, it opens one fewer; otherwise it closes one more.
		ReportFilterBean filterAfter = (ReportFilterBean)lstFilters.get(selectedFilterId);
		tstBefore = filterAfter.getBracketsBefore();
		x = filterAfter.getBracketsAfter();
		if ( tstBefore > 0 )
			filterAfter.setBracketsBefore( new Integer(tstBefore-1) );
		else
			filterAfter.setBracketsAfter( new Integer(x+1) );
		MIReportProcess.checkFilterBrackets(lstFilters);
	}

	/**
	 * Undoes one nesting level between the filter at selectedFilterId and the one before it. For
	 * A(1,0) and B(0,1), index 1 clears both counts, so the result reads A B.
	 */
	public void moveFilterLeft (
			int selectedFilterId
		,	ArrayList lstFilters ) {
		MIReportProcess.checkFilterBrackets(lstFilters);
		if (selectedFilterId <= 0 || selectedFilterId >= lstFilters.size())
			return;
		// no open bracket to leave when the depth before the filter is zero
		int tst = 0;
		ReportFilterBean beforeBean = null;
		// Depth is the running sum of opening minus closing brackets up to the previous filter.
		// For A(1,0) the depth is 1, so the move proceeds.
		for ( int ix = 0; ix < lstFilters.size(); ix++ ) {
			beforeBean = (ReportFilterBean)lstFilters.get(ix);
			tst += beforeBean.getBracketsBefore();
			tst -= beforeBean.getBracketsAfter();
			if ( ix == selectedFilterId - 1 ) {
				if ( tst == 0 )
					return;
				break;
			}
		}
		// When the previous filter opens brackets, it opens one fewer; otherwise it closes one
		// more.
		ReportFilterBean filterBefore = (ReportFilterBean)lstFilters.get(selectedFilterId-1);
		int tstBefore = filterBefore.getBracketsBefore();
		int tstAfter = filterBefore.getBracketsAfter();
		if ( tstBefore > 0 )
			filterBefore.setBracketsBefore( new Integer(tstBefore-1) );
		else
			filterBefore.setBracketsAfter( new Integer(tstAfter+1) );
		// When this filter closes brackets, it closes one fewer; otherwise it opens one more.
		ReportFilterBean filterAfter = (ReportFilterBean)lstFilters.get(selectedFilterId);
		tstBefore = filterAfter.getBracketsBefore();
		tstAfter = filterAfter.getBracketsAfter();
		if ( tstAfter > 0 )
			filterAfter.setBracketsAfter( new Integer(tstAfter-1) );
		else
			filterAfter.setBracketsBefore( new Integer(tstBefore+1) );
		MIReportProcess.checkFilterBrackets(lstFilters);
	}

}
