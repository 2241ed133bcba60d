/*
 * Holds a user's id, list index, name parts, email, role code, status, job title and description
 * as serializable properties, each with a plain getter and setter.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A user as the administration web service returns it.
 */
public class UserBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive like index, so a bean whose id was never set reports 0.
	 */
	private int id;
	private int index;
	private String firstName;
	private String lastName;
	/**
	 * Stored on its own, not built from firstName, middleInitial and lastName. Setting those
	 * leaves fullName unchanged, so a caller that changes a name part must set this too if the two
	 * are to agree.
	 */
	private String fullName;
	private String middleInitial;
	private String email;
	/**
	 * A code only; the bean holds no role object or role name.
	 */
	private String roleCode;
	private String userStatus;
	private String jobTitle;
	private String description;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getMiddleInitial()
	{
		return middleInitial;
	}

	public void setMiddleInitial(String middleInitial)
	{
		this.middleInitial = middleInitial;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getRoleCode()
	{
		return roleCode;
	}

	public void setRoleCode(String roleCode)
	{
		this.roleCode = roleCode;
	}

	public String getUserStatus()
	{
		return userStatus;
	}

	public void setUserStatus(String userStatus)
	{
		this.userStatus = userStatus;
	}

	public String getJobTitle()
	{
		return jobTitle;
	}

	public void setJobTitle(String jobTitle)
	{
		this.jobTitle = jobTitle;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}
