/*
 * Describes one category node: its name, id, merchant id, custom category id, parent id, and a
 * flag for whether it has children. Every field has a getter and setter. No references between
 * nodes are held, so any hierarchy exists only through parent_id and haschild values.
 */
package com.rentaren.po;

public class CategoryInfo {
	private String catagory_name;
	private int id;
	/**
	 * Stored exactly as passed in; nothing here checks it against other instances' parent_id
	 * values.
	 */
	private boolean haschild;
	private int merchant_id;
	private int custom_catagory_id;
	private int parent_id;

	public CategoryInfo(String catagory_name, int id, boolean haschild,
			int merchant_id, int custom_catagory_id, int parent_id) {
		this.catagory_name = catagory_name;
		this.id = id;
		this.haschild = haschild;
		this.merchant_id = merchant_id;
		this.custom_catagory_id = custom_catagory_id;
		this.parent_id = parent_id;
	}

	public String getCatagory_name() {
		return catagory_name;
	}

	public void setCatagory_name(String catagory_name) {
		this.catagory_name = catagory_name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isHaschild() {
		return haschild;
	}

	public void setHaschild(boolean haschild) {
		this.haschild = haschild;
	}

	public int getMerchant_id() {
		return merchant_id;
	}

	public void setMerchant_id(int merchant_id) {
		this.merchant_id = merchant_id;
	}

	public int getCustom_catagory_id() {
		return custom_catagory_id;
	}

	public void setCustom_catagory_id(int custom_catagory_id) {
		this.custom_catagory_id = custom_catagory_id;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}
	
	

}
