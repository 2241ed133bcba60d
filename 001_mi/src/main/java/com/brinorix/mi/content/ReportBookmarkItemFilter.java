/*
 * Decides whether a report bookmark matches each criterion of a search. Words are checked against
 * the bookmark's translated title and the report's description in the language given at
 * construction. Every other criterion is read from the bookmarked report's header through
 * resolveReportHeader, so all bookmarks of one report match those criteria alike.
 */
package com.brinorix.mi.content;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.LanguageInfo;

import java.io.Serializable;

/**
 * Search filter for a report bookmark in a list of content items. Everything but the words is
 * matched on the bookmarked report.
 */
public class ReportBookmarkItemFilter
		implements ContentItemFilter, Serializable
{
	private ReportBookmarkItem item = null;
	private LanguageInfo langInfo = null;

	public ReportBookmarkItemFilter( ReportBookmarkItem item, LanguageInfo langInfo )
	{
		this.item = item;
		this.langInfo = langInfo;
	}

	@Override
	public boolean itemMatchesType( SearchContext.ItemType type )
	{
		// this filter only handles reports
		return (type == SearchContext.ItemType.ALL || type == SearchContext.ItemType.REPORTS);
	}

	@Override
	public boolean itemMatchesWord( String word )
	{
		// Matching is a case-insensitive substring test, and word must not be null; e.g. "Sales"
		// matches the title "Monthly sales - Q1".
		word = word.toLowerCase();

		String title = item.getTitle( langInfo );
		if ( title == null ) { title = ""; }
		if ( title.toLowerCase().contains( word )) { return true; }

		String desc = item.getDescription( langInfo );
		if ( desc == null ) { desc = ""; }
		if ( desc.toLowerCase().contains( word )) { return true; }

		return false;
	}

	/**
	 * The single place where the non-word criteria reach the report header.
	 */
	private ReportHeaderBean resolveReportHeader()
	{
		return item.getRhb();
	}

	@Override
	public boolean itemMatchesStatus( String status )
	{
		return status.equals( resolveReportHeader().getReportStatusCode() );
	}

	@Override
	public boolean itemMatchesSecurity( SearchContext.Security security )
	{
		// A null security throws; any value other than PRIVATE and PUBLIC matches every bookmark.
		switch (security)
		{
			case PRIVATE:
				if ( !("PERSONAL".equals( resolveReportHeader().getExternalAccessCode() ))) { return false; }
				break;
			case PUBLIC:
				if ( !("CORPORATE".equals( resolveReportHeader().getExternalAccessCode() ))) { return false; }
				break;
		}

		// Default is to consider this as matching
		return true;
	}

	@Override
	public boolean itemMatchesTag( Integer orgId, String tagCode )
	{
		// The tag code is looked up as a key of the report's tag map, and only when the report
		// belongs to orgId.
		return ( orgId.equals( resolveReportHeader().getIpOrg() ) && resolveReportHeader().getTags().containsKey( tagCode ));
	}

	@Override
	public boolean itemMatchesHidden( boolean hidden )
	{
		// Hidden means display method HEADERFOOTER, so hidden=false matches any other code, null
		// included.
		return hidden == ("HEADERFOOTER".equals( resolveReportHeader().getDisplayMethodCode() ));
	}

	@Override
	public boolean itemMatchesSourceId( Integer sourceId )
	{
		// The header's source id must not be null; a null sourceId gives false.
		return resolveReportHeader().getSourceId().equals(sourceId);
	}

	@Override
	public boolean itemMatchesViewId( Integer viewId )
	{
		return resolveReportHeader().getViewId().equals(viewId);
	}

	@Override
	public boolean itemMatchesCategory( Integer searchOrg, Integer userOrg, String categoryCode )
	{
		Integer itemOrg = resolveReportHeader().getIpOrg();
		// The report must belong to the searched org or to the user's own org, and categoryCode
		// must not be null.
		return (searchOrg.equals( itemOrg ) || userOrg.equals( itemOrg )) &&
				categoryCode.equals( resolveReportHeader().getCategoryCode() );
	}

	@Override
	public boolean itemMatchesSubCategory( Integer searchOrg, Integer userOrg, String subCategoryCode )
	{
		Integer itemOrg = resolveReportHeader().getIpOrg();
		return (searchOrg.equals( itemOrg ) || userOrg.equals( itemOrg )) &&
				subCategoryCode.equals( resolveReportHeader().getSubCategoryCode() );
	}
}
