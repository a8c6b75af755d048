/*
 * Shows an active video call and its two controls. onCreateView inflates the video layout and
 * hands its two texture views to the shared Linphone core as the remote and preview windows, so
 * LinphoneMiniManager.mLinphoneCore must already be set when the view is created. The end button
 * broadcasts an "END" message and then detaches both windows from the core. The action name for
 * that broadcast is read from the "PREF_DATA" preferences under "INTENT". The unlock button sends
 * two '#' DTMF tones on the current call.
 */
package com.valdatra.autoCallServ;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valdatra.autoCallServ.core.CoreControl;

import org.linphone.core.Call;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoCallFragment extends Fragment {

    private LinearLayout stream_frame;
    private TextureView mCaptureView, mVideoView;
    public AndroidVideoWindowImpl androidVideoWindowImpl;
    private ImageButton endBtn,unlockBtn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video, container,false);
        stream_frame = view.findViewById(R.id.stream_frame);
        // Only devices whose brand matches "xiaomi", ignoring case, get this background colour;
        // other brands keep the layout's default.
        if(Build.BRAND.equalsIgnoreCase("xiaomi")){
            stream_frame.setBackgroundResource(R.color.bgColor);
        }

        mVideoView = view.findViewById(R.id.videoSurface);
        mCaptureView = view.findViewById(R.id.videoCaptureSurface);

        // From here the core draws remote video into mVideoView and the local camera preview into
        // mCaptureView, until both are reset to null.
        LinphoneMiniManager.mLinphoneCore.setNativeVideoWindowId(mVideoView);
        LinphoneMiniManager.mLinphoneCore.setNativePreviewWindowId(mCaptureView);

        endBtn = view.findViewById(R.id.endBtn);
        unlockBtn = view.findViewById(R.id.unlockBtn);

        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("VID BTN--", "endCALL");
                // restoreSetPrefs returns null when "INTENT" is missing or empty, so the broadcast
                // Intent would then carry a null action.
                sendIncCallMsg(restoreSetPrefs("INTENT"),"CALL","END");
                // The broadcast goes out before both windows are cleared, which detaches the core
                // from this fragment's views.
                LinphoneMiniManager.mLinphoneCore.setNativeVideoWindowId(null);
                LinphoneMiniManager.mLinphoneCore.setNativePreviewWindowId(null);
            }
        });

        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                if (cCall != null) {
                    // The two '#' tones go out back to back. When there is no current call,
                    // nothing is sent.
                    cCall.sendDtmf('#');
                    cCall.sendDtmf('#');
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * getActivity() is used to broadcast, so this needs the fragment to be attached to an
     * activity.
     */
    private void sendIncCallMsg(String action,String ext, String extMsg) {
        Intent intent = new Intent(action);
        intent.putExtra(ext, extMsg);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        Log.i("VID_Frag--", " onPause");
        super.onPause();
    }

    /**
     * The action is always the fixed string "ACTION", and the broadcast goes through
     * CoreControl.INS rather than the activity.
     */
    private void sendServMsg(String param, String value) {
        Intent intent = new Intent("ACTION");
        intent.putExtra(param, value);
        CoreControl.INS.sendBroadcast(intent);
    }

    /**
     * A missing key and a stored "" both give null. A stored "x" gives "x".
     */
    private String restoreSetPrefs(String tag){
        SharedPreferences settings = getActivity().getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        String value = null;
        if(!(settings.getString(tag, "").equals(""))){
            value = settings.getString(tag, "");
        }
        return value;
    }

    private void storePrefs(String tag, String param){
        SharedPreferences settings = getActivity().getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        // commit() writes the value synchronously and blocks until the write has finished.
        settings.edit().putString(tag, param).commit();
    }
}
