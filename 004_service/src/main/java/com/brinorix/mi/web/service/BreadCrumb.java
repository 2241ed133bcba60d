/*
 * Holds one step of a drill trail as a get/set bean: the report and entity ids, a field template
 * id, a position, a type code, a link, and the entity's description and value.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * One step of a report's drill breadcrumb trail.
 */
public class BreadCrumb implements Serializable {

	private Integer reportId;
	private Integer entityId;
	private Integer fieldTemplateId;
	/**
	 * orderId is a primitive int, so an unset step reads as 0, while the three ids are boxed and
	 * read as null when unset; nothing here checks that positions are unique or in order.
	 */
	private int orderId;
	private String typeCode;
	private String hyperLink;
	private String entityDescription;
	private String entityValue;

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public Integer getFieldTemplateId() {
		return fieldTemplateId;
	}

	public void setFieldTemplateId(Integer fieldTemplateId) {
		this.fieldTemplateId = fieldTemplateId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getHyperLink() {
		return hyperLink;
	}

	public void setHyperLink(String hyperLink) {
		this.hyperLink = hyperLink;
	}

	public String getEntityDescription() {
		return entityDescription;
	}

	public void setEntityDescription(String entityDescription) {
		this.entityDescription = entityDescription;
	}

	public String getEntityValue() {
		return entityValue;
	}

	public void setEntityValue(String entityValue) {
		this.entityValue = entityValue;
	}

}
