package com.brinorix.mi.models.filter;

import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.util.FilterPromptOptionIcon;

/**
 * One value a user may pick for a filter: its key, the value used, the label shown and the icon
 * shown beside it.
 */
public class ReportFilterValueModel {

	private final String key;
	private final String value;
	private final String label;
	private final FilterPromptOptionIcon icon;

	/**
	 * @param option the prompt option the value is built from
	 */
	public ReportFilterValueModel(UserSelectionOption option) {
		this.key = option.getId();
		this.value = option.getValue();
		this.label = option.getLabel();
		this.icon = option.getIcon();
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public FilterPromptOptionIcon getIcon() {
		return icon;
	}
}
