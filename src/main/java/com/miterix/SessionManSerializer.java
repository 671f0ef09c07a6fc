/*
 * Maps SessionMan's saved state to a JSONObject holding the current and previous session, the
 * index, the birth time and the history list, and reads sessions back from it. sessionToJson and
 * getSession mirror each other over the same eight session fields, and the list helpers apply them
 * element by element. Failures surface as thrown exceptions, which SessionMan's save and restore
 * catch.
 */
package com.miterix;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionManSerializer {

    /*
     * Converts SessionMan state to and from JSONObject.
     */

    public static final String
            KEY_CURRENT_SESSION = "currentSession",
            KEY_PREVIOUS_SESSION = "previousSession",
            KEY_INDEX_SESSION = "index",
            KEY_BIRTHDAY_SESSION = "birthDay",
            KEY_SESSION_SESSION = "sessions";

    /**
     * starts and pauses are written as JSON arrays of their elements.
     */
    private static JSONObject sessionToJson(Session session) throws Exception {
        JSONObject jobj = new JSONObject();

        jobj.put("ID", session.ID);
        jobj.put("previousID", session.previousID);
        jobj.put("index", session.index);
        jobj.put("starts", new JSONArray(session.starts));
        jobj.put("pauses", new JSONArray(session.pauses));
        jobj.put("closed", session.closed);
        jobj.put("updated", session.updated);
        jobj.put("expiry", session.expiry);

        return jobj;
    }

    /**
     * A null array yields an empty list, and a non-numeric element throws.
     */
    private static ArrayList parseLongList(JSONArray arrayLongs) throws Exception {

        ArrayList<Long> result = new ArrayList<>();

        if (arrayLongs != null) {
            for (int i = 0, n = arrayLongs.length(); i < n; i++) {
                result.add(arrayLongs.getLong(i));
            }
        }

        return result;
    }

    /**
     * Each element goes through getSession, so one malformed entry aborts the whole list.
     */
    private static ArrayList parseSessions(JSONArray arraySesson) throws Exception {
        ArrayList<Session> result = new ArrayList<>();

        if (arraySesson != null) {
            for (int i = 0, n = arraySesson.length(); i < n; i++) {
                result.add(getSession(arraySesson.getJSONObject(i)));
            }
        }

        return result;
    }

    /**
     * Each element is cast to Session, so any other type throws ClassCastException.
     */
    private static JSONArray toJsonArray(ArrayList sessions) throws Exception {
        JSONArray result = new JSONArray();

        Session session;

        for (Object obj: sessions) {
            session = (Session) obj;
            result.put(sessionToJson(session));
        }

        return result;
    }


    public static  SessionMan deserialize(LinkedTreeMap<String, Object> json) {

        return new SessionMan();
    }

    /**
     * updated and index are read first because the constructor needs them, and the remaining
     * fields are then overwritten. previousID is optional, while the other keys are required and
     * throw when missing.
     */
    public static Session getSession(JSONObject json) throws Exception {

        long updated  = json.getLong("updated");
        int index  = json.getInt("index");

        Session session = new Session(updated, index);

        session.ID  = json.getString("ID");
        if (json.has("previousID")) {
            session.previousID  = json.getString("previousID");
        }

        session.starts = parseLongList(json.getJSONArray("starts"));
        session.pauses = parseLongList(json.getJSONArray("pauses"));
        session.closed  = json.getLong("closed");
        session.expiry  = json.getLong("expiry");

        return session;
    }

    public static ArrayList<Session> getSessions(JSONArray array) throws Exception {
        return parseSessions(array);
    }


    /**
     * currentSession must be non-null, while previousSession and sessions are written only when
     * non-null. startTime goes under the birthDay key in milliseconds, and restoreState reads it
     * back into startTime.
     */
    public static JSONObject toJSONObject(
            Session currentSession,
            Session previousSession,
            int index,
            long startTime,
            ArrayList<Session> sessions) throws Exception {

        JSONObject json = new JSONObject();

        json.put(KEY_CURRENT_SESSION, sessionToJson(currentSession));
        if (previousSession != null) {
            json.put(KEY_PREVIOUS_SESSION, sessionToJson(previousSession));
        }
        json.put(KEY_INDEX_SESSION, index);
        json.put(KEY_BIRTHDAY_SESSION, startTime);

        if (sessions != null) {
            json.put(KEY_SESSION_SESSION, toJsonArray(sessions));
        }


        return json;
    }



}
