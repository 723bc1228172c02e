/*
 * Shows four sliders, with value labels and minus/plus buttons, that set motor positions 0 to 200
 * for one light or one group. loadData fills motorValues with keys 1 to 4, applies the motor
 * values stored on the group or light, and asks the mesh for current motor data. Each slider is
 * tagged with its motor number, and every read or write of its cached value goes through that tag.
 * Slider drags and button presses update the cache and the model, then send the new value.
 * Incoming motor notifications are applied only for a single light and only while isPressing is
 * false.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.settings.view.ImagePressView;
import com.melrotia.bluetooth.light.activity.settings.view.SlideBar;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.receiver.MotorDataChangeReceiver;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.util.ArrayList;

import io.reactivex.disposables.Disposable;

import app.ui.slide.SlideBarListener;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.UiUtils;

import rx.SimpleObserver;

/**
 * motorValues caches the shown value per motor number (1 to 4). The light's or group's own motor
 * map is updated alongside it whenever a value is sent.
 */
public class MotorSettingActivity extends BaseActivity {

    private SlideBarListener sliderListener;
    private SlideBar slider1;
    private SlideBar slider2;
    private SlideBar slider3;
    private SlideBar slider4;

    private TextView valueText1;
    private TextView valueText2;
    private TextView valueText3;
    private TextView valueText4;


    private ImagePressView leftButton1;
    private ImagePressView rightButton1;
    private ImagePressView leftButton2;
    private ImagePressView rightButton2;
    private ImagePressView leftButton3;
    private ImagePressView rightButton3;
    private ImagePressView leftButton4;
    private ImagePressView rightButton4;
    private Light light;
    private Group group;
    /**
     * Index 0 to 3 holds the slider for motor 1 to 4; applyMotorValues maps a motor number n to
     * sliders.get(n - 1).
     */
    private ArrayList<SlideBar> sliders = new ArrayList<>();
    private ArrayList<ImagePressView> buttonList = new ArrayList<>();

    private boolean isGroup = true;
    /**
     * Set while the user drags a slider or presses a button, and cleared later by
     * resetPressingRunnable or onSlideEnd. While it is set, mesh notifications are dropped so they
     * cannot move a bar under the user's hand.
     */
    private boolean isPressing = false; //isPressing表示当前正在设置，不需要提示用户mesh值变化同步


