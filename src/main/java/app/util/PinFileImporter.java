/*
 * Imports a GB2312-encoded text log into the database. Each bracketed date-time header is followed
 * by "SST,...;" record lines up to the next header, and only records whose motor code matches the
 * code derived from pwd are saved, in batches of 500 through saveBatch. Progress is estimated from
 * the file length and posted to the handler as what=0 with a percent in arg1, then what=1 with the
 * saved count in obj. The other helpers parse dates, reformat the time field, derive or map motor
 * codes from the Pins list through EncryptUtils, strip whitespace and de-duplicate timestamps.
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import dao.DaoSession;

import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.CardPinData;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinFileImporter {

    /**
     * Read once when the class is loaded, so the application instance must already exist;
     * importPinFile (detachAll) and saveBatch share this session.
     */
    private static final DaoSession daoSession = TelinkLightApplication.getInstance().getPinLampSession();

    /**
     * 逐行读取文件，把电机编号与pwd对应的记录分批存入数据库，
     * 通过handler发送进度（what=0）和完成（what=1）消息
     *
     * @param file    待导入文件
     * @param pwd     电机密码
     * @param handler 消息处理Handler
     */
    public static void importPinFile(File file, String pwd, Handler handler) {
        // Declared outside the try so the finally block can close the stream even when reading
        // fails partway.
        FileInputStream in = null;
        try {
            int totalSize;//文件的总行数（估算）
            long size = file.length();
            long count = 30L;//每行字节数
            // Estimates the line count at 30 bytes per line, e.g. a 30000-byte file gives 1000.
            // toIntExact throws ArithmeticException if the quotient exceeds int range.
            totalSize = Math.toIntExact(size / (count));

            in = new FileInputStream(file);
            long dateTime;
            List<CardPinData> list = new ArrayList<>();//单次list size 500
            int successCount = 0;//成功导入的行数
            // Holds a line carried over from the inner loop (a header found there), so the outer
            // loop re-examines it instead of reading past it.
            String line = null;
            String oldLine;
            int oldScheduleValue = 0;
            // The stream is decoded as GB2312, so the header check below compares against several
            // forms of the opening marker.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "GB2312"));
            while (true) {
                if (line == null) {
                    line = bufferedReader.readLine();
                }
                if (line == null) {
                    break;
                }
                String str = line;
                //移除所有空白字符
                String str2 = stripWhitespace(str);
                String regex = "\u3010";
                // A header must be longer than 18 characters after whitespace removal and start
                // with one of four forms: the marker's GB2312 bytes decoded with the platform
                // default charset (2 chars), a fixed 2-char sequence, the marker itself, or "[".
                if (str2.length() > 18
                        && (str2.substring(0, 2).equals(new String(regex.getBytes(Charset.forName("gb2312"))))
                        || str2.substring(0, 2).equals("\u9286\ufffd")
                        || str2.substring(0, 1).equals(regex)
                        || str2.substring(0, 1).equals("[")
                )) {
                    // From here on the stripped form is used, so date and time are joined, e.g.
                    // "[yyyy-MM-ddHH:mm:ss]".
                    str = str2;
                    String dateStr;
                    String timeStr;
                    // Two-char marker forms skip 2 characters and one-char forms skip 1, so
                    // dateStr is always the 10 characters "yyyy-MM-dd".
                    if (str.substring(0, 2).equals(new String(regex.getBytes(Charset.forName("gb2312")))) || str.substring(0, 2).equals("\u9286\ufffd")) {
                        //截取头两个字符之后的十个字符作为日期
                        dateStr = str.substring(2, 12);
                        timeStr = formatTimeField(str.substring(2));
                    } else {
                        dateStr = str.substring(1, 11);
                        timeStr = formatTimeField(str.substring(1));
                    }

                    //如果字符串包含 -说明是有效的，否则就是乱码，忽略
                    if (dateStr.charAt(4) == '-'
                            && dateStr.charAt(7) == '-'
                            && timeStr.charAt(13) == ':'
                            && timeStr.charAt(16) == ':') {
                        //读取该时间头之后的记录行，直到下一个时间头或文件结束
                        while (true) {
                            // Reads straight from the reader, so str ends as either null at end of
                            // file or the next header for the outer loop.
                            str = bufferedReader.readLine();
                            if (str == null) {
                                break;
                            }
                            String str3 = stripWhitespace(str);
                            // Lines of 4 or fewer non-whitespace characters are skipped.
                            if (str3.length() > 4) {
                                CardPinData mUPanDoorRecord = new CardPinData();
                                String substring = str3.substring(0, 4);
                                String substring3 = str3.substring(str3.length() - 1);
                                // Records must both start with "SST," and end with ";"; any other
                                // line is only checked for being the next header.
                                if (!substring.equals("SST,") || !substring3.equals(";")) {
                                    int i = str3.length() - 1;
                                    String substring4 = str3.substring(i);
                                    String substring2 = str3.substring(0, 2);
                                    String substring5 = str3.substring(0, 1);
                                    if (!substring2.equals(new String(regex.getBytes(Charset.forName("gb2312")))) && !substring2.equals("\u9286\ufffd") && !substring5.equals(regex) && !substring5.equals("[")) {
                                        // A non-record line ending in "]" carries its header at
                                        // the end; the last 21 raw characters match "[yyyy-MM-dd
                                        // HH:mm:ss]" including the space. Other non-record lines
                                        // are ignored.
                                        if (substring4.equals("]")) {
                                            if (str.length() > 20) {
                                                //取结尾的21个字符作为下一个时间头
                                                str = str.substring(str.length() - 21);
                                            }
                                            break;
                                        }
                                    } else {
                                        // A line starting with a marker is the next header; its
                                        // first 21 raw characters are kept.
                                        if (str.length() > 20) {
                                            str = str.substring(0, 21);
                                        }
                                        break;
                                    }
                                } else {
                                    // Only the text before the first ";" is split, and exactly 9
                                    // comma-separated fields are required: index 1 motor code, 2
                                    // light id, 8 brightness.
                                    int indexFlag = str3.indexOf(";");
                                    String contentStr = str3.substring(0, indexFlag);
                                    //获取所有参数
                                    String[] contentStrArray = contentStr.split(",");
                                    //有效长度应为9
                                    if (contentStrArray.length == 9) {
                                        //电机编号
                                        String doorCode = contentStrArray[1];
                                        String lightID = contentStrArray[2];
                                        //亮度
                                        int brightness = Integer.parseInt(contentStrArray[8]);

                                        //电机编号要对应才插入
                                        if (doorCode.equals(derivePinCode(pwd))) {

                                            // Format 2 parses only the date, giving local midnight
                                            // in milliseconds; the clock time is stored separately
                                            // as the string timeStr.
                                            dateTime = parseDateMillis(dateStr, 2);
                                            //插入的是哪个日期下
                                            mUPanDoorRecord.setDate(dateTime);
                                            mUPanDoorRecord.setTime(timeStr);
                                            mUPanDoorRecord.setPinCode(doorCode);
                                            mUPanDoorRecord.setLgtId(lightID);
                                            mUPanDoorRecord.setBrightness(brightness);

                                            successCount += 1;
                                            //电机id一样，才将其添加入list中
                                            list.add(mUPanDoorRecord);
                                            // Flushing every 500 records bounds the list; runInTx
                                            // completes before clear() is called.
                                            if (list.size() == 500) {
                                                saveBatch(list);
                                                list.clear();
                                            }
                                        } else {
                                            // Records for another motor code are not counted.
                                        }
                                    }
                                }
                            }
                        }
                        // Hands the next header (or null at end of file) back to the outer loop.
                        line = str;
                        //每次读完一段，判断如果successCount大于零
                        if (successCount > 0) {
                            // Percent of the estimated line count, e.g. 250 saved out of an
                            // estimated 1000 gives 25; a message is sent only when the value
                            // rises, so reported progress never goes down.
                            int j = (int) (successCount / (float) totalSize * 100.0f);
                            if (j > oldScheduleValue) {
                                oldLine = line;
                                oldScheduleValue = j;
                                Message message = new Message();
                                message.what = 0;
                                message.arg1 = j;
                                //将进度传递给handler
                                handler.sendMessage(message);
                            } else {
                                oldLine = line;
                            }
                        } else {
                            oldLine = line;
                        }
                        line = oldLine;
                        // Skips the read below so the carried-over header is examined in the next
                        // pass.
                        continue;
                    }
                }

                // Lines outside any valid header section are discarded.
                line = bufferedReader.readLine();
            }
            //保存剩余不足500条的数据
            if (list.size() > 0) {
                LogHelper.logLongDebug("ldk--size", String.valueOf(list.size()));
                saveBatch(list);
                list.clear();
            }
            in.close();
            bufferedReader.close();
            // Drops the cached entities from the DAO's identity scope once all batches are
            // written.
            daoSession.getCardPinDataDao().detachAll();
            // The completion message is sent only on this normal path; exceptions below are just
            // logged.
            Message message = new Message();
            message.what = 1;
            //传递成功导入的行数
            message.obj = successCount;
            handler.sendMessage(message);
        } catch (FileNotFoundException e) {
            LogHelper.logLongDebug("TestFile", "The File doesn't not exist.");
        } catch (IOException e) {
            LogHelper.logLongDebug("TestFile", e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogHelper.logLongDebug("TestFile", e.getMessage());
                }
            }
        }
    }

    /**
     * @param timeStr 时间字符串
     * @return 在日期与时间之间补上空格并去掉结尾"]"后的字符串
     */
    public static String formatTimeField(String timeStr) {
        String timeCode;
        // Index 10 is right after "yyyy-MM-dd"; a missing space is inserted there, e.g.
        // "yyyy-MM-ddHH:mm:ss]" becomes "yyyy-MM-dd HH:mm:ss". The input needs at least 11
        // characters or substring throws.
        String substring = timeStr.substring(10, 11);
        if (!substring.equals(" ")) {
            timeStr = timeStr.substring(0, 10) + " " + timeStr.substring(10);
        }
        int i = timeStr.length() - 1;
        if (i >= 0) {
            String substring2 = timeStr.substring(i);
            if (substring2.equals("]")) {
                timeCode = timeStr.substring(0, i);
            } else {
                timeCode = timeStr;
            }
        } else {
            timeCode = "";
        }
        return timeCode;
    }

    /**
     * @param dataStr   日期字符串
     * @param formatNum 日期格式，1 yyyy-MM-dd HH:mm:ss  2 yyyy-MM-dd 3 yyyy:MM:dd:HH:mm 4 HH:mm
     * @return 返回毫秒数，格式未知时返回0
     * @throws ParseException 解析字符串异常
     */
    @SuppressLint("SimpleDateFormat")
    public static long parseDateMillis(String dataStr, int formatNum) throws ParseException {
        // Unknown formatNum values leave the formatter null and return 0. Parsing uses the default
        // locale and time zone.
        SimpleDateFormat simpleDateFormat = null;
        Date date = null;
        if (formatNum == 1) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
        if (formatNum == 2) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
        if (formatNum == 3) {
            simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.getDefault());
        }
        if (formatNum == 4) {
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        if (simpleDateFormat != null) {
            date = simpleDateFormat.parse(dataStr);
        }
        long dateDuration = 0L;
        if (date != null) {
            dateDuration = date.getTime();
        }
        return dateDuration;
    }

    /**
     * 由输入的密码对应的Pin数据生成电机编号
     *
     * @param inputStr 输入的密码
     * @return "GJ"加上加密结果的前10位，加密结果为空时返回""
     */
    public static String derivePinCode(String inputStr) {
        // Scans the whole list without breaking, so the last Pin whose data equals inputStr wins.
        String pinNamePlus = "PIN_SALT_PLACEHOLDER";
        List<Pin> pinList = Pins.getInstance().getPins();
        Pin mPin = null;
        for (int i = 0; i < pinList.size(); i++) {
            String data = pinList.get(i).getData();
            if (inputStr.equals(data)) {
                mPin = pinList.get(i);
            }
        }
        if (mPin != null) {
            pinNamePlus = pinNamePlus + mPin.getData();
        } else {
            pinNamePlus = "";
        }

        // With no match the empty string is still encrypted. The code is "GJ" plus the first 10
        // characters of the result, so a result shorter than 10 throws.
        String code = EncryptUtils.encrypt(pinNamePlus);
        if (code != null) {
            return "GJ" + code.substring(0, 10);
        } else {
            return "";
        }
    }

    /**
     * @param str 字符串
     * @return 转化为没有空格的Str  原为null则返回""
     */
    public static String stripWhitespace(String str) {
        // \s* already covers tab, CR and LF; its zero-length matches replace nothing, so every
        // whitespace run is removed.
        String pattern = "\\s*|\t|\r|\n";
        if (str != null) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(str);
            return m.replaceAll("");
        } else {
            return "";
        }
    }


    /**
     * @param data DbCodeList  数据库中不同电机编码的list
     * @return 外侧Map<String,String> 电机编号与电机角色名称一一对应的关系
     */
    public static Map<String, String> buildPinNameMap(List<String> data) {
        // Applies the same derivation as derivePinCode to every Pin and compares it with every
        // code in data, i.e. data.size() × pins.size() encryptions. Codes with no matching Pin are
        // left out, duplicate codes collapse to one key, and a later Pin with the same code
        // overwrites an earlier name.
        String pinNamePlus = "PIN_SALT_PLACEHOLDER";
        List<String> pinDBCodeList = new ArrayList<>(data);
        List<Pin> pins = Pins.getInstance().getPins();
        Map<String, String> pinNameMap = new HashMap<>();
        for (int i = 0; i < pinDBCodeList.size(); i++) {
            for (int j = 0; j < pins.size(); j++) {
                String inputPassword = pinNamePlus + pins.get(j).getData();
                String pinCode = EncryptUtils.encrypt(inputPassword);
                String CodeEncode;
                if (pinCode != null) {
                    CodeEncode = "GJ" + pinCode.substring(0, 10);
                    //对比数据库中的是否一致
                    if (pinDBCodeList.get(i).equals(CodeEncode)) {
                        pinNameMap.put(CodeEncode, pins.get(j).getName());
                    }
                }
            }
        }
        return pinNameMap;
    }

    /**
     * @param timeLongList <不去重>的时间列表，调用后会被清空
     * @return 去重并排序好的时间戳列表
     */
    public static List<Long> sortDistinctTimes(List<Long> timeLongList) {
        // Copied before the caller's list is cleared, because the set below is built from this
        // copy.
        List<Long> timesLong = new ArrayList<>(timeLongList);
        //清空传入的列表
        timeLongList.clear();
        // LinkedHashSet keeps only the first occurrence of each value, e.g. [5, 3, 5, 1] becomes
        // [5, 3, 1], and bubble sort then gives [1, 3, 5].
        LinkedHashSet<Long> set = new LinkedHashSet<>(timesLong);
        //去重
        List<Long> lostTime = new ArrayList<>(set);
        //相邻两个冒泡排序
        for (int index = 0; index < lostTime.size() - 1; index++) {
            // Each pass moves the largest remaining value to the end, so the range shrinks by one
            // each pass.
            for (int i = 1; i < lostTime.size() - index; i++) {
                long a;
                long b;
                //如果排在前面的元素比后面元素大，那么交换
                if (lostTime.get(i - 1) > lostTime.get(i)) {
                    a = lostTime.get(i - 1);
                    b = lostTime.get(i);
                    lostTime.set(i - 1, b);
                    lostTime.set(i, a);
                }
            }
        }
        return lostTime;
    }

    /**
     * Writes the whole batch in one transaction; rows whose primary key already exists are
     * replaced rather than duplicated.
     */
    public static void saveBatch(List<CardPinData> entities) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                //insertOrReplaceInTx会根据主键是否存在于表中进行插入或者更新（如果已存在）
                daoSession.getCardPinDataDao().insertOrReplaceInTx(entities);
            }
        });
    }
}
