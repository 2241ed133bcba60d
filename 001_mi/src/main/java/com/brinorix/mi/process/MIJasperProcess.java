package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.PersonBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v1.ReportExportBeanV1;
import com.brinorix.mi.xml.v4.DocumentExportBeanV4;
import com.brinorix.mi.xml.v4.ReportExportBeanV4;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Base64;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.DocumentInputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.upload.FormFile;

/**
 * This class contains business logic to support the Jasper reports
 */
public class MIJasperProcess {

	/** Source code version */
	private static final String	VERSION_ID = "$Id: MIJasperProcess.java,v 1.11 2014/03/02 23:46:16 devuser Exp $";

	/** Logger */
	private static final org.apache.log4j.Category	LOG = org.apache.log4j.Category
															.getInstance(MIJasperProcess.class);

	/**
	 * The method <CODE>loadJasperParameters</CODE> loads the parameters
	 * information for a Jasper Report.
	 * 
	 * @param dba
	 *            database connection
	 * @param rdb
	 *            report definition
	 * @return Struts error object, if not null, contains error messages
	 */
	@SuppressWarnings("unchecked")
	public static org.apache.struts.action.ActionErrors loadJasperParameters(
			DBAction dba, ReportDefinitionBean rdb) {

		LOG.debug("Entering loadJasperParameters()");
		boolean bExternalDBA = (dba != null);

		try {

			if (!bExternalDBA)
				dba = new DBAction();

			rdb.setFilters(null);

			Map<Integer, JRParameter> hmJasperParam = new HashMap<Integer, JRParameter>();

			if (rdb.getReportHeader().getXMLDocumentId() != null
					&& !com.brinorix.util.Const.ZERO.equals(rdb.getReportHeader()
							.getXMLDocumentId()))
			// In case there is no XML there also can not be parameters
			{

				JasperDesign jDesign = JRXmlLoader.load(new DocumentInputStream(dba,
						rdb.getReportHeader().getXMLDocumentId()));

				if (jDesign != null) {
					JRParameter[] jParams = jDesign.getParameters();
					for (int i = 0; i < jParams.length; i++)
						// Filter system parameters
						if (!jParams[i].isSystemDefined()
								&& jParams[i].isForPrompting())
							hmJasperParam.put(new Integer(i), jParams[i]);
				}
			}

			rdb.setFilters(hmJasperParam);
		}

		catch (Exception e) {
			LOG.error("Error: " + e);
			e.printStackTrace();
			org.apache.struts.action.ActionErrors errs = new org.apache.struts.action.ActionErrors();
			errs.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new org.apache.struts.action.ActionError("error.process.load"));
			return errs;
		}

		finally {
			try {
				if (!bExternalDBA && dba != null)
					dba.disconnect();
			} catch (Exception ignore) {
				LOG.error(ignore);
			}
		}

