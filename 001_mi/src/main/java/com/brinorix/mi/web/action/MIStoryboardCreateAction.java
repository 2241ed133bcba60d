/*
 * Creates a new storyboard for a logged-on user whose current role grants create on STORYBOARD,
 * puts it on the form in edit mode and redirects to its URL. The MIREPORT logon and function check
 * runs first and the role check second. Failing the role check saves an access error and takes the
 * "failure" forward without creating anything.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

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

public class MIStoryboardCreateAction extends Action {
	
    static Category logger = Category.getInstance(MIStoryboardCreateAction.class.getName());
	
    @Override
    public ActionForward execute( ActionMapping mapping,
                                    ActionForm      form,
                                    HttpServletRequest      request,
                                    HttpServletResponse     response)
    throws IOException, ServletException {

        HttpSession session = request.getSession();

        ActionErrors errs;
        
        logger.info( "MIStoryboardCreateAction Entering");
        SessionBean sb = (SessionBean) session.getAttribute("SessionData");
        if( sb == null) {
            sb = new SessionBean();
        }
        String forwardInstead = null;
        // A non-null return is the path to show instead; the session bean's errors are saved for
        // it, and it is followed without a redirect.
        if( (forwardInstead=AuthUtil.checkLogonFunction( sb, request, "MIREPORT")) != null) {
            saveErrors( request, sb.getErrors());
            return( new ActionForward( forwardInstead, false));
        }
        MIForm miForm = (MIForm) form;

        //security check
		if(!sb.getCurrRole().isCRUD("STORYBOARD", "C")){
			// Reached when the role lacks "C" on STORYBOARD; no storyboard is created.
			errs= new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.storyboard.noaccess.create"));
			saveErrors( request, errs);
			saveToken(request);
			return( mapping.findForward("failure"));
		}
		
        //create the new storyboard and open it in edit mode:
        StoryboardProcess sbp = new StoryboardProcess();
        StoryboardObject newSo = new StoryboardObject();
        // createStoryboard fills the empty object in place, and the UUID and org used for the URL
        // below are read from it.
        sbp.createStoryboard(newSo, sb);
        miForm.setSso( newSo);
        // The form holds this same object, so setting edit mode after attaching it still affects
        // what the form sees.
        newSo.setEditMode(true);
        
        // The three-argument overload takes only the UUID and org.
        String tmpURL = sbp.getInternalURL(newSo.getStoryboardUUID(), newSo.getStoryboardBean().getIpOrg());

        logger.info( "MIStoryboardCreateAction Exiting");
        return( new ActionForward( tmpURL, true));
    }
}
