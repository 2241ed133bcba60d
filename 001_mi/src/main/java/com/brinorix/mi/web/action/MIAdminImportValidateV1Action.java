/*
 * Handles each step of validating a version 1 import file that an earlier upload step parsed and
 * left on the form. The form's import index selects the current item, and the options entered for
 * it are stored in the parser by index. Steps set an encrypted data source password, test a
 * connection, cancel the import, move back or forward through the items (checking the licence
 * before a new data source is added), or jump to the summary. Each step that completes saves a
 * fresh token and forwards by the resulting action name.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v1.ImportUtilV1;
import com.brinorix.mi.xml.v1.SourceExportBeanV1;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

import java.io.IOException;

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
 * Action class to validate the items of a version 1 import file
 */
public final class MIAdminImportValidateV1Action extends Action {

	private static final String revisionId = "$Id: MIAdminImportValidateV1Action.java,v 1.10 2014/11/28 03:39:10 devuser Exp $";

	static Category log = Category.getInstance(MIAdminImportValidateV1Action.class.getName());

	/**
	 * Process an action request from the MIForm form
	 *
	 * @param mapping
	 *            The Struts mapping object that lead to this Action
	 * @param form
	 *            The current form, cast to MIForm
	 * @param request
	 *            The Http request we are processing
	 * @param response
	 *            The Http response we are creating
	 * @exception java.io.IOException
	 *                if an error occurs
	 * @exception javax.servlet.ServletException
	 *                if a servlet exception occurs
	 */
    @SuppressWarnings({"UnusedDeclaration", "SqlNoDataSourceInspection"})
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        String action = null;
		ActionErrors errors;

		HttpSession session = request.getSession();
		log.info("MIAdminImportValidateV1Action entered");

		// With no bean in the session, the logon check below runs against a new, empty bean.
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		// Check that this user is logged on and has the correct function
		String actionText = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		// A non-null result is a path to redirect to; the check leaves its errors on the session
		// bean.
		if (actionText != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(actionText, false);
		}

