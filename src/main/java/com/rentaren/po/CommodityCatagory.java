/*
 * Holds one commodity category with its name, id, parent id and a count, each with a getter and
 * setter. Parent links are plain ints, so a hierarchy can only be expressed by matching parentId
 * to another entry's id.
 */
package com.rentaren.po;

public class CommodityCatagory {
	private String catagoryName;
	private int id;
	private int parentId;
	private int commonCount;
	public CommodityCatagory(String catagoryName, int id, int parentId,
			int commonCount) {
		this.catagoryName = catagoryName;
		this.id = id;
		this.parentId = parentId;
		this.commonCount = commonCount;
	}
	public void setCatagoryName(String catagoryName) {
		this.catagoryName = catagoryName;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	public void setCommonCount(int commonCount) {
		this.commonCount = commonCount;
	}
	public String getCatagoryName() {
		return catagoryName;
	}
	public int getId() {
		return id;
	}
	public int getParentId() {
		return parentId;
	}
	public int getCommonCount() {
		return commonCount;
	}
	
}
