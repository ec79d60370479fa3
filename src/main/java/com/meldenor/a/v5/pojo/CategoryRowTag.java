package com.meldenor.a.v5.pojo;

import org.codehaus.jackson.JsonNode;

/* Tag of a category or topic row of the search tab. */
public class CategoryRowTag {

	private boolean hasChildren;
	private String id;
	private JsonNode json;

	public CategoryRowTag(boolean hasChildren, String id, JsonNode json) {
		this.hasChildren = hasChildren;
		this.id = id;
		this.json = json;
	}

	public boolean hasChildren() {
		return hasChildren;
	}

	public String getId() {
		return id;
	}

	public JsonNode getJson() {
		return json;
	}
}
