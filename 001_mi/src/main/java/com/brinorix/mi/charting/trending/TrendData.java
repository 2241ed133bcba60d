package com.brinorix.mi.charting.trending;

import java.util.TreeMap;

import net.sourceforge.openforecast.DataSet;

import org.jfree.data.time.RegularTimePeriod;

/**
 * A time series turned into forecasting data: the observations, whose independent value is the
 * period index, and the period that each index stands for.
 */
public class TrendData {
	private DataSet dataSet = new DataSet();
	private TreeMap<Integer, RegularTimePeriod> periodsByIndex = new TreeMap<Integer, RegularTimePeriod>();

	public DataSet getDataSet() {
		return dataSet;
	}

	public TreeMap<Integer, RegularTimePeriod> getPeriodsByIndex() {
		return periodsByIndex;
	}
}
