package d7;

/**
 * An adapter whose rows can be moved by drag or removed by swipe; TouchCallback passes the
 * gestures of ItemTouchHelper on to it. Each method answers whether the change was made.
 */
public interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    boolean onItemDismiss(int position);
}
