/*
 * Loads report image items of one type, and turns an uploaded file into image fields on a
 * ReportImageItemBean. loadImages and saveImage use the caller's DBAction, or open their own and
 * disconnect it in finally. parseImage checks the upload with ImageInfo, which also supplies the
 * MIME type and dimensions, then copies the name, size and bytes into the bean. Failures are
 * returned as ActionErrors global messages, with null on success.
 */
package com.brinorix.mi.process;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.manager.ReportImageItemManager;
import com.brinorix.util.DBAction;
import com.brinorix.util.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * The process flow for dealing with report images.
 *
 */
public class MIMapProcess {

    private static final String cvsRevisionId = "$Id: MIMapProcess.java,v 1.7 2013/06/05 03:00:06 asmith Exp $";
    // Logging
    private static final Category log = Category.getInstance(MIImageProcess.class);
    private static final int imageLimit = 100;

    /**
     * Loads all images of the given type.
     *
     * @param action the DBAction to use, or null to open a new one
     * @param maxImages not used
     * @param imageTypeCode the image type to load
     * @param images a collection to put the result in
     * @return any errors
     */
    public static ActionErrors loadImages(
            DBAction action,
            Integer maxImages,
            String imageTypeCode,
            ArrayList<ReportImageItemBean> images) {

        ReportImageItemManager reportImageItemManager = null;
        ActionErrors errors = null;

        boolean preexisiting = false;

        if (action != null) {
            preexisiting = true;
        }

        log.debug("Entering loadImages()");

        try {
            // Connect

            if (preexisiting == false) {
                action = new DBAction();
            }
            ReportImageItemBean lookup = null;
            reportImageItemManager = new ReportImageItemManager();
            lookup = new ReportImageItemBean();
            lookup.setImageTypeCode(imageTypeCode);
            // Select all the images of the type
            images.clear();
            // Only imageTypeCode is set on the lookup bean. The list is cleared first, so after a
            // failed select it is empty rather than holding a previous result.
            images.addAll(reportImageItemManager.selectReportImageItems(action,
                    lookup));

        } catch (Exception e) {
            MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.load"));
        } finally {
            try {
                if (!preexisiting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("loadImages() completed successfully");
        return errors;
    }

    /**
     * Checks run in a fixed order: a null file gives error.file.notfound, a zero size gives
     * error.file.zerolength, and an unrecognised format gives error.reports.image.unknownformat.
     * The bean is changed only after all three checks pass.
     */
    public static ActionErrors parseImage(
            FormFile fileItem,
            ReportImageItemBean ribBean) {

        ActionErrors errors = null;

        int width = 100;
        int height = 100;
        String mimeType;

        ImageInfo m_ImageInfo = null;
        InputStream imageStream = null;

        try {

            if (fileItem == null) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "error.file.notfound"));
                return errors;
            }

            if (fileItem.getFileSize() == 0) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "error.file.zerolength"));
                return errors;
            }

            m_ImageInfo = new ImageInfo();
            m_ImageInfo = new ImageInfo();
            imageStream = fileItem.getInputStream();
            m_ImageInfo.setInput(imageStream);
            // ImageInfo reads the upload stream to decide whether the content is a known image
            // format; the MIME type and size it reports are used below.
            if (m_ImageInfo.check() == false) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "error.reports.image.unknownformat"));
                return errors;
            }
            ribBean.setFilename(fileItem.getFileName());
            ribBean.setFileSize(fileItem.getFileSize());
            mimeType = m_ImageInfo.getMimeType();
            ribBean.setImageMimeType(mimeType);
            height = m_ImageInfo.getHeight();
            ribBean.setImageHeight(height);
            width = m_ImageInfo.getWidth();
            ribBean.setImageWidth(width);
            // The whole file content is stored on the bean alongside the dimensions taken from
            // ImageInfo.
            ribBean.setBinaryData(fileItem.getFileData());

        } catch (Exception e) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.load"));
            return errors;
        } finally {
            // The stream is closed on every exit once it has been opened, including the early
            // unknown-format return and the exception path.
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }

        log.debug("loadImages() completed successfully");
        // Reaching here means every field was set; an exception partway through may leave the bean
        // partly filled.
        return null;
    }

    /**
     * Opens and closes a connection; the image itself is not stored.
     *
     * @param action the DBAction to use, or null to open a new one
     * @param ribBean the image
     * @return any errors
     */
    public static ActionErrors saveImage(
            DBAction action,
            ReportImageItemBean ribBean) {

        // errors is set only if opening the connection throws.
        ActionErrors errors = null;

        boolean preexisiting = false;

        if (action != null) {
            preexisiting = true;
        }

        log.debug("Entering loadImages()");

        try {
            // Connect
            if (preexisiting == false) {
                action = new DBAction();
            }

        } catch (Exception e) {
            MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.load"));
        } finally {
            try {
                if (!preexisiting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("loadImages() completed successfully");
        return errors;
    }
}
