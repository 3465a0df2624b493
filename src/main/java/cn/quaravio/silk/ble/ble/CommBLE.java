/*
 * Frames and unframes messages for a BLE link whose packets are at most 20 bytes, using a 6-byte
 * header of command, status, two length bytes, a length checksum and a payload checksum. Sending
 * runs in order: prepareSendData or initJob builds the whole framed buffer on a CommBleJob,
 * sendData starts a 50 ms fixed-rate timer, and the timer task hands 20-byte slices to the
 * callback whenever notifyEnabled is set, then reports completion. Receiving is driven by
 * recvBlePkg, which uses commState to parse the first packet as header plus data and later packets
 * as pure data until the declared length is reached, then verifies the checksum and reports
 * through the callback. Both paths share the commBleJob field, and retCommBLe resets the job and
 * commState and stops the timer.
 */
package cn.quaravio.silk.ble.ble;

import android.content.Context;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Config;
import cn.quaravio.silk.ble.utils.SilkUtil;
import cn.quaravio.silk.ble.utils.Stringutils;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 数据传输包说明
 * BLE通信协议(以下分别称为cmd、sta、lens、LCS、DCS、data)
 * cmd:指令
 * sta：指令状态
 * lens:数据长度
 * LCS：长度校验 lens两个字节的和取反+1
 * DCS：数据校验 data累加和取反+1
 * data：数据内容
 * 包头占用 cmd+sta+lens+LCS+DCS 共6个字节，发送的时候包头和data一起发送。
 * 总包长超过20个字节时分包传输:第一个包包含包头，后面的包只包含数据内容。
 * 第一个数据包发送:发送指令和指令状态及数据校验和长度校验、data
 * 第一个数据包返回:返回的指令及指令状态、数据、数据校验和长度校验
 * 后面的数据包发送和返回:全部是数据内容。
 */
public class CommBLE {
    public final static int CERT_ECC_256_SINGN_SIZE = 64 + 7;
    public final static int CERT_RSA_2048_SIGN_SIZE = 256;
    /**
     * Receive state: IDLE means the next packet is parsed as a first packet with a header; RECV
     * means it is appended as payload to the current job.
     */
    public static final int COMM_STATE_IDLE = -1; // 处于空闲状态时候通信模块状态为无效
    public static final int COMM_STATE_SEND = 1;
    public static final int COMM_STATE_WAIT = 2;
    public static final int COMM_STATE_RECV = 3;
    public final static int BLE_CMD_REQ_GET_CERT = 0xc0;    // 获取证书列表
    public final static int BLE_CMD_REQ_BOND_RESULT = 0xc2;    // 绑定结果
    public final static int BLE_CMD_REQ_GET_SIGN_WITH_CONFIRM = 0xc4;    // 发送需要确认指令的签名
    public final static int BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM = 0xc6;  // 获取发送无需确认指令的签名
    public final static int BLE_CMD_REQ_UNLOCK = 0xca;    // 开关锁
    public static final int BLE_CMD_USER_KEY_ID_REQ = 0xad;
    public static final int BLE_CMD_USER_KEY_ID_RET = 0xae;

    /**
     * Result codes of the receive methods, also passed to onRecvError; from bleRecFirstPkg or
     * bleRecNextPkg RET_SUCCESS means more packets are expected, while RET_RECV_COMPLETED_SUCCESS
     * means the payload is complete and its checksum matched.
     */
    public final int RET_SUCCESS = 0;
    public final int RET_FAIL = 1;
    public final int ERR_COMM_BLE_RX_INVALID_LCS = 2;
    public final int ERR_COMM_BLE_RX_LEN_TOO_LONG = 3;
    public final int RET_RECV_COMPLETED_SUCCESS = 4;
    public final int ERR_COMM_BLE_RX_INVALID_DCS = 5;

    private static final int ERR_COMM_STATE_INVALID = 1;

    private static final int RECV_TIME_OUT = 1000;
    private static final String TAG = "CommBLE";

