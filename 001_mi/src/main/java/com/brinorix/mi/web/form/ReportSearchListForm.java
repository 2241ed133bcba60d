package com.brinorix.mi.web.form;

import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.SearchContext;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;

/**
 * Form bean of the content search list: the user and orgs it searches for, the type of content
 * listed, the content items loaded (by content id) and the state the list page last saved (its
 * list type, search text and advanced search settings).
 */
public final class ReportSearchListForm extends ActionForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ReportSearchListForm.class.getName());

	private Integer ipPerson = null;
	private Integer ipPrimaryOrg = null;
	private Integer ipOrg = null;
	private SearchContext.ItemType itemType = SearchContext.ItemType.REPORTS;
	private boolean publicContentOnly = false;
	private Map<String, ContentItem> allItems = new HashMap<String, ContentItem>();
	private String state = null;


	public void setIpPerson(Integer ipPerson) {
		this.ipPerson = ipPerson;
	}


	public void setIpPrimaryOrg(Integer ipPrimaryOrg) {
		this.ipPrimaryOrg = ipPrimaryOrg;
	}


	public void setIpOrg(Integer ipOrg) {
		this.ipOrg = ipOrg;
	}

	/**
	 * @return the type of content listed
	 */
	public SearchContext.ItemType getItemType() {
		return itemType;
	}

	public void setItemType(SearchContext.ItemType itemType) {
		this.itemType = itemType;
	}

	/**
	 * @return true when only public content is listed
	 */
	public boolean isPublicContentOnly() {
		return publicContentOnly;
	}

	public void setPublicContentOnly(boolean publicContentOnly) {
		this.publicContentOnly = publicContentOnly;
	}

	/**
	 * @return the content items loaded, by content id
	 */
	public Map<String, ContentItem> getAllItems() {
		return allItems;
	}

	public void setAllItems(Map<String, ContentItem> allItems) {
		this.allItems = allItems == null ? new HashMap<String, ContentItem>() : allItems;
	}


	/**
	 * @param state the state of the list page, name=value pairs joined by "&amp;" with the values
	 *            URL-encoded (UTF-8), as a query string is written
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the saved state, name to value (listType, searchType, searchText, searchCat ...);
	 *         empty when none was saved
	 */
	public Map<String, String> getStateMap() {
		Map<String, String> map = new HashMap<String, String>();
		if (state == null || state.trim().length() == 0)
			return map;
		for (String pair : state.split("&")) {
			if (pair.length() == 0)
				continue;
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			try {
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: " + e, e);
			} catch (IllegalArgumentException e) {
				log.debug("Unreadable state entry skipped: " + pair);
			}
		}
		return map;
	}
}
