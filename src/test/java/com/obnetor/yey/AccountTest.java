/*
 * Robolectric tests that drive the account screens through their views and check each result in up
 * to three places: the static App.user, the "acc" shared preferences, and the records in
 * server.store that the app's requests change. Screens are reached by building an activity or by
 * following the next started one, and replies are awaited with waitUntil on a toast or a view
 * instead of being read at once. Since App.user is static and shared, several tests replace it
 * with a fresh User to stand for a restart that must recover from preferences.
 */
package com.obnetor.yey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.User;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

/** The account jobs: start, login, registration, profile, avatar, logout, session recovery. */
public class AccountTest extends StubTest {
    /**
     * The password the tests log accounts in with; the teacher profile test replaces it for its
     * account.
     */
    static final String PW = "123456";

    /** Leaves the account stored as an earlier run of the app did, with nothing in memory. */
    static void storedAccount(int role, int uid) {
        // Set on the live App.user before putUserToPreference and before the fresh User replaces
        // it, so these values are what gets stored.
        App.user.role = role;
        App.user.uid = uid;
        App.putUserToPreference();
        App.user = new User();
    }

    static void myTab(HomeActivity home) {
        // Index 3 is the 我的 tab; its fragment view appears only after the switch is processed,
        // hence the wait for its save button.
        home.switchToTab(3);
        waitUntil("the 我的 tab", () -> home.findViewById(R.id.btn_frag_wd_save) != null);
    }

    @Test
    public void storedParentStartsQuietlyAndWaitsForChildren() {
        // Role 4 with uid 5 is a parent known to the server; the splash must reach home without a
        // login screen and with that parent's children loaded.
        storedAccount(4, 5);
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(HomeActivity.class);
        assertEquals("陈静", App.user.name);
        assertEquals(2, App.user.students.size());
        assertEquals(103, App.user.curChildId);
    }

    @Test
    public void storedAccountUnknownToServerGoesToLogin() {
        // uid 99 is unknown to the server, so the splash must fall back to login and clear the
        // stored uid, which then reads as the -1 default.
        storedAccount(4, 99);
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(LoginActivity.class);
        assertEquals("未知错误，请重启APP", lastToast());
        assertEquals(-1, App.sharedPreferences("acc").getInt("uid", -1));
    }

