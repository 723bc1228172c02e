// Stand-in for the mesh SDK's lamp connection status; Light stores it by ordinal, so the order stays.
package status;

public enum LightStatus {
    OFF, ON, OFFLINE
}
