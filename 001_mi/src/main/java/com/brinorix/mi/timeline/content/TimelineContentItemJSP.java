package com.brinorix.mi.timeline.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSP (without ".jsp") that shows a timeline item, where it is not the item class's
 * simple name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TimelineContentItemJSP {

	String JSPName() default "";
}
