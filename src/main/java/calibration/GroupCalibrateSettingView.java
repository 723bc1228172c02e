package calibration;

import com.asura.mvp_framework.view.MvpView;

/** The group calibration screen as its presenter drives it. */
public interface GroupCalibrateSettingView extends MvpView {

    /** Shows the group's calibration brightness (1..100) and temperature (0..100). */
    void setPickerValues(int bri, int temp);

    /** The temperature picker is shown only for a group holding colour-temperature lamps. */
    void setTempVisible(boolean visible);

    void showLoadingDialog();

    void hideLoadingDialog();

    void showLoginFailedDialog();
}
