/*
 * Hub screen for energy monitoring: it shows whether Bluetooth is enabled and offers rows to set
 * working hours, import a text pin file, export, and clear history. loadData reads the current
 * pin's name, data and work times, splitting each time at its colons into hour and minute strings.
 * Import is allowed only when all four time parts are set; a chosen file is processed on a worker
 * thread, and the importer reports progress and a result count through ImportHandler.
 * onActivityResult handles both the file choice and times returned with result code 1000.
 */
package com.melrotia.bluetooth.light.activity.energyMonitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bluetooth.BluetoothScanner;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import app.util.LogHelper;
import app.util.PinFileImporter;
import app.util.PinQrCode;
import app.util.UiUtils;
import app.util.UriPathResolver;

import dialogs.CommonDialog;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 节能检测界面
 */

public class EnergyMonitoringActivity extends BaseActivity{
		/**
		 * 设置时间
		 */
		private RelativeLayout workingTimeLayout;
		/**
		 * 导入文件
		 */
		private RelativeLayout importFileLayout;
		/**
		 * 导出文件
		 */
		private RelativeLayout exportFileLayout;
		/**
		 * 清除缓存
		 */
		private RelativeLayout clearCacheLayout;
		/**
		 * 蓝牙状态
		 */
		private TextView bluStateView;

		/**
		 * Created on the activity's thread, so the importer's messages are handled there.
		 */
		private ImportHandler handler = new ImportHandler(this);
		/**
		 * Unset until loadData finds stored times or a result with code 1000 supplies them.
		 */
		private String startHour, startMin, endHour, endMin;
		private String pinData, pinName;

		@Override
		public int getLayoutId() {
				return R.layout.activity_energy_monitoring;
		}

		@Override
		public void loadData() {
				super.loadData();
				// Pins are loaded from file before the current pin is read, so the times below
				// come from the saved file.
				PinQrCode.loadPinsFromFile();
				Pin pin = Pins.getInstance().getCurrentPin();
				if (pin != null) {
						pinName = pin.getName();
						pinData = pin.getData();
						String startTime = pin.getStartWorkTime();
						String endTime = pin.getEndWorkTime();
						// Times are split only when both are non-null and non-empty; for example,
						// 08:30 gives startHour 08 and startMin 30.
						if (startTime != null && endTime != null) {
								if (!startTime.equals("") && !endTime.equals("")) {
										startHour = startTime.split(":")[0];
										startMin = startTime.split(":")[1];
										endHour = endTime.split(":")[0];
										endMin = endTime.split(":")[1];
								}
						}
				}
		}

		@Override
		public void initListeners() {
				super.initListeners();
				workingTimeLayout.setOnClickListener(this);
				importFileLayout.setOnClickListener(this);
				exportFileLayout.setOnClickListener(this);
				clearCacheLayout.setOnClickListener(this);
		}

