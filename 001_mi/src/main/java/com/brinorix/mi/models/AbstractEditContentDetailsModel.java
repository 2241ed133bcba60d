package com.brinorix.mi.models;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Details of a content item (report, dashboard or storyboard) as the browse page edits them, with
 * the folders the content may be put in.
 */
public abstract class AbstractEditContentDetailsModel implements EditContentDetailsModel {
	private static final Logger log = Logger.getLogger(AbstractEditContentDetailsModel.class.getName());

	private final Integer contentId;
	private final String contentType;
	private final String title;
	private final String description;
	private final String categoryCode;
	private final String subCategoryCode;
	private final List<CustomValue<String>> categories = new ArrayList<CustomValue<String>>();

	/**
	 * @param session the current session, whose organisation's folders are loaded
	 */
	protected AbstractEditContentDetailsModel(Integer contentId, String contentType, String title, String description,
			String categoryCode, String subCategoryCode, SessionBean session) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.title = title;
		this.description = description;
		this.categoryCode = categoryCode;
		this.subCategoryCode = subCategoryCode;
		loadCategories(session);
	}

	/**
	 * Loads the organisation's folders (RPTCATEGORY codes) the content may be put in.
	 */
	private void loadCategories(SessionBean session) {
		try {
			List<RefCodeUtilBean> folders = OrgCache.getInstance().getOrgRefCodes(session.getOrgBean().getIpOrg(), "RPTCATEGORY");
			if (folders != null) {
				for (RefCodeUtilBean folder : folders) {
					categories.add(new CustomValue<String>(folder.getValue2(), folder.getValue3()));
				}
			}
		} catch (Exception e) {
			log.error("Error loading folders: " + e, e);
		}
	}

	@Override
	public Integer getContentId() {
		return contentId;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getCategoryCode() {
		return categoryCode;
	}

	@Override
	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	/**
	 * @return the folders the content may be put in
	 */
	public List<CustomValue<String>> getCategories() {
		return categories;
	}
}
