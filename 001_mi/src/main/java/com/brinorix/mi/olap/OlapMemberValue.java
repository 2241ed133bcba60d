package com.brinorix.mi.olap;

import com.brinorix.mi.data.ReportFieldTemplateBean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.olap4j.metadata.Member;

/**
 * A dimension member as a report value: its caption, unique name and hierarchy, and the value
 * read from the caption for the field's data type (a date through the field's pattern, or a
 * number), which is null when no such value applies. The member's ancestors are kept too, so the
 * value of a higher level can be found without asking the cube again. It holds no live cube
 * objects, so it can be copied by serialisation.
 */
public class OlapMemberValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer fieldTemplateId;
	private String caption;
	private String uniqueName;
	private String hierarchyUniqueName;
	private String levelUniqueName;
	private Object convertedValue;
	private OlapMemberValue parent;

	/**
	 * A member with no field, so with no converted value.
	 */
	public OlapMemberValue(Member member) {
		this(member, null);
	}

	/**
	 * A member of the given field; the caption is converted for the field's data type.
	 */
	public OlapMemberValue(Member member, ReportFieldTemplateBean template) {
		this.fieldTemplateId = template != null ? template.getFieldTemplateId() : null;
		this.caption = member.getCaption();
		this.uniqueName = member.getUniqueName();
		this.hierarchyUniqueName = member.getHierarchy() != null ? member.getHierarchy().getUniqueName() : null;
		this.levelUniqueName = member.getLevel() != null ? member.getLevel().getUniqueName() : null;
		this.convertedValue = convert(caption, template);
		if (member.getParentMember() != null)
			this.parent = new OlapMemberValue(member.getParentMember(), null);
	}

	/**
	 * A value that did not come from the cube.
	 */
	public OlapMemberValue(Integer fieldTemplateId, String caption, String uniqueName, Object convertedValue) {
		this.fieldTemplateId = fieldTemplateId;
		this.caption = caption;
		this.uniqueName = uniqueName;
		this.convertedValue = convertedValue;
	}

	/**
	 * The caption read for the field's converted data type: DATE, TIMESTAMP and TIME through the
	 * field's pattern, NUMERIC and INTEGER as numbers. Null for other types, or when the caption
	 * does not read.
	 */
	private static Object convert(String caption, ReportFieldTemplateBean template) {
		if (template == null || caption == null)
			return null;
		String type = template.getConvertedDataType();
		try {
			if ("DATE".equals(type) || "TIMESTAMP".equals(type) || "TIME".equals(type)) {
				String pattern = template.getValidationFunctionName();
				if (pattern == null || pattern.trim().length() == 0)
					return null;
				return new SimpleDateFormat(pattern).parse(caption);
			}
			if ("NUMERIC".equals(type))
				return new BigDecimal(caption.trim());
			if ("INTEGER".equals(type))
				return Integer.valueOf(caption.trim());
		} catch (Exception e) {
			// a caption that does not read has no converted value
		}
		return null;
	}

	/**
	 * The ancestor of this member on the level with the given unique name, or null.
	 */
	OlapMemberValue getAncestorOnLevel(String levelName) {
		for (OlapMemberValue m = parent; m != null; m = m.parent) {
			if (levelName != null && levelName.equals(m.levelUniqueName))
				return m;
		}
		return null;
	}

	/**
	 * The ancestor the given number of levels up, or null.
	 */
	OlapMemberValue getAncestor(int generations) {
		OlapMemberValue m = this;
		for (int i = 0; i < generations && m != null; i++)
			m = m.parent;
		return m;
	}

	/**
	 * This member as a value of the given field, its caption converted for that field.
	 */
	OlapMemberValue asValueOf(ReportFieldTemplateBean template) {
		OlapMemberValue value = new OlapMemberValue(template != null ? template.getFieldTemplateId() : null, caption, uniqueName,
				convert(caption, template));
		value.hierarchyUniqueName = hierarchyUniqueName;
		value.levelUniqueName = levelUniqueName;
		value.parent = parent;
		return value;
	}

	public Integer getFieldTemplateId() {
		return fieldTemplateId;
	}

	public String getCaption() {
		return caption;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getHierarchyUniqueName() {
		return hierarchyUniqueName;
	}

	public Object getConvertedValue() {
		return convertedValue;
	}

	public String toString() {
		return caption;
	}

	/**
	 * Two values are equal when their unique names and captions are.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof OlapMemberValue))
			return false;
		OlapMemberValue other = (OlapMemberValue) o;
		return (uniqueName == null ? other.uniqueName == null : uniqueName.equals(other.uniqueName))
				&& (caption == null ? other.caption == null : caption.equals(other.caption));
	}

	public int hashCode() {
		return (uniqueName == null ? 0 : uniqueName.hashCode()) * 31 + (caption == null ? 0 : caption.hashCode());
	}
}
