package com.brinorix.mi.util;

import com.brinorix.data.PersonSearchBean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One step of the help tour of a dashboard: a title and text shown in a bubble next to an element
 * of the page, with an arrow pointing at it.
 */
public class DashboardHelpItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * What the step is about.
	 */
	public enum ItemType
	{
		GENERIC,
		DASHBOARD,
		REPORT
	}

	/**
	 * Which side of the bubble the arrow is on.
	 */
	public enum ArrowPosition
	{
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	private final String title;
	private final String description;
	private final ItemType itemType;
	private final String anchorObjectId;
	private final String identifier;
	private final ArrowPosition arrowPosition;
	private String additionalText;
	private PersonSearchBean creator;
	private List users;
	private Date lastModifiedDate;
	private String jsOnShow;
	private String jsOnHide;
	private int offsetX;
	private int offsetY;

	/**
	 * @param title the title
	 * @param description the text
	 * @param itemType what the step is about
	 * @param anchorObjectId the id of the page element the bubble points at
	 * @param identifier the id a generic step is remembered by once seen, null for none
	 * @param arrowPosition which side the arrow is on
	 */
	public DashboardHelpItem(String title, String description, ItemType itemType, String anchorObjectId, String identifier,
		ArrowPosition arrowPosition)
	{
		this(title, description, itemType, anchorObjectId, identifier, arrowPosition, null);
	}

	/**
	 * @param additionalText more text shown under the text, may be null
	 */
	public DashboardHelpItem(String title, String description, ItemType itemType, String anchorObjectId, String identifier,
		ArrowPosition arrowPosition, String additionalText)
	{
		this.title = title;
		this.description = description;
		this.itemType = itemType;
		this.anchorObjectId = anchorObjectId;
		this.identifier = identifier;
		this.arrowPosition = arrowPosition;
		this.additionalText = additionalText;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public ItemType getItemType()
	{
		return itemType;
	}

	public String getAnchorObjectId()
	{
		return anchorObjectId;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public ArrowPosition getArrowPosition()
	{
		return arrowPosition;
	}

	public String getAdditionalText()
	{
		return additionalText;
	}

	public void setAdditionalText(String additionalText)
	{
		this.additionalText = additionalText;
	}

	/**
	 * @return who made the dashboard or report the step is about
	 */
	public PersonSearchBean getCreator()
	{
		return creator;
	}

	public void setCreator(PersonSearchBean creator)
	{
		this.creator = creator;
	}

	/**
	 * @return the people who have the dashboard or report among their favourites
	 */
	public List getUsers()
	{
		return users;
	}

	public void setUsers(List users)
	{
		this.users = users;
	}

	public Date getLastModifiedDate()
	{
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate)
	{
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * @return script run when the bubble is shown
	 */
	public String getJsOnShow()
	{
		return jsOnShow;
	}

	public void setJsOnShow(String jsOnShow)
	{
		this.jsOnShow = jsOnShow;
	}

	/**
	 * @return script run when the bubble is hidden
	 */
	public String getJsOnHide()
	{
		return jsOnHide;
	}

	public void setJsOnHide(String jsOnHide)
	{
		this.jsOnHide = jsOnHide;
	}

	public int getOffsetX()
	{
		return offsetX;
	}

	public void setOffsetX(int offsetX)
	{
		this.offsetX = offsetX;
	}

	public int getOffsetY()
	{
		return offsetY;
	}

	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}
}
