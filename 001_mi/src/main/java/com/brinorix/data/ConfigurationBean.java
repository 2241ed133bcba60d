package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of Configuration: a setting (ConfigCode, ConfigData) of an organisation, grouped by
 * ConfigTypeCode (SYSTEM, CUSTOM, ...).
 */
public class ConfigurationBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String ConfigTypeCode;
	private String ConfigCode;
	private String ConfigData;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte ConfigurationChangeStat = EBC_INSERT;

	public ConfigurationBean() {
	}

	/**
	 * Assigns every persistent field directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public ConfigurationBean(Integer ipOrg, String configTypeCode, String configCode, String configData) {
		this.IpOrg = ipOrg;
		this.ConfigTypeCode = configTypeCode;
		this.ConfigCode = configCode;
		this.ConfigData = configData;
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return ConfigurationChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.ConfigurationChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.ConfigurationChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.ConfigurationChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.ConfigurationChangeStat = EBC_UPDATE;
		}
	}

	public String getConfigTypeCode() {
		return ConfigTypeCode;
	}

	public void setConfigTypeCode(String ConfigTypeCode) {
		if (this.ConfigurationChangeStat != EBC_UNCHANGED) {
			this.ConfigTypeCode = ConfigTypeCode;
		} else if ((this.ConfigTypeCode == null) ? (ConfigTypeCode != null) : !this.ConfigTypeCode.equals(ConfigTypeCode)) {
			this.ConfigTypeCode = ConfigTypeCode;
			this.ConfigurationChangeStat = EBC_UPDATE;
		}
	}

	public String getConfigCode() {
		return ConfigCode;
	}

	public void setConfigCode(String ConfigCode) {
		if (this.ConfigurationChangeStat != EBC_UNCHANGED) {
			this.ConfigCode = ConfigCode;
		} else if ((this.ConfigCode == null) ? (ConfigCode != null) : !this.ConfigCode.equals(ConfigCode)) {
			this.ConfigCode = ConfigCode;
			this.ConfigurationChangeStat = EBC_UPDATE;
		}
	}

	public String getConfigData() {
		return ConfigData;
	}

	public void setConfigData(String ConfigData) {
		if (this.ConfigurationChangeStat != EBC_UNCHANGED) {
			this.ConfigData = ConfigData;
		} else if ((this.ConfigData == null) ? (ConfigData != null) : !this.ConfigData.equals(ConfigData)) {
			this.ConfigData = ConfigData;
			this.ConfigurationChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("ConfigurationBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", ConfigTypeCode=").append(ConfigTypeCode);
		s.append(", ConfigCode=").append(ConfigCode);
		s.append(", ConfigData=").append(ConfigData);
		s.append(", changeStat=").append(ConfigurationChangeStat);
		s.append("]");
		return s.toString();
	}
}
