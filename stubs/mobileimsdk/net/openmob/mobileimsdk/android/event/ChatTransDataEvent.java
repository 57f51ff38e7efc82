// Replacement for the IM client SDK's received-data event interface.
package net.openmob.mobileimsdk.android.event;

public interface ChatTransDataEvent {
    void onTransBuffer(String fingerPrint, String from, String dataContent, int typeu);

    void onErrorResponse(int errorCode, String errorMsg);
}
