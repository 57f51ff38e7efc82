/*
 * Acts as a second IM client that talks to the IM server over UDP, exchanging Gson-serialised
 * Protocal packets. The constructor logs in with the user's token and blocks until a login answer
 * arrives, so a peer can be used once it is built. sendText and send put DES-encrypted content on
 * the wire. receiveData waits for the next data packet and decrypts it with the same key. close
 * sends a logout and then releases the socket.
 */
package com.quavator.foshan;

import com.google.gson.Gson;
import com.quavator.foshan.util.DesUtil;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/** A second IM user (another phone) speaking the UDP protocol to the IM server directly. */
public class ImPeer implements Closeable {
    private static final Gson GSON = new Gson();
    private final DatagramSocket socket;
    private final String uid;
    private final String desKey;

    public ImPeer(int uid, String token, String desKey) throws Exception {
        this.uid = String.valueOf(uid);
        this.desKey = desKey;
        socket = new DatagramSocket();
        // Each receive gives up after five seconds, and receive turns that timeout into an
        // AssertionError instead of hanging the test.
        socket.setSoTimeout(5000);
        Protocal login = packet("login", null, token, 0);
        send(login);
        Protocal answer = receive("login");
        // A nonzero code means the server refused the login, and the exception stops the
        // constructor so the caller never gets an unsigned peer.
        if (answer.getCode() != 0) {
            throw new IllegalStateException("peer login refused: " + answer.getCode());
        }
    }

    /** Sends a message as the app does: DES-encrypted content, typeu as the app sends it. */
    public String sendText(String to, int typeu, String clearText) throws Exception {
        // nanoTime gives each call its own fingerprint, so two sendText calls never share one.
        return send("peer-" + System.nanoTime(), to, typeu, clearText);
    }

    /** Sends a message with the given fingerprint (the same one twice is a resend). */
    public String send(String fp, String to, int typeu, String clearText) throws Exception {
        Protocal data = packet("data", to, DesUtil.encrypt(clearText, desKey), typeu);
        data.setFp(fp);
        send(data);
        return fp;
    }

    /** The next data packet for this peer, its content decrypted. */
    public Protocal receiveData() throws Exception {
        Protocal p = receive("data");
        p.setDataContent(DesUtil.decrypt(p.getDataContent(), desKey));
        return p;
    }

    private Protocal packet(String type, String to, String content, int typeu) {
        Protocal p = new Protocal();
        p.setType(type);
        p.setFrom(uid);
        p.setTo(to);
        p.setDataContent(content);
        p.setTypeu(typeu);
        return p;
    }

    private void send(Protocal p) throws Exception {
        byte[] bytes = GSON.toJson(p).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("im-server.example"), 7901));
    }

    private Protocal receive(String type) throws Exception {
        byte[] buf = new byte[65536];
        // Packets of other types are skipped until one of the wanted type arrives or the timeout
        // fires.
        while (true) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
            } catch (SocketTimeoutException e) {
                throw new AssertionError("peer " + uid + " got no " + type + " packet");
            }
            Protocal p = GSON.fromJson(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8), Protocal.class);
            if (type.equals(p.getType())) {
                return p;
            }
        }
    }

    @Override
    public void close() {
        try {
            // The logout is best-effort: a failed send is ignored so the socket is still closed.
            send(packet("logout", null, null, 0));
        } catch (Exception ignored) {
        }
        socket.close();
    }
}