    /**
     * Gate checked by the timer task: a packet is written only while this is true. It is cleared
     * before each write and set again only after a successful non-final write, so the first
     * packet, and any retry after a rejected write, waits until it is set from outside.
     */
    public boolean notifyEnabled; // 发送包状态
    /**
     * Index of the next packet to send; reset to 0 once all pkgTotal packets have gone.
     */
    public int notifyIndex;
    /**
     * The task and its Timer are created together by sendData and released together by retCommBLe;
     * while they are non-null a new sendData call does nothing.
     */
    public CommBLETimerTask commBLETimerTask;
    public Timer timerTask;
    public String bondLockSn;
    public CommBLECallback mCommBLECB;
    public String certId;
    public static int BLE_DELAY_TIME = 20;

    public int commState = COMM_STATE_IDLE;
    private CommBleJob commBleJob;
    public Context context;

    public CommBLE(Context context, CommBLECallback bleCallback) {
        this.context = context;
        setCommBleCallBack(bleCallback);
    }

    public CommBLE(Context context) {
        this.context = context;
    }

    /**
     * Entry point for each incoming packet. In IDLE a fresh job is created and the packet parsed
     * as a first packet: a complete single-packet message is delivered at once, a partial one
     * moves to RECV, and an error is reported while staying IDLE. In RECV each packet is appended;
     * completion is delivered with commState already reset by checkOutDcs, and an overflow or
     * checksum error returns to IDLE. Example: a 40-byte payload arriving as 20, 20 and 6 bytes
     * holds 14, 34 and 40 payload bytes after each call.
     */
    public void recvBlePkg(byte[] dataBuff, int currentRecvLens) {

        if (commState == COMM_STATE_IDLE) {
            commBleJob = new CommBleJob();
            int ret = bleRecFirstPkg(dataBuff, currentRecvLens);

            if (ret == RET_RECV_COMPLETED_SUCCESS) {
                commState = -1;
                mCommBLECB.onRecvCompleted(commBleJob.cmd, commBleJob.dataBuff);
            } else if (ret == RET_SUCCESS) {
                commState = COMM_STATE_RECV;
            } else {
                mCommBLECB.onRecvError(commBleJob.cmd, ret);
            }
        } else if (commState == COMM_STATE_RECV) {
            int ret = bleRecNextPkg(dataBuff, currentRecvLens);
            AppLog.LOG_I(TAG, "下一个包：" + currentRecvLens);
            if (ret == RET_RECV_COMPLETED_SUCCESS) {
                // 完成传输
                mCommBLECB.onRecvCompleted(commBleJob.cmd, commBleJob.dataBuff);
            } else if (ret == ERR_COMM_BLE_RX_INVALID_DCS || ret == ERR_COMM_BLE_RX_LEN_TOO_LONG) {
                commState = COMM_STATE_IDLE;
                mCommBLECB.onRecvError(commBleJob.cmd, ret);
            }
        }
    }

