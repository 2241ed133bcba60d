/*
 * Runs the filter step of a report editor. One Struts action reads the request's action parameter
 * and uses it to change filter operators, reorder, delete or fill in filters, refresh prompt and
 * date-range formats, switch between related queries, or validate before moving to another step.
 * Each request first passes a logon-function check, a transaction-token check and a
 * source-connection check, and then works on the form's edit report wrapper. Reordering rebuilds
 * the bracket nesting as a GroupingTree of FilterItem wrappers, swaps nodes, and writes bracket
 * counts and sort orders back through assignSortOrder. Navigation goes through validateReport,
 * which checks parameter ranges, date-range settings and parent-filter cycles before it saves the
 * filters.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.GroupingTree;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Has no instance fields, only a static logger and a static constant. All per-request data lives
 * in the MIForm, the session bean and the request.
 */
public final class MIReportFilterAction extends MIReportFilterActionBase {
	static Category log = Category.getInstance(MIReportFilterAction.class.getName());
	private static final String versionId = "$Id: MIReportFilterAction.java,v 1.99 2013/12/11 00:58:18 devuser Exp $";

  /**
   * Mutable counters passed through the assignSortOrder recursion. sortOrder is the next order to
   * hand out. lastLevel is the tree level of the most recently opened bracket, and it is lowered
   * as brackets close.
   */
  private static class SortState {
	  int sortOrder;
	  int lastLevel;
  }

  /**
   * Wraps a ReportFilterBean as the item stored in a GroupingTree node, so each node of the
   * rebuilt tree still reaches its filter bean. toString shows the filter's alert code.
   */
  private static class FilterItem {
	  private final ReportFilterBean filter;
	  private FilterItem(ReportFilterBean filter) {
		  this.filter = filter;
	  }
	  
	  public ReportFilterBean getFilter() {
		  return filter;
	  }
	  
