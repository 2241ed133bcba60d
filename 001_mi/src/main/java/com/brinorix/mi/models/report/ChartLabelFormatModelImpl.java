/*
 * Answers each label getter by passing the matching upper-case format code to the inherited format
 * method. For example getLabelborderwidth asks for LABELBORDERWIDTH. The class keeps no state of
 * its own beyond what it hands to the base class, so each value is fetched on demand.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Data label format settings of a chart: which labels show, their style, background, border and fonts. Values are read from the CHART formats stored for the chart.
 */
public class ChartLabelFormatModelImpl extends AbstractChartFormatModelImpl implements ChartLabelFormatModel {

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 * @param sb the current session
	 */
	public ChartLabelFormatModelImpl(ReportWrapperBean rwb, Integer chartId, SessionBean sb) {
		// The base class gets the report and the chart that every format lookup uses.
		super(rwb, chartId);
	}

	@Override
	public String getLabeldisplay() {
		// Each code must match the stored format code exactly; renaming one makes its getter read
		// a different, possibly absent, format.
		return format("LABELDISPLAY");
	}

	@Override
	public String getLabeldisplaycategory() {
		return format("LABELDISPLAYCATEGORY");
	}

	@Override
	public String getLabeldisplayvalue() {
		return format("LABELDISPLAYVALUE");
	}

	@Override
	public String getLabeldisplaypercentage() {
		return format("LABELDISPLAYPERCENTAGE");
	}

	@Override
	public String getLabelfields() {
		return format("LABELFIELDS");
	}

	@Override
	public String getLabeltitlestyle() {
		return format("LABELTITLESTYLE");
	}

	@Override
	public String getLabeltitlehideline() {
		return format("LABELTITLEHIDELINE");
	}

	@Override
	public String getLabeltitleshadowcolour() {
		return format("LABELTITLESHADOWCOLOUR");
	}

	@Override
	public String getLabelbackgroundstyle() {
		return format("LABELBACKGROUNDSTYLE");
	}

	@Override
	public String getLabelbackgroundcolour() {
		return format("LABELBACKGROUNDCOLOUR");
	}

	@Override
	public String getLabelbackgroundcolour2() {
		// The second background colour has its own code, separate from LABELBACKGROUNDCOLOUR.
		return format("LABELBACKGROUNDCOLOUR2");
	}

	@Override
	public String getLabelbackgroundgradientstyle() {
		return format("LABELBACKGROUNDGRADIENTSTYLE");
	}

	@Override
	public String getLabelborderstyle() {
		return format("LABELBORDERSTYLE");
	}

	@Override
	public String getLabelbordercolour() {
		return format("LABELBORDERCOLOUR");
	}

	@Override
	public String getLabelborderwidth() {
		return format("LABELBORDERWIDTH");
	}

	@Override
	public String getValuestyle() {
		// The VALUE codes and the NUMBERVALUE codes further on are distinct, so the two font sets
		// are stored and read independently.
		return format("VALUESTYLE");
	}

	@Override
	public String getValuefontfamily() {
		return format("VALUEFONTFAMILY");
	}

	@Override
	public String getValuefontsize() {
		return format("VALUEFONTSIZE");
	}

	@Override
	public String getValuefontcolour() {
		return format("VALUEFONTCOLOUR");
	}

	@Override
	public String getValuefontweight() {
		return format("VALUEFONTWEIGHT");
	}

	@Override
	public String getValuefontstyle() {
		return format("VALUEFONTSTYLE");
	}

	@Override
	public String getNumbervaluestyle() {
		// Number value fonts use their own NUMBERVALUE codes rather than sharing the VALUE ones.
		return format("NUMBERVALUESTYLE");
	}

	@Override
	public String getNumbervaluefontfamily() {
		return format("NUMBERVALUEFONTFAMILY");
	}

	@Override
	public String getNumbervaluefontsize() {
		return format("NUMBERVALUEFONTSIZE");
	}

	@Override
	public String getNumbervaluefontcolour() {
		return format("NUMBERVALUEFONTCOLOUR");
	}

	@Override
	public String getNumbervaluefontweight() {
		return format("NUMBERVALUEFONTWEIGHT");
	}

	@Override
	public String getNumbervaluefontstyle() {
		return format("NUMBERVALUEFONTSTYLE");
	}

	@Override
	public String getPielabel() {
		// Pie, bar, stacked total and series label settings are each one stored code, read just as
		// the others are.
		return format("PIELABEL");
	}

	@Override
	public String getBarlabel() {
		return format("BARLABEL");
	}

	@Override
	public String getStackedtotal() {
		return format("STACKEDTOTAL");
	}

	@Override
	public String getSerieslabel() {
		return format("SERIESLABEL");
	}
}
