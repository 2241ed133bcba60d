package com.brinorix.web.form;

import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.RefCodeUtilBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * Form of the screens that add a reference code (such as a view category) and assign field
 * categories: the code being entered (ref, with its short and long description), the codes listed
 * (refList), the code last created (refCodeKey), the organisation and the categories chosen
 * (columnListIn, code to reference code).
 */
public class RefCodeForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private OrgReferenceCodeDescBean ref = null;
	private ArrayList refList = new ArrayList();
	private String refCodeKey = null;
	private Integer ipOrg = null;
	private Map<String, RefCodeUtilBean> columnListIn = new HashMap<String, RefCodeUtilBean>();

	public RefCodeForm() {
	}

	/**
	 * @return the code being entered; a new empty one when none is set, so that its descriptions can
	 *         be filled in from the request
	 */
	public OrgReferenceCodeDescBean getRef() {
		if (ref == null) {
			ref = new OrgReferenceCodeDescBean();
		}
		return ref;
	}

	public void setRef(OrgReferenceCodeDescBean ref) {
		this.ref = ref;
	}

	public ArrayList getRefList() {
		return refList;
	}

	public void setRefList(ArrayList refList) {
		this.refList = refList;
	}

	public String getRefCodeKey() {
		return refCodeKey;
	}

	public void setRefCodeKey(String refCodeKey) {
		this.refCodeKey = refCodeKey;
	}

	public Integer getIpOrg() {
		return ipOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.ipOrg = ipOrg;
	}

	public Map<String, RefCodeUtilBean> getColumnListIn() {
		return columnListIn;
	}

}
