/*
 * A Handler on a given Looper that passes each message to one callback. Either callback interface
 * is accepted; a PhoneSilkMessageCallback is wrapped into a MessageCallback, so handleMessage
 * checks a single field. Setting a callback replaces the one set before, and messages that arrive
 * while no callback is set are dropped.
 */
package cn.quaravio.silk.frame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 页面的消息处理器：消息交给当前设置的回调处理（BaseActivity 与 BaseManageActivity 各用一种回调）。
 */
public class MessageHandler extends Handler {

    /**
     * 管理页面的消息回调
     */
    public interface MessageCallback {
        void onMessage(Message msg);
    }

    /**
     * 普通页面的消息回调
     */
    public interface PhoneSilkMessageCallback {
        void handleMessage(Message msg);
    }

    private MessageCallback callback;

    public MessageHandler(Looper looper) {
        super(looper);
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public void setCallback(final PhoneSilkMessageCallback callback) {
        // The wrapper keeps a reference to the given callback and forwards each message to its
        // handleMessage.
        this.callback = new MessageCallback() {
            @Override
            public void onMessage(Message msg) {
                callback.handleMessage(msg);
            }
        };
    }

    @Override
    public void handleMessage(Message msg) {
        // Without a callback the message is consumed and lost, not queued for later.
        if (callback != null) {
            callback.onMessage(msg);
        }
    }
}
