/*
 * Produces the MDX text for a query that selects the members of one filter field of an OLAP view,
 * narrowed by access filters derived from source filters and by the report's own filters. The
 * constructors capture the view, its field templates and a calendar whose first day of the week
 * comes from an org parameter. The context constructor may set that calendar to the view's test
 * date. generateQuery resolves hierarchies, builds the filter list and moves the filters on the
 * selected field's hierarchy into a single select field. It passes the axis and the remaining
 * filters to MDXGenerator and renders the query with indentation, returning null at each failure
 * point.
 */
package com.brinorix.mi.process;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.olap.MDXGenerator;
import com.brinorix.mi.olap.OlapException;
import com.brinorix.mi.olap.OlapFilter;
import com.brinorix.mi.olap.OlapHierarchy;
import com.brinorix.mi.olap.OlapSelectAxis;
import com.brinorix.mi.olap.OlapSelectField;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.XMLAInfo;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.mdx.MdxOptions;
import com.brinorix.util.mdx.MdxQuery;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FilterMDXGenerator {

   private static final Logger logger = Logger.getLogger(FilterMDXGenerator.class.getName());
   private static final String cvsId = "$Id: FilterMDXGenerator.java,v 1.9 2014/07/11 01:05:05 maintainer Exp $";

   private Integer orgId = null;
   private Integer personId = null;
   private String locale = null;
   private Integer viewId = null;
   private ReportViewBean reportView = null;
   private ReportFilterBean filterBean = null;
   private Map<Integer,ReportFieldTemplateBean> fieldTemplates = null;
   private ArrayList<ReportSourceFilterBean> sourceFilters = null;
   private ArrayList<ReportFilterBean> reportFilters = null;
   /**
    * Null when built through the view id constructor, which also leaves reportFilters null, so no
    * report filters are applied then.
    */
   private FilterContext filterContext = null;
   private Calendar calendar = null;
   /**
    * Set only by generateQuery. buildFilters and createSelectAxis read it, so they rely on
    * generateQuery having run first.
    */
   private Map<Integer, OlapHierarchy> hierarchies = null;

   /**
    * @deprecated
    * Wraps the report in a new ReportLevelFilterContext.
    */
   @Deprecated
   public FilterMDXGenerator(ReportWrapperBean reportWrapper,
         Integer orgId,
         Integer personId, 
         String locale,
         ReportFilterBean filterBean,
         ArrayList<ReportSourceFilterBean> sourceFilters,
         ArrayList<ReportFilterBean> filters) {
      this(new ReportLevelFilterContext(reportWrapper),orgId,personId,locale,filterBean,sourceFilters,filters);
   }
   
   /**
    * The view, its id and its field templates all come from the context, so the context must
    * already hold a report view.
    */
   public FilterMDXGenerator(FilterContext context,
         Integer orgId,
         Integer personId, 
         String locale,
         ReportFilterBean filterBean,
         ArrayList<ReportSourceFilterBean> sourceFilters,
         ArrayList<ReportFilterBean> filters) {
      this.filterContext = context;
      this.orgId = orgId;
      this.personId = personId;
      this.locale = locale;
      this.viewId = this.filterContext.getReportView().getViewId();
      this.reportView = this.filterContext.getReportView();
      
      this.fieldTemplates = this.filterContext.getReportFieldTemplates();
      this.filterBean = filterBean;
      this.sourceFilters = sourceFilters;
      this.reportFilters = filters;
      
      ReportFormatBean rfb = this.filterContext.getReportFormat("REPORT", null, "FILTERDATEREF");
      Calendar util = null;
      //ensures a calendar date is used only if the default VIEW option is in use
      if (rfb != null && "VIEWUPDATE".equals(rfb.getFormatCode())) {
         // Only a non-null test date that differs from Const.BDZERO is used. A parse failure is
         // swallowed and leaves util null, so the current date is used instead.
         if (this.filterContext.getReportView().getTestSQLDateTime() != null &&
                   !Const.BDZERO.equals(this.filterContext.getReportView().getTestSQLDateTime())) {
            try {
               Date testDate = i4DateTime.getAsSQLDate(this.filterContext.getReportView().getTestSQLDateTime());
               util = new GregorianCalendar();
               util.setTime(testDate);
            } catch (Exception e) {}
         }
      }
      if (util == null) {
         util = new GregorianCalendar();
      }
      // If the org parameter is absent, the week starts on day 1. If it is not a number, valueOf
      // throws before setFirstDayOfWeek, and the calendar keeps its own default.
      Integer firstDayOfWeek = 1;
      try {
         String firstDayOfWeekS = OrgCache.getInstance().getOrgParm(orgId, "FIRSTDAYOFWEEK");
         if (firstDayOfWeekS != null) {
            firstDayOfWeek = Integer.valueOf(firstDayOfWeekS);
         }
         util.setFirstDayOfWeek(firstDayOfWeek);
      } catch(Exception e) {
      }      
      this.calendar = util;
   }
   
   /**
    * Loads the view and templates from ViewCache by id. Without a filter context only access
    * filters are built, and the calendar always uses the current date.
    */
   public FilterMDXGenerator(Integer orgId,
         Integer personId, 
         String locale,
         Integer viewId,
         ReportFilterBean filterBean,
         ArrayList<ReportSourceFilterBean> sourceFilters) {
      this.orgId = orgId;
      this.personId = personId;
      this.locale = locale;
      this.viewId = viewId;
      ViewCache vc = ViewCache.getInstance();
      this.reportView = vc.getReportView(null, viewId);
      this.fieldTemplates = vc.getReportFieldTemplates(null, viewId, null, true);
      this.filterBean = filterBean;
      this.sourceFilters = sourceFilters;
      Calendar util = new GregorianCalendar();
      Integer firstDayOfWeek = 1;
      try {
         String firstDayOfWeekS = OrgCache.getInstance().getOrgParm(orgId, "FIRSTDAYOFWEEK");
         if (firstDayOfWeekS != null) {
            firstDayOfWeek = Integer.valueOf(firstDayOfWeekS);         
         }
         util.setFirstDayOfWeek(firstDayOfWeek);
      } catch(Exception e) {
      }      
      this.calendar = util;
   }

   public String generateQuery() throws OlapException {
      // Hierarchies are resolved before buildFilters because both the access and report filters
      // look up their hierarchy in this map.
      this.hierarchies = OlapUtil.getOlapHierarchies(this.fieldTemplates);
      ArrayList<OlapFilter> filters = this.buildFilters();
      // A null list means the filter context reported a run error while building the report
      // filters.
      if (filters == null) {
         return null;
      }
      OlapSelectAxis axis = createSelectAxis(filters);
      if (axis == null) {
         return null;
      }

      ArrayList<OlapSelectAxis> axes = new ArrayList<OlapSelectAxis>();
      axes.add(axis);
      // The generator is given field templates freshly read from ViewCache for the view, not the
      // instance's fieldTemplates.
      Map<Integer, ReportFieldTemplateBean> rftm = ViewCache.getInstance().getReportFieldTemplates(null, this.reportView.getViewId(),null,true);
      XMLAInfo info = null;
      try {         
         info = DBConnectionManager.getInstance().getXMLAInfo(this.reportView.getSourceId());         
      } catch (Exception e) {
         // A failure to look up the XMLA connection for the view's source is rethrown wrapped in
         // OlapException.
         throw new OlapException(e);
      }
      final MDXGenerator gen = new MDXGenerator(info, axes, this.reportView.getViewName(), filters, rftm);
      MdxQuery query = gen.generateMDXQuery();

      if (query == null) {
         logger.error("Error generating mdx query for view " + this.reportView.getBusinessDescription() + " (" + this.viewId + ")");
         return null;
      }

      // Errors while rendering are logged and turned into a null result rather than thrown.
      try {
         MdxOptions options = new MdxOptions();
         options.setIndentOutput(true);
         options.setIndentSize(3);
         String mdx = query.toMDX(options);
         return mdx;
      } catch (Exception e) {
         logger.warn("Error validating mdx: " + e,e);
      }
      return null;
   }

   private OlapSelectAxis createSelectAxis(List<OlapFilter> filters) throws OlapException {
      // Looks up the template of the field being filtered, which fixes both the selected hierarchy
      // and whether the axis selects measures.
      ReportFieldTemplateBean rftb = this.fieldTemplates.get(this.filterBean.getFieldTemplateId());
      boolean measures = "MEASURE".equals(rftb.getFieldTypeCode());            
      // Move this field's filters out of the shared list into the select field
      List<OlapFilter> lfs = removeHierarchyFilters(filters, this.hierarchies.get(rftb.getFieldTemplateId()));

      ArrayList<OlapSelectField> fields = new ArrayList<OlapSelectField>();
      fields.add(new OlapSelectField(null, rftb, lfs));
      OlapSelectAxis axis = new OlapSelectAxis(fields, 0, false, measures);


      return axis;
   }

   /**
    * Removes the filters relating to a particular hierarchy and returns them for use elsewhere.
    *
    */
   private List<OlapFilter>  removeHierarchyFilters(List<OlapFilter> filters, OlapHierarchy hierarchy) {
      // Removing through the iterator lets the list shrink while it is being walked. Matching on
      // the top field id catches filters on any level of the same hierarchy.
      Iterator<OlapFilter> i = filters.iterator();
      List<OlapFilter> ret = new ArrayList<OlapFilter>();

      while (i.hasNext()) {
         OlapFilter f = i.next();
         if (f.getHierarchy().getTopFieldId().equals(hierarchy.getTopFieldId())) {
            ret.add(f);
            i.remove();
         }
      }
      return ret;
   }

   /**
    * Builds the access filters from the source filters and the OLAP filters
    * from the report filters.
    * @return the filters, or null if a run error occurred
    */
   private ArrayList<OlapFilter> buildFilters() throws OlapException {
      ArrayList<OlapFilter> ret = new ArrayList<OlapFilter>();

      ArrayList<OlapFilter> accessFilters = null;
      if (this.sourceFilters != null) {
         accessFilters = new ArrayList<OlapFilter>();
         OlapFilter f = null;
         ReportFieldTemplateBean rf = null;
         Map<Integer, ArrayList<String>> filterValues = new HashMap<Integer, ArrayList<String>>();
         ArrayList<String> vals = null;
         // Each source filter is matched to the first template whose access filter code equals its
         // internal ref type. Unmatched ones are logged and skipped, and member names are grouped
         // per template id.
         for (ReportSourceFilterBean sf : this.sourceFilters) {
            rf = null;
            for (ReportFieldTemplateBean rftb : this.fieldTemplates.values()) {
               if (rftb.getAccessFilterCode() != null && rftb.getAccessFilterCode().equals(sf.getInternalRefType())) {
                  rf = rftb;
                  break;
               }
            }
            if (rf == null) {
               logger.warn("No column found with access filter " + sf.getInternalRefType()) ;
            } else {
               vals = filterValues.get(rf.getFieldTemplateId());
               if (vals == null) {
                  vals = new ArrayList<String>();
                  filterValues.put(rf.getFieldTemplateId(), vals);
               }
               String memberName = OlapUtil.getMemberName(null, this.reportView, rf, sf.getInternalRefId(), this.locale);
               vals.add(memberName);
            }
         }
         for (Integer id : filterValues.keySet()) {
            vals = filterValues.get(id);            
            ReportFieldTemplateBean fieldTemplate = this.fieldTemplates.get(id);
            // One value gives an EQUAL filter and several give a single INLIST filter. For
            // example, two source filters on the same template become one INLIST filter holding
            // two members.
            if (vals.size() == 1) {
               f = new OlapFilter("AND", fieldTemplate , "EQUAL", vals.get(0), null, this.hierarchies.get(fieldTemplate.getFieldTemplateId()));
               accessFilters.add(f);
            } else {
               String filterList = ReportFilterProcess.convertFilterListElements(vals);
               f = new OlapFilter("AND", fieldTemplate , "INLIST", filterList, null, this.hierarchies.get(fieldTemplate.getFieldTemplateId()));
               accessFilters.add(f);
            }
         }
      }

      ArrayList<OlapFilter> filters = null;
      // Report filters are built only when a filter context exists and the list is non-empty.
      if (this.filterContext != null && this.reportFilters != null && this.reportFilters.size() > 0) {
         filters = new ArrayList<OlapFilter>();
         OlapFilter f = null;
         for (ReportFilterBean rfb : this.reportFilters) {             
            f = ReportMDXGenerator.createOlapFilter(this.filterContext,rfb, this.hierarchies, this.calendar, 
                  this.orgId, this.personId, this.locale); 
            
            // The run error is checked after each filter, and the whole build stops at the first
            // error.
            if (this.filterContext.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
               return null;
            }
            // createOlapFilter may return null, and such filters are skipped.
            if (f != null) filters.add(f);
         }
      }
      // Access filters always come first in the returned list, followed by the report filters.
      if (accessFilters != null) {
         ret.addAll(accessFilters);
      }
      if (filters != null) {
         ret.addAll(filters);
      }
      return ret;
   }
}
