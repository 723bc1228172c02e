package app.base;

/**
 * Host of the lamp, group and scene pages when they pick a timer's action (TimerActionActivity):
 * type "1" lamp, "2" group, "3" scene; value is the chosen id, "" when unchecked.
 */
public interface ActionListener {
    void onTargetSelected(String type, String value);
}
