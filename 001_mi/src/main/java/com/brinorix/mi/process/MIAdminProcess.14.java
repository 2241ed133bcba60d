package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Base64;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.VirtualFormFile;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads and saves an organisation's configuration parameters and its logo for the admin forms.
 * Each public method opens its own DBAction and disconnects it on exit.
 */
public class MIAdminProcess {


	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
	private Map<Integer, ContentManagementBean> contentBeans = null;




	/**
	 * Fills the form with the org's configuration parameters, custom parameters and images. It
	 * returns Struts errors on failure and null on success.
	 */
	public static ActionErrors loadConfigData(MIForm aForm) {
		ActionErrors returnActionErrors = null;
		DBAction dba = null;


		logger.debug("Entering loadConfigData()");


		try {
			dba = new DBAction();

			OrganisationManager ourOrganisationManager = new OrganisationManager();
			DocumentItemManager ourDocumentItemManager = new DocumentItemManager();
			AccessGroupManager accessGroupManager = new AccessGroupManager();

			OrgCache orgCache = OrgCache.getInstance();


			Map<String, String> validKeys = new HashMap<String, String>();

			for (OrgCache.ConfigurationParameter configurationParameter : OrgCache.CONFIGURATION_TABLE) {
				if (aForm.getIpPrimaryOrg().equals(aForm.getIpOrg()) || configurationParameter.getOrgType() != OrgCache.ParameterOrgType.PRIMARY)
					validKeys.put(configurationParameter.getConfigCode(), configurationParameter.getConfigCode());
			}

			// The cached map is copied so that the removals below leave the cache intact. A
			// non-primary org keeps only parameters not marked PRIMARY.
			Map parms = new HashMap(orgCache.getOrgParms(aForm.getIpOrg()));

			Iterator<String> iter = parms.keySet().iterator();
			while (iter.hasNext()) {
				if (!validKeys.containsKey(iter.next()))
					iter.remove();
			}

			// The time zone comes from the organisation record rather than the parameter table,
			// and saving writes it back there.
			parms.put("TIMEZONE", ourOrganisationManager.selectOrganisation(dba, aForm.getIpOrg()).getLocalTimeZoneCode());

			// Only the primary org's logo is loaded into the form here. Only the first matching
			// document is used.
			if (aForm.getIpPrimaryOrg().equals(aForm.getIpOrg())) {

				DocumentItemDisplayBean docFilter = new DocumentItemDisplayBean();
				docFilter.setSubjectTypeCode("ORGANISATION");
				docFilter.setSubjectId(aForm.getIpOrg());
				docFilter.setDocumentTypeCode("YFCONFIG");
				docFilter.setDocumentCode("ORGLOGO");
				docFilter.setMediaTypeCode("IMAGE");
				ArrayList documents = ourDocumentItemManager.searchDocuments(dba, docFilter, false, null);
				if (documents.size() > 0) {
					DocumentItemDisplayBean odib = (DocumentItemDisplayBean) documents.get(0);
					returnActionErrors = DocDetailsProcess.loadDocumentContents(dba, odib);
					if (returnActionErrors != null)
						return returnActionErrors;
					parms.put("ORGLOGODOC", odib);
				}
			}


			ArrayList tv = new ArrayList();
			returnActionErrors = MIImageProcess.loadImages(dba, aForm.getIpPrimaryOrg(), aForm.getIpOrg(), null, null, tv);
			if (returnActionErrors != null) {
				return returnActionErrors;
			}


			// A password that cannot be decrypted is shown as empty.
			String password = (String) parms.get("PDFSECUREDEFAULTPASSWORD");
			if (password != null && !"".equals(password)) {
				try {
					password = decryptPDFPassword(password);
				} catch (Exception e) {
					password = "";
				}
				parms.put("PDFSECUREDEFAULTPASSWORD", password);
			}

			// the two stored SMTP flags are shown as a single encryption choice
			boolean ssl = Boolean.parseBoolean((String) parms.get("SMTPSSL"));
			boolean starttls = Boolean.parseBoolean((String) parms.get("SMTPSTARTTLS"));

			// STARTTLS wins when both stored flags are true.
			if (starttls)
				parms.put("SMTPENCRYPTION","STARTTLS");
			else if (ssl)
				parms.put("SMTPENCRYPTION","SSL");
			else
				parms.put("SMTPENCRYPTION","NONE");

			Integer id = null;
			try {
				id = Integer.valueOf(orgCache.getOrgParm(aForm.getIpOrg(), "BROADCASTFAILUREGROUP"));
			}
			catch (Exception e) {}

			if (id != null) {
				AccessGroupBean group = accessGroupManager.selectAccessGroup(dba, id);
				// An id with no matching group is cleared in the map, so saving it back deletes
				// the stored value. A missing or non-numeric id leaves the map untouched.
				if (group == null)
					parms.put("BROADCASTFAILUREGROUP", null);
				else
					parms.put("BROADCASTFAILUREGROUPNAME", group.getShortDescription());
			}

			aForm.setConfigMap(parms);
			aForm.setCustomConfigMap(orgCache.getCustomParms(aForm.getIpOrg()));

			aForm.setMapItems(tv);


		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();

			returnActionErrors = new ActionErrors();
			returnActionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return returnActionErrors;

		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}


		logger.debug("loadConfigData() completed successfully");

		return returnActionErrors;

	}



