package callbacks;

/**
 * What BaseActivity asks of each screen: the layout put into its content container, and an
 * optional step run after the title bar is set up and before initViews.
 */
public interface ActivityCallbacks {

    int getLayoutId();

    default void initContent() {
    }
}
