/*
 * Handles QoS results from the IM SDK: each lost message's fingerprint is used as the where clause
 * of a content-provider update that sets msgState to 2, while delivery acknowledgements are only
 * logged. Updates go through vueGUI's content resolver, so setVueGUI must be called before a loss
 * event arrives.
 */
package com.quavator.foshan.IMImpl;

import android.content.ContentValues;
import android.util.Log;

import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import java.util.ArrayList;

import net.openmob.mobileimsdk.android.event.MessageQoSEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * messagesLost ：QoS机制判定消息无法实时送达时，将对应消息的状态更新为发送失败
 *
 */

public class MessageQoSEventImpl implements MessageQoSEvent
{
	private static final String TAG = MessageQoSEventImpl.class.getSimpleName();
	private ChatActivity chartGUI = null;
	private MyPandoraEntryActivity vueGUI = null;

	@Override
	public void messagesLost(ArrayList<Protocal> lostMessages) {
			// Reading index 0 requires the SDK to pass a non-empty list.
			Log.d(TAG, "消息指纹码：" + lostMessages.get(0).getFp());
			Log.d(TAG, "【DEBUG_UI】收到系统的未实时送达事件通知，当前共有"+lostMessages.size()+"个包QoS保证机制结束，判定为【无法实时送达】！");
			for(int i=0;i<lostMessages.size();i++){
				// Each fingerprint is passed unchanged as the SQL selection string, with no
				// selection arguments.
				upFData(lostMessages.get(i).getFp());
			}
	}

	@Override
	public void messagesBeReceived(String fingerPrint) {
		if(fingerPrint != null) {
			Log.d(TAG, "【DEBUG_UI】收到对方已收到消息事件的通知，fp=" + fingerPrint);
		}
		// TODO 更新数据库该条数据的状态为已送达
	}

	public MessageQoSEventImpl setChartGUI(ChatActivity _chartGUI)
	{
		this.chartGUI = _chartGUI;
		return this;
	}
	public MessageQoSEventImpl setVueGUI(MyPandoraEntryActivity _vueGUI)
	{
		this.vueGUI = _vueGUI;
		return this;
	}
	/**
	 * Same update as upFData, but writes msgState 0 to the matching rows.
	 */
	public void upSData(String where){
		ContentValues values =new ContentValues();
		values.put("msgState", 0);
		vueGUI.getContentResolver().update(MyContentProvider.CONTENT_URI,values,where,null);
	}
	public void upFData(String where){
		ContentValues values =new ContentValues();
		values.put("msgState", 2);
		vueGUI.getContentResolver().update(MyContentProvider.CONTENT_URI,values,where,null);
	}

}
