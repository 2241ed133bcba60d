package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A storyboard theme in a version 4 export file.
 */
public class ThemeExportBeanV4 implements Serializable {

	private String themeName = null;

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

}
