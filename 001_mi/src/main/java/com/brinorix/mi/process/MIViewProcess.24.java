package com.brinorix.mi.process;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateCollection;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.DBAction;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

// View processing: saving converters, checking report field templates for circular
// references, allocating field template ids, saving view fields, and loading stored
// procedure column metadata.
public class MIViewProcess
{
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	
	/**
	 * Converters are stored in list order with sequence numbers starting at 1. When pParameters is
	 * null, only the converters are inserted and no parameter rows are written.
	 */
	public static void saveConverters(DBAction pDb, ReportFieldTemplateBean pBean, ReportViewBean pRvb, List<ReportFieldConverterBean> pConverters, Map<String, Object> pParameters) throws Exception
	{
		ReportFieldConverterManager rcm = new ReportFieldConverterManager();
		ReportFieldParameterManager rpm = new ReportFieldParameterManager();
		ReportFieldParameterBean rpb = null;
		ReportFieldParameterBean removeRpb = null;
		// Used to look up the parameter list of each converter class
		ConverterList converters = ConverterList.getInstance();
		UserInputParameters currentCollectionConverter = null;
		List<UserInputParameters.Parameter> currentParameterList = null;
		ReportFieldConverterBean rfcb;
		for (int i = 0; i < pConverters.size(); i++)
		{
			rfcb = (ReportFieldConverterBean) pConverters.get(i);
			rfcb.setSequenceNumber(new Integer(i + 1));
			rcm.insertReportFieldConverter(pDb, rfcb);
			if (pParameters != null)
			{
				currentCollectionConverter = converters.getConverter(rfcb.getClassName());
				currentParameterList = currentCollectionConverter.getParameters();
				// Insert the converter's parameters from pParameters
				if (currentParameterList != null)
				{
					// One bean is reused for every parameter of this converter; only the key and
					// value change between inserts.
					rpb = new ReportFieldParameterBean();
					rpb.setViewId(pRvb.getViewId());
					rpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
					rpb.setEntityId(pBean.getFieldTemplateId());
					rpb.setClassName(rfcb.getClassName());
					rpb.setUserVisible(Boolean.TRUE);
					for (UserInputParameters.Parameter currentParameter : currentParameterList)
					{
						rpb.setParameterKey(currentParameter.getUniqueKey());
						// The user supplied value of the current parameter, if present, will be in pParameters
						Object parmValue = pParameters.get(rfcb.getClassName() + "|" + currentParameter.getUniqueKey());
						if (parmValue == null)
							rpb.setParameterValue(null);
						else
							rpb.setParameterValue(parmValue.toString());
						rpm.insertReportFieldParameter(pDb, rpb);
					}
				}
			}
		}
	}

	
	/**
	 * Returns true when pCurrent refers back to itself, directly or through other templates in
	 * pTemplates.
	 */
	public static boolean checkForCircularReferences(ReportFieldTemplateBean pCurrent, Map<Integer, ReportFieldTemplateBean> pTemplates)
	{
		logger.debug("Checking for circular references in: " + pCurrent.getFieldTemplateId());
		return parseCalculation(pCurrent, pCurrent.getFieldTemplateId(), pTemplates, 0);
	}
	
