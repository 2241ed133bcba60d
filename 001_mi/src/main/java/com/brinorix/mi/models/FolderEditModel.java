package com.brinorix.mi.models;

import java.util.List;

/**
 * A content folder (report category or sub category) as edited in the folder editor.
 */
public interface FolderEditModel {

	public String getName();

	public String getDescription();

	/**
	 * @return the parent category code; null or empty for a top level category
	 */
	public String getParent();

	public Integer getSortOrder();

	/**
	 * @return true when new content is saved to this folder by default as draft
	 */
	public boolean isDefaultDraft();

	/**
	 * @return who may use the folder, and at which access level
	 */
	public List<AccessLevelModel> getAccessLevels();
}
