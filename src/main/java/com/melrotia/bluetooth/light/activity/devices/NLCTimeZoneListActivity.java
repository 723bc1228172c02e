/*
 * Lists the time zones read from the bundled timeZone.json asset and returns the one that is
 * tapped to the calling screen. initViews finds the list view and calls loadData. loadData shows
 * the loading dialog, parses the whole asset synchronously into timeZones, closes the dialog and
 * then builds the adapter over that list. A tap sends the zone back under result code 100 with
 * timezone, minutePoint and timezoneName extras, then closes the screen.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.adapter.TimeZoneAdapter;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.NLCTimeZone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class NLCTimeZoneListActivity extends BaseActivity {
    private RecyclerView timeZoneList;
    private List<NLCTimeZone> timeZones;
    private TimeZoneAdapter timeZoneAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_nlc_time_zone_list_layout;
    }

    @Override
    public void initViews() {
        this.addButton.setVisibility(View.GONE);
        this.timeZoneList = findViewById(R.id.rv_timeZone);
        loadData();
    }

    private void setupRecyclerView() {
        this.timeZoneAdapter = new TimeZoneAdapter(this, timeZones, new TimeZoneAdapter.TimeZoneListener() {
            @Override
            public void onZoneClick(int position) {
                // Only a "zh" locale gets the Chinese name; every other language falls back to the
                // English one.
                String language = getResources().getConfiguration().locale.getLanguage();
                NLCTimeZone timeZone = timeZones.get(position);
                Intent intent = new Intent();
                int minutePoint = timeZone.getMinutePoint();
                // Sign and zone are joined with no separator, so a symbol of "+" and a zone of "8"
                // give "+8".
                String timezone = timeZone.getSymbol() + timeZone.getTimeZone();
                String timezoneName;
                switch (language) {
                    case "zh":
                        timezoneName = timeZone.getZh();
                        break;
                    default:
                        timezoneName = timeZone.getEn();
                        break;
                }
                intent.putExtra("timezone", timezone);
                intent.putExtra("minutePoint", minutePoint);
                intent.putExtra("timezoneName", timezoneName);
                // The caller tells this result apart by the code 100.
                setResult(100, intent);
                finish();
            }
        });
        this.timeZoneList.setAdapter(this.timeZoneAdapter);
        this.timeZoneList.setLayoutManager(new LinearLayoutManager(NLCTimeZoneListActivity.this));
    }

    private void loadTimeZones() {
        if (this.timeZones == null) {
            this.timeZones = new ArrayList<>();
        } else {
            timeZones.clear();
        }
        // Lines are joined without newlines, which the JSON parser accepts. On an IOException the
        // stack trace is printed and whatever was read up to that point is parsed.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream inputStream = getResources().getAssets().open("timeZone.json");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String json = stringBuilder.toString();
        // The parsed list replaces timeZones outright, so setupRecyclerView has to run after this
        // for the adapter to receive the new list.
        this.timeZones = new Gson().fromJson(json, new TypeToken<ArrayList<NLCTimeZone>>() {
        }.getType());
        // Closes the dialog that loadData opened; since both happen in one synchronous call, the
        // dialog is up only while the file is read and parsed.
        dismissLoadingDialog();
    }

    @Override
    public void loadData() {
        super.loadData();
        showLoadingDialog();
        loadTimeZones();
        setupRecyclerView();
    }

    @Override
    public void onClick(View v) {

    }
}
