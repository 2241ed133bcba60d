package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.OrganisationBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.ActiveSessionManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.OrgRoleActionManager;
import com.brinorix.manager.OrgRoleManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import java.net.UnknownHostException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for administration tasks. Methods that take a DBAction use the caller's one when
 * it is not null. Otherwise they open their own and disconnect it in finally.
 */
public class MIAdminProcess {
	
	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
	
	/**
	 * Resets the password for the given user.
	 * The user bean should be fetched from the database before the method is called.
	 * The update is performed on the bean. After successful completion, the user bean will contain the new password.
	 * 
	 * @param action		The database action object
	 * @param ipClass		A user bean (must have been fetched from the database in this action)
	 * @param password		The new password
	 */
	public static final void resetUserPassword(DBAction action, IpClassBean ipClass, String password) throws Exception {
		IpClassManager ipClassManager = new IpClassManager();
		// The hash is taken of the upper-cased password, so two passwords differing only in letter
		// case store the same value. The CRC below depends on this hash, so this step must come
		// first.
		ipClass.setPassword(Crypto.oneWayHash64(password.toUpperCase()));
		
		// Recalculate the CRC
		String toCRC = ipClass.getIpId() + ipClass.getEmailLeft() + ipClass.getEmailRight() + ipClass.getPassword();
		CRC32 crc32 = new CRC32();
		crc32.update(toCRC.getBytes("UTF-8"));
		// CRC32 yields an unsigned 32-bit value, 0 to 4294967295, stored as its decimal string.
		ipClass.setCRC(Long.toString(crc32.getValue()));
		ipClassManager.updateIpClassPassword(action, ipClass);
		
		// Reset the passwordAccessAttempts to zero, so that the user is 'unblocked'
		ipClassManager.updateIpClassAccessAttempts(action, ipClass.getIpId(), Const.ZERO);
		
		// Mark the password as expired
		ipClassManager.updateIpClassPasswordExpired(action, ipClass.getIpId(), true);
	}

