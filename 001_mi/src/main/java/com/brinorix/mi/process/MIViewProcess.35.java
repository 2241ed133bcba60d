package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.ReportFieldTemplateComparator;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.IntegerHolder;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.i4RequestRegistry;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Business processes specific to the management of views.
 */
@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);

	/** View type code of the lock record created while a view is being cloned */
	private static final String LOCK_CLONING = "LOCK_CLONING";

	/**
	 * Determine the image shown for a field template
	 * 
	 * @param rftb Field template
	 * @return Image path, or an empty string if none applies
	 */
	public static String getTemplateImage(ReportFieldTemplateBean rftb) {
		// Only these five relationship codes take the calculated branch. Any other code, including
		// null, is treated as a plain field.
		if (!"CALCFIELD".equals(rftb.getRefRltshpTypeCode()) && !"CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())
				&& !"SQL".equals(rftb.getRefRltshpTypeCode()) && !"PARAMETER".equals(rftb.getRefRltshpTypeCode())
				&& !"OPTIONALFILTER".equals(rftb.getRefRltshpTypeCode())) {
			// plain field
			if ("PARAMETER".equals(rftb.getFieldTypeCode())) {
				return "images/rpt_parameter.png";
			}
			if ("DIMENSION".equals(rftb.getFieldTypeCode())) {
				if ("GEOGRAPHY".equals(rftb.getFormatCode())) {
					return "images/rpt_geography.png";
				}
				return "images/rpt_dim.png";
			}
			if ("MEASURE".equals(rftb.getFieldTypeCode())) {
				return "images/rpt_metric.png";
			}
			if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)) {
				return "images/view_filtergroup.png";
			}
		} else {
			// calculated, function, SQL, parameter or optional filter field
			if ("DIMENSION".equals(rftb.getFieldTypeCode())) {
				if ("GEOGRAPHY".equals(rftb.getFormatCode())) {
					return "images/rpt_geography.png";
				}
				return "images/rpt_fn_dim.png";
			}
			if ("MEASURE".equals(rftb.getFieldTypeCode())) {
				return "images/rpt_fn_metric.png";
			}
			if ("FILTER".equals(rftb.getFieldTypeCode())) {
				// A filter backed by a PARAMETER relationship gets the mandatory filter image.
				// Other filters of this branch get the plain filter image.
				if ("PARAMETER".equals(rftb.getRefRltshpTypeCode())) {
					return "images/rpt_filter_mandatory.png";
				}
				return "images/rpt_filter.png";
			}
		}
		// Reached, for example, by a plain FILTER field that is not a view-level filter group
		// template.
		return "";
	}

	/**
	 * List the view fields that can be used in a custom function, grouped by field category
	 * 
	 * @param sourceBean     Data source
	 * @param rvb            View
	 * @param fields         View field templates
	 * @param excludeFieldId Field template to leave out
	 * @param dataType       Required data type
	 * @param sb             User session data
	 * @return Category headers and fields, or null if the caches could not be loaded
	 */
	public static List<CustomValue<Integer>> getFieldsAvailableForCustomFunction(ReportViewSourceBean sourceBean,
			ReportViewBean rvb, List<ReportFieldTemplateBean> fields, Integer excludeFieldId,
			CustomFunction.DataType dataType, SessionBean sb) {
		RefCodeList refCodeList;
		TranslationCache translationCache;
		OrgCache orgCache;
		try {
			refCodeList = RefCodeList.getInstance();
			translationCache = TranslationCache.getInstance(sb);
			orgCache = OrgCache.getInstance();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Null, not an empty list, tells the caller that the caches could not be loaded.
			return null;
		}
		Map categoryMap = new HashMap<>();
		for (ReportFieldTemplateBean rftb : fields) {
			// A null excludeFieldId excludes nothing. Each template must carry an id, since equals
			// is called on it. A null calculation flag counts as not permitted.
			if ("UNATTACHED".equals(rftb.getStatusCode()) || "DISCONNECTED".equals(rftb.getStatusCode())
					|| rftb.getCalculationPermitted() == null || !rftb.getCalculationPermitted()
					|| "FILTER".equals(rftb.getFieldTypeCode()) || "SQL".equals(rftb.getRefRltshpTypeCode())
					|| rftb.getFieldTemplateId().equals(excludeFieldId)) {
				continue;
			}
			String nativeType = null;
			if (rftb.getDataTypeCode() != null) {
				// The first PRIMARY DATATYPE to NATIVETYPE relationship decides the native type,
				// taken from its value2. Without a data type code or a relationship, nativeType
				// stays null.
				List rltshpList = refCodeList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rftb.getDataTypeCode());
				if (rltshpList.size() > 0) {
					nativeType = ((RefCodeUtilBean) rltshpList.get(0)).getValue2();
				}
			}
			// skip fields whose native type does not match the required type
			if (dataType == CustomFunction.DataType.TEXT && !"TEXT".equals(nativeType)
					|| dataType == CustomFunction.DataType.NUMERIC && !"NUMERIC".equals(nativeType)
					|| dataType == CustomFunction.DataType.DATE && !"DATE".equals(nativeType)
					|| dataType == CustomFunction.DataType.TIME && !"TIME".equals(nativeType)
					|| dataType == CustomFunction.DataType.TIMESTAMP && !"TIMESTAMP".equals(nativeType)
					|| dataType == CustomFunction.DataType.DATETIME && !"DATE".equals(nativeType)
							&& !"TIME".equals(nativeType) && !"TIMESTAMP".equals(nativeType)) {
				continue;
			}
			String groupCode = rftb.getGroupCode();
			// Fields with a null or blank group code are never listed.
			if (groupCode != null && groupCode.trim().length() != 0) {
				List categoryFields = (List) categoryMap.get(groupCode);
				if (categoryFields == null) {
					categoryFields = new ArrayList<>();
					categoryMap.put(groupCode, categoryFields);
				}
				categoryFields.add(rftb);
			}
		}
		// Output follows the order of the org's FIELDCATEGORY codes. Value2 is matched to the
		// group code and value3 is the heading. Groups with no matching code are dropped.
		List orgRefCodes = orgCache.getOrgRefCodes(sourceBean.getIpOrg(), "FIELDCATEGORY");
		List result = new ArrayList<>();
		ReportFieldTemplateComparator comparator = new ReportFieldTemplateComparator();
		for (RefCodeUtilBean category : (List<RefCodeUtilBean>) orgRefCodes) {
			List categoryFields = (List) categoryMap.get(category.getValue2());
			if (categoryFields != null && categoryFields.size() != 0) {
				Collections.sort(categoryFields, comparator);
				// The header row has a null id and the true flag, so category "Sales" becomes " -
				// Sales - ".
				result.add(new CustomValue(null, " - " + category.getValue3() + " - ", true));
				for (ReportFieldTemplateBean rftb : (List<ReportFieldTemplateBean>) categoryFields) {
					// Names are looked up per view through the view's publish UUID.
					String viewFieldName = translationCache.getViewFieldName(rvb.getPublishUUID(),
							rftb.getFieldTemplateId(), rftb.getShortDescription());
					result.add(new CustomValue(rftb.getFieldTemplateId(), viewFieldName));
				}
			}
		}
		return result;
	}
	
	/**
	 * Determine whether a db connection user was given permission to create tables
	 * 
	 * @param action Database connection
	 * @return Whether the user has table create permission
	 */
	public static boolean checkCreatePermissionForConnection(DBAction action) {
		boolean result = false;
		try {
			Map<Integer, Map<String, Object>> typeInfoMap = buildTypeInfoMap(action);
			// The probe column uses the local type name reported for Types.INTEGER. Without that
			// entry the method returns false without touching the database.
			Map<String, Object> typeInfo = typeInfoMap.get(new Integer(Types.INTEGER));
			if (typeInfo != null) {
				// With autocommit on, the create and the drop each commit on their own. Any
				// exception is logged and gives false, and the earlier autocommit setting is then
				// not restored.
				boolean defaultAutoCommit = action.getJdbcConnection().getAutoCommit();
				action.getJdbcConnection().setAutoCommit(true);
				
				// =====
				// Create test table and drop it
				// =====
				StringBuffer sql = new StringBuffer(100);
				StringBuffer dropsql = new StringBuffer(100);
				
				sql.append("CREATE TABLE YellowfinTest(TestColumn ");
				sql.append(typeInfo.get("LOCAL_DATA_TYPE_NAME"));
				sql.append(")");
				action.setStmtString(sql.toString());
				// A successful create is the proof of permission. If a table of the probe name
				// already exists, the create fails and the result is false.
				action.doUpdate();
				
				dropsql.append("DROP TABLE YellowfinTest");
				action.setStmtString(dropsql.toString());
				action.doUpdate();
				
				action.rollback();

				action.getJdbcConnection().setAutoCommit(defaultAutoCommit);
				result = true;
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

	/**
	 * Check whether the view is a Freehand SQL view
	 *
	 * @param rvb Report view bean
	 * @return Whether the view is a Freehand SQL view
	 */
	public static boolean isFreehandSqlReportView(ReportViewBean rvb) {
		return "SQLREPORT".equals(rvb.getViewTypeCode());
	}

	/**
	 * Verify whether the user has access to edit the specified view
	 *
	 * @param rvb View
	 * @return Whether the user has access to edit the specified view
	 */
	public static boolean hasEditAccessForView(ReportViewBean rvb) {
		// With no session on the current request, there is no access.
		SessionBean sb = i4RequestRegistry.getInstance().getCurrentSessionBean();
		if (sb == null) {
			return false;
		}
		
		return hasEditAccessForView(rvb, sb);
	}

	/**
	 * Verify whether the user has access to edit the specified view
	 * 
	 * @param rvb View
	 * @param sb  User session data
	 */
	public static boolean hasEditAccessForView(ReportViewBean rvb, SessionBean sb) {
		boolean result = false;
		// Composite views need only the DATAVIEW U right. Other views also need UPDATE access on
		// their source. DATASOURCEADMIN U grants access in both cases. The non-editable flag is
		// checked last and overrides every grant.
		if ("COMPOSITE".equals(rvb.getViewTypeCode())) {// composite view
			if (sb.getCurrRole().isCRUD("DATAVIEW", "U")) {// With U privilege
				result = true;
			}
		} else {
			if (sb.getCurrRole().isCRUD("DATAVIEW", "U")) {// With U privilege
				if (sb.checkSourceAccess(rvb.getSourceId(), "UPDATE")) {// With U on source
					result = true;
				}
			}
		}
		if (sb.getCurrRole().isCRUD("DATASOURCEADMIN", "U")) {// With U privilege
			result = true;
		}
		
		if (!rvb.isEditable()) {// view has been flagged not editable
			result = false;
		}
		return result;
	}
	
	/**
	 * Retrieve the edit clone for the specified data view
	 * 
	 * @param action DB connection
	 * @param rvb    Data view
	 * @return The edit clone for the data view
	 */
	public static ReportViewBean getViewEditClone(DBAction action, ReportViewBean rvb) {
		// With no connection passed, one is opened here and disconnected in finally. A connection
		// passed by the caller is left open. The same pattern is used below.
		boolean selfConnect = action != null;
		ReportViewBean result = null;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			List<ReportViewBean> children = rvm.selectChildViews(action, rvb.getViewId(), rvb.getViewTypeCode());
			// The first DRAFT child is the edit clone. The result is null when there is none or
			// when the lookup fails.
			if (children == null) {// no edit clones of the view
				return null;
			}
			for (ReportViewBean child : children) {
				if ("DRAFT".equals(child.getViewStatusCode())) {
					result = child;
					break;
				}
			}
		} catch (Exception e) { 
			logger.error("Error: " + e, e); 
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error("Error: " + iE, iE);
				}
			}
		}
		
		return result;
	}

	/**
	 * Check whether a view is currently locked for cloning
	 * 
	 * @param action			DB connection
	 * @param viewId			View primary key
	 * @return Whether a cloning lock exists for the view
	 */
	public static boolean isViewLockedForCloning(DBAction action, Integer viewId) {
		boolean selfConnect = action != null;
		boolean result = false;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			// Any child of type LOCK_CLONING counts as a lock. A lookup error counts as unlocked.
			List<ReportViewBean> children = rvm.selectChildViews(action, viewId, LOCK_CLONING);
			if (children == null || children.size() <= 0) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			logger.error(e, e);
			result = false;
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result;
	}

	/**
	 * Lock the published data view for cloning
	 * 
	 * @param action Database connection
	 * @param parent Published data view
	 * @return Lock view
	 */
	public static ReportViewBean lockViewForCloning(DBAction action, ReportViewBean parent, Integer ipPerson) {
		boolean selfConnect = action != null;
		ReportViewBean result = null;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			
			// =====
			// Create a record with the same text values as the specified view,
			// save it as LOCKED
			// =====
			GregorianCalendar lDateTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));// creation and last-modified date-time
			// The lock is a copy of the parent, marked LOCKED and LOCK_CLONING and linked through
			// parentViewId. This is how selectChildViews finds it.
			ReportViewBean child = parent.duplicate();
			child.setViewId(SeqManager.getNextObjectiveId(action));
			child.setViewStatusCode("LOCKED");
			child.setViewTypeCode(LOCK_CLONING);
			
			child.setViewId(SeqManager.getNextObjectiveId(action));
			child.setCreationDate(i4DateTime.getAsSQLDate(lDateTime));
			
			child.setIpCreator(ipPerson);
			child.setIpLastModifier(ipPerson);
			child.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(lDateTime));
			child.setLastModifiedDate(i4DateTime.getAsSQLDate(lDateTime));
			child.setLastModifiedTime(i4DateTime.getTimeInSeconds(lDateTime));
			child.setParentViewId(parent.getViewId());
			rvm.insertReportView(action, child);

			// This commits even on a caller's connection, so the caller's pending work is
			// committed with the lock.
			action.commit();
			
			result = child;
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlock the data view after attempting to edit its structure.
	 * 
	 * @param action Database connection
	 * @param rvb    Lock view
	 * @return Whether the task was successful
	 */
	public static boolean unlockViewForCloning(DBAction action, ReportViewBean rvb) {
		boolean selfConnect = action != null;
		int result = 0;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			
			if (rvb != null) {
				// True only when at least one row is deleted. A null rvb returns false without
				// touching the database.
				result = rvm.deleteReportView(action, rvb);
			}
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result > 0;
	}
	
	/**
	 * Retrieve the view cloning lock if it exists
	 * 
	 * @param action			DB connection
	 * @param viewId			View primary key
	 * @return View cloning lock, if it exists
	 */
	public static ReportViewBean getViewCloningLock(DBAction action, Integer viewId) {
		boolean selfConnect = action != null;
		ReportViewBean result = null;
		try {
			if (!selfConnect) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			List<ReportViewBean> children = rvm.selectChildViews(action, viewId, LOCK_CLONING);
			if (children != null && children.size() > 0) {
				// If several locks exist, only the first one returned is used.
				result = children.get(0);
			}
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (!selfConnect && action != null) {
				try {
					action.disconnect();
				} catch (Exception iE) {
					logger.error(iE, iE);
				}
			}
		}
		return result;
	}

	// ======
	// Composite views
	// ======

	/**
	 * Create a simple multi-datatable view
	 * 
	 * @param sourceId  View data source
	 * @param sb        User session data
	 * @return View
	 * @throws Exception
	 */
	public static ReportViewBean createSimpleMultiView(Integer sourceId, SessionBean sb) throws Exception {
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewName("New View");
		rvb.setViewDescription("New View");
		rvb.setBusinessDescription("New View");
		rvb.setSourceId(sourceId);
		rvb.setViewStatusCode("DRAFT");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("DRAGANDDROP");
		rvb.setResultBuildCode("OPTIMISE");
		ensureGeneralCategory(rvb);

		MIForm mif = new MIForm();
		mif.setRvb(rvb);
		mif.setIpPerson(sb.getPrsnBean().getIpPerson());
		// Passing null lets saveView handle the connection. Any returned errors are thrown as
		// ActionErrorsException.
		ActionErrors errors = saveView(null, mif, sb, false, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		return rvb;
	}

	/**
	 * Create a simple composite view
	 * 
	 * @param sourceBean Data source
	 * @param sb         User session data
	 * @return Composite view
	 * @throws Exception
	 */
	public static ReportViewBean createSimpleCompositeView(ReportViewSourceBean sourceBean, SessionBean sb)
			throws Exception {
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewName("New View");
		rvb.setViewDescription("New View");
		rvb.setBusinessDescription("New View");
		rvb.setSourceId(sourceBean.getSourceId());
		rvb.setViewStatusCode("DRAFT");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("COMPOSITE");
		ensureGeneralCategory(rvb);

		// Composite views also get a default schedule in the source's local timezone, the session
		// orgs, and the source registered in the form.
		ScheduleWrapperBean swb = ScheduleWrapperBean.createDefault(sourceBean.getLocalTimezoneCode());
		
		MIForm mif = new MIForm();
		mif.setRvb(rvb);
		mif.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
		mif.setIpOrg(sb.getPersonSearchIpOrg());
		mif.setIpPerson(sb.getPrsnBean().getIpPerson());
		mif.setSwb(swb);
		mif.getDataSourceList().put(sourceBean.getSourceId(), sourceBean);
		ActionErrors errors = saveView(null, mif, sb, false, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		return rvb;
	}
		
	/**
	 * Create a view around the specified data source table
	 *
	 * @param tableName 			 Data source table name
	 * @param viewDescription  View description
	 * @param viewBusiness     View business description
	 * @param sourceId 			   Data source primary key
	 * @param sb               User session data
	 * @throws Exception
	 */
	public static ReportViewBean createSimpleView(String tableName, String viewDescription, String viewBusiness, Integer sourceId,
			SessionBean sb) throws Exception {
		// loadColumns must fill TABLE_SCHEM, TABLE_TYPE, COLUMN_INFO (column to a JDBC type code
		// as text) and COLUMN_TYPE_INFO (column to type name).
		HashMap<String, Object> persData = new HashMap<String, Object>();
		persData.put("TABLE_NAME", tableName);
		MIViewProcess.loadColumns(persData, sourceId, tableName);
		
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewName("New View");
		rvb.setViewDescription(viewDescription);
		rvb.setBusinessDescription(viewBusiness);
		rvb.setSourceId(sourceId);
		// Unlike the other creators, this view starts OPEN, not DRAFT.
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("DRAGANDDROP");
		ensureGeneralCategory(rvb);

		MIForm mif = new MIForm();
		mif.setRvb(rvb);
		mif.setIpPerson(sb.getPrsnBean().getIpPerson());
		// The parent is saved first so that the child element below can point to it through
		// parentViewId.
		ActionErrors errors = MIViewProcess.saveView(null, mif, sb, false, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}

		ViewElementWrapperBean vewb = new ViewElementWrapperBean();
		ReportViewBean rvb2 = new ReportViewBean();
		rvb2.setParentViewId(rvb.getViewId());// parent view
		rvb2.setViewDescription(tableName);
		rvb2.setSourceId(sourceId);
		rvb2.setViewStatusCode("OPEN");// open for development
		rvb2.setViewTypeCode("CHILDELEMENT");// child element type
		
		// This also records the raw schema and table name on the wrapper.
		String btname = buildQuotedTableName(sourceId, (String) persData.get("TABLE_SCHEM"), (String) persData.get("TABLE_NAME"), vewb);

		rvb2.setViewName(btname);

		vewb.setTableType((String) persData.get("TABLE_TYPE"));

		vewb.setReportView(rvb2);				

		IntegerHolder ih = new IntegerHolder(null);
		ActionErrors errors2 = MIViewProcess.retrieveViewID(ih);
		if (errors2 != null) {
			throw new ActionErrorsException(errors2);
		}

		rvb2.setViewId(ih.integerValue());
		
		Map<String, String> columnMap = (HashMap<String, String>) persData.get("COLUMN_INFO");
		Map<String, String> columnMap2 = (HashMap<String, String>) persData.get("COLUMN_TYPE_INFO");

		for (String name : columnMap.keySet()) {
			// A non-numeric type code throws NumberFormatException here.
			int dataType = Integer.parseInt(columnMap.get(name));
			String dataTypeName = columnMap2.get(name);
			vewb.getAvailableFields().put(name, MIReportProcess.getColumnType(dataType, sourceId, dataTypeName));

			ReportFieldTemplateBean rftb = new ReportFieldTemplateBean();
			rftb.setShortDescription(name);
			rftb.setColumnName(name);
			vewb.getReportFieldTemplateNameMap().put(rftb.getColumnName(), rftb);
		}

		MIForm aForm = new MIForm();
		aForm.setRvb(rvb);
		// The element is keyed by the raw table name, not the quoted one.
		aForm.getViewElements().put(tableName, vewb);
		aForm.setAvailableTables(persData);//all the columns information
		MIViewProcess.saveViewElements(aForm, sb);

		// =====
		// Create the view fields
		// =====
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer, ReportFieldTemplateBean>();
		// Each template gets a category, OPEN status, a fresh id and a random UUID. The map is
		// keyed by that new id.
		List<ReportFieldTemplateBean> tempList = copyDragAndDropFieldTemplates(aForm.getRvb(), aForm.getViewElements());
		for (ReportFieldTemplateBean rftb : tempList) {
			applyFieldCategory(rftb, rvb);// compulsory field category information
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		
		aForm.setTemplateMap(templateMap);
		MIViewProcess.saveViewFields(null, aForm);
		
		return rvb;
	}
	
	/**
	 * Build the quoted table name and set the schema and table name in the element wrapper
	 * 
	 * @param sourceId
	 * @param tableSchema
	 * @param tableName
	 * @param vewb
	 * @return Quoted table name, or an empty string if there is none
	 */
	private static String buildQuotedTableName(Integer sourceId, String tableSchema, String tableName, ViewElementWrapperBean vewb) {
		String b1;
		String b2;
		String quoteString = MIReportProcess.getIdentifierQuoteString(sourceId);
		b1 = quoteString;
		b2 = quoteString;
		// A two-character quote string is split into an opening and a closing mark, so "[]" quotes
		// a name as [name]. Any other length is used on both sides. An empty string leaves names
		// unquoted.
		if (quoteString.length() == 2) {
			b1 = quoteString.substring(0, 1);
			b2 = quoteString.substring(1, 2);
		}
		
		//=====
		// Build the table name
		//=====
		String s1 = "";
		String s2 = "";
		if (vewb != null) {
			vewb.setTableSchema(tableSchema);
		}
		if (tableSchema != null && tableSchema.trim().length() != 0) {
			s1 = b1 + tableSchema + b2;
		}
		if (vewb != null) {
			vewb.setTableName(tableName);
		}
		// A null or blank table name gives an empty string.
		if (tableName != null && tableName.trim().length() != 0) {
			s2 = b1 + tableName + b2;
		}
		String fullName;
		if (s1.trim().length() != 0) {
			fullName = s1 + "." + s2;
		} else {
			fullName = s2;
		}
		return s2;
	}
	
}
