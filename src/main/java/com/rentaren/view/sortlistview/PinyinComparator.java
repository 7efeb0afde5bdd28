package com.rentaren.view.sortlistview;

import java.util.Comparator;

/**
 * Orders rows by their letter: "@" (pinned rows) first, "#" (not a letter) last, A-Z between.
 */
public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		return rank(o1.getSortLetters()) - rank(o2.getSortLetters());
	}

	private static int rank(String letters) {
		if (letters.equals("@")) {
			return -1;
		}
		if (letters.equals("#")) {
			// This is above every char value, so "#" sorts after all letters, while "@" at -1
			// sorts before them.
			return Character.MAX_VALUE;
		}
		return letters.charAt(0);
	}
}
