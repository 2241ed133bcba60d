package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.ThirdPartyAction;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess
{
   private final static Logger logger = Logger.getLogger(MIViewProcess.class);

   public static ActionErrors flipJoin(MIForm form, ReportViewRltshpBean rvrbin)
   {
      DBAction dba = null;

      logger.debug("Entering flipJoin()");
      
      try
      {
         dba = new DBAction();
         ReportViewRltshpManager rvrbman = new ReportViewRltshpManager();

         //Copy current join maps
         TreeMap vJoins = new TreeMap();  //Parent Joins
         TreeMap vJoins2 = new TreeMap(); //Child Joins         
           
         //Flip join in rvrbs
         Integer ehlp = rvrbin.getParentViewId();
         rvrbin.setParentViewId(rvrbin.getChildViewId());
         rvrbin.setChildViewId(ehlp);

         //Reference ViewBeans in wrapper
         ViewElementWrapperBean vew = (ViewElementWrapperBean)form.getViewElements().get(rvrbin.getParentViewId().toString());
         ViewElementWrapperBean vew2 = (ViewElementWrapperBean)form.getViewElements().get(rvrbin.getChildViewId().toString());

         //Update all rvrbs
         for (int i = 0; i < form.getJoinList().size(); i++) 
         {
            //Update rvrb
            ReportViewRltshpBean rvrb = (ReportViewRltshpBean)form.getJoinList().get(i);

            Integer h = rvrb.getParentViewId();
            String sh = rvrb.getParentColumnName();

            rvrb.setParentViewId(rvrb.getChildViewId());
            rvrb.setParentColumnName(rvrb.getChildColumnName());

            rvrb.setChildViewId(h);
            rvrb.setChildColumnName(sh);
            
            //Update db
            rvrbman.updateReportViewRltshp(dba,rvrb);

            //Store original joins in form and add new joins from other viewbeans
            TreeMap j = vew2.getJoins();
            TreeMap j2 = vew.getJoins();
            
            Iterator iter = j.keySet().iterator();
            
            //For each join, check if it is already in the orig map. If it is not
            //add it to the orig map, otherwise we need to change the key of the 
            //existing rvrb from the other viewbean
            while(iter.hasNext())
            {
               String k1 = (String)iter.next();
               // k2 is the key as it was stored before the swap above, because the child column
               // now holds the former parent column. k3 is the same join keyed in its new
               // direction.
               String k2 = rvrb.getReportViewRltshpId()+"|"+UtilString.URLEncode(rvrb.getChildColumnName())+"|"+rvrb.getColumnOperator()+"|"+UtilString.URLEncode(rvrb.getParentColumnName()); 
               String k3 = rvrb.getReportViewRltshpId()+"|"+UtilString.URLEncode(rvrb.getParentColumnName())+"|"+rvrb.getColumnOperator()+"|"+UtilString.URLEncode(rvrb.getChildColumnName());
               
               // A key that is not this join's old key stays with vew2 unchanged. The flipped join
               // is re-keyed with k3 and moves to vew's map.
               if (!k1.equals(k2))
               {
                  //Join not in orig map, so add it. If it is already existing
                  //in j2 its key is unchanged
                  vJoins2.put(k1,j.get(k1));
               }
               else
               {
                  //Join is already in orig map so change join key
                  vJoins.put(k3,rvrb);
               }
            }
            
            //Add the existing joins to vJoins from vew
            vJoins.putAll(j2);   
         }

         //Now add the remaining joins for vew2 and set the new joins in both viewbeans
         vew2.setJoins(vJoins2);
         vew.setJoins(vJoins);
         form.setSelectedElement(rvrbin.getParentViewId().toString());
         
         //Flip cardinality code
         if("1TON".equals(rvrbin.getCardinalityCode())) rvrbin.setCardinalityCode("NTO1");
         else if ("NTO1".equals(rvrbin.getCardinalityCode())) rvrbin.setCardinalityCode("1TON");
         
         dba.commit();
      }
      catch(Exception ex)
      {
         logger.error("Error: "+ex);
         ex.printStackTrace();

         ActionErrors errors  = new ActionErrors();
         ActionError  error   = new ActionError ("error.process.save");
         errors.add(ActionErrors.GLOBAL_MESSAGE, error);

         return errors;
      }
      finally
      {
         try {if (dba != null) dba.disconnect();} catch (Exception e) {logger.error(e);}
      }
      
      logger.debug("flipJoin() completed succesfully");
      return null;
   }   
   
   public static ActionErrors saveCompositeJoin(MIForm form, SessionBean info)
   {
      logger.debug("Entering saveCompositeJoin");

      // This method returns null on every path and only logs the parent view's column names.
      ReportViewRltshpBean rvrb = form.getRvrb();
      
      //Get out if this is a crosjoin
      if ("CROSSJOIN".equals(rvrb.getRelationshipTypeCode())) return null;
      
      ViewCache.getInstance();
      ViewElementWrapperBean vw1 = (ViewElementWrapperBean)form.getViewElements().get(rvrb.getParentViewId().toString());
      ViewElementWrapperBean vw2 = (ViewElementWrapperBean)form.getViewElements().get(rvrb.getChildViewId().toString());

      //For debugging
      for (ReportFieldTemplateBean rft : vw1.getReportFieldTemplates().values())
      {
         logger.debug(rft.getColumnName());
      }
      
      logger.debug("Exiting saveCompositeJoin");
      return null;
   }
   
   /**
    * This method does saves the join condition for a single view/viewelement.
    * It also handles crosjoins
    */
   public static ActionErrors saveViewJoins(MIForm form, SessionBean info)
   {
      DBAction dba = null;

      logger.debug("Entering saveViewJoins");
      
      try
      {
         dba = new DBAction();
         ReportViewRltshpManager rvrbman = new ReportViewRltshpManager();
         new GregorianCalendar(TimeZone.getTimeZone("GMT"));

         //Get viewelement
         ViewElementWrapperBean vew = (ViewElementWrapperBean)form.getViewElements().get(form.getSelectedElement());

         //Get current joinstring
         ReportViewRltshpBean rvrb  = form.getRvrb();
         // The bounds "id|" + char 0 and "id|" + char 127 select every key with this join id as
         // its prefix, so id 12 covers "12|COL|=|X" but not "123|...". The submap is a live view
         // of the view element's joins, so clear and put change that map, and a put outside the
         // bounds throws.
         Map vJoins = vew.getJoins().subMap(rvrb.getReportViewRltshpId()+"|"+""+(char)0, rvrb.getReportViewRltshpId()+"|"+""+(char)127);
         String sJoinString;
            
         //Set Join data
         ArrayList rvrbs = null;

         //Crosjoin handling
         if ("CROSSJOIN".equals(rvrb.getRelationshipTypeCode()))
         {
            //Dont want date in between crossjoins, so create new array with current crossjoin only
            rvrbs = new ArrayList();
            rvrbs.add(rvrb);
         }
         else
         {
            rvrbs = new ArrayList(form.getJoinList());
         }
         
         //Now delete all joins from the database with join/crossjoin id
         rvrbman.deleteReportViewRltshp(dba,rvrb.getReportViewRltshpId());

         //First clear all conditions
         vJoins.clear();

         //Add new join-data back into database
         for (int i = 0; i < rvrbs.size(); i++) 
         {
             ReportViewRltshpBean rvrb2 = (ReportViewRltshpBean)rvrbs.get(i);
             // The order number is the position in the list, renumbered from 0 on every save.
             rvrb2.setOrderNumber(new Integer(i));

               rvrbman.insertReportViewRltshp(dba,rvrb2);

               rvrb2.resetEBChangeStat();

               //Store conditions to form
               if (rvrb2.getRelationshipTypeCode().equals("CROSSJOIN"))
               {
                  // Crossjoins have no columns, so their key holds the two view ids in place of
                  // the column names.
                  sJoinString = rvrb2.getReportViewRltshpId()+"|"+rvrb2.getParentViewId()+"|"+rvrb2.getColumnOperator()+"|"+rvrb2.getChildViewId();
               }
               else
               {
                  // Non-crossjoin keys take the form id|parent column|operator|child column, with
                  // the column names URL-encoded, matching the key layout flipJoin reads.
                  sJoinString = rvrb2.getReportViewRltshpId()+"|"+UtilString.formatFilename(rvrb2.getParentColumnName(), UtilString.URLEncode(rvrb2.getParentColumnName()))+"|"+rvrb2.getColumnOperator()+"|"+UtilString.formatFilename(rvrb2.getChildColumnName(), UtilString.URLEncode(rvrb2.getChildColumnName()));
               }

               vJoins.put(sJoinString,rvrb2);
         }
         
         dba.commit();
      }
      catch(Exception ex)
      {
         logger.error("Error: "+ex);
         ex.printStackTrace();

         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.process.save"));

         return errors;
      }
      finally
      {
         try {if (dba != null) dba.disconnect();} catch (Exception e) {logger.error(e);}
      }
      
      logger.debug("saveViewJoins completed successfully");
      return null;
   }
   
   /**
    * This method is validating the reportviewjoins for a specified viewId. It returns
    * a true if one join is wrong, false otherwise.
    */
   public static boolean validateViewJoins(MIForm form, Integer viewId)
   {
      logger.debug("Entering validateViewJoins");
      
      ViewElementWrapperBean vw = (ViewElementWrapperBean)form.getViewElements().get(viewId.toString());

      //Traverse wrapper map
      Collection values = form.getViewElements().values();
      ViewElementWrapperBean jwv = null;
      Iterator helpIter = values.iterator();
      
      String compare = null;
      boolean error = false;
      
      while (helpIter.hasNext())
      {
         jwv = (ViewElementWrapperBean)helpIter.next();
         Collection helpValues = jwv.getJoins().values();
            Iterator helpIter2 = helpValues.iterator();
         
         while (helpIter2.hasNext())
         {
            ReportViewRltshpBean rvrb = (ReportViewRltshpBean)helpIter2.next();
            if (rvrb.getChildViewId().equals(viewId))
            {
               compare = rvrb.getChildColumnName();
            }
            else if (rvrb.getParentViewId().equals(viewId))
            {
               compare = rvrb.getParentColumnName();
            }
               
            // The column named on viewId's side must be one of vw's available fields; a null
            // column is not counted as an error.
            if (compare == null || vw.getAvailableFields().containsKey(compare)) continue;
               else error = true;            
         }
      }
         
      logger.debug("validateViewJoins completed successfully");
      
      return error;
   }  

   /**
    * This Methos is verifying the conditions defined for every ViewElement.
    * If a condtion is not okay (field not found) the method returns true, otherwise false.
    */
   public static boolean validateViewConditions(MIForm form, Integer viewId)
   {
      logger.debug("Entering validateViewConditions");
      
      ViewElementWrapperBean vw = (ViewElementWrapperBean)form.getViewElements().get(viewId.toString());
      boolean error = false;
      
      //Traverse wrapper conditions
      for (ReportViewRltshpBean rvrb : vw.getFilters())
      {
         // A filter with no parent column is skipped; any other filter whose column is not
         // available marks the view as failing.
         if (rvrb.getParentColumnName() == null || vw.getAvailableFields().containsKey(rvrb.getParentColumnName())) continue;
         
         error = true;
      }
         
      logger.debug("validateViewConditions completed successfully");
      return error;
   }
   
   public static ActionErrors previewViewDataTab(MIForm form, ReportViewBean rvb, int previewCount)
   {
      DBAction dbaCentral = null;
      DBAction dbaRemote = null;
      ResultSet rs = null;
      
      logger.debug("Entering previewView()");
      
      try
      {
         dbaCentral = new DBAction();
         dbaRemote = new DBAction(dbaCentral,rvb.getSourceId(),"Preview View Data",false);

         String q = dbaRemote.getDBInfo().getIdentifierQuoteString();
         String leftQ = q;
         String rightQ = q;
         
         // A two-character quote string holds distinct opening and closing quotes, for example
         // "[]" gives "[" and "]"; a single character is used on both sides.
         if (q.length() == 2)
         {
            leftQ = q.substring(0,1);
            rightQ = q.substring(1,2);
         }

         //Get reportfieldtemplates for that viewbean
         ReportViewBean viewBean = rvb;
         ArrayList fields = new ArrayList();
         ArrayList r = new ArrayList();
         
         if (rvb.getViewTypeCode().equals("PROCEDURE"))
         {
            String selectSql = MIReportGeneratorProcess.generateProcedureSelectSql(null,viewBean.getViewId(),dbaCentral,dbaRemote,fields,form);

            logger.debug("Select SQL: "+selectSql);
            
            CallableStatement cstmt = dbaRemote.prepareCall(selectSql);
            
            //Set the procedure parameters in their order
            Object[] o =  form.getProcedureParameters().values().toArray();
            // Parameters are bound in OrderNumber order, and positions start at 1 and count only
            // non-RETURN parameters, so RETURN entries leave no gap.
            UtilArray.sortArray(o,new UtilComparator("OrderNumber"));
            
            //Set inputparameters
            int inPos = 1;
            for (int i = 0; i < o.length; i++)
            {
               ReportViewRltshpBean rvrb = (ReportViewRltshpBean)o[i];
               //Return parameters are skipped
               if (!rvrb.getRelationshipTypeCode().equals("RETURN"))
               {
                  logger.debug("Adding Parameter: "+rvrb.getParentColumnName()+" Value: "+rvrb.getValueOne());
                  cstmt.setString(inPos++, rvrb.getValueOne());
               }
            }
            
            cstmt.setMaxRows(previewCount);
            rs = cstmt.executeQuery();
            // Some drivers return no result set from executeQuery on a callable statement, so fall
            // back to getResultSet.
            if (rs == null) rs = cstmt.getResultSet();
            
            
            Map keys = new HashMap();
            List keyHeaders = new ArrayList();
            
            ReportFieldTemplateBean current = null;
            
            //Key: upper-case column name Value: field template
            for(int i = 0; i < fields.size(); i++)
            {
               current = (ReportFieldTemplateBean)fields.get(i);
               // Column names are matched case-insensitively, since the name the driver reports
               // may differ in case from the template.
               keys.put(current.getColumnName().toUpperCase(),current);
            }
            
            ResultSetMetaData meta = rs.getMetaData();
            int length = meta.getColumnCount();
            int[] sqlType = getColumnTypes(meta,length);

            //Put the column headers into the target list
            List target = new ArrayList(); 
            
            //Iterate through result record
            while (rs.next() && r.size() <= previewCount)
            {
               List line = new ArrayList();
               
               for (int i = 1; i <= length; i++) 
               {
                  // Result columns with no matching field template are left out of both the header
                  // and the row.
                  current = (ReportFieldTemplateBean)keys.get(meta.getColumnName(i).toUpperCase());
                  if (current != null)
                  { 
                     // The header is collected while reading the first row, so if the procedure
                     // returns no rows the header row is empty.
                     if (r.isEmpty()) target.add(current.getShortDescription());
                  
                     if (sqlType[i-1] == Types.CLOB)
                     {
                        line.add(ResultSetUtil.readChars((Clob)rs.getObject(i)));
                     }
                     else if (sqlType[i-1] == Types.BLOB)
                     {
                        line.add(ResultSetUtil.readBytes((Blob)rs.getObject(i)));
                     }
                     else
                     {
                        line.add(rs.getObject(i));
                     }
                  }
               }
               r.add(line);
            }
            
            // The header goes in at index 0 after the data, giving the same layout as the view
            // branch: header row first, then data rows.
            r.add(0,target);

         }
         else
         {
            String selectSql = MIReportGeneratorProcess.generateViewSelectSql(form.getIpPrimaryOrg(),form.getClientReferenceId(),form.getIpPerson(),form.getRvb().getViewId(),dbaCentral,dbaRemote,fields,previewCount);

            logger.debug("Select SQL: "+selectSql);
            
            dbaRemote.setStmtString(selectSql);
            
            rs = dbaRemote.doSelect(previewCount);
            
            List target2 = new ArrayList(); 
            for (int i = 0; i < fields.size(); i++)
            {
               target2.add(((ReportFieldTemplateBean)fields.get(i)).getShortDescription());   
            } 
            
            // In this branch the header comes from the generated field list, so the header is
            // present even when no rows come back.
            r.add(target2);

            ResultSetMetaData meta = rs.getMetaData();
            int length = meta.getColumnCount();
            int[] sqlType = getColumnTypes(meta,length);
            JDBCMetaData dbType = dbaRemote.getDbType().getMetaData();

            //Iterate through result records
            while (rs.next() && r.size() <= previewCount)
            {
               List line = new ArrayList();
               
               for (int i = 1; i <= length; i++) 
               {
                  if (sqlType[i-1] == Types.CLOB)
                  {
                     line.add(ResultSetUtil.readChars((Clob)rs.getObject(i)));
                  }
                  else if (sqlType[i-1] == Types.BLOB)
                  {
                     line.add(ResultSetUtil.readBytes((Blob)rs.getObject(i)));
                  }
                  else
                  {
                     // Non-LOB values are read through the source database type's metadata rather
                     // than plain getObject.
                     line.add(dbType.getObjectFromResultSet(rs, i));
                  }
               }
               r.add(line);
            }
         }

         form.setSearchResults(r);
            
         dbaRemote.closeResultSet(rs);
         // Cleared after closing so the finally block does not close the same result set twice.
         rs = null;
      }
      catch(ActionErrorsException aee)
      {
         // Errors already packed as ActionErrors are passed to the caller as they are.
         return aee.getErrors();
      }
      catch(Exception e)
      {
         logger.debug("Got Error: "+e);
         e.printStackTrace(); 

         // Any other failure is reported through the result map under ERROR, using the cause's
         // message when one exists, and the method still returns null.
         if (e.getCause() != null)
         {
            form.getResultMap().put("ERROR",e.getCause().getMessage());
         }
         else
         {
            form.getResultMap().put("ERROR",e.getMessage());
         }   
            
         return null;  
      }
      finally
      {
         try {if (rs != null && dbaRemote != null) dbaRemote.closeResultSet(rs);} catch (Exception e) {logger.error(e);}
         try {if (dbaRemote != null) dbaRemote.disconnect();} catch (Exception e) {logger.error(e);}
         try {if (dbaCentral != null) dbaCentral.disconnect();} catch (Exception e) {logger.error(e);}
      }

      logger.debug("previewView() completed successfully");
      return null;
   }

   public static ActionErrors previewViewThirdParty(MIForm form, ReportViewBean rvb, int previewCount)
   {
      DBAction dbaCentral = null;
      ThirdPartyAction tpda = null;
      
      logger.debug("Entering previewViewThirdParty()");
      
      try
      {
         dbaCentral = new DBAction();
         
         //Connect to third party datadapter
         Integer sourceId = rvb.getSourceId(); 
         // A cached view on the form replaces both the source and the view bean used below.
         if(form.getCacheView() != null)
         {
            sourceId = form.getCacheView().getSourceId(); 
            rvb = form.getCacheView();
         }
         tpda =  new ThirdPartyAction(dbaCentral,sourceId,"fetching preview data.",null);
         
         //Get viewbean
         ViewCache vcache = ViewCache.getInstance(); 
         if (vcache.getReportView(dbaCentral, rvb.getViewId()) == null) throw new Exception("View not found: "+rvb.getViewId());

         //Validate mandatory filter
         ArrayList<FilterData> filters = new ArrayList<>();
         for (FilterData fd : form.getThirdPartyDatasetFilters().values())
         {
            if (fd.getFilterMetaData().isMandatory()) filters.add(fd);
         }
         
         // The cause's message acts as a marker, so the catch block reports this as a WARNING
         // rather than an ERROR.
         if (filters.size() > 0) throw new Exception(UtilString.getResourceString("error.view.preview.mandatoryfilter"),new Throwable("MISSING_MANDATORY_FILTER"));
         
         List<String> datasetColumns = new ArrayList();
         ArrayList requestColumns = new ArrayList();
         ArrayList target = new ArrayList();
         
         HashMap columnDefinitions = form.getThirdPartyDatasetColumns();

         for (ReportFieldTemplateBean rftb : vcache.getReportFieldTemplates(dbaCentral,rvb.getViewId(),null,false).values())
         {
            //Filter fields, they are not part of the dataset fields.
            if ("FILTER".equals(rftb.getGroupCode())) continue;
            
            // Only template fields that also appear in the form's dataset column definitions are
            // requested. datasetColumns and requestColumns are filled together, so a header name
            // and its requested column share a position.
            if (!columnDefinitions.containsKey(rftb.getColumnName())) continue;
            
            datasetColumns.add(rftb.getColumnName());
            requestColumns.add(columnDefinitions.get(rftb.getColumnName()));
         }
            
         //The first row holds the column names
         target.add(datasetColumns);
         
         if (requestColumns.size() > 0)
         {
            Object[][] tpFields = tpda.executeDataset(rvb.getViewName(),requestColumns,filters,previewCount); 
            
            if (tpFields != null)
            {
            for (int i = 0; i < tpFields.length && i <= previewCount; i++)
            {
               List line = new ArrayList();
               
               for (int j = 0; j < tpFields[i].length; j++) 
               {
                  line.add(tpFields[i][j]);
               }
               target.add(line);
            }
            } 
         }
         form.setSearchResults(target);
      }
      catch(Exception e)
      {
         if (e.getCause() != null)
         {
            // Only the marker cause is shown as a warning; any other cause's message is shown as
            // an error.
            if ("MISSING_MANDATORY_FILTER".equals(e.getCause().getMessage()))
            {
               form.getResultMap().put("WARNING",e.getMessage());
            }
            else
            {
               logger.debug("Got Error: "+e);
               e.printStackTrace(); 
               form.getResultMap().put("ERROR",e.getCause().getMessage());
            }   
         }
         else
         {
            logger.debug("Got Error: "+e);
            e.printStackTrace(); 
            form.getResultMap().put("ERROR",e.getMessage());
         }
         
         return null;  
      }
      finally
      {
         try {if ( tpda != null) tpda.disconnect();} catch (Exception e) {logger.error(e);}
         try {if (dbaCentral != null) dbaCentral.disconnect();} catch (Exception e) {logger.error(e);}
      }

      logger.debug("previewViewThirdParty() completed successfully");
      return null;
   }


}
