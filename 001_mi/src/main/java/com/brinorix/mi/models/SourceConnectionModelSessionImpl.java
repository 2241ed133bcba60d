/*
 * Exposes the data source held on an MIForm, via its ReportViewSourceBean, to the data source page
 * as a SourceConnectionModel. It holds only references to the session, form and bean, and reads
 * each value when asked. newInstance derives a source type from the connection method code and the
 * bean's own source flags, then returns the matching nested subclass. The base class answers the
 * shared questions, and each subclass adds the fields of its kind, several of which reuse generic
 * bean fields such as the database URL or driver. Page lists are built fresh on each call, and
 * reference-code lookups that throw are logged and give an empty or partial list.
 */
package com.brinorix.mi.models;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data source being edited, as held on the user's form. newInstance builds the kind of
 * connection the source's connection method names.
 */
public class SourceConnectionModelSessionImpl implements SourceConnectionModel {
	private static final Logger log = Logger.getLogger(SourceConnectionModelSessionImpl.class.getName());

	/** Connection methods a data source can use. */
	private static final String[] CONNECTION_METHODS = { "JDBC", "JNDI", "XMLAOLAP", "MONDRIANOLAP", "MSOLAP", "SSRS", "THIRDPARTY" };

	protected final SessionBean sessionBean;
	protected final MIForm form;
	/**
	 * Taken from the form once at construction, so a bean later swapped onto the form is not seen
	 * by this model.
	 */
	protected final ReportViewSourceBean rvsb;

	protected SourceConnectionModelSessionImpl(SessionBean sessionBean, MIForm form) {
		this.sessionBean = sessionBean;
		this.form = form;
		this.rvsb = form.getRvsb();
	}

	/**
	 * @param sessionBean the current session
	 * @param form the form holding the data source being edited
	 * @return the connection model of the kind of the source's connection method
	 */
	public static SourceConnectionModel newInstance(SessionBean sessionBean, MIForm form) {
		// The derived type, not the raw method code, picks the subclass. For example, method
		// MONDRIANOLAP yields OLAP and an Olap model, while a null or unrecognised method with no
		// source flag set falls through to Jdbc.
		String type = sourceType(form.getRvsb());
		if ("THIRDPARTY".equals(type)) {
			return new ThirdParty(sessionBean, form);
		}
		if ("SSRS".equals(type)) {
			return new Ssrs(sessionBean, form);
		}
		if ("OLAP".equals(type)) {
			return new Olap(sessionBean, form);
		}
		if ("JNDI".equals(type)) {
			return new Jndi(sessionBean, form);
		}
		return new Jdbc(sessionBean, form);
	}

	/**
	 * Checks run in a fixed order, so a bean that matches more than one is classed by the first
	 * match: method JNDI on a bean whose isSSRSSource is true gives SSRS. JNDI is recognised only
	 * by its method code, with no bean flag, and anything left over is JDBC. The result is
	 * therefore never one of the three OLAP method codes.
	 */
	private static String sourceType(ReportViewSourceBean rvsb) {
		String method = rvsb.getConnectionMethodCode();
		if ("THIRDPARTY".equals(method) || rvsb.isThirdPartySource()) {
			return "THIRDPARTY";
		}
		if ("SSRS".equals(method) || rvsb.isSSRSSource()) {
			return "SSRS";
		}
		if ("XMLAOLAP".equals(method) || "MONDRIANOLAP".equals(method) || "MSOLAP".equals(method) || rvsb.isOlapSource()) {
			return "OLAP";
		}
		if ("JNDI".equals(method)) {
			return "JNDI";
		}
		return "JDBC";
	}

	@Override
	public String getSourceType() {
		// Recomputed on each call, so it follows later changes to the connection method on the
		// same bean.
		return sourceType(rvsb);
	}

	@Override
	public String getName() {
		return rvsb.getSourceName();
	}

	@Override
	public String getDescription() {
		return rvsb.getSourceDescription();
	}

	@Override
	public String getLocalTimeZone() {
		return rvsb.getLocalTimezoneCode();
	}

	@Override
	public boolean isSecure() {
		// Only the access code SECURE counts; null or any other code is not secure.
		return "SECURE".equals(rvsb.getAccessCode());
	}

	@Override
	public String getConnectionMethod() {
		return rvsb.getConnectionMethodCode();
	}

	@Override
	public String getAuthenticationType() {
		return rvsb.getConnectionTypeCode();
	}

	@Override
	public String getUserName() {
		return rvsb.getUserName();
	}

