/*
 * Groups one exported storyboard: an id, the StoryboardBean row, and three flat lists of slides,
 * slide components and slide properties. The lists are not nested under each slide, and this class
 * keeps no link from a component or property to its slide.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A storyboard in a version 4 export file: the storyboard row, its slides, their components and
 * properties.
 */
public class StoryboardExportBeanV4 implements Serializable {

	private int id;
	private StoryboardBean storyboard = null;
	private ArrayList<SlideBean> slides = new ArrayList<SlideBean>();
	private ArrayList<SlideComponentBean> components = new ArrayList<SlideComponentBean>();
	/**
	 * Properties can be replaced through setProperties; components, by contrast, have no setter.
	 */
	private ArrayList<SlidePropertyBean> properties = new ArrayList<SlidePropertyBean>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public StoryboardBean getStoryboard() {
		return storyboard;
	}

	public void setStoryboard(StoryboardBean storyboard) {
		this.storyboard = storyboard;
	}

	public ArrayList<SlideBean> getSlides() {
		return slides;
	}

	public void setSlides(ArrayList<SlideBean> slides) {
		this.slides = slides;
	}

	/**
	 * No setter exists for components, so callers append to the returned live list.
	 */
	public ArrayList<SlideComponentBean> getComponents() {
		return components;
	}

	public ArrayList<SlidePropertyBean> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<SlidePropertyBean> properties) {
		this.properties = properties;
	}

}
