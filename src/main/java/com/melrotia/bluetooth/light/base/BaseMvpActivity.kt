/*
 * Base activity for the app's MVP screens. onCreate sets the shared title-bar layout, inflates the
 * subclass layout into its content container, and then calls initViews, initListeners and initData
 * in that order. It keeps one loading dialog, reused across calls, and the most recently built
 * alert dialog, and dismisses both in onDestroy. The activity registers with ActivityStack on
 * create, unregisters on destroy, and logs each lifecycle callback under its simple class name.
 */
package com.melrotia.bluetooth.light.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.annotation.StringRes

import com.Xone.bluetooth.light.R

import app.util.ActivityStack
import app.util.ActivityStack2
import app.util.LogHelper
import app.util.UiUtils

import dialogs.CommonDialog
import dialogs.LoadingDialog

import kotlinx.android.synthetic.main.layout_base_activity.*

import com.asura.mvp_framework.view.MvpView
import com.asura.mvp_framework.presenter.MvpPresenter

abstract class BaseMvpActivity<V : MvpView, P : MvpPresenter<V>> : com.asura.mvp_framework.support.view.BaseMvpActivity<V, P>(), View.OnClickListener {
    /**
     * Created on the first showLoading call and reused after that; it stays null until then.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Replaced on each showAlertDialog call, so onDestroy dismisses only the latest alert.
     */
    private var alertDialog: CommonDialog? = null
    private val tag: String = javaClass.simpleName


    /**
     * @return 返回layout的id
     */
    abstract fun getLayoutId(): Int

    /**
     * 绑定控、设置控件显示、数据初始化或显示
     */
    protected abstract fun initViews()

    /**
     * 设置控件的监听事件
     */
    open fun initListeners() {

    }

    /**
     * 获取数据
     */
    open fun initData() {}


    /**
     * Wires the back arrow only when the view is present; tapping it finishes the activity.
     */
    private fun setupBackButton() {
        if (title_iv_back != null) {
            title_iv_back.setOnClickListener { finish() }
        }
    }

    /**
     * 隐藏菊花加载框
     */
    fun dismissLoading() {
        // Does nothing when no loading dialog was ever created or when it is already hidden.
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        }
    }


    private fun showAlertDialog(title: String?, subtitle: String?, message: String?,
                                cancelString: String?, okString: String?,
                                cancelClick: View.OnClickListener?, okClick: View.OnClickListener?,
                                enableCancel: Boolean, updateInfo: String?, updateImgRsId: Int,
                                inputHint: String?, inputText: String?) {
        // A new dialog is built on every call instead of reusing the earlier one.
        alertDialog = CommonDialog(this)

        with(alertDialog!!) {
            //titlebar
            setTitle(title)
            setSubTitle(subtitle)
            //msg
            setMessage(message)
            //btn
            setCancelText(cancelString)
            setOkText(okString)
            setCancelClick(cancelClick)
            setOKClick(okClick)
            //fotter
            setCancelable(enableCancel)
            setUpdateInfo(updateInfo)
            showProgress(updateImgRsId)
            //editor
            setInputHint(inputHint)
            setInputText(inputText)

        }
        // Showing is skipped while the activity is finishing, but the dialog is still stored in
        // alertDialog.
        if (!isFinishing) {
            alertDialog!!.show2()
        }
    }

    /**
     * 显示权限被拒绝提示
     */
    fun showPermissionDenied() {
        showAlert(
            UiUtils.getString2(this, R.string.permission_denied),
            UiUtils.getString2(this, R.string.permission_denied_tip),
            UiUtils.getString2(this, R.string.I_know)
        )
    }

    /**
     * When the dialog is already showing, this call returns without changing its message, so the
     * first message stays until dismissLoading.
     */
    fun showLoading(@StringRes messageRsId: Int) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.setMessage(resources.getString(messageRsId))
            // Not cancellable, so only dismissLoading or onDestroy can hide it.
            loadingDialog!!.setCancelable(false)
        }
        if (!loadingDialog!!.isShowing) {
            loadingDialog!!.setMessage(resources.getString(messageRsId))
            loadingDialog!!.show()
        }
    }

    fun showAlert(title: String,
                  message: String,
                  positiveString: String
    ) {
        // Fills only the title, the message and one button. Back-cancel is disabled and no click
        // listeners are set.
        showAlertDialog(
            title = title,
            subtitle = null,
            message = message,
            cancelString = null,
            okString = positiveString,
            cancelClick = null,
            okClick = null,
            enableCancel = false,
            updateInfo = null,
            updateImgRsId = -1,
            inputHint = null,
            inputText = null
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_base_activity)
        // With a null parent, the root's layout_ attributes are not applied, so the root takes the
        // container's default params when it is added.
        val contentView = layoutInflater.inflate(getLayoutId(), null)
        content_container.addView(contentView)
        ActivityStack.getInstance().register(this)
        setupBackButton()
        // The base and subclass views both exist at this point. Listeners and data are set up
        // after initViews, so they work on views that are already configured.
        initViews()
        initListeners()
        initData()
        LogHelper.logInfo(tag, "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (alertDialog != null) {
            if (alertDialog!!.isShowing()) {
                alertDialog!!.dismiss()
            }
        }

        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        }
        ActivityStack.getInstance().unregister(this)
        // Pops ActivityStack2 only when this activity is its current entry.
        if (ActivityStack2.currentActivity() === this) {
            ActivityStack2.popActivity()
        }
        LogHelper.logInfo(tag, "onDestroy")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LogHelper.logInfo(tag, "onNewIntent")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar home item finishes the screen, but the return value still comes from
        // super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The soft keyboard is hidden only when an EditText holds focus.
        if (currentFocus != null && currentFocus is EditText) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        LogHelper.logInfo(tag, "onPause")
    }

    override fun onRestart() {
        super.onRestart()
        LogHelper.logInfo(tag, "onRestart")
    }

    override fun onResume() {
        super.onResume()
        if (ActivityStack2.currentActivity() === this) {
            ActivityStack2.popActivity()
        }
        LogHelper.logInfo(tag, "onResume")
    }

    override fun onStart() {
        super.onStart()
        LogHelper.logInfo(tag, "onStart")
    }

    override fun onStop() {
        super.onStop()
        LogHelper.logInfo(tag, "onStop")
    }
}
