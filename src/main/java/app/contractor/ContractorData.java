/*
 * Converts between contractor tree nodes and JSON. Event records become expanded tree nodes, and
 * node lists are turned into JSON text and parsed back. dispatchData parses a full server reply on
 * a background thread, saves its version to LightPrefs, and hands a non-empty node list to a
 * Handler as message 202.
 */
package app.contractor;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import bean.TcEvent;
import bean.TcTreeData;
import com.google.gson.reflect.TypeToken;
import app.util2.StringBytesUtils;
import app.util.LightPrefs;

public class ContractorData {

    /**
     * The record id is text parsed as a long, so a null or non-numeric id throws
     * NumberFormatException. Every converted node starts expanded.
     */
    public static TcTreeData.TcTreeNode convertToItem(TcEvent.TcEventItem record) {
        TcTreeData.TcTreeNode item = new TcTreeData.TcTreeNode();
        item.setDataType(record.getDataType());
        item.setExpand(true);
        item.setId(Long.parseLong(record.getId()));
        item.setName(record.getName());
        item.setPin(record.getPin());

        return item;
    }

    /**
     * Convert a list of Item objects to string in json format, or null if the list is empty
     */
    public static String toJson(List<TcTreeData.TcTreeNode> list) {
        if (list == null || list.size() <= 0) return null;

        Gson gson = new Gson();
        return gson.toJson(list);
    }

    /**
     * Parse string in json format to a list of Item objects
     */
    public static List<TcTreeData.TcTreeNode> parseList(String string) {
        // Blank input gives null rather than an empty list, matching toJson returning null for an
        // empty list.
        if (StringBytesUtils.isBlank(string)) return null;

        List<TcTreeData.TcTreeNode> items;
        Gson gson = new Gson();
        items = (List) gson.fromJson(string, new TypeToken<List<TcTreeData.TcTreeNode>>() {
        }.getType());

        return items;
    }

    /**
     * Parse response data from server
     *
     * @param handler an Handler
     * @param json    a string representation of TcTreeData data
     */
    public static void dispatchData(Handler handler, String json) {
        // Blank input, malformed JSON or a null parse end silently without any message. The
        // version is saved even when the node list is null or empty, but only a non-empty list is
        // sent to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!StringBytesUtils.isBlank(json)) {
                    TcTreeData switchListener;
                    try {
                        switchListener = new Gson().fromJson(json, TcTreeData.class);
                    } catch (JsonParseException e) {
                        return;
                    }
                    if (switchListener == null) return;
                    LightPrefs.setTcVersion(switchListener.getVersion());
                    List<TcTreeData.TcTreeNode> dataList = switchListener.getData();
                    if (dataList != null && dataList.size() > 0) {
                        Message message = new Message();
                        message.what = 202;
                        message.obj = dataList;
                        handler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

}
