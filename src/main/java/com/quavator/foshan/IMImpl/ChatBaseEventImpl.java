/*
 * Receives the IM SDK's login and link-close callbacks and reports the connection state to the web
 * page by calling getNetConnect('true') or getNetConnect('false') through the static
 * MyPandoraEntryActivity.context web view. Error code -1 (the account logged in elsewhere) also
 * triggers a full logout: the IM logout runs in the background, the application logs out, the
 * JPush alias is cleared, session keys are removed, the Agora signal logs out, and the page is
 * sent back to login. The observer given to setLoginOkForLaunchObserver receives only the next
 * login result and is then dropped. The activity from setVueGUI supplies preferences, the toast
 * context and the goBackToLogin web view; when it is null, the application instance and the static
 * context are used instead.
 */
package com.quavator.foshan.IMImpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import io.agora.AgoraAPIOnlySignal;

import java.util.Observer;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;
import net.openmob.mobileimsdk.android.event.ChatBaseEvent;

/**
 * onLoginMessage: 定义登录/重连服务器 结果的消息观察者
 * onLinkCloseMessage : 定义网络连接 断开的消息观察者
 */

public class ChatBaseEventImpl implements ChatBaseEvent {
    private static final String TAG = "gdl";
    private ChatActivity chartGUI = null;
    private MyPandoraEntryActivity vueGUI = null;
    private AgoraAPIOnlySignal signal=null;
    /**
     * Only assigned in the -1 branch, from the "userInfo" file of vueGUI if set, otherwise of the
     * application.
     */
    private SharedPreferences sharedPreferences;

    //  登录/重连 结果观察者对象，收到一次结果后即置空
    private Observer loginOkForLaunchObserver = null;

    /**
     * Zero means login or reconnect succeeded, and any other code means failure; the observer at
     * the end is notified in both cases.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onLoginMessage(int dwErrorCode)
    {
        Log.i(TAG, "【dwErrorCode】IM服务器登录="+dwErrorCode);
        if (dwErrorCode == 0){
            // The static activity and its web view are each checked, so nothing is sent to the
            // page when either is null.
            if(MyPandoraEntryActivity.context!=null){
                if(MyPandoraEntryActivity.context.web!=null){
                    Log.i(TAG, "net true");
                    MyPandoraEntryActivity.context.web.evaluateJavascript("getNetConnect('true')",null);
                }
            }

            Log.i(TAG, "【DEBUG_UI】IM服务器登录/重连成功！");
        }
        else{
            Log.e(TAG, "【DEBUG_UI】IM服务器登录/连接失败，错误代码："+dwErrorCode);
            if(MyPandoraEntryActivity.context!=null){
                if(MyPandoraEntryActivity.context.web!=null){
                    Log.i(TAG, "net false");
                    MyPandoraEntryActivity.context.web.evaluateJavascript("getNetConnect('false')",null);
                }
            }
            // 账号在其它地点登录：清除登录状态并返回登录页
            if(dwErrorCode==-1){
                signal=MyApplication.getmAgoraAPI();
                // Both branches open the same "userInfo" preference file; only the Context
                // differs.
                if(vueGUI == null){
                  sharedPreferences = MyApplication.getInstance().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
                }else{
                  sharedPreferences= vueGUI.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
                }
                // doLogout only starts an AsyncTask, so the steps below run without waiting for
                // the UDP logout to finish.
                doLogout();
                MyApplication.getInstance().logout();
                JPushInterface.setAlias(MyApplication.getInstance(),1,"");
                // commit writes synchronously, so the removed session keys and isDes=true are
                // stored before the page is sent back to login.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("sessionId");
                editor.remove("JSESSIONID");
                editor.putBoolean("isDes",true);
                editor.commit();
                signal.logout();
                // Prefers the vueGUI web view and only falls back to the static context when
                // vueGUI or its web view is null.
                if(vueGUI != null && vueGUI.web!=null){
                    vueGUI.web.evaluateJavascript("goBackToLogin()",null);
                }else{
                    if(MyPandoraEntryActivity.context!=null&&MyPandoraEntryActivity.context.web!=null){
                        MyPandoraEntryActivity.context.web.evaluateJavascript("goBackToLogin()",null);
                    }
                }
               Toast.makeText(vueGUI != null ? vueGUI : MyApplication.getInstance(),"该账号在其它地点登录",Toast.LENGTH_LONG).show();
            }
        }

        // Passes the error code as the update argument, then clears the field so that later
        // reconnect results do not reach it.
        if(loginOkForLaunchObserver != null)
        {
            loginOkForLaunchObserver.update(null, dwErrorCode);
            loginOkForLaunchObserver = null;
        }
    }

    /**
     * Only tells the page the network is down and logs it; no login state is reset here.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onLinkCloseMessage(int dwErrorCode)
    {
        if(MyPandoraEntryActivity.context!=null){
            if(MyPandoraEntryActivity.context.web!=null){
                Log.i(TAG, "net onLinkCloseMessage false");
                MyPandoraEntryActivity.context.web.evaluateJavascript("getNetConnect('false')",null);

            }
        }
        Log.e(TAG, "【DEBUG_UI】与IM服务器的网络连接出错关闭了，error："+dwErrorCode);
    }

    public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver)
    {
        this.loginOkForLaunchObserver = loginOkForLaunchObserver;
    }

    /**
     * Returns this so the setters can be chained.
     */
    public ChatBaseEventImpl setChartGUI(ChatActivity chartGUI)
    {
        this.chartGUI = chartGUI;
        return this;
    }
    public ChatBaseEventImpl setVueGUI(MyPandoraEntryActivity vueGUI)
    {
        this.vueGUI = vueGUI;
        return this;
    }

    //  发送注销命令
    private void doLogout()
    {
        // sendLoginout runs on a background thread; onPostExecute then runs on the UI thread,
        // where the Toast is shown.
        new AsyncTask<Object, Integer, Integer>(){
            @Override
            protected Integer doInBackground(Object... params)
            {
                int code = -1;
                try
                {
                    // Any exception leaves code at -1, which onPostExecute reports as a failed
                    // logout.
                    code = LocalUDPDataSender.getInstance(vueGUI).sendLoginout();
                }
                catch (Exception e)
                {
                    code = -1;
                }

                // 重置初始化标记，以便之后重新初始化
                IMClientManager.getInstance(vueGUI).resetInitFlag();

                return code;
            }

            @Override
            protected void onPostExecute(Integer code)
            {
                // Only 0 counts as success; for -1 or any other code the failure toast is shown.
                if(code == 0)
                    Log.d("vueGUI", "注销登陆请求已完成！");
                else
                    Toast.makeText(MyApplication.getInstance(), "注销登陆请求发送失败", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
