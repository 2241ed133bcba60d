package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A storyboard in a version 4 export file.
 */
public class StoryboardExportBeanV4 implements Serializable {




}
