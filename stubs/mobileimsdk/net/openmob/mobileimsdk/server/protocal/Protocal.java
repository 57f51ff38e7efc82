// Replacement for the IM SDK's packet class: one Gson JSON object per UDP datagram.
package net.openmob.mobileimsdk.server.protocal;

public class Protocal {
    /**
     * The type is a string here ("login", "ack", "data"), while MobileIMSDK's Protocal keeps it as
     * an int.
     */
    private String type;
    private String from;
    private String to;
    private String fp;
    private int typeu;
    private String dataContent;
    private int code;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public void setTo(String to) { this.to = to; }
    public String getFp() { return fp; }
    public void setFp(String fp) { this.fp = fp; }
    public int getTypeu() { return typeu; }
    public void setTypeu(int typeu) { this.typeu = typeu; }
    public String getDataContent() { return dataContent; }
    public void setDataContent(String dataContent) { this.dataContent = dataContent; }
    public int getCode() { return code; }
}
