package com.brinorix.data;

/**
 * An organisation as shown and edited on the client organisation screens and held in the
 * session: the Organisation row plus the reference id of its relationship to the primary
 * organisation and the path of its own style sheet (its CUSTOMSTYLEPATH setting).
 */
public class OrganisationDisplayBean extends OrganisationBean {

	private static final long serialVersionUID = 1L;

	/** reference id of the client relationship (IpRltshp.InternalReferenceId) */
	private String InternalReferenceId;

	/** path of the organisation's own style sheet */
	private String CustomStylePath;

	public OrganisationDisplayBean() {
	}

	/**
	 * Copies the values of an organisation. The copy starts as EBC_INSERT like any new bean.
	 */
	public OrganisationDisplayBean(OrganisationBean org) {
		if (org != null) {
			setIpOrg(org.getIpOrg());
			setOrgName(org.getOrgName());
			setTradingName(org.getTradingName());
			setOrgTypeCode(org.getOrgTypeCode());
			setMemberTypeCode(org.getMemberTypeCode());
			setAuthorisationTypeCode(org.getAuthorisationTypeCode());
			setLocalTimeZoneCode(org.getLocalTimeZoneCode());
			setSoundex(org.getSoundex());
		}
	}

	public String getInternalReferenceId() {
		return InternalReferenceId;
	}

	public void setInternalReferenceId(String InternalReferenceId) {
		this.InternalReferenceId = InternalReferenceId;
	}

	public String getCustomStylePath() {
		return CustomStylePath;
	}

	public void setCustomStylePath(String CustomStylePath) {
		this.CustomStylePath = CustomStylePath;
	}

}