    /**
     * 第一次接收数据
     *
     * @param dataBuf          第一次包数据
     * @param currentRecvLens 此次接收到数据的长度
     * @return 0 成功
     */
    public int bleRecFirstPkg(byte[] dataBuf, int currentRecvLens) {
        // A first packet needs the full 6-byte header; shorter input, or a length beyond the
        // array, fails before anything is read.
        if (dataBuf == null || currentRecvLens < 6 || currentRecvLens > dataBuf.length) {
            return RET_FAIL;
        }
        commBleJob.cmd = SilkUtil.Byte2Int(dataBuf[0]); // 确定返回的命令
        byte[] bytData = new byte[2];
        // Status byte of the reply; for multi-packet messages it is kept on the job and applied
        // once the payload is complete.
        int retCode = SilkUtil.Byte2Int(dataBuf[1]);
        if (MainApplication.getInstance().DEBUG) {
            AppLog.LOG_I(TAG, "返回指令结果值：" + retCode);
        }
        System.arraycopy(dataBuf, 2, bytData, 0, 2);
        commBleJob.dataLens = SilkUtil
                .Byte2Int(bytData);// 取出数据长度
        if (MainApplication.getInstance().DEBUG) {
            AppLog.LOG_I(TAG, "数据长度：" + commBleJob.dataLens);
        }
        // pkgLens counts the 6 header bytes; above 20 the message spans several packets.
        commBleJob.pkgLens = commBleJob.dataLens + 6;
        // 长度校验
        if (((dataBuf[2] + dataBuf[3] + dataBuf[4]) & 0x00ff) != 0) {
            return ERR_COMM_BLE_RX_INVALID_LCS;
        }
        commBleJob.dcs = dataBuf[5]; // 保存尾包校验值
        if (commBleJob.dataLens < 0) {
            return ERR_COMM_BLE_RX_LEN_TOO_LONG;
        }

        // 重新组成接收包数据
        byte[] buff = new byte[commBleJob.dataLens];
        // 包长>20 说明包数据需要分包传输
        if (commBleJob.pkgLens <= 20) {
            commBleJob.isOnePkg = true;
            // Guards the copy below: the declared payload must fit in the array after the 6-byte
            // header.
            if (commBleJob.dataLens > dataBuf.length - 6) {
                return ERR_COMM_BLE_RX_LEN_TOO_LONG;
            }
            System.arraycopy(dataBuf, 6, buff, 0, commBleJob.dataLens);
            commBleJob.dataBuff = buff;
            commBleJob.dataProcessed += commBleJob.dataLens;
            // Verifies the checksum over the payload now stored in commBleJob.dataBuff; on a match
            // checkOutDcs also resets commState to IDLE.
            int result = checkOutDcs(dataBuf, currentRecvLens, commBleJob.dcs);
            errorDataRetCod(buff,retCode,commBleJob.cmd);
            if (result == 0) {
                return RET_RECV_COMPLETED_SUCCESS;
            } else {
                return ERR_COMM_BLE_RX_INVALID_DCS;
            }
        } else {// 多包传输
            commBleJob.isOnePkg = false;
            // The first packet must not carry more payload than the header declares; the rest of
            // buff is filled by later packets.
            if (currentRecvLens - 6 > commBleJob.dataLens) {
                return ERR_COMM_BLE_RX_LEN_TOO_LONG;
            }
            System.arraycopy(dataBuf, 6, buff, 0, currentRecvLens - 6);
            commBleJob.dataBuff = buff;
            commBleJob.dataProcessed += currentRecvLens - 6;
            commBleJob.retCode = retCode;
            return RET_SUCCESS;
        }
    }

    /**
     * Runs only once the whole payload is assembled, so the callback receives the substituted
     * bytes; payloads shorter than 2 bytes are left unchanged.
     */
    private void errorDataRetCod(byte[] buff,int retCode,int cmd){
        if (cmd == 30 && retCode != 0 && buff.length >= 2){
            // 返回码出错时，数据前两个字节替换为错误码106
            System.arraycopy(SilkUtil.Int2Bytes(106, 2), 0, buff, 0, 2);
        }
    }

