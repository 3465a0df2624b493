/*
 * Frames each outgoing message as the header 0x5A 0xA5, a two-byte length, a checksum field, the
 * command byte and a payload, and validates incoming frames of the same shape. Short messages go
 * through prepareNormalSendData. A long payload goes out in chunks: initJob stores the payload and
 * command in static fields, computes the chunk count and last-chunk size, and returns a header
 * frame. checkNextPack is then called with increasing indexes to build each chunk frame until it
 * returns null. The transfer state is static and shared by every caller, so a second initJob
 * overwrites a transfer still in progress; reset clears it.
 */
package cn.quaravio.silk.morroway.manager;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.morroway.utils.ArrayUtils;

public class BleData {

    private static final String LOG_TAG = "BleData";
    /**
     * MAX_PACK minus API_HEAD_LENGTH gives the payload bytes carried per chunk, 246 - 10 = 236
     * with the current values.
     */
    public static final int MAX_PACK = 246;
    public static int API_HEAD_LENGTH = 10;
    /**
     * packTotal and endPkgLen are written by initJob and read by checkNextPack to decide which
     * chunk is the last one and how long it is.
     */
    public static int packTotal;
    public static int packNum;
    public static int endPkgLen;

    public static byte packCmd;
    public static byte[] packData;

    /**
     * Clears the chunked-transfer state. This matters for endPkgLen, because initJob only assigns
     * it when packTotal is at least 1, so an empty payload would otherwise keep the old value.
     */
    public static void reset() {
        packCmd = 0;
        packData = null;
        packTotal = 0;
        endPkgLen = 0;
        packNum = 0;
    }


    /**
     * 正常数据组建
     */
    public static byte[] prepareNormalSendData(byte cmd, byte[] data) {
        /** 命令字节 **/
        byte[] preOrder = {cmd};
        // The sum starts with the payload bytes, and the command byte is added afterwards. The
        // checksum therefore covers command plus payload, the same bytes checkDataComplete sums
        // from offset 6.
        int bader = 0;
        //算数据前的发送数据指令字+数据的校验码
        for (int i = 0; i < data.length; i++) {
            bader = bader + ArrayUtils.Byte2Int(data[i]);
        }
        byte[] checkBack = ArrayUtils.Int2Bytes(bader + ArrayUtils.Byte2Int(preOrder[0]), 2);

        // 长度2个字节,包括数据及数据对应校验字的长度和
        byte[] longB = ArrayUtils.Int2Bytes(data.length + 1 + checkBack.length, 2);
        // head
        byte[] head = {(byte) 0x5A, (byte) 0xA5};

        /** 数据包 **/
        byte[] sendData = new byte[head.length + longB.length + checkBack.length + preOrder.length + data.length];
        // For a 3-byte payload with a two-byte checksum, the length field holds 3 + 1 + 2 = 6 and
        // the frame is 2 + 2 + 2 + 1 + 3 = 10 bytes. The length always equals frame size minus 4,
        // which is what checkDataComplete tests.
        System.arraycopy(head, 0, sendData, 0, head.length);// 头拷贝
        System.arraycopy(longB, 0, sendData, head.length, longB.length);// 数据长度
        System.arraycopy(checkBack, 0, sendData, head.length + longB.length, checkBack.length);// 数据校验字
        System.arraycopy(preOrder, 0, sendData, head.length + longB.length + checkBack.length, preOrder.length);// 数据对应指令字
        System.arraycopy(data, 0, sendData, head.length + longB.length + checkBack.length + preOrder.length, data.length);
        return sendData;
    }