    /**
     * The extras written here are read back in loadData under the same keys, so renaming one key
     * means renaming both.
     */
    public static void start(BaseActivity act, int lampId, boolean isGroup) {
        Intent intent = new Intent(act, MotorSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("dimming_lamp_address", lampId);
        bundle.putBoolean("dimming_is_group", isGroup);
        intent.putExtras(bundle);
        act.startActivity(intent);
    }

    private SparseIntArray motorValues = new SparseIntArray();

    @Override
    public void loadData() {
        super.loadData();

        // Every motor starts at 0, so getBarValue has a value before any stored or notified data
        // arrives.
        for (int i = 1; i < 5; i++) {
            motorValues.put(i, 0);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;
        // isGroup is initialised to true, but once extras exist it is replaced by the extra, which
        // defaults to false.
        isGroup = bundle.getBoolean("dimming_is_group", false);
        int lampId = bundle.getInt("dimming_lamp_address");
        //初始化group,light对象
        if (isGroup) {
            group = Groups.getGroupByAddress(lampId);
            if (group != null) {
                // applyMotorValues also sets each slider's motor-number tag. If the group or light
                // is not found, no tag is set here.
                applyMotorValues(group.getMotorValues());
            }
        } else {
            light = Lights.getByMeshAddress(lampId);
            if (light != null) {
                applyMotorValues(light.getMotorValues());
            }
        }

        // sendMotorDataRequest returns early when neither target was found.
        sendMotorDataRequest();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_motor_setting;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void initListeners() {
        super.initListeners();
        PressListener listener = new PressListener();
        for (ImagePressView iv : buttonList) {
            iv.setOnClickListener(listener);
            iv.setPressCountListener(listener);
        }

    }

    @Override
    public void initViews() {

        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this, R.string.Motor_setting));

        // One listener instance serves all four sliders; it tells them apart by the motor-number
        // tag and by comparing references.
        sliderListener = new SliderListener();
        slider1 = (SlideBar) findViewById(R.id.sldier_1);
        slider2 = (SlideBar) findViewById(R.id.sldier_2);
        slider3 = (SlideBar) findViewById(R.id.sldier_3);
        slider4 = (SlideBar) findViewById(R.id.sldier_4);
        //initSliderList
        sliders.add(slider1);
        sliders.add(slider2);
        sliders.add(slider3);
        sliders.add(slider4);

        valueText1 = (TextView) findViewById(R.id.motor_value1);
        valueText2 = (TextView) findViewById(R.id.motor_value2);
        valueText3 = (TextView) findViewById(R.id.motor_value3);
        valueText4 = (TextView) findViewById(R.id.motor_value4);

        //为slider添加事件监听
        slider1.setSliderListener(sliderListener);
        slider2.setSliderListener(sliderListener);
        slider3.setSliderListener(sliderListener);
        slider4.setSliderListener(sliderListener);

        // All four sliders share this one tinted drawable instance.
        Drawable tagDrawable = UiUtils.getTintedDrawable(this, R.drawable.motro_tag_icon, R.attr.custom_attr_app_main_color);

        slider1.setTagDrawable(tagDrawable);
        slider2.setTagDrawable(tagDrawable);
        slider3.setTagDrawable(tagDrawable);
        slider4.setTagDrawable(tagDrawable);

        //初始化button
        leftButton1 = (ImagePressView) findViewById(R.id.image_1_left);
        rightButton1 = (ImagePressView) findViewById(R.id.image_1_right);
        leftButton2 = (ImagePressView) findViewById(R.id.image_2_left);
        rightButton2 = (ImagePressView) findViewById(R.id.image_2_right);
        leftButton3 = (ImagePressView) findViewById(R.id.image_3_left);
        rightButton3 = (ImagePressView) findViewById(R.id.image_3_right);
        leftButton4 = (ImagePressView) findViewById(R.id.image_4_left);
        rightButton4 = (ImagePressView) findViewById(R.id.image_4_right);

        // The list order is left, right per motor. initListeners attaches one shared PressListener
        // to every entry.
        buttonList.add(leftButton1);
        buttonList.add(rightButton1);
        buttonList.add(leftButton2);
        buttonList.add(rightButton2);
        buttonList.add(leftButton3);
        buttonList.add(rightButton3);
        buttonList.add(leftButton4);
        buttonList.add(rightButton4);


    }


    /**
     * 设置滚动条位置
     */
    void setBarValue(SlideBar seekArc, int value) {
        LogHelper.logInfo("motor-dimbar", value);
        // A bar value of 0 to 200 becomes a slider fraction by dividing by 200, so 100 gives 0.5.
        // The cache and the label are updated along with it.
        seekArc.setCurrrentValue(value / 200D);
        storeBarValue(seekArc, value);
        updateBarText(seekArc, value);

    }

    void updateBarText(SlideBar seekArc, int value) {
        // The label shows half the bar value as a percent with one decimal, so 150 gives "75.0%"
        // and 200 gives "100.0%".
        String text = String.format("%.1f", (value / 2D)) + "%";
        if (seekArc == slider1) {
            valueText1.setText(text);
        } else if (seekArc == slider2) {
            valueText2.setText(text);
        } else if (seekArc == slider3) {
            valueText3.setText(text);
        } else if (seekArc == slider4) {
            valueText4.setText(text);
        }
    }

    /**
     * Pre: 长按，模拟按住+ 或者- 点击，模拟快速点击多次
     */
    void sendPressedBarValue(ImagePressView imagePressView, int clickCount) {
        // Both buttons of a motor send that motor's current cached value, so this must run after
        // stepBarForButton has stored the stepped value.
        if (imagePressView == leftButton1 || imagePressView == rightButton1) {
            sendBarValueToMotor(slider1);
        } else if (imagePressView == leftButton2 || imagePressView == rightButton2) {
            sendBarValueToMotor(slider2);
        } else if (imagePressView == leftButton3 || imagePressView == rightButton3) {
            sendBarValueToMotor(slider3);
        } else if (imagePressView == leftButton4 || imagePressView == rightButton4) {
            sendBarValueToMotor(slider4);
        }
    }

    /**
     * Pre: 长按，模拟按住+ 或者- 点击，模拟快速点击多次
     */
    void stepBarForButton(ImagePressView imagePressView, int clickCount) {
        // A left button steps its motor down by one and a right button steps it up by one.
        if (imagePressView == leftButton1) {
            stepBar(slider1, true);
        } else if (imagePressView == rightButton1) {
            stepBar(slider1, false);
        } else if (imagePressView == leftButton2) {
            stepBar(slider2, true);
        } else if (imagePressView == rightButton2) {
            stepBar(slider2, false);
        } else if (imagePressView == leftButton3) {
            stepBar(slider3, true);
        } else if (imagePressView == rightButton3) {
            stepBar(slider3, false);
        } else if (imagePressView == leftButton4) {
            stepBar(slider4, true);
        } else if (imagePressView == rightButton4) {
            stepBar(slider4, false);
        }
    }


    /**
     * Handles one tap as a single step and a long press as repeated steps per tick. After each
     * press it keeps isPressing set for a while so that mesh echoes are ignored.
     */
    class PressListener implements ImagePressView.PressCountListener, View.OnClickListener {

        /**
         * Post: 进行设置 和 通知mesh(长按将发送多次,有一定延时)
         */
        @Override
        public void onLongPressRelease(View view, int count) {
            LogHelper.logInfo("motor", "counted" + count);
            // Release steps and sends once more after the last tick, then clears isPressing after
            // twice resetDelay, which is 1000 ms.
            stepBarForButton((ImagePressView) view, count);
            sendPressedBarValue((ImagePressView) view, count);
            //mesh同步完毕
            handler.postDelayed(resetPressingRunnable, resetDelay * 2);

        }

        /**
         * Post:限定进行设置操作
         */
        @Override
        public boolean canPress() {

            // Returning false stops the press when no device is connected and shows a login-failed
            // dialog instead.
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed),
                        UiUtils.getAppString(R.string.I_know));
                return false;
            }
            return true;

        }

        /**
         * Post: 进行设置 和 通知mesh
         */
        @Override
        public void onLongPressTick(final View view, final int count) {
            // Cancelling any pending reset first keeps an earlier press's timer from clearing
            // isPressing in the middle of this press.
            handler.removeCallbacks(resetPressingRunnable);
            LogHelper.logInfo("motor", "counting" + count);
            isPressing = true;
            // The step and the send are posted to the UI thread because they update the slider
            // views and labels.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stepBarForButton((ImagePressView) view, count);
                    sendPressedBarValue((ImagePressView) view, count);
                }
            });

        }

        /**
         * PostL 进行设置 和 通知mesh
         */
        @Override
        public void onClick(View view) {
            LogHelper.logInfo("motor", "OnClickListener");
            handler.removeCallbacks(resetPressingRunnable);
            isPressing = true;
            stepBarForButton((ImagePressView) view, 0);
            sendPressedBarValue((ImagePressView) view, 0);
            // A single tap keeps isPressing set for resetDelay (500 ms) after the send.
            handler.postDelayed(resetPressingRunnable, resetDelay);
        }


        /**
         * Built when the listener is created in initListeners, so it posts to that thread's
         * looper.
         */
        Handler handler = new Handler();

        Runnable resetPressingRunnable = new Runnable() {
            @Override
            public void run() {
                isPressing = false;//同步结束
            }
        };
        int resetDelay = 500;

    }

    class SliderListener implements SlideBarListener {

        @Override
        public boolean isEnabled() {
            // Sliding is refused with a dialog when nothing is connected. Otherwise it is allowed
            // only with high permission from Pins.
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed),
                        UiUtils.getAppString(R.string.I_know));
                return false;
            }

            return Pins.getInstance().isHighPermission();
        }

        @Override
        public void onSlideStart(SlideBar seekArc, float value) {
            // The fraction is scaled to 0 to 200 and truncated, so 0.4987 becomes 99. Every change
            // is sent at once, not only when the drag ends.
            int motorValue = (int) (value * 200);
            updateBarText(seekArc, motorValue);
            sendMotorValue((Integer) seekArc.getTag(R.id.motorIdTagKey), motorValue);
            isPressing = true;
        }

        @Override
        public void onSlideChanged(SlideBar seekArc, float value) {
            int motorValue = (int) (value * 200);
            updateBarText(seekArc, motorValue);
            sendMotorValue((Integer) seekArc.getTag(R.id.motorIdTagKey), motorValue); //注意getTag要用key,不可用index
            isPressing = true;

        }

        @Override
        public void onSlideEnd(SlideBar seekArc, float slideValue) {
            // Ending a drag clears isPressing at once, with no delay like the button path has.
            isPressing = false;
        }


    }


    void sendBarValueToMotor(SlideBar seekArc) {
        // Sends the cached value, not the slider position, for the motor number in the slider's
        // tag.
        int barValue = getBarValue(seekArc);
        LogHelper.logInfo("sendBarCurrentValueToMotor", "" + barValue + "");
        sendMotorValue((Integer) seekArc.getTag(R.id.motorIdTagKey), barValue);
    }


    //========================================= 接受mesh notification
    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is in the foreground.
        super.onPause();
        //取消监听器
        this.unregisterReceiver(motorReceiver);
    }

    @Override
    protected void onResume() { //启动广播,即页面启动时就要启动广播
        super.onResume();
        IntentFilter filter = new IntentFilter(".receiver.MotroData.NOTIFICATION");
        registerReceiver(motorReceiver, filter);
    }

    public void onMotorDataChanged(int address, int[] data) {
        // Group screens never take notifications, and a notification for another address is
        // ignored.
        if (!isGroup && light != null && address == light.getMeshAddress()) {
            if (isPressing) {
                return;
            }
            SparseIntArray motorData = new SparseIntArray();
            // The array is zero-based but motor numbers start at 1, so data[0] becomes motor 1.
            // Entries past the fourth are dropped by the size check in applyMotorValues.
            for (int i = 0; i < data.length; i++) {
                motorData.put(i + 1, data[i]);
            }
            applyMotorValues(motorData);

        }

    }

    MotorDataChangeReceiver motorReceiver = new MotorDataChangeReceiver();

    /**
     * Null input is ignored. For each motor number that has a slider, the method tags the slider,
     * then moves it and its label only if the cached value differs. For example, a value of 60
     * gives a rate of 0.3 and the label "30.0%".
     */
    private void applyMotorValues(SparseIntArray motorData) {
        if (motorData == null) return;
        for (int i = 0; i < motorData.size(); i++) {
            int index = motorData.keyAt(i); //电机编号1开始
            int value = motorData.get(index);
            double rate = motorData.get(index) / 200D;
            if (index - 1 < sliders.size()) {
                SlideBar seekArc = sliders.get(index - 1); //滑动条对象
                // The tag must be set before getBarValue is called on the next line. getBarValue,
                // storeBarValue and sendBarValueToMotor all unbox this tag.
                seekArc.setTag(R.id.motorIdTagKey, index); //id对应电机编号,方便获取

                LogHelper.logInfo("motordata change", "current value:" + getBarValue(seekArc), " change value:" + rate);
                // Skipping equal values avoids redrawing a bar that already shows the value.
                if (getBarValue(seekArc) == value) {
                    continue;
                }
                updateBarText(seekArc, value);
                seekArc.setCurrrentValue(rate);
                storeBarValue(seekArc, value);
            }
        }
    }


    //region send data

    void stepBar(SlideBar seekArc, boolean left) {
        // Steps by one unit of the 0 to 200 scale. For example, left at 0 gives -1, so the method
        // returns and the bar stays at 0; right at 200 stays at 200.
        int barValue = getBarValue(seekArc);

        //限制左右移动
        if (left) {
            barValue--;
        } else {
            barValue++;
        }

        if (barValue > 200 || barValue < 0) {
            return;
        }
        setBarValue(seekArc, barValue);


    }

    /**
     * 获取当前motor滑动条缓存值
     */
    int getBarValue(SlideBar seekArc) {
        // Looks up the cache by the slider's motor-number tag, not by its position in sliders.
        return motorValues.get(((Integer) seekArc.getTag(R.id.motorIdTagKey)).intValue());
    }

    /**
     * 保存motor滑动条当前值
     */
    void storeBarValue(SlideBar seekArc, int value) {
        int i = (Integer) seekArc.getTag(R.id.motorIdTagKey);
        motorValues.put(i, value);
    }


    /**
     * 给单个灯或群发送电机值
     *
     * @param motorIndex 电机编号
     * @param progress   电机值 0-200
     */
    private void sendMotorValue(final int motorIndex, int progress) {
        // The local cache, the model's motor map and the outgoing command all receive the same
        // motor number and value.
        this.motorValues.put(motorIndex, progress);
        int address;
        if (isGroup) {
            address = group.getGroupAddress();

            if (group != null) {
                group.getMotorValues().put(motorIndex, progress);
            }
        } else {
            address = this.light.getMeshAddress();
            if (this.light != null) {
                this.light.getMotorValues().put(motorIndex, progress);
            }
        }

        LogHelper.logInfo("send motordata", "地址" + address + " 第" + motorIndex + "电机 设置位置：" + progress);

        // The address is the group address for a group screen and the light's mesh address
        // otherwise.
        LightCommands.sendWithTimeout(address, motorIndex, progress, false);
    }

    private void sendMotorDataRequest() {
        if (isGroup ? group == null : light == null) return;
        // The address is resolved once, before subscribing, and captured for the callback.
        final int address = isGroup ? group.getGroupAddress() : light.getMeshAddress();

        RxTimers.countedSequence(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long value) {
                // Fixed parameter bytes for opcode 0xF8, sent to the target address on each value
                // the RxTimers sequence emits.
                byte[] params = new byte[]{(byte) 0x03, (byte) 0x02, (byte) 0xFF};
                TelinkLightService.getInstance().sendCommand((byte) 0xF8, address, params);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });


    }
    //endregion

}
