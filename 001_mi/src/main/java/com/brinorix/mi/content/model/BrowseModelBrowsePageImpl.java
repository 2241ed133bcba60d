package com.brinorix.mi.content.model;

import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.util.ReportListUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the browse page needs when it opens: the list layout (the columns the user's role
 * allows, with the user's saved order and widths), the list view, the folders and the first page
 * of items for the form's current search. The form's content items must be loaded.
 */
public class BrowseModelBrowsePageImpl
		implements BrowseModel
{
	private List<String> listLayout = new ArrayList<String>();
	private Map<String, Map<String, String>> availableColumns = new LinkedHashMap<String, Map<String, String>>();
	private String listView = null;
	private String sortCode = null;
	private FolderDisplayModel folders = null;
	private SearchContentListImpl search = null;

	public BrowseModelBrowsePageImpl( DBAction action, MIForm form, SessionBean bean ) throws ActionErrorsException
	{
		// Columns the role allows, in the order of the role's actions; all columns when there are
		// none (as on the report list).
		Map<String, ReportListUtil.Column> columnMap = new HashMap<String, ReportListUtil.Column>();
		for ( ReportListUtil.Column col : ReportListUtil.getAllColumns() )
		{
			columnMap.put( col.getKey(), col );
		}
		List<ReportListUtil.Column> columns = new ArrayList<ReportListUtil.Column>();
		for ( OrgRoleActionBean b : MIAdminProcess.getRptListColumns( bean.getCurrRole().getIpAccessOrg(), bean.getCurrRole().getRoleCode() ))
		{
			ReportListUtil.Column col = columnMap.get( b.getActionCode() );
			if ( col != null )
			{
				columns.add( col );
			}
		}
		if ( columns.isEmpty() )
		{
			columns.addAll( ReportListUtil.getAllColumns() );
		}

		// The user's widths: KEY=width pairs joined by "|".
		Map<String, String> widths = new HashMap<String, String>();
		String colWidthConfig = bean.getUserConfigMap().get( "REPORTLISTCOLWIDTHS" );
		if ( colWidthConfig != null )
		{
			for ( String part : colWidthConfig.split( "\\|" ))
			{
				String[] keyVal = part.split( "=" );
				if ( keyVal.length == 2 )
				{
					widths.put( keyVal[0], keyVal[1] );
				}
			}
		}
		for ( ReportListUtil.Column col : columns )
		{
			Map<String, String> colData = new HashMap<String, String>();
			colData.put( "label", UtilString.getResourceString( col.getLabelKey() ));
			colData.put( "align", col.getAlign() );
			colData.put( "width", widths.containsKey( col.getKey() ) ? widths.get( col.getKey() ) : String.valueOf( col.getDefaultWidth() ));
			colData.put( "modelKey", col.getModelKey() );
			availableColumns.put( col.getKey(), colData );
		}

		// The user's columns: keys joined by "|", in the user's order; all available columns when
		// none are saved.
		String colListConfig = bean.getUserConfigMap().get( "REPORTLISTCOLS" );
		if ( colListConfig != null )
		{
			for ( String key : colListConfig.split( "\\|" ))
			{
				if ( availableColumns.containsKey( key ))
				{
					listLayout.add( key );
				}
			}
		}
		if ( listLayout.isEmpty() )
		{
			listLayout.addAll( availableColumns.keySet() );
		}

		// FOLDER unless the user chose LIST
		listView = "LIST".equals( bean.getUserConfigMap().get( "REPORTLISTVIEW" )) ? "LIST" : "FOLDER";
		sortCode = form.getSortCode();

		folders = MIAdminProcess.loadAllFolderDisplay( action, bean );

		// the form's last search, or everything
		BrowseSearchModel searchModel = form.getBrowseSearchModel();
		if ( searchModel == null )
		{
			searchModel = new BrowseSearchModelApplyImpl();
		}
		search = new SearchContentListImpl( form.getContentItems(), searchModel, bean, form.getBrowseAction() );
	}

	@Override
	public List<String> getListLayout()
	{
		return listLayout;
	}

	@Override
	public Map<String, Map<String, String>> getAvailableColumns()
	{
		return availableColumns;
	}

	@Override
	public String getListView()
	{
		return listView;
	}

	public String getSortCode()
	{
		return sortCode;
	}

	public FolderDisplayModel getFolders()
	{
		return folders;
	}

	public SearchContentListImpl getSearch()
	{
		return search;
	}
}
