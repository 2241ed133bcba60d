/*
 * Holds one exported storyboard theme: its name, an id, the StoryboardThemeBean row, its property
 * beans and a list of sections. The sections are themselves ThemeExportBeanV4 objects, so a theme
 * forms a tree whose depth the class does not limit.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.StoryboardThemePropertyBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A storyboard theme in a version 4 export file: the theme row, its properties and its sections.
 */
public class ThemeExportBeanV4 implements Serializable {

	private String themeName = null;
	private int id;
	private StoryboardThemeBean theme = null;
	private ArrayList<StoryboardThemePropertyBean> properties = new ArrayList<StoryboardThemePropertyBean>();
	/**
	 * Recursive list in which each section can carry its own properties and further sections; it
	 * starts empty.
	 */
	private ArrayList<ThemeExportBeanV4> sections = new ArrayList<ThemeExportBeanV4>();

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public StoryboardThemeBean getTheme() {
		return theme;
	}

	public void setTheme(StoryboardThemeBean theme) {
		this.theme = theme;
	}

	public ArrayList<StoryboardThemePropertyBean> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<StoryboardThemePropertyBean> properties) {
		this.properties = properties;
	}

	public ArrayList<ThemeExportBeanV4> getSections() {
		return sections;
	}

	/**
	 * Stores the given list as is, so a null passed here is returned by getSections.
	 */
	public void setSections(ArrayList<ThemeExportBeanV4> sections) {
		this.sections = sections;
	}

}
