package com.brinorix.mi.models;

import com.brinorix.mi.models.timeline.DiscussionListModel;
import com.google.gson.Gson;

/**
 * A discussion list as posted back by the client.
 */
public class DiscussionListModelImpl implements DiscussionListModel {
	private Integer id;
	private String name;
	private String description;
	private String colour;
	private Integer order;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static DiscussionListModelImpl fromJson(String json) {
		return new Gson().fromJson(json, DiscussionListModelImpl.class);
	}

	public DiscussionListModelImpl() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getColour() {
		return colour;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}

	@Override
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
