package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of PersonConfiguration: a setting (ConfigCode, ConfigData) of one person, grouped by
 * ConfigTypeCode (USERCONFIG, ...).
 */
public class PersonConfigurationBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpPerson;
	private String ConfigTypeCode;
	private String ConfigCode;
	private String ConfigData;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte PersonConfigurationChangeStat = EBC_INSERT;

	public PersonConfigurationBean() {
	}

	/**
	 * Assigns every persistent field directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public PersonConfigurationBean(Integer ipPerson, String configTypeCode, String configCode, String configData) {
		this.IpPerson = ipPerson;
		this.ConfigTypeCode = configTypeCode;
		this.ConfigCode = configCode;
		this.ConfigData = configData;
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return PersonConfigurationChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.PersonConfigurationChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.PersonConfigurationChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpPerson() {
		return IpPerson;
	}

	public void setIpPerson(Integer IpPerson) {
		if (this.PersonConfigurationChangeStat != EBC_UNCHANGED) {
			this.IpPerson = IpPerson;
		} else if ((this.IpPerson == null) ? (IpPerson != null) : !this.IpPerson.equals(IpPerson)) {
			this.IpPerson = IpPerson;
			this.PersonConfigurationChangeStat = EBC_UPDATE;
		}
	}

	public String getConfigTypeCode() {
		return ConfigTypeCode;
	}

	public void setConfigTypeCode(String ConfigTypeCode) {
		if (this.PersonConfigurationChangeStat != EBC_UNCHANGED) {
			this.ConfigTypeCode = ConfigTypeCode;
		} else if ((this.ConfigTypeCode == null) ? (ConfigTypeCode != null) : !this.ConfigTypeCode.equals(ConfigTypeCode)) {
			this.ConfigTypeCode = ConfigTypeCode;
			this.PersonConfigurationChangeStat = EBC_UPDATE;
		}
	}

	public String getConfigCode() {
		return ConfigCode;
	}

	public void setConfigCode(String ConfigCode) {
		if (this.PersonConfigurationChangeStat != EBC_UNCHANGED) {
			this.ConfigCode = ConfigCode;
		} else if ((this.ConfigCode == null) ? (ConfigCode != null) : !this.ConfigCode.equals(ConfigCode)) {
			this.ConfigCode = ConfigCode;
			this.PersonConfigurationChangeStat = EBC_UPDATE;
		}
	}

	public String getConfigData() {
		return ConfigData;
	}

	public void setConfigData(String ConfigData) {
		if (this.PersonConfigurationChangeStat != EBC_UNCHANGED) {
			this.ConfigData = ConfigData;
		} else if ((this.ConfigData == null) ? (ConfigData != null) : !this.ConfigData.equals(ConfigData)) {
			this.ConfigData = ConfigData;
			this.PersonConfigurationChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("PersonConfigurationBean[");
		s.append("IpPerson=").append(IpPerson);
		s.append(", ConfigTypeCode=").append(ConfigTypeCode);
		s.append(", ConfigCode=").append(ConfigCode);
		s.append(", ConfigData=").append(ConfigData);
		s.append(", changeStat=").append(PersonConfigurationChangeStat);
		s.append("]");
		return s.toString();
	}
}
