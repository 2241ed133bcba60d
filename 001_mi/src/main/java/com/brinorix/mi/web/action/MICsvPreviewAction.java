package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.LoadCSVModel;
import com.brinorix.mi.models.LoadCSVModelImpl;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.MIForm.CSVEditEntry;
import com.brinorix.mi.web.form.MIForm.CSVUpdateType;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for viewing a CSV file which has been imported via the MI module.
 */
public final class MICsvPreviewAction extends Action {

	/** The CVS version */
	private static final String rcsVersion =
		"$Id: MICsvPreviewAction.java,v 1.18 2014/10/16 06:55:49 jdoe Exp $";
	private static final Logger log = Logger.getLogger (MICsvPreviewAction.class.getName ());


	/**
	 * Dispatches on the "action" request parameter after the logon and token checks. Each outcome
	 * saves a fresh token before returning, so the page it leads to can be submitted again.
	 */
	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		HttpSession session = request.getSession ();

		log.info ("MICsvPreviewAction entered");

		// Check if user has a valid session, otherwise redirect to logon page

		SessionBean sessionData =
			(SessionBean) session.getAttribute ("SessionData");
		// A missing session bean is replaced by an empty one so the logon check below still runs
		// and can send the user to the logon page.
		if (sessionData == null)
			sessionData = new SessionBean ();

		String logonForward =
			AuthUtil.checkLogonFunction (sessionData, request, "MIREPORT");
		if (logonForward != null)
		{
			saveErrors (request, sessionData.getErrors ());
			return new ActionForward (logonForward, false);
		}

