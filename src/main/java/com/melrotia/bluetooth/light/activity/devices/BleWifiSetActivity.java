/*
 * Edits a mesh light's Wi-Fi and IPv4 settings, pushes them to the device as mesh commands and
 * then saves them to the stored light record. loadData fills the form from the Light found by the
 * deviceId extra. The DHCP toggle switches the four address inputs between editable and locked,
 * and tapping the name opens a rename dialog. On send, submitWifiSettings validates the form into
 * the shared string fields, then sendIpV4Config, sendMaskAndDns, sendWifiInfo and saveDevice run
 * in that order, and DHCP skips the two address steps. Get IP sends a query, and five seconds
 * later UiHandler shows whatever ipAddress onRequestFinished has stored from online-status events.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.callback.ResultCallback;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import app.util.LampDataSync;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

import dispatch.OnlineStatusRequest;
import dispatch.Listener;
import dispatch.Request;

import app.ble.decode.DeviceStatusDecoder;

import rx.SimpleObserver;

import app.util2.StringBytesUtils;

/**
 * Acts as the dispatch listener so online-status results can update ipAddress, and as the DHCP
 * toggle's checked-change listener; the click listeners set to this in initListeners arrive in
 * onClick.
 */
public class BleWifiSetActivity extends BaseActivity implements Listener<String>, CompoundButton.OnCheckedChangeListener {

    /**
     * Used both to register with the application's event listeners and to match the request key in
     * onRequestFinished, so the two uses must stay the same string.
     */
    private static final String EVENT_ONLINE_STATUS = "com.telink.bluetooth.light.EVENT_ONLINE_STATUS";

    private TextView tvDeviceName;
    private EditText etWifiSsid;
    private EditText etWifiPassword;
    private ToggleButton tbDhcp;
    private TextView tvGetIp;
    private EditText etIpV4Address;
    private EditText etGateway;
    private EditText etMask;
    private EditText etDns;
    private Button btnSend;
    /**
     * Created in loadData as a UiHandler; the Get IP timer posts what=1 to it from the timer's own
     * thread.
     */
    protected Handler handler;

    /**
     * loadData sets token to the same value as clientId, so packet types 4 and 5 carry identical
     * text and DEVICE_ID and ACCESS_TOKEN are saved with the same value.
     */
    private String deviceId, clientId, token;
    /**
     * Working copies of the form: loadData seeds them from the Light, submitWifiSettings
     * overwrites them from the inputs and saveDevice writes them back; in DHCP mode the four
     * address fields keep their earlier values and are saved as they are.
     */
    private String deviceName, wifiSsid, wifiPassword, ipAddress, gateway, mask, dns;
    /**
     * Mirrors the toggle; onCheckedChanged and submitWifiSettings both set it, and sendIpV4Config
     * branches on it.
     */
    private boolean isDhcp;
    /**
     * Looked up once in loadData; it stays null when the deviceId extra is blank or matches no
     * stored Light.
     */
    private Light light;