        // Check session token
		if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			// The token is reset and saved again so the redisplayed input page carries a token
			// that the next submit will pass.
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm myform = (MIForm) form;
		// Values not handled below reach findForward unchanged, so each must name a forward in the
		// mapping.
		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		// The cast expects a version 1 parser on the form. The cancel, back, summary and
		// selectReport steps never read it.
		ImportUtilV1 exp = (ImportUtilV1) myform.getImportUtil();
		if (action.equals("saveSrcPassword")) {
			// Set the password or connection string for a data source
			int index = myform.getImportIndex();
			//noinspection unused
			Integer srcId = ((SourceExportBeanV1) exp.getImportObject(index)).getRvsb().getSourceId();
			String pwd1 = exp.getOption(index, "PASSWORD1");
			String pwd2 = exp.getOption(index, "PASSWORD2");
			// On a mismatch both entries stay in the options and the same page is shown again
			// through the success forward.
			if (!pwd1.equals(pwd2)) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.passwordnotmatch"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			} else {
                try {
                    // Only the encrypted value is kept, under PASSWORDENC, and the two plain
                    // entries are cleared; testConnection later reads PASSWORDENC. If encryption
                    // throws, the plain entries remain.
                    exp.setOption(index, "PASSWORDENC", DBConnectionManager.encryptPassword(pwd1));
					exp.setOption(index, "PASSWORD1", null);
					exp.setOption(index, "PASSWORD2", null);
					action = "success";
				} catch (Exception e) {
					log.error(e);
					e.printStackTrace();
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("errors.process"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
			}
		} else if (action.equals("testConnection")) {
			// Test the Connection
			int index = myform.getImportIndex();
			SourceExportBeanV1 sebean = (SourceExportBeanV1) exp.getImportObject(index);
			//noinspection unused
			Integer srcId = sebean.getRvsb().getSourceId();
			// A new bean is built from the imported item's connection codes plus the options
			// entered on this page, so the test uses what the user entered rather than the
			// imported values.
			ReportViewSourceBean rvsb = new ReportViewSourceBean();
			rvsb.setConnectionMethodCode(sebean.getRvsb().getConnectionMethodCode());
			rvsb.setConnectionTypeCode(sebean.getRvsb().getConnectionTypeCode());
			if (rvsb.isRelationalSource()) {
				rvsb.setConnectionDriver(exp.getOption(index, "YF_DRIVER_SELECTION"));
			}
			rvsb.setDatabaseURL(exp.getOption(index, "URL"));
			if ("XMLAOLAP".equals(rvsb.getConnectionMethodCode())) {
				// This runs after the relational driver is set, so for XMLAOLAP the driver field
				// ends up holding DATASOURCE.
				rvsb.setConnectionDriver(exp.getOption(index, "DATASOURCE"));
				rvsb.setDatabasePath(exp.getOption(index, "CATALOG"));
			}
			rvsb.setUserName(exp.getOption(index, "USERNAME"));
			// Null until saveSrcPassword has succeeded for this item.
			rvsb.setPassword(exp.getOption(index, "PASSWORDENC"));
			// Test results are written into the form's result map for the page to show.
			errors = MIAdminProcess.testConnection(rvsb, null, myform.getResultMap(), null, null, null, null);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			action = "success";
		} else if (action.equals("cancelImport")) {
			// Dropping the parser and categories discards the parsed file, and MIAdminImport
			// starts the upload again.
			myform.setImportUtil(null);
			myform.setImpCat(null);
			myform.setImpSubCat(null);
			action = "MIAdminImport";
		} else if (action.equals("next")) {
            // Move to the next item
            String lastSubCat = null;
            int curIndex = myform.getImportIndex();
			// The subcategory is read from the current item before the index moves, so the next
			// item's page opens with the previous item's subcategory and the category posted in
			// the request.
			lastSubCat = exp.getOption(curIndex, "SUBCATEGORY");
            int index = myform.getImportIndex() + 1;
            String impCat = request.getParameter("impCat");
			Object obj = exp.getImportObject(myform.getImportIndex());
			// Test if we are importing another Source after exceeding the licence setting
			boolean licfailed = false;
            String exceptionText;
			try {
                if(obj instanceof SourceExportBeanV1) {
					// The licence is checked only for a data source item whose options are ADD and
					// SKIP "false", keyed as index plus a suffix, for example "2|OPTION" at index
					// 2. If the check throws, licfailed stays false and the step goes on.
					if(myform.getImportUtil().getKeyedOption(myform.getImportIndex()+"|OPTION") != null &&
							myform.getImportUtil().getKeyedOption(myform.getImportIndex()+"|OPTION").equals("ADD") ) {
						if( myform.getImportUtil().getKeyedOption(myform.getImportIndex()+"|SKIP") != null &&
							myform.getImportUtil().getKeyedOption(myform.getImportIndex()+"|SKIP").equals("false")) {
							 // Item is being Added to the database
							if(!LicenceControl.getInstance().isNewDataSourceAllowed(sessionBean.getPersonSearchIpOrg())) {
								errors = new ActionErrors();
								errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.licence.exhausted"));
								saveErrors(request, errors);
								licfailed = true;
							}
						}
					}
				}
			} catch (Exception e1) {
                exceptionText = "failure";
			}
            // The index is not advanced, so the same item is shown again with the licence message.
            if (licfailed) {
                return mapping.findForward("success");
            }

            // With 3 items and the index at 2, the new index 3 equals the size, so categories are
            // cleared and the summary is shown; otherwise the next item is validated.
            if (index == exp.getImportObjects().size()) {
				myform.setImpCat(null);
				myform.setImpSubCat(null);
                action = "MIAdminImportSummary";
			} else {
				myform.setImportIndex(index);
				myform.setImpCat(impCat);
				myform.setImpSubCat(lastSubCat);
				action = "MIAdminImportValidate";
			}
		} else if (action.equals("back")) {
            int index = myform.getImportIndex();
            // The index stops at 0, so going back from the first item shows it again.
            if(index > 0) {
                index--;
            }
            myform.setImportIndex(index);
			action = "MIAdminImportValidate";
		} else if (action.equals("summary")) {
			// The summary can be opened before every item has been stepped through.
			action = "MIAdminImportSummary";
		} else if (action.equals("selectReport")) {
			action = "success";
		}

		saveToken(request);

		log.info("MIAdminImportValidateAction exiting with action: " + action);
		return mapping.findForward(action);
	}

}
