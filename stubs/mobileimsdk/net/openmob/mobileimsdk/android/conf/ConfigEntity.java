// Replacement for the IM client SDK's configuration: where the IM server listens.
package net.openmob.mobileimsdk.android.conf;

public class ConfigEntity {
    public static String serverIP;
    public static int serverUDPPort;
}
