package app.contractor;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;

import java.util.List;

import model.SwitchListener;
import model.SyncResponse;
import reflect.GenericType;
import app.util2.StringBytesUtils;
import util.VersionStore;

public class ContractorData {

    public static SwitchListener.Item convertToItem(SyncResponse.Record record) {
        SwitchListener.Item item = new SwitchListener.Item();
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
    public static String toJson(List<SwitchListener.Item> list) {
        if (list == null || list.size() <= 0) return null;

        Gson gson = new Gson();
        return gson.toJson(list);
    }

    /**
     * Parse string in json format to a list of Item objects
     */
    public static List<SwitchListener.Item> parseList(String string) {
        if (StringBytesUtils.isBlank(string)) return null;

        List<SwitchListener.Item> items;
        Gson gson = new Gson();
        items = (List) gson.fromJson(string, new GenericType<List<SwitchListener.Item>>() {
        }.getType());

        return items;
    }

    /**
     * Parse response data from server
     *
     * @param handler an Handler
     * @param json    a string representation of SwitchListener data
     */
    public static void dispatchData(Handler handler, String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!StringBytesUtils.isBlank(json)) {
                    SwitchListener switchListener = new Gson().fromJson(json, SwitchListener.class);
                    VersionStore.setTcVersion(switchListener.getVersion());
                    List<SwitchListener.Item> dataList = switchListener.getData();
                    if (dataList.size() > 0) {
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
