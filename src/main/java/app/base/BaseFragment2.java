package app.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melrotia.bluetooth.light.base.BaseActivity;

/**
 * Base of the list pages inside other screens (lamp tables, brightness lists, switch target
 * pickers). onAttach keeps the host as activity and calls onAttachContext; onCreateView inflates
 * getLayoutId() and calls bindViews, then setupAdapter.
 */
public abstract class BaseFragment2 extends Fragment implements View.OnClickListener {

    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
        onAttachContext(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view);
        setupAdapter();
        return view;
    }

    protected abstract int getLayoutId();

    /** Called from onAttach, for the host's callbacks. */
    protected void onAttachContext(Context context) {
    }

    /** Finds the views of the inflated layout. */
    protected void bindViews(View view) {
    }

    /** Loads the list and sets its adapter. */
    protected void setupAdapter() {
    }

    @Override
    public void onClick(View v) {
    }
}
