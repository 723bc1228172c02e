/*
 * Turns switch-key settings, colour mixes and opcode/index pairs into short byte arrays, and sends
 * status requests through TelinkLightService. buildSwitchCommand reads the key's string values by
 * position and rewrites some state codes. It parses numbers with parseIntOrDefault and hands them
 * to encodeOpenState or encodeSceneBytes, which both pack a 24-bit word and return it low byte
 * first. buildOpcodeCommand uses toHexBytes for indexes of light types other than "2". No state is
 * shared; requestMotorDataDelayed calls sendStatusRequest from a background thread after a delay.
 */
package app.util;

import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import rx.SimpleObserver;

import java.util.List;

public class LightCommandBuilder {
    /**
     * Writes the value as uppercase hex digits with no leading zeros, then converts that string
     * with HexUtils.hexToBytes. For example, 0x1A2 gives the digit string "1A2". Zero produces no
     * digits at all, which is why buildOpcodeCommand replaces an empty result with a single zero
     * byte.
     */
    public static byte[] toHexBytes(int hex) {
        StringBuilder sb = new StringBuilder(8);
        // ASCII codes for '0'-'9' followed by 'A'-'F', indexed by nibble value.
        char[] cs = new char[16];
        cs[0] = 48;
        cs[1] = 49;
        cs[2] = 50;
        cs[3] = 51;
        cs[4] = 52;
        cs[5] = 53;
        cs[6] = 54;
        cs[7] = 55;
        cs[8] = 56;
        cs[9] = 57;
        cs[10] = 65;
        cs[11] = 66;
        cs[12] = 67;
        cs[13] = 68;
        cs[14] = 69;
        cs[15] = 70;
        int temp = hex;
        while (temp != 0) {
            // A negative value is written as its unsigned 32-bit form.
            sb.append(cs[temp & 0xF]);
            // The unsigned shift lets the loop end for negative input too, after eight digits.
            temp >>>= 4;
        }
        // Digits were appended lowest first, so reversing puts them in reading order.
        String res = sb.reverse().toString();
        return HexUtils.hexToBytes(res);
    }

    /**
     * Returns null when the key has no values, when type is outside 0-4, or for type 2 when no
     * group matches. Values are read by position: index 0 is an address or group id and index 1 a
     * state code, while types 3 and 4 read three scene ids from indexes 0-2. The list must be that
     * long, or get throws IndexOutOfBoundsException.
     */
    public static byte[] buildSwitchCommand(int type, SwitchKey key) {
        byte[] command = null;
        List<SwitchValue> values = key.getValues();
        if (values != null && values.size() != 0) {
            switch(type) {
                case 0:
                case 1:
                    String stateStr = "";
                    // State codes 8, 7 and 9 replace both type and state: 8 becomes type 7 with
                    // state 3, 7 becomes type 5 with state 0, and 9 becomes type 7 with state 0.
                    // Any other code keeps the caller's type and is parsed as the state.
                    if (values.get(1).getValue().equals("8")) {
                        type = 7;
                        stateStr = "3";
                    } else if (values.get(1).getValue().equals("7")) {
                        type = 5;
                        stateStr = "0";
                    } else if (values.get(1).getValue().equals("9")) {
                        type = 7;
                        stateStr = "0";
                    }

                    stateStr = stateStr.equals("") ? values.get(1).getValue() : stateStr;
                    command = encodeOpenState(type, parseIntOrDefault(stateStr), parseIntOrDefault(values.get(0).getValue()));
                    break;
                case 2:
                    // Here values[0] is a group id, and the group's address takes the place of the
                    // numeric address that types 0 and 1 parse.
                    if (Groups.getGroupById(values.get(0).getValue()) != null) {
                        Group group = Groups.getGroupById(values.get(0).getValue());
                        if (group != null) {
                            int address = group.getGroupAddress();
                            stateStr = "";
                            if (values.get(1).getValue().equals("8")) {
                                type = 7;
                                stateStr = "3";
                            } else if (values.get(1).getValue().equals("7")) {
                                type = 5;
                                stateStr = "0";
                            } else if (values.get(1).getValue().equals("9")) {
                                type = 7;
                                stateStr = "0";
                            }

                            stateStr = stateStr.equals("") ? values.get(1).getValue() : stateStr;
                            command = encodeOpenState(type, parseIntOrDefault(stateStr), address);
                        }
                    }
                    break;
                case 3:
                case 4:
                    // Types 3 and 4 both encode with control type 4, so which of the two was
                    // passed makes no difference.
                    command = encodeSceneBytes(4, parseIntOrDefault(values.get(0).getValue()), parseIntOrDefault(values.get(1).getValue()), parseIntOrDefault(values.get(2).getValue()));
            }

            return command;
        } else {
            return null;
        }
    }

    // Packs type (bits 0-2), state (from bit 3) and address (from bit 8) into three bytes.
    private static byte[] encodeOpenState(int type, int state, int address) {
        LogHelper.logInfo("type-" + type + "-openState-" + state + "-address-" + address);
        // Example: type 7, state 3 and address 5 give 7 | 24 | 1280 = 0x51F, returned as {0x1F,
        // 0x05, 0x00}. A state of 32 or more spills into the address bits, and address bits above
        // 15 are lost in the three-byte cut.
        int sceneBytes = type | (state << 3 | (address << 8 | 0));
        return new byte[]{(byte)sceneBytes, (byte)(sceneBytes >> 8), (byte)(sceneBytes >> 16)};
    }