	/**
	 * Unblocks a user by resetting the access attempts.
	 * Doesn't reset the password.
	 * 
	 * @param action	DBAction object, or null to use a new one; committed by this method
	 * @param ipId		The IP_Id of the person to be unblocked
	 */
	public static final void unblockUser(DBAction action, Integer ipId) throws Exception {
		boolean providedAction = action != null;
		logger.debug("Entering unblockUser()");
		try {
			if (!providedAction) {
				action = new DBAction();
			}
			new IpClassManager().updateIpClassAccessAttempts(action, ipId, Const.ZERO);
			// This commits even when the caller supplied the action, so any earlier uncommitted
			// work on it is committed too.
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					 new ActionError("error.process.load"), e);
		} finally {
			try {
				// Only an action created here is disconnected. A caller-supplied one stays open
				// for the caller.
				if (!providedAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {logger.error(e);}
		}
	}

	public static Map<String, String> testSmtpServer (final String host, final int port, final boolean smtpAuth,
			final String username, final String password, final String encryption, final boolean allowInvalidCA,
			String recipient, String from, String fromDescription) {
		logger.debug("Entering testSmtpServer()");

		Email.EmailConfigProvider emailPrefs = new Email.EmailConfigProvider () {
			public String getSmtpHostname() {
				return host;
			}
			public int getSmtpPort() {
				return port;
			}
			public boolean useAuthentication() {
				return smtpAuth;
			}
			public String getUsername() {
				return username;
			}
			public String getPassword() {
				return password;
			}
			public boolean useSSL() {
				return "SSL".equals(encryption);
			}
			public boolean useSTARTTLS() {
				return "STARTTLS".equals(encryption);
			}
			public boolean allowInvalidCertificate() {
				return allowInvalidCA;
			}
			public long getTimeout() {
				// Timeout of 60 seconds, that is 60,000 ms.
				return 1000l * 60;
			}
		};

		Map<String, String> testResults = new HashMap<String, String>();
		
		Email email;
		try {
			email = new Email(emailPrefs, null);
			// RECIPIENT is recorded only after the Email object is created, so a failure in the
			// constructor leaves it out of the results.
			testResults.put("RECIPIENT", recipient);
			
			String appName = OrgCache.getInstance().getAppName();
			email.setFrom(from, fromDescription);
			email.setSubject(appName + " Test Email");
			email.addRecipient(recipient, null);
			StringBuffer message = new StringBuffer();
			message.append(appName + " Test Email\n");
			message.append("\n");
			message.append("Server settings:\n");
			message.append("SMTP Server: ");
			message.append(emailPrefs.getSmtpHostname());
			message.append("\n");
			message.append("Port: ");
			// A port of zero or less is left blank in the message.
			if(emailPrefs.getSmtpPort()>0) {
				 message.append(emailPrefs.getSmtpPort());
			}
			message.append("\n");
			message.append("SMTP Authentication: ");
			message.append(emailPrefs.useAuthentication());
			message.append("\n");
			// The username appears only when authentication is on. The password is never written
			// into the message.
			if(emailPrefs.useAuthentication()) {
				message.append("SMTP Username: ");
				message.append(emailPrefs.getUsername());
				message.append("\n");
			}
			message.append("Encryption: ");
			if ("SSL".equals(encryption)) {
				message.append("SSL\n");
			} else if ("STARTTLS".equals(encryption)) {
				message.append("STARTTLS\n");
			} else {
				message.append("None\n");
			}
			message.append("Sent to: ");
			message.append(recipient);
			message.append("\n");
			email.setMessage(message.toString(), null);
			email.send();
			testResults.put("SMTPRESULT", "SUCCESS");
		} catch (AuthenticationFailedException e) {
			logger.warn("SMTP Authentication failed");
			testResults.put("SMTPRESULT", "FAILURE");
			testResults.put("REASON", "AUTHENTICATIONFAILED");
			testResults.put("ERROR", e.toString());
		} catch (MessagingException e) {
			Throwable error = e;
			Throwable unknownHost = null;
			Throwable sslFailed = null;
			// Walks the chain of next exceptions and stops at the first unknown-host or SSL
			// handshake failure. The walk also ends after the first link that is not a
			// MessagingException, since only those carry a next exception.
			do {
				if (error instanceof UnknownHostException) {
					unknownHost = error;
					break;
				} else if (error instanceof SSLHandshakeException) {
					sslFailed = error;
					break;
				}
			} while (error instanceof MessagingException && (error = ((MessagingException)error).getNextException()) != null);

			testResults.put("SMTPRESULT", "FAILURE");
			if (unknownHost != null) {
				logger.warn("Unknown Host");
				testResults.put("REASON", "UNKNOWNHOST");
				testResults.put("ERROR", unknownHost.toString());
			} else if (sslFailed != null) {
				logger.warn("SSL Connection Failed");
				testResults.put("REASON", "SSLFAILED");
				testResults.put("ERROR", sslFailed.toString());
			} else {
				logger.error("Error: " + e, e);
				testResults.put("ERROR", e.toString());
			}
		} catch (Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			testResults.put("SMTPRESULT", "FAILURE");
			testResults.put("ERROR", e.toString());
		}

		logger.debug("testSmtpServer() completed successfully");
		return testResults;
	}

	/**
	 * Checks if the given person is a member of the given access group.
	 */
	public static boolean isUserMemberOfGroup(DBAction action, Integer ipPerson, Integer accessGroupId)
			throws ActionErrorsException {
		logger.debug("Entering isUserMemberOfGroup()");
		boolean providedAction = action != null;
		try {
			if (!providedAction) {
				action = new DBAction();
			}			
			AccessGroupFlatManager accessGroupFlatManager = new AccessGroupFlatManager();
			AccessGroupFlatBean searchBean = new AccessGroupFlatBean();
			searchBean.setIpPerson(ipPerson);
			searchBean.setAccessGroupId(accessGroupId);
			// Membership means a matching flat row exists. No row means false.
			return accessGroupFlatManager.selectAccessGroupFlat(action, searchBean) != null;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					 new ActionError("error.process.load"), e);
		} finally {
			try {
				if (action != null && !providedAction) {
					action.disconnect();
				}
			} catch (Exception e) {logger.error(e);}
		}
	}

