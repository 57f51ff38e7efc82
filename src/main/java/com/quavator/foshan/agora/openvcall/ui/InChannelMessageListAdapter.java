/*
 * Binds a list of call messages into a RecyclerView, one TextView row per message, inflated from
 * call_msg_row. The adapter keeps the caller's list itself, not a copy, so changes the caller
 * makes appear once it notifies the adapter.
 */
package com.quavator.foshan.agora.openvcall.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavator.foshan.R;
import com.quavator.foshan.agora.openvcall.model.Message;

import java.util.ArrayList;

/** The in-call message list: one "sender: text" row per message. */
public class InChannelMessageListAdapter extends RecyclerView.Adapter<InChannelMessageListAdapter.MessageHolder> {
    private final LayoutInflater mInflater;
    private final ArrayList<Message> mMsgList;

    public InChannelMessageListAdapter(Activity activity, ArrayList<Message> list) {
        mInflater = activity.getLayoutInflater();
        // The list is held by reference, so the count and rows always reflect the caller's current
        // contents.
        mMsgList = list;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder((TextView) mInflater.inflate(R.layout.call_msg_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        Message msg = mMsgList.get(position);
        String name = msg.getSender().getName();
        // A sender without a name shows just the content; otherwise name "A" and content "hi" read
        // "A: hi".
        holder.text.setText(name == null ? msg.getContent() : name + ": " + msg.getContent());
    }

    @Override
    public int getItemCount() {
        return mMsgList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the identity hash of the message object, so it follows the object rather than
        // its position.
        return System.identityHashCode(mMsgList.get(position));
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView text;

        MessageHolder(TextView v) {
            super(v);
            text = v;
        }
    }
}
