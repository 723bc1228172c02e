/*
 * Lets the user choose what a timer does: a target on one of three tabs (lamp, group or scene)
 * and, for lamp and group targets, a state from a radio group. It returns the choice to the caller
 * with result code 300. launch() packs the current choice into intent extras. loadData() reads
 * them back, builds a ViewPager of three fragments linked to a TabLayout, and queues a delayed
 * message whose handler opens the page for the saved type. The fields actionType, actionValue,
 * actionState, brightness and colorTemperature are shared state. The radio listener, the
 * onTargetSelected callback and the color dialog change them, and onClick checks them before
 * returning them. The confirm text turns white or light grey to show whether the current choice
 * can be confirmed.
 */
package com.melrotia.bluetooth.light.activity.timer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.adapter.TabViewHolder;
import app.scene.EditSwitchScenesFragment;
import app.scene.GroupSwitchFragment;
import app.scene.LampSwitchFragment;
import app.util.UiUtils;

import com.Xone.bluetooth.light.R;
import com.google.android.material.tabs.TabLayout;
import com.melrotia.bluetooth.light.base.BaseActivity;

import dialogs.SceneColorDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.base.ActionListener;

/**
 * Views used by loadData() are looked up in initViews(), so they must be found before loadData()
 * touches them.
 */
public class TimerActionActivity extends BaseActivity implements ActionListener {
    /**
     * Each radio button stands for one actionState code, mapped both ways in loadData() and in the
     * radio listener: rbOff "0", rbOn "1", rbScheduledCalibration "3", rbMOffPOff "123", rbMOffPOn
     * "124", rbMOnPOff "125", rbMOnPOn "126".
     */
    private RadioButton rbMOffPOff;
    private RadioButton rbMOffPOn;
    private RadioButton rbMOnPOff;
    private RadioButton rbMOnPOn;
    private RadioButton rbOff;
    private RadioButton rbOn;
    private RadioButton rbScheduledCalibration;
    private EditSwitchScenesFragment sceneFragment;
    private LinearLayout sensorActionLayout;
    private RadioGroup sensorActionGroup;
    private ViewPager viewPager;
    private List<String> tabTitles;
    private TabLayout tabLayout;
    private LampSwitchFragment lampFragment;
    private GroupSwitchFragment groupFragment;
    private TabViewHolder tabItem;

    /**
     * Compared against "1", "2" and "3", which match pages 0, 1 and 2 (lamp, group, scene) in
     * selectActionPage() and onPageSelected().
     */
    private String actionType;
    private String actionValue;
    private String actionState;
    private int brightness;
    private int colorTemperature;
    private boolean isNlc;
    /**
     * When true, the calibration label shows only the brightness part and leaves out the color
     * temperature part.
     */
    private boolean isLight3Package = false;

    /**
     * Selects the page of the saved action type once the pager has been set up.
     */
    public static class ActivityHandler extends Handler {
        /**
         * Held weakly so that a message still queued after the activity is gone does not keep the
         * activity reachable; dispatchMessage() then returns without doing anything.
         */
        WeakReference<TimerActionActivity> activity;

