/*
 * Reassembles a framed message that may arrive over BLE in several chunks and verifies its
 * additive checksum. recvBlePkg drives it: when idle it starts a CommBleJob and parses the header
 * via bleRecFirstPkg, otherwise it appends via bleRecNextPkg, and both end in checkOutDcs. Results
 * go to the CommBLECallback. State lives only in commState and commBleJob, so a frame's chunks
 * must arrive in order, and retCommBLe must run before the next frame.
 */
package cn.quaravio.silk.morroway.bluetooth;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.morroway.utils.ArrayUtils;

public class CommonBLE {

    public static int BLE_DELAY_TIME = 20;
    private static final String TAG = "CommonBLE";

    public static final int COMM_STATE_IDLE = -1;
    public static final int COMM_STATE_SEND = 1;
    public static final int COMM_STATE_WAIT = 2;
    public static final int COMM_STATE_RECV = 3;

    /**
     * Within this class only recvBlePkg sets COMM_STATE_RECV and only retCommBLe restores idle;
     * SEND and WAIT are never assigned here.
     */
    public int commState = COMM_STATE_IDLE;

    /**
     * Every failure the parse methods detect is returned as ERR_COMM_BLE_RX_INVALID_DCS, not just
     * checksum mismatches.
     */
    public final int RET_SUCCESS = 0;
    public final int RET_FAIL = 1;
    public final int ERR_COMM_BLE_RX_INVALID_LCS = 2;
    public final int ERR_COMM_BLE_RX_LEN_TOO_LONG = 3;
    public final int RET_RECV_COMPLETED_SUCCESS = 4;
    public final int ERR_COMM_BLE_RX_INVALID_DCS = 5;

    public CommBLECallback mCommBLECB;
    private CommBleJob commBleJob;


    public interface CommBLECallback {

        void onRecvCompleted(int cmd, byte[] data);

        void onRecvError(byte[] data);
    }


    public CommonBLE(CommBLECallback cb) {
        setCommBleCallBack(cb);
    }


    public void setCommBleCallBack(CommBLECallback cb) {
        mCommBLECB = cb;
    }

    /**
     * Synchronized so concurrent chunks can't interleave on commBleJob. A frame finished in its
     * first chunk leaves the state idle; one finished in a later chunk stays in COMM_STATE_RECV
     * until retCommBLe. Partial chunks trigger no callback.
     */
    public synchronized void recvBlePkg(byte[] data) {

        switch (commState) {
            case COMM_STATE_IDLE:
                commBleJob = new CommBleJob();
                int recState = bleRecFirstPkg(data);
                if (recState == RET_RECV_COMPLETED_SUCCESS) {
                    mCommBLECB.onRecvCompleted(commBleJob.cmd, commBleJob.dataBuff);
                } else if (recState == RET_SUCCESS) {
                    commState = COMM_STATE_RECV;
                } else {
                    mCommBLECB.onRecvError(data);
                }
                break;
            case COMM_STATE_RECV:
                int nextRecState = bleRecNextPkg(data);
                if (nextRecState == RET_RECV_COMPLETED_SUCCESS) {
                    mCommBLECB.onRecvCompleted(commBleJob.cmd, commBleJob.dataBuff);
                } else if (nextRecState == ERR_COMM_BLE_RX_INVALID_DCS) {
                    mCommBLECB.onRecvError(data);
                }
                break;
        }

    }


