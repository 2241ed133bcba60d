package com.brinorix.mi.models.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.sources.SourcePlatform;

/**
 * The start of the new source wizard: the kinds of data source that can be created and the data
 * sources that exist already, by name.
 */
public class NewSimpleSourceCreationModelImpl {

	private final List<Map<String, Object>> platforms = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> dataSources = new ArrayList<Map<String, Object>>();
	private final boolean userCanCreateDataSource;

	/**
	 * @param platforms the kinds of data source ({@link SourcePlatform})
	 * @param sb the current user
	 * @param dataSources the organisation's data sources by id ({@link ReportViewSourceBean})
	 */
	@SuppressWarnings("rawtypes")
	public NewSimpleSourceCreationModelImpl(List platforms, SessionBean sb, Map dataSources) {
		this.userCanCreateDataSource = sb.getCurrRole().isCRUD("DATASOURCE", "C") || sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C");

		if (platforms != null) {
			for (Object o : platforms) {
				SourcePlatform platform = (SourcePlatform) o;
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("sourceClassName", platform.getClass().getName());
				entry.put("name", platform.getPlatformName());
				entry.put("icon", platform.getConnectionDisplayIcon());
				entry.put("connectionMethodCode", platform.getSourceConnectionMethodCode());
				this.platforms.add(entry);
			}
		}
		if (dataSources != null) {
			for (Object o : dataSources.values()) {
				ReportViewSourceBean source = (ReportViewSourceBean) o;
				if (!sb.checkSourceAccess(source.getSourceId(), "READ")) {
					continue;
				}
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("sourceId", source.getSourceId());
				entry.put("name", source.getSourceName());
				entry.put("description", source.getSourceDescription());
				entry.put("connectionMethodCode", source.getConnectionMethodCode());
				this.dataSources.add(entry);
			}
		}
		Comparator<Map<String, Object>> byName = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				String na = a.get("name") == null ? "" : a.get("name").toString();
				String nb = b.get("name") == null ? "" : b.get("name").toString();
				return na.compareToIgnoreCase(nb);
			}
		};
		Collections.sort(this.platforms, byName);
		Collections.sort(this.dataSources, byName);
	}

	/**
	 * @return the kinds of data source, by name: sourceClassName, name, icon and
	 *         connectionMethodCode
	 */
	public List<Map<String, Object>> getPlatforms() {
		return platforms;
	}

	/**
	 * @return the data sources the user may read, by name: sourceId, name, description and
	 *         connectionMethodCode
	 */
	public List<Map<String, Object>> getDataSources() {
		return dataSources;
	}

	public boolean isUserCanCreateDataSource() {
		return userCanCreateDataSource;
	}
}
