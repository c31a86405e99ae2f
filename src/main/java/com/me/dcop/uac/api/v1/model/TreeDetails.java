/*
 * Holds tree request parameters: a required tree ID, a traversal flag, a parent ID, search text, a
 * view ID and a list of string maps. Fields are public and also have getters and setters, so
 * binding can use either.
 */
package com.me.dcop.uac.api.v1.model;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class TreeDetails
{
	/**
	 * These checks apply only when bean validation runs, and NotEmpty alone already rejects both
	 * null and "".
	 */
	@NotEmpty
	@NotNull
	public String treeId;
	public String is_traverse;
	public String parent_id;
	public String search;
	public String treeViewID;
	public List<Map<String,String>> resourceJSON;
	
	public String getTreeId() {
		return treeId;
	}
	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}
	public String getIs_traverse() {
		return is_traverse;
	}
	public void setIs_traverse(String is_traverse) {
		this.is_traverse = is_traverse;
	}
	public String getParent_id() {
		return parent_id;
	}
	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}
	public String getSearch() {
		return search;
	}
	public void setSearch(String search) {
		this.search = search;
	}
	public String getTreeViewID() {
		return treeViewID;
	}
	public void setTreeViewID(String treeViewID) {
		this.treeViewID = treeViewID;
	}
	public List<Map<String, String>> getResourceJSON() {
		return resourceJSON;
	}
	public void setResourceJSON(List<Map<String, String>> resourceJSON) {
		this.resourceJSON = resourceJSON;
	}
}
