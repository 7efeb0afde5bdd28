/*
 * Checks that the parser turns Chinese characters into toneless pinyin and leaves letters and
 * digits as they are.
 */
package com.rentaren.view.sortlistview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterParserTest {

	@Test
	public void chineseBecomesToneLessPinyinAndOtherCharactersStay() {
		assertEquals("beijing", CharacterParser.getInstance().getSelling("北京"));
		assertEquals("A1guangzhou", CharacterParser.getInstance().getSelling("A1广州"));
	}
}
