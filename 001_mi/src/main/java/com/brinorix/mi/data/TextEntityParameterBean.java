package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one TextEntityParameter row: a typed property of a text entity, such as the
 * status, type or assignee of a task, the resolution of a comment or the pointer of a stream
 * entry. Type and Property are stored by their constant names.
 * It tracks its own persistence state in TextEntityParameterChangeStat.
 */
public class TextEntityParameterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(TextEntityParameterBean.class);

	/** The kind of text entity a parameter belongs to. */
	public enum Type {
		TASK,
		COMMENT,
		STREAM
	}

	/** The parameters a text entity can hold. */
	public enum Property {
		TASKSTATUS,
		TASKTYPE,
		TASKPRIORITY,
		TASKIPASSIGNED,
		TASKCONTENTTYPE,
		TASKCLOSEGMTDATETIME,
		COMMENTRESOLUTIONSTATUS,
		STREAMPOINTER
	}

	public TextEntityParameterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public TextEntityParameterBean(Integer textId, Type type, Property property, String value) {
		this.textId = textId;
		this.type = type;
		this.property = property;
		this.value = value;
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte TextEntityParameterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return TextEntityParameterChangeStat; }
	public void setEBChangeStat(byte changeVal) { TextEntityParameterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { TextEntityParameterChangeStat = EBC_UNCHANGED; }

	private Integer textId = null;

	public Integer getTextId() { return textId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is. Only an unchanged bean (0) compares old and new values and moves to
	 * 1 on a real difference, including null to value and value to null.
	 */
	public void setTextId(Integer value) {
		if (TextEntityParameterChangeStat != EBC_UNCHANGED) {
			textId = value;
		} else if ((textId != null || value != null) &&
			(textId == null || value == null || !value.equals(textId))) {
			textId = value;
			TextEntityParameterChangeStat = EBC_UPDATE;
		}
	}

	private Type type = null;

	public Type getType() { return type; }
	public void setType(Type value) {
		if (TextEntityParameterChangeStat != EBC_UNCHANGED) {
			type = value;
		} else if (type != value) {
			type = value;
			TextEntityParameterChangeStat = EBC_UPDATE;
		}
	}

	private Property property = null;

	public Property getProperty() { return property; }
	public void setProperty(Property value) {
		if (TextEntityParameterChangeStat != EBC_UNCHANGED) {
			property = value;
		} else if (property != value) {
			property = value;
			TextEntityParameterChangeStat = EBC_UPDATE;
		}
	}

	private String value = null;

	public String getValue() { return value; }
	public void setValue(String newValue) {
		if (TextEntityParameterChangeStat != EBC_UNCHANGED) {
			value = newValue;
		} else if ((value != null || newValue != null) &&
			(value != null || newValue == null || !newValue.trim().equals("")) &&
			(value == null || newValue == null || !newValue.equals(value))) {
			value = newValue;
			TextEntityParameterChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(256);

		sbuf.append("TextEntityParameter Bean Contents:\n");

		switch (TextEntityParameterChangeStat) {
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

		sbuf.append("\nTextId: ");
		sbuf.append(textId);
		sbuf.append("\nType: ");
		sbuf.append(type);
		sbuf.append("\nProperty: ");
		sbuf.append(property);
		sbuf.append("\nValue: ");
		sbuf.append(value);

		return sbuf.toString();
	} // End toString()
}