	/**
	 * Follows field references depth-first from pFieldTemplateId. It returns true as soon as any
	 * chain reaches pCurrent's id. Recursion stops at a template missing from pTemplates, at one
	 * with no calculation, or at one whose type is not a calc or custom function.
	 */
	public static boolean parseCalculation(ReportFieldTemplateBean pCurrent, Integer pFieldTemplateId, Map<Integer, ReportFieldTemplateBean> pTemplates, int pRecursionLevel)
	{
		ReportFieldTemplateBean checkField = (ReportFieldTemplateBean) pTemplates.get(pFieldTemplateId);
		
		// Tricky initial loop:
		// The current template cannot be in the list of pTemplates so by default it will never match on recursion back
		// to itself. So when checking the initial field (recursionLevel == 0) set it to the current, otherwise
		// a check field of 1 -> 2 -> 3 -> 1 will not report.
		if (pRecursionLevel == 0)
			checkField = pCurrent;

		// If the check field is not null, and it is a calc, scan its expression looking for field references
		if ((checkField != null) && (checkField.getValidationFunctionName() != null))
		{
			// Check a simple calc field (like [Total Staff] * 100 / [Total Degrees])
			if (("CALCFIELDSIMPLE".equals(checkField.getRefRltshpTypeCode())) || ("CALCFIELD".equals(checkField.getRefRltshpTypeCode())))
			{
				// Group 1 is the reference type and group 2 its id; only "FIELD" references are
				// followed.
				Matcher m = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(checkField.getValidationFunctionName());
				ArrayList<String[]> matches = new ArrayList<String[]>();
				String[] matchValues = null;
				while (m.find())
				{
					String[] results = {m.group(1), m.group(2)};
					matches.add(results);
				}

				// Now loop through the list of found references and recurse into the templates looking for the "original" field
				Integer templateId = null;
				for (int i = 0; i < matches.size(); i++)
				{
					matchValues = matches.get(i);
					if ("FIELD".equals(matchValues[0]))
					{
						logger.debug("Checking " + pRecursionLevel + " " + i + ": " + matchValues[1] + " Function: " + checkField.getValidationFunctionName() + " Field Name: " + checkField.getShortDescription());
						// A non-numeric id throws NumberFormatException to the caller.
						templateId = Integer.valueOf(matchValues[1]);
						if (templateId.equals(pCurrent.getFieldTemplateId()))
						{
							logger.debug("Circular Reference found at depth " + pRecursionLevel + " in node: " + pFieldTemplateId);
							return true;
						}
						else
						{
							if (parseCalculation(pCurrent, templateId, pTemplates, pRecursionLevel + 1))
								return true;
						}
					}
				}
			}
			// Custom Function
			else if (("CUSTOMFUNCTION".equals(checkField.getRefRltshpTypeCode())) || ("CUSTOMFUNCTIONREPORT".equals(checkField.getRefRltshpTypeCode())))
			{
				CustomFunction cf = null;
				Matcher m = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(checkField.getValidationFunctionName());
				if (m.matches())
				{
					
					// Find the custom function definition corresponding to the name found in the calc
					try
					{
						// A failed lookup is only logged; cf stays null and the template counts as
						// having no circular reference.
						cf = CustomFunctionList.getInstance().getFunction(m.group(1));
					}
					catch (Exception e)
					{
						logger.error("Couldn't find Custom Function: " + m.group(1));
						e.printStackTrace();
					}
					if (cf != null)
					{
						// For each argument/parameter in the function definition, look for its field reference in the calc
						String functionBody = m.group(2);
						CustomFunction.Argument a = null;
						Matcher argMatcher = null;
						for (int i = 0; i < cf.getArguments().size(); i++)
						{
							// Get argument i in the list
							a = (CustomFunction.Argument) cf.getArguments().get(i);
							// Look for its data in the function body by scanning for {index, based on the arguments position in the list
							argMatcher = Pattern.compile("\\{" + a.getIndex() + "\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}").matcher(functionBody);
							if (argMatcher.find())
							{
								// Only column arguments hold a field template id
								if ("COLUMN".equals(argMatcher.group(1)))
								{
									logger.debug("Checking " + pRecursionLevel + " " + i + ": " + argMatcher.group(2) + " Function: " + checkField.getValidationFunctionName());
									// Try converting the string inside the tags to an Integer when checking
									Integer templateId = Integer.valueOf(argMatcher.group(2));
									// If it matches the "field" template id this is a reference back to the original field -> circular reference
									if (templateId.equals(pCurrent.getFieldTemplateId()))
									{
										logger.debug("Circular Reference found at depth " + pRecursionLevel + " in node: " + pFieldTemplateId);
										return true;
									}
									// Keep chasing 
									else if (parseCalculation(pCurrent, templateId, pTemplates, pRecursionLevel + 1))
										return true;
								}
							}
							else
								return false;
						}
					}
					else
						return false;
				}
				else
					return false;
			}
		}
		return false;
	}
	
	/**
	 * Obtains the next available field template id in its own transaction.
	 * 
	 * @return the next field template id, or null if it could not be obtained
	 */
	public static Integer getNextFieldTemplateId()
	{
		return getNextFieldTemplateId(null);
	}
	
