package com.quavator.foshan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.google.gson.JsonObject;
import com.quavator.foshan.IMImpl.IMClientManager;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.receiver.MyReceiver;
import com.quavator.foshan.vue.Helper;
import com.quavator.foshan.vue.MyPandoraEntry;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import io.agora.AgoraAPIOnlySignal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Runs the app under Robolectric against the server replacement, as the H5 page would drive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        server.reset();
        // FileProvider's static cache keeps an earlier test's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void releaseIm() {
        IMClientManager.getInstance(RuntimeEnvironment.getApplication()).resetInitFlag();
        MyReceiver.pushType = null;
        ReflectionHelpers.setStaticField(AgoraAPIOnlySignal.class, "instance", null);
    }

    /** Starts the app from its launcher, as Android does, and returns the H5 host screen it opens. */
    protected MyPandoraEntryActivity launch() {
        MyPandoraEntry entry = Robolectric.buildActivity(MyPandoraEntry.class).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        return Robolectric.buildActivity(MyPandoraEntryActivity.class, next).setup().get();
    }

    /** The sign-in answer the H5 page hands to Helper.login for a user of the server's data. */
    protected String loginJson(int userId, String token) throws Exception {
        JsonObject user = user(userId);
        JSONObject result = new JSONObject()
                .put("userId", userId)
                .put("userName", user.get("userName").getAsString())
                .put("nickName", user.get("nickName").getAsString())
                .put("userIcon", user.get("userIcon").getAsString())
                .put("token", token)
                .put("caibianHost", "http://app-server.example:8088/manuscripts")
                .put("moni", "0")
                .put("time", System.currentTimeMillis());
        return new JSONObject().put("code", 0).put("JSESSIONID", "session-" + userId).put("result", result).toString();
    }

    protected JsonObject user(int userId) {
        for (com.google.gson.JsonElement u : server.data().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userId").getAsInt() == userId) {
                return u.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no user " + userId);
    }

    protected String token(int userId) {
        return user(userId).get("token").getAsString();
    }

    /** Another phone signed in to the IM server as the given user. */
    protected ImPeer peer(int uid) throws Exception {
        return new ImPeer(uid, token(uid), RuntimeEnvironment.getApplication().getString(R.string.des_code));
    }

    /** Launches the app and signs in as the page does; waits for the IM answer and the friend list. */
    protected MyPandoraEntryActivity signIn(int userId) throws Exception {
        MyPandoraEntryActivity activity = launch();
        new Helper().login(activity, loginJson(userId, token(userId)));
        waitFor("IM sign-in", () -> "getNetConnect('true')".equals(lastJs(activity)));
        waitFor("friends stored", () -> count("select * from user where isGroup = 1") > 0);
        return activity;
    }

    protected static String lastJs(MyPandoraEntryActivity activity) {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    protected static int count(String sql, String... args) {
        Cursor c = MyApplication.getDatabaseHelper().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The given column of each row the query returns, as text. */
    protected static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        Cursor c = MyApplication.getDatabaseHelper().getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return values;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
