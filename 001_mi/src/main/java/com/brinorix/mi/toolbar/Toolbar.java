/*
 * Builds, for one session, the tree of toolbar options that the current role and licence allow,
 * and turns it into JSON for the page. The constructor tests role functions, CRUD rights, licence
 * validity and an org parameter. It passes each permitted ToolbarEntity to addEntity, which files
 * the entity under its enum parent in entityTree, with null as the key for top-level entries.
 * getTopLevelEntitiesJSON starts at the null key and recurses through buildEntityJSON, so an
 * entity is serialised only if its parent chain was added too. The order of addEntity calls sets
 * the order of siblings.
 */
package com.brinorix.mi.toolbar;

import com.brinorix.data.SessionBean;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class Toolbar {
	/**
	 * Maps each parent to its added children in insertion order; HashMap accepts the null key used
	 * for top-level entities.
	 */
	private Map<ToolbarEntity, List<ToolbarEntity>> entityTree;

	/**
	 * Loads all of the available toolbar options
	 */
	public Toolbar(SessionBean sb) throws Exception {
		// check the licence and get the org cache
		boolean valid = LicenceControl.getInstance().isValid();
		// The cache is only read for the TOOLBARLOGOFF org parameter near the end.
		OrgCache cache = OrgCache.getInstance();
		
		// initialise the tree hierarchy map
		entityTree = new HashMap<ToolbarEntity, List<ToolbarEntity>>();
		
		
		// Analyse Reports Option
		if(valid) {
			// DASHBOARD, CREATE and REPORT can appear only while the licence is valid.
			if(sb.getCurrRole().hasFunction( "REPORTDASHBOARD" )) {
				addEntity(ToolbarEntity.DASHBOARD);
			}
			
			// CREATE is shown if the role has at least one create right, matching the grounds
			// tested separately for the CREATE children below.
			if (
					sb.getCurrRole().isCRUD("MIREPORT","TN","C") ||
					sb.getCurrRole().isCRUD("DASHPUBLIC","C") ||
					sb.getCurrRole().isCRUD("REPORTDASHBOARD","C") ||
					sb.getCurrRole().isCRUD("STORYBOARD","C") ||
					sb.getCurrRole().isCRUD("DATAVIEW","C") ||
					sb.getCurrRole().isCRUD("DISCUSSIONGROUPS","C") ||
					canCreateDatasource(sb) ||
					hasPersonalTaskAccess(sb) ||
					hasPublicTaskAccess(sb)
				) {
					addEntity(ToolbarEntity.CREATE);
				}
			
			// The report browser needs MIREPORT, must not be hidden by REPORTSHIDDEN, and is
			// withheld from guests.
			if( sb.getCurrRole().hasFunction( "MIREPORT" ) && !sb.getCurrRole().hasFunction( "REPORTSHIDDEN" ) && !sb.getCurrRole().isGuest()){
				addEntity(ToolbarEntity.REPORT);
			}
		}

		// New CREATE Options
		if (sb.userCanCreateReports())
		{
			addEntity(ToolbarEntity.NEW_REPORT);
		}
		
		// Read access on REPORTDASHBOARD is required in all cases; for example, a role with that
		// read right, no create rights and no HIDEADDTODASHBOARD gets NEW_DASHBOARD with
		// PRE_BUILT_TAB as its only child.
		if(
				(sb.getCurrRole().isCRUD("REPORTDASHBOARD", null, "C") ||
			   	 sb.getCurrRole().isCRUD("DASHPUBLIC", null, "C") ||
			   	 !sb.getCurrRole().hasFunction("HIDEADDTODASHBOARD")) &&
				 sb.getCurrRole().isCRUD("REPORTDASHBOARD", "R")) {
			addEntity(ToolbarEntity.NEW_DASHBOARD);

            if(sb.getCurrRole().isCRUD("REPORTDASHBOARD", null, "C") ||
            	    sb.getCurrRole().isCRUD("DASHPUBLIC", null, "C")) {
            	addEntity(ToolbarEntity.STANDARD_TAB);
                addEntity(ToolbarEntity.KPI_TAB);
            }

            if (!sb.getCurrRole().hasFunction("HIDEADDTODASHBOARD"))
            {
            	addEntity(ToolbarEntity.PRE_BUILT_TAB);
            }
		}

		if (sb.getCurrRole().isCRUD("STORYBOARD", "C"))
		{
			addEntity(ToolbarEntity.NEW_STORYBOARD);
		}
		
		if (sb.getCurrRole().isCRUD("DISCUSSIONGROUPS", "C"))
		{
			addEntity(ToolbarEntity.NEW_DISCUSSION);
		}
		
		if (sb.getCurrRole().isCRUD("DATAVIEW", "C"))
		{
			addEntity(ToolbarEntity.NEW_VIEW);
		}
		
		if(canCreateDatasource(sb)) {
			addEntity(ToolbarEntity.NEW_DATASOURCE);
		}
		
		if(hasPersonalTaskAccess(sb) || hasPublicTaskAccess(sb))
		{
			addEntity(ToolbarEntity.NEW_TASK);
		}
		
		// Administration Options
		if( !valid || sb.hasAdminAccess() )
		{
			addEntity(ToolbarEntity.ADMIN);
			addEntity(ToolbarEntity.ADMIN_CONSOLE);
		}

		// Configuration setup
		if ( sb.getCurrRole().hasFunction("ORGCONFIG") )
		{
			addEntity(ToolbarEntity.CONFIG);
			addEntity(ToolbarEntity.STYLES);
		}
		
		if( sb.getCurrRole().hasFunction("EXPORTVIEW") )
		{
			addEntity(ToolbarEntity.EXPORT);
		}
		
		if( sb.getCurrRole().hasFunction("IMPORTVIEW") )
		{
			addEntity(ToolbarEntity.IMPORT);
		}
		
		if ( sb.getCurrRole().hasFunction( "DISCUSSIONGROUPS" ) )
		{
			addEntity(ToolbarEntity.DISCUSSION);
		}

		// Profile
		if ( sb.getCurrRole().hasFunction( "USERPROFILE" ) || sb.getCurrRole().hasFunction( "TIMELINE" ) )
		{
			addEntity(ToolbarEntity.PROFILE);

			// Timeline
			if ( sb.getCurrRole().hasFunction( "TIMELINE" ) )
			{
				addEntity(ToolbarEntity.TIMELINE);

				if ( sb.getCurrRole().hasFunction( "FAVOURITES" ) )
				{
					addEntity(ToolbarEntity.TIMELINE_FAVOURITES);
				}
				if ( sb.getCurrRole().hasFunction( "BROADCAST" ) )
				{
					addEntity(ToolbarEntity.TIMELINE_SUBSCRIPTIONS);
				}
				if ( sb.getCurrRole().hasFunction( "DISCUSSIONGROUPS" ) )
				{
					addEntity(ToolbarEntity.TIMELINE_DISCUSSION);
				}
			}
		
			if ( sb.getCurrRole().hasFunction( "USERPROFILE" ) )
			{
				addEntity(ToolbarEntity.TIMELINE_SETTINGS);
			}
		}
		
		
		// Logoff Link
		boolean toolbarLogoffPresent = "ON".equals( cache.getOrgParm( sb.getPersonSearchIpOrg(), "TOOLBARLOGOFF" ) );
		// A non-null session flag overrides the org parameter; for example, TOOLBARLOGOFF set to
		// "ON" with the flag true gives no LOGOFF entry.
		if ( sb.getYfDisableLogoff() != null )
			toolbarLogoffPresent = !sb.getYfDisableLogoff();
		if ( toolbarLogoffPresent )
		{
			addEntity(ToolbarEntity.LOGOFF);
		}
	}
	
	/**
	 * Creates the parent's list on first use; the constructor adds each constant at most once, so
	 * no list holds duplicates.
	 */
	private void addEntity(ToolbarEntity entity) {
		// work out where to add the entity on the hierarchy
		ToolbarEntity parent = entity.getParent();
		
		// if the parent doesn't exist, add it to the map
		if(!entityTree.containsKey(parent)) {
			entityTree.put(parent, new LinkedList<ToolbarEntity>());
		}
		
		// add the entity to the correct place in the tree
		entityTree.get(parent).add(entity);
	}
	
	/**
	 * Fetches all of the top-level entities
	 */
	public List<ToolbarEntity> getTopLevelEntities() {
		// entities with no parent
		return getChildEntities(null);
	}
	
	/**
	 * Each top-level entity becomes one object whose nested children follow the parent links.
	 */
	public JSONArray getTopLevelEntitiesJSON(HttpServletRequest request) {
		JSONArray jsonChildren = new JSONArray();
		
		for(ToolbarEntity entity : getTopLevelEntities()) {
			jsonChildren.put(buildEntityJSON(request, entity));
		}
		
		return jsonChildren;
	}
	
	/**
	 * Recurses through getChildEntities, so nesting depth follows the enum hierarchy, for example
	 * CREATE, NEW_DASHBOARD, KPI_TAB.
	 */
	private JSONObject buildEntityJSON(HttpServletRequest request, ToolbarEntity entity) {
		JSONObject json = new JSONObject();
   		json.put("id", entity.name());
   		json.put("textKey", entity.getDisplayNameKey());
   		json.put("text", UtilString.getResourceString(request, entity.getDisplayNameKey()));
   		json.put("action", entity.getAction());
   		json.put("pageId", entity.getPageId());
   		json.put("currentPage", entity.isCurrentPage(request));
   		// With org.json, putting a null value leaves the key out, so entities without an image
   		// have no menuImg field.
   		json.put("menuImg", entity.getMenuImg());
   		List<ToolbarEntity> children = getChildEntities(entity);
   		JSONArray jsonChildren = new JSONArray();
   		for(ToolbarEntity child : children) {
   			jsonChildren.put(buildEntityJSON(request, child));
   		}
   		json.put("children", jsonChildren);

		return json;
	}
	
	public boolean hasTaskAccess(SessionBean sb)
	{
		return sb.hasFunction("TASKS");
	}
	
	public Boolean hasPersonalTaskAccess(SessionBean sb)
	{
		// Personal task access also requires the general TASKS function.
		return hasTaskAccess(sb) && sb.hasFunction("TASKPERSONAL");
	}
	
	public Boolean hasPublicTaskAccess(SessionBean sb)
	{
		return hasTaskAccess(sb) && sb.hasFunction("TASKPUBLIC");
	}
	
	public boolean canCreateDatasource(SessionBean sb) {
		boolean licenseAllowsNewDS = false;
		try
		{
			// Any exception from the licence lookup is printed and leaves the flag false, so
			// datasource creation is then refused.
			licenseAllowsNewDS = LicenceControl.getInstance().isNewDataSourceAllowed(sb.getPersonSearchIpOrg());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		
		// Both a create right on DATASOURCE or DATASOURCEADMIN and licence permission must hold
		// for true.
		boolean result = true;
		// create data source
		if(!sb.getCurrRole().isCRUD("DATASOURCE","C") && 
		   !sb.getCurrRole().isCRUD("DATASOURCEADMIN","C")) {
			result = false;
		}
		
		if(!licenseAllowsNewDS) {
			result = false;
		}
		
		return result;
	}
	
	public List<ToolbarEntity> getChildEntities(ToolbarEntity entity) {
		List<ToolbarEntity> children = entityTree.get(entity);
		// Returns the live list when one exists, so changing it changes the tree; a fresh empty
		// list is returned otherwise.
		return children == null ? new LinkedList<ToolbarEntity>() : children;
	}
	
	public boolean hasOption(ToolbarEntity entity) {
		// Scans every child list, top-level ones included, so it finds any added entity even if
		// that entity's parent was never added.
		for(ToolbarEntity parent : entityTree.keySet()) {
			for(ToolbarEntity child : getChildEntities(parent)) {
				if(child == entity) {
					return true;
				}
			}
		}
		
		return false;
	}
}
