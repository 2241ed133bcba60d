package com.brinorix.sources;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.pool.DBConnectionManager;

/**
 * A data source reached over HTTP (a web service or page).
 */
public class WebSourcePlatformImplementation extends SourcePlatform {

	private static final long serialVersionUID = 1L;

	public String getSourceConnectionMethodCode() {
		return "WEB";
	}

	public String getConnectionDisplayIcon() {
		return "images/datasource/web.png";
	}

	public String getPlatformName() {
		return "Web";
	}

	protected List<SourcePlatformInputParameter> createParameters() {
		List<SourcePlatformInputParameter> list = new ArrayList<SourcePlatformInputParameter>();
		list.add(param("URL", "mi.text.datasource.url", true, false, "http://"));
		list.add(param("USERNAME", "mi.text.datasource.username", false, false, null));
		list.add(param("PASSWORD", "mi.text.datasource.password", false, true, null));
		return list;
	}

	protected void applyTo(ReportViewSourceBean source) throws Exception {
		source.setDatabaseURL(text("URL"));
		source.setDatabaseTypeCode(getSourceConnectionMethodCode());
		applyCredentials(source);
	}

	/**
	 * Requests the address (with basic authentication when a user is given).
	 */
	protected String connect(ReportViewSourceBean source) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(source.getDatabaseURL()).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		if (source.getUserName() != null && source.getUserName().length() > 0) {
			String pwd = DBConnectionManager.decryptPassword(source.getPassword());
			String auth = source.getUserName() + ":" + (pwd == null ? "" : pwd);
			con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		try {
			int code = con.getResponseCode();
			if (code >= 400) throw new Exception("HTTP " + code + " " + con.getResponseMessage());
			return "HTTP " + code;
		} finally {
			con.disconnect();
		}
	}
}
