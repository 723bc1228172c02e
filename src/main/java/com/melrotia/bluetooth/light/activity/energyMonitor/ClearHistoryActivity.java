/*
 * Lets the user delete stored card pin records for one named pin, up to and including a chosen
 * day. loadData reads the pin list and then, on a worker thread, every CardPinData row. It turns
 * the row dates into day strings and the pin names into picker options, and ClearHandler closes
 * the loading dialog afterwards. One bottom sheet holds both NumberPickerViews, and pickerType
 * tells the finish button which picker is showing. Clearing deletes and re-queries on a worker
 * thread, then posts message 2 to reset both text fields; the noData flag gates the end-time field
 * and the clear button.
 */
package com.melrotia.bluetooth.light.activity.energyMonitor;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dao.DaoSession;

import com.Xone.bluetooth.light.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.greendao.CardPinDataDao;
import com.melrotia.bluetooth.light.model.CardPinData;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import app.util.EncryptUtils;
import app.util.PinFileImporter;
import app.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 清除历史数据
 */
public class ClearHistoryActivity extends BaseActivity {

    /**
     * 选择代码名称
     */
    private TextView checkCodeNameView;

    /**
     * 选择截止时间
     */
    private TextView endTimeView;

    /**
     * 清除历史数据
     */
    private Button clearButton;

    /**
     * 选择弹框
     */
    private BottomSheetDialog bottomDialog;

    /**
     * 代码名称选择器
     */
    private NumberPickerView codeNamePicker;

    /**
     * 截止时间选择器
     */
    private NumberPickerView endTimePicker;

    /**
     * 底部选择弹框的完成按钮
     */
    private TextView finishView;

    /**
     * 底部选择弹框的取消按钮
     */
    private TextView cancelView;

    /**
     * 代码名称数组
     */
    private String[] zoneNames = null;

    /**
     * 代码结束时间数组
     */
    private String[] endTimeNames = null;

    /**
     * 底部弹框选择的类型
     */
    private int pickerType = -1;

    /**
     * 当前选择的截止时间索引
     */
    private int endIndex = -1;

    /**
     * 提示语
     */
    private TextView tipView;

    /**
     * Session used for the listing queries; deleteRecordsBefore fetches its own session from the
     * application instead.
     */
    private DaoSession session;
    private List<Pin> pins;
    private List<CardPinData> cardPinDatas;
    private List<Long> dates;

    /**
     * Starts true and turns false only when rows load or a chosen name has matching rows; while
     * true, the clear button and the end-time field only show a no-data toast.
     */
    private boolean noData = true;

    private ClearHandler handler = new ClearHandler(this);

    /**
     * Holds the activity through a weak reference so a pending message does not keep a finished
     * activity alive; what 1 marks the initial load as done, what 2 marks a deletion as done.
     */
    private static class ClearHandler extends Handler {
        WeakReference<ClearHistoryActivity> activityRef;

