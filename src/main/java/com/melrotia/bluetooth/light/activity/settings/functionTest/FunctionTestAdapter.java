/*
 * Shows FunctionTestItem rows (name, group name, detail) in a RecyclerView and forwards taps to a
 * caller-supplied OnItemClickListener. The adapter keeps the list it is given, so getItemCount and
 * binding always read the caller's current contents. Each bind attaches a click listener to the
 * row's LinearLayout, which reports that layout and the row's current position.
 */
package com.melrotia.bluetooth.light.activity.settings.functionTest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

import java.util.List;

import item.FunctionTestItem;

public class FunctionTestAdapter extends RecyclerView.Adapter<FunctionTestAdapter.ViewHolder> {

    private List<FunctionTestItem> items;
    private Context context;
    private OnItemClickListener listener;

    /**
     * The list is stored as given, not copied; the parameter name letters refers to the same items
     * list. The listener must be non-null, because every row click calls it.
     */
    public FunctionTestAdapter(Context context, List<FunctionTestItem> letters, OnItemClickListener listener) {
        this.items = letters;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        FunctionTestItem letter = items.get(i);
        viewHolder.nameText.setText(letter.name);
        viewHolder.groupNameText.setText(letter.groupName);
        viewHolder.detailText.setText(letter.detail);
        //点击事件处理
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time through getAdapterPosition instead of the
                // bound index i. This means the callback sees the row's current place in the list
                // even if items moved after binding.
                listener.onItemClick(viewHolder.layout,viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_function_test_item_layout,
                viewGroup, false);
        return new ViewHolder(view);
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView groupNameText;
        TextView detailText;
        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            // The layout is both the click target and the view handed back to the listener, so the
            // caller can change its background and clickability directly.
            layout = itemView.findViewById(R.id.ll_test);
            nameText = itemView.findViewById(R.id.functionTest_name);
            groupNameText = itemView.findViewById(R.id.functionTest_groupName);
            detailText = itemView.findViewById(R.id.functionTest_detail);
        }
    }

    /**
     * The implementer receives the tapped row's layout and its adapter position at the moment of
     * the click.
     */
    public interface OnItemClickListener{
        void onItemClick(LinearLayout linearLayout,int position);
    }

}
