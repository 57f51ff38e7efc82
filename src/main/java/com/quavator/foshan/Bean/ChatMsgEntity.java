/*
 * Mutable holder for the fields of one chat message, with no checks. Every setter stores its
 * argument as given, including null, and every getter returns the stored value. Until a setter
 * runs, fields stay at null, false or 0.
 */
package com.quavator.foshan.Bean;

/**
 * 一条聊天消息（chart表的一行）
 */
public class ChatMsgEntity {
    private String date;
    private boolean isComMeg;//true = 收到的消息
    private String name;
    private String message;
    private String icon;
    /**
     * An int kept apart from the boolean incoming flag; no values for it are defined or checked
     * here.
     */
    private int type;
    private String voiceTime;
    private int isRead;
    private int msgState;
    private String msgIdtf;
    private String videoBitPath;
    private String fileName;
    private String friendId;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    /**
     * getMsgType and isComMeg both read the same incoming flag, and setMsgType is the only method
     * that writes it, so the name says "type" but the value is that flag.
     */
    public boolean getMsgType() { return isComMeg; }
    public boolean isComMeg() { return isComMeg; }
    public void setMsgType(boolean isComMsg) { this.isComMeg = isComMsg; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /**
     * The voice length is stored as a String, not a number, so callers format and parse it
     * themselves.
     */
    public String getVoiceTime() { return voiceTime; }
    public void setVoiceTime(String voiceTime) { this.voiceTime = voiceTime; }
    public int getIsRead() { return isRead; }
    public void setIsRead(int isRead) { this.isRead = isRead; }
    public int getMsgState() { return msgState; }
    public void setMsgState(int msgState) { this.msgState = msgState; }
    public String getMsgIdtf() { return msgIdtf; }
    public void setMsgIdtf(String msgIdtf) { this.msgIdtf = msgIdtf; }
    public String getVideoBitPath() { return videoBitPath; }
    public void setVideoBitPath(String videoBitPath) { this.videoBitPath = videoBitPath; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFriendId() { return friendId; }
    public void setFriendId(String friendId) { this.friendId = friendId; }
}
