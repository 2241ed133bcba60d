/*
 * Enumerates the kinds of dataset a chart can be built from, as plain constants with no fields or
 * behaviour.
 */
package com.brinorix.mi.charting;

public enum DataSetType {
    MULTI, 
    CATEGORY, 

    COMBINEDRANGE, 

    COMBINEDRANGEXY, 

    EVENT,
    FINANCE, 

    GISGMAP, 

    GISMAP, 
    GMAP, 

    GROUPHEATMAP, 

    HIGHLOW,
    HISTOGRAM, 

    INTERVALCATEGORY, 

    INTERVALXY, 
    MAP, 
    METER, 

    MULTICATEGORY, 
    PIE, 

    SIGNALS,

    TREEMAP,

    TRELLIS, 

    WEEKDENSITY, 

    WIND, 
    VALUE, 
    XY, 
    XYZ;
}
