package app.base;

import java.util.List;

/**
 * Host of the lamp, group and scene pages in the switch key editors (EditSwitchActivity and the
 * scene-button editors).
 */
public interface PresetActionListener {
    /** type "1" lamp, "2" group; id "" when unchecked. */
    void onTargetSelected(String type, String id);

    /** The scene ids now checked for the key slot. */
    void onSceneIdsSelected(int slot, List<String> sceneIds);

    /** A single scene (or preset) checked or unchecked. */
    void onSceneToggled(String name, String sceneId, boolean checked);
}