	@Override
	public List<CustomValue<String>> getAvailableConnectionMethods() {
		List<CustomValue<String>> methods = new ArrayList<CustomValue<String>>();
		// Entries keep the order of CONNECTION_METHODS. Each label comes from the resource key
		// mi.text.connection.method plus the lowercased code, e.g.
		// mi.text.connection.method.xmlaolap, so a new method needs a matching text.
		for (String method : CONNECTION_METHODS) {
			methods.add(new CustomValue<String>(method, UtilString.getResourceString("mi.text.connection.method." + method.toLowerCase())));
		}
		return methods;
	}

	/**
	 * @return the authentication type the source uses, as the one it can be kept at
	 */
	@Override
	public List<CustomValue<String>> getAvailableAuthenticationTypes() {
		List<CustomValue<String>> types = new ArrayList<CustomValue<String>>();
		// No code set gives an empty list rather than a list holding null. Otherwise the one
		// entry's label is looked up under mi.text.authentication with the lowercased code.
		if (!UtilString.isNullOrEmpty(rvsb.getConnectionTypeCode())) {
			types.add(new CustomValue<String>(rvsb.getConnectionTypeCode(),
					UtilString.getResourceString("mi.text.authentication." + rvsb.getConnectionTypeCode().toLowerCase())));
		}
		return types;
	}

