/*
 * Prepares category deletion over Ajax. For "delete" it takes the comma-separated row indexes in
 * "chk" and asks MIAdminProcess.preDeleteCategories for subcategory counts per category. It
 * returns a JSON array with an object for each category that has at least one non-zero count. Any
 * other action is returned as a forward of the same name.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides Ajax support for the management of report categories (deletion).
 *
 */
public final class MIAdminCategoriesAjaxAction extends AjaxAction
    {
        
    static private final String versionTag = "$Id: MIAdminCategoriesAjaxAction.java,v 1.2 2013/10/31 03:40:12 author2 Exp $";
    
        static Category logger = Category.getInstance(MIAdminCategoriesAjaxAction.class.getName());

        protected boolean checkLogon() {
            return true;
        }

        /**
         * No function code is returned to the base class's logon check.
         */
        protected String checkLogonFunction() {
            return null;
        }
    
	/**
	 * This method carries out the necessary actions
	 */

    public AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
        {

        HttpSession session = request.getSession();
        SessionBean sb  = (SessionBean)session.getAttribute("SessionData");

        // A missing session bean is replaced by an empty one.
        if (sb == null)
            {
            sb = new SessionBean();

            }

        MIForm miForm   = (MIForm)form;
        String action   = request.getParameter("action");


        logger.debug("==> Requested action: " + action);

        if ("delete".equals(action)) {
            // "2,7" becomes ["2","7"], stored on the form for preDeleteCategories to read.
            miForm.setChk(request.getParameter("chk").split(","));
            // The result maps each category to a map of subcategory counts. Each entry
            // names its category by the row index it was checked with (chk).
            Map results = MIAdminProcess.preDeleteCategories(miForm);
            JSONArray arr = new JSONArray();
            Iterator iter1 = results.keySet().iterator();
            while(iter1.hasNext()) {
                Object cat = iter1.next();
                Iterator iter2 = ((Map)results.get(cat)).keySet().iterator();
                JSONObject catObject = new JSONObject();
                while(iter2.hasNext()) {
                    Object subcat = iter2.next();
                    Integer count = (Integer) ((Map)results.get(cat)).get(subcat);
                    // Null and zero counts are left out. For {"2":{"A":3,"B":0}} the output is
                    // [{"A":"3","chk":"2"}], with counts written as strings.
                    if (count != null && !count.equals(new Integer(0))) {
                        catObject.put((String)subcat, count.toString());
                    }
                }
                // A category with no non-zero count is left out, so an empty array means no
                // checked category reported any subcategory count.
                if (catObject.length() > 0) {
                    catObject.put("chk", cat);
                    arr.put(catObject);
                }
            }
              
            return AjaxResult.createJSONResult(arr.toString());
        }

        logger.info("MICategoryAjaxAction exiting with action: " + action);

        // Actions other than "delete" go to the forward with the same name.
        return AjaxResult.createForward(action);
        }
    }
