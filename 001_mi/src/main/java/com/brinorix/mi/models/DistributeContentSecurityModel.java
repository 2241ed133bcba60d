package com.brinorix.mi.models;

import com.google.gson.Gson;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.StoryboardObject;

/**
 * How a piece of content may be distributed: its broadcast access code, whether it may be
 * emailed and its external security code, with what the user's role and the content's data
 * source allow.
 */
public class DistributeContentSecurityModel {

	private String broadcastCode = null;
	private Boolean emailEnabled = null;
	private String externalSecurityCode = null;
	private boolean broadcastAllowed = false;
	private boolean subscribeAllowed = false;
	private boolean emailAllowed = false;

	public DistributeContentSecurityModel() {
	}

	/**
	 * @param json the settings as JSON
	 * @return the settings, or null for null or empty input
	 */
	public static DistributeContentSecurityModel fromJson(String json) {
		return new Gson().fromJson(json, DistributeContentSecurityModel.class);
	}

	/**
	 * Settings of a report.
	 */
	public static DistributeContentSecurityModel createModelFromSessionAndReport(SessionBean sb, ReportWrapperBean rwb) {
		ReportHeaderBean header = rwb.getReportHeader();
		DistributeContentSecurityModel model = new DistributeContentSecurityModel();
		model.broadcastCode = header.getBroadcastAccessCode();
		model.emailEnabled = header.getAdhocEmailEnabled();
		model.externalSecurityCode = header.getExternalSecurityCode();
		model.subscribeAllowed = sb.getCurrRole().hasFunction("BROADCAST") && rwb.getSource() != null && rwb.getSource().isPermitted(2);
		model.broadcastAllowed = sb.getCurrRole().hasFunction("REPORTCORPORATE") && rwb.getSource() != null && rwb.getSource().isPermitted(1);
		model.emailAllowed = sb.getCurrRole().hasFunction("REPORTEMAIL");
		return model;
	}

	/**
	 * Settings of a dashboard.
	 */
	public static DistributeContentSecurityModel createModelFromSessionAndReportGroupBean(SessionBean sb, ReportGroupBean rgb) {
		DistributeContentSecurityModel model = new DistributeContentSecurityModel();
		model.emailEnabled = rgb.getAdhocEmailEnabled();
		model.externalSecurityCode = rgb.getBroadcastSecurityCode();
		model.subscribeAllowed = sb.getCurrRole().hasFunction("BROADCAST");
		model.broadcastAllowed = sb.getCurrRole().hasFunction("REPORTCORPORATE");
		model.emailAllowed = sb.getCurrRole().hasFunction("REPORTEMAIL");
		return model;
	}

	/**
	 * Settings of a storyboard, which may only be emailed.
	 */
	public static DistributeContentSecurityModel createModelFromSessionAndStoryboard(SessionBean sb, StoryboardObject sbo) {
		DistributeContentSecurityModel model = new DistributeContentSecurityModel();
		model.emailAllowed = sb.getCurrRole().hasFunction("EMAILSTORYBOARD");
		model.emailEnabled = Boolean.valueOf(model.emailAllowed);
		return model;
	}

	public String getBroadcastCode() {
		return broadcastCode;
	}

	public Boolean getEmailEnabled() {
		return emailEnabled;
	}

	public String getExternalSecurityCode() {
		return externalSecurityCode;
	}

	public boolean isBroadcastAllowed() {
		return broadcastAllowed;
	}

	public void setBroadcastAllowed(boolean broadcastAllowed) {
		this.broadcastAllowed = broadcastAllowed;
	}

	public boolean isSubscribeAllowed() {
		return subscribeAllowed;
	}

	public void setSubscribeAllowed(boolean subscribeAllowed) {
		this.subscribeAllowed = subscribeAllowed;
	}

	public boolean isEmailAllowed() {
		return emailAllowed;
	}

	public void setEmailAllowed(boolean emailAllowed) {
		this.emailAllowed = emailAllowed;
	}
}