    /**
     * 接收下一个业务数据包：业务数据包通常大于一个包
     *
     * @param dataBuf         接收到的数据
     * @param currentRecvLens 当前数据长度
     * @return 0 成功
     */
    public int bleRecNextPkg(byte[] dataBuf, int currentRecvLens) {

        // Rejects a packet that would overflow the buffer sized from the first packet's declared
        // length, so stored data never exceeds dataLens.
        if (dataBuf == null || commBleJob.dataBuff == null || currentRecvLens < 0
                || currentRecvLens > dataBuf.length
                || currentRecvLens > commBleJob.dataBuff.length - commBleJob.dataProcessed) {
            return ERR_COMM_BLE_RX_LEN_TOO_LONG;
        }
        // The final packet is the one that brings the stored count exactly to dataLens; only then
        // is the checksum checked, over the whole payload.
        if ((commBleJob.dataLens) == (commBleJob.dataProcessed + currentRecvLens)) {
            System.arraycopy(dataBuf, 0, commBleJob.dataBuff, commBleJob.dataProcessed, currentRecvLens);
            int result = checkOutDcs(dataBuf, currentRecvLens, commBleJob.dcs);
            errorDataRetCod(commBleJob.dataBuff, commBleJob.retCode, commBleJob.cmd);
            if (result == 0) {
                return RET_RECV_COMPLETED_SUCCESS;
            } else {
                return ERR_COMM_BLE_RX_INVALID_DCS;
            }
        } else {
            if (MainApplication.getInstance().DEBUG) {
                AppLog.LOG_I(TAG, "接收字节数：" + commBleJob.dataBuff.length);
            }
            // Partial packet: append at the current offset and advance it, with no checksum yet.
            System.arraycopy(dataBuf, 0, commBleJob.dataBuff, commBleJob.dataProcessed, currentRecvLens);
            commBleJob.dataProcessed += currentRecvLens;
            return RET_SUCCESS;
        }
    }

    /**
     * 数据校验
     *
     * @return 0 为校验成功
     */
    public int checkOutDcs(byte[] dataBuf, int currentRecvLens,
                           byte dcs) {
        // Sums the payload bytes held on the job plus the received DCS, wrapping in a byte; the
        // two's-complement negation is zero exactly when that sum is 0 modulo 256. Example:
        // payload 0x01, 0x02 with DCS 0xFD gives 3 + (-3) = 0.
        byte calcDcs = 0;
        for (int i = 0; i < commBleJob.dataLens; i++) {
            calcDcs += commBleJob.dataBuff[i];
        }
        calcDcs += dcs;
        calcDcs = (byte) (~calcDcs + 1);
        if ((byte) calcDcs == 0) {
            // A match also ends the receive: commState returns to IDLE before recvBlePkg delivers
            // the result.
            commState = -1;
            return RET_SUCCESS;
        } else {
            return ERR_COMM_BLE_RX_INVALID_DCS;
        }
    }

    public void prepareSendData(int cmd, byte[] data) {
        // The certificate id is read per user from stored config as a hex string and converted to
        // bytes before the job is built; onPrepareSendCompleted fires synchronously once the frame
        // is ready.
        certId = Config.getUserInfoStringValue("phone_unlock_cert_id_" + Config.getUserInfoStringValue("user_unique_id"));// 证书id
        byte[] bytCertId = Stringutils.hex2Byte(certId);
        initJob(cmd, data, bytCertId);
        mCommBLECB.onPrepareSendCompleted(commBleJob.cmd);
    }

    public void sendData() {
        // Requires a job from initJob, since the new task captures the current commBleJob when
        // constructed. The timer fires every 50 ms after a 50 ms delay; sendTime holds the start
        // time until the task turns it into an elapsed duration.
        if (timerTask == null && commBLETimerTask == null) {

            timerTask = new Timer();
            commBLETimerTask = new CommBLETimerTask();
            timerTask.scheduleAtFixedRate(commBLETimerTask, 50L, 50L);
            commBleJob.sendTime = System.currentTimeMillis();
        }
    }

