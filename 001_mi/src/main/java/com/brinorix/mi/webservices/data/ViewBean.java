/*
 * Holds a view's identity, descriptive text, type, status, access and category codes, its source,
 * the last modifier's name and five boolean flags as serializable properties. Category code and
 * name are kept side by side with no link between them, and so are source id and name, so each
 * setter changes only its own field. The flags use isX getters, unlike RoleBean's getIsX ones.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A view as the administration web service returns it.
 */
public class ViewBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until set, as do sourceId and sourceIpOrg.
	 */
	private Integer id;
	private String name;
	private String description;
	private String typeCode;
	private String statusCode;
	private String accessCode;
	/**
	 * Set independently of categoryName; updating the code neither looks up nor changes the name.
	 */
	private String categoryCode;
	private String categoryName;
	/**
	 * This, sourceIpOrg and sourceName are three separate fields. None is derived from another,
	 * and the two Integers may be null.
	 */
	private Integer sourceId;
	private Integer sourceIpOrg;
	private String sourceName;
	private String lastModifierName;
	/**
	 * The five flags default to false, so an unset bean reads as not cached, editable, deletable,
	 * copyable or cloned.
	 */
	private boolean cached;
	private boolean editable;
	private boolean deletable;
	private boolean copyable;
	private boolean cloned;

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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getTypeCode()
	{
		return typeCode;
	}

	public void setTypeCode(String typeCode)
	{
		this.typeCode = typeCode;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getAccessCode()
	{
		return accessCode;
	}

	public void setAccessCode(String accessCode)
	{
		this.accessCode = accessCode;
	}

	public String getCategoryCode()
	{
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode)
	{
		this.categoryCode = categoryCode;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	public Integer getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(Integer sourceId)
	{
		this.sourceId = sourceId;
	}

	public Integer getSourceIpOrg()
	{
		return sourceIpOrg;
	}

	public void setSourceIpOrg(Integer sourceIpOrg)
	{
		this.sourceIpOrg = sourceIpOrg;
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}

	public String getLastModifierName()
	{
		return lastModifierName;
	}

	public void setLastModifierName(String lastModifierName)
	{
		this.lastModifierName = lastModifierName;
	}

	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isDeletable()
	{
		return deletable;
	}

	public void setDeletable(boolean deletable)
	{
		this.deletable = deletable;
	}

	public boolean isCopyable()
	{
		return copyable;
	}

	public void setCopyable(boolean copyable)
	{
		this.copyable = copyable;
	}

	public boolean isCloned()
	{
		return cloned;
	}

	public void setCloned(boolean cloned)
	{
		this.cloned = cloned;
	}

}
