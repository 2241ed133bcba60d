/*
 * Gathers one exported view into a single serializable object. It holds identifying values (id,
 * description, business description, publish UUID, cached flag), the source the view reads from by
 * id and name, view-level filters, and raw data beans for the view row, its elements, field
 * templates, relationships, field parameters and converters, access levels and translations. SQL
 * is kept apart from the beans: one string for the view itself, and a map from an Integer key to
 * SQL text for the elements. Lists and the map start empty and object references start null. Some
 * collections have only a getter and are filled by adding to the live list or map it returns.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A view in a version 4 export file, with its view-level filters and the rows it is imported from (the
 * view, its elements and SQL, field templates, relationships, field parameters and converters,
 * access rows and translations).
 */
public class ViewExportBeanV4 implements Serializable {

	private String businessDescription = null;
	private int id;
	private String publishUUID = null;
	private int sourceId;
	private String sourceName = null;
	private String viewDescription = null;
	private ArrayList<ReportFilterExportBeanV4> viewLevelFilters = new ArrayList<ReportFilterExportBeanV4>();
	/**
	 * Primitive boolean, so it reads as false when never set.
	 */
	private boolean cached;
	private ReportViewBean view = null;
	/**
	 * SQL of the view itself, held separately from the ReportViewBean in the view field.
	 */
	private String viewSQL = null;
	/**
	 * Element rows use ReportViewBean, the same type as the view row.
	 */
	private ArrayList<ReportViewBean> elements = new ArrayList<ReportViewBean>();
	/**
	 * Maps an Integer key to an element's SQL text; a put with a key already present replaces the
	 * earlier SQL.
	 */
	private HashMap<Integer, String> elementSQL = new HashMap<Integer, String>();
	private ArrayList<ReportFieldTemplateBean> fieldTemplates = new ArrayList<ReportFieldTemplateBean>();
	private ArrayList<ReportViewRltshpBean> relationships = new ArrayList<ReportViewRltshpBean>();
	private ArrayList<ReportFieldParameterBean> fieldParameters = new ArrayList<ReportFieldParameterBean>();
	private ArrayList<ReportFieldConverterBean> fieldConverters = new ArrayList<ReportFieldConverterBean>();
	private ArrayList<AccessLevelBean> accessLevels = new ArrayList<AccessLevelBean>();
	private ArrayList<TranslationExportBeanV4> translations = new ArrayList<TranslationExportBeanV4>();

	public String getBusinessDescription() {
		return businessDescription;
	}

	public void setBusinessDescription(String businessDescription) {
		this.businessDescription = businessDescription;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPublishUUID() {
		return publishUUID;
	}

	public void setPublishUUID(String publishUUID) {
		this.publishUUID = publishUUID;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}

	/**
	 * Live list with no setter, so callers add view-level filters to it directly.
	 */
	public ArrayList<ReportFilterExportBeanV4> getViewLevelFilters() {
		return viewLevelFilters;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public ReportViewBean getView() {
		return view;
	}

	public void setView(ReportViewBean view) {
		this.view = view;
	}

	public String getViewSQL() {
		return viewSQL;
	}

	public void setViewSQL(String viewSQL) {
		this.viewSQL = viewSQL;
	}

	public ArrayList<ReportViewBean> getElements() {
		return elements;
	}

	/**
	 * Returns the live map; with no setter, entries are added through this reference.
	 */
	public HashMap<Integer, String> getElementSQL() {
		return elementSQL;
	}

	public ArrayList<ReportFieldTemplateBean> getFieldTemplates() {
		return fieldTemplates;
	}

	public void setFieldTemplates(ArrayList<ReportFieldTemplateBean> fieldTemplates) {
		this.fieldTemplates = fieldTemplates;
	}

	/**
	 * No setter; relationship rows are appended to the returned list.
	 */
	public ArrayList<ReportViewRltshpBean> getRelationships() {
		return relationships;
	}

	public ArrayList<ReportFieldParameterBean> getFieldParameters() {
		return fieldParameters;
	}

	public void setFieldParameters(ArrayList<ReportFieldParameterBean> fieldParameters) {
		this.fieldParameters = fieldParameters;
	}

	public ArrayList<ReportFieldConverterBean> getFieldConverters() {
		return fieldConverters;
	}

	public void setFieldConverters(ArrayList<ReportFieldConverterBean> fieldConverters) {
		this.fieldConverters = fieldConverters;
	}

	/**
	 * No setter; access rows are appended to the returned list.
	 */
	public ArrayList<AccessLevelBean> getAccessLevels() {
		return accessLevels;
	}

	public ArrayList<TranslationExportBeanV4> getTranslations() {
		return translations;
	}

	/**
	 * Replaces the list reference and stores null as given.
	 */
	public void setTranslations(ArrayList<TranslationExportBeanV4> translations) {
		this.translations = translations;
	}

}
