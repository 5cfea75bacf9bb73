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

import com.loopj.android.http.AsyncHttpClient;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.User;
import com.squareup.picasso.Picasso;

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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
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
        contextPerThread();
    }

    /**
     * The HTTP library runs every request in one shared context, where it keeps the request's
     * connection; two requests in flight at once can then take each other's released connection
     * and fail with "Connection has been shut down", a race that failed tests at random. Each
     * request thread gets a context of its own here, over the shared one.
     */
    private static void contextPerThread() {
        try {
            Field context = AsyncHttpClient.class.getDeclaredField("httpContext");
            context.setAccessible(true);
            HttpContext shared = (HttpContext) context.get(App.eHttp);
            if (shared instanceof ContextPerThread) return;
            context.set(App.eHttp, new ContextPerThread(shared));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static class ContextPerThread implements HttpContext {
        private final ThreadLocal<HttpContext> own;

        ContextPerThread(HttpContext shared) {
            own = ThreadLocal.withInitial(() -> new BasicHttpContext(shared));
        }

        @Override public Object getAttribute(String id) { return own.get().getAttribute(id); }
        @Override public void setAttribute(String id, Object obj) { own.get().setAttribute(id, obj); }
        @Override public Object removeAttribute(String id) { return own.get().removeAttribute(id); }
    }

    @After
    public void stopServer() {
        // A request still in flight would answer into the next test's main looper, where a toast
        // finds no application yet; requests made without a context can't be cancelled, so let
        // every one end here.
        App.eHttp.cancelAllRequests(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) App.eHttp.getThreadPool();
        ThreadPoolExecutor loads = picassoLoads();
        waitUntil("the requests in flight", () -> pool.getActiveCount() == 0
                && (loads == null || loads.getActiveCount() == 0) && shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    /**
     * The image loads of the Picasso instance that the app shares, or null before its first use. A
     * load that ends after the test, when the clock starts again, can post its statistics out of
     * order, and Picasso's statistics thread then dies on a division by zero.
     */
    private static ThreadPoolExecutor picassoLoads() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            Picasso picasso = (Picasso) singleton.get(null);
            if (picasso == null) return null;
            Field dispatcher = Picasso.class.getDeclaredField("dispatcher");
            dispatcher.setAccessible(true);
            Object loads = dispatcher.get(picasso);
            Field service = loads.getClass().getDeclaredField("service");
            service.setAccessible(true);
            return (ThreadPoolExecutor) service.get(loads);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
