package com.brinorix.mi.models;

import com.brinorix.util.PersonCache;

/**
 * Summary of a content item for its information panel: name, description, folder, owner, last
 * change (in the user's date format) and how often it was viewed. Sent to the page as JSON from
 * its fields.
 */
public abstract class AbstractContentInfoModel {

	protected Integer contentId = null;
	protected String contentType = null;
	protected String name = null;
	protected String description = null;
	protected String categoryCode = null;
	protected String subCategoryCode = null;
	protected Integer ownerId = null;
	protected String ownerName = null;
	protected Integer lastModifierId = null;
	protected String lastModifierName = null;
	protected String lastModifiedDate = null;
	protected Integer hitCount = null;

	protected static String personName(Integer ipPerson) {
		if (ipPerson == null) {
			return null;
		}
		return PersonCache.getFullName(null, ipPerson);
	}
}
