package com.brinorix.mi.models;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The access filter types (FILTERREFTYPE codes) of the organisation of the data source being
 * edited, for the page where they are added and removed.
 */
public class AccessFilterTypesSetUpModelSessionImpl {
	private static final Logger log = Logger.getLogger(AccessFilterTypesSetUpModelSessionImpl.class.getName());

	private final Integer sourceId;
	private final List<CustomValue<String>> filterTypes = new ArrayList<CustomValue<String>>();
	private final boolean canEdit;

	/**
	 * @param sessionBean the current session
	 * @param form the form holding the data source being edited
	 */
	public AccessFilterTypesSetUpModelSessionImpl(SessionBean sessionBean, MIForm form) {
		this.sourceId = form.getRvsb() == null ? null : form.getRvsb().getSourceId();
		this.canEdit = sessionBean.getCurrRole().isCRUD("DATASOURCE", "U") || sessionBean.getCurrRole().isCRUD("DATASOURCEADMIN", "U");
		try {
			List<RefCodeUtilBean> codes = OrgCache.getInstance().getOrgRefCodes(form.getIpOrg(), "FILTERREFTYPE");
			if (codes != null) {
				for (RefCodeUtilBean code : codes) {
					filterTypes.add(new CustomValue<String>(code.getValue2(), code.getValue3()));
				}
			}
		} catch (Exception e) {
			log.error("Error loading filter types: " + e, e);
		}
	}

	public Integer getSourceId() {
		return sourceId;
	}

	/**
	 * @return the filter type codes with their descriptions
	 */
	public List<CustomValue<String>> getFilterTypes() {
		return filterTypes;
	}

	public boolean isCanEdit() {
		return canEdit;
	}
}
