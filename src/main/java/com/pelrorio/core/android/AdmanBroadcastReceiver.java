/*
 * Base for in-app broadcast listeners: a subclass supplies processReceive, and this class
 * registers one BroadcastReceiver for a single action whose name gets the app's event flavor
 * appended. The constants give base action names, sender module names and the extra keys shared
 * with the sending side. init registers and done unregisters. Between them, each delivered intent
 * passes a target check before it reaches processReceive.
 */
package com.pelrorio.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public abstract class AdmanBroadcastReceiver {
    private static final String TAG = "Adman." + AdmanBroadcastReceiver.class.getSimpleName();
    /**
     * Base action names; both registration and sending pass them through getActionWithFlavor, so
     * they match only after flavoring.
     */
    public static final String FILTER_ADMAN = "com.pelrorio.adman.admanEvents";
    public static final String FILTER_CONTROL = "com.pelrorio.adman.controlEvent";
    public static final String FILTER_PLAYER = "com.pelrorio.adman.playerEvents";
    public static final String FILTER_VOICE = "com.pelrorio.adman.voiceEvents";
    public static final String FILTER_REQUEST_PARAMETERS = "com.pelrorio.adman.requestParametersEvents";
    public static final String FILTER_PARAMETERS = "com.pelrorio.adman.parametersEvents";
    public static final String MODULE_ADMAN = "adman";
    public static final String MODULE_ADMAN_VOICE = "adman_voice";
    public static final String MODULE_ADMAN_VIEW = "adman_view";

    /**
     * Extra keys; the trailing notes give the value type each key carries.
     */
    public static final String NAME_TYPE = "type"; //Enum
    public static final String NAME_SENDER = "sender"; // String
    public static final String NAME_TARGET = "target"; // String
    public static final String NAME_METHOD = "method"; //String
    public static final String NAME_CURRENT_AD = "current_ad"; // Boolean
    public static final String NAME_PLAYING = "playing"; // Boolean
    public static final String NAME_PLAYER_STATE = "player_state"; // IAudioPlayer.State
    public static final String NAME_PLAYER_POSITION = "player_position";
    public static final String NAME_PLAYER_TOTAL = "player_total";
    public static final String NAME_VOICE_RECORDING = "voice_recording"; // Boolean


    protected Context context;
    protected String action;
    /**
     * Optional recipient name compared ignoring case; null accepts intents for any target.
     */
    protected String target;
    private BroadcastReceiver receiver;

    public static String getActionWithFlavor(Context context, String baseName) {
        int idResource = context.getResources().getIdentifier("event_flavor", "string", context.getPackageName());
        String eventFlavor = (idResource == 0) ? null : context.getResources().getString(idResource);
        // With no "event_flavor" string resource the base name is used as is; otherwise the flavor
        // is appended, e.g. "com.pelrorio.adman.admanEvents" plus "X" gives
        // "com.pelrorio.adman.admanEventsX".
        return eventFlavor == null ? baseName : baseName + eventFlavor;
    }

    public AdmanBroadcastReceiver(Context context, String action, String target) {
        this.context = context;
        this.action = getActionWithFlavor(context, action);
        this.target = target;
    }

    public AdmanBroadcastReceiver(Context context, String action) {
        this(context, action, null);
    }

    public void init() {
        // Returns early after done or when already registered, so repeated init calls register
        // only once.
        if (context == null || receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receiveTarget = (intent != null && intent.hasExtra(NAME_TARGET)) ? (String) intent.getSerializableExtra(NAME_TARGET) : null;
                Log.d(TAG, String.format("action %s; target %s;  receive target %s", action, target, receiveTarget));
                // check target
                if (target != null && receiveTarget != null && target.compareToIgnoreCase(receiveTarget) != 0) {
                    return;
                }
                // A null intent also reaches this call, with no target, so processReceive must
                // handle null.
                processReceive(context, intent);
            }
        };
        IntentFilter controlFilter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, controlFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, controlFilter);
        }
    }

    public void done() {
        // After done the context is null, so a second call returns early instead of unregistering
        // twice; a receiver that init never registered is not unregistered.
        if (context == null) return;
        if (receiver != null) context.unregisterReceiver(receiver);
        receiver = null;
        context = null;
    }

    /**
     * Called on the main thread for each intent that passes the target check, with the context the
     * system passes to onReceive.
     */
    public abstract void processReceive(Context context, Intent intent);
}
