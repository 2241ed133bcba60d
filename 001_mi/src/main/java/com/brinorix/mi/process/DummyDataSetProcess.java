/*
 * Builds placeholder data sets so a report can be laid out without real rows, in relational or
 * OLAP form depending on the report's source. Both paths compare the field ids in the report's
 * existing data set with its current field map. Columns whose ids are gone are dropped, and kept
 * columns keep their existing cell values. Fields with no column yet are appended and filled with
 * a fixed sample value for their data type. When nothing changed the existing data is rewrapped as
 * is, and when there is no existing data set ten rows are produced.
 */
package com.brinorix.mi.process;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.gis.data.GISPoint;
import com.brinorix.mi.olap.OlapMemberValue;
import com.brinorix.mi.olap.OlapReportResult;
import com.brinorix.mi.olap.OlapReportResultDataSet;
import com.brinorix.mi.olap.OlapStandardReportResult;
import com.brinorix.mi.util.DummyDataSet;
import com.brinorix.mi.util.DummyOlapDataSet;
import com.brinorix.mi.util.DummyResultSetDataSet;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DummyDataSetProcess {

   private static final String cvsId="$Id: DummyDataSetProcess.java,v 1.6 2014/10/17 00:33:45 builder Exp $";
   private static final Logger logger = Logger.getLogger(DummyDataSetProcess.class.getName());

   /**
    * Both branches return a DummyDataSet subtype, so callers need not know which source kind the
    * report uses.
    */
   public static DummyDataSet createDummyDataset(ReportWrapperBean wb) {
      if (wb.isOlapSource()) {
         return createDummyOlapDataSet(wb);
      } else {
         return createDummyResultSet(wb);
      }
   }

   /**
    * Unrecognised data type codes, including null, give null, so such a column is added with empty
    * cells. NUMERIC yields an Integer through autoboxing.
    */
   private static Object createDummyValue(ReportFieldBean f) {
      String ds = f.getConvertedDataType();
      if ("DATE".equals(ds)) {
         return UtilString.dateValueOf(2000, 1, 1);         
      } else if ("TIMESTAMP".equals(ds)) {
         return UtilString.timestampValueOf("2000-01-01 12:00:00");
      } else if ("TIME".equals(ds)) {
         return UtilString.timeValueOf(12, 0, 0);
      } else if ("NUMERIC".equals(ds)) {
         return 123;
      } else if ("BOOLEAN".equals(ds)) {
         return Boolean.TRUE;
      } else if ("TEXT".equals(ds)) {
         return "ABC";
      } else if ("GISGEOMETRY".equals(ds)) {
         return new GISPoint(1.0, 1.0, 1, null);
      }
      return null;
   }

   /**
    * Surviving columns stay in their original order and new fields are appended after them in the
    * iteration order of the report's field map. The number of rows is always taken from the old
    * data.
    */
   private static DummyResultSetDataSet createDummyResultSet(ReportWrapperBean wb) {
      Object[][] oldData = (Object[][]) null;
      String[] oldColumnLabels  = null;
      Integer[] oldFieldIds = null;
      boolean[] removeMe = null;
      ArrayList<ReportFieldBean> addMe = new ArrayList<ReportFieldBean>();
      ResultSetDataSet existingDataSet = wb.getResultSetDataSet();

      if (existingDataSet == null) {
         // With no existing set there are ten empty rows and no old columns, so every field lands
         // in addMe and each row ends up made only of dummy values.
         oldData = new Object[10][];
         for (int i = 0; i < oldData.length; i++) {
            oldData[i] = new Object[0];
         }
         oldColumnLabels = new String[0];
         oldFieldIds = new Integer[0];
         removeMe = new boolean[0];
         addMe.addAll(wb.getFields().values());
      } else {
         oldData = existingDataSet.getData();
         oldColumnLabels = existingDataSet.getColumnLabels();
         oldFieldIds = existingDataSet.getFieldIds();
         // The list view is only used for contains checks, which compare the Integer ids with
         // equals and so match by value.
         List<Integer> oldFieldIdsList = Arrays.asList(oldFieldIds);
         // removeMe runs parallel to oldFieldIds: index i flags old column i.
         removeMe = new boolean[oldFieldIds.length];

         for (int i = 0; i < oldFieldIds.length; i++) {
            // Flag columns that are no longer needed
            removeMe[i] = !wb.getFields().containsKey(oldFieldIds[i]);
         }
         for (ReportFieldBean f : wb.getFields().values()) {            
            if (!oldFieldIdsList.contains(f.getFieldId())) {               
               addMe.add(f);
            }
         }
      }

      int removalCount = 0;
      for (int i = 0; i < removeMe.length; i++) {
         if (removeMe[i]) {
            removalCount ++;
         }
      }

      // Only an existing set can be reused unchanged; with no existing set and no fields the code
      // still goes on and produces ten zero-width rows.
      if (existingDataSet != null && removalCount == 0 && addMe.size() == 0) {
         logger.debug("No change in data set");

         return new DummyResultSetDataSet(existingDataSet.getData(), existingDataSet.getColumnLabels(), existingDataSet.getFieldIds());               
      }

      if (existingDataSet == null) {
         logger.debug("Creating new dummy data set");         
      } else {
         logger.debug("Creating dummy data set from existing data set. Removing " + removalCount + " fields and adding " + addMe.size() + " fields");
      }

      // For example, 5 old columns with 2 removed and 3 added give 6 new columns.
      int newArraySize = oldFieldIds.length - removalCount + addMe.size();

      Integer[]  newFieldIds = new Integer[newArraySize];
      String[] newColumnLabels = new String[newArraySize];

      // k is the write position, so kept columns close up over the gaps left by removed ones
      // before the new fields are appended.
      int k = 0;
      for (int i = 0; i < oldFieldIds.length; i++) {
         if (!removeMe[i]) {
            newFieldIds[k] = oldFieldIds[i];
            newColumnLabels[k] = oldColumnLabels[i];
            k++;
         }
      }

      for (ReportFieldBean f : addMe) {
         newFieldIds[k] = f.getFieldId();
         newColumnLabels[k] = f.getColumnHeading();
         k++;
      }

      // Each row is rebuilt with the same compaction as the labels so that cells stay aligned with
      // newFieldIds, and createDummyValue is called again for every row.
      Object[][] newData = new Object[oldData.length][];
      for (int i = 0; i < oldData.length; i++) {
         newData[i] = new Object[newArraySize];
         k = 0;
         for (int j = 0; j < oldFieldIds.length; j++) {
            if (!removeMe[j]) {
               newData[i][k] = oldData[i][j];
               k++;
            }
         }
         for (ReportFieldBean f : addMe) {
            newData[i][k] = createDummyValue(f);
            k++;
         }
      }

      return new DummyResultSetDataSet(newData, newColumnLabels, newFieldIds);
   }

   /**
    * Unlike the relational path, removals are held as a set of ids, because columns are placed by
    * id further down rather than by old position.
    */
   private static DummyOlapDataSet createDummyOlapDataSet(ReportWrapperBean wb) {
      OlapReportResult existingResult = null;
      Integer[] oldFieldIds = null;
      HashSet<Integer> removeMe = new HashSet<Integer>();
      ArrayList<ReportFieldBean> addMe = new ArrayList<ReportFieldBean>();
      OlapDataSet existingDataSet = wb.getOlapDataSet();

      if (existingDataSet == null) {
         oldFieldIds = new Integer[0];
         addMe.addAll(wb.getFields().values());
      } else {
         existingResult = existingDataSet.getResult();
         oldFieldIds = existingResult.getFieldIds();
         List<Integer> oldFieldIdsList = Arrays.asList(oldFieldIds);

         for (int i = 0; i < oldFieldIds.length; i++) {
            // Flag columns that are no longer needed
            if (!wb.getFields().containsKey(oldFieldIds[i])) {
               removeMe.add(oldFieldIds[i]);
            }
         }
         for (ReportFieldBean f : wb.getFields().values()) {            
            if (!oldFieldIdsList.contains(f.getFieldId())) {               
               addMe.add(f);
            }
         }
      }

      int removalCount = removeMe.size();

      // The unchanged existing result is wrapped directly, keeping its own column order and break
      // fields.
      if (existingResult != null && removalCount == 0 && addMe.size() == 0) {
         logger.debug("No change in data set");        
         return new DummyOlapDataSet(existingResult);
      }

      if (existingDataSet == null) {
         logger.debug("Creating new dummy data set");         
      } else {
         logger.debug("Creating dummy data set from existing data set. Removing " + removalCount + " fields and adding " + addMe.size() + " fields");
      }

      // Put fields in correct order - breakfields, rows, columns and then measures.
      List<ReportFieldBean> breakFields = new ArrayList<ReportFieldBean>();
      List<ReportFieldBean> columnFields = new ArrayList<ReportFieldBean>();
      List<ReportFieldBean> rowFields = new ArrayList<ReportFieldBean>();
      List<ReportFieldBean> measureFields = new ArrayList<ReportFieldBean>();     
      String rftCode = null;
      // The effective template's MEASURE type takes precedence over the output location. A
      // non-measure field whose location is not BREAK, COLUMN or ROW goes into no list and so is
      // left out of the result.
      for (ReportFieldBean f : wb.getFields().values()) {         
         rftCode = wb.getEffectiveFieldTemplateWithDrill(f.getFieldId()).getFieldTypeCode();         
         if ("MEASURE".equals(rftCode)) {
            measureFields.add(f);
         } else if ("BREAK".equals(f.getOutputLocationCode())) {
            breakFields.add(f);
         } else if ("COLUMN".equals(f.getOutputLocationCode())) {
            columnFields.add(f);
         } else if ("ROW".equals(f.getOutputLocationCode())) {            
            rowFields.add(f);                        
         }         
      }

      // Order fields in sort order (left to right)
      UtilComparator comp = new UtilComparator("SortOrder");
      // Each group is sorted on its own, so sort order only decides position within break, row,
      // column or measure fields.
      Collections.sort(breakFields,comp);
      Collections.sort(columnFields,comp);
      Collections.sort(rowFields,comp);
      Collections.sort(measureFields,comp);

      // List of break fields - will be a subset of fieldids
      Integer[] breakFieldIds = null;
      // List of all fields used in the dataset
      Integer[] allFieldIds = new Integer[breakFields.size() + rowFields.size() + columnFields.size() + measureFields.size()];

      // Build array of break field ids from breakFields arraylist
      if (breakFields.size() > 0) { 
         // breakFieldIds stays null when there are no break fields, and that null is passed on to
         // the result.
         breakFieldIds = new Integer[breakFields.size()];
         for (int i = 0; i < breakFields.size(); i++) {
            breakFieldIds[i] = breakFields.get(i).getFieldId();
            allFieldIds[i] = breakFieldIds[i];
         }
      }
      // Insert rowfields at index size of breakfields
      for (int i = 0; i < rowFields.size(); i++) {
         allFieldIds[breakFields.size() + i] = rowFields.get(i).getFieldId();
      }
      // Insert columnFields at index size of breakfields + rowfields
      for (int i = 0; i < columnFields.size(); i++) {
         allFieldIds[breakFields.size() + rowFields.size() + i] = columnFields.get(i).getFieldId();
      }
      // Insert measureFields at index size of breakfields + rowfields + columnfields
      for (int i = 0; i < measureFields.size(); i++) {
         allFieldIds[breakFields.size() + rowFields.size() +  columnFields.size() + i] = measureFields.get(i).getFieldId();
      }

      // Maps each old field id to its old column index. It stays empty when there is no existing
      // result, so every column counts as new below.
      Map<Integer, Integer> oldMap = new HashMap<Integer, Integer>();
      Object[][] newData;

      if (existingResult == null) {
         // Ten rows sized to the full column list, with every cell null until the fill loop below.
         newData = new Object[10][allFieldIds.length];         
      } else {
         // Only the first data set of the existing result is flattened and copied.
         Object[][] oldData = existingResult.getFlatDataSet(existingResult.getDataSets().get(0), false);
         newData = new Object[oldData.length][];
         Integer[] currentFieldIds = existingResult.getFieldIds();         
         for (int i = 0; i < currentFieldIds.length; i++) {
            oldMap.put(currentFieldIds[i], i);
         }
         // Copy existing values into their new column positions
         for (int i = 0; i < newData.length; i++) {
            newData[i] = new Object[allFieldIds.length];
            for (int j = 0; j < allFieldIds.length; j++) {
               // Columns with no old position are left null here and filled by the loop below.
               if (oldMap.containsKey(allFieldIds[j])) {
                  int oldIndex = oldMap.get(allFieldIds[j]);
                  newData[i][j] = oldData[i][oldIndex];
               }
            }
         }
      }

      // Now populate new columns if necessary
      if (addMe.size() > 0) {
         for (int i = 0; i < newData.length; i++) {
            for (int j = 0; j < allFieldIds.length; j++) {
               // A column missing from oldMap is exactly a field in addMe, because oldMap is built
               // from the same field ids as oldFieldIds.
               if (!oldMap.containsKey(allFieldIds[j])) {
                  ReportFieldBean f = wb.getFields().get((allFieldIds[j]));      
                  rftCode = wb.getEffectiveFieldTemplateWithDrill(allFieldIds[j]).getFieldTypeCode();         
                  if ("MEASURE".equals(rftCode)) {
                     // Put raw value into measure cells
                     newData[i][j] = createDummyValue(f);                     
                  } else {
                     // Put OlapMemberValue into non-measure cells
                     Object value = createDummyValue(f);
                     // Built from the sample value's string form, or null when there is no sample,
                     // together with the value itself.
                     OlapMemberValue ov = new OlapMemberValue((Integer)null, value == null ? null : value.toString(), null, value);
                     newData[i][j] = ov;                     
                  }
               }
            }
         }
      }

      OlapStandardReportResult result = new OlapStandardReportResult(newData, breakFieldIds, allFieldIds);      
      return new DummyOlapDataSet(result);
   }
}