    @Test
    public void splashLeftDuringTheCountdownOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Eight seconds of main-looper time let any delayed start posted by the splash run; the
        // left splash must start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void schoolWithoutAdminMarkStillReadsItsSchool() {
        // The school record without its sadmin field must still log in, read as not super admin,
        // with its school code kept.
        server.store.user(1).remove("sadmin");
        login("yangguang", PW);
        assertFalse(App.user.superAdmin);
        assertEquals("YG2024", App.user.ztsbm);
    }

    @Test
    public void loginWrongPasswordForgottenNoteThenLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, "13800000002");
        type(login, R.id.et_login_pass, "654321");
        click(login, R.id.btn_login_login);
        // The toast comes from the server's reply, so it is awaited rather than asserted at once.
        waitUntil("the refusal", () -> "账号/手机或密码错误".equals(lastToast()));
        click(login, R.id.btn_login_2forget);
        assertEquals("请联系所在学校重置密码",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlg_cfm_txt)).getText().toString());

        login("13800000002", PW);
        assertEquals(2, App.user.role);
        assertEquals("小一班", App.user.cls);
        // The login stored uid 2; clearing App.user and refreshing from preferences then shows
        // other fields, such as yydj, survived too.
        assertEquals(2, App.sharedPreferences("acc").getInt("uid", -1));
        App.user = new User();
        App.refreshUserFromPref();
        assertEquals("二级甲等", App.user.yydj);
    }

    @Test
    public void parentRegistersWithSchoolCodeAndLandsHomeWithChild() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login_2reg);
        RegParentActivity reg = next(RegParentActivity.class);
        type(reg, R.id.tf_reg_p_phone, "13912345678");
        type(reg, R.id.tf_reg_p_pass1, "abcdef");
        type(reg, R.id.tf_reg_p_pass2, "abcdef");
        type(reg, R.id.tf_reg_p_ztsbm, "YG2024");
        type(reg, R.id.tf_reg_p_name, "刘洋");
        type(reg, R.id.tf_reg_p_sfz, "110101199001010011");
        type(reg, R.id.tf_reg_p_bbname, "刘小乐");
        type(reg, R.id.tf_reg_p_bbsfz, "110101202012120054");
        click(reg, R.id.btn_reg_p_post);
        // A successful registration goes through the splash to home, as a fresh start would.
        next(SplashActivity.class);
        next(HomeActivity.class);
        assertEquals(4, App.user.role);
        assertEquals(105, App.user.curChildId);
        assertEquals("中一班", App.user.students.get(0).cls);
    }

    @Test
    public void teacherRegistersAndLandsHome() {
        RegTeacherActivity reg = open(RegTeacherActivity.class, new Intent());
        type(reg, R.id.tf_reg_t_phone, "13512345678");
        type(reg, R.id.tf_reg_t_pass1, "abcdef");
        type(reg, R.id.tf_reg_t_pass2, "abcdef");
        type(reg, R.id.tf_reg_t_ztsbm, "YG2024");
        type(reg, R.id.tf_reg_t_name, "赵敏");
        type(reg, R.id.tf_reg_t_sfz, "110101199202020027");
        click(reg, R.id.btn_reg_t_post);
        next(SplashActivity.class);
        next(HomeActivity.class);
        assertEquals(2, App.user.role);
        assertEquals("阳光幼儿园", App.user.school);
        // The typed school code YG2024 was resolved to school 1 on the stored record, and its name
        // shows in App.user.
        assertEquals(1, server.store.user(App.user.uid).get("schoolId").getAsInt());
    }

    @Test
    public void registrationRefusedForUnknownCodeOrTakenPhone() {
        RegParentActivity p = open(RegParentActivity.class, new Intent());
        type(p, R.id.tf_reg_p_phone, "13912345678");
        type(p, R.id.tf_reg_p_pass1, "abcdef");
        type(p, R.id.tf_reg_p_pass2, "abcdef");
        type(p, R.id.tf_reg_p_ztsbm, "XX0000");
        type(p, R.id.tf_reg_p_name, "刘洋");
        type(p, R.id.tf_reg_p_sfz, "110101199001010011");
        type(p, R.id.tf_reg_p_bbsfz, "110101202012120054");
        click(p, R.id.btn_reg_p_post);
        // endsWith, because the refusal text may carry a prefix before the server's message.
        waitUntil("the refusal", () -> String.valueOf(lastToast()).endsWith("主体识别码不存在"));

        RegTeacherActivity t = open(RegTeacherActivity.class, new Intent());
        type(t, R.id.tf_reg_t_phone, "13800000003");
        type(t, R.id.tf_reg_t_pass1, "abcdef");
        type(t, R.id.tf_reg_t_pass2, "abcdef");
        type(t, R.id.tf_reg_t_ztsbm, "YG2024");
        type(t, R.id.tf_reg_t_name, "赵敏");
        type(t, R.id.tf_reg_t_sfz, "110101199202020027");
        click(t, R.id.btn_reg_t_post);
        waitUntil("the refusal", () -> String.valueOf(lastToast()).endsWith("手机号已被注册"));
        // The user count stays at 6, so neither refused registration wrote a record.
        assertEquals(6, server.store.all("users").size());
    }

    @Test
    public void teacherProfileShowsDatesSavesEditsAndNewPasswordWorks() throws Exception {
        HomeActivity home = login("13800000002", PW);
        myTab(home);
        assertEquals("2015-09-01", text(home, R.id.et_frag_wd_rzrq));
        // Expected years are computed the same way, so the check holds whatever today's date is.
        assertEquals(Period.between(LocalDate.of(2015, 9, 1), LocalDate.now()).getYears() + "",
                text(home, R.id.et_frag_wd_rznx));

        // As in the parent test, save is pressed once before any typing, and the later presses
        // submit.
        click(home, R.id.btn_frag_wd_save);
        type(home, R.id.et_frag_wd_xqtc, "绘画");
        type(home, R.id.et_frag_wd_sjh, "13800000009");
        type(home, R.id.et_frag_wd_passwd, "熊猫abcd");
        type(home, R.id.et_frag_wd_pass2, "熊猫abce");
        click(home, R.id.btn_frag_wd_save);
        // Mismatched passwords are refused on the screen; no wait is needed.
        assertEquals("两次密码不一致", lastToast());
        type(home, R.id.et_frag_wd_pass2, "熊猫abcd");
        click(home, R.id.btn_frag_wd_save);
        waitUntil("the save", () -> "修改成功".equals(lastToast()));
        JsonObject u = server.store.user(2);
        assertEquals("绘画", u.get("xqtc").getAsString());
        // Midnight of 2015-09-01 UTC is 1441065600; less 28800 (8 hours) gives 1441036800, so the
        // unchanged date shown in the field was written back as 2015-09-01 at UTC+8.
        assertEquals(1441036800, u.get("rzrq").getAsInt());

        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(other, R.id.et_login_phone, "13800000009");
        // A wrong password on the new phone is refused before the right one succeeds, so the new
        // phone and password both took effect.
        type(other, R.id.et_login_pass, "熊猫wxyz");
        click(other, R.id.btn_login_login);
        waitUntil("the refusal", () -> "账号/手机或密码错误".equals(lastToast()));
        login("13800000009", "熊猫abcd");
        assertEquals("绘画", App.user.xqtc);
    }

    @Test
    public void parentProfileSavesEachChangeAndRefusesOthersIdNumber() {
        HomeActivity home = login("13900000004", PW);
        myTab(home);
        // For a parent the name field holds the child's name and clxr the parent's.
        assertEquals("张小明", text(home, R.id.et_frag_wd_name));
        assertEquals("张伟", text(home, R.id.et_frag_wd_clxr));

        click(home, R.id.btn_frag_wd_save);
        type(home, R.id.et_frag_wd_clxr, "张");
        click(home, R.id.btn_frag_wd_save);
        // A one-character parent name is refused on the screen.
        assertEquals("家长或小孩姓名不正确", lastToast());
        type(home, R.id.et_frag_wd_clxr, "张伟");
        type(home, R.id.et_frag_wd_name, "张明明");
        type(home, R.id.et_frag_wd_sfz, "1101");
        click(home, R.id.btn_frag_wd_save);
        assertEquals("家长或小孩身份证位数不正确", lastToast());
        type(home, R.id.et_frag_wd_sfz, "110101202105060012");
        click(home, R.id.btn_frag_wd_save);
        waitUntil("the save", () -> "修改成功".equals(lastToast()));
        JsonObject child = server.store.student(101);
        assertEquals("张明明", child.get("name").getAsString());
        assertEquals("110101202105060012", child.get("sfz").getAsString());
        // The saved ID number went to child 101 only; parent 4 keeps their own.
        assertEquals("110101198805200039", server.store.user(4).get("sfz").getAsString());
        waitUntil("the children reloaded", () -> App.user.students.size() == 1 && "张明明".equals(App.user.students.get(0).name));

        click(home, R.id.btn_frag_wd_save);
        // sfz01 takes an ID number already registered to another account, which the server
        // refuses.
        type(home, R.id.et_frag_wd_sfz01, "110101198707080029");
        click(home, R.id.btn_frag_wd_save);
        waitUntil("the refusal", () -> "手机号或身份证号已被注册".equals(lastToast()));
    }

    @Test
    public void avatarUploadsThroughQiniuAndSurvivesNewLogin() throws Exception {
        HomeActivity home = login("yangguang", PW);
        myTab(home);
        File img = new File(home.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // A real 16×16 PNG, so the picked file decodes as a picture.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(home, R.id.iv_frag_wd_avatar);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // Answers the picker intent the avatar click started with the file's URI.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        waitUntil("the avatar saved", () -> "操作成功".equals(lastToast()));

        String key = server.store.user(1).get("avatar").getAsString();
        byte[] stored = server.store.files.get(key);
        assertTrue(stored.length > 0);
        // The stored key, read back through Const.qnserver, must give the very bytes the store
        // holds.
        try (InputStream in = new URL(Const.qnserver + "/" + key).openStream()) {
            assertArrayEquals(stored, in.readAllBytes());
        }
        login("yangguang", PW);
        // A new login reloads the profile, and the avatar key is still there.
        assertEquals(key, App.user.avatar);
    }

    /**
     * A picked file that is no picture is passed over; an upload to an image host that can't be
     * reached says so; one whose screen is left is still saved.
     */
    @Test
    public void avatarThatIsNoPictureOrFailsOrWhoseScreenIsLeft() {
        // Uploads go to port 1 on loopback, so the upload attempt fails.
        System.setProperty("yey.qnup", "127.0.0.1:1");
        for (String account : new String[]{"yangguang", "13900000004"}) {
            HomeActivity home = login(account, PW);
            myTab(home);
            click(home, R.id.iv_frag_wd_avatar);
            pickNoPicture(home);
            // After a file that is no picture the avatar stays clickable for another try.
            assertTrue(home.findViewById(R.id.iv_frag_wd_avatar).isEnabled());
            click(home, R.id.iv_frag_wd_avatar);
            pickPhoto(home, 0xFF00FF00);
            // The failure must both show its toast and re-enable the avatar.
            waitUntil("the failure", () -> "上传失败，请重试".equals(lastToast()) && home.findViewById(R.id.iv_frag_wd_avatar).isEnabled());
            // Cleared so the next account's wait cannot match this account's failure toast.
            ShadowToast.reset();
        }

        // Uploads now go to the test server's port, so this one can succeed.
        System.setProperty("yey.qnup", "127.0.0.1:" + server.port());
        // Built directly, for the account logged in last in the loop, the parent with uid 4.
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).setup();
        myTab(left.get());
        click(left.get(), R.id.iv_frag_wd_avatar);
        pickPhoto(left.get(), 0xFF0000FF);
        // The screen is destroyed before the upload ends; the save must still finish and toast.
        left.pause().stop().destroy();
        waitUntil("the avatar saved", () -> "操作成功".equals(lastToast()));
        assertTrue(server.store.user(4).has("avatar"));
    }

    @Test
    public void logoutClearsAccountAndOpensLogin() {
        HomeActivity home = login("13900000005", PW);
        myTab(home);
        click(home, R.id.btn_frag_wd_logout);
        // The logout must start an intent that resolves to LoginActivity.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name);
        assertEquals(-1, App.sharedPreferences("acc").getInt("uid", -1));
        assertEquals(-1, App.user.uid);
    }

    @Test
    public void lostSessionIsReopenedByQuietLogin() {
        HomeActivity home = login("13900000004", PW);
        ((DefaultHttpClient) App.eHttp.getHttpClient()).getCookieStore().clear();
        home.switchToTab(1);
        // Opening tab 1 makes a list request; its 606 answer sets App.sessionError.
        waitUntil("a list answered 606", () -> App.sessionError);
        // A new home screen sees the session error, logs in quietly and opens home again, which
        // next picks up.
        Robolectric.buildActivity(HomeActivity.class).setup();
        next(HomeActivity.class);
        assertFalse(App.sessionError);
        assertFalse(((DefaultHttpClient) App.eHttp.getHttpClient()).getCookieStore().getCookies().isEmpty());
        // After the quiet login the first child, 101, is current again.
        assertEquals(101, App.user.curChildId);
    }
}
