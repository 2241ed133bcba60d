/*
 * Holds a storyboard theme's id, name, description and thumbnail id as serializable properties,
 * with no checks in the setters.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A storyboard theme as the administration web service returns it.
 */
public class StoryboardThemeBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String description;
	/**
	 * Boxed like id, so it is null when no thumbnail id has been set, and callers must check it
	 * before unboxing.
	 */
	private Integer thumbnailId;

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

	public Integer getThumbnailId()
	{
		return thumbnailId;
	}

	public void setThumbnailId(Integer thumbnailId)
	{
		this.thumbnailId = thumbnailId;
	}

}
