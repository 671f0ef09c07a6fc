/*
 * Sends debug messages to a single static listener, and holds them as DebuggerPending entries
 * until a listener exists. On the first dispatch after a listener is set, the held entries are
 * replayed in order before the new one. Timed logging pairs a start call and an end call that
 * share a key, and appends the elapsed milliseconds. The payload overloads prefix the message with
 * the size of the map or list.
 */
package com.miterix;

import com.cynovik.KoreHashMap;

import java.util.ArrayList;
import java.util.List;

public class Debugger {

    public interface DebugLogListener {
        public void onDebugLogUpdated(final String tag, final String str, final Object what);
    }
    /**
     * Start times by caller-chosen key; a repeated start overwrites the entry, and no code here
     * removes entries.
     */
    private static KoreHashMap<String, Long> timers = new KoreHashMap<>();
    protected static DebugLogListener listener;
    static List pendingLogs = new ArrayList<>();

    // Logs are buffered until a listener is attached, then flushed in order.
    private synchronized static void dispatchLog(String tag, String str, Object what){
        if (listener != null){
            if(pendingLogs != null) {
                for (Object o : pendingLogs) {
                    DebuggerPending debuggerPending = (DebuggerPending) o;
                    listener.onDebugLogUpdated(debuggerPending.tag, debuggerPending.message, debuggerPending.payload);
                }
                // Nulling the buffer marks the replay as done, so it runs once, and only when a
                // log is dispatched, not at the moment the listener is assigned.
                pendingLogs = null;
            }
            listener.onDebugLogUpdated(tag, str, what);
        } else {
            DebuggerPending p;
            p = new DebuggerPending();
            p.tag = tag;
            p.message = str;
            p.payload = what;
            pendingLogs.add(p);
        }
    }
    /**
     * Builds one line per map, each starting with a newline and holding uuid then name; a missing
     * key prints as null, and an empty list gives an empty string.
     */
    public static String getLogIds(List<KoreHashMap<String, Object>> attributesList){
        String out = "";
        for (KoreHashMap<String, Object> attributes : attributesList){
            Object uuid = attributes.get("uuid");
            Object name = attributes.get("name");
            out += "\n" + uuid + " " + name;
        }
        return out;
    }

    public static void log(String tag, String str, boolean start, String key){
        Long millis;
        if (start){
            timers.put(key, System.currentTimeMillis());
        } else {
            Long millisO = timers.get(key);
            // An end call with no matching start measures from 0, so the reported time is the
            // current epoch milliseconds.
            if (millisO == null) millisO = 0L;
            millis = millisO.longValue();
            str += "\n" + (System.currentTimeMillis() - millis) + "ms";
        }
        dispatchLog(tag, str, null);
    }

    public static void log(String tag, String str){
        dispatchLog(tag, str, null);
    }

    public static void log(String tag, String str, Object what){
        dispatchLog(tag, str, what);
    }

    public static void log(String tag, String str, KoreHashMap<String, Object> attributes) {
        // Example: a map with 3 entries and the message "sent" dispatch "3 sent" with the map as
        // payload.
        str = attributes.size() + " " + str;
        dispatchLog(tag, str, attributes);
    }

    public static void log(String tag, String str, List<KoreHashMap<String, Object>> attributesList){
        str = attributesList.size() + " " + str;
        dispatchLog(tag, str, attributesList);
    }
}
