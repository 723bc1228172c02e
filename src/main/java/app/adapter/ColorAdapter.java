/*
 * Shows a list of colour choices as plain centred TextViews in a RecyclerView, one per
 * ColorSelectData entry. Each bind builds a rounded background that changes while pressed from the
 * entry's colours, sizes the cell from the width, height and text-size fields, and routes clicks
 * to the registered OnColorSelectListener. The size and corner setters only change fields, so
 * their values show on rows bound after the change.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.ColorSelectData;
import com.melrotia.bluetooth.light.widget.ColorsSelectView;

import java.util.List;

import app.util.UiUtils;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    private final Context context;
    /**
     * Read on every bind; setColors swaps it without notifying, so the caller must request a
     * refresh itself.
     */
    private List<ColorSelectData> colors;
    private ColorsSelectView.OnColorSelectListener listener;
    /**
     * Passed straight to GradientDrawable, which takes pixels, whereas width and height are in dp
     * and converted through UiUtils.
     */
    private int cornerRadius = 6;
    /**
     * Item width and height in dp, 60 by 30 by default.
     */
    private int itemWidth = 60;
    private int itemHeight = 30;
    private int textSize = 14;

    public ColorAdapter(Context context, List<ColorSelectData> colors) {
        this.context = context;
        this.colors = colors;
    }

    /**
     * Each call makes a new drawable, so the pressed and normal states never share one mutable
     * GradientDrawable; the outline is 1 pixel in the app's grey.
     */
    private Drawable createBackground(int fillColor) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setCornerRadius(cornerRadius);
        backgroundDrawable.setStroke(1, context.getColor(R.color.grey));
        backgroundDrawable.setColor(fillColor);
        return backgroundDrawable;
    }

    /**
     * Without a listener a click does nothing.
     */
    private void onColorClick(ColorSelectData data, View view) {
        if (listener != null)
            listener.onColorSelected(data);
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position) {
        ColorSelectData data = colors.get(position);
        // The pressed state uses the entry's press colour and the not-pressed state (the negated
        // attribute) its normal colour, so the cell switches colour while the finger is down.
        StateListDrawable selectBackground = new StateListDrawable();
        selectBackground.addState(new int[]{android.R.attr.state_pressed}, createBackground(data.getPressBgColor()));
        selectBackground.addState(new int[]{-android.R.attr.state_pressed}, createBackground(data.getNormalBgColor()));

        // Layout params are set on every bind, so a size change also reaches recycled cells.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(UiUtils.dpToPx(context, itemWidth), UiUtils.dpToPx(context, itemHeight));
        holder.textView.setLayoutParams(params);
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.textView.setText(data.getText());
        holder.textView.setBackground(selectBackground);
        holder.textView.setTextColor(data.getTextColor());

        holder.textView.setOnClickListener((view) -> onColorClick(data, view));
    }

    @Override
    public ColorAdapter.ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cell is the TextView itself, with no inflated layout; ColorViewHolder casts the item
        // view back to TextView.
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        return new ColorViewHolder(textView);
    }

    public void setOnColorSelectListener(ColorsSelectView.OnColorSelectListener onColorSelectListener) {
        this.listener = onColorSelectListener;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setColors(List<ColorSelectData> colors) {
        this.colors = colors;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return colors == null ? 0 : colors.size();
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
}
