/*
 * Checks CosSDK's save upload, download, existence check and progress dialog against the COS stub,
 * which keeps objects under a temporary folder. setUp clears CosSDK's static activity and dialog,
 * points cos.root at a fresh folder and starts the Unity host, so each test begins with no dialog
 * and no stored objects. Each call takes the JSON built by json() and is judged by the string it
 * later sends to Unity under a method name, which answer() collects.
 */
package com.ixberia.tencent.qcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CosSDKTest {
    /**
     * Credentials count as valid from START to expire_time, in epoch seconds; EXPIRE keeps them
     * valid for these runs, while START + 60 is already past and the stub's check rejects it.
     */
    private static final long START = 1700000000L;
    private static final long EXPIRE = Integer.MAX_VALUE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Field activity = CosSDK.class.getDeclaredField("unityActivity");
        activity.setAccessible(true);
        // unityActivity is private and static, so reflection with a null target clears it between
        // tests.
        activity.set(null, null);
        CosSDK.mProgressDialog = null;
        // The stub reads cos.root on every request, so each test's objects land in its own
        // temporary folder.
        System.setProperty("cos.root", tmp.newFolder("cos").getPath());
        UnityHost.start();
    }

    private String json(String cosPath, String updateFilePath, String savedFileName, long expire) throws Exception {
        // savePathDir is always <tmp>/down, so a download with savedFileName copy.dat ends up in
        // down/copy.dat.
        return new JSONObject().put("secretid", "AKID").put("secretkey", "key").put("token", "t")
                .put("region", "ap-guangzhou").put("bucket", "saves-1250000000").put("cosPath", cosPath)
                .put("expire_time", expire).put("start_time", START).put("savePathDir", tmp.getRoot() + "/down")
                .put("savedFileName", savedFileName).put("updateFilePath", updateFilePath).put("userID", "u1").toString();
    }

    /** Waits for the answer to method and gives it; one answer is taken once. */
    private static String answer(String method) {
        // Waits until a message for this method is present or settle stops waiting, which happens
        // once nothing new has happened for 20 s.
        UnityHost.settle(() -> UnityPlayer.messages.stream().anyMatch(m -> m[1].equals(method)));
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(method)) {
                // Removing inside the loop is allowed because the list is a CopyOnWriteArrayList
                // whose iterator walks a snapshot, and the loop returns at once anyway.
                UnityPlayer.messages.remove(m);
                return m[2];
            }
        }
        // Reached only when settle stopped without the message ever arriving.
        return null;
    }

    @Test
    public void uploadThenDownloadGivesTheSameBytesAndClosesTheDialog() throws Exception {
        File save = tmp.newFile("save.dat");
        Files.write(save.toPath(), "level=3;gold=120".getBytes("UTF-8"));
        CosSDK.showProgressDialog();
        CosSDK.putData(json("p1/save.dat", save.getPath(), "", EXPIRE));
        assertEquals("true", answer("NativeCallPutData"));
        // The dialog shown before the upload is hidden by the time the answer arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        CosSDK.showProgressDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CosSDK.getData(json("p1/save.dat", "", "copy.dat", EXPIRE));
        assertEquals("true", answer("NativeCallGetData"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The download must reproduce the uploaded bytes exactly.
        assertArrayEquals(Files.readAllBytes(save.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "down/copy.dat").toPath()));
    }

    @Test
    public void headTellsWhetherTheSaveExists() throws Exception {
        File save = tmp.newFile("save.dat");
        CosSDK.showProgressDialog();
        CosSDK.putData(json("p1/save.dat", save.getPath(), "", EXPIRE));
        assertEquals("true", answer("NativeCallPutData"));
        CosSDK.headData(json("p1/save.dat", "", "", EXPIRE));
        assertEquals("true", answer("NativeCallHeadData"));
        // A key that was never uploaded answers false rather than failing the call.
        CosSDK.headData(json("p1/other.dat", "", "", EXPIRE));
        assertEquals("false", answer("NativeCallHeadData"));
    }

    @Test
    public void loadingDialogKeepsItsTextUntilHidden() {
        CosSDK.showProgressDialog("Saving", "Please wait");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Showing again while the dialog is up reuses it and keeps the custom title and message.
        CosSDK.showProgressDialog();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        ShadowProgressDialog shown = Shadow.extract(dialog);
        assertEquals("Saving", shown.getTitle());
        assertEquals("Please wait", shown.getMessage());

        CosSDK.hideProgressDialog();
        assertFalse(dialog.isShowing());
        CosSDK.showProgressDialog();
        // Once hidden, the next show builds a new dialog, which carries the default message when
        // no text is given.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("同步存档中...", ((ShadowProgressDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getMessage());
    }

    @Test
    public void failedTransfersAnswerFalseWithTheReason() throws Exception {
        CosSDK.showProgressDialog();
        CosSDK.getData(json("p1/missing.dat", "", "copy.dat", EXPIRE));
        assertEquals("false", answer("NativeCallGetData"));
        // The reason reaches Unity as a separate AdLog message, here the stub's NoSuchKey service
        // error.
        assertTrue(answer("AdLog").contains("NoSuchKey"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        CosSDK.showProgressDialog();
        CosSDK.putData(json("p1/save.dat", tmp.getRoot() + "/none.dat", "", EXPIRE));
        assertEquals("false", answer("NativeCallPutData"));
        // The stub's client error names the missing local path.
        assertTrue(answer("AdLog").contains("none.dat"));

        File save = tmp.newFile("save.dat");
        CosSDK.showProgressDialog();
        CosSDK.putData(json("p1/save.dat", save.getPath(), "", START + 60));
        assertEquals("false", answer("NativeCallPutData"));
        // With expire_time at START + 60, already past, the stub's credential check throws a 403
        // AccessDenied before anything is copied.
        assertTrue(answer("AdLog").contains("AccessDenied"));
    }

    @Test
    public void createStopsAtTheFirstMissingKey() throws Exception {
        JSONObject json = new JSONObject(json("p1/save.dat", "/tmp/x", "", EXPIRE));
        json.remove("cosPath");
        // With cosPath removed, bucket is still read but cosPath, expire_time and updateFilePath
        // keep their defaults of null, 0 and null.
        CosModel model = CosModel.create(json.toString());
        assertEquals("saves-1250000000", model.getBucket());
        assertNull(model.getCosPath());
        assertEquals(0, model.getExpire_time());
        assertNull(model.getUpdateFilePath());
    }
}