	/**
	 * Like loadConfigData, but filtered by the report styles table, and the logo is loaded for any
	 * org.
	 */
	public static ActionErrors loadReportStyles(MIForm aForm) {
		ActionErrors returnActionErrors = null;
		DBAction dba = null;


		logger.debug("Entering loadReportStyles()");


		try {
			dba = new DBAction();

			OrganisationManager ourOrganisationManager = new OrganisationManager();
			DocumentItemManager ourDocumentItemManager = new DocumentItemManager();

			OrgCache orgCache = OrgCache.getInstance();


			Map<String, String> validKeys = new HashMap<String, String>();
			for (OrgCache.ConfigurationParameter configurationParameter : OrgCache.REPORT_STYLES_TABLE) {
				if (aForm.getIpPrimaryOrg().equals(aForm.getIpOrg()) || configurationParameter.getOrgType() != OrgCache.ParameterOrgType.PRIMARY)
					validKeys.put(configurationParameter.getConfigCode(), configurationParameter.getConfigCode());
			}

			Map parms = new HashMap(orgCache.getOrgParms(aForm.getIpOrg()));

			Iterator<String> iter = parms.keySet().iterator();
			while (iter.hasNext()) {
				if (!validKeys.containsKey(iter.next()))
					iter.remove();
			}

			parms.put("TIMEZONE", ourOrganisationManager.selectOrganisation(dba, aForm.getIpOrg()).getLocalTimeZoneCode());


			DocumentItemDisplayBean docFilter = new DocumentItemDisplayBean();
			docFilter.setSubjectTypeCode("ORGANISATION");
			docFilter.setSubjectId(aForm.getIpOrg());
			docFilter.setDocumentTypeCode("YFCONFIG");
			docFilter.setDocumentCode("ORGLOGO");
			docFilter.setMediaTypeCode("IMAGE");
			ArrayList documents = ourDocumentItemManager.searchDocuments(dba, docFilter, false, null);
			if (documents.size() > 0) {
				DocumentItemDisplayBean odib = (DocumentItemDisplayBean) documents.get(0);
				returnActionErrors = DocDetailsProcess.loadDocumentContents(dba, odib);
				if (returnActionErrors != null)
					return returnActionErrors;
				parms.put("ORGLOGODOC", odib);
			}


			ArrayList tv = new ArrayList();
			returnActionErrors = MIImageProcess.loadImages(dba, aForm.getIpPrimaryOrg(), aForm.getIpOrg(), null, null, tv);
			if (returnActionErrors != null) {
				return returnActionErrors;
			}


			aForm.setConfigMap(parms);
			aForm.setMapItems(tv);


		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();

			returnActionErrors = new ActionErrors();
			returnActionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return returnActionErrors;

		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}


		logger.debug("loadReportStyles() completed successfully");

		return returnActionErrors;

	}





