package com.brinorix.mi.web.action;

import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAdminConfigAjaxAction extends AjaxAction {

	
    private static final Logger logger = Logger.getLogger(MIAdminConfigAjaxAction.class.getName());
        
	@Override
    protected boolean checkLogon() {
    	return true;
    }
    
    @Override
    protected String checkLogonFunction() {
    	return "MIREPORT";
    }

    /**
     * Execute the AjaxAction
     * @param mapping -- The <code>ActionMapping</code> used to select this instance.
     * @param form -- The Struts ActionForm
     * @param request -- The HTTP Request we are processing.
     * @param response -- The HTTP Response we are processing.
     * @return -- The AjaxResult instance containing rendered JSON data or null if the action is not supported.
     * @exception Exception if the application business logic throws an exception
     */
    @Override
    protected AjaxResult runAction(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response)
        throws Exception {

      logger.info(String.format("%s entered", MIAdminConfigAjaxAction.class.getName()));

      // Extract attributes we will need
      MIForm mif=(MIForm)form;

      String action=request.getParameter("action");
	  logger.debug(String.format("==> Requested action: %s", action));
      
      if (action.equals("checkForChanges")) {
		   	  Map<String,Object> configMapBigTextOriginalValues=jsonToMap(request.getParameter("configMap"));
		   	  Map<String,Object> customConfigMapOriginalValues=jsonToMap(request.getParameter("longConfigCodes"));
		      String checkType=request.getParameter("checkType");
		      boolean configHasChanged=false;
		      // With "config", custom codes are only compared when the main config is unchanged,
		      // because the second check is skipped once the first is true. Any other checkType
		      // reports false.
		      if ("config".equals(checkType)){
		    	  configHasChanged=MIAdminProcess.hasConfigChanged(mif, configMapBigTextOriginalValues, customConfigMapOriginalValues)
		    	   || MIAdminProcess.hasCustomConfigMapChanged(mif);		    	   
		      }else if ("styles".equals(checkType)){
		    	  configHasChanged=MIAdminProcess.hasReportStylesChanged(mif, configMapBigTextOriginalValues, customConfigMapOriginalValues);
		      }
		      JSONObject jsonObj=new JSONObject();
		      jsonObj.put("configChanged", configHasChanged);
		      // Produces {"configChanged":true} or {"configChanged":false}.
		      return AjaxResult.createResult(jsonObj.toString(), "application/json");
      }else{
		logger.warn(String.format("==> Requested action (%s) not supported", action));
		// Null signals an unsupported action to the caller.
		return null;
      }
      
    }

	/**
	 * @param json
	 * @return map converted from JSON
	 * @throws JSONException
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> jsonToMap(String json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		if (json!=null){
			JSONObject jObject = new JSONObject(json);  
			Iterator<String> keys = jObject.keys();
			while( keys.hasNext() ){
			    String key = keys.next();
			    map.put(key, jObject.get(key)); 
			}
		}
		return map;
	}
}