    /**
     * 初始化 分包数据
     */
    public static byte[] initJob(byte cmd, byte[] data) {
        packData = data;
        packCmd = cmd;
        // Ceiling division by 236. For 500 bytes: 500 / 236 = 2 with remainder 28, so packTotal =
        // 3 and endPkgLen = 500 - 2 * 236 = 28. For exactly 472 bytes: packTotal = 2 and endPkgLen
        // = 236.
        packTotal = data.length / (MAX_PACK - API_HEAD_LENGTH);
        if (data.length % (MAX_PACK - API_HEAD_LENGTH) != 0)
            packTotal += 1;
        // With empty data packTotal is 0, this branch is skipped, and endPkgLen keeps whatever
        // value it had before.
        if (packTotal >= 1)
            endPkgLen = (data.length - (packTotal - 1) * (MAX_PACK - API_HEAD_LENGTH));
        AppLog.LOG_I("initJob packTotal - > " + packTotal);
        AppLog.LOG_I("initJob endPkgLen - > " + endPkgLen);
        //10位数据
        byte[] headData = new byte[10];
        //CRC字的标识
        headData[0] = 0x00;

        //包序号
        byte[] pack = ArrayUtils.Int2Bytes(0, 2);
        // The header block announces index 0 in bytes 1 and 2, ahead of the total payload length
        // that toLH places from offset 3.
        System.arraycopy(pack, 0, headData, 1, pack.length);

        //数据总长度
        byte[] len = ArrayUtils.toLH(data.length);
        System.arraycopy(len, 0, headData, 3, len.length);
        //校验和
        int crcSum = 0;
        // The header sum runs over all ten bytes before the checksum slot at offset 7 is written.
        // Int2Bytes is then asked for 10 - 7 = 3 bytes to fill offsets 7 to 9.
        for (int i = 0; i < headData.length; i++) {
            crcSum += ArrayUtils.Byte2Int(headData[i]);
        }
        byte[] check = ArrayUtils.Int2Bytes(crcSum, headData.length - 7);
        System.arraycopy(check, 0, headData, 7, check.length);

        AppLog.LOG_D("initJob data -> " + ArrayUtils.byte2Hex(headData));

        /** 命令字节 **/
        byte[] preOrder = {BleData.packCmd};
        // The ten-byte header block is wrapped like any normal frame, with packCmd as the command
        // byte, so the header frame passes the same length and checksum checks as the chunks that
        // follow.
        int payloadSum = 0;
        //算数据前的发送数据指令字+数据的校验码
        for (int i = 0; i < headData.length; i++) {
            payloadSum = payloadSum + ArrayUtils.Byte2Int(headData[i]);
        }
        byte[] checkBack = ArrayUtils.Int2Bytes(payloadSum + ArrayUtils.Byte2Int(preOrder[0]), 2);
        // 长度2个字节,包括数据及数据对应校验字的长度和
        byte[] longB = ArrayUtils.Int2Bytes(headData.length + 1 + checkBack.length, 2);
        // head
        byte[] head = {(byte) 0x5A, (byte) 0xA5};

        /** 数据包 **/
        byte[] sendData = new byte[head.length + longB.length + checkBack.length + preOrder.length + headData.length];
        System.arraycopy(head, 0, sendData, 0, head.length);// 头拷贝
        System.arraycopy(longB, 0, sendData, head.length, longB.length);// 数据长度
        System.arraycopy(checkBack, 0, sendData, head.length + longB.length, checkBack.length);// 数据校验字
        System.arraycopy(preOrder, 0, sendData, head.length + longB.length + checkBack.length, preOrder.length);// 数据对应指令字
        System.arraycopy(headData, 0, sendData, head.length + longB.length + checkBack.length + preOrder.length, headData.length);
        return sendData;
    }


