/*
 * Plain mutable record of one message. Its factory gives a random UUID id, turns a null source or
 * body into an empty string and replaces a non-positive timestamp with the current time.
 */
package com.norvoza.msgsync;

import java.util.UUID;

public class Msg {
    public String id;
    public String type;
    public String dir;
    public String source;
    public String body;
    public long ts;
    public long seq = -1;
    public String fromDevice;
    public String fromLabel;
    public boolean outgoing;

    public static Msg create(String type, String dir, String source, String body, long ts) {
        Msg m = new Msg();
        m.id = UUID.randomUUID().toString();
        m.type = type;
        m.dir = dir;
        m.source = source == null ? "" : source;
        m.body = body == null ? "" : body;
        m.ts = ts > 0 ? ts : System.currentTimeMillis();
        return m;
    }
}
