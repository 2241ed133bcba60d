package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of a storyboard slide: the prompt filters of the report on a report slide, or the
 * storyboard's global filters on its first slide.
 */
public class FilterOutputListModelStoryboardImpl implements FilterOutputListModel {

	private final StoryboardObject sso;
	private final SlideObject slide;
	private final SessionBean sb;

	/**
	 * @param sso the storyboard
	 * @param slide the slide shown
	 * @param sb the current session
	 */
	public FilterOutputListModelStoryboardImpl(StoryboardObject sso, SlideObject slide, SessionBean sb) {
		this.sso = sso;
		this.slide = slide;
		this.sb = sb;
	}

	@Override
	public Integer getReportId() {
		return slide.isReportSlide() ? slide.getContentId() : null;
	}

	@Override
	public List<FilterOutputModel> getFilterModels() {
		List<FilterOutputModel> models = new ArrayList<FilterOutputModel>();
		if (slide.isReportSlide()) {
			ReportWrapperBean rwb = sso.getReportWrapperBean(slide.getContentId(), slide.getSlideId());
			if (rwb != null) {
				rwb.ensurePromptFilters();
				for (ReportFilterBean rfb : rwb.getPromptFilters()) {
					models.add(new FilterOutputModelImpl(rfb, rwb, sb, "STORYBOARD"));
				}
			}
		} else if (slide.getSlideOrder() == 1) {
			for (Integer filterId : sso.getParentToChildFilterLink().keySet()) {
				for (ReportWrapperBean rwb : sso.getReports()) {
					ReportFilterBean rfb = rwb.getPromptFilter(filterId);
					if (rfb != null) {
						models.add(new FilterOutputModelImpl(rfb, rwb, sb, "STORYBOARD"));
						break;
					}
				}
			}
		}
		return models;
	}

	@Override
	public String getFilterLocation() {
		return "STORYBOARD";
	}
}
