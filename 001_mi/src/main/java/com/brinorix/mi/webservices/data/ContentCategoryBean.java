/*
 * Holds one category node as plain properties with getters and setters and no logic between them,
 * nesting its child categories in a list of the same type so a whole category tree can be returned
 * as one object. The child list starts empty, so children can be added without a setter call
 * first, and the two sort order setters let callers pass either a boxed or a primitive number.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report category or sub category as the administration web service returns it.
 */
public class ContentCategoryBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String category;
	private String subCategory;
	private String statusCode;
	private String loginAccessCode;
	private boolean isDraft;
	private boolean requiresExpert;
	/**
	 * A primitive int, so index reads as 0 until set, whereas sortOrder is an Integer and stays
	 * null until one of its setters is called.
	 */
	private int index;
	private Integer sortOrder;
	/**
	 * Never null on a new bean; setSubcategories stores the given list reference itself, so
	 * passing null there makes this getter return null.
	 */
	private ArrayList<ContentCategoryBean> subcategories = new ArrayList<ContentCategoryBean>();

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getSubCategory()
	{
		return subCategory;
	}

	public void setSubCategory(String subCategory)
	{
		this.subCategory = subCategory;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getLoginAccessCode()
	{
		return loginAccessCode;
	}

	public void setLoginAccessCode(String loginAccessCode)
	{
		this.loginAccessCode = loginAccessCode;
	}

	/**
	 * Named getIsDraft rather than isDraft, so bean-style readers see a property called isDraft,
	 * matching the field and setter names.
	 */
	public boolean getIsDraft()
	{
		return isDraft;
	}

	public void setIsDraft(boolean isDraft)
	{
		this.isDraft = isDraft;
	}

	public boolean isRequiresExpert()
	{
		return requiresExpert;
	}

	public void setRequiresExpert(boolean requiresExpert)
	{
		this.requiresExpert = requiresExpert;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public ArrayList<ContentCategoryBean> getSubcategories()
	{
		return subcategories;
	}

	public void setSubcategories(ArrayList<ContentCategoryBean> subcategories)
	{
		this.subcategories = subcategories;
	}

	/**
	 * Boxes the primitive into sortOrder; a call with an int picks this overload and one with an
	 * Integer picks the other, so a null order can only be set through the Integer one.
	 */
	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = Integer.valueOf(sortOrder);
	}

}
