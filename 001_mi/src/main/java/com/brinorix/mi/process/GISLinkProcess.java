/*
 * Holds the state for linking one report field to a geographic hierarchy: the field, its view and
 * org and person ids, up to three sample values, the available geo packs, and the field's geo pack
 * relationship with its hierarchies. The full constructor does all the loading. Sample values come
 * from CSV parsing for EXCELREPORT views and from a distinct-value query otherwise. After that the
 * geo packs and the relationship are loaded, and any failure there is only printed, which can
 * leave them partly loaded.
 */
package com.brinorix.mi.process;

import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.data.GeoPackFieldHierarchyBean;
import com.brinorix.mi.data.GeoPackFieldRelationshipBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.UtilComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  Holds data relating to linking a field defined by its type and its report source
 *  to the Geographical hierarchy from the geography manager.
 */
public class GISLinkProcess implements Serializable {

   private static final Logger logger = Logger.getLogger(GISLinkProcess.class);

   private ReportFieldTemplateBean rftb = null ;
   private ReportViewBean rvb = null;
   private Integer ipPrimaryOrg = null;
   private Integer ipClientOrg = null;
   private Integer ipPerson = null;

   private GeoPackFieldRelationshipBean gpfrb = null;
   /**
    * Stays null unless a stored relationship was found by loadGeoPackRelationship.
    */
   private ArrayList<GeoPackFieldHierarchyBean> hierachies = null;
   /**
    * Keyed by field UUID, in short-description order when filled from a list.
    */
   private Map<String, ReportFieldTemplateBean> templates = null;   
   private ArrayList<GeoPackBean> geoPacks = null;
   private ArrayList<String> values = null;

   /**
    * Load data for this link
    */
   public GISLinkProcess(ReportFieldTemplateBean rftb,
         ReportViewBean rvb,
         Integer ipPrimaryOrg,
         Integer ipClientOrg,
         Integer ipPerson) {
      // The shorter constructors pass null for the template list and the form.
      this(rftb, rvb, ipPrimaryOrg, ipClientOrg, ipPerson, null);
   }

   public GISLinkProcess(ReportFieldTemplateBean rftb,
         ReportViewBean rvb,
         Integer ipPrimaryOrg,
         Integer ipClientOrg,
         Integer ipPerson,
         ArrayList<ReportFieldTemplateBean> templates) {
      this(rftb, rvb, ipPrimaryOrg, ipClientOrg, ipPerson, templates, null);
   }

