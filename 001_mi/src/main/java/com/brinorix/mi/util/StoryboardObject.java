package com.brinorix.mi.util;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.StoryboardThemePropertyBean;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.SessionUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * A storyboard as it is shown and edited: its bean, its slides (each with its components and
 * properties), the templates, the section properties, the theme, the filter links between the
 * reports on its slides and the state of the page that shows it.
 */
public class StoryboardObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(StoryboardObject.class);

	private StoryboardBean storyboardBean;
	private StoryboardThemeBean sbtb;
	private List<SlideObject> slides = new ArrayList<SlideObject>();
	private List<SlideObject> templates = new ArrayList<SlideObject>();
	private Map<Integer, Map<String, SlidePropertyBean>> sectionProperties = new LinkedHashMap<Integer, Map<String, SlidePropertyBean>>();
	private int storyboardLength = 0;
	private Integer startingSlide = Integer.valueOf(1);
	private boolean editMode = false;
	private boolean openStoryboardExists = true;
	private boolean themeDeleted = false;
	private boolean forceAdhoc = false;
	private Integer preloadAmount;
	private Integer slidesInMemory;
	private String accessLevel;
	private PersonFavouriteBean storyboardFavourite;
	private List<PersonSearchBean> privateAccessList = new ArrayList<PersonSearchBean>();
	private Map<String, ContentItem> relatedStoryboards = new LinkedHashMap<String, ContentItem>();

	/** Parent filter id to the filter ids linked to it. */
	private Map<Integer, ArrayList<Integer>> parentToChildFilterLink;
	/** Child filter id to the filter id it is linked to. */
	private Map<Integer, Integer> childToParentFilterLink;
	/** Every filter id that takes part in a link. */
	private List<Integer> filterLinkList;
	/** Links being edited: parent filter id to child filter id, as strings. */
	private Map<String, String> currentRptLinks = new HashMap<String, String>();
	/** Child filter ids whose links are removed on the next save. */
	private List<String> removedLinks = new ArrayList<String>();
	private ReportWrapperBean slideFilterLinkReport;
	private ReportWrapperBean slideFilterLinkToReport;
	/** Values of the storyboard-wide filters by filter id. */
	private Map<Integer, Object> globalFilterValues = new HashMap<Integer, Object>();
	private transient Map<String, QueueListener> listenerMap;

	public StoryboardObject()
	{
	}

	/**
	 * The run URL of a storyboard.
	 *
	 * @param storyboardUUID the storyboard's UUID
	 * @param iRequest the request, used to encode the URL for cookieless sessions
	 * @param ipOrg1 the storyboard's organisation
	 * @param ipOrg2 the client organisation
	 * @param filters parameters appended to the URL, may be null
	 * @param encode true if the URL is to be encoded for cookieless session communication
	 * @return the URL
	 */
	public static String generateInternalRunURL(String storyboardUUID, HttpServletRequest iRequest, Integer ipOrg1,
		Integer ipOrg2, ArrayList<KeyValuePair<String>> filters, boolean encode)
	{
		String runUrl = "/RunStoryboard.i4";
		if (iRequest != null && encode)
		{
			HttpSession session = iRequest.getSession(false);
			if (session != null)
				runUrl = SessionUtil.encodeURL(runUrl, iRequest);
		}
		StringBuilder answer = new StringBuilder();
		answer.append(runUrl).append("?").append("storyboardUUID").append("=").append(storyboardUUID);
		answer.append("&").append("primaryOrg").append("=").append(ipOrg1);
		answer.append("&").append("clientOrg").append("=").append(ipOrg2);
		if (filters != null)
		{
			for (KeyValuePair<String> kvp : filters)
			{
				try
				{
					answer.append("&").append(kvp.getKey()).append("=").append(URLEncoder.encode(kvp.getValue(), "UTF-8"));
				}
				catch (UnsupportedEncodingException uee)
				{
					logger.error(uee);
				}
			}
		}
		MIAdminProcess.appendOrgUrlParameters(answer, ipOrg2);
		return answer.toString();
	}

	/**
	 * A copy of this storyboard for work done away from the form (e.g. a broadcast run in the
	 * background): the beans and slides are shared, the lists and maps are the copy's own, so
	 * later edits in the form do not change what the copy holds.
	 *
	 * @param form the form that shows this storyboard
	 */
	public StoryboardObject copyStoryboard(MIForm form)
	{
		StoryboardObject copy = new StoryboardObject();
		copy.storyboardBean = storyboardBean;
		copy.sbtb = sbtb;
		copy.slides = new ArrayList<SlideObject>(slides);
		copy.templates = new ArrayList<SlideObject>(templates);
		for (Map.Entry<Integer, Map<String, SlidePropertyBean>> entry : sectionProperties.entrySet())
			copy.sectionProperties.put(entry.getKey(), new LinkedHashMap<String, SlidePropertyBean>(entry.getValue()));
		copy.storyboardLength = storyboardLength;
		copy.startingSlide = startingSlide;
		copy.editMode = editMode;
		copy.openStoryboardExists = openStoryboardExists;
		copy.themeDeleted = themeDeleted;
		copy.forceAdhoc = forceAdhoc;
		copy.preloadAmount = preloadAmount;
		copy.slidesInMemory = slidesInMemory;
		copy.accessLevel = accessLevel;
		copy.storyboardFavourite = storyboardFavourite;
		copy.privateAccessList = new ArrayList<PersonSearchBean>(privateAccessList);
		copy.relatedStoryboards = new LinkedHashMap<String, ContentItem>(relatedStoryboards);
		copy.setParentToChildFilterLink(getParentToChildFilterLink());
		copy.childToParentFilterLink = new HashMap<Integer, Integer>(getChildToParentFilterLink());
		copy.filterLinkList = new ArrayList<Integer>(getFilterLinkList());
		copy.globalFilterValues = new HashMap<Integer, Object>(globalFilterValues);
		return copy;
	}

	public StoryboardBean getStoryboardBean()
	{
		return storyboardBean;
	}

	public void setStoryboardBean(StoryboardBean storyboardBean)
	{
		this.storyboardBean = storyboardBean;
	}

	/**
	 * @return the storyboard id, or null when no storyboard is loaded
	 */
	public Integer getStoryboardId()
	{
		return storyboardBean == null ? null : storyboardBean.getStoryboardId();
	}

	/**
	 * @return the storyboard UUID, or null when no storyboard is loaded
	 */
	public String getStoryboardUUID()
	{
		return storyboardBean == null ? null : storyboardBean.getStoryboardUUID();
	}

	public StoryboardThemeBean getSbtb()
	{
		return sbtb;
	}

	public void setSbtb(StoryboardThemeBean sbtb)
	{
		this.sbtb = sbtb;
	}

	// ------------------------------------------------------------------ slides

	public List<SlideObject> getSlides()
	{
		return slides;
	}

	/**
	 * Replaces the slides; the storyboard length becomes the number of slides that have a position
	 * (associated content slides have none).
	 */
	public void setSlides(List<SlideObject> slides)
	{
		this.slides = slides == null ? new ArrayList<SlideObject>() : slides;
		int length = 0;
		for (SlideObject slide : this.slides)
		{
			if (!isAssociated(slide))
				length++;
		}
		storyboardLength = length;
	}

	/**
	 * Adds a slide. The storyboard length is not changed: the callers keep it.
	 */
	public void addSlide(SlideObject slide)
	{
		slides.add(slide);
	}

	public void removeSlide(SlideObject slide)
	{
		slides.remove(slide);
	}

	private static boolean isAssociated(SlideObject slide)
	{
		return slide.getSlideBean() != null && "ASSOCIATEDCONTENT".equals(slide.getSlideBean().getSlideTypeCode());
	}

	/**
	 * @param position the position of the slide, from 1
	 * @return the slide at that position (associated content slides aside), or null
	 */
	public SlideObject getSlide(int position)
	{
		for (SlideObject slide : slides)
		{
			if (isAssociated(slide))
				continue;
			Integer order = slide.getSlideBean().getSlideOrder();
			if (order != null && order.intValue() == position)
				return slide;
		}
		return null;
	}

	/**
	 * @return the slide (or template) with the given slide id, or null
	 */
	public SlideObject getSlideById(Integer slideId)
	{
		if (slideId == null)
			return null;
		for (SlideObject slide : slides)
		{
			if (slideId.equals(slide.getSlideId()))
				return slide;
		}
		return getTemplate(slideId);
	}

	/**
	 * @return the associated content slides of a slide, in their order
	 */
	public List<SlideObject> getAssociatedContentSlides(Integer parentSlideId)
	{
		List<SlideObject> result = new ArrayList<SlideObject>();
		for (SlideObject slide : slides)
		{
			if (isAssociated(slide) && parentSlideId != null && parentSlideId.equals(slide.getSlideBean().getParentSlideId()))
				result.add(slide);
		}
		Collections.sort(result, new Comparator<SlideObject>()
		{
			public int compare(SlideObject o1, SlideObject o2)
			{
				Integer order1 = o1.getSlideBean().getSlideOrder();
				Integer order2 = o2.getSlideBean().getSlideOrder();
				if (order1 == null)
					return order2 == null ? 0 : -1;
				if (order2 == null)
					return 1;
				return order1.compareTo(order2);
			}
		});
		return result;
	}

	public Integer getNumberAssociatedContentSlides(Integer parentSlideId)
	{
		return Integer.valueOf(getAssociatedContentSlides(parentSlideId).size());
	}

	/**
	 * @return the associated content slide of a slide at the given position, or null
	 */
	public SlideObject getAssociatedContentSlide(Integer parentSlideId, Integer position)
	{
		for (SlideObject slide : getAssociatedContentSlides(parentSlideId))
		{
			if (position != null && position.equals(slide.getSlideBean().getSlideOrder()))
				return slide;
		}
		return null;
	}

	/**
	 * The section a new slide at the given position belongs to: the section of the slide before
	 * that position, or of the first slide when there is none before it.
	 */
	public Integer getNewSectionId(Integer position)
	{
		int pos = position == null ? 1 : position.intValue();
		for (int i = pos - 1; i >= 1; i--)
		{
			SlideObject slide = getSlide(i);
			if (slide != null && slide.getSectionId() != null)
				return slide.getSectionId();
		}
		SlideObject first = getSlide(1);
		if (first != null && first.getSectionId() != null)
			return first.getSectionId();
		return Integer.valueOf(0);
	}

	public int getStoryboardLength()
	{
		return storyboardLength;
	}

	public void incrementStoryboardLength()
	{
		storyboardLength++;
	}

	public void decrementStoryboardLength()
	{
		if (storyboardLength > 0)
			storyboardLength--;
	}

	public Integer getStartingSlide()
	{
		return startingSlide;
	}

	public void setStartingSlide(Integer startingSlide)
	{
		this.startingSlide = startingSlide;
	}

	// --------------------------------------------------------------- templates

	public List<SlideObject> getTemplates()
	{
		return templates;
	}

	public void setTemplates(List<SlideObject> templates)
	{
		this.templates = templates == null ? new ArrayList<SlideObject>() : templates;
	}

	/**
	 * @return the template with the given slide id, or null
	 */
	public SlideObject getTemplate(Integer slideId)
	{
		if (slideId == null)
			return null;
		for (SlideObject template : templates)
		{
			if (slideId.equals(template.getSlideId()))
				return template;
		}
		return null;
	}

	public void removeTemplate(Integer slideId)
	{
		SlideObject template = getTemplate(slideId);
		if (template != null)
			templates.remove(template);
	}

	// -------------------------------------------------------------- properties

	/**
	 * @return the properties of a section by name; the map is kept, so callers may add to it
	 */
	public Map<String, SlidePropertyBean> getSectionProperties(Integer sectionId)
	{
		Map<String, SlidePropertyBean> properties = sectionProperties.get(sectionId);
		if (properties == null)
		{
			properties = new LinkedHashMap<String, SlidePropertyBean>();
			sectionProperties.put(sectionId, properties);
		}
		return properties;
	}

	public void setSectionProperties(Integer sectionId, List<SlidePropertyBean> properties)
	{
		Map<String, SlidePropertyBean> map = new LinkedHashMap<String, SlidePropertyBean>();
		if (properties != null)
		{
			for (SlidePropertyBean property : properties)
				map.put(property.getFormatKey(), property);
		}
		sectionProperties.put(sectionId, map);
	}

	public void addSectionProperty(Integer sectionId, SlidePropertyBean property)
	{
		getSectionProperties(sectionId).put(property.getFormatKey(), property);
	}

	/**
	 * @return the properties of every section
	 */
	public List<SlidePropertyBean> getSectionPropertiesAsList()
	{
		List<SlidePropertyBean> list = new ArrayList<SlidePropertyBean>();
		for (Map<String, SlidePropertyBean> properties : sectionProperties.values())
			list.addAll(properties.values());
		return list;
	}

	/**
	 * The value of a display property. With a slide id the slide's own property is taken first,
	 * then its section's property, then the property of its section's theme; the storyboard theme's
	 * property is taken last, and alone when no slide id is given.
	 *
	 * @return the value, or null when none is set
	 */
	public String getProperty(String name, Integer slideId)
	{
		if (slideId != null)
		{
			SlideObject slide = getSlideById(slideId);
			if (slide != null)
			{
				SlidePropertyBean property = slide.getSlideProperty(name);
				if (property != null)
					return property.getFormatValue();
				Integer sectionId = slide.getSectionId();
				if (sectionId != null)
				{
					Map<String, SlidePropertyBean> section = sectionProperties.get(sectionId);
					if (section != null && section.get(name) != null)
						return section.get(name).getFormatValue();
					if (sbtb != null && sbtb.getThemeBeans() != null)
					{
						for (StoryboardThemeBean sectionTheme : sbtb.getThemeBeans())
						{
							if (sectionId.equals(sectionTheme.getThemeId()))
							{
								String value = themeProperty(sectionTheme, name);
								if (value != null)
									return value;
								break;
							}
						}
					}
				}
			}
		}
		return sbtb == null ? null : themeProperty(sbtb, name);
	}

	private static String themeProperty(StoryboardThemeBean theme, String name)
	{
		if (theme.getProperties() == null)
			return null;
		for (StoryboardThemePropertyBean property : theme.getProperties())
		{
			if (name.equals(property.getFormatKey()))
				return property.getFormatValue();
		}
		return null;
	}

	// ------------------------------------------------------------------ reports

	/**
	 * @return the report context of a report component on a slide, or null
	 */
	public ReportContext getReportContext(Integer contentId, Integer slideId)
	{
		SlideObject slide = getSlideById(slideId);
		while (slide != null)
		{
			for (SlideComponentObject component : slide.getSlideComponentsAsList())
			{
				if ("REPORT".equals(component.getComponentTypeCode()) && contentId != null
					&& contentId.equals(component.getComponentId()) && component.getContent() instanceof ReportContext)
				{
					return (ReportContext) component.getContent();
				}
			}
			slide = slide.getParentSlideObject();
		}
		return null;
	}

	/**
	 * @return the loaded report of a report component on a slide, or null
	 */
	public ReportWrapperBean getReportWrapperBean(Integer contentId, Integer slideId)
	{
		ReportContext context = getReportContext(contentId, slideId);
		return context == null ? null : context.getReport();
	}

	/**
	 * @return the first loaded report with the given id, or null
	 */
	public ReportWrapperBean getReportWrapperBean(Integer reportId)
	{
		if (reportId == null)
			return null;
		for (ReportWrapperBean rwb : getReports())
		{
			if (reportId.equals(rwb.getReportId()))
				return rwb;
		}
		return null;
	}

	/**
	 * @return the reports loaded on the slides, each once
	 */
	public List<ReportWrapperBean> getReports()
	{
		List<ReportWrapperBean> reports = new ArrayList<ReportWrapperBean>();
		for (SlideObject slide : slides)
		{
			SlideObject current = slide;
			while (current != null)
			{
				for (SlideComponentObject component : current.getSlideComponentsAsList())
				{
					if ("REPORT".equals(component.getComponentTypeCode()) && component.getContent() instanceof ReportContext)
					{
						ReportWrapperBean rwb = ((ReportContext) component.getContent()).getReport();
						if (rwb != null && !reports.contains(rwb))
							reports.add(rwb);
					}
				}
				current = current.getParentSlideObject();
			}
		}
		return reports;
	}

	/**
	 * @return the ids of the reports placed on the slides, loaded or not, each once
	 */
	public List<Integer> getReportIds()
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (SlideObject slide : slides)
		{
			for (SlideComponentObject component : slide.getSlideComponentsAsList())
			{
				Integer id = component.getComponentId();
				if ("REPORT".equals(component.getComponentTypeCode()) && id != null && id.intValue() != 0 && !ids.contains(id))
					ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * The filter data source of a report on this storyboard. Unless all filters are asked for,
	 * the filters set storyboard-wide are left out.
	 */
	public ReportFilterDataSourceImp getReportFilterDatasourceImp(ReportWrapperBean rwb, SessionBean sessionBean, boolean allFilters)
	{
		ReportFilterDataSourceImp ds = new ReportFilterDataSourceImp(null, sessionBean, rwb);
		if (!allFilters)
		{
			for (Integer filterId : globalFilterValues.keySet())
				ds.addExclusion(filterId);
		}
		return ds;
	}

	// ------------------------------------------------------------ filter links

	public Map<Integer, ArrayList<Integer>> getParentToChildFilterLink()
	{
		if (parentToChildFilterLink == null)
			parentToChildFilterLink = new HashMap<Integer, ArrayList<Integer>>();
		return parentToChildFilterLink;
	}

	/**
	 * @param links the links to hold (copied); null clears them
	 */
	public void setParentToChildFilterLink(Map<Integer, ? extends List<Integer>> links)
	{
		if (links == null)
		{
			parentToChildFilterLink = null;
			return;
		}
		parentToChildFilterLink = new HashMap<Integer, ArrayList<Integer>>();
		for (Map.Entry<Integer, ? extends List<Integer>> entry : links.entrySet())
			parentToChildFilterLink.put(entry.getKey(), entry.getValue() == null ? new ArrayList<Integer>() : new ArrayList<Integer>(entry.getValue()));
	}

	public Map<Integer, Integer> getChildToParentFilterLink()
	{
		if (childToParentFilterLink == null)
			childToParentFilterLink = new HashMap<Integer, Integer>();
		return childToParentFilterLink;
	}

	/**
	 * @param links the links to hold; null clears them (and the list of linked filters)
	 */
	public void setChildToParentFilterLink(Map<Integer, Integer> links)
	{
		childToParentFilterLink = links;
		if (links == null)
			filterLinkList = null;
	}

	public List<Integer> getFilterLinkList()
	{
		if (filterLinkList == null)
			filterLinkList = new ArrayList<Integer>();
		return filterLinkList;
	}

	public Map<String, String> getCurrentRptLinks()
	{
		return currentRptLinks;
	}

	public List<String> getRemovedLinks()
	{
		return removedLinks;
	}

	public ReportWrapperBean getSlideFilterLinkReport()
	{
		return slideFilterLinkReport;
	}

	public void setSlideFilterLinkReport(ReportWrapperBean slideFilterLinkReport)
	{
		this.slideFilterLinkReport = slideFilterLinkReport;
	}

	public ReportWrapperBean getSlideFilterLinkToReport()
	{
		return slideFilterLinkToReport;
	}

	public void setSlideFilterLinkToReport(ReportWrapperBean slideFilterLinkToReport)
	{
		this.slideFilterLinkToReport = slideFilterLinkToReport;
	}

	public Map<Integer, Object> getGlobalFilterValues()
	{
		return globalFilterValues;
	}

	public void setGlobalFilterValues(Map<Integer, Object> globalFilterValues)
	{
		this.globalFilterValues = globalFilterValues == null ? new HashMap<Integer, Object>() : globalFilterValues;
	}

	// ------------------------------------------------------------------- state

	/**
	 * @return the background listeners of this storyboard by UUID; a map is made when none is held
	 */
	public Map<String, QueueListener> getListenerMap()
	{
		if (listenerMap == null)
			listenerMap = new HashMap<String, QueueListener>();
		return listenerMap;
	}

	public void setListenerMap(Map<String, QueueListener> listenerMap)
	{
		this.listenerMap = listenerMap;
	}

	public List<PersonSearchBean> getPrivateAccessList()
	{
		return privateAccessList;
	}

	public Map<String, ContentItem> getRelatedStoryboards()
	{
		return relatedStoryboards;
	}

	public void setRelatedStoryboards(Map<String, ContentItem> relatedStoryboards)
	{
		this.relatedStoryboards = relatedStoryboards == null ? new LinkedHashMap<String, ContentItem>() : relatedStoryboards;
	}

	public PersonFavouriteBean getStoryboardFavourite()
	{
		return storyboardFavourite;
	}

	public void setStoryboardFavourite(PersonFavouriteBean storyboardFavourite)
	{
		this.storyboardFavourite = storyboardFavourite;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	public boolean isOpenStoryboardExists()
	{
		return openStoryboardExists;
	}

	public void setOpenStoryboardExists(boolean openStoryboardExists)
	{
		this.openStoryboardExists = openStoryboardExists;
	}

	public boolean isThemeDeleted()
	{
		return themeDeleted;
	}

	public void setThemeDeleted(boolean themeDeleted)
	{
		this.themeDeleted = themeDeleted;
	}

	public boolean isForceAdhoc()
	{
		return forceAdhoc;
	}

	public void setForceAdhoc(boolean forceAdhoc)
	{
		this.forceAdhoc = forceAdhoc;
	}

	public Integer getPreloadAmount()
	{
		return preloadAmount;
	}

	public void setPreloadAmount(Integer preloadAmount)
	{
		this.preloadAmount = preloadAmount;
	}

	public Integer getSlidesInMemory()
	{
		return slidesInMemory;
	}

	public void setSlidesInMemory(Integer slidesInMemory)
	{
		this.slidesInMemory = slidesInMemory;
	}

	public String getAccessLevel()
	{
		return accessLevel;
	}

	public void setAccessLevel(String accessLevel)
	{
		this.accessLevel = accessLevel;
	}
}
