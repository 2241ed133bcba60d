package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.ReportThumbnailId;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Builds the HTML, style and script for report components on storyboard slides, sets slide
 * thumbnails, toggles the user's favourite flag and checks storyboard access.
 */
public class StoryboardProcess {
    private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
    private boolean changed = false;

    /**
     * Renders one report into the slide component, or into outHTML when no component is given.
     * Returns null on success and also when the chosen snapshot no longer exists. Any
     * ActionErrorsException comes back as a generic save error.
     */
    private ActionErrors renderReportComponent(Integer inStoryboardId, SlideObject inSlide,
			SlideComponentObject inSlideComponent, ReportWrapperBean inReport,
			Map<String, String> outHTML, boolean inRefreshReportTables, String inTabId, SessionBean inSession,
			int inHeight, int inWidth, Integer inSnapshotId, boolean inRunReportBeforeRender,
			boolean inWrapOuterDiv, String inFilterParamString, boolean inFitHeight, boolean inFitWidth,
			boolean inBookmarkMode, boolean inCacheResult, String inModeOverride, StoryboardObject inStoryboard,
			boolean inAllFilters, boolean inAlwaysRunOdLookups) {
		// The inner div height defaults to the requested height. When a slide is given, the
		// storyboard's NONTEXTHEIGHT property replaces it.
		String innerDivHeight = inHeight + "";
		ActionErrors ae = null;
		try {
			if (inSlide != null) {
				innerDivHeight = inStoryboard.getProperty("NONTEXTHEIGHT", inStoryboardId);
			}
			String[] retval = null;
			boolean checkedValidSnapshot = false;
			String dataType = null;
			if (inReport != null) {
				if (inSlideComponent != null) {
					SlidePropertyBean spb = inSlideComponent.getComponentProperty("REPORTTYPE");
					if (spb != null && "SNAPSHOT".equals(spb.getFormatValue()) ) {
						// A snapshot component only renders if its id is still among the report's
						// snapshots. Otherwise the component shows a "deleted" message and nothing
						// is run.
						Integer snapshotId = Integer.valueOf(inSlideComponent.getComponentProperty("REPORTTYPEID").getFormatValue());
						for (ReportInstanceBean rib : inReport.getSnapshots()) {
							if (snapshotId.equals(rib.getReportInstanceId())) {
								inReport.setNextRunInstance(snapshotId);
								checkedValidSnapshot = true;
								break;
							}
						}
						if (checkedValidSnapshot == false) {
							inSlideComponent.setContentHtml("<div style=\"i4bodytext\">" + 
						          		 UtilString.getResourceString("mi.text.snapshots.deleted") + 
						          		 "</div>");
							inSlideComponent.setStyleHtml("");
							inSlideComponent.setJavascript("");
							return null;
						}
					}
					// In bookmark mode, apply the bookmark's filters and ordering to the report
					if (inBookmarkMode && spb != null && "BOOKMARK".equals(spb.getFormatValue())) {
						if (inSlideComponent.getComponentProperty("REPORTTYPEID") != null) {
							ae = BookmarkProcess.setupReportForBookmark
									(null, inReport, Integer.valueOf(inSlideComponent.getComponentProperty("REPORTTYPEID").getFormatValue()));
							if (ae != null) {
								throw new ActionErrorsException(ae);
							}
						}
					}
					// A component without a REPORTTYPE is saved as LIVE.
					if (spb == null) {
						ae = updateSlideComponentProperty
								("REPORTTYPE", "LIVE", inSlide, inSlideComponent);
						spb = inSlideComponent.getComponentProperty("REPORTTYPE");
					}
					// The first time through, the data type is worked out and stored. A
					// REPORTANDCHART template becomes CHART, and a report with no usable chart
					// always becomes REPORT.
					SlidePropertyBean datatypeSpb = (SlidePropertyBean)inSlideComponent.getComponentProperties().get("REPORTDATATYPE");
					if (datatypeSpb == null) {
						if ("REPORTANDCHART".equals(inReport.getReportHeader().getReportTemplateCode())) {
							dataType = "CHART";
						} else {
							dataType = inReport.getReportHeader().getReportTemplateCode();
						}
						if (!inReport.hasUsableChart()) {
							dataType = "REPORT";
						}
						ae = updateSlideComponentProperty("REPORTDATATYPE", dataType, inSlide, inSlideComponent);

						if (ae != null) {
							return ae;
						}
					} else {
						dataType = datatypeSpb.getFormatValue();
						String reportTemplate = inReport.getReportHeader().getReportTemplateCode();
						// A stored REPORTANDCHART is reset to the report's current template once
						// the report is no longer REPORTANDCHART.
						if ("REPORTANDCHART".equals(dataType)) {
							if (!"REPORTANDCHART".equals(reportTemplate)) {
								dataType = reportTemplate;
								ae = updateSlideComponentProperty("REPORTDATATYPE", dataType, inSlide, inSlideComponent);
							}
						}
					}
					// The order here matters. The slide's override is used only when no mode was
					// passed, and any stored type other than REPORTANDCHART then replaces that
					// mode. REPORTANDCHART with no mode falls back to CHART.
					if (inSlide.getOverrideTemplate() != null && (inModeOverride == null || inModeOverride.equals(""))) {
						inModeOverride = inSlide.getOverrideTemplate();
					}
					if (!"REPORTANDCHART".equals(dataType)) {
						inModeOverride = dataType;
						inSlide.setOverrideTemplate(dataType);
					}
					if (inModeOverride != null && !inModeOverride.equals("")) {
						dataType = inModeOverride;
						inSlide.setOverrideTemplate(inModeOverride);
					} else if ("REPORTANDCHART".equals(dataType) && inSlide != null) {
						dataType = "CHART";
						inSlide.setOverrideTemplate("CHART");
					}
					
					// This check runs last, so a report with no default chart type always renders
					// as REPORT, whatever was chosen above.
					if (inReport.getDefaultChartType() == null) {
						dataType = "REPORT";
						ae = updateSlideComponentProperty("REPORTDATATYPE", dataType, inSlide, inSlideComponent);
					}
					
				} else {
					if ("REPORTANDCHART".equals(inReport.getReportHeader().getReportTemplateCode())) {
						dataType = "CHART";
					} else {
						dataType = inReport.getReportHeader().getReportTemplateCode();
					}
				}
				retval = runReportForStoryboard(inReport, inSession, inRefreshReportTables, inTabId, inHeight,inWidth,
						inSnapshotId, inFitHeight, inFitWidth, inRunReportBeforeRender, checkedValidSnapshot, dataType, 
						inFilterParamString, inStoryboardId, inCacheResult, inStoryboard, inAlwaysRunOdLookups || inAllFilters);
				
				ReportFilterDataSourceImp ds = inStoryboard.getReportFilterDatasourceImp(inReport, inSession, inAllFilters);
				ArrayList<Integer> cIds;
				// Every parent and child filter in the storyboard's filter links is added to the
				// data source's exclusion list.
				for (Integer pId : inStoryboard.getParentToChildFilterLink().keySet()) {
					ds.addExclusion(pId);
					cIds = (ArrayList<Integer>) (ArrayList) inStoryboard.getParentToChildFilterLink().get(pId);
					for (Integer cId : cIds) {
						ds.addExclusion(cId);
					}
				}
				// The slide is marked as having filters once any prompt filter is missing from the
				// exclusion list. This loop never clears the flag.
				if (inSlide != null) {
					int promptFiltersNotExcluded;
					Collection<Integer> exList = ds.getExcludedList();
					for (ReportFilterBean rfb : inReport.getPromptFilters()) {
						promptFiltersNotExcluded = 0;
						Integer filterId = rfb.getFilterId();
						for (Integer exId : exList) {
							if (filterId.equals(exId)) {
								promptFiltersNotExcluded = 1;
								break;
							}
						}
						if (promptFiltersNotExcluded == 0) {
							inSlide.setHasFilters(true);
							break;
						}
					}
				}

				String componentHTML = null;
				// When changed is set, the raw HTML from the run is used without wrapper divs.
				if (changed) {
					componentHTML = retval[0];
				} else {
					if (inWrapOuterDiv) {
						StringBuffer sb = new StringBuffer();
						// The ids follow "r<reportId>s<slideId>OuterDiv" and
						// "r<reportId>InnerDiv". For report 5 on slide 7 that gives "r5s7OuterDiv"
						// and "r5InnerDiv".
						sb.append("<div id=\"r");
						sb.append(inReport.getReportHeader().getReportId());
						sb.append("s");
						sb.append(inSlide.getSlideBean().getSlideId());
						sb.append("OuterDiv\">");
						sb.append("\n<div id=\"r");
						sb.append(inReport.getReportHeader().getReportId());
						sb.append("InnerDiv\" style=\"height: " +  innerDivHeight + "px; overflow-y:hidden; overflow-x: hidden;\">");
						// With the outer wrapper, the report HTML goes inside only on
						// ASSOCIATEDCONTENT slides.
						if ("ASSOCIATEDCONTENT".equals(inSlide.getSlideBean().getSlideTypeCode())) {
							sb.append(retval[0]);
						}
						sb.append("\n</div>");
						sb.append("\n</div>");
						componentHTML = sb.toString();
					} else {
						StringBuffer sb = new StringBuffer();
						sb.append("\n<div id=\"r");
						sb.append(inReport.getReportHeader().getReportId());
						sb.append("InnerDiv\" style=\"height: " +  innerDivHeight + "px; overflow-y:hidden;\">");
						sb.append(retval[0]);
						sb.append("\n</div>");
						componentHTML = sb.toString();
					}
				}
				// retval always holds HTML, style and script, in that order.
				if (inSlideComponent != null) {
					inSlideComponent.setContentHtml(componentHTML);
					inSlideComponent.setStyleHtml(retval[1]);
					inSlideComponent.setJavascript(retval[2]);
				} else {
					outHTML.put("HTML", componentHTML);
					outHTML.put("STYLE", retval[1]);
					outHTML.put("JAVACSRIPT", retval[2]);
				}
				
			} else {
				// A null report renders an access warning in place of the report.
				StringBuffer sb = new StringBuffer();
				sb.append("<div style=\"font-family: Helvetica; color: #CC0000;");
				sb.append("padding-bottom: 5px; text-align:center;\">");
				sb.append(UtilString.getResourceString("mi.text.export.storyboard.report.access.warning"));
				sb.append("</div>");
				
				if (inSlideComponent != null) {
					inSlideComponent.setContentHtml(sb.toString());
				} else {
					outHTML.put("HTML", sb.toString());
				}
			}
		} catch (ActionErrorsException aee) {
			logger.error("Error: " + aee, aee);
			ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, 
				    new ActionError("error.process.save"));
		}
		return ae;
	}

	/**
	 * Returns three strings: HTML, style and script. A non-empty HTML string only appears when the
	 * user lacks access. Throws when the report id is null or zero.
	 */
	private String[] runReportForStoryboard(ReportWrapperBean inReport, SessionBean inSession,
			boolean inRefreshReportTables, String inTabId, int inHeight,int inWidth, Integer inSnapshotId,
			boolean inFitHeight, boolean inFitWidth, boolean inRunReportBeforeRender, boolean inSnapshotBool,
			String reportTemplate, String inFilterParamString, Integer inStoryboardId, boolean inCacheResult, 
			StoryboardObject inStoryboard, boolean inAlwaysRunReportLookups)
			throws ActionErrorsException {
		logger.debug("Entering runReport()");
        ActionErrors ae = null;
        Integer reportId = inReport.getReportHeader().getReportId();

		// Validation
		if (reportId == null || Const.ZERO.equals(reportId)) {
			logger.debug("ReportId not specified");
			ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(ae);
		}
        
        if (inFilterParamString != null) {
			Map<String, String> params = new HashMap<String, String>();
			try {
				// The input is "|"-separated id=value pairs. Keys start with digits, and values
				// may contain an escaped "\|". For example "12=a\|b|12V2=c" gives 12 → "a|b" and
				// 12V2 → "c".
				String patternString = "(?:^|\\|)(\\d+.*?)=((?:\\\\\\||[^\\|])*)";
				Pattern p = Pattern.compile(patternString);
				String key, value;
		        Matcher m = p.matcher(inFilterParamString);
		        while (m.find()) {
		        	key = m.group(1);
		           
		           	// The value is URL-decoded before "\|" is turned back into "|".
		           	value = UtilString.URLDecode (m.group(2)).replaceAll("\\\\\\|", "|");
		           	// Keys are upper-cased so that "12v2" and "12V2" match the same lookup.
		           	params.put(key.toUpperCase(), value);
		        }
			} catch (Exception e) {
				// Unparseable filter parameters are ignored.
			}
			
			// Prompt filters are rebuilt from the parameters. A filter with no parameter gets null
			// values.
			inReport.resetPromptFilters();
			String filterOneString, filterTwoString,filterUnitString;
			for (ReportFilterBean rfb : (ArrayList<ReportFilterBean>) inReport.getAllFilters()) {
				ReportFieldTemplateBean rftb = inReport.getTemplateForFilter(rfb.getFilterId());
				if (!rfb.isUserPrompt(rftb, inReport)) {
					continue;
				}
				
				ReportFilterBean filter_clone = rfb.duplicate();
				filter_clone.setIgnore(false);
				filter_clone.setValueDataOne(params.get(filter_clone.getFilterId()));

				// Each prompt filter reads "<id>" for the first value, "<id>V2" for the second and
				// "<id>VALUEUNITCODE" for the unit.
				filterOneString = params.get(filter_clone.getFilterId().toString());
				filterTwoString = params.get(filter_clone.getFilterId()+"V2");
				filterUnitString = params.get(filter_clone.getFilterId()+"VALUEUNITCODE");
				filter_clone.setValueDataOne(filterOneString);
				filter_clone.setValueDataTwo(filterTwoString);
				filter_clone.setValueUnitCode(filterUnitString);
				// An incomplete prompt is ignored only when the report allows that filter to be
				// omitted.
				if (filter_clone.isPromptIncomplete(rftb, inReport)
						&& inReport.isAllowOmit(filter_clone.getFilterId())) {
					filter_clone.setIgnore(true);
				}

				inReport.setPromptFilter(filter_clone);

			}
        }
		// Run the report when requested
		if (inRunReportBeforeRender) {
			ae = MIReportGeneratorProcess.runReport(inReport, inSession, ReportRunner.RunMode.Report, null, inAlwaysRunReportLookups);
			if (ae != null) {
				throw new ActionErrorsException(ae);
			}
			ae = MIReportProcess.loadRelatedReports(null, inReport, inSession, true);
			if (ae != null) {
				throw new ActionErrorsException(ae);
			}
		} 
		// Check report access
		String subCat = inReport.getReportHeader().getSubCategoryCode();
		boolean buildNoAccess = false;
		// A blank sub-category is checked as INDEX.
		if (subCat == null || subCat.trim().length() == 0) {
			subCat = "INDEX";
		}

		if (!inSession.hasKBAccess (inReport.getReportHeader().getIpOrg(),
				"REPORT", inReport.getReportHeader().getCategoryCode(),
				subCat, "READ")) {
			buildNoAccess = true;
		}
		// JAVA reports also need READ access to their view. Failing either check returns the
		// no-access placeholder.
		if ("JAVA".equals(inReport.getReportHeader().getActionFamilyCode())) {
			if (!inSession.hasRVAccess(inReport.getReportHeader().getViewId(), "READ")) {
				buildNoAccess = true;
			}
		}
		if (buildNoAccess) {
			StringBuilder noAccessSb = new StringBuilder();
			noAccessSb.append("<div style=\"text-align:center; height:");
			noAccessSb.append(inHeight);
			noAccessSb.append("px;\" ");
			noAccessSb.append("title=\"");
			noAccessSb.append(UtilString.getResourceString("mi.text.noaccess"));
			noAccessSb.append("\" >");
			noAccessSb.append("<div class=\"storyboardNoAccess\"></div>");
			noAccessSb.append("<div class=\"storyboardNoAccessGhost\"></div>");
			noAccessSb.append("</div>");
			return new String[] {noAccessSb.toString(), "", ""};
		}
		logger.debug("runReport() completed successfully");
		return new String[] {"", "", ""};
	}
	
	/**
	 * Each slide takes the thumbnail of its last non-text component that yields a URL. A report
	 * component with no matching header leaves the earlier URL in place. A slide with no URL gets
	 * null.
	 */
	public void loadStoryboardThumbnails(List<ReportHeaderBean> reportHeaders, StoryboardObject inStoryboard) {
		logger.debug("Entering loadStoryboardThumbnails()");

		String thumbUrl = null;
		for (SlideObject so : inStoryboard.getSlides()) {
			thumbUrl = null;
			for (SlideComponentObject sco : so.getSlideComponentsAsList()) {
				if ("TEXT".equals(sco.getComponentTypeCode())) {
					continue;
				}
				if ("REPORT".equals(sco.getComponentTypeCode())) {
					for (ReportHeaderBean rhb : reportHeaders) {
						if ((rhb.getReportId()).equals(sco.getComponentId())) {
							thumbUrl = ReportThumbnailCache.instance().getReportThumbnailURL(rhb.getReportId(), 
									ReportThumbnailId.ReportThumbSize.THUMB_240_140);
							so.setThumbnailUrl(thumbUrl);
							break;
						}
					}
					continue;
				}
				if ("IMAGE".equals(sco.getComponentTypeCode())) {
					thumbUrl = "MIImage.i4?imageId=" + sco.getComponentId() + "&thumbSize=THUMB_SCALE_200x200";
					so.setThumbnailUrl(thumbUrl);
					continue;
				} 
				if ("VIDEO".equals(sco.getComponentTypeCode())) {
					thumbUrl = "images/movie_slide.png";
					so.setThumbnailUrl(thumbUrl);
				} 
			}
			if (thumbUrl == null || thumbUrl.trim().length() == 0) {
				so.setThumbnailUrl(null);
			}
		}
		logger.debug("loadStoryboardThumbnails() completed successfully");
	}

	//****
	//  Set favourite items
	//****
	
	public ActionErrors toggleStoryboardFavourite (StoryboardObject inStoryboard, SessionBean inSession)  {
		logger.debug("Entering toggleStoryboardFavourite()");

		if (inSession.getPrsnBean().getIpPerson() == null) {
			return null;
		}
		ActionErrors ae = null;
		DBAction act = null;
		logger.debug("Entering toggleStoryboardFavourite()");
		try {
			// The start and last-access dates are taken in GMT.
			i4DateTime idt = new i4DateTime("GMT");
			act = new DBAction();
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			if (inStoryboard.getStoryboardFavourite() == null) {
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(inSession.getPrsnBean().getIpPerson());
				pfb.setContentTypeCode("STORYBOARD");
				pfb.setContentId(inStoryboard.getStoryboardId());
				pfb.setCreateByCode("WEB");
				pfb.setFavouriteTypeCode("FAVOURITE");
				pfb.setStartDate(idt.getCurrentSQLDate());
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setLastAccessDate(idt.getCurrentSQLDate());
				pfm.insertPersonFavourite(act, pfb);
				inStoryboard.setStoryboardFavourite(pfb);
			} else {
				// The delete matches on person, content type, storyboard id, favourite type and
				// create code.
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(inSession.getPrsnBean().getIpPerson());
				pfb.setContentTypeCode("STORYBOARD");
				pfb.setContentId(inStoryboard.getStoryboardId());
				pfb.setFavouriteTypeCode("FAVOURITE");
				pfb.setCreateByCode("WEB");
				pfm.deletePersonFavourite(act, pfb);
				inStoryboard.setStoryboardFavourite(null);
			}
			Map eventAttr = new HashMap<>();
			eventAttr.put("storyboard", inStoryboard.getStoryboardId());
			MIReportProcess.createEvent(act, "STORYBOARD"
					, "FAVEADD", eventAttr, inSession.getPrsnBean().getIpPerson()
					, inStoryboard.getStoryboardId(), inSession.getOrgBean().getIpOrg()
					, inSession.getRemoteHost(), inStoryboard.getStoryboardId());

			
			// The commit runs only after both the favourite change and the event succeed. On any
			// exception nothing is committed and errors are returned. The connection is always
			// closed.
			act.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, 
					    new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (act != null) {
					act.disconnect();
				}
			} catch (Exception e) { 
				logger.error(e);
			}
		}
		logger.debug("toggleStoryboardFavourite() completed successfully");
		return null;
		
	}

	/**
	 * This overload passes no DBAction and hands the storyboard object through to the check.
	 */
	public boolean doesUserHaveStoryboardAccess(DBAction inAct, StoryboardObject inStoryboard, SessionBean inSession,
			String inAccessCode) throws ActionErrorsException {
		return checkStoryboardAccess(null, inStoryboard.getStoryboardBean(), inSession, inAccessCode, inStoryboard, null, null);
	}
	
	public boolean doesUserHaveStoryboardAccess(DBAction inAct, StoryboardBean inStoryboardBean, SessionBean inSession,
			String inAccessCode) throws ActionErrorsException {
		return checkStoryboardAccess(inAct, inStoryboardBean, inSession, inAccessCode, null, null, null);
	}
	
	/**
	 * This overload checks without a session, narrowed to a slide and component.
	 */
	public boolean doesUserHaveStoryboardAccess(DBAction inAct, StoryboardBean inStoryboardBean, String inAccessCode, 
			Integer inSlideId, Integer inComponentId) throws ActionErrorsException {
		return checkStoryboardAccess(inAct, inStoryboardBean, null, inAccessCode, null, inSlideId, inComponentId);
	}

}
