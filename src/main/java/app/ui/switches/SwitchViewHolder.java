/*
 * Turns the keys of a light switch into row text and sends light commands when a key is pressed,
 * for a RecyclerView row whose concrete subclasses implement bind. getKeyText resolves a key to a
 * light name, a group name, or up to three scene names joined by newlines, and when isNext is true
 * it also moves the key's selected position. setKeyText and setKeyTextColored call it and then
 * colour the line that matches that position. cycleKey, toggleKey and stepDimming change the key's
 * selected position or stored action and send a power, dimming or scene command, so the next
 * rendering shows the state after the press. buildKeyName and setGroupName give plain labels and
 * never change key state.
 */
package app.ui.switches;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.util.Locale;

import app.util.LightCommands;
import app.util.UiUtils;
import app.util2.StringBytesUtils;

/**
 * Description: Switch绑定View
 */
public abstract class SwitchViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Row views are looked up once in the constructor; findViewById yields null for any id the
     * inflated layout does not contain.
     */
    public TextView nameText;
    public Button dimmingButton;
    public Button editButton;
    public Button actionButton;
    public RelativeLayout switchLayout;
    public ViewGroup switchPanel;

    public SwitchViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.tv_name);
        dimmingButton = itemView.findViewById(R.id.btn_dimming);
        editButton = itemView.findViewById(R.id.btn_edit);
        actionButton = itemView.findViewById(R.id.btn_action);
        switchLayout = itemView.findViewById(R.id.rl_switch);
        switchPanel = itemView.findViewById(R.id.switch_panel);
    }

    /**
     * Each concrete holder fills the row for one item here; the selection array is handed through
     * unchanged for the subclass to read by position.
     */
    abstract void bind(int position, T item, SparseBooleanArray selected);

    /**
     * Reads Locale.getDefault() on every call, so a locale change takes effect on the next render;
     * only a locale string equal to zh_CN, ignoring case, gets the short limit, so zh_TW or en_US
     * get 50.
     */
    private int getNameMaxLength(){
        String language = Locale.getDefault().toString();
        if (language.equalsIgnoreCase("zh_CN"))
            return 6; // 设置最大名称长度
        return 50;
    }

    /**
     * Returns "" for a null key or an unknown type; for types "1" and "2" with isNext true it also
     * rewrites the selected position, so two calls in a row advance the selection twice.
     */
    private String getKeyText(SwitchKey key, boolean isNext){
        String ret = "";

        if(key == null)
            return ret;

        // The position is captured before any update, so every later check compares against the
        // selection as it was on entry.
        int val = key.getSelectValuePos();
        int state = 0;
        // Type "1" reads values 0 and 1, type "2" the same, type "3" reads values 0 to 2, so the
        // values list must have at least that many entries or get throws.
        switch (key.getType()){
            case "1":
                String addrs = key.getValues().get(0).getValue();
                String defAction = key.getValues().get(1).getValue();
                // Default action "0" flips the selection: from any non-zero position it goes to 0
                // with state 1, from 0 it goes to 1; "1" and "3" reset to 0; action values not
                // listed leave the position and state untouched.
                switch (defAction) {
                    case "0":
                        if(isNext) {
                            if(val != 0) {
                                key.setSelectValuePos(0);
                                state = 1;
                            } else
                                key.setSelectValuePos(1);
                        }
                        break;
                    case "1":
                        if(isNext)
                            key.setSelectValuePos(0);
                        break;
                    case "3":
                        if(isNext)
                            key.setSelectValuePos(0);
                        state = 1;
                        break;
                    // With action "8", a key at position 0 is reset to 0, while a key at position
                    // 4 goes from 0 to 1 on one advance and back to 0 on the next; other key
                    // positions are not changed.
                    case "8":
                        if(key.getPosition() == 0) {
                            if(isNext)
                                key.setSelectValuePos(0);
                            state = 2;
                        }
                        else if(key.getPosition() == 4){
                            if(isNext && val == 0) {
                                key.setSelectValuePos(1);
                            } else {
                                if(isNext)
                                    key.setSelectValuePos(0);
                                state = 2;
                            }
                        }
                        break;
                }
                switch (state) {
                    case 0:
                        UiUtils.getAppString(R.string.lamp_state_off);
                        break;
                    case 1:
                        UiUtils.getAppString(R.string.lamp_state_on);
                        break;
                    case 2:
                        UiUtils.getAppString(R.string.lamp_state_all_100);
                        break;
                    default: break;
                }
                // The first value is parsed as a decimal mesh address, so a non-blank value that
                // is not a number throws NumberFormatException; an address with no light leaves
                // the text empty.
                if(!StringBytesUtils.isBlank(addrs)) {
                    Light light = Lights.getByMeshAddress(Integer.parseInt(addrs));
                    if(light != null) {
                        ret = light.getLgtName();
                    }
                }
                break;
            // The selection rules match type "1", but here the first value is a group id that is
            // looked up as a string, not parsed.
            case "2":
                String groupAddr = key.getValues().get(0).getValue();
                String defAction1 = key.getValues().get(1).getValue();
                switch (defAction1) {
                    case "0":
                        if(isNext) {
                            if(val != 0) {
                                key.setSelectValuePos(0);
                                state = 1;
                            } else
                                key.setSelectValuePos(1);
                        }
                        break;
                    case "1":
                        if(isNext)
                            key.setSelectValuePos(0);
                        break;
                    case "3":
                        if(isNext)
                            key.setSelectValuePos(0);
                        state = 1;
                        break;
                    case "8":
                        if(key.getPosition() == 0) {
                            if(isNext)
                                key.setSelectValuePos(0);
                            state = 2;
                        }
                        else if(key.getPosition() == 4){
                            if(isNext && val == 0) {
                                key.setSelectValuePos(1);
                            } else {
                                if(isNext)
                                    key.setSelectValuePos(0);
                                state = 2;
                            }
                        }
                        break;
                }
                switch (state) {
                    case 0:
                        UiUtils.getAppString(R.string.lamp_state_off);
                        break;
                    case 1:
                        UiUtils.getAppString(R.string.lamp_state_on);
                        break;
                    case 2:
                        UiUtils.getAppString(R.string.lamp_state_all_100);
                        break;
                    default: break;
                }
                if(!StringBytesUtils.isBlank(groupAddr)) {
                    Group group = Groups.getGroupById(groupAddr);
                    if(group != null) {
                        ret = group.getGrpName();
                    }
                }
                break;
            // A scene key holds up to three scene ids; a blank slot or an id with no scene adds
            // nothing to the text, and the selected position is never changed for this type.
            case "3":
                String aId = key.getValues().get(0).getValue();
                String bId = key.getValues().get(1).getValue();
                String cId = key.getValues().get(2).getValue();
                Scene a = null, b = null, c = null;
                if(!StringBytesUtils.isBlank(aId)) {
                    // preset scene ids have fixed labels
                    switch (aId) {
                        // A match on the first slot returns its fixed label at once, so the second
                        // and third slots are not shown for preset ids.
                        case "10000":
                            return UiUtils.getAppString(R.string.action_radio_open);
                        case "10001":
                            return UiUtils.getAppString(R.string.lamp_info_switch);
                        case "10002":
                            return UiUtils.getAppString(R.string.pf_15min);
                        case "10003":
                            return UiUtils.getAppString(R.string.pf_30min);
                        case "10004":
                            return UiUtils.getAppString(R.string.pf_1hour);
                        case "10005":
                            return UiUtils.getAppString(R.string.pf_2hour);
                        case "10006":
                            return UiUtils.getAppString(R.string.pf_4hor);
                        case "10007":
                            return UiUtils.getAppString(R.string.pf_100on);
                        case "10008":
                            return UiUtils.getAppString(R.string.pf_100on_off);
                        default:
                            a = Scenes.findSceneById(aId);
                    }
                }
                if(!StringBytesUtils.isBlank(bId)) {
                    b = Scenes.findSceneById(bId);
                }
                if(!StringBytesUtils.isBlank(cId)) {
                    c = Scenes.findSceneById(cId);
                }
                // A name longer than the limit is cut and given the ellipsis string; under zh_CN a
                // 9-character name becomes its first 6 characters plus the ellipsis. A newline
                // comes before b only if a is shown, and before c only if a or b is shown, so with
                // only b and c the text is "B\nC". The line indexes used for highlighting depend
                // on this.
                String aStr = a != null ? a.getScnName().length() > getNameMaxLength() ? a.getScnName().substring(0, getNameMaxLength()) + UiUtils.getAppString(R.string.scene_ellipsis) : a.getScnName() : "";
                String bStr = b != null ? ("".equals(aStr) ? ""  : "\n") + (b.getScnName().length() > getNameMaxLength() ? b.getScnName().substring(0, getNameMaxLength()) + UiUtils.getAppString(R.string.scene_ellipsis) : b.getScnName()) : "";
                String cStr = c != null ? ("".equals(aStr) && "".equals(bStr) ? "" : "\n") + (c.getScnName().length() > getNameMaxLength() ? c.getScnName().substring(0, getNameMaxLength()) + UiUtils.getAppString(R.string.scene_ellipsis) : c.getScnName()) : "";

                ret = aStr + bStr + cStr;
                break;

        }

        return ret;
    }

    /**
     * Shows the key text and highlights the selected line.
     * @param view
     * @param key
     * @param isNext
     */
    public void setKeyText(TextView view, SwitchKey key, boolean isNext){

        if(view == null)
            return;

        // The text is built first so that the position read next already includes any advance
        // getKeyText made.
        String text = getKeyText(key, isNext);
        int selected = key.getSelectValuePos();

        // A position of -1 means nothing is selected, and the text is shown without a span.
        if(selected != -1 && !StringBytesUtils.isBlank(text)){
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int start = 0, end = 0;
            String[] lines = text.split("\n");
            if (lines.length == 0)
                return;
            else if (lines.length == 1) {
                view.setText(text);
                return;
            }
            else if (lines.length == 2) {
                if (!key.getType().equals("3"))
                    return;
                String aId = key.getValues().get(0).getValue();
                String bId = key.getValues().get(1).getValue();
                String cId = key.getValues().get(2).getValue();

                if (StringBytesUtils.isBlank(aId)) {
                    if (selected == 0) {
                        start = 0;
                        end = 0;
                    } else {
                        String selectedText = lines[selected - 1];
                        start = text.indexOf(selectedText);
                        end = start + selectedText.length();
                    }
                } else if (StringBytesUtils.isBlank(bId)) {
                    if (selected == 1) {
                        start = 0;
                        end = 0;
                    } else {
                        String selectedText = lines[selected == 0 ? 0 : 1];
                        start = text.indexOf(selectedText);
                        end = start + selectedText.length();
                    }
                } else if (StringBytesUtils.isBlank(cId)) {
                    if (selected == 2) {
                        start = 0;
                        end = 0;
                    } else {
                        String selectedText = lines[selected];
                        start = text.indexOf(selectedText);
                        end = start + selectedText.length();
                    }
                }
            } else if (lines.length == 3) {
                String selectedText = lines[selected];
                start = text.indexOf(selectedText);
                end = start + selectedText.length();
            }
            // A 0-to-0 span colours nothing; the colour comes from a theme attribute resolved
            // against the row's context, so it follows the current theme.
            builder.setSpan(new ForegroundColorSpan(UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_text_hightlight_color)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            view.setText(builder);
        }else{
            view.setText(text);
        }
    }

    /**
     * Same line mapping as setKeyText. The highlight colour comes from customColor through
     * UiUtils.getAppColor instead of the theme attribute.
     */
    public void setKeyTextColored(TextView view, SwitchKey key, boolean isNext, int customColor){
        if(view == null) return;
        String text = getKeyText(key, isNext);
        int selected = key.getSelectValuePos();
        // The slot-to-line mapping below is the same as in setKeyText, so any change to it has to
        // be made in both methods for the rows to agree.
        if(selected != -1 && !StringBytesUtils.isBlank(text)){
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int start = 0, end = 0;
            String[] lines = text.split("\n");
            if(lines.length == 0)
                return;
            else if(lines.length == 1){
                view.setText(text);
                return;
            }
            else if(lines.length == 2){
                if(!key.getType().equals("3"))
                    return;
                String aId = key.getValues().get(0).getValue();
                String bId = key.getValues().get(1).getValue();
                String cId = key.getValues().get(2).getValue();
                if(StringBytesUtils.isBlank(aId)){
                    if(selected == 0){
                        start = 0;
                        end = 0;
                    }else{
                        String selectedText = lines[selected - 1];
                        start = text.indexOf(selectedText);
                        end = start + selectedText.length();
                    }
                }else if (StringBytesUtils.isBlank(bId)){
                    if(selected == 1){
                        start = 0;
                        end = 0;
                    }else{
                        String selectedText = lines[selected == 0 ? 0 : 1];
                        start = text.indexOf(selectedText);
                        end = start + selectedText.length();
                    }
                }else if (StringBytesUtils.isBlank(cId)){
                    if(selected == 2){
                        start = 0;
                        end = 0;
                    }else{
                        String selectedText = lines[selected];
                        start = text.indexOf(selectedText);
                        end = start + selectedText.length();
                    }
                }
            }else if(lines.length == 3){
                String selectedText = lines[selected];
                start = text.indexOf(selectedText);
                end = start + selectedText.length();
            }
            // The only difference from setKeyText is where the colour comes from: the customColor
            // argument goes through UiUtils.getAppColor.
            builder.setSpan(new ForegroundColorSpan(UiUtils.getAppColor(customColor)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            view.setText(builder);
        }else{
            view.setText(text);
        }
    }

    /**
     * Colours one line of the given text by index; -1 shows the text plain. Single-line text
     * returns without setting the view. An index past the last line leaves start and end at 0, so
     * the text is shown uncoloured.
     */
    public void highlightLine(TextView view, String text, int line){
        if(line == -1){
            view.setText(text);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = 0, end = 0;
        String[] lines = text.split("\n");
        if(lines.length == 0)
            return;
        else if(lines.length == 1)
            return;

        if (lines.length > line) {
            String selectedText = lines[line];
            start = text.indexOf(selectedText);
            end = start + selectedText.length();
        }
        // The span takes the highlight background attribute of the theme and applies it as a
        // foreground text colour.
        builder.setSpan(new ForegroundColorSpan(UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_hightlight_bg_color)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        view.setText(builder);
    }

    /**
     * Handles a press. For types "1" and "2" with action "0", the selection goes from 0 to 1 and
     * sendPowerMode is sent, or from non-zero to 0 and sendPowerModeAlt is sent. Action "1" resets
     * to 0 and sends sendPowerMode, action "3" resets to 0 and sends sendPowerModeAlt, and any
     * other action keeps the position and sends sendPowerMode.
     */
    public void cycleKey(SwitchKey key){
        if(key == null)
            return;

        boolean isNext = false;
        int val = key.getSelectValuePos();
        switch (key.getType()){
            case "1":
                // An empty first value becomes address -2, which is passed on to LightCommands; a
                // non-numeric value throws NumberFormatException.
                int address = "".equals(key.getValues().get(0).getValue()) ? -2 : Integer.parseInt(key.getValues().get(0).getValue()) ;
                switch (key.getValues().get(1).getValue()) {
                    case "0":
                        key.setSelectValuePos(val != 0 ? 0 : 1);
                        isNext = val != 0;
                        break;
                    case "1":
                        key.setSelectValuePos(0);
                        break;
                    case "3":
                        key.setSelectValuePos(0);
                        isNext = true;
                        break;
                    default:break;
                }
                if(isNext)
                    LightCommands.sendPowerModeAlt(address,0,0);
                else
                    LightCommands.sendPowerMode(address,0,0);
                break;
            case "2":
                Group group = Groups.getGroupById(key.getValues().get(0).getValue());
                // The command goes to the group's own address, not to the stored id; an id with no
                // group gives -2.
                int addressGroup = group == null ? -2 : group.getGroupAddress();
                switch (key.getValues().get(1).getValue()) {
                    case "0":
                        key.setSelectValuePos(val != 0 ? 0 : 1);
                        isNext = val != 0;
                        break;
                    case "1":
                        key.setSelectValuePos(0);
                        break;
                    case "3":
                        key.setSelectValuePos(0);
                        isNext = true;
                        break;
                    default:break;
                }
                if(isNext)
                    LightCommands.sendPowerModeAlt(addressGroup, 0, 0);
                else
                    LightCommands.sendPowerMode(addressGroup, 0, 0);
                break;
            case "3":
                // If all three scene slots are empty, no command is sent and the selection stays
                // as it is.
                if(UiUtils.isEmpty(key.getValues().get(0).getValue())
                        && UiUtils.isEmpty(key.getValues().get(1).getValue())
                        && UiUtils.isEmpty(key.getValues().get(2).getValue()))
                    return;
                // Moves to the next slot, wrapping from 2 to 0, then tries the following slots in
                // cyclic order. From start slot 0 it tries 0, 1, 2; from 1 it tries 1, 2, 0; from
                // 2 it tries 2, 0, 1. Each order covers all three slots, so after the guard above
                // a non-empty id is always found. Example: with val 0 and slot 1 empty, slot 2 is
                // tried next.
                int j = val + 1 > 2 ?  0 : val + 1;
                String sceneId = key.getValues().get(j).getValue();
                if(UiUtils.isEmpty(sceneId)){
                    if (j == 0) {
                        j++;
                        sceneId = key.getValues().get(j).getValue();
                        if(UiUtils.isEmpty(sceneId)){
                            j++;
                            sceneId = key.getValues().get(j).getValue();
                        }
                    } else if (j == 1) {
                        j++;
                        sceneId = key.getValues().get(j).getValue();
                        if(UiUtils.isEmpty(sceneId)){
                            j = 0;
                            sceneId = key.getValues().get(j).getValue();
                        }
                    } else if (j == 2) {
                        j = 0;
                        sceneId = key.getValues().get(j).getValue();
                        if(UiUtils.isEmpty(sceneId)){
                            j++;
                            sceneId = key.getValues().get(j).getValue();
                        }
                    }
                }
                byte opcode = -1;
                int sceneAddress = -2;
                byte[] params = null;
                if(!UiUtils.isEmpty(sceneId)){
                    // The id is parsed as a decimal number, and the selection moves to the slot
                    // actually used before the command is sent. Id -2 leaves opcode -1, address -2
                    // and params null; id 65535 uses the five-byte params with opcode -14. Any
                    // other id uses opcode -17, with the cast to byte keeping only the low 8 bits,
                    // so id 300 is sent as 44.
                    int sId = Integer.parseInt(sceneId);
                    key.setSelectValuePos(j);
                    if(sId != -2) {
                        sceneAddress = 65535;
                        if(sId == 65535) {
                            params = new byte[]{-1, -1, 4, 1, 13};
                            opcode = -14;
                        } else {
                            params = new byte[]{(byte) sId, 5, 0};
                            opcode = -17;
                        }
                    }
                }
                // The command is sent even when no scene was resolved, with the initial opcode,
                // address and null params.
                TelinkLightService.getInstance().sendCommand(opcode, sceneAddress, params);
                break;
        }
    }

    /**
     * For types "1" and "2", the stored action value is flipped: 0 becomes "1", any other number
     * becomes "0". The action as it was before the flip picks the command: 1 sends
     * sendPowerModeAlt, anything else sends sendPowerMode. Example: stored "1" sends
     * sendPowerModeAlt and stores "0", and the next press sends sendPowerMode and stores "1". The
     * flipped value persists in the key and changes which default-action rule getKeyText applies
     * later.
     */
    public void toggleKey(SwitchKey key){
        if(key == null)
            return;
        int val = key.getSelectValuePos();
        switch (key.getType()){
            case "1":
                int address = "".equals(key.getValues().get(0).getValue()) ? -2 : Integer.parseInt(key.getValues().get(0).getValue()) ;
                int _action = 0x00;
                if(!"".equals(key.getValues().get(1).getValue()))
                {
                    int action = Integer.parseInt(key.getValues().get(1).getValue());
                    key.getValues().get(1).setValue(action == 0 ? "1" : "0");
                    _action = action;
                }
                // The selection always returns to 0 after a toggle of a light or group key.
                key.setSelectValuePos(0);
                if(_action == 0x01)
                    LightCommands.sendPowerModeAlt(address, 0, 0);
                else
                    LightCommands.sendPowerMode(address, 0, 0);
                break;
            case "2":
                Group group = Groups.getGroupById(key.getValues().get(0).getValue());
                int addressGroup = group == null ? -2 : group.getGroupAddress();
                int _actionGroup = 0x00;
                if(!"".equals(key.getValues().get(1).getValue()))
                {
                    int action = Integer.parseInt(key.getValues().get(1).getValue());
                    key.getValues().get(1).setValue(action == 0 ? "1" : "0");
                    _actionGroup = action;
                }
                key.setSelectValuePos(0);
                if(_actionGroup == 0x01)
                    LightCommands.sendPowerModeAlt(addressGroup, 0, 0);
                else
                    LightCommands.sendPowerMode(addressGroup, 0, 0);
                break;
            case "3":
                // Moves one scene slot forward, wrapping from 2 to 0. If that slot is empty it
                // falls back only to slot 0, so the id can still be empty; then the selection is
                // unchanged and opcode -1 goes to address -2 with null params.
                int j = val + 1 > 2 ?  0 : val + 1;
                String sceneId = key.getValues().get(j).getValue();
                if(UiUtils.isEmpty(sceneId)){
                    if(j != 0){
                        j = 0;
                        sceneId = key.getValues().get(j).getValue();
                    }
                }
                byte opcode = -1;
                int sceneAddress = -2;
                byte[] params = null;
                if(!UiUtils.isEmpty(sceneId)){
                    key.setSelectValuePos(j);
                    int sId = Integer.parseInt(sceneId);
                    // The params here are two bytes long, the id's low 8 bits followed by 5.
                    // Opcode -17 and address 65535 are still set when the id is -2 and params stay
                    // null.
                    if(sId != -2)
                        params = new byte[]{(byte) sId, 5};
                    opcode = -17;
                    sceneAddress = 65535;
                }
                TelinkLightService.getInstance().sendCommand(opcode, sceneAddress, params);
                break;
        }
    }

    /**
     * Each press steps the position through 0 to 4, wrapping with modulo 5, and sends the level
     * for the new position: 0, 25, 50, 75 or 100. Example: position 4 goes to 0 and sends level 0.
     * The new position is stored only after the command has been sent.
     */
    public void stepDimming(SwitchKey key){
        if(key == null)
            return;
        int newPosition = (key.getSelectValuePos() + 1) % 5;
        // The address stays -2 for scene keys and unknown types. For type "1", the first value is
        // first parsed as a mesh address. For types "1" and "2", a group found under that same
        // value then supplies its group address instead.
        int address = -2;
        switch (key.getType()){
            case "1":
            case "2":
                if(key.getType().equals("1"))
                   address = "".equals(key.getValues().get(0).getValue()) ? -2 : Integer.parseInt(key.getValues().get(0).getValue()) ;
                Group group = Groups.getGroupById(key.getValues().get(0).getValue());
                if(group != null)
                    address = group.getGroupAddress();
                break;
        }
        switch (newPosition){
            case 0: {
                LightCommands.sendOneValue(address, 0, 0, true);
                break;
            }
            case 1:{
                LightCommands.sendOneValue(address, 25, 0, true);
                break;
            }
            case 2:{
                LightCommands.sendOneValue(address, 50, 0, true);
                break;
            }
            case 3:{
                LightCommands.sendOneValue(address, 75, 0, true);
                break;
            }
            case 4:{
                LightCommands.sendOneValue(address, 100, 0, true);
                break;
            }
            default: break;
        }
        key.setSelectValuePos(newPosition);
    }

    /**
     * Builds a label with no side effects on the key; preset scene ids are not recognised and just
     * go through a normal scene lookup.
     */
    public String buildKeyName(SwitchKey key){

        if(key == null)
            return "";

        String ret = "";
        switch (key.getType()){
            case "1":
                String addrs = key.getValues().get(0).getValue();
                if(!StringBytesUtils.isBlank(addrs)) {
                    Light light = Lights.getByMeshAddress(Integer.parseInt(addrs));
                    if(light != null) {
                        ret = light.getLgtName();
                    }
                }
                break;
            case "2":
                String groupAddr = key.getValues().get(0).getValue();
                if(!StringBytesUtils.isBlank(groupAddr)) {
                    Group group = Groups.getGroupById(groupAddr);
                    if(group != null) {
                        ret = group.getGrpName();
                    }
                }
                break;
            case "3":
                String aId = key.getValues().get(0).getValue();
                String bId = key.getValues().get(1).getValue();
                String cId = key.getValues().get(2).getValue();
                Scene a = null, b = null, c = null;
                if(!StringBytesUtils.isBlank(aId)) {
                    a = Scenes.findSceneById(aId);
                }
                if(!StringBytesUtils.isBlank(bId)) {
                    b = Scenes.findSceneById(bId);
                }
                if(!StringBytesUtils.isBlank(cId)) {
                    c = Scenes.findSceneById(cId);
                }

                // Names are always cut at 6 characters, whatever the locale. b and c always get a
                // leading newline, so with only scene c present the label is "\nC".
                String aStr = a != null ? a.getScnName().length() > 6 ? a.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : a.getScnName() : "";
                String bStr = b != null ? "\n" + (b.getScnName().length() > 6 ? b.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : b.getScnName()) : "";
                String cStr = c != null ? "\n" + (c.getScnName().length() > 6 ? c.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : c.getScnName()) : "";

                ret = aStr + bStr + cStr;
                break;

        }

        return ret;
    }

    /**
     * The first key's first value is read as a group id. An empty id or a missing key or value
     * list clears the view, but an id with no group leaves the view's current text as it was.
     */
    public void setGroupName(TextView view, Switche switche){
        if(switche == null){
            view.setText("");
        }else{
            if(switche.getKeySet() != null && switche.getKeySet().size() > 0) {
                SwitchKey key = switche.getKeySet().get(0);
                if(key != null && key.getValues().size() > 0) {
                    String groupId = key.getValues().get(0).getValue();
                    if(groupId.equals(""))
                        //为空时 设置为空
                        view.setText("");
                    else {
                        Group group = Groups.getGroupById(groupId);
                        if (group != null)
                            view.setText(group.getGrpName());
                    }
                }
                else
                    view.setText("");
            }else{
                view.setText("");
            }
        }
    }
}
