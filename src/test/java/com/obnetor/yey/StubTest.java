package com.obnetor.yey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the app under Robolectric against a fresh stand-in server for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    protected StubServer server;

    @Before
    public void pointAppAtServer() {
        server = StubServer.start(0);
        Const.server = server.base();
        Const.qnserver = server.base() + "qn";
        System.setProperty("yey.qnup", "127.0.0.1:" + server.port());
        App.user = new User();
        App.online = false;
        App.sessionError = false;
        App.qnToken.clear();
    }

    @After
    public void stopServer() {
        // A request still in flight would answer into the next test's main looper, where a toast
        // finds no application yet; requests made without a context can't be cancelled, so let
        // every one end here.
        App.eHttp.cancelAllRequests(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) App.eHttp.getThreadPool();
        waitUntil("the requests in flight", () ->
                pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    /** Lets the main looper run, its clock going on, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start the given screen and creates it as the system would. */
    protected static <T extends Activity> T next(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil("a start of " + screen.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the gallery the screen just opened with a one-colour picture. */
    protected static void pickPhoto(Activity a, int color) {
        pickFile(a, "photo" + color, png(color));
    }

    /** Answers the gallery with a file that is no picture, which a device's decoder reads as null. */
    protected static void pickNoPicture(Activity a) {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pickFile(a, "doc", "不是图片".getBytes());
    }

    private static void pickFile(Activity a, String name, byte[] data) {
        Uri uri = Uri.parse("content://media/" + name);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen and returns the home screen it opens. */
    protected static HomeActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, account);
        type(login, R.id.et_login_pass, password);
        login.findViewById(R.id.btn_login_login).performClick();
        return next(HomeActivity.class);
    }
}
