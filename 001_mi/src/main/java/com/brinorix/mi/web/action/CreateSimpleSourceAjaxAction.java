/*
 * Serves the Ajax calls of a create-source dialog and picks its branch from the "action" request
 * parameter. Each branch reads the SessionBean and MIForm from the session. The MIForm keeps the
 * chosen SourcePlatform between requests: loadModel stores it there, and the updateModel,
 * testConnection and save branches reuse it through resolvePlatform. buttonPressed reads it
 * straight from the form. The client posts its model as JSON, and buildModelSource merges the
 * platform's parameters with the client's custom values to form the reply. save validates, can
 * test the connection, stores the source, refreshes licence data, sets the pool status and returns
 * the new source's details.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.models.LoadCSVModelReportImpl;
import com.brinorix.mi.models.source.CreateSimpleSourceModel;
import com.brinorix.mi.models.source.CreateSimpleSourceModelImpl;
import com.brinorix.mi.models.source.CreateSimpleSourceModelSourceImpl;
import com.brinorix.mi.models.source.SourcePlatformInputModel;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.sources.SourcePlatform;
import com.brinorix.sources.SourcePlatformInputParameter;
import com.brinorix.sources.SourcePlatformList;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Handles the Ajax requests for creating a simple data source: loading and updating the model,
 * testing the connection, platform button presses and saving the new source.
 */
public class CreateSimpleSourceAjaxAction extends AjaxAction {

  @SuppressWarnings("unused")
  static final private String versionId = "$Id: CreateSimpleSourceAjaxAction.java,v 1.3 2014/05/13 04:13:33 devuser Exp $";
  static final private Logger logger = Logger.getLogger(CreateSimpleSourceAjaxAction.class.getName());

  @Override
  protected boolean checkLogon() {
    return true;
  }

  /**
   * Function code given to the AjaxAction base; it is the same value the save branch sends as
   * REDIRECT after importing predefined content.
   */
  @Override
  protected String checkLogonFunction() {
    return "MIREPORT";
  }

