package com.brinorix.interfaces;

import org.apache.struts.action.ActionErrors;

import com.brinorix.util.DBAction;

/**
 * Resolves the members of access groups (people, roles, other groups, directory groups) into the
 * people they stand for, kept in AccessGroupFlat.
 */
public interface GroupFlatten {

	/**
	 * Resolves one group.
	 *
	 * @param ipOrg the organisation of the group
	 * @param withParents whether the groups that contain this group are resolved again too
	 * @return null when the group is resolved (a failure is thrown)
	 */
	public ActionErrors flatten(DBAction action, Integer accessGroupId, Integer ipOrg, boolean withParents) throws Exception;

	/**
	 * Resolves every group of an organisation.
	 */
	public void flattenAll(DBAction action, Integer ipOrg) throws Exception;
}
