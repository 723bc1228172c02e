package pager;

import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.widget.page.PageRecyclerView;

import java.util.List;

import app.adapter.LampListAdapter;

/**
 * The lamp cells of a paged grid: the rows, listener, checked states and refresh of
 * LampListAdapter. The grid lays them out a page at a time once its initPages is given this
 * adapter.
 */
public class PageLampAdapter extends LampListAdapter {

    public PageLampAdapter(PageRecyclerView recyclerView, List<Light> lights, LampListListener listener) {
        super(lights, listener);
    }
}