   public GISLinkProcess(ReportFieldTemplateBean rftb,
         ReportViewBean rvb,
         Integer ipPrimaryOrg,
         Integer ipClientOrg,
         Integer ipPerson,
         ArrayList<ReportFieldTemplateBean> templates,
         MIForm form) {
      this.rftb = rftb;
      this.rvb = rvb;
      this.ipPrimaryOrg = ipPrimaryOrg;
      this.ipClientOrg = ipClientOrg;
      this.ipPerson = ipPerson;
      if (templates != null) {
         this.setTemplates(templates);
      }
      this.values = new ArrayList<String>();      
      // rvb must not be null, since its view type is read here to choose where the sample values
      // come from.
      if ("EXCELREPORT".equals(rvb.getViewTypeCode())) {
         this.values.addAll(CSVParseProcess.getDistinctValuesForColumn(form, rftb));         
      } else {
         MIReportProcess.loadDistinctValuesStr(rvb.getSourceId(), values, ipPrimaryOrg, ipClientOrg, ipPerson, rftb);
      }
      // Keeps only the first three values; for example, five loaded values leave three. The copy
      // detaches the result from the original list, because subList returns a view.
      if (this.values.size() > 3) {
         this.values = new ArrayList<String>(this.values.subList(0,3));             
      }      
      // An exception from loading geo packs or the relationship is printed and ignored, so
      // geoPacks or gpfrb may be left null.
      try {
         this.setGeoPacks(GeoPackProcess.loadGeoPacks(null));
         loadGeoPackRelationship();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   
   /**
    * With no stored relationship, a new bean carrying the field UUID is created and hierachies is
    * not touched. Otherwise the hierarchies are loaded by the relationship's UUID.
    */
   public GeoPackFieldRelationshipBean loadGeoPackRelationship() throws Exception {
      this.gpfrb = GeoPackProcess.loadGeoPackRelationship(null,this.rftb.getFieldUUID());
      if (this.gpfrb == null) {
         this.gpfrb = new GeoPackFieldRelationshipBean();
         this.gpfrb.setFieldUUID(this.rftb.getFieldUUID());
      } else {
         this.setHierachies(GeoPackProcess.loadGeoPackFieldHierarchies(null, this.gpfrb.getGeoPackFieldRelationshipUUID()));
      }

      return this.gpfrb;
   }

   /**
    * @return the rftb
    */
   public ReportFieldTemplateBean getRftb() {
      return rftb;
   }

   /**
    * @param rftb the rftb to set
    */
   public void setRftb(ReportFieldTemplateBean rftb) {
      this.rftb = rftb;
   }

   /**
    * @return the rvb
    */
   public ReportViewBean getRvb() {
      return rvb;
   }

   /**
    * @param rvb the rvb to set
    */
   public void setRvb(ReportViewBean rvb) {
      this.rvb = rvb;
   }

   /**
    * @return the ipPrimaryOrg
    */
   public Integer getIpPrimaryOrg() {
      return ipPrimaryOrg;
   }

   /**
    * @param ipPrimaryOrg the ipPrimaryOrg to set
    */
   public void setIpPrimaryOrg(Integer ipPrimaryOrg) {
      this.ipPrimaryOrg = ipPrimaryOrg;
   }

   /**
    * @return the ipClientOrg
    */
   public Integer getIpClientOrg() {
      return ipClientOrg;
   }

   /**
    * @param ipClientOrg the ipClientOrg to set
    */
   public void setIpClientOrg(Integer ipClientOrg) {
      this.ipClientOrg = ipClientOrg;
   }

   /**
    * @return the ipPerson
    */
   public Integer getIpPerson() {
      return ipPerson;
   }

   /**
    * @param ipPerson the ipPerson to set
    */
   public void setIpPerson(Integer ipPerson) {
      this.ipPerson = ipPerson;
   }

   /**
    * @return the gpfrb
    */
   public GeoPackFieldRelationshipBean getGpfrb() {
      return gpfrb;
   }

   /**
    * @param gpfrb the gpfrb to set
    */
   public void setGpfrb(GeoPackFieldRelationshipBean gpfrb) {
      this.gpfrb = gpfrb;
   }

   /**
    * @return the hierachies
    */
   public ArrayList<GeoPackFieldHierarchyBean> getHierachies() {
      return hierachies;
   }

   /**
    * @param hierachies the hierachies to set
    */
   public void setHierachies(ArrayList<GeoPackFieldHierarchyBean> hierachies) {
      this.hierachies = hierachies;
   }

   /**
    * @return the templates
    */
   public Map<String, ReportFieldTemplateBean> getTemplates() {
      return templates;
   }

   /**
    * @param templates the templates to set
    */
   public void setTemplates(Map<String, ReportFieldTemplateBean> templates) {
      this.templates = templates;
   }
   
   /**
    * Sorts the caller's list in place. The LinkedHashMap keeps that order, and a repeated UUID
    * keeps its first position but takes the later template.
    */
   public void setTemplates(ArrayList<ReportFieldTemplateBean> templates) {
      Collections.sort(templates,new UtilComparator("ShortDescription"));
      this.templates = new LinkedHashMap<String, ReportFieldTemplateBean>();
      for (ReportFieldTemplateBean rftb : templates) {
         this.templates.put(rftb.getFieldUUID(), rftb);
      }      
   }

   /**
    * @return the geoPacks
    */
   public ArrayList<GeoPackBean> getGeoPacks() {
      return geoPacks;
   }

   /**
    * @param geoPacks the geoPacks to set
    */
   public void setGeoPacks(ArrayList<GeoPackBean> geoPacks) {
      this.geoPacks = geoPacks;
   }

   /**
    * @return the values
    */
   public ArrayList<String> getValues() {
      return values;
   }

   public void setNewPackUUID(String value) {
      // Does nothing when no relationship has been loaded.
      if (this.gpfrb != null) {
         this.gpfrb.setPackId(value);
      }
   }
}