    /**
     * Lays out 10 bytes: the low 16 bits of colorRGB low byte first, the three mixRGB bytes, the
     * three mixWC bytes, the low byte of index and a trailing zero. A null mix counts as three
     * zero bytes. A mix of any length other than three makes the method return null.
     */
    public static byte[] buildPacket(int colorRGB, int index, byte[] mixRGB, byte[] mixWC) {
        if (mixRGB == null) {
            mixRGB = new byte[]{0, 0, 0};
        }

        if (mixWC == null) {
            mixWC = new byte[]{0, 0, 0};
        }

        if (mixRGB.length != 3) {
            return null;
        } else {
            return mixWC.length != 3 ? null : new byte[]{(byte)(colorRGB & 255), (byte)(colorRGB >> 8 & 255), mixRGB[0], mixRGB[1], mixRGB[2], mixWC[0], mixWC[1], mixWC[2], (byte)index, 0};
        }
    }

    /**
     * Returns an opcode byte chosen by type followed by two index bytes, or null for an unlisted
     * type. Only the first two index bytes are used, and a one-byte index is padded with zero.
     * lightType must be non-null, since equals is called on it.
     */
    public static byte[] buildOpcodeCommand(String lightType, int type, int index) {
        byte[] indexBytes;
        if (lightType.equals("2")) {
            // Adding 32768 sets bit 15, and the bytes go low first: index 5 becomes 0x8005, sent
            // as {0x05, 0x80}.
            index += 32768;
            indexBytes = new byte[]{(byte)(index & 255), (byte)(index >> 8 & 255)};
        } else {
            // Other light types take their bytes from the hex string, which starts with the most
            // significant digit, so the order is not the one used in the branch above.
            indexBytes = toHexBytes(index);
            if (indexBytes.length == 0) {
                indexBytes = new byte[]{0};
            }
        }

        switch(type) {
            case 0:
                if (indexBytes.length > 1) {
                    return new byte[]{-46, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{-46, indexBytes[0], 0};
            case 10000:
                if (indexBytes.length > 1) {
                    return new byte[]{26, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{26, indexBytes[0], 0};
            case 10001:
                if (indexBytes.length > 1) {
                    return new byte[]{2, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{2, indexBytes[0], 0};
            case 10002:
                if (indexBytes.length > 1) {
                    return new byte[]{42, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{42, indexBytes[0], 0};
            case 10003:
                if (indexBytes.length > 1) {
                    return new byte[]{74, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{74, indexBytes[0], 0};
            case 10004:
                if (indexBytes.length > 1) {
                    return new byte[]{106, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{106, indexBytes[0], 0};
            case 10005:
                if (indexBytes.length > 1) {
                    return new byte[]{-118, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{-118, indexBytes[0], 0};
            case 10006:
                if (indexBytes.length > 1) {
                    return new byte[]{-86, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{-86, indexBytes[0], 0};
            case 10007:
                if (indexBytes.length > 1) {
                    return new byte[]{31, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{31, indexBytes[0], 0};
            case 10008:
                if (indexBytes.length > 1) {
                    return new byte[]{7, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{7, indexBytes[0], 0};
            case 10009:
                if (indexBytes.length > 1) {
                    return new byte[]{10, indexBytes[0], indexBytes[1]};
                }

                return new byte[]{10, indexBytes[0], 0};
            default:
                return null;
        }
    }

    // Packs the control type (bits 0-2) and three scene ids (from bits 3, 10 and 17) into three bytes.
    private static byte[] encodeSceneBytes(int ctrType, int sId1, int sId2, int sId3) {
        LogHelper.logInfo("type-" + ctrType + "-sId1-" + sId1 + "-sId2-" + sId2 + "-sId3-" + sId3);
        // Each scene id gets seven bits. Example: control type 4 with ids 1, 2 and 3 gives 4 | 8 |
        // 0x800 | 0x60000 = 0x6080C, so the bytes are {0x0C, 0x08, 0x06}.
        int sceneBytes = ctrType | (sId1 << 3 | (sId2 << 10 | (sId3 << 17 | 0)));
        byte b0 = (byte)(sceneBytes & 255);
        LogHelper.logInfo("" + b0);
        byte b1 = (byte)(sceneBytes >> 8 & 255);
        LogHelper.logInfo("" + b1);
        byte b2 = (byte)(sceneBytes >> 16 & 255);
        LogHelper.logInfo("" + b2);
        return new byte[]{b0, b1, b2};
    }

    /**
     * Returns at once, while a new thread sleeps delayMs and then requests status from address
     * 65535. Any exception on that thread is only logged, such as an interrupt or a negative delay
     * rejected by Thread.sleep.
     */
    public static void requestMotorDataDelayed(final int delayMs) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep((long)delayMs);
                    LogHelper.logInfo("sendCommand requestMotroData");
                    LightCommandBuilder.sendStatusRequest(65535);
                } catch (Exception e) {
                    LogHelper.logInfo("requestMotroData failed");
                }

            }
        })).start();
    }

    /**
     * The command goes out once for each item that RxTimers.countedSequence(1) emits, with opcode
     * byte -8 and payload {3, 2, -1}. The empty onError drops any error from the sequence.
     */
    public static void sendStatusRequest(final int address) {
        Observable<Long> observable = RxTimers.countedSequence(1);
        final byte[] command = new byte[]{(byte)3, (byte)2, (byte)(-1)};
        observable.subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte)-8, address, command);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public static void sendBroadcastStatusRequest() {
        Observable<Long> observable = RxTimers.countedSequence(1);
        final byte[] command = new byte[]{(byte)2, (byte)(-1)};
        observable.subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte)-8, '\uffff', command);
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
     * Returns 127 when text is not a decimal int. Integer.parseInt throws NumberFormatException
     * for null as well, so null also gives 127, and the packers receive 127 instead of an error.
     */
    public static int parseIntOrDefault(String text) {
        int result = 127;

        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            LogHelper.logWarn("NumberFormatException:字符串不能转化int" + text);
        }

        return result;
    }
}
