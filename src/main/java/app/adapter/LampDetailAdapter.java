/*
 * Drives a table-style list in which row 0 uses a header layout and every other row uses a content
 * layout. The row count, the row contents and toggle handling all go to a DetailListener supplied
 * by the caller. onCreateViewHolder picks the layout from the view type, and DetailHolder looks up
 * only that layout's views, so fields of the other kind stay null. On bind, the toggle listener is
 * detached, the caller's bindItem fills the row, and then a fresh listener is attached that
 * reports changes with the bound position.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

public class LampDetailAdapter extends RecyclerView.Adapter<LampDetailAdapter.DetailHolder> {
    // view type
    private int headViewType = 0;
    /**
     * Only position 0 gets headViewType, and every other position gets contentViewType.
     */
    private int contentViewType = 1;

    private DetailListener listener;
    private Context context;

    /**
     * size() is the whole item count, including the header row. bindItem is called for both header
     * (posi 0) and content holders.
     */
    public interface DetailListener {
        void onItemChecked(int posi,boolean isChecked);
        void bindItem(DetailHolder holder, int posi);
        int size();
    }

    public LampDetailAdapter(Context context, DetailListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final DetailHolder holder, final int position) {
        // 绑定数据前先移除监听，避免绑定时触发回调
        if (holder.toggle != null && holder.toggle.getVisibility() == View.VISIBLE) {
            holder.toggle.setOnCheckedChangeListener(null);
        }
        listener.bindItem(holder,position);
        // This is checked again after bindItem, because bindItem may have changed the toggle's
        // visibility. A hidden toggle, or the null toggle of a header holder, gets no listener.
        if (holder.toggle != null && holder.toggle.getVisibility() == View.VISIBLE) {
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // position is the value captured at bind time, not the holder's current layout
                    // position.
                    listener.onItemChecked(position,isChecked);
                }
            });
        }
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // viewType comes from getItemViewType, so only row 0 inflates the header layout.
        if (viewType == headViewType) {
            v = LayoutInflater.from(context).inflate(R.layout.item_id_show_head, viewGroup, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.item_id_show_content, viewGroup, false);
        }
        // The view type is passed on so the holder knows which set of ids to look up.
        return new DetailHolder(v,viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with size() returning 5, row 0 is the header and rows 1 to 4 are content.
        if (position == 0) {
            return headViewType;
        } else {
            return contentViewType;
        }
    }

    @Override
    public int getItemCount() {
        return listener.size();
    }



    /**
     * This is an inner, non-static class, so it reads the adapter's headViewType. The LampHolder
     * constructor runs its own lookups on the same view first, and this constructor then fills in
     * the fields for one layout only.
     */
    public class DetailHolder extends LampHolder {
        // 表头文字
        public TextView headText1,headText2,headText3,headText4,headText5,headText6;
        // 内容文字
        public TextView contentText1,contentText2,contentText3,contentText4;
        public ToggleButton toggle;

        public RelativeLayout typeLayout;
        public LinearLayout toggleContainer;

        public DetailHolder(View itemView,int viewType) {
            super(itemView);
            if (viewType == headViewType){
                headText1 = itemView.findViewById(R.id.head1);
                headText2 = itemView.findViewById(R.id.head2);
                headText3 = itemView.findViewById(R.id.head3);
                headText4 = itemView.findViewById(R.id.head4);
                headText5 = itemView.findViewById(R.id.head5);
                headText6 = itemView.findViewById(R.id.head6);
            }else {

                // 图标和进度条使用 LampHolder 中的字段
                typeLayout = itemView.findViewById(R.id.rl_iv_type);
                // typeIcon, stateIcon, autoIcon and the brightness bars are inherited from
                // LampHolder and are reassigned here from this layout's ids. This replaces
                // whatever the LampHolder constructor found.
                typeIcon = itemView.findViewById(R.id.iv_type);
                stateIcon = itemView.findViewById(R.id.iv_lampState);
                contentText1 = itemView.findViewById(R.id.content1);
                contentText2 = itemView.findViewById(R.id.content2);
                contentText3 = itemView.findViewById(R.id.content3);
                contentText4 = itemView.findViewById(R.id.content4);
                toggle = itemView.findViewById(R.id.toggle);
                toggleContainer = itemView.findViewById(R.id.togglePackage);
                autoIcon = itemView.findViewById(R.id.iv_lampAuto);
                // All three brightness fields point at the same view, R.id.progress_test.
                topBrightness = itemView.findViewById(R.id.progress_test);
                bottomBrightness = itemView.findViewById(R.id.progress_test);
                brightness = itemView.findViewById(R.id.progress_test);
            }
        }
    }
}
