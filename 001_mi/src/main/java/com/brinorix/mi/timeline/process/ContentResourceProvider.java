package com.brinorix.mi.timeline.process;

import com.brinorix.mi.data.ReportImageItemBean;

/**
 * Resources a timeline load hands to the items it builds: the images it loaded (or loads on
 * demand), the viewer and the timeline subject.
 */
public interface ContentResourceProvider {

	/**
	 * The image with the given id, or null if there is none or it could not be loaded.
	 */
	ReportImageItemBean getImage(Integer ipImage);

	/**
	 * The logged in user.
	 */
	Integer getIpPerson();

	/**
	 * The person whose timeline is loaded.
	 */
	Integer getSubjectIpPerson();
}
