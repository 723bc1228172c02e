package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrotia.bluetooth.light.model.ColorSelectData;

import java.util.List;

import app.adapter.ColorAdapter;

/**
 * A row of colour chips (the colour temperatures a lamp offers), one ColorAdapter cell each,
 * with a gap between them; tapping a chip hands its ColorSelectData to the callback.
 */
public class ColorsSelectView extends RecyclerView {

    public interface OnColorSelectListener {
        void onColorSelected(ColorSelectData data);
    }

    private final ColorAdapter adapter;
    private int marginPx;

    public ColorsSelectView(Context context) {
        this(context, null);
    }

    public ColorsSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapter = new ColorAdapter(context, null);
        setAdapter(adapter);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                outRect.set(marginPx, 0, marginPx, 0);
            }
        });
    }

    /** The gap on each side of a chip, in dp. */
    public void setCurrentMargin(int marginDp) {
        marginPx = Math.round(marginDp * getResources().getDisplayMetrics().density);
        invalidateItemDecorations();
    }

    public void setCallback(OnColorSelectListener listener) {
        adapter.setOnColorSelectListener(listener);
    }

    public void setPercentDataList(List<ColorSelectData> list) {
        adapter.setColors(list);
        adapter.notifyDataSetChanged();
    }
}
