package com.brinorix.data;

import java.io.Serializable;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of StaffMemberRole: a role (RoleCode of the organisation IpAccessOrg) given to a person
 * (IpEmployee) of an organisation (IpEmployer) for a period. When loaded for a logon it also carries
 * the description of the role, whether it is the guest role, and its functions with the access letters
 * granted on each.
 */
public class StaffMemberRoleBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpEmployee;
	private Integer IpEmployer;
	private Integer IpAccessOrg;
	private String RoleCode;
	private Date StartDate;
	private Date EndDate;
	/** short description of the role; "(Unknown Role)" when the role does not exist */
	private String RoleDescription = "(Unknown Role)";
	/** true for the guest role of the organisation */
	private boolean Guest;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte StaffMemberRoleChangeStat = EBC_INSERT;

	public StaffMemberRoleBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return StaffMemberRoleChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.StaffMemberRoleChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.StaffMemberRoleChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpEmployee() {
		return IpEmployee;
	}

	public void setIpEmployee(Integer IpEmployee) {
		if (this.StaffMemberRoleChangeStat != EBC_UNCHANGED) {
			this.IpEmployee = IpEmployee;
		} else if ((this.IpEmployee == null) ? (IpEmployee != null) : !this.IpEmployee.equals(IpEmployee)) {
			this.IpEmployee = IpEmployee;
			this.StaffMemberRoleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpEmployer() {
		return IpEmployer;
	}

	public void setIpEmployer(Integer IpEmployer) {
		if (this.StaffMemberRoleChangeStat != EBC_UNCHANGED) {
			this.IpEmployer = IpEmployer;
		} else if ((this.IpEmployer == null) ? (IpEmployer != null) : !this.IpEmployer.equals(IpEmployer)) {
			this.IpEmployer = IpEmployer;
			this.StaffMemberRoleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpAccessOrg() {
		return IpAccessOrg;
	}

	public void setIpAccessOrg(Integer IpAccessOrg) {
		if (this.StaffMemberRoleChangeStat != EBC_UNCHANGED) {
			this.IpAccessOrg = IpAccessOrg;
		} else if ((this.IpAccessOrg == null) ? (IpAccessOrg != null) : !this.IpAccessOrg.equals(IpAccessOrg)) {
			this.IpAccessOrg = IpAccessOrg;
			this.StaffMemberRoleChangeStat = EBC_UPDATE;
		}
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String RoleCode) {
		if (this.StaffMemberRoleChangeStat != EBC_UNCHANGED) {
			this.RoleCode = RoleCode;
		} else if ((this.RoleCode == null) ? (RoleCode != null) : !this.RoleCode.equals(RoleCode)) {
			this.RoleCode = RoleCode;
			this.StaffMemberRoleChangeStat = EBC_UPDATE;
		}
	}

	public Date getStartDate() {
		return StartDate;
	}

	public void setStartDate(Date StartDate) {
		if (this.StaffMemberRoleChangeStat != EBC_UNCHANGED) {
			this.StartDate = StartDate;
		} else if ((this.StartDate == null) ? (StartDate != null) : !this.StartDate.equals(StartDate)) {
			this.StartDate = StartDate;
			this.StaffMemberRoleChangeStat = EBC_UPDATE;
		}
	}

	public Date getEndDate() {
		return EndDate;
	}

	public void setEndDate(Date EndDate) {
		if (this.StaffMemberRoleChangeStat != EBC_UNCHANGED) {
			this.EndDate = EndDate;
		} else if ((this.EndDate == null) ? (EndDate != null) : !this.EndDate.equals(EndDate)) {
			this.EndDate = EndDate;
			this.StaffMemberRoleChangeStat = EBC_UPDATE;
		}
	}

	public String getRoleDescription() {
		return RoleDescription;
	}

	public void setRoleDescription(String RoleDescription) {
		this.RoleDescription = RoleDescription;
	}

	public boolean isGuest() {
		return Guest;
	}

	public void setGuest(boolean Guest) {
		this.Guest = Guest;
	}

	/** function name to access letters (C, R, U, D, ...) granted on it */
	private TreeMap<String, String> functions = new TreeMap<String, String>();

	/** function name to its function type code */
	private Map<String, String> functionTypes = new HashMap<String, String>();

	/**
	 * Replaces the functions of the role.
	 * 
	 * @param functionList the AccessClassListBeans of the role
	 */
	public void setFunctions(List<?> functionList) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		Map<String, String> types = new HashMap<String, String>();
		if (functionList != null) {
			for (Object o : functionList) {
				AccessClassListBean acl = (AccessClassListBean) o;
				if (acl.getFunctionName() == null) {
					continue;
				}
				map.put(acl.getFunctionName(), (acl.getAccessLevelCode() == null) ? "" : acl.getAccessLevelCode());
				if (acl.getFunctionTypeCode() != null) {
					types.put(acl.getFunctionName(), acl.getFunctionTypeCode());
				}
			}
		}
		this.functions = map;
		this.functionTypes = types;
	}

	/**
	 * @return the functions of the role: function name to the access letters granted on it
	 */
	public TreeMap<String, String> getAllFunctions() {
		return functions;
	}

	/**
	 * @return true when the role holds the function, whatever the access on it
	 */
	public boolean hasFunction(String functionName) {
		return functionName != null && functions.containsKey(functionName);
	}

	/**
	 * @param functionName the function
	 * @param crud the access letters asked for, e.g. "C" or "CU"; every letter must be granted
	 * @return true when the role holds the function with all the letters asked for
	 */
	public boolean isCRUD(String functionName, String crud) {
		String granted = (functionName == null) ? null : functions.get(functionName);
		if (granted == null) {
			return false;
		}
		if (crud == null) {
			return true;
		}
		for (int i = 0; i < crud.length(); i++) {
			if (granted.indexOf(crud.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * As isCRUD(String, String), where a function type, when given, must also match the type the
	 * function was loaded with (a function loaded without a type matches any).
	 */
	public boolean isCRUD(String functionName, String functionTypeCode, String crud) {
		if (functionTypeCode != null) {
			String type = functionTypes.get(functionName);
			if (type != null && !type.equals(functionTypeCode)) {
				return false;
			}
		}
		return isCRUD(functionName, crud);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("StaffMemberRoleBean[");
		s.append("IpEmployee=").append(IpEmployee);
		s.append(", IpEmployer=").append(IpEmployer);
		s.append(", IpAccessOrg=").append(IpAccessOrg);
		s.append(", RoleCode=").append(RoleCode);
		s.append(", StartDate=").append(StartDate);
		s.append(", EndDate=").append(EndDate);
		s.append(", changeStat=").append(StaffMemberRoleChangeStat);
		s.append("]");
		return s.toString();
	}
}
