package com.brinorix.mi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The series a user can pick from for one chart of a report: how they are picked (type) and the
 * options, each a report field that may be selected. Options hidden from charting are kept but not
 * offered.
 */
public class SeriesSelectionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How series are picked: one of several, several at once, or in a panel beside the chart. */
	public enum SeriesSelectionType {
		SINGLEPIE,
		SINGLECAT,
		MULTIPLE,
		LEFTPANEL,
		TOPPANEL
	}

	/** One series a user can pick: a report field, whether it is selected and whether it is hidden. */
	public static class SeriesOption implements Serializable {

		private static final long serialVersionUID = 1L;

		private final ReportFieldBean rfb;
		private boolean selected;
		private final boolean excluded;

		public SeriesOption(ReportFieldBean rfb, boolean selected, boolean excluded) {
			this.rfb = rfb;
			this.selected = selected;
			this.excluded = excluded;
		}

		public ReportFieldBean getRfb() {
			return rfb;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/** True when the field is hidden from charting, so the option is not offered. */
		public boolean isExcluded() {
			return excluded;
		}
	}

	private final SeriesSelectionType type;
	private final List<SeriesOption> options;
	private final boolean hasBackgrounds;

	public SeriesSelectionInfo(SeriesSelectionType type, List<SeriesOption> options, boolean hasBackgrounds) {
		this.type = type;
		this.options = (options == null) ? new ArrayList<SeriesOption>() : options;
		this.hasBackgrounds = hasBackgrounds;
	}

	public SeriesSelectionType getType() {
		return type;
	}

	/**
	 * The options that are offered, in order: those not hidden from charting.
	 */
	public List<SeriesOption> getVisibleOptions() {
		List<SeriesOption> visible = new ArrayList<SeriesOption>(options.size());
		for (SeriesOption option : options) {
			if (!option.isExcluded()) {
				visible.add(option);
			}
		}
		return Collections.unmodifiableList(visible);
	}

	/** True when the report shows widget canvas backgrounds behind its charts. */
	public boolean hasBackgrounds() {
		return hasBackgrounds;
	}
}
