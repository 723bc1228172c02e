package app.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

/**
 * Base of the main tabs, the dimming pages and the switch key editors. onCreateView inflates
 * getLayoutId(), finds the title bar views the layout holds (those it lacks stay null), then calls
 * initViews, bindListeners and loadArguments in that order. activity is the host, set in onAttach.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected BaseActivity activity;

    /** title_tv_head */
    protected TextView titleText;
    /** title_iv_back: the left button; the tabs give it the add icon */
    protected ImageButton titleIcon;
    /** title_tv_confirm */
    protected TextView selectButton;
    /** title_tv_cancel */
    protected TextView cancelButton;
    /** title_iv_add */
    protected ImageButton titleExtraIcon;
    /** title_iv_edit */
    protected View titleExtraView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        titleText = view.findViewById(R.id.title_tv_head);
        titleIcon = view.findViewById(R.id.title_iv_back);
        selectButton = view.findViewById(R.id.title_tv_confirm);
        cancelButton = view.findViewById(R.id.title_tv_cancel);
        titleExtraIcon = view.findViewById(R.id.title_iv_add);
        titleExtraView = view.findViewById(R.id.title_iv_edit);
        initViews(view);
        bindListeners();
        loadArguments();
        return view;
    }

    protected abstract int getLayoutId();

    /** Finds the views of the inflated layout. */
    protected void initViews(View view) {
    }

    protected void bindListeners() {
    }

    /** Reads the arguments and the data the page shows. */
    protected void loadArguments() {
    }

    /** Back pressed in the host: true when the page handled it. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    public void showToast(String msg) {
        activity.showToast(msg);
    }

    public void showToastResId(int id) {
        activity.showToastResId(id);
    }

    public void startIntent(Intent intent) {
        startActivity(intent);
    }
}
