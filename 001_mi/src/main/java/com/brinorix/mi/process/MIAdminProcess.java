package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.ViewLevelFilterRefreshTaskSchedule;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.ObjectByReference;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.OrganisationBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.web.service.WebserviceException;
import com.brinorix.process.TextProcess;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.util.BOFinder;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.LicenceControl;
import java.sql.Date;
import java.sql.SQLException;
import java.util.HashSet;
import org.apache.struts.upload.FormFile;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.util.LanguageInfoImpl;
import java.sql.ResultSetMetaData;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.util.PersonCache;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.zip.CRC32;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.EventBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.models.SqlSourceFilterModel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.pool.DBConnectionManager;
import java.sql.PreparedStatement;
import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.thirdparty.interfaces.ScheduleDefinition;
import com.brinorix.mi.util.ThirdPartySourceList;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.interfaces.ConnectionAction;
import com.brinorix.manager.ReferenceCodeManager;
import com.brinorix.mi.interfaces.ssrs.SSRSAction;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.pool.DBUtil;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.pool.jdbc.metadata.GenericJDBCMetaData;
import com.brinorix.pool.jdbc.metadata.HSQLDBMetaData;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.ThirdPartyAction;
import java.sql.Connection;
import com.brinorix.data.OrgFunctionBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.OrgFunctionManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.OrgRoleActionManager;
import com.brinorix.manager.OrgRoleManager;
import java.util.Collections;
import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.manager.EventManager;
import com.brinorix.util.LicenseManager;
import java.util.TreeMap;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.util.Base64;
import com.brinorix.util.DocumentCache;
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
import javax.imageio.ImageIO;
import com.brinorix.process.ConfigurationProcess;
import com.brinorix.web.form.RefCodeForm;
import com.brinorix.adapter.LDAPAuthentication;
import com.brinorix.adapter.YFConfigAuthentication;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.util.LDAPConnection;
import com.brinorix.util.LDAPUtil;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.util.ContentManagementCache;
import java.util.LinkedList;
import java.util.UUID;
import com.brinorix.mi.models.FolderEditModel;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.models.DashboardAdminModel;
import com.brinorix.mi.util.DashboardDefinitionCache;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import javax.servlet.ServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.brinorix.mi.interfaces.birt.BirtEngine;
import com.brinorix.mi.util.BirtEngineLoader;
import com.brinorix.pool.DriverEntry;
import com.brinorix.process.BuildDataProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.servlet.hofStartup;
import com.brinorix.util.Crypto;
import com.brinorix.util.DateParser;
import com.brinorix.util.RequestListener;
import com.brinorix.util.UtilAddress;
import com.brinorix.util.XMLUtil;
import com.brinorix.util.i4RequestRegistry;
import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import javax.mail.Session;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;
import com.brinorix.ip.manager.ActiveSessionManager;
import com.brinorix.util.Email;
import java.net.UnknownHostException;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLHandshakeException;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.models.SourceFilterUsageSummaryModel;
import com.brinorix.mi.models.SourceFilterUsageSummaryModelImpl;
import com.brinorix.data.BinaryClassGroupBean;
import com.brinorix.data.BinaryClassGroupItemBean;
import com.brinorix.data.BinaryClassGroupMemberBean;
import com.brinorix.manager.BinaryClassGroupItemManager;
import com.brinorix.manager.BinaryClassGroupManager;
import com.brinorix.manager.BinaryClassGroupMemberManager;
import com.brinorix.mi.content.model.FolderDisplayModel;
import com.brinorix.mi.content.model.FolderDisplayModelImpl;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.models.BinaryGroupMemberItemModel;
import com.brinorix.mi.models.BinaryGroupMemberModel;
import com.brinorix.mi.models.BinaryGroupModel;
import com.brinorix.mi.models.BinaryLoaderModel;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSource;
import com.brinorix.util.BinaryClassLoader;
import com.brinorix.util.BinaryClassLoaderCache;
import java.sql.Driver;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.mi.models.ReportSourceFilterModel;
import com.brinorix.mi.util.AccessFilterValidationInfo;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.xml.v4.BinaryGeoPackExportBean;
import com.brinorix.mi.xml.v4.CategoryExportBeanV4;
import com.brinorix.mi.xml.v4.DashboardExportBeanV4;
import com.brinorix.mi.xml.v4.ImageExportBeanV4;
import com.brinorix.mi.xml.v4.ImportUtilV4;
import com.brinorix.mi.xml.v4.ReportExportBeanV4;
import com.brinorix.mi.xml.v4.SourceExportBeanV4;
import com.brinorix.mi.xml.v4.StoryboardExportBeanV4;
import com.brinorix.mi.xml.v4.SubCategoryExportBeanV4;
import com.brinorix.mi.xml.v4.ThemeExportBeanV4;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;


public class MIAdminProcess {

	private static final String versionId = "$Id: MIAdminProcess.java,v 1.342 2014/12/02 23:18:22 devuser Exp $";
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(MIAdminProcess.class.getName());

	public static final int GROUP_ALL = 0;
	public static final int GROUP_PEOPLE = 1;
	public static final int GROUP_GROUP = 2;
	public static final int GROUP_LDAP = 3;
	public static final int GROUP_ROLE = 4;

	private Map<Integer, ReportHeaderBean> reportHeaders = null;
	private Map<Integer, StoryboardBean> storyboards = null;

	private Map<Integer, DiscussionGroupBean> discussionGroups = null;
	private Map<Integer, ReportGroupBean> reportGroups = null;

	private Map<Integer, ReportViewBean> reportViews = null;

	private Map<Integer, ContentManagementBean> contentManagementBeans = null;

	private HashMap<Integer, StoryboardBean> storyboardIndex = null;

	private Map<Integer, ReportViewSourceBean> reportViewSources = null;

	private static final int DEFAULT_PAGE_SIZE = 20;

	private static final String encodedValue = "4w38qnvlamixzyzsq5h6bt0rgvy80jmecwp3kh1mo5yvzmie";

	/*
	 * SORT users by selected column
	 */
	public static ActionErrors sortUsers(final MIForm form) {

		UtilComparator utilComparator = null;

		logger.debug("Entering sortUsers()");

		try {

			OrgCache orgCache = OrgCache.getInstance();

			Object[] usersArray = form.getUserList().toArray();

			// The sort code is read on every compare, and a trailing "-" reverses the order, as in
			// "LASTNAME-". When either bean is null, or the code is not one of the three known
			// codes, the pair compares equal.
			UtilArray.sortArray(usersArray, new Comparator() {
				public int compare(Object o1, Object o2) {
					PersonSearchBean b1 = (PersonSearchBean) o1;
					PersonSearchBean b2 = (PersonSearchBean) o2;

					String sortBy = form.getSortCode();
					boolean descending = false;

					// a trailing "-" on the sort code means descending order
					if (sortBy != null && sortBy.endsWith("-")) {
						sortBy = sortBy.substring(0, sortBy.length() - 1);
						descending = true;
					}

					int compare = 0;

					if (b1 != null && b2 != null) {

						String s1 = "";
						String s2 = "";

						if ("FIRSTNAME".equals(sortBy)) {
							// Null names sort as empty strings, and names compare without regard
							// to case.
							s1 = b1.getFirstName() == null ? "" : b1.getFirstName();
							s2 = b2.getFirstName() == null ? "" : b2.getFirstName();
						}

						else if ("LASTNAME".equals(sortBy)) {
							s1 = b1.getLastName() == null ? "" : b1.getLastName();
							s2 = b2.getLastName() == null ? "" : b2.getLastName();
						}

						else if ("ROLE".equals(sortBy)) {
							// Roles are compared by their description in the primary org, not by
							// their code.
							s1 = orgCache.getOrgRefCodeDesc(form.getIpPrimaryOrg(), "ROLE", b1.getRoleCode());
							s2 = orgCache.getOrgRefCodeDesc(form.getIpPrimaryOrg(), "ROLE", b2.getRoleCode());
						}

						compare = s1.compareToIgnoreCase(s2);
					}

					if (descending) {
						compare = -compare;
					}

					return compare;
				}
			});

			// Arrays.asList is fixed-size, so the sorted result is copied into a resizable list
			// before it is put back on the form.
			List<?> usersList = new ArrayList<Object>(Arrays.asList(usersArray));

			form.setUserList(usersList);
		}

		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errorList = new ActionErrors();
			errorList.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errorList;
		}

		logger.debug("sortUsers() completed successfully");

		return null;
	}

	/**
	 * Fills the search results from the user list, filtered by role, name prefix and optionally by
	 * the org's restricted roles. Returns null on success.
	 */
	public static ActionErrors filterUsers(final MIForm form, boolean filterRoles) {

		UtilComparator utilComparator = null;

		logger.debug("Entering filterUsers()");

		try {

			String filterText = form.getSearchString();

			if (filterText == null) {
				filterText = "";
			}

			String roleFilter = form.getSearchRole();

			// A blank role code counts as no role filter.
			if (roleFilter != null && roleFilter.trim().length() == 0) {
				roleFilter = null;
			}

			// search text is "lastName, firstName" or a single prefix
			StringTokenizer strt = new StringTokenizer(filterText, ",");

			String token1 = null;
			String token2 = null;

			if (strt.hasMoreTokens()) {
				token1 = strt.nextToken().trim();
			}

			if (strt.hasMoreTokens()) {
				token2 = strt.nextToken().trim();
			}

			ArrayList<PersonSearchBean> filteredUsers = new ArrayList<PersonSearchBean>();

			PersonSearchBean currentUser = null;

			for (int i = 0; i < form.getUserList().size(); i++) {
				currentUser = (PersonSearchBean) form.getUserList().get(i);
				
				// The role match is exact and case-sensitive.
				if (roleFilter != null && !roleFilter.equals(currentUser.getRoleCode())) {
					continue;
				}
				
				// The name match ignores case. Users with both names null or blank never match
				// once any token is present.
				if (token1 != null) {

					if (token2 == null) {

						if (currentUser.getFirstName() != null || currentUser.getLastName() != null) {

							if (currentUser.getFirstName() != null && currentUser.getLastName() != null
									&& currentUser.getFirstName().trim().length() > 0
									&& currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getFirstName().toUpperCase().startsWith(token1.toUpperCase())
										|| currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}

							else if (currentUser.getFirstName() != null && currentUser.getFirstName().trim().length() > 0) {

								if (currentUser.getFirstName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}
							}

							else if (currentUser.getLastName() != null && currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}
						}
					}

					else {

						if (currentUser.getFirstName() != null || currentUser.getLastName() != null) {

							if (currentUser.getFirstName() != null && currentUser.getLastName() != null
									&& currentUser.getFirstName().trim().length() > 0
									&& currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())
										&& currentUser.getFirstName().toUpperCase().startsWith(token2.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}

							else if (currentUser.getLastName() != null && currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}
						}
					}

				}

				else { // Filter is null
					filteredUsers.add(currentUser);
				}
			}

			if (filterRoles) {

				ArrayList<PersonSearchBean> filteredUsers2 = new ArrayList<PersonSearchBean>();
				PersonSearchBean currUser = null;
				String restrictedRoles = null;

				try {
					// A failed lookup leaves this null, which means no role is restricted.
					restrictedRoles = OrgCache.getInstance().getOrgParm(Const.UNO, "RESTRICTEDROLES");
				}

				catch (Exception e) {
					// Do nothing, not a problem
				}

				if (restrictedRoles != null) {
					// split takes a regex, so the pipe is escaped: "ADMIN|SUPER" gives the roles
					// ADMIN and SUPER.
					List<String> rolesList = Arrays.asList(restrictedRoles.split("\\|"));
					boolean restrictedUser = false;

					for (int i = 0; i < filteredUsers.size(); i++) {
						currUser = filteredUsers.get(i);
						restrictedUser = false;

						for (String role : rolesList) {
							if (role.equals(currUser.getRoleCode())) {
								restrictedUser = true;
								break;
							}
						}

						if (!restrictedUser) {
							filteredUsers2.add(currUser);
						}
					}

					// Replaces the contents in place so the same list goes to the form.
					filteredUsers.clear();
					filteredUsers.addAll(filteredUsers2);
				}
			}

			form.setSearchResults(filteredUsers);

		}

		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errorList = new ActionErrors();
			errorList.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errorList;
		}

		logger.debug("filterUsers() completed successfully");

		return null;
	}

	/**
	 * Fills in the schedule's description from the object its unit code points to. SOURCEAUTORUN
	 * is tested on the subject code and is reached only when no unit code matched. If nothing
	 * matches or a lookup returns null, the description is left as it was.
	 */
	private static void resolveScheduleDescription(DBAction dbAction, TaskScheduleBean taskScheduleBean,
			ReportWrapperBean rwb) throws Exception {

		if ("REPORTTASKID".equals(taskScheduleBean.getScheduleUnitCode())) {

			ReportTaskManager rtm = new ReportTaskManager();
			ReportTaskBean rtb = new ReportTaskBean();
			rtb.setTaskId(taskScheduleBean.getScheduleUnitId());

			ReportTaskBean rtb2 = rtm.selectReportTask(dbAction, rtb);

			if (rtb2 != null) {
				taskScheduleBean.setTaskScheduleDescription(rtb2.getShortDescription());
			}
		}

		else if ("REPORTID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReportHeaderBean rhb = rhm.selectReportHeader(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rhb != null) {
				taskScheduleBean.setTaskScheduleDescription(rhb.getReportName());
			}
		}

		else if ("BROADCASTID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportBroadcastManager rbm = new ReportBroadcastManager();
			ReportHeaderManager rhm = new ReportHeaderManager();

			ReportBroadcastBean rbb = rbm.selectReportBroadcast(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rbb != null) {
				// A broadcast is described by the name of the report it sends.
				ReportHeaderBean rhb = rhm.selectReportHeader(dbAction, rbb.getReportId());

				if (rhb != null) {
					taskScheduleBean.setTaskScheduleDescription(rhb.getReportName());
				}
			}

		}

		else if ("VIEWID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportViewManager rvm = new ReportViewManager();

			ReportViewBean rvb = rvm.selectReportView(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rvb != null) {
				taskScheduleBean.setTaskScheduleDescription(rvb.getViewDescription());
			}
		}

		else if ("FILTERID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReportFilterManager rfm = new ReportFilterManager();
			ReportViewManager rvm = new ReportViewManager();
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();

			ReportFilterBean rfb = rfm.selectReportFilter(dbAction, taskScheduleBean.getScheduleUnitId());

			ReportHeaderBean rhb = null;
			String reportShortDescription = null;

			if (rfb != null) {

				rhb = rhm.selectReportHeader(dbAction, rfb.getReportId());
				if (rhb != null) {
					reportShortDescription = rhb.getReportName();
				}

				ReportFieldTemplateBean rftb = rftm.selectReportFieldTemplate(dbAction, rfb.getFieldTemplateId());

				if (rftb != null) {

					String modifDescription = rftb.getShortDescription();
					String description;

					// With header "Sales" and template "Region" this gives "Sales: Region". With
					// no header it gives only "Region", and with no template nothing is set.
					if (reportShortDescription == null) {
						description = modifDescription;
					}

					else {
						description = reportShortDescription + ": " + modifDescription;
					}

					taskScheduleBean.setTaskScheduleDescription(description);

				}

			}
		}

		else if ("FILTERGROUPID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();

			ReportFieldTemplateBean rftb = rftm.selectReportFieldTemplate(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rftb != null) {
				taskScheduleBean.setTaskScheduleDescription(rftb.getShortDescription());
			}
		}

		else if ("SOURCEAUTORUN".equals(taskScheduleBean.getScheduleSubjectCode())) {
			Integer reportViewSourceId = taskScheduleBean.getScheduleUnitId();

			if (reportViewSourceId == null) {
				return;
			}

			ReportViewSourceBean reportViewSourceAndParameters = getReportViewSourceAndParameters(dbAction,
					reportViewSourceId);

			if (reportViewSourceAndParameters == null) {
				return;
			}

			taskScheduleBean.setTaskScheduleDescription(reportViewSourceAndParameters.getSourceName());
		}
	}

	/**
	 * Loads the current org's visible schedules into the form, along with their broadcasts,
	 * filtered recipients and display names. Returns null on success, or a single error.process
	 * error if anything throws.
	 */
	public static ActionErrors loadSchedules(final MIForm form, LanguageInfo langInfo) {

		ActionErrors errorList = null;
		DBAction dbAction = null;

		logger.debug("Entering loadSchedules()");

		TranslationCache trc = TranslationCache.getInstance(langInfo);

		// Groups must be loaded first, because the GROUP recipient check below reads
		// form.getGroupList(); a non-null result aborts before any database work.
		errorList = MIReportProcess.loadGroups(null, form, null, false);

		if (errorList != null) {
			return errorList;
		}

		try {
			dbAction = new DBAction();
			TaskScheduleManager tsm = new TaskScheduleManager();
			ReportBroadcastManager rbm = new ReportBroadcastManager();
			ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
			ReportHeaderManager rhm = new ReportHeaderManager();
			PersonManager pm = new PersonManager();

			ArrayList<TaskScheduleBean> schedules = tsm.selectTaskSchedules(dbAction);

			Map<Integer, ReportBroadcastBean> broadcasts = new HashMap<Integer, ReportBroadcastBean>();
			Map<Integer, ArrayList<ReportBroadcastRecipientBean>> broadcastRecipients = new HashMap<Integer, ArrayList<ReportBroadcastRecipientBean>>();

			ReportBroadcastBean rb = null;
			ReportHeaderBean rhb = null;
			TaskScheduleBean taskScheduleBean = null;

			ArrayList<ReportBroadcastRecipientBean> recipients = null;

			String reportName = null;
			ReportBroadcastRecipientBean rbrb;
			boolean broadcastSource = false;
			boolean groupFound = false;

			// all-organisation access is never granted here, so only the current org's schedules are kept
			boolean allDataAccess = false;
			boolean samePrimaryOrg = form.getIpOrg().equals(form.getIpPrimaryOrg());
			boolean allOrgs = allDataAccess && samePrimaryOrg;

			int j = 0;
			int k = 0;
			// Used as a set of person ids still needing a display name, so duplicates collapse.
			// All names are fetched in one call after the loop.
			Map<Integer, Integer> nameIds = new HashMap<Integer, Integer>();
			UtilComparator uc = new UtilComparator(new String[] {"ScheduleSubjectCode", "TaskScheduleDescription"});
			uc.setCaseSensitive(false);

			// Walk backwards so that remove(i) only shifts entries already visited; a forward loop
			// would skip the entry after each removal.
			for (int i = schedules.size() - 1; i >= 0; i--) {
				taskScheduleBean = schedules.get(i);

				// A schedule with no org is logged and dropped before the org comparison.
				if (taskScheduleBean.getIpOrg() == null) {
					logger.warn("Scheduled task " + taskScheduleBean.getScheduleUnitCode() + ":"
							+ taskScheduleBean.getScheduleUnitId() + " has null for it's ipOrg attribute");

					schedules.remove(i);
					continue;
				}

				if (!allOrgs && !form.getIpOrg().equals(taskScheduleBean.getIpOrg())) {
					schedules.remove(i);
					continue;
				}

				if (taskScheduleBean.getScheduleSubjectCode().equals("SYSTEMTASK")) {
					schedules.remove(i);
					continue;
				}

				else if ("MANUAL".equals(taskScheduleBean.getFrequencyTypeCode())) {
					schedules.remove(i);
					continue;
				}

				else if ("FILTERREFRESH".equals(taskScheduleBean.getScheduleSubjectCode())
						&& "FILTERID".equals(taskScheduleBean.getScheduleUnitCode())) {

					schedules.remove(i);
					continue;
				}

				else if (ViewLevelFilterRefreshTaskSchedule.isViewLevelFilterRefreshTaskSchedule(taskScheduleBean)) {
					// A view-level filter refresh schedule is kept only while isValid accepts it.
					if (false == ViewLevelFilterRefreshTaskSchedule.isValid(dbAction, taskScheduleBean)) {
						schedules.remove(i);
						continue;
					}
				}

				// Descriptions must be filled in before the sort below, which orders by
				// description.
				resolveScheduleDescription(dbAction, taskScheduleBean, form.getRwb());

				// Handle BROADCAST recipients
				if ("BROADCAST".equals(taskScheduleBean.getScheduleSubjectCode())
						&& "BROADCASTID".equals(taskScheduleBean.getScheduleUnitCode())) {
					rb = rbm.selectReportBroadcast(dbAction, taskScheduleBean.getScheduleUnitId());

					if (rb != null) {
						broadcasts.put(rb.getBroadcastId(), rb);

						recipients = rbrm.selectReportBroadcastRecipients(dbAction, rb.getBroadcastId());

						// Tells whether the recipients come from a report (REPORT source)
						broadcastSource = ("REPORT".equals(rb.getRecipientSourceCode()));

						// Backwards for the same reason: recipients are removed by index while
						// looping.
						for (j = recipients.size() - 1; j >= 0; j--) {

							rbrb = recipients.get(j);

							// Keep a recipient only if its type fits the broadcast's source. A
							// REPORT-sourced broadcast keeps only REPORTFILTER rows, and any other
							// source keeps everything except REPORTFILTER rows.
							if ((broadcastSource && "REPORTFILTER".equals(rbrb.getRecipientTypeCode()))
									|| (!broadcastSource && !"REPORTFILTER".equals(rbrb.getRecipientTypeCode()))) {
								if ("PERSON".equals(rbrb.getRecipientTypeCode())) {
									if (form.getName(rbrb.getRecipientId()) == null) {
										nameIds.put(rbrb.getRecipientId(), rbrb.getRecipientId());
									}
								}

								if ("GROUP".equals(rbrb.getRecipientTypeCode())) {
									groupFound = false;

									for (k = 0; k < form.getGroupList().size(); k++) {
										if (form.getGroupList().get(k).getAccessGroupId().equals(
												rbrb.getRecipientId())) {
											groupFound = true;
											break;
										}
									}

									if (!groupFound) {
										// A GROUP recipient whose id is not in the form's group
										// list is dropped from the list shown for this broadcast.
										recipients.remove(j);
										continue;
									}
								}

								if ("REPORT".equals(rbrb.getRecipientTypeCode())
										|| "REPORTFILTER".equals(rbrb.getRecipientTypeCode())) {
									if (form.getName(rbrb.getRecipientId()) == null) {
										rhb = rhm.selectReportHeader(dbAction, rbrb.getRecipientId());
										reportName = trc.getReportName(rhb.getPublishUUID(), rhb.getReportName());
										form.getNameMap().put(rbrb.getRecipientId(), reportName);
									}
								}
							}

							else {
								recipients.remove(j);
							}
						}

						broadcastRecipients.put(rb.getBroadcastId(), recipients);

						// The broadcast's last modifier is always queued, even when that id
						// already has a name.
						nameIds.put(rb.getIpLastModifier(), rb.getIpLastModifier());
					}

				}
			}

			// Sort by subject code and description
			UtilArray.sortList(schedules, uc);

			form.setReportViewSchedules(schedules);
			form.setBcMap(broadcasts);
			form.setBrMap(broadcastRecipients);

			// putAll overwrites any name already in the map under the same id. Person names and
			// report names share this map, keyed by id.
			form.getNameMap().putAll(pm.selectFormattedFullNames(dbAction, nameIds.keySet()));

		}

		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errorList = new ActionErrors();
			errorList.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errorList;
		}

		finally {
			try {
				if (dbAction != null) {
					// Runs on both success and failure; a disconnect failure is only logged, so
					// the method's result is kept.
					dbAction.disconnect();
				}
			}

			catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadReportViewSchedules() completed successfully.");

		return null;
	}

	private Map<Integer, ContentManagementBean> contentBeans = null;

	
	public static ActionErrors deleteSchedule(TaskScheduleBean taskScheduleBean,
										SessionBean sessionBean)
	{

		ActionErrors errors = null;
		DBAction dbAction = null;
		
		logger.debug("Entering deleteSchedule()");
		
		try {
			
			dbAction = new DBAction();
			
			TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
			taskScheduleManager.deleteTaskSchedule(dbAction, taskScheduleBean);
			
			//delete any task parameter associated with this taskSchedule
			if (taskScheduleBean.getScheduleUnitCode() != null && taskScheduleBean.getScheduleUnitCode().equals("REPORTTASKID")) {
				ReportTaskParameterManager reportTaskParameterManager = new ReportTaskParameterManager();
				reportTaskParameterManager.deleteReportTaskParametersForTask(dbAction, taskScheduleBean.getScheduleUnitId(), "SOURCEFILTER_REMINDER_TASK_ASSIGNEE");
			}
	
			
			//END the broadcast if this tasks is the raising schedule
			if ("BROADCAST".equals(taskScheduleBean.getScheduleSubjectCode()) 
				&& "BROADCASTID".equals(taskScheduleBean.getScheduleUnitCode())) {
				
				ReportBroadcastBean reportBroadcastBean = reportBroadcastManager.selectReportBroadcast(dbAction,taskScheduleBean.getScheduleUnitId());
				
				if (reportBroadcastBean != null) {
					reportBroadcastBean.setEndDate(i4DateTime.getYesterdayDate("GMT"));
					reportBroadcastManager.updateReportBroadcast(dbAction, reportBroadcastBean);
				}
				
			}
			
			//mark a CACHED view as deleted if this task is its schedule
			if ("COMPOSITEVIEW".equals(taskScheduleBean.getScheduleSubjectCode())
					&& "VIEWID".equals(taskScheduleBean.getScheduleUnitCode())) {
					
				ViewCache viewCache = ViewCache.getInstance();
				ReportViewBean reportViewBean = viewCache.getReportView(dbAction,taskScheduleBean.getScheduleUnitId());

				if (reportViewBean != null) {
					if("CACHED".equals(reportViewBean.getViewTypeCode())){
						
						ReportViewManager reportViewManager = new ReportViewManager();
						reportViewBean.setViewStatusCode("DELETED");
						reportViewBean.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
						GregorianCalendar dateNow = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
						reportViewBean.setLastModifiedDate(i4DateTime.getAsSQLDate(dateNow));
						reportViewBean.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(dateNow));
						reportViewBean.setLastModifiedTime(i4DateTime.getTimeInSeconds(dateNow));				
						reportViewManager.updateReportView(dbAction, reportViewBean);
							
						//remove it from cache
						viewCache.removeView(reportViewBean.getViewId());
					}		

				}
			}

			
			//update report format to remove scheduling info if this is the filter refresh schedule.
			//when schedule is deleted - update report format to remove scheduled data refresh
			if ("FILTERREFRESH".equals(taskScheduleBean.getScheduleSubjectCode()) 
					&& "REPORTID".equals(taskScheduleBean.getScheduleUnitCode())) {
					
				ReportFormatManager reportFormatManager = new ReportFormatManager();
				ReportFormatBean reportFormatKeyBean = new ReportFormatBean();
				reportFormatKeyBean.setReportId(taskScheduleBean.getScheduleUnitId());
				reportFormatKeyBean.setEntityCode("REPORT");
				reportFormatKeyBean.setFormatTypeCode("FILTERREFRESH");
				
				//get the reportFormatBean for the current report layout
				ReportFormatBean reportFormatBean = reportFormatManager.selectReportFormat(dbAction, reportFormatKeyBean);
				
				if (reportFormatBean != null && "SCHEDULED".equals(reportFormatBean.getFormatCode())) {
					reportFormatManager.deleteReportFormat(dbAction, reportFormatBean);
					
					//set format code to Manual and save it
					reportFormatBean.setFormatCode("MANUAL");

					reportFormatManager.insertReportFormat(dbAction, reportFormatBean);
				}
				
			}
			
			//reset the report header's schedule type once the schedule is deleted
			//If it is a KPI we will set the ScheduleType to MANUAL                
			if ("REPORTID".equals(taskScheduleBean.getScheduleUnitCode())) {
				
				ReportHeaderBean reportHeaderData = ReportHeaderProcess.loadReportHeader(dbAction, taskScheduleBean.getScheduleUnitId());		
					
				if("KPI".equals(reportHeaderData.getRoleCode())){
					reportHeaderData.setScheduleTypeCode("MANUAL");
				}else{
					reportHeaderData.setScheduleTypeCode("NONE");
				}
				
				ReportHeaderProcess.saveReportHeader(reportHeaderData, sessionBean.getPrsnBean().getIpPerson());
		
				ReportDefinitionCache reportDefinitionCache = ReportDefinitionCache.getInstance();
				reportDefinitionCache.removeReportDefinition(dbAction, reportHeaderData.getReportId());
							
			}
			
			Map data = new HashMap();
			data.put("ScheduleSubjectCode",taskScheduleBean.getScheduleSubjectCode());
			data.put("ScheduleUnitCode",taskScheduleBean.getScheduleUnitCode());
			data.put("ScheduleUnitId",taskScheduleBean.getScheduleUnitId());

			MIReportProcess.createEvent(dbAction,"REPORTADMIN", "DELETESCHEDULE",
					data, sessionBean.getPrsnBean().getIpPerson(), null, sessionBean.getOrgBean().getIpOrg(),
					sessionBean.getRemoteHost(),taskScheduleBean.getScheduleUnitId());
			
			dbAction.commit();
		
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			
			return errors;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		return null;
		
	}
	
	/**
	 * Loads the users with a login, with their e-mail addresses, user names and
	 * passwords, into the form.
	 * 
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors
	 */
	public static ActionErrors loadUsers(MIForm form,
										SessionBean sessionBean)
	{

		ActionErrors errors = null;
		DBAction dbAction = null;
		ArrayList userList = null;
		SublistIterator subList = null;
		List currentSub = null;
		
		logger.debug("Entering loadUsers()");
		
		
		try {
			
			dbAction = new DBAction();
			
			PersonManager personManager = new PersonManager();
			IpContactManager contactManager = new IpContactManager();
			
			userList = personManager.yfListUsersWithLogin(dbAction, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), 0, null, null);
			
			// load the details in batches of 50 users
			subList = new SublistIterator(userList, 50);

			while (subList.hasNext()) {		
			
				currentSub = subList.next();
				contactManager.loadEmailAddresses(dbAction, currentSub);
				loadUserNamePasswords2(dbAction, currentSub);
			}
			
			form.setUserList(userList);
			
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			
			return errors;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadUsers() completed successfully");
		
		return null;
		
	}

	
	public static ArrayList<PersonSearchBean> listAllUsers(DBAction dbAction,   Integer ipOrg, Integer ipOrgSearch, String filterText, String filterCode)
		throws Exception
	{

		List allUsers = null;
		boolean dbActionExists = false;
		
		logger.debug("Entering listAllUsers()");
		
		try {
			
			if(dbAction != null) dbActionExists = true;

			if(!dbActionExists) {
				dbAction = new DBAction();
			}
			
			PersonManager personManager = new PersonManager();
			IpContactManager contactManager = new IpContactManager();
			
			allUsers = personManager.yfListUsersWithLogin(dbAction, ipOrg, ipOrgSearch, 0, filterText, filterCode);
		
			logger.debug("listAllUsers() completed successfully");
			
			return (ArrayList<PersonSearchBean>) allUsers;
			
		} finally {
			try {
				if (!dbActionExists && dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

	}
	
	/**
	 * Lists the users with their e-mail addresses, user names and passwords.
	 * 
	 * @param ipOrg
	 * @param ipOrgSearch
	 * @param ipCurrentOrg
	 * @return the users, or null on error
	 */
	public ArrayList<PersonSearchBean> loadUsers(Integer ipOrg, 
												 Integer ipOrgSearch, 
												 Integer ipCurrentOrg)
	{

		ActionErrors errors = null;
		DBAction dbAction = null;
		ArrayList userList = null;
		SublistIterator subList = null;
		List currentSub = null;
		
		logger.debug("Entering loadUsers()");
		
		
		try {
			
			dbAction = new DBAction();
			
			PersonManager personManager = new PersonManager();
			IpContactManager contactManager = new IpContactManager();
			StaffMemberRoleManager staffMemberRoleManager = new StaffMemberRoleManager();
			
			userList = personManager.yfListUsers(dbAction, ipOrgSearch, ipOrg, 0, true);
			
			// load the details in batches of 50 users
			subList = new SublistIterator(userList, 50);

			while (subList.hasNext()) {		
			
				currentSub = subList.next();
				contactManager.loadEmailAddresses(dbAction, currentSub);
				loadUserNamePasswords2(dbAction, currentSub);
			}
			
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			
			return null;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("dummyLoadUsers() completed successfully");
		
		return userList;
		
	}
	

	
	
	private static void loadUserNamePasswords2(DBAction dbAction,
									  		   Collection personBeans)
		throws Exception
	{
	
		StringBuffer sqlKeys = new StringBuffer(1024);
		ResultSet resultSet = null;
		i4DateTime systemDateTime = new i4DateTime(); 
		String username = null;
		String usernameLeft = null;
		String usernameRight = null;
		String password = null;
		
		logger.debug("Entering method loadUserNamePasswords()");
		
		if (personBeans == null || personBeans.size() == 0) return;
		
			
		try {
	
			sqlKeys.append("SELECT IpId, EmailLeft, EmailRight, Password\n");
			sqlKeys.append("FROM IpClass\n");
			sqlKeys.append("WHERE EndDate > ").append(UtilString.toSQL(systemDateTime.getCurrentSQLDate()));
			sqlKeys.append(" \nAND StartDate <= ").append(UtilString.toSQL(systemDateTime.getCurrentSQLDate()));
			sqlKeys.append(" \nAND IpId IN (");
			
			PersonSearchBean personBean = null;
			Iterator personIter = personBeans.iterator();
			boolean firstTime = true;

			while (personIter.hasNext()) {
				personBean = (PersonSearchBean)personIter.next();
				if (personBean.getIpPerson() == null || Const.ZERO.equals(personBean.getIpPerson())) continue;
				if (!firstTime) {
					sqlKeys.append(", ");
				}
				sqlKeys.append(UtilString.toSQL(personBean.getIpPerson()));
				firstTime = false;
			}
			sqlKeys.append(")\n");
			
			sqlKeys.append("ORDER BY IpId\n");		
			
			logger.debug("IpClass SELECT SQL: \n" + sqlKeys.toString() + "\n");
			dbAction.setStmtString(sqlKeys.toString());
			
			
			resultSet = dbAction.doSelect();	

			HashMap usernameMap = new HashMap();
			HashMap passwordMap = new HashMap();

			Integer ipId = null;

			int colNum = 1;
			
			while (resultSet.next()) {
				
				colNum = 1;
				
				ipId = ResultSetUtil.getInteger(resultSet.getObject(colNum++));
				usernameLeft = resultSet.getString(colNum++);
				usernameRight = resultSet.getString(colNum++);
				if (usernameRight == null) {
					username = usernameLeft;
				} else {
					username = usernameLeft + "@" + usernameRight;	
				}
				password = resultSet.getString(colNum++);
				
				usernameMap.put(ipId, username);
				passwordMap.put(ipId, password);
			}
			
			for (personIter = personBeans.iterator(); personIter.hasNext(); ) {
				personBean = (PersonSearchBean)personIter.next();	
				personBean.setUsername((String)usernameMap.get(personBean.getIpPerson()));
				personBean.setPassword((String)passwordMap.get(personBean.getIpPerson()));
			}

			logger.debug("Method loadUserNamePasswords() completed successfully");
				
		} catch (Exception e) {
			
			logger.error("Errors occured obtaining IpClass Beans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlKeys.toString());
			
			throw e;
			
		} finally {

			dbAction.closeResultSet(resultSet);
		}
		
	}
	
	/**
	 * Looks up the current login for a user id and stores its IpId, or null, in the reference.
	 * 
	 * @param userId
	 * @param ipPersonRef
	 * @return ActionErrors
	 */
	public static ActionErrors checkExistingUser(String userId,
												 ObjectByReference ipPersonRef)
	{
		
		logger.debug("Entering checkExistingUser()");
		
		ActionErrors errors = null;
		DBAction dbAction = null;
		
		try {
			
			dbAction = new DBAction();
			
			IpClassManager ipClassManager = new IpClassManager();
		
			IpClassBean source = new IpClassBean();
			MIUserProcess.setUserId(source, userId);

			IpClassBean ipClassResult = ipClassManager.selectIpClass(dbAction, source, true);
			
			if (ipClassResult == null) {
				ipPersonRef.set(null);
			} else {
				ipPersonRef.set(ipClassResult.getIpId());
			}
			
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			
			return errors;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("checkExistingUser() completed successfully");

		return null;
		
	}
	
	/**
	 * Finds the current user with the given e-mail address.
	 * 
	 * @param dbAction
	 * @param email
	 * @return the user's IpId, or null if there is none
	 */
	public static Integer checkExistingEmail(DBAction dbAction,
												 	  String email)
		throws ActionErrorsException
	{
		
		boolean dbActionExists = false;
		
		logger.debug("Entering checkExistingEmail()");

		try {

			if(dbAction != null)
				dbActionExists = true;
			
			if(!dbActionExists){
				dbAction = new DBAction();
			}
			
			IpContactManager ipContactManager = new IpContactManager();
		
			IpContactBean ipContactBean = ipContactManager.searchCurrentUserByEmail(dbAction, email);
			
			if (ipContactBean == null) {
				return null;
			} else {
				return ipContactBean.getIpId();
			}
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (!dbActionExists && dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
	}
	
	/**
	 * createUser
	 * 
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors
	 */
	public static ActionErrors createUser(MIForm form,
										  SessionBean sessionBean)
	{
		
		return createUser(null,
				          form.getPb(),
				          form.getUserid(),
					      form.getEmail(),
					      form.getPassword(),
					      form.getRoleCode(),
					      sessionBean.getOrgBean().getIpOrg(),
					      sessionBean.getPersonSearchIpOrg(),
					      sessionBean,
						  false,
						  true,
						  true,
						  true,
						  true,
						  null);
		
	}
  
    /**
     * Creates a user with contact, person, relationship and role records. Returns null on success,
     * or ActionErrors describing the first failure. Any exception is caught and reported as
     * error.process.save. When dba is supplied, the caller owns commit and disconnect; otherwise a
     * connection is opened, committed and closed here.
     */
    public static ActionErrors createUser(DBAction dba, PersonBean prsnbn, String sUserId, String sEmail, String sPassword, String sRole, Integer iOrg, Integer iAdditionalOrg, SessionBean sessionbn, boolean bGetUserId, boolean bSendMail, boolean bFlattenGroups, boolean bRellLic, boolean bRefreshSourceFilters, HashSet<String> negativeRoles) {
        Integer iNewUser = null;
        boolean externalDBA = (dba != null);
        logger.debug("Entering createUser()");
        long start = System.currentTimeMillis();
        try {
            if (!externalDBA) dba = new DBAction();
            IpClassManager ipClsMgr = new IpClassManager();
            IpContactManager ipCntMgr = new IpContactManager();
            PersonManager prsnMgr = new PersonManager();
            IpRltshpManager ipRsMgr = new IpRltshpManager();
            StaffMemberRoleManager smrMgr = new StaffMemberRoleManager();
            Authentication aut = null;
            IpClassBean ipClsBn = new IpClassBean(); // Search bean to check if userid already used
            IpClassBean ipClsOldBn = null; // Existing record with the same userid
        
            aut = (Authentication)BOFinder.getInstance().find(Authentication.class.getName());
    
            if (dba.getJdbcConnection() == null) logger.error("Connection is null");
            
            if (!bGetUserId) {
                MIUserProcess.setUserId(ipClsBn, sUserId);
                // A match on this lookup rejects the userid. A match on the second lookup below is
                // deleted so the new user can take the id.
                if (ipClsMgr.selectIpClass(dba, ipClsBn, true) != null) {
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.userid.alreadyexist"));
                    return errors;
                }
                // Remove any other record with the same userid
                if ((ipClsOldBn = ipClsMgr.selectIpClass(dba, ipClsBn, false)) != null) {
                    ipClsMgr.deleteIpClass(dba, ipClsOldBn);
                }            
                // The user record is created here, before the role, status and licence checks.
                // When dba was opened in this method, an early return below skips the commit and
                // only disconnects.
                iNewUser = aut.createUser(dba, iOrg, sUserId, sPassword, true);
            } else if (bGetUserId) {
                iNewUser = aut.createUniqueUser(dba, iOrg, sPassword, true);
                // Generated ids take the form of the new id plus "@User", e.g. 1234 gives
                // "1234@User".
                sUserId = iNewUser + "@User";
            }
            
            prsnbn.setIpPerson(iNewUser);
            Date startDate = new Date(System.currentTimeMillis());
            // With negativeRoles, the role is kept only if it is in that set and no substitution
            // is done. Otherwise findRole may swap an alias for its mapped role, or throw, which
            // ends in error.process.save.
            if (negativeRoles != null) {
                if (!negativeRoles.contains(sRole)) sRole = null;
            } else {
                sRole = findRole(iOrg, sRole);
            }
            
            if (sRole == null) {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.roles.invalid"));
                return errors;
            }
            
            // A null or unrecognised status matches no USER_STATUS key and is rejected.
            boolean foundStatus = false;
            for (PersonBean.USER_STATUS status : PersonBean.USER_STATUS.values())
            {
                if (status.getKey().equals(prsnbn.getStatus()))
                {
                    foundStatus = true;
                    break;
                }
            }
            
            if (!foundStatus)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user.unknown.status"));
                return errors;
            }
    
            // Only ACTIVE and INACTIVEWITHEMAIL users are checked against the licence; a true
            // result means the user cannot be added. Other statuses skip the check.
            if (prsnbn.getStatus().equals(PersonBean.USER_STATUS.ACTIVE.getKey()))
            {
                if (checkLicence(iOrg, sRole, null))
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user"));
                    return errors;
                }
            }
            else if (prsnbn.getStatus().equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey()))
            {
                if (checkLicenceForStatus(iOrg, prsnbn.getStatus(), null, sRole))
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user"));
                    return errors;
                }
            }
            
            IpContactBean ipCntBn = new IpContactBean();
            ipCntBn.setIpId(iNewUser);
            ipCntBn.setContactTypeCode("EMAIL");
            ipCntBn.setContactFormatCode("TEXT");
            ipCntBn.setContactCode("WORK");
            ipCntBn.setPreferredContact(Boolean.valueOf("true"));
            ipCntBn.setEmailAddress(sEmail);
            ipCntMgr.insertIpContact(dba, ipCntBn);  
            
            String sFullName = prsnbn.getFirstName();
            // A blank middle initial is left out, e.g. "Ann", " ", "Smith" gives "Ann Smith",
            // while "Ann", "B", "Smith" gives "Ann B Smith".
            if (prsnbn.getMiddleInitial() != null && prsnbn.getMiddleInitial().trim().length() > 0) {
                sFullName += " " + prsnbn.getMiddleInitial();
            }
            sFullName += " " + prsnbn.getLastName();
            prsnbn.setFullName(sFullName);
            prsnbn.setPreferredName(prsnbn.getFirstName());
            // Last name metaphone first, then first name, separated by one space.
            prsnbn.setSoundex(UtilString.metaPhone(prsnbn.getLastName()) + " " + UtilString.metaPhone(prsnbn.getFirstName()));
            prsnbn.setPrivacyLevelCode("4");
            prsnbn.setExposureLevelCode("PRIVATE");
            prsnbn.setPreferredContactMethodCode("EMAIL");
            // Defaults to the organisation's time zone; stays null if the organisation is not
            // found.
            if (prsnbn.getLocalTimeZoneCode() == null) {
                OrganisationBean ob = new OrganisationManager().selectOrganisation(dba, iOrg);
                if (ob != null) prsnbn.setLocalTimeZoneCode(ob.getLocalTimeZoneCode());
            }
            prsnMgr.insertPerson(dba, prsnbn);
            
            IpRltshpBean ipRsBn = new IpRltshpBean();
            ipRsBn.setIpParent(iOrg);
            ipRsBn.setIpChild(iNewUser);
            ipRsBn.setStartDate(startDate);
            ipRsBn.setEndDate(Const.HIGH_DATE);
            // With a distinct additional org, the link to iOrg is MEMBER and the additional org
            // gets the STAFFMEMBER link. Otherwise there is a single STAFFMEMBER link to iOrg. All
            // links run from today to Const.HIGH_DATE.
            if (iAdditionalOrg != null && !iAdditionalOrg.equals(iOrg)) {
                ipRsBn.setRltshpTypeCode("MEMBER");
            } else {
                ipRsBn.setRltshpTypeCode("STAFFMEMBER");
            }
            ipRsBn.setPrivacyLevelCode(prsnbn.getPrivacyLevelCode());
            ipRsMgr.insertIpRltshp(dba, ipRsBn);
                
            if (iAdditionalOrg != null && !iAdditionalOrg.equals(iOrg)) {
                ipRsBn = new IpRltshpBean();
                ipRsBn.setIpParent(iAdditionalOrg);
                ipRsBn.setIpChild(iNewUser);
                ipRsBn.setStartDate(startDate);
                ipRsBn.setEndDate(Const.HIGH_DATE);
                ipRsBn.setRltshpTypeCode("STAFFMEMBER");
                ipRsBn.setPrivacyLevelCode(prsnbn.getPrivacyLevelCode());
                ipRsMgr.insertIpRltshp(dba, ipRsBn);
            }
            
            StaffMemberRoleBean smrBn = new StaffMemberRoleBean();
            smrBn.setIpAccessOrg(iOrg);
            smrBn.setIpEmployer(iOrg);
            smrBn.setIpEmployee(iNewUser);
            smrBn.setRoleCode(sRole);
            smrBn.setStartDate(startDate);            
            smrBn.setEndDate(Const.HIGH_DATE);    
            smrMgr.insertStaffMemberRole(dba, smrBn);                  
            
            if (bSendMail) {
                // A SUPPRESSUSEREMAIL parameter of "YES" on Const.UNO turns off the email even
                // when the caller asked for it.
                bSendMail = !"YES".equals(OrgCache.getInstance().getOrgParm(Const.UNO, "SUPPRESSUSEREMAIL"));
            }
            
            if (bSendMail) {
                try {
                    PersonSearchBean psBn = new PersonSearchBean();
                    psBn.setIpPerson(iNewUser);
                    psBn.setSubjectType("PERSON");
                    psBn.setFullName(prsnbn.getFormattedFullName());
                    psBn.setUsername(sUserId);
                    psBn.setPassword(sPassword);
                    psBn.setEmailAddress(sEmail);
                    
                    boolean bMyProfile = MIUserProcess.userHasFunction(dba, psBn.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(dba, psBn.getIpPerson(), "HIDEEXTLINKS");
                    
                    EmailTemplateGenerator.sendNewUserEmail(iOrg, iAdditionalOrg, psBn, TranslationProcess.getLocaleForUser(dba, iAdditionalOrg, psBn.getIpPerson()), bMyProfile);
                } catch (ActionErrorsException aee) { // If an error occurred we log it but continue
                    logger.error(aee.getErrorText());
                    aee.printStackTrace();
                }
            }
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("IpPerson", iNewUser);
            parameters.put("PersonName", prsnbn.getFormattedFullName());
            parameters.put("UserId", sUserId);
            parameters.put("RoleCode", sRole);
            
            // sessionbn and its person and org beans must be non-null. A null here ends in
            // error.process.save.
            MIReportProcess.createEvent(dba, "REGISTRATION", "CREATEUSER", parameters, sessionbn.getPrsnBean().getIpPerson(), iNewUser, sessionbn.getOrgBean().getIpOrg(), sessionbn.getRemoteHost(), iNewUser);
            
            // This commit must come before the steps below. Setting dba to null makes flattening,
            // source filter refresh and licence reload open and commit their own connections. It
            // also stops the finally block from disconnecting twice. A failure after this point
            // still returns error.process.save, although the user is already committed.
            if (!externalDBA) {
                dba.commit();
                dba.disconnect();
                dba = null; // Don't disconnect again in finally block
            }
            
            if (bFlattenGroups) {
                // LDAP groups are included only for users whose private key id is "LDAP".
                flattenGroupsForRoles(dba, iOrg, Arrays.asList(sRole), "LDAP".equals(prsnbn.getPrivateKeyId())); 
                
                // checkDashboardTabs needs the role's functions; when the bean has none, they are
                // loaded from the org cache for the role.
                if (smrBn.getAllFunctions().isEmpty()) {
                    smrBn.setFunctions(OrgCache.getInstance().getOrgRoleFunctions(smrBn.getIpAccessOrg(), smrBn.getRoleCode()));
                }
                LogonProcess.checkDashboardTabs(dba, iOrg, iAdditionalOrg, iNewUser, smrBn, sessionbn, false);
            }
            
            if (bRefreshSourceFilters) {
                PersonSearchBean psrn = new PersonSearchBean();
                psrn.setEmailAddress(sEmail);
                psrn.setIpPerson(iNewUser);
                psrn.setUsername(sUserId);
                psrn.setFirstName(prsnbn.getFirstName());
                psrn.setLastName(prsnbn.getLastName());
                psrn.setFullName(prsnbn.getFormattedFullName());
                refreshSourceFilters(dba, psrn);
            }
            if (bRellLic) {
                LicenceControl.getInstance().reloadLicenceDetails(dba);
            }            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
    
            return errors;
        }
        finally
        {
            try
            {
                if (!externalDBA && dba != null) dba.disconnect();
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
        logger.debug("createUser() completed successfully in " + (System.currentTimeMillis() - start) + "ms");
        return null;
    }

    /**
     * Flattens each group linked to any of the given roles, plus LDAP groups when asked. The
     * HashSet means a group shared by several roles is flattened once.
     */
    public static void flattenGroupsForRoles(DBAction dba, Integer iOrganisation, Collection<String> rolesToFlatten, boolean bAddLDAPGroups) throws Exception {
        boolean externalDBA = (dba != null);
        try {
            if (!externalDBA) dba = new DBAction("Flatten Groups For Roles");  
            
            HashSet<Integer> groups = new HashSet<Integer>();
            for (String sRole : rolesToFlatten) {
                groups.addAll(getGroupsForRole(dba, sRole));
            }
            
            if (bAddLDAPGroups) {
                // Include groups with LDAP members as well as those linked to a role
                groups.addAll(getGroupsWithLDAPMembers(dba));
            }
            
            GroupFlatten flatter = (GroupFlatten)BOFinder.getInstance().find(GroupFlatten.class);
            for (Integer group : groups) {
                flatter.flatten(dba, group, iOrganisation, true);
            }            
        } finally {
            try
            {
                // With its own connection, this commits in the finally block, so groups flattened
                // before an exception are committed.
                if (!externalDBA && dba != null)
                {
                    dba.commit();
                    dba.disconnect();
                    dba = null;
                }
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }

    /**
     * Reruns source filter SQL for one user, covering only OPEN tasks with USERREFRESH priority
     * whose view and filter sources exist and are not DELETED. A failing query is logged and the
     * other tasks still run.
     */
    public static void refreshSourceFilters(DBAction dba, PersonSearchBean psGlobal) throws Exception {
        boolean externalDBA = (dba != null);
        try {
            if (!externalDBA) dba = new DBAction("Refresh Source Filters");  
            ReportTaskManager rtm = new ReportTaskManager();
            ReportTaskParameterManager rtpm = new ReportTaskParameterManager(); 
            ArrayList<ReportTaskBean> rtBeans = rtm.selectReportTasks(dba, "SOURCEFILTER", "REPORTVIEWSOURCE", null);
            ReportViewSourceBean rvs = null;
            for (int i = 0; i < rtBeans.size(); i++) {
                rvs = null;
                ReportTaskBean bn = rtBeans.get(i);
                if ("OPEN".equals(bn.getStatusCode()) && "USERREFRESH".equals(bn.getPriorityCode())) {
                    rvs = ViewCache.getInstance().getSourceBean(dba, bn.getSubjectId());
                    if (rvs == null) {
                        logger.warn("Missing ReportViewSource record for ReportTask: " + bn.getTaskId());
                    } else if (!"DELETED".equals(rvs.getAccessCode())) {
                        Collection<ReportTaskParameterBean> rtpBeans = rtpm.selectReportTaskParametersForTask(dba, bn.getTaskId());
                        ReportViewSourceBean sourceViewBean = null;
                        
                        for (ReportTaskParameterBean rtpBean : rtpBeans) {
                            if ("SOURCEFILTER_SQL_SOURCEID".equals(rtpBean.getParameterKey())) {
                                // The first SOURCEFILTER_SQL_SOURCEID parameter wins. A
                                // non-numeric value throws outside the per-task try and ends the
                                // whole refresh.
                                sourceViewBean = ViewCache.getInstance().getSourceBean(dba, Integer.parseInt(rtpBean.getParameterValue()));                                
                                break;
                            }    
                        }
                        
                        if (sourceViewBean == null) {
                            logger.warn("Missing ReportViewSource record for ReportTask: " + bn.getTaskId());
                        }
                        else if (!"DELETED".equals(sourceViewBean.getAccessCode())) {
                            try {
                                long start = System.currentTimeMillis();
                                runAccessFilterSqlForUser(dba, bn, psGlobal, null, sourceViewBean);
                                long end = System.currentTimeMillis();
                                logger.debug("source filter query " + bn.getShortDescription() + " completed in " + (end-start) + "ms");
                            } catch (Exception e) {
                                logger.error("Error running source filter query: " + e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Commits only its own connection, and only when the loop finishes.
            if (!externalDBA) dba.commit();
        } finally {
            try
            {
                if (!externalDBA && dba != null)
                {
                    dba.disconnect();
                    dba = null;
                }
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }
    
    /**
     * Returns sRole when it is a ROLE ref code for the org. Otherwise returns value2 of the first
     * ref code whose value3 equals sRole. With no match, throws WebserviceException(27).
     */
    public static String findRole(Integer iOrg, String sRole) throws Exception
    {
        // Take the passed in role and lookup in the role ref codes - if provided on "value3" it should be substituted with the "value2" role
        OrgCache oc = OrgCache.getInstance();
        if (oc.getOrgRefCode(iOrg, "ROLE", sRole) != null) return sRole;
        ArrayList<RefCodeUtilBean> refs = (ArrayList<RefCodeUtilBean>) (ArrayList) oc.getOrgRefCodes(iOrg, "ROLE");
        for (RefCodeUtilBean ref : refs) {
            if (sRole.equals(ref.getValue3())) return ref.getValue2();
        }
        throw new WebserviceException(27);
    }

    private static class ResultSetRowIterator implements Iterator
    {
        private boolean hasMore = false;
        private ResultSet resultSet = null;
        private int iColumnCount;
        
        public ResultSetRowIterator(ResultSet resultSet) throws SQLException
        {        
            this.resultSet = resultSet;
            this.iColumnCount = resultSet.getMetaData().getColumnCount();
            // The first row is read here so hasNext reflects whether the result set is empty.
            this.hasMore = resultSet.next();
        }
        
        @Override
        public boolean hasNext()
        {
            return hasMore;
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        @Override
        public Object next()
        {
            String[] result = null;
            try
            {
                result = new String[iColumnCount];
                for (int i = 0; i < iColumnCount; i++)
                {
                    // JDBC columns are 1-based, so column i+1 fills slot i.
                    result[i] = resultSet.getString(i+1);
                }
                hasMore = resultSet.next();
            }
            catch (Exception ex)
            {
                // An error reading the rows ends the load with that error
                throw new IllegalStateException("Error reading source filter row: " + ex, ex);
            }
            return result;
        }

        private int columnCount;
	}
    
    private static class RefCodeIterator implements Iterator
    {
        private ArrayList items = null;
        private int index = 0;
        
        public RefCodeIterator(ArrayList items)
        {        
            this.items = items;
        }
        
        @Override
        public boolean hasNext()
        {
            return index < items.size();
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        @Override
        public Object next()
        {
            String[] result = null;
            try
            {
                RefCodeUtilBean refcode = (RefCodeUtilBean)items.get(index);
                result = new String[] {refcode.getValue1(), refcode.getValue2(), refcode.getValue3(), refcode.getValue4()};
            }
            catch (Exception ex)
            {
                // Unreadable entries are returned as null
            }
            // The index advances even when an entry cannot be read, so iteration always moves
            // forward.
            index++;
            return result;
        }
	}
    
    public static class CsvFileIterator implements Iterator<String[]>
    {
        private CSVDecoder decoder = null;
        private String[] next = null;
		
		/**
		 * Reads the first row straight away, so hasNext is correct before next is ever called. A
		 * first row is treated as the header only if it has at least four columns and the first
		 * four match the expected titles, ignoring case and surrounding spaces. Any other first
		 * row is kept as data.
		 */
		public CsvFileIterator (FormFile file)	throws Exception
		{
			decoder = new CSVDecoder (file, false);
			advance ();
			
			if (current != null && current.length >= 4) {
				if ("Identifier Type".equalsIgnoreCase (current[0].trim ()) &&
					"Identifier".equalsIgnoreCase (current[1].trim ()) &&
					"Reference Type".equalsIgnoreCase (current[2].trim ()) &&
					"Reference Id".equalsIgnoreCase (current[3].trim ())) {
					// This is just the header row, skip it.
					advance ();
				}
			}
		}
		
		/**
		 * A zero-length row is skipped and the next one is read in its place. A null row from the
		 * decoder ends the iteration and leaves current null.
		 */
		private void advance ()
		{
			current = (String []) decoder.next ();
			if (current != null && current.length == 0) {
				// If we encounter a blank line, just skip it.
				advance ();
			}
		}
        
        @Override
        public boolean hasNext()
        {
            return current != null;
        }
        @Override
        public String[] next()
        {
            // After the last record this returns null rather than throwing.
            String[] result = current;
            advance();
            return result;
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
		private String [] current = null;
	}
    public static class ReportResultSetIterator implements Iterator<String[]>
    {
        private ReportDataValue[][] data = null;
        private int index = 0;
        
        public ReportResultSetIterator(ReportWrapperBean reportbn)
        {
            // Section -1 is read, and its data array is iterated one row at a time.
            data = reportbn.getResultSet().getSection(-1).getData();
        }
        
        @Override
        public boolean hasNext()
        {
            return index < data.length;
        }

        @Override
        public String[] next()
        {
            ReportDataValue[] results = data[index++];
            String[] stringResults = new String[results.length];
            for (int i = 0; i < results.length; i++)
            {
                ReportDataValue value = results[i];
                // A null cell or a null raw value becomes an empty string, so every row keeps its
                // full width and holds no nulls.
                String stringValue = "";
                if (value != null)
                {
                    Object rawValue = value.getRawValue();
                    if (rawValue != null)
                    {
                        stringValue = rawValue.toString();
                    }
                }
                stringResults[i] = stringValue;
            }
            return stringResults;
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
	}
    
    /**
     * Reloads a source filter task on a new connection that is always opened and closed here.
     * Returns null on success, or error.process.save on any exception.
     */
    public static ActionErrors refreshSqlAccessFilter(ReportTaskBean bn, String sSQL, Integer iOrgId, ReportViewSourceBean rvs) {
        DBAction dba = null;
        logger.debug("Entering refreshSqlAccessFilter()");
       
        try {
            dba = new DBAction();
            ReportSourceFilterManager rsfm = new ReportSourceFilterManager();
            // Remove any existing ReportSourceFilter entries for the given source view
            if ("OVERWRITE".equals(bn.getRefreshCode())) {
                // OVERWRITE clears this task's existing entries for the source before rerunning,
                // and this happens before the SQL is loaded.
                rsfm.deleteReportSourceFilters(dba, bn.getSubjectId(), bn.getTaskId());
            }
            
            // See if the SQL contains "?USERID?", "?YFPERSONID?" or "?EMAIL?"
            boolean bComplete = false;
            // When no SQL is passed in, it is loaded from the task's text entity.
            if (sSQL == null) {
                TextEntityBean teBean = new TextEntityBean();
                TextProcess.loadText(teBean, bn.getTextId(), dba);
                sSQL = teBean.getText();
            }
            if (sSQL != null && (sSQL.contains("?USERID?") || sSQL.contains("?YFPERSONID?") || sSQL.contains("?EMAIL?"))) {
                bComplete = true;
            }
                       
            // An org id of null or 1 passes null to the user loader instead of the id.
            Integer iOrg = (iOrgId == null || iOrgId.intValue() == 1) ? null : iOrgId;
            ArrayList<PersonSearchBean> users = new PersonManager().loadPersonSearchBeansForOrg(dba, null, iOrg);
            // Per-user runs happen only for USERREFRESH tasks whose SQL has a user token.
            // Otherwise the SQL runs once over the whole user list.
            if ("USERREFRESH".equals(bn.getPriorityCode()) && bComplete) {
                // Per user token substitution
                PersonSearchBean psBn;
                for (int i = 0; i < users.size(); i++) {
                    psBn = users.get(i);
                    runAccessFilterSqlForUser(dba, bn, psBn, sSQL, rvs);
                }
            } else {
                runAccessFilterSql(dba, bn, sSQL, users, rvs);
            }
            
            dba.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();

            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

            return errors;
        }
        finally
        {
            try
            {
                if (dba != null) dba.disconnect();
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
        logger.debug("refreshSqlAccessFilter() completed successfully");
        return null;
    }

    /**
     * Runs the task's source filter query for one person and applies its rows to that person only.
     */
    public static void runAccessFilterSqlForUser(
            DBAction originalAction,
            ReportTaskBean originalReportTaskBean,
            PersonSearchBean person,
            String queryText,
            ReportViewSourceBean rptviewsrc
    )
        throws Exception
    {
        // Load the Source Filter text.
        TextEntityBean sqlText = new TextEntityBean();

        // With no query supplied, the stored source filter text of the task is used.
        if (queryText == null)
        {
            TextProcess.loadText(sqlText, originalReportTaskBean.getTextId(),
                originalAction);
            queryText = sqlText.getText();
        }
        logger.debug("Processing Task "
                     + originalReportTaskBean.getTaskId()
                     + " for source "
                     + originalReportTaskBean.getSubjectId());

        DBAction sourceAction = null;
        ResultSet rs = null;
        try
        {

            // Build a substitutions map
            Map<String, String> substitutions = new HashMap<String, String>();
            // The keys are regular expressions, escaped so that ?USERID?, ?EMAIL? and ?YFPERSONID?
            // match literally. Each value is formatted for SQL by its type and the task's subject
            // id. getIpPerson() must not be null.
            substitutions.put("\\?USERID\\?",
                UtilString.toSQL("VARCHAR", person.getUsername(),
                    originalReportTaskBean.getSubjectId()));
            substitutions.put("\\?EMAIL\\?",
                UtilString.toSQL("VARCHAR", person.getEmailAddress(), 
                originalReportTaskBean.getSubjectId()));
            substitutions.put("\\?YFPERSONID\\?",
                UtilString.toSQL("INTEGER", person.getIpPerson().toString(),
                    originalReportTaskBean.getSubjectId()));

            // Parsed query
            String parsedSql = UtilString.parseText(queryText, substitutions);

            sourceAction =
                new DBAction(originalAction, rptviewsrc.getSourceId(),
                    "Running Source Filter for User", true);

            logger.debug(parsedSql);

            // Run the original query.
            sourceAction.setStmtString(parsedSql);

            long startTime = System.currentTimeMillis();

            rs = sourceAction.doSelect();

            logger.debug("Source Filter User Task: "
                         + originalReportTaskBean.getTaskId()
                         + " Source: "
                         + originalReportTaskBean.getSubjectId()
                         + " Query executed in "
                         + (System.currentTimeMillis() - startTime) + "ms");

            // Validate query structure.
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCnt = rsmd.getColumnCount();

            // Both filter queries and the filter report must yield exactly four columns, or
            // processing stops before any row is applied.
            if (colCnt != 4)
            {
                throw new Exception("Query does not match required schema. SourceId="
                                    + originalReportTaskBean.getSubjectId()
                                    + (sqlText == null ? "" : (", TextId=" + sqlText.getTextId())));
            }

            // Process the result set against the subject table.
            ArrayList<PersonSearchBean> persons = new ArrayList<PersonSearchBean>();
            // A single-element list restricts processing to this person.
            persons.add(person);
            processSourceFilters
                (originalAction, originalReportTaskBean,
                    new ResultSetRowIterator(rs), true, persons);

            // Release on success and null the references, so the finally block acts only after an
            // exception. Errors there are swallowed so they cannot hide the original exception.
            sourceAction.closeResultSet(rs);
            rs = null;
            sourceAction.disconnect();
            sourceAction = null;

        } finally
        {
            try
            {
                if (rs != null)
                {
                    sourceAction.closeResultSet(rs);
                }
            } catch (Exception e)
            {
                // ignore
            }
            try
            {
                if (sourceAction != null)
                {
                    sourceAction.disconnect();
                }
            } catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Same flow as runAccessFilterSqlForUser, but with no placeholder substitution, and rows are
     * applied to the given persons.
     */
    public static void runAccessFilterSql(
            DBAction originalAction,
            ReportTaskBean originalReportTaskBean,
            String queryText,
            ArrayList<PersonSearchBean> persons,
            ReportViewSourceBean rptviewsrc)
            throws Exception
    {
        // Load the Source Filter text.
        TextEntityBean sqlText = new TextEntityBean();
        // Loaded even when queryText is given, because the source and text ids in the log and
        // error messages come from it.
        TextProcess.loadText(sqlText, originalReportTaskBean.getTextId(),
                originalAction);

        logger.debug("Processing Task "
                     + originalReportTaskBean.getTaskId()
                     + " for source "
                     + sqlText.getSourceId());

        DBAction sourceAction = null;
        ResultSet rs = null;
        try
        {
            new ReportSourceFilterManager();

            sourceAction = new DBAction(originalAction, rptviewsrc.getSourceId(),
                    "Access Filter Query",
                    true, true, null);

            // A supplied queryText overrides the stored filter text.
            String sql = queryText == null ? sqlText.getText() : queryText;
            logger.debug(sql);
            // Run the original query.
            sourceAction.setStmtString(sql);

            long startTime = System.currentTimeMillis();

            rs = sourceAction.doSelect();

            logger.debug("Source Filter Task: "
                    + originalReportTaskBean.getTaskId()
                    + " Source: "
                    + sqlText.getSourceId()
                    + " Query executed in "
                    + (System.currentTimeMillis() - startTime) + "ms");

            // Validate query structure.
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCnt = rsmd.getColumnCount();

            if (colCnt != 4)
            {
                throw new Exception("Query does not match required schema. SourceId=" +
                        sqlText.getSourceId() + ", TextId=" + sqlText.getTextId());
            }

            // Process the result set against the subject table.
            processSourceFilters
                    (originalAction, originalReportTaskBean,
                            new ResultSetRowIterator(rs), true, persons);

            sourceAction.closeResultSet(rs);
            rs = null;
            sourceAction.disconnect();
            sourceAction = null;

        } finally
        {
            try
            {
                if (rs != null)
                {
                    sourceAction.closeResultSet(rs);
                }
            } catch (Exception e)
            {
                // ignore
            }
            try
            {
                if (sourceAction != null)
                {
                    sourceAction.disconnect();
                }
            } catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * A caller-supplied action is neither committed nor disconnected, so the caller owns that
     * transaction. Only a locally created action is committed and then disconnected.
     */
    public static void runSourceFilterReport(DBAction originalAction,
            ReportTaskBean originalReportTaskBean) throws Exception
    {
        boolean hasOriginalAction = originalAction != null;
        try
        {
            if (!hasOriginalAction)
            {
                originalAction = new DBAction();
            }
            // Process the result set against the subject table.
            ReportResultSetIterator it =
                    openSourceFilterIterator(originalAction,
                            originalReportTaskBean);
            if (it != null)
            {
                processSourceFilters(originalAction, originalReportTaskBean, it, true, null);
            }

            if (!hasOriginalAction)
            {
                originalAction.commit();
            }

        } finally
        {
            try
            {
                if ((!hasOriginalAction) && originalAction != null)
                {
                    originalAction.disconnect();
                    originalAction = null;
                }
            } catch (Exception e)
            {
                logger.error(e, e);
            }
        }
    }

    /**
     * Loads the report named by the task's text id and runs it in background mode. It returns an
     * iterator over the result data. The iterator reads only the report's in-memory result, so
     * disconnecting a local action in finally does not affect it.
     */
    private static ReportResultSetIterator openSourceFilterIterator(
            DBAction originalAction,
            ReportTaskBean originalReportTaskBean) throws Exception
    {
        boolean hasOriginalAction = originalAction != null;

        ReportResultSetIterator it = null;
        try
        {
            if (!hasOriginalAction)
            {
                originalAction = new DBAction();
            }

            // Load the originalReportWrapperBean;
            ReportWrapperBean reportWrapperBean = MIReportProcess.loadReport(originalAction,
                    originalReportTaskBean.
                            getTextId());
            // Same four-column rule as the SQL filters, checked before the report is run.
            if (reportWrapperBean.getFieldArr().length != 4)
            {
                throw new Exception(
                        "Source filter report must contain exactly 4 fields, but it contains " +
                                reportWrapperBean.getFieldArr().length);
            }
            // Run the report Generator to populate the resultSet.
            MIReportGeneratorProcess.runReport(
                    new ReportContextNonSessionImpl(reportWrapperBean, null,
                            ReportRunner.RunMode.Background,
                            Const.UNO,
                            reportWrapperBean.getReportHeader().getIpOrg(), null,
                            "SOURCE_FILTER",
                            originalReportTaskBean.getTaskId(),
                            new LanguageInfoImpl(null, false), null), null, true);

            // Build the iterator
            it = new ReportResultSetIterator(reportWrapperBean);

            return it;

        } finally
        {
            try
            {
                if ((!hasOriginalAction) && originalAction != null)
                {
                    originalAction.disconnect();
                    originalAction = null;
                }
            } catch (Exception e)
            {
                logger.error(e, e);
            }

        }
    }

    /**
     * Returns true when giving the user the roles of newOrg would exceed a licence limit. Current
     * usage comes from LicenceControl. A feature missing from the licence counts as a limit of
     * zero.
     */
    public static boolean checkLicence(Integer userId, String newOrg, String oldOrg)
    {
        LicenceControl lc = null;
        try
        {        
          lc = LicenceControl.getInstance();
        }
        catch (Exception e)
        {
          logger.error("Error getting LicenceControl instance: " + e);
          e.printStackTrace();
        }
        Integer cl = lc.getConsumers();
        Integer dl = lc.getDashBoards();
        Integer wl = lc.getWriters();
        Integer nl = lc.getNamedUsers();
        Integer el = lc.getEmailUsers();

        Integer cllic = Const.ZERO;
        if (lc.getFeature("Consumers") != null )
          cllic = new Integer(lc.getLicenceConsumers());
        Integer wllic = Const.ZERO;
        if (lc.getFeature("Writers") != null )
          wllic = new Integer(lc.getFeature("Writers"));
        Integer dllic = Const.ZERO;
        if (lc.getFeature("Dashboard") != null )
          dllic = new Integer(lc.getFeature("Dashboard"));
        Integer nllic = Const.ZERO;
        if (lc.getFeature("NamedUsers") != null )
          nllic = new Integer(lc.getFeature("NamedUsers"));
        Integer ellic = Const.ZERO;
        if (lc.getFeature("EmailUsers") != null )
          ellic = new Integer(lc.getFeature("EmailUsers"));

        logger.debug("Licence Details: Cosumers:" + cllic +
                        " Writers:" + wllic +
                        " Dashboards:" + dllic +
                        " Named Users:" + nl);
        OrgCache oc = null;
        try
        {        
          oc = OrgCache.getInstance();
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }

        if (oldOrg != null)
        {
          if (RoleWriter(userId, oldOrg))
          {
            // The user's current seat in the old org is released first, as a writer or else as a
            // consumer, never both. This matches the writer/consumer split applied to the new org.
            wl = new Integer((wl.intValue() - 1 ));
          }
          else
          {
            cl = new Integer((cl.intValue() - 1 ));
          }

          if (RoleDashboard(userId, oldOrg))
          {
            dl = new Integer((dl.intValue() - 1 ));
          }
        }

        //lookup roles for new Org
        ArrayList funcs = oc.getOrgRoleFunctions(userId, newOrg);        
        boolean writer = RoleWriter(userId, newOrg);
        boolean consumer = !writer;
        boolean dboard = RoleDashboard(userId, newOrg);
        boolean nuser = RoleNamedUser(userId, newOrg);

        boolean outRange=false;
                    
        int numConsumers = Integer.parseInt(lc.getFeature("Consumers"));
        int num_editors = wl;
        // Consumers over the consumer feature limit spill over into writer seats, but only while
        // writers are below the writer licence. With cl=12, numConsumers=10, wl=3 and wllic=5,
        // num_editors becomes 3+2=5 and no writer seat is left.
        if (cl.intValue() > numConsumers && num_editors < wllic.intValue()) {
           // splillover from consumers
           num_editors += cl.intValue() - numConsumers ;
        }
        // This can go negative when the spillover pushes editors past the writer licence, and that
        // lowers the consumer capacity below.
        int num_editors_av = wllic.intValue() - num_editors ;
                    
        if (writer && (num_editors + 1) > wllic.intValue())
           outRange = true;
        // A new consumer may borrow any writer seats still free. With cllic=10 and
        // num_editors_av=2, up to 12 consumers fit.
        if (consumer && (cl.intValue() + 1) > (cllic.intValue() + num_editors_av))
           outRange = true;
        // Named user and dashboard limits apply on top of the writer or consumer check.
        if (nuser && (nl.intValue() + 1) > nllic.intValue())
           outRange = true;
        if (dboard && (dl.intValue() + 1) > dllic.intValue())
           outRange = true;
        return outRange;


                    
    }

    /**
     * Returns true when a status change would exceed a licence limit. Nothing is released for the
     * old status, and no writer spillover is applied here.
     */
    public static boolean checkLicenceForStatus(Integer userId, String newStatus, String oldStatus, String newOrg)
    {        
        LicenceControl lc = null;
        try
        {        
          lc = LicenceControl.getInstance();
        }
        catch (Exception e)
        {
          logger.error("Error getting LicenceControl instance: " + e);
          e.printStackTrace();
        }
        Integer cl = lc.getConsumers();
        Integer dl = lc.getDashBoards();
        Integer wl = lc.getWriters();
        Integer nl = lc.getNamedUsers();
        Integer el = lc.getEmailUsers();

        Integer cllic = Const.ZERO;
        if (lc.getFeature("Consumers") != null )
          cllic = new Integer(lc.getLicenceConsumers());
        Integer wllic = Const.ZERO;
        if (lc.getFeature("Writers") != null )
          wllic = new Integer(lc.getFeature("Writers"));
        Integer dllic = Const.ZERO;
        if (lc.getFeature("Dashboard") != null )
          dllic = new Integer(lc.getFeature("Dashboard"));
        Integer nllic = Const.ZERO;
        if (lc.getFeature("NamedUsers") != null )
          nllic = new Integer(lc.getFeature("NamedUsers"));
        Integer ellic = Const.ZERO;
        if (lc.getFeature("EmailUsers") != null )
          ellic = new Integer(lc.getFeature("EmailUsers"));

        logger.debug("Licence Details: Cosumers:" + cllic +
                        " Writers:" + wllic +
                        " Dashboards:" + dllic +
                        " Named Users:" + nl);
        OrgCache oc = null;
        try
        {        
          oc = OrgCache.getInstance();
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }

        //lookup roles for new Org
        boolean writer = RoleWriter(userId, newOrg);
        boolean consumer = !writer;
        boolean dboard = RoleDashboard(userId, newOrg);
        boolean nuser = RoleNamedUser(userId, newOrg);
        boolean emailUser = false;

        // Becoming an email user means moving into INACTIVEWITHEMAIL. With no old status, the new
        // status alone decides. Staying in that status does not count again.
        if (oldStatus == null)
        {
         if (newStatus.equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey()))
         emailUser = true;
        }else
        {
        if (newStatus.equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey())
        && !oldStatus.equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey()))
         emailUser = true;
        }
        boolean outRange=false;

        // An email user is checked only against the email limit. The role limits are checked only
        // otherwise.
        if (emailUser)
        {
          if (emailUser && (el.intValue() + 1) > ellic.intValue())
           outRange = true;
        }
        else
        {
          if (writer && (wl.intValue() + 1) > wllic.intValue())
           outRange = true;
        if (consumer && (cl.intValue() + 1) > cllic.intValue())
           outRange = true;
        if (nuser && (nl.intValue() + 1) > nllic.intValue())
           outRange = true;
        if (dboard && (dl.intValue() + 1) > dllic.intValue())
           outRange = true;
                    
        }
        

        return outRange;
                    
    }

    /**
     * The first MIREPORT function found decides, and any later MIREPORT entries are ignored. With
     * no MIREPORT function, or no functions at all, the user is not a writer.
     */
    public static boolean RoleWriter (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean writer = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        // the first MIREPORT function decides: create or update access makes a writer
        if (fi.getFunctionName().equals("MIREPORT"))
        {        
          // This is a substring test, so any access level code holding a C or a U grants writer.
          if (fi.getAccessLevelCode().contains("C") || fi.getAccessLevelCode().contains("U"))
          {
          writer = true;
          break;
          }
          else
          {
            writer = false;
            break;
          }
        }
      }
      return writer;
    }

    /**
     * Any REPORTDASHBOARD function grants this, whatever its access level.
     */
    public static boolean RoleDashboard (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean dboard = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        if (fi.getFunctionName().equals("REPORTDASHBOARD"))
        {        
         dboard = true;
        } 
      }
      return dboard;
    }
    
    /**
     * Any STORYBOARD function grants this, whatever its access level.
     */
    public static boolean RoleStoryboard (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean storyboard = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        if (fi.getFunctionName().equals("STORYBOARD"))
        {        
         storyboard = true;
        } 
      }
      return storyboard;
    }
    
    
    /**
     * Any NAMEDUSER function grants this, whatever its access level.
     */
    public static boolean RoleNamedUser (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean nuser = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        if (fi.getFunctionName().equals("NAMEDUSER"))
        {
         nuser = true;
        } 
      }
      return nuser;
    }
    
    /**
     * Errors are logged, not thrown. The result is null if selectPerson fails, and the action is
     * always disconnected.
     */
    public PersonBean loadUser(Integer userId, SessionBean sessionBean, Integer orgId)
    {
        DBAction action = null;
        PersonBean personBean = null;
        logger.debug("Entering loadUser()");
        try
        {
            action = new DBAction();

            PersonManager manager = new PersonManager();
            IpContactManager contManager = new IpContactManager();
            StaffMemberRoleManager roleManager = new StaffMemberRoleManager();

            personBean = manager.selectPerson(action, userId);
            ArrayList<IpContactBean> contList =
                    contManager.selectIpContacts(action, userId);

            // Get the preferred email address.
            IpContactBean preferredEmail = null;
            for (int i = 0; i < contList.size(); i++)
            {
                IpContactBean contBean = contList.get(i);
                // The preferred flag is a Boolean, so it is tested for null before unboxing.
                if ("EMAIL".equals(contBean.getContactTypeCode()) &&
                        contBean.getPreferredContact() != null &&
                        contBean.getPreferredContact())
                {
                    preferredEmail = contBean;
                    break;
                }
            }
            if (preferredEmail == null)
            {
                // Get the first email address.
                for (int i = 0; i < contList.size(); i++)
                {
                    IpContactBean contBean = contList.get(i);
                    if ("EMAIL".equals(contBean.getContactTypeCode()))
                    {
                        break;
                    }
                }
            }

            ArrayList<StaffMemberRoleBean> roleList =
                    roleManager.selectStaffMemberRoles(action, sessionBean.
                            getOrgBean().getIpOrg(),
                            userId, sessionBean.
                            getOrgBean().getIpOrg());

            StaffMemberRoleBean roleBean = null;
            // With no roles, roleBean stays null.
            if (roleList.size() > 0)
            {
                roleBean = roleList.get(0);
            }
            try
            {
                // read the ORG cache for the required information.
                OrgCache orgCache = OrgCache.getInstance();
                // The class lookup runs only when the org parameter is exactly YES. A null
                // parameter skips it.
                String perd = orgCache.getOrgParm(orgId, "USERID");

                if ("YES".equals(perd))
                {
                    IpClassManager manager2 = new IpClassManager();
                    IpClassBean filterBean = new IpClassBean();

                    filterBean.setIpId(userId);
                    ArrayList ipClassBeans = manager2.selectIpClasss(action, filterBean);
                    // keep only the classes that run until the high date.
                    Iterator iterator = ipClassBeans.iterator();
                    while (iterator.hasNext())
                    {
                        IpClassBean ipClass = (IpClassBean) iterator.next();
                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // Only classes ending on or after HIGH_DATE stay.
                        if (ipClass.getEndDate().before(Const.HIGH_DATE))
                        {
                            iterator.remove();
                        }
                    }

                    // If no class is left this throws, and the inner catch logs it while the
                    // loaded personBean is still returned.
                    IpClassBean ipClassBean = (IpClassBean) ipClassBeans.get(0);
                    String username = ipClassBean.getEmailLeft();
                    if (ipClassBean.getEmailRight() != null)
                    {
                        String email = username + "@" +
                                ipClassBean.getEmailRight();
                    }
                }

            } catch (Exception e1)
            {
                e1.printStackTrace();
                logger.error("Cannot create org cache..");
            }


        } catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
        } finally
        {
            try
            {
                if (action != null) action.disconnect();
            } catch (Exception e)
            {
                logger.error(e);
            }
        }

        logger.debug("loadUser() completed successfully");
        return personBean;

    }
    private Map<Integer, ContentManagementBean> contentItems = null;

    /**
     * Selects a person and related details to display on the User Registration
     * screen that is passed in through MIForm.pb.
     * 
     * @param mi_form The form bean to load with the record.
     * @param org_id The unique identifier of the person to load.
     * 
     * @return ActionErrors Struts error messages to display if something fails.
     */
    public static ActionErrors loadUser(MIForm mi_form, Integer org_id, SessionBean sb) {
        ActionErrors errors = null;
        DBAction db = null;;
        PersonBean new_pb = null;
        IpContactBean icb = null;
        StaffMemberRoleBean smrb = null;
        
        logger.debug("Entering loadUser()");
        try {
            db = new DBAction();
            // get person details
            PersonManager pmgr = new PersonManager();
            IpContactManager icmgr = new IpContactManager();
            StaffMemberRoleManager smmgr = new StaffMemberRoleManager();
            new_pb = pmgr.selectPerson(db, org_id);

            // get contact details (could be multiple)
            ArrayList icb_list = icmgr.selectIpContacts(db, org_id);
            
            // Grab a primary contact.
            for (int i = 0; i < icb_list.size(); ++i) {
                icb = (IpContactBean) icb_list.get(i);
                // getPreferredContact returns a Boolean, so the null check has to come before the
                // unboxing test.
                if ("EMAIL".equals(icb.getContactTypeCode()) && icb.getPreferredContact() != null && icb.getPreferredContact()) {
                	break;
                }
                // Clearing on every miss means icb stays set only when the loop breaks on a match,
                // so a non-matching last entry is never kept.
                icb = null;
            }
            // If no primary, then grab the first email contact.
            if (icb == null) {
	            for (int i = 0; i < icb_list.size(); ++i) {
	                icb = (IpContactBean) icb_list.get(i);
	                if ("EMAIL".equals(icb.getContactTypeCode())) {
	                	break;
	                }
	                icb = null;
	            }
            }

            // get role details (could be multiple - grab first)
            ArrayList smgr_list = smmgr.selectStaffMemberRoles(db, sb.getOrgBean().getIpOrg(), org_id, sb.getOrgBean().getIpOrg());
            // Only the first role in the order the manager returns is shown on the form.
            if (smgr_list.size() > 0)
                smrb = (StaffMemberRoleBean) smgr_list.get(0);
            
            // This inner try lets a failure while building the user id be logged without failing
            // the whole load.
            try {
            	
            	// The user id is rebuilt only when the org parameter USERID is "YES". Otherwise
            	// the form's user id is left as it was.
            	if ("YES".equals(OrgCache.getInstance().getOrgParm(mi_form.getIpPrimaryOrg(), "USERID"))) {
	            	// Build the user id from the current IpClass record.
	            	IpClassManager mgr = new IpClassManager();
	            	IpClassBean filter = new IpClassBean();
	            	filter.setIpId(org_id);
            	
	            	ArrayList ipclass_list = mgr.selectIpClasss(db, filter);
	            	// The iterator is used so end-dated rows can be removed during the scan. A row
	            	// counts as active only when its end date is not before HIGH_DATE.
	            	for (Iterator it = ipclass_list.iterator();it.hasNext();) {
	            		if (((IpClassBean) it.next()).getEndDate().before(Const.HIGH_DATE)) {
	            			// Not an active classification...
	            			it.remove();
	            		}
	            	}
	            	// If no active row is left, get(0) throws. The inner catch logs it, and
	            	// loading carries on without setting the user id.
	            	IpClassBean ipb = (IpClassBean) ipclass_list.get(0);
	            	String userId = ipb.getEmailLeft();
	            	// A null right part gives the bare left part. Otherwise the id is
	            	// "left@right".
	            	if (ipb.getEmailRight() != null)
	            		userId = userId + "@" + ipb.getEmailRight();
	            	mi_form.setUserid(userId);
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            	logger.error("Cannot create org cache..");
            }
            
            // set the values on the form
            mi_form.setPb(new_pb);
            if (icb == null)
                mi_form.setEmail(null);
            else
                mi_form.setEmail(icb.getEmailAddress());

            if (smrb == null)
                mi_form.setRoleCode(null);
            else
                mi_form.setRoleCode(smrb.getRoleCode());
            
            Integer ipClassAccessAttempts = new IpClassManager().selectIpClassAccessAttempts(db, org_id);
            // The login attempt count is set only when a value comes back, so a null leaves the
            // form's current value.
            if (ipClassAccessAttempts != null) {
                mi_form.setLoginAttempts(ipClassAccessAttempts);
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (db != null)
                    db.disconnect();
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("loadUser() completed successfully");
        return errors;
    }
    
    /**
     * Saves the form on one DBAction and commits only at the end. An early return or an exception
     * skips the commit, and finally disconnects. Any exception comes back as error.process.save.
     */
    public static ActionErrors saveUser(MIForm mi_form, SessionBean sb) {
        ActionErrors errors = null;
        DBAction db = null;

        logger.debug("Entering saveUser()");
        try {
            db = new DBAction();
            PersonManager mgr = new PersonManager();
            IpContactManager cmgr = new IpContactManager();
            IpClassManager icmgr = new IpClassManager();

            PersonBean pb = mi_form.getPb();
            java.sql.Date dt = new Date(System.currentTimeMillis());
            ActionErrors errors1 = null;
            
            // The status check runs before the role change. A licence refusal on status then stops
            // the save before any role row is end-dated.
            errors1 = changeUserStatus(db, mi_form.getIpPrimaryOrg(), sb.getOrgBean().getIpOrg(), pb.getIpPerson(), mi_form.getRoleCode(), pb);
            if (errors1 != null) {
            	return errors1;
            }
            
            // The new status is passed along so the role licence check runs only for a null or
            // ACTIVE status.
            errors1 = changeUserRole(db, mi_form.getIpPrimaryOrg(), sb.getOrgBean().getIpOrg(), pb.getIpPerson(), mi_form.getRoleCode(), pb.getStatus());
            if (errors1 != null) {
            	return errors1;
            }
            
            // re-set the dependant variables of pb
            // full name
            String fullName = pb.getFirstName();
            // The middle initial is used only when it is not blank. Example: "First", "M", "Last"
            // gives "First M Last", and a blank initial gives "First Last".
            if (pb.getMiddleInitial() != null && pb.getMiddleInitial().trim().length() > 0)
                fullName = fullName + " " + pb.getMiddleInitial();
            fullName = fullName + " " + pb.getLastName();
            pb.setFullName(fullName);
            
            // preferred name
            pb.setPreferredName(pb.getFirstName());
            
            // recalculate the soundex
            String soundex = UtilString.metaPhone(pb.getLastName()) + " " + UtilString.metaPhone(pb.getFirstName());
            // The soundex is the metaPhone of the last name, a space, then the metaPhone of the
            // first name.
            pb.setSoundex(soundex);

            // only save the person when it is marked as changed
            if (pb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                mgr.updatePerson(db, pb);
                // remove from person cache
                PersonCache pc = PersonCache.getInstance();
                pc.removePerson(pb.getIpPerson());
            }
            
            // modify email address
            // first check if it has been changed and currently exists
            ArrayList icb_list = cmgr.selectIpContacts(db, pb.getIpPerson());
            IpContactBean icb = null;
            
            boolean found = false;
            // check if already exists
            for (int i = 0; i < icb_list.size(); ++i) {
                icb = (IpContactBean) icb_list.get(i);
                if ("EMAIL".equals(icb.getContactTypeCode())
                        && icb.getEmailAddress() != null && icb.getEmailAddress() != null
                        && icb.getEmailAddress().equalsIgnoreCase(mi_form.getEmail())) {
                    found = true;
                    
                    if (!icb.getEmailAddress().equals(mi_form.getEmail())) {
                        // just changing the case, so update existing item
                        icb.setEmailAddress(mi_form.getEmail());
                        cmgr.updateIpContact(db, icb);
                    }
                    break;
                }
            }
            // With no match, every EMAIL contact is deleted and one preferred WORK contact is
            // inserted. This leaves at most one email address from this form.
            if (!found) {
                // remove all existing email addresses
                // this ensures there is only ever one from the main form
                for (int i = 0; i < icb_list.size(); ++i) {
                    IpContactBean icb2 = (IpContactBean) icb_list.get(i);
                    if ("EMAIL".equals(icb2.getContactTypeCode()))
                        cmgr.deleteIpContact(db, icb2);
                }
                // add the new email address
                icb = new IpContactBean();
                icb.setIpId(pb.getIpPerson());
                icb.setContactTypeCode("EMAIL");
                icb.setContactFormatCode("TEXT");
                icb.setContactCode("WORK");
                icb.setPreferredContact(Boolean.TRUE);
                icb.setEmailAddress(mi_form.getEmail());
                cmgr.insertIpContact(db, icb);
            }
            
            Authentication ipclass_bmp = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
            IpClassBean f_icb = new IpClassBean();
            f_icb.setIpId(pb.getIpPerson());

            // delete and re-insert any duplicate ipclass data
            reinsertDuplicateIpClasses(db, icmgr.selectIpClasss(db, f_icb));

            ArrayList ipclass_list = icmgr.selectIpClasss(db, f_icb);
            IpClassBean ib = null;
            boolean found_logon_flag = false;
            boolean end_dated_flag = true;
            "NO".equals(OrgCache.getInstance().getOrgParm(mi_form.getIpPrimaryOrg(), "USERID"));
            String email_left = null, email_right = null;
            boolean duplicateHandled = false;
            int foundIdx = -1;
            
            // A null user id throws here, and the whole save returns error.process.save.
            String userId = mi_form.getUserid().trim();
            
            int atIdx = userId.indexOf("@");
            if (atIdx > 0) {
            	email_left = userId.substring(0, atIdx);
            	email_right = userId.substring(atIdx + 1);
            } else {
            	email_left = userId;
            }
            
            logger.debug("******************************************************************************");
            logger.debug("Saving Username....");
            // see if already exists
            for (int i = 0; i < ipclass_list.size(); ++i) {
                ib = (IpClassBean) ipclass_list.get(i);
                if (matchesEmailIgnoreCase(ib, email_left, email_right)) {
                    found_logon_flag = true;
                    logger.debug("Found existing record...");
                    foundIdx = i;
                    // A record whose end date is in the future is the current one.
                    Date currentEndDate = ib.getEndDate();
                    // end_dated_flag starts true and is cleared only for a row that ends after
                    // today. A row ending today is treated as end-dated.
                    if (currentEndDate.after(dt)) {
                    	end_dated_flag = false;
                    	logger.debug("This is the current IpClass record...");
                    }
                    
                    // For the current row where only the case differs, the row and its CRC are
                    // rewritten in place. The delete and re-insert below are then skipped.
                    if (!matchesEmail(ib, email_left, email_right) && !end_dated_flag) {
            			duplicateHandled = true;
            			// Current record where only the case has changed...
                    	updateIpClassEmailCrc(db, icmgr, icb, ib, email_left, email_right);
            		}
                                    
                    // A matching row that is already end-dated is revived by moving its end date
                    // to HIGH_DATE.
                    if (end_dated_flag) {
                    	logger.debug("This is not the current IpClass record... updating");
                        ib.setEndDate(Const.HIGH_DATE);
                    	icmgr.updateIpClass(db, ib);
                    }
                    
                    break;
                }
            }
            
            if (!found_logon_flag) {
                // if we didn't find the record, then insert the record.
                logger.debug("Creating new ipclass record.");
                ipclass_bmp.createLogon(db, userId, pb.getIpPerson());
            }
            // make sure default logon record exists
            // or has correct email address
            // need to get actual record to get CRC

            if (!duplicateHandled) {
	            ib = new IpClassBean();
	            ib.setIpId(pb.getIpPerson());
	            ib.setEmailLeft(email_left);
	            ib.setEmailRight(email_right);
	            replaceCurrentIpClass(db, icmgr, dt, ipclass_list, (foundIdx != -1 ? (IpClassBean) ipclass_list.get(foundIdx) : icmgr.selectIpClass(db, ib, true)));
            }
            LicenceControl lc = LicenceControl.getInstance();
            // Licence details are reloaded after the logon changes, on the same connection, before
            // the commit.
            lc.reloadLicenceDetails(db);
            
            // add event for login registration actions
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("IpPerson", pb.getIpPerson());
            params.put("PersonName", pb.getFormattedFullName());
            params.put("UserId", userId);
            params.put("RoleCode", mi_form.getRoleCode());
            MIReportProcess.createEvent(db, "REGISTRATION", "EDITUSER",
            		params,
									sb.getPrsnBean().getIpPerson(), pb.getIpPerson(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), pb.getIpPerson());
            
            // This is the only commit for everything written by this save.
            db.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (db != null)
                    db.disconnect();
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("saveUser() completed successfully");
        return errors;
    }
    
    /**
     * Update the CRC for the IP Class bean (and actually save it off).
     */
	private static void updateIpClassEmailCrc(DBAction db, IpClassManager icmgr, IpContactBean icb, IpClassBean ib, String email_left, String email_right) throws UnsupportedEncodingException,
			Exception {
		ib.setEmailLeft(email_left);
		ib.setEmailRight(email_right);
		
		// Update CRC as well.
		String src = icb.getIpId() + ib.getEmailLeft() + ib.getEmailRight() + ib.getPassword();
		CRC32 crc2 = new CRC32();
		byte[] utf8Bytes = null;
		// UTF-8 is fixed so the CRC does not depend on the platform's default charset.
		utf8Bytes = src.getBytes("UTF-8");
		crc2.update(utf8Bytes);
		// CRC32.getValue is an unsigned 32-bit value from 0 to 4294967295, stored as decimal text.
		ib.setCRC(Long.toString(crc2.getValue()));
		icmgr.updateIpClass(db, ib);
	}
	
	/**
	 * This is an exact match. The right parts must both be null or be equal. A null left part on
	 * the bean throws.
	 */
	private static boolean matchesEmail(IpClassBean ib, String email_left, String email_right) {
		return ib.getEmailLeft().equals(email_left) && ((ib.getEmailRight() == null && email_right == null) || (ib.getEmailRight() != null && ib.getEmailRight().equals(email_right)));

	}

	private static boolean matchesEmailIgnoreCase(IpClassBean ib, String email_left, String email_right) {
		return ib.getEmailLeft().equalsIgnoreCase(email_left) && ((ib.getEmailRight() == null && email_right == null) || (ib.getEmailRight() != null && ib.getEmailRight().equalsIgnoreCase(email_right)));
	}
    
    /**
     * End dates all non-matching classifications (endDate = dt),
     * then deletes and re-inserts the current classification.
     * @param current the classification to keep
     * @throws Exception
     */
	private static void replaceCurrentIpClass(DBAction db, IpClassManager icmgr, Date dt, ArrayList ipclass_list, IpClassBean current) throws Exception {
		logger.debug("Enddating ipclass records");
		for (int iCntr = 0; iCntr < ipclass_list.size(); ++iCntr) {
		    IpClassBean ib_obj = (IpClassBean) ipclass_list.get(iCntr);
		    
		    if (!ib_obj.equals(current)) {
		    	String ins;
			    ins = ib_obj.getEmailLeft();
			    if (ib_obj.getEmailRight() != null)
			        ins = ins + "@" + ib_obj.getEmailRight();

		    	logger.debug("Enddating record: " + ins);
		    	
		        ib_obj.setEndDate(dt);
		        icmgr.updateIpClass(db, ib_obj);	
		    }
		}	
		
        // Delete the record if it already exists, then re-insert it.
        icmgr.deleteIpClass(db, current);
        icmgr.insertIpClass(db, current);
    }
    
    /**
     * Run through all the ipclasses and, for any that occur more than once,
     * delete them and reinsert them.
     * @throws Exception
     */
	private static void reinsertDuplicateIpClasses(DBAction db, Collection<IpClassBean> ipclass_list) throws Exception {
		Set<IpClassBean> nonDups = new HashSet<IpClassBean>();
		Set<IpClassBean> duplicates = new HashSet<IpClassBean>();
        
        for (IpClassBean ipClass : ipclass_list) {
        	if (nonDups.contains(ipClass)) {
        		duplicates.add(ipClass);
        	} else {
        		nonDups.add(ipClass);
        	}
        }
        
        if (!duplicates.isEmpty()) {
        	IpClassManager im = new IpClassManager();
        	
        	for (IpClassBean duplicate : duplicates) {
        		im.deleteIpClass(db, duplicate);
        		im.insertIpClass(db, duplicate);
        	}
        }
	}
    
    
    public static ActionErrors changeUserRole(DBAction db, Integer primaryOrgId, Integer ipOrgId, Integer ipPrsnId, String role_code) {
    	return changeUserRole(db, primaryOrgId, ipOrgId, ipPrsnId, role_code, null);
    }
    
    /**
     * With a null db this opens, commits and disconnects its own connection. Otherwise the caller
     * owns the commit and the disconnect.
     */
    public static ActionErrors changeUserRole(DBAction db, Integer primaryOrgId, Integer ipOrgId, Integer ipPrsnId, String role_code, String status_code) {
        ActionErrors errors = null;
        Boolean use_passed_db = (db != null);
        StaffMemberRoleBean bean = null;
        
        logger.debug("Entering changeUserRole()");
        try {

            if (!use_passed_db) {
                db = new DBAction();
            }
            
            StaffMemberRoleManager mgr = new StaffMemberRoleManager();
            ArrayList bean_list = mgr.selectStaffMemberRoles(db, ipOrgId, ipPrsnId, ipOrgId);
            Date today = new java.sql.Date((new java.util.Date()).getTime());
            boolean isUpdate = false;
            // Current roleCode can be used to complete our check on the licence.
            String currentRoleCode = null;
            
            // The last role in list order that has not ended becomes currentRoleCode for the
            // licence check.
            for (Iterator it = bean_list.iterator();it.hasNext();) {
                bean = (StaffMemberRoleBean) it.next();
                    
                    // if already end-dated then we should skip processing the record
                    if (bean.getEndDate().before(today)) {
                        continue;
                    } else {
                    	currentRoleCode = bean.getRoleCode();
                    }
            }
            
            // The licence check applies only when the status is null or ACTIVE. A refusal returns
            // before any role is changed.
            if ((status_code == null || status_code.equals(PersonBean.USER_STATUS.ACTIVE.getKey())) && checkLicence(primaryOrgId, role_code, currentRoleCode)) {
           		ActionErrors a = new ActionErrors();
            	a.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user"));
            	return a;
            }
            
            Boolean foundRole = false;
            ArrayList existingRoles = new ArrayList();
            for (Iterator it = bean_list.iterator();it.hasNext();) {
                bean = (StaffMemberRoleBean) it.next();
                    
                    // if already end-dated then we should skip processing the record
                    if (bean.getEndDate().before(today)) {
                        continue;
                    } else {
                        // The matching current role is kept and every other current role is
                        // end-dated. existingRoles collects both the old and new codes so the
                        // groups of each are flattened again.
                        if (bean.getRoleCode() != null && bean.getRoleCode().equals(role_code)) {
                            foundRole = true;
                        } else {
                            // end date the role that is no longer required
                            mgr.endDateStaffMemberRole(db, bean);
                            isUpdate = true;
                            existingRoles.add(bean.getRoleCode());
                        }
                    }
            }
            
            if (!foundRole) {
                // need to add role to this user
                bean = new StaffMemberRoleBean();
                bean.setIpAccessOrg(ipOrgId);
                bean.setIpEmployer(ipOrgId);
                bean.setIpEmployee(ipPrsnId);
                bean.setRoleCode(role_code);
                bean.setStartDate(today);
                bean.setEndDate(Const.HIGH_DATE);
                mgr.insertStaffMemberRole(db, bean);
                isUpdate = true;
                existingRoles.add(role_code);
            }
            
            // On its own connection the role changes are committed before the groups are flattened
            // again.
            if (!use_passed_db) {
            	db.commit();
            }
            
            // Flattening and the licence reload run only when a role was end-dated or added.
            if (isUpdate) {
            	HashSet<Integer> flatten_list = getGroupsForRoles(db, existingRoles);

            	GroupFlatten flatten = (GroupFlatten) BOFinder.getInstance().find(GroupFlatten.class);
            	// re-flatten every group affected by the changed roles
            	Iterator it = flatten_list.iterator();
            	while (it.hasNext()) {
            		Integer id = (Integer) it.next();
            		flatten.flatten(db, id, primaryOrgId, true);
            	}
            	LicenceControl lc = LicenceControl.getInstance();
                lc.reloadLicenceDetails(db);
            }
            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (!use_passed_db && db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("changeUserRole() completed successfully");
        return null;
    }
    
    /**
     * Only performs a licence check. It applies when the status actually changes to ACTIVE or
     * INACTIVEWITHEMAIL. A null new status throws and returns error.process.save.
     */
    public static ActionErrors changeUserStatus(DBAction db, Integer primaryOrgId, Integer ipOrgId, Integer ipPrsnId, String role_code, PersonBean newBean) {
        ActionErrors errors = null;
        Boolean use_passed_db = (db != null);
        
        logger.debug("Entering changeUserStatu()");
        try {
            if (!use_passed_db) {
                db = new DBAction();
            }

            StaffMemberRoleManager mgr = new StaffMemberRoleManager();
            ArrayList smrb_list = mgr.selectStaffMemberRoles(db, ipOrgId, ipPrsnId, ipOrgId);
            Date today = new java.sql.Date((new java.util.Date()).getTime());
            String currentRoleCode = null;
            PersonManager pmgr = new PersonManager();
            PersonBean bean = pmgr.selectPerson(db, ipPrsnId);
            
            for (Iterator it = smrb_list.iterator();it.hasNext();) {
                StaffMemberRoleBean bean_smrb = (StaffMemberRoleBean) it.next();
                    
                    // if already end-dated then we should skip processing the record
                    if (bean_smrb.getEndDate().before(today)) {
                        continue;
                    } else {
                    	currentRoleCode = bean_smrb.getRoleCode();
                    }
            }

            if (!newBean.getStatus().equals(bean.getStatus()) && (newBean.getStatus().equals(PersonBean.USER_STATUS.ACTIVE.getKey()) || newBean.getStatus().equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey())) && checkLicenceForStatus(primaryOrgId, newBean.getStatus(), bean.getStatus(), currentRoleCode)) {
				ActionErrors a = new ActionErrors();
                a.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user.status"));
                return a;
            }
            
            if (!use_passed_db) {
                db.commit();
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (!use_passed_db && db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("changeUserStatus() completed successfully");
        return null;
    }
    
    public static HashSet<Integer> getGroupsForRole(DBAction db, String role_code) throws Exception {
    	ArrayList<String> roles = new ArrayList<String>();
    	roles.add(role_code);
		return getGroupsForRoles(db, roles);
    }
    
    /**
     * A set is used so a group shared by several roles is returned once. An empty role list gives
     * an empty set.
     */
    public static HashSet<Integer> getGroupsForRoles(DBAction db, ArrayList<String> roles) throws Exception {
        AccessGroupMembersManager agm = new AccessGroupMembersManager();
        AccessGroupMembersBean agmb = null;
        ArrayList agmb_list = null;
        AccessGroupMembersBean fagmb = null;
        
        HashSet<Integer> flatten_list = new HashSet<Integer>();
        for (String role : roles) {
            fagmb = new AccessGroupMembersBean();
            fagmb.setSubjectTypeCode("ROLE");
            fagmb.setSubjectCode(role);
            agmb_list = agm.selectCurrentAccessGroupMemberss(db, fagmb);
            for (Iterator ait = agmb_list.iterator();ait.hasNext();) {
                agmb = (AccessGroupMembersBean) ait.next();
                flatten_list.add(agmb.getAccessGroupId());
            }
        }
        agmb_list = null; agmb = null; fagmb = null;
        
        return flatten_list;
    }
    
    public static HashSet<Integer> getGroupsWithLDAPMembers(DBAction db) throws Exception {
        AccessGroupMembersManager agm = new AccessGroupMembersManager();
        AccessGroupMembersBean agmb = null;
        ArrayList agmb_list = null;
        AccessGroupMembersBean fagmb = null;
        
        HashSet<Integer> flatten_list = new HashSet<Integer>();
        fagmb = new AccessGroupMembersBean();
        fagmb.setSubjectTypeCode("LDAP");
        // Collects every group that has a current member of subject type LDAP.
        agmb_list = agm.selectCurrentAccessGroupMemberss(db, fagmb);
        for (Iterator ait = agmb_list.iterator();ait.hasNext();) {
            agmb = (AccessGroupMembersBean) ait.next();
            flatten_list.add(agmb.getAccessGroupId());
        }
        agmb_list = null; agmb = null; fagmb = null;
        
        return flatten_list;
    }
    
    /**
     * Returns the first current role whose description is not "(Unknown Role)", or null.
     * Exceptions are printed and not passed on.
     */
    public static StaffMemberRoleBean getUserRole(DBAction db, Integer ip_org_id, Integer ip_prsn_id) {
        Boolean use_passed_db = (db != null);
        StaffMemberRoleBean smrb = null;
        
        try {
            if (!use_passed_db) {
                db = new DBAction();
            }
            StaffMemberRoleManager smmgr = new StaffMemberRoleManager();
            ArrayList smmgr_list = smmgr.selectStaffMemberRoles(db, ip_org_id, ip_prsn_id, new Date(System.currentTimeMillis()), ip_org_id);
            // take the first role that is not the unknown placeholder
            for (int y = 0; y < smmgr_list.size(); ++y) {
            	smrb = (StaffMemberRoleBean) smmgr_list.get(y);
            	if (!smrb.getRoleDescription().equals("(Unknown Role)")) {
                    break;
            	}
            	smrb = null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
	            if (!use_passed_db && db != null) {
	                db.disconnect();
	                db = null;
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        return smrb;
    }
    
    /**
     * Delegates to the six-argument overload, passing true as the last argument.
     */
    public static ActionErrors updateUserPassword(Integer primaryOrgId, Integer ip_org_id, Integer ip_prsn_id, String new_password, boolean change_at_login) {
    	return updateUserPassword(primaryOrgId, ip_org_id, ip_prsn_id, new_password, change_at_login, true);
    }


    /**
    *  Updates the password for a specific user.
    *
    * @param authId - the organisation performing the work
    * @param orgId - the organisation for text translations and email branding
    * @param ipPerson - the person
    * @param password - the new password
    * @param forceChange - if true then the user will be forced to change their password when they next log in
    * @param sendEmail - if true the an email notification will be send
    * @return an error message or null if no error occurred
    */
    @SuppressWarnings("unchecked")
    public static ActionErrors updateUserPassword(Integer authId, Integer orgId, Integer ipPerson, String password, boolean forceChange, boolean sendEmail) {

        Authentication authentication = null;
        DBAction action = null;

        // ipClassBean found from ipPerson
        IpClassManager iManager = null;
        IpClassBean iBean = null;

        logger.debug("Entering updateUserPassword()");

        try {
            action = new DBAction();

            iManager = new IpClassManager();
            iBean = new IpClassBean();

            iBean.setIpId(ipPerson);
            // perform SQL
            List<IpClassBean> iClass = iManager.selectIpClasss(action, ipPerson, true);
            iBean = iClass.get(0);

            // look up the authentication business object
            authentication = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
            
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            
            String userName = iBean.getEmailLeft();
            if(iBean.getEmailRight() != null){ userName += "@" + iBean.getEmailRight(); }
            
            authentication.updateKey(action, authId, userName, null, password, paramMap, true, forceChange);

            Integer next = (Integer) paramMap.get("NEXTACTION");
            if (next == null) {
            	logger.debug("NEXTACTION is null");
            }
            else {
        		switch(next) {
        			case 0:
        				logger.debug("Password updated successfully");
        				break;
        			case 1:
        				logger.debug("Password incorrect");
                		break;
        			case 2:
        				logger.debug("System error");
        				break;
        			default:
        				logger.debug("NEXTACTION is " + next);
        		}
            }

            ActionErrors errors = (ActionErrors) paramMap.get("MESSAGES");
            if (errors != null) {
            	return errors;
            }

            if (sendEmail) {
            	String suppressEmail = OrgCache.getInstance().getOrgParm(Const.UNO, "SUPPRESSUSEREMAIL");
            	sendEmail = !"YES".equals(suppressEmail);
            }

            if (sendEmail) {
                try{
                	PersonSearchBean personSearchBean = PersonProcess.loadPersonSearchBean(action, ipPerson);
                	
                	personSearchBean.setUsername(userName);
                	personSearchBean.setPassword(password);
                	
                   EmailTemplateGenerator.sendChangePasswordEmail(authId, orgId, personSearchBean, TranslationProcess.getLocaleForUser(orgId,ipPerson));
               } catch (ActionErrorsException e) {
                   logger.error(e.getErrorText());
                   e.printStackTrace();
               }                    
            }

            action.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("updateUserPassword() completed successfully");
        return null;
    }

	/**
	 * Delete a single user from multiple organisations in an administration
	 *
	 * @param sBean
	 *            the session
	 * @param ipPerson
	 *            the user to be deleted
	 * @param orgs
	 *            the List of organisations from which the selected user should be deleted
	 * @param batchSize
	 *            the number of remove user operations to be performed in a database transaction
	 * @return ActionErrors null if no error occurred, otherwise the error messages
	 */
	public static ActionErrors deleteUserFromMultipleOrgs(
			SessionBean sBean, Integer ipPerson, List<Integer> orgs, Integer batchSize) {
		DBAction action = null;

		// Default number of remove user operations to be performed in a database transaction,
		// if null is passed or a value < 1.
		int defaultBatchSize = 20;

		if (batchSize != null) {
			if (batchSize.intValue() < 1) {
				logger.error("RECONNECT_DB_THRESHOLD_MULTI_ORG_DELETE must be greater than 0");
			} else {
				defaultBatchSize = batchSize.intValue();
			}
		}

		try {
			action = new DBAction();
			MIAdminProcess process = null;

			int i = 1;

			for (Integer org : orgs) {
				//
				// Load Org Content for the organisation from which we want to remove an user.
				//
	            process = new MIAdminProcess();
	            process.loadOrgContent(action, org);

	            //
	            // Delete selected user from the org, using the session's org as the primary org.
	            //
	            process.deleteUserFromOrg(action, sBean.getOrgBean().getIpOrg(), org, ipPerson, sBean);

	            //
	            // Commit/Disconnect and reconnect only after specific number of org
	            //
	            if (isDivisible(i, defaultBatchSize)) {
	            	action.commit();
		            action.disconnect();
					action = null;
					action = new DBAction();
	            }

				i++;
			}

			action.commit();

        }catch(Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			if(action != null){
				try{
					action.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	private static boolean isDivisible(int x, int y) {
		return ((x % y) == 0);
	}

	/**
	 * Delete the selected users from the client organisation.
	 *
	 * @param session
	 *            the session
	 * @param delForm
	 *            the form holding the selected users
	 * @return ActionErrors null if no error occurred, otherwise the error messages
	 */
	public static ActionErrors deleteUsers(MIForm delForm, SessionBean session) {

		ArrayList<PersonSearchBean> usersToDel = new ArrayList<PersonSearchBean>();
		String[] chk = delForm.getChk();
		DBAction action = null;

		try {
			action = new DBAction("Delete Selected Users form Client Org");
			MIAdminProcess process = null;

			//
			// Load Org Content for client organisation.
			//
            process = new MIAdminProcess();
            process.loadOrgContent(action, delForm.getIpOrg());

			for(int i=0; i < chk.length; i++) {

				int chk_Index = Integer.parseInt(chk[i]);

				PersonSearchBean _person = (PersonSearchBean) delForm.getSearchResults().get(chk_Index);

				usersToDel.add(_person);

		        //
		        // Delete selected user from the client org, using the form's primary org.
		        //
		        process.deleteUserFromOrg(action, delForm.getIpPrimaryOrg(), delForm.getIpOrg(), _person.getIpPerson(), session);

			}

			action.commit();

        }catch(Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			if(action != null){
				try{
					action.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}


		return null;

	}


	/**
	 * Load content from organisation into member variables.
	 *
	 * @param action
	 * @param _org
	 *
	 * @throws Exception
	 */
	public void loadOrgContent(DBAction action, Integer _org) throws Exception {

		ReportHeaderManager     _reportHeaderManager = new ReportHeaderManager();
		StoryboardManager       _storyboardManager = new StoryboardManager();
		DiscussionGroupManager  _discussManager = new DiscussionGroupManager();
		ReportGroupManager      _reportGroupManager = new ReportGroupManager();
		ReportViewSourceManager _reportViewSourceManager = new ReportViewSourceManager();
		ReportViewManager       _reportViewManager = new ReportViewManager();
		ContentManagementManager _conMgtManager = new ContentManagementManager();

		ArrayList<ReportHeaderBean>   al_reports;
		List<StoryboardBean> al_storyboards;
		List<DiscussionGroupBean> al_discusgroups;
		ArrayList<ReportGroupBean>    al_reportGroups;
		ArrayList<ReportViewBean>     al_reportViews;
		ArrayList<ContentManagementBean>     al_contentManagements;

		al_reports = _reportHeaderManager.selectReportHeaders(action, _org);
		reportHeaders = new HashMap<Integer, ReportHeaderBean>();
		for (ReportHeaderBean reportHeaderBean:al_reports) {
			reportHeaders.put(reportHeaderBean.getReportId(), reportHeaderBean);
		}

		al_storyboards = _storyboardManager.selectStoryboards(action, _org);
		storyboards = new HashMap<Integer, StoryboardBean> ();
		for (StoryboardBean storyboardBean:al_storyboards)
			storyboards.put(storyboardBean.getStoryboardId(), storyboardBean);

		storyboardIndex = new HashMap<Integer, StoryboardBean>() ; // keyed by version id
		for (StoryboardBean bean:al_storyboards ) {
			storyboardIndex.put(bean.getVersionId(), bean);
		}

		al_discusgroups = _discussManager.selectDiscussionGroups(action, _org);
		discussionGroups = new HashMap<Integer, DiscussionGroupBean>();
		for(DiscussionGroupBean discussionGroupBean:al_discusgroups){
			discussionGroups.put(discussionGroupBean.getGroupId(), discussionGroupBean);
		}

		// All report groups belonging to the organisation
		al_reportGroups = _reportGroupManager.selectReportGroups(action, "ORGANISATION", _org, null, false);
		reportGroups = new HashMap<Integer, ReportGroupBean>();
		for(ReportGroupBean rtg: al_reportGroups) {
			reportGroups.put(rtg.getGroupId(), rtg);
		}

		// All report view source belonging to the organisation
		reportViewSources = _reportViewSourceManager.selectAllClientSources(action, _org);

		// All report views belonging to the organisation
		al_reportViews = _reportViewManager.selectAllReportViews(action, _org, null);
		reportViews = new HashMap<Integer, ReportViewBean>();
		for(ReportViewBean rvb: al_reportViews) {
			reportViews.put(rvb.getViewId(), rvb);
		}

		//All content managements belonging to the organisation
		al_contentManagements = _conMgtManager.selectContentManagements(action, _org);
		contentManagementBeans = new HashMap<Integer, ContentManagementBean>();
		for(ContentManagementBean cmb: al_contentManagements) {
			contentManagementBeans.put(cmb.getContentManagementId(), cmb);
		}

	}

	/**
	 * Delete the given users from an organisation and remove their access to the organisation's content.
	 *
	 * @param action
	 *            an open action, or null to use a new one that is committed here
	 * @param users
	 *            the users to delete
	 * @param ipAccessOrg
	 *            the access org of the staff member roles to end
	 * @param ipOrg
	 *            the organisation from which the users are deleted
	 * @param session
	 *            the session
	 * @return ActionErrors null if no error occurred, otherwise the error messages
	 */
	@SuppressWarnings("unchecked")
	public ActionErrors deleteAllUsersFromOrg(DBAction action, ArrayList<PersonSearchBean> users, Integer ipAccessOrg,
			Integer ipOrg, SessionBean session) {
		boolean externalAction = action != null;
		logger.debug("Entering deleteUsers()");
		try {
			HashSet<Integer> ipPersons = new HashSet<Integer>();
			for (PersonSearchBean user : users) {
				ipPersons.add(user.getIpPerson());
			}
			if (!externalAction) {
				action = new DBAction();
			}
			PersonFavouriteManager favouriteManager = new PersonFavouriteManager();
			IpRltshpManager rltshpManager = new IpRltshpManager();
			StaffMemberRoleManager staffRoleManager = new StaffMemberRoleManager();
			IpClassManager ipClassManager = new IpClassManager();
			AccessLevelManager accessLevelManager = new AccessLevelManager();
			ReportBroadcastRecipientManager recipientManager = new ReportBroadcastRecipientManager();
			ReportBroadcastManager broadcastManager = new ReportBroadcastManager();
			AccessGroupMembersManager accessGroupMembersManager = new AccessGroupMembersManager();
			AccessGroupFlatManager accessGroupFlatManager = new AccessGroupFlatManager();
			ReportSourceFilterManager sourceFilterManager = new ReportSourceFilterManager();
			TextEntityManager textEntityManager = new TextEntityManager();
			loadOrgContent(action, ipOrg);

			ArrayList favourites = new ArrayList();
			SublistIterator personIterator = new SublistIterator(ipPersons, 100);
			while (personIterator.hasNext()) {
				favourites.addAll(favouriteManager.selectFavouriteReports(action, personIterator.next(), ipOrg));
			}
			ArrayList approvalContentIds = new ArrayList();
			for (PersonFavouriteBean favourite : (ArrayList<PersonFavouriteBean>) favourites) {
				if ("INBOX".equals(favourite.getFavouriteTypeCode()) && "APPROVAL".equals(favourite.getPortletStatusCode())) {
					approvalContentIds.add(favourite.getContentId());
				}
			}

			Date date = new Date(System.currentTimeMillis());
			IpRltshpBean staffRltshp = new IpRltshpBean();
			staffRltshp.setIpParent(ipOrg);
			staffRltshp.setRltshpTypeCode("STAFFMEMBER");
			staffRltshp.setEndReasonCode("DELETED");
			rltshpManager.endDateIpRltshpExt(action, staffRltshp, date);

			// Users that still belong to another org keep their person records
			ArrayList rltshps = findRltshps(action, ipOrg, ipPersons);
			HashSet<Integer> orphanedPersons = new HashSet<Integer>(ipPersons);
			HashSet<Integer> linkedPersons = new HashSet<Integer>();
			for (IpRltshpBean rltshp : (ArrayList<IpRltshpBean>) rltshps) {
				if (rltshp.getIpParent().intValue() == 1 && "MEMBER".equals(rltshp.getRltshpTypeCode())
						|| (!ipPersons.contains(rltshp.getIpChild()) || rltshp.getIpParent().equals(ipOrg))) {
					continue;
				}
				linkedPersons.add(rltshp.getIpChild());
			}
			orphanedPersons.removeAll(linkedPersons);
			if (orphanedPersons.size() > 0) {
				StaffMemberRoleBean roleBean = new StaffMemberRoleBean();
				roleBean.setIpAccessOrg(ipAccessOrg);
				IpRltshpBean endRltshp = new IpRltshpBean();
				endRltshp.setRltshpTypeCode("STAFFMEMBER");
				SublistIterator orphanIterator = new SublistIterator(orphanedPersons, 100);
				while (orphanIterator.hasNext()) {
					List ids = orphanIterator.next();
					rltshpManager.endDateIpRltshps(action, endRltshp, ids);
					staffRoleManager.endDateAllStaffMemberRoles(action, ids, roleBean, null);
					ipClassManager.updateIpClassEndDate(action, ids, null);
				}
			}

			for (Integer groupId : reportGroups.keySet()) {
				favouriteManager.deletePersonFavourites(action, "REPORTGROUP", groupId);
				accessLevelManager.deleteAccessLevels(action, groupId, "REPORTGROUP");
			}
			for (ReportHeaderBean report : reportHeaders.values()) {
				favouriteManager.deletePersonFavourites(action, "COMMENTSUBSCRIBE", "REPORT", report.getReportId());
				accessLevelManager.deleteAccessLevels(action, report.getReportId(), "PRIVATEREPORT");
			}
			for (StoryboardBean storyboard : storyboards.values()) {
				favouriteManager.deletePersonFavourites(action, "COMMENTSUBSCRIBE", "STORYBOARD", storyboard.getStoryboardId());
			}
			for (ReportGroupBean reportGroup : reportGroups.values()) {
				favouriteManager.deletePersonFavourites(action, "COMMENTSUBSCRIBE", "DASHBOARD", reportGroup.getGroupId());
			}

			SublistIterator reportIterator = new SublistIterator(reportHeaders.keySet(), 20);
			for (Iterator sublists = reportIterator.iterator(); sublists.hasNext();) {
				List reportIds = (List) sublists.next();
				Iterator broadcasts = broadcastManager.selectReportBroadcasts(action, reportIds).iterator();
				while (broadcasts.hasNext()) {
					recipientManager.deleteReportBroadcastRecipients(action,
							((ReportBroadcastBean) broadcasts.next()).getBroadcastId());
				}
			}

			accessGroupMembersManager.endDateUserAccessGroupMember(action, ipOrg, null, date);
			accessGroupFlatManager.deletePersonFromAccessGroupFlat(action, ipOrg, null);
			for (Integer storyboardId : storyboards.keySet()) {
				accessLevelManager.deleteAccessLevels(action, storyboardId, "PRIVATESTORYBOARD");
			}
			for (Integer groupId : discussionGroups.keySet()) {
				accessLevelManager.deleteAccessLevels(action, groupId, "DISCUSSIONGROUP");
				favouriteManager.deletePersonFavourites(action, "DISCUSSIONMEMBER", "DISCUSSIONGROUP", groupId);
			}
			for (Integer sourceId : reportViewSources.keySet()) {
				accessLevelManager.deleteAccessLevels(action, sourceId, "REPORTVIEWSOURCE");
			}
			sourceFilterManager.deleteReportSourceFiltersForPersonAtOrg(action, null, ipOrg);
			for (Integer viewId : reportViews.keySet()) {
				accessLevelManager.deleteAccessLevels(action, viewId, "REPORTVIEW");
			}
			for (Integer contentId : contentManagementBeans.keySet()) {
				accessLevelManager.deleteAccessLevels(action, contentId, "CONTENT");
			}
			for (TextEntityBean textEntity : (ArrayList<TextEntityBean>) (ArrayList) textEntityManager.selectTextEntitiesBySourceIds(action,
					reportHeaders.keySet(), "DISCUSSION_REPORT", ipOrg)) {
				accessLevelManager.deleteAccessLevels(action, textEntity.getTextId(), "COMMENT");
			}
			for (TextEntityBean textEntity : (ArrayList<TextEntityBean>) (ArrayList) textEntityManager.selectTextEntitiesBySourceIds(action,
					reportHeaders.keySet(), "DISCUSSION_SLIDE", ipOrg)) {
				accessLevelManager.deleteAccessLevels(action, textEntity.getTextId(), "COMMENT");
			}

			// Record the deletion as an event
			EventBean event = new EventBean();
			event.setEventTypeCode("REGISTRATION");
			event.setEventCode("DELETEALLUSERSFROMORG");
			event.setIpSource(session.getPrsnBean().getIpPerson());
			StringBuffer eventData = new StringBuffer();
			eventData.append("Org=");
			eventData.append(ipOrg);
			event.setEventData(eventData.toString());
			event.setReferenceId(ipOrg);
			event.setUnitId(session.getOrgBean().getIpOrg());
			event.setSessionId(session.getRemoteHost());
			event.setContentId(ipOrg);
			((EventCreation) BOFinder.getInstance().find(EventCreation.class)).createEvent(action, event);
			if (!externalAction) {
				action.commit();
			}
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (action != null && !externalAction) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteUsers() completed successfully");
		return null;
	}

	/**
	 * Select the IpClass rows for the given values, in batches of 500.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<IpClassBean> findUsers(DBAction action, Integer ipOrg, HashSet<String> identifiers)
			throws Exception {
		boolean externalAction = action != null;
		try {
			if (!externalAction) {
				action = new DBAction();
			}
			IpClassManager manager = new IpClassManager();
			ArrayList results = new ArrayList();
			SublistIterator iterator = new SublistIterator(identifiers, 500);
			while (iterator.hasNext()) {
				results.addAll(manager.selectIpClasses(action, iterator.next(), true));
			}
			return results;
		} finally {
			try {
				if (!externalAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Select the current relationships of the given people, in batches of 500.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<IpRltshpBean> findRltshps(DBAction action, Integer ipOrg, HashSet<Integer> ipPersons)
			throws Exception {
		boolean externalAction = action != null;
		try {
			if (!externalAction) {
				action = new DBAction();
			}
			IpRltshpManager manager = new IpRltshpManager();
			ArrayList results = new ArrayList();
			SublistIterator iterator = new SublistIterator(ipPersons, 500);
			while (iterator.hasNext()) {
				results.addAll(manager.selectCurrentIpRltshps(action, iterator.next(), true));
			}
			return results;
		} finally {
			try {
				if (!externalAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	
	/**
	 * Delete a user from a specific organisation
	 * @param accessOrgId the access org, i.e. the organisation that is used for permissions checks
	 * @param orgId the organisation to delete the user from
	 */
	public void deleteUserFromOrg(DBAction action, Integer accessOrgId, Integer orgId, Integer personId, SessionBean sessionBean) throws ActionErrorsException {
		// A caller that passes its own DBAction owns the commit and the disconnect. Otherwise this
		// method opens the connection, commits it and disconnects it.
		boolean isManagingConnection = (action != null);
		try {
			if (!isManagingConnection) {
				action = new DBAction();
			}
			
			PersonFavouriteManager pfm = new PersonFavouriteManager();
			IpRltshpManager irm = new IpRltshpManager();
			StaffMemberRoleManager smrm = new StaffMemberRoleManager();
			IpClassManager ipcm = new IpClassManager();
			IpContactManager icm = new IpContactManager();
			ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
			AccessGroupMembersManager agmm = new AccessGroupMembersManager();
			AccessGroupFlatManager aufm = new AccessGroupFlatManager();
			AccessLevelManager alm = new AccessLevelManager();
			PersonManager pm = new PersonManager();
			ReportBroadcastManager rbm = new ReportBroadcastManager();
			TextEntityManager tem = new TextEntityManager();
			SlideManager slm = new SlideManager();
			ReportSourceFilterManager rsfm = new ReportSourceFilterManager();

			// Build up a list of report ids awaiting this user's approval, to reassign later
			ArrayList<PersonFavouriteBean> approvalFavourites = pfm.selectFavouriteReports(action, personId, orgId);
			// This list is built before any row is changed, so it reflects the user's approval
			// inbox on entry. The reassignment itself runs only after the event is written.
			ArrayList<Integer> approvalReportIds = new ArrayList<Integer>();
			for (PersonFavouriteBean tempInboxFav : approvalFavourites) {
				if ("INBOX".equals(tempInboxFav.getFavouriteTypeCode()) &&
						"APPROVAL".equals(tempInboxFav.getPortletStatusCode())) {
					approvalReportIds.add(tempInboxFav.getContentId());
				}
			}
			
			// These maps are loaded only when they are missing here. They are loaded again after
			// the relationship changes, before any of the map checks below.
			if (reportGroups == null || reportHeaders == null) {
				loadOrgContent(action, orgId);
			}

			// One date is used for every end date and for the new member start date, so all rows
			// written by one call carry the same day.
			Date today = new Date(System.currentTimeMillis());
			
			/*
			 * The process also checks if a staff member connection still exists elsewhere, and if so doesn't do anything
			 * that would delete the staff member role entry, and so, access
			 */
			
			// End the staff member rltshps at this level
			IpRltshpBean staffMemberRltshp = new IpRltshpBean();
			staffMemberRltshp.setIpParent(orgId);
			staffMemberRltshp.setIpChild(personId);
			staffMemberRltshp.setRltshpTypeCode("STAFFMEMBER");
			ArrayList<IpRltshpBean> smrBeans = irm.selectCurrentIpRltshps(action, staffMemberRltshp, true);
			for (int i = 0; i < smrBeans.size(); i++) {
				staffMemberRltshp = smrBeans.get(i);
				staffMemberRltshp.setEndDate(today);
				staffMemberRltshp.setEndReasonCode("DELETED");
				irm.updateIpRltshp(action, staffMemberRltshp);
			}
			
			// Remove placement for current access org if and only if there are no more staff member rltshps left
			IpRltshpBean deepSecurityCheck = new IpRltshpBean();
			deepSecurityCheck.setIpChild(personId);
			deepSecurityCheck.setRltshpTypeCode("STAFFMEMBER");
			ArrayList<IpRltshpBean> deepSecurityCheckArray = irm.selectCurrentIpRltshps(action, deepSecurityCheck, true);
			// This must follow the loop above. The links to orgId are ended first so that an empty
			// result here means no staff-member link is left anywhere. Only then are all roles and
			// class entries ended.
			if (deepSecurityCheckArray.size() == 0) {
			
				// End all current rltshps of the user, their staff member roles and their ip class entries
				
				IpRltshpBean ipRltshpQry = new IpRltshpBean();
				ipRltshpQry.setIpChild(personId);
				ArrayList<IpRltshpBean> qryRltshps = irm.selectCurrentIpRltshps(action, ipRltshpQry, true);
				for (int i = 0; i < qryRltshps.size(); i++) {
					IpRltshpBean ipRltshp = qryRltshps.get(i);
					
					ipRltshp.setEndDate(today);
					ipRltshp.setEndReasonCode("DELETED");
					irm.updateIpRltshp(action, ipRltshp);
				}
				
				StaffMemberRoleBean smRole = new StaffMemberRoleBean();
				smRole.setIpAccessOrg(accessOrgId);
				smRole.setIpEmployee(personId);
				smrm.endDateAllStaffMemberRoles(action, smRole, null);
				
				// This runs only on the no-staff-member branch. On the other branch the roles and
				// class entries are kept.
				ipcm.updateIpClassEndDate(action, personId);
			}
			else {
				
				// The user still has staff member rltshps elsewhere. Check for any current rltshp with the access org,
				// of any type
				IpRltshpBean agentRltshp = new IpRltshpBean();
				agentRltshp.setIpParent(accessOrgId);
				agentRltshp.setIpChild(personId);
				ArrayList<IpRltshpBean> ipAccessRltshps = irm.selectCurrentIpRltshps(action, agentRltshp, true);
				// Any current link to the access org, of any type, counts. In that case nothing is
				// inserted. The inserted MEMBER link has no end, running to Const.HIGH_DATE.
				if (ipAccessRltshps.size() == 0) {
					// None exists, so place them in the access org with a 'member' rltshp instead.
					// Their access group memberships are removed further down.
					IpRltshpBean memberRltshp = new IpRltshpBean();
					memberRltshp.setIpParent(accessOrgId);
					memberRltshp.setIpChild(personId);
					memberRltshp.setRltshpTypeCode("MEMBER");
					memberRltshp.setStartDate(today);
					memberRltshp.setEndDate(Const.HIGH_DATE);
					irm.insertIpRltshp(action, memberRltshp);
				}
			}
			
			/*
			 * Reload the org's content
			 */
			loadOrgContent(action, orgId);
			
			// Get rid of any favourites
			PersonFavouriteBean reportGroupFav = new PersonFavouriteBean();
			reportGroupFav.setIpPerson(personId);
			reportGroupFav.setContentTypeCode("REPORTGROUP");
			reportGroupFav.setFavouriteTypeCode("REPORTDASHBOARD");
			ArrayList<PersonFavouriteBean> personFavourites = pfm.selectPersonFavourites(action, reportGroupFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				// Only favourites whose content is in this org's maps are removed. The user keeps
				// favourites that point at other orgs' content.
				if (reportGroups.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, pFav);
				}
			}
			
			// Get rid of any access levels
			ArrayList<AccessLevelBean> accessLevels = alm.selectAccessLevelsByGroups(action, "REPORTGROUP", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportGroups.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			
			// Delete report, storyboard and dashboard comment subscriptions
			PersonFavouriteBean reportSubFav = new PersonFavouriteBean();
			reportSubFav.setIpPerson(personId);
			reportSubFav.setContentTypeCode("REPORT");
			reportSubFav.setFavouriteTypeCode("COMMENTSUBSCRIBE");
			personFavourites = pfm.selectPersonFavourites(action, reportSubFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (reportHeaders.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, pFav);
				}
			}

			PersonFavouriteBean storyboardSubFav = new PersonFavouriteBean();
			storyboardSubFav.setIpPerson(personId);
			storyboardSubFav.setContentTypeCode("STORYBOARD");
			storyboardSubFav.setFavouriteTypeCode("COMMENTSUBSCRIBE");
			personFavourites = pfm.selectPersonFavourites(action, storyboardSubFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (storyboards.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, pFav);
				}
			}

			PersonFavouriteBean dashboardSubFav = new PersonFavouriteBean();
			dashboardSubFav.setIpPerson(personId);
			dashboardSubFav.setContentTypeCode("DASHBOARD");
			dashboardSubFav.setFavouriteTypeCode("COMMENTSUBSCRIBE");
			personFavourites = pfm.selectPersonFavourites(action, dashboardSubFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (reportGroups.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, pFav);
				}
			}

			// Get user's email address for event
			IpContactBean ipContactQry = new IpContactBean();
			ipContactQry.setIpId(personId);
			ipContactQry.setContactTypeCode("EMAIL");
			IpContactBean ipContact = icm.selectMatchingIpContact(action, ipContactQry);
			String emailAddress = ipContact == null ? null : ipContact.getEmailAddress();

			// Delete any broadcasts back to them
			SublistIterator i = new SublistIterator(reportHeaders.keySet(), 20);
			ArrayList<ReportBroadcastBean> broadcastList = null;
			Iterator<ReportBroadcastBean> broadcastIt = null;
			Iterator<List<Integer>> iterator = i.iterator();
			while (iterator.hasNext()) {
				List<Integer> sublist = iterator.next();
				
				broadcastList = rbm.selectReportBroadcasts(action, sublist);
				broadcastIt = broadcastList.iterator();
				while (broadcastIt.hasNext()) {
					ReportBroadcastBean rbb = broadcastIt.next();
					ReportBroadcastRecipientBean rbrb = new ReportBroadcastRecipientBean();
					rbrb.setBroadcastId(rbb.getBroadcastId());
					rbrb.setRecipientTypeCode("PERSON");
					rbrb.setRecipientId(personId);
					// Only this person's PERSON recipient row is removed from each broadcast. The
					// broadcast and its other recipients stay.
					rbrm.deleteReportBroadcastRecipient(action, rbrb);
				}
			}

			// Get rid of access group members and flat entries
			agmm.endDateUserAccessGroupMember(action, orgId, personId, today);
			// Group membership is end-dated, but the flattened group rows are deleted outright.
			aufm.deletePersonFromAccessGroupFlat(action, orgId, personId);
			
			
			/*
			 * Get rid of any private report / dashboard access levels
			 * Get rid of any private storyboard access levels
			 */
			accessLevels = alm.selectAccessLevelsByGroups(action, "PRIVATEREPORT", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportHeaders.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			accessLevels = alm.selectAccessLevelsByGroups(action, "PRIVATESTORYBOARD", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (storyboards.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			// Discussion group access levels and memberships
			accessLevels = alm.selectAccessLevelsByGroups(action, "DISCUSSIONGROUP", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (discussionGroups.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			PersonFavouriteBean discussionGroupFavourite = new PersonFavouriteBean();
			discussionGroupFavourite.setIpPerson(personId);
			discussionGroupFavourite.setContentTypeCode("DISCUSSIONGROUP");
			discussionGroupFavourite.setFavouriteTypeCode("DISCUSSIONMEMBER");
			personFavourites = pfm.selectPersonFavourites(action, discussionGroupFavourite);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (discussionGroups.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, pFav);
				}
			}

			// Report view source permissions
			accessLevels = alm.selectAccessLevelsByGroups(action, "REPORTVIEWSOURCE", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportViewSources.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			
			// Delete associations between dashboards and filters at this level for this user
			rsfm.deleteReportSourceFiltersForPersonAtOrg(action, personId, orgId);

			// Report view permissions
			accessLevels = alm.selectAccessLevelsByGroups(action, "REPORTVIEW", personId);

			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportViews.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			accessLevels = alm.selectAccessLevelsByGroups(action, "CONTENT", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (contentManagementBeans.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			// Comment permissions, from either reports where the org is contributing comments, or storyboards

			// For reports
			accessLevels = alm.selectAccessLevelsByGroups(action, "COMMENT", personId);
			TextEntityBean teBean = null;
			for (AccessLevelBean ragfAccess : accessLevels) {
				teBean = tem.selectTextEntityById(action, ragfAccess.getEntityId());
				// A comment access level whose text entity no longer exists is also removed.
				if (teBean == null || reportHeaders.containsKey(teBean.getSourceId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			// For slides within storyboards
			accessLevels = alm.selectAccessLevelsByGroups(action, "COMMENT", personId);
			teBean = null;
			for (AccessLevelBean ragfAccess : accessLevels) {
				teBean = tem.selectTextEntityById(action, ragfAccess.getEntityId());
				SlideBean slideBean = null;
				// A missing text entity or a slide that is not OPEN leaves slideBean null, and the
				// access level is then removed.
				if (teBean != null) {
					slideBean = slm.selectSlide(action, teBean.getSourceId(), "OPEN");
				}
				// Keep the access level only for a slide whose storyboard is not in this org
				if (teBean == null || slideBean == null || storyboardIndex.containsKey(slideBean.getStoryboardId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			// Delete from peoples favourites / contacts
			PersonFavouriteBean pfBean = null;
			// Every match is deleted with no content-map check. The org scope comes only from
			// orgId in the query.
			ArrayList<PersonFavouriteBean> temporaryUserReportGroupFavourites = pfm.selectContentFavourites(action, personId, "PERSON", orgId, "USERCONNECTION");
			for (Iterator<PersonFavouriteBean> j = temporaryUserReportGroupFavourites.iterator(); j.hasNext();) {
				pfBean = j.next();
				pfm.deletePersonFavourite(action, pfBean);
			}
			// End delete from peoples favourites / contacts


			// Get the user's name for event
			PersonBean deletedUserBean = pm.selectPerson(action, personId);
			// A missing person or email still produces an event. StringBuffer writes null as the
			// text "null", for example "User=null,email=null,org=7".
			String deletedUserName = deletedUserBean == null ? null : deletedUserBean.getFormattedFullName();

			/* Insert a record in the event table */
			EventBean eventBean = new EventBean();
			eventBean.setEventTypeCode("REGISTRATION");
			eventBean.setEventCode("DELETEUSER");
			// sessionBean and its person and org beans must be non-null. A null here ends up as
			// the generic save error below.
			eventBean.setIpSource(sessionBean.getPrsnBean().getIpPerson());
			StringBuffer sbEventData = new StringBuffer();
			sbEventData.append("User=");
			sbEventData.append(deletedUserName);
			sbEventData.append(",email=");
			sbEventData.append(emailAddress);
			sbEventData.append(",org=");
			sbEventData.append(orgId);
			eventBean.setEventData(sbEventData.toString());
			eventBean.setReferenceId(personId); // Also store the user against the event, that is being updated
			eventBean.setUnitId(sessionBean.getOrgBean().getIpOrg());
			eventBean.setSessionId(sessionBean.getRemoteHost());
			eventBean.setContentId(personId);
			((EventCreation)BOFinder.getInstance().find(EventCreation.class)).createEvent(action, eventBean);
			/* END - Insert a record in the event table */


			
			// Reassign the reports that were awaiting this user's approval
			ActionErrors approvalErrors = null;
			Iterator<Integer> approvalReportIterator = approvalReportIds.iterator();
			while (approvalReportIterator.hasNext()) {
				// The first non-null result stops the loop. When this method owns the connection,
				// the throw also skips the commit below.
				approvalErrors = MIReportProcess.reassignReportForApproval(action, approvalReportIterator.next(), sessionBean, personId);
				if (approvalErrors != null) {
					throw new ActionErrorsException(approvalErrors);
				}
			}			
			
			// The cache entry is dropped only after every database step has succeeded.
			PersonCache.getInstance().removePerson(personId);
			if (!isManagingConnection) {
				action.commit();
			}
		}
		catch (Exception e) {
			// Every failure, including the approval errors thrown above, is replaced by the one
			// generic save error.
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"), e);
		}
		finally {
			try {
				// A connection supplied by the caller is never closed here.
				if (!isManagingConnection && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}


	/**
	 * Delete a user from all orgs. Retrieves list of orgs manually.
	 */
	public static ActionErrors deleteUserFromAllOrgs(DBAction action, Integer personLoginId, SessionBean sessionBean, int basePlatform) {
		ActionErrors errors = null;
		boolean isManagingConnection = (action != null);
		logger.debug("Entering deleteUser()");
		try {
			if (!isManagingConnection) {
				action = new DBAction();
			}
			
			IpRltshpManager irm = new IpRltshpManager();
			
			IpRltshpBean ipRltshpQry = new IpRltshpBean();
			ipRltshpQry.setIpChild(personLoginId);
			// The parent list is read once, before any removal. Links ended during the loop do not
			// change which orgs are visited.
			List<IpRltshpBean> qryRltshps = irm.selectCurrentIpRltshps(action, ipRltshpQry, true);
			
			MIAdminProcess mip = new MIAdminProcess();
			for (Iterator<IpRltshpBean> i = qryRltshps.iterator(); i.hasNext();) {
				ipRltshpQry = i.next();
				mip.deleteUserFromOrg(action, basePlatform, ipRltshpQry.getIpParent(), personLoginId, sessionBean);
			}
			
			if (!isManagingConnection) {
				action.commit();
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!isManagingConnection && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteUser() completed successfully");
		return null;
	}

	
	/**
	 * Create a filter reference code
	 */
	public static ActionErrors addFilterRefType(MIForm miForm) {
		// Always opens its own connection, commits it, and returns null on success.
		ActionErrors errors = null;
		DBAction action = null;
		logger.debug("Entering addFilterRefType()");
		try {
			action = new DBAction();
			
			try {
				OrgRefCodeProcess.createOrgRefCode(action, miForm.getIpOrg(),
								miForm.getRefCode(),
								"FILTERREFTYPE",
								miForm.getRefShortDesc(),
								miForm.getRefShortDesc());
			}
			catch (Exception e) {
				// Assume it's a duplicate key
				errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.referencecode.duplicate"));
				return errors;
			}
			
			action.commit();
			action.disconnect();
			// Setting action to null keeps the finally block from disconnecting a second time.
			action = null;
			
			// Refresh the cache here
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) { logger.error(e); }
		}
		logger.debug("addFilterRefType() completed successfully");
		return null;
	}
	
	/**
	 * Saves the filter task, its text or report link, its schedule, its parameters and its
	 * reminder in one DBAction. Nothing is committed unless every step succeeds. Any exception
	 * becomes error.process.save, and the connection is always closed.
	 */
	public static ActionErrors saveSourceFilter (MIForm mif)
	{
		DBAction action = null;
		
		logger.debug ("Entering saveSourceFilter()");

        try {
            action = new DBAction ();
            TextProcess textProc = new TextProcess  ();
            ReportTaskManager rtm = new ReportTaskManager ();
            TaskScheduleManager tsm = new TaskScheduleManager ();
            ReportTaskBean rtb = mif.getRtb ();
            TextEntityBean teb = null;
            
            TaskScheduleBean tsb = null;
            
            Date now = new Date (System.currentTimeMillis ());
            
            // For SCHEDULE filters, save the filter SQL as a text entity.
            if ("SCHEDULE".equals (rtb.getRunType ())) {
            	Map<Integer, TextEntityBean> tebMap = mif.getTextMap ();

            	// If the task already has a text entity, update it in place.
            	if (rtb.getTextId () != null && !Const.ZERO.equals (rtb.getTextId ())) {
            		TextEntityBean tsteb = (TextEntityBean) mif.getTextMap ().get (rtb.getTextId ());
            		tsteb.setIpPerson (mif.getIpPerson ());
            		tsteb.setSubjectLine (rtb.getShortDescription ());
            		ActionErrors ae = textProc.saveText (action, rtb.getTextId (), mif.getFilterSql (), tsteb);
            		if (ae != null) {
            			return ae;
            		}
            	} else {
	            	teb = new TextEntityBean ();
	                teb.setSourceTypeCode ("REPORTSOURCEFILTER");
	                teb.setSourceId (rtb.getTaskId ());
	                teb.setIpPerson (mif.getIpPerson ());
	                teb.setIpOrg (mif.getIpOrg ());
	                teb.setTextTypeCode ("SOURCEFILTERSQL");
	                teb.setSubjectLine (rtb.getShortDescription ());
	                
	                // Passing a null id creates a new text entity. Its id is read back from teb
	                // and stored on the task, so the task row written below points at it.
	                ActionErrors ae = textProc.saveText (action, null, mif.getFilterSql (), teb);
	        		if (ae != null) { return ae; }
	        		
	        		tebMap.put (teb.getTextId (), teb);
	        		rtb.setTextId (teb.getTextId ());
            	}
            } else if ("REPORT".equals (rtb.getRunType ())) {
            	// For REPORT filters the task's text id holds the report id, and only a non-zero
            	// report id replaces it.
            	if (mif.getReportId () != null && !Const.ZERO.equals (mif.getReportId ())) {
            		rtb.setTextId (mif.getReportId ());
            	}
            }

            // Change status 1 updates an existing task and 2 inserts a new one. Any other value
            // writes nothing to the task row.
            switch (rtb.getEBChangeStat ()) {
            case 1:
                rtm.updateReportTask (action, rtb);
                break;
            case 2:
            	// A new task gets its id here. The schedule and parameter steps below key on this
            	// id, so they must run after this switch.
            	rtb.setTaskId (SeqManager.getNextObjectiveId (action));
            	rtb.setTaskType ("SOURCEFILTER");
            	rtb.setSubjectTypeCode ("REPORTVIEWSOURCE");
            	rtb.setSubjectId (mif.getRvsb ().getSourceId ());
            	rtb.setRequestorId (mif.getIpPerson ());
            	rtb.setStartDate (now);
            	rtb.setEndDate (Const.HIGH_DATE);
            	rtb.setStatusCode ("OPEN");
            	
                rtm.insertReportTask (action, rtb);
                
                mif.getSourceFilters ().add (rtb);
                break;
            }
            // Reset so that a second save of the same bean updates the row instead of inserting it
            // again.
            rtb.resetEBChangeStat ();
            
            if ("REPORT".equals (rtb.getRunType ()) || 
            	"SCHEDULE".equals (rtb.getRunType ())) {
	            // If we're configured for automatic updates
	            tsb = mif.getTsb ();
	        	if (mif.isAutoUpdateEnabled ()) {
		            switch (tsb.getEBChangeStat ()) {
		            case 1:
		            	tsm.updateTaskSchedule (action, tsb);
		            	break;
		            case 2:
		            	tsb.setIpOrg (mif.getIpOrg ());
		            	tsb.setScheduleSubjectCode ("SOURCEFILTER");
		            	tsb.setScheduleUnitCode ("REPORTTASKID");
		            	tsb.setScheduleUnitId (rtb.getTaskId ());
		            	tsb.setScheduleIsOn (Boolean.TRUE);
		            	tsm.insertTaskSchedule (action, tsb);
		            	break;
		            }
		            tsb.resetEBChangeStat ();
		            // The schedule map is keyed by task id, the same key loadSourceFilterState
		            // uses.
		            mif.getScheduleMap ().put (rtb.getTaskId (), tsb);
	        	} else {
	        		// A change status of 2 marks an unsaved schedule; any other
		        	// schedule is deleted.
		        	if (tsb.getEBChangeStat () != 2) {
		        		tsm.deleteTaskSchedule (action, tsb);
		        		mif.getScheduleMap ().remove (rtb.getTaskId ());
		        	}
	        	}
            }
            // Runs for every run type, after the task id is final.
            saveTaskParameters (action, rtb, mif.getRtbParameters ());
            
            // Handle the source filter refresh reminder
            saveReminderTaskSchedule (action, mif);
            // The only commit point; all earlier writes share this transaction.
            action.commit ();

        } catch (Exception e) {
            logger.error ("Error: " + e);
            e.printStackTrace ();
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.save"));
            return ae;
        } finally {
            try {
                if (action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }

        logger.debug ("saveSourceFilter() completed successfully");
        return null;
	}
	
	/**
	 * Replaces the task's parameter set: all stored rows are deleted, then one row is inserted per
	 * map entry. An empty map leaves the task with no parameters. One bean is reused for every
	 * insert, with only the key and value changing.
	 */
	private static void saveTaskParameters (DBAction action, ReportTaskBean rtb, Map<String, String> params)
	throws Exception
	{
		ReportTaskParameterManager rtpm = new ReportTaskParameterManager ();
		// First, wipe all of the existing named parameters
		rtpm.deleteReportTaskParametersForTask (action, rtb.getTaskId ());
		
		// Now save all of the new parameters
		ReportTaskParameterBean rtpb = new ReportTaskParameterBean ();
		rtpb.setTaskId (rtb.getTaskId ());
		
		for (Map.Entry <String, String> entry : params.entrySet ()) {
			rtpb.setParameterKey (entry.getKey ());
			rtpb.setParameterValue (entry.getValue ());
			rtpm.insertReportTaskParameter (action, rtpb);
		}
	}
	
	/**
	 * Internal routine to handle the task schedule for reminder iterations for
	 * managing source filter views.
	 * 
	 * @throws Exception
	 */
	private static void saveReminderTaskSchedule (DBAction action, MIForm mif)
	throws Exception
	{
		TaskScheduleManager tsm = new TaskScheduleManager ();
        ReportTaskBean rtb = mif.getRtb ();
        
        TaskScheduleBean tsb = mif.getReminderTaskSchedule ();
        if (mif.isReminderTaskEnabled ()) {
        	switch (tsb.getEBChangeStat ()) {
        	case 1 : tsm.updateTaskSchedule (action, tsb);
        			 break;
        	case 2 : tsb.setIpOrg (mif.getIpOrg ());
	            	 tsb.setScheduleSubjectCode ("SOURCEFILTER_UPDATE_REMINDER");
	            	 tsb.setScheduleUnitCode ("REPORTTASKID");
	            	 tsb.setScheduleUnitId (rtb.getTaskId ());
	            	 tsb.setScheduleIsOn (Boolean.TRUE);
	            	 tsm.insertTaskSchedule (action, tsb);
	            	 break;
        	}
        	tsb.resetEBChangeStat ();
        } else {
        	tsm.deleteTaskSchedule (action, tsb);
        }
	}
	
	/**
	 * Runs the filter SQL against the view's source and stores the outcome in the form's result
	 * map. Query errors are returned in that map, not as ActionErrors.
	 */
	@SuppressWarnings("unchecked")
    public static ActionErrors testFilterQuery (MIForm mif)
    {
	    DBAction action = null;
	    ResultSet rs = null;
	    
	    logger.debug ("Entering testFilterQuery()");
	    
	    try {
	        String query = mif.getFilterSql ();
	        
	        // If the task is a refresh on user request do key-substitutions
	        if ("USERREFRESH".equals (mif.getRtb ().getPriorityCode ())) {
	            // Each ?USERID?, ?EMAIL? or ?YFPERSONID? is replaced with a SQL literal built from
	            // the form's filter parameter of the same name. USERID and EMAIL are built as
	            // VARCHAR and YFPERSONID as INTEGER. For example, "a ?USERID? b" becomes "a " +
	            // literal + " b". The index is the end of the last match, so the text between
	            // matches is copied unchanged.
	            Pattern pattern = Pattern.compile ("\\?(USERID|EMAIL|YFPERSONID)\\?");
	            Matcher m = pattern.matcher (query);
	            StringBuffer sql = new StringBuffer ();
	            String key = null;
	            
	            int index = 0;
	            while (m.find ()) {
	                sql.append (query.substring (index, m.start ()));
	                
	                key = m.group (1);
	                String value = (String) mif.getFilterParameters ().get (key);
	                if ("USERID".equals (key) ||
	                    "EMAIL".equals (key)) {
	                    sql.append (UtilString.toSQL ("VARCHAR", value, mif.getRvsb ().getSourceId ()));
	                } else if ("YFPERSONID".equals (key)) {
	                    sql.append (UtilString.toSQL ("INTEGER", value, mif.getRvsb ().getSourceId ()));
	                }
	                
	                index = m.end ();
	            }
	            sql.append (query.substring (index));
	            
	            query = sql.toString ();
	        }

            // The connection is opened on the view's own source, not the default one.
            action = new DBAction (null, mif.getRvsb ().getSourceId (), "Testing Source Filter SQL", false, true, null);
            
            action.setStmtString (query);
            Map<String, Object> results = new HashMap<String, Object> ();
            try {
                rs = action.doSelect (20);
                ResultSetMetaData md = rs.getMetaData ();
                int numCols = md.getColumnCount ();
                ArrayList row = new ArrayList ();
                
                for (int i = 1; i <= numCols; i++) {
                    row.add (md.getColumnName (i));
                }
                
                // The first row holds the column names, and each later row holds one record's
                // values in column order.
                ArrayList rows = new ArrayList ();
                rows.add (row);
                
                while (rs.next ()) {
                    row = new ArrayList ();
                    for (int i = 1; i <= numCols; i += 1) {
                        row.add (rs.getObject (i));
                    }
                    rows.add (row);
                }

                results.put ("RESULTS", rows);
                results.put ("SQL", query);
            } catch (Exception e) {
                // The cause's message is preferred because it usually holds the database's own
                // error text. On error, RESULTS and SQL are not set.
                if (e.getCause () == null) {
                    results.put ("ERROR", e.getMessage ());
                } else {
                    results.put ("ERROR", e.getCause ().getMessage ());
                }
            }

            mif.setResultMap (results);
            
	    } catch (Exception e) {
	        logger.error ("Error: " + e);
	        e.printStackTrace ();
	        ActionErrors ae = new ActionErrors ();
	        ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
	        return ae;
	    } finally {
	        try {
	            if (action != null) action.disconnect ();
	        } catch (Exception e) {
	            logger.error (e);
	        }
	    }
	    
	    logger.debug ("testFilterQuery() completed successfully");
	    return null;
    }
	
    /**
     * Same test as above, but driven by the model. Substitution runs only when refresh on user
     * creation is enabled, and the query runs on the model's source.
     */
    @SuppressWarnings ("unchecked")
    public static ActionErrors testFilterQuery (MIForm form, SqlSourceFilterModel model, Map <String, Object> results)
    {
        String query = null;
        DBAction action = null;
        ResultSet rs = null;
        
        logger.debug ("Entering testFilterQuery()");
        
        try {
            query = model.getSqlQuery ();
            Integer filterSource = model.getSqlQuerySource ();
            
            // If the filter refreshes on user creation do key-substitutions
            if (model.isRefreshOnUserCreationEnabled ()) {
                Pattern pattern = Pattern.compile ("\\?(USERID|EMAIL|YFPERSONID)\\?");
                Matcher m = pattern.matcher (query);
                StringBuffer sql = new StringBuffer ();
                String key = null;
                
                int index = 0;
                while (m.find ()) {
                    sql.append (query.substring (index, m.start ()));
                    
                    key = m.group (1);
                    String value = (String) form.getFilterParameters ().get (key);
                    if ("USERID".equals (key) ||
                        "EMAIL".equals (key)) {
                        sql.append (UtilString.toSQL ("VARCHAR", value, filterSource));
                    } else if ("YFPERSONID".equals (key)) {
                        sql.append (UtilString.toSQL ("INTEGER", value, filterSource));
                    }
                    
                    index = m.end ();
                }
                sql.append (query.substring (index));
                
                query = sql.toString ();
            }

            action = new DBAction (null, filterSource, "Testing Source Filter SQL", false);
            
            action.setStmtString (query);
            // The caller owns this map. It is cleared so that keys left from an earlier test, such
            // as ERROR, cannot survive a successful run.
            results.clear ();
            
            try {
                rs = action.doSelect (20);
                ResultSetMetaData md = rs.getMetaData ();
                int numCols = md.getColumnCount ();
                ArrayList row = new ArrayList ();
                
                for (int i = 1; i <= numCols; i++) {
                    row.add (md.getColumnName (i));
                }
                
                ArrayList rows = new ArrayList ();
                rows.add (row);
                
                while (rs.next ()) {
                    row = new ArrayList ();
                    for (int i = 1; i <= numCols; i += 1) {
                        row.add (rs.getObject (i));
                    }
                    rows.add (row);
                }

                results.put ("RESULTS", rows);
                results.put ("SQL", query);
            } catch (Exception e) {
                if (e.getCause () == null) {
                    results.put ("ERROR", e.getMessage ());
                } else {
                    results.put ("ERROR", e.getCause ().getMessage ());
                }
            }
        } catch (Exception e) {
            
            logger.error ("Error: " + e);
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
            return ae;
        } finally {
            try {
                if (action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }
        
        logger.debug ("testFilterQuery() completed successfully");
        return null;
    }
	
	public static ActionErrors loadSourceFilters (MIForm mif)
	{
	    return loadSourceFilterState (null, mif.getRvsb (), mif.getSourceFilters (), mif.getTextMap (), mif.getScheduleMap ());
	}
	
	/**
	 * Refills the given collections in place so the caller's form objects see the new state. A
	 * null collection is replaced by a local one whose contents are then lost. When a DBAction is
	 * passed in, it is reused and left open; otherwise one is opened here and closed.
	 */
	private static ActionErrors loadSourceFilterState (DBAction action, ReportViewSourceBean rvsb,
	        List <ReportTaskBean> sourceFilters,
			Map <Integer, TextEntityBean> textMap,
			Map <Integer, TaskScheduleBean> scheduleMap)
	{
		boolean connected = action != null?true:false;
		
		logger.debug ("Entering loadSourceFilters()");

        try {
            if (!connected) {
                action = new DBAction ();
            }
            TextProcess textProc = new TextProcess  ();
            ReportTaskManager rtm = new ReportTaskManager ();
            TaskScheduleManager tsm = new TaskScheduleManager ();
            
            if (sourceFilters == null) sourceFilters = new ArrayList <ReportTaskBean> ();
            else sourceFilters.clear ();
            
            if (textMap == null) textMap = new HashMap <Integer, TextEntityBean> ();
            else textMap.clear ();
            
            if (scheduleMap == null) scheduleMap = new HashMap <Integer, TaskScheduleBean> ();
            else scheduleMap.clear ();
            
            sourceFilters.addAll (rtm.selectReportTasks (action,
            		"SOURCEFILTER",
            		"REPORTVIEWSOURCE",
            		rvsb.getSourceId ()));
            
            List <TaskScheduleBean> tsbs = null;
            int i;
            ArrayList<Integer> filterScheduleTextIds = new ArrayList<Integer> ();
            
            for (i = sourceFilters.size () - 1; i >= 0; i--) {
                ReportTaskBean rtb = sourceFilters.get(i);                
            	boolean isSchedule = "SCHEDULE".equals (rtb.getRunType ()); 
            	boolean isReport = "REPORT".equals (rtb.getRunType ());
            	if (isSchedule || isReport) {
	            	// Only SQL schedules have filter text to load
            		if (isSchedule) {
            			// Only SCHEDULE filters keep filter SQL as text. REPORT filters store a
            			// report id in the same field, so those ids must not be loaded as text.
            			filterScheduleTextIds.add (rtb.getTextId ());
            		}
        			tsbs = tsm.selectTaskSchedules (action,
        						"SOURCEFILTER",
        						"REPORTTASKID",
        						rtb.getTaskId ());
	            } else if ("MANUAL".equals (rtb.getRunType ()) ||
	            		"UPLOAD".equals (rtb.getRunType ())) {
            		tsbs = tsm.selectTaskSchedules (action,
            				"SOURCEFILTER_UPDATE_REMINDER",
            				"REPORTTASKID",
            				rtb.getTaskId ());
            	}

            	// Only the first schedule found for a task is kept.
            	if (tsbs != null && tsbs.size () != 0) {
            		scheduleMap.put (rtb.getTaskId (), tsbs.get (0));
            	}
            }
            
            // All schedule texts are loaded in one call after the loop.
            ActionErrors ae = textProc.loadText (action, filterScheduleTextIds, textMap);
        	if (ae != null) { return ae; }
        	
        } catch (Exception e) {
            logger.error ("Error: " + e);
            e.printStackTrace ();
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
            return ae;
        } finally {
            try {
                if (!connected && action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }

        logger.debug ("loadSourceFilters() completed successfully");
        return null;
	}
	
    public static ActionErrors loadExistingFilters (Integer userId, Integer orgId, ArrayList existingFilterList, Map memberMap) {

      DBAction action = null;
    
      logger.debug ("Entering loadExistingFilters()");
 
      try {
        action = new DBAction ();
        ReportSourceFilterManager fm   = new ReportSourceFilterManager ();
        
        // The list is cleared before the select, so it is left empty if the select fails.
        existingFilterList.clear ();
        existingFilterList.addAll (fm.selectPersonFilters (action, userId, orgId, memberMap));

      } catch (Exception e) {
        logger.error ("Error: " + e);
        e.printStackTrace ();
        ActionErrors ae = new ActionErrors ();
        ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.load"));
        return ae;
      } finally {
        try {
          if (action != null) action.disconnect ();
        } catch (Exception e) {
          logger.error (e);
        }
      }
      
      logger.debug ("loadExistingFilters() completed successfully");
      return null;
    }
	
    /**
     * Rebuilds the access filters for the form's task and commits once at the end. An
     * ActionErrorsException returns its own errors as they are, without logging.
     */
    public static ActionErrors refreshAccessFilters (MIForm mif)
    {
        DBAction action = null;
        
        logger.debug ("Entering refreshAccessFilters()");
        
        try {
            action = new DBAction ();
            ReportTaskBean rtb = mif.getRtb ();
            
            if ("SCHEDULE".equals (rtb.getRunType ())) {
            	// SCHEDULE filters name their source view in this parameter. If it is missing or
            	// not a number, parsing throws and the result is error.process.save. If the view
            	// is not found, nothing is refreshed and the call still succeeds.
            	Integer viewId = Integer.parseInt (mif.getRtbParameters ().get ("SOURCEFILTER_SQL_SOURCEID"));
            	ReportViewSourceBean rvsb = ViewCache.getInstance ().getSourceBean (action, viewId);
            	if (rvsb != null) {
            		ActionErrors ae = refreshSqlAccessFilter (mif.getRtb (), null, rvsb.getIpOrg (), rvsb);
            		if (ae != null) {
            			return ae;
            		}
            	}
            } else {
	            // If refreshcode is OVERWRITE, delete all previous source filters for this view.
	            if ("OVERWRITE".equals (rtb.getRefreshCode ())) {
	                // Old filters are deleted in the same transaction as the new ones are
	                // inserted, so both are committed together.
	                ActionErrors ae = deleteTaskSourceFilters (action, rtb);
	                if (ae != null) {
	                    return ae;
	                }
	            }
	            
	            Iterator iter = null;
	            
	            if ("MANUAL".equals (rtb.getRunType ())) {
	                iter = new RefCodeIterator (mif.getManualFilterList ());
	            } else if ("UPLOAD".equals (rtb.getRunType ())) {
	                iter = new CsvFileIterator (mif.getUpload ());
	            } else if ("REPORT".equals (rtb.getRunType ())) {
	                iter = openSourceFilterIterator (action, rtb);
	            }
	            
	            // Any other run type leaves iter null and processes nothing, but still commits.
	            if (iter != null)
	               processSourceFilters (action, mif.getRtb (), iter, true, null);
            }
            
            action.commit ();

        } catch (ActionErrorsException e) {
            return e.getErrors ();
        } catch (Exception e) {
            logger.error ("Error: " + e);
            e.printStackTrace ();
            ActionErrors ae = new ActionErrors ();
            ae.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.save"));
            return ae;
        } finally {
            try {
                if (action != null) action.disconnect ();
            } catch (Exception e) {
                logger.error (e);
            }
        }
        
        logger.debug ("refreshAccessFilters() completed successfully");
        return null;
    }
    
    
    /**
     * True when the party has at least one current class.
     */
    private static boolean hasCurrentIpClass (DBAction action, Integer ipId)
    throws Exception
    {
        IpClassManager icm = new IpClassManager ();
        IpClassBean icb = new IpClassBean ();
		icb.setIpId (ipId);
		
		List <IpClassBean> icbs = icm.selectCurrentIpClasss (action, icb);
		
		return icbs.size () > 0;
    }

    /**
     * Expects rows in the form:
     * 0: Person Id Type,
     * 1: Person Id,
     * 2: Reference Type,
     * 3: Reference
     *
     * Column 0 may be 'YFPERSONID', 'userid', 'user id' or 'email'; any other value is an
     * invalid identifier type.
     *
     * Column 0: Identifier Type
     * Column 1: Person Identifier
     * Column 2: Reference Type
     * Column 3: Reference Identifier
     *
     */
    public static void processSourceFilters(DBAction dba, ReportTaskBean task, Iterator it, boolean includeErrorRows,ArrayList<PersonSearchBean> pSearches) throws Exception {
        logger.debug("Entering processSourceFilters()");

        OrgCache oCache = OrgCache.getInstance();

        ReportViewSourceManager viewSourceMgr = new ReportViewSourceManager();
        ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
        PersonManager personMgr = new PersonManager();
        IpContactManager contactMgr = new IpContactManager();
        IpClassManager ipClassMgr = new IpClassManager();

        ReportViewSourceBean source = ViewCache.getInstance().getSourceBean(dba,task.getSubjectId());

        boolean isOlapSource = "XMLAOLAP".equals(source.getConnectionMethodCode()) || "MONDRIANOLAP".equals(source.getConnectionMethodCode()) || "MSOLAP".equals(source.getConnectionMethodCode());

        //get all of the filters for the source
        long startTime = 0, selectCost = 0, insertCost = 0;
        startTime = System.currentTimeMillis();
        ArrayList filters = sourceFilterMgr.selectReportSourceFilters(dba,task.getSubjectId(),null,null);
        selectCost = System.currentTimeMillis()-startTime;

        Map mFilters = new HashMap();
        RefCodeUtilBean refCode = null;
        for (int i=0;i<filters.size();i++) {
            ReportSourceFilterBean filter = (ReportSourceFilterBean)filters.get(i);
            // Existing filters are keyed as person|TYPE|ID in upper case so file rows match them
            // case-insensitively. For example, person 42, type "dept" and id "Sales" give
            // "42|DEPT|SALES". Rows at 270 and 281 must build the key the same way.
            mFilters.put(filter.getIpPerson()+"|"+filter.getInternalRefType().toUpperCase()+"|"+filter.getInternalRefId().toUpperCase(),filter);
        }

        //fetch ref code values so we can verify which keys are valid
        Map allRefCodes2 = new HashMap();
        Map allRefCodes3 = new HashMap();
        ArrayList orgRefCodes = null;
        orgRefCodes = oCache.getOrgRefCodes(source.getIpOrg(),"FILTERREFTYPE");
        refCode = null;
        for (int i=0;i<orgRefCodes.size();i++) {
            refCode = (RefCodeUtilBean)orgRefCodes.get(i);
            //uppercase for case-insensitive comparison
            allRefCodes2.put(refCode.getValue2().toUpperCase(),refCode);
            // Both maps point at the same bean. When two codes share an upper-cased value, the
            // later one in the list replaces the earlier.
            allRefCodes3.put(refCode.getValue3().toUpperCase(),refCode);
        }

        PersonBean person = null;
        IpClassBean ipClass = null;

        //cache personids we look up so if there are a ton of filter rows we don't end up hitting db
        //to look up everyone
        HashSet pids = new HashSet();
        HashMap emails = new HashMap();
        HashMap userids = new HashMap();
        if(pSearches!=null){
        	for(PersonSearchBean p: pSearches){
        		try{
       				// pids is filled first. If a person has no email, the exception skips their
       				// email and username entries, but their id still counts as preloaded.
       				pids.add(p.getIpPerson());
       				emails.put(p.getEmailAddress().toUpperCase(), p.getIpPerson());
        			userids.put(p.getUsername().toUpperCase(), p.getIpPerson());
        		}catch(Exception e){
        			//ignored, the person is looked up again below if needed
        		}
        	}
        }

        String[] fields;
        ReportSourceFilterBean filter = null;

        String sql = null;
        PreparedStatement ps = null;

        // SourceId and ReportTaskId are fixed for the whole run, so they are written into the SQL
        // once. Only person, reference type and reference id vary, which lets one prepared
        // statement serve every row.
        sql = "INSERT INTO ReportSourceFilter ("+
              "   SourceId, IpPerson, InternalRefType, ReportTaskId,\n"+
              "   InternalRefId ) VALUES (\n"+
              UtilString.toSQL(task.getSubjectId())+", ?, ?,"+UtilString.toSQL(task.getTaskId())+", ?)";

        startTime = System.currentTimeMillis();

        Integer pi;
        int ct = 0;
        // With includeErrorRows false, the first bad row throws ActionErrorsException and stops
        // the load. Rows already written on dba stay pending for the caller. With it true, bad
        // rows are skipped.
        while (it.hasNext()) {
            fields = (String[])it.next();
            // ct counts every row read, including skipped ones. It serves as the 1-based row
            // number in errors and as the "Inserts" figure in the log.
            ct++;

            pi=null;

            if (fields.length < 4) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"row has only "+fields.length+" fields."));
                continue;
            }

            // Rows with a blank person id or reference are skipped silently, even when
            // includeErrorRows is false.
            if (fields[1] == null || fields[1].trim().length() == 0) continue;
            if (fields[3] == null || fields[3].trim().length() == 0) continue;

            filter = new ReportSourceFilterBean();
            filter.setSourceId(task.getSubjectId());
            filter.setReportTaskId(task.getTaskId());

            if (fields[0] == null) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"missing Identifier Type."));
                else continue;
            } else {
                person = null;
                if ("YFPERSONID".equalsIgnoreCase(fields[0])) {
                	// A non-numeric or padded id such as " 42" throws NumberFormatException here.
                	// That exception is not turned into a row error, so it ends the load whatever
                	// includeErrorRows says.
                	pi = new Integer(fields[1]);
                	if(pi!=null && pids.contains(pi)){
                		//already known, nothing to look up
                	}else{//not among the preloaded people
                		pi= null;
                	}
                    // People not preloaded are read from the database. They count only if they
                    // have a current ip class. Found ids join pids so later rows for them skip the
                    // lookup.
                    if(pi==null && (person=personMgr.selectPerson(dba,Integer.valueOf(fields[1])))!=null){
        				if (person != null && !hasCurrentIpClass(dba, person.getIpPerson())) person = null;
        				if(person!=null){
        					pids.add(person.getIpPerson());
                    		pi = person.getIpPerson();	
                    	}else{
                    		pi=null;
                    	}
        			}
                	if(pi!=null){
            			filter.setIpPerson(pi);
            		}else{
            			if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
            					new ActionError("error.reports.source.filter.format",String.valueOf(ct),"couldn't find matching person."));
                    else continue;
            			
            		}
                } else if ("EMAIL".equalsIgnoreCase(fields[0])) {
                	// The email cache is keyed in upper case. It also holds ip class matches from
                	// below, so a repeated address never repeats either lookup.
                	pi = (Integer)emails.get(fields[1].toUpperCase());//try the fast way.
                	if(pi==null && (pi =contactMgr.findPersonByEmail(dba,fields[1]))!=null){//look for email
        				if (pi != null && !hasCurrentIpClass(dba,  pi)) pi=null;
        				if(pi!=null){	
        					emails.put(fields[1].toUpperCase(),pi);
        				}
        			}
                	//check ip_class for non-people entities if the first pass for a person found nothing
                    if(pi==null && (ipClass = ipClassMgr.findIpClass(dba,fields[1],true))!=null){
        				if(pi==null && ipClass!=null){
        					pi = ipClass.getIpId();
        					emails.put(fields[1].toUpperCase(),pi);
        				}
        			}
                    if(pi!=null){
            			filter.setIpPerson(pi);
            		}else{
            			if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                            new ActionError("error.reports.source.filter.format",String.valueOf(ct),"couldn't find matching email address."));
                        else continue;
            		}
                }else if("USERID".equalsIgnoreCase(fields[0]) || "USER ID".equalsIgnoreCase(fields[0])){
                	// User ids resolve only from the preloaded searches or from an ip class. There
                	// is no person lookup by username.
                	pi = (Integer)userids.get(fields[1].toUpperCase());
                	//check ip_class for non-people entities if the first pass for a person found nothing
                    if(pi==null && (ipClass = ipClassMgr.findIpClass(dba,fields[1],true))!=null){
        				if(pi==null && ipClass!=null){
        					pi = ipClass.getIpId();
        					userids.put(fields[1].toUpperCase(),pi);
        				}
        			}
                    if(pi!=null){
            			filter.setIpPerson(pi);
            		}else{
            			if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                            new ActionError("error.reports.source.filter.format",String.valueOf(ct),"couldn't find matching User Id."));
                        else continue;
            		}
                } else {
                    if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                        new ActionError("error.reports.source.filter.format",String.valueOf(ct),"invalid Identifier Type."));
                    else continue;
                }
            }

            if (fields[2] == null || fields[2].trim().length() == 0) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"missing Reference Type."));
                else continue;                
            } else {
                //reverse lookup the value 2 for this
                refCode = (RefCodeUtilBean)allRefCodes2.get(fields[2].toUpperCase());
                //try value 3
                if (refCode == null) refCode = (RefCodeUtilBean)allRefCodes3.get(fields[2].toUpperCase());

                if (refCode == null) {
                    if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                            new ActionError("error.reports.source.filter.format",String.valueOf(ct),"invalid Reference Type."));
                    else continue;                    
                } else {
                    // The stored type is always value2, even when the row matched on value3. This
                    // keeps keys consistent with filters already saved.
                    filter.setInternalRefType(refCode.getValue2());
                    filter.setInternalRefId(fields[3]);
                } //end ref type validation
            } //end ref check

            if (filter.getInternalRefId() == null || filter.getInternalRefId().trim().length() == 0) {
                if (!includeErrorRows) throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.reports.source.filter.format",String.valueOf(ct),"missing Reference Id."));
                else continue;
            }

            //prepare insert if not done
            if (ps == null) {
                // The statement is prepared on the first valid row only, so a file with no valid
                // rows never prepares it.
                ps = dba.prepareStatement(sql);
            }
            ps.clearParameters();

            ps.setInt(1,filter.getIpPerson());
            ps.setString(2,filter.getInternalRefType());
            ps.setString(3,filter.getInternalRefId());

            // A combination already stored for this source is updated rather than inserted again.
            ReportSourceFilterBean current = (ReportSourceFilterBean)mFilters.get(
                        filter.getIpPerson()+"|"+filter.getInternalRefType().toUpperCase()+"|"+filter.getInternalRefId().toUpperCase());
            //if this combination doesn't exist, insert it
            if (current == null) {
                ps.executeUpdate();
            } else {
                //same ids, update just in case the value changed
                sourceFilterMgr.updateReportSourceFilter(dba,filter);
            }

            //seed cache so we don't have duplicates in file
            mFilters.put(filter.getIpPerson()+"|"+filter.getInternalRefType().toUpperCase()+"|"+filter.getInternalRefId().toUpperCase(),filter);
        }

        insertCost = System.currentTimeMillis()-startTime;

        logger.debug("Source Filter Task: "+task.getTaskId()+" Source Id: "+task.getSubjectId()+
                " Existing Select: "+selectCost+"ms"+
                " Inserts: "+ct+" Insertion Time: "+insertCost+"ms ");

        logger.debug("processSourceFilters() completed successfully");
    }
		public static ActionErrors deleteSourceFilters(DBAction dba, ArrayList<ReportTaskBean> tasks){
        // A connection is opened, committed and disconnected only when the caller passes none. A
        // caller-supplied dba is left for the caller to commit.
        int newDba = dba==null?1:0;
        ActionErrors errors = null;

        try {
            if (newDba==1) dba = new DBAction();
            ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
            ReportTaskManager taskMgr = new ReportTaskManager();
            ReportTaskBean task = null;
            // All tasks in one call share the same end date.
            java.sql.Date endDate = new java.sql.Date(System.currentTimeMillis());
            for (int i=0;i<tasks.size();i++) {
                task = tasks.get(i);
                sourceFilterMgr.deleteReportSourceFilters(dba, task.getSubjectId(), task.getTaskId());
                // Tasks are kept and marked DELETED with an end date. Only their filter rows are
                // removed.
                task.setEndDate(endDate);
                task.setStatusCode("DELETED");
                taskMgr.updateReportTask(dba, task);
            }
            if (newDba==1) dba.commit();

        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dba!=null && newDba==1) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
		return null;
	}
	public static ActionErrors deleteSourceFilters(SessionBean sb, MIForm frm) {
		Map<Integer, TaskScheduleBean> scheduleMap =frm.getScheduleMap();
		String tasks[] = frm.getChk();
		List<ReportTaskBean> tasksForDeletion =new ArrayList<ReportTaskBean>();
        int idx;
        for (String t : tasks) {
                // Each checked value is an index into the form's source filter list. A non-numeric
                // value throws here, before anything is deleted.
                idx = Integer.parseInt(t);
                tasksForDeletion.add((ReportTaskBean)frm.getSourceFilters().get(idx));
        }
		// With a null dba, a new connection is opened and committed for this delete.
		return deleteSourceFiltersAndTasks(null, sb, tasksForDeletion, scheduleMap);
	}
	
	public static ActionErrors deleteSourceFilters(DBAction dba, SessionBean sb, ReportViewSourceBean reportSource) {
		
		ArrayList<ReportTaskBean> tasks = new ArrayList<ReportTaskBean>();
		Map<Integer, TaskScheduleBean> scheduleMap = new HashMap<Integer, TaskScheduleBean>();
		ActionErrors errs = loadSourceFilterState(dba, reportSource, tasks, null, scheduleMap);
		// A load error stops the delete before anything is removed.
		if(errs!=null) return errs;//dip out if any errors
		return deleteSourceFiltersAndTasks(dba, sb, tasks, scheduleMap);
	}

	private static ActionErrors deleteSourceFiltersAndTasks(DBAction dba, SessionBean sb, Collection<ReportTaskBean> tasks, Map<Integer, TaskScheduleBean> scheduleMap) {
		TaskScheduleBean schedule = null;
		int newDba = dba==null?1:0;

        logger.debug("Entering deleteSourceFilters()");

		try {
            if (newDba==1) dba = new DBAction();
            ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
            ReportTaskManager taskMgr = new ReportTaskManager();
            TaskScheduleManager scheduleMgr = new TaskScheduleManager();
            java.sql.Date endDate = new java.sql.Date(System.currentTimeMillis());
            List<Integer> removedSchedules = new ArrayList<Integer>();
            for (ReportTaskBean task : tasks) {
                sourceFilterMgr.deleteReportSourceFilters(dba, task.getSubjectId(), task.getTaskId());
                task.setEndDate(endDate);
                task.setStatusCode("DELETED");
                taskMgr.updateReportTask(dba, task);
                // Schedules are keyed by task id. A task without one simply has no schedule to
                // delete.
                schedule = scheduleMap.get(task.getTaskId());
                if (schedule != null) {
                    scheduleMgr.deleteTaskSchedule(dba, schedule);
                    removedSchedules.add(task.getTaskId());
                }
                // Activity stream entries are marked on the same connection, so they commit or
                // fail together with the task changes.
                ActivityStreamProcess.markAllTasksDeletedForContent(dba, ActivityCommentModel.SourceTypeCode.SYSTEM,
                        task.getTaskId(), sb, null, true);
            }
            if (newDba==1) dba.commit();

            //only drop the schedules from the map once the deletion has been committed
            for (Integer taskId : removedSchedules) {
                scheduleMap.remove(taskId);
            }
        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (newDba==1 && dba!=null) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("deleteSourceFilters() completed successfully");
		return null;
	}

	/**
	 * Only the filter rows are deleted. The task row itself is not updated.
	 */
	public static ActionErrors deleteTaskSourceFilters(DBAction dba, ReportTaskBean task) {
		int newDba = dba==null?1:0;

        logger.debug("Entering deleteSourceFilters()");

		try {
            if (newDba==1) dba = new DBAction();
            ReportSourceFilterManager sourceFilterMgr = new ReportSourceFilterManager();
            ReportTaskManager taskMgr = new ReportTaskManager();
            java.sql.Date endDate = new java.sql.Date(System.currentTimeMillis());
            sourceFilterMgr.deleteReportSourceFilters(dba, task.getSubjectId(), task.getTaskId());
            if (newDba==1) dba.commit();
        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (newDba==1 && dba!=null) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("deleteSourceFilters() completed successfully");
		return null;
	}

	public static ActionErrors saveDataSourceDetails(ReportViewSourceBean source) {
		DBAction dba = null;

        logger.debug("Enerting saveDataSourceDetails()");

		try {
            dba = new DBAction();
            ReportViewSourceManager viewSourceMgr = new ReportViewSourceManager();
            AccessLevelManager accessMgr = new AccessLevelManager();
            String eventCode = null;
            // 1 updates the source and 2 inserts a new one. Any other value writes nothing, but
            // the flag is still reset and the connection committed.
            switch (source.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE:
                    viewSourceMgr.updateReportViewSource(dba, source);
                    //connection details may have changed, drop the pooled connections
                    DBConnectionManager.getInstance().closePool(source.getSourceId());
                    eventCode = "SOURCEEDIT";
                    break;
                case EntityBean.EBC_INSERT:
                    // The new id comes from the sequence on the same connection, before the insert
                    // that uses it.
                    source.setSourceId(SeqManager.getNextObjectiveId(dba));
                    viewSourceMgr.insertReportViewSource(dba, source);
                    eventCode = "SOURCECREATE";
                    break;
                default:
                    break;
            }
            // The flag is reset so a repeated save of this bean neither updates nor inserts again.
            source.resetEBChangeStat();
            dba.commit();
        } catch (Exception e) {
            logger.error("Error: "+e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dba!=null) dba.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("saveDataSourceDetails() completed successfully");
		return null;
	}

	/**
	 * Saves the source held in rvsb, then its parameters, pool state, data-load copy, view names
	 * and tags. A non-null dbAction means the caller owns the transaction, and this method neither
	 * commits nor disconnects it. Otherwise it opens, commits and disconnects its own. Returns
	 * null on success and ActionErrors on failure.
	 */
	public static ActionErrors saveDataSource(DBAction dbAction, ReportViewSourceBean rvsb, MIForm form, SessionBean sessionBean) {
		DBAction extDbAction = null;
		boolean isOpen = false;
		if (dbAction != null) {
			isOpen = true;
		}
		logger.debug("Entering saveDataSource()");
		boolean isLoadConnection = false;
		try {
			if (!isOpen) {
				extDbAction = new DBAction();
			} else {
				extDbAction = dbAction;
			}

			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();
			AccessLevelManager alm = new AccessLevelManager();

			if ("JDBC-LOAD".equals(rvsb.getConnectionMethodCode())) {
				isLoadConnection = true;
			}

			Map<String, String> parameterValues = new HashMap<String, String>();

			JDBCMetaData metaData = null;
			if (rvsb.isRelationalSource() || isLoadConnection || "THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {
				if (!"RDBMS".equals(rvsb.getDatabaseTypeCode())) {
					/* Collect connection parameter values from the form */
					if (form.getConnectionMetaData().getParameters() != null) {
						// Null form values are skipped, so they are never stored as parameters.
						for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) form.getConnectionMetaData().getParameters()) {
							Object metaDataParameter = form.getConnectionMetaData().getParameterValue(p.getUniqueKey());
							if (metaDataParameter != null) {
								parameterValues.put(p.getUniqueKey(), metaDataParameter.toString());
							}
						}
					}

					String dbDriverClass = null;

					Object paramClassValue = form.getConnectionMetaData().getParameterValue("SOURCECLASSNAME");

					// A non-empty class name from the form overrides the platform's default driver
					// class.
					if (paramClassValue != null && !UtilString.isNullOrEmpty(paramClassValue.toString())) {
						dbDriverClass = paramClassValue.toString();
					} else {
						dbDriverClass = rvsb.getConnectionPlatformClassName();
					}

					// Capture in Parameter Map
					parameterValues.put("SOURCECLASSNAME", dbDriverClass);

					if ("JDBC".equals(rvsb.getConnectionMethodCode()) || "THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {
						// The type is read from form.getRvsb(), not rvsb, so in the nested
						// data-load save it is the main source's type.
						metaData = DBType.getMetaDataClassForType(DBType.identify(form.getRvsb().getDatabaseTypeCode()),
								form.getRvsb().getDatabaseTypeCode());
						if (metaData.getParameters() != null) {
							for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) metaData.getParameters()) {

								// A parameter the form did not supply is set to null, not left at
								// the metadata default.
								metaData.setParameterValue(p.getUniqueKey(), parameterValues.get(p.getUniqueKey()));
							}
						}
						metaData.setParameterValue("SOURCECLASSNAME", dbDriverClass);

						rvsb.setConnectionDriver(metaData.getConnectingDriver());
						rvsb.setDatabaseURL(metaData.buildConnectionString());
					}
				}
			}

			String sourceEventName = null;

			// Change stat 1 updates the row and closes its pool so old connections are dropped.
			// Stat 2 takes a new id before inserting, so every later step uses that id. Any other
			// value writes nothing and logs no event.
			switch (rvsb.getEBChangeStat()) {
				case EntityBean.EBC_UPDATE:
					rvsm.updateReportViewSource(extDbAction, rvsb);
					DBConnectionManager.getInstance().closePool(rvsb.getSourceId());
					sourceEventName = "SOURCEEDIT";
					break;
				case EntityBean.EBC_INSERT:
					rvsb.setSourceId(SeqManager.getNextObjectiveId(extDbAction));
					rvsm.insertReportViewSource(extDbAction, rvsb);
					sourceEventName = "SOURCECREATE";
					break;
			}

			rvsb.resetEBChangeStat();

			if (!"ACCESSLEVEL".equals(rvsb.getAccessCode())) {
				alm.deleteAccessLevels(extDbAction, rvsb.getSourceId(), "REPORTVIEWSOURCE");
			}

			// An access error returns before commit, so a locally owned transaction is not
			// committed.
			ActionErrors aErr = MIReportProcess.refreshReportAccess(extDbAction, form, sessionBean);
			if (aErr != null) {
				return aErr;
			}

			if (sourceEventName != null) {
				Map<String, String> changeValues = new HashMap<String, String>();
				changeValues.put("name", rvsb.getSourceName());
				changeValues.put("access", rvsb.getAccessCode());
				changeValues.put("url", rvsb.getDatabaseURL());
				changeValues.put("username", rvsb.getUserName());

				MIReportProcess.createEvent(extDbAction, "REPORTADMIN", sourceEventName, changeValues, sessionBean.getPrsnBean().getIpPerson(),
						rvsb.getSourceId(), sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rvsb.getSourceId());
			}

			// Parameters are deleted and then rewritten so removed keys do not linger. Only JDBC
			// and THIRDPARTY non-RDBMS sources get a metaData, so other sources end up with no
			// parameters.
			if (rvsb.isRelationalSource() || isLoadConnection || "THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {
				/* Delete Parameters */
				rvspm.deleteReportViewSourceParameter(extDbAction, rvsb.getSourceId(), null, null);

				if (metaData != null) {
					ReportViewSourceParameterBean rvspb = null;
					if (metaData.getParameters() != null) {
						for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) metaData.getParameters()) {
							rvspb = new ReportViewSourceParameterBean();
							rvspb.setParameterKey(p.getUniqueKey());
							rvspb.setParameterValue(parameterValues.get(p.getUniqueKey()));
							rvspb.setSourceId(rvsb.getSourceId());
							rvspb.setParameterIndex(Const.ZERO);
							rvspb.setParameterTypeCode("TEXT");
							rvspb.setUserVisible(true);
							rvspm.insertReportViewSourceParameter(extDbAction, rvspb);
						}
					}

					if (metaData.getParameterValue("SOURCECLASSNAME") != null) {
						// Add the Class name parameter

						rvspb = new ReportViewSourceParameterBean();
						rvspb.setParameterKey("SOURCECLASSNAME");
						rvspb.setParameterValue(metaData.getParameterValue("SOURCECLASSNAME").toString());
						rvspb.setSourceId(rvsb.getSourceId());
						rvspb.setParameterIndex(Const.ZERO);
						rvspb.setParameterTypeCode("TEXT");
						// The driver class row is stored hidden from users, unlike the form
						// parameters.
						rvspb.setUserVisible(false);
						rvspm.insertReportViewSourceParameter(extDbAction, rvspb);
					}
				}
			}

			// Close the pool, restoring its status afterwards if it was available
			DBConnectionManager.PoolStatus currentStatus = DBConnectionManager.getInstance().getStatus(rvsb.getSourceId());
			// The status is read before closePool, because closing may change it.
			DBConnectionManager.getInstance().closePool(rvsb.getSourceId());
			if (currentStatus == DBConnectionManager.PoolStatus.AVAILABLE) {
				DBConnectionManager.getInstance().setStatus(extDbAction, rvsb.getSourceId(), currentStatus);
			}

			// The nested call gets extDbAction, so it joins this transaction and does not commit.
			// DataLoadPooling is still "YES" inside it; the data-load bean's connection method
			// "JDBC-LOAD" stops the recursion.
			if (!isLoadConnection && "YES".equals(form.getDataLoadPooling())) {
				form.getDlrvsb().setConnectionMethodCode("JDBC-LOAD");
				form.getDlrvsb().setAccessCode(rvsb.getAccessCode());
				form.getDlrvsb().setAuthenticateTypeCode(rvsb.getAuthenticateTypeCode());
				form.getDlrvsb().setCloseSessionCode(rvsb.getCloseSessionCode());
				form.getDlrvsb().setConnectionDriver(rvsb.getConnectionDriver());
				form.getDlrvsb().setConnectionTypeCode(rvsb.getConnectionTypeCode());
				form.getDlrvsb().setDatabasePath(rvsb.getDatabasePath());
				form.getDlrvsb().setDatabaseTypeCode(rvsb.getDatabaseTypeCode());
				form.getDlrvsb().setDatabaseURL(rvsb.getDatabaseURL());
				form.getDlrvsb().setHost(rvsb.getHost());
				form.getDlrvsb().setInternalReferenceId(rvsb.getInternalReferenceId());
				form.getDlrvsb().setIpOrg(rvsb.getIpOrg());
				form.getDlrvsb().setJDBCLogFile(rvsb.getJDBCLogFile());
				form.getDlrvsb().setLocalTimezoneCode(rvsb.getLocalTimezoneCode());
				form.getDlrvsb().setLoggingLevelCode(rvsb.getLoggingLevelCode());
				// The data-load copy never inherits the row limit; it is always set to 0.
				form.getDlrvsb().setMaxRowCount(0);
				form.getDlrvsb().setPassword(rvsb.getPassword());
				form.getDlrvsb().setPlatformTypeCode(rvsb.getPlatformTypeCode());
				form.getDlrvsb().setPort(rvsb.getPort());
				form.getDlrvsb().setProductionSourceId(rvsb.getSourceId());
				form.getDlrvsb().setSchedulesPermitted(rvsb.getSchedulesPermitted());
				form.getDlrvsb().setSourceDescription(rvsb.getSourceDescription());
				form.getDlrvsb().setSourceLogIndicator(rvsb.getSourceLogIndicator());
				form.getDlrvsb().setSourceName(rvsb.getSourceName());
				form.getDlrvsb().setUserName(rvsb.getUserName());

				// Recursive call
				saveDataSource(extDbAction, form.getDlrvsb(), form, sessionBean);

			} else {
				// With pooling off, an existing data-load source is kept but marked "DELETED", and
				// its pool is set UNAVAILABLE.
				if (!isLoadConnection && form.getDlrvsb() != null && form.getDlrvsb().getSourceId() != null) {
					form.getDlrvsb().setAccessCode("DELETED");
					rvsm.updateReportViewSource(extDbAction, form.getDlrvsb());
					DBConnectionManager.getInstance().setStatus(extDbAction, form.getDlrvsb().getSourceId(), DBConnectionManager.PoolStatus.UNAVAILABLE);
				}
			}

			/*
			 * When a schema has been entered, re-qualify schema-qualified views with it
			 */
			if (!UtilString.isNullOrEmpty(rvsb.getDatabasePath()) && parameterValues.containsKey("USESCHEMA")) {

				String quote = MIReportProcess.getIdentifierQuoteString(extDbAction, rvsb.getSourceId());
				String quoteLeft = quote;
				String quoteRight = quote;
				// A two-character quote string holds distinct open and close marks. For example,
				// "[]" with schema "sales" and view "orders" gives [sales].[orders]. A single mark
				// is used on both sides.
				if (quote.length() == 2) {
					quoteLeft = quote.substring(0, 1);
					quoteRight = quote.substring(1, 2);
				}

				String prefix = quoteLeft + rvsb.getDatabasePath() + quoteRight;

				ReportViewManager rvm = new ReportViewManager();
				ReportViewBean.ViewDefinition viewDef = null;

				for (ReportViewBean c : rvm.selectChildViewElements(extDbAction, rvsb.getSourceId(), null)) {
					viewDef = c.parseViewName();

					// Only views that already carry a schema are re-qualified; unqualified names
					// are left alone.
					if (viewDef != null && !UtilString.isNullOrEmpty(viewDef.SchemaName)) {
						c.setViewName(prefix + "." + quoteLeft + viewDef.ViewName + quoteRight);
						rvm.updateReportView(extDbAction, c);
					}
				}

			}

			// Tags are replaced as a whole: old ones are deleted, then each key of the form's tag
			// map is inserted. The same bean is reused, with only the tag code changing.
			ContentTagManager.deleteContentTags(extDbAction, rvsb.getIpOrg(), "SOURCE", rvsb.getSourceId());

			ContentTagBean ctb = new ContentTagBean();
			ctb.setIpOrg(rvsb.getIpOrg());
			ctb.setEntityTypeCode("SOURCE");
			ctb.setEntityId(rvsb.getSourceId());

			for (Object tag : form.getTags().keySet()) {
				ctb.setTagCode(((String) tag));
				ContentTagManager.insertContentTag(extDbAction, ctb);
			}

			if (!isOpen) {
				extDbAction.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (!isOpen && extDbAction != null) {
					extDbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveDataSource() completed successfully");
		return null;
	}

	/**
	 * Always inserts a new source under a fresh id, whatever its change stat. A non-null dbAction
	 * is owned by the caller, as in saveDataSource.
	 */
	public static ActionErrors createSimpleDataSource(DBAction dbAction, ReportViewSourceBean rvsb, SessionBean sessionBean, boolean isReportSource) {
		DBAction extDbAction = null;
		boolean isOpen = false;
		if (dbAction != null) {
			isOpen = true;
		}
		logger.debug("Entering createSimpleDataSource()");
		try {
			if (!isOpen) {
				extDbAction = new DBAction();
			} else {
				extDbAction = dbAction;
			}

			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();

			if (isReportSource) {
				// The read-only check runs before anything is written, so a refused source leaves
				// no rows.
				if (!canWriteToDataSourceDB(rvsb, null)) {
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.readonly", rvsb.getSourceName()));
					return ae;
				}
				rvsb.setPlatformTypeCode("TARGET");
			} else {
				rvsb.setPlatformTypeCode("");
				rvsb.setSourceLogIndicator(false);
			}

			Map<String, String> parameterValues = new HashMap<String, String>();

			for (ReportViewSourceParameterBean parameter : rvsb.getParameterList()) {
				parameterValues.put(parameter.getParameterKey(), parameter.getParameterValue());
			}

			rvsb.setSourceId(SeqManager.getNextObjectiveId(extDbAction));
			rvsm.insertReportViewSource(extDbAction, rvsb);

			rvsb.resetEBChangeStat();

			if ("THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {

				// The auto-run task is created only when none exists for the source and the driver
				// supplies a schedule definition.
				TaskScheduleBean sourceAutoRunTask = loadSourceAutoRunTask(null, rvsb.getSourceId());
				ScheduleDefinition scheduleDefinition = ThirdPartySourceList.getInstance().getAbstractDataSource(rvsb.getConnectionDriver(), null).getScheduleDefinition();

				if (sourceAutoRunTask == null && scheduleDefinition != null) {
					// Create the auto-run task from the source's schedule definition

					sourceAutoRunTask = new TaskScheduleBean();

					sourceAutoRunTask.setIpOrg(sessionBean.getOrgBean().getIpOrg());
					sourceAutoRunTask.setScheduleSubjectCode("SOURCEAUTORUN");
					sourceAutoRunTask.setScheduleUnitCode("SOURCEID");
					sourceAutoRunTask.setScheduleUnitId(rvsb.getSourceId());
					sourceAutoRunTask.setScheduleIsOn(true);
					sourceAutoRunTask.setLocalTimezoneCode(rvsb.getLocalTimezoneCode());

					sourceAutoRunTask.setFrequencyTypeCode(scheduleDefinition.getFrequencyTypeCode().toString());
					sourceAutoRunTask.setFrequencyCode(scheduleDefinition.getFrequencyCode());
					sourceAutoRunTask.setFrequencyUnit(scheduleDefinition.getFrequencyUnit());

					// The task is saved through saveTaskSchedule, which receives no dbAction.
					ActionErrors back = saveTaskSchedule(sourceAutoRunTask);
					if (back != null) {
						logger.error("Error: " + back);
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
						return ae;
					}
				}

			} else {

				// Non-third-party sources must not keep an auto-run task, so any existing one is
				// removed.
				try {
					deleteSourceAutoRunTask(null, rvsb.getSourceId(), rvsb.getIpOrg());
				} catch (ActionErrorsException e) {
					logger.error("Error deleting third party scheduled tasks: " + e);
					e.printStackTrace();
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
					return ae;
				}
			}

			Map<String, String> changeValues = new HashMap<String, String>();
			changeValues.put("name", rvsb.getSourceName());
			changeValues.put("access", rvsb.getAccessCode());
			changeValues.put("url", rvsb.getDatabaseURL());
			changeValues.put("username", rvsb.getUserName());

			MIReportProcess.createEvent(extDbAction, "REPORTADMIN", "SOURCECREATE", changeValues, sessionBean.getPrsnBean().getIpPerson(),
					rvsb.getSourceId(), sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rvsb.getSourceId());

			// Parameters are stored as visible TEXT at index 0 under the new id, and each is
			// marked unchanged once stored.
			for (ReportViewSourceParameterBean parameter : rvsb.getParameterList()) {
				parameter.setSourceId(rvsb.getSourceId());
				parameter.setParameterTypeCode("TEXT");
				parameter.setParameterIndex(0);
				parameter.setUserVisible(true);
				rvspm.insertReportViewSourceParameter(extDbAction, parameter);
				parameter.resetEBChangeStat();
			}

			if (!isOpen) {
				extDbAction.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (!isOpen && extDbAction != null) {
					extDbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		logger.debug("createSimpleDataSource() completed successfully");
		return null;
	}

	/**
	 * Always opens, commits and disconnects its own connection.
	 */
	public static ActionErrors saveDataSourceAccess(MIForm form, SessionBean sessionBean) {
		DBAction dbAction = null;

		logger.debug("Entering saveDataSourceAccess()");
		try {
			dbAction = new DBAction();

			new ReportViewSourceManager();
			AccessLevelManager alm = new AccessLevelManager();

			ReportViewSourceBean rvsb = form.getRvsb();

			if ("ACCESSLEVEL".equals(rvsb.getAccessCode())) {

				List levels = form.getAccessLevelList();

				AccessLevelBean alb = null;
				for (int i = 0; i < levels.size(); i++) {

					alb = (AccessLevelBean) levels.get(i);

					// Stat 2 attaches the new level to this source before inserting it.
					switch (alb.getEBChangeStat()) {
						case EntityBean.EBC_UPDATE:
							alm.updateAccessLevel(dbAction, alb);
							break;
						case EntityBean.EBC_INSERT:
							alb.setEntityTypeCode("REPORTVIEWSOURCE");
							alb.setEntityId(rvsb.getSourceId());
							alm.insertAccessLevel(dbAction, alb);
							break;
						case EntityBean.EBC_DELETE:
							// Stat 3 deletes only rows with a non-zero entity id; a level that was
							// never stored has nothing to delete.
							if (alb.getEntityId() != null && !Const.ZERO.equals(alb.getEntityId())) {
								alm.deleteAccessLevel(dbAction, alb);
							}
							break;
					}

				}

			} else {
				// Any access code other than "ACCESSLEVEL" removes every level row for the source.
				alm.deleteAccessLevels(dbAction, rvsb.getSourceId(), "REPORTVIEWSOURCE");
			}

			ActionErrors aErr = MIReportProcess.refreshReportAccess(dbAction, form, sessionBean);
			if (aErr != null) {
				return aErr;
			}

			dbAction.commit();

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveDataSource() completed successfully");
		return null;
	}
	
	/**
	 * Test a connection using the passed connection parameters. This method will not save any of the details passed to it to the database.
	 * 
	 * @return null on success, or ActionErrors if an unexpected error occurs; connection errors are returned in the map under the key ERROR
	 */
	public static ActionErrors testConnection(ReportViewSourceBean sourceBean, JDBCMetaData metaData, Map connectionInfo, ArrayList schemaList, ArrayList<String> availableDatabaseList, ArrayList<String> availableCatalogList, Map<Integer,String> availableIsolationLevels) {
		// A null metaData falls back to the one held by the source bean.
		if (metaData == null) {
			metaData = sourceBean.getConnectionMetaData();
		}
		
		ConnectionAction connection = null;
		
		logger.debug("Entering testConnection()");
		
		try {
			
			// Results from an earlier test must not survive. Only keys written by this call
			// remain. A connection method code matched by no branch leaves the map empty.
			connectionInfo.clear();
			
			try {
				if (sourceBean.isRelationalSource()) {
					DBAction action = new DBAction(metaData, sourceBean, null);
					connection = action;
					
					JDBCInfo scouper = action.getDBInfo();
					
					if (scouper.getJdbcProductName() != null)
						connectionInfo.put("DATABASE", scouper.getJdbcProductName());
						
					if (scouper.getJdbcProductVersion() != null)
						connectionInfo.put("PRODUCTVERSION", scouper.getJdbcProductVersion());
						
					if (scouper.getJdbcDriverName() != null)
						connectionInfo.put("DRIVER", scouper.getJdbcDriverName());
						
					if (scouper.getJdbcDriverVersion() != null)
						connectionInfo.put("DRIVERVERSION", scouper.getJdbcDriverVersion());
						
					if (scouper.getDbMajorVersion() >= 0 && scouper.getDbMinorVersion() >= 0)
						connectionInfo.put("DBVERSION", scouper.getDbMajorVersion() + "." + scouper.getDbMinorVersion());
						
					connectionInfo.put("YELLOWFINID", scouper.getDisplayName());
					
					if (availableIsolationLevels != null) {
						availableIsolationLevels.clear();
						try {
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE))
								availableIsolationLevels.put(Connection.TRANSACTION_NONE, "None");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))
								availableIsolationLevels.put(Connection.TRANSACTION_READ_COMMITTED, "Read Committed");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
								availableIsolationLevels.put(Connection.TRANSACTION_READ_UNCOMMITTED, "Read Uncommitted");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ))
								availableIsolationLevels.put(Connection.TRANSACTION_REPEATABLE_READ, "Repeatable Reads");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE))
								availableIsolationLevels.put(Connection.TRANSACTION_SERIALIZABLE, "Serializable");
						} catch (Exception e) {
							// If the driver cannot be asked, None is the only level offered.
							availableIsolationLevels.put(Connection.TRANSACTION_NONE, "None");
						}
					}
					
					if (schemaList != null) {
						// This is computed before the clear below because it depends on the list
						// being empty on entry. Only then, for a bean with change status 2 and no
						// database path, is a schema whose name equals the user name (ignoring
						// case) taken as the path. If several match, the last one wins.
						boolean addUser = (sourceBean.getEBChangeStat() == EntityBean.EBC_INSERT && sourceBean.getDatabasePath() == null && schemaList.size() == 0);
						
						schemaList.clear();
						try {
							
							Object[][] schemas = DBUtil.getSchemas(action);
							
							for (int x = 0; x < schemas.length; x++) {
								if (addUser && ((String) schemas[x][0]).equalsIgnoreCase(sourceBean.getUserName())) {
									sourceBean.setDatabasePath((String) schemas[x][0]);
								}
								schemaList.add((String) schemas[x][0]);
							}
						} catch (Throwable t) {
							//do nothing
						}
					}
					
					// The relational test ends here. The finally block below disconnects again in
					// case an earlier step failed.
					action.disconnect();
				} else if (sourceBean.getConnectionMethodCode().equals("XMLAOLAP")) {
					XMLAAction xmlaAction = null;
					
					xmlaAction = new XMLAAction(sourceBean);
					connection = xmlaAction;
					
					// Each info field has its own try, so one failed lookup does not drop the
					// others.
					try {
						connectionInfo.put("XMLADATASOURCENAME", xmlaAction.getXMLAInfo().getDataSourceName());
					} catch (Throwable t) {
						//do nothing
					}
					try {
						connectionInfo.put("XMLADATASOURCEDESC", xmlaAction.getXMLAInfo().getDataSourceDescription());
					} catch (Throwable t) {
						//do nothing
					}
					try {
						connectionInfo.put("XMLAPROVIDERNAME", xmlaAction.getXMLAInfo().getProviderName());
					} catch (Throwable t) {
						//do nothing
					}
					try {
						connectionInfo.put("XMLAPROVIDERTYPE", xmlaAction.getXMLAInfo().getProviderType());
					} catch (Throwable t) {
						//do nothing
					}
					
					ResultSet rs = null;
					
					if (availableDatabaseList != null) {
						availableDatabaseList.clear();
						try {
							try {
								rs = xmlaAction.getMetaData().getDatabases();
								
								while (rs.next()) {
									availableDatabaseList.add(rs.getString(1));
								}
							} finally {
								try { if (rs != null) rs.close(); } catch (Exception e) { logger.error(e, e); }
								rs = null;
							}
							
							// This is filled in only for a bean with change status 2 and no
							// driver, and only when the server offers exactly one database. With
							// two or more, the choice is left to the user.
							if (sourceBean.getEBChangeStat() == EntityBean.EBC_INSERT && sourceBean.getConnectionDriver() == null && availableDatabaseList.size() == 1) {
								sourceBean.setConnectionDriver(availableDatabaseList.get(0));
							}
						} catch (Throwable t) {
							// A failure listing databases is rethrown, so it ends up under the
							// ERROR key rather than being ignored like the info fields above.
							throw t;
						}
					}
					
					if (availableCatalogList != null) {
						availableCatalogList.clear();
						
						try {
							try {
								rs = xmlaAction.getMetaData().getCatalogs();
								
								while (rs.next()) {
									availableCatalogList.add(rs.getString(1));
								}
							} finally {
								try { if (rs != null) rs.close(); } catch (Exception e) { logger.error(e, e); }
								rs = null;
							}
							
							if (sourceBean.getEBChangeStat() == EntityBean.EBC_INSERT && sourceBean.getDatabasePath() == null && availableCatalogList.size() == 1) {
								sourceBean.setDatabasePath(availableCatalogList.get(0));
							}
						} finally {
						}
					}
					
					xmlaAction.disconnect();
				} else if (sourceBean.getConnectionMethodCode().equals("SSRS")) {
					SSRSAction action2 = new SSRSAction(sourceBean);
					connection = action2;
					
					try {
						connectionInfo.put("SSRSDATASOURCENAME", action2.getSSRSInfo().getDataSourceName());
						connectionInfo.put("SSRSDATASOURCEDESCRIPTION", action2.getSSRSInfo().getDataSourceName());
					} catch (Throwable t) {
						//do nothing
					}
					
					action2.disconnect();
					
					action2 = null;
				} else if (sourceBean.getConnectionMethodCode().equals("THIRDPARTY")) {
					logger.debug("Testing third party connection");
					
					// Parameters already on the bean win. Otherwise they are built from the
					// metadata's defined parameters, with values stringified and nulls kept as
					// null. This branch needs a non-null metaData.
					if (sourceBean.getParameterList() == null || sourceBean.getParameterList().isEmpty()) {
						List<ReportViewSourceParameterBean> parameterBeans = new ArrayList<ReportViewSourceParameterBean>();
						
						ReportViewSourceParameterBean parameterBean = null;
						
						if (metaData.getParameters() != null) {
							for (UserInputParameters.Parameter parameter : (List<UserInputParameters.Parameter>) (List) metaData.getParameters()) {
								parameterBean = new ReportViewSourceParameterBean();
								parameterBean.setParameterKey(parameter.getUniqueKey());
								
								Object value = metaData.getParameterValue(parameter.getUniqueKey());
								
								parameterBean.setParameterValue(value == null ? null : value.toString());
								
								parameterBeans.add(parameterBean);
							}
						}
						
						sourceBean.setParameterList(parameterBeans);
					}
					
					ThirdPartyAction action2 = new ThirdPartyAction(sourceBean);
					
					try {
						// Every entry the third-party driver reports is copied as it is; a failure
						// here is ignored.
						for (String key : (Set<String>) action2.getConnectionMetaInfo().keySet()) {
							connectionInfo.put(key, action2.getConnectionMetaInfo().get(key));
						}
					} catch (Throwable t) {
						//do nothing
					}
					
					logger.debug("Connected to: " + metaData.getDatasourceName());
					
					action2.disconnect();
					action2 = null;
				}
			} catch (Throwable t) {
				logger.debug("Got Error: " + t, t);
				// A failed connection still returns null; the caller finds the root cause's text
				// under ERROR. Only failures outside this inner block produce ActionErrors.
				connectionInfo.put("ERROR", getRootCause(t).toString());
			} finally {
				// This covers connections that failed before their own disconnect. Errors while
				// disconnecting here are discarded so they cannot hide the test result.
				try {
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
				}
				
			}

		} catch (Throwable all) {
			logger.error("Error: " + all);
			all.printStackTrace();
			
			ActionErrors aes = new ActionErrors();

	      	aes.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));

	      	return aes;
		}
		
		logger.debug("testConnection() completed successfully");
		
		return null;
	}
	
	/**
	 * Follows the cause chain to its end and stops if a throwable names itself as its cause. For
	 * example, an SQLException wrapped in a RuntimeException yields the SQLException.
	 */
	private static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		
		return root;
	}
	
	/**
	 * Returns the first JDBC-LOAD source found for the id, or null when there is none or the
	 * lookup fails. A caller-supplied action is used as it is and never disconnected here.
	 */
	public static ReportViewSourceBean loadSecondaryDataSource(DBAction action, Integer secReportSourceId) {
		DBAction myAction = null;
		ReportViewSourceBean rvsb = null;
		
		if (action != null) {
			myAction = action;
		}
		
		logger.debug("Entering loadSecondaryDataSource()");
		
		try {
			if (myAction == null) {
				myAction = new DBAction();
			}
			
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			
			ReportViewSourceBean temp = null;
			
			Iterator i = rvsm.selectClientSources(myAction, secReportSourceId, "JDBC-LOAD", true).iterator();
			
			while (i.hasNext()) {
				temp = (ReportViewSourceBean) i.next();
				
				if ("JDBC-LOAD".equals(temp.getConnectionMethodCode())) {
					rvsb = temp;
					
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			
			return null;
		} finally {
			try {
				// Only an action created by this method is closed. The caller's stays open.
				if (action == null && myAction != null)
					myAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("loadSecondaryDataSource() completed successfully");
		
		return rvsb;
	}

	/**
	 * Fills the form for the data source editor: access levels, OLAP lists, groups, report views,
	 * connection metadata with stored parameters, schemas and tags. It returns ActionErrors with
	 * error.process.load on any failure, otherwise null.
	 */
	public static ActionErrors loadDataSource(MIForm form, SessionBean sessionBean) {
		DBAction action = null;
		DBAction action2 = null;
		
		logger.debug("Entering loadDataSource()");
		
		try {
			action = new DBAction();
			
			List temp;
			
			AccessLevelManager alm = new AccessLevelManager();
			PersonManager pm = new PersonManager();
			ReportViewManager rvm = new ReportViewManager();
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReferenceCodeManager rcm = new ReferenceCodeManager();
			ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();
			
			Integer sourceId = form.getRvsb().getSourceId();
			
			// A source id of zero means an unsaved source and is treated the same as no id.
			if (Const.ZERO.equals(sourceId))
				sourceId = null;
				
			if (sourceId != null && "ACCESSLEVEL".equals(form.getRvsb().getAccessCode())) {
				List alhl = alm.selectAccessLevels(action, sourceId, "REPORTVIEWSOURCE");
				
				form.setAccessLevelList(alhl);
				
				Map nlm = new HashMap();
				
				AccessLevelBean alb;
				
				for (int x = 0; x < alhl.size(); x++) {
					alb = (AccessLevelBean) alhl.get(x);
					// Only person subjects need a display name, and names already in the map are
					// skipped. The map's keys remove duplicate ids, so all names are fetched in
					// one query.
					if ("PERSON".equals(alb.getAccessSubjectCode()) && !form.getNameMap().containsKey(alb.getAccessGroupId())) {
						nlm.put(alb.getAccessGroupId(), alb.getAccessGroupId());
					}
				}
				
				form.getNameMap().putAll(pm.selectFullNames(action, nlm.keySet()));

			} else {
				form.setAccessLevelList(null);
			}
			
			ArrayList olapDataSources = null;
			ArrayList olapCatalogs = null;
			ResultSet rs = null;
			
			// OLAP lists are loaded only for a saved XMLA source; otherwise both are set to null.
			// A failure part way leaves the databases partly filled and the catalogs null.
			if (form.getRvsb().getSourceId() != null && !Const.ZERO.equals(form.getRvsb().getSourceId()) && "XMLAOLAP".equals(form.getRvsb().getConnectionMethodCode())) {
				XMLAAction xmlaAction = null;
				try {
					xmlaAction = new XMLAAction(form.getRvsb());
					
					rs = xmlaAction.getMetaData().getDatabases();
					
					olapDataSources = new ArrayList();
					
					while (rs.next()) {
						olapDataSources.add(rs.getString(1));
					}
					rs.close();
					
					rs = xmlaAction.getMetaData().getCatalogs();
					
					olapCatalogs = new ArrayList();
					
					while (rs.next()) {
						olapCatalogs.add(rs.getString(1));
					}
					rs.close();
				} catch (Throwable t) {
					// OLAP lists stay as far as they were loaded
				} finally {
					try {
						if (xmlaAction != null)
							xmlaAction.disconnect();
					} catch (Exception e) {
						logger.error(e, e);
					}
				}
			}
			
			form.setOlapDataSources(olapDataSources);
			form.setOlapCatalogs(olapCatalogs);
			
			ActionErrors ae = MIReportProcess.loadGroups(action, form);
			
			// Errors from loading groups are returned as they are. The finally block still
			// disconnects.
			if (ae != null)
				return ae;
				
			if (sourceId == null) {
				form.setReportViewList(null);
			} else {
				form.setReportViewList(rvm.selectReportViews(action, sourceId));
				form.setHeaderCountMap(rhm.selectReportHeaderCounts(action));
			}
			
			form.setTemplateDescs(RefCodeList.getInstance(sessionBean).getLongDescriptions(action, "LOGINACCESS"));

			if ("RDBMS".equals(form.getRvsb().getDatabaseTypeCode())) {
				JDBCMetaData metaData = new GenericJDBCMetaData(form.getRvsb().getConnectionDriver());
				metaData.parameterInitialisation();

				metaData.setParameterValue("CONNECTIONSTRING", form.getRvsb().getDatabaseURL());

				form.setConnectionMetaData(metaData);
				// For RDBMS the type code is overwritten with the code derived from the driver, so
				// the form shows what the metadata detected.
				form.getRvsb().setDatabaseTypeCode(metaData.getDatasourceCode());
				
				form.setConnectionMetaData(metaData);
			} else if ("THIRDPARTY".equals(form.getRvsb().getConnectionMethodCode())) {
				form.setConnectionMetaData(DBType.getMetaDataClassForType(DBType.identify(form.getRvsb().getDatabaseTypeCode()), form.getRvsb().getDatabaseTypeCode()));
				
				temp = (List) rvspm.selectReportViewSourceParameters(action, form.getRvsb().getSourceId());

				ReportViewSourceParameterBean paramBean;

				Iterator i = temp.iterator();
				int x = 0;

				while (i.hasNext()) {
					paramBean = (ReportViewSourceParameterBean) i.next();

					form.getConnectionMetaData().setParameterValue(paramBean.getParameterKey(), paramBean.getParameterValue());
				}
				
			} else {
				form.setConnectionMetaData(DBType.getMetaDataClassForType(DBType.identify(form.getRvsb().getDatabaseTypeCode())));
				
				temp = (List) rvspm.selectReportViewSourceParameters(action, form.getRvsb().getSourceId());
				
				ReportViewSourceParameterBean paramBean;
				
				Iterator i = temp.iterator();
				
				boolean foundIL = false;
				
				while (i.hasNext()) {
					paramBean = (ReportViewSourceParameterBean) i.next();

					// Stored HSQLDB driver class names of either form are replaced by whichever
					// HSQLDB driver class is available, so saved sources keep loading.
					if ("DRIVER".equals(paramBean.getParameterKey()) && ("org.hsqldb.jdbc.JDBCDriver".equals(paramBean.getParameterValue()) || "org.hsqldb.jdbcDriver".equals(paramBean.getParameterValue()))) {
							paramBean.setParameterValue(HSQLDBMetaData.getAvailableDriverClassName());
					}

					form.getConnectionMetaData().setParameterValue(paramBean.getParameterKey(), paramBean.getParameterValue());
					if (paramBean.getParameterKey().equals("ISOLATIONLEVEL")) 
						foundIL = true;
				}
				
				// With no stored ISOLATIONLEVEL, the organisation setting is used, and it falls
				// back to READ_COMMITTED when missing, unknown or unreadable. The value is stored
				// as the JDBC constant's number; for example, READ_COMMITTED becomes "2".
				if (!foundIL) {
					Integer isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
					try {
						String level = OrgCache.getInstance().getOrgParm(Const.UNO, "TRANSACTIONISOLATION");
						
						if ("NONE".equals(level)) {
							isolationLevel = Connection.TRANSACTION_NONE;
						} else if ("READ_COMMITTED".equals(level)) {
							isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
						} else if ("READ_UNCOMMITTED".equals(level)) {
							isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
						} else if ("REPEATABLE_READ".equals(level)) {
							isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
						} else if ("SERIALIZABLE".equals(level)) {
							isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
						}
					} catch (Exception e) {
						//use default
					}
					
					form.getConnectionMetaData().setParameterValue("ISOLATIONLEVEL", isolationLevel.toString());
				}
			}
			
			ArrayList schemas = new ArrayList();
			
			// Schemas and isolation levels are read only for a saved relational source. Isolation
			// levels are set on the form only if the connection succeeded, while the schema list
			// is always set, and may be empty.
			if (form.getRvsb().getSourceId() != null && !Const.ZERO.equals(form.getRvsb().getSourceId()) && form.getRvsb().isRelationalSource()) {
				action2 = null;
				try {
					action2 = new DBAction(form.getConnectionMetaData(), form.getRvsb(), null);
					
					Object[][] schemaArr = DBUtil.getSchemas(action2);
					
					for (int x = 0; x < schemaArr.length; x++) {
						schemas.add(schemaArr[x][0]);
					}
					
					HashMap<Integer,String> isolationLevels = new HashMap<Integer,String>();
					try {
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE))
							isolationLevels.put(Connection.TRANSACTION_NONE, UtilString.getResourceString("mi.text.isolation.none"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))			
							isolationLevels.put(Connection.TRANSACTION_READ_COMMITTED, UtilString.getResourceString("mi.text.isolation.read.committed"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
							isolationLevels.put(Connection.TRANSACTION_READ_UNCOMMITTED, UtilString.getResourceString("mi.text.isolation.read.uncommitted"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ))
							isolationLevels.put(Connection.TRANSACTION_REPEATABLE_READ, UtilString.getResourceString("mi.text.isolation.repeatable.reads"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE))
							isolationLevels.put(Connection.TRANSACTION_SERIALIZABLE, UtilString.getResourceString("mi.text.isolation.serializable"));
					} catch (Exception e) {
						// If the driver cannot be asked, None is the only level offered.
						isolationLevels.put(Connection.TRANSACTION_NONE, UtilString.getResourceString("mi.text.isolation.none"));
					}
					
					form.setIsolationLevels(isolationLevels);
				} catch (Throwable t) {
					// schema list stays as far as it was loaded
				} finally {
					try {
						if (action2 != null)
							action2.disconnect();
					} catch (Exception e) {
						logger.error(e, e);
					}
				}
			}
			
			form.setSchemaList(schemas);
			
			form.setTags(ContentTagProcess.loadSourceTags(action, form.getRvsb()));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			
			ActionErrors aes = new ActionErrors();

	      	aes.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));

	      	return aes;
		} finally {
			try {
				if (action != null)
					action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("loadDataSource() completed successfully");
		
		return null;
	}
	
	/**
	 * Loads the source bean through the view cache and attaches its stored parameters. Errors are
	 * passed to the caller. As with the other loaders, only an action created here is
	 * disconnected.
	 */
	public static ReportViewSourceBean getReportViewSourceAndParameters(DBAction action, Integer sourceId) throws Exception {
		DBAction myAction = null;
		
		if (action != null)
			myAction = action;
		
		ReportViewSourceBean rvsb = null; 
				
		try {
			if (myAction == null)
				myAction = new DBAction();
				
			rvsb = ViewCache.getInstance().getSourceBean(myAction, sourceId);

			// The bean's parameter list is replaced with the stored parameters on every call.
			rvsb.setParameterList(new ReportViewSourceParameterManager().selectReportViewSourceParameters(myAction, sourceId));
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (action == null && myAction != null)
					myAction.disconnect();
			} catch (Exception e) {
				logger.error("Error disconnecting: " + e, e);
				e.printStackTrace();
			}
		}
		
		return rvsb;
	}

	/**
	 * Initialise the JDBC meta data for a data source, applying its stored
	 * parameters
	 *
	 * @param dba
	 * @param sourceId
	 * @return
	 */
	public static JDBCMetaData initialiseMetaDataForSource(DBAction dba, Integer sourceId)
			throws ActionErrorsException {
		// A caller-supplied DBAction is owned by the caller. It is neither created nor
		// disconnected here, so the caller's transaction stays open.
		boolean sharedAction = (dba != null);
		try {
			if (!sharedAction) {
				dba = new DBAction();
			}

			// The meta data comes from the source's database type. The stored parameters are
			// applied to it afterwards, each key overwriting any value already set.
			JDBCMetaData metaData = DBConnectionManager.getInstance().getDbType(dba, sourceId).getMetaData();
			// first load any parameters and set these into the meta data
			ReportViewSourceParameterManager reportViewSourceParameterManager = new ReportViewSourceParameterManager();
			List<ReportViewSourceParameterBean> parameters = reportViewSourceParameterManager
					.selectReportViewSourceParameters(dba, sourceId);
			for (ReportViewSourceParameterBean p : parameters) {
				metaData.setParameterValue(p.getParameterKey(), p.getParameterValue());
			}
			return metaData;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Every failure, including a failed lookup of the source's type, becomes this one
			// generic error. The cause is logged.
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process"));

		} finally {
			try {
				// Only a DBAction opened in this method is disconnected.
				if (!sharedAction) {
					if (dba != null) {
						dba.disconnect();
						dba = null;
					}
				}
			} catch (Exception e2) {
				logger.error(e2, e2);
			}
		}
	}

	/**
	 * Method to load roles
	 *
	 * @param dba
	 * @param orgRoleList
	 * @return
	 */
	public static ActionErrors loadAllRoles(DBAction dba, List<OrgRoleBean> orgRoleList) {
		logger.debug("Entering loadRoles()");
		ActionErrors errors = null;
		boolean sharedAction = (dba != null);

		try {
			if (!sharedAction) {
				dba = new DBAction();
			}
			OrgRoleManager orgRoleManager = new OrgRoleManager();
			// The caller's list is cleared before the query. If the select throws, the caller is
			// left with an empty list as well as the errors.
			orgRoleList.clear();
			orgRoleList.addAll(orgRoleManager.selectOrgRoles(dba, null));
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errors;
		} finally {
			try {
				if (!sharedAction) {
					if (dba != null) {
						dba.disconnect();
						dba = null;
					}
				}
			} catch (Exception e2) {
				logger.error(e2, e2);
			}
		}

		return null;
	}

	/**
	 * Method to load the roles and security functions of the organisation
	 *
	 * @param form
	 * @param li
	 * @return
	 */
	public static ActionErrors loadRoles(MIForm form, LanguageInfo li) {

		ActionErrors errors = null;
		DBAction dba = null;

		logger.debug("Entering loadRoles()");

		try {

			dba = new DBAction();
			OrgRoleManager orgRoleManager = new OrgRoleManager();

			// Get the Role List for Ip Org
			form.setOrgRoleList(new ArrayList<OrgRoleBean>());
			for (OrgRoleBean orb : (ArrayList<OrgRoleBean>) (ArrayList) orgRoleManager.selectOrgRoles(dba,
					form.getIpPrimaryOrg())) {
				// Only roles owned by Const.UNO or by the form's IpOrg are kept. Roles owned by
				// any other org under the same primary org are dropped.
				if (Const.UNO.equals(orb.getIpOwner()) || form.getIpOrg().equals(orb.getIpOwner())) {
					form.getOrgRoleList().add(orb);
				}
			}
			// Org Function Manager
			OrgFunctionManager ofm = new OrgFunctionManager();

			RefCodeList refCodeList = RefCodeList.getInstance(li);
			// retrieve the long descriptions for function codes
			ArrayList<ReferenceCodeDescBean> functionCodeList = refCodeList.getLongDescriptions(dba, "SECFN");
			Map<String, ReferenceCodeDescBean> functionCodeMap = new HashMap<String, ReferenceCodeDescBean>();
			for (ReferenceCodeDescBean rcdb : functionCodeList) {
				// Keys are upper-cased, and the lookup below upper-cases too, so function codes
				// match regardless of case. Codes that differ only by case share one entry, and
				// the last one wins.
				functionCodeMap.put(rcdb.getRefCode().toUpperCase(), rcdb);
			}
			// now load all functions for the organisation
			ArrayList<OrgFunctionBean> functionList = ofm.selectOrgFunctions(dba, form.getIpPrimaryOrg());
			ReferenceCodeDescBean tempDesc = null;
			OrgFunctionBean functionBean = null;
			Iterator<OrgFunctionBean> it = functionList.iterator();

			while (it.hasNext()) {
				functionBean = it.next();
				tempDesc = functionCodeMap.get(functionBean.getFunctionCode().toUpperCase());
				if (tempDesc == null) {
					// functions without a description are dropped from the list
					logger.debug("No description for function: " + functionBean.getFunctionCode());
					// Removal goes through the iterator so the list can shrink while it is being
					// walked.
					it.remove();
					continue;
				}
				functionBean.setShortDescription(tempDesc.getShortDescription());
				functionBean.setLongDescription(tempDesc.getLongDescription());
				functionBean.setLanguageCode(tempDesc.getLanguageCode());
			}
			// Sort up the functions by short description
			UtilComparator bc = new UtilComparator("ShortDescription");
			bc.setCaseSensitive(false);
			// Sorting happens after the filtering, case-insensitively on the short description
			// copied in above.
			Collections.sort(functionList, bc);
			form.setFunctionList(functionList);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadRoles() completed successfully");
		return null;
	}

	/**
	 * Load a collection of ReportFieldTemplateBean objects against a Map by key
	 * = category code (RefCode)
	 *
	 * @param form
	 * @param orcub
	 * @return
	 */
	public static ActionErrors loadReportFieldTemplatesByRefTypeCode(MIForm form, OrgReferenceCodeComboBean orcub) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadReportFieldTemplatesByRefTypeCode()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			ReportFieldTemplateManager reportFieldTemplateManager = new ReportFieldTemplateManager();
			ReportViewManager reportViewManager = new ReportViewManager();

			// Load the codes for the reference type code selected
			Map<Integer, ReportFieldTemplateBean> templates = reportFieldTemplateManager
					.selectReportFieldTemplatesByRefTypeCode(dba, form.getOrcub().getRefCode());
			form.setRefFieldTemplates(templates);
			Map<Integer, ReportViewBean> views = new HashMap<Integer, ReportViewBean>();
			for (ReportFieldTemplateBean ft : templates.values()) {
				// Find the report view associated with this field template
				ReportViewBean view = reportViewManager.selectReportView(dba, ft.getViewId());
				// Keyed by field template id, not view id. Templates sharing a view each get their
				// own entry, and each costs one select.
				views.put(ft.getFieldTemplateId(), view);
			}
			form.setRefView(views);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodeDesc() completed successfully");
		return null;
	}

	/**
	 * Reloads codes list
	 *
	 * @param form
	 * @param code
	 * @return
	 */
	public static ActionErrors reloadCodes(MIForm form, String code, boolean en, boolean allLang) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering reloadCodes()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcm = new OrgReferenceCodeManager();
			// en loads into codes with no language filter. Otherwise allLang loads every language
			// into allMlCodes, else only the form's language into mlCodes.
			if (en) {
				form.setCodes(orcm.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, code, null, true, null));
			} else {
				if (allLang) {
					form.setAllMlCodes(
							orcm.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, code, null, false, null));
				} else {
					form.setMlCodes(orcm.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, code, null, false,
							form.getLanguage()));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("reloadCodes() completed successfully");
		return null;
	}

	/**
	 * Load organisation reference codes by type
	 *
	 * @param form
	 * @param ipOrg
	 * @param refTypeCode
	 * @return
	 */
	public static ActionErrors loadOrgReferenceCodes(MIForm form, Integer ipOrg, String refTypeCode) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadOrgReferenceCodes()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcDescManager = new OrgReferenceCodeManager();
			OrgReferenceCodeBean org = new OrgReferenceCodeBean();
			org.setIpOrg(ipOrg);
			org.setRefTypeCode(refTypeCode);
			ArrayList<OrgReferenceCodeBean> refCodes = orcDescManager.selectOrgReferenceCodes(dba, org);
			// Check for any duplicate reference codes and repair them
			if (fixDuplicateRefCodes(refCodes, dba)) {
				// re-run query to get the full raw code list
				refCodes = orcDescManager.selectOrgReferenceCodes(dba, org);
				// Trigger a refresh of the reference code and description
				// caches.
				OrgCache cache = OrgCache.getInstance();
				// The cache refresh runs on the same uncommitted dba, before the commit below.
				cache.refreshCache(dba, OrgCache.CacheType.REFCODE);
			}

			form.setOrgReferenceCodeList(refCodes);
			// Commits even when nothing was repaired. If anything above throws, this is skipped
			// and the method returns the load error.
			dba.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodes() completed successfully");
		return null;
	}

	/**
	 * Repairs reference codes that appear more than once in refCodes, writing through the caller's
	 * dba without committing. Each duplicated code is repaired once, at its second occurrence. For
	 * a code listed three times, the first sighting is only recorded, the second triggers the
	 * repair, and the third is skipped via dupeCodes. Returns true if at least one code was
	 * repaired.
	 */
	private static boolean fixDuplicateRefCodes(List<OrgReferenceCodeBean> refCodes, DBAction dba) throws Exception {
		// A hashset to hold all codes and one to hold just the duplicated ones
		Set<String> allCodes = new HashSet<String>();
		Set<String> dupeCodes = new HashSet<String>();

		// Managers
		OrgReferenceCodeManager codeManager = new OrgReferenceCodeManager();
		OrgReferenceCodeDescManager descManager = new OrgReferenceCodeDescManager();

		// Iterate reference codes looking for dupes
		for (OrgReferenceCodeBean orcb : refCodes) {
			// A code counts as a duplicate only once it is already in allCodes, so the first
			// occurrence never triggers a repair.
			if (allCodes.contains(orcb.getRefCode()) && !dupeCodes.contains(orcb.getRefCode())) {
				// This is a duplicate and we havent yet processed this
				// reference code
				// delete the existing bean
				codeManager.deleteOrgReferenceCodebyCode(dba, orcb.getIpOrg(), orcb.getRefTypeCode(),
						orcb.getRefCode());
				// insert the bean again
				codeManager.insertOrgReferenceCode(dba, orcb);

				// retrieve descriptions
				OrgReferenceCodeDescBean orcdb = new OrgReferenceCodeDescBean();
				orcdb.setIpOrg(orcb.getIpOrg());
				orcdb.setRefTypeCode(orcb.getRefTypeCode());
				orcdb.setRefCode(orcb.getRefCode());
				// Descriptions must be read before the delete below, or there would be nothing
				// left to re-insert.
				List<OrgReferenceCodeDescBean> descriptions = descManager.selectOrgReferenceCodeDescs(dba, orcdb);

				// load descriptions into a map by language code
				Map<String, OrgReferenceCodeDescBean> descriptionMap = new HashMap<String, OrgReferenceCodeDescBean>();
				for (OrgReferenceCodeDescBean orcDescBean : descriptions) {
					// Keyed by language code, so duplicate descriptions collapse to the last one
					// read per language. For example, EN, EN and FR rows are re-inserted as one EN
					// row and one FR row.
					descriptionMap.put(orcDescBean.getLanguageCode(), orcDescBean);
				}

				// delete all descriptions for this code
				descManager.deleteOrgReferenceCodeDesc(dba, orcdb);
				// insert the descriptions again, one per language
				for (OrgReferenceCodeDescBean d : descriptionMap.values()) {
					descManager.insertOrgReferenceCodeDesc(dba, d);
				}

				// add this code to the duped code list so we dont repeat with
				// this one
				dupeCodes.add(orcb.getRefCode());

			}
			allCodes.add(orcb.getRefCode());

		}

		// return true if any duplicates were fixed
		return (!dupeCodes.isEmpty());

	}

	/**
	 * Load the reference code combo list for a reference type
	 *
	 * @param form
	 * @param orcdb
	 * @return
	 */
	public static ActionErrors loadOrgReferenceCodeDesc(MIForm form, OrgReferenceCodeComboBean orcdb, boolean m) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadOrgReferenceCodeDesc()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			// The orcdb passed in is stored on the form before loading, so it is kept even if the
			// load fails.
			form.setOrcub(orcdb);
			// Without m, the codes list is filled. With m, mlCodes is filled for the form's
			// language only.
			if (!m) {
				form.setCodes(orcManager.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, orcdb.getRefCode(),
						null, true, null));
			} else {
				form.setMlCodes(orcManager.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, orcdb.getRefCode(),
						null, false, form.getLanguage()));
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodeDesc() completed successfully");
		return null;
	}

	/**
	 * Method to load reference code translations
	 *
	 * @param form
	 * @param orcdb
	 * @return
	 */
	public static ActionErrors loadOrgRefCodeDesc(MIForm form, OrgReferenceCodeComboBean orcdb) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadOrgReferenceCodeDesc()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			form.setOrcub(orcdb);
			form.setRefCodeTranslationList(orcManager.selectOrgRefCodeTranslations(dba, form.getIpOrg(),
					orcdb.getRefCode(), null, orcdb.getRefVersion()));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodeDesc() completed successfully");
		return null;
	}

	/**
	 * Method to load reference code name translations
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors loadRefCodeNameTranslations(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadRefCodeNameTranslations()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			form.setRefCodeNames(orcManager.selectOrgRefCodeTranslations(dba, form.getIpOrg(), form.getRefCodeType(),
					form.getRefCodeName(), form.getRefCodeVersion()));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadRefCodeNameTranslations() completed successfully");
		return null;
	}

	/**
	 * Method to save reference code name translations
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors saveRefCodeNameTranslations(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering saveRefCodeNameTranslations()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			OrgReferenceCodeDescBean dbDesc = null;
			for (OrgReferenceCodeDescBean bean : form.getRefCodeNames()) {
				// Looks up the stored row for this language using the form's org, name, type and
				// version.
				dbDesc = orcManager.selectOrgRefCodeDesc(dba, form.getIpOrg(), form.getRefCodeName(),
						form.getRefCodeType(), form.getRefCodeVersion(), bean.getLanguageCode());
				if (dbDesc == null) {
					// Insert
					orcManager.insertReferenceCodeDesc(dba, bean);
				} else {
					// Update
					dbDesc.setShortDescription(bean.getShortDescription());
					dbDesc.setLongDescription(bean.getLongDescription());
					orcManager.updateReferenceCodeDesc(dba, dbDesc);
				}
			}
			// The cache is refreshed only after the commit. A failure in the refresh still returns
			// the error, although the descriptions are already saved.
			dba.commit();
			OrgCache cache = OrgCache.getInstance();
			cache.refreshCache(dba, OrgCache.CacheType.REFCODE);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("saveRefCodeNameTranslations() completed successfully");
		return null;
	}

	/**
	 * Method to delete a record
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors deleteRefCode(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering saveRefCodeNameTranslations()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();

			int count = 0;
			// The code rows and their descriptions are deleted on one dba, and the counts are
			// summed.
			count += orcManager.deleteOrgReferenceCode(dba,
					new OrgReferenceCodeBean(form.getIpOrg(), form.getRefCodeType(), form.getRefCodeVersion(),
							form.getRefCodeName(), null, null, null, null, null));
			count += orcManager.deleteOrgReferenceCodeDesc(dba, new OrgReferenceCodeDescBean(form.getIpOrg(),
					form.getRefCodeType(), form.getRefCodeVersion(), null, form.getRefCodeName(), null, null, null));

			// Commits only if at least one row of either kind was deleted. With nothing deleted,
			// no commit is issued.
			if (count > 0) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2, e2);
			}
		}
		logger.debug("saveRefCodeNameTranslations() completed successfully");
		return null;
	}

	/**
	 * Clones the AccessClassList into a new instance for Role
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors cloneRoleAccessClassLists(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering cloneRoleAccessClassLists()");
		try {
			dba = new DBAction();
			AccessClassListManager aclManager = new AccessClassListManager();
			AccessClassListBean aclb = new AccessClassListBean();
			aclb.setIpOrg(form.getOrb().getIpOrg());
			aclb.setRoleCode(form.getOrb().getRoleCode());
			// Reads the access class lists of the role in form.getOrb().
			ArrayList<AccessClassListBean> as = aclManager.selectAccessClassLists(dba, aclb);
			// For each accessClassListBean remove the role code
			for (AccessClassListBean a : as) {
				// The role code is cleared so the lists can be saved against a different role.
				// Nothing is written to the database here.
				a.setRoleCode(null);
			}
			form.setAclList(as);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("closeRoleAccessClassLists() completed successfully");
		return null;
	}

	/**
	 * Load role data
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors loadRole(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadRole()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			OrgReferenceCodeDescManager orcDescManager = new OrgReferenceCodeDescManager();
			AccessClassListManager aclm = new AccessClassListManager();
			OrgRoleActionManager oram = new OrgRoleActionManager();

			OrgReferenceCodeDescBean rordb = new OrgReferenceCodeDescBean();
			rordb.setIpOrg(form.getOrb().getIpOrg());
			rordb.setRefTypeCode("ROLE");
			rordb.setRefCode(form.getOrb().getRoleCode());
			// The role's description is read in EN only, whatever the form's language.
			rordb.setLanguageCode("EN");
			// Get the descriptions for the role
			OrgReferenceCodeDescBean o = orcDescManager.selectOrgReferenceCodeDesc(dba, rordb);

			form.setRefShortDesc(o.getShortDescription());
			form.setRefLongDesc(o.getLongDescription());
			AccessClassListBean aclb = new AccessClassListBean();
			aclb.setIpOrg(form.getOrb().getIpOrg());
			aclb.setRoleCode(form.getOrb().getRoleCode());
			form.setAclList(aclm.selectAccessClassLists(dba, aclb));
			// The null last argument is passed through to the manager as it stands.
			form.setOrgRoleActionList(oram.selectOrgRoleActions(dba, form.getOrb().getIpOrg(),
					form.getOrb().getRoleCode(), null));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadRoles() completed successfully");
		return null;
	}

    /**
     * Validate that the changes to the role don't breach the license
     * 
     * @param roleCode The current role to check
     * @param wChecked Has writers flag been ticked
     * @param cChecked Has consumers flag been ticked
     * @param dChecked Has dashboard flag been ticked
     * @param nChecked Has named user flag been ticked
     * 
     * @return The errors (null if no errors)
     */
    public static ActionErrors validateRole(String roleCode, boolean wChecked, boolean cChecked, boolean dChecked, boolean nChecked) {
        // Returns null when the change stays within the licence, an error list when it breaches
        // it, and a save error if any step throws.
        logger.debug("Validating Role (" + roleCode + ") doesn't breach licence.");

        ActionErrors errors = new ActionErrors();

        DBAction act = null;
        ArrayList roles = null;
        try {
            OrgCache oc = OrgCache.getInstance();
            act = new DBAction();
            LicenseManager lm = LicenseManager.getInstance(act);

            StaffMemberRoleManager sMgr = new StaffMemberRoleManager();
            EventManager eMgr = new EventManager();

            // Build up a list of WRITER roles across all the companies you can access
            logger.debug("Building roles tree.");
            ArrayList orgs = sMgr.selectLoginOrgs(act);
            Iterator orgIT = null;
            Integer orgId = null;
            Iterator roleIT = null;
            RefCodeUtilBean rcub = null;
            Iterator roleObsIT = null;
            int consumers = 0;
            int writers = 0;
            int dashboard = 0;
            int nameduser = 0;
            TreeMap roleWriters = new TreeMap();
            Integer userOrg = Const.UNO;
            orgIT = orgs.iterator();
            while (orgIT.hasNext()) {
                orgId = (Integer) orgIT.next();
                roles = (ArrayList) oc.getOrgRoles(orgId);
                roleIT = roles.iterator();
                while (roleIT.hasNext()) {
                    rcub = (RefCodeUtilBean) roleIT.next();
                    // The role being edited is left out of the current totals, because its users
                    // are added back below only for the flags now ticked. userOrg keeps Const.UNO
                    // if no login org has this role.
                    if (rcub.getValue2().equals(roleCode)) {
                        userOrg = orgId;
                        continue;
                    }
                    ArrayList roleData = oc.getOrgRoleFunctions(orgId, rcub.getValue2());
                    if (roleData == null) {
                        roleData = new ArrayList();
                    }
                    roleObsIT = roleData.iterator();
                    while (roleObsIT.hasNext()) {
                        AccessClassListBean aclb = (AccessClassListBean) roleObsIT.next();
                        // MIREPORT with an access level containing C or U counts as WRITER; any
                        // other MIREPORT level counts as CONSUMER. put replaces, so when a role
                        // has several MIREPORT entries the last one decides.
                        if (aclb.getFunctionName().equals("MIREPORT") && (aclb.getAccessLevelCode().contains("C") || aclb.getAccessLevelCode().contains("U"))) {
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2(), "WRITER");
                        } else if (aclb.getFunctionName().equals("MIREPORT")) {
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2(), "CONSUMER");
                        }
                        if (aclb.getFunctionName().equals("REPORTDASHBOARD")) {
                            // The _DASH and _NAMEDUSER suffixes give each role its own keys, so
                            // one role can be counted as a writer or consumer and also as a
                            // dashboard or named user.
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2() + "_DASH", "DASHBOARD");
                        }
                        if (aclb.getFunctionName().equals("NAMEDUSER")) {
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2() + "_NAMEDUSER", "NAMEDUSER");
                        }
                    }
                }
            }

            // Iterate through the writer tree branches.
            String tree = null;
            String role = null;
            ArrayList users = null;
            Iterator wrIT = roleWriters.keySet().iterator();
            Iterator userIT = null;
            StaffMemberRoleBean smrb = null;
            String userEmail = null;
            String mode = null;
            users = new ArrayList();
            while (wrIT.hasNext()) {
                tree = (String) wrIT.next();
                // Keys have the form "org|role[suffix]". For example, "12|ADMIN_DASH" gives orgId
                // 12 and role "ADMIN_DASH", which the step below trims to "ADMIN".
                int pos = tree.indexOf("|");
                orgId = new Integer(tree.substring(0, pos));
                role = tree.substring(pos + 1);
                mode = (String) roleWriters.get(tree);

                logger.debug("Org: " + orgId + " Role: " + role);

                if (role.endsWith("_DASH")) {
                    // 5 is the length of "_DASH" and 10 is the length of "_NAMEDUSER". The bare
                    // role code is needed to look up its users.
                    role = role.substring(0, role.length() - 5);
                } else if (role.endsWith("_NAMEDUSER")) {
                    role = role.substring(0, role.length() - 10);
                }
                users = sMgr.selectActiveCurrentStaffMemberRoles(act, orgId, role);
                if (mode.equals("WRITER")) {
                    writers = writers + users.size();
                } else if (mode.equals("CONSUMER")) {
                    consumers = consumers + users.size();
                } else if (mode.equals("DASHBOARD")) {
                    dashboard = dashboard + users.size();
                } else if (mode.equals("NAMEDUSER")) {
                    nameduser = nameduser + users.size();
                }
                smrb = null;
            }

            // Work out if the new roles would breach the licence.
            users = sMgr.selectActiveCurrentStaffMemberRoles(act, userOrg, roleCode);
            boolean fail = false;
            logger.debug("Current: Writers: " + writers + " Consumers: " + consumers + " Dashboards: " + dashboard + " Named Users: " + nameduser);
            // Each total grows by the edited role's active users only where the matching flag is
            // ticked.
            writers = wChecked ? writers + users.size() : writers;
            consumers = cChecked ? consumers + users.size() : consumers;
            dashboard = dChecked ? dashboard + users.size() : dashboard;
            nameduser = nChecked ? nameduser + users.size() : nameduser;
            logger.debug("New:     Writers: " + writers + " Consumers: " + consumers + " Dashboards: " + dashboard + " Named Users: " + nameduser);
            if (wChecked) {
                // A feature value that is not numeric throws NumberFormatException, which lands in
                // the catch and returns error.process.save.
                if (writers > new Integer(LicenceControl.getInstance().getFeature("Writers")).intValue()) {
                    fail = true;
                }
            } else if (cChecked) {
                if (consumers > LicenceControl.getInstance().getLicenceConsumers()) {
                    fail = true;
                }
            }

            if (dChecked) {
                if (dashboard > new Integer(LicenceControl.getInstance().getFeature("Dashboard")).intValue()) {
                    fail = true;
                }
            }

            if (nChecked) {
                if (nameduser > new Integer(LicenceControl.getInstance().getFeature("NamedUsers")).intValue()) {
                    fail = true;
                }
            }

            if (!fail) {
                return null;
            } else {
                logger.debug("Modified Role breaches Licence...");
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.role"));
                return errors;
            }

        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }
    }

    /**
     * Save a role (in a transaction)
     * 
     * @param role The role to save
     * @param shortDesc The users description
     * @param longDesc The decision makers description
     * @param reports The security setting for this role
     * @param privRoles The Private Role properties for this role
     * @param roles The role list (to avoid reloading)
     * @param sb The session bean
     * 
     * @return Any errors
     */
    public static ActionErrors saveRole(OrgRoleBean role, String shortDesc, String longDesc, ArrayList<AccessClassListBean> reports, ArrayList<OrgRoleActionBean> privRoles,
            ArrayList<OrgRoleBean> roles, SessionBean sb) {

        ActionErrors errors = null;
        DBAction act = null;
        logger.debug("Entering saveRole()");

        try {
            act = new DBAction();
            OrgCache oc = OrgCache.getInstance();
            OrgRoleManager orMgr = new OrgRoleManager();
            OrgReferenceCodeDescManager ordcdMgr = new OrgReferenceCodeDescManager();
            AccessClassListManager aclMgr = new AccessClassListManager();
            OrgRoleActionManager oraMgr = new OrgRoleActionManager();

            // Save the role.
            AccessClassListBean aclb = null;
            OrgReferenceCodeDescBean ordcdb = null;
            String evencd = "UPDATEROLE";
            // 0 and 1 update an existing role, and 2 inserts a new one under a code generated from
            // the descriptions. Any other status saves nothing to the role itself but still
            // rewrites its security and properties.
            switch (role.getEBChangeStat()) {
                case EntityBean.EBC_UNCHANGED:
                case EntityBean.EBC_UPDATE:
                    ordcdb = new OrgReferenceCodeDescBean();
                    ordcdb.setIpOrg(role.getIpOrg());
                    ordcdb.setRefTypeCode("ROLE");
                    ordcdb.setRefCode(role.getRoleCode());
                    ordcdb.setLanguageCode("EN");
                    ordcdb = ordcdMgr.selectOrgReferenceCodeDesc(act, ordcdb);
                    ordcdb.setShortDescription(shortDesc);
                    ordcdb.setLongDescription(longDesc);
                    // The description row is written only when the bean reports status 1.
                    if (ordcdb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                        ordcdMgr.updateOrgReferenceCodeDesc(act, ordcdb);
                    }
                    orMgr.updateOrgRole(act, role);
                    break;
                case EntityBean.EBC_INSERT:
                    role.setRoleCode(OrgRefCodeProcess.createOrgRefCode(act, role.getIpOrg(), null, "ROLE", shortDesc, longDesc));
                    orMgr.insertOrgRole(act, role);
                    evencd = "CREATEROLE";
                    break;
            }
            role.resetEBChangeStat();

            // Save the security.
            aclb = new AccessClassListBean();
            aclb.setIpOrg(role.getIpOrg());
            aclb.setRoleCode(role.getRoleCode());
            // Security is replaced wholesale. All entries for the role are deleted first, then the
            // given list is inserted with sequence numbers 1..n. An empty list leaves the role
            // with no entries, and a null list throws and returns a save error.
            aclMgr.deleteAccessClassLists(act, aclb);

            for (int x = 0; x < reports.size(); x++) {
                aclb = reports.get(x);
                aclb.setIpOrg(role.getIpOrg());
                aclb.setRoleCode(role.getRoleCode());
                aclb.setACLSeqNbr(new Integer(x + 1));
                aclb.setSortOrder(Const.ZERO);
                aclMgr.insertAccessClassList(act, aclb);
            }

            // Create Auditing
            EventCreation evec = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
            EventBean eb = new EventBean();
            eb.setEventTypeCode("ROLEADMIN");
            eb.setEventCode(evencd);
            eb.setIpSource(sb.getPrsnBean().getIpPerson());
            eb.setEventData("Role=" + role.getRoleCode());
            eb.setUnitId(role.getIpOrg());
            eb.setSessionId(sb.getRemoteHost());
            evec.createEvent(act, eb);

            // Ensure there is only ONE default role in the context of a company...
            ArrayList corpRoles = new ArrayList();
            boolean corpDefaultFound = false;

            // A role list passed by the caller is used as is. Only a null or empty list causes a
            // reload.
            if (roles == null || roles.size() == 0) {
                loadAllRoles(act, corpRoles);
            } else {
                corpRoles = roles;
            }

            // The rule kept here is that a company has exactly one default role. If this role is
            // not the default and no other role is, this role is made the default.
            if (role.getDefaultFlag() == null || role.getDefaultFlag() == false) {
                // Check if there is another role that is default
                OrgRoleBean rb;
                for (int x = 0; x < corpRoles.size(); x++) {
                    rb = (OrgRoleBean) corpRoles.get(x);
                    if (!rb.getRoleCode().equals(role.getRoleCode())) {
                        if (rb.getDefaultFlag() != null && rb.getDefaultFlag()) {
                            corpDefaultFound = true;
                            break;
                        }
                    }
                }
                if (!corpDefaultFound) { // No Default Found
                    role.setDefaultFlag(Boolean.TRUE);
                    orMgr.updateOrgRole(act, role);
                    role.resetEBChangeStat();
                }

            } else { // Turn off Default flag on other roles
                OrgRoleBean rb;
                for (int x = 0; x < corpRoles.size(); x++) {
                    rb = (OrgRoleBean) corpRoles.get(x);
                    if (!rb.getRoleCode().equals(role.getRoleCode())) {
                        // Only roles with no owner, or with the same owner as this role, lose
                        // their default flag. Roles owned by someone else keep theirs.
                        if (!((rb.getIpOwner() != null) && (!rb.getIpOwner().equals(role.getIpOwner())))) {
                            rb.setDefaultFlag(Boolean.FALSE);
                            if (rb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                                orMgr.updateOrgRole(act, rb);
                                rb.resetEBChangeStat();
                            }
                        }
                    }
                }
            }

            // The guest flag is exclusive across the whole list, regardless of owner.
            if (role.getGuestFlag() != null && role.getGuestFlag()) {
                OrgRoleBean rb;
                for (int x = 0; x < corpRoles.size(); x++) {
                    rb = (OrgRoleBean) corpRoles.get(x);
                    if (!rb.getRoleCode().equals(role.getRoleCode())) {
                        rb.setGuestFlag(Boolean.FALSE);
                        if (rb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                            orMgr.updateOrgRole(act, rb);
                            rb.resetEBChangeStat();
                        }
                    }
                }
            }

            // Save properties
            oraMgr.deleteOrgRoleActions(act, role.getIpOrg(), role.getRoleCode(), "RPTLISTCOLUMN");
            oraMgr.deleteOrgRoleActions(act, role.getIpOrg(), role.getRoleCode(), "HELP");
            if (privRoles != null) {
                for (Iterator it = privRoles.iterator(); it.hasNext();) {
                    OrgRoleActionBean orab = (OrgRoleActionBean) it.next();
                    oraMgr.insertOrgRoleAction(act, orab);
                }
            }

            act.commit();
            act.disconnect();
            // act is set to null so the finally block does not disconnect it a second time.
            act = null;

            // Now update the cache
            ArrayList cacheTypes = new ArrayList();
            cacheTypes.add(OrgCache.CacheType.REFCODE);
            cacheTypes.add(OrgCache.CacheType.ROLEFN);
            // The cache is refreshed only after commit. If the refresh throws, the method returns
            // a save error even though the data is already committed.
            OrgCache.getInstance().refreshCaches(cacheTypes);

        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }

        }

        logger.debug("saveRole() completed successfully");
        return null;
    }

    /**
     * Pre-delete check on roles before deleting (in a transaction)
     * 
     * @param form The MI Admin form
     * 
     * @return Any errors
     */
    public static ActionErrors preDeleteRoles(MIForm form) {
        ActionErrors errors = null;
        DBAction act = null;
        logger.debug("Entering preDeleteRoles()");

        try {
            act = new DBAction();
            StaffMemberRoleManager smrMgr = new StaffMemberRoleManager();
            Map map = smrMgr.selectCurrentRoleCount(act, form.getIpPrimaryOrg());
            // getDefaultRole opens its own connection and returns null on failure, so
            // "defaultRole" may be null.
            map.put("defaultRole", getDefaultRole(form.getIpPrimaryOrg()));
            form.setResultMap(map);
        } catch (Exception ex) {
            logger.error("Error: " + ex);
            ex.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        logger.debug("preDeleteRoles() completed successfully");
        return null;

    }

    /**
     * Deletes roles (in a transaction)
     * 
     * @param act The DBAction
     * @param roles The roles to delete
     * @param sb The session bean
     * 
     * @return Any errors
     */
    public static ActionErrors deleteRoles(DBAction act, ArrayList<OrgRoleBean> roles, SessionBean sb) {
        ActionErrors errors = null;
        // A DBAction passed in by the caller means the caller owns the transaction. In that case
        // this method neither commits nor disconnects, and on error the work is left for the
        // caller to handle.
        boolean big = act != null;
        logger.debug("Entering deleteRoles()");

        try {
            if (!big) {
                act = new DBAction();
            }
            EventCreation evec = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
            StaffMemberRoleManager  smrMgr = new StaffMemberRoleManager();
            AccessClassListManager  aclMgr = new AccessClassListManager();
            OrgRoleManager          orMgr  = new OrgRoleManager();

            StaffMemberRoleBean     smrb   = null;
            OrgRoleBean             role   = null;
            Iterator                it     = null;
            ArrayList               users  = null;
            List                    rCodes = new ArrayList();
            EventBean               eb     = null;
            String                  rCode  = null;

            // All codes being deleted are gathered first so a replacement default is never one of
            // the roles in this same batch.
            for (Iterator pit = roles.iterator(); pit.hasNext(); ) {
                rCodes.add(((OrgRoleBean) pit.next()).getRoleCode());
            }

            for (Iterator pit = roles.iterator(); pit.hasNext(); ) {
                role = (OrgRoleBean)pit.next();

                // The owner-specific default is tried first. If it is also being deleted, or there
                // is none, the org-wide default (null owner) is used instead.
                rCode = getDefaultRole(role.getIpOrg(), role.getIpOwner());
                if (rCodes.contains(rCode)) {
                    rCode = null;
                }
                if(rCode == null){
                    rCode = getDefaultRole(role.getIpOrg());
                }

                // 1. Change the users role.
                StaffMemberRoleBean sfrl = new StaffMemberRoleBean();
                sfrl.setRoleCode(role.getRoleCode());
                users = (ArrayList) smrMgr.selectStaffMemberRoles(act, sfrl);
                it = users.iterator();
                while (it.hasNext()) {
                    smrb = (StaffMemberRoleBean) it.next();
                    changeUserRole(act, sb.getOrgBean().getIpOrg(), role.getIpOrg(), smrb.getIpEmployee(), rCode);
                }

                // 2. Delete Security
                AccessClassListBean aclb = new AccessClassListBean();
                aclb.setIpOrg(role.getIpOrg());
                aclb.setRoleCode(role.getRoleCode());
                aclMgr.deleteAccessClassLists(act, aclb);

                // 3. Delete Role Code
                OrgRefCodeProcess.deleteOrgRefCode(act, role.getIpOrg(), "ROLE", role.getRoleCode());

                // 4. Delete role
                orMgr.deleteOrgRole(act, role);

                eb = new EventBean();
                eb.setEventTypeCode("ROLEADMIN");
                eb.setEventCode("DELETEROLE");
                eb.setIpSource(sb.getPrsnBean().getIpPerson());
                eb.setEventData("Role=" + role.getRoleCode());
                eb.setUnitId(role.getIpOrg());
                eb.setSessionId(sb.getRemoteHost());
                evec.createEvent(act, eb);
            }

            // Now update the cache
            ArrayList cacheTypes = new ArrayList();
            cacheTypes.add(OrgCache.CacheType.REFCODE);
            cacheTypes.add(OrgCache.CacheType.ROLEFN);
            // The cache is refreshed through the same act. In standalone mode this happens before
            // the commit.
            OrgCache.getInstance().refreshCaches(act, cacheTypes);

            if (!big) {
                act.commit();
            }

        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();
            errors = new ActionErrors();

            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (!big && act != null){
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }
        logger.debug("deleteRoles() completed successfully");
        return null;
    }


    /**
     * Get The default role for an company.
     * 
     * @param ipOrg The ipOrg to run the query for
     *
     * @return The default role for the current org
     */
    public static String getDefaultRole(Integer ipOrg) {
        // A null owner asks for the company-wide default.
        return getDefaultRole(ipOrg, null);
    }

    /**
     * Get The default role for an company.
     * 
     * @param ipOrg The ipOrg to run the query for
     * @param ipOwner The ipOwner to run the query for
     *
     * @return The default role for the current org
     */
    public static String getDefaultRole(Integer ipOrg, Integer ipOwner) {
        DBAction act = null;
        logger.debug("Entering loadDefaultRole()");
        String role = null;

        try {
            act = new DBAction();
            OrgRoleManager orMgr = new OrgRoleManager();
            // This runs on its own DBAction, apart from any transaction the caller holds.
            role = orMgr.selectDefaultOrgRole(act, ipOrg, ipOwner);
        } catch (Exception ex) {
            logger.error("Error: " + ex);
            ex.printStackTrace();
            // null is returned both when no default exists and when the lookup fails.
            return null;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }

        }
        logger.debug("loadDefaultRole() completed successfully");
        return role;
    }

    /**
     * This method tests the source connection when editing the source
     * 
     * @param srcId The source to test
     * 
     * @return Any errors
     */
    public static ActionErrors testSourceConnection(Integer srcId) {
        ActionErrors errors = null;
        DBAction act = null;
        logger.debug("Entering testSourceConnection()");

        try {
            // The DBAction is opened against the source given by srcId, so connecting to it is
            // part of the test.
            act = new DBAction(null, srcId, "Testing Source Connection", false);
            // Listing the tables of type "TABLE" acts only as a probe, and the result is
            // discarded.
            DBUtil.getTables(act, null, null, null, new String[]{"TABLE"}, null);
        } catch(ActionErrorsException ex) {
            // Errors already prepared by the connection layer are passed through unchanged. Any
            // other exception is reported as a failed connection.
            return ex.getErrors();
        
        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.connection.failed"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }
        logger.debug("testSourceConnection() completed successfully");
        return null;
    }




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
		myActionErrors = saveLongConfigData(aForm, sb);
		if (myActionErrors != null) {
			return myActionErrors;
		}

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
					configBean = exMap.get(configurationParameter.getConfigCode());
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
						configBean.setEBChangeStat(EntityBean.EBC_DELETE);

					// The password is encrypted only after the empty check above, so a blank
					// password is deleted rather than stored encrypted.
					if ("PDFSECUREDEFAULTPASSWORD".equals(configBean.getConfigCode()) && configBean.getConfigData() != null && !"".equals(configBean.getConfigData())) {
						configBean.setConfigData(encryptPDFPassword(configBean.getConfigData()));
					}

					// Status 1 updates, 2 inserts and 3 deletes. Any other status writes nothing
					// for this parameter.
					switch (configBean.getEBChangeStat()) {
						case EntityBean.EBC_UPDATE:
							ourConfigurationManager.updateConfiguration(dba, configBean);
							break;
						case EntityBean.EBC_INSERT:
							ourConfigurationManager.insertConfiguration(dba, configBean);
							break;
						case EntityBean.EBC_DELETE:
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
				if (orgDisp.getEBChangeStat() == EntityBean.EBC_UPDATE) {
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
				customBean.setConfigData(aForm.getCustomConfigMap().get(key));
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

	/**
	 * saves the client configuration data to the database
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors contains errors if there were problems
	 */
	public static ActionErrors saveClientConfigData(MIForm form, SessionBean sessionBean)
	{
		// Applies the form's SYSTEM parameter values to every org whose id is ticked in chk. The
		// current rows are read per org, so existing codes are updated and new ones inserted. A
		// null chk or a non-numeric entry throws inside the try and is returned as the save error.
		// Returns null on success.
		DBAction dba = null;

		logger.debug("Entering saveClientConfigData()");

		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			ConfigurationBean configurationSearchBean;
			ConfigurationBean configurationBean;
			ArrayList<ConfigurationBean> configurationBeans;
			Integer ipOrg;
			Map<String, ConfigurationBean> configCodeMap;
			String[] chk = form.getChk();
			for (String chk1 : chk)
			{
				//cycle through each of the selected clients and save all parameters for this client
				ipOrg = Integer.valueOf(chk1);

				//get current parameters from database
				configurationSearchBean = new ConfigurationBean();
				configurationSearchBean.setIpOrg(ipOrg);
				configurationSearchBean.setConfigTypeCode("SYSTEM");
				// Rebuilt for each org so one org's stored rows never take part in another org's
				// merge.
				configCodeMap = new HashMap<String, ConfigurationBean>();
				configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
				for (ConfigurationBean configurationBean1 : configurationBeans)
				{
					configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
				}

				//merge parameters from form with current
				for (OrgCache.ConfigurationParameter parameter : form.getParameterList())
				{
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					if (configurationBean == null)
					{
						// A code with no stored row and no form entry is left alone rather than
						// inserted as an empty row.
						if (!form.getConfigMap().containsKey(parameter.getConfigCode()))
						{
							//if its not in the map don't attempt to add it
							continue;
						}
						configurationBean = new ConfigurationBean();
						configurationBean.setIpOrg(ipOrg);
						configurationBean.setConfigTypeCode("SYSTEM");
						configurationBean.setConfigCode(parameter.getConfigCode());
					}
					Object val = form.getConfigMap().get(parameter.getConfigCode());
					String configData = val == null ? null : val.toString();
					configurationBean.setConfigData(configData);
					// Null, empty and whitespace-only values all mark the row for deletion, so a
					// blank field removes the stored value.
					if (configData == null || configData.trim().length() == 0)
					{
						//delete if empty
						configurationBean.setEBChangeStat(EntityBean.EBC_DELETE);
					}

					//the default PDF password is stored encrypted
					if ("PDFSECUREDEFAULTPASSWORD".equals(configurationBean.getConfigCode())
							&& configurationBean.getConfigData() != null && !"".equals(configurationBean.getConfigData()))
					{
						// The check above skips null and "", so only non-empty passwords are
						// encrypted. The stored value is the encrypted text, which
						// getChangedConfig decrypts before comparing.
						configurationBean.setConfigData(MIAdminProcess.encryptPDFPassword(configurationBean.getConfigData()));
					}

					//check if this parameter has been changed, and if so update
					switch (configurationBean.getEBChangeStat())
					{
						// Status 1 updates, 2 inserts and 3 deletes. Any other status writes
						// nothing for this code.
						case EntityBean.EBC_UPDATE:
							configurationManager.updateConfiguration(dba, configurationBean);
							break;
						case EntityBean.EBC_INSERT:
							configurationManager.insertConfiguration(dba, configurationBean);
							break;
						case EntityBean.EBC_DELETE:
							configurationManager.deleteConfiguration(dba, configurationBean);
							break;
					}
				}

				//add event
				MIReportProcess.createEvent(dba, "REPORTADMIN",
						"UPDATECONFIG", new HashMap<String, Object>(), sessionBean.getPrsnBean()
								.getIpPerson(), null, ipOrg, sessionBean.getRemoteHost(), null);
			}

			//everything worked fine, commit the transaction
			dba.commit();
			// Nulled after disconnecting so the finally block does not disconnect a second time.
			dba.disconnect();
			dba = null;

			//update the caches
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
			// Re-read after the commit so the session sees the saved parameters. It uses the
			// session's search org, whichever orgs were ticked.
			sessionBean.setMultilanguage(TranslationProcess.getMultiLanguage(sessionBean.getPersonSearchIpOrg()));
		}
		catch (Exception e)
		{
			// Any failure skips the commit and the cache refresh, and the caller only gets the
			// generic save error.
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveClientConfigData() completed successfully");
		return null;
	}
	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @param configMapOverride
	 * @param customConfigMapOverride
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedConfig(MIForm form, Map<String, Object> configMapOverride,
			Map<String, Object> customConfigMapOverride) throws ActionErrorsException
	{
		// Lists CONFIGURATION_TABLE parameters whose submitted value differs from the stored one,
		// or from the code's default when no row exists. Values in configMapOverride take
		// precedence over the form's config map. customConfigMapOverride is only passed on to
		// checkLongConfigChange.
		DBAction dba = null;
		logger.debug("Entering getChangedConfig()");
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();
			new OrganisationManager();
			List<OrgCache.ConfigurationParameter> typedParameters;
			String configCode;

			//get all the parameters for the current org
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(form.getIpOrg());
			configurationSearchBean.setConfigTypeCode("SYSTEM");
			Map<String, ConfigurationBean> configCodeMap = new HashMap<String, ConfigurationBean>();
			ConfigurationBean configurationBean;

			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
			for (ConfigurationBean configurationBean1 : configurationBeans)
			{
				configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
			}
			typedParameters = new ArrayList<OrgCache.ConfigurationParameter>();

			//FIND ALL THE SYSTEM PARAMETERS FOR THE CURRENT CLIENT
			Object configMapValue;
			for (OrgCache.ConfigurationParameter parameter : OrgCache.CONFIGURATION_TABLE)
			{
				// Primary-only parameters are skipped for any org other than the form's primary
				// org, so they never count as changed there.
				if (!form.getIpPrimaryOrg().equals(form.getIpOrg())
						&& parameter.getOrgType() == OrgCache.ParameterOrgType.PRIMARY)
				{
					//don't display primary client only parameter
					continue;
				}
				else if (form.getLongConfigCodes().containsKey(parameter.getConfigCode()))
				{
					//process for long parameters
					checkLongConfigChange(form, typedParameters, parameter, configMapOverride, customConfigMapOverride);
				}
				else
				{
					configCode = null;

					//get value from config table
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					// With no row, the default is the baseline. When a row exists, its data
					// replaces that baseline below.
					if (configurationBean == null || configurationBean.getConfigData() == null)
					{
						configCode = ConfigurationProcess.getDefaultValueForConfigCode(parameter.getConfigCode());
					}
					if (configurationBean != null)
					{
						// The stored password is encrypted, so it is decrypted before being
						// compared with the plain form value. If decryption throws for non-null
						// stored data, the baseline stays null and becomes "" below.
						if ("PDFSECUREDEFAULTPASSWORD".equals(configurationBean.getConfigCode()))
						{
							try
							{
								configCode = MIAdminProcess.decryptPDFPassword(configurationBean.getConfigData());
							}
							catch (Exception e)
							{
								//Don't really care here
							}
						}
						else
						{
							configCode = configurationBean.getConfigData();
						}
					}

					// Normalised so the equals below never sees null. A missing value and an empty
					// one therefore compare the same.
					if (configCode == null)
					{
						configCode = "";
					}

					//if form value is different to current then this needs saving
					if (configMapOverride != null && configMapOverride.containsKey(parameter.getConfigCode()))
					{
						//these have been edited by the process and need to be checked against the configcode
						configMapValue = configMapOverride.get(parameter.getConfigCode());
					}
					else
					{
						configMapValue = form.getConfigMap().get(parameter.getConfigCode());
					}

					// A null value, meaning absent from both maps or mapped to null in the
					// override, never counts as a change. Otherwise the comparison is by toString,
					// so an Integer 5 matches a stored "5".
					if (configMapValue != null && !configCode.equals(configMapValue.toString()))
					{
						typedParameters.add(parameter);
					}

				}
			}
			return typedParameters;
		}
		catch (Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}

	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedConfig(MIForm form) throws ActionErrorsException
	{
		// Same as the three-argument form with no overrides.
		return MIAdminProcess.getChangedConfig(form, null, null);
	}

	/**
	 * returns true if the user has changed the configuration for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasConfigChanged(MIForm form) throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedConfig(form).isEmpty();
	}
	/**
	 * returns true if the user has changed the configuration for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasConfigChanged(MIForm form, Map<String, Object> configMapOverride, Map<String, Object> customConfigMapOverride)
			throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedConfig(form, configMapOverride, customConfigMapOverride).isEmpty();
	}
	/**
	 * returns true if the user has changed the custom config for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasCustomConfigMapChanged(MIForm form) throws ActionErrorsException
	{
		// Compares the org's stored CUSTOM rows with the form's custom config map as whole maps.
		// An added, removed or altered key all count as a change.
		DBAction dba = null;
		logger.debug("Entering getChangedConfig()");
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			//get current saved config
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(form.getIpOrg());
			configurationSearchBean.setConfigTypeCode("CUSTOM");
			Map<String, Object> currentConfig = new HashMap<String, Object>();
			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba,
					configurationSearchBean);
			for (ConfigurationBean configurationBean : configurationBeans)
			{
				currentConfig.put(configurationBean.getConfigCode(), configurationBean.getConfigData());
			}

			//compare current saved config with this new config
			Map<String, Object> newConfig = new HashMap<String, Object>();
			// Map.equals compares values with equals, so a form value must be a String equal to
			// the stored data to match. A non-String value, such as an Integer, never equals the
			// stored text. A null custom config map throws and is reported as the load error.
			newConfig.putAll(form.getCustomConfigMap());
			return !currentConfig.equals(newConfig);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}
	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @param configMapOverride
	 * @param customConfigMapOverride
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedReportStyles(MIForm form, Map<String, Object> configMapOverride,
			Map<String, Object> customConfigMapOverride) throws ActionErrorsException
	{
		// Same check as getChangedConfig but over REPORT_STYLES_TABLE. There is no password
		// decryption here, and JS header values are converted before comparing.
		DBAction dba = null;
		logger.debug("Entering getChangedReportStyles()");
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();
			new OrganisationManager();
			List<OrgCache.ConfigurationParameter> typedParameters;
			String configCode;

			//get all the parameters for the current org
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(form.getIpOrg());
			configurationSearchBean.setConfigTypeCode("SYSTEM");
			Map<String, ConfigurationBean> configCodeMap = new HashMap<String, ConfigurationBean>();
			ConfigurationBean configurationBean;

			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
			for (ConfigurationBean configurationBean1 : configurationBeans)
			{
				configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
			}
			typedParameters = new ArrayList<OrgCache.ConfigurationParameter>();

			//FIND ALL THE REPORT STYLE PARAMETERS FOR THE CURRENT CLIENT
			Object configMapValue;
			for (OrgCache.ConfigurationParameter parameter : OrgCache.REPORT_STYLES_TABLE)
			{
				if (!form.getIpPrimaryOrg().equals(form.getIpOrg())
						&& parameter.getOrgType() == OrgCache.ParameterOrgType.PRIMARY)
				{
					//don't display primary client only parameter
					continue;
				}
				else if (form.getLongConfigCodes().containsKey(parameter.getConfigCode()))
				{
					//process for long parameters
					checkLongConfigChange(form, typedParameters, parameter, configMapOverride, customConfigMapOverride);
				}
				else
				{
					configCode = null;

					//get value from config table
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					// With no row the default is the baseline; an existing row's data replaces it
					// below.
					if (configurationBean == null || configurationBean.getConfigData() == null)
					{
						configCode = ConfigurationProcess.getDefaultValueForConfigCode(parameter.getConfigCode());
					}
					if (configurationBean != null)
					{
						configCode = configurationBean.getConfigData();
					}

					if (configCode == null)
					{
						configCode = "";
					}

					//if form value is different to current then this needs saving
					if (configMapOverride != null && configMapOverride.containsKey(parameter.getConfigCode()))
					{
						//these have been edited by the process and need to be checked against the configcode
						configMapValue = configMapOverride.get(parameter.getConfigCode());
					}
					else
					{
						configMapValue = form.getConfigMap().get(parameter.getConfigCode());
					}

					if (configMapValue != null)
					{
						String newValue = configMapValue.toString();
						// Header values can arrive in the JS format, recognised by "}|{". They are
						// converted first so the comparison is made against the stored format.
						if (newValue.contains("}|{"))
						{
							//convert from the JS header format before comparing
							newValue = UtilString.convertHeaderStringFromJSFormat(newValue);
						}
						if (!configCode.equals(newValue))
						{
							typedParameters.add(parameter);
						}
					}

				}
			}
			return typedParameters;
		}
		catch (Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}

	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedReportStyles(MIForm form) throws ActionErrorsException
	{
		// Same as the three-argument form with no overrides.
		return MIAdminProcess.getChangedReportStyles(form, null, null);
	}

	/**
	 * returns true if the user has changed the report styles config for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasReportStylesChanged(MIForm form) throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedReportStyles(form).isEmpty();
	}

	/**
	 * returns true if the user has changed the report style configuration for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasReportStylesChanged(MIForm form, Map<String, Object> configMapOverride,
			Map<String, Object> customConfigMapOverride) throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedReportStyles(form, configMapOverride, customConfigMapOverride).isEmpty();
	}

	/**
	 * saves the report styles back to the database
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors contains errors if there were problems
	 */
	public static ActionErrors saveReportStyles(MIForm form, SessionBean sessionBean)
	{
		// Saves REPORT_STYLES_TABLE for the form's single org, then asks for the dashboard and
		// reports to be reloaded.
		DBAction dba = null;

		logger.debug("Entering saveReportStyles()");

		//save the long configuration parameters
		ActionErrors longErrors = saveLongConfigData(form, sessionBean);
		if (longErrors != null) {
			return longErrors;
		}

		// saveLongConfigData runs before this DBAction is created, so its writes are not part of
		// the commit below.
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			//get current parameters from database for this client
			Integer ipOrg = form.getIpOrg();
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(ipOrg);
			configurationSearchBean.setConfigTypeCode("SYSTEM");
			Map<String, ConfigurationBean> configCodeMap = new HashMap<String, ConfigurationBean>();
			ConfigurationBean configurationBean;

			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
			for (ConfigurationBean configurationBean1 : configurationBeans)
			{
				configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
			}

			//merge parameters from form with current
			for (OrgCache.ConfigurationParameter parameter : OrgCache.REPORT_STYLES_TABLE)
			{
				if (!form.getIpPrimaryOrg().equals(form.getIpOrg())
						&& parameter.getOrgType() == OrgCache.ParameterOrgType.PRIMARY)
				{
					//don't try and save primary only values for child orgs
					continue;
				}
				configurationBean = configCodeMap.get(parameter.getConfigCode());
				if (configurationBean == null)
				{
					if (!form.getConfigMap().containsKey(parameter.getConfigCode()))
					{
						//if its not in the map don't attempt to add it
						continue;
					}
					configurationBean = new ConfigurationBean();
					configurationBean.setIpOrg(form.getIpOrg());
					configurationBean.setConfigTypeCode("SYSTEM");
					configurationBean.setConfigCode(parameter.getConfigCode());
				}
				Object val = form.getConfigMap().get(parameter.getConfigCode());
				String configData = val == null ? null : val.toString();
				configurationBean.setConfigData(configData);
				// Null, empty and whitespace-only values all mark the row for deletion.
				if (configData == null || configData.trim().length() == 0)
				{
					//delete if empty
					configurationBean.setEBChangeStat(EntityBean.EBC_DELETE);
				}

				//check if this parameter has been changed, and if so update
				switch (configurationBean.getEBChangeStat())
				{
					case EntityBean.EBC_UPDATE:
						configurationManager.updateConfiguration(dba, configurationBean);
						break;
					case EntityBean.EBC_INSERT:
						configurationManager.insertConfiguration(dba, configurationBean);
						break;
					case EntityBean.EBC_DELETE:
						configurationManager.deleteConfiguration(dba, configurationBean);
						break;
				}
			}

			//add event
			MIReportProcess.createEvent(dba, "REPORTADMIN",
					"UPDATEREPORTSTYLES", new HashMap<String, Object>(), sessionBean
							.getPrsnBean().getIpPerson(), null, form.getIpOrg(), sessionBean.getRemoteHost(), null);

			//everything worked fine, commit the transaction
			dba.commit();
			dba.disconnect();
			dba = null;

			//update the caches
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);

			//reload dashboard and reports
			form.setReloadDashboard(true);
			// Reached only after the commit, so a failed save requests no reload.
			form.setReloadReports(true);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveConfigData() completed successfully");
		return null;
	}

	/**
	 * saves the client report styles to the database
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors contains errors if there were problems
	 */
	public static ActionErrors saveClientReportStyles(MIForm form, SessionBean sessionBean)
	{
		// Works like saveClientConfigData for every ticked org but without password encryption.
		// One commit covers all the orgs.
		DBAction dba = null;

		logger.debug("Entering saveClientReportStyles()");

		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			ConfigurationBean configurationSearchBean;
			ConfigurationBean configurationBean;
			ArrayList<ConfigurationBean> configurationBeans;
			Integer ipOrg;
			Map<String, ConfigurationBean> configCodeMap;
			String[] chk = form.getChk();
			// A null chk or a non-numeric entry throws and is returned as the save error.
			for (String chk1 : chk)
			{
				//cycle through each of the selected clients and save all parameters for this client
				ipOrg = Integer.valueOf(chk1);

				//get current parameters from database
				configurationSearchBean = new ConfigurationBean();
				configurationSearchBean.setIpOrg(ipOrg);
				configurationSearchBean.setConfigTypeCode("SYSTEM");
				configCodeMap = new HashMap<String, ConfigurationBean>();
				configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
				for (ConfigurationBean configurationBean1 : configurationBeans)
				{
					configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
				}

				//merge parameters from form with current
				for (OrgCache.ConfigurationParameter parameter : form.getParameterList())
				{
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					if (configurationBean == null)
					{
						if (!form.getConfigMap().containsKey(parameter.getConfigCode()))
						{
							//if its not in the map don't attempt to add it
							continue;
						}
						configurationBean = new ConfigurationBean();
						configurationBean.setIpOrg(ipOrg);
						configurationBean.setConfigTypeCode("SYSTEM");
						configurationBean.setConfigCode(parameter.getConfigCode());
					}
					Object val = form.getConfigMap().get(parameter.getConfigCode());
					String configData = val == null ? null : val.toString();
					configurationBean.setConfigData(configData);
					if (configData == null || configData.trim().length() == 0)
					{
						//delete if empty
						configurationBean.setEBChangeStat(EntityBean.EBC_DELETE);
					}

					//check if this parameter has been changed, and if so update
					switch (configurationBean.getEBChangeStat())
					{
						case EntityBean.EBC_UPDATE:
							configurationManager.updateConfiguration(dba, configurationBean);
							break;
						case EntityBean.EBC_INSERT:
							configurationManager.insertConfiguration(dba, configurationBean);
							break;
						case EntityBean.EBC_DELETE:
							configurationManager.deleteConfiguration(dba, configurationBean);
							break;
					}
				}

				//add event
				MIReportProcess.createEvent(dba, "REPORTADMIN",
						"UPDATEREPORTSTYLES", new HashMap<String, Object>(), sessionBean
								.getPrsnBean().getIpPerson(), null, ipOrg, sessionBean.getRemoteHost(), null);
			}

			//everything worked fine, commit the transaction
			dba.commit();
			dba.disconnect();
			dba = null;

			//update the caches
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveClientReportStyles() completed successfully");
		return null;
	}

	/**
	 * assign the categories in form to the field
	 * @param form
	 * @param field
	 * @return
	 */
	public static ActionErrors saveFieldCategories(RefCodeForm form, String field)
	{
		// Makes the field's FIELDCATEGORY links for the org match the form's column list. Links
		// missing from the list are removed, and list entries without a link are created.
		DBAction dba = null;

		logger.debug("Entering saveFieldCategories()");

		try
		{
			OrgCache orgCache = OrgCache.getInstance();
			dba = new DBAction();

			//categories selected in the form
			Map<String, RefCodeUtilBean> fields = form.getColumnListIn();

			//find the categories currently assigned to this field
			@SuppressWarnings("unchecked")
			ArrayList<RefCodeUtilBean> assignedFields = orgCache.getOrgRltshpList(form.getIpOrg(), "PRIMARY",
					"VIEWCATEGORY", field, "FIELDCATEGORY");

			//remove assignments no longer in the form; those still in the form are taken out of the map,
			//so only new ones remain to be inserted
			RefCodeUtilBean refCodeUtilBean;

			for (int c = 0; c < assignedFields.size(); c++)
			{
				refCodeUtilBean = assignedFields.get(c);
				// The remove doubles as the membership test, keyed by value2. Entries left in the
				// map afterwards are the categories not yet assigned. An empty list removes every
				// link.
				if (fields.remove(refCodeUtilBean.getValue2()) == null)
				{
					//remove
					OrgRefCodeProcess.removeOrgRltshp(dba, form.getIpOrg(), "PRIMARY",
							"VIEWCATEGORY", field,
							"FIELDCATEGORY", refCodeUtilBean.getValue2());
				}
			}
			for (RefCodeUtilBean bean : fields.values())
			{
				//insert new records
				OrgRefCodeProcess.createOrgRltshp(dba, form.getIpOrg(), "PRIMARY",
						"VIEWCATEGORY", field,
						"FIELDCATEGORY", bean.getValue2());
			}

			//everything worked fine, commit the transaction
			dba.commit();
			// The REFCODE cache is refreshed only after the commit. Until then, getOrgRltshpList
			// still returns the old links.
			dba.disconnect();
			dba = null;

			//update the caches
			orgCache.refreshCache(null, OrgCache.CacheType.REFCODE);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveFieldCategories() completed successfully");
		return null;
	}

	/**
	 * delete the specified groups and add event
	 * @param form
	 * @param sessionBean
	 * @return
	 */
	public static ActionErrors deleteGroups(MIForm form, SessionBean sessionBean)
	{
		// chk holds row indexes into form.getGroups(), not group ids. Each group is removed from
		// the session user's org rather than the form's org, and logged as a DELETEGROUP event.
		// One commit covers all of them. No cache is refreshed here, and dba is left set so the
		// finally block disconnects.
		DBAction dba = null;

		logger.debug("Entering deleteGroups()");

		try
		{
			dba = new DBAction();
			new AccessGroupMembersManager();
			new AccessGroupFlatManager();
			new AccessGroupManager();
			String chk[] = form.getChk();
			int i;
			int groupIndex;
			AccessGroupBean accessGroupBean;
			Map<String, Object> params;

			for (i = 0; i < chk.length; i++)
			{
				//for each row that has been selected
				//get the access group info
				groupIndex = Integer.parseInt(chk[i]);
				// An index with no group behind it throws and fails the whole delete with the save
				// error.
				accessGroupBean = form.getGroups().get(groupIndex);

				//delete from acccess groups tables
				deleteGroupFromOrg(dba, accessGroupBean.getAccessGroupId(), sessionBean.getOrgBean().getIpOrg());

				//add to event table
				params = new HashMap<String, Object>();
				params.put("Group", accessGroupBean.getAccessGroupId());
				MIReportProcess.createEvent(dba, "GROUP", "DELETEGROUP",
						params, sessionBean.getPrsnBean().getIpPerson(), accessGroupBean.getAccessGroupId(), sessionBean.getOrgBean()
								.getIpOrg(), sessionBean.getRemoteHost(), accessGroupBean.getAccessGroupId());
			}

			//everything worked fine, commit the transaction
			dba.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("deleteGroups() completed successfully");
		return null;
	}

	/**
	 * Method deleteGroupFromOrg deletes a group from the specified org: its memberships, its flattened members, its
	 * broadcast recipients and its access levels are removed and the group is marked as deleted.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one that is committed here
	 * @param groupId
	 *            The id of the access group to delete
	 * @param ipOrg
	 *            The id of the org the group is deleted from
	 * @exception ActionErrorsException
	 *                If anything fails while deleting the group
	 */
	public static void deleteGroupFromOrg(DBAction inputAction, Integer groupId, Integer ipOrg) throws ActionErrorsException {
		// A null action means this method opens, commits and disconnects its own.
		boolean actionProvided = inputAction != null;
		DBAction action = inputAction;
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupManager accessGrp = new AccessGroupManager();
			AccessGroupMembersManager accessGrpMems = new AccessGroupMembersManager();
			AccessGroupFlatManager accessGrpFlat = new AccessGroupFlatManager();
			ReportBroadcastManager mgr5 = new ReportBroadcastManager();
			ReportHeaderManager mgr6 = new ReportHeaderManager();
			ReportBroadcastRecipientManager mgr7 = new ReportBroadcastRecipientManager();

			// We will use this hashset to hold all of the report ids for
			// checking later on when we try to delete broadcasts
			ArrayList lst1 = mgr6.selectReportHeaders(action, ipOrg);
			// The set drops duplicate report ids before they are batched.
			HashSet ids = new HashSet(lst1.size());
			for(int x = 0; x < lst1.size(); x++) {
				ReportHeaderBean idBean = (ReportHeaderBean) lst1.get(x);
				ids.add(idBean.getReportId());
			}

			// The groups that contain this group must be read before line 114 deletes the
			// memberships where this group is the subject. Otherwise there would be nothing left
			// to re-flatten.
			ArrayList<AccessGroupMembersBean> lst2 = accessGrpMems.selectMemberOfBySubjectId(action, ipOrg, groupId);
			accessGrpMems.deleteAccessGroupMembers(action, groupId);
			accessGrpFlat.deleteAccessGroupFlat(action, groupId);
			accessGrpMems.deleteAccessGroupMembersBySubject(action, groupId);
			// Now we loop through the list of groups that the access group that we are removing belonged to and flatten
			// that group
			GroupFlatten grpFlat = (GroupFlatten) BOFinder.getInstance().find(GroupFlatten.class);
			// The parent groups are re-flattened only after this group's memberships are gone, so
			// their flat member lists no longer include the people they got through this group.
			for(int x = 0; x < lst2.size(); x++) {
				AccessGroupMembersBean ag = lst2.get(x);
				grpFlat.flatten(action, ag.getAccessGroupId(), ipOrg, false);
			}

			AccessGroupBean accessGrpBean = accessGrp.selectAccessGroup(action, groupId);
			// The group row itself is kept and only marked as deleted.
			accessGrpBean.setStatusCode("DELETED"); // set status to deleted
			accessGrp.updateAccessGroup(action, accessGrpBean);

			// The report ids are processed in batches of 20
			SublistIterator iter = new SublistIterator(ids, 20);
			// We remove the group from the recipients of every broadcast of these reports
			while (iter.hasNext()) {
				Collection set = (Collection) iter.next();
				ArrayList lst3 = mgr5.selectReportBroadcasts(action, set);
				for(int x = 0; x < lst3.size(); x++) {
					ReportBroadcastBean bean = (ReportBroadcastBean) lst3.get(x);
					ArrayList lst4 = mgr7.selectReportBroadcastRecipients(action, bean.getBroadcastId());
					for(int y = 0; y < lst4.size(); y++) {
						ReportBroadcastRecipientBean recBean = (ReportBroadcastRecipientBean) lst4.get(y);
						// A recipient with a null id never matches, because equals is called on
						// groupId.
						if (groupId.equals(recBean.getRecipientId())) { // if the recipient is the group that we are
							// deleting, then we also delete the recipient
							mgr7.deleteReportBroadcastRecipient(action, recBean);
						}
					}
				}
			}

			// We will go through each and every one of the modules and delete the access levels
			// of the old group id.
			MIAdminProcess.removeGroupAccessLevels(action, groupId, ipOrg);

			// A shared action is never committed or disconnected here. The caller owns it and
			// decides when to commit.
			if (!actionProvided) {
				action.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Every failure, including one from removeGroupAccessLevels, is logged and rethrown as
			// a save error that keeps the cause. Nothing is rolled back here.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			try {
				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * This function will go through every one of the modules and delete any access levels belonging to the group when
	 * it is deleted.
	 * 
	 * @param action
	 *            The DBAction object to share across other subclasses
	 * @param accessGroupId
	 *            The id of the access group that we are deleting.
	 * @param ipOrg
	 *            The id of the org that the access group is being deleted from.
	 * @throws Exception
	 *             If any of the lookups or deletions fail
	 */
	private static void removeGroupAccessLevels(DBAction action, Integer accessGroupId, Integer ipOrg) throws Exception {
		AccessLevelManager mgrAL = new AccessLevelManager();
		ReportGroupManager mgr1 = new ReportGroupManager();
		ReportHeaderManager mgr2 = new ReportHeaderManager();
		StoryboardManager mgr3 = new StoryboardManager();
		DiscussionGroupManager mgr4 = new DiscussionGroupManager();
		ReportViewSourceManager mgr5 = new ReportViewSourceManager();
		ReportViewManager mgr6 = new ReportViewManager();
		ContentManagementManager mgr7 = new ContentManagementManager();
		TextEntityManager mgr8 = new TextEntityManager();
		SlideManager mgr9 = new SlideManager();
		// One counter is reused by every loop below.
		int x = 0;

		// First we create a list of the report groups we have in the specified org - REPORTGROUP
		ArrayList lst1 = mgr1.selectReportGroups(action, "ORGANISATION", ipOrg, null, false);
		HashSet rptGrps = new HashSet(lst1.size());
		for(x = 0; x < lst1.size(); x++) {
			ReportGroupBean bean = (ReportGroupBean) lst1.get(x);
			rptGrps.add(bean.getGroupId());
		}

		// Then we create a list of the private reports we have in the specified org - PRIVATEREPORT
		ArrayList lst2 = mgr2.selectReportHeaders(action, ipOrg);
		HashSet rptHdrs = new HashSet(lst2.size());
		for(x = 0; x < lst2.size(); x++) {
			ReportHeaderBean bean = (ReportHeaderBean) lst2.get(x);
			rptHdrs.add(bean.getReportId());
		}

		// Then we create a list of the private storyboards we have in the specified org - PRIVATESTORYBOARD
		List lst3 = mgr3.selectStoryboards(action, ipOrg);
		HashSet storyboards = new HashSet(lst3.size());
		// The version ids are kept only for the COMMENT check below.
		HashSet vrsns = new HashSet(lst3.size());
		for(x = 0; x < lst3.size(); x++) {
			StoryboardBean bean = (StoryboardBean) lst3.get(x);
			storyboards.add(bean.getStoryboardId());
			vrsns.add(bean.getVersionId());
		}

		// Then we create a list of the discussion Groups we have in the specified org - DISCUSSIONGROUP
		List lst4 = mgr4.selectDiscussionGroups(action, ipOrg);
		HashSet dscGrps = new HashSet(lst4.size());
		for(x = 0; x < lst4.size(); x++) {
			DiscussionGroupBean bean = (DiscussionGroupBean) lst4.get(x);
			dscGrps.add(bean.getGroupId());
		}

		// Then we create a list of the report view sources we have in the
		// specified org - REPORTVIEWSOURCE
		Map lst5 = mgr5.selectAllClientSources(action, ipOrg);
		// The ids of the report view sources are the keys of the returned map.
		HashSet rptVwSrcs = new HashSet(lst5.keySet());

		// Then we create a list of the report view's we have in the specified
		// org - REPORTVIEW
		ArrayList lst6 = mgr6.selectAllReportViews(action, ipOrg, null);
		HashSet rptVws = new HashSet(lst6.size());
		for(x = 0; x < lst6.size(); x++) {
			ReportViewBean bean = (ReportViewBean) lst6.get(x);
			rptVws.add(bean.getViewId());
		}

		// Then we create a list of the content management for the the specified
		// org - CONTENT
		ArrayList lst7 = mgr7.selectContentManagements(action, ipOrg);
		HashSet contents = new HashSet(lst7.size());
		for(x = 0; x < lst7.size(); x++) {
			ContentManagementBean bean = (ContentManagementBean) lst7.get(x);
			contents.add(bean.getContentManagementId());
		}

		// REPORTGROUP
		ArrayList lstAL = mgrAL.selectAccessLevelsByGroups(action, "REPORTGROUP", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			// Only access levels on entities of this org are deleted. An empty set for a module
			// means none of that module's access levels are removed.
			if (rptGrps.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// PRIVATEREPORT
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "PRIVATEREPORT", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (rptHdrs.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// PRIVATESTORYBOARD
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "PRIVATESTORYBOARD", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (storyboards.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// DISCUSSIONGROUP
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "DISCUSSIONGROUP", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (dscGrps.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// REPORTVIEWSOURCE
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "REPORTVIEWSOURCE", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (rptVwSrcs.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// REPORTVIEW
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "REPORTVIEW", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (rptVws.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// CONTENT
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "CONTENT", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (contents.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// COMMENT
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "COMMENT", accessGroupId);
		// An access level whose text entity is missing is always deleted. Otherwise the text
		// entity's source id is checked against the org's private reports and then against open
		// slides. Either test can delete it.
		for(x = 0; x < lstAL.size(); x++) {
			boolean markForDeletion = false;
			AccessLevelBean accessLevelBean = (AccessLevelBean) lstAL.get(x);
			TextEntityBean textEntityBean = mgr8.selectTextEntityById(action, accessLevelBean.getEntityId());
			// if the text entity bean is null we mark the text entity for delete
			// so that we can delete the access level
			if (textEntityBean == null) {
				markForDeletion = true;
			} else {
				// The text entity's source id is compared with both report ids and slide sources.
				if (rptHdrs.contains(textEntityBean.getSourceId())) {
					mgrAL.deleteAccessLevelsGeneric(action, accessLevelBean);
				}
				// the access level is kept only when an open slide exists outside of the org's storyboard versions
				SlideBean slideBean = mgr9.selectSlide(action, textEntityBean.getSourceId(), "OPEN");
				if (slideBean == null) {
					markForDeletion = true;
				} else if (vrsns.contains(slideBean.getStoryboardId())) {
					markForDeletion = true;
				}
			}
			if (markForDeletion) {
				mgrAL.deleteAccessLevelsGeneric(action, accessLevelBean);
			}
		}
	}

	/**
	 * Loads the LDAP groups of the org into the given list when LDAP authentication is in use.
	 * 
	 * @param ipOrg
	 *            The id of the org
	 * @param subjectCodes
	 *            The list that receives the groups
	 * @param check
	 *            Reload the groups even if the list already holds some
	 * @return The errors that may occur
	 */
	public static ActionErrors loadAdminLDAPGroups(Integer ipOrg, ArrayList<RefCodeUtilBean> subjectCodes, boolean check) {
		// This function will only work if we are using LDAP
		try {
			// We only need to read this data if the list is empty or a reload is requested
			if (subjectCodes == null || subjectCodes.isEmpty() || check) {
				// We should check to see if we are in ldap mode
				// if we are in not in LDAP mode... then we don't need this
				// function
				boolean ldapmode = false;
				try {
					Authentication auth = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
					if (auth instanceof LDAPAuthentication) {
						ldapmode = true;
					} else if (auth instanceof YFConfigAuthentication) {
						// With config authentication, LDAP mode depends on the org's AUTHTYPE
						// parameter being exactly "LDAP".
						if ("LDAP".equals(OrgCache.getInstance().getOrgParm(ipOrg, "AUTHTYPE"))) {
							ldapmode = true;
						}
					}
				} catch (Exception e4) {
				}
				if (ldapmode) {

					Map groups = LDAPUtil.ListGroups(ipOrg);
					ArrayList accessGroups = new ArrayList();
					Iterator iter = groups.keySet().iterator();
					Object nxt = null;
					while (iter.hasNext()) {
						nxt = iter.next();
						// Each group's key becomes the code and its mapped value the description.
						// The list is filled only after every group is built, so a failure part
						// way leaves subjectCodes as it was.
						RefCodeUtilBean rcu = new RefCodeUtilBean(null, (String) nxt, (String) groups.get(nxt));
						accessGroups.add(rcu);
					}
					subjectCodes.clear();
					subjectCodes.addAll(accessGroups);
				}

			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		return null;
	}

	/**
	 * Loads the access groups of the org into the form, together with their member counts and the role codes. Secure
	 * groups are only listed when the current person is a member of them.
	 * 
	 * @param form0
	 *            The form of the screen
	 * @return The errors that may occur
	 */
	public static ActionErrors loadAdminGroups(MIForm form0) {
		DBAction action = null;
		logger.debug("Entering loadAdminGroups()");
		try {
			action = new DBAction();
			AccessGroupManager accessGrp = new AccessGroupManager();
			AccessGroupFlatManager accessGrpFlat = new AccessGroupFlatManager();
			OrgReferenceCodeDescManager orgRefCdes = new OrgReferenceCodeDescManager();

			ArrayList arrGroups = accessGrp.selectAccessGroups(action, form0.getIpOrg(), null, null, null);
			Map memberCounts = new HashMap();

			ArrayList memberList = null;
			AccessGroupFlatBean accGrp = null;

			int successSwitch = 0;

			for(int x = 0; x < arrGroups.size(); x++) {
				AccessGroupBean group = (AccessGroupBean) arrGroups.get(x);
				memberList = accessGrpFlat.selectAccessGroupPeople(action, group.getAccessGroupId(), true, true);
				for(int y = 0; y < memberList.size(); y++) {
					accGrp = (AccessGroupFlatBean) memberList.get(y);
					// We simply check to see if the person is in the list and if the group is a secure group
					if (form0.getIpPerson().equals(accGrp.getIpPerson()) && "SECURE".equals(group.getGroupTypeCode())) {
						// This only fires for secure groups. successSwitch is reset after each
						// group so one group's match cannot carry over to the next.
						successSwitch = 1;
						break;
					}
				}
				// We will capture the number of members it has in a separate
				// map
				memberCounts.put(group.getAccessGroupId(), new Integer(memberList.size()));
				if ("SECURE".equals(group.getGroupTypeCode())) {
					if (successSwitch == 0) {
						// The current group is removed in place, so x is stepped back to keep the
						// next group from being skipped. For example, if index 2 is removed, the
						// old index 3 is read next as index 2.
						arrGroups.remove(x);
						x--;
					}
				}
				successSwitch = 0;
			}

			// Then we sort out the arraylist so that we can put items in an appropriate order
			Object[] arrayGrp = arrGroups.toArray();
			// Sorting is case-insensitive, by ShortDescription first and LongDescription second.
			UtilComparator comparator = new UtilComparator(new String[] { "ShortDescription", "LongDescription" });
			comparator.setCaseSensitive(false);

			UtilArray.sortArray(arrayGrp, comparator);
			// Role codes come from the primary org, not from form0.getIpOrg().
			ArrayList roleCodes = orgRefCdes.selectOrgReferenceCodeDescs(action, form0.getIpPrimaryOrg(), "ROLE");
			form0.setGroups(new ArrayList(Arrays.asList(arrayGrp)));
			form0.setGroupMembers(memberCounts);
			form0.setRoleCodeDescs(roleCodes);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}

			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAdminGroups() completed successfully");
		return null;
	}

	/**
	 * Method loadEveryUserInGroup loads every person in the flattened group who has at least one class. The result
	 * goes into the form, or into the given list when there is no form.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one
	 * @param form0
	 *            The form of the screen, may be null
	 * @param ipGroup
	 *            The id of the group
	 * @param usersOut0
	 *            The list that receives the persons when there is no form
	 * @return The errors that may occur
	 */
	public static ActionErrors loadEveryUserInGroup(DBAction inputAction, MIForm form0, Integer ipGroup, List<PersonBean> usersOut0) {
		DBAction action = inputAction;
		boolean actionProvided = inputAction != null;
		logger.debug("Entering loadAdminGroup()");
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupMembersManager accessGrpMembers = new AccessGroupMembersManager();
			PersonManager person = new PersonManager();
			AccessGroupManager acGroup = new AccessGroupManager();
			AccessGroupFlatManager acGroupFlat = new AccessGroupFlatManager();
			IpClassManager myclasses = new IpClassManager();
			OrgCache cache = OrgCache.getInstance();

			PersonBean pb = null;
			AccessGroupFlatBean nxt = null;
			ArrayList<PersonManager> lst2 = new ArrayList<PersonManager>();

			// The flat list goes to the form even when a later lookup fails.
			ArrayList<AccessGroupFlatBean> usersOutFlat = acGroupFlat.selectAccessGroupPeople(action, ipGroup);
			if (form0 != null) {
				form0.setMemberPeopleFlat(usersOutFlat);
			}
			ArrayList persons = new ArrayList();
			for(Iterator i = usersOutFlat.iterator(); i.hasNext();) {
				nxt = (AccessGroupFlatBean) i.next();
				pb = new PersonBean();
				lst2 = new ArrayList();
				pb = person.selectPerson(action, nxt.getIpPerson());
				ArrayList classes = myclasses.selectIpClasss(action, nxt.getIpPerson(), true);
				// We will check to see if the person is already in the list
				if (pb != null && !persons.contains(pb) && classes.size() > 0) {
					// Only persons with at least one class are added
					persons.add(pb);
				}
			}
			// usersOut0 is only written when there is no form, so it must not be null in that
			// case.
			if (form0 != null) {
				form0.setMemberPeopleFlatPersons(persons);
			} else {
				usersOut0.addAll(persons);
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

	/**
	 * This overload always opens and closes its own action, and it needs a form because no output
	 * list is passed.
	 */
	public static ActionErrors loadEveryUserInGroup(MIForm form0, Integer ipGroup) {
		return loadEveryUserInGroup(null, form0, ipGroup, null);
	}

	/**
	 * Method loadAdminGroup loads the direct members of the specified group. The subject type selects which members
	 * are loaded: 0 all, 1 persons, 2 groups, 3 LDAP groups, 4 roles.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one
	 * @param personId
	 *            The id of the group
	 * @param ipOrg
	 *            The id of the org
	 * @param usersOut0
	 *            The list that receives the members
	 * @param subjectType
	 *            The kind of members to load
	 * @return The errors that may occur
	 */
	public static ActionErrors loadAdminGroup(DBAction inputAction, Integer personId, Integer ipOrg, ArrayList<AccessGroupMembersBean> usersOut0,
			int subjectType) {
		DBAction action = inputAction;
		boolean actionProvided = inputAction != null;
		LDAPConnection ldapconn = null;
		logger.debug("Entering loadAdminGroup()");
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupMembersManager accessGrpMembers = new AccessGroupMembersManager();
			PersonManager person = new PersonManager();
			AccessGroupManager acGroup = new AccessGroupManager();
			OrgCache cache = OrgCache.getInstance();

			AccessGroupMembersBean agmb = null;

			// The output list is always emptied first. An unknown subjectType therefore returns an
			// empty list and no errors.
			usersOut0.clear();
			if (subjectType == 1 || subjectType == 0) {
				ArrayList persons = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "PERSON");
				usersOut0.addAll(persons);
			}

			if (subjectType == 2 || subjectType == 0) {
				ArrayList groups = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "GROUP");
				usersOut0.addAll(groups);
			}

			// When subjectType is 0, members are appended in the order persons, groups, roles,
			// LDAP groups.
			if (subjectType == 4 || subjectType == 0) {
				ArrayList roles = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "ROLE");
				for(Iterator z = roles.iterator(); z.hasNext();) {
					agmb = (AccessGroupMembersBean) z.next();
					String desc = cache.getOrgRefCodeDesc(ipOrg, "ROLE", agmb.getSubjectCode());
					// roles without a description are left out
					if (desc == null || desc.trim().length() == 0) {
						// The bean is removed from the list before its description is set, so
						// setting the description does not affect what is returned.
						z.remove();
					}
					agmb.setSubjectDescription(desc);
				}
				usersOut0.addAll(roles);
			}

			if (subjectType == 3 || subjectType == 0) {
				ArrayList ldapgrps = null;
				ldapgrps = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "LDAP");
				AccessGroupMembersBean agmbGrp = null;
				String test = null;
				for(Iterator x = ldapgrps.iterator(); x.hasNext();) {
					agmbGrp = (AccessGroupMembersBean) x.next();
					test = agmbGrp.getSubjectCode();
					// An LDAP member without a subject code falls back to its internal reference
					// id.
					if (test == null) {
						test = agmbGrp.getInternalReferenceId();
					}
					// The LDAP connection is opened only when the first LDAP member is found. It
					// is shared by all of them and closed in the finally block.
					if (ldapconn == null) {
						ldapconn = LDAPUtil.connect(ipOrg);
					}
					agmbGrp.setSubjectDescription(LDAPUtil.GetGroupDescription(ldapconn, ipOrg, test));
				}
				usersOut0.addAll(ldapgrps);
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				// The LDAP connection is closed before the database action, and a failure closing
				// one does not stop the other from being closed.
				if (ldapconn != null) {
					ldapconn.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			try {

				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}

		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

	/**
	 * Method includeUserInGroup adds the given persons to a group within the specified org. Existing person
	 * memberships of these users in the group are replaced.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one that is committed here
	 * @param groupIp
	 *            The id of the group
	 * @param userIp
	 *            The ids of the persons to add to the group
	 * @param ipOrg
	 *            The id of the org
	 * @param action1
	 *            The flag stored with each new membership
	 * @return The errors that may occur
	 */
	public static ActionErrors includeUserInGroup(DBAction inputAction, Integer groupIp, Collection<Integer> userIp, Integer ipOrg, boolean action1) {
		DBAction action = inputAction;
		boolean actionProvided = inputAction != null;

		logger.debug("Entering loadAdminGroup()");
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupMembersManager accessGrp = new AccessGroupMembersManager();
			AccessGroupMembersBean nxt = null;
			AccessGroupMembersBean nw = null;

			ArrayList users = new ArrayList();

			// Only person members are loaded, so memberships of groups, roles and LDAP groups are
			// never touched here.
			MIAdminProcess.loadAdminGroup(action, groupIp, ipOrg, users, 1);

			for(Iterator z = users.iterator(); z.hasNext();) {
				nxt = (AccessGroupMembersBean) z.next();
				// Any person membership of a listed user is deleted and then inserted again, so
				// re-adding a user resets its start date and end date.
				if (userIp.contains(nxt.getSubjectId()))
				{
					// This is where we will delete the record
					accessGrp.deleteAccessGroupMembers(action, nxt);
				}
			}
			for(Iterator z = userIp.iterator(); z.hasNext();) {
				// Each membership starts at the current time and ends at Const.HIGH_DATE. A user
				// id listed twice in userIp is inserted twice.
				nw = new AccessGroupMembersBean(groupIp, "PERSON", (Integer) z.next(), new Date(System.currentTimeMillis()),
						Const.HIGH_DATE, action1, null, null);
				accessGrp.insertAccessGroupMembers(action, nw);
			}

			// The action is only committed when this method created it.
			if (!actionProvided) {
				action.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

	/**
	 * Method deleteUserFromGroup removes a user from a group within the specified org. Nothing is removed if the user
	 * is not a member of the group.
	 * 
	 * @param ipGroup
	 *            The id of the group
	 * @param ipPerson
	 *            The id of the person to remove from the group
	 * @param ipOrg
	 *            The id of the org
	 * @return The errors that may occur
	 */
	public static ActionErrors deleteUserFromGroup(Integer ipGroup, Integer ipPerson, Integer ipOrg) {
		DBAction action = null;
		logger.debug("Entering loadAdminGroup()");
		try {
			action = new DBAction();
			AccessGroupMembersManager accessGrp = new AccessGroupMembersManager();
			ArrayList users = new ArrayList();

			AccessGroupMembersBean nxt = null;

			MIAdminProcess.loadAdminGroup(action, ipGroup, ipOrg, users, 1);

			// For every user....
			for(Iterator z = users.iterator(); z.hasNext();) {
				nxt = (AccessGroupMembersBean) z.next();
				// This is where we will delete the record
				if (nxt.getSubjectId().equals(ipPerson)) {
					accessGrp.deleteAccessGroupMembers(action, nxt);
				}
			}

			// This method always uses its own action, so the deletions are committed here.
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}
    private Map<Integer, ContentManagementBean> contentManagements = null;

    /**
     * Persists the account access group
     * @param form Struts action form holding the group, its members and its dashboard tabs
     * @param sessionBean the current session
     * @return errors, or null on success
     */
    public static ActionErrors saveGroup(MIForm form, SessionBean sessionBean) {
        Logger methodLogger = logger;
        DBAction db = null;
        methodLogger.debug("Entering saveGroup()");
        try {
            db = new DBAction();
            // Get managers and beans

            AccessGroupManager accessGroupManager = new AccessGroupManager();
            AccessGroupMembersManager accessGroupMembersManager = new AccessGroupMembersManager();
            ReportGroupManager reportGroupManager = new ReportGroupManager();
            ReportGroupEntityManager reportGroupEntManager = new ReportGroupEntityManager();
            AccessGroupBean accessGroupBean = form.getAgb();
            boolean refreshGroupLinks = false;
            String eventCode = null;

            // First process the group
            switch (accessGroupBean.getEBChangeStat()) {
            case EntityBean.EBC_UPDATE:
                accessGroupManager.updateAccessGroup(db, accessGroupBean);
                refreshGroupLinks = true;
                eventCode = "UPDATEGROUP";
                break;
            case EntityBean.EBC_INSERT:
                // A new group gets its id here, before the member loop, because every member row
                // is stamped with the group id on line 102.
                accessGroupBean.setAccessGroupId(SeqManager.getSystemSequence(db));
                accessGroupManager.insertAccessGroup(db, accessGroupBean);
                refreshGroupLinks = true;
                eventCode = "CREATEGROUP";
                break;
            }
            // Clears the change flag so that a later save of the same form does not insert or
            // update the group again.
            accessGroupBean.resetEBChangeStat();

            // Now process the memberList
            AccessGroupMembersBean groupMemberBean = null;
            // Taken once, so that all members added in one save share the same start date. Their
            // end date is open-ended.
            Date effectiveDate = new Date(System.currentTimeMillis());
            for (int i = 0; i < form.getMemberList().size(); i++) {
                groupMemberBean = form.getMemberList().get(i);
                groupMemberBean.setAccessGroupId(accessGroupBean.getAccessGroupId());
                // 1 updates, 2 inserts with an open-ended period, and 3 deletes the member. Any
                // other value leaves the member untouched.
                switch (groupMemberBean.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE:
                    // Update existing accessgroupmembers record
                    accessGroupMembersManager.updateAccessGroupMembers(db, groupMemberBean);
                    refreshGroupLinks = true;
                    break;
                case EntityBean.EBC_INSERT:
                    groupMemberBean.setStartDate(effectiveDate);
                    groupMemberBean.setEndDate(Const.HIGH_DATE);
                    // Insert new member
                    accessGroupMembersManager.insertAccessGroupMembers(db, groupMemberBean);
                    refreshGroupLinks = true;
                    break;
                case EntityBean.EBC_DELETE:
                    // Delete the member
                    accessGroupMembersManager.deleteAccessGroupMembers(db, groupMemberBean);
                    refreshGroupLinks = true;
                    break;
                }
            }

            // get group meta tab to be updated/created
            ReportGroupBean metaDashboard = form.getGroupMetaTab();
            // Tabs that will exist after the save. Tabs marked for deletion are left out.
            ArrayList<ReportGroupEntityBean> dashboardTabList = new ArrayList<ReportGroupEntityBean>();

            for (ReportGroupEntityBean groupTab : form.getGroupTabList()) {
                if (groupTab.getEBChangeStat() == EntityBean.EBC_DELETE) {
                    continue;
                }
                dashboardTabList.add(groupTab);
            }

            // assignTabToGroup deletes every tab link of the meta group and re-inserts this list,
            // so a tab is removed simply by leaving it out. Tabs marked 3 are dropped above for
            // that reason. An empty list leaves the group with no tabs.
            metaDashboard = MIAdminProcess.assignTabToGroup(db, accessGroupBean.getAccessGroupId(), sessionBean
                    .getPrsnBean().getIpPerson(), metaDashboard, dashboardTabList);

            form.setGroupMetaTab(metaDashboard);

            // Last thing we do before commiting is to create an event for this process
            if (eventCode != null) {
                EventCreation eventCreation = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
                EventBean eventBean = new EventBean();
                eventBean.setEventTypeCode("GROUP");
                eventBean.setEventCode(eventCode);
                eventBean.setIpSource(form.getIpPerson());
                StringBuffer eventData = new StringBuffer();
                eventData.append("Group=");
                eventData.append(accessGroupBean.getAccessGroupId());
                eventBean.setEventData(eventData.toString());
                eventBean.setReferenceId(accessGroupBean.getAccessGroupId());
                eventBean.setUnitId(form.getIpPrimaryOrg());
                eventBean.setSessionId(sessionBean.getRemoteHost());
                eventBean.setContentId(accessGroupBean.getAccessGroupId());
                eventCreation.createEvent(db, eventBean);
            }

            // We're done with the queries. Commit.
            db.commit();

            // The BO will take care of flatenning.
            if (refreshGroupLinks && "OPEN".equals(accessGroupBean.getStatusCode())) {
                GroupFlatten groupFlatten = (GroupFlatten) BOFinder.getInstance().find(GroupFlatten.class.getName());
                ActionErrors errors = groupFlatten.flatten(db, accessGroupBean.getAccessGroupId(), form
                        .getIpPrimaryOrg(), true);
                if (errors != null) {
                    return errors;
                }
            }
            // Commits whatever the flatten call wrote through the same connection.
            db.commit();
        } catch (Exception ex) {
            methodLogger.error("Error: " + ex);
            // Any failure returns a generic save error, and the connection is still closed in
            // finally.
            ex.printStackTrace();
            ActionErrors bfErrors = new ActionErrors();
            bfErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return bfErrors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1);
            }
        }
        methodLogger.debug("saveGroup() completed successfully");
        return null;
    }

    /**
     * Creates the DEFAULTDASHBOARD meta group for the access group when none is passed, then
     * replaces its tab links with tabList. With a null db it opens, commits and disconnects its
     * own connection. Otherwise the caller owns commit and disconnect. Returns the meta group,
     * which is the new one when it was created here.
     */
    public static ReportGroupBean assignTabToGroup(DBAction db, Integer groupId, Integer lastModifiedBy,
            ReportGroupBean metaGroup, ArrayList<ReportGroupEntityBean> tabList) throws Exception {
        boolean useExistingdb = (db != null) ? true : false;
        try {
            // If an existing db query object was not passed in then create one and
            // commit at then at end, otherwise commit within the existing query.
            if (!useExistingdb) {
                db = new DBAction();
            }

            ReportGroupManager rgManager = new ReportGroupManager();
            ReportGroupEntityManager rgEntManager = new ReportGroupEntityManager();

            // no meta group. create new meta group
            if (metaGroup == null) {
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                metaGroup = new ReportGroupBean();
                metaGroup.setGroupId(SeqManager.getNextObjectiveId(db));
                metaGroup.setPublishUUID(UUID.randomUUID().toString());
                metaGroup.setGroupTypeCode("DEFAULTDASHBOARD");
                metaGroup.setOwnerTypeCode("ACCESSGROUP");
                metaGroup.setIpOwner(groupId);
                metaGroup.setAccessCode("DEFAULT");
                metaGroup.setStartDate(new Date(System.currentTimeMillis()));
                metaGroup.setEndDate(Const.HIGH_DATE);
                metaGroup.setStatusCode("OPEN");
                metaGroup.setLanguageCode("EN");
                // Timestamp is taken in GMT, independent of the server's time zone.
                metaGroup.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                metaGroup.setIpLastModifier(lastModifiedBy);
                rgManager.insertReportGroup(db, metaGroup);
                metaGroup.resetEBChangeStat();
            }

            if (metaGroup != null) {
                // clean up existing tab associations to groups
                rgEntManager.deleteReportGroupEntities(db, metaGroup.getGroupId());

                // create tabs
                for (ReportGroupEntityBean tabEnt : tabList) {
                    tabEnt.setGroupId(metaGroup.getGroupId());
                    rgEntManager.insertReportGroupEntity(db, tabEnt);
                    // Marks each tab as stored so it is not saved again.
                    tabEnt.resetEBChangeStat();
                }
            }

            // Only commit if we were in charge of creating the db query connection object
            if (!useExistingdb) {
                db.commit();
            }
        } finally {
            // make sure we disconnect the db query - but only if we were in charge of creating it
            if (!useExistingdb && db != null) {
                db.disconnect();
            }
        }

        return metaGroup;
    }

    public static ActionErrors importUsers(FormFile csvFile, SessionBean v, Map resultsMap) {
        DBAction db = null;
        ActionErrors bfErrors = null;
        try {
            db = new DBAction();
            CSVDecoder reader = new CSVDecoder(csvFile, false, true, true, false);

            // We'll return a list of user names who were successfully created.
            ArrayList<String> createdUsers = new ArrayList<String>();
            ArrayList<String> alreadyExists = new ArrayList<String>();
            ArrayList<String> licencesBreached = new ArrayList<String>();

            reader = new CSVDecoder(csvFile, false, true, true, false);
            PersonBean personBean = null;
            StringBuffer eventData = new StringBuffer();
            // Roles that may not be assigned when the user's roles are restricted
            List restrictedRoles = null;
            // Roles are restricted only for sessions with the RESTRICTROLES function. The org
            // parameter is pipe-separated, so "A|B" restricts roles A and B. If the parameter is
            // missing, nothing is restricted.
            if (v.hasFunction("RESTRICTROLES")) {
                ArrayList arrRestrictedRoles = new ArrayList();

                String restrictedRoleString = null;
                try {
                    restrictedRoleString = OrgCache.getInstance().getOrgParm(Const.UNO, "RESTRICTEDROLES");
                } catch (Exception e) {
                    ; // No parameter available, so no roles are restricted
                }

                if (restrictedRoleString != null) {
                    String[] splitRole = restrictedRoleString.split("\\|");
                    restrictedRoles = Arrays.asList(splitRole);
                }
            }

            while (((Iterator) reader).hasNext()) {
                String[] nextRow = (String[]) ((Iterator) reader).next();
                // If there's a blank line we'll skip it.
                if (nextRow == null) {
                    continue;
                }
                // A row must have 10 to 12 columns: name parts, salutation, language, time zone,
                // user id, login name, email and role, then an optional job title and an optional
                // status. One bad row stops the whole import before the commit.
                if (nextRow.length < 10 || nextRow.length > 12) {
                    bfErrors = new ActionErrors();
                    bfErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.upload.users.msg"));
                    return bfErrors;
                }
                personBean = new PersonBean();
                personBean.setFirstName(nextRow[0].trim());
                personBean.setLastName(nextRow[1].trim());
                personBean.setMiddleInitial(nextRow[2].trim());
                personBean.setSalutationCode(nextRow[3].trim().toUpperCase());
                personBean.setPreferredLanguageCode(nextRow[4].trim().toUpperCase());
                personBean.setLocalTimeZoneCode(nextRow[5].trim().toUpperCase());

                String userId = nextRow[6].trim();
                String loginName = nextRow[7].trim();
                String email = nextRow[8].trim();
                String role = nextRow[9].trim();
                String strStatus = "ACTIVE";
                String jobTitle = "";

                // Column 11 is the job title. Column 12, when present, overrides the default
                // ACTIVE status.
                if (nextRow.length > 10) {
                    jobTitle = nextRow[10].trim();
                }

                if (nextRow.length == 12) {
                    strStatus = nextRow[11].trim();
                }
                personBean.setStatus(strStatus);

                boolean isUserRoleRestricted = false;

                // Exact, case-sensitive match against the trimmed role. Rows with a restricted
                // role are skipped silently and appear in none of the result lists.
                if (restrictedRoles != null) {
                    Iterator iterator = restrictedRoles.iterator();

                    while (iterator.hasNext()) {
                        String restrictedRole = (String) iterator.next();

                        if (restrictedRole.equals(role)) {
                            isUserRoleRestricted = true;
                            break;
                        }
                    }
                }

                if (!isUserRoleRestricted) {
                    // Now create the user
                    bfErrors = MIAdminProcess.createUser(db, personBean, loginName, userId, email, role, v
                            .getOrgBean().getIpOrg(),
                            v.getPersonSearchIpOrg(), v, false, false, false, true, false, null);

                    if (bfErrors == null) {
                        // The job title preference is saved only for users created without error.
                        // An absent column saves an empty title.
                        MIUserProcess.saveUserPreference(db, personBean.getIpPerson(), "JOBTITLE", jobTitle, v);
                    }

                    // Evaluate at the errors.
                    if (bfErrors != null) {
                        Iterator iterErrors = bfErrors.get(ActionErrors.GLOBAL_MESSAGE);
                        String errorKey = ((ActionError) iterErrors.next()).getKey();
                        if (errorKey.equals("error.email.alreadyexist") || errorKey.equals("error.userid.alreadyexist")) {
                            // Add user name to the list of existing users and clear the errors.
                            alreadyExists.add(personBean.getFirstName() + " " + personBean.getLastName());
                            bfErrors = null;
                        } else if (errorKey.equals("error.process.licence.user")) {
                            licencesBreached.add(personBean.getFirstName() + " " + personBean.getLastName());
                            bfErrors = null;
                        } else {
                            return bfErrors;
                        }
                    } else {
                        // Event data gathers the new person ids, for example "User=12,User=15",
                        // which is written as one IMPORTUSERS event.
                        createdUsers.add(personBean.getFirstName() + " " + personBean.getLastName());
                        if (eventData.length() > 0) {
                            eventData.append(",");
                        }
                        eventData.append("User=");
                        eventData.append(personBean.getIpPerson());
                    }
                }
            }

            // Keys the caller reads: LICENCESBREACHED, SUCCESSFULL and ALREADYEXISTS, each holding
            // "first last" names.
            if (resultsMap != null) {
                resultsMap.put("LICENCESBREACHED", licencesBreached);
                resultsMap.put("SUCCESSFULL", createdUsers);
                resultsMap.put("ALREADYEXISTS", alreadyExists);
            }

            if (eventData.length() > 0) {
                // create event for bulk load of users.
                EventManager.createEvent(db, "IMPORT", "IMPORTUSERS", eventData.toString(), v.getPrsnBean().getIpPerson(),
                        null, v.getOrgBean().getIpOrg(), v.getRemoteHost(), null);
            }

            db.commit();

        } catch (Exception e) {
            e.printStackTrace();
            ActionErrors actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
            return actionErrors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return bfErrors;
    }

    public static ActionErrors loadCategories(MIForm form, LanguageInfo languageInfo,
            SessionBean sessionBean) {
        Logger methodLogger = logger;
        DBAction db = null;
        methodLogger.debug("Entering loadCategories()");
        try {
            db = new DBAction();
            ContentManagementManager contentManagementManager = new ContentManagementManager();
            ReferenceCodeManager refCodeManager = new ReferenceCodeManager();
            List<ContentManagementBean> categories = contentManagementManager.selectContentManagements(db, form
                    .getIpOrg());

            //Check if the sessionBean has Content Enablement specified. If it does, filter out RPTCAT entries which aren't allowed for the current orgnisation.
            ArrayList<String> ceExclude = sessionBean.getContentCategoryOverrideAccess().get("EXCLUDE");
            ArrayList<String> ceInclude = sessionBean.getContentCategoryOverrideAccess().get("INCLUDE");

            //INDEX entries of the content types
            ArrayList<ContentManagementBean> contentCodeIndices = new ArrayList<ContentManagementBean>(); //We want to keep this separate from categories

            //Organize categories by Content Category Code as used by RPTCAT
            //This is used for displaying both directly accessible categories and line item
            Map<String, ArrayList<ContentManagementBean>> categoryContentCodeMap = new HashMap<String, ArrayList<ContentManagementBean>>();

            ContentManagementBean contentEntry = null;
            OrgCache cache = OrgCache.getInstance();

            //Filtering out inaccessible categories:
            //1. Skip entries that are not included or are excluded through Content Enablement (CE)
            //2. If Category is indicated as "INDEX", add it to the list of indices
            //3. Otherwise add it to the categories map, grouped by category type
            for (int i = categories.size() - 1; i >= 0; --i) {
                contentEntry = categories.get(i);
                // An entry matches a list by content code, UUID or content type code, so naming a
                // type covers all its entries.
                if (ceInclude != null && ceInclude.size() > 0 && !containsContentKey(ceInclude, contentEntry)) {
                    continue;
                }

                if (ceExclude != null && ceExclude.size() > 0 && containsContentKey(ceExclude, contentEntry)) {
                    continue;
                }

                if ("INDEX".equals(contentEntry.getContentCode())) {
                    contentCodeIndices.add(contentEntry);
                } else {
                    ArrayList<ContentManagementBean> bucket = categoryContentCodeMap.get(contentEntry.getContentTypeCode());
                    if (bucket == null) {
                        bucket = new ArrayList<ContentManagementBean>();
                        categoryContentCodeMap.put(contentEntry.getContentTypeCode(), bucket);

                    }
                    bucket.add(contentEntry);
                }
            }
            // Only applies when an include list is set. Allowing a type's INDEX entry brings in
            // every category of that type from the full list, even ones the include list did not
            // name.
            if (ceInclude != null && ceInclude.size() > 0) {
                ArrayList<String> skipList = new ArrayList<String>();
                for (ContentManagementBean index : contentCodeIndices) {
                    //Let's handle the trivial case of the explicitly allowed "INDEX"
                    if ("INDEX".equals(index.getContentCode())) {
                        for (ContentManagementBean cate : categories) {
                            if (index.getContentTypeCode().equals(cate.getContentTypeCode()) && !index.equals(cate)) {
                                ArrayList<ContentManagementBean> bucket = categoryContentCodeMap.get(index.getContentTypeCode());
                                if (bucket == null) {
                                    bucket = new ArrayList<ContentManagementBean>();
                                    bucket.add(cate);
                                    categoryContentCodeMap.put(index.getContentTypeCode(), bucket);

                                }
                                if (!bucket.contains(cate)) {
                                    bucket.add(cate);
                                }
                            }
                        }
                    }
                }

                // The reverse case: a type reached only through one of its categories gets its
                // INDEX entry added, so that the type has a header in the sorted output.
                for (String typeCode : categoryContentCodeMap.keySet()) {
                    for (int i = categories.size() - 1; i >= 0; --i) {
                        contentEntry = categories.get(i);
                        if (contentEntry.getContentTypeCode().equals(typeCode) && "INDEX".equals(contentEntry.getContentCode()) && !contentCodeIndices.contains(contentEntry)) {
                            contentCodeIndices.add(contentEntry);
                        }
                    }
                }
            }

            //Sort the indices by category, then add each type's categories sorted by subcategory
            Object[] toBeSorted = contentCodeIndices.toArray();

            // Orders entries by the sort order of their org reference code: RPTCATEGORY keyed by
            // content type code when byCategory is true, otherwise RPTSUBCATEGORY keyed by content
            // code.
            class _1CatComparator implements Comparator {

                private OrgCache orgCache = null;
                private boolean byCategory = true;

                public _1CatComparator(boolean byCategory) throws Exception {
                    orgCache = OrgCache.getInstance();
                    this.byCategory = byCategory;
                }

                @Override
                public int compare(Object _1, Object _2) {
                    ContentManagementBean lItem = (ContentManagementBean) _1;
                    ContentManagementBean rItem = (ContentManagementBean) _2;

                    RefCodeUtilBean lCatBean = null;
                    RefCodeUtilBean rCatBean = null;

                    if (byCategory) {
                        lCatBean = orgCache.getOrgRefCode(lItem.getIpOrg(), "RPTCATEGORY", lItem.getContentTypeCode());
                        rCatBean = orgCache.getOrgRefCode(rItem.getIpOrg(), "RPTCATEGORY", rItem.getContentTypeCode());
                    } else {
                        lCatBean = orgCache.getOrgRefCode(lItem.getIpOrg(), "RPTSUBCATEGORY", lItem.getContentCode());
                        rCatBean = orgCache.getOrgRefCode(rItem.getIpOrg(), "RPTSUBCATEGORY", rItem.getContentCode());

                    }

                    // Missing reference codes count as sort order 0
                    int delta = (lCatBean != null ? lCatBean.getSortOrder() : 0)
                            - (rCatBean != null ? rCatBean.getSortOrder() : 0);
                    // On equal sort orders, entries with reference codes on both sides are ordered
                    // by value3, ignoring case. Otherwise an entry without a reference code goes
                    // first. For example, sort orders 2 and 5 give -3, so the left entry comes
                    // first.
                    if (delta == 0 && lCatBean != null && rCatBean != null) {
                        String lContentDesc = lCatBean.getValue3();
                        String rContentDesc = rCatBean.getValue3();

                        delta = lContentDesc.compareToIgnoreCase(rContentDesc);
                    } else if (delta == 0 && lCatBean == null) {
                        delta = -1;
                    } else if (delta == 0 && rCatBean == null) {
                        delta = 1;
                    }

                    return delta;
                }
            }

            UtilArray.sortArray(toBeSorted, new _1CatComparator(true));

            ArrayList<ContentManagementBean> sorted = new ArrayList<ContentManagementBean>();
            Object[] toBeUnsorted = null;
            _1CatComparator catComparator = new _1CatComparator(false);
            // The result is each INDEX entry followed by its type's categories. A type whose INDEX
            // entry was filtered out contributes nothing, even if its bucket is filled.
            for (int i = 0; i < toBeSorted.length; ++i) {
                contentEntry = (ContentManagementBean) toBeSorted[i];
                sorted.add(contentEntry);
                ArrayList<ContentManagementBean> bucket = categoryContentCodeMap.get(contentEntry.getContentTypeCode());

                if (bucket != null) {
                    toBeUnsorted = bucket.toArray();
                    UtilArray.sortArray(toBeUnsorted, catComparator);
                    sorted.addAll((List) Arrays.asList(toBeUnsorted));
                }
            }

            form.setCategories(sorted);
            form.setAccessDescs(RefCodeList.getInstance(languageInfo).getLongDescriptions(db, "LOGINACCESS"));

        } catch (Exception ex) {
            methodLogger.error("Error: " + ex);
            ex.printStackTrace();
            ActionErrors bfErrors = new ActionErrors();
            bfErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return bfErrors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1);
            }
        }
        methodLogger.debug("loadCategories() completed successfully");
        return null;
    }

    /**
     * Returns false for a null list or bean, so a missing list never matches.
     */
    private static boolean containsContentKey(final List<String> list, final ContentManagementBean cmb) {
        if (list == null || cmb == null) {
            return false;
        }
        if (list.contains(cmb.getContentCode()) || list.contains(cmb.getContentUUID()) || list.contains(cmb.getContentTypeCode())) {
            return true;
        }
        return false;
    }

    public static ActionErrors loadAccessibleCategories(MIForm form, SessionBean sessionBean) {
        ActionErrors bfErrors = MIAdminProcess.loadCategories(form, sessionBean, sessionBean);
        if (bfErrors != null) {
            return bfErrors;
        }

        //Filter through the list and remove item for which the current user does not have sufficient previlege.
        Map<String, List<ContentManagementBean>> cmbs = new HashMap<String, List<ContentManagementBean>>();
        // A category is kept only with UPDATE access both on its type's INDEX entry and on the
        // entry itself. An INDEX entry passes both checks with the same arguments.
        for (ContentManagementBean cmb : form.getCategories()) {
            if (sessionBean.hasKBAccess(sessionBean.getPersonSearchIpOrg(), "REPORT", cmb.getContentTypeCode(), "INDEX", "UPDATE")
                    && sessionBean.hasKBAccess(sessionBean.getPersonSearchIpOrg(), "REPORT", cmb.getContentTypeCode(), cmb.getContentCode(), "UPDATE")) {
                if (!cmbs.containsKey(cmb.getContentTypeCode())) {
                    cmbs.put(cmb.getContentTypeCode(), new LinkedList<ContentManagementBean>());
                }
                cmbs.get(cmb.getContentTypeCode()).add(cmb);
            }
        }

        //Only keep types that have more than one accessible entry
        ArrayList<ContentManagementBean> list = new ArrayList<ContentManagementBean>();
        for (Map.Entry<String, List<ContentManagementBean>> entry : cmbs.entrySet()) {
            List<ContentManagementBean> value = entry.getValue();
            if (value.size() > 1) {
                list.addAll(value);
            }
        }

        form.setCategories(list);
        return null;
    }

    /**
     * Looks up one REPORT category through ContentManagementCache. Failures surface as an
     * ActionErrorsException with error.process.load. A connection is closed only when it was
     * opened here.
     */
    public static ContentManagementBean loadCategory(DBAction db,
            Integer ipOrg,
            String contentTypeCode,
            String contentCode) throws ActionErrorsException {
        Logger methodLogger = logger;
        boolean useExistingdb = (db != null) ? true : false;
        methodLogger.debug("Entering loadCategory()");

        ContentManagementBean cmb = null;
        try {
            if (!useExistingdb) {
                db = new DBAction();
            }

            ContentManagementCache cmCache = ContentManagementCache.getInstance();

            cmb = cmCache.getContentManagement(db, ipOrg, "REPORT", contentTypeCode, contentCode);

            methodLogger.debug("loadCategories() completed successfully");
        } catch (Exception ex) {
            methodLogger.error("Error: " + ex, ex);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!useExistingdb && db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1, ex1);
            }
        }

        return cmb;
    }

    /**
     * Reads matching REPORT categories from the database rather than the cache, with the same
     * connection and error rules as loadCategory.
     */
    public static List<ContentManagementBean> loadCategories(DBAction db,
            Integer ipOrg,
            String contentTypeCode,
            String contentCode) throws ActionErrorsException {
        Logger methodLogger = logger;
        boolean useExistingdb = (db != null) ? true : false;
        methodLogger.debug("Entering loadCategories()");

        List<ContentManagementBean> cmbs = null;
        try {
            if (!useExistingdb) {
                db = new DBAction();
            }

            ContentManagementManager cmm = new ContentManagementManager();

            cmbs = cmm.selectContentManagements(db, ipOrg, "REPORT", contentTypeCode, contentCode);
        } catch (Exception ex) {
            methodLogger.error("Error: " + ex, ex);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!useExistingdb && db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1, ex1);

            }
        }

        return cmbs;
    }

	/** Get the map with impacted objects for the selected categories
	 * @param form
	 * @return map containing report/storyboard/dashboard counts for each selected category
	 * @throws ActionErrorsException
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Map<String, Map<String, Integer>> preDeleteCategories(MIForm form) throws ActionErrorsException {
		DBAction conn = null;
		Map<String, Integer> objects;
		logger.debug("Entering preDeleteCategories()");
		Map<String, Map<String, Integer>> map;
		
		try {
			conn = new DBAction();
			ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
			StoryboardManager storyboardManager = new StoryboardManager();
			ReportGroupManager reportDashboardManager = new ReportGroupManager();
			List reporthHeaderList;
			List storyboardList;
			List reportDashboardList;
			
			//Verify if any report/storyboard/dashboard exists with the selected category.
			String[] chk = form.getChk();
	        map = new HashMap<String, Map<String, Integer>>();
			ReportHeaderBean reportHeaderBean = null;
			StoryboardBean storyboardBean = null;
			ReportGroupBean reportDashboardBean = null;
			for (int i = 0; i < chk.length; i++) {
				objects = new HashMap<String, Integer>();
				// chk holds row indexes into form.getCategories() as strings. A null chk, a
				// non-numeric entry or an out-of-range row lands in the catch and is reported as
				// error.process.load.
				int row = Integer.parseInt(chk[i]);
				ContentManagementBean cmb = form.getCategories().get(row);
				String category = cmb.getContentTypeCode();
				String subcategory = cmb.getContentCode();
				// INDEX marks the category row itself, so the subcategory filter is cleared.
				if ("INDEX".equals(subcategory)) {
					subcategory = null;
				}
				reportHeaderBean = new ReportHeaderBean();
				reportHeaderBean.setIpOrg(cmb.getIpOrg());
				reportHeaderBean.setCategoryCode(category);
				reportHeaderBean.setSubCategoryCode(subcategory);
				reportHeaderBean.setReportStatusCode("OPEN");
				// The OPEN search is limited to OPERATIONAL and KPI report types, while the DRAFT
				// search has no type filter. Both counts are summed.
				reporthHeaderList = reportHeaderManager.searchReportHeaders(conn, reportHeaderBean, null, new String[]{"OPERATIONAL", "KPI"});
				int count = reporthHeaderList.size();
				reportHeaderBean.setReportStatusCode("DRAFT");
				reporthHeaderList = reportHeaderManager.searchReportHeaders(conn, reportHeaderBean, null);
				count += reporthHeaderList.size(); 
				objects.put("REPORT", new Integer(count));
				
				storyboardBean = new StoryboardBean();
				storyboardBean.setIpOrg(cmb.getIpOrg());
				storyboardBean.setCategoryCode(category);
				storyboardBean.setSubCategoryCode(subcategory);
				storyboardBean.setStatusCode("OPEN");
				storyboardList = storyboardManager.searchStoryboardBeans(conn, storyboardBean);
				count = storyboardList.size(); 
				storyboardBean.setStatusCode("DRAFT");
				storyboardList = storyboardManager.searchStoryboardBeans(conn, storyboardBean);
				count += storyboardList.size(); 
				objects.put("STORYBOARD", new Integer(count));
				// The per-row map is stored now and filled further below. Keys are the chk
				// strings, so a repeated row index keeps only the last counts.
				map.put(chk[i], objects);
				
				//Dashboard
				reportDashboardBean = new ReportGroupBean();
				// Dashboards are matched by organisation ownership, with the category's org as
				// owner.
				reportDashboardBean.setOwnerTypeCode("ORGANISATION");
				reportDashboardBean.setCategoryCode(category);
				reportDashboardBean.setSubCategoryCode(subcategory);
				reportDashboardBean.setStatusCode("OPEN");
				reportDashboardBean.setIpOwner(cmb.getIpOrg());
				reportDashboardList = reportDashboardManager.selectReportGroups(conn, reportDashboardBean, true);
				count = reportDashboardList.size(); 
				reportDashboardBean.setStatusCode("DRAFT");
				reportDashboardList = reportDashboardManager.selectReportGroups(conn, reportDashboardBean, true);
				count += reportDashboardList.size(); 
				objects.put("DASHBOARDS", new Integer(count));
				map.put(chk[i], objects);
			}
			form.setResultMap(map);
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
		} finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
		logger.debug("preDeleteCategories() completed successfully");
		return map;
	}
	
	/**
	 * Add the subcategories that belong to the selected categories to be checked in verification
	 * @param beanList
	 * @param form
	 * @param sessionBean
	 * @return action error
	 */
	public static ActionErrors addSubcategories(List<ContentManagementBean> beanList, MIForm form, SessionBean sessionBean) {
		// Categories are reloaded into the form first. Any error from that is returned as is, with
		// beanList untouched.
		ActionErrors errors = MIAdminProcess.loadAccessibleCategories(form, sessionBean);
		if (errors != null) {
			return errors;
		}
		ArrayList<ContentManagementBean> categories = form.getCategories();
		ArrayList<ContentManagementBean> tmpList = new ArrayList<ContentManagementBean>();
		for (ContentManagementBean bean : beanList) {
			if ("INDEX".equals(bean.getContentCode())) {
				for (ContentManagementBean cmb : categories) {
					// A subcategory already in beanList is added again; the second
					// deleteCategories collapses such duplicates through its "type|code" key.
					if (bean.getContentTypeCode().equals(cmb.getContentTypeCode())
						&& (!bean.getContentManagementId().equals(cmb.getContentManagementId()))) {
						tmpList.add(cmb);
					}
				}
			}
		}
		if (!tmpList.isEmpty()) {
			// Matches are collected in tmpList and appended after the loop, because adding to
			// beanList while iterating it would throw ConcurrentModificationException.
			beanList.addAll(tmpList);
		}
		return null;
	}
	
	/** Delete categories with all dependent objects
	 * @param form
	 * @param sessionBean
	 * @return action error
	 */
	public static ActionErrors deleteCategories(MIForm form, SessionBean sessionBean) {
		ActionErrors errors;
		logger.debug("Entering deleteCategories()");
		
		String[] chk = form.getChk();
		//If nothing was selected.
		if (chk == null || chk.length == 0) {
			logger.debug("No selection");
			errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
			return errors;
		}
		
		//Add missing subcategories for index 
		List<ContentManagementBean> selectedCategories = new ArrayList<ContentManagementBean>();
		int row;
		for (int i = 0; i < chk.length; i++) {
			row = Integer.parseInt(chk[i]);
			// Rows are resolved before addSubcategories reloads form.getCategories(), so the
			// indexes refer to the list the selection was made on.
			selectedCategories.add(form.getCategories().get(row));
		}
		errors = addSubcategories(selectedCategories, form, sessionBean);
		if (errors != null) {
			return errors;
		}

		// Filled by the delete below with the ids of deleted reports, and then used to purge them
		// from the form's lists.
		Map<Integer, ReportHeaderBean> map = new HashMap<Integer, ReportHeaderBean>();;
		errors = MIAdminProcess.deleteCategories(null, selectedCategories, sessionBean, form.getIpOrg(), map);
		if (errors != null) {
			return errors;
		}

		//Remove cached reports and those in dashboard
		form.removeCachedReports(map.keySet());
		//Remove from recently viewed
		for (int i = form.getRecentReports().size() - 1; i >= 0; i--) {
			if (map.containsKey(form.getRecentReports().get(i).getReportId())) {
		    	form.getRecentReports().remove(i);
		    }
		}
		
		//Remove from report list
		for (int i = form.getReportList().size() - 1; i >= 0; i--) {
			if (map.containsKey(form.getReportList().get(i).getReportId())){
		    	form.getReportList().remove(i);
			}
		}
		form.setReloadDashboard(true);
		return null;
	}

	/** Delete categories with all dependent objects
	 * @param conn
	 * @param selectedCategories
	 * @param sessionBean
	 * @param userIpOrg 
	 * @param map
	 * @return action errors
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static ActionErrors deleteCategories(DBAction conn, 
			List<ContentManagementBean> selectedCategories, 
			SessionBean sessionBean, Integer userIpOrg, Map<Integer, ReportHeaderBean> map) {
		
		ActionErrors errors = null;
		
		// When the caller passes a connection, this method neither commits nor disconnects; the
		// caller owns the transaction.
		boolean externalTransaction = (conn != null);
		try {
			if (!externalTransaction) {
				conn = new DBAction();
			}
			StringBuffer eventData;
			ReportHeaderManager headerManager;
			StoryboardManager storyboardManager;
			OrgCache orgCache = OrgCache.getInstance();
			ContentManagementManager cmbManager = new ContentManagementManager();
			headerManager = new ReportHeaderManager();
			storyboardManager = new StoryboardManager();
			StoryboardProcess storyboardProcess = new StoryboardProcess();
			ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
			TaskScheduleManager taskManager = new TaskScheduleManager();
			
			EventCreation eventCreation = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());   // $codepro.audit.disable iteratorClose
			GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			ArrayList<ReportHeaderBean> reportHeaderList = new ArrayList<ReportHeaderBean>();;
			Map<String, ContentManagementBean> categoriesMap = new HashMap<String, ContentManagementBean>();
			// categoriesMap is keyed on "contentTypeCode|contentCode", e.g. "SALES|INDEX" for a
			// category and "SALES|EAST" for one of its subcategories, so each category is deleted
			// once however often it was selected.
			for (ContentManagementBean selectedCat : selectedCategories) {
				categoriesMap.put(selectedCat.getContentTypeCode() + "|" + selectedCat.getContentCode(), selectedCat);
				if ("INDEX".equals(selectedCat.getContentCode())) {
					//add all of its subcategories in case they don't appear in the page
					Collection orgRltshpList = (ArrayList) orgCache.getOrgRltshpList(userIpOrg, "PRIMARY", "RPTCATEGORY", selectedCat.getContentTypeCode(), "RPTSUBCATEGORY");
					for (Iterator iterator2 = orgRltshpList.iterator(); iterator2.hasNext();) {
				        RefCodeUtilBean orgRltshp = (RefCodeUtilBean) iterator2.next();  // $codepro.audit.disable iteratorClose
				        if (categoriesMap.containsKey(selectedCat.getContentTypeCode() + "|" + orgRltshp.getValue2())) {
				        	continue;
				        }
				        ContentManagementBean contentBean = cmbManager.selectContentManagement(conn, userIpOrg, "REPORT", selectedCat.getContentTypeCode(), orgRltshp.getValue2());
				        if (contentBean != null) {
				        	categoriesMap.put(contentBean.getContentTypeCode() + "|" + contentBean.getContentCode(), contentBean);
				        }
					}
				}
			}
		    
			// HashMap iteration order is unspecified, so a category and its subcategories may be
			// processed in any order.
			for (ContentManagementBean cmb : categoriesMap.values()) {
				String orgRefTypeCode;
				String orgRefCode;
				// An INDEX row stands for the category itself, so its ref code is the content type
				// code under RPTCATEGORY. Any other row is a subcategory keyed by its content
				// code.
				if ("INDEX".equals(cmb.getContentCode())) {
					orgRefTypeCode = "RPTCATEGORY";
					orgRefCode = cmb.getContentTypeCode();
				} else {
					orgRefTypeCode = "RPTSUBCATEGORY";
					orgRefCode = cmb.getContentCode();
				}
				// update database
				cmbManager.deleteContentManagement(conn, cmb);   
				
				// update cache
				ContentManagementCache.getInstance().remove(cmb);
				
				//delete ref code
				OrgRefCodeProcess.deleteOrgRefCode(conn, userIpOrg, orgRefTypeCode, orgRefCode);
				
				//Delete all reports/storyboard/dashboards belonging to selected category
				ReportHeaderBean reportHeaderFilterBean = new ReportHeaderBean();
				reportHeaderFilterBean.setIpOrg(cmb.getIpOrg());
				reportHeaderFilterBean.setCategoryCode(cmb.getContentTypeCode());
				reportHeaderFilterBean.setSubCategoryCode(cmb.getContentCode());
				// INDEX selects the whole category, so the subcategory filter is cleared.
				if ("INDEX".equals(reportHeaderFilterBean.getSubCategoryCode())) {
					reportHeaderFilterBean.setSubCategoryCode(null);
				}
				reportHeaderFilterBean.setReportStatusCode("OPEN");
				// reportHeaderList and map are declared outside the category loop, so each
				// deleteReports call receives every report found so far, not only this category's.
				reportHeaderList.addAll(headerManager.searchReportHeaders(conn, reportHeaderFilterBean, null));
				
				reportHeaderFilterBean.setReportStatusCode("DRAFT");
				reportHeaderList.addAll(headerManager.searchReportHeaders(conn, reportHeaderFilterBean, null));
				// A map created here is local only, so a caller that passed null cannot see which
				// reports were deleted.
				if (map == null) {
					map = new HashMap<Integer, ReportHeaderBean>();
				}
				for (ReportHeaderBean bean: reportHeaderList) {
					map.put(bean.getReportId(), bean);
				}
				errors = MIReportProcess.deleteReports(conn, map, sessionBean.getPrsnBean().getIpPerson(), 
						sessionBean.getOrgBean().getIpOrg(), userIpOrg);
				if (errors != null) {
					return errors;
				}
				
				StoryboardBean storyboardFilterBean = new StoryboardBean();
				storyboardFilterBean.setIpOrg(cmb.getIpOrg());
				storyboardFilterBean.setCategoryCode(cmb.getContentTypeCode());
				storyboardFilterBean.setSubCategoryCode(cmb.getContentCode());
				if ("INDEX".equals(storyboardFilterBean.getSubCategoryCode())) {
					storyboardFilterBean.setSubCategoryCode(null);
				}
				storyboardFilterBean.setStatusCode("OPEN");
				List<StoryboardBean> storyboardBeans = storyboardManager.searchStoryboardBeans(conn, storyboardFilterBean);
				storyboardFilterBean.setStatusCode("DRAFT");
				storyboardBeans.addAll(storyboardManager.searchStoryboardBeans(conn, storyboardFilterBean));
				for (StoryboardBean bean : storyboardBeans) {
					// Returns at the first storyboard error, skipping the remaining categories,
					// the access refresh, the cache refresh and the commit. The finally block
					// still disconnects a connection opened here.
					errors = storyboardProcess.deleteStoryboard(bean, sessionBean);
					if (errors != null) {
						return errors;
					}
				}
				
				// generate event data
				eventData = new StringBuffer();
				eventData.append("Category=");
				eventData.append(cmb.getContentTypeCode());
				eventData.append(",SubCategory=");
				eventData.append(cmb.getContentCode());
				eventData.append(",LoginAccess=");
				eventData.append(cmb.getLoginAccessCode());
				eventData.append(",ShortDescription=");
				// orgCache is refreshed only after the loop, so the short description is looked up
				// before that refresh, even though the ref code was deleted above on this
				// connection.
				eventData.append(orgCache.getOrgRefCodeDesc(cmb.getIpOrg(), orgRefTypeCode, orgRefCode)); 
				
				// create event 
				EventBean eventBean = new EventBean();
				eventBean.setEventTypeCode("REPORTADMIN");
				eventBean.setEventCode("CATDELETE");
				eventBean.setIpSource(sessionBean.getPrsnBean().getIpPerson());
				eventBean.setSessionId(sessionBean.getRemoteHost());
				eventBean.setEventData(eventData.toString());
				eventBean.setReferenceId(cmb.getContentManagementId());
				eventBean.setUnitId(sessionBean.getOrgBean().getIpOrg());
				// Reference id and content id both carry the content management id of the deleted
				// row.
				eventBean.setContentId(cmb.getContentManagementId()); 
				eventCreation.createEvent(conn, eventBean);
			}
	
			// refresh authentication data in session
			errors = LogonProcess.refreshUserAccess(conn, sessionBean);
			if (errors != null) {
				return errors;
			}
			
			// refresh orgCache
			orgCache.refreshCache(conn, OrgCache.CacheType.REFCODE);
			
			// Commit only when this method opened the connection.
			if (!externalTransaction) {
				conn.commit();
			}
		} catch (Exception e) {
			logger.error("Error deleting categories: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!externalTransaction && conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteCategories() successfully completed");
		return null;
	}

	
	/** Load the content item specified in form
	 * @param form
	 * @return action errors
	 */
	public static ActionErrors loadCategory(MIForm form) {
		DBAction conn = null;
		logger.debug("Entering loadCategory()");
		
		try {
			conn = new DBAction();
			OrgCache.getInstance();
            OrgReferenceCodeDescManager orgRefCodeDescManager = new OrgReferenceCodeDescManager();
			AccessLevelManager alManager = new AccessLevelManager();
			PersonManager prsnManager = new PersonManager();
			AccessGroupManager accessGroupManager = new AccessGroupManager();
			
			ContentManagementBean cmb = form.getCmb();

			String orgRefTypeCode;
			String orgRefCode;
			if ("INDEX".equals(cmb.getContentCode())) {
				orgRefTypeCode = "RPTCATEGORY";
				orgRefCode = cmb.getContentTypeCode();
			} else {
				orgRefTypeCode = "RPTSUBCATEGORY";
				orgRefCode = cmb.getContentCode();
			}

			//Check if category is selected for Draft Storage
			OrgCache orgCache = null;
			try {
				orgCache = OrgCache.getInstance();
			} catch (Exception e) {
				logger.error("Cannot get instance of org cache!");
				e.printStackTrace();
			}
			// If getInstance failed above, orgCache is null here, and the load ends in the outer
			// catch. Draft storage is true only when the org's DRAFTSTORAGE parameter equals this
			// category's ref code.
			form.setDraftStorage(orgRefCode.equals(orgCache.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE")));
			
			// get ref code
			OrgReferenceCodeDescBean orgRefCodeDescBean = new OrgReferenceCodeDescBean();
			orgRefCodeDescBean.setIpOrg(cmb.getIpOrg());
			orgRefCodeDescBean.setRefTypeCode(orgRefTypeCode);
			orgRefCodeDescBean.setRefCode(orgRefCode);
			orgRefCodeDescBean.setLanguageCode("EN");
			orgRefCodeDescBean = orgRefCodeDescManager.selectOrgReferenceCodeDesc(conn, orgRefCodeDescBean);
			form.setRefShortDesc(orgRefCodeDescBean.getShortDescription());
            form.setRefLongDesc(orgRefCodeDescBean.getLongDescription());
            // A missing sort order is shown as 0.
            form.setRefSortOrder((orgRefCodeDescBean.getScreenSortOrder() == null) ? 0 : orgRefCodeDescBean.getScreenSortOrder()); 
            if ("INDEX".equals(cmb.getContentCode())) {
            	form.setContentLevel("CATEGORY");
            	form.setContentParent(null);
            } else {
            	form.setContentLevel("SUBCATEGORY");
            	form.setContentParent(cmb.getContentTypeCode());
            }
			
            Map<Integer, String> personsToLoad = new HashMap<Integer, String>();
			
			// get expert person
			if ("PERSON".equals(cmb.getExpertTypeCode())) {
				form.setExpertPrsn(cmb.getExpertId());
				personsToLoad.put(cmb.getExpertId(), "");
			}
			
			// get access level bean list
			ArrayList<AccessLevelBean> accessList;
			try {
				// A failure to read the access list is logged, and the load continues with an
				// empty list.
				accessList = ContentManagementCache.getInstance().getContentManagementObject(conn, cmb.getContentManagementId()).getAccessLevelList();   
			} catch (Exception e) {
				accessList = new ArrayList<AccessLevelBean>();
				logger.error("Unable to load access list for content management bean: " + cmb.getContentManagementId());
			}
			form.setAccessLevelList(accessList);
			
			//load names for selected persons
			AccessLevelBean alBean;
			for (int i = 0; accessList != null && i < accessList.size(); i++) {
				alBean = accessList.get(i);
				if ("PERSON".equals(alBean.getAccessSubjectCode())) {  // $codepro.audit.disable questionableAssignment
					// Only persons whose names are not already on the form are looked up. The
					// expert person is always looked up.
					if (form.getName(alBean.getAccessGroupId()) == null) {
						personsToLoad.put(alBean.getAccessGroupId(), "");
					}
				}
			}
			// All missing names are fetched in one call, which is skipped when there are none.
			if (personsToLoad.size() > 0) {
				Map<Integer, String> personNames = prsnManager.selectFullNames(conn, personsToLoad.keySet());
				form.getNameMap().putAll(personNames);
			}

			if ("PERSON".equals(cmb.getExpertTypeCode())) {
				// Read only after the name map has been filled above.
				form.setExpertName(form.getName(form.getExpertPrsn()));
			}
			
			int currentMaxSizeKB = 0;
			if (cmb.getMaxSize() != null) {
				currentMaxSizeKB = cmb.getMaxSize();		
			}
			// Integer division truncates: a stored 5120 shows "5", 1500 shows "1", and null shows
			// "0".
			form.setContentMaxSize(String.valueOf(currentMaxSizeKB / 1024));
		} catch (Exception e) {
			logger.error("Error loading management info: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
		} finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
		logger.debug("loadContentMng() successfully completed");
		return null;
	}

	/** Move a category under a new parent category and update its dependent contents
	 * @param conn
	 * @param cmbObject
	 * @param oldCategoryCode
	 * @param newCategoryCode
	 * @param sessionBean
	 * @throws ActionErrorsException 
	 */
	public static void updateCategoryParent(DBAction conn, ContentManagementCache.ContentManagementObject cmbObject, String oldCategoryCode, String newCategoryCode, SessionBean sessionBean) throws ActionErrorsException {
		boolean externalTransaction = (conn != null);
		try {
			if (!externalTransaction) {
				conn = new DBAction();
			}
			
			//Update database and cache
			ContentManagementBean beanToSave = cmbObject.getCmb();
			// Removed from the cache while the bean still carries the old category code. It is
			// re-added under the new code at the end.
			ContentManagementCache.getInstance().remove(beanToSave);
			beanToSave.setContentTypeCode(newCategoryCode);
			// Passing conn means saveCategory joins this transaction and does not commit on its
			// own.
			saveCategory(conn, beanToSave);
			
			//Update the dependent tables(reports, storyboards...)
			MIAdminProcess.updateContentsCategories(conn, beanToSave, oldCategoryCode, sessionBean.getPersonSearchIpOrg());
			
            //Clear any report definitions cached for the category
            ReportDefinitionCache.getInstance().removeReportDefinitionByCategory(beanToSave.getIpOrg(), oldCategoryCode, beanToSave.getContentCode());
            
            //add to cache
            ContentManagementCache.getInstance().add(beanToSave, cmbObject.getAccessLevelList());
			
			if (!externalTransaction) {
				conn.commit();
			}
		} catch (Exception e) {
			logger.error("Error updating report categories parent : " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (!externalTransaction && conn != null) {
					conn.disconnect(); 
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	
	/** Insert or update the category in the database
	 * @param conn
	 * @param cmb
	 * @return action errors
	 */
	public static ActionErrors saveCategory(DBAction conn, ContentManagementBean cmb)
	{
		boolean externalTransaction = (conn != null);
		ActionErrors errors = null;
		
		try {
			if (!externalTransaction) {
				conn = new DBAction();
			}
			
			ContentManagementManager manager = new ContentManagementManager();
			
			// update database (change stat 2 = insert, 1 = update)
			if (2 == cmb.getEBChangeStat()) {
				manager.insertContentManagement(conn, cmb);   
			} else if (1 == cmb.getEBChangeStat()){
				manager.updateContentManagement(conn, cmb);   
			}
			
			//Reset the stat
			cmb.resetEBChangeStat();
            
			//Clear any report definitions cached for the category
			ReportDefinitionCache.getInstance().removeReportDefinitionByCategory(cmb.getIpOrg(), cmb.getContentTypeCode(), cmb.getContentCode());
            
            if (!externalTransaction) {
				conn.commit();
            }
		} catch (Exception e) {
			logger.error("Error saving category: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
		} finally {
			try {
				if (!externalTransaction && conn != null) {
					conn.disconnect(); 
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}

	// Save a report category or sub-category
	public static ActionErrors saveCategory(DBAction action, ContentManagementBean contentManagementBean, FolderEditModel editModel, SessionBean sessionBean) {
		
		// A caller that passes an action owns its commit and disconnect. Without one, this method
		// opens, commits and closes its own.
		boolean isTransaction = (action != null);
		
		try {
			if (!isTransaction) {
				action = new DBAction();
			}
			
			Integer ipOrg = sessionBean.getPersonSearchIpOrg();
			
			String changeDescription = null;
			
			OrgReferenceCodeDescManager orgReferenceCodeDescManager = new OrgReferenceCodeDescManager();
			OrgReferenceCodeManager orgReferenceCodeManager = new OrgReferenceCodeManager();
			ContentManagementManager contentManagementManager = new ContentManagementManager();
			
			// Load the stored copy of the category
			ContentManagementBean searchBean = new ContentManagementBean();
			searchBean.setIpOrg(ipOrg);
			searchBean.setContentCode(contentManagementBean.getContentCode());
			searchBean.setContentTypeCode(contentManagementBean.getContentTypeCode());
			searchBean.setContentManagementId(contentManagementBean.getContentManagementId());
			ContentManagementBean existingContentBean = contentManagementManager.selectContentManagement(action, searchBean);
			
			// If this is a new category, create the Ref Code
			boolean isTopLevelCategory;
			// Captured before the type code is overwritten below. It is needed later to detect a
			// move and to drop report definitions cached under the old category.
			String oldPath = contentManagementBean.getContentTypeCode();
			// Change status 2 takes the create path. Any other value is handled as an edit of the
			// stored category.
			if (contentManagementBean.getEBChangeStat() == EntityBean.EBC_INSERT) {
				isTopLevelCategory = UtilString.isNullOrEmpty(editModel.getParent());
				
				if (isTopLevelCategory) {
					// Add a new top-level Category
					String parentRefCode = OrgRefCodeProcess.createOrgRefCode(action, contentManagementBean.getIpOrg(), null, "RPTCATEGORY", editModel.getName(), editModel.getDescription(), null, null, new Integer(0));
					if (parentRefCode == null) throw new Exception("Couldn't create refcode!");
					contentManagementBean.setContentTypeCode(parentRefCode);
					// A top-level category row holds its own ref code as content type code and
					// "INDEX" as content code. The edit path relies on "INDEX" to recognise
					// top-level rows.
					contentManagementBean.setContentCode("INDEX");
					
				} else {
					// Add a new Sub-Category
					String subRefCode = OrgRefCodeProcess.createOrgRefCode(action, contentManagementBean.getIpOrg(), null, "RPTSUBCATEGORY", editModel.getName(), editModel.getDescription(), null, null, new Integer(0));
					if (subRefCode == null) throw new Exception("Couldn't create refcode!");
					
					// Require a different description
					if ("INDEX".equals(subRefCode)) {
						action.rollback();
						subRefCode = OrgRefCodeProcess.createOrgRefCode(action, contentManagementBean.getIpOrg(), null, "RPTSUBCATEGORY", editModel.getName() + "1", editModel.getDescription(), null, null, new Integer(0));
						if (subRefCode == null) throw new Exception("Couldn't create refcode!");
					}
					
					// Create a reference to the parent category
					OrgRefCodeProcess.createOrgRltshp(action, contentManagementBean.getIpOrg(), "PRIMARY", "RPTCATEGORY", editModel.getParent(), "RPTSUBCATEGORY", subRefCode);
					
					// A sub-category row is keyed by its parent category's ref code plus its own
					// ref code.
					contentManagementBean.setContentTypeCode(editModel.getParent());
					contentManagementBean.setContentCode(subRefCode);
				}
				
				contentManagementBean.setContentManagementId(SeqManager.getNextObjectiveId(action));
				contentManagementBean.setContentUUID(UUID.randomUUID().toString());
				contentManagementManager.insertContentManagement(action, contentManagementBean);
				ContentManagementCache.getInstance().remove(contentManagementBean);
				
				changeDescription = "CATCREATE";
				
			} else {
				
				if (editModel.getParent() != null) {
					contentManagementBean.setContentTypeCode(editModel.getParent());
				}
				isTopLevelCategory = "INDEX".equals(contentManagementBean.getContentCode());
				
				// Update the Refcode Desc
				OrgReferenceCodeDescBean orgReferenceCodeDescBean = new OrgReferenceCodeDescBean();
				orgReferenceCodeDescBean.setIpOrg(contentManagementBean.getIpOrg());
				// The ref code to describe sits in the content type code for a category, and in
				// the content code for a sub-category.
				if (isTopLevelCategory) {
					orgReferenceCodeDescBean.setRefTypeCode("RPTCATEGORY");
					orgReferenceCodeDescBean.setRefCode(contentManagementBean.getContentTypeCode());
				} else {
					orgReferenceCodeDescBean.setRefTypeCode("RPTSUBCATEGORY");
					orgReferenceCodeDescBean.setRefCode(contentManagementBean.getContentCode());
				}
				// Only the English description row is updated.
				orgReferenceCodeDescBean.setLanguageCode("EN");
				OrgReferenceCodeDescBean existingBean = orgReferenceCodeDescManager.selectOrgReferenceCodeDesc(action, orgReferenceCodeDescBean);
				existingBean.setShortDescription(editModel.getName());
				existingBean.setLongDescription(editModel.getDescription());
				existingBean.setScreenSortOrder(editModel.getSortOrder());
				
				// A status of 1 on either bean counts as a change, so an edit of only name,
				// description or sort order is still saved.
				if (contentManagementBean.getEBChangeStat() == EntityBean.EBC_UNCHANGED && existingBean.getEBChangeStat() == EntityBean.EBC_UPDATE) {
					contentManagementBean.setEBChangeStat(EntityBean.EBC_UPDATE);
				}
				
				if (contentManagementBean.getEBChangeStat() == EntityBean.EBC_UPDATE) {
					orgReferenceCodeDescManager.updateOrgReferenceCodeDesc(action, existingBean);
					
					OrgReferenceCodeBean searchReferenceCodeBean = new OrgReferenceCodeBean();
					searchReferenceCodeBean.setIpOrg(existingBean.getIpOrg());
					searchReferenceCodeBean.setRefTypeCode(existingBean.getRefTypeCode());
					searchReferenceCodeBean.setRefCode(existingBean.getRefCode());
					searchReferenceCodeBean.setRefVersion(existingBean.getRefVersion());
					OrgReferenceCodeBean orgReferenceCodeBean2 = orgReferenceCodeManager.selectOrgReferenceCode(action, searchReferenceCodeBean);
					// Sort order is stored on both the description and the ref code. The ref code
					// row is written only when they differ.
					if (!existingBean.getScreenSortOrder().equals(orgReferenceCodeBean2.getScreenSortOrder())) {
						orgReferenceCodeBean2.setScreenSortOrder(existingBean.getScreenSortOrder());
						orgReferenceCodeManager.updateOrgReferenceCode(action, orgReferenceCodeBean2);
					}
					
					contentManagementManager.updateContentManagement(action, contentManagementBean);
					ContentManagementCache.getInstance().remove(contentManagementBean);
					
					changeDescription = "CATEDIT";
					
					// Reassign pending reports when the approver changed
					if ((contentManagementBean.getExpertId() == null && existingContentBean.getExpertId() != null)
							|| (contentManagementBean.getExpertId() != null
							&& !contentManagementBean.getExpertId().equals(existingContentBean.getExpertId()) && "GROUP".equals(contentManagementBean.getExpertTypeCode())
							&& Boolean.TRUE.equals(contentManagementBean.getApprovalFlag()))) {
						
						ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
						ReportHeaderBean reportHeaderBean = new ReportHeaderBean();
						reportHeaderBean.setIpOrg(ipOrg);
						
						OrgCache orgCache = OrgCache.getInstance();
						String subcategoryCode = null;
						String categoryCode = null;
						
						// Pending reports are matched by codes held in the cached ref code values,
						// not by the ref codes themselves.
						if (orgReferenceCodeBean2.getRefTypeCode().equals("RPTCATEGORY")) {
							categoryCode = orgCache.getOrgRefCode(ipOrg, orgReferenceCodeBean2.getRefTypeCode(), orgReferenceCodeBean2.getRefCode()).getValue1();
						} else {
							subcategoryCode = orgCache.getOrgRefCode(ipOrg, orgReferenceCodeBean2.getRefTypeCode(), orgReferenceCodeBean2.getRefCode()).getValue2();
							categoryCode = orgCache.getOrgRefCode(ipOrg, "RPTCATEGORY", contentManagementBean.getContentTypeCode()).getValue2();
						}
						String expertTypeCode = null;
						for (ReportHeaderBean rhb : reportHeaderManager.selectReportHeaders(action, reportHeaderBean, new String[]{ "PENDING" }, categoryCode, subcategoryCode)) {
							ReportWrapperBean rwb = new ReportWrapperBean();
							try {
								MIReportProcess.loadReport(action, rhb.getReportId(), rwb);
							} catch (Exception ex) {
								// A report that fails to load is skipped, so the remaining reports
								// are still reassigned.
								continue;
							}
							
							if (rwb.getCmb() != null && rwb.getCmb().getExpertTypeCode() != null) {
								expertTypeCode = rwb.getCmb().getExpertTypeCode();
								// The loaded report decides: only GROUP approval that is still
								// PENDING is reassigned.
								if (expertTypeCode.equals("GROUP") && rwb.getReportHeader().getReportStatusCode().equals("PENDING")) {
									MIReportProcess.reassignReportForApproval(action, rhb.getReportId(), sessionBean, null);
								}
							}
							
						} // for each pending report
						
					} // if approver changed; need to update all approvals in all reports
					
				}
			}
			
			// Reset after persisting, so the bean is not treated as changed again.
			contentManagementBean.resetEBChangeStat();
			
			List accessLevels = null;
			
			// Check for other updates
			if (!isTopLevelCategory) {
				OrgCache.getInstance();
				
				// Update the Default Draft report bean
				ConfigurationBean configurationBean = new ConfigurationBean();
				ConfigurationManager configurationManager = new ConfigurationManager();
				configurationBean.setConfigTypeCode("SYSTEM");
				configurationBean.setIpOrg(ipOrg);
				configurationBean.setConfigCode("DRAFTSTORAGE");
				
				if (editModel.isDefaultDraft()) {
					// Delete then insert keeps a single DRAFTSTORAGE entry per org, now pointing
					// at this sub-category.
					configurationManager.deleteConfiguration(action, configurationBean);
					configurationBean.setConfigData(contentManagementBean.getContentCode());
					configurationManager.insertConfiguration(action, configurationBean);
					
					// Login Access = Public if set as Default Draft
					contentManagementBean.setLoginAccessCode("LOGIN");
				} else {
					ConfigurationBean storedConfigBean = configurationManager.selectSystemParameter(action, ipOrg, "DRAFTSTORAGE");
					// The default is cleared only if it currently names this sub-category,
					// compared case-insensitively.
					if (storedConfigBean != null && storedConfigBean.getConfigData().equalsIgnoreCase(contentManagementBean.getContentCode())) {
						configurationManager.deleteConfiguration(action, storedConfigBean);					
					}
				}
				
				if ("ACCESSLEVEL".equals(contentManagementBean.getLoginAccessCode())) {
					// Save selected access levels
					accessLevels = AccessLevelProcess.saveAccessList(action, editModel.getAccessLevels(), contentManagementBean.getContentManagementId(), "CONTENT");
					ContentManagementCache.getInstance().remove(contentManagementBean);
				} else {
					AccessLevelManager accessLevelManager = new AccessLevelManager();
					accessLevelManager.deleteAccessLevels(action, contentManagementBean.getContentManagementId(), "CONTENT");
				}


				// No event is written for an edit with no changes.
				if (changeDescription != null) {
					EventCreation PMPersistence = (EventCreation)BOFinder.getInstance().find(EventCreation.class.getName());
					EventBean newEvent = new EventBean();
					newEvent.setEventTypeCode("REPORTADMIN");
					newEvent.setEventCode(changeDescription);
					newEvent.setIpSource(sessionBean.getPrsnBean().getIpPerson());
					StringBuffer buff = new StringBuffer();
					buff.append("Category=" + contentManagementBean.getContentTypeCode());
					buff.append(",SubCategory=" + contentManagementBean.getContentCode());
					buff.append(",LoginAccess=" + contentManagementBean.getLoginAccessCode());
					buff.append(",ShortDescription=" + editModel.getName());
					newEvent.setEventData(buff.toString());
					
					newEvent.setReferenceId(contentManagementBean.getContentManagementId());
					newEvent.setUnitId(contentManagementBean.getIpOrg());
					newEvent.setSessionId(sessionBean.getRemoteHost());
					newEvent.setContentId(contentManagementBean.getContentManagementId());
					
					PMPersistence.createEvent(action, newEvent);
				}
			}
			
			// If changing categories, handle all the content
			if (!"CATCREATE".equals(changeDescription) && !isTopLevelCategory 
					&& !UtilString.isNullOrEmpty(editModel.getParent())
					&& !editModel.getParent().equals(oldPath)) {
				updateContentsCategories(action, contentManagementBean, oldPath, ipOrg);
			} // if needed to update content's categories
			
			// Commit comes before any cache refresh, so caches reload committed data. A failed
			// commit leaves them untouched.
			if (!isTransaction) {
				action.commit();
			}
			
			// Refresh caches
			if (!isTopLevelCategory) {
				// The old entry is removed by the stored copy, whose keys may still name the old
				// category.
				ContentManagementCache.getInstance().remove(existingContentBean);
				ContentManagementCache.getInstance().add(contentManagementBean, accessLevels);
				ActionErrors refreshActionErrors = LogonProcess.refreshUserAccess(action, sessionBean);
				if (refreshActionErrors != null) {
					// This error is returned after the save has already been committed.
					return refreshActionErrors;
				}
			}
			
			if (oldPath != null) {
				ReportDefinitionCache.getInstance().removeReportDefinitionByCategory(contentManagementBean.getIpOrg(), oldPath, contentManagementBean.getContentCode());
			}
			
			// Ref codes and the DRAFTSTORAGE parameter may have changed, so both cache types are
			// reloaded.
			ArrayList cacheTypes = new ArrayList();
			cacheTypes.add(OrgCache.CacheType.REFCODE);
			cacheTypes.add(OrgCache.CacheType.PARAMETER);
			OrgCache.getInstance().refreshCaches(cacheTypes);

		} catch (Exception ex) {
			logger.error("Error saving category: " + ex);
			ex.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
			
		} finally {
			// Only an action opened here is closed.
			if (!isTransaction && action != null) {
				try {
					action.disconnect();
				} catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
		return null;
	}
	
	
	// Move a sub-category and its content from the old parent category to the new one
	public static ActionErrors updateContentsCategories(DBAction action, ContentManagementBean contentManagementBean, String oldPath, Integer ipOrg) {
		
		boolean isTransaction = (action != null);
		
		try {
			if (!isTransaction) {
				action = new DBAction();
			}
			
			// The old link is removed under the passed ipOrg. The new link is created under the
			// bean's org.
			OrgRefCodeProcess.removeOrgRltshp(action, ipOrg, "PRIMARY", "RPTCATEGORY", oldPath, "RPTSUBCATEGORY", contentManagementBean.getContentCode());
			OrgRefCodeProcess.createOrgRltshp(action, contentManagementBean.getIpOrg(), "PRIMARY", "RPTCATEGORY", contentManagementBean.getContentTypeCode(), "RPTSUBCATEGORY", contentManagementBean.getContentCode());
			
			// Content is matched by the old category plus this sub-category's code.
			new ReportHeaderManager().updateReportCategories(action, oldPath, contentManagementBean.getContentTypeCode(), contentManagementBean.getContentCode());
			new StoryboardManager().updateStoryboardCategories(action, oldPath, contentManagementBean.getContentTypeCode(), contentManagementBean.getContentCode());
			new ReportGroupManager().updateReportGroupCategory(action, oldPath, contentManagementBean.getContentTypeCode(), contentManagementBean.getContentCode());
			
			if (!isTransaction) {
				action.commit();
			}
			
		} catch (Exception ex) {
			logger.error("Error updating content categories: " + ex);
			ex.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
			
		} finally {
			try {
				if (!isTransaction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}
	private Map<Integer, ContentManagementBean> contentManagementMap = null;


	public static ActionErrors saveCategory(MIForm miForm, SessionBean sessionBean) {
		DBAction dbAction = null;

		logger.debug("Entering saveCategory()");

		try {
			dbAction = new DBAction();
			ContentManagementBean cmb = miForm.getCmb();

			OrgReferenceCodeDescManager ordm = new OrgReferenceCodeDescManager();
			OrgReferenceCodeManager orcm = new OrgReferenceCodeManager();
			ContentManagementManager cmm = new ContentManagementManager();
			AccessLevelManager alm = new AccessLevelManager();
			
			//Get current content
			ContentManagementBean filterBean = new ContentManagementBean();
			filterBean.setIpOrg(miForm.getIpOrg());
			filterBean.setContentCode(cmb.getContentCode());
			filterBean.setContentTypeCode(cmb.getContentTypeCode());
			filterBean.setContentManagementId(cmb.getContentManagementId());
			// This is the stored version from before this save. It is used only to detect a change
			// of contact person further down.
			ContentManagementBean currentCmb = cmm.selectContentManagement(dbAction, filterBean);
			
			//If new category
			String eventCode = null;
			boolean isCategory;
			// The change stat drives the whole method: 2 creates a new category or subcategory,
			// and anything else is treated as an edit of existing content.
			if (cmb.getEBChangeStat() == EntityBean.EBC_INSERT) {
				//Can be either new category or new subcategory
				isCategory = "CATEGORY".equals(miForm.getContentLevel());
				
				String refCode = null;
				if (isCategory) {
					refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, cmb.getIpOrg(), null, "RPTCATEGORY", miForm.getRefShortDesc(), miForm.getRefLongDesc(), null, null, new Integer(miForm.getRefSortOrder()));
					if (refCode == null) {
						throw new Exception("Couldn't create refcode!");
					}
					cmb.setContentTypeCode(refCode);
					cmb.setContentCode("INDEX");
					
				} else {
					refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, cmb.getIpOrg(), null, "RPTSUBCATEGORY", miForm.getRefShortDesc(), miForm.getRefLongDesc(), null, null, new Integer(miForm.getRefSortOrder()));
					if (refCode == null) {
						throw new Exception("Couldn't create refcode!");
					}
					// A subcategory may not carry the code INDEX, because INDEX as the content
					// code is what marks a category row elsewhere in this method. When the
					// generated code comes out as INDEX, the rollback discards that refcode and it
					// is generated again from the short description with "1" appended.
					if ("INDEX".equals(refCode)) {
						dbAction.rollback();
						refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, cmb.getIpOrg(), null, "RPTSUBCATEGORY", miForm.getRefShortDesc() + "1", miForm.getRefLongDesc(), null, null, new Integer(miForm.getRefSortOrder()));
						if (refCode == null) {
							throw new Exception("Couldn't create refcode!");
						}
					}
					OrgRefCodeProcess.createOrgRltshp(dbAction, cmb.getIpOrg(), "PRIMARY", "RPTCATEGORY", miForm.getContentParent(), "RPTSUBCATEGORY", refCode);
					cmb.setContentTypeCode(miForm.getContentParent());
					cmb.setContentCode(refCode);
				}
					
				cmb.setContentManagementId(SeqManager.getNextObjectiveId(dbAction));
				cmb.setContentUUID(UUID.randomUUID().toString());				
				cmm.insertContentManagement(dbAction, cmb);

				ContentManagementCache.getInstance().remove(cmb);
				
				eventCode = "CATCREATE";
			}
			//Else editing of category
			else {
				//Get OrgRefCode_Desc first
				isCategory = "INDEX".equals(cmb.getContentCode());
				OrgReferenceCodeDescBean filterBean2 = new OrgReferenceCodeDescBean();
				filterBean2.setIpOrg(cmb.getIpOrg());
				if (isCategory) {
					filterBean2.setRefTypeCode("RPTCATEGORY");
					filterBean2.setRefCode(cmb.getContentTypeCode());				
				}
				else {
					filterBean2.setRefTypeCode("RPTSUBCATEGORY");
					filterBean2.setRefCode(cmb.getContentCode());				
				}
				filterBean2.setLanguageCode("EN");
				OrgReferenceCodeDescBean ordb = ordm.selectOrgReferenceCodeDesc(dbAction, filterBean2);
				ordb.setShortDescription(miForm.getRefShortDesc());
				ordb.setLongDescription(miForm.getRefLongDesc());
				ordb.setScreenSortOrder(new Integer(miForm.getRefSortOrder()));
				// The setters above leave the description marked as changed when any value
				// differs. That promotes an otherwise unchanged content bean to modified, so the
				// update block below still runs.
				if (cmb.getEBChangeStat() == EntityBean.EBC_UNCHANGED && ordb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
					cmb.setEBChangeStat(EntityBean.EBC_UPDATE);
				}
				//If has been modified
				if (cmb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
					//Update OrgRefCodeDesc
					ordm.updateOrgReferenceCodeDesc(dbAction, ordb);
					//Get corresponding refCode and update sort order if different
					OrgReferenceCodeBean orcbFilter = new OrgReferenceCodeBean();
					orcbFilter.setIpOrg(ordb.getIpOrg());
					orcbFilter.setRefTypeCode(ordb.getRefTypeCode());	
					orcbFilter.setRefCode(ordb.getRefCode());	
					orcbFilter.setRefVersion(ordb.getRefVersion());	
					OrgReferenceCodeBean orcb = orcm.selectOrgReferenceCode(dbAction, orcbFilter);
					if (!ordb.getScreenSortOrder().equals(orcb.getScreenSortOrder())) {
						orcb.setScreenSortOrder(ordb.getScreenSortOrder());	
						orcm.updateOrgReferenceCode(dbAction, orcb);
					}
					//Update ContentMAnagement
					cmm.updateContentManagement(dbAction, cmb);
					
					ContentManagementCache.getInstance().remove(cmb);
					
					eventCode = "CATEDIT";
					
					
					//Handle when the contact person has changed
					if (!java.util.Objects.equals(cmb.getExpertId(), currentCmb.getExpertId()) && "GROUP".equals(cmb.getExpertTypeCode()) && Boolean.TRUE.equals(cmb.getApprovalFlag())) {
						//Reassign pending group-approved reports in this category/subcategory for approval
												
						//Get reports to update
						ReportHeaderManager rhm = new ReportHeaderManager();
						ReportHeaderBean filterRhb = new ReportHeaderBean();
						filterRhb.setIpOrg(miForm.getIpOrg());

						OrgCache oc = OrgCache.getInstance();

						String categoryId = null;
						String subcategoryId = null;

						// For a subcategory, both its own id and its parent category's id are
						// passed, so the report search is narrowed to that pair.
						if (orcb.getRefTypeCode().equals("RPTCATEGORY")) {
							categoryId = oc.getOrgRefCode(miForm.getIpOrg(), orcb.getRefTypeCode(), orcb.getRefCode()).getValue1();
						}
						else {
							subcategoryId = oc.getOrgRefCode(miForm.getIpOrg(), orcb.getRefTypeCode(), orcb.getRefCode()).getValue2();
							categoryId = oc.getOrgRefCode(miForm.getIpOrg(), "RPTCATEGORY", cmb.getContentTypeCode()).getValue2();
						}

						Collection<ReportHeaderBean> headers = rhm.selectReportHeaders(dbAction, filterRhb, null, categoryId, subcategoryId);
						for (ReportHeaderBean reportHeaderBean : headers) {
							ReportWrapperBean rwb = new ReportWrapperBean();
							MIReportProcess.loadReport(dbAction, reportHeaderBean.getReportId(), rwb);
							// Only reports whose content is group-approved and still pending are
							// reassigned, and each one is loaded in full to check this.
							if (rwb.getCmb().getExpertTypeCode().equals("GROUP") && rwb.getReportHeader().getReportStatusCode().equals("PENDING")) {
								MIReportProcess.reassignReportForApproval(dbAction, reportHeaderBean.getReportId(), sessionBean, null);
							}
						}
					}					
				}
			}
	
			//If the changed category is a subcategory, handle draft storage
			if (!isCategory) {
				OrgCache.getInstance();

				ConfigurationBean cb = new ConfigurationBean();
				ConfigurationManager cm = new ConfigurationManager();

				cb.setConfigTypeCode("SYSTEM");
				cb.setIpOrg(miForm.getIpOrg());
				cb.setConfigCode("DRAFTSTORAGE");

				//Draft Storage flag
				if (miForm.isDraftStorage()) {
					cm.deleteConfiguration(dbAction, cb);
					cb.setConfigData(cmb.getContentCode());
					cm.insertConfiguration(dbAction, cb);
					cmb.setLoginAccessCode("LOGIN");
				} else {
					cb = cm.selectSystemParameter(dbAction, miForm.getIpOrg(), "DRAFTSTORAGE");
					// The setting is cleared only if it names this subcategory, so another
					// subcategory's draft storage is left alone.
					if (cb != null && (cb.getConfigData().equalsIgnoreCase(cmb.getContentCode()))) {
						cm.deleteConfiguration(dbAction, cb);
					}
				}
			}

			//If login access is with access levels, save them
			if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())) {
				AccessLevelBean alb = null;
				//Do deletes first
				for (int i=0; i<miForm.getAccessLevelList().size(); i++) {
					alb = miForm.getAccessLevelList().get(i);
					if (alb.getEBChangeStat() == EntityBean.EBC_DELETE) {
						alb.setEntityId(cmb.getContentManagementId());
						alb.setEntityTypeCode("CONTENT");
						alm.deleteAccessLevel(dbAction, alb);
						miForm.getAccessLevelList().remove(i--);
					}
				}
				//Then do updates
				for (int i=0; i<miForm.getAccessLevelList().size(); i++) {
					alb = miForm.getAccessLevelList().get(i);
					if (alb.getEBChangeStat() == EntityBean.EBC_INSERT) {
						alb.setEntityId(cmb.getContentManagementId());
						alb.setEntityTypeCode("CONTENT");
						alm.insertAccessLevel(dbAction, alb);
						alb.resetEBChangeStat();
					}
					else if (alb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
						alm.updateAccessLevel(dbAction, alb);
						alb.resetEBChangeStat();
					}
				}
				
				ContentManagementCache.getInstance().remove(cmb);
			}
			//Else delete all AccessLevelBeans for the selected contentBean
			else {
				// Any login access other than ACCESSLEVEL drops every access-level row held for
				// this content.
				alm.deleteAccessLevels(dbAction, cmb.getContentManagementId(), "CONTENT");				
				miForm.getAccessLevelList().clear();
			}

			//Create event
			if (eventCode != null) {
				EventCreation ec = (EventCreation)BOFinder.getInstance().find(EventCreation.class.getName());
				EventBean eb = new EventBean();
				eb.setEventTypeCode("REPORTADMIN");
				eb.setEventCode(eventCode);
				eb.setIpSource(sessionBean.getPrsnBean().getIpPerson());
				StringBuffer data = new StringBuffer();
				data.append("Category=").append(cmb.getContentTypeCode());
				data.append(",SubCategory=").append(cmb.getContentCode());
				data.append(",LoginAccess=").append(cmb.getLoginAccessCode());
				data.append(",ShortDescription=").append(miForm.getRefShortDesc());
				eb.setEventData(data.toString());
				eb.setReferenceId(cmb.getContentManagementId());
				eb.setUnitId(cmb.getIpOrg());
				eb.setSessionId(sessionBean.getRemoteHost());
				eb.setContentId(cmb.getContentManagementId());
				ec.createEvent(dbAction, eb);
			}
			
			//Reset Content Management Cache with new version with affected access levels
			ContentManagementCache.getInstance().add(cmb, miForm.getAccessLevelList());
			
			//Refresh user access
			ActionErrors errors = LogonProcess.refreshUserAccess(dbAction, sessionBean);
			// This returns before commit, so none of this method's writes are committed.
			if (errors != null) {
				return errors;
			}
			
			dbAction.commit();
			dbAction.disconnect();
			// Nulling the reference stops the finally block from disconnecting a second time.
			dbAction = null;
			
			// The report-definition and org caches are refreshed only after commit, so they reload
			// the data just saved.
			ReportDefinitionCache rdc = ReportDefinitionCache.getInstance();
			rdc.removeReportDefinitionByCategory(cmb.getIpOrg(), cmb.getContentTypeCode(), cmb.getContentCode());	

			ArrayList crList = new ArrayList();
			crList.add(OrgCache.CacheType.REFCODE);
			crList.add(OrgCache.CacheType.PARAMETER);
			OrgCache oc = OrgCache.getInstance();
			oc.refreshCaches(crList);	
		} catch (Exception e) {
			logger.error("Error saving category: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveCategory() completed successfully");
		return null;
	}
	
	/**
	 * The DB action is not used. Null is returned when the org cache cannot be reached.
	 */
	public static Integer getPrimaryOrg(DBAction dbAction, Integer childId) {
		try {
	        return OrgCache.getInstance().getPrimaryOrg(childId);
		}
		catch (Exception e) {
			logger.debug("Could not instansiate OrgCache");
			return null;
		}
	}    
	
	public static ActionErrors createRefCode(MIForm miForm) {
		DBAction dbAction = null;

		logger.debug("Entering createRefCode()");

		try {
			dbAction = new DBAction();
			OrgReferenceCodeComboBean orcub = miForm.getOrcub();
			String refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, miForm.getIpOrg(), null, orcub.getRefTypeCode(), orcub.getShortDescription(), orcub.getLongDescription()); 
			// Dynamic filter codes also go through getOrgVersion in the same transaction, before
			// the commit.
			if ("DYNAMICFILTER".equals(orcub.getRefTypeCode())) {
				OrgRefCodeProcess.getOrgVersion(dbAction, miForm.getIpOrg(), refCode, true);
			}
			dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("createRefCode() completed successfully");
		return null;
	}

	/**
	 * Load failures are logged and rethrown as a global load error. The connection is closed in
	 * finally even after a successful return.
	 */
	public static ArrayList<ReportViewSourceBean> loadClientSources(Integer ipOrg)  throws ActionErrorsException {
		DBAction dbAction = null;
		logger.debug("Entering loadClientSources()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			return rvsm.selectClientSources(dbAction, ipOrg);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public static ArrayList<ReportViewSourceBean> loadAvailableSourcesForClient(Integer ipOrg) throws ActionErrorsException {
		DBAction dbAction = null;

		logger.debug("Entering loadAvailableSourcesForClient()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			return rvsm.selectAvailableClientSources(dbAction, ipOrg);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public static ArrayList<ReportViewSourceBean> loadAvailableSourcesForSource(Integer ipSource) throws ActionErrorsException {
		// A null source gives an empty list without opening a connection.
		if (ipSource==null) {
			return new ArrayList<ReportViewSourceBean>();
		}
		
		DBAction dbAction = null;

		logger.debug("Entering loadAvailableSourcesForSource()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			return rvsm.selectAvailableClientSourcesForSource(dbAction, ipSource);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	public static ActionErrors saveClientSource(Integer productionSourceId, Integer sourceId) {
		DBAction dbAction = null;

		logger.debug("Entering saveClientSource()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			// The source bean comes from ViewCache on this connection, and only its production
			// source id is changed before the row is updated.
			ReportViewSourceBean rvs = ViewCache.getInstance().getSourceBean(dbAction, sourceId);
			rvs.setProductionSourceId(productionSourceId);
			rvsm.updateReportViewSource(dbAction, rvs);
			dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveClientSource() completed successfully");
		return null;
	}

	public static ReportGroupBean loadGroupMetaTabs(Integer ipOrg, ArrayList<ReportGroupEntityBean> entityList) throws ActionErrorsException {
		DBAction dbAction = null;

		logger.debug("Entering loadGroupMetaTabs()");

		try {
			dbAction = new DBAction();
	
			// The caller's list is cleared and filled in place. When null is passed, a local list
			// is used and the caller gets only the returned group.
			if (entityList == null) {
		 		entityList = new ArrayList<ReportGroupEntityBean>();
			} 
			entityList.clear();
					
			ReportGroupManager rgm = new ReportGroupManager();
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
					
			ArrayList<ReportGroupBean> accessGroupList = rgm.selectReportGroups(dbAction, "ACCESSGROUP", ipOrg, "OPEN", true);
			ReportGroupBean accessGroup = null;
			// Only the first open access group is used. The method returns null with an empty list
			// when there is none.
			if (accessGroupList.size()>0) {
				accessGroup = accessGroupList.get(0);
				ArrayList<ReportGroupEntityBean> entities = rgem.selectReportGroupEntitys(dbAction, accessGroup.getGroupId(), "REPORTGROUP");
				entityList.addAll(entities);
			}
			return accessGroup;
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public static ActionErrors loadCorpDashboards(Integer ipOrg, List<ReportGroupBean> groupList, Map<Integer, List<ReportGroupEntityBean>> entityMap, Map<Integer, ReportHeaderBean> reportMap, Map<Integer, List<PersonSearchBean>> expertMap) {
		DBAction dbAction = null;

		logger.debug("Entering loadCorpDashboards()");

		try {
			dbAction = new DBAction();

			// The caller's list is replaced by the OPEN and then the DRAFT organisation groups,
			// sorted by short description ignoring case. groupList must not be null.
			groupList.clear();
			
			ReportGroupManager rgm = new ReportGroupManager();
			groupList.addAll(rgm.selectReportGroups(dbAction, "ORGANISATION", ipOrg, "OPEN", true));
			groupList.addAll(rgm.selectReportGroups(dbAction, "ORGANISATION", ipOrg, "DRAFT", true));
	        UtilComparator comparator = new UtilComparator("ShortDescription");
	        comparator.setCaseSensitive(false);
	        Collections.sort(groupList,comparator);
			
			// The maps are optional. Per-group detail is loaded only when at least one map is
			// given, and each given map is cleared first.
			if (entityMap != null || reportMap != null || expertMap != null) {

				if (entityMap != null){
					entityMap.clear();
				}
				if (reportMap != null) {
					reportMap.clear();
				}
				if (expertMap != null) {
					expertMap.clear();
				}
				
				for (ReportGroupBean rgb : groupList) {
					loadDashboardData(dbAction, rgb, entityMap, reportMap, expertMap, null);
				}			
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;			
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadCorpDashboards() completed successfully");
		return null;
	}

	public static ActionErrors loadIndividualCorpDashboard(ReportGroupBean rgb, Map<Integer, List<ReportGroupEntityBean>> entityMap, Map<Integer, ReportHeaderBean> reportMap, Map<Integer, List<PersonSearchBean>> expertMap, List<PersonSearchBean> expertList) {
		// Only the maps are cleared here. expertList is handed on as given.
		if (entityMap != null){
			entityMap.clear();
		}
		if (reportMap != null) {
			reportMap.clear();
		}
		if (expertMap != null) {
			expertMap.clear();
		}

		// Unlike loadCorpDashboards, no connection is opened here, and null is passed as the DB
		// action.
		return loadDashboardData(null, rgb, entityMap, reportMap, expertMap, expertList);
	}

    /**
     * Loads the header information for a Dashboard
     * @param action        the DBAction instance to pass to any calls that require one, or <code>null</code> if
     *                        a new instance should be created and limited to this method's scope
     * @param reportGroup   the dashboard to load
     * @param groupEntities <p>the cache for report group entities. If the dashboard uses subtabs, only contains mappings to
     *                        nested report group entities. Otherwise, just mappings groups of contained report header entities.</p>
     * @param reportHeaders the cache of report headers
     * @param subscribers   the cache of group id to sorted subscriber lists
     * @param privateUsers  the list of users to which the dashboard is private, sorted appropriately
     * @return null if successful, ActionErrors if failed
     */
    private static ActionErrors loadDashboardData(DBAction action, ReportGroupBean reportGroup,
            Map<Integer, List<ReportGroupEntityBean>> groupEntities, Map<Integer, ReportHeaderBean> reportHeaders,
            Map<Integer, List<PersonSearchBean>> subscribers, List<PersonSearchBean> privateUsers) {

        boolean wasSupplied = true;
        List<ReportGroupEntityBean> reportEntities = null;

        // Subscribers and private users are sorted by FullName, ignoring case.
        UtilComparator comparator = new UtilComparator(new String[]{"FullName"});
        comparator.setCaseSensitive(false);

        try {
            // When no DBAction is passed, one is created and disconnected in the finally block. A
            // supplied one is left open for the caller.
            if (action == null) {
                action = new DBAction();
                wasSupplied = false;
            }

            new ReportGroupManager();
            ReportGroupEntityManager reportGroupEntityManager = new ReportGroupEntityManager();
            ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
            ReportGroupFormatManager reportGroupFormatManager = new ReportGroupFormatManager();

            //If the caller supplied ReportHeaders cache, but not a map, they're not looking for group entities
            if (reportHeaders != null && groupEntities == null) {
                groupEntities = new HashMap<>();
            }

            //Check if subtabs are configured. If so, load entities from each subtab group and add to the main list
            if (groupEntities != null || reportHeaders != null) {
                ReportGroupFormatBean subtabFormat = new ReportGroupFormatBean();
                subtabFormat.setGroupId(reportGroup.getGroupId());
                subtabFormat.setEntityTypeCode("REPORTGROUP");
                subtabFormat.setEntityId(reportGroup.getGroupId());
                subtabFormat.setFormatKey("SUBTABS");

                // A SUBTABS format row for the group itself is what marks the dashboard as using
                // subtabs. The value of that row is not inspected.
                boolean usesSubtabs = reportGroupFormatManager.selectReportGroupFormat(action, subtabFormat) != null;

                if (usesSubtabs) {
                    //load subtab child groups, extract contained report entities
                    List<ReportGroupEntityBean> subtabs = reportGroupEntityManager.selectReportGroupEntitys(action, reportGroup.getGroupId(), "SUBTAB");
                    reportEntities = new ArrayList<>();
                    for (ReportGroupEntityBean subtab : subtabs) {
                        reportEntities.addAll(reportGroupEntityManager.selectReportGroupEntitys(action, subtab.getEntityId()));
                    }
                } else {
                    reportEntities = reportGroupEntityManager.selectReportGroupEntitys(action, reportGroup.getGroupId());
                }

                // Entities from all subtabs are flattened under the top-level group id, not under
                // the subtab ids.
                groupEntities.put(reportGroup.getGroupId(), reportEntities);
            }

            if (reportHeaders != null) {
                List<Integer> reportIds = new ArrayList<>();
                // reportEntities is always set here. A non-null reportHeaders forces groupEntities
                // to a map, which makes the block above run.
                for (ReportGroupEntityBean groupEntity : reportEntities) {
                    if (!"REPORT".equals(groupEntity.getEntityTypeCode())) {
                        continue;
                    }

                    reportIds.add(groupEntity.getEntityId());
                }
                reportHeaders.putAll(reportHeaderManager.selectReportHeadersById(action, reportIds, true));
            }

            //"Draft" dashboards take their subscriber info from the dashboard they were drafted from, if it exists
            Integer subscriberSourceId = reportGroup.getGroupId();
            if ("DRAFT".equals(reportGroup.getStatusCode())) {
                DashboardDefinitionBean nonDraftDashboard = DashboardDefinitionCache.getInstance().getDashboardDefinition(reportGroup.getParentGroupId(), null);
                if (nonDraftDashboard != null) {
                    subscriberSourceId = nonDraftDashboard.getDashboardTab().getGroupId();
                }
            }

            if (subscribers != null) {
                loadDashboardSubscribers(action, reportGroup.getGroupId(), subscribers, comparator, subscriberSourceId);
            }

            // Private users are only loaded for dashboards whose access code is ACCESSLEVEL.
            // Otherwise the supplied list is left untouched.
            if (privateUsers != null && "ACCESSLEVEL".equals(reportGroup.getAccessCode())) {
                loadPrivateDashboardUsers(action, reportGroup.getGroupId(), privateUsers, comparator);
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (action != null && !wasSupplied) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return null;
    }

    /**
     * Loads the subscriber list for a Dashboard
     * @param action      the DBAction instance to use
     * @param groupId     the group ID of the dashboard to load
     * @param subscribers the cache of subscriber lists
     * @param comparator  the comparator to use to sort subscribers
     * @param actualParentId the parent id to actually retrieve the dashboard favourites for
     * @throws ActionErrorsException if loading the subscribers fails
     */
    public static void loadDashboardSubscribers(DBAction action, Integer groupId, Map<Integer, List<PersonSearchBean>> subscribers,
            UtilComparator comparator, Integer actualParentId)

            throws Exception, ActionErrorsException {

        PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();

        // Only favourites of type REPORTDASHBOARD on a REPORTGROUP count as subscriptions.
        ArrayList<PersonFavouriteBean> favourites = personFavouriteManager.selectPersonFavourites(action, "REPORTGROUP", actualParentId, "REPORTDASHBOARD", null, null);
        List<Integer> subscriberIds = new ArrayList<Integer>();
        for (PersonFavouriteBean favourite : favourites) {
            subscriberIds.add(favourite.getIpPerson());
        }

        Map<Integer, PersonSearchBean> dashSubscribers = PersonProcess.loadPersonSearchBeans(action, subscriberIds);
        ArrayList<PersonSearchBean> sortedSubscribers = new ArrayList<PersonSearchBean>(dashSubscribers.values());
        Collections.sort(sortedSubscribers, comparator);
        // Favourites are read for actualParentId but stored under groupId. A draft's cache entry
        // therefore holds the subscribers of the dashboard it was drafted from.
        subscribers.put(groupId, sortedSubscribers);
    }

    /**
     * Loads the list of users to which a dashboard is private
     * @param action            the DBAction instance to use
     * @param reportGroupId     the group ID of the dashboard
     * @param privateUsers      the list to which to write users
     * @param comparator        the comparator to use to sort users
     * @throws ActionErrorsException if loading the flattened access groups returns errors
     */
    public static void loadPrivateDashboardUsers(DBAction action, Integer reportGroupId, List<PersonSearchBean> privateUsers,
            UtilComparator comparator) throws Exception, ActionErrorsException {

        AccessLevelManager accessLevelManager = new AccessLevelManager();
        PersonManager personManager = new PersonManager();
        PersonConfigurationManager personConfigurationManager = new PersonConfigurationManager();

        // Cleared first so the caller's list ends up holding only this dashboard's users, sorted
        // by name.
        privateUsers.clear();
        // Keys are person ids for PERSON entries and access group ids for GROUP entries, all in
        // this one map.
        Map<Integer, PersonSearchBean> personMap = new HashMap<>();
        List<AccessLevelBean> accessLevels = accessLevelManager.selectAccessLevels(action, reportGroupId, "REPORTGROUP");
        for (AccessLevelBean accessLevel : accessLevels) {
            PersonSearchBean psb = new PersonSearchBean();
            psb.setIpPerson(accessLevel.getAccessGroupId());;
            psb.setAccessLevel(accessLevel.getAccessLevelCode());

            if ("PERSON".equals(accessLevel.getAccessSubjectCode())) {
                psb.setSubjectType("PERSON");
            } else if ("GROUP".equals(accessLevel.getAccessSubjectCode())) {
                psb.setFullName(MIGroupProcess.loadGroupName(action, accessLevel.getAccessGroupId()));
                psb.setSubjectType("GROUP");

                //populate subjects for flattened groups
                List<AccessGroupFlatBean> flatGroups = new ArrayList();
                ActionErrors results = MIReportProcess.loadAccessGroupFlat(action, psb.getIpPerson(), flatGroups);

                // Any error while flattening a group aborts the whole load rather than skipping
                // that group.
                if (results != null) {
                    throw new ActionErrorsException(results);
                }

                for (AccessGroupFlatBean flatMap : flatGroups) {
                    PersonSearchBean groupMember = new PersonSearchBean();
                    groupMember.setIpPerson(flatMap.getIpPerson());
                    groupMember.setSubjectType("PERSON");
                    groupMember.setAccessLevel(accessLevel.getAccessLevelCode());

                    //check if an existing value exists in the map for this user, and if it has "lower" rights than the current value
                    if (!personMap.containsKey(groupMember.getIpPerson()) ||
                            isAccessLevelSuperseded(groupMember.getAccessLevel(), personMap.get(groupMember.getIpPerson()).getAccessLevel(), true)) {
                        groupMember.setParentPsb(psb);
                        personMap.put(groupMember.getIpPerson(), groupMember);
                    }
                }
            }

            //check if an existing value exists in the map for this user/group, and if it has "lower" rights than the current value
            if (!personMap.containsKey(psb.getIpPerson()) ||
                    isAccessLevelSuperseded(psb.getAccessLevel(), personMap.get(psb.getIpPerson()).getAccessLevel(), false)) {
                personMap.put(psb.getIpPerson(), psb);
            }
        }

        //Load names and job titles, then sort the main PSB list
        personManager.loadNames(action, personMap.values());
        personConfigurationManager.loadJobTitles(action, personMap.values());
        List<PersonSearchBean> orderedPsbs = new ArrayList();
        orderedPsbs.addAll(personMap.values());
        Collections.sort(orderedPsbs, comparator);

        privateUsers.addAll(orderedPsbs);
    }

    /**
     * Loads the list of users to which a dashboard is private, and the name of any groups, but instead of flattening
     * them to users, just shows the groups themselves
     *
     * @param action        the DBAction instance to use
     * @param reportGroupId the group ID of the dashboard
     * @return An unordered map of ids to user/group data
     */
    public static Map<Integer, PersonSearchBean> loadPrivateDashUsersAndGroupsUnflattened(DBAction action, Integer reportGroupId) throws Exception, ActionErrorsException {

        AccessLevelManager accessLevelManager = new AccessLevelManager();
        PersonManager personManager = new PersonManager();
        new PersonConfigurationManager();

        Map<Integer, PersonSearchBean> personMap = new HashMap<>();
        List<AccessLevelBean> accessLevels = accessLevelManager.selectAccessLevels(action, reportGroupId, "REPORTGROUP");
        for (AccessLevelBean accessLevel : accessLevels) {
            PersonSearchBean psb = new PersonSearchBean();
            psb.setIpPerson(accessLevel.getAccessGroupId());;
            psb.setAccessLevel(accessLevel.getAccessLevelCode());

            if ("PERSON".equals(accessLevel.getAccessSubjectCode())) {
                psb.setSubjectType("PERSON");
            } else if ("GROUP".equals(accessLevel.getAccessSubjectCode())) {
                psb.setFullName(MIGroupProcess.loadGroupName(action, accessLevel.getAccessGroupId()));
                psb.setSubjectType("GROUP");
            }
            personMap.put(psb.getIpPerson(), psb);
        }


        //Load names for the main PSB list
        personManager.loadNames(action, personMap.values());

        return personMap;
    }

    /**
     * Determines whether one access level is 'superior' to another
     * @param proposed      the new access level
     * @param current       the current (to replace) access level
     * @param includeEqual  if <code>false</code>, considers the new access level 'superior' if they are the same
     * @return <code>true</code> if the proposed access level should replace the current one
     */
    private static boolean isAccessLevelSuperseded(String proposed, String current, boolean includeEqual) {
        // Ranking is DELETE over UPDATE over READ. For example, proposed UPDATE with current READ
        // gives true, and proposed READ with current UPDATE gives false. Codes outside these three
        // never supersede anything; they can only win on equality when includeEqual is false.
        if ("DELETE".equals(proposed) && ("UPDATE".equals(current) || "READ".equals(current))) {
            return true;
        }

        if ("UPDATE".equals(proposed) && "READ".equals(current)) {
            return true;
        }

        if (!includeEqual && proposed.equals(current)) {
            return true;
        }

        return false;
    }

    /**
     * Gets a map of IPPerson ids to full names.
     *
     * @param ids a collection of unique IPPerson ids to load names for
     * @return a map of IPPerson ids to full names
     */
    public static Map<Integer, String> loadNames(Collection<Integer> ids) throws ActionErrorsException {
        return loadNames(null, ids);
    }

    /**
     * Gets a map of IPPerson ids to full names, loading them in batches.
     *
     * @param dbAction the DBAction to use, or <code>null</code> to create one for this call
     * @param ids      the IPPerson ids to load names for
     * @return a map of IPPerson ids to full names
     */
    public static Map<Integer, String> loadNames(DBAction dbAction, Collection<Integer> ids) throws ActionErrorsException {
        // A connection is only disconnected here if this method created it. A supplied DBAction
        // stays open for the caller.
        boolean wasDBActionSupplied = dbAction != null;

        logger.debug("Entering loadNames()");

        try {
            if (!wasDBActionSupplied) {
                dbAction = new DBAction();
            }

            PersonManager personManager = new PersonManager();
            // Ids are queried in batches of up to 20. For example, 45 ids give three queries of
            // 20, 20 and 5, merged into one map.
            SublistIterator<Integer> sublistIterator = new SublistIterator<>(ids, 20);

            Map<Integer, String> result = new HashMap<>();
            while (sublistIterator.hasNext()) {
                Collection<Integer> subCollection = sublistIterator.next();
                Map<Integer, String> intermediate = personManager.selectFormattedFullNames(dbAction, subCollection);
                result.putAll(intermediate);
            }
            logger.debug("loadNames() completed successfully");
            return result;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!wasDBActionSupplied && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Saves changes made to a Dashboard
     * @param model     The model of the controller handling the request
     * @param groupId   The group ID of the dashboard to save
     * @param form      The form associated with the request
     */
    public static void saveDashboard(DashboardAdminModel model, Integer groupId, SessionBean session, MIForm form, List<PersonSearchBean> privateUsers)
            throws ActionErrorsException {
        logger.debug("Entering saveDashboard()");

        ReportGroupBean reportGroup = DashboardProcess.loadReportGroup(groupId);

        reportGroup.setShortDescription(model.getDashboardName());
        reportGroup.setLongDescription(model.getDashboardDescription());
        reportGroup.setAudience(model.getDashboardAudience());
        reportGroup.setCategoryCode(model.getCategoryCode());
        reportGroup.setSubCategoryCode(model.getSubCategoryCode());
        reportGroup.setAccessCode(model.getSecurity());
        DashboardProcess.saveReportGroup(null, reportGroup, session);

        DashboardProcess.saveSubscriberList(reportGroup, model.getSubscribers(), session, form.getIpPrimaryOrg(), privateUsers, true);

        //Prepare a list of deleted report entities for saving
        List<ReportGroupEntityBean> entities = new ArrayList<>();
        // Only entries whose status is "deleted" are sent. Kept and reordered reports are not
        // written here.
        for (Map reportEntity : model.getDashboardReports()) {
            if ("deleted".equals(reportEntity.get("status"))) {
                ReportGroupEntityBean entry = new ReportGroupEntityBean();
                // Change status 3 marks the entity for deletion, matching case 3 in
                // saveTaskSchedule.
                entry.setEBChangeStat(EntityBean.EBC_DELETE);
                // Integer.parseInt throws NumberFormatException when subtabId or id is missing or
                // not numeric, which aborts the save after the group and subscribers are already
                // saved.
                entry.setGroupId(Integer.parseInt((String)reportEntity.get("subtabId")));
                entry.setEntityId(Integer.parseInt((String)reportEntity.get("id")));
                entry.setEntityTypeCode("REPORT");
                entities.add(entry);
            }
        }

        if (!entities.isEmpty()) {
            DashboardProcess.saveReportGroupEntities(null, entities);
        }

        // The cached definition is dropped after all writes so the next load rebuilds it from the
        // saved data.
        DashboardDefinitionCache.getInstance().removeDashboardDefinition(reportGroup.getGroupId(), true);
        form.setReloadDashboard(true);
    }

    /**
     * Saves changed task schedule
     *
     * @param taskSchedule the task schedule bean
     * @return null, or ActionErrors if an error occurs
     */
    public static ActionErrors saveTaskSchedule(TaskScheduleBean taskSchedule) {
        DBAction dbAction = null;

        logger.debug("Entering saveTaskSchedule()");
        try {
            dbAction = new DBAction();
            TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
            // 1 updates, 2 inserts and 3 deletes. Any other value writes nothing but still resets
            // the flag and commits.
            switch (taskSchedule.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE:
                    taskScheduleManager.updateTaskSchedule(dbAction, taskSchedule);
                    break;
                case EntityBean.EBC_INSERT:
                    taskScheduleManager.insertTaskSchedule(dbAction, taskSchedule);
                    break;
                case EntityBean.EBC_DELETE:
                    taskScheduleManager.deleteTaskSchedule(dbAction, taskSchedule);
                    break;
            }

            // The flag is reset so the same bean is not applied again if it is saved a second
            // time.
            taskSchedule.resetEBChangeStat();
            dbAction.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveTaskSchedule() completed successfully");
        return null;
    }

    /**
     * Creates an <code>&lt;error></code> element containing the toString representation of the supplied exception.
     */
    private static Element createErrorElement(Document doc,  Throwable t) {
        return createTextElement(doc, "error", t.toString());
    }

    /**
     * Creates an element with the supplied tag name containing a single text node with the supplied text
     */
    private static Element createTextElement(Document doc, String tag, String text) {
        Element element = doc.createElement(tag);
        // A null text produces an empty element rather than a failure.
        if (text != null) {
            element.appendChild(doc.createTextNode(text));
        }
        return element;
    }

    /**
     * Reads the library version from the manifest of the JAR at the given path.
     */
    private static String getLibraryVersion(ServletContext context, String path) {

        JarInputStream jarInputStream;

        try {
            // getResourceAsStream returns null for a missing path; the resulting exception is
            // caught and turned into a null return.
            InputStream inputStream = context.getResourceAsStream(path);
            jarInputStream = new JarInputStream(inputStream);
            Manifest manifest = jarInputStream.getManifest();

            if (manifest == null){
                return null;
            } else{
                // Returns null when the manifest lacks this main attribute.
                String version = manifest.getMainAttributes().getValue("Yellowfin-Library-Version");
                jarInputStream.close();
                inputStream.close();
                return version;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the code source location of the class, or null if it cannot be determined.
     */
    private static String getClassLocation(Class<?> clazz) {
        try {
            // getCodeSource can be null, for example for classes from the bootstrap loader.
            // Throwable is caught so any such case gives null.
            return clazz.getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Throwable t) {
            return null;
        }
    }

	/**
	 * Get system information data as XML
	 * 
	 * @return String
	 * @throws ActionErrorsException
	 */
	
	public static String createSysInfoXml(ServletContext context, HttpSession session, HttpServletRequest request) throws ActionErrorsException
	{
		// Builds the whole system report as one XML document. Sections wrapped in their own try
		// record failures as error elements, while any other Exception abandons the report.
		logger.debug("Entering createSysInfoXml()");

		// Info Item
		Node infoItem, systemInfo, systemProperties;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.newDocument();

			// The root info element
			Node root = d.createElement("info");

			// System information
			systemInfo = d.createElement("systeminfo");

			// ApplicationVersion
			String releaseTag = "7.2";

			// The value is compared against a substitution token. If the token was never replaced,
			// null is written instead of the token text.
			if ("%RELEASEVERSION%".equals(releaseTag))
			{
				releaseTag = null;
			}
			systemInfo.appendChild(createTextElement(d, "applicationversion", releaseTag));

			// Build Version
			String buildTag = "20160907";

			// Same token check as for the release tag: an unreplaced token becomes null.
			if ("CODE VERSION TAG".equals(buildTag))
			{
				buildTag = null;
			}
			systemInfo.appendChild(createTextElement(d, "build", buildTag));

			// JavaVersion
			systemInfo.appendChild(createTextElement(d, "javaversion", System.getProperty("java.version")));

			// OperatingSystem
			systemInfo.appendChild(createTextElement(d, "operatingsystem",
					System.getProperty("os.name") + " "
							+ System.getProperty("os.version") + " ("
							+ System.getProperty("os.arch") + ")"));

			// Add the entire system info to the document
			root.appendChild(systemInfo);

			// Get the System Properties from the JVM
			systemProperties = d.createElement("systemproperties");

			// Get System Properties
			Object[] keys = System.getProperties().keySet().toArray();

			UtilArray.sortArray(keys);

			for (Object key : keys)
			{
				infoItem = d.createElement("property");
				infoItem.appendChild(createTextElement(d, "key", (String) key));
				infoItem.appendChild(createTextElement(d, "value", System.getProperty((String) key)));
				systemProperties.appendChild(infoItem);
			}

			// Add the entire system properties to the document
			root.appendChild(systemProperties);

			// Security Providers
			Node securityProviders = d.createElement("securityproviders");

			// Any failure, including Errors, is recorded as an error element inside this section,
			// so the rest of the report is still built.
			try
			{
				Provider[] providers = Security.getProviders();

				if (providers != null)
				{
					for (int ii = 0; ii < providers.length; ii++)
					{
						infoItem = d.createElement("provider");
						infoItem.appendChild(createTextElement(d, "name", providers[ii].getName()));
						infoItem.appendChild(createTextElement(d, "class", providers[ii].getClass().getName()));
						infoItem.appendChild(createTextElement(d, "version", String.valueOf(providers[ii].getVersion())));
						infoItem.appendChild(createTextElement(d, "info", providers[ii].getInfo()));
						securityProviders.appendChild(infoItem);
					}
				}
			}
			catch (Throwable ex)
			{
				securityProviders.appendChild(createErrorElement(d, ex));
			}

			// Add the security providers
			root.appendChild(securityProviders);

			// JavaMail Providers
			Node jmProviders = d.createElement("javamailproviders");

			try
			{
				// getDefaultInstance returns the shared default JavaMail session. The empty
				// Properties only take effect if no default session exists yet.
				javax.mail.Provider[] providers = Session.getDefaultInstance(new Properties()).getProviders();

				if (providers != null)
				{
					for (javax.mail.Provider provider : providers)
					{
						infoItem = d.createElement("provider");

						// A provider whose type is neither STORE nor TRANSPORT gets no type
						// element, but its other fields are still written.
						if (provider.getType() == javax.mail.Provider.Type.STORE)
						{
							infoItem.appendChild(createTextElement(d, "type", "Store"));
						}
						else if (provider.getType() == javax.mail.Provider.Type.TRANSPORT)
						{
							infoItem.appendChild(createTextElement(d, "type", "Transport"));
						}

						infoItem.appendChild(createTextElement(d, "class", provider.getClassName()));
						infoItem.appendChild(createTextElement(d, "protocol", provider.getProtocol()));
						infoItem.appendChild(createTextElement(d, "vendor", provider.getVendor()));
						infoItem.appendChild(createTextElement(d, "version", provider.getVersion()));
						jmProviders.appendChild(infoItem);
					}
				}
			}
			catch (Throwable ex)
			{
				jmProviders.appendChild(createErrorElement(d, ex));
			}

			// Add the JavaMail providers
			root.appendChild(jmProviders);

			// Runtime Resources
			Node resources = d.createElement("systemresources");

			java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
			long maxMemory = runtime.maxMemory();
			long allocatedMemory = runtime.totalMemory();
			long freeMemory = runtime.freeMemory();
			// Used memory is the heap currently allocated minus its free part. For example, a
			// total of 512 MB with 200 MB free gives 312 MB. maxMemory is the ceiling the heap may
			// grow to, not the current size.
			long usedMemory = allocatedMemory - freeMemory;

			resources.appendChild(createTextElement(d, "processors", String.valueOf(runtime.availableProcessors())));
			resources.appendChild(createTextElement(d, "maxmemory", String.valueOf(maxMemory)));
			resources.appendChild(createTextElement(d, "totalmemory", String.valueOf(allocatedMemory)));
			resources.appendChild(createTextElement(d, "freememory", String.valueOf(freeMemory)));
			resources.appendChild(createTextElement(d, "usedmemory", String.valueOf(usedMemory)));

			// Add the runtime resources
			root.appendChild(resources);

			// Application Server
			Node appServer = d.createElement("applicationserver");

			appServer.appendChild(createTextElement(d, "serverinfo", context.getServerInfo()));
			appServer.appendChild(createTextElement(d, "servletmajorversion", String.valueOf(context.getMajorVersion())));
			appServer.appendChild(createTextElement(d, "servletminorversion", String.valueOf(context.getMinorVersion())));
			appServer.appendChild(createTextElement(d, "jspapiversion", JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion()));

			// Add the application server details
			root.appendChild(appServer);

			// Build Data
			Map buildData = null;

			// Build data is optional. On failure buildData stays null, and originalcodeversion and
			// schemaversion are written with null values.
			try
			{
				buildData = BuildDataProcess.getBuildData();
			}
			catch (Exception ex)
			{
				// No Code
			}

			// Application Details
			Node applicationDetails = d.createElement("applicationdetails");

			applicationDetails.appendChild(createTextElement(d, "release", releaseTag));

			String codeVersionTag = "20160907";

			// Same token check as for the build tag.
			if ("CODE VERSION TAG".equals(codeVersionTag))
			{
				codeVersionTag = null;
			}

			applicationDetails.appendChild(createTextElement(d, "codeversion", codeVersionTag));

			String originalCodeVersion = null;

			if (buildData != null)
			{
				originalCodeVersion = (String) buildData.get("CODEVERSION");
			}

			applicationDetails.appendChild(createTextElement(d, "originalcodeversion", originalCodeVersion));

			String schemaVersion = null;

			if (buildData != null)
			{
				schemaVersion = (String) buildData.get("SCHEMAVERSION");
			}

			applicationDetails.appendChild(createTextElement(d, "schemaversion", schemaVersion));

			try
			{
				applicationDetails.appendChild(createTextElement(d, "buildtype", LicenceControl.getVersion()));
			}
			catch (Throwable ex)
			{
				Node element = d.createElement("buildtype");

				element.appendChild(createErrorElement(d, ex));
				applicationDetails.appendChild(element);
			}

			applicationDetails.appendChild(createTextElement(d, "sessioncount", String.valueOf(SysSessionListener.getCurrentSessions())));
			// The servlet API gives this in seconds, and a negative value means the session never
			// times out.
			applicationDetails.appendChild(createTextElement(d, "sessiontimeout", String.valueOf(session.getMaxInactiveInterval())));
			applicationDetails.appendChild(createTextElement(d, "boottime", hofStartup.getBootTime()));

			java.util.Date now = new java.util.Date();
			String serverTime = now.toString();
			TimeZone tz = TimeZone.getDefault();

			if (tz != null)
			{
				serverTime = serverTime + " (" + tz.getID() + " ";

				// The offset is taken for the current instant, so daylight saving is included. For
				// example, -19800000 ms becomes "-", then 19800000 / 1000 / 60 = 330 minutes,
				// which is 5 h 30 min and prints as "-0530".
				int offset = tz.getOffset(System.currentTimeMillis());

				// Negate before dividing so that / and % work on a positive value. Java keeps the
				// sign of the dividend, so a negative offset would give negative hours and
				// minutes.
				if (offset < 0)
				{
					serverTime = serverTime + "-";
					offset = -offset;
				}
				else
				{
					serverTime = serverTime + "+";
				}

				offset = offset / 1000 / 60; // convert to minutes from
				// milliseconds
				int oMins = offset % 60;
				int oHours = offset / 60;

				// Hours and minutes are zero-padded to two digits each, giving ±HHMM. Hours of 10
				// or more are printed as they are.
				if (oHours < 10)
				{
					serverTime = serverTime + "0";
				}

				serverTime = serverTime + oHours;

				if (oMins < 10)
				{
					serverTime = serverTime + "0";
				}

				serverTime = serverTime + oMins;
				serverTime = serverTime + ")";
			}

			applicationDetails.appendChild(createTextElement(d, "servertime", serverTime));
			// Taken from the same Date as the text above, so both describe the same instant.
			applicationDetails.appendChild(createTextElement(d, "servertimemillis", String.valueOf(now.getTime())));

			String requestListenerStatus = "Initialised";
			boolean requestListenerLoaded = false;

			try
			{
				// The class is looked up first so that a failure to load it, including errors such
				// as NoClassDefFoundError, is caught here. RequestListener is referenced directly
				// only once this has succeeded.
				Class.forName("com.brinorix.util.RequestListener");
				requestListenerLoaded = true;
			}
			catch (Throwable t)
			{
				// Ignore
			}

			if (requestListenerLoaded)
			{
				if (RequestListener.isInitialised())
				{
					requestListenerStatus = "Initialised";
				}
				else
				{
					requestListenerStatus = "Not initialised";
				}
			}
			else
			{
				requestListenerStatus = "Not available";
			}

			applicationDetails.appendChild(createTextElement(d, "requestlistener", requestListenerStatus));

			// The request count is added only when the listener both loaded and reports itself
			// initialised. isInitialised is called again here rather than reusing the earlier
			// result.
			if (requestListenerLoaded && RequestListener.isInitialised())
			{
				applicationDetails.appendChild(createTextElement(d, "requestcount", String.valueOf(i4RequestRegistry.getInstance().getRequestCount())));
			}

			try
			{
				// Database Type
				JDBCInfo ji = DBConnectionManager.getInstance().getJDBCInfo(null);
				String dbVersion = ji.getJdbcProductName();

				if (ji.getJdbcProductVersion() != null)
				{
					dbVersion = dbVersion + " " + ji.getJdbcProductVersion();
				}

				applicationDetails.appendChild(createTextElement(d, "configdatabase", dbVersion));
			}
			catch (Throwable ex)
			{
				Node element = d.createElement("configdatabase");

				element.appendChild(createErrorElement(d, ex));
				applicationDetails.appendChild(element);
			}

			// Encryption
			try
			{
				Crypto crypto = new Crypto();
				String testString = "TEST";

				// Only whether these calls throw decides the outcome. The values they return are
				// discarded and never compared, and reaching the next append is what reports "ok".
				Crypto.oneWayHash64(crypto.decryptStringUTF8(crypto.encryptStringUTF8(testString)));

				testString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				Crypto.decryptFromString(testString, Crypto.encryptToString(testString, "TEST"));

				applicationDetails.appendChild(createTextElement(d, "encryption", "ok"));
			}
			catch (Throwable ex)
			{
				Node element = d.createElement("encryption");

				element.appendChild(createErrorElement(d, ex));
				applicationDetails.appendChild(element);
			}

			// BIRT
			BirtEngine engine = null;

			try
			{
				// A loader failure is treated exactly like a null engine and is reported as "Not
				// available".
				engine = BirtEngineLoader.getBirtEngine();
			}
			catch (Throwable ex)
			{
				// No Code
			}

			String birtStatus = "Available";

			if (engine == null)
			{
				birtStatus = "Not available";
			}

			applicationDetails.appendChild(createTextElement(d, "birtengine", birtStatus));

			if (engine != null)
			{
				// Engine details are written only when an engine was obtained.
				applicationDetails.appendChild(createTextElement(d, "homepath", engine.getConfigurationOption("BirtHomePath")));
				applicationDetails.appendChild(createTextElement(d, "adapterversion", engine.getAdapterVersion()));
				applicationDetails.appendChild(createTextElement(d, "reportdesignversion", engine.getMaxReportVersion()));
			}

			// Add the application details
			root.appendChild(applicationDetails);

			// Locale
			Node localeInfo = d.createElement("localeinfo");

			Node locale = d.createElement("defaultlocale");

			locale.appendChild(createTextElement(d, "id", Locale.getDefault().toString()));
			locale.appendChild(createTextElement(d, "language", Locale.getDefault().getLanguage()));
			localeInfo.appendChild(locale);

			locale = d.createElement("requestlocale");

			// A request with no locale gets a bare "null" text node instead of id and language
			// children. Readers of this XML must handle both shapes.
			if (request.getLocale() == null)
			{
				locale.appendChild(d.createTextNode("null"));
			}
			else
			{
				locale.appendChild(createTextElement(d, "id", request.getLocale().toString()));
				locale.appendChild(createTextElement(d, "language", request.getLocale().getLanguage()));
			}

			localeInfo.appendChild(locale);

			// Add the locale information
			root.appendChild(localeInfo);

			// Available Locales list
			Node locales = d.createElement("locales");
			Locale[] sLocales = Locale.getAvailableLocales();

			// Locales are ordered by their id, ignoring case.
			UtilArray.sortArray(sLocales, new Comparator<Locale>()
			{
				/**
				 * {@inheritDoc}
				 */
				@Override
				public int compare(Locale o1, Locale o2)
				{
					return o1.toString().compareToIgnoreCase(o2.toString());
				}
			});

			for (int ii = 0; ii < sLocales.length; ii++)
			{
				locale = d.createElement("locale");

				locale.appendChild(createTextElement(d, "id", sLocales[ii].toString()));
				locale.appendChild(createTextElement(d, "language", sLocales[ii].getLanguage()));

				locales.appendChild(locale);
			}

			// Add the locale list
			root.appendChild(locales);

			// Licence Details
			LicenceControl lc = null;

			Node licence = d.createElement("licencedetails");

			try
			{
				// If the instance cannot be obtained, only an error element is recorded and every
				// licence child below is skipped.
				lc = LicenceControl.getInstance();
			}
			catch (Throwable ex)
			{
				licence.appendChild(createErrorElement(d, ex));
			}

			if (lc != null)
			{
				try
				{
					Node validNode = createTextElement(d, "valid", String.valueOf(lc.isValid()));

					licence.appendChild(validNode);
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("valid");

					element.appendChild(createErrorElement(d, ex));
					licence.appendChild(element);
				}

				try
				{
					// Reasons are listed only for an invalid licence. Any failure here is
					// swallowed with no error element, so the reason list can be silently empty.
					if (lc.isValid() == false)
					{
						ArrayList<Integer> errorCodes = (ArrayList<Integer>) lc.getErrorCodes();

						for (Integer eCode : errorCodes)
						{
							licence.appendChild(createTextElement(d, "reason", LicenceControl.getErrorString(eCode)));
						}
					}
				}
				catch (Throwable ex)
				{
					// No Code
				}

				try
				{
					licence.appendChild(createTextElement(d, "licencee", lc.getFeature("Licensee")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licencee");

					element.appendChild(createErrorElement(d, ex));
					licence.appendChild(element);
				}

				Element serverNameElement = d.createElement("servername");

				try
				{
					serverNameElement.appendChild(createTextElement(d, "licence", lc.getFeature("ServerName")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					serverNameElement.appendChild(element);
				}

				Node current = d.createElement("current");
				// Every local host name is listed next to the licensed server name so the two can
				// be compared.
				ArrayList<String> addresses = UtilAddress.getAllLocalHostNames(true);

				for (int ii = 0; ii < addresses.size(); ii++)
				{
					current.appendChild(createTextElement(d, "address", addresses.get(ii)));
				}

				serverNameElement.appendChild(current);
				licence.appendChild(serverNameElement);

				Element licenceType = d.createElement("licencedtype");

				try
				{
					licenceType.appendChild(createTextElement(d, "licence", lc.getFeature("LicenseType")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					licenceType.appendChild(element);
				}

				// Unlike the buildtype lookup in applicationdetails, this call has no guard of its
				// own. A throw here goes to the outer catch rather than into an error element.
				String buildType = LicenceControl.getVersion();

				// The FULLVERSION build type is shown with a suffix, because the report labels
				// that value as possibly a development build.
				if ("FULLVERSION".equals(buildType))
				{
					buildType = buildType + " (or DEVELOPMENT)";
				}

				licenceType.appendChild(createTextElement(d, "current", buildType));
				licence.appendChild(licenceType);

				// Licence dates are formatted as yyyy-MM-dd so they line up with the "current"
				// date, which java.sql.Date.toString also renders as yyyy-mm-dd. Licence features
				// are parsed with Locale.ENGLISH whatever the server locale is.
				SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd");

				Element issueDate = d.createElement("issuedate");

				try
				{
					issueDate.appendChild(createTextElement(d, "licence", dateFormate.format(DateParser.toUtilDate(lc.getFeature("IssueDate"), Locale.ENGLISH))));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					issueDate.appendChild(element);
				}

				issueDate.appendChild(createTextElement(d, "current", new java.sql.Date(System.currentTimeMillis()).toString()));
				licence.appendChild(issueDate);

				Element expirationDate = d.createElement("expirationdate");

				try
				{
					expirationDate.appendChild(createTextElement(d, "licence", dateFormate.format(DateParser.toUtilDate(lc.getFeature("Expiration"),
							Locale.ENGLISH))));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					expirationDate.appendChild(element);
				}

				try
				{
					expirationDate.appendChild(createTextElement(d, "current", lc.getDaysLeft() + " Days Left"));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					expirationDate.appendChild(element);
				}

				licence.appendChild(expirationDate);

				Element dataSources = d.createElement("datasources");

				try
				{
					dataSources.appendChild(createTextElement(d, "licence", lc.getFeature("DataSources")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					dataSources.appendChild(element);
				}

				try
				{
					dataSources.appendChild(createTextElement(d, "current", String.valueOf(lc.getDataSources())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					dataSources.appendChild(element);
				}

				licence.appendChild(dataSources);

				Element clientDataSources = d.createElement("clientdatasources");

				try
				{
					clientDataSources.appendChild(createTextElement(d, "licence", lc.getFeature("ClientDataSources")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					clientDataSources.appendChild(element);
				}

				try
				{
					clientDataSources.appendChild(createTextElement(d, "current", String.valueOf(lc.getClientDataSources())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					clientDataSources.appendChild(element);
				}

				licence.appendChild(clientDataSources);

				Element consumers = d.createElement("consumers");

				try
				{
					// Shows the licence feature with getLicenceConsumers in parentheses.
					consumers.appendChild(createTextElement(d, "licence", lc.getFeature("Consumers") + " (" + lc.getLicenceConsumers() + ")"));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					consumers.appendChild(element);
				}

				try
				{
					consumers.appendChild(createTextElement(d, "current", String.valueOf(lc.getConsumers())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					consumers.appendChild(element);
				}

				licence.appendChild(consumers);

				Element writers = d.createElement("writers");

				try
				{
					writers.appendChild(createTextElement(d, "licence", lc.getFeature("Writers")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					writers.appendChild(element);
				}

				try
				{
					writers.appendChild(createTextElement(d, "current", String.valueOf(lc.getWriters())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					writers.appendChild(element);
				}

				licence.appendChild(writers);

				Element dashboards = d.createElement("dashboards");

				try
				{
					dashboards.appendChild(createTextElement(d, "licence", lc.getFeature("Dashboard")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					dashboards.appendChild(element);
				}

				try
				{
					dashboards.appendChild(createTextElement(d, "current", String.valueOf(lc.getDashBoards())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					dashboards.appendChild(element);
				}

				licence.appendChild(dashboards);

				Element multicast = d.createElement("multicast");

				try
				{
					multicast.appendChild(createTextElement(d, "licence", lc.getFeature("MultiCast")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					multicast.appendChild(element);
				}

				try
				{
					// Produces text such as "3 (Enabled)" or "0 (Disabled)".
					String multicastState = lc.getMulticasts() + " (";

					if (lc.hasMulticasts() == true)
					{
						multicastState = multicastState + "Enabled";
					}
					else
					{
						multicastState = multicastState + "Disabled";
					}

					multicastState = multicastState + ")";
					multicast.appendChild(createTextElement(d, "current", multicastState));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					multicast.appendChild(element);
				}

				licence.appendChild(multicast);

				Element clients = d.createElement("clients");

				try
				{
					clients.appendChild(createTextElement(d, "licence", lc.getFeature("Clients")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					clients.appendChild(element);
				}

				try
				{
					clients.appendChild(createTextElement(d, "current", String.valueOf(lc.getClients())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					clients.appendChild(element);
				}

				licence.appendChild(clients);

				Element concurrentMode = d.createElement("concurrentusermode");

				try
				{
					concurrentMode.appendChild(createTextElement(d, "licence", lc.getFeature("ConcurrentMode")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					concurrentMode.appendChild(element);
				}

				licence.appendChild(concurrentMode);

				Element restrictedFunctions = d.createElement("restrictedfunctions");

				try
				{
					ArrayList<String> autoDisable = (ArrayList<String>) lc.getDisabledFunctions();

					for (String disable : autoDisable)
					{
						restrictedFunctions.appendChild(createTextElement(d, "function", disable));
					}
				}
				catch (Throwable ex)
				{
					restrictedFunctions.appendChild(createErrorElement(d, ex));
				}

				licence.appendChild(restrictedFunctions);
			}

			// Add the licence details
			root.appendChild(licence);

			// JDBC drivers
			Node jdbcDrivers = d.createElement("jdbcdrivers");

			// If the attribute is absent, the jdbcdrivers element is written empty.
			Map<String, DriverEntry> drivers = (Map<String, DriverEntry>) context.getAttribute("com.brinorix.jdbcdrivers");

			if (drivers != null)
			{
				infoItem = null;

				Collection<DriverEntry> drivers2 = drivers.values();
				Iterator<DriverEntry> drivers2Iter = drivers2.iterator();

				while (drivers2Iter.hasNext())
				{
					DriverEntry entry = drivers2Iter.next();

					infoItem = d.createElement("driver");
					infoItem.appendChild(createTextElement(d, "classname", entry.getName()));

					if (entry.getGroupUUID() == null)
					{
						// This Class.forName has no inner try. A listed driver whose class cannot
						// be loaded throws to the outer catch, and the whole report fails. Only
						// entries with a null group UUID get a jar location.
						infoItem.appendChild(createTextElement(d, "jarfile", getClassLocation(Class.forName(entry.getName()))));
					}

					jdbcDrivers.appendChild(infoItem);
				}
			}

			// Add all the JDBC drivers
			root.appendChild(jdbcDrivers);

			// Add the system paths
			Node systemPath = d.createElement("systempath");
			String libPath = System.getProperty("java.library.path");
			// StringTokenizer skips empty tokens, so repeated separators produce no empty path
			// elements.
			StringTokenizer stz = new StringTokenizer(libPath, File.pathSeparator);

			while (stz.hasMoreTokens())
			{
				String element = stz.nextToken();

				systemPath.appendChild(createTextElement(d, "pathelement", element));
			}

			root.appendChild(systemPath);

			// Add the JSP class path
			Node jspClassPath = d.createElement("jspclasspath");

			// This attribute is specific to Tomcat. On other containers it is null and
			// jspclasspath is left empty.
			String classPath = (String) context.getAttribute("org.apache.catalina.jsp_classpath");

			if (classPath != null)
			{
				stz = new StringTokenizer(classPath, File.pathSeparator);

				while (stz.hasMoreTokens())
				{
					String element = stz.nextToken();

					jspClassPath.appendChild(createTextElement(d, "pathelement", element));
				}
			}

			root.appendChild(jspClassPath);

			// Add Libraries
			Node libraries = d.createElement("libraries");
			int ii;
			String libLocation = "/WEB-INF/lib/";
			String libResources[] = context.getResourcePaths(libLocation).toArray(new String[0]);

			// Sort the list so it is ordered alphabetically
			UtilArray.sortArray(libResources, new Comparator<String>()
			{
				/**
				 * {@inheritDoc}
				 */
				@Override
				public int compare(String s1, String s2)
				{
					return s1.compareToIgnoreCase(s2);
				}
			});

			// This is used to strip the directory prefix, for example "/WEB-INF/lib/foo.jar" minus
			// 13 characters gives "foo.jar".
			int libLength = libLocation.length();

			for (ii = 0; ii < libResources.length; ii++)
			{
				String resName = libResources[ii];

				// The match is case-insensitive, so ".jar" and ".JAR" both qualify. Subdirectory
				// entries and other files are skipped.
				if (resName.toUpperCase().endsWith(".JAR"))
				{
					Node library = d.createElement("lib");

					library.appendChild(createTextElement(d, "path", resName.substring(libLength)));
					library.appendChild(createTextElement(d, "version", getLibraryVersion(context, resName)));

					libraries.appendChild(library);
				}
			}

			// Add the libraries
			root.appendChild(libraries);

			// The root is attached only after every section has been built, so no partial document
			// is ever serialised.
			d.appendChild(root);
			d.setXmlStandalone(true);
			logger.debug("createSysInfoXml() completed successfully");

			return (XMLUtil.serialiseDocument(d));
		}
		catch (Exception ex)
		{
			// Only Exceptions are converted into an ActionErrorsException under the global message
			// key. Errors escaping the section guards propagate unchanged.
			logger.error("Error: " + ex);
			ex.printStackTrace();

			ActionErrorsException ae = new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"), ex);

			throw ae;
		}
	}
	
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
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		} finally {
			try {
				if (action != null)
					action.disconnect();
			} catch (Exception e2) {
				logger.error(e2);
			}

		}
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
				if (searchSource.getEBChangeStat() == EntityBean.EBC_UPDATE) {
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

	// which:  1-Display in menu
    //           2-broadcast - attachToAll
	public static ReportViewSourceBean updateDataSourceBroadcast(DBAction dba, Integer sourceId, boolean setDisplayForMenu, boolean setBroadcastAttachAll) throws ActionErrorsException {
		// A caller that passes a DBAction owns the transaction: nothing here commits or
		// disconnects it. With null, a connection is opened, committed and closed here.
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering updateDataSourceBroadcast()");
		ReportViewSourceBean rv = null;
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportViewSourceManager rvsm=new ReportViewSourceManager();
			rv=rvsm.selectReportViewSource(dba, sourceId);
			// An unknown sourceId returns null and writes nothing.
			if (rv!=null) {
				rv.setPermitted(1, setDisplayForMenu);
				rv.setPermitted(2, setBroadcastAttachAll);
				// The write and cache flush happen only when the change status is 1, so an
				// unchanged setting leaves the pool and cached definitions alone.
				if (rv.getEBChangeStat()==EntityBean.EBC_UPDATE) {
					rvsm.updateReportViewSource(dba, rv);
					rv.resetEBChangeStat();				
					// After the update, the source's connection pool and cached report definitions
					// are dropped, so later use reloads them with the new settings.
					DBConnectionManager.getInstance().closePool(sourceId);
					ReportDefinitionCache.getInstance().removeReportDefinitionBySource(dba, sourceId);
				}	
				if (!sharedTransaction) {
					dba.commit();
				}
			}		
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.save"));
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return rv;
	}
	
	public static Map<Integer, ReportViewSourceBean> loadAllReportViewSources(DBAction dba, SessionBean sessionBean) throws ActionErrorsException {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadAllReportViewSources()");
		Map<Integer, ReportViewSourceBean> rvsmap= null;
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportViewSourceManager rvsm=new ReportViewSourceManager();
			rvsmap=rvsm.selectAllReportViewSources(dba,sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg());
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return rvsmap;
	}
	
	public static boolean canWriteToDataSourceDB(ReportViewSourceBean rvsb, JDBCMetaData sourceJDBCMetaData){
		boolean readOnly = true;
		boolean permission = false;
		DBAction dba = null;
		
		// Third-party sources are never writable; no connection is attempted for them.
		if (rvsb.isThirdPartySource()) {
			return false;
		}
		
		logger.debug("Entering canWriteToDataSourceDB(ReportViewSourceBean)");
		
		try {
			if(rvsb.getSourceId() != null) {
				try {
					// A stored source is tried first through its id; failure falls back to the
					// given metadata, which also covers sources not saved yet.
					dba = new DBAction(null, rvsb.getSourceId());
				} catch(Exception e) {
					//ignored, the connection is then built from the given metadata below
				}
			}
			
			if(dba == null) {
				dba = new DBAction(sourceJDBCMetaData, rvsb, null);
			}
			readOnly = dba.getJdbcConnection().getMetaData().isReadOnly();
			if (!readOnly) {
				permission = MIViewProcess.checkCreatePermissionForConnection(dba);
			}
		} catch(Exception e) {
			logger.error(e,e);
		} finally {
			if(dba!=null){
				try {
					dba.disconnect();
				} catch(Exception e) {
					logger.error(e, e);
				}
			}
		}
		// True only when the connection is not read-only and the create permission check passed.
		// Any exception leaves the result false.
		return (!readOnly) && permission;
	}
	

	/**
	 * Must use the same key string as decryptPDFPassword, or stored passwords can no longer be
	 * decrypted.
	 */
	public static String encryptPDFPassword(String original) throws Exception{
		return Crypto.encryptToString("PDF_PASSWORD_KEY_PLACEHOLDER", original);
	}

	public static String decryptPDFPassword(String original) throws Exception{
		return Crypto.decryptFromString("PDF_PASSWORD_KEY_PLACEHOLDER", original);
	}
	
	
	
	/**
	 * Returns null on success and the load error otherwise; the form's parameter and name maps are
	 * filled as a side effect.
	 */
	public static ActionErrors loadReportTaskParameters(DBAction dba, MIForm mif) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadReportTaskParameters()");
		int personId;
		String strValue;
		String[] values;
		String assigneeType;
		ActionErrors errors =null;
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportTaskParameterManager rtpm = new ReportTaskParameterManager();
			List<ReportTaskParameterBean> rtpbs = rtpm.selectReportTaskParametersForTask(dba, mif.getRtb().getTaskId());
			Map<String,String> rtbParams= new HashMap<String,String>();
			Set<Integer> personIdsForFormattedName = new HashSet<Integer>();
			
			for (ReportTaskParameterBean rtp: rtpbs ) {
				// A repeated parameter key keeps the last value read.
				rtbParams.put(rtp.getParameterKey(), rtp.getParameterValue());
				//For a source filter reminder the assignee may be a person,
				//whose name is needed for display
				if ("SOURCEFILTER_REMINDER_TASK_ASSIGNEE".equals(rtp.getParameterKey())) {
					strValue=rtp.getParameterValue();
					//pipe delimited: the assignee type first, then its id
					//e.g., PERSON|2
					values = strValue.split("\\|");
					assigneeType=values[0];
					personId=Integer.parseInt(values[1]);
					//Only load the names not already in the form's name map
					if ("PERSON".equals(assigneeType) && !mif.getNameMap().containsKey(personId)) {
						personIdsForFormattedName.add(personId);
					}
				}
				
			}
			mif.setRtbParameters(rtbParams);
			if (!personIdsForFormattedName.isEmpty()) {
				PersonManager pm=new PersonManager();
				// The names are fetched in one query for all collected ids rather than per
				// parameter.
				Map<Integer, String> namesMap=pm.selectFormattedFullNames(dba, personIdsForFormattedName);
				Map<Integer, String> existingMap=mif.getNameMap();
				existingMap.putAll(namesMap);
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			errors=new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return errors;
	}
	
	//Computes the usage of the access filters of a report task's source
	//returns Map <fieldTemplateId, usage count>, or null on error
	//The reference maps are cleared and filled with the views, field templates and report headers involved
	public static Map<Integer,Integer> computeSourceFilterUsage(DBAction dba, ReportTaskBean rtb, 
			Map<Integer, ReportViewBean> viewReferences,
			Map<Integer, ReportFieldTemplateBean> fieldTemplateReferences,
			Map<Integer, ReportHeaderBean> headerReferences) {
		// Returns null on any error but an empty map for null arguments or no matching filters.
		// Callers must tell these apart or, like the overload below, treat both as no usage.
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering computeSourceFilterUsage()");
		
		Map<Integer,Integer> report2UsageMap = new HashMap<Integer,Integer>();
		
		if(viewReferences == null) {
			return report2UsageMap;
		}
		
		if(fieldTemplateReferences == null) {
			return report2UsageMap;
		}
		
		if(headerReferences == null) {
			return report2UsageMap;
		}
		
		// The caller's maps are cleared so entries from an earlier call never mix with this
		// result. If any map is null, nothing is cleared and an empty map is returned.
		viewReferences.clear();
		fieldTemplateReferences.clear();
		headerReferences.clear();
		
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportSourceFilterManager rsfm = new ReportSourceFilterManager();
			ReportViewManager rvm=new ReportViewManager();
			ReportFieldTemplateManager rftm=new ReportFieldTemplateManager();
			new ReportFieldManager();
			ReportHeaderManager rhm=new ReportHeaderManager();
			
			
			//Look for usage with access filter columns
			/************************************************/
			List<String> filterList=rsfm.selectInternalRefTypesForReportTaskId(dba,rtb.getTaskId());
			// With no filters, no templates or no reports, the reference maps stay empty.
			if (filterList==null || filterList.isEmpty()) {
				return report2UsageMap;
			}
			
			//Fetch the Report Views for this source
			List<Integer> viewIdList = rvm.selectViewIdsForSourceId(dba,  rtb.getSubjectId());
			
			
			//Check which templates are using at least one of the above filters
			Map<Integer, ReportFieldTemplateBean> rftbMap=rftm.selectReportFieldTemplatesUsingAccessFilters(dba, viewIdList, filterList);
			if (rftbMap==null || rftbMap.isEmpty()) {//No template is using these filters
				return report2UsageMap;
			}
			
			//Now fetch the reports using the above filter columns
			Set<Integer> viewIdSet=new HashSet<Integer>();
			for (ReportFieldTemplateBean rftb: rftbMap.values()) {
				viewIdSet.add(rftb.getViewId());
			}
			List<Integer> reportIds = rhm.selectReportIdsUsingAccessFiltersForViewIds(dba, viewIdSet);
			
			Map<String, List<ReportFieldTemplateBean>> accessFilterCode2TemplateBeansMap=new HashMap<String,List<ReportFieldTemplateBean>>();
			List<ReportFieldTemplateBean> templateBeansForAccesCode;
			for (ReportFieldTemplateBean rftb: rftbMap.values()) {
				String accessFilterCode = rftb.getAccessFilterCode();
				
				//Group the templates by access filter code
				if (!accessFilterCode2TemplateBeansMap.containsKey(accessFilterCode)) {
					accessFilterCode2TemplateBeansMap.put(accessFilterCode, new ArrayList<ReportFieldTemplateBean>());
				}
				templateBeansForAccesCode=accessFilterCode2TemplateBeansMap.get(accessFilterCode);
				templateBeansForAccesCode.add(rftb);
				
				//Set a default usage of zero
				report2UsageMap.put(rftb.getFieldTemplateId(), 0);
				
				//Populate our View and Templates Map
				if (!fieldTemplateReferences.containsKey(rftb.getFieldTemplateId())) {
					fieldTemplateReferences.put(rftb.getFieldTemplateId(), rftb);
				}
				
				if (!viewReferences.containsKey(rftb.getViewId())) {
					ReportViewBean rvb = ViewCache.getInstance().getReportView(dba, rftb.getViewId());
					viewReferences.put(rftb.getViewId(), rvb);
				}
				
			}
			
			
			//For these reports, if they have access filters, count the templates of the report's view using those filters
			for (Integer reportId : reportIds) {
				
				//Fetch the report
				ReportDefinitionBean rdb = ReportDefinitionCache.getInstance().getReportDefinition(dba, reportId);
				// Reports whose definition can't be loaded are skipped rather than failing the
				// whole count.
				if (rdb==null) {
					continue;
				}
				ReportHeaderBean reportHeader=rdb.getReportHeader();
				
				//With filters on, we now see if we are interested in referencing this code
		        if (reportHeader.getAccessFilterCode() != null && reportHeader.getAccessFilterCode().trim().length() != 0) {
		        	List<String> filterCodes = MIReportProcess.parseAccessFilterList(reportHeader.getAccessFilterCode());
					for (String filterCode: filterCodes) {
						//Is this in our List
						if (!accessFilterCode2TemplateBeansMap.containsKey(filterCode)) {
							continue;
						}
						
						templateBeansForAccesCode=accessFilterCode2TemplateBeansMap.get(filterCode);
						
						for (ReportFieldTemplateBean rftb : templateBeansForAccesCode) {
							// Only templates on the report's own view are counted, so a code
							// shared by several views adds one per report to the matching template
							// alone. For example, template 5 on view 3 with code A and two view 3
							// reports filtered on A gives template 5 a count of 2.
							if (!reportHeader.getViewId().equals(rftb.getViewId())) {
								continue;
							}
							
							Integer fieldTemplateId=rftb.getFieldTemplateId();
							//Retrieve the current count
							Integer existingCount=report2UsageMap.get(fieldTemplateId);
							// A template not seeded above can still reach here through another
							// code group, so a missing count starts at 1.
							if (existingCount==null) {
								existingCount=Integer.valueOf(1);
							}
							else {
								existingCount++;
							}
							report2UsageMap.put(rftb.getFieldTemplateId(), existingCount);
							
							//Populate our View and Templates Map
							if (!fieldTemplateReferences.containsKey(fieldTemplateId)) {
								fieldTemplateReferences.put(rftb.getFieldTemplateId(), rftb);
							}
							
							if (!viewReferences.containsKey(rftb.getViewId())) {
								ReportViewBean rvb = ViewCache.getInstance().getReportView(dba, rftb.getViewId());
								viewReferences.put(rftb.getViewId(), rvb);
							}
							
							// Only reports that actually hit a counted template are recorded as
							// header references.
							if (!headerReferences.containsKey(reportHeader.getReportId())) {
								headerReferences.put(reportHeader.getReportId(), reportHeader);
							}

						}
					}
				}
			}
			//At this point all reference in Reports are processed
			
			
			
			//Now check in the View Level Access Filters
			List<ReportFieldTemplateBean> filterGroupTemplateBeans=new ArrayList<ReportFieldTemplateBean>(rftm.selectViewLevelFilterGroupTemplatesUsingAccessFilters(dba, viewIdList).values());
			
			//Count each access filter code of the view level filter group templates
			for (ReportFieldTemplateBean filterGroupTemplate : filterGroupTemplateBeans) {
				// A view-level template adds one per code in its own access filter list, even
				// codes outside filterList. A template listing two codes adds 2.
				List<String> filterCodes = MIReportProcess.parseAccessFilterList(filterGroupTemplate.getAccessFilterCode());
				for (String filterCode: filterCodes) {
					
					Integer fieldTemplateId=filterGroupTemplate.getFieldTemplateId();
					//Retrieve the current count
					Integer existingCount=report2UsageMap.get(fieldTemplateId);
					if (existingCount==null) {
						existingCount=Integer.valueOf(1);
					}
					else {
						existingCount++;
					}
					
					report2UsageMap.put(filterGroupTemplate.getFieldTemplateId(), existingCount);
					
					//Populate our View and Templates Map
					if (!fieldTemplateReferences.containsKey(fieldTemplateId)) {
						fieldTemplateReferences.put(filterGroupTemplate.getFieldTemplateId(), filterGroupTemplate);
					}
					
					if (!viewReferences.containsKey(filterGroupTemplate.getViewId())) {
						ReportViewBean rvb = ViewCache.getInstance().getReportView(dba, filterGroupTemplate.getViewId());
						viewReferences.put(filterGroupTemplate.getViewId(), rvb);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error(e, e);
			return null;
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return report2UsageMap;
	}
	
	
	public static void deleteSourceAutoRunTask(DBAction dba, Integer viewSourceId, Integer value) throws ActionErrorsException {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadAllReportViewSources()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			// Only schedules of type SOURCEAUTORUN keyed by SOURCEID for this source and value are
			// deleted.
			taskScheduleManager.deleteTaskSchedule(dba, "SOURCEAUTORUN", "SOURCEID", viewSourceId, value);
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.commit();
					dba.disconnect();
					dba=null;
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	
	public static TaskScheduleBean loadSourceAutoRunTask(DBAction dba, Integer viewSourceId) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadAllReportViewSources()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			ArrayList<TaskScheduleBean> tsList=taskScheduleManager.selectTaskSchedules(dba, "SOURCEAUTORUN", "SOURCEID", viewSourceId);
			if (tsList!=null && tsList.size()>0) {
				// Only the first schedule is returned when several exist; none or an error gives
				// null.
				return tsList.get(0);
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	//This function computes the source filter usage for a source
	public static SourceFilterUsageSummaryModel computeSourceFilterUsage(
			DBAction dba, ReportTaskBean reportTaskBean) {
		Map<Integer, ReportViewBean> viewReferences = new HashMap<Integer, ReportViewBean>();
		Map<Integer, ReportFieldTemplateBean> fieldTemplateReferences = new HashMap<Integer, ReportFieldTemplateBean>();
		Map<Integer, ReportHeaderBean> headerReferences = new HashMap<Integer, ReportHeaderBean>();
		
		Map<Integer, Integer> report2UsageMap = computeSourceFilterUsage(dba, reportTaskBean, viewReferences, fieldTemplateReferences, headerReferences);
		// An error in the computation is shown as no usage rather than propagated.
		if(report2UsageMap==null) {
			report2UsageMap = new HashMap<Integer, Integer>();
		}

		return SourceFilterUsageSummaryModelImpl.newInstance(report2UsageMap, fieldTemplateReferences,  viewReferences);
	}
	
	public static void appendOrgUrlParameters(StringBuilder paramBuilder, Integer orgId) {
		OrgCache oc=null;
		String params = "";
        try {
        	oc = OrgCache.getInstance();        	
        } catch (Exception e) {
            logger.error("Error: " + e, e);
        }
        // Parameters come from the org's EXTERNALURLPARAMS setting; null or empty appends nothing.
        params = oc.getOrgParm(orgId,"EXTERNALURLPARAMS");
        if (!UtilString.isNullOrEmpty(params)) {
        	// A leading '&' is added only when missing, so "a=1" becomes "&a=1" and "&a=1" is
        	// appended unchanged.
        	if(!params.startsWith("&")) {
        		paramBuilder.append('&');
        	}
    		paramBuilder.append(params);
        }
	}
	
	/*
	 * Deletes the references to those of the given access filter codes that no longer have a source filter on the source
	 */
	private static void deleteUnusedAccessFilterReferences(DBAction dba,
			Integer reportSourceId, Set<String> unionSourceCodes) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering updateAccessFiltersReferences()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportSourceFilterManager sourceFilterManager = new ReportSourceFilterManager();
			// codes without any remaining source filter
			List<String> deleteFieldsAccessFilterCodes = new LinkedList<String>();
			
			// A code is deleted only when the source has no filter left for it; codes still in use
			// keep their references.
			for (String filterCode : unionSourceCodes) {
				if (sourceFilterManager.selectReportSourceFilters(dba, reportSourceId, null, filterCode).isEmpty()) {
					deleteFieldsAccessFilterCodes.add(filterCode);
				}
			}
			
			// Returning here skips the commit; nothing has been written.
			if (deleteFieldsAccessFilterCodes.isEmpty()) {
				//no change required
				return;
			}
			
			//delete the access filter code references
			deleteAccessFilterReferences(dba, reportSourceId, deleteFieldsAccessFilterCodes);
			
			if (!sharedTransaction) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
			//errors are logged and not rethrown
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	/*
	 * Deletes the references to the given access filter codes and the source filters using them
	 */
	public static void deleteAccessFilterReferences(DBAction dba, List<String> deleteFieldsAccessFilterCodes) {
		// Errors are only logged, so callers cannot tell whether the deletion happened.
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering deleteAccessFilterReferences()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportFieldTemplateManager fieldTemplateManager = new ReportFieldTemplateManager();
			ReportSourceFilterManager sourceFilterManager = new ReportSourceFilterManager();			
			
			// the field templates that are using these access filters
			Map<Integer, ReportFieldTemplateBean> affectedFieldTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
			affectedFieldTemplates.putAll(fieldTemplateManager
					.selectReportFieldTemplatesUsingAccessFilters(dba, null,
							deleteFieldsAccessFilterCodes));
			
			if (affectedFieldTemplates==null || affectedFieldTemplates.isEmpty()) {
				//no change required
				return;
			}
			
			//Collect the views of the affected field templates
			Set<Integer> viewIds = new HashSet<Integer>();
			// The views of every affected template are collected so their references can be
			// removed alongside the templates.
			for (ReportFieldTemplateBean affectedFieldTemplate : affectedFieldTemplates.values()) {
				viewIds.add(affectedFieldTemplate.getViewId());
			}
			
			deleteAccessFilterReferences2(dba, deleteFieldsAccessFilterCodes, viewIds, affectedFieldTemplates);
			
			//remove the source filters for these codes
			sourceFilterManager.deleteReportSourceFiltersByInternalRefTypes(dba, deleteFieldsAccessFilterCodes);
			
			if (!sharedTransaction) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
			//errors are logged and not rethrown
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/*
	 * Deletes the references to the given access filter codes from the field templates of the source's views
	 */
	public static void deleteAccessFilterReferences(DBAction dba, Integer sourceId, List<String> deleteFieldsAccessFilterCodes) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering deleteAccessFilterReferences()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportViewManager viewManager = new ReportViewManager();
			Map<Integer, ReportFieldTemplateBean> affectedFieldTemplates=null;
			ReportFieldTemplateBean affectedFieldTemplate;
			ReportFieldTemplateManager fieldTemplateManager = new ReportFieldTemplateManager();
			ReportFieldManager fieldManager = new ReportFieldManager();

			
			// A source without views has nothing to update.
			List<Integer> viewIds = viewManager.selectViewIdsForSourceId(dba, sourceId);
			if (viewIds==null || viewIds.isEmpty()) {
				//no change required
				return;
			}
			
			// the field templates that are using these access filters
			affectedFieldTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
			affectedFieldTemplates.putAll(fieldTemplateManager
					.selectReportFieldTemplatesUsingAccessFilters(dba, viewIds,
							deleteFieldsAccessFilterCodes));
			
			if (affectedFieldTemplates==null || affectedFieldTemplates.isEmpty()) {
				//no change required
				return;
			}
			
			//Clear the access filter code of each affected field template and collect its view
			Set<Integer> viewIds2 = new HashSet<Integer>();
			for (ReportFieldTemplateBean templateBean: affectedFieldTemplates.values()) {
				affectedFieldTemplate=templateBean;
				// Each template's access filter code is cleared and saved before the view-level
				// pass.
				affectedFieldTemplate.setAccessFilterCode(null);

				fieldTemplateManager.updateReportFieldTemplate(dba, affectedFieldTemplate);
				
				
				viewIds2.add(affectedFieldTemplate.getViewId());
			}
			
			deleteAccessFilterReferences2(dba, deleteFieldsAccessFilterCodes, viewIds2, affectedFieldTemplates);
			
			if (!sharedTransaction) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
			//errors are logged and not rethrown
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	private static void deleteAccessFilterReferences2(DBAction dba, List<String> accessFilterCodes, Set<Integer> viewIds,
			Map<Integer, ReportFieldTemplateBean> rftbs) {
		boolean dbProvided = dba != null;
		logger.debug("Entering deleteAccessFilterReferences()");
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			ReportViewManager rmgr = new ReportViewManager();

			// cascaded removal from ReportViewBeans
			ReportViewBean rwb = null;
			List<String> filters = null;
			for (Integer vid : viewIds) {
				rwb = ViewCache.getInstance().getReportView(dba, vid);
				filters = MIReportProcess.parseAccessFilterList(rwb.getDefaultFilterCode());
				if (filters.removeAll(accessFilterCodes)) {
					rwb.setDefaultFilterCode(UtilString.formatAccessFilterList(filters));
					rmgr.updateReportView(dba, rwb);
				}
				ViewCache.getInstance().removeView(dba, rwb.getViewId());
			}

			ReportHeaderManager rhmgr = new ReportHeaderManager();

			// cascaded removal from ReportHeaderBeans
			Set<Integer> reportIdSet = new HashSet<Integer>();
			for (ReportFieldTemplateBean rftb : rftbs.values()) {
				reportIdSet.add(rftb.getViewId());
			}
			reportIdSet = new HashSet<Integer>(rhmgr.selectReportIdsUsingAccessFiltersForViewIds(dba, reportIdSet));
			ReportDefinitionBean rdb = null;
			ReportHeaderBean rhb = null;
			for (Integer rid : reportIdSet) {
				rdb = ReportDefinitionCache.getInstance().getReportDefinition(dba, rid);
				if (rdb != null) {
					rhb = rdb.getReportHeader();
					filters = MIReportProcess.parseAccessFilterList(rhb.getAccessFilterCode());
					if (filters.removeAll(accessFilterCodes)) {
						rhb.setAccessFilterCode(UtilString.formatAccessFilterList(filters));
						rhmgr.updateReportHeader(dba, rhb);
					}
				}
			}
			if (!dbProvided) {
				dba.commit();
			}
		}
		catch (Exception e) {
			logger.error(e, e);
		}
		finally {
			try {
				if (!dbProvided && dba != null) {
					dba.disconnect();
				}
			}
			catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	public static Set<String> getUsedAccessFilterCodes(DBAction dba, Integer sourceId) throws Exception {
		boolean dbProvided = dba != null;
		ReportSourceFilterManager rsfmgr = null;
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			rsfmgr = new ReportSourceFilterManager();
			return rsfmgr.selectInternalRefTypesForSourceId(dba, sourceId);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (!dbProvided && dba != null) {
				try {
					dba.disconnect();
				}
				catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
	}

	public static FolderDisplayModel loadAllFolderDisplay(DBAction dba, SessionBean lsb) {
		boolean dbProvided = dba != null;
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			List<ContentManagementBean> allCategories = loadCategories(dba, lsb.getPersonSearchIpOrg(), null, null);
			if (!lsb.getOrgBean().getIpOrg().equals(lsb.getPersonSearchIpOrg())) {
				allCategories.addAll(loadCategories(dba, lsb.getOrgBean().getIpOrg(), null, null));
			}
			List<ContentManagementBean> topLevelCategories = new ArrayList<ContentManagementBean>();
			for (ContentManagementBean cmb : allCategories) {
				if ("INDEX".equals(cmb.getContentCode())) {
					topLevelCategories.add(cmb);
				}
			}
			ContentManagementBean rootNode = new ContentManagementBean();
			rootNode.setContentTypeCode("ALL");
			rootNode.setContentCode("ALL");
			return new FolderDisplayModelImpl(dba, rootNode, topLevelCategories, lsb, null);
		}
		catch (Exception e) {
			logger.error(e, e);
		}
		finally {
			if (!dbProvided) {
				try {
					dba.disconnect();
				}
				catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
		return null;
	}

	public static void removeReportsFromForm(MIForm dform, Map<Integer, ReportHeaderBean> reports) {
		dform.removeCachedReports(reports.keySet());
		ReportHeaderBean rhb = null;
		for (int r = dform.getRecentReports().size() - 1; r >= 0; r--) {
			rhb = dform.getRecentReports().get(r);
			if (reports.containsKey(rhb.getReportId())) {
				dform.getRecentReports().remove(r);
			}
		}
		for (int r = dform.getReportList().size() - 1; r >= 0; r--) {
			rhb = dform.getReportList().get(r);
			if (reports.containsKey(rhb.getReportId())) {
				dform.getReportList().remove(r);
			}
		}
		dform.setReloadDashboard(true);
	}

	public static JSONObject uploadBinaryLoaderFile(MIForm dform, HttpServletRequest request, SessionBean lsb)
			throws IOException {
		JSONObject json = new JSONObject();
		String filename;
		if (dform.getUpload() == null || dform.getUpload().getFileName() == null
				|| dform.getUpload().getFileName().trim().length() <= 0 || dform.getUpload().getFileSize() <= 0) {
			json.put("result", "failure");
			dform.setUpload(null);
		}
		else if (!(filename = dform.getUpload().getFileName()).toLowerCase().endsWith(".jar")
				&& !filename.toUpperCase().endsWith("YFP")) { // must be valid file type
			json.put("result", "failure");
			json.put("message", UtilString.getResourceString(request, "error.plugin.filetype"));
			dform.setCsvUpload(null);
		}
		else { // valid group file uploaded
			String groupUUID = request.getParameter("selectedGroupUUID");
			BinaryLoaderModel blm = BinaryLoaderModel.fromJSON(request.getParameter("model"));
			BinaryGroupModel bgm = null;
			if (!UtilString.isNullOrEmpty(groupUUID) && blm.getGroups().containsKey(groupUUID)) {
				bgm = blm.getGroups().get(groupUUID); // existing group
			}

			// double check for duplicates
			if (bgm != null && bgm.getMembers() != null) {
				for (BinaryGroupMemberModel bgmm : bgm.getMembers().values()) {
					if (bgmm.getFileName().equals(filename) && bgmm.getChangeStat() != 3) {
						// duplicate filename for the group
						json.put("groups", new JSONObject(blm.getGroups()));
						json.put("result", "failure");
						json.put("message", UtilString.getResourceString(request, "error.plugin.duplicate"));
						dform.setUpload(null);
						return json;
					}
				}
			}
			BinaryClassLoader bcl = new BinaryClassLoader("New Group", UUID.randomUUID().toString(), null);
			Set<Class<?>> supers = new HashSet<Class<?>>();
			supers.add(AbstractDataSource.class);
			supers.add(Driver.class);
			supers.add(AnalyticalFunction.class);
			supers.add(CustomFormatter.class);
			supers.add(Converter.class);

			Map<String, byte[]> scanResources = new HashMap<String, byte[]>();
			if (filename.toLowerCase().endsWith(".jar")) {
				scanResources.put(filename, dform.getUpload().getFileData());
			}
			else {
				scanResources = readZipEntries(dform.getUpload());
			}
			if (bgm == null) {
				BinaryClassGroupBean bcgb = new BinaryClassGroupBean();
				String groupName = request.getParameter("newName");
				if (!UtilString.isNullOrEmpty(groupName)) {
					bcgb.setBinaryGroupName(groupName);
				}
				groupName = request.getParameter("newDescription");
				if (!UtilString.isNullOrEmpty(groupName)) {
					bcgb.setBinaryGroupDescription(groupName);
				}
				bcgb.setBinaryGroupStatus("OPEN");
				bcgb.setBinaryGroupTypeCode("PLUGIN");
				bcgb.setBinaryUUID(UUID.randomUUID().toString());
				bcgb.setEBChangeStat(EntityBean.EBC_INSERT);
				bcgb.setIpCreator(lsb.getPrsnBean().getIpPerson());
				bcgb.setIpOwner(Const.UNO);
				bcgb.setOwnerTypeCode("ORGANISATION");
				bgm = new BinaryGroupModel(bcgb);
			}
			else {
				if (bgm.getChangeStat() != 2) {
					bgm.setChangeStat((byte) 1);
				}
			}
			Map<String, Class<?>> foundClasses = new HashMap<String, Class<?>>();
			FormFile upload = null;
			BinaryClassGroupMemberBean bcgmb = null;
			int contentFound = 0;
			for (String resourceName : scanResources.keySet()) {
				if (resourceName.toLowerCase().endsWith(".jar") || resourceName.toLowerCase().equals("content.xml")) {
					foundClasses.clear();
					String type = "application/java-archive";
					if (resourceName.toLowerCase().equals("content.xml")) {
						for (BinaryGroupMemberModel bgmm : bgm.getMembers().values()) {
							if (bgmm.getFileName().equals("content.xml")) {
								contentFound = 1;
								break;
							}
						}
						if (contentFound == 1) {
							// only allow one content.xml file
							continue;
						}
						type = "text/xml";
						contentFound = 1;
					}
					else { // scan the jar for plugin classes
						try {
							bcl.scanJar(resourceName, scanResources.get(resourceName), supers, foundClasses);
						}
						catch (UnsupportedClassVersionError e) {
							json.put("alert", e.getMessage());
						}
					}
					upload = new VirtualFormFile(scanResources.get(resourceName), type, resourceName);
					bcgmb = new BinaryClassGroupMemberBean();
					bcgmb.setBinaryId(bgm.getBinaryId());
					bcgmb.setBinaryMemberUUID(UUID.randomUUID().toString());
					bcgmb.setEBChangeStat(EntityBean.EBC_INSERT);
					bcgmb.setFileMimeType(upload.getContentType());
					bcgmb.setFileName(upload.getFileName());
					bcgmb.setFileSize(upload.getFileSize());
					bcgmb.setFileTypeCode(BinaryClassLoaderCache.ResourceType.DATABASE.toString());
					BinaryGroupMemberModel bgmm = new BinaryGroupMemberModel(bcgmb);
					for (String className : foundClasses.keySet()) {
						BinaryClassGroupItemBean bcgib = new BinaryClassGroupItemBean();
						bcgib.setBinaryId(bgm.getBinaryId());
						bcgib.setEBChangeStat(EntityBean.EBC_INSERT);
						bcgib.setItemClassName(className);
						bcgib.setItemInterfaceName(foundClasses.get(className).getCanonicalName());
						bcgib.setMemberItemStatus("OPEN");
						bcgib.setMemberItemType(getMemberItemType(foundClasses.get(className).getCanonicalName()));
						bcgib.setMemberItemUUID(UUID.randomUUID().toString());
						bgmm.getItems().put(bcgib.getMemberItemUUID(), new BinaryGroupMemberItemModel(bcgib));
					}
					bgm.getMembers().put(bcgmb.getBinaryMemberUUID(), bgmm);
					dform.getBinaryLoaderGroupFiles().put(bcgmb.getBinaryMemberUUID(), upload);
				}
			}
			dform.setUpload(null);
			blm.getGroups().put(bgm.getBinaryUUID(), bgm);
			json.put("result", "success");
			json.put("groups", new JSONObject(blm.getGroups()));
			json.put("selectedGroupUUID", bgm.getBinaryUUID());
			json.put("fileName", filename);
		}
		return json;
	}

	private static HashMap<String, byte[]> readZipEntries(FormFile upload) throws IOException {
		HashMap<String, byte[]> data = new HashMap<String, byte[]>();
		ZipInputStream zin = new ZipInputStream(upload.getInputStream());
		ZipEntry ze = null;
		while ((ze = zin.getNextEntry()) != null) {
			String fileName = ze.getName();
			byte[] buffer = new byte[4096];
			int length = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((length = zin.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			bos.close();
			data.put(fileName, bos.toByteArray());
			bos.flush();
			zin.closeEntry();
		}
		zin.close();
		return data;
	}

	private static String getMemberItemType(String canonicalName) {
		if (AbstractDataSource.class.getCanonicalName().equals(canonicalName)) {
			return "THIRDPARTY";
		}
		return "DRIVER";
	}

	public static ActionErrors saveBinaryLoaderModel(DBAction dba, BinaryLoaderModel blm,
			HashMap<String, FormFile> files, SessionBean lsb) {
		boolean dbProvided = dba != null;
		logger.debug("Entering saveBinaryLoaderModel()");
		if (blm == null) {
			logger.error("Error: Invalid BinaryLoaderModel");
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("Invalid BinaryLoaderModel"));
			return errs;
		}
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			BinaryClassGroupManager bcgmgr = new BinaryClassGroupManager();
			BinaryClassGroupMemberManager bcgmmgr = new BinaryClassGroupMemberManager();
			BinaryClassGroupItemManager bcgimgr = new BinaryClassGroupItemManager();
			boolean memberChanged = false;
			boolean itemChanged = false;
			Integer groupId = null;
			Integer memberId = null;
			Set<String> groupChange = new HashSet<String>();
			Iterator<BinaryGroupModel> iter = blm.getGroups().values().iterator();
			while (iter.hasNext()) {
				BinaryGroupModel bgm = iter.next();
				if (bgm.getChangeStat() == 3) {
					if (!isAlwaysAllowed()) {
						logger.error("Error: Group is being used, can't be removed");
						ActionErrors errs = new ActionErrors();
						errs.add(ActionErrors.GLOBAL_MESSAGE,
								new ActionError("Group is being used, can't be removed"));
						return errs;
					}
					bcgmgr.deleteBinaryClassGroup(dba, bgm.returnGroup());
				}
				else if (bgm.getChangeStat() == 2) {
					if (UtilString.isNullOrEmpty(bgm.getBinaryGroupName())) {
						// unnamed new groups are not saved
						continue;
					}
					bgm.setBinaryId(SeqManager.getNextDocumentId(dba));
					bcgmgr.insertBinaryClassGroup(dba, bgm.returnGroup());
					bgm.setChangeStat((byte) 0);
				}
				else if (bgm.getChangeStat() == 1) {
					bcgmgr.updateBinaryClassGroup(dba, bgm.returnGroup());
					bgm.setChangeStat((byte) 0);
				}
				groupId = bgm.getBinaryId();
				Iterator<BinaryGroupMemberModel> iter2 = bgm.getMembers().values().iterator();
				while (iter2.hasNext()) {
					BinaryGroupMemberModel bgmm = iter2.next();
					byte stat = bgmm.getChangeStat();
					// members of a deleted group are deleted too
					if (bgm.getChangeStat() == 3) {
						stat = 3;
					}
					if (stat == 3) {
						if (!isAlwaysPermitted()) {
							logger.error("Error: Member is being used, can't be removed");
							ActionErrors errs = new ActionErrors();
							errs.add(ActionErrors.GLOBAL_MESSAGE,
									new ActionError("Member is being used, can't be removed"));
							return errs;
						}
						if (bgmm.getFileTypeCode().equals(BinaryClassLoaderCache.ResourceType.DATABASE.toString())) {
							deleteDocument(dba, bgmm.returnMember().getDocumentId());
						}
						bcgmmgr.deleteBinaryClassGroupMember(dba, bgmm.returnMember());
					}
					else if (stat == 2) {
						bgmm.setBinaryMemberId(SeqManager.getNextDocumentId(dba));
						bgmm.setBinaryId(groupId);
						BinaryClassGroupMemberBean member = bgmm.returnMember();
						if (bgmm.getFileTypeCode().equals(BinaryClassLoaderCache.ResourceType.DATABASE.toString())
								&& !uploadBinaryMemberDocument(dba, member, files.get(bgmm.getBinaryMemberUUID()), lsb)) {
							throw new Exception("Document of member " + bgmm.getFileName() + " could not be stored");
						}
						bcgmmgr.insertBinaryClassGroupMember(dba, member);
						bgmm.setChangeStat((byte) 0);
					}
					else if (stat == 1) {
						bcgmmgr.updateBinaryClassGroupMember(dba, bgmm.returnMember());
						bgmm.setChangeStat((byte) 0);
					}
					memberChanged = stat != 0;
					memberId = bgmm.getBinaryMemberId();
					itemChanged = false;
					Iterator<BinaryGroupMemberItemModel> iter3 = bgmm.getItems().values().iterator();
					while (iter3.hasNext()) {
						BinaryGroupMemberItemModel bgmim = iter3.next();
						byte itemStat = bgmim.getChangeStat();
						// items of a deleted member or group are deleted too
						if (stat == 3 || bgm.getChangeStat() == 3) {
							itemStat = 3;
						}
						if (itemStat == 3) {
							if (!isAlwaysEnabled()) {
								logger.error("Error: Item is being used, can't be removed");
								ActionErrors errs = new ActionErrors();
								errs.add(ActionErrors.GLOBAL_MESSAGE,
										new ActionError("Item is being used, can't be removed"));
								return errs;
							}
							bcgimgr.deleteBinaryClassGroupItem(dba, bgmim.returnItem());
							iter3.remove();
						}
						else if (itemStat == 2) {
							bgmim.setMemberItemId(SeqManager.getNextDocumentId(dba));
							bgmim.setBinaryMemberId(memberId);
							bgmim.setBinaryId(groupId);
							bcgimgr.insertBinaryClassGroupItem(dba, bgmim.returnItem());
							bgmim.setChangeStat((byte) 0);
						}
						else if (itemStat == 1) {
							bcgimgr.updateBinaryClassGroupItem(dba, bgmim.returnItem());
							bgmim.setChangeStat((byte) 0);
						}
						itemChanged = itemChanged || itemStat != 0;
					}
					if (stat == 3) {
						iter2.remove();
					}
					if (memberChanged || itemChanged) {
						groupChange.add(bgm.getBinaryUUID());
					}
				}
				if (bgm.getChangeStat() == 3) {
					iter.remove();
				}
			}
			dba.commit();

			// remove from BinaryClassLoaderCache groups as needed
			for (String cstring : groupChange) {
				BinaryClassLoaderCache.getInstance().removeGroup(cstring);
			}
			if (!groupChange.isEmpty()) {
				BinaryClassLoaderCache.getInstance().refreshAvailableClasses();
				for (Integer i : DBConnectionManager.getInstance().getPoolsForGroupUUID(groupChange)) {
					logger.debug("GroupUUID in use: Closing Connection pool: " + i);
					DBConnectionManager.getInstance().closePool(i);
				}
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errs;
		}
		finally {
			try {
				if (!dbProvided && dba != null) {
					dba.disconnect();
				}
			}
			catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}

    /**
     * Uploads the file of a binary class group member as a document and
     * stores the new document ID on the member.
     * 
     * @param db
     * @param member
     * @param file
     * @param sessionBean
     * @return true if the upload succeeded
     */
    private static boolean uploadBinaryMemberDocument(DBAction db, BinaryClassGroupMemberBean member, FormFile file, SessionBean sessionBean) {
        // Validate the request parameters specified by the user
        if (db == null) {
            return false;
        }
        if (member == null) {
            return false;
        }

        if (file == null) {
            return false;
        }
        if (sessionBean == null) {
            return false;
        }

        DocumentItemBean documentItem = new DocumentItemBean();
        documentItem.setDocumentTypeCode("BINARYCLASS");
        documentItem.setDocumentCode("BINARYCLASSMEMBER");
        documentItem.setMediaTypeCode("BINARY");
        documentItem.setStatusCode("OPEN");
        documentItem.setIpOrg(sessionBean.getOrgBean().getIpOrg());
        documentItem.setSubjectTypeCode("BINARYCLASS");
        documentItem.setSubjectId(member.getBinaryMemberId());
        documentItem.setIpCreator(sessionBean.getPrsnBean().getIpPerson());
        documentItem.setIpLastReviewer(sessionBean.getPrsnBean().getIpPerson());
        documentItem.setShortDescription(member.getFileName());
        documentItem.setDescription(null);
        documentItem.setLocationCode("INTERNAL");
        documentItem.setSubjectAccessCode("GLOBAL");
        documentItem.setDocumentKey(null);

        DocumentRevisionBean documentRevision = new DocumentRevisionBean();
        documentRevision.setRevisionStatusCode("OPEN");
        documentRevision.setFileName(member.getFileName());
        documentRevision.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
        documentRevision.setModifyTypeCode("CREATE");
        documentRevision.setPublishFlag(true);
        // The file extension is always "jar", whatever the member's file name is.
        documentRevision.setFileExtention("jar");
        
        try {
            // Any exception from lookup, upload or caching is printed and reported as false, never
            // rethrown.
            FileUpload fu = ((FileUpload) com.brinorix.util.BOFinder.getInstance().find(FileUpload.class));            
            fu.uploadDocument(db, documentItem, documentRevision, file);
            // The cache entry is added only after a successful upload, so it holds the new ID.
            DocumentCache.getInstance().insertIntoCache(documentItem, documentRevision);
            // The document ID is read only after uploadDocument, because the upload assigns it. If
            // the upload fails, the member keeps its previous document ID.
            member.setDocumentId(documentItem.getDocumentId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a document with its revisions and data, and removes it from the cache.
     * 
     * @param dbAction
     * @param documentId
     */
    private static boolean deleteDocument(DBAction dbAction, Integer documentId) {
        DocumentItemManager documentItemManager;
        DocumentRevisionManager documentRevisionManager;
        DocumentDataManager documentDataManager;

        // Validate the request parameters specified by the user
        if (dbAction == null) {
            return false;
        }
        if (documentId == null) {
            return false;
        }        
        documentItemManager = new DocumentItemManager();
        documentRevisionManager = new DocumentRevisionManager();
        documentDataManager = new DocumentDataManager();

        try {
            // Data and revisions are deleted before the item they belong to. Nothing is committed
            // here; the caller's DBAction controls that.
            documentDataManager.deleteDocumentDatas(dbAction, documentId);
            documentRevisionManager.deleteDocumentRevisions(dbAction, documentId);
            documentItemManager.deleteDocumentItem(dbAction, documentId);
            // The cache entry is removed only after all three deletions succeed. On failure the
            // cache still holds the document.
            DocumentCache.getInstance().removeDocument(documentId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();            
            return false;
        }
    }

    /**
     * Import the binary group member data.
     * <code>sourceId</code> is the source that imported views and reports are linked to.
     */
    public static ActionErrors importBinaryGroupMemberContent(MIForm miForm, SessionBean sessionBean, Integer documentId,
            Integer sourceId, String custFolderSuffix) {
        Object importedObj = null;
        ActionErrors errors = null;
        // Populate the DB Action 
        DBAction db = null;
        logger.debug("Entering importBinaryGroupMemberContent()");
        try {            
            db = new DBAction();
            
            // The document's content is stored as Base64 text, so it is decoded back into the raw
            // bytes of the import file. A documentId that does not load ends in the generic error
            // below.
            DocumentItemDisplayBean docDetBean = com.brinorix.content.process.DocDetailsProcess.loadDocument(db, documentId, true); 
                
            byte[] bytes = Base64.decode(docDetBean.getDocumentBase64Data().toString());               
            
            // The decoded bytes are wrapped as a form file so the same parser used for uploaded
            // import files can read them.
            VirtualFormFile importFile = new VirtualFormFile(bytes, docDetBean.getDocumentTypeCode(), docDetBean.getFileName());
                    
            // The organisation and person are set on the form before the import file is parsed and
            // the items are imported.
            miForm.setIpPrimaryOrg(sessionBean.getOrgBean().getIpOrg());
            miForm.setIpOrg(sessionBean.getPersonSearchIpOrg());
            miForm.setIpPerson(sessionBean.getPrsnBean().getIpPerson());

            ImportUtil importUtil = null;

            try {
                // Parse the import file
                importUtil = MIReportExportImportProcess.parseImportFile(importFile);
                miForm.setImportUtil(importUtil);

                if (importUtil instanceof ImportUtilV4) {
                    ((ImportUtilV4)importUtil).initialiseImport(sessionBean);
                }
            } catch (ActionErrorsException aex) {
                // A parse failure returns early with the generic error. The finally block still
                // runs, so the connection is disconnected.
                logger.error("Error: " + aex);
                aex.printStackTrace();
                errors = new ActionErrors();
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process") );
                return errors;
            }

            SourceExportBeanV4 sourceExport = null;
            CategoryExportBeanV4 categoryExport = null;
            SubCategoryExportBeanV4 subCategoryExport = null;
            ViewExportBeanV4 viewExport = null;
            ReportExportBeanV4 reportExport = null;
            ThemeExportBeanV4 themeExport = null;
            StoryboardExportBeanV4 storyboardExport = null;
            DashboardExportBeanV4 dashboardExport = null;
            ImageExportBeanV4 imageExport = null;
            BinaryGeoPackExportBean geoPackExport = null;
            // Loop through each import object and prepare it for import
            for (int i = 0; i < importUtil.getImportObjects().size(); i++) {
                importedObj = importUtil.getImportObject(i);

                if (importedObj instanceof SourceExportBeanV4) {
                	SourceExportBeanV4 srcBean = (SourceExportBeanV4)importedObj;
                	// Sources are never imported
                	importUtil.setOption(i, "SKIP", "true");

                } else if (importedObj instanceof ViewExportBeanV4) {
                    viewExport = (ViewExportBeanV4) importedObj;
                    viewExport.setSourceId(sourceId);
                    // Views and reports are rebound to the given source. For sourceId 12 the
                    // option value is "SOURCE12". A null sourceId throws here and ends in the
                    // generic error.
                    importUtil.setOption(i, "SOURCE", "SOURCE" + sourceId.toString());

                } else if (importedObj instanceof CategoryExportBeanV4) {
                    categoryExport = (CategoryExportBeanV4) importedObj;
                    String categoryName = categoryExport.getShortDescription();
                    // The suffix is added only when the name does not already contain it, so a
                    // repeated import does not append it twice. For "Sales" with suffix "X" the
                    // result is "Sales - X". A null suffix throws here.
                    if (!categoryName.contains(custFolderSuffix)) {
                    	categoryExport.setShortDescription(categoryName + " - " + custFolderSuffix);
                    }
                } else if (importedObj instanceof SubCategoryExportBeanV4) {
                    subCategoryExport = (SubCategoryExportBeanV4) importedObj;
                } else if (importedObj instanceof ReportExportBeanV4) {
                    reportExport = (ReportExportBeanV4) importedObj;
                    reportExport.setSourceId(sourceId);
                    importUtil.setOption(i, "SOURCE", "SOURCE" + sourceId.toString());

                } else if (importedObj instanceof ThemeExportBeanV4) {
                    themeExport = (ThemeExportBeanV4) importedObj;
                } else if (importedObj instanceof StoryboardExportBeanV4) {
                	storyboardExport = (StoryboardExportBeanV4) importedObj;
                } else if (importedObj instanceof DashboardExportBeanV4) {
                    dashboardExport = (DashboardExportBeanV4) importedObj;
                } else if (importedObj instanceof ImageExportBeanV4) {
                    imageExport = (ImageExportBeanV4) importedObj;
                } else if (importedObj instanceof BinaryGeoPackExportBean) {
                    geoPackExport = (BinaryGeoPackExportBean) importedObj;
                }
            }
            errors = MIReportExportImportProcess.importAdminItems(db, miForm, sessionBean, sessionBean.getPreferredLanguageLocale());
            if (errors != null) {
                // Any errors from importAdminItems are replaced by the generic error in the catch
                // below, and the commit is skipped.
                throw new Exception();
            }
            // The commit happens only after every admin item imported without errors. The import
            // state on the form is cleared only after that.
            db.commit();
            miForm.setImportUtil(null);
            miForm.setImpCat(null);
            miForm.setImpSubCat(null);
            
            miForm.setReloadDashboard(true);
        }  catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process") );
            return errors;
        } finally {            
            try {                
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("importBinaryGroupMemberContent() completed successfully.");
        // On success errors is still null here.
        return errors;
    }

    /**
     * @return always true
     */
    private static boolean isAlwaysAllowed() {
        return true;
    }
    
    /**
     * @return always true
     */
    private static boolean isAlwaysPermitted() {
        return true;
    }

    /**
     * @return always true
     */
    private static boolean isAlwaysEnabled() {
        return true;
    }

    /**
     * Check if a category or sub category is used
     * @param categoryId
     * @return
     */
    public static JSONObject canDelteContentFolder(DBAction db, Integer categoryId, String categoryCode, String subCategoryCode) {
        boolean unNested = false;
        if(db != null) {
            unNested = true;
        }
        boolean canDelete = true;
        JSONObject jsonObject = new JSONObject();        
        try {
            // unNested is true when the caller passed a connection. Only a connection opened here
            // is disconnected in finally.
            if(unNested == false) {
                db = new DBAction();
            }                        
            StringBuilder message = new StringBuilder();                
            
            // "INDEX" as a sub category means the whole category, so it is counted with no sub
            // category.
            if("INDEX".equals(subCategoryCode)) {                
                subCategoryCode = null;
            }
            
            ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
            // Each non-zero count sets canDelete to false and adds one HTML line to the message.
            // For example, 3 reports and 1 storyboard give two lines.
            int countReportInCategory = reportHeaderManager.countReportsInCategory(db, categoryId, categoryCode, subCategoryCode);
            if(countReportInCategory > 0) {
                canDelete = false;     
                message.append(" - ");
                message.append(UtilString.getResourceString("mi.text.timeline.multi.reports",
                        new Object[] {countReportInCategory}));
                message.append("<br />");                        
            }         
            
            StoryboardManager storyboardManager = new StoryboardManager();                    
            int countStoryboardInCategory = storyboardManager.countStoryboardInCategory(db, categoryId, categoryCode, subCategoryCode);
            if(countStoryboardInCategory > 0) {
                canDelete = false;     
                message.append(" - ");
                message.append(UtilString.getResourceString("mi.text.timeline.multi.storyboards",
                        new Object[] {countStoryboardInCategory}));
                message.append("<br />");
            }  
            
            ReportGroupManager groupManager = new ReportGroupManager();
            // Report groups are counted by category and sub category codes only; categoryId is not
            // used.
            int countReportGroupsInCategory= groupManager.countReportGroupsInCategory(db, categoryCode, subCategoryCode);
            
          
            if(countReportGroupsInCategory > 0) {
                canDelete = false;     
                message.append(" - ");
                message.append(UtilString.getResourceString("mi.text.timeline.multi.dashboards",
                        new Object[] {countReportGroupsInCategory}));
                message.append("<br />");
            }  
            
            if(canDelete == false) {                
                jsonObject.put("message", message.toString());
            }            
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e, e);
        } finally {            
            if(unNested == false && db != null) {
                try {
                    db.disconnect();
                } catch (Exception ex) {
                    logger.error(ex, ex);
                }                
            }
        }
        // "delete" is always in the result. "message" is added only when delete is false. An
        // exception is logged, and delete keeps the value reached before it.
        jsonObject.put("delete", canDelete);
        return jsonObject;
    }
    
    /**
     * Returns the headers of non-draft reports with access filter loading
     * enabled that the logged user may access.
     * 
     * @return
     */
    public static List<ReportHeaderBean> getReportsWithAccessFilterLoadEnabledForLoggedUser(DBAction dba, SessionBean loggedUser) 
            throws ActionErrorsException, Exception {
        // A caller-supplied connection is left open. Only one opened here is disconnected.
        // Exceptions are not caught and reach the caller.
        boolean unNested = (dba != null);
        try {
            if (!unNested) {
                dba = new DBAction();
            }
            ReportFormatManager reportFormatManager = new ReportFormatManager();
            // This format bean is a filter: reports whose ACCESS_FILTER_LOAD_ENABLED format is
            // "true".
            ReportFormatBean rfb = new ReportFormatBean();
            rfb.setEntityCode("REPORT");
            rfb.setEntityId(0);
            rfb.setFormatTypeCode("ACCESS_FILTER_LOAD_ENABLED");
            rfb.setFormatCode("true");

            Set<Integer> rptIds = reportFormatManager.selectReportIdsByFormat(dba, rfb);

            ReportHeaderManager reportHeaderMgr = new ReportHeaderManager();
            // The checker is built for the same ID set that is iterated below.
            UserReportAccessCheckProcess userAccessChecker = new UserReportAccessCheckProcess(dba, rptIds, null, loggedUser);
            ReportDefinitionCache reportCache = ReportDefinitionCache.getInstance();

            List<ReportHeaderBean> rhbList = new ArrayList<ReportHeaderBean>();

            for (Integer rptId : rptIds) {
                // Reports the user cannot access are skipped before any definition is loaded.
                if (userAccessChecker.checkReportAccess(dba, rptId)) {
                    ReportDefinitionBean rdb = reportCache.getReportDefinition(dba, rptId);
                    // Reports with no cached definition or with DRAFT status are left out. List
                    // order follows the set's iteration order.
                    if (rdb != null && !"DRAFT".equals(rdb.getReportHeader().getReportStatusCode())) {
                        rhbList.add(rdb.getReportHeader());
                    }
                }
            }
            return rhbList;
        } finally {
            if (!unNested && dba != null) {
                dba.disconnect();
            }
        }
    }

    /**
     * Validates an access filter load from a report source filter.
     * 
     * @return the validation info, or null on failure
     */
    public static AccessFilterValidationInfo validateReportForAccessFilterLoad(DBAction db, SessionBean loggedUser,
            Integer reportId, ReportSourceFilterModel selectedFilter) {
        // A connection is opened only when none is given. Any failure is logged and turned into a
        // null result.
        boolean unNested = (db != null);
        try {
            if (!unNested) {
                db = new DBAction();
            }
            // Returning inside try still runs finally, so an owned connection is disconnected
            // before the result is used.
            return AccessFilterValidationInfo.validate(db, loggedUser, reportId, selectedFilter);
        } catch (ActionErrorsException e) {
            logger.error(e, e);
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!unNested && db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }
        }
        return null;
    }

    /**
     * Validates an access filter load from an SQL source filter.
     * 
     * @return the validation info, or null on failure
     */
    public static AccessFilterValidationInfo validateSqlForAccessFilterLoad(DBAction db, SessionBean loggedUser,
            Integer reportId, SqlSourceFilterModel selectedFilter, Map<String, String> selectedVariables) {
        boolean unNested = (db != null);
        try {
            if (!unNested) {
                db = new DBAction();
            }
            // Same contract as the report filter variant: null on any failure, and a caller's
            // connection is left open.
            return AccessFilterValidationInfo.validate(db, loggedUser, reportId, selectedFilter, selectedVariables);
        } catch (ActionErrorsException e) {
            logger.error(e, e);
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!unNested && db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }
        }
        return null;
    }

    /**
     * Validates an access filter load from an uploaded CSV file.
     * 
     * @return the validation info, or null on failure
     */
    public static AccessFilterValidationInfo validateCsvForAccessFilterLoad(DBAction db, SessionBean loggedUser,
            Integer reportId, FormFile file) {
        boolean unNested = (db != null);
        try {
            if (!unNested) {
                db = new DBAction();
            }
            // Same contract as the report filter variant: null on any failure, and a caller's
            // connection is left open.
            return AccessFilterValidationInfo.validate(db, loggedUser, reportId, file);
        } catch (ActionErrorsException e) {
            logger.error(e, e);
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!unNested && db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }
        }
        return null;
    }

	/**
 * Static helpers behind the user registration screen. They load and save a person, the email
 * contact, the staff role and the logon (IpClass) records.
 */


	/**
 * Manages deletion of users and organisations and performing changes against lots of users
 * and organisations.
 *
 */


	/**
 * Holds one org's content maps as instance state. deleteUserFromOrg reuses them across calls, and
 * deleteUserFromAllOrgs runs every org through a single instance.
 */


	/**
 * Static helpers for the data source admin screens. Methods that take a DBAction use the caller's
 * one when given and close only the ones they open.
 */


	/**
 * Static helpers for the admin screens. Each method returns null on success and an ActionErrors
 * with one global message on failure, and logs the cause. A method opens its own DBAction and
 * disconnects it in finally, unless the caller passed one in.
 */


	/**
 * Loads and saves an organisation's configuration parameters and its logo for the admin forms.
 * Each public method opens its own DBAction and disconnects it on exit.
 */


	/**
 * Static helpers for the admin screens. Each save opens its own DBAction and commits once, after
 * all its writes. OrgCache is refreshed only after that commit. A failed save comes back as a
 * Struts global "error.process.save" message, while the change checks throw ActionErrorsException
 * with "error.process.load" instead.
 */


	/**
 * Admin MI process
 */


	/**
 * Static helpers for the dashboard admin screens: loading dashboard entities, headers, subscribers
 * and access lists, and saving dashboard and task-schedule changes.
 */


	/**
 * System Administration process
 */


	/**
 * Static helpers for administration tasks. Methods that take a DBAction use the caller's one when
 * it is not null. Otherwise they open their own and disconnect it in finally.
 */


	/**
 * MI Admin functions and content management
 * functions 
 */
}
