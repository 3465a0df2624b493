package cn.quaravio.silk.morroway.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.quaravio.silk.morroway.bluetooth.CommonBLE;

import org.junit.Test;

import java.util.Arrays;

/**
 * The frame: 5A A5, length (checksum + command + payload), checksum (command + payload bytes,
 * unsigned), command, payload; numbers low byte first. BleData builds and checks it, CommonBLE
 * rebuilds it from the chunks a lock notifies.
 */
public class BleDataTest {

    @Test
    public void frameCarriesLengthChecksumCommandAndPayload() {
        byte[] frame = BleData.prepareNormalSendData((byte) 0x21, new byte[] {1, 2, (byte) 0xF0});
        // 0x21 + 1 + 2 + 0xF0 = 0x114
        assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, 6, 0, 0x14, 0x01, 0x21, 1, 2, (byte) 0xF0}, frame);
        assertTrue(BleData.checkDataComplete(frame));

        // A command from 0x80 on (the ACKs) counts as unsigned, as the lock checks it.
        byte[] ack = BleData.prepareNormalSendData((byte) 0xA1, new byte[] {1});
        assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, 4, 0, (byte) 0xA2, 0, (byte) 0xA1, 1}, ack);
        assertTrue(BleData.checkDataComplete(ack));
    }

    @Test
    public void checkDataCompleteRejectsBrokenFrames() {
        byte[] frame = BleData.prepareNormalSendData((byte) 0x22, new byte[] {9, 8, 7});

        byte[] badHead = frame.clone();
        badHead[1] = 0x5A;
        assertFalse(BleData.checkDataComplete(badHead));
        assertFalse(BleData.checkDataComplete(Arrays.copyOf(frame, frame.length - 1)));
        byte[] badSum = frame.clone();
        badSum[8]++;
        assertFalse(BleData.checkDataComplete(badSum));
        assertFalse(BleData.checkDataComplete(new byte[0]));
    }

    @Test
    public void commonBleRebuildsAFrameSentInChunks() {
        byte[] payload = new byte[20];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (0xE0 + i);
        }
        byte[] frame = BleData.prepareNormalSendData((byte) 0x91, payload);
        Received received = new Received();
        CommonBLE commonBle = new CommonBLE(received);

        commonBle.recvBlePkg(Arrays.copyOfRange(frame, 0, 20));
        assertNull(received.data);
        commonBle.recvBlePkg(Arrays.copyOfRange(frame, 20, frame.length));
        assertEquals(0x91, received.cmd);
        assertArrayEquals(payload, received.data);

        // The same frame with a payload byte changed in the second chunk fails the checksum.
        commonBle.retCommBLe();
        received = new Received();
        commonBle.setCommBleCallBack(received);
        byte[] second = Arrays.copyOfRange(frame, 20, frame.length);
        second[3]++;
        commonBle.recvBlePkg(Arrays.copyOfRange(frame, 0, 20));
        commonBle.recvBlePkg(second);
        assertNull(received.data);
        assertTrue(received.error);
    }

    private static class Received implements CommonBLE.CommBLECallback {
        int cmd;
        byte[] data;
        boolean error;

        @Override public void onRecvCompleted(int cmd, byte[] data) {
            this.cmd = cmd;
            this.data = data;
        }

        @Override public void onRecvError(byte[] data) {
            error = true;
        }
    }
}
