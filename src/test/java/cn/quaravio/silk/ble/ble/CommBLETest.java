/*
 * Sends a frame through one CommBLE's sending path and records the packets it hands to the
 * callback. It then feeds those packets to a fresh CommBLE's receiving path to check that they
 * reassemble. Recorder plays the callback owner: when preparation completes, it marks
 * notifications enabled and then calls sendData. A latch lets the test wait until sending
 * finishes. A corrupted tail checks the data checksum, and a good frame after it checks that the
 * receiver recovers.
 */
package cn.quaravio.silk.ble.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommBLETest {

    /** What the callbacks saw. */
    private static class Recorder implements CommBLE.CommBLECallback {
        /**
         * Each packet is cloned, so the recorded bytes stay as they were when handed over,
         * whatever the sender later does with its array.
         */
        final List<byte[]> packets = new ArrayList<>();
        /**
         * Counted down once by onSendCompleted; send waits on it for up to five seconds.
         */
        final CountDownLatch sent = new CountDownLatch(1);
        CommBLE comm;
        /**
         * cmd and error both start at -1, so a test can tell that no callback has set them.
         */
        int cmd = -1;
        byte[] received;
        int error = -1;

        @Override
        public boolean onSendSinglePkg(byte[] tem) {
            packets.add(tem.clone());
            return true;
        }

        @Override
        public void onSendCompleted(int cmd, int pkgNumber, int pkgLen, long time) {
            sent.countDown();
        }

        @Override
        public void onPrepareSendCompleted(int cmd) {
            // As BluetoothService does.
            comm.notifyEnabled = true;
            // Sending is started from this callback, and notifyEnabled is set first, in the same
            // order a real owner follows.
            comm.sendData();
        }

        @Override
        public void onRecvCompleted(int cmd, byte[] result) {
            this.cmd = cmd;
            received = result;
        }

        @Override
        public void onRecvError(int cmd, int result) {
            this.cmd = cmd;
            error = result;
        }
    }

    /**
     * Uses a new CommBLE on each call, so no half-read frame from an earlier receive carries over.
     * Packets are fed in list order at their full length.
     */
    private static Recorder receive(List<byte[]> packets) {
        Recorder recorder = new Recorder();
        CommBLE comm = new CommBLE(RuntimeEnvironment.getApplication(), recorder);
        for (byte[] packet : packets) {
            comm.recvBlePkg(packet, packet.length);
        }
        return recorder;
    }

    /**
     * The Recorder holds its own CommBLE so that onPrepareSendCompleted can start sendData.
     * retCommBLe is called only after the latch shows sending completed.
     */
    private static Recorder send(byte[] data) throws InterruptedException {
        Recorder sender = new Recorder();
        sender.comm = new CommBLE(RuntimeEnvironment.getApplication(), sender);
        sender.comm.prepareSendData(CommBLE.BLE_CMD_REQ_GET_SIGN_WITH_CONFIRM, data);
        assertTrue(sender.sent.await(5, TimeUnit.SECONDS));
        sender.comm.retCommBLe();
        return sender;
    }

    @Test
    public void cutsAFrameInto20BytePacketsAndReassemblesIt() throws Exception {
        byte[] data = new byte[30];
        for (int i = 0; i < data.length; i++) {
            // Values run 0x80, 0x83 ... 0xD7, so every byte has its high bit set and sign handling
            // of bytes is exercised.
            data[i] = (byte) (0x80 + i * 3);
        }
        Recorder sender = send(data);

        // 6 header bytes + 30 data bytes: a full packet of 20 and a tail of 16.
        assertEquals(2, sender.packets.size());
        assertEquals(20, sender.packets.get(0).length);
        assertEquals(16, sender.packets.get(1).length);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] packet : sender.packets) {
            frame.write(packet);
        }
        byte[] bytes = frame.toByteArray();
        // The frame starts with command 0xc4, and the data length sits low byte first: 30 then 0.
        assertEquals((byte) 0xc4, bytes[0]);
        assertEquals(30, bytes[2]);
        assertEquals(0, bytes[3]);
        // Bytes 2 to 4 sum to 0 modulo 256: 30 + 0 + bytes[4] wraps to 0, so bytes[4] here is 226,
        // which is -30 as a signed byte.
        assertEquals(0, (byte) (bytes[2] + bytes[3] + bytes[4]));

        Recorder receiver = receive(sender.packets);
        assertEquals(-1, receiver.error);
        // The receiver reports the command as an unsigned int, 0xc4 = 196, not as the signed byte
        // -60.
        assertEquals(0xc4, receiver.cmd);
        assertArrayEquals(data, receiver.received);

        // One data byte changed in flight: the data checksum no longer adds up.
        List<byte[]> corrupted = new ArrayList<>(sender.packets);
        byte[] tail = corrupted.get(1).clone();
        // The tail covers frame bytes 20 to 35, so tail[5] is frame byte 25, which is data byte
        // 19. Only the data changes; the header stays valid.
        tail[5]++;
        corrupted.set(1, tail);
        Recorder refused = receive(corrupted);
        assertNull(refused.received);
        assertEquals(sender.comm.ERR_COMM_BLE_RX_INVALID_DCS, refused.error);
        // The frame after the refused one is taken as a new frame.
        List<byte[]> next = new ArrayList<>(corrupted);
        // A fresh 4-byte frame is appended behind the refused one in the same stream of packets.
        next.addAll(send(new byte[]{1, 2, 3, 4}).packets);
        // Its data comes out intact, so the receiver has dropped the state of the refused frame.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, receive(next).received);
    }
}
