package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.xml.v4.TranslationExportBeanV4;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one TranslationText row: the translation of one text of a report, view,
 * dashboard, source, category or organisation setting into one language. UUID is the publish
 * UUID of the object (or -1), and the other keys say which text of it is meant.
 * It tracks its own persistence state in TranslationChangeStat.
 */
public class TranslationBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(TranslationBean.class);

	public TranslationBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public TranslationBean(
		String TextType,
		String UUID,
		String ReportUUID,
		String LanguageCode,
		Integer GroupNumber,
		Integer FilterId,
		Integer ParameterId,
		Integer FieldId,
		Integer FieldTemplateId,
		String CategoryCode,
		String SubCategoryCode,
		Integer IpOrg,
		String TranslatedText) {

		this.TextType = TextType;
		this.UUID = UUID;
		this.ReportUUID = ReportUUID;
		this.LanguageCode = LanguageCode;
		this.GroupNumber = GroupNumber;
		this.FilterId = FilterId;
		this.ParameterId = ParameterId;
		this.FieldId = FieldId;
		this.FieldTemplateId = FieldTemplateId;
		this.CategoryCode = CategoryCode;
		this.SubCategoryCode = SubCategoryCode;
		this.IpOrg = IpOrg;
		this.TranslatedText = TranslatedText;
	} // End TranslationBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte TranslationChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return TranslationChangeStat; }
	public void setEBChangeStat(byte changeVal) { TranslationChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { TranslationChangeStat = EBC_UNCHANGED; }

	private String TextType = null;

	public String getTextType() { return TextType; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setTextType(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			TextType = value;
		} else if ((TextType != null || value != null) &&
			(TextType != null || value == null || !value.trim().equals("")) &&
			(TextType == null || value == null || !value.equals(TextType))) {
			TextType = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private String UUID = null;

	public String getUUID() { return UUID; }
	public void setUUID(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			UUID = value;
		} else if ((UUID != null || value != null) &&
			(UUID != null || value == null || !value.trim().equals("")) &&
			(UUID == null || value == null || !value.equals(UUID))) {
			UUID = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private String ReportUUID = null;

	public String getReportUUID() { return ReportUUID; }
	public void setReportUUID(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			ReportUUID = value;
		} else if ((ReportUUID != null || value != null) &&
			(ReportUUID != null || value == null || !value.trim().equals("")) &&
			(ReportUUID == null || value == null || !value.equals(ReportUUID))) {
			ReportUUID = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private String LanguageCode = null;

	public String getLanguageCode() { return LanguageCode; }
	public void setLanguageCode(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			LanguageCode = value;
		} else if ((LanguageCode != null || value != null) &&
			(LanguageCode != null || value == null || !value.trim().equals("")) &&
			(LanguageCode == null || value == null || !value.equals(LanguageCode))) {
			LanguageCode = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private Integer GroupNumber = null;

	public Integer getGroupNumber() { return GroupNumber; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setGroupNumber(Integer value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			GroupNumber = value;
		} else if ((GroupNumber != null || value != null) &&
			(GroupNumber == null || value == null || !value.equals(GroupNumber))) {
			GroupNumber = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private Integer FilterId = null;

	public Integer getFilterId() { return FilterId; }
	public void setFilterId(Integer value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			FilterId = value;
		} else if ((FilterId != null || value != null) &&
			(FilterId == null || value == null || !value.equals(FilterId))) {
			FilterId = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParameterId = null;

	public Integer getParameterId() { return ParameterId; }
	public void setParameterId(Integer value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			ParameterId = value;
		} else if ((ParameterId != null || value != null) &&
			(ParameterId == null || value == null || !value.equals(ParameterId))) {
			ParameterId = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldId = null;

	public Integer getFieldId() { return FieldId; }
	public void setFieldId(Integer value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			FieldId = value;
		} else if ((FieldId != null || value != null) &&
			(FieldId == null || value == null || !value.equals(FieldId))) {
			FieldId = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldTemplateId = null;

	public Integer getFieldTemplateId() { return FieldTemplateId; }
	public void setFieldTemplateId(Integer value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			FieldTemplateId = value;
		} else if ((FieldTemplateId != null || value != null) &&
			(FieldTemplateId == null || value == null || !value.equals(FieldTemplateId))) {
			FieldTemplateId = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private String CategoryCode = null;

	public String getCategoryCode() { return CategoryCode; }
	public void setCategoryCode(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			CategoryCode = value;
		} else if ((CategoryCode != null || value != null) &&
			(CategoryCode != null || value == null || !value.trim().equals("")) &&
			(CategoryCode == null || value == null || !value.equals(CategoryCode))) {
			CategoryCode = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private String SubCategoryCode = null;

	public String getSubCategoryCode() { return SubCategoryCode; }
	public void setSubCategoryCode(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			SubCategoryCode = value;
		} else if ((SubCategoryCode != null || value != null) &&
			(SubCategoryCode != null || value == null || !value.trim().equals("")) &&
			(SubCategoryCode == null || value == null || !value.equals(SubCategoryCode))) {
			SubCategoryCode = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	private String TranslatedText = null;

	public String getTranslatedText() { return TranslatedText; }
	public void setTranslatedText(String value) {
		if (TranslationChangeStat != EBC_UNCHANGED) {
			TranslatedText = value;
		} else if ((TranslatedText != null || value != null) &&
			(TranslatedText != null || value == null || !value.trim().equals("")) &&
			(TranslatedText == null || value == null || !value.equals(TranslatedText))) {
			TranslatedText = value;
			TranslationChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A new translation (state insert) with the values of an exported one.
	 */
	public TranslationBean(TranslationExportBeanV4 exported) {
		this.TextType = exported.getTextType();
		this.UUID = exported.getUUID();
		this.ReportUUID = exported.getReportUUID();
		this.LanguageCode = exported.getLanguageCode();
		this.GroupNumber = exported.getGroupNumber();
		this.FilterId = exported.getFilterId();
		this.ParameterId = exported.getParameterId();
		this.FieldId = exported.getFieldId();
		this.FieldTemplateId = exported.getFieldTemplateId();
		this.CategoryCode = exported.getCategoryCode();
		this.SubCategoryCode = exported.getSubCategoryCode();
		this.IpOrg = exported.getIpOrg();
		this.TranslatedText = exported.getTranslatedText();
	}

	/**
	 * The kind of object the text belongs to, from the text type: DASHBOARD for DASH... texts,
	 * VIEW for VIEW... texts, REPORT for report, field, filter, chart and alert texts, SOURCE for
	 * data source texts, CATEGORY for category codes and ORG for the default page headers and
	 * footers. Null for an unknown or missing text type.
	 */
	public String getType() {
		if (TextType == null) {
			return null;
		}
		if (TextType.indexOf("CATCODE") >= 0) {
			return "CATEGORY";
		}
		if (TextType.startsWith("DASH")) {
			return "DASHBOARD";
		}
		if (TextType.startsWith("VIEW")) {
			return "VIEW";
		}
		if (TextType.startsWith("DATASOURCE")) {
			return "SOURCE";
		}
		if (TextType.startsWith("DEFAULTPAGE")) {
			return "ORG";
		}
		if (TextType.startsWith("REPORT") || TextType.startsWith("CHART") || "FILTERNAME".equals(TextType)) {
			return "REPORT";
		}
		return null;
	}

	/**
	 * Names the translation in an error message: text type, object UUID, the keys that are set and
	 * the language, for example "REPORTFIELD 6f1c...|12 (fr)".
	 */
	public String getErrorString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(TextType).append(' ').append(UUID);
		if (ReportUUID != null) sb.append('|').append(ReportUUID);
		if (GroupNumber != null) sb.append('|').append(GroupNumber);
		if (FilterId != null) sb.append('|').append(FilterId);
		if (ParameterId != null) sb.append('|').append(ParameterId);
		if (FieldId != null) sb.append('|').append(FieldId);
		if (FieldTemplateId != null) sb.append('|').append(FieldTemplateId);
		if (CategoryCode != null) sb.append('|').append(CategoryCode);
		if (SubCategoryCode != null) sb.append('|').append(SubCategoryCode);
		if (IpOrg != null) sb.append('|').append(IpOrg);
		sb.append(" (").append(LanguageCode).append(')');
		return sb.toString();
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("Translation Bean Contents:\n");

		switch (TranslationChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nTextType: ");
		sbuf.append(TextType);
		sbuf.append("\nUUID: ");
		sbuf.append(UUID);
		sbuf.append("\nReportUUID: ");
		sbuf.append(ReportUUID);
		sbuf.append("\nLanguageCode: ");
		sbuf.append(LanguageCode);
		sbuf.append("\nGroupNumber: ");
		sbuf.append(GroupNumber);
		sbuf.append("\nFilterId: ");
		sbuf.append(FilterId);
		sbuf.append("\nParameterId: ");
		sbuf.append(ParameterId);
		sbuf.append("\nFieldId: ");
		sbuf.append(FieldId);
		sbuf.append("\nFieldTemplateId: ");
		sbuf.append(FieldTemplateId);
		sbuf.append("\nCategoryCode: ");
		sbuf.append(CategoryCode);
		sbuf.append("\nSubCategoryCode: ");
		sbuf.append(SubCategoryCode);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nTranslatedText: ");
		sbuf.append(TranslatedText);

		return sbuf.toString();
	} // End toString()

}