	/**
	 * Opens and commits its own DBAction only when pDb is null; a passed-in pDb is left for the
	 * caller to commit and disconnect. Any failure is logged and null is returned.
	 */
	public static Integer getNextFieldTemplateId(DBAction pDb)
	{
		Integer nextFieldTemplateId = null;
		boolean doTransaction = pDb == null;
		try
		{
			if (doTransaction)
				pDb = new DBAction();
			nextFieldTemplateId = SeqManager.getNextObjectiveId(pDb);
			if (doTransaction)
				pDb.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if ((doTransaction) && (pDb != null))
					pDb.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		return nextFieldTemplateId;
	}
	
	public static ActionErrors saveViewFields(DBAction pDb, MIForm pMIForm)
	{
		return saveViewFields(pDb, pMIForm, pMIForm.getTemplateMap());
	}
	
	/**
	 * When pDb is null this method opens, commits and disconnects its own DBAction; otherwise the
	 * caller owns the transaction. Returns null on success, or an "error.process.save" error. On
	 * failure the commit is skipped.
	 */
	public static ActionErrors saveViewFields(DBAction pDb, MIForm pMIForm, Map pTemplateMap)
	{
		ReportFieldTemplateBean currentRFTB = null;
		boolean doTransaction = pDb == null;
		logger.debug("Entering saveViewFields()");
		try
		{
			if (doTransaction)
				pDb = new DBAction();
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			ReportFieldManager rfm = new ReportFieldManager();
			ReportFilterManager rfilm = new ReportFilterManager();
			for (Iterator i = pTemplateMap.values().iterator(); i.hasNext();)
			{
				currentRFTB = (ReportFieldTemplateBean) i.next();
				// Skipped templates keep their change status, because the reset below is never
				// reached for them.
				if(("UNATTACHED".equals(currentRFTB.getStatusCode())) || ("DISCONNECTED".equals(currentRFTB.getStatusCode())))
					continue;
				
				// Status 1 updates and status 2 inserts; any other status writes nothing.
				switch (currentRFTB.getEBChangeStat())
				{
					case 1:
						// Updated field
						rftm.updateReportFieldTemplate(pDb, currentRFTB);
						break;
					case 2:
						// Assign an id to a new field that doesn't have one yet
						if (currentRFTB.getFieldTemplateId() == null)
						{
							// If the id cannot be obtained this is null, since
							// getNextFieldTemplateId swallows its errors.
							currentRFTB.setFieldTemplateId(getNextFieldTemplateId(pDb));
							currentRFTB.setFieldUUID(UUID.randomUUID().toString());
						}
						// New field
						rftm.insertReportFieldTemplate(pDb, currentRFTB);
						break;
					default:
						break;
				}
				// Resetting after the write keeps a later save from repeating the same insert or
				// update.
				currentRFTB.resetEBChangeStat();
			}
			
			if(pMIForm != null)
			{
				ViewLevelFilterTemplateCollection deleteCollection = null;
				ViewLevelFilterTemplateBean deleteVfltb = null;
			                       
				// The differentiate call must run before the copy below. After the copy both lists
				// hold the same templates, and no removed filter would be deleted.
				deleteCollection = ViewLevelFilterTemplateCollection.differentiate(pMIForm.getViewEditData().getWorkingFilterFieldTemplates(), pMIForm.getViewEditData().getFilterFieldTemplates());
				for (Iterator iter = deleteCollection.flatten().iterator(); iter.hasNext();)
				{
					deleteVfltb = (ViewLevelFilterTemplateBean) iter.next();
					// Remove filter templates that are no longer in the working list
					rftm.deleteReportFieldTemplate(pDb, deleteVfltb.getBean());
				}
				
				// Copy the "working" list into the "real" list before saving
				pMIForm.getViewEditData().getFilterFieldTemplates().copy(pMIForm.getViewEditData().getWorkingFilterFieldTemplates());
				
				// save what is left in the view's filter collection (the defined view filters)
				pMIForm.getViewEditData().save(pDb, pMIForm);
				
				pMIForm.setRftb(null);
			}
			
			if (doTransaction)
				pDb.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errs;
		}
		finally
		{
			try
			{
				if ((doTransaction) && (pDb != null))
					pDb.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		logger.debug("saveViewFields() completed successfully");

		return null;
	}

	/**
	 * Errors are reported with the same "error.process.save" key as saveViewFields.
	 */
	public static ActionErrors loadProcedureColumns(DBAction pDb, MIForm pMIForm)
	{
		boolean doTransaction = pDb == null;
		logger.debug("Entering loadProcedureColumns()");
		DBAction metadataDB = null;
		try
		{
			if (doTransaction)
				pDb = new DBAction();
			// Metadata is read over a separate connection to the view's source. It is disconnected
			// in finally whether or not pDb is owned here.
			metadataDB = new DBAction(pDb, pMIForm.getRvb().getSourceId(), "Load Procedure Columns", false);
			ArrayList<Map<String, Object>> columns = getProcedureColumns(pDb, metadataDB, pMIForm.getRvb());
			pMIForm.setProcedureMeta(columns);
			
			logger.debug("===== Columns Loaded: " + columns.size());
			if(logger.isDebugEnabled())
			{
				Map<String, Object> cField = null;
				for(int i = 0; i < columns.size(); i++)
				{
					cField = (Map<String, Object>) columns.get(i);
					logger.debug("Column " + i +": " + cField.get("COLUMN_NAME") + " " + cField.get("TYPE_NAME"));
				}
			}
			
			if (doTransaction)
				pDb.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errs = new ActionErrors();
			errs.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errs;
		}
		finally
		{
			try
			{
				if (metadataDB != null)
					metadataDB.disconnect();
				if ((doTransaction) && (pDb != null))
					pDb.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		logger.debug("loadProcedureColumns() completed successfully");

		return null;
	}
	
	public static ArrayList<Map<String, Object>> getProcedureColumns(DBAction pDb, DBAction pMetaDataDb, ReportViewBean pRvb) throws Exception
	{
		String idQuoteString = pMetaDataDb.getDBInfo().getIdentifierQuoteString();
		String delimitStart = idQuoteString;
		String delimitEnd = idQuoteString;
		// A two-character quote string is split into distinct start and end delimiters, e.g. "[]"
		// gives "[" and "]".
		if(idQuoteString.length() == 2)
		{
			delimitStart = idQuoteString.substring(0, 1);
			delimitEnd = idQuoteString.substring(1, 2);
		}
		
		ReportViewBean.ViewDefinition viewDef = pRvb.parseViewName();
		
		ResultSet columnMetaData = null;
		Map cFielddbMetaData = new HashMap();

		ArrayList<Map<String, Object>> cleansedFieldList = new ArrayList<Map<String, Object>>();

		// Collect the procedure column metadata from the JDBC source
		logger.debug("Retreiving MetaData from Database Schema for Stored Procedure: " + viewDef.SchemaName + " " + viewDef.ViewName);
		// A null catalog means no catalog filter, and a null column pattern returns every column
		// of the procedure.
		columnMetaData = pMetaDataDb.getMetaData().getProcedureColumns(null, viewDef.SchemaName, viewDef.ViewName, null);
		int index = 1;
		while (columnMetaData.next())
		{
			cFielddbMetaData = new HashMap<String, Object>();
			// INDEX is 1-based, in the order the driver returns the rows.
			cFielddbMetaData.put("INDEX", index);
			// Columns 4 to 10 of the JDBC procedure-column result are COLUMN_NAME, COLUMN_TYPE,
			// DATA_TYPE, TYPE_NAME, PRECISION, LENGTH and SCALE. getInt gives 0 for SQL NULL.
			cFielddbMetaData.put("COLUMN_NAME", columnMetaData.getString(4));
			cFielddbMetaData.put("COLUMN_TYPE", new Integer(columnMetaData.getInt(5)));
			cFielddbMetaData.put("DATA_TYPE", new Integer(columnMetaData.getInt(6)));
			cFielddbMetaData.put("TYPE_NAME", columnMetaData.getString(7));
			cFielddbMetaData.put("PRECISION", new Integer(columnMetaData.getInt(8)));
			cFielddbMetaData.put("LENGTH", new Integer(columnMetaData.getInt(9)));
			cFielddbMetaData.put("SCALE", new Integer(columnMetaData.getInt(10)));

			cleansedFieldList.add(cFielddbMetaData);
			index++;
		}

		logger.debug("getProcedureColumns() completed successfully");

		return cleansedFieldList;
	}
	
}
