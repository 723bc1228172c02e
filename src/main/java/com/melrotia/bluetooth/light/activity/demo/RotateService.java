/*
 * Bound service that steps through the rotatable scenes on a timer. onCreate builds the scene
 * list, filtered and sorted the same way SceneRotateActivity builds its own. startRotation posts
 * message 0. The handler turns each message's what into a scene index, sends that scene's command
 * and schedules index + 1 after the scene's duration. The index wraps at the smaller of the list
 * size and sceneCount. Binding sets the static running flag, and unbinding clears it and drops the
 * pending message, which ends the chain.
 */
package com.melrotia.bluetooth.light.activity.demo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.util.LightPrefs;
import app.util.LogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RotateService extends Service {
    /**
     * Static so the activity can check whether rotation is active without a reference to the
     * service; onBind sets it and onUnbind clears it.
     */
    public static volatile boolean running = false;
    private SceneHandler handler;
    private List<Scene> scenes;
    /**
     * Static, so it is read from preferences once when the class loads, and setSceneCount changes
     * it for every instance.
     */
    public static int sceneCount = LightPrefs.getMaxRotateSceneCount();
    private SceneListener listener;

    private static class SceneHandler extends Handler {
        /**
         * Held weakly so a delayed message does not keep the service alive. If the service is
         * gone, the message is ignored and no further scene is scheduled.
         */
        private WeakReference<RotateService> serviceRef;

        private SceneHandler(RotateService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RotateService service = this.serviceRef.get();
            if (service == null) {
                return;
            }
            // The message's what field carries the index of the scene to play.
            service.playScene(msg.what);
        }
    }

    public class LocalBinder extends Binder {
        public RotateService getService() {
            return RotateService.this;
        }
    }

    public interface SceneListener {
        void onSceneChanged(int index);
    }

    private void playScene(int sceneIndex) {
        // Wraps at min(list size, sceneCount). With 5 scenes and sceneCount 3, the order is 0, 1,
        // 2, then index 3 becomes 0.
        if (sceneIndex >= (scenes.size() < sceneCount ? scenes.size() : sceneCount)) {
            sceneIndex = 0;
        }
        if (listener != null) {
            // The listener hears the index after wrapping, so it always matches a list position.
            listener.onSceneChanged(sceneIndex);
        }
        final Scene scene = scenes.get(sceneIndex);
        boolean isAllSameTime = LightPrefs.getAllSameTime();
        LogHelper.logInfo("callScene", scene.toString(), "isAllSameTime", isAllSameTime);
        // When the shared-time preference is on, the shared fade and duration replace the scene's
        // own values.
        final long fadeTime = isAllSameTime ? LightPrefs.getSameFadeTime() : scene.getFadeTime();
        long durationTime = isAllSameTime ? LightPrefs.getSameDurationTime() : scene.getDurationTime();
        sendSceneCommand(Integer.parseInt(scene.getScnID()), fadeTime);
        // Queues the next index to run after this scene's duration. playScene wraps it back to 0
        // when it runs past the limit.
        handler.sendEmptyMessageDelayed(sceneIndex + 1, durationTime);

    }

    private void sendSceneCommand(int sceneId, long fadeTime) {
        byte opcode;
        int destAddr = 0xFFFF;
        byte[] para;
        // Scene id 0xFFFF is sent with a fixed opcode and a fixed five-byte payload. Any other id
        // sends its own id with the fade time.
        if (sceneId == 0xFFFF) {
            opcode = (byte) 0xF2;
            para = new byte[]{(byte) 0xFF, (byte) 0xFF, 0x04, 0x01, 0x0D};
        } else {
            opcode = (byte) 0xEF;
            // Fade milliseconds are divided by 100, so 500 ms becomes 5. The byte cast keeps only
            // the low eight bits of each value.
            para = new byte[]{(byte) sceneId, (byte) (fadeTime / 100), 0x00};
        }
        TelinkLightService.getInstance().sendCommand(opcode, destAddr, para);
    }


    private void loadScenes() {
        if (scenes == null) {
            scenes = new ArrayList<>();
        } else {
            scenes.clear();
        }
        for (Scene scene : Scenes.getScenes()) {
            // Leaves out scene ids 1, 2 and 0xFFFF. Every scene id must parse as an int.
            if (Integer.parseInt(scene.getScnID()) != 1 && Integer.parseInt(scene.getScnID()) != 2 && Integer.parseInt(scene.getScnID()) != 0xFFFF) {
                scenes.add(scene);
            }
        }
        // Sorted by ascending getIndex, so list positions follow the scenes' stored order.
        Collections.sort(scenes, new Comparator<Scene>() {
            @Override
            public int compare(Scene s1, Scene s2) {
                return s1.getIndex() - s2.getIndex();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.logInfo("RotateService", "onBind");
        running = true;
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new SceneHandler(this);
        loadScenes();
        LogHelper.logInfo("RotateService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.logInfo("RotateService", "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.logInfo("onUnbind");
        running = false;
        // Drops the queued next-scene message so rotation stops at once.
        handler.removeCallbacksAndMessages(null);
        return super.onUnbind(intent);
    }

    public void setListener(SceneListener listener) {
        this.listener = listener;
    }

    public void setSceneCount(int count) {
        sceneCount = count;
    }

    public void startRotation() {
        handler.sendEmptyMessage(0);
    }
}
