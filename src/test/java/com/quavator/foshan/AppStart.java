package com.quavator.foshan;

import com.quavator.foshan.vue.Helper;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import org.junit.Test;

/**
 * The start (mvn -B test -Dtest=AppStart): the server replacement, the app from its launcher, and
 * what the H5 page does when a user signs in. It prints what happened and asserts nothing.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        MyPandoraEntryActivity screen = launch();
        System.out.println("screen: " + screen.getClass().getName());
        Helper helper = new Helper();
        helper.loadOk(screen);
        helper.login(screen, loginJson(1001, token(1001)));
        try {
            waitFor("IM answer and friends", () -> lastJs(screen) != null && count("select * from user") > 0);
        } catch (AssertionError e) {
            System.out.println(e.getMessage());
        }
        System.out.println("page told: " + lastJs(screen));
        System.out.println("friends stored: " + column("select nickName from user where isGroup = 1"));
        System.out.println("groups stored: " + column("select nickName from user where isGroup = 2"));
    }
}
