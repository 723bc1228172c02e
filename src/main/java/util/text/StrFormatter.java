package util.text;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

/**
 字符串格式化实现类
 */
public class StrFormatter {
    /**
     * 格式化字符串<br>
     * 此方法只是简单将占位符 {} 按照顺序替换为参数<br>
     * 如果想输出 {} 使用 \\转义 { 即可，如果想输出 {} 之前的 \ 使用双转义符 \\\\ 即可<br>
     * 例：<br>
     * 通常使用：format("this is {} for {}", "a", "b") =》 this is a for b<br>
     * 转义{}： format("this is \\{} for {}", "a", "b") =》 this is {} for a<br>
     * 转义\： format("this is \\\\{} for {}", "a", "b") =》 this is \a for b<br>
     *
     */
    public static String format(String pattern, Object... argArray) {
        // Uses "{}" as the placeholder.
        return formatWithPlaceholder(pattern, "{}", argArray);
    }

    /**
     * 格式化字符串<br>
     * 此方法只是简单将指定占位符 按照顺序替换为参数<br>
     * 如果想输出占位符使用 \\转义 即可，如果想输出占位符之前的 \ 使用双转义符 \\\\ 即可<br>
     * @see #format(String, Object...)
     */
    public static String formatWithPlaceholder(String strPattern, String placeHolder, Object... argArray) {
        //定义临时字段
        String result = strPattern;
        // With a blank placeholder, no args or a blank pattern, the pattern is returned unchanged.
        if (StringUtil.isBlank(placeHolder) || ArrayUtil.isEmpty(argArray) || StringUtil.isBlank(result)) {
            return result;
        }
        //长度
        final int strPatternLength = result.length();
        final int placeHolderLength = placeHolder.length();

        // Adds 50 characters of headroom because arguments usually lengthen the text.
        StringBuilder sbuf = new StringBuilder(strPatternLength + 50);

        int handledPosition = 0;
        int delimIndex;// 占位符所在位置
        // One pass per argument: extra args are ignored, and placeholders left after the last arg
        // stay in the output.
        for (int argIndex = 0; argIndex < argArray.length; argIndex++) {
            delimIndex = result.indexOf(placeHolder, handledPosition);
            if (delimIndex == -1) {
                // If the first argument finds no placeholder, the pattern is returned as is.
                if (handledPosition == 0) {
                    return result;
                } else { // 字符串模板剩余部分不再包含占位符，加入剩余部分后返回结果
                    sbuf.append(result, handledPosition, strPatternLength);
                    return sbuf.toString();
                }
            } else {
                // "\{}" prints a literal "{" and reuses the same argument; "\\{}" drops one
                // backslash and still substitutes. With arg "x", "a\{}b{}" gives "a{}bx".
                if (delimIndex > 0 && result.charAt(delimIndex - 1) == '\\') {
                    if (delimIndex > 1 && result.charAt(delimIndex - 2) == '\\') {
                        // 转义符之前还有一个转义符，占位符依旧有效
                        sbuf.append(result, handledPosition, delimIndex - 1);
                        sbuf.append(StrUtil.utf8Str(argArray[argIndex]));
                        handledPosition = delimIndex + placeHolderLength;
                    } else {
                        // 占位符被转义
                        argIndex--;
                        sbuf.append(result, handledPosition, delimIndex - 1);
                        sbuf.append(placeHolder.charAt(0));
                        // Moves only past the "{", so the "}" is copied with the next segment.
                        handledPosition = delimIndex + 1;
                    }
                } else {
                    // 正常占位符
                    sbuf.append(result, handledPosition, delimIndex);
                    sbuf.append(StrUtil.utf8Str(argArray[argIndex]));
                    handledPosition = delimIndex + placeHolderLength;
                }
            }
        }

        // 加入最后一个占位符后所有的字符
        sbuf.append(result, handledPosition, strPatternLength);

        return sbuf.toString();
    }
}
