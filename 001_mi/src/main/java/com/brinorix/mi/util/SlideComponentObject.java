package com.brinorix.mi.util;

import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A component of a slide (text, subtitle, image, video, report ...): its bean, its properties by
 * name, its loaded content (a text entity or a report context) and the HTML, style and script it
 * renders to.
 */
public class SlideComponentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SlideComponentBean slideComponentBean = new SlideComponentBean();
	private Map<String, SlidePropertyBean> componentProperties = new LinkedHashMap<String, SlidePropertyBean>();
	private Object content;
	private String contentHtml;
	private String styleHtml;
	private String javascript;

	public SlideComponentObject()
	{
	}

	public SlideComponentBean getSlideComponentBean()
	{
		return slideComponentBean;
	}

	public void setSlideComponentBean(SlideComponentBean slideComponentBean)
	{
		this.slideComponentBean = slideComponentBean;
	}

	public Integer getComponentId()
	{
		return slideComponentBean == null ? null : slideComponentBean.getComponentId();
	}

	public String getComponentTypeCode()
	{
		return slideComponentBean == null ? null : slideComponentBean.getComponentTypeCode();
	}

	/**
	 * @return the properties by name; the map is kept, so callers may change it
	 */
	public Map<String, SlidePropertyBean> getComponentProperties()
	{
		return componentProperties;
	}

	public void setComponentProperties(List<SlidePropertyBean> properties)
	{
		componentProperties = new LinkedHashMap<String, SlidePropertyBean>();
		if (properties != null)
		{
			for (SlidePropertyBean property : properties)
				componentProperties.put(property.getFormatKey(), property);
		}
	}

	public List<SlidePropertyBean> getComponentPropertiesAsList()
	{
		return new ArrayList<SlidePropertyBean>(componentProperties.values());
	}

	/**
	 * @return the property of the given name, or null
	 */
	public SlidePropertyBean getComponentProperty(String name)
	{
		return componentProperties.get(name);
	}

	public void addComponentProperty(SlidePropertyBean property)
	{
		componentProperties.put(property.getFormatKey(), property);
	}

	public void removeComponentProperty(SlidePropertyBean property)
	{
		if (property != null)
			componentProperties.remove(property.getFormatKey());
	}

	/**
	 * @return the loaded content: a TextEntityBean for text, subtitle, quote and video components,
	 *         a ReportContext for report components; null when not loaded
	 */
	public Object getContent()
	{
		return content;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}

	public String getContentHtml()
	{
		return contentHtml;
	}

	public void setContentHtml(String contentHtml)
	{
		this.contentHtml = contentHtml;
	}

	public String getStyleHtml()
	{
		return styleHtml;
	}

	public void setStyleHtml(String styleHtml)
	{
		this.styleHtml = styleHtml;
	}

	public String getJavascript()
	{
		return javascript;
	}

	public void setJavascript(String javascript)
	{
		this.javascript = javascript;
	}
}