		@Override
		public void initViews() {
				addButton.setVisibility(View.GONE);
				titleTextView.setText(R.string.energy_monitoring);
				bluStateView = (TextView) findViewById(R.id.tv_blu_state);
				// The label is set once, from whether the adapter is enabled, and does not update
				// afterwards.
				if (BluetoothScanner.getInstance().isEnabled()) {
						bluStateView.setText(R.string.login_succeed);
				}else {
						bluStateView.setText(R.string.lost_connect);
				}
				workingTimeLayout = (RelativeLayout) findViewById(R.id.rl_workingTime);
				importFileLayout = (RelativeLayout) findViewById(R.id.rl_importFile);
				exportFileLayout = (RelativeLayout) findViewById(R.id.rl_exportFile);
				clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clearCache);

		}

		@Override
		public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {
						case R.id.rl_workingTime:
								dismissAlertDialog();
								SetWorkingTimeActivity.start(this, startHour, startMin, endHour, endMin);
								break;
						case R.id.rl_importFile:
								// If any time part is empty, a prompt is shown instead of the
								// picker. Confirming fills only the first empty part with 0,
								// because of the else-if chain, then opens SetWorkingTimeActivity;
								// with startHour and endMin empty, only startHour becomes 0.
								if (UiUtils.isEmpty(startHour) || UiUtils.isEmpty(startMin)
												|| UiUtils.isEmpty(endHour) || UiUtils.isEmpty(endMin)) {
										showOptionDialog(UiUtils.getAppString(R.string.prompt),
														UiUtils.getAppString(R.string.set_work_time_tips),
														null,
														UiUtils.getAppString(R.string.confirm),
														null,
														new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																		if (UiUtils.isEmpty(startHour)) {
																				startHour = "0";
																		} else if (UiUtils.isEmpty(startMin)) {
																				startMin = "0";
																		} else if (UiUtils.isEmpty(endHour)) {
																				endHour = "0";
																		} else if (UiUtils.isEmpty(endMin)) {
																				endMin = "0";
																		}
																		SetWorkingTimeActivity.start(EnergyMonitoringActivity.this, startHour, startMin, endHour, endMin);
																}
														});
								} else {
										// Asks for an openable text/plain document; the result
										// arrives in onActivityResult under request code 1001.
										intent = new Intent(Intent.ACTION_GET_CONTENT);
										intent.setType("text/plain");
										intent.addCategory(Intent.CATEGORY_OPENABLE);
										startActivityForResult(intent, 1001);
								}
								break;
						case R.id.rl_exportFile:
								dismissAlertDialog();
								// Export receives the times joined as hour:minute.
								ExportFileActivity.launch(this, startHour + ":" + startMin, endHour + ":" + endMin);
								break;
						case R.id.rl_clearCache:
								ClearHistoryActivity.start2(this);
								break;
				}
		}

		/**
		 * Message 0 forwards arg1 as a progress value, in message 4, to the showing dialog's
		 * handler. Message 1 sets progress to 100, closes the dialog and picks a dialog by count:
		 * above 0 success, -1 no zone data, 0 empty import, any other value failure.
		 */
		private static class ImportHandler extends Handler {
				WeakReference<EnergyMonitoringActivity> activityRef;

				ImportHandler(EnergyMonitoringActivity activity) {
						activityRef = new WeakReference<>(activity);
				}

				@Override
				public void dispatchMessage(Message msg) {
						super.dispatchMessage(msg);
						BaseActivity activity = activityRef.get();
						if (activity == null) return;
						CommonDialog alertDialog;
						switch (msg.what) {
								case 0:
										//进度条
										alertDialog = activity.getAlertDialog();
										if (alertDialog != null && alertDialog.isShowing()) {
												Message message = new Message();
												message.what = 4;
												message.arg1 = msg.arg1;
												alertDialog.getHandler().sendMessage(message);
										}
										break;

								case 1:
										//完成导入文件
										int count = (int) msg.obj;
										alertDialog = activity.getAlertDialog();
										if (alertDialog != null && alertDialog.isShowing()) {
												Message message = new Message();
												message.what = 4;
												message.arg1 = 100;//刷新%数
												alertDialog.getHandler().sendMessage(message);
										}
										activity.dismissAlertDialog();

										if (count > 0) {
												activity.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.importing_succeeded),
																UiUtils.getAppString(R.string.I_know));
										} else if (count == -1) {
												activity.showPromptDialog(UiUtils.getAppString(R.string.no_zones_data),
																UiUtils.getAppString(R.string.I_know), true, 100);
										} else if (count == 0) {

												activity.showPromptDialog(UiUtils.getAppString(R.string.importing_data_null),
																UiUtils.getAppString(R.string.I_know), true, 100);
										} else {
												activity.showInfoDialog(UiUtils.getAppString(R.string.prompt),
																UiUtils.getAppString(R.string.importing_failed),
																UiUtils.getAppString(R.string.I_know));
										}

										break;
						}
				}
		}

		private void importFile(File file) {
				new Thread() {
						@Override
						public void run() {
								super.run();
								// Runs the import off the main thread with the current pin's data;
								// results come back through handler.
								PinFileImporter.importPinFile(file, pinData, handler);
						}
				}.start();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				if (resultCode == Activity.RESULT_OK) {
						// When choosing a file is done, exec the following:
						if (requestCode == 1001) {
								Uri uri = data.getData();
								if (uri != null) {
										// The URI is resolved to a path, and nothing happens
										// unless it names an existing regular file.
										String path = UriPathResolver.getPath(this, uri);
										File file = new File(path);
										if (file.exists() && file.isFile()) {
												// progress dialog
												showPromptDialog(UiUtils.getAppString(R.string.reading_tips), null, true, 0);
												LogHelper.logInfo("dev--MeshName", pinData);
												importFile(file);
										}
								}
						}
				} else if(resultCode == 1000){
						if (requestCode == 1001) {
								// Result code 1000 with request code 1001 carries the four time
								// strings as extras.
								startHour = data.getStringExtra("startHour");
								startMin = data.getStringExtra("startMin");
								endHour = data.getStringExtra("endHour");
								endMin = data.getStringExtra("endMin");
								Pin pin = Pins.getInstance().getCurrentPin();
								if (pin != null) {
									// The times are written back to the current pin and the pins
									// file is saved; with no current pin, only the fields change.
									pin.setStartWorkTime(startHour + ":" + startMin);
									pin.setEndWorkTime(endHour + ":" + endMin);
									PinQrCode.savePinsToFile();
								}
								}
				}
		}
}
