/*
 * Holds, for each chart type name, a fixed array of ChartFieldDefinition entries, with one table
 * for ordinary charts and a second for pivot charts, and picks which entry of a type controls
 * colour. Both tables are built together and lazily by initFieldDefinitions the first time either
 * synchronized getter runs; the shown code only reads them after that. getColourFieldDefinition
 * turns the pivot flag and the chart type into a code string. It then fetches that type's array
 * through one of the getters and returns the first entry whose getAxisCode() equals the code. An
 * unknown type name, or a type with no colour code, gives null rather than an exception.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.charting.ChartFieldDefinition.FieldRule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no instance state: both tables are static and shared by every caller in the class loader,
 * and all access goes through the static methods below.
 */
public class ChartFieldDefinitions {

    /**
     * The defined fields for each chart
     */
    private static Map<String, ChartFieldDefinition[]> fieldDefinitionsByType;
    /**
     * The defined fields for each pivot chart
     */
    private static Map<String, ChartFieldDefinition[]> pivotFieldDefinitionsByType;

    /**
     * Icon names passed as the sixth constructor argument of the definitions. Each table entry
     * reuses these constants; for example, every animation entry names ANIMATION_AREA_ICON.
     * Changing a value here changes it for every chart type at once.
     */
    private static final String ANIMATION_AREA_ICON = "animationAreaIcon";
    private static final String COLOUR_AREA_ICON = "colourAreaIcon";
    private static final String DESCRIPTION_AREA_ICON = "descriptionAreaIcon";
    private static final String END_AREA_ICON = "endAreaIcon";
    private static final String EVENT_AREA_ICON = "eventAreaIcon";
    /**
     * Used only by the entries built with FieldRule.GEOMETRY in the GIS types.
     */
    private static final String GEOFIELD_AREA_ICON = "geofieldAreaIcon";
    private static final String HIGH_AREA_ICON = "highAreaIcon";
    private static final String HORIZONTAL_AREA_ICON = "horizontalAreaIcon";
    private static final String LABEL_AREA_ICON = "labelAreaIcon";
    private static final String LATITUDE_AREA_ICON = "latitudeAreaIcon";
    /**
     * Used only by the LINK entry of GMAP.
     */
    private static final String LINK_AREA_ICON = "linkAreaIcon";
    private static final String LONGITUDE_AREA_ICON = "longitudeAreaIcon";
    private static final String LOW_AREA_ICON = "lowAreaIcon";
    private static final String MEASURE_AREA_ICON = "measureAreaIcon";
    /**
     * Used only by the X entry of SPIDER.
     */
    private static final String RADAR_AREA_ICON = "radarAreaIcon";
    private static final String REGION_AREA_ICON = "regionAreaIcon";
    private static final String SIZE_AREA_ICON = "sizeAreaIcon";
    private static final String START_AREA_ICON = "startAreaIcon";
    private static final String TOOLTIP_AREA_ICON = "tooltipAreaIcon";
    /**
     * Used by SCATTER's TREND entry and by the TRENDCOL entries of FINANCIALLINE, HIGHLOW and
     * CANDLESTICK.
     */
    private static final String TREND_AREA_ICON = "trendAreaIcon";
    private static final String VALUE_AREA_ICON = "valueAreaIcon";
    private static final String VERTICAL_AREA_ICON = "verticalAreaIcon";
    private static final String VOLUME_AREA_ICON = "volumeAreaIcon";


    /**
     * Returns the array stored for chartType in the non-pivot table, or null when the name is not
     * a key. A null name also gives null, because LinkedHashMap accepts null as a lookup key. Keys
     * must match exactly, case included: "PIE" gives three entries, while "pie" gives null. Being
     * static synchronized, the method locks on the class object, so the first caller builds both
     * tables while any concurrent caller waits.
     */
    public static synchronized ChartFieldDefinition[] getFieldDefinitions(String chartType) {
        // Null only before the first build. initFieldDefinitions fills both maps in one call, so
        // after it runs this check and the pivot getter's check both pass.
        if (fieldDefinitionsByType == null) {
            // Builds the pivot table as well, not just the one read here.
            initFieldDefinitions();
        }
        // Map.get hands back the array stored in the table, not a copy, so writing into the
        // returned array would change what every later caller sees.
        return fieldDefinitionsByType.get(chartType);
    }

