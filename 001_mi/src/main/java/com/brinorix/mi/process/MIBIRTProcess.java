/*
 * Static helpers that move MI report designs in and out of the BIRT engine. They load a design
 * from its stored document and flag image references that cannot be used. They store uploaded
 * replacement images and designs as document revisions or new documents, re-pointing a design at
 * its report's data source first. They also read parameters, run reports and export them. Each
 * method fetches the engine from BirtEngineLoader. The form-driven methods report failure as
 * Struts ActionErrors and return null on success. Where a DBAction parameter exists, a supplied
 * connection is left open; otherwise the method opens one and disconnects it in finally.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.PersonBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.birt.BirtEngine;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.interfaces.birt.BirtReportImage;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.BirtDataSet;
import com.brinorix.mi.util.BirtEngineLoader;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.DocumentInputStream;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.i4RequestRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

public class MIBIRTProcess {
  private static final String revisionTag = "$Id: MIBIRTProcess.java,v 1.30 2013/12/19 02:28:41 asmith Exp $";
  private static final Category logger = Category.getInstance(MIBIRTProcess.class);

  /**
   * A missing engine is reported as its own error before any database work. With no document id,
   * the form and wrapper receive a null report and null document metadata, and success is still
   * returned.
   */
  public static ActionErrors loadBIRTDesign(MIForm form, Locale locale) {
    ActionErrors errors = null;
    DBAction action = null;

    logger.debug("Entering loadBIRTDesign()");
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      if (birtEngine == null) {
        // That's not good - better let the user know
        errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.birt.engine.notavailable"));
        return errors;
      }

      action = new DBAction();
      PersonManager pm = new PersonManager();
      Integer documentId = form.getRwb().getReportHeader().getXMLDocumentId();
      DocumentItemDisplayBean ddi = null;
      BirtReport birtReport = null;
      if (documentId != null && !Const.ZERO.equals(documentId)) {
        ddi = DocumentCache.getInstance().getDocumentMetaData(action, documentId);

        InputStream is = new DocumentInputStream(action, documentId);
        birtReport = birtEngine.loadBirtReport(is);

        // Get the name of the person who last modified the document if we haven't already got it
        if (!form.getNameMap().containsKey(ddi.getIpLastModifier())) {
          PersonBean pb = pm.selectPerson(action, ddi.getIpLastModifier());
          form.setName(pb.getIpPerson(), pb.getFormattedFullName());
        }

        if (birtReport != null) {
          logger.debug("Loaded: " + birtReport.getName() + ", " + birtReport.getDescription());
        }
      }

      form.setBirtReport(birtReport);
      form.setBirtDoc(ddi);
      form.getRwb().setBirtReport(birtReport);
    }
    catch (Exception ex) {
      // Any failure becomes the generic load error; the return inside catch still runs the finally
      // block, so the connection is closed.
      logger.error("Error: " + ex);
      ex.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
      return errors;
    }
    finally {
      try {
        if (action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error(ex2);
      }
    }

    logger.debug("loadBIRTDesign() completed successfully");
    return null;
  }


  /**
   * If the engine is unavailable, the definition keeps whatever report it already had, and null
   * (success) is returned.
   */
  public static ActionErrors loadBirtReport(DBAction action, ReportDefinitionBean reportDefinition) {
    boolean externalAction;
    ActionErrors errors = null;

    externalAction = action != null;

    logger.debug("Entering loadBirtReport()");
    try {
      if (!externalAction) action = new DBAction();

      // NOTE: locale may be null here if we are not being driven by struts
      Locale locale = null;
      // The locale is taken only when a request is registered for the current thread; otherwise it
      // stays null.
      HttpServletRequest request = i4RequestRegistry.getInstance().getCurrentRequest();
      if (request != null) {
        locale = request.getLocale();
      }

      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      InputStream is = new DocumentInputStream(action, reportDefinition.getReportHeader().getXMLDocumentId());
      if (birtEngine != null) reportDefinition.setBirtReport(birtEngine.loadBirtReport(is));
    }
    catch (ActionErrorsException ex) {
      // allow explicit exceptions with errors
      errors = ex.getErrors();
    }
    catch (Exception ex) {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
    }
    finally {
      try {
        if (!externalAction && action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error(ex2);
      }
    }

    if (errors != null) {
      return errors;
    }

    logger.debug("loadBirtReport() completed successfully");
    return null;
  }

  /**
   * Rebuilds the form's image map from scratch, so entries from an earlier check are dropped. If
   * the loader returns no engine, the call on it throws, and the failure is reported as
   * error.process.
   */
  public static ActionErrors checkBIRTDesign(MIForm form) {
    ActionErrors errors = null;

    logger.debug("Entering checkBIRTDesign()");
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      ArrayList<BirtReportImage> birtImages = birtEngine.getReportImages(form.getBirtReport());
      Map<String, Object> imageMap = null;

      imageMap = new HashMap<String, Object>();

      File resourceRoot = new File(birtEngine.getConfigurationOption("BirtResourcePath"));

      for (Iterator<BirtReportImage> imgIt = birtImages.iterator(); imgIt.hasNext(); ) {
        BirtReportImage imageRef = imgIt.next();
        File imageFile = new File(imageRef.getFileName());
        // An image is flagged if its file is missing, unreadable or not inside BirtResourcePath.
        // With root /res, /res/img/a.png passes, while /tmp/a.png is stored as "IMAGE|/tmp/a.png".
        if (!imageFile.exists() || !imageFile.canRead() || !isUnderDirectory(resourceRoot, imageFile)) {
          imageMap.put("IMAGE|" + imageRef.getFileName(), imageRef.getFileName());
        }
      }

      // saveBIRTImages later reads uploads from this same map under IMAGEFILE| keys and removes
      // the IMAGE| entries it resolves.
      form.setJasperMap(imageMap);
    }
    catch (Exception ex) {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
      return errors;
    }

    logger.debug("checkBIRTDesign() completed successfully");
    return null;
  }


  /**
   * The engine is given the source's driver, URL, user name and decrypted password. A source id
   * that finds no bean fails when its fields are read.
   */
  static void convertReportForSource(DBAction action, BirtReport report, Integer sourceId)
    throws Exception {
    BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
    ReportViewSourceBean sourceBean = new ReportViewSourceManager().selectReportViewSource(action, sourceId);
    birtEngine.convertReport(report, sourceBean.getConnectionDriver(), sourceBean.getDatabaseURL(), sourceBean.getUserName(), DBConnectionManager.decryptPassword(sourceBean.getPassword()));
  }


  /**
   * Parses the serialised design, converts it to the new source, and serialises it again; the
   * input array is not modified.
   */
  static byte[] convertSerialisedReport(DBAction action, byte[] serialisedReport, Integer newSourceId, Locale locale) throws Exception {
    BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
    BirtReport birtReport = birtEngine.loadBirtReport(new ByteArrayInputStream(serialisedReport));
    convertReportForSource(action, birtReport, newSourceId);
    serialisedReport = birtEngine.serialiseReport(birtReport);
    return serialisedReport;
  }


  /**
   * Replaces each image that has a non-empty upload and republishes the design as a new OPEN
   * revision if anything changed. Entries for replaced images are then removed from the form's
   * map, and the work is committed.
   */
  public static ActionErrors saveBIRTImages(MIForm form) {
    ActionErrors errors = null;
    DBAction action = null;

    logger.debug("Entering saveBIRTImages()");
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      FileUpload fileUpload = (FileUpload) BOFinder.getInstance().find(FileUpload.class);

      action = new DBAction();
      BirtReport birtReport = form.getBirtReport();
      ArrayList<BirtReportImage> images = birtEngine.getReportImages(birtReport);
      FormFile file = null;
      boolean imageUpdated = false;
      List<String> toBeRemoved = new ArrayList<String>();

      for (Iterator<BirtReportImage> imgIt = images.iterator(); imgIt.hasNext(); ) {
        BirtReportImage imgRef = imgIt.next();

        String key = imgRef.getFileName();
        // The lookup first uses the file name as is, then with each backslash doubled. For
        // example, C:\img\a.png is retried as C:\\img\\a.png, so either form of the key finds the
        // upload.
        file = (FormFile) form.getJasperMap().get("IMAGEFILE|" + key);
        if (file == null) {
          key = key.replaceAll("\\\\", "\\\\\\\\");
          file = (FormFile) form.getJasperMap().get("IMAGEFILE|" + key);
          if (file == null) continue;
        }
        // A zero-size upload is treated as no replacement.
        if (file.getFileSize() <= 0) continue;

        // The upload is copied into the resource directory, and the image reference is pointed at
        // the saved file's canonical path.
        birtEngine.updateReportImage(birtReport, imgRef, saveResourceFile(file.getFileName(), file.getInputStream()));
        imageUpdated = true;
        // The key used for IMAGEFILE is whichever form matched above, so the right entry is
        // removed.
        toBeRemoved.add("IMAGE|" + imgRef.getFileName()); // cleanup collection
        toBeRemoved.add("IMAGEFILE|" + key); // cleanup collection
      }

      // Serialising and uploading happen only if at least one image was replaced. The document
      // metadata is then re-read so the form holds the new revision.
      if (imageUpdated) {
        byte[] filebytes = birtEngine.serialiseReport(birtReport);
        DocumentRevisionBean dr = new DocumentRevisionBean();
        dr.setDocumentId(form.getBirtDoc().getDocumentId());
        dr.setComments(form.getBirtDoc().getRevisionComments());
        dr.setIpLastModifier(form.getIpPerson());
        dr.setPublishFlag(Boolean.TRUE);
        dr.setRevisionStatusCode("OPEN");
        fileUpload.uploadDocumentRevision(action, dr, new VirtualFormFile(filebytes, "text/xml", form.getBirtDoc().getFileName()), false);
        DocumentItemDisplayBean ddi = DocumentCache.getInstance().getDocumentMetaData(action, dr.getDocumentId());
        form.setBirtDoc(ddi);
      }

      for (int i = 0; i < toBeRemoved.size(); i++) {
        form.getJasperMap().remove(toBeRemoved.get(i));
      }

      action.commit();
    }
    catch (Exception ex) {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
      return errors;
    }
    finally {
      try {
        if (action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error(ex2);
      }
    }

    logger.debug("saveBIRTImages() completed successfully");
    return null;
  }


  /**
   * Parses the uploaded design and converts it to the report's source before saving, so the stored
   * design uses that connection. An existing document id gets a new revision; otherwise a new
   * document is created. Upload errors return early without commit, and the finally block still
   * disconnects.
   */
  public static ActionErrors saveExternalFile(MIForm form, Locale locale) {
    ActionErrors errors = null;
    DBAction action = null;

    logger.debug("Entering saveExternalFile()");
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      BirtReport birtReport = birtEngine.loadBirtReport(form.getUpload().getInputStream());

      action = new DBAction();
      ReportHeaderBean reportHeader = form.getRwb().getReportHeader();
      Integer documentId = reportHeader.getXMLDocumentId();

      convertReportForSource(action, birtReport, reportHeader.getSourceId());

      VirtualFormFile virtualFile = new VirtualFormFile(birtEngine.serialiseReport(birtReport), form.getUpload().getContentType(), form.getUpload().getFileName());

      // A null or zero document id means no design document exists yet.
      if (documentId != null && !Const.ZERO.equals(documentId)) {
        // document exists - just create a new version
        DocumentRevisionBean dr = new DocumentRevisionBean();
        dr.setDocumentId(documentId);
        dr.setRevisionStatusCode("OPEN");
        dr.setIpLastModifier(form.getIpPerson());
        dr.setPublishFlag(Boolean.TRUE);
        dr.setComments(form.getComment());
        FileUpload fileUpload = (FileUpload) BOFinder.getInstance().find(FileUpload.class.getName());
        try {
          fileUpload.uploadDocumentRevision(action, dr, virtualFile, false);
        }
        catch (ActionErrorsException ex) {
          return ex.getErrors();
        }

        ReportHeaderProcess.updateLastModifier(action, form);
      }
      else {
        // new document
        DocumentItemBean di = new DocumentItemBean();
        di.setDocumentTypeCode("REPORTXML");
        // The document code is set only for the BIRT action family; other families leave it unset.
        if ("BIRT".equals(reportHeader.getActionFamilyCode())) {
          di.setDocumentCode("BIRTXML");
        }
        di.setMediaTypeCode("REPORTXML");
        di.setStatusCode("OPEN");
        di.setIpOrg(reportHeader.getIpOrg());
        di.setSubjectTypeCode("REPORT");
        di.setSubjectId(reportHeader.getReportId());
        di.setIpCreator(form.getIpPerson());
        di.setDescription(reportHeader.getReportDescription());
        di.setLocationCode("INTERNAL");
        di.setSubjectAccessCode("GLOBAL");
        di.setShortDescription(reportHeader.getReportName());
        di.setComments(form.getComment());

        DocumentRevisionBean dr = new DocumentRevisionBean();
        dr.setRevisionStatusCode("OPEN");
        dr.setIpLastModifier(form.getIpPerson());
        dr.setPublishFlag(Boolean.TRUE);
        dr.setComments(form.getComment());

        FileUpload fileUpload = (FileUpload) BOFinder.getInstance().find(FileUpload.class.getName());
        try {
          fileUpload.uploadDocument(action, di, dr, virtualFile);
        }
        catch (ActionErrorsException ex) {
          return ex.getErrors();
        }

        // The header takes the id that the new document item holds after uploadDocument, so a
        // later save takes the revision branch.
        reportHeader.setXMLDocumentId(di.getDocumentId());
        di.getDocumentId();

        ReportHeaderProcess.updateLastModifier(action, form);
      }

      action.commit();
    }
    catch (ActionErrorsException ex) {
      return ex.getErrors();
    }
    catch (Exception ex) {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
      return errors;
    }
    finally {
      try {
        if (action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error(ex2);
      }
    }

    logger.debug("saveExternalFile() completed successfully");
    return null;
  }


  /**
   * Replaces the definition's filters with a map of the design's parameters keyed by parameter id.
   * A design with no report yields an empty map; a duplicate parameter id keeps the last one seen.
   */
  public static ActionErrors loadBIRTParameters(DBAction action, ReportDefinitionBean reportDefinition) {
    ActionErrors errors = null;

    boolean externalAction;

    externalAction = action != null;
    logger.debug("Entering loadBIRTParameters()");
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();

      if (!externalAction) action = new DBAction();

      BirtReport birtReport = reportDefinition.getBirtReport();
      // Filters are cleared first, so if reading parameters fails they are left null rather than
      // stale.
      reportDefinition.setFilters(null);

      HashMap<Integer, BirtReportParameter> filterMap = new HashMap<Integer, BirtReportParameter>();

      ArrayList<BirtReportParameter> birtParams = null;
      if (birtReport != null) {
        birtParams = birtEngine.getReportParameters(birtReport);
        for (Iterator<BirtReportParameter> paramIt = birtParams.iterator(); paramIt.hasNext(); ) {
          BirtReportParameter param = paramIt.next();
          filterMap.put(param.getParameterId(), param);
        }
      }

      reportDefinition.setFilters(filterMap);
    }
    catch (Exception ex) {
      logger.error("Error: " + ex);
      ex.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
      return errors;
    }
    finally {
      try {
        if (!externalAction && action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error(ex2);
      }
    }

    logger.debug("loadBIRTParameters() completed successfully");
    return null;
  }


  /**
   * Exceptions propagate to the caller unlike the other run and export helpers.
   */
  public static DataSet runBIRTReport(ReportWrapperBean report)
    throws Exception {
    BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
    return birtEngine.runReport(report.getBirtReport(), report);
  }


  /**
   * Returns -1 on any failure, including a data set that is not a BirtDataSet, because the
   * resulting cast exception is caught here.
   */
  public static long getBirtPageCount(ReportWrapperBean report) {
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      return birtEngine.getReportPageCount((BirtDataSet) report.getDataSet());
    }
    catch (Exception ex) {
      logger.error(ex);
      return -1;
    }
  }

  @Deprecated
  public static String exportBirtHTML(ReportWrapperBean reportBean, Map<String, BinaryObject> imageMap,
                                      String imagePrefixUrl, boolean changePage) {
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      return birtEngine.exportReportHtml(reportBean, imageMap, imagePrefixUrl, changePage, null);
    }
    catch (Exception ex) {
      logger.error("Error exporting birt report to html: " + ex);
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * A multi-page render disables page changes: changePage is the inverse of isAllowMultiPage. The
   * engine fills a fresh image map, and each image is attached to the context. Null is returned on
   * failure.
   */
  public static String exportBirtHTML(ReportContext reportContext, RenderOptions renderOptions, HtmlOutputOptions htmlOutputOptions) {
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      Map<String, BinaryObject> imageMap = new HashMap<String, BinaryObject>();
      boolean changePage = !renderOptions.isAllowMultiPage();
      String html = birtEngine.exportReportHtml(reportContext.getReport(), imageMap, htmlOutputOptions.getImagePrefixURL(), changePage, null);
      for (BinaryObject o : imageMap.values()) {
        reportContext.addEmbeddedImage(o);
      }
      return html;
    }
    catch (Exception ex) {
      logger.error("Error exporting birt report to html: " + ex, ex);
      return null;
    }
  }

  /**
   * Null is returned on any failure, so callers must check it.
   */
  public static byte[] exportBirt(ReportWrapperBean reportBean, String fileType) {
    try {
      BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
      return birtEngine.exportReport(reportBean, fileType, null);
    }
    catch (Exception ex) {
      logger.error("Error exporting birt report to " + fileType + ": " + ex);
      ex.printStackTrace();
      return null;
    }
  }


  private static synchronized String saveResourceFile(String fileName, InputStream is)
    throws Exception {
    BirtEngine birtEngine = BirtEngineLoader.getBirtEngine();
    String resourcePath = birtEngine.getConfigurationOption("BirtResourcePath");

    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
      throw new Exception("Invalid resource file name");
    }

    File target = new File(resourcePath, fileName);
    // On a name clash, names are tried from resource0 up to resource9999, keeping the original
    // extension. logo.png tries resource0.png first; a name with no extension, or ending in a dot,
    // gives plain resourceN. If all 10000 names are taken, an exception is thrown.
    if (target.exists()) {
      // Generate a new filename
      int extindex = fileName.lastIndexOf('.');
      String extension = (extindex < 0 ? null : fileName.substring(1 + extindex));
      if (extension != null && extension.trim().length() == 0) extension = null;
      File generic = null;
      target = null;
      for (int i = 0; i < 10000; i++) {
        String genericFilename = "resource" + i;
        if (extension != null) genericFilename += "." + extension;
        generic = new File(resourcePath, genericFilename);
        if (!generic.exists()) {
          target = generic;
          break;
        }
      }

      if (target == null) {
        throw new Exception("Unable to create a unique filename!");
      }
    }

    FileOutputStream output = new FileOutputStream(target);
    byte[] buffer = new byte[32500];
    int bytesRead;
    while ((bytesRead = is.read(buffer)) >= 0) {
      output.write(buffer, 0, bytesRead);
    }
    output.close();
    // The canonical path returned becomes the image reference stored in the design.
    return target.getCanonicalPath();
  }


  /**
   * Walks up imageFile's parents until one equals resourcePath. The root itself returns false.
   * With root /res, /res/a/b.png reaches /res and returns true. File equality compares paths as
   * written, so both must be in the same form, for example both absolute.
   */
  private static boolean isUnderDirectory(File resourcePath, File imageFile) {
    if (resourcePath.equals(imageFile)) return false;

    while (imageFile != null && !resourcePath.equals(imageFile)) {
      imageFile = imageFile.getParentFile();
    }

    return imageFile != null;
  }
}
