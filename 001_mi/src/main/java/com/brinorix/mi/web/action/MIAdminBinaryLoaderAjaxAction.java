/*
 * Answers the binary loader admin page's Ajax calls with JSON, choosing what to do from the
 * "action" request parameter. "loadModel" starts a new model and "uploadFile" hands the upload to
 * MIAdminProcess. "removeMember", "saveGroup" and "deleteGroups" rebuild the model from the
 * client's "model" JSON, change or save it, and send it back. Uploaded member files wait in the
 * form's group-file map between requests until a successful save clears them. Each branch also
 * clears the form's upload field, and an unrecognised action returns null.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.BinaryGroupMemberItemModel;
import com.brinorix.mi.models.BinaryGroupMemberModel;
import com.brinorix.mi.models.BinaryGroupModel;
import com.brinorix.mi.models.BinaryLoaderModel;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the Ajax requests of the binary loader administration.
 *
 */
public class MIAdminBinaryLoaderAjaxAction extends AjaxAction {
        
    /**
     * Version identifier, written to the trace log by the constructor.
     */
    static private final String versionTag = "$Id: MIAdminBinaryLoaderAjaxAction.java,v 1.1 2014/10/13 01:50:31 author1 Exp $";
    
    private static final Logger logger = Logger.getLogger(MIAdminBinaryLoaderAjaxAction.class.getName());


    /**
     * Constructor
     */
    public MIAdminBinaryLoaderAjaxAction() {
        logger.trace(versionTag);
    }

    protected boolean checkLogon() {
        return true;
    }

    /**
     * Function code "BINARYLOADER" returned to the AjaxAction base class for its logon check.
     */
    protected String checkLogonFunction() {
        return "BINARYLOADER";
    }

    /**
     * Returns the key of the first global message, not resolved text, or null when there is none;
     * saveGroup and deleteGroups send it back as "message", e.g.
     * {"result":"failure","message":"<key>"}.
     */
    private static String globalMessage(ActionErrors errors) {
        Iterator it = errors.get(ActionErrors.GLOBAL_MESSAGE);
        return it.hasNext() ? ((ActionMessage) it.next()).getKey() : null;
    }

    /**
     * This method carries out the necessary actions
     */

    protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
        {
        logger.info("MIAdminBinaryLoaderAjaxAction entered");

        HttpSession session = request.getSession();
        SessionBean sb  = (SessionBean)session.getAttribute("SessionData");

        MIForm miForm   = (MIForm)form;
        String action   = request.getParameter("action");

        logger.debug("Requested action: " + action);

        if ("loadModel".equals(action)) {
            // A new, empty model is stored on the form and also serialised through org.json's bean
            // constructor, which reads its public getters.
            BinaryLoaderModel model = new BinaryLoaderModel();
            JSONObject modelObj = new JSONObject(model);
            miForm.setBinaryLoaderModel(model);
            miForm.setUpload(null);
            return AjaxResult.createResult(modelObj.toString(), "application/json");
        }
        else if ("uploadFile".equals(action)) {
            // The JSON built by MIAdminProcess is passed back unchanged.
            JSONObject result = MIAdminProcess.uploadBinaryLoaderFile((MIForm)form, request, sb);
            miForm.setUpload(null);
            return AjaxResult.createResult(result.toString(), "application/json");
        }
        else if ("removeMember".equals(action)) {
            String groupUUID = request.getParameter("groupUUID");
            String memberUUID = request.getParameter("memberUUID");
            // Any file uploaded for this member is dropped from the form's map first, even when
            // the model or group below cannot be found.
            BinaryLoaderModel model = BinaryLoaderModel.fromJSON(request.getParameter("model"));
            //Remove the uploaded file if there is one
            if (miForm.getBinaryLoaderGroupFiles().containsKey(memberUUID)) {
                miForm.getBinaryLoaderGroupFiles().remove(memberUUID);
            }
            //Remove the member from the model
            if (model != null && model.getGroups() != null && model.getGroups().containsKey(groupUUID)) {
                BinaryGroupModel groupModel = model.getGroups().get(groupUUID);
                if (groupModel.getMembers() != null && groupModel.getMembers().containsKey(memberUUID)) {
                    BinaryGroupMemberModel member = groupModel.getMembers().get(memberUUID);
                    // A member whose change stat is 2 is taken out of the map. Any other member
                    // stays in the model, and it and each of its items are set to 3. The group is
                    // then set to 1 unless it is already 2, so a group at 2 keeps that value.
                    if (member.getChangeStat() == 2) {
                        groupModel.getMembers().remove(memberUUID);
                    }
                    else {
                        for (BinaryGroupMemberItemModel item : member.getItems().values()) {
                            item.setChangeStat((byte) 3);
                        }
                        member.setChangeStat((byte) 3);
                    }
                    if (groupModel.getChangeStat() != 2) {
                        groupModel.setChangeStat((byte) 1);
                    }
                }
            }

            miForm.setUpload(null);
            return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }
        else if ("saveGroup".equals(action)) {
            //Retrieve the model from the request.
            String _model = request.getParameter("model");
            String groupUUID = request.getParameter("groupUUID");
            BinaryLoaderModel model = BinaryLoaderModel.fromJSON(_model);
            // A null result means the save worked. The form's pending files go in with the model
            // so their content can be saved with it.
            ActionErrors errors = MIAdminProcess.saveBinaryLoaderModel(null, model, miForm.getBinaryLoaderGroupFiles(), sb);
            JSONObject result = new JSONObject();
            // On failure the pending files are kept, so the user can try again without uploading
            // them again.
            if (errors != null) {
                result.put("result", "failure");
                result.put("message", globalMessage(errors));
                miForm.setUpload(null);
                return AjaxResult.createResult(result.toString(), "application/json");
            }
            miForm.setUpload(null);
            // The pending files are cleared only after a successful save.
            miForm.getBinaryLoaderGroupFiles().clear();
            return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }
        else if ("deleteGroups".equals(action)) {
            // groupUUIDs is a JSON array. For ["a","b"], groups "a" and "b" are both set to 3 and
            // the whole model is then saved with no file map.
            JSONArray arr = new JSONArray(request.getParameter("groupUUIDs"));
            BinaryLoaderModel model = BinaryLoaderModel.fromJSON(request.getParameter("model"));
            for (int i=0; i < arr.length(); i++) {
                model.getGroups().get(arr.get(i).toString()).setChangeStat((byte) 3);
            }
            ActionErrors errors = MIAdminProcess.saveBinaryLoaderModel(null, model, null, sb);
            JSONObject result = new JSONObject();
            if (errors != null) {
                result.put("result", "failure");
                result.put("message", globalMessage(errors));
                miForm.setUpload(null);
                return AjaxResult.createResult(result.toString(), "application/json");
            }
            miForm.setUpload(null);
            miForm.getBinaryLoaderGroupFiles().clear();
            return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }

        // Any other action value, including a missing one, leads here.
        return null;
    }
}
