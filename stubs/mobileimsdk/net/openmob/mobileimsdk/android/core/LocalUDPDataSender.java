// Replacement for the IM client SDK's sender: builds login, logout and data packets and hands them to ClientCoreSDK.
package net.openmob.mobileimsdk.android.core;

import android.content.Context;
import android.os.AsyncTask;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class LocalUDPDataSender {
    private static final LocalUDPDataSender INSTANCE = new LocalUDPDataSender();

    public static LocalUDPDataSender getInstance(Context context) {
        return INSTANCE;
    }

    public int sendLogin(String loginUserId, String loginToken) {
        return ClientCoreSDK.getInstance().send(packet("login", loginUserId, null, null, 0, loginToken));
    }

    public int sendLoginout() {
        return ClientCoreSDK.getInstance().send(packet("logout", ClientCoreSDK.getInstance().getCurrentLoginUserId(), null, null, 0, null));
    }

    public int sendCommonData(String dataContent, String toUserId, String fingerPrint, int typeu) {
        ClientCoreSDK sdk = ClientCoreSDK.getInstance();
        // A failed send throws here, while MobileIMSDK's sendCommonData returns a nonzero error
        // code instead.
        if (sdk.send(packet("data", sdk.getCurrentLoginUserId(), toUserId, fingerPrint, typeu, dataContent)) != 0)
            throw new RuntimeException("IM socket failure");
        return 0;
    }

    private static Protocal packet(String type, String from, String to, String fp, int typeu, String dataContent) {
        Protocal p = new Protocal();
        p.setType(type);
        p.setFrom(from);
        p.setTo(to);
        p.setFp(fp);
        p.setTypeu(typeu);
        p.setDataContent(dataContent);
        return p;
    }

    public static class SendCommonDataAsync extends AsyncTask<Object, Integer, Integer> {
        private final Context context;
        private final String dataContent;
        private final String toUserId;
        private final String fingerPrint;
        private final int typeu;

        public SendCommonDataAsync(Context context, String dataContent, String toUserId, String fingerPrint, int typeu) {
            this.context = context;
            this.dataContent = dataContent;
            this.toUserId = toUserId;
            this.fingerPrint = fingerPrint;
            this.typeu = typeu;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return LocalUDPDataSender.getInstance(context).sendCommonData(dataContent, toUserId, fingerPrint, typeu);
        }

        @Override
        protected void onPostExecute(Integer code) {
        }
    }
}
