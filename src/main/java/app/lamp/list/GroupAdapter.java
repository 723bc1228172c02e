package app.lamp.list;

import com.melrotia.bluetooth.light.model.Group;

import java.util.List;

/** The groups of the max-brightness screen: the switch shows the group's selected flag. */
public class GroupAdapter extends MaxBrightnessAdapter<Group> {

    public interface GroupActionListener extends ActionListener {
    }

    public GroupAdapter(List<Group> groups, GroupActionListener listener) {
        super(groups, listener);
    }

    @Override
    String name(Group group) {
        return group.getGrpName();
    }

    @Override
    int maxBrightness(Group group) {
        return group.getMaxBrightness();
    }

    @Override
    boolean isOn(Group group) {
        return group.isSelected();
    }
}
