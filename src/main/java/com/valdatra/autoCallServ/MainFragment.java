/*
 * Shows a menu of call buttons: a tap broadcasts a "CALL" request naming a target, and a long
 * press opens a scan screen through a message handler. The account and door numbers come from the
 * shared "PREF_DATA" preferences, which are read again in onCreateView and onResume, and every
 * button action is gated on a non-empty account. Registration state arrives in two ways: by
 * polling the core's proxy config in onResume, or as a "STATE" extra on the MAIN_FRAG broadcast.
 * Either way it is shown as a coloured dot. Tapping the account label offers an update that
 * downloads an APK, checks its package and signatures against the installed app, and only then
 * launches the installer.
 */
package com.valdatra.autoCallServ;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valdatra.autoCallServ.core.CoreControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.linphone.core.CoreListenerStub;
import org.linphone.core.RegistrationState;

public class MainFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The view fields are static, so they hold the views of whichever instance last ran
     * onCreateView; updateLed writes to stateID and mLed through them.
     */
    private static Button staffBtn;
    private BroadcastReceiver mainReceiver;
    /**
     * Action string the MainReceiver registered in onResume filters on.
     */
    public static final String MAIN_RECV = "MAIN_FRAG";
    private static Button mainDoorBtn;
    private static Button repairBtn;
    private static Button minorDoorBtn;
    private static CoreListenerStub mCoreListener;
    private static TextView stateID;
    private static ImageView mLed;

    private static String web_url = "http://updates.example:8000/app/";
    private LinearLayout menu_root;
    /**
     * Set to true by a long press just before a scan screen opens; while it is true, minor-door
     * taps place no call. This class only ever sets it to true.
     */
    public static Boolean isScan = false;
    /**
     * Set in onPreExecute of the download task and cleared in openNewVersion just before the
     * installer is started.
     */
    public static Boolean in_dwd = false;
    /**
     * Progress dialog shared across the download task's callbacks; it is created in onPreExecute
     * and dismissed in onPostExecute.
     */
    ProgressDialog bar;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Codes
     * 3, 13 and 17 add a full-screen overlay and put a fragment into it; code 11 opens
     * InfoActivity.
     */
    @SuppressLint("HandlerLeak")
    public Handler mh = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 3) {

                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                // The overlay must be added to the window before the transaction runs, because the
                // transaction places the fragment into the startFrame container inside that
                // inflated layout.
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ReaderFragment readerFragment = new ReaderFragment();
                FragmentManager fragmentManager = CoreControl.INS.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.startFrame, readerFragment, "START");
                // Back-stack entry lets the back key pop the added fragment.
                fragmentTransaction.addToBackStack(null);
                try {
                    // commitAllowingStateLoss still commits after the activity has saved its
                    // state, where commit() would throw; any other exception is swallowed.
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }
            }

            if(msg.what == 11){
                Intent dialogIntent = new Intent(CoreControl.INS, InfoActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(dialogIntent);
            }

            if (msg.what == 13) {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ScanNumFragment scanNumFragment = new ScanNumFragment();
                FragmentManager fragmentManager = CoreControl.INS.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.startFrame, scanNumFragment, "START");
                fragmentTransaction.addToBackStack(null);
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }
            }

            if (msg.what == 17) {

                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");

                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ScanMainFragment scanMainFragment = new ScanMainFragment();
                FragmentManager fragmentManager = CoreControl.INS.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.startFrame, scanMainFragment, "START");
                fragmentTransaction.addToBackStack(null);
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }
            }
            super.handleMessage(msg);
        }
    };


    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN_FRAG-- ", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.menu, container, false);
        // Records this fragment as the current screen under INTENT_FRAG; onResume writes it again.
        storePrefs("INTENT_FRAG", "MAIN_FRAG");

        menu_root = view.findViewById(R.id.menu_root);
        // One device brand gets a solid background colour instead of the layout default.
        if (android.os.Build.BRAND.equalsIgnoreCase("xiaomi")) {
            menu_root.setBackgroundResource(R.color.bgColor);
        }
        staffBtn =  view.findViewById(R.id.staffBtn);
        mainDoorBtn =  view.findViewById(R.id.mainDoorBtn);
        minorDoorBtn =  view.findViewById(R.id.minorDoorBtn);
        repairBtn =  view.findViewById(R.id.repairBtn);
        mLed =  view.findViewById(R.id.stateDot);
        stateID =  view.findViewById(R.id.regisID);
        stateID.setOnClickListener(this);
        // Read once here; the click listeners below capture this value. onResume replaces them
        // with listeners that capture a fresh read.
        String account = restoreSetPrefs("ACCOUNT");

        staffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // restoreSetPrefs returns null for a missing or empty entry, so the null check
                // alone decides whether an account is set.
                if (account != null && account.length() > 0 && !account.equals("")) {
                    sendServMsg("CALL", "STAFF");
                }

            }
        });

        repairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (account != null && account.length() > 0 && !account.equals("")) {
                    openRepair();
                }
            }
        });

        mainDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (account != null && account.length() > 0 && !account.equals("")) {
                    sendServMsg("CALL", "MAIN_DOOR");
                }
            }
        });

        minorDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Also ignored while isScan is true, so a long press that opens a scan does not
                // also place a minor-door call.
                if (account != null && account.length() > 0 && !account.equals("") && isScan == false) {
                    sendServMsg("CALL", "MINOR_DOOR");
                }
            }
        });

        // Long presses on both door buttons go to onLongClick, which only opens a scan when that
        // door's number is unset.
        mainDoorBtn.setOnLongClickListener(this);
        minorDoorBtn.setOnLongClickListener(this);

        //restore prefs
        String minorNum = restoreSetPrefs("MINOR_DOOR");
        // No saved minor-door number selects the empty-state drawable.
        if (minorNum == null) {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_emp150);
        } else {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_bg150);
        }

        stateID.setText(account);

        return view;
    }

    /**
     * Re-reads the preferences and rebinds every listener, so that actions use the account as it
     * is now. It then refreshes the LED from the core and starts listening for state broadcasts.
     */
    public void onResume() {
        super.onResume();

        String minorNum = restoreSetPrefs("MINOR_DOOR");
        String account = restoreSetPrefs("ACCOUNT");

        storePrefs("INTENT_FRAG", "MAIN_FRAG");
        stateID.setText(account);

        staffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (account != null && account.length() > 0 && !account.equals("")) {
                    sendServMsg("CALL", "STAFF");
                }

            }
        });

        repairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (account != null && account.length() > 0 && !account.equals("")) {
                    openRepair();
                }
            }
        });

        mainDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (account != null && account.length() > 0 && !account.equals("")) {
                    sendServMsg("CALL", "MAIN_DOOR");
                }
            }
        });

        minorDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (account != null && account.length() > 0 && !account.equals("") && isScan == false) {
                    sendServMsg("CALL", "MINOR_DOOR");
                }
            }
        });

        mainDoorBtn.setOnLongClickListener(this);
        minorDoorBtn.setOnLongClickListener(this);

        //restore prefs
        if (minorNum == null) {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_emp150);
        } else {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_bg150);
        }

        stateID.setText(account);

        // proxyConfig may still be null before registration is configured, in which case the LED
        // keeps its current image. Otherwise the enum's name is passed on: RegistrationState.Ok
        // becomes "Ok", which shows the green dot.
        if (CoreControl.proxyConfig != null) {
            RegistrationState regState = CoreControl.proxyConfig.getState();
            String state = String.valueOf(regState);
            updateLed(state);
        }

        //restore prefs
        if (minorNum == null) {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_emp150);
        } else {
            minorDoorBtn.setBackgroundResource(R.drawable.minor_door_bg150);
        }

        IntentFilter intentFilter = new IntentFilter(MAIN_RECV);
        mainReceiver = new MainReceiver();
        // Registered on the activity and paired with the unregister in onPause; the two calls must
        // stay balanced, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        CoreControl.INS.registerReceiver(mainReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        CoreControl.INS.unregisterReceiver(mainReceiver);
    }

    /**
     * Returns the stored string, or null when the key is missing or holds "". Callers therefore
     * only test for null; a stored "" also yields null.
     */
    private String restoreSetPrefs(String tag) {
        SharedPreferences settings;
        String val = null;
        settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if (!settings.getString(tag, "").equals("")) {
            val = settings.getString(tag, "");
        }
        return val;
    }

    private void storePrefs(String tag, String val) {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        // commit() writes to disk synchronously on the calling thread before returning.
        settings.edit().putString(tag, val).commit();
    }

    /**
     * Maps the state name to a code and then to the UI. For example, "Progress" becomes 4, which
     * sets the account text and the yellow dot. "None", "Cleared" and unknown names (codes 1, 2
     * and -1) leave the text and the dot unchanged.
     */
    private void updateLed(String state) {
        org.linphone.core.tools.Log.i("REGIS_STATE--", "state** " + state);
        restoreSetPrefs("REGIS_STATE");
        String account = restoreSetPrefs("ACCOUNT");

        int tmpState = 0;
        switch (state) {
            case "None":
                tmpState = 1;
                break;
            case "Progress":
                tmpState = 4;
                break;
            case "Ok":
                tmpState = 0;
                break;
            case "Cleared":
                tmpState = 2;
                break;
            case "Failed":
                tmpState = 3;
                break;
            default:
                tmpState = -1;
                break;
        }


        switch (tmpState) {

            case 0:
                stateID.setText(account);
                mLed.setImageResource(R.drawable.green_dot);
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                stateID.setText(account);
                mLed.setImageResource(R.drawable.red_dot);
                break;

            case 4:
                stateID.setText(account);
                mLed.setImageResource(R.drawable.yellow_dot);
                break;
        }
    }

    /**
     * This listener is attached only to the account label, so in practice a tap on the label opens
     * the update confirmation.
     */
    @Override
    public void onClick(View btn) {

        switch (btn.getId()) {
            case R.id.staffBtn:
                break;
            case R.id.regisID:
                confirmDialog();
                break;

        }

    }

    /**
     * Sends one intent with action "ACTION" on two paths: a system-wide broadcast and an
     * in-process LocalBroadcastManager broadcast. For example, ("CALL", "STAFF") carries the extra
     * CALL=STAFF. getActivity() is dereferenced, so the fragment must be attached.
     */
    private void sendServMsg(String type, String token) {

        Intent intent = new Intent("ACTION");
        intent.putExtra(type, token);
        getActivity().sendBroadcast(intent);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CoreControl.INS);
        localBroadcastManager.sendBroadcast(intent);
        Log.i("MAIN--", "sendServMsg");
    }

    /**
     * Uses the activity as context. Confirming starts a new DownloadNewVersion task; cancelling
     * only closes the dialog.
     */
    private void confirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CoreControl.INS);
        builder.setMessage("確定更新APP為最新版本?")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new MainFragment.DownloadNewVersion().execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Opens the scan screen for a door whose number is not yet saved, provided an account is set.
     * Returning false leaves the press unconsumed, so the view's click listener can still run on
     * release; the isScan flag set here is what keeps the minor-door click from also placing a
     * call.
     */
    @Override
    public boolean onLongClick(View view) {
        String account = restoreSetPrefs("ACCOUNT");

        if (view.getId() == R.id.minorDoorBtn) {

            //restore prefs
            String minorNum = restoreSetPrefs("MINOR_DOOR");
            if (account != null && account.length() > 0 && !account.equals("")) {
                if (minorNum == null) {
                    isScan = true;
                    openScan();
                } else if (minorNum.length() < 1 || minorNum == "") {
                    isScan = true;
                    openScan();
                }
            }
        }

        if (view.getId() == R.id.mainDoorBtn) {
            //restore prefs
            String mainNum = restoreSetPrefs("MAIN_DOOR");
            if (account != null && account.length() > 0 && !account.equals("")) {
                if (mainNum == null) {
                    isScan = true;
                    mainScan();
                } else if (mainNum.length() < 1 || mainNum == "") {
                    isScan = true;
                    mainScan();
                }
            }
        }

        return false;
    }

    /**
     * Posting through the handler runs the overlay and fragment work on the handler's looper
     * rather than inside the long-click callback. Code 13 shows ScanNumFragment, 17 shows
     * ScanMainFragment and 11 opens InfoActivity.
     */
    private void openScan() {
        Message msg = new Message();
        msg.what = 13;
        mh.sendMessage(msg);
    }

    private void mainScan() {
        Message msg = new Message();
        msg.what = 17;
        mh.sendMessage(msg);
    }

    private void openRepair(){
        Message msg = new Message();
        msg.what = 11;
        mh.sendMessage(msg);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
     * worker thread. publishProgress calls in the worker reach onProgressUpdate on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {
        protected void onPreExecute() {
            super.onPreExecute();
            in_dwd = true;
            bar = new ProgressDialog(CoreControl.INS);
            bar.setCancelable(false);
            bar.setMessage("Downloading...");
            bar.setIndeterminate(true);
            bar.setCanceledOnTouchOutside(false);
            bar.show();
        }

        /**
         * The first progress value switches the dialog from indeterminate to a 0–100 bar.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(progress[0]);
            String msg = "";
            // Only a full 100 percent shows the finishing message.
            if (progress[0] > 99) {
                msg = "Finishing... ";
            } else {
                msg = "Downloading... ";
            }
            bar.setMessage(msg);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            bar.dismiss();
            if (result) {
                Toast.makeText(CoreControl.INS, "Update Done", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CoreControl.INS, "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Streams the APK into the external cache directory, verifies it, and only launches the
         * installer when the check passes. The returned flag selects the toast shown in
         * onPostExecute.
         */
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;
            try {

                URL url = new URL(web_url + "upd.apk");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                // Target is the external cache directory plus "/Download", created if missing.
                // PATH builds the same path as a string for openNewVersion. Any earlier upd.apk
                // there is deleted first.
                File file = filePath(CoreControl.INS, "/Download");
                String PATH = CoreControl.INS.getExternalCacheDir() + "/Download";
                file.mkdirs();
                File outputFile = new File(file, "/upd.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();
                int total_size = c.getContentLength();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                int per = 0;
                int downloaded = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    downloaded += len1;
                    // Integer percentage of the content length. For example, 512000 of 1024000
                    // bytes gives 512000*100/1024000 = 50.
                    per = downloaded * 100 / total_size;
                    publishProgress(per);
                }
                fos.close();
                is.close();

                // The install only proceeds when the package name and signing certificates match
                // the running app; otherwise the downloaded file is removed and the task reports
                // failure.
                if (matchesInstalledSignature(outputFile)) {
                    openNewVersion(PATH);
                    flag = true;
                } else {
                    Log.e("UPD**", "Update Error: package or signature does not match");
                    outputFile.delete();
                    flag = false;
                }
            } catch (Exception e) {
                // Any network, file or install-launch exception ends the task with false, which
                // shows the error toast.
                Log.e("UPD**", "Update Error: " + e.getMessage());

                flag = false;
            }
            return flag;
        }
    }

    /**
     * From Android N on, the APK is exposed through a FileProvider content URI with a read grant,
     * and the authority string must match a declared provider. Older versions pass a file URI with
     * the APK MIME type to ACTION_VIEW.
     */
    void openNewVersion(String location) {
        in_dwd = false;
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(CoreControl.INS, "com.valdatra.autoCallServ.fileprovider", new File(location + "/upd.apk"));
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri apkUri = Uri.fromFile(new File(location + "/upd.apk"));
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * non-empty signature array equal, element by element and in order, to the installed one. A
     * missing installed package also gives false.
     */
    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledSignature(File apk) {
        PackageManager pm = CoreControl.INS.getPackageManager();
        String ownPackage = CoreControl.INS.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !ownPackage.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            return archive.signatures != null && installed.signatures != null
                    && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Plain string concatenation, so fileName must start with a separator, as "/Download" does.
     */
    public static File filePath(Context context, String fileName) {
        return new File(context.getExternalCacheDir() + fileName);
    }

    /**
     * Forwards a non-null, non-empty STATE extra to updateLed; an intent without it is only
     * logged.
     */
    public class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("STATE");
            Log.i("MAIN_RECV--", "main** " + state);

            if (state != null && state.length() > 0 && state != "") {
                updateLed(state);
            }
        }
    }
}