	  @Override
	  public String toString() {
		  return filter.getFilterAlertCode();
	  }
  }
  /** 
   * This method override the execute method in Action
   * It must return an ActionForward object that will be used by the RequestProcessor
   * to select the next View component to use
   */
  @Override
  @SuppressWarnings({"unused"})
  public ActionForward execute(
                           ActionMapping mapping,
                           ActionForm form,
                           HttpServletRequest request,
                           HttpServletResponse response)
                           throws IOException, ServletException {
    ActionErrors errors = null;
    HttpSession session = request.getSession();
    // The form carries the display report (getRwb), the report being edited (getEditRwb), the row
    // selections and the format maps that later branches read and replace.
    MIForm mf = (MIForm)form;
    
    // A missing session bean is replaced by an empty one, so the logon check below always gets an
    // object and decides the outcome itself.
    SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
    if (sessionBean == null)
      sessionBean = new SessionBean();
    String forward;
    // A non-null result is the forward to use when the MIREPORT function is not allowed. The
    // errors held on the session bean are shown there, and the form is left untouched.
    if((forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT"))!=null) {
      saveErrors(request, sessionBean.getErrors());
      return (new ActionForward(forward, false));
    }

    // A stale or repeated submission shows the token error and gets a fresh token so the page can
    // post again. Control then returns to the mapping's input page with no change made.
    if (!isTokenValid(request)) {
      ActionErrors localErrors = new ActionErrors();
      localErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
      saveErrors(request, localErrors);
      resetToken(request);
      saveToken(request);
      return (new ActionForward(mapping.getInput()));
    }

    // Every branch below compares this value directly, so the parameter must be present. After the
    // branch, the value names the forward, and most branches rewrite it to success.
    String action = request.getParameter("action");

    log.debug("MIReportFilterAction entered with action: " + action);

    // Reopen the report for editing when reactivation is requested
    if ((action.equals("reportentry") || action.equals("topNavLogoff")) && mf.getReactivate()) {
      // Only reportentry and topNavLogoff can reactivate. The form goes back into edit mode, and
      // the header is saved as OPEN with the current person as last modifier before any filter
      // work.
      mf.setInEdit(true);
      mf.getRwb().getReportHeader().setReportStatusCode("OPEN");
      mf.getRwb().getReportHeader().setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
      ReportHeaderProcess.saveReportHeader(mf);
    }

    // See if can connect to source
    try {
      // The returned type is ignored. The call only shows that a connection for the form's source
      // can be obtained, and any exception sends the user to failure before any edit is applied.
      DBConnectionManager.getInstance().getDbType(mf.getSourceId());
    } catch (Exception e) {
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.connection.failed"));
      saveErrors(request, errors);
      return (mapping.findForward("failure"));
    }

    // All filter edits below act on the report being edited. After switchQuery this can be a
    // related report rather than the main report held by getRwb.
    ReportWrapperBean rwb = mf.getEditRwb();

    if (action.equals("refresh")) {
      // Do nothing for this action
      action = "success";
    } else if (action.equals("changeParamOp")) {
      // Nothing to change; forward under the action's own name
    } else if (action.equals("disablePeriodTraversal")) {
      // propFilterId names the filter whose date traversal is switched off. The report's traversal
      // choice is cleared, and that filter's ALLOWDATETRAVERSE format is set to FALSE in memory.
      Integer filterId = Integer.valueOf(request.getParameter("propFilterId"));

      rwb.setPeriodTravesal(null);
      rwb.getFormatForFilter(filterId, "ALLOWDATETRAVERSE").setFormatCode("FALSE");
      action = "success";
    } else if (action.equals("changeOp")) {
      // subAction is the row index into the report filter list. op is the operator the filter bean
      // now holds, and oldOp is the previous operator posted back as filter-<index>-prev-op. The
      // branches below react to the change from oldOp to op.
      int index = Integer.parseInt(request.getParameter("subAction"));
      ReportFilterBean filter = rwb.getReportFilterList().get(index);
      String op = filter.getColumnOperator();
      String oldOp = request.getParameter("filter-" + index + "-prev-op");
      String val1 = null;

      // Keeps the display report's prompt filter with the same id in step with the new operator,
      // when such a prompt filter exists.
      if (mf.getRwb().getPromptFilter(filter.getFilterId()) != null)
        mf.getRwb().getPromptFilter(filter.getFilterId()).setColumnOperator(op);

      // Case one: a DATE or TIMESTAMP filter moves from BETWEEN or NOTBETWEEN to a non-range
      // operator. oldOp BETWEEN with a single-value op enters here; oldOp BETWEEN with op
      // NOTBETWEEN does not.
      if ((filter.getConvertedDataType().equals("DATE") || filter.getConvertedDataType().equals("TIMESTAMP")) && (oldOp.equals("BETWEEN") || oldOp.equals("NOTBETWEEN")) && !"BETWEEN".equals(op) && !"NOTBETWEEN".equals(op)) {
        // Reset format values for any dynamic changing filter
        Map formatMap = ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null, sessionBean);
        // Linked filters can belong to any report under the master, so the search walks the
        // master's full filter set rather than only the edited report.
        ReportWrapperBean master = getMasterReport(rwb);
        Iterator itr2 = master.getAllFilters().iterator();

        // Linked filters using a range operator switch to copying the operator
        while (itr2.hasNext()) {
          ReportFilterBean linkedFilter = (ReportFilterBean)itr2.next();
          if ("LINKFILTER".equals(linkedFilter.getColumnOperator()) && filter.getFilterId().equals(linkedFilter.getCompareFieldId())) {
            // The linked filter's formats are loaded from, and saved against, the report that owns
            // that filter, not the edited report.
            ReportWrapperBean tmp = master.getReportForFilter(linkedFilter.getFilterId());
            formatMap = ReportFormatProcess.loadFilterFormatMap(tmp, linkedFilter.getFilterId(), null, sessionBean);
            if ("BETWEEN".equals(formatMap.get("LINKOP")) || "NOTBETWEEN".equals(formatMap.get("LINKOP"))){
              formatMap.put("LINKOP", "COPYOP");
              // The form's link-date entry for the linked filter is keyed by its id as a string.
              // It is expected to exist, and it is set to COPYOP so the page matches the saved
              // format.
              mf.getLinkDates().get(linkedFilter.getFilterId().toString()).setOperator("COPYOP");
              mf.setFormatMap(formatMap);
              // The map reaches the save through the form, so setFormatMap must come first. The
              // first save error ends the whole action with failure.
              errors = ReportFormatProcess.saveFilterFormat(mf, tmp, linkedFilter.getFilterId(), true);
              if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
              }
            }
          }
        }

        // A stored first value beginning with PREDEF triggers resetUserPrompt, which clears both
        // values and turns USERPROMPT on.
        if (filter.getValueDataOne() != null && filter.getValueDataOne().startsWith("PREDEF")) {
          // Reset values for any dynamic changing filter

          errors = this.resetUserPrompt(mf, filter, rwb, sessionBean);
          if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return (mapping.findForward("failure"));
          }
        }

        // For INLIST or NOTINLIST, a SYSDATE expression left in the first value is dropped. The
        // second value is not touched here.
        if (("INLIST".equals(op) || "NOTINLIST".equals(op)) 
            && (filter.getValueDataOne() != null && filter.getValueDataOne().startsWith("SYSDATE"))) {
          // Reset values for any dynamic changing filter

          filter.setValueDataOne(null);
        }
      } else if (filter.getConvertedDataType().equals("NUMERIC") && (oldOp.equals("BETWEEN") || oldOp.equals("NOTBETWEEN")) &&
                !"BETWEEN".equals(op) && !"NOTBETWEEN".equals(op)) {
        // Reset format values for any dynamic changing filter

        ReportFormatBean format = rwb.getFormatForFilter(filter.getFilterId(), "FILTERPROMPT");
        // Case two: a NUMERIC filter leaving a range operator. Only a NUMERIC_RANGE prompt is
        // switched to DIRECT and saved. Other prompt formats are left as they are.
        if (format != null && "NUMERIC_RANGE".equals(format.getFormatCode())) {
          Map formatMap = ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null, sessionBean);
          formatMap.put("FILTERPROMPT", "DIRECT");
          mf.setFormatMap(formatMap);
          errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filter.getFilterId(), true);
          if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return (mapping.findForward("failure"));
          }
        }
      } else if (("BETWEEN".equals(op) || "NOTBETWEEN".equals(op)) 
       	          && !"BETWEEN".equals(oldOp) && !"NOTBETWEEN".equals(oldOp)) {
        // Reset values for any dynamic changing filter

        errors = this.resetUserPrompt(mf, filter, rwb, sessionBean);
        // Case three: any filter moving into BETWEEN or NOTBETWEEN from a non-range operator has
        // its prompt reset and both values cleared.
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      // Checked separately from the three cases above, so one request can call resetUserPrompt
      // twice. For example, INLIST to BETWEEN matches both case three and this test.
      if (("INLIST".equals(oldOp) || "NOTINLIST".equals(oldOp)) 
          && !"INLIST".equals(op) && !"NOTINLIST".equals(op)) {
        // Reset values for any dynamic changing filter

        errors = this.resetUserPrompt(mf, filter, rwb, sessionBean);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      // MINIMUMDATE or MAXIMUMDATE resets the prompt whatever the old operator was, including when
      // the operator did not change.
      if ("MINIMUMDATE".equals(op) || "MAXIMUMDATE".equals(op)) {
        // Reset values for any dynamic changing filter

        errors = this.resetUserPrompt(mf, filter, rwb, sessionBean);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      action = "success";
    } else if (action.equals("up") || action.equals("down")) {
        // reportChk holds the selected row indexes as strings, and only the first one is used.
        // With nothing selected, the page is shown again through success with a no-selection
        // error.
        String[] list = mf.getReportChk();

        if (list == null || list.length == 0) {
          log.warn("No filter selected");
	        errors = new ActionErrors();
	        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
	        saveErrors(request, errors);
	        saveToken(request);
          return (mapping.findForward("success"));
        }

        // Bounds guard: moving up needs an index above 0, and moving down needs an index before
        // the last. With 4 filters, up from 0 or down from 3 skips the whole block, including the
        // sort-order pass, and still forwards to success.
        final boolean up = action.equals("up");
        final int selectedIndex = Integer.valueOf(list[0]);
        final ArrayList filters = rwb.getReportFilterList();

        if ((!up || selectedIndex > 0) && (up || selectedIndex >= 0 && selectedIndex < filters.size() - 1)) {
        	// Rebuilds the bracket nesting as a tree. bracketsBefore opens that many nested groups
        	// under the current node before the filter is added, and bracketsAfter climbs that
        	// many levels back. For example, A(before 1), B(after 1), C gives root holding
        	// group[A, B] then C.
        	final GroupingTree tree = new GroupingTree();
        	GroupingTree.TreeNode node = tree.getRoot();

        	for (final Iterator it = filters.iterator(); it.hasNext();) {
        		final ReportFilterBean filter = (ReportFilterBean) it.next();

        		// startLoop stays 0, so this test is simply bracketsBefore greater than 0.
        		int startLoop = 0;

        		if (startLoop < filter.getBracketsBefore().intValue()) {
        			for (int i = 0; i < filter.getBracketsBefore().intValue(); i++) {
        				final GroupingTree.TreeNode tmp = tree.createNode();
        				node.addNode(tmp);
        				node = tmp;
        			}
        		}

        		node.addItem(new FilterItem(filter));

        		if (0 != filter.getBracketsAfter().intValue()) {
        			for (int i = 0; i < filter.getBracketsAfter().intValue(); i++) {
        				// Extra closing brackets stop at the root instead of failing.
        				if (null != node.getParent()) {
        					node = node.getParent();
        				}
        			}
        		}
        	}

        	tree.getRoot().prune();

        	// selectedIndex, a position in the filter list, is used below as a position in this
        	// flattened list. Each entry is treated as a node whose item is a FilterItem.
        	final List flattened = tree.getRoot().getFlattened();

        	if (selectedIndex < flattened.size()) {
        		// f is the neighbour in the direction of the move: selected 2 gives 1 when moving
        		// up and 3 when moving down.
        		int f = up ? selectedIndex - 1 : selectedIndex + 1;

        		GroupingTree.TreeNode selectedNode = (GroupingTree.TreeNode) flattened.get(selectedIndex);
        		GroupingTree.TreeNode directionNode = (GroupingTree.TreeNode) flattened.get(f);

        		// A view-level filter can never be the one moved. This throws an unchecked
        		// exception out of the action instead of returning an error page.
        		if (ReportViewLevelFilterBean.isViewLevelFilter(((FilterItem) selectedNode.getItem()).getFilter())) {
        			throw new RuntimeException("Can't swap position of view level filter");
        		}

        		// When the neighbour is a view-level filter, the target becomes its parent, so the
        		// selected node is swapped with that parent node rather than with the single
        		// filter.
        		if (ReportViewLevelFilterBean.isViewLevelFilter(((FilterItem) directionNode.getItem()).getFilter())) {
        			directionNode = directionNode.getParent();
        		}

        		if (null != directionNode) {
        			try {
        				// A target that is a leaf holding a view-level filter is refused before
        				// any swap.
        				if (directionNode.isLeaf()) 
                  if (ReportViewLevelFilterBean.isViewLevelFilter(((FilterItem) directionNode.getItem()).getFilter())) {
          					throw new RuntimeException("Can't swap position of view level filter");
                  }

        				tree.swapNodes(selectedNode, directionNode);

        			} catch (GroupingTree.TreeNodeNotFoundException e) {
        				// A node not found in the tree is only printed, and the request carries on
        				// with the tree as it is.
        				e.printStackTrace();
        			}
        		}

        		// When two filters trade places, their where-clause operators trade too. Each
        		// operator therefore stays at its position in the clause while the filters move.
        		if (directionNode.isLeaf()) {
        			if (!ReportViewLevelFilterBean.isViewLevelFilter(((FilterItem) directionNode.getItem()).getFilter())) {
        				final String bracketType = ((FilterItem) selectedNode.getItem()).getFilter().getWhereClauseOperator();
        				((FilterItem) selectedNode.getItem()).getFilter().setWhereClauseOperator(((FilterItem) directionNode.getItem()).getFilter().getWhereClauseOperator());
        				((FilterItem) directionNode.getItem()).getFilter().setWhereClauseOperator(bracketType);
        			}
        		}

        		// The selected node's new position is found by identity in a fresh flattening and
        		// written back into reportChk, so the selection follows the moved filter. Moving
        		// index 2 up between plain leaves leaves list[0] as "1".
        		int idx = 0;

        		for (Iterator it = tree.getRoot().getFlattened().iterator(); it.hasNext();) {
        			if (((GroupingTree.TreeNode) it.next()) == selectedNode) {
        				break;
        			}
        			idx++; // Get index of moved filter
        		}

        		list[0] = Integer.toString(idx);
        	}

        	// Writes the new layout back into the filter beans. Sort orders are renumbered from 0
        	// in tree order, and each filter's bracket counts are worked out again from the tree,
        	// using a new SortState each time.
        	assignSortOrder(tree.getRoot(), null, null, new SortState());

        }
        action = "success";
    } else if (action.equals("delete")) {
        // Only the first selected row is deleted. With nothing selected, the page is shown again
        // through success with a no-selection error.
        String[] list = mf.getReportChk();

        if (list == null || list.length == 0) {
          log.warn("No filter selected");
	        errors = new ActionErrors();
	        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
	        saveErrors(request, errors);
	        saveToken(request);
          return (mapping.findForward("success"));
        }

        ReportFilterBean currentFilter = rwb.getReportFilterList().get(Integer.valueOf(list[0]));
        ReportFieldTemplateBean currentField = rwb.getTemplateForFilter(currentFilter.getFilterId());

        for (int i = 0; i < mf.getConstraintList().size(); i++) {
          ReportConstraintBean constraint = mf.getConstraintList().get(i);

          if ("MANDATEFILTER".equals(constraint.getConstraintTypeCode())) {
            if ("MANDATE".equals(constraint.getConstraintRequired())) {
              // The constraint's entity id is looked up as a field template of this report.
              // Constraints naming a template the report lacks are skipped. A match with the
              // selected filter's template refuses the delete, and the page is shown again with
              // the field's short description.
              ReportFieldTemplateBean fieldTemplate = rwb.getReportFieldTemplates().get(constraint.getConstraintEntityId());

              if (fieldTemplate != null) {
                if (currentField.getFieldTemplateId().equals(fieldTemplate.getFieldTemplateId())) {
                    if (errors == null)
                      errors = new ActionErrors();

                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                               new ActionError(
                                    "error.reports.mandateFilter", 
                                    "    - " + currentField.getShortDescription()));

                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
              }
            }
          }
        }

        // deleteFilter receives the whole form. reportChk is cleared only after it has run.
        errors = ReportFilterProcess.deleteFilter(mf);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }

	      // The remaining filters' bracket counts are passed to checkFilterBrackets after the
	      // removal, because the deleted filter's own brackets are gone with it.
	      MIReportProcess.checkFilterBrackets(rwb.getReportFilterList());
	      mf.setReportChk(null);
        action = "success";
    } else if (action.equals("selectValue")) {
      // type "parameter" (any case) picks from the parameter filter list, and any other type picks
      // from the report filter list. index is a position in the chosen list.
      int index = Integer.parseInt(request.getParameter("index"));
      String filterType = request.getParameter("type");
      ReportFilterBean basicFilter = null;

      if (filterType.equalsIgnoreCase("parameter")) {
        basicFilter = rwb.getParamFilterList().get(index);
      } else {
        basicFilter = rwb.getReportFilterList().get(index);
      }

      String val1 = request.getParameter("val1");
      String val2 = request.getParameter("val2");
      String val3 = request.getParameter("val3");

      // Blank values become null, so clearing a field clears the stored value. val3, the unit
      // code, also treats the literal text undefined as empty.
      if (val1 != null && val1.trim().length() == 0) {
        val1 = null;
      }
      if (val2 != null && val2.trim().length() == 0) {
        val2 = null;
      }
      if (val3 != null && (val3.trim().length() == 0 || val3.equals("undefined"))) {
        val3 = null;
      }

      basicFilter.setValueDataOne(val1);
      basicFilter.setValueDataTwo(val2);
      basicFilter.setValueUnitCode(val3);

      // For list operators the list elements are cleaned before being stored back on the filter.
      if ("INLIST".equals(basicFilter.getColumnOperator()) 
          || "NOTINLIST".equals(basicFilter.getColumnOperator())) {
        ReportFieldTemplateBean fieldTemplate = rwb.getReportFieldTemplates().get(basicFilter.getFieldTemplateId());
        ArrayList values = basicFilter.getListElements();
        ArrayList deleteValues = null;

        // Remove empty entries and invalid dates
        for (int i = values.size() - 1; i >= 0; i--) {
          // Walking from the end keeps the indexes of entries not yet visited valid after a
          // removal. For ["a", " ", "b"], the loop keeps index 2, drops index 1 and keeps index 0.
          String value = (String)values.get(i);

          if (value == null || value.trim().length() == 0) {
            values.remove(i);
          } else if ("DATE".equals(fieldTemplate.getConvertedDataType())) {
            try {
              // Only whether the value parses matters. The parsed date is discarded and the
              // original string is kept.
              UtilString.dateValueOf(value);
            } catch (Exception e) { // Date not converted - remove line
              values.remove(i);
            }
          }
        }

        basicFilter.setListElements(values);
      }

      action = "success";
    } else if (action.startsWith("right|")) {
      // The action text carries the argument: right|3 yields 3, the text after the six-character
      // prefix. The prefix left| is five characters long.
      rwb.moveFilterRight(Integer.valueOf(action.substring(6)));
      action = "success";
    } else if (action.startsWith("left|")) {
      rwb.moveFilterLeft(Integer.valueOf(action.substring(5)));
      action = "success";
    } else if (action.equals("refreshParamFilter")) {
      // Patch in format changes
      Integer filterId = null;

      // The report-filter selection is cleared. A missing or non-numeric paramFilterId is ignored,
      // which skips the save.
      mf.setReportChk(null);

      try {
        filterId = Integer.valueOf(request.getParameter("paramFilterId"));
      } catch (Exception e) {}

      if (filterId != null) {
        // The posted format changes for that parameter filter are saved first, with the last
        // argument false. The map for the selected parameter is then rebuilt.
        errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filterId, false);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      buildParamFormatMap(mf, sessionBean);
      action = "success";
    } else if (action.equals("refreshFilter")) {
      // Patch in format changes
      Integer filterId = null;

      // Works like refreshParamFilter but for report filters: the parameter selection is cleared
      // and the filter named by propFilterId goes through saveFilter. Save errors show the page
      // again through success, not failure.
      mf.setParamChk(null);

      try {
        filterId = Integer.valueOf(request.getParameter("propFilterId"));
      } catch (Exception e) {}

      if (filterId != null) {
        errors = saveFilter(mf, filterId);

        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("success"));
        }
      }

      try {
        // Reloads the map for the first selected report filter, or sets it to null when none is
        // selected.
        loadFormatMap(mf, sessionBean);
        action = "success";
      } catch (ActionErrorsException e) {
        saveErrors(request, e.getErrors());
        saveToken(request);
        return (mapping.findForward("failure"));
      }
    } else if (action.equals("dateRangeOff")) {
      // Removes the date-range keys from the form's format map in place. Nothing is saved in this
      // branch.
      Map formats = mf.getFormatMap();
      formats.remove("ALLOWDATE");
      formats.remove("DAY15");
      formats.remove("DAY30");
      formats.remove("DAY45");
      formats.remove("DAY60");
      formats.remove("DAY75");
      formats.remove("DAY90");
      formats.remove("DEFCHOICE");
      formats.remove("OP");
      action = "success";
    } else if (action.equals("presetOff")) {
      // The posted formats for propFilterId are saved first. An id that does not parse skips the
      // save.
      Integer filterId = null;

      try {
        filterId = Integer.valueOf(request.getParameter("propFilterId"));
      } catch (Exception e) {}

      if (filterId != null) {
        errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filterId, true);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      String[] list = mf.getReportChk();
      String presetValue = null;
      String presetConfig = null;
      Map formats = null;

      // For the first selected filter, a new in-memory map is built with preset, prompt, date
      // range and all DAY choices set to FALSE and OP set to +, keeping ALLOWOMIT from the current
      // map. Both filter values are set to null. With no selection, the form's map becomes null.
      if (list != null && list.length > 0) {
        int index = Integer.parseInt(list[0]);
        ReportFilterBean filter = rwb.getReportFilterList().get(index);
        ArrayList formatList = rwb.getReportFormats("FILTER", filter.getFilterId(), null, null);

        formats = new HashMap();

        formats.put("ALLOWOMIT", mf.getFormatMap().get("ALLOWOMIT"));
        formats.put("ALLOWPRESET", "FALSE");
        formats.put("ALLOWPROMPT", "FALSE");
        formats.put("ALLOWDATE", "FALSE");
        formats.put("PRESETVALUE", null);
        formats.put("DAY15", "FALSE");
        formats.put("DAY30", "FALSE");
        formats.put("DAY45", "FALSE");
        formats.put("DAY60", "FALSE");
        formats.put("DAY75", "FALSE");
        formats.put("DAY90", "FALSE");
        formats.put("DEFCHOICE", null);
        formats.put("OP", "+");

        filter.setValueDataOne(presetValue);
        filter.setValueDataTwo(presetConfig);
      }

      mf.setFormatMap(formats);
      action = "success";
    } else if (action.equals("updateLinkDate")) {
      try {
        // subAction is the linked filter id. The form's DateOffset entry for that id supplies the
        // offset value, operator and unit, which are copied into LINKDATEOFFSET, LINKOP and
        // LINKDATEOFFSETUNIT before the map is saved.
        int filterId = Integer.parseInt(request.getParameter("subAction"));
        MIForm.DateOffset dateOffset = mf.getLinkDates().get(Integer.toString(filterId));
        Map formats = ReportFormatProcess.loadFilterFormatMap(rwb, filterId, null, sessionBean);

        formats.put("LINKDATEOFFSET", Integer.toString(dateOffset.value.intValue()));
        formats.put("LINKOP", dateOffset.operator);
        formats.put("LINKDATEOFFSETUNIT", dateOffset.unit);

        mf.setFormatMap(formats);
        
        errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filterId, true);
        if (errors != null) {
        	saveErrors(request, errors);
        	saveToken(request);
        	return (mapping.findForward("failure"));
        }

        // On success this returns directly, so, unlike the error path just above, no new token is
        // saved on this path.
        return (mapping.findForward("success"));
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return (mapping.findForward("failure"));
      }
    } else if (action.equals("updateLinkedFilterOperator")) {
      // Errors from saving the linked operator go to failure; otherwise the page is shown again
      // through success.
      errors = updateLinkedFilterOperator(request, mf, sessionBean, rwb);
      if (errors != null) {
      	saveErrors(request, errors);
      	saveToken(request);
      	return (mapping.findForward("failure"));
      } 
      action = "success";
    } else 	if (action.equals("presetRefresh")) {

      // Saves the posted formats, then rebuilds the filter's two values from its stored OP and
      // PRESETVALUE formats.
      Integer filterId = null;

      try {
        filterId = Integer.valueOf(request.getParameter("propFilterId"));
      } catch (Exception e) {}

      if (filterId != null) {
        errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filterId, true);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      int index = Integer.parseInt(request.getParameter("index"));
      ReportFilterBean filter = rwb.getReportFilterList().get(index);

      ReportFormatBean format = null;
      ArrayList formats = null;
      String defChoice = null;
      String startValue = null;
      String endValue = null;
      String op = null;
      String presetValue = null;

      formats = rwb.getReportFormats("FILTER", filter.getFilterId(), null, null);
      // Only three format types are acted on: ALLOWPROMPT is forced to FALSE in both the bean and
      // the form map, and OP and PRESETVALUE are read. The empty branches keep the listed types,
      // and every DAY-prefixed type, away from those tests.
      for (int i = 0; i < formats.size(); i++) {
        format = (ReportFormatBean) formats.get(i);
        if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
        } else if ("ALLOWOMIT".equals(format.getFormatTypeCode())) {
        } else if (format.getFormatTypeCode().startsWith("DAY")) {
        } else if ("ALLOWDATE".equals(format.getFormatTypeCode())) {
        } else if ("ALLOWPRESET".equals(format.getFormatTypeCode())) {
        } else if ("ALLOWPROMPT".equals(format.getFormatTypeCode())) {
          format.setFormatCode("FALSE");
          mf.getFormatMap().put(format.getFormatTypeCode(), "FALSE");
        } else if ("OP".equals(format.getFormatTypeCode())) {
          op = format.getFormatCode();
        } else if ("PRESETVALUE".equals(format.getFormatTypeCode())) {
          presetValue = format.getFormatCode();
          mf.getFormatMap().put("PRESETVALUE", presetValue);
        }
      }

      // Builds a SYSDATE window from today. op + with preset 30 gives SYSDATE+0 to SYSDATE+30, and
      // op - with preset 30 gives SYSDATE-30 to SYSDATE+0. Any op other than + takes the second
      // form.
      if ("+".equals(op)) {
        startValue = "SYSDATE+0";
        endValue = "SYSDATE" + op + presetValue;
      } else {
        startValue = "SYSDATE" + op + presetValue;
        endValue = "SYSDATE+0";
      }

      filter.setValueDataOne(startValue);
      filter.setValueDataTwo(endValue);
      action = "success";

    } else if (action.equals("dateRangeRefresh")) {
      // Patch in format changes
      log.info("dateRangeRefresh entered");

      // Like presetRefresh, it saves the posted formats first and then derives an open-ended
      // window from the stored formats.
      Integer filterId = null;

      try {
        filterId = Integer.valueOf(request.getParameter("propFilterId"));
      } catch (Exception e) {}

      if (filterId != null) {
        errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filterId, true);
        if (errors != null) {
          saveErrors(request, errors);
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      int index = Integer.parseInt(request.getParameter("index"));
      ReportFilterBean filter = rwb.getReportFilterList().get(index);

      ReportFormatBean format = null;
      ArrayList formats = null;
      String defChoice = null;
      String startValue = null;
      String endValue = null;
      String op = null;
      String presetValue = null;

      formats = rwb.getReportFormats("FILTER", filter.getFilterId(), null, null);
      // ALLOWPROMPT is forced to FALSE in the bean and the form map. ALLOWDATE is set to TRUE on
      // the bean only. OP is read, and DEFCHOICE is read and its DAY entry ticked in the form map,
      // so DEFCHOICE 30 sets DAY30 to TRUE.
      for (int i = 0; i < formats.size(); i++) {
        format = (ReportFormatBean) formats.get(i);
        if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
        } else if ("ALLOWOMIT".equals(format.getFormatTypeCode())) {
        } else if (format.getFormatTypeCode().startsWith("DAY")) {
        } else if ("ALLOWPROMPT".equals(format.getFormatTypeCode())) {
          format.setFormatCode("FALSE");
          mf.getFormatMap().put(format.getFormatTypeCode(), "FALSE");
        } else if ("ALLOWDATE".equals(format.getFormatTypeCode())) {
          format.setFormatCode("TRUE");
        } else if ("OP".equals(format.getFormatTypeCode())) {
          op = format.getFormatCode();
        } else if ("DEFCHOICE".equals(format.getFormatTypeCode())) {
          defChoice = format.getFormatCode();
          mf.getFormatMap().put("DAY" + defChoice, "TRUE");
        }
      }

        // The filter becomes a one-sided SYSDATE offset: op - with default choice 30 gives
        // SYSDATE-30 as the first value and no second value.
        mf.setDateRangeType("SYSDATE");
        startValue = "SYSDATE"+op+defChoice;
        endValue = null;

      filter.setValueDataOne(startValue);
      filter.setValueDataTwo(endValue);
      action = "success";
    } else if (action.equals("switchQuery")) {
      // The current report is validated and saved before the view switches. Any error keeps the
      // user on the current report through failure.
      errors = validateReport(mf, action, request);
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return (mapping.findForward("failure"));
      }

      // subAction is the report id to show. The main report's own id keeps the main wrapper, and
      // any other id is looked up among its related reports.
      Integer newDisplayReportId = Integer.valueOf(request.getParameter("subAction"));

      ReportWrapperBean displayRwb = mf.getRwb();

      if (!newDisplayReportId.equals(displayRwb.getReportHeader().getReportId())) {
        displayRwb = displayRwb.getRelatedReports().get(newDisplayReportId);
      }

      mf.setEditRwb(displayRwb);

      // Parameter filters come from a map, so they are sorted by their SortOrder property before
      // becoming the form's parameter list.
      Object[] paramFilters = displayRwb.getParamFilters().values().toArray();

      UtilArray.sortArray(paramFilters, new UtilComparator("SortOrder"));

      mf.setParamFilterList(new ArrayList(Arrays.asList(paramFilters)));
      // The header's source id is used unless getClientSource returns a source for the form's
      // IpOrg, in which case that source's id replaces it.
      mf.setSourceId((displayRwb.getReportHeader()).getSourceId());
      try {
        ReportViewSourceBean source = MIReportProcess.getClientSource(mf.getIpOrg(), (displayRwb.getReportHeader()).getSourceId());

        if (source != null) {
          mf.setSourceId(source.getSourceId());
        }
      } catch (ActionErrorsException e) {
        saveErrors(request, e.getErrors());
        saveToken(request);
        return (mapping.findForward("failure"));
      }

      // The filters of the newly shown report's definition are loaded again, with null as the
      // first argument.
      errors = MIReportProcess.loadFilters(null, displayRwb.getReportDefinition());
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return (mapping.findForward("failure"));
      }

      // Reset prompt filters to ensure they are refreshed
      displayRwb.resetPromptFilters();

      // Selection and format map are reset for the new report. The first parameter filter is
      // preselected when one exists, otherwise the first report filter. With neither, the format
      // map stays null.
      mf.setReportChk(null);
      mf.setDisplayReportId(newDisplayReportId);
      mf.setCurrentRwb(displayRwb);
      mf.setFormatMap(null);
      if (mf.getParamFilterList().size() > 0) {
        mf.setParamChk(new String[] {"0"});
        mf.setReportChk(null);
        buildParamFormatMap(mf, sessionBean);
      } else if (displayRwb.getReportFilterList().size() > 0) {
        mf.setReportChk(new String[] {"0"});
        mf.setParamChk(null);
        try {
          loadFormatMap(mf, sessionBean);
        } catch (ActionErrorsException e) {
          saveErrors(request, e.getErrors());
          saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      this.loadLinkedFilterData(mf, sessionBean, displayRwb);
      action = "success";
    } else {
      // All remaining actions are navigation. The report is validated and saved first, and a
      // failure shows the page again through success with the errors.
      errors = validateReport(mf, action, request);
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return (mapping.findForward("success"));
      }
      // back and next map to the neighbouring steps; other action names forward as given.
      if (action.equals("back")) {
        action = "reportfields";
      }
      if (action.equals("next")) {
    	  ReportHeaderBean rh = mf.getRwb().getReportHeader(); 
        // next goes to the drill-through step only when the session has the DRILLTHROUGH function
        // and the header has related reports or a DRILLTHROUGH drill code. Otherwise it goes to
        // preview.
        if (sessionBean.hasFunction("DRILLTHROUGH") && (Boolean.TRUE.equals(rh.getRelatedReportsFlag()) || "DRILLTHROUGH".equals(rh.getDrillCode()))) {
          action = "reportdrill";
        } else {
          action = "reportpreview";
        }
      }

      // Any topNav action removes the session attribute named after the mapping's form bean.
      if (action.startsWith("topNav")) {
        session.removeAttribute(mapping.getName());
      }
    }

    log.debug("MIReportFilterAction exiting");
    // A fresh token is saved on every path that reaches here, so the next post from the rendered
    // page passes isTokenValid.
    saveToken(request);
    return (mapping.findForward(action));
  }

  /**
   * Saves a new LINKOP for one linked filter. subAction gives the filter id, or 0 when it does not
   * parse. The owning report is found through the master report, and the operator comes from the
   * form's linked-filter entry keyed by the id as a string. Returns the save errors, or null.
   */
  public ActionErrors updateLinkedFilterOperator(HttpServletRequest request,
                                            MIForm mf,
                                            SessionBean sessionBean,
                                            ReportWrapperBean rwb){
	  rwb = getMasterReport(rwb);

      Integer filterId = UtilInteger.TryParse(request.getParameter("subAction"), Const.ZERO);
      ReportWrapperBean rwbForFilter = rwb.getReportForFilter(filterId);
      Map formatMap = ReportFormatProcess.loadFilterFormatMap(rwbForFilter, filterId, null, sessionBean);
      // The form entry for this id is expected to exist. The map then reaches saveFilterFormat
      // through the form.
      formatMap.put("LINKOP", mf.getLinkedFiltersOperators().get(filterId.toString()).getOperator());
      mf.setFormatMap(formatMap);
      ActionErrors errors = ReportFormatProcess.saveFilterFormat(mf, rwbForFilter, filterId, true);
      return errors;
  }
  
  /**
   * Returns the wrapper's master when one is set, otherwise the wrapper itself.
   */
  public ReportWrapperBean getMasterReport(ReportWrapperBean rwb) {
      ReportWrapperBean master = rwb;
      if (rwb.getMaster() != null) {
        master = rwb.getMaster();
      }
      return master;
  }

  /**
   * Checks and saves the edited report before navigation. Extra range and date-range checks run
   * for reportpreview before the saves and for next after them. Returns the first error found, or
   * null once every check and save has passed.
   */
  private ActionErrors validateReport(MIForm mf, String action, HttpServletRequest request) {
    ActionErrors errors = null;
    ReportWrapperBean rwb = mf.getEditRwb();

    Integer filterId = null;
    try {
      // A posted parameter filter id has its formats saved first, with the last argument false, as
      // in refreshParamFilter.
      filterId = Integer.valueOf(request.getParameter("paramFilterId"));
    } catch (Exception e) {}
    if (filterId != null) {
      errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filterId, false);
      if (errors != null) {
        return (errors);
      }
    }

    if (action.equals("reportpreview")) {
      ReportFormatBean format = null;
      String defChoice = null;
      String value1 = null;
      String value2 = null;
      String op = null;
      String presetValue = null;
      boolean traversalSet = false;
      int index = 0;

      // Select the traversal enabled filter; the last one found wins
      for (index = 0; index < rwb.getReportFilterList().size(); index++) {
        ReportFilterBean locFilter = rwb.getReportFilterList().get(index);
        format = rwb.getFormatForFilter(locFilter.getFilterId(), "ALLOWDATETRAVERSE");
        if (format != null
          && format.getFormatCode().equals("TRUE")) {
          rwb.setPeriodTravesal(locFilter.getFilterId());
          // Each matching filter also resets the traversal offset to zero.
          rwb.setPeriodTraverseOffset(Const.ZERO);
        }
      }

      ArrayList paramFilters = rwb.getParamFilterList();

      for (Iterator itr = paramFilters.iterator(); itr.hasNext();) {
        ReportFilterBean filter = (ReportFilterBean)itr.next();
        // A parameter filter's range comes from MIN and MAX when its dial is on, otherwise from
        // SLIDERMIN and SLIDERMAX. The check applies only to NUMERIC fields with the dial or
        // slider on.
        ReportFormatBean dialFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "DIAL");
        ReportFormatBean sliderFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "SLIDER");
        ReportFormatBean defFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "DEFVALUE");
        ReportFormatBean minFormat = null;
        ReportFormatBean maxFormat = null;

        // Dial and slider value range check
        if (dialFormat != null && "TRUE".equals(dialFormat.getFormatCode())) {
          minFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "MIN");
          maxFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "MAX");
        } else {
          minFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "SLIDERMIN");
          maxFormat = rwb.getReportFormat("FILTER", filter.getFilterId(), "SLIDERMAX");
        }
        ReportFieldTemplateBean fieldTemplate = rwb.getReportFieldTemplates().get(filter.getFieldTemplateId());
        boolean isInteger = "INTEGER".equals(fieldTemplate.getDataTypeCode());

        if ("NUMERIC".equals(fieldTemplate.getConvertedDataType())
               && ((dialFormat != null && "TRUE".equals(dialFormat.getFormatCode()))
                   || (sliderFormat != null && "TRUE".equals(sliderFormat.getFormatCode())))) {
          // A missing or blank bound gives norange before any number is parsed.
          if (minFormat == null || (minFormat != null && minFormat.getFormatCode().trim().length() == 0)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.norange"));
            return (errors);
          } else if (maxFormat == null || (maxFormat != null && maxFormat.getFormatCode().trim().length() == 0)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.norange"));
            return (errors);
          } else if (isInteger) {
            Integer min = Integer.valueOf(minFormat.getFormatCode());
            Integer max = Integer.valueOf(maxFormat.getFormatCode());
            Integer def = Integer.valueOf(defFormat.getFormatCode());

            if (min.intValue() > max.intValue()) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.wrongrange"));
              return(errors);
            } else if (def.intValue() < min.intValue() || def.intValue() > max.intValue()) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.outsiderange"));
              return(errors);
            }
          } else {
            BigDecimal min = new BigDecimal(minFormat.getFormatCode());
            BigDecimal max = new BigDecimal(maxFormat.getFormatCode());
            BigDecimal def = new BigDecimal(defFormat.getFormatCode());

            if (min.compareTo(max) > 0) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.wrongrange"));
              return(errors);
            } else if (def.compareTo(min) < 0 || def.compareTo(max) > 0) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.outsiderange"));
              return(errors);
            }
          }
        }
      }

      // Date range and default check
      ReportHeaderBean rh = rwb.getReportHeader();
      ArrayList filters = rwb.getReportFilterList();

      for (int i = 0; i < filters.size(); i++) {
        ReportFilterBean filter = (ReportFilterBean)filters.get(i);
        // For each filter, an enabled date range needs a non-blank DEFCHOICE, at least one DAY
        // entry set to TRUE, and the DAY entry named by the default also set to TRUE. Otherwise,
        // an enabled preset needs a non-blank PRESETVALUE when that format exists. Without a
        // DEFCHOICE format, the date checks are skipped.
        ReportFormatBean allowDate = rwb.getReportFormat("FILTER", filter.getFilterId(), "ALLOWDATE");
        ReportFormatBean daysChoice = rwb.getReportFormat("FILTER", filter.getFilterId(), "DEFCHOICE");
        ReportFormatBean allowPreset = rwb.getReportFormat("FILTER", filter.getFilterId(), "ALLOWPRESET");
        ReportFormatBean presetParam = rwb.getReportFormat("FILTER", filter.getFilterId(), "PRESETVALUE");

        if (allowDate != null && "TRUE".equals(allowDate.getFormatCode())) {
          if (daysChoice != null) {
            if (daysChoice.getFormatCode() == null || daysChoice.getFormatCode().trim().length() == 0) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.daterange"));
                return(errors);
            } else {
              ArrayList formatList = rwb.getReportFormats("FILTER", filter.getFilterId(), null, null);
              boolean dayExists = false;
              // The empty branches skip known types. Any remaining type starting with DAY and set
              // to TRUE counts as an offered day.
              for (int j = 0; j < formatList.size(); j++) {
                format = (ReportFormatBean)formatList.get(j);
                if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWOMIT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWPROMPT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWDATE".equals(format.getFormatTypeCode())) {
                } else if ("OP".equals(format.getFormatTypeCode())) {
                } else if ("DEFCHOICE".equals(format.getFormatTypeCode())) {
                } else if (format.getFormatTypeCode().startsWith("DAY") && "TRUE".equals(format.getFormatCode())) {
                  dayExists = true;
                }
              }

              if (!dayExists) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                    new ActionError("error.reports.filter.daterange.emptydays"));
                return (errors);
              }

              boolean defDayExists = false;
              for (int j = 0; j < formatList.size(); j++) {
                format = (ReportFormatBean)formatList.get(j);

                // With DEFCHOICE 30 this looks for DAY30 set to TRUE; DAY45 alone gives
                // defdaycompare.
                if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWOMIT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWPROMPT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWDATE".equals(format.getFormatTypeCode())) {
                } else if ("OP".equals(format.getFormatTypeCode())) {
                } else if ("DEFCHOICE".equals(format.getFormatTypeCode())) {
                } else if (format.getFormatTypeCode().startsWith("DAY")
                        && ("DAY"+daysChoice.getFormatCode()).equals(format.getFormatTypeCode())
                        && "TRUE".equals(format.getFormatCode())) {
                  defDayExists = true;
                }
              }

              if (!defDayExists) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                    new ActionError("error.reports.filter.daterange.defdaycompare"));
                return (errors);
              }
            }
          }
        } else if (allowPreset != null && "TRUE".equals(allowPreset.getFormatCode())) {
          if (presetParam != null
             && (presetParam.getFormatCode() == null
                 || presetParam.getFormatCode().trim().length() == 0)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.preset"));
            return(errors);
          }
        }
      }
    }

    // The filter open in the property panel, if any, is read again for the parent-cycle check and
    // for the save below.
    filterId = null;
    try {
      filterId = Integer.valueOf(request.getParameter("propFilterId"));
    } catch (Exception e) {}
    Map map = new HashMap();
    Iterator itr = null;
    Object key = null;
    Object value = null;

    // Now detect recursive parent filters
    ReportFilterBean filter;
    // Builds child-to-parent links from each filter's PARENTFILTER format, keeping only parents
    // that are filters of this report.
    for (itr = rwb.getReportFilterList().iterator(); itr.hasNext();) {
      filter = (ReportFilterBean)itr.next();      
      ReportFormatBean parentFilterFormat = rwb.getFormatForFilter(filter.getFilterId(), "PARENTFILTER");

      if (parentFilterFormat != null) {
        if (rwb.getFilterBean(parentFilterFormat.getFormatValue()) != null) {
          map.put(filter.getFilterId(), parentFilterFormat.getFormatValue());
        }
      }
    }

    // Patch in current changed filter
    if (filterId != null && !Const.ZERO.equals(filterId)) {
      Integer parentFilterId = null;

      // The form's unsaved PARENTFILTER for that filter replaces the stored link. A blank,
      // non-numeric or zero value removes the link instead.
      try {
        parentFilterId = Integer.valueOf(mf.getFormatMap().get("PARENTFILTER"));
      } catch (Exception e){};

      if (parentFilterId != null && !Const.ZERO.equals(parentFilterId)) {
        map.put(filterId, parentFilterId);
      } else {
        map.remove(filterId);
      }
    }

    // Now do the search
    Integer head = null;

    // From each filter with a parent, the chain is followed and each id visited is recorded;
    // reaching a recorded id means a cycle. With 1→2, 2→3, 3→1, the walk from 1 records 1, 2 and 3
    // and then meets 1, giving the recursive error. With 1→2→3 and 3 unlinked, it ends when
    // map.get returns null.
    for (itr = map.keySet().iterator(); itr.hasNext();) {
      head = (Integer) itr.next();
      Map trackingMap = new HashMap();
      Integer parent = head;
      while (parent != null) {
        trackingMap.put(parent, parent);
        parent = (Integer) map.get(parent);
        if (parent == null) {
          break;
        }
        if (trackingMap.containsKey(parent)) {
          errors = new ActionErrors();
          errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.recursive"));
          return (errors);
        }
      }
    }

    // Save the changed filter
    if (filterId != null) {
      // Saving starts only after every earlier check has passed: first the open filter, then
      // saveFilters with true and then with false. Each error ends the sequence.
      errors = saveFilter(mf, filterId);
      if (errors != null) {
        return(errors);
      }
    }

    errors = ReportFilterProcess.saveFilters(mf, true);
    if (errors != null) {
      return (errors);
    }

    errors = ReportFilterProcess.saveFilters(mf, false);
    if (errors != null) {
      return (errors);
    }

    // Reached only after every save has succeeded.
    rwb.resetPromptFilters();

    // For next, the range and date-range checks run again after the saves. An error here refuses
    // navigation, but the saves above are not undone.
    if (action.equals("next")) {
      ReportFormatBean format = null;
      String defChoice = null;
      String value1 = null;
      String value2 = null;
      String op = null;
      String presetValue = null;
      boolean traversalSet = false;
      int index = 0;
      ArrayList paramFilters = rwb.getParamFilterList();

      for (Iterator paramItr = paramFilters.iterator(); paramItr.hasNext();) {
        ReportFilterBean filter1 = (ReportFilterBean)paramItr.next();
        ReportFormatBean dialFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "DIAL");
        ReportFormatBean sliderFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "SLIDER");
        ReportFormatBean defFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "DEFVALUE");
        ReportFormatBean minFormat = null;
        ReportFormatBean maxFormat = null;

        // Dial and slider value range check
        if (dialFormat != null && "TRUE".equals(dialFormat.getFormatCode())) {
          minFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "MIN");
          maxFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "MAX");
        } else {
          minFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "SLIDERMIN");
          maxFormat = rwb.getReportFormat("FILTER", filter1.getFilterId(), "SLIDERMAX");
        }

        ReportFieldTemplateBean fieldTemplate = rwb.getReportFieldTemplates().get(filter1.getFieldTemplateId());
        boolean isInteger = "INTEGER".equals(fieldTemplate.getDataTypeCode());

        if ("NUMERIC".equals(fieldTemplate.getConvertedDataType())
               && ((dialFormat != null && "TRUE".equals(dialFormat.getFormatCode()))
                   || (sliderFormat != null && "TRUE".equals(sliderFormat.getFormatCode())))) {
          if (minFormat == null || (minFormat != null && minFormat.getFormatCode().trim().length() == 0)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.norange"));
            return (errors);
          } else if (maxFormat == null || (maxFormat != null && maxFormat.getFormatCode().trim().length() == 0)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.norange"));
            return (errors);
          } else if (isInteger) {
            Integer min = Integer.valueOf(minFormat.getFormatCode());
            Integer max = Integer.valueOf(maxFormat.getFormatCode());
            Integer def = Integer.valueOf(defFormat.getFormatCode());

            if (min.intValue() > max.intValue()) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.wrongrange"));
              return(errors);
            } else if (def.intValue() < min.intValue() || def.intValue() > max.intValue()) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.outsiderange"));
              return(errors);
            }
          } else {
            BigDecimal min = new BigDecimal(minFormat.getFormatCode());
            BigDecimal max = new BigDecimal(maxFormat.getFormatCode());
            BigDecimal def = new BigDecimal(defFormat.getFormatCode());

            if (min.compareTo(max) > 0) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.wrongrange"));
              return(errors);
            } else if (def.compareTo(min) < 0 || def.compareTo(max) > 0) {
              errors = new ActionErrors();
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.parameter.outsiderange"));
              return(errors);
            }
          }
        }
      }

      // Date range and default check
      ReportHeaderBean rh = rwb.getReportHeader();
      ArrayList filters = rwb.getReportFilterList();

      for (int i = 0; i < filters.size(); i++) {
        ReportFilterBean filter1 = (ReportFilterBean)filters.get(i);
        ReportFormatBean allowDate = rwb.getReportFormat("FILTER", filter1.getFilterId(), "ALLOWDATE");
        ReportFormatBean daysChoice = rwb.getReportFormat("FILTER", filter1.getFilterId(), "DEFCHOICE");
        ReportFormatBean allowPreset = rwb.getReportFormat("FILTER", filter1.getFilterId(), "ALLOWPRESET");
        ReportFormatBean presetParam = rwb.getReportFormat("FILTER", filter1.getFilterId(), "PRESETVALUE");

        if (allowDate != null && "TRUE".equals(allowDate.getFormatCode())) {
          if (daysChoice != null) {
            if (daysChoice.getFormatCode() == null || daysChoice.getFormatCode().trim().length() == 0) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.daterange"));
                return(errors);
            } else {
              ArrayList formatList = rwb.getReportFormats("FILTER", filter1.getFilterId(), null, null);
              boolean dayExists = false;
              for (int j = 0; j < formatList.size(); j++) {
                format = (ReportFormatBean)formatList.get(j);
                if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWOMIT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWPROMPT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWDATE".equals(format.getFormatTypeCode())) {
                } else if ("OP".equals(format.getFormatTypeCode())) {
                } else if ("DEFCHOICE".equals(format.getFormatTypeCode())) {
                } else if (format.getFormatTypeCode().startsWith("DAY") && "TRUE".equals(format.getFormatCode())) {
                  dayExists = true;
                }
              }

              if (!dayExists) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                    new ActionError("error.reports.filter.daterange.emptydays"));
                return (errors);
              }

              boolean defDayExists = false;
              for (int j = 0; j < formatList.size(); j++) {
                format = (ReportFormatBean)formatList.get(j);

                if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWOMIT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWPROMPT".equals(format.getFormatTypeCode())) {
                } else if ("ALLOWDATE".equals(format.getFormatTypeCode())) {
                } else if ("OP".equals(format.getFormatTypeCode())) {
                } else if ("DEFCHOICE".equals(format.getFormatTypeCode())) {
                } else if (format.getFormatTypeCode().startsWith("DAY")
                        && ("DAY"+daysChoice.getFormatCode()).equals(format.getFormatTypeCode())
                        && "TRUE".equals(format.getFormatCode())) {
                  defDayExists = true;
                }
              }

              if (!defDayExists) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                    new ActionError("error.reports.filter.daterange.defdaycompare"));
                return (errors);
              }
            }
          }
        } else if (allowPreset != null && "TRUE".equals(allowPreset.getFormatCode())) {
          if (presetParam != null
             && (presetParam.getFormatCode() == null
                 || presetParam.getFormatCode().trim().length() == 0)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.filter.preset"));
            return(errors);
          }
        }
      }
    }

    return null;
  }

  /**
   * Saves the posted formats for filterId on the edited report, then the filter bean itself. The
   * filter is looked up by id in the report's filter map and is expected to be there.
   */
  private ActionErrors saveFilter(MIForm mf, Integer filterId) {
    ActionErrors errors = null;
    ReportWrapperBean rwb = null;
    ReportFilterBean filter = null;

    // Save the changes to the parameter
    errors = ReportFormatProcess.saveFilterFormat(mf, mf.getEditRwb(), filterId, true);
    if (errors != null) {
      return (errors);
    }

    rwb = mf.getEditRwb();
    filter = (ReportFilterBean)rwb.getFilters().get(filterId);

    ReportFormatBean formatBean =
      rwb.getFormatForFilter(filterId, "FILTERPROMPT");

    // A missing FILTERPROMPT format counts as a null prompt format.
    String promptFormat = formatBean == null ? null : formatBean.getFormatCode();

    String choices = null;

    if ("DROPDOWN".equals(promptFormat)) {
      formatBean =
        rwb.getFormatForFilter(filterId, "FILTERVALUES");

      choices = formatBean == null ? null : formatBean.getFormatCode();
    }

    // A cache document id is kept only for a DROPDOWN prompt whose values come from CACHED, QUERY,
    // CACHED_ONDEMAND or QUERY_ONDEMAND. Any other prompt clears it, so a DIRECT prompt clears it
    // and DROPDOWN with QUERY keeps it.
    if (!"CACHED".equals(choices)
        && !"QUERY".equals(choices)
        && !"CACHED_ONDEMAND".equals(choices)
        && !"QUERY_ONDEMAND".equals(choices)) {
      filter.setCacheDocumentId(null);
    }

    // Save the filter only if it has changed
    if (filter.getEBChangeStat() == EntityBean.EBC_UPDATE) {
      errors = ReportFilterProcess.saveReportFilter(filter);
      if (errors != null) {
        return (errors);
      }
    }

    return null;
  }

  /**
   * Builds the form's parameter format map for the first selected parameter filter: defaults
   * first, then stored formats of the listed types override them. With no selection the map is set
   * to null. The report-filter selection is cleared either way. Callers pass the session bean as
   * the LanguageInfo.
   */
  private void buildParamFormatMap(MIForm mf, LanguageInfo info) {
    String[] list = mf.getParamChk();

    mf.setReportChk(null);

    Map formats = null;
    TranslationCache translationCache = null;
    Integer maxValue = 0;
    Integer minValue = 0;
    ReportWrapperBean rwb = mf.getEditRwb();

    translationCache = TranslationCache.getInstance(info);
    if (list != null && list.length > 0) {
      int index = Integer.parseInt(list[0]);
      ReportFilterBean parmFilter = rwb.getParamFilterList().get(index);
      ReportFieldTemplateBean fieldTemplate = rwb.getReportFieldTemplates().get(parmFilter.getFieldTemplateId());
      ReportFormatBean format = null;
      ArrayList formatList = rwb.getReportFormats("FILTER", parmFilter.getFilterId(), null, null);

      // For INTEGER fields, the field template's SQL clause is read as a number and doubled for
      // the upper bound. A clause of 50 gives MIN and SLIDERMIN 0 and MAX and SLIDERMAX 100. Other
      // types get empty bounds. The same clause also becomes DEFVALUE.
      if ("INTEGER".equals(fieldTemplate.getDataTypeCode())) {
          maxValue = Integer.valueOf(fieldTemplate.getSQLClause()).intValue() * 2;
          minValue = 0;
      }
    
      formats = new HashMap();
      mf.setParamFormatMap(new HashMap());
      formats.put("TEXT", "TRUE");
      formats.put("DIAL", "FALSE");
      formats.put("SLIDER", "FALSE");
      formats.put("MIN", "INTEGER".equals(fieldTemplate.getDataTypeCode()) ? minValue.toString() : "");
      formats.put("MAX", "INTEGER".equals(fieldTemplate.getDataTypeCode()) ? maxValue.toString() : "");
      formats.put("SLIDERMIN", "INTEGER".equals(fieldTemplate.getDataTypeCode()) ? minValue.toString() : "");
      formats.put("SLIDERMAX", "INTEGER".equals(fieldTemplate.getDataTypeCode()) ? maxValue.toString() : "");
      formats.put("DIALCOLOUR", "");
      formats.put("SLIDERCOLOUR", "");
      formats.put("DEFVALUE", fieldTemplate.getSQLClause());
      // The param map was replaced by an empty one just above, so this lookup yields null and
      // DESCRIPTION starts as an empty string.
      formats.put("DESCRIPTION", mf.getParamFormatMap().get("DESCRIPTION"));
      if (formats.get("DESCRIPTION") == null) {
        formats.put("DESCRIPTION", "");
      }

      String description = null;
      String alternate = null;

      for (int i = 0; i < formatList.size(); i++) {
        format = (ReportFormatBean) formatList.get(i);
        alternate = null;
        // A stored DESCRIPTION is replaced by its translation from TranslationCache, looked up by
        // the report's publish UUID, the filter id and the stored text. The listed display types
        // copy their format code, and all other types are skipped by continue.
        if ("DESCRIPTION".equals(format.getFormatTypeCode())) {
          description = translationCache.getReportFilterName(
                rwb.getReportHeader().getPublishUUID(),
                parmFilter.getFilterId(),
                format.getDescription());
        } else if ("TEXT".equals(format.getFormatTypeCode())
                   || "DIAL".equals(format.getFormatTypeCode())
                   || "SLIDER".equals(format.getFormatTypeCode())
                   || "DIALCOLOUR".equals(format.getFormatTypeCode())
                   || "DEFVALUE".equals(format.getFormatTypeCode())
                   || "MIN".equals(format.getFormatTypeCode())
                   || "SLIDERCOLOUR".equals(format.getFormatTypeCode())
                   || "MAX".equals(format.getFormatTypeCode())
                   || "SLIDERMIN".equals(format.getFormatTypeCode())
                   || "SLIDERMAX".equals(format.getFormatTypeCode())) {
          description = format.getFormatCode();
        } else {
          continue;
        }

        formats.put(format.getFormatTypeCode(), description);
      }
    }

    mf.setParamFormatMap(formats);
  }

  /**
   * Loads the format map of the first selected report filter into the form, or null when none is
   * selected, and clears the parameter selection.
   */
  private void loadFormatMap(MIForm mf, LanguageInfo info) throws ActionErrorsException {
    ReportWrapperBean rwb = mf.getEditRwb();
    Map formats = null;

    mf.setParamChk(null);

    String[] list = mf.getReportChk();

    if (list != null && list.length > 0) {
      int index = Integer.parseInt(list[0]);
      ReportFilterBean filter = rwb.getReportFilterList().get(index);

      formats = ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null, info);
    }

    mf.setFormatMap(formats);
  }

  /**
   * For a filter that accepts a user prompt, reset the settings.
   *
   * @param mf The form containing the user parameters for the filter prompt.
   * @param filter The filter having its state reset.
   * @param rwb The report wrapper containing the formatting settings used to reset the state.
   * @param info The language information required when saving any of the details.
   *
   * @return A set of error structure highlighting all problems, else null if successful.
   */
  ActionErrors resetUserPrompt(MIForm mf, ReportFilterBean filter, ReportWrapperBean rwb, LanguageInfo info) {
    // Values are cleared first, so the in-memory filter loses them even when USERPROMPT is already
    // TRUE and nothing is saved.
    filter.setValueDataOne(null);
    filter.setValueDataTwo(null);
    mf.setFormatMap(ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null, info));
    // Only when the prompt was off is it turned on. Format and filter are then saved in that
    // order, and a format error stops before the filter save.
    if (!"TRUE".equals(mf.getFormatMap().get("USERPROMPT"))) {
      mf.getFormatMap().put("USERPROMPT", "TRUE");
      filter.setValueDataOne(null);
      filter.setValueDataTwo(null);
      ActionErrors errors = ReportFormatProcess.saveFilterFormat(mf, rwb, filter.getFilterId(), true);
      if (errors != null) {
        return (errors);
      }
      errors = ReportFilterProcess.saveReportFilter(filter);
      if (errors != null) {
        return (errors);
      }
    }
    return (null);
  }
  
  /**
   * Walks the tree depth-first and writes sort order and bracket counts into each filter. Leaves
   * take the counts passed in, with null meaning 0, and the next sort order from the shared state,
   * so orders run 0, 1, 2 and so on in tree order. Groups work out counts for their leaf children
   * and recurse into child groups with no counts.
   */
  void assignSortOrder(GroupingTree.TreeNode<FilterItem> node, Integer beforeCount, Integer afterCount, SortState state) {
	    if (node.isLeaf()) {
	      ReportFilterBean filter = node.getItem().getFilter();
	      filter.setBracketsBefore(null != beforeCount ? beforeCount.intValue() : 0);
	      filter.setBracketsAfter(null != afterCount ? afterCount.intValue() : 0);
	      filter.setSortOrder(state.sortOrder++);
	    } else if (node.isGroup()) {
	      List children = node.getChildren();
	      int size = children.size();
	      // first and last mark the first and last leaf among the children, both -1 when the group
	      // has no leaves.
	      int first = -1;
	      int last = -1;

	      // Find the first and last leaf positions of the group
	      for (int i = 0; i < size; i++) {
	        GroupingTree.TreeNode child = (GroupingTree.TreeNode) children.get(i);

	        if (child.isLeaf()) {
	          if (first < 0) {
	            first = last = i;
	          } else {
	            last = i;
	          }
	        }
	      }

	      for (int i = 0; i < size; i++) {
	        GroupingTree.TreeNode child = (GroupingTree.TreeNode) children.get(i);

	        if (child.isGroup()) {
	          assignSortOrder(child, null, null, state);
	        } else if (child.isLeaf()) {
	          Integer bracketsBefore = null;
	          // Only a group with at least two leaves opens brackets, on its first leaf, and the
	          // count is the rise in level since the last opening. For example, a group whose
	          // leaves report level 1 after lastLevel 0 gives its first leaf 1 opening bracket and
	          // raises lastLevel to 1.
	          if (first != last && i == first) {
	            bracketsBefore = child.getLevel() - state.lastLevel;
	            state.lastLevel = child.getLevel();
	          }
	          Integer bracketsAfter = null;
	          // The last leaf of a group closes one bracket while any are open, lowering
	          // lastLevel. Continuing the example, that leaf gets 1 closing bracket and lastLevel
	          // returns to 0. A group with a single leaf can close without opening when lastLevel
	          // is above 0.
	          if (i == last && state.lastLevel > 0) {
	            bracketsAfter = 1;
	            state.lastLevel--;
	          }
	          
	          assignSortOrder(child, bracketsBefore, bracketsAfter, state);
	        }      
	      }
	    }
  }
}
