/*
 * Serves one chart's axis formatting settings and the option lists for its axis menus, all read
 * from the report format records held by the ReportWrapperBean. Most getters look up a record by
 * the type "CHART", a setting code and this chart's id. They return its format code, or its
 * description for title text, and return null when the record is absent. A few getters derive
 * their result: font sizes drop "pt", trellis rotation gets a default, Y axis control can be
 * rewritten, and reference lines are gathered from numbered codes. The axis number given at
 * construction decides the menu heading and which extra vertical axis title is read.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChartAxisFormatModelImpl implements ChartAxisFormatModel {

    /**
     * Source of every format record and of the chart metadata (type, orientation, category). Each
     * getter dereferences it, so it must be non-null.
     */
    private ReportWrapperBean rwb;
    /**
     * Key that scopes every format lookup to one chart of the report. Getters that fetch the chart
     * object need it to name a chart that exists.
     */
    private Integer chartId = null;
    private Integer fieldId = null;
    /**
     * Axis number picked in the axis menu. It uses the same numbering as getAxisList: 1 and 2 for
     * the main axes, 3 for the secondary vertical axis, 4 for the tertiary axis and higher values
     * for further vertical axes.
     */
    private Integer selectedField = 0;
    /**
     * Session handed to ReportFormatSaveProcess when getCustomValues builds the font family list.
     */
    private SessionBean sb;

    /**
     * Only stores references and does no lookups. Each getter therefore queries the wrapper at
     * call time and reflects whatever records it holds at that moment.
     */
    public ChartAxisFormatModelImpl(ReportWrapperBean rwb, Integer chartId, SessionBean sb, Integer selectedField) {
        this.rwb = rwb;
        this.sb = sb;
        this.chartId = chartId;
        this.selectedField = selectedField;
    }

    @Override
    public Integer getReportId() {
        return this.rwb.getReportId();
    }

    @Override
    public Integer getChartId() {
        return this.chartId;
    }

    /**
     * Title text is taken from the record's description, not its format code. Returns null when no
     * XTITLE record is saved for this chart.
     */
    @Override
    public String getXtitle() {
        String xtitle = null;
        // Same lookup shape as every getter below: record type "CHART", a code naming the setting,
        // and this chart's id. A null bean means the setting was never saved.
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XTITLE", null, this.chartId);
        if (bean != null) {
            xtitle = bean.getDescription();
        }
        return xtitle;
    }

    @Override
    public String getYtitle() {
        String ytitle = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YTITLE", null, this.chartId);
        if (bean != null) {
            ytitle = bean.getDescription();
        }
        return ytitle;
    }

    /**
     * Like the other titles, the secondary Y axis title comes from the description field.
     */
    @Override
    public String getSecondaryyaxistitle() {
        String ytitle = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SECONDARYYAXISTITLE", null, this.chartId);
        if (bean != null) {
            ytitle = bean.getDescription();
        }
        return ytitle;
    }

    /**
     * Returns the raw stored style code for the category axis title, or null when none is saved.
     */
    @Override
    public String getCategoryaxistitlestyle() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYAXISTITLESTYLE", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getCategoryaxistitlefontfamily() {
        String fontfamily = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYAXISTITLEFONTFAMILY", null, this.chartId);
        if (bean != null) {
            fontfamily = bean.getFormatCode();
        }
        return fontfamily;
    }

    /**
     * Removes every "pt" from the stored size, so "12pt" becomes "12" and the menu gets a bare
     * number. A value saved without the unit, such as "12", comes back unchanged.
     */
    @Override
    public String getCategoryaxistitlefontsize() {
        String fontsize = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYAXISTITLEFONTSIZE", null, this.chartId);
        if (bean != null) {
            fontsize = bean.getFormatCode().replaceAll("pt", "");
        }
        return fontsize;
    }

    @Override
    public String getCategoryaxistitlefontcolour() {
        String colour = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYAXISTITLEFONTCOLOUR", null, this.chartId);
        if (bean != null) {
            colour = bean.getFormatCode();
        }
        return colour;
    }

    @Override
    public String getCategoryaxistitlefontweight() {
        String bold = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYAXISTITLEFONTWEIGHT", null, this.chartId);
        if (bean != null) {
            bold = bean.getFormatCode();
        }
        return bold;
    }

    @Override
    public String getCategoryaxistitlefontstyle() {
        String italic = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYAXISTITLEFONTSTYLE", null, this.chartId);
        if (bean != null) {
            italic = bean.getFormatCode();
        }
        return italic;
    }

    /**
     * Range axis counterpart of the category axis title style. It returns the stored format code
     * as is.
     */
    @Override
    public String getRangeaxistitlestyle() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "RANGEAXISTITLESTYLE", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getRangeaxistitlefontfamily() {
        String fontfamily = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "RANGEAXISTITLEFONTFAMILY", null, this.chartId);
        if (bean != null) {
            fontfamily = bean.getFormatCode();
        }
        return fontfamily;
    }

    /**
     * Strips "pt" the same way as the category axis size, e.g. "10pt" gives "10".
     */
    @Override
    public String getRangeaxistitlefontsize() {
        String fontsize = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "RANGEAXISTITLEFONTSIZE", null, this.chartId);
        if (bean != null) {
            fontsize = bean.getFormatCode().replaceAll("pt", "");
        }
        return fontsize;
    }

    @Override
    public String getRangeaxistitlefontcolour() {
        String colour = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "RANGEAXISTITLEFONTCOLOUR", null, this.chartId);
        if (bean != null) {
            colour = bean.getFormatCode();
        }
        return colour;
    }

    @Override
    public String getRangeaxistitlefontweight() {
        String bold = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "RANGEAXISTITLEFONTWEIGHT", null, this.chartId);
        if (bean != null) {
            bold = bean.getFormatCode();
        }
        return bold;
    }

    @Override
    public String getRangeaxistitlefontstyle() {
        String italic = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "RANGEAXISTITLEFONTSTYLE", null, this.chartId);
        if (bean != null) {
            italic = bean.getFormatCode();
        }
        return italic;
    }

    /**
     * Returns the stored flag as a string and leaves any parsing to the caller. It is null when
     * nothing is saved.
     */
    @Override
    public String getShowxaxis() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SHOWXAXIS", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getXaxiscolour() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISCOLOUR", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    /**
     * Thickness is returned exactly as saved and is not converted to a number.
     */
    @Override
    public String getXaxisthickness() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISTHICKNESS", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getXaxismargin() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISMARGIN", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    /**
     * Returns the saved rotation code. A trellis chart with no saved rotation is given a fallback
     * value.
     */
    @Override
    public String getAxisrotation() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISROTATION", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        // The default applies only after the lookup comes back empty, so a saved rotation always
        // wins, even on a trellis chart. Example: a TRELLIS chart with no AXISROTATION record
        // returns "90UP", while a bar chart with none returns null. "90UP" is also one of the
        // options getCustomValues offers trellis charts.
        if ("TRELLIS".equals(this.rwb.getChart(this.chartId).getChart().getChartType()) && code == null) {
            code = "90UP";
        }
        return code;
    }

    /**
     * Category spacing code, returned without conversion.
     */
    @Override
    public String getCategoryspacing() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "CATEGORYSPACING", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getAxisspacing() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISSPACING", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    /**
     * X axis label style code. The font getters that follow read the related X label settings.
     */
    @Override
    public String getXaxislabelsstyle() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISLABELSSTYLE", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getXaxislabelsfontfamily() {
        String fontfamily = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISLABELSFONTFAMILY", null, this.chartId);
        if (bean != null) {
            fontfamily = bean.getFormatCode();
        }
        return fontfamily;
    }

    /**
     * Drops "pt" from the label font size, e.g. "9pt" gives "9".
     */
    @Override
    public String getXaxislabelsfontsize() {
        String fontsize = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISLABELSFONTSIZE", null, this.chartId);
        if (bean != null) {
            fontsize = bean.getFormatCode().replaceAll("pt", "");
        }
        return fontsize;
    }

    @Override
    public String getXaxislabelsfontcolour() {
        String colour = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISLABELSFONTCOLOUR", null, this.chartId);
        if (bean != null) {
            colour = bean.getFormatCode();
        }
        return colour;
    }

    @Override
    public String getXaxislabelsfontweight() {
        String bold = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISLABELSFONTWEIGHT", null, this.chartId);
        if (bean != null) {
            bold = bean.getFormatCode();
        }
        return bold;
    }

    @Override
    public String getXaxislabelsfontstyle() {
        String italic = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISLABELSFONTSTYLE", null, this.chartId);
        if (bean != null) {
            italic = bean.getFormatCode();
        }
        return italic;
    }

    /**
     * Returns the stored pivot ordering code unchanged.
     */
    @Override
    public String getPivotxorder() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "PIVOTXORDER", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    @Override
    public String getShowyaxis() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SHOWYAXIS", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    /**
     * Y axis arrow flag as saved, or null.
     */
    @Override
    public String getShowyaxisarrow() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SHOWYAXISARROW", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    @Override
    public String getYaxiscolour() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISCOLOUR", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    @Override
    public String getYaxisthickness() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISTHICKNESS", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    /**
     * The prefix is returned as saved. Applying it to values is left to the caller.
     */
    @Override
    public String getYprefix() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YPREFIX", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    @Override
    public String getYsuffix() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YSUFFIX", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    /**
     * Decimal places come back as a string, e.g. "2", and are not parsed here.
     */
    @Override
    public String getYdecimalplaces() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YDECIMALPLACES", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    /**
     * Returns the stored trend code, or null when none is saved.
     */
    @Override
    public String getDesiredtrend() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "DESIREDTREND", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    /**
     * The values offered for this setting come from the "axislocation" list built in
     * getCustomValues: "", "TOPORLEFT" or "BOTTOMORRIGHT".
     */
    @Override
    public String getAxislocation() {
        String location = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISLOCATION", null, this.chartId);
        if (bean != null) {
            location = bean.getFormatCode();
        }
        return location;
    }

    @Override
    public String getYaxislabelsstyle() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISLABELSSTYLE", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getYaxislabelsfontfamily() {
        String fontfamily = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISLABELSFONTFAMILY", null, this.chartId);
        if (bean != null) {
            fontfamily = bean.getFormatCode();
        }
        return fontfamily;
    }

    /**
     * Same "pt" stripping as the other font size getters.
     */
    @Override
    public String getYaxislabelsfontsize() {
        String fontsize = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISLABELSFONTSIZE", null, this.chartId);
        if (bean != null) {
            fontsize = bean.getFormatCode().replaceAll("pt", "");
        }
        return fontsize;
    }

    @Override
    public String getYaxislabelsfontcolour() {
        String colour = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISLABELSFONTCOLOUR", null, this.chartId);
        if (bean != null) {
            colour = bean.getFormatCode();
        }
        return colour;
    }

    @Override
    public String getYaxislabelsfontweight() {
        String bold = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISLABELSFONTWEIGHT", null, this.chartId);
        if (bean != null) {
            bold = bean.getFormatCode();
        }
        return bold;
    }

    @Override
    public String getYaxislabelsfontstyle() {
        String italic = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISLABELSFONTSTYLE", null, this.chartId);
        if (bean != null) {
            italic = bean.getFormatCode();
        }
        return italic;
    }

    /**
     * The secondary Y axis number formatting getters mirror the primary ones and read their own
     * codes.
     */
    @Override
    public String getSecondaryyprefix() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SECONDARYYPREFIX", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    @Override
    public String getSecondaryysuffix() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SECONDARYYSUFFIX", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    @Override
    public String getSecondaryydecimalplaces() {
        String multiplier = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "SECONDARYYDECIMALPLACES", null, this.chartId);
        if (bean != null) {
            multiplier = bean.getFormatCode();
        }
        return multiplier;
    }

    /**
     * Reads the Y axis control mode. For five chart types a saved "RANGE" is reported as "AUTO".
     * The stored record itself is not changed.
     */
    @Override
    public String getYaxiscontrol() {
        String control = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISCONTROL", null, this.chartId);
        if (bean != null) {
            control = bean.getFormatCode();
        }
        // type is dereferenced directly, so getChartType must return a non-null type for this
        // chart.
        String type = this.rwb.getChartType(this.chartId);
        // Example: a STACKEDAREA chart with "RANGE" saved returns "AUTO", while a LINE chart with
        // "RANGE" returns "RANGE". A null or "AUTO" control passes through for any type.
        if ((type.equals("STACKEDAREA") || type.equals("STACKEDHORIZONTALBAR") || 
            type.equals("STACKEDVERTICALBAR") || type.equals("STACKEDVERTICALBAR3D") || type.equals("WATERFALL") ) && 
            "RANGE".equals(control)) {
            control = "AUTO";
        }
        return control;
    }

    /**
     * Lower bound of the primary value axis, returned as the saved string. It pairs with
     * getAxisupperrange.
     */
    @Override
    public String getAxislowerrange() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISLOWERRANGE", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    @Override
    public String getAxisupperrange() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISUPPERRANGE", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    /**
     * Scale code for the primary Y axis, as saved.
     */
    @Override
    public String getYaxisscale() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISSCALE", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    /**
     * Builds one "position|colour|text" entry for each Y reference line, in index order. The first
     * line uses the bare codes such as YREFLINEPOSITION, and later lines use YREFLINEPOSITION1,
     * YREFLINEPOSITION2 and so on.
     */
    @Override
    public ArrayList<String> getYRefLine() {
        ArrayList<String> refLine = new ArrayList<String>();
        int i = 0;
        String codePosition = null;
        String codeColour = null;
        String codeText = null;
        String position = null;
        String colour = null;
        String text = null;

        while (true) {
            codePosition = "YREFLINEPOSITION";
            // Index 0 gets no suffix, so the second line's codes end in "1". No code ending in "0"
            // is ever read.
            if (i > 0) {
                codePosition += i;
            }
            ReportFormatBean yRefLinePositionBean = this.rwb.getReportFormat("CHART", null,
                    codePosition, null, this.chartId);
            // Only the position record controls the loop. The first missing position ends the
            // list, so a saved YREFLINEPOSITION2 without a YREFLINEPOSITION1 is never reached.
            // With no lines saved, the result is an empty list.
            if (yRefLinePositionBean == null) {
                break;
            }

            position = yRefLinePositionBean.getFormatCode();

            codeColour = "YREFLINECOLOUR";
            if (i > 0) {
                codeColour += i;
            }
            ReportFormatBean yRefLineColourBean = this.rwb.getReportFormat("CHART", null, codeColour,
                    null, this.chartId);
            // Colour is optional. A missing record or the literal string "null" both become an
            // empty colour.
            if (yRefLineColourBean == null || "null".equals(yRefLineColourBean.getFormatCode())) {
                colour = "";
            } else {
                colour = yRefLineColourBean.getFormatCode();
            }

            codeText = "YREFLINETEXT";
            if (i > 0) {
                codeText += i;
            }
            ReportFormatBean yRefLineTextBean = this.rwb.getReportFormat("CHART", null, codeText,
                    null, this.chartId);
            if (yRefLineTextBean == null) {
                text = "";
            } else {
                text = yRefLineTextBean.getFormatCode();
            }
            // Example: position "50", no colour record and text "Target" give "50||Target". The
            // empty middle field keeps the field positions stable for anyone splitting on "|".
            refLine.add(position + "|" + colour + "|" + text);
            i++;
        }

        return refLine;
    }

    /**
     * Lower bound of the domain (X) axis, as saved.
     */
    @Override
    public String getDomainaxislowerrange() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "DOMAINAXISLOWERRANGE", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    @Override
    public String getDomainaxisupperrange() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "DOMAINAXISUPPERRANGE", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    /**
     * X axis scale code, returned without conversion.
     */
    @Override
    public String getXaxisscale() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISSCALE", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    /**
     * Single X reference line read from unnumbered codes only. Each missing part becomes an empty
     * string, so the result always has two separators and is "||" when nothing is saved.
     */
    @Override
    public String getXreflinevalue() {
        String position = "";
        ReportFormatBean xRefLinePositionBean = this.rwb.getReportFormat("CHART", null,
                "XREFLINEPOSITION", null, this.chartId);
        if (xRefLinePositionBean != null) {
            position = xRefLinePositionBean.getFormatCode();
        }

        String colour = "";
        ReportFormatBean xRefLineColourBean = this.rwb.getReportFormat("CHART", null,
                "XREFLINECOLOUR", null, this.chartId);
        if (xRefLineColourBean != null) {
            colour = xRefLineColourBean.getFormatCode();
        }

        String text = "";
        ReportFormatBean xRefLineTextBean = this.rwb.getReportFormat("CHART", null,
                "XREFLINETEXT", null, this.chartId);
        if (xRefLineTextBean != null) {
            text = xRefLineTextBean.getFormatCode();
        }
        return position + "|" + colour + "|" + text;
    }

    /**
     * The "2" codes hold the range and scale for the second value axis and follow the same lookup
     * as the primary ones.
     */
    @Override
    public String getAxislowerrange2() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISLOWERRANGE2", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    @Override
    public String getAxisupperrange2() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "AXISUPPERRANGE2", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    @Override
    public String getYaxisscale2() {
        String range = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISSCALE2", null, this.chartId);
        if (bean != null) {
            range = bean.getFormatCode();
        }
        return range;
    }

    /**
     * Returns the stored abbreviation setting for X names, or null.
     */
    @Override
    public String getXabbreviatename() {
        String abbreviate = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XABBREVIATENAME", null, this.chartId);
        if (bean != null) {
            abbreviate = bean.getFormatCode();
        }
        return abbreviate;
    }

    /**
     * Builds the dropdown options for the settings whose choices depend on the chart. The map is
     * keyed by lowercase setting name: axisrotation, axislocation and the four font family
     * settings. Option labels come from resource strings.
     */
    public Map<String, ArrayList<CustomValue<String>>> getCustomValues() {
        Map<String, ArrayList<CustomValue<String>>> customValuesMap = new HashMap<>();
        String chartType = this.rwb.getChartType(chartId);
        boolean timeseries = this.rwb.hasTimeSeriesChart(this.chartId);
        ArrayList<CustomValue<String>> arrCustomValues;

        arrCustomValues = new ArrayList<>();
        arrCustomValues.add(new CustomValue<String>("STANDARD",
                UtilString.getResourceString("mi.text.rotateaxis.standard")));
        // "STANDARD" and "90UP" are always offered. The 45 degree options and "90DOWN" are offered
        // only when the chart is not a time series and is not HISTOGRAM, TRELLIS or SCATTER.
        // Example: a time series line chart gets just STANDARD and 90UP.
        if (!timeseries && !"HISTOGRAM".equals(chartType)
                && !"TRELLIS".equals(chartType) && !"SCATTER".equals(chartType)) {
            arrCustomValues
                    .add(new CustomValue<String>("45DOWN", UtilString.getResourceString("mi.text.rotateaxis.fortyfivedown")));
            arrCustomValues
                    .add(new CustomValue<String>("90DOWN", UtilString.getResourceString("mi.text.rotateaxis.ninetydown")));
            arrCustomValues.add(new CustomValue<String>("45UP", UtilString.getResourceString("mi.text.rotateaxis.fortyfiveup")));
        }
        arrCustomValues.add(new CustomValue<String>("90UP", UtilString.getResourceString("mi.text.rotateaxis.ninetyup")));
        customValuesMap.put("axisrotation", arrCustomValues);

        // Axis location codes stay the same in both orientations, but their labels follow the
        // layout.
        String chartOrientation = this.rwb.getChartOrientation(chartId);

        arrCustomValues = new ArrayList<>();
        // For vertical charts, TOPORLEFT is shown as left and BOTTOMORRIGHT as right. For
        // horizontal charts the labels become top and bottom. Any other orientation, including
        // null, leaves the list empty, and the empty list is still stored under "axislocation".
        if ("VERTICAL".equals(chartOrientation)) {
            arrCustomValues.add(new CustomValue<String>("", UtilString.getResourceString("mi.text.default")));
            arrCustomValues.add(new CustomValue<String>("TOPORLEFT", UtilString.getResourceString("mi.text.left")));
            arrCustomValues.add(new CustomValue<String>("BOTTOMORRIGHT", UtilString.getResourceString("mi.text.right")));
        } else if ("HORIZONTAL".equals(chartOrientation)) {
            arrCustomValues.add(new CustomValue<String>("", UtilString.getResourceString("mi.text.default")));
            arrCustomValues.add(new CustomValue<String>("BOTTOMORRIGHT", UtilString.getResourceString("mi.text.bottom")));
            arrCustomValues.add(new CustomValue<String>("TOPORLEFT", UtilString.getResourceString("mi.text.top")));
        }
        customValuesMap.put("axislocation", arrCustomValues);

        // The font family list is fetched once and the same list object is stored under all four
        // keys. A change made through one key is seen by the other three.
        ReportFormatSaveProcess rfsp = new ReportFormatSaveProcess(this.rwb, this.sb, null);
        ArrayList<CustomValue<String>> fontFamilies = rfsp.getFontFamilyList();
        customValuesMap.put("xaxislabelsfontfamily", fontFamilies);
        customValuesMap.put("yaxislabelsfontfamily", fontFamilies);
        customValuesMap.put("categoryaxistitlefontfamily", fontFamilies);
        customValuesMap.put("rangeaxistitlefontfamily", fontFamilies);

        return customValuesMap;
    }

    /**
     * Lists the axes that can be picked in the menu, as number and label pairs. The numbers match
     * the ones getMenuFieldHeading and getXverticalaxistitle interpret.
     */
    @Override
    public ArrayList<CustomValue<Integer>> getAxisList() {
        String chartOrientation = this.rwb.getChartOrientation(chartId);
        ArrayList<CustomValue<Integer>> arrFieldValues = new ArrayList<>();
        boolean spiderChart = "SPIDER".equals(this.rwb.getChartType(chartId));

        // Spider charts offer a single radar axis under number 2 and skip every other branch.
        if (spiderChart) {
            arrFieldValues.add(new CustomValue<Integer>(2, UtilString.getResourceString("mi.text.radar")));
            return arrFieldValues;
        }

        // In horizontal charts axis 1 is labelled vertical and axis 2 horizontal, the reverse of
        // the else branch. No secondary or extra axes are offered here.
        if ("HORIZONTAL".equals(chartOrientation)) {
            arrFieldValues.add(new CustomValue<Integer>(1, UtilString.getResourceString("mi.text.vertical")));
            arrFieldValues.add(new CustomValue<Integer>(2, UtilString.getResourceString("mi.text.horizontal")));
        } else {
            arrFieldValues.add(new CustomValue<Integer>(1, UtilString.getResourceString("mi.text.horizontal")));
            arrFieldValues.add(new CustomValue<Integer>(2, UtilString.getResourceString("mi.text.vertical")));
            // getChartCategory returns "" rather than null, so this comparison needs no null
            // check.
            String chartCategory = this.getChartCategory();
            if ("COMBICHARTS".equals(chartCategory)) {
                arrFieldValues.add(
                        new CustomValue<Integer>(3, UtilString.getResourceString("mi.text.vertical.secondary"))); // secondaryYAxis
                String reportChartType = this.rwb.getChartType(chartId);
                if ("COMBINEDCATEGORY".equals(reportChartType)) {
                    // Each MULTICHARTTYPE record from index 3 upward adds one more vertical axis,
                    // and the scan stops at the first missing index. Example: with MULTICHARTTYPE3
                    // and MULTICHARTTYPE4 saved but not MULTICHARTTYPE5, the list gains 4 as the
                    // tertiary axis and 5 labelled with "4".
                    int axisNo = 3;
                    String rgCodeName = "MULTICHARTTYPE" + axisNo;
                    String resourceKey = null;
                    ReportFormatBean mcFormat = rwb.getReportFormat("CHART", null, rgCodeName, null,
                            chartId);
                    while (mcFormat != null) {
                        resourceKey = null;
                        if (axisNo == 3) {
                            resourceKey = UtilString.getResourceString("mi.text.vertical.tertiary");
                        } else {
                            resourceKey = "mi.text.vertical.axis.x";
                            ArrayList<String> arrAxisNo = new ArrayList<>();
                            arrAxisNo.add(axisNo + "");
                            resourceKey = UtilString.getResourceString(resourceKey, arrAxisNo.toArray());
                        }
                        // The value is axisNo + 1 while the label argument is axisNo.
                        // getMenuFieldHeading undoes this by passing selectedField - 1, so the
                        // menu heading matches this label.
                        arrFieldValues.add(new CustomValue<Integer>(axisNo + 1, resourceKey));
                        axisNo++;
                        rgCodeName = "MULTICHARTTYPE" + axisNo;
                        mcFormat = rwb.getReportFormat("CHART", null, rgCodeName, null, chartId);
                    }
                }
            }
        }
        return arrFieldValues;
    }

    @Override
    public Integer getFieldId() {
        return this.fieldId;
    }

    /**
     * Output code read from the report header rather than from a chart record.
     */
    @Override
    public String getDataOutputCode() {
        return this.rwb.getReportHeader().getDataOutputCode();
    }

    /**
     * Reads the type through the chart object, so getChart must find this chart id.
     */
    @Override
    public String getChartType() {
        return this.rwb.getChart(this.chartId).getChart().getChartType();
    }

    /**
     * Maps a null category to "" so callers can compare with equals without a null check.
     */
    public String getChartCategory() {
        String key = this.rwb.getChartCategory(chartId);
        if (key == null) {
            return "";
        }
        return key;
    }

    /**
     * Resolves the data set type through ChartUtil. Any exception during that lookup is caught and
     * gives null.
     */
    @Override
    public String getDataSetType() {
        String value = null;
        try {
            value = ChartUtil.getChartType(this.rwb, this.chartId).getDataSetType().toString();
        } catch (Exception e) {
            // no data set type available for this chart
        }
        return value;
    }

    /**
     * Turns selectedField into the label shown over the axis menu, using the same labels as
     * getAxisList. An unmatched number, such as 0 or 3 on a horizontal chart, gives "".
     */
    public String getMenuFieldHeading() {
        String heading = "";
        // Horizontal charts swap the labels of axes 1 and 2 and have no further axes, which
        // matches getAxisList.
        if ("HORIZONTAL".equals(this.rwb.getChartOrientation(this.chartId))) {
            if (this.selectedField.equals(1)) {
                heading = UtilString.getResourceString("mi.text.vertical");
            } else if (this.selectedField.equals(2)) {
                heading = UtilString.getResourceString("mi.text.horizontal");
            }
        } else {
            if (this.selectedField.equals(1)) {
                heading = UtilString.getResourceString("mi.text.horizontal");
            } else if (this.selectedField.equals(2)) {
                heading = UtilString.getResourceString("mi.text.vertical");
            } else if (this.selectedField.equals(3)) {
                heading = UtilString.getResourceString("mi.text.vertical.secondary");
            } else if (this.selectedField.equals(4)) {
                heading = UtilString.getResourceString("mi.text.vertical.tertiary");
            } else if (this.selectedField > 4) {
                heading = "mi.text.vertical.axis.x";
                ArrayList<String> axisName = new ArrayList<String>();
                axisName.add(this.selectedField - 1 + "");
                heading = UtilString.getResourceString(heading, axisName.toArray());
            }
        }
        return heading;
    }

    @Override
    public Integer getSelectedField() {
        return this.selectedField;
    }

    /**
     * True for a GROUPHEATMAP chart, or for an AUTO or TRELLIS chart whose resolved sub-type is
     * GROUPHEATMAP. Short-circuit evaluation means ChartUtil is only called for those two types.
     */
    public Boolean isGroupHeatMap() {
        String chartType = this.getChartType();
        if ("GROUPHEATMAP".equals(chartType)) {
            return true;
        } else if ("AUTO".equals(chartType)
                && ChartUtil.getAutoSubChartType(this.rwb, this.chartId) == ChartType.GROUPHEATMAP) {
            return true;
        } else if ("TRELLIS".equals(chartType)
                && ChartUtil.getAutoSubChartType(this.rwb, this.chartId) == ChartType.GROUPHEATMAP) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored X axis default code, or null.
     */
    @Override
    public String getXaxisdefault() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "XAXISDEFAULT", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    @Override
    public String getYaxisdefault() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "YAXISDEFAULT", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    /**
     * Flag for hiding the Y prefix on negative values, as saved.
     */
    @Override
    public String getHidenegativeyprefix() {
        String code = null;
        ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                "HIDENEGATIVEYPREFIX", null, this.chartId);
        if (bean != null) {
            code = bean.getFormatCode();
        }
        return code;
    }

    /**
     * Reads the title for vertical axes beyond the secondary one. For selectedField 1 to 3, or a
     * null selectedField, it returns null.
     */
    @Override
    public String getXverticalaxistitle() {
        String xverticaltitle = null;
        // The code suffix is selectedField - 1, e.g. axis 4 reads VERTICALAXISTITLE3 and axis 5
        // reads VERTICALAXISTITLE4. This matches the MULTICHARTTYPE index from which getAxisList
        // built that axis.
        if (this.selectedField > 3) {
            ReportFormatBean bean = this.rwb.getReportFormat("CHART", null,
                    "VERTICALAXISTITLE" + (this.selectedField - 1), null, this.chartId);
            if (bean != null) {
                xverticaltitle = bean.getDescription();
            }
        }
        return xverticaltitle;
    }
}
