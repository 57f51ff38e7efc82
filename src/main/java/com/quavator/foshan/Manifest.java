/*
 * Holds the custom permission name strings used by the push integrations as constants inside the
 * nested permission class.
 */
package com.quavator.foshan;

final public class Manifest {
    final public static class permission {
        /**
         * 允许mipush推送
         */
        public static final String MIPUSH_RECEIVE = "com.quavator.foshan.permission.MIPUSH_RECEIVE";

        /**
         * 允许个推推送
         */
        public static final String foshan = "getui.permission.GetuiService.com.zkwg.foshan";
        public static final String C2D_MESSAGE = "com.quavator.foshan.permission.C2D_MESSAGE";
        /**
         * JPUSH_MESSAGE 允许極光推送
         */
        public static final String JPUSH_MESSAGE = "com.quavator.foshan.permission.JPUSH_MESSAGE";

        /**
         * These names share the com.quavator.foshan.permission prefix, except MESSAGE, which adds
         * a push segment to it.
         */
        public static final String PUSH_PROVIDER = "com.quavator.foshan.permission.PUSH_PROVIDER";
        public static final String PROCESS_PUSH_MSG = "com.quavator.foshan.permission.PROCESS_PUSH_MSG";
        public static final String MESSAGE = "com.quavator.foshan.push.permission.MESSAGE";
        public static final String PUSH_WRITE_PROVIDER = "com.quavator.foshan.permission.PUSH_WRITE_PROVIDER";
    }
}
