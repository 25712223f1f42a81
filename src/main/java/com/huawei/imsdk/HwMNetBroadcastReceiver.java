package com.huawei.imsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each CONNECTIVITY_CHANGE broadcast to its listener with the network state of
 * HwMCommonUtils.getNetWorkState (0: no network).
 */
public class HwMNetBroadcastReceiver extends BroadcastReceiver {

    private HwMNetChangeListener listener;

    public void setListener(HwMNetChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and so is any broadcast while no listener is set. The state
        // is read from the context, not from the intent.
        if (listener != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            listener.onChangeListener(HwMCommonUtils.getNetWorkState(context));
        }
    }

    /**
     * Network change listener.
     */
    public interface HwMNetChangeListener {
        void onChangeListener(int status);
    }
}
