// Replacement for the IM client SDK core: a UDP JSON client with a receiving thread and QoS resends.
package net.openmob.mobileimsdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import net.openmob.mobileimsdk.android.conf.ConfigEntity;
import net.openmob.mobileimsdk.android.event.ChatBaseEvent;
import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.openmob.mobileimsdk.android.event.MessageQoSEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ClientCoreSDK {
    private static final ClientCoreSDK INSTANCE = new ClientCoreSDK();
    private static final long RESEND_MS = 1000;
    private static final int MAX_RESENDS = 2;

    private final Gson gson = new Gson();
    private final Map<String, Sent> qos = new ConcurrentHashMap<>();
    private final Set<String> seenFps = Collections.synchronizedSet(new HashSet<String>());
    private DatagramSocket socket;
    private Timer timer;
    private boolean initialed;
    private String currentLoginUserId;
    private ChatBaseEvent chatBaseEvent;
    private ChatTransDataEvent chatTransDataEvent;
    private MessageQoSEvent messageQoSEvent;

    private static class Sent {
        final Protocal p;
        int resends;
        long last = System.currentTimeMillis();

        Sent(Protocal p) {
            this.p = p;
        }
    }

    public static ClientCoreSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Only sets the flag and ignores the context; MobileIMSDK's init also keeps the context, while
     * here the socket, receiver thread and resend timer start only on the first send.
     */
    public void init(Context context) {
        initialed = true;
    }

    public boolean isInitialed() {
        return initialed;
    }

    public synchronized void release() {
        if (socket != null) socket.close();
        if (timer != null) timer.cancel();
        socket = null;
        timer = null;
        qos.clear();
        seenFps.clear();
        currentLoginUserId = null;
        initialed = false;
    }

    public void setChatBaseEvent(ChatBaseEvent e) {
        chatBaseEvent = e;
    }

    public void setChatTransDataEvent(ChatTransDataEvent e) {
        chatTransDataEvent = e;
    }

    public void setMessageQoSEvent(MessageQoSEvent e) {
        messageQoSEvent = e;
    }

    public String getCurrentLoginUserId() {
        return currentLoginUserId;
    }

    /** Sends one packet (a "login" one also records the user); data packets are kept until acked. 0 = sent, -1 = socket failure. */
    public int send(Protocal p) {
        if ("login".equals(p.getType())) currentLoginUserId = p.getFrom();
        boolean data = "data".equals(p.getType());
        // Every data packet is tracked for resends here, whereas MobileIMSDK resends only packets
        // whose QoS flag is set.
        if (data) qos.put(p.getFp(), new Sent(p));
        try {
            write(p);
            return 0;
        } catch (IOException e) {
            if (data) qos.remove(p.getFp());
            onMain(() -> {
                if (chatBaseEvent != null) chatBaseEvent.onLinkCloseMessage(-1);
            });
            return -1;
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void write(Protocal p) throws IOException {
        DatagramSocket s = open();
        byte[] b = gson.toJson(p).getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName(ConfigEntity.serverIP), ConfigEntity.serverUDPPort));
    }

    private synchronized DatagramSocket open() throws IOException {
        if (socket == null) {
            final DatagramSocket s = new DatagramSocket();
            socket = s;
            Thread t = new Thread(() -> receive(s), "im-udp-receiver");
            t.setDaemon(true);
            t.start();
            timer = new Timer("im-udp-qos", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkQoS();
                }
            }, RESEND_MS, RESEND_MS);
        }
        return socket;
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[65507];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                handle(gson.fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), Protocal.class));
            } catch (Exception e) {
                // closed socket ends the loop; a malformed datagram is skipped
            }
        }
    }

    private void handle(final Protocal p) {
        // A login reply only forwards its code; unlike MobileIMSDK, no keep-alive or automatic
        // relogin is started afterwards.
        if ("login".equals(p.getType())) {
            onMain(() -> {
                if (chatBaseEvent != null) chatBaseEvent.onLoginMessage(p.getCode());
            });
        } else if ("ack".equals(p.getType())) {
            if (qos.remove(p.getFp()) != null) {
                onMain(() -> {
                    if (messageQoSEvent != null) messageQoSEvent.messagesBeReceived(p.getFp());
                });
            }
        } else if ("data".equals(p.getType()) && seenFps.add(p.getFp())) {
            onMain(() -> {
                if (chatTransDataEvent != null)
                    chatTransDataEvent.onTransBuffer(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu());
            });
        }
    }

    private synchronized void checkQoS() {
        if (socket == null) return;
        final ArrayList<Protocal> lost = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Sent> it = qos.values().iterator(); it.hasNext(); ) {
            Sent s = it.next();
            if (now - s.last < RESEND_MS - 100) continue;
            if (s.resends < MAX_RESENDS) {
                s.resends++;
                s.last = now;
                try {
                    write(s.p);
                } catch (IOException ignored) {
                    // counted as a try; the packet is reported lost after the last one
                }
            } else {
                it.remove();
                lost.add(s.p);
            }
        }
        if (!lost.isEmpty()) {
            onMain(() -> {
                if (messageQoSEvent != null) messageQoSEvent.messagesLost(lost);
            });
        }
    }
}
