package com.brinorix.mi.content;

import com.brinorix.util.LanguageInfo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders content items by a sort code: PUBLISHDATE, ACCESSDATE and LASTMODIFIED put the newest
 * first (items without the date last); any other code (NAME by default) sorts by the translated
 * title, ignoring case. Items that tie are ordered by title.
 */
public class ContentItemComparator
		implements Comparator<ContentItem>, Serializable
{
	private String sortCode = null;
	private LanguageInfo langInfo = null;

	public ContentItemComparator( String sortCode, LanguageInfo langInfo )
	{
		this.sortCode = sortCode;
		this.langInfo = langInfo;
	}

	@Override
	public int compare( ContentItem item1, ContentItem item2 )
	{
		int result = 0;

		if ( "PUBLISHDATE".equals( sortCode ))
		{
			result = compareDates( item1.getPublishDate(), item2.getPublishDate() );
		}

		else if ( "ACCESSDATE".equals( sortCode ))
		{
			result = compareDates( item1.getLastAccessDate(), item2.getLastAccessDate() );
		}

		else if ( "LASTMODIFIED".equals( sortCode ))
		{
			result = compareDates( item1.getModificationDate(), item2.getModificationDate() );
		}

		if ( result == 0 )
		{
			result = title( item1 ).compareToIgnoreCase( title( item2 ));
		}

		return result;
	}

	// newest first, missing dates last
	private static int compareDates( Date date1, Date date2 )
	{
		if ( date1 == null && date2 == null ) { return 0; }
		if ( date1 == null ) { return 1; }
		if ( date2 == null ) { return -1; }
		return date2.compareTo( date1 );
	}

	private String title( ContentItem item )
	{
		String title = item.getTitle( langInfo );
		return title == null ? "" : title;
	}
}