        ClearHandler(ClearHistoryActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first; if the activity has been collected, the message is
            // then dropped.
            super.dispatchMessage(msg);
            ClearHistoryActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 1:
                    activity.dismissLoadingDialog();
                    break;
								case 2:
									activity.dismissLoadingDialog();
									activity.showToastMessage(UiUtils.getAppString(R.string.delete_succeed));
									activity.checkCodeNameView.setText("");
									activity.endTimeView.setText("");
									break;
								}
        }
    }

		/**
		 * Opens this screen with no extras; EnergyMonitoringActivity calls it from its clear-cache
		 * row.
		 */
		public static void start2(BaseActivity activity){
				Intent intent = new Intent(activity,ClearHistoryActivity.class);
				activity.startActivity(intent);
		}

    @Override
    public void loadData() {
        super.loadData();
        // Session and pins are read on the calling thread before the worker starts, so the worker
        // can use them.
        session = TelinkLightApplication.getInstance().getPinLampSession();
        pins = Pins.getInstance().getPins();

        // Both lists exist before loadData2 runs, so the worker can append to dates.
        cardPinDatas = new ArrayList<>();
        dates = new ArrayList<>();

        loadData2();
    }

    /**
     * Shows a loading dialog, then on a new thread lists all CardPinData rows, collects their
     * dates and hands them to onDatesLoaded. That chain ends by posting message 1 to close the
     * dialog, and all of the string building runs on this worker thread.
     */
    private void loadData2() {
        String message = UiUtils.getAppString(R.string.reading_tips);
        showLoadingDialogWithMessage(message);
        new Thread(new Runnable() {
            @Override
            public void run() {
                QueryBuilder<CardPinData> qb = session.queryBuilder(CardPinData.class);
                cardPinDatas = qb.list();
								// A null or empty result leaves noData true and dates empty, so
								// onDatesLoaded builds no date strings.
								if (cardPinDatas != null && cardPinDatas.size() > 0) {
									noData = false;
									for (int i = 0; i < cardPinDatas.size(); i++) {
										long date = cardPinDatas.get(i).getDate();
										dates.add(date);
									}
									// dates now holds each raw row date followed by whatever list
									// sortDistinctTimes returns for them.
									dates.addAll(PinFileImporter.sortDistinctTimes(dates));
								}
                onDatesLoaded(dates);
            }
       }).start();
    }

    /**
     * Formats each date into endTimeNames at the same index; with no rows, endTimeNames stays
     * null. It calls onZonesLoaded on every path, so the loading dialog is always closed.
     */
    private void onDatesLoaded(List<Long> dates) {
			if (dates.size() > 0 && !noData) {
				endTimeNames = new String[dates.size()];
				for (int i = 0; i < dates.size(); i++) {
					long date = dates.get(i);
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					// The long is boxed and formatted as epoch milliseconds in the device time
					// zone, giving text in year-month-day form.
					String timeStr = format.format(date);
					endTimeNames[i] = timeStr;
				}
				// A null first entry turns the result into an empty array.
				if (endTimeNames[0] == null) {
					endTimeNames = new String[0];
				}
			}
			onZonesLoaded();
		}

		/**
		 * Copies each pin name into zoneNames in list order, so a picker position maps back to
		 * pins by index. A null first name sets zoneNames to null, and the name field then shows a
		 * no-zones toast.
		 */
		private void onZonesLoaded() {
			if (pins.size() > 0) {
				zoneNames = new String[pins.size()];
				for (int i = 0; i < pins.size(); i++) {
					Pin pin = pins.get(i);
					zoneNames[i] = pin.getName();
				}
				if (zoneNames[0] == null) {
					zoneNames = null;
				}
			}
				Message message1 = new Message();
				message1.what = 1;
				// The message is handled on the thread that created the handler, so the dialog is
				// dismissed there rather than on the worker.
				handler.sendMessage(message1);
    }

    /**
     * Checks whether any loaded record carries the code that buildPinCode derives from the chosen
     * name. It scans cardPinDatas as last loaded, so it reflects the latest load or clear.
     */
    private boolean hasPinCode(String checkCodeName) {
				String pinStr = buildPinCode(checkCodeName);
        for (int i = 0; i < cardPinDatas.size(); i++) {
					if (cardPinDatas.get(i).getPinCode().equals(pinStr)) {
						return true;
					}
        }
        return false;
    }

		/**
		 * Maps a pin name to the stored pinCode form. The last pin whose name matches is used; a
		 * fixed prefix plus its data goes through EncryptUtils.encrypt, and the first 10
		 * characters of the result get a GJ prefix. With no match, an empty string is encrypted
		 * instead.
		 */
		private String buildPinCode(String checkCodeName){
			Pin pin = null;
			for (int i = 0; i < pins.size(); i++) {
				if (checkCodeName.equals(pins.get(i).getName())) {
					pin = pins.get(i);
				}
			}
			String pinStr = EncryptUtils.encrypt((pin != null ? "PIN_SALT_PLACEHOLDER" + pin.getData() : ""));
			if (pinStr != null) {
				pinStr = "GJ".concat(pinStr.substring(0,10));
			}else {
				pinStr = "";
			}
			return pinStr;
		}

    /**
     * Needs both fields filled, otherwise only a toast appears. The worker deletes the matching
     * rows, reloads the rest, rebuilds the date strings and the end-time picker range, and posts
     * message 2 so the handler closes the dialog and clears both fields.
     */
    private void clearHistory() {
        final String endTime = this.endTimeView.getText().toString();
        final String checkCodeName = this.checkCodeNameView.getText().toString();
        if (endTime.equals("") || checkCodeName.equals("")) {
            showToastMessage(UiUtils.getAppString(R.string.creat_error_tips));
        } else {
            showLoadingDialog();
					new Thread() {
            @Override
            public void run() {
                super.run();
                deleteRecordsBefore(endTime, checkCodeName);
                QueryBuilder<CardPinData> qb = session.queryBuilder(CardPinData.class);
                cardPinDatas = qb.list();
								if (cardPinDatas != null && cardPinDatas.size() > 0) {
									dates.clear();
									for (int i = 0; i < cardPinDatas.size(); i++) {
										long date = cardPinDatas.get(i).getDate();
										dates.add(date);
									}
									// Here the sorted distinct list replaces dates instead of
									// being appended to it.
									dates = PinFileImporter.sortDistinctTimes(dates);
									if (dates.size() > 0) {
										endTimeNames = new String[dates.size()];
										for (int i = 0; i < dates.size(); i++) {
											long date = dates.get(i);
											SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
											String timeStr = format.format(date);
											endTimeNames[i] = timeStr;
										}
										if (endTimeNames[0] != null) {
											// These bounds are 0 to length minus 1; the end-time
											// click handler resets them to 1 to length before the
											// picker is shown again.
											endTimePicker.setMinValue(0);
											endTimePicker.setMaxValue(endTimeNames.length - 1);
											endTimePicker.setDisplayedValues(endTimeNames);
										}else {
											showToastMessage(UiUtils.getAppString(R.string.no_data));
										}
									} else {
										endTimeNames = new String[0];
									}
								} else {
									// With no rows left, endTimeNames becomes an empty array and
									// noData keeps its value.
									endTimeNames = new String[0];
								}
								Message message1 = new Message();
								message1.what = 2;
								handler.sendMessage(message1);
            }
        }.start();
        }
    }

    /**
     * Deletes every record of the chosen code name whose date is at or before the selected day. If
     * the text cannot be parsed, nothing is deleted and only the stack trace is printed.
     */
    private void deleteRecordsBefore(String end, String checkCodeName) {
			try {
				// The mode argument 2 is passed through to PinFileImporter unchanged.
				long endTime = PinFileImporter.parseDateMillis(end, 2);
				DaoSession session = TelinkLightApplication.getInstance().getPinLampSession();
				QueryBuilder<CardPinData> qb = session.getCardPinDataDao().queryBuilder();
				// A row is deleted only when both hold: its date is at or before endTime and its
				// pinCode equals the code built from the name. Descending order does not change
				// which rows are removed.
				qb.where(CardPinDataDao.Properties.Date.le(endTime), CardPinDataDao.Properties.PinCode.eq(buildPinCode(checkCodeName)))
								.orderDesc(CardPinDataDao.Properties.Date)
								.buildDelete()
								.executeDeleteWithoutDetachingEntities();
				// The delete skips detaching entities, so detachAll drops cached objects for the
				// removed rows from the session.
				session.getCardPinDataDao().detachAll();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

    /**
     * 设置点击监听
     */
    @Override
    public void initListeners() {
        // The activity is the click listener for all five views, so initViews must already have
        // assigned them, including the two bottom-sheet buttons.
        super.initListeners();
        checkCodeNameView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        finishView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        // The bottom sheet is inflated once, and its buttons and pickers are looked up inside it,
        // so both selection flows reuse this one dialog.
        addButton.setVisibility(View.GONE);
        titleTextView.setText(R.string.clear_data);
        checkCodeNameView = (TextView) findViewById(R.id.tv_clear_checkCodeName);
        endTimeView = (TextView) findViewById(R.id.tv_clear_endTime);
        clearButton = (Button) findViewById(R.id.btn_clearData);
        tipView = (TextView) findViewById(R.id.tv_clearTip);
        bottomDialog = new BottomSheetDialog(this);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.setContentView(R.layout.layout_bottom_dialog);

        cancelView = (TextView) bottomDialog.findViewById(R.id.tv_cancel);
        finishView = (TextView) bottomDialog.findViewById(R.id.tv_finish);
        codeNamePicker = (NumberPickerView) bottomDialog.findViewById(R.id.np_codeNames);
        endTimePicker = (NumberPickerView) bottomDialog.findViewById(R.id.np_codeEndTimes);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clearData:
                // The clear button asks for confirmation only while noData is false.
                if (noData) {
                    showToastMessage(UiUtils.getAppString(R.string.no_data));
                } else {
                    showOptionDialog(UiUtils.getAppString(R.string.warning), UiUtils.getAppString(R.string.clear_data_tips),
										UiUtils.getAppString(R.string.cancel),
										UiUtils.getAppString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissAlertDialog();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissAlertDialog();
                                    // The alert is dismissed before clearHistory shows its own
                                    // loading dialog.
                                    clearHistory();
                                }
                            }
                    );
                }


                break;

            case R.id.tv_cancel:
                if (bottomDialog != null && bottomDialog.isShowing()) {
                    bottomDialog.dismiss();
                }
                break;

            case R.id.tv_finish:
                // The name picker runs from 1 to length, so value minus 1 indexes zoneNames;
                // picking the third of five names gives value 3 and index 2.
                if (pickerType == 0) {
                    int zoneIndex = codeNamePicker.getValue() - 1;
                    if(zoneNames != null) {
                        bottomDialog.dismiss();
                        checkCodeNameView.setText(String.valueOf(zoneNames[zoneIndex]));
                        if (hasPinCode(checkCodeNameView.getText().toString())) {
                            // When the name has records, the end date defaults to the last date
                            // string, capped at index 89: 120 dates give index 89 and 30 dates
                            // give index 29.
                            if (endTimeNames != null) {
                                if (endTimeNames.length > 0 && endTimeNames.length <= 90) {
                                    endIndex = endTimeNames.length - 1;
                                } else if (endTimeNames.length > 90) {
                                    endIndex = 89;
                                }
                                noData = false;
                                endTimeView.setText(endTimeNames[endIndex]);
                            }
                        } else {
                            // A name without records clears the end date and sets noData, which
                            // blocks the end-time field and the clear button.
                            showToastMessage(UiUtils.getAppString(R.string.no_zones));
                            endTimeView.setText("");
                            noData = true;
                        }

                    }
                } else if (pickerType == 1) {
                    // Index mapping matches the name picker: value minus 1.
                    if (!noData) {
                        bottomDialog.dismiss();
                        endIndex = endTimePicker.getValue() - 1;
                        endTimeView.setText(String.valueOf(endTimeNames[endIndex]));
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_data));
                    }
                }
                break;

            case R.id.tv_clear_checkCodeName:
                if (codeNamePicker != null) {
                    // Only one picker is visible in the shared sheet; pickerType records which,
                    // for the finish button.
                    codeNamePicker.setVisibility(View.VISIBLE);
                    endTimePicker.setVisibility(View.GONE);
                    pickerType = 0;

                    if (zoneNames != null && zoneNames.length > 0) {
                        codeNamePicker.setDisplayedValues(zoneNames);
                        codeNamePicker.setMinValue(1);
                        codeNamePicker.setMaxValue(zoneNames.length);
                        bottomDialog.show();
                        // Having names counts as data here, so noData is cleared before any name
                        // is confirmed.
                        noData = false;
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_zones));
                        noData = true;
                    }
                }
                break;

            case R.id.tv_clear_endTime:
                // The end-time picker opens only after a name with records has been chosen, or
                // after the initial load found rows.
                if (endTimePicker == null || noData) {
                    showToastMessage(UiUtils.getAppString(R.string.no_data));
                } else {
                    codeNamePicker.setVisibility(View.GONE);
                    endTimePicker.setVisibility(View.VISIBLE);
                    pickerType = 1;

                    if (endTimeNames != null && endTimeNames.length > 0) {
                        // The range is reset to 1 to length on each opening, matching the
                        // minus-one indexing at finish.
                        endTimePicker.setDisplayedValues(endTimeNames);
                        endTimePicker.setMinValue(1);
                        endTimePicker.setMaxValue(endTimeNames.length);
                        bottomDialog.show();
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_data));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the loaded list and detaches all cached CardPinData entities from the session.
        cardPinDatas.clear();
        session.getCardPinDataDao().detachAll();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_clear_hostory;
    }
}
