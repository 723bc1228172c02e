/*
 * Shows a guide in a WebView by loading a bundled HTML page with the document address appended as
 * its query string. JavaScript, DOM storage, zoom and file access are turned on. A loading dialog
 * is shown when loading starts and a timer dismisses it ten seconds later; onDestroy cancels the
 * timer.
 */
package com.melrotia.bluetooth.light.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class InstructionActivity extends BaseActivity {

    private WebView webView;
    /**
     * A single Timer for the activity; its background thread runs the dismiss task, and cancel
     * drops a task that has not yet run.
     */
    private final Timer timer = new Timer();

    @Override
    public int getLayoutId() {
        return R.layout.activity_instruction;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViews() {

        addButton.setVisibility(View.GONE);
        webView = findViewById(R.id.wv_instruction);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDisplayZoomControls(false);
        loadUrl("https://manuals.example/guide/Commissioning%20Guide.pdf");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    private void loadUrl(String name) {
        webView.loadUrl("file:///android_asset/web_index.html?" + name);
        showLoadingDialog();
        // The dismiss does not track page progress; it fires after 10000 ms whether or not the
        // page has finished, and it runs on the Timer thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        };
        timer.schedule(task, 10000);
    }


}
