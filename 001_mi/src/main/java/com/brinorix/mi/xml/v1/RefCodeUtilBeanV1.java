/*
 * Serializable holder for one reference code of a version 1 export file, with a low and high
 * value, a sort order and up to five value strings, each null unless supplied.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A reference code in a version 1 export file.
 */
public class RefCodeUtilBeanV1 implements Serializable {

	private String HighVal = null;
	private String LowVal = null;
	/**
	 * SortOrder is an Integer, so a code without a sort order reads as null, and comparing codes
	 * by it needs a null check before unboxing.
	 */
	private Integer SortOrder = null;
	private String Value1 = null;
	private String Value2 = null;
	private String Value3 = null;
	private String Value4 = null;
	private String Value5 = null;

	public String getHighVal() {
		return HighVal;
	}

	public String getLowVal() {
		return LowVal;
	}

	public Integer getSortOrder() {
		return SortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.SortOrder = sortOrder;
	}

	public String getValue1() {
		return Value1;
	}

	public void setValue1(String value1) {
		this.Value1 = value1;
	}

	public String getValue2() {
		return Value2;
	}

	public void setValue2(String value2) {
		this.Value2 = value2;
	}

	public String getValue3() {
		return Value3;
	}

	public void setValue3(String value3) {
		this.Value3 = value3;
	}

	public String getValue4() {
		return Value4;
	}

	public void setValue4(String value4) {
		this.Value4 = value4;
	}

	public String getValue5() {
		return Value5;
	}

}
