/*
 * Drives the notice screens through a login and through the helpers shared by NewsTest and
 * StubTest, then checks both what the screens show and what the server's store records. Tests seed
 * or read the store's "gonggao", "ywtz" and "item_read" tables to prove where a post or a read
 * mark lands. To make pulls fail, tests repoint Const.server after a list has loaded, first at a
 * server answering with HTML and then at a socket that is closed while the request waits. Each
 * test logs in before opening a screen.
 */
package com.obnetor.yey;

import static com.obnetor.yey.ActivityTest.pullDown;
import static com.obnetor.yey.ActivityTest.slides;
import static com.obnetor.yey.ActivityTest.urls;
import static com.obnetor.yey.NewsTest.pickImage;
import static com.obnetor.yey.NewsTest.pickTwoAtOnce;
import static com.obnetor.yey.NewsTest.rec;
import static com.obnetor.yey.NewsTest.rows;
import static com.obnetor.yey.NewsTest.silentServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.obnetor.yey.model.Const;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Notices (公告): 园内公告 for every role, 园外通知 for the school, posting with images, read marks. */
public class NoticeTest extends StubTest {

    @Test
    public void parentPagesNoticesAndTheItemMarksItselfRead() {
        // The store already holds one notice, so with these ten there are eleven: the first page
        // shows 10, the second adds 1, and the third adds none.
        for (int i = 0; i < 10; i++) server.store.add("gonggao", rec("title", "通知" + i, "content", "c", "opuid", "1", "oprole", "1", "opname", "周建国", "optime", String.valueOf(1797000000 + i)));
        HomeActivity home = login("13900000004", "123456");
        home.findViewById(R.id.itv_fg_home_p_qytz).performClick();
        GonggaoListActivity list = next(GonggaoListActivity.class);
        waitUntil("园内公告", () -> rows(list.lv_yngg) == 10);
        list.onLoading(list.lv_yngg.getId());
        waitUntil("the second page", () -> rows(list.lv_yngg) == 11);
        list.onLoading(list.lv_yngg.getId());
        // The last load brings nothing, so the wait is for the list to stop working while its
        // count stays at 11.
        waitUntil("the empty last page", () -> !list.lv_yngg.isWorking && list.ynggs.size() == 11);

        // Position 10 is the eleventh row, the notice the store held before seeding; its title and
        // its item id 1 are checked below.
        list.lv_yngg.performItemClick(null, 10, 10);
        GonggaoItemActivity item = next(GonggaoItemActivity.class);
        waitUntil("the notice", () -> "元旦放假通知".equals(item.tv_title.getText().toString()));
        // The read mark is looked up by item id 1, by uid 4 for this parent account, and by type
        // "gg".
        waitUntil("the read mark", () -> server.store.first("item_read", o -> o.get("itemid").getAsInt() == 1
                && o.get("uid").getAsInt() == 4 && o.get("typ").getAsString().equals("gg")) != null);
    }

    @Test
    public void schoolPostsAnOutsideNoticeWithImagesShownInOrder() throws Exception {
        HomeActivity home = login("yangguang", "123456");
        home.findViewById(R.id.itv_fg_home_s_ywtz).performClick();
        GonggaoListActivity list = next(GonggaoListActivity.class);
        list.btn_2add.performClick();
        GonggaoAddActivity add = next(GonggaoAddActivity.class);
        type(add, R.id.et_act_gg_add_title, "区里的亲子运动会");
        type(add, R.id.et_act_gg_add_content, "周日上午在体育馆");
        pickImage(add, add.findViewById(R.id.iv_act_gg_add_1), 3);
        pickImage(add, add.findViewById(R.id.iv_act_gg_add_2), 4);
        add.btn_post.performClick();
        waitUntil("the post", add::isFinishing);
        assertEquals("新增成功", lastToast());

        // The first "ywtz" record is the new post, since this test adds only one; "gonggao" still
        // holding just one record shows that outside notices are stored apart.
        JsonObject gg = server.store.first("ywtz", o -> true);
        // The name was never typed, so it comes from the logged-in school account.
        assertEquals("周建国", gg.get("opname").getAsString());
        assertEquals(1, server.store.all("gonggao").size());
        String qnids = gg.get("qnids").getAsString();
        for (String k : qnids.split(";")) assertNotNull(k, server.store.files.get(k));

        // A refresh is forced so the list reloads and shows the new post.
        list.onRefreshing(list.lv_yngg.getId());
        waitUntil("园外通知", () -> rows(list.lv_yngg) == 1);
        list.lv_yngg.performItemClick(null, 0, 0);
        GonggaoItemActivity item = next(GonggaoItemActivity.class);
        waitUntil("the notice", () -> "区里的亲子运动会".equals(item.tv_title.getText().toString()));
        // The slider's images must follow the order of the keys in qnids.
        assertEquals(urls(qnids), slides(item, R.id.img_slider_container_act_ggi));
    }

