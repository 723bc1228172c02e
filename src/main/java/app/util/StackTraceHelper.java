/*
 * Builds a text of part of the current call stack: it skips a number of innermost frames and keeps
 * up to a given count. The kept frames are printed outermost first, each line indented four spaces
 * more than the one before. Because frame 0 is getStackTraceElements and frame 1 is
 * getCallStackTrace, a prefixLength of 2 starts the kept frames at the caller.
 */
package app.util;

public class StackTraceHelper {

    /**
     * 获取调用栈的函数追踪链
     *
     * @param prefixLength 数量前缀
     * @param numbers      数量
     */
    public static String getCallStackTrace(int prefixLength, int numbers) {
        StringBuilder traceInfo = new StringBuilder(); //函数追踪
        StringBuilder tabStr = new StringBuilder("    ");  //空格
        traceInfo.append(",\r\n");
        StackTraceElement[] stackArray = getStackTraceElements(prefixLength, numbers);
        // The loop walks the array backwards, so the outermost kept frame comes first. No
        // separator follows the last frame.
        for (int i = stackArray.length - 1; i >= 0; i--) {
            traceInfo.append(stackArray[i].toString());
            if (i != 0) {
                traceInfo.append("\r\n");
                traceInfo.append(tabStr);
                tabStr.append("    ");
            }
        }
        traceInfo.append("\r\n");

        return traceInfo.toString();
    }

    private static StackTraceElement[] getStackTraceElements(int prefixSize, int numbers) {
        // A count below 1 becomes 1, and the count is cut to the frames left after the prefix. For
        // example, 10 frames with prefix 2 and numbers 20 keep 8. A prefix larger than the stack
        // makes n negative, and the array creation then throws.
        int n = (numbers < 1 ? 1 : numbers);
        StackTraceElement[] oldArray = new Throwable().getStackTrace();
        if ((oldArray.length - prefixSize) <= n) {
            n = oldArray.length - prefixSize;
        }
        StackTraceElement[] newArray = new StackTraceElement[n];
        System.arraycopy(oldArray, prefixSize, newArray, 0, n);
        return newArray;
    }


}
