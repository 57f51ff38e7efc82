// Stand-in for the Getui push client: keeps the bound alias.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    public String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only records the alias locally; the Getui server is not told.
     */
    public void bindAlias(Context context, String alias, String sn) {
        this.alias = alias;
    }

    public void unBindAlias(Context context, String alias, boolean onlyThisClient, String sn) {
        if (alias != null && alias.equals(this.alias)) this.alias = null;
    }
}
