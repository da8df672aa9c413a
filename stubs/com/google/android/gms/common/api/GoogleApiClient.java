/*
 * Stand-in for Google sign-in (not rebuilt): a client that never connects. Each connect()
 * reports later, on the main thread, a failed connection with no resolution.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {

		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mFailedListener = failedListener;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mFailedListener);
		}
	}

	private final OnConnectionFailedListener mFailedListener;

	private GoogleApiClient(OnConnectionFailedListener failedListener) {
		mFailedListener = failedListener;
	}

	/**
	 * Unlike the real client, which can connect and call onConnected, this stub only ever posts a
	 * failure; the builder also drops the context, callbacks, APIs and scopes.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mFailedListener != null) {
					mFailedListener.onConnectionFailed(new ConnectionResult());
				}
			}
		});
	}

	public void disconnect() {
	}

	public boolean isConnected() {
		return false;
	}
}
