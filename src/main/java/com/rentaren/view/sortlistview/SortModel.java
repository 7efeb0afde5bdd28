package com.rentaren.view.sortlistview;

/**
 * One row of a letter-indexed list: the name and the letter it is filed under ("#" for others).
 */
public class SortModel {
	/**
	 * The row's shown text; the city tests find a row by comparing this name exactly.
	 */
	private String name;
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
