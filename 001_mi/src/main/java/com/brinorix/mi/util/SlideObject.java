package com.brinorix.mi.util;

import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlidePropertyBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A slide of a storyboard: its bean, its components by component type, its properties by name,
 * and, for a slide made from a template, the template slide it shows.
 */
public class SlideObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SlideBean slideBean = new SlideBean();
	private Map<String, SlideComponentObject> slideComponents = new LinkedHashMap<String, SlideComponentObject>();
	private Map<String, SlidePropertyBean> slideProperties = new LinkedHashMap<String, SlidePropertyBean>();
	private SlideObject parentSlideObject;
	private boolean slideLoaded = false;
	private boolean hasFilters = false;
	private String overrideTemplate;
	private String thumbnailUrl;

	public SlideObject()
	{
	}

	public SlideBean getSlideBean()
	{
		return slideBean;
	}

	public void setSlideBean(SlideBean slideBean)
	{
		this.slideBean = slideBean;
	}

	public Integer getSlideId()
	{
		return slideBean == null ? null : slideBean.getSlideId();
	}

	/**
	 * @return the id of the storyboard version the slide belongs to
	 */
	public Integer getStoryboardId()
	{
		return slideBean == null ? null : slideBean.getStoryboardId();
	}

	public Integer getSectionId()
	{
		return slideBean == null ? null : slideBean.getSectionId();
	}

	public Integer getSlideOrder()
	{
		return slideBean == null ? null : slideBean.getSlideOrder();
	}

	public String getTitle()
	{
		return slideBean == null ? null : slideBean.getTitle();
	}

	/**
	 * @return true for a slide made from a template (its template is the parent slide object)
	 */
	public boolean isTemplate()
	{
		return slideBean != null && "TEMPLATE".equals(slideBean.getSlideTypeCode())
			&& slideBean.getParentSlideId() != null && slideBean.getParentSlideId().intValue() != 0;
	}

	public SlideObject getParentSlideObject()
	{
		return parentSlideObject;
	}

	public void setParentSlideObject(SlideObject parentSlideObject)
	{
		this.parentSlideObject = parentSlideObject;
	}

	// --------------------------------------------------------------- components

	/**
	 * @return the components by component type; the map is kept, so callers may change it
	 */
	public Map<String, SlideComponentObject> getSlideComponents()
	{
		return slideComponents;
	}

	public List<SlideComponentObject> getSlideComponentsAsList()
	{
		return new ArrayList<SlideComponentObject>(slideComponents.values());
	}

	public void addSlideComponent(SlideComponentObject component)
	{
		slideComponents.put(component.getComponentTypeCode(), component);
	}

	/**
	 * @return the component of the given type, or null
	 */
	public SlideComponentObject getSlideComponentObject(String componentTypeCode)
	{
		return slideComponents.get(componentTypeCode);
	}

	/**
	 * @return the slide's content component: its image, else its report, else its video; or null
	 */
	public SlideComponentObject getSlidesContent()
	{
		SlideComponentObject content = getSlideComponentObject("IMAGE");
		if (content == null)
			content = getSlideComponentObject("REPORT");
		if (content == null)
			content = getSlideComponentObject("VIDEO");
		return content;
	}

	/**
	 * @return the component id of the slide's content (the report id on a report slide), or null
	 */
	public Integer getContentId()
	{
		SlideComponentObject content = isReportSlide() ? getSlideComponentObject("REPORT") : getSlidesContent();
		return content == null ? null : content.getComponentId();
	}

	public boolean isReportSlide()
	{
		return getSlideComponentObject("REPORT") != null;
	}

	// --------------------------------------------------------------- properties

	/**
	 * @return the properties by name; the map is kept, so callers may change it
	 */
	public Map<String, SlidePropertyBean> getSlideProperties()
	{
		return slideProperties;
	}

	public void setSlideProperties(List<SlidePropertyBean> properties)
	{
		slideProperties = new LinkedHashMap<String, SlidePropertyBean>();
		if (properties != null)
		{
			for (SlidePropertyBean property : properties)
				slideProperties.put(property.getFormatKey(), property);
		}
	}

	public List<SlidePropertyBean> getSlidePropertiesAsList()
	{
		return new ArrayList<SlidePropertyBean>(slideProperties.values());
	}

	/**
	 * @return the property of the given name, or null
	 */
	public SlidePropertyBean getSlideProperty(String name)
	{
		return slideProperties.get(name);
	}

	public void addSlideProperty(SlidePropertyBean property)
	{
		slideProperties.put(property.getFormatKey(), property);
	}

	public void removeSlideProperty(SlidePropertyBean property)
	{
		if (property != null)
			slideProperties.remove(property.getFormatKey());
	}

	/**
	 * The display height and width of a component: the slide's TEXTHEIGHT and TEXTWIDTH for a text
	 * component, NONTEXTHEIGHT and NONTEXTWIDTH for any other, else the storyboard's; 0 where none
	 * is set.
	 *
	 * @return { height, width }
	 */
	public int[] getHeightWidth(SlideComponentObject component, StoryboardObject storyboard)
	{
		boolean text = component != null && "TEXT".equals(component.getComponentTypeCode());
		String heightName = text ? "TEXTHEIGHT" : "NONTEXTHEIGHT";
		String widthName = text ? "TEXTWIDTH" : "NONTEXTWIDTH";
		return new int[] { sizeProperty(heightName, storyboard), sizeProperty(widthName, storyboard) };
	}

	private int sizeProperty(String name, StoryboardObject storyboard)
	{
		String value = null;
		SlidePropertyBean property = getSlideProperty(name);
		if (property != null)
			value = property.getFormatValue();
		else if (storyboard != null)
			value = storyboard.getProperty(name, getSlideId());
		if (value == null)
			return 0;
		value = value.trim();
		if (value.endsWith("px"))
			value = value.substring(0, value.length() - 2).trim();
		try
		{
			return (int) Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	// -------------------------------------------------------------------- state

	public boolean isSlideLoaded()
	{
		return slideLoaded;
	}

	public void setSlideLoaded(boolean slideLoaded)
	{
		this.slideLoaded = slideLoaded;
	}

	public boolean isHasFilters()
	{
		return hasFilters;
	}

	public void setHasFilters(boolean hasFilters)
	{
		this.hasFilters = hasFilters;
	}

	public String getOverrideTemplate()
	{
		return overrideTemplate;
	}

	public void setOverrideTemplate(String overrideTemplate)
	{
		this.overrideTemplate = overrideTemplate;
	}

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl)
	{
		this.thumbnailUrl = thumbnailUrl;
	}
}
