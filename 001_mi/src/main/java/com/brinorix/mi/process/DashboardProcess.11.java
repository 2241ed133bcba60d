package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportGroupHelpBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupHelpManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.widgetcanvas.WidgetCanvasUtils;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DashboardProcess
{
	/**
	 * Logging mechanism.
	 */
	private static Category logger = Logger
			.getLogger(DashboardProcess.class.getName());

	/**
	 * Given a tab definition from a dashboard, this method constructs a report
	 * object that common reports processing can use to execute a display for
	 * the dashboard tab. The <code>listItems</code> argument includes the list
	 * of a reports to combine into a total report.
	 * 
	 * @param dashboardForm
	 *            The dashboard form object.
	 * @param listItems
	 *            List of dashboard reports to combine.
	 * @return The constructed base report, or null if a report could not be
	 *         copied.
	 */
	public static ReportWrapperBean buildReportFromTabWithEntities(
			DashboardTabForm dashboardForm, List<ReportGroupEntityBean> listItems)
	{
		ReportWrapperBean currentReport = null;
		ReportWrapperBean baseReport = null;
		boolean b_baseSet = false;
		int rabId = 1;

		// Make a new comparator so that the entites can be sorted. Sort by
		// row, column, then sequence
		Comparator<ReportGroupEntityBean> comp = new Comparator<ReportGroupEntityBean>()
		{

			@Override
			public int compare(ReportGroupEntityBean obj1,
					ReportGroupEntityBean obj2)
			{
				int retval = 0;

				// Rows numbered 0 sort after every nonzero row, so unplaced items come last.
				// Example: rows 0, 2, 1 sort as 1, 2, 0. Ties fall through to row, column, then
				// sequence. All three numbers must be non-null, or unboxing throws.
				if (obj1.getRowNumber().intValue() == 0
						&& obj2.getRowNumber().intValue() != 0)
					retval = 1;
				else if (obj1.getRowNumber().intValue() != 0
						&& obj2.getRowNumber().intValue() == 0)
					retval = -1;

				if (retval == 0)
					retval = obj1.getRowNumber()
							.compareTo(obj2.getRowNumber());
				if (retval == 0)
					retval = obj1.getColumnNumber().compareTo(
							obj2.getColumnNumber());
				if (retval == 0)
					retval = obj1.getSequenceNumber().compareTo(
							obj2.getSequenceNumber());

				return retval;
			}
		};

		ReportWrapperBean tempReport;
		ReportAssociateBean rab;

		// This sorts the caller's list in place.
		Collections.sort(listItems, comp);

		// Loop through all of the items on the tab and get their associated
		// reports and populate the base report's related list.
		for (ReportGroupEntityBean rb : listItems)
		{
			tempReport = dashboardForm.getReportForEntity(rb);

			// This means there was an error or the user
			// does not have permission to the report, just skip
			if (tempReport == null)
				continue;

			try
			{
				currentReport = new ReportWrapperBean();

				// Make a deep copy of the report object, without its result data set filters.
				ReportFilteringSet rfs = tempReport.getReportResultDataSetFilters(); 
				// The filters are detached before cloning so they are not serialized into the
				// copy. Afterwards the original and the copy share the same filter set object.
				tempReport.setReportResultDataSetFilters(null);

				// Clone.
				currentReport = (ReportWrapperBean) SerializationUtils.clone(tempReport);

				// Now re-set the filters on both.
				tempReport.setReportResultDataSetFilters(rfs);
				currentReport.setReportResultDataSetFilters(rfs);
			}
			catch (Exception e)
			{
				logger.error("Error: " + e, e);
				// One failed copy abandons the whole tab, unlike a null report, which is only
				// skipped.
				return null;
			}

			// The first report becomes the base, keeping only the related
			// reports of its own sub queries
			if (!b_baseSet)
			{
				// The first report in sorted order becomes the base. Every later report is
				// attached to it instead of being returned separately.
				baseReport = currentReport;

				// The related reports are rebuilt so they hold only the children named in the
				// sub-query list. A child id missing from the old map is kept with a null value.
				ArrayList subList = baseReport.getSubQueryList();
				HashMap subMap = new HashMap();

				// Link in parent-child related report objects.
				for (int i = 0; i < subList.size(); i++)
				{
					rab = (ReportAssociateBean) subList.get(i);
					subMap.put(rab.getChildReportId(), baseReport
							.getRelatedReports().get(rab.getChildReportId()));
				}

				// Assign new parent-child related report objects.
				baseReport.setRabList(subList);
				baseReport.setRelatedReports(subMap);

				b_baseSet = true;
			}

			else
			{
				// Otherwise, add the report to the base report's related
				// reports and link it with a co-display association
				// placed below.
				baseReport.getRelatedReports().put(
						currentReport.getReportHeader().getReportId(),
						currentReport);

				rab = new ReportAssociateBean();
				// Ids start at 1 and count only non-base reports, so sort order follows tab order.
				// Example: four reports give the base plus associations 1, 2 and 3.
				rab.setAssociationId(new Integer(rabId++));
				rab.setChildReportId(currentReport.getReportHeader()
						.getReportId());
				rab.setRltshpTypeCode("CODISPLAY");
				rab.setSortOrder(rab.getAssociationId());
				rab.setPlacementCode("BELOW");
				// Co-display associations are added to the list set from the sub-query list, after
				// its entries.
				baseReport.getRabList().add(rab);
			}

			logger.debug("Number of related reports: "
					+ baseReport.getRelatedReports().size());
		}

		// This is null when the list is empty or every entity was skipped.
		return baseReport;
	}

	/**
	 * Same as buildReportFromTabWithEntities, but the entities come from the form's current
	 * subtab, or from the whole tab when there are no subtabs. Reports that cannot be exported to
	 * filetype are left out.
	 */
	public static ReportWrapperBean buildReportFromTab(
			DashboardTabForm dashboardForm, String filetype)
	{
		ReportWrapperBean currentReport = null;
		ReportWrapperBean baseReport = null;
		boolean b_baseSet = false;
		int rabId = 1;

		// Make a new comparator so that the entites can be sorted. Sort by
		// row, column, then sequence
		Comparator<ReportGroupEntityBean> comp = new Comparator<ReportGroupEntityBean>()
		{

			@Override
			public int compare(ReportGroupEntityBean obj1,
					ReportGroupEntityBean obj2)
			{
				int retval = 0;

				if (obj1.getRowNumber().intValue() == 0
						&& obj2.getRowNumber().intValue() != 0)
					retval = 1;
				else if (obj1.getRowNumber().intValue() != 0
						&& obj2.getRowNumber().intValue() == 0)
					retval = -1;

				if (retval == 0)
					retval = obj1.getRowNumber()
							.compareTo(obj2.getRowNumber());
				if (retval == 0)
					retval = obj1.getColumnNumber().compareTo(
							obj2.getColumnNumber());
				if (retval == 0)
					retval = obj1.getSequenceNumber().compareTo(
							obj2.getSequenceNumber());

				return retval;
			}
		};

		ReportWrapperBean tempReport;
		ReportAssociateBean rab;

		List<ReportGroupEntityBean> entities;
		if (dashboardForm.isSubtabs())
		{
			entities = dashboardForm.getEntityList(dashboardForm
					.getCurrentSubtabId());
		}
		else
		{
			entities = dashboardForm.getEntityList();
		}

		// This sorts the list returned by the form in place.
		Collections.sort(entities, comp);

		// Loop through all of the items on the tab and get their associated
		// reports and populate the base report's related list.
		for (ReportGroupEntityBean rb : entities)
		{
			tempReport = dashboardForm.getReportForEntity(rb);

			// This means there was an error or the user
			// does not have permission to the report, just skip
			if (tempReport == null)
				continue;

			// Skip reports that cannot be exported to the requested file
			// type; widget canvas reports are never exported to doc
			if ("doc".equals(filetype)
					&& WidgetCanvasUtils
							.isReportWidgetCanvasEnabledForReport(tempReport)
					|| "doc".equals(filetype)
					&& !tempReport.canBeExportedToDoc()
					|| "xls".equals(filetype)
					&& !tempReport.canBeExportedToXls()
					|| "pdf".equals(filetype)
					&& !tempReport.canBeExportedToPdf())
			{
				continue;
			}

			try
			{
				currentReport = new ReportWrapperBean();

				// Make a deep copy of the report object, without its
				// result data set filters.
				ReportFilteringSet rfs = tempReport
						.getReportResultDataSetFilters();
				tempReport.setReportResultDataSetFilters(null);

				// Clone.
				currentReport = (ReportWrapperBean) SerializationUtils
						.clone(tempReport);

				// Now re-set the filters on both.
				tempReport.setReportResultDataSetFilters(rfs);
				currentReport.setReportResultDataSetFilters(rfs);
			}
			catch (Exception e)
			{
				logger.error("Error: " + e, e);
				// Returns null on any copy failure, as the entity variant does.
				return null;
			}

			// The first report becomes the base, keeping only the related
			// reports of its own sub queries
			if (!b_baseSet)
			{
				baseReport = currentReport;

				ArrayList subList = baseReport.getSubQueryList();
				HashMap subMap = new HashMap();

				// Link in parent-child related report objects.
				for (int i = 0; i < subList.size(); i++)
				{
					rab = (ReportAssociateBean) subList.get(i);
					subMap.put(rab.getChildReportId(), baseReport
							.getRelatedReports().get(rab.getChildReportId()));
				}

				// Assign new parent-child related report objects.
				baseReport.setRabList(subList);
				baseReport.setRelatedReports(subMap);

				b_baseSet = true;
			}

			else
			{
				// Otherwise, add the report to the base report's related
				// reports and link it with a co-display association
				// placed below.
				baseReport.getRelatedReports().put(
						currentReport.getReportHeader().getReportId(),
						currentReport);

				rab = new ReportAssociateBean();
				rab.setAssociationId(new Integer(rabId++));
				rab.setChildReportId(currentReport.getReportHeader()
						.getReportId());
				rab.setRltshpTypeCode("CODISPLAY");
				rab.setSortOrder(rab.getAssociationId());
				rab.setPlacementCode("BELOW");
				baseReport.getRabList().add(rab);
			}

			logger.debug("Number of related reports: "
					+ baseReport.getRelatedReports().size());
		}

		return baseReport;
	}

	/**
	 * Returns the help records of the current person, or null on failure.
	 */
	public static ArrayList<ReportGroupHelpBean> getHelpsSeen(
			SessionBean sessionBean)
	{
		ArrayList<ReportGroupHelpBean> helps = null;

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering getHelpsSeen()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			// Make the call to the IB layer.
			ReportGroupHelpManager manager = new ReportGroupHelpManager();
			helps = manager.selectReportGroupHelpsForUser(ibAccess, sessionBean
					.getPrsnBean().getIpPerson());
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return null;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("getHelpsSeen() completed successfully");

		return helps;

	}

	/**
	 * Records that the current person has seen a help, with the given status. Returns null on
	 * success, or save errors on failure.
	 */
	public static ActionErrors markHelpSeen(String helpId, String typeCode,
			SessionBean sessionBean, String status)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering markHelpSeen()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			// Make the call to the IB layer.
			ReportGroupHelpManager manager = new ReportGroupHelpManager();
			ReportGroupHelpBean bean = new ReportGroupHelpBean();
			bean.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
			bean.setHelpId(helpId);
			bean.setHelpTypeCode(typeCode);
			bean.setYFVersion("7.2");
			// The shown date is the time of this call.
			bean.setShownDate(new Timestamp((new java.util.Date()).getTime()));
			bean.setStatus(status);
			// Lookup and write use the same bean, so each person and help is recorded once and
			// updated on later calls.
			if (manager.selectReportGroupHelp(ibAccess, bean) == null)
			{
				manager.insertReportGroupHelp(ibAccess, bean);
			}
			else
			{
				manager.updateReportGroupHelp(ibAccess, bean);
			}

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("markHelpSeen() completed successfully");

		return null;

	}

	/**
	 * Writes each changed format of the group and returns null on success, or save errors on
	 * failure.
	 */
	public static ActionErrors saveGroupFormats(DashboardTabForm form)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering saveGroupFormats()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			// Make the call to the IB layer.
			ReportGroupFormatManager manager = new ReportGroupFormatManager();

			ReportGroupFormatBean formatBean;
			for (int i = 0; i < form.getFormatList().size(); i++)
			{
				formatBean = form.getFormatList().get(i);
				// Change status 1 updates, 2 inserts and 3 deletes. Any other value is left
				// untouched. Deleted entries are not reset, since the list is replaced below.
				switch (formatBean.getEBChangeStat())
				{
					case 1:
						manager.updateReportGroupFormat(ibAccess, formatBean);
						formatBean.resetEBChangeStat();
						break;
					case 2:
						manager.insertReportGroupFormat(ibAccess, formatBean);
						formatBean.resetEBChangeStat();
						break;
					case 3:
						manager.deleteReportGroupFormat(ibAccess, formatBean);
						break;

				}
			}

			// The form's list is reloaded from the database, so deleted entries drop out of it.
			form.setFormatList(manager.selectReportGroupFormats(ibAccess, form
					.getRgb().getGroupId()));

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveGroupFormats() completed successfully");

		return null;

	}

	/**
	 * Replaces the form's format list with the group's stored formats. Returns load errors on
	 * failure.
	 */
	public static ActionErrors reloadGroupFormats(DashboardTabForm form)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering reloadGroupFormats()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			form.setFormatList((new ReportGroupFormatManager())
					.selectReportGroupFormats(ibAccess, form.getRgb()
							.getGroupId()));
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("reloadGroupFormats() completed successfully");

		return null;

	}

	/**
	 * Loads the master link association of a dashboard group.
	 */
	public static ReportAssociateBean loadSSLinkMaster(Integer groupId,
			DBAction ibAccess) throws ActionErrorsException
	{
		ReportAssociateBean bean = null;

		boolean externalAccessObject = (ibAccess != null);

		logger.debug("Entering loadSSLinkMaster()");

		try
		{
			// If we're not given an ibObj, create a new one.
			if (!externalAccessObject)
			{
				// Create new IBAccess objects.
				ibAccess = new DBAction();
			}

			// Make the call to the IB layer.
			ReportAssociateManager manager = new ReportAssociateManager();

			bean = new ReportAssociateBean();

			// A null result means the group has no master. setupSSLinkMaster relies on this to
			// decide between insert and update.
			bean = manager.selectSSDashboardMasterAssociate(ibAccess, groupId);

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			// Any failure is rethrown as a load error, not returned.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (!externalAccessObject && (ibAccess != null))
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

		}

		logger.debug("loadSSLinkMaster() completed successfully");

		return bean;
	}

	/**
	 * Loads the link association between a parent and a child report of a
	 * dashboard group.
	 */
	public static ReportAssociateBean loadSSLink(Integer groupId,
			Integer childReportId, Integer parentId, DBAction ibAccess)
			throws ActionErrorsException
	{
		ReportAssociateBean bean = null;

		// When the caller supplies an access object, it is neither created nor disconnected here.
		// The caller owns it. Otherwise one is opened and closed in finally.
		boolean externalAccessObject = (ibAccess != null);

		logger.debug("Entering loadSSLink()");

		try
		{
			// If we're not given an ibObj, create a new one.
			if (!externalAccessObject)
			{
				// Create new IBAccess objects.
				ibAccess = new DBAction();
			}

			// Make the call to the IB layer.
			ReportAssociateManager manager = new ReportAssociateManager();

			ReportAssociateBean crit = new ReportAssociateBean();
			crit.setRltshpTypeCode("LINKEDSERIESSEL");
			crit.setPlacementCode("REPORTLINK");
			crit.setReportGroupId(groupId);
			crit.setChildReportId(childReportId);
			crit.setParentReportId(parentId);

			bean = manager.selectReportAssociate(ibAccess, crit);

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (!externalAccessObject && (ibAccess != null))
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

		}

		logger.debug("loadSSLink() completed successfully");

		return bean;
	}

	/**
	 * Returns the field mappings of the parent-child link, or null when no such link exists. Any
	 * failure is rethrown as a load error.
	 */
	public static ArrayList<ReportAssociateFieldBean> loadSSLinks(
			Integer groupId, Integer childReportId, Integer parentId,
			DBAction ibAccess) throws ActionErrorsException
	{
		ArrayList<ReportAssociateFieldBean> fields = null;

		boolean externalAccessObject = (ibAccess != null);

		logger.debug("Entering loadSSLinks()");

		try
		{
			// If we're not given an ibObj, create a new one.
			if (!externalAccessObject)
			{
				// Create new IBAccess objects.
				ibAccess = new DBAction();
			}

			// Make the call to the IB layer.
			ReportAssociateFieldManager manager = new ReportAssociateFieldManager();

			ReportAssociateBean association = loadSSLink(groupId,
					childReportId, parentId, ibAccess);

			// The finally block still disconnects a locally created access object on this early
			// return.
			if (association == null)
				return null;

			fields = manager.selectFieldsByAssociation(ibAccess,
					association.getAssociationId());

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (!externalAccessObject && (ibAccess != null))
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

		}

		logger.debug("loadSSLinks() completed successfully");

		return fields;
	}

	/**
	 * Replaces the field mappings of the link between parentId and childReportId in the group,
	 * creating the link first if none exists. Keys of fields are parent field ids and values are
	 * child filter ids, both numeric strings. Example: {"12":"34","13":""} stores one mapping,
	 * parent field 12 to child filter 34.
	 */
	public static ActionErrors saveSSLinks(Integer groupId,
			Integer childReportId, Integer parentId,
			HashMap<String, String> fields)
	{
		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering saveSSLinks()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();
			ReportAssociateFieldBean rafb = null;
			ReportAssociateManager manager = new ReportAssociateManager();
			ReportAssociateFieldManager rafManager = new ReportAssociateFieldManager();

			boolean newLink = false;

			// The method's own access object is passed in, so loadSSLink neither creates nor
			// disconnects one.
			ReportAssociateBean assoc = loadSSLink(groupId, childReportId,
					parentId, ibAccess);

			if (assoc == null)
			{
				newLink = true;
				assoc = new ReportAssociateBean();
				assoc.setAssociationId(SeqManager
						.getNextObjectiveId(ibAccess));
				assoc.setRltshpTypeCode("LINKEDSERIESSEL");
				assoc.setPlacementCode("REPORTLINK");
				assoc.setReportGroupId(groupId);
				assoc.setChildReportId(childReportId);
				assoc.setParentReportId(parentId);
				manager.insertReportAssociate(ibAccess, assoc);
			}

			// An existing link's mappings are deleted before the new ones are inserted, so the
			// result is a replacement, not a merge.
			if (!newLink)
				rafManager.deleteReportAssociateFields(ibAccess,
						assoc.getAssociationId());

			for (String field : fields.keySet())
			{

				// Blank or null values are skipped rather than stored.
				if (fields.get(field) == null
						|| fields.get(field).length() == 0)
					continue;

				rafb = new ReportAssociateFieldBean();
				rafb.setAssociationId(assoc.getAssociationId());
				// A non-numeric key or value throws here and fails the whole save before the
				// commit.
				rafb.setChildFilterId(Integer.parseInt(fields.get(field)));
				rafb.setParentFieldId(Integer.parseInt(field));
				rafManager.insertReportAssociateField(ibAccess, rafb);

			}

			// Commit changes and end transaction.
			ibAccess.commit();

			// Remove the outdated Dashboard Definition from the cache.
			DashboardDefinitionCache cache = DashboardDefinitionCache
					.getInstance();
			// The cached definition is evicted only after a successful commit. On failure it stays
			// cached.
			cache.removeDashboardDefinition(groupId);

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveSSLinks() completed successfully");

		return null;

	}

	/**
	 * Removes all linked-series-selection associations of the group and their field mappings.
	 */
	public static ActionErrors clearSSLinks(Integer groupId)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering clearSSLinks()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();
			ReportAssociateManager manager = new ReportAssociateManager();
			ReportAssociateFieldManager fieldManager = new ReportAssociateFieldManager();

			ArrayList<ReportAssociateBean> associations = manager
					.selectSSDashboardAssociates(ibAccess, groupId);

			ArrayList<Integer> toBeDeleted = new ArrayList<Integer>();

			for (ReportAssociateBean association : associations)
			{

				// Every LINKEDSERIESSEL association of the group is deleted, whatever its
				// placement, including the master. Field rows are removed only for REPORTLINK
				// links.
				if ("LINKEDSERIESSEL".equals(association.getRltshpTypeCode()))
				{
					if ("REPORTLINK".equals(association.getPlacementCode()))
					{
						toBeDeleted.add(association.getAssociationId());
					}
					manager.deleteReportAssociate(ibAccess,
							association.getAssociationId());
				}

			}

			// Field rows are deleted after their associations, in the same transaction.
			for (Integer id : toBeDeleted)
			{
				fieldManager.deleteReportAssociateFields(ibAccess, id);
			}

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("clearSSLinks() completed successfully");

		return null;

	}

	/**
	 * Creates or updates the single master link association of a group.
	 */
	public static ActionErrors setupSSLinkMaster(Integer groupId,
			Integer parentId, Integer hyperlinkFieldId)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering setupSSLinkMaster()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();
			ReportAssociateManager manager = new ReportAssociateManager();
			ReportAssociateBean master = new ReportAssociateBean();

			boolean newMaster = false;

			// The method's own access object is passed in, so the load does not disconnect it
			// before the write.
			master = loadSSLinkMaster(groupId, ibAccess);

			if (master == null)
			{
				newMaster = true;
				master = new ReportAssociateBean();
			}

			// The master row is marked by child report 0, sort order 0 and placement MASTER.
			master.setChildReportId(0);
			master.setRltshpTypeCode("LINKEDSERIESSEL");
			master.setSortOrder(0);
			master.setPlacementCode("MASTER");
			master.setParentReportId(parentId);
			master.setReportGroupId(groupId);
			master.setHyperlinkFieldId(hyperlinkFieldId);

			if (newMaster)
			{
				// A new id is drawn only when inserting. An update keeps the id of the loaded
				// master.
				master.setAssociationId(SeqManager
						.getNextObjectiveId(ibAccess));
				manager.insertReportAssociate(ibAccess, master);
			}
			else
			{
				manager.updateReportAssociate(ibAccess, master);
			}

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("setupSSLinkMaster() completed successfully");

		return null;

	}
}
