/*
 * Holds a reference type, code, version, name and sort order, plus a list of FieldCategoryBean
 * entries and a list of view strings, as serializable properties. Both lists start empty, and
 * extra setters accept an Integer version or an int sort order.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A view category (reference code) with its field categories and views.
 */
public class ViewCategoryBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String refType;
	private String refCode;
	private String refVersion;
	private String name;
	private Integer sortOrder;
	/**
	 * The list setters store whatever reference is passed, including null, and the getters return
	 * that same list for callers to change.
	 */
	private ArrayList<FieldCategoryBean> fieldCategories = new ArrayList<FieldCategoryBean>();
	private ArrayList<String> views = new ArrayList<String>();

	public String getRefType()
	{
		return refType;
	}

	public void setRefType(String refType)
	{
		this.refType = refType;
	}

	public String getRefCode()
	{
		return refCode;
	}

	public void setRefCode(String refCode)
	{
		this.refCode = refCode;
	}

	public String getRefVersion()
	{
		return refVersion;
	}

	public void setRefVersion(String refVersion)
	{
		this.refVersion = refVersion;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public ArrayList<FieldCategoryBean> getFieldCategories()
	{
		return fieldCategories;
	}

	public void setFieldCategories(ArrayList<FieldCategoryBean> fieldCategories)
	{
		this.fieldCategories = fieldCategories;
	}

	public ArrayList<String> getViews()
	{
		return views;
	}

	public void setViews(ArrayList<String> views)
	{
		this.views = views;
	}

	public void setRefVersion(Integer refVersion)
	{
		this.refVersion = refVersion == null ? null : refVersion.toString();
	}

	/**
	 * With both overloads present, setSortOrder(5) picks this int version and boxes the value,
	 * while an Integer argument or null goes to the Integer setter.
	 */
	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = Integer.valueOf(sortOrder);
	}

}
