package com.brinorix.mi.webservices.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.OrgRoleManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.StoryboardThemeManager;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.DatePeriod;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.webservices.data.ContentCategoryBean;
import com.brinorix.mi.webservices.data.DataSourceBean;
import com.brinorix.mi.webservices.data.DateFilterPeriodBean;
import com.brinorix.mi.webservices.data.FieldCategoryBean;
import com.brinorix.mi.webservices.data.GroupBean;
import com.brinorix.mi.webservices.data.ReportRefTypeBean;
import com.brinorix.mi.webservices.data.RoleBean;
import com.brinorix.mi.webservices.data.StoryboardThemeBean;
import com.brinorix.mi.webservices.data.TagBean;
import com.brinorix.mi.webservices.data.UserBean;
import com.brinorix.mi.webservices.data.ViewBean;
import com.brinorix.mi.webservices.data.ViewCategoryBean;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.web.form.RefCodeForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Builds web service beans from admin data, either loaded from the database for an org or taken
 * from what an MIForm already holds. Database failures are logged and rethrown as an
 * ActionErrorsException with a generic load error, and each method disconnects its own DBAction in
 * a finally block.
 */
public class AdminProcess {
	
	private static final Logger logger = Logger.getLogger( AdminProcess.class.getName() );
	
	/**
	 * Load a list of data sources for a Subscriber and service
	 * 
	 * @param ipOrg			Service Org Id
	 * @param ipPrimaryOrg	Subscriber Org Id
	 * @return				List of Data Source beans
	 */
	public static List<DataSourceBean> getDataSources( Integer ipOrg, Integer ipPrimaryOrg ) throws ActionErrorsException {
		ReportViewSourceManager dsSourceManager = new ReportViewSourceManager();
		DBAction dba = null;
		
		List<DataSourceBean> dataSources = new ArrayList<DataSourceBean>();
		DBConnectionManager manager = DBConnectionManager.getInstance();
		
		try {
			dba = new DBAction();
			Map<Integer, ReportViewSourceBean> ipMap = dsSourceManager.selectAllReportViewSources(dba, ipOrg, ipPrimaryOrg);
			
			for (Map.Entry<Integer, ReportViewSourceBean> entry : ipMap.entrySet()) {
				ReportViewSourceBean bean = entry.getValue();
				String status = "AVAILABLE";
				// JDBC-LOAD sources are never listed.
				if( "JDBC-LOAD".equals(bean.getConnectionMethodCode())){
					continue;
				}
				
				// Sources stay AVAILABLE unless the connection manager reports UNKNOWN or
				// UNAVAILABLE.
				switch( manager.getStatus(bean.getSourceId()) ){
					case UNKNOWN:     status = "UNKNOWN"; break;
					case UNAVAILABLE: status = "UNAVAILABLE"; break;
				}
				
				// Construct view source webservice bean
				DataSourceBean dataSource = new DataSourceBean();
				dataSource.setId(entry.getKey());
				dataSource.setIpOrg(bean.getIpOrg());
				dataSource.setName(bean.getSourceName());
				dataSource.setDescription(bean.getSourceDescription());
				dataSource.setAccessCode(bean.getAccessCode());
				dataSource.setPlatformTypeCode(bean.getPlatformTypeCode());
				dataSource.setSourceLogIndicator(bean.getSourceLogIndicator());
				dataSource.setStatus(status);
				
				// Add data source to list
				dataSources.add(dataSource);
			}
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		return dataSources;
	}
	
	/**
	 * Build a list of data sources from the data sources loaded into the form
	 * 
	 * @param form			Form holding the data source list
	 * @param session		Session of the current user
	 * @return				List of Data Source beans
	 */
	public static List<DataSourceBean> getDataSourcesFromForm( MIForm form, SessionBean session ) {
		List<DataSourceBean> dataSources = new ArrayList<DataSourceBean>();
		DBConnectionManager manager = DBConnectionManager.getInstance();
		
		String status = "";
		// Holding DATASOURCEADMIN skips the per-source access check below, but OLAP sources still
		// need the OLAP function.
		boolean isAdmin = session.getCurrRole().getAllFunctions().containsKey("DATASOURCEADMIN");
		Map<Integer, String> accessMap = session.getSourceAccessMap();
		boolean hasOLAP = session.getCurrRole().hasFunction("OLAP");
		
		
		for ( Map.Entry<Integer, ReportViewSourceBean> entry : form.getDataSourceList().entrySet() ) {
			Integer ipSource = entry.getKey();
			ReportViewSourceBean bean = entry.getValue();
			
			// Only sources of the org currently selected in the form are returned.
			if ( !bean.getIpOrg().equals(form.getIpOrg()) ) {
				continue;
			}
			
			// If the bean's source is an OLAP source, and the user doesn't have the OLAP role,
			// don't allow the user to see it in the list of sources
			if ( bean.isOlapSource() && !hasOLAP ) {
				continue;
			}
			
			// Users without the data source admin function only see sources they have
			// access to, other than read-only access
			if ( !isAdmin ) {
				if ( !accessMap.containsKey(ipSource) ) {
					continue;
				}
				// Access entries have the form "TYPE|LEVEL", and the pipe is escaped because split
				// takes a regex. For example, "ACCESSLEVEL|READ" hides the source, while any other
				// level keeps it.
				String value = accessMap.get(ipSource).toString();
				String[] split = value.split("\\|");
				if ( "ACCESSLEVEL".equals(split[0]) && "READ".equals(split[1]) ) {
					continue;
				}
			}
			
			// status is set on every branch, so no value carries over from the previous source.
			switch ( manager.getStatus(bean.getSourceId()) ) {
				case UNKNOWN: status = "UNKNOWN"; break;
				case UNAVAILABLE: status = "UNAVAILABLE"; break;
				default: status = "AVAILABLE"; break;
			}
			
			// Construct view source webservice bean
			DataSourceBean dataSource = new DataSourceBean();
			dataSource.setId(entry.getKey());
			dataSource.setIpOrg(bean.getIpOrg());
			dataSource.setName(bean.getSourceName());
			dataSource.setDescription(bean.getSourceDescription());
			dataSource.setAccessCode(bean.getAccessCode());
			dataSource.setPlatformTypeCode(bean.getPlatformTypeCode());
			dataSource.setSourceLogIndicator(bean.getSourceLogIndicator());
			dataSource.setStatus(status);
			
			// Add data source to list
			dataSources.add(dataSource);
		}
		
		return dataSources;
	}
	
	/**
	 * Get users from a {@link MIForm} that have been loaded via the Search User screen
	 * 
	 * @param form
	 * @return
	 */
	public static List<UserBean> getUsersFromForm( MIForm form ) throws ActionErrorsException {
		List<UserBean> users = new ArrayList<UserBean>();
		try {
			OrgCache cache = OrgCache.getInstance();
			int searchResultSize = form.getSearchResults() != null ? form.getSearchResults().size() : 0;
			
			// This returns one page of the form's search results, from pageStart for pageSize
			// rows, clipped to the result count. For example, pageStart 20 and pageSize 10 with 25
			// results gives indices 20 to 24, and pageStart past the end gives an empty list.
			for ( int i = 0; i < form.getPageSize(); i++ ) {
				int indx = form.getPageStart() + i;
				if ( indx >= searchResultSize ) {
					break;
				}
				
				PersonSearchBean searchBean = (PersonSearchBean) form.getSearchResults().get(indx);
				
				// Construct user webservice beans
				UserBean user = new UserBean();
				user.setId(searchBean.getIpPerson());
				// The index is the position in the form's search results, not in the returned
				// page.
				user.setIndex(indx);
				user.setFirstName(searchBean.getFirstName());
				user.setLastName(searchBean.getLastName());
				user.setFullName(searchBean.getFullName());
				user.setMiddleInitial(searchBean.getMiddleInitial());
				user.setEmail(searchBean.getEmailAddress());
				user.setRoleCode(searchBean.getRoleCode());
				user.setUserStatus(searchBean.getUserStatus());
				
				Map<String, String> map = new HashMap<String, String>();
				MIUserProcess.loadUserPreferences(null, searchBean.getIpPerson(), null, map);
				// Missing preferences come back as empty strings rather than null.
				if ( map.containsKey("JOBTITLE") ) {
					user.setJobTitle(map.get("JOBTITLE"));
				} else {
					user.setJobTitle("");
				}
				if ( map.containsKey("USERDESCRIPTION") ) {
					user.setDescription(map.get("USERDESCRIPTION"));
				} else {
					user.setDescription("");
				}
				
				users.add(user);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		
		return users;
	}
	
	/**
	 * Load a list of users for an organization
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static List<UserBean> getUsers( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		List<UserBean> users = new ArrayList<UserBean>();
		try {
			OrgCache cache = OrgCache.getInstance();
			dba = new DBAction();
			
			// Load user infos
			PersonManager pm          = new PersonManager();
			StaffMemberRoleManager smr = new StaffMemberRoleManager();
		    ArrayList result = pm.yfListUsers( dba, ipOrg, null, 0, false );
		    
		    // Load user's roles
		    SublistIterator subIter = new SublistIterator( result, 50 );
			List subList = null;
	        while( subIter.hasNext() ) {
	        	subList = subIter.next();
	        	smr.loadUserRoles(dba, ipOrg, subList);
	        }
	        
			// Build users
			for ( int i = 0; i < result.size(); i++ ) {
				PersonSearchBean searchBean = (PersonSearchBean) result.get(i);
				
				UserBean user = new UserBean();
				user.setId(searchBean.getIpPerson());
				user.setFirstName(searchBean.getFirstName());
				user.setLastName(searchBean.getLastName());
				user.setEmail(searchBean.getEmailAddress());
				user.setRoleCode(searchBean.getRoleCode());
				user.setFullName(searchBean.getFullName());
				
				Map<String, String> map = new HashMap<String, String>();
				MIUserProcess.loadUserPreferences(dba, searchBean.getIpPerson(), null, map);
				if ( map.containsKey("JOBTITLE") ) {
					user.setJobTitle(map.get("JOBTITLE"));
				} else {
					user.setJobTitle("");
				}
				if ( map.containsKey("USERDESCRIPTION") ) {
					user.setDescription(map.get("USERDESCRIPTION"));
				} else {
					user.setDescription("");
				}
				
				users.add(user);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		return users;
	}
	
	/**
	 * Save the user's roles
	 * 
	 * @param ipOrg
	 * @param ipPrimaryOrg
	 * @param user
	 */
	public static void saveUser( Integer ipOrg, Integer ipPrimaryOrg, UserBean user ) throws ActionErrorsException {
		DBAction dba = null;
		
		// Save the user's role
		ActionErrors errors = MIAdminProcess.changeUserRole(null, ipOrg, ipPrimaryOrg, user.getId(), user.getRoleCode());
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		return;
	}
	
	/**
	 * Get a list of the roles within an organization
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static List<RoleBean> getRoles( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		List<RoleBean> roles = new ArrayList<RoleBean>();
		try {
			OrgCache cache = OrgCache.getInstance();
			dba = new DBAction();
			
			OrgRoleManager orm = new OrgRoleManager();
			StaffMemberRoleManager smm = new StaffMemberRoleManager();
			
			// Get the list of members for each role
			Map<String, Integer> map = smm.selectCurrentRoleCount(dba, ipOrg);
			
			// Build the list of roles
			ArrayList<OrgRoleBean> result = orm.selectOrgRoles(dba, ipOrg);
			for ( int i = 0; i < result.size(); i++ ) {
				OrgRoleBean roleBean = result.get(i);
				
				RoleBean bean = new RoleBean();
				Integer memberCount = 0;
				
				bean.setCode(roleBean.getRoleCode());
				bean.setName(cache.getOrgRefCodeDesc(ipOrg, "ROLE", roleBean.getRoleCode()));
				// A null flag counts as false.
				bean.setIsDefault(roleBean.getDefaultFlag() != null && roleBean.getDefaultFlag() ? true : false);
				bean.setIsGuest(roleBean.getGuestFlag() != null && roleBean.getGuestFlag() ? true : false);
				// Roles with no current members are reported with 0 rather than left unset.
				if ( map.containsKey(roleBean.getRoleCode()) ) {
					memberCount = map.get(roleBean.getRoleCode());
				}
				bean.setMembersCount(memberCount);
				
				roles.add(bean);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return roles;
	}
	
	/**
	 * Get a list of roles that have already been loaded via the Edit Role screen
	 * 
	 * @param form
	 * @return
	 */
	public static List<RoleBean> getRolesFromForm( MIForm form ) throws ActionErrorsException {
		DBAction dba = null;
		
		List<RoleBean> roles = new ArrayList<RoleBean>();
		try {
			dba = new DBAction();
			OrgCache cache = OrgCache.getInstance();
			StaffMemberRoleManager smm = new StaffMemberRoleManager();
			
			// Get the list of members for each role
			Map<String, Integer> map = null;
			// A client org that differs from the primary org gets per-client member counts.
			// Otherwise the counts come from the primary org.
			if ( form.getIpOrg() != null && !form.getIpOrg().equals(form.getIpPrimaryOrg()) ) {
				map = smm.selectCurrentRoleCountPerClient(dba, form.getIpOrg());
			} else {
				map = smm.selectCurrentRoleCount(dba, form.getIpPrimaryOrg());
			}
			
			// Is there a default and owner which is the service?
			boolean isDefaultAndOwnerService = false;
			for ( OrgRoleBean role : form.getOrgRoleList() ) {
				boolean isDefault = role.getDefaultFlag() != null && role.getDefaultFlag() ? true : false;
				boolean isOwner   = role.getIpOwner() != null && role.getIpOwner().equals(form.getIpOrg()) ? true : false;
				
				if ( isDefault && isOwner ) {
					isDefaultAndOwnerService = true;
					break;
				}
			}
			
			// Build the list of roles
			for ( int i = 0; i < form.getOrgRoleList().size(); i++ ) {
				OrgRoleBean roleBean = form.getOrgRoleList().get(i);
				
				RoleBean bean = new RoleBean();
				Integer memberCount = 0;
				
				// The index is the role's position in the form's role list, which lets the caller
				// refer back to that row.
				bean.setIndex(i);
				bean.setCode(roleBean.getRoleCode());
				bean.setName(cache.getOrgRefCodeDesc(roleBean.getIpOrg(), "ROLE", roleBean.getRoleCode()));
				bean.setIsDefault(roleBean.getDefaultFlag() != null && roleBean.getDefaultFlag() ? true : false);
				if ( bean.getIsDefault() && isDefaultAndOwnerService ) {
					//Get the owner of the roles
					if ( roleBean.getIpOwner() != null && !roleBean.getIpOwner().equals(form.getIpOrg()) ) {
						//This role was created by Subscriber (not by service) so revert the default check back to false
						bean.setIsDefault(false);
					}
				}
				
				bean.setIsGuest(roleBean.getGuestFlag() != null && roleBean.getGuestFlag() ? true : false);
				if ( map.containsKey(roleBean.getRoleCode()) ) {
					memberCount = map.get(roleBean.getRoleCode());
				}
				bean.setMembersCount(memberCount);
				// Only roles owned by the org in the form can be edited or deleted. Every role can
				// be cloned.
				bean.setIsEditable(form.getIpOrg().equals(roleBean.getIpOwner()));
				bean.setIsDeletable(form.getIpOrg().equals(roleBean.getIpOwner()));
				bean.setIsCloneable(true);
				
				roles.add(bean);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return roles;
	}
	
	/**
	 * Get a list of all User Groups for an organization
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static List<GroupBean> getGroups( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		List<GroupBean> groups = new ArrayList<GroupBean>();
		try {
			dba = new DBAction();
			
			AccessGroupManager agManager = new AccessGroupManager();
			AccessGroupFlatManager afManager = new AccessGroupFlatManager();
			
			boolean activeGroups = true;
			ArrayList<AccessGroupBean> groupBeans = agManager.selectAccessGroups(dba, ipOrg, null, null, null);
			
			// Load the members for each group
			Map<Integer, Integer> groupMembers = new HashMap<Integer, Integer>();
			for ( AccessGroupBean groupBean : groupBeans ) {
				// Member counts include only active group members.
				ArrayList<AccessGroupFlatBean> members = afManager.selectAccessGroupPeople(dba, groupBean.getAccessGroupId(), activeGroups, true);				
				groupMembers.put(groupBean.getAccessGroupId(), new Integer(members.size()));
			}
			
			Object[] listForSort = groupBeans.toArray();
			UtilComparator comparator = new UtilComparator(new String[] { "ShortDescription", "LongDescription" });
			comparator.setCaseSensitive(false);
			UtilArray.sortArray(listForSort, comparator);
			
			// Create a GroupBean for each AccessGroupBean
			for ( Object sortedGroup : listForSort ) {
				AccessGroupBean groupBean = (AccessGroupBean) sortedGroup;
				GroupBean group = new GroupBean();
				group.setId(groupBean.getAccessGroupId());
				group.setName(groupBean.getShortDescription());
				group.setDescription(groupBean.getLongDescription());
				group.setStatus(groupBean.getStatusCode());
				group.setAccessCode(groupBean.getGroupTypeCode());
				group.setMemberCount(groupMembers.get(groupBean.getAccessGroupId()));
				
				groups.add(group);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return groups;
	}
	
	/**
	 * Get the User Groups that have already been loaded into the form
	 * 
	 * @param form
	 * @return
	 */
	public static List<GroupBean> getGroupsFromForm( MIForm form ) throws ActionErrorsException {
		List<GroupBean> groups = new ArrayList<GroupBean>();
		
		Map<Integer, Integer> memberCountMap = form.getGroupMembers();
		
		// Create a GroupBean for each AccessGroupBean
		for ( int i = 0; i < form.getGroups().size(); i++ ) {
			AccessGroupBean groupBean = form.getGroups().get(i);
			
			GroupBean group = new GroupBean();
			group.setId(groupBean.getAccessGroupId());
			group.setName(groupBean.getShortDescription());
			group.setDescription(groupBean.getLongDescription());
			group.setStatus(groupBean.getStatusCode()); 
			group.setAccessCode(groupBean.getGroupTypeCode());
			// A group missing from the form's member-count map gets a null count, not 0.
			group.setMemberCount(memberCountMap.get(groupBean.getAccessGroupId()));
			group.setIndex(i);
			
			groups.add(group);
		}
		
		return groups;
	}
	
	/**
	 * Get a list of users that are in a UserGroup
	 * 
	 * @param ipOrg
	 * @param ipGroup
	 * @return
	 */
	public static ArrayList<PersonSearchBean> getGroupMembers( Integer ipOrg, Integer ipGroup ) throws ActionErrorsException {
		ActionErrors errors 				 = null;
		DBAction dba                         = null;
		ArrayList<PersonBean> entirePersons  = new ArrayList<PersonBean>();
		
		ArrayList<PersonSearchBean> users    = new ArrayList<PersonSearchBean>();
		
		//Get the entire list of person's from this group
		errors = MIAdminProcess.loadEveryUserInGroup(null, null, ipGroup, entirePersons);
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		//Build users
		for ( PersonBean pBean : entirePersons ) {
			users.add(new PersonSearchBean(pBean));
		}
		
		dba = new DBAction();
		StaffMemberRoleManager smr = new StaffMemberRoleManager();
		// Role codes are loaded per sublist of at most 50 people, using the same connection
		// throughout. It is disconnected in the finally block.
		SublistIterator subIter = new SublistIterator( users, 50 );
		try {
			List subList = null;
	        while( subIter.hasNext() ) {
	        	subList = subIter.next();
	        	smr.loadUserRoles(dba, ipOrg, subList);
	        }
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return users;
	}
	
	/**
	 * Get report categories from the Content Management table
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static List<ContentCategoryBean> getContentCategories( Integer ipOrg ) throws ActionErrorsException {
		ActionErrors errors	= null;
		DBAction dba        = null;
		
		ArrayList<ContentCategoryBean> categories = new ArrayList<ContentCategoryBean>();
		try {
			dba = new DBAction();
			
			// Load content overviews for this org
			ContentManagementManager cMgr = new ContentManagementManager();
			ArrayList<ContentManagementBean> contentList = cMgr.selectContentManagements(dba, ipOrg);
			
			OrgCache cache = OrgCache.getInstance();
			
			// For draft sections
			String orgDraftRptList = cache.getOrgParm(ipOrg, "DRAFTSTORAGE");
			
			HashMap<String, ContentCategoryBean> catMap     = new HashMap<String, ContentCategoryBean>();
			HashMap<String, ArrayList<ContentCategoryBean>> subCatMap = new HashMap<String, ArrayList<ContentCategoryBean>>();
			
			for ( ContentManagementBean mgmtBean : contentList ) {				
				ContentCategoryBean category = new ContentCategoryBean();
				category.setId(mgmtBean.getContentManagementId());
				category.setStatusCode(mgmtBean.getStatusCode());
				
				// A row whose content code is INDEX is the category for its content type code.
				// Every other row is a subcategory of that category.
				if ( "INDEX".equals(mgmtBean.getContentCode()) ) {
					//This 'content' is the category
					category.setName(cache.getOrgRefCodeDesc(mgmtBean.getIpOrg(), "RPTCATEGORY", mgmtBean.getContentTypeCode()));
					catMap.put(mgmtBean.getContentTypeCode(), category);
				} else {
					//This 'content' is the subcategory
					category.setName(cache.getOrgRefCodeDesc(mgmtBean.getIpOrg(), "RPTSUBCATEGORY", mgmtBean.getContentCode()));
					category.setLoginAccessCode(mgmtBean.getLoginAccessCode());
					// A subcategory is marked as draft when its content code equals the org's
					// DRAFTSTORAGE parameter. It is never marked when that parameter is unset.
					category.setIsDraft(orgDraftRptList != null && orgDraftRptList.equals(mgmtBean.getContentCode()));
					
					category.setRequiresExpert(mgmtBean.requiresExpert());
					
					if ( subCatMap.get(mgmtBean.getContentTypeCode()) == null ) {
						subCatMap.put(mgmtBean.getContentTypeCode(), new ArrayList<ContentCategoryBean>());
					}
					subCatMap.get(mgmtBean.getContentTypeCode()).add(category);
				}
			}
			
			// Add all subcategories to the categories
			for ( Map.Entry<String, ArrayList<ContentCategoryBean>> entry : subCatMap.entrySet() ) {
				// Add the list of subcategories to the category
				if ( catMap.get(entry.getKey()) != null ) {
					catMap.get(entry.getKey()).setSubcategories(entry.getValue());
				}
			}
			
			// Get the array of category beans
			categories = new ArrayList<ContentCategoryBean>(catMap.values());
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return categories;
	}
	
	/**
	 * Get report categories from MIForm (not from the database)
	 * 
	 * @param form
	 * @return
	 */
	public static List<ContentCategoryBean> getContentCategoriesFromForm( MIForm form) throws ActionErrorsException {
		DBAction dba = null;
		
		try {
			OrgCache cache = OrgCache.getInstance();
			
			// For draft sections
			String orgDraftRptList = cache.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE");
			
			HashMap<String, ContentCategoryBean> catMap     = new HashMap<String, ContentCategoryBean>();
			HashMap<String, ArrayList<ContentCategoryBean>> subCatMap = new HashMap<String, ArrayList<ContentCategoryBean>>();
			
			for ( int i = 0; i < form.getCategories().size(); i++ ) {
				ContentManagementBean mgmtBean = form.getCategories().get(i);
				ContentCategoryBean category = new ContentCategoryBean();
				category.setId(mgmtBean.getContentManagementId());
				category.setCategory(mgmtBean.getContentTypeCode());
				category.setSubCategory(mgmtBean.getContentCode());
				// The index is the row's position in the form's category list, so the caller can
				// refer back to that entry.
				category.setIndex(i); // Index on form category list
				category.setStatusCode(mgmtBean.getStatusCode());
				
				
				if ( "INDEX".equals(mgmtBean.getContentCode()) ) {
					RefCodeUtilBean rrcBean = cache.getOrgRefCode(
					        mgmtBean.getIpOrg(),
					        "RPTCATEGORY",
					        mgmtBean.getContentTypeCode());
					// Rows with no matching org ref code are logged at debug level and left out.
					if ( rrcBean == null ) {
						logger.debug("OrgRefCode not found: " + mgmtBean.getContentTypeCode() + ", " + mgmtBean.getContentCode());
					} else {
						//This 'content' is the category
						category.setName(rrcBean.getValue3());
						category.setSortOrder(rrcBean.getSortOrder());
						catMap.put(mgmtBean.getContentTypeCode(), category);
					}
				} else {
					//This 'content' is the subcategory
					RefCodeUtilBean rrcBean = cache.getOrgRefCode(
					        mgmtBean.getIpOrg(),
					        "RPTSUBCATEGORY",
					        mgmtBean.getContentCode());
					if ( rrcBean == null ) {
						logger.debug("OrgRefCode not found: " + mgmtBean.getContentTypeCode() + ", " + mgmtBean.getContentCode());
					} else {
						category.setName(rrcBean.getValue3());
						category.setSortOrder(rrcBean.getSortOrder());
						category.setLoginAccessCode(mgmtBean.getLoginAccessCode());
						category.setIsDraft(orgDraftRptList != null && orgDraftRptList.equals(mgmtBean.getContentCode()));
						category.setRequiresExpert(mgmtBean.requiresExpert());

						if ( subCatMap.get(mgmtBean.getContentTypeCode()) == null ) {
							subCatMap.put(mgmtBean.getContentTypeCode(), new ArrayList<ContentCategoryBean>());
						}
						subCatMap.get(mgmtBean.getContentTypeCode()).add(category);
					}
				}
			}
			
			// Add all subcategories to the categories
			for ( Map.Entry<String, ArrayList<ContentCategoryBean>> entry : subCatMap.entrySet() ) {
				// Add the list of subcategories to the category
				if ( catMap.get(entry.getKey()) != null ) {
					catMap.get(entry.getKey()).setSubcategories(entry.getValue());
				} else {
					logger.warn("Error: " + entry.getKey() + " does not exist");
				}
			}
			
			// Get the array of category beans
			return new ArrayList<ContentCategoryBean>(catMap.values());
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
	}
	
	/**
	 * Get all views associated with a mi technology service
	 * 
	 * @param ipOrg
	 * @param ipPrimaryOrg
	 * @return
	 */
	public static List<ViewBean> getViews( Integer ipOrg, Integer ipPrimaryOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		List<ViewBean> views = new ArrayList<ViewBean>();
		try {
			dba = new DBAction();
			
			ReportViewSourceManager reportViewSourceManager = new ReportViewSourceManager();
			ReportViewManager reportViewManager           = new ReportViewManager();
			
			// Get all view sources
			Map<Integer, ReportViewSourceBean> srcMap = reportViewSourceManager.selectAllReportViewSources(dba, ipOrg, ipPrimaryOrg);
			OrgCache cache = OrgCache.getInstance();
			
			//For each reporting view source, get all views for that source
			for ( Map.Entry<Integer, ReportViewSourceBean> entry : srcMap.entrySet() ) {
				ReportViewSourceBean vsBean = entry.getValue();
				
				//Exclude JDBC-LOAD report view sources
				if ( "JDBC-LOAD".equals(vsBean.getConnectionMethodCode()) ) {
					continue;
				}
				
				ArrayList<ReportViewBean> viewBeans = reportViewManager.selectReportViews(dba, vsBean.getSourceId());
				
				//For each view in this source (add not sorted)
				for ( ReportViewBean viewBean : viewBeans ) {
					ViewBean view = new ViewBean();
					view.setId(viewBean.getViewId());
					view.setSourceId(viewBean.getSourceId());
					view.setSourceIpOrg(vsBean.getIpOrg());
					view.setAccessCode(viewBean.getAccessCode());
					view.setName(viewBean.getViewDescription());
					view.setTypeCode(viewBean.getViewTypeCode());
					view.setDescription(viewBean.getBusinessDescription());
					view.setCategoryCode(viewBean.getCategoryCode());
					// Category names are resolved against the primary org's VIEWCATEGORY codes,
					// even for views from another org's source.
					view.setCategoryName(cache.getOrgRefCodeDesc(ipPrimaryOrg, "VIEWCATEGORY", viewBean.getCategoryCode()));
					view.setSourceName(vsBean.getSourceName());
					
					views.add(view);
				}
			}
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		return views;
	}

	/**
	 * Get views from MIForm <br> Note: these are views for ONE client
	 * 
	 * @param form
	 * @return List of views
	 */
	public static List<ViewBean> getViewsFromForm( MIForm form, SessionBean bean ) throws ActionErrorsException {
		List<ViewBean> views = new ArrayList<ViewBean>();
		try {
			OrgCache cache       = OrgCache.getInstance();
			Map<Integer, ReportViewSourceBean> srcMap     = form.getDataSourceList();
			
			Map<Integer, ReportViewBean> originalReportsWithClones = new HashMap<Integer, ReportViewBean>();
			List<ReportViewBean> draftReportViews = new ArrayList<ReportViewBean>();
			
			// iterate through the views and build a map of cloned report views
			for ( ReportViewBean rvBean : form.getReportViewList() ) {
				if ( rvBean.getSourceId() == null ) {
					continue;
				}
				ReportViewSourceBean rvs = srcMap.get(rvBean.getSourceId());
				// Views without a source, with a source not loaded in the form, or with a source
				// belonging to another org are skipped in both passes.
				if ( rvs == null || !rvs.getIpOrg().equals(form.getIpOrg()) ) {
					continue;
				}
				
				// pull out cloned reports
				if ( "DRAFT".equals(rvBean.getViewStatusCode()) &&
					 rvBean.getParentViewId() != null &&
					 !Const.ZERO.equals(rvBean.getParentViewId()) ) {
					// add the report view bean to a map with the original report ID as the key
					originalReportsWithClones.put(rvBean.getParentViewId(), rvBean);
				}
			}
			
			// iterate through all views checking for draft reports created by another user
			for ( ReportViewBean rvBean : form.getReportViewList() ) {
				if ( rvBean.getSourceId() == null ) {
					continue;
				}
				ReportViewSourceBean rvs = srcMap.get(rvBean.getSourceId());
				if ( rvs == null || !rvs.getIpOrg().equals(form.getIpOrg()) ) {
					continue;
				}
				
				// pull out views that should not appear in the list
				if ( "DRAFT".equals(rvBean.getViewStatusCode()) &&
					 !bean.getPrsnBean().getIpPerson().equals(rvBean.getIpLastModifier()) &&
					 !bean.hasFunction("DRAFTVIEWS")
					 ) {
					// only draft views created by the current user and views they can read should display
					continue;
				}
				
				// do not add spreadsheet views to this list
				if ( "SPREADSHEET".equals(rvBean.getViewTypeCode()) ) {
					continue;
				}
				
				// do not add reports user DOES NOT have permission for
				if ( "REPORT".equals(rvBean.getViewTypeCode()) &&
					 !bean.hasRVAccess(rvBean.getViewId(), "READ")) {
					continue;
				}
				
				draftReportViews.add(rvBean);
			}
			
			// Build the views to add to the list
			for ( ReportViewBean rvBean : draftReportViews ) {
				ReportViewSourceBean rvs = srcMap.get(rvBean.getSourceId());
				ViewBean view = new ViewBean();
				view.setId(rvBean.getViewId());
				view.setSourceId(rvBean.getSourceId());
				view.setSourceIpOrg(rvs.getIpOrg()); 
				view.setAccessCode(rvBean.getAccessCode());
				view.setName(rvBean.getViewDescription());
				view.setTypeCode(rvBean.getViewTypeCode());
				view.setDescription(rvBean.getBusinessDescription());
				view.setCategoryCode(rvBean.getCategoryCode());
				// Views of type REPORT share one fixed category label instead of an org
				// VIEWCATEGORY description. They cannot be edited or copied here.
				if ( "REPORT".equals(rvBean.getViewTypeCode()) ) {
					view.setCategoryName(UtilString.getResourceString("mi.text.report.assource.view.category.name"));
				} else {
					//Get the category code
					view.setCategoryName(cache.getOrgRefCodeDesc(form.getIpOrg(), "VIEWCATEGORY", rvBean.getCategoryCode()));
				}
				view.setSourceName(rvs.getSourceName());
				
				// set report specific fields
				view.setStatusCode(rvBean.getViewStatusCode());
				view.setCached(rvBean.isCached());
				view.setEditable(!"REPORT".equals(rvBean.getViewTypeCode()));
				view.setDeletable(true);
				view.setCopyable(!"REPORT".equals(rvBean.getViewTypeCode()));
				// A view is flagged as cloned when some draft in this org names it as its parent.
				view.setCloned(originalReportsWithClones.get(rvBean.getViewId()) != null);
				// The modifier's name is filled in only for views last changed by someone else, so
				// an unset name means the current user.
				if ( !bean.getPrsnBean().getIpPerson().equals(rvBean.getIpLastModifier()) ) {
					String viewName = form.getNameMap().get(rvBean.getViewId());
					// add the other user's name
					view.setLastModifierName(form.getNameMap().get(rvBean.getIpLastModifier()));
				}
				
				// finally add the ViewBean
				views.add(view);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		return views;
	}
	
	/**
	 * Get all field categories for an organization
	 * 
	 * @param ipOrg
	 * @return List of FieldCategoryBeans for the service
	 */
	public static ArrayList<FieldCategoryBean> getFieldCategories( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		ArrayList<FieldCategoryBean> fieldCategories = new ArrayList<FieldCategoryBean>();
		try {
			dba = new DBAction();
			
			// Load all field categories for this org
			OrgReferenceCodeManager omgr = new OrgReferenceCodeManager();
			ArrayList<OrgReferenceCodeComboBean> fCatList = omgr.selectOrgReferenceCodeCombo(dba, ipOrg, null, "FIELDCATEGORY", null, true, null);
			
			// Loop through returned field categories list and create FieldCategoryBean for webservice
			for ( OrgReferenceCodeComboBean rcBean : fCatList ) {
				FieldCategoryBean category = new FieldCategoryBean();
				
				category.setName(rcBean.getShortDescription());
				category.setSortOrder(rcBean.getScreenSortOrder());
				category.setRefType("FIELDCATEGORY");
				category.setRefCode(rcBean.getRefCode());
				category.setRefVersion(rcBean.getRefVersion());
				
				fieldCategories.add(category);
			}
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return fieldCategories;
	}
	
	/**
	 * Get a field category along with its usage per view category
	 * 
	 * 
	 * @param ipOrg
	 * @param refCode
	 * @return FieldCategoryBean
	 */
	public static FieldCategoryBean getFieldCategory( Integer ipOrg, String refCode ) throws ActionErrorsException {
		DBAction dba = null;
		
		FieldCategoryBean category = new FieldCategoryBean();
		try {
			dba = new DBAction();
			OrgCache cache = OrgCache.getInstance();
			
			// Load the field category for this org. Keep in mind only a single organization is used
			// in the reference code manager parameters
			OrgReferenceCodeManager omgr = new OrgReferenceCodeManager();
			ArrayList<OrgReferenceCodeComboBean> fCatList = omgr.selectOrgReferenceCodeCombo(dba, ipOrg, refCode, "FIELDCATEGORY", null, true, null);
			// An unknown refCode gives an empty list. get(0) then throws, and that is reported as
			// a load error.
			OrgReferenceCodeComboBean rcBean = fCatList.get(0);
			
			
			// Populate the FieldCategoryBean for the webservice
			category.setName(cache.getOrgRefCodeDesc(ipOrg, "FIELDCATEGORY", rcBean.getRefCode()));
			category.setSortOrder(rcBean.getScreenSortOrder());
			category.setRefType("FIELDCATEGORY");
			category.setRefCode(rcBean.getRefCode());
			category.setRefVersion(rcBean.getRefVersion());
			
			// Get all view categories related to this field category
			ArrayList<RefCodeUtilBean> viewCategories = cache.getOrgRltshpListByChild(ipOrg, "PRIMARY", "VIEWCATEGORY", "FIELDCATEGORY", category.getRefCode());
			
			Map<String, Integer> usageMap = new HashMap<String, Integer>();
			
			// Get usage count for each view category the field category belongs to
			int usageCount = 0;
			ReportFieldTemplateManager ftm = new ReportFieldTemplateManager();
			for ( RefCodeUtilBean vc : viewCategories ) {
				// The count is reset for each view category, so each map entry is that category's
				// own template count. A null template list counts as 0.
				usageCount         = 0;
				// Get the list of ReportFieldTemplateBeans
				List<com.brinorix.mi.data.ReportFieldTemplateBean> codeList = ftm.getReportFieldTemplates(dba, category.getRefCode(), vc.getValue2());
				if ( codeList != null ) {
					usageCount = codeList.size();
				}
				
				//Add usage count of this view category refcode
				usageMap.put(vc.getValue2() + "|" + vc.getValue3(), usageCount);
			}
			category.setUsage(usageMap);
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return category;
	}
	
	/**
	 * Delete a field category
	 * 
	 * @param ipOrg
	 * @param refCode
	 */
	public static void deleteFieldCategory( Integer ipOrg, String refCode ) throws ActionErrorsException {
		DBAction dba = null;
		
		try {
			dba = new DBAction();
			
			OrgCache cache = OrgCache.getInstance();
			
			// Deleting a field category from web service will delete all report field templates related to the field category			
			ArrayList<RefCodeUtilBean> viewCategories = cache.getOrgRltshpListByChild(ipOrg, "PRIMARY", "VIEWCATEGORY", "FIELDCATEGORY", refCode);
			
			ReportFieldTemplateManager rftmng = new ReportFieldTemplateManager();
			for ( RefCodeUtilBean vc : viewCategories ) {
				// Get the list of ReportFieldTemplateBeans
				List<com.brinorix.mi.data.ReportFieldTemplateBean> codeList = rftmng.getReportFieldTemplates(dba, refCode, vc.getValue2());
				
				//For each ReportFieldTemplate, delete it
				for ( ReportFieldTemplateBean rfTemplate : codeList ) {
					rftmng.deleteReportFieldTemplate(dba, rfTemplate);
				}
			}
			
			//Now that all the report field templates have been removed, delete the category itself
			OrgRefCodeProcess.deleteOrgRefCode(dba, ipOrg, "FIELDCATEGORY", refCode);
			// The cache is refreshed through the uncommitted connection before the commit.
			OrgCache.getInstance().refreshCache(dba, OrgCache.CacheType.REFCODE);

			dba.commit();
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return;
	}
	
	/**
	 * Get all view categories
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static ArrayList<ViewCategoryBean> getViewCategories( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		ArrayList<ViewCategoryBean> viewCategories = new ArrayList<ViewCategoryBean>();
		ArrayList<OrgReferenceCodeComboBean> orgRff = new ArrayList<OrgReferenceCodeComboBean>();
		HashMap<String, ViewCategoryBean> changeRefcodeToViewCat = new HashMap<String, ViewCategoryBean>();
		
		String OBJECT_TYPECODE = "VIEWCATEGORY";
		try {
			dba = new DBAction();
			
			// Get the list of view categories for this org
			OrgReferenceCodeManager omgr = new OrgReferenceCodeManager();
			
			ViewCategoryBean vCatgry = null;
			FieldCategoryBean fCatgry = null;
			
			orgRff = omgr.selectOrgReferenceCodeCombo(dba, ipOrg, null, OBJECT_TYPECODE, null, true, null);
			OrgCache cache = OrgCache.getInstance();
			ArrayList<RefCodeUtilBean> fCatList = null;
			// Populate OrgReference Code Relations
			for ( OrgReferenceCodeComboBean rcBean : orgRff ) {
				// For each viewcategory, create a ViewCategoryBean
				vCatgry = new ViewCategoryBean();
				vCatgry.setName(rcBean.getShortDescription());
				vCatgry.setSortOrder(rcBean.getScreenSortOrder());
				vCatgry.setRefType(OBJECT_TYPECODE);
				vCatgry.setRefCode(rcBean.getRefCode());
				vCatgry.setRefVersion(rcBean.getRefVersion());
				
				// Get the list of field categories for this viewcategory
				ArrayList<FieldCategoryBean> fieldCategories = new ArrayList<FieldCategoryBean>();
				fCatList = cache.getOrgRltshpList(ipOrg, "PRIMARY", "VIEWCATEGORY", rcBean.getRefCode(), "FIELDCATEGORY");
				for ( RefCodeUtilBean fCatBean : fCatList ) {
					fCatgry = new FieldCategoryBean();
					// These field category beans carry only the ref code, with no name or sort
					// order.
					fCatgry.setRefCode(fCatBean.getValue2());
					fieldCategories.add(fCatgry);
				}
				
				//Add all FieldCategories for this viewcategory
				vCatgry.setFieldCategories(fieldCategories);
				// The map is keyed by ref code, so a code returned more than once keeps only its
				// last row. The output order is the map's, not the screen sort order.
				changeRefcodeToViewCat.put(rcBean.getRefCode(), vCatgry);
			}
			viewCategories.addAll(changeRefcodeToViewCat.values());
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		return viewCategories;
	}
	
	/**
	 * Create a view category
	 * 
	 * 
	 * @param ipOrg
	 * @param viewCategory
	 * @return
	 */
	public static ViewCategoryBean createViewCategory( Integer ipOrg, ViewCategoryBean viewCategory ) throws ActionErrorsException {
		ActionErrors errors = null;
		OrgCache cache = null;
		
		try {
			cache = OrgCache.getInstance();
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		
		//Load the set of view categories for this org
		cache.getOrgRefCodes(ipOrg, "VIEWCATEGORY");
		
		//Create new view category
		RefCodeForm rcForm = new RefCodeForm();
		// saveViewCat receives the name for both descriptions. It writes the generated ref code
		// into rcForm, which is read back just below.
		errors = OrgRefCodeProcess.saveViewCat(rcForm, ipOrg, viewCategory.getName(), viewCategory.getName(), "VIEWCATEGORY");
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		//Build view category bean for response
		viewCategory.setFieldCategories(new ArrayList<FieldCategoryBean>());
		viewCategory.setRefCode(rcForm.getRefCodeKey());
		viewCategory.setRefType("VIEWCATEGORY");
		// The version and sort order are set on the response as fixed values and are not read back
		// from storage.
		viewCategory.setRefVersion("001_000");
		viewCategory.setSortOrder(0);
		
		return viewCategory;
	}
	
	/**
	 * Save the field categories of a view category
	 * 
	 * 
	 * @param ipOrg
	 * @param viewCategory
	 */
	public static ViewCategoryBean saveViewCategory( Integer ipOrg, ViewCategoryBean viewCategory ) throws ActionErrorsException {
		DBAction dba = null;
		OrgCache cache = null;
		
		try {
			dba = new DBAction();
			
			cache = OrgCache.getInstance();
			
			String parentCode = viewCategory.getRefCode();
			
			// Get the list of existing relationships for field categories under this view category
			Map<String, FieldCategoryBean> fieldCategoryMap = new HashMap<String, FieldCategoryBean>();
			ArrayList<RefCodeUtilBean> relationList = cache.getOrgRltshpList(ipOrg, "PRIMARY", "VIEWCATEGORY", parentCode, "FIELDCATEGORY");
			for ( RefCodeUtilBean relBean : relationList ) {
				FieldCategoryBean fBean = new FieldCategoryBean();
				fBean.setName(relBean.getValue3());
				fBean.setRefType("FIELDCATEGORY");
				fBean.setRefCode(relBean.getValue2());
				
				fieldCategoryMap.put(fBean.getRefCode(), fBean);
			}
			
			// Determine which field categories should be created
			ArrayList<FieldCategoryBean> addedFieldCategories = (ArrayList<FieldCategoryBean>) viewCategory.getFieldCategories().clone();
			Iterator<FieldCategoryBean> iter = addedFieldCategories.iterator();
			while ( iter.hasNext() ) {
				FieldCategoryBean fBean = iter.next();
				
				// If the field category is already associated to this view category, remove it from the list of
				// categories to add
				if ( fieldCategoryMap.containsKey(fBean.getRefCode()) ) {
					iter.remove();
				}
				
				//remove this field category from the list, regardless of whether going to be added or not
				fieldCategoryMap.remove(fBean.getRefCode());
			}
			
			// The remaining field categories in the map need to be considered whether or not they
			// can be removed based on the usage counts
			ArrayList<FieldCategoryBean> removedFieldCategories = new ArrayList<FieldCategoryBean>(fieldCategoryMap.values());
			
			// Create relationships for all added field categories
			for ( FieldCategoryBean fBean : addedFieldCategories ) {
				OrgRefCodeProcess.createOrgRltshp(dba, ipOrg, "PRIMARY", "VIEWCATEGORY", viewCategory.getRefCode(), "FIELDCATEGORY", fBean.getRefCode());
			}
			
			// Now remove any field categories based on the usage counts
			ArrayList<ReportViewBean> views = new ReportViewManager().getViewsInViewCategory(dba, viewCategory.getRefCode());
			ReportFieldTemplateManager templateManager = new ReportFieldTemplateManager();
			
			Iterator<FieldCategoryBean> iter2 = removedFieldCategories.iterator();
			while ( iter2.hasNext() ) {
				FieldCategoryBean fBean = iter2.next();
				
				// If any views in the view category that the field category is associated with
				// have field templates then don't remove it
				Boolean hasTemplates = false;
				for ( ReportViewBean view : views ) {
					List<ReportFieldTemplateBean> fieldTemplates = null; 
					try {
						fieldTemplates = templateManager.getReportFieldTemplates(dba, fBean.getRefCode(), view.getViewId());
					} catch ( Exception e ) {
						fieldTemplates = new ArrayList<ReportFieldTemplateBean>();
					}
					
					if ( fieldTemplates != null && !fieldTemplates.isEmpty() ) {
						hasTemplates = true;
						break;
					}
				}
				
				//Field category not used - so remove the relationship with the view category
				if ( !hasTemplates ) {
					OrgRefCodeProcess.removeOrgRltshp(dba, ipOrg, "PRIMARY", "VIEWCATEGORY", viewCategory.getRefCode(), "FIELDCATEGORY", fBean.getRefCode());
					iter2.remove();
				}				
			}
			
			// Commit the transaction
			dba.commit();
			
			// Refresh the reference codes in the cache
			cache.refreshCache(null, OrgCache.CacheType.REFCODE);
			
			
			// Refetch the updated list of field categories from the cache
			viewCategory.getFieldCategories().clear();
			
			// The response is rebuilt from the cache, so it includes the links that were kept
			// because they are in use, not just the ones the caller asked for.
			ArrayList<RefCodeUtilBean> relations = cache.getOrgRltshpList(ipOrg, "PRIMARY", "VIEWCATEGORY", viewCategory.getRefCode(), "FIELDCATEGORY");
			for ( RefCodeUtilBean rel : relations ) {
				FieldCategoryBean catBean = new FieldCategoryBean();
				catBean.setName(rel.getValue3());
				catBean.setRefType("FIELDCATEGORY");
				catBean.setRefCode(rel.getValue2());
				
				viewCategory.getFieldCategories().add(catBean);
			}
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return viewCategory;
	}
	
	/**
	 * Save the field categories of a view category. Field categories that could not be
	 * removed because they are still in use are returned in fCat.
	 * 
	 * 
	 * @param ipOrg
	 * @param viewCategory
	 * @param fCat
	 */
	public static void saveViewCategoryFieldCategories( Integer ipOrg, ViewCategoryBean viewCategory, ArrayList<FieldCategoryBean> fCat ) throws ActionErrorsException {
		DBAction dba = null;
		OrgCache cache = null;
		
		try {
			dba = new DBAction();
			
			cache = OrgCache.getInstance();
			
			String parentCode = viewCategory.getRefCode();
			
			// Get the list of existing relationships for field categories under this view category
			Map<String, FieldCategoryBean> fieldCategoryMap = new HashMap<String, FieldCategoryBean>();
			ArrayList<RefCodeUtilBean> relationList = cache.getOrgRltshpList(ipOrg, "PRIMARY", "VIEWCATEGORY", parentCode, "FIELDCATEGORY");
			for ( RefCodeUtilBean relBean : relationList ) {
				FieldCategoryBean fBean = new FieldCategoryBean();
				fBean.setName(relBean.getValue3());
				fBean.setSortOrder(relBean.getSortOrder());
				fBean.setRefType("FIELDCATEGORY");
				fBean.setRefCode(relBean.getValue2());
				
				fieldCategoryMap.put(fBean.getRefCode(), fBean);
			}
			
			// Determine which field categories should be created
			ArrayList<FieldCategoryBean> addedFieldCategories = new ArrayList<FieldCategoryBean>(viewCategory.getFieldCategories());
			Iterator<FieldCategoryBean> iter = addedFieldCategories.iterator();
			while ( iter.hasNext() ) {
				FieldCategoryBean fBean = iter.next();
				
				// If the field category is already associated to this view category, remove it from the list of
				// categories to add
				if ( fieldCategoryMap.containsKey(fBean.getRefCode()) ) {
					iter.remove();
				}
				
				//remove this field category from the list, regardless of whether going to be added or not
				fieldCategoryMap.remove(fBean.getRefCode());
			}
			
			// The remaining field categories in the map need to be considered whether or not they
			// can be removed based on the usage counts
			ArrayList<FieldCategoryBean> removedFieldCategories = new ArrayList<FieldCategoryBean>(fieldCategoryMap.values());
			
			// Create relationships for all added field categories
			for ( FieldCategoryBean fBean : addedFieldCategories ) {
				OrgRefCodeProcess.createOrgRltshp(dba, ipOrg, "PRIMARY", "VIEWCATEGORY", viewCategory.getRefCode(), "FIELDCATEGORY", fBean.getRefCode());
			}
			
			// Now remove any field categories based on the usage counts
			ArrayList<ReportViewBean> views = new ReportViewManager().getViewsInViewCategory(dba, viewCategory.getRefCode());
			ReportFieldTemplateManager templateManager = new ReportFieldTemplateManager();
			
			Iterator<FieldCategoryBean> iter2 = removedFieldCategories.iterator();
			while ( iter2.hasNext() ) {
				FieldCategoryBean fBean = iter2.next();
				
				// If any views in the view category that the field category is associated with
				// have field templates then don't remove it
				Boolean hasTemplates = false;
				for ( ReportViewBean view : views ) {
					List<ReportFieldTemplateBean> fieldTemplates = null; 
					try {
						fieldTemplates = templateManager.getReportFieldTemplates(dba, fBean.getRefCode(), view.getViewId());
					} catch ( Exception e ) {
						fieldTemplates = new ArrayList<ReportFieldTemplateBean>();
					}
					
					if ( fieldTemplates != null && !fieldTemplates.isEmpty() ) {
						hasTemplates = true;
						break;
					}
				}
				
				//Field category not used - so remove the relationship with the view category
				if ( !hasTemplates ) {
					OrgRefCodeProcess.removeOrgRltshp(dba, ipOrg, "PRIMARY", "VIEWCATEGORY", viewCategory.getRefCode(), "FIELDCATEGORY", fBean.getRefCode());
					iter2.remove();
				}				
			}
			
			// Return the field categories that are still in use
			if ( !removedFieldCategories.isEmpty() ) {
				fCat.clear();
				fCat.addAll(removedFieldCategories);
			}
			
			// Commit the transaction
			dba.commit();
			// Refresh the reference codes in the cache
			cache.refreshCache(null, OrgCache.CacheType.REFCODE);
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return;
	}
	
	/**
	 * Delete a view category
	 * 
	 * 
	 * @param ipOrg
	 * @param ipPrimaryOrg
	 * @param userId
	 * @param refCode
	 * @param ipPerson
	 */
	public static void deleteViewCategory( Integer ipOrg,
	                                       Integer ipPrimaryOrg,
	                                       String userId,
	                                       String refCode,
	                                       String ipPerson ) throws ActionErrorsException {
		DBAction dba = null;
		
		try {
			dba = new DBAction();
			
			//When deleting a view category remove any views related to this view category
			ReportViewManager rvm = new ReportViewManager();
			// Views in the category are deleted through the same connection before the ref code,
			// and all of it is committed together at the end.
			ArrayList<ReportViewBean> viewList = rvm.getViewsInViewCategory(dba, refCode);
			for ( ReportViewBean rvBean : viewList ) {
				MIViewProcess.deleteView(dba, rvBean.getViewId(), ipPrimaryOrg, ipOrg, userId, null);
			}
			
			OrgRefCodeProcess.deleteOrgRefCode(dba, ipOrg, "VIEWCATEGORY", refCode);
			// The cache is refreshed through the uncommitted connection before the commit.
			OrgCache.getInstance().refreshCache(dba, OrgCache.CacheType.REFCODE);

			dba.commit();
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return;
	}
	
	/**
	 * Get a view category
	 * 
	 * 
	 * @param ipOrg
	 * @param refCode
	 * @param verCode
	 * @return ViewCategoryBean
	 */
	public static ViewCategoryBean getViewCategory( Integer ipOrg, String refCode, String verCode ) throws ActionErrorsException {
		DBAction dba = null;
		
		ViewCategoryBean viewCategory = new ViewCategoryBean();
		ArrayList<OrgReferenceCodeComboBean> orgRff = new ArrayList<OrgReferenceCodeComboBean>();
		
		String OBJECT_TYPECODE = "VIEWCATEGORY";
		
		try {
			dba = new DBAction();
			OrgCache cache = OrgCache.getInstance();
			
			OrgReferenceCodeManager omgr = new OrgReferenceCodeManager();
			boolean includeDef = true;
			String language = null;
			orgRff = omgr.selectOrgReferenceCodeCombo(dba, ipOrg, refCode, OBJECT_TYPECODE, verCode, includeDef, language);
			
			// Create a ViewCategoryBean for webservice from the first returned view category
			Iterator<OrgReferenceCodeComboBean> iter = orgRff.iterator();
			OrgReferenceCodeComboBean rcBean = null;
			
			// Only the first matching row is used, even when several versions match.
			if ( iter.hasNext() ) {
				rcBean = iter.next();
				viewCategory.setName(rcBean.getShortDescription());
				viewCategory.setSortOrder(rcBean.getScreenSortOrder());
				viewCategory.setRefType(OBJECT_TYPECODE);
				viewCategory.setRefCode(rcBean.getRefCode());
				viewCategory.setRefVersion(rcBean.getRefVersion());
				
				//Get all views for this view category
				ArrayList<String> viewNames = new ArrayList<String>();
				ReportViewManager rvm = new ReportViewManager();
				ArrayList<ReportViewBean> viewList = rvm.getViewsInViewCategory(dba, viewCategory.getRefCode());
				for ( ReportViewBean rBean : viewList ) {
					viewNames.add(rBean.getViewDescription());
				}
				viewCategory.setViews(viewNames);
				
				// Get the list of field categories for this viewcategory
				ArrayList<FieldCategoryBean> fieldCategories = new ArrayList<FieldCategoryBean>();
				FieldCategoryBean category;

				// Relations are looked up by the refCode argument. If no row matched, the view
				// category is returned empty, with no name, views or field categories.
				ArrayList<RefCodeUtilBean> relations = cache.getOrgRltshpList(ipOrg, "PRIMARY", "VIEWCATEGORY", refCode, "FIELDCATEGORY");
				
				for (RefCodeUtilBean rBean : relations) {
						category = new FieldCategoryBean();
						category.setName(rBean.getValue3());
						category.setSortOrder(rBean.getSortOrder());
						category.setRefType("FIELDCATEGORY");
						category.setRefCode(rBean.getValue2());
						fieldCategories.add(category);
				}
				viewCategory.setFieldCategories(fieldCategories);
			}
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return viewCategory;
	}
	
	/**
	 * Create a FieldCategoryBean
	 * 
	 * 
	 * @param ipOrg
	 * @param fieldCategory
	 * @return FieldCategoryBean
	 */
	public static FieldCategoryBean createFieldCategory( Integer ipOrg, FieldCategoryBean fieldCategory ) throws ActionErrorsException {
		ActionErrors errors = null;
		OrgCache cache = null;
		
		try {
			cache = OrgCache.getInstance();
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		
		RefCodeForm refCodeForm = new RefCodeForm();
		// Field categories are created through the same helper as view categories, with the
		// FIELDCATEGORY type.
		errors = OrgRefCodeProcess.saveViewCat(refCodeForm, ipOrg, fieldCategory.getName(), fieldCategory.getName(), "FIELDCATEGORY");
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		// Add the ref code to the field category
		fieldCategory.setRefCode(refCodeForm.getRefCodeKey());
		fieldCategory.setRefType("FIELDCATEGORY");
		// The version and sort order are set on the response as fixed values and are not read back
		// from storage.
		fieldCategory.setRefVersion("001_000");
		fieldCategory.setSortOrder(0);

		return fieldCategory;
	}
	
	/**
	 * Get a list of report ref types for a user
	 * 
	 * @param form
	 * @return
	 */
	public static ArrayList<ReportRefTypeBean> getReportRefTypes( MIForm form ) throws ActionErrorsException {
		DBAction dba     = null;
		
		
		ArrayList<ReportRefTypeBean> refCodes = new ArrayList<ReportRefTypeBean>();
		Map<String, OrgReferenceCodeComboBean> map  = new HashMap<String, OrgReferenceCodeComboBean>();
		try {
			dba = new DBAction();
			OrgCache cache = OrgCache.getInstance();
			
			// Get the ref codes for this org
			OrgReferenceCodeManager omgr = new OrgReferenceCodeManager();
			ArrayList<OrgReferenceCodeComboBean> combos = omgr.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, "REPORTREFTYPE", null, true, null);
			String verCode = null;
			for ( OrgReferenceCodeComboBean combo : combos ) {
				
				//make sure the report ref type is a valid one
				verCode = OrgRefCodeProcess.getOrgVersion(dba, form.getIpOrg(), combo.getRefCode(), false);
				if ( verCode == null ) {
					continue;
				}
				
				ReportRefTypeBean rrBean = new ReportRefTypeBean();
				rrBean.setName(cache.getOrgRefCodeDesc(form.getIpOrg(), "REPORTREFTYPE", combo.getRefCode()));
				rrBean.setSortOrder(combo.getScreenSortOrder());
				rrBean.setRefType("REPORTREFTYPE");
				rrBean.setRefCode(combo.getRefCode());
				rrBean.setRefVersion(combo.getRefVersion());
				
				// Add combo to refcode
				map.put(combo.getRefCode(), combo);
				refCodes.add(rrBean);
			}
		} catch ( Exception e ) {
			logger.error( "Error: " + e, e );
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		// This is reached only on success, and the form's combo map then holds exactly the ref
		// types that were returned.
		form.setRefCodeComboMap(map);
		
		return refCodes;
	}
	
	/**
	 * Get a list of all storyboard themes within an organization
	 * 
	 * @param ipOrg
	 * @param form
	 * @return
	 */
	public static ArrayList<StoryboardThemeBean> getStoryboardThemes( Integer ipOrg, MIForm form ) throws ActionErrorsException {
		ArrayList<StoryboardThemeBean> themes = new ArrayList<StoryboardThemeBean>();
		List<com.brinorix.mi.data.StoryboardThemeBean> list = new ArrayList<com.brinorix.mi.data.StoryboardThemeBean>();
		ActionErrors errors = null;
		
		// Get the list of themes
		errors = MIStoryboardThemeProcess.getThemesForOrg(null, form.getIpOrg(), list);
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		//Build beans
		for ( com.brinorix.mi.data.StoryboardThemeBean theme : list ) {
			StoryboardThemeBean bean = new StoryboardThemeBean();
			bean.setId(theme.getThemeId());
			bean.setName(theme.getThemeName());
			bean.setDescription(theme.getThemeDescription());
			bean.setThumbnailId(theme.getThumbImageId());
			
			themes.add(bean);
		}
		
		//Null out all theme fields in the MIForm
		form.setEditingTheme(null);
		form.setEditingThemeSection(null);
		form.setThemePropertyMap(null);
		form.setThemeSectionPropertyMap(null);
        form.setThemeSettingMap(null);
        form.setAvailableThemes(list);
        
		return themes;
	}
	
	/**
	 * Get a list of all storyboard themes within an organization (not from MIForm)
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static ArrayList<StoryboardThemeBean> getStoryboardThemes( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		ArrayList<StoryboardThemeBean> themes = new ArrayList<StoryboardThemeBean>();
		
		try {
			dba = new DBAction();
			
			StoryboardThemeManager stm             = new StoryboardThemeManager();
			ArrayList<com.brinorix.mi.data.StoryboardThemeBean> list = stm.selectThemes(dba, ipOrg);
			
			//Build beans
			for ( com.brinorix.mi.data.StoryboardThemeBean theme : list ) {
				StoryboardThemeBean bean = new StoryboardThemeBean();
				bean.setId(theme.getThemeId());
				bean.setName(theme.getThemeName());
				bean.setDescription(theme.getThemeDescription());
				bean.setThumbnailId(theme.getThumbImageId());
				
				themes.add(bean);
			}
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return themes;
	}
	
	/**
	 * Get a list of all tags within an organization
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static ArrayList<TagBean> getTags( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		ArrayList<TagBean> tags = new ArrayList<TagBean>();
		try {
			dba = new DBAction();
			OrgCache cache = OrgCache.getInstance();
			
			// Get a list of all tags for this Org
			ArrayList<ContentTagBean> list = ContentTagProcess.selectAllTags(ipOrg, true);
			
			Map<String, ArrayList<ContentTagBean>> tagMap = new HashMap<String, ArrayList<ContentTagBean>>();
			
			// Add each ContentTagBean into the map based on tag code
			for ( ContentTagBean tBean : list ) {
				// Check if tagMap already has list of ContentTagBeans based on tag code
				ArrayList<ContentTagBean> innerList = tagMap.get(tBean.getTagCode());
				
				if ( innerList == null ) {
					innerList = new ArrayList<ContentTagBean>();
					tagMap.put(tBean.getTagCode(), innerList);
				}
				
				//Add ContentTagBean to tagMap
				innerList.add(tBean);
			}
			
			// Get all RefCodeUtilBeans for the TAG code set
			ArrayList<RefCodeUtilBean> tagList = cache.getOrgRefCodes(ipOrg, "TAG");
			// This is the highest live usage of any one tag, and it is the denominator for every
			// tag's percentage below.
			int totCount = 0; // largest usage count of any tag
			
			// For each ref code, determine the usage count
			for ( RefCodeUtilBean rrcBean : tagList ) {
				// Get the list for this ref code using the value2 (the ref code)
				ArrayList<ContentTagBean> innerList = tagMap.get(rrcBean.getValue2());
				
				// If there is no inner list for this ref code, just continue and go to the next one
				if ( innerList != null ) {
					//For each ContentTagBean in the innerList, determine it is still 'alive'
					for ( int k = 0; k < innerList.size(); k++ ) {
						if ( innerList.get(k).getEntityTypeCode().equals("REPORT") ) {
							ReportHeaderBean header = MIReportProcess.loadReportHeader(null, innerList.get(k).getEntityId());
							
							// A report tag counts only while its header exists and is not DELETED.
							// Pruning here changes the list held in tagMap, so the second pass
							// sees the reduced list too.
							if ( header == null || header.getReportStatusCode().equals("DELETED") ) { // Remove deleted reports
								innerList.remove(k);
								// Removing at k shifts the next element down into slot k. Stepping
								// k back makes the loop test that element instead of skipping it.
								k--; //Decrement counter since inner list was modified
							}
						}
					}
				}
				
				//Now that all the ContentTagBeans for this ref code have been checked, determine count size
				if ( innerList != null && innerList.size() > totCount ) {
					totCount = innerList.size();
				}
			}
			
			// This pass must run after the pruning loop above. It reads the same lists from
			// tagMap, which have already lost their deleted reports, so the percentages agree with
			// totCount.
			for ( RefCodeUtilBean rrcBean : tagList ) {
				// Usage as a percentage of the most used tag
				int tagTotalUse = 0;
				// Get the list for this ref code using the value2 (the ref code)
				ArrayList<ContentTagBean> innerList = tagMap.get(rrcBean.getValue2());
				Map<String, Integer> usageMap = new HashMap<String, Integer>();
				if ( innerList != null && innerList.size() != 0 && totCount != 0) {
					// Usage is relative to the busiest tag, not to the total: a tag on 3 live
					// items when the busiest has 8 gets (100 * 3) / 8 = 37, truncated by integer
					// division. The busiest tag always gets 100. A tag with no content, or an org
					// where every count is zero, gets 0, and the totCount check keeps the division
					// from ever being by zero.
					tagTotalUse = (100 * innerList.size()) / totCount;
				}
				// Set total
				usageMap.put("total", tagTotalUse);
				
				TagBean bean = new TagBean();
				bean.setName(rrcBean.getValue3());
				bean.setRefCode(rrcBean.getValue2());
				bean.setUsage(usageMap);
				tags.add(bean);
			}
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return tags;
	}
	
	/**
	 * Save a tag
	 * <br>NOTE - Tags are just OrgReferenceCodes
	 * 
	 * @param ipOrg
	 * @param tag
	 */
	public static void saveTag( Integer ipOrg, TagBean tag ) throws ActionErrorsException {
		ActionErrors errors = null;
		String description = tag.getName();
		// A blank or whitespace-only name is rejected before any update.
		if ( description == null || description.trim().length() == 0 ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.missing.field"));
		}
		
		// Update the value of the tag
		errors = OrgRefCodeProcess.updateOrgRefCodeDesc(
				null,
				ipOrg,
				"TAG",           //TAG type
				tag.getRefCode(), //Ref code
				"EN",            //Language
				description,
				description,
				true);
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
		
		return;
	}
	
	/**
	 * Create a tag
	 * 
	 * @param ipOrg
	 * @param tag
	 * @return
	 */
	public static TagBean createTag( Integer ipOrg, TagBean tag ) throws ActionErrorsException {
		// A blank or whitespace-only name is rejected before the tag is created.
		String description = tag.getName();
		if ( description == null || description.trim().length() == 0 ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.missing.field"));
		}
		
		try {
			// Create new reference code for tag and assign it back to the tag bean
			tag.setRefCode(ContentTagProcess.createTag(null, ipOrg, description));
			
			// Reset usage
			Map<String, Integer> usageMap = new HashMap<String, Integer>();
			// A new tag starts with a total usage of 0, the same key that getTags fills in.
			usageMap.put("total", 0);
			tag.setUsage(usageMap);
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		return tag;
	}
	
	/**
	 * Get a tag
	 * 
	 * @param ipOrg
	 * @param tagCode
	 * @return
	 */
	public static TagBean getTag( Integer ipOrg, String tagCode ) throws ActionErrorsException {
		DBAction dba = null;
		ArrayList<ContentTagBean> tagList = null;
		TagBean bean = null;
		try {
			dba = new DBAction();
			OrgCache cache = OrgCache.getInstance();
			
			// Get the list of all content tags for this org
			tagList = ContentTagProcess.selectAllTags(ipOrg, true);
			
			// This keeps only the content rows tagged with tagCode. A tagCode of null throws here,
			// and that is reported as a load error.
			for (Iterator<ContentTagBean> iTag = tagList.iterator(); iTag.hasNext();) {
				if (!tagCode.equals(iTag.next().getTagCode())) {
					iTag.remove();
				}
			}
			// Get the tag name (OrgRefCode short description)
			String tagDescription = cache.getOrgRefCodeDesc(ipOrg, "TAG", tagCode);
			
			// Set the different usages based on entities type code
			int discussionUsage = 0;
			int annotationUsage = 0;
			int reportUsage = 0;
			int storyUsage = 0;
			int dashUsage = 0;
			int imageUsage = 0;
			
			// Only do computation if a tag list exists
			if ( tagList != null ) {
				for ( ContentTagBean tag : tagList ) {
					if ( "DISCUSSIONGROUP".equals(tag.getEntityTypeCode()) ) {
						discussionUsage++;
					} else if ( "DATEANNOTAG".equals(tag.getEntityTypeCode()) ) {
						annotationUsage++;
					} else if ( "REPORT".equals(tag.getEntityTypeCode()) ) {
						// Report usage counts only reports whose header exists and is not DELETED.
						// The other entity types are counted without any check, and unknown types
						// are not counted at all.
						ReportHeaderBean header = MIReportProcess.loadReportHeader(null, tag.getEntityId());
						
						if ( header != null && !header.getReportStatusCode().equals("DELETED") ) {
							reportUsage++;
						}
					} else if ( "STORYBOARD".equals(tag.getEntityTypeCode()) ) {
						storyUsage++;
					} else if ( "DASHBOARD".equals(tag.getEntityTypeCode()) ) {
						dashUsage++;
					} else if ( "IMAGE".equals(tag.getEntityTypeCode()) ) {
						imageUsage++;
					}
				}
			}
			
			// Create a usage map
			Map<String, Integer> usageMap = new HashMap<String, Integer>();
			usageMap.put("discussions", discussionUsage);
			usageMap.put("annotations", annotationUsage);
			usageMap.put("reports", reportUsage);
			usageMap.put("storyboards", storyUsage);
			usageMap.put("dashboards", dashUsage);
			usageMap.put("images", imageUsage);
			
			// Create a TagBean
			bean = new TagBean();
			bean.setName(tagDescription);
			bean.setRefCode(tagCode);
			bean.setUsage(usageMap);
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return bean;
	}
	
	/**
	 * Delete the given tags
	 * 
	 * @param ipOrg
	 * @param refCodes
	 */
	public static void deleteTags( Integer ipOrg, List<String> refCodes ) throws ActionErrorsException {
		// An empty list is rejected with error.noselection rather than passed to the delete.
		String[] codes = refCodes.toArray(new String[refCodes.size()]);
		ActionErrors errors = null;
		
		if ( codes != null && codes.length != 0 ) {
			// Delete tags
			errors = ContentTagProcess.deleteTags(null, ipOrg, codes);
			if ( errors != null ) {
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
			}
		} else {
			// We need to create an action error and throw it
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.noselection"));
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		return;
	}
	
	/**
	 * Delete a tag
	 * 
	 * @param ipOrg
	 * @param tagCode
	 */
	public static void deleteTag( Integer ipOrg, String tagCode ) throws ActionErrorsException {
		ActionErrors errors = ContentTagProcess.deleteTags(null, ipOrg, new String[] { tagCode });
		if ( errors != null ) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		}
		
		return;
	}
	
	/**
	 * Get a list of all date filter periods for an organization
	 * 
	 * @param ipOrg
	 * @return
	 */
	public static ArrayList<DateFilterPeriodBean> getDateFilterPeriods( Integer ipOrg ) throws ActionErrorsException {
		DBAction dba = null;
		
		// The LinkedHashMap keeps between periods first, then between-time periods, then single
		// periods. A code that appears in more than one set keeps its first position but ends up
		// with the bean from the later set.
		Map<String, DateFilterPeriodBean> map = new LinkedHashMap<String, DateFilterPeriodBean>();
		ArrayList<DateFilterPeriodBean> periods = new ArrayList<DateFilterPeriodBean>();
		
		try {
			OrgCache cache = OrgCache.getInstance();
			// MAP is used so I can work with only one data set (KEY = config code)
			LinkedHashMap<String, DatePeriod> betweenPeriods = PredefDateUtil.getInstance().getAllBetweenPeriods();
			LinkedHashMap<String, DatePeriod> betweenTimePeriods = PredefDateUtil.getInstance().getAllBetweenTimePeriods();
			LinkedHashMap<String, DatePeriod> singlePeriods = PredefDateUtil.getInstance().getAllSinglePeriods();
			
			// Build date filter period beans
			for ( Map.Entry<String, DatePeriod> entry : betweenPeriods.entrySet() ) {
				DatePeriod b = entry.getValue();
				
				DateFilterPeriodBean fBean = new DateFilterPeriodBean();
				fBean.setName(b.getName());
				fBean.setConfigCode(b.getCode());
				fBean.setType(UtilString.getResourceString("mi.text.between.date"));
				// Every period starts inactive, and only the codes the org cache reports as active
				// are switched on below.
				fBean.setIsActive(false);
				
				map.put(b.getCode(), fBean);
			}
			for ( Map.Entry<String, DatePeriod> entry : betweenTimePeriods.entrySet() ) {
				DatePeriod b = entry.getValue();
				
				DateFilterPeriodBean fBean = new DateFilterPeriodBean();
				fBean.setName(b.getName());
				fBean.setConfigCode(b.getCode());
				fBean.setType(UtilString.getResourceString("mi.text.between.date.time"));
				fBean.setIsActive(false);
				
				map.put(b.getCode(), fBean);
			}
			for ( Map.Entry<String, DatePeriod> entry : singlePeriods.entrySet() ) {
				DatePeriod b = entry.getValue();
				
				DateFilterPeriodBean fBean = new DateFilterPeriodBean();
				fBean.setName(b.getName());
				fBean.setConfigCode(b.getCode());
				fBean.setType(UtilString.getResourceString("mi.text.single.date"));
				fBean.setIsActive(false);
				
				map.put(b.getCode(), fBean);
			}
			
			// Build active date filter period list
			ArrayList<String> activePeriods = new ArrayList<String>();
			activePeriods.addAll(cache.getActiveFilterPeriods(ipOrg, betweenPeriods.keySet()));
			activePeriods.addAll(cache.getActiveFilterPeriods(ipOrg, betweenTimePeriods.keySet()));
			activePeriods.addAll(cache.getActiveFilterPeriods(ipOrg, singlePeriods.keySet()));
			
			// Set active to true in map
			for ( String str : activePeriods ) {
				// Active codes come from the same key sets used to fill the map, so each lookup
				// finds a bean.
				map.get(str).setIsActive(true);
			}
			
			// Add all the DateFilterPeriodBeans to the periods array
			periods.addAll(map.values());
			
		} catch ( Exception e ) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if ( dba != null ) {
					dba.disconnect();
				}
			} catch ( Exception ex2 ) {
				logger.error(ex2, ex2);
			}
		}
		
		return periods;
	}
}
