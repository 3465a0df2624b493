package cn.quaravio.silk.command;

import android.util.Base64;

import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.utils.PrefUtils;

/**
 * 门锁管理指令的组包与解析
 */
public class CommandBuilder {

    /**
     * 门锁在管理模式下报来的授权信息（0xA1 用户、0xA3 钥匙），作为待上传服务器的任务：
     * 门锁的数据原样（Base64）放在 data 中，由 SilkPush 提交
     *
     * @param type 指令字（161 或 163），决定提交的地址
     */
    public static LockNetTask buildLockNetTask(byte[] data, int type, String lockSn) {
        LockNetTask task = new LockNetTask();
        task.setMobileId(PrefUtils.getString("user_unique_id"));
        task.setLockSn(lockSn);
        task.setType(type);
        task.setData(data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP));
        task.setCtime(System.currentTimeMillis());
        return task;
    }
}