    /**
     * Same lazy pattern as getFieldDefinitions, but against the pivot table, which holds only some
     * chart types. A type such as PIE or SCATTER that has ordinary definitions still returns null
     * here.
     */
    public static synchronized ChartFieldDefinition[] getPivotFieldDefinitions(String chartType) {
        // Tests the pivot map rather than the ordinary one. initFieldDefinitions assigns the pivot
        // map only after the ordinary map is fully filled, so a non-null pivot map means both
        // tables are complete.
        if (pivotFieldDefinitionsByType == null) {
            initFieldDefinitions();
        }
        // Null for any name not put in the pivot block: "LINE" yields three entries, while "MAP"
        // yields null.
        return pivotFieldDefinitionsByType.get(chartType);
    }

    /**
     * Return the chart/pivot field to use to control colour
     */
    public static ChartFieldDefinition getColourFieldDefinition(boolean isPivot, String chartType) {
        // Works in two stages: first choose a code from the pivot flag and chart type, then search
        // that type's array for an entry carrying the code. The method is not synchronized itself,
        // but it reaches the tables only through the synchronized getters, so the lazy build stays
        // guarded. If axisCode is still null after the first stage, the search is skipped and null
        // is returned.
        String axisCode = null;
        // Pivot charts use the COLUMN code whatever their type. Every array in the pivot table
        // ends with a COLUMN entry, so any type present there finds one; for example, (true,
        // "LINE") returns LINE's third pivot entry.
        if (isPivot) {
            axisCode = "COLUMN";
        } else if ("AUTO".equals(chartType)) {
            axisCode = "TRELLISCOLOUR";
        } else {
            // Starts null so that a name ChartType cannot parse leaves axisCode unset.
            ChartType type = null;
            try {
                // valueOf throws IllegalArgumentException for a name that is not a constant and
                // NullPointerException for null. Both are swallowed, so the method returns null
                // instead of failing; (false, "Pie") returns null because the match is
                // case-sensitive.
                type = ChartType.valueOf(chartType);
            } catch (Exception e) {
            }

            // Only the constants named in the switch set axisCode, and there is no default branch,
            // so any other parsed type falls through with null. This agrees with the ordinary
            // table: types absent from the switch, such as AREA, LINE, SPIDER or METER, have no
            // entry labelled mi.text.colour.
            if (type != null) {
                switch (type) {
                    // These types keep their colour on the X code. In each of their arrays the X
                    // entry is the one labelled mi.text.colour; for PIE it is the first of three
                    // entries, and for HISTOGRAM the second.
                    case PIE:
                    case PIE3D:
                    case RING:
                    case FUNNELCHART:
                    case HISTOGRAM:
                    case IMGPROPCHART:
                    case IMGBAR:
                        axisCode = "X";
                        break;
                    // Bar, cylinder and treemap types colour through a separate COLOURCODE entry,
                    // which each of them defines in the ordinary table. Renaming that code in one
                    // type's array would make this lookup return null for that type.
                    case HORIZONTALBAR:
                    case HORIZONTALBAR3D:
                    case STACKEDVERTICALBAR:
                    case VERTICALBAR3D:
                    case VERTICALBAR:
                    case LAYEREDHORIZONTALBAR:
                    case STACKEDHORIZONTALBAR:
                    case STACKEDVERTICALBAR3D:
                    case HORIZONTALCYLINDER:
                    case CYLINDER:
                    case TREEMAP:
                    case LAYEREDBAR:
                        axisCode = "COLOURCODE";
                        break;
                    // GROUPHEATMAP shares the trellis colour code; its TRELLISCOLOUR entry is the
                    // third of its six.
                    case GROUPHEATMAP:
                        axisCode = "TRELLISCOLOUR";
                        break;
                    // Map types keep colour on Y: in MAP, GISGMAP, GISMAP and GISHEATMAP, the Y
                    // entry is the required one labelled mi.text.colour.
                    case MAP:
                    case GISGMAP:
                    case GISMAP:
                    case GISHEATMAP:
                        axisCode = "Y";
                        break;
                    // These three types break with axisCode still null, so the method returns null
                    // for them; their arrays hold no colour-labelled entry either.
                    case HIGHLOW:
                    case CANDLESTICK:
                    case FINANCIALLINE:
                        break;
                    // Scatter and bubble-map types colour by BUBBLECAT, the optional entry
                    // labelled mi.text.colour in both of their arrays.
                    case SCATTER:
                    case GISBUBBLEMAP:
                        axisCode = "BUBBLECAT";
                        break;
                    // TRELLIS uses the same code as AUTO; its TRELLISCOLOUR entry is the third of
                    // four.
                    case TRELLIS:
                        axisCode = "TRELLISCOLOUR";
                        break;
                }
            }
        }
        // Stays null and is returned only when no code was chosen or no entry matched; a match
        // returns directly from inside the loop.
        ChartFieldDefinition colourField = null;
        if (axisCode != null) {
            ChartFieldDefinition[] fieldDefinitions = null;
            // The table is picked by the same isPivot flag as the code, so COLUMN is searched only
            // in pivot arrays and every other code only in ordinary arrays.
            if (isPivot) {
                fieldDefinitions = getPivotFieldDefinitions(chartType);
            } else {
                fieldDefinitions = getFieldDefinitions(chartType);
            }
            // A type that has a colour code but no array in the chosen table ends here with null.
            // An example is a non-pivot type name passed with isPivot true, such as (true, "PIE").
            if (fieldDefinitions != null) {
                // Linear scan in array order that returns the first hit. No array in either table
                // repeats a code, so the order would matter only if a code were repeated.
                for (ChartFieldDefinition def : fieldDefinitions) {
                    // axisCode is known to be non-null here, so calling equals on it cannot throw
                    // even when getAxisCode() returns null.
                    if (axisCode.equals(def.getAxisCode())) {
                        return def;
                    }
                }
            }
        }
        return colourField;
    }

