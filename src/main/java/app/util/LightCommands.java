/*
 * Builds byte payloads for lamp commands and sends them to a mesh address through
 * TelinkLightService. Some methods send at once, calling the controller's prepare() and then
 * sendCommand. Others wrap the payload in a SendCommand and hand it to SendCommandTimer for
 * scheduled sending. Value arguments cast with (byte) keep only their low eight bits, so 300
 * becomes 44. sendRawParams can also trigger requestVersion, which uses an Rx timer from RxTimers
 * to ask the lamp for its version after a short delay.
 */
package app.util;

import com.melrotia.bluetooth.light.model.SendCommand;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LightCommands {

    /** The get-version request; a lamp answers with a version record and a status record. */
    static final byte OPCODE_GET_VERSION = (byte) 0xC7;
    /**
     * The same static array instance is passed on every version request, so changing its contents
     * would change all later requests.
     */
    static final byte[] GET_VERSION_PARAMS = new byte[]{0x20, 0x00};

    /**
     * 组包指令发送
     */
    public static void sendPowerMode(int address, int workmode, int level, boolean... fading) {
        int opcode = 0x05;
        // Fading code: no flag gives 0, true gives 1 and false gives 2. Only the first varargs
        // value is read.
        int params;
        if (fading != null && fading.length > 0) {
            if (fading[0]) {
                params = 1;
            } else {
                params = 2;
            }
        } else {
            params = 0;
        }

        // Seven-byte payload with the work mode and level in the last two slots. It differs from
        // sendPowerModeAlt only in its first byte, which is 0x00 here.
        byte[] data = new byte[]{
                (byte) 0x00,
                (byte) opcode,
                (byte) 0x00,
                (byte) params,
                (byte) 0,
                (byte) workmode,
                (byte) level
        };
        TelinkLightService ls = TelinkLightService.getInstance();
        // The controller is prepared before the packet goes out through sendCommand under opcode
        // 0xD0.
        ls.getController().prepare();
        ls.sendCommand((byte) 0xD0, address, data);
    }

    /**
     * 组包指令发送
     */
    public static void sendPowerModeAlt(int address, int workmode, int level, boolean... fading) {
        int opcode = 0x05;
        int params;
        if (fading != null && fading.length > 0) {
            if (fading[0]) {
                params = 1;
            } else {
                params = 2;
            }
        } else {
            params = 0;
        }

        // Same layout as sendPowerMode, but with 0x01 as the first byte.
        byte[] data = new byte[]{
                (byte) 0x01,
                (byte) opcode,
                (byte) 0x00,
                (byte) params,
                (byte) 0,
                (byte) workmode,
                (byte) level
        };
        TelinkLightService ls = TelinkLightService.getInstance();
        ls.getController().prepare();
        ls.sendCommand((byte) 0xD0, address, data);
    }

    /**
     * 组包指令发送
     */
    public static void sendRawParams(int address, int command, int param1, int param2, boolean highPriority) {
        int opcode = 0x05;
        // Five bytes: the command byte leads and the fixed 0x05 follows it, then a zero and the
        // two parameters.
        byte[] data = new byte[]{
                (byte) command,
                (byte) opcode,
                (byte) 0,
                (byte) param1,
                (byte) param2
        };
        // The command is queued through SendCommandTimer rather than sent at once, and the
        // highPriority flag travels inside the SendCommand.
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) 0xD2, address, data, highPriority));
        if (highPriority) {
            // High-priority sends also schedule one version request about 300 ms later through
            // requestVersion.
            requestVersion(address);
        }
    }


    /**
     * 组包指令发送
     */
    public static void sendColor(int address, int color, int brightness, boolean highPriority) {
        int opcode = 0x04;
        // Color is read as 0xRRGGBB, so 0x12AB34 gives the bytes 0x12, 0xAB and 0x34, and any bits
        // above 24 are dropped.
        byte[] data = new byte[]{
                (byte) opcode,
                (byte) ((color >> 16) & 0xff),
                (byte) ((color >> 8) & 0xff),
                (byte) (color & 0xff),
                (byte) 0x05,
                (byte) 0x00,
                (byte) brightness
        };
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) 0xE2, address, data, highPriority));
    }

    /**
     * 组包指令发送
     */
    public static void sendSceneMode(int address, int colorAndBrightness, boolean byQuick, int sceneColor, boolean highPriority) {
        int opcode = 0x06;
        // Quick scenes are marked with 1 and all others with 2, in the second payload byte.
        int operate = byQuick ? 1 : 2;
        byte[] data = new byte[]{
                (byte) opcode,
                (byte) operate,
                (byte) colorAndBrightness,
                (byte) 0x05,
                (byte) 0x00,
                (byte) sceneColor
        };
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) 0xE2, address, data, highPriority));
    }

    /**
     * 组包指令发送
     */
    public static void sendCustomCommand(int address, int mode, boolean changeHue, int hue, boolean vibrate, int vibFreq, int strength, boolean highPriority) {

        int opcode = 0x07;
        // Nine bytes: the two boolean flags become 1 or 0, and hue and vibFreq are each cut to one
        // byte.
        byte[] data = new byte[]{
                (byte) opcode,
                (byte) mode,
                (byte) (changeHue ? 1 : 0),
                (byte) hue,
                (byte) (vibrate ? 1 : 0),
                (byte) vibFreq,
                (byte) 0x05,
                (byte) 0x00,
                (byte) strength
        };
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) 0xE2, address, data, highPriority));
    }


    /**
     * 组包指令发送
     */
    public static void sendWithTimeout(int address, int param1, int param2, boolean highPriority) {
        int opcode = 0x03;
        int params = 0x03;
        // param2 is written low byte first and only its low 16 bits are kept, so 0x1234 gives 0x34
        // then 0x12.
        byte[] data = new byte[]{
                (byte) opcode,
                (byte) params,
                (byte) param1,
                (byte) ((param2 >> 0) & 0xff),
                (byte) ((param2 >> 8) & 0xff)
        };
        // Unlike the other queued commands, this one goes through scheduleWithPeriod with 200
        // instead of schedule3, under opcode 0xF8.
        SendCommandTimer.getInstance().scheduleWithPeriod(new SendCommand((byte) 0xF8, address, data, highPriority), 200);
    }

    /**
     * 组包指令发送
     */
    public static void sendTwoValues(int address, int opcode, int value0, int value1, boolean highPriority) {
        // The caller's opcode sits in the second byte between two fixed 0x05 bytes, and value0 and
        // value1 close the payload.
        byte[] data = new byte[]{
                (byte) 0x05,
                (byte) opcode,
                (byte) 0x05,
                (byte) 0,
                (byte) value0,
                (byte) value1
        };
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) 0xE2, address, data, highPriority));
    }

    /**
     * 组包指令发送
     */
    public static void sendOneValue(int address, int opcode, int value0, boolean highPriority) {
        // Same layout as sendTwoValues with the last value left off, so the payload is five bytes.
        byte[] data = new byte[]{
                (byte) 0x05,
                (byte) opcode,
                (byte) 0x05,
                (byte) 0,
                (byte) value0
        };
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) 0xE2, address, data, highPriority));
    }


    public static void sendCommandEleven(final int meshAddr, final int opcode, final int value) {
        byte[] params;
        // Only opcode 0x05 carries the value as a third byte. For any other opcode the value is
        // not sent and the payload is two bytes.
        if (opcode == 0x05) {
            params = new byte[]{(byte) 0x0b,
                    (byte) opcode,
                    (byte) value
            };
        } else {
            params = new byte[]{(byte) 0x0b,
                    (byte) opcode,
            };
        }

        TelinkLightService ls = TelinkLightService.getInstance();
        ls.getController().prepare();
        ls.sendCommand((byte) 0xF8, meshAddr, params);
    }

    /**
     * 组包指令发送
     */
    public static void requestVersion(int address) {
        // The lamp answers with its version (type 2) and its status, so the app gets the
        // brightness. Errors and completion are ignored.
        RxTimers.rangedSequence(1, 100L, 300L)
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onNext(Long aLong) {
                        // This runs on the Android main thread because rangedSequence observes
                        // there. With a count of 1, aLong is always 0.
                        LogHelper.logInfo("SendCommand", "发送获取版本号以得到亮度：" + aLong + "  address: " + address);
                        // The request is sent directly through TelinkLightService, not queued
                        // through SendCommandTimer.
                        TelinkLightService.getInstance().sendCommand(OPCODE_GET_VERSION, address, GET_VERSION_PARAMS);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }

                    // The Disposable is not kept, so the request cannot be cancelled once
                    // subscribed.
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * 组包指令发送
     */
    public static void sendQueryStatus(int address) {
        TelinkLightService ls = TelinkLightService.getInstance();
        // Sends a one-byte payload under opcode 0xE3 at once, without SendCommandTimer.
        ls.sendCommand((byte) 0xE3, address, new byte[]{0x01});
    }
}
