// Stand-in for the call-signalling SDK's API interface: holds the callback interface the app implements.
package io.agora;

/**
 * Declares only the callback interface, while the SDK's IAgoraAPI also declares its login, invite
 * and channel calls.
 */
public interface IAgoraAPI {
    interface ICallBack {
        void onLoginSuccess(int uid, int fd);
        void onLoginFailed(int i);
        void onLogout(int ecode);
        void onInvokeRet(String s, String s1, String s2);
        void onMessageSendProgress(String s, String s1, String s2, String s3);
        void onMessageSendError(String s, int i);
        void onMessageSendSuccess(String s);
        void onMessageAppReceived(String s);
        void onMessageInstantReceive(String s, int i, String s1);
        void onMessageChannelReceive(String s, String s1, int i, String s2);
        void onMsg(String s, String s1, String s2);
        void onBCCall_result(String s, String s1, String s2);
        void onLog(String s);
        void onInviteReceived(String s, String s1, int i, String s2);
        void onInviteReceivedByPeer(String s, String s1, int i);
        void onInviteAcceptedByPeer(String s, String s1, int i, String s2);
        void onInviteRefusedByPeer(String s, String s1, int i, String s2);
        void onInviteFailed(String s, String s1, int i, int i1, String s2);
        void onInviteEndByPeer(String s, String s1, int i, String s2);
        void onInviteEndByMyself(String s, String s1, int i);
        void onInviteMsg(String s, String s1, int i, String s2, String s3, String s4);
        void onError(String s, int i, String s1);
        void onQueryUserStatusResult(String s, String s1);
        void onDbg(String s, byte[] bytes);
        void onUserAttrResult(String s, String s1, String s2);
        void onUserAttrAllResult(String s, String s1);
        void onChannelJoined(String s);
        void onChannelJoinFailed(String s, int i);
        void onChannelLeaved(String s, int i);
        void onChannelUserJoined(String s, int i);
        void onChannelUserLeaved(String s, int i);
        void onChannelQueryUserNumResult(String channel, int ecode, int num);
        void onChannelQueryUserIsIn(String s, String s1, int i);
        void onChannelAttrUpdated(String s, String s1, String s2, String s3);
        void onReconnecting(int i);
        void onReconnected(int i);
        void onChannelUserList(String[] strings, int[] ints);
    }
}
