package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.SlidePropertyManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.StoryboardThemeManager;
import com.brinorix.mi.manager.StoryboardThemePropertyManager;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Each method that opens its own DBAction also disconnects it in finally. Failures are logged and
 * returned, or thrown in loadThemes, as one global error.process.save message, so callers cannot
 * tell one failure from another.
 */
public class StoryboardProcess 
{
	/** log4j logging */
	private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());

	private boolean changed = false;

	/**
	 * Saves changes to a Slide Component Property.  If the property does not exist, a new one is created.
	 * 
	 * @param param1 - the name of the Slide Component Property
	 * @param param2 - the value of the Slide Component Property
	 * @param slide - the <code>SlideObject</code> that contains the <code>SlideComponentObject</code>
	 * @param component - the <code>SlideComponentObject</code> whose property is being updated
	 * @return Errors messages, if any
	 */
    public ActionErrors updateSlideComponentProperty(String param1, String param2, SlideObject slide, SlideComponentObject component) 
    {
		logger.debug("Entering updateSlideComponentProperty()");

		ActionErrors errors = null;
		DBAction database = null;
		SlidePropertyManager slidePropertyManager = new SlidePropertyManager();
		
		// A template slide is replaced by its parent slide object, so a new property takes its
		// storyboard and slide IDs from the parent.
		if (slide.isTemplate())
		{
			slide = slide.getParentSlideObject();
		}

		try
		{
			database = new DBAction();

			SlidePropertyBean currentProperty = null;
			if (component.getComponentProperties() != null)
			{
				for (SlidePropertyBean temp : component.getComponentPropertiesAsList())
				{
					// Only the first property with this format key is updated. Any later
					// duplicates are left as they are.
					if (param1.equals(temp.getFormatKey()))
					{
						currentProperty = temp;
						break;
					}
				}
			}

			if (currentProperty != null)
			{
				SlidePropertyBean propertyBean = currentProperty;
				propertyBean.setFormatValue(param2);
				slidePropertyManager.updateSlideProperty(database, propertyBean);
			}
			else
			{
				SlidePropertyBean propertyBean = new SlidePropertyBean(
						slide.getStoryboardId(), 
						slide.getSlideId(), 
						component.getComponentTypeCode(), 
						component.getComponentId(), 
						param1, 
						param2);
				slidePropertyManager.insertSlideProperty(database, propertyBean);
				// The new bean is added to the component so a second call with the same key finds
				// it and updates it instead of inserting again.
				component.addComponentProperty(propertyBean);
			}
			
			// The update or insert is committed here. If anything throws before this, the
			// connection is disconnected without a commit.
			database.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("updateSlideComponentProperty() completed successfully");
        // null means success.
        return errors;
    }

    /**
     * This method changes the text of the requested <code>SlideComponent</code> (default: a TEXT slide component).  If the 
     * component has no text yet, a new text is created and linked to it.
     * 
     * @param storyboard - the <code>Storyboard</code> object on which the <code>SlideComponent</code> resides
     * @param slide - the <code>Slide</code> object on which the <code>SlideComponent</code> resides
     * @param text - the text to be added
     * @param componentTypeCode - the type of slide component (TEXT by default)
     * @param sessionBean - session information from the request
     * @return Errors messages, if any
     */
    public ActionErrors updateSlideText(StoryboardObject storyboard, SlideObject slide, String text, String componentTypeCode, SessionBean sessionBean) 
    {
		logger.debug("Entering updateSlideText()");

        SlideComponentObject slideComponentObject = null;

        // A null type falls back to TEXT.
        if (componentTypeCode == null)
        {
        	componentTypeCode = "TEXT";
        }
        
        // The first component of the requested type is the one edited.
        for (SlideComponentObject temp : slide.getSlideComponentsAsList())
        {
            if (componentTypeCode.equals(temp.getComponentTypeCode()))
            {
            	slideComponentObject = temp;
            	break;
            }
        }
            

		DBAction database = null;
		TextProcess textProcess = new TextProcess();
        TextEntityBean textBean = null;
        ActionErrors errors = null;
        SlideComponentManager manager = new SlideComponentManager();
        SlidePropertyManager spm = new SlidePropertyManager();

		try
		{
			database = new DBAction();

			//Save the text
			String oldText = null;
			// A null or zero component ID means the component has no text yet.
			if (UtilInteger.isNullOrZero(slideComponentObject.getComponentId()))
			{
				//Create a new text and link it to this slide
				textBean = new TextEntityBean();
				saveText(database, text, storyboard.getStoryboardBean().getVersionId(), slide.getSlideBean().getSlideTypeCode(), textBean, storyboard.getStoryboardBean().getIpOrg(), storyboard.getStoryboardBean().getIpAuthor());
				// The new text ID must be on the component bean before updateSlideComponent, so
				// the stored component points to the new text.
				slideComponentObject.getSlideComponentBean().setComponentId(textBean.getTextId());
				
				manager.updateSlideComponent(database, slideComponentObject.getSlideComponentBean(), slideComponentObject.getSlideComponentBean().getComponentTypeCode(), 0);
				for (SlidePropertyBean temp : slideComponentObject.getComponentPropertiesAsList())
				{
					// TEXT-level properties with level ID 0 were stored before any text existed.
					// Here they are re-pointed to the new text ID.
					if ("TEXT".equals(temp.getFormatLevelType()) && temp.getFormatLevelId() == 0)
					{
						temp.setFormatLevelId(textBean.getTextId());
						// The type and the 0 passed here are the values the property had before
						// this change.
						spm.updateSlideProperty(database, temp, temp.getFormatLevelType(), 0, null);
					}
				}
			}
			else
			{
				//Save the existing text
				textBean = new TextEntityBean();
				TextProcess.loadText(textBean, slideComponentObject.getComponentId(), database);
				oldText = textBean.getText();
				// Errors returned by saveText do not stop the event or the commit. They are handed
				// back to the caller at the end.
				errors = textProcess.saveText(database, slideComponentObject.getComponentId(), text, textBean);
			}
			
			// A newly created text has no old text, so it always records an event. Saving
			// identical text records none.
			if (oldText == null || !oldText.equals(text))
			{
				//Record the slide change event
				EventManager.createEvent(database, "SLIDE", "CHANGEDTEXT", new ArrayList<String>(), sessionBean.getPrsnBean().getIpPerson(), storyboard.getStoryboardId(), sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), slide.getSlideId());
			}

			database.commit();
		}
	    catch (ActionErrorsException e)
		{
	    	// These errors are returned as they are, without logging.
	    	return e.getErrors();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("updateSlideText() completed successfully");
        return errors;
    }

    /**
     * This method changes the video URL of the slide's IMAGE, REPORT or VIDEO <code>SlideComponent</code> (the first one found,
     * in that order) and turns that component into a VIDEO component.
     * 
     * @param storyboard - the <code>Storyboard</code> object on which the <code>SlideComponent</code> resides
     * @param slide - the <code>Slide</code> object on which the <code>SlideComponent</code> resides
     * @param text - the video URL to be added
     * @return Errors messages, if any
     */
    public ActionErrors changeVideoUrl(StoryboardObject storyboard, SlideObject slide, String text) 
    {
		logger.debug("Entering changeVideoUrl()");

        // The component to change is chosen in the order IMAGE, REPORT, VIDEO.
        SlideComponentObject slideComponentObject = slide.getSlideComponentObject("IMAGE");
        if (slideComponentObject == null)
        {
            slideComponentObject = slide.getSlideComponentObject("REPORT");
        }
        if (slideComponentObject == null)
        {
            slideComponentObject = slide.getSlideComponentObject("VIDEO");
        }
            
		DBAction database = null;
        ActionErrors errors = null;
        SlideComponentManager manager = new SlideComponentManager();
        SlidePropertyManager spm = new SlidePropertyManager();

		try
		{
			database = new DBAction();

			//Save the text
			
			TextEntityBean textBean = new TextEntityBean();
			// After either branch, textBean holds the ID of the text that stores the URL.
			if (UtilInteger.isNullOrZero(slideComponentObject.getSlideComponentBean().getComponentId()))
			{
				//Create a new text and link it to this slide
				saveText(database, text, storyboard.getStoryboardBean().getVersionId(), slide.getSlideBean().getSlideTypeCode(), textBean, storyboard.getStoryboardBean().getIpOrg(), storyboard.getStoryboardBean().getIpAuthor());
			}
			else
			{
				//Save the existing text
				TextProcess textProcess = new TextProcess();
				TextProcess.loadText(textBean, slideComponentObject.getComponentId(), database);
				errors = textProcess.saveText(database, slideComponentObject.getComponentId(), text, textBean);
			}

			// The previous component ID is read before it is overwritten on the next line. It is
			// passed to updateSlideComponent together with the new one.
			Integer oldTextId = slideComponentObject.getComponentId();
			slideComponentObject.getSlideComponentBean().setComponentId(textBean.getTextId());
			
			//Update the slide component
			String oldType = slideComponentObject.getSlideComponentBean().getComponentTypeCode();
			slideComponentObject.getSlideComponentBean().setComponentTypeCode("VIDEO");
			manager.updateSlideComponent(database, slideComponentObject.getSlideComponentBean(), oldType, oldTextId);
			
			//Update the component property
			for (SlidePropertyBean temp : slideComponentObject.getComponentPropertiesAsList())
			{
				//Change the property's component type and text ID to be the new ones
				//if the component type matches the old value and no component ID is set
				if (oldType.equals(temp.getFormatLevelType()) && temp.getFormatLevelId() == 0)
				{
					temp.setFormatLevelId(textBean.getTextId());
					temp.setFormatLevelType(slideComponentObject.getComponentTypeCode());
					// oldType and 0 are the values the property had before this change.
					spm.updateSlideProperty(database, temp, oldType, 0, null);
				}
			}

			//Force text to be loaded again
			slideComponentObject.setContent(textBean);

			database.commit();
		}
	    catch (ActionErrorsException e)
		{
	    	return e.getErrors();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("changeVideoUrl() completed successfully");
        return errors;
    }

    /**
     * Loads all <code>StoryboardTheme</code>s for the requested owner.  
     * @param ownerId - the owner of the themes
     * @return List of selected <code>StoryboardTheme</code>s
     */
    public List<StoryboardThemeBean> loadThemes(Integer ownerId) throws ActionErrorsException
    {
		logger.debug("Entering loadThemes()");

		DBAction database = null;
		StoryboardThemeManager manager = new StoryboardThemeManager();
        List<StoryboardThemeBean> themeList = new ArrayList<StoryboardThemeBean>();

		try
		{
			database = new DBAction();

            // The result replaces the empty list. On failure the method throws instead of
            // returning errors.
            themeList = manager.selectThemes(database, ownerId);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
		    throw new ActionErrorsException(errors);
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}


    	logger.debug("loadThemes() completed successfully");
        return themeList;
    }

    /**
     * Loads the specified <code>Storyboard</code>'s theme.  The found theme is set in the Storyboard's <code>StoryboardObject</code>.  If the
     * storyboard has a theme ID and the theme was not found in the given list, the storyboard theme is marked as deleted.
     * @param storyboard - the storyboard whose theme is being loaded
     * @param themeList - the list of all requested themes
     * @return <code>ActionErrors</code>, if any
     */
    public ActionErrors loadTheme(StoryboardObject storyboard, List<StoryboardThemeBean> themeList)
    {
		logger.debug("Entering loadTheme()");

        ActionErrors errors = null;
        
        // A storyboard with a theme ID starts out marked as deleted. The mark is cleared only when
        // the theme is found in the list. A theme ID of 0 is never marked.
        if (storyboard.getStoryboardBean().getThemeId() != 0)
        {
            storyboard.setThemeDeleted(true);
        }
        else
        {
            storyboard.setThemeDeleted(false);
        }
        
        // Cleared so the null check below reflects only this call.
        storyboard.setSbtb(null);
        
        //If the theme list is provided, loop through the available themes.  
        //If the current theme is still available, use it.
        if (themeList != null)
        {
            // The loop does not stop at a match. If the list holds the same theme ID twice, the
            // last one and its section errors win.
            for (StoryboardThemeBean sthb : themeList)
            {
                if (sthb.getThemeId().equals(storyboard.getStoryboardBean().getThemeId()))
                {
                    storyboard.setThemeDeleted(false);
                    storyboard.setSbtb(sthb);
                    errors = MIStoryboardThemeProcess.getSectionsForTheme(null, sthb);
                }
            }
        }

        // Reached when the list is null or has no matching theme, including when the theme ID is
        // 0. A theme loaded here leaves the deleted mark as set above.
        if (storyboard.getSbtb() == null)
        {
            //If the theme list is not provided, or the required theme is not in it, load the theme from the database.
            DBAction database = null;
            StoryboardThemeManager manager = new StoryboardThemeManager();
    
            try
            {
                database = new DBAction();
    
                storyboard.setSbtb(manager.selectTheme(database, storyboard.getStoryboardBean().getThemeId()));
                
                errors = MIStoryboardThemeProcess.getSectionsForTheme(null, storyboard.getSbtb());
            }
    		catch (Exception e)
    		{
    			logger.error("Error: " + e);
    			e.printStackTrace();
    
    			ActionErrors newErrors = new ActionErrors();
    			newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
    			// Any errors from the list step are replaced by this message.
    			return newErrors;
    		}
    		finally
    		{
    			try
    			{
    				if (database != null)
    				{
    					database.disconnect();
    				}
    			}
    			catch (Exception e)
    			{
    				logger.error(e);
    			}
    		}
        }

		logger.debug("loadTheme() completed successfully");
        return errors;
    }

    /**
     * Saves the <code>Storyboard</code> bean, e.g. after its theme was changed.
     * @param storyboard - the <code>Storyboard</code> object to save
     * @return <code>ActionErrors</code>, if any
     */
    public ActionErrors changeTheme(StoryboardObject storyboard)
	{
		logger.debug("Entering changeTheme()");

		ActionErrors errors = null;
		DBAction database = null;
        StoryboardManager manager = new StoryboardManager();

		try
		{
			database = new DBAction();
			// The whole bean is written, so the caller must set the new theme ID on it first.
			manager.updateStoryboard(database, storyboard.getStoryboardBean());
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try 
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	
	
    	logger.debug("changeTheme() completed successfully");
		return errors;
	}       	

    /**
     * Loads the properties of the given <code>StoryboardTheme</code> and sets them in the bean.
     * @param theme - the theme whose properties are loaded; nothing is done if null
     * @return <code>ActionErrors</code>, if any
     */
    public ActionErrors loadThemeProperties(StoryboardThemeBean theme)
	{
		logger.debug("Entering loadThemeProperties()");

		// A null theme returns null, the same as success.
		if (theme == null)
		{
			return null;
		}

		ActionErrors errors = null;
		DBAction database = null;
        StoryboardThemePropertyManager manager = new StoryboardThemePropertyManager();

		try
		{
			database = new DBAction();
			theme.setProperties(manager.loadPropertiesForTheme(database, theme.getThemeId()));
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try 
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	
	
    	logger.debug("loadThemeProperties() completed successfully");
		return errors;
	}

    /**
     * Adds a slide to the storyboard and then loads the 
     * corresponding template.  
     * @param storyboard - the <code>Storyboard</code> object on which the new <code>Slide</code> resides
     * @param orderNumber - the position where the new <code>Slide</code> should be inserted
     * @param slideTypeId - the ID by which the new <code>Slide</code> and its new section are looked up
     * @param sectionId - passed on to the new <code>Slide</code>
     * @param pageOrder - the order of the <code>Slide</code>'s page
     * @return Errors messages, if any
     */
    public ActionErrors addSlideTemplate(StoryboardObject storyboard, Integer orderNumber, Integer slideTypeId, Integer sectionId, Integer pageOrder) 
	{
		logger.debug("Entering addSlideTemplate()");

        ActionErrors errors = null;
        
		// slideTypeId is used both to pick the new section ID and, below, to find the slide just
		// added.
		errors = addSlide(storyboard, orderNumber, storyboard.getNewSectionId(slideTypeId), slideTypeId, "TEMPLATE", "", "", null, sectionId, pageOrder);

        //Retrieve the slide from it
        SlideObject slide = storyboard.getSlide(slideTypeId);
        
		// The template is loaded with a fresh connection, since null is passed.
		errors = loadSlideTemplate2(null, slide);

		// Incremented once per call, after the template load.
		storyboard.incrementStoryboardLength();

		logger.debug("addSlideTemplate() completed successfully");
		return errors;
	}

  /**
   * Loads the corresponding <code>SlideTemplate</code> and sets it as the slide's parent slide object.
   * @param database - the open DBAction object, or null to open a new one
   * @param slide - the <code>Slide</code> whose template is to be loaded
   * @return Errors messages, if any
   */
  private ActionErrors loadSlideTemplate2(DBAction database, SlideObject slide) 
	{
		logger.debug("Entering loadSlideTemplate()");

    // clean stays true when the caller passed a connection. Only a connection opened here is
    // disconnected in finally, so the caller keeps ownership of its own.
    boolean clean = true;
		ActionErrors errors = null;
		SlideManager slideManager = new SlideManager();
		SlideComponentManager slideComponentManager = new SlideComponentManager();

		try
		{
			if (database == null)
			{
			  clean = false;
  			database = new DBAction();
			}
			
			Integer templateId = slide.getSlideBean().getParentSlideId();
			// The template is the slide named by the slide's parent slide ID.
			SlideBean templateBean = slideManager.selectSlide(database, templateId, true);
			SlideObject template = new SlideObject();
      template.setSlideBean(templateBean);
			// The template object is attached before its components are added, so it is filled in
			// place.
			slide.setParentSlideObject(template);
			
			// The components are selected using the child slide's status code.
			List<SlideComponentBean> componentBeans = slideComponentManager.selectSlideComponents(
          database, 
          templateId, 
          true,
          slide.getSlideBean().getStatusCode());
			
			for (SlideComponentBean componentBean : componentBeans)
			{
				SlideComponentObject componentObject = new SlideComponentObject();
				
  			componentObject.setSlideComponentBean(componentBean);
				
				template.addSlideComponent(componentObject);
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
      try
      {
        // A connection supplied by the caller is left open so it can keep using it.
        if (!clean)
        {
          if (database != null)
          {
            database.disconnect();
          }
        }
      }
      catch (Exception e)
      {
        logger.error(e);
      }
		}

		logger.debug("loadSlideTemplate() completed successfully");
    return errors;
	}

    /**
     * Copies the requested Storyboard for the person who is the session user.
     * @param oldStoryboard - the source <code>StoryboardObject</code>
     * @param parentStoryboardUUID - the UUID identifying the parent report, if it is a copy
     * @param title - The new title
     * @return Errors messages, if any
     */
    public ActionErrors copyStoryboard(
        StoryboardObject oldStoryboard, 
        StoryboardObject newStoryboard, 
        SessionBean sessionBean, 
        String parentStoryboardUUID, 
        String title)
    {
        // A null subtitle, description and theme keep the values taken from the source storyboard.
        return copyStoryboard(oldStoryboard, newStoryboard, sessionBean, parentStoryboardUUID, title, null, null, null);
    }

    /**
     * Copies the requested Storyboard for the person who is the session user.
     * @param oldStoryboard - the source <code>StoryboardObject</code>
     * @param parentStoryboardUUID - the UUID identifying the parent report, if it is a copy
     * @param title - The new title
     * @param subtitle - The new subtitle
     * @param description - The new description
     * @param newThemeId - The new theme ID
     * @return Errors messages, if any
     */
	public ActionErrors copyStoryboard(
			StoryboardObject oldStoryboard, 
			StoryboardObject newStoryboard, 
			SessionBean sessionBean, 
			String parentStoryboardUUID, 
			String title, 
			String subtitle, 
			String description, 
			Integer newThemeId)
	{
		logger.debug("Entering copyStoryboard()");

		DBAction database = null;
        ActionErrors errors = null;
        
		try
		{
			Integer personId = sessionBean.getPrsnBean().getIpPerson();
			Integer orgId = sessionBean.getPersonSearchIpOrg();
			
			database = new DBAction();

            // Slides that are not loaded are loaded first, so their content is present when they
            // are duplicated.
            for (SlideObject slideObject : oldStoryboard.getSlides())
            {
                if (!slideObject.isSlideLoaded())
                {
                    loadSlideContent(slideObject, null, sessionBean);
                }
            }
            
            StoryboardBean newStoryboardBean = new StoryboardBean(oldStoryboard.getStoryboardBean(), personId, orgId, 0);
            // The parent UUID is set explicitly in both cases, so a null argument leaves the copy
            // with no parent UUID.
            if (parentStoryboardUUID != null)
            {
                newStoryboardBean.setParentStoryboardUUID(parentStoryboardUUID);
            }
            else
            {
                newStoryboardBean.setParentStoryboardUUID(null);
            }
            
            if (title != null)
            {
                newStoryboardBean.setTitle(title);
            }
            else
            {
                //The new title is the old title with a suffix
                newStoryboardBean.setTitle(newStoryboardBean.getTitle() + " " + UtilString.getResourceString("mi.text.report.copy.suffix"));
            }
            
            // A null or empty description keeps the one copied from the source.
            if (description != null && !"".equals(description))
            {
                newStoryboardBean.setDescription(description);
            }
            
            if (newThemeId != null)
            {
                //The new theme ID is set
                newStoryboardBean.setThemeId(newThemeId);
            }
            
            newStoryboard.setStoryboardBean(newStoryboardBean);
            
            // The first save gives the new storyboard its version ID, which the section properties
            // and duplicated slides need.
            saveStoryboard(newStoryboard, false, false, database, sessionBean);
            Integer versionId = newStoryboard.getStoryboardBean().getVersionId();

            // Section properties are rebuilt with the new version ID and keyed by their format
            // level ID.
            for (SlidePropertyBean temp : oldStoryboard.getSectionPropertiesAsList())
            {
                SlidePropertyBean newBean = new SlidePropertyBean(
                        versionId, 
                        temp.getSlideId(), 
                        temp);
                newStoryboard.addSectionProperty(temp.getFormatLevelId(), newBean);
            }

            Map<Integer, Integer> newChildToParentFilterLink = new HashMap<Integer, Integer>();
            Map<Integer, List<Integer>> newParentToChildFilterLink = new HashMap<Integer, List<Integer>>();
            // The keys and values are Integers, so copying the entries is enough.
            for (Integer key : oldStoryboard.getChildToParentFilterLink().keySet())
            {
                newChildToParentFilterLink.put(key, oldStoryboard.getChildToParentFilterLink().get(key));
            }
            // Each child list is copied, so later edits to the copy's filter links do not change
            // the source storyboard's lists.
            for (Integer key : oldStoryboard.getParentToChildFilterLink().keySet())
            {
                List<Integer> newList = new ArrayList<Integer>();
                for (Integer intValue : oldStoryboard.getParentToChildFilterLink().get(key))
                {
                    newList.add(intValue);
                }
                newParentToChildFilterLink.put(key, newList);
            }
            
            newStoryboard.setChildToParentFilterLink(newChildToParentFilterLink);
            newStoryboard.setParentToChildFilterLink(newParentToChildFilterLink);
            
            for (SlideObject oldSlideObject : oldStoryboard.getSlides())
            {
                SlideObject newSlideObject = new SlideObject();
                // The source slide order is read before duplicating and restored afterwards, so
                // each copied slide keeps its position.
                Integer parentSlideOrder = oldSlideObject.getSlideBean().getSlideOrder();
                
                duplicateSlide(oldStoryboard, 
                        oldSlideObject, 
                        null, 
                        orgId, 
                        personId, 
                        newSlideObject, 
                        database, 
                        null, 
                        versionId, 
                        false,
                        null,
                        true,
                        false);
                
                newSlideObject.getSlideBean().setSlideOrder(parentSlideOrder);
                
                // Only title pages get the new title, and only when a title is given. A subtitle
                // is saved only when it is non-empty.
                if (title != null && "TITLEPAGE".equals(newSlideObject.getSlideBean().getSlideTypeCode()))
                {
                    newSlideObject.getSlideBean().setTitle(title);
                    if (subtitle != null && !"".equals(subtitle))
                    {
                        SlideComponentObject tempObject = newSlideObject.getSlideComponentObject("SUBTITLE");
                        // textId stays null when the title page has no SUBTITLE component.
                        Integer textId = null;
                        if (tempObject != null)
                        {
                            textId = tempObject.getComponentId();
                        }
                        saveSubtitle(database, newSlideObject, textId, subtitle, null, orgId, personId);
                    }
                }
                
                newStoryboard.addSlide(newSlideObject);
            }

            // A second save stores the slides added above. Its errors become the method's result.
            errors = saveStoryboard(newStoryboard, false, false, database, sessionBean);

            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("requestortype", "PERSON");
            fields.put("requestor", personId);
            fields.put("storyboardid", oldStoryboard.getStoryboardId());
            fields.put("storyboardstatus", oldStoryboard.getStoryboardBean().getStatusCode());
            fields.put("storyboardname", oldStoryboard.getStoryboardBean().getTitle());
            // The copy event is recorded against the source storyboard's ID, status and title.
            MIReportProcess.createEvent(database, "STORYBOARD", "COPYSTORYBOARD", fields, personId, oldStoryboard.getStoryboardId(), orgId, sessionBean.getRemoteHost(), oldStoryboard.getStoryboardId());
            
            // Everything from both saves to the event is committed together here. An exception
            // anywhere above disconnects without a commit.
            database.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if (database != null)
				{
					database.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		
		logger.debug("copyStoryboard() completed successfully");
		return errors;
	}

    /**
     * Selects a version, or the latest version, of a storyboard.  Does NOT load ANY other
     * objects.  
     * @param database - an open database connection, or null to open a new one
     * @param storyboardUUID - the UUID of the storyboard to load
     * @param version - the version of the storyboard to load (null to load latest version) 
     * @param storyboardId - the internal ID of the storyboard, used when no UUID is given
     * @param sessionPersonId - the ID of the current user
     * @param published - selects the status of the latest version (true: DRAFT, false: OPEN, null: any)
     * @return the selected <code>StoryboardBean</code>
     * @throws Exception 
     */
    public StoryboardBean loadStoryboardBean(
        DBAction database, 
        String storyboardUUID, 
        Integer version, 
        Integer storyboardId, 
        Integer sessionPersonId, 
        Boolean published) throws Exception
    {
    	logger.debug("Entering loadStoryboardBean()");

        StoryboardBean storyboardBeanToReturn = null;
        // Same ownership rule as loadSlideTemplate2: only a connection opened here is
        // disconnected.
        boolean clean = true;
        StoryboardManager manager = new StoryboardManager();
        
        // There is no catch, so any exception from the managers reaches the caller after the
        // cleanup in finally.
        try
        {
            if (database == null)
            {
            	clean = false;
            	database = new DBAction();
            }
            
            String status = null;
            // A null published leaves status null, so the latest version of any status is
            // selected. true selects DRAFT and false selects OPEN.
            if (published != null)
            {
                status = "OPEN";
                if (published.booleanValue())
                {
                    status = "DRAFT";
                }
            }
            
            // A non-null UUID always wins. storyboardId is used only when the UUID is null.
            if (storyboardUUID != null)
            {
	            if (version != null)
	            {
	                storyboardBeanToReturn = manager.selectStoryboardVersionUUID(
	                        database, 
	                        storyboardUUID, 
	                        version, 
	                        sessionPersonId);
	            }
	            else
	            {
	                storyboardBeanToReturn = manager.selectStoryboardLatest(
	                        database, 
	                        storyboardUUID, 
	                        sessionPersonId, 
	                        status);
	            }
            }
            else
            {
	            if (version != null)
	            {
	                storyboardBeanToReturn = manager.selectStoryboardVersionInternal(
	                        database, 
	                        storyboardId, 
	                        version, 
	                        sessionPersonId);
	            }
	            else
	            {
	                storyboardBeanToReturn = manager.selectStoryboardLatestInternal(
	                        database, 
	                        storyboardId, 
	                        sessionPersonId, 
	                        status);
	            }
            	
            }
        }
        finally
        {
            try
            {
                if (!clean)
                {
                    if (database != null)
                    {
                        database.disconnect();
                    }
                }
            }
            catch (Exception e1)
            {
                logger.error(e1, e1);
            }
        }
        
    	logger.debug("loadStoryboardBean() completed successfully");
        return storyboardBeanToReturn;
    }


}
