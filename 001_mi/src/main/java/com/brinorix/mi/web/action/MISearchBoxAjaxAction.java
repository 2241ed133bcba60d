package com.brinorix.mi.web.action;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.PeopleSearchOptions;
import com.brinorix.ip.process.PeopleSearchProcess;
import com.brinorix.ip.web.form.PeopleSearchForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The struts action that handles the search box requests
 *
 */
public class MISearchBoxAjaxAction extends AjaxAction {

	private static final Category logger = Category
			.getInstance(MISearchBoxAjaxAction.class.getName());

//--------------------------------------------------------------------------------------------
// Standard action methods
//--------------------------------------------------------------------------------------------

	@Override
	protected boolean checkLogon() {
        // Requests must come from a logged-on session that holds the MIREPORT function.
        return true;
    }

    @Override
    protected String checkLogonFunction() {
        return "MIREPORT";
    }

    /**
     * @param mapping action mapping
     * @param actionForm MIForm
     * @param request The current request
     * @param response The current response    
     * @return AjaxResult
     * @throws Exception
     */

    protected AjaxResult runAction(ActionMapping mapping, ActionForm actionForm,
    		HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
        //Get session bean
        SessionBean sBean = (SessionBean) request.getSession().getAttribute("SessionData");
        
        //Any output or content type set in the following
        String output = null;
        String contentType = "text/plain";

        //Form
        MIForm form = (MIForm) actionForm;

        // Get the requested action to be performed from the request.
        String action = form.getAction();
        logger.debug("==> Requested action: " + action);

        // If action null log warning and return
        if (action == null) {
            // A missing action gives a null result rather than an error.
            logger.warn("Invalid request");
            return null;
        }
        
        if (action.equals("search")) {
            PeopleSearchOptions options = new PeopleSearchOptions(form, sBean);
            options.setOptions(request);
            List<PersonSearchBean> results = searchPeople(request, options);
            form.setSearchBoxResults(results);
            // The key defaults to "search" and is passed to the results page in the redirect.
            String searchKey = request.getParameter("searchKey"); // key passed to the results page
            if (searchKey == null) {
            	searchKey = "search";
            }
            return AjaxResult.createRedirect("/includes/SearchBoxResults.jsp?key="+searchKey, false);
        }
        else if (action.equals("jsonsearch")) {
            PeopleSearchOptions options = new PeopleSearchOptions(form, sBean);
            options.setOptionsJSON(request);
            List<PersonSearchBean> results = searchPeople(request, options);
            JSONArray json = new JSONArray();
            for (PersonSearchBean bean : results) {
            	// Each search bean is converted through its public getters.
            	json.put(new JSONObject(bean));
            }
			return AjaxResult.createResult(json.toString(), "application/json");
        }
        else {
            // Unrecognised actions return an empty text/plain result.
            return AjaxResult.createResult(output, contentType);
        }
    }
    
    private List<PersonSearchBean> searchPeople(HttpServletRequest request, PeopleSearchOptions options) throws Exception {
        MIForm miForm = (MIForm) request.getSession().getAttribute("MIForm");
        SessionBean sBean = (SessionBean) request.getSession().getAttribute("SessionData");
    	//Form to hold search params.
    	PeopleSearchForm form = new PeopleSearchForm();
        // The search covers all orgs but returns only STAFFMEMBER people, matched on the text from
        // the options.
        form.setSearchAllOrgs(true); //Ensures search done for all orgs
    	form.setSearchText(options.getText()); // Text to search for
        form.setPersonRltshpType("STAFFMEMBER"); // Type of person to search for
        // Do the search
        throwErrors(PeopleSearchProcess.searchEverything(form, sBean, options, miForm));
        return form.getResults();
    }
}
