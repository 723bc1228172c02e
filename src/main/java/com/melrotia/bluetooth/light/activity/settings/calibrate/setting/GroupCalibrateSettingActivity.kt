/*
 * Screen for calibrating a light group. It reads a group address and a theme code from its launch
 * intent and applies the theme before base setup runs. It offers brightness and temperature
 * pickers, and their values go out through x().calibrate when the calibrate button is tapped. The
 * GroupCalibrateSettingView overrides fill the pickers, show or hide the temperature row, and show
 * loading or login-failure prompts.
 */
package com.melrotia.bluetooth.light.activity.settings.calibrate.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.Xone.bluetooth.light.R
import com.melrotia.bluetooth.light.base.BaseMvpActivity

import app.util.UiUtils

import calibration.GroupCalibrateSettingPresenter
import calibration.GroupCalibrateSettingView

import kotlinx.android.synthetic.main.activity_group_calirate_setting.*
import kotlinx.android.synthetic.main.layout_base_activity.*

class GroupCalibrateSettingActivity : BaseMvpActivity<GroupCalibrateSettingView, GroupCalibrateSettingPresenter>(), GroupCalibrateSettingView {
    override fun initData() {
        super.initData()
        // -1 is read only when the launcher put no address; start() always puts one.
        x().loadGroup(intent.getIntExtra("group_address", -1))
    }

    override fun initListeners() {
        super.initListeners()
        btn_calibrate.setOnClickListener(this)
    }

    override fun setPickerValues(bri: Int, temp: Int) {
        // The brightness picker's minimum is 1 (set in initViews), so a reported 0 is shown as 1
        // instead.
        picker_bri.value = if (bri == 0) 1 else bri
        picker_temp.value = temp
    }

    override fun initViews() {
        title_tv_head.text = UiUtils.getAppString(R.string.calibrate_title)
        title_iv_add.visibility = View.GONE
        // Ranges are brightness 1..100 and temperature 0..100, which bound the values onClick can
        // send.
        picker_bri.minValue = 1
        picker_bri.maxValue = 100
        picker_temp.minValue = 0
        picker_temp.maxValue = 100
    }

    override fun getLayoutId() = R.layout.activity_group_calirate_setting


    fun applyThemeFromIntent() {
        val theme = intent.getIntExtra("INTENT_KEY_THEME_TYPE_CODE", 0)
        // Any code other than 0, 1 or 3 leaves the theme unchanged.
        when (theme) {
            0 -> setTheme(R.style.AppDefaultTheme)
            1 -> setTheme(R.style.AppGoldTheme)
            3 -> setTheme(R.style.AppSetonTheme)
        }
    }

    // Returns a new GroupCalibrateSettingPresenter on every call.
    override fun e() = GroupCalibrateSettingPresenter()

    override fun showLoadingDialog() {
        showLoading(R.string.calibrate_tip)
    }

    override fun hideLoadingDialog() {
        dismissLoading()
    }

    override fun setTempVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the row's space, so the surrounding views do not shift.
        tv_temp_setting.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        picker_temp.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }


    override fun showLoginFailedDialog() {
        showAlert(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), UiUtils.getAppString(R.string.I_know))
    }

    companion object {
        /**
         * Puts the group address and theme code under the same keys that initData and
         * applyThemeFromIntent read back.
         */
        fun start(
            srcActivity: Activity,
            address: Int,
            themeTypeCode: Int
        ) {
            val intent = Intent(srcActivity, GroupCalibrateSettingActivity::class.java)
            intent.putExtra("group_address", address)
            intent.putExtra("INTENT_KEY_THEME_TYPE_CODE", themeTypeCode)
            srcActivity.startActivity(intent)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            btn_calibrate -> {
                // Sends the pickers' current values, brightness first and temperature second.
                x().calibrate(picker_bri.value, picker_temp.value)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // the theme has to be set before the base class builds the views
        applyThemeFromIntent()
        super.onCreate(savedInstanceState)
    }
}
