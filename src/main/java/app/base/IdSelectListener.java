package app.base;

/**
 * Host of the lamp, group and scene pages when they pick one target (OperationChooseActivity).
 */
public interface IdSelectListener {
    void onIdSelected(String id);
}
