package com.brinorix.data;

import java.io.Serializable;

/**
 * A reference code as handed out by the reference code caches and lists: Value1 holds the
 * reference type (RPTCATEGORY, TAG, ...), Value2 the code, Value3 the short description, Value4
 * the long description and Value5 the organisation the code belongs to (as text). SortOrder,
 * Colour and ImageId carry the display order, colour and image of the code where it has them.
 */
public class RefCodeUtilBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String Value1;
	private String Value2;
	private String Value3;
	private String Value4;
	private String Value5;
	private int SortOrder = 0;
	private String Colour;
	private Integer ImageId;

	public RefCodeUtilBean() {
	}

	/**
	 * @param refTypeCode the reference type
	 * @param refCode the code
	 * @param shortDescription the short description
	 */
	public RefCodeUtilBean(String refTypeCode, String refCode, String shortDescription) {
		this.Value1 = refTypeCode;
		this.Value2 = refCode;
		this.Value3 = shortDescription;
	}

	/**
	 * @param refTypeCode the reference type
	 * @param refCode the code
	 * @param shortDescription the short description
	 * @param sortOrder the position of the code in a list
	 */
	public RefCodeUtilBean(String refTypeCode, String refCode, String shortDescription, int sortOrder) {
		this(refTypeCode, refCode, shortDescription);
		this.SortOrder = sortOrder;
	}

	/**
	 * @param refTypeCode the reference type
	 * @param refCode the code
	 * @param shortDescription the short description
	 * @param longDescription the long description
	 * @param ipOrg the organisation of the code, as text
	 */
	public RefCodeUtilBean(String refTypeCode, String refCode, String shortDescription, String longDescription, String ipOrg) {
		this(refTypeCode, refCode, shortDescription);
		this.Value4 = longDescription;
		this.Value5 = ipOrg;
	}

	public String getValue1() {
		return Value1;
	}

	public void setValue1(String Value1) {
		this.Value1 = Value1;
	}

	public String getValue2() {
		return Value2;
	}

	public void setValue2(String Value2) {
		this.Value2 = Value2;
	}

	public String getValue3() {
		return Value3;
	}

	public void setValue3(String Value3) {
		this.Value3 = Value3;
	}

	public String getValue4() {
		return Value4;
	}

	public void setValue4(String Value4) {
		this.Value4 = Value4;
	}

	public String getValue5() {
		return Value5;
	}

	public int getSortOrder() {
		return SortOrder;
	}

	public void setSortOrder(int SortOrder) {
		this.SortOrder = SortOrder;
	}

	public String getColour() {
		return Colour;
	}

	public void setColour(String Colour) {
		this.Colour = Colour;
	}

	public Integer getImageId() {
		return ImageId;
	}

	public void setImageId(Integer ImageId) {
		this.ImageId = ImageId;
	}

	/**
	 * @return a copy of this bean
	 */
	@Override
	public RefCodeUtilBean clone() {
		try {
			return (RefCodeUtilBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "RefCodeUtilBean[" + Value1 + "|" + Value2 + "|" + Value3 + "|" + Value4 + "|" + Value5 + "]";
	}
}
