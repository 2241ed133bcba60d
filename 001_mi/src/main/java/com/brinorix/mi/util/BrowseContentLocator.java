package com.brinorix.mi.util;

import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.web.form.MIForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Records, for the session, the list of content items the user opened content from: the items of
 * the browse page, as the form held them, and whether the page was the mobile one.
 */
public class BrowseContentLocator implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<ContentItem> itemList;
	private final boolean mobile;

	/**
	 * @param form the browse form
	 * @param mobile true when the browsing is on the mobile site
	 */
	public BrowseContentLocator(MIForm form, boolean mobile)
	{
		// a copy, so later changes to the form's list do not move the recorded items
		this.itemList = new ArrayList<ContentItem>(form.getContentItems().values());
		this.mobile = mobile;
	}


}
