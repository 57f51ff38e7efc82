/*
 * A singleton walks a string char by char. Each char that pinyin4j recognises is replaced by its
 * first reading, and the readings run together with no separator. Letters, digits and symbols pass
 * through unchanged.
 */
package com.quavator.foshan.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into pinyin (lower case, no tones); other characters are kept.
 */
public class CharacterParser {
    private static final CharacterParser INSTANCE = new CharacterParser();
    /**
     * Configured once in the constructor and only read afterwards; calls keep no state of their
     * own.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /**
     * Null in gives null out; an empty string gives an empty string.
     */
    public String getSelling(String chs) {
        if (chs == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : chs.toCharArray()) {
            String[] py = null;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // For non-Chinese chars the array is null, so the char itself is appended; for chars
            // with several readings only the first reading is kept.
            sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
