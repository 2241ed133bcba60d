package com.brinorix.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.mi.servlet.ClusterManagement;

/**
 * Cache of the settings of each organisation: its parameters (Configuration, type SYSTEM), custom
 * parameters (type CUSTOM), active date periods (type DATE_PERIOD), reference codes with their
 * descriptions and relationships, role functions, names and organisation relationships. Each part
 * of an organisation is read from the repository on first use and kept until it is refreshed.
 */
public class OrgCache {

	private static final Logger logger = Logger.getLogger(OrgCache.class);

	/** The parts of the cache that can be refreshed. */
	public enum CacheType {
		PARAMETER, REFCODE, ROLEFN, NAME, ORGRELATIONSHIPS
	}

	/** Whether a parameter is set for the primary organisation only or per client organisation. */
	public enum ParameterOrgType {
		PRIMARY, CLIENT
	}

	/**
	 * A parameter of the configuration pages.
	 */
	public static class ConfigurationParameter implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final String configCode;
		private final ParameterOrgType orgType;

		public ConfigurationParameter(String configCode, ParameterOrgType orgType) {
			this.configCode = configCode;
			this.orgType = orgType;
		}

		public String getConfigCode() {
			return configCode;
		}

		public ParameterOrgType getOrgType() {
			return orgType;
		}
	}

	private static final String LANGUAGE = "EN";

	private static List<ConfigurationParameter> table(ParameterOrgType type, String... codes) {
		List<ConfigurationParameter> list = new ArrayList<ConfigurationParameter>();
		for (String c : codes) {
			list.add(new ConfigurationParameter(c, type));
		}
		return list;
	}

	private static List<ConfigurationParameter> join(List<ConfigurationParameter> a, List<ConfigurationParameter> b) {
		List<ConfigurationParameter> list = new ArrayList<ConfigurationParameter>(a);
		list.addAll(b);
		return Collections.unmodifiableList(list);
	}

	/**
	 * The system parameters of the configuration page: those of the server (primary organisation
	 * only) and those a client organisation may set for itself.
	 */
	public static final List<ConfigurationParameter> CONFIGURATION_TABLE = join(
			table(ParameterOrgType.PRIMARY, "AUTHTYPE", "CHECKDATABASEBUSY", "CLIENTORGS", "DRAFTSTORAGE",
					"EXTERNALURLPARAMS", "MAXIMUMATTEMPTS", "MULTILANGUAGE", "RETRYDATABASE", "RETRYDATABASECOUNT",
					"RETRYDATABASEWAIT", "SIMPLE_AUTHENTICATION", "SMTP", "SMTPPORT", "SMTPAUTH", "SMTPUSERNAME", "SMTPPASSWORD",
					"SMTPSSL", "SMTPSTARTTLS", "SMTPINVALIDCERTIFICATE", "TRANSACTIONISOLATION", "UNSECUREWEBSERVICE",
					"WEBSERVICESESSIONGC", "WEBSERVICESESSIONTIMEOUT"),
			table(ParameterOrgType.CLIENT, "CUSTOMGISCOLOURS", "CUSTOMGRADIENTSCHEME", "CUSTOMSCHEME", "DATEFORMAT",
					"DECIMALSEPARATOR", "DEFAULTENTRYPAGE", "EXTERNALURL", "ISOLANGUAGE", "THOUSANDSEPARATOR", "TIMEZONE",
					"YFBROADCASTEMAIL", "YFBROADCASTDISPLAY"));

	/**
	 * The report style parameters.
	 */
	public static final List<ConfigurationParameter> REPORT_STYLES_TABLE = Collections.unmodifiableList(table(
			ParameterOrgType.CLIENT, "REPORTTITLEFONTFAMILY", "REPORTTITLEFONTSIZE", "REPORTTITLEFONTCOLOR",
			"REPORTTITLEFONTWEIGHT", "REPORTTITLEFONTSTYLE", "REPORTTITLEFONTDECORATION", "REPORTTITLETEXTALIGN",
			"REPORTDESCFONTFAMILY", "REPORTDESCFONTSIZE", "REPORTDESCFONTCOLOR", "REPORTDESCFONTWEIGHT",
			"REPORTDESCFONTSTYLE", "REPORTDESCFONTDECORATION", "REPORTDESCTEXTALIGN", "REPORTTITLEBORDERSTYLE",
			"REPORTTITLEBORDERWIDTH", "REPORTTITLEBORDERCOLOUR", "REPORTTITLEBACKGROUNDCOLOUR",
			"REPORTSTYLEHEADERTEXTALIGN", "REPORTSTYLEHEADERBACKGROUND", "REPORTSTYLEHEADERFONTCOLOR",
			"REPORTSTYLEHEADERFONTSIZE", "REPORTSTYLEHEADERFONTWEIGHT", "REPORTSTYLEHEADERFONTSTYLE",
			"REPORTSTYLEHEADERFONTDECORATION", "REPORTSTYLEHEADERFONTFAMILY", "REPORTSTYLEDATABACKGROUND",
			"REPORTSTYLEDATAFONTCOLOR", "REPORTSTYLEDATAFONTSIZE", "REPORTSTYLEDATAFONTWEIGHT",
			"REPORTSTYLEDATAFONTSTYLE", "REPORTSTYLEDATAFONTDECORATION", "REPORTSTYLEDATAFONTFAMILY",
			"REPORTSTYLEDATASHADING", "REPORTSTYLEDATAALTROWCOLOR", "REPORTSTYLEFMTHDRLEFT", "REPORTSTYLEFMTHDRMID",
			"REPORTSTYLEFMTHDRRIGHT", "REPORTSTYLEFMTFTRLEFT", "REPORTSTYLEFMTFTRMID", "REPORTSTYLEFMTFTRRIGHT"));

	/** A reference code relationship: parent type/code to child type/code. */
	private static class Rltshp {
		String rltshpType;
		String parentType;
		String parentCode;
		String childType;
		String childCode;
	}

	private static OrgCache instance = null;

	private final Map<Integer, Map<String, String>> parameters = new HashMap<Integer, Map<String, String>>();
	private final Map<Integer, Map<String, String>> customParameters = new HashMap<Integer, Map<String, String>>();
	private final Map<Integer, Map<String, String>> datePeriods = new HashMap<Integer, Map<String, String>>();
	/** org -> type -> codes (in screen order) */
	private final Map<Integer, Map<String, List<RefCodeUtilBean>>> refCodes = new HashMap<Integer, Map<String, List<RefCodeUtilBean>>>();
	private final Map<Integer, List<Rltshp>> refRltshps = new HashMap<Integer, List<Rltshp>>();
	private final Map<String, ArrayList> roleFunctions = new HashMap<String, ArrayList>();
	private final Map<Integer, ArrayList<RefCodeUtilBean>> roles = new HashMap<Integer, ArrayList<RefCodeUtilBean>>();
	private final Map<Integer, String> orgNames = new HashMap<Integer, String>();
	/** client org -> primary org */
	private Map<Integer, Integer> clientParents = null;
	/** client reference -> client org */
	private Map<String, Integer> clientReferences = null;

	private OrgCache() {
	}

	public static synchronized OrgCache getInstance() {
		if (instance == null) {
			instance = new OrgCache();
		}
		return instance;
	}

	// ------------------------------------------------------------------ refreshing

	/**
	 * Forgets a part of the cache for every organisation; it is read again on next use.
	 *
	 * @param action not needed to forget; the next use reads with its own action
	 */
	public void refreshCache(DBAction action, CacheType type) {
		synchronized (this) {
			switch (type) {
			case PARAMETER:
				parameters.clear();
				customParameters.clear();
				datePeriods.clear();
				break;
			case REFCODE:
				refCodes.clear();
				refRltshps.clear();
				break;
			case ROLEFN:
				roleFunctions.clear();
				roles.clear();
				break;
			case NAME:
				orgNames.clear();
				break;
			case ORGRELATIONSHIPS:
				clientParents = null;
				clientReferences = null;
				break;
			}
		}
		logger.debug("OrgCache " + type + " refreshed");
	}

	/**
	 * Refreshes the parts given and tells the other servers of a cluster to do the same.
	 */
	public void refreshCaches(ArrayList<CacheType> types) {
		refreshCaches(null, types);
	}

	public void refreshCaches(DBAction action, ArrayList<CacheType> types) {
		refreshCaches(action, types, true);
	}

	/**
	 * Refreshes the parts given; with notifyCluster the other servers of a cluster are told to do
	 * the same (false when the request came from another server).
	 */
	public void refreshCaches(DBAction action, ArrayList<CacheType> types, boolean notifyCluster) {
		if (types == null) return;
		for (CacheType t : types) {
			refreshCache(action, t);
		}
		if (!notifyCluster) return;
		ClusterManagement cm = ClusterManagement.getInstance();
		if (cm != null) cm.notifyOrgRefernceCodeRefresh(types);
	}

	/**
	 * Refreshes the reference codes here and on the other servers of a cluster.
	 */
	public void refreshRefCodeCaches() {
		ArrayList<CacheType> types = new ArrayList<CacheType>();
		types.add(CacheType.REFCODE);
		refreshCaches(types);
	}

	// ------------------------------------------------------------------ loading

	private interface Loader<T> {
		T load(DBAction action) throws Exception;
	}

	private static <T> T withAction(Loader<T> loader) {
		DBAction action = null;
		try {
			action = new DBAction("OrgCache");
			return loader.load(action);
		} catch (Exception e) {
			logger.error("OrgCache could not read the repository: " + e, e);
			throw new IllegalStateException("OrgCache could not read the repository: " + e.getMessage(), e);
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	private Map<String, String> loadConfiguration(final Integer ipOrg, final String configType) {
		return withAction(new Loader<Map<String, String>>() {
			public Map<String, String> load(DBAction action) throws Exception {
				ConfigurationBean search = new ConfigurationBean();
				search.setIpOrg(ipOrg);
				search.setConfigTypeCode(configType);
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (ConfigurationBean b : new ConfigurationManager().selectConfigurations(action, search)) {
					map.put(b.getConfigCode(), b.getConfigData());
				}
				return map;
			}
		});
	}

	private synchronized Map<String, String> parms(Integer ipOrg) {
		Map<String, String> map = parameters.get(ipOrg);
		if (map == null) {
			map = loadConfiguration(ipOrg, "SYSTEM");
			parameters.put(ipOrg, map);
		}
		return map;
	}

	private synchronized Map<String, List<RefCodeUtilBean>> codes(final Integer ipOrg) {
		Map<String, List<RefCodeUtilBean>> map = refCodes.get(ipOrg);
		if (map != null) return map;
		map = withAction(new Loader<Map<String, List<RefCodeUtilBean>>>() {
			public Map<String, List<RefCodeUtilBean>> load(DBAction action) throws Exception {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT c.RefTypeCode, c.RefCode, c.ScreenSortOrder, d.ShortDescription, d.LongDescription, c.Colour, c.ImageId\n");
				sql.append("FROM OrgReferenceCode c\n");
				sql.append("LEFT OUTER JOIN OrgReferenceCodeDesc d ON (d.IpOrg = c.IpOrg AND d.RefTypeCode = c.RefTypeCode\n");
				sql.append("   AND d.RefCode = c.RefCode AND d.LanguageCode = ?)\n");
				sql.append("WHERE c.IpOrg = ?\n");
				sql.append("ORDER BY c.RefTypeCode, c.ScreenSortOrder, c.RefCode");
				PreparedStatement ps = action.prepareStatement(sql.toString());
				ps.setString(1, LANGUAGE);
				ps.setInt(2, ipOrg.intValue());
				ResultSet rs = ps.executeQuery();
				Map<String, List<RefCodeUtilBean>> result = new HashMap<String, List<RefCodeUtilBean>>();
				try {
					while (rs.next()) {
						String type = rs.getString(1);
						RefCodeUtilBean b = new RefCodeUtilBean(type, rs.getString(2), rs.getString(4), rs.getString(5),
								ipOrg.toString());
						Integer sort = ResultSetUtil.getInteger(rs.getObject(3));
						if (sort != null) b.setSortOrder(sort.intValue());
						b.setColour(rs.getString(6));
						b.setImageId(ResultSetUtil.getInteger(rs.getObject(7)));
						List<RefCodeUtilBean> list = result.get(type);
						if (list == null) {
							list = new ArrayList<RefCodeUtilBean>();
							result.put(type, list);
						}
						list.add(b);
					}
				} finally {
					action.closeResultSet(rs);
				}
				return result;
			}
		});
		refCodes.put(ipOrg, map);
		return map;
	}

	private synchronized List<Rltshp> rltshps(final Integer ipOrg) {
		List<Rltshp> list = refRltshps.get(ipOrg);
		if (list != null) return list;
		list = withAction(new Loader<List<Rltshp>>() {
			public List<Rltshp> load(DBAction action) throws Exception {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode\n");
				sql.append("FROM OrgReferenceCodeRltshp\n");
				sql.append("WHERE IpOrg = ?");
				PreparedStatement ps = action.prepareStatement(sql.toString());
				ps.setInt(1, ipOrg.intValue());
				ResultSet rs = ps.executeQuery();
				List<Rltshp> result = new ArrayList<Rltshp>();
				try {
					while (rs.next()) {
						Rltshp r = new Rltshp();
						r.rltshpType = rs.getString(1);
						r.parentType = rs.getString(2);
						r.parentCode = rs.getString(3);
						r.childType = rs.getString(4);
						r.childCode = rs.getString(5);
						result.add(r);
					}
				} finally {
					action.closeResultSet(rs);
				}
				return result;
			}
		});
		refRltshps.put(ipOrg, list);
		return list;
	}

	private synchronized void loadOrgRelationships() {
		if (clientParents != null) return;
		withAction(new Loader<Object>() {
			public Object load(DBAction action) throws Exception {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT IpParent, IpChild, InternalReferenceId\n");
				sql.append("FROM IpRltshp\n");
				sql.append("WHERE RltshpTypeCode = ?\n");
				sql.append("AND (EndDate IS NULL OR EndDate > ?)");
				PreparedStatement ps = action.prepareStatement(sql.toString());
				ps.setString(1, "CUSTOMER");
				ps.setDate(2, new java.sql.Date(System.currentTimeMillis()));
				ResultSet rs = ps.executeQuery();
				Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
				Map<String, Integer> refs = new HashMap<String, Integer>();
				try {
					while (rs.next()) {
						Integer parent = ResultSetUtil.getInteger(rs.getObject(1));
						Integer child = ResultSetUtil.getInteger(rs.getObject(2));
						parents.put(child, parent);
						String ref = rs.getString(3);
						if (ref != null) refs.put(ref, child);
					}
				} finally {
					action.closeResultSet(rs);
				}
				clientParents = parents;
				clientReferences = refs;
				return null;
			}
		});
	}

	// ------------------------------------------------------------------ parameters

	/**
	 * A system parameter of an organisation; a client organisation without its own value takes
	 * the value of its primary organisation. Null when neither has one.
	 */
	public String getOrgParm(Integer ipOrg, String key) {
		if (ipOrg == null) ipOrg = Const.UNO;
		Map<String, String> map = parms(ipOrg);
		if (map.containsKey(key) && map.get(key) != null) return map.get(key);
		Integer primary = getPrimaryOrg(ipOrg);
		if (primary != null && !primary.equals(ipOrg)) {
			return parms(primary).get(key);
		}
		return null;
	}

	/**
	 * The system parameters an organisation has set (not those of its primary organisation).
	 */
	public Map<String, String> getOrgParms(Integer ipOrg) {
		return Collections.unmodifiableMap(parms(ipOrg == null ? Const.UNO : ipOrg));
	}

	/**
	 * A custom parameter (Configuration type CUSTOM) of an organisation.
	 */
	public String getCustomParm(Integer ipOrg, String key) {
		return getCustomParms(ipOrg).get(key);
	}

	/**
	 * The custom parameters of an organisation (a copy).
	 */
	public Map<String, String> getCustomParms(Integer ipOrg) {
		Integer org = ipOrg == null ? Const.UNO : ipOrg;
		Map<String, String> map;
		synchronized (this) {
			map = customParameters.get(org);
			if (map == null) {
				map = loadConfiguration(org, "CUSTOM");
				customParameters.put(org, map);
			}
		}
		return new HashMap<String, String>(map);
	}

	/** The name the application goes by: that of the primary organisation. */
	public String getAppName() {
		return getOrgName(Const.UNO);
	}

	/** The address users reach the application at (parameter EXTERNALURL). */
	public String getExternalURL(Integer ipOrg) {
		return getOrgParm(ipOrg, "EXTERNALURL");
	}

	/** Whether client organisations are used (parameter CLIENTORGS). */
	public boolean isClientOrgsEnabled() {
		return "YES".equals(getOrgParm(Const.UNO, "CLIENTORGS"));
	}

	public static boolean isClientOrgsEnabledStatic() {
		return getInstance().isClientOrgsEnabled();
	}

	/**
	 * Of the date periods given, those the organisation has not made unavailable (Configuration
	 * type DATE_PERIOD, value UNAVAILABLE), in the order given.
	 */
	public ArrayList<String> getActiveFilterPeriods(Integer ipOrg, Collection<String> periodCodes) {
		Integer org = ipOrg == null ? Const.UNO : ipOrg;
		Map<String, String> map;
		synchronized (this) {
			map = datePeriods.get(org);
			if (map == null) {
				map = loadConfiguration(org, "DATE_PERIOD");
				datePeriods.put(org, map);
			}
		}
		ArrayList<String> active = new ArrayList<String>();
		if (periodCodes == null) return active;
		for (String code : periodCodes) {
			String v = map.get(code);
			if (!"UNAVAILABLE".equals(v)) {
				if (!active.contains(code)) active.add(code);
			}
		}
		return active;
	}

	// ------------------------------------------------------------------ reference codes

	/**
	 * The reference codes of a type of an organisation, in screen order (copies).
	 */
	public ArrayList<RefCodeUtilBean> getOrgRefCodes(Integer ipOrg, String refTypeCode) {
		ArrayList<RefCodeUtilBean> list = new ArrayList<RefCodeUtilBean>();
		List<RefCodeUtilBean> codes = codes(ipOrg == null ? Const.UNO : ipOrg).get(refTypeCode);
		if (codes != null) {
			for (RefCodeUtilBean b : codes) {
				list.add(copy(b));
			}
		}
		return list;
	}

	/**
	 * The reference codes of a type, optionally with those of the primary organisation.
	 *
	 * @param withPrimary whether the codes of the organisation's primary organisation are added
	 * @param sorted whether the result is sorted by description (else screen order)
	 */
	public ArrayList<RefCodeUtilBean> getRefCodes(Integer ipOrg, String refTypeCode, boolean withPrimary, boolean sorted) {
		ArrayList<RefCodeUtilBean> list = getOrgRefCodes(ipOrg, refTypeCode);
		if (withPrimary) {
			Integer primary = getPrimaryOrg(ipOrg);
			if (primary != null && !primary.equals(ipOrg == null ? Const.UNO : ipOrg)) list.addAll(getOrgRefCodes(primary, refTypeCode));
		}
		if (sorted) {
			Collections.sort(list, new Comparator<RefCodeUtilBean>() {
				public int compare(RefCodeUtilBean a, RefCodeUtilBean b) {
					String da = a.getValue3() != null ? a.getValue3() : a.getValue2();
					String db = b.getValue3() != null ? b.getValue3() : b.getValue2();
					return String.valueOf(da).compareToIgnoreCase(String.valueOf(db));
				}
			});
		}
		return list;
	}

	/**
	 * One reference code (a copy), or null when the organisation has no such code.
	 */
	public RefCodeUtilBean getOrgRefCode(Integer ipOrg, String refTypeCode, String refCode) {
		List<RefCodeUtilBean> codes = codes(ipOrg == null ? Const.UNO : ipOrg).get(refTypeCode);
		if (codes == null || refCode == null) return null;
		for (RefCodeUtilBean b : codes) {
			if (refCode.equals(b.getValue2())) return copy(b);
		}
		return null;
	}

	/**
	 * The short description of a reference code; the code itself when it has none.
	 */
	public String getOrgRefCodeDesc(Integer ipOrg, String refTypeCode, String refCode) {
		RefCodeUtilBean b = getOrgRefCode(ipOrg, refTypeCode, refCode);
		if (b == null || b.getValue3() == null) return refCode;
		return b.getValue3();
	}

	/**
	 * The colours of the reference codes that have one: code to colour.
	 */
	public HashMap<String, String> getRefCodeColours(Integer ipOrg) {
		HashMap<String, String> colours = new HashMap<String, String>();
		for (List<RefCodeUtilBean> list : codes(ipOrg == null ? Const.UNO : ipOrg).values()) {
			for (RefCodeUtilBean b : list) {
				if (b.getColour() != null) colours.put(b.getValue2(), b.getColour());
			}
		}
		return colours;
	}

	/**
	 * The child codes of a parent code (e.g. the sub categories of a category), as reference codes
	 * of the child type.
	 */
	public ArrayList<RefCodeUtilBean> getOrgRltshpList(Integer ipOrg, String rltshpTypeCode, String parentTypeCode,
			String parentCode, String childTypeCode) {
		Integer org = ipOrg == null ? Const.UNO : ipOrg;
		ArrayList<RefCodeUtilBean> list = new ArrayList<RefCodeUtilBean>();
		for (Rltshp r : rltshps(org)) {
			if (matches(r.rltshpType, rltshpTypeCode) && matches(r.parentType, parentTypeCode) && matches(r.parentCode, parentCode)
					&& (childTypeCode == null || childTypeCode.equals(r.childType))) {
				RefCodeUtilBean b = getOrgRefCode(org, r.childType, r.childCode);
				list.add(b != null ? b : new RefCodeUtilBean(r.childType, r.childCode, r.childCode, null, org.toString()));
			}
		}
		return list;
	}

	/**
	 * The child codes of a parent code, of any child type.
	 */
	public ArrayList<RefCodeUtilBean> getOrgRltshpList(Integer ipOrg, String rltshpTypeCode, String parentTypeCode,
			String parentCode) {
		return getOrgRltshpList(ipOrg, rltshpTypeCode, parentTypeCode, parentCode, null);
	}

	/**
	 * The parent codes of a child code (e.g. the view categories a field category belongs to).
	 */
	public ArrayList<RefCodeUtilBean> getOrgRltshpListByChild(Integer ipOrg, String rltshpTypeCode,
			String parentTypeCode, String childTypeCode, String childCode) {
		Integer org = ipOrg == null ? Const.UNO : ipOrg;
		ArrayList<RefCodeUtilBean> list = new ArrayList<RefCodeUtilBean>();
		for (Rltshp r : rltshps(org)) {
			if (matches(r.rltshpType, rltshpTypeCode) && matches(r.parentType, parentTypeCode)
					&& matches(r.childType, childTypeCode) && matches(r.childCode, childCode)) {
				RefCodeUtilBean b = getOrgRefCode(org, r.parentType, r.parentCode);
				list.add(b != null ? b : new RefCodeUtilBean(r.parentType, r.parentCode, r.parentCode, null, org.toString()));
			}
		}
		return list;
	}

	/**
	 * Whether a code is a child of another code.
	 */
	public boolean findOrgRltshp(Integer ipOrg, String rltshpTypeCode, String parentTypeCode, String parentCode,
			String childTypeCode, String childCode) {
		for (Rltshp r : rltshps(ipOrg == null ? Const.UNO : ipOrg)) {
			if (matches(r.rltshpType, rltshpTypeCode) && matches(r.parentType, parentTypeCode) && matches(r.parentCode, parentCode)
					&& matches(r.childType, childTypeCode) && matches(r.childCode, childCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The parent code of a child code; null when it has none.
	 */
	public String getParent(Integer ipOrg, String rltshpTypeCode, String parentTypeCode, String childTypeCode,
			String childCode) {
		for (Rltshp r : rltshps(ipOrg == null ? Const.UNO : ipOrg)) {
			if (matches(r.rltshpType, rltshpTypeCode) && matches(r.parentType, parentTypeCode)
					&& (childTypeCode == null || childTypeCode.equals(r.childType)) && matches(r.childCode, childCode)) {
				return r.parentCode;
			}
		}
		return null;
	}

	/**
	 * The parent code of a child code of any type; null when it has none.
	 */
	public String getParent(Integer ipOrg, String rltshpTypeCode, String parentTypeCode, String childCode) {
		return getParent(ipOrg, rltshpTypeCode, parentTypeCode, null, childCode);
	}

	private static RefCodeUtilBean copy(RefCodeUtilBean b) {
		RefCodeUtilBean c = new RefCodeUtilBean(b.getValue1(), b.getValue2(), b.getValue3(), b.getValue4(), b.getValue5());
		c.setSortOrder(b.getSortOrder());
		c.setColour(b.getColour());
		c.setImageId(b.getImageId());
		return c;
	}

	private static boolean matches(String value, String wanted) {
		return wanted == null ? true : wanted.equals(value);
	}

	/**
	 * The categories (and, when asked, sub categories) of a content type the user may use at an
	 * access level.
	 *
	 * @param contentType REPORT, DASHBOARD, STORYBOARD, VIEW, ...
	 * @param withSubCategories whether accessible sub categories are listed too
	 * @param accessLevel READ, UPDATE, ...
	 */
	public ArrayList<RefCodeUtilBean> getAccessList(SessionBean sb, Integer ipOrg, String contentType,
			boolean withSubCategories, String accessLevel) {
		ArrayList<RefCodeUtilBean> list = new ArrayList<RefCodeUtilBean>();
		String catType = "VIEW".equals(contentType) ? "VIEWCATEGORY" : "RPTCATEGORY";
		String subType = "VIEW".equals(contentType) ? "FIELDCATEGORY" : "RPTSUBCATEGORY";
		for (RefCodeUtilBean cat : getOrgRefCodes(ipOrg, catType)) {
			if (sb != null && sb.hasKBAccess(ipOrg, contentType, cat.getValue2(), null, accessLevel)) {
				list.add(cat);
			}
			if (withSubCategories) {
				for (RefCodeUtilBean sub : getOrgRltshpList(ipOrg, "PRIMARY", catType, cat.getValue2(), subType)) {
					if (sb != null && sb.hasKBAccess(ipOrg, contentType, cat.getValue2(), sub.getValue2(), accessLevel)) {
						list.add(sub);
					}
				}
			}
		}
		return list;
	}

	/**
	 * The categories of an access list (see getAccessList).
	 *
	 * @param withParentsOfSubCategories whether a category is listed also when only one of its sub
	 *            categories is in the access list
	 */
	public ArrayList<RefCodeUtilBean> getCategoryAccess(SessionBean sb, Integer ipOrg, String contentType,
			ArrayList<RefCodeUtilBean> accessList, String accessLevel, boolean withParentsOfSubCategories) {
		String catType = "VIEW".equals(contentType) ? "VIEWCATEGORY" : "RPTCATEGORY";
		Map<String, RefCodeUtilBean> cats = new LinkedHashMap<String, RefCodeUtilBean>();
		if (accessList != null) {
			for (RefCodeUtilBean b : accessList) {
				if (catType.equals(b.getValue1())) {
					cats.put(b.getValue2(), b);
				} else if (withParentsOfSubCategories) {
					String parent = getParent(ipOrg, "PRIMARY", catType, b.getValue1(), b.getValue2());
					if (parent != null && !cats.containsKey(parent)) {
						RefCodeUtilBean p = getOrgRefCode(ipOrg, catType, parent);
						if (p != null) cats.put(parent, p);
					}
				}
			}
		}
		return new ArrayList<RefCodeUtilBean>(cats.values());
	}

	// ------------------------------------------------------------------ roles

	/**
	 * The functions of a role of an organisation (AccessClassListBeans).
	 */
	public ArrayList getOrgRoleFunctions(final Integer ipOrg, final String roleCode) {
		String key = ipOrg + "|" + roleCode;
		synchronized (this) {
			ArrayList list = roleFunctions.get(key);
			if (list == null) {
				list = withAction(new Loader<ArrayList>() {
					public ArrayList load(DBAction action) throws Exception {
						AccessClassListBean search = new AccessClassListBean();
						search.setIpOrg(ipOrg);
						search.setRoleCode(roleCode);
						return new ArrayList<AccessClassListBean>(new AccessClassListManager().selectAccessClassLists(action, search));
					}
				});
				roleFunctions.put(key, list);
			}
			return new ArrayList(list);
		}
	}

	/**
	 * The roles of an organisation (reference codes of type ROLE).
	 */
	public ArrayList<RefCodeUtilBean> getOrgRoles(Integer ipOrg) {
		return getOrgRefCodes(ipOrg, "ROLE");
	}

	// ------------------------------------------------------------------ organisations

	/**
	 * The name of an organisation.
	 */
	public String getOrgName(final Integer ipOrg) {
		synchronized (this) {
			if (orgNames.containsKey(ipOrg)) return orgNames.get(ipOrg);
		}
		String name = withAction(new Loader<String>() {
			public String load(DBAction action) throws Exception {
				PreparedStatement ps = action.prepareStatement("SELECT OrgName FROM Organisation WHERE IpOrg = ?");
				ps.setInt(1, ipOrg.intValue());
				ResultSet rs = ps.executeQuery();
				try {
					return rs.next() ? rs.getString(1) : null;
				} finally {
					action.closeResultSet(rs);
				}
			}
		});
		synchronized (this) {
			orgNames.put(ipOrg, name);
		}
		return name;
	}

	/**
	 * The primary organisation of an organisation: its parent when it is a client organisation,
	 * else itself.
	 */
	public Integer getPrimaryOrg(Integer ipOrg) {
		if (ipOrg == null) return Const.UNO;
		synchronized (this) {
			loadOrgRelationships();
			Integer parent = clientParents.get(ipOrg);
			return parent != null ? parent : ipOrg;
		}
	}

	/**
	 * The client organisation with a client reference; null when there is none.
	 */
	public Integer getOrgForInternalReferenceId(String clientReference) {
		if (clientReference == null) return null;
		synchronized (this) {
			loadOrgRelationships();
			return clientReferences.get(clientReference);
		}
	}

	/**
	 * Whether one organisation is the other, or its client or primary organisation.
	 */
	public boolean isOrgRelationshipValid(Integer org1, Integer org2) {
		if (org1 == null || org2 == null) return false;
		if (org1.equals(org2)) return true;
		return org1.equals(getPrimaryOrg(org2)) || org2.equals(getPrimaryOrg(org1));
	}
}