	@Override
	public List<Map<String, Object>> getAccessLevelList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (form.getAccessLevelList() == null) {
			return list;
		}
		for (AccessLevelBean alb : form.getAccessLevelList()) {
			// Entries already marked for deletion on the form are left out, so pending removals
			// disappear from the page before the form is saved.
			if (alb.getEBChangeStat() == EntityBean.EBC_DELETE) {
				continue;
			}
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("subjectId", alb.getAccessGroupId());
			entry.put("subjectType", alb.getAccessSubjectCode());
			entry.put("accessLevel", alb.getAccessLevelCode());
			list.add(entry);
		}
		return list;
	}

	@Override
	public List<Map<String, Object>> getAvailableTimeZones() {
		List<Map<String, Object>> zones = new ArrayList<Map<String, Object>>();
		// Any exception is logged and the list built so far is returned, which is empty or, if the
		// failure comes mid-loop, partial.
		try {
			List<RefCodeUtilBean> codes = RefCodeList.getInstance(sessionBean).getRefCodes("TIMEZONE");
			if (codes != null) {
				for (RefCodeUtilBean code : codes) {
					Map<String, Object> zone = new HashMap<String, Object>();
					// value2 carries the code and value3 its description, the same pairing used
					// for available tags.
					zone.put("code", code.getValue2());
					zone.put("description", code.getValue3());
					zones.add(zone);
				}
			}
		} catch (Exception e) {
			log.error("Error loading time zones: " + e, e);
		}
		return zones;
	}

	@Override
	public ConnectionPoolModel getPrimaryConnectionPool() {
		// Passes true as the first argument, where the Jdbc secondary pool passes whether data
		// load pooling is YES.
		return new ConnectionPoolModel(true, rvsb.getMinConnections(), rvsb.getMaxConnections(), rvsb.getConnectionRefreshTime(),
				rvsb.getConnectionTimeOut());
	}

	/**
	 * @return the source filters of the data source, without their values
	 */
	@Override
	public List<SourceFilterModel> getSourceFilters() {
		List<SourceFilterModel> filters = new ArrayList<SourceFilterModel>();
		if (form.getSourceFilters() == null) {
			return filters;
		}
		for (Object o : form.getSourceFilters()) {
			// Each element must be a ReportTaskBean, or the cast throws ClassCastException. The
			// summary constructor leaves records null, so getRecords on these filters is empty.
			ReportTaskBean task = (ReportTaskBean) o;
			filters.add(new SourceFilterModelImpl(task.getTaskId(), task.getShortDescription(), task.getRunType(), task.getRefreshCode()));
		}
		return filters;
	}

	/**
	 * @return the number of views of the source and of reports written on them
	 */
	@Override
	public ConnectionUsageSummaryModel getUsageSummary() {
		// Views count the form's report view list. Reports sum the sizes of every List value in
		// the result map and ignore other values: values [r1, r2], [r3] and a string give 3.
		int views = form.getReportViewList() == null ? 0 : form.getReportViewList().size();
		int reports = 0;
		if (form.getResultMap() != null) {
			for (Object list : form.getResultMap().values()) {
				if (list instanceof List) {
					reports += ((List<?>) list).size();
				}
			}
		}
		return new ConnectionUsageSummaryModel(views, reports);
	}

	@Override
	public boolean isUsernameAndPasswordRequired() {
		// True for the derived types JDBC, OLAP and SSRS; JNDI and THIRDPARTY sources need
		// neither.
		return "JDBC".equals(getSourceType()) || "OLAP".equals(getSourceType()) || "SSRS".equals(getSourceType());
	}

	@Override
	public boolean isUsernameUpdateAllowed() {
		// Uses the same rule, so the user name is editable exactly where it is required.
		return isUsernameAndPasswordRequired();
	}

	@Override
	public boolean isPasswordUpdateRequired() {
		return false;
	}

	/**
	 * The stored password is never sent to the page.
	 */
	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public boolean isRelationalSource() {
		return rvsb.isRelationalSource();
	}

	@Override
	public List<ClientSourceModel> getClientSources() {
		List<ClientSourceModel> sources = new ArrayList<ClientSourceModel>();
		if (form.getClientSources() == null) {
			return sources;
		}
		for (ReportViewSourceBean client : form.getClientSources()) {
			sources.add(new ClientSourceModel(client.getSourceId(), client.getIpOrg(), client.getSourceName()));
		}
		return sources;
	}

	@Override
	public boolean isChildSourceFiltersInherited() {
		// A null flag counts as not inherited.
		return Boolean.TRUE.equals(rvsb.getInheritChildSourceFilters());
	}

	@Override
	public boolean isClientOrgsManagementAllowed() {
		// Needs both the CLIENTORGS function for the user and the organisation setting. The
		// function check runs first, so the organisation cache is read only for users who hold it.
		return sessionBean.hasFunction("CLIENTORGS") && isClientOrgsEnabled();
	}

	@Override
	public boolean isClientOrgsEnabled() {
		try {
			// Reads the setting of the form's primary organisation, and only the exact value YES
			// enables it. Any failure is logged as a warning without a stack trace and treated as
			// disabled.
			return "YES".equals(OrgCache.getInstance().getOrgParm(form.getIpPrimaryOrg(), "CLIENTORGS"));
		} catch (Exception e) {
			log.warn("Could not read the client organisation setting: " + e);
			return false;
		}
	}

	/**
	 * @return NEW for a source not yet saved, otherwise SAVED
	 */
	@Override
	public String getStatus() {
		// An id of 0 counts as unsaved, the same as null.
		return rvsb.getSourceId() == null || rvsb.getSourceId().intValue() == 0 ? "NEW" : "SAVED";
	}

	@Override
	public boolean isUserTagCreationAllowed() {
		return sessionBean.hasFunction("TAGCREATE");
	}

	@Override
	public List<Map<String, Object>> getTags() {
		List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, ?> tag : form.getTags().entrySet()) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("code", tag.getKey());
			Object value = tag.getValue();
			// Tag values may be reference code beans, whose value3 is shown, or plain values
			// passed through unchanged as the description.
			entry.put("description", value instanceof RefCodeUtilBean ? ((RefCodeUtilBean) value).getValue3() : value);
			tags.add(entry);
		}
		return tags;
	}

	@Override
	public List<Map<String, Object>> getAvailableTags() {
		List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
		try {
			// Available tags come from the form's organisation (getIpOrg), while the client
			// organisation setting is read from the primary organisation.
			List<RefCodeUtilBean> codes = OrgCache.getInstance().getOrgRefCodes(form.getIpOrg(), "TAG");
			if (codes != null) {
				for (RefCodeUtilBean code : codes) {
					Map<String, Object> entry = new HashMap<String, Object>();
					entry.put("code", code.getValue2());
					entry.put("description", code.getValue3());
					tags.add(entry);
				}
			}
		} catch (Exception e) {
			log.error("Error loading tags: " + e, e);
		}
		return tags;
	}

	/**
	 * @return the connection parameters the source's meta data declares, each as uniqueKey and
	 *         value
	 */
	protected List<Map<String, Object>> connectionParameters() {
		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
		JDBCMetaData metaData = form.getConnectionMetaData();
		// Live meta data with a parameter list wins. The stored parameter rows are used only when
		// there is no meta data or it has no parameters, so the two are never merged.
		if (metaData != null && metaData.getParameters() != null) {
			for (Object o : metaData.getParameters()) {
				UserInputParameters.Parameter p = (UserInputParameters.Parameter) o;
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("uniqueKey", p.getUniqueKey());
				// Each value is looked up in the meta data by the same unique key that names the
				// entry.
				entry.put("value", metaData.getParameterValue(p.getUniqueKey()));
				parameters.add(entry);
			}
		} else if (rvsb.getParameterList() != null) {
			for (ReportViewSourceParameterBean b : rvsb.getParameterList()) {
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("uniqueKey", b.getParameterKey());
				entry.put("value", b.getParameterValue());
				parameters.add(entry);
			}
		}
		return parameters;
	}

	/**
	 * JDBC data source.
	 */
	public static class Jdbc extends SourceConnectionModelSessionImpl implements JdbcConnectionModel {
		Jdbc(SessionBean sessionBean, MIForm form) {
			super(sessionBean, form);
		}

		@Override
		public List<Map<String, Object>> getConnectionParameters() {
			return connectionParameters();
		}

		@Override
		public String getDatabaseType() {
			return rvsb.getDatabaseTypeCode();
		}

		@Override
		public String getSchema() {
			return rvsb.getDatabasePath();
		}

		@Override
		public String getIsolationLevel() {
			JDBCMetaData metaData = form.getConnectionMetaData();
			// Read from the connection meta data under ISOLATIONLEVEL rather than from the bean.
			// No meta data or no value gives null; anything else gives its string form.
			Object level = metaData == null ? null : metaData.getParameterValue("ISOLATIONLEVEL");
			return level == null ? null : level.toString();
		}

		@Override
		public boolean isMaxRowsLimited() {
			// A null, zero or negative limit means unlimited: 0 gives false, 500 gives true.
			return rvsb.getMaxRowCount() != null && rvsb.getMaxRowCount().intValue() > 0;
		}

		@Override
		public Integer getMaxRowsCount() {
			return rvsb.getMaxRowCount();
		}

		@Override
		public boolean isWritable() {
			// Only platform type TARGET marks a writable source.
			return "TARGET".equals(rvsb.getPlatformTypeCode());
		}

		@Override
		public boolean isCsvDefault() {
			// Backed by the bean's source log indicator; null counts as false.
			return Boolean.TRUE.equals(rvsb.getSourceLogIndicator());
		}

		@Override
		public boolean isBroadcastPermitted() {
			return rvsb.isPermitted(1);
		}

		@Override
		public boolean isSubscriptionPermitted() {
			return rvsb.isPermitted(2);
		}

		/**
		 * The secondary pool of a source is the pool of its secondary source, when it has one: the
		 * data load source held on the form, in use while data load pooling is YES.
		 */
		@Override
		public ConnectionPoolModel getSecondaryConnectionPool() {
			ReportViewSourceBean secondary = form.getDlrvsb();
			// The secondary bean is read straight from the form. The pool's first argument is true
			// only for the exact value YES.
			return new ConnectionPoolModel("YES".equals(form.getDataLoadPooling()), secondary.getMinConnections(), secondary.getMaxConnections(),
					secondary.getConnectionRefreshTime(), secondary.getConnectionTimeOut());
		}
	}

	/**
	 * JNDI data source.
	 */
	public static class Jndi extends SourceConnectionModelSessionImpl implements JndiConnectionModel {
		Jndi(SessionBean sessionBean, MIForm form) {
			super(sessionBean, form);
		}

		@Override
		public String getDataSource() {
			// The JNDI name is stored in the bean's database URL field.
			return rvsb.getDatabaseURL();
		}
	}

	/**
	 * OLAP data source.
	 */
	public static class Olap extends SourceConnectionModelSessionImpl implements OlapConnectionModel {
		Olap(SessionBean sessionBean, MIForm form) {
			super(sessionBean, form);
		}

		@Override
		public String getConnectionURL() {
			return rvsb.getDatabaseURL();
		}

		@Override
		public String getDataSource() {
			// The OLAP data source is kept in the bean's connection driver field and the catalog
			// in its database path, so these fields mean different things for each source kind.
			return rvsb.getConnectionDriver();
		}

		@Override
		public String getCatalog() {
			return rvsb.getDatabasePath();
		}
	}

	/**
	 * Reporting services data source.
	 */
	public static class Ssrs extends SourceConnectionModelSessionImpl implements SsrsConnectionModel {
		Ssrs(SessionBean sessionBean, MIForm form) {
			super(sessionBean, form);
		}

		@Override
		public String getConnectionURL() {
			return rvsb.getDatabaseURL();
		}

		@Override
		public String getConnectionDomain() {
			// The domain reuses the connection driver field, as the OLAP data source does.
			return rvsb.getConnectionDriver();
		}
	}

	/**
	 * Third-party data source.
	 */
	public static class ThirdParty extends SourceConnectionModelSessionImpl implements ThirdPartyConnectionModel {
		ThirdParty(SessionBean sessionBean, MIForm form) {
			super(sessionBean, form);
		}

		@Override
		public String getDatabaseType() {
			return rvsb.getDatabaseTypeCode();
		}

		@Override
		public List<Map<String, Object>> getConnectionParameters() {
			// Shares the JDBC rule for parameters: meta data first, else the stored rows.
			return connectionParameters();
		}
	}
}
