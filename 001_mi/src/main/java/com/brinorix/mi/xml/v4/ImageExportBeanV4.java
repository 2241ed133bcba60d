/*
 * Describes one exported image by id, name, description, type code and UUID, and also keeps an
 * optional ipOrg value and a ReportImageItemBean. Every member is a plain field with a getter and
 * a setter.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ReportImageItemBean;

import java.io.Serializable;

/**
 * An image in a version 4 export file, with the image (its data and layers) it is imported from.
 */
public class ImageExportBeanV4 implements Serializable {

	private int id;
	private String imageDescription = null;
	private String imageName = null;
	private String imageTypeCode = null;
	private String imageUUID = null;
	/**
	 * Boxed Integer, so null stands for no value, unlike the int id, which reads as 0 when never
	 * set.
	 */
	private Integer ipOrg = null;
	/**
	 * Starts null until a caller sets it, so code that reads it must allow for that.
	 */
	private ReportImageItemBean image = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageDescription() {
		return imageDescription;
	}

	public void setImageDescription(String imageDescription) {
		this.imageDescription = imageDescription;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageTypeCode() {
		return imageTypeCode;
	}

	public void setImageTypeCode(String imageTypeCode) {
		this.imageTypeCode = imageTypeCode;
	}

	public String getImageUUID() {
		return imageUUID;
	}

	public void setImageUUID(String imageUUID) {
		this.imageUUID = imageUUID;
	}

	public Integer getIpOrg() {
		return ipOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.ipOrg = ipOrg;
	}

	public ReportImageItemBean getImage() {
		return image;
	}

	public void setImage(ReportImageItemBean image) {
		this.image = image;
	}

}
