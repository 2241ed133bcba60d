package com.brinorix.interfaces;

import java.util.HashMap;

import com.brinorix.util.DBAction;

/**
 * Logons of users: creates them and sets their passwords.
 */
public interface Authentication {

	/**
	 * Creates a new user (a new person id) with a logon.
	 *
	 * @param ipOrg the organisation of the user
	 * @param userId the logon name
	 * @param password the password
	 * @param hashPassword whether the password is given in clear (and is hashed for storage)
	 * @return the id of the new person
	 */
	public Integer createUser(DBAction action, Integer ipOrg, String userId, String password, boolean hashPassword)
			throws Exception;

	/**
	 * Creates a new user whose logon name is made from its id ("&lt;id&gt;@User").
	 *
	 * @return the id of the new person
	 */
	public Integer createUniqueUser(DBAction action, Integer ipOrg, String password, boolean hashPassword) throws Exception;

	/**
	 * Creates a logon name for an existing person.
	 */
	public void createLogon(DBAction action, String userId, Integer ipPerson) throws Exception;

	/**
	 * Sets the password of a logon.
	 *
	 * @param ipOrg the organisation of the user
	 * @param userId the logon name
	 * @param oldPassword the current password, checked when given (null: not checked)
	 * @param newPassword the new password
	 * @param result receives RESULT (SUCCESS / FAILURE) and, on failure, ERROR (a message key)
	 * @param hashPassword whether the password is given in clear (and is hashed for storage)
	 * @param forceChange whether the user must change the password at the next logon
	 */
	public void updateKey(DBAction action, Integer ipOrg, String userId, String oldPassword, String newPassword,
			HashMap<String, Object> result, boolean hashPassword, boolean forceChange) throws Exception;
}
