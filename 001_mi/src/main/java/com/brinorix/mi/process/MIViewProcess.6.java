package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.IntegerHolder;
import com.brinorix.util.OrgCache;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.i4RequestRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * Process methods for saving, validating and checking report views. Each method that is passed a
 * null DBAction opens, commits and disconnects its own connection. A connection the caller passed
 * in is neither committed nor disconnected.
 */
public class MIViewProcess
{
	private static final String		revisionId	= "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 builder Exp $";

	private static final Logger		logger	= Logger.getLogger(MIViewProcess.class );

	private static final String		lockCloning	= "LOCK_CLONING";


	/**
	 * Collects the field templates of a drag and drop report whose columns are no longer accessible in their sub views.
	 * 
	 * @param	action - database connection used for reading the view
	 * @param	secondAction - connection to the view's data source, opened when null
	 * @param	reportDefinition - report whose fields are checked
	 * @param	inaccessibleTemplateIds - receives the ids of the inaccessible field templates
	 * @param	sesBean - session of the current user, taken from the request registry when null
	 * 
	 * @return	null
	 */
	public static ActionErrors listInaccessibleFieldsForReport( DBAction action, DBAction secondAction, ReportDefinitionBean reportDefinition, HashSet<Integer> inaccessibleTemplateIds, SessionBean sesBean )
	{
		String			methodName	= "listInaccessibleFieldsForReport" ;

		// Without a report or its view there is nothing to check.
		if ( reportDefinition == null || reportDefinition.getReportView() == null )
		{
			return null;
		}
		
		if ( sesBean == null )
		{
			i4RequestRegistry requestRegistry	= null ;
			requestRegistry = i4RequestRegistry.getInstance();
			sesBean = requestRegistry.getCurrentSessionBean();
		}
		// With no session found, the check is not skipped. Only a session holding SKIPSCHEMACHECK
		// skips it.
		if ( sesBean != null )
		{
			
			if ( sesBean.hasFunction("SKIPSCHEMACHECK"))
			{
				return null;
			}
		}		
		
		// Check if system check is to be performed
		try
		{
			boolean	doCheck = false;

			// The check runs only when this org parameter equals TRUE, ignoring case. If OrgCache
			// fails, the error is logged and the check still runs.
			String checkInaccessibleSchemaParm	= OrgCache.getInstance().getOrgParm( Const.UNO, "CHECKSCHEMAFORUSER");
			doCheck = "TRUE".equalsIgnoreCase(  checkInaccessibleSchemaParm );

			if ( !doCheck ) 
			{
				return null;
			}		 					
		}
		catch ( Exception exo) 
		{
			logger.error("Could not load OrgCache!");
			exo.printStackTrace();
		}		

		String			warnings	= null ;
		boolean	doActionCommit	= ( action == null ? true : false ),
		doSecondActionCommit	= ( secondAction == null ? true : false );

		logger.debug( "Entering " + methodName + "()" );

		ViewCache vcache = ViewCache.getInstance();
		
		ReportViewBean	templateView = vcache.getReportView( action, reportDefinition.getReportHeader().getViewId());

		// Drag and drop is the only view type whose sub view columns are checked.
		if ( !templateView.getViewTypeCode().equals( "DRAGANDDROP" ) )
		{
			// currently only check for inaccessible columns on drag & drop view.
			return null;
		}
		
		// build list of sub view templates for each field.
		HashMap<Integer, ReportFieldTemplateBean> subViewTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
		
		Iterator<Integer> itFieldsFromReport = reportDefinition.getFields().keySet().iterator();
		while( itFieldsFromReport.hasNext() )
		{
			Integer key = (Integer) itFieldsFromReport.next();
			ReportFieldTemplateBean fieldTemplateBean = reportDefinition.getTemplateForField(key);
			// Only fields with a sub view id that is neither null nor zero are collected. Keying
			// by field key keeps one entry per field.
			if ( fieldTemplateBean.getSubViewId() != null && !Const.ZERO.equals(fieldTemplateBean.getSubViewId()) )
			{
				ReportFieldTemplateBean reportFieldTemplateBean = reportDefinition.getTemplateForField(key);
				subViewTemplates.put(key, reportFieldTemplateBean);
			}
		}
		
		// continue listing inaccessible fields from the sub view templates
		return listInaccessibleFieldsFromList( action, secondAction, reportDefinition.getReportHeader().getViewId(), subViewTemplates.values(), inaccessibleTemplateIds);
	}

	
	/**
	 * Adds to inaccessibleTemplateIds the ids of templates whose column is missing from their sub
	 * view. It returns null whether or not any are found, and exceptions are only printed.
	 */
	public static ActionErrors listInaccessibleFieldsFromList( DBAction action, DBAction secondAction, Integer reportViewId, Collection<ReportFieldTemplateBean> reportFieldTemplateBeans, HashSet<Integer> inaccessibleTemplateIds )
	{
		String			methodName	= "listInaccessibleFieldsFromList" ;
		String			warnings	= null ;
		boolean	doActionCommit	= ( action == null ? true : false ),
				doSecondActionCommit	= ( secondAction == null ? true : false );
		logger.debug( "Entering " + methodName + "()" );

		ViewCache vcache = ViewCache.getInstance();			
		ReportViewBean	templateView = vcache.getReportView( action, reportViewId );
		
		try 
		{
			// A data source connection is opened on the view's source only when the caller gave
			// none. Only a connection opened here is disconnected in finally.
			if(  doSecondActionCommit )
			{
				secondAction = new DBAction( action, templateView.getSourceId(), "Testing Column Access for view: " + reportViewId, false );
			}
			Map<String, ViewElementWrapperBean> eleMap	= vcache.getChildElements( action, secondAction, reportViewId );
			HashMap <Integer, HashSet> subViewsAnalysed = new HashMap<Integer, HashSet>();	
			
		   Iterator <ReportFieldTemplateBean> it = reportFieldTemplateBeans.iterator();
		   
		   while (it.hasNext())
		   {
			   ReportFieldTemplateBean element = (ReportFieldTemplateBean) it.next();
			   					   
			   // Each sub view's columns are loaded once per call and cached by sub view id. An
			   // empty set is cached too, so every named plain column in that sub view is reported
			   // inaccessible without querying again.
			   HashSet subViewColumns = subViewsAnalysed.get( element.getSubViewId() );
			   if ( subViewColumns == null )
			   {
				   subViewColumns = loadColumnsForSubView( secondAction, element.getSubViewId(), eleMap, true );
				   subViewsAnalysed.put( element.getSubViewId(), subViewColumns );
				   if ( subViewColumns.isEmpty() ) 
				   {
					   logger.debug( "Sub View: " +  element.getSubViewId() + " has not returned any column definitions");
				   }				   					
			   }
			   
			   // Only plain columns are checked: fields with a reference relationship type or
			   // without a column name are never reported. The name is upper-cased because the sub
			   // view columns were loaded with asUpper set to true.
			   if ( element.getRefRltshpTypeCode() == null && element.getColumnName() != null && !subViewColumns.contains( element.getColumnName().toUpperCase() ))
			   {
				   logger.debug( "Inaccessible Column: " + element.getColumnName() );
				   inaccessibleTemplateIds.add(element.getFieldTemplateId() );
			   }
		  } 
			

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{			
			try
			{
				if ( doSecondActionCommit && secondAction != null )
				{
					secondAction.disconnect();
				}
			}
			catch ( Exception e )
			{
			}
		}			
		return null;
	}

	/**
	 * Builds the set of column names the sub view exposes. It returns an empty set when the sub
	 * view is not in eleMap or its templates cannot be built, because the exception is swallowed.
	 * Callers cannot tell that case from a sub view with no columns.
	 */
	public static HashSet loadColumnsForSubView( DBAction action, Integer subviewId, Map<String, ViewElementWrapperBean> eleMap, boolean asUpper )
	{
		HashSet subViewColumns = new HashSet();
		ViewElementWrapperBean ewb 	= eleMap.get( subviewId.toString());
		
		try 
		{		
			ReportViewBean	subView		= ewb.getReportView();			
			ArrayList<ReportFieldTemplateBean> fields =  buildTableFieldTemplates(action, subView );
			
			Iterator<ReportFieldTemplateBean> itFields = fields.iterator();
			while(itFields.hasNext())
			{
				ReportFieldTemplateBean ft  = itFields.next();
				// Only non-null names are upper-cased. A null column name still goes into the set
				// unchanged.
				if ( asUpper && ft.getColumnName() != null )
				{
					subViewColumns.add( ft.getColumnName().toUpperCase() );
				}
				else
				{
					subViewColumns.add( ft.getColumnName() );
				}				
			}
		} 
		catch (Exception e5) 
		{					
		}

		return subViewColumns;
	}

	/**
	 * Marks fields whose columns no longer exist in their table as DISCONNECTED and drops them
	 * from the element's name map. Composite and report views are not checked.
	 */
	public static ActionErrors validateViewFields( DBAction action, MIForm form )
	{
		ActionErrors errors = null;
		boolean doActionCommit	= ( action == null ? true : false );
		Iterator<ViewElementWrapperBean> itViewElements = form.getViewElements().values().iterator();
		
		if ( "COMPOSITE".equals( form.getRvb().getViewTypeCode()) )
		{
			logger.debug( "View is Composite" );
			return null;
		}
		if ( "REPRT".equals( form.getRvb().getViewTypeCode()) )
		{
			logger.debug( "View is Report" );
			return null;
		}
		
		while (itViewElements.hasNext()) 
		{
			ViewElementWrapperBean viewElement = itViewElements.next();
			
			Map<String, Boolean> whiteList = null;
						
			if ( "VIRTUAL".equals( viewElement.getReportView().getViewTypeCode()) )
			{
				whiteList = viewElement.getAvailableFields();
			}
			else
			{
				String viewName		= viewElement.getReportView().parseViewName().ViewName;
				// named uppercase 
				Map availTableMap = (Map) form.getAvailableTables().get( viewName.toUpperCase().trim());
				if ( availTableMap != null )
				{
					if (availTableMap.get("COLUMN_INFO")  == null )
					{
						// load columns if not yet loaded
						loadColumns(form, form.getRvb().getSourceId(), viewName.toUpperCase());
						// The map is read again after loadColumns, because the entry may have been
						// replaced rather than filled in place.
						availTableMap = (Map) form.getAvailableTables().get( viewName.toUpperCase().trim());
					}
					Map<String, Boolean> colMap = (Map<String, Boolean>)availTableMap.get("COLUMN_INFO");			
					colMap.keySet().iterator();
					whiteList = colMap;
				}
				else
				{
					// The view is not listed among the available tables, so the whitelist is empty
					// and every field of this element is disconnected.
					whiteList = new HashMap<String, Boolean>();
				}
			}
			
			Map<String, ReportFieldTemplateBean> fieldTemplates = viewElement.getReportFieldTemplateNameMap();
			
			ArrayList<String> deletedList = new ArrayList<String>();
			for (Iterator<ReportFieldTemplateBean> iterator = fieldTemplates.values().iterator(); iterator.hasNext();) 
			{
				ReportFieldTemplateBean fieldTemplateBean = iterator.next();
				// The match is exact on the stored column name, so it is case-sensitive.
				if ( whiteList.containsKey( fieldTemplateBean.getColumnName()) )
				{
					logger.debug( "Column Available: " + fieldTemplateBean.getColumnName() );
				}
				else
				{
					logger.debug( "Column NOT Available: " + fieldTemplateBean.getColumnName() );
					fieldTemplateBean.setStatusCode("DISCONNECTED");
					try 
					{
						// With no caller connection, each disconnected field gets its own
						// connection and commit. Updates committed before a later failure stay
						// committed.
						if ( doActionCommit )
						{
							action = new DBAction();
						}
						ReportFieldTemplateManager reportFieldTemplateManager = new ReportFieldTemplateManager();
						reportFieldTemplateManager.updateReportFieldTemplate( action, fieldTemplateBean);
						deletedList.add( fieldTemplateBean.getColumnName() );
						if ( doActionCommit )
						{
							action.commit();
						}
					}
					catch (Exception e) 
					{
						logger.error( "Error: " + e);
						e.printStackTrace();
						errors = new ActionErrors ();		
						errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
					}
					finally
					{
						try
						{
							if ( doActionCommit && action != null )
							{
								action.disconnect();
							}
						}
						catch (Exception e) 
						{
							logger.error( e);
						}				
					}
					if ( errors != null )
					{
						// Stops at the first failed update. The remaining fields are not
						// processed, and this element's removal list is not applied.
						return errors;
					}
				}
			}
			// Fields are removed only after the loop over the same map's values has finished.
			// Removing inside that loop would throw ConcurrentModificationException.
			Iterator<String> itdeletedList = deletedList.iterator();
			while ( itdeletedList.hasNext() )
			{
				String fieldname = itdeletedList.next(); 
				viewElement.getReportFieldTemplateNameMap().remove(fieldname);
			}
		}
		return null;
	}
	
	/**
	 * Stores an uploaded Excel file as a new document and links its id to the view. Every call
	 * creates a new document, even if one is already linked.
	 */
	public static ActionErrors saveViewXls(DBAction action, ReportViewBean rvb, SessionBean sesBean, FormFile fileIn, String sql)
	{
		ActionErrors errors = null;
		String methodName	= "saveViewXls";
		
		boolean doActionCommit	= ( action == null ? true : false );
		
		logger.debug( "Entering " + methodName + "()" );
		
		try
		{
			if ( doActionCommit )
			{
				action = new DBAction();
			}
			
			// All last-modified values come from this one GMT instant, so date, time and combined
			// stamp agree.
			GregorianCalendar	todaysDate		= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			FileUpload myServiceController = (FileUpload) BOFinder.getInstance().find( FileUpload.class.getName());  
			
			DocumentItemBean documentItemBean = new DocumentItemBean();
			
			documentItemBean.setDocumentTypeCode( "VIEWXLS");
			documentItemBean.setDocumentCode( "XLS");
			documentItemBean.setMediaTypeCode( "VIEWXLS" );
			documentItemBean.setStatusCode( "OPEN");
			documentItemBean.setIpOrg( sesBean.getOrgBean().getIpOrg());
			documentItemBean.setSubjectTypeCode( "VIEW");
			documentItemBean.setSubjectId( rvb.getViewId());
			documentItemBean.setIpCreator( sesBean.getPrsnBean().getIpPerson());
			documentItemBean.setIpLastReviewer( sesBean.getPrsnBean().getIpPerson());
			documentItemBean.setShortDescription( "XLS" );
			documentItemBean.setDescription( "File for Excel view: " + rvb.getViewName());
			documentItemBean.setLocationCode( "INTERNAL");
			documentItemBean.setSubjectAccessCode( "GLOBAL" );

			DocumentRevisionBean revision	= new DocumentRevisionBean();
				
			revision.setRevisionStatusCode( "OPEN" ); 
			revision.setFileName( fileIn.getFileName());
			revision.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
			revision.setModifyTypeCode( "CREATE" );
			revision.setPublishFlag( Boolean.TRUE );
			revision.setFileExtention( "xls" );
			
			myServiceController.uploadDocument( action, documentItemBean, revision, fileIn );		
			// The document id is only known after uploadDocument has inserted the document.
			rvb.setSQLDocumentId( documentItemBean.getDocumentId());			
			ReportViewManager manager = new ReportViewManager();
			
			rvb.setLastModifiedGMTDateTime( i4DateTime.getAsYYMMDDhhmmss( todaysDate ));
			rvb.setLastModifiedDate( i4DateTime.getAsSQLDate( todaysDate ));
			rvb.setLastModifiedTime( i4DateTime.getTimeInSeconds( todaysDate ));
			rvb.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
			
			manager.updateReportView( action, rvb );		
			rvb.resetEBChangeStat();
			// The view is evicted after its row is updated, so cached copies do not keep the old
			// document id.
			ViewCache.getInstance().removeView(rvb.getViewId());	
			if ( doActionCommit )
			{
				action.commit();
			}		
		}
		catch ( ActionErrorsException e_ )
		{
			errors = e_.getErrors();
			return errors;
		}
		
		catch (Exception e) 
		{
			logger.error( "Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors ();		
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
		}
		finally
		{
			try
			{
				if ( doActionCommit && action != null )
				{
					action.disconnect();
				}
			}
			catch (Exception e) 
			{
				logger.error( e);
			}				
		}
		if ( errors != null )
		{
			return errors;
		}
		
		logger.debug( methodName + "() completed successfully" );
		
		return null;
	}	
	
	public static ActionErrors saveViewMDX(DBAction action, ReportViewBean rvb, SessionBean sesBean, String mdx )
	{
		return saveView2(action, rvb, sesBean, mdx, "MDX");
	}
	
	public static ActionErrors saveViewSQL(DBAction action, ReportViewBean rvb, SessionBean sesBean, String sql)
	{
		return saveView2(action, rvb, sesBean, sql, "SQL");
	}
	 	
	/**
	 * Saves SQL or MDX text as a document on the view. A missing document id creates a new
	 * document, and changed text adds a revision. Text that differs only in surrounding whitespace
	 * saves nothing.
	 */
	private static ActionErrors saveView2(DBAction action, ReportViewBean rvb, SessionBean sesBean, String text, String viewtype )
	{
		ActionErrors errors = null;
		String methodName	= "saveViewSQL";
		boolean isSQL =  "SQL".equals( viewtype );
		
		boolean doActionCommit	= ( action == null ? true : false );
		
		logger.debug( "Entering " + methodName + "()" );
		
		try
		{
			if ( doActionCommit )
			{
				action = new DBAction();
			}
			
			boolean newVersion = false;
			boolean viewChanged = false;
			GregorianCalendar	todaysDate		= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			String sqlOld = "";
			FileUpload myServiceController = null;
			
			if (rvb.getSQLDocumentId() == null || Const.ZERO.equals(rvb.getSQLDocumentId()) )
			{
				newVersion = true;
			}
			else
			{
				sqlOld = loadViewSQL( action, rvb);
				// The document id is set but its text cannot be loaded, so a new document is
				// created and its id replaces the old one.
				if (sqlOld == null)
					newVersion = true;
				else if ( !sqlOld.trim().equals( text.trim() ) ) 
					viewChanged = true;
			}			
			
			
			DocumentItemBean documentItem = null;	
			DocumentRevisionBean revisionItem = null;
			DocumentItemBean documentItemBean = null;	
			String filename = "";
			String extension = "";
			String description = "";
			
			
			if ( isSQL)
			{
				// The file name comes from the view name, e.g. view "Sales" gives "Sales.sql" for
				// SQL or "Sales.mdx" for MDX.
				filename = rvb.getViewName() + ".sql";
				extension = "sql";
				description = "SQL for Drag and Drop view: " + rvb.getViewName();
			}
			else
			{
				filename = rvb.getViewName() + ".mdx";
				extension = "mdx";
				description = rvb.getViewName();
			}
			
			myServiceController = (FileUpload) BOFinder.getInstance().find( FileUpload.class.getName());  
			if ( newVersion )
			{
				documentItemBean = new DocumentItemBean();
				
				documentItemBean.setDocumentTypeCode( "VIEW" + viewtype );
				documentItemBean.setDocumentCode( viewtype );
				documentItemBean.setMediaTypeCode( "VIEW"+ viewtype );
				documentItemBean.setStatusCode( "OPEN");
				documentItemBean.setIpOrg( sesBean.getOrgBean().getIpOrg());
				documentItemBean.setSubjectTypeCode( "VIEW");
				documentItemBean.setSubjectId( rvb.getViewId());
				documentItemBean.setIpCreator( sesBean.getPrsnBean().getIpPerson());
				documentItemBean.setIpLastReviewer( sesBean.getPrsnBean().getIpPerson());
				documentItemBean.setShortDescription( viewtype );
				documentItemBean.setDescription( description);
				documentItemBean.setLocationCode( "INTERNAL");
				documentItemBean.setSubjectAccessCode( "GLOBAL" );

				DocumentRevisionBean revision	= new DocumentRevisionBean();
					
				revision.setRevisionStatusCode( "OPEN" ); 
				revision.setFileName( filename );
				revision.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
				revision.setModifyTypeCode( "CREATE" );
				revision.setPublishFlag( Boolean.TRUE );
				revision.setFileExtention( extension );
				
				// The stored text is trimmed, matching the trimmed comparison above.
				VirtualFormFile virtualFile = new VirtualFormFile( text.trim()  );
				virtualFile.setContentType( "text/plain" );
				virtualFile.setFileName( revision.getFileName());
				
				myServiceController.uploadDocument( action, documentItemBean, revision, virtualFile );		
				rvb.setSQLDocumentId( documentItemBean.getDocumentId());			
				
			}
			else if ( viewChanged )
			{
				revisionItem = new DocumentRevisionBean();
					
				revisionItem.setDocumentId( rvb.getSQLDocumentId()); 
				revisionItem.setRevisionStatusCode( "OPEN" ); 
				revisionItem.setFileName( filename );
				revisionItem.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
				revisionItem.setModifyTypeCode( "CREATE" );
				revisionItem.setPublishFlag( Boolean.TRUE );
				revisionItem.setFileExtention( extension );
				
				VirtualFormFile virtualFile = new VirtualFormFile( text.trim()  );
				virtualFile.setContentType( "text/plain" );
				virtualFile.setFileName( revisionItem.getFileName());
				
				myServiceController.uploadDocumentRevision( action, revisionItem, virtualFile, false );						
				
				// mark the view as changed unless it is still to be inserted
				if ( rvb.getEBChangeStat() != 2 )
				{
					rvb.setEBChangeStat( (byte) 1 );
				}				
			}

			ReportViewManager manager = new ReportViewManager();
			// Only a view marked changed (1) gets new last-modified values and an update here.
			// Other states leave the row as it is.
			switch ( rvb.getEBChangeStat() )
			{
				case 1:
					rvb.setLastModifiedGMTDateTime( i4DateTime.getAsYYMMDDhhmmss( todaysDate ));
					rvb.setLastModifiedDate( i4DateTime.getAsSQLDate( todaysDate ));
					rvb.setLastModifiedTime( i4DateTime.getTimeInSeconds( todaysDate ));
					rvb.setIpLastModifier( sesBean.getPrsnBean().getIpPerson());
					manager.updateReportView( action, rvb );		
					rvb.resetEBChangeStat();
					break;
				default:
					break;
			}
			// The cached view is dropped even when nothing was saved, so the next read reloads it.
			ViewCache.getInstance().removeView(rvb.getViewId());	
			if ( doActionCommit )
			{
				action.commit();
			}			
		}
		catch ( ActionErrorsException e_ )
		{
			errors = e_.getErrors();
			return errors;
		}
		catch (Exception e) 
		{
			logger.error( "Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors ();		
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
		}
		finally
		{
			try
			{
				if ( doActionCommit && action != null )
				{
					action.disconnect();
				}
			}
			catch (Exception e) 
			{
				logger.error( e);
			}				
		}
		if ( errors != null )
		{
			return errors;
		}
		
		logger.debug( methodName + "() completed successfully" );
		return null;
	}	
	
	/**
	 * Reserves the next id from the sequence on its own connection. The id is committed at once,
	 * so it stays used even if the view is never saved.
	 */
	public static ActionErrors retrieveViewID(IntegerHolder viewIdHolder)
	{
		ActionErrors errors = null;
		String methodName	= "retrieveViewID";
		
		DBAction action = null ;
		
		logger.debug( "Entering " + methodName );
		
		try
		{
			action = new DBAction();
			viewIdHolder.set( SeqManager.getNextObjectiveId( action ) );				
			action.commit();
		}
		catch (Exception e) 
		{
			logger.error( "Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors ();		
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.load" ));
		}
		finally
		{
			try
			{
				if ( action != null )
				{
					action.disconnect();
				}
			}
			catch (Exception e) 
			{
				logger.error( e);
			}				
		}
		if ( errors != null )
		{
			return errors;
		}
		logger.debug( methodName + " completed successfully" );
		return null;
	}
	
	
	/**
	 * Validates a view: regenerates its SQL and checks its child elements.
	 * 
	 * @param	action - database connection used for updating database records
	 * @param	secondAction - database connection used for reading multiple records at the same time as modifying
	 * @param	form - this MIForm must be pre-populated with the view to be tested
	 * 
	 * @return	null = no validation errors
	 * 			ActionErrors - errors for UI to display
	 * 
	 * @see		MIForm
	 */
	public static ActionErrors validateView( DBAction action, DBAction secondAction, MIForm form )
	{
		ActionErrors errors			= null ;
		String methodName			= "validateView" ;
		boolean doActionCommit		= ( action == null ? true : false );
		boolean doSecondActionCommit= ( secondAction == null ? true : false );
		logger.debug( "Entering " + methodName + "()" );

		try
		{
			if ( doActionCommit )
			{
				action = new DBAction();
			}

			if ( doSecondActionCommit )
			{
				secondAction = new DBAction( action, form.getRvb().getSourceId(), "Validate View", false );
			}

			ViewCache vcache = ViewCache.getInstance();
			{
				// remove the view from the cache so it is reloaded
				vcache.removeView( form.getRvb().getViewId());
			}

			try
			{
				MIReportGeneratorProcess.generateSQL( form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(), form.getRvb().getViewId(), action, secondAction );
			}
			catch ( ActionErrorsException e_ )
			{
				errors = e_.getErrors();
				return errors ;
			}
			catch ( Exception e_ )
			{
				logger.error( "sql generation failed: " + e_ , e_ );
				errors = new ActionErrors ();		
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process" ));
				return errors ;
			}

			
			// Child elements are read after SQL generation, so the checks run on the regenerated
			// view.
			Map<String, ViewElementWrapperBean> eleMap	= vcache.getChildElements( action, secondAction, form.getRvb().getViewId());
			boolean hasfields	= false;

			ViewElementWrapperBean viewElement = null;	
			Iterator<ViewElementWrapperBean> itViewElements	= eleMap.values().iterator();
			
			ArrayList<String> viewNames = new ArrayList<String>();
			
			while ( itViewElements.hasNext())
			{
				viewElement = (ViewElementWrapperBean) itViewElements.next();
				
				if("VIRTUAL".equals( viewElement.getReportView().getViewTypeCode()) )
				{
					String viewSQL = loadViewSQL(action, viewElement.getReportView());
					// A virtual element whose SQL is missing or blank fails validation straight
					// away.
					if (viewSQL == null || viewSQL.trim().length() == 0)
					{
						errors = new ActionErrors ();		
						errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "mi.text.virtualtable.empty" ));
						return errors;
					}
				}
				
				// Element names are compared trimmed and upper-cased, so "Sales " and "SALES"
				// count as duplicates.
				if( viewNames.contains((viewElement.getReportView().getViewDescription().trim().toUpperCase())))
				{
					errors = new ActionErrors ();		
					errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.view.duplicate.viewelement.names" ));
					return errors;
				}
				viewNames.add(viewElement.getReportView().getViewDescription().trim().toUpperCase());
				
				if(viewElement.getReportFieldTemplates().size()>0)
				{
					hasfields = true;
				}
			}

		  	// At least one element must have a field template. An empty element is allowed when
		  	// another has fields.
		  	if(!hasfields)
		  	{
				errors = new ActionErrors ();		
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.reports.view.nofields" ));
				return errors;
		  	}
		  	
		  	// The view builder error state is checked only after all element checks have passed.
		  	if ( form.isViewBuilderErrorState())
		  	{
				errors = new ActionErrors ();		
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.reports.view.errorstate" ));
				return errors;		  		
		  	}
		}
		catch ( ActionErrorsException e_ )
		{
			errors = e_.getErrors();
			return errors ;
		}
		catch ( Exception e ) 
		{
			logger.error( "Error: " + e ,e);

			errors = new ActionErrors ();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError ( "error.process.save" ));
			return errors ;
		}
		finally
		{
			// The second connection is closed before action, which it was opened from.
			try 
			{
				if ( doSecondActionCommit && secondAction != null )
				{
					secondAction.disconnect();
				}
			}
			catch ( Exception e ) 
			{
				logger.error( e );
			}
			
			try 
			{
				if ( doActionCommit && action != null )
				{
					action.disconnect();
				}
			}
			catch ( Exception e ) 
			{
				logger.error( e );
			}					
		}

		logger.debug( methodName + "() completed successfully" );
		return null;
	}

	
}