        public ActivityHandler(TimerActionActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Any message, whatever its what value, leads to selectActionPage(); the only one sent
            // here is the empty message 0 from loadData().
            super.dispatchMessage(msg);
            TimerActionActivity activity = this.activity.get();
            if (activity == null) {
                return;
            }
            activity.selectActionPage();
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * activity, so selectActionPage() runs on that thread.
     */
    ActivityHandler handler = new ActivityHandler(this);

    /**
     * For types "2" and "3", calling setCurrentItem() fires onPageSelected(), which passes the
     * saved value to that page's fragment. For type "1" with page 0 already showing,
     * setCurrentItem(0) would fire no page change, so the lamp is pushed directly instead. In that
     * branch the ternary always yields actionValue. An unknown type only moves to page 0.
     */
    private void selectActionPage() {
        String str = this.actionType;
        switch (str) {
            case "1":
                if (this.viewPager.getCurrentItem() == 0) {
                    this.lampFragment.setSelectedLight(this.actionType.equals("1") ? this.actionValue : "");
                } else {
                    this.viewPager.setCurrentItem(0);
                }
                break;
            case "2":
                this.viewPager.setCurrentItem(1);
                break;
            case "3":
                this.viewPager.setCurrentItem(2);
                break;
            default:
                this.viewPager.setCurrentItem(0);
                break;
        }
    }

    /**
     * Must run after setupWithViewPager(), which creates the tabs that getTabAt() returns here.
     * Each tab gets the custom item layout. Only the first starts selected at 16sp; the others
     * keep the layout's own size.
     */
    private void setupTabs() {
        // tabItem is only scratch: after the loop it holds the last tab, and each listener
        // callback overwrites it.
        this.tabItem = null;
        for (int i = 0; i < this.tabTitles.size(); i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.item_tablayout);
            this.tabItem = new TabViewHolder(tab.getCustomView());
            this.tabItem.tabNameView.setText(this.tabTitles.get(i));
            if (i == 0) {
                this.tabItem.tabNameView.setSelected(true);
                this.tabItem.tabNameView.setTextSize(16.0f);
            }
        }
        // Selection is shown by the selected flag plus 16sp text, and unselection by 14sp.
        // Selecting a tab also moves the pager.
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab2) {
                TimerActionActivity.this.tabItem = new TabViewHolder(tab2.getCustomView());
                TimerActionActivity.this.tabItem.tabNameView.setSelected(false);
                TimerActionActivity.this.tabItem.tabNameView.setTextSize(14.0f);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab2) {
                TimerActionActivity.this.tabItem = new TabViewHolder(tab2.getCustomView());
                TimerActionActivity.this.tabItem.tabNameView.setSelected(true);
                TimerActionActivity.this.tabItem.tabNameView.setTextSize(16.0f);
                TimerActionActivity.this.viewPager.setCurrentItem(tab2.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab2) {
            }
        });
    }

    /**
     * The extra keys must match those read in loadData(). The caller receives the result under
     * request code 301, with code 300 on confirm. The returned intent carries color temperature
     * under "temperature", not "ColorTemperature".
     */
    public static void launch(Activity activity, String actionType, String actionValue, String actionState, int brightness, int temperature, boolean isNlc) {
        Intent intent = new Intent(activity, TimerActionActivity.class);
        intent.putExtra("timer_action_type", actionType);
        intent.putExtra("timer_action_value", actionValue);
        intent.putExtra("timer_action_state", actionState);
        intent.putExtra("brightness", brightness);
        intent.putExtra("ColorTemperature", temperature);
        intent.putExtra("isNlc", isNlc);
        activity.startActivityForResult(intent, 301);
    }

    @Override
    public void loadData() {
        super.loadData();
        if (getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            this.isLight3Package = true;
        }
        Intent intent = getIntent();
        this.actionType = intent.getStringExtra("timer_action_type");
        this.actionValue = intent.getStringExtra("timer_action_value");
        this.actionState = intent.getStringExtra("timer_action_state");
        // Missing int extras fall back to 0, and a missing isNlc to false.
        this.brightness = intent.getIntExtra("brightness", 0);
        this.colorTemperature = intent.getIntExtra("ColorTemperature", 0);
        this.isNlc = intent.getBooleanExtra("isNlc", false);
        List<Fragment> fragments = new ArrayList<>();
        this.tabTitles = new ArrayList<>();
        this.tabTitles.add(UiUtils.getString2(this, R.string.timer_set_lamp));
        this.tabTitles.add(UiUtils.getString2(this, R.string.timer_set_group));
        this.tabTitles.add(UiUtils.getString2(this, R.string.timer_set_scene));
        this.lampFragment = new LampSwitchFragment();
        fragments.add(this.lampFragment);
        this.groupFragment = new GroupSwitchFragment();
        fragments.add(this.groupFragment);
        this.sceneFragment = EditSwitchScenesFragment.newInstance(1, 3, new boolean[]{true});
        fragments.add(this.sceneFragment);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, this.tabTitles);
        // A limit equal to the page count (3) keeps every page alive while the user swipes between
        // tabs.
        this.viewPager.setOffscreenPageLimit(fragments.size());
        this.viewPager.setAdapter(tabPagerAdapter);
        this.tabLayout.setupWithViewPager(this.viewPager);
        setupTabs();
        // The page selection runs 200 ms later, after this method has returned, rather than
        // inline.
        getHandler().sendEmptyMessageDelayed(0, 200L);
        // Map the saved sensor state to the radio button that shows it
        int stateIndex;
        String str = this.actionState;
        switch (str) {
            case "0":
                stateIndex = 0;
                break;
            case "1":
                stateIndex = 1;
                break;
            case "3":
                stateIndex = 2;
                break;
            case "123":
                stateIndex = 3;
                break;
            case "124":
                stateIndex = 4;
                break;
            case "125":
                stateIndex = 5;
                break;
            case "126":
                stateIndex = 6;
                break;
            default:
                stateIndex = -1;
                break;
        }
        // For calibration, the label is built from the base string, calibrate_bri formatted with
        // brightness, "%", then timer_color formatted with colorTemperature and "%". For example,
        // brightness 80 and temperature 40 give base + calibrate_bri(80) + "%" + timer_color(40) +
        // "%". Light3 stops after the first "%". The other states reset the label to the plain
        // base string.
        switch (stateIndex) {
            case 0:
                this.rbOff.setChecked(true);
                this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                break;
            case 1:
                this.rbOn.setChecked(true);
                this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                break;
            case 2:
                this.rbScheduledCalibration.setChecked(true);
                String spliceText = "";
                if (this.isLight3Package) {
                    spliceText = UiUtils.getAppString(R.string.scheduled_calibration) + String.format(UiUtils.getAppString(R.string.calibrate_bri), Integer.valueOf(this.brightness)) + "%";
                } else {
                    spliceText = (UiUtils.getAppString(R.string.scheduled_calibration) + String.format(UiUtils.getAppString(R.string.calibrate_bri), Integer.valueOf(this.brightness)) + "%") + String.format(UiUtils.getAppString(R.string.timer_color), Integer.valueOf(this.colorTemperature)) + "%";
                }
                this.rbScheduledCalibration.setText(spliceText);
                break;
            case 3:
                this.rbMOffPOff.setChecked(true);
                this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                break;
            case 4:
                this.rbMOffPOn.setChecked(true);
                this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                break;
            case 5:
                this.rbMOnPOff.setChecked(true);
                this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                break;
            case 6:
                this.rbMOnPOn.setChecked(true);
                this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                break;
            default:
                // An unrecognised code is cleared so that the confirm check below treats it as
                // missing.
                this.actionState = "";
                break;
        }
        if (!UiUtils.isEmpty(this.actionValue)) {
            this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.white));
        }
        // A scene (type "3") needs only a value; other types need both value and state. For
        // example, type "2", value "5" and state "" leave the text grey, which overrides the white
        // set just above.
        if (this.actionType.equals("3")) {
            if (UiUtils.isEmpty(this.actionValue)) {
                this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.light_grey));
            } else {
                this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.white));
            }
        } else if (UiUtils.isEmpty(this.actionValue) || UiUtils.isEmpty(this.actionState)) {
            this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.light_grey));
        } else {
            this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.white));
        }
        // View.GONE (8) hides the four M/P choices and calibration, leaving only on and off for
        // this case.
        if (this.isNlc) {
            this.rbMOnPOn.setVisibility(8);
            this.rbMOnPOff.setVisibility(8);
            this.rbMOffPOn.setVisibility(8);
            this.rbMOffPOff.setVisibility(8);
            this.rbScheduledCalibration.setVisibility(8);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Confirm clicks go to onClick(), which checks the same rule used for the text color.
        this.confirmTextView.setOnClickListener(this);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Each page gets actionValue only when actionType matches that page, and an empty
            // string otherwise. This method does not change actionType or actionValue;
            // onTargetSelected() does. The scene page hides the state section (GONE), while the
            // lamp and group pages show it (VISIBLE, 0).
            @Override
            public void onPageSelected(int position) {
                String str = "";
                if (position != 0) {
                    if (position != 1) {
                        if (position == 2) {
                            EditSwitchScenesFragment editSwitchScenesFragment = TimerActionActivity.this.sceneFragment;
                            if (TimerActionActivity.this.actionType.equals("3")) {
                                str = TimerActionActivity.this.actionValue;
                            }
                            editSwitchScenesFragment.setSelectedPresetId(str);
                            TimerActionActivity.this.sensorActionLayout.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    GroupSwitchFragment groupSwitchFragment = TimerActionActivity.this.groupFragment;
                    if (TimerActionActivity.this.actionType.equals("2")) {
                        str = TimerActionActivity.this.actionValue;
                    }
                    groupSwitchFragment.setSelectedGroup(str);
                    TimerActionActivity.this.sensorActionLayout.setVisibility(0);
                    return;
                }
                LampSwitchFragment lampSwitchFragment = TimerActionActivity.this.lampFragment;
                if (TimerActionActivity.this.actionType.equals("1")) {
                    str = TimerActionActivity.this.actionValue;
                }
                lampSwitchFragment.setSelectedLight(str);
                TimerActionActivity.this.sensorActionLayout.setVisibility(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Reverses the loadData() mapping by writing the code for the checked button into
        // actionState. Choosing calibration rebuilds its label with the current brightness, and
        // color temperature unless light3. Any other choice resets the label to the base string.
        this.sensorActionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                String spliceText = "";
                if (checkedId == R.id.rb_scheduled_calibration) {
                    TimerActionActivity.this.actionState = "3";
                    if (TimerActionActivity.this.isLight3Package) {
                        spliceText = (UiUtils.getAppString(R.string.scheduled_calibration) + String.format(UiUtils.getAppString(R.string.calibrate_bri), Integer.valueOf(TimerActionActivity.this.brightness))) + "%";
                    } else {
                        spliceText = (((UiUtils.getAppString(R.string.scheduled_calibration) + String.format(UiUtils.getAppString(R.string.calibrate_bri), Integer.valueOf(TimerActionActivity.this.brightness))) + "%") + String.format(UiUtils.getAppString(R.string.timer_color), Integer.valueOf(TimerActionActivity.this.colorTemperature))) + "%";
                    }
                    TimerActionActivity.this.rbScheduledCalibration.setText(spliceText);
                } else {
                    switch (checkedId) {
                        case R.id.rb_MOffPOff:
                            TimerActionActivity.this.actionState = "123";
                            TimerActionActivity.this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                            break;
                        case R.id.rb_MOffPOn:
                            TimerActionActivity.this.actionState = "124";
                            TimerActionActivity.this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                            break;
                        case R.id.rb_MOnPOff:
                            TimerActionActivity.this.actionState = "125";
                            TimerActionActivity.this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                            break;
                        case R.id.rb_MOnPOn:
                            TimerActionActivity.this.actionState = "126";
                            TimerActionActivity.this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                            break;
                        default:
                            switch (checkedId) {
                                case R.id.rb_off:
                                    TimerActionActivity.this.actionState = "0";
                                    TimerActionActivity.this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                                    break;
                                case R.id.rb_on:
                                    TimerActionActivity.this.actionState = "1";
                                    TimerActionActivity.this.rbScheduledCalibration.setText(UiUtils.getAppString(R.string.scheduled_calibration));
                                    break;
                            }
                    }
                }
                // This only turns the confirm text white and never back to grey; a non-empty value
                // is enough here.
                if (!UiUtils.isEmpty(TimerActionActivity.this.actionValue)) {
                    TimerActionActivity.this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.white));
                }
            }
        });
        // Tapping the calibration button both checks it through the group and opens the color
        // picker through onClick().
        this.rbScheduledCalibration.setOnClickListener(this);
    }

    /**
     * titleTextView, addButton and confirmTextView are inherited fields. The add button is hidden
     * (8) and confirm is shown (0).
     */
    @Override
    public void initViews() {
        this.titleTextView.setText(UiUtils.getString2(this, R.string.schedule_action));
        this.addButton.setVisibility(8);
        this.confirmTextView.setVisibility(0);
        this.tabLayout = (TabLayout) findViewById(R.id.tablayout_actionType);
        this.viewPager = (ViewPager) findViewById(R.id.vp_actionType);
        this.sensorActionLayout = (LinearLayout) findViewById(R.id.ll_sensorAction);
        this.sensorActionGroup = (RadioGroup) findViewById(R.id.rg_sensorAction);
        this.rbOn = (RadioButton) findViewById(R.id.rb_on);
        this.rbOff = (RadioButton) findViewById(R.id.rb_off);
        this.rbMOnPOn = (RadioButton) findViewById(R.id.rb_MOnPOn);
        this.rbMOnPOff = (RadioButton) findViewById(R.id.rb_MOnPOff);
        this.rbMOffPOn = (RadioButton) findViewById(R.id.rb_MOffPOn);
        this.rbMOffPOff = (RadioButton) findViewById(R.id.rb_MOffPOff);
        this.rbScheduledCalibration = (RadioButton) findViewById(R.id.rb_scheduled_calibration);
    }

    /**
     * Records the newly chosen target. For a scene, the confirm text turns white only when the
     * value is non-empty. For other types only actionState is checked here. Neither path ever sets
     * the text back to grey.
     */
    @Override
    public void onTargetSelected(String type, String value) {
        this.actionType = type;
        this.actionValue = value;
        if (this.actionType.equals("3")) {
            if (!UiUtils.isEmpty(this.actionValue)) {
                this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.white));
                return;
            }
            return;
        }
        if (!UiUtils.isEmpty(this.actionState)) {
            this.confirmTextView.setTextColor(UiUtils.getAppColor(R.color.white));
        }
    }

    /**
     * Calibration clicks open the color dialog. On confirm, an invalid choice shows the no_scene
     * prompt and keeps the screen open. A valid choice returns type, value, state, brightness and
     * temperature with code 300 and finishes.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rb_scheduled_calibration) {
            showColorPicker();
        } else if (id == R.id.title_tv_confirm) {
            if (this.actionType.equals("3")) {
                if (UiUtils.isEmpty(this.actionValue)) {
                    showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.no_scene), UiUtils.getString2(this, R.string.I_know));
                    return;
                }
            } else if (UiUtils.isEmpty(this.actionValue) || UiUtils.isEmpty(this.actionState)) {
                showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.no_scene), UiUtils.getString2(this, R.string.I_know));
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("timer_action_type", this.actionType);
            intent.putExtra("timer_action_value", this.actionValue);
            intent.putExtra("timer_action_state", this.actionState);
            intent.putExtra("brightness", this.brightness);
            intent.putExtra("temperature", this.colorTemperature);
            setResult(300, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, so a queued page selection does
        // not run after destroy.
        getHandler().removeCallbacksAndMessages(null);
    }

    /**
     * The dialog opens with the current brightness and color temperature. onBrightnessConfirm
     * updates only brightness and shows a label without the color part. onConfirm updates both
     * values and shows the full label. Neither changes actionState, which only the radio group
     * sets.
     */
    public void showColorPicker() {
        SceneColorDialog.Builder builder = new SceneColorDialog.Builder(this);
        builder.setBrightness(this.brightness);
        builder.setColor(this.colorTemperature);
        builder.setListener(new SceneColorDialog.OnColorConfirmListener() {
            @Override
            public void onBrightnessConfirm(int brightness) {
                TimerActionActivity.this.brightness = brightness;
                String spliceText = (UiUtils.getAppString(R.string.scheduled_calibration) + String.format(UiUtils.getAppString(R.string.calibrate_bri), Integer.valueOf(TimerActionActivity.this.brightness))) + "%";
                TimerActionActivity.this.rbScheduledCalibration.setText(spliceText);
            }

            @Override
            public void onConfirm(int brightness, int temperature) {
                TimerActionActivity.this.brightness = brightness;
                TimerActionActivity.this.colorTemperature = temperature;
                String spliceText = ((UiUtils.getAppString(R.string.scheduled_calibration) + String.format(UiUtils.getAppString(R.string.calibrate_bri), Integer.valueOf(TimerActionActivity.this.brightness))) + "%") + String.format(UiUtils.getAppString(R.string.timer_color), Integer.valueOf(TimerActionActivity.this.colorTemperature)) + "%";
                TimerActionActivity.this.rbScheduledCalibration.setText(spliceText);
            }
        });
        builder.build().show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_timer_action;
    }

    /**
     * Returns the same handler instance that loadData() posts to and onDestroy() clears.
     */
    public ActivityHandler getHandler() {
        return this.handler;
    }
}
