/*
 * Share screen: initViews sets the title, hides the add button and binds the Android and iOS image
 * and text views. loadData then hides all four of them. loadData uses those views, so initViews
 * must run before it.
 */
package com.melrotia.bluetooth.light.activity;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

import app.util.UiUtils;

public class ShareAppActivity extends BaseActivity {


    private ImageView androidImage;
    private ImageView iosImage;
    private TextView androidText;
    private TextView iosText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_app;
    }

    @Override
    public void loadData() {
        super.loadData();
        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        androidImage.setVisibility(View.GONE);
        androidText.setVisibility(View.GONE);
        iosImage.setVisibility(View.GONE);
        iosText.setVisibility(View.GONE);
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getAppString(R.string.share_app));
        addButton.setVisibility(View.GONE);
        androidImage = this.findViewById(R.id.iv_share_android);
        iosImage = this.findViewById(R.id.iv_share_ios);
        androidText = this.findViewById(R.id.tv_share_android);
        iosText = this.findViewById(R.id.tv_share_ios);
    }

    @Override
    public void onClick(View v) {

    }
}
