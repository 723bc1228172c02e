package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TagAdapter;

/**
 * A FlowLayout of selectable tags built by a TagAdapter, each wrapped in a TagView (so
 * getChildAt(position) is the position's TagView). A tap toggles a tag. With a limit of one, a
 * tap on another tag moves the selection there; with a larger limit, a tap that would go over
 * it leaves the selection as it is and calls onMaxSelectExceeded. A limit of 0 or less means
 * no limit. After a tap the OnSelectListener gets the selected positions (ascending) and then
 * the OnTagClickListener hears of the tap. adapter.notifyDataChanged() rebuilds the tags and
 * takes the selection again from the adapter's isSelected.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    public interface OnSelectListener {
        void onSelectChanged(List<Integer> selectedPositions);

        void onMaxSelectExceeded();
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private int maxSelectCount = -1;
    private OnSelectListener selectListener;
    private OnTagClickListener tagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.tagClickListener = listener;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOnDataChangedListener(this);
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        removeAllViews();
        addTags(adapter);
    }

    private <T> void addTags(TagAdapter<T> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            T item = adapter.getItem(i);
            View view = adapter.getView(this, i, item);
            TagView tag = new TagView(getContext());
            view.setDuplicateParentStateEnabled(true);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // The tag takes the view's margins; the view fills the tag.
            tag.setLayoutParams(lp != null ? generateLayoutParams(lp) : generateDefaultLayoutParams());
            tag.addView(view, new ViewGroup.LayoutParams(
                    lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            tag.setChecked(adapter.isSelected(i, item));
            final int position = i;
            tag.setOnClickListener(v -> onTagTapped(tag, position));
            addView(tag);
        }
    }

    private List<Integer> selectedPositions() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (((TagView) getChildAt(i)).isChecked()) {
                selected.add(i);
            }
        }
        return selected;
    }

    private void onTagTapped(TagView tag, int position) {
        if (tag.isChecked()) {
            tag.setChecked(false);
        } else {
            List<Integer> selected = selectedPositions();
            if (maxSelectCount == 1 && selected.size() == 1) {
                ((TagView) getChildAt(selected.get(0))).setChecked(false);
            } else if (maxSelectCount > 0 && selected.size() >= maxSelectCount) {
                if (selectListener != null) {
                    selectListener.onMaxSelectExceeded();
                }
                return;
            }
            tag.setChecked(true);
        }
        if (selectListener != null) {
            selectListener.onSelectChanged(selectedPositions());
        }
        if (tagClickListener != null) {
            tagClickListener.onTagClick(tag, position, this);
        }
    }
}
