/*
 * Receives start, change and end events from a SlideBar, each with a float value, and reports
 * whether it is enabled.
 */
package app.ui.slide;

import com.melrotia.bluetooth.light.activity.settings.view.SlideBar;

public interface SlideBarListener {
    void onSlideChanged(SlideBar slideBar, float value);

    void onSlideEnd(SlideBar slideBar, float value);

    void onSlideStart(SlideBar slideBar, float value);

    boolean isEnabled();
}