    /**
     * 组一个蓝牙发送任务信息
     *
     * @param cmd    发送指令数据
     * @param data   附带数据
     * @param bytUid 证书id
     */
    public void initJob(int cmd, byte[] data, byte[] bytUid) {

        // Builds the complete frame in one buffer: cmd, status 0, length low byte then high byte,
        // LCS, DCS, then data; data must be non-null. Example: 300 data bytes give length bytes
        // 0x2C, 0x01, LCS 0xD3, pkgLens 306, pkgTotal 16 and a 6-byte tail packet.
        commBleJob = new CommBleJob();
        // 指令
        byte[] bytCmd = new byte[1];
        bytCmd[0] = SilkUtil.Int2Byte(cmd);
        // 指令状态 请求都为 0
        byte[] bytStu = new byte[1];
        bytStu[0] = SilkUtil.Int2Byte(0);
        byte[] bytLen = new byte[2];

        bytLen[0] = (byte) (data.length & 0xff);
        bytLen[1] = (byte) ((data.length & 0xff00) >> 8);

        byte[] bytLcs = new byte[1];
        // LCS
        byte dcs = 0;
        // LCS is the two's-complement negation of the byte sum of the two length bytes, so the
        // receiver's sum of length bytes plus LCS is 0.
        dcs = (byte) (dcs + bytLen[0] + bytLen[1]);
        dcs = (byte) (~dcs + 1);
        bytLcs[0] = dcs;
        //DCS
        dcs = 0;
        // DCS is the negated byte sum of all data bytes, the same rule checkOutDcs checks on
        // receive.
        for (byte aByte : data) {
            dcs = (byte) (dcs + aByte);
        }
        dcs = (byte) (~dcs + 1);
        byte[] bytDcs = new byte[1];
        bytDcs[0] = dcs; // 校验值
        if (MainApplication.getInstance().DEBUG) {
            AppLog.LOG_I(TAG, "尾包dcs:" + dcs);
        }
        commBleJob.pkgLens = data.length + 6; // 总包大小
        byte[] sendData = new byte[commBleJob.pkgLens];
        System.arraycopy(bytCmd, 0, sendData, 0, 1);// 首包数据考备
        System.arraycopy(bytStu, 0, sendData, 1, 1);
        System.arraycopy(bytLen, 0, sendData, 2, 2);
        System.arraycopy(bytLcs, 0, sendData, 4, 1);
        System.arraycopy(bytDcs, 0, sendData, 5, 1);
        System.arraycopy(data, 0, sendData, 6, data.length);
        commBleJob.packBuffer = sendData;
        // Ceiling division of the frame into 20-byte packets.
        commBleJob.pkgTotal = commBleJob.pkgLens / 20; // 获取发送总包数
        if (commBleJob.pkgLens % 20 != 0) {
            commBleJob.pkgTotal += 1; // 确定总功有包数
        }

        // 发送的数据包大于1个，说明要做分包发送处理
        if (commBleJob.pkgLens > 20) {
            commBleJob.isOnePkg = false;
            // Only the last packet can be short; it holds whatever remains after the full 20-byte
            // packets.
            commBleJob.tailPkgLen = commBleJob.pkgLens - (commBleJob.pkgTotal - 1) * 20;

            commBleJob.subTailSinglePkg = new byte[commBleJob.tailPkgLen];
            commBleJob.subCommSinglePkg = new byte[commBleJob.singlePkgLen];
        } else {// 一个包就行所有数据
            commBleJob.isOnePkg = true;
            // Single packet: the whole frame is the tail packet and tailPkgLen stays 0, so the
            // timer's tail copy moves no bytes and sends the frame as is.
            commBleJob.subTailSinglePkg = sendData;
        }
    }

    /**
     * 发送完所有包后，通信模块复位
     */
    public void retCommBLe() {
        // Must run after a send finishes: the completed task is cancelled, but the Timer fields
        // stay set and block the next sendData until they are cleared here.
        commState = COMM_STATE_IDLE;
        if (commBleJob != null) {
            commBleJob.restJob();
            commBleJob = null;
        }
        if (timerTask == null && commBLETimerTask == null) {
            return;
        }
        commBLETimerTask.cancel();
        timerTask.cancel();
        commBLETimerTask = null;
        timerTask = null;
    }


    // 蓝牙任务包处理信息
    class CommBleJob {
        int cmd = 0;// 当前在处理的指令;
        int pkgLens = 0; // 总包大小
        int dataLens = 0; // 业务数据大小 = 所有数据减去头部6个字节
        /**
         * Receive: payload bytes stored so far. Send: offset in packBuffer of the next 20-byte
         * slice.
         */
        int dataProcessed;
        final int singlePkgLen = 20; // 单个包大小
        int pkgTotal = 0; // 总包数
        int tailPkgLen = 0;

