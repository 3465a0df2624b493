/*
 * Builds Alibaba Cloud OSS clients from temporary STS credentials. A shared ClientConfiguration
 * stored by initConfig is applied to every client that init creates, so initConfig should run
 * before init.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.os.Handler;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;

public class AliyunUtils {
    static private ClientConfiguration conf;
    /**
     * Stored in a static field, so the last configuration set applies to every later client.
     */
    public static void initConfig(ClientConfiguration conf) {
        AliyunUtils.conf = conf;
    }

    /**
     * Each call creates a new OSSClient with an STS credential provider made from the key id, key
     * secret and security token; callers must keep the returned client themselves.
     */
    static public OSS init(Context context, String ossId, String ossSecret, String securityToken, String ossEndpoint) {
        OSSStsTokenCredentialProvider credentialProvider =
                new OSSStsTokenCredentialProvider(ossId, ossSecret, securityToken);
        OSS oss = new OSSClient(context, ossEndpoint, credentialProvider, conf);
        return oss;
    }

    /**
     * new Handler() binds to the Looper of the thread that creates the AliyunUtils instance, so
     * that thread must have a Looper.
     */
    Handler mhandler = new Handler();
}
