package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

/**
 * Shows a reference code of the organisation (REFTYPECODE is the type of the codes) as its
 * description; a code without a description is shown as it is. IPORG is the organisation whose
 * codes are used (the primary organisation when it is not set). Conditional formats compare with
 * the description shown.
 */
public class OrgRefCodeFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Reference Code";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 1 || nativeType == 2;
	}

	public boolean compareConditionalAgainstFormattedValue() {
		return true;
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("REFTYPECODE");
		p.setDisplayName("Reference Type");
		p.setDescription("The type of the reference codes");
		p.setDataType(2);
		p.setDisplayType(2);
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("SORTORDER");
		p.setDisplayName("Sort Order");
		p.setDescription("Whether the values are sorted by the order of the reference codes or by their descriptions");
		p.setDataType(2);
		p.setDisplayType(6);
		p.addOption("INDEX", "Reference Code Order");
		p.addOption("DESCRIPTION", "Description");
		p.setDefaultValue("INDEX");
		addParameter(p);

		p = new UserInputParameters.Parameter();
		p.setUniqueKey("IPORG");
		p.setDisplayName("Organisation");
		p.setDescription("The organisation whose reference codes are used");
		p.setDataType(2);
		p.setDisplayType(12);
		addParameter(p);
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String code = value.toString();
		String org = (String) getParameterValue("IPORG");
		Integer ipOrg = org == null || org.trim().length() == 0 ? null : Integer.valueOf(org.trim());
		String text = OrgCache.getInstance().getOrgRefCodeDesc(ipOrg, (String) getParameterValue("REFTYPECODE"), code);
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
