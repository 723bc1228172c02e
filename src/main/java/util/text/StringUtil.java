/*
 * Null-tolerant string helpers over CharSequence: comparison, emptiness and blankness tests,
 * filtering, searching, replacement, prefix checks, encoding and formatting. Most treat null as a
 * case of its own and return null, false or -1 instead of throwing. replace goes through
 * replaceRange, which finds each match with indexOf. removeBlank is filter with a non-blank test,
 * and format hands non-trivial templates to StrFormatter.
 */
package util.text;

import cn.hutool.core.text.finder.StrFinder;

import cn.hutool.core.lang.Filter;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.CharUtil;

import java.nio.charset.Charset;

/**
 字符串相关工具类
 */
public class StringUtil {

    /**
     * 将字符串转为byte[]
     */
    public static byte[] getBytes2(CharSequence str, Charset charset) {
        if (str == null) {
            return null;
        }
        if (charset == null) {
            // With no charset the platform default encoding is used, as getBytesWithCharset does
            // for a blank name.
            return str.toString().getBytes();
        }

        return str.toString().getBytes(charset);
    }

    /**
     * 比较两个字符串是否相等.
     */
    public static boolean equalsWithCase(CharSequence str1, CharSequence str2, boolean ignoreCase) {
        if (null == str1) {
            // Two nulls count as equal; null against any non-null value is unequal.
            return str2 == null;
        }

        if (null == str2) {
            return false;
        }

        if (ignoreCase) {
            return str1.toString().equalsIgnoreCase(str2.toString());
        } else {
            // contentEquals compares characters across CharSequence types, so a String equals a
            // StringBuilder with the same content.
            return str1.toString().contentEquals(str2);
        }
    }

