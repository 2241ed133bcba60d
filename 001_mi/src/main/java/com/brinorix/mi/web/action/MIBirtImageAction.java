/*
 * Serves a cached document, such as a BIRT report image, by its numeric "documentId" request
 * parameter. After a logon check it reads the document's metadata and bytes from DocumentCache,
 * wraps the bytes in a PDFBean with the document's MIME type as inline content, and forwards to
 * "PDFoutput". A missing or non-numeric id, or missing or empty cached data, adds the global
 * "error.process" error and forwards to "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.DocumentCache;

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
 * Allows direct access to cached image files for BIRT reports.
 */
public final class MIBirtImageAction extends Action
{
	private static final String versionId = "$Id: MIBirtImageAction.java,v 1.1 2008/11/26 06:21:15 jdoe Exp $";
	
    static Category log = Category.getInstance(MIBirtImageAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws IOException, ServletException
    {

        ActionErrors errors   = null;
        HttpSession  session  = request.getSession();
        String     forward  = null;

        log.info( "MIBirtImageAction entered" );

        SessionBean session_data=(SessionBean)session.getAttribute("SessionData");

        // An empty SessionBean stands in when the session has none, so the logon check always
        // receives a bean.
        if ( session_data==null ) session_data=new SessionBean();

        // check logon on every entry
        if ((forward = AuthUtil.checkLogon(session_data, request)) != null)
            {
                // A non-null result from AuthUtil.checkLogon is the path to go to instead; the
                // session's errors are copied to the request and the path is used as a forward
                // rather than a redirect, since the second argument is false.
                saveErrors(request, session_data.getErrors());
                return new ActionForward(forward, false);
            }

        // get documentId
        Integer documentId = null;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric parameter; the
        // exception is swallowed, so documentId stays null and the check below handles it.
        try
        {
            documentId = Integer.valueOf(request.getParameter("documentId"));
        }
        catch (Exception e)
        {
        }
        if(documentId==null)
        {
            log.warn("BIRT Image documentId not specified");
                        errors = new ActionErrors();
                        errors.add(ActionErrors.GLOBAL_MESSAGE,
                                   new ActionError("error.process"));
                        saveErrors(request, errors);
                        return (mapping.findForward("failure"));
        }

        // get document content and meta data

                byte[] cached_data = null;
        String mimeType = null;
                // Any exception from the cache lookups is swallowed; the emptiness check on the
                // bytes below then decides between failure and output.
                try
                {
                                DocumentCache documentCache = DocumentCache.getInstance();
                                DocumentItemDisplayBean document = documentCache.getDocumentMetaData(documentId);
                                cached_data = documentCache.getDocumentData(documentId);
                                mimeType=document.getMimeTypeCode();
                }
                catch (Exception e)
                {
                }

                // no cached content found for the document
                if(((cached_data == null) || (cached_data.length == 0)))
                {
            log.warn("BIRT Image document not found for documentId "+documentId);
                        errors = new ActionErrors();
                        errors.add(ActionErrors.GLOBAL_MESSAGE,
                                   new ActionError("error.process"));
                        saveErrors(request, errors);
                        return (mapping.findForward("failure"));
                } else {
                    // The bytes are marked as inline, not as an attachment, and are handed to the
                    // "PDFoutput" forward through the "PDFBean" request attribute.
                    PDFBean pdfBean = new PDFBean("birtimage",cached_data);
                    pdfBean.setContentType(mimeType);
                    pdfBean.setAttachment(false);
                    request.setAttribute("PDFBean", pdfBean);
                    return mapping.findForward("PDFoutput");
                }
    }
}
