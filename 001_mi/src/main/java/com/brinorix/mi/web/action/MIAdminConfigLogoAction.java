package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
 * Serve the organisation logo configured for the MI functionality
 */


public final class MIAdminConfigLogoAction extends Action {
	private static final String revision="$Id$";

  /**
   * Log4j category for this action.
   */
    static Category logger = Category.getInstance(MIAdminConfigLogoAction.class.getName());

  public ActionForward execute(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response)
    throws IOException, ServletException {

	ActionErrors errors=null;
    HttpSession session=request.getSession();

    logger.info("MIAdminConfigLogoAction entered");

    //  Check for errors and whether session timed out in either jsp or initial Action
    SessionBean sess=(SessionBean)session.getAttribute("SessionData");
    if (sess==null) {sess= new SessionBean();}

    String forwardParm=AuthUtil.checkLogonFunction( sess,  request,  "MIREPORT");
    if (forwardParm!=null){
    	saveErrors(request,sess.getErrors());
    	return new ActionForward(forwardParm,false);
    }

	MIForm forma=(MIForm)form;

	String action=request.getParameter("action");
	logger.debug("==> Requested action: "+action);
	
	PDFBean pdfBean=null;
	// Get the organisation logo document
	
	
	DocumentItemDisplayBean ddb=null;
	
	// When no logo has been stored yet, the spacer image is served instead.
	ddb=(DocumentItemDisplayBean)forma.getConfigMap().get("ORGLOGODOC");
	if (ddb==null){
		logger.warn("Org Logo not found");
		// If the logo not found create default sized image
		//(will occur on first pass since default will be empty until edited)
		try{
			// Get the gif file
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// A missing resource gives a null stream, the read then fails, and the catch below
			// sends the user to the failure page.
			InputStream is = session.getServletContext().getResourceAsStream("/images/spacer.gif");
			// The buffer is only a chunk size. The loop copies until end of stream, so larger
			// files are read whole.
			byte[] buff=new byte[32500];  // "That should be enough"
			int total=0;
			int bytesRead;
			try{
				while((bytesRead=is.read(buff))>=0){
					baos.write(buff, 0, bytesRead);
				}
			}finally{
				if (is!=null){
					is.close();
				}
			}
			pdfBean=new PDFBean("spacer.gif",baos);
			pdfBean.setContentType("image/gif");
		}catch(Exception e){
			errors=new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			saveErrors(request,errors);
			return mapping.findForward("failure");
		}
	}else{   // Create it based on whats in the database
		// The stored logo is Base64 text, decoded back to bytes and served with its stored MIME
		// type.
		pdfBean=new PDFBean(
				ddb.getFileName(),
				Base64.decode(ddb.getDocumentBase64Data().toString())
				);
		pdfBean.setContentType(ddb.getMimeTypeCode());
	}

		
	// Display inline in the browser
	pdfBean.setAttachment(false);
	// The bean reaches the PDFoutput forward through this request attribute.
	request.setAttribute("PDFBean", pdfBean);
	
	logger.info("MIAdminConfigLogoAction exiting");
	return mapping.findForward("PDFoutput");
	
  }
}