    /**
     * 过滤字符串
     * 即：字符通过过滤，加入到StringBuilder，未通过的丢弃
     */
    public static String filter(CharSequence str, Filter<Character> predicate) {
        if (str == null || predicate == null) {
            // A null predicate returns the input unchanged as a String.
            return toStringOrNull(str);
        }

        int len = str.length();
        StringBuilder sb = new StringBuilder(len);
        char c;
        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            // Characters are tested one UTF-16 unit at a time, so a surrogate pair is judged as
            // two chars.
            if (predicate.accept(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 格式化字符串
     */
    public static String format(CharSequence template, Object... args) {
        // A null template yields the text "null", not a null reference.
        if (null == template)
            return "null";
        // With no arguments or a blank template the template comes back as written, placeholders
        // included.
        if (ArrayUtil.isEmpty(args) || isBlank(template)) {
            return template.toString();
        }
        return StrFormatter.format(template.toString(), args);
    }

    /**
     * 避免出现NPE
     */
    public static String toStringOrNull(CharSequence cs) {
        return cs == null ? null : cs.toString();
    }


    /**
     * 从字符串中搜索子串位置
     */
    public static int indexOf(CharSequence source, CharSequence target, int fromIndex, boolean isIgnoreCase) {

        if (isEmpty(source) || isEmpty(target)) {
            // If either side is null or empty, the result is 0 only when both are equal and -1
            // otherwise; e.g. indexOf("abc", "", 0, false) is -1.
            return equals(source, target) ? 0 : -1;
        }

        return new StrFinder(target, isIgnoreCase).setText(source).start(fromIndex);
    }

    /**
     * 给定字符串是否null，空字符串"",空白符组成的字符串都将返回true
     */
    public static boolean isBlank(CharSequence str) {
        int length;
        // Null or zero length is blank; otherwise every char must be blank as CharUtil defines it.
        if ((str == null) || ((length = str.length()) == 0)) {
            return true;
        }

        for (int i = 0; i < length; i++) {
            // 只要有一个非空字符即为非空字符串
            if (!CharUtil.isBlankChar(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 替换目标字符串
     */
    public static String replaceRange(CharSequence str, int start, CharSequence search, CharSequence replacement, boolean isIgnoreCase) {
        // Nothing to replace: the input returns as a String, and null stays null.
        if (isEmpty(str) || isEmpty(search)) {
            return toStringOrNull(str);
        }

        if (replacement == null) {
            // A null replacement deletes each match.
            replacement = "";
        }

        int str1Length = str.length();
        int str2Length = search.length();
        // A search longer than the input cannot match.
        if (str1Length < str2Length) {
            return toStringOrNull(str);
        }
        // A start past the end returns the input; a negative start is clamped to 0.
        if (start > str1Length) {
            return toStringOrNull(str);
        }
        if (start < 0) {
            start = 0;
        }

        StringBuilder ret = new StringBuilder(str1Length - str2Length + replacement.length());
        // Text before start is copied as is, so matches there are not replaced.
        if (start != 0) {
            // start = 0，不需要加前缀
            ret.append(str.subSequence(0, start));
        }

        int lastEnd = start;
        // 先找到str1中的第一个字串位置
        int end = indexOf(str, search, lastEnd, isIgnoreCase);

        // Each pass copies up to the match, adds the replacement and resumes after the match, so
        // matches never overlap; e.g. "aa" to "b" turns "aaaa" into "bb" and "aaa" into "ba".
        while (end > -1) {
            ret.append(str.subSequence(lastEnd, end));
            ret.append(replacement);
            lastEnd = end + str2Length;
            end = indexOf(str, search, lastEnd, isIgnoreCase);
        }

        if (lastEnd < str1Length) {
            ret.append(str.subSequence(lastEnd, str1Length));
        }
        return ret.toString();
    }


    /**
     * 判断字符串是否以给定字符串开始
     */
    public static boolean startWithOptions(CharSequence str, CharSequence prefixStr, boolean isIgnoreCase, boolean isTrim) {
        if (str != null && prefixStr != null) {
            // regionMatches is false when prefixStr is longer than str.
            if (str.toString().regionMatches(isIgnoreCase, 0, prefixStr.toString(), 0, prefixStr.length())) {
                // With isTrim set, a string equal to the prefix does not count: "ab" with prefix
                // "AB", ignoring case, gives false.
                return !isTrim || !equalsWithCase(str, prefixStr, isIgnoreCase);
            }
            return false;
        }
        // Some side is null here: false when isTrim is set, otherwise true only when both are
        // null.
        return isTrim ? false : str == null && prefixStr == null;
    }

    /**
     * 将字符串转为byte[]
     *
     * @param str
     * @param charsetName 编码
     * @return byte[]
     */
    public static byte[] getBytesWithCharset(CharSequence str, String charsetName) {
        // A blank name uses the platform default; an unknown name makes Charset.forName throw.
        return getBytes2(str, isBlank(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName));
    }

    /**
     * 去除所有空白符
     *
     * @param str 字符串
     * @return 去除空白符后的字符串
     */
    public static String removeBlank(CharSequence str) {
        return filter(str, new Filter<Character>() {
            @Override
            public boolean accept(Character character) {
                return isNotBlankChar(character);
            }
        });
    }

    /**
     * 检查字符是否不是空白符
     *
     * @param c 字符
     * @return true 非空白符
     */
    private static boolean isNotBlankChar(Character c) {
        return !CharUtil.isBlankChar(c);
    }

    /**
     * 比较两个字符串（大小写敏感）。
     *
     * <pre>
     * StringUtil.equals(null, null)   = true
     * StringUtil.equals(null, "abc")  = false
     * StringUtil.equals("abc", null)  = false
     * StringUtil.equals("abc", "abc") = true
     * StringUtil.equals("abc", "ABC") = false
     * </pre>
     *
     */

    public static boolean equals(CharSequence str1, CharSequence str2) {
        return equalsWithCase(str1, str2, false);
    }

    /**
     * 给定字符串是否为空（null 或 空字符串""）<br>
     *
     * <pre>
     * StringUtil. isEmpty(null)      // true
     * StringUtil. isEmpty("\t \n")  // false
     * StringUtil. isEmpty(" ")       // false
     * StringUtil. isEmpty("bob")     // false
     * StringUtil. isEmpty("  bob  ") // false
     * </pre>
     *
     */
    public static boolean isEmpty(CharSequence value) {

        return value == null || value.length() == 0;
    }

    public static boolean regionMatches2(CharSequence source, int sourceOffset, CharSequence sub, int targetOffset, int len, boolean ignoreCase) {
        // Either side null gives false; offsets or a length running past either string also give
        // false.
        return source != null && sub != null
                ? source.toString().regionMatches(ignoreCase, sourceOffset, sub.toString(), targetOffset, len)
                : false;
    }

    /**
     * 替换所有目标子串
     */
    public static String replace(CharSequence source, CharSequence searchStr, CharSequence replacement) {
        return replaceRange(source, 0, searchStr, replacement, false);
    }

    /**
     * 判断字符串是否以给定字符串开始
     */
    public static boolean startWith(CharSequence str, CharSequence prefixStr, boolean isTrim) {
        return startWithOptions(str, prefixStr, isTrim, false);
    }

    public static boolean startWithIgnoreCase(CharSequence str, CharSequence prefixStr) {
        // Reaches startWithOptions with case ignored and isTrim false, so "Abc" starts with "aB"
        // and a string equal to the prefix counts too.
        return startWith(str, prefixStr, true);
    }


}