		// A stale or repeated submit is sent back to the input page with a newly issued token, so
		// the next submit from that page is accepted.
		if (! isTokenValid (request))
		{
			ActionErrors errors = new ActionErrors ();
			errors.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.transaction.token"));
			saveErrors (request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward (mapping.getInput ());
		}

		//logic to work out the parameter, and send to the correct spot
		MIForm mfrm = (MIForm) form;

		String action = request.getParameter ("action");
		log.debug ("==> Requested action: " + action);

		if (action.equals ("finish"))
		{
			try {
				CSVViewProcess.updateCSVReportView (mfrm, sessionData);
			} catch (ActionErrorsException ex) {
				saveErrors (request, ex.getErrors ());
				saveToken (request);
				return mapping.findForward ("failure");
			}

				// Unless the view is unsecure, the user must keep delete access before security is saved
				boolean securityValidated = false;
				if (! "UNSECURE".equals (mfrm.getCsvRvb ().getAccessCode ()))
				{
					// CSV View not set to unsecure, check what the user has decided for security
					String deleteAccessCode = null;
					// Only entries whose change status is not 3 count, and at least one of them
					// must carry the DELETE code. Otherwise the security is not saved.
					for (int i = 0; i < mfrm.getAccessLevelList ().size (); i++)
					{
						AccessLevelBean access =
								mfrm.getAccessLevelList ().get (i);
						if (access.getEBChangeStat () != 3)
						{
								deleteAccessCode = access.getAccessLevelCode ();
							if ("DELETE".equals (deleteAccessCode))
							{
									securityValidated = true;
								break;
							}
						}
					}
					if (! securityValidated)
					{
						ActionErrors errors = new ActionErrors();
						errors.add (ActionErrors.GLOBAL_MESSAGE, new ActionError("error.content.access.editreq"));
						saveErrors (request, errors);
						saveToken (request);
						// Forwards to "success" with the error so the preview page is shown again
						// rather than the failure page.
						return mapping.findForward("success");
					}
					// OK, user selected the delete access, let's save the security now
	
					ActionErrors errors = MIViewProcess.saveViewSecurity (mfrm.getCsvRvb (),
								mfrm.getAccessLevelList (), null, sessionData);
					if (errors != null)
					{
						saveErrors (request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
			// NEW builds the table from scratch. APPEND and OVERWRITE reuse the table of the
			// existing view.
			if (mfrm.getCsvUpdateType () == CSVUpdateType.NEW)
			{
				// create new excel table
				Integer viewId = mfrm.getCsvRvb ().getViewId ();
				try {
					String fieldSeparatorStr = mfrm.getCsvFieldSeparator ();
					// Only the first character of the separator setting is used, and it defaults
					// to a comma when the setting is null or empty. For example ";|" gives ';'.
					char fieldSeparator = ',';
					if (fieldSeparatorStr != null  &&  fieldSeparatorStr.length() >= 1)
						fieldSeparator = fieldSeparatorStr.charAt (0);
					// The table must exist before it is populated. Passing true here matches the
					// OVERWRITE flag used when updating.
					CSVViewProcess.createCSVTableForView (viewId);
					CSVViewProcess.populateCSVTable (viewId, mfrm.getCsvRawData(), true, fieldSeparator, 
							mfrm.getCsvFileCharset (), mfrm.getCsvParseOptions ());
				} catch (ActionErrorsException ex) {
					// For whatever reason creating or populating the table for data failed
					// - make sure, in case partial data was created in the table, it's all removed
					try { CSVViewProcess.dropCSVTableForView (viewId); }
					catch (Exception ex2) { }		// may never have created so this is fine
					// The message falls back from the cause's text, to the exception's own text,
					// to the "mi.text.na" resource, so the error always has a value.
					Throwable cause = ex.getCause ();
					String errMsg = null;
					if (cause != null)
						errMsg = cause.getLocalizedMessage ();
					if (errMsg == null)
						errMsg = ex.getLocalizedMessage ();
					if (errMsg == null)
						errMsg = UtilString.getResourceString ("mi.text.na");
					String warnMsg = "";
					// The precision warning is added only when the examine depth is not -1.
					// Otherwise an empty string fills that slot of the message.
					if (mfrm.getExamineDepth () != -1)
						warnMsg = UtilString.getResourceString ("error.csvview.create.precision.warning");
					ActionErrors errors = new ActionErrors();
					errors.add (ActionErrors.GLOBAL_MESSAGE,
							new ActionError ("error.csvview.create", errMsg, warnMsg));
					saveErrors (request, errors);
					saveToken (request);
					return mapping.findForward ("success");
				}
				// created successfully. Next step for new data, activate the CSV view
				ReportViewBean rvb = mfrm.getCsvRvb ();
				// Only a view still in DRAFT status is activated.
				if ("DRAFT".equals (rvb.getViewStatusCode ()))
				{
					ActionErrors errors = CSVViewProcess.activateCSVView (rvb, sessionData);
					if (errors != null)
					{
						saveErrors (request, errors);
						saveToken (request);
						return mapping.findForward("failure");
					}
				}
				// create the report definition as soon as the import is finished
				if (mfrm.getCsvEntry () == CSVEditEntry.CREATEREPORT)
				{
					ReportHeaderBean reportHeader =mfrm.getRwb ().getReportHeader ();
					reportHeader.setSourceId (rvb.getSourceId ());
					reportHeader.setViewId (rvb.getViewId ());
					String reportDesc = TranslationCache.getInstance (sessionData).getViewDescription (
								rvb.getPublishUUID (), rvb.getViewDescription ());
					// default the filter to the same as the view
					reportHeader.setAccessFilterCode (rvb.getDefaultFilterCode ());
					// The time is appended so repeated imports of one view get distinct report
					// descriptions. For example, "Sales" becomes "Sales, 3:15 PM".
					SimpleDateFormat timeFormatter = 
							sessionData.makeDateFormatter (" h:mm a");		// use date format pattern for locale with just time appended
					reportDesc += ", " + timeFormatter.format (new Date ());	// make report description unique, appending time of request
					reportHeader.setReportDescription (reportDesc);
					// save the report header directly
					ActionErrors errors = ReportHeaderProcess.saveReportHeader (mfrm);
					if (errors != null)
					{
						saveErrors (request, errors);
						saveToken (request);
						return mapping.findForward ("failure");
					}
					// populate new report structure in the form
					ReportWrapperBean rwb = null;
					try {
						// The report is loaded by the id held in the header after saving, so that
						// the form holds the full report structure.
						rwb = MIReportProcess.loadReport (null, reportHeader.getReportId ());
					}
					catch (ActionErrorsException ex)
					{
						saveErrors (request, ex.getErrors ());
						saveToken (request);
						return mapping.findForward ("failure");
					}
					mfrm.setRwb (rwb);
					// newly created report, log the 'EXCELCREATE' event now
					Map<String, Object> eventData = new HashMap<String, Object> ();
					eventData.put ("report", reportHeader.getReportId ());
					eventData.put ("viewId", reportHeader.getViewId ());
					MIReportProcess.createEvent (null, "REPORT", "EXCELCREATE", eventData,
							sessionData.getPrsnBean ().getIpPerson (),
							reportHeader.getViewId (), sessionData.getOrgBean ().getIpOrg (),
							sessionData.getRemoteHost (), reportHeader.getReportId ());
				}
			}
			else
			{
				if (mfrm.getCsvUpdateType () == CSVUpdateType.APPEND
						|| mfrm.getCsvUpdateType () == CSVUpdateType.OVERWRITE)
				{
					// import option is to update the data in the table associated with the report's view
					Integer viewId = mfrm.getCsvRvb ().getViewId ();
					String fieldSeparatorStr = mfrm.getCsvFieldSeparator ();
					char fieldSeparator = ',';
					if (fieldSeparatorStr != null  &&  fieldSeparatorStr.length() >= 1)
						fieldSeparator = fieldSeparatorStr.charAt (0);
					try {
						// The flag is true only for OVERWRITE. APPEND passes false.
						CSVViewProcess.populateCSVTable (viewId, mfrm.getCsvRawData(),
								mfrm.getCsvUpdateType () == CSVUpdateType.OVERWRITE, fieldSeparator,
								mfrm.getCsvFileCharset (), mfrm.getCsvParseOptions ());
					} catch (ActionErrorsException ex) {
						saveErrors (request, ex.getErrors ());
						saveToken (request);
						return mapping.findForward ("success");
					}
				}
				// reload the report the user was working on prior to going into the import view
				if (mfrm.getCsvEntry () == CSVEditEntry.CHARTBUILDER
					|| mfrm.getCsvEntry() == CSVEditEntry.REPORTDRILL  || mfrm.getCsvEntry() == CSVEditEntry.REPORTPREVIEW
						|| mfrm.getCsvEntry() == CSVEditEntry.REPORTDATA)
				{
					// clear out the cached definition for the report, it is rebuilt when required
					ReportDefinitionCache.getInstance ().removeReportDefinition (mfrm.getRwb ().getReportId ());
					// The cached definition was removed just above, so this load and any later use
					// rebuild it from the updated data.
					ReportWrapperBean rwb = null;
					try {
						rwb = MIReportProcess.loadReport (null, mfrm.getRwb ().getReportId ());
						// An OPEN report is swapped for its draft copy before it goes back into
						// the form.
						rwb = resolveEditableReport (sessionData, mfrm, rwb);
						mfrm.setRwb (rwb);
					}
					catch (ActionErrorsException ex)
					{
						saveErrors (request, ex.getErrors ());
						saveToken (request);
						return mapping.findForward ("failure");
					}
				}
			}

			// Each entry point names its own forward for finishing, and for closing below.
			action = mfrm.getCsvEntry ().getFinishForward ();
		}
		else if (action.equals ("close"))
		{
			// Only a NEW import owns the view it created, so only then is the view deleted on
			// close. Views being appended or overwritten are left alone.
			if (mfrm.getCsvUpdateType () == CSVUpdateType.NEW)
			{
				// Need to clean up the view that's been created, as not interested in creating this
				MIViewProcess.deleteView (null, mfrm.getCsvRvb ().getViewId (),
						sessionData.getPrsnBean ().getIpPerson (),
						sessionData.getPersonSearchIpOrg (),
						sessionData.getRemoteHost (), null);
			}
			action = mfrm.getCsvEntry ().getCloseForward ();
		}
		else if (action.equals ("data"))
		{
			action = "success";
		}
		else if ("uploadGeoPack".equals (action)) {
			ActionErrors errors = GeoPackProcess.uploadGeoPackFile (mfrm);
			if (errors != null)
				saveErrors (request, errors);
			action = "success";
		}
		else if ("csvContinue".equals (action))
		{
			// Create a wrapper for the report being set up
			LoadCSVModel model = LoadCSVModelImpl.fromJSON (request.getParameter ("csvJson"));
			try {
				MIReportProcess.setupNewRwbForInit (mfrm, sessionData, request);
			} catch (ActionErrorsException ex) {
				saveErrors (request, ex.getErrors ());
				saveToken (request);
				return mapping.findForward ("failure");
			}

			ReportHeaderBean reportHeader =mfrm.getRwb ().getReportHeader ();
			// always use the Excel action family
			reportHeader.setActionFamilyCode ("EXCEL");
			reportHeader.setSourceId (model.getSourceId ());
			// View not created yet
			reportHeader.setViewId (null);

			// The upload settings are applied before the file is checked, so they are already on
			// the form even when the file is rejected.
			CSVViewProcess.applyCsvUploadSettings (mfrm, model);
			// Check the uploaded file
			if (mfrm.getCreateSourcePopupUpload () == null ||
					mfrm.getCreateSourcePopupUpload ().getFileName () == null ||
					mfrm.getCreateSourcePopupUpload ().getFileName ().trim ().length () <= 0 ||
					mfrm.getCreateSourcePopupUpload ().getFileSize () <= 0)
			{
				// No file specified !!
				mfrm.setCreateSourcePopupUpload (null);
				// A missing upload, a blank file name or a size of zero all give the same reading
				// error, and the popup upload is cleared first.
				ActionErrors errors = new ActionErrors ();
				errors.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.excel.readingfile"));
				saveErrors (request, errors);
				saveToken (request);
				return mapping.findForward ("failure");
			}
			// The extension test ignores case, so "Data.XLSX" is rejected as well.
			String uploadName = mfrm.getCreateSourcePopupUpload ().getFileName ();
			// only CSV is supported, reject Excel workbook files
			if (uploadName.toLowerCase ().endsWith (".xls")
							|| uploadName.toLowerCase ().endsWith (".xlsx"))
			{
				mfrm.setCreateSourcePopupUpload (null);
				ActionErrors errors = new ActionErrors ();
				errors.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.excel.xlsformat"));
				saveErrors (request, errors);
				saveToken (request);
				return mapping.findForward ("failure");
			}

			String categoryCode = null;
			String viewCategory = model.getViewCategory ();
			if (viewCategory != null && viewCategory.trim ().length () > 0) {
				// keep the part after the first '|' (the whole value if there is none)
				int delimiterIndex = viewCategory.indexOf ('|');
				// When there is no '|', indexOf returns -1 and the whole value is kept. For
				// example "A|B|C" gives "B|C", and "SALES" stays "SALES".
				categoryCode = viewCategory.substring (delimiterIndex + 1);
			}
			// else leave categoryCode null, so it will be default
			try {
				String title = request.getParameter ("spreadsheetName");
				String description = request.getParameter ("spreadsheetDescription");
				// A missing description becomes an empty string. A missing title is passed on as
				// null.
				if (description == null)
					description = "";

				// The popup upload is copied into the general upload slot only for the parse, then
				// that slot is cleared.
				mfrm.setUpload (mfrm.getCreateSourcePopupUpload ());
				CSVParseProcess.parseCSVFile (mfrm, reportHeader.getSourceId (), categoryCode,
						"EXCELREPORT", sessionData, title, description);
				mfrm.setUpload (null);
			}
			catch (ActionErrorsException ex)
			{
				mfrm.setCreateSourcePopupUpload (null);
				saveErrors (request, ex.getErrors ());
				saveToken (request);
				return mapping.findForward ("failure");
			}
			// reset the popup upload value
			mfrm.setCreateSourcePopupUpload (null);
			// view will now be created, go into the EDIT flow
			mfrm.setCsvEntry (CSVEditEntry.CREATEREPORT);
			// From here the flow counts as a new import. Finish then creates and fills the table,
			// and close deletes the view.
			mfrm.setCsvUpdateType (CSVUpdateType.NEW);
			// Ready to display the edit view for the imported source
			action = "MICsvPreview";
		}

		saveToken (request);

		log.info ("MICsvPreviewAction exiting with action: " + action);
		return mapping.findForward (action);
	}

	/**
	 * Returns the editable version of the report: for an open report this is its draft
	 * copy, which is created as a clone if it does not exist yet.
	 * @throws ActionErrorsException if the draft cannot be created or loaded, or the user
	 * may not edit it
	 */
	private ReportWrapperBean resolveEditableReport (SessionBean sessionData, MIForm mfrm,
			ReportWrapperBean rwb) throws ActionErrorsException
	{
		ReportWrapperBean baseReport = null;
		// Reports that are not OPEN are returned unchanged.
		if ("OPEN".equals (rwb.getReportHeader ().getReportStatusCode ()))
		{
			ReportHeaderBean draftHeader = MIReportProcess.loadCloneReportHeader (
							null, rwb.getReportId());
			if (draftHeader == null) {
				// no draft yet: create one as a clone of the open report
				mfrm.setCopyReportId (rwb.getReportId());
				// The copy id is set to the open report before cloning. The draft is then loaded
				// by whatever copy id the form holds afterwards.
				throwIfErrors (MIReportProcess.cloneReport (mfrm, sessionData, true));
				baseReport = new ReportWrapperBean ();
				
				throwIfErrors (MIReportProcess.loadReport (null, mfrm.getCopyReportId (), baseReport));
			}
			else {
				// If the user is not the last modifier or corporate (with special access) then bounce
				if (! sessionData.getPrsnBean ().getIpPerson ().equals (draftHeader.getIpLastModifier ())
							&& (! "CORPORATE".equals (draftHeader.getExternalAccessCode ())
									|| ! sessionData.hasFunction ("SEECORPDRAFT")))
				{
					log.info ("User does not have access to edit the draft version of this report");
					throw new ActionErrorsException ("org.apache.struts.action.GLOBAL_MESSAGE",
							new ActionError ("error.reports.noaccess.edit"));
				}
				baseReport = MIReportProcess.loadReport (null, draftHeader.getReportId ());
			}
		}
		else
			baseReport = rwb;
		
		return baseReport;
	}

	
	/**
	 * A null collection means success. Any other value is raised as an exception so callers can
	 * use a single catch.
	 */
	private void throwIfErrors (ActionErrors errors) throws ActionErrorsException
	{
		if (errors != null)
			throw new ActionErrorsException (errors);
	}
}
