package com.brinorix.mi.content.model;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The result of a search of the report search list, in one untitled group.
 */
public class SearchContentModelImpl
		implements SearchContentModel
{
	private List<SearchContentGroup> groups = new ArrayList<SearchContentGroup>();
	private int totalFound = 0;
	private String footer = "";

	/**
	 * A plain search listing every item of the type.
	 * 
	 * @param contentFilter A SearchContext.ContentFilter name, or null.
	 * @param limit Most items listed, or -1 for all.
	 */
	public SearchContentModelImpl( Map<String, ContentItem> items, SessionBean sessionBean, SearchContext.ItemType itemType,
			String contentFilter, int limit ) throws ActionErrorsException
	{
		this( items, sessionBean, SearchContext.searchContextForBasicSearch( itemType, null, toContentFilter( contentFilter )), limit );
	}

	/**
	 * An advanced search.
	 * 
	 * @param applyByAllOrgs True to search the folders of every organisation, ignoring the
	 *        organisation of the chosen folder.
	 * @param model The criteria, or null to list every item of the type.
	 * @param contentFilter A SearchContext.ContentFilter name, or null.
	 * @param limit Most items listed, or -1 for all.
	 */
	public SearchContentModelImpl( Map<String, ContentItem> items, SessionBean sessionBean, SearchContext.ItemType itemType,
			boolean applyByAllOrgs, AdvancedContentSearchModel model, String contentFilter, int limit ) throws ActionErrorsException
	{
		this( items, sessionBean, advancedContext( itemType, applyByAllOrgs, model, toContentFilter( contentFilter )), limit );
	}

	private SearchContentModelImpl( Map<String, ContentItem> items, SessionBean sessionBean, SearchContext context, int limit )
			throws ActionErrorsException
	{
		List<String> keys = ContentProcess.searchContentItems( items, context, null, sessionBean );
		totalFound = keys.size();
		List<SearchContentItemModel> models = new ArrayList<SearchContentItemModel>();
		for ( String key : keys )
		{
			if ( limit >= 0 && models.size() >= limit )
			{
				break;
			}
			models.add( new SearchContentItemModelImpl( items.get( key ), sessionBean ));
		}
		groups.add( new SearchContentGroup( "", models ));
		footer = footer( models.size(), totalFound );
	}

	private static SearchContext.ContentFilter toContentFilter( String contentFilter )
	{
		if ( UtilString.isNullOrEmpty( contentFilter )) { return null; }
		return SearchContext.ContentFilter.valueOf( contentFilter );
	}

	private static SearchContext advancedContext( SearchContext.ItemType itemType, boolean applyByAllOrgs,
			AdvancedContentSearchModel model, SearchContext.ContentFilter contentFilter )
	{
		if ( model == null )
		{
			return SearchContext.searchContextForBasicSearch( itemType, null, contentFilter );
		}
		SearchContext.Security security = null;
		if ( !UtilString.isNullOrEmpty( model.getSearchSecurity() ))
		{
			security = SearchContext.Security.valueOf( model.getSearchSecurity() );
		}
		String[] tags = null;
		if ( !UtilString.isNullOrEmpty( model.getSearchTag() ))
		{
			tags = new String[] { model.getSearchTag() };
		}
		// The chosen folder is org|category; the org is dropped when searching all organisations.
		Integer catIpOrg = null;
		String category = null;
		String s = model.getSearchCat();
		if ( s != null && s.indexOf( '|' ) >= 0 )
		{
			int i = s.indexOf( '|' );
			if ( !applyByAllOrgs )
			{
				catIpOrg = Integer.valueOf( s.substring( 0, i ));
			}
			category = s.substring( i + 1 );
		}
		return SearchContext.searchContextForAdvancedSearch( itemType, model.getSearchText(), model.getSearchStatus(), security,
				tags, model.isSearchHidden(), model.getSearchSourceId(), model.getSearchViewId(), catIpOrg, category,
				model.getSearchSubCat(), contentFilter == null ? SearchContext.ContentFilter.ALL : contentFilter );
	}

	// As in the report search list's XML: "n items", or "showing n of m items" when cut.
	static String footer( int shown, int total )
	{
		if ( shown == 0 ) { return ""; }
		if ( total > shown )
		{
			return UtilString.getResourceString( "mi.text.showing.n.items", new Object[] { shown, total });
		}
		return UtilString.getResourceString( "mi.text.n.items", new Object[] { shown });
	}

	@Override
	public List<SearchContentGroup> getGroups()
	{
		return groups;
	}

	@Override
	public int getTotalFound()
	{
		return totalFound;
	}

	@Override
	public String getFooter()
	{
		return footer;
	}
}