	/**
	 * Returns the first logo document with its data loaded, or null when there is none or on
	 * error.
	 */
	public static DocumentItemDisplayBean loadOrgLogo(Integer orgId) {
		DBAction dba = null;
		DocumentItemDisplayBean odib = null;

		logger.debug("Entering loadOrgLogo()");


		try {
			dba = new DBAction();

			DocumentItemManager ourDocumentItemManager = new DocumentItemManager();
			DocumentDataManager ourDocumentDataManager = new DocumentDataManager();

			DocumentItemDisplayBean docFilter = new DocumentItemDisplayBean();
			docFilter.setSubjectTypeCode("ORGANISATION");
			docFilter.setSubjectId(orgId);
			docFilter.setDocumentTypeCode("YFCONFIG");
			docFilter.setDocumentCode("ORGLOGO");
			docFilter.setMediaTypeCode("IMAGE");
			ArrayList documents = ourDocumentItemManager.searchDocuments(dba, docFilter, false, null);
			odib = null;
			if (documents.size() > 0) {
				odib = (DocumentItemDisplayBean) documents.get(0);
				ourDocumentDataManager.selectDocumentDatas(dba, odib);
			}

		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			return null;


		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}


		logger.debug("loadOrgLogo() completed successfully");

		return odib;

	}

