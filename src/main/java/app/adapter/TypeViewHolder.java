/*
 * RecyclerView holder that keeps the CheckedTextView for a type name, so an adapter can set its
 * text and checked state directly.
 */
package app.adapter;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

public class TypeViewHolder extends RecyclerView.ViewHolder {
    public CheckedTextView typeNameView;

    public TypeViewHolder(View itemView) {
        super(itemView);
        typeNameView = itemView.findViewById(R.id.tv_typeName);
    }

}