        byte[] packBuffer;
        boolean isOnePkg = false;

        long sendTime = 0;
        int uidLen;
        /**
         * Expected payload checksum, taken from header byte 5 of the first received packet.
         */
        byte dcs = 0;
        /**
         * Status byte of a multi-packet reply, held until the payload is complete.
         */
        int retCode = 0;
        byte[] dataBuff;

        byte[] dataHeader; // 数据头
        byte[] bytUid; // uid

        byte[] subCommSinglePkg;
        byte[] subTailSinglePkg;

        /**
         * Called by retCommBLe before the job reference is dropped.
         */
        public void restJob(){
            cmd = 0;
            dataProcessed = 0;
            pkgLens = 0;
            dataLens = 0;
            pkgTotal = 0;
            tailPkgLen = 0;
            isOnePkg = false;
            dataBuff = null;
            sendTime = 0;
            uidLen = 0;
            bytUid = null;
            dataHeader = null;
            packBuffer = null;
            subCommSinglePkg = null;
            subTailSinglePkg = null;
        }

        /**
         * 包头构成
         */
        public byte[] pkgHeader(int arg) {
            // Length low byte, high byte, then LCS computed as in initJob; e.g. arg 300 gives
            // 0x2C, 0x01, 0xD3.
            byte[] bytLen = new byte[3];
            bytLen[0] = (byte) (arg & 0xff);
            bytLen[1] = (byte) ((arg & 0xff00) >> 8);
            //LCS
            bytLen[2] = (byte) (~((bytLen[0] + bytLen[1])) + 1 & 0xff);
            return bytLen;
        }

        /**
         * 发送数据拼凑的包头为：指令+状态码+数据大小+uid与data的总大小
         *
         * @param cmd    指令
         * @param state  状态码
         * @param dlen   数据大小
         * @param uidLen data大小
         * @param id     uid
         */
        public byte[] sendDataHeader(int cmd, int state, int dlen, int uidLen, byte[] id) {
            // Six bytes: cmd, state, dlen low byte first, then uidLen plus id.length low byte
            // first; the job also records id, its length and cmd.
            dataHeader = new byte[6];
            dataHeader[0] = (byte) SilkUtil.Int2Byte(cmd);
            dataHeader[1] = (byte) SilkUtil.Int2Byte(state);
            dataHeader[2] = (byte) (dlen & 0xff);
            dataHeader[3] = (byte) ((dlen & 0xff00) >> 8);
            dataHeader[4] = (byte) ((uidLen + id.length) & 0xff);
            dataHeader[5] = (byte) (((uidLen + id.length) & 0xff00) >> 8);

            this.uidLen = id.length;
            this.bytUid = id;
            this.cmd = cmd;
            return dataHeader;
        }

        /**
         * 接收到数据后构成包头+数据：tail在前，head在后
         */
        public byte[] recvDataHeader(byte[] head, byte[] tail) {
            byte[] result = new byte[head.length + tail.length];
            System.arraycopy(tail, 0, result, 0, tail.length);
            System.arraycopy(head, 0, result, tail.length, head.length);
            dataHeader = result;
            return dataHeader;
        }

        /**
         * 数据：包头+密文
         */
        public byte[] getData(byte[] header, byte[] crypt, String uid) {
            // The uid is parsed from hex and stored on the job along with its length.
            byte[] bytUid = Stringutils.hex2Byte(uid);
            this.bytUid = bytUid;
            this.uidLen = bytUid.length;

            byte[] data = new byte[header.length + bytUid.length + crypt.length];
            System.arraycopy(header, 0, data, 0, header.length);
            System.arraycopy(crypt, 0, data, header.length, crypt.length);
            return data;
        }
    }

    // 通信模块相关回调
    public interface CommBLECallback {
        // 每发送一个蓝牙包后回调
        boolean onSendSinglePkg(byte[] tem);
        // 发送完成
        void onSendCompleted(int cmd, int pkgNumber, int pkgLen, long time);

