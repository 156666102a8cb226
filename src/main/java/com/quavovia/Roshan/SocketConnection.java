/*
 * The transport to the gateway. In TCP mode (Midlet.state == Midlet.STATE_CONNECTED) open()
 * connects to socket://host:port, exchange() writes the request packet and returns null, and a
 * reader thread hands each batch of packets it reads to GatewayClient.handleResponses and a broken
 * socket to handleDisconnect. Otherwise (HTTP) exchange() POSTs the request packet (no body for the
 * idle poll) to http://host:port/?s=<challenge> and returns the packets of the response body, or
 * null when there are none. Before the reply to a 998 page request is handed on, its markup is
 * split into ScrollableHtmlPage.rawLines.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AttributeSet;
import unnamed.ScrollableHtmlPage;

public class SocketConnection implements Runnable {
    public static String host, port;
    /**
     * The session id from reply 201 field 2, sent as ?s= on every HTTP request once known.
     */
    public static String challenge;
    private GatewayClient client;
    private javax.microedition.io.SocketConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * The last request sent, so that the reply to a 998 can be recognised.
     */
    private volatile AttributeSet sent;

    public SocketConnection(GatewayClient client) {
        this.client = client;
    }

    public void open(String url) throws Exception {
        socket = (javax.microedition.io.SocketConnection) Connector.open(url);
        in = socket.openDataInputStream();
        out = socket.openDataOutputStream();
        new Thread(this).start();
    }

    public boolean isOpen() {
        return socket != null;
    }

    public void close() {
        javax.microedition.io.SocketConnection s = socket;
        socket = null;
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            s.close();
        } catch (Exception e) {
        }
        in = null;
        out = null;
    }

    public AttributeSet[] exchange(AttributeSet req) throws IOException {
        sent = req;
        if (Midlet.state == Midlet.STATE_CONNECTED) {
            if (req != null) {
                out.write(req.toBytes());
                out.flush();
            }
            return null;
        }
        String h = host, p = port;
        if (h == null) {
            h = MainCanvas2.readServerSetting(1);
            p = MainCanvas2.readServerSetting(2);
        }
        if (h == null) {
            h = "gateway.example";
            p = "80";
        }
        StringBuffer url = new StringBuffer("http://").append(h).append(":").append(p).append("/");
        if (challenge != null) {
            url.append("?s=").append(challenge);
        }
        HttpConnection c = (HttpConnection) Connector.open(url.toString());
        try {
            byte[] body = req != null ? req.toBytes() : new byte[0];
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream os = c.openOutputStream();
            os.write(body);
            os.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer("HTTP ").append(c.getResponseCode()).toString());
            }
            InputStream is = c.openInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            try {
                while ((n = is.read(buf)) != -1) {
                    b.write(buf, 0, n);
                }
            } finally {
                is.close();
            }
            return batch(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), false);
        } finally {
            c.close();
        }
    }

    /**
     * Image requests (999) go the same way as every other request.
     */
    public AttributeSet[] poll(AttributeSet req) throws IOException {
        return exchange(req);
    }

    /**
     * The TCP reader thread. It stops silently once close() has been called on its socket.
     */
    public void run() {
        javax.microedition.io.SocketConnection s = socket;
        DataInputStream din = in;
        try {
            while (true) {
                AttributeSet[] responses = batch(din, true);
                try {
                    client.handleResponses(responses);
                } catch (Exception e) {
                    client.handleDisconnect(e.getMessage());
                }
            }
        } catch (Exception e) {
            if (s != null && socket == s) {
                close();
                client.handleDisconnect(e.getMessage() != null ? e.getMessage() : "");
            }
        }
    }

    // Reads the packets at hand (at least one when wait is set); none gives null.
    private AttributeSet[] batch(DataInputStream din, boolean wait) throws IOException {
        Vector v = new Vector();
        while (wait || din.available() > 0) {
            AttributeSet p = AttributeSet.read(din);
            AttributeSet req = sent;
            if (p.getType() == 1 && req != null && req.getType() == 998 && p.getString((short) 2) != null) {
                splitPage(p.getString((short) 2));
            }
            v.addElement(p);
            wait = false;
        }
        if (v.size() == 0) {
            return null;
        }
        AttributeSet[] a = new AttributeSet[v.size()];
        v.copyInto(a);
        return a;
    }

    /*
     * Fills rawLines for layoutPage: each tag alone as "<name attributes>" with its name in
     * lowercase, whitespace runs as one space and no closing "/"; each text run between tags with
     * its whitespace runs as one space (entities are left to layoutPage, and a '<' that starts no tag
     * stays text); comments are dropped.
     */
    private static void splitPage(String page) {
        Vector lines = new Vector();
        int i = 0, e;
        while (i < page.length()) {
            if (page.startsWith("<!--", i)) {
                e = page.indexOf("-->", i);
                i = e < 0 ? page.length() : e + 3;
            } else if (tagAt(page, i) && (e = page.indexOf('>', i)) > 0) {
                String tag = squeeze(page.substring(i + 1, e));
                if (tag.endsWith("/")) {
                    tag = squeeze(tag.substring(0, tag.length() - 1));
                }
                int sp = tag.indexOf(' ');
                if (sp < 0) {
                    sp = tag.length();
                }
                lines.addElement(new StringBuffer("<").append(tag.substring(0, sp).toLowerCase()).append(tag.substring(sp)).append('>').toString());
                i = e + 1;
            } else {
                e = i;
                do {
                    e = page.indexOf('<', e + 1);
                } while (e >= 0 && !tagAt(page, e));
                if (e < 0) {
                    e = page.length();
                }
                String text = squeeze(page.substring(i, e));
                if (text.length() > 0) {
                    lines.addElement(text);
                }
                i = e;
            }
        }
        ScrollableHtmlPage.rawLines = lines;
    }

    // A tag starts with '<' and then a letter, '/' or '!'; any other '<' is text.
    private static boolean tagAt(String s, int i) {
        if (s.charAt(i) != '<' || i + 1 >= s.length()) {
            return false;
        }
        char c = s.charAt(i + 1);
        return c == '/' || c == '!' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    // Trims s and turns every run of whitespace inside it into one space.
    private static String squeeze(String s) {
        StringBuffer b = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                space = true;
            } else {
                if (space && b.length() > 0) {
                    b.append(' ');
                }
                b.append(c);
                space = false;
            }
        }
        return b.toString();
    }
}
