/*
 * Holds a role's code, name, five flags, member count and index as serializable properties with
 * plain getters and setters.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A role as the administration web service returns it.
 */
public class RoleBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	/**
	 * The flags default to false when not set. Their getters are named getIsX, so JavaBeans
	 * introspection reports properties such as isDefault and isGuest rather than default and
	 * guest, which matters to anything that binds by property name.
	 */
	private boolean isDefault;
	private boolean isGuest;
	private boolean isEditable;
	private boolean isDeletable;
	private boolean isCloneable;
	/**
	 * Boxed, so it is null until set; callers must check it before unboxing.
	 */
	private Integer membersCount;
	/**
	 * Primitive, so an unset index reads as 0.
	 */
	private int index;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean getIsDefault()
	{
		return isDefault;
	}

	public void setIsDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public boolean getIsGuest()
	{
		return isGuest;
	}

	public void setIsGuest(boolean isGuest)
	{
		this.isGuest = isGuest;
	}

	public boolean getIsEditable()
	{
		return isEditable;
	}

	public void setIsEditable(boolean isEditable)
	{
		this.isEditable = isEditable;
	}

	public boolean getIsDeletable()
	{
		return isDeletable;
	}

	public void setIsDeletable(boolean isDeletable)
	{
		this.isDeletable = isDeletable;
	}

	public boolean getIsCloneable()
	{
		return isCloneable;
	}

	public void setIsCloneable(boolean isCloneable)
	{
		this.isCloneable = isCloneable;
	}

	public Integer getMembersCount()
	{
		return membersCount;
	}

	public void setMembersCount(Integer membersCount)
	{
		this.membersCount = membersCount;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

}