  @Override
  protected AjaxResult runAction(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {
    logger.info("CreateSimpleSourceAjaxAction entered");
    // Both session attributes must already exist, because every branch uses miForm without a null
    // check.
    final HttpSession session = request.getSession();
    SessionBean sb = (SessionBean) session.getAttribute("SessionData");
    final String action = request.getParameter("action");
    logger.debug("Requested action: " + action);
    MIForm miForm = (MIForm) session.getAttribute("MIForm");

    // Picks the platform by class name and clears test results left from an earlier use of the
    // same instance. It stores the platform on the form so the later actions work on that same
    // object.
    if (action.equals("loadModel")) {
      SourcePlatform platform = loadSourcePlatform(request.getParameter("sourceClassName"));
      platform.setTestConnectionResults(null);
      miForm.setSourcePlatform(platform);

      JSONObject csvModel = null;
      // Only CSV platforms load their upload settings and drop any earlier upload, so only their
      // reply carries a csvModel.
      if ("CSV".equals(platform.getSourceConnectionMethodCode())) {
        CSVViewProcess.loadCsvUploadSettings(sb, miForm);
        miForm.setCreateSourcePopupUpload(null); // Clear any previous upload
        LoadCSVModelReportImpl json = new LoadCSVModelReportImpl(miForm, sb);
        csvModel = new JSONObject(json);
      }
      CreateSimpleSourceModelSourceImpl resp = new CreateSimpleSourceModelSourceImpl(platform);
      JSONObject ret = new JSONObject(resp);
      if (csvModel != null) {
        ret.put("csvModel", csvModel);
      }
      // Add CRUD permissions for report views
      ret.put("userCanCreateView", sb.getCurrRole().isCRUD("DATAVIEW", "C"));

      return AjaxResult.createResult(ret.toString(), "application/json");
    } else if ("updateModel".equals(action)) {
      // Load the JSON model into an initial impl
      CreateSimpleSourceModelImpl model = CreateSimpleSourceModelImpl.fromJSON(request.getParameter("json"));
      // Neither validation nor a connection test runs here, so the reply's validation messages are
      // null and its results are empty once they have been cleared.
      SourcePlatform platform = resolvePlatform(miForm, model);
      platform.setTestConnectionResults(null); // Clear old info
      platform.setPlatformSpecificValues(model);

      CreateSimpleSourceModelSourceImpl resp = buildModelSource(platform, model, null, null);
      JSONObject ret = new JSONObject(resp);

      return AjaxResult.createResult(ret.toString(), "application/json");
    } else if ("testConnection".equals(action)) {
      // Load the model impl
      CreateSimpleSourceModelImpl model = CreateSimpleSourceModelImpl.fromJSON(request.getParameter("json"));
      // Test results are not cleared here, because platform.testConnection below is expected to
      // refill them.
      SourcePlatform platform = resolvePlatform(miForm, model);
      platform.setPlatformSpecificValues(model);

      // Build the source bean for the connection test
      ReportViewSourceBean viewSourceBean = platform.createReportViewSourceBean(model, sb);
      // Validate connection
      Map<String, String> validationMessages = platform.validateConnection(model);
      List<SourcePlatformInputParameter> parameters = null;
      // The test runs only when connection validation returns no messages; otherwise parameters
      // stays null and the model keeps the availability the client sent.
      if (validationMessages.size() == 0) {
        parameters = platform.testConnection(viewSourceBean);
        // Set availability from the test results
        for (String[] result : (List<String[]>) platform.getTestConnectionResults()) {
          // Each result row's first element is its status. A non-error row sets AVAILABLE and the
          // first ERROR row sets UNAVAILABLE and stops the loop. For example, rows [OK, ERROR] end
          // as UNAVAILABLE, while an empty result list leaves the availability unchanged.
          if ("ERROR".equals(result[0])) {
            model.setAvailability("UNAVAILABLE");
            break;
          }
          model.setAvailability("AVAILABLE");
        }
      }

      // Now build response model. This uses the model which may be a different class than the
      // platform POJO.
      CreateSimpleSourceModelSourceImpl resp = buildModelSource(platform, model, parameters, validationMessages);
      JSONObject ret = new JSONObject(resp);

      return AjaxResult.createResult(ret.toString().toString(), "application/json");
    } else if ("buttonPressed".equals(action)) {
      // Load the new state
      String newState = request.getParameter("json");
      String button = request.getParameter("buttonName");
      JSONObject newStateJson = new JSONObject(newState);
      logger.debug("Button was pressed: " + button);

      // Collect the new values for the existing platform input parameters
      SourcePlatform platform = miForm.getSourcePlatform();
      Map<String, Object> newValues = new HashMap<String, Object>();
      // Only keys that match an existing parameter's unique key are passed on; other fields in the
      // posted JSON are ignored.
      for (SourcePlatformInputParameter param : (List<SourcePlatformInputParameter>) (List) platform.getParameters(null)) {
        if (newStateJson.has(param.getUniqueKey())) {
          newValues.put(param.getUniqueKey(), newStateJson.get(param.getUniqueKey()));
        }
      }

      boolean success = false;
      String message = null;
      JSONObject retJson = new JSONObject();
      // A failing button handler does not fail the request: the reply carries its message under
      // "error" with success false.
      try {
        message = platform.buttonPressed(button, newValues);
        success = true;
      } catch (Exception ex) {
        retJson.put("error", ex.getMessage());
        ex.printStackTrace();
      }

      retJson.put("success", success);
      if (message != null) {
        retJson.put("information", message);
      }
      if (success) {
        // The parameters are read back only after success, so the client sees any values the
        // button handler changed.
        CreateSimpleSourceModelSourceImpl resp = new CreateSimpleSourceModelSourceImpl(platform);
        retJson.put("parameters", resp.getCustomParameters());
      }
      return AjaxResult.createResult(retJson.toString(), "application/json");

    } else if ("save".equals(action)) {
      // Load the model impl
      CreateSimpleSourceModelImpl model = CreateSimpleSourceModelImpl.fromJSON(request.getParameter("json"));
      // Testing is on by default: a missing parameter, or any value except exactly "false", runs
      // the test.
      boolean testConnection = !"false".equals(request.getParameter("testConnection"));
      String predefinedContentId = request.getParameter("importPredefinedContent");

      SourcePlatform platform = resolvePlatform(miForm, model);
      platform.setPlatformSpecificValues(model);

      // Build the source bean for validation and the connection test
      ReportViewSourceBean viewSourceBean = platform.createReportViewSourceBean(model, sb);
      List<SourcePlatformInputParameter> parameters = null;
      Map<String, String> validationMessages = new HashMap<String, String>();
      // Each empty throw jumps to the catch below, which returns the form model with whatever
      // messages and parameters were gathered so far. Any other exception from the platform calls
      // also ends up there instead of escaping. Parameter validation runs whether or not the
      // connection is tested.
      try {
        if (testConnection) {
          validationMessages = platform.validateConnection(model);
          if (validationMessages.size() > 0)
            throw new Exception();

          parameters = platform.testConnection(viewSourceBean);
          // Unlike the testConnection branch, only the first result row decides failure here.
          if (platform.getTestConnectionResults().size() > 0) {
            String[] firstResult = (String[]) platform.getTestConnectionResults().get(0);
            if ("ERROR".equals(firstResult[0]))
              throw new Exception();
          }
        }
        validationMessages = platform.validateParameters(model);
        if (validationMessages.size() > 0) {
          throw new Exception();
        }
      } catch (Exception ex) {
        // Now build response model. This uses the model which may be a different class than the
        // platform POJO.
        CreateSimpleSourceModelSourceImpl resp = buildModelSource(platform, model, parameters, validationMessages);
        JSONObject retJson = new JSONObject(resp);

        return AjaxResult.createResult(retJson.toString().toString(), "application/json");
      }

      // Adds an extra parameter, marked for insert, that records which platform class built the
      // source, so that class is stored along with the other parameters.
      ReportViewSourceParameterBean connectionMethod = new ReportViewSourceParameterBean(null,
          "SOURCECLASSNAME", 0, "TEXT",
          model.getSourceClassName(), 0, false);
      connectionMethod.setEBChangeStat(EntityBean.EBC_INSERT);
      viewSourceBean.getParameterList().add(connectionMethod);

      // writable is true only when the request sends exactly "true".
      throwErrors(MIAdminProcess.createSimpleDataSource(null, viewSourceBean, sb,
          "true".equals(request.getParameter("writable"))));
      // The source is already stored at this point, so a licence failure reports a generic process
      // error while the new source remains.
      try {
        LicenceControl.getInstance().reGenerateDataSource();
      } catch (Exception ex) {
        logger.error("Error regenerating licence details: " + ex);
        ex.printStackTrace();
        final ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
        throw new ActionErrorsException(errors);
      }

      // This now saved correctly, put into pool if previous test connection succeeded
      if ("AVAILABLE".equals(model.getAvailability())) {
        try {
          if (DBConnectionManager.getInstance().getStatus(viewSourceBean.getSourceId()) != DBConnectionManager.PoolStatus.AVAILABLE) {
            // Only set the status if it is not already available
            DBConnectionManager.getInstance().setStatus(null, viewSourceBean.getSourceId(),
                DBConnectionManager.PoolStatus.AVAILABLE);
          }
        } catch (Exception ex) {
          logger.warn("Error setting connection pool status: " + ex, ex);
        }
      } else if ("UNAVAILABLE".equals(model.getAvailability())) {
        try {
          DBConnectionManager.getInstance().setStatus(null, viewSourceBean.getSourceId(),
              DBConnectionManager.PoolStatus.UNAVAILABLE);
        } catch (Exception ex) {
          logger.warn("Error setting connection pool status: " + ex, ex);
        }
      }

      JSONObject csvModel = null;
      // For CSV sources the report setup runs before the CSV model is built, so the reply can go
      // straight on to uploading data.
      if ("CSV".equals(platform.getSourceConnectionMethodCode())) {
        MIReportProcess.setupNewRwbForInit(miForm, sb, request);
        LoadCSVModelReportImpl json = new LoadCSVModelReportImpl(miForm, sb);
        csvModel = new JSONObject(json);
      }

      // Return the new source details
      JSONObject ret = new JSONObject();
      ret.put("sourceId", viewSourceBean.getSourceId());
      ret.put("name", viewSourceBean.getSourceName());
      ret.put("description", viewSourceBean.getSourceDescription());
      ret.put("iconLocation", platform.getConnectionDisplayIcon());
      // The id must parse as an int, or parseInt throws. Import errors are raised after the source
      // is stored, and on success REDIRECT tells the client to move to MIREPORT.
      if (!UtilString.isNullOrEmpty(predefinedContentId)) {
        final ActionErrors errors = MIAdminProcess.importBinaryGroupMemberContent(miForm, sb,
            Integer.parseInt(predefinedContentId), viewSourceBean.getSourceId(), model.getDisplaySourceName());
        if (errors != null && !errors.isEmpty()) {
          throw new ActionErrorsException(errors);
        }
        ret.put("REDIRECT", "MIREPORT");
      }
      if (csvModel != null) {
        ret.put("csvModel", csvModel);
      }

      return AjaxResult.createResult(ret.toString(), "application/json");
    }

    // An unknown action gives a null result.
    return null;
  }

  /**
   * A platform already on the form wins, even if the model names a different class; the model's
   * class name is used only when the form holds none.
   */
  private SourcePlatform resolvePlatform(final MIForm miForm, final CreateSimpleSourceModel model) throws Exception {
    // Try to load the platform if it's already here
    SourcePlatform platform = miForm.getSourcePlatform();
    if (platform == null) {
      // If not available, load a new one from the model's class name
      platform = loadSourcePlatform(model.getSourceClassName());
    }
    return platform;
  }

  /**
   * Looks the platform up by class name in the shared SourcePlatformList.
   */
  private SourcePlatform loadSourcePlatform(final String sourceClassName) throws Exception {
    SourcePlatform platform = SourcePlatformList.getInstance().getSourcePlatform(sourceClassName);
    return platform;
  }

  /**
   * Builds the reply model from the client's model: it copies the name, description and platform
   * values onto the platform, then lists the platform's parameters for that model. Parameters
   * returned by a connection test are added to that list. Each parameter then takes the value of
   * the first custom parameter with the same unique key.
   */
  private CreateSimpleSourceModelSourceImpl buildModelSource(final SourcePlatform platform,
      final CreateSimpleSourceModel model, final List<SourcePlatformInputParameter> parameters,
      final Map<String, String> validationMessages) throws Exception {
    // Apply the model's values to the platform, then build the response model
    platform.setSourceName(model.getSourceName());
    platform.setSourceDescription(model.getSourceDescription());
    platform.setPlatformSpecificValues(model);

    List<SourcePlatformInputParameter> modelParameters = platform.getParameters(model);
    // addAll appends to whatever list getParameters returned, so test parameters sit after the
    // platform's own.
    if (parameters != null)
      modelParameters.addAll(parameters);

    // Override with any custom parameters to replace default value
    for (SourcePlatformInputParameter parameter : modelParameters) {
      for (SourcePlatformInputModel mdlParam : model.getCustomParameters()) {
        String key = mdlParam.getUniqueKey();
        if (parameter.getUniqueKey().equals(key)) {
          // PORT is a special case
          if ("PORT".equals(key)) {
            // If port is empty, just use default. Same if currently the default value
            if (mdlParam.getValue() == null || mdlParam.getValue().toString().length() < 1
                || mdlParam.getDefaultValue() != null && mdlParam.getDefaultValue().equals(mdlParam.getValue()))
              break;
          }
          parameter.setValue(mdlParam.getValue());
          break;
        }
      }
    }

    // Validation messages may be null, as updateModel passes none. Availability is copied from the
    // model so that a later save can read it back.
    CreateSimpleSourceModelSourceImpl resp = new CreateSimpleSourceModelSourceImpl(platform);
    resp.setParameters(modelParameters);
    resp.setResults(platform.getTestConnectionResults());
    resp.setValidationMessages(validationMessages);
    resp.setAvailability(model.getAvailability()); // Always preserve current availability info
    resp.setPredefinedContents(model.getPredefinedContents());
    return resp;
  }

}
