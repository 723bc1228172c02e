/*
 * Base for adapters that supply views to a FlowLayout. Subclasses build each tag view, while this
 * class holds the data list, a list of selected positions and one change listener.
 */
package app.adapter;

import android.view.View;

import com.melrotia.bluetooth.light.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class TagAdapter<T> {

    private List<T> data;

    private List<Integer> selectedPositions = new ArrayList<>();

    private OnDataChangedListener dataChangedListener;

    public TagAdapter(List<T> datas) {
        data = datas;
    }

    public int getCount() {
        // A null list counts as empty, though getItem still requires a list.
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }


    public abstract View getView(FlowLayout parent, int position, T t);

    // when the data select status changed
    public void notifyDataChanged() {
        // setOnDataChangedListener must be called first, since the listener is used without a null
        // check.
        dataChangedListener.onDataChanged();
    }

    public List<Integer> getSelectedPositions() {
        return selectedPositions;
    }


    /**
     * By default nothing is selected; subclasses override this.
     */
    public boolean isSelected(int position, T t) {
        return false;
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        dataChangedListener = listener;
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }
}
