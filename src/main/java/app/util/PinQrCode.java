/*
 * Manages zone pins: the pin list kept as JSON in an app file, switching the mesh and lamp data to
 * a chosen pin, and drawing and saving QR images that carry a pin. importPin parses a scanned
 * payload, optionally saves QR images, puts the pin first in the Pins singleton, saves the list
 * and applies the pin. applyPin sets Mesh name and password, stores them through LightPrefs, and
 * either reloads that pin's lamp data from the database or clears the shared Lights, Groups,
 * Scenes, Switches, Timers and Mac2Addresses collections and saves empty data. saveQrCode chains
 * finding images already saved for a pin, deleting and rescanning them, building labelled QR
 * bitmaps and writing JPEG files.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.Xone.bluetooth.light.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.greendao.EmergencyLampResultDataDao;
import com.melrotia.bluetooth.light.greendao.LocalPinLampDataDao;
import com.melrotia.bluetooth.light.model.EmergencyLampResultData;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.ImageQR;
import com.melrotia.bluetooth.light.model.LampData;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.LocalPinLampData;
import com.melrotia.bluetooth.light.model.Mac2Addresses;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.model.Timers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import qrcode.QrEncoder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import rx.SimpleObserver;
import io.reactivex.schedulers.Schedulers;

public class PinQrCode {

    /**
     * Accepts word characters, whitespace, hyphen, dot, comma, colon, underscore, plus and the
     * full-width period, comma and colon; the * makes an empty name match, and a null name throws
     * NullPointerException.
     */
    public static boolean isSafeName(String name) {
        return name.matches("^[\\w\\s\\-\\.\\,\\。\\，\\：\\:\\_\\+]*$");
    }

    /**
     * 从文件中读取保存的pinData数据，并进行解析
     */
    @SuppressLint("CheckResult")
    public static void loadPinsFromFile() {
        // Reading happens on an io thread, and with no observeOn the parsing callback also runs on
        // that thread.
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        // Reads the same file name that savePinsToFile writes.
                        String json = AppFiles.readFile("pinData", null);
                        LogHelper.logInfo("从文件读取的PinsData数据", json);
                        return json;
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String json) {
                        LogHelper.logInfo("从文件读取的PinsData数据-去解析", json);
                        parsePinsData(json);
                    }
                });
    }


    private static void parsePinsData(String data) {
        // When UiUtils.isEmpty judges the data empty, neither pins nor lamp data are loaded, but
        // emergency results below are still loaded.
        if (!UiUtils.isEmpty(data)) {
            Pins pins;
            // Only @Expose fields are read, matching the serializer savePinsToFile uses, so the
            // written and read field sets agree.
            pins = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(data, Pins.class);
            if (pins != null) {
                // The parsed list is copied into the existing singleton rather than replacing it,
                // so code holding Pins.getInstance() sees the new list.
                Pins.getInstance().setPins(pins.getPins());


                // Lamp data is loaded only after pins were parsed successfully.
                LampDataStore.loadLampData(new Consumer<String>() {
                    @Override
                    public void accept(String data) {
                        LampDataStore.parseLampData(data);
                    }
                });
            }
        }
        // The stored emergency result is converted to a three-level nested map and stored as the
        // application cache.
        LampDataStore.loadEmergencyResult(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
                Map<String, Map<String, Map<String, Object>>> result_data = LampDataStore.jsonToNestedMap(result);
                TelinkLightApplication.getInstance().setCache(result_data);
            }
        });
    }


    /** The mesh name of a zone's pin, as its lamps are put in that mesh. */
    public static String meshName(String pinData) {
        // Starts from "" so that a null result from EncryptUtils.encrypt yields an empty mesh
        // name.
        String name = "";
        // A fixed string is prepended to the pin data before encryption.
        String md5 = EncryptUtils.encrypt("MESH_SALT_PLACEHOLDER" + pinData);
        if (md5 != null) {
            // Mesh name is the two-letter prefix plus the first 10 characters of the encrypted
            // string, 12 characters in all; a result shorter than 10 characters would throw
            // StringIndexOutOfBoundsException.
            name = "GJ" + md5.substring(0, 10);
        }
        return name;
    }

    public static void applyPin(Pin pins) {
        //name mesh名
        final Mesh mesh = Mesh.getInstance();
        // The mesh name is derived from the pin data while the password is the pin data itself;
        // both go into the saved mesh JSON.
        mesh.name = meshName(pins.getData());
        mesh.password = pins.getData();
        LightPrefs.setMeshInfo(new Gson().toJson(mesh));
        EmergencyLampResultData emergencyLampResultData = null;

        LocalPinLampData localData = null;//从数据库查找的灯具数据

        //先查找数据库
        final List<LocalPinLampData> localDatas = TelinkLightApplication.getInstance()
                .getPinLampSession().getLocalPinLampDataDao()
                .queryBuilder().orderDesc(LocalPinLampDataDao.Properties.Pin).build().list();
        // Scans all rows; when several rows share the pin, the last one in the descending-pin
        // order is kept.
        for (LocalPinLampData localPinLampData : localDatas) {
            if (localPinLampData.getPin().equals(pins.getData())) {
                localData = localPinLampData;
            }
        }

        if (localData != null) {
            LogHelper.logInfo("setPin", "数据库有数据", localData.getLampData());
            // The shared collections are emptied first so that entries from the previously applied
            // pin do not mix with the parsed ones.
            Lights.getLights().clear();
            Groups.getGroups().clear();
            Scenes.getScenes().clear();
            Switches.getSwitches().clear();
            Timers.getTimers().clear();
            Mac2Addresses.getMac2Addresses().clear();
            // A row with null lamp data is parsed as "".
            LampDataStore.parseLampData(localData.getLampData() != null ? localData.getLampData() : "");
        } else {
            //如果数据库没有数据，那么就初始化一份数据，并且保存到数据库中
            LightPrefs.setLocalDataVersion(0);
            LightPrefs.setMaxRotateSceneCount(9);
            LightPrefs.setSameDurationTime(0);
            LightPrefs.setSameFadeTime(0);
            LightPrefs.setAllSameTime(false);
            LampData darkRoomData = new LampData();
            Lights.getLights().clear();
            Groups.getGroups().clear();
            Scenes.getScenes().clear();
            Switches.getSwitches().clear();
            Timers.getTimers().clear();
            Mac2Addresses.getMac2Addresses().clear();
            // buildLampData is run on the new LampData after every collection is cleared, and its
            // @Expose-only JSON is what saveLampData stores.
            LampDataStore.buildLampData(darkRoomData);
            final Gson lampGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String lampData = lampGson.toJson(darkRoomData);
            LampDataStore.saveLampData(lampData);
            LogHelper.logInfo("setPin", "数据库没有数据，初始化默认数据", lampData);

        }

        // Same last-match rule as the lamp rows; the emergency result and cache are set only when
        // a row for this pin exists.
        for (EmergencyLampResultData data : TelinkLightApplication.getInstance()
                .getLocalDataSession().getEmergencyLampResultDataDao().queryBuilder().orderDesc(EmergencyLampResultDataDao
                        .Properties.Pin).build().list()) {
            if (data.getPin().equals(pins.getData())) {
                emergencyLampResultData = data;
            }
        }
        if (emergencyLampResultData != null) {
            LogHelper.logInfo("ldk--setPin", "初始化数据库中应急灯具数据", emergencyLampResultData);
            TelinkLightApplication.getInstance().setEmergencyResult(emergencyLampResultData);
            // The cache gets the same nested-map form that parsePinsData stores at load time.
            TelinkLightApplication.getInstance().setCache(LampDataStore.jsonToNestedMap(emergencyLampResultData.getResult()));
        }
    }

    /**
     * 保存pinData数据到文件
     */
    @SuppressLint("CheckResult")
    public static void savePinsToFile() {
        // Serialization runs on the calling thread, so the saved JSON is the list as it stands at
        // the call; only the file write moves to an io thread.
        final Gson pinGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        final String json = pinGson.toJson(Pins.getInstance());

        Observable.just(json)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String json) {
                        LogHelper.logInfo("写入应用文件的PinsData数据", json);
                        AppFiles.writeFile("pinData", json, null);
                    }
                });
    }

    /**
     * Loads the saved QR image records on io and filters them on a computation thread.
     */
    private static Observable<List<String>> findExistingQrPaths(Context context, Pin pin) {
        Observable<List<ImageQR>> imageQr = AppFiles.loadImageQrList(context);
        return imageQr
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                // 查找符合pin条件的已有图片路径
                .map(new Function<List<ImageQR>, List<String>>() {
                    @Override
                    public List<String> apply(List<ImageQR> qrImages) {
                        List<String> img = new ArrayList<>();
                        for (ImageQR qrImage : qrImages) {
                            if (qrImage.getPinData().equals(pin.getData())) {
                                // A high-permission pin collects every saved image for its data; a
                                // low-permission pin collects only low-permission images, e.g.
                                // records (pin X, high) and (pin X, low) give two paths for a high
                                // pin X and one for a low pin X.
                                if (pin.isHighPermission()) {
                                    img.add(qrImage.getFilePath());
                                } else {
                                    if (!qrImage.isHighPermission()) {
                                        img.add(qrImage.getFilePath());
                                    }
                                }
                            }
                        }
                        LogHelper.logInfo("保存", "isExistQrCode：" + img);
                        return img;
                    }
                });
    }

    /**
     * Deletes the images on an io thread, then asks the media scanner on the main thread to rescan
     * the same paths; the list is passed on unchanged so the next stage still runs.
     */
    private static Observable<List<String>> deleteAndRescanImages(Observable<List<String>> existingPaths, final Context context) {
        return existingPaths
                .observeOn(Schedulers.io())
                // 删除已有图片
                .map(new Function<List<String>, List<String>>() {
                    @Override
                    public List<String> apply(List<String> paths) {
                        for (String path : paths) {
                            Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            // Deletes from the external images collection by matching its DATA
                            // column to the stored file path.
                            context.getContentResolver().delete(insertUri, MediaStore.Images.Media.DATA + "=?", new String[]{path});
                            LogHelper.logInfo("保存", "deleteImg：" + path);
                        }
                        return paths;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                // 通知MediaStore刷新卸载图片记录
                .map(new Function<List<String>, List<String>>() {
                    @Override
                    public List<String> apply(List<String> paths) {
                        LogHelper.logInfo("保存", "apply：" + paths);
                        // An empty or null list skips the scan.
                        if (paths != null && paths.size() > 0) {
                            String[] paths2 = new String[paths.size()];
                            for (int i = 0; i < paths.size(); i++) {
                                paths2[i] = paths.get(i);
                            }
                            LogHelper.logInfo("保存", "scanFile：" + paths2);
                            // No MIME types and no completion callback are given; the scan result
                            // is not awaited.
                            MediaScannerConnection.scanFile(context, paths2, null, null);
                        }
                        return paths;
                    }
                });
    }

    /**
     * 创建二维码的图片
     */
    private static Observable<List<Bitmap>> buildQrBitmaps(Observable<List<String>> pathList, Context context, Pin pin) {
        // 获取屏幕的宽度
        int width = UiUtils.getScreenWidth(context);
        // 生成的二维码图片的宽度
        final int qrcodeWidth = width / 3;

        // The QR side is a third of the screen width, e.g. 1080 px gives 360 px; the incoming
        // paths are ignored and only make building wait until deletion has finished.
        Observable<List<Bitmap>> baseMap = pathList
                .observeOn(Schedulers.computation())
                .map(new Function<List<String>, List<Bitmap>>() {
                    @Override
                    public List<Bitmap> apply(List<String> strings) {
                        List<Bitmap> bitmaps = new ArrayList<>();
                        // Payload is a permission digit, the separator and the pin data: "0" for
                        // high and "1" for low, each code with its own centre icon; importPin
                        // reads the digit back the same way.
                        if (pin.isHighPermission()) {
                            // 创建二维码bitmap
                            Bitmap bitmapHigh = QrEncoder.createQrCode("0" + "&%@3&%@" + pin.getData(),
                                    qrcodeWidth
                                    , Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(context.getResources(),
                                            R.mipmap.icon_qr_high));
                            Bitmap bitmapLow = QrEncoder.createQrCode("1" + "&%@3&%@" + pin.getData(),
                                    qrcodeWidth
                                    , Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(context.getResources(),
                                            R.mipmap.icon_qr_little));
                            // 第二张是高权限二维码
                            bitmaps.add(addNameLabel(context, bitmapLow, pin.getName()));
                            // Order is fixed, low first and high second, because saveQrCode saves
                            // index 0 as low and index 1 as high.
                            bitmaps.add(addNameLabel(context, bitmapHigh, pin.getName()));
                        } else {
                            Bitmap bitmapLow = QrEncoder.createQrCode("1" + "&%@3&%@" + pin.getData(),
                                    qrcodeWidth
                                    , Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(context.getResources(),
                                            R.mipmap.icon_qr_little));
                            bitmaps.add(addNameLabel(context, bitmapLow, pin.getName()));
                        }
                        LogHelper.logInfo("保存", "createQrBitmap：" + bitmaps.size());
                        return bitmaps;
                    }
                });
        return baseMap;
    }


    /**
     * The canvas is the QR plus a 20 dp margin in width and 20 dp plus the text height in height;
     * the QR sits 10 dp in from the top-left and the name is centred below it, e.g. at 3 px per dp
     * a 360 px QR gives a 420 px wide image and 100 px text starts at x = (420 - 100) / 2 = 160.
     */
    private static Bitmap addNameLabel(Context context, Bitmap bmp, String name) {
        // 画笔
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(UiUtils.getAppColor(R.color.theme_color));
        // Text size is 26 raw pixels and is not scaled by density, unlike the dp margins.
        mPaint.setTextSize(26);
        // 文字尺寸，主要为了获取文字尺寸
        Rect mTextBound = new Rect();
        mPaint.getTextBounds(name, 0, name.length(), mTextBound);

        //生成的二维码图片的高度
        final int qrcodeHeight = bmp.getHeight() + UiUtils.dpToPx(context, 20) + mTextBound.height();//二维码的高度为图片高度+20dp的间距+名字高度
        // 构建二维码配置的bitmap
        Bitmap contentBmp = Bitmap.createBitmap(bmp.getWidth() + UiUtils.dpToPx(context, 20), qrcodeHeight, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts transparent; white fill gives the JPEG, which has no
        // alpha, a white background.
        contentBmp.eraseColor(Color.WHITE);// 填充颜色
        Canvas mCanvas = new Canvas(contentBmp);
        mCanvas.drawBitmap(bmp, UiUtils.dpToPx(context, 10), UiUtils.dpToPx(context, 10), mPaint);
        //根据字符串的长度居中显示，所以要获取到bitmap的宽度
        int strWidth = contentBmp.getWidth();

        //添加文字
        mCanvas.drawText(name, (strWidth - mTextBound.width()) / 2, (bmp.getHeight() + UiUtils.dpToPx(context, 15) + mTextBound.height() / 2), mPaint);
        return contentBmp;
    }

    /**
     * Called on the main thread: onSucceed when the pipeline completes, onFailed with the error
     * message from any stage.
     */
    public interface SaveCallback {
        void onSucceed();

        void onFailed(String errorMsg);
    }

    /**
     * With overwrite false the path list is empty and no lookup or deletion runs; with true, older
     * images of the pin are found, deleted and rescanned before the new ones are built.
     */
    public static void saveQrCode(Context context, Pin pin, boolean showHint, boolean overwrite, SaveCallback callback) {
        //判断下母本有没有保存图片
        Observable<List<String>> pathList = overwrite ? findExistingQrPaths(context, pin) : Observable.just(new ArrayList<String>());
        //需要删除原来保存的图片
        if (overwrite) {
            pathList = deleteAndRescanImages(pathList, context);
        }
        Observable<List<Bitmap>> bitmaps = buildQrBitmaps(pathList, context, pin);
        bitmaps
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<List<Bitmap>, Boolean>() {
                    @Override
                    public Boolean apply(List<Bitmap> bitmaps) {
                        // Each saveQrBitmap call starts its own asynchronous write and returns at
                        // once, so onSucceed signals that the writes were started, not that the
                        // files exist.
                        if (bitmaps != null) {
                            LogHelper.logInfo("保存", "saveQrCode：" + bitmaps.size());
                            saveQrBitmap(context, pin, bitmaps.get(0), false, showHint);
                            if (bitmaps.size() > 1) {
                                saveQrBitmap(context, pin, bitmaps.get(1), true, showHint);
                            }
                        }
                        // The value is ignored by onNext; it only carries the chain to completion.
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean important) {
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onFailed(t.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        callback.onSucceed();
                    }
                });
    }

    /**
     * 将二维码图片保存到本地
     *
     * @param highPermission 是否高权限二维码
     */
    private static void saveQrBitmap(final Context context, final Pin pin, final Bitmap b, final boolean highPermission, final boolean showHint) {
        Observable
                .create(new ObservableOnSubscribe<File>() {
                    @Override
                    public void subscribe(ObservableEmitter<File> e) {
                        // File name is "QR_", the trimmed pin name, a timestamp and a permission
                        // suffix, e.g. name " Hall " gives "QR_Hall_<timestamp>_Low.jpg" in the QR
                        // directory.
                        String fileName = "QR_" + pin.getName().trim() + "_" + ApkInstaller.getTimestamp() + (highPermission ? "_High" : "_Low") + ".jpg";
                        File file = new File(AppFiles.getQrCodeDirectory(), fileName);
                        // 判断当前二维码是否存在
                        if (file.exists()) {
                            // A file of the same name is removed before writing.
                            file.delete();
                        }
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            if (b != null) {
                                // JPEG at quality 100; a null bitmap leaves an empty file.
                                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }
                            fos.flush();
                            fos.close();
                        } catch (Exception e1) {
                            e.onError(e1);
                            e1.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.flush();
                                    fos.close();
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            e.onNext(file);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(File file) {
                        // importPin passes false, so imports save quietly.
                        if (showHint) {
                            //界面提示
                            UiUtils.showToastById(context, R.string.picture_save);
                        }
                        //保存图片后发送广播通知更新数据库
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The media scanner broadcast with the file URI lets the gallery index the
                        // new image.
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        context.sendBroadcast(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }

                });
    }

    /**
     * A payload "0" + separator + "abc" gives data "abc" with high permission, "1" + separator +
     * "abc" gives low permission, and a payload without the separator is taken whole as data with
     * high permission.
     */
    public static void importPin(boolean contractorProj, String pinData, String pinName, boolean isHighPermission) {
        final Pin pin = new Pin();
        pin.setName(pinName);
        pin.setChecked(true);
        pin.setContractorProj(contractorProj);
        if (pinData.contains("&%@3&%@")) {
            pin.setData(pinData.split("&%@3&%@")[1]);
            pin.setHighPermission(pinData.split("&%@3&%@")[0].equals("0"));
        } else {
            pin.setData(pinData);
            pin.setHighPermission(true);
        }
        //保存二维码图片
        if (isHighPermission) {
            // Images are saved only when the isHighPermission argument is true, not the permission
            // parsed from the payload; they are saved without a toast and without deleting older
            // images.
            saveQrCode(TelinkLightApplication.getInstance(), pin, false, false, new PinQrCode.SaveCallback() {
                @Override
                public void onSucceed() {
                    LogHelper.logInfo("保存", "onSaveSucceed()");
                }

                @Override
                public void onFailed(String errorMsg) {
                    LogHelper.logInfo("保存", "onSaveFailed()", errorMsg);
                }
            });
        }

        //更新pin列表
        List<Pin> pins = new ArrayList<>();
        // The new pin goes first and stays checked; entries with the same data are dropped from
        // the singleton list, with i stepped back because removal shifts the next entry into slot
        // i, and the rest are unchecked and appended in order, e.g. [A, B same data, C] becomes
        // [new, A, C].
        pins.add(pin);
        for (int i = 0; i < Pins.getInstance().getPins().size(); i++) {
            Pin pinData2 = Pins.getInstance().getPins().get(i);
            if (pin.getData().equals(pinData2.getData())) {
                Pins.getInstance().getPins().remove(pinData2);
                i--;
            } else {
                pinData2.setChecked(false);
                pins.add(pinData2);
            }
        }
        // The pin list is saved to file before applyPin runs, so the saved order already has the
        // new pin first.
        Pins.getInstance().setPins(pins);

        //保存到文件
        savePinsToFile();

        applyPin(pin);
    }
}
