package item;

/**
 * One row of the function test list: what the test does, the group it runs on, a longer
 * description, and the action a tap runs (null shows only the press feedback).
 */
public class FunctionTestItem {
    public String name;
    public String groupName;
    public String detail;
    public Runnable action;
}
