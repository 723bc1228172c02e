/*
 * Help screen: initViews binds the tips, phone, email and web text views from activity_help, hides
 * the base add button and then calls initLinks. CustomURLSpan draws link text in the app's light
 * text color.
 */
package com.melrotia.bluetooth.light.activity;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

import app.util.UiUtils;

public class HelpActivity extends BaseActivity {

    private TextView tipsText;
    private TextView telText;
    private TextView emailText;
    private TextView webText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    public void initViews() {
        tipsText = this.findViewById(R.id.tv_helpTips);
        telText = this.findViewById(R.id.tv_helpTel);
        emailText = this.findViewById(R.id.tv_helpEmail);
        webText = this.findViewById(R.id.tv_helpWeb);
        addButton.setVisibility(View.GONE);
        initLinks();
    }

    @Override
    public void onClick(View v) {

    }


    private void initLinks() {
    }

    /**
     * super.updateDrawState applies the normal link styling first, then the paint colour is
     * replaced with text_light_color.
     */
    public class CustomURLSpan extends URLSpan {
        protected CustomURLSpan() {
            super((String)null);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(UiUtils.getAppColor(R.color.text_light_color));
        }
    }

}
