package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.ActivityStreamProcess.ActivityStreamPage;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.EventArchiveTask;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Activity stream of a report, storyboard, dashboard or discussion group as first shown: the
 * activity of the last days the event archive keeps (30 when that setting cannot be read), the
 * people who took part and the task types that can be raised on the page.
 */
public class ActivityStreamModelImpl implements ActivityStreamModel {
	private static final Logger log = Logger.getLogger(ActivityStreamModelImpl.class.getName());

	/**
	 * Content an activity stream can belong to.
	 */
	public enum ContentType {
		REPORT,
		STORYBOARD,
		DASHBOARD,
		DISCUSSIONGROUP
	}

	private String contentType = null;
	private Integer contentId = null;
	private Integer parentContentId = null;
	private String activityStreamPage = null;
	private BigDecimal earliestRecord = null;
	private BigDecimal contentCreationDate = null;
	private List<ActivitySingleModel> activities = null;
	private CommunityModel communityPersonList = null;
	private List<Map<String, Object>> taskTypes = null;

	/**
	 * @param contentType one of the ContentType names
	 * @param contentId the report, slide or discussion group id
	 * @param sessionBean the current session
	 * @param parentContentId the storyboard or dashboard the content belongs to, or null
	 * @param form the user's form
	 * @param activityStreamPage the page the stream is shown on
	 */
	public ActivityStreamModelImpl(String contentType, Integer contentId, SessionBean sessionBean, Integer parentContentId, MIForm form,
			ActivityStreamPage activityStreamPage) throws Exception {
		this.contentType = contentType;
		this.contentId = contentId;
		this.parentContentId = parentContentId;
		this.activityStreamPage = activityStreamPage == null ? null : activityStreamPage.toString();

		int days;
		try {
			days = EventArchiveTask.getEventMaxDays(OrgCache.getInstance(), Const.UNO);
		} catch (Exception e) {
			days = EventArchiveTask.DEFAULT_EVENT_MAX_DAYS;
		}
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		BigDecimal end = i4DateTime.getAsYYMMDDhhmmss(now);
		Calendar from = (Calendar) now.clone();
		from.add(Calendar.DAY_OF_YEAR, -days);
		this.earliestRecord = i4DateTime.getAsYYMMDDhhmmss(from);

		this.activities = ActivityStreamProcess.getActivityModels(contentId, parentContentId, sessionBean, this.earliestRecord, end, contentType);
		Map<Integer, PersonSearchBean> people = ActivityStreamProcess.generateCommunityListFromModels(this.activities);
		this.communityPersonList = new CommunityModelImpl(new ArrayList<PersonSearchBean>(people.values()), sessionBean);
		this.contentCreationDate = loadCreationDate(sessionBean);
		this.taskTypes = ActivityStreamProcess.getTaskTypes(activityStreamPage);
	}

	/**
	 * Creation date of the content; reports and dashboards are found by their publish UUID.
	 */
	private BigDecimal loadCreationDate(SessionBean sessionBean) {
		ContentType type = ContentType.valueOf(contentType);
		String contentIdStr = null;
		DBAction dba = null;
		try {
			if (ContentType.REPORT == type) {
				dba = new DBAction();
				contentIdStr = ReportDefinitionCache.getInstance().getReportDefinition(dba, contentId).getReportHeader().getPublishUUID();
			} else if (ContentType.DASHBOARD == type) {
				dba = new DBAction();
				Integer dashboardId = parentContentId != null ? parentContentId : contentId;
				contentIdStr = DashboardDefinitionCache.getInstance().getDashboardDefinition(dba, dashboardId, null).getDashboardTab().getPublishUUID();
			}
			Integer idForType = ContentType.STORYBOARD == type && parentContentId != null ? parentContentId : contentId;
			return ActivityStreamProcess.loadCreationDateForContent(type, idForType, contentIdStr, sessionBean.getPersonSearchIpOrg());
		} catch (Exception e) {
			log.warn("Could not load the creation date of " + contentType + " " + contentId + ": " + e, e);
			return null;
		} finally {
			if (dba != null) {
				try {
					dba.disconnect();
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		}
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Integer getContentId() {
		return contentId;
	}

	@Override
	public Integer getParentContentId() {
		return parentContentId;
	}

	public String getActivityStreamPage() {
		return activityStreamPage;
	}

	@Override
	public BigDecimal getEarliestRecord() {
		return earliestRecord;
	}

	@Override
	public void setEarliestRecord(BigDecimal earliestRecord) {
		this.earliestRecord = earliestRecord;
	}

	@Override
	public BigDecimal getContentCreationDate() {
		return contentCreationDate;
	}

	/**
	 * @return the activity loaded, newest first
	 */
	public List<ActivitySingleModel> getActivities() {
		return activities;
	}

	@Override
	public CommunityModel getCommunityPersonList() {
		return communityPersonList;
	}

	public List<Map<String, Object>> getTaskTypes() {
		return taskTypes;
	}
}
