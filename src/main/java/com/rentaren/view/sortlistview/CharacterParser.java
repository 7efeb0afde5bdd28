/*
 * Converts a string to pinyin one char at a time through pinyin4j, using one shared format: lower
 * case, no tone marks, ü written as v. A char with no reading is kept as it is.
 */
package com.rentaren.view.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese text to pinyin: each Chinese character becomes its (first) reading in lower case
 * without tones, other characters stay as they are. "北京" gives "beijing".
 */
public class CharacterParser {
	/**
	 * Built eagerly. The format is set once in the constructor and only read afterwards.
	 */
	private static final CharacterParser INSTANCE = new CharacterParser();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return INSTANCE;
	}

	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		// chs must not be null.
		for (char c : chs.toCharArray()) {
			String[] readings = null;
			try {
				// This returns null for a char without a Chinese reading, such as a Latin letter
				// or a digit. A character with several readings gives an array, and only its first
				// entry is used.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			sb.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
		}
		return sb.toString();
	}
}
