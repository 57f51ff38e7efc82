// Stand-in for the call-signalling SDK: keeps login status and channel members locally; callbacks run on the calling thread.
package io.agora;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgoraAPIOnlySignal {
    private static AgoraAPIOnlySignal instance;
    private final Map<String, Set<String>> channels = new HashMap<>();
    private final Map<String, String> attrs = new HashMap<>();
    private IAgoraAPI.ICallBack callBack;
    private String account;
    private int status;

    public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
        if (instance == null) instance = new AgoraAPIOnlySignal();
        return instance;
    }

    public void callbackSet(IAgoraAPI.ICallBack callBack) {
        this.callBack = callBack;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Succeeds at once for any arguments and calls onLoginSuccess before returning. The SDK
     * contacts its server first and may call onLoginFailed instead.
     */
    public void login(String appId, String account, String token, int uid, String deviceId) {
        this.account = account;
        status = 2;
        if (callBack != null) callBack.onLoginSuccess(uid, 0);
    }

    public void logout() {
        account = null;
        status = 0;
        if (callBack != null) callBack.onLogout(0);
    }

    private Set<String> members(String channel) {
        Set<String> set = channels.get(channel);
        if (set == null) channels.put(channel, set = new HashSet<>());
        return set;
    }

    public void channelInviteUser2(String channel, String account, String extra) {
        if (this.account != null) members(channel).add(this.account);
    }

    public void channelInviteAccept(String channel, String account, int uid, String extra) {
        if (this.account != null) members(channel).add(this.account);
    }

    public void channelInviteRefuse(String channel, String account, int uid, String extra) {
    }

    public void channelInviteEnd(String channel, String account, int uid) {
        members(channel).remove(this.account);
    }

    public void channelLeave(String channel) {
        members(channel).remove(account);
    }

    /**
     * Counts only accounts this instance added locally, not the channel's remote members.
     */
    public void channelQueryUserNum(String channel) {
        if (callBack != null) callBack.onChannelQueryUserNumResult(channel, 0, members(channel).size());
    }

    public void channelSetAttr(String channel, String name, String value) {
        attrs.put(channel + "/" + name, value);
    }
}
