/*
 * Publishes Adman's state as broadcasts limited to the app's own package, using the flavored
 * action names and extra keys from AdmanBroadcastReceiver. admanEvent and playerEvent send one
 * intent per event with the event type, the current ad with its selected companion, the
 * voice-recording flag and MODULE_ADMAN as sender; player events also carry player state.
 * parametersEvent answers a request intent with only the parts it asked for. The append helpers
 * read the Adman instance at each call, so every broadcast reflects its state at send time.
 */
package com.pelrorio.core.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

public class AdmanSendBroadcast {
    private static final String TAG = "Adman." + AdmanSendBroadcast.class.getSimpleName();
    private Adman adman;

    public AdmanSendBroadcast(Adman adman) {
        this.adman = adman;
    }

    public void admanEvent(Context context, AdmanEvent.Type type) {
        if (context == null) return;
        String action = AdmanBroadcastReceiver.getActionWithFlavor(context, AdmanBroadcastReceiver.FILTER_ADMAN);
        final Intent intentOut = new Intent(action);
        intentOut.putExtra(AdmanBroadcastReceiver.NAME_TYPE, type);
        appendCurrentAd(intentOut);
        intentOut.putExtra(AdmanBroadcastReceiver.NAME_VOICE_RECORDING, adman.isVoiceRecording());
        intentOut.putExtra(AdmanBroadcastReceiver.NAME_SENDER, AdmanBroadcastReceiver.MODULE_ADMAN);
        // setPackage limits delivery to receivers inside this app.
        intentOut.setPackage(context.getPackageName());
        context.sendBroadcast(intentOut);
    }

    public void playerEvent(Context context, PlayerEvent.Type type) {
        if (context == null) return;
        String action = AdmanBroadcastReceiver.getActionWithFlavor(context, AdmanBroadcastReceiver.FILTER_PLAYER);
        final Intent intentOut = new Intent(action);
        intentOut.putExtra(AdmanBroadcastReceiver.NAME_TYPE, type);
        // Position and duration are added only for PROGRESS events; other player events carry just
        // the state.
        appendPlayer(intentOut, type == PlayerEvent.Type.PROGRESS);
        appendCurrentAd(intentOut);
        intentOut.putExtra(AdmanBroadcastReceiver.NAME_VOICE_RECORDING, adman.isVoiceRecording());
        intentOut.putExtra(AdmanBroadcastReceiver.NAME_SENDER, AdmanBroadcastReceiver.MODULE_ADMAN);
        intentOut.setPackage(context.getPackageName());
        context.sendBroadcast(intentOut);
    }

    public void parametersEvent(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.w(TAG, "parametersEvent: context or intent is null");
            return;
        }
        // A part counts as requested only when its extra is present and true; an extra set to
        // false is treated as absent.
        boolean hasPlaying = intent.hasExtra(AdmanBroadcastReceiver.NAME_PLAYING) && (Boolean) intent.getSerializableExtra(AdmanBroadcastReceiver.NAME_PLAYING);
        boolean hasPlayerState = intent.hasExtra(AdmanBroadcastReceiver.NAME_PLAYER_STATE) && (Boolean) intent.getSerializableExtra(AdmanBroadcastReceiver.NAME_PLAYER_STATE);
        boolean hasCurrentAd = intent.hasExtra(AdmanBroadcastReceiver.NAME_CURRENT_AD) && (Boolean) intent.getSerializableExtra(AdmanBroadcastReceiver.NAME_CURRENT_AD);
        String method = intent.hasExtra(AdmanBroadcastReceiver.NAME_METHOD) ?
            (String) intent.getSerializableExtra(AdmanBroadcastReceiver.NAME_METHOD) : null;
        String action = AdmanBroadcastReceiver.getActionWithFlavor(context, AdmanBroadcastReceiver.FILTER_PARAMETERS);
        final Intent intentOut = new Intent(action);

        if (hasPlaying) intentOut.putExtra(AdmanBroadcastReceiver.NAME_PLAYING, adman.isPlaying());
        if (hasPlayerState) appendPlayer(intentOut, false);
        if (hasCurrentAd) appendCurrentAd(intentOut);
        // The method extra is copied into the reply unchanged.
        if (method != null) intentOut.putExtra(AdmanBroadcastReceiver.NAME_METHOD, method);

        Log.d(TAG, String.format("method: %s; hasPlaying %s; hasPlayerState %s;  hasCurrentAd %s",
            method, hasPlaying, hasPlayerState, hasCurrentAd));
        // A request naming only a method, or asking for nothing, sends no broadcast.
        if (hasPlaying || hasPlayerState || hasCurrentAd) {
            intentOut.putExtra(AdmanBroadcastReceiver.NAME_SENDER, AdmanBroadcastReceiver.MODULE_ADMAN);
            intentOut.setPackage(context.getPackageName());
            context.sendBroadcast(intentOut);
        }
    }

    /**
     * With no player nothing is added, so receivers may find the player state extra missing.
     */
    private void appendPlayer(Intent intent, boolean needProgress) {
        IAudioPlayer player = adman.getPlayer();
        if (player != null) {
            IAudioPlayer.State playerState = player.getState();
            intent.putExtra(AdmanBroadcastReceiver.NAME_PLAYER_STATE, playerState);
            if (needProgress) {
                intent.putExtra(AdmanBroadcastReceiver.NAME_PLAYER_POSITION, player.getPosition());
                intent.putExtra(AdmanBroadcastReceiver.NAME_PLAYER_TOTAL, player.getDuration());
            }
        }
    }

    /**
     * Extras are keyed by the simple class names, VASTInline and VASTCompanion. The companion is
     * added only when a selector exists and picks one from the ad's companions; with no current
     * ad, neither extra is added.
     */
    private void appendCurrentAd(Intent intent) {
        VASTInline currentAd = adman.getCurrentAd();
        if (currentAd != null) {
            intent.putExtra(VASTInline.class.getSimpleName(), currentAd);
            VASTSelector selector = adman.getSelector();
            VASTCompanion companion = selector != null ? selector.selectCompanion(currentAd.companions) : null;
            if (companion != null) {
                intent.putExtra(VASTCompanion.class.getSimpleName(), companion);
            }
        }
    }
}
