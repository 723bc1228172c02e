/*
 * Carries one outgoing command: an opcode byte, a target address, a parameter byte array and
 * whether a response is expected, all readable and replaceable through getters and setters.
 */
package com.melrotia.bluetooth.light.model;

import java.util.Arrays;

/**
 * description: 发送的命令信息
 */
public class SendCommand {
    private byte opcode;
    private int addr;
    private byte[] params;
    private boolean needResponse;

    public SendCommand(byte opcode, int addr, byte[] params, boolean needResponse) {
        this.opcode = opcode;
        this.addr = addr;
        // The array is stored by reference, so later changes the caller makes to that same array
        // show up in this command and in getParams.
        this.params = params;
        this.needResponse = needResponse;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the parameter bytes as signed decimal values, and prints null
        // when no array was given.
        return "SendCommand{" +
                "opcode=" + opcode +
                ", addr=" + addr +
                ", params=" + Arrays.toString(params) +
                ", needResponse=" + needResponse +
                '}';
    }

    public int getAddr() {
        return addr;
    }

    public byte getOpcode() {
        return opcode;
    }

    public byte[] getParams() {
        return params;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }

    public void setOpcode(byte opcode) {
        this.opcode = opcode;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }
}