    /**
     * The extra keys are case-sensitive and must match the ones loadData reads: "deviceId" and
     * "clientID".
     */
    public static void start(Context context, String deviceId, String clientId) {
        Intent intent = new Intent(context, BleWifiSetActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("clientID", clientId);
        context.startActivity(intent);
    }

    @Override
    public void loadData() {
        super.loadData();
        handler = new BleWifiSetActivity.UiHandler(this);
        // Registered before the early returns below, so it happens even when no light is found;
        // onDestroy removes it.
        TelinkLightApplication.getInstance().addEventListener(EVENT_ONLINE_STATUS, this);
        deviceId = getIntent().getStringExtra("deviceId");
        clientId = getIntent().getStringExtra("clientID");
        token = clientId;

        // A blank id, or an id with no stored Light, leaves every input empty and light null.
        if (StringBytesUtils.isBlank(deviceId)) return;
        Light light = Lights.getByLgtId(deviceId);
        this.light = light;

        if (light == null) return;

        deviceName = light.getLgtName();
        wifiSsid = light.getWIFISsid();
        wifiPassword = light.getWIFIPassword();
        ipAddress = light.getIPV4_Address();
        gateway = light.getGateway();
        mask = light.getSubnetMask();
        dns = light.getDns();
        isDhcp = light.isDHCP();
        tvDeviceName.setText(deviceName);
        etWifiSsid.setText(wifiSsid == null ? "" : wifiSsid);
        etWifiPassword.setText(wifiPassword == null ? "" : wifiPassword);
        etIpV4Address.setText(ipAddress == null ? "" : ipAddress);
        etGateway.setText(gateway == null ? "" : gateway);
        tbDhcp.setChecked(isDhcp);
        // With DHCP on, the mask and DNS inputs are left empty, which matches the locked state
        // onCheckedChanged gives them.
        if (!isDhcp) {
            etMask.setText(mask == null ? "" : mask);
            etDns.setText(dns == null ? "" : dns);
        }
    }


    @Override

    public void initListeners() {
        super.initListeners();
        // The name label, the Get IP label and the send button all go to onClick; the DHCP toggle
        // goes to onCheckedChanged.
        tvDeviceName.setOnClickListener(this);
        tbDhcp.setOnCheckedChangeListener(this);
        tvGetIp.setOnClickListener(this);
        btnSend.setOnClickListener(this);
    }

    @Override

    public void initViews() {
        addButton.setVisibility(View.GONE);
        tvDeviceName = findViewById(R.id.tv_deviceName);
        etWifiSsid = findViewById(R.id.et_bwSSId);
        etWifiPassword = findViewById(R.id.et_bwPassword);
        tbDhcp = findViewById(R.id.tb_DHCP);
        tvGetIp = findViewById(R.id.tv_getIp);
        etIpV4Address = findViewById(R.id.et_ipV4Address);
        etGateway = findViewById(R.id.et_gateway);
        etMask = findViewById(R.id.et_mask);
        etDns = findViewById(R.id.et_dns);
        btnSend = findViewById(R.id.btn_bwSend);
    }

    @Override
    public int getLayoutId() {

        return R.layout.activity_ble_wifi;
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        String key = request.getKey();
        // Only the online-status key is handled; any other key passes through the switch with no
        // effect.
        switch (key) {
            case EVENT_ONLINE_STATUS:
                OnlineStatusRequest statusRequest = (OnlineStatusRequest) request;
                // The extra is cast to a list of DeviceInfo2 without a check, so a list holding
                // another element type would fail only when an element is read.
                List<DeviceStatusDecoder.DeviceInfo2> deviceInfos = (List<DeviceStatusDecoder.DeviceInfo2>) statusRequest.getExtra();
                if (deviceInfos != null && deviceInfos.size() != 0) {
                    for (DeviceStatusDecoder.DeviceInfo2 deviceInfo : deviceInfos) {
                        // Only infoType 6 entries are read, and only the entry whose meshAddress
                        // equals deviceId parsed as an integer updates ipAddress; for example,
                        // deviceId "17" matches meshAddress 17. Only the field changes here; the
                        // IP input is refreshed later by UiHandler.
                        if (deviceInfo.infoType == 6) {
                            if (Integer.parseInt(deviceId) == deviceInfo.meshAddress) {
                                ipAddress = deviceInfo.ipAddress;
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking locks all four inputs and clears the gateway, mask and DNS text but not the
        // cached fields, so unchecking refills each input from its cache, or shows a hint when the
        // cache is empty.
        if (isChecked) {
            isDhcp = true;
            etIpV4Address.setEnabled(false);
            // The IP input still shows the cached ipAddress under DHCP, because that value may
            // have come from the device through Get IP.
            if (ipAddress == null || ipAddress.equals("")) {
                etIpV4Address.setHint("");
                etIpV4Address.setText("");
            } else {
                etIpV4Address.setText(ipAddress);
            }
            etIpV4Address.setBackgroundResource(R.drawable.shape_no_edit_bg);
            etGateway.setEnabled(false);
            etGateway.setHint("");
            etGateway.setText("");
            etGateway.setBackgroundResource(R.drawable.shape_no_edit_bg);
            etMask.setEnabled(false);
            etMask.setHint("");
            etMask.setText("");
            etMask.setBackgroundResource(R.drawable.shape_no_edit_bg);
            etDns.setEnabled(false);
            etDns.setHint("");
            etDns.setText("");
            etDns.setBackgroundResource(R.drawable.shape_no_edit_bg);
        } else {
            isDhcp = false;
            etIpV4Address.setEnabled(true);
            etIpV4Address.setBackgroundResource(R.drawable.shape_scene_edit_name_bg);
            if (ipAddress == null || ipAddress.equals("")) {
                etIpV4Address.setHint(R.string.ipV4_tips);
            } else {
                etIpV4Address.setText(ipAddress);
            }
            etGateway.setEnabled(true);
            etGateway.setBackgroundResource(R.drawable.shape_scene_edit_name_bg);
            if (gateway == null || gateway.equals("")) {
                etGateway.setHint(R.string.gateway_tips);
            } else {
                etGateway.setText(gateway);
            }
            etMask.setEnabled(true);
            etMask.setBackgroundResource(R.drawable.shape_scene_edit_name_bg);
            if (mask == null || mask.equals("")) {
                etMask.setHint(R.string.mask_tips);
            } else {
                etMask.setText(mask);
            }
            etDns.setEnabled(true);
            etDns.setBackgroundResource(R.drawable.shape_scene_edit_name_bg);
            if (dns == null || dns.equals("")) {
                etDns.setHint(R.string.dns_tips);
            } else {
                etDns.setText(dns);
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int iId = v.getId();
        if (iId == R.id.tv_getIp) {
            requestIpAddress();
        } else if (iId == R.id.btn_bwSend) {
            submitWifiSettings();
        } else if (iId == R.id.tv_deviceName) {
            // Renaming needs high permission; without it a denial dialog appears and no input
            // dialog opens.
            if (!Pins.getInstance().isHighPermission()) {
                showPermissionDeniedDialog();
                return;
            }

            showConfirmDialog(UiUtils.getString2(this, R.string.change_deviceName)
                    , UiUtils.getString2(this, R.string.name_tip)
                    , UiUtils.getString2(this, R.string.please_input_deviceName)
                    , deviceName
                    , UiUtils.getString2(this, R.string.cancel)
                    , UiUtils.getAppString(R.string.done)
                    , null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The trimmed input is what gets checked and stored, so "  Lamp "
                            // becomes "Lamp".
                            String name = getAlertDialog().getInput().trim();
                            if (TextUtils.isEmpty(name)) {
                                showToastMessage(UiUtils.getString2(BleWifiSetActivity.this, R.string.cannot_no_name));
                            } else if (PinQrCode.isSafeName(name)) {
                                dismissAlertDialog();
                                tvDeviceName.setText(name);
                                // When the name is unchanged, nothing is written or synced.
                                if (!light.getLgtName().equals(name)) {
                                    light.setLgtName(name);
                                    // Looks the record up again by the light's own id, renames
                                    // that entry too and syncs only if the lookup succeeds.
                                    Light group = Lights.getByLgtId(light.getLgtID());
                                    if (group != null) {
                                        group.setLgtName(name);
                                        LampDataSync.syncWithActivity(BleWifiSetActivity.this);
                                    }
                                }
                            } else {
                                // A name rejected by PinQrCode.isSafeName leaves the input dialog
                                // open and shows the input rules.
                                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                        UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                            }
                        }
                    });
        }
    }

    private void submitWifiSettings() {
        // Checks run in the order SSID, password, then for a static setup IP, gateway, mask and
        // DNS; the first failure shows its dialog and stops, and fields read before it keep their
        // new values.
        wifiSsid = etWifiSsid.getText().toString();
        if (wifiSsid.equals("")) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.wifi_ssid_null_tips), UiUtils.getAppString(R.string.scan_text_ok));
            return;
        }
        wifiPassword = etWifiPassword.getText().toString();
        if (wifiPassword.equals("")) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.wifi_password_null_tips), UiUtils.getAppString(R.string.scan_text_ok));
            return;
        }
        // Only a static setup reads and validates the address inputs; with DHCP the cached address
        // values pass through unchanged.
        if (!tbDhcp.isChecked()) {
            isDhcp = false;
            ipAddress = etIpV4Address.getText().toString();
            if (ipAddress.equals("") || !isValidIp(ipAddress)) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.ip_error_tips), UiUtils.getAppString(R.string.scan_text_ok));
                return;
            }
            gateway = etGateway.getText().toString();
            if (gateway.equals("") || !isValidIp(gateway)) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.gateway_error_tips), UiUtils.getAppString(R.string.scan_text_ok));
                return;
            }
            mask = etMask.getText().toString();
            if (mask.equals("") || !isValidIp(mask)) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.mask_error_tips), UiUtils.getAppString(R.string.scan_text_ok));
                return;
            }
            dns = etDns.getText().toString();
            if (dns.equals("") || !isValidIp(dns)) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.dns_error_tips), UiUtils.getAppString(R.string.scan_text_ok));
                return;
            }
        } else isDhcp = true;
        // The token and the password are masked in this log line.
        LogHelper.logInfo("ldk--BLE-WIFI_msg", "clientId=" + clientId + ",token=***" +
                ",wifiSsid=" + wifiSsid + ",wifiPassword=***" + ",ipAddress=" + ipAddress + ",gateway=" + gateway + ",mask=" + mask + ",dns=" + dns + ",isDHCP=" + light.getIsDHCP());
        // saveDevice reports a missing login or permission, so the packets are sent only when the
        // local save is allowed.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null || !Pins.getInstance().isHighPermission()) {
            saveDevice();
            return;
        }
        // Starts the send chain; saveDevice runs at its end.
        sendIpV4Config();
    }

    /**
     * 发送自定义数据来获取IP地址
     */
    private void requestIpAddress() {
        // Sends opcode 0xF8 with 0x0A, 0x02 and eight zero bytes, then waits a fixed five seconds
        // rather than for a reply; whatever onRequestFinished has stored in ipAddress by then is
        // shown, which may still be the old value.
        int mesh = light.getMeshAddress();
        LogHelper.logInfo("ldk--BLE-WIFI_IPV4", "ipAddress=" + ipAddress + ",gateway=" + gateway + ",mask=" + mask + ",dns=" + dns + ",isDHCP=" + light.getIsDHCP());
        byte[] params = new byte[]{(byte) 0x0A, (byte) 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        TelinkLightService.getInstance().sendCommand((byte) 0xF8, mesh, params);
        showLoadingDialog();
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The one-shot Timer cancels itself, so its thread ends after the single run.
                timer.cancel();
                // This runs on the timer thread, so the UI update is posted to handler instead of
                // being done here.
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        timer.schedule(task, 5000);
    }

    public static boolean isValidIp(String ip) {
        if (ip == null || ip.isEmpty()) return false;
        String ipv4 = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
        return Pattern.matches(ipv4, ip);
    }

    private static class UiHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep a finished activity reachable; once
         * the reference is cleared, the message is dropped.
         */
        WeakReference<BleWifiSetActivity> activityRef;

        UiHandler(BleWifiSetActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // super runs first, so the usual callback or handleMessage delivery still happens; the
            // switch below adds to it.
            super.dispatchMessage(msg);
            BleWifiSetActivity activity = this.activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 1:
                    activity.dismissLoadingDialog();
                    LogHelper.logInfo("ldk--ipAddress==", activity.ipAddress);
                    // Shows ipAddress as onRequestFinished last set it, or the loadData value if
                    // no matching status arrived.
                    activity.etIpV4Address.setText(activity.ipAddress);
                    break;
            }
        }
    }

    /**
     * Sends five strings in order: SSID (type 2), password (3), clientId (4), token (5) and the
     * device's default time-zone id (20), each split into 5-byte chunks, and then saves.
     */
    private void sendWifiInfo() {
        int meshAddress = light.getMeshAddress();
        LogHelper.logInfo("ldk--BLE-WIFI_IPV4", "clientId=" + clientId + ",token=***" + ",wifiSsid=" + wifiSsid + ",wifiPassword=***");
        for (int i = 2; i <= 6; i++) {
            // 包类型 2:ssid 3:密码 4:clientId 5:token 20:时区
            int packageType;
            String str;
            if (i == 2) {
                packageType = 2;
                str = wifiSsid;
                LogHelper.logInfo("ldk--ssid=", str);
            } else if (i == 3) {
                packageType = 3;
                str = wifiPassword;
                LogHelper.logInfo("ldk--password=", "***");
            } else if (i == 4) {
                packageType = 4;
                str = clientId;
                LogHelper.logInfo("ldk--clientId=", str);
            } else if (i == 5) {
                packageType = 5;
                str = token;
                LogHelper.logInfo("ldk--token=", "***");
            } else {
                packageType = 20;
                str = TimeZone.getDefault().getID();
                LogHelper.logInfo("ldk--timeZone=", str);
            }
            // The length is counted in bytes of the platform default charset, so a multi-byte
            // character counts more than once.
            int strLen = str.getBytes().length;
            // 包的总数
            int packageCount = strLen % 5 == 0 ? strLen / 5 : strLen / 5 + 1;
            // 随机数
            int callbackId = ThreadLocalRandom.current().nextInt(0, 100);
            byte[] textBytes = str.getBytes();
            for (int j = 1; j <= packageCount; j++) {
                byte[] params = new byte[10];
                byte bit0 = 0, bit1 = 0, bit2 = 0, bit3 = 0, bit4 = 0;
                // Only a short last chunk takes the switch; it copies strLen % 5 bytes and leaves
                // the rest zero. For "HomeNet1" (8 bytes), packet 2 copies indexes 5, 6 and 7 and
                // sends two zero bytes.
                if (j == packageCount && strLen % 5 != 0) {
                    switch (strLen % 5) {
                        case 1:
                            bit0 = textBytes[5 * j - 5];
                            break;
                        case 2:
                            bit0 = textBytes[5 * j - 5];
                            bit1 = textBytes[5 * j - 4];
                            break;

                        case 3:
                            bit0 = textBytes[5 * j - 5];
                            bit1 = textBytes[5 * j - 4];
                            bit2 = textBytes[5 * j - 3];
                            break;

                        case 4:
                            bit0 = textBytes[5 * j - 5];
                            bit1 = textBytes[5 * j - 4];
                            bit2 = textBytes[5 * j - 3];
                            bit3 = textBytes[5 * j - 2];
                            break;
                    }
                } else {
                    // Full chunk j carries bytes 5j-5 through 5j-1; for example, j=1 carries bytes
                    // 0 to 4.
                    bit0 = textBytes[5 * j - 5];
                    bit1 = textBytes[5 * j - 4];
                    bit2 = textBytes[5 * j - 3];
                    bit3 = textBytes[5 * j - 2];
                    bit4 = textBytes[5 * j - 1];
                }

                // Packet layout: marker 0x09, package type, total count, 1-based index j, callback
                // id, then five data bytes.
                params[0] = (byte) 0x09; // 0x09字段
                params[1] = (byte) packageType;
                params[2] = (byte) packageCount;
                params[3] = (byte) j;
                params[4] = (byte) callbackId;
                params[5] = bit0;
                params[6] = bit1;
                params[7] = bit2;
                params[8] = bit3;
                params[9] = bit4;
                // Each chunk is sent straight away; this loop neither delays nor checks for
                // acknowledgement.
                TelinkLightService.getInstance().sendCommand((byte) 0xF8, meshAddress, params);
            }
        }
        // Runs once all commands have been issued; saveDevice checks login and permission again
        // before writing.
        saveDevice();
    }

    /**
     * A static setup sends IP and gateway first, then mask and DNS, then the Wi-Fi text; DHCP goes
     * straight to sendWifiInfo.
     */
    private void sendIpV4Config() {
        int mesh = light.getMeshAddress();
        LogHelper.logInfo("ldk--BLE-WIFI_IPV4", "ipAddress=" + ipAddress + ",gateway=" + gateway + ",isDHCP=" + light.getIsDHCP());
        if (!isDhcp) {
            // Octets become signed bytes: 192 becomes (byte)-64, which has the same bits as 0xC0.
            String[] ipArr = ipAddress.split("\\.");
            String[] gatewayArr = gateway.split("\\.");
            // The inputs passed isValidIp, so both split into four parts; if they did not, nothing
            // would be sent and the chain would end here without saving.
            if (ipArr.length == 4 && gatewayArr.length == 4) {
                byte[] params = new byte[]{
                        (byte) 0x0A,
                        (byte) 0x01,
                        (byte) Integer.parseInt(ipArr[0]),
                        (byte) Integer.parseInt(ipArr[1]),
                        (byte) Integer.parseInt(ipArr[2]),
                        (byte) Integer.parseInt(ipArr[3]),
                        (byte) Integer.parseInt(gatewayArr[0]),
                        (byte) Integer.parseInt(gatewayArr[1]),
                        (byte) Integer.parseInt(gatewayArr[2]),
                        (byte) Integer.parseInt(gatewayArr[3])
                };
                // The same packet is sent on each value RxTimers.defaultSequence emits. Only
                // completion moves on to mask and DNS; an error shows save_failed and ends the
                // chain, since Rx delivers either onError or onComplete, never both.
                RxTimers.defaultSequence().subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Long value) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, mesh, params);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastMessage(UiUtils.getAppString(R.string.save_failed));
                    }

                    @Override
                    public void onComplete() {
                        sendMaskAndDns();
                    }
                });
            }
        } else sendWifiInfo();
    }

    /**
     * Same pattern as sendIpV4Config, with second byte 0x03 followed by the mask octets and then
     * the DNS octets; completion starts sendWifiInfo.
     */
    private void sendMaskAndDns() {
        int mesh = light.getMeshAddress();
        LogHelper.logInfo("ldk--BLE-WIFI_MaskAndDNS", "mask=" + mask + ",dns=" + dns);
        String[] maskArr = mask.split("\\.");
        String[] dnsArr = dns.split("\\.");
        if (maskArr.length == 4 && dnsArr.length == 4) {
            byte[] params = new byte[]{
                    (byte) 0x0A,
                    (byte) 0x03,
                    (byte) Integer.parseInt(maskArr[0]),
                    (byte) Integer.parseInt(maskArr[1]),
                    (byte) Integer.parseInt(maskArr[2]),
                    (byte) Integer.parseInt(maskArr[3]),
                    (byte) Integer.parseInt(dnsArr[0]),
                    (byte) Integer.parseInt(dnsArr[1]),
                    (byte) Integer.parseInt(dnsArr[2]),
                    (byte) Integer.parseInt(dnsArr[3])
            };
            RxTimers.defaultSequence().subscribe(new SimpleObserver<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(Long value) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, mesh, params);
                }

                @Override
                public void onError(Throwable e) {
                    showToastMessage(UiUtils.getAppString(R.string.save_failed));
                }

                @Override
                public void onComplete() {
                    sendWifiInfo();
                }
            });
        }
    }

    /**
     * submitWifiSettings runs the login and permission checks below before any packet is sent.
     */
    private void saveDevice() {
        // With no deviceId nothing is saved and the screen stays open.
        if (deviceId == null) return;
        TelinkLightApplication app = TelinkLightApplication.getInstance();
        if (app.getConnectDevice() == null) {
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed),
                    UiUtils.getString2(this, R.string.I_know));
            return;
        }

        if (!Pins.getInstance().isHighPermission()) {
            showPermissionDeniedDialog();
            return;
        }
        //修改并保存设备数据
        light.setDEVICE_ID(clientId);
        light.setACCESS_TOKEN(token);
        light.setWIFISsid(wifiSsid);
        light.setWIFIPassword(wifiPassword);
        light.setIPV4_Address(ipAddress);
        light.setGateway(gateway);
        light.setSubnetMask(mask);
        light.setDns(dns);
        light.setDHCP(isDhcp);
        // Success closes the screen; failure only shows a toast, so the user can send again.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String msg, Exception e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the status listener added in loadData, so the application stops calling back
        // into this activity.
        super.onDestroy();
        TelinkLightApplication app = TelinkLightApplication.getInstance();
        app.removeEventListener(this);
    }
}
