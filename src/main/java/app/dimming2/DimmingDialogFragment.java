/*
 * Turns a drag gesture into live brightness or colour-temperature changes for one light, shown as
 * a transparent dialog with a progress bar, a percentage label and a tinted overlay. The caller
 * sets the light with setLight, opens the dialog with show(manager), passes each touch position to
 * handleTouch and calls reset when the gesture ends. The first two samples pick gestureMode from
 * whether vertical or horizontal travel is larger, limited by the light's dimming type. Later
 * samples go to updateBrightness or updateTemperature, which turn pixel travel into 0–100 steps
 * and send commands. progress, startPos and the sample fields are shared state that reset clears.
 */
package app.dimming2;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.Light;

import java.util.HashMap;
import java.util.Map;

import app.util.LightCommands;
import app.util.LogHelper;
import app.util.SendCommandTimer;
import app.util.UiUtils;

public class DimmingDialogFragment extends DialogFragment implements View.OnTouchListener {

    /**
     * Pixels of finger travel per progress step, derived from the screen width in setupWindow;
     * while it is 0 no step is ever applied.
     */
    private int stepPx;
    private Window window;
    private View decorView;
    public static String TAG = "DimmingDialogFragment";
    private TextView percentText;
    private final float maxAlpha;
    private View alphaView;
    private Light light;
    private boolean isShowing;
    private ProgressBar colorProgress;
    private float startPos = 0;
    private int progress = 0;
    private boolean viewCreated = false;
    /**
     * First and second touch samples, with -1 meaning not yet recorded; handleTouch compares them
     * to pick a direction.
     */
    private float firstX = -1;
    private float secondX = -1;
    private float firstY = -1;
    private float secondY = -1;
    // dimming type -> allowed gesture mode (0 none, 1 brightness, 2 temperature, 3 both)
    private static Map<String, Integer> dimmingCodes = new HashMap<>();

    static {
        dimmingCodes.put("1", 1);
        dimmingCodes.put("2", 3);
        dimmingCodes.put("3", 3);
        dimmingCodes.put("5", 0);
    }

    private int gestureMode = 0;
    private boolean isModeDetermined;

    public DimmingDialogFragment() {
        maxAlpha = 0.7F;
    }

