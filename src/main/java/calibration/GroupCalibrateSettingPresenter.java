/*
 * Calibrates one group in two calls: loadGroup must run first, since it stores the group and
 * whether it holds temperature lamps, which calibrate then reads. calibrate sends its steps on a
 * timer and, when the timer ends or fails, hides the loading dialog and starts a data sync.
 */
package calibration;

import com.asura.mvp_framework.presenter.MvpPresenter;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import io.reactivex.disposables.Disposable;
import rx.SimpleObserver;

/**
 * Calibrates the lamps of one group: it brings the group to the chosen brightness (0xD2) and,
 * for colour-temperature groups, temperature (0xE2), then sends the auto-calibration command
 * (0xF8 [1, 0x0a, 1, 0]) so each lamp's sensor takes that level as its target. The chosen values
 * are kept on the group and synced.
 */
public class GroupCalibrateSettingPresenter implements MvpPresenter<GroupCalibrateSettingView> {

    private GroupCalibrateSettingView view;
    private Group group;
    private boolean hasTemperature;

    @Override
    public void attachView(GroupCalibrateSettingView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    public void loadGroup(int groupAddress) {
        group = Groups.getGroupByAddress(groupAddress);
        if (group == null || view == null) {
            return;
        }
        // True as soon as any lamp in the group is a colour-temperature lamp.
        hasTemperature = false;
        for (Light light : group.getLights()) {
            if (light.isTempLight()) {
                hasTemperature = true;
                break;
            }
        }
        view.setTempVisible(hasTemperature);
        view.setPickerValues(group.getCalibrateBrightness(), group.getCalibrateTemperature());
    }

    public void calibrate(final int brightness, final int temperature) {
        // Without a connected device nothing is sent and the stored values stay unchanged.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            if (view != null) {
                view.showLoginFailedDialog();
            }
            return;
        }
        if (group == null) {
            return;
        }
        if (view != null) {
            view.showLoadingDialog();
        }
        // The chosen values are stored before sending, so they are synced in finish even if
        // sending fails.
        group.setCalibrateBrightness(brightness);
        group.setCalibrateTemperature(temperature);
        final int address = group.getGroupAddress();
        // One step every 600 ms: brightness, temperature, then the calibration command.
        RxTimers.periodicSequence(3, 600L).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long step) {
                if (step == 0) {
                    LightCommands.sendRawParams(address, brightness, 0, 0, false);
                } else if (step == 1) {
                    if (hasTemperature) {
                        // Without temperature lamps this step sends nothing but still takes its
                        // 600 ms slot.
                        LightCommands.sendOneValue(address, temperature, 0, false);
                    }
                } else {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, address, new byte[]{0x01, 0x0a, 0x01, 0x00});
                }
            }

            @Override
            public void onError(Throwable e) {
                // Both ending paths run finish, so the dialog is hidden and the sync runs whether
                // or not the timer fails.
                finish();
            }

            @Override
            public void onComplete() {
                finish();
            }

            private void finish() {
                // The view may have been detached while the steps ran.
                if (view != null) {
                    view.hideLoadingDialog();
                }
                LampDataSync.sync();
            }
        });
    }
}
