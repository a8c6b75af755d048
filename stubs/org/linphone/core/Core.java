/*
 * Stand-in for the Linphone SDK's Core, which no registry serves: not the VoIP engine. It keeps proxy configs and
 * calls in memory and tells its listeners on the main thread. A proxy config added with registration on goes
 * Progress then Ok; an invited call goes OutgoingInit, OutgoingProgress, Connected, StreamsRunning (the far end
 * answers on its own); terminating ends each call (End, Released).
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Core {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CoreListener> mListeners = new ArrayList<>();
    private final List<Call> mCalls = new ArrayList<>();
    private Object mVideoWindow, mPreviewWindow;

    Core() {
    }

    public void addListener(CoreListener listener) {
        mListeners.add(listener);
    }

    public void start() {
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public int addProxyConfig(final ProxyConfig config) {
        if (config.registerEnabled()) {
            for (final RegistrationState state : new RegistrationState[]{RegistrationState.Progress, RegistrationState.Ok}) {
                mHandler.post(new Runnable() {
                    public void run() {
                        config.mState = state;
                        for (CoreListener listener : new ArrayList<>(mListeners)) {
                            listener.onRegistrationStateChanged(Core.this, config, state, state.name());
                        }
                    }
                });
            }
        }
        return 0;
    }

    public Call invite(String url) {
        Call call = new Call(Factory.instance().createAddress(url));
        mCalls.add(call);
        for (Call.State state : new Call.State[]{Call.State.OutgoingInit, Call.State.OutgoingProgress,
                Call.State.Connected, Call.State.StreamsRunning}) {
            notifyCall(call, state);
        }
        return call;
    }

    public Call getCurrentCall() {
        return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
    }

    public void terminateAllCalls() {
        for (Call call : new ArrayList<>(mCalls)) {
            mCalls.remove(call);
            notifyCall(call, Call.State.End);
            notifyCall(call, Call.State.Released);
        }
    }

    private void notifyCall(final Call call, final Call.State state) {
        mHandler.post(new Runnable() {
            public void run() {
                // a call ended before the far end got this far skips the rest of its progress
                if (!mCalls.contains(call) && state != Call.State.End && state != Call.State.Released) {
                    return;
                }
                call.mState = state;
                for (CoreListener listener : new ArrayList<>(mListeners)) {
                    listener.onCallStateChanged(Core.this, call, state, state.name());
                }
            }
        });
    }

    public void setNativeVideoWindowId(Object view) {
        mVideoWindow = view;
    }

    public Object getNativeVideoWindowId() {
        return mVideoWindow;
    }

    public void setNativePreviewWindowId(Object view) {
        mPreviewWindow = view;
    }

    public Object getNativePreviewWindowId() {
        return mPreviewWindow;
    }
}
