package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);

    
	/**
	 * saveViewElements
	 * 
	 * Cycles through viewElements and performs database updates for each of them.  Any deletions,
	 * additions or updates are processed inserted/updated/deleted accordingly.
	 * 
	 * Also, if there are any FieldTemplates that are on this view (and only this view), and 
	 * there are no longer any elements that use them, then they are also removed.
	 */
	public static ActionErrors saveViewElements(MIForm form, SessionBean sessBean) {
		DBAction action = null;
        ActionErrors errors = null;

        logger.debug("Entering saveViewElements");
        
        ReportViewManager rvMgr = new ReportViewManager();
		ReportViewRltshpManager rvrMgr = new ReportViewRltshpManager();
		ReportFieldTemplateManager rftMgr = new ReportFieldTemplateManager();
		ReportFieldParameterManager rfpMgr = new ReportFieldParameterManager();
		// One GMT timestamp is used for every view written in this save.
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		Map viewElements = form.getViewElements();

		// Field templates to process, keyed by their ID.
		Map fieldTemplateMap = new HashMap();
		
		try {
			action = new DBAction();
        
            ViewElementWrapperBean element;
			ReportViewBean view;
			Iterator i;
			ArrayList viewIds;
			
			// Update ReportViewBeans and Incremental Build Keys.  This also prepares for the next step
			// of determining which field templates require cleaning.
			viewIds = new ArrayList();
            for (i = viewElements.values().iterator(); i.hasNext(); ) {
            	element = (ViewElementWrapperBean)i.next();
            	view = element.getReportView();
            	
            	// This happens before the switch, so IDs of deleted views are still included.
            	viewIds.add(view.getViewId());
            	
            	String status = element.getDisplayStatus();
        		if (status == null)
        			status = "CLOSED";
            	// For example, x=10,y=20,open=CLOSED; a null display status is stored as CLOSED.
            	view.setDisplayProperties("x="+element.getXposition() + ",y="+element.getYposition() + ",open="+status);

            	// Change status 1 updates, 2 inserts and 3 deletes; any other value writes nothing
            	// for the view.
            	switch (view.getEBChangeStat()) {
	                case 1:
	                	view.setIpLastModifier(sessBean.getPrsnBean().getIpPerson());
                		view.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
	            		view.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
	            		view.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
	                	rvMgr.updateReportView(action, view);
	    				rvMgr.updateReportView(action, view);
	    				view.resetEBChangeStat();
	                    break;
	                    
	                case 2:
	                	view.setCreationDate(i4DateTime.getAsSQLDate(now));
	                	view.setIpCreator(sessBean.getPrsnBean().getIpPerson());
	                	view.setIpLastModifier(sessBean.getPrsnBean().getIpPerson());
	                	view.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
	            		view.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
	            		view.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
	                	rvMgr.insertReportView(action, view);
	    				view.resetEBChangeStat();
	
	    				// If we are a composite (but not virtual) view, then we need to add our initial columns
	    				if (form.getRvb().getViewTypeCode().equals("COMPOSITE") && !element.getReportView().getViewTypeCode().equals("VIRTUAL")) {
	    					for (ReportFieldTemplateBean fieldTemplate : element.getReportFieldTemplateNameMap().values()) {
	    						fieldTemplateMap.put(fieldTemplate.getFieldTemplateId(), fieldTemplate);
	    						rftMgr.insertReportFieldTemplate(action, fieldTemplate);
	    					}
	    				}
	                    break;
	                    
	                case 3:
	                	
	                	// We delete this view, then delete all the associated field templates.  Finally,
	                	// we clear all references to the field templates in the element for the next pass.
	    				logger.info("Deleting View "+form.getRvb().getViewId()+" and attached records");
	    				rvMgr.deleteReportView(action, view);
	    	          	// Templates are deleted only for a view with a real ID, both its own and
	    	          	// those held under the base view.
	    	          	if (view.getViewId() != null && !Const.ZERO.equals(view.getViewId())) {
	    	          		 rftMgr.deleteReportFieldTemplates(action, view.getViewId(), null);          		 
	    	          		 
	    	          		 // Also delete the templates held under the base view for this sub view
	    	          		 rftMgr.deleteReportFieldTemplates(action, form.getRvb().getViewId(), view.getViewId());
	    	          	}
	    	          	// Clearing the element's template collections and removing it from the
	    	          	// form's map means the second pass never sees this view.
	    	          	element.getReportFieldTemplates().clear();
	    	          	element.getReportFieldTemplateNameMap().clear();
	    	          	i.remove();
	                	break;
            	}

            	// Go ahead and clean up the incremental key
                if (!"COMPOSITE".equals(form.getRvb().getViewTypeCode()) || !"INCREMENTAL".equals(form.getRvb().getResultBuildCode())) {
                	element.setIncrementalLoadKey(null);
                }

            	if (element.getIncrementalLoadKey() == null) {
                	// With no key, every stored INCREMENTKEY relationship for the view is deleted.
                	for (ReportViewRltshpBean pk : rvrMgr.selectReportViewRltshps(action, view.getViewId(), new String[]{"INCREMENTKEY"})) {
                		rvrMgr.deleteReportViewRltshp(action, pk.getReportViewRltshpId());
                	}
                } else {
                	switch (element.getIncrementalLoadKey().getEBChangeStat()) {
	                	case 1:
	                		rvrMgr.updateReportViewRltshp(action, element.getIncrementalLoadKey());
	                		break;
	                	case 2:
	                		// A new key needs its ID from the sequence before the insert.
	                		element.getIncrementalLoadKey().setReportViewRltshpId(SeqManager.getNextObjectiveId(action));
	                		rvrMgr.insertReportViewRltshp(action, element.getIncrementalLoadKey());
	                		break;
                	}
                	// Resetting keeps the next save from writing the key again.
                	element.getIncrementalLoadKey().resetEBChangeStat();
                }
            }
            
            // We get all the field templates we have on our base table.  We then
            // go through them looking for any dependencies on calculated fields and
            // custom functions.  For these dependencies, we see if the field still exists.
            Map fieldTemplates;
            ReportFieldTemplateBean fieldTemplate;
            fieldTemplates = rftMgr.selectReportFieldTemplates(action, form.getRvb().getViewId(), null, false);
            for (i = fieldTemplates.values().iterator(); i.hasNext(); ) {
            	fieldTemplate = (ReportFieldTemplateBean)i.next();
            	
            	// A template with no definition is set to DRAFT and skips the dependency checks.
            	if (fieldTemplate.getValidationFunctionName() == null) {
            		fieldTemplate.setStatusCode("DRAFT");
            		continue;
            	}
            	
            	if ("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())) {
            		// Tokens look like FIELD[12] or VALUE[a\]b]; an escaped bracket may appear
            		// inside the brackets. For "FIELD[12]OPERATOR[+]FIELD[15]" both 12 and 15 have
            		// to be keys of fieldTemplates.
            		Pattern p = Pattern.compile("(FIELD|VALUE|ARITHMETIC|OPERATOR|BOOLEAN|SET|CASE|AGGREGATE)\\[((?:\\\\\\]|[^\\]])*)\\]");
            		Matcher m = p.matcher(fieldTemplate.getValidationFunctionName());
            		while (m.find()) {
            			if ("FIELD".equals(m.group(1))) {
            				Integer column = null;
            				try {
            					// A FIELD token whose content is not a whole number counts as a
            					// missing column, so the calculated field is deleted.
            					column = Integer.valueOf(m.group(2));
            				} catch (Exception e) {
            					column = null;
            				}
            				if (column == null || !fieldTemplates.containsKey(column)) {
            					// The referenced field no longer exists, so this calculated field is deleted.
            					rftMgr.deleteReportFieldTemplate(action, fieldTemplate);
            					// Stop after one delete so the template is not deleted twice. It
            					// stays in fieldTemplates, so other templates that reference it
            					// still find it in this pass.
            					break;
            				}            						
            			}
            		}
            			
            	} else if ("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode())) {
            		Pattern functionPattern = Pattern.compile("^([^\\[]+)\\[(.*)\\]$");
            		Matcher functionMatcher = functionPattern.matcher(fieldTemplate.getValidationFunctionName());
            		// A definition not of the form NAME[args], or naming no registered function,
            		// is left as it is.
            		if (!functionMatcher.matches())
            			continue;
            		
            		CustomFunctionList functionList = CustomFunctionList.getInstance();
            		CustomFunction function = functionList.getFunction(functionMatcher.group(1));
            		if (function == null)
            			continue;
            		
            		String arguments = functionMatcher.group(2);
            		CustomFunction.Argument argument;
            		for (int x = 0; x < function.getArguments().size(); x++) {
            			argument = (CustomFunction.Argument)function.getArguments().get(x);
            			// Arguments look like {1|COLUMN|34}; escaped braces may appear in the
            			// value. Only the first match for each argument index is checked, and
            			// VALUE or SYSDATE arguments never trigger a delete.
            			Pattern p = Pattern.compile("\\{"+argument.getIndex()+"\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}");
            			Matcher m = p.matcher(arguments);
            			if (m.find() && "COLUMN".equals(m.group(1))) {
            				Integer column = null;
            				try {
            					column = Integer.valueOf(m.group(2));
            				} catch (Exception e) {
            					column = null;
            				}
            				if (column == null || !fieldTemplates.containsKey(column)) {
            					// The referenced column no longer exists, so this custom function is deleted.
            					rftMgr.deleteReportFieldTemplate(action, fieldTemplate);
            					break;
            				}            						
            			}
            		}
            	}
            }
            // Entries with the same ID replace the templates put in while inserting composite
            // views.
            fieldTemplateMap.putAll(rftMgr.selectReportFieldTemplates(action, viewIds));
        
            // Dataload lists for finding automatic report formats
			RefCodeList refCodeList = RefCodeList.getInstance(sessBean);
			CustomFormatterList cfl = CustomFormatterList.getInstance();

			// Field parameters copied from column templates; these are inserted once all
			// elements have been processed.
			List fieldParameters = new ArrayList();
            
			// We cycle through each ViewElement.
            for (i = viewElements.values().iterator();i.hasNext(); ) {
            	element = (ViewElementWrapperBean)i.next();
            	logger.debug("### Saving Fields for: "+element.getReportView().getViewName());
            	
            	// The scale mapping holds scales for fields, taken either from a virtual view
            	// or from the available data of the element's table.
            	Map fieldScales = null;
        		Map columnInfo = null;
        		Map columnTemplates = null;
            	if ("VIRTUAL".equals(element.getReportView().getViewTypeCode())) {
            		fieldScales = element.getFieldScales();
            	} else if (element.getTableName() != null) {
	        	
	            	// We get the field scales for any numeric column from the view element's table.
	            	Map availableData = (Map)form.getAvailableTables().get(element.getTableName().toUpperCase());
            		if (availableData != null) {
	            		fieldScales = (Map)availableData.get("COLUMN_DECIMALS");
	            		
	            		columnInfo = (Map) availableData.get("COLUMN_INFO");
	            		columnTemplates = (Map) availableData.get("COLUMN_TEMPLATES");
            		}
            	}

            	// Place a mark against the field Template map for removable status
            	for (ReportFieldTemplateBean fieldTemplate2 : (Collection<ReportFieldTemplateBean>)fieldTemplateMap.values()) {
            		if (!fieldTemplate2.getViewId().equals(element.getReportView().getViewId()))
            			continue;
            		
            		if (element.getReportFieldTemplateNameMap().get(fieldTemplate2.getColumnName().toUpperCase()) == null) {
            			fieldTemplate2.setEBChangeStat((byte) 3);
            			logger.debug("### Marking for "+fieldTemplate2.getColumnName()+" for Deletion.. ViewId="+fieldTemplate2.getViewId()+", FieldTemplateId="+fieldTemplate2.getFieldTemplateId());
            		} else {
            			fieldTemplate2.setEBChangeStat((byte) 0);
            			logger.debug("### Marking for "+fieldTemplate2.getColumnName()+" for Skipping");

            		}
            	}
            	            	
            	// We next check only for missing columns in our field mappings.  We do this by
            	// getting a list of those inside the database, then do a search for fields
            	// not yet in the mapping.
            	Iterator j = element.getReportFieldTemplateNameMap().values().iterator();
            	Map columnNameMap = new HashMap();
            	boolean columnNameExists;
            	ReportFieldTemplateBean ftb;
            	Map availableFields = rftMgr.selectReportFieldTemplates(action, element.getReportView().getViewId(), null, false); 
            	while (j.hasNext()) {
            		ftb = (ReportFieldTemplateBean)j.next();
            		
            		columnNameExists = false;
            		// This match is on the exact column name, with no upper-casing.
            		for (ReportFieldTemplateBean ftb2 : (Collection<ReportFieldTemplateBean>)availableFields.values()) {
            			if (ftb2.getColumnName().equals(ftb.getColumnName())) {
            				columnNameExists = true;
            				break;
            			}
            		}
            		if (!columnNameExists) {

            			logger.debug("### Creating record for "+ftb.getColumnName()+".");
		            	ftb.setViewId(element.getReportView().getViewId());
		            	ftb.setSubViewId(element.getReportView().getViewId());
		            	
		            	// An empty short description falls back to the column name, and an empty
		            	// long description falls back to the short one.
		            	if (ftb.getShortDescription() == null || ftb.getShortDescription().trim().length()==0)
		            		ftb.setShortDescription(ftb.getColumnName());
		            	if (ftb.getLongDescription() == null || ftb.getLongDescription().trim().length()==0)
		            		ftb.setLongDescription(ftb.getShortDescription());
		            	ftb.setAccessCode("GLOBAL");
		            	ftb.setStatusCode("UNATTACHED");
		            	ftb.setGroupCode("UNATTACHED");
		            	ftb.setDataTypeCode((String)element.getAvailableFields().get(ftb.getColumnName()));
		            	
		            	// Attempt to get the specific data type (and not the native type) from the underlying
		            	// source columnInfo structure.
                		if (ftb.getDataTypeCode() == null && columnInfo != null) {
                			String colSize = (String)columnInfo.get(ftb.getColumnName());
                			if (colSize != null)
            	            	ftb.setDataTypeCode(
            	            			MIReportProcess.getColumnType(
            	            					Integer.parseInt(colSize),
            	            					form.getRvb().getSourceId()));
			            }
		            	
		            	// Existing IDs are kept; only new templates get a sequence ID and a random
		            	// UUID.
		            	if (ftb.getFieldTemplateId() == null) {
		            		ftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
		            		ftb.setFieldUUID(UUID.randomUUID().toString());
		            	}
		            		            	
						// Determine the native type from the NATIVETYPE relationship of the data type,
		            	// passing its value2 to CustomFormatter's "getNativeType" converter.
						ArrayList refCodeList2 = refCodeList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", ftb.getDataTypeCode());
						// Stays 0 when the data type has no NATIVETYPE relationship, which leads
						// to DIMENSION below.
						int nativeType = 0;
						if (refCodeList2.size() > 0)
							nativeType = CustomFormatter.getNativeType(((RefCodeUtilBean)refCodeList2.get(0)).getValue2());
		            		
		            	// Only nativeType 1 gets a decimal count: a missing scale gives 2, and
		            	// anything above 20 is cut to 20, so a scale of 30 is stored as 20.
		            	if (nativeType == 1 && fieldScales != null) {
		            		ftb.setDecimalCount((Integer)fieldScales.get(ftb.getColumnName()));
		            		if (ftb.getDecimalCount() == null)
		            			ftb.setDecimalCount(new Integer(2));
		            		else if (ftb.getDecimalCount().intValue() > 20)
		            			ftb.setDecimalCount(new Integer(20));
		            	}

		            	// Native types 1, 3, 4 and 5 are measures; every other value, including 0,
		            	// is a dimension.
		            	switch (nativeType) {
		            		case 1:
		            		case 3:
		            		case 4:
		            		case 5:
		            			ftb.setFieldTypeCode("MEASURE");
		            			break;
			            	default:
			            		ftb.setFieldTypeCode("DIMENSION");
		            	}
		            	ftb.setConvertedDataType(CustomFormatter.getNativeType(nativeType));
		            	if (ftb.getConvertedDataType() == null)
		            		ftb.setConvertedDataType("UNKNOWN");
		            	
		            	CustomFormatter formx = cfl.getDefaultFormatter(nativeType);
		            	if (formx == null)
		            		ftb.setCustomDataType(null);
		            	else
		            		ftb.setCustomDataType(formx.getClass().getName());
		            	// Status 2 makes the final pass over fieldTemplateMap insert this
		            	// template.
		            	ftb.setEBChangeStat((byte) 2);
		            	fieldTemplateMap.put(ftb.getFieldTemplateId(), ftb);
		            	
		            	// Add to our usable data for later use by the update.
		            	columnNameMap.put(ftb.getFieldTemplateId(), ftb);
            		}
            		
                    // Copy the field parameters of the matching column template to this field.
                    if (columnTemplates != null) {
                    	// Column templates are looked up by exact column name. Their parameters
                    	// are moved to this field's view and template ID and marked 2 for insert.
                    	ReportFieldTemplateBean ftemplate = (ReportFieldTemplateBean)columnTemplates.get(ftb.getColumnName());
                    	if (ftemplate != null) {
                    		List fparms = rfpMgr
                    						.selectReportFieldParameters(action
                    								,ftemplate.getViewId()
                    								, null
                    								, "REPORTFIELDTEMPLATE"
                    								, ftemplate.getFieldTemplateId()
                    								, null);
                    		for (Iterator k=fparms.iterator();k.hasNext(); ) {
                    			ReportFieldParameterBean fp = (ReportFieldParameterBean)k.next();
                				fp.setViewId(ftb.getViewId());
                				fp.setEntityId(ftb.getFieldTemplateId());
                				fp.setEBChangeStat((byte) 2);
                				fieldParameters.add(fp);
                    		}
                    	}
                    }
                	// Delete any field parameters currently tied to this field
                	rfpMgr.deleteReportFieldParameters(action, ftb.getViewId(),null,"REPORTFIELDTEMPLATE",ftb.getFieldTemplateId(),null);

                    
                    
            	}
            	// After this the element holds only the templates created in this pass, keyed by
            	// field template ID.
            	element.setReportFieldTemplates(columnNameMap);
            }

            // Insert the copied field parameters
            for (Iterator k=fieldParameters.iterator();k.hasNext(); ) {
            	ReportFieldParameterBean fp = (ReportFieldParameterBean)k.next();
            	rfpMgr.insertReportFieldParameter(action, fp);
            }
            
            // Continue processing now on the FieldTemplates found above
            Map parentViews = new HashMap();
            for (i = fieldTemplateMap.values().iterator();i.hasNext(); ) {
            	fieldTemplate = (ReportFieldTemplateBean)i.next();
                switch (fieldTemplate.getEBChangeStat()) {
	                case 2:
	                	rftMgr.insertReportFieldTemplate(action, fieldTemplate);
	                	fieldTemplate.resetEBChangeStat();
	                    logger.debug("### Inserting "+fieldTemplate.getColumnName()+".");
	                	break;
	                case 3:
	    				rftMgr.deleteReportFieldTemplate(action, fieldTemplate);
	    				logger.debug("### Deleting "+fieldTemplate.getColumnName()+".");
	    				
	    				// If this column is used by an apportioned field, we also delete its parent
	    				// FieldTemplate record.
	    				ViewElementWrapperBean parentElement = (ViewElementWrapperBean)viewElements.get(fieldTemplate.getViewId().toString());
	    				ReportFieldTemplateBean apportionedFieldTemplate = rftMgr.selectParentReportFieldTemplate(action, fieldTemplate.getFieldTemplateId()); 
	    				if (apportionedFieldTemplate != null) {
	    					rftMgr.deleteReportFieldTemplate(action, apportionedFieldTemplate);
	    					// Used as a set of parent view IDs to check after all deletes.
	    					parentViews.put(parentElement.getReportView().getViewId(), parentElement.getReportView().getViewId());
	    				}
	                	break;
                }
            }

            // For composite views, we clean the FieldTemplates to remove calculated field,
            // custom function and SQL definitions.
            if ("COMPOSITE".equals(form.getRvb().getViewTypeCode())) {
	            for (i = fieldTemplateMap.values().iterator(); i.hasNext(); ) {
	            	fieldTemplate = (ReportFieldTemplateBean)i.next();
	            	
	            	// Definitions are cleared on the bean, but an update is issued only when it
	            	// reports change status 1.
	            	if (
	            			"CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode()) ||
	            			"CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode()) ||
	            			"SQL".equals(fieldTemplate.getRefRltshpTypeCode())
	            	) {
	            		fieldTemplate.setRefRltshpTypeCode(null);
	            		fieldTemplate.setValidationFunctionName(null);
	            		fieldTemplate.setSQLClause(null);
		                switch (fieldTemplate.getEBChangeStat()) {
			                case 1:
			                	rftMgr.updateReportFieldTemplate(action, fieldTemplate);
			                	fieldTemplate.resetEBChangeStat();
			                	break;
		                }
	            	}
	            }
            }
            
            // Parent views that no longer have any field templates under the base view
            // are reopened.
            ViewElementWrapperBean parentElement;
            for (Iterator k = parentViews.keySet().iterator(); k.hasNext(); ) {
            	Integer parentViewId = (Integer)k.next();
            	
            	// Skip any parent view that still has columns.
            	if (rftMgr.selectReportFieldTemplates(action, form.getRvb().getViewId(), parentViewId, false).size() != 0)
            		continue;
            	
            	// We reopen all such parent views.
            	parentElement = (ViewElementWrapperBean)viewElements.get(parentViewId.toString());
            	parentElement.getReportView().setViewStatusCode("OPEN");
            	rvMgr.updateReportView(action, parentElement.getReportView());
				parentElement.getReportView().resetEBChangeStat();
            }            

	        // The single commit covers every insert, update and delete above; an exception before
	        // it skips the commit.
	        action.commit();
			
		} catch (Exception e) {         		
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
	        errors.add(ActionErrors.GLOBAL_MESSAGE,
	          new ActionError("error.process.load"));
            // The finally block still disconnects before this return.
            return errors;
		} finally {
	        try {
	            // action is null if the DBAction constructor threw.
	            if (action != null) action.disconnect();
	        } catch (Exception e) {
	        	logger.error(e);
	        }
	    }
		
		logger.debug("saveViewElements completed successfully");
		// null means the save succeeded.
		return null;
	}
}
