/*
 * Lists time zones, with each row showing a name and a UTC text, and reports taps by index through
 * TimeZoneListener. The name is the Chinese one when the configuration locale's language is "zh",
 * and the English one otherwise.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.NLCTimeZone;

import java.util.List;

public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneHolder> {
    private List<NLCTimeZone> zones;
    private Context context;
    private TimeZoneListener listener;

    public TimeZoneAdapter(Context context,List<NLCTimeZone> nlcTimeZones,TimeZoneListener listener) {
        zones= nlcTimeZones;
        this.context = context;
        this.listener = listener;
    }

    public interface TimeZoneListener{
        void onZoneClick(int posi);
    }

    @Override
    public void onBindViewHolder(TimeZoneHolder holder, int position) {
        // Only an exact language code of "zh" selects getZh(). Any other code, such as "en" or
        // "fr", gets getEn().
        String name = context.getResources().getConfiguration().locale.getLanguage().equals("zh")?zones.get(position).getZh():zones.get(position).getEn();
        String utc = zones.get(position).getUtc();

        holder.nameText.setText(name);
        holder.utcText.setText(utc);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index comes from holder.getLayoutPosition() when tapped, not from the bound position.
                listener.onZoneClick(holder.getLayoutPosition());
            }
        });
    }

    @Override
    public TimeZoneHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_nlc_time_zone_item,viewGroup,false);
        return new TimeZoneHolder(v);
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions. They only matter if stable ids are enabled, and this class does not
        // call setHasStableIds.
        return position;
    }

    /**
     * Both text views are found once, when the holder is created, and then reused on every rebind.
     */
    static class TimeZoneHolder extends RecyclerView.ViewHolder {
        TextView nameText,utcText;

        public TimeZoneHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tv_tzName);
            utcText = itemView.findViewById(R.id.tv_tz);
        }
    }
}
