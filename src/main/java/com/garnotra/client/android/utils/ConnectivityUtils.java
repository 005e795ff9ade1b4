/*
 * Tracks the device's network connection in one process-wide instance, updated from system
 * broadcasts. startListening registers a receiver for connectivity changes and
 * background-data-setting changes, then takes a snapshot at once. Each matching broadcast runs
 * refresh again, which reads the active network or scans all networks. Query methods only read the
 * cached state, type and background flag, so they show the last refresh, and before startListening
 * they report UNKNOWN and false. stopListening unregisters the receiver and drops the context.
 */
package com.garnotra.client.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garnotra.client.config.Config;

public class ConnectivityUtils {
	private static final String LOGTAG = ConnectivityUtils.class.getSimpleName();
	
	private static final ConnectivityUtils sInstance = new ConnectivityUtils();
	
	private Context mContext;
	private boolean mListening;
	private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();
	
	private State mState = State.UNKNOWN;
	private Type mType = Type.UNKNOWN;
	private boolean mBackgroundAllowed = false;
	
	public static enum State {
		UNKNOWN, CONNECTED, NOT_CONNECTED
	}
	
	public static enum Type {
		UNKNOWN, WIFI, WIMAX, MOBILE, MOBILE_ROAMING 
	}
	
	/**
	 * Further calls while already listening are ignored, so the first context stays in use until
	 * stopListening.
	 */
	public synchronized void startListening(Context context) {
		if (!mListening) {
			mContext = context;
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
			
			context.registerReceiver(mReceiver, filter);
			
			mListening = true;
			
			// Reading the state now means callers get real values before the next broadcast
			// arrives.
			refresh();
		}
	}
	
	public synchronized void stopListening() {
		if (mListening) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			
			mListening = false;
		}
	}
	
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts that arrive after stopListening, or that carry any other action, are
			// logged and do not change state.
			if (!mListening || 
				(!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
				 !action.equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED))) {
				Log.w(LOGTAG, "onReceived() called with " + mState.toString() + " and " + intent);
				return;
			}
			
			refresh();
		}
	}
	
	/**
	 * With no active network, the loop stops at the first connected network with a known type. For
	 * example, Wi-Fi disconnected and mobile connected stops at mobile as CONNECTED and MOBILE. If
	 * nothing qualifies, the last scanned entry's values are overwritten with NOT_CONNECTED and
	 * UNKNOWN.
	 */
	private void refresh() {
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mBackgroundAllowed = manager.getBackgroundDataSetting();
		
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
			for (NetworkInfo i : manager.getAllNetworkInfo()) {
				updateFrom(i);
				if ((mState == State.CONNECTED) && (mType != Type.UNKNOWN)) {
					return;
				}
			}
			mState = State.NOT_CONNECTED;
			mType = Type.UNKNOWN;
		} else {
			updateFrom(info);
		}
	}
	
	/**
	 * Network kinds other than Wi-Fi, mobile and WiMAX keep Type.UNKNOWN, and roaming is only
	 * checked for mobile.
	 */
	public void updateFrom(NetworkInfo info) {
		mState = info.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
		mType = Type.UNKNOWN;
		
		int type = info.getType();
		if (type == ConnectivityManager.TYPE_WIFI) {
			mType = Type.WIFI;
		} else
		if (type == ConnectivityManager.TYPE_MOBILE) {
			mType = info.isRoaming() ? Type.MOBILE_ROAMING : Type.MOBILE;
		}
		else
		if (type == ConnectivityManager.TYPE_WIMAX) {
			mType = Type.WIMAX;
		}
	}
	
	public void displayStatusToast() {
		AlertUtils.showToast(mContext, toString());
	}
	
	public boolean isBackgroundAllowed() {
		return mBackgroundAllowed;
	}
	
	public boolean isConnected() {
		return (mState == State.CONNECTED);
	}
	
	public boolean isConnectedViaWiFi() {
		return (mState == State.CONNECTED) && (mType == Type.WIFI);
	}
	
	public boolean isConnectedViaWiMax() {
		return (mState == State.CONNECTED) && (mType == Type.WIMAX);
	}
	
	/**
	 * Returns false while roaming, because roaming is stored as the separate MOBILE_ROAMING type.
	 */
	public boolean isConnectedViaMobile() {
		return (mState == State.CONNECTED) && (mType == Type.MOBILE);
	}
	
	public boolean isConnectedViaRoaming() {
		return (mState == State.CONNECTED) && (mType == Type.MOBILE_ROAMING);
	}
	
	/**
	 * Roaming always returns false, and plain mobile returns the prefetchOnMobile setting. Every
	 * other case returns true, including Wi-Fi and not being connected at all.
	 */
	public boolean isPrefetchAllowed() {
		boolean prefetchOnMobile = Config.getShared().getBoolean("prefetchOnMobile");
		return (!isConnectedViaRoaming() &&
			(!isConnectedViaMobile() || prefetchOnMobile));
	}
	
	public State getState() {
		return mState;
	}
	
	public Type getType() {
		return mType;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Network is ").append(mState.name()).append(" via ").append(mType.name()).append(" (");
		sb.append(mBackgroundAllowed ? "with" : "no").append(" background data)");
		return sb.toString();
	}
	
	public static ConnectivityUtils getShared() {
		return sInstance;
	}
}
