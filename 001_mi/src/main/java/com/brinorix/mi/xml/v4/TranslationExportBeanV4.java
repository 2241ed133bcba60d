/*
 * Carries one translated text for export. It holds a text type, its own UUID, the report UUID, a
 * language code and the translated text, plus optional keys that place it: a group number, a
 * filter, parameter, field or field template id, category and subcategory codes, and ipOrg. All
 * values are plain fields with getters and setters and no checks.
 */
package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A translated text in a version 4 export file.
 */
public class TranslationExportBeanV4 implements Serializable {

	private String textType = null;
	private String uuid = null;
	private String reportUUID = null;
	private String languageCode = null;
	/**
	 * These Integer keys are boxed, so null means a key is not given; nothing here requires any of
	 * them or ties them to textType.
	 */
	private Integer groupNumber = null;
	private Integer filterId = null;
	private Integer parameterId = null;
	private Integer fieldId = null;
	private Integer fieldTemplateId = null;
	/**
	 * Category and subcategory are keyed by string codes, unlike the numeric ids above them.
	 */
	private String categoryCode = null;
	private String subCategoryCode = null;
	private Integer ipOrg = null;
	/**
	 * Null until set; no check ties it to languageCode.
	 */
	private String translatedText = null;

	public String getTextType() {
		return textType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	/**
	 * The accessor names use UUID in capitals while the field is uuid, so JavaBeans introspection
	 * sees a property called UUID rather than uuid.
	 */
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getReportUUID() {
		return reportUUID;
	}

	public void setReportUUID(String reportUUID) {
		this.reportUUID = reportUUID;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public Integer getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(Integer groupNumber) {
		this.groupNumber = groupNumber;
	}

	public Integer getFilterId() {
		return filterId;
	}

	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}

	public Integer getParameterId() {
		return parameterId;
	}

	public void setParameterId(Integer parameterId) {
		this.parameterId = parameterId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public Integer getFieldTemplateId() {
		return fieldTemplateId;
	}

	public void setFieldTemplateId(Integer fieldTemplateId) {
		this.fieldTemplateId = fieldTemplateId;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	public void setSubCategoryCode(String subCategoryCode) {
		this.subCategoryCode = subCategoryCode;
	}

	public Integer getIpOrg() {
		return ipOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.ipOrg = ipOrg;
	}

	public String getTranslatedText() {
		return translatedText;
	}

	public void setTranslatedText(String translatedText) {
		this.translatedText = translatedText;
	}

}
