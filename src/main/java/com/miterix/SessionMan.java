/*
 * Tracks app sessions through one shared instance. initialize() restores the saved history from
 * the "sessionmanv2" file and opens the "SessionMan" preferences. After that, start(), pause() and
 * close() move the session at currentIndex through its start, pause and close times. start() does
 * one of three things: it begins a fresh history and registers the device's birth day with the
 * cloud endpoint, it resumes the open session, or it closes the previous session and appends a new
 * one linked to its ID. State is written back through SessionManSerializer on pause and close, and
 * start() and close() return maps keyed by KEY_START, KEY_PREV and KEY_CLOSED.
 */
package com.miterix;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.cynovik.DeviceInfo;
import com.cynovik.Konsole;
import com.cynovik.KoreHashMap;
import com.cynovik.SaveFileHelper;
import com.miterix.interfaces.ResponseListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class SessionMan {

    /**
     * Static, yet assigned through initialize() on the instance, so it is shared by every
     * SessionMan.
     */
    private static String clientId;

    private Session currentSession;
    private Session previousSession;
    /**
     * Birth time in milliseconds; getBirthDay() divides it by 1000, and saveState() stores it
     * under the birthDay key.
     */
    private long startTime;         // birthdate
    /**
     * Cached result of the last isBornToday() call, read only by toString().
     */
    private boolean bornToday;
    private String clientVersion;

    private int eventCount;
    private Context context;
    /**
     * Null until initialize(); onActivityPause() and start() skip their preference steps while it
     * is null.
     */
    private static SharedPreferences preferences;

    private static SessionMan instance;

    private final int maxSessions = 4;
    /**
     * Position in sessions of the entry that pause() and close() act on; start() advances it and
     * saveState() wraps it into range.
     */
    private int currentIndex = 0;                                // Current session starts at 0
    private ArrayList<Session> sessions = new ArrayList<>();     // Session history

    /**
     * True once restoreState() loaded a file or start() began a fresh history; while false,
     * start() takes the fresh path.
     */
    private boolean sessionsRestored = false;

    /**
     * Not restored from the file, so after a restore the first start() opens a new session instead
     * of resuming.
     */
    private transient boolean alreadyStarted = false;
    /**
     * When positive, replaces the local clock as the birth time in startFresh().
     */
    private long overrideTime;

    /**
     * Keys of the maps returned by start() and close().
     */
    public static final String
            KEY_START = "start",
            KEY_PREV = "prev",
            KEY_CLOSED = "closed";

    /**
     * Map for close(): KEY_CLOSED holds the closed session and KEY_PREV the previous one.
     */
    private KoreHashMap buildCloseResult(Session closedSession, Session prevSession){
        KoreHashMap<String, Object> closeResult = InternalPools.getMap();

        closeResult.put(KEY_CLOSED, closedSession);
        closeResult.put(KEY_PREV, prevSession);

        return closeResult;
    }
    /**
     * Begins a new history: fixes the birth time, registers the device, and resets sessions to a
     * single session at index 0 stamped with updated.
     */
    private void startFresh(long updated){

        /*
            The birth time is kept in milliseconds; the birth day is that value
            truncated to seconds via int division.
        */

        startTime = PhoenixTime.getLocalTime();

        if (overrideTime > 0) {
            startTime = overrideTime;
        }
        long birth_day = PhoenixTime.getBirthDay();

        // A birth day is computed and stored only when none is kept yet; for example, a startTime
        // of 5,999 ms gives 5 s.
        if (birth_day <= 0) {
            birth_day = startTime / 1000;

            PhoenixTime.setBirthDay(birth_day);
        }

        // register the udid with the birthday; the server answers with the birth date to use
        PhoenixCloud.getEndpoints().registerDevice(DeviceInfo.getUDID(), birth_day, new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                // Any other status, a failure, or a queued request leaves the locally computed
                // birth time in place.
                if (statusCode == 200) {

                    try {
                        // Parse errors, such as a missing birth_date, fall to the empty catch
                        // below, and nothing after the failing call runs.
                        JSONObject jobj  = new JSONObject(responseString);
                        long retvalue = jobj.getLong("birth_date");
                        // The server's value is in seconds, while startTime keeps milliseconds.
                        startTime = retvalue * 1000;
                        PhoenixTime.setBirthDay(retvalue);

                        // Dependent values are updated on PhoenixThread: the schema base birth
                        // date, a device-new flag that calls isBornToday() each time it is
                        // evaluated, and the birth date of queued logs.
                        PhoenixThread.execute(() -> {
                            Schema.overrideBase(Schema.Base.BIRTH_DATE, retvalue);
                            Schema.overrideBase(Schema.Base.DEVICE_NEW, () -> {

                                return isBornToday();

                            });

                            PhoenixCloud.getLogQueue().remapBirthDate(retvalue);

                        });
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {

            }

            @Override
            public void onQueued() {

            }
        });

        // These steps do not wait for the registration response, because the callback only updates
        // the birth time.
        currentIndex = 0;

        sessions = new ArrayList<>();

        // sessions.size() is 0 here, so the first session always gets index 0.
        currentSession = new Session(updated, sessions.size());

        sessions.add(currentSession);
        alreadyStarted = true;

        Konsole.e("SessionMan", "doFreshStart " + sessions.size());

    }

    // reports an index that doesn't point into the session list
    private boolean checkInitError(){
        // For example, currentIndex 4 with 4 sessions is reported and returns true.
        if (currentIndex < 0 || currentIndex >= sessions.size()) {
            PhoenixErrorChecker.onException("detectInitError", "" + currentIndex + " " + sessions.size(), new Exception());
            Konsole.v("SessionMan", "(init error) we're still seeing the code stripping issue...");
            return true;
        }
        return false;
    }


    /**
     * Every start, pause and close stamp comes from here.
     */
    private long currentTime(){
        // called to capture the time at event dt
        return PhoenixTime.getTimeNow();
    }

    /**
     * Map for start(): KEY_START holds the started or resumed session, and KEY_PREV holds the
     * session before it (null after a fresh start).
     */
    private KoreHashMap buildStartResult(Session startSession, Session prevSession){
        KoreHashMap<String, Object> startResult = InternalPools.getMap();

        startResult.put(KEY_START, startSession);
        startResult.put(KEY_PREV, prevSession);

        return startResult;
    }
    private boolean restoreState(){
        /*
           JSONObject keys:

           currentSession : { ID, previousID, index, starts, pauses, closed, updated, expiry }
           previousSession: { ... } (optional)
           index: number
           birthDay: number
           sessions: [...]

         */
        try {

            // With no saved file there is nothing to restore, so start() will begin fresh.
            JSONObject obj = SaveFileHelper.loadDataAsJSONObject(context, "sessionmanv2");
            if (obj == null) {
                return false;
            }

            // Missing required keys throw and reach the catch, which returns false; fields stay
            // untouched because they are assigned only after all parsing succeeds.
            JSONObject curr = obj.getJSONObject("currentSession");
            Session restoreCurrent = SessionManSerializer.getSession(curr);

            Session restorePrevious = null;
            if (obj.has("previousSession")) {
                JSONObject prevSession = obj.getJSONObject("previousSession");
                restorePrevious = SessionManSerializer.getSession(prevSession);
            }

            int restoreIndex = obj.getInt("index");
            long restoreBirthDate = obj.getLong("birthDay");

            ArrayList<Session> restoreSessions = SessionManSerializer.getSessions(obj.getJSONArray("sessions"));

            currentSession = restoreCurrent;
            previousSession = restorePrevious;
            currentIndex = restoreIndex;
            startTime = restoreBirthDate;
            sessions = restoreSessions;

            // limit len of session history
            while(sessions.size() > maxSessions){
                sessions.remove(0);
                currentIndex = 3;
            }

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static SessionMan getInstance() {
        if (instance == null) {
            instance = new SessionMan();
        }
        return instance;
    }

    private boolean saveState(){

        // Refreshes clientVersion from PhoenixCloud before writing.
        clientVersion = PhoenixCloud.getInstance().getClientVersion();

        if (sessions.isEmpty()) {
            sessions = new ArrayList<>();
        }
        
        // Wraps the index into range before it is stored; for example, index 5 with 4 sessions
        // becomes 1. An empty list leaves the index as it is.
        if (!sessions.isEmpty()) {
            currentIndex %= sessions.size();
        }

        try {
            JSONObject output = SessionManSerializer.toJSONObject(currentSession, previousSession, currentIndex, startTime, sessions);
            // Any serialization or save exception makes this return false instead of throwing.
            return SaveFileHelper.save(context, "sessionmanv2", output);

        } catch (Exception ex){
        }

        return false;
    }

    /**
     * Closes the session at currentIndex, saves, and returns the close map; when the index is out
     * of range it returns null without saving.
     */
    public KoreHashMap<String, Object> close() {

        if(checkInitError()) {

            currentSession =  null;
            previousSession =  null;
            return null;
        }

        long closeTime = currentTime();
        Konsole.e("SessionMan", "session closing : " + closeTime);
        // tryClose returning false is logged as a double close, and the save still runs.
        if (!sessions.get(currentIndex).tryClose(closeTime)) {
            Konsole.w("SessionMan", "(state error) FNX tried to double Close() a session.");
        } else {
            Konsole.e("SessionMan", "Session Closed");
        }

        if (!saveState()) {
            Konsole.e("SessionMan", "(on Close) FNX failed to serialize sessions via Kore.Filesystem :(");
        } else {
            Konsole.e("SessionMan", "Session Saved");
        }

        // The map carries the currentSession and previousSession fields, not the list entry that
        // was just closed.
        return buildCloseResult(currentSession, previousSession);
    }
    /**
     * Matches the index stored inside each session, not its list position, so after trimming a
     * value such as 5 can match in a 4-entry list.
     */
    public boolean find(int index) {
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).index == index) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns seconds: the stored birth day when positive, otherwise startTime converted from
     * milliseconds.
     */
    public long getBirthDay() {
        if (PhoenixTime.getBirthDay() > 0) {
            return PhoenixTime.getBirthDay();
        }
        return startTime / 1000;
    }
    /**
     * Returns a blank Session(0, 0) instead of throwing when no entry exists at currentIndex.
     */
    public Session getCurrentSession() {
        if (sessions.size() == 0
                || sessions.size() <= currentIndex) return new Session(0, 0);
        return sessions.get(currentIndex);
    }
    public int getEventCount() {
        return eventCount;
    }

    /**
     * Prefers the entry just before currentIndex; index 0 yields a blank session even when the
     * previousSession field is set.
     */
    public Session getPreviousSession() {
        if (currentIndex == 0) {
            return new Session(0, 0);
        }
        if (currentIndex - 1 < sessions.size()) {
            return sessions.get(currentIndex - 1);
        }
        return previousSession == null ? new Session(0, 0) : previousSession;
    }


    public ArrayList<Session> getSessions() {
        return sessions;
    }

    /**
     * Pre-increment, so the first call returns 1.
     */
    public int incrementEventCount() {
        return ++eventCount;
    }

    /**
     * Must run before start(): saving needs the context, and without a restored file start()
     * begins fresh.
     */
    public void initialize(Context context, String clientId){
        this.context = context;
        this.clientId = clientId;
        this.sessionsRestored = restoreState();
        PhoenixErrorChecker.sessionManDeserialized();
        this.preferences = context.getSharedPreferences("SessionMan", Context.MODE_PRIVATE);
    }

    /**
     * The stored birth day is in seconds and is scaled to milliseconds; when it is unset,
     * startTime is used, and the result is whether that time and local time fall on the same day
     * per PhoenixTime.isSameDay.
     */
    public boolean isBornToday() {
        long c_startTime = PhoenixTime.getBirthDay() * 1000;
        if (c_startTime < 1){
            c_startTime = startTime;
        }

        bornToday = PhoenixTime.isSameDay(c_startTime, PhoenixTime.getLocalTime());
        return bornToday;
    }

    /**
     * Records the pause time so a later start() can apply it to a session that was never paused;
     * before initialize() this does nothing.
     */
    public void onActivityPause(){
        if (preferences == null) return;


        long pauseTime = currentTime();
        preferences.edit().putLong("lastActivityPause", pauseTime).apply();

    }

    /**
     * Pauses and always saves.
     */
    public Session pause() {
        return pause(true);
    }

    public void save(){
        saveState();
    }

    /**
     * When nothing was restored or the list is empty, it begins fresh. When alreadyStarted is set
     * and the entry at currentIndex is neither closed nor expired, it tries to resume that entry.
     * Otherwise it closes that entry and appends a new session.
     */
    public KoreHashMap<String, Object> start(){

        // Shadows the startTime field; this is the event time, not the birth time.
        long startTime = currentTime();

        String debugNote = "existingSession:" + sessionsRestored + " alreadyStarted" + alreadyStarted + " session size:" + sessions.size() + " mIndex:" + currentIndex;
        Session prevSession;
        Session currentSession;
        if (!sessionsRestored || sessions.size() == 0) {
            // nothing restored: begin a fresh session history
            sessionsRestored = true;
            startFresh(startTime);

            alreadyStarted = true;


            PhoenixErrorChecker.debugStartSession(debugNote + " doFreshStart:[" + this.currentSession + "] s:[" + sessions.size() + "]");

            return buildStartResult(this.currentSession, null);
        }
        else{
            prevSession = sessions.get(currentIndex);

            if (alreadyStarted && !prevSession.isClosedOrExpired(startTime)) {
                if (prevSession.tryResume(startTime)) {
                    Konsole.e("SessionMan", "Session Resumed " + sessions.size());
                    PhoenixErrorChecker.debugStartSession(debugNote + " session resumed:" + prevSession  + " " + sessions.size());
                    return buildStartResult(prevSession, prevSession);
                } else {
                    Konsole.w("SessionMan", "(state error) FNX tried to double Start() a session. " + sessions.size());

                    // When tryResume refuses, the currentSession field fills both slots of the
                    // result.
                    currentSession = this.currentSession;


                    PhoenixErrorChecker.debugStartSession(debugNote + " session double start:" + this.currentSession + " " + sessions.size());
                    return buildStartResult(currentSession, currentSession);
                }
            } else {
                alreadyStarted = true;

                // apply a pause recorded by onActivityPause() that the open session missed
                if (preferences != null) {
                    // Applies only when the session is not closed and has no pauses or fewer
                    // pauses than starts. The stored time is reset to 0 before use, so it is
                    // applied once.
                    if (prevSession.closed == 0 && (prevSession.pauses.size() == 0 || prevSession.pauses.size() < prevSession.starts.size())) {
                        long lastPauseTime = preferences.getLong("lastActivityPause", 0);
                        if (lastPauseTime > 0) {
                            preferences.edit().putLong("lastActivityPause", 0).apply();
                            prevSession.tryPause(lastPauseTime);
                        }
                    }
                }

                // Runs after the missed pause is applied, so that pause is already recorded when
                // the previous session is closed.
                prevSession.tryCloseAtPause(startTime);


                // The new session takes the pre-add list size as its index and links to the
                // previous session's ID.
                currentSession = this.currentSession = new Session(startTime, sessions.size(), prevSession.ID);
                previousSession = prevSession;
                sessions.add(currentSession);

                // Moves to the appended entry; for example, index 1 with 3 entries after the add
                // becomes 2. The list is not trimmed here, only on restore.
                currentIndex = (currentIndex + 1) % sessions.size();

                Konsole.e("SessionMan", "Session Started " + sessions.size());
                PhoenixErrorChecker.debugStartSession("" + debugNote + " session started:" + currentSession + " " + sessions.size());
                return buildStartResult(currentSession, prevSession);
            }
        }
    }



    /**
     * Debug summary; bd shows startTime in milliseconds and hes shows sessionsRestored.
     */
    @Override
    @NonNull
    public String toString() {
        String current = this.currentSession != null ? this.currentSession.toString() : "null current";
        String prev = this.previousSession != null ? this.previousSession.toString()  :  "null prev";
        int n_sessions = this.sessions != null ? this.sessions.size() : 0;
        return " c:" + current + " p:" + prev + " bt:" + bornToday + " bd:" + startTime + " ec:" + eventCount + " i:" + currentIndex + " ss:" + n_sessions + " hes" + sessionsRestored + " as:" + alreadyStarted;
    }

    /**
     * Acts on the entry at currentIndex with no range check, so ArrayList.get throws if start()
     * has not filled the list; save controls whether state is written.
     */
    public Session pause(boolean save) {
        long pauseTime = currentTime();
        Konsole.v("SessionMan", "session pausing : " + pauseTime);
        Session s = sessions.get(currentIndex);

        if(!s.tryPause(pauseTime)){
            Konsole.w("SessionMan", "(state error) FNX tried to double Pause() a session.");
        } else {
            Konsole.e("SessionMan", "Session Paused");
        }

        if (save) {
            if (!saveState()) {
                Konsole.e("SessionMan", "(on Pause) FNX failed to serialize sessions via Kore.Filesystem :(");
            } else {
                Konsole.e("SessionMan", "Session Saved");
            }
        }
        return sessions.get(currentIndex);
    }
}