	public static ContentManagementBean getApprovalCategory(DBAction action, Integer ipPerson) throws ActionErrorsException {
		boolean providedAction = action != null;
		try {
			if (!providedAction) {
				action = new DBAction();
			}
			ContentManagementManager contentManagementManager = new ContentManagementManager();
			ArrayList<ContentManagementBean> contentManagementBeans = contentManagementManager.selectAllContentManagements(action);
			for (ContentManagementBean contentManagementBean : contentManagementBeans) {
				// Returns the first report category, other than INDEX, whose approval flag is set
				// and whose expert is this person. The null check keeps a missing flag from being
				// unboxed.
				if("REPORT".equals(contentManagementBean.getContentEntityCode()) && !"INDEX".equals(contentManagementBean.getContentCode())
						&& contentManagementBean.getApprovalFlag()!=null && contentManagementBean.getApprovalFlag()
						&& "PERSON".equals(contentManagementBean.getExpertTypeCode()) && contentManagementBean.getExpertId()!=null
						&& contentManagementBean.getExpertId().equals(ipPerson)) {
					return contentManagementBean;
				}
			}
			return null;
		} catch (Exception e) {
			logger.error("Error loading approval category: "+e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					 new ActionError("error.process.load"));
		} finally {
			try {
				if (!providedAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * 
	 * Checks the DATAVIEW and RUNTYPE access level rights for the given account
	 * 
	 */

	public static boolean checkDataSourceAccess(Integer accOrg,
			Integer accAccount) throws ActionErrorsException {
		DBAction action = null;
		logger.debug("Entering checkDataSourceAccess()");
		try {
			action = new DBAction();
			StaffMemberRoleManager staffMemberRoleManager = new StaffMemberRoleManager();
			ArrayList<StaffMemberRoleBean> accountRoles = staffMemberRoleManager
					.selectStaffMemberRoles(action, accOrg, accAccount,
							new Date(System.currentTimeMillis()), accOrg);

			for (StaffMemberRoleBean accountRole : accountRoles) {
				// Skip the unknown role; the first known role decides the access
				if (accountRole.getRoleDescription().equals("(Unknown Role)")) {
					continue;
				}

				return accountRole.hasFunction("DATAVIEW")
						|| accountRole.hasFunction("RUNTYPE");
			}
		} catch (Exception e) {
			logger.error("Error: " + e,e);
			e.printStackTrace();
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process"));
		} finally {
			try {
				if (action != null)
					action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		// Also reached when the account has no roles, or only unknown ones.
		return false;
	}
	
	/**
	 * Returns the default list columns for the given role.
	 */
	public static ArrayList<OrgRoleActionBean> getRptListColumns(Integer accOrg, String roleCode)
			throws ActionErrorsException {
		DBAction action = null;
		logger.debug("Entering getRptListColumns()");
		try {
			action = new DBAction();
			
			OrgRoleActionManager orgRoleActionManager = new OrgRoleActionManager();
			ArrayList<OrgRoleActionBean> orgRoleActionBeans = orgRoleActionManager.selectOrgRoleActions(
					action, accOrg, roleCode, "RPTLISTCOLUMN");
			// Callers of the list, and the map built from it, rely on this AccessId ordering.
			UtilArray.sortList(orgRoleActionBeans, new UtilComparator("AccessId"));
			
			return orgRoleActionBeans;
		} catch (Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					 new ActionError("error.process.load"));
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {logger.error(e);}
		}
	}
	
	/**
	 * Returns the default list columns for the given role and returns them as a map.
	 */
	public static Map<String, OrgRoleActionBean> getRptListColumnsMap(Integer accOrg, String roleCode) {
		Map<String, OrgRoleActionBean> result = null;
		try {
			ArrayList<OrgRoleActionBean> orgRoleActionBeans = getRptListColumns(
					accOrg, roleCode);
			if (orgRoleActionBeans != null) {
				result = new HashMap<String, OrgRoleActionBean>();

				// Keyed by action code. If two rows share a code, the one with the higher
				// AccessId, which comes later after sorting, replaces the earlier one.
				for (OrgRoleActionBean orgRoleActionBean : orgRoleActionBeans) {
					result.put(orgRoleActionBean.getActionCode(),
							orgRoleActionBean);
				}
			}
		} catch (ActionErrorsException e) {
			e.printStackTrace();
		}
		// Null when loading failed, so callers must distinguish it from an empty map.
		return result;
	}
	
	/**
	 * Returns the storyboard bean for the current role
	 * @param action is a DBAction object
	 * @param accOrg is the organisation related to the current role
	 * @param roleCode is the current role code
	 * @return a StoryboardBean object
	 * @throws ActionErrorsException
	 */
	public static StoryboardBean getRoleStoryboardBean(DBAction action, Integer accOrg, String roleCode) throws ActionErrorsException {
		StoryboardBean bean = null;
		boolean userProvidedAction = (action != null);
		try {
			if (!userProvidedAction) {
				action = new DBAction();
			}

			OrgRoleActionManager orgRoleActionManager = new OrgRoleActionManager();
			OrgRoleActionBean oraBean = new OrgRoleActionBean();
			oraBean.setActionTypeCode("HELP");
			oraBean.setActionCode("STORYBOARD");
			oraBean.setRoleCode(roleCode);
			// only need to find if one storyboard exists for this role so we are not searching for any actionFilter values.
			ArrayList<OrgRoleActionBean> oraBeans = orgRoleActionManager.selectOrgRoleActions(action, accOrg, roleCode, "HELP");
			// If no STORYBOARD row is found, oraBean is left as the last row. If the list is
			// empty, it is left as the prefilled search bean. Because of this, the checks after
			// the loop decide, not the loop.
			for (int idx = 0; idx < oraBeans.size(); idx++) {
				oraBean =  oraBeans.get(idx);
				if ("STORYBOARD".equals(oraBean.getActionCode())) {
					break;
				}
			}
			// Both tests are needed. The empty-list case keeps the STORYBOARD code but not a
			// loaded access id.
			if ("STORYBOARD".equals(oraBean.getActionCode()) && oraBean.getAccessId() != null){
				bean = new StoryboardProcess().loadStoryboardBean(action, null, null, oraBean.getAccessId(), accOrg, false);				
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process.load"));
		} finally {
			if (!userProvidedAction) {
				try {
					action.disconnect();
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		return bean;
	}

	/**
	 * Returns the storyboard bean for the current role
	 * @param action is a DBAction object
	 * @param sessionBean is a SessionBean object
	 * @return a StoryboardBean object
	 * @throws ActionErrorsException
	 */
	public static StoryboardBean getRoleStoryboardBean(DBAction action, SessionBean sessionBean) throws ActionErrorsException {
		// The session must hold both an organisation bean and a current role, otherwise this fails
		// before the lookup.
		return MIAdminProcess.getRoleStoryboardBean(action, sessionBean.getOrgBean().getIpOrg(), sessionBean.getCurrRole().getRoleCode());
	}
	/**
	 * Loads the Guest Role for the given organisation.
	 */
	public static OrgRoleBean getGuestRole(Integer sourceId)
			throws ActionErrorsException {
		DBAction action = null;
		logger.debug("Entering getGuestRole()");
		try {
			action =   new DBAction();
			OrgRoleManager manager = new OrgRoleManager();
			OrgRoleBean role = manager.selectGuestRole(action, sourceId);
			return role;
		} catch (Exception e) {
			logger.error("Error: "+e,e);
			e.printStackTrace();
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process.load"));
		} finally {
			try {
				if (action != null)
					action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}

	public static ArrayList loadSessions(DBAction action, String ipNameFilter, String lockIndicator) {
		boolean providedAction = action != null;
		logger.debug("Entering loadSessions()");
		try {
			if (!providedAction) {
				action =   new DBAction();
			}
			ActiveSessionManager manager = new ActiveSessionManager();
			return manager.selectActiveSessionsWithNames(action, ipNameFilter, lockIndicator);
		} catch (Exception e) {
			logger.error("Error: "+e,e);
			e.printStackTrace();
			// Null on failure, so callers must check for it before use.
			return null;
		} finally {
			try {
				if (!providedAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {logger.error(e,e);}
		}
	}

	public static boolean validateOrgs (Integer org1, Integer org2)
			throws ActionErrorsException {
		logger.debug("Entering checkOrgs()");
		boolean isOK = false;
		try {
			// An unavailable cache yields false, the same as an invalid relationship.
			isOK = OrgCache.getInstance().isOrgRelationshipValid(org1, org2);
		} catch (Exception e) {
			logger.error("Org Cache Unavailable");
		}
		return isOK;
	}

	public static OrganisationBean loadOrg (Integer sourceId) {
		DBAction action = null;
		OrganisationBean focalBean = null;
		logger.debug("Entering loadOrg()");

		try {
			action = new DBAction();
			OrganisationManager manager = new OrganisationManager();
			focalBean = manager.selectOrganisation(action, sourceId);

		} catch (Exception e) {
			logger.error("Error: "+e,e);
			// Returns null on a load error, and the success debug line is skipped.
			return null;
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {logger.error(e,e);}
		}

		logger.debug("loadOrg() completed successfully");
		return focalBean;
	}

	/**
	 * Saves the long config texts held in the form and stores their text ids in the form's config map.
	 * @param form
	 * @param session
	 * @return Any errors in saving, null if there is no error
	 */
	public static ActionErrors saveLongConfigData(MIForm form, SessionBean session) {
		ActionErrors errors = null;
		DBAction action = null;
		TextEntityManager manager = new TextEntityManager();
 		TextEntityBean bean = null;
		Integer ipOrg = session.getPersonSearchIpOrg();

		ArrayList<String> longTextKeys = new ArrayList<String>(form.getLongConfigCodes().keySet());
		try {
			action = new DBAction();
			TextProcess textProcess = new TextProcess();
			for (String configCode : longTextKeys) {
				bean = manager.selectTextEntity(action, ipOrg, ipOrg, "CONFIGCODE", configCode, null);
				String configCodeText = (String) form.getLongConfigCodes().get(configCode);
				// An existing row with null text gets no write, but its text id is still put into
				// the config map below.
				if (bean != null) {
					TextProcess.loadText(bean, bean.getTextId(), action);
					if (bean.getText() != null) {
						// A cleared value deletes the stored text. The continue skips the config
						// map update, so the map keeps its previous entry for this code.
						if (configCodeText == null) {
							// Delete the old text
							textProcess.hardDeleteText(action, bean.getTextId());
							continue;
						} else if (configCodeText.equals(bean.getText())) {
							// There is no update, so just skip keeping the old (unchanged) data
							continue;
						} else {
							textProcess.updateText(action, configCodeText, bean);
						}
					}
				} else {
					bean = new TextEntityBean();
					bean.setSourceId(ipOrg);
					bean.setSourceTypeCode("CONFIGCODE");
					bean.setTextTypeCode(configCode);
					bean.setIpOrg(ipOrg);
					// Blank or whitespace-only text is not saved. The config map then receives
					// whatever text id the new bean holds.
					if (configCodeText != null && configCodeText.trim().length() != 0) {
						textProcess.saveText(action, null, configCodeText, bean);
					} // not else - doesn't store any text here, so doesn't need to store the empty config - we're happy to have this set to null in the form later
				}
				// The entry is removed before it is put back, which replaces any previous id for
				// this code.
				form.getConfigMap().remove(configCode);
				form.getConfigMap().put(configCode, bean.getTextId());
			}
			// Every code is committed in one transaction at the end, so an exception part way
			// through leaves none of them committed.
			action.commit();
		} catch (Exception e) {
		} finally {
			try {
				if (action != null)
					action.disconnect();
			} catch (Exception e2) {
				logger.error(e2);
			}

		}
		// errors is never assigned, so this always returns null.
		return errors;
	}

/**
 * Loads the long texts of the report markers and the terms and conditions, referenced by text id
 * in the form's config map, into the form's long config codes.
 * @param form
 * @return
 */
	public static ActionErrors loadReportMarkers(MIForm form) {
		ActionErrors errors = null;
		DBAction action = null;
		TextEntityBean textEntity = null;

		try {
			action = new DBAction();
			ArrayList<String> configCodes = new ArrayList<String>();
			// Only these three codes are loaded, and all other long config codes in the form are
			// left untouched.
			configCodes.add("PUBLICREPORTMARKER");
			configCodes.add("PRIVATEREPORTMARKER");
			configCodes.add("TERMSANDCONDITIONS");

			for (String configCode : configCodes) {
				Integer textId = 0;
				String storedTextId = (String) form.getConfigMap().get(configCode);
				if (storedTextId != null) {
					try {
						textId = Integer.parseInt(storedTextId);
					} catch (Exception e) {
						logger.error("Error: "+e, e);
					}
					
					// Missing, zero or unparseable ids are skipped. Only texts whose source type
					// is CONFIGCODE are copied into the form.
					if (textId.intValue() != 0) {
						textEntity = TextProcess.loadText(action, textId);
						if (textEntity != null && textEntity.getSourceTypeCode().equals("CONFIGCODE")) {
							form.getLongConfigCodes().put(configCode, textEntity.getText());
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				action.disconnect();
			} catch (Exception e) {
			}
		}
		return errors;
	}

/**
 * Saves the video URL validation text.
 * @param text
 * @param subjectLine
 * @param relatedContentTypeCode
 * @return the saved text entity, or null if saving failed
 */
	public static TextEntityBean addVideoValidationUrl (String text, String subjectLine, String relatedContentTypeCode) {
		TextProcess textProcess = new TextProcess();
		TextEntityBean textEntityBean = new TextEntityBean();
		textEntityBean.setSourceId(Const.UNO);
		textEntityBean.setSourceTypeCode("CONFIGCODE");
		textEntityBean.setTextTypeCode("VIDEOURLVALIDATION");
		textEntityBean.setIpOrg(Const.UNO);
		textEntityBean.setIpPerson(Const.UNO);
		// A null text id makes this a new text record rather than an update.
		textEntityBean.setTextId(null);
		textEntityBean.setSubjectLine(subjectLine);
		textEntityBean.setRelatedContentTypeCode(relatedContentTypeCode);

		// saveText returns a non-null value on failure, so null here means success.
		if (textProcess.saveText(text, textEntityBean) != null) {
			// Saving failed
			return null;
		}
		return textEntityBean;
	}

	/**
	 * Checks whether the long config parameter differs from the text stored under its text id,
	 * ignoring whitespace other than spaces, and adds it to the changed parameters if so.
	 * @param form
	 * @param changedParameters a list which will be updated with the changed parameter
	 * @param param
	 * @param sentConfigTextIds
	 * @param sentConfigTexts
	 * @return always null
	 */
	public static ActionErrors checkLongConfigChange (MIForm form, List<OrgCache.ConfigurationParameter> changedParameters,
			OrgCache.ConfigurationParameter param, Map<String, Object> sentConfigTextIds, Map<String, Object> sentConfigTexts) {
		DBAction action = null;
		String configCode = param.getConfigCode();
		try {
			// Load the new text sent with the page
			String newText = null;
			// Values sent with the page take precedence over those held in the form, for both the
			// text and its id.
			if (sentConfigTexts != null && sentConfigTexts.containsKey(configCode)) {
				newText = (String) sentConfigTexts.get(configCode);
			} else {
				newText = (String) form.getLongConfigCodes().get(configCode);
			}
			Integer textId = 0;
			String configTextId = null;
			try {
				if (sentConfigTextIds != null && sentConfigTextIds.containsKey(configCode)) {
					configTextId = (String) sentConfigTextIds.get(configCode);
					textId = Integer.parseInt(configTextId);
				} else {
					configTextId = (String) form.getConfigMap().get(configCode);
					textId = Integer.parseInt(configTextId);
				}
			} catch (Exception e) {
			}

			String oldText = "";

			// Load the stored text for the text id
			if (textId.intValue() != 0) {
				TextEntityBean beforeBean = TextProcess.loadText(action, textId);
				oldText = UtilString.removeWhitespaceExceptSpace(beforeBean.getText());
			}
			// Both sides are normalised the same way. For example, "a\r\nb" and "ab" compare
			// equal, while "a b" still differs from "ab".
			newText = UtilString.removeWhitespaceExceptSpace(newText);

			boolean hasChanged = !oldText.equals(newText);
			if (hasChanged) {
				changedParameters.add(param);
			}
		} catch (Exception e) {
		} finally {
			try {
				action.disconnect();
			} catch (Exception e) {
			}
		}

		// Callers learn of a change only through changedParameters.
		return null;
	}


	/**
	 * Checks the long config parameter against the texts held in the form.
	 * @param form
	 * @param changedParameters
	 * @param param
	 */
	public static ActionErrors checkLongConfigChange (MIForm form, List<OrgCache.ConfigurationParameter> changedParameters,
			OrgCache.ConfigurationParameter param) {
		return MIAdminProcess.checkLongConfigChange (form, changedParameters, param, null, null);
	}
	
	/**
	 * Updates the platform type of a data source, and closes the connection pool of the data source when it changed
	 *
	 * @param action is a DBAction object
	 * @param searchSourceId is the sourceId to search
	 * @param writeable is the datasource writable
	 * @param writeBackIndicator is the datasource write back indicator
	 * @return a ReportViewSourceBean object with the changes
	 */
	public static ReportViewSourceBean updateDataSourceWritable(DBAction action,
			Integer searchSourceId, boolean writeable, boolean writeBackIndicator)
			throws ActionErrorsException {
		boolean providedAction = action != null;
		logger.debug("Entering updateDataSourceWritable()");
		try {
			if (!providedAction) {
				action = new DBAction();
			}

			ReportViewSourceManager manager = new ReportViewSourceManager();
			ReportViewSourceBean searchSource = manager.selectReportViewSource(action, searchSourceId);
			if (searchSource != null) {
				// A writable source gets platform type TARGET, and a non-writable one has it
				// cleared. Source logging is on only when the source is both writable and flagged
				// for write back.
				searchSource.setPlatformTypeCode((writeable ? "TARGET" : null));
				searchSource.setSourceLogIndicator(writeable && writeBackIndicator);
				
				// Only a change status of 1 causes the row to be written and the pool to be
				// closed. Otherwise nothing is saved.
				if (searchSource.getEBChangeStat() == 1) {
					manager.updateReportViewSource(action, searchSource);
					searchSource.resetEBChangeStat();

					// Close the connection pool
					DBConnectionManager.getInstance().closePool(searchSourceId);
				}
				
				// A caller-supplied action is left uncommitted, so the caller must commit it. When
				// the source is not found, nothing is committed and null is returned.
				if (!providedAction) {
					action.commit();
				}
			}
			return searchSource;
		} catch (Exception e) {
			logger.error("Error: "+e,e);
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process.save"));
		} finally {
			try {
				if (!providedAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {logger.error(e,e);}
		}

	}
}