    private void initViews(View v) {
        colorProgress = (ProgressBar) v.findViewById(R.id.color_progress);
        percentText = (TextView) v.findViewById(R.id.baohedu);
        alphaView = v.findViewById(R.id.alpha_view);
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.content_view_group);
        // Pads the content down by the status bar height plus the title bar height so it sits
        // below them, since setupWindow makes the status bar colour transparent; if the platform
        // dimension is not found, no padding is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            int titleBarHeight = requireActivity().getResources().getDimensionPixelSize(R.dimen.title_textview_head);
            int totalHeight = statusBarHeight + titleBarHeight;
            LogHelper.logInfo("statusBarHeight", totalHeight);
            linearLayout.setPadding(0, totalHeight, 0, 0);
        }
    }

    private void setupWindow() {
        WindowManager windowManager = requireActivity().getWindow().getWindowManager();
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // A quarter of the screen width spread over 100 steps: 1080 px wide gives 1080 × 0.25 /
        // 100 = 2.7, truncated to 2 px per step. The same value also serves vertical travel in
        // updateTemperature.
        stepPx = (int) ((point.x * 0.25F) / 100);
        LogHelper.logInfo("初始化数据", stepPx);
        this.window = getDialog().getWindow();
        this.decorView = this.window.getDecorView();
        this.decorView.setSystemUiVisibility(1280);
        this.window.setStatusBarColor(0);
    }

    private void updateTemperature(float currentPos) {
        LogHelper.logInfo("reFreshHorizontalView", "progress", progress);
        // Travel is measured from startPos, which only moves once a step is taken, so small moves
        // add up across samples. Dragging down (positive delta) lowers progress: from 500 to 510
        // with stepPx 2 gives 10 / 2 = 5 steps down, clamped at 0.
        int deltaX = (int) (currentPos - startPos);
        if (Math.abs(deltaX) > stepPx && stepPx != 0) {
            if (deltaX > 0) {
                progress -= Math.abs(deltaX) / stepPx;
                progress = progress < 0 ? 0 : progress;
            } else {
                progress += Math.abs(deltaX) / stepPx;
                progress = progress > 100 ? 100 : progress;
            }
            startPos = currentPos;
        }
        colorProgress.setProgress(progress);
        percentText.setText("" + (progress));

        // The colour table is keyed by progress + 1 as a string, so keys run from 1 to 101.
        // isTempLight and isUDFloorTempLight lights scale that colour by their brightness and send
        // the raw progress; isRGBLight lights send the table colour itself; isFloorTempLight
        // lights send progress twice in a custom command.
        if (light.isTempLight() || light.isUDFloorTempLight()) {
            int color = Color.parseColor(ColorComparisonTable.getColor("" + (progress + 1)));
            light.setColor(UiUtils.adjustColorBrightness(color, light.getBrightness()));
            LightCommands.sendOneValue(light.getMeshAddress(), progress, 0, false);
        } else if (light.isRGBLight()) {
            light.setColor(Color.parseColor(ColorComparisonTable.getColor("" + (progress + 1))));
            LightCommands.sendColor(light.getMeshAddress(), Color.parseColor(ColorComparisonTable.getColor("" + (progress + 1))), 0, false);
        } else if (light.isFloorTempLight()) {
            LightCommands.sendCustomCommand(light.getMeshAddress(), 2, true, progress, true, progress, 0, false);
        }
        alphaView.setAlpha(progress * 0.007F);

        // isFloorTempLight lights keep only the low byte of their brightness before it tints the
        // overlay, which ends each temperature update at a fixed 0.7 alpha.
        int averageBrightness = light.getBrightness();
        if (light.isFloorTempLight()) {
            averageBrightness = light.getBrightness() & 0xFF;
        }
        int color = UiUtils.adjustColorBrightness(Color.parseColor(ColorComparisonTable.getColor("" + (progress + 1))), averageBrightness);
        alphaView.setBackgroundColor(color);
        alphaView.setAlpha(0.7F);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dimmingdialog_layout, container, false);
        initViews(v);
        setupWindow();
        viewCreated = true;
        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogHelper.logInfo("DeviceListFragment  onTouch", "event.getAction()", event.getAction());
        // Only logs the action and returns false, leaving the event unconsumed.
        return false;
    }


    /**
     * Folds dimming types onto the keys of dimmingCodes: "6" becomes "1", "106" and "108" become
     * "2", and others pass through. For example "106" → "2" → 3 allows both directions, while "5"
     * → 0 allows neither.
     */
    public int getDimmingCode() {
        String dimmingCode;
        switch (light.getDimmingType()) {
            case "6":
                dimmingCode = "1";
                break;
            case "106":
            case "108":
                dimmingCode = "2";
                break;
            default:
                dimmingCode = light.getDimmingType();
        }
        return dimmingCodes.get(dimmingCode);
    }


    public int getGestureMode() {
        return this.gestureMode;
    }


    public boolean isModeDetermined() {
        return this.isModeDetermined;
    }


    public boolean isShowing() {
        return this.isShowing;
    }


    public void setLight(Light light) {
        this.light = light;
    }


    public void show(FragmentManager manager) {
        show(manager, TAG);
        isShowing = true;
    }

    /**
     * Until a mode sticks, the first call stores the first sample and each later call replaces the
     * second, so the choice is re-evaluated on every sample while gestureMode stays 0.
     */
    public void handleTouch(float x, float y) {
        switch (gestureMode) {
            case 0:
                if (firstX == -1) {
                    firstX = x;
                } else {
                    secondX = x;
                }
                if (firstY == -1) {
                    firstY = y;
                } else {
                    secondY = y;
                }
                if (firstX != -1 && secondX != -1 && firstY != -1 && secondY != -1) {
                    float deltaX = Math.abs(secondX - firstX);
                    float deltaY = Math.abs(secondY - firstY);
                    if (deltaY > deltaX) {
                        // 上下滑动，调整色温
                        gestureMode = 2;
                        // Progress starts from the light's current value so the drag continues
                        // from it; isFloorLight and isFloorTempLight lights use only the low byte.
                        // startPos becomes the coordinate that later updates measure travel from.
                        if (light.isFloorLight() || light.isFloorTempLight()) {
                            progress = light.getTemperature() & 0xFF;
                        } else {
                            progress = light.getTemperature();
                        }
                        startPos = y;
                    } else {
                        // 左右滑动，调整亮度
                        gestureMode = 1;
                        if (light.isFloorLight() || light.isFloorTempLight()) {
                            progress = light.getBrightness() & 0xFF;
                        } else {
                            progress = light.getBrightness();
                        }
                        startPos = x;
                    }
                    // The mode is kept only if it equals the allowed code or the code is 3. For
                    // dimming type "1" (code 1), a vertical swipe picks 2, and since 2 ≠ 1 and 1 ≠
                    // 3 it falls back to 0; isModeDetermined is set either way.
                    if (getDimmingCode() != gestureMode && getDimmingCode() != 3) {
                        gestureMode = 0;
                    }
                    isModeDetermined = true;
                }
                break;
            case 1:
                updateBrightness(x);
                break;
            case 2:
                updateTemperature(y);
                break;
        }
    }


    /**
     * Asks the light for its version only after a brightness drag, then clears all gesture state
     * and the light reference, so setLight must be called again before the next gesture. The
     * dialog is dismissed and timer3 cancelled only if it was opened through show(manager).
     */
    public void reset() {
        if (gestureMode == 1) {
            LightCommands.requestVersion(light.getMeshAddress());
        }
        firstX = -1;
        secondX = -1;
        firstY = -1;
        secondY = -1;
        gestureMode = 0;
        progress = 0;
        startPos = 0;
        light = null;
        isModeDetermined = false;
        if (isShowing) {
            dismiss();
            SendCommandTimer.getInstance().cancelTimer3();
            isShowing = false;
        }
    }

    /**
     * Mirrors updateTemperature on the horizontal axis, but dragging right raises progress. Type
     * "1" also gets a grey colour for its percentage, while "2", "3" and "108" only store the
     * brightness. "106" sends a custom command and returns early; every other type, including
     * unlisted ones, gets the raw-params send. Overlay alpha is progress × 0.007, so 100 gives
     * 0.7.
     */
    public void updateBrightness(float currentPos) {
        int deltaX = (int) (currentPos - startPos);
        if (Math.abs(deltaX) > stepPx && stepPx != 0) {
            if (deltaX > 0) {
                progress += Math.abs(deltaX) / stepPx;
                progress = progress > 100 ? 100 : progress;
            } else {
                progress -= Math.abs(deltaX) / stepPx;
                progress = progress < 0 ? 0 : progress;
            }
            startPos = currentPos;
        }
        colorProgress.setProgress(progress);
        percentText.setText("" + progress);
        switch (light.getDimmingType()) {
            case "1":
                light.setBrightness(progress);
                light.setColor(UiUtils.getGrayColorByPercent(progress));
                break;
            case "2":
            case "3":
            case "108":
                light.setBrightness(progress);
                break;
            case "106":
                LightCommands.sendCustomCommand(light.getMeshAddress(), 1, true, progress, true, progress, 0, false);
                alphaView.setAlpha(progress * 0.007F);
                return;
        }

        LightCommands.sendRawParams(light.getMeshAddress(), progress, 0, 0, false);
        alphaView.setAlpha(progress * 0.007F);
    }
}
