// Stand-in for the mesh SDK's opcode table: the notification opcodes the app's decoders are registered for.
package app.protocol;

public enum GattOpCode {
    BLE_GATT_OP_CTRL_C1((byte) 0xC1),
    BLE_GATT_OP_CTRL_D4((byte) 0xD4),
    BLE_GATT_OP_CTRL_DC((byte) 0xDC),
    BLE_GATT_OP_CTRL_E9((byte) 0xE9);

    private final byte value;

    GattOpCode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