    /**
     * Creates both tables from scratch. It is reached only from the two synchronized getters, so
     * it runs under the class lock and, in the shown code, only once. Each put maps an exact chart
     * type name to a new array. In each entry the first argument is an mi.text key, the second a
     * code string of the kind getColourFieldDefinition looks for, the fifth a FieldRule and the
     * sixth one of the icon constants.
     */
    private static void initFieldDefinitions() {
        // The ordinary map is assigned before it is filled. Other threads never see it half-built
        // only because every read goes through a getter holding the same lock. LinkedHashMap keeps
        // the put order, though the shown code only does keyed lookups.
        fieldDefinitionsByType = new LinkedHashMap<String, ChartFieldDefinition[]>();
        // AUTO is the only type using 99 in the third argument and the only one using
        // FieldRule.NONONPRIMARYGEO. Its four codes are the TRELLIS set that TRELLIS and
        // GROUPHEATMAP also use.
        fieldDefinitionsByType.put("AUTO", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "TRELLISCOLUMN", 99, true, FieldRule.NONONPRIMARYGEO, HORIZONTAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.verticalaxis", "TRELLISROW", 99, false, FieldRule.NONE, VERTICAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.colour", "TRELLISCOLOUR", 1, false, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "TRELLISSIZE", 1, false, FieldRule.MEASURE, SIZE_AREA_ICON, false),
        });
        // SCATTER is the only type with FieldRule.MEASUREORDATE, on X, and the only one with
        // FieldRule.TREND, on its TREND entry. Its BUBBLECAT entry is what the colour lookup
        // returns for scatter charts.
        fieldDefinitionsByType.put("SCATTER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.MEASUREORDATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "BUBBLECAT", 1, false, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Z", 1, false, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.trend", "TREND", 1, false, FieldRule.TREND, TREND_AREA_ICON, true),
        });
        // The measure sits on Y under the horizontal-axis label, and X is the colour entry
        // restricted by FieldRule.DIMENSION. So the X code the colour lookup uses for HISTOGRAM
        // returns the second entry, not the first.
        fieldDefinitionsByType.put("HISTOGRAM", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "X", 1, false, FieldRule.DIMENSION, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // As in the horizontal bar types, Y carries the horizontal-axis label with -1 in the third
        // argument, and X carries the vertical one. BOXANDWHISKER is not in the colour switch, so
        // it gets no colour definition.
        fieldDefinitionsByType.put("BOXANDWHISKER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", -1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // TREEMAP is the only type giving 3 in the third argument, on its LABEL entry. Its
        // COLOURCODE entry is what the bar branch of the colour lookup finds for it.
        fieldDefinitionsByType.put("TREEMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.label", "LABEL", 3, true, FieldRule.NONE, LABEL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "SIZE", 1, false, FieldRule.MEASURE, SIZE_AREA_ICON, false),
        });
        // Same four codes as AUTO, but with 2 instead of 99 on the column and row entries,
        // FieldRule.NONE on the column, and the row entry marked true rather than false in the
        // fourth argument.
        fieldDefinitionsByType.put("TRELLIS", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "TRELLISCOLUMN", 2, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.verticalaxis", "TRELLISROW", 2, true, FieldRule.NONE, VERTICAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.colour", "TRELLISCOLOUR", 1, false, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "TRELLISSIZE", 1, false, FieldRule.MEASURE, SIZE_AREA_ICON, false),
        });
        // Extends the trellis codes with LABEL and TOOLTIP. Unlike TRELLIS, its colour entry uses
        // FieldRule.MEASURE and its row and column entries pass false as the last argument.
        fieldDefinitionsByType.put("GROUPHEATMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "TRELLISCOLUMN", 2, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "TRELLISROW", 2, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "TRELLISCOLOUR", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "TRELLISSIZE", 1, false, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.label", "LABEL", 1, false, FieldRule.NONE, LABEL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "TOOLTIP", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
        });
        // The pattern of X with NONE, Y as a measure with -1, then animation recurs in
        // STACKEDAREA, the two category types, LINE, LINE3D and STEPPED. Of those, AREA, LINE and
        // STEPPED pass true as the last argument on Y.
        fieldDefinitionsByType.put("AREA", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Identical to AREA except that the last argument on Y is false.
        fieldDefinitionsByType.put("STACKEDAREA", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Horizontal types list Y first under the horizontal-axis label and X second under the
        // vertical one. HORIZONTALBAR alone among them passes true as the last argument on Y, and
        // its COLOURCODE entry serves the bar branch of the colour lookup.
        fieldDefinitionsByType.put("HORIZONTALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", -1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Same entries as HORIZONTALBAR apart from false on Y's last argument.
        // STACKEDHORIZONTALBAR, LAYEREDHORIZONTALBAR and HORIZONTALCYLINDER below repeat this
        // content, each in its own array.
        fieldDefinitionsByType.put("HORIZONTALBAR3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", -1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("STACKEDHORIZONTALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", -1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("LAYEREDHORIZONTALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", -1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Every put builds fresh objects, so editing one horizontal type's array leaves the
        // look-alike arrays unchanged.
        fieldDefinitionsByType.put("HORIZONTALCYLINDER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", -1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Unlike the other horizontal layouts, Y uses 1 rather than -1 here and there is no
        // COLOURCODE entry, which matches PROPORTIONALBAR's absence from the colour switch.
        fieldDefinitionsByType.put("PROPORTIONALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.MEASURE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.NONE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Vertical types put X first under the horizontal-axis label. VERTICALBAR is the only one
        // of them passing true as the last argument on Y.
        fieldDefinitionsByType.put("VERTICALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // This content is repeated unchanged for STACKEDVERTICALBAR, STACKEDVERTICALBAR3D,
        // CYLINDER and LAYEREDBAR, each of which the colour switch sends to COLOURCODE.
        fieldDefinitionsByType.put("VERTICALBAR3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("STACKEDVERTICALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("STACKEDVERTICALBAR3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("CYLINDER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("LAYEREDBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLOURCODE", 1, false, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // The category types share the vertical-bar axes but have no COLOURCODE entry, and neither
        // type appears in the colour switch.
        fieldDefinitionsByType.put("COMBINEDCATEGORY", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("OVERLAIDCATEGORY", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Financial types restrict X with FieldRule.DATE and add named measure codes such as
        // VALUEFIELD, VOLUMEFIELD and TRENDCOL. None of these is labelled colour, which agrees
        // with the empty colour case for them.
        fieldDefinitionsByType.put("FINANCIALLINE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.DATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.value", "VALUEFIELD", 1, true, FieldRule.MEASURE, VALUE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.volume", "VOLUMEFIELD", 1, true, FieldRule.MEASURE, VOLUME_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.trend", "TRENDCOL", 1, false, FieldRule.MEASURE, TREND_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // HIGHLOW and CANDLESTICK carry the same eight entries: a DATE-restricted X, five required
        // measures, an optional TRENDCOL and animation.
        fieldDefinitionsByType.put("HIGHLOW", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.DATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.start", "STARTFIELD", 1, true, FieldRule.MEASURE, START_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.end", "ENDFIELD", 1, true, FieldRule.MEASURE, END_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.high", "HIGHFIELD", 1, true, FieldRule.MEASURE, HIGH_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.low", "LOWFIELD", 1, true, FieldRule.MEASURE, LOW_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.volume", "VOLUMEFIELD", 1, true, FieldRule.MEASURE, VOLUME_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.trend", "TRENDCOL", 1, false, FieldRule.MEASURE, TREND_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Same content as HIGHLOW, built as a separate array.
        fieldDefinitionsByType.put("CANDLESTICK", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.DATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.start", "STARTFIELD", 1, true, FieldRule.MEASURE, START_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.end", "ENDFIELD", 1, true, FieldRule.MEASURE, END_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.high", "HIGHFIELD", 1, true, FieldRule.MEASURE, HIGH_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.low", "LOWFIELD", 1, true, FieldRule.MEASURE, LOW_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.volume", "VOLUMEFIELD", 1, true, FieldRule.MEASURE, VOLUME_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.trend", "TRENDCOL", 1, false, FieldRule.MEASURE, TREND_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // LINE passes true as the last argument on Y; LINE3D below is otherwise the same.
        fieldDefinitionsByType.put("LINE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Differs from LINE only in the last argument on Y.
        fieldDefinitionsByType.put("LINE3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Has just two entries and no animation entry, and uses 1 rather than -1 on Y; WEEKDENSITY
        // below is this plus animation.
        fieldDefinitionsByType.put("ZCHART", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.DATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
        });
        // Same content as LINE, including true on Y's last argument.
        fieldDefinitionsByType.put("STEPPED", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", -1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, true),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Y is the required entry labelled mi.text.colour, which is why the map branch of the
        // colour lookup searches for Y; the region sits on X.
        fieldDefinitionsByType.put("MAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "Y", 1, true, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.region", "X", 1, true, FieldRule.NONE, REGION_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Five entries and no animation entry: X carries the label, Y latitude and Z longitude as
        // measures, plus optional DESC and LINK, with LINK limited by FieldRule.DIMENSION. GMAP is
        // not in the colour switch.
        fieldDefinitionsByType.put("GMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.label", "X", 1, true, FieldRule.NONE, LABEL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.description", "DESC", 1, false, FieldRule.NONE, DESCRIPTION_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.link", "LINK", 1, false, FieldRule.DIMENSION, LINK_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.latitude", "Y", 1, true, FieldRule.MEASURE, LATITUDE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.longitude", "Z", 1, true, FieldRule.MEASURE, LONGITUDE_AREA_ICON, false),
        });
        // GIS types put a FieldRule.GEOMETRY entry on X. GISGMAP is the only one of them without
        // an animation entry.
        fieldDefinitionsByType.put("GISGMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.geofield", "X", 1, true, FieldRule.GEOMETRY, GEOFIELD_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "Y", 1, true, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
        });
        // Same as GISGMAP with an animation entry added.
        fieldDefinitionsByType.put("GISMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.geofield", "X", 1, true, FieldRule.GEOMETRY, GEOFIELD_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "Y", 1, true, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Here Y is the size measure, so colour moves to the optional BUBBLECAT entry, the code
        // the scatter branch of the colour lookup uses.
        fieldDefinitionsByType.put("GISBUBBLEMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.geofield", "X", 1, true, FieldRule.GEOMETRY, GEOFIELD_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "BUBBLECAT", 1, false, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Has no tooltip entry, unlike GISGMAP and GISMAP.
        fieldDefinitionsByType.put("GISHEATMAP", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.geofield", "X", 1, true, FieldRule.GEOMETRY, GEOFIELD_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "Y", 1, true, FieldRule.MEASURE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // METER, THERMOMETER, DIAL and NUMERIC share one pattern: a required MEASURE entry, an
        // optional LABEL entry labelled tooltip with -1, and animation.
        fieldDefinitionsByType.put("METER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.measure", "MEASURE", 1, true, FieldRule.MEASURE, MEASURE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("THERMOMETER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.measure", "MEASURE", 1, true, FieldRule.MEASURE, MEASURE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("DIAL", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.measure", "MEASURE", 1, true, FieldRule.MEASURE, MEASURE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("NUMERIC", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.measure", "MEASURE", 1, true, FieldRule.MEASURE, MEASURE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.tooltip", "LABEL", -1, false, FieldRule.NONE, TOOLTIP_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // VALUE keeps only the MEASURE entry.
        fieldDefinitionsByType.put("VALUE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.measure", "MEASURE", 1, true, FieldRule.MEASURE, MEASURE_AREA_ICON, false),
        });
        // PIE, PIE3D, RING, FUNNELCHART and IMGPROPCHART share this content: X is the required
        // colour entry and Y the size measure, matching the X code the colour lookup uses for
        // them.
        fieldDefinitionsByType.put("PIE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "X", 1, true, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("PIE3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "X", 1, true, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Reverses PIE's layout: Y comes first with -1, X carries the label, and there is no
        // colour entry. CATEGORYPIE is not in the colour switch, so a non-pivot colour lookup
        // returns null.
        fieldDefinitionsByType.put("CATEGORYPIE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.size", "Y", -1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.label", "X", 1, true, FieldRule.NONE, LABEL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("RING", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "X", 1, true, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("FUNNELCHART", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "X", 1, true, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        fieldDefinitionsByType.put("IMGPROPCHART", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "X", 1, true, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Adds an optional IMGBARTEXT entry under the horizontal-axis label after the PIE-style
        // colour and size entries.
        fieldDefinitionsByType.put("IMGBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.colour", "X", 1, true, FieldRule.NONE, COLOUR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", 1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.horizontalaxis", "IMGBARTEXT", 1, false, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // X is labelled radar and Y is the size measure with -1.
        fieldDefinitionsByType.put("SPIDER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.radar", "X", 1, true, FieldRule.NONE, RADAR_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.size", "Y", -1, true, FieldRule.MEASURE, SIZE_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Same shape as AREA except Y uses 1 rather than -1.
        fieldDefinitionsByType.put("WATERFALL", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.NONE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Splits the vertical side into a required EVENTVALUE measure and an events entry on Y
        // with -1, after a DATE-restricted X.
        fieldDefinitionsByType.put("EVENT", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.DATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "EVENTVALUE", 1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.events", "Y", -1, true, FieldRule.MEASURE, EVENT_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),
        });
        // Closes the ordinary table; the array's closing brace shares this entry's final line.
        fieldDefinitionsByType.put("WEEKDENSITY", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.DATE, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.MEASURE, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.animation", "TIMEANIMATION", 1, false, FieldRule.ANIMATION, ANIMATION_AREA_ICON, false),});

        // The pivot table is built after the ordinary one. Its entries use only
        // FieldRule.PIVOTNONMETRIC and PIVOTMETRIC, always with 1 and true in the third and fourth
        // arguments. Each array ends with the COLUMN entry that the pivot branch of
        // getColourFieldDefinition searches for, and every key here also has an ordinary
        // definition.
        pivotFieldDefinitionsByType = new LinkedHashMap<String, ChartFieldDefinition[]>();
        // Vertical-style pivot layout: a non-metric X under the horizontal-axis label, a metric Y
        // under the vertical one, then the non-metric COLUMN colour entry.
        pivotFieldDefinitionsByType.put("AREA", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("STACKEDAREA", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        // Horizontal pivot types keep X first but label it vertical axis and Y horizontal,
        // mirroring the swapped labels of their ordinary arrays.
        pivotFieldDefinitionsByType.put("HORIZONTALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("HORIZONTALBAR3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("STACKEDHORIZONTALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("LAYEREDHORIZONTALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("HORIZONTALCYLINDER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.verticalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.horizontalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        // Uses the vertical-style pivot layout, as the other vertical bar and cylinder types below
        // do.
        pivotFieldDefinitionsByType.put("VERTICALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("VERTICALBAR3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("STACKEDVERTICALBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("CYLINDER", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("STACKEDVERTICALBAR3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("LAYEREDBAR", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("COMBINEDCATEGORY", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("OVERLAIDCATEGORY", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("LINE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("LINE3D", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        pivotFieldDefinitionsByType.put("STEPPED", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
        // Unlike its ordinary array, CATEGORYPIE's pivot array uses axis labels and has a COLUMN
        // colour entry. So a pivot colour lookup for CATEGORYPIE succeeds, while a non-pivot one
        // returns null.
        pivotFieldDefinitionsByType.put("CATEGORYPIE", new ChartFieldDefinition[]{
                new ChartFieldDefinition("mi.text.horizontalaxis", "X", 1, true, FieldRule.PIVOTNONMETRIC, HORIZONTAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.verticalaxis", "Y", 1, true, FieldRule.PIVOTMETRIC, VERTICAL_AREA_ICON, false),
                new ChartFieldDefinition("mi.text.colour", "COLUMN", 1, true, FieldRule.PIVOTNONMETRIC, COLOUR_AREA_ICON, false),
        });
    }

}
