package com.brinorix.mi.process;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.charting.BrushingFilterArgument;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Static helpers that save dashboard associations between two reports of the current tab: drill
 * filters, sliders, brushing and filter links. Selections come from the form's drill map, where
 * most values read "TYPE|id". A missing or zero id means nothing was chosen.
 */
public class DashboardProcess {

	private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

	static private void saveDrillChildFilter(DBAction dbAction, MIForm theForm, 
			ReportAssociateBean raBean) throws Exception {
		ReportAssociateFieldBean raField = (ReportAssociateFieldBean) raBean.
			getReportAssociateFields().get(0);
		Integer parentFieldId = raField.getParentFieldId();
		Integer childFilterId = null;
		try {
			// The value is a plain field id, e.g. "15". A missing key makes Integer.valueOf(null)
			// throw; that is swallowed and leaves the id null.
			childFilterId = Integer.valueOf((String)theForm.getDashChildDrillMap().
				get("DRILL|" + parentFieldId + "|DRILLDOWN|CHILDFIELD"));
		} catch (Exception e) {}
		ReportAssociateManager theManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		// No child field, or zero, removes the association and all of its field rows.
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			deleteAssociation(dbAction, raBean);
			return;
		}
		raField.setChildFilterId(childFilterId);
		// Only the first field row of the association survives. All existing rows are removed and
		// that one is reinserted with the new child filter, so the association ends with exactly
		// one row.
		raFieldManager.deleteReportAssociateFields(dbAction, raBean.getAssociationId());
		raFieldManager.insertReportAssociateField(dbAction, raField);
	}

	/**
	 * Removes the association and every field row under it, both through the same DBAction.
	 */
	static private void deleteAssociation(DBAction dbAction, ReportAssociateBean raBean) 
		throws Exception {
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		raManager.deleteReportAssociate(dbAction, raBean.getAssociationId());
		raFieldManager.deleteReportAssociateFields(dbAction, raBean.getAssociationId());
	}

	static private void createDrillFilters(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId, Integer parentFieldId) throws Exception {
		ReportFilterManager theFilterManager = new ReportFilterManager();
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		DashboardTabForm tabForm = theForm.getCurrentTab();
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		// The parent field must be present on the parent report. A missing field throws a
		// NullPointerException when its template id is read.
		ReportFieldBean reportField = (ReportFieldBean)parentWrapper.getFields().get(parentFieldId);
		ReportFieldTemplateBean reportFieldTemplate = (ReportFieldTemplateBean)parentWrapper.
			getReportFieldTemplates().get(reportField.getFieldTemplateId());

		ArrayList<ReportAssociateFieldBean> theDrillFields = new ArrayList<ReportAssociateFieldBean>();
		ReportFilterBean childFilter;
		String childFilterType = null; 
		Integer childFilterId = null;
		// Walks the parent field's template chain one hierarchy level at a time until a template
		// has no child (null or zero). The last template gets no drill field: for templates A→B→C
		// where C has no child, only the levels of A and B are read and stored.
		while (reportFieldTemplate != null && reportFieldTemplate.getChildFieldTemplateId() != null && 
				! Const.ZERO.equals(reportFieldTemplate.getChildFieldTemplateId())) {
			childFilterType = null;
			childFilterId = null;
			try {
				// stored value has the form TYPE|id
				String childFilterKey = (String)theForm.getDashChildDrillMap().get("DRILL|"+
						parentFieldId+"|DRILLFILTER|"+reportFieldTemplate.getHierarchyLevel()+
						"|CHILDFILTER");
				// A value of "TEMPLATE|42" gives sepIndex 8, type "TEMPLATE" and id 42. A missing
				// key or a value without '|' throws inside the try and leaves the id null, which
				// the next check treats as no selection.
				int sepIndex = childFilterKey.indexOf('|');
				childFilterType = childFilterKey.substring(0, sepIndex);
				childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
			} catch (Exception e){}
			// A missing or zero selection at any level returns before the association row is
			// written. Filters already inserted for earlier levels in this call stay inserted.
			if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
				return;
			}
			childFilter = null;
			if ("FILTER".equals(childFilterType)) {
				childFilter = childWrapper.getPromptFilter(childFilterId);
				if (childFilter == null) {
					childFilter = (ReportFilterBean)childWrapper.getDashFilters().get(childFilterId);
				}
			} else if ("TEMPLATE".equals(childFilterType)) {
				childFilter = findPromptFilter(childWrapper, (Integer)childFilterId, "EQUAL");
			} 
			// Only a TEMPLATE selection may create a new filter. A FILTER id that matches neither
			// a prompt nor a dashboard filter, or any other type, throws.
			if (childFilter == null) {
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(childReportId);
				childFilter.setColumnOperator("EQUAL");
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(childFilterType)) {
					childFilter.setFieldTemplateId(childFilterId);
				} else {
					throw new Exception("Error - filter unavailable");
				}
				theFilterManager.insertReportFilter(dbAction, childFilter);
				childFilter.resetEBChangeStat();
				// The new filter is cached under its id so that a later FILTER lookup on this
				// child report finds it.
				childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}
			ReportAssociateFieldBean theDrillField = new ReportAssociateFieldBean();
			theDrillField.setParentFieldId(parentFieldId);
			theDrillField.setChildFilterId(childFilter.getFilterId());
			theDrillField.setHierarchyLevel(reportFieldTemplate.getHierarchyLevel());
			theDrillFields.add(theDrillField);
			reportFieldTemplate = (ReportFieldTemplateBean)parentWrapper.getReportFieldTemplates().
				get(reportFieldTemplate.getChildFieldTemplateId());
		}
		// The association is inserted only after every level has resolved. Each collected field
		// row then gets the new association id before its own insert, so the rows written here
		// only point to an association that exists.
		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("DRILLFILTER");
		raBean.setHyperlinkFieldId(parentFieldId);
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);
		for (ReportAssociateFieldBean reportAssociateField : theDrillFields) {
			reportAssociateField.setAssociationId(raBean.getAssociationId());
			raFieldManager.insertReportAssociateField(dbAction, reportAssociateField);
		}
	}

	static private void saveSliderFilter(DBAction dbAction, MIForm theForm, 
			ReportAssociateBean raBean) throws Exception {
		ReportFilterManager theFilterManager = new ReportFilterManager();
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		Integer parentReportId = raBean.getParentReportId();
		Integer childReportId = raBean.getChildReportId();
		DashboardTabForm tabForm = theForm.getCurrentTab();
		List theFields = raBean.getReportAssociateFields();
		// The previous slider row is deleted before the new selection is read. If no selection is
		// found below, the association is left without a field row.
		if (theFields.size() > 0) {
			ReportAssociateFieldBean deleteField = (ReportAssociateFieldBean) theFields.get(0);
			raFieldManager.deleteReportAssociateField(dbAction, deleteField);
		}
		ReportFilterBean childFilter;
		String childFilterType = null; 
		Integer childFilterId = null;
		childFilter = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("SLIDER|"+
					"sliderCHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = (ReportFilterBean)childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			// Sliders match on BETWEEN, both when reusing a prompt filter and when creating a new
			// one.
			childFilter = findPromptFilter(childWrapper, (Integer)childFilterId, "BETWEEN");
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator("BETWEEN");
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theSliderField = new ReportAssociateFieldBean();
		theSliderField.setAssociationId(raBean.getAssociationId());
		// Slider associations have no parent field, so -1 is stored in its place.
		theSliderField.setParentFieldId(-1);
		theSliderField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theSliderField);
	}

	static private void updateDrillFilters(DBAction dbAction, MIForm theForm, 
			ReportAssociateBean raBean) throws Exception {
		ReportFilterManager theFilterManager = new ReportFilterManager();
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		DashboardTabForm tabForm = theForm.getCurrentTab();
		Integer parentReportId = raBean.getParentReportId();
		Integer childReportId = raBean.getChildReportId();
		// The parent field comes from the first existing field row, so the association must have
		// at least one; get(0) on an empty list throws.
		Integer parentFieldId = ((ReportAssociateFieldBean) raBean.getReportAssociateFields().get(0)).
			getParentFieldId();
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		ReportFieldBean reportField = (ReportFieldBean)parentWrapper.getFields().get(parentFieldId);
		ReportFieldTemplateBean reportFieldTemplate = (ReportFieldTemplateBean)parentWrapper.
			getReportFieldTemplates().get(reportField.getFieldTemplateId());

		ArrayList<ReportAssociateFieldBean> theDrillFields = new ArrayList<ReportAssociateFieldBean>();
		ReportFilterBean childFilter = null;
		String childFilterType = null; 
		Integer childFilterId = null;
		while (reportFieldTemplate != null && reportFieldTemplate.getChildFieldTemplateId() != null && 
				! Const.ZERO.equals(reportFieldTemplate.getChildFieldTemplateId())) {
			childFilterType = null;
			childFilterId = null;
			try {
				String childFilterKey = (String)theForm.getDashChildDrillMap().get("DRILL|"+
						parentFieldId+"|DRILLFILTER|"+reportFieldTemplate.getHierarchyLevel()+
						"|CHILDFILTER");
				int sepIndex = childFilterKey.indexOf('|');
				childFilterType = childFilterKey.substring(0, sepIndex);
				childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
			} catch (Exception e){}
			// a missing level selection removes the whole association
			if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
				deleteAssociation(dbAction, raBean);
				return;
			}
			if ("FILTER".equals(childFilterType)) {
				childFilter = childWrapper.getPromptFilter(childFilterId);
				if (childFilter == null) {
					childFilter = (ReportFilterBean)childWrapper.getDashFilters().get(childFilterId);
				}
			} else if ("TEMPLATE".equals(childFilterType)) {
				childFilter = findPromptFilter(childWrapper, childFilterId, "EQUAL");
			} 
			if (childFilter == null) {
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(childReportId);
				childFilter.setColumnOperator("EQUAL");
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(childFilterType)) {
					childFilter.setFieldTemplateId(childFilterId);
				} else {
					throw new Exception("Error - filter unavailable");
				}
				theFilterManager.insertReportFilter(dbAction, childFilter);
				childFilter.resetEBChangeStat();
				childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}
			ReportAssociateFieldBean theDrillField = new ReportAssociateFieldBean();
			theDrillField.setAssociationId(raBean.getAssociationId());
			theDrillField.setParentFieldId(parentFieldId);
			theDrillField.setChildFilterId(childFilter.getFilterId());
			theDrillField.setHierarchyLevel(reportFieldTemplate.getHierarchyLevel());
			theDrillFields.add(theDrillField);
			reportFieldTemplate = (ReportFieldTemplateBean)parentWrapper.getReportFieldTemplates().
				get(reportFieldTemplate.getChildFieldTemplateId());
		}
		// Old field rows are replaced only after every level has resolved. An early return above
		// deletes the whole association instead, so the rows are not left partly rewritten.
		raFieldManager.deleteReportAssociateFields(dbAction, raBean.getAssociationId());
		for (ReportAssociateFieldBean reportAssociateField : theDrillFields) {
			raFieldManager.insertReportAssociateField(dbAction, reportAssociateField);
		}
	}

	static private void createSliderFilter(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId) throws Exception {
		String childFilterType = null; 
		Integer childFilterId = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("SLIDER|"+
					"sliderCHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		DashboardTabForm tabForm = theForm.getCurrentTab();
		tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		ReportFilterManager theFilterManager = new ReportFilterManager();

		// The association row is written first because the field row below needs its id. A "filter
		// unavailable" exception is thrown after this insert.
		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("SLIDERFILTER");
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);

		ReportFilterBean childFilter = null;
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = (ReportFilterBean)childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			childFilter = findPromptFilter(childWrapper, childFilterId, "BETWEEN");
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator("BETWEEN");
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theSliderField = new ReportAssociateFieldBean();
		theSliderField.setAssociationId(raBean.getAssociationId());
		theSliderField.setParentFieldId(-1);
		theSliderField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theSliderField);
	}

	static private void createBrushingFilter(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId, BrushingFilterArgument brushArgument) throws Exception {
		String childFilterType = null; 
		Integer childFilterId = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("BRUSHING|"+
					brushArgument.getField().getFieldId()+"|CHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		DashboardTabForm tabForm = theForm.getCurrentTab();
		tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		ReportFilterManager theFilterManager = new ReportFilterManager();

		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("BRUSHFILTER");
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);

		ReportFilterBean childFilter = null;
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = (ReportFilterBean)childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			// The brushing argument's operator decides both which prompt filter is reused and the
			// operator of any new filter.
			childFilter = findPromptFilter(childWrapper, childFilterId, brushArgument.getFieldOperator());
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator(brushArgument.getFieldOperator());
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theBrushField = new ReportAssociateFieldBean();
		theBrushField.setAssociationId(raBean.getAssociationId());
		// The brushed field's id is stored as the parent, matching the field id used in the map
		// key above.
		theBrushField.setParentFieldId(brushArgument.getField().getFieldId());
		theBrushField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theBrushField);
	}

	static private void createFilterAssociation(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId, Integer parentFieldId) throws Exception {
		String childFilterType = null; 
		Integer childFilterId = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("FILTER|"+
					parentFieldId+"|CHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		DashboardTabForm tabForm = theForm.getCurrentTab();
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		// The parent id here is a filter id. Dashboard filters are checked before prompt filters,
		// the reverse of the child lookup.
		ReportFilterBean theFilter = (ReportFilterBean)parentWrapper.getDashFilters().get(parentFieldId);
		if (theFilter == null) {
			theFilter = parentWrapper.getPromptFilter(parentFieldId);
		}
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		ReportFilterManager theFilterManager = new ReportFilterManager();

		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("FILTER");
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);

		ReportFilterBean childFilter = null;
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = (ReportFilterBean)childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			// The child copies the parent filter's column operator, so on the TEMPLATE path the
			// parent filter must have been found; a null one throws here.
			childFilter = findPromptFilter(childWrapper, childFilterId, theFilter.getColumnOperator());
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator(theFilter.getColumnOperator());
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theField = new ReportAssociateFieldBean();
		theField.setAssociationId(raBean.getAssociationId());
		theField.setParentFieldId(parentFieldId);
		theField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theField);
	}

};