    /**
     * 发送下一包数据
     */
    public static byte[] checkNextPack(int length, int num) {
        AppLog.LOG_I("checkNextPack  packNum -> " + num);
        // The transfer ends once the caller's index reaches packTotal. A length argument of 2 also
        // ends it, whatever the index.
        if (num == packTotal || length == 2) {
            AppLog.LOG_I("checkNextPack 发完啦！");
            return null;
        }
        byte[] pack;
        // The last chunk has marker 0x02 and carries only endPkgLen bytes. With packTotal 3 and
        // num 2, it copies 28 bytes starting at offset 2 * 236 = 472.
        if (num + 1 == packTotal) {//尾包
            pack = new byte[3 + endPkgLen];
            //尾包的标识
            pack[0] = 0x02;
            byte[] packNum = ArrayUtils.Int2Bytes(num, 2);
            System.arraycopy(packNum, 0, pack, 1, packNum.length);
            System.arraycopy(packData, num * (MAX_PACK - API_HEAD_LENGTH), pack, 3, endPkgLen);
        } else {
            // Every other chunk has marker 0x01 and a full 236 bytes taken from offset num * 236.
            // Each chunk is 3 bytes (marker plus two-byte index) longer than its data.
            pack = new byte[3 + MAX_PACK - API_HEAD_LENGTH];
            //数据包的标识
            pack[0] = 0x01;
            //数据包第几包
            byte[] packNum = ArrayUtils.Int2Bytes(num, 2);
            System.arraycopy(packNum, 0, pack, 1, packNum.length);
            System.arraycopy(packData, num * (MAX_PACK - API_HEAD_LENGTH), pack, 3, MAX_PACK - API_HEAD_LENGTH);
        }

        /** 命令字节 **/
        byte[] preOrder = {ArrayUtils.Int2Byte(BleData.packCmd)};
        // Each chunk is wrapped the same way as a normal frame, with the checksum over packCmd
        // plus the marker, index and data bytes.
        int payloadSum = 0;
        //算数据前的发送数据指令字+数据的校验码
        for (int i = 0; i < pack.length; i++) {
            payloadSum = payloadSum + ArrayUtils.Byte2Int(pack[i]);
        }
        byte[] checkBack = ArrayUtils.Int2Bytes(payloadSum + ArrayUtils.Byte2Int(preOrder[0]), 2);
        // 长度2个字节,包括数据及数据对应校验字的长度和
        byte[] longB = ArrayUtils.Int2Bytes(pack.length + 1 + checkBack.length, 2);
        // head
        byte[] head = {(byte) 0x5A, (byte) 0xA5};

        /** 数据包 **/
        byte[] sendData = new byte[head.length + longB.length + checkBack.length + preOrder.length + pack.length];
        System.arraycopy(head, 0, sendData, 0, head.length);// 头拷贝
        System.arraycopy(longB, 0, sendData, head.length, longB.length);// 数据长度
        System.arraycopy(checkBack, 0, sendData, head.length + longB.length, checkBack.length);// 数据校验字
        System.arraycopy(preOrder, 0, sendData, head.length + longB.length + checkBack.length, preOrder.length);// 数据对应指令字
        System.arraycopy(pack, 0, sendData, head.length + longB.length + checkBack.length + preOrder.length, pack.length);
        return sendData;
    }

    /**
     * 判断接收数据是否完整
     */
    public static boolean checkDataComplete(byte[] receDatas) {
        // Six bytes is the smallest frame holding the header, length and checksum fields. Shorter
        // input or null is rejected before any field is read.
        if (receDatas == null || receDatas.length < 6) {
            AppLog.LOG_E("checkDataComplete data is null！");
            return false;
        }
        if (!(receDatas[0] == 0x5A && receDatas[1] == (byte) 0xA5)) {
            AppLog.LOG_E("checkDataComplete data startWith not 5A、A5！");
            return false;
        }
        //取出数据包长度
        byte[] longB = new byte[2];
        System.arraycopy(receDatas, 2, longB, 0, longB.length);
        int packLength = ArrayUtils.Byte2Int(longB);
        // The length field counts every byte after itself, so it must equal the frame size minus
        // the 2 header and 2 length bytes.
        if (packLength != receDatas.length - 4) {
            AppLog.LOG_E("checkDataComplete data length error ！");
            return false;
        }
        //取出校验和
        byte[] sumCheck = new byte[2];
        System.arraycopy(receDatas, 4, sumCheck, 0, sumCheck.length);
        int mySum = ArrayUtils.Byte2Int(sumCheck);
        int computedSum = 0;
        // The received checksum is compared with the sum of the command and payload bytes from
        // offset 6 to the end, mirroring how the sending methods compute it.
        for (int i = 6; i < receDatas.length; i++) {
            computedSum += ArrayUtils.Byte2Int(receDatas[i]);
        }
        if (mySum != computedSum) {
            AppLog.LOG_E("checkDataComplete data sunCheck error ！");
            return false;
        }
        return true;
    }

}
