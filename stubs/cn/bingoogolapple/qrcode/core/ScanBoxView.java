// Stand-in for BGA qrcode's scan box overlay (not served): draws the scan line drawable it is given.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ScanBoxView extends View {
    private Drawable customScanLineDrawable;

    public ScanBoxView(Context context) {
        super(context);
    }

    public void setCustomScanLineDrawable(Drawable drawable) {
        customScanLineDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (customScanLineDrawable != null) {
            customScanLineDrawable.setBounds(0, getHeight() / 2 - 2, getWidth(), getHeight() / 2 + 2);
            customScanLineDrawable.draw(canvas);
        }
    }
}
