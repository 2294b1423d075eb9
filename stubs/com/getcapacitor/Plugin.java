// Stand-in for Capacitor's Android runtime (see README): the base of a plugin, which the bridge
// (BridgeActivity) creates, hands the activity, loads and keeps informed of the activity's life.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    BridgeActivity activity;

    public void load() {}

    public BridgeActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        activity.deliver(this, eventName, data);
    }

    protected void handleOnStart() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}
}