    public int bleRecFirstPkg(byte[] data) {
        if (data == null || data.length == 0) {
            AppLog.LOG_E("bleRecFirstPkg data is null！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
        if (data.length < 7) {
            AppLog.LOG_E("bleRecFirstPkg data too short！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
        if (data[0] != (byte) 0x5A || data[1] != (byte) 0xA5) {
            AppLog.LOG_E("bleRecFirstPkg data startWith not 5A、A5！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }

        // 头部(2) + 长度(2) + 校验(2) + 命令码(1) + 数据
        //解析长度
        byte[] lenBytes = new byte[2];
        System.arraycopy(data, 2, lenBytes, 0, 2);
        int dataLength = ArrayUtils.Byte2Int(lenBytes);
        // The length counts the 2 checksum bytes, the command byte and the payload, so 3 means an
        // empty payload and anything less is invalid.
        if (dataLength < 3) {
            AppLog.LOG_E("bleRecFirstPkg invalid dataLength！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
        // This is the same span the length field counts. Example: a 10-byte chunk with length 6
        // gives pkgLens 3, and its payload bytes 7..9 complete the frame; with length 10, pkgLens
        // is 7, 3 bytes are stored, and dataProcessed 3 waits for 4 more.
        int realDataLength = data.length - 4;
        // 得到校验码
        byte[] dsByte = new byte[2];
        System.arraycopy(data, 4, dsByte, 0, 2);
        int dataSunCheck = ArrayUtils.Byte2Int(dsByte);

        commBleJob.pkgLens = dataLength - 3;
        commBleJob.cmd = ArrayUtils.Byte2Int(data[6]);
        commBleJob.dcs = dataSunCheck;
        commBleJob.dataProcessed = data.length - 7;
        // A frame that completes in the first chunk is also checked through checkOutDcs.
        if (dataLength == realDataLength) {
            byte[] realData = new byte[commBleJob.pkgLens];
            System.arraycopy(data, 7, realData, 0, commBleJob.dataProcessed);
            AppLog.LOG_I("bleRecFirstPkg onReceive Complete！");
            commBleJob.dataBuff = realData;
            return checkOutDcs() == RET_SUCCESS ? RET_RECV_COMPLETED_SUCCESS : ERR_COMM_BLE_RX_INVALID_DCS;
        } else if (dataLength > realDataLength) {
            byte[] realData = new byte[commBleJob.pkgLens];
            System.arraycopy(data, 7, realData, 0, commBleJob.dataProcessed);
            AppLog.LOG_I("bleRecFirstPkg onReceive await nextData！");
            commBleJob.dataBuff = realData;
            return RET_SUCCESS;
        } else {
            // The chunk is longer than announced; only pkgLens payload bytes are kept and the rest
            // is dropped.
            byte[] realData = new byte[commBleJob.pkgLens];
            System.arraycopy(data, 7, realData, 0, commBleJob.pkgLens);
            commBleJob.dataBuff = realData;
            AppLog.LOG_I("bleRecFirstPkg dataLength < realDataLength ！");
            return checkOutDcs() == RET_SUCCESS ? RET_RECV_COMPLETED_SUCCESS : ERR_COMM_BLE_RX_INVALID_DCS;
        }
    }


    /**
     * Chunks that would overrun pkgLens are rejected before copying. Example with pkgLens 7 and
     * dataProcessed 3: 4 bytes complete the frame and go to checkOutDcs, 2 bytes move
     * dataProcessed to 5, and 5 bytes are rejected.
     */
    public int bleRecNextPkg(byte[] data) {
        if (data == null || data.length == 0) {
            AppLog.LOG_E("bleRecNextPkg data is null！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
        if (commBleJob.dataBuff == null
                || commBleJob.dataProcessed + data.length > commBleJob.pkgLens
                || commBleJob.pkgLens > commBleJob.dataBuff.length) {
            AppLog.LOG_E("bleRecNextPkg data exceeds expected length！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
        if (commBleJob.pkgLens == (commBleJob.dataProcessed + data.length)) {
            System.arraycopy(data, 0, commBleJob.dataBuff, commBleJob.dataProcessed, data.length);
            if (checkOutDcs() == RET_SUCCESS) {
                return RET_RECV_COMPLETED_SUCCESS;
            } else {
                return ERR_COMM_BLE_RX_INVALID_DCS;
            }
        } else {
            System.arraycopy(data, 0, commBleJob.dataBuff, commBleJob.dataProcessed, data.length);
            commBleJob.dataProcessed += data.length;
            return RET_SUCCESS;
        }
    }

    /**
     * Adds ArrayUtils.Byte2Int of every payload byte plus cmd and compares the full int with the
     * header value, with no wrap to 16 bits. Example: payload 01 02 03 and command 4 sum to 10, so
     * bytes 4-5 must encode 10.
     */
    public int checkOutDcs() {
        AppLog.LOG_I("checkOutDcs commBleJob.dataBuff - > " + ArrayUtils.bytesToHex(commBleJob.dataBuff));
        int realSunCheck = 0;
        for (int i = 0; i < commBleJob.dataBuff.length; i++) {
            realSunCheck += ArrayUtils.Byte2Int(commBleJob.dataBuff[i]);
            AppLog.LOG_I("checkOutDcs commBleJob.dataBuff[i] - > " + commBleJob.dataBuff[i]);
        }
        AppLog.LOG_I("checkOutDcs realSunCheck- > " + realSunCheck);
        realSunCheck += commBleJob.cmd;
        AppLog.LOG_I("checkOutDcs commBleJob.cmd - > " + commBleJob.cmd);
        AppLog.LOG_I("checkOutDcs commBleJob.dcs - > " + commBleJob.dcs);
        AppLog.LOG_I("checkOutDcs realSunCheck- > " + realSunCheck);
        if (commBleJob.dcs == realSunCheck) {
            return RET_SUCCESS;
        } else {
            AppLog.LOG_E("checkOutDcs data sunCheck error ！");
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
    }

    /**
     * Drops the job and returns to idle so the next chunk is parsed as a frame header.
     */
    public void retCommBLe() {
        this.commState = COMM_STATE_IDLE;
        if (commBleJob != null) {
            commBleJob.restJob();
            commBleJob = null;
        }
    }


    /**
     * Holds per-frame state: cmd and dcs come from the header, pkgLens is the expected payload
     * length that sizes dataBuff, and dataProcessed counts the payload bytes stored so far.
     */
    class CommBleJob {
        int cmd = 0;
        int pkgLens = 0;
        int dcs = 0;
        int dataProcessed;
        byte[] dataBuff;


        public void restJob() {
            cmd = 0;
            dataProcessed = 0;
            pkgLens = 0;
            dataBuff = null;
            dcs = 0;
        }
    }
}