	/**
	 * Any error is reported as no logo.
	 */
	public static boolean orgLogoExists(Integer orgId) {
		DBAction dba = null;

		logger.debug("Entering orgLogoExists()");


		try {
			dba = new DBAction();
			DocumentItemManager ourDocumentItemManager = new DocumentItemManager();
			DocumentItemDisplayBean docFilter = new DocumentItemDisplayBean();
			docFilter.setSubjectTypeCode("ORGANISATION");
			docFilter.setSubjectId(orgId);
			docFilter.setDocumentTypeCode("YFCONFIG");
			docFilter.setDocumentCode("ORGLOGO");
			docFilter.setMediaTypeCode("IMAGE");
			ArrayList documents = ourDocumentItemManager.searchDocuments(dba, docFilter, false, null);
			return documents.size() > 0;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return false;
		} finally {
			try {
				if (dba != null)
					dba.disconnect();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}



	/**
	 * Returns the stored logo scaled by ORGLOGOSCALE percent, or null when no logo exists.
	 */
	public static BinaryObject loadScaledOrgLogo(Integer orgId) {
		DocumentItemDisplayBean odib = loadOrgLogo(orgId);
		if (odib == null)
			return null;

		byte[] image = Base64.decode(odib.getDocumentBase64Data().toString());
		String contentType = odib.getMimeTypeCode();

		// A missing or non-numeric ORGLOGOSCALE leaves 100, which means no scaling. Zero or
		// negative values are ignored too.
		float scale = 100;

		try {
			scale = Float.parseFloat(OrgCache.getInstance().getOrgParm(orgId, "ORGLOGOSCALE"));
		}
		catch (Exception e) {}

		if (scale > 0 && scale != 100) {

			try {

				// An unreadable image makes read return null. The resulting exception is caught,
				// and the unscaled bytes are returned.
				BufferedImage bi = ImageIO.read(new ByteArrayInputStream(image));
				// The size is truncated to whole pixels, for example 400x200 at scale 50 gives
				// 200x100, and 33.3 on 100 pixels gives 33. A side that reaches zero throws, and
				// the catch below keeps the unscaled bytes.
				int width = (int)(bi.getWidth() * scale / 100.0);
				int height = (int)(bi.getHeight() * scale / 100.0);
				Image temp = bi.getScaledInstance(width, height, Image.SCALE_SMOOTH);
				int imageType = bi.getType();
				// The BufferedImage constructor rejects TYPE_CUSTOM, so such images are redrawn
				// into four-byte ABGR.
				if (imageType == BufferedImage.TYPE_CUSTOM)
					imageType = BufferedImage.TYPE_4BYTE_ABGR;
				BufferedImage out = new BufferedImage(width, height, imageType);

				Graphics2D graphics2d = out.createGraphics();
				graphics2d.drawImage(temp, 0, 0, width, height, null);
				graphics2d.dispose();

				String formatName = contentType;
				if (formatName == null)
					formatName = "";
				formatName = formatName.trim().toLowerCase();
				if (formatName.startsWith("image/"))
					formatName = formatName.substring(6);
				if (formatName.equals("jpg") || formatName.equals("pjpeg"))
					formatName = "jpeg";
				// Anything other than JPEG is written as PNG, so a GIF logo comes back as
				// image/png.
				if (!formatName.equals("jpeg"))
					formatName = "png";

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(out, formatName, bos);
				// ImageIO writes nothing when it has no writer for the format. The original bytes
				// and content type are kept in that case.
				if (bos.size() == 0) {

					logger.warn("Image scaling failed");
				}
				else {
					image = bos.toByteArray();
					contentType = "image/" + formatName;
				}
			}
			catch (Exception e) {
				logger.warn("Error scaling image: " + e, e);
			}
		}

		return new BinaryObject("YFORGLOGO", image, contentType);
	}


	/**
	 * This reads until end of stream and leaves closing the stream to the caller.
	 */
	private static byte[] readStream(InputStream in) throws IOException {
		final byte[] tempBuffer = new byte[32500];
		int bytesRead = 0;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while ((bytesRead = in.read(tempBuffer)) >= 0)
			data.write(tempBuffer, 0, bytesRead);
		return data.toByteArray();
	}


	/**
	 * Fetches the logo from the URL in CLIENTORGLOGOURL for this client and scales it like the
	 * stored logo. It returns null when no URL is set or on any failure.
	 */
	public static BinaryObject loadClientOrgLogo(Integer orgId, Integer clientId) {

		logger.debug("Entering loadClientOrgLogo()");

		String url = "";
		try {

			url = OrgCache.getInstance().getOrgParm(orgId, "CLIENTORGLOGOURL");
			if (url == null)
				return null;
			String clientReferenceId = MIReportProcess.getClientReferenceId(orgId, clientId);
			if (clientReferenceId == null)
				clientReferenceId = "";
			// "##" in the configured URL is replaced by the client's reference id, or removed when
			// there is none.
			url = url.replaceAll("##", clientReferenceId);

			logger.debug("Loading client logo from: " + url);

			InputStream in = null;
			byte[] image = null;

			URLConnection connection = new URL(url).openConnection();
			// Connecting first makes the response's content type available before the body is
			// read.
			connection.connect();
			String contentType = connection.getContentType();


			float scale = 100;

			try {
				scale = Float.parseFloat(OrgCache.getInstance().getOrgParm(orgId, "ORGLOGOSCALE"));
			}
			catch (Exception e) {}

			// The response body is passed through unchanged when no scaling applies.
			if (scale <= 0 || scale == 100) {

				in = connection.getInputStream();
				image = readStream(in);
				in.close();
			}
			else {


				in = connection.getInputStream();
				BufferedImage scaled = ImageIO.read(in);
				in.close();
				int width = (int)(scaled.getWidth() * scale / 100.0);
				int height = (int)(scaled.getHeight() * scale / 100.0);
				Image img = scaled.getScaledInstance(width, height, Image.SCALE_SMOOTH);
				int imageType = scaled.getType();
				if (imageType == BufferedImage.TYPE_CUSTOM)
					imageType = BufferedImage.TYPE_4BYTE_ABGR;
				BufferedImage out = new BufferedImage(width, height, imageType);

				Graphics2D graphics2d = out.createGraphics();
				graphics2d.drawImage(img, 0, 0, width, height, null);
				graphics2d.dispose();

				String formatName = contentType;
				if (formatName == null)
					formatName = "";
				formatName = formatName.trim().toLowerCase();
				if (formatName.startsWith("image/"))
					formatName = formatName.substring(6);
				if (formatName.equals("jpg"))
					formatName = "jpeg";
				// An unknown content type keeps its subtype as the ImageIO format name. Only an
				// empty one falls back to PNG.
				if (formatName.equals(""))
					formatName = "png";

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(out, formatName, baos);
				image = baos.toByteArray();
				contentType = "image/" + formatName;


			}

			return new BinaryObject("YFCLIENTORGLOGO", image, contentType);
		} catch (FileNotFoundException fnf) {
			logger.warn("No image found at URL " + url);
			return null;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			return null;
		}
	}



	/**
	 * Saves the SYSTEM parameters, time zone, logo and CUSTOM parameters in one commit, then
	 * refreshes the parameter cache.
	 */
	public static ActionErrors saveConfigData(MIForm aForm, SessionBean sb) {

		ActionErrors myActionErrors = null;
		DBAction dba = null;

		logger.debug("Entering saveConfigData()");

		// This does not use the DBAction opened below, so its work is not part of this method's
		// commit.
		saveLongConfigData(aForm, sb);

		try {
			dba = new DBAction();

			ConfigurationManager ourConfigurationManager = new ConfigurationManager();
			OrganisationManager ourOrganisationManager = new OrganisationManager();
			DocumentItemManager docMan = new DocumentItemManager();

			ConfigurationBean filter = new ConfigurationBean();
			filter.setIpOrg(aForm.getIpOrg());
			filter.setConfigTypeCode("SYSTEM");
			ArrayList<ConfigurationBean> existing = ourConfigurationManager.selectConfigurations(dba, filter);
			Map<String, ConfigurationBean> exMap = new HashMap<String, ConfigurationBean>();
			for (ConfigurationBean cb : existing) {
				exMap.put(cb.getConfigCode(), cb);
			}




			// the single encryption choice is stored as two SMTP flags
			String s = (String) aForm.getConfigMap().get("SMTPENCRYPTION");
			// Any value other than SSL or STARTTLS, including none, stores both flags as false.
			boolean ssl = "SSL".equals(s);
			boolean starttls = "STARTTLS".equals(s);
			aForm.getConfigMap().put("SMTPSSL", String.valueOf(ssl));
			aForm.getConfigMap().put("SMTPSTARTTLS", String.valueOf(starttls));


			ConfigurationBean configBean = null;
			for (OrgCache.ConfigurationParameter configurationParameter : OrgCache.CONFIGURATION_TABLE) {
				if (aForm.getIpPrimaryOrg().equals(aForm.getIpOrg()) || configurationParameter.getOrgType() != OrgCache.ParameterOrgType.PRIMARY) {
					// A parameter that is stored but missing from the form map gets null below and
					// is deleted. A parameter that is neither stored nor in the form is skipped.
					configBean = (ConfigurationBean) exMap.get(configurationParameter.getConfigCode());
					if (configBean == null) {
						if (aForm.getConfigMap().containsKey(configurationParameter.getConfigCode())) {
							configBean = new ConfigurationBean();
							configBean.setIpOrg(aForm.getIpOrg());
							configBean.setConfigTypeCode("SYSTEM");
							configBean.setConfigCode(configurationParameter.getConfigCode());
						}
						else {
							continue;
						}
					}

					Object fieldData = aForm.getConfigMap().get(configurationParameter.getConfigCode());
					String fieldVal = (fieldData == null) ? null : fieldData.toString();
					configBean.setConfigData(fieldVal);

					// an empty value removes the stored parameter
					if (fieldVal == null || fieldVal.trim().length() == 0)
						configBean.setEBChangeStat((byte) 3);

					// The password is encrypted only after the empty check above, so a blank
					// password is deleted rather than stored encrypted.
					if ("PDFSECUREDEFAULTPASSWORD".equals(configBean.getConfigCode()) && configBean.getConfigData() != null && !"".equals(configBean.getConfigData())) {
						configBean.setConfigData(encryptPDFPassword(configBean.getConfigData()));
					}

					// Status 1 updates, 2 inserts and 3 deletes. Any other status writes nothing
					// for this parameter.
					switch (configBean.getEBChangeStat()) {
						case 1:
							ourConfigurationManager.updateConfiguration(dba, configBean);
							break;
						case 2:
							ourConfigurationManager.insertConfiguration(dba, configBean);
							break;
						case 3:
							ourConfigurationManager.deleteConfiguration(dba, configBean);
							break;
						default:
							break;
					}
				}
			}

			if (aForm.getConfigMap().get("TIMEZONE") != null) {
				OrganisationDisplayBean orgDisp = ourOrganisationManager.selectOrgDisplay(dba, aForm.getIpOrg());
				orgDisp.setLocalTimeZoneCode((String) aForm.getConfigMap().get("TIMEZONE"));
				if (orgDisp.getEBChangeStat() == 1) {
					ourOrganisationManager.updateOrganisation(dba, orgDisp);
					orgDisp.resetEBChangeStat();

					// The session's org beans are swapped for the updated one so this session
					// shows the new time zone.
					if (orgDisp.getIpOrg().equals(sb.getOrgBean().getIpOrg()))
						sb.setOrgBean(orgDisp);
					if (sb.getSubOrg() != null && orgDisp.getIpOrg().equals(sb.getSubOrg().getIpOrg()))
						sb.setSubOrg(orgDisp);
				}
			}

			if (aForm.getIpPrimaryOrg().equals(aForm.getIpOrg())) {
				DocumentItemDisplayBean odib = (DocumentItemDisplayBean) aForm.getConfigMap().get("ORGLOGODOC");
				boolean deleteExisting = false;
				boolean upload = false;
				// No logo document in the form removes every stored logo. A document without an id
				// is a new upload that replaces them. One with an id is left as it is.
				if (odib == null) {
					deleteExisting = true;
				}
				else {
					if (odib.getDocumentId() == null) {
						deleteExisting = true;
						upload = true;
					}
				}

				if (deleteExisting) {
					DocumentItemDisplayBean docFilter = new DocumentItemDisplayBean();
					docFilter.setSubjectTypeCode("ORGANISATION");
					docFilter.setSubjectId(aForm.getIpOrg());
					docFilter.setDocumentTypeCode("YFCONFIG");
					docFilter.setDocumentCode("ORGLOGO");
					docFilter.setMediaTypeCode("IMAGE");
					ArrayList documents = docMan.searchDocuments(dba, docFilter, false, null);
					for (int docIndex = 0; docIndex < documents.size(); docIndex++) {
						DocumentItemDisplayBean doc = (DocumentItemDisplayBean) documents.get(docIndex);
						myActionErrors = DocDetailsProcess.deleteDocument(dba, doc.getDocumentId(), sb);
						// This returns before the commit further down.
						if (myActionErrors != null)
							return myActionErrors;

						DocumentCache.getInstance().removeDocument(doc.getDocumentId());
					}
					Object removedObject = null;
				}

				if (upload) {

					DocumentItemDisplayBean logoDoc = (DocumentItemDisplayBean) aForm.getConfigMap().get("ORGLOGODOC");
					FileUpload fileUpload = (FileUpload) BOFinder.getInstance().find(FileUpload.class.getName());
					VirtualFormFile vff = new VirtualFormFile(Base64.decode(logoDoc.getDocumentBase64Data().toString()), logoDoc.getMimeTypeCode(), logoDoc.getFileName());
					fileUpload.uploadDocument(dba, logoDoc, logoDoc.getRevisionInformation(), vff);
				}
			}






			// CUSTOM parameters are rewritten as a whole. An empty custom map clears them all.
			ourConfigurationManager.deleteConfigurations(dba, aForm.getIpOrg(), "CUSTOM");
			for (String key : aForm.getCustomConfigMap().keySet()) {
				ConfigurationBean customBean = new ConfigurationBean();
				customBean.setIpOrg(aForm.getIpOrg());
				customBean.setConfigTypeCode("CUSTOM");
				customBean.setConfigCode(key);
				customBean.setConfigData((String) aForm.getCustomConfigMap().get(key));
				ourConfigurationManager.insertConfiguration(dba, customBean);
			}

			MIReportProcess.createEvent(dba, "REPORTADMIN", "UPDATECONFIG", new HashMap(), sb.getPrsnBean().getIpPerson(), null, aForm.getIpOrg(), sb.getRemoteHost(), null);

			dba.commit();
			// The field is set to null after disconnecting so the finally block does not
			// disconnect a second time.
			dba.disconnect();
			dba = null;


			OrgCache orgCache = OrgCache.getInstance();
			// This runs only after the commit, so the refreshed cache reads the saved values.
			orgCache.refreshCache(null, OrgCache.CacheType.PARAMETER);
			sb.setMultilanguage(TranslationProcess.getMultiLanguage(sb.getPersonSearchIpOrg()));


			WebServicesSessionManager.getInstance().setClientOrgs(orgCache.isClientOrgsEnabled());


		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();

			myActionErrors = new ActionErrors();
			myActionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return myActionErrors;


		} finally {
			try {
				if (dba != null)

					dba.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}


		logger.debug("saveConfigData() completed successfully");

		return null;




	}




}
