package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

import status.LightStatus;

/**
 * The groups of the current zone. Like Scenes and Switches, the list is created by the first
 * getGroups call and isNull tells whether that happened.
 */
public class Groups {

    private static volatile List<Group> sGroups;

    public static List<Group> getGroups() {
        if (sGroups == null) {
            synchronized (Groups.class) {
                if (sGroups == null) {
                    sGroups = new ArrayList<>();
                }
            }
        }
        return sGroups;
    }

    public static boolean isNull() {
        return sGroups == null;
    }

    /** The first group with this id, or null. */
    public static synchronized Group getGroupById(String grpId) {
        for (Group group : getGroups()) {
            if (group != null && group.getGrpID() != null && group.getGrpID().equals(grpId)) {
                return group;
            }
        }
        return null;
    }

    /** The first group at this mesh address, or null. */
    public static synchronized Group getGroupByAddress(int groupAddress) {
        for (Group group : getGroups()) {
            if (group != null && group.getGroupAddress() == groupAddress) {
                return group;
            }
        }
        return null;
    }

    /** Whether the group holds any light. */
    public static boolean isExistLights(Group group) {
        return group != null && group.getLights() != null && group.getLights().size() > 0;
    }

    /** Whether some light of the group is offline. */
    public static boolean isExistOfflineLights(Group group) {
        if (group == null || group.getLights() == null) {
            return false;
        }
        for (Light light : group.getLights()) {
            if (light.getStatus() == LightStatus.OFFLINE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds every light's list of group addresses from the groups' members, e.g. after a group
     * was deleted.
     */
    public static synchronized void updateSinLampGroupNum() {
        for (Light light : Lights.getLights()) {
            light.getGroupAddrs().clear();
        }
        for (Group group : getGroups()) {
            for (Light light : group.getLights()) {
                if (!light.getGroupAddrs().contains(group.getGroupAddress())) {
                    light.getGroupAddrs().add(group.getGroupAddress());
                }
            }
        }
    }

    private Groups() {
    }
}
