/*
 * Keeps one process-wide table from opcode to decoder. register files each decoder under its own
 * opcode and getDecoder looks it up, both while holding the class lock.
 */
package app.ble.decode;

import android.util.SparseArray;

import com.melrotia.model.NotificationInfo;

public abstract class Decoder<E> {


    private static final SparseArray<Decoder> decoders = new SparseArray<>();

    public static Decoder getDecoder(int opCode) {
        synchronized (Decoder.class) {
            return decoders.get(opCode & 0xFF);
        }
    }

    public static void register(Decoder decoder) {
        synchronized (Decoder.class) {
            // Masking to 0..255 puts the byte (byte) 0xDC and the int 220 under the same key; a
            // second decoder with that opcode replaces the first.
            decoders.put(decoder.getOpCode() & 0xFF, decoder);
        }
    }

    public abstract byte getOpCode();

    public abstract E decode(NotificationInfo notificationInfo);

}
