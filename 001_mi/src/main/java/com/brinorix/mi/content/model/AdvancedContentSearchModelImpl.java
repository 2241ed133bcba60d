/*
 * Builds the choices the advanced search form offers when it opens, with every criterion still
 * unset. The constructor turns the data sources, the views, the folders used by the listed items,
 * and the primary organisation's tags into lists of string-keyed maps. The getters return these
 * lists. The folder keys and tag keys use the same org|code form that getSearchCat and
 * getSearchTag expect.
 */
package com.brinorix.mi.content.model;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.ReportContentItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The advanced search form of the report search list as it opens: no criteria yet, and the
 * choices for them: the data sources and views, the folders (categories with their
 * subcategories) that the listed items use, and the tags.
 */
public class AdvancedContentSearchModelImpl
		implements AdvancedContentSearchModel
{
	/**
	 * Each entry holds the keys id and name.
	 */
	private List<Map<String, Object>> dataSources = new ArrayList<Map<String, Object>>();
	/**
	 * Each entry also holds sourceId, which ties the view to its data source.
	 */
	private List<Map<String, Object>> views = new ArrayList<Map<String, Object>>();
	/**
	 * Each entry holds key (org|category), name, and subCategories, a map from subcategory code to
	 * translated name.
	 */
	private List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
	/**
	 * Each entry holds key (org|code) and name.
	 */
	private List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();

	// the criteria, none chosen yet
	private String searchText = null;
	private String searchStatus = null;
	private String searchSecurity = null;
	private String searchTag = null;
	/**
	 * The criteria start unset because the form opens without a chosen search.
	 */
	private boolean searchHidden = false;
	private Integer searchSourceId = null;
	private Integer searchViewId = null;
	private String searchCat = null;
	private String searchSubCat = null;

	/**
	 * @param sources The data sources (ReportViewSourceBean) the user may use.
	 * @param reportViews The views the user may use.
	 * @param sessionBean Current user data.
	 * @param items The content items listed.
	 * @param ipPrimaryOrg The primary organisation, whose tags are offered.
	 */
	public AdvancedContentSearchModelImpl( List<?> sources, List<ReportViewBean> reportViews, SessionBean sessionBean,
			List<ContentItem> items, Integer ipPrimaryOrg ) throws Exception
	{
		for ( Object o : sources )
		{
			// Every element must be a ReportViewSourceBean, or the cast throws. The sources list
			// itself must not be null, unlike reportViews.
			ReportViewSourceBean rvsb = (ReportViewSourceBean) o;
			Map<String, Object> source = new HashMap<String, Object>();
			source.put( "id", rvsb.getSourceId() );
			source.put( "name", rvsb.getSourceName() );
			dataSources.add( source );
		}
		// When reportViews is null, the views list stays empty.
		if ( reportViews != null )
		{
			for ( ReportViewBean rvb : reportViews )
			{
				Map<String, Object> view = new HashMap<String, Object>();
				view.put( "id", rvb.getViewId() );
				view.put( "name", rvb.getViewDescription() );
				view.put( "sourceId", rvb.getSourceId() );
				views.add( view );
			}
		}

		// The folders the items use, keyed org|category, as on the report search list.
		OrgCache oc = OrgCache.getInstance();
		TranslationCache tc = TranslationCache.getInstance( sessionBean );
		// A LinkedHashMap drops repeated folders by key and keeps the order in which items first
		// use them.
		Map<String, Map<String, Object>> categoryMap = new LinkedHashMap<String, Map<String, Object>>();
		for ( ContentItem ci : items )
		{
			Integer ipOrg = null;
			String categoryCode = null;
			String subCategoryCode = null;
			// Only reports and storyboards carry a folder, so any other kind of item is skipped.
			if ( ci instanceof ReportContentItem )
			{
				ReportContentItem rci = (ReportContentItem) ci;
				ipOrg = rci.getRhb().getIpOrg();
				categoryCode = rci.getRhb().getCategoryCode();
				subCategoryCode = rci.getRhb().getSubCategoryCode();
			}
			else if ( ci instanceof StoryboardItem )
			{
				StoryboardItem sbi = (StoryboardItem) ci;
				ipOrg = sbi.getSb().getIpOrg();
				categoryCode = sbi.getSb().getCategoryCode();
				subCategoryCode = sbi.getSb().getSubCategoryCode();
			}
			else
			{
				continue;
			}
			RefCodeUtilBean orgRefCode = oc.getOrgRefCode( ipOrg, "RPTCATEGORY", categoryCode );
			// A category that is not an RPTCATEGORY ref code of the item's organisation adds no
			// folder, and its subcategory is then ignored too.
			if ( orgRefCode == null )
			{
				continue;
			}
			// For example, org 12 with category FIN gives the key "12|FIN".
			String key = ipOrg + "|" + categoryCode;
			Map<String, Object> category = categoryMap.get( key );
			// The first item using a key creates the folder; later items only add subcategories to
			// it.
			if ( category == null )
			{
				category = new HashMap<String, Object>();
				category.put( "key", key );
				category.put( "name", tc.getReportCategoryCode( categoryCode, ipOrg, orgRefCode.getValue3() ));
				category.put( "subCategories", new LinkedHashMap<String, String>() );
				categoryMap.put( key, category );
			}
			// The subcategory is looked up on its own, so an unknown subcategory still leaves its
			// category listed.
			orgRefCode = oc.getOrgRefCode( ipOrg, "RPTSUBCATEGORY", subCategoryCode );
			if ( orgRefCode != null )
			{
				@SuppressWarnings("unchecked")
				Map<String, String> subCategories = (Map<String, String>) category.get( "subCategories" );
				// The map is keyed by code, so a subcategory used by several items appears once.
				subCategories.put( subCategoryCode, tc.getReportSubCategoryCode( subCategoryCode, ipOrg, orgRefCode.getValue3() ));
			}
		}
		// Categories are added in the order in which the items first used them.
		categories.addAll( categoryMap.values() );

		// tags, keyed org|code
		for ( RefCodeUtilBean tag : oc.getOrgRefCodes( ipPrimaryOrg, "TAG" ))
		{
			Map<String, Object> t = new HashMap<String, Object>();
			// For example, primary org 3 with tag code NEWS gives "3|NEWS", which is the org|code
			// form of getSearchTag.
			t.put( "key", ipPrimaryOrg + "|" + tag.getValue2() );
			t.put( "name", tag.getValue3() );
			tags.add( t );
		}
	}

	/**
	 * Returns the list built by the constructor, not a copy.
	 */
	public List<Map<String, Object>> getDataSources()
	{
		return dataSources;
	}

	public List<Map<String, Object>> getViews()
	{
		return views;
	}

	public List<Map<String, Object>> getCategories()
	{
		return categories;
	}

	public List<Map<String, Object>> getTags()
	{
		return tags;
	}

	@Override
	public String getSearchText()
	{
		return searchText;
	}

	@Override
	public String getSearchStatus()
	{
		return searchStatus;
	}

	@Override
	public String getSearchSecurity()
	{
		return searchSecurity;
	}

	@Override
	public String getSearchTag()
	{
		return searchTag;
	}

	@Override
	public boolean isSearchHidden()
	{
		return searchHidden;
	}

	@Override
	public Integer getSearchSourceId()
	{
		return searchSourceId;
	}

	@Override
	public Integer getSearchViewId()
	{
		return searchViewId;
	}

	@Override
	public String getSearchCat()
	{
		return searchCat;
	}

	@Override
	public String getSearchSubCat()
	{
		return searchSubCat;
	}
}
