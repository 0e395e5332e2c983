package com.pelrorio.adman;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.variable.SwitchingAdmanView;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;

/**
 * Contract of the ads manager: it owns the request, the loaded VAST ads, the player, the event
 * dispatcher and the bound modules.
 */
public interface IAdman {
	/**
	 * SDK version
	 */
	String getVersion();

	// -- State

	/**
	 * @return current context
	 */
	Context getContext();

	/**
	 * Add events listener
	 *
	 * @param listener
	 */
	void addListener(AdmanEvent.Listener listener);

	/**
	 * Remove events listener
	 *
	 * @param listener
	 */
	void removeListener(AdmanEvent.Listener listener);

	/**
	 * @return users unique identifier
	 */
	UserId getUser();

	/**
	 * @return true if a valid VAST is available, false otherwise
	 */
	boolean hasValidVAST();

	/**
	 * @return current ad
	 */
	VASTInline getCurrentAd();

	/**
	 * @return selector for ads
	 */
	VASTSelector getSelector();

	/**
	 * The VAST documents received so far, not just the current one.
	 */
	List<VAST> getVASTHistory();

	byte[] getVASTBytes();

	/**
	 * Replaces the raw VAST data; startPlaying plays the first ad as soon as it is ready.
	 */
	void setVASTBytes(byte[] data, boolean startPlaying);

	/**
	 * @return all ads
	 */
	List<VASTInline> getAds();

	/**
	 * @return player which plays the ad
	 */
	IAudioPlayer getPlayer();

	/**
	 * @return dispatcher of VAST ads
	 */
	VASTDispatcher getVASTDispatcher();

	AdmanRequest getRequest();

	/**
	 * allField copies every field of the builder, nulls included; otherwise only its non-null
	 * fields are merged into the current one.
	 */
	AdmanRequest updateRequest(final AdmanRequest.Builder builder, final boolean allField);

	ActionIntentStorage getStorageAction();

	void start();

	void sendCanShow();

	void play();

	void pause();

	void reset();

	void skip();

	boolean isPlaying();
	/**
	 * Playing and voice recording are reported separately, so both may need checking before acting
	 * on the player.
	 */
	boolean isVoiceRecording();

	void preload();

	/**
	 * Start open intent
	 */
	void open();

	/**
	 * @return true if the current ad has a companion banner
	 */
	boolean canShowBanner();

	/**
	 * Shows the current ad's companion image in the banner group; a click on it opens the ad.
	 */
	void showBanner(ViewGroup banner);

	Bundle getMetadata();

	void setParameters(Bundle params);

	EventDispatcher getDispatcher();

	// -- Module

	void bindModule(IAdmanModule module);

	/**
	 * Undoes bindModule, so the module stops receiving dispatched events.
	 */
	void unbindModule(IAdmanModule module);

	<T extends IAdmanModule> T getModule(final String id);

	<T extends IAdmanModule> T getModuleAs(final String id, final Class<T> moduleType);

	void startPositiveIntent(final Context context);

	/**
	 * Registers a module as a VAST view candidate, ranked by contentPriority, that may take part
	 * only if suitableVAST is true.
	 */
	void setModuleVASTView(final String id, final int contentPriority, final boolean suitableVAST);

	/**
	 * The module's result after the last selection pass, or null if the id was never registered.
	 */
	SwitchingAdmanView.StateSuitableVAST stateModuleVASTView(final String id);
}