		LOG.debug("loadJasperParameters() completed successfully");
		return null;
	}

	/**
	 * The method <CODE>loadJasperDesign</CODE> loads the design for a Jasper
	 * Report.
	 * 
	 * @param form
	 *            form
	 * @return Struts error object, if not null, contains error messages
	 */
	public static org.apache.struts.action.ActionErrors loadJasperDesign(
			MIForm form) {

		LOG.debug("Entering loadJasperDesign()");
		DBAction dba = null;

		try {

			dba = new DBAction();
			PersonManager pm = new PersonManager();
			Integer xmlDocumentId = form.getRwb().getReportHeader().getXMLDocumentId();

			JasperDesign jDesign = null;
			DocumentItemDisplayBean docMD = null;
			
			if (xmlDocumentId != null && !com.brinorix.util.Const.ZERO.equals(xmlDocumentId))
			// In case there is no XML there also can not be a design
			{
				docMD = DocumentCache.getInstance().getDocumentMetaData(dba, xmlDocumentId);
				
				jDesign = JRXmlLoader.load(new DocumentInputStream(dba, 
					form.getRwb().getReportHeader().getXMLDocumentId()));
				
				if(!form.getNameMap().containsKey(docMD.getIpLastModifier())) {
					PersonBean pBean = pm.selectPerson(dba, docMD.getIpLastModifier());
					form.setName(pBean.getIpPerson(), pBean.getFormattedFullName());
				}
			}
			
			form.setJasperDesign(jDesign);
			form.setJasperDoc(docMD);
		}

		catch (Exception e) {
			LOG.error("Error: " + e);
			e.printStackTrace();
			org.apache.struts.action.ActionErrors errs = new org.apache.struts.action.ActionErrors();
			errs.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new org.apache.struts.action.ActionError("error.process.load"));
			return errs;
		}

		finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception ignore) {
				LOG.error(ignore);
			}
		}

		LOG.debug("loadJasperDesign() completed successfully");
		return null;
	}

	/**
	 * Reads a full data in an InputStream
	 * 
	 * @param in
	 *            input stream
	 * @return data full content, an empty array if the stream has no data
	 * @throws java.io.IOException
	 */
	private static byte[] readStream(java.io.InputStream in)
			throws java.io.IOException {
		byte[] tmp = new byte[32500];

		int length = 0;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

		while ((length = in.read(tmp)) >= 0)
			out.write(tmp, 0, length);

		return out.toByteArray();
	}
	
	/** 
	 * Returns all bands of a certain Jasper Report XML file
	 *  
	 * @param jDesign
	 * 			Jasper report XML
	 * @return
	 * 			Array of bands
	 */
	static JRBand[] getAllBands(JasperDesign jDesign) {
		List<JRBand> lstBands = new ArrayList<JRBand>();
		
		lstBands.add(jDesign.getTitle());
		lstBands.add(jDesign.getPageHeader());
		lstBands.add(jDesign.getBackground());
		lstBands.add(jDesign.getColumnHeader());       
		for(int i=0;i<jDesign.getDetailSection().getBands().length;i++)
			lstBands.add(jDesign.getDetailSection().getBands()[i]);       
		lstBands.add(jDesign.getColumnFooter());       
		lstBands.add(jDesign.getPageFooter());       
		lstBands.add(jDesign.getLastPageFooter());
		lstBands.add(jDesign.getSummary());

		return lstBands.toArray(new JRBand[0]);
	}

	/**
	 * The method <CODE>checkJasperDesign</CODE> checks the expression
	 * of each Jasper image. 
	 * 
	 * If an image can't be read from the URL or file specified it is put in a 
	 * map to be displayed for user to update. Only http and https URLs of
	 * public hosts are read as URLs.
	 * 
	 * If an image can be found at the URL specified it will be stored in the
	 * upload repository and the image expression will be replaced so that the repository
	 * document is used for this image and not the URL/file. The original JRXML file
	 * in the repository will also be updated.
	 * 
	 * @param form
	 * 			Jasper form containing the Jasper design and empty Jasper image map
	 * @return 
	 * 			null - all OK, verification or saving of images has been done<br/>
	 * 			ActionErrors - verification failed, contains list of errors
	 */
	public static org.apache.struts.action.ActionErrors checkJasperDesign(MIForm form) {

		LOG.debug("Entering checkJasperDesign()");
		DBAction dba = null;

		try {

			dba = new DBAction();
			JasperDesign jDesign = form.getJasperDesign();

			// Retrieve images from all sections
			Map<String, List<JRDesignImage>> hmImages = new HashMap<String, List<JRDesignImage>>();

			JRBand[] jBands = getAllBands(jDesign);
			
			for(int i=0;i<jBands.length;i++) {
				JRDesignBand jBand = (JRDesignBand)jBands[i];
				if(jBand != null && jBand.getElements() != null)
					for(int j=0; j<jBand.getElements().length; j++)
						if(jBand.getElements()[j] instanceof JRDesignImage) {
							JRDesignImage di = (JRDesignImage)jBand.getElements()[j];
							String imgExpr = getExpressionText(di);
							if(hmImages.get(imgExpr) == null)
								hmImages.put(imgExpr, new LinkedList<JRDesignImage>());
							hmImages.get(imgExpr).add(di);
						}
			}

			Map<String, String> hmErrors = new HashMap<String, String>(); 
			boolean xmlModified = false;
			FileUpload upload = (FileUpload)BOFinder.getInstance().find(FileUpload.class.getName());
			
			for(Map.Entry<String, List<JRDesignImage>> me : hmImages.entrySet()) {
				String key = me.getKey();
				List<JRDesignImage> value = me.getValue();
				String expr = getExpressionText(value.get(0));

				if(expr.startsWith("new com.brinorix.util.DocumentInputStream"))
					continue;
				
				byte[] data = null;
				java.io.InputStream fis = null;
				try {
					if(ActivityStreamProcess.isPublicHttpUrl(expr)) {
						fis = new java.net.URL(expr).openConnection().getInputStream();
						data = readStream(fis);
					}
				} catch(Exception e) {
					data = null;
				} finally {
					if(fis != null)
						try { fis.close(); } catch(java.io.IOException ignore) { }
				}
				if(data == null) {
					try {
						fis = new java.io.FileInputStream(expr);
						data = readStream(fis);
					} catch(Exception e) {
						data = null;
					} finally {
						if(fis != null)
							try { fis.close(); } catch(java.io.IOException ignore) { }
					}					
				}
				
				if(data == null) {
					// No information available ==> Add error
					hmErrors.put("IMAGE|" + key.toString(), expr);
				}
				else {
					// Information available ==> Store the image in the repository
				
					DocumentItemBean item = new DocumentItemBean();
					item.setDocumentTypeCode("REPORTXML");
					item.setDocumentCode("JASPERIMAGE");
					item.setMediaTypeCode("REPORTXML");
					item.setStatusCode("OPEN");
					item.setIpOrg(form.getRwb().getReportHeader().getIpOrg());
					item.setSubjectTypeCode("REPORT");
					item.setSubjectId(form.getRwb().getReportHeader().getReportId());
					item.setIpCreator(form.getIpPerson());
					item.setDescription(form.getRwb().getReportHeader().getReportDescription());
					item.setLocationCode("INTERNAL");
					item.setSubjectAccessCode("GLOBAL");
					item.setShortDescription(form.getRwb().getReportHeader().getReportName());
	
					DocumentRevisionBean docRev = new DocumentRevisionBean();
					docRev.setRevisionStatusCode("OPEN");
					docRev.setIpLastModifier(form.getIpPerson());
					docRev.setPublishFlag(Boolean.TRUE);
		
					try {					
						upload.uploadDocument(dba, item, docRev, new com.brinorix.util.VirtualFormFile(data, null, expr));
					} catch(com.brinorix.util.ActionErrorsException uploadErrorException) {
						return uploadErrorException.getErrors();
					}
					
					for(JRDesignImage di : value) {
						JRDesignExpression newExpr = new JRDesignExpression();
						newExpr.setText("new com.brinorix.util.DocumentInputStream(new Integer(" + item.getDocumentId() + "))");
						newExpr.setValueClass(java.io.InputStream.class);
						di.setExpression(newExpr);
					}
					xmlModified = true;
				}
			}
			
			// Add errors to show below the XML, so user knows which image are failing
			form.setJasperMap(hmErrors);

			// Something in JRXML changed, a new revision needs to be created
			if(xmlModified) {

				String xml = net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport(jDesign, "UTF-8");

				DocumentRevisionBean iDocRev = new DocumentRevisionBean();
				iDocRev.setDocumentId(form.getJasperDoc().getDocumentId());
				iDocRev.setComments(form.getJasperDoc().getRevisionComments());
				iDocRev.setIpLastModifier(form.getIpPerson());
				iDocRev.setPublishFlag(Boolean.TRUE);
				iDocRev.setRevisionStatusCode("OPEN");
				upload.uploadDocumentRevision(dba, iDocRev, new com.brinorix.util.VirtualFormFile(xml, "text/xml", form.getJasperDoc().getFileName()), false);
				form.setJasperDoc(DocumentCache.getInstance().getDocumentMetaData(dba, iDocRev.getDocumentId()));
			}

			dba.commit();
			
		} catch(Exception e) {
			LOG.error("Error: " + e);
			e.printStackTrace();
			org.apache.struts.action.ActionErrors errs = new org.apache.struts.action.ActionErrors();
			errs.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new org.apache.struts.action.ActionError("error.process"));
			return errs;
		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception ignore) {
				LOG.error(ignore);
			}
		}

		LOG.debug("checkJasperDesign() completed successfully");
		return null;
	}

	
	/**
	 * The method <CODE>saveJasperImages</CODE> saves all images linked to the
	 * report Jasper file.
	 * 
	 * The input for the file is taken from the map contained in the form.
	 * 
	 * @param form
	 *            form
	 * @return Struts error object, if not null, contains error messages
	 */
	public static org.apache.struts.action.ActionErrors saveJasperImages(
			MIForm form) {

		LOG.debug("Entering saveJasperImages()");
		DBAction dba = null;

		try {

			dba = new DBAction();
			JasperDesign jDesign = form.getJasperDesign();

			// Retrieve images from all sections
			Map<String, List<JRDesignImage>> hmImages = new HashMap<String, List<JRDesignImage>>();

			JRBand[] jBands = getAllBands(jDesign);
			
			for(int i=0;i<jBands.length;i++) {
				JRDesignBand jBand = (JRDesignBand)jBands[i];
				if(jBand != null && jBand.getElements() != null)
					for(int j=0; j<jBand.getElements().length; j++)
						if(jBand.getElements()[j] instanceof JRDesignImage) {
							JRDesignImage di = (JRDesignImage)jBand.getElements()[j];
							String expr = getExpressionText(di);
							
							if(hmImages.get(expr) == null)
								hmImages.put(expr, new LinkedList<JRDesignImage>());
							hmImages.get(expr).add(di);
						}
			}

			boolean xmlModified = false;
			FileUpload upload = (FileUpload)BOFinder.getInstance().find(FileUpload.class.getName());
			
			List<String> lstKeysToRemove = new ArrayList<String>();
			for(Map.Entry<String, List<JRDesignImage>> me : hmImages.entrySet()) {
				String key = me.getKey();
				List<JRDesignImage> value = me.getValue();

				// Check if current image is a reference to the content repository 
				boolean processed = false;

				for(JRDesignImage di : value) {
					String expr = getExpressionText(di);

					if(expr.startsWith("new com.brinorix.util.DocumentInputStream"))
						processed = true;
				}
				
				if(processed)
					continue;

				FormFile ff = (FormFile)form.getJasperMap().get("IMAGEFILE|" + key);
			
				if(ff != null && ff.getFileSize() > 0) {
				
					DocumentItemBean item = new DocumentItemBean();
					item.setDocumentTypeCode("REPORTXML");
					item.setDocumentCode("JASPERIMAGE");
					item.setMediaTypeCode("REPORTXML");
					item.setStatusCode("OPEN");
					item.setIpOrg(form.getRwb().getReportHeader().getIpOrg());
					item.setSubjectTypeCode("REPORT");
					item.setSubjectId(form.getRwb().getReportHeader().getReportId());
					item.setIpCreator(form.getIpPerson());
					item.setDescription(form.getRwb().getReportHeader().getReportDescription());
					item.setLocationCode("INTERNAL");
					item.setSubjectAccessCode("GLOBAL");
					item.setShortDescription(form.getRwb().getReportHeader().getReportName());
	
					DocumentRevisionBean docRev = new DocumentRevisionBean();
					docRev.setRevisionStatusCode("OPEN");
					docRev.setIpLastModifier(form.getIpPerson());
					docRev.setPublishFlag(Boolean.TRUE);
		
					try {					
						upload.uploadDocument(dba, item, docRev, ff);
					} catch(com.brinorix.util.ActionErrorsException uploadErrorException) {
						return uploadErrorException.getErrors();
					}
					
					// Update all expressions so that they use the repository document item instead of a local file
					for(JRDesignImage di : value) {
						JRDesignExpression newExpr = new JRDesignExpression();
						newExpr.setText("new com.brinorix.util.DocumentInputStream(new Integer(" + item.getDocumentId() + "))");
						newExpr.setValueClass(java.io.InputStream.class);
						di.setExpression(newExpr);
					}
					
					lstKeysToRemove.add("IMAGE|" + key);
					lstKeysToRemove.add("IMAGEFILE|" + key);
					xmlModified = true;
				}
			}
			
			// Something in JRXML changed, a new revision needs to be created
			if(xmlModified) {

				String xml = net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport(jDesign, "UTF-8");

				DocumentRevisionBean iDocRev = new DocumentRevisionBean();
				iDocRev.setDocumentId(form.getJasperDoc().getDocumentId());
				iDocRev.setComments(form.getJasperDoc().getRevisionComments());
				iDocRev.setIpLastModifier(form.getIpPerson());
				iDocRev.setPublishFlag(Boolean.TRUE);
				iDocRev.setRevisionStatusCode("OPEN");
				upload.uploadDocumentRevision(dba, iDocRev, new com.brinorix.util.VirtualFormFile(xml, "text/xml", form.getJasperDoc().getFileName()), false);
				form.setJasperDoc(DocumentCache.getInstance().getDocumentMetaData(dba, iDocRev.getDocumentId()));
			}

			for(int i=0;i<lstKeysToRemove.size();i++)
				form.getJasperMap().remove(lstKeysToRemove.get(i));
			
			dba.commit();
			
		} catch(Exception e) {
			LOG.error("Error: " + e);
			e.printStackTrace();
			org.apache.struts.action.ActionErrors errs = new org.apache.struts.action.ActionErrors();
			errs.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new org.apache.struts.action.ActionError("error.process.save"));
			return errs;
		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception ignore) {
				LOG.error(ignore);
			}
		}

		LOG.debug("saveJasperImages() completed successfully");
		return null;
	}
	
	/**
	 * The method <CODE>saveExternalFile</CODE> saves the report Jasper file.
	 * 
	 * The input for the file is taken from form.getUpload().
	 * 
	 * @param form
	 *            form
	 * @return Struts error object, if not null, contains error messages
	 */
	public static org.apache.struts.action.ActionErrors saveExternalFile(
			MIForm form) {

		LOG.debug("Entering saveExternalFile()");
		DBAction dba = null;

		try {

			dba = new DBAction();
			ReportHeaderBean rhb = form.getRwb().getReportHeader();

			if (rhb.getXMLDocumentId() == null
					|| com.brinorix.util.Const.ZERO.equals(rhb.getXMLDocumentId()))
			// No global report XML file defined
			{
				DocumentItemBean item = new DocumentItemBean();
				item.setDocumentTypeCode("REPORTXML");
				
				if ("JASPER".equals(rhb.getActionFamilyCode()))
					item.setDocumentCode("JASPERXML");
				
				item.setMediaTypeCode("REPORTXML");
				item.setStatusCode("OPEN");
				item.setIpOrg(rhb.getIpOrg());
				item.setSubjectTypeCode("REPORT");
				item.setSubjectId(rhb.getReportId());
				item.setIpCreator(form.getIpPerson());
				item.setDescription(rhb.getReportDescription());
				item.setLocationCode("INTERNAL");
				item.setSubjectAccessCode("GLOBAL");
				item.setShortDescription(rhb.getReportName());
				item.setComments(form.getComment());

				DocumentRevisionBean docRev = new DocumentRevisionBean();
				docRev.setRevisionStatusCode("OPEN");
				docRev.setIpLastModifier(form.getIpPerson());
				docRev.setPublishFlag(Boolean.TRUE);
				docRev.setComments(form.getComment());

				FileUpload upload = (FileUpload)BOFinder.getInstance().find(FileUpload.class.getName());
				try {
					upload.uploadDocument(dba, item, docRev, form.getUpload());
				} catch(com.brinorix.util.ActionErrorsException uploadErrorException) {
					return uploadErrorException.getErrors();
				}

				rhb.setXMLDocumentId(item.getDocumentId());
				ReportHeaderProcess.updateLastModifier(dba, form);
			}
			
			// Global report XML file defined
			else {
				DocumentRevisionBean docRev = new DocumentRevisionBean();
				docRev.setDocumentId(rhb.getXMLDocumentId());
				docRev.setRevisionStatusCode("OPEN");
				docRev.setIpLastModifier(form.getIpPerson());
				docRev.setPublishFlag(Boolean.TRUE);
				docRev.setComments(form.getComment());

				FileUpload upload = (FileUpload)BOFinder.getInstance().find(FileUpload.class.getName());
				try {					
					upload.uploadDocumentRevision(dba, docRev, form.getUpload(), false);
				} catch(com.brinorix.util.ActionErrorsException uploadErrorException) {
					return uploadErrorException.getErrors();
				}
				ReportHeaderProcess.updateLastModifier(dba, form);
			}

			dba.commit();
			
		} catch(Exception e) {
			LOG.error("Error: " + e);
			e.printStackTrace();
			org.apache.struts.action.ActionErrors errs = new org.apache.struts.action.ActionErrors();
			errs.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new org.apache.struts.action.ActionError("error.process.save"));
			return errs;
		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception ignore) {
				LOG.error(ignore);
			}
		}

		LOG.debug("saveExternalFile() completed successfully");
		return null;
	}

	/**
	 * The method <CODE>importJasperFileV1</CODE> saves the report Jasper file for the report.
	 * Including an image or not is optional.
	 * 
	 * @param dba
	 * 			Database connection
	 * @param repExpBn
	 * 			Export of the report
	 * @param rhb
	 * 			Report header bean
	 * @param ipOrg
	 * 			IP for organisation for the document
	 * @param ipPerson
	 * 			IP for person for the document
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	static void importJasperFileV1(DBAction dba, ReportExportBeanV1 repExpBn, ReportHeaderBean rhb,
								Integer ipOrg, Integer ipPerson) throws Exception {

		LOG.debug("Entering saveJasperFileImportV1()");

		if (!"JASPER".equals(rhb.getActionFamilyCode()))
			return;

		if (rhb.getXMLDocumentId() == null || com.brinorix.util.Const.ZERO.equals(rhb.getXMLDocumentId()))
			return;

		// Find Jasper XML file
		
		Map<String, Object> docXML = (Map<String, Object>)repExpBn.getDocumentData().get(rhb.getXMLDocumentId());
		
		if(docXML == null)
			return;

		byte xmlData[] = Base64.decode((String)docXML.get("BASE64DATA"));
		
        JasperDesign jDesign = JRXmlLoader.load(new java.io.ByteArrayInputStream(xmlData));
        
		JRBand[] jBands = getAllBands(jDesign);
		
		Pattern patter = Pattern.compile("new com\\.brinorix\\.util\\.DocumentInputStream\\(new Integer\\((\\d+)\\)\\)");
		Matcher matcher;
		int i;
		Map<String, Object> docData = null;
		String mimeType = null;
		String filename = null;
		byte contents[] = null;
		boolean xmlModified = false;
		FileUpload upload = (FileUpload)BOFinder.getInstance().find(FileUpload.class.getName());
		
		for(i=0;i<jBands.length;i++) {
			JRDesignBand jBand = (JRDesignBand)jBands[i];
			if(jBand != null && jBand.getElements() != null)
				for(int j=0; j<jBand.getElements().length; j++)
					if(jBand.getElements()[j] instanceof JRDesignImage) {
						JRDesignImage di = (JRDesignImage)jBand.getElements()[j];
						JRDesignExpression expr = (JRDesignExpression)di.getExpression();

						// Look for the DocumentInputStream that has been encoded and switch it to the new ids
						matcher = patter.matcher(expr.getText());
						if(matcher.matches()) {
							Integer oldDocumentId = new Integer(matcher.group(1));

							// Store the image for the document
							docData = (Map<String, Object>)repExpBn.getDocumentData().get(oldDocumentId);
							if(docData != null) {
								contents = Base64.decode((String)docData.get("BASE64DATA"));
								filename = (String)docData.get("FILENAME");
								mimeType = (String)docData.get("MIMETYPE");
								
								com.brinorix.util.VirtualFormFile vff = new com.brinorix.util.VirtualFormFile(contents, mimeType, filename);

								DocumentItemBean item = new DocumentItemBean();
								item.setDocumentTypeCode("REPORTXML");
								item.setDocumentCode("JASPERIMAGE");
								item.setStatusCode("OPEN");
								item.setShortDescription(rhb.getReportName());
								item.setLocationCode("INTERNAL");
								item.setMediaTypeCode("REPORTXML");
								item.setIpOrg(ipOrg);
								item.setSubjectTypeCode("REPORT");
								item.setSubjectId(rhb.getReportId());
								item.setSubjectAccessCode("GLOBAL");
								item.setDescription(rhb.getReportDescription());
								item.setComments((String)docData.get("COMMENT"));
								
								DocumentRevisionBean docRevision = new DocumentRevisionBean();
								docRevision.setIpLastModifier(ipPerson);
								
								upload.uploadDocument(dba, item, docRevision, vff);
								
								JRDesignExpression newExpr = new JRDesignExpression();
								newExpr.setText("new com.brinorix.util.DocumentInputStream(new Integer(" + item.getDocumentId() + "))");
								newExpr.setValueClass(java.io.InputStream.class);
								di.setExpression(newExpr);
								xmlModified = true;
							}
						}
					}
		}
		
		// Something in JRXML changed, a new revision needs to be created
		if(xmlModified) {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport(jDesign, bos, "UTF-8");
			contents = bos.toByteArray();
		}
		else
			contents = Base64.decode((String)docXML.get("BASE64DATA"));
		filename = (String)docXML.get("FILENAME");
		mimeType = (String)docXML.get("MIMETYPE");

		com.brinorix.util.VirtualFormFile vff = new com.brinorix.util.VirtualFormFile(contents, mimeType, filename);

		DocumentItemBean item = new DocumentItemBean();
		item.setDocumentTypeCode("REPORTXML");
		item.setDocumentCode("JASPERXML");
		item.setStatusCode("OPEN");
		item.setShortDescription(rhb.getReportName());
		item.setLocationCode("INTERNAL");
		item.setMediaTypeCode("REPORTXML");
		item.setIpOrg(ipOrg);
		item.setSubjectTypeCode("REPORT");
		item.setSubjectId(rhb.getReportId());
		item.setSubjectAccessCode("GLOBAL");
		item.setDescription(rhb.getReportDescription());
		item.setComments((String)docXML.get("COMMENT"));

		DocumentRevisionBean docRevision = new DocumentRevisionBean();
		docRevision.setIpLastModifier(ipPerson);
		
		upload.uploadDocument(dba, item, docRevision, vff);
		
		ReportHeaderManager manager = new ReportHeaderManager();
		rhb.setXMLDocumentId(item.getDocumentId());
		manager.updateReportHeader(dba, rhb);		
		
		LOG.debug("saveJasperFileImportV1() completed successfully");		
	}
	
	/**
	 * The method <CODE>importJasperFileV4</CODE> saves the report Jasper file for the report.
	 * Including an image or not is optional.
	 * 
	 * @param dba
	 * 			Database connection
	 * @param repExpBn
	 * 			Export of the report XML
	 * @param rhb
	 * 			Report header bean
	 * @param ipOrg
	 * 			IP for organisation for the document
	 * @param ipPerson
	 * 			IP for person for the document
	 * @throws Exception
	 */
	static void importJasperFileV4(DBAction dba, ReportExportBeanV4 repExpBn, 
			ReportHeaderBean rhb, Integer ipOrg, Integer ipPerson) throws Exception {

		LOG.debug("Entering saveJasperFileImportV4()");

		if (!"JASPER".equals(rhb.getActionFamilyCode()))
			return;

		if (repExpBn.getXmlDocument() == null)
			return;

		// Find Jasper XML file
		
		byte xmlData[] = Base64.decode(repExpBn.getXmlDocument().getBase64data());
		
        JasperDesign jDesign = JRXmlLoader.load(new java.io.ByteArrayInputStream(xmlData));
        
		JRBand[] jBands = getAllBands(jDesign);
		
		Map<Integer, DocumentExportBeanV4> docAttachments = new HashMap<Integer, DocumentExportBeanV4>();
		
		for(DocumentExportBeanV4 de : repExpBn.getDocAttachments())
			docAttachments.put(de.getId(), de);
		
		Pattern patter = Pattern.compile("new com\\.brinorix\\.util\\.DocumentInputStream\\(new Integer\\((\\d+)\\)\\)");
		Matcher matcher;
		int i;
		byte contents[] = null;
		boolean xmlModified = false;
		FileUpload upload = (FileUpload)BOFinder.getInstance().find(FileUpload.class.getName());
		DocumentExportBeanV4 docData;
		
		for(i=0;i<jBands.length;i++) {
			JRDesignBand jBand = (JRDesignBand)jBands[i];
			if(jBand != null && jBand.getElements() != null)
				for(int j=0; j<jBand.getElements().length; j++)
					if(jBand.getElements()[j] instanceof JRDesignImage) {
						JRDesignImage di = (JRDesignImage)jBand.getElements()[j];
						JRDesignExpression expr = (JRDesignExpression)di.getExpression();

						// Look for the DocumentInputStream that has been encoded and switch it to the new ids
						matcher = patter.matcher(expr.getText());
						if(matcher.matches()) {
							Integer oldDocumentId = new Integer(matcher.group(1));

							// Store the image for the document
							docData = docAttachments.get(oldDocumentId);
							
							contents = Base64.decode(docData.getBase64data());
							
							com.brinorix.util.VirtualFormFile vff = new com.brinorix.util.VirtualFormFile(
									contents, 
									docData.getMimeTypeCode(), 
									docData.getFileName());

								DocumentItemBean item = new DocumentItemBean();
								item.setDocumentTypeCode("REPORTXML");
								item.setDocumentCode("JASPERIMAGE");
								item.setStatusCode("OPEN");
								item.setShortDescription(rhb.getReportName());
								item.setLocationCode("INTERNAL");
								item.setMediaTypeCode("REPORTXML");
								item.setIpOrg(ipOrg);
								item.setSubjectTypeCode("REPORT");
								item.setSubjectId(rhb.getReportId());
								item.setSubjectAccessCode("GLOBAL");
								item.setDescription(rhb.getReportDescription());
								item.setComments(docData.getRevisionComments());
								
								DocumentRevisionBean docRevision = new DocumentRevisionBean();
								docRevision.setIpLastModifier(ipPerson);
								
								upload.uploadDocument(dba, item, docRevision, vff);
								
								JRDesignExpression newExpr = new JRDesignExpression();
								newExpr.setText("new com.brinorix.util.DocumentInputStream(new Integer(" + item.getDocumentId() + "))");
								newExpr.setValueClass(java.io.InputStream.class);
								di.setExpression(newExpr);
								xmlModified = true;
						}
					}
		}
		
		// Something in JRXML changed, a new revision needs to be created
		if(xmlModified) {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport(jDesign, bos, "UTF-8");
			contents = bos.toByteArray();
		}
		else
			contents = Base64.decode(repExpBn.getXmlDocument().getBase64data());

		com.brinorix.util.VirtualFormFile vff = new com.brinorix.util.VirtualFormFile(
				contents, 
				repExpBn.getXmlDocument().getMimeTypeCode(), 
				repExpBn.getXmlDocument().getFileName());

		DocumentItemBean item = new DocumentItemBean();
		item.setDocumentTypeCode("REPORTXML");
		item.setDocumentCode("JASPERXML");
		item.setStatusCode("OPEN");
		item.setShortDescription(rhb.getReportName());
		item.setLocationCode("INTERNAL");
		item.setMediaTypeCode("REPORTXML");
		item.setIpOrg(ipOrg);
		item.setSubjectTypeCode("REPORT");
		item.setSubjectId(rhb.getReportId());
		item.setSubjectAccessCode("GLOBAL");
		item.setDescription(rhb.getReportDescription());
		item.setComments(repExpBn.getXmlDocument().getRevisionComments());

		DocumentRevisionBean docRevision = new DocumentRevisionBean();
		docRevision.setIpLastModifier(ipPerson);
		
		upload.uploadDocument(dba, item, docRevision, vff);
		
		ReportHeaderManager manager = new ReportHeaderManager();
		rhb.setXMLDocumentId(item.getDocumentId());
		manager.updateReportHeader(dba, rhb);		
		
		LOG.debug("saveJasperFileImportV4() completed successfully");		
	}

	/**
	 * Returns real value of an expression (without the quotes). The "\" in the expression
	 * are also muliplied by 2, reduce this to 1 to match an actual URL. 
	 * @param di
	 * 			Image to handle the expression from
	 * @return
	 * 			Real String value
	 */
	private static String getExpressionText(JRDesignImage di) {
		String expr = ((JRDesignExpression)di.getExpression()).getText();
		if(expr.startsWith("\"") && expr.endsWith("\""))
			expr = expr.substring(1, expr.length() - 1);
		
		return expr.replaceAll("\\\\\\\\", "\\\\");
	}
	
}
