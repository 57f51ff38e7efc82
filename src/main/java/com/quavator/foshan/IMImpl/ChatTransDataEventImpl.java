/*
 * Hands each received message to a SaveChat built from the current chat and main activities, and
 * ignores server error responses. setChartGUI drops the cached SaveChat so that the next message
 * builds one with the new chat screen; setVueGUI does not, so an existing SaveChat keeps the
 * earlier main activity.
 */
package com.quavator.foshan.IMImpl;

import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.util.SaveChat;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;

/**
 * onTransBuffer ：收到消息后交给SaveChat保存
 * onErrorResponse：服务器反馈了错误消息（此处不做处理）
 */

public class ChatTransDataEventImpl implements ChatTransDataEvent {
    private static final String TAG = ChatTransDataEventImpl.class.getSimpleName();
    private ChatActivity chartGUI = null;
    private MyPandoraEntryActivity mainGUI = null;
    private SaveChat saveChat = null;

    @Override
    public void onErrorResponse(int errorCode, String errorMessage) {
    }

    @Override
    public void onTransBuffer(String fingerPrint, String from, String to, int msgType) {
        // Built lazily on the first message after construction or after setChartGUI.
        if(saveChat == null){
            saveChat = new SaveChat(mainGUI, chartGUI);
        }
        saveChat.insertChat(fingerPrint, from, to, msgType);
    }

    public ChatTransDataEventImpl setChartGUI(ChatActivity _chartGUI)
    {
        this.chartGUI = _chartGUI;
        this.saveChat = null;
        return this;
    }
    public ChatTransDataEventImpl setVueGUI(MyPandoraEntryActivity _mainGUI)
    {
        this.mainGUI = _mainGUI;
        return this;
    }
}