    /** A pull answered by a page that isn't a list, or failing with no answer, lets go of the list. */
    @Test
    public void aPullWithoutAListEnds() throws Exception {
        login("13900000004", "123456");
        GonggaoListActivity list = open(GonggaoListActivity.class, new Intent());
        waitUntil("园内公告", () -> rows(list.lv_yngg) == 1);
        // Every path gets status 200 with an HTML page, so the request succeeds but its body is
        // not a list.
        HttpServer maintenance = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        maintenance.createContext("/", ex -> {
            byte[] page = "<html>维护中</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        maintenance.start();
        // The switch comes after the first load, so only the pull below reaches this server.
        Const.server = "http://127.0.0.1:" + maintenance.getAddress().getPort() + "/";
        pullDown(list.lv_yngg, 600);
        waitUntil("the pull answered by a page to end", () -> !list.lv_yngg.isWorking);
        // The server stops before silentServer points Const.server at a new socket.
        maintenance.stop(0);
        // Closing the socket at the end of the block fails the pull that is still waiting; the
        // assertion inside checks that the pull was still pending before that.
        try (ServerSocket silent = silentServer()) {
            pullDown(list.lv_yngg, 600);
            assertTrue(list.lv_yngg.isWorking);
        }
        waitUntil("the failed pull to end", () -> !list.lv_yngg.isWorking);
        // Neither failed pull changed the rows that were already shown.
        assertEquals(1, rows(list.lv_yngg));
    }

    /** A slot picked during another's upload keeps its own image; a failed upload frees its slot. */
    @Test
    public void imagesPickedAtOnceKeepTheirSlotsAndAFailedOneCanBePickedAgain() throws Exception {
        login("yangguang", "123456");
        GonggaoAddActivity add = open(GonggaoAddActivity.class, new Intent());
        pickTwoAtOnce(add, add.findViewById(R.id.iv_act_gg_add_1), add.findViewById(R.id.iv_act_gg_add_2));

        // A token the image host no longer takes, as it expired there.
        App.qnToken.put("token", "stub:expired:" + Base64.getUrlEncoder().encodeToString("{\"scope\":\"yey\",\"deadline\":1}".getBytes()));
        // A third slot, picked under the rejected token, must end with no tag and be tappable
        // again.
        View slot = add.findViewById(R.id.iv_act_gg_add_3);
        slot.performClick();
        pickPhoto(add, 0xFF000003);
        waitUntil("the failed upload", () -> "上传失败，请刷新重试".equals(lastToast()));
        assertNull(slot.getTag());
        assertTrue(slot.isEnabled());

        System.setProperty("yey.qnup", "127.0.0.1:1"); // no image host to reach there
        // A fresh screen leaves slot 1 empty, so this failure comes from the unreachable upload
        // host rather than from the token.
        GonggaoAddActivity offline = open(GonggaoAddActivity.class, new Intent());
        View first = offline.findViewById(R.id.iv_act_gg_add_1);
        first.performClick();
        pickPhoto(offline, 0xFF000004);
        waitUntil("the upload with no host to fail", () -> first.isEnabled() && first.getTag() == null);
    }
}
