/*
 * Sorts four models by their sort letter with PinyinComparator and checks the order: "@" first,
 * then letters alphabetically, then "#" last.
 */
package com.rentaren.view.sortlistview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PinyinComparatorTest {

	@Test
	public void atSignFirstLettersInOrderHashLast() {
		List<SortModel> list = new ArrayList<SortModel>();
		// The input puts "#" first and "@" third, so the sort has to move both.
		for (String letter : new String[] { "#", "S", "@", "B" }) {
			SortModel m = new SortModel();
			m.setSortLetters(letter);
			list.add(m);
		}
		Collections.sort(list, new PinyinComparator());
		List<String> letters = new ArrayList<String>();
		for (SortModel m : list) {
			letters.add(m.getSortLetters());
		}
		assertEquals(Arrays.asList("@", "B", "S", "#"), letters);
	}
}
