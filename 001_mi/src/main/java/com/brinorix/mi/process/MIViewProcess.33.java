package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportFilter;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4DateTime;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	private static final String LOCK_CLONING = "LOCK_CLONING";

     /** Method which parses the input stream and creates both the sheet and the list */
     public static ActionErrors processCsv(InputStream stream, TreeMap<Integer, ArrayList<String>> list,
                                    WritableSheet ws, boolean namesAsColumn, int rowLimit ) {
          InputStreamReader isr = new InputStreamReader(stream);
          StreamTokenizer st = new StreamTokenizer(isr);
          int col = 0;
          int row = 0;
          int prevCol = 0;
          DecimalFormat df = new DecimalFormat(); // honors locale
          SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          // A grouping size of 1000 means separators are never inserted in practice, so 1234567.0
          // is written as "1234567". The pattern's fraction rounding still applies: with a typical
          // default locale, 1.23456 becomes "1.235".
          df.setGroupingSize(1000);
          // Zero or a negative limit means no limit.
          if (rowLimit <= 0)
               rowLimit = Integer.MAX_VALUE;

          try {
               @SuppressWarnings("unused")
               long start = System.currentTimeMillis();
               boolean dataCol = true;
               StringBuilder label = new StringBuilder();
               boolean done = false;

               // Every character except line feed and carriage return is a word character, so line
               // ends still come back as TT_EOL. Digits keep their numeric flag and arrive as
               // TT_NUMBER.
               st.wordChars('\000', '\011'); // all other chars are treated as
                                             // word chars
               st.wordChars('\013', '\014');
               st.wordChars('\016', '\377');

               st.ordinaryChar(',');
               st.quoteChar('"');

               st.eolIsSignificant(true);

               while (!done) {
                    st.nextToken();
                    switch (st.ttype) {
                    // EOF deliberately falls through into the EOL case so the last field is
                    // flushed and its row is checked like any other line; done is set again at
                    // 115.
                    case StreamTokenizer.TT_EOF:
                         done = true;
                    case StreamTokenizer.TT_EOL:
                         String ls = label.toString();
                         if (list.get(col) == null) {
                              list.put(col, new ArrayList<String>());
                         }
                         // rowLimit caps only the sheet; the list still receives every row.
                         if (row < rowLimit) {
                              ws.addCell(createCell(col, row, ls));
                         }
                         // With namesAsColumn the first line goes to the sheet but not to the
                         // list.
                         if (!namesAsColumn || row > 0) {
                              list.get(col).add(ls);
                         }
                         // The first line fixes the column count that every later line must match,
                         // whether or not it holds names.
                         if (row == 0) {
                              prevCol = col + 1;
                         } else if (col + 1 != prevCol) {
                              // A line whose field count differs from the first line stops parsing
                              // with a 1-based row number. Rows read so far stay in the list and
                              // the sheet.
                              if (st.ttype == StreamTokenizer.TT_EOL || (st.ttype == StreamTokenizer.TT_EOF && col > 0) ) {
                            	   ActionErrors taskErrors = new ActionErrors();
                            	   taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.excel.csvformat",(row+1)));
                                   return taskErrors;
                              } else if (st.ttype == StreamTokenizer.TT_EOF && col == 0) {
                            	  // a last line holding a single field is dropped
                            	  list.get(col).remove(list.get(col).size()-1);
                                  ws.removeRow(row);
                            	  return null;
                              }
                         }
                         if (st.ttype == StreamTokenizer.TT_EOF) {
                              done = true;
                         }
                         row++;
                         label = new StringBuilder();
                         col = 0;
                         break;
                    // Numbers are re-formatted rather than kept as typed, so "007" is stored as
                    // "7".
                    case StreamTokenizer.TT_NUMBER:
                         String numStr = df.format(st.nval);
                         label.append(numStr);
                         break;
                    case StreamTokenizer.TT_WORD:
                         label.append(st.sval);
                         break;
                    // A lone '-' not followed by a digit comes back as an ordinary character, not
                    // a number.
                    case '-':
                         label.append('-');
                         break;
                    // Adjacent tokens within one field are concatenated without any separator.
                    case ',':
                         String valueWithoutCommas = label.toString();
                         if (list.get(col) == null) {
                              list.put(col, new ArrayList<String>());
                         }
                         if (row < rowLimit) {
                              ws.addCell(createCell(col, row, valueWithoutCommas));
                         }
                         if (!namesAsColumn || row > 0) {
                              list.get(col).add(valueWithoutCommas);
                         }
                         col++;
                         label = new StringBuilder();
                         break;
                    // Quoted text is appended without the quotes, and commas inside it do not
                    // split the field.
                    case '"':
                         label.append(st.sval);
                         break;
                    default:
                         break;
                    }
               }
          } catch (Exception e) {
               logger.error("Error: " + e);
               e.printStackTrace();
			ActionErrors taskErrors = new ActionErrors();
			taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.excel.readingfile"));
			return taskErrors;
          }
		// Null means the whole stream parsed without a format error.
		return null;
     }

     private static WritableCell createCell(int col, int row, String valueWithoutCommas) {
          Double n;
          java.util.Date date;

          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
          SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
          SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          // Date and time go first, then date only, then time only, then number, and anything else
          // becomes text. DateFormat.parse reads only a leading match, so "2020/01/02 x" still
          // becomes a date.
          try {
               date = dateTimeFormat.parse(valueWithoutCommas);
               return new DateTime(col, row, date);
          } catch (java.text.ParseException e) {
               try {
                    date = dateFormat.parse(valueWithoutCommas);
                    return new DateTime(col, row, date);
               } catch (java.text.ParseException er) {
                    try {
                         // A time-only value is dated 1 January 1970 in the default time zone.
                         date = timeFormat.parse(valueWithoutCommas);
                         return new DateTime(col, row, date);
                    } catch (java.text.ParseException err) {
                         // not a date or time; try a number below
                    }
               }
          }
          try {
               n = Double.parseDouble(valueWithoutCommas);
               return new jxl.write.Number(col, row, n);
          } catch (NumberFormatException ex) {
               try {
                    // Only quoted fields can still hold commas here, so "1,234" becomes the number
                    // 1234.
                    n = Double.parseDouble(removeChar(valueWithoutCommas,','));
                    return new jxl.write.Number(col, row, n);
               } catch (NumberFormatException exc) {
                    return new Label(col, row, valueWithoutCommas);
               }
          }
     }

     private static String removeChar(String valueWithoutCommas, char c) {
          StringBuilder target = new StringBuilder();
          // Empty input gives an empty string; input without c comes back with the same
          // characters.
          for (int i=0;i<valueWithoutCommas.length();i++){
               if(valueWithoutCommas.charAt(i)!=c){
                    target.append(valueWithoutCommas.charAt(i));
               }
          }
          return target.toString();
     }


     /** Returns the spreadsheet column letters for a zero-based column index */
     public static String getCSVColHeader(int position) {
          String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
          // Valid for 0 to 701: 0 is A, 25 is Z, 26 is AA, 701 is ZZ. From 702 the first letter
          // index goes past Z and charAt throws.
          int first = position % alphabet.length();
          int second = position / alphabet.length();
          if (second == 0) {
               return Character.toString(alphabet.charAt(first));
          } else {
               return Character.toString(alphabet.charAt(second - 1))
                         + Character.toString(alphabet.charAt(first));
          }
     }

     public ReportViewBean loadReportViewBean(Integer viewId) {
    	 ReportViewBean rvb=null;
    	 DBAction dba =null;
    	 ReportViewManager rvm = null;
    	 ActionErrors taskErrors =null;
    	 logger.debug("Entering loadReportViewBean()");
    	 try{ 
    		 dba =new DBAction();
    		 rvm=new ReportViewManager();
    		 rvb = rvm.selectReportView(dba,viewId);
    	 } catch (Exception e) {
    		 logger.error("Error: "+e);
    		 e.printStackTrace();
    		 taskErrors = new ActionErrors();
    		 taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
    		 // Any failure returns null, and the connection is released either way.
    		 return null;
    	 } finally {
    		 try {
    			 dba.disconnect();
    		 } catch (Exception e) {
    			 logger.error(e);
    		 }
    	 }
    	 logger.debug("loadReportViewBean() completed successfully");
    	 return rvb;
     }

     /**
      * Sets up table paging on the form and loads the data sources or tables for the view.
      * @return null normally.
      */
	public static ActionErrors loadViewBuilderTables(MIForm miform, SessionBean sb) {
		DBAction dba=null;
		int numDisplayed =0;
		try{
			numDisplayed =Integer.parseInt(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "VIEWBUILDERTABLESDISPLAYED"));
		} catch (Exception e){}
		// A missing, unparsable, zero or negative org parameter falls back to 50 tables per page.
		if (numDisplayed<=0) numDisplayed=50;
		miform.setTablesDisplayed(numDisplayed);
		miform.setTablesIndex(0);
		// The top bound uses the table list already on the form, before the loads below.
		miform.setTablesTopBound(Math.min(miform.getTablesDisplayed(), miform.getAvailableTables().size()));
		miform.setSearchText(null);
		ActionErrors taskErrors;
		// Composite views load data sources. Other views load the source's tables and then the
		// table and view cache map.
		if ("COMPOSITE".equals(miform.getRvb().getViewTypeCode())){
			taskErrors=MIReportProcess.loadDataSources(miform, sb);
			if (taskErrors !=null) return taskErrors;
		} else {
			taskErrors=MIReportProcess.loadTables(miform, miform.getRvsb().getSourceId());
			if (taskErrors !=null) return taskErrors;
			taskErrors = MIReportProcess.buildCacheMapTablesAndViews(miform,true, false);
			if (taskErrors !=null) return taskErrors;
		}
		return taskErrors;
	}


     /**
	 * Renumbers the sort order of the field templates in each group, skipping the blank and procedure filter keys.
	 */     
	public static void reorderViewFields(Map fields) {
		ArrayList<ArrayList<ReportFieldTemplateBean>> list =null;
		ArrayList<ReportFieldTemplateBean> fieldList=null;
		ReportFieldTemplateBean rftb=null;
		for (Object s: fields.keySet()){ 
			// These two keys are skipped; every other value must be a list of lists of field
			// templates.
			if ("".equals(s)||"YELLOWFIN_PROCEDURE_FILTER".equals(s)) continue;
			list=(ArrayList<ArrayList<ReportFieldTemplateBean>>)fields.get((String)s);
			// Numbering restarts at 0 for each key and runs on across its inner lists: [a,b],[c]
			// gives 0, 1, 2.
			int m=0;
			for (int j=0;j<list.size();j++){
				fieldList=list.get(j);
				for (int k=0;k<fieldList.size();k++){
					rftb=fieldList.get(k);
					rftb.setSortOrder(new Integer(m++));
				}
			}
		}
	}

	public static ActionErrors generateViewForSSRSReport(DBAction dba,
			ReportHeaderBean reportheaderbean, SessionBean sessionBean,
			ArrayList<ReportServicesReportFilter> filters) {

		GregorianCalendar currentDateTime = null;
		ReportViewBean rvb = null;

		try {

			// A missing connection is opened here.
			if (dba == null) {
				dba = new DBAction();
			}

			currentDateTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			ReportViewManager viewManager = new ReportViewManager();
			rvb = viewManager.selectReportView(dba, reportheaderbean.getViewId());
			Integer reportId = reportheaderbean.getReportId();

			ReportViewBean viewBean = null;

			// create a view record if there is none yet
			if (rvb == null) {
				rvb = new ReportViewBean();
				rvb.setViewName(null); 
				rvb.setViewDescription(reportheaderbean.getSQLText());
				rvb.setViewStatusCode("OPEN");
				rvb.setSourceId(reportheaderbean.getSourceId());
				rvb.setViewTypeCode("SSRSREPORT");
			}
			// Case 1 updates the existing row with the modifier and time stamps. Case 2 assigns a
			// new id and inserts. Any other value writes nothing.
			switch(rvb.getEBChangeStat()) {
				case 1: {
					rvb.setIpLastModifier (reportheaderbean.getIpLastModifier());
					rvb.setLastModifiedGMTDateTime (i4DateTime.getAsYYMMDDhhmmss(currentDateTime));
					rvb.setLastModifiedDate (i4DateTime.getAsSQLDate(currentDateTime));
					rvb.setLastModifiedTime (i4DateTime.getTimeInSeconds(currentDateTime));
					viewManager.updateReportView(dba,rvb);	
					break;
				}
				case 2: {
					rvb.setViewId(SeqManager.getNextObjectiveId(dba));
					rvb.setCreationDate(i4DateTime.getAsSQLDate(currentDateTime));
					rvb.setIpCreator(reportheaderbean.getIpLastModifier());
					rvb.setIpLastModifier (reportheaderbean.getIpLastModifier());
					rvb.setLastModifiedGMTDateTime (i4DateTime.getAsYYMMDDhhmmss(currentDateTime));
					rvb.setLastModifiedDate (i4DateTime.getAsSQLDate(currentDateTime));
					rvb.setLastModifiedTime (i4DateTime.getTimeInSeconds(currentDateTime));
					rvb.setPublishUUID(UUID.randomUUID().toString());
					viewManager.insertReportView(dba, rvb);

					// link the report header to the new view
					reportheaderbean.setViewId(rvb.getViewId());
					break;
				}
				default: {
					break;
				}
			}			
			ReportFieldTemplateBean rftb = null;
            ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
            ReportFilterManager rfm = new ReportFilterManager();
            CachedFilterManager cfm = new CachedFilterManager();
            CachedFilterValueManager cfvm = new CachedFilterValueManager();

            ReportFormatManager rfom = new ReportFormatManager();
    		ReportFieldManager fieldManager = new ReportFieldManager();
    		ReportFieldParameterManager rfpm = new ReportFieldParameterManager();

			HashMap<Integer, ReportFieldTemplateBean> fieldTemplatesByFTId = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<String, ReportFieldTemplateBean> fieldTemplatesByColumnName = new HashMap<String, ReportFieldTemplateBean>();
    		HashMap<String, ReportFilterBean> filterMap = new HashMap<String, ReportFilterBean>();
			String uniqueKey = null;	
			
			OrgCache oc = OrgCache.getInstance();

			//delete all report field templates and filters for this view (and report)
            logger.info("Deleting ReportFieldTemplates for SSRS View " + rvb.getViewId() + " before regeneration.");
			// Templates, filters and fields are deleted before being rebuilt, so regenerating
			// replaces rather than duplicates. Nothing is committed before 540.
			rftm.deleteReportFieldTemplates(dba,  rvb.getViewId(), null);
			rfm.deleteAllReportFilters(dba, reportId);

			// delete all report fields for this report
			fieldManager.deleteReportFields(dba, reportId);

			SeqManager.getNextObjectiveId(dba);

			int fieldOrder = 0;
			if (filters != null) {
			for (ReportServicesReportFilter filter : filters) {
				String prompt = filter.getPrompt();
				if (prompt == null || prompt.length() == 0) {
					prompt = filter.getName();
				}
				rftb = new ReportFieldTemplateBean();

				// pick a column name not yet used by an earlier filter; null if none could be found
				uniqueKey = makeUniqueKey(fieldTemplatesByColumnName, filter.getName().toUpperCase());
				rftb.setColumnName(uniqueKey);
				if (rftb.getColumnName() == null) {
					throw new Exception("Couldn't get unique column name for filter " + filter.getName().toUpperCase());
				}

				rftb.setFieldTemplateId(getNextFieldTemplateId(dba));

				rftb.setFieldUUID(UUID.randomUUID().toString());
				rftb.setShortDescription(prompt);
				rftb.setLongDescription(rftb.getShortDescription());

				MIReportProcess.getColumnType(filter.getTypeCode().intValue(), rftb, rvb.getSourceId(), null);

				rftb.setStatusCode("OPEN");
				rftb.setGroupCode("FILTER");
				rftb.setDisplayPermitted(true);
				rftb.setSortPermitted(true);
				rftb.setGroupingPermitted(true);
				rftb.setCalculationPermitted(true);
				rftb.setAccessCode("GLOBAL");
				rftb.setViewId(rvb.getViewId());
				// Templates and fields are numbered from 1. Filters use fieldOrder + 1, so the
				// first filter gets sort order 2.
				rftb.setSortOrder(++fieldOrder);
				
				if (filter.isOrgRefCachedFilter()) {
					rftb.setCustomDataType(OrgRefCodeFormatter.class.getName());
				}
				
				// keep in map and database...
				fieldTemplatesByFTId.put(rftb.getFieldTemplateId(), rftb);
				fieldTemplatesByColumnName.put(rftb.getColumnName().toUpperCase(), rftb);
				rftm.insertReportFieldTemplate(dba, rftb);
				rftb.resetEBChangeStat();

				// now create a dummy field for report
				ReportFieldBean fieldBean = new ReportFieldBean();
				fieldBean.setReportId(reportId);
				fieldBean.setFieldTemplateId(rftb.getFieldTemplateId());
	    		fieldBean.setFieldId(rftb.getSortOrder());
	    		fieldBean.setSortOrder(rftb.getSortOrder());
	    		fieldBean.setBreakOrder(Const.ZERO);
	    		fieldBean.setFieldTypeCode(rftb.getFieldTypeCode());
	    		fieldBean.setClientViewFlag(Boolean.FALSE);
	    		fieldBean.setHideFlag(Boolean.FALSE);
	    		fieldBean.setMaxDrillLevel(Const.ZERO);
	    		fieldBean.setOutputLocationCode("COLUMN");
	    		fieldBean.setCustomDataType(rftb.getCustomDataType());
	    		fieldBean.setConvertedDataType(rftb.getConvertedDataType());
				fieldManager.insertReportField(dba, fieldBean);

				ReportFilterBean rfb = new ReportFilterBean();
				rfb.setReportId(reportId);
				rfb.setFieldTemplateId(rftb.getFieldTemplateId());
				rfb.setFieldId(fieldBean.getFieldId());
				if (filter.isMultiValue()) {
					rfb.setColumnOperator("INLIST");
				} else {
					rfb.setColumnOperator("EQUAL");
				}
				rfb.setWhereClauseOperator("AND");
				rfb.setBracketsAfter(Const.ZERO);
				rfb.setBracketsBefore(Const.ZERO);
				// With no value, value one stays unset. Only the exact words true and false are
				// lower-cased; other Boolean values are kept as given.
				if (filter.getValue() != null) {
					rfb.setValueDataOne(filter.getValue());					
					// normalise boolean values to lower case
					if ("Boolean".equals(filter.getType())) {
						if (rfb.getValueDataOne().equalsIgnoreCase("true")) {
							rfb.setValueDataOne("true");
						} else if (rfb.getValueDataOne().equalsIgnoreCase("false")) {
							rfb.setValueDataOne("false");
						}
					}
				}
					
				rfb.setValueUnitCode(null);
				rfb.setValueDataTwo(null);
				rfb.setSortOrder(fieldOrder+1);
				rfb.setFilterAlertCode("FILTER");
				rfb.setEditableFlag(Boolean.FALSE);
				rfb.setBroadcastId(Const.ZERO);
				rfb.setViewLevelCachedFilterGroupId(null);
				
				MIReportProcess.saveFilter(dba, rfb, true);
				filterMap.put(rftb.getColumnName(), rfb);
				
				// always add the ALLOWPROMPT format
				rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "ALLOWPROMPT", "FALSE"
						, Integer.valueOf(0), null, "FILTER"));
				
				if (filter.isCachedFilter()) {
					// add orgrefcodecaches here
					if (filter.isOrgRefCachedFilter()) {
						for (String key : filter.getValidValues().keySet()) {
							// before adding, check to see if it's there
							if (oc.getOrgRefCode(sessionBean.getPersonSearchIpOrg(), filter.getName().toUpperCase(), key) == null) {
								OrgRefCodeProcess.createOrgRefCode(dba, sessionBean.getPersonSearchIpOrg(), key, filter.getName().toUpperCase()
									, (String) filter.getValidValues().get(key), (String) filter.getValidValues().get(key));
							}
						}
						
		        		// add the OrgRefCodeFormatter field parameter
						ReportFieldParameterBean rfpb = new ReportFieldParameterBean();
			    		rfpb.setViewId(rvb.getViewId());
			    		rfpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
			    		rfpb.setEntityId(rftb.getFieldTemplateId());
			    		rfpb.setClassName(OrgRefCodeFormatter.class.getName());
			    		rfpb.setUserVisible(true);
			    		rfpb.setParameterKey("REFTYPECODE");
			    		rfpb.setParameterValue(filter.getName().toUpperCase());
			    		// The parameter is inserted only when absent, so regenerating does not
			    		// duplicate it.
			    		if (rfpm.selectReportFieldParameter(dba, rfpb) == null) {
				    		rfpm.insertReportFieldParameter(dba, rfpb);				    			
			    		}
					}
					
					rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "FILTERVALUES", "CACHED"
							, Integer.valueOf(0), null, "FILTER"));
					rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "FILTERPROMPT", "DROPDOWN"
							, Integer.valueOf(0), null, "FILTER"));

					// Omitting is allowed only for cached filters, and it is then also the
					// default.
					if (filter.isAllowOmit()) {
						rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "ALLOWOMIT", "TRUE"
								, Integer.valueOf(0), null, "FILTER"));
						rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "DEFAULTOMIT", "TRUE"
								, Integer.valueOf(0), null, "FILTER"));
					} else {
						rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "ALLOWOMIT", "FALSE"
								, Integer.valueOf(0), null, "FILTER"));						
					}
				}
				if (filter.isDependentFilter()) {
					String[] dependencies = filter.getDependencies();
					for (String dep : dependencies) {
						// Parents are found by upper-cased column name among earlier filters only.
						// A parent listed later, or one whose key was altered to stay unique, gets
						// no PARENTFILTER row.
						ReportFilterBean parentFilter = filterMap.get(dep.toUpperCase());
						// if parent filter is null, couldn't find it for some reason
						if (parentFilter != null) {
							rfom.insertReportFormat(dba, new ReportFormatBean(reportId, rfb.getFilterId(), "PARENTFILTER", null
									, parentFilter.getFilterId(), null, "FILTER"));
						}
					}
				}
			}
			}
			
			// refresh the ref code cache
	     	oc.refreshCache(dba, OrgCache.CacheType.REFCODE);
				
			dba.commit();
			
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			ActionErrors taskErrors=new ActionErrors();	
			taskErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return taskErrors;
		} finally{
			// The connection is always disconnected here, including one passed in by the caller.
			try{ if (dba!=null) dba.disconnect(); } catch (Exception e) { logger.error(e); }
		}

		// Null means the view, templates, fields and filters were written and committed.
		return null;
	}

}
