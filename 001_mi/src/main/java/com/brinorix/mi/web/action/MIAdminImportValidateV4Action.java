package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.V4ImportProcess;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.SourceExportBeanV4;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.ObjectByReference;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * Struts action for the per-item validation step of a V4 import. Each request works on the item at
 * the form's import index. Most branches issue a new token and then forward using the final value
 * of action as the forward name.
 */
public final class MIAdminImportValidateV4Action extends Action {

	private static final String versionId = "$Id: MIAdminImportValidateV4Action.java,v 1.14 2014/06/19 04:10:56 jdoe Exp $";

	/**
	 * Logger instance.
	 */
	static Category log=Category.getInstance(MIAdminImportValidateV4Action.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web
	 * component that will create it). Return an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been completed.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// Extract attributes we will need
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		String action = null;
		List<UserInputParameters.Parameter> parameterList = null;

		log.info("MIAdminImportValidateV4Action entered");

		// A missing session bean is replaced with an empty one, so the logon check below decides
		// the redirect.
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		// Determine if we are logged on
		String redirect = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (redirect != null) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(redirect, false));
		}

		// Make sure there is a token
		if (!isTokenValid(request)) {
			// A stale or repeated submit returns to the input page without processing. The token
			// is reset and reissued so that the redisplayed page can submit again.
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return (new ActionForward(mapping.getInput()));
		}

		// ==================================================================
		// DETERMINE THE ACTION TO PERFORM
		// ==================================================================
		MIForm theForm = (MIForm) form;
		// The action parameter must be present. A request without it throws NullPointerException
		// at the first comparison.
		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		// Copy submitted source parameters into the import options
		ImportUtil importUtil = theForm.getImportUtil();
		Map<?, ?> parameters =  request.getParameterMap();
		Iterator<?> parametersIterator = parameters.keySet().iterator();
		JDBCMetaData metaData = theForm.getConnectionMetaData();
		// This copy runs before the branch is chosen, so every action, including navigation, works
		// with the values just submitted.
		while (parametersIterator.hasNext()) {
			String element = (String) parametersIterator.next();
			// The prefix "SOURCEPARAMETER_" is 16 characters long, so "SOURCEPARAMETER_host" gives
			// the key "host". The option is stored under the full name, while the metadata gets
			// the stripped key. Only the first value of a repeated name is used.
			if (element.startsWith("SOURCEPARAMETER_")) {
				String parameterKey = element.substring(16);
				log.debug("Parameter Found: " + parameterKey);
				String[] values = (String[]) parameters.get(element);
				if (values != null) {
					log.debug("Value: " + values[0]);
					importUtil.setOption(theForm.getImportIndex(), element, values[0]);
					// Also set meta data if populated
					if (metaData != null) {
						metaData.setParameterValue(parameterKey, values[0]);
					}
				}
			}
		}

		if (action.equals("saveSrcPassword")) {
			int index = theForm.getImportIndex();
			Integer datasourceId = Integer.valueOf(((SourceExportBeanV4) importUtil.getImportObject(index)).getId());

			String password1 = importUtil.getOption(index, "PASSWORD1");
			String password2 = importUtil.getOption(index, "PASSWORD2");

			// The two entries must match. On a mismatch the page is shown again with an error and
			// the options keep the typed values.
			if (!password1.equals(password2)) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.passwordnotmatch"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}

			try {
				// The plain entries are cleared only after encryption succeeds. If encryption
				// throws, they are left in the options.
				importUtil.setOption(index, "PASSWORDENC", DBConnectionManager.encryptPassword(password1));
				importUtil.setOption(index, "PASSWORD1", null);
				importUtil.setOption(index, "PASSWORD2", null);
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("errors.process"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			action = "success";
		} else if (action.equals("testConnection")) {
			// Retrieve the object being imported
			int importIndex = theForm.getImportIndex();
			Integer datasourceId = Integer.valueOf(((SourceExportBeanV4) importUtil.getImportObject(importIndex)).getId());

			JDBCMetaData jdbcReportView = null;
			// Build the source object
			ReportViewSourceBean connForm = new ReportViewSourceBean();
			// Set key fields
			connForm.setConnectionMethodCode(importUtil.getOption(importIndex, "CONNECTIONMETHOD"));
			ObjectByReference jdbcRef = new ObjectByReference();
			// This fills connForm and places the metadata in jdbcRef. The metadata is stored on
			// the form so that later requests copy submitted parameters into the same object.
			V4ImportProcess.populateSourceAndMetaData(importUtil, importIndex, connForm, jdbcRef, false);
			jdbcReportView = (JDBCMetaData) jdbcRef.value();
			theForm.setConnectionMetaData(jdbcReportView);

			// Test the connection
			errors = MIAdminProcess.testConnection(connForm, jdbcReportView, theForm.getResultMap(), null, null, null, null);

			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

			action = "success";
		} else if (action.equals("metaDataButton")) {
			String buttonPressed = theForm.getSubAction();

			// Retrieve the object being imported
			int importIndex = theForm.getImportIndex();
			SourceExportBeanV4 importBean = (SourceExportBeanV4) importUtil.getImportObject(importIndex);

			JDBCMetaData jdbcReportView = null;
			// Build the source object
			ReportViewSourceBean connForm = new ReportViewSourceBean();
			// Set key fields
			connForm.setConnectionMethodCode(importUtil.getOption(importIndex, "CONNECTIONMETHOD"));
			ObjectByReference jdbcRef = new ObjectByReference();
			V4ImportProcess.populateSourceAndMetaData(importUtil, importIndex, connForm, jdbcRef, false);

			jdbcReportView = (JDBCMetaData) jdbcRef.value();
			theForm.setConnectionMetaData(jdbcReportView);

			// A failure in the button handler is ignored. Parameters are still copied back below.
			try {
				// Process button
				String dynamicList = jdbcReportView.buttonPressed(buttonPressed);
				if (dynamicList != null) {
					request.setAttribute("MetaDataButtonMessage", dynamicList);
					// Modify form for refresh
					theForm.setConnectionMetaData(jdbcReportView); // Ensure we send the updated object back
				}
			} catch (Exception e) {
				// If we get errors here, nothing happens
			}

			// Must push all parameters back into option string
			parameterList = (List<UserInputParameters.Parameter>) (List<?>) jdbcReportView.getParameters();
			for (UserInputParameters.Parameter parameter : parameterList) {
				Object value = jdbcReportView.getParameterValue(parameter.getUniqueKey());
				importUtil.setOption(theForm.getImportIndex(), "SOURCEPARAMETER_" + parameter.getUniqueKey(), value == null ? null
						: value.toString());
			}
			action = "success";
		} else if (action.equals("cancelImport")) {
			// Cancel drops all import state and returns to the import start page.
			theForm.setImportUtil(null);
			theForm.setImpCat(null);
			theForm.setImpSubCat(null);
			// Reset the meta data connection
			theForm.setConnectionMetaData(null);
			action = "MIAdminImport";
		} else if (action.equals("next")) {
			String next = "MIAdminImportSummary";
			String sub = importUtil.getOption(theForm.getImportIndex(), "SUBCATEGORY");
			int importIndex = theForm.getImportIndex();
			// Only the local index is incremented. The form's index changes only when another item
			// follows.
			importIndex++;
			String impCat = request.getParameter("impCat");

			// Before we redirect to the summary page (potential save) check to
			// see if the import will use a data source
			Object importItem = importUtil.getImportObject(theForm.getImportIndex());
			// check the data source licence
		    try {
				// Only a data source item marked ADD with SKIP "false" counts against the licence,
				// and METADATADB sources are exempt. Any exception during the check lets the
				// import continue.
				if (importItem instanceof SourceExportBeanV4) {
					if (theForm.getImportUtil().getKeyedOption((theForm.getImportIndex()) + "|OPTION") != null) {
						if (theForm.getImportUtil().getKeyedOption((theForm.getImportIndex()) + "|OPTION").equals("ADD")) {
							if (theForm.getImportUtil().getKeyedOption((theForm.getImportIndex()) + "|SKIP") != null) {
								if (theForm.getImportUtil().getKeyedOption((theForm.getImportIndex()) + "|SKIP").equals("false")) {
									if (!LicenceControl.getInstance().isNewDataSourceAllowed(sessionBean.getPersonSearchIpOrg())) {
										// Data sources of type METADATADB are exempt from this check
										if (!"METADATADB".equals(((SourceExportBeanV4) importItem).getDatabaseTypeCode())) {
											errors = new ActionErrors();
											errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.licence.exhausted"));
											saveErrors(request, errors);
											return (mapping.findForward("success"));
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A failed licence check does not stop the import
			}

			// In case last selected
			if (importIndex == importUtil.getImportObjects().size()) {
				theForm.setImpCat(null);
				theForm.setImpSubCat(null);
				action = next;
			} else {
				theForm.setImportIndex(importIndex);
				theForm.setImpCat(impCat);
				theForm.setImpSubCat(sub);
				// Reset the meta data connection
				theForm.setConnectionMetaData(null);
				action = "MIAdminImportValidate";
			}
		} else if (action.equals("back")) {
			int importIndex = theForm.getImportIndex();
			// Back stops at the first item and never goes below 0.
			if (importIndex > 0) {
				importIndex--;
			}
			theForm.setImportIndex(importIndex);
			// Reset the meta data connection
			theForm.setConnectionMetaData(null);
			action = "MIAdminImportValidate";
		} else if (action.equals("summary")) {
			// Reset the meta data connection
			theForm.setConnectionMetaData(null);
			action = "MIAdminImportSummary";
		} else if (action.equals("refresh")) {
			if (metaData != null) {
				metaData.ensureParametersAreValid();
			}
			// If refresh then refresh with any parameter changes
			action = "success";
		} else if (action.equals("selectReport")) {
			// If select report then refresh with the new 'primary choice'
			action = "success";
		} else if (action.equals("item")) {
			// Populate the index to be redrawn
			theForm.setImportIndex(Integer.parseInt(request.getParameter("subAction")));
			// Reset the meta data connection
			theForm.setConnectionMetaData(null);
			action = "MIAdminImportValidate";
		}

		// ==================================================================
		// CLEAN UP RESOURCES AND FORWARD TO THE APPROPRIATE DESTINATION
		// ==================================================================

		// Issue a new transaction token
		saveToken(request);

		log.info("MIAdminImportValidateAction exiting with action: " + action);


		// Forward control to the specified URI
		return (mapping.findForward(action));

	} // execute

}
