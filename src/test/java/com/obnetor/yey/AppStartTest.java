package com.obnetor.yey;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the launcher activity from the manifest, then the screens it leads to,
 * each printed as it shows. With -Dyey.login=account:password it logs in on the login screen.
 */
public class AppStartTest extends StubTest {

    static void show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
    }

    @Test
    public void launcherShowsSplashThenLogin() throws Exception {
        System.out.println("stand-in server: " + server.base());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obnetor.yey");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        assertEquals(SplashActivity.class, launcher);
        show(Robolectric.buildActivity(launcher, launch).setup().get());
        LoginActivity login = next(LoginActivity.class);
        show(login);

        String account = System.getProperty("yey.login");
        if (account == null) return;
        String[] parts = account.split(":", 2);
        HomeActivity home = login(parts[0], parts[1]);
        show(home);
        System.out.println("user: " + App.user.name + ", role " + App.user.role);
    }
}
