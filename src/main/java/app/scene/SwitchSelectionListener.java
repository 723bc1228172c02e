package app.scene;

import java.util.List;

/**
 * Host callbacks for the switch key editor; keyNo is the key the fragment was last given.
 */
public interface SwitchSelectionListener {
    /**
     * 选中灯变化时回调
     * @param lightId 光源Id
     */
    void onLightSelected(int keyNo, String lightId);

    /**
     * 选中组变化时回调
     * @param groupId 组Id
     */
    void onGroupSelected(int keyNo, String groupId);

    void onKeyNoChanged(int keyNo);

    void onSelectionListChanged(int keyNo, List<String> ids);
}
