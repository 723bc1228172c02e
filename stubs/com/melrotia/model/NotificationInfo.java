// Stand-in for the mesh SDK's notification record: one 20-byte packet a lamp notified, as the decoders read it.
package com.melrotia.model;

public class NotificationInfo {
    /** Opcode the packet carries (data[7]); picks the decoder. */
    public int opcode;
    /** Mesh address of the lamp that sent it. */
    public int src;
    /** The whole packet: [0..2] sequence, [3..4] source, [7] opcode, [8..9] vendor, [10..19] parameters. */
    public byte[] data;
}
