package com.valdatra.autoCallServ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

/** J14: the update server is a local one; updates.example is 127.0.0.1 through the hosts file in surefire's argLine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    /**
     * A new server is created for each test and stopped after it, which frees port 8000 for the
     * next bind.
     */
    private HttpServer server;

    @Before
    public void serveUpdate() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/app/upd.apk", exchange -> {
            // The body is later compared with the downloaded file's contents.
            byte[] apk = "an apk".getBytes();
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Taps the account id, confirms, and waits for the download's end; returns the downloaded file. */
    private File update(String archiveSignature) throws Exception {
        start("1234");
        // The download's expected location; the archive info below is keyed by this file's
        // absolute path.
        File apk = new File(app.getExternalCacheDir(), "Download/upd.apk");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The installed app is signed "0a0b", so update("0a0b") matches and update("0c0d") does
        // not.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSignature)};
        packageManager.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        click(R.id.regisID);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, so this polls up to 200 times at 25 ms, about
        // five seconds, and idles each time to run posted UI work. It returns even without a
        // toast, leaving the assertions that follow to fail.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        return apk;
    }

    @Test
    public void updateInstallsDownloadedApk() throws Exception {
        File apk = update("0a0b");
        assertEquals("Update Done", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is exposed through the app's fileprovider authority under the "download" path.
        assertEquals(Uri.parse("content://com.valdatra.autoCallServ.fileprovider/download/upd.apk"), install.getData());
        assertEquals("an apk", new String(java.nio.file.Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void otherSignatureIsDeleted() throws Exception {
        File apk = update("0c0d");
        assertEquals("Error: Try Again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(apk.exists());
    }
}
