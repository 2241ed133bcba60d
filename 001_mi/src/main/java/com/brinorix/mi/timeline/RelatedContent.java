package com.brinorix.mi.timeline;

import java.io.Serializable;

/**
 * The content a comment refers to, and whether the current user may open it.
 */
public class RelatedContent implements Serializable {

	public Object object = null;
	public boolean viewable = false;
}
