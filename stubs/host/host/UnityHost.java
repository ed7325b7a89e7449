// The start (stubs/host, see README): does Unity's part and no more. It builds the activity Unity runs in,
// with WeChat and its sign-in server on the device, then makes each call of the file named by -Dcalls
// by reflection, as AndroidJavaClass.CallStatic does, and waits for the work it started to settle.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.ixberia.wechatsdk.wxapi.WXEntryActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHost {
    @Test
    public void run() throws Exception {
        start();
        WeChatServer.start();
        int toasts = 0;
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.replace('\t', ' '));
            String[] call = line.split("\t");
            String[] args = Arrays.copyOfRange(call, 1, call.length);
            Class<?>[] types = new Class<?>[args.length];
            // Every argument is passed as a String, so only methods whose parameters are all
            // String are found, while Unity's CallStatic also passes ints, bools and other types.
            Arrays.fill(types, String.class);
            int dot = call[0].lastIndexOf('.');
            try {
                Class.forName(call[0].substring(0, dot)).getMethod(call[0].substring(dot + 1), types).invoke(null, (Object[]) args);
            } catch (InvocationTargetException e) {
                // The thrown exception is only printed and the next call goes on, whereas Unity
                // raises it in the C# caller as an AndroidJavaException.
                System.out.println("! " + e.getCause());
            }
            settle(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog shown = Shadow.extract(dialog);
                System.out.println("dialog on screen: " + shown.getTitle() + " / " + shown.getMessage());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** What is there before Unity calls the plug-in: the game's assets, WeChat, Unity's activity. */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File asset : new File("stubs/host/assets").listFiles()) {
                out.putNextEntry(new ZipEntry("assets/" + asset.getName()));
                out.write(Files.readAllBytes(asset.toPath()));
            }
        }
        app.getAssets().addAssetPath(zip.getPath());
        WeChatApp.install(app, WXEntryActivity.class);
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Runs the main looper and lets WeChat answer until done holds, or (done null) nothing happens for 2 s. */
    public static void settle(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long now = System.currentTimeMillis();
        long quietSince = now;
        int messages = UnityPlayer.messages.size();
        while (now < quietSince + (done == null ? 2000 : 20000) && (done == null || !done.getAsBoolean())) {
            looper.poll(100);
            boolean busy = !looper.isIdle() | WeChatApp.answerRequests(RuntimeEnvironment.getApplication());
            looper.idle();
            now = System.currentTimeMillis();
            if (busy || UnityPlayer.messages.size() > messages) {
                messages = UnityPlayer.messages.size();
                quietSince = now;
            }
        }
        looper.idle();
    }
}
