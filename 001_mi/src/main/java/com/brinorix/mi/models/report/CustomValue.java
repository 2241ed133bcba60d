package com.brinorix.mi.models.report;

import java.io.Serializable;

/**
 * One option of a drop-down or list shown by a model: a value with its description. A disabled
 * option is a heading that cannot be chosen. Options may carry a sort order or an image or colour,
 * and options of a grouped list carry their group, whether they head the group, their level and a
 * type code.
 *
 * @param <T> type of the value
 */
public class CustomValue<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private T value = null;
	private String description = null;
	private boolean disabled = false;
	private Integer sortOrder = null;
	private Integer groupId = null;
	private boolean groupHeader = false;
	private Integer level = null;
	private String typeCode = null;
	private Integer imageId = null;
	private String colour = null;

	public CustomValue() {
	}

	public CustomValue(T value, String description) {
		this.value = value;
		this.description = description;
	}

	public CustomValue(T value, String description, boolean disabled) {
		this(value, description);
		this.disabled = disabled;
	}

	public CustomValue(T value, String description, Integer sortOrder) {
		this(value, description);
		this.sortOrder = sortOrder;
	}

	public CustomValue(T value, String description, boolean disabled, Integer sortOrder) {
		this(value, description, disabled);
		this.sortOrder = sortOrder;
	}

	/**
	 * Option shown with an image or a colour, such as a value of a reference code filter.
	 * @param value the value
	 * @param description the text shown
	 * @param imageId the image shown beside the option, or null
	 * @param colour the colour shown beside the option, or null
	 */
	public CustomValue(T value, String description, Integer imageId, String colour) {
		this(value, description);
		this.imageId = imageId;
		this.colour = colour;
	}

	/**
	 * Option of a grouped list.
	 * @param value the value
	 * @param description the text shown
	 * @param disabled true for a heading that cannot be chosen
	 * @param groupId the group the option belongs to
	 * @param groupHeader true for the option that heads its group
	 * @param level nesting level of the option
	 * @param typeCode type of the option's value, such as a field type
	 */
	public CustomValue(T value, String description, boolean disabled, Integer groupId, boolean groupHeader, Integer level, String typeCode) {
		this(value, description, disabled);
		this.groupId = groupId;
		this.groupHeader = groupHeader;
		this.level = level;
		this.typeCode = typeCode;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public boolean isGroupHeader() {
		return groupHeader;
	}

	public Integer getLevel() {
		return level;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public Integer getImageId() {
		return imageId;
	}

	public String getColour() {
		return colour;
	}
}
