package com.brinorix.mi.charting.auto;

import com.brinorix.mi.data.ChartFieldBean;

import java.io.Serializable;

/**
 * A chart field that the chart cannot show as set up, with the kind of problem and the resource
 * key (and arguments) of the message that explains it.
 */
public class ChartFieldProblem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ProblemType {
		/** the chart type has no use for a colour field */
		COLOURNOTAPPLICABLE,
		/** the colour field must be a number */
		COLOURNOTNUMERIC,
		/** a measure cannot colour this chart */
		METRICCOLOURNOTAPPLICABLE,
		/** the chart type has no use for a size field */
		SIZENOTAPPLICABLE,
		/** the size field must be a number */
		SIZENOTNUMERIC,
		/** more fields than the chart type takes */
		LIMITREACHED,
		/** the field a trend is calculated on is not on the chart */
		ANALYTICFIELDNOTONCHART,
		/** the trend cannot be shown on this chart type */
		ANALYTICNOTAPPLICABLE;
	}

	private ChartFieldBean chartFieldBean;
	private ProblemType problemType;
	private String messageKey;
	private String[] messageArgs;

	public ChartFieldProblem(ChartFieldBean chartFieldBean, ProblemType problemType, String messageKey) {
		this(chartFieldBean, problemType, messageKey, null);
	}

	public ChartFieldProblem(ChartFieldBean chartFieldBean, ProblemType problemType, String messageKey, String[] messageArgs) {
		this.chartFieldBean = chartFieldBean;
		this.problemType = problemType;
		this.messageKey = messageKey;
		this.messageArgs = messageArgs;
	}

	public ChartFieldBean getChartFieldBean() {
		return chartFieldBean;
	}

	public ProblemType getProblemType() {
		return problemType;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String[] getMessageArgs() {
		return messageArgs;
	}
}