        /**
         * Called by prepareSendData once the frame for cmd is built.
         */
        void onPrepareSendCompleted(int cmd);

        // 接收完成
        void onRecvCompleted(int cmd, byte[] result);

        // 接收出错
        void onRecvError(int cmd, int result);

    }

    /**
     * Writes one packet per timer tick while notifyEnabled is set; it keeps its own reference to
     * the job captured at construction, so a later initJob does not change what this task sends.
     */
    private class CommBLETimerTask extends TimerTask {
        private final CommBleJob commBleJob = CommBLE.this.commBleJob;

        @Override
        public void run() {
            try {
                // All packets sent: report cmd, packet count, frame length and elapsed
                // milliseconds, and cancel this task; the Timer itself is stopped only by
                // retCommBLe.
                if (notifyIndex >= commBleJob.pkgTotal) {
                    notifyEnabled = false;
                    notifyIndex = 0;
                    cancel();
                    commBleJob.sendTime = System.currentTimeMillis() - commBleJob.sendTime;
                    mCommBLECB.onSendCompleted(commBleJob.cmd, commBleJob.pkgTotal, commBleJob.pkgLens, commBleJob.sendTime);
                    return;
                }
                // A rejected write, where the callback returns false, leaves notifyIndex unchanged
                // and notifyEnabled false, so the same packet is retried only after notifyEnabled
                // is set again.
                if (notifyEnabled) {
                    notifyEnabled = false;
                    // 最后一个数据包，大小为tailPkgLen
                    if (notifyIndex == (commBleJob.pkgTotal - 1)) {
                        // 拷贝最后的余下数据
                        System.arraycopy(commBleJob.packBuffer, commBleJob.pkgLens - commBleJob.tailPkgLen, commBleJob.subTailSinglePkg, 0, commBleJob.tailPkgLen);
                        if (mCommBLECB.onSendSinglePkg(commBleJob.subTailSinglePkg)) {

                            AppLog.LOG_I(TAG, "发送第：" + notifyIndex + "个包，大小 ：" + commBleJob.tailPkgLen + "内容：" + Stringutils.byte2Hex(commBleJob.subTailSinglePkg));
                            notifyIndex++;
                        } else {
                            AppLog.LOG_I(TAG, "写入蓝牙队列失败...");
                        }
                    } else {// 将origin的数据进行20个字节的拷贝。
                        System.arraycopy(commBleJob.packBuffer, commBleJob.dataProcessed, commBleJob.subCommSinglePkg, 0, commBleJob.singlePkgLen);

                        if (mCommBLECB.onSendSinglePkg(commBleJob.subCommSinglePkg)) {
                            AppLog.LOG_I(TAG, "发送第：" + notifyIndex + "个包，大小 ：" + commBleJob.singlePkgLen + "内容：" + Stringutils.byte2Hex(commBleJob.subCommSinglePkg));
                            // origin增加20个字节，继续取下面的数据。
                            commBleJob.dataProcessed = notifyIndex * commBleJob.singlePkgLen + commBleJob.singlePkgLen;
                            notifyIndex++;
                            // Re-arms the gate so the next tick sends the next slice without
                            // outside help; after the tail packet the next tick completes
                            // regardless of the gate.
                            notifyEnabled = true;
                        } else {
                            AppLog.LOG_I(TAG, "写入蓝牙队列失败...");
                        }
                    }
                }
            } catch (Exception ex) {
                // Catching here keeps an exception from ending the Timer's thread.
                ex.printStackTrace();
                AppLog.LOG_I(TAG, "写入蓝牙队列失败...");
            }
        }
    }

    /**
     * Every receive and send path reports through this callback, so it must be set first; the
     * one-argument constructor leaves it null.
     */
    public void setCommBleCallBack(CommBLECallback bLECb) {
        mCommBLECB = bLECb;
    }
}
